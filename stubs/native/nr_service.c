/* Stand-in for the glasses service library nr_service (Startup and Control natives): a pair of glasses that is there once the Java side finds it on USB; values set are kept and read back, values nothing sets answer unknown (-1, "", empty). */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

/* Error of the last call: 0 none, 1 no glasses on USB, 2 glasses control not initialised,
 * 3 service not started. */
static int g_error = 0;
static int g_service = 0;
static int g_started = 0;
static int g_control = 0;
static int g_paused = 0;
static int g_service_mode = -1;
static char *g_library_path = NULL;
static char *g_tracking_config = NULL;
static char *g_user_profile = NULL;
static char *g_host_id = NULL;

static void keep_string(JNIEnv *env, jstring s, char **slot) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    free(*slot);
    *slot = c ? strdup(c) : NULL;
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

static jstring string_or_empty(JNIEnv *env, const char *s) {
    return (*env)->NewStringUTF(env, s ? s : "");
}

#define NEED_CONTROL(ret) if (!g_control) { g_error = 2; return ret; } g_error = 0;
#define STARTUP(name) Java_com_beltetec_glasses_api_Startup_##name
#define CONTROL(name) Java_com_beltetec_glasses_api_Control_##name

/* ---- Startup ---- */

JNIEXPORT jstring JNICALL STARTUP(nativeGetNRSDKVersion)(JNIEnv *env, jclass c) {
    return string_or_empty(env, "");
}

JNIEXPORT jint JNICALL STARTUP(nativeGetApiErrorCode)(JNIEnv *env, jclass c) {
    return g_error;
}

JNIEXPORT void JNICALL STARTUP(nativeInitService)(JNIEnv *env, jclass c, jobject context) {
    g_service = 1;
    g_error = 0;
}

JNIEXPORT void JNICALL STARTUP(nativeSetServiceMode)(JNIEnv *env, jclass c, jint mode) {
    g_service_mode = mode;
    g_error = 0;
}

JNIEXPORT void JNICALL STARTUP(nativeStartService)(JNIEnv *env, jclass c) {
    if (!g_service) { g_error = 3; return; }
    g_started = 1;
    g_error = 0;
}

/* The glasses answer once the Java side has found them on USB (GlassesTypeUtil). */
static int glasses_on_usb(JNIEnv *env) {
    jclass util = (*env)->FindClass(env, "com/beltetec/glassesdisplayplugevent/helper/GlassesTypeUtil");
    if (util == NULL) { (*env)->ExceptionClear(env); return 0; }
    jmethodID check = (*env)->GetStaticMethodID(env, util, "checkGlassesType", "()I");
    if (check == NULL) { (*env)->ExceptionClear(env); return 0; }
    jint type = (*env)->CallStaticIntMethod(env, util, check);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return 0; }
    return type != -1;
}

