/*
 * Starts the tray launcher with a temporary home directory. It then checks the tray menu's labels
 * and that firing the Server Simulation item opens a visible emulator window. The item's listeners
 * are called directly on the event thread with a made-up ACTION_PERFORMED event.
 */
package za.co.seltavia.bundle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import za.co.seltavia.bundle.gui.GraderEmulatorGUI;

/**
 * The tray launcher under a display with a tray host (CI runs trayer on Xvfb).
 */
class BootUWETest {

    @Test
    void trayOpensServerSimulationFromTheInjector(@TempDir Path home) throws Exception {
        // This is set before main runs, so anything it reads or writes under user.home uses the
        // temporary directory.
        System.setProperty("user.home", home.toString());
        BootUWE.main(new String[0]);

        TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
        assertEquals(1, icons.length);
        PopupMenu menu = icons[0].getPopupMenu();
        assertEquals(List.of("Grader Management", "Server Simulation", "-", "Shutdown"),
                IntStream.range(0, menu.getItemCount()).mapToObj(i -> menu.getItem(i).getLabel()).toList());
        // Index 1 is Server Simulation, in the label order asserted just above.
        MenuItem serverSimulation = menu.getItem(1);
        SwingUtilities.invokeAndWait(() -> {
            for (ActionListener listener : serverSimulation.getActionListeners()) {
                listener.actionPerformed(new ActionEvent(serverSimulation, ActionEvent.ACTION_PERFORMED, ""));
            }
        });
        // An empty task queued after the action lets work that the action queued on the event
        // thread run before the frames are checked.
        SwingUtilities.invokeAndWait(() -> { });

        assertTrue(Arrays.stream(Frame.getFrames()).anyMatch(f -> f instanceof GraderEmulatorGUI && f.isVisible()));
    }
}
