package com.pelmevan.library.utils;

import org.apache.hadoop.conf.Configuration;

public class HDFSUtil {

	/**
	 * The default configuration: the local file system, or the cluster that a core-site.xml on
	 * the classpath names.
	 */
	public static Configuration getConfiguration() {
		return new Configuration();
	}
}
