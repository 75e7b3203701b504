/*
 * Holds an error code and a message for the user; the byte constructor widens the status unsigned
 * and then calls the int one, and neither value changes afterwards.
 */
package com.talbebex.pulseworx;

/**
 * An error reported by the gateway or by the app: a code (the gateway's status byte, or an app
 * code) and the message shown to the user.
 */
public class PWXError {

	private int errorCode;
	private String message;

	/**
	 * The status byte is read unsigned, so 0x91 gives 145.
	 */
	public PWXError(byte status, String message) {
		this(status & 0xff, message);
	}

	public PWXError(int errorCode, String message) {
		this.errorCode = errorCode;
		this.message = message;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getMessage() {
		return message;
	}
}
