/*
 * One opened media file, the native side of FFMediaCodec (its ptr). Each Java codec (audio, video,
 * subtitle) opens its own, so a handle feeds one kind of stream: the demuxer is read on demand by
 * the dequeue calls and the packets of the other streams are dropped.
 */
#ifndef MEDIA_H
#define MEDIA_H

#include <jni.h>
#include <pthread.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswresample/swresample.h>
#include <libswscale/swscale.h>

/* Arrays below are indexed by AVMediaType: AVMEDIA_TYPE_VIDEO, _AUDIO, _SUBTITLE. */
#define KINDS (AVMEDIA_TYPE_SUBTITLE + 1)

typedef struct Media {
    AVFormatContext *fmt;
    AVCodecContext *dec[KINDS];
    int stream[KINDS];          /* index in fmt->streams of the selected stream, -1 for none */
    int running[KINDS];         /* between nativeStart… and nativeStop… */
    int eof;                    /* demuxer ended and the decoder drained */
    int64_t skip_ms;            /* after a seek, what starts before this is dropped */
    AVPacket *pkt;
    AVFrame *frame;             /* the decoded frame; for video, the dequeued one */
    int frame_ready;

    /* audio: the decoded frame as interleaved 16-bit samples, kept until it fits the caller's buffer */
    int out_rate, out_channels;
    SwrContext *swr;
    int16_t *samples;
    int nb_samples;
    unsigned samples_size;
    int64_t samples_pts_ms;

    struct SwsContext *sws;

    /* subtitle: the front cue */
    char *sub_text;
    int64_t sub_start_ms, sub_end_ms;

    pthread_mutex_t lock;
} Media;

Media *media_open(const char *path, int audio, int video, int subtitle);
void media_close(Media *m);
int media_nth_stream(AVFormatContext *fmt, enum AVMediaType type, int n);
int media_count_streams(AVFormatContext *fmt, enum AVMediaType type);
int media_open_decoder(Media *m, enum AVMediaType type, int n);
void media_seek(Media *m, int64_t sec);
int media_next_frame(Media *m, enum AVMediaType type);
int media_next_cue(Media *m);
int64_t media_ms(Media *m, enum AVMediaType type, int64_t ts);
void media_set_fields(JNIEnv *env, jobject obj, AVFormatContext *fmt, int audio, int video);
void set_string(JNIEnv *env, jobject obj, const char *name, const char *value);

#endif
