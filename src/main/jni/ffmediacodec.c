/* The natives of FFMediaCodec (shared by FFAudioCodec, FFVideoCodec, FFSubtitleCodec) and FFVideoCodec. */
#include <string.h>
#include <libavutil/imgutils.h>
#include "media.h"

#define JNI(name) JNICALL Java_tv_renlera_medialibrary_FFMediaCodec_##name
#define MEDIA ((Media *)(intptr_t)ptr)
#define AUDIO AVMEDIA_TYPE_AUDIO
#define VIDEO AVMEDIA_TYPE_VIDEO
#define SUBTITLE AVMEDIA_TYPE_SUBTITLE

static void set_long(JNIEnv *env, jobject obj, const char *name, jlong value)
{
    (*env)->SetLongField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "J"), value);
}

static jstring language(JNIEnv *env, Media *m, enum AVMediaType type, int n)
{
    int s = m ? media_nth_stream(m->fmt, type, n) : -1;
    AVDictionaryEntry *e = s < 0 ? NULL : av_dict_get(m->fmt->streams[s]->metadata, "language", NULL, 0);

    return e ? (*env)->NewStringUTF(env, e->value) : NULL;
}

static void set_running(Media *m, enum AVMediaType type, int running)
{
    if (!m)
        return;
    pthread_mutex_lock(&m->lock);
    m->running[type] = running;
    pthread_mutex_unlock(&m->lock);
}

static void seek(Media *m, jlong sec)
{
    if (!m)
        return;
    pthread_mutex_lock(&m->lock);
    media_seek(m, sec);
    pthread_mutex_unlock(&m->lock);
}

static void change_stream(Media *m, enum AVMediaType type, int n)
{
    if (!m)
        return;
    pthread_mutex_lock(&m->lock);
    media_open_decoder(m, type, n);
    swr_free(&m->swr);
    m->nb_samples = 0;
    av_freep(&m->sub_text);
    pthread_mutex_unlock(&m->lock);
}

JNIEXPORT void JNI(nativeInitFFmpeg)(JNIEnv *env, jclass cls)
{
    av_log_set_level(AV_LOG_ERROR);
    avformat_network_init();
}

JNIEXPORT jlong JNI(nativeOpenMediaFile)(JNIEnv *env, jobject obj, jstring path, jint audio, jint video, jint subtitle)
{
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    Media *m = media_open(p, audio, video, subtitle);

    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!m)
        return 0;
    media_set_fields(env, obj, m->fmt, m->stream[AUDIO], m->stream[VIDEO]);
    return (jlong)(intptr_t)m;
}

JNIEXPORT void JNI(nativeDestoryMediaFile)(JNIEnv *env, jobject obj, jlong ptr, jstring path)
{
    if (MEDIA)
        media_close(MEDIA);
}

JNIEXPORT jboolean JNI(nativeIsContainAudioTrack)(JNIEnv *env, jobject obj, jlong ptr)
{
    return MEDIA && media_nth_stream(MEDIA->fmt, AUDIO, 0) >= 0;
}

JNIEXPORT jboolean JNI(nativeIsContainVideoTrack)(JNIEnv *env, jobject obj, jlong ptr)
{
    return MEDIA && media_nth_stream(MEDIA->fmt, VIDEO, 0) >= 0;
}

JNIEXPORT jboolean JNI(nativeIsContainSubtitleTrack)(JNIEnv *env, jobject obj, jlong ptr)
{
    return MEDIA && media_nth_stream(MEDIA->fmt, SUBTITLE, 0) >= 0;
}

JNIEXPORT jboolean JNI(nativeIsEOF)(JNIEnv *env, jobject obj, jlong ptr)
{
    return MEDIA && MEDIA->eof;
}

JNIEXPORT jboolean JNI(nativeIsAvailableAudioCodec)(JNIEnv *env, jobject obj, jlong ptr)
{
    return MEDIA && MEDIA->dec[AUDIO];
}

JNIEXPORT jboolean JNI(nativeIsAvailableVideoCodec)(JNIEnv *env, jobject obj, jlong ptr)
{
    return MEDIA && MEDIA->dec[VIDEO];
}

/* Frames are decoded on demand by the dequeue calls, so there is never a buffer to wait for. */
JNIEXPORT jboolean JNI(nativeIsBufferingStatus)(JNIEnv *env, jobject obj, jlong ptr)
{
    return JNI_FALSE;
}

