package com.nordatra.ipctester.base.media;

/** One H264 packet, with the video size it belongs to. */
public class DataPacket {
    public byte[] content;
    public int dataLength;
    public int width;
    public int height;
}
