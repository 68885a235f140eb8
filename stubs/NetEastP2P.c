/* Stand-in for the vendor's P2P stream engine (libNetEastP2P, JNI side of
 * com.example.testp2p.MainActivity), which can't be had. It reads the "[Config]" text of
 * MainActivity.setStorePath and serves http://127.0.0.1:8081 (Common.P2P_PORT): the player-status
 * reports of P2PBufferTimeListener lower the bitrate when play time is lost to buffering, and the
 * change is reported through ArcDrm.jniCallBack. It fetches no media: any other path gets 404. */
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <unistd.h>

#define P2P_PORT 8081
#define HLS_BITRATE_CHANGED 10 /* com.arcsoft.media.DRMErrCodeDef */

static JavaVM *vm;
static jclass drmClass;
static jmethodID drmCallBack;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t serverThread;
static int serverFd = -1;
static long long defaultBitrate, currentBitrate, bitrateOverhead;
static int autoChangeBitrate;

/* Copies the value of "key=" from the config's entries, each ended by \r; 0 when it has none. */
static int configValue(const char *config, const char *key, char *value, size_t size)
{
	char entry[64];
	const char *start;
	size_t len;

	snprintf(entry, sizeof(entry), "\r%s=", key);
	start = strstr(config, entry);
	if (start == NULL)
		return 0;
	start += strlen(entry);
	len = strcspn(start, "\r");
	if (len >= size)
		return 0;
	memcpy(value, start, len);
	value[len] = '\0';
	return 1;
}

static long long configNumber(const char *config, const char *key)
{
	char value[32];

	return configValue(config, key, value, sizeof(value)) ? atoll(value) : 0;
}

static void reportPlayerStatus(JNIEnv *env, int timeLength, int playTime)
{
	long long oldBitrate, newBitrate;

	pthread_mutex_lock(&lock);
	oldBitrate = currentBitrate;
	/* play time lost to buffering: step down, while that leaves a bitrate */
	if (autoChangeBitrate && playTime < timeLength && bitrateOverhead > 0 && currentBitrate > bitrateOverhead)
		currentBitrate -= bitrateOverhead;
	newBitrate = currentBitrate;
	pthread_mutex_unlock(&lock);
	if (newBitrate != oldBitrate)
		(*env)->CallStaticVoidMethod(env, drmClass, drmCallBack, HLS_BITRATE_CHANGED, (jint)oldBitrate, (jint)newBitrate);
}

static void answer(JNIEnv *env, int client)
{
	char request[2048], response[128];
	size_t len = 0;
	ssize_t got;
	int timeLength, playTime;
	const char *status = "404 Not Found";

	while (len < sizeof(request) - 1 && (got = recv(client, request + len, sizeof(request) - 1 - len, 0)) > 0) {
		len += got;
		request[len] = '\0';
		if (strstr(request, "\r\n\r\n") != NULL)
			break;
	}
	request[len] = '\0';
	if (sscanf(request, "GET /Interface.mfg?Cmd=UpdatePlayerStatus&TimeLength=%d&PlayTime=%d ", &timeLength, &playTime) == 2) {
		reportPlayerStatus(env, timeLength, playTime);
		status = "200 OK";
	}
	len = snprintf(response, sizeof(response), "HTTP/1.1 %s\r\nContent-Length: 0\r\nConnection: close\r\n\r\n", status);
	send(client, response, len, MSG_NOSIGNAL);
}

static void *serve(void *arg)
{
	JNIEnv *env;
	int client;

	(*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&env, NULL);
	while ((client = accept(serverFd, NULL, NULL)) >= 0) {
		answer(env, client);
		close(client);
	}
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

static int startServer(JNIEnv *env)
{
	struct sockaddr_in addr = { .sin_family = AF_INET, .sin_port = htons(P2P_PORT) };
	int on = 1;

	if (serverFd >= 0)
		return 0;
	if (drmClass == NULL) {
		(*env)->GetJavaVM(env, &vm);
		drmClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/arcsoft/media/ArcDrm"));
		drmCallBack = (*env)->GetStaticMethodID(env, drmClass, "jniCallBack", "(III)V");
	}
	addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	serverFd = socket(AF_INET, SOCK_STREAM, 0);
	setsockopt(serverFd, SOL_SOCKET, SO_REUSEADDR, &on, sizeof(on));
	if (bind(serverFd, (struct sockaddr *)&addr, sizeof(addr)) != 0 || listen(serverFd, 16) != 0
			|| pthread_create(&serverThread, NULL, serve, NULL) != 0) {
		close(serverFd);
		serverFd = -1;
		return -1;
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_com_example_testp2p_MainActivity_initP2P(JNIEnv *env, jobject self, jstring config)
{
	char tempPath[4096];
	struct stat st;
	const char *text;
	int res = -1;

	if (config == NULL)
		return res;
	text = (*env)->GetStringUTFChars(env, config, NULL);
	if (strncmp(text, "[Config]", 8) == 0 && configValue(text, "TempPath", tempPath, sizeof(tempPath))
			&& stat(tempPath, &st) == 0 && S_ISDIR(st.st_mode)) {
		pthread_mutex_lock(&lock);
		defaultBitrate = currentBitrate = configNumber(text, "DefaultBitrate");
		bitrateOverhead = configNumber(text, "ChangeBitrateOverhead");
		autoChangeBitrate = configNumber(text, "IsAutoChangeBitrate") == 1;
		pthread_mutex_unlock(&lock);
		res = startServer(env);
	}
	(*env)->ReleaseStringUTFChars(env, config, text);
	return res;
}

JNIEXPORT jint JNICALL Java_com_example_testp2p_MainActivity_StopPlayP2P(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	currentBitrate = defaultBitrate;
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_example_testp2p_MainActivity_CloseApk(JNIEnv *env, jobject self)
{
	if (serverFd >= 0) {
		shutdown(serverFd, SHUT_RDWR);
		pthread_join(serverThread, NULL);
		close(serverFd);
		serverFd = -1;
	}
	return 0;
}
