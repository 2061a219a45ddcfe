/*
 * libJeusNet: the native part of jeus.util.net. Unix-domain ("pipe") sockets for PipeSocketImpl,
 * PipeInputStream and PipeOutputStream, and the passing of socket descriptors between processes
 * for JeusTransceiver and JeusTransSocket.
 *
 * A descriptor travels as a 64-byte message (struct fdmsg). Over a Unix-domain transport the
 * descriptor rides on the message itself (SCM_RIGHTS). Linux passes descriptors only over
 * Unix-domain sockets, so over a TCP transport the message names a one-shot abstract-namespace
 * socket on which the sender waits (at most SIDE_WAIT_MS) for the receiver to fetch the
 * descriptor; nothing travels back on the transport.
 */
#define _GNU_SOURCE
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <stddef.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <netinet/in.h>
#include <arpa/inet.h>
#include <unistd.h>
#include <jni.h>

#include "jeus_util_net_PipeSocketImpl.h"
#include "jeus_util_net_PipeInputStream.h"
#include "jeus_util_net_PipeOutputStream.h"
#include "jeus_util_net_JeusTransceiver.h"
#include "jeus_util_net_JeusTransSocket.h"

#define FDMSG_MAGIC 0x4a464431 /* "JFD1" */
#define SIDE_WAIT_MS 10000

struct fdmsg {
    int32_t magic;
    int32_t key;        /* the sender's key: the receiver's listener key, or a port */
    int32_t remotePort; /* the peer port of the passed socket */
    int32_t isPipe;     /* 1 when the passed socket is a Unix-domain socket */
    char side[48];      /* abstract socket name of the side channel, empty over a pipe */
};

static void throwNew(JNIEnv *env, const char *cls, const char *msg) {
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL) {
        (*env)->ThrowNew(env, c, msg);
    }
}

static void throwErrno(JNIEnv *env, const char *cls, const char *what) {
    char buf[256];
    snprintf(buf, sizeof(buf), "%s: %s", what, strerror(errno));
    throwNew(env, cls, buf);
}

static int isUnixSocket(int fd) {
    struct sockaddr_storage sa;
    socklen_t len = sizeof(sa);
    if (getsockname(fd, (struct sockaddr *) &sa, &len) < 0) {
        return 0;
    }
    return sa.ss_family == AF_UNIX;
}

/* The peer's TCP port: 0 when it cannot be read (a client that has already reset), -1 for a socket with no port. */
static int peerPort(int fd) {
    struct sockaddr_storage sa;
    socklen_t len = sizeof(sa);
    if (getpeername(fd, (struct sockaddr *) &sa, &len) < 0) {
        return 0;
    }
    if (sa.ss_family == AF_INET) {
        return ntohs(((struct sockaddr_in *) &sa)->sin_port);
    }
    if (sa.ss_family == AF_INET6) {
        return ntohs(((struct sockaddr_in6 *) &sa)->sin6_port);
    }
    return -1;
}

/* Waits until fd is ready for events; 0 on timeout, -1 on error. A negative timeout waits forever. */
static int waitFor(int fd, short events, int timeout) {
    struct pollfd p;
    int r;
    p.fd = fd;
    p.events = events;
    do {
        r = poll(&p, 1, timeout);
    } while (r < 0 && errno == EINTR);
    return r;
}

/* Writes all len bytes, also on a non-blocking descriptor. 0 or -1. */
static int writeFully(int fd, const char *buf, size_t len) {
    while (len > 0) {
        ssize_t n = send(fd, buf, len, MSG_NOSIGNAL);
        if (n < 0) {
            if (errno == EINTR) {
                continue;
            }
            if ((errno == EAGAIN || errno == EWOULDBLOCK) && waitFor(fd, POLLOUT, -1) > 0) {
                continue;
            }
            return -1;
        }
        buf += n;
        len -= (size_t) n;
    }
    return 0;
}

/* Reads exactly len bytes. len on success, 0 at the end of the stream, -1 on error. */
static ssize_t readFully(int fd, char *buf, size_t len) {
    size_t got = 0;
    while (got < len) {
        ssize_t n = recv(fd, buf + got, len - got, 0);
        if (n == 0) {
            return 0;
        }
        if (n < 0) {
            if (errno == EINTR) {
                continue;
            }
            if ((errno == EAGAIN || errno == EWOULDBLOCK) && waitFor(fd, POLLIN, -1) > 0) {
                continue;
            }
            return -1;
        }
        got += (size_t) n;
    }
    return (ssize_t) len;
}

