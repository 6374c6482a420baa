/*
 * Shows a modeless dialog for watching and steering one grader emulator's simulated weight. The
 * constructor builds the widgets and fills them once from the emulator. It then starts a
 * java.util.Timer whose task hands updateControls to the Swing event thread every 100 ms, so the
 * dialog follows changes made elsewhere. Weights are shown with three decimals and a '.'
 * separator, and typed input is parsed back with Double.parseDouble. The checkbox, the Set button
 * and the variation slider write straight to the emulator, and dispose stops the timer when the
 * dialog closes.
 */
package za.co.seltavia.bundle.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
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

public class WeightSimulationController extends JDialog {
    private final GraderEmulator emulator;
    private final Timer refreshTimer;
    /**
     * Used both as the delay before the first refresh and as the period between refreshes.
     */
    private final int refreshInterval = 100; // 100ms refresh rate

    // UI Components
    private JCheckBox enabledCheckBox;
    private JTextField currentWeightField;
    private JSlider variationSlider;
    // Set while updateControls moves the slider, so the change listener does not echo that move
    // back to the emulator.
    private boolean refreshingSlider;
    private JLabel currentWeightLabel;
    private JButton setWeightButton;

    /**
     * The order matters: initComponents must create the widgets before updateControls reads them,
     * and the timer starts last so no tick can run against null fields.
     */
    public WeightSimulationController(Frame parent, GraderEmulator emulator) {
        // The false argument makes the dialog modeless, so the parent frame stays usable while it
        // is open.
        super(parent, "Weight Simulation - Grader " + emulator.getNumber(), false);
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
        JLabel enabledLabel = new JLabel("Enable Weight Simulation:");
        enabledCheckBox = new JCheckBox();
        enabledCheckBox.setSelected(emulator.isWeightSimulationEnabled());
        // updateControls calls setSelected, and that does not fire ActionEvents, so only user
        // clicks reach this listener and no echo guard is needed.
        enabledCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                emulator.setWeightSimulationEnabled(enabledCheckBox.isSelected());
            }
        });

        // Current weight
        JLabel weightLabel = new JLabel("Current Weight (kg):");
        // "#0.000" always gives three decimals and at least one integer digit, e.g. 12.5 shows as
        // 12.500 and 0.0421 as 0.042. Locale.ROOT keeps the '.' that parseDouble below expects.
        currentWeightLabel = new JLabel(new DecimalFormat("#0.000", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(emulator.getCurrentWeight()));

        // Set weight
        JLabel setWeightLabel = new JLabel("Set Weight (kg):");
        JPanel setWeightPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        currentWeightField = new JTextField(10);
        // Uses the same pattern and symbols as the label, so a value left untouched parses back to
        // what is displayed, e.g. 2.0 shows as 2.000.
        currentWeightField.setText(new DecimalFormat("#0.000", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(emulator.getCurrentWeight()));
        setWeightButton = new JButton("Set");
        // A non-focusable button does not take focus when clicked, so the text field stays the
        // focus owner and updateControls keeps leaving the typed value alone.
        setWeightButton.setFocusable(false);
        setWeightButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // parseDouble ignores surrounding whitespace and accepts forms such as "12.5"
                    // or "1e3". Text like "12,5" or "abc" goes to the catch block, and the
                    // emulator is left unchanged.
                    double weight = Double.parseDouble(currentWeightField.getText());
                    // Only negatives are rejected here: 0 is accepted, and there is no upper
                    // limit, so -0.5 shows the error while 250 is passed on.
                    if (weight < 0) {
                        JOptionPane.showMessageDialog(WeightSimulationController.this,
                                "Weight cannot be negative",
                                "Invalid Weight",
                                JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    emulator.setCurrentWeight(weight);
                } catch (NumberFormatException ex) {
                    JOptionPane.showMessageDialog(WeightSimulationController.this,
                            "Invalid weight format",
                            "Error",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        setWeightPanel.add(currentWeightField);
        setWeightPanel.add(setWeightButton);

        // Weight variation
        JLabel variationLabel = new JLabel("Weight Variation (%):");
        JPanel variationPanel = new JPanel(new BorderLayout());
        // The slider works in whole percent and the emulator in fractions, and the cast truncates,
        // so a variation of 0.057 starts the slider at 5.
        variationSlider = new JSlider(0, 20, (int)(emulator.getWeightVariation() * 100));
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
                    emulator.setWeightVariation(variationSlider.getValue() / 100.0);
                }
            }
        });
        variationPanel.add(variationSlider, BorderLayout.CENTER);

        // Add components to panel
        controlPanel.add(enabledLabel);
        controlPanel.add(enabledCheckBox);
        controlPanel.add(weightLabel);
        controlPanel.add(currentWeightLabel);
        controlPanel.add(setWeightLabel);
        controlPanel.add(setWeightPanel);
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
        enabledCheckBox.setSelected(emulator.isWeightSimulationEnabled());
        // A new formatter is built on each call, which is at most once per tick, because
        // updateControls runs only from the constructor and the timer.
        currentWeightLabel.setText(new DecimalFormat("#0.000", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(emulator.getCurrentWeight()));
        // Leave the input field and slider alone while the user is editing them
        if (!currentWeightField.isFocusOwner()) {
            currentWeightField.setText(new DecimalFormat("#0.000", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(emulator.getCurrentWeight()));
        }
        if (!variationSlider.getValueIsAdjusting()) {
            // setValue clamps into 0 to 20. The change listener ignores this move, so the emulator
            // keeps its own variation.
            refreshingSlider = true;
            variationSlider.setValue((int)(emulator.getWeightVariation() * 100));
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
