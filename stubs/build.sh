#!/bin/sh
# Builds the native stand-ins of this folder into the folder $1, with the JNI headers of the JDK $2.
set -e
stubs=$(dirname "$0")
mkdir -p "$1"
for lib in device drm_client TY_DAlib UDRMAgent mv3_arcdrm mv3_platform mv3_common mv3_hlsProxy \
		mv3_arcdrm_jni mv3_hlsproxy_jni NetEastP2P P2PWrapper; do
	src="$stubs/$lib.c"
	[ -f "$src" ] || src="$stubs/empty.c"
	gcc -shared -fPIC -pthread -Wall -I"$2/include" -I"$2/include/linux" -o "$1/lib$lib.so" "$src"
done
