/*
 * Runtime exception for a failed service request, whose message fills the template with the error
 * code and the message read from an ErrorResponse.
 */
package ixderex.client.exception;

import ixderex.client.model.rest.ErrorResponse;

/**
 * Exception thrown when requests to true-bar service fail
 */
public class IxderexRequestException extends RuntimeException {

    private static final long serialVersionUID = -8322022899558671113L;

    private static final String message = "Request to true-bar service failed with response code %d. Message: %s.";

    public IxderexRequestException(final int errorCode, final ErrorResponse errorResponse) {
        // A null errorResponse throws NullPointerException here.
        super(String.format(message, errorCode, errorResponse.getMessage()));
    }
}
