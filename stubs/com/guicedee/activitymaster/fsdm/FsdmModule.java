// Stand-in for ActivityMaster FSDM's Guice bindings (not served by Maven Central).
package com.guicedee.activitymaster.fsdm;

import com.google.inject.AbstractModule;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;

/**
 * Binds the resource item service.
 */
public class FsdmModule extends AbstractModule
{
	@Override
	protected void configure()
	{
		bind(IResourceItemService.class).to(ResourceItemService.class);
	}
}
