package za.co.uweassist.messaging.client.responses;

import za.co.uweassist.messaging.client.abstractions.AcknowledgeMessage;

/**
 * A grader's acknowledgement of an online check (ONL).
 */
public class UnitOnlineAcknowledge extends AcknowledgeMessage {
}
