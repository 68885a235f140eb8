/* Stand-in for the vendor's native cloud P2P client (libP2PWrapper, JNI side of
 * com.arcsoft.p2p.P2PWrapper) and its servers (sign-in, device registry, messaging), which are
 * not rebuilt: one node, this process is the whole network, its state lives in memory and nothing
 * leaves the machine. It answers the native calls that P2PWrapper makes from their inputs and its
 * state, with the result codes of each call's group in P2PWrapper. */
#define _GNU_SOURCE
#include <jni.h>
#include <arpa/inet.h>
#include <limits.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define JNI(name) JNICALL Java_com_arcsoft_p2p_P2PWrapper_##name
#define STANDIN_VERSION "1.0.0-standin"
#define NAME_SIZE 256
#define DEVICE_BATCH 100
#define XMPP_PORT 5222

/* result codes of com.arcsoft.p2p.P2PWrapper */
#define euRC_OK 0
#define euRC_InvalidArg 61440
#define euRC_NotLogin 61444
#define euRC_StartP2P_Success 0
#define euRC_StartP2P_InvalidINIPath -1
#define euRC_StartP2P_EmptyProductKey -4
#define euRC_StartP2P_NoPluginCertfile -5
#define euRC_LoginOK 0
#define euRC_LoginWrongPassword -1
#define euRC_LoginAlready -2
#define euRC_LoginInitFailed -3
#define euRC_LoginWrongEmail -5
#define euRC_LoginAcountNotActive -6
#define euRC_LoginUserNotExist -8
#define euRC_LoginResourceIdInvalid -11
#define euRC_LoginTokenInvalid -20
#define euRC_LogoutOK 0
#define euRC_LogoutFail -1
#define euRC_RegisterOK 0
#define euRC_RegisteredEmail -1
#define euRC_RegisterWrongEmail -2
#define euRC_RegisterWrongPwd -3
#define euRC_RegisterNotSupportType -8
#define euRC_ResendEmailOK 0
#define euRC_ResendEmail_UserNotFound -1
#define euRC_ResendEmail_WrongEmail -2
#define euRC_ResendEmail_AlreadyActive -3
#define euRC_ForgetOK 0
#define euRC_ForgetUserNotFind -1
#define euRC_ForgetWrongEmail -4
#define euRC_ForgetAcountNotActive -6
#define euRC_UpdateOK 0
#define euRC_UpdateInitFailed -1
#define euRC_UpdateNotLogin -2
#define euRC_UpdateOtherError -3
#define euRC_SetStatusOK 0
#define euRC_SetStatusInitFailed -3
#define ACCOUNT_TYPE_ARCSOFT_CORE_UNIFIED_ID 2

/* user-event statuses of this node */
#define USER_OFFLINE 0
#define USER_ONLINE 1

struct account {
	char name[NAME_SIZE], password[NAME_SIZE];
	int activated;
	struct account *next;
};

struct device {
	char device[NAME_SIZE], resourceId[NAME_SIZE];
	jint regionId, product, os;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* engine */
static int started, logLib, detailMode, hideOtherProducts;
static char softwareId[NAME_SIZE + 16], xmppServer[NAME_SIZE], lanAddress[NAME_SIZE];

/* sign-in server */
static struct account *accounts;
static struct account *loggedIn; /* NULL while logged out */
static char resource[NAME_SIZE], issuedToken[NAME_SIZE + 48], ownFullId[2 * NAME_SIZE];
static int online, tokenCount;

/* device registry */
static struct device *devices;
static int deviceCount, deviceCapacity, deviceCursor;

/* Copies a Java string into buf; 0 when it is null, empty or too long. */
static int text(JNIEnv *env, jstring value, char *buf, size_t size)
{
	jsize len = value == NULL ? 0 : (*env)->GetStringUTFLength(env, value);

	buf[0] = '\0';
	if (len == 0 || (size_t)len >= size)
		return 0;
	(*env)->GetStringUTFRegion(env, value, 0, (*env)->GetStringLength(env, value), buf);
	buf[len] = '\0';
	return 1;
}

static jstring string(JNIEnv *env, const char *value)
{
	return value[0] == '\0' ? NULL : (*env)->NewStringUTF(env, value);
}

static void callback(JNIEnv *env, jobject self, const char *name, const char *signature, ...)
{
	va_list args;
	jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), name, signature);

	va_start(args, signature);
	(*env)->CallVoidMethodV(env, self, method, args);
	va_end(args);
}

