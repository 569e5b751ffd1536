/*
 * Stand-in for the native game engine and SDL's native side (libc++_shared, libSDL2, libmain):
 * the engine can't run here. The build compiles this file into target/native/libmain.so, beside
 * empty libSDL2.so and libc++_shared.so, the other names GameActivity.getLibraries() loads: one
 * library holds the code, so every call reaches one copy of the state, one engine per process.
 *
 * It implements SDL's input calls and GameActivity's natives over a small in-memory game:
 * - SDLActivity's nativeRunMain starts a game: it loads on the engine's thread (LOAD_TICKS ticks
 *   of 20 ms) and then reports in game (menu state bit 2); nativeSendQuit ends it.
 * - Keys arrive as Android key codes: Esc opens and closes the menu (bit 1) and closes an open
 *   window first; I opens and closes the inventory, F (use) opens the talk window with a trader;
 *   F1..F4 use the quick slots. The cursor is visible while the menu or a window is up.
 * - The player starts with a few items; shop orders go into the inventory, merc orders
 *   ("merc:<type>:<weapon>") into the squad, which nativeMercStatus reports in SquadHud's format.
 * - Co-op: in game it accepts players on 127.0.0.1:5446 (the host's engine port); while loading it
 *   dials 127.0.0.1:5447, the guest tunnel's port, and when that answers it plays in that squad.
 *   Each side sends "HELLO <name>\n"; players are listed by nativeCoopStatus. When the link to the
 *   host closes, the host is gone (bit 8). In a test JVM that starts a host and a guest game, this
 *   one engine is both: the host tunnel's channel and the guest tunnel's link both end here.
 * - Chat lines sent are kept and read back by number.
 * The byte formats of the inventory and talk windows are the ones InvOverlay and TalkOverlay
 * read (written down there); the touch controls' formats are written at TouchControls' wrappers.
 * Tests read the SDL input that arrived through EngineInput.events().
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define KEYS 512
#define LOAD_TICKS 25
#define HOST_PORT 5446
#define GUEST_PORT 5447
#define ITEMS 48
#define SQUAD 6
#define PEERS 8
#define CHAT 32
#define LINES 8

static const char *PLAYER = "Сталкер";

static unsigned char keys[KEYS], pad[KEYS];
static int mouse_buttons;
static float mouse_dx, mouse_dy;
static char input_log[16384];
static size_t log_len;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static int thread_started;

/* the game */
static int loading, in_game, menu_open, inv_open, talk_open, host_quit;
static int inv_overlay, talk_overlay, inv_rev, talk_rev;
static int sprint, view, cursor_x, cursor_y;
static float aim_assist;
static char item_lists[512];

static struct item { int id, count; char sec[64]; } items[ITEMS];
static int n_items, next_item;

static struct merc { int id, rank; char name[32], weapon[32]; } squad[SQUAD];
static int n_squad, next_merc, merc_mode, merc_seq;
static const char *CALLSIGNS[] = { "Сыч", "Барс", "Дрозд", "Клык", "Шмель", "Гром" };
static const char *RANKS[] = { "rookie", "fighter", "veteran", "master" };

static char shop_done[4096] = "\n"; /* "\n", then each id delivered and a '\n' */

static struct line { int who; char text[160]; } talk[LINES];
static int n_talk;

static char chat[CHAT][320];
static int n_chat;

/* co-op: players on the host port, and the link to a host through the guest tunnel */
static int listen_fd = -1, listen_wait;
static struct peer { int fd, id; char name[32], buf[256]; int len; } peers[PEERS], host_link = { .fd = -1 };
static int next_peer = 100;

static const char *item_name(const char *sec) {
    static const char *names[][2] = {
        { "medkit", "Аптечка" }, { "bandage", "Бинт" }, { "wpn_pm", "ПМ" },
        { "ammo_9x18_fmj", "Патроны 9×18" }, { "ak74", "АК-74" }, { "abakan", "АН-94" },
    };
    for (size_t i = 0; i < sizeof names / sizeof names[0]; i++)
        if (!strcmp(names[i][0], sec)) return names[i][1];
    return sec;
}

