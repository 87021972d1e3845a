/*
 * Stand-in for the macOS library of com.branolio.util.MacUtilities, for machines without macOS.
 * Dock: prints the icon that the Dock would show. Power: reads "sleep" and "wake" lines from the
 * file named by MACUTILITIES_POWER and fires them into MacUtilities. Address Book: reads the
 * tab-separated rows of the file named by MACUTILITIES_ADDRESSBOOK at each call:
 *   me UID | ordering N | UID PROPERTY VALUE | UID PROPERTY IDENTIFIER LABEL
 *   | UID PROPERTY IDENTIFIER KEY VALUE
 * Address Book GUI: prints which person it would show or open for editing.
 */
#define _DEFAULT_SOURCE
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FIELDS 5

static volatile int powerDisabled;

/* Reads the next row into line, splits it at tabs into fields and returns their count, 0 at the end. */
static int row(FILE *f, char *line, int size, char **fields) {
    int n = 0;
    if (!f || !fgets(line, size, f)) return 0;
    line[strcspn(line, "\r\n")] = 0;
    for (char *p = line; p && n < FIELDS; n++) {
        fields[n] = p;
        if ((p = strchr(p, '\t'))) *p++ = 0;
    }
    return n;
}

/* Returns a copy of the last field of the first row of n + 1 fields that starts with the n keys, or NULL. */
static char *find(JNIEnv *env, int n, const char *word, jstring *keys) {
    const char *path = getenv("MACUTILITIES_ADDRESSBOOK");
    FILE *f = path ? fopen(path, "r") : NULL;
    const char *k[FIELDS];
    char line[4096], *fields[FIELDS], *found = NULL;
    int i, count;
    for (i = 0; i < n; i++) k[i] = word ? word : (*env)->GetStringUTFChars(env, keys[i], NULL);
    while (!found && (count = row(f, line, sizeof line, fields))) {
        for (i = 0; count == n + 1 && i < n && !strcmp(fields[i], k[i]); i++);
        if (count == n + 1 && i == n) found = strdup(fields[n]);
    }
    for (i = 0; !word && i < n; i++) (*env)->ReleaseStringUTFChars(env, keys[i], k[i]);
    if (f) fclose(f);
    return found;
}

/* Turns a value that find returned into a Java string, and frees it. */
static jstring text(JNIEnv *env, char *value) {
    jstring s = value ? (*env)->NewStringUTF(env, value) : NULL;
    free(value);
    return s;
}

/* Turns a value that find returned into an int, 0 when it is NULL, and frees it. */
static int number(char *value) {
    int n = value ? atoi(value) : 0;
    free(value);
    return n;
}

/* Prints one line naming a Java string, and flushes it so that it keeps its place among Java's output. */
static void say(JNIEnv *env, const char *format, jstring value) {
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    printf(format, v);
    fflush(stdout);
    (*env)->ReleaseStringUTFChars(env, value, v);
}

JNIEXPORT void JNICALL Java_com_branolio_util_MacUtilities_updateDockIconToRunning(JNIEnv *env, jclass cls, jstring path) {
    say(env, "Dock: showing icon %s\n", path);
}

JNIEXPORT void JNICALL Java_com_branolio_util_MacUtilities_updateDockIconToDefault(JNIEnv *env, jclass cls) {
    printf("Dock: showing the default icon\n");
    fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_branolio_util_MacUtilities_enableSystemPowerNotificationImpl(JNIEnv *env, jclass cls) {
    const char *path = getenv("MACUTILITIES_POWER");
    FILE *f = path ? fopen(path, "r") : NULL;
    char line[64];
    powerDisabled = 0;
    while (f && fgets(line, sizeof line, f) && !powerDisabled) {
        line[strcspn(line, "\r\n")] = 0;
        const char *fire = !strcmp(line, "sleep") ? "fireSystemSleeping" : !strcmp(line, "wake") ? "fireSystemPowered" : NULL;
        if (fire) (*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, fire, "()V"));
        if ((*env)->ExceptionCheck(env)) break;
    }
    if (f) fclose(f);
}

JNIEXPORT void JNICALL Java_com_branolio_util_MacUtilities_disableSystemPowerNotificationImpl(JNIEnv *env, jclass cls) {
    powerDisabled = 1;
}

JNIEXPORT jint JNICALL Java_com_branolio_util_MacUtilities_getABAddressBookDefaultNameOrdering(JNIEnv *env, jclass cls) {
    return number(find(env, 1, "ordering", NULL));
}

