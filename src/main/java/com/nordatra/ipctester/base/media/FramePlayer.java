package com.nordatra.ipctester.base.media;

import android.graphics.Bitmap;

public class FramePlayer {
    public static class Frame {
        public Bitmap bitmap;

        // recycles the bitmap; the next use makes one of the right size
        public void clean() {
            if (bitmap != null) {
                bitmap.recycle();
            }
            bitmap = null;
        }
    }
}