/* appends one line to the input log; when full, the older half is dropped */
static void note(const char *line) {
    size_t n = strlen(line);
    if (log_len + n + 1 >= sizeof input_log) {
        size_t cut = log_len / 2;
        while (cut < log_len && input_log[cut - 1] != '\n') cut++;
        memmove(input_log, input_log + cut, log_len - cut);
        log_len -= cut;
    }
    memcpy(input_log + log_len, line, n);
    log_len += n;
    input_log[log_len++] = '\n';
    input_log[log_len] = 0;
}

/* ── inventory and squad ─────────────────────────────────────────────── */

static struct item *find_item(const char *sec) {
    for (int i = 0; i < n_items; i++)
        if (!strcmp(items[i].sec, sec)) return &items[i];
    return NULL;
}

static void add_item(const char *sec, int n) {
    struct item *it = find_item(sec);
    if (!it && n_items < ITEMS) {
        it = &items[n_items++];
        it->id = ++next_item;
        it->count = 0;
        snprintf(it->sec, sizeof it->sec, "%s", sec);
    }
    if (it) it->count += n;
    inv_rev++;
}

static void take_item(struct item *it, int n) {
    if (!it) return;
    it->count -= n;
    if (it->count <= 0) {
        int i = (int) (it - items);
        memmove(&items[i], &items[i + 1], (size_t) (n_items - i - 1) * sizeof *it);
        n_items--;
    }
    inv_rev++;
}

static struct item *item_by_id(int id) {
    for (int i = 0; i < n_items; i++)
        if (items[i].id == id) return &items[i];
    return NULL;
}

/* "merc:<type>:<weapon>": n fighters of that rank join while the squad has room */
static void hire(const char *sku, int n) {
    char type[32] = "", weapon[32] = "";
    sscanf(sku, "merc:%31[^:]:%31s", type, weapon);
    int rank = 1;
    for (int r = 0; r < 4; r++)
        if (!strcmp(RANKS[r], type)) rank = r;
    for (; n > 0 && n_squad < SQUAD; n--) {
        struct merc *m = &squad[n_squad++];
        m->id = ++next_merc;
        m->rank = rank;
        snprintf(m->name, sizeof m->name, "%s", CALLSIGNS[(m->id - 1) % 6]);
        snprintf(m->weapon, sizeof m->weapon, "%s", item_name(weapon));
    }
}

static const char *QUICK[] = { "medkit", "bandage", "", "" };

/* ── the game's windows ──────────────────────────────────────────────── */

static void talk_line(int who, const char *text) {
    if (n_talk == LINES) memmove(talk, talk + 1, (LINES - 1) * sizeof *talk), n_talk--;
    talk[n_talk].who = who;
    snprintf(talk[n_talk++].text, sizeof talk[0].text, "%s", text);
    talk_rev++;
}

static void open_talk(void) {
    talk_open = 1;
    n_talk = 0;
    talk_line(0, "Здорово, сталкер. С чем пришёл?");
}

static void new_game(void) {
    loading = LOAD_TICKS;
    in_game = menu_open = inv_open = talk_open = host_quit = 0;
    n_items = n_squad = next_merc = merc_mode = n_chat = sprint = view = 0;
    merc_seq++;
    strcpy(shop_done, "\n");
    add_item("wpn_pm", 1);
    add_item("ammo_9x18_fmj", 4);
    add_item("medkit", 2);
    add_item("bandage", 3);
}

static void key_down(int code) {
    if (!in_game) return;
    if (code == 111) {                                   /* Esc */
        if (inv_open) inv_open = 0;
        else if (talk_open) talk_open = 0;
        else menu_open = !menu_open;
    } else if (menu_open) {
        return;
    } else if (code == 37 && !talk_open) {              /* I: inventory */
        inv_open = !inv_open;
        inv_rev++;
    } else if (code == 34 && !inv_open && !talk_open) { /* F: use, talk to the trader */
        open_talk();
    } else if (code >= 131 && code <= 134) {            /* F1..F4: quick slots */
        take_item(find_item(QUICK[code - 131]), 1);
    }
}

