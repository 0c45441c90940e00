/*
 * Carries a failed token request's error code and description, read from JSON; the private
 * constructor and getter-only fields leave callers read-only access.
 */
package ixderex.client.model.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Model class of the token endpoint's error reply
 */
public class AuthErrorResponse {

    private String error;

    @JsonProperty("error_description")
    private String errorDescription;

    public String getError() {
        return error;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    private AuthErrorResponse() {
    }
}
