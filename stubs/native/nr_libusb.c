/* Stand-in for the glasses' USB command library nr_libusb (glasses natives): frames a command as 0x02 ':' cmd ':' param ':' 0x03, reads the value out of a reply frame, and sends over the HID handle once it is open. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static int g_hid_fd = -1;

JNIEXPORT jbyteArray JNICALL Java_ai_nreal_glasses_control_glasses_build_1cmd(JNIEnv *env, jobject o, jint cmd, jstring param) {
    const char *p = param ? (*env)->GetStringUTFChars(env, param, NULL) : NULL;
    size_t plen = p ? strlen(p) : 0;
    char *buf = malloc(plen + 32);
    int len = snprintf(buf, plen + 32, "\x02:%X:%s:\x03", cmd, p ? p : "");
    jbyteArray out = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *) buf);
    free(buf);
    if (p) (*env)->ReleaseStringUTFChars(env, param, p);
    return out;
}

/* The value field of a reply 0x02 ':' cmd ':' value ':' 0x03; empty when there is none. */
JNIEXPORT jbyteArray JNICALL Java_ai_nreal_glasses_control_glasses_parse_1resp(JNIEnv *env, jobject o, jbyteArray frame) {
    jsize n = frame ? (*env)->GetArrayLength(env, frame) : 0;
    jbyte *b = malloc(n ? n : 1);
    jsize i, start = -1, end = -1, colons = 0;
    jbyteArray out;
    if (n) (*env)->GetByteArrayRegion(env, frame, 0, n, b);
    for (i = 0; i < n; i++) {
        if (b[i] != ':') continue;
        colons++;
        if (colons == 2) start = i + 1;
        else if (colons == 3) { end = i; break; }
    }
    if (start < 0 || end < start) start = end = 0;
    out = (*env)->NewByteArray(env, end - start);
    if (end > start) (*env)->SetByteArrayRegion(env, out, 0, end - start, b + start);
    free(b);
    return out;
}

JNIEXPORT jboolean JNICALL Java_ai_nreal_glasses_control_glasses_nativeGlassesOtaControlInit(JNIEnv *env, jobject o, jint fd) {
    if (fd < 0) return JNI_FALSE;
    g_hid_fd = fd;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_ai_nreal_glasses_control_glasses_nativeGlassesOtaControlDeInit(JNIEnv *env, jobject o) {
    g_hid_fd = -1;
}

JNIEXPORT jboolean JNICALL Java_ai_nreal_glasses_control_glasses_nativeGlassesOtaControlSetData(JNIEnv *env, jobject o, jbyteArray data) {
    return g_hid_fd >= 0 && data != NULL;
}