/* ── co-op sockets ───────────────────────────────────────────────────── */

static void hello(int fd) {
    char line[64];
    int n = snprintf(line, sizeof line, "HELLO %s\n", PLAYER);
    send(fd, line, (size_t) n, MSG_NOSIGNAL);
}

static int nonblock(int fd) {
    fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK);
    return fd;
}

static struct sockaddr_in loopback(int port) {
    struct sockaddr_in a;
    memset(&a, 0, sizeof a);
    a.sin_family = AF_INET;
    a.sin_port = htons((unsigned short) port);
    a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    return a;
}

static void drop(struct peer *p) {
    close(p->fd);
    p->fd = -1;
    p->len = 0;
    p->name[0] = 0;
}

/* reads what arrived; returns 0 when the other side closed */
static int serve(struct peer *p) {
    for (;;) {
        ssize_t n = recv(p->fd, p->buf + p->len, sizeof p->buf - 1 - (size_t) p->len, 0);
        if (n == 0 || (n < 0 && errno != EAGAIN && errno != EWOULDBLOCK)) return 0;
        if (n < 0) return 1;
        p->len += (int) n;
        p->buf[p->len] = 0;
        char *nl;
        while ((nl = strchr(p->buf, '\n'))) {
            *nl = 0;
            if (!strncmp(p->buf, "HELLO ", 6)) snprintf(p->name, sizeof p->name, "%s", p->buf + 6);
            p->len -= (int) (nl + 1 - p->buf);
            memmove(p->buf, nl + 1, (size_t) p->len + 1);
        }
        if (p->len == (int) sizeof p->buf - 1) p->len = 0;
    }
}

static void close_host_port(void) {
    if (listen_fd >= 0) close(listen_fd);
    listen_fd = -1;
    for (int i = 0; i < PEERS; i++)
        if (peers[i].fd >= 0) drop(&peers[i]);
}

static void tick(void) {
    if (loading > 0) {
        if (host_link.fd < 0) {
            struct sockaddr_in a = loopback(GUEST_PORT);
            int fd = socket(AF_INET, SOCK_STREAM, 0);
            if (connect(fd, (struct sockaddr *) &a, sizeof a) == 0) {
                host_link.fd = nonblock(fd);
                host_link.id = next_peer++;
                hello(fd);
            } else {
                close(fd);
            }
        }
        if (--loading == 0) in_game = 1;
    }
    if (in_game && listen_fd < 0 && listen_wait-- <= 0) {
        struct sockaddr_in a = loopback(HOST_PORT);
        int fd = socket(AF_INET, SOCK_STREAM, 0), on = 1;
        setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &on, sizeof on);
        if (bind(fd, (struct sockaddr *) &a, sizeof a) == 0 && listen(fd, 4) == 0) {
            listen_fd = nonblock(fd);
        } else {
            close(fd);
            listen_wait = 50; /* the port is taken: try again in a second */
        }
    }
    if (listen_fd >= 0) {
        int fd;
        while ((fd = accept(listen_fd, NULL, NULL)) >= 0) {
            int i = 0;
            while (i < PEERS && peers[i].fd >= 0) i++;
            if (i == PEERS) { close(fd); continue; }
            peers[i].fd = nonblock(fd);
            peers[i].id = next_peer++;
            hello(fd);
        }
    }
    for (int i = 0; i < PEERS; i++)
        if (peers[i].fd >= 0 && !serve(&peers[i])) drop(&peers[i]);
    if (host_link.fd >= 0 && !serve(&host_link)) {
        drop(&host_link);
        host_quit = 1;
    }
}

