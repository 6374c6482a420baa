package za.co.seltavia.bundle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
import com.guicedee.activitymaster.cerialmaster.client.TimedComPortSender;
import com.guicedee.activitymaster.cerialmaster.client.TimedComPortSender.TerminalState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;

import za.co.seltavia.bundle.model.GraderEmulator;
import za.co.uweassist.messaging.client.MessageDefinitions;
import za.co.uweassist.messaging.client.enumerations.ServerCommands;
import za.co.uweassist.messaging.client.graders.OnlineCheck;

/**
 * Grader Management's send path: ONL frames through the COM port sender to an emulated grader
 * across a socat pair (COM30 grader side, COM31 server side).
 */
class GraderSendingTest {

    @Test
    void onlineCheckIsAcknowledgedOrTimesOutAfterItsRetries() throws Exception {
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/COM30", "pty,raw,echo=0,link=/dev/COM31").start();
        GraderEmulator.setFactory(null);
        GraderEmulator grader = new GraderEmulator(2);
        ComPortConnection<?> connection = new ComPortConnection<>(31);
        try {
            for (int i = 0; i < 50 && !Files.exists(Path.of("/dev/COM31")); i++) Thread.sleep(100);
            grader.setComPortName("COM30");
            assertTrue(grader.connect());
            assertTrue(connection.connect());
            TimedComPortSender sender = MultiTimedComPortSender.getInstance().getOrCreateSender(31, null);

            // Emulator replies are spaced 1.2-2.5 s apart per port, hence the 4 s timeouts.
            TimedComPortSender.Result present = sender.enqueuePriority(onlineCheck(2, 4000)).await().atMost(Duration.ofSeconds(30));
            assertEquals(TerminalState.Acknowledged, present.terminalState);
            assertEquals(1, present.attempts);

            TimedComPortSender.Result all = sender.enqueuePriority(onlineCheck(255, 4000)).await().atMost(Duration.ofSeconds(30));
            assertEquals(TerminalState.Acknowledged, all.terminalState);

            TimedComPortSender.Result absent = sender.enqueuePriority(onlineCheck(200, 300)).await().atMost(Duration.ofSeconds(30));
            assertEquals(TerminalState.TimedOut, absent.terminalState);
            assertEquals(3, absent.attempts);
        } finally {
            connection.close();
            grader.disconnect();
            socat.destroy();
        }
    }

    private static OnlineCheck onlineCheck(int graderNumber, int timeout) {
        return MessageDefinitions.getMessageForCommand(ServerCommands.ONL, 1, OnlineCheck.class)
                .setGraderNumber(graderNumber)
                .setAssignedTimeout(timeout)
                .setAssignedRetry(2.0)
                .setAssignedDelay(0);
    }
}
