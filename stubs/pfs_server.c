/*
 * Stand-in for libpfs_server, the native Paxos file-system server and its SIP links to the two
 * other servers, which are not rebuilt here. It keeps one process-wide state: whether a SIP
 * account was accepted, and which line (0-2) this process serves. No registrar or peer is reached:
 * the other lines always read "disconn".
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t stopped = PTHREAD_COND_INITIALIZER;
static int account = 0;   /* 1 once setUserinfo accepted an account */
static int serving = -1;  /* line served by a running startServer, -1 when none */
static int stop = 0;

/* "sip:" followed by a non-empty rest; returns the rest or NULL */
static const char *sip_rest(const char *uri)
{
    return strncmp(uri, "sip:", 4) == 0 && uri[4] ? uri + 4 : NULL;
}

/* sip:name@host */
static int valid_user(const char *uri)
{
    const char *rest = sip_rest(uri), *at = rest ? strchr(rest, '@') : NULL;
    return at && at > rest && at[1];
}

/* sip:host or sip:host:port, port 1-65535 */
static int valid_proxy(const char *uri)
{
    const char *rest = sip_rest(uri), *colon = rest ? strchr(rest, ':') : NULL;
    char *end;
    long port;
    if (!rest || colon == rest)
        return 0;
    if (!colon)
        return 1;
    port = strtol(colon + 1, &end, 10);
    return colon[1] >= '0' && colon[1] <= '9' && !*end && port >= 1 && port <= 65535;
}

static jstring conn(JNIEnv *env, jint line)
{
    const char *state;
    if (line < 0 || line > 2)
        return NULL;
    pthread_mutex_lock(&lock);
    state = line == serving ? "toMe" : "disconn";
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, state);
}

JNIEXPORT jint JNICALL
Java_jp_co_valnetor_android_paxos_filesystem_server_MainActivity_setUserinfo(
    JNIEnv *env, jobject self, jstring user, jstring pass, jstring proxy)
{
    const char *u = (*env)->GetStringUTFChars(env, user, NULL);
    const char *p = (*env)->GetStringUTFChars(env, pass, NULL);
    const char *x = (*env)->GetStringUTFChars(env, proxy, NULL);
    int ok = valid_user(u) && p[0] && valid_proxy(x);
    (*env)->ReleaseStringUTFChars(env, user, u);
    (*env)->ReleaseStringUTFChars(env, pass, p);
    (*env)->ReleaseStringUTFChars(env, proxy, x);
    pthread_mutex_lock(&lock);
    account = ok;
    pthread_mutex_unlock(&lock);
    return ok ? 0 : -1;
}

JNIEXPORT jstring JNICALL
Java_jp_co_valnetor_android_paxos_filesystem_server_MainActivity_getConn(
    JNIEnv *env, jobject self, jint line)
{
    return conn(env, line);
}

JNIEXPORT jstring JNICALL
Java_jp_co_valnetor_android_paxos_filesystem_server_PFSServerService_getConn(
    JNIEnv *env, jobject self, jint line)
{
    return conn(env, line);
}

/* Serves line id until stopServer. */
JNIEXPORT jstring JNICALL
Java_jp_co_valnetor_android_paxos_filesystem_server_PFSServerService_startServer(
    JNIEnv *env, jobject self, jint id, jint autonomic)
{
    const char *result = "stopped";
    pthread_mutex_lock(&lock);
    if (!account)
        result = "error: no SIP account";
    else if (id < 0 || id > 2)
        result = "error: bad server id";
    else {
        serving = id;
        stop = 0;
        while (!stop)
            pthread_cond_wait(&stopped, &lock);
        serving = -1;
    }
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, result);
}

JNIEXPORT jstring JNICALL
Java_jp_co_valnetor_android_paxos_filesystem_server_PFSServerService_stopServer(
    JNIEnv *env, jobject self)
{
    const char *result = "not running";
    pthread_mutex_lock(&lock);
    if (serving >= 0) {
        stop = 1;
        pthread_cond_signal(&stopped);
        result = "stopping";
    }
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, result);
}
