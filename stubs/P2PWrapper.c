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
#define euRC_FriendOK 0
#define euRC_FriendNotInited -1
#define euRC_FriendInvalidParam -2
#define euRC_FriendNotLogin -3
#define euRC_FriendName -4
#define euRC_FriendHaveNone -5
#define euRC_FriendSelf -6
#define euRC_FriendAlreadyExist -7
#define euRC_MessageOK 0
#define euRC_EngineNotInited -1
#define euRC_MessageInvalidParam -2
#define euRC_MessageTimeoutOffline -4
#define euRC_LocalOffline -5
#define euRC_MessageFailed -6
#define euRC_CheckUser_Find_OK 0
#define euRC_CheckUser_Not_Find -1
#define euRC_CheckUser_InitFailed -2
#define euRC_CheckUser_NotLogin -3
#define euRC_CheckUser_InvalidParam -4
#define euRC_FAIL -1
#define ACCOUNT_TYPE_ARCSOFT_CORE_UNIFIED_ID 2
#define CONNECT_TYPE_INVALID -1
#define CONNECT_TYPE_DIRECT 1
#define NOT_STOPPED 0
#define STOP_BY_SELF 1
#define STOP_BY_REMOTE 2
#define FILESTATE_SEND 1
#define FILESTATE_TRANSFER 3
#define FILESTATE_COMPLETE 4
#define FILESTATE_LOCAL_CANCEL 5
#define FILESTATE_FAILURE 7
#define FRIEND_ADD 1
#define FRIEND_REMOVE 2

/* user-event statuses of this node, and group-chat event statuses */
#define USER_OFFLINE 0
#define USER_ONLINE 1
#define MUC_INVITE 1
#define MUC_JOIN 2
#define MUC_REJECT 3
#define MUC_MESSAGE 4

struct name {
	char value[NAME_SIZE];
	struct name *next;
};

struct account {
	char name[NAME_SIZE], password[NAME_SIZE];
	int activated;
	struct name *friends;
	struct account *next;
};

