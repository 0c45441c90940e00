package ixderex.client.model.rest;

/**
 * Model class of base error message
 */
public class ErrorResponse {

    private String message;

	/**
	 * No code here assigns message, so this returns null unless it is filled reflectively.
	 */
	public String getMessage() {
		return message;
	}
}
