// Replacement for the Opus encoder library's OpusBridge (JNI over libopus), handing on to Concentus (pure-Java Opus).
package com.book.studio.opus;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class OpusBridge {

    private static final Map<Long, OpusEncoder> ENCODERS = new ConcurrentHashMap<>();
    private static final Map<Long, Integer> CHANNELS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong(1);

    private OpusBridge() {
    }

    /** bitrate in kbps; returns 0 on failure */
    public static long createEncoder(int sampleRate, int channels, int bitrate) {
        try {
            OpusEncoder encoder = new OpusEncoder(sampleRate, channels, OpusApplication.OPUS_APPLICATION_VOIP);
            encoder.setBitrate(bitrate * 1000);
            long handle = NEXT.getAndIncrement();
            ENCODERS.put(handle, encoder);
            CHANNELS.put(handle, channels);
            return handle;
        } catch (Exception e) {
            return 0;
        }
    }

    /** encodes one frame (pcm from offset to the end); returns the bytes written, or -1 */
    public static int encode(long handle, short[] pcm, int offset, byte[] out) {
        OpusEncoder encoder = ENCODERS.get(handle);
        if (encoder == null) {
            return -1;
        }
        try {
            synchronized (encoder) {
                return encoder.encode(pcm, offset, (pcm.length - offset) / CHANNELS.get(handle), out, 0, out.length);
            }
        } catch (Exception e) {
            return -1;
        }
    }

    public static void destroyEncoder(long handle) {
        ENCODERS.remove(handle);
        CHANNELS.remove(handle);
    }

    /** little-endian PCM16 bytes to samples */
    public static short[] toShortArray(byte[] data) {
        short[] out = new short[data.length / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (short) ((data[2 * i] & 0xFF) | (data[2 * i + 1] << 8));
        }
        return out;
    }
}
