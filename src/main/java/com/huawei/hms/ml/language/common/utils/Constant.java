/*
 * Gathers shared constants in one place: map and result keys, separator and marker strings, plain
 * numeric literals, initial collection sizes and integer message codes. Each field is a static
 * final primitive or String set from a constant expression, so Java inlines its value into every
 * class that reads it, and changing a value needs those callers recompiled too.
 */
package com.huawei.hms.ml.language.common.utils;

/**
 * constant class
 *
 */
public class Constant {

    public static final String TEXT_RESULT = "result";

    public static final String TEXT = "text";

    public static final int MINUS_ONE = -1;

    public static final int HUNDRED_TWENTY_EIGHT = 128;

    public static final int TWO = 2;

    public static final int THREE = 3;

    public static final int FOUR = 4;

    public static final int FIVE = 5;

    public static final int SIX = 6;

    public static final int SEVEN = 7;

    public static final int TEN = 10;

    public static final int TWELVE = 12;

    public static final int TWENTY_THOUSAND = 20000;

    public static final int THIRTY = 30;

    public static final int FIFTY = 50;

    public static final int SIXTY = 60;

    public static final int MOSTLIKELY = 75;

    public static final String AFTER_QUTO = ")";

    public static final String COMMA = ",";

    /**
     * Pairs the U+2581 lower one eighth block character with a comma; SPACE_UNDER_LINE and
     * UNDER_LINE use the same character.
     */
    public static final String BEFORE_COMMA = "\u2581,";

    public static final String SPACE_UNDER_LINE = " \u2581";

    public static final int BYTE_INITIAL_CAPACITY = 1024 * 10;

    public static final int MAP_INITIAL_CAPACITY = 30000;

    public static final int FLOAT_INITIAL_CAPACITY = 30103;

    public static final String LINE = "line";

    public static final String DECIMAL_POINT = "Decimal point";

    public static final String THOUSAND_SEMICOLON = "Thousand semicolon";

    /**
     * Float form of one thousand, so division by it keeps the fraction: 1500 / FLOAT_THOUSAND is
     * 1.5, whereas 1500 / THOUSAND truncates to 1.
     */
    public static final float FLOAT_THOUSAND = 1000;

    public static final int THOUSAND = 1000;

    public static final String SYM = "SYM";

    public static final String E_SYM_E = "=SYM=";

    public static final String POINT = ".";

    public static final String STR_TWO = "2";

    /**
     * In a Java regex replacement string, $1 and $2 insert the first and second captured groups,
     * here joined by one space.
     */
    public static final String REDEX1 = "$1 $2";

    public static final int FREQ_COUNT = 100;

    public static final int TRANS_COST = 3;

    public static final String DNT_STR1 = "#*@$";

    public static final String BLANK_SPACE = " ";

    public static final String DNT_LIST_PER_LINE = "dntListPerLine";

    public static final String MERGERLIST = "mergerList";

    public static final String TRAILING_SLASH = "/";

    public static final String CLASS_NOT_FIND_EXCEPTION = "ClassNotFoundException";

    public static final String INSTANTIATION_EXCEPTION = "InstantiationException";

    public static final String NO_SUCH_METHOD_EXCEPTION = "NoSuchMethodException";

    public static final String UNDER_LINE = "\u2581";

    public static final int DEFAULT_HASH_MAP_NUMBER = 10;

    public static final String MOUDLE_NAME = "MLKitTranslate";

    /**
     * The message codes 0, 1, 2, 4 and 5 are all distinct, so a switch can tell them apart.
     */
    public static final int SET_TRANS_INFO = 0;

    public static final int START_SYNTHESIS = 1;

    public static final int END_SYNTHESIS = 2;

    public static final int SET_RESULT = 4;

    public static final int SET_ERROR = 5;

    /**
     * Private, so no code outside this class can create an instance.
     */
    private Constant() {

    }

}
