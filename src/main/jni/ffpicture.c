/* The native of FFPicture: one frame of the first video stream as ARGB pixels. */
#include "media.h"

/* The frame at sec (past the end: a second before the end) scaled to width x height, as packed
 * 0xAARRGGBB ints, with pictureWidth/pictureHeight set; null when there is none. */
JNIEXPORT jintArray JNICALL Java_tv_renlera_medialibrary_FFPicture_nativeGenThumbnailImageAtTime(JNIEnv *env, jobject obj, jstring path,
                                                                                               jlong sec, jint width, jint height)
{
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    Media *m = media_open(p, -1, 0, -1);
    jintArray pixels = NULL;

    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!m)
        return NULL;
    if (m->fmt->duration > 0 && sec * AV_TIME_BASE >= m->fmt->duration)
        sec = FFMAX(m->fmt->duration / AV_TIME_BASE - 1, 0);
    m->running[AVMEDIA_TYPE_VIDEO] = 1;
    media_seek(m, sec);
    if (media_next_frame(m, AVMEDIA_TYPE_VIDEO) == 0)
        m->sws = sws_getCachedContext(NULL, m->frame->width, m->frame->height, m->frame->format,
                                      width, height, AV_PIX_FMT_RGB32, SWS_BILINEAR, NULL, NULL, NULL);
    if (m->sws) {
        jclass cls = (*env)->GetObjectClass(env, obj);
        int linesize = width * 4;
        uint8_t *argb = av_malloc(linesize * height);

        sws_scale(m->sws, (const uint8_t *const *)m->frame->data, m->frame->linesize, 0, m->frame->height, &argb, &linesize);
        pixels = (*env)->NewIntArray(env, width * height);
        (*env)->SetIntArrayRegion(env, pixels, 0, width * height, (jint *)argb);
        (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, cls, "pictureWidth", "I"), width);
        (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, cls, "pictureHeight", "I"), height);
        av_free(argb);
    }
    media_close(m);
    return pixels;
}
