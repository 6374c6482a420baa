package za.co.seltavia.bundle.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import za.co.seltavia.bundle.model.GraderEmulator;
import za.co.seltavia.bundle.model.PackInstruction;
import za.co.seltavia.bundle.model.StaffMember;

/**
 * Dialog for viewing the status of a grader emulator.
 * This class displays detailed information about a grader emulator, including basic information,
 * pack instructions, pending pack instructions, waste instruction, and registered staff.
 * 
 * The display is organized into tabs:
 * <ul>
 *   <li>Pack Instructions - Shows both current and pending pack instructions in a split pane</li>
 *   <li>Registered Instructions - Shows all stored pack instructions</li>
 *   <li>Staff Register - Allows managing registered staff members</li>
 * </ul>
 * 
 * The status is refreshed automatically every second, and can also be refreshed manually
 * by clicking the "Refresh" button.
 */
public class GraderStatusViewer extends JDialog {
    
    // Event staff slots (front-end for event array)
    private JLabel[] staffSlotLabels = new JLabel[5];
    /**
     * Both arrays have five entries to match the five slots built in initComponents and the loop
     * bound in updateStatus. All three must change together.
     */
    private JButton[] staffSlotRemoveButtons = new JButton[5];
    
    // Registered staff (up to 999 entries) displayed in a read-only table with Name
    private JTable staffRegisterTable;
    private DefaultTableModel staffRegisterModel;
    
    private final GraderEmulator emulator;
    private final Timer refreshTimer;
    private final int refreshInterval = 1000; // Update every second
    
    // Pack instructions table
    private JTable packInstructionsTable;
    private DefaultTableModel packInstructionsModel;
    
    // Pending pack instructions table
    private JTable pendingPackInstructionsTable;
    private DefaultTableModel pendingPackInstructionsModel;
    
    // Registered instructions table
    private JTable registeredInstructionsTable;
    private DefaultTableModel registeredInstructionsModel;
    
    // Waste instruction label
    private JLabel wasteInstructionLabel;
    
    // Labels for basic information
    private JLabel pendingUpdateLabel;
    private JLabel graderNumberLabel;
    private JLabel serverNumberLabel;
    private JLabel comPortLabel;
    private JLabel connectedLabel;
    private JLabel powerLabel;
    private JLabel ledStatusLabel;
    private JLabel ledPeriodLabel;

