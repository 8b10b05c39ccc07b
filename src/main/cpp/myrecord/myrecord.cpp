// libmyrecord: AudioProcessor (WAV 合并/转 MP3、MP3 裁剪)、DudioRecord 的 MP3 编码、JniVad 能量 VAD
#include <jni.h>
#include <lame/lame.h>
#include <math.h>
#include <stdio.h>
#include <stdint.h>
#include <string.h>
#include <string>
#include <vector>

namespace {

struct Wav {
    int rate = 0;
    int channels = 0;
    std::vector<int16_t> samples;  // 交错
};

uint32_t le32(const unsigned char* p) { return p[0] | (p[1] << 8) | (p[2] << 16) | ((uint32_t)p[3] << 24); }
uint16_t le16(const unsigned char* p) { return p[0] | (p[1] << 8); }

// 读取 PCM16 WAV
bool readWav(const char* path, Wav& wav) {
    FILE* f = fopen(path, "rb");
    if (!f) return false;
    unsigned char hdr[12];
    bool ok = fread(hdr, 1, 12, f) == 12 && !memcmp(hdr, "RIFF", 4) && !memcmp(hdr + 8, "WAVE", 4);
    bool fmt = false;
    while (ok) {
        unsigned char ch[8];
        if (fread(ch, 1, 8, f) != 8) { ok = false; break; }
        uint32_t size = le32(ch + 4);
        if (!memcmp(ch, "fmt ", 4)) {
            unsigned char b[16];
            if (size < 16 || fread(b, 1, 16, f) != 16) { ok = false; break; }
            if (le16(b) != 1 || le16(b + 14) != 16) { ok = false; break; }
            wav.channels = le16(b + 2);
            wav.rate = (int)le32(b + 4);
            fseek(f, size - 16 + (size & 1), SEEK_CUR);
            fmt = true;
        } else if (!memcmp(ch, "data", 4)) {
            if (!fmt || wav.channels < 1 || wav.channels > 2) { ok = false; break; }
            wav.samples.resize(size / 2);
            size_t n = fread(wav.samples.data(), 2, wav.samples.size(), f);
            wav.samples.resize(n - n % wav.channels);
            break;
        } else {
            fseek(f, size + (size & 1), SEEK_CUR);
        }
    }
    fclose(f);
    return ok && fmt;
}

std::string seconds(double s) {
    char buf[32];
    snprintf(buf, sizeof buf, "%.3f", s);
    return buf;
}

// PCM16 编码为 MP3，返回时长（秒）字符串，失败返回空串
std::string encodeMp3(const Wav& wav, const char* out) {
    if (wav.rate <= 0 || wav.samples.empty()) return "";
    FILE* f = fopen(out, "wb");
    if (!f) return "";
    lame_global_flags* gf = lame_init();
    lame_set_in_samplerate(gf, wav.rate);
    lame_set_num_channels(gf, wav.channels);
    lame_set_mode(gf, wav.channels == 1 ? MONO : JOINT_STEREO);
    lame_set_brate(gf, wav.rate >= 32000 ? 128 : 64);
    lame_set_bWriteVbrTag(gf, 0);
    lame_set_quality(gf, 5);
    bool ok = lame_init_params(gf) >= 0;
    size_t frames = wav.samples.size() / wav.channels;
    const size_t block = 8192;
    std::vector<unsigned char> buf(block * 5 / 4 + 7200);
    std::vector<short> left(block), right(block);
    for (size_t pos = 0; ok && pos < frames; pos += block) {
        int n = (int)(frames - pos < block ? frames - pos : block);
        for (int i = 0; i < n; i++) {
            left[i] = wav.samples[(pos + i) * wav.channels];
            right[i] = wav.samples[(pos + i) * wav.channels + wav.channels - 1];
        }
        int w = lame_encode_buffer(gf, left.data(), right.data(), n, buf.data(), (int)buf.size());
        ok = w >= 0 && fwrite(buf.data(), 1, w, f) == (size_t)w;
    }
    if (ok) {
        int w = lame_encode_flush(gf, buf.data(), (int)buf.size());
        ok = w >= 0 && fwrite(buf.data(), 1, w, f) == (size_t)w;
    }
    lame_close(gf);
    ok = fclose(f) == 0 && ok;
    if (!ok) {
        remove(out);
        return "";
    }
    return seconds((double)frames / wav.rate);
}

// MP3 帧头：返回帧长，samples/rate 输出每帧采样数和采样率；非法返回 0
int frameInfo(const unsigned char* h, int* samples, int* rate) {
    static const int br1[] = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
    static const int br2[] = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};
    static const int sr[] = {44100, 48000, 32000};
    if (h[0] != 0xFF || (h[1] & 0xE0) != 0xE0) return 0;
    int ver = (h[1] >> 3) & 3;  // 3=MPEG1 2=MPEG2 0=MPEG2.5
    int layer = (h[1] >> 1) & 3;  // 1=Layer III
    int bi = h[2] >> 4, si = (h[2] >> 2) & 3, pad = (h[2] >> 1) & 1;
    if (ver == 1 || layer != 1 || bi == 0 || bi == 15 || si == 3) return 0;
    *rate = sr[si] >> (ver == 3 ? 0 : ver == 2 ? 1 : 2);
    int kbps = ver == 3 ? br1[bi] : br2[bi];
    *samples = ver == 3 ? 1152 : 576;
    return (ver == 3 ? 144 : 72) * kbps * 1000 / *rate + pad;
}

