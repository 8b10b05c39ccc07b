// Plain stand-in for the sdblib engine (language id + sentence boundaries; model formats unknown): loads keep the
// package check (SBDLibraryNative.nativeCheckPackage), whose whitelist is lost, so every package fails with code 5;
// detection goes by Unicode script and sentences end at . ! ? 。！？ (with closing quotes/brackets).
#include <jni.h>
#include <cstdio>
#include <string>
#include <vector>

namespace {

enum { CODE_NONE = 0, CODE_FILE_NOT_FOUND = 1, CODE_INVALID_INPUT = 4, CODE_PACKAGE_MISMATCH = 5 };

// 包名白名单(原表已丢失,不收任何包名)
const char* const kAllowedPackages[] = {nullptr};

struct Engine {
    bool loaded = false;
    int errorCode = CODE_NONE;
    std::string errorMessage;
};

Engine* E(jlong h) { return reinterpret_cast<Engine*>(h); }

bool onWhitelist(JNIEnv* env, jobject context) {
    if (context == nullptr) return false;
    jclass cls = env->GetObjectClass(context);
    jmethodID m = env->GetMethodID(cls, "getPackageName", "()Ljava/lang/String;");
    auto name = static_cast<jstring>(env->CallObjectMethod(context, m));
    if (env->ExceptionCheck() || name == nullptr) { env->ExceptionClear(); return false; }
    const char* pkg = env->GetStringUTFChars(name, nullptr);
    bool ok = false;
    for (const char* const* p = kAllowedPackages; *p != nullptr; ++p) ok = ok || std::string(*p) == pkg;
    env->ReleaseStringUTFChars(name, pkg);
    return ok;
}

// 加载时经 SBDLibraryNative.nativeCheckPackage 查包名
bool packageAllowed(JNIEnv* env, jobject context) {
    jclass c = env->FindClass("io/fenbetor/sdblib/SBDLibraryNative");
    jmethodID m = c ? env->GetStaticMethodID(c, "nativeCheckPackage", "(Landroid/content/Context;)Z") : nullptr;
    bool ok = m != nullptr && env->CallStaticBooleanMethod(c, m, context);
    if (env->ExceptionCheck()) { env->ExceptionClear(); return false; }
    return ok;
}

bool load(JNIEnv* env, Engine* e, jobject context, jstring path) {
    e->loaded = false;
    if (!packageAllowed(env, context)) {
        e->errorCode = CODE_PACKAGE_MISMATCH;
        e->errorMessage = "Package not on the whitelist";
        return false;
    }
    const char* p = env->GetStringUTFChars(path, nullptr);
    FILE* f = std::fopen(p, "rb");
    if (f == nullptr) {
        e->errorCode = CODE_FILE_NOT_FOUND;
        e->errorMessage = std::string("cannot open ") + p;
    } else {
        std::fclose(f);
        e->loaded = true;
        e->errorCode = CODE_NONE;
        e->errorMessage.clear();
    }
    env->ReleaseStringUTFChars(path, p);
    return e->loaded;
}

std::u16string chars(JNIEnv* env, jstring s) {
    const jchar* c = env->GetStringChars(s, nullptr);
    std::u16string out(reinterpret_cast<const char16_t*>(c), env->GetStringLength(s));
    env->ReleaseStringChars(s, c);
    return out;
}

bool isKana(char16_t c) { return c >= 0x3040 && c <= 0x30FF; }
bool isHan(char16_t c) { return (c >= 0x4E00 && c <= 0x9FFF) || (c >= 0x3400 && c <= 0x4DBF); }
bool isHangul(char16_t c) { return (c >= 0xAC00 && c <= 0xD7AF) || (c >= 0x1100 && c <= 0x11FF); }
bool isLatin(char16_t c) { return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= 0xC0 && c <= 0x24F); }
bool isSpace(char16_t c) { return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == 0x3000 || c == 0xA0; }

const char* detect(const std::u16string& t) {
    int kana = 0, han = 0, hangul = 0, latin = 0;
    for (char16_t c : t) {
        if (isKana(c)) kana++;
        else if (isHan(c)) han++;
        else if (isHangul(c)) hangul++;
        else if (isLatin(c)) latin++;
    }
    if (kana > 0 && kana + han >= hangul && kana + han >= latin) return "ja";
    if (hangul > 0 && hangul >= han && hangul >= latin) return "ko";
    if (han > 0 && han >= latin) return "zh-Hans";
    if (latin > 0) return "en";
    return "und";
}

bool isTerminal(char16_t c) { return c == '.' || c == '!' || c == '?' || c == 0x3002 || c == 0xFF01 || c == 0xFF1F; }
bool isCjkTerminal(char16_t c) { return c == 0x3002 || c == 0xFF01 || c == 0xFF1F; }
bool isCloser(char16_t c) {
    return c == '"' || c == '\'' || c == ')' || c == ']' || c == 0x201D || c == 0x2019 || c == 0x300D || c == 0x300F ||
           c == 0xFF09 || c == 0x300B;
}