static void *engine_thread(void *arg) {
    (void) arg;
    for (;;) {
        pthread_mutex_lock(&mu);
        tick();
        pthread_mutex_unlock(&mu);
        usleep(20000);
    }
    return NULL;
}

/* ── SDL ─────────────────────────────────────────────────────────────── */

static void key(const char *what, int code, int down, unsigned char *held) {
    char line[64];
    if (code >= 0 && code < KEYS) held[code] = (unsigned char) down;
    snprintf(line, sizeof line, "%s %s %d", what, down ? "down" : "up", code);
    note(line);
}

/* the game's main: starts a new game, which the engine's thread loads; returns at once */
JNIEXPORT jint JNICALL Java_org_libsdl_app_SDLActivity_nativeRunMain(JNIEnv *env, jclass c,
        jstring library, jstring function, jobject arguments) {
    pthread_mutex_lock(&mu);
    if (!thread_started) {
        pthread_t t;
        for (int i = 0; i < PEERS; i++) peers[i].fd = -1;
        thread_started = pthread_create(&t, NULL, engine_thread, NULL) == 0;
        if (thread_started) pthread_detach(t);
    }
    if (host_link.fd >= 0) drop(&host_link);
    new_game();
    pthread_mutex_unlock(&mu);
    return 0;
}

/* the game ends: it stops hosting; a link to a host ends when the guest tunnel closes it */
JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_nativeSendQuit(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&mu);
    close_host_port();
    loading = in_game = menu_open = inv_open = talk_open = 0;
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_onNativeKeyDown(JNIEnv *env, jclass c, jint code) {
    pthread_mutex_lock(&mu);
    key("key", code, 1, keys);
    key_down(code);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_onNativeKeyUp(JNIEnv *env, jclass c, jint code) {
    pthread_mutex_lock(&mu);
    key("key", code, 0, keys);
    pthread_mutex_unlock(&mu);
}

/* button and action are Android's MotionEvent values; relative: x, y are a move by that much */
JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_onNativeMouse(JNIEnv *env, jclass c,
        jint button, jint action, jfloat x, jfloat y, jboolean relative) {
    char line[96];
    pthread_mutex_lock(&mu);
    if (action == 0) mouse_buttons |= button;          /* ACTION_DOWN */
    else if (action == 1) mouse_buttons &= ~button;    /* ACTION_UP */
    else if (relative) { mouse_dx += x; mouse_dy += y; }
    snprintf(line, sizeof line, "mouse %d %d %.1f %.1f %d", button, action, x, y, relative ? 1 : 0);
    note(line);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT jint JNICALL Java_org_libsdl_app_SDLControllerManager_onNativePadDown(JNIEnv *env, jclass c,
        jint dev, jint code) {
    pthread_mutex_lock(&mu);
    key("pad", code, 1, pad);
    pthread_mutex_unlock(&mu);
    return 0;
}

JNIEXPORT jint JNICALL Java_org_libsdl_app_SDLControllerManager_onNativePadUp(JNIEnv *env, jclass c,
        jint dev, jint code) {
    pthread_mutex_lock(&mu);
    key("pad", code, 0, pad);
    pthread_mutex_unlock(&mu);
    return 0;
}

/* tests: the lines logged since the last call, one an event ("key down 39", "mouse 1 0 0.0 0.0 1") */
JNIEXPORT jstring JNICALL Java_ru_lornetec_anomaly_EngineInput_events(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&mu);
    jstring s = (*env)->NewStringUTF(env, input_log);
    log_len = 0;
    input_log[0] = 0;
    pthread_mutex_unlock(&mu);
    return s;
}

/* ── GameActivity ────────────────────────────────────────────────────── */

#define GAME(ret, name) JNIEXPORT ret JNICALL Java_ru_lornetec_anomaly_GameActivity_##name

/* a byte buffer in the big-endian form of Java's DataInputStream; strings as writeUTF writes them */
static struct { unsigned char b[8192]; size_t n; } out;

static void put(unsigned v, int bytes) {
    while (bytes-- > 0 && out.n < sizeof out.b) out.b[out.n++] = (unsigned char) (v >> (8 * bytes));
}

static void put_utf(const char *s) {
    size_t n = strlen(s);
    if (out.n + 2 + n > sizeof out.b) n = 0;
    put((unsigned) n, 2);
    memcpy(out.b + out.n, s, n);
    out.n += n;
}

static jbyteArray bytes(JNIEnv *env, const void *b, size_t n) {
    jbyteArray a = (*env)->NewByteArray(env, (jsize) n);
    (*env)->SetByteArrayRegion(env, a, 0, (jsize) n, b);
    return a;
}

static jstring string(JNIEnv *env, const char *s) {
    return (*env)->NewStringUTF(env, s);
}

static void chars(JNIEnv *env, jstring s, char *to, size_t size) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    snprintf(to, size, "%s", c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

GAME(jint, nativeMenuState)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&mu);
    int st = (menu_open ? 1 : 0) | (in_game ? 2 : 0) | (host_quit ? 8 : 0);
    pthread_mutex_unlock(&mu);
    return st;
}

