/*
 * Runtime exception that takes no arguments and carries one fixed message saying the websocket is
 * closed or in an error state.
 */
package ixderex.client.exception;

public class WebsocketNotReadyException extends RuntimeException {

    private static final long serialVersionUID = -8322022899558448853L;

    private static final String message = "Websocket connection is closed or in error state.";

    public WebsocketNotReadyException() {
        super(message);
    }
}
