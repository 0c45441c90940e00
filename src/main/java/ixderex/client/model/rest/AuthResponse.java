package ixderex.client.model.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Model class of the token endpoint's successful reply
 */
public class AuthResponse {

    @JsonProperty("access_token")
    private String accessToken;

    /**
     * Lifetime of the access token in seconds.
     */
    @JsonProperty("expires_in")
    private Long expiresIn;

    @JsonProperty("refresh_token")
    private String refreshToken;

    public String getAccessToken() {
        return accessToken;
    }

    public Long getExpiresIn() {
        return expiresIn;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    private AuthResponse() {
    }
}
