/*
 * Stand-in for the Windows host on Linux, not the Windows SDK header: the Winsock 2 names that
 * bug6230761.c uses, over POSIX sockets.
 */
#ifndef STUB_WINSOCK2_H
#define STUB_WINSOCK2_H

#include <sys/types.h>
#include <sys/socket.h>
#include <sys/select.h>
#include <sys/ioctl.h>
#include <netinet/in.h>
#include <arpa/inet.h>
#include <unistd.h>
#include "windows.h"

typedef int SOCKET;
typedef struct {
    WORD wVersion;
} WSADATA;

#define INVALID_SOCKET (-1)
#define SOCKET_ERROR (-1)
#define MAKEWORD(low, high) ((WORD)(((high) << 8) | (low)))

/* POSIX sockets need no start-up. */
static inline int WSAStartup(WORD version, WSADATA *data)
{
    data->wVersion = version;
    return 0;
}

static inline int closesocket(SOCKET s)
{
    return close(s);
}

static inline int ioctlsocket(SOCKET s, long cmd, u_long *argp)
{
    int arg = (int)*argp;
    return ioctl(s, cmd, &arg);
}

/* Winsock's SOL_SOCKET level (0xffff) and its option numbers, as the Java code passes them, to Linux's. */
static inline void ws2_option(int *level, int *optname)
{
    if (*level != 0xffff) {
        return;
    }
    *level = SOL_SOCKET;
    switch (*optname) {
    case 0x0004: *optname = SO_REUSEADDR; break;
    case 0x1001: *optname = SO_SNDBUF; break;
    case 0x1002: *optname = SO_RCVBUF; break;
    }
}

static inline int ws2_setsockopt(SOCKET s, int level, int optname, const char *optval, socklen_t optlen)
{
    ws2_option(&level, &optname);
    return setsockopt(s, level, optname, optval, optlen);
}

static inline int ws2_getsockopt(SOCKET s, int level, int optname, char *optval, socklen_t *optlen)
{
    ws2_option(&level, &optname);
    return getsockopt(s, level, optname, optval, optlen);
}

#define setsockopt ws2_setsockopt
#define getsockopt ws2_getsockopt

#endif
