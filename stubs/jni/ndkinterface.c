/*
 * Stand-in for the native packet library "ndkinterface" that NSVPN loads. A whole packet engine
 * would outgrow NSVPN, so this only filters DNS: an IPv4/UDP query to port 53 with one question
 * read from the tunnel is answered from NSVPN.cacheGet, else from NSVPN.getRedirectForDomain,
 * whose address is then kept with NSVPN.cacheSet. A name with no address gets an answer with no
 * address (there is no upstream resolver here). Other packets are dropped. The rate limit is
 * only stored.
 *
 * It also gives the host's tunnel stand-in (net.landera.host.Tunnel) its datagram socket pair.
 */
#include <jni.h>
#include <string.h>
#include <stdio.h>
#include <sys/socket.h>
#include <pthread.h>
#include <unistd.h>

#define QUEUE_SIZE 64
#define MAX_PACKET 1500
#define CACHE_SECONDS 60

static unsigned char queue[QUEUE_SIZE][MAX_PACKET];
static int queue_len[QUEUE_SIZE];
static int queue_head, queue_count;
static int rate_limit;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static unsigned short checksum(const unsigned char *data, int len) {
    unsigned long sum = 0;
    for (int i = 0; i + 1 < len; i += 2) sum += (data[i] << 8) | data[i + 1];
    if (len & 1) sum += data[len - 1] << 8;
    while (sum >> 16) sum = (sum & 0xffff) + (sum >> 16);
    return (unsigned short) ~sum;
}

static void enqueue(const unsigned char *packet, int len) {
    pthread_mutex_lock(&lock);
    if (queue_count < QUEUE_SIZE) {
        int slot = (queue_head + queue_count) % QUEUE_SIZE;
        memcpy(queue[slot], packet, len);
        queue_len[slot] = len;
        queue_count++;
    }
    pthread_mutex_unlock(&lock);
}

/* Reads the question's name as dotted text; returns the offset after it, or -1. */
static int read_name(const unsigned char *dns, int len, int offset, char *name, int size) {
    int out = 0;
    while (offset < len && dns[offset] != 0) {
        int label = dns[offset++];
        if ((label & 0xc0) || offset + label > len || out + label + 1 >= size) return -1;
        if (out > 0) name[out++] = '.';
        memcpy(name + out, dns + offset, label);
        out += label;
        offset += label;
    }
    if (offset >= len || out == 0) return -1;
    name[out] = 0;
    return offset + 1;
}

/* Asks NSVPN for the address of name: its cache first, then the rules. 0 when there is none. */
static unsigned int lookup(JNIEnv *env, jclass nsvpn, const char *name) {
    jmethodID cacheGet = (*env)->GetStaticMethodID(env, nsvpn, "cacheGet", "(Ljava/lang/String;)I");
    jmethodID cacheSet = (*env)->GetStaticMethodID(env, nsvpn, "cacheSet", "(Ljava/lang/String;II)V");
    jmethodID redirect = (*env)->GetStaticMethodID(env, nsvpn, "getRedirectForDomain",
                                                   "(Ljava/lang/String;I)Ljava/lang/String;");
    jstring host = (*env)->NewStringUTF(env, name);
    jint cached = (*env)->CallStaticIntMethod(env, nsvpn, cacheGet, host);
    if (cached != -1) return (unsigned int) cached;

    unsigned int address = 0;
    jstring answer = (jstring) (*env)->CallStaticObjectMethod(env, nsvpn, redirect, host, 0);
    if (answer != NULL) {
        const char *text = (*env)->GetStringUTFChars(env, answer, NULL);
        unsigned int a, b, c, d;
        char rest;
        if (sscanf(text, "%u.%u.%u.%u%c", &a, &b, &c, &d, &rest) == 4 && a < 256 && b < 256 && c < 256 && d < 256) {
            address = (a << 24) | (b << 16) | (c << 8) | d;
            (*env)->CallStaticVoidMethod(env, nsvpn, cacheSet, host, (jint) address, CACHE_SECONDS);
        }
        (*env)->ReleaseStringUTFChars(env, answer, text);
    }
    return address;
}

