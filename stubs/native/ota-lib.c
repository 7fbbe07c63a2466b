/* Stand-in for the glasses' firmware update library ota-lib (api, ota and XrealGlasses natives): type-1 glasses with no firmware to take, an update without its firmware file fails with -1; other glasses hold per part the firmware file they last took. */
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

/* XrealGlasses: the glasses hold one firmware per part (1 mcu, 2 dp, 3 dsp), known by the name
   of the file they took; "" until one is taken. */
#include <string.h>

static char g_fw_version[4][256];

JNIEXPORT jstring JNICALL Java_ai_nreal_glasses_control_XrealGlasses_nativeGetFwVersion(JNIEnv *env, jobject o, jint fd, jint type) {
    if (fd < 0 || type < 1 || type > 3) return (*env)->NewStringUTF(env, "");
    return (*env)->NewStringUTF(env, g_fw_version[type]);
}

/* 0 once the firmware file is taken; -1 without an open device, a known part or a non-empty file. */
JNIEXPORT jint JNICALL Java_ai_nreal_glasses_control_XrealGlasses_nativeUpdateFw(JNIEnv *env, jobject o, jint fd, jint type, jstring path) {
    struct stat st;
    const char *c, *name;
    int ok;
    if (fd < 0 || type < 1 || type > 3 || path == NULL) return -1;
    c = (*env)->GetStringUTFChars(env, path, NULL);
    if (c == NULL) return -1;
    ok = stat(c, &st) == 0 && S_ISREG(st.st_mode) && st.st_size > 0;
    if (ok) {
        name = strrchr(c, '/');
        name = name ? name + 1 : c;
        strncpy(g_fw_version[type], name, sizeof(g_fw_version[type]) - 1);
        g_fw_version[type][sizeof(g_fw_version[type]) - 1] = 0;
    }
    (*env)->ReleaseStringUTFChars(env, path, c);
    return ok ? 0 : -1;
}
