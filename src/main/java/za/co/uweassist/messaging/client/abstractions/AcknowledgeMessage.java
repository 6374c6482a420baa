/*
 * Builds the text of a grader acknowledgement frame from optional fields set through chained
 * setters. There are no getters, so generateMessage is the only way the values come back out. The
 * checksum comes from TxMessage, so command and acknowledgement frames are summed the same way.
 */
package za.co.uweassist.messaging.client.abstractions;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

import za.co.uweassist.constants.MessageFormats;

/**
 * An acknowledgement a grader sends: "*ACK" + grader(3) + option(2) + field 1(8) + field 2(8) +
 * time HHmmss + date ddMMyy + checksum(6) + "#". Blank fields are written "00000000", and a blank
 * time or date is the current one.
 */
@Setter
@Accessors(chain = true)
public abstract class AcknowledgeMessage {
	private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HHmmss");
	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("ddMMyy");

	private Integer graderNumber;
	private Integer option;
	private String contentString1;
	private String contentString2;
	private String messageDateString;
	private String messageTimeString;

	public String generateMessage() {
		LocalDateTime now = LocalDateTime.now();
		String frame = "*ACK"
				+ MessageFormats.graderNumberFormat.format(Objects.requireNonNullElse(graderNumber, 0))
				+ String.format("%02d", Objects.requireNonNullElse(option, 0))
				+ field(contentString1)
				+ field(contentString2)
				+ (StringUtils.isBlank(messageTimeString) ? now.format(TIME_FORMAT) : messageTimeString)
				+ (StringUtils.isBlank(messageDateString) ? now.format(DATE_FORMAT) : messageDateString);
		return frame + TxMessage.checksum(frame) + "#";
	}

	private static String field(String content) {
		// Content longer than 8 characters is cut, and shorter content is space-padded on the
		// right, e.g. "12" becomes "12" plus six spaces. Blank content, including all spaces,
		// becomes eight zeros.
		return StringUtils.isBlank(content) ? "00000000" : StringUtils.rightPad(content, 8).substring(0, 8);
	}
}
