package za.co.uweassist.messaging.client.abstractions;

import java.util.Objects;

import lombok.Getter;

import za.co.uweassist.constants.MessageFormats;
import za.co.uweassist.messaging.client.enumerations.ServerCommands;

/**
 * A command the server sends to a grader, with the settings used to send it. Its frame is
 * "*" + command(3) + grader(3) + option(2) + the command's payload + checksum(6) + "#"; the
 * checksum is the sum of the characters from '*' to just before it, mod 1000000. The command's own
 * fields are declared on the concrete class (Grader Management builds its form from them).
 *
 * @param <J> the concrete message, returned by the setters
 * @param <R> the acknowledgement a grader sends for it
 */
@Getter
public abstract class TxMessage<J extends TxMessage<J, R>, R> {
	private Integer graderNumber;
	private Integer option;
	private Integer comPort;
	private Integer serverNumber;
	/** Milliseconds to wait after sending before the next message. */
	private Integer assignedDelay;
	/** How many times to send again without a reply. */
	private Double assignedRetry;
	/** Milliseconds to wait for a reply. */
	private Integer assignedTimeout;

	/** The command code written in the header. */
	protected abstract ServerCommands getCommand();

	/** The command's own fields as they follow the header. */
	protected abstract String generatePayload();

	/** Reads the command's own fields from the text between the header and the checksum. */
	protected abstract void readPayload(String payload);

	/** The acknowledgement a grader sends for this message. */
	public abstract R simulateResponse();

	public abstract String getFriendlyName();

	/** The whole frame with its checksum; a missing grader number or option is written as 0. */
	public String generateMessage() {
		String frame = "*" + getCommand().name()
				+ MessageFormats.graderNumberFormat.format(Objects.requireNonNullElse(graderNumber, 0))
				+ String.format("%02d", Objects.requireNonNullElse(option, 0))
				+ generatePayload();
		return frame + checksum(frame) + "#";
	}

	/**
	 * Reads a frame given without its '*': header, payload, then a 6-digit checksum or the
	 * literal CHKSUM, then '#'. The checksum is not checked.
	 */
	public J deconstructMessage(String message) {
		graderNumber = Integer.valueOf(message.substring(3, 6));
		option = Integer.valueOf(message.substring(6, 8));
		readPayload(message.substring(8, message.lastIndexOf('#') - 6));
		return self();
	}

	/** The 6-digit checksum of a frame from '*' up to where the checksum goes. */
	static String checksum(String frame) {
		return String.format("%06d", frame.chars().sum() % 1000000);
	}

	public J setGraderNumber(Integer graderNumber) {
		this.graderNumber = graderNumber;
		return self();
	}

	public J setOption(Integer option) {
		this.option = option;
		return self();
	}

	public J setComPort(Integer comPort) {
		this.comPort = comPort;
		return self();
	}

	public J setServerNumber(Integer serverNumber) {
		this.serverNumber = serverNumber;
		return self();
	}

	public J setAssignedDelay(Integer assignedDelay) {
		this.assignedDelay = assignedDelay;
		return self();
	}

	public J setAssignedRetry(Double assignedRetry) {
		this.assignedRetry = assignedRetry;
		return self();
	}

	public J setAssignedTimeout(Integer assignedTimeout) {
		this.assignedTimeout = assignedTimeout;
		return self();
	}

	@SuppressWarnings("unchecked")
	private J self() {
		return (J) this;
	}
}