/* Sends buf with fdToSend attached (SCM_RIGHTS) over a Unix-domain socket. 0 or -1. */
static int sendWithFd(int sock, const char *buf, size_t len, int fdToSend) {
    struct msghdr msg;
    struct iovec iov;
    char control[CMSG_SPACE(sizeof(int))];
    struct cmsghdr *cmsg;
    ssize_t n;

    memset(&msg, 0, sizeof(msg));
    memset(control, 0, sizeof(control));
    iov.iov_base = (void *) buf;
    iov.iov_len = len;
    msg.msg_iov = &iov;
    msg.msg_iovlen = 1;
    msg.msg_control = control;
    msg.msg_controllen = sizeof(control);
    cmsg = CMSG_FIRSTHDR(&msg);
    cmsg->cmsg_level = SOL_SOCKET;
    cmsg->cmsg_type = SCM_RIGHTS;
    cmsg->cmsg_len = CMSG_LEN(sizeof(int));
    memcpy(CMSG_DATA(cmsg), &fdToSend, sizeof(int));
    do {
        n = sendmsg(sock, &msg, MSG_NOSIGNAL);
    } while (n < 0 && errno == EINTR);
    if (n < 0) {
        return -1;
    }
    /* the descriptor went with the first byte; the rest of the message follows plainly */
    return writeFully(sock, buf + n, len - (size_t) n);
}

/*
 * Receives len bytes over a Unix-domain socket and the descriptor attached to them.
 * len on success, 0 at the end of the stream, -1 on error; *fdOut is -1 when none came.
 */
static ssize_t recvWithFd(int sock, char *buf, size_t len, int *fdOut) {
    struct msghdr msg;
    struct iovec iov;
    char control[CMSG_SPACE(sizeof(int))];
    struct cmsghdr *cmsg;
    ssize_t n;

    *fdOut = -1;
    memset(&msg, 0, sizeof(msg));
    iov.iov_base = buf;
    iov.iov_len = len;
    msg.msg_iov = &iov;
    msg.msg_iovlen = 1;
    msg.msg_control = control;
    msg.msg_controllen = sizeof(control);
    do {
        n = recvmsg(sock, &msg, MSG_CMSG_CLOEXEC);
    } while (n < 0 && errno == EINTR);
    if (n <= 0) {
        return n;
    }
    for (cmsg = CMSG_FIRSTHDR(&msg); cmsg != NULL; cmsg = CMSG_NXTHDR(&msg, cmsg)) {
        if (cmsg->cmsg_level == SOL_SOCKET && cmsg->cmsg_type == SCM_RIGHTS) {
            memcpy(fdOut, CMSG_DATA(cmsg), sizeof(int));
        }
    }
    if ((size_t) n < len) {
        ssize_t rest = readFully(sock, buf + n, len - (size_t) n);
        if (rest <= 0) {
            if (*fdOut >= 0) {
                close(*fdOut);
                *fdOut = -1;
            }
            return rest;
        }
    }
    return (ssize_t) len;
}

static socklen_t abstractAddress(struct sockaddr_un *sa, const char *name) {
    memset(sa, 0, sizeof(*sa));
    sa->sun_family = AF_UNIX;
    strncpy(sa->sun_path + 1, name, sizeof(sa->sun_path) - 2);
    return (socklen_t) (offsetof(struct sockaddr_un, sun_path) + 1 + strlen(name));
}

/*
 * Sends fdToSend with key over the transport. 0 on success, -1 when the side channel cannot be
 * set up, -2 when sending fails.
 */
static int sendDescriptor(int transport, int fdToSend, int key) {
    static int sequence = 0;
    struct fdmsg m;
    struct sockaddr_un sa;
    socklen_t salen;
    int side, conn, result;

    memset(&m, 0, sizeof(m));
    m.magic = (int32_t) htonl(FDMSG_MAGIC);
    m.key = (int32_t) htonl((uint32_t) key);
    m.remotePort = (int32_t) htonl((uint32_t) peerPort(fdToSend));
    m.isPipe = (int32_t) htonl((uint32_t) isUnixSocket(fdToSend));

    if (isUnixSocket(transport)) {
        return sendWithFd(transport, (const char *) &m, sizeof(m), fdToSend) < 0 ? -2 : 0;
    }

    snprintf(m.side, sizeof(m.side), "jeus-fd-%d-%d-%ld", (int) getpid(),
             __sync_add_and_fetch(&sequence, 1), random());
    side = socket(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0);
    if (side < 0) {
        return -1;
    }
    salen = abstractAddress(&sa, m.side);
    if (bind(side, (struct sockaddr *) &sa, salen) < 0 || listen(side, 1) < 0) {
        close(side);
        return -1;
    }
    result = -2;
    if (writeFully(transport, (const char *) &m, sizeof(m)) == 0 && waitFor(side, POLLIN, SIDE_WAIT_MS) > 0) {
        conn = accept(side, NULL, NULL);
        if (conn >= 0) {
            char one = 1;
            result = sendWithFd(conn, &one, 1, fdToSend) < 0 ? -2 : 0;
            close(conn);
        }
    }
    close(side);
    return result;
}

