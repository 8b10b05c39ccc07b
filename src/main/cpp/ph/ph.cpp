// libph: EspeakNative 的 JNI，基于 espeak-ng（文本 → IPA 音素，word 间空格，word 内 '|' 分隔）
#include <jni.h>
#include <espeak-ng/speak_lib.h>
#include <string.h>
#include <sys/stat.h>
#include <algorithm>
#include <mutex>
#include <string>

namespace {
std::mutex lock;
std::string dataPath;  // 含 espeak-ng-data 的目录
bool voiceOk = false;

std::string str(JNIEnv* env, jstring s) {
    if (!s) return "";
    const char* c = env->GetStringUTFChars(s, nullptr);
    std::string r(c);
    env->ReleaseStringUTFChars(s, c);
    return r;
}

bool exists(const std::string& p) {
    struct stat st;
    return stat(p.c_str(), &st) == 0;
}

void eraseAll(std::string& s, const char* what) {
    size_t n = strlen(what), pos;
    while ((pos = s.find(what)) != std::string::npos) s.erase(pos, n);
}
}  // namespace

extern "C" {

// path 可以是含 espeak-ng-data 的目录，也可以是 espeak-ng-data 目录本身；同一路径重复调用直接成功
JNIEXPORT jboolean JNICALL Java_io_fenbetor_recordlib_phonemizer_EspeakNative_nativeInit(JNIEnv* env, jobject, jstring jpath) {
    std::lock_guard<std::mutex> g(lock);
    std::string path = str(env, jpath);
    while (path.size() > 1 && path.back() == '/') path.pop_back();
    if (exists(path + "/phontab")) {
        size_t slash = path.rfind('/');
        path = slash == std::string::npos ? "." : path.substr(0, slash);
    }
    if (!exists(path + "/espeak-ng-data/phontab")) return JNI_FALSE;
    if (path == dataPath) return JNI_TRUE;
    if (!dataPath.empty()) espeak_Terminate();
    dataPath.clear();
    voiceOk = false;
    if (espeak_Initialize(AUDIO_OUTPUT_SYNCHRONOUS, 0, path.c_str(), 0) <= 0) return JNI_FALSE;
    dataPath = path;
    return JNI_TRUE;
}

// 先按名称设置，失败则按语言（去掉 "gmw/" 等前缀、小写）设置
JNIEXPORT jboolean JNICALL Java_io_fenbetor_recordlib_phonemizer_EspeakNative_nativeSetVoice(JNIEnv* env, jobject, jstring jname) {
    std::lock_guard<std::mutex> g(lock);
    if (dataPath.empty()) return JNI_FALSE;
    std::string name = str(env, jname);
    if (name.empty()) name = "en";
    voiceOk = espeak_SetVoiceByName(name.c_str()) == EE_OK;
    if (!voiceOk) {
        std::string lang = name.substr(name.rfind('/') == std::string::npos ? 0 : name.rfind('/') + 1);
        std::transform(lang.begin(), lang.end(), lang.begin(), ::tolower);
        espeak_VOICE v;
        memset(&v, 0, sizeof v);
        v.languages = lang.c_str();
        voiceOk = espeak_SetVoiceByProperties(&v) == EE_OK;
    }
    return voiceOk ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_io_fenbetor_recordlib_phonemizer_EspeakNative_nativePhonemize(JNIEnv* env, jobject, jstring jtext,
                                                                                             jboolean stripStress) {
    std::lock_guard<std::mutex> g(lock);
    std::string text = str(env, jtext), out;
    if (!voiceOk || text.empty()) return env->NewStringUTF("");
    const void* p = text.c_str();
    while (p) {
        const char* ph = espeak_TextToPhonemes(&p, espeakCHARS_UTF8, 0x02 | ('|' << 8));
        if (ph && *ph) {
            if (!out.empty()) out += ' ';
            out += ph;
        }
    }
    if (stripStress) {
        eraseAll(out, "\xCB\x88");  // ˈ
        eraseAll(out, "\xCB\x8C");  // ˌ
    }
    return env->NewStringUTF(out.c_str());
}

}  // extern "C"
