package za.co.seltavia.bundle.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Well-formed frames for the commands that read their payload after the "CCCgggoo" header.
 */
class GraderEmulatorFrameTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void isolateState() {
        System.setProperty("user.home", home.toString());
        GraderEmulator.setFactory(null);
    }

    /** Feeds "*CCCgggoo" + payload + "CHKSUM#" to the emulator and returns the reply recorded for it. */
    static String send(GraderEmulator e, int grader, String cmd, int option, String payload) throws Exception {
        e.acceptMessageForTest(String.format("*%s%03d%02d%sCHKSUM#", cmd, grader, option, payload));
        return reply(e, cmd);
    }

    /** The reply recorded for the last frame of that command. */
    static String reply(GraderEmulator e, String cmd) {
        Map<String, Object> details = e.getMessageDetails().get(cmd);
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

        e.putStoredPackInstruction(7, new PackInstruction(7, 1.5));
        assertTrue(send(e, 2, "RPI", 0, "001007003004005").startsWith("*ACK00202"));
        assertArrayEquals(new int[]{1, 7, 3, 4, 5}, e.getCurrentDisplayedFileIndices());
        assertEquals(1.5, e.getPackInstructions().get(1).getBerryWeight());

        // Blank-padded fixed-width fields keep their offsets
        assertTrue(send(e, 2, "TAR", 0, "   0.250   1.500").startsWith("*ACK00223"));
        assertEquals(0.25, e.getPackInstructions().get(0).getTareWeight());
        assertEquals(1.5, e.getPackInstructions().get(0).getBerryWeight());
        send(e, 2, "SSM", 0, "        00000001");
        assertTrue(e.isSimulationRunning());
        e.stopSimulation();

        // TEL replies keep the 44-character reply layout
        assertEquals(44, send(e, 2, "GLK", 0, "").length());
        assertEquals(44, send(e, 2, "GUK", 0, "00000001").length());
    }
}
