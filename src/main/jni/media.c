#include <string.h>
#include <libavutil/bprint.h>
#include "media.h"

int media_nth_stream(AVFormatContext *fmt, enum AVMediaType type, int n)
{
    for (unsigned i = 0; i < fmt->nb_streams; i++)
        if (fmt->streams[i]->codecpar->codec_type == type && n-- == 0)
            return i;
    return -1;
}

int media_count_streams(AVFormatContext *fmt, enum AVMediaType type)
{
    int count = 0;
    for (unsigned i = 0; i < fmt->nb_streams; i++)
        count += fmt->streams[i]->codecpar->codec_type == type;
    return count;
}

/* Selects the n-th stream of type (n < 0: none) and opens its decoder; 0 if it opened. */
int media_open_decoder(Media *m, enum AVMediaType type, int n)
{
    const AVCodec *codec;
    AVStream *st;

    avcodec_free_context(&m->dec[type]);
    m->stream[type] = media_nth_stream(m->fmt, type, n);
    if (m->stream[type] < 0)
        return -1;
    st = m->fmt->streams[m->stream[type]];
    codec = avcodec_find_decoder(st->codecpar->codec_id);
    if (!codec || !(m->dec[type] = avcodec_alloc_context3(codec)))
        return -1;
    avcodec_parameters_to_context(m->dec[type], st->codecpar);
    m->dec[type]->pkt_timebase = st->time_base;
    if (avcodec_open2(m->dec[type], codec, NULL) < 0) {
        avcodec_free_context(&m->dec[type]);
        return -1;
    }
    return 0;
}

/* audio, video, subtitle: which stream of each type to decode, counted among the streams of that type. */
Media *media_open(const char *path, int audio, int video, int subtitle)
{
    AVFormatContext *fmt = NULL;
    Media *m;

    if (avformat_open_input(&fmt, path, NULL, NULL) < 0)
        return NULL;
    if (avformat_find_stream_info(fmt, NULL) < 0) {
        avformat_close_input(&fmt);
        return NULL;
    }
    m = av_mallocz(sizeof(Media));
    m->fmt = fmt;
    m->pkt = av_packet_alloc();
    m->frame = av_frame_alloc();
    pthread_mutex_init(&m->lock, NULL);
    media_open_decoder(m, AVMEDIA_TYPE_AUDIO, audio);
    media_open_decoder(m, AVMEDIA_TYPE_VIDEO, video);
    media_open_decoder(m, AVMEDIA_TYPE_SUBTITLE, subtitle);
    if (m->stream[AVMEDIA_TYPE_AUDIO] >= 0) {
        /* the audio comes out at the rate and channel count reported at open, whichever stream is chosen later */
        AVCodecParameters *par = fmt->streams[m->stream[AVMEDIA_TYPE_AUDIO]]->codecpar;
        m->out_rate = par->sample_rate;
        m->out_channels = par->ch_layout.nb_channels;
    }
    return m;
}

void media_close(Media *m)
{
    for (int t = 0; t < KINDS; t++)
        avcodec_free_context(&m->dec[t]);
    avformat_close_input(&m->fmt);
    av_packet_free(&m->pkt);
    av_frame_free(&m->frame);
    swr_free(&m->swr);
    sws_freeContext(m->sws);
    av_free(m->samples);
    av_free(m->sub_text);
    pthread_mutex_destroy(&m->lock);
    av_free(m);
}

/* Milliseconds from the start of the file; a frame without a timestamp counts as at the seek point. */
int64_t media_ms(Media *m, enum AVMediaType type, int64_t ts)
{
    int64_t start = m->fmt->start_time == AV_NOPTS_VALUE ? 0 : m->fmt->start_time;

    if (ts == AV_NOPTS_VALUE)
        return m->skip_ms;
    return av_rescale_q(ts, m->fmt->streams[m->stream[type]]->time_base, (AVRational){1, 1000}) - start / 1000;
}

/* Seeks to the key frame at or before sec; what the dequeue calls give then starts at sec. */
void media_seek(Media *m, int64_t sec)
{
    int64_t start = m->fmt->start_time == AV_NOPTS_VALUE ? 0 : m->fmt->start_time;

    av_seek_frame(m->fmt, -1, start + sec * AV_TIME_BASE, AVSEEK_FLAG_BACKWARD);
    for (int t = 0; t < KINDS; t++)
        if (m->dec[t])
            avcodec_flush_buffers(m->dec[t]);
    m->eof = 0;
    m->frame_ready = 0;
    m->nb_samples = 0;
    av_freep(&m->sub_text);
    m->skip_ms = sec * 1000;
}

/* Reads up to the next packet of the selected stream of type; 0 if there is one. */
static int read_packet(Media *m, enum AVMediaType type)
{
    for (;;) {
        av_packet_unref(m->pkt);
        if (av_read_frame(m->fmt, m->pkt) < 0)
            return -1;
        if (m->pkt->stream_index == m->stream[type])
            return 0;
    }
}

