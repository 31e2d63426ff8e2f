/* The native of FFMediaInfo: probes the file into the Java fields and keeps nothing open. */
#include "media.h"

JNIEXPORT jlong JNICALL Java_tv_renlera_medialibrary_FFMediaInfo_nativeOpenMediaInfo(JNIEnv *env, jobject obj, jstring path)
{
    AVFormatContext *fmt = NULL;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int opened = avformat_open_input(&fmt, p, NULL, NULL) == 0 && avformat_find_stream_info(fmt, NULL) >= 0;

    (*env)->ReleaseStringUTFChars(env, path, p);
    if (opened) {
        jclass cls = (*env)->GetObjectClass(env, obj);
        int video = media_nth_stream(fmt, AVMEDIA_TYPE_VIDEO, 0);

        media_set_fields(env, obj, fmt, media_nth_stream(fmt, AVMEDIA_TYPE_AUDIO, 0), video);
        if (video >= 0 && fmt->streams[video]->codecpar->profile >= 0)
            (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, cls, "videoCodecProfile", "I"),
                                fmt->streams[video]->codecpar->profile);
        if (video >= 0 && fmt->streams[video]->codecpar->level >= 0)
            (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, cls, "videoCodecLevel", "I"),
                                fmt->streams[video]->codecpar->level);
        (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, cls, "countOfSubtitleTrack", "I"),
                            media_count_streams(fmt, AVMEDIA_TYPE_SUBTITLE));
    }
    avformat_close_input(&fmt);
    return 0;
}
