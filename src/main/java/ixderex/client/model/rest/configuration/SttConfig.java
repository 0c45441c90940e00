/*
 * Holds the stt part of a session configuration as nine ConfigOption fields: four string choices
 * (framework, language, domain, model) and five boolean switches. Each option pairs its value with
 * an allowed flag that is read from JSON but not written back. The public constructor assigns each
 * reference once.
 */
package ixderex.client.model.rest.configuration;

/**
 * Model class of stt part of session configuration
 */
public class SttConfig {

    /**
     * None of the string options is validated here, so any string or null is kept as given.
     */
    private final ConfigOption<String> framework;
    private final ConfigOption<String> language;
    private final ConfigOption<String> domain;
    private final ConfigOption<String> model;

    /**
     * Boolean switches use the wrapper type, so a value may be null as well as true or false.
     */
    private final ConfigOption<Boolean> enableInterimTranscripts;
    private final ConfigOption<Boolean> enableDiarization;
    private final ConfigOption<Boolean> enableDictatedPunctuations;
    private final ConfigOption<Boolean> enableDictatedCommands;
    private final ConfigOption<Boolean> enableUnks;

    public ConfigOption<String> getFramework() {
        return framework;
    }

    public ConfigOption<String> getLanguage() {
        return language;
    }

    public ConfigOption<String> getDomain() {
        return domain;
    }

    public ConfigOption<String> getModel() {
        return model;
    }

    public ConfigOption<Boolean> getEnableInterimTranscripts() {
        return enableInterimTranscripts;
    }

    public ConfigOption<Boolean> getEnableDiarization() {
        return enableDiarization;
    }

    public ConfigOption<Boolean> getEnableDictatedPunctuations() {
        return enableDictatedPunctuations;
    }

    public ConfigOption<Boolean> getEnableDictatedCommands() {
        return enableDictatedCommands;
    }

    public ConfigOption<Boolean> getEnableUnks() {
        return enableUnks;
    }

    /**
     * The nine parameters are positional and share types, so swapping two string or two boolean
     * arguments still compiles and stores the values in the wrong fields.
     */
    public SttConfig(ConfigOption<String> framework, ConfigOption<String> language, ConfigOption<String> domain, ConfigOption<String> model,
            ConfigOption<Boolean> enableInterimTranscripts, ConfigOption<Boolean> enableDiarization, ConfigOption<Boolean> enableDictatedPunctuations,
            ConfigOption<Boolean> enableDictatedCommands, ConfigOption<Boolean> enableUnks) {
        this.framework = framework;
        this.language = language;
        this.domain = domain;
        this.model = model;
        this.enableInterimTranscripts = enableInterimTranscripts;
        this.enableDiarization = enableDiarization;
        this.enableDictatedPunctuations = enableDictatedPunctuations;
        this.enableDictatedCommands = enableDictatedCommands;
        this.enableUnks = enableUnks;
    }

    /**
     * Reachable only by reflection, this constructor starts every option as null, so any getter
     * may return null.
     */
    private SttConfig() {
        framework = null;
        language = null;
        domain = null;
        model = null;
        enableInterimTranscripts = null;
        enableDiarization = null;
        enableDictatedPunctuations = null;
        enableDictatedCommands = null;
        enableUnks = null;
    }
}