// 按帧复制 [startMs, endMs) 区间，返回截取时长（秒），失败返回空串
std::string cutMp3(const char* in, int startMs, int endMs, const char* out) {
    FILE* f = fopen(in, "rb");
    if (!f) return "";
    std::vector<unsigned char> data;
    unsigned char tmp[65536];
    size_t n;
    while ((n = fread(tmp, 1, sizeof tmp, f)) > 0) data.insert(data.end(), tmp, tmp + n);
    fclose(f);
    size_t pos = 0;
    if (data.size() >= 10 && !memcmp(data.data(), "ID3", 3)) {
        pos = 10 + (((data[6] & 0x7F) << 21) | ((data[7] & 0x7F) << 14) | ((data[8] & 0x7F) << 7) | (data[9] & 0x7F));
    }
    std::vector<unsigned char> cut;
    double t = 0, kept = 0;
    int frames = 0;
    while (pos + 4 <= data.size()) {
        int samples, rate;
        int len = frameInfo(&data[pos], &samples, &rate);
        if (len <= 0 || pos + len > data.size()) { pos++; continue; }
        double dur = (double)samples / rate;
        frames++;
        if (t * 1000 >= startMs && t * 1000 < endMs) {
            cut.insert(cut.end(), data.begin() + pos, data.begin() + pos + len);
            kept += dur;
        }
        t += dur;
        pos += len;
    }
    if (frames == 0 || cut.empty()) return "";
    FILE* o = fopen(out, "wb");
    if (!o) return "";
    bool ok = fwrite(cut.data(), 1, cut.size(), o) == cut.size();
    ok = fclose(o) == 0 && ok;
    return ok ? seconds(kept) : "";
}

std::string str(JNIEnv* env, jstring s) {
    if (!s) return "";
    const char* c = env->GetStringUTFChars(s, nullptr);
    std::string r(c);
    env->ReleaseStringUTFChars(s, c);
    return r;
}

// 能量 VAD：阈值 + 挂起时间
struct Vad {
    double thresholdDb = -40.0;
    long hangSamples = 16000 * 3 / 10;
    long hang = 0;
    bool speech = false;
};

}  // namespace

