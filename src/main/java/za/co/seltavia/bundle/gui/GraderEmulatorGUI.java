/*
 * Builds a Swing window that drives grader emulators held by a factory taken from the Guice
 * context: four server tabs, each with a control row, a grader table, a preview sidebar and a
 * message list, plus one tab that writes generated barcodes to serial ports. User actions call the
 * factory and then updateGraderTable, which rebuilds that server's table and grader selector and
 * then calls refreshPreview to rebuild the staff, instruction and message views from the selected
 * emulator. The per-server component arrays are indexed by server number minus one and are filled
 * by createServerPanel inside initComponents, so both must run before any refresh. A Swing timer
 * re-runs the preview for the visible server tab, and a java.util.logging handler routes log text
 * into each server's log area.
 */
package za.co.seltavia.bundle.gui;

import com.fazecast.jSerialComm.SerialPort;
import com.google.inject.Inject;
import com.guicedee.activitymaster.cerialmaster.client.services.ICerialMasterService;
import com.guicedee.client.IGuiceContext;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.time.Duration;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import lombok.extern.log4j.Log4j2;

import za.co.seltavia.bundle.model.GraderEmulator;
import za.co.seltavia.bundle.model.GraderEmulatorFactory;
import za.co.seltavia.bundle.model.PackInstruction;
import za.co.seltavia.bundle.model.StaffMember;

/**
 * GUI application for managing the Grader Emulator
 */
@Log4j2
public class GraderEmulatorGUI extends JFrame {

    /**
     * Handed to GraderEmulator through setFactory in the constructor and passed to each
     * ButtonEditor, so the table actions, the buttons and every refresh read and change the same
     * set of emulators.
     */
    private final GraderEmulatorFactory factory;
    /**
     * Tabs are added in a fixed order: indices 0 to 3 are servers 1 to 4 and index 4 is the
     * barcode tab. The auto-refresh timer depends on that order to turn a selected index into a
     * server number.
     */
    private JTabbedPane serverTabs;
    /**
     * Each per-server array has length four, and server n uses slot n - 1, so server 1 is index 0.
     * initComponents creates the arrays and createServerPanel fills one slot per tab, so a slot
     * stays null until its tab has been built.
     */
    private JTextArea[] logAreas;
    private DefaultTableModel[] graderTableModels;
    // Preview UI per server
    private JComboBox<Integer>[] previewGraderSelectors;
    /**
     * refreshPreview rebuilds these list models on each refresh. The list's renderer greys an
     * entry whose UID is in the selected emulator's pending set.
     */
    private JList<String>[] previewStaffLists;
    private JTextArea[] previewInstructionAreas;
    /**
     * Entries have the form name (HEX), as built by refreshPreview. The Queue Selected Staff
     * handler parses the hex back out of the parentheses.
     */
    private JComboBox<String>[] previewStaffSelectors;
    private JList<String>[] previewMessageLists;
    /**
     * Null while stopped. startAutoRefresh stops any existing timer before it creates a new one,
     * so this field holds at most one running timer.
     */
    private javax.swing.Timer autoRefreshTimer;
    
    /**
     * The constructor also assigns this from the Guice context, so it is set when the frame is
     * created with new, as main does.
     */
    @Inject
    private ICerialMasterService<?> cerialMasterService;

