/*
 * Holds the nlp part of a session configuration: punctuation and translation sub-configurations
 * plus two boolean options, each wrapped in ConfigOption so it carries an allowed flag. The public
 * constructor sets each reference once, but option values can still change through
 * ConfigOption.setValue.
 */
package ixderex.client.model.rest.configuration;

/**
 * Model class of nlp part of session configuration
 */
public class NlpConfig {

    private final PunctuationConfig punctuation;

    private final ConfigOption<Boolean> enableDenormalization;
    private final ConfigOption<Boolean> enableTruecasing;

    private final TranslationConfig translation;

    public PunctuationConfig getPunctuation() {
        return punctuation;
    }

    public ConfigOption<Boolean> getEnableDenormalization() {
        return enableDenormalization;
    }

    public ConfigOption<Boolean> getEnableTruecasing() {
        return enableTruecasing;
    }

    public TranslationConfig getTranslation() {
        return translation;
    }

    public NlpConfig(PunctuationConfig punctuation, ConfigOption<Boolean> enableDenormalization, ConfigOption<Boolean> enableTruecasing,
            TranslationConfig translation) {
        this.punctuation = punctuation;
        this.enableDenormalization = enableDenormalization;
        this.enableTruecasing = enableTruecasing;
        this.translation = translation;
    }

    /**
     * Reachable only by reflection, this constructor leaves every field null, so any getter may
     * return null.
     */
    private NlpConfig() {
        punctuation = null;
        enableDenormalization = null;
        enableTruecasing = null;
        translation = null;
    }
}
