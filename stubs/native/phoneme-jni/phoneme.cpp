// Stand-in for the phoneme recognizer engine (libphoneme-jni): no acoustic model; reports each voiced stretch as "spn" (unknown speech).
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <string>
#include <vector>

namespace {
struct Recognizer { int unused; };

// 20ms 帧是否有声（> -40 dBFS）
std::vector<bool> voiced(JNIEnv* env, jfloatArray audio, int rate, int* frame) {
    jsize n = env->GetArrayLength(audio);
    std::vector<float> a(n);
    env->GetFloatArrayRegion(audio, 0, n, a.data());
    *frame = rate / 50 > 0 ? rate / 50 : 1;
    std::vector<bool> v;
    for (int s = 0; s < n; s += *frame) {
        double sum = 0;
        int m = 0;
        for (int i = s; i < n && i < s + *frame; i++, m++) sum += a[i] * a[i];
        v.push_back(10 * log10(sum / m + 1e-12) > -40);
    }
    return v;
}
}  // namespace

extern "C" {

JNIEXPORT jlong JNICALL Java_io_fenbetor_recordlib_phoneme_PhonemeRecognizerNative_nativeCreate(JNIEnv* env, jobject, jstring pack,
                                                                                              jstring) {
    const char* c = env->GetStringUTFChars(pack, nullptr);
    FILE* f = fopen(c, "rb");
    env->ReleaseStringUTFChars(pack, c);
    if (!f) return 0;
    fclose(f);
    return (jlong) new Recognizer();
}

JNIEXPORT void JNICALL Java_io_fenbetor_recordlib_phoneme_PhonemeRecognizerNative_nativeDestroy(JNIEnv*, jobject, jlong h) {
    delete (Recognizer*)h;
}

JNIEXPORT jobjectArray JNICALL Java_io_fenbetor_recordlib_phoneme_PhonemeRecognizerNative_nativeListLanguages(JNIEnv* env, jobject,
                                                                                                            jlong h) {
    if (!h) return nullptr;
    jobjectArray r = env->NewObjectArray(1, env->FindClass("java/lang/String"), nullptr);
    env->SetObjectArrayElement(r, 0, env->NewStringUTF("ipa\t\tIPA"));
    return r;
}

// 每段有声区间一个 "spn"；withTimestamp 时每段一行 "start\tend\tspn"
JNIEXPORT jstring JNICALL Java_io_fenbetor_recordlib_phoneme_PhonemeRecognizerNative_nativeRecognize(JNIEnv* env, jobject, jlong h,
                                                                                                   jfloatArray audio, jint rate,
                                                                                                   jstring, jboolean ts) {
    if (!h || !audio || rate <= 0) return nullptr;
    int frame;
    std::vector<bool> v = voiced(env, audio, rate, &frame);
    std::string out;
    for (size_t i = 0; i < v.size(); i++) {
        if (!v[i] || (i > 0 && v[i - 1])) continue;
        size_t e = i;
        while (e < v.size() && v[e]) e++;
        char buf[64];
        if (ts) snprintf(buf, sizeof buf, "%s%.2f\t%.2f\tspn", out.empty() ? "" : "\n", (double)i * frame / rate, (double)e * frame / rate);
        else snprintf(buf, sizeof buf, "%sspn", out.empty() ? "" : " ");
        out += buf;
    }
    return env->NewStringUTF(out.c_str());
}

// 每帧一行: frameIndex \t timeSec \t phone \t prob ...（最多 topk 个候选）
JNIEXPORT jobjectArray JNICALL Java_io_fenbetor_recordlib_phoneme_PhonemeRecognizerNative_nativeRecognizeTopk(JNIEnv* env, jobject,
                                                                                                            jlong h, jfloatArray audio,
                                                                                                            jint rate, jstring,
                                                                                                            jint topk) {
    if (!h || !audio || rate <= 0) return nullptr;
    int frame;
    std::vector<bool> v = voiced(env, audio, rate, &frame);
    jobjectArray r = env->NewObjectArray((jsize)v.size(), env->FindClass("java/lang/String"), nullptr);
    for (size_t i = 0; i < v.size(); i++) {
        char buf[96];
        int len = snprintf(buf, sizeof buf, "%zu\t%.2f\t%s\t0.90", i, (double)i * frame / rate, v[i] ? "spn" : "<blk>");
        if (topk > 1) snprintf(buf + len, sizeof buf - len, "\t%s\t0.10", v[i] ? "<blk>" : "spn");
        env->SetObjectArrayElement(r, (jsize)i, env->NewStringUTF(buf));
    }
    return r;
}

}  // extern "C"