    /**
     * Order matters here. The factory and service must be set before initComponents, because
     * building each server panel lists COM ports through the service and fills the preview from
     * the factory. setupLogging comes after initComponents because its handler reads logAreas,
     * which initComponents creates.
     */
    public GraderEmulatorGUI() {
        // Initialize injections
        this.factory = IGuiceContext.get(GraderEmulatorFactory.class);
        this.cerialMasterService = IGuiceContext.get(ICerialMasterService.class);
        
        // Set the factory in the model
        GraderEmulator.setFactory(factory);
        
        setTitle("Grader Emulator");
        setSize(900, 600);
        // DISPOSE_ON_CLOSE releases the frame without ending the JVM, and the overridden dispose
        // stops the preview timer.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // State is saved both when the window starts closing and when it has closed. Any Throwable
        // from saving is swallowed, so the window still closes.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                try { factory.saveState(); } catch (Throwable ignored) {}
            }
            @Override
            public void windowClosed(WindowEvent e) {
                try { factory.saveState(); } catch (Throwable ignored) {}
            }
        });
        // Set frame icon to UWE-ASSIST_02
        try {
            // The icon is resolved relative to the BootUWE class. If the resource is absent the
            // lookup returns null and the frame keeps the default icon.
            java.net.URL iconUrl = za.co.seltavia.bundle.BootUWE.class.getResource("UWE-ASSIST_02.png");
            if (iconUrl != null) {
                setIconImage(new javax.swing.ImageIcon(iconUrl).getImage());
            }
        } catch (Exception ignored) {
        }
        
        initComponents();
        setupLogging();
        // Start preview auto-refresh timer
        startAutoRefresh();
        // Centres the frame after it has been sized. The frame is not shown here: showGUI makes it
        // visible on the event thread. showGUI also calls startAutoRefresh, which replaces the
        // timer started just above.
        setLocationRelativeTo(null);
    }
    
    /**
     * Lists available COM port names using the Cerial Master service, waiting up to 10 seconds.
     */
    private List<String> listComPorts() {
        // Blocks the caller for up to ten seconds while the service answers. Called from a Refresh
        // button, it holds the event thread for that long. While the frame is built it waits once
        // per server tab.
        return cerialMasterService.listComPorts()
                .await()
                .atMost(Duration.ofSeconds(10));
    }
    
    /**
     * Refreshes the COM port combobox with available ports from the system.
     */
    private void refreshComPorts(JComboBox<String> comPortField) {
        // The combo is cleared first, so repeated refreshes do not pile up duplicate ports. When
        // the service returns an empty list, COM1 is added so that Create and Set Range still have
        // a port name to pass to the factory.
        comPortField.removeAllItems();
        List<String> comPorts = listComPorts();
        for (String comPort : comPorts) {
            comPortField.addItem(comPort);
        }
        
        // If we have no items, add COM1 as a default
        if (comPorts.isEmpty()) {
            comPortField.addItem("COM1");
        }
    }

    /**
     * The arrays are created before any tab because createServerPanel writes into slot
     * serverNumber - 1 of each one. The unchecked suppression covers the generic JComboBox and
     * JList arrays. Tabs are added in the order the auto-refresh timer expects: servers 1 to 4,
     * then the barcode tab.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {
        serverTabs = new JTabbedPane();
        logAreas = new JTextArea[4];
        graderTableModels = new DefaultTableModel[4];
        previewGraderSelectors = new JComboBox[4];
        previewStaffLists = new JList[4];
        previewInstructionAreas = new JTextArea[4];
        previewStaffSelectors = new JComboBox[4];
        previewMessageLists = new JList[4];

        // i from 0 to 3 gives server numbers 1 to 4. Building each panel also runs an initial
        // refreshPreview for that server.
        for (int i = 0; i < 4; i++) {
            int serverNumber = i + 1;
            JPanel serverPanel = createServerPanel(serverNumber);
            serverTabs.addTab("Server " + serverNumber, serverPanel);
        }

        // Add a Barcode Emulator tab
        serverTabs.addTab("Barcode Emulator", createBarcodeEmulatorPanel());

        // Add a "Connect All" button at the top
        JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JButton connectAllServersButton = new JButton("Connect All Servers");
        // Connects servers 1 to 4 one after another on the event thread. Each server's table is
        // refreshed right after its own connect, so status reflects the result before the next
        // server starts.
        connectAllServersButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                for (int i = 1; i <= 4; i++) {
                    factory.connectGraderEmulators(i);
                    // Update tables after operation
                    updateGraderTable(i);
                }
            }
        });
        

        
        JButton disconnectAllServersButton = new JButton("Disconnect All Servers");
        disconnectAllServersButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                for (int i = 1; i <= 4; i++) {
                    factory.disconnectGraderEmulators(i);
                    // Update tables after operation
                    updateGraderTable(i);
                }
            }
        });
        

        // Starting and stopping the simulation for all servers is left wholly to the factory. No
        // table refresh follows, because the status column shows only connection, enable and
        // allowed state.
        JButton startAllSimButton = new JButton("Start All Simulation");
        startAllSimButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                factory.startSimulationAll();
            }
        });

        JButton stopAllSimButton = new JButton("Stop All Simulation");
        stopAllSimButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                factory.stopSimulationAll();
            }
        });

        // In the frame's BorderLayout the global buttons sit above the tabs, which fill the
        // centre.
        topPanel.add(connectAllServersButton);       topPanel.add(disconnectAllServersButton);        topPanel.add(startAllSimButton);
        topPanel.add(stopAllSimButton);
        getContentPane().add(topPanel, BorderLayout.NORTH);
        getContentPane().add(serverTabs, BorderLayout.CENTER);

        // Populate initial table contents from factory so UI reflects persisted state even before connect
        for (int i = 1; i <= 4; i++) {
            // This runs after all four panels exist, so every table model and selector slot it
            // touches has been assigned.
            updateGraderTable(i);
        }
    }

    /**
     * Every 1200 ms, on the event thread, the timer reads the selected tab. Indices 0 to 3 refresh
     * servers 1 to 4. Index 4 (the barcode tab) or -1 (no selection) refresh nothing. For example,
     * with the Server 3 tab showing, idx is 2 and refreshPreview(3) runs. A Throwable is logged at
     * info level and the repeating timer keeps firing.
     */
    private void startAutoRefresh() {
        stopAutoRefresh();
        // Periodically refresh the preview of the selected server tab
        autoRefreshTimer = new javax.swing.Timer(1200, evt -> {
            try {
                if (serverTabs == null) return;
                int idx = serverTabs.getSelectedIndex();
                if (idx >= 0 && idx <= 3) {
                    refreshPreview(idx + 1);
                }
            } catch (Throwable t) {
                log.info("Auto-refresh error: {}", t.getMessage());
            }
        });
        autoRefreshTimer.setRepeats(true);
        autoRefreshTimer.start();
    }
    
    /**
     * Does nothing when no timer exists. Otherwise it stops the timer, ignoring anything thrown,
     * and clears the field so that startAutoRefresh builds a fresh one.
     */
    private void stopAutoRefresh() {
        if (autoRefreshTimer != null) { try { autoRefreshTimer.stop(); } catch (Throwable ignored) {} autoRefreshTimer = null; }
    }

    /**
     * Stopping the timer first means that a disposed frame gets no further preview refreshes from
     * it.
     */
    @Override
    public void dispose() {
        stopAutoRefresh();
        super.dispose();
    }

    /**
     * Builds one server's tab and stores its components in the per-server arrays at serverNumber -
     * 1. Every handler captures serverNumber, so each tab acts only on its own server. Grader
     * controls go on top, the preview sidebar on the left, and a vertical split of grader table
     * over message list in the centre. The method ends with refreshPreview, which can run because
     * every preview slot for this server has been assigned by then.
     */
    private JPanel createServerPanel(int serverNumber) {
        JPanel panel = new JPanel(new BorderLayout());

        // Control panel for grader management
        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.Y_AXIS));

        // Grader creation panel
        JPanel graderCreationPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JLabel graderNumberLabel = new JLabel("Grader Number:");
        // The field starts at 2, the same value as the default Min Grader below.
        JTextField graderNumberField = new JTextField(5);
        graderNumberField.setText("2");
        JLabel comPortLabel = new JLabel("COM Port:");
        JComboBox<String> comPortField = new JComboBox<>();
        JButton refreshComPortsButton = new JButton("Refresh");
        refreshComPortsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                refreshComPorts(comPortField);
            }
        });
        
        // Ports are listed once while the panel is built, which can hold construction for up to
        // ten seconds per tab.
        refreshComPorts(comPortField);
        JButton createButton = new JButton("Create");
        // A non-numeric grader number throws NumberFormatException. That clause is caught before
        // the broader IllegalArgumentException it extends, so it shows the fixed message. Any
        // other IllegalArgumentException raised while creating the emulator shows its own message.
        // The table is refreshed only when creation succeeds.
        createButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    int graderNumber = Integer.parseInt(graderNumberField.getText());
                    String comPortName = (String) comPortField.getSelectedItem();
                    factory.createGraderEmulator(serverNumber, graderNumber, comPortName);
                    updateGraderTable(serverNumber);
                } catch (NumberFormatException ex) {
                    JOptionPane.showMessageDialog(panel, "Invalid grader number", "Error", JOptionPane.ERROR_MESSAGE);
                } catch (IllegalArgumentException ex) {
                    JOptionPane.showMessageDialog(panel, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        JButton connectAllButton = new JButton("Connect All");
        connectAllButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                factory.connectGraderEmulators(serverNumber);
                updateGraderTable(serverNumber);
            }
        });

        JButton disconnectAllButton = new JButton("Disconnect All");
        disconnectAllButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                factory.disconnectGraderEmulators(serverNumber);
                updateGraderTable(serverNumber);
            }
        });

        // Only this server's simulation is started, and the table is not refreshed because none of
        // its columns shows simulation state.
        JButton startSimButton = new JButton("Start Simulation");
        startSimButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                factory.startSimulation(serverNumber);
            }
        });

        JButton stopSimButton = new JButton("Stop Simulation");
        stopSimButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                factory.stopSimulation(serverNumber);
            }
        });
        

        
        graderCreationPanel.add(graderNumberLabel);
        graderCreationPanel.add(graderNumberField);
        graderCreationPanel.add(comPortLabel);
        graderCreationPanel.add(comPortField);
        graderCreationPanel.add(refreshComPortsButton);
        graderCreationPanel.add(createButton);
        graderCreationPanel.add(connectAllButton);
        graderCreationPanel.add(disconnectAllButton);
        graderCreationPanel.add(startSimButton);
        graderCreationPanel.add(stopSimButton);

        // Grader range settings panel
        JPanel graderRangePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        graderRangePanel.setBorder(BorderFactory.createTitledBorder("Allowed Grader Range"));
        
        JLabel minGraderLabel = new JLabel("Min Grader:");
        JTextField minGraderField = new JTextField(5);
        minGraderField.setText("2");
        
        JLabel maxGraderLabel = new JLabel("Max Grader:");
        JTextField maxGraderField = new JTextField(5);
        maxGraderField.setText("254");
        // Exclude 255 from allowed range by default
        
        JButton setRangeButton = new JButton("Set Range");
        // Saves the range, then walks every number from min to max inclusive and creates an
        // emulator only where the factory has none, so a second press creates nothing. For
        // example, with 2 and 5 and grader 3 already present, graders 2, 4 and 5 are created and
        // the dialog reports 3. If min exceeds max and setGraderRange accepts it, the loop does
        // not run and the count is 0. A null or empty port selection falls back to COM1.
        setRangeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    int minGrader = Integer.parseInt(minGraderField.getText());
                    int maxGrader = Integer.parseInt(maxGraderField.getText());

                    // Save range first
                    factory.setGraderRange(serverNumber, minGrader, maxGrader);

                    // Auto-create emulators for all graders in the range
                    String comPortName = (String) comPortField.getSelectedItem();
                    if (comPortName == null || comPortName.isEmpty()) {
                        comPortName = "COM1";
                    }
                    int created = 0;
                    // With the default range of 2 to 254, one click can create up to 253 emulators
                    // (254 - 2 + 1), all on the same selected port.
                    for (int i = minGrader; i <= maxGrader; i++) {
                        if (factory.getGraderEmulator(serverNumber, i) == null) {
                            factory.createGraderEmulator(serverNumber, i, comPortName);
                            created++;
                        }
                    }
                    updateGraderTable(serverNumber);
                    JOptionPane.showMessageDialog(panel,
                            "Set grader range " + minGrader + "-" + maxGrader + " for server " + serverNumber + "\n" +
                            "Created " + created + " grader(s) in the list.",
                            "Range Set", JOptionPane.INFORMATION_MESSAGE);
                } catch (NumberFormatException ex) {
                    JOptionPane.showMessageDialog(panel, "Invalid grader number", "Error", JOptionPane.ERROR_MESSAGE);
                } catch (IllegalArgumentException ex) {
                    JOptionPane.showMessageDialog(panel, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        
        graderRangePanel.add(minGraderLabel);
        graderRangePanel.add(minGraderField);
        graderRangePanel.add(maxGraderLabel);
        graderRangePanel.add(maxGraderField);
        graderRangePanel.add(setRangeButton);
        
        controlPanel.add(graderCreationPanel);
        controlPanel.add(graderRangePanel);

        // Table for displaying grader emulators and their status
        String[] columnNames = {"Grader Number", "COM Port", "Connected", "Actions"};
        // updateGraderTable rebuilds the rows wholesale. Column 0 holds the grader number as an
        // Integer, which ButtonEditor casts back. Only column 3 is editable, so clicking it starts
        // the button editor while the other cells stay read-only.
        graderTableModels[serverNumber - 1] = new DefaultTableModel(columnNames, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return column == 3; // Only actions column is editable
            }
        };
        JTable graderTable = new JTable(graderTableModels[serverNumber - 1]);
        // Column 3 is drawn as a button by ButtonRenderer and edited by ButtonEditor, which opens
        // the action menu when the edit ends.
        graderTable.getColumnModel().getColumn(3).setCellRenderer(new ButtonRenderer());
        // DefaultCellEditor needs a delegate component. The check box fills that role, while the
        // editor hands its own button to the table.
        graderTable.getColumnModel().getColumn(3).setCellEditor(new ButtonEditor(new JCheckBox(), serverNumber, factory, this));
        JScrollPane graderScrollPane = new JScrollPane(graderTable);

        // Log area for displaying logs
        logAreas[serverNumber - 1] = new JTextArea();
        logAreas[serverNumber - 1].setEditable(false);
        JScrollPane logScrollPane = new JScrollPane(logAreas[serverNumber - 1]);

        // Preview panel (left sidebar): grader selector + button to queue UID
        JPanel previewPanel = new JPanel(new BorderLayout());
        previewPanel.setBorder(BorderFactory.createTitledBorder("Current Display"));
        // Top controls: selectors and refresh
        JPanel previewTop = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JLabel previewLbl = new JLabel("Preview Grader:");
        previewGraderSelectors[serverNumber - 1] = new JComboBox<>();
        JButton previewRefreshBtn = new JButton("Refresh");
        previewTop.add(previewLbl);
        previewTop.add(previewGraderSelectors[serverNumber - 1]);
        previewTop.add(previewRefreshBtn);

        // Queue controls in two rows
        JPanel previewQueue = new JPanel(new GridLayout(2, 1, 0, 4));
        // Row 1: UID input + button
        JLabel uidLbl = new JLabel("UID (last 6 hex):");
        JTextField uidField = new JTextField(8);
        JButton uidQueueBtn = new JButton("Queue UID Event");
        // Normalises the input to uppercase hex: dashes, spaces and any other characters are
        // dropped, and only the last six digits are kept. For example, 'ab-12 cd34' becomes
        // 'AB12CD34' and then '12CD34'. Input with no hex digits is rejected rather than queued.
        // The field is cleared only after queueUidEvent returns, so a failure leaves the text in
        // place for another try.
        uidQueueBtn.addActionListener(e -> {
            try {
                Integer graderNo = (Integer) previewGraderSelectors[serverNumber - 1].getSelectedItem();
                if (graderNo == null) {
                    JOptionPane.showMessageDialog(panel, "Select a grader first", "No Grader", JOptionPane.WARNING_MESSAGE);
                    return;
                }
                String v = uidField.getText();
                if (v == null || v.isBlank()) {
                    JOptionPane.showMessageDialog(panel, "Enter a UID (up to 6 hex chars)", "Invalid UID", JOptionPane.WARNING_MESSAGE);
                    return;
                }
                String cleaned = v.trim().toUpperCase().replaceAll("[^0-9A-F]", "");
                if (cleaned.isEmpty()) {
                    JOptionPane.showMessageDialog(panel, "UID must contain hex digits 0-9 A-F", "Invalid UID", JOptionPane.WARNING_MESSAGE);
                    return;
                }
                if (cleaned.length() > 6) {
                    cleaned = cleaned.substring(cleaned.length() - 6);
                }
                factory.queueUidEvent(serverNumber, graderNo, cleaned);
                uidField.setText("");
            } catch (Throwable ex) {
                JOptionPane.showMessageDialog(panel, "Failed to queue UID: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        });
        previewQueue.add(uidLbl);
        previewQueue.add(uidField);
        previewQueue.add(uidQueueBtn);

        // Row 2: Staff selector + button
        JLabel staffSelLbl = new JLabel("Staff:");
        previewStaffSelectors[serverNumber - 1] = new JComboBox<>();
        JButton staffQueueBtn = new JButton("Queue Selected Staff");
        // Takes the text inside the last pair of parentheses of the selected label and applies the
        // same cleanup as the UID field. For example, 'Unknown (00A1B2)' yields '00A1B2'. Without
        // parentheses the whole label goes through the hex filter. A result with no hex digits is
        // rejected rather than queued.
        staffQueueBtn.addActionListener(ev -> {
            try {
            Integer graderNo = (Integer) previewGraderSelectors[serverNumber - 1].getSelectedItem();
            if (graderNo == null) {
                JOptionPane.showMessageDialog(panel, "Select a grader first", "No Grader", JOptionPane.WARNING_MESSAGE);
                return;
            }
            String item = (String) previewStaffSelectors[serverNumber - 1].getSelectedItem();
            if (item == null || item.isBlank()) {
                JOptionPane.showMessageDialog(panel, "No staff selected", "No Staff", JOptionPane.WARNING_MESSAGE);
                return;
            }
            String hex = item;
            // lastIndexOf finds the UID group even when a name itself contains parentheses,
            // because refreshPreview always appends the UID last.
            int l = item.lastIndexOf('(');
            int r = item.lastIndexOf(')');
            if (l >= 0 && r > l) {
                hex = item.substring(l + 1, r);
            }
            hex = hex.trim().toUpperCase().replaceAll("[^0-9A-F]", "");
            if (hex.length() > 6) hex = hex.substring(hex.length() - 6);
            if (hex.isEmpty()) {
                JOptionPane.showMessageDialog(panel, "Selected staff does not have a valid UID", "Invalid UID", JOptionPane.WARNING_MESSAGE);
                return;
            }
            factory.queueUidEvent(serverNumber, graderNo, hex);
            } catch (Throwable ex) {
                JOptionPane.showMessageDialog(panel, "Failed to queue staff UID: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        });
        previewQueue.add(staffSelLbl);
        previewQueue.add(previewStaffSelectors[serverNumber - 1]);
        previewQueue.add(staffQueueBtn);
    

        // Main center area: staff list above instructions; connection details below both
        previewPanel.add(previewTop, BorderLayout.NORTH);
        previewPanel.add(previewQueue, BorderLayout.SOUTH);
        JPanel previewCenter = new JPanel(new BorderLayout());

        // Split the top area into two separate panels (Current Staff and Current Instructions)
        // Arrange them vertically, each with its own preferred width
        JPanel previewTopCenter = new JPanel(new GridLayout(2, 1, 0, 8));

        // Current Staff panel (top)
        JPanel staffPanel = new JPanel(new BorderLayout());
        staffPanel.setBorder(BorderFactory.createTitledBorder("Current Staff"));
        previewStaffLists[serverNumber - 1] = new JList<>(new DefaultListModel<String>());
        previewStaffLists[serverNumber - 1].setVisibleRowCount(6);
        // Wraps a DefaultListCellRenderer and changes only the foreground colour. An entry is
        // drawn grey when the hex inside its parentheses is in the selected emulator's pending
        // set; those are the scanned UIDs that refreshPreview lists after logged-in staff. The
        // lookup runs on every paint, against whichever grader the selector holds at that moment.
        // Placeholder lines have no parentheses, so hex stays null and they keep default colours.
        // Anything thrown is ignored.
        previewStaffLists[serverNumber - 1].setCellRenderer(new javax.swing.ListCellRenderer<String>() {
            private final javax.swing.DefaultListCellRenderer def = new javax.swing.DefaultListCellRenderer();
            @Override
            public Component getListCellRendererComponent(JList<? extends String> list, String value, int index, boolean isSelected, boolean cellHasFocus) {
                Component c = def.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                try {
                    // Decide grey based on UID hex extracted from label in parentheses
                    String hex = null;
                    int l = value.lastIndexOf('(');
                    int r = value.lastIndexOf(')');
                    if (l >= 0 && r > l) {
                        hex = value.substring(l + 1, r).trim().toUpperCase();
                    }
                    Integer graderNo = (Integer) previewGraderSelectors[serverNumber - 1].getSelectedItem();
                    if (graderNo != null) {
                        GraderEmulator em = factory.getGraderEmulator(serverNumber, graderNo);
                        if (em != null && hex != null) {
                            java.util.Set<String> pending = em.getPendingUidHexes();
                            if (pending.contains(hex)) {
                                c.setForeground(java.awt.Color.GRAY);
                            }
                        }
                    }
                } catch (Throwable ignored) {}
                return c;
            }
        });
        staffPanel.add(new JScrollPane(previewStaffLists[serverNumber - 1]), BorderLayout.CENTER);
        // Apply a preferred width to the staff list panel
        java.awt.Dimension staffPref = staffPanel.getPreferredSize();
        staffPanel.setPreferredSize(new java.awt.Dimension(300, staffPref.height));

        // Current Instructions panel (bottom)
        JPanel instrPanel = new JPanel(new BorderLayout());
        instrPanel.setBorder(BorderFactory.createTitledBorder("Current Instructions (RPI)"));
        previewInstructionAreas[serverNumber - 1] = new JTextArea(6, 20);
        previewInstructionAreas[serverNumber - 1].setEditable(false);
        instrPanel.add(new JScrollPane(previewInstructionAreas[serverNumber - 1]), BorderLayout.CENTER);
        // Apply a preferred width to the instructions panel
        java.awt.Dimension instrPref = instrPanel.getPreferredSize();
        instrPanel.setPreferredSize(new java.awt.Dimension(300, instrPref.height));

        previewTopCenter.add(staffPanel);
        previewTopCenter.add(instrPanel);
        previewCenter.add(previewTopCenter, BorderLayout.CENTER);

        // Connection details keep a reasonable min height
        JPanel msgPanel = new JPanel(new BorderLayout());
        msgPanel.setBorder(BorderFactory.createTitledBorder("Connection Details"));
        final int connMinHeight = 120; // keep visible without dominating layout
        msgPanel.setMinimumSize(new java.awt.Dimension(0, connMinHeight));
        msgPanel.setPreferredSize(new java.awt.Dimension(0, connMinHeight));
        logScrollPane.setMinimumSize(new java.awt.Dimension(0, connMinHeight));
        msgPanel.add(logScrollPane, BorderLayout.CENTER);
        previewCenter.add(msgPanel, BorderLayout.SOUTH);
        previewPanel.add(previewCenter, BorderLayout.CENTER);

        // Message list (populated by refresh logic)
        previewMessageLists[serverNumber - 1] = new JList<>(new DefaultListModel<String>());
        previewMessageLists[serverNumber - 1].setVisibleRowCount(12);
        // Colours each message line by its text: a line containing ' UID ' or starting with UID
        // gets one colour, ' LIO ' or LIO another, and everything else white. refreshPreview
        // starts each line with its command key, so that key decides the colour unless the text
        // carries one of these markers earlier.
        previewMessageLists[serverNumber - 1].setCellRenderer(new javax.swing.ListCellRenderer<String>() {
            private final javax.swing.DefaultListCellRenderer def = new javax.swing.DefaultListCellRenderer();
            @Override
            public Component getListCellRendererComponent(JList<? extends String> list, String value, int index, boolean isSelected, boolean cellHasFocus) {
                Component c = def.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                try {
                    if (value != null) {
                        if (value.contains(" UID ") || value.startsWith("UID")) c.setForeground(new java.awt.Color(0x00, 0x66, 0xCC));
                        else if (value.contains(" LIO ") || value.startsWith("LIO")) c.setForeground(new java.awt.Color(0xFF, 0x8C, 0x00));
                        else c.setForeground(java.awt.Color.WHITE);
                    }
                } catch (Throwable ignored) {}
                return c;
            }
        });
        // Make preview panel wider to accommodate truncated instruction text
        java.awt.Dimension ppref = previewPanel.getPreferredSize();
        // 340 is wider than the 300 set on the staff and instruction boxes, leaving room for the
        // sidebar border.
        int targetWidth = 340; // extra width to minimize text wrapping/truncation
        previewPanel.setPreferredSize(new java.awt.Dimension(targetWidth, ppref.height));

        // Any selection change re-runs refreshPreview, including selections made in code by
        // updateGraderTable and by refreshPreview itself.
        previewGraderSelectors[serverNumber - 1].addActionListener(e -> refreshPreview(serverNumber));
        previewRefreshBtn.addActionListener(e -> refreshPreview(serverNumber));


        // Split pane to separate grader table and messages
        JScrollPane messagesScrollPane = new JScrollPane(previewMessageLists[serverNumber - 1]);
        // The split gives the grader table its first 200 pixels and the message list the rest.
        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, graderScrollPane, messagesScrollPane);
        splitPane.setDividerLocation(200); // Set initial divider position

        // Add components to the panel
        panel.add(controlPanel, BorderLayout.NORTH);
        // Add the preview panel on the left (WEST) so its layout isn't hidden behind splitPane CENTER
        panel.add(previewPanel, BorderLayout.WEST);
        panel.add(splitPane, BorderLayout.CENTER);

        // Initial preview fill
        refreshPreview(serverNumber);
        return panel;
    }

    /**
     * Public so that ButtonEditor's menu actions can call it through their gui reference. Builds
     * one row per emulator in the order the factory returns them, then resynchronises the preview
     * selector and preview. The status cell joins three states, for example 'Connected, Disabled,
     * Allowed' for a connected, disabled grader for which isGraderAllowed returns true.
     */
    public void updateGraderTable(int serverNumber) {
        DefaultTableModel model = graderTableModels[serverNumber - 1];
        model.setRowCount(0); // Clear existing rows

        List<GraderEmulator> emulators = factory.getGraderEmulators(serverNumber);
        for (GraderEmulator emulator : emulators) {
            boolean isAllowed = factory.isGraderAllowed(serverNumber, emulator.getNumber());
            String status = emulator.isConnected() ? "Connected" : "Disconnected";
            status += ", " + (emulator.isEnabled() ? "Enabled" : "Disabled");
            status += ", " + (isAllowed ? "Allowed" : "Not Allowed");
            // The 'Actions' text in column 3 becomes the label that ButtonRenderer and
            // ButtonEditor put on the button.
            model.addRow(new Object[]{
                    emulator.getNumber(),
                    emulator.getComPortName(),
                    status,
                    "Actions"
            });
        }
        // Populate per-server preview grader selector
        JComboBox<Integer> combo = previewGraderSelectors[serverNumber - 1];
        if (combo != null) {
            // The selection is taken before clearing and restored afterwards. If that grader is
            // gone, the first one is selected instead. removeAllItems fires the combo's listener,
            // whose refreshPreview may refill it at once, so only numbers not yet listed are added.
            Integer selected = (Integer) combo.getSelectedItem();
            combo.removeAllItems();
            for (GraderEmulator g : emulators) {
                // The cast holds because the selector was made with the no-argument JComboBox
                // constructor, whose model is a DefaultComboBoxModel.
                if (((javax.swing.DefaultComboBoxModel<Integer>) combo.getModel()).getIndexOf(g.getNumber()) < 0) combo.addItem(g.getNumber());
            }
            if (selected != null) combo.setSelectedItem(selected);
            if (combo.getItemCount() > 0 && combo.getSelectedItem() == null) combo.setSelectedIndex(0);
        }
        // Also refresh preview panel when table updates (e.g., status changed)
        refreshPreview(serverNumber);
    }

    /**
     * Rebuilds one server's sidebar and message list from the emulator chosen in its grader
     * selector, in this order: staff dropdown, staff list, instruction text, messages. It is
     * called by the timer, by the selector, by the Refresh button and by updateGraderTable. If no
     * grader is selected, or the factory no longer has it, placeholders go into the staff list and
     * instruction area and the method returns, leaving the message list as it was. An exception
     * that escapes is shown as one error line in the staff list.
     */
    private void refreshPreview(int serverNumber) {
        try {
            JComboBox<Integer> combo = previewGraderSelectors[serverNumber - 1];
            JList<String> staffList = previewStaffLists[serverNumber - 1];
            JTextArea instrArea = previewInstructionAreas[serverNumber - 1];
            JList<String> msgList = previewMessageLists[serverNumber - 1];
            // Returns quietly until all four preview components of this server exist.
            if (combo == null || staffList == null || instrArea == null || msgList == null) return;

            // An empty selector is refilled from the factory here and the first grader is
            // selected. This is the refill that updateGraderTable guards against when it adds
            // numbers back.
            if (combo.getItemCount() == 0) {
                for (GraderEmulator g : factory.getGraderEmulators(serverNumber)) {
                    combo.addItem(g.getNumber());
                }
                if (combo.getItemCount() > 0) combo.setSelectedIndex(0);
            }
            Integer graderNo = (Integer) combo.getSelectedItem();
            if (graderNo == null) {
                // This cast and the ones below hold because each list was built on a
                // DefaultListModel in createServerPanel.
                DefaultListModel<String> lm = (DefaultListModel<String>) staffList.getModel();
                lm.clear();
                lm.addElement("No grader selected.");
                instrArea.setText("No grader selected.");
                return;
            }
            GraderEmulator emulator = factory.getGraderEmulator(serverNumber, graderNo);
            if (emulator == null) {
                DefaultListModel<String> lm = (DefaultListModel<String>) staffList.getModel();
                lm.clear();
                lm.addElement("Grader " + graderNo + " not found.");
                instrArea.setText("");
                return;
            }

            // Populate registered staff dropdown
            JComboBox<String> staffSel = previewStaffSelectors[serverNumber - 1];
            if (staffSel != null) {
                String prev = (String) staffSel.getSelectedItem();
                staffSel.removeAllItems();
                java.util.Map<String, StaffMember> reg = emulator.getRegisteredStaff();
                if (reg != null && !reg.isEmpty()) {
                    for (java.util.Map.Entry<String, StaffMember> e : reg.entrySet()) {
                        StaffMember sm = e.getValue();
                        String name = (sm.getName() != null && !sm.getName().isBlank()) ? sm.getName() : "Unknown";
                        String hex = sm.getRfidHex();
                        if (hex == null || hex.isBlank()) hex = e.getKey();
                        if (hex == null) hex = "";
                        hex = hex.toUpperCase();
                        if (hex.length() > 6) {
                            hex = hex.substring(hex.length() - 6);
                        }
                        String label = name + " (" + hex + ")";
                        staffSel.addItem(label);
                    }
                    if (prev != null) staffSel.setSelectedItem(prev);
                    if (staffSel.getItemCount() > 0 && staffSel.getSelectedItem() == null) staffSel.setSelectedIndex(0);
                }
            }

            // Staff: logged in first, then pending (scanned) not-yet-logged-in
            DefaultListModel<String> lm = (DefaultListModel<String>) staffList.getModel();
            lm.clear();
            List<StaffMember> staff = emulator.getLoggedInStaff();
            java.util.Set<String> pending = emulator.getPendingUidHexes();
            java.util.LinkedHashSet<String> presentHexes = new java.util.LinkedHashSet<>();
            if (staff != null) {
                for (StaffMember s : staff) {
                    if (s == null) continue;
                    String name = (s.getName() != null && !s.getName().isBlank()) ? s.getName() : "Unknown";
                    String hex = s.getRfidHex();
                    if (hex == null) hex = "";
                    hex = hex.toUpperCase();
                    if (hex.length() > 6) hex = hex.substring(hex.length() - 6);
                    lm.addElement(name + " (" + hex + ")");
                    presentHexes.add(hex);
                }
            }
            // A pending UID's name is looked up in the registered map first by the normalised hex,
            // then by the raw pending string. With no match, or a blank name, the entry reads
            // Unknown.
            java.util.Map<String, StaffMember> reg = emulator.getRegisteredStaff();
            if (pending != null) {
                for (String hex : pending) {
                    if (hex == null) continue;
                    String h = hex.toUpperCase();
                    if (h.length() > 6) h = h.substring(h.length() - 6);
                    if (presentHexes.contains(h)) continue;
                    String name = null;
                    if (reg != null) {
                        StaffMember sm = reg.get(h);
                        if (sm == null && reg.containsKey(hex)) sm = reg.get(hex);
                        if (sm != null) name = sm.getName();
                    }
                    if (name == null || name.isBlank()) name = "Unknown";
                    lm.addElement(name + " (" + h + ")");
                }
            }
            if (lm.isEmpty()) {
                lm.addElement("No staff logged in.");
            }

            // Instructions: show top 5 parsed RPI entries if any; else indicate none
            java.util.List<PackInstruction> pis = emulator.getPackInstructions();
            if (pis != null && !pis.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                int count = Math.min(5, pis.size());
                int[] counts = null;
                double[] totals = null;
                try { counts = emulator.getProductCounts(); } catch (Throwable ignored) {}
                try { totals = emulator.getProductTotals(); } catch (Throwable ignored) {}
                for (int i = 0; i < count; i++) {
                    PackInstruction pi = pis.get(i);
                    String name = (pi.getName() != null && !pi.getName().isBlank()) ? (" - " + pi.getName()) : "";
                    double unitWeight = pi.getBerryWeight(); // per-pack weight in kg
                    int c = (counts != null && i < counts.length) ? counts[i] : 0;
                    double t = (totals != null && i < totals.length) ? totals[i] : 0.0;
                    sb.append("[").append(i + 1).append("] ")
                      .append(String.format(java.util.Locale.ROOT, "%.3f kg", unitWeight))
                      .append(name)
                      .append("  (L:")
                      .append(String.format(java.util.Locale.ROOT, "%.3f", pi.getLowLimit()))
                      .append(", H:")
                      .append(String.format(java.util.Locale.ROOT, "%.3f", pi.getHighLimit()))
                      .append(")  |  ")
                      .append("cnt:")
                      .append(String.format(java.util.Locale.ROOT, "%d", c))
                      .append(", kg:")
                      .append(String.format(java.util.Locale.ROOT, "%.3f", t))
                      .append("\n");
                }
                instrArea.setText(sb.toString());
            } else {
                instrArea.setText("No instructions.");
            }

            // Keep caret at top so newest/first lines are visible
            instrArea.setCaretPosition(0);

            // Populate the message list with latest messages
            DefaultListModel<String> msgModel = (DefaultListModel<String>) msgList.getModel();
            msgModel.clear();

            try {
                // The map is keyed by command. Each block holds a count and entries named message1
                // up to messageN. Each entry gives an RX line with the raw message and, when the
                // response is non-blank, a TX line with the same time. Entries that are not maps
                // are skipped, and a missing or non-numeric count counts as zero.
                java.util.Map<String, java.util.Map<String, Object>> md = emulator.getMessageDetails();
                // ts drives the sort. seq records creation order so that lines with equal times
                // still get a fixed order. line is the text shown.
                class MsgLine {
                    long ts; String line; int seq;
                }
                java.util.List<MsgLine> items = new java.util.ArrayList<>();
                java.time.format.DateTimeFormatter[] fmts = new java.time.format.DateTimeFormatter[]{
                    java.time.format.DateTimeFormatter.ISO_DATE_TIME,
                    java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withLocale(java.util.Locale.ROOT),
                    java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withLocale(java.util.Locale.ROOT)
                };
                // Turns a timestamp string into epoch milliseconds. Blank or unparseable text
                // gives 0, so those lines fall behind any line with a positive time. The formats
                // are tried in order: ISO date-time, then 'yyyy-MM-dd HH:mm:ss.SSS', then the same
                // without milliseconds. An offset or zone in the text is honoured; otherwise the
                // system zone is used. As a last resort the text is read as a plain number of
                // milliseconds.
                java.util.function.Function<String,Long> parseTs = s -> {
                    if (s == null || s.isBlank()) return 0L;
                    String v = s.trim();
                    // A time of day with no date, such as "14:03:07.25", is placed on today's date
                    // in the system zone. Messages that keep their date are joined to it before
                    // parsing (below), so they sort by date and time.
                    if (v.matches("\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?")) {
                        try {
                            String[] pp = v.split("\\.");
                            java.time.LocalTime lt = java.time.LocalTime.parse(pp[0], java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss"));
                            if (pp.length > 1) {
                                String frac = pp[1];
                                // The fraction is cut or right-padded to nine digits so it reads
                                // as nanoseconds. For example, '.25' becomes 250000000 ns, which
                                // is 250 ms.
                                if (frac.length() > 9) frac = frac.substring(0, 9);
                                while (frac.length() < 9) frac = frac + "0";
                                int nanos = Integer.parseInt(frac);
                                lt = lt.withNano(nanos);
                            }
                            java.time.LocalDateTime ldt = java.time.LocalDate.now().atTime(lt);
                            return ldt.atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
                        } catch (Throwable ignored) { /* fall through to generic parsing */ }
                    }
                    for (java.time.format.DateTimeFormatter f : fmts) {
                        try {
                            java.time.temporal.TemporalAccessor ta = f.parse(v);
                            java.time.Instant inst;
                            if (ta.query(java.time.temporal.TemporalQueries.offset()) != null) {
                                inst = java.time.OffsetDateTime.from(ta).toInstant();
                            } else if (ta.query(java.time.temporal.TemporalQueries.zone()) != null) {
                                inst = java.time.ZonedDateTime.from(ta).toInstant();
                            } else {
                                if (ta.isSupported(java.time.temporal.ChronoField.HOUR_OF_DAY)) {
                                    inst = java.time.LocalDateTime.from(ta).atZone(java.time.ZoneId.systemDefault()).toInstant();
                                } else {
                                    inst = java.time.LocalDate.from(ta).atStartOfDay(java.time.ZoneId.systemDefault()).toInstant();
                                }
                            }
                            return inst.toEpochMilli();
                        } catch (Throwable ignored) { }
                    }
                    try { return Long.parseLong(v); } catch (Throwable ignored) { return 0L; }
                };
                if (md != null) {
                    int seqGen = 0;
                    for (java.util.Map.Entry<String, java.util.Map<String, Object>> entry : md.entrySet()) {
                        String cmd = entry.getKey();
                        java.util.Map<String, Object> block = entry.getValue();
                        Object countObj = block.get("count");
                        int count = 0;
                        if (countObj instanceof Number) count = ((Number) countObj).intValue();
                        for (int i = 1; i <= count; i++) {
                            Object mo = block.get("message" + i);
                            if (mo instanceof java.util.Map) {
                                @SuppressWarnings("unchecked")
                                java.util.Map<String, Object> det = (java.util.Map<String, Object>) mo;
                                String raw = String.valueOf(det.getOrDefault("rawMessage", ""));
                                String resp = String.valueOf(det.getOrDefault("response", ""));
                                String ts = String.valueOf(det.getOrDefault("timestamp", ""));
                                // A date with an empty timestamp gives text ending in 'T'. No
                                // format accepts it and it is not a number, so the line gets time
                                // 0.
                                long when = parseTs.apply(det.get("date") != null ? det.get("date") + "T" + ts : ts);
                                // RX line
                                MsgLine rx = new MsgLine(); rx.ts = when; rx.line = cmd + " RX " + ts + " " + raw; rx.seq = seqGen++;
                                items.add(rx);
                                if (resp != null && !resp.isBlank()) {
                                    MsgLine tx = new MsgLine(); tx.ts = when; tx.line = cmd + " TX " + ts + " " + resp; tx.seq = seqGen++;
                                    items.add(tx);
                                }
                            }
                        }
                    }
                }
                // Sort newest first by timestamp; tie-break by later sequence (newer) first
                items.sort((left, right) -> {
                    int c = Long.compare(right.ts, left.ts);
                    if (c != 0) return c;
                    return Integer.compare(right.seq, left.seq);
                });
                // Only the 200 newest lines are kept. The list is rebuilt from scratch on every
                // refresh, so older lines simply drop out of view.
                int limit = Math.min(200, items.size());
                for (int i = 0; i < limit; i++) {
                    msgModel.addElement(items.get(i).line);
                }
                if (msgModel.isEmpty()) {
                    msgModel.addElement("No grader messages yet.");
                }
            } catch (Throwable t) {
                msgModel.addElement("Error building messages: " + t.getMessage());
            }
        } catch (Throwable t) {
            try {
                DefaultListModel<String> lm = (DefaultListModel<String>) previewStaffLists[serverNumber - 1].getModel();
                lm.clear();
                lm.addElement("Error refreshing preview: " + t.getMessage());
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Adds a handler to the java.util.logging root logger and routes each record by its text. The
     * first of 'Server 1' to 'Server 4', in either case, that the checks find in order picks the
     * tab; text naming no server goes to server 1. For example, 'connected server 3' goes to
     * server 3, while text naming both Server 1 and Server 2 goes to 1. getMessage returns the
     * record's raw text, so parameter placeholders are shown as written.
     */
    private void setupLogging() {
        java.util.logging.Logger rootLogger = java.util.logging.Logger.getLogger("");
        rootLogger.addHandler(new java.util.logging.Handler() {
            @Override
            public void publish(java.util.logging.LogRecord record) {
                // A record may carry only a throwable; it has no text to route or show.
                String message = record.getMessage();
                if (message == null) return;
                int serverNumber = 1; // Default to server 1
                if (message.contains("Server 1") || message.contains("server 1")) {
                    serverNumber = 1;
                } else if (message.contains("Server 2") || message.contains("server 2")) {
                    serverNumber = 2;
                } else if (message.contains("Server 3") || message.contains("server 3")) {
                    serverNumber = 3;
                } else if (message.contains("Server 4") || message.contains("server 4")) {
                    serverNumber = 4;
                }
                // The target area is fixed before invokeLater, so the queued append writes to the
                // area chosen now.
                JTextArea logArea = logAreas[serverNumber - 1];
                if (logArea != null) {
                    // Records come from serial and simulation threads too; Swing is touched on
                    // the event thread only.
                    SwingUtilities.invokeLater(() -> {
                        logArea.append(message + "\n");
                        logArea.setCaretPosition(logArea.getDocument().getLength());
                    });
                }
            }

            // Each record is appended as soon as the event thread runs it, so this handler has
            // nothing to flush or release.
            @Override
            public void flush() {
            }

            @Override
            public void close() throws SecurityException {
            }
        });
    }

    /**
     * Shows the frame on the event thread. The connect-on-load property is set before
     * ensureDefaultsLoaded so it is in place during loading. The frame is shown even if loading or
     * the table refresh throws, and the preview timer that dispose() stopped is started again.
     */
    public void showGUI() {
        SwingUtilities.invokeLater(() -> {
            try {
                // Always attempt auto-connect on GUI load
                System.setProperty("UWE_EMULATOR_CONNECT_ON_LOAD", "true");
                if (factory != null) {
                    factory.ensureDefaultsLoaded();
                    // Tables are refreshed after loading so that any emulators
                    // ensureDefaultsLoaded adds show up in the tables and preview selectors before
                    // the frame appears.
                    for (int i = 1; i <= 4; i++) {
                        updateGraderTable(i);
                    }
                }
            } catch (Exception ignore) {
            }
            startAutoRefresh();
            setVisible(true);
        });
    }

    /**
     * The theme is installed before the frame is built, so each component takes it up when it is
     * created. If the library or theme class is absent, the Throwable is swallowed and Swing's
     * default look stays. The frame is then built on the calling thread and shown through showGUI.
     */
    public static void main(String[] args) {
        // Apply FlatLaf Dark Mac theme when available
        try { com.formdev.flatlaf.FlatLaf.setup(new com.formdev.flatlaf.themes.FlatMacDarkLaf()); } catch (Throwable ignored) { }
        GraderEmulatorGUI gui = new GraderEmulatorGUI();
        gui.showGUI();
    }

    /**
     * One shared button is stamped into every cell of column 3. It is returned for painting only,
     * so clicks reach ButtonEditor rather than this button.
     */
    private static class ButtonRenderer extends JButton implements TableCellRenderer {
        public ButtonRenderer() {
            setOpaque(true);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            setText((value == null) ? "" : value.toString());
            return this;
        }
    }

    /**
     * Edits the Actions cell. Clicking the cell shows the editor's button, and clicking that
     * button fires editing-stopped. JTable then asks getCellEditorValue for the new value, and
     * that is where the action menu is built and shown. isPushed, set when the edit starts, lets
     * the menu open once per edit. When editing ends through stopCellEditing instead, isPushed is
     * cleared first, so no menu appears.
     */
    private static class ButtonEditor extends DefaultCellEditor {
        private final JButton button;
        private String label;
        private boolean isPushed;
        private final int serverNumber;
        private final GraderEmulatorFactory factory;
        private final GraderEmulatorGUI gui;

        public ButtonEditor(JCheckBox checkBox, int serverNumber, GraderEmulatorFactory factory, GraderEmulatorGUI gui) {
            super(checkBox);
            this.serverNumber = serverNumber;
            this.factory = factory;
            this.gui = gui;
            button = new JButton();
            button.setOpaque(true);
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    fireEditingStopped();
                }
            });
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            // Stores the cell text so that getCellEditorValue can return it unchanged and the cell
            // keeps showing 'Actions'.
            label = (value == null) ? "" : value.toString();
            button.setText(label);
            isPushed = true;
            return button;
        }

        @Override
        public Object getCellEditorValue() {
            // While editing, the table is the button's parent, and the grader number is read from
            // column 0 of the selected row. The emulator and number are captured when the menu is
            // built, so its items act on that grader even if the table is rebuilt before one is
            // chosen. Connect and Disconnect call the emulator directly; the other state changes
            // go through the factory by number. Each state change then refreshes the server's
            // table.
            if (isPushed) {
                // Get the grader number from the selected row
                JTable table = (JTable) button.getParent();
                int graderNumber = (int) table.getValueAt(table.getSelectedRow(), 0);
                GraderEmulator emulator = factory.getGraderEmulator(serverNumber, graderNumber);

                // Create a popup menu with actions
                JPopupMenu popup = new JPopupMenu();

                JMenuItem connectItem = new JMenuItem("Connect");
                connectItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        emulator.connect();
                        gui.updateGraderTable(serverNumber);
                    }
                });

                JMenuItem disconnectItem = new JMenuItem("Disconnect");
                disconnectItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        emulator.disconnect();
                        gui.updateGraderTable(serverNumber);
                    }
                });

                JMenuItem removeItem = new JMenuItem("Remove");
                removeItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        factory.removeGraderEmulator(serverNumber, graderNumber);
                        gui.updateGraderTable(serverNumber);
                    }
                });

                JMenuItem enableItem = new JMenuItem("Enable");
                enableItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        factory.enableGrader(serverNumber, graderNumber);
                        gui.updateGraderTable(serverNumber);
                    }
                });

                JMenuItem disableItem = new JMenuItem("Disable");
                disableItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        factory.disableGrader(serverNumber, graderNumber);
                        gui.updateGraderTable(serverNumber);
                    }
                });

                JMenuItem addToAllowedItem = new JMenuItem("Add to Allowed List");
                addToAllowedItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        factory.addAllowedGrader(serverNumber, graderNumber);
                        gui.updateGraderTable(serverNumber);
                    }
                });

                JMenuItem removeFromAllowedItem = new JMenuItem("Remove from Allowed List");
                removeFromAllowedItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        factory.removeAllowedGrader(serverNumber, graderNumber);
                        gui.updateGraderTable(serverNumber);
                    }
                });

                JMenuItem viewStatusItem = new JMenuItem("View Status");
                viewStatusItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        GraderStatusViewer statusViewer = new GraderStatusViewer(gui, emulator);
                        statusViewer.setVisible(true);
                    }
                });

                JMenuItem viewMessageHistoryItem = new JMenuItem("View Message History");
                viewMessageHistoryItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        MessageHistoryViewer messageHistoryViewer = new MessageHistoryViewer(gui, emulator);
                        messageHistoryViewer.setVisible(true);
                    }
                });



                JMenuItem weightSimulationItem = new JMenuItem("Weight Simulation");
                weightSimulationItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        WeightSimulationController weightSimulationController = new WeightSimulationController(gui, emulator);
                        weightSimulationController.setVisible(true);
                    }
                });

                JMenuItem signalStrengthSimulationItem = new JMenuItem("Signal Strength Simulation");
                signalStrengthSimulationItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        SignalStrengthSimulationController signalStrengthSimulationController = new SignalStrengthSimulationController(gui, emulator);
                        signalStrengthSimulationController.setVisible(true);
                    }
                });

                // Separators group the items into connection and removal, enabling, the allowed
                // list, and the viewer and simulation windows.
                popup.add(connectItem);
                popup.add(disconnectItem);
                popup.add(removeItem);
                popup.add(new JSeparator());
                popup.add(enableItem);
                popup.add(disableItem);
                popup.add(new JSeparator());
                popup.add(addToAllowedItem);
                popup.add(removeFromAllowedItem);
                popup.add(new JSeparator());
                popup.add(viewStatusItem);
                popup.add(viewMessageHistoryItem);
                popup.add(weightSimulationItem);
                popup.add(signalStrengthSimulationItem);

                // Show the popup menu at the button location
                popup.show(button, 0, button.getHeight());
            }
            // Cleared on every call, so another value request for the same edit opens no second
            // menu.
            isPushed = false;
            return label;
        }

        @Override
        public boolean stopCellEditing() {
            // Clearing the flag before the superclass stops editing means the getCellEditorValue
            // call that follows returns the label without showing the menu.
            isPushed = false;
            return super.stopCellEditing();
        }
    }

    // Build the Barcode Emulator control panel
    private JPanel createBarcodeEmulatorPanel() {
        // Collects a file number, a station, a date, a quantity and a starting batch, and on Send
        // writes generated codes to COM98, COM99 or both. The spinner models bound each number to
        // the width generateBarcode pads it to. The date is free text.
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        // Inputs row 1
        JPanel inputs = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
        inputs.setBorder(BorderFactory.createTitledBorder("Barcode Generator"));

        JLabel piLabel = new JLabel("Pack Instruction File Number (0-9999):");
        JSpinner fileNumberSpinner = new JSpinner(new javax.swing.SpinnerNumberModel(0, 0, 9999, 1));

        JLabel stationLabel = new JLabel("Station Number (0-999):");
        JSpinner stationSpinner = new JSpinner(new javax.swing.SpinnerNumberModel(1, 0, 999, 1));

        JLabel dateLabel = new JLabel("Date (YYYY-MM-DD):");
        JTextField dateField = new JTextField(10);
        dateField.setText(java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd")));

        JLabel qtyLabel = new JLabel("Quantity:");
        // Quantity runs from 1 to 1000. The batch ceiling in writeBarcodesToPort can still cut a
        // run short.
        JSpinner qtySpinner = new JSpinner(new javax.swing.SpinnerNumberModel(1, 1, 1000, 1));

        JLabel startLabel = new JLabel("Starting Batch Number (1-99999):");
        JSpinner startBatchSpinner = new JSpinner(new javax.swing.SpinnerNumberModel(1, 1, 99999, 1));

        JCheckBox cb98 = new JCheckBox("Send to COM98", true);
        JCheckBox cb99 = new JCheckBox("Send to COM99", false);

        inputs.add(piLabel); inputs.add(fileNumberSpinner);
        inputs.add(javax.swing.Box.createHorizontalStrut(10));
        inputs.add(stationLabel); inputs.add(stationSpinner);
        inputs.add(javax.swing.Box.createHorizontalStrut(10));
        inputs.add(dateLabel); inputs.add(dateField);
        inputs.add(javax.swing.Box.createHorizontalStrut(10));
        inputs.add(qtyLabel); inputs.add(qtySpinner);
        inputs.add(javax.swing.Box.createHorizontalStrut(10));
        inputs.add(startLabel); inputs.add(startBatchSpinner);
        inputs.add(javax.swing.Box.createHorizontalStrut(10));
        inputs.add(cb98); inputs.add(cb99);

        // Actions row
        JPanel actions = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
        JButton sendBtn = new JButton("Send Barcodes");
        actions.add(sendBtn);

        // Output area
        JTextArea outArea = new JTextArea(8, 60);
        outArea.setEditable(false);
        JScrollPane outScroll = new JScrollPane(outArea);

        // Runs on the event thread. writeBarcodesToPort pauses 30 ms after each code, so 1000
        // codes hold the window for about 30 seconds per port before the output area repaints. A
        // blank date becomes today, and with both boxes cleared COM98 is used.
        sendBtn.addActionListener(e -> {
            int fileNumber = (Integer) fileNumberSpinner.getValue();
            int station = (Integer) stationSpinner.getValue();
            String date = dateField.getText() == null ? "" : dateField.getText().trim();
            int qty = (Integer) qtySpinner.getValue();
            int startBatch = (Integer) startBatchSpinner.getValue();
            boolean to98 = cb98.isSelected();
            boolean to99 = cb99.isSelected();

            if (date.isEmpty()) {
                date = java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            }
            if (!to98 && !to99) {
                to98 = true;
            }

            // COM98 is written before COM99. An exception from the first port skips the second and
            // is reported in the output area.
            try {
                if (to98) {
                    int sent = writeBarcodesToPort(98, date, fileNumber, station, startBatch, qty, outArea);
                    outArea.append("Sent " + sent + " barcode(s) to COM98\n");
                }
                if (to99) {
                    int sent = writeBarcodesToPort(99, date, fileNumber, station, startBatch, qty, outArea);
                    outArea.append("Sent " + sent + " barcode(s) to COM99\n");
                }
            } catch (Exception ex) {
                outArea.append("Error: " + ex.getMessage() + "\n");
                log.error("Barcode send error", ex);
            }
        });

        panel.add(inputs);
        panel.add(actions);
        panel.add(outScroll);
        return panel;
    }

    /**
     * Opens the named port at 9600 baud, 8 data bits, one stop bit and no parity. It writes one
     * newline-terminated barcode per batch number and closes the port in finally, even if a write
     * throws. It returns the number of codes for which writeBytes reported more than 0 bytes, or 0
     * after logging if the port can't be opened. Batches run upward from the clamped start and
     * stop at 99999, so a start of 99998 with quantity 5 sends only 99998 and 99999.
     */
    private int writeBarcodesToPort(int port, String date, int fileNumber, int station, int startBatch, int qty, JTextArea outArea) {
        String portName = "COM" + port;
        SerialPort sp = SerialPort.getCommPort(portName);
        sp.setComPortParameters(9600, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
        sp.setComPortTimeouts(SerialPort.TIMEOUT_NONBLOCKING, 0, 0);
        if (!sp.isOpen()) {
            if (!sp.openPort()) {
                outArea.append("Failed to open " + portName + "\n");
                log.error("Failed to open {}", portName);
                return 0;
            }
        }
        int total = 0;
        int start = Math.max(1, Math.min(99999, startBatch));
        try {
            for (int offset = 0; offset < qty; offset++) {
                int batchNo = start + offset;
                if (batchNo > 99999) break;
                String code = generateBarcode(date, fileNumber, station, batchNo);
                // The code is written as UTF-8 bytes followed by a newline, one line per barcode.
                byte[] bytes = (code + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8);
                int written = sp.writeBytes(bytes, bytes.length);
                // The output line reports the byte count writeBytes returned, so a failed write
                // shows there with a count of 0 or less.
                total += (written > 0 ? 1 : 0);
                outArea.append(portName + " <= " + code + " (" + written + " bytes)\n");
                try { Thread.sleep(30); } catch (InterruptedException ignored) {}
            }
        } finally {
            try { sp.closePort(); } catch (Throwable ignored) {}
        }
        return total;
    }

    /**
     * Builds a 20-digit code: 8 date digits, then a 4-digit file number, a 3-digit station and a
     * 5-digit batch. Each number is clamped to its range and zero-padded. Only digits are kept
     * from the date text, so dashes are dropped. Six digits get '20' put in front, and any other
     * count falls back to today's date. For example, file 12, station 7 and batch 345 append
     * 001200700345 to the date digits.
     */
    private String generateBarcode(String date, int fileNumber, int station, int batchNumber) {
        String d = date.replaceAll("[^0-9]", "");
        if (d.length() == 6) d = "20" + d;
        if (d.length() != 8) d = java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd"));
        String fn = String.format(java.util.Locale.ROOT, "%04d", Math.max(0, Math.min(9999, fileNumber)));
        String st = String.format(java.util.Locale.ROOT, "%03d", Math.max(0, Math.min(999, station)));
        String bn = String.format(java.util.Locale.ROOT, "%05d", Math.max(0, Math.min(99999, batchNumber)));
        return d + fn + st + bn;
    }

}
