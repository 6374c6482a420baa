/*
 * Swing console that loads farms from the database, lets the operator choose a farm, packing shed
 * and server, builds an editable form for a chosen outgoing message class by reflection, and
 * queues one copy of that message per selected grader on the server's COM port through the shared
 * timed sender. The three server combo boxes cascade: each selection rebuilds the next list and
 * ends by setting selectedServer. Choosing a command creates currentTxMessage and fills
 * fieldInputs. Preview and Send push those inputs back into the message through its setters. A
 * separate button reads a farm JSON file and writes it to the farm cache in a transaction.
 */
package za.co.seltavia.bundle.gui.grader;

import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
import com.guicedee.activitymaster.cerialmaster.client.TimedComPortSender;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.graders.Server;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.messaging.client.MessageDefinitions;
import za.co.uweassist.messaging.client.SendMessageDefinition;
import za.co.uweassist.messaging.client.abstractions.TxMessage;
import za.co.uweassist.server.services.IFarmService;

/**
 * Grader Management GUI for sending messages over COM ports.
 * Allows selection of command message objects and communication details via dropdowns and dynamic forms.
 */
@Log4j2
public class GraderManagementGUI extends JFrame {

    /**
     * Offers "All (255)" followed by the numbers 2 to 254, 254 entries in all, and allows several
     * non-adjacent selections at once.
     */
    private JList<String> graderSelector;
    private JComboBox<String> commandSelector;
    private JComboBox<String> farmSelector;
    private JComboBox<String> packingShedSelector;
    private JComboBox<String> serverSelector;
    private JButton sendCommandButton;
    private JButton openPortButton;
    private JButton closePortButton;
    private JTextArea logArea;
    private JTextArea messageStringArea;
    private JPanel mainPanel;
    private JPanel formPanel;
    private JPanel defaultFieldsPanel;
    private JLabel connectionStatusLabel;
    
    /**
     * Filled once in the constructor and only read afterwards; the command combo box shows the
     * names of its keys, and updateFormForSelectedCommand maps a chosen name back to its class.
     */
    private Map<SendMessageDefinition, Class<? extends TxMessage<?,?>>> availableCommands;
    /**
     * Maps a property name to its input, for the default fields and the command fields alike,
     * because both are added through addFieldToPanel. A command field whose name matches a default
     * key replaces that entry, so only the later input is written back.
     */
    private Map<String, JComponent> fieldInputs = new HashMap<>();
    /**
     * The message being edited. It is replaced each time a command is chosen, and it serves as the
     * template that sendCommand copies once per grader.
     */
    private TxMessage<?,?> currentTxMessage;
    
    // Farm and Server management
    private Map<String, Farm<?>> farmsMap = new HashMap<>();
    /**
     * Keyed by display name, so sheds that share a name keep only the last one added; every combo
     * item with that name then resolves to that shed.
     */
    private Map<String, PackingShed<?>> packingShedsMap = new HashMap<>();
    /**
     * Keys are "Server " plus the server number, matching the combo box text exactly, so two
     * servers with the same number collapse into one entry.
     */
    private Map<String, Server> serversMap = new HashMap<>();
    /**
     * Null whenever the server combo box is empty; sendCommand, openPort and closePort all refuse
     * to act in that state.
     */
    private Server selectedServer;
    
    /**
     * Fetched in the constructor and fetched again in loadFarms and uploadFarmState if it is still
     * null at that point.
     */
    private Mutiny.SessionFactory sessionFactory;
    private JTextField farmStateResourceIdField;
    private JButton uploadFarmStateButton;

    /**
     * Builds the whole window, wires each selector to the method that rebuilds the lists after it,
     * and ends with loadFarms. Loading is asynchronous, so the farm, shed and server lists fill in
     * some time after the constructor returns.
     */
    public GraderManagementGUI() {
        setTitle("Grader Management");
        setSize(800, 700);
        // Exit on close only in management mode, otherwise just hide
        if ("true".equals(System.getProperty("management","false")))
        {
            // main sets "management" to true before it constructs the frame, so a standalone
            // launch exits on close. Any other host keeps the process running and only hides the
            // window.
            setDefaultCloseOperation(EXIT_ON_CLOSE);
        }
        else
        {
            setDefaultCloseOperation(HIDE_ON_CLOSE);
        }
        // App icon
        try {
            // A missing resource gives null and the window keeps the default icon; an exception
            // from the image code is swallowed so that the window still opens.
            var iconUrl = za.co.seltavia.bundle.BootUWE.class.getResource("UWE-ASSIST_02.png");
            if (iconUrl != null) setIconImage(new ImageIcon(iconUrl).getImage());
        } catch (Exception ignored) { }

        // Initialize database session factory
        this.sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());

        // Server/Farm/PackedShed selection panel
        JPanel serverSelectionPanel = new JPanel();
        // Six rows for the six children added below: farm, packing shed, server, command, upload
        // row and connection row.
        serverSelectionPanel.setLayout(new GridLayout(6, 1));
        serverSelectionPanel.setBorder(BorderFactory.createTitledBorder("Server Selection"));

        // Farm selector
        JPanel farmPanel = new JPanel(new BorderLayout());
        farmPanel.add(new JLabel("Select Farm:"), BorderLayout.NORTH);
        farmSelector = new JComboBox<>();
        // Each farm change rebuilds the packing sheds, which in turn rebuild the servers. One farm
        // selection therefore settles selectedServer through the whole chain.
        farmSelector.addActionListener(e -> updatePackingShedSelector());
        farmPanel.add(farmSelector, BorderLayout.CENTER);
        serverSelectionPanel.add(farmPanel);