JNIEXPORT jint JNI(nativeGetSubtitleStreamIndexCount)(JNIEnv *env, jobject obj, jlong ptr)
{
    return MEDIA ? media_count_streams(MEDIA->fmt, SUBTITLE) : 0;
}

JNIEXPORT jint JNI(nativeGetAudioStreamIndexCount)(JNIEnv *env, jobject obj, jlong ptr)
{
    return MEDIA ? media_count_streams(MEDIA->fmt, AUDIO) : 0;
}

JNIEXPORT jstring JNI(nativeGetAudioStreamLanguageTag)(JNIEnv *env, jobject obj, jlong ptr, jint n)
{
    return language(env, MEDIA, AUDIO, n);
}

JNIEXPORT jstring JNI(nativeGetSubtitleStreamLanguageTag)(JNIEnv *env, jobject obj, jlong ptr, jint n)
{
    return language(env, MEDIA, SUBTITLE, n);
}

JNIEXPORT void JNI(nativeStartAudioDecoder)(JNIEnv *env, jobject obj, jlong ptr) { set_running(MEDIA, AUDIO, 1); }
JNIEXPORT void JNI(nativeStartVideoDecoder)(JNIEnv *env, jobject obj, jlong ptr) { set_running(MEDIA, VIDEO, 1); }
JNIEXPORT void JNI(nativeStartSubtitleDecoder)(JNIEnv *env, jobject obj, jlong ptr) { set_running(MEDIA, SUBTITLE, 1); }
JNIEXPORT void JNI(nativeStopAudioDecoder)(JNIEnv *env, jobject obj, jlong ptr) { set_running(MEDIA, AUDIO, 0); }
JNIEXPORT void JNI(nativeStopVideoDecoder)(JNIEnv *env, jobject obj, jlong ptr) { set_running(MEDIA, VIDEO, 0); }
JNIEXPORT void JNI(nativeStopSubtitleDecoder)(JNIEnv *env, jobject obj, jlong ptr) { set_running(MEDIA, SUBTITLE, 0); }

JNIEXPORT void JNI(nativeChangeAudioStreamIndex)(JNIEnv *env, jobject obj, jlong ptr, jint n) { change_stream(MEDIA, AUDIO, n); }
JNIEXPORT void JNI(nativeChangeSubtitleStreamIndex)(JNIEnv *env, jobject obj, jlong ptr, jint n) { change_stream(MEDIA, SUBTITLE, n); }

JNIEXPORT void JNI(nativeSeekAudioToTimeSec)(JNIEnv *env, jobject obj, jlong ptr, jlong sec) { seek(MEDIA, sec); }
JNIEXPORT void JNI(nativeSeekVideoToTimeSec)(JNIEnv *env, jobject obj, jlong ptr, jlong sec) { seek(MEDIA, sec); }
JNIEXPORT void JNI(nativeSeekSubtitleToTimeSec)(JNIEnv *env, jobject obj, jlong ptr, jlong sec) { seek(MEDIA, sec); }

/* 0 when the next frame is decoded (its pts in videoFramePtsMs), -1 when there is none. */
JNIEXPORT jlong JNI(nativeDequeuOutputBuffer)(JNIEnv *env, jobject obj, jlong ptr)
{
    Media *m = MEDIA;

    if (!m)
        return -1;
    pthread_mutex_lock(&m->lock);
    m->frame_ready = media_next_frame(m, VIDEO) == 0;
    if (m->frame_ready)
        set_long(env, obj, "videoFramePtsMs", media_ms(m, VIDEO, m->frame->best_effort_timestamp));
    pthread_mutex_unlock(&m->lock);
    return m->frame_ready ? 0 : -1;
}

/* Converts m->frame into interleaved 16-bit samples at the rate and channel count reported at open. */
static void convert_audio(Media *m)
{
    AVFrame *f = m->frame;
    int out;

    if (!m->swr) {
        AVChannelLayout layout;
        av_channel_layout_default(&layout, m->out_channels);
        if (swr_alloc_set_opts2(&m->swr, &layout, AV_SAMPLE_FMT_S16, m->out_rate,
                                &f->ch_layout, f->format, f->sample_rate, 0, NULL) < 0 || swr_init(m->swr) < 0) {
            swr_free(&m->swr);
            return;
        }
    }
    out = swr_get_out_samples(m->swr, f->nb_samples);
    av_fast_malloc(&m->samples, &m->samples_size, out * m->out_channels * sizeof(int16_t));
    out = swr_convert(m->swr, (uint8_t **)&m->samples, out, (const uint8_t **)f->extended_data, f->nb_samples);
    if (out > 0) {
        m->nb_samples = out * m->out_channels;
        m->samples_pts_ms = media_ms(m, AUDIO, f->best_effort_timestamp);
    }
}

