/* Stand-in for the Go proxy engine behind valtezo.Valtezo (it can't be built here): it keeps the
 * arguments of start, a running flag and the credentials, and opens no sockets. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static int running;
static char *user, *pass, *socks5, *mt_addr, *mt_secret;
static jlong listen_port, mt_up, mt_port;

static void keep(JNIEnv *env, char **to, jstring s) {
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    free(*to);
    *to = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT void JNICALL Java_valtezo_Valtezo__1init(JNIEnv *env, jclass c) {
}

JNIEXPORT void JNICALL Java_valtezo_Valtezo_start(JNIEnv *env, jclass c, jlong port, jstring s5,
        jlong up, jstring addr, jstring secret, jlong mtp) {
    listen_port = port;
    mt_up = up;
    mt_port = mtp;
    keep(env, &socks5, s5);
    keep(env, &mt_addr, addr);
    keep(env, &mt_secret, secret);
    running = 1;
}

JNIEXPORT void JNICALL Java_valtezo_Valtezo_stop(JNIEnv *env, jclass c) {
    running = 0;
}

JNIEXPORT jboolean JNICALL Java_valtezo_Valtezo_isRunning(JNIEnv *env, jclass c) {
    return running;
}

JNIEXPORT jstring JNICALL Java_valtezo_Valtezo_lastError(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jlong JNICALL Java_valtezo_Valtezo_directCount(JNIEnv *env, jclass c) {
    return 0;
}

JNIEXPORT jlong JNICALL Java_valtezo_Valtezo_proxiedCount(JNIEnv *env, jclass c) {
    return 0;
}

JNIEXPORT jlong JNICALL Java_valtezo_Valtezo_proxyErrorCount(JNIEnv *env, jclass c) {
    return 0;
}

JNIEXPORT jboolean JNICALL Java_valtezo_Valtezo_needsRefresh(JNIEnv *env, jclass c) {
    return 0;
}

JNIEXPORT void JNICALL Java_valtezo_Valtezo_updateCredentials(JNIEnv *env, jclass c, jstring u, jstring p) {
    keep(env, &user, u);
    keep(env, &pass, p);
}

JNIEXPORT jstring JNICALL Java_valtezo_Valtezo_mtProxyLink(JNIEnv *env, jclass c) {
    char link[1024] = "";
    if (mt_addr) {
        snprintf(link, sizeof link, "tg://proxy?server=%s&port=%lld&secret=%s", mt_addr, (long long) mt_port, mt_secret);
    }
    return (*env)->NewStringUTF(env, link);
}
