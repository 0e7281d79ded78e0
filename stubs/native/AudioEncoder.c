/*
 * Stand-in for libAudioEncoder.so, the native BV voice encoder behind com.baidu.duer.dcs.util.BVEncodeJNI,
 * whose codec can't be had. encodePCM turns a frame of 16-bit little-endian PCM (160 bytes = 80 samples)
 * into one packet of a byte per 4 samples (20 bytes): the high 8 bits of the 4 samples' mean.
 */
#include <jni.h>
#include <stdlib.h>

JNIEXPORT jbyteArray JNICALL Java_com_baidu_duer_dcs_util_BVEncodeJNI_encodePCM(JNIEnv *env, jclass cls, jbyteArray pcm) {
    jsize n, i, j;
    jbyte *in;
    jbyte *out;
    jbyteArray packet;
    if (pcm == NULL) {
        return NULL;
    }
    n = (*env)->GetArrayLength(env, pcm);
    in = (*env)->GetByteArrayElements(env, pcm, NULL);
    if (in == NULL) {
        return NULL;
    }
    out = malloc((size_t) n / 8 + 1);
    if (out == NULL) {
        (*env)->ReleaseByteArrayElements(env, pcm, in, JNI_ABORT);
        return NULL;
    }
    for (i = 0; i < n / 8; i++) {
        int sum = 0;
        for (j = 0; j < 4; j++) {
            const unsigned char *s = (const unsigned char *) in + (i * 4 + j) * 2;
            sum += (short) (s[0] | (s[1] << 8));
        }
        out[i] = (jbyte) ((sum / 4) >> 8);
    }
    (*env)->ReleaseByteArrayElements(env, pcm, in, JNI_ABORT);
    packet = (*env)->NewByteArray(env, n / 8);
    if (packet != NULL) {
        (*env)->SetByteArrayRegion(env, packet, 0, n / 8, out);
    }
    free(out);
    return packet;
}