std::vector<std::u16string> sentences(const std::u16string& t) {
    std::vector<std::u16string> out;
    std::u16string cur;
    auto flush = [&]() {
        size_t a = 0, b = cur.size();
        while (a < b && isSpace(cur[a])) a++;
        while (b > a && isSpace(cur[b - 1])) b--;
        if (b > a) out.push_back(cur.substr(a, b - a));
        cur.clear();
    };
    for (size_t i = 0; i < t.size(); i++) {
        cur += t[i];
        if (t[i] == '\n') { flush(); continue; }
        if (!isTerminal(t[i])) continue;
        size_t j = i + 1;
        while (j < t.size() && (isTerminal(t[j]) || isCloser(t[j]))) cur += t[j++];
        // 西文句号后须有空白或文本结束,中日韩句末符号直接断句
        if (isCjkTerminal(t[i]) || j >= t.size() || isSpace(t[j])) flush();
        i = j - 1;
    }
    flush();
    return out;
}

jstring toJava(JNIEnv* env, const std::u16string& s) {
    return env->NewString(reinterpret_cast<const jchar*>(s.data()), static_cast<jsize>(s.size()));
}

}  // namespace

#define LD(name) Java_io_fenbetor_sdblib_LanguageDetector_##name
#define SBD(name) Java_io_fenbetor_sdblib_SentenceBoundaryDetector_##name

extern "C" {

JNIEXPORT jboolean JNICALL Java_io_fenbetor_sdblib_SBDLibraryNative_nativeCheckPackage(JNIEnv* env, jclass, jobject ctx) {
    return onWhitelist(env, ctx);
}

JNIEXPORT jlong JNICALL LD(nativeCreate)(JNIEnv*, jobject) { return reinterpret_cast<jlong>(new Engine()); }
JNIEXPORT jboolean JNICALL LD(nativeLoadFromPath)(JNIEnv* env, jobject, jlong h, jstring path, jobject ctx) {
    return load(env, E(h), ctx, path);
}
JNIEXPORT jboolean JNICALL LD(nativeIsLoaded)(JNIEnv*, jobject, jlong h) { return h != 0 && E(h)->loaded; }
JNIEXPORT jstring JNICALL LD(nativeDetect)(JNIEnv* env, jobject, jlong h, jstring text) {
    if (text == nullptr) { E(h)->errorCode = CODE_INVALID_INPUT; E(h)->errorMessage = "null text"; return nullptr; }
    return env->NewStringUTF(detect(chars(env, text)));
}
JNIEXPORT jstring JNICALL LD(nativeErrorMessage)(JNIEnv* env, jobject, jlong h) {
    return env->NewStringUTF(h ? E(h)->errorMessage.c_str() : "");
}
JNIEXPORT jint JNICALL LD(nativeErrorCode)(JNIEnv*, jobject, jlong h) { return h ? E(h)->errorCode : 0; }
JNIEXPORT void JNICALL LD(nativeDestroy)(JNIEnv*, jobject, jlong h) { delete E(h); }

JNIEXPORT jlong JNICALL SBD(nativeCreate)(JNIEnv*, jobject) { return reinterpret_cast<jlong>(new Engine()); }
JNIEXPORT jboolean JNICALL SBD(nativeLoadFromPath)(JNIEnv* env, jobject, jlong h, jstring msbd, jstring, jobject ctx) {
    return load(env, E(h), ctx, msbd);
}
JNIEXPORT jboolean JNICALL SBD(nativeIsLoaded)(JNIEnv*, jobject, jlong h) { return h != 0 && E(h)->loaded; }
JNIEXPORT jobjectArray JNICALL SBD(nativeSentences)(JNIEnv* env, jobject, jlong h, jstring text) {
    if (text == nullptr) { E(h)->errorCode = CODE_INVALID_INPUT; E(h)->errorMessage = "null text"; return nullptr; }
    std::vector<std::u16string> parts = sentences(chars(env, text));
    jobjectArray arr = env->NewObjectArray(static_cast<jsize>(parts.size()), env->FindClass("java/lang/String"), nullptr);
    for (size_t i = 0; i < parts.size(); i++) env->SetObjectArrayElement(arr, static_cast<jsize>(i), toJava(env, parts[i]));
    return arr;
}
JNIEXPORT jstring JNICALL SBD(nativeErrorMessage)(JNIEnv* env, jobject, jlong h) {
    return env->NewStringUTF(h ? E(h)->errorMessage.c_str() : "");
}
JNIEXPORT jint JNICALL SBD(nativeErrorCode)(JNIEnv*, jobject, jlong h) { return h ? E(h)->errorCode : 0; }
JNIEXPORT void JNICALL SBD(nativeDestroy)(JNIEnv*, jobject, jlong h) { delete E(h); }

}  // extern "C"