JNIEXPORT jboolean JNICALL STARTUP(nativeGlassesControlInit)(JNIEnv *env, jclass c) {
    if (!g_started) { g_error = 3; return JNI_FALSE; }
    if (!glasses_on_usb(env)) { g_error = 1; return JNI_FALSE; }
    g_control = 1;
    g_paused = 0;
    g_error = 0;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL STARTUP(nativeGlassesControlDeInit)(JNIEnv *env, jclass c) {
    g_control = 0;
    g_error = 0;
}

JNIEXPORT jboolean JNICALL STARTUP(nativeGlassesControlPause)(JNIEnv *env, jclass c) {
    NEED_CONTROL(JNI_FALSE);
    g_paused = 1;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL STARTUP(nativeGlassesControlResume)(JNIEnv *env, jclass c) {
    NEED_CONTROL(JNI_FALSE);
    g_paused = 0;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL STARTUP(nativeSetNativeLibraryPath)(JNIEnv *env, jclass c, jstring path) {
    keep_string(env, path, &g_library_path);
    g_error = 0;
}

JNIEXPORT void JNICALL STARTUP(nativeStopService)(JNIEnv *env, jclass c) {
    g_started = 0;
    g_control = 0;
    g_error = 0;
}

JNIEXPORT void JNICALL STARTUP(nativeDestroyService)(JNIEnv *env, jclass c) {
    g_service = 0;
    g_error = 0;
}

JNIEXPORT void JNICALL STARTUP(nativeForceQuitApps)(JNIEnv *env, jclass c, jint type) {
    g_error = 0;
}

JNIEXPORT void JNICALL STARTUP(nativeSetControllerTrackingConfig)(JNIEnv *env, jclass c, jstring config) {
    keep_string(env, config, &g_tracking_config);
    g_error = 0;
}

JNIEXPORT void JNICALL STARTUP(nativeSetPropertyFlag)(JNIEnv *env, jclass c, jstring key, jint value) {
    NEED_CONTROL();
}

/* The glasses have no property that a flag tunes. */
JNIEXPORT jobject JNICALL STARTUP(nativeGetPropertyKeys)(JNIEnv *env, jclass c) {
    g_error = 0;
    return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "java/lang/String"), NULL);
}

/* ---- Control: the glasses' settings ---- */

#define INT_VALUE(Name) \
    static jint v_##Name = -1; \
    JNIEXPORT jboolean JNICALL CONTROL(nativeSet##Name)(JNIEnv *env, jobject o, jint value) { \
        NEED_CONTROL(JNI_FALSE); v_##Name = value; return JNI_TRUE; } \
    JNIEXPORT jint JNICALL CONTROL(nativeGet##Name)(JNIEnv *env, jobject o) { \
        NEED_CONTROL(-1); return v_##Name; }

INT_VALUE(PowerState)
INT_VALUE(EnvironmentLightState)
INT_VALUE(BrightnessState)
INT_VALUE(Brightness)
INT_VALUE(VsyncState)
INT_VALUE(McuTemperatureState)
INT_VALUE(PSensorSwitchState)
INT_VALUE(PSensorNearThreshold)
INT_VALUE(PSensorFarThreshold)
INT_VALUE(DisplayDuty)
INT_VALUE(DisplayDefaultStartMode)
INT_VALUE(MagneticState)
INT_VALUE(DisplayBypassPsensorFlag)
INT_VALUE(WorldLEDState)
INT_VALUE(SleepTime)
INT_VALUE(ScreenColorCalibrationType)
INT_VALUE(ActivatedState)
INT_VALUE(OLEDBrightness)
INT_VALUE(ElectrochromicLevel)
INT_VALUE(RGBCameraState)

#define INT_UNKNOWN(Name) \
    JNIEXPORT jint JNICALL CONTROL(nativeGet##Name)(JNIEnv *env, jobject o) { NEED_CONTROL(-1); return -1; }

INT_UNKNOWN(BrightnessLevelNumber)
INT_UNKNOWN(ElectrochromicTotalLevel)
INT_UNKNOWN(Temperature)

#define STRING_UNKNOWN(Name) \
    JNIEXPORT jstring JNICALL CONTROL(nativeGet##Name)(JNIEnv *env, jobject o) { \
        NEED_CONTROL(string_or_empty(env, "")); return string_or_empty(env, ""); }

STRING_UNKNOWN(Version)
STRING_UNKNOWN(CustomerSN)
STRING_UNKNOWN(CustomerID)
STRING_UNKNOWN(ProductWrapBoxSN)
STRING_UNKNOWN(GlassesSN)
STRING_UNKNOWN(GlassesID)
STRING_UNKNOWN(DspVersion)
STRING_UNKNOWN(7211Version)

#define DONE(Name) \
    JNIEXPORT jboolean JNICALL CONTROL(native##Name)(JNIEnv *env, jobject o, jint value) { \
        NEED_CONTROL(JNI_FALSE); return JNI_TRUE; }

DONE(SendPrivilegedActivation)
DONE(SetLogTrigger)

static jint v_display_state = -1;
static jint v_2d3d = -1;
static jlong v_activation_time = -1;
static jint *v_led = NULL;
static jsize v_led_len = 0;
static jbyte *v_display_map = NULL;
static jsize v_display_map_len = 0;

JNIEXPORT jboolean JNICALL CONTROL(nativeToggleKey)(JNIEnv *env, jobject o, jint key, jint action, jint flag) {
    NEED_CONTROL(JNI_FALSE);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL CONTROL(nativeSetDisplayState)(JNIEnv *env, jobject o, jint state) {
    NEED_CONTROL(JNI_FALSE);
    v_display_state = state;
    return JNI_TRUE;
}

/* No display mode is reported as supported until the glasses tell one. */
JNIEXPORT jlong JNICALL CONTROL(nativeGetSupportedDisplayMode)(JNIEnv *env, jobject o) {
    NEED_CONTROL(0);
    return 0;
}

JNIEXPORT jboolean JNICALL CONTROL(nativeSetLedRgbMode)(JNIEnv *env, jobject o, jintArray modes) {
    NEED_CONTROL(JNI_FALSE);
    if (modes == NULL) return JNI_FALSE;
    free(v_led);
    v_led_len = (*env)->GetArrayLength(env, modes);
    v_led = malloc(sizeof(jint) * (v_led_len ? v_led_len : 1));
    (*env)->GetIntArrayRegion(env, modes, 0, v_led_len, v_led);
    return JNI_TRUE;
}

JNIEXPORT jintArray JNICALL CONTROL(nativeGetLedRgbMode)(JNIEnv *env, jobject o) {
    jintArray out;
    if (!g_control) { g_error = 2; return (*env)->NewIntArray(env, 0); }
    g_error = 0;
    out = (*env)->NewIntArray(env, v_led_len);
    if (v_led_len) (*env)->SetIntArrayRegion(env, out, 0, v_led_len, v_led);
    return out;
}

JNIEXPORT jstring JNICALL CONTROL(nativeGetHostID)(JNIEnv *env, jobject o) {
    NEED_CONTROL(string_or_empty(env, ""));
    return string_or_empty(env, g_host_id);
}

JNIEXPORT jboolean JNICALL CONTROL(nativeSetHostID)(JNIEnv *env, jobject o, jstring id) {
    NEED_CONTROL(JNI_FALSE);
    keep_string(env, id, &g_host_id);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL CONTROL(nativeSetUserProfile)(JNIEnv *env, jobject o, jstring json) {
    NEED_CONTROL(-1);
    keep_string(env, json, &g_user_profile);
    return 0;
}

JNIEXPORT jboolean JNICALL CONTROL(nativeStartErrorsAndEventsReport)(JNIEnv *env, jobject o) {
    NEED_CONTROL(JNI_FALSE);
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL CONTROL(nativeGetICStatus)(JNIEnv *env, jobject o, jint index) {
    NEED_CONTROL(string_or_empty(env, ""));
    return string_or_empty(env, "");
}

JNIEXPORT jstring JNICALL CONTROL(nativeGetGlassesRunStatus)(JNIEnv *env, jobject o, jint index) {
    NEED_CONTROL(string_or_empty(env, ""));
    return string_or_empty(env, "");
}

JNIEXPORT jlong JNICALL CONTROL(nativeGetActivationTime)(JNIEnv *env, jobject o) {
    NEED_CONTROL(-1);
    return v_activation_time;
}

JNIEXPORT jboolean JNICALL CONTROL(nativeSetActivationTime)(JNIEnv *env, jobject o, jlong time) {
    NEED_CONTROL(JNI_FALSE);
    v_activation_time = time;
    return JNI_TRUE;
}

/* The glasses restart: the link is gone until the control is initialised again. */
JNIEXPORT jboolean JNICALL CONTROL(nativeRebootGlasses)(JNIEnv *env, jobject o) {
    NEED_CONTROL(JNI_FALSE);
    g_control = 0;
    return JNI_TRUE;
}

/* 0 once the mode is set; -1 for a negative mode. */
JNIEXPORT jint JNICALL CONTROL(nativeSet2D3DState)(JNIEnv *env, jobject o, jint state) {
    NEED_CONTROL(-1);
    if (state < 0) return -1;
    v_2d3d = state;
    return 0;
}

JNIEXPORT jint JNICALL CONTROL(nativeGet2D3DState)(JNIEnv *env, jobject o) {
    NEED_CONTROL(-1);
    return v_2d3d;
}

JNIEXPORT jboolean JNICALL CONTROL(nativeSetDisplayMapParams)(JNIEnv *env, jobject o, jbyteArray map) {
    NEED_CONTROL(JNI_FALSE);
    if (map == NULL) return JNI_FALSE;
    free(v_display_map);
    v_display_map_len = (*env)->GetArrayLength(env, map);
    v_display_map = malloc(v_display_map_len ? v_display_map_len : 1);
    (*env)->GetByteArrayRegion(env, map, 0, v_display_map_len, v_display_map);
    return JNI_TRUE;
}

JNIEXPORT jbyteArray JNICALL CONTROL(nativeGetDisplayMapParams)(JNIEnv *env, jobject o) {
    jbyteArray out;
    if (!g_control) { g_error = 2; return (*env)->NewByteArray(env, 0); }
    g_error = 0;
    out = (*env)->NewByteArray(env, v_display_map_len);
    if (v_display_map_len) (*env)->SetByteArrayRegion(env, out, 0, v_display_map_len, v_display_map);
    return out;
}
