/*
 * The native side of GatewayLibrary: imports the gateway's design file (export.upe) and answers
 * the app's questions about it, and computes the password challenge's hash.
 *
 * The design file is text, one comma-separated record a line, the record type first:
 *   0,<format>,<devices>,<links>,<network id>,<network password>[,<repeater 0/1>]
 *   2,<link id>,<link name>
 *   3,<device id>,<network id>,<manufacturer>,<product>,<fw major>,<fw minor>,<product kind>,
 *     <channels>,<transmit components>,<receive components>,<room>,<name>
 *   8,<channel from 0>,<device id>,<dimmable 0/1>,<default fade rate>
 *   4,<channel>,<component>,<device id>,<link id>,<level>,<fade rate>
 *   6,<channel>,<component>,<device id>,<link id>,<command>,<command while lit>
 *   1 ends the file; other record types are skipped.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include <openssl/evp.h>

#define MAX_IDS 256
#define MAX_FIELDS 16
#define MAX_TEXT 64
#define MAX_BUTTONS 16
#define MAX_CHANNELS 8

/* ImportUPE's answers */
#define IMPORT_OK 0
#define IMPORT_NO_HEADER 1
#define IMPORT_BAD_RECORD 2

/* product kinds, in the order of PWXDevice.DeviceKind */
#define KIND_KEYPAD 1
#define KIND_SWITCH 2
#define KIND_MODULE 3

/* PWXBase kinds */
#define PWX_DEVICE 0
#define PWX_CONTROLLER 3

/* PWXDevice.PIM_XMT_NoCmd: a button without a 6 record sends nothing */
#define XMT_NO_CMD 15

typedef struct {
    int link, cmd, cmdLit, defined;
} Button;

typedef struct {
    int defined, kind, channels, transmits;
    char room[MAX_TEXT], name[MAX_TEXT];
    int dimmable[MAX_CHANNELS];
    Button buttons[MAX_BUTTONS];
} Device;

static int haveHeader, netId, netPassword, repeater;
static char linkName[MAX_IDS][MAX_TEXT];
static int linkUsed[MAX_IDS];
static Device devs[MAX_IDS];
static int order[MAX_IDS], deviceCount;

static int number(const char *s, int *out)
{
    char *end;
    long v;
    while (*s == ' ') s++;
    if (*s == 0) return 0;
    v = strtol(s, &end, 10);
    while (*end == ' ') end++;
    if (*end != 0) return 0;
    *out = (int) v;
    return 1;
}

static int numbers(char **f, int from, int to, int *out)
{
    for (int i = from; i <= to; i++)
        if (!number(f[i], &out[i])) return 0;
    return 1;
}

static void copyText(char *dst, const char *src)
{
    strncpy(dst, src, MAX_TEXT - 1);
    dst[MAX_TEXT - 1] = 0;
}

/* One record; returns IMPORT_OK, IMPORT_BAD_RECORD, or -1 at the end record. */
static int importRecord(char *line)
{
    char *f[MAX_FIELDS];
    int v[MAX_FIELDS];
    int n = 0;
    char *p = line;

    f[n++] = p;
    while ((p = strchr(p, ',')) != NULL && n < MAX_FIELDS) {
        *p++ = 0;
        f[n++] = p;
    }
    if (!number(f[0], &v[0])) return IMPORT_BAD_RECORD;

    switch (v[0]) {
    case 0:
        if (n < 6 || !numbers(f, 1, n - 1, v)) return IMPORT_BAD_RECORD;
        haveHeader = 1;
        netId = v[4];
        netPassword = v[5];
        repeater = n > 6 ? v[6] : 0;
        break;
    case 1:
        return -1;
    case 2:
        if (n < 3 || !number(f[1], &v[1]) || v[1] < 0 || v[1] >= MAX_IDS - 1) return IMPORT_BAD_RECORD;
        copyText(linkName[v[1]], f[2]);
        linkUsed[v[1]] = 1;
        break;
    case 3: {
        if (n < 13 || !numbers(f, 1, 10, v) || v[1] < 0 || v[1] >= MAX_IDS
                || v[8] < 0 || v[8] > MAX_CHANNELS || v[9] < 0) return IMPORT_BAD_RECORD;
        Device *d = &devs[v[1]];
        if (!d->defined) order[deviceCount++] = v[1];
        d->defined = 1;
        d->kind = v[7];
        d->channels = v[8];
        d->transmits = v[9];
        copyText(d->room, f[11]);
        copyText(d->name, f[12]);
        break;
    }
    case 8:
        if (n < 5 || !numbers(f, 1, 4, v) || v[1] < 0 || v[1] >= MAX_CHANNELS
                || v[2] < 0 || v[2] >= MAX_IDS) return IMPORT_BAD_RECORD;
        devs[v[2]].dimmable[v[1]] = v[3];
        break;
    case 4:
        if (n < 7 || !numbers(f, 1, 6, v)) return IMPORT_BAD_RECORD;
        break;
    case 6: {
        if (n < 7 || !numbers(f, 1, 6, v) || v[2] < 0 || v[2] >= MAX_BUTTONS
                || v[3] < 0 || v[3] >= MAX_IDS) return IMPORT_BAD_RECORD;
        Button *b = &devs[v[3]].buttons[v[2]];
        b->defined = 1;
        b->link = v[4];
        b->cmd = v[5];
        b->cmdLit = v[6];
        break;
    }
    default:
        break;
    }
    return IMPORT_OK;
}

