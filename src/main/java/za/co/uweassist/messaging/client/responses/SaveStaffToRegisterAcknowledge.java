package za.co.uweassist.messaging.client.responses;

import za.co.uweassist.messaging.client.abstractions.AcknowledgeMessage;

/**
 * A grader's acknowledgement of a staff member saved to the register (USS).
 */
public class SaveStaffToRegisterAcknowledge extends AcknowledgeMessage {
}
