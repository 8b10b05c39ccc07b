// io.fenbetor.dictlib.JniDict 的 JNI 入口：先做包名校验，通过后才加载词典
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#include "dict.h"

// 允许加载词典的包名白名单（原名单已丢失，不补写：任何包都不通过）
static const char *const ALLOWED_PACKAGES[] = { NULL };

static bool packageAllowed(JNIEnv *env, jobject context) {
    if (context == NULL) return false;
    jclass cls = env->GetObjectClass(context);
    jmethodID mid = env->GetMethodID(cls, "getPackageName", "()Ljava/lang/String;");
    jstring jname = mid ? (jstring) env->CallObjectMethod(context, mid) : NULL;
    if (env->ExceptionCheck()) { env->ExceptionClear(); return false; }
    if (jname == NULL) return false;
    const char *name = env->GetStringUTFChars(jname, NULL);
    bool ok = false;
    for (int i = 0; ALLOWED_PACKAGES[i]; i++) if (strcmp(ALLOWED_PACKAGES[i], name) == 0) ok = true;
    env->ReleaseStringUTFChars(jname, name);
    return ok;
}

static jstring take(JNIEnv *env, char *s) {
    jstring r = env->NewStringUTF(s);
    free(s);
    return r;
}

#define DICT(ptr) ((Dict *) (intptr_t) (ptr))

extern "C" {

JNIEXPORT jlong JNICALL Java_io_fenbetor_dictlib_JniDict_createNativeObject(
        JNIEnv *env, jobject, jobject context, jstring dictFilePath, jstring) {
    if (!packageAllowed(env, context) || dictFilePath == NULL) return 0;
    const char *path = env->GetStringUTFChars(dictFilePath, NULL);
    char err[256];
    Dict *d = dict_load(path, err, sizeof err);
    env->ReleaseStringUTFChars(dictFilePath, path);
    return (jlong) (intptr_t) d;
}

JNIEXPORT jstring JNICALL Java_io_fenbetor_dictlib_JniDict_getLoadLogNative(JNIEnv *env, jobject, jlong ptr) {
    return env->NewStringUTF(ptr ? dict_log(DICT(ptr)) : "");
}

JNIEXPORT jstring JNICALL Java_io_fenbetor_dictlib_JniDict_getWordIndexNative(
        JNIEnv *env, jobject, jlong ptr, jstring word) {
    if (!ptr || word == NULL) return env->NewStringUTF("_");
    const char *w = env->GetStringUTFChars(word, NULL);
    char *r = dict_index(DICT(ptr), w);
    env->ReleaseStringUTFChars(word, w);
    return take(env, r);
}

JNIEXPORT jstring JNICALL Java_io_fenbetor_dictlib_JniDict_getWordIndexBatchNative(
        JNIEnv *env, jobject, jlong ptr, jstring texts) {
    if (!ptr || texts == NULL) return env->NewStringUTF("");
    const char *t = env->GetStringUTFChars(texts, NULL);
    char *r = dict_index_batch(DICT(ptr), t);
    env->ReleaseStringUTFChars(texts, t);
    return take(env, r);
}

JNIEXPORT jstring JNICALL Java_io_fenbetor_dictlib_JniDict_prefixSearchNative(
        JNIEnv *env, jobject, jlong ptr, jstring prefix, jint limit) {
    if (!ptr || prefix == NULL) return env->NewStringUTF("");
    const char *p = env->GetStringUTFChars(prefix, NULL);
    char *r = dict_prefix(DICT(ptr), p, limit);
    env->ReleaseStringUTFChars(prefix, p);
    return take(env, r);
}

JNIEXPORT jint JNICALL Java_io_fenbetor_dictlib_JniDict_getDictSizeNative(JNIEnv *, jobject, jlong ptr) {
    return ptr ? dict_size(DICT(ptr)) : 0;
}

JNIEXPORT void JNICALL Java_io_fenbetor_dictlib_JniDict_destroyNativeObject(JNIEnv *, jobject, jlong ptr) {
    dict_free(DICT(ptr));
}

}
