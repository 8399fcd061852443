/*
 * Renders an exception's full stack trace into a string.
 */
package com.pelmevan.exception.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtility {

	/**
	 * The exception's stack trace as text.
	 */
	public static String getCause(Exception e) {
		StringWriter trace = new StringWriter();
		// The trace goes into the in-memory buffer rather than to standard error.
		e.printStackTrace(new PrintWriter(trace));
		return trace.toString();
	}
}
