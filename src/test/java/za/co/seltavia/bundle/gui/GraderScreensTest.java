/*
 * Drives the simulation and management windows on the Swing event thread, reaching private fields
 * by reflection and buttons by their label text. user.home points at a temporary directory for the
 * whole class. The management test also needs socat and the injector's database. Helpers at the
 * end poll for log text and dialogs, and rethrow failures raised inside event-thread blocks.
 */
package za.co.seltavia.bundle.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.client.IGuiceContext;

import org.hibernate.reactive.mutiny.Mutiny;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import za.co.seltavia.bundle.gui.grader.GraderManagementGUI;
import za.co.seltavia.bundle.model.GraderEmulator;
import za.co.seltavia.bundle.model.GraderEmulatorFactory;
import za.co.seltavia.bundle.model.StaffMember;
import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.graders.Server;
import za.co.uweassist.client.graders.ServerProperties;
import za.co.uweassist.server.services.IFarmService;

/**
 * Server Simulation and Grader Management screens: the rules their jobs rest on. Runs under a
 * display.
 */
class GraderScreensTest {

    @TempDir
    static Path home;
    /**
     * This is read at class load, before pointHomeAtTemp changes the property, so restoreHome can
     * put the original back.
     */
    static final String realHome = System.getProperty("user.home");

    @BeforeAll
    static void pointHomeAtTemp() {
        System.setProperty("user.home", home.toString());
    }

    @AfterAll
    static void restoreHome() {
        System.setProperty("user.home", realHome);
    }

    /**
     * Graders 7 and 8 are created on server 3 with a table update after each. The selector at
     * index 2 must then hold exactly 2 entries, so the second update does not list grader 7 again.
     */
    @Test
    void emulatorWindowListsEachGraderOnceAndTakesAnyLogRecord() throws Throwable {
        onEdt(() -> {
            GraderEmulatorGUI gui = new GraderEmulatorGUI();
            try {
                // The window's own factory is used, so the graders made here are the ones
                // updateGraderTable reads.
                GraderEmulatorFactory factory = (GraderEmulatorFactory) field(gui, "factory");
                factory.createGraderEmulator(3, 7, "COM93");
                gui.updateGraderTable(3);
                factory.createGraderEmulator(3, 8, "COM93");
                gui.updateGraderTable(3);
                JComboBox<?> combo = ((JComboBox<?>[]) field(gui, "previewGraderSelectors"))[2];
                assertEquals(2, combo.getItemCount());
                // A record with a throwable and no text reaches the window's log handler
                Logger.getLogger("test").log(Level.WARNING, null, new IllegalStateException());
            } finally {
                gui.dispose();
            }
        });
    }

    /**
     * Rows 0 and 2 must stay selected across Refresh with Remove enabled. Row 2 (A00003) is then
     * chosen, and while the confirm dialog is open A00001 leaves the register and the table is
     * rebuilt. Yes must remove A00003, so only A00002 remains.
     */
    @Test
    void statusViewerKeepsStaffSelectionAndRemovesTheStaffChosen() throws Throwable {
        GraderEmulator emulator = new GraderEmulator(5);
        for (String hex : List.of("A00001", "A00002", "A00003")) {
            emulator.getRegisteredStaff().put(hex, new StaffMember(hex, "Staff " + hex));
        }
        GraderStatusViewer[] viewer = new GraderStatusViewer[1];
        try {
            onEdt(() -> {
                viewer[0] = new GraderStatusViewer(null, emulator);
                JTable table = (JTable) field(viewer[0], "staffRegisterTable");
                table.setRowSelectionInterval(0, 0);
                table.addRowSelectionInterval(2, 2);
                button(viewer[0], "Refresh").doClick();
                assertArrayEquals(new int[]{0, 2}, table.getSelectedRows());
                assertTrue(button(viewer[0], "Remove Selected").isEnabled());
                table.setRowSelectionInterval(2, 2);
            });
            // The register changes and the table is rebuilt while the confirm dialog is open
            SwingUtilities.invokeLater(() -> button(viewer[0], "Remove Selected").doClick());
            // The Remove click was queued with invokeLater rather than onEdt, so this thread stays
            // free to find the confirm dialog and answer it.
            JDialog confirm = dialog("Confirm Remove");
            onEdt(() -> {
                emulator.removeRegisteredStaff("A00001");
                button(viewer[0], "Refresh").doClick();
                button(confirm, "Yes").doClick();
            });
            // This check is a later event-thread task, so the Remove action, resumed by Yes, has
            // acted before the register is read.
            onEdt(() -> assertEquals(Set.of("A00002"), emulator.getRegisteredStaff().keySet()));
        } finally {
            onEdt(() -> viewer[0].dispose());
        }
    }

