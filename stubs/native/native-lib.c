/* Stand-in for native-lib, the renderer that copies a display's frames into GL textures: there is no
 * GPU here, so a frame counts as copied when there is a buffer and a texture to copy it into. */
#include <jni.h>

static jboolean updateTexture(jobject hardwareBuffer, jint textureId) {
    return (hardwareBuffer != NULL && textureId > 0) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_ai_nreal_chromiumdisplay_WebDisplayProxy_nativeUpdateTexture(JNIEnv *env, jobject thiz,
        jobject hardwareBuffer, jint textureId) {
    return updateTexture(hardwareBuffer, textureId);
}

JNIEXPORT jboolean JNICALL
Java_ai_nreal_chromiumdisplay_BrowserVirtualDisplay_nativeUpdateTexture(JNIEnv *env, jobject thiz,
        jobject hardwareBuffer, jint textureId) {
    return updateTexture(hardwareBuffer, textureId);
}

JNIEXPORT jboolean JNICALL
Java_ai_nreal_nebula_display_DisplayProxy_nativeUpdateTexture(JNIEnv *env, jobject thiz,
        jobject hardwareBuffer, jint textureId) {
    return updateTexture(hardwareBuffer, textureId);
}

/* The id of the display the activity's window is on:
 * activity.getWindowManager().getDefaultDisplay().getDisplayId(). */
JNIEXPORT jint JNICALL
Java_ai_nreal_chromiumdisplay_BrowserVirtualDisplay_nativeGetDisplayId(JNIEnv *env, jobject thiz,
        jobject activity) {
    jclass activityClass = (*env)->GetObjectClass(env, activity);
    jmethodID getWindowManager = (*env)->GetMethodID(env, activityClass, "getWindowManager",
            "()Landroid/view/WindowManager;");
    jobject windowManager = (*env)->CallObjectMethod(env, activity, getWindowManager);
    jclass windowManagerClass = (*env)->FindClass(env, "android/view/WindowManager");
    jmethodID getDefaultDisplay = (*env)->GetMethodID(env, windowManagerClass, "getDefaultDisplay",
            "()Landroid/view/Display;");
    jobject display = (*env)->CallObjectMethod(env, windowManager, getDefaultDisplay);
    jclass displayClass = (*env)->FindClass(env, "android/view/Display");
    jmethodID getDisplayId = (*env)->GetMethodID(env, displayClass, "getDisplayId", "()I");
    return (*env)->CallIntMethod(env, display, getDisplayId);
}