/*
 * Receives a descriptor and its message over the transport. 0 on success, -1 when the transport
 * is closed, -2 on a receive error, -3 on a message that is not ours, -4 when the descriptor
 * cannot be fetched.
 */
static int receiveDescriptor(int transport, struct fdmsg *m, int *fdOut) {
    ssize_t n;
    *fdOut = -1;
    if (isUnixSocket(transport)) {
        n = recvWithFd(transport, (char *) m, sizeof(*m), fdOut);
    } else {
        n = readFully(transport, (char *) m, sizeof(*m));
    }
    if (n == 0) {
        return -1;
    }
    if (n < 0) {
        return errno == EAGAIN ? -10 : -2;
    }
    if ((uint32_t) ntohl((uint32_t) m->magic) != FDMSG_MAGIC) {
        if (*fdOut >= 0) {
            close(*fdOut);
        }
        return -3;
    }
    if (*fdOut < 0 && m->side[0] != '\0') {
        struct sockaddr_un sa;
        char one;
        int side = socket(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0);
        m->side[sizeof(m->side) - 1] = '\0';
        if (side >= 0) {
            socklen_t salen = abstractAddress(&sa, m->side);
            if (connect(side, (struct sockaddr *) &sa, salen) == 0) {
                recvWithFd(side, &one, 1, fdOut);
            }
            close(side);
        }
    }
    return *fdOut < 0 ? -4 : 0;
}

/* ---- PipeSocketImpl ---- */

static int unixAddress(JNIEnv *env, jstring path, struct sockaddr_un *sa) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int ok;
    if (p == NULL) {
        return 0;
    }
    memset(sa, 0, sizeof(*sa));
    sa->sun_family = AF_UNIX;
    ok = strlen(p) < sizeof(sa->sun_path);
    if (ok) {
        strcpy(sa->sun_path, p);
    } else {
        errno = ENAMETOOLONG;
    }
    (*env)->ReleaseStringUTFChars(env, path, p);
    return ok;
}

JNIEXPORT jint JNICALL Java_jeus_util_net_PipeSocketImpl_pipeConnect(JNIEnv *env, jobject self, jstring path) {
    struct sockaddr_un sa;
    int fd, r;
    if (!unixAddress(env, path, &sa)) {
        return -1;
    }
    fd = socket(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0);
    if (fd < 0) {
        return -1;
    }
    do {
        r = connect(fd, (struct sockaddr *) &sa, sizeof(sa));
    } while (r < 0 && errno == EINTR);
    if (r < 0) {
        close(fd);
        return -1;
    }
    return fd;
}

JNIEXPORT jint JNICALL Java_jeus_util_net_PipeSocketImpl_pipeListen(JNIEnv *env, jobject self, jstring path, jint backlog) {
    struct sockaddr_un sa;
    int fd;
    if (!unixAddress(env, path, &sa)) {
        return -1;
    }
    unlink(sa.sun_path); /* a stale socket file of an earlier process */
    fd = socket(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0);
    if (fd < 0) {
        return -1;
    }
    if (bind(fd, (struct sockaddr *) &sa, sizeof(sa)) < 0 || listen(fd, backlog) < 0) {
        close(fd);
        return -1;
    }
    return fd;
}

JNIEXPORT jint JNICALL Java_jeus_util_net_PipeSocketImpl_pipeAccept(JNIEnv *env, jobject self, jint fd) {
    int c;
    do {
        c = accept4(fd, NULL, NULL, SOCK_CLOEXEC);
    } while (c < 0 && errno == EINTR);
    return c;
}

JNIEXPORT void JNICALL Java_jeus_util_net_PipeSocketImpl_pipeClose(JNIEnv *env, jobject self, jint fd) {
    /* shutdown wakes a thread blocked in accept or read on the descriptor */
    shutdown(fd, SHUT_RDWR);
    if (close(fd) < 0) {
        throwErrno(env, "java/io/IOException", "pipe close");
    }
}

