/*
 * Translates one request either by sending the whole text to a remote translation service or by
 * running it through a line- and token-level pipeline, chosen by the language pair. The
 * constructor fixes the route: it records whether either language is in the Chinese set, and it
 * picks the non-English side as the code to look up in the Noah and Mttl sets. In the pipeline,
 * translate() changes the shared TranslateRequest step by step: result text, lines, tokens, token
 * targets, line text and finally the rejoined string. The steps must therefore run in the order
 * shown. Every service call falls back to its own input text when no result comes back.
 */
package com.huawei.hms.mlsdk.translate.engine;

import android.text.TextUtils;

import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.ml.language.common.translate.TranslateFrameParcel;
import com.huawei.hms.ml.language.common.translate.TranslateOptionsParcel;
import com.huawei.hms.ml.language.common.translate.TranslateParcel;
import com.huawei.hms.ml.language.common.utils.LanguageCodeUtil;
import com.huawei.hms.mlsdk.common.MLApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TranslateMainProcessor {

    private TranslateRequest request;
    private MLApplication application;
    private boolean chineseInvolved;
    /**
     * Lowercased non-English side of the pair, used only to pick the route in translate(). For
     * example, source en and destination FR give fr.
     */
    private String languageCode;

    public TranslateMainProcessor(MLApplication application, String sourceLang, String destLang, String domain,
                                  String scene, String inputText) {
        this.application = application;
        request = new TranslateRequest(sourceLang, destLang, domain, scene, inputText);
        languageCode = sourceLang;
        // The en test ignores case, so a source of EN also takes the destination code.
        if ("en".equalsIgnoreCase(languageCode)) {
            languageCode = destLang.toLowerCase(Locale.ENGLISH);
        } else {
            languageCode = sourceLang.toLowerCase(Locale.ENGLISH);
        }
        // The Chinese-set lookup uses the raw codes as given, not the lowercased ones.
        if (LanguageCodeUtil.getZHSet().contains(sourceLang) || LanguageCodeUtil.getZHSet().contains(destLang)) {
            chineseInvolved = true;
        }
    }

    /**
     * Seeds the result text with the input so the first strategy starts from it. Each strategy's
     * return value replaces the result text, so the strategies chain in factory order, and
     * splitLines later reads the last one's output.
     */
    private void applyStrategies(TranslateRequest request) {
        request.setResultText(request.getInputText());
        List<TranslationStrategy> strategies = ProcessorFactory.createDictionaryStrategies(
                request.getSrcLang(), request.getDstLang());
        for (TranslationStrategy strategy : strategies) {
            request.setResultText(strategy.translateRequest(request));
        }
    }

    public String translate() {
        // Chinese pairs skip the force rules and the pipeline and send the whole input in a single
        // call.
        if (chineseInvolved) {
            return sendToService(request.getInputText(), request);
        }
        // Noah is checked before Mttl, so a code found in both sets takes the pipeline.
        if (LanguageCodeUtil.getNoahSet().contains(languageCode)) {
            String result;
            result = applyForceRules(request);
            // A force rule is returned only if it changed the text beyond letter case. Otherwise
            // the pipeline runs on the request.
            if (!result.equalsIgnoreCase(request.getInputText())) {
                return result;
            }
            applyStrategies(request);
            splitLines(request);
            normalizeSpacing(request);
            tokenizeLines(request);
            translateTokens(request);
            joinTokenTargets(request);
            restoreSpacing(request);
            result = joinLines(request);
            return applyDictionary(request, result);
        }
        if (LanguageCodeUtil.getMttlSet().contains(languageCode)) {
            return sendToService(request.getInputText(), request);
        }
        // A language in neither set comes back untranslated.
        return request.getInputText();
    }

    /**
     * Holds hard-coded overrides for a few language pairs. A greeting branch fires only when
     * RegexUtil.startsWithPrefixPunct accepts the input for the configured greeting, and it then
     * replaces that greeting throughout the text with the other language's greeting. When no rule
     * fires, the input is returned unchanged, which translate() reads as no override.
     */
    private String applyForceRules(TranslateRequest request) {
        SmartLog.i("TranslateMainProcessor", "DstLang： " + request.getDstLang());
        if ("fr".equals(request.getDstLang()) && "en".equals(request.getSrcLang())
                && request.getInputText().trim().equalsIgnoreCase("Machine learning")) {
            SmartLog.i("TranslateMainProcessor", "force intervention occurred!");
            return "Apprentissage mécanique";
        } else if ("zh".equals(request.getSrcLang()) && "en".equals(request.getDstLang())) {
            if (RegexUtil.startsWithPrefixPunct(TranslateConfig.greetings.get("srcLangHello"), request.getInputText())) {
                return RegexUtil.replaceAllText(TranslateConfig.greetings.get("srcLangHello"),
                        TranslateConfig.greetings.get("dstLangHello"), request.getInputText());
            }
        } else if ("en".equals(request.getSrcLang()) && "zh".equals(request.getDstLang())) {
            if (RegexUtil.startsWithPrefixPunct(TranslateConfig.greetings.get("dstLangHello"), request.getInputText())) {
                return RegexUtil.replaceAllText(TranslateConfig.greetings.get("dstLangHello"),
                        TranslateConfig.greetings.get("srcLangHello"), request.getInputText());
            }
            if (RegexUtil.startsWithPrefixPunct(TranslateConfig.greetings.get("hello"), request.getInputText())) {
                return RegexUtil.replaceAllText(TranslateConfig.greetings.get("hello"),
                        TranslateConfig.greetings.get("srcLangHello"), request.getInputText());
            }
        } else if ("ms".equals(request.getSrcLang()) && "en".equals(request.getDstLang())) {
            // This branch needs an exact, case-sensitive match, not a prefix test.
            if (TranslateConfig.greetings.get("hello").equals(request.getInputText())) {
                return request.setInputText(TranslateConfig.greetings.get("dstLangHello"));
            }
        }
        return request.getInputText();
    }

    /**
     * restorePlaceholders runs last, on the fully rejoined text.
     */
    private String applyDictionary(TranslateRequest request, String result) {
        DictionaryTranslator dictionary = new DictionaryTranslator(request.getSrcLang(), request.getDstLang());
        return dictionary.restorePlaceholders(request, result);
    }

    /**
     * Makes one service call per token, so a line of n tokens costs n calls. A failed call leaves
     * the token's source text as its target.
     */
    private void translateTokens(TranslateRequest request) {
        for (Line line : request.getLines()) {
            for (Token token : line.getTokens()) {
                token.setTarget(sendToService(token.getSource(), request));
            }
        }
    }

    /**
     * Uses the same post-rule list as normalizeSpacing, but calls restore on each line's joined
     * target text, applying the rules in list order.
     */
    private void restoreSpacing(TranslateRequest request) {
        List<TextRule> rules = ProcessorFactory.createPostRules(request.getSrcLang(), request.getDstLang());
        for (Line line : request.getLines()) {
            for (TextRule rule : rules) {
                line.setText(rule.restore(line.getText()));
            }
        }
    }

    /**
     * Overwrites each line's source text with its joined token targets. tokenizeLines and
     * translateTokens must have run first so that every token has a target.
     */
    private void joinTokenTargets(TranslateRequest request) {
        Segmenter segmenter = ProcessorFactory.getSegmenter(request.getSrcLang(), request.getDstLang());
        for (Line line : request.getLines()) {
            Token[] tokens = line.getTokens();
            String[] strArray = new String[tokens.length];
            for (int i = 0; i < tokens.length; ++i) {
                strArray[i] = tokens[i].getTarget();
            }
            line.setText(segmenter.join(strArray));
        }
    }

    /**
     * Applies each post-rule's normalize to the source lines before tokenizing. restoreSpacing
     * later applies restore to the translated lines.
     */
    private void normalizeSpacing(TranslateRequest request) {
        List<TextRule> rules = ProcessorFactory.createPostRules(request.getSrcLang(), request.getDstLang());
        for (Line line : request.getLines()) {
            for (TextRule rule : rules) {
                line.setText(rule.normalize(line.getText()));
            }
        }
    }

    private void tokenizeLines(TranslateRequest request) {
        Segmenter segmenter = ProcessorFactory.getSegmenter(request.getSrcLang(), request.getDstLang());
        for (Line line : request.getLines()) {
            String[] strArray = segmenter.split(line.getText());
            Token[] tokens = new Token[strArray.length];
            for (int i = 0; i < strArray.length; ++i) {
                tokens[i] = new Token(strArray[i]);
            }
            line.setTokens(tokens);
        }
    }

    /**
     * String.split treats the separator as a regex and drops trailing empty strings, so trailing
     * blank lines are lost. An empty result text still yields one empty line.
     */
    private void splitLines(TranslateRequest request) {
        List<Line> lines = new ArrayList<>();
        String[] strArray = request.getResultText().split(System.lineSeparator());
        for (String str : strArray) {
            lines.add(new Line(str));
        }
        request.addLines(lines);
    }

    /**
     * Separators go only between lines, so n lines get n-1 separators and no trailing newline.
     */
    private String joinLines(TranslateRequest request) {
        StringBuilder builder = new StringBuilder();
        List<Line> lines = request.getLines();
        for (int i = 0; i < lines.size(); i++) {
            Line line = lines.get(i);
            builder.append(line.getText());
            if (i != lines.size() - 1) {
                builder.append(System.lineSeparator());
            }
        }
        return builder.toString();
    }

    /**
     * Sends the text together with the request's domain, scene and language pair. A null parcel or
     * an empty result returns the text itself, so a failed call quietly leaves that piece
     * untranslated.
     */
    private String sendToService(String text, TranslateRequest request) {
        TranslateFrameParcel frameParcel = new TranslateFrameParcel(text, request.getDomain(), request.getScene());
        SmartLog.i("TranslateMainProcessor", "MLLocalTranslator:: " + request.getScene());
        TranslateOptionsParcel optionsParcel = new TranslateOptionsParcel(request.getSrcLang(),
                request.getDstLang(), application.toBundle());
        TranslateParcel translateParcel = RemoteTranslator.getInstance().translate(application.getAppContext(),
                application.toBundle(), frameParcel, optionsParcel);
        if (translateParcel == null) {
            SmartLog.w("TranslateMainProcessor", "MLLocalTranslator::sendSentenceToApk result is empty");
            return text;
        }
        if (TextUtils.isEmpty(translateParcel.result)) {
            SmartLog.w("TranslateMainProcessor", "MLLocalTranslator::sendSentenceToApk result content is empty");
            return text;
        }
        return translateParcel.result;
    }
}
