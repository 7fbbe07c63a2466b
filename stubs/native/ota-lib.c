/* Stand-in for the glasses' firmware update library ota-lib (api and ota natives): glasses with no firmware to take; an update without its firmware file fails with -1. */
#include <jni.h>
#include <sys/stat.h>

static int g_ov580_ota = 0;
static int g_mcu_ota = 0;

static int path_exists(JNIEnv *env, jstring path) {
    struct stat st;
    const char *c;
    int ok;
    if (path == NULL) return 0;
    c = (*env)->GetStringUTFChars(env, path, NULL);
    ok = c != NULL && stat(c, &st) == 0;
    if (c) (*env)->ReleaseStringUTFChars(env, path, c);
    return ok;
}

/* The Java side tells the chip that its update starts (true) or ends (false). */
JNIEXPORT jint JNICALL Java_ai_nreal_glasses_control_api_native_1ov580_1notify(JNIEnv *env, jobject o, jboolean start) {
    g_ov580_ota = start;
    return 0;
}

JNIEXPORT jint JNICALL Java_ai_nreal_glasses_control_api_native_1mcu_1notify(JNIEnv *env, jobject o, jboolean start) {
    g_mcu_ota = start;
    return 0;
}

/* 0 once the firmware in the folder is taken; -1 without an open device or a firmware folder. */
JNIEXPORT jint JNICALL Java_ai_nreal_glasses_control_ota_native_1ov580_1ota(JNIEnv *env, jobject o, jint fd, jstring path) {
    if (fd <= 0 || !path_exists(env, path)) return -1;
    return 0;
}

/* 0 once the firmware named by the config file is taken; -1 without the config file. */
JNIEXPORT jint JNICALL Java_ai_nreal_glasses_control_ota_native_1mcu_1ota(JNIEnv *env, jobject o, jstring path) {
    if (!path_exists(env, path)) return -1;
    return 0;
}
