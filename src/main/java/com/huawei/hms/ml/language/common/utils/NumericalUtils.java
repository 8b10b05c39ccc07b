package com.huawei.hms.ml.language.common.utils;

import java.math.BigDecimal;

/**
 * Number class
 *
 */
public class NumericalUtils {

    /**
     * Decimal point
     * @param num,noNum
     * @return float
     */
    public static float decimalPlacesIntOrInt(int num, int noNum) {
        if (noNum == 0){
            return 0;
        }
        BigDecimal rates = new BigDecimal((float)num / noNum).setScale(6, BigDecimal.ROUND_HALF_UP);
        return rates.floatValue();
    }

    /**
     * decimal places for float, round to 4
     * @param i
     * @param f
     * @return double
     */
    public static double decimalPlacesIntOrdouble(int i, float f){
        if (isInputValue(f)) {
            return 0.0;
        }
        BigDecimal rates = new BigDecimal(i / f).setScale(4,BigDecimal.ROUND_HALF_UP);
        return rates.doubleValue();
    }

    /**
     * decimal places for float, round to 6
     * @param i
     * @param f
     * @return float
     */
    public static float decimalPlacesIntOrFloat(int i, float f){
        if (isInputValue(f)) {
            return 0.0f;
        }
        BigDecimal rates = new BigDecimal(i / f).setScale(6,BigDecimal.ROUND_HALF_UP);
        return rates.floatValue();
    }

    public static boolean isInputValue(float value) {
        return Math.abs(value) < 1.0e-8;
    }

}
