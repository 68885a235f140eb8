/* Stand-in for the vendor's DRM agent (libmv3_arcdrm_jni, JNI side of com.arcsoft.media.ArcDrm)
 * and its licence server, which can't be had. It keeps the parameters ArcDrm sets and reports
 * init through ArcDrm.jniCallBack; the licence server always refuses rights. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

/* values of com.arcsoft.media.DRMErrCodeDef */
#define DRM_METHOD_INIT 1
#define DRM_METHOD_CHECK_RIGHTS 5
#define MOD_SUCCESS 0
#define MOD_SET_APK_DIR_ERROR -28
#define DRM_DEC_RIGHTERROR -44

#define PARAM_APK_DIRECTORY 8
#define PARAM_COUNT 9

static char *params[PARAM_COUNT];
static char *flashPath;

static void forget(char **value)
{
	free(*value);
	*value = NULL;
}

JNIEXPORT jint JNICALL Java_com_arcsoft_media_ArcDrm_setParam(JNIEnv *env, jobject self, jint id, jstring value)
{
	const char *text;
	struct stat st;
	int res = MOD_SUCCESS;

	if (id < 0 || id >= PARAM_COUNT || value == NULL || (*env)->GetStringUTFLength(env, value) == 0)
		return 1;
	text = (*env)->GetStringUTFChars(env, value, NULL);
	if (id == PARAM_APK_DIRECTORY && (stat(text, &st) != 0 || !S_ISDIR(st.st_mode))) {
		res = MOD_SET_APK_DIR_ERROR;
	} else {
		forget(&params[id]);
		params[id] = strdup(text);
	}
	(*env)->ReleaseStringUTFChars(env, value, text);
	return res;
}

JNIEXPORT jint JNICALL Java_com_arcsoft_media_ArcDrm_FlashInit(JNIEnv *env, jobject self, jstring path)
{
	const char *text;

	forget(&flashPath);
	if (path == NULL)
		return 1;
	text = (*env)->GetStringUTFChars(env, path, NULL);
	flashPath = strdup(text);
	(*env)->ReleaseStringUTFChars(env, path, text);
	return MOD_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_arcsoft_media_ArcDrm_init(JNIEnv *env, jobject self)
{
	jclass cls = (*env)->GetObjectClass(env, self);
	jmethodID callBack = (*env)->GetStaticMethodID(env, cls, "jniCallBack", "(III)V");

	(*env)->CallStaticVoidMethod(env, cls, callBack, DRM_METHOD_INIT, MOD_SUCCESS, 0);
	/* the licence server grants no rights */
	(*env)->CallStaticVoidMethod(env, cls, callBack, DRM_METHOD_CHECK_RIGHTS, DRM_DEC_RIGHTERROR, 0);
	return MOD_SUCCESS;
}

JNIEXPORT void JNICALL Java_com_arcsoft_media_ArcDrm_unInit(JNIEnv *env, jobject self)
{
	int i;

	for (i = 0; i < PARAM_COUNT; i++)
		forget(&params[i]);
	forget(&flashPath);
}
