package org.brarimex.filters3.json;

import java.util.ResourceBundle;

/**
 * Reads the module's messages from the messages.properties bundle beside this class.
 */
public class Messages {
	private static final String BUNDLE_NAME = "org.brarimex.filters3.json.messages";

	/**
	 * Loaded once, when the class initialises, so a missing bundle fails on first use of the
	 * class.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle( BUNDLE_NAME );

	private Messages() {
	}

	/**
	 * An unknown key throws MissingResourceException; no default text is returned.
	 */
	public static String getString( final String key ) {
		return RESOURCE_BUNDLE.getString( key );
	}
}