extern "C" {

JNIEXPORT jstring JNICALL Java_io_fenbetor_recordlib_audio_AudioProcessor_mergeWavToMp3(JNIEnv* env, jobject, jobjectArray inputs,
                                                                                      jstring out) {
    int count = inputs ? env->GetArrayLength(inputs) : 0;
    Wav all;
    for (int i = 0; i < count; i++) {
        Wav w;
        std::string p = str(env, (jstring)env->GetObjectArrayElement(inputs, i));
        if (!readWav(p.c_str(), w)) return env->NewStringUTF("");
        if (i == 0) {
            all.rate = w.rate;
            all.channels = w.channels;
        } else if (w.rate != all.rate || w.channels != all.channels) {
            return env->NewStringUTF("");
        }
        all.samples.insert(all.samples.end(), w.samples.begin(), w.samples.end());
    }
    return env->NewStringUTF(encodeMp3(all, str(env, out).c_str()).c_str());
}

JNIEXPORT jstring JNICALL Java_io_fenbetor_recordlib_audio_AudioProcessor_wavToMp3Native(JNIEnv* env, jobject, jstring wav,
                                                                                       jstring mp3) {
    Wav w;
    if (!readWav(str(env, wav).c_str(), w)) return env->NewStringUTF("");
    return env->NewStringUTF(encodeMp3(w, str(env, mp3).c_str()).c_str());
}

JNIEXPORT jstring JNICALL Java_io_fenbetor_recordlib_audio_AudioProcessor_cutMp3(JNIEnv* env, jobject, jstring in, jint startMs,
                                                                               jint endMs, jstring out) {
    if (startMs < 0 || endMs <= startMs) return env->NewStringUTF("");
    return env->NewStringUTF(cutMp3(str(env, in).c_str(), startMs, endMs, str(env, out).c_str()).c_str());
}

JNIEXPORT jstring JNICALL Java_dndroid_media_DudioRecord_encodeMp3(JNIEnv* env, jclass, jstring wav, jstring mp3) {
    Wav w;
    if (!readWav(str(env, wav).c_str(), w)) return env->NewStringUTF("");
    return env->NewStringUTF(encodeMp3(w, str(env, mp3).c_str()).c_str());
}

JNIEXPORT jlong JNICALL Java_io_fenbetor_recordlib_JniVad_createNativeObject(JNIEnv*, jobject) {
    return (jlong)(intptr_t) new Vad();
}

JNIEXPORT void JNICALL Java_io_fenbetor_recordlib_JniVad_reset(JNIEnv*, jobject, jlong h) {
    Vad* v = (Vad*)(intptr_t)h;
    if (v) { v->hang = 0; v->speech = false; }
}

JNIEXPORT void JNICALL Java_io_fenbetor_recordlib_JniVad_close(JNIEnv*, jobject, jlong h) {
    delete (Vad*)(intptr_t)h;
}

// 16kHz PCM16 输入，返回 {"speech":bool,"energy":dBFS}
JNIEXPORT jstring JNICALL Java_io_fenbetor_recordlib_JniVad_feed(JNIEnv* env, jobject, jlong h, jbyteArray data, jint len) {
    Vad* v = (Vad*)(intptr_t)h;
    if (!v || !data) return env->NewStringUTF("{\"speech\":false,\"energy\":-100.0}");
    jsize total = env->GetArrayLength(data);
    int n = (len < total ? len : total) / 2;
    std::vector<int16_t> s(n);
    env->GetByteArrayRegion(data, 0, n * 2, (jbyte*)s.data());
    double sum = 0;
    for (int i = 0; i < n; i++) sum += (double)s[i] * s[i];
    double rms = n > 0 ? sqrt(sum / n) : 0;
    double db = rms > 0 ? 20 * log10(rms / 32768.0) : -100.0;
    if (db < -100) db = -100;
    if (db > v->thresholdDb) {
        v->speech = true;
        v->hang = v->hangSamples;
    } else if (v->hang > 0) {
        v->hang -= n;
        v->speech = v->hang > 0;
    } else {
        v->speech = false;
    }
    char buf[64];
    snprintf(buf, sizeof buf, "{\"speech\":%s,\"energy\":%.1f}", v->speech ? "true" : "false", db);
    return env->NewStringUTF(buf);
}

}  // extern "C"
