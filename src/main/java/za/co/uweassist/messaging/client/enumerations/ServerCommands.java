package za.co.uweassist.messaging.client.enumerations;

/**
 * Command codes the server sends to graders, as written in a frame's header.
 */
public enum ServerCommands {
	/** Online check; the grader sets its clock. */
	ONL,
	/** Save one pack instruction file. */
	XSV,
	/** Save a staff member to the grader's register. */
	USS
}
