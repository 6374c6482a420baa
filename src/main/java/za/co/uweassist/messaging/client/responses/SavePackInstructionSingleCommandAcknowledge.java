package za.co.uweassist.messaging.client.responses;

import za.co.uweassist.messaging.client.abstractions.AcknowledgeMessage;

/**
 * A grader's acknowledgement of a saved pack instruction (XSV): field 1 is the
 * file index, field 2 the file's checksum.
 */
public class SavePackInstructionSingleCommandAcknowledge extends AcknowledgeMessage {
}
