/* Stand-in for the vendor's local HLS DRM proxy (libmv3_hlsproxy_jni, JNI side of
 * com.arcsoft.media.ArcProxy), which can't be had. It takes the proxy's port on 127.0.0.1, so
 * that a taken port is refused as the real one is; it decrypts nothing, since the licence
 * stand-in grants no rights. */
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>
#include <unistd.h>

static int proxyFd = -1;

JNIEXPORT void JNICALL Java_com_arcsoft_media_ArcProxy_stop(JNIEnv *env, jobject self)
{
	if (proxyFd >= 0) {
		close(proxyFd);
		proxyFd = -1;
	}
}

JNIEXPORT jint JNICALL Java_com_arcsoft_media_ArcProxy_start(JNIEnv *env, jobject self, jint port)
{
	struct sockaddr_in addr = { .sin_family = AF_INET, .sin_port = htons(port) };

	Java_com_arcsoft_media_ArcProxy_stop(env, self);
	addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	proxyFd = socket(AF_INET, SOCK_STREAM, 0);
	if (proxyFd < 0 || bind(proxyFd, (struct sockaddr *)&addr, sizeof(addr)) != 0 || listen(proxyFd, 8) != 0) {
		Java_com_arcsoft_media_ArcProxy_stop(env, self);
		return -1;
	}
	return 0;
}
