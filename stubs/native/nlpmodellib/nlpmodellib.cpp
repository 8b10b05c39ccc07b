// Plain stand-in for the nlpmodellib engine (tagger/parser/NER/vectors, embedded model unknown): tokens by Unicode
// class, Penn-style tags and proper-noun/number entities by simple rules, vectors hashed from each token's text.
#include <jni.h>
#include <cctype>
#include <cmath>
#include <cstdint>
#include <cstdio>
#include <string>
#include <vector>

namespace {

const int kHiddenDim = 32;

struct Model {
    bool loaded = false;
    std::string error;
};

Model* M(jlong h) { return reinterpret_cast<Model*>(h); }

uint32_t fnv1a(const std::string& s) {
    uint32_t h = 2166136261u;
    for (unsigned char c : s) { h ^= c; h *= 16777619u; }
    return h;
}

struct Token {
    std::string text, tag, dep, ent;
    int start, end;  // UTF-16 偏移
    bool space = false, sentStart = false;
    int head = 0;
};

std::string utf8(const std::u16string& s) {
    std::string out;
    for (char16_t c : s) {
        if (c < 0x80) out += static_cast<char>(c);
        else if (c < 0x800) { out += static_cast<char>(0xC0 | (c >> 6)); out += static_cast<char>(0x80 | (c & 0x3F)); }
        else {
            out += static_cast<char>(0xE0 | (c >> 12));
            out += static_cast<char>(0x80 | ((c >> 6) & 0x3F));
            out += static_cast<char>(0x80 | (c & 0x3F));
        }
    }
    return out;
}

bool isWordChar(char16_t c) { return (c < 0x80 && (std::isalnum(c) || c == '\'' || c == '-')) || (c >= 0xC0 && c < 0x2000); }
bool isCjk(char16_t c) { return c >= 0x2E80 && c < 0xA000 && !(c >= 0x3000 && c <= 0x303F); }
bool isSpace(char16_t c) { return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == 0x3000; }

std::string lower(std::string s) { for (auto& c : s) c = static_cast<char>(std::tolower(static_cast<unsigned char>(c))); return s; }
bool endsWith(const std::string& s, const char* suf) { std::string x(suf); return s.size() > x.size() && s.compare(s.size() - x.size(), x.size(), x) == 0; }
bool in(const std::string& w, std::initializer_list<const char*> set) { for (auto s : set) if (w == s) return true; return false; }

std::string tagOf(const Token& t) {
    const std::string& s = t.text;
    std::string w = lower(s);
    unsigned char c0 = static_cast<unsigned char>(s[0]);
    if (s.size() == 1 && std::ispunct(c0)) return (s == "." || s == "!" || s == "?") ? "." : (s == "," ? "," : ":");
    if (c0 >= 0x80 && s.size() == 3 && !isCjk(static_cast<char16_t>(((c0 & 0x0F) << 12) | ((s[1] & 0x3F) << 6) | (s[2] & 0x3F)))) return ":";
    if (std::isdigit(c0)) return "CD";
    if (in(w, {"the", "a", "an", "this", "that", "these", "those"})) return "DT";
    if (in(w, {"i", "you", "he", "she", "it", "we", "they", "me", "him", "her", "us", "them"})) return "PRP";
    if (in(w, {"in", "on", "at", "of", "to", "from", "with", "by", "for", "about"})) return "IN";
    if (in(w, {"and", "or", "but"})) return "CC";
    if (in(w, {"is", "are", "was", "were", "be", "am", "has", "have", "had", "do", "does", "did"})) return "VBZ";
    if (std::isupper(c0) && !t.sentStart) return "NNP";
    if (endsWith(w, "ly")) return "RB";
    if (endsWith(w, "ing")) return "VBG";
    if (endsWith(w, "ed")) return "VBD";
    if (endsWith(w, "s") && !endsWith(w, "ss")) return "NNS";
    return "NN";
}

std::vector<Token> tokenize(const std::u16string& t) {
    std::vector<Token> out;
    size_t i = 0;
    bool nextStart = true;
    while (i < t.size()) {
        if (isSpace(t[i])) { if (!out.empty()) out.back().space = true; i++; continue; }
        size_t j = i + 1;
        if (isWordChar(t[i]) && !isCjk(t[i])) while (j < t.size() && isWordChar(t[j]) && !isCjk(t[j])) j++;
        Token tk;
        tk.text = utf8(t.substr(i, j - i));
        tk.start = static_cast<int>(i);
        tk.end = static_cast<int>(j);
        tk.sentStart = nextStart;
        nextStart = tk.text == "." || tk.text == "!" || tk.text == "?" || t[i] == 0x3002 || t[i] == 0xFF01 || t[i] == 0xFF1F;
        out.push_back(tk);
        i = j;
    }
    for (auto& tk : out) tk.tag = tagOf(tk);
    // 依存:每句第一个动词(没有则第一个词)为 ROOT,其余词挂在 ROOT 上
    size_t s = 0;
    while (s < out.size()) {
        size_t e = s + 1;
        while (e < out.size() && !out[e].sentStart) e++;
        size_t root = s;
        for (size_t k = s; k < e; k++) if (out[k].tag.rfind("VB", 0) == 0) { root = k; break; }
        for (size_t k = s; k < e; k++) {
            out[k].head = static_cast<int>(root);
            out[k].dep = k == root ? "ROOT" : (out[k].tag.size() == 1 || out[k].tag == ":" ? "punct" : "dep");
        }
        s = e;
    }
    for (auto& tk : out) tk.ent = "O";
    return out;
}

std::string esc(const std::string& s) {
    std::string o;
    for (unsigned char c : s) {
        if (c == '"' || c == '\\') { o += '\\'; o += static_cast<char>(c); }
        else if (c < 0x20) { char b[8]; std::snprintf(b, sizeof b, "\\u%04x", c); o += b; }
        else o += static_cast<char>(c);
    }
    return o;
}

std::string process(const std::u16string& text) {
    std::vector<Token> toks = tokenize(text);
    // 实体:连续的 NNP 为 MISC,连续的 CD 为 CARDINAL
    std::string ents;
    for (size_t i = 0; i < toks.size();) {
        const char* label = toks[i].tag == "NNP" ? "MISC" : toks[i].tag == "CD" ? "CARDINAL" : nullptr;
        if (!label) { i++; continue; }
        size_t j = i + 1;
        while (j < toks.size() && toks[j].tag == toks[i].tag) j++;
        std::string etext;
        for (size_t k = i; k < j; k++) {
            toks[k].ent = std::string(k == i ? "B-" : "I-") + label;
            etext += toks[k].text + (k + 1 < j && toks[k].space ? " " : "");
        }
        if (!ents.empty()) ents += ",";
        ents += "{\"text\":\"" + esc(etext) + "\",\"label\":\"" + label + "\",\"start_token\":" + std::to_string(i) +
                ",\"end_token\":" + std::to_string(j) + ",\"start_char\":" + std::to_string(toks[i].start) +
                ",\"end_char\":" + std::to_string(toks[j - 1].end) + "}";
        i = j;
    }
    std::string out = "{\"success\":true,\"text\":\"" + esc(utf8(text)) + "\",\"tokens\":[";
    for (size_t i = 0; i < toks.size(); i++) {
        const Token& t = toks[i];
        if (i) out += ",";
        out += "{\"text\":\"" + esc(t.text) + "\",\"start\":" + std::to_string(t.start) + ",\"end\":" + std::to_string(t.end) +
               ",\"has_space\":" + (t.space ? "true" : "false") + ",\"tag\":\"" + t.tag + "\",\"tag_prob\":1.0,\"dep\":\"" +
               t.dep + "\",\"head\":" + std::to_string(t.head) + ",\"dep_prob\":1.0,\"ent\":\"" + t.ent +
               "\",\"ent_prob\":1.0,\"is_sent_start\":" + (t.sentStart ? "true" : "false") + "}";
    }
    return out + "],\"entities\":[" + ents + "]}";
}

// 每个 token 的向量由其小写文本的哈希播种,单位长度
void tokenVector(const std::string& text, float* v) {
    uint32_t x = fnv1a(lower(text));
    double norm = 0;
    for (int i = 0; i < kHiddenDim; i++) {
        x ^= x << 13; x ^= x >> 17; x ^= x << 5;
        v[i] = static_cast<float>(x) / 4294967295.0f * 2.0f - 1.0f;
        norm += v[i] * v[i];
    }
    for (int i = 0; i < kHiddenDim; i++) v[i] = static_cast<float>(v[i] / std::sqrt(norm));
}

std::u16string chars(JNIEnv* env, jstring s) {
    const jchar* c = env->GetStringChars(s, nullptr);
    std::u16string out(reinterpret_cast<const char16_t*>(c), env->GetStringLength(s));
    env->ReleaseStringChars(s, c);
    return out;
}

}  // namespace

