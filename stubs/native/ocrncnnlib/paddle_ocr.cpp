// Stand-in for the PaddleOCR NCNN engine in libocrncnnlib (det/rec models not run): init needs the model files named
// in config.json to exist; detection reports the ink lines of the bitmap (rows that differ from the background) as
// boxes scored by their ink share; recognition reads each line, crop or warped polygon with Debian's Tesseract
// (libtesseract; Chinese and English when keys.txt holds Chinese characters, else English).
#include <jni.h>
#include <opencv2/imgproc.hpp>
#include <tesseract/baseapi.h>
#include <algorithm>
#include <cctype>
#include <cstdio>
#include <cstdlib>
#include <mutex>
#include <string>
#include <vector>

namespace {

struct Engine {
    tesseract::TessBaseAPI api;
    std::mutex lock;
};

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

cv::Mat gray(const std::vector<int>& px, int w, int h) {
    cv::Mat g(h, w, CV_8UC1);
    for (int i = 0; i < w * h; i++) g.data[i] = (uchar)luma(px[i]);
    return g;
}

Engine* engine(const char* langs) {
    auto* e = new Engine();
    if (e->api.Init(nullptr, langs) != 0) { delete e; return nullptr; }
    e->api.SetPageSegMode(tesseract::PSM_SINGLE_LINE);
    e->api.SetVariable("debug_file", "/dev/null");
    return e;
}

// 一行文字图交给 Tesseract: 无墨迹(明暗差不过 64)的图不读, 小图放大, 四周补背景色 (明暗两端中行内多数像素靠近的一端); 返回文本与平均置信度 [0, 1]
std::pair<std::string, float> read(Engine* e, cv::Mat line) {
    double lo = 0, hi = 0;
    if (line.cols < 2 || line.rows < 2 || (cv::minMaxLoc(line, &lo, &hi), hi - lo <= 64)) return {"", 0.f};
    if (line.rows < 40) cv::resize(line, line, cv::Size(), 48.0 / line.rows, 48.0 / line.rows, cv::INTER_CUBIC);
    int pad = std::max(8, line.rows / 4);
    cv::Mat img;
    cv::copyMakeBorder(line, img, pad, pad, pad, pad, cv::BORDER_CONSTANT, cv::Scalar(cv::mean(line)[0] > (lo + hi) / 2 ? hi : lo));
    std::lock_guard<std::mutex> g(e->lock);
    e->api.SetImage(img.data, img.cols, img.rows, 1, (int)img.step);
    char* t = e->api.GetUTF8Text();
    std::string text = t ? t : "";
    delete[] t;
    while (!text.empty() && std::isspace((unsigned char)text.back())) text.pop_back();
    return {text, text.empty() ? 0.f : e->api.MeanTextConf() / 100.f};
}

// 按多边形从图中透视取出一行 (4 点按 左上/右上/右下/左下; 其他点数取最小外接矩形), 竖长的转成横向
cv::Mat warp(const cv::Mat& g, const float* xy, int n) {
    if (n < 3) return cv::Mat();
    std::vector<cv::Point2f> p;
    for (int i = 0; i < n; i++) p.emplace_back(xy[2 * i], xy[2 * i + 1]);
    if (n != 4) {
        cv::Point2f r[4];
        cv::minAreaRect(p).points(r);
        p.assign(r, r + 4);
        auto corner = [&](float sx, float sy) {
            return *std::max_element(p.begin(), p.end(), [&](const cv::Point2f& a, const cv::Point2f& b) {
                return sx * a.x + sy * a.y < sx * b.x + sy * b.y;
            });
        };
        p = {corner(-1, -1), corner(1, -1), corner(1, 1), corner(-1, 1)};
    }
    int w = (int)std::max(cv::norm(p[0] - p[1]), cv::norm(p[3] - p[2]));
    int h = (int)std::max(cv::norm(p[0] - p[3]), cv::norm(p[1] - p[2]));
    if (w < 1 || h < 1) return cv::Mat();
    std::vector<cv::Point2f> dst = {{0, 0}, {(float)w, 0}, {(float)w, (float)h}, {0, (float)h}};
    cv::Mat out;
    cv::warpPerspective(g, out, cv::getPerspectiveTransform(p, dst), cv::Size(w, h), cv::INTER_CUBIC, cv::BORDER_REPLICATE);
    if (h >= 1.5 * w) cv::rotate(out, out, cv::ROTATE_90_COUNTERCLOCKWISE);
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

jobject textLine(JNIEnv* env, const std::pair<std::string, float>& r) {
    jclass c = env->FindClass("io/fenbetor/ocrncnnlib/OCRTextLine");
    jmethodID ctor = env->GetMethodID(c, "<init>", "(Ljava/lang/String;F[F)V");
    return env->NewObject(c, ctor, env->NewStringUTF(r.first.c_str()), r.second, env->NewFloatArray(0));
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
    std::string dict = readAll(keys);
    // UTF-8 中 0xE4..0xE9 开头的是常用汉字
    bool chinese = std::any_of(dict.begin(), dict.end(), [](char c) { return (uchar)c >= 0xE4 && (uchar)c <= 0xE9; });
    return reinterpret_cast<jlong>(engine(chinese ? "chi_sim+eng" : "eng"));
}

JNIEXPORT jlong JNICALL P(nativeInitWithBundle)(JNIEnv* env, jobject, jbyteArray data, jstring) {
    return env->GetArrayLength(data) > 0 ? reinterpret_cast<jlong>(engine("eng")) : 0;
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

JNIEXPORT jobjectArray JNICALL P(nativeRecognize)(JNIEnv* env, jobject, jlong handle, jobject bitmap) {
    int w, h;
    std::vector<int> px = pixels(env, bitmap, &w, &h);
    std::vector<Box> boxes = inkLines(px, w, h);
    cv::Mat g = gray(px, w, h);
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
        auto r = read(reinterpret_cast<Engine*>(handle), g(cv::Rect(b.left, b.top, b.right - b.left, b.bottom - b.top)));
        env->SetObjectArrayElement(arr, (jsize)i, env->NewObject(rc, ctor, env->NewStringUTF(r.first.c_str()), r.second, points(env, b), rect));
    }
    return arr;
}

JNIEXPORT jobjectArray JNICALL P(nativeRecognizeBatch)(JNIEnv* env, jobject, jlong handle, jobjectArray bitmaps, jboolean) {
    jsize n = env->GetArrayLength(bitmaps);
    jobjectArray arr = env->NewObjectArray(n, env->FindClass("io/fenbetor/ocrncnnlib/OCRTextLine"), nullptr);
    for (jsize i = 0; i < n; i++) {
        int w, h;
        std::vector<int> px = pixels(env, env->GetObjectArrayElement(bitmaps, i), &w, &h);
        env->SetObjectArrayElement(arr, i, textLine(env, read(reinterpret_cast<Engine*>(handle), gray(px, w, h))));
    }
    return arr;
}

JNIEXPORT jobjectArray JNICALL P(nativeRecognizeWithPolygons)(JNIEnv* env, jobject, jlong handle, jobject bitmap, jobjectArray polygons, jboolean) {
    int w, h;
    std::vector<int> px = pixels(env, bitmap, &w, &h);
    cv::Mat g = gray(px, w, h);
    jsize n = env->GetArrayLength(polygons);
    jobjectArray arr = env->NewObjectArray(n, env->FindClass("io/fenbetor/ocrncnnlib/OCRTextLine"), nullptr);
    for (jsize i = 0; i < n; i++) {
        auto poly = (jfloatArray)env->GetObjectArrayElement(polygons, i);
        std::vector<float> xy(env->GetArrayLength(poly));
        env->GetFloatArrayRegion(poly, 0, (jsize)xy.size(), xy.data());
        cv::Mat line = warp(g, xy.data(), (int)xy.size() / 2);
        env->SetObjectArrayElement(arr, i, textLine(env, line.empty() ? std::make_pair(std::string(), 0.f) : read(reinterpret_cast<Engine*>(handle), line)));
    }
    return arr;
}

JNIEXPORT void JNICALL P(nativeRelease)(JNIEnv*, jobject, jlong h) { delete reinterpret_cast<Engine*>(h); }

}  // extern "C"