struct device {
	char device[NAME_SIZE], resourceId[NAME_SIZE];
	jint regionId, product, os;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *vm;
static jobject wrapperRef; /* the shared instance, for the threads this stand-in makes */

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

/* What the calls that mail an account answer: its email is wrong, unknown, activated or not. */
static jint mailAnswer(JNIEnv *env, jstring email, jint wrong, jint notFound, jint activated, jint notActivated)
{
	char name[NAME_SIZE];
	struct account *account;

	if (!text(env, email, name, sizeof(name)))
		return wrong;
	account = findAccount(name);
	if (account == NULL)
		return notFound;
	return account->activated ? activated : notActivated;
}

JNIEXPORT jint JNI(ResendEmailNative)(JNIEnv *env, jobject self, jstring email)
{
	return mailAnswer(env, email, euRC_ResendEmail_WrongEmail, euRC_ResendEmail_UserNotFound,
			euRC_ResendEmail_AlreadyActive, euRC_ResendEmailOK);
}

JNIEXPORT jint JNI(ForgetPasswordNative)(JNIEnv *env, jobject self, jstring email)
{
	return mailAnswer(env, email, euRC_ForgetWrongEmail, euRC_ForgetUserNotFind, euRC_ForgetOK,
			euRC_ForgetAcountNotActive);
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

/* ---- friends ---- */

static struct name *rooms;
static int roomCount;

static struct name **findName(struct name **list, const char *value)
{
	while (*list != NULL && strcmp((*list)->value, value) != 0)
		list = &(*list)->next;
	return list;
}

static void addName(struct name **list, const char *value)
{
	struct name *added = calloc(1, sizeof(*added));

	strcpy(added->value, value);
	added->next = *list;
	*list = added;
}

/* Copies the account that a friend call names into name: euRC_FriendOK, or why it can't be. */
static jint friendName(JNIEnv *env, jstring account, char *name)
{
	if (!started)
		return euRC_FriendNotInited;
	if (loggedIn == NULL)
		return euRC_FriendNotLogin;
	return text(env, account, name, NAME_SIZE) ? euRC_FriendOK : euRC_FriendInvalidParam;
}

/* Makes account a friend of this node's account, and raises FRIEND_ADD. */
static jint addFriend(JNIEnv *env, jobject self, jstring account, jstring message)
{
	char name[NAME_SIZE];
	int res = friendName(env, account, name);

	if (res != euRC_FriendOK)
		return res;
	pthread_mutex_lock(&lock);
	if (strcmp(name, loggedIn->name) == 0)
		res = euRC_FriendSelf;
	else if (findAccount(name) == NULL)
		res = euRC_FriendName;
	else if (*findName(&loggedIn->friends, name) != NULL)
		res = euRC_FriendAlreadyExist;
	else
		addName(&loggedIn->friends, name);
	pthread_mutex_unlock(&lock);
	if (res == euRC_FriendOK)
		callback(env, self, "CBHandleFriendEvent", "(Ljava/lang/String;ILjava/lang/String;)V", account, FRIEND_ADD, message);
	return res;
}

JNIEXPORT jint JNI(AddFriendNative)(JNIEnv *env, jobject self, jstring account, jstring message)
{
	return addFriend(env, self, account, message);
}

JNIEXPORT jint JNI(FriendAccept)(JNIEnv *env, jobject self, jstring account, jboolean isAccepted)
{
	return isAccepted ? addFriend(env, self, account, NULL) : euRC_FriendOK;
}

JNIEXPORT jint JNI(RemoveFriendNative)(JNIEnv *env, jobject self, jstring account, jint code)
{
	char name[NAME_SIZE];
	struct name **found, *removed = NULL;
	int res = friendName(env, account, name);

	if (res != euRC_FriendOK)
		return res;
	pthread_mutex_lock(&lock);
	found = findName(&loggedIn->friends, name);
	if (*found != NULL) {
		removed = *found;
		*found = removed->next;
	}
	pthread_mutex_unlock(&lock);
	if (removed == NULL)
		return euRC_FriendHaveNone;
	free(removed);
	callback(env, self, "CBHandleFriendEvent", "(Ljava/lang/String;ILjava/lang/String;)V", account, FRIEND_REMOVE, NULL);
	return euRC_FriendOK;
}

JNIEXPORT jint JNI(CheckUserExist)(JNIEnv *env, jobject self, jstring account)
{
	char name[NAME_SIZE];

	if (!started)
		return euRC_CheckUser_InitFailed;
	if (loggedIn == NULL)
		return euRC_CheckUser_NotLogin;
	if (!text(env, account, name, sizeof(name)))
		return euRC_CheckUser_InvalidParam;
	return findAccount(name) != NULL ? euRC_CheckUser_Find_OK : euRC_CheckUser_Not_Find;
}

JNIEXPORT jobjectArray JNI(GetFriendListNative)(JNIEnv *env, jobject self)
{
	jobjectArray list;
	struct name *friend;
	int i = 0;

	if (loggedIn == NULL)
		return NULL;
	pthread_mutex_lock(&lock);
	for (friend = loggedIn->friends; friend != NULL; friend = friend->next)
		i++;
	list = (*env)->NewObjectArray(env, i, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (friend = loggedIn->friends; friend != NULL; friend = friend->next)
		(*env)->SetObjectArrayElement(env, list, --i, (*env)->NewStringUTF(env, friend->value));
	pthread_mutex_unlock(&lock);
	return list;
}

/* ---- messages and group chat ---- */

/* Whether id is this node's own full id while it is online: the only node there is. */
static int reachable(JNIEnv *env, jstring id)
{
	char peer[2 * NAME_SIZE];

	return loggedIn != NULL && online && text(env, id, peer, sizeof(peer)) && strcmp(peer, ownFullId) == 0;
}

JNIEXPORT jint JNI(SendMessage)(JNIEnv *env, jobject self, jstring fullPeerId, jstring msg, jint result,
		jboolean isSynchronism, jboolean bgSave)
{
	char peer[2 * NAME_SIZE];

	if (!started)
		return euRC_EngineNotInited;
	if (!text(env, fullPeerId, peer, sizeof(peer)) || msg == NULL)
		return euRC_MessageInvalidParam;
	if (loggedIn == NULL || !online)
		return euRC_LocalOffline;
	if (!reachable(env, fullPeerId))
		return euRC_MessageTimeoutOffline;
	callback(env, self, "CBHandleMessageEvent", "(Ljava/lang/String;Ljava/lang/String;ZI)V", fullPeerId, msg,
			isSynchronism, result);
	return euRC_MessageOK;
}

JNIEXPORT jstring JNI(NewMuc)(JNIEnv *env, jobject self)
{
	char room[NAME_SIZE];

	if (loggedIn == NULL)
		return NULL;
	pthread_mutex_lock(&lock);
	snprintf(room, sizeof(room), "room%d", ++roomCount);
	addName(&rooms, room);
	pthread_mutex_unlock(&lock);
	return (*env)->NewStringUTF(env, room);
}

/* Raises a group-chat event when room is one that this node made. */
static int mucEvent(JNIEnv *env, jobject self, jstring room, jstring info, jstring account, int status)
{
	char id[NAME_SIZE];
	int known;

	if (loggedIn == NULL || !text(env, room, id, sizeof(id)))
		return 0;
	pthread_mutex_lock(&lock);
	known = *findName(&rooms, id) != NULL;
	pthread_mutex_unlock(&lock);
	if (!known)
		return 0;
	callback(env, self, "CBHandleMUCEvent", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", room,
			info, account != NULL ? account : (*env)->NewStringUTF(env, loggedIn->name), status);
	return 1;
}

JNIEXPORT jboolean JNI(Invite2Muc)(JNIEnv *env, jobject self, jstring room, jstring info, jstring account)
{
	return mucEvent(env, self, room, info, account, MUC_INVITE);
}

JNIEXPORT jboolean JNI(JoinMuc)(JNIEnv *env, jobject self, jstring room)
{
	return mucEvent(env, self, room, NULL, NULL, MUC_JOIN);
}

JNIEXPORT jboolean JNI(RejectMuc)(JNIEnv *env, jobject self, jstring room, jstring reason, jstring account)
{
	return mucEvent(env, self, room, reason, account, MUC_REJECT);
}

JNIEXPORT jint JNI(SendGroupMessage)(JNIEnv *env, jobject self, jstring room, jstring msg)
{
	if (!started)
		return euRC_EngineNotInited;
	return mucEvent(env, self, room, msg, NULL, MUC_MESSAGE) ? euRC_MessageOK : euRC_MessageFailed;
}

/* ---- files ---- */

struct session {
	jlong id, appId, transferred;
	int status, cancelled;
	char path[PATH_MAX], peer[2 * NAME_SIZE];
	struct session *next;
};

static struct session *sessions;
static jlong sessionCount;

static struct session *findSession(jlong id)
{
	struct session *session;

	for (session = sessions; session != NULL && session->id != id; session = session->next)
		;
	return session;
}

static void fileEvent(JNIEnv *env, struct session *session, int status, jboolean isSend)
{
	jstring peer = (*env)->NewStringUTF(env, session->peer), path = (*env)->NewStringUTF(env, session->path);
	jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, wrapperRef), "CBHandleFileEvent",
			"(JLjava/lang/String;JILjava/lang/String;Z)Lcom/arcsoft/p2p/TransSessionEvent;");

	(*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, wrapperRef, method, session->id, peer,
			session->appId, status, path, isSend));
	(*env)->DeleteLocalRef(env, peer);
	(*env)->DeleteLocalRef(env, path);
}

