/*
 * Groups the punctuation options of the nlp configuration: an enable switch, a model name and two
 * more boolean switches, each a ConfigOption carrying its value and allowed flag. The public
 * constructor sets all four final references once.
 */
package ixderex.client.model.rest.configuration;

/**
 * Model class of punctuation options
 */
public class PunctuationConfig {

    private final ConfigOption<Boolean> enabled;
    private final ConfigOption<String> model;
    private final ConfigOption<Boolean> enableOnInterimTranscripts;
    private final ConfigOption<Boolean> enableRealFinals;

    public ConfigOption<Boolean> getEnabled() {
        return enabled;
    }

    public ConfigOption<String> getModel() {
        return model;
    }

    public ConfigOption<Boolean> getEnableOnInterimTranscripts() {
        return enableOnInterimTranscripts;
    }

    public ConfigOption<Boolean> getEnableRealFinals() {
        return enableRealFinals;
    }

    /**
     * No argument is checked, so null options are stored as given.
     */
    public PunctuationConfig(ConfigOption<Boolean> enabled, ConfigOption<String> model, ConfigOption<Boolean> enableOnInterimTranscripts,
            ConfigOption<Boolean> enableRealFinals) {
        this.enabled = enabled;
        this.model = model;
        this.enableOnInterimTranscripts = enableOnInterimTranscripts;
        this.enableRealFinals = enableRealFinals;
    }

    /**
     * Reached only by reflection, this constructor leaves all four options null.
     */
    private PunctuationConfig() {
        enabled = null;
        model = null;
        enableOnInterimTranscripts = null;
        enableRealFinals = null;
    }
}
