/*
 * Holds the fixed version string that getVersion returns.
 */
package org.brarimex.filters3.json;

public class Version {
	private static final String VERSION = "6.14.0";

	public static String getVersion() {
		return VERSION;
	}
}