JNIEXPORT jint JNICALL Java_com_talbebex_pulseworx_GatewayLibrary_ImportUPE
  (JNIEnv *env, jobject self, jbyteArray userDB, jint length)
{
    jsize size = (*env)->GetArrayLength(env, userDB);
    if (length < 0 || length > size) length = size;
    char *text = malloc((size_t) length + 1);
    (*env)->GetByteArrayRegion(env, userDB, 0, length, (jbyte *) text);
    text[length] = 0;

    /* a new import replaces the last one */
    haveHeader = netId = netPassword = repeater = deviceCount = 0;
    memset(linkName, 0, sizeof linkName);
    memset(linkUsed, 0, sizeof linkUsed);
    memset(devs, 0, sizeof devs);

    int status = IMPORT_OK;
    char *line = text;
    while (line != NULL && status == IMPORT_OK) {
        char *next = strchr(line, '\n');
        if (next != NULL) *next++ = 0;
        size_t len = strlen(line);
        while (len > 0 && (line[len - 1] == '\r' || line[len - 1] == ' ')) line[--len] = 0;
        if (len > 0) status = importRecord(line);
        line = next;
    }
    free(text);

    if (status == IMPORT_BAD_RECORD) return IMPORT_BAD_RECORD;
    return haveHeader ? IMPORT_OK : IMPORT_NO_HEADER;
}

JNIEXPORT jint JNICALL Java_com_talbebex_pulseworx_GatewayLibrary_networkId(JNIEnv *env, jobject self)
{
    return netId;
}

JNIEXPORT jint JNICALL Java_com_talbebex_pulseworx_GatewayLibrary_password(JNIEnv *env, jobject self)
{
    return netPassword;
}

JNIEXPORT jint JNICALL Java_com_talbebex_pulseworx_GatewayLibrary_hasRepeater(JNIEnv *env, jobject self)
{
    return repeater;
}

/* The design's text is taken as ISO-8859-1, one char a byte. */
static jstring text(JNIEnv *env, const char *s)
{
    jchar buf[2 * MAX_TEXT];
    jsize n = 0;
    while (s[n] && n < 2 * MAX_TEXT) {
        buf[n] = (unsigned char) s[n];
        n++;
    }
    return (*env)->NewString(env, buf, n);
}