JNIEXPORT void JNICALL Java_jeus_util_net_PipeSocketImpl_setsockopt(JNIEnv *env, jobject self, jint fd, jint opt, jobject arg) {
    jclass integer = (*env)->FindClass(env, "java/lang/Integer");
    jint value;
    if (opt != 4097) { /* SocketOptions.SO_SNDBUF */
        throwNew(env, "java/net/SocketException", "unsupported pipe socket option");
        return;
    }
    value = (*env)->CallIntMethod(env, arg, (*env)->GetMethodID(env, integer, "intValue", "()I"));
    if (setsockopt(fd, SOL_SOCKET, SO_SNDBUF, &value, sizeof(value)) < 0) {
        throwErrno(env, "java/net/SocketException", "setsockopt");
    }
}

JNIEXPORT jobject JNICALL Java_jeus_util_net_PipeSocketImpl_getsockopt(JNIEnv *env, jobject self, jint fd, jint opt) {
    jclass integer = (*env)->FindClass(env, "java/lang/Integer");
    int value = 0;
    socklen_t len = sizeof(value);
    if (opt != 4097) {
        throwNew(env, "java/net/SocketException", "unsupported pipe socket option");
        return NULL;
    }
    if (getsockopt(fd, SOL_SOCKET, SO_SNDBUF, &value, &len) < 0) {
        throwErrno(env, "java/net/SocketException", "getsockopt");
        return NULL;
    }
    return (*env)->CallStaticObjectMethod(env, integer,
            (*env)->GetStaticMethodID(env, integer, "valueOf", "(I)Ljava/lang/Integer;"), (jint) value);
}

JNIEXPORT jboolean JNICALL Java_jeus_util_net_PipeSocketImpl_isBigEndian(JNIEnv *env, jclass cls) {
    uint16_t one = 1;
    return *(uint8_t *) &one == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_jeus_util_net_PipeSocketImpl_getenv(JNIEnv *env, jclass cls, jstring key) {
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    const char *v;
    if (k == NULL) {
        return NULL;
    }
    v = getenv(k);
    (*env)->ReleaseStringUTFChars(env, key, k);
    return v == NULL ? NULL : (*env)->NewStringUTF(env, v);
}

/* ---- PipeInputStream / PipeOutputStream ---- */

JNIEXPORT jint JNICALL Java_jeus_util_net_PipeInputStream_read0(JNIEnv *env, jobject self, jint fd, jbyteArray b,
                                                                 jint off, jint len, jint timeout) {
    char buf[8192];
    ssize_t n;
    int ready;
    if (len > (jint) sizeof(buf)) {
        len = sizeof(buf);
    }
    ready = waitFor(fd, POLLIN, timeout > 0 ? timeout : -1);
    if (ready == 0) {
        return -2;
    }
    do {
        n = read(fd, buf, (size_t) len);
    } while (n < 0 && errno == EINTR);
    if (n < 0 || ready < 0) {
        throwErrno(env, "java/io/IOException", "pipe read");
        return -1;
    }
    if (n == 0) {
        return -1;
    }
    (*env)->SetByteArrayRegion(env, b, off, (jsize) n, (jbyte *) buf);
    return (jint) n;
}

JNIEXPORT void JNICALL Java_jeus_util_net_PipeOutputStream_write0(JNIEnv *env, jobject self, jint fd, jbyteArray b,
                                                                  jint off, jint len) {
    char buf[8192];
    while (len > 0) {
        jint chunk = len > (jint) sizeof(buf) ? (jint) sizeof(buf) : len;
        (*env)->GetByteArrayRegion(env, b, off, chunk, (jbyte *) buf);
        if (writeFully(fd, buf, (size_t) chunk) < 0) {
            throwErrno(env, "java/io/IOException", "pipe write");
            return;
        }
        off += chunk;
        len -= chunk;
    }
}

/* ---- JeusTransceiver ---- */

static jfieldID newFdID, localPortID, remotePortID, isPipeID;

JNIEXPORT void JNICALL Java_jeus_util_net_JeusTransceiver_initJeusTransceiver0(JNIEnv *env, jclass cls) {
    newFdID = (*env)->GetFieldID(env, cls, "newFd", "I");
    localPortID = (*env)->GetFieldID(env, cls, "localPort", "I");
    remotePortID = (*env)->GetFieldID(env, cls, "remotePort", "I");
    isPipeID = (*env)->GetFieldID(env, cls, "isPipe", "I");
}

JNIEXPORT jint JNICALL Java_jeus_util_net_JeusTransceiver_sendFdTo0(JNIEnv *env, jobject self, jint transport, jint pid,
                                                                    jint fdToSend, jint key, jint local, jint tp,
                                                                    jint isChannel) {
    int pair[2];
    int r = sendDescriptor(transport, fdToSend, key);
    /*
     * The JDK shuts down the output of a connected java.net.Socket when it is closed, which would
     * end the connection for the receiver too; so the sender's descriptor of a sent Socket is
     * pointed at a closed socket, and closing the sender's copy lets the connection go.
     */
    if (r == 0 && !isChannel && socketpair(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0, pair) == 0) {
        dup3(pair[0], fdToSend, O_CLOEXEC);
        close(pair[0]);
        close(pair[1]);
    }
    return r;
}

JNIEXPORT jint JNICALL Java_jeus_util_net_JeusTransceiver_recvFdFrom0(JNIEnv *env, jobject self, jint transport) {
    struct fdmsg m;
    int fd;
    int r = receiveDescriptor(transport, &m, &fd);
    if (r < 0) {
        return r;
    }
    (*env)->SetIntField(env, self, newFdID, fd);
    (*env)->SetIntField(env, self, localPortID, (jint) ntohl((uint32_t) m.key));
    (*env)->SetIntField(env, self, remotePortID, (jint) ntohl((uint32_t) m.remotePort));
    (*env)->SetIntField(env, self, isPipeID, (jint) ntohl((uint32_t) m.isPipe));
    return 0;
}

/* ---- JeusTransSocket ---- */

static jfieldID socketImplID, fdValueID;
static jmethodID getFileDescriptorID;

JNIEXPORT void JNICALL Java_jeus_util_net_JeusTransSocket_initProto0(JNIEnv *env, jclass cls, jint jdkver) {
    socketImplID = (*env)->GetFieldID(env, (*env)->FindClass(env, "java/net/Socket"), "impl", "Ljava/net/SocketImpl;");
    getFileDescriptorID = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/net/SocketImpl"),
                                              "getFileDescriptor", "()Ljava/io/FileDescriptor;");
    fdValueID = (*env)->GetFieldID(env, (*env)->FindClass(env, "java/io/FileDescriptor"), "fd", "I");
}

