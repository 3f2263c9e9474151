/*
 * libgateway: the native methods of com.talbebex.pulseworx.GatewayLibrary.
 *
 * ImportUPE parses the design export (export.upe) that the app reads from the gateway and keeps
 * it here for devices(), networkId(), password(), hasRepeater(), linkNames() and
 * linkNamesInUse(). The export is text, one record a line, comma-separated fields, the first
 * field the record type. Fields by index from 0:
 *   0  header:            [4] network id, [5] network password, [6] nonzero when there is a repeater
 *   2  link:              [1] link id, [2] link name
 *   3  device:            [1] unit id, [2] network id, [3] manufacturer id, [4] product id,
 *                         [5] firmware major, [6] firmware minor, [7] device kind (order of
 *                         PWXDevice.DeviceKind), [8] channel count, [9] transmit components
 *                         (keypad buttons), [10] receive components, [11] room name, [12] device name
 *   4  receive component: [1] channel, [3] unit id, [4] link id (255: none), [5] level
 *   8  channel:           [1] channel, [2] unit id, [3] 1 when dimmable
 *   5  keypad button:     [1] button index from 0, [2] network id, [3] unit id, [4] link id,
 *                         [5] command when unlit, [6] command when lit (PWXDevice's PIM_XMT_* codes)
 *      (record 5 is this project's own choice of layout for keypad buttons)
 * Other record types are skipped.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>

#define MAX_FIELDS 16
#define FIELD_LEN 64
#define MAX_DEVICES 256
#define MAX_CHANNELS 8
#define MAX_BUTTONS 8

#define KIND_KEYPAD 1
#define KIND_SWITCH 2
#define KIND_MODULE 3

/* PWXBase kinds */
#define PWX_DEVICE 0
#define PWX_CONTROLLER 3

typedef struct {
    int defined, link, cmd, cmdLit;
} Button;

typedef struct {
    int unit, kind, channels, buttons;
    char room[FIELD_LEN], name[FIELD_LEN];
    int dimmable[MAX_CHANNELS + 1];
    Button button[MAX_BUTTONS];
} Device;

static int network_id, network_password, has_repeater;
static char link_names[256][FIELD_LEN];
static int link_defined[256];
static Device devices_table[MAX_DEVICES];
static int device_count;

/* Splits one line into fields; returns the field count. */
static int split_fields(const char *line, int len, char fields[MAX_FIELDS][FIELD_LEN])
{
    int n = 0, k = 0, i;
    for (i = 0; i <= len && n < MAX_FIELDS; i++) {
        if (i == len || line[i] == ',') {
            fields[n][k] = 0;
            n++;
            k = 0;
        } else if (k < FIELD_LEN - 1) {
            fields[n][k++] = line[i];
        }
    }
    return n;
}

static Device *find_device(int unit)
{
    int i;
    for (i = 0; i < device_count; i++)
        if (devices_table[i].unit == unit) return &devices_table[i];
    return NULL;
}

/* Applies one record; pass 0 takes header, links and devices, pass 1 what refers to devices. */
static void apply_record(char f[MAX_FIELDS][FIELD_LEN], int n, int pass, int *have_header)
{
    int type = atoi(f[0]);
    Device *d;
    if (pass == 0) {
        if (type == 0 && n > 6) {
            network_id = atoi(f[4]);
            network_password = atoi(f[5]);
            has_repeater = atoi(f[6]);
            *have_header = 1;
        } else if (type == 2 && n > 2) {
            int id = atoi(f[1]) & 0xFF;
            strcpy(link_names[id], f[2]);
            link_defined[id] = 1;
        } else if (type == 3 && n > 12 && device_count < MAX_DEVICES) {
            d = &devices_table[device_count++];
            memset(d, 0, sizeof(*d));
            d->unit = atoi(f[1]) & 0xFF;
            d->kind = atoi(f[7]);
            d->channels = atoi(f[8]);
            if (d->channels > MAX_CHANNELS) d->channels = MAX_CHANNELS;
            d->buttons = atoi(f[9]);
            if (d->buttons > MAX_BUTTONS) d->buttons = MAX_BUTTONS;
            strcpy(d->room, f[11]);
            strcpy(d->name, f[12]);
        }
    } else if (type == 8 && n > 3) {
        int ch = atoi(f[1]);
        d = find_device(atoi(f[2]));
        if (d != NULL && ch >= 1 && ch <= MAX_CHANNELS) d->dimmable[ch] = atoi(f[3]) == 1;
    } else if (type == 5 && n > 6) {
        int b = atoi(f[1]);
        d = find_device(atoi(f[3]));
        if (d != NULL && b >= 0 && b < MAX_BUTTONS) {
            d->button[b].defined = 1;
            d->button[b].link = atoi(f[4]) & 0xFF;
            d->button[b].cmd = atoi(f[5]);
            d->button[b].cmdLit = atoi(f[6]);
        }
    }
}

