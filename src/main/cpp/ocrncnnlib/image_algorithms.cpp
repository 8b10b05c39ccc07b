// ImageAlgorithms 与 BookScanner 的 JNI 实现:帧差、模糊度、页面四边形检测、pHash、透视裁剪、文字区域修复,
// 以及建立在它们之上的书页扫描状态机。图像解码/变换/修复交给 OpenCV。
#include <jni.h>
#include <opencv2/core.hpp>
#include <opencv2/imgcodecs.hpp>
#include <opencv2/imgproc.hpp>
#include <opencv2/photo.hpp>
#include <algorithm>
#include <cstdint>
#include <cstdio>
#include <mutex>
#include <sstream>
#include <string>
#include <vector>

namespace {

std::string str(JNIEnv* env, jstring s) {
    const char* c = env->GetStringUTFChars(s, nullptr);
    std::string out(c);
    env->ReleaseStringUTFChars(s, c);
    return out;
}

std::string esc(const std::string& s) {
    std::string o;
    for (char c : s) { if (c == '"' || c == '\\') o += '\\'; o += c; }
    return o;
}

std::string fail(const std::string& msg) { return "{\"success\":false,\"message\":\"" + esc(msg) + "\"}"; }

std::string num(double v) {
    std::ostringstream o;
    o << v;
    return o.str();
}

cv::Mat readGray(const std::string& path) { return cv::imread(path, cv::IMREAD_GRAYSCALE); }

// 帧差用的小图:宽 160,高斯模糊去噪
cv::Mat smallFrame(const cv::Mat& gray) {
    cv::Mat s;
    double k = 160.0 / gray.cols;
    cv::resize(gray, s, cv::Size(160, std::max(1, (int)std::lround(gray.rows * k))), 0, 0, cv::INTER_AREA);
    cv::GaussianBlur(s, s, cv::Size(5, 5), 0);
    return s;
}

// 与上一帧的平均绝对差 [0,1];尺寸不同或无上一帧返回 -1
double frameDiff(cv::Mat& prev, const cv::Mat& gray) {
    cv::Mat cur = smallFrame(gray);
    double d = -1;
    if (!prev.empty() && prev.size() == cur.size()) {
        cv::Mat a;
        cv::absdiff(prev, cur, a);
        d = cv::mean(a)[0] / 255.0;
    }
    prev = cur;
    return d;
}

// 拉普拉斯方差,越大越清晰
double blurScore(const cv::Mat& gray) {
    cv::Mat lap;
    cv::Laplacian(gray, lap, CV_64F);
    cv::Scalar mean, sd;
    cv::meanStdDev(lap, mean, sd);
    return sd[0] * sd[0];
}

// 按 左上、右上、右下、左下 排序
std::vector<cv::Point2f> orderQuad(std::vector<cv::Point2f> p) {
    std::vector<cv::Point2f> o(4);
    auto sum = [](const cv::Point2f& a) { return a.x + a.y; };
    auto dif = [](const cv::Point2f& a) { return a.y - a.x; };
    o[0] = *std::min_element(p.begin(), p.end(), [&](auto& a, auto& b) { return sum(a) < sum(b); });
    o[2] = *std::max_element(p.begin(), p.end(), [&](auto& a, auto& b) { return sum(a) < sum(b); });
    o[1] = *std::min_element(p.begin(), p.end(), [&](auto& a, auto& b) { return dif(a) < dif(b); });
    o[3] = *std::max_element(p.begin(), p.end(), [&](auto& a, auto& b) { return dif(a) < dif(b); });
    return o;
}

// 最大的凸四边形(面积比不小于 minAreaRatio);找不到返回空
std::vector<cv::Point2f> detectQuad(const cv::Mat& gray, float minAreaRatio, double* ratio) {
    double k = std::min(1.0, 640.0 / std::max(gray.cols, gray.rows));
    cv::Mat s, edges;
    cv::resize(gray, s, cv::Size(), k, k, cv::INTER_AREA);
    cv::GaussianBlur(s, s, cv::Size(5, 5), 0);
    cv::Canny(s, edges, 50, 150);
    cv::dilate(edges, edges, cv::Mat(), cv::Point(-1, -1), 1);
    std::vector<std::vector<cv::Point>> contours;
    cv::findContours(edges, contours, cv::RETR_EXTERNAL, cv::CHAIN_APPROX_SIMPLE);
    double best = 0;
    std::vector<cv::Point> quad;
    for (auto& c : contours) {
        std::vector<cv::Point> a;
        cv::approxPolyDP(c, a, 0.02 * cv::arcLength(c, true), true);
        double area = std::fabs(cv::contourArea(a));
        if (a.size() == 4 && cv::isContourConvex(a) && area > best) { best = area; quad = a; }
    }
    double r = best / (double)(s.cols * s.rows);
    *ratio = r;
    if (quad.empty() || r < minAreaRatio) return {};
    std::vector<cv::Point2f> out;
    for (auto& p : quad) out.emplace_back((float)(p.x / k), (float)(p.y / k));
    return orderQuad(out);
}

std::string quadJson(const std::vector<cv::Point2f>& q) {
    std::string s = "[";
    for (size_t i = 0; i < q.size(); i++) s += (i ? "," : "") + std::string("{\"x\":") + num(q[i].x) + ",\"y\":" + num(q[i].y) + "}";
    return s + "]";
}

cv::Mat warp(const cv::Mat& src, const std::vector<cv::Point2f>& q) {
    float w = std::max(cv::norm(q[1] - q[0]), cv::norm(q[2] - q[3]));
    float h = std::max(cv::norm(q[3] - q[0]), cv::norm(q[2] - q[1]));
    int W = std::max(1, (int)std::lround(w)), H = std::max(1, (int)std::lround(h));
    std::vector<cv::Point2f> dst = {{0, 0}, {(float)W - 1, 0}, {(float)W - 1, (float)H - 1}, {0, (float)H - 1}};
    cv::Mat out;
    cv::warpPerspective(src, out, cv::getPerspectiveTransform(q, dst), cv::Size(W, H));
    return out;
}

// DCT pHash:32x32 灰度图的 DCT 左上 8x8,与中值比较得 64 位
uint64_t phash(const cv::Mat& gray) {
    cv::Mat s, f, d;
    cv::resize(gray, s, cv::Size(32, 32), 0, 0, cv::INTER_AREA);
    s.convertTo(f, CV_32F);
    cv::dct(f, d);
    std::vector<float> v;
    for (int y = 0; y < 8; y++) for (int x = 0; x < 8; x++) v.push_back(d.at<float>(y, x));
    std::vector<float> sorted(v.begin() + 1, v.end());
    std::nth_element(sorted.begin(), sorted.begin() + sorted.size() / 2, sorted.end());
    float median = sorted[sorted.size() / 2];
    uint64_t h = 0;
    for (int i = 0; i < 64; i++) if (v[i] > median) h |= 1ULL << (63 - i);
    return h;
}

std::string hex(uint64_t h) {
    char b[17];
    std::snprintf(b, sizeof b, "%016llx", (unsigned long long)h);
    return b;
}

bool parseHex(const std::string& s, uint64_t* out) {
    if (s.empty() || s.size() > 16) return false;
    uint64_t v = 0;
    for (char c : s) {
        int d = (c >= '0' && c <= '9') ? c - '0' : (c >= 'a' && c <= 'f') ? c - 'a' + 10 : (c >= 'A' && c <= 'F') ? c - 'A' + 10 : -1;
        if (d < 0) return false;
        v = (v << 4) | (uint64_t)d;
    }
    *out = v;
    return true;
}

int hamming(uint64_t a, uint64_t b) { return __builtin_popcountll(a ^ b); }

// ImageAlgorithms 的状态
std::mutex gAlgoLock;
cv::Mat gPrevFrame;
float gMinAreaRatio = 0.2f;

// ---------- Bitmap <-> Mat(通过 Java 方法,不依赖 jnigraphics) ----------
cv::Mat bitmapToGray(JNIEnv* env, jobject bitmap, cv::Mat* bgrOut) {
    jclass cls = env->GetObjectClass(bitmap);
    int w = env->CallIntMethod(bitmap, env->GetMethodID(cls, "getWidth", "()I"));
    int h = env->CallIntMethod(bitmap, env->GetMethodID(cls, "getHeight", "()I"));
    jintArray px = env->NewIntArray(w * h);
    env->CallVoidMethod(bitmap, env->GetMethodID(cls, "getPixels", "([IIIIIII)V"), px, 0, w, 0, 0, w, h);
    cv::Mat bgr(h, w, CV_8UC3);
    jint* p = env->GetIntArrayElements(px, nullptr);
    for (int i = 0; i < w * h; i++) {
        uint32_t c = (uint32_t)p[i];
        bgr.data[i * 3] = c & 0xFF;
        bgr.data[i * 3 + 1] = (c >> 8) & 0xFF;
        bgr.data[i * 3 + 2] = (c >> 16) & 0xFF;
    }
    env->ReleaseIntArrayElements(px, p, JNI_ABORT);
    env->DeleteLocalRef(px);
    cv::Mat gray;
    cv::cvtColor(bgr, gray, cv::COLOR_BGR2GRAY);
    if (bgrOut) *bgrOut = bgr;
    return gray;
}

jobject matToBitmap(JNIEnv* env, const cv::Mat& bgr) {
    if (bgr.empty()) return nullptr;
    int n = bgr.cols * bgr.rows;
    std::vector<jint> px(n);
    for (int i = 0; i < n; i++) {
        const uint8_t* b = bgr.data + i * 3;
        px[i] = (jint)(0xFF000000u | ((uint32_t)b[2] << 16) | ((uint32_t)b[1] << 8) | b[0]);
    }
    jintArray arr = env->NewIntArray(n);
    env->SetIntArrayRegion(arr, 0, n, px.data());
    jclass cfg = env->FindClass("android/graphics/Bitmap$Config");
    jobject argb = env->GetStaticObjectField(cfg, env->GetStaticFieldID(cfg, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    jclass bm = env->FindClass("android/graphics/Bitmap");
    jmethodID create = env->GetStaticMethodID(bm, "createBitmap", "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
    return env->CallStaticObjectMethod(bm, create, arr, bgr.cols, bgr.rows, argb);
}

// ---------- BookScanner 状态机 ----------
struct Scanner {
    float motionThreshold = 0.02f;   // 平均帧差超过即视为移动
    float blurThreshold = 100.f;     // 拉普拉斯方差低于即视为模糊
    int staticFramesRequired = 3;    // 连续静止帧数
    float minAreaRatio = 0.2f;
    int hashThreshold = 10;          // 与上次抓拍的 pHash 距离不超过即为重复
    cv::Mat prev, cropped, original;
    int staticFrames = 0, captureCount = 0;
    bool capturedThisRest = false, hasHash = false;
    uint64_t lastHash = 0;

    void reset() {
        prev.release(); cropped.release(); original.release();
        staticFrames = 0; captureCount = 0; capturedThisRest = false; hasHash = false;
    }

    std::string process(const cv::Mat& bgr, const cv::Mat& gray) {
        double motion = frameDiff(prev, gray);
        if (motion < 0 || motion > motionThreshold) { staticFrames = 0; capturedThisRest = false; }
        else staticFrames++;
        double ratio = 0;
        std::vector<cv::Point2f> quad = detectQuad(gray, minAreaRatio, &ratio);
        bool capture = false, duplicate = false;
        std::string status;
        if (quad.empty()) status = "no_page";
        else if (staticFrames == 0) status = "moving";
        else if (staticFrames < staticFramesRequired) status = "stabilizing";
        else if (capturedThisRest) status = "captured";
        else if (blurScore(gray) < blurThreshold) status = "blurry";
        else {
            cv::Mat crop = warp(bgr, quad), cropGray;
            cv::cvtColor(crop, cropGray, cv::COLOR_BGR2GRAY);
            uint64_t h = phash(cropGray);
            capturedThisRest = true;
            if (hasHash && hamming(h, lastHash) <= hashThreshold) {
                duplicate = true;
                status = "duplicate";
            } else {
                capture = true;
                captureCount++;
                cropped = crop;
                original = bgr.clone();
                lastHash = h;
                hasHash = true;
                status = "captured";
            }
        }
        return std::string("{\"shouldCapture\":") + (capture ? "true" : "false") + ",\"isDuplicate\":" +
               (duplicate ? "true" : "false") + ",\"quadPoints\":" + quadJson(quad) + ",\"areaRatio\":" + num(ratio) +
               ",\"status\":\"" + status + "\",\"captureCount\":" + std::to_string(captureCount) + "}";
    }
};

std::mutex gScanLock;
Scanner* gScanner = nullptr;

}  // namespace

#define IA(name) Java_io_fenbetor_ocrncnnlib_ImageAlgorithms_##name
#define BS(name) Java_io_fenbetor_ocrncnnlib_BookScanner_##name

extern "C" {

JNIEXPORT jboolean JNICALL IA(nativeInit)(JNIEnv*, jobject) {
    std::lock_guard<std::mutex> l(gAlgoLock);
    gPrevFrame.release();
    return JNI_TRUE;
}
JNIEXPORT void JNICALL IA(nativeRelease)(JNIEnv*, jobject) { std::lock_guard<std::mutex> l(gAlgoLock); gPrevFrame.release(); }
JNIEXPORT void JNICALL IA(nativeResetFrameProcessor)(JNIEnv*, jobject) { std::lock_guard<std::mutex> l(gAlgoLock); gPrevFrame.release(); }
JNIEXPORT void JNICALL IA(nativeSetMinAreaRatio)(JNIEnv*, jobject, jfloat r) { gMinAreaRatio = r; }

JNIEXPORT jstring JNICALL IA(nativeCalcFrameDiff)(JNIEnv* env, jobject, jstring path) {
    cv::Mat g = readGray(str(env, path));
    if (g.empty()) return env->NewStringUTF(fail("无法读取图片").c_str());
    std::lock_guard<std::mutex> l(gAlgoLock);
    double d = frameDiff(gPrevFrame, g);
    std::string r = std::string("{\"success\":true,\"isFirstFrame\":") + (d < 0 ? "true" : "false") + ",\"diff\":" + num(std::max(d, 0.0)) + "}";
    return env->NewStringUTF(r.c_str());
}

JNIEXPORT jstring JNICALL IA(nativeCalcBlurScore)(JNIEnv* env, jobject, jstring path) {
    cv::Mat g = readGray(str(env, path));
    if (g.empty()) return env->NewStringUTF(fail("无法读取图片").c_str());
    return env->NewStringUTF(("{\"success\":true,\"blurScore\":" + num(blurScore(g)) + "}").c_str());
}

JNIEXPORT jstring JNICALL IA(nativeDetectPage)(JNIEnv* env, jobject, jstring path) {
    cv::Mat g = readGray(str(env, path));
    if (g.empty()) return env->NewStringUTF("{\"success\":false,\"detected\":false,\"message\":\"无法读取图片\"}");
    double ratio = 0;
    std::vector<cv::Point2f> q = detectQuad(g, gMinAreaRatio, &ratio);
    std::string r = std::string("{\"success\":true,\"detected\":") + (q.empty() ? "false" : "true") + ",\"quadPoints\":" +
                    quadJson(q) + ",\"areaRatio\":" + num(ratio) + ",\"width\":" + std::to_string(g.cols) +
                    ",\"height\":" + std::to_string(g.rows) + "}";
    return env->NewStringUTF(r.c_str());
}

JNIEXPORT jstring JNICALL IA(nativeComputePHash)(JNIEnv* env, jobject, jstring path) {
    cv::Mat g = readGray(str(env, path));
    if (g.empty()) return env->NewStringUTF(fail("无法读取图片").c_str());
    return env->NewStringUTF(("{\"success\":true,\"hash\":\"" + hex(phash(g)) + "\"}").c_str());
}

JNIEXPORT jstring JNICALL IA(nativeComparePHash)(JNIEnv* env, jobject, jstring h1, jstring h2, jint threshold) {
    uint64_t a, b;
    if (!parseHex(str(env, h1), &a) || !parseHex(str(env, h2), &b)) return env->NewStringUTF(fail("hash 格式错误").c_str());
    int d = hamming(a, b);
    std::string r = "{\"success\":true,\"distance\":" + std::to_string(d) + ",\"threshold\":" + std::to_string(threshold) +
                    ",\"isSimilar\":" + (d <= threshold ? "true" : "false") + "}";
    return env->NewStringUTF(r.c_str());
}

JNIEXPORT jstring JNICALL IA(nativePerspectiveCrop)(JNIEnv* env, jobject, jstring in, jstring out, jfloatArray quad) {
    cv::Mat src = cv::imread(str(env, in), cv::IMREAD_COLOR);
    if (src.empty()) return env->NewStringUTF(fail("无法读取图片").c_str());
    float q[8];
    env->GetFloatArrayRegion(quad, 0, 8, q);
    cv::Mat dst = warp(src, {{q[0], q[1]}, {q[2], q[3]}, {q[4], q[5]}, {q[6], q[7]}});
    std::string o = str(env, out);
    if (!cv::imwrite(o, dst)) return env->NewStringUTF(fail("无法写入图片").c_str());
    std::string r = "{\"success\":true,\"outputPath\":\"" + esc(o) + "\",\"width\":" + std::to_string(dst.cols) +
                    ",\"height\":" + std::to_string(dst.rows) + "}";
    return env->NewStringUTF(r.c_str());
}

JNIEXPORT jstring JNICALL IA(nativeInpaintTextRegions)(JNIEnv* env, jobject, jstring in, jstring out, jobjectArray boxes) {
    cv::Mat src = cv::imread(str(env, in), cv::IMREAD_COLOR);
    if (src.empty()) return env->NewStringUTF(fail("无法读取图片").c_str());
    cv::Mat mask = cv::Mat::zeros(src.size(), CV_8UC1);
    int n = env->GetArrayLength(boxes);
    for (int i = 0; i < n; i++) {
        auto arr = (jintArray)env->GetObjectArrayElement(boxes, i);
        int len = env->GetArrayLength(arr);
        std::vector<jint> v(len);
        env->GetIntArrayRegion(arr, 0, len, v.data());
        std::vector<cv::Point> poly;
        for (int j = 0; j + 1 < len; j += 2) poly.emplace_back(v[j], v[j + 1]);
        cv::fillPoly(mask, std::vector<std::vector<cv::Point>>{poly}, cv::Scalar(255));
        env->DeleteLocalRef(arr);
    }
    cv::dilate(mask, mask, cv::getStructuringElement(cv::MORPH_RECT, cv::Size(5, 5)));
    cv::Mat dst;
    cv::inpaint(src, mask, dst, 3, cv::INPAINT_TELEA);
    std::string o = str(env, out);
    if (!cv::imwrite(o, dst)) return env->NewStringUTF(fail("无法写入图片").c_str());
    std::string r = "{\"success\":true,\"outputPath\":\"" + esc(o) + "\",\"regionCount\":" + std::to_string(n) + "}";
    return env->NewStringUTF(r.c_str());
}

JNIEXPORT jboolean JNICALL BS(nativeInit)(JNIEnv*, jobject) {
    std::lock_guard<std::mutex> l(gScanLock);
    if (!gScanner) gScanner = new Scanner();
    return JNI_TRUE;
}
JNIEXPORT void JNICALL BS(nativeRelease)(JNIEnv*, jobject) {
    std::lock_guard<std::mutex> l(gScanLock);
    delete gScanner;
    gScanner = nullptr;
}
JNIEXPORT void JNICALL BS(nativeReset)(JNIEnv*, jobject) { std::lock_guard<std::mutex> l(gScanLock); if (gScanner) gScanner->reset(); }
JNIEXPORT jstring JNICALL BS(nativeProcessFrame)(JNIEnv* env, jobject, jobject bitmap) {
    cv::Mat bgr;
    cv::Mat gray = bitmapToGray(env, bitmap, &bgr);
    std::lock_guard<std::mutex> l(gScanLock);
    if (!gScanner) return env->NewStringUTF("{\"status\":\"引擎未初始化\"}");
    return env->NewStringUTF(gScanner->process(bgr, gray).c_str());
}
JNIEXPORT jobject JNICALL BS(nativeGetCroppedImage)(JNIEnv* env, jobject) {
    std::lock_guard<std::mutex> l(gScanLock);
    return gScanner ? matToBitmap(env, gScanner->cropped) : nullptr;
}
JNIEXPORT jobject JNICALL BS(nativeGetOriginalImage)(JNIEnv* env, jobject) {
    std::lock_guard<std::mutex> l(gScanLock);
    return gScanner ? matToBitmap(env, gScanner->original) : nullptr;
}
JNIEXPORT void JNICALL BS(nativeSetMotionThreshold)(JNIEnv*, jobject, jfloat v) { if (gScanner) gScanner->motionThreshold = v; }
JNIEXPORT void JNICALL BS(nativeSetBlurThreshold)(JNIEnv*, jobject, jfloat v) { if (gScanner) gScanner->blurThreshold = v; }
JNIEXPORT void JNICALL BS(nativeSetStaticFramesRequired)(JNIEnv*, jobject, jint v) { if (gScanner) gScanner->staticFramesRequired = v; }
JNIEXPORT void JNICALL BS(nativeSetMinAreaRatio)(JNIEnv*, jobject, jfloat v) { if (gScanner) gScanner->minAreaRatio = v; }
JNIEXPORT void JNICALL BS(nativeSetHashThreshold)(JNIEnv*, jobject, jint v) { if (gScanner) gScanner->hashThreshold = v; }

}  // extern "C"
