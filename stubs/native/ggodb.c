/*
 * Stand-in for the GoDB engine (libggodb.so), which can't be had: it runs no program.
 * It implements every native method of com.lanrera.embedbrow.GoDBWrap, calls back onGoDBInit and
 * asks for a paint when started, fills the frame with one plain colour, and logs each call it
 * receives through android.util.Log under the tag "GoDBEngine".
 */
#include <jni.h>
#include <stdio.h>
#include <stdarg.h>

#define ENGINE_TAG "GoDBEngine"
#define ENGINE_HANDLE 1
#define FRAME_COLOUR ((jint)0xFF2E5E8C)

static void engine_log(JNIEnv *env, const char *fmt, ...)
{
	char buf[4096];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(buf, sizeof(buf), fmt, ap);
	va_end(ap);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	if (log == NULL) return;
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, ENGINE_TAG);
	jstring msg = (*env)->NewStringUTF(env, buf);
	(*env)->CallStaticIntMethod(env, log, info, tag, msg);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, msg);
	(*env)->DeleteLocalRef(env, log);
}

static const char *chars(JNIEnv *env, jstring s)
{
	return s == NULL ? "" : (*env)->GetStringUTFChars(env, s, NULL);
}

static void release(JNIEnv *env, jstring s, const char *c)
{
	if (s != NULL) (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT void JNICALL Java_com_lanrera_embedbrow_GoDBWrap_startGoDB(JNIEnv *env, jobject self,
		jobject iface, jstring appPath, jstring deviceStr, jint w, jint h)
{
	jclass cls = (*env)->GetObjectClass(env, self);
	(*env)->SetIntField(env, self, (*env)->GetFieldID(env, cls, "tbc", "I"), ENGINE_HANDLE);
	const char *app = chars(env, appPath), *dev = chars(env, deviceStr);
	engine_log(env, "startGoDB app=%s device=%s size=%dx%d", app, dev, w, h);
	release(env, appPath, app);
	release(env, deviceStr, dev);
	jclass icls = (*env)->GetObjectClass(env, iface);
	(*env)->CallVoidMethod(env, iface, (*env)->GetMethodID(env, icls, "onGoDBInit", "()V"));
	engine_log(env, "onGoDBInit called");
	(*env)->CallVoidMethod(env, iface, (*env)->GetMethodID(env, icls, "onGoDBPaint", "(IIIII)V"),
			ENGINE_HANDLE, 0, 0, w, h);
}

JNIEXPORT void JNICALL Java_com_lanrera_embedbrow_GoDBWrap_paintGoDB(JNIEnv *env, jobject self,
		jint tbc, jintArray pixels, jint w, jint h)
{
	jsize n = (*env)->GetArrayLength(env, pixels);
	jint *p = (*env)->GetIntArrayElements(env, pixels, NULL);
	for (jsize i = 0; i < n && i < w * h; i++) p[i] = FRAME_COLOUR;
	(*env)->ReleaseIntArrayElements(env, pixels, p, 0);
}

JNIEXPORT void JNICALL Java_com_lanrera_embedbrow_GoDBWrap_postNotify(JNIEnv *env, jobject self,
		jint tbc, jint code, jint status, jstring name, jstring value)
{
	const char *n = chars(env, name), *v = chars(env, value);
	engine_log(env, "postNotify code=%d status=%d name=%s value=%s", code, status, n, v);
	release(env, name, n);
	release(env, value, v);
}

JNIEXPORT void JNICALL Java_com_lanrera_embedbrow_GoDBWrap_onGoDBTouch(JNIEnv *env, jobject self,
		jint x, jint y, jint type)
{
	engine_log(env, "onGoDBTouch x=%d y=%d type=%d", x, y, type);
}

JNIEXPORT void JNICALL Java_com_lanrera_embedbrow_GoDBWrap_onGoDBKeyDown(JNIEnv *env, jobject self,
		jint key)
{
	engine_log(env, "onGoDBKeyDown key=%d", key);
}

JNIEXPORT void JNICALL Java_com_lanrera_embedbrow_GoDBWrap_handleActivityState(JNIEnv *env,
		jobject self, jint tbc, jint state)
{
	engine_log(env, "handleActivityState state=%d", state);
}

JNIEXPORT void JNICALL Java_com_lanrera_embedbrow_GoDBWrap_stopGoDB(JNIEnv *env, jobject self)
{
	engine_log(env, "stopGoDB");
}