JNIEXPORT void JNICALL Java_net_landera_vpn_NSVPN_ndkInit(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    queue_head = queue_count = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_net_landera_vpn_NSVPN_ndkShutdown(JNIEnv *env, jobject thiz) {
    Java_net_landera_vpn_NSVPN_ndkInit(env, thiz);
}

JNIEXPORT void JNICALL Java_net_landera_vpn_NSVPN_ndkUpdate(JNIEnv *env, jobject thiz) {
}

JNIEXPORT void JNICALL Java_net_landera_vpn_NSVPN_ndkSetRateLimit(JNIEnv *env, jobject thiz, jint limit) {
    rate_limit = limit;
}

JNIEXPORT void JNICALL Java_net_landera_vpn_NSVPN_ndkProcessPacket(JNIEnv *env, jobject thiz, jbyteArray array, jint len) {
    unsigned char in[MAX_PACKET], out[MAX_PACKET];
    char name[256];
    if (len > MAX_PACKET || len < 28) return;
    (*env)->GetByteArrayRegion(env, array, 0, len, (jbyte *) in);

    int ihl = (in[0] & 0x0f) * 4;
    if ((in[0] >> 4) != 4 || in[9] != 17 || len < ihl + 8 + 12) return;
    const unsigned char *udp = in + ihl;
    if (((udp[2] << 8) | udp[3]) != 53) return;
    const unsigned char *dns = udp + 8;
    int dns_len = len - ihl - 8;
    if ((dns[2] & 0x80) || ((dns[4] << 8) | dns[5]) != 1) return;

    int end = read_name(dns, dns_len, 12, name, sizeof(name));
    if (end < 0 || end + 4 > dns_len) return;
    int qtype = (dns[end] << 8) | dns[end + 1];
    int question_end = end + 4;

    unsigned int address = lookup(env, (*env)->GetObjectClass(env, thiz), name);
    int has_answer = address != 0 && qtype == 1;

    /* The answer: the asker's id and question, then at most one A record. */
    unsigned char *reply = out + 28;
    memcpy(reply, dns, question_end);
    reply[2] = 0x81 | (dns[2] & 0x01);
    reply[3] = 0x80;
    reply[6] = 0; reply[7] = has_answer;
    reply[8] = reply[9] = reply[10] = reply[11] = 0;
    int reply_len = question_end;
    if (has_answer) {
        unsigned char record[16] = {0xc0, 0x0c, 0, 1, 0, 1, 0, 0, 0, CACHE_SECONDS, 0, 4,
                                    address >> 24, address >> 16, address >> 8, address};
        memcpy(reply + reply_len, record, sizeof(record));
        reply_len += sizeof(record);
    }

    int total = 28 + reply_len;
    memset(out, 0, 28);
    out[0] = 0x45;
    out[2] = total >> 8; out[3] = total & 0xff;
    out[8] = 64;
    out[9] = 17;
    memcpy(out + 12, in + 16, 4);     /* from the address that was asked */
    memcpy(out + 16, in + 12, 4);     /* to the asker */
    unsigned short sum = checksum(out, 20);
    out[10] = sum >> 8; out[11] = sum & 0xff;
    out[20] = udp[2]; out[21] = udp[3];
    out[22] = udp[0]; out[23] = udp[1];
    out[24] = (8 + reply_len) >> 8; out[25] = (8 + reply_len) & 0xff;
    enqueue(out, total);
}

JNIEXPORT jint JNICALL Java_net_landera_vpn_NSVPN_ndkFetchOutgoingPacket(JNIEnv *env, jobject thiz, jbyteArray array) {
    int len = 0;
    pthread_mutex_lock(&lock);
    if (queue_count > 0) {
        len = queue_len[queue_head];
        (*env)->SetByteArrayRegion(env, array, 0, len, (jbyte *) queue[queue_head]);
        queue_head = (queue_head + 1) % QUEUE_SIZE;
        queue_count--;
    }
    pthread_mutex_unlock(&lock);
    return len;
}

/* For the host's tunnel: a datagram socket pair, one packet a read, put into two FileDescriptors. */
JNIEXPORT jboolean JNICALL Java_net_landera_host_Tunnel_socketPair(JNIEnv *env, jclass clazz, jobject first, jobject second) {
    int fds[2];
    if (socketpair(AF_UNIX, SOCK_DGRAM, 0, fds) != 0) return JNI_FALSE;
    jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    jfieldID fdField = (*env)->GetFieldID(env, fdClass, "fd", "I");
    (*env)->SetIntField(env, first, fdField, fds[0]);
    (*env)->SetIntField(env, second, fdField, fds[1]);
    return JNI_TRUE;
}

/* For the host's tunnel: ends a socket, waking a reader blocked on it, and closes it. */
JNIEXPORT void JNICALL Java_net_landera_host_Tunnel_close(JNIEnv *env, jclass clazz, jobject descriptor) {
    jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    jfieldID fdField = (*env)->GetFieldID(env, fdClass, "fd", "I");
    int fd = (*env)->GetIntField(env, descriptor, fdField);
    if (fd < 0) return;
    shutdown(fd, SHUT_RDWR);
    close(fd);
    (*env)->SetIntField(env, descriptor, fdField, -1);
}
