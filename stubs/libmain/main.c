/*
 * STAND-IN for the game's native library libmain (the engine and its lobby clients are not
 * part of this project). It answers the natives of Net and Patcher so that the launcher runs:
 * the lobby (players, friends, bug reports) is held in memory for the life of the process,
 * every answer is computed from the arguments, and it talks to nothing but the hosts it is
 * given. The build links it as libmain.so beside an empty libSDL3.so.
 */
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>
#include <stdlib.h>

/* Patcher's numbering. */
enum { IDLE, RUNNING, DONE, FAILED };
/* Net's actions. */
enum { NONE, REQUEST, ACCEPT, DECLINE, REMOVE };

#define PLAYERS 256
#define REPORTS 5

typedef struct { char b[32768]; size_t n; } Out;

static void put(Out *o, const char *fmt, ...) {
    va_list a;
    va_start(a, fmt);
    int r = vsnprintf(o->b + o->n, sizeof o->b - o->n, fmt, a);
    va_end(a);
    if (r > 0) o->n = o->n + r < sizeof o->b ? o->n + r : sizeof o->b - 1;
}

/* Copies a Java string, tabs and newlines turned to spaces so that it fits in one field. */
static void text(JNIEnv *env, jstring s, char *dst, size_t cap) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    snprintf(dst, cap, "%s", c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    for (char *p = dst; *p; p++) if (*p == '\t' || *p == '\n' || *p == '\r') *p = ' ';
}

/* The records as a Java string; frees o. */
static jstring answer(JNIEnv *env, Out *o) {
    jstring r = (*env)->NewStringUTF(env, o->b);
    free(o);
    return r;
}

/* "name[:port]" into name and port. */
static void hostport(const char *s, char *name, size_t cap, char *port, const char *def) {
    const char *c = strrchr(s, ':');
    snprintf(name, cap, "%.*s", c ? (int) (c - s) : (int) strlen(s), s);
    snprintf(port, 16, "%s", c ? c + 1 : def);
}

/* Connects a socket of the given type; 0, or -1 with why in err. Numeric local address out. */
static int dial(const char *hostText, const char *def, int type, char *ip, char *port,
        char *err, size_t errCap) {
    char name[256], serv[16];
    hostport(hostText, name, sizeof name, serv, def);
    struct addrinfo hints = {0}, *ai;
    hints.ai_socktype = type;
    int g = getaddrinfo(name, serv, &hints, &ai);
    if (g) { snprintf(err, errCap, "%s", gai_strerror(g)); return -1; }
    int fd = socket(ai->ai_family, type, 0);
    struct timeval tv = {3, 0};
    setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
    int rc = connect(fd, ai->ai_addr, ai->ai_addrlen);
    freeaddrinfo(ai);
    if (rc) {
        snprintf(err, errCap, "%s", errno == EINPROGRESS ? "timed out" : strerror(errno));
    } else {
        struct sockaddr_storage me;
        socklen_t len = sizeof me;
        getsockname(fd, (struct sockaddr *) &me, &len);
        getnameinfo((struct sockaddr *) &me, len, ip, 64, port, 16, NI_NUMERICHOST | NI_NUMERICSERV);
    }
    close(fd);
    return rc ? -1 : 0;
}

