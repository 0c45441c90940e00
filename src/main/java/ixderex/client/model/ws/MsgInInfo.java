/*
 * Incoming INFO message carrying a session id, a new-session flag, a previous recording count and
 * total recorded seconds, all nullable wrappers without setters.
 */
package ixderex.client.model.ws;

public class MsgInInfo extends MsgIn {

    private Long sessionId;
    private Boolean isNew;
    private Integer previousRecordings;
    private Double totalRecordedSeconds;

    public MsgInInfo() {
        super(MessageType.INFO);
    }

    public Long getSessionId() {
        return sessionId;
    }

    public Boolean getIsNew() {
        return isNew;
    }

    public Integer getPreviousRecordings() {
        return previousRecordings;
    }

    public Double getTotalRecordedSeconds() {
        return totalRecordedSeconds;
    }
}
