/* SpeexEncoder's native side: wideband Speex through Debian's libspeex. */
#include <jni.h>
#include <stdlib.h>
#include <speex/speex.h>

typedef struct {
    void *enc;
    SpeexBits bits;
    int frame;
} Encoder;

JNIEXPORT jlong JNICALL Java_com_evrovan_speech_framework_speex_SpeexEncoder_init(JNIEnv *env, jclass cls, jint quality) {
    Encoder *e = calloc(1, sizeof(Encoder));
    int q = quality;
    e->enc = speex_encoder_init(&speex_wb_mode);
    speex_encoder_ctl(e->enc, SPEEX_SET_QUALITY, &q);
    speex_encoder_ctl(e->enc, SPEEX_GET_FRAME_SIZE, &e->frame);
    speex_bits_init(&e->bits);
    return (jlong) (intptr_t) e;
}

JNIEXPORT jint JNICALL Java_com_evrovan_speech_framework_speex_SpeexEncoder_frameSize(JNIEnv *env, jclass cls, jlong state) {
    return ((Encoder *) (intptr_t) state)->frame;
}

JNIEXPORT jbyteArray JNICALL Java_com_evrovan_speech_framework_speex_SpeexEncoder_encodeFrames(JNIEnv *env, jclass cls, jlong state, jshortArray pcm) {
    Encoder *e = (Encoder *) (intptr_t) state;
    jsize n = (*env)->GetArrayLength(env, pcm);
    int frames = n / e->frame;
    char *out = malloc((size_t) frames * 256 + 1);
    int len = 0;
    jshort *in = (*env)->GetShortArrayElements(env, pcm, NULL);
    for (int f = 0; f < frames; f++) {
        speex_bits_reset(&e->bits);
        speex_encode_int(e->enc, (spx_int16_t *) in + f * e->frame, &e->bits);
        len += speex_bits_write(&e->bits, out + len, 256);
    }
    (*env)->ReleaseShortArrayElements(env, pcm, in, JNI_ABORT);
    jbyteArray result = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, result, 0, len, (jbyte *) out);
    free(out);
    return result;
}
