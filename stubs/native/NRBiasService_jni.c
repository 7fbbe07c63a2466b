/* Stand-in for the sensor bias estimator NRBiasService_jni (BiasUtils natives): it counts the sensor events fed to it and keeps the state it was given; with none given it has no bias yet ("" and the very-bad state 5). */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static long g_events[4];
static char *g_state = NULL;

JNIEXPORT jint JNICALL Java_ai_nreal_sensorcalib_BiasUtils_nativeOnSensorEvent(JNIEnv *env, jobject o, jfloatArray values, jlong timestamp, jint type) {
    if (type < 1 || type > 3 || values == NULL) return -1;
    g_events[type]++;
    return 0;
}

JNIEXPORT jstring JNICALL Java_ai_nreal_sensorcalib_BiasUtils_nativeSerialize(JNIEnv *env, jobject o) {
    return (*env)->NewStringUTF(env, g_state ? g_state : "");
}

JNIEXPORT jint JNICALL Java_ai_nreal_sensorcalib_BiasUtils_nativeDeserialize(JNIEnv *env, jobject o, jstring content) {
    const char *c = content ? (*env)->GetStringUTFChars(env, content, NULL) : NULL;
    if (c == NULL) return -1;
    free(g_state);
    g_state = strdup(c);
    (*env)->ReleaseStringUTFChars(env, content, c);
    return 0;
}

/* 5 (very bad) until a saved state is given, then 2 (good). */
JNIEXPORT jint JNICALL Java_ai_nreal_sensorcalib_BiasUtils_nativeGetState(JNIEnv *env, jobject o) {
    return g_state ? 2 : 5;
}
