package com.talbebex.pulseworx;

/**
 * Error handed to completion handlers and schedule listeners: the gateway's status code and a
 * message for the user.
 */
public class PWXError {
	private int errorCode;
	private String message;

	public PWXError(int code, String message) {
		this.errorCode = code;
		this.message = message;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getMessage() {
		return message;
	}
}
