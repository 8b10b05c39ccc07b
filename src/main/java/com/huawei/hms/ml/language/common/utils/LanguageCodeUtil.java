/*
 * Defines language code strings and groups some of them into three fixed sets. The sets are filled
 * once in the static initializer and are read only through getters that wrap them in unmodifiable
 * views. The sets do not overlap: twenty codes go to the Noah set, thirty-four to the TC set
 * returned by getMttlSet, and only zh-HK to the ZH set. Membership is an exact, case-sensitive
 * string match, so "zh-hk" or "EN" would not be found.
 */
package com.huawei.hms.ml.language.common.utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * language code collection
 *
 */

public class LanguageCodeUtil {
    /**
     * Plain codes are lowercase, while the region variants below use a hyphen and an uppercase
     * region, so "zh", "zh-TW" and "zh-HK" are three distinct keys.
     */
    public static final String EN = "en";

    public static final String ZH = "zh";

    public static final String FR = "fr";

    public static final String RU = "ru";

    public static final String IT = "it";

    public static final String ES = "es";

    public static final String DE = "de";

    public static final String AR = "ar";

    public static final String PT = "pt";

    public static final String TH = "th";

    public static final String JA = "ja";

    public static final String TR = "tr";

    public static final String DA = "da";

    public static final String FI = "fi";

    public static final String KO = "ko";

    public static final String PL = "pl";

    public static final String SV = "sv";

    public static final String NO = "no";

    public static final String MS = "ms";

    public static final String NL = "nl";

    public static final String VI = "vi";

    public static final String CS = "cs";

    public static final String EL = "el";

    public static final String SR = "sr";

    public static final String HE = "he";

    public static final String ID = "id";

    public static final String RO = "ro";

    public static final String HI = "hi";

    public static final String TL = "tl";

    public static final String FA = "fa";

    public static final String ET = "et";

    public static final String SK = "sk";

    public static final String LV = "lv";

    public static final String KM = "km";

    public static final String TA = "ta";

    public static final String HU = "hu";

    public static final String MY = "my";

    public static final String MT = "mt";

    public static final String MK = "mk";

    public static final String IS = "is";

    public static final String UR = "ur";

    public static final String BS = "bs";

    public static final String BG = "bg";

    public static final String HR = "hr";

    public static final String UK = "uk";

    public static final String CA = "ca";

    public static final String SL = "sl";

    public static final String BN = "bn";

    public static final String KA = "ka";

    public static final String MR = "mr";

    public static final String GU = "gu";

    public static final String PA = "pa";

    public static final String TE = "te";

    /**
     * This set is created at its declaration, which runs before the static block below because
     * static initializers execute in textual order. The other two sets are blank finals that the
     * block itself must assign exactly once.
     */
    private static final Set<String> LOCAL_LANGUAGE_NOAH = new HashSet<>();

    public static final String ZHTW = "zh-TW";

    public static final String ZHHK = "zh-HK";

    public static final String MG = "mg";

    /**
     * The static block fills this set with 34 codes, and getMttlSet exposes it.
     */
    private static final Set<String> LOCAL_LANGUAGE_TC;

    private static final Set<String> LOCAL_LANGUAGE_ZH;