JNIEXPORT jobjectArray JNICALL Java_com_talbebex_pulseworx_GatewayLibrary_linkNames(JNIEnv *env, jobject self)
{
    jobjectArray names = (*env)->NewObjectArray(env, MAX_IDS - 1, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < MAX_IDS - 1; i++) {
        jstring s = text(env, linkName[i]);
        (*env)->SetObjectArrayElement(env, names, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    return names;
}

JNIEXPORT jbooleanArray JNICALL Java_com_talbebex_pulseworx_GatewayLibrary_linkNamesInUse(JNIEnv *env, jobject self)
{
    jboolean used[MAX_IDS];
    for (int i = 0; i < MAX_IDS; i++) used[i] = linkUsed[i] ? JNI_TRUE : JNI_FALSE;
    jbooleanArray flags = (*env)->NewBooleanArray(env, MAX_IDS);
    (*env)->SetBooleanArrayRegion(env, flags, 0, MAX_IDS, used);
    return flags;
}

/* Keypad buttons: names from their links, and the commands sent while unlit and lit. */
static void addButtons(JNIEnv *env, jclass devClass, jobject dev, const Device *d, int count)
{
    jclass infoClass = (*env)->FindClass(env, "com/talbebex/pulseworx/PWXDevice$ButtonInfo");
    jmethodID infoNew = (*env)->GetMethodID(env, infoClass, "<init>", "(Lcom/talbebex/pulseworx/PWXDevice;)V");
    jfieldID linkField = (*env)->GetFieldID(env, infoClass, "linkId", "I");
    jfieldID cmdsField = (*env)->GetFieldID(env, infoClass, "cmds", "[B");
    jfieldID cmdsAField = (*env)->GetFieldID(env, infoClass, "cmdsA", "[B");
    jfieldID infoArrayField = (*env)->GetFieldID(env, devClass, "buttonInfo", "[Lcom/talbebex/pulseworx/PWXDevice$ButtonInfo;");
    jmethodID setName = (*env)->GetMethodID(env, devClass, "setButtonName", "(ILjava/lang/String;)V");
    jobjectArray infos = (*env)->GetObjectField(env, dev, infoArrayField);

    for (int i = 0; i < count && i < MAX_BUTTONS; i++) {
        const Button *b = &d->buttons[i];
        int link = b->defined ? b->link : 0xff;
        jbyte cmd = (jbyte) (b->defined ? b->cmd : XMT_NO_CMD);
        jbyte cmdLit = (jbyte) (b->defined ? b->cmdLit : XMT_NO_CMD);

        jstring name = text(env, (link >= 0 && link < MAX_IDS - 1) ? linkName[link] : "");
        (*env)->CallVoidMethod(env, dev, setName, i, name);
        (*env)->DeleteLocalRef(env, name);

        jobject info = (*env)->NewObject(env, infoClass, infoNew, dev);
        (*env)->SetIntField(env, info, linkField, link);
        jbyteArray cmds = (*env)->GetObjectField(env, info, cmdsField);
        jbyteArray cmdsA = (*env)->GetObjectField(env, info, cmdsAField);
        (*env)->SetByteArrayRegion(env, cmds, 0, 1, &cmd);
        (*env)->SetByteArrayRegion(env, cmdsA, 0, 1, &cmdLit);
        if (infos != NULL) (*env)->SetObjectArrayElement(env, infos, i, info);
        (*env)->DeleteLocalRef(env, cmds);
        (*env)->DeleteLocalRef(env, cmdsA);
        (*env)->DeleteLocalRef(env, info);
    }
}

/* One PWXDevice per channel of each device; a device without channels gives one, on channel 0. */
JNIEXPORT jobjectArray JNICALL Java_com_talbebex_pulseworx_GatewayLibrary_devices(JNIEnv *env, jobject self)
{
    jclass baseClass = (*env)->FindClass(env, "com/talbebex/pulseworx/PWXBase");
    jclass devClass = (*env)->FindClass(env, "com/talbebex/pulseworx/PWXDevice");
    jmethodID devNew = (*env)->GetMethodID(env, devClass, "<init>",
        "(IILjava/lang/String;Ljava/lang/String;Ljava/lang/String;IIILjava/lang/String;III)V");
    jmethodID setCmdLinkInfo = (*env)->GetMethodID(env, devClass, "setCmdLinkInfo", "(BBZBBZ)V");
    jmethodID setRoomIcon = (*env)->GetMethodID(env, devClass, "setRoomIconName", "(Ljava/lang/String;)V");

    int total = 0;
    for (int i = 0; i < deviceCount; i++)
        total += devs[order[i]].channels > 0 ? devs[order[i]].channels : 1;
    jobjectArray result = (*env)->NewObjectArray(env, total, baseClass, NULL);

    int slot = 0;
    for (int i = 0; i < deviceCount; i++) {
        int id = order[i];
        const Device *d = &devs[id];
        int keypad = d->kind == KIND_KEYPAD;
        int load = d->kind == KIND_SWITCH || d->kind == KIND_MODULE;
        int buttons = keypad ? d->transmits : 0;

        char roomIcon[MAX_TEXT + 8];
        snprintf(roomIcon, sizeof roomIcon, "room_%s", d->room);
        for (char *c = roomIcon; *c; c++) *c = (*c == ' ') ? '_' : (char) tolower((unsigned char) *c);

        int count = d->channels > 0 ? d->channels : 1;
        for (int c = 0; c < count; c++) {
            int channel = d->channels > 0 ? c + 1 : 0;
            int dimmable = d->channels > 0 && d->dimmable[c];
            char name[MAX_TEXT + 8], icon[16], layout[16];

            if (d->channels > 1) snprintf(name, sizeof name, "%s %d", d->name, channel);
            else snprintf(name, sizeof name, "%s", d->name);
            if (keypad) {
                snprintf(icon, sizeof icon, "keypad%d", buttons);
                snprintf(layout, sizeof layout, "keypad%d", buttons);
            } else {
                snprintf(icon, sizeof icon, "%s", dimmable ? "light_bulb" : "appliance");
                snprintf(layout, sizeof layout, "%s", !load ? "None" : dimmable ? "onoffdim" : "onoff");
            }

            jstring jname = text(env, name), jroom = text(env, d->room);
            jstring jicon = text(env, icon), jlayout = text(env, layout), jroomIcon = text(env, roomIcon);
            jobject dev = (*env)->NewObject(env, devClass, devNew, id, channel, jname, jroom, jicon, 0,
                d->channels > 0 ? 1 : 0, keypad ? PWX_CONTROLLER : PWX_DEVICE, jlayout, 0, buttons, d->channels);
            if (dev == NULL) return NULL;   /* the constructor threw; Java sees the exception */

            /* loads are switched by direct commands; -1 is no link */
            jboolean direct = d->channels > 0 ? JNI_TRUE : JNI_FALSE;
            (*env)->CallVoidMethod(env, dev, setCmdLinkInfo, (jbyte) -1, (jbyte) 0, direct, (jbyte) -1, (jbyte) 0, direct);
            if (buttons > 0) addButtons(env, devClass, dev, d, buttons);
            (*env)->CallVoidMethod(env, dev, setRoomIcon, jroomIcon);

            (*env)->SetObjectArrayElement(env, result, slot++, dev);
            (*env)->DeleteLocalRef(env, dev);
            (*env)->DeleteLocalRef(env, jname);
            (*env)->DeleteLocalRef(env, jroom);
            (*env)->DeleteLocalRef(env, jicon);
            (*env)->DeleteLocalRef(env, jlayout);
            (*env)->DeleteLocalRef(env, jroomIcon);
        }
    }
    return result;
}

/* MD5 over the key's bytes followed by the password's bytes. */
JNIEXPORT jbyteArray JNICALL Java_com_talbebex_pulseworx_GatewayLibrary_MD5PIMIP2Challange
  (JNIEnv *env, jobject self, jbyteArray key, jstring password)
{
    unsigned char digest[EVP_MAX_MD_SIZE];
    unsigned int digestLen = 0;
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    EVP_DigestInit_ex(ctx, EVP_md5(), NULL);

    if (key != NULL) {
        jsize keyLen = (*env)->GetArrayLength(env, key);
        jbyte *keyBytes = (*env)->GetByteArrayElements(env, key, NULL);
        EVP_DigestUpdate(ctx, keyBytes, (size_t) keyLen);
        (*env)->ReleaseByteArrayElements(env, key, keyBytes, JNI_ABORT);
    }
    if (password != NULL) {
        const char *pwd = (*env)->GetStringUTFChars(env, password, NULL);
        EVP_DigestUpdate(ctx, pwd, strlen(pwd));
        (*env)->ReleaseStringUTFChars(env, password, pwd);
    }
    EVP_DigestFinal_ex(ctx, digest, &digestLen);
    EVP_MD_CTX_free(ctx);

    jbyteArray result = (*env)->NewByteArray(env, (jsize) digestLen);
    (*env)->SetByteArrayRegion(env, result, 0, (jsize) digestLen, (jbyte *) digest);
    return result;
}
