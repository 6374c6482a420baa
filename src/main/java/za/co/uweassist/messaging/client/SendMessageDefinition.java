package za.co.uweassist.messaging.client;

/**
 * The commands Grader Management can send; MessageDefinitions maps each to its message class.
 */
public enum SendMessageDefinition {
	ONL,
	XSV,
	USS
}
