/*
 * Builds and reads the ONL payload, which is only a 12-character time-then-date stamp, and makes
 * the matching acknowledgement for simulation. readPayload sets both strings, so a message read
 * back and sent again carries the received stamp rather than the current time.
 */
package za.co.uweassist.messaging.client.graders;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

import za.co.uweassist.messaging.client.abstractions.TxMessage;
import za.co.uweassist.messaging.client.enumerations.ServerCommands;
import za.co.uweassist.messaging.client.responses.UnitOnlineAcknowledge;

/**
 * Online check (ONL): carries the server's time (HHmmss) and date (ddMMyy); the grader sets its
 * clock and acknowledges. A blank time or date is sent as the current one.
 */
@Getter
@Setter
@Accessors(chain = true)
public class OnlineCheck extends TxMessage<OnlineCheck, UnitOnlineAcknowledge> {
	private String messageDateString;
	private String messageTimeString;

	@Override
	protected ServerCommands getCommand() {
		return ServerCommands.ONL;
	}

	@Override
	protected String generatePayload() {
		// One clock reading feeds both the time and the date, so the two parts come from the same
		// instant.
		LocalDateTime now = LocalDateTime.now();
		return (StringUtils.isBlank(messageTimeString) ? now.format(DateTimeFormatter.ofPattern("HHmmss")) : messageTimeString)
				+ (StringUtils.isBlank(messageDateString) ? now.format(DateTimeFormatter.ofPattern("ddMMyy")) : messageDateString);
	}

	@Override
	protected void readPayload(String payload) {
		// StringUtils.mid returns whatever is there instead of throwing. A payload of only
		// "101500" sets that time and leaves the date empty, so a later send fills the date from
		// the current time.
		messageTimeString = StringUtils.mid(payload, 0, 6);
		messageDateString = StringUtils.mid(payload, 6, 6);
	}

	@Override
	public UnitOnlineAcknowledge simulateResponse() {
		UnitOnlineAcknowledge response = new UnitOnlineAcknowledge();
		response.setGraderNumber(getGraderNumber()).setOption(getOption());
		return response;
	}

	@Override
	public String getFriendlyName() {
		return "Online Check";
	}
}
