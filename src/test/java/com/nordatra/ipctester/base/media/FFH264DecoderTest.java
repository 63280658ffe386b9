package com.nordatra.ipctester.base.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FFH264DecoderTest {
    private final List<byte[]> mClip = PacketQueue.frames("src/test/resources/clip.h264");
    private final PacketQueue mPackets = new PacketQueue(mClip.size() + 2);
    private final FFH264Decoder mDecoder = new FFH264Decoder(5, mPackets);

    public FFH264DecoderTest() throws Exception {
    }

    // queues the clip at width x height; counts and checks the frames that come
    private int decode(int width, int height) throws InterruptedException {
        mPackets.add(mClip, width, height);
        FramePlayer.Frame frame;
        do {
            mDecoder.start(); // no-op while a thread runs or is still ending
            frame = mDecoder.dirtyElementOut(100);
        } while (frame == null);
        int count = 0;
        for (; frame != null; frame = mDecoder.dirtyElementOut(300), count++) {
            Bitmap bitmap = frame.bitmap;
            assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
            // rgbtestsrc: red, green and blue stripes, each a gradient from black on the left
            for (int s = 0; s < 3; s++) {
                int pixel = bitmap.getPixel(width * 7 / 8, height * (2 * s + 1) / 6);
                assertEquals(0xc00000 >> 8 * s, pixel & 0xc0c0c0);
            }
            mDecoder.dirtyRecycle();
        }
        return count;
    }

    @Test(timeout = 20000)
    public void decodesTheClipPastBadPacketsAndGivesThemBack() throws Exception {
        List<byte[]> bad = Arrays.asList(new byte[0], new byte[] {0, 0, 1, 0x65, 9, 8});
        mPackets.add(bad, 64, 48);
        assertEquals(mClip.size(), decode(64, 48));
        mDecoder.stop();
        mPackets.add(mClip, 64, 48); // waits for packets not given back
        mPackets.add(bad, 64, 48);
    }

    @Test(timeout = 30000)
    public void restartsAtANewSize() throws Exception {
        mDecoder.start();
        mDecoder.stop(); // before any packet
        // A thread still ending drops the packet it takes, and so the clip's first GOP of 3.
        assertTrue(decode(64, 48) >= 3);
        mDecoder.stop();
        assertTrue(decode(32, 24) >= 3);
    }
}
