// Stand-in for JWebMP's Angular post-startup step (the web application is not in this repository).
package com.jwebmp.core.base.angular.implementations;

/**
 * Keeps whether the Angular application is to be built at start.
 */
public class AngularTSPostStartup
{
	public static boolean buildApp = true;
}
