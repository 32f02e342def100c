/*
 * Stand-in for the Windows host on Linux, not the Windows SDK header:
 * sockaddr_in6 and socklen_t, which POSIX's own headers hold.
 */
#ifndef STUB_WS2TCPIP_H
#define STUB_WS2TCPIP_H

#include <sys/socket.h>
#include <netinet/in.h>

#endif
