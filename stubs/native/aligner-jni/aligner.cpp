// Stand-in for the CTC forced-aligner engine (libaligner-jni): no acoustic model; spreads the tokens evenly over the non-silent span.
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <string>
#include <vector>

namespace {
struct Aligner { int blank, silence; };

bool exists(JNIEnv* env, jstring p) {
    if (!p) return false;
    const char* c = env->GetStringUTFChars(p, nullptr);
    FILE* f = fopen(c, "rb");
    env->ReleaseStringUTFChars(p, c);
    if (f) fclose(f);
    return f != nullptr;
}

// [n, (phId, seqIdx, startSec, endSec, conf, flag)×n]；16kHz，20ms 帧能量 > -40 dBFS 为非静音
jfloatArray align(JNIEnv* env, jfloatArray audio, const std::vector<int>& ids) {
    jsize n = env->GetArrayLength(audio);
    std::vector<float> a(n);
    env->GetFloatArrayRegion(audio, 0, n, a.data());
    const int frame = 320;
    int first = -1, last = -1;
    for (int f = 0; f * frame < n; f++) {
        double sum = 0;
        int m = 0;
        for (int i = f * frame; i < n && i < (f + 1) * frame; i++, m++) sum += a[i] * a[i];
        if (m > 0 && 10 * log10(sum / m + 1e-12) > -40) {
            if (first < 0) first = f;
            last = f;
        }
    }
    double start = first < 0 ? 0 : first * frame / 16000.0;
    double end = first < 0 ? n / 16000.0 : fmin((last + 1) * frame, n) / 16000.0;
    size_t k = ids.size();
    std::vector<float> out(1 + 6 * k);
    out[0] = (float)k;
    for (size_t i = 0; i < k; i++) {
        float* s = &out[1 + 6 * i];
        s[0] = (float)ids[i];
        s[1] = (float)i;
        s[2] = (float)(start + (end - start) * i / k);
        s[3] = (float)(start + (end - start) * (i + 1) / k);
        s[4] = 0.5f;
        s[5] = 1.0f;
    }
    jfloatArray r = env->NewFloatArray((jsize)out.size());
    env->SetFloatArrayRegion(r, 0, (jsize)out.size(), out.data());
    return r;
}
}  // namespace

extern "C" {

JNIEXPORT jlong JNICALL Java_io_fenbetor_recordlib_align_AlignerNative_nativeCreate(JNIEnv* env, jobject, jstring model, jstring,
                                                                                  jint blank, jint silence, jint, jint) {
    return exists(env, model) ? (jlong) new Aligner{blank, silence} : 0;
}

JNIEXPORT jlong JNICALL Java_io_fenbetor_recordlib_align_AlignerNative_nativeCreateFromPack(JNIEnv* env, jobject, jstring pack,
                                                                                          jstring, jint blank, jint silence, jint,
                                                                                          jint) {
    return exists(env, pack) ? (jlong) new Aligner{blank, silence} : 0;
}

JNIEXPORT jfloatArray JNICALL Java_io_fenbetor_recordlib_align_AlignerNative_nativeAlign(JNIEnv* env, jobject, jlong h,
                                                                                       jfloatArray audio, jintArray phonemes) {
    if (!h || !audio || !phonemes) return nullptr;
    std::vector<int> ids(env->GetArrayLength(phonemes));
    env->GetIntArrayRegion(phonemes, 0, (jsize)ids.size(), ids.data());
    return align(env, audio, ids);
}

JNIEXPORT jobjectArray JNICALL Java_io_fenbetor_recordlib_align_AlignerNative_nativeAlignIpa(JNIEnv* env, jobject, jlong h,
                                                                                           jfloatArray audio, jobjectArray tokens) {
    if (!h || !audio || !tokens) return nullptr;
    jsize k = env->GetArrayLength(tokens);
    std::vector<int> ids(k, -1);
    jobjectArray out = env->NewObjectArray(2, env->FindClass("java/lang/Object"), nullptr);
    env->SetObjectArrayElement(out, 0, align(env, audio, ids));
    env->SetObjectArrayElement(out, 1, tokens);
    return out;
}

JNIEXPORT void JNICALL Java_io_fenbetor_recordlib_align_AlignerNative_nativeDestroy(JNIEnv*, jobject, jlong h) {
    delete (Aligner*)h;
}

}  // extern "C"
