package za.co.seltavia.bundle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.guicedee.client.IGuiceContext;

import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Arrays;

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
        System.setProperty("user.home", home.toString());
        BootUWE.main(new String[0]);

        assertTrue(IGuiceContext.instance().getLoadingFinished().succeeded());
        TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
        assertEquals(1, icons.length);
        MenuItem serverSimulation = icons[0].getPopupMenu().getItem(1);
        assertEquals("Server Simulation", serverSimulation.getLabel());
        SwingUtilities.invokeAndWait(() -> {
            for (ActionListener listener : serverSimulation.getActionListeners()) {
                listener.actionPerformed(new ActionEvent(serverSimulation, ActionEvent.ACTION_PERFORMED, ""));
            }
        });
        SwingUtilities.invokeAndWait(() -> { });

        GraderEmulatorGUI gui = (GraderEmulatorGUI) Arrays.stream(Frame.getFrames())
                .filter(f -> f instanceof GraderEmulatorGUI && f.isVisible()).findFirst().orElseThrow();
        Field injected = GraderEmulatorGUI.class.getDeclaredField("cerialMasterService");
        injected.setAccessible(true);
        assertNotNull(injected.get(gui));
    }
}
