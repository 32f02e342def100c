/*
 * bug6230761 ネイティブライブラリ
 * WinsockIPv6 の native メソッドを Winsock 2 で実装する。ソケットはすべて AF_INET6。
 */
#include <winsock2.h>
#include <ws2tcpip.h>
#include <stdlib.h>
#include <string.h>
#include "jp_zallatro_avoidbugs_ipv6_bug6230761_WinsockIPv6.h"

/* java.nio.channels.SelectionKey の OP_READ, OP_WRITE */
#define OP_READ 1
#define OP_WRITE 4

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    WSADATA wsaData;
    if (WSAStartup(MAKEWORD(2, 2), &wsaData) != 0) {
        return JNI_ERR;
    }
    return JNI_VERSION_1_6;
}

/* 16バイトのアドレスとポートから sockaddr_in6 を作る */
static void toSockaddr(JNIEnv *env, struct sockaddr_in6 *sa, jint port, jbyteArray addr, jint scopeId)
{
    memset(sa, 0, sizeof(*sa));
    sa->sin6_family = AF_INET6;
    sa->sin6_port = htons((u_short)port);
    sa->sin6_scope_id = scopeId;
    (*env)->GetByteArrayRegion(env, addr, 0, 16, (jbyte *)sa->sin6_addr.s6_addr);
}

JNIEXPORT jint JNICALL Java_jp_zallatro_avoidbugs_ipv6_bug6230761_WinsockIPv6_createSocket
  (JNIEnv *env, jclass cls, jint sockType, jint protoType)
{
    SOCKET s = socket(AF_INET6, sockType, protoType);
    return s == INVALID_SOCKET ? -1 : (jint)s;
}

JNIEXPORT jint JNICALL Java_jp_zallatro_avoidbugs_ipv6_bug6230761_WinsockIPv6_bind
  (JNIEnv *env, jclass cls, jint s, jint port, jbyteArray addr, jint scopeId)
{
    struct sockaddr_in6 sa;
    toSockaddr(env, &sa, port, addr, scopeId);
    return bind((SOCKET)s, (struct sockaddr *)&sa, sizeof(sa));
}

JNIEXPORT jint JNICALL Java_jp_zallatro_avoidbugs_ipv6_bug6230761_WinsockIPv6_connect
  (JNIEnv *env, jclass cls, jint s, jint port, jbyteArray addr)
{
    struct sockaddr_in6 sa;
    toSockaddr(env, &sa, port, addr, 0);
    return connect((SOCKET)s, (struct sockaddr *)&sa, sizeof(sa));
}

/* data が null なら空のデータグラムを送る。 */
JNIEXPORT jint JNICALL Java_jp_zallatro_avoidbugs_ipv6_bug6230761_WinsockIPv6_sendto
  (JNIEnv *env, jclass cls, jint s, jint port, jbyteArray addr, jint scopeId, jbyteArray data)
{
    struct sockaddr_in6 sa;
    jsize len = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
    char *buf = malloc(len + 1);
    int result;
    toSockaddr(env, &sa, port, addr, scopeId);
    if (len > 0) {
        (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)buf);
    }
    result = sendto((SOCKET)s, buf, len, 0, (struct sockaddr *)&sa, sizeof(sa));
    free(buf);
    return result;
}

/* data へ受信し、送信元を bean の address, port, scopeId へ書く */
JNIEXPORT jint JNICALL Java_jp_zallatro_avoidbugs_ipv6_bug6230761_WinsockIPv6_recvfrom
  (JNIEnv *env, jclass cls, jint s, jobject bean, jbyteArray data)
{
    struct sockaddr_in6 from;
    socklen_t fromlen = sizeof(from);
    jsize len = (*env)->GetArrayLength(env, data);
    char *buf = malloc(len + 1);
    int result = recvfrom((SOCKET)s, buf, len, 0, (struct sockaddr *)&from, &fromlen);
    if (result != SOCKET_ERROR) {
        jclass beanClass = (*env)->GetObjectClass(env, bean);
        jobject address = (*env)->GetObjectField(env, bean, (*env)->GetFieldID(env, beanClass, "address", "[B"));
        (*env)->SetByteArrayRegion(env, data, 0, result, (jbyte *)buf);
        (*env)->SetByteArrayRegion(env, address, 0, 16, (jbyte *)from.sin6_addr.s6_addr);
        (*env)->SetIntField(env, bean, (*env)->GetFieldID(env, beanClass, "port", "I"), ntohs(from.sin6_port));
        (*env)->SetIntField(env, bean, (*env)->GetFieldID(env, beanClass, "scopeId", "I"), (jint)from.sin6_scope_id);
    }
    free(buf);
    return result;
}

