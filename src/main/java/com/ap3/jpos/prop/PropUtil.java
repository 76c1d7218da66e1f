/*
 * Reads one key from a properties file on the class path, opening and parsing the file again on
 * each call. A value that is found is trimmed, and so is the default when only the key is missing.
 * A missing file or a read error returns the default unchanged.
 */
package com.ap3.jpos.prop;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropUtil {

	// the key's value in <name>.properties on the class path, else defaultValue
	public static String getValueFromFile(String name, String key, String defaultValue) {
		Properties prop = new Properties();
		InputStream is = PropUtil.class.getClassLoader().getResourceAsStream(name + ".properties");
		if (is == null)
			return defaultValue;
		try {
			prop.load(is);
		} catch (IOException e) {
			return defaultValue;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		return prop.getProperty(key, defaultValue).trim();
	}
}
