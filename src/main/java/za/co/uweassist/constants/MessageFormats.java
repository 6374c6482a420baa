package za.co.uweassist.constants;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Number formats of the fixed-width fields in grader frames, always with a '.' separator.
 */
public final class MessageFormats {
	/** Weights and limits: 8 characters, e.g. 1.5 is "0001.500". */
	public static final DecimalFormat contentDecimalsFormat = new DecimalFormat("0000.000", DecimalFormatSymbols.getInstance(Locale.ROOT));
	/** Grader numbers and other 3-digit indices, e.g. 7 is "007". */
	public static final DecimalFormat graderNumberFormat = new DecimalFormat("000", DecimalFormatSymbols.getInstance(Locale.ROOT));

	private MessageFormats() {
	}
}