#define NLP(name) Java_io_fenbetor_nlpmodellib_NLPModel_##name

extern "C" {

JNIEXPORT jint JNICALL NLP(nativeHashPackageName)(JNIEnv* env, jclass, jstring name) {
    const char* s = env->GetStringUTFChars(name, nullptr);
    jint h = static_cast<jint>(fnv1a(s));
    env->ReleaseStringUTFChars(name, s);
    return h;
}
JNIEXPORT jlong JNICALL NLP(nativeCreate)(JNIEnv*, jobject) { return reinterpret_cast<jlong>(new Model()); }
JNIEXPORT void JNICALL NLP(nativeDestroy)(JNIEnv*, jobject, jlong h) { delete M(h); }
JNIEXPORT jboolean JNICALL NLP(nativeLoadEmbedded)(JNIEnv*, jobject, jlong h, jobject) {
    M(h)->loaded = true;
    M(h)->error.clear();
    return JNI_TRUE;
}
JNIEXPORT jboolean JNICALL NLP(nativeLoadFromAsset)(JNIEnv* env, jobject, jlong h, jobject assets, jstring name, jobject) {
    jmethodID open = env->GetMethodID(env->GetObjectClass(assets), "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
    jobject in = env->CallObjectMethod(assets, open, name);
    if (env->ExceptionCheck() || in == nullptr) {
        env->ExceptionClear();
        const char* s = env->GetStringUTFChars(name, nullptr);
        M(h)->error = std::string("asset not found: ") + s;
        env->ReleaseStringUTFChars(name, s);
        M(h)->loaded = false;
        return JNI_FALSE;
    }
    env->CallVoidMethod(in, env->GetMethodID(env->GetObjectClass(in), "close", "()V"));
    env->ExceptionClear();
    M(h)->loaded = true;
    M(h)->error.clear();
    return JNI_TRUE;
}
JNIEXPORT jboolean JNICALL NLP(nativeLoadFromPath)(JNIEnv* env, jobject, jlong h, jstring path, jobject) {
    const char* s = env->GetStringUTFChars(path, nullptr);
    FILE* f = std::fopen(s, "rb");
    M(h)->loaded = f != nullptr;
    M(h)->error = f != nullptr ? "" : std::string("file not readable: ") + s;
    env->ReleaseStringUTFChars(path, s);
    if (f != nullptr) std::fclose(f);
    return M(h)->loaded ? JNI_TRUE : JNI_FALSE;
}
JNIEXPORT jboolean JNICALL NLP(nativeIsLoaded)(JNIEnv*, jobject, jlong h) { return h != 0 && M(h)->loaded; }
JNIEXPORT jstring JNICALL NLP(nativeGetErrorMessage)(JNIEnv* env, jobject, jlong h) {
    return env->NewStringUTF(h ? M(h)->error.c_str() : "");
}
JNIEXPORT jint JNICALL NLP(nativeGetHiddenDim)(JNIEnv*, jobject, jlong) { return kHiddenDim; }
JNIEXPORT jstring JNICALL NLP(nativeProcess)(JNIEnv* env, jobject, jlong h, jstring text) {
    if (!M(h)->loaded) return env->NewStringUTF("{\"success\":false,\"error\":\"model not loaded\"}");
    return env->NewStringUTF(process(chars(env, text)).c_str());
}
JNIEXPORT jfloatArray JNICALL NLP(nativeGetTokenVectors)(JNIEnv* env, jobject, jlong h, jstring text) {
    std::vector<Token> toks = tokenize(chars(env, text));
    std::vector<float> v(toks.size() * kHiddenDim);
    for (size_t i = 0; i < toks.size(); i++) tokenVector(toks[i].text, &v[i * kHiddenDim]);
    jfloatArray arr = env->NewFloatArray(static_cast<jsize>(v.size()));
    env->SetFloatArrayRegion(arr, 0, static_cast<jsize>(v.size()), v.data());
    return arr;
}
JNIEXPORT jfloatArray JNICALL NLP(nativeGetSentenceVector)(JNIEnv* env, jobject, jlong h, jstring text) {
    std::vector<Token> toks = tokenize(chars(env, text));
    std::vector<float> sum(kHiddenDim, 0.f), v(kHiddenDim);
    for (auto& t : toks) {
        tokenVector(t.text, v.data());
        for (int i = 0; i < kHiddenDim; i++) sum[i] += v[i] / toks.size();
    }
    jfloatArray arr = env->NewFloatArray(kHiddenDim);
    env->SetFloatArrayRegion(arr, 0, kHiddenDim, sum.data());
    return arr;
}

}  // extern "C"
