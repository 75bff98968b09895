/*
 * Stand-in for the game engine libracing10hd.so, which is not rebuilt here. Every native method that
 * PbActivity, PbAudio and bangbangracinghdlg declare prints one line with its arguments through
 * System.out; there is no game logic. init() answers whether a pak of some length was handed over
 * by setPakFile; input events answer true (handled).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define PB(name) JNIEXPORT JNICALL Java_com_belrilor_android_PbActivity_##name
#define GAME(name) JNIEXPORT JNICALL Java_com_belrilor_bangbangracinghdlg_bangbangracinghdlg_##name

static jlong pakLength = 0;

static void say(JNIEnv *env, const char *format, ...)
{
    char line[512];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println",
            "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

void PB(PbAndroidOnFocusChange)(JNIEnv *env, jobject self, jboolean hasFocus) { say(env, "PbAndroidOnFocusChange %d", hasFocus); }
void PB(PbAndroidOnPause)(JNIEnv *env, jobject self) { say(env, "PbAndroidOnPause"); }
void PB(PbAndroidOnRestart)(JNIEnv *env, jobject self) { say(env, "PbAndroidOnRestart"); }
void PB(PbAndroidOnResume)(JNIEnv *env, jobject self) { say(env, "PbAndroidOnResume"); }
void PB(PbAndroidOnStop)(JNIEnv *env, jobject self) { say(env, "PbAndroidOnStop"); }
void PB(PbAndroidOnSurfaceChange)(JNIEnv *env, jobject self) { say(env, "PbAndroidOnSurfaceChange"); }
void PB(cleanup)(JNIEnv *env, jobject self) { say(env, "cleanup"); }
void PB(quitAndWait)(JNIEnv *env, jobject self) { say(env, "quitAndWait"); }

jboolean PB(init)(JNIEnv *env, jobject self)
{
    say(env, "init");
    return pakLength > 0;
}

void PB(setWindowSize)(JNIEnv *env, jobject self, jint w, jint h, jint initW, jint initH)
{
    say(env, "setWindowSize %d %d %d %d", w, h, initW, initH);
}

jboolean PB(accelerometerEvent)(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z)
{
    say(env, "accelerometerEvent %g %g %g", x, y, z);
    return JNI_TRUE;
}

jboolean PB(keyEvent)(JNIEnv *env, jobject self, jint action, jint keyCode, jint unicodeChar, jobject event)
{
    say(env, "keyEvent %d %d %d", action, keyCode, unicodeChar);
    return JNI_TRUE;
}

jboolean PB(touchEvent)(JNIEnv *env, jobject self, jint action, jint x, jint y, jobject event)
{
    say(env, "touchEvent %d %d %d", action, x, y);
    return JNI_TRUE;
}

jboolean PB(multiTouchEvent)(JNIEnv *env, jobject self, jint action, jint x, jint y, jint pointer, jobject event)
{
    say(env, "multiTouchEvent %d %d %d %d", action, x, y, pointer);
    return JNI_TRUE;
}

void JNIEXPORT JNICALL Java_com_belrilor_android_PbAudio_bindAudioFunctions(JNIEnv *env, jobject self)
{
    say(env, "bindAudioFunctions");
}

void GAME(bindGameFunctions)(JNIEnv *env, jobject self) { say(env, "bindGameFunctions"); }

void GAME(setPakFile)(JNIEnv *env, jobject self, jstring fileName, jobject fd, jlong offset, jlong length, jlong checksum)
{
    const char *name = (*env)->GetStringUTFChars(env, fileName, NULL);
    jint descriptor = (*env)->GetIntField(env, fd,
            (*env)->GetFieldID(env, (*env)->GetObjectClass(env, fd), "fd", "I"));
    say(env, "setPakFile %s %d %lld %lld %lld", name, descriptor, (long long) offset, (long long) length,
            (long long) checksum);
    (*env)->ReleaseStringUTFChars(env, fileName, name);
    pakLength = length;
}
