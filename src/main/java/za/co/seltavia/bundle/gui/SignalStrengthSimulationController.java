/*
 * Shows a modeless dialog for watching and steering one grader emulator's simulated signal
 * strength. The constructor builds the widgets and fills them once from the emulator. It then
 * starts a java.util.Timer whose task hands updateControls to the Swing event thread every 100 ms,
 * so the dialog follows changes made elsewhere. User input flows the other way: the checkbox, the
 * Set button and the variation slider each write straight to the emulator. dispose cancels the
 * timer, and both the Close button and the window's close box reach it.
 */
package za.co.seltavia.bundle.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import za.co.seltavia.bundle.model.GraderEmulator;

public class SignalStrengthSimulationController extends JDialog {
    private final GraderEmulator emulator;
    private final Timer refreshTimer;
    /**
     * Used both as the delay before the first refresh and as the period between refreshes.
     */
    private final int refreshInterval = 100; // 100ms refresh rate

    // UI Components
    private JCheckBox enabledCheckBox;
    private JTextField currentStrengthField;
    private JSlider variationSlider;
    // Set while updateControls moves the slider, so the change listener does not echo that move
    // back to the emulator.
    private boolean refreshingSlider;
    private JLabel currentStrengthLabel;
    private JButton setStrengthButton;

    /**
     * The order matters: initComponents must create the widgets before updateControls reads them,
     * and the timer starts last so no tick can run against null fields.
     */
    public SignalStrengthSimulationController(Frame parent, GraderEmulator emulator) {
        // The false argument makes the dialog modeless, so the parent frame stays usable while it
        // is open.
        super(parent, "Signal Strength Simulation - Grader " + emulator.getNumber(), false);
        this.emulator = emulator;

        setSize(400, 300);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setLocationRelativeTo(parent);

        initComponents();

        // Initialize control values
        updateControls();

        // Setup refresh timer
        refreshTimer = new Timer();
        // The task runs on the Timer's own thread, and Swing components belong to the event
        // thread, so each tick only queues updateControls there. If ticks fall behind, fixed-rate
        // scheduling runs them back to back, and each one just queues another refresh.
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                SwingUtilities.invokeLater(() -> updateControls());
            }
        }, refreshInterval, refreshInterval);
    }

    private void initComponents() {
        JPanel mainPanel = new JPanel(new BorderLayout());

        // Control panel
        JPanel controlPanel = new JPanel(new GridLayout(0, 2, 10, 10));
        controlPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Enable simulation
        JLabel enabledLabel = new JLabel("Enable Signal Strength Simulation:");
        enabledCheckBox = new JCheckBox();
        enabledCheckBox.setSelected(emulator.isSignalStrengthSimulationEnabled());
        // updateControls calls setSelected, and that does not fire ActionEvents, so only user
        // clicks reach this listener and no echo guard is needed.
        enabledCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                emulator.setSignalStrengthSimulationEnabled(enabledCheckBox.isSelected());
            }
        });

        // Current signal strength
        JLabel strengthLabel = new JLabel("Current Signal Strength (0-100):");
        currentStrengthLabel = new JLabel(String.valueOf(emulator.getSignalStrength()));

        // Set signal strength
        JLabel setStrengthLabel = new JLabel("Set Signal Strength (0-100):");
        JPanel setStrengthPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        currentStrengthField = new JTextField(10);
        currentStrengthField.setText(String.valueOf(emulator.getSignalStrength()));
        setStrengthButton = new JButton("Set");
        // A non-focusable button does not take focus when clicked, so the text field stays the
        // focus owner and updateControls keeps leaving the typed value alone.
        setStrengthButton.setFocusable(false);
        setStrengthButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // parseInt takes only an optional sign and digits: "50" passes, while "50.5"
                    // or " 50" go to the catch block and the emulator is left unchanged.
                    int strength = Integer.parseInt(currentStrengthField.getText());
                    // Both bounds are inclusive: 0 and 100 are accepted, while -1 or 101 show the
                    // error and return without touching the emulator.
                    if (strength < 0 || strength > 100) {
                        JOptionPane.showMessageDialog(SignalStrengthSimulationController.this,
                                "Signal strength must be between 0 and 100",
                                "Invalid Signal Strength",
                                JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    emulator.setSignalStrength(strength);
                } catch (NumberFormatException ex) {
                    JOptionPane.showMessageDialog(SignalStrengthSimulationController.this,
                            "Invalid signal strength format",
                            "Error",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        setStrengthPanel.add(currentStrengthField);
        setStrengthPanel.add(setStrengthButton);

        // Signal strength variation
        JLabel variationLabel = new JLabel("Signal Strength Variation (%):");
        JPanel variationPanel = new JPanel(new BorderLayout());
        // The slider works in whole percent and the emulator in fractions, and the cast truncates,
        // so a variation of 0.057 starts the slider at 5.
        variationSlider = new JSlider(0, 20, (int)(emulator.getSignalStrengthVariation() * 100));
        variationSlider.setMajorTickSpacing(5);
        variationSlider.setMinorTickSpacing(1);
        variationSlider.setPaintTicks(true);
        variationSlider.setPaintLabels(true);
        variationSlider.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // While the thumb is being dragged getValueIsAdjusting is true, so only the
                // released value is written, e.g. releasing at 7 sets a variation of 0.07.
                if (!variationSlider.getValueIsAdjusting() && !refreshingSlider) {
                    emulator.setSignalStrengthVariation(variationSlider.getValue() / 100.0);
                }
            }
        });
        variationPanel.add(variationSlider, BorderLayout.CENTER);

        // Add components to panel
        controlPanel.add(enabledLabel);
        controlPanel.add(enabledCheckBox);
        controlPanel.add(strengthLabel);
        controlPanel.add(currentStrengthLabel);
        controlPanel.add(setStrengthLabel);
        controlPanel.add(setStrengthPanel);
        controlPanel.add(variationLabel);
        controlPanel.add(variationPanel);

        // Button panel
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        buttonPanel.add(closeButton);

        // Add panels to dialog
        mainPanel.add(controlPanel, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        setContentPane(mainPanel);
    }

    private void updateControls() {
        // Every field is reread each tick, so changes made elsewhere show up here within about one
        // refresh interval.
        enabledCheckBox.setSelected(emulator.isSignalStrengthSimulationEnabled());
        currentStrengthLabel.setText(String.valueOf(emulator.getSignalStrength()));
        // Leave the input field and slider alone while the user is editing them
        if (!currentStrengthField.isFocusOwner()) {
            currentStrengthField.setText(String.valueOf(emulator.getSignalStrength()));
        }
        // setValue clamps to 0 to 20. The change listener ignores this move, so the emulator keeps
        // its own variation.
        if (!variationSlider.getValueIsAdjusting()) {
            refreshingSlider = true;
            variationSlider.setValue((int)(emulator.getSignalStrengthVariation() * 100));
            refreshingSlider = false;
        }
    }

    @Override
    public void dispose() {
        // The thread behind new Timer() is not a daemon, so without this cancel it would keep
        // running and queuing refreshes for a closed dialog.
        refreshTimer.cancel();
        super.dispose();
    }
}
