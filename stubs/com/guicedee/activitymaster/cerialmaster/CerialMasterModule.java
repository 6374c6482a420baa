// Stand-in for ActivityMaster CerialMaster's Guice bindings (not served by Maven Central).
package com.guicedee.activitymaster.cerialmaster;

import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.guicedee.activitymaster.cerialmaster.client.services.ICerialMasterService;

/**
 * Binds the serial port service, raw and as ICerialMasterService&lt;?&gt; (the type of the injected fields).
 */
public class CerialMasterModule extends AbstractModule
{
	@Override
	protected void configure()
	{
		bind(ICerialMasterService.class).to(CerialMasterService.class);
		bind(new TypeLiteral<ICerialMasterService<?>>() {}).to(CerialMasterService.class);
	}
}
