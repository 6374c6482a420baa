package za.co.seltavia.bundle.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import za.co.seltavia.bundle.model.GraderEmulator;

/**
 * Dialog for viewing the message history of a grader emulator.
 * This class displays detailed information about all messages received by a grader emulator,
 * including when they were received, what command they contain, and the response.
 * 
 * The display is organized in a table with columns for:
 * <ul>
 *   <li>Timestamp - When the message was received</li>
 *   <li>Command - The command code</li>
 *   <li>Grader - The grader number</li>
 *   <li>Option - The option value</li>
 *   <li>Content - The message content</li>
 *   <li>Raw Message - The full raw message</li>
 *   <li>Response - The response sent back</li>
 * </ul>
 * 
 * The display is refreshed automatically every second, and can also be refreshed manually
 * by clicking the "Refresh" button.
 */
public class MessageHistoryViewer extends JDialog {

    private final GraderEmulator emulator;
    private final Timer refreshTimer;
    private final int refreshInterval = 1000; // Update every second

    // Message history table
    private JTable messageTable;
    private DefaultTableModel messageTableModel;
    private TableRowSorter<DefaultTableModel> sorter;
    private JTextField filterField;
    private JComboBox<String> commandFilterComboBox;

    /**
     * Creates a new message history viewer dialog.
     * 
     * @param parent the parent frame
     * @param emulator the grader emulator to display message history for
     */
    public MessageHistoryViewer(Frame parent, GraderEmulator emulator) {
        // Modeless, so messages can be watched while the main window is in use.
        super(parent, "Message History - Grader " + emulator.getNumber(), false);
        this.emulator = emulator;

        setSize(800, 600);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setLocationRelativeTo(parent);

        initComponents();
        // Fills the table at once instead of waiting one second for the first timer tick.
        updateMessageHistory();

        // Start refresh timer
        refreshTimer = new Timer();
        // Runs on the Timer's own thread. The table update is handed to the Swing event thread
        // through invokeLater.
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                SwingUtilities.invokeLater(() -> updateMessageHistory());
            }
        }, refreshInterval, refreshInterval);
    }

    /**
     * Initializes the dialog's components.
     */
    private void initComponents() {
        JPanel mainPanel = new JPanel(new BorderLayout());

        // Create filter panel
        JPanel filterPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        filterPanel.setBorder(BorderFactory.createTitledBorder("Filter"));

        JLabel filterLabel = new JLabel("Filter:");
        filterField = new JTextField(20);
        // Fires on Enter. The timer's refresh also calls applyFilter, so typed text takes effect
        // within a second anyway.
        filterField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                applyFilter();
            }
        });

        JLabel commandFilterLabel = new JLabel("Command:");
        // "All" must stay at index 0. Clear Filter selects index 0, and applyFilter tests for the
        // literal "All".
        commandFilterComboBox = new JComboBox<>(new String[]{
            "All", "ONL", "XSV", "RPI", "CLS", "GST", "LIM", "LED", "USS", "SAV", "SPI", "TAR", 
            "LIO", "SNG", "TBL", "TAG", "SUS", "GAP", "GLK", "GUK", "GRS", "POW"
        });
        commandFilterComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                applyFilter();
            }
        });

        JButton clearFilterButton = new JButton("Clear Filter");
        clearFilterButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                filterField.setText("");
                commandFilterComboBox.setSelectedIndex(0);
                applyFilter();
            }
        });

        filterPanel.add(filterLabel);
        filterPanel.add(filterField);
        filterPanel.add(commandFilterLabel);
        filterPanel.add(commandFilterComboBox);
        filterPanel.add(clearFilterButton);

        // Create table model for message history
        String[] columnNames = {"Timestamp", "Command", "Grader", "Option", "Content", "Raw Message", "Response"};
        messageTableModel = new DefaultTableModel(columnNames, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false; // Make cells non-editable
            }
        };

        // Create table with sorter
        messageTable = new JTable(messageTableModel);
        // The sorter does both the timestamp ordering and the row filtering. Both are applied to
        // view rows, not to the model.
        sorter = new TableRowSorter<>(messageTableModel);
        messageTable.setRowSorter(sorter);

        // Set column widths
        messageTable.getColumnModel().getColumn(0).setPreferredWidth(150); // Timestamp
        messageTable.getColumnModel().getColumn(1).setPreferredWidth(80);  // Command
        messageTable.getColumnModel().getColumn(2).setPreferredWidth(60);  // Grader
        messageTable.getColumnModel().getColumn(3).setPreferredWidth(60);  // Option
        messageTable.getColumnModel().getColumn(4).setPreferredWidth(200); // Content
        messageTable.getColumnModel().getColumn(5).setPreferredWidth(300); // Raw Message
        messageTable.getColumnModel().getColumn(6).setPreferredWidth(300); // Response

        JScrollPane messageScrollPane = new JScrollPane(messageTable);

        // Create button panel
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton refreshButton = new JButton("Refresh");
        refreshButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateMessageHistory();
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

        // Add components to main panel
        mainPanel.add(filterPanel, BorderLayout.NORTH);
        mainPanel.add(messageScrollPane, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        setContentPane(mainPanel);
    }

    /**
     * Applies the current filter to the message table.
     */
    private void applyFilter() {
        // null means no filter, and setRowFilter(null) shows every row.
        RowFilter<DefaultTableModel, Object> rf = null;
        String text = filterField.getText();
        String command = (String) commandFilterComboBox.getSelectedItem();

        try {
            // The free text is used as a case-insensitive regex matched anywhere in any column.
            // The command is matched exactly against column 1 only.
            if (command.equals("All")) {
                if (text.isEmpty()) {
                    rf = null; // No filtering
                } else {
                    // Filter by text in any column (case-insensitive)
                    rf = RowFilter.regexFilter("(?i)" + text);
                }
            } else {
                // The command names are plain letters, so anchoring them with ^ and $ needs no
                // escaping.
                if (text.isEmpty()) {
                    // Filter by command only
                    rf = RowFilter.regexFilter("^" + command + "$", 1);
                } else {
                    // Filter by both command and text (case-insensitive)
                    rf = RowFilter.andFilter(Arrays.asList(
                        RowFilter.regexFilter("^" + command + "$", 1),
                        RowFilter.regexFilter("(?i)" + text)
                    ));
                }
            }
        } catch (PatternSyntaxException e) {
            // Invalid regex, ignore
            return;
        }

        // An invalid pattern such as "[" returns before this point. The filter already in place
        // stays active.
        sorter.setRowFilter(rf);
    }

    /**
     * Updates the message history table with the latest message details.
     */
    private void updateMessageHistory() {
        // Clear existing rows
        messageTableModel.setRowCount(0);

        // Get message details from the emulator
        Map<String, Map<String, Object>> messageDetails = emulator.getMessageDetails();

        // Add each message to the table
        for (Map.Entry<String, Map<String, Object>> entry : messageDetails.entrySet()) {
            // Each entry holds "count" plus "message1" to "messageN", numbered from 1. A missing
            // count gives zero rows.
            Map<String, Object> details = entry.getValue();
            int count = (int) details.getOrDefault("count", 0);

            // Process each message
            for (int i = 1; i <= count; i++) {
                @SuppressWarnings("unchecked")
                Map<String, Object> messageDetail = (Map<String, Object>) details.get("message" + i);
                // Missing numbers in the sequence are skipped. graderNumber and option are
                // unboxed, so a null or non-Integer value there throws.
                if (messageDetail != null) {
                    String messageCommand = (String) messageDetail.get("command");
                    int graderNumber = (int) messageDetail.get("graderNumber");
                    int option = (int) messageDetail.get("option");
                    String content = (String) messageDetail.get("content");
                    String rawMessage = (String) messageDetail.get("rawMessage");
                    String response = (String) messageDetail.getOrDefault("response", "");

                    // Get timestamp and date
                    LocalTime timestamp = (LocalTime) messageDetail.get("timestamp");
                    LocalDate date = (LocalDate) messageDetail.get("date");
                    String formattedTimestamp = "";

                    // The timestamp stays blank unless both date and time are present. ISO formats
                    // put the year first with fixed-width fields, so sorting the text also sorts
                    // by time.
                    if (timestamp != null && date != null) {
                        formattedTimestamp = date.format(DateTimeFormatter.ISO_LOCAL_DATE) + " " + 
                                            timestamp.format(DateTimeFormatter.ISO_LOCAL_TIME);
                    }

                    // Add row to table
                    messageTableModel.addRow(new Object[]{
                        formattedTimestamp,
                        messageCommand,
                        graderNumber,
                        option,
                        content,
                        rawMessage,
                        response
                    });
                }
            }
        }

        // Sort by timestamp in descending order (newest first)
        List<RowSorter.SortKey> sortKeys = new ArrayList<>();
        // Each refresh resets the sort to newest first. A column the user picked by clicking a
        // header lasts at most one second.
        sortKeys.add(new RowSorter.SortKey(0, SortOrder.DESCENDING)); // 0 is the Timestamp column index
        sorter.setSortKeys(sortKeys);
        sorter.sort();

        // Reapply filter
        applyFilter();
    }

    @Override
    public void dispose() {
        refreshTimer.cancel(); // Cancel the timer when dialog is closed
        super.dispose();
    }
}
