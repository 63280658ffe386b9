/*
 * Decodes H.264 packets into RGB_565 Bitmaps on a background thread through native FFmpeg calls,
 * and queues the finished frames through its own RecycleQueue base. start() launches the thread.
 * The thread repeatedly pulls a packet from the packet queue and creates the native decoder from
 * the first packet's width and height. It then decodes each packet, copies the pixels into a
 * recycled Frame and returns that frame with cleanElementQueueIn(). stop() only clears the run
 * flag; the thread releases the native decoder itself and then sets mThreadExitDone, which start()
 * checks before launching again.
 */
package com.nordatra.ipctester.base.media;

import android.graphics.Bitmap;
import android.util.Log;

import com.nordatra.ipctester.base.utils.RecycleQueue;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class FFH264Decoder extends RecycleQueue<FramePlayer.Frame> {
    private static final String TAG = FFH264Decoder.class.getSimpleName();

    /**
     * @return CPP侧解码器context ID
     * @brief 创建解码器
     */
    private native int CreateVideoDecoder();

    /**
     * @param mContextId mContextId  CPP侧解码器context ID
     * @param contents   待解码数据
     * @param length     长度
     * @return 解码后的数据
     * @brief 解码H264数据
     */
    private native byte[] VideoDecoderDecode(int mContextId, byte[] contents, int length);

    /**
     * @param mContextId mContextId  CPP侧解码器context ID
     * @param width      输入视频宽度
     * @param height     输入视频高度
     * @return 初始化值
     * @brief 初始化解码器
     */
    private native int VideoDecoderInit(int mContextId, int width, int height);

    /**
     * @param mContextId mContextId  CPP侧解码器context ID
     * @return 释放解码器资源
     */
    private native int VideoDeocderRelease(int mContextId);

    /**
     * @return 注册解码器
     */
    private native int avRegisterAll();

    static {
        // Runs once when the class loads, so every library is in place before any native method
        // above can be called.
        System.loadLibrary("avutil"); // ffmpeg所需系列库文件
        System.loadLibrary("swresample");
        System.loadLibrary("swscale");
        System.loadLibrary("avcodec"); //解码所需库文件
        System.loadLibrary("avformat");
        System.loadLibrary("pack");
    }

    private Thread mDecodeThread;
    /**
     * Read by the decode loop at the top of each pass and again just before decoding; only stop()
     * and start() change it.
     */
    private AtomicBoolean mDecodeThreadRunning;
    /**
     * Starts true so the first start() can launch. It is false from start() until the decode
     * thread has released the decoder, so a start() issued in that window does nothing.
     */
    private AtomicBoolean mThreadExitDone;

    /**
     * Set once the native decoder exists for the current run. It is cleared on thread exit so the
     * next run creates it again at the size of that run's first packet.
     */
    private AtomicBoolean isGetHeightWidth;

    /**
     * Native decoder handle, written and used only on the decode thread.
     */
    private int mContextId;

    private static final int BUFFER = 1920 * 1080;
    private byte[] vedioByte;

    /**
     * Frame-queue capacity used by the no-argument constructor.
     */
    public static final int DEFAULT_MAX_FRAMES_CACHED = 5;

    private RecycleQueue<DataPacket> mVideoPacketQueue;

    public FFH264Decoder() {
        super(DEFAULT_MAX_FRAMES_CACHED);
        initialize();
    }

    public FFH264Decoder(int maxFramesCached) {
        super(maxFramesCached);
        initialize();
    }

    public FFH264Decoder(int maxFramesCached, RecycleQueue<DataPacket> packetQueue) {
        super(maxFramesCached);
        initialize();
        mVideoPacketQueue = packetQueue;
    }

    // initialize fields
    private void initialize() {
        mDecodeThreadRunning = new AtomicBoolean();
        mThreadExitDone = new AtomicBoolean(true);
        isGetHeightWidth = new AtomicBoolean();
    }

    /**
     * Required before start() when a constructor without a packet queue was used, because the
     * decode loop reads from it on every pass.
     */
    public void setVideoPacketQueue(RecycleQueue<DataPacket> packetQueue) {
        mVideoPacketQueue = packetQueue;
    }

    public void start() {
        // Launches only when the previous thread has cleared the run flag and also finished
        // exiting; dirtyFlush() is called on this frame queue before the new thread begins.
        if (!mDecodeThreadRunning.get() && mThreadExitDone.get()) {
            dirtyFlush();
            mDecodeThreadRunning.set(true);
            mThreadExitDone.set(false);
            mDecodeThread = new Thread(decodeRunnable);
            mDecodeThread.setName("H264 Decode Thread");
            mDecodeThread.start();
        }
    }

    /**
     * Returns at once. The thread finishes the packet in hand, then releases the decoder on its
     * own.
     */
    public void stop() {
        mDecodeThreadRunning.set(false);
    }


    private Runnable decodeRunnable = new Runnable() {
        @Override
        public void run() {
            // check run flag whether need terminated methods
            DataPacket dp = null;
            while (mDecodeThreadRunning.get()) {
                Log.d(TAG, "here is comeing");
                try {
                    dp = mVideoPacketQueue.dirtyElementOut(1);
                } catch (InterruptedException e) {

                }

                // No packet returned: back off 200 ms, so an idle stream costs at most five polls
                // a second.
                if (dp == null) {

                    Log.d(TAG, "dp is null");
                    try {
                        Thread.sleep(200);
                        continue;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        continue;
                    }
                }

                // Create first, then initialize, using the size of the first packet that arrives
                // in this run.
                if (!isGetHeightWidth.get()) {
                    isGetHeightWidth.set(true);
                    avRegisterAll();
                    //先创建后初始化
                    Log.d(TAG, "create video decoder");
                    mContextId = CreateVideoDecoder();
                    Log.d(TAG, "init decoder");
                    VideoDecoderInit(mContextId, dp.width, dp.height);
                }
                int width = dp.width;
                int height = dp.height;

                // process
                // check again
                if (mDecodeThreadRunning.get() && dp.dataLength > 0) {
                    byte[] rgb565 = VideoDecoderDecode(mContextId, dp.content, dp.dataLength);

                    // When no pixel array comes back, no frame is queued for this packet.
                    if (rgb565 != null) {

                        FramePlayer.Frame frame = null;
                        try {
                            frame = cleanElementOut(true);
                        } catch (InterruptedException e) {
                            frame.clean();
                            if (frame.bitmap == null) {
                                frame.bitmap = Bitmap.createBitmap(width, height,
                                        Bitmap.Config.RGB_565);
                            }
                        }

                        // a frame kept from a run at another size gets a new Bitmap
                        if (frame.bitmap != null && (frame.bitmap.getWidth() != width
                                || frame.bitmap.getHeight() != height)) {
                            frame.clean();
                        }

                        // create the Bitmap on first use of this frame
                        if (frame.bitmap == null) {
                            frame.bitmap = Bitmap.createBitmap(width, height,
                                    Bitmap.Config.RGB_565);
                        }

                        // The array must hold width*height*2 bytes for RGB_565; for example,
                        // 640x480 needs 614,400 bytes.
                        ByteBuffer picBuffer = ByteBuffer.wrap(rgb565);
                        picBuffer.position(0);
                        frame.bitmap.copyPixelsFromBuffer(picBuffer);
                        cleanElementQueueIn();
                    }

                    // The 20 ms pause after each decoded packet caps decoding at 50 packets a
                    // second, even when packets are waiting.
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // release the processed data packet
                dp = null;
                // Called for every packet taken, whether it was decoded or skipped.
                mVideoPacketQueue.dirtyRecycle();
            }


            //释放解码器资源
            VideoDeocderRelease(mContextId);

            //下次启动时按新的宽高重新初始化解码器
            isGetHeightWidth.set(false);

            // thread ready terminated flag
            mThreadExitDone.set(true);

            Log.d("DBUG", "Decode thread exit ");
        }
    };

    @Override
    protected FramePlayer.Frame newElementInstance() {
        // Frames start without a Bitmap; the decode thread creates one at the packet's size on
        // first use.
        return new FramePlayer.Frame();
    }
}
