/*
 * Stand-in for the WireGuard tunnel device: the native library "wg-go" that GoBackend loads, whose
 * Android builds don't load on this JVM. It keeps each tunnel that wgTurnOn brings up (its userspace
 * config and a UDP socket per family as the device's own sockets) under a handle until wgTurnOff; it
 * carries no traffic.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define MAX_TUNNELS 16

static struct tunnel {
    int used, socket_v4, socket_v6;
    char *config;
} tunnels[MAX_TUNNELS];

static struct tunnel *find(jint handle)
{
    return handle >= 0 && handle < MAX_TUNNELS && tunnels[handle].used ? &tunnels[handle] : NULL;
}

JNIEXPORT jint JNICALL Java_com_wireguard_android_backend_GoBackend_wgTurnOn(
    JNIEnv *env, jclass cls, jstring name, jint tun_fd, jstring settings)
{
    for (int handle = 0; handle < MAX_TUNNELS; handle++) {
        struct tunnel *t = &tunnels[handle];
        if (t->used)
            continue;
        const char *config = (*env)->GetStringUTFChars(env, settings, NULL);
        if (!config)
            return -1;
        t->config = strdup(config);
        (*env)->ReleaseStringUTFChars(env, settings, config);
        t->socket_v4 = socket(AF_INET, SOCK_DGRAM, 0);
        t->socket_v6 = socket(AF_INET6, SOCK_DGRAM, 0);
        t->used = 1;
        return handle;
    }
    return -1;
}

JNIEXPORT void JNICALL Java_com_wireguard_android_backend_GoBackend_wgTurnOff(JNIEnv *env, jclass cls, jint handle)
{
    struct tunnel *t = find(handle);
    if (!t)
        return;
    if (t->socket_v4 >= 0)
        close(t->socket_v4);
    if (t->socket_v6 >= 0)
        close(t->socket_v6);
    free(t->config);
    memset(t, 0, sizeof *t);
}

JNIEXPORT jint JNICALL Java_com_wireguard_android_backend_GoBackend_wgGetSocketV4(JNIEnv *env, jclass cls, jint handle)
{
    struct tunnel *t = find(handle);
    return t ? t->socket_v4 : -1;
}

JNIEXPORT jint JNICALL Java_com_wireguard_android_backend_GoBackend_wgGetSocketV6(JNIEnv *env, jclass cls, jint handle)
{
    struct tunnel *t = find(handle);
    return t ? t->socket_v6 : -1;
}

JNIEXPORT jstring JNICALL Java_com_wireguard_android_backend_GoBackend_wgGetConfig(JNIEnv *env, jclass cls, jint handle)
{
    struct tunnel *t = find(handle);
    return t ? (*env)->NewStringUTF(env, t->config) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_wireguard_android_backend_GoBackend_wgVersion(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "stand-in");
}