        // Packing Shed selector
        JPanel packingShedPanel = new JPanel(new BorderLayout());
        packingShedPanel.add(new JLabel("Select Packing Shed:"), BorderLayout.NORTH);
        packingShedSelector = new JComboBox<>();
        // Also fires while updatePackingShedSelector empties and refills this box;
        // updateServerSelector returns early when nothing is selected.
        packingShedSelector.addActionListener(e -> updateServerSelector());
        packingShedPanel.add(packingShedSelector, BorderLayout.CENTER);
        serverSelectionPanel.add(packingShedPanel);

        // Server selector
        JPanel serverPanel = new JPanel(new BorderLayout());
        serverPanel.add(new JLabel("Select Server:"), BorderLayout.NORTH);
        serverSelector = new JComboBox<>();
        // Fires when the user picks a server and while updateServerSelector refills the list. Each
        // call re-reads the selection from the combo box and does not rely on the event itself.
        serverSelector.addActionListener(e -> updateSelectedServer());
        serverPanel.add(serverSelector, BorderLayout.CENTER);
        serverSelectionPanel.add(serverPanel);

        // Get all available SendMessageDefinitions and their corresponding TxMessage classes
        availableCommands = MessageDefinitions.getSendMessageDefinitions();

        // Names are sorted alphabetically, so the list order does not depend on the iteration
        // order of the definitions map.
        List<String> commandNames = availableCommands.keySet().stream()
                .map(SendMessageDefinition::name)
                .sorted()
                .collect(Collectors.toList());

        // Built from an array, so the first name is already selected here. That happens before the
        // listener below is attached, so no form is built until showGUI calls
        // updateFormForSelectedCommand.
        commandSelector = new JComboBox<>(commandNames.toArray(new String[0]));

        // Every later selection rebuilds the form from a new message instance, so values typed for
        // the previous command are dropped.
        commandSelector.addActionListener(e -> updateFormForSelectedCommand());

        JPanel commandSelectorPanel = new JPanel(new BorderLayout());
        commandSelectorPanel.add(new JLabel("Select Command:"), BorderLayout.NORTH);
        commandSelectorPanel.add(commandSelector, BorderLayout.CENTER);
        serverSelectionPanel.add(commandSelectorPanel);

        // Farm state JSON upload panel
        {
            JPanel uploadPanel = new JPanel(new BorderLayout());
            JPanel uploadTop = new JPanel(new FlowLayout(FlowLayout.LEFT));
            uploadTop.add(new JLabel("Farm State Resource UUID:"));
            farmStateResourceIdField = new JTextField();
            farmStateResourceIdField.setColumns(36);
            uploadTop.add(farmStateResourceIdField);
            uploadFarmStateButton = new JButton("Upload Farm State JSON");
            // The UUID typed in the text field is not read here; uploadFarmState takes the farm's
            // identity from the JSON file itself.
            uploadFarmStateButton.addActionListener(e -> uploadFarmState());
            uploadTop.add(uploadFarmStateButton);
            uploadPanel.add(uploadTop, BorderLayout.CENTER);
            serverSelectionPanel.add(uploadPanel);
        }

        // Connection status and control panel
        JPanel connectionPanel = new JPanel(new BorderLayout());

        // Status display
        JPanel statusPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        connectionStatusLabel = new JLabel("Connection Status: Not Connected");
        statusPanel.add(connectionStatusLabel);
        connectionPanel.add(statusPanel, BorderLayout.CENTER);

        // Port control buttons
        JPanel portControlPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        openPortButton = new JButton("Open Port");
        openPortButton.addActionListener(e -> openPort());

        closePortButton = new JButton("Close Port");
        closePortButton.addActionListener(e -> closePort());
        // updateConnectionStatus takes over both buttons as soon as a server is selected or
        // cleared.
        closePortButton.setEnabled(false); // Initially disabled

        portControlPanel.add(openPortButton);
        portControlPanel.add(closePortButton);
        connectionPanel.add(portControlPanel, BorderLayout.EAST);

        serverSelectionPanel.add(connectionPanel);

        // Command selection panel
        JPanel selectionPanel = new JPanel();
        // With three rows and four children, GridLayout derives two columns. The grader list sits
        // beside the defaults, and the command form sits beside the send button.
        selectionPanel.setLayout(new GridLayout(3, 1));

        // Grader selection
        List<String> graderNumbers = new ArrayList<>();
        graderNumbers.add("All (255)");
        // Starts at 2 and stops at 254; the number 255 is reachable only through the "All" entry
        // above.
        for (int i = 2; i <= 254; i++) {
            graderNumbers.add(String.valueOf(i));
        }
        // Entries are display strings; sendCommand turns "All (255)" into 255 and parses every
        // other entry as an integer.
        graderSelector = new JList<>(graderNumbers.toArray(new String[0]));
        graderSelector.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        JScrollPane graderScrollPane = new JScrollPane(graderSelector);
        graderScrollPane.setPreferredSize(new Dimension(150, 100));

        JPanel graderPanel = new JPanel(new BorderLayout());
        graderPanel.add(new JLabel("Select Grader(s):"), BorderLayout.NORTH);
        graderPanel.add(graderScrollPane, BorderLayout.CENTER);
        selectionPanel.add(graderPanel);

        // Default fields panel
        defaultFieldsPanel = new JPanel();
        defaultFieldsPanel.setLayout(new BoxLayout(defaultFieldsPanel, BoxLayout.Y_AXIS));
        defaultFieldsPanel.setBorder(BorderFactory.createTitledBorder("Default Parameters"));

        JScrollPane defaultFieldsScrollPane = new JScrollPane(defaultFieldsPanel);
        defaultFieldsScrollPane.setPreferredSize(new Dimension(400, 150));

        selectionPanel.add(defaultFieldsScrollPane);

        // Dynamic form panel for selected command
        formPanel = new JPanel();
        formPanel.setLayout(new BoxLayout(formPanel, BoxLayout.Y_AXIS));
        formPanel.setBorder(BorderFactory.createTitledBorder("Command Parameters"));

        JScrollPane formScrollPane = new JScrollPane(formPanel);
        formScrollPane.setPreferredSize(new Dimension(400, 200));

