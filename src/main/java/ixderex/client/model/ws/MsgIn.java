/*
 * Base for incoming websocket messages, tagged with a MessageType; the Info, Transcript and
 * Translation subclasses each pass their own type to the super constructor.
 */
package ixderex.client.model.ws;

public class MsgIn {

    public enum MessageType {
        /**
         * Each constant's value equals its name.
         */
        INFO("INFO"),
        TRANSCRIPT("TRANSCRIPT"),
        TRANSLATION("TRANSLATION");

        private final String value;

        MessageType(final String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private MessageType messageType;

    /**
     * Leaves messageType null, and with no setter only the other constructor can assign it.
     */
    public MsgIn() {
    }

    public MsgIn(final MessageType messageType) {
        this.messageType = messageType;
    }

    public MessageType getMessageType() {
        return messageType;
    }
}
