// Stand-in for JWebMP's AG Grid Enterprise page configurator (the web application is not in this repository).
package com.jwebmp.plugins.aggridenterprise;

/**
 * Keeps the AG Grid licence key set at boot.
 */
public class AgGridEnterprisePageConfigurator
{
	private static String AG_GRID_LICENSE_KEY;

	public static void setAG_GRID_LICENSE_KEY(String licenseKey)
	{
		AG_GRID_LICENSE_KEY = licenseKey;
	}
}
