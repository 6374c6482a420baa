/**
 * Opens every package of this module to deep reflection at runtime and pulls in the web server,
 * messaging, farm, measurement, staff, dashboard, session and UI libraries. Transitive requires
 * pass those modules on to anything that reads this one.
 */
open module UWEAssist
{

	requires transitive za.co.seltavia.web.server;
	requires transitive za.co.seltavia.webassist;
	requires transitive za.co.uweassist.barcode.batch.server;


	requires transitive za.co.uweassist.farm.server;
	requires transitive za.co.uweassist.measurements.server;
	requires transitive za.co.uweassist.messaging.server;
	requires transitive za.co.uweassist.messaging;
	requires transitive za.co.seltavia.assist.session.server;
	requires transitive za.co.uweassist.staff.server;


	requires transitive za.co.uweassist.config;
	requires transitive za.co.uweassist.client;
	requires transitive za.co.uweassist.server;
	requires transitive za.co.uweassist.dashboards;

	requires transitive com.guicedee.activitymaster.cerialmaster.client;

	requires transitive com.guicedee.activitymaster.fsdm;
	requires transitive com.guicedee.activitymaster.fsdm.client;

	requires transitive com.jwebmp.webawesome;
	requires transitive com.guicedee.guicedinjection;

	requires transitive za.co.uweassist.constants;
	requires java.se;

	requires transitive org.apache.logging.log4j;
	requires transitive org.apache.logging.log4j.core;

	requires transitive com.jwebmp.core.angular;
	requires transitive org.apache.commons.io;
	// Lombok is needed only at compile time, so it is optional at runtime.
	requires static lombok;
	requires org.apache.commons.lang3;
	requires com.formdev.flatlaf;
	

	// The model package is visible to the test module alone, not to other modules.
	exports za.co.seltavia.bundle.model to UWEAssist.test;


}
