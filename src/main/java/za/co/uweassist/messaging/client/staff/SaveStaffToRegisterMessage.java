/*
 * Builds and reads the fixed-width USS payload: 6 characters of tag digits, then 12 of name. The
 * acknowledgement it simulates carries only the grader number and option copied from this message.
 */
package za.co.uweassist.messaging.client.staff;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

import za.co.uweassist.messaging.client.abstractions.TxMessage;
import za.co.uweassist.messaging.client.enumerations.ServerCommands;
import za.co.uweassist.messaging.client.responses.SaveStaffToRegisterAcknowledge;

/**
 * Save staff to register (USS): the last 6 hex digits of a staff member's tag and the name
 * (12 characters, space-padded) the grader shows for it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SaveStaffToRegisterMessage extends TxMessage<SaveStaffToRegisterMessage, SaveStaffToRegisterAcknowledge> {
	private String last6HexDigits;
	private String staffName;

	@Override
	protected ServerCommands getCommand() {
		return ServerCommands.USS;
	}

	@Override
	protected String generatePayload() {
		// The tag text is left-padded with '0' and its right 6 characters kept, e.g. "1A2B" gives
		// "001A2B" and "FF1A2B3C" gives "1A2B3C". The name is cut to 12 characters and
		// space-padded.
		return StringUtils.right(StringUtils.leftPad(StringUtils.defaultString(last6HexDigits), 6, '0'), 6)
				+ StringUtils.rightPad(StringUtils.truncate(StringUtils.defaultString(staffName), 12), 12);
	}

	@Override
	protected void readPayload(String payload) {
		last6HexDigits = payload.substring(0, 6);
		// The name takes the rest of the payload, trailing spaces included.
		staffName = payload.substring(6);
	}

	@Override
	public SaveStaffToRegisterAcknowledge simulateResponse() {
		SaveStaffToRegisterAcknowledge response = new SaveStaffToRegisterAcknowledge();
		response.setGraderNumber(getGraderNumber()).setOption(getOption());
		return response;
	}

	@Override
	public String getFriendlyName() {
		return "Save Staff To Register";
	}
}
