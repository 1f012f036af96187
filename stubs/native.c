/*
 * Stand-in for libnative, the native game, which is not rebuilt here. It exports the native
 * methods of NativeInterface and logs each call with its arguments through android.util.Log under
 * the tag "libnative", so that a run shows what the game received. As the game's update step
 * does, step() processes the queued input through NativeInterface.pumpEvents().
 */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *text)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "libnative"), (*env)->NewStringUTF(env, text));
}

#define SAY(...) { char text[64]; snprintf(text, sizeof text, __VA_ARGS__); say(env, text); }
#define NATIVE(name, ...) JNIEXPORT void JNICALL Java_com_solralix_spacesim_NativeInterface_##name(JNIEnv *env, jclass cls, ##__VA_ARGS__)

NATIVE(cleanUp) SAY("cleanUp()")
NATIVE(graphicsInit, jint w, jint h) SAY("graphicsInit(%d, %d)", w, h)
NATIVE(gameInit) SAY("gameInit()")
NATIVE(setOptions, jint options) SAY("setOptions(%d)", options)
NATIVE(touchDown, jint x, jint y, jint pointerID) SAY("touchDown(%d, %d, %d)", x, y, pointerID)
NATIVE(touchMove, jint pointer, jint x, jint y) SAY("touchMove(%d, %d, %d)", pointer, x, y)
NATIVE(touchUp, jint x, jint y, jint pointerID) SAY("touchUp(%d, %d, %d)", x, y, pointerID)
NATIVE(backPress) SAY("backPress()")

NATIVE(step)
{
    SAY("step()")
    (*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "pumpEvents", "()V"));
}
