package dndroid.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 录音器：麦克风 16kHz 单声道 PCM16，写入文件（.wav 直接写 WAV，其它路径结束时转 MP3），
 * 同时把每 20ms 的数据分发到 PCM / ASR 队列。
 */
public class DudioRecord {

    private static final String TAG = "DudioRecord";
    private static final int SAMPLE_RATE = 16000;
    private static final int CHUNK_BYTES = 640; // 20ms
    private static final int QUEUE_SIZE = 500;

    static {
        System.loadLibrary("myrecord");
    }

    private static AudioRecord audioRecord;
    private static RandomAccessFile outFile;
    private static String outputPath;
    private static String wavPath;
    private static long dataBytes;
    private static Thread captureThread;
    private static volatile boolean running;
    private static volatile boolean pcmEnabled;
    private static volatile boolean asrEnabled;
    private static final LinkedBlockingQueue<byte[]> pcmQueue = new LinkedBlockingQueue<>(QUEUE_SIZE);
    private static final LinkedBlockingQueue<byte[]> asrQueue = new LinkedBlockingQueue<>(QUEUE_SIZE);

    /** 准备录音设备和输出文件，失败抛异常 */
    public static synchronized void readyall(String path) throws IOException {
        if (running || audioRecord != null || outFile != null) {
            stopall();
        }
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, CHUNK_BYTES * 4));
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            throw new IOException("AudioRecord init failed");
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        outputPath = path;
        wavPath = path.toLowerCase().endsWith(".wav") ? path : path + ".tmp.wav";
        try {
            outFile = new RandomAccessFile(wavPath, "rw");
            outFile.setLength(0);
            outFile.write(new byte[44]);
        } catch (IOException e) {
            record.release();
            throw e;
        }
        audioRecord = record;
        dataBytes = 0;
        pcmQueue.clear();
        asrQueue.clear();
    }

    /** 开始采集 */
    public static synchronized void startall(boolean enableAsr, boolean enablePcm) {
        if (audioRecord == null || running) {
            return;
        }
        asrEnabled = enableAsr;
        pcmEnabled = enablePcm;
        running = true;
        audioRecord.startRecording();
        final AudioRecord record = audioRecord;
        final RandomAccessFile file = outFile;
        captureThread = new Thread(() -> {
            byte[] buf = new byte[CHUNK_BYTES];
            while (running) {
                int n = record.read(buf, 0, CHUNK_BYTES);
                if (n < 0) {
                    Log.e(TAG, "read error: " + n);
                    break;
                }
                if (n == 0) {
                    continue;
                }
                byte[] chunk = Arrays.copyOf(buf, n);
                try {
                    file.write(chunk);
                    dataBytes += n;
                } catch (IOException e) {
                    Log.e(TAG, "write failed", e);
                    break;
                }
                if (pcmEnabled) {
                    pcmQueue.offer(chunk);
                }
                if (asrEnabled) {
                    asrQueue.offer(chunk);
                }
            }
        }, TAG);
        captureThread.start();
    }

    /** 停止采集并写完文件（返回时文件已完整） */
    public static synchronized void stopall() {
        running = false;
        if (captureThread != null) {
            try {
                captureThread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            captureThread = null;
        }
        if (audioRecord != null) {
            try {
                audioRecord.stop();
            } catch (IllegalStateException ignored) {
            }
            audioRecord.release();
            audioRecord = null;
        }
        if (outFile != null) {
            try {
                outFile.seek(0);
                outFile.write(wavHeader(dataBytes));
                outFile.close();
            } catch (IOException e) {
                Log.e(TAG, "finish file failed", e);
            }
            outFile = null;
            if (!wavPath.equals(outputPath)) {
                String duration = encodeMp3(wavPath, outputPath);
                Log.d(TAG, "mp3 " + outputPath + " duration " + duration);
                if (duration != null && !duration.isEmpty()) {
                    new File(wavPath).delete();
                } else {
                    Log.e(TAG, "mp3 encode failed, keep " + wavPath);
                }
            }
        }
        pcmQueue.clear();
        asrQueue.clear();
    }

    public static byte[] getPcmData() {
        return poll(pcmQueue);
    }

    public static byte[] getAsrData() {
        return poll(asrQueue);
    }

    private static byte[] poll(LinkedBlockingQueue<byte[]> queue) {
        try {
            return queue.poll(100, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    private static byte[] wavHeader(long dataLen) {
        int byteRate = SAMPLE_RATE * 2;
        long riffLen = dataLen + 36;
        return new byte[]{'R', 'I', 'F', 'F',
                (byte) riffLen, (byte) (riffLen >> 8), (byte) (riffLen >> 16), (byte) (riffLen >> 24),
                'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0, 0, 0, 1, 0, 1, 0,
                (byte) SAMPLE_RATE, (byte) (SAMPLE_RATE >> 8), 0, 0,
                (byte) byteRate, (byte) (byteRate >> 8), (byte) (byteRate >> 16), 0, 2, 0, 16, 0,
                'd', 'a', 't', 'a',
                (byte) dataLen, (byte) (dataLen >> 8), (byte) (dataLen >> 16), (byte) (dataLen >> 24)};
    }

    /** WAV 转 MP3（libmyrecord / LAME），返回时长秒数，失败返回空串 */
    private static native String encodeMp3(String wavPath, String mp3Path);
}