    /**
     * The simulation dialogs leave a variation set elsewhere alone on refresh, and every grader
     * dialog is disposed, its timer with it, when closed from the window's title bar.
     */
    @Test
    void graderDialogsKeepTheEmulatorsVariationAndDisposeOnClose() throws Throwable {
        GraderEmulator emulator = new GraderEmulator(6);
        List<JDialog> dialogs = new ArrayList<>();
        onEdt(() -> {
            dialogs.addAll(List.of(new GraderStatusViewer(null, emulator), new MessageHistoryViewer(null, emulator),
                    new WeightSimulationController(null, emulator), new SignalStrengthSimulationController(null, emulator)));
            dialogs.forEach(d -> d.setVisible(true));
            // The variations are changed from outside the dialogs after they open; the dialogs'
            // refreshes must not write their own control values back over them.
            emulator.setWeightVariation(0.075);
            emulator.setSignalStrengthVariation(0.25);
        });
        // This pause gives the dialogs' timers time to run before the values are read back.
        Thread.sleep(400);
        onEdt(() -> {
            assertEquals(List.of(0.075, 0.25), List.of(emulator.getWeightVariation(), emulator.getSignalStrengthVariation()));
            for (JDialog d : dialogs) {
                // WINDOW_CLOSING stands in for a title-bar close. Afterwards each dialog must no
                // longer be displayable, which means it was disposed, and a failure names the
                // dialog by its title.
                d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
                assertFalse(d.isDisplayable(), d.getTitle());
            }
        });
    }

    /**
     * Loads the one stored farm, then sends to graders 5 and 6 of a server whose Default Parameters
     * say retry 0 and timeout 1500 ms, over a socat pair whose other end holds emulated grader 6
     * alone, then selects another server: grader 6 acknowledges, the send to grader 5 is written
     * once, and the defaults then show the other server's COM port, delay, retry and timeout.
     * Last it uploads a farm state file.
     */
    @Test
    @SuppressWarnings("unchecked")
    void managementSendsWithDefaultParametersAndFollowsNewServer() throws Throwable {
        // socat links two pseudo-terminals as /dev/COM93 and /dev/COM193, so what the window
        // writes on port 93 reaches the emulator on 193, and its replies come back.
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/COM93", "pty,raw,echo=0,link=/dev/COM193").start();
        GraderManagementGUI[] gui = new GraderManagementGUI[1];
        GraderEmulator grader = new GraderEmulator(6);
        try {
            // Waits up to 5 seconds (50 x 100 ms) for socat to create the link before the emulator
            // opens it.
            for (int i = 0; i < 50 && !Files.exists(Path.of("/dev/COM193")); i++) Thread.sleep(100);
            grader.setComPortName("COM193");
            assertTrue(grader.connect());
            Farm<?> farm = new Farm<>();
            farm.setName("Screen Farm");
            // Farms, sheds and servers are deleted child-first and one farm is stored, so the
            // window's load reports exactly 1 farm. await blocks until the transaction commits.
            IGuiceContext.get(Mutiny.SessionFactory.class).withTransaction(s -> s.createMutationQuery("delete from Server").executeUpdate()
                    .chain(() -> s.createMutationQuery("delete from PackingShed").executeUpdate())
                    .chain(() -> s.createMutationQuery("delete from Farm").executeUpdate())
                    .chain(() -> IGuiceContext.get(IFarmService.class).updateCache(s, UUID.randomUUID(), farm, null, null)))
                    .await().indefinitely();
            onEdt(() -> gui[0] = new GraderManagementGUI());
            JTextArea log = (JTextArea) field(gui[0], "logArea");
            // Farm loading refills the server list when it ends, so the test servers go in after.
            awaitLog(log, "Loaded 1 farms");
            gui[0].showGUI();
            // server makes these servers 1 and 2. Their delay, retry and timeout all differ, so
            // the later check shows which server the defaults came from.
            Server first = server(93, 100, 0.0, 1500), second = server(94, 50, 1.0, 300);
            second.setConnection(new ComPortConnection<>(94));
            onEdt(() -> {
                ((Map<String, Server>) field(gui[0], "serversMap")).putAll(Map.of("Test 93", first, "Test 94", second));
                JComboBox<String> servers = (JComboBox<String>) field(gui[0], "serverSelector");
                servers.addItem("Test 93");
                servers.addItem("Test 94");
                servers.setSelectedItem("Test 93");
                button(gui[0], "Open Port").doClick();
                assertTrue(first.valid(), "COM93 did not open");
                ((JList<String>) field(gui[0], "graderSelector")).setSelectionInterval(4, 5);
                button(gui[0], "Send Command").doClick();
            });
            // With retry 0, grader 6 acknowledges on the first attempt and grader 5 times out
            // after one 1500 ms attempt. awaitLog allows 30 seconds for each line.
            awaitLog(log, "state=Acknowledged, attempts=1");
            awaitLog(log, "state=TimedOut, attempts=1");
            onEdt(() -> {
                ((JComboBox<String>) field(gui[0], "serverSelector")).setSelectedItem("Test 94");
                Map<String, JComponent> inputs = (Map<String, JComponent>) field(gui[0], "fieldInputs");
                // The defaults must now be the second server's port, delay, retry and timeout: 94,
                // 50, 1.0 and 300.
                assertEquals(List.of(94, 50, 1.0, 300), List.of("comPort", "assignedDelay", "assignedRetry", "assignedTimeout")
                        .stream().map(k -> ((JSpinner) inputs.get(k)).getValue()).toList());
            });
            // An upload from a frame that is not in management mode reports success and keeps running
            Path json = Files.writeString(home.resolve("farm.json"), "{\"id\":\"" + UUID.randomUUID() + "\",\"name\":\"Uploaded Farm\"}");
            // The click is queued rather than run through onEdt, so this thread stays free to work
            // the file chooser.
            SwingUtilities.invokeLater(() -> button(gui[0], "Upload Farm State JSON").doClick());
            JFileChooser chooser = (JFileChooser) dialog("Select Farm State JSON File").getContentPane().getComponent(0);
            onEdt(() -> {
                chooser.setSelectedFile(json.toFile());
                chooser.approveSelection();
            });
            awaitLog(log, "Farm State Saved");
        } finally {
            // The port is closed before the window is disposed, and only if the window was built;
            // the emulator and socat are stopped in any case.
            if (gui[0] != null) onEdt(() -> { button(gui[0], "Close Port").doClick(); gui[0].dispose(); });
            grader.disconnect();
            socat.destroy();
        }
    }