static long long millis(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

JNIEXPORT jstring JNICALL Java_org_briletia_mobile_Net_onlineCheck(JNIEnv *env, jclass cls,
        jstring jhost, jstring jstun, jboolean upnp) {
    char host[256], stun[256], ip[64], port[16], err[256];
    Out *o = calloc(1, sizeof *o);
    text(env, jhost, host, sizeof host);
    text(env, jstun, stun, sizeof stun);

    long long start = millis();
    int lobbyOk = 0, stunOk = 0;
    if (!*host) {
        put(o, "lobby\t0\tno lobby host set\t\t0\n");
    } else if (dial(host, "443", SOCK_STREAM, ip, port, err, sizeof err)) {
        put(o, "lobby\t0\t%s: %s\t\t0\n", host, err);
    } else {
        lobbyOk = 1;
        put(o, "lobby\t1\t%s\t%s:%s\t%lld\n", host, ip, port, millis() - start);
    }
    if (!*stun) {
        put(o, "stun\t0\tno STUN host set\t\t\t-1\n");
    } else if (dial(stun, "3478", SOCK_DGRAM, ip, port, err, sizeof err)) {
        put(o, "stun\t0\t%s: %s\t\t\t-1\n", stun, err);
    } else {
        stunOk = 1;
        put(o, "stun\t1\t(local address: this stand-in sends no STUN query)\t%s\t%s\t-1\n", ip, port);
    }
    put(o, "upnp\t%d\t0\t%s\n", upnp ? 1 : 0, upnp ? "no UPnP gateway in this stand-in" : "");
    put(o, "verdict\t%s\n", lobbyOk && stunOk ? "ready for online play"
            : !lobbyOk ? "the lobby cannot be reached" : "your public address could not be found");
    return answer(env, o);
}

/* The lobby. */
typedef struct { int number; char subject[128], version[32], commit[48]; } Report;
typedef struct {
    char name[64], secret[64], id[9];
    time_t seen;
    int reports;
    Report report[REPORTS];
} Player;

static Player players[PLAYERS];
static int playerCount, reportCount;
static unsigned char friend[PLAYERS][PLAYERS], request[PLAYERS][PLAYERS]; /* request[a][b]: a asked b */
static pthread_mutex_t lobby = PTHREAD_MUTEX_INITIALIZER;

static int byName(const char *name) {
    for (int i = 0; i < playerCount; i++) if (!strcmp(players[i].name, name)) return i;
    return -1;
}

static int byId(const char *id) {
    for (int i = 0; i < playerCount; i++) if (!strcasecmp(players[i].id, id)) return i;
    return -1;
}

static const char BAD_SECRET[] = "the secret does not match this player";

/* A call's host, user and secret. */
typedef struct { char host[256], user[64], secret[64]; } Who;

static void who(JNIEnv *env, Who *w, jstring host, jstring user, jstring secret) {
    text(env, host, w->host, sizeof w->host);
    text(env, user, w->user, sizeof w->user);
    text(env, secret, w->secret, sizeof w->secret);
}

/*
 * Signs a player in, recording the secret on a name's first call. Returns the player, or -1
 * with why (BAD_SECRET for a wrong secret).
 */
static int signIn(Who *w, const char **why) {
    const char *user = w->user;
    if (!*w->host) { *why = "no lobby host set"; return -1; }
    if (!*user) { *why = "no player name set"; return -1; }
    int p = byName(user);
    if (p < 0) {
        if (playerCount == PLAYERS) { *why = "the lobby is full"; return -1; }
        p = playerCount++;
        Player *n = &players[p];
        snprintf(n->name, sizeof n->name, "%s", user);
        snprintf(n->secret, sizeof n->secret, "%s", w->secret);
        unsigned h = 2166136261u; /* FNV-1a of the name is the friend code */
        for (const char *c = user; *c; c++) h = (h ^ (unsigned char) *c) * 16777619u;
        snprintf(n->id, sizeof n->id, "%08X", h);
    }
    if (strcmp(players[p].secret, w->secret)) { *why = BAD_SECRET; return -1; }
    players[p].seen = time(NULL);
    return p;
}

JNIEXPORT jstring JNICALL Java_org_briletia_mobile_Net_friends(JNIEnv *env, jclass cls,
        jstring jhost, jstring juser, jstring jsecret, jint action, jstring jother) {
    Who w;
    char other[64];
    const char *why;
    Out *o = calloc(1, sizeof *o);
    who(env, &w, jhost, juser, jsecret);
    text(env, jother, other, sizeof other);

    pthread_mutex_lock(&lobby);
    int p = signIn(&w, &why);
    if (p < 0) {
        if (why == BAD_SECRET) put(o, "identity\t0\t%s\n", why);
        put(o, "state\t0\t%s\n", why == BAD_SECRET ? "not signed in" : why);
    } else {
        put(o, "identity\t1\t\nstate\t1\t\ncode\t%s\n", players[p].id);
        int q = byId(other);
        const char *them = q >= 0 ? players[q].name : "";
        if (action == NONE) {
        } else if (q < 0) {
            put(o, "action\t0\tno player has the code %s\n", other);
        } else if (q == p) {
            put(o, "action\t0\tthat is your own code\n");
        } else if (action == REQUEST) {
            if (friend[p][q]) put(o, "action\t0\t%s is already your friend\n", them);
            else { request[p][q] = 1; put(o, "action\t1\trequest sent to %s\n", them); }
        } else if (action == ACCEPT || action == DECLINE) {
            if (!request[q][p]) {
                put(o, "action\t0\t%s has sent you no request\n", them);
            } else {
                request[q][p] = request[p][q] = 0;
                if (action == ACCEPT) friend[p][q] = friend[q][p] = 1;
                put(o, action == ACCEPT ? "action\t1\t%s is now your friend\n"
                        : "action\t1\tdeclined %s's request\n", them);
            }
        } else if (action == REMOVE) {
            if (!friend[p][q]) put(o, "action\t0\t%s is not your friend\n", them);
            else { friend[p][q] = friend[q][p] = 0; put(o, "action\t1\tremoved %s\n", them); }
        } else {
            put(o, "action\t0\tunknown action %d\n", action);
        }
        time_t now = time(NULL);
        for (int i = 0; i < playerCount; i++) {
            Player *f = &players[i];
            if (friend[p][i]) put(o, "friend\t%s\t%s\t%d\t\n", f->id, f->name, now - f->seen < 60);
            if (request[i][p]) put(o, "in\t%s\t%s\n", f->id, f->name);
            if (request[p][i]) put(o, "out\t%s\t%s\n", f->id, f->name);
        }
    }
    pthread_mutex_unlock(&lobby);
    return answer(env, o);
}

JNIEXPORT jstring JNICALL Java_org_briletia_mobile_Net_bugReport(JNIEnv *env, jclass cls,
        jstring jhost, jstring juser, jstring jsecret, jstring jsubject, jstring jbody,
        jstring jversion, jstring jcommit) {
    Who w;
    char subject[128], version[32], commit[48];
    const char *why;
    Out *o = calloc(1, sizeof *o);
    who(env, &w, jhost, juser, jsecret);
    text(env, jsubject, subject, sizeof subject);
    text(env, jversion, version, sizeof version);
    text(env, jcommit, commit, sizeof commit);

    pthread_mutex_lock(&lobby);
    int p = signIn(&w, &why);
    if (p < 0) {
        put(o, "result\t0\t%s\t-1\n", why);
    } else {
        Player *me = &players[p];
        int left = REPORTS - me->reports;
        if (!*subject) {
            put(o, "result\t0\tthe report has no subject\t%d\n", left);
        } else if (!left) {
            put(o, "result\t0\tno reports left: %d is the most a player may file\t0\n", REPORTS);
        } else {
            Report *r = &me->report[me->reports++];
            r->number = ++reportCount;
            snprintf(r->subject, sizeof r->subject, "%s", subject);
            snprintf(r->version, sizeof r->version, "%s", version);
            snprintf(r->commit, sizeof r->commit, "%s", commit);
            put(o, "result\t1\treport #%d filed\t%d\n", r->number, left - 1);
        }
    }
    pthread_mutex_unlock(&lobby);
    return answer(env, o);
}

JNIEXPORT jstring JNICALL Java_org_briletia_mobile_Net_bugLog(JNIEnv *env, jclass cls,
        jstring jhost, jstring juser, jstring jsecret) {
    Who w;
    const char *why;
    Out *o = calloc(1, sizeof *o);
    who(env, &w, jhost, juser, jsecret);

    pthread_mutex_lock(&lobby);
    int p = signIn(&w, &why);
    if (p < 0) {
        put(o, "%s\n", why);
    } else if (!players[p].reports) {
        put(o, "no reports filed\n");
    } else {
        for (int i = 0; i < players[p].reports; i++) {
            Report *r = &players[p].report[i];
            put(o, "#%d %s (version %s, commit %s)\n", r->number, r->subject, r->version, r->commit);
        }
    }
    pthread_mutex_unlock(&lobby);
    return answer(env, o);
}

/* The patcher: one job at a time, on a thread of its own. */
static pthread_mutex_t patch = PTHREAD_MUTEX_INITIALIZER;
static int state = IDLE;
static long long done, total;
static char error[1100];

typedef struct { char sig[1024], pack[1024], target[1024]; int optional; } Job;

static void finish(int to, const char *fmt, const char *arg) {
    pthread_mutex_lock(&patch);
    snprintf(error, sizeof error, fmt, arg);
    state = to;
    pthread_mutex_unlock(&patch);
}

static void *run(void *arg) {
    Job *j = arg;
    struct stat st;
    int in = -1, out = -1;
    if (stat(j->pack, &st)) {
        if (j->optional) finish(DONE, "", "");
        else finish(FAILED, "patch pack not found: %s", j->pack);
    } else if (access(j->sig, R_OK)) {
        finish(FAILED, "the patch has no signature", "");
    } else {
        char path[2100];
        const char *base = strrchr(j->pack, '/');
        snprintf(path, sizeof path, "%s/%s", j->target, base ? base + 1 : j->pack);
        mkdir(j->target, 0755);
        pthread_mutex_lock(&patch);
        total = st.st_size;
        pthread_mutex_unlock(&patch);
        in = open(j->pack, O_RDONLY);
        out = in < 0 ? -1 : open(path, O_WRONLY | O_CREAT | O_TRUNC, 0644);
        static char buf[65536];
        ssize_t n = 0;
        while (out >= 0 && (n = read(in, buf, sizeof buf)) > 0 && write(out, buf, n) == n) {
            pthread_mutex_lock(&patch);
            done += n;
            pthread_mutex_unlock(&patch);
        }
        if (out < 0 || n != 0) finish(FAILED, "cannot apply the patch: %s", strerror(errno));
        else finish(DONE, "", "");
    }
    if (in >= 0) close(in);
    if (out >= 0) close(out);
    free(j);
    return NULL;
}

JNIEXPORT jstring JNICALL Java_org_briletia_mobile_Patcher_start(JNIEnv *env, jclass cls,
        jstring sig, jstring pack, jstring target, jboolean optional) {
    pthread_mutex_lock(&patch);
    if (state == RUNNING) {
        pthread_mutex_unlock(&patch);
        return (*env)->NewStringUTF(env, "a patch job is still running");
    }
    state = RUNNING;
    done = total = 0;
    error[0] = 0;
    pthread_mutex_unlock(&patch);

    Job *j = calloc(1, sizeof *j);
    text(env, sig, j->sig, sizeof j->sig);
    text(env, pack, j->pack, sizeof j->pack);
    text(env, target, j->target, sizeof j->target);
    j->optional = optional;
    pthread_t t;
    pthread_create(&t, NULL, run, j);
    pthread_detach(t);
    return NULL;
}

JNIEXPORT jlongArray JNICALL Java_org_briletia_mobile_Patcher_progress(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&patch);
    jlong p[3] = {state, done, total};
    pthread_mutex_unlock(&patch);
    jlongArray a = (*env)->NewLongArray(env, 3);
    (*env)->SetLongArrayRegion(env, a, 0, 3, p);
    return a;
}

JNIEXPORT jstring JNICALL Java_org_briletia_mobile_Patcher_error(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&patch);
    jstring e = (*env)->NewStringUTF(env, error);
    pthread_mutex_unlock(&patch);
    return e;
}