/* Writes the next frame's samples into buffer and returns their count; when they need more than
 * length, returns that count and keeps the frame for the next call. 0 when there is none. */
JNIEXPORT jint JNI(nativeGetAudioBuffer)(JNIEnv *env, jobject obj, jlong ptr, jobject buffer, jint length)
{
    Media *m = MEDIA;
    jint n;

    if (!m)
        return 0;
    pthread_mutex_lock(&m->lock);
    while (m->nb_samples == 0 && media_next_frame(m, AUDIO) == 0)
        convert_audio(m);
    n = m->nb_samples;
    if (n > 0 && n <= length) {
        memcpy((*env)->GetDirectBufferAddress(env, buffer), m->samples, n * sizeof(int16_t));
        m->nb_samples = 0;
        set_long(env, obj, "audioFramePtsMs", m->samples_pts_ms);
    }
    pthread_mutex_unlock(&m->lock);
    return n;
}

/* The front cue's text (null when there is none), its times in subtitleFrameStartPtsMs/EndPtsMs;
 * it stays the front until nativeReleaseSubtitleFrameText. */
JNIEXPORT jstring JNI(nativeDequeuSubtitleFrameText)(JNIEnv *env, jobject obj, jlong ptr)
{
    Media *m = MEDIA;
    jstring text = NULL;

    if (!m)
        return NULL;
    pthread_mutex_lock(&m->lock);
    if (media_next_cue(m) == 0) {
        set_long(env, obj, "subtitleFrameStartPtsMs", m->sub_start_ms);
        set_long(env, obj, "subtitleFrameEndPtsMs", m->sub_end_ms);
        text = (*env)->NewStringUTF(env, m->sub_text);
    }
    pthread_mutex_unlock(&m->lock);
    return text;
}

JNIEXPORT void JNI(nativeReleaseSubtitleFrameText)(JNIEnv *env, jobject obj, jlong ptr)
{
    Media *m = MEDIA;

    if (!m)
        return;
    pthread_mutex_lock(&m->lock);
    av_freep(&m->sub_text);
    pthread_mutex_unlock(&m->lock);
}

/* The front cue's start in ms, -1 when there is none. */
JNIEXPORT jlong JNI(nativeGetPtsSubtitleBuffer)(JNIEnv *env, jobject obj, jlong ptr)
{
    Media *m = MEDIA;
    jlong pts;

    if (!m)
        return -1;
    pthread_mutex_lock(&m->lock);
    pts = media_next_cue(m) == 0 ? m->sub_start_ms : -1;
    pthread_mutex_unlock(&m->lock);
    return pts;
}

/* Writes the dequeued frame into buffer as YUV420P planes of width x height; returns the bytes
 * written, 0 when there is no frame or the buffer is too small. */
JNIEXPORT jint JNICALL Java_tv_renlera_medialibrary_FFVideoCodec_nativeGetOutputBuffer(JNIEnv *env, jobject obj, jlong ptr,
                                                                                     jobject buffer, jint width, jint height)
{
    Media *m = MEDIA;
    uint8_t *data[4];
    int linesize[4];
    int size = av_image_get_buffer_size(AV_PIX_FMT_YUV420P, width, height, 1);

    if (!m || size <= 0 || size > (*env)->GetDirectBufferCapacity(env, buffer))
        return 0;
    pthread_mutex_lock(&m->lock);
    if (m->frame_ready)
        m->sws = sws_getCachedContext(m->sws, m->frame->width, m->frame->height, m->frame->format,
                                      width, height, AV_PIX_FMT_YUV420P, SWS_BILINEAR, NULL, NULL, NULL);
    if (m->frame_ready && m->sws) {
        av_image_fill_arrays(data, linesize, (*env)->GetDirectBufferAddress(env, buffer), AV_PIX_FMT_YUV420P, width, height, 1);
        sws_scale(m->sws, (const uint8_t *const *)m->frame->data, m->frame->linesize, 0, m->frame->height, data, linesize);
    } else {
        size = 0;
    }
    pthread_mutex_unlock(&m->lock);
    return size;
}
