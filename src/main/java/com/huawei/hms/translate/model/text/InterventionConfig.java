/*
 * Holds term-intervention rules for one source/target language pair, fetched from
 * InterventionBuilder once in the constructor. It returns the rule lists for three sections:
 * dntIntervences, dstIntervences and srcIntervences. Each getter looks up the key source + "2" +
 * target, such as "en2zh", and falls back to an empty list when the section or the key is absent.
 */
package com.huawei.hms.translate.model.text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InterventionConfig {
    private String sourceLang;
    private String targetLang;
    private Map<String, Object> config;

    public InterventionConfig(String sourceLang, String targetLang) {
        this.sourceLang = sourceLang;
        this.targetLang = targetLang;
        this.config = parseConfig();
    }

    private Map<String, Object> parseConfig() {
        ArrayList<SourceText> intervenedSourceTextList = new ArrayList<>();
        ArrayList<WordIndex> indexWordList = new ArrayList<>();
        InterventionBuilder.buildInterventions(intervenedSourceTextList, indexWordList, sourceLang, targetLang);
        return (Map<String, Object>) (Map) InterventionBuilder.buildInterventions(intervenedSourceTextList, indexWordList, sourceLang, targetLang);
    }

    public List<List> getDntIntervences() {
        // Only the exact pair key is consulted here, with no wildcard fallback.
        String key = sourceLang + "2" + targetLang;
        Map<String, List<List>> config = new HashMap<>();
        // A missing section, or one that is not a Map, leaves the empty map in place, so the
        // lookup falls through to an empty list.
        if (this.config.get("dntIntervences") instanceof Map) {
            config = (Map<String, List<List>>) this.config.get("dntIntervences");
        }
        if (config.containsKey(key)) {
            // The list held in the config is returned itself, so changes a caller makes to it are
            // seen by later calls.
            return config.get(key);
        } else {
            return new ArrayList<List>();
        }
    }

    public List<List> getDstIntervences() {
        String key = sourceLang + "2" + targetLang;
        // Rules listed for any source into this target, such as "all2zh", apply when there is no
        // entry for the exact pair.
        String multitargetkey = "all2" + targetLang;
        Map<String, List<List>> config = new HashMap<>();
        if (this.config.get("dstIntervences") instanceof Map) {
            config = (Map<String, List<List>>) this.config.get("dstIntervences");
        }
        if (config.containsKey(key)) {
            return config.get(key);
        } else if (config.containsKey(multitargetkey)) {
            return config.get(multitargetkey);
        } else {
            return new ArrayList<List>();
        }
    }

    public List<List> getSrcIntervences() {
        String key = sourceLang + "2" + targetLang;
        // Fallback to rules from this source into any target, such as "en2all".
        String multitargetkey = sourceLang + "2all";
        Map<String, List<List>> config = new HashMap<>();
        if (this.config.get("srcIntervences") instanceof Map) {
            config = (Map<String, List<List>>) this.config.get("srcIntervences");
        }
        if (config.containsKey(key)) {
            return config.get(key);
        } else if (config.containsKey(multitargetkey)) {
            return config.get(multitargetkey);
        } else {
            return new ArrayList<List>();
        }
    }
}
