// Stand-in for JWebMP's Web Awesome page configurator (the web application is not in this repository).
package com.jwebmp.webawesome.components;

/**
 * Keeps the Web Awesome paths and theme names set at boot.
 */
public class WebAwesomePageConfigurator
{
	private static String basePath;
	private static String themePath;
	private static String themePalletName;
	private static String themeClassName;
	private static String themeBrandName;
	private static String faKitCode;

	public static void setBasePath(String basePath)
	{
		WebAwesomePageConfigurator.basePath = basePath;
	}

	public static void setThemePath(String themePath)
	{
		WebAwesomePageConfigurator.themePath = themePath;
	}

	public static void setThemePalletName(String themePalletName)
	{
		WebAwesomePageConfigurator.themePalletName = themePalletName;
	}

	public static void setThemeClassName(String themeClassName)
	{
		WebAwesomePageConfigurator.themeClassName = themeClassName;
	}

	public static void setThemeBrandName(String themeBrandName)
	{
		WebAwesomePageConfigurator.themeBrandName = themeBrandName;
	}

	public static void setFaKitCode(String faKitCode)
	{
		WebAwesomePageConfigurator.faKitCode = faKitCode;
	}
}