GAME(jboolean, nativeCursorVisible)(JNIEnv *env, jclass c) {
    return in_game && (menu_open || inv_open || talk_open);
}

/* the squad: "#|mode|seq|targetDist|targetBearing", then "id|rank|hp|flags|dist|bearing|name|weapon" */
GAME(jstring, nativeMercStatus)(JNIEnv *env, jclass c) {
    char s[1024];
    pthread_mutex_lock(&mu);
    int n = 0;
    if (in_game && n_squad > 0) {
        n = snprintf(s, sizeof s, "#|%d|%d|%d|0", merc_mode, merc_seq, merc_mode == 3 ? 25 : -1);
        for (int i = 0; i < n_squad; i++) {
            int dist = merc_mode == 2 ? 2 : merc_mode == 3 ? 25 - 3 * i : 4 + 2 * i;
            n += snprintf(s + n, sizeof s - (size_t) n, "\n%d|%d|1000|%d|%d|%d|%s|%s", squad[i].id,
                    squad[i].rank, merc_mode == 3 ? 8 : 0, dist, i * 40 - 60, squad[i].name,
                    squad[i].weapon);
        }
    }
    s[n] = 0;
    pthread_mutex_unlock(&mu);
    return string(env, s);
}

/* 0 follow me, 1 hold, 2 come to me, 3 go there */
GAME(void, nativeMercCommand)(JNIEnv *env, jclass c, jint cmd) {
    pthread_mutex_lock(&mu);
    if (cmd >= 0 && cmd <= 3) merc_mode = cmd, merc_seq++;
    pthread_mutex_unlock(&mu);
}

/* squad size in bits 0..7, its limit in bits 8..15; -1 out of game */
GAME(jint, nativeMercSquad)(JNIEnv *env, jclass c) {
    return in_game ? n_squad | SQUAD << 8 : -1;
}

/* the other players: rows of the squad's format, type 4 */
GAME(jstring, nativeCoopStatus)(JNIEnv *env, jclass c) {
    char s[1024];
    int n = 0;
    s[0] = 0;
    pthread_mutex_lock(&mu);
    for (int i = 0; i <= PEERS; i++) {
        struct peer *p = i < PEERS ? &peers[i] : &host_link;
        if (p->fd >= 0 && p->name[0])
            n += snprintf(s + n, sizeof s - (size_t) n, "%s%d|4|1000|0|12|%d|%s|", n ? "\n" : "", p->id,
                    i * 30, p->name);
    }
    pthread_mutex_unlock(&mu);
    return string(env, s);
}

