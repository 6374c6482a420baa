/*
 * Tests the grader emulator by feeding it whole frames and checking the replies it records and the
 * state it changes, with no port open except in one test. send builds a frame from a command,
 * grader number, option and payload, and reply reads back the recorded response for that command.
 * One test drives a real serial link through a socat pseudo-terminal pair, so it needs socat and
 * writable /dev links. The last test saves a factory's emulators and reloads them into a new
 * factory. All tests share one temporary home directory set before any of them runs.
 */
package za.co.seltavia.bundle.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fazecast.jSerialComm.SerialPort;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import za.co.uweassist.messaging.client.staff.SaveStaffToRegisterMessage;

/**
 * Emulator protocol, serial connection and saved state on good input.
 */
class GraderEmulatorFaultTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void isolateState() {
        // Runs before any test builds an emulator, so whatever the emulator code resolves against
        // user.home stays in the class's temporary directory.
        System.setProperty("user.home", home.toString());
        GraderEmulator.setFactory(null);
    }

    /** Feeds "*CCCgggoo" + payload + "CHKSUM#" to the emulator and returns the reply recorded for it. */
    static String send(GraderEmulator e, int grader, String cmd, int option, String payload) throws Exception {
        // The frame is '*', the command, the grader padded to three digits, the option padded to
        // two, then the payload; for example LIM, 2, 5 gives "*LIM00205" followed by the payload
        // and "CHKSUM#".
        e.acceptMessageForTest(String.format("*%s%03d%02d%sCHKSUM#", cmd, grader, option, payload));
        return reply(e, cmd);
    }

    /** The reply recorded for the last frame of that command. */
    static String reply(GraderEmulator e, String cmd) {
        Map<String, Object> details = e.getMessageDetails().get(cmd);
        // The "count" entry names the latest message: a count of 3 reads "message3" and takes its
        // "response".
        return (String) ((Map<?, ?>) details.get("message" + details.get("count"))).get("response");
    }

    @Test
    void framesAreReadAfterTheirHeader() throws Exception {
        GraderEmulator e = new GraderEmulator(2);
        assertTrue(send(e, 2, "LIM", 5, "0000.5000001.500").startsWith("*ACK00205"));
        assertTrue(send(e, 2, "LED", 0, "0000000100000250").startsWith("*ACK00238"));
        assertEquals(1, e.getLedStatus());
        assertEquals(250, e.getLedPeriod());
        assertTrue(send(e, 2, "SAV", 2, "0000200000000050").startsWith("*ACK00201"));
        assertEquals(2.0, e.getPendingPackInstructions().get(1).getBerryWeight());
        assertTrue(send(e, 2, "POW", 0, "00000007").startsWith("*ACK00228"));
        assertEquals(7, e.getPower());
        assertTrue(send(e, 2, "DPI", 0, "00000003").startsWith("*ACK00219"));
        assertTrue(send(e, 2, "SCC", 0, "00025000").startsWith("*ACK00227"));

        // TAG swipes a registered tag in, MON swipes it out; UID detects it without registering the header
        StaffMember alice = new StaffMember("AB12CD", "Alice");
        e.getRegisteredStaff().put("AB12CD", alice);
        assertTrue(send(e, 2, "TAG", 0, "00AB12CD").startsWith("*ACK00243"));
        assertTrue(alice.isLoggedIn());
        assertTrue(send(e, 2, "MON", 0, "00AB12CD").startsWith("*ACK00243"));
        assertFalse(alice.isLoggedIn());
        assertTrue(send(e, 2, "UID", 0, "AB12CD0800").startsWith("*UID00200"));
        assertEquals(Set.of("AB12CD"), e.getRegisteredStaff().keySet());
        List<StaffActivity> activities = e.getStaffActivities();
        assertSame(alice, activities.get(activities.size() - 1).getStaffMember());
        // A short tag ends where the six-digit checksum field begins
        e.getRegisteredStaff().put("A1B2C3", new StaffMember("A1B2C3", "Dan"));
        String tag = "*TAG00200A1B2C3";
        // The six checksum digits are the sum of the frame's characters modulo 1000000; here the
        // sum is 852, so "000852#" follows the six-character tag rather than the eight-character
        // padded form used above.
        e.acceptMessageForTest(tag + String.format("%06d", tag.chars().sum() % 1000000) + "#");
        assertTrue(e.getRegisteredStaff().get("A1B2C3").isLoggedIn());

        // File 7 must be stored before RPI recalls it, so the second slot can take its berry
        // weight of 1.5.
        e.putStoredPackInstruction(7, new PackInstruction(7, 1.5));
        // The payload is five three-digit file indices, 001 007 003 004 005, and the test expects
        // them as the displayed indices in the same order.
        assertTrue(send(e, 2, "RPI", 0, "001007003004005").startsWith("*ACK00202"));
        assertArrayEquals(new int[]{1, 7, 3, 4, 5}, e.getCurrentDisplayedFileIndices());
        assertEquals(1.5, e.getPackInstructions().get(1).getBerryWeight());

        // Blank-padded fixed-width fields keep their offsets
        assertTrue(send(e, 2, "TAR", 0, "   0.250   1.500").startsWith("*ACK00223"));
        assertEquals(0.25, e.getPackInstructions().get(0).getTareWeight());
        assertEquals(1.5, e.getPackInstructions().get(0).getBerryWeight());
        send(e, 2, "SSM", 0, "        00000001");
        assertTrue(e.isSimulationRunning());
        // Stops the simulation that the SSM frame started, before the later frames in this test.
        e.stopSimulation();

        // TEL replies keep the 44-character reply layout
        assertEquals(44, send(e, 2, "GLK", 0, "").length());
        assertEquals(44, send(e, 2, "GUK", 0, "00000001").length());
    }

    @Test
    void emulatorProtocol() throws Exception {
        GraderEmulator e = new GraderEmulator(7);
        // Broadcast replies carry the grader's own number
        assertTrue(send(e, 255, "POW", 0, "00000003").startsWith("*ACK00728"));
        // The message class builds the frame itself, and its reply is recorded under USS.
        e.acceptMessageForTest(new SaveStaffToRegisterMessage().setLast6HexDigits("C0FFEE").setStaffName("Carol")
                .setGraderNumber(255).setOption(0).generateMessage());
        assertTrue(reply(e, "USS").startsWith("*ACK00700"));

        // SAV for product 1 sets the scale weight without counting a unit
        send(e, 7, "SAV", 1, "0000050000000010");
        assertEquals(0.5, e.getCurrentWeight());
        assertEquals(0, e.getWasteCount() + Arrays.stream(e.getProductCounts()).sum());

        // LIO state 0 keeps a logged-in member shown, so her next swipe logs her out
        StaffMember alice = new StaffMember("A1A1A1", "Alice");
        e.getRegisteredStaff().put("A1A1A1", alice);
        e.getRegisteredStaff().put("B2B2B2", new StaffMember("B2B2B2", "Bob"));
        // Five entries of 18 characters each: a six-character tag and a name padded to 12. The
        // three unused entries are "000000" followed by blanks, so the list is 90 characters.
        String pairs = "A1A1A1" + StringUtils.rightPad("Alice", 12) + "B2B2B2" + StringUtils.rightPad("Bob", 12)
                + StringUtils.repeat("000000" + StringUtils.repeat(' ', 12), 3);
        // The first LIO frame sends the same list with a different five-character prefix, before
        // the state 0 frame is checked.
        send(e, 7, "LIO", 0, "11000" + pairs);
        assertTrue(send(e, 7, "LIO", 0, "02000" + pairs).startsWith("*ACK00724"));
        assertTrue(e.getLoggedInStaff().contains(alice));
        e.simulateStaffSwipeHex("A1A1A1");
        assertFalse(alice.isLoggedIn());

        // The clock moves the date at midnight
        Method setClock = GraderEmulator.class.getDeclaredMethod("updateGraderTimestamp", LocalTime.class, LocalDate.class);
        setClock.setAccessible(true);
        setClock.invoke(e, LocalTime.of(23, 59, 59), LocalDate.of(2024, 3, 14));
        // Sleeps 2.5 s from one second before midnight, so the clock is past midnight with a
        // margin.
        Thread.sleep(2500);
        String reply = send(e, 7, "POW", 0, "00000003");
        // The date is the six characters that end seven before the end of the reply, in day, month
        // and year digits, and it must show the following day.
        assertEquals("150324", reply.substring(reply.length() - 13, reply.length() - 7));

        // Pack instruction checksums sum the UTF-8 bytes unsigned
        assertEquals(0xC3 + 0xA9, new PackInstruction(1, 0.0).generateChecksum("\u00e9"));
    }

    @Test
    void connection() throws Exception {
        // socat links two pseudo-terminals, so bytes written to /dev/COM41 arrive at /dev/COM40,
        // where the emulators listen.
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/COM40", "pty,raw,echo=0,link=/dev/COM41").start();
        SerialPort server = SerialPort.getCommPort("COM41");
        try {
            // Waits up to 50 × 100 ms = 5 s for socat to create the link.
            for (int i = 0; i < 50 && !Files.exists(Path.of("/dev/COM41")); i++) Thread.sleep(100);
            // Grader 5 of server 1 and of server 2 share one port; disconnecting the first keeps the second
            GraderEmulator first = new GraderEmulator(5), second = new GraderEmulator(5);
            second.setServerNumber(2);
            first.setComPortName("COM40");
            second.setComPortName("COM40");
            // Both emulators open the same port name; after the first disconnects, the second must
            // still receive frames.
            assertTrue(first.connect() && second.connect());
            first.disconnect();
            assertTrue(server.openPort());
            // A POW frame for grader 5, option 00, with payload 00000009, so power should become
            // 9.
            byte[] frame = "*POW0050000000009CHKSUM#".getBytes();
            server.writeBytes(frame, frame.length);
            // Polls for up to 30 × 100 ms = 3 s, because the frame arrives through the port
            // asynchronously.
            for (int i = 0; i < 30 && second.getPower() != 9; i++) Thread.sleep(100);
            assertEquals(9, second.getPower());

            // Reconnecting restarts the clock and the simulations still enabled
            second.setCurrentWeight(1.0);
            second.setSignalStrength(50);
            second.setWeightSimulationEnabled(true);
            second.setSignalStrengthSimulationEnabled(true);
            second.disconnect();
            assertTrue(second.connect());
            LocalTime time = second.getGraderTime();
            double weight = second.getCurrentWeight();
            int signal = second.getSignalStrength();
            // 1.2 s lets the clock and the weight simulation each tick at least once after the
            // reconnect.
            Thread.sleep(1200);
            assertNotEquals(time, second.getGraderTime());
            assertNotEquals(weight, second.getCurrentWeight());
            // The simulated signal strength may wander back to its start, so any change counts
            for (int i = 0; i < 40 && second.getSignalStrength() == signal; i++) Thread.sleep(50);
            assertNotEquals(signal, second.getSignalStrength());
            second.disconnect();
        } finally {
            // Runs even when an assertion fails, so the port is closed and socat does not outlive
            // the test.
            server.closePort();
            socat.destroy();
        }
    }

    @Test
    void stateRoundTrip() throws Exception {
        // A fresh subdirectory, so the defaults loaded and the state saved here do not meet files
        // from other tests.
        System.setProperty("user.home", home.resolve("defaults").toString());
        GraderEmulatorFactory factory = new GraderEmulatorFactory();
        factory.ensureDefaultsLoaded();
        // Default blocks are inclusive: server 1 allows 2..13, server 4 allows 38..49
        assertTrue(factory.isGraderAllowed(1, 13));
        assertFalse(factory.isGraderAllowed(1, 14));
        assertFalse(factory.isGraderAllowed(4, 50));

        // Deleted and cleared pack instructions stay gone after a reload
        GraderEmulator kept = factory.getGraderEmulator(1, 2);
        kept.clearStoredPackInstructions();
        // Files 0, 7 and 999 lie at the low end, in the middle and at the high end of the
        // three-digit index range.
        for (int file : new int[]{0, 7, 999}) kept.putStoredPackInstruction(file, new PackInstruction(file, 1.0));
        // CLS with option 01 and an empty payload must leave grader 4 with no stored instructions
        // after the reload.
        factory.getGraderEmulator(1, 4).acceptMessageForTest("*CLS00401CHKSUM#");
        // A recalled file fills its live slot again after a reload
        GraderEmulator recalled = factory.getGraderEmulator(1, 3);
        // After "Plums   ", the eight-character fields read 0.6, 0.4, 0.0 and 0.5, which the final
        // assertion expects as the high limit, low limit and berry weight.
        recalled.acceptMessageForTest("*XSV00300007Plums   0000.6000000.4000000.0000000.5000000.00000000000000000000000CHKSUM#");
        // Recalls file 007 into slot 0, and fills the other four slots with 998.
        recalled.acceptMessageForTest("*RPI00300007998998998998CHKSUM#");
        GraderEmulatorStateIO.save(factory);
        GraderEmulatorFactory loaded = new GraderEmulatorFactory();
        // load reports true and fills a new factory, so nothing carries over from the first
        // factory's memory.
        assertTrue(GraderEmulatorStateIO.load(loaded));
        assertEquals(Set.of(0, 7, 999), loaded.getGraderEmulator(1, 2).getStoredPackInstructions().keySet());
        assertTrue(loaded.getGraderEmulator(1, 4).getStoredPackInstructions().isEmpty());
        PackInstruction slot = loaded.getGraderEmulator(1, 3).getPackInstructions().get(0);
        assertEquals(List.of("Plums", 0.5, 0.4, 0.6), List.of(slot.getName(), slot.getBerryWeight(), slot.getLowLimit(), slot.getHighLimit()));
    }
}