    /**
     * Creates a new grader status viewer dialog.
     * 
     * @param parent the parent frame
     * @param emulator the grader emulator to display status for
     */
    public GraderStatusViewer(Frame parent, GraderEmulator emulator) {
        // Modeless dialog, so the main window stays usable while it is open. The title reads
        // emulator.getNumber() before the field is assigned, so a null emulator fails here.
        super(parent, "Grader Status - Grader " + emulator.getNumber(), false);
        this.emulator = emulator;

        setSize(600, 500);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setLocationRelativeTo(parent);

        initComponents();
        // Fills the labels at once so the dialog does not sit blank until the first timer tick one
        // second later. initComponents must run first, or the labels are still null.
        updateStatus();
        
        // Start refresh timer
        refreshTimer = new Timer();
        // new Timer() starts a non-daemon background thread. It keeps running until dispose()
        // cancels it.
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The timer thread is not the Swing event thread. The labels and table models are
                // only touched inside invokeLater.
                SwingUtilities.invokeLater(() -> updateStatus());
            }
        }, refreshInterval, refreshInterval);
    }

    /**
     * Initializes the dialog's components.
     */
    private void initComponents() {
        JPanel mainPanel = new JPanel(new BorderLayout());

        // Create basic information panel
        JPanel basicInfoPanel = new JPanel(new GridLayout(0, 2, 10, 5));
        basicInfoPanel.setBorder(BorderFactory.createTitledBorder("Basic Information"));

        graderNumberLabel = new JLabel("Grader Number: ");
        serverNumberLabel = new JLabel("Server Number: ");
        comPortLabel = new JLabel("COM Port: ");
        connectedLabel = new JLabel("Connected: ");
        pendingUpdateLabel = new JLabel("Pending Update: ");
        powerLabel = new JLabel("RF Power: ");
        ledStatusLabel = new JLabel("LED Status: ");
        ledPeriodLabel = new JLabel("LED Period: ");

        basicInfoPanel.add(graderNumberLabel);
        basicInfoPanel.add(serverNumberLabel);
        basicInfoPanel.add(comPortLabel);
        basicInfoPanel.add(connectedLabel);
        basicInfoPanel.add(pendingUpdateLabel);
        basicInfoPanel.add(powerLabel);
        basicInfoPanel.add(ledStatusLabel);
        basicInfoPanel.add(ledPeriodLabel);

        // Create pack instructions tables panel
        JPanel packInstructionsPanel = new JPanel(new BorderLayout());
        packInstructionsPanel.setBorder(BorderFactory.createTitledBorder("Current Pack Instructions"));

        // Create table model for pack instructions
        String[] columnNames = {"Number", "Name", "Low Limit", "High Limit", "Kilo Kg"};
        // Number, Name, Low Limit, High Limit, Kilo Kg. The same columns are reused for the
        // pending and registered tables. The row arrays in updateStatus must keep this order.
        packInstructionsModel = new DefaultTableModel(columnNames, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false; // Make cells non-editable
            }
        };

        packInstructionsTable = new JTable(packInstructionsModel);
        JScrollPane packInstructionsScrollPane = new JScrollPane(packInstructionsTable);

        packInstructionsPanel.add(packInstructionsScrollPane, BorderLayout.CENTER);

        // Create pending pack instructions table
        JPanel pendingPackInstructionsPanel = new JPanel(new BorderLayout());
        pendingPackInstructionsPanel.setBorder(BorderFactory.createTitledBorder("Pending Pack Instructions"));

        // Create table model for pending pack instructions
        pendingPackInstructionsModel = new DefaultTableModel(columnNames, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false; // Make cells non-editable
            }
        };

        pendingPackInstructionsTable = new JTable(pendingPackInstructionsModel);
        JScrollPane pendingPackInstructionsScrollPane = new JScrollPane(pendingPackInstructionsTable);

        pendingPackInstructionsPanel.add(pendingPackInstructionsScrollPane, BorderLayout.CENTER);

        // Create waste instruction panel
        JPanel wasteInstructionPanel = new JPanel(new BorderLayout());
        wasteInstructionPanel.setBorder(BorderFactory.createTitledBorder("Waste Instruction"));

        wasteInstructionLabel = new JLabel("Waste Kilo Kg: ");
        wasteInstructionPanel.add(wasteInstructionLabel, BorderLayout.CENTER);

        // Create button panel
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton refreshButton = new JButton("Refresh");
        refreshButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateStatus();
            }
        });

        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        buttonPanel.add(refreshButton);
        buttonPanel.add(closeButton);

        // Create a split pane for the tables
        JSplitPane packInstructionsSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, 
                packInstructionsPanel, pendingPackInstructionsPanel);
        packInstructionsSplitPane.setResizeWeight(0.5); // Equal space for both tables

        // Staff display panel with 5 slots
        JPanel staffDisplayPanel = new JPanel(new GridLayout(1, 5, 5, 5));
        staffDisplayPanel.setBorder(BorderFactory.createTitledBorder("Current Staff (Event Array)"));
        // idx is a final copy of i. Each remove button then removes its own slot position rather
        // than the last loop value.
        for (int i = 0; i < 5; i++) {
            JPanel slotPanel = new JPanel(new BorderLayout());
            staffSlotLabels[i] = new JLabel("-", SwingConstants.CENTER);
            staffSlotLabels[i].setBorder(BorderFactory.createEtchedBorder());
            staffSlotLabels[i].setPreferredSize(new Dimension(100, 30));
            JButton removeButton = new JButton("x");
            removeButton.setMargin(new Insets(1, 4, 1, 4));
            final int idx = i;
            removeButton.addActionListener(e -> {
                // Any error from the emulator is dropped. The refresh still runs, so the slots
                // show whatever the queue now holds.
                try { emulator.removeUidEventAt(idx); } catch (Throwable ignored) {}
                updateStatus();
            });
            staffSlotRemoveButtons[i] = removeButton;
            slotPanel.add(staffSlotLabels[i], BorderLayout.CENTER);
            slotPanel.add(removeButton, BorderLayout.EAST);
            staffDisplayPanel.add(slotPanel);
        }

        // Staff register table (registered staff)
        JPanel staffRegisterPanel = new JPanel(new BorderLayout());
        staffRegisterPanel.setBorder(BorderFactory.createTitledBorder("Registered Staff"));
        // The first column is the key later passed to removeRegisteredStaff. Its text must stay
        // exactly as the emulator's map key.
        staffRegisterModel = new DefaultTableModel(new String[]{"Hex (last 6)", "Name"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) { return false; }
        };
        staffRegisterTable = new JTable(staffRegisterModel);
        staffRegisterTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        staffRegisterPanel.add(new JScrollPane(staffRegisterTable), BorderLayout.CENTER);

        // Buttons: remove selected staff
        JPanel staffRegisterButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton removeStaffButton = new JButton("Remove Selected");
        // Starts disabled. The selection listener below turns it on only while at least one row is
        // selected.
        removeStaffButton.setEnabled(false);
        removeStaffButton.addActionListener(e -> {
            int[] sel = staffRegisterTable.getSelectedRows();
            if (sel == null || sel.length == 0) {
                JOptionPane.showMessageDialog(this, "No staff selected.", "Remove Staff", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            // The keys are read before the confirm dialog: refresh ticks rebuild the table while it
            // is open, so the selected indices may point at other rows by the time it closes.
            // Selected indices are view positions. Converting them keeps the right key if a
            // sorter or filter is ever put on this table.
            Object[] keys = java.util.Arrays.stream(sel)
                    .mapToObj(r -> staffRegisterModel.getValueAt(staffRegisterTable.convertRowIndexToModel(r), 0)).toArray();
            int confirm = JOptionPane.showConfirmDialog(this,
                    "Remove " + sel.length + " selected staff from register?",
                    "Confirm Remove", JOptionPane.YES_NO_OPTION);
            if (confirm != JOptionPane.YES_OPTION) return;
            for (Object hexObj : keys) {
                // Rows whose key cell is null are skipped, not passed to the emulator.
                if (hexObj != null) {
                    try { emulator.removeRegisteredStaff(hexObj.toString()); } catch (Throwable ignored) {}
                }
            }
            updateStatus();
        });
        staffRegisterTable.getSelectionModel().addListSelectionListener(ev ->
                removeStaffButton.setEnabled(staffRegisterTable.getSelectedRowCount() > 0));
        staffRegisterButtons.add(removeStaffButton);

        staffRegisterPanel.add(staffRegisterButtons, BorderLayout.SOUTH);

        // Create registered instructions table
        JPanel registeredInstructionsPanel = new JPanel(new BorderLayout());
        registeredInstructionsPanel.setBorder(BorderFactory.createTitledBorder("Registered Instructions"));

        // Create table model for registered instructions
        registeredInstructionsModel = new DefaultTableModel(columnNames, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false; // Make cells non-editable
            }
        };

        registeredInstructionsTable = new JTable(registeredInstructionsModel);
        JScrollPane registeredInstructionsScrollPane = new JScrollPane(registeredInstructionsTable);
        registeredInstructionsPanel.add(registeredInstructionsScrollPane, BorderLayout.CENTER);

        // Create tabbed pane for tables
        JTabbedPane centerTabs = new JTabbedPane();
        centerTabs.addTab("Pack Instructions", packInstructionsSplitPane);
        centerTabs.addTab("Registered Instructions", registeredInstructionsPanel);
        centerTabs.addTab("Staff Register", staffRegisterPanel);

        // Create a north panel to make room for basic info and event staff
        JPanel northPanel = new JPanel(new BorderLayout());
        northPanel.add(basicInfoPanel, BorderLayout.NORTH);
        northPanel.add(staffDisplayPanel, BorderLayout.CENTER);

        // Waste instruction and buttons share the bottom area
        JPanel southPanel = new JPanel(new BorderLayout());
        southPanel.add(wasteInstructionPanel, BorderLayout.NORTH);
        southPanel.add(buttonPanel, BorderLayout.SOUTH);
        
        mainPanel.add(northPanel, BorderLayout.NORTH);
        mainPanel.add(centerTabs, BorderLayout.CENTER);
        mainPanel.add(southPanel, BorderLayout.SOUTH);

        setContentPane(mainPanel);
    }

    /**
     * Updates the displayed status with current grader emulator information.
     */
    private void updateStatus() {
        // Update basic information
        graderNumberLabel.setText("Grader Number: " + emulator.getNumber());
        serverNumberLabel.setText("Server Number: " + emulator.getServerNumber());
        comPortLabel.setText("COM Port: " + emulator.getComPortName());
        connectedLabel.setText("Connected: " + (emulator.isConnected() ? "Yes" : "No"));
        pendingUpdateLabel.setText("Pending Update: " + (emulator.isPendingUpdate() ? "Yes" : "No"));
        powerLabel.setText("RF Power: " + emulator.getPower());
        ledStatusLabel.setText("LED Status: " + emulator.getLedStatus());
        ledPeriodLabel.setText("LED Period: " + emulator.getLedPeriod());

        // Update pack instructions table
        packInstructionsModel.setRowCount(0); // Clear existing rows
        List<PackInstruction> packInstructions = emulator.getPackInstructions();

        for (PackInstruction pi : packInstructions) {
            packInstructionsModel.addRow(new Object[]{
                pi.getNumber(),
                pi.getName(),
                pi.getLowLimit(),
                pi.getHighLimit(),
                pi.getBerryWeight()
            });
        }

        // Update pending pack instructions table
        pendingPackInstructionsModel.setRowCount(0); // Clear existing rows
        List<PackInstruction> pendingPackInstructions = emulator.getPendingPackInstructions();

        for (PackInstruction pi : pendingPackInstructions) {
            pendingPackInstructionsModel.addRow(new Object[]{
                pi.getNumber(),
                pi.getName(),
                pi.getLowLimit(),
                pi.getHighLimit(),
                pi.getBerryWeight()
            });
        }

        // Update waste instruction
        wasteInstructionLabel.setText("Waste Kilo Kg: " + emulator.getWasteInstruction().getBerryWeight());

        // Update event staff slots from front of queue snapshot
        List<String> events = emulator.getUidEventQueueSnapshot();
        // Each queue entry is split on '|' and only the part before the first bar is shown,
        // trimmed and upper-cased. For example, " ab12cd|Bob" shows AB12CD. Entries past the fifth
        // are not shown. Null entries, a blank first part, or "|" alone (which splits to an empty
        // array) show "-" and disable that slot's remove button.
        for (int i = 0; i < 5; i++) {
            String text = "-";
            boolean hasValue = false;
            if (i < events.size()) {
                String pair = events.get(i);
                if (pair != null) {
                    String[] pp = pair.split("\\|");
                    String hex = pp.length > 0 ? pp[0] : "";
                    if (hex != null && !hex.trim().isEmpty()) {
                        text = hex.trim().toUpperCase();
                        hasValue = true;
                    }
                }
            }
            staffSlotLabels[i].setText(text);
            // Guards against a slot whose button was never created. With the arrays sized as
            // above, every slot has one.
            if (i < staffSlotRemoveButtons.length && staffSlotRemoveButtons[i] != null) {
                staffSlotRemoveButtons[i].setEnabled(hasValue);
                staffSlotRemoveButtons[i].setToolTipText(hasValue ? "Remove this UID from the event array" : "No UID in this slot");
            }
        }

        // Update registered staff table (up to 999 entries). The selected keys are noted first and
        // selected again below, so the refresh keeps the user's selection.
        java.util.Set<Object> selectedKeys = new java.util.HashSet<>();
        for (int r : staffRegisterTable.getSelectedRows()) selectedKeys.add(staffRegisterModel.getValueAt(r, 0));
        staffRegisterModel.setRowCount(0);
        Map<String, StaffMember> reg = emulator.getRegisteredStaff();
        // Caps the register table at 999 rows. Which 999 appear follows the map's iteration order.
        int count = 0;
        for (Map.Entry<String, StaffMember> e : reg.entrySet()) {
            if (count >= 999) break;
            // The map key fills the hex column. Each value is expected to be a non-null
            // StaffMember.
            staffRegisterModel.addRow(new Object[]{e.getKey(), e.getValue().getName()});
            if (selectedKeys.contains(e.getKey())) staffRegisterTable.addRowSelectionInterval(count, count);
            count++;
        }

        // Update registered instructions table
        registeredInstructionsModel.setRowCount(0); // Clear existing rows
        Map<Integer, PackInstruction> stored = emulator.getStoredPackInstructions();
        // The keys are copied and sorted so rows always appear in ascending key order, whatever
        // map type the emulator returns. For example, keys {7, 2, 5} list as 2, 5, 7.
        List<Integer> keys = new java.util.ArrayList<>(stored.keySet());
        java.util.Collections.sort(keys);

        for (Integer idx : keys) {
            PackInstruction pi = stored.get(idx);
            // A key mapped to null gives no row. The number column shows the map key, not the
            // instruction's own number.
            if (pi != null) {
                registeredInstructionsModel.addRow(new Object[]{
                    idx,
                    pi.getName(),
                    pi.getLowLimit(),
                    pi.getHighLimit(),
                    pi.getBerryWeight()
                });
            }
        }
    }

    @Override
    public void dispose() {
        // Stops the refresh thread, which would otherwise keep the JVM alive. A task already
        // queued with invokeLater may still run once after this.
        refreshTimer.cancel(); // Cancel the timer when dialog is closed
        super.dispose();
    }
}