    static {
        LOCAL_LANGUAGE_NOAH.add(EN);
        LOCAL_LANGUAGE_NOAH.add(ZH);
        LOCAL_LANGUAGE_NOAH.add(FR);
        LOCAL_LANGUAGE_NOAH.add(RU);
        LOCAL_LANGUAGE_NOAH.add(IT);
        LOCAL_LANGUAGE_NOAH.add(ES);
        LOCAL_LANGUAGE_NOAH.add(DE);
        LOCAL_LANGUAGE_NOAH.add(AR);
        LOCAL_LANGUAGE_NOAH.add(PT);
        LOCAL_LANGUAGE_NOAH.add(JA);
        LOCAL_LANGUAGE_NOAH.add(TH);
        LOCAL_LANGUAGE_NOAH.add(TR);
        LOCAL_LANGUAGE_NOAH.add(DA);
        LOCAL_LANGUAGE_NOAH.add(FI);
        LOCAL_LANGUAGE_NOAH.add(KO);
        LOCAL_LANGUAGE_NOAH.add(PL);
        LOCAL_LANGUAGE_NOAH.add(SV);
        LOCAL_LANGUAGE_NOAH.add(NO);
        LOCAL_LANGUAGE_NOAH.add(MS);
        LOCAL_LANGUAGE_NOAH.add(NL);

        // This must be assigned before the first add below, because using a blank final before it
        // is assigned is a compile error.
        LOCAL_LANGUAGE_TC = new HashSet<>();
        LOCAL_LANGUAGE_TC.add(VI);
        LOCAL_LANGUAGE_TC.add(CS);
        LOCAL_LANGUAGE_TC.add(EL);
        LOCAL_LANGUAGE_TC.add(SR);
        LOCAL_LANGUAGE_TC.add(HE);
        LOCAL_LANGUAGE_TC.add(ID);
        LOCAL_LANGUAGE_TC.add(RO);
        LOCAL_LANGUAGE_TC.add(HI);
        LOCAL_LANGUAGE_TC.add(TL);
        LOCAL_LANGUAGE_TC.add(FA);
        LOCAL_LANGUAGE_TC.add(ET);
        LOCAL_LANGUAGE_TC.add(SK);
        LOCAL_LANGUAGE_TC.add(LV);
        LOCAL_LANGUAGE_TC.add(KM);
        LOCAL_LANGUAGE_TC.add(TA);
        LOCAL_LANGUAGE_TC.add(HU);
        LOCAL_LANGUAGE_TC.add(MY);
        LOCAL_LANGUAGE_TC.add(MT);
        LOCAL_LANGUAGE_TC.add(MK);
        LOCAL_LANGUAGE_TC.add(IS);
        LOCAL_LANGUAGE_TC.add(UR);
        LOCAL_LANGUAGE_TC.add(BS);
        LOCAL_LANGUAGE_TC.add(BG);
        LOCAL_LANGUAGE_TC.add(HR);
        LOCAL_LANGUAGE_TC.add(UK);
        LOCAL_LANGUAGE_TC.add(CA);
        LOCAL_LANGUAGE_TC.add(SL);
        LOCAL_LANGUAGE_TC.add(BN);
        LOCAL_LANGUAGE_TC.add(KA);
        LOCAL_LANGUAGE_TC.add(MR);
        LOCAL_LANGUAGE_TC.add(GU);
        LOCAL_LANGUAGE_TC.add(PA);
        LOCAL_LANGUAGE_TC.add(TE);
        LOCAL_LANGUAGE_TC.add(MG);

        // This set holds only zh-HK. The plain "zh" code belongs to the Noah set instead, so
        // checking "zh-HK" against getNoahSet returns false.
        LOCAL_LANGUAGE_ZH = new HashSet<>();
        LOCAL_LANGUAGE_ZH.add(ZHHK);
    }

    /**
     * The private constructor leaves only the static constants and getters usable.
     */
    private LanguageCodeUtil() {

    }

    /**
     * Returns a read-only view over the shared set, so add or remove on it throws
     * UnsupportedOperationException. No copy is made, and the view reflects the backing set, which
     * nothing here changes after class initialization.
     */
    public static Set<String> getNoahSet() {
        return Collections.unmodifiableSet(LOCAL_LANGUAGE_NOAH);
    }

    /**
     * Exposes LOCAL_LANGUAGE_TC with the same read-only view rules as getNoahSet.
     */
    public static Set<String> getMttlSet() {
        return Collections.unmodifiableSet(LOCAL_LANGUAGE_TC);
    }

    /**
     * Wraps a one-element set: contains("zh-HK") is true and contains("zh") is false.
     */
    public static Set<String> getZHSet() {
        return Collections.unmodifiableSet(LOCAL_LANGUAGE_ZH);
    }

}
