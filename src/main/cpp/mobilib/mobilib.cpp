// libmobilib: MobiJni 的 JNI 胶水层，基于 libmobi（Debian libmobi-dev）
#include <jni.h>
#include <mobi.h>
#include <zlib.h>
#include <cstdio>
#include <cstdlib>
#include <cstring>
#include <string>
#include <vector>

#define JNI_FN(name) Java_io_fenbetor_mobilib_MobiJni_##name

static jstring utf8String(JNIEnv *env, const char *data, size_t len) {
    jbyteArray bytes = env->NewByteArray((jsize) len);
    env->SetByteArrayRegion(bytes, 0, (jsize) len, (const jbyte *) data);
    jclass cls = env->FindClass("java/lang/String");
    jmethodID ctor = env->GetMethodID(cls, "<init>", "([BLjava/lang/String;)V");
    return (jstring) env->NewObject(cls, ctor, bytes, env->NewStringUTF("UTF-8"));
}

static std::string javaUtf8(JNIEnv *env, jstring s) {
    jclass cls = env->FindClass("java/lang/String");
    jmethodID getBytes = env->GetMethodID(cls, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray bytes = (jbyteArray) env->CallObjectMethod(s, getBytes, env->NewStringUTF("UTF-8"));
    std::string out(env->GetArrayLength(bytes), '\0');
    env->GetByteArrayRegion(bytes, 0, (jsize) out.size(), (jbyte *) &out[0]);
    return out;
}

static jstring ownedString(JNIEnv *env, char *s) {
    if (s == NULL) return env->NewStringUTF("");
    jstring r = utf8String(env, s, strlen(s));
    free(s);
    return r;
}

// HTML 章节：优先 markup，没有时退回 flow
static MOBIPart *htmlParts(const MOBIRawml *rawml) {
    return rawml->markup != NULL ? rawml->markup : rawml->flow;
}

static MOBIPart *partAt(MOBIPart *part, int index) {
    for (int i = 0; part != NULL && i < index; i++) part = part->next;
    return part;
}

extern "C" {

// 包名校验：白名单不在本仓库，任何包都不通过
JNIEXPORT jboolean JNICALL JNI_FN(nativeVerifyPackage)(JNIEnv *, jobject, jobject) {
    return JNI_FALSE;
}

JNIEXPORT jlong JNICALL JNI_FN(nativeInit)(JNIEnv *, jobject) {
    return (jlong) (intptr_t) mobi_init();
}

JNIEXPORT jint JNICALL JNI_FN(nativeLoadFile)(JNIEnv *env, jobject, jlong ptr, jstring path) {
    const char *p = env->GetStringUTFChars(path, NULL);
    MOBI_RET ret = mobi_load_filename((MOBIData *) (intptr_t) ptr, p);
    env->ReleaseStringUTFChars(path, p);
    return (jint) ret;
}

JNIEXPORT void JNICALL JNI_FN(nativeFree)(JNIEnv *, jobject, jlong ptr) {
    mobi_free((MOBIData *) (intptr_t) ptr);
}

JNIEXPORT jstring JNICALL JNI_FN(nativeGetTitle)(JNIEnv *env, jobject, jlong ptr) {
    return ownedString(env, mobi_meta_get_title((MOBIData *) (intptr_t) ptr));
}

JNIEXPORT jstring JNICALL JNI_FN(nativeGetAuthor)(JNIEnv *env, jobject, jlong ptr) {
    return ownedString(env, mobi_meta_get_author((MOBIData *) (intptr_t) ptr));
}

JNIEXPORT jlong JNICALL JNI_FN(nativeGetTextMaxSize)(JNIEnv *, jobject, jlong ptr) {
    return (jlong) mobi_get_text_maxsize((MOBIData *) (intptr_t) ptr);
}

JNIEXPORT jstring JNICALL JNI_FN(nativeGetRawml)(JNIEnv *env, jobject, jlong ptr) {
    MOBIData *m = (MOBIData *) (intptr_t) ptr;
    size_t len = mobi_get_text_maxsize(m);
    std::vector<char> text(len + 1);
    if (mobi_get_rawml(m, text.data(), &len) != MOBI_SUCCESS) return env->NewStringUTF("");
    return utf8String(env, text.data(), len);
}

JNIEXPORT jstring JNICALL JNI_FN(nativeDetectFormat)(JNIEnv *env, jobject, jstring path) {
    MOBIData *m = mobi_init();
    const char *p = env->GetStringUTFChars(path, NULL);
    MOBI_RET ret = mobi_load_filename(m, p);
    env->ReleaseStringUTFChars(path, p);
    const char *format = NULL;
    if (ret == MOBI_SUCCESS) {
        if (mobi_is_replica(m)) format = "azw4";
        else if (mobi_is_kf8(m) || mobi_is_hybrid(m)) format = "azw3";
        else if (m->mh != NULL) format = "mobi";
        else format = "prc";
    }
    mobi_free(m);
    return format != NULL ? env->NewStringUTF(format) : NULL;
}

JNIEXPORT jint JNICALL JNI_FN(nativeParseRawml)(JNIEnv *env, jobject, jlong ptr, jlongArray ref) {
    MOBIData *m = (MOBIData *) (intptr_t) ptr;
    MOBIRawml *rawml = mobi_init_rawml(m);
    if (rawml == NULL) return MOBI_MALLOC_FAILED;
    MOBI_RET ret = mobi_parse_rawml(rawml, m);
    if (ret != MOBI_SUCCESS) {
        mobi_free_rawml(rawml);
        return (jint) ret;
    }
    jlong value = (jlong) (intptr_t) rawml;
    env->SetLongArrayRegion(ref, 0, 1, &value);
    return MOBI_SUCCESS;
}

JNIEXPORT jint JNICALL JNI_FN(nativeGetFlowPartsCount)(JNIEnv *, jobject, jlong, jlong rawmlPtr) {
    int count = 0;
    for (MOBIPart *part = htmlParts((MOBIRawml *) (intptr_t) rawmlPtr); part != NULL; part = part->next) count++;
    return count;
}

JNIEXPORT jstring JNICALL JNI_FN(nativeGetFlowPartContent)(JNIEnv *env, jobject, jlong, jlong rawmlPtr, jint index) {
    MOBIPart *part = partAt(htmlParts((MOBIRawml *) (intptr_t) rawmlPtr), index);
    if (part == NULL || part->data == NULL) return env->NewStringUTF("");
    return utf8String(env, (const char *) part->data, part->size);
}

JNIEXPORT jint JNICALL JNI_FN(nativeUpdateFlowPartContent)(JNIEnv *env, jobject, jlong rawmlPtr, jint index, jstring html) {
    MOBIPart *part = partAt(htmlParts((MOBIRawml *) (intptr_t) rawmlPtr), index);
    if (part == NULL) return MOBI_PARAM_ERR;
    std::string text = javaUtf8(env, html);
    unsigned char *data = (unsigned char *) malloc(text.size() + 1);
    if (data == NULL) return MOBI_MALLOC_FAILED;
    memcpy(data, text.data(), text.size() + 1);
    free(part->data);
    part->data = data;
    part->size = text.size();
    return MOBI_SUCCESS;
}

JNIEXPORT void JNICALL JNI_FN(nativeFreeRawml)(JNIEnv *, jobject, jlong rawmlPtr) {
    mobi_free_rawml((MOBIRawml *) (intptr_t) rawmlPtr);
}

// 由修改后的 rawml 重新编码 MOBI/KF8 文本记录属于排版引擎的工作，此处不做：返回写入失败
JNIEXPORT jint JNICALL JNI_FN(nativeWriteMobiFile)(JNIEnv *, jobject, jlong, jstring) {
    return MOBI_WRITE_FAILED;
}

}  // extern "C"
