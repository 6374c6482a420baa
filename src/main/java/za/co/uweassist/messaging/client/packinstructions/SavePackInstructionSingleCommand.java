package za.co.uweassist.messaging.client.packinstructions;

import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

import za.co.uweassist.constants.MessageFormats;
import za.co.uweassist.messaging.client.abstractions.TxMessage;
import za.co.uweassist.messaging.client.enumerations.ServerCommands;
import za.co.uweassist.messaging.client.responses.SavePackInstructionSingleCommandAcknowledge;

/**
 * Save one pack instruction file (XSV). The payload is the file index (3 digits) followed by the
 * file's fields in the layout its checksum is taken over: name (8), high and low limit, tare,
 * berry weight and lockout range ("0000.000"), lockout delay (8 digits), then the three image
 * indices (3 digits each). Missing values are sent as 0 or a blank name.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SavePackInstructionSingleCommand extends TxMessage<SavePackInstructionSingleCommand, SavePackInstructionSingleCommandAcknowledge> {
	/** File index 0..999. */
	private Integer fileIndex;
	private String name;
	private Double highLimit;
	private Double lowLimit;
	private Double tare;
	private Double berryWeight;
	private Double lockoutRange;
	private Integer lockoutDelay;
	private Integer image1Index;
	private Integer image2Index;
	private Integer image3Index;

	@Override
	protected ServerCommands getCommand() {
		return ServerCommands.XSV;
	}

	@Override
	protected String generatePayload() {
		return index(fileIndex)
				+ StringUtils.rightPad(StringUtils.truncate(StringUtils.defaultString(name), 8), 8)
				+ decimals(highLimit) + decimals(lowLimit) + decimals(tare) + decimals(berryWeight) + decimals(lockoutRange)
				+ String.format("%08d", Objects.requireNonNullElse(lockoutDelay, 0))
				+ index(image1Index) + index(image2Index) + index(image3Index);
	}

	@Override
	protected void readPayload(String payload) {
		fileIndex = Integer.valueOf(payload.substring(0, 3));
		name = payload.substring(3, 11);
		highLimit = Double.valueOf(payload.substring(11, 19));
		lowLimit = Double.valueOf(payload.substring(19, 27));
		tare = Double.valueOf(payload.substring(27, 35));
		berryWeight = Double.valueOf(payload.substring(35, 43));
		lockoutRange = Double.valueOf(payload.substring(43, 51));
		lockoutDelay = Integer.valueOf(payload.substring(51, 59));
		image1Index = Integer.valueOf(payload.substring(59, 62));
		image2Index = Integer.valueOf(payload.substring(62, 65));
		image3Index = Integer.valueOf(payload.substring(65, 68));
	}

	@Override
	public SavePackInstructionSingleCommandAcknowledge simulateResponse() {
		SavePackInstructionSingleCommandAcknowledge response = new SavePackInstructionSingleCommandAcknowledge();
		response.setGraderNumber(getGraderNumber()).setOption(getOption());
		return response;
	}

	@Override
	public String getFriendlyName() {
		return "Save Pack Instruction";
	}

	private static String index(Integer value) {
		return MessageFormats.graderNumberFormat.format(Objects.requireNonNullElse(value, 0));
	}

	private static String decimals(Double value) {
		return MessageFormats.contentDecimalsFormat.format(Objects.requireNonNullElse(value, 0.0));
	}
}