/* The descriptor number of a java.net.Socket, through its impl; -1 with a SocketException when it has none. */
JNIEXPORT jint JNICALL Java_jeus_util_net_JeusTransSocket_getfd(JNIEnv *env, jclass cls, jobject sock) {
    jobject impl = (*env)->GetObjectField(env, sock, socketImplID);
    jobject fdObj = impl == NULL ? NULL : (*env)->CallObjectMethod(env, impl, getFileDescriptorID);
    jint fd = fdObj == NULL ? -1 : (*env)->GetIntField(env, fdObj, fdValueID);
    if (fd < 0 && !(*env)->ExceptionCheck(env)) {
        throwNew(env, "java/net/SocketException", "socket has no descriptor");
    }
    return fd;
}

JNIEXPORT jobject JNICALL Java_jeus_util_net_JeusTransSocket_getSocketImpl0(JNIEnv *env, jobject self, jobject sock) {
    return (*env)->GetObjectField(env, sock, socketImplID);
}

/* Sends descriptor fd over this socket's own connection. */
JNIEXPORT jint JNICALL Java_jeus_util_net_JeusTransSocket_sendfd0(JNIEnv *env, jobject self, jint fd, jint pid) {
    jint own = Java_jeus_util_net_JeusTransSocket_getfd(env, NULL, self);
    return own < 0 ? -2 : sendDescriptor(own, fd, 0);
}

/* Receives a descriptor over this socket's connection; from then on this socket is the passed one. */
JNIEXPORT jint JNICALL Java_jeus_util_net_JeusTransSocket_recvfd0(JNIEnv *env, jobject self, jint pid) {
    struct fdmsg m;
    int fd, r;
    jint own = Java_jeus_util_net_JeusTransSocket_getfd(env, NULL, self);
    if (own < 0) {
        return -2;
    }
    r = receiveDescriptor(own, &m, &fd);
    if (r < 0) {
        return r;
    }
    r = dup2(fd, own) < 0 ? -2 : 0;
    close(fd);
    return r;
}
