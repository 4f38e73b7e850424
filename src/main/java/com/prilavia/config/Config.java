package com.prilavia.config;

/**
 * Configuration values. Each key is read from the Java system property of that name; when the
 * property is not set, the caller's default applies.
 */
public final class Config {

	private Config() {
	}

	public static int getValue(String key, int defaultValue) {
		final String value = System.getProperty(key);
		return (value == null) ? defaultValue : Integer.parseInt(value.trim());
	}

	public static boolean getValue(String key, boolean defaultValue) {
		final String value = System.getProperty(key);
		return (value == null) ? defaultValue : Boolean.parseBoolean(value.trim());
	}
}
