// Stand-in for JWebMP's regular expression settings (the web application is not in this repository).
package com.jwebmp.core.utilities.regex;

/**
 * Keeps the validation expressions asked for at boot.
 */
public class RegularExpressionsDTO
{
	private boolean defaults;
	private int passwordMinLength;
	private boolean[] passwordRequirements;

	public RegularExpressionsDTO addDefaults()
	{
		defaults = true;
		return this;
	}

	public RegularExpressionsDTO addPasswordRegex(int minLength, boolean... requirements)
	{
		passwordMinLength = minLength;
		passwordRequirements = requirements;
		return this;
	}
}
