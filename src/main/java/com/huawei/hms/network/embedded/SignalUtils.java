/*
 * Static helpers that turn raw radio measurements (signal strength, signal quality, round-trip
 * time) into differences, 0/1 flags and values scaled against fixed ranges, and that reduce a
 * time-stamped series of samples to one number. A reading of 0 or Integer.MAX_VALUE, or -127 for
 * the RSCP helpers, counts as unavailable, and such readings yield 0 instead of a difference or a
 * scaled value. computeWeightedAverage uses computeDecay to weight each sample by its age relative
 * to the newest one.
 */
package com.huawei.hms.network.embedded;

import android.util.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SignalUtils {

    public static final Double DEFAULT_WEIGHT = 1.0D;

    public static final Double DECAY_RATE = 0.001D;

    public static final int ZERO = 0;

    public static final int ZERO_FLAG = 0;

    public static final int ZERO_INDEX = 0;

    /**
     * Reading treated as unavailable by diffRscp (together with 0) and by normalizeRscp.
     */
    public static final int RSSI_SENTINEL = -127;

    public static final int SNR_MAX = 44;

    public static final int SNR_MIN = -51;

    public static final int RSRQ_MAX = -3;

    public static final int RSRQ_MIN = -20;

    public static final int RSSI_MIN = -127;

    public static final int RSRP_MAX = -43;

    public static final int RSRP_MIN = -140;

    public static final int CQI_MAX = 15;

    public static final int RTT_MAX = 300;

    public static final int RTT_MIN = -200;

    // Exponential decay weight for a sample taken age before the newest one:
    // initialWeight at age 0, falling to finalWeight at age span.
    public static float computeDecay(double age, double initialWeight, double span, double finalWeight) {
        // The result simplifies to exp(-a*age)/initialWeight; with initialWeight 1, finalWeight
        // 0.001 and span 1000, a = ln(1000)/1000 ≈ 0.0069 and b = 0, so age 500 gives exp(-3.45) ≈
        // 0.032.
        double a = Math.log(initialWeight / finalWeight) / span;
        double b = -Math.log(initialWeight) / a;
        return (float) Math.exp(-(a) * (age + b));
    }

    public static int toFlag(int r1) {
        // Any nonzero input, negative ones included, maps to 1.
        if (r1 == ZERO) {
            return ZERO_FLAG;
        }
        return 1;
    }

    public static int diffInt(int stat1, int stat2) {
        // A 0 or Integer.MAX_VALUE on either side means a missing reading, so 0 is returned
        // instead of a difference; for example (-70, -80) gives 10, but (-70, 0) gives 0.
        if (stat1 != ZERO && stat1 != Integer.MAX_VALUE && stat2 != ZERO) {
            if (stat2 != Integer.MAX_VALUE) {
                return stat1 - stat2;
            }
        }
        return ZERO;
    }

    public static long minValue(Map<Long, SignalSample> signalSampleMap) {
        // The minimum starts at Integer.MAX_VALUE, so an empty map returns 2147483647, and sample
        // values above that never become the minimum.
        long minValue = Integer.MAX_VALUE;
        for (SignalSample signalSample : signalSampleMap.values()) {
            if (signalSample.getValue() < minValue) {
                minValue = signalSample.getValue();
            }
        }
        return minValue;
    }

    public static int diffRscp(int stat1, int stat2) {
        // Same rule as diffInt, but -127 takes the place of Integer.MAX_VALUE as the unavailable
        // marker.
        if (stat1 != ZERO && stat1 != RSSI_SENTINEL && stat2 != ZERO
                && stat2 != RSSI_SENTINEL) {
            return stat1 - stat2;
        }
        return ZERO;
    }

    public static int diffRssi(int stat1, int stat2) {
        if (stat1 != ZERO && stat1 != Integer.MAX_VALUE && stat2 != ZERO
                && stat2 != Integer.MAX_VALUE) {
            return stat1 - stat2;
        }
        return ZERO;
    }

    public static float normalize(float number, float minVal, float maxVal) {
        // Linear scaling with no clamping, so inputs outside [minVal, maxVal] give results below 0
        // or above 1.
        return (number - minVal) / (maxVal - minVal);
    }

    public static float normalizeRssi(int rssi) {
        if (rssi == Integer.MAX_VALUE) {
            return ZERO_INDEX;
        }
        // Scales -127..0 onto 0..1, so -64 gives about 0.496; unlike the other helpers, 0 is not
        // treated as missing and gives 1.
        return normalize(rssi, RSSI_MIN, ZERO);
    }

    public static float normalizeSnr(int snr) {
        if (snr == ZERO || snr == Integer.MAX_VALUE) {
            return ZERO_INDEX;
        }
        return normalize(snr, SNR_MIN, SNR_MAX);
    }

    public static float normalizeRsrp(int rsrp) {
        if (rsrp == ZERO || rsrp == Integer.MAX_VALUE) {
            return ZERO_INDEX;
        }
        return normalize(rsrp, RSRP_MIN, RSRP_MAX);
    }

    public static float normalizeRsrq(int rsrq) {
        if (rsrq == ZERO || rsrq == Integer.MAX_VALUE) {
            return ZERO_INDEX;
        }
        return normalize(rsrq, RSRQ_MIN, RSRQ_MAX);
    }

    public static float normalizeCqi(int cqi) {
        if (cqi == ZERO || cqi == Integer.MAX_VALUE) {
            return ZERO_INDEX;
        }
        // The bounds are passed high first, so the scale is inverted as (cqi - 15) / -15, giving 0
        // for 15 and about 0.933 for 1.
        return normalize(cqi, CQI_MAX, ZERO_INDEX);
    }

    public static float normalizeRscp(int r1) {
        if (r1 == RSSI_SENTINEL) {
            return ZERO_INDEX;
        }
        return normalize(r1, RSSI_MIN, ZERO);
    }

    public static float normalizeRtt(int rtt) {
        if (rtt == ZERO || rtt == Integer.MAX_VALUE) {
            return ZERO_INDEX;
        }
        // An RTT of 50 lands at 0.5 on the -200..300 range.
        return normalize(rtt, RTT_MIN, RTT_MAX);
    }

    public static float computeWeightedAverage(LinkedHashMap<Long, SignalSample> linkedHashMap) {
        float sum = 0.0f;
        float totalWeight = 0.0f;
        if (linkedHashMap == null) {
            return 0.0F;
        } else if (linkedHashMap.size() == 0) {
            return 0.0F;
        } else {
            // Entries are read in the map's insertion order, and the first and last items supply
            // the time bounds.
            List<Pair<Long, Long>> itemList = new ArrayList<>();
            for (Map.Entry<Long, SignalSample> entry : linkedHashMap.entrySet()) {
                SignalSample capture = entry.getValue();
                itemList.add(new Pair(Long.valueOf(capture.getTimestamp()), Long.valueOf(capture.getValue())));
            }
            if (itemList.size() > 2) {
                long firstTime = itemList.get(0).first;
                long lastTime = itemList.get(itemList.size() - 1).first;
                for (int i = 0; i < itemList.size(); ++i) {
                    // Age is measured back from the last entry, so the last entry gets weight 1
                    // and the first gets 0.001; both time differences are cast to int.
                    int timeDiff = (int) (lastTime - itemList.get(i).first);
                    int timeSpan = (int) (lastTime - firstTime);
                    // When all timestamps are equal the span is 0 and every weight is 1, which
                    // makes this a plain mean.
                    float weight = timeSpan == ZERO ? DEFAULT_WEIGHT.floatValue() : computeDecay(
                            timeDiff,
                            DEFAULT_WEIGHT.doubleValue(), timeSpan, DECAY_RATE.doubleValue()
                    );
                    sum += (float) itemList.get(i).second.longValue() * weight;
                    totalWeight += weight;
                }
                if (totalWeight == 0.0F) {
                    return 0.0F;
                }
                // For values -80, -70 and -60 at times 0, 500 and 1000, the weights are 0.001,
                // 0.032 and 1, giving about -60.3.
                return sum / totalWeight;
            } else if (itemList.size() == 2) {
                // Two samples are averaged plainly, and their timestamps are ignored.
                return (itemList.get(0).second
                        + itemList.get(1).second)
                        / 2.0F;
            } else {
                // A single sample is returned as it is.
                return itemList.get(0).second;
            }
        }
    }

}
