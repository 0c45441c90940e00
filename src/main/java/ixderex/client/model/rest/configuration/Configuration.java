/*
 * Holds an stt and an nlp configuration in two final fields; the private no-argument constructor,
 * reachable only by reflection, leaves both null.
 */
package ixderex.client.model.rest.configuration;

/**
 * Model class of complete stt session configuration
 */
public class Configuration {

    private final SttConfig stt;
    private final NlpConfig nlp;

    public SttConfig getStt() {
        return stt;
    }

    public NlpConfig getNlp() {
        return nlp;
    }

    public Configuration(SttConfig stt, NlpConfig nlp) {
        this.stt = stt;
        this.nlp = nlp;
    }

    private Configuration() {
        stt = null;
        nlp = null;
    }
}
