// Stand-in for ActivityMaster CerialMaster's service, over jSerialComm (not served by Maven Central).
package com.guicedee.activitymaster.cerialmaster;

import com.fazecast.jSerialComm.SerialPort;
import com.google.inject.Singleton;
import com.guicedee.activitymaster.cerialmaster.client.services.ICerialMasterService;
import io.smallrye.mutiny.Uni;

import java.util.Arrays;
import java.util.List;

/**
 * Lists the serial ports jSerialComm finds.
 */
@Singleton
public class CerialMasterService implements ICerialMasterService<CerialMasterService>
{
	@Override
	public Uni<List<String>> listComPorts()
	{
		return Uni.createFrom().item(() -> Arrays.stream(SerialPort.getCommPorts())
		                                         .map(SerialPort::getSystemPortName)
		                                         .toList());
	}
}
