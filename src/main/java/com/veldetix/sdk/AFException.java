package com.veldetix.sdk;

import com.veldetix.sdk.etc.AFExceptionCode;

/**
 * An error of the SDK: a numeric type (see AFExceptionCode or the server's error object) and a
 * message.
 */
public class AFException extends Exception {
	private static final long serialVersionUID = 1L;

	private int type;

	/**
	 * Takes the type and the message text of the code. Templates with %d or %s keep their raw
	 * text, as AFExceptionCode.getMessage does without arguments.
	 */
	public AFException(AFExceptionCode code) {
		super(code.getMessage());
		this.type = code.getType();
	}

	/**
	 * An error reported by the server: {"error":{"type":..,"message":..}}.
	 */
	public AFException(int type, String message) {
		super(message);
		this.type = type;
	}

	/**
	 * Wraps an unexpected exception as UNKNOWN_ERROR with the cause's message.
	 */
	public AFException(Exception cause) {
		// cause must not be null; its message may be, and then so is this one. The cause stays
		// attached for its stack trace.
		super(cause.getMessage(), cause);
		this.type = AFExceptionCode.UNKNOWN_ERROR.getType();
	}

	public int getType() {
		return type;
	}
}