/* chat lines numbered from 1; those after last, as "n|name|text\n" lines in UTF-8 */
GAME(jbyteArray, nativeCoopChat)(JNIEnv *env, jclass c, jint last) {
    char s[CHAT * 340];
    size_t n = 0;
    pthread_mutex_lock(&mu);
    int from = last > n_chat - CHAT ? last : n_chat - CHAT;
    for (int i = from > 0 ? from : 0; i < n_chat; i++)
        n += (size_t) snprintf(s + n, sizeof s - n, "%d|%s\n", i + 1, chat[i % CHAT]);
    pthread_mutex_unlock(&mu);
    return bytes(env, s, n);
}

GAME(void, nativeCoopChatSend)(JNIEnv *env, jclass c, jstring text) {
    char t[256];
    chars(env, text, t, sizeof t);
    for (char *p = t; *p; p++)
        if (*p == '\n') *p = ' ';
    pthread_mutex_lock(&mu);
    snprintf(chat[n_chat++ % CHAT], sizeof chat[0], "%s|%s", PLAYER, t);
    pthread_mutex_unlock(&mu);
}

/* orders: merc orders into the squad, the rest into the inventory; each id once */
GAME(void, nativeShopDeliver)(JNIEnv *env, jclass c, jstring id, jstring sku, jint count) {
    char oid[64], s[128], line[68];
    chars(env, id, oid, sizeof oid);
    chars(env, sku, s, sizeof s);
    snprintf(line, sizeof line, "\n%s\n", oid);
    pthread_mutex_lock(&mu);
    if (!strstr(shop_done, line) && strlen(shop_done) + strlen(line) < sizeof shop_done) {
        if (!strncmp(s, "merc:", 5)) hire(s, count);
        else add_item(s, count);
        strcat(shop_done, line + 1);
    }
    pthread_mutex_unlock(&mu);
}

/* the ids delivered in this game, one a line */
GAME(jstring, nativeShopDone)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&mu);
    jstring s = string(env, shop_done + 1);
    pthread_mutex_unlock(&mu);
    return s;
}

GAME(void, nativeInvOverlay)(JNIEnv *env, jclass c, jboolean open) {
    inv_overlay = open;
}

GAME(void, nativeTalkOverlay)(JNIEnv *env, jclass c, jboolean open) {
    talk_overlay = open;
}

/* null while the window is closed, empty while it is at revision rev, else the state */
GAME(jbyteArray, nativeInvState)(JNIEnv *env, jclass c, jint rev) {
    pthread_mutex_lock(&mu);
    jbyteArray a = NULL;
    if (inv_open && inv_rev == rev) {
        a = bytes(env, "", 0);
    } else if (inv_open) {
        out.n = 0;
        put((unsigned) inv_rev, 4);
        put((unsigned) n_items, 2);
        for (int i = 0; i < n_items; i++) {
            put((unsigned) items[i].id, 4);
            put((unsigned) items[i].count, 2);
            put_utf(items[i].sec);
            put_utf(item_name(items[i].sec));
        }
        a = bytes(env, out.b, out.n);
    }
    pthread_mutex_unlock(&mu);
    return a;
}

/* action: 0 close the window, 1 use item id, 2 drop count of item id */
GAME(void, nativeInvAction)(JNIEnv *env, jclass c, jint action, jint id, jint count) {
    pthread_mutex_lock(&mu);
    if (action == 0) inv_open = 0;
    else if (action == 1) take_item(item_by_id(id), 1);
    else if (action == 2 && count > 0) take_item(item_by_id(id), count);
    pthread_mutex_unlock(&mu);
}

GAME(jbyteArray, nativeTalkState)(JNIEnv *env, jclass c, jint rev) {
    static const char *OPTIONS[][2] = { { "job", "Есть для меня работа?" }, { "bye", "Бывай." } };
    pthread_mutex_lock(&mu);
    jbyteArray a = NULL;
    if (talk_open && talk_rev == rev) {
        a = bytes(env, "", 0);
    } else if (talk_open) {
        out.n = 0;
        put((unsigned) talk_rev, 4);
        put_utf("Торговец");
        put((unsigned) n_talk, 2);
        for (int i = 0; i < n_talk; i++) {
            put((unsigned) talk[i].who, 1);
            put_utf(talk[i].text);
        }
        put(2, 2);
        for (int i = 0; i < 2; i++) {
            put_utf(OPTIONS[i][0]);
            put_utf(OPTIONS[i][1]);
        }
        a = bytes(env, out.b, out.n);
    }
    pthread_mutex_unlock(&mu);
    return a;
}

