// Plain stand-in for the PaddleOCR NCNN engine in libocrncnnlib (det/rec models not run): init needs the model
// files named in config.json to exist; detection reports the ink lines of the bitmap (rows that differ from the
// background) as boxes scored by their ink share; recognition reads no characters, so every text is empty.
#include <jni.h>
#include <cstdio>
#include <cstdlib>
#include <string>
#include <vector>

namespace {

struct Engine { int dummy = 0; };

struct Box { int left, top, right, bottom; float score; };

bool exists(const std::string& p) {
    FILE* f = std::fopen(p.c_str(), "rb");
    if (f) std::fclose(f);
    return f != nullptr;
}

std::string readAll(const std::string& p) {
    std::string s;
    FILE* f = std::fopen(p.c_str(), "rb");
    if (!f) return s;
    char buf[4096];
    size_t n;
    while ((n = std::fread(buf, 1, sizeof buf, f)) > 0) s.append(buf, n);
    std::fclose(f);
    return s;
}

// config.json 中 section 段里 key 的字符串值
std::string value(const std::string& json, const std::string& section, const std::string& key) {
    size_t s = json.find("\"" + section + "\"");
    if (s == std::string::npos) return "";
    size_t k = json.find("\"" + key + "\"", s);
    if (k == std::string::npos) return "";
    size_t a = json.find('"', json.find(':', k) + 1);
    size_t b = json.find('"', a + 1);
    return (a == std::string::npos || b == std::string::npos) ? "" : json.substr(a + 1, b - a - 1);
}

std::vector<int> pixels(JNIEnv* env, jobject bitmap, int* w, int* h) {
    jclass cls = env->GetObjectClass(bitmap);
    *w = env->CallIntMethod(bitmap, env->GetMethodID(cls, "getWidth", "()I"));
    *h = env->CallIntMethod(bitmap, env->GetMethodID(cls, "getHeight", "()I"));
    jintArray arr = env->NewIntArray(*w * *h);
    env->CallVoidMethod(bitmap, env->GetMethodID(cls, "getPixels", "([IIIIIII)V"), arr, 0, *w, 0, 0, *w, *h);
    std::vector<int> px(*w * *h);
    env->GetIntArrayRegion(arr, 0, *w * *h, px.data());
    env->DeleteLocalRef(arr);
    return px;
}

int luma(int c) { return (((c >> 16) & 0xFF) * 299 + ((c >> 8) & 0xFF) * 587 + (c & 0xFF) * 114) / 1000; }

std::vector<Box> inkLines(const std::vector<int>& px, int w, int h) {
    std::vector<Box> out;
    if (w == 0 || h == 0) return out;
    int bg = luma(px[0]);
    int top = -1, left = w, right = -1;
    long ink = 0;
    for (int y = 0; y <= h; y++) {
        int rl = w, rr = -1, rowInk = 0;
        for (int x = 0; y < h && x < w; x++) {
            if (std::abs(luma(px[y * w + x]) - bg) > 64) { rl = std::min(rl, x); rr = x; rowInk++; }
        }
        if (rr >= 0) {
            if (top < 0) top = y;
            left = std::min(left, rl); right = std::max(right, rr); ink += rowInk;
        } else if (top >= 0) {
            float area = float(right + 1 - left) * float(y - top);
            out.push_back({left, top, right + 1, y, area > 0 ? ink / area : 0.f});
            top = -1; left = w; right = -1; ink = 0;
        }
    }
    return out;
}

jobjectArray points(JNIEnv* env, const Box& b) {
    jclass pc = env->FindClass("android/graphics/PointF");
    jmethodID ctor = env->GetMethodID(pc, "<init>", "(FF)V");
    jobjectArray arr = env->NewObjectArray(4, pc, nullptr);
    float xs[4] = {(float)b.left, (float)b.right, (float)b.right, (float)b.left};
    float ys[4] = {(float)b.top, (float)b.top, (float)b.bottom, (float)b.bottom};
    for (int i = 0; i < 4; i++) env->SetObjectArrayElement(arr, i, env->NewObject(pc, ctor, xs[i], ys[i]));
    return arr;
}

jobject textLine(JNIEnv* env) {
    jclass c = env->FindClass("io/fenbetor/ocrncnnlib/OCRTextLine");
    jmethodID ctor = env->GetMethodID(c, "<init>", "(Ljava/lang/String;F[F)V");
    return env->NewObject(c, ctor, env->NewStringUTF(""), 0.f, env->NewFloatArray(0));
}

}  // namespace

