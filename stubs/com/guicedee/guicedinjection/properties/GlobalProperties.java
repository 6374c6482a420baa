// Stand-in for GuicedEE 2's GlobalProperties (Maven Central serves only GuicedEE 1.x).
package com.guicedee.guicedinjection.properties;

/**
 * Settings read from system properties or the environment.
 */
public class GlobalProperties
{
	/**
	 * The system property, else the environment variable, else the default.
	 */
	public static String getSystemPropertyOrEnvironment(String name, String defaultValue)
	{
		String value = System.getProperty(name);
		if (value == null)
		{
			value = System.getenv(name);
		}
		return value == null ? defaultValue : value;
	}
}
