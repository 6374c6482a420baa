// Stand-in for ActivityMaster CerialMaster's TimedComPortSender, over jSerialComm (not served by Maven Central).
package com.guicedee.activitymaster.cerialmaster.client;

import io.smallrye.mutiny.Uni;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingDeque;

import za.co.uweassist.messaging.client.abstractions.TxMessage;

/**
 * The message queue of one COM port, sent one at a time by its own worker thread: each message is
 * written, its grader's reply awaited for its timeout, written again up to its retry count, and the
 * next message waits its delay.
 */
public class TimedComPortSender
{
	/**
	 * How a message ended.
	 */
	public enum TerminalState
	{
		Acknowledged,
		Refused,
		TimedOut
	}

	/**
	 * How a message ended and how many times it was written.
	 */
	public static class Result
	{
		public final TerminalState terminalState;
		public final int attempts;

		Result(TerminalState terminalState, int attempts)
		{
			this.terminalState = terminalState;
			this.attempts = attempts;
		}
	}

	private record Queued(TxMessage<?, ?> message, CompletableFuture<Result> result)
	{
	}

	private final Integer comPort;
	private final BlockingDeque<Queued> queue = new LinkedBlockingDeque<>();

	TimedComPortSender(Integer comPort)
	{
		this.comPort = comPort;
		Thread worker = new Thread(this::run, "COM" + comPort + " sender");
		worker.setDaemon(true);
		worker.start();
	}

	/**
	 * Puts the message at the head of the queue.
	 *
	 * @return its result once it is acknowledged, refused or timed out
	 */
	public Uni<Result> enqueuePriority(TxMessage<?, ?> txMessage)
	{
		CompletableFuture<Result> result = new CompletableFuture<>();
		queue.offerFirst(new Queued(txMessage, result));
		return Uni.createFrom().completionStage(result);
	}

	private void run()
	{
		try
		{
			while (true)
			{
				Queued next = queue.takeFirst();
				try
				{
					next.result().complete(send(next.message()));
				}
				catch (RuntimeException e)
				{
					next.result().completeExceptionally(e);
				}
				Thread.sleep(next.message().getAssignedDelay());
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	private Result send(TxMessage<?, ?> message)
	{
		ComPortConnection<?> port = ComPortConnection.getOpenConnection(comPort);
		if (port == null || !port.isOpen())
		{
			throw new IllegalStateException("COM port " + comPort + " is not open");
		}
		String frame = message.generateMessage();
		int graderNumber = message.getGraderNumber();
		int writes = 1 + message.getAssignedRetry().intValue();
		port.clearReceived();
		for (int attempt = 1; attempt <= writes; attempt++)
		{
			port.write(frame);
			long deadline = System.currentTimeMillis() + message.getAssignedTimeout();
			String reply;
			while ((reply = port.readFrame(deadline)) != null)
			{
				// A reply is "*CCCggg...#": its command, then the answering grader's number.
				if (reply.length() >= 7 && reply.substring(4, 7).chars().allMatch(Character::isDigit)
						&& (graderNumber == 255 || Integer.parseInt(reply.substring(4, 7)) == graderNumber))
				{
					return new Result(reply.startsWith("*ERR") ? TerminalState.Refused : TerminalState.Acknowledged, attempt);
				}
			}
		}
		return new Result(TerminalState.TimedOut, writes);
	}
}