/* Reads the file through, as its delivery to this node, then reports the send and the receipt. */
static void *transfer(void *arg)
{
	struct session *session = arg;
	JNIEnv *env;
	char buf[65536];
	size_t got;
	FILE *file = fopen(session->path, "rb");
	int status, cancelled = 0;

	(*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&env, NULL);
	pthread_mutex_lock(&lock);
	session->status = FILESTATE_TRANSFER;
	pthread_mutex_unlock(&lock);
	while (file != NULL && !cancelled && (got = fread(buf, 1, sizeof(buf), file)) > 0) {
		pthread_mutex_lock(&lock);
		session->transferred += got;
		cancelled = session->cancelled;
		pthread_mutex_unlock(&lock);
	}
	pthread_mutex_lock(&lock);
	status = session->cancelled ? FILESTATE_LOCAL_CANCEL
			: file == NULL || ferror(file) ? FILESTATE_FAILURE : FILESTATE_COMPLETE;
	session->status = status;
	pthread_mutex_unlock(&lock);
	if (file != NULL)
		fclose(file);
	fileEvent(env, session, status, JNI_TRUE);
	if (status == FILESTATE_COMPLETE)
		fileEvent(env, session, status, JNI_FALSE);
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

JNIEXPORT jlong JNI(SendFileToNative)(JNIEnv *env, jobject self, jstring dstP2pId, jstring filePathName,
		jlong appId, jboolean forceUseTcp, jboolean needCompress)
{
	struct session *session;
	pthread_t thread;

	if (!reachable(env, dstP2pId))
		return 0;
	if (wrapperRef == NULL) {
		(*env)->GetJavaVM(env, &vm);
		wrapperRef = (*env)->NewGlobalRef(env, self);
	}
	session = calloc(1, sizeof(*session));
	session->appId = appId;
	session->status = FILESTATE_SEND;
	text(env, filePathName, session->path, sizeof(session->path));
	text(env, dstP2pId, session->peer, sizeof(session->peer));
	pthread_mutex_lock(&lock);
	session->id = ++sessionCount;
	session->next = sessions;
	sessions = session;
	pthread_mutex_unlock(&lock);
	pthread_create(&thread, NULL, transfer, session);
	pthread_detach(thread);
	return session->id;
}

JNIEXPORT jobject JNI(GetFileSessionStatusNative)(JNIEnv *env, jobject self, jlong sessionId)
{
	jclass cls = (*env)->FindClass(env, "com/arcsoft/p2p/TransSessionStatus");
	struct session *session;
	jobject status = NULL;

	pthread_mutex_lock(&lock);
	if ((session = findSession(sessionId)) != NULL) {
		status = (*env)->AllocObject(env, cls);
		(*env)->SetIntField(env, status, (*env)->GetFieldID(env, cls, "status", "I"), session->status);
		(*env)->SetLongField(env, status, (*env)->GetFieldID(env, cls, "transferredLen", "J"), session->transferred);
	}
	pthread_mutex_unlock(&lock);
	return status;
}

JNIEXPORT jboolean JNI(CancelFileSessionNative)(JNIEnv *env, jobject self, jlong sessionId)
{
	struct session *session;
	int running;

	pthread_mutex_lock(&lock);
	session = findSession(sessionId);
	running = session != NULL && (session->status == FILESTATE_SEND || session->status == FILESTATE_TRANSFER);
	if (running)
		session->cancelled = 1;
	pthread_mutex_unlock(&lock);
	return running;
}

/* ---- data channels ---- */

struct message {
	struct message *next;
	jsize len, offset;
	jbyte data[];
};

struct appObj {
	jlong id, appId, receivedLen, openedMillis;
	jsize queued;
	int stopped;
	char peerId[2 * NAME_SIZE];
	struct appObj *peer; /* the far end; NULL once it is destroyed */
	struct message *head, *tail;
	struct appObj *next;
};

static pthread_cond_t arrived = PTHREAD_COND_INITIALIZER;
static struct appObj *appObjs;
static jlong appObjCount, connectionCount;

static jlong nowMillis(void)
{
	struct timespec now;

	clock_gettime(CLOCK_REALTIME, &now);
	return (jlong)now.tv_sec * 1000 + now.tv_nsec / 1000000;
}

static struct appObj *findAppObj(jlong id)
{
	struct appObj *obj;

	for (obj = appObjs; obj != NULL && obj->id != id; obj = obj->next)
		;
	return obj;
}

static struct appObj *newAppObj(jlong appId)
{
	struct appObj *obj = calloc(1, sizeof(*obj));

	obj->id = ++appObjCount;
	obj->appId = appId;
	obj->openedMillis = nowMillis();
	strcpy(obj->peerId, ownFullId);
	obj->next = appObjs;
	appObjs = obj;
	return obj;
}

/* Opens a loopback pair to this node's own full id, the only node there is, and hands the far end
 * to CBHandleRemoteConnect. */
JNIEXPORT jlong JNI(CreateAppObjByFullIdNative)(JNIEnv *env, jobject self, jstring fullId)
{
	struct appObj *near, *far;

	if (!reachable(env, fullId))
		return 0;
	pthread_mutex_lock(&lock);
	near = newAppObj(++connectionCount);
	far = newAppObj(connectionCount);
	near->peer = far;
	far->peer = near;
	pthread_mutex_unlock(&lock);
	callback(env, self, "CBHandleUserEvent", "(Ljava/lang/String;I)V", fullId, 100 + CONNECT_TYPE_DIRECT);
	callback(env, self, "CBHandleRemoteConnect", "(J)V", far->id);
	return near->id;
}

JNIEXPORT void JNI(DestroyAppObjNative)(JNIEnv *env, jobject self, jlong appObj)
{
	struct appObj **link = &appObjs, *obj;
	struct message *message;

	pthread_mutex_lock(&lock);
	while (*link != NULL && (*link)->id != appObj)
		link = &(*link)->next;
	if ((obj = *link) != NULL) {
		*link = obj->next;
		if (obj->peer != NULL) {
			obj->peer->peer = NULL;
			if (obj->peer->stopped == NOT_STOPPED)
				obj->peer->stopped = STOP_BY_REMOTE;
		}
		while ((message = obj->head) != NULL) {
			obj->head = message->next;
			free(message);
		}
		free(obj);
		pthread_cond_broadcast(&arrived);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNI(GetConnectTypeNative)(JNIEnv *env, jobject self, jlong appObj)
{
	return findAppObj(appObj) != NULL ? CONNECT_TYPE_DIRECT : CONNECT_TYPE_INVALID;
}

JNIEXPORT void JNI(StopNative)(JNIEnv *env, jobject self, jlong appObj)
{
	struct appObj *obj;

	pthread_mutex_lock(&lock);
	if ((obj = findAppObj(appObj)) != NULL && obj->stopped == NOT_STOPPED) {
		obj->stopped = STOP_BY_SELF;
		if (obj->peer != NULL && obj->peer->stopped == NOT_STOPPED)
			obj->peer->stopped = STOP_BY_REMOTE;
		pthread_cond_broadcast(&arrived);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNI(IsStopped)(JNIEnv *env, jobject self, jlong appObj)
{
	struct appObj *obj = findAppObj(appObj);

	return obj != NULL ? obj->stopped : STOP_BY_SELF;
}

/* Queues the bytes for the far end and raises CBHandleRemoteData for it. */
JNIEXPORT jboolean JNI(SendDataNative)(JNIEnv *env, jobject self, jlong appObj, jbyteArray data, jint timeout,
		jboolean needCompress)
{
	struct appObj *obj;
	struct message *message;
	jsize len = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
	jlong far = 0;

	if (len == 0)
		return JNI_FALSE;
	message = malloc(sizeof(*message) + len);
	message->next = NULL;
	message->len = len;
	message->offset = 0;
	(*env)->GetByteArrayRegion(env, data, 0, len, message->data);
	pthread_mutex_lock(&lock);
	obj = findAppObj(appObj);
	if (obj != NULL && obj->stopped == NOT_STOPPED && obj->peer != NULL) {
		obj = obj->peer;
		if (obj->tail != NULL)
			obj->tail->next = message;
		else
			obj->head = message;
		obj->tail = message;
		obj->queued += len;
		obj->receivedLen += len;
		far = obj->id;
		pthread_cond_broadcast(&arrived);
	}
	pthread_mutex_unlock(&lock);
	if (far == 0) {
		free(message);
		return JNI_FALSE;
	}
	callback(env, self, "CBHandleRemoteData", "(JI)V", far, (jint)gettid());
	return JNI_TRUE;
}

/* With the lock held: waits up to timeout ms until at least need bytes are queued for appObj, and
 * takes at most len of them into out: one whole message when structed, which must fit in len.
 * Returns how many it took, or -1. */
static jsize take(jlong appObj, jbyte *out, jsize len, jsize need, jboolean structed, jint timeout)
{
	jlong deadline = nowMillis() + timeout;
	struct timespec until = { .tv_sec = deadline / 1000, .tv_nsec = deadline % 1000 * 1000000 };
	struct appObj *obj;
	struct message *message;
	jsize taken = 0, part;

	while ((obj = findAppObj(appObj)) != NULL && obj->queued < need && obj->stopped == NOT_STOPPED
			&& pthread_cond_timedwait(&arrived, &lock, &until) == 0)
		;
	if (obj == NULL || obj->queued < need || (structed && obj->head->len - obj->head->offset > len))
		return -1;
	while (taken < len && (message = obj->head) != NULL) {
		part = message->len - message->offset < len - taken ? message->len - message->offset : len - taken;
		memcpy(out + taken, message->data + message->offset, part);
		message->offset += part;
		taken += part;
		obj->queued -= part;
		if (message->offset == message->len) {
			obj->head = message->next;
			if (obj->head == NULL)
				obj->tail = NULL;
			free(message);
			if (structed)
				break;
		}
	}
	return taken;
}

JNIEXPORT jbyteArray JNI(RecvDataNative)(JNIEnv *env, jobject self, jlong appObj, jint len, jboolean structed,
		jint timeout)
{
	jbyte *buf = malloc(len > 0 ? len : 1);
	jbyteArray data = NULL;
	jsize taken;

	pthread_mutex_lock(&lock);
	taken = len > 0 ? take(appObj, buf, len, 1, structed, timeout) : -1;
	pthread_mutex_unlock(&lock);
	if (taken > 0) {
		data = (*env)->NewByteArray(env, taken);
		(*env)->SetByteArrayRegion(env, data, 0, taken, buf);
	}
	free(buf);
	return data;
}

/* Fills pData with len bytes, or with one whole message when structed. */
JNIEXPORT jboolean JNI(RecvData1Native)(JNIEnv *env, jobject self, jlong appObj, jbyteArray pData, jint len,
		jboolean structed, jint timeout)
{
	jbyte *buf;
	jsize taken;

	if (pData == NULL || len <= 0 || len > (*env)->GetArrayLength(env, pData))
		return JNI_FALSE;
	buf = malloc(len);
	pthread_mutex_lock(&lock);
	taken = take(appObj, buf, len, structed ? 1 : len, structed, timeout);
	pthread_mutex_unlock(&lock);
	if (taken > 0)
		(*env)->SetByteArrayRegion(env, pData, 0, taken, buf);
	free(buf);
	return taken > 0;
}

JNIEXPORT jstring JNI(GetPeerIdNative)(JNIEnv *env, jobject self, jlong appObj)
{
	struct appObj *obj = findAppObj(appObj);

	return obj != NULL ? string(env, obj->peerId) : NULL;
}

JNIEXPORT jlong JNI(GetAppIdNative)(JNIEnv *env, jobject self, jlong appObj)
{
	struct appObj *obj = findAppObj(appObj);

	return obj != NULL ? obj->appId : 0;
}

/* Bytes received per second since the object was opened. */
JNIEXPORT jlong JNI(GetSpeedNative)(JNIEnv *env, jobject self, jlong appObj)
{
	struct appObj *obj = findAppObj(appObj);
	jlong elapsed;

	if (obj == NULL)
		return 0;
	elapsed = nowMillis() - obj->openedMillis;
	return obj->receivedLen * 1000 / (elapsed > 0 ? elapsed : 1);
}

JNIEXPORT jlong JNI(GetReceivedLenNative)(JNIEnv *env, jobject self, jlong appObj)
{
	struct appObj *obj = findAppObj(appObj);

	return obj != NULL ? obj->receivedLen : 0;
}

/* ---- LAN ---- */

JNIEXPORT jboolean JNI(IsLANP2PNodeNative)(JNIEnv *env, jobject self, jstring pccuid)
{
	return reachable(env, pccuid);
}

JNIEXPORT jint JNI(StartLANPattern)(JNIEnv *env, jobject self, jstring ipAddress, jstring ipPort)
{
	char ip[NAME_SIZE];

	if (!started)
		return euRC_FAIL;
	if (!text(env, ipAddress, ip, sizeof(ip)))
		return euRC_InvalidArg;
	pthread_mutex_lock(&lock);
	strcpy(lanAddress, ip);
	pthread_mutex_unlock(&lock);
	return euRC_OK;
}

JNIEXPORT void JNI(StopLANPattern)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	lanAddress[0] = '\0';
	pthread_mutex_unlock(&lock);
}
