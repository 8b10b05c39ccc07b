/*
 * Builds, once at class load, a read-only map from string keys to settings: a batch size, lists of
 * two-letter codes grouped by how text in those languages is handled, and a character-to-Latin
 * dictionary. Callers read entries only through getConfigValue and must cast the returned Object
 * themselves, for example to a List of codes or to a Map of strings, as PunctuationNormalizer does
 * with the dictionary.
 */
package com.huawei.hms.translate.model.text;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class LanguageConfig {
    /**
     * Filled only by the static block below; each value is a String, a List<String> of codes, or a
     * Map<String,String>.
     */
    private static final Map<String, Object> CONFIG;

    static {
        Map config = new LinkedHashMap();
        // Stored as the text "25", not a number, so a reader must parse it, e.g. Integer.parseInt
        // gives 25.
        config.put("batch_size", "25");
        // Each list is a fixed-size Arrays.asList, and a code may sit in several lists, e.g. "el"
        // and "sr" are also in the no-Latin and opposite-number lists.
        config.put("same_senttoken_language", Arrays.asList("cs", "he", "el", "ro", "vi", "hi", "tl", "sr", "id"));
        config.put("no_latins_lang_list", Arrays.asList("zh", "ja", "ko", "ar", "th", "kr", "el", "sr"));
        config.put("no_space_lang_list", Arrays.asList("zh", "ja", "th"));
        config.put("zh_punctuation_lang_list", Arrays.asList("zh", "ja"));
        config.put("normal_num_lang_list", Arrays.asList("en", "zh", "ar", "th", "ja", "ms", "ko", "he", "fa", "hi", "ta", "tl"));
        config.put("opposite_num_lang_list", Arrays.asList("tr", "da", "el", "sr", "nl", "ro", "id", "vi", "no"));
        config.put("space_num_lang_list", Arrays.asList("pt", "sv", "fi", "pl", "cs", "hu", "et", "sk", "no", "lv"));
        config.put("long_num_fix_lang_list", Arrays.asList("en"));
        config.put("spm_mix_lang_list", Arrays.asList("en"));

        // Keys are one-character strings, matching how the normalizer looks up each char as c+"";
        // values are one or two characters.
        HashMap cyr2lat = new HashMap();
        cyr2lat.put("\u0410","A");
        cyr2lat.put("\u0430","a");
        cyr2lat.put("\u0411","B");
        cyr2lat.put("\u0431","b");
        cyr2lat.put("\u0412","V");
        cyr2lat.put("\u0432","v");
        cyr2lat.put("\u0413","G");
        cyr2lat.put("\u0433","g");
        cyr2lat.put("\u0414","D");
        cyr2lat.put("\u0434","d");
        cyr2lat.put("\u0402","\u0110");
        cyr2lat.put("\u0452","\u0111");
        cyr2lat.put("\u0415","E");
        cyr2lat.put("\u0435","e");
        cyr2lat.put("\u0416","\u017d");
        cyr2lat.put("\u0436","\u017e");
        cyr2lat.put("\u0417","Z");
        cyr2lat.put("\u0437","z");
        cyr2lat.put("\u0418","I");
        cyr2lat.put("\u0438","i");
        cyr2lat.put("\u0408","J");
        cyr2lat.put("\u0458","j");
        cyr2lat.put("\u041a","K");
        cyr2lat.put("\u043a","k");
        cyr2lat.put("\u041b","L");
        cyr2lat.put("\u043b","l");
        // Some values are two letters, so a replaced line can grow longer than the input.
        cyr2lat.put("\u0409","Lj");
        cyr2lat.put("\u0459","lj");
        cyr2lat.put("\u041c","M");
        cyr2lat.put("\u043c","m");
        cyr2lat.put("\u041d","N");
        cyr2lat.put("\u043d","n");
        cyr2lat.put("\u040a","Nj");
        cyr2lat.put("\u045a","nj");
        cyr2lat.put("\u041e","O");
        cyr2lat.put("\u043e","o");
        cyr2lat.put("\u041f","P");
        cyr2lat.put("\u043f","p");
        cyr2lat.put("\u0420","R");
        cyr2lat.put("\u0440","r");
        cyr2lat.put("\u0421","S");
        cyr2lat.put("\u0441","s");
        cyr2lat.put("\u0422","T");
        cyr2lat.put("\u0442","t");
        cyr2lat.put("\u040b","\u0106");
        cyr2lat.put("\u045b","\u0107");
        cyr2lat.put("\u0423","U");
        cyr2lat.put("\u0443","u");
        cyr2lat.put("\u0424","F");
        cyr2lat.put("\u0444","f");
        cyr2lat.put("\u0425","H");
        cyr2lat.put("\u0445","h");
        cyr2lat.put("\u0426","C");
        cyr2lat.put("\u0446","c");
        cyr2lat.put("\u0427","\u010c");
        cyr2lat.put("\u0447","\u010d");
        cyr2lat.put("\u040f","D\u017e");
        cyr2lat.put("\u045f","d\u017e");
        cyr2lat.put("\u0428","\u0160");
        cyr2lat.put("\u0448","\u0161");
        config.put("SR_CYR_TO_LAT_DICT", cyr2lat);


        // Wrapping makes put or remove on CONFIG throw UnsupportedOperationException.
        CONFIG = Collections.unmodifiableMap(config);

    }

    /**
     * Returns null for any key not put above, so callers should check before casting and using the
     * value.
     */
    public static Object getConfigValue(String key) {
        return CONFIG.get(key);
    }
}