static struct account *findAccount(const char *name)
{
	struct account *account;

	for (account = accounts; account != NULL && strcmp(account->name, name) != 0; account = account->next)
		;
	return account;
}

static int findDevice(const char *resourceId)
{
	int i;

	for (i = 0; i < deviceCount && strcmp(devices[i].resourceId, resourceId) != 0; i++)
		;
	return i < deviceCount ? i : -1;
}

static jobject newDeviceInfo(JNIEnv *env, jclass cls, const struct device *device)
{
	jobject info = (*env)->AllocObject(env, cls);
	jstring name = (*env)->NewStringUTF(env, device->device);
	jstring resourceId = (*env)->NewStringUTF(env, device->resourceId);

	(*env)->SetObjectField(env, info, (*env)->GetFieldID(env, cls, "device", "Ljava/lang/String;"), name);
	(*env)->SetObjectField(env, info, (*env)->GetFieldID(env, cls, "resourceId", "Ljava/lang/String;"), resourceId);
	(*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "regionId", "I"), device->regionId);
	(*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "product", "I"), device->product);
	(*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "os", "I"), device->os);
	(*env)->DeleteLocalRef(env, name);
	(*env)->DeleteLocalRef(env, resourceId);
	return info;
}

/* ---- engine ---- */

JNIEXPORT void JNI(SetLogMode)(JNIEnv *env, jobject self, jboolean lib, jboolean detail)
{
	logLib = lib;
	detailMode = detail;
}

JNIEXPORT void JNI(HideOtherProductNode)(JNIEnv *env, jobject self, jboolean hide)
{
	hideOtherProducts = hide;
}

JNIEXPORT jstring JNI(GetSdkVersion)(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, STANDIN_VERSION);
}

JNIEXPORT jstring JNI(AnalyzeConfFile)(JNIEnv *env, jobject self, jstring ini, jstring key)
{
	char path[PATH_MAX], name[NAME_SIZE], line[1024];
	size_t len;
	FILE *file;
	jstring value = NULL;

	if (!text(env, ini, path, sizeof(path)) || !text(env, key, name, sizeof(name)) || (file = fopen(path, "r")) == NULL)
		return NULL;
	len = strlen(name);
	while (value == NULL && fgets(line, sizeof(line), file) != NULL) {
		line[strcspn(line, "\r\n")] = '\0';
		if (strncmp(line, name, len) == 0 && line[len] == '=')
			value = (*env)->NewStringUTF(env, line + len + 1);
	}
	fclose(file);
	return value;
}

JNIEXPORT jint JNI(StartP2PNative)(JNIEnv *env, jobject self, jstring ini, jstring crtFileName,
		jstring appContractId, jint loginPhase, jstring server)
{
	char iniPath[PATH_MAX], crt[NAME_SIZE], crtPath[PATH_MAX + NAME_SIZE], product[NAME_SIZE];
	const char *slash;
	FILE *file;

	if (!text(env, ini, iniPath, sizeof(iniPath)) || (file = fopen(iniPath, "r")) == NULL)
		return euRC_StartP2P_InvalidINIPath;
	fclose(file);
	if (!text(env, appContractId, product, sizeof(product)))
		return euRC_StartP2P_EmptyProductKey;
	/* the plug-in certificate lies beside the ini */
	slash = strrchr(iniPath, '/');
	snprintf(crtPath, sizeof(crtPath), "%.*s%s", slash == NULL ? 0 : (int)(slash - iniPath + 1), iniPath,
			text(env, crtFileName, crt, sizeof(crt)) ? crt : "");
	if (crt[0] == '\0' || access(crtPath, R_OK) != 0)
		return euRC_StartP2P_NoPluginCertfile;
	pthread_mutex_lock(&lock);
	started = 1;
	snprintf(softwareId, sizeof(softwareId), "%s-%ld", product, (long)getpid());
	text(env, server, xmppServer, sizeof(xmppServer));
	pthread_mutex_unlock(&lock);
	return euRC_StartP2P_Success;
}