#define P(name) Java_io_fenbetor_ocrncnnlib_PaddleOCR_##name

extern "C" {

JNIEXPORT jlong JNICALL P(nativeInit)(JNIEnv* env, jobject, jstring configPath) {
    const char* c = env->GetStringUTFChars(configPath, nullptr);
    std::string json = readAll(c);
    env->ReleaseStringUTFChars(configPath, c);
    std::string det = value(json, "det", "model_path"), rec = value(json, "rec", "model_path");
    std::string keys = value(json, "rec", "keys_path");
    if (det.empty() || rec.empty() || !exists(det + ".bin") || !exists(det + ".param") || !exists(rec + ".bin") ||
        !exists(rec + ".param") || !exists(keys)) return 0;
    return reinterpret_cast<jlong>(new Engine());
}

JNIEXPORT jlong JNICALL P(nativeInitWithBundle)(JNIEnv* env, jobject, jbyteArray data, jstring) {
    return env->GetArrayLength(data) > 0 ? reinterpret_cast<jlong>(new Engine()) : 0;
}

JNIEXPORT jobjectArray JNICALL P(nativeDetect)(JNIEnv* env, jobject, jlong, jobject bitmap) {
    int w, h;
    std::vector<Box> boxes = inkLines(pixels(env, bitmap, &w, &h), w, h);
    jclass dc = env->FindClass("io/fenbetor/ocrncnnlib/OCRDetection");
    jmethodID ctor = env->GetMethodID(dc, "<init>", "([Landroid/graphics/PointF;F)V");
    jobjectArray arr = env->NewObjectArray((jsize)boxes.size(), dc, nullptr);
    for (size_t i = 0; i < boxes.size(); i++)
        env->SetObjectArrayElement(arr, (jsize)i, env->NewObject(dc, ctor, points(env, boxes[i]), boxes[i].score));
    return arr;
}

JNIEXPORT jobjectArray JNICALL P(nativeRecognize)(JNIEnv* env, jobject, jlong, jobject bitmap) {
    int w, h;
    std::vector<Box> boxes = inkLines(pixels(env, bitmap, &w, &h), w, h);
    jclass rc = env->FindClass("io/fenbetor/ocrncnnlib/OCRResult");
    jmethodID ctor = env->GetMethodID(rc, "<init>",
        "(Ljava/lang/String;F[Landroid/graphics/PointF;Lio/fenbetor/ocrncnnlib/RotatedRect;)V");
    jclass rr = env->FindClass("io/fenbetor/ocrncnnlib/RotatedRect");
    jmethodID rctor = env->GetMethodID(rr, "<init>", "(FFFFF)V");
    jobjectArray arr = env->NewObjectArray((jsize)boxes.size(), rc, nullptr);
    for (size_t i = 0; i < boxes.size(); i++) {
        const Box& b = boxes[i];
        jobject rect = env->NewObject(rr, rctor, (b.left + b.right) / 2.f, (b.top + b.bottom) / 2.f,
                                      (float)(b.right - b.left), (float)(b.bottom - b.top), 0.f);
        env->SetObjectArrayElement(arr, (jsize)i, env->NewObject(rc, ctor, env->NewStringUTF(""), 0.f, points(env, b), rect));
    }
    return arr;
}

JNIEXPORT jobjectArray JNICALL P(nativeRecognizeBatch)(JNIEnv* env, jobject, jlong, jobjectArray bitmaps, jboolean) {
    jsize n = env->GetArrayLength(bitmaps);
    jobjectArray arr = env->NewObjectArray(n, env->FindClass("io/fenbetor/ocrncnnlib/OCRTextLine"), nullptr);
    for (jsize i = 0; i < n; i++) env->SetObjectArrayElement(arr, i, textLine(env));
    return arr;
}

JNIEXPORT jobjectArray JNICALL P(nativeRecognizeWithPolygons)(JNIEnv* env, jobject, jlong, jobject, jobjectArray polygons, jboolean) {
    jsize n = env->GetArrayLength(polygons);
    jobjectArray arr = env->NewObjectArray(n, env->FindClass("io/fenbetor/ocrncnnlib/OCRTextLine"), nullptr);
    for (jsize i = 0; i < n; i++) env->SetObjectArrayElement(arr, i, textLine(env));
    return arr;
}

JNIEXPORT void JNICALL P(nativeRelease)(JNIEnv*, jobject, jlong h) { delete reinterpret_cast<Engine*>(h); }

}  // extern "C"
