// Stand-in for JWebMP's Angular routing module (the web application is not in this repository).
package com.jwebmp.core.base.angular.modules.services.angular;

/**
 * Keeps the Angular router options set at boot.
 */
public class AngularRoutingModule
{
	private static final RoutingOptions options = new RoutingOptions();

	public static RoutingOptions getOptions()
	{
		return options;
	}

	/**
	 * The router options.
	 */
	public static class RoutingOptions
	{
		private SameUrlNavigationType onSameUrlNavigation;

		public void setOnSameUrlNavigation(SameUrlNavigationType onSameUrlNavigation)
		{
			this.onSameUrlNavigation = onSameUrlNavigation;
		}
	}
}