JNIEXPORT void JNI(StopP2PNative)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	started = 0;
	loggedIn = NULL;
	online = 0;
	lanAddress[0] = '\0';
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jlong JNI(GetNativeP2PHandle)(JNIEnv *env, jobject self)
{
	return started ? (jlong)(intptr_t)&started : 0;
}

JNIEXPORT jstring JNI(GetSoftwareId)(JNIEnv *env, jobject self)
{
	return started ? string(env, softwareId) : NULL;
}

/* The local address that the XMPP server (loopback when none is set) sees this node come from,
 * or the LAN address while the LAN pattern is on. */
JNIEXPORT jstring JNI(GetIpFrom)(JNIEnv *env, jobject self)
{
	struct sockaddr_in server = { .sin_family = AF_INET, .sin_port = htons(XMPP_PORT) }, local;
	socklen_t len = sizeof(local);
	char ip[INET_ADDRSTRLEN];
	int fd, found;

	if (!started)
		return NULL;
	if (lanAddress[0] != '\0')
		return (*env)->NewStringUTF(env, lanAddress);
	if (inet_pton(AF_INET, xmppServer, &server.sin_addr) != 1)
		server.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	fd = socket(AF_INET, SOCK_DGRAM, 0);
	found = fd >= 0 && connect(fd, (struct sockaddr *)&server, sizeof(server)) == 0
			&& getsockname(fd, (struct sockaddr *)&local, &len) == 0
			&& inet_ntop(AF_INET, &local.sin_addr, ip, sizeof(ip)) != NULL;
	if (fd >= 0)
		close(fd);
	return found ? (*env)->NewStringUTF(env, ip) : NULL;
}

/* ---- sign-in ---- */

JNIEXPORT jint JNI(RegisterNative)(JNIEnv *env, jobject self, jint accountType, jboolean activate,
		jstring account, jstring token, jstring nasId, jstring nasName)
{
	struct account *created;
	char name[NAME_SIZE], password[NAME_SIZE];
	int res = euRC_RegisterOK;

	if (accountType < 0 || accountType > ACCOUNT_TYPE_ARCSOFT_CORE_UNIFIED_ID)
		return euRC_RegisterNotSupportType;
	if (!text(env, account, name, sizeof(name)))
		return euRC_RegisterWrongEmail;
	if (!text(env, token, password, sizeof(password)))
		return euRC_RegisterWrongPwd;
	pthread_mutex_lock(&lock);
	if (findAccount(name) != NULL) {
		res = euRC_RegisteredEmail;
	} else {
		created = calloc(1, sizeof(*created));
		strcpy(created->name, name);
		strcpy(created->password, password);
		created->activated = activate;
		created->next = accounts;
		accounts = created;
	}
	pthread_mutex_unlock(&lock);
	return res;
}

JNIEXPORT jint JNI(ResendEmailNative)(JNIEnv *env, jobject self, jstring email)
{
	char name[NAME_SIZE];
	struct account *account;

	if (!text(env, email, name, sizeof(name)))
		return euRC_ResendEmail_WrongEmail;
	account = findAccount(name);
	if (account == NULL)
		return euRC_ResendEmail_UserNotFound;
	return account->activated ? euRC_ResendEmail_AlreadyActive : euRC_ResendEmailOK;
}