/*
 * ops の関心操作 (OP_READ, OP_WRITE) で select し、ops を準備完了の操作で上書きする。
 * timeout はミリ秒。-1 は無期限に待ち、0 は待たない。
 */
JNIEXPORT jint JNICALL Java_jp_zallatro_avoidbugs_ipv6_bug6230761_WinsockIPv6_select
  (JNIEnv *env, jclass cls, jintArray fds, jintArray ops, jint timeout)
{
    jsize n = (*env)->GetArrayLength(env, fds);
    jint *fdArr = (*env)->GetIntArrayElements(env, fds, NULL);
    jint *opsArr = (*env)->GetIntArrayElements(env, ops, NULL);
    fd_set readfds, writefds;
    struct timeval tv, *ptv = NULL;
    int nfds = 0, result, i;

    FD_ZERO(&readfds);
    FD_ZERO(&writefds);
    for (i = 0; i < n; i++) {
        if (opsArr[i] & OP_READ) {
            FD_SET((SOCKET)fdArr[i], &readfds);
        }
        if (opsArr[i] & OP_WRITE) {
            FD_SET((SOCKET)fdArr[i], &writefds);
        }
        /* Windows は第1引数を無視する */
        if (fdArr[i] + 1 > nfds) {
            nfds = fdArr[i] + 1;
        }
    }
    if (timeout >= 0) {
        tv.tv_sec = timeout / 1000;
        tv.tv_usec = (timeout % 1000) * 1000;
        ptv = &tv;
    }
    result = select(nfds, &readfds, &writefds, NULL, ptv);
    for (i = 0; i < n; i++) {
        jint ready = 0;
        if (result > 0 && (opsArr[i] & OP_READ) && FD_ISSET((SOCKET)fdArr[i], &readfds)) {
            ready |= OP_READ;
        }
        if (result > 0 && (opsArr[i] & OP_WRITE) && FD_ISSET((SOCKET)fdArr[i], &writefds)) {
            ready |= OP_WRITE;
        }
        opsArr[i] = ready;
    }
    (*env)->ReleaseIntArrayElements(env, fds, fdArr, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, ops, opsArr, 0);
    return result;
}

JNIEXPORT jint JNICALL Java_jp_zallatro_avoidbugs_ipv6_bug6230761_WinsockIPv6_setsockopt
  (JNIEnv *env, jclass cls, jint s, jint level, jint optname, jint optval)
{
    int val = optval;
    return setsockopt((SOCKET)s, level, optname, (const char *)&val, sizeof(val));
}

/* 値を返す。失敗時は -1 */
JNIEXPORT jint JNICALL Java_jp_zallatro_avoidbugs_ipv6_bug6230761_WinsockIPv6_getsockopt
  (JNIEnv *env, jclass cls, jint s, jint level, jint optname)
{
    int val = 0;
    socklen_t len = sizeof(val);
    if (getsockopt((SOCKET)s, level, optname, (char *)&val, &len) == SOCKET_ERROR) {
        return -1;
    }
    return val;
}

/* mode が 0 ならブロッキング、0 以外なら非ブロッキング */
JNIEXPORT jint JNICALL Java_jp_zallatro_avoidbugs_ipv6_bug6230761_WinsockIPv6_blocking
  (JNIEnv *env, jclass cls, jint s, jint mode)
{
    u_long arg = (u_long)mode;
    return ioctlsocket((SOCKET)s, FIONBIO, &arg);
}

JNIEXPORT jint JNICALL Java_jp_zallatro_avoidbugs_ipv6_bug6230761_WinsockIPv6_closesocket
  (JNIEnv *env, jclass cls, jint s)
{
    return closesocket((SOCKET)s);
}
