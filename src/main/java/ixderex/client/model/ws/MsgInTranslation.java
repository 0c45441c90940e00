/*
 * Incoming TRANSLATION message pairing a content string with a transcript id; the fields have no
 * setters.
 */
package ixderex.client.model.ws;

public class MsgInTranslation extends MsgIn {

    private Long transcriptId;
    private String content;

    public MsgInTranslation() {
        super(MessageType.TRANSLATION);
    }

    public Long getTranscriptId() {
        return transcriptId;
    }

    public String getContent() {
        return content;
    }
}
