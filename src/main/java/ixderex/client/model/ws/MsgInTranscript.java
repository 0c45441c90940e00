/*
 * Incoming TRANSCRIPT message holding a Transcript, a flag for whether it is final and a decoded
 * number; the fields are nullable and have no setters.
 */
package ixderex.client.model.ws;

public class MsgInTranscript extends MsgIn {

    private Double decoded;
    private Boolean isFinal;

    private Transcript transcript;

    public MsgInTranscript() {
        super(MessageType.TRANSCRIPT);
    }

    public Double getDecoded() {
        return decoded;
    }

    public Boolean getIsFinal() {
        return isFinal;
    }

    public Transcript getTranscript() {
        return transcript;
    }
}