JNIEXPORT jstring JNICALL Java_com_branolio_util_MacUtilities_getABAddressBookMe(JNIEnv *env, jclass cls) {
    return text(env, find(env, 1, "me", NULL));
}

JNIEXPORT jobject JNICALL Java_com_branolio_util_MacUtilities_getABAddressBookPeople(JNIEnv *env, jclass cls) {
    const char *path = getenv("MACUTILITIES_ADDRESSBOOK");
    FILE *f = path ? fopen(path, "r") : NULL;
    jclass listClass = (*env)->FindClass(env, "java/util/ArrayList");
    jobject people = (*env)->NewObject(env, listClass, (*env)->GetMethodID(env, listClass, "<init>", "()V"));
    jmethodID contains = (*env)->GetMethodID(env, listClass, "contains", "(Ljava/lang/Object;)Z");
    jmethodID add = (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z");
    char line[4096], *fields[FIELDS];
    int count;
    while ((count = row(f, line, sizeof line, fields))) {
        jstring uid = (*env)->NewStringUTF(env, fields[0]);
        if (count >= 3 && !(*env)->CallBooleanMethod(env, people, contains, uid)) (*env)->CallBooleanMethod(env, people, add, uid);
        (*env)->DeleteLocalRef(env, uid);
    }
    if (f) fclose(f);
    return people;
}

JNIEXPORT jboolean JNICALL Java_com_branolio_util_MacUtilities_hasABRecord(JNIEnv *env, jclass cls, jstring uid) {
    jobject people = Java_com_branolio_util_MacUtilities_getABAddressBookPeople(env, cls);
    jclass listClass = (*env)->GetObjectClass(env, people);
    return (*env)->CallBooleanMethod(env, people, (*env)->GetMethodID(env, listClass, "contains", "(Ljava/lang/Object;)Z"), uid);
}

JNIEXPORT jint JNICALL Java_com_branolio_util_MacUtilities_getABPersonPropertyAsInt(JNIEnv *env, jclass cls, jstring uid, jstring property) {
    return number(find(env, 2, NULL, (jstring[]) {uid, property}));
}

JNIEXPORT jobject JNICALL Java_com_branolio_util_MacUtilities_getABPersonPropertyAsDate(JNIEnv *env, jclass cls, jstring uid, jstring property) {
    char *value = find(env, 2, NULL, (jstring[]) {uid, property});
    struct tm day = {0};
    int length = 0;
    jobject date = NULL;
    if (value && sscanf(value, "%4d-%2d-%2d%n", &day.tm_year, &day.tm_mon, &day.tm_mday, &length) == 3
            && length == 10 && !value[10] && day.tm_mon >= 1 && day.tm_mon <= 12 && day.tm_mday >= 1 && day.tm_mday <= 31) {
        jclass dateClass = (*env)->FindClass(env, "java/util/Date");
        day.tm_year -= 1900;
        day.tm_mon -= 1;
        date = (*env)->NewObject(env, dateClass, (*env)->GetMethodID(env, dateClass, "<init>", "(J)V"), (jlong) timegm(&day) * 1000);
    }
    free(value);
    return date;
}

JNIEXPORT jstring JNICALL Java_com_branolio_util_MacUtilities_getABPersonPropertyAsString(JNIEnv *env, jclass cls, jstring uid, jstring property) {
    return text(env, find(env, 2, NULL, (jstring[]) {uid, property}));
}

JNIEXPORT jstring JNICALL Java_com_branolio_util_MacUtilities_getABPersonLabelAsString(JNIEnv *env, jclass cls, jstring uid, jstring property, jstring identifier) {
    return text(env, find(env, 3, NULL, (jstring[]) {uid, property, identifier}));
}

JNIEXPORT jstring JNICALL Java_com_branolio_util_MacUtilities_getABPersonKeyAsString(JNIEnv *env, jclass cls, jstring uid, jstring property, jstring identifier, jstring key) {
    return text(env, find(env, 4, NULL, (jstring[]) {uid, property, identifier, key}));
}

JNIEXPORT void JNICALL Java_com_branolio_util_MacUtilities_showABPerson(JNIEnv *env, jclass cls, jstring uid) {
    say(env, "Address Book: showing person %s\n", uid);
}

JNIEXPORT void JNICALL Java_com_branolio_util_MacUtilities_editABPerson(JNIEnv *env, jclass cls, jstring uid) {
    say(env, "Address Book: editing person %s\n", uid);
}
