// pack: the native side of FFH264Decoder, decoding H264 to RGB565 with FFmpeg.
#include <jni.h>
#include <map>
#include <mutex>
extern "C" {
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>
}

#define JNI(type, name) extern "C" JNIEXPORT type JNICALL Java_com_nordatra_ipctester_base_media_FFH264Decoder_##name

struct Decoder {
    AVCodecContext *context = avcodec_alloc_context3(avcodec_find_decoder(AV_CODEC_ID_H264));
    AVPacket *packet = av_packet_alloc();
    AVFrame *frame = av_frame_alloc();
    SwsContext *sws = nullptr;
    int width, height; // output size

    ~Decoder() {
        avcodec_free_context(&context);
        av_packet_free(&packet);
        av_frame_free(&frame);
        sws_freeContext(sws);
    }
};

static std::mutex gLock; // guards gDecoders and gNextId
static std::map<int, Decoder> gDecoders;
static int gNextId = 1; // ids are never reused, 0 is never one

static Decoder *find(int id) {
    std::lock_guard<std::mutex> lock(gLock);
    auto it = gDecoders.find(id);
    return it == gDecoders.end() ? nullptr : &it->second;
}

// Debian's FFmpeg 5 has no av_register_all: it registers its codecs by itself.
JNI(jint, avRegisterAll)(JNIEnv *, jobject) { return 0; }

JNI(jint, CreateVideoDecoder)(JNIEnv *, jobject) {
    std::lock_guard<std::mutex> lock(gLock);
    gDecoders[gNextId];
    return gNextId++;
}

JNI(jint, VideoDecoderInit)(JNIEnv *, jobject, jint id, jint width, jint height) {
    Decoder *d = find(id);
    if (!d) return -1;
    d->width = width;
    d->height = height;
    return avcodec_open2(d->context, nullptr, nullptr);
}

// returns width*height*2 bytes of RGB565, or null when no picture came out
JNI(jbyteArray, VideoDecoderDecode)(JNIEnv *env, jobject, jint id, jbyteArray contents, jint length) {
    Decoder *d = find(id);
    if (!d || av_new_packet(d->packet, length) < 0) return nullptr;
    env->GetByteArrayRegion(contents, 0, length, (jbyte *) d->packet->data);
    int sent = avcodec_send_packet(d->context, d->packet);
    av_packet_unref(d->packet);
    AVFrame *f = d->frame;
    if (sent < 0 || avcodec_receive_frame(d->context, f) < 0) return nullptr;
    d->sws = sws_getCachedContext(d->sws, f->width, f->height, (AVPixelFormat) f->format, d->width,
            d->height, AV_PIX_FMT_RGB565LE, SWS_BILINEAR, nullptr, nullptr, nullptr);
    jbyteArray out = env->NewByteArray(d->width * d->height * 2);
    uint8_t *rgb[] = {(uint8_t *) env->GetByteArrayElements(out, nullptr)};
    int stride[] = {d->width * 2};
    sws_scale(d->sws, f->data, f->linesize, 0, f->height, rgb, stride);
    env->ReleaseByteArrayElements(out, (jbyte *) rgb[0], 0);
    av_frame_unref(f);
    return out;
}

JNI(jint, VideoDeocderRelease)(JNIEnv *, jobject, jint id) {
    std::lock_guard<std::mutex> lock(gLock);
    return gDecoders.erase(id) ? 0 : -1;
}
