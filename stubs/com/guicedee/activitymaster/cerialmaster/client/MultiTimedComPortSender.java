// Stand-in for ActivityMaster CerialMaster's MultiTimedComPortSender (not served by Maven Central).
package com.guicedee.activitymaster.cerialmaster.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One TimedComPortSender per COM port, reused.
 */
public class MultiTimedComPortSender
{
	private static final MultiTimedComPortSender instance = new MultiTimedComPortSender();

	private final Map<Integer, TimedComPortSender> senders = new ConcurrentHashMap<>();

	public static MultiTimedComPortSender getInstance()
	{
		return instance;
	}

	public TimedComPortSender getOrCreateSender(Integer comPort, ComPortConnection<?> connection)
	{
		return senders.computeIfAbsent(comPort, port -> new TimedComPortSender(port));
	}
}
