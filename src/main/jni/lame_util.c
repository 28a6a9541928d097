/* LameUtil's native side: 16-bit mono PCM to MP3 through Debian's libmp3lame. */
#include <jni.h>
#include <stdlib.h>
#include <lame/lame.h>

/* encode(channels, bitRate, sampleRate, pcm, samples): one whole MP3 stream for the samples. bitRate is in
 * bits per second (16000 = 16 kbps) and sampleRate in Hz; a rate under 1000 is read as kHz. */
JNIEXPORT jbyteArray JNICALL Java_com_evrovan_medicalrecord_util_LameUtil_encode(JNIEnv *env, jclass cls, jint channels,
        jint bitRate, jint sampleRate, jshortArray buffer, jint samples) {
    int rate = sampleRate < 1000 ? sampleRate * 1000 : sampleRate;
    int kbps = bitRate >= 1000 ? bitRate / 1000 : bitRate;
    lame_global_flags *gf = lame_init();
    lame_set_num_channels(gf, channels);
    lame_set_in_samplerate(gf, rate);
    lame_set_out_samplerate(gf, rate);
    lame_set_brate(gf, kbps);
    lame_set_mode(gf, channels == 1 ? MONO : STEREO);
    if (lame_init_params(gf) < 0) {
        lame_close(gf);
        return NULL;
    }
    int cap = (int) (1.25 * samples) + 7200;
    unsigned char *out = malloc(cap);
    jshort *pcm = (*env)->GetShortArrayElements(env, buffer, NULL);
    int len = lame_encode_buffer(gf, pcm, pcm, samples, out, cap);
    (*env)->ReleaseShortArrayElements(env, buffer, pcm, JNI_ABORT);
    if (len >= 0) {
        len += lame_encode_flush(gf, out + len, cap - len);
    }
    lame_close(gf);
    jbyteArray result = NULL;
    if (len >= 0) {
        result = (*env)->NewByteArray(env, len);
        (*env)->SetByteArrayRegion(env, result, 0, len, (jbyte *) out);
    }
    free(out);
    return result;
}
