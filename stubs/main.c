/*
 * Stand-in for the native side, libmain.so (the emulator, built from C sources that are not part
 * of this repository). It is not the emulator: each native method that the Java classes declare
 * only reports what it received through android.util.Log, tag "GBADS-native".
 */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *text)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i",
        "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "GBADS-native");
    jstring line = (*env)->NewStringUTF(env, text);
    (*env)->CallStaticIntMethod(env, log, info, tag, line);
}

/* A Java string as text, "null" for null; release it with done(). */
static const char *text(JNIEnv *env, jstring s)
{
    return s ? (*env)->GetStringUTFChars(env, s, NULL) : "null";
}

static void done(JNIEnv *env, jstring s, const char *chars)
{
    if (s) (*env)->ReleaseStringUTFChars(env, s, chars);
}

JNIEXPORT void JNICALL
Java_io_github_renrolia_gbads_GbaDsActivity_nativeRelayout(JNIEnv *env, jclass cls)
{
    say(env, "nativeRelayout()");
}

JNIEXPORT void JNICALL
Java_io_github_renrolia_gbads_GbaDsActivity_nativeFolderPicked(JNIEnv *env, jclass cls,
    jstring path)
{
    char line[4200];
    const char *p = text(env, path);
    snprintf(line, sizeof line, "nativeFolderPicked(\"%s\")", p);
    done(env, path, p);
    say(env, line);
}

/* The password itself is not logged, only its length. */
JNIEXPORT void JNICALL
Java_io_github_renrolia_gbads_GbaDsActivity_nativeRaCredentials(JNIEnv *env, jclass cls,
    jstring user, jstring password)
{
    char line[600];
    const char *u = text(env, user);
    if (password)
        snprintf(line, sizeof line, "nativeRaCredentials(\"%s\", %d characters)", u,
            (int) (*env)->GetStringLength(env, password));
    else
        snprintf(line, sizeof line, "nativeRaCredentials(%s, null)", u);
    done(env, user, u);
    say(env, line);
}

JNIEXPORT void JNICALL
Java_io_github_renrolia_gbads_GbaDsActivity_nativeInstallResult(JNIEnv *env, jclass cls,
    jint code, jstring message)
{
    char line[1100];
    const char *m = text(env, message);
    snprintf(line, sizeof line, "nativeInstallResult(%d, %s)", (int) code, m);
    done(env, message, m);
    say(env, line);
}

JNIEXPORT void JNICALL
Java_io_github_renrolia_gbads_SecondScreen_nativeSetDisplay(JNIEnv *env, jclass cls,
    jint width, jint height)
{
    char line[100];
    snprintf(line, sizeof line, "nativeSetDisplay(%d, %d)", (int) width, (int) height);
    say(env, line);
}

JNIEXPORT void JNICALL
Java_io_github_renrolia_gbads_SecondScreen_nativeSetSurface(JNIEnv *env, jclass cls,
    jobject surface)
{
    say(env, surface ? "nativeSetSurface(a surface)" : "nativeSetSurface(null)");
}

JNIEXPORT void JNICALL
Java_io_github_renrolia_gbads_SecondScreen_nativeTouch(JNIEnv *env, jclass cls,
    jint action, jfloat x, jfloat y)
{
    char line[100];
    snprintf(line, sizeof line, "nativeTouch(%d, %.3f, %.3f)", (int) action, x, y);
    say(env, line);
}

JNIEXPORT void JNICALL
Java_io_github_renrolia_gbads_SecondScreen_nativeSetPpi(JNIEnv *env, jclass cls,
    jfloat first, jfloat second)
{
    char line[100];
    snprintf(line, sizeof line, "nativeSetPpi(%.1f, %.1f)", first, second);
    say(env, line);
}
