package com.pg.helper.constant;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The settings of pg.properties; a JVM system property of the same key overrides the file.
 */
public final class PCHelperConstant {

	private static final Properties PROPERTIES = new Properties();

	static {
		try (InputStream in = PCHelperConstant.class.getResourceAsStream("/pg.properties")) {
			PROPERTIES.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private PCHelperConstant() {
	}

	private static String get(String key) {
		return System.getProperty(key, PROPERTIES.getProperty(key));
	}

	/**
	 * The folder that holds each cloud's upload folders; it ends in '/'.
	 */
	public static String getParabluFolderBasePath() {
		return get("folderBasePath");
	}

	/**
	 * The folder that holds the cloud's storage; it ends in '/'.
	 */
	public static String getExternalStoragePath() {
		return get("externalStoragePath");
	}

	public static int getThreadLimit() {
		return Integer.parseInt(get("threadLimit"));
	}

	public static int getFailedJobThreadLimit() {
		return Integer.parseInt(get("failedJobThreadLimit"));
	}

	/**
	 * The JDBC URL of the gateway's PostgreSQL database.
	 */
	public static String getPropertyFileValueForLocalDBUrl() {
		return get("localDBUrl");
	}
}