JNIEXPORT jint JNI(ForgetPasswordNative)(JNIEnv *env, jobject self, jstring email)
{
	char name[NAME_SIZE];
	struct account *account;

	if (!text(env, email, name, sizeof(name)))
		return euRC_ForgetWrongEmail;
	account = findAccount(name);
	if (account == NULL)
		return euRC_ForgetUserNotFind;
	return account->activated ? euRC_ForgetOK : euRC_ForgetAcountNotActive;
}

JNIEXPORT jint JNI(LoginNative)(JNIEnv *env, jobject self, jint accountType, jstring account, jstring token,
		jstring deviceId, jstring strResource, jstring nasName)
{
	char name[NAME_SIZE], password[NAME_SIZE], res[NAME_SIZE];
	struct account *found;
	int result = euRC_LoginOK;

	if (!started)
		return euRC_LoginInitFailed;
	if (!text(env, account, name, sizeof(name)))
		return euRC_LoginWrongEmail;
	text(env, token, password, sizeof(password));
	pthread_mutex_lock(&lock);
	found = findAccount(name);
	if (found == NULL)
		result = euRC_LoginUserNotExist;
	else if (strcmp(found->password, password) != 0)
		result = euRC_LoginWrongPassword;
	else if (!found->activated)
		result = euRC_LoginAcountNotActive;
	else if (loggedIn != NULL)
		result = euRC_LoginAlready;
	else if (!text(env, strResource, res, sizeof(res)))
		result = euRC_LoginResourceIdInvalid;
	if (result == euRC_LoginOK) {
		loggedIn = found;
		online = 1;
		strcpy(resource, res);
		snprintf(ownFullId, sizeof(ownFullId), "%s/%s", name, res);
		snprintf(issuedToken, sizeof(issuedToken), "%s-%lx-%d", softwareId, (long)time(NULL), ++tokenCount);
	}
	pthread_mutex_unlock(&lock);
	return result;
}

JNIEXPORT jstring JNI(GetToken)(JNIEnv *env, jobject self)
{
	return loggedIn != NULL ? string(env, issuedToken) : NULL;
}

JNIEXPORT jint JNI(AccessTokenNative)(JNIEnv *env, jobject self, jint accountType, jstring account,
		jstring cachedToken, jstring token)
{
	char name[NAME_SIZE], cached[sizeof(issuedToken)];

	if (!text(env, account, name, sizeof(name)))
		return euRC_LoginWrongEmail;
	if (findAccount(name) == NULL)
		return euRC_LoginUserNotExist;
	text(env, cachedToken, cached, sizeof(cached));
	return loggedIn != NULL && strcmp(loggedIn->name, name) == 0 && strcmp(issuedToken, cached) == 0
			? euRC_LoginOK : euRC_LoginTokenInvalid;
}

JNIEXPORT jint JNI(UpdateClientStatus)(JNIEnv *env, jobject self)
{
	if (!started)
		return euRC_UpdateInitFailed;
	return loggedIn != NULL ? euRC_UpdateOK : euRC_UpdateNotLogin;
}

JNIEXPORT jint JNI(SetNetworkStatus)(JNIEnv *env, jobject self, jboolean isOnline)
{
	if (!started)
		return euRC_SetStatusInitFailed;
	if (loggedIn == NULL)
		return euRC_NotLogin;
	online = isOnline;
	callback(env, self, "CBHandleUserEvent", "(Ljava/lang/String;I)V", string(env, ownFullId),
			online ? USER_ONLINE : USER_OFFLINE);
	return euRC_SetStatusOK;
}

JNIEXPORT jstring JNI(Getp2pIdNative)(JNIEnv *env, jobject self)
{
	return loggedIn != NULL ? string(env, ownFullId) : NULL;
}

