/*
 * Holds the translation options of the nlp configuration: an enable switch and a language, each a
 * ConfigOption with a value and an allowed flag, fixed once constructed.
 */
package ixderex.client.model.rest.configuration;

/**
 * Model class of translation options
 */
public class TranslationConfig {

    private final ConfigOption<Boolean> enabled;
    private final ConfigOption<String> language;

    public ConfigOption<Boolean> getEnabled() {
        return enabled;
    }

    public ConfigOption<String> getLanguage() {
        return language;
    }

    public TranslationConfig(ConfigOption<Boolean> enabled, ConfigOption<String> language) {
        this.enabled = enabled;
        this.language = language;
    }

    /**
     * Reached only by reflection, this leaves both options null.
     */
    private TranslationConfig() {
        enabled = null;
        language = null;
    }
}