/* Returns 0 on success, 1 for no data, 2 for an export without a header record. */
JNIEXPORT jint JNICALL Java_com_talbebex_pulseworx_GatewayLibrary_ImportUPE(JNIEnv *env, jobject self, jbyteArray file, jint length)
{
    char fields[MAX_FIELDS][FIELD_LEN];
    int have_header = 0, pass, start, i, n;
    jbyte *data;

    if (file == NULL || length <= 0 || (*env)->GetArrayLength(env, file) < length) return 1;
    data = (*env)->GetByteArrayElements(env, file, NULL);
    network_id = network_password = has_repeater = 0;
    memset(link_names, 0, sizeof(link_names));
    memset(link_defined, 0, sizeof(link_defined));
    device_count = 0;

    for (pass = 0; pass < 2; pass++) {
        start = 0;
        for (i = 0; i <= length; i++) {
            if (i == length || data[i] == '\n') {
                int end = i;
                if (end > start && data[end - 1] == '\r') end--;
                if (end > start && isdigit((unsigned char)data[start])) {
                    n = split_fields((const char *)data + start, end - start, fields);
                    apply_record(fields, n, pass, &have_header);
                }
                start = i + 1;
            }
        }
    }
    (*env)->ReleaseByteArrayElements(env, file, data, JNI_ABORT);
    if (!have_header) {
        device_count = 0;
        return 2;
    }
    return 0;
}

/* Fills the keypad's ButtonInfo entries and names each button after its link. */
static void set_buttons(JNIEnv *env, jobject dev, jclass devClass, Device *d)
{
    jclass infoClass = (*env)->FindClass(env, "com/talbebex/pulseworx/PWXDevice$ButtonInfo");
    jmethodID infoInit = (*env)->GetMethodID(env, infoClass, "<init>", "(Lcom/talbebex/pulseworx/PWXDevice;)V");
    jfieldID linkField = (*env)->GetFieldID(env, infoClass, "linkId", "I");
    jfieldID cmdsField = (*env)->GetFieldID(env, infoClass, "cmds", "[B");
    jfieldID cmdsAField = (*env)->GetFieldID(env, infoClass, "cmdsA", "[B");
    jfieldID arrayField = (*env)->GetFieldID(env, devClass, "buttonInfo", "[Lcom/talbebex/pulseworx/PWXDevice$ButtonInfo;");
    jmethodID setName = (*env)->GetMethodID(env, devClass, "setButtonName", "(ILjava/lang/String;)V");
    jobjectArray infos = (jobjectArray)(*env)->GetObjectField(env, dev, arrayField);
    int b;

    if (infos == NULL) return;
    for (b = 0; b < d->buttons; b++) {
        Button *bt = &d->button[b];
        int link = bt->defined ? bt->link : 0xFF;
        jbyte cmd = (jbyte)(bt->defined ? bt->cmd : 0x0F), cmdLit = (jbyte)(bt->defined ? bt->cmdLit : 0x0F);
        jobject info = (*env)->NewObject(env, infoClass, infoInit, dev);
        jobject cmds = (*env)->GetObjectField(env, info, cmdsField);
        jobject cmdsA = (*env)->GetObjectField(env, info, cmdsAField);
        jstring name = (*env)->NewStringUTF(env, link_defined[link] ? link_names[link] : "");
        (*env)->SetIntField(env, info, linkField, link);
        (*env)->SetByteArrayRegion(env, (jbyteArray)cmds, 0, 1, &cmd);
        (*env)->SetByteArrayRegion(env, (jbyteArray)cmdsA, 0, 1, &cmdLit);
        (*env)->SetObjectArrayElement(env, infos, b, info);
        (*env)->CallVoidMethod(env, dev, setName, b, name);
        (*env)->DeleteLocalRef(env, info);
        (*env)->DeleteLocalRef(env, cmds);
        (*env)->DeleteLocalRef(env, cmdsA);
        (*env)->DeleteLocalRef(env, name);
    }
}