/* kind 0: the player says the answer sec; 1: the talk ends */
GAME(void, nativeTalkAction)(JNIEnv *env, jclass c, jint kind, jstring sec) {
    char s[32];
    chars(env, sec, s, sizeof s);
    pthread_mutex_lock(&mu);
    if (talk_open && (kind == 1 || !strcmp(s, "bye"))) {
        talk_open = 0;
    } else if (talk_open && !strcmp(s, "job")) {
        talk_line(1, "Есть для меня работа?");
        talk_line(0, "Пока нет. Загляни позже.");
    }
    pthread_mutex_unlock(&mu);
}

/* the touch controls' calls: formats as written at TouchControls' wrappers */

GAME(jint, nativeSprintState)(JNIEnv *env, jclass c) { return sprint; }
GAME(void, nativeSetSprint)(JNIEnv *env, jclass c, jboolean on) { sprint = on; }
GAME(void, nativeSetAimAssist)(JNIEnv *env, jclass c, jfloat force) { aim_assist = force; }
GAME(jint, nativeWeaponZoom)(JNIEnv *env, jclass c) { return (mouse_buttons & 2) != 0; }
GAME(jint, nativeWeaponGL)(JNIEnv *env, jclass c) { return -1; }
GAME(void, nativeSetView)(JNIEnv *env, jclass c, jint v) { view = v; }

GAME(void, nativeTouchCursor)(JNIEnv *env, jclass c, jfloat dx, jfloat dy) {
    cursor_x += (int) dx;
    cursor_y += (int) dy;
}

GAME(jstring, nativeHudState)(JNIEnv *env, jclass c) {
    char s[32];
    snprintf(s, sizeof s, "view=%d", view);
    return string(env, s);
}

GAME(void, nativeSetItemLists)(JNIEnv *env, jclass c, jstring lists) {
    pthread_mutex_lock(&mu);
    chars(env, lists, item_lists, sizeof item_lists);
    pthread_mutex_unlock(&mu);
}

/* the count of each section of the lists, in their order */
GAME(jintArray, nativeItemCounts)(JNIEnv *env, jclass c) {
    jint counts[64];
    int n = 0;
    char lists[512];
    pthread_mutex_lock(&mu);
    snprintf(lists, sizeof lists, "%s", item_lists);
    for (char *save, *sec = strtok_r(lists, ",;", &save); sec && n < 64; sec = strtok_r(NULL, ",;", &save)) {
        struct item *it = find_item(sec);
        counts[n++] = it ? it->count : 0;
    }
    pthread_mutex_unlock(&mu);
    jintArray a = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, a, 0, n, counts);
    return a;
}

GAME(void, nativeUseItem)(JNIEnv *env, jclass c, jstring sec) {
    char s[64];
    chars(env, sec, s, sizeof s);
    pthread_mutex_lock(&mu);
    take_item(find_item(s), 1);
    pthread_mutex_unlock(&mu);
}

/* quick slots 1..4, "name|count" a line, an empty line for an empty slot */
GAME(jstring, nativeSlotInfo)(JNIEnv *env, jclass c) {
    char s[256];
    int n = 0;
    pthread_mutex_lock(&mu);
    for (int i = 0; i < 4; i++) {
        struct item *it = find_item(QUICK[i]);
        n += snprintf(s + n, sizeof s - (size_t) n, "%s", i ? "\n" : "");
        if (QUICK[i][0])
            n += snprintf(s + n, sizeof s - (size_t) n, "%s|%d", item_name(QUICK[i]), it ? it->count : 0);
    }
    pthread_mutex_unlock(&mu);
    return string(env, s);
}
