/*
 * Stand-in for the native game engine (not the engine itself): the build compiles this file into
 * libmegjb.so, which the app loads first, with each native method that the Java declares; the
 * other libraries the game screen loads (gnustl_shared, rcSu, simpleAudio, appWindow) are built
 * empty. Nothing is rendered or played: each call that is not
 * polled prints one line with its name and arguments to stderr and keeps it, so tests can read
 * the kept lines back through EngineLog.drain(). Polled calls print nothing: nativeRender does
 * nothing, ThreadOut hands back 10 ms of silence, downloadReport has no report (0).
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *kept = NULL;
static size_t kept_len = 0;

static void say(const char *format, ...)
{
	char line[512];
	va_list args;
	va_start(args, format);
	int n = vsnprintf(line, sizeof(line) - 1, format, args);
	va_end(args);
	if (n < 0)
		return;
	if (n > (int) sizeof(line) - 2)
		n = sizeof(line) - 2;
	line[n++] = '\n';
	line[n] = 0;
	fprintf(stderr, "engine: %s", line);
	pthread_mutex_lock(&lock);
	char *grown = realloc(kept, kept_len + n + 1);
	if (grown != NULL) {
		kept = grown;
		memcpy(kept + kept_len, line, n + 1);
		kept_len += n;
	}
	pthread_mutex_unlock(&lock);
}

static void say_strings(JNIEnv *env, const char *name, jstring a, jstring b)
{
	const char *ca = (*env)->GetStringUTFChars(env, a, NULL);
	const char *cb = (*env)->GetStringUTFChars(env, b, NULL);
	say("%s(%s, %s)", name, ca, cb);
	(*env)->ReleaseStringUTFChars(env, a, ca);
	(*env)->ReleaseStringUTFChars(env, b, cb);
}

/* com.CybeNix.common.commonGL2JNIActivity */

JNIEXPORT void JNICALL Java_com_CybeNix_common_commonGL2JNIActivity_nativeInit(JNIEnv *env, jclass c, jstring path, jstring data)
{
	say_strings(env, "nativeInit", path, data);
}

JNIEXPORT void JNICALL Java_com_CybeNix_common_commonGL2JNIActivity_nativeLoadLibrary(JNIEnv *env, jclass c, jstring path, jstring data)
{
	say_strings(env, "nativeLoadLibrary", path, data);
}

JNIEXPORT void JNICALL Java_com_CybeNix_common_commonGL2JNIActivity_nativeDone(JNIEnv *env, jclass c)
{
	say("nativeDone()");
}

JNIEXPORT void JNICALL Java_com_CybeNix_common_commonGL2JNIActivity_nativeUNLoadLibrary(JNIEnv *env, jclass c)
{
	say("nativeUNLoadLibrary()");
}

JNIEXPORT void JNICALL Java_com_CybeNix_common_commonGL2JNIActivity_nativeKeyEvent(JNIEnv *env, jclass c, jint key, jint type)
{
	say("nativeKeyEvent(%d, %d)", key, type);
}

JNIEXPORT void JNICALL Java_com_CybeNix_common_commonGL2JNIActivity_nativeServerInit(JNIEnv *env, jclass c)
{
	say("nativeServerInit()");
}

JNIEXPORT void JNICALL Java_com_CybeNix_common_commonGL2JNIActivity_uploadKey(JNIEnv *env, jclass c, jint remote, jshort button)
{
	say("uploadKey(%d, %d)", remote, button);
}

JNIEXPORT void JNICALL Java_com_CybeNix_common_commonGL2JNIActivity_uploadMouse(JNIEnv *env, jclass c, jint remote, jint x, jint y)
{
	say("uploadMouse(%d, %d, %d)", remote, x, y);
}

JNIEXPORT void JNICALL Java_com_CybeNix_common_commonGL2JNIActivity_uploadSensor(JNIEnv *env, jclass c, jint sensor, jshort x, jshort y, jshort z)
{
	say("uploadSensor(%d, %d, %d, %d)", sensor, x, y, z);
}

JNIEXPORT jint JNICALL Java_com_CybeNix_common_commonGL2JNIActivity_downloadReport(JNIEnv *env, jclass c, jint length, jbyteArray report)
{
	return 0;
}

/* com.CybeNix.common.commonGL2JNILib */

JNIEXPORT void JNICALL Java_com_CybeNix_common_commonGL2JNILib_nativeResize(JNIEnv *env, jclass c, jint width, jint height)
{
	say("nativeResize(%d, %d)", width, height);
}

JNIEXPORT void JNICALL Java_com_CybeNix_common_commonGL2JNILib_nativeRender(JNIEnv *env, jclass c)
{
}

/* com.CybeNix.common.AudioThread: 10 ms of 44.1 kHz 16-bit stereo silence a call, paced as played. */

JNIEXPORT jint JNICALL Java_com_CybeNix_common_AudioThread_ThreadOut(JNIEnv *env, jclass c, jbyteArray buff)
{
	static const jbyte silence[1764];
	jint n = (*env)->GetArrayLength(env, buff);
	if (n > (jint) sizeof(silence))
		n = sizeof(silence);
	usleep(10000);
	(*env)->SetByteArrayRegion(env, buff, 0, n, silence);
	return n;
}

/* com.CybeNix.common.EngineLog (tests): the kept lines since the last call, then forgets them. */

JNIEXPORT jstring JNICALL Java_com_CybeNix_common_EngineLog_drain(JNIEnv *env, jclass c)
{
	pthread_mutex_lock(&lock);
	jstring lines = (*env)->NewStringUTF(env, kept != NULL ? kept : "");
	kept_len = 0;
	if (kept != NULL)
		kept[0] = 0;
	pthread_mutex_unlock(&lock);
	return lines;
}
