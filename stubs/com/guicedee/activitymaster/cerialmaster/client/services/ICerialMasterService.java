// Stand-in for ActivityMaster CerialMaster's service interface (not served by Maven Central).
package com.guicedee.activitymaster.cerialmaster.client.services;

import io.smallrye.mutiny.Uni;

import java.util.List;

/**
 * Serial port look-ups.
 */
public interface ICerialMasterService<J extends ICerialMasterService<J>>
{
	/**
	 * @return the names of the system's serial ports
	 */
	Uni<List<String>> listComPorts();
}
