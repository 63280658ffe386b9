/*
 * Cuts an Annex-B file into per-frame byte arrays and loads them, with a video size, into a pool
 * of DataPackets for a consumer to take in order.
 */
package com.nordatra.ipctester.base.media;

import com.nordatra.ipctester.base.utils.RecycleQueue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Test helper: a packet queue, and an H264 Annex-B file cut into frames. */
class PacketQueue extends RecycleQueue<DataPacket> {
    PacketQueue(int maxCount) {
        super(maxCount);
    }

    @Override
    protected DataPacket newElementInstance() {
        return new DataPacket();
    }

    // A frame ends with its slice NAL (type 1 or 5); the NALs before a slice go with it.
    static List<byte[]> frames(String path) throws Exception {
        byte[] h264 = Files.readAllBytes(Paths.get(path));
        List<byte[]> frames = new ArrayList<>();
        int start = 0;
        boolean slice = false;
        for (int i = 0; i + 3 < h264.length; i++) {
            if (h264[i] != 0 || h264[i + 1] != 0 || h264[i + 2] != 1) continue;
            // A start code after a slice closes the frame, so SPS, PPS, IDR, slice gives two
            // frames: SPS+PPS+IDR, then the slice.
            if (slice) {
                frames.add(Arrays.copyOfRange(h264, start, i));
                start = i;
            }
            // The low five bits of the NAL header byte give its type, so 0x65 is type 5.
            slice = (h264[i + 3] & 0x1f) == 1 || (h264[i + 3] & 0x1f) == 5;
        }
        // The bytes left form the last frame, even when no start code was found.
        frames.add(Arrays.copyOfRange(h264, start, h264.length));
        return frames;
    }

    void add(List<byte[]> frames, int width, int height) throws InterruptedException {
        for (byte[] frame : frames) {
            // Waits while none is free rather than overwriting packets not yet taken.
            DataPacket packet = cleanElementOut(false);
            packet.content = frame;
            packet.dataLength = frame.length;
            packet.width = width;
            packet.height = height;
            cleanElementQueueIn();
        }
    }
}
