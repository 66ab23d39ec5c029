/*
 * The native serial port under com.ellevio.lib.system.jcomm.JSerialPort: a raw 8N1 tty with no
 * flow control. Reads never block for long and return 0 when nothing has arrived.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <poll.h>
#include <string.h>
#include <sys/ioctl.h>
#include <termios.h>
#include <unistd.h>

#define FN(name) Java_com_ellevio_lib_system_jcomm_JSerialPort_##name

/* The port opened last, which nativeAvailableData answers for. */
static int g_fd = -1;

static void throw_io(JNIEnv *env, const char *what)
{
    char msg[256];
    snprintf(msg, sizeof(msg), "%s: %s", what, strerror(errno));
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), msg);
}

static jfieldID fd_field(JNIEnv *env)
{
    return (*env)->GetFieldID(env, (*env)->FindClass(env, "java/io/FileDescriptor"), "fd", "I");
}

static int get_fd(JNIEnv *env, jobject descriptor)
{
    int fd = descriptor ? (*env)->GetIntField(env, descriptor, fd_field(env)) : -1;
    if (fd < 0) {
        errno = EBADF;
        throw_io(env, "port not open");
    }
    return fd;
}

static speed_t to_speed(int baud)
{
    switch (baud) {
    case 9600: return B9600;
    case 19200: return B19200;
    case 38400: return B38400;
    case 57600: return B57600;
    case 230400: return B230400;
    case 460800: return B460800;
    case 921600: return B921600;
    default: return B115200;
    }
}

JNIEXPORT jobject JNICALL FN(nativeOpen)(JNIEnv *env, jclass cls, jstring path, jint baud)
{
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = open(name, O_RDWR | O_NOCTTY | O_NONBLOCK);
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (fd < 0) {
        throw_io(env, "open");
        return NULL;
    }

    struct termios tio;
    if (tcgetattr(fd, &tio) == 0) {
        cfmakeraw(&tio);
        tio.c_cflag |= CLOCAL | CREAD;
        tio.c_cflag &= ~(CSTOPB | PARENB | CRTSCTS);
        tio.c_iflag &= ~(IXON | IXOFF | IXANY);
        tio.c_cc[VMIN] = 0;
        tio.c_cc[VTIME] = 0;
        cfsetispeed(&tio, to_speed(baud));
        cfsetospeed(&tio, to_speed(baud));
        tcsetattr(fd, TCSANOW, &tio);
    }

    jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    jobject descriptor = (*env)->NewObject(env, fdClass, (*env)->GetMethodID(env, fdClass, "<init>", "()V"));
    (*env)->SetIntField(env, descriptor, fd_field(env), fd);
    g_fd = fd;
    return descriptor;
}

JNIEXPORT jint JNICALL FN(nativeAvailableData)(JNIEnv *env, jclass cls)
{
    int count = 0;
    if (g_fd < 0 || ioctl(g_fd, FIONREAD, &count) < 0) {
        return -1;
    }
    return count;
}

/* Waits briefly for data, then reads until size bytes or a short gap. */
static jint read_fd(JNIEnv *env, jobject descriptor, jbyte *data, jint size)
{
    int fd = get_fd(env, descriptor);
    if (fd < 0 || size <= 0) {
        return 0;
    }
    jint count = 0;
    int wait = 10;
    while (count < size) {
        struct pollfd pfd = { fd, POLLIN, 0 };
        if (poll(&pfd, 1, wait) <= 0) {
            break;
        }
        ssize_t n = read(fd, data + count, size - count);
        if (n < 0 && errno != EAGAIN && errno != EINTR) {
            throw_io(env, "read");
            return 0;
        }
        if (n == 0) {
            break; /* the other end hung up */
        }
        if (n > 0) {
            count += n;
        }
        wait = 20;
    }
    return count;
}

static void write_fd(JNIEnv *env, jobject descriptor, jbyte *data, jint size)
{
    int fd = get_fd(env, descriptor);
    jint done = 0;
    while (fd >= 0 && done < size) {
        ssize_t n = write(fd, data + done, size - done);
        if (n < 0) {
            if (errno != EAGAIN && errno != EINTR) {
                throw_io(env, "write");
                return;
            }
            struct pollfd pfd = { fd, POLLOUT, 0 };
            poll(&pfd, 1, 10);
            continue;
        }
        done += n;
    }
}

JNIEXPORT jint JNICALL FN(nativeReadDirect)(JNIEnv *env, jclass cls, jobject fd, jobject data, jint size)
{
    return read_fd(env, fd, (*env)->GetDirectBufferAddress(env, data), size);
}

JNIEXPORT jint JNICALL FN(nativeReadDirectOffset)(JNIEnv *env, jclass cls, jobject fd, jobject data, jint offset, jint size)
{
    return read_fd(env, fd, (jbyte *) (*env)->GetDirectBufferAddress(env, data) + offset, size);
}

JNIEXPORT jint JNICALL FN(nativeReadArrayOffset)(JNIEnv *env, jclass cls, jobject fd, jbyteArray data, jint offset, jint size)
{
    jbyte *buffer = (*env)->GetByteArrayElements(env, data, NULL);
    jint count = read_fd(env, fd, buffer + offset, size);
    (*env)->ReleaseByteArrayElements(env, data, buffer, 0);
    return count;
}

JNIEXPORT jint JNICALL FN(nativeReadArray)(JNIEnv *env, jclass cls, jobject fd, jbyteArray data, jint size)
{
    return FN(nativeReadArrayOffset)(env, cls, fd, data, 0, size);
}

JNIEXPORT void JNICALL FN(nativeWriteDirect)(JNIEnv *env, jclass cls, jobject fd, jobject data, jint offset, jint size)
{
    write_fd(env, fd, (jbyte *) (*env)->GetDirectBufferAddress(env, data) + offset, size);
}

JNIEXPORT void JNICALL FN(nativeWriteArray)(JNIEnv *env, jclass cls, jobject fd, jbyteArray data, jint offset, jint size)
{
    jbyte *buffer = (*env)->GetByteArrayElements(env, data, NULL);
    write_fd(env, fd, buffer + offset, size);
    (*env)->ReleaseByteArrayElements(env, data, buffer, JNI_ABORT);
}

JNIEXPORT void JNICALL FN(nativeSendBreak)(JNIEnv *env, jclass cls, jobject descriptor)
{
    if (descriptor) {
        tcsendbreak((*env)->GetIntField(env, descriptor, fd_field(env)), 0);
    }
}

/* Lets written bytes go out, then drops unread input. */
JNIEXPORT void JNICALL FN(nativeFlush)(JNIEnv *env, jclass cls, jobject descriptor)
{
    if (descriptor) {
        int fd = (*env)->GetIntField(env, descriptor, fd_field(env));
        tcdrain(fd);
        tcflush(fd, TCIFLUSH);
    }
}

JNIEXPORT void JNICALL FN(nativeClose)(JNIEnv *env, jclass cls, jobject descriptor)
{
    if (descriptor) {
        int fd = (*env)->GetIntField(env, descriptor, fd_field(env));
        if (fd >= 0) {
            close(fd);
        }
        if (fd == g_fd) {
            g_fd = -1;
        }
        (*env)->SetIntField(env, descriptor, fd_field(env), -1);
    }
}
