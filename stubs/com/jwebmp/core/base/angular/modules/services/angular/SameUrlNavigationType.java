// Stand-in for JWebMP's Angular same-URL navigation setting (the web application is not in this repository).
package com.jwebmp.core.base.angular.modules.services.angular;

/**
 * What the Angular router does on navigation to the current URL.
 */
public enum SameUrlNavigationType
{
	Reload
}