JNIEXPORT jint JNI(LogoutNative)(JNIEnv *env, jobject self, jboolean needLogin)
{
	if (loggedIn == NULL)
		return euRC_LogoutFail;
	pthread_mutex_lock(&lock);
	loggedIn = NULL;
	online = 0;
	issuedToken[0] = ownFullId[0] = '\0';
	pthread_mutex_unlock(&lock);
	return euRC_LogoutOK;
}

/* ---- device registry ---- */

JNIEXPORT jint JNI(UpdateDeviceInfoNative)(JNIEnv *env, jobject self, jstring device, jstring resourceId,
		jint regionId, jint product, jint os)
{
	struct device entry = { .regionId = regionId, .product = product, .os = os };
	int i;

	if (loggedIn == NULL)
		return euRC_UpdateNotLogin;
	if (!text(env, resourceId, entry.resourceId, sizeof(entry.resourceId)))
		return euRC_InvalidArg;
	text(env, device, entry.device, sizeof(entry.device));
	pthread_mutex_lock(&lock);
	i = findDevice(entry.resourceId);
	if (i < 0) {
		if (deviceCount == deviceCapacity) {
			deviceCapacity = deviceCapacity == 0 ? 16 : 2 * deviceCapacity;
			devices = realloc(devices, deviceCapacity * sizeof(*devices));
		}
		i = deviceCount++;
	}
	devices[i] = entry;
	pthread_mutex_unlock(&lock);
	return euRC_UpdateOK;
}

JNIEXPORT jint JNI(RemoveDeviceInfoNative)(JNIEnv *env, jobject self, jstring resourceId, jboolean isDeleteAll)
{
	char id[NAME_SIZE];
	int i, res = euRC_UpdateOK;

	if (loggedIn == NULL)
		return euRC_UpdateNotLogin;
	if (!isDeleteAll && !text(env, resourceId, id, sizeof(id)))
		return euRC_InvalidArg;
	pthread_mutex_lock(&lock);
	if (isDeleteAll) {
		deviceCount = 0;
	} else if ((i = findDevice(id)) < 0) {
		res = euRC_UpdateOtherError;
	} else {
		memmove(&devices[i], &devices[i + 1], (deviceCount - i - 1) * sizeof(*devices));
		deviceCount--;
	}
	pthread_mutex_unlock(&lock);
	return res;
}

/* The next batch of at most DEVICE_BATCH devices from where the last call stopped; a short batch
 * sends the next call back to the start. */
JNIEXPORT jobjectArray JNI(GetDeviceListNative)(JNIEnv *env, jobject self)
{
	jclass cls = (*env)->FindClass(env, "com/arcsoft/p2p/DeviceInfo");
	jobjectArray list;
	jobject info;
	int i, count;

	if (loggedIn == NULL)
		return NULL;
	pthread_mutex_lock(&lock);
	count = deviceCursor < deviceCount ? deviceCount - deviceCursor : 0;
	if (count > DEVICE_BATCH)
		count = DEVICE_BATCH;
	list = (*env)->NewObjectArray(env, count, cls, NULL);
	for (i = 0; i < count; i++) {
		info = newDeviceInfo(env, cls, &devices[deviceCursor + i]);
		(*env)->SetObjectArrayElement(env, list, i, info);
		(*env)->DeleteLocalRef(env, info);
	}
	deviceCursor = count < DEVICE_BATCH ? 0 : deviceCursor + count;
	pthread_mutex_unlock(&lock);
	return list;
}

JNIEXPORT jobject JNI(GetNasDeviceInfoNative)(JNIEnv *env, jobject self, jstring nasId)
{
	char id[NAME_SIZE];
	jobject info = NULL;
	int i;

	if (loggedIn == NULL || !text(env, nasId, id, sizeof(id)))
		return NULL;
	pthread_mutex_lock(&lock);
	if ((i = findDevice(id)) >= 0)
		info = newDeviceInfo(env, (*env)->FindClass(env, "com/arcsoft/p2p/DeviceInfo"), &devices[i]);
	pthread_mutex_unlock(&lock);
	return info;
}
