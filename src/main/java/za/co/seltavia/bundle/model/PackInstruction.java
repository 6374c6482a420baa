/*
 * Holds one pack instruction's limits, weights, image indices and lockout settings, with Lombok
 * generating accessors and a constructor taking every field in declaration order. It also builds a
 * fixed-width text form of these values and can sum the bytes of a message as a checksum.
 */
package za.co.seltavia.bundle.model;

import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

import za.co.uweassist.constants.MessageFormats;

@Getter
@Setter
@AllArgsConstructor
public class PackInstruction {
	private int number;
	private String name;
	private double lowLimit;
	private double highLimit;
	private double berryWeight;
	private double tareWeight;
	private double imageIndex1;
	private double imageIndex2;
	private double imageIndex3;
	private double lockoutLowLimit;
	private double lockoutDelay;
	
	/**
	 * Tare, image and lockout fields keep Java's default 0.0. The name is set to empty so
	 * getChecksumString pads it to eight spaces.
	 */
	public PackInstruction(int number, double berryWeight) {
		this.number = number;
		this.berryWeight = berryWeight;
		this.name = "";
		this.lowLimit = 0.0;
		this.highLimit = 0.0;
	}
	
	/**
	 * Sums the UTF-8 bytes unsigned (0..255); for example "AB" gives 65 + 66 = 131.
	 */
	public Integer generateChecksum(String message) {		
        int chkSum = 0;
        
        for (byte aByte : message.getBytes(StandardCharsets.UTF_8)) {
            chkSum += aByte & 0xFF;
        }
        
        return chkSum;
    }
	
	/**
	 * The name is cut to eight characters and right-padded with spaces, followed by high, low,
	 * tare, berry, lockout low, delay and the three images. A zero lockout low is written as the
	 * literal "0000.000", and the delay uses an eight-digit pattern, so 5.0 gives "00000005".
	 */
	public String getChecksumString() {
		return StringUtils.rightPad(StringUtils.mid(StringUtils.truncate(name,8),0,8),8,' ') + 
				MessageFormats.contentDecimalsFormat.format(highLimit) +
				MessageFormats.contentDecimalsFormat.format(lowLimit) + 
				MessageFormats.contentDecimalsFormat.format(tareWeight) +
				MessageFormats.contentDecimalsFormat.format(berryWeight) +			
				(lockoutLowLimit == 0.0? "0000.000" : 
					MessageFormats.contentDecimalsFormat.format(lockoutLowLimit)) +
				new DecimalFormat("00000000").format(lockoutDelay) +
				MessageFormats.graderNumberFormat.format(imageIndex1) +
				MessageFormats.graderNumberFormat.format(imageIndex2) +
				MessageFormats.graderNumberFormat.format(imageIndex3);
	}
}
