/*
 * Runtime exception for a websocket closed with an error, whose message fills the template with
 * the close code and the close message.
 */
package ixderex.client.exception;

/**
 * Exception thrown when websocket is closed due to error
 */
public class WebsocketClosedWithErrorException extends RuntimeException {

    private static final long serialVersionUID = -8322022899558448853L;

    private static final String message = "Websocket connection closed with error code %d. Message: %s";

    public WebsocketClosedWithErrorException(final int errorCode, final String wsCloseMessage) {
        // A null wsCloseMessage appears in the message as the text null.
        super(String.format(message, errorCode, wsCloseMessage));
    }
}