/* Decodes the next audio or video frame into m->frame; 0 if one came, else the stream has ended. */
int media_next_frame(Media *m, enum AVMediaType type)
{
    AVCodecContext *c = m->dec[type];

    if (!c || !m->running[type])
        return -1;
    for (;;) {
        int ret = avcodec_receive_frame(c, m->frame);
        if (ret == 0) {
            if (media_ms(m, type, m->frame->best_effort_timestamp) >= m->skip_ms)
                return 0;
            continue;
        }
        if (ret != AVERROR(EAGAIN)) {
            m->eof = 1;
            return ret;
        }
        /* at the end of the file the empty packet drains the decoder */
        avcodec_send_packet(c, read_packet(m, type) == 0 ? m->pkt : NULL);
    }
}

/* The text of an ASS dialogue line: what follows ReadOrder, Layer, Style, Name, MarginL/R/V and Effect. */
static const char *ass_text(const char *ass)
{
    for (int i = 0; ass && i < 8; i++)
        if ((ass = strchr(ass, ',')))
            ass++;
    return ass;
}

/* Decodes text cues until one ends after the seek point: the front cue; 0 if there is one. */
int media_next_cue(Media *m)
{
    AVCodecContext *c = m->dec[AVMEDIA_TYPE_SUBTITLE];

    if (!c || !m->running[AVMEDIA_TYPE_SUBTITLE])
        return -1;
    while (!m->sub_text) {
        AVSubtitle sub;
        AVBPrint text;
        int got = 0;
        int64_t ms;

        if (read_packet(m, AVMEDIA_TYPE_SUBTITLE) < 0) {
            m->eof = 1;
            return -1;
        }
        if (avcodec_decode_subtitle2(c, &sub, &got, m->pkt) < 0 || !got)
            continue;
        av_bprint_init(&text, 0, AV_BPRINT_SIZE_UNLIMITED);
        for (unsigned i = 0; i < sub.num_rects; i++) {
            const char *t = sub.rects[i]->type == SUBTITLE_ASS ? ass_text(sub.rects[i]->ass) : sub.rects[i]->text;
            if (t)
                av_bprintf(&text, "%s%s", text.len ? "\n" : "", t);
        }
        ms = media_ms(m, AVMEDIA_TYPE_SUBTITLE, m->pkt->pts);
        m->sub_start_ms = ms + sub.start_display_time;
        m->sub_end_ms = ms + sub.end_display_time;
        avsubtitle_free(&sub);
        /* bitmap cues have no text */
        if (text.len && m->sub_end_ms >= m->skip_ms)
            av_bprint_finalize(&text, &m->sub_text);
        else
            av_bprint_finalize(&text, NULL);
    }
    return 0;
}

void set_string(JNIEnv *env, jobject obj, const char *name, const char *value)
{
    jclass cls = (*env)->GetObjectClass(env, obj);

    if (value)
        (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;"),
                               (*env)->NewStringUTF(env, value));
}

/* The fields that FFMediaCodec and FFMediaInfo share; audio and video are indexes in fmt->streams, or -1. */
void media_set_fields(JNIEnv *env, jobject obj, AVFormatContext *fmt, int audio, int video)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    const AVInputFormat *in = fmt->iformat;

    (*env)->SetLongField(env, obj, (*env)->GetFieldID(env, cls, "durationUs", "J"),
                         fmt->duration == AV_NOPTS_VALUE ? 0 : fmt->duration);
    set_string(env, obj, "mimeType", in->mime_type);
    set_string(env, obj, "inputFormatName", in->name);
    set_string(env, obj, "inputFormatLongName", in->long_name);
    set_string(env, obj, "inputFormatExtension", in->extensions);
    if (audio >= 0) {
        AVCodecParameters *par = fmt->streams[audio]->codecpar;
        const AVCodecDescriptor *desc = avcodec_descriptor_get(par->codec_id);

        (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, cls, "sampleRate", "I"), par->sample_rate);
        (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, cls, "channelCount", "I"), par->ch_layout.nb_channels);
        set_string(env, obj, "audioCodecName", avcodec_get_name(par->codec_id));
        set_string(env, obj, "audioCodecLongName", desc ? desc->long_name : NULL);
    }
    if (video >= 0) {
        AVStream *st = fmt->streams[video];
        const AVCodecDescriptor *desc = avcodec_descriptor_get(st->codecpar->codec_id);

        (*env)->SetFloatField(env, obj, (*env)->GetFieldID(env, cls, "frameWidth", "F"), st->codecpar->width);
        (*env)->SetFloatField(env, obj, (*env)->GetFieldID(env, cls, "frameHeight", "F"), st->codecpar->height);
        (*env)->SetDoubleField(env, obj, (*env)->GetFieldID(env, cls, "frameRate", "D"),
                               av_q2d(av_guess_frame_rate(fmt, st, NULL)));
        set_string(env, obj, "videoCodecName", avcodec_get_name(st->codecpar->codec_id));
        set_string(env, obj, "videoCodecLongName", desc ? desc->long_name : NULL);
    }
}
