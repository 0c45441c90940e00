/*
 * Runtime exception whose message is the fixed template filled with the response code, plus the
 * error and description read from an AuthErrorResponse.
 */
package ixderex.client.exception;

import ixderex.client.model.rest.AuthErrorResponse;

/**
 * Exception thrown when authentication request fails
 */
public class AuthenticationRequestException extends RuntimeException {

    private static final long serialVersionUID = -8447756899558448853L;

    private static final String message = "Authentication request failed with response code %d. Error: %s, Description: %s";

    public AuthenticationRequestException(final int responseCode, final AuthErrorResponse authErrorResponse) {
        // A null authErrorResponse throws NullPointerException here, before the exception is
        // built.
        super(String.format(message, responseCode, authErrorResponse.getError(), authErrorResponse.getErrorDescription()));
    }
}