        selectionPanel.add(formScrollPane);

        JPanel commandPanel = new JPanel();
        commandPanel.setLayout(new FlowLayout());

        sendCommandButton = new JButton("Send Command");
        sendCommandButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                sendCommand();
            }
        });
        commandPanel.add(sendCommandButton);

        selectionPanel.add(commandPanel);

        // Message string display area
        messageStringArea = new JTextArea();
        messageStringArea.setEditable(false);
        messageStringArea.setRows(8);
        messageStringArea.setLineWrap(true);
        messageStringArea.setWrapStyleWord(true);
        messageStringArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        JScrollPane messageScrollPane = new JScrollPane(messageStringArea);
        messageScrollPane.setBorder(BorderFactory.createTitledBorder("Generated Message"));
        messageScrollPane.setPreferredSize(new Dimension(800, 150));

        // Log display area
        logArea = new JTextArea();
        logArea.setEditable(false);
        JScrollPane logScrollPane = new JScrollPane(logArea);
        logScrollPane.setBorder(BorderFactory.createTitledBorder("Log"));

        // Split the bottom area into message (top) and log (bottom)
        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        splitPane.setTopComponent(messageScrollPane);
        splitPane.setBottomComponent(logScrollPane);
        // A resize weight of 0.3 gives 30% of any extra height to the message pane and the other
        // 70% to the log.
        splitPane.setResizeWeight(0.3); // 30% for message, 70% for log

        // Layout
        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.add(serverSelectionPanel, BorderLayout.NORTH);
        topPanel.add(selectionPanel, BorderLayout.CENTER);

        mainPanel.add(topPanel, BorderLayout.NORTH);
        mainPanel.add(splitPane, BorderLayout.CENTER);

        add(mainPanel);
        setLocationRelativeTo(null);
        
        // Load available farms
        loadFarms();
    }

    /**
     * Checks, in order, that graders, a command, a message and a connected server are present;
     * each missing item shows a warning and stops the send. It then writes the form into
     * currentTxMessage and clones that message once per target grader. Each clone gets the grader
     * number, the connection's COM port and the server number before it is queued. One grader
     * failing is logged and the loop moves on to the next.
     */
    private void sendCommand() {
        List<String> selectedGraders = graderSelector.getSelectedValuesList();
        if (selectedGraders.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please select at least one grader.", "No Grader Selected", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // The command name only feeds the log line; the message that is sent is currentTxMessage,
        // which was built when this name was selected.
        String selectedCommand = (String) commandSelector.getSelectedItem();
        if (selectedCommand == null) {
            JOptionPane.showMessageDialog(this, "Please select a command.", "No Command Selected", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Guards the window between showing the frame and the first form build, and the case where
        // creating the message by reflection failed.
        if (currentTxMessage == null) {
            JOptionPane.showMessageDialog(this, "Please select a command first.", "No Command Selected", JOptionPane.WARNING_MESSAGE);
            return;
        }

        if (selectedServer == null) {
            JOptionPane.showMessageDialog(this, "Please select a server first.", "No Server Selected", JOptionPane.WARNING_MESSAGE);
            return;
        }

        ComPortConnection<?> connection = selectedServer.getConnection();
        // Requires both a connection object and a true valid(). A server whose port was closed
        // keeps its connection but fails valid().
        if (connection == null || !selectedServer.valid()) {
            JOptionPane.showMessageDialog(this, "Server is not connected. Please open the port first.", "Server Not Connected", JOptionPane.WARNING_MESSAGE);

            return;
        }

        try {
            // Update the command message with values from the form
            updateTxMessageFromForm();
            
            // A form value that cannot be converted throws before this line, so nothing is logged
            // as sent and no grader is processed.
            logArea.append("Sending command: " + selectedCommand + " to graders: " + String.join(", ", selectedGraders) + "\n");

            // Check if "All" is selected
            boolean allGradersSelected = selectedGraders.stream().anyMatch(g -> g.contains("All"));
            
            // Determine which graders to send to
            List<String> gradersToProcess = allGradersSelected ?
                selectedGraders.stream().filter(g -> g.contains("All")).collect(Collectors.toList()) :
                selectedGraders;

            // Array to hold all message strings
            StringBuilder allMessages = new StringBuilder();

            // Process each grader
            for (String graderStr : gradersToProcess) {
                // When "All (255)" is among the choices, every other selection is dropped. For
                // example, choosing "All (255)", "3" and "7" sends one message to 255, while
                // choosing "3" and "7" sends two copies.
                int graderNumber;
                if (graderStr.contains("All")) {
                    graderNumber = 255;
                } else {
                    graderNumber = Integer.parseInt(graderStr);
                }

                try {
                    // Create a new instance of the TxMessage for each grader
                    Class<? extends TxMessage> txMessageClass = currentTxMessage.getClass();
                    // The copy needs a no-arg constructor and takes every instance field, those
                    // inherited from TxMessage included. It is shallow, so copies share any
                    // referenced objects with currentTxMessage.
                    Constructor<?> constructor = txMessageClass.getDeclaredConstructor();
                    // Uses the runtime class of the template, so the copy is of the same concrete
                    // command even when that class is a subclass of the one listed in
                    // availableCommands.
                    TxMessage<?,?> txMessage = (TxMessage<?,?>) constructor.newInstance();
                    
                    // Copy all fields from the current message
                    for (Class<?> c = txMessageClass; c != Object.class; c = c.getSuperclass()) {
                        for (Field field : c.getDeclaredFields()) {
                            field.setAccessible(true);
                            if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                                field.set(txMessage, field.get(currentTxMessage));
                            }
                        }
                    }
                    
                    // Set grader-specific properties
                    txMessage.setGraderNumber(graderNumber);
                    
                    // Set communication details from selected server
                    Integer comPort = connection.getComPort();
                    // Overrides whatever COM Port the form set, so the COM Port input only affects
                    // Preview. The Grader Number input is overridden in the same way two lines
                    // above.
                    txMessage.setComPort(comPort);
                    txMessage.setServerNumber(selectedServer.getServerNumber());
                    
                    // Set default values if not already set
                    if (txMessage.getAssignedDelay() == null) {
                        // These three fallbacks apply only when the message still holds null after
                        // the form was written. A default-field spinner always yields a number, 0
                        // when it started from null.
                        txMessage.setAssignedDelay(3000); // Default delay
                    }
                    if (txMessage.getAssignedRetry() == null) {
                        txMessage.setAssignedRetry(2.0); // Default retry
                    }
                    if (txMessage.getAssignedTimeout() == null) {
                        txMessage.setAssignedTimeout(1500); // Default timeout
                    }

                    // Generate message string and accumulate
                    String messageString = txMessage.generateMessage();
                    // Adds a blank line only between entries. Graders 3 and 7 give "Grader 3:",
                    // message, a blank line, "Grader 7:", message.
                    if (allMessages.length() > 0) {
                        allMessages.append("\n\n"); // Separator between messages
                    }
                    allMessages.append("Grader ").append(graderNumber).append(":\n");
                    allMessages.append(messageString);
                    
                    logArea.append("Generated message: " + messageString + "\n");

                    // Enqueue message via MultiTimedComPortSender
                    TimedComPortSender sender = MultiTimedComPortSender.getInstance().getOrCreateSender(comPort, null);
                    // Queueing is asynchronous. The result or error arrives on another thread, so
                    // it is passed to the Swing thread before it touches the log. The "queued"
                    // line below is usually logged before any result.
                    sender.enqueuePriority(txMessage)
                            .subscribe()
                            .with(res -> {
                                SwingUtilities.invokeLater(() -> logArea.append("Message result (" + txMessage.getFriendlyName() + ") state=" + res.terminalState + ", attempts=" + res.attempts + "\n"));
                            }, err -> {
                                SwingUtilities.invokeLater(() -> logArea.append("Error enqueueing message: " + err.getMessage() + "\n"));
                            });
                    // Logged right after subscribing and does not wait for delivery; the outcome
                    // is reported later by the callbacks above.
                    logArea.append("Message queued to server " + selectedServer.getServerNumber() + " on COM port " + comPort + "\n");
                    
                } catch (Exception ex) {
                    // Covers failures in reflection, setters, message generation or getting the
                    // sender for this one grader. Messages already queued for earlier graders stay
                    // queued.
                    logArea.append("Error creating or sending command for grader " + graderStr + ": " + ex.getMessage() + "\n");
                    ex.printStackTrace();
                }
            }
            
            // Update the message string area with all generated messages
            messageStringArea.setText(allMessages.toString());
            
        } catch (Exception ex) {
            logArea.append("Error updating command from form: " + ex.getMessage() + "\n");
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds the Default Parameters panel from currentTxMessage, the selected server and fixed
     * fallbacks. It re-puts the same five keys into fieldInputs, so stale inputs from the old
     * panel are replaced and not left behind. It is called after a command is chosen and after
     * every server change.
     */
    private void updateDefaultFieldsPanel() {
        defaultFieldsPanel.removeAll();
        
        if (currentTxMessage == null) {
            defaultFieldsPanel.revalidate();
            defaultFieldsPanel.repaint();
            return;
        }

        // Set default values from server if available
        Integer comPort = 1; // Default fallback
        // These fallbacks hold when no server or connection is selected. The selected server's
        // properties replace them, and any non-null value already on the message wins over both.
        // updateSelectedServer clears those four on the message first, so a server change brings
        // the server's own values. A null coming from the properties shows as 0 in the spinner.
        Integer assignedDelay = 1000; // Default fallback
        Double assignedRetry = 2.0; // Default fallback  
        Integer assignedTimeout = 1000; // Default fallback
        
        // A server without properties keeps all three numeric fallbacks, and a server without a
        // connection keeps COM port 1.
        if (selectedServer != null) {
            if (selectedServer.getConnection() != null) {
                comPort = selectedServer.getConnection().getComPort();
            }
            if (selectedServer.getProperties() != null) {
                assignedDelay = selectedServer.getProperties().getGeneralMessageDelay();
                assignedRetry = selectedServer.getProperties().getGeneralMessageRetry();
                assignedTimeout = selectedServer.getProperties().getGeneralMessageTimeout();
            }
        }
        
        // Override with message-specific values if available
        if (currentTxMessage.getComPort() != null) {
            // Reached after a Preview or Send has written the form into the message, so the next
            // rebuild shows what was last sent. updateSelectedServer clears this value before it
            // rebuilds.
            comPort = currentTxMessage.getComPort();
        }
        if (currentTxMessage.getAssignedDelay() != null) {
            assignedDelay = currentTxMessage.getAssignedDelay();
        }
        if (currentTxMessage.getAssignedRetry() != null) {
            assignedRetry = currentTxMessage.getAssignedRetry();
        }
        if (currentTxMessage.getAssignedTimeout() != null) {
            assignedTimeout = currentTxMessage.getAssignedTimeout();
        }

        // Add default parameter fields
        addFieldToPanel(defaultFieldsPanel, "Grader Number", "graderNumber", Integer.class, currentTxMessage.getGraderNumber());
        // The Grader Number input is fed from the message alone, with no server or fallback value,
        // so a null shows as 0 in its spinner.
        addFieldToPanel(defaultFieldsPanel, "COM Port", "comPort", Integer.class, comPort);
        addFieldToPanel(defaultFieldsPanel, "Assigned Delay", "assignedDelay", Integer.class, assignedDelay);
        addFieldToPanel(defaultFieldsPanel, "Assigned Retry", "assignedRetry", Double.class, assignedRetry);
        addFieldToPanel(defaultFieldsPanel, "Assigned Timeout", "assignedTimeout", Integer.class, assignedTimeout);

        defaultFieldsPanel.revalidate();
        defaultFieldsPanel.repaint();
    }

    /**
     * Resolves the selected name to its message class and creates a fresh instance with that
     * class's no-argument constructor. The defaults panel is built first, then one input for each
     * non-static declared field except serialVersionUID, then a Preview button. Any reflection
     * failure is logged, and the form stays as far as it was built.
     */
    private void updateFormForSelectedCommand() {
        formPanel.removeAll();
        fieldInputs.clear();

        String selectedCommand = (String) commandSelector.getSelectedItem();
        if (selectedCommand == null) {
            formPanel.revalidate();
            formPanel.repaint();
            return;
        }

        // Find the corresponding class for the selected command
        Class<? extends TxMessage<?,?>> commandClass = null;
        // A linear scan that compares definition names. If two definitions share a name, whichever
        // comes first in the map's iteration order wins.
        for (Map.Entry<SendMessageDefinition, Class<? extends TxMessage<?,?>>> entry : availableCommands.entrySet()) {
            if (entry.getKey().name().equals(selectedCommand)) {
                commandClass = entry.getValue();
                break;
            }
        }

        if (commandClass == null) {
            formPanel.revalidate();
            formPanel.repaint();
            return;
        }

        try {
            // Create a new instance of the selected command class
            Constructor<?> constructor = commandClass.getDeclaredConstructor();
            // Assigned before updateDefaultFieldsPanel runs, because that method reads its values
            // from this new instance.
            currentTxMessage = (TxMessage<?,?>) constructor.newInstance();

            // Update default fields panel
            updateDefaultFieldsPanel();

            // Create form fields based on the fields declared by the command class
            // Only fields declared by the command class itself appear here.
            for (Field field : commandClass.getDeclaredFields()) {
                // Private fields need to be accessible here so that field.get below can read their
                // initial values.
                field.setAccessible(true);
                // Skip serialVersionUID and static fields
                if (!field.getName().equals("serialVersionUID") && 
                    !java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                    
                    // The label is the raw field name, and the same name later becomes the setter
                    // lookup key. A field named "speed" is written back through "setSpeed".
                    addFormField(field.getName(), field.getName(), field.getType(), field.get(currentTxMessage));
                }
            }

            // Add a button to preview the generated message string
            JButton previewButton = new JButton("Preview Message");
            // Preview writes the form into the same message that Send later copies, so previewing
            // also updates the template.
            previewButton.addActionListener(e -> previewMessage());
            formPanel.add(previewButton);

            formPanel.revalidate();
            formPanel.repaint();
        } catch (Exception ex) {
            logArea.append("Error creating form for command: " + ex.getMessage() + "\n");
            ex.printStackTrace();
        }
    }

    /**
     * Chooses the input by the declared type: a checkbox for boolean, an integer spinner for int,
     * a double spinner for double, and a text field for anything else. The input is registered in
     * fieldInputs under property. updateTxMessageFromForm later reads the value back by checking
     * the input's class, not the field's type.
     */
    private void addFieldToPanel(JPanel panel, String label, String property, Class<?> type, Object value) {
        // Create a panel for each field with proper layout
        JPanel fieldPanel = new JPanel(new GridBagLayout());
        fieldPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        
        // Label constraints
        GridBagConstraints labelConstraints = new GridBagConstraints();
        labelConstraints.gridx = 0;
        labelConstraints.gridy = 0;
        labelConstraints.anchor = GridBagConstraints.WEST;
        labelConstraints.insets = new Insets(2, 5, 2, 10);
        labelConstraints.weightx = 0.3;
        
        // Input field constraints
        GridBagConstraints inputConstraints = new GridBagConstraints();
        inputConstraints.gridx = 1;
        inputConstraints.gridy = 0;
        inputConstraints.fill = GridBagConstraints.HORIZONTAL;
        inputConstraints.weightx = 0.7;
        inputConstraints.insets = new Insets(2, 0, 2, 5);
        
        // Create label
        JLabel fieldLabel = new JLabel(label + ":");
        fieldLabel.setPreferredSize(new Dimension(150, 25));
        fieldPanel.add(fieldLabel, labelConstraints);
        
        // Create input component based on type
        JComponent input;
        // A null Boolean shows as unchecked, so writing back sets false and not null.
        if (type == Boolean.class || type == boolean.class) {
            JCheckBox checkBox = new JCheckBox();
            checkBox.setSelected(value != null && (Boolean) value);
            input = checkBox;
        } else if (type == Integer.class || type == int.class) {
            // Starts at 0 when the value is null, with step 1 across the full int range. The value
            // is cast to Integer, which also works for a boxed primitive int.
            JSpinner spinner = new JSpinner(new SpinnerNumberModel(value != null ? (Integer) value : 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 1));
            JSpinner.DefaultEditor editor = (JSpinner.DefaultEditor) spinner.getEditor();
            editor.getTextField().setColumns(10);
            input = spinner;
        } else if (type == Double.class || type == double.class) {
            // Steps by 0.1. The lower bound is -Double.MAX_VALUE, the most negative finite double;
            // Double.MIN_VALUE would be the smallest positive value.
            JSpinner spinner = new JSpinner(new SpinnerNumberModel(value != null ? (Double) value : 0.0, -Double.MAX_VALUE, Double.MAX_VALUE, 0.1));
            JSpinner.DefaultEditor editor = (JSpinner.DefaultEditor) spinner.getEditor();
            editor.getTextField().setColumns(10);
            input = spinner;
        } else {
            // Shows toString() of the value, or empty text for null. updateTxMessageFromForm
            // parses the text only for String, Integer and Double setter parameters.
            JTextField textField = new JTextField(value != null ? value.toString() : "");
            textField.setColumns(20);
            input = textField;
        }

        input.setPreferredSize(new Dimension(200, 25));
        fieldPanel.add(input, inputConstraints);
        
        // Add the field panel to the main panel
        GridBagConstraints panelConstraints = new GridBagConstraints();
        panelConstraints.gridx = 0;
        // Row index taken from how many children the panel already has, so fields are numbered in
        // the order they are added.
        panelConstraints.gridy = panel.getComponentCount();
        panelConstraints.fill = GridBagConstraints.HORIZONTAL;
        panelConstraints.weightx = 1.0;
        panel.add(fieldPanel, panelConstraints);

        // put replaces any earlier input under the same property, so rebuilding a panel never
        // leaves two inputs for one key.
        fieldInputs.put(property, input);
    }

    /**
     * Command fields go to formPanel, while defaults are added to defaultFieldsPanel directly.
     */
    private void addFormField(String label, String property, Class<?> type, Object value) {
        addFieldToPanel(formPanel, label, property, type, value);
    }

    /**
     * Writes the form into currentTxMessage and shows one generated string. No grader, COM port or
     * server override is applied here, unlike in sendCommand.
     */
    private void previewMessage() {
        try {
            updateTxMessageFromForm();
            messageStringArea.setText(currentTxMessage.generateMessage());
        } catch (Exception ex) {
            logArea.append("Error generating message: " + ex.getMessage() + "\n");
            ex.printStackTrace();
        }
    }

    /**
     * Builds "set" plus the property name with its first letter in upper case, then invokes the
     * first public one-argument method with that name; "comPort" becomes "setComPort". fieldInputs
     * is a HashMap, so the order of setter calls is unspecified. The first conversion or
     * invocation failure stops the loop and reaches the caller.
     */
    private void updateTxMessageFromForm() throws Exception {
        for (Map.Entry<String, JComponent> entry : fieldInputs.entrySet()) {
            String property = entry.getKey();
            JComponent input = entry.getValue();

            // Find the matching setter and invoke it with the input's value
            String setterName = "set" + property.substring(0, 1).toUpperCase() + property.substring(1);
            // getMethods includes public inherited setters, so default keys such as assignedDelay
            // resolve even though they are not declared on the command class.
            for (Method method : currentTxMessage.getClass().getMethods()) {
                if (method.getName().equals(setterName) && method.getParameterCount() == 1) {
                    Class<?> paramType = method.getParameterTypes()[0];
                    // Stays null when a text field's setter takes some other type. A setter with a
                    // primitive parameter then makes invoke throw IllegalArgumentException.
                    Object value = null;

                    if (input instanceof JCheckBox) {
                        value = ((JCheckBox) input).isSelected();
                    } else if (input instanceof JSpinner) {
                        JSpinner spinner = (JSpinner) input;
                        value = spinner.getValue();
                        
                        // Convert to correct type
                        if (paramType == Integer.class || paramType == int.class) {
                            // A spinner holds the type of its model, so it is converted to the
                            // setter's numeric type. Otherwise an Integer spinner feeding a double
                            // setter would fail in invoke.
                            value = ((Number) value).intValue();
                        } else if (paramType == Double.class || paramType == double.class) {
                            value = ((Number) value).doubleValue();
                        }
                    } else if (input instanceof JTextField) {
                        String text = ((JTextField) input).getText();

                        if (paramType == String.class) {
                            value = text;
                        } else if (paramType == Integer.class || paramType == int.class) {
                            // Empty or non-numeric text throws NumberFormatException here, which
                            // Preview and Send report in the log.
                            value = Integer.parseInt(text);
                        } else if (paramType == Double.class || paramType == double.class) {
                            value = Double.parseDouble(text);
                        }
                    }
                    // Any setter is called only if a matching name exists; inputs with no matching
                    // setter are skipped silently.
                    method.invoke(currentTxMessage, value);
                    break;
                }
            }
        }
    }

    /**
     * Opens a reactive session, fetches every farm and closes the session whether the fetch
     * succeeds or fails. The results are then moved to the Swing thread to refill the farm list,
     * and the first farm is selected, which cascades down to the sheds and servers. Both success
     * and failure only write to the log.
     */
    private void loadFarms() {
        try {
            // Ensure sessionFactory is initialized
            if (sessionFactory == null) {
                sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
            }

            // Get farm data using Mutiny
            IFarmService<?> farmService = IGuiceContext.get(IFarmService.class);

            // Runs asynchronously, so the constructor returns before any farm is listed; until
            // then the selectors are empty and selectedServer is null.
            sessionFactory.openSession()
                .chain(session -> farmService.getAllFarms(session)
                    .eventually(() -> session.close())
                )
                .subscribe()
                .with(farms -> {
                    // The reactive callbacks can arrive off the Swing thread, so every widget and
                    // map update is posted to it.
                    SwingUtilities.invokeLater(() -> {
                        farmsMap.clear();
                        farmSelector.removeAllItems();
                        
                        // Each map entry is stored before its name is added, because adding the
                        // first item selects it and can fire the farm listener, which looks the
                        // name up in farmsMap.
                        for (Farm<?> farm : farms) {
                            String farmName = farm.getName();
                            farmsMap.put(farmName, farm);
                            farmSelector.addItem(farmName);
                        }
                        
                        // Calls updatePackingShedSelector explicitly as well, so the cascade runs
                        // even if setting the same index raises no event.
                        if (farmSelector.getItemCount() > 0) {
                            farmSelector.setSelectedIndex(0);
                            updatePackingShedSelector();
                        }
                        
                        logArea.append("Loaded " + farms.size() + " farms\n");
                    });
                }, err -> {
                    // Only the log records a load failure; the selectors stay empty and nothing
                    // retries.
                    SwingUtilities.invokeLater(() -> {
                        logArea.append("Error loading farms: " + err.getMessage() + "\n");
                        err.printStackTrace();
                    });
                });
                
        } catch (Exception ex) {
            SwingUtilities.invokeLater(() -> {
                logArea.append("Error initializing farm loading: " + ex.getMessage() + "\n");
                ex.printStackTrace();
            });
        }
    }

    /**
     * Rebuilds the shed list from the farm selected by name, selects the first shed and cascades
     * to the servers. A farm with no sheds leaves the shed and server lists empty but keeps the
     * previous selectedServer, because updateServerSelector is not reached.
     */
    private void updatePackingShedSelector() {
        try {
            String selectedFarmName = (String) farmSelector.getSelectedItem();
            // Emptying the farm combo box can fire this listener with nothing selected; this
            // return covers that case.
            if (selectedFarmName == null) return;
            
            Farm<?> selectedFarm = farmsMap.get(selectedFarmName);
            if (selectedFarm == null) return;
            
            packingShedsMap.clear();
            packingShedSelector.removeAllItems();

            // Copied into a list so that the loop and the size in the log line work on a fixed
            // snapshot of the farm's sheds.
            List<PackingShed<?>> packingSheds = new ArrayList<>(selectedFarm.getPackingSheds());
            
            for (PackingShed<?> packingShed : packingSheds) {
                String packingShedName = packingShed.getName();
                // As with farms, the map entry is stored before addItem so that a listener fired
                // by adding the first item finds it.
                packingShedsMap.put(packingShedName, packingShed);
                packingShedSelector.addItem(packingShedName);
            }
            
            if (packingShedSelector.getItemCount() > 0) {
                packingShedSelector.setSelectedIndex(0);
                updateServerSelector();
            }
            
            logArea.append("Loaded " + packingSheds.size() + " packing sheds for farm " + selectedFarmName + "\n");
            
        } catch (Exception ex) {
            logArea.append("Error updating packing shed selector: " + ex.getMessage() + "\n");
            ex.printStackTrace();
        }
    }

    /**
     * Mirrors updatePackingShedSelector one level down: it lists the shed's servers as "Server N",
     * selects the first one and settles selectedServer. A shed with no servers empties the combo
     * box, which can set selectedServer to null through the listener.
     */
    private void updateServerSelector() {
        try {
            String selectedPackingShedName = (String) packingShedSelector.getSelectedItem();
            if (selectedPackingShedName == null) return;
            
            PackingShed<?> selectedPackingShed = packingShedsMap.get(selectedPackingShedName);
            if (selectedPackingShed == null) return;
            
            serversMap.clear();
            serverSelector.removeAllItems();
            
            List<Server> servers = selectedPackingShed.getServers();
            
            for (Server server : servers) {
                // The label is the only key into serversMap, so it has to match the text added to
                // the combo box exactly.
                String serverName = "Server " + server.getServerNumber();
                serversMap.put(serverName, server);
                serverSelector.addItem(serverName);
            }
            
            if (serverSelector.getItemCount() > 0) {
                serverSelector.setSelectedIndex(0);
                updateSelectedServer();
            }
            
            logArea.append("Loaded " + servers.size() + " servers for packing shed " + selectedPackingShedName + "\n");
            
        } catch (Exception ex) {
            logArea.append("Error updating server selector: " + ex.getMessage() + "\n");
            ex.printStackTrace();
        }
    }

    /**
     * Sets selectedServer from the current combo text and refreshes the port buttons. If a command
     * form is open, it rebuilds the defaults so that they follow the new server.
     */
    private void updateSelectedServer() {
        try {
            String selectedServerName = (String) serverSelector.getSelectedItem();
            // Reached when the combo box is emptied. The status reads "No Server Selected" and
            // both port buttons are disabled.
            if (selectedServerName == null) {
                selectedServer = null;
                updateConnectionStatus();
                return;
            }
            
            // A name missing from serversMap gives null, which updateConnectionStatus treats the
            // same as no server being selected.
            selectedServer = serversMap.get(selectedServerName);
            updateConnectionStatus();
            
            // Update default fields panel if a command is currently being displayed
            if (currentTxMessage != null) {
                // The values a Preview or Send wrote into the message are cleared, so the rebuilt
                // defaults take the COM port, delay, retry and timeout of the newly selected server.
                currentTxMessage.setComPort(null);
                currentTxMessage.setAssignedDelay(null);
                currentTxMessage.setAssignedRetry(null);
                currentTxMessage.setAssignedTimeout(null);
                updateDefaultFieldsPanel();
            }
            
            logArea.append("Selected server: " + selectedServerName + "\n");
            
        } catch (Exception ex) {
            logArea.append("Error updating selected server: " + ex.getMessage() + "\n");
            ex.printStackTrace();
        }
    }

    /**
     * Picks one of four states: no server, which disables both buttons; no connection object,
     * which enables Open; a valid connection, which enables Close and shows its port; or a
     * connection that is not valid, shown as Port Closed, which enables Open.
     */
    private void updateConnectionStatus() {
        if (selectedServer == null) {
            connectionStatusLabel.setText("Connection Status: No Server Selected");
            openPortButton.setEnabled(false);
            closePortButton.setEnabled(false);
            return;
        }
        
        ComPortConnection<?> connection = selectedServer.getConnection();
        
        // A server that has never been connected has no connection object, which is different from
        // a closed port.
        if (connection == null) {
            connectionStatusLabel.setText("Connection Status: Not Connected");
            openPortButton.setEnabled(true);
            closePortButton.setEnabled(false);
        } else {
            // The port number is shown only in this branch, where the connection is valid.
            if (selectedServer.valid()) {
                connectionStatusLabel.setText("Connection Status: Connected to COM Port " + connection.getComPort());
                openPortButton.setEnabled(false);
                closePortButton.setEnabled(true);
            } else {
                connectionStatusLabel.setText("Connection Status: Port Closed");
                openPortButton.setEnabled(true);
                closePortButton.setEnabled(false);
            }
        }
    }

    /**
     * Asks the selected server to connect and logs the outcome. The buttons are refreshed in both
     * cases, and not refreshed when connect throws.
     */
    private void openPort() {
        if (selectedServer == null) {
            logArea.append("No server selected\n");
            return;
        }
        
        try {
            // connect reports failure by returning false; exceptions go to the catch block below.
            boolean connected = selectedServer.connect();
            
            if (connected) {
                logArea.append("Connected to server " + selectedServer.getServerNumber() + "\n");
            } else {
                logArea.append("Failed to connect to server " + selectedServer.getServerNumber() + "\n");
            }
            
            // Re-reads the server's connection so that the label and buttons match what connect
            // actually did.
            updateConnectionStatus();
        } catch (Exception ex) {
            logArea.append("Error opening port: " + ex.getMessage() + "\n");
            ex.printStackTrace();
        }
    }

    /**
     * Closes the selected server's port and refreshes the buttons. The success line is logged
     * whenever close returns normally.
     */
    private void closePort() {
        if (selectedServer == null) {
            logArea.append("No server selected\n");
            return;
        }
        
        try {
            // The server keeps its connection object afterwards, which is why the status then
            // reads Port Closed and not Not Connected.
            selectedServer.close();
            
            logArea.append("Closed connection to server " + selectedServer.getServerNumber() + "\n");
            updateConnectionStatus();
        } catch (Exception ex) {
            logArea.append("Error closing port: " + ex.getMessage() + "\n");
            ex.printStackTrace();
        }
    }

    /**
     * Posts the showing of the frame and the first form build to the Swing thread, so it can be
     * called from any thread.
     */
    public void showGUI() {
        SwingUtilities.invokeLater(() -> {
            setVisible(true);
            // Initialize the form when the GUI is shown
            if (commandSelector.getItemCount() > 0) {
                // Needed because the first command was selected before the listener was attached,
                // so no event has built the form yet.
                updateFormForSelectedCommand();
            }
        });
    }

    /**
     * Sets up window decoration, the look and feel and dependency injection before creating the
     * frame on the Swing thread. A failure in the look-and-feel or injection step is reported and
     * does not stop the window from being created.
     */
    public static void main(String[] args) {
        try {
            // Window decorations and management mode
            System.setProperty("flatlaf.useWindowDecorations", "true");
            System.setProperty("flatlaf.menuBarEmbedded", "true");
            JFrame.setDefaultLookAndFeelDecorated(true);
            JDialog.setDefaultLookAndFeelDecorated(true);
            // Set before the frame exists, because the constructor reads this property to choose
            // EXIT_ON_CLOSE.
            System.setProperty("management","true");

            // Apply FlatLaf Dark Mac theme when available
            try { com.formdev.flatlaf.FlatLaf.setup(new com.formdev.flatlaf.themes.FlatMacDarkLaf()); } catch (Throwable ignored) { }

            // Minimal DI bootstrap before the GUI is created
            try {
                // Registers the module names to scan and then injects, so the session factory and
                // the services requested later can be resolved from the context.
                com.guicedee.guicedinjection.GuiceContext.registerModuleForScanning.add("UWEAssist");
                IGuiceContext.registerModule("za.co.seltavia.webassist");
                com.guicedee.guicedinjection.GuiceContext.instance().inject();
            } catch (Throwable t) {
                System.err.println("Warning: Minimal DI bootstrap failed: " + t.getMessage());
            }

            // The frame is created on the Swing thread; showGUI posts one more task, which runs
            // after this one finishes.
            SwingUtilities.invokeLater(() -> {
                GraderManagementGUI gui = new GraderManagementGUI();
                gui.showGUI();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets the user pick a JSON file, reads it as a Farm with the injected default object mapper,
     * and stores it through updateCache inside a transaction keyed by the farm's own id. Reading
     * or parsing errors go to the log area, while a transaction failure is only logged by log4j.
     */
    private void uploadFarmState() {
        JFileChooser chooser = new JFileChooser();
        chooser.setCurrentDirectory(new File(System.getProperty("user.dir", ".")));
        chooser.setDialogTitle("Select Farm State JSON File");
        chooser.setFileFilter(new FileNameExtensionFilter("JSON Files", "json"));
        int result = chooser.showOpenDialog(this);
        if (result != JFileChooser.APPROVE_OPTION) return;
        File file = chooser.getSelectedFile();
        // A cancelled dialog has already returned above; this check covers a typed name that does
        // not exist on disk.
        if (file == null || !file.exists()) {
            JOptionPane.showMessageDialog(this, "Selected file does not exist.", "File Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        try {

            // The whole file is read into memory before any service is fetched, so an unreadable
            // file fails before the database is touched.
            var allBytes  = Files.readAllBytes(Path.of(file.getAbsolutePath()));
            if (sessionFactory == null) {
                sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
            }
            IResourceItemService<?> resourceItemService = IGuiceContext.get(IResourceItemService.class);
            IFarmService<?> farmService = IGuiceContext.get(IFarmService.class);
            // Parsing happens outside the transaction; a malformed file throws here and is
            // reported in the log area.
            Farm<?> farm = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).readValue(allBytes,Farm.class);

            // withTransaction commits when the returned reactive result completes and rolls back
            // if it fails.
            sessionFactory.withTransaction((session,tx) -> {
                return farmService.updateCache(session, farm.getId(), farm, null, null);
            })
            .subscribe().with(v -> {
                SwingUtilities.invokeLater(() -> {
                    log.info("Farm State Saved");
                    logArea.append("Farm State Saved\n");
                    // A successful upload ends the process only in management mode, where closing
                    // the frame does too; a frame embedded in the tray leaves the tray running.
                    if (getDefaultCloseOperation() == EXIT_ON_CLOSE) System.exit(0);
                });
            }, err -> {
                // On failure, nothing is added to the log area and the process does not exit; only
                // the error is logged through log4j.
                SwingUtilities.invokeLater(() -> log.fatal(err.getMessage(),err));
            });
        } catch (Exception ex) {
            logArea.append("Error reading file or uploading: " + ex.getMessage() + "\n");
            ex.printStackTrace();
        }
    }
}
