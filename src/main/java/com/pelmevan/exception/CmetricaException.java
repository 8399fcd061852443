package com.pelmevan.exception;

import java.util.Arrays;

/**
 * Unchecked failure of an analytics job.
 */
public class CmetricaException extends RuntimeException {

	public CmetricaException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The values, such as the failure's own message, are appended to the message.
	 */
	public CmetricaException(String message, String[] values) {
		super(message + " " + Arrays.toString(values));
	}
}
