/*
 * Hands out SLF4J loggers keyed by class, through LoggerFactory.
 */
package com.pelmevan.exception.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CmetricaLogger {

	public static Logger getLogger(Class<?> clazz) {
		return LoggerFactory.getLogger(clazz);
	}
}
