package za.co.uweassist.messaging.client;

import java.util.EnumMap;
import java.util.Map;

import za.co.uweassist.messaging.client.abstractions.TxMessage;
import za.co.uweassist.messaging.client.enumerations.ServerCommands;
import za.co.uweassist.messaging.client.graders.OnlineCheck;
import za.co.uweassist.messaging.client.packinstructions.SavePackInstructionSingleCommand;
import za.co.uweassist.messaging.client.staff.SaveStaffToRegisterMessage;

/**
 * Finds the message class of each grader command.
 */
public final class MessageDefinitions {
	private MessageDefinitions() {
	}

	/**
	 * The commands Grader Management can send, each with its message class.
	 */
	public static Map<SendMessageDefinition, Class<? extends TxMessage<?, ?>>> getSendMessageDefinitions() {
		Map<SendMessageDefinition, Class<? extends TxMessage<?, ?>>> definitions = new EnumMap<>(SendMessageDefinition.class);
		definitions.put(SendMessageDefinition.ONL, OnlineCheck.class);
		definitions.put(SendMessageDefinition.XSV, SavePackInstructionSingleCommand.class);
		definitions.put(SendMessageDefinition.USS, SaveStaffToRegisterMessage.class);
		return definitions;
	}

	/**
	 * A new message for the command, with the given option, as the class expected for it.
	 */
	public static <T extends TxMessage<?, ?>> T getMessageForCommand(ServerCommands command, int option, Class<T> type) {
		TxMessage<?, ?> message = switch (command) {
			case ONL -> new OnlineCheck();
			case XSV -> new SavePackInstructionSingleCommand();
			case USS -> new SaveStaffToRegisterMessage();
		};
		message.setOption(option);
		return type.cast(message);
	}
}
