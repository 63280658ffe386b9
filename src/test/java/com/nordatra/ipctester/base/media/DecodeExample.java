/*
 * Decodes a raw H264 file into numbered PNG files: every frame is queued before the decoder
 * starts, then frames are saved and given back until none comes within two seconds.
 */
package com.nordatra.ipctester.base.media;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** Decodes -Dh264's Annex-B file at -Dwidth x -Dheight into target/frames/frame-N.png. */
@RunWith(RobolectricTestRunner.class)
public class DecodeExample {
    @Test
    public void decode() throws Exception {
        List<byte[]> frames = PacketQueue.frames(System.getProperty("h264"));
        // One element per frame, so add never waits for a recycled packet.
        PacketQueue packets = new PacketQueue(frames.size());
        packets.add(frames, Integer.getInteger("width"), Integer.getInteger("height"));
        FFH264Decoder decoder = new FFH264Decoder();
        decoder.setVideoPacketQueue(packets);
        decoder.start();
        new File("target/frames").mkdirs();
        FramePlayer.Frame frame;
        // Ends at the first null from the two-second wait; n starts at 1 for the file names.
        for (int n = 1; (frame = decoder.dirtyElementOut(2000)) != null; n++) {
            try (FileOutputStream out = new FileOutputStream("target/frames/frame-" + n + ".png")) {
                frame.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(n + ": " + frame.bitmap.getWidth() + "x" + frame.bitmap.getHeight());
            decoder.dirtyRecycle();
        }
        decoder.stop();
    }
}