    /**
     * Builds a server with no shed; its number is the port minus 92, e.g. port 93 gives server 1.
     */
    static Server server(int comPort, int delay, double retry, int timeout) {
        ServerProperties properties = new ServerProperties();
        properties.setGeneralMessageDelay(delay);
        properties.setGeneralMessageRetry(retry);
        properties.setGeneralMessageTimeout(timeout);
        Server server = new Server();
        server.setServerNumber(comPort - 92);
        server.setComPort(comPort);
        server.setProperties(properties);
        return server;
    }

    /**
     * Polls every 100 ms for up to 30 seconds. The failure message is the whole log, so a timeout
     * shows what did arrive.
     */
    static void awaitLog(JTextArea log, String text) throws InterruptedException {
        for (int i = 0; i < 300 && !log.getText().contains(text); i++) Thread.sleep(100);
        assertTrue(log.getText().contains(text), log.getText());
    }

    /**
     * Scans all windows for up to about 5 seconds and returns the first showing JDialog whose
     * title matches exactly; the sleep sits in the loop update, so it follows each scan.
     */
    static JDialog dialog(String title) throws InterruptedException {
        for (int i = 0; i < 50; i++, Thread.sleep(100)) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog d && d.isShowing() && title.equals(d.getTitle())) return d;
            }
        }
        throw new AssertionError("No dialog " + title);
    }

    /**
     * Runs the body on the event thread and waits for it. A throwable raised there is kept and
     * rethrown on the calling thread, so an assertion inside fails the test.
     */
    static void onEdt(Executable body) throws Throwable {
        Throwable[] failure = new Throwable[1];
        SwingUtilities.invokeAndWait(() -> {
            try { body.execute(); } catch (Throwable t) { failure[0] = t; }
        });
        if (failure[0] != null) throw failure[0];
    }

    /**
     * Looks only at fields declared on the owner's own class, so a field inherited from a
     * superclass throws NoSuchFieldException.
     */
    static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Depth-first search by exact label, where the first match wins. Null means no match, and then
     * the caller's doClick throws. A match inside a child container is searched for twice, once to
     * test and once to return.
     */
    static JButton button(Container parent, String text) {
        for (Component c : parent.getComponents()) {
            if (c instanceof JButton b && text.equals(b.getText())) return b;
            if (c instanceof Container k && button(k, text) != null) return button(k, text);
        }
        return null;
    }
}
