// Stand-in for ActivityMaster CerialMaster's ComPortConnection, over jSerialComm (not served by Maven Central).
package com.guicedee.activitymaster.cerialmaster.client;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One serial connection to COM port number N ("COM" + N), 9600 baud 8N1.
 * Open connections are kept by port number so a sender for that port can write through them.
 */
public class ComPortConnection<J extends ComPortConnection<J>>
{
	private static final Map<Integer, ComPortConnection<?>> openConnections = new ConcurrentHashMap<>();

	private final Integer comPort;
	private SerialPort serialPort;
	private final StringBuilder received = new StringBuilder();

	public ComPortConnection(Integer comPort)
	{
		this.comPort = comPort;
	}

	/**
	 * Opens the port.
	 *
	 * @return whether it is open (false for a port the system does not have)
	 */
	public boolean connect()
	{
		try
		{
			serialPort = SerialPort.getCommPort("COM" + comPort);
		}
		catch (SerialPortInvalidPortException e)
		{
			return false;
		}
		serialPort.setComPortParameters(9600, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
		// Reads wait at most 100 ms for a first byte, so a reader can keep to its own deadline.
		serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 100, 0);
		if (serialPort.openPort())
		{
			openConnections.put(comPort, this);
		}
		return isOpen();
	}

	public boolean isOpen()
	{
		return serialPort != null && serialPort.isOpen();
	}

	public void close()
	{
		openConnections.remove(comPort, this);
		if (serialPort != null)
		{
			serialPort.closePort();
		}
	}

	public Integer getComPort()
	{
		return comPort;
	}

	static ComPortConnection<?> getOpenConnection(Integer comPort)
	{
		return openConnections.get(comPort);
	}

	void write(String frame)
	{
		byte[] bytes = frame.getBytes(StandardCharsets.ISO_8859_1);
		serialPort.writeBytes(bytes, bytes.length);
	}

	/**
	 * Drops whatever was received and not read yet.
	 */
	void clearReceived()
	{
		received.setLength(0);
		int available = serialPort.bytesAvailable();
		if (available > 0)
		{
			serialPort.readBytes(new byte[available], available);
		}
	}

	/**
	 * The next frame received (from its '*' to its '#'), or null if none ends before the deadline
	 * or the port is closed.
	 */
	String readFrame(long deadline)
	{
		byte[] buffer = new byte[256];
		while (true)
		{
			int end = received.indexOf("#");
			if (end >= 0)
			{
				String frame = received.substring(0, end + 1);
				received.delete(0, end + 1);
				return frame.substring(Math.max(0, frame.indexOf('*')));
			}
			if (System.currentTimeMillis() >= deadline)
			{
				return null;
			}
			int count = serialPort.readBytes(buffer, buffer.length);
			if (count < 0)
			{
				return null;
			}
			received.append(new String(buffer, 0, count, StandardCharsets.ISO_8859_1));
		}
	}
}