JNIEXPORT jobjectArray JNICALL Java_com_talbebex_pulseworx_GatewayLibrary_devices(JNIEnv *env, jobject self)
{
    jclass baseClass = (*env)->FindClass(env, "com/talbebex/pulseworx/PWXBase");
    jclass devClass = (*env)->FindClass(env, "com/talbebex/pulseworx/PWXDevice");
    jmethodID init = (*env)->GetMethodID(env, devClass, "<init>",
            "(IILjava/lang/String;Ljava/lang/String;Ljava/lang/String;IIILjava/lang/String;III)V");
    jmethodID setLinks = (*env)->GetMethodID(env, devClass, "setCmdLinkInfo", "(BBZBBZ)V");
    jmethodID setRoomIcon = (*env)->GetMethodID(env, devClass, "setRoomIconName", "(Ljava/lang/String;)V");
    int total = 0, i, ch, k = 0;
    jobjectArray result;

    for (i = 0; i < device_count; i++)
        total += (devices_table[i].kind != KIND_KEYPAD && devices_table[i].channels > 1) ? devices_table[i].channels : 1;
    result = (*env)->NewObjectArray(env, total, baseClass, NULL);

    for (i = 0; i < device_count; i++) {
        Device *d = &devices_table[i];
        int isKeypad = d->kind == KIND_KEYPAD;
        int isLoad = d->kind == KIND_SWITCH || d->kind == KIND_MODULE;
        int count = (!isKeypad && d->channels > 1) ? d->channels : 1;
        char roomIcon[FIELD_LEN + 8], *p;

        snprintf(roomIcon, sizeof(roomIcon), "room_%s", d->room);
        for (p = roomIcon; *p; p++) *p = (*p == ' ') ? '_' : (char)tolower((unsigned char)*p);

        for (ch = 1; ch <= count; ch++) {
            char name[FIELD_LEN + 8], layout[32], icon[32];
            int drivesLoad = isLoad || (isKeypad && d->channels > 0);
            int kind = isKeypad ? PWX_CONTROLLER : PWX_DEVICE;
            jobject dev;
            jstring jname, jroom, jicon, jlayout, jroomIcon;

            if (count > 1) snprintf(name, sizeof(name), "%s %d", d->name, ch);
            else snprintf(name, sizeof(name), "%s", d->name);

            if (isKeypad) {
                snprintf(layout, sizeof(layout), "keypad%d%s", d->buttons <= 6 ? 6 : d->buttons,
                         d->channels == 0 ? "" : (d->dimmable[1] ? "loaddim" : "load"));
                snprintf(icon, sizeof(icon), "keypad%d", d->buttons <= 6 ? 6 : d->buttons);
            } else if (isLoad) {
                strcpy(layout, d->dimmable[ch] ? "onoffdim" : "onoff");
                strcpy(icon, d->dimmable[ch] ? "light_bulb" : "appliance");
            } else {
                strcpy(layout, "None");
                strcpy(icon, "appliance");
            }

            jname = (*env)->NewStringUTF(env, name);
            jroom = (*env)->NewStringUTF(env, d->room);
            jicon = (*env)->NewStringUTF(env, icon);
            jlayout = (*env)->NewStringUTF(env, layout);
            jroomIcon = (*env)->NewStringUTF(env, roomIcon);
            dev = (*env)->NewObject(env, devClass, init, d->unit, ch, jname, jroom, jicon, 0,
                                    drivesLoad ? 1 : 0, kind, jlayout, 0, isKeypad ? d->buttons : 0,
                                    count > 1 ? count : 0);
            if (dev == NULL) return NULL;   /* the constructor threw */
            /* A load answers a direct Goto; no link is sent with it (0xFF). */
            (*env)->CallVoidMethod(env, dev, setLinks, (jbyte)0xFF, (jbyte)0, drivesLoad ? JNI_TRUE : JNI_FALSE,
                                   (jbyte)0xFF, (jbyte)0, drivesLoad ? JNI_TRUE : JNI_FALSE);
            (*env)->CallVoidMethod(env, dev, setRoomIcon, jroomIcon);
            if (isKeypad) set_buttons(env, dev, devClass, d);
            (*env)->SetObjectArrayElement(env, result, k++, dev);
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

/* MD5 of the 64 key bytes followed by the pin's bytes, through java.security.MessageDigest. */
JNIEXPORT jbyteArray JNICALL Java_com_talbebex_pulseworx_GatewayLibrary_MD5PIMIP2Challange(JNIEnv *env, jobject self, jbyteArray key, jstring pin)
{
    jclass mdClass = (*env)->FindClass(env, "java/security/MessageDigest");
    jclass strClass = (*env)->FindClass(env, "java/lang/String");
    jmethodID getInstance = (*env)->GetStaticMethodID(env, mdClass, "getInstance", "(Ljava/lang/String;)Ljava/security/MessageDigest;");
    jmethodID update = (*env)->GetMethodID(env, mdClass, "update", "([B)V");
    jmethodID digest = (*env)->GetMethodID(env, mdClass, "digest", "()[B");
    jmethodID getBytes = (*env)->GetMethodID(env, strClass, "getBytes", "()[B");
    jobject md = (*env)->CallStaticObjectMethod(env, mdClass, getInstance, (*env)->NewStringUTF(env, "MD5"));

    if (md == NULL) return NULL;
    (*env)->CallVoidMethod(env, md, update, key);
    if ((*env)->ExceptionCheck(env)) return NULL;
    (*env)->CallVoidMethod(env, md, update, (*env)->CallObjectMethod(env, pin, getBytes));
    if ((*env)->ExceptionCheck(env)) return NULL;
    return (jbyteArray)(*env)->CallObjectMethod(env, md, digest);
}

JNIEXPORT jint JNICALL Java_com_talbebex_pulseworx_GatewayLibrary_networkId(JNIEnv *env, jobject self)
{
    return network_id;
}

JNIEXPORT jint JNICALL Java_com_talbebex_pulseworx_GatewayLibrary_password(JNIEnv *env, jobject self)
{
    return network_password;
}

JNIEXPORT jint JNICALL Java_com_talbebex_pulseworx_GatewayLibrary_hasRepeater(JNIEnv *env, jobject self)
{
    return has_repeater;
}

JNIEXPORT jobjectArray JNICALL Java_com_talbebex_pulseworx_GatewayLibrary_linkNames(JNIEnv *env, jobject self)
{
    jclass strClass = (*env)->FindClass(env, "java/lang/String");
    jobjectArray names = (*env)->NewObjectArray(env, 256, strClass, NULL);
    int i;
    for (i = 0; i < 256; i++) {
        jstring s = (*env)->NewStringUTF(env, link_names[i]);
        (*env)->SetObjectArrayElement(env, names, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    return names;
}

JNIEXPORT jbooleanArray JNICALL Java_com_talbebex_pulseworx_GatewayLibrary_linkNamesInUse(JNIEnv *env, jobject self)
{
    jbooleanArray inUse = (*env)->NewBooleanArray(env, 256);
    jboolean flags[256];
    int i;
    for (i = 0; i < 256; i++) flags[i] = link_defined[i] ? JNI_TRUE : JNI_FALSE;
    (*env)->SetBooleanArrayRegion(env, inUse, 0, 256, flags);
    return inUse;
}
