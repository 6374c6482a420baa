package za.co.seltavia.bundle.model;

import com.fazecast.jSerialComm.SerialPort;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;

import za.co.uweassist.messaging.client.MessageDefinitions;
import za.co.uweassist.messaging.client.enumerations.ServerCommands;
import za.co.uweassist.messaging.client.graders.OnlineCheck;
import za.co.uweassist.messaging.client.packinstructions.SavePackInstructionSingleCommand;
import za.co.uweassist.messaging.client.staff.SaveStaffToRegisterMessage;

/**
 * Emulates a grader device for testing purposes.
 * This class handles communication with the server and simulates grader behavior.
 */
@Log4j2
public class GraderEmulator extends Grader {
    /**
     * Factory reference used for persisting emulator state.
     * When emulators are created before a factory is set, state won't be saved until a factory is assigned.
     */
    private static GraderEmulatorFactory factory;

    /**
     * Sets the factory used for state persistence.
     * @param factory the factory to use
     */
    public static void setFactory(GraderEmulatorFactory factory) {
        // This is static, so one factory serves every emulator. Each setter below calls its
        // saveState and swallows any failure; the in-memory change is kept either way.
        GraderEmulator.factory = factory;
    }
    
    /**
     * The name of the COM port used for communication.
     */
    private String comPortName;
    private SerialPort comPort;
    
    /**
     * Flag indicating whether the grader is connected.
     */
    private boolean connected = false;
    
    /**
     * Executor service for handling asynchronous operations.
     */
    private ExecutorService executor;

    // ===== Process-wide shared COM port connections per port name =====
    private static final Map<String, SharedConnection> SHARED_CONNECTIONS = new HashMap<>();

    // ===== Per-port global send scheduling and locks to prevent overlapping responses in Multi Grader mode =====
    private static final ConcurrentHashMap<String, Long> LAST_SEND_TIME_MS = new ConcurrentHashMap<>();
    /**
     * Both maps are keyed by port name and never cleared. Send spacing therefore carries over a
     * close and reopen of the same port.
     */
    private static final ConcurrentHashMap<String, Object> PORT_LOCKS = new ConcurrentHashMap<>();

    // ===== Routing context for sendResponse() =====
    private static final ThreadLocal<String> CURRENT_RX_COM_PORT = new ThreadLocal<>();
    /**
     * routeMessage sets this around each handler call so sendResponse replies on the receiving
     * port. It is thread-local because every port has its own listener thread.
     */
    static void setCurrentRxComPort(String portName) { CURRENT_RX_COM_PORT.set(portName); }
    static void clearCurrentRxComPort() { CURRENT_RX_COM_PORT.remove(); }
    static String getCurrentRxComPort() { return CURRENT_RX_COM_PORT.get(); }

    /**
     * Shared connection wrapper to safely share a single SerialPort instance across multiple GraderEmulator instances.
     * Routes incoming frames to the correct emulator by grader number.
     */
    private static class SharedConnection {
        /**
         * There is one instance per port name. It owns the SerialPort and its listener thread, and
         * maps grader numbers to emulators. Emulators write only through this port object.
         */
        private final String comPortName;
        private final SerialPort port;
        private final Map<Integer, GraderEmulator> registered = new HashMap<>();
        private ExecutorService executor;
        private volatile boolean open;

        SharedConnection(String comPortName) {
            this.comPortName = comPortName;
            this.port = SerialPort.getCommPort(comPortName);
        }

        /**
         * The first registration opens the port and starts its single listener thread; later
         * registrations only join. An emulator whose grader number is already present replaces the
         * earlier one.
         */
        synchronized boolean register(GraderEmulator emulator) {
            if (!open) {
                // 9600 baud, 8 data bits, 1 stop bit, no parity.
                port.setComPortParameters(9600, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
                // Semi-blocking reads return once any data arrives or after 1000 ms. The listener
                // checks available() before reading anyway.
                port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 1000, 0);
                // On failure open stays false, so the next register call tries to open the port
                // again.
                if (!port.openPort()) {
                    log.fatal("Failed to open shared COM port: {}", comPortName);
                    return false;
                }
                open = true;
                executor = Executors.newSingleThreadExecutor();
                executor.submit(this::listenAndRoute);
                log.debug("ℹ️ Opened shared COM port: {}", comPortName);
            }
            registered.put(emulator.getNumber(), emulator);
            return true;
        }

        synchronized void unregister(GraderEmulator emulator) {
            // Only this emulator is removed. If another emulator with the same number has since
            // replaced it, that one stays registered.
            registered.remove(emulator.getNumber(), emulator);
            // The last emulator to leave stops the listener and closes the port. The next register
            // call reopens both.
            if (registered.isEmpty()) {
                if (executor != null) {
                    executor.shutdownNow();
                    executor = null;
                }
                if (open && port.isOpen()) {
                    port.closePort();
                }
                open = false;
                log.debug("ℹ️ Closed shared COM port: {}", comPortName);
            }
        }

        private void listenAndRoute() {
            try {
                // available() is polled every 10 ms instead of blocking in read. The interrupt
                // from shutdownNow is therefore noticed within one sleep.
                InputStream in = port.getInputStream();
                byte[] buffer = new byte[1024];
                StringBuilder messageBuilder = new StringBuilder();
                while (!Thread.currentThread().isInterrupted()) {
                    if (in.available() > 0) {
                        int bytesRead = in.read(buffer);
                        if (bytesRead > 0) {
                            // Bytes are decoded with the platform default charset. A multibyte
                            // character split across two reads is decoded in two halves.
                            String data = new String(buffer, 0, bytesRead);
                            messageBuilder.append(data);
                            String accumulated = messageBuilder.toString();
                            int endIndex;
                            // Frames end at '#'. Complete frames are routed in arrival order, and
                            // the unterminated tail is carried into the next read. Example: a read
                            // ending in "#*GS" routes everything up to the '#' and keeps "*GS".
                            while ((endIndex = accumulated.indexOf('#')) >= 0) {
                                String completeMessage = accumulated.substring(0, endIndex + 1);
                                accumulated = accumulated.substring(endIndex + 1);
                                routeMessage(completeMessage);
                            }
                            messageBuilder = new StringBuilder(accumulated);
                        }
                    }
                    // shutdownNow interrupts this sleep. The InterruptedException then ends the
                    // loop through the catch below.
                    Thread.sleep(10);
                }
            } catch (Exception e) {
                log.error("❌ Error in shared listener for {}", comPortName, e);
            }
        }

        private void routeMessage(String message) {
            // This runs on the port's listener thread. Every handler and reply for this port
            // therefore runs one frame at a time, in arrival order.
            try {
                String trimmed = message.trim();
                // +FL frames carry no grader number, so they go to every registered emulator. Any
                // text before "+FL" in the frame is discarded.
                int flPos = trimmed.indexOf("+FL");
                if (flPos >= 0) {
                    String flMsg = trimmed.substring(flPos);
                    List<GraderEmulator> targets;
                    // The registry is copied under the lock so that handlers, which may sleep
                    // while throttling, run without holding it. This lets register and unregister
                    // proceed while a frame is being handled.
                    synchronized (SharedConnection.this) {
                        targets = new ArrayList<>(registered.values());
                    }
                    for (GraderEmulator emu : targets) {
                        try {
                            // The port name is set for the call so sendResponse answers on this
                            // port. It is removed in finally so a later call on this thread cannot
                            // pick up a stale value.
                            setCurrentRxComPort(comPortName);
                            emu.processMessage(flMsg);
                        } finally {
                            clearCurrentRxComPort();
                        }
                    }
                    return;
                }

                // find() tolerates text before the '*', such as the leftovers of a broken frame.
                Matcher matcher = MESSAGE_PATTERN.matcher(message);
                if (!matcher.find()) {
                    if (trimmed.contains("*SFT")) {
                        log.warn("⚠️ Invalid SFT frame on {}: {}", comPortName, message);
                    } else {
                        log.warn("⚠️ Invalid message format on {}: {}", comPortName, message);
                    }
                    return;
                }
                // Grader 255 is the broadcast number and reaches every registered emulator. Each
                // may reply, and the throttle in sendResponse spaces those replies out.
                int graderNumber = Integer.parseInt(matcher.group(2));
                if (graderNumber == 255) {
                    List<GraderEmulator> targets;
                    synchronized (SharedConnection.this) {
                        targets = new ArrayList<>(registered.values());
                    }
                    for (GraderEmulator emu : targets) {
                        try {
                            setCurrentRxComPort(comPortName);
                            emu.processMessage(message);
                        } finally {
                            clearCurrentRxComPort();
                        }
                    }
                } else {
                    // A number not registered on this port only gets a warning; the frame is not
                    // passed to any emulator.
                    GraderEmulator target;
                    synchronized (SharedConnection.this) {
                        target = registered.get(graderNumber);
                    }
                    if (target != null) {
                        try {
                            setCurrentRxComPort(comPortName);
                            target.processMessage(message);
                        } finally {
                            clearCurrentRxComPort();
                        }
                    } else {
                        log.warn("ℹ️ No registered grader {} on {} for message: {}", graderNumber, comPortName, message);
                    }
                }
            } catch (Exception ex) {
                log.error("❌ Routing error on {} for message {}", comPortName, message, ex);
            }
        }

        /**
         * True only while the connection considers itself open and the operating-system port is
         * still open.
         */
        boolean isOpen() { return open && port.isOpen(); }
    }
    
    /**
     * The server number this grader is connected to (1-4).
     */
    private int serverNumber = 1;
    
    /**
     * The pending pack instructions, updated by the SAV command.
     */
    private List<PackInstruction> pendingPackInstructions;
    
    /**
     * The stored pack instructions that can be recalled later.
     * Maps file number to pack instruction.
     */
    private Map<Integer, PackInstruction> storedPackInstructions = new HashMap<>();
    /**
     * File indices of the pack instructions currently displayed in the 5 live slots (-1 = none).
     */
    private final int[] currentDisplayedFileIndices = new int[]{-1, -1, -1, -1, -1};
    /**
     * Flag indicating whether there are pending pack instruction changes.
     */
    private boolean pendingUpdate = false;
    
    /**
     * Flag indicating whether this grader is enabled and will respond to messages.
     * A disabled grader will not respond to any commands.
     */
    private boolean enabled = true;

    // ===== Simulator-only per-grader runtime settings affecting responses =====
    public synchronized int[] getCurrentDisplayedFileIndices() {
        // Returns a copy, so callers cannot change the live slots without going through the
        // setter.
        return Arrays.copyOf(currentDisplayedFileIndices, currentDisplayedFileIndices.length);
    }
    public synchronized void setCurrentDisplayedFileIndices(int[] indices) {
        // After padding, a null or short array leaves the missing slots at 0, which is file index
        // 0. A longer array is cut to five entries. -1 marks a slot with no file.
        if (indices == null) indices = new int[5];
        if (indices.length != 5) indices = Arrays.copyOf(indices, 5);
        for (int i = 0; i < 5; i++) {
            currentDisplayedFileIndices[i] = i < indices.length ? indices[i] : -1;
        }
        if (factory != null) {
            try { factory.saveState(); } catch (Throwable ignore) {}
        }
    }

    // ===== Checksum validation mode for RPI =====
    private enum ValidationMode { OFF, WARN, STRICT }
    /**
     * WARN only logs a mismatch on RPI, STRICT blanks the slot instead of applying it, and OFF
     * skips the check.
     */
    private ValidationMode checksumValidationMode = ValidationMode.OFF;
    /**
     * Maps a file index to the checksum from the last XSV for that file, which RPI compares
     * against. Insertion order is kept for snapshots.
     */
    private final Map<Integer, Integer> instructionChecksums = new LinkedHashMap<>();

    // ===== Public accessors for instruction checksums (unified snapshot for UI/factory) =====
    public synchronized Map<Integer, Integer> getInstructionChecksumsSnapshot() {
        return new LinkedHashMap<>(instructionChecksums);
    }

    public synchronized void setInstructionChecksumsFromSnapshot(Map<Integer, Integer> snapshot) {
        // Replaces the whole map. Entries with a key outside 0..999, or with a null value, are
        // dropped without notice.
        instructionChecksums.clear();
        if (snapshot != null) {
            for (Map.Entry<Integer, Integer> e : snapshot.entrySet()) {
                Integer k = e.getKey();
                Integer v = e.getValue();
                if (k != null && k >= 0 && k <= 999 && v != null) instructionChecksums.put(k, v);
            }
        }
        if (factory != null) {
            try { factory.saveState(); } catch (Throwable ignore) {}
        }
    }

    /**
     * RAM state: current product counts (per product slot 1..5) and grader-lifetime totals (kg).
     *  - productCounts[i]: number of units captured for product i (NOT staff-only)
     *  - productTotals[i]: lifetime total weight (kg) captured for product i (NOT staff-only)
     */
    private int[] productCounts = new int[5];
    /**
     * Index 0..4 is product 1..5. Waste is held separately below and is written by captureWeight
     * with index 5.
     */
    private double[] productTotals = new double[5];

    // Waste RAM state
    private int wasteCount = 0;
    private double wasteTotal = 0.0;
    
    // Accessors for product counters
    public synchronized int[] getProductCounts() {
        return Arrays.copyOf(productCounts, productCounts.length);
    }
    public synchronized double[] getProductTotals() {
        return Arrays.copyOf(productTotals, productTotals.length);
    }
    public synchronized void setProductCounts(int[] counts) {
        // Missing entries become 0 and entries past the fifth are ignored.
        if (counts == null) counts = new int[5];
        if (counts.length != 5) {
            counts = Arrays.copyOf(counts, 5);
        }
        for (int i = 0; i < 5; i++) {
            productCounts[i] = i < counts.length ? counts[i] : 0;
        }
        if (factory != null) {
            try { factory.saveState(); } catch (Throwable ignore) {}
        }
    }
    public synchronized void setProductTotals(double[] totals) {
        if (totals == null) totals = new double[5];
        if (totals.length != 5) {
            totals = Arrays.copyOf(totals, 5);
        }
        for (int i = 0; i < 5; i++) {
            productTotals[i] = i < totals.length ? totals[i] : 0.0;
        }
        if (factory != null) {
            try { factory.saveState(); } catch (Throwable ignore) {}
        }
    }

    // Waste accessors
    public synchronized int getWasteCount() {
        return wasteCount;
    }
    public synchronized void setWasteCount(int count) {
        // Negative counts clamp to 0.
        this.wasteCount = Math.max(0, count);
        if (factory != null) {
            try { factory.saveState(); } catch (Throwable ignore) {}
        }
    }
    public synchronized double getWasteTotal() {
        return wasteTotal;
    }
    public synchronized void setWasteTotal(double total) {
        // Negative totals clamp to 0.0.
        this.wasteTotal = Math.max(0.0, total);
        if (factory != null) {
            try { factory.saveState(); } catch (Throwable ignore) {}
        }
    }
    
    /**
     * The staff registered with this grader.
     * Maps RFID hex to staff member.
     */
    private Map<String, StaffMember> registeredStaff = new LinkedHashMap<>();
    
    /**
     * Global event storage: last 5 staff interacted (RAM-only).
     */
    private final java.util.Deque<StaffMember> eventStorage = new java.util.ArrayDeque<>(5);
    /**
     * Display staff (for login screen / factory panel display).
     */
    private final java.util.List<StaffMember> displayStaff = new java.util.ArrayList<>();
    /**
     * Staff activities for logging.
     */
    private List<StaffActivity> staffActivities = new ArrayList<>();

    // ===== UID event queue for GST7 (6-char HEX + 6-digit time) =====
    private static class UidEvent {
        /**
         * Holds one buffered swipe for GST option 07. Both fields are kept at six characters so
         * they drop straight into the packet.
         */
        final String hex6; // 6 uppercase hex chars
        final String time6; // HHmmss
        UidEvent(String hex6, String time6) { this.hex6 = hex6; this.time6 = time6; }
    }
    /**
     * The queue holds at most five events, oldest first; adding a sixth drops the oldest. GST
     * reads without consuming. Events leave only through LIO deductions, CLS 07, removeUidEventAt,
     * staff removal or a snapshot restore.
     */
    private final java.util.Deque<UidEvent> uidEventQueue = new java.util.ArrayDeque<>(5);
    /**
     * Read-only snapshot of the currently pending UID event HEX6 values (FIFO), as an ordered set without duplicates.
     * This does not consume or mutate the queue.
     */
    public synchronized java.util.Set<String> getPendingUidHexes() {
        // Duplicate hexes collapse into one entry, so the set can be smaller than the queue.
        java.util.LinkedHashSet<String> set = new java.util.LinkedHashSet<>();
        for (UidEvent ev : uidEventQueue) {
            if (ev != null && ev.hex6 != null) set.add(ev.hex6);
        }
        return set;
    }

    /**
     * The input is upper-cased, cut to its last six characters and left-padded with '0'. Example:
     * " ab12 " gives "00AB12" and "1234ABCDEF" gives "ABCDEF". Null becomes "000000", the value
     * LIO treats as an empty slot. Characters are not checked for being hex.
     */
    private static String normalizeHex6(String hex6) {
        if (hex6 == null) {
            return "000000";
        }
        String cleaned = hex6.trim().toUpperCase();
        if (cleaned.length() > 6) {
            cleaned = cleaned.substring(cleaned.length() - 6);
        }
        return String.format("%6s", cleaned).replace(' ', '0');
    }

    /**
     * Takes the oldest event, regardless of which staff member the caller is handling.
     */
    private synchronized String popFirstPendingUid() {
        UidEvent ev = uidEventQueue.pollFirst();
        return ev == null ? null : ev.hex6;
    }

    /** Returns a snapshot of UID event queue as serializable strings (HEX6|TIME6) for factory persistence. */
    public synchronized List<String> getUidEventQueueSnapshot() {
        // The format per item is HEX|TIME, oldest first. A null field is written as an empty
        // string, which reads back as "000000".
        List<String> out = new ArrayList<>();
        for (UidEvent ev : uidEventQueue) {
            String hex = ev.hex6 == null ? "" : ev.hex6;
            String time = ev.time6 == null ? "" : ev.time6;
            out.add(hex + "|" + time);
        }
        return out;
    }

    /** Restores the UID event queue from a snapshot of HEX6|TIME6 strings. Keeps max FIFO size (5). */
    public synchronized void setUidEventQueueFromSnapshot(List<String> items) {
        uidEventQueue.clear();
        if (items != null) {
            for (String s : items) {
                if (s == null) continue;
                // An item without '|' gets the time "000000". Both parts are cut to their last six
                // characters and zero-padded; only the hex is upper-cased.
                String[] parts = s.split("\\|");
                String hex = parts.length > 0 ? parts[0] : "";
                String time = parts.length > 1 ? parts[1] : "";
                if (hex == null) hex = "";
                hex = hex.trim().toUpperCase();
                if (hex.length() > 6) hex = hex.substring(hex.length() - 6);
                hex = String.format("%6s", hex).replace(' ', '0');
                if (time == null) time = "";
                time = time.trim();
                if (time.length() > 6) time = time.substring(time.length() - 6);
                time = String.format("%6s", time).replace(' ', '0');
                // Items are added in order, so with more than five the earliest are dropped and
                // the newest five remain. Example: from seven items, items three to seven are
                // kept.
                uidEventQueue.addLast(new UidEvent(hex, time));
                while (uidEventQueue.size() > 5) uidEventQueue.removeFirst();
            }
        }
        if (factory != null) {
            try { factory.saveState(); } catch (Throwable ignore) {}
        }
    }

    /** Removes a single UID event from the queue at the given index (0-based). */
    public synchronized void removeUidEventAt(int index) {
        if (index < 0 || index >= uidEventQueue.size()) return;
        // ArrayDeque has no removal by position, so the queue is rebuilt without the element at
        // index. Index 0 is the oldest event.
        java.util.ArrayDeque<UidEvent> rebuilt = new java.util.ArrayDeque<>(5);
        int i = 0;
        for (UidEvent ev : uidEventQueue) {
            if (i != index) rebuilt.addLast(ev);
            i++;
        }
        uidEventQueue.clear();
        uidEventQueue.addAll(rebuilt);
        if (factory != null) {
            try { factory.saveState(); } catch (Throwable ignore) {}
        }
    }

    /**
     * Simulates a staff swipe for the given HEX UID.
     * Staff must be pre-registered via USS; otherwise swipe is ignored.
     * Toggles login/logout similar to LIO deduction semantics in simulator.
     */
    public synchronized void simulateStaffSwipeHex(String hex6) {
        // Null input is ignored. Other input is normalised the same way as in normalizeHex6.
        if (hex6 == null) return;
        String cleaned = hex6.trim().toUpperCase();
        if (cleaned.length() > 6) cleaned = cleaned.substring(cleaned.length() - 6);
        cleaned = String.format("%6s", cleaned).replace(' ', '0');

        // Only staff registered through USS can swipe. The lookup key is the normalised upper-case
        // hex.
        StaffMember member = registeredStaff.get(cleaned);
        if (member == null) {
            log.warn("⚠️ Swipe ignored for unregistered staff: {}", cleaned);
            return;
        }

        // If currently displayed, remove like a logout; otherwise add like a login
        int existingIndex = -1;
        // A member already on display is swiped out and anyone else is swiped in, so repeated
        // swipes toggle.
        for (int i = 0; i < displayStaff.size(); i++) {
            StaffMember sm = displayStaff.get(i);
            if (sm != null && cleaned.equals(sm.getRfidHex())) {
                existingIndex = i; break;
            }
        }
        if (existingIndex < 0) {
            // Insert into first null placeholder within the first 5 slots if present, else append if space
            int slot = -1;
            // The bound is always 5, so only the first five positions are scanned for a null
            // placeholder left by LIO.
            for (int i = 0; i < Math.min(5, Math.max(5, displayStaff.size())); i++) {
                if (i < displayStaff.size() && displayStaff.get(i) == null) { slot = i; break; }
            }
            if (slot >= 0) {
                displayStaff.set(slot, member);
                member.setLoggedIn(true);
                staffActivities.add(new StaffActivity(member, StaffActivity.ActivityType.LOGIN, "Swiped in"));
            } else if (displayStaff.size() < 5) {
                displayStaff.add(member);
                member.setLoggedIn(true);
                staffActivities.add(new StaffActivity(member, StaffActivity.ActivityType.LOGIN, "Swiped in"));
            } else {
                // With five shown and none free, the member is neither shown nor marked logged in,
                // but the UID event below is still queued.
                log.debug("ℹ️ No open display slot for swipe; ignoring add for {}", cleaned);
            }
        } else {
            // Remove (logout)
            displayStaff.remove(existingIndex);
            // Removal shifts later entries to the left; the list is then kept at five or fewer.
            while (displayStaff.size() > 5) {
                displayStaff.remove(displayStaff.size() - 1);
            }
            member.setLoggedIn(false);
            staffActivities.add(new StaffActivity(member, StaffActivity.ActivityType.LOGOUT, "Swiped out"));
        }
        // Buffer the UID event for GST7: HEX + emulated grader time (HHmmss)
        String time6 = graderTime.format(TIME_FORMATTER);
        uidEventQueue.addLast(new UidEvent(cleaned, time6));
        while (uidEventQueue.size() > 5) {
            uidEventQueue.removeFirst();
        }
    }

    /**
     * Buffers a UID event for later retrieval via GST7 without changing display staff.
     * The time6 is set to the emulated grader time (HHmmss).
     */
    public synchronized void queueUidEventHex(String hex6) {
        // This queues a GST 07 event without any registry check, so unregistered hexes are
        // accepted here.
        if (hex6 == null) return;
        String cleaned = hex6.trim().toUpperCase();
        if (cleaned.length() > 6) cleaned = cleaned.substring(cleaned.length() - 6);
        cleaned = String.format("%6s", cleaned).replace(' ', '0');
        String time6 = graderTime.format(TIME_FORMATTER);
        uidEventQueue.addLast(new UidEvent(cleaned, time6));
        while (uidEventQueue.size() > 5) uidEventQueue.removeFirst();
        log.debug("Queued UID event for GST7: {} at {} (queue size={})", cleaned, time6, uidEventQueue.size());
        if (factory != null) {
            try { factory.saveState(); } catch (Throwable ignore) {}
        }
    }
    
    /**
     * Current RF power setting.
     */
    private int power = 0;
    
    /**
     * LED status and period.
     */
    private int ledStatus = 0;
    private int ledPeriod = 0;

    /**
     * Current weight simulation.
     */
    private double currentWeight = 0.0;
    private boolean weightSimulationEnabled = false;
    private double weightVariation = 0.05; // 5% variation by default
    private Timer weightSimulationTimer;
    private boolean weightSimulationRunning = false;

    /**
     * Signal strength simulation.
     */
    private int signalStrength = 100; // Default to maximum strength (0-100)
    private boolean signalStrengthSimulationEnabled = false;
    private double signalStrengthVariation = 0.1; // 10% variation by default
    private Timer signalStrengthSimulationTimer;
    private boolean signalStrengthSimulationRunning = false;

    // Simulation mode scheduling (SSM ON/OFF)
    private Timer ssmNormalTimer;
    private Timer ssmWasteTimer;
    private boolean ssmRunning = false;
    
    /**
     * Received message details for each command type.
     * Each command entry holds a running "count" and one "messageN" details map per message,
     * with fields like timestamp, option, content, etc.
     */
    private Map<String, Map<String, Object>> messageDetails = new LinkedHashMap<>();

    // Tracks the most recently stored message (command + running index) for the current thread
    private static class MessageRef {
        final String command; final int index;
        MessageRef(String command, int index) { this.command = command; this.index = index; }
    }
    private static final ThreadLocal<MessageRef> CURRENT_MSG_REF = new ThreadLocal<>();

    /**
     * Stored image buffers for GFI retrieval keyed by file index (IDX).
     */
    private final java.util.Map<Integer, byte[]> storedImages = new java.util.HashMap<>();
    private final java.util.Map<Integer, Integer> storedImageChecksums = new java.util.HashMap<>();

    /**
     * Active image transfers keyed by IDX. Each transfer session collects +FL packets
     * until verification succeeds or fails.
     */
    private final java.util.Map<Integer, ImageTransferSession> activeImageTransfers = new java.util.HashMap<>();
    /**
     * Currently active SFT transfer index (only one supported at a time).
     */
    private Integer currentTransferIdx = null;
    /**
     * True while the emulator is expecting +FL packets.
     * Set when SFT begins and cleared when the transfer completes or fails.
     */
    private volatile boolean inFileTransferMode = false;
    
    private static class ImageTransferSession {
        /**
         * Holds the state of one SFT upload. packetSize counts hex characters and bytesPerPacket
         * is half of it. nextPacket is the first missing packet number, and runningByteChecksum is
         * the unsigned byte sum of the packets stored so far.
         */
        int idx;
        int expectedChecksum;
        int packetSize;
        int fileSize;
        int nextPacket;
        int runningByteChecksum;
        int bytesPerPacket;
        java.util.Map<Integer, byte[]> packets = new java.util.HashMap<>();
        boolean sawTerminalZeros;
    }
    
    /**
     * The emulated grader time.
     * This simulates an inaccurate grader clock that runs slightly slower than real time.
     */
    private LocalTime graderTime = LocalTime.now();
    /**
     * Both fields are set to system time at construction and again by ONL and GST. Between those,
     * only the clock timer moves the time.
     */
    private LocalDate graderDate = LocalDate.now();
    private Timer clockTimer;
    private boolean clockRunning = false;
    
    /**
     * Regular expression pattern for parsing received messages.
     */
    private static final Pattern MESSAGE_PATTERN = Pattern.compile("\\*(\\w{3})(\\d{3})(\\d{2})(.*?)(?:CHKSUM|([^#]*))#");
    
    /**
     * Date and time formatters for the time and date displayed on the LCD screen of the grader.
     */
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HHmmss");
    /**
     * HHmmss and ddMMyy are six characters each, so the time and date trailer of a frame is always
     * twelve characters.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("ddMMyy");
    
    /**
     * Constructs a new GraderEmulator with the specified grader number.
     * Note: COM port name should be set using setComPortName method.
     * 
     * @param number The grader number (1-254)
     */
    public GraderEmulator(int number) {
        // Validation runs inside the argument to super, so an invalid number throws before the
        // Grader part is built.
        super(validateGraderNumber(number));
        this.pendingPackInstructions = new ArrayList<>();
        // Initialize pending pack instructions and populate stored pack instructions with defaults
        for (int i = 1; i <= 5; i++) {
            // Pending and stored lists start with five default instructions for files 1 to 5. The
            // stored entries are separate objects, so later edits to pending ones do not reach
            // storage.
            PackInstruction pi = new PackInstruction(i, 0.0);
            pendingPackInstructions.add(pi);
            // Also add a copy to the stored pack instructions
            storedPackInstructions.put(i, new PackInstruction(
                i,
                pi.getName(),
                pi.getLowLimit(),
                pi.getHighLimit(),
                pi.getBerryWeight(),
                pi.getTareWeight(),
                pi.getImageIndex1(),
                pi.getImageIndex2(),
                pi.getImageIndex3(),
                pi.getLockoutLowLimit(),
                pi.getLockoutDelay()
            ));
        }
        // Reset stats to zero on creation
        for (int i = 0; i < productCounts.length; i++) {
            productCounts[i] = 0;
            productTotals[i] = 0.0;
        }
        wasteCount = 0;
        wasteTotal = 0.0;
        
        // Start the inaccurate clock simulation
        startClockSimulation();
        // Don't immediately start weight simulation; it's opt-in via setWeightSimulationEnabled(true)
    }
    
    /**
     * Starts the inaccurate clock simulation.
     * This simulates a grader clock that runs slightly slower than real time.
     */
    private void startClockSimulation() {
        // This guard keeps a second clock timer from starting. The constructor and connect call it.
        if (clockRunning) {
            return;
        }
        
        // Create a timer that advances the grader time every second
        clockTimer = new Timer("GraderClock-" + getNumber(), true);
        // Each tick adds 0.9 s, so the grader clock loses 0.1 s per real second; after 10 minutes
        // it reads 60 s behind. When LocalTime wraps at midnight, graderDate moves to the next day.
        clockTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Advance grader time by 1 second minus 100ms to simulate clock drift
                LocalTime next = graderTime.plusSeconds(1).minusNanos(100_000_000);
                if (next.isBefore(graderTime)) graderDate = graderDate.plusDays(1);
                graderTime = next;
                
                // Log clock update only when seconds = 00 to reduce log volume
                if (graderTime.getSecond() == 0) {
                    log.trace("🔍 Grader  {}", getNumber() + " time: " + graderTime.format(TIME_FORMATTER));
                }
            }
        }, 1000, 1000); // Update every second
        
        clockRunning = true;
        log.debug("ℹ️ Started inaccurate clock simulation for grader  {}", getNumber());
    }
    
    /**
     * Stops the inaccurate clock simulation.
     */
    private void stopClockSimulation() {
        if (!clockRunning) {
            return;
        }
        
        if (clockTimer != null) {
            clockTimer.cancel();
            clockTimer = null;
        }
        
        clockRunning = false;
        log.debug("ℹ️ Stopped inaccurate clock simulation for grader  {}", getNumber());
    }
    
    /**
     * Starts the weight simulation.
     * This simulates weight readings that vary around the current weight.
     */
    private void startWeightSimulation() {
        if (weightSimulationRunning) {
            return;
        }
        
        // Create a timer that updates the weight at a regular interval
        weightSimulationTimer = new Timer("GraderWeight-" + getNumber(), true);
        weightSimulationTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (!weightSimulationEnabled) {
                    return;
                }
                
                // Generate a random variation within the configured range
                double variation = (Math.random() * 2 - 1) * weightVariation * currentWeight;
                // This writes currentWeight directly, so simulated drift never counts as a capture
                // in the product or waste statistics.
                currentWeight = Math.max(0, currentWeight + variation);
                
                // Log weight update occasionally
                if (System.currentTimeMillis() % 10000 < 1000) { // Log roughly once every 10 seconds
                    log.trace("🔍 Grader  {}", getNumber() + " weight: " + currentWeight + " kg");
                }
            }
        }, 100, 100); // Update every 100ms
        
        weightSimulationRunning = true;
        log.debug("ℹ️ Started weight simulation for grader  {}", getNumber());
    }
    
    /**
     * Stops the weight simulation.
     */
    private void stopWeightSimulation() {
        if (!weightSimulationRunning) {
            return;
        }
        
        if (weightSimulationTimer != null) {
            weightSimulationTimer.cancel();
            weightSimulationTimer = null;
        }
        
        weightSimulationRunning = false;
        log.debug("ℹ️ Stopped weight simulation for grader  {}", getNumber());
    }
    
    /**
     * Starts the signal strength simulation.
     * This simulates signal strength readings that vary around the current signal strength.
     */
    private void startSignalStrengthSimulation() {
        if (signalStrengthSimulationRunning) {
            return;
        }
        
        // Create a timer that updates the signal strength at a regular interval
        signalStrengthSimulationTimer = new Timer("GraderSignalStrength-" + getNumber(), true);
        signalStrengthSimulationTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (!signalStrengthSimulationEnabled) {
                    return;
                }
                
                // Generate a random variation within the configured range
                double variation = (Math.random() * 2 - 1) * signalStrengthVariation * signalStrength;
                signalStrength = Math.max(0, Math.min(100, signalStrength + (int) variation));
                
                // Log signal strength update occasionally
                if (System.currentTimeMillis() % 10000 < 1000) { // Log roughly once every 10 seconds
                    log.trace("🔍 Grader  {}", getNumber() + " signal strength: " + signalStrength);
                }
            }
        }, 100, 100); // Update every 100ms
        
        signalStrengthSimulationRunning = true;
        log.debug("ℹ️ Started signal strength simulation for grader  {}", getNumber());
    }
    
    /**
     * Stops the signal strength simulation.
     */
    private void stopSignalStrengthSimulation() {
        if (!signalStrengthSimulationRunning) {
            return;
        }
        
        if (signalStrengthSimulationTimer != null) {
            signalStrengthSimulationTimer.cancel();
            signalStrengthSimulationTimer = null;
        }
        
        signalStrengthSimulationRunning = false;
        log.debug("ℹ️ Stopped signal strength simulation for grader  {}", getNumber());
    }
    
    /**
     * Gets the emulated grader time.
     * This is the time displayed on the grader's LCD screen.
     * 
     * @return The emulated grader time
     */
    public LocalTime getGraderTime() {
        return graderTime;
    }
    
    /**
     * Gets the emulated grader date.
     * This is the date displayed on the grader's LCD screen.
     * 
     * @return The emulated grader date
     */
    public LocalDate getGraderDate() {
        return graderDate;
    }
    
    /**
     * Gets the received message details for each command type.
     * 
     * @return A map of command types to message details
     */
    public Map<String, Map<String, Object>> getMessageDetails() {
        // Returns the live map that the listener thread keeps writing to.
        return messageDetails;
    }
    /**
     * Testing helper: feeds a message directly into this emulator by delegating to processMessage.
     */
    public void acceptMessageForTest(String message) throws Exception {
        // No routing context is set, so a reply goes out on this emulator's own port, and only
        // while connected.
        processMessage(message);
    }
    
    /**
     * Stores details of a received message for the specified command type.
     * 
     * @param command The command type
     * @param graderNumber The grader number
     * @param option The option
     * @param content The content
     * @param rawMessage The raw message
     */
    private void storeMessageDetails(String command, int graderNumber, int option, String content, String rawMessage) {
        // This is called for every parsed frame before the grader-number filter. Frames for other
        // graders and for a disabled grader are recorded too.
        Map<String, Object> details = new HashMap<>();
        details.put("command", command);
        details.put("graderNumber", graderNumber);
        details.put("option", option);
        details.put("content", content);
        details.put("rawMessage", rawMessage);
        details.put("timestamp", LocalTime.now());
        details.put("date", LocalDate.now());

        // Each command keeps a running count and one entry per message, from message1 upward.
        // Nothing in this class removes old entries.
        int indexForThisMessage;
        if (messageDetails.containsKey(command)) {
            Map<String, Object> existingDetails = messageDetails.get(command);
            int count = (Integer) existingDetails.getOrDefault("count", 0);
            indexForThisMessage = count + 1;
            existingDetails.put("count", indexForThisMessage);
            existingDetails.put("message" + indexForThisMessage, details);
        } else {
            Map<String, Object> commandDetails = new HashMap<>();
            indexForThisMessage = 1;
            commandDetails.put("count", indexForThisMessage);
            commandDetails.put("message1", details);
            messageDetails.put(command, commandDetails);
        }
        // Remember which message was just stored for this thread so responses can attach details
        CURRENT_MSG_REF.set(new MessageRef(command, indexForThisMessage));
        log.trace("🔍 Stored details for {} message [index={}]", command, indexForThisMessage);
    }
    /**
     * Updates the grader timestamp to current system time.
     */
    private void updateGraderTimestamp() {
        this.graderTime = LocalTime.now();
        this.graderDate = LocalDate.now();
    }
    
    /**
     * Sets the grader timestamp to the given time and date.
     * 
     * @param systemTime The time to use
     * @param systemDate The date to use
     */
    private void updateGraderTimestamp(LocalTime systemTime, LocalDate systemDate) {
        this.graderTime = systemTime;
        this.graderDate = systemDate;
    }
    
    /**
     * Validates the grader number to ensure it's within the supported range (1-254).
     * 
     * @param number The grader number to validate
     * @return The validated grader number
     * @throws IllegalArgumentException If the grader number is outside the supported range
     */
    private static int validateGraderNumber(int number) {
        // 0 and 255 are excluded; 255 is the broadcast number that processMessage accepts for
        // every grader.
        if (number < 1 || number > 254) {
            throw new IllegalArgumentException("Grader number must be between 1 and 254");
        }
        return number;
    }
    
    /**
     * Sets the COM port name used for communication.
     * 
     * @param comPortName The COM port name
     */
    public void setComPortName(String comPortName) {
        this.comPortName = comPortName;
        if (factory != null) {
            try { factory.saveState(); } catch (Throwable ignore) {}
        }
    }
    
    /**
     * Gets the COM port name used for communication.
     * 
     * @return The COM port name
     */
    public String getComPortName() {
        return comPortName;
    }
    
    /**
     * Sets the server number this grader is connected to (1-4).
     *
     * @param serverNumber The server number (1-4)
     */
    public void setServerNumber(int serverNumber) {
        if (serverNumber < 1 || serverNumber > 4) {
            throw new IllegalArgumentException("Server number must be between 1 and 4");
        }
        this.serverNumber = serverNumber;
        if (factory != null) {
            try { factory.saveState(); } catch (Throwable ignore) {}
        }
    }
    
    /**
     * Gets the server number this grader is connected to.
     * 
     * @return The server number (1-4)
     */
    public int getServerNumber() {
        return serverNumber;
    }
    
    /**
     * Gets whether this grader is enabled.
     * A disabled grader will not respond to any commands.
     * 
     * @return true if the grader is enabled, false otherwise
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Sets whether this grader is enabled.
     * A disabled grader will not respond to any commands.
     * 
     * @param enabled true to enable the grader, false to disable it
     */
    public void setEnabled(boolean enabled) {
        // A disabled grader still records incoming frames in messageDetails; it only stops
        // replying.
        this.enabled = enabled;
        log.debug("ℹ️ Grader  {}", getNumber() + " " + (enabled ? "enabled" : "disabled"));
        if (factory != null) {
            try { factory.saveState(); } catch (Throwable ignore) {}
        }
    }
    
    /**
     * Gets whether this grader has pending pack instruction changes.
     * 
     * @return true if there are pending changes, false otherwise
     */
    public boolean isPendingUpdate() {
        return pendingUpdate;
    }
    
    /**
     * Gets the pending pack instructions.
     * 
     * @return A list of pending pack instructions
     */
    public List<PackInstruction> getPendingPackInstructions() {
        // Returns the live list; SAV writes into these objects.
        return pendingPackInstructions;
    }
    
    /**
     * Gets the current power level.
     * 
     * @return The power level
     */
    public int getPower() {
        return power;
    }
    
    /**
     * Gets the LED status.
     * 
     * @return The LED status
     */
    public int getLedStatus() {
        return ledStatus;
    }
    
    /**
     * Gets the LED period.
     * 
     * @return The LED period
     */
    public int getLedPeriod() {
        return ledPeriod;
    }
    
    /**
     * Gets the current weight.
     * @return The current weight in kg
     */
    public double getCurrentWeight() {
        return currentWeight;
    }
    
    /**
     * Sets the current weight.
     * <p>Behavior:</p>
     * - If weight equals current value: no-op (no capture, no persistence).
     * - If weight differs: update, then:
     *   • If a product range covers the weight → capture to that product (units+1, total+=weight).
     *   • Else if none covers → capture to waste (stats-only: count+1, total+=weight); live pack[5].berryWeight unchanged.
     *   • (If multiple ranges match, pick the first matching range.)
     * <p>Persists state via factory once mutated.</p>
     * @param weight The new weight in kg
     */
    public void setCurrentWeight(double weight) {
        // This is an exact double comparison. Re-sending the same weight never counts twice, while
        // any different value, even a tiny change, is a new capture.
        if (this.currentWeight == weight) {
            return; // no-op, no logging/persistence for identical set
        }
        this.currentWeight = weight;
        // Determine first matching product range (1..5)
        int productIndex = -1; // 0..4 for products, 5 for waste
        for (int i = 0; i < this.getPackInstructions().size(); i++) {
            PackInstruction pi = this.getPackInstructions().get(i);
            double low = pi.getLowLimit();
            double high = pi.getHighLimit();
            // A slot with both limits at 0 counts as empty and is skipped; otherwise a weight of 0
            // would match it. Both limits are inclusive: with 0.5..1.0, a 1.0 kg reading lands in
            // that product.
            if ((low > 0 || high > 0) && weight >= low && weight <= high) {
                productIndex = i;
                break;
            }
        }
        if (productIndex >= 0) {
            captureWeight(productIndex, weight);
        } else {
            // Waste: stats-only, live slot [5] berry weight unchanged; capture directly increments stats
            captureWeight(5, weight);
        }
    }
    
    /**
     * Captures a weight for a specific product or waste.
     * <p>Semantics:</p>
     * - For products (slots 0..4): product units += 1 and product totalKg += weight.
     * - For waste (slot 5): waste units += 1 and waste totalKg += weight.
     * - Invalid indices are rejected (no mutation).
     * - Persists state via factory (if available).
     * - Staff interactions are NOT altered here.
     * @param productIndex Product slot (0..4) or 5 for waste
     * @param weight Captured weight in kg
     */
    public void captureWeight(int productIndex, double weight) {
        if (productIndex >= 0 && productIndex < 5) {
            // The simulation timers and the listener capture at once; the counters share one lock.
            synchronized (this) {
                productCounts[productIndex]++;
                productTotals[productIndex] += weight;
            }
            log.debug("Captured weight for product  " + productIndex + ": " + weight + " kg, units=1, new unit count: " + productCounts[productIndex] + ", new total kg: " + productTotals[productIndex]);
            if (factory != null) {
                try { factory.saveState(); } catch (Throwable ignore) {}
            }
        } else if (productIndex == 5) {
            synchronized (this) {
                wasteCount++;
                wasteTotal += weight;
            }
            log.debug("Captured weight for waste:  " + weight + " kg, new count: " + wasteCount + ", new total: " + wasteTotal + " kg");
            if (factory != null) {
                try { factory.saveState(); } catch (Throwable ignore) {}
            }
        } else {
            log.warn("⚠️ Invalid product index:  " + productIndex);
        }
    }
    
    /**
     * Checks if weight simulation is enabled.
     * @return true if weight simulation is enabled
     */
    public boolean isWeightSimulationEnabled() {
        return weightSimulationEnabled;
    }
    
    /**
     * Sets whether weight simulation is enabled.
     * @param enabled true to enable weight simulation
     */
    public void setWeightSimulationEnabled(boolean enabled) {
        this.weightSimulationEnabled = enabled;
        
        // The timer starts on enable and is cancelled on disable. Variation changes take effect on
        // the next tick without a restart.
        if (enabled && !weightSimulationRunning) {
            startWeightSimulation();
        } else if (!enabled && weightSimulationRunning) {
            stopWeightSimulation();
        }
    }
    
    /**
     * Gets the weight variation percentage for simulation.
     * @return The weight variation as a decimal (0.05 = 5%)
     */
    public double getWeightVariation() {
        return weightVariation;
    }
    
    /**
     * Sets the weight variation percentage for simulation.
     * @param variation The weight variation as a decimal (0.05 = 5%)
     */
    public void setWeightVariation(double variation) {
        this.weightVariation = variation;
    }
    
    /**
     * Gets the current signal strength (0-100).
     * @return The signal strength
     */
    public int getSignalStrength() {
        return signalStrength;
    }
    
    /**
     * Sets the current signal strength (0-100).
     * @param strength The signal strength
     */
    public void setSignalStrength(int strength) {
        // The value is clamped to 0..100, the same range the simulation keeps.
        this.signalStrength = Math.max(0, Math.min(100, strength));
    }
    
    /**
     * Checks if signal strength simulation is enabled.
     * @return true if signal strength simulation is enabled
     */
    public boolean isSignalStrengthSimulationEnabled() {
        return signalStrengthSimulationEnabled;
    }
    
    /**
     * Sets whether signal strength simulation is enabled.
     * @param enabled true to enable signal strength simulation
     */
    public void setSignalStrengthSimulationEnabled(boolean enabled) {
        this.signalStrengthSimulationEnabled = enabled;
        
        if (enabled && !signalStrengthSimulationRunning) {
            startSignalStrengthSimulation();
        } else if (!enabled && signalStrengthSimulationRunning) {
            stopSignalStrengthSimulation();
        }
    }
    
    /**
     * Gets the signal strength variation percentage for simulation.
     * @return The signal strength variation as a decimal (0.1 = 10%)
     */
    public double getSignalStrengthVariation() {
        return signalStrengthVariation;
    }
    
    /**
     * Sets the signal strength variation percentage for simulation.
     * @param variation The signal strength variation as a decimal (0.1 = 10%)
     */
    public void setSignalStrengthVariation(double variation) {
        this.signalStrengthVariation = variation;
    }
    
    /**
     * Gets the staff registered with this grader.
     * 
     * @return A map of RFID hex to staff member
     */
    public Map<String, StaffMember> getRegisteredStaff() {
        return registeredStaff;
    }

    /**
     * Removes a staff member registration and all in-memory traces of that UID from this grader.
     * Cleanup includes:
     * - Registered staff map entry (and set logged-out)
     * - Any display staff (visible login/logout list) instances
     * - Any eventStorage (global event deque) instances
     * - Any pending/unhandled uidEventQueue entries for the same HEX
     *
     * @param hex6 normalized or raw 6-digit hex RFID UID
     * @return true if any state was removed/changed
     */
    public synchronized boolean removeRegisteredStaff(String hex6) {
        // The registry key is the normalised upper-case hex. Display, event storage and the UID
        // queue are matched ignoring case.
        String hex = normalizeHex6(hex6);
        StaffMember removed = registeredStaff.remove(hex);
        boolean changed = removed != null;
        if (removed != null) {
            try { removed.setLoggedIn(false); } catch (Throwable ignore) {}
        }
        // Remove from display list if present
        for (int i = displayStaff.size() - 1; i >= 0; i--) {
            StaffMember sm = displayStaff.get(i);
            if (sm != null && hex.equalsIgnoreCase(sm.getRfidHex())) {
                displayStaff.remove(i);
                changed = true;
            }
        }
        // Remove from eventStorage deque
        if (!eventStorage.isEmpty()) {
            java.util.ArrayDeque<StaffMember> rebuilt = new java.util.ArrayDeque<>(5);
            for (StaffMember sm : eventStorage) {
                if (sm != null && hex.equalsIgnoreCase(sm.getRfidHex())) {
                    changed = true;
                    continue;
                }
                rebuilt.addLast(sm);
            }
            eventStorage.clear();
            eventStorage.addAll(rebuilt);
        }
        // Remove pending UID queue entries
        if (!uidEventQueue.isEmpty()) {
            java.util.ArrayDeque<UidEvent> rebuiltUE = new java.util.ArrayDeque<>(5);
            for (UidEvent ev : uidEventQueue) {
                if (ev != null && ev.hex6 != null && hex.equalsIgnoreCase(ev.hex6)) {
                    changed = true;
                    continue;
                }
                rebuiltUE.addLast(ev);
            }
            uidEventQueue.clear();
            uidEventQueue.addAll(rebuiltUE);
        }
        // State is saved only if something was actually removed.
        if (changed && factory != null) {
            try { factory.saveState(); } catch (Throwable ignore) {}
        }
        return changed;
    }
    /**
     * Gets the stored pack instructions that can be recalled later.
     * @return A map of file number to pack instruction
     */
    public Map<Integer, PackInstruction> getStoredPackInstructions() {
        // This is a new map holding the same instruction objects, so changing an entry still
        // changes the stored instruction.
        return new LinkedHashMap<>(storedPackInstructions);
    }
    /**
     * Clears all stored pack instructions from this grader.
     * If a factory is attached, state will be persisted.
     */
    public void clearStoredPackInstructions() {
        storedPackInstructions.clear();
        if (factory != null) {
            try { factory.saveState(); } catch (Throwable ignore) {}
        }
    }
    /**
     * Inserts or overwrites a stored pack instruction at the specified file index (0..999).
     * Passing null as the instruction removes any existing entry at that index.
     *
     * @param index The file index to store the instruction at (0..999)
     * @param instruction The pack instruction to store (or null to remove)
     * @throws IllegalArgumentException if index is outside 0..999
     */
    public void putStoredPackInstruction(int index, PackInstruction instruction) {
        if (index < 0 || index > 999) {
            throw new IllegalArgumentException("file index must be between 0 and 999");
        }
        if (instruction == null) {
            storedPackInstructions.remove(index);
        } else {
            storedPackInstructions.put(index, instruction);
        }
        if (factory != null) {
            try { factory.saveState(); } catch (Throwable ignore) {}
        }
    }
    
    /**
     * Gets the staff that have been shown on the login screen (max 5 elements).
     * 
     * @return A list of staff members shown on the login screen
     */
    public List<StaffMember> getLoggedInStaff() {
        // Return current display staff
        return new java.util.ArrayList<>(displayStaff);
    }

    /**
     * Synchronizes the display staff (logged-in) from the registered staff register.
     * Loads up to 5 currently logged-in registered staff into the display list.
     * Does NOT modify the registered staff register or pack instructions.
     */
    public synchronized void syncDisplayStaffFromRegistry() {
        // Takes up to five logged-in staff in registration order. Unlike the LIO result, the list
        // has no null placeholders.
        displayStaff.clear();
        if (registeredStaff == null || registeredStaff.isEmpty()) return;
        for (StaffMember sm : registeredStaff.values()) {
            if (sm != null && sm.isLoggedIn()) {
                displayStaff.add(sm);
                if (displayStaff.size() >= 5) break;
            }
        }
    }
    
    /**
     * Gets the staff activities for logging.
     * 
     * @return A list of staff activities
     */
    public List<StaffActivity> getStaffActivities() {
        return staffActivities;
    }
    
    /**
     * Clears all staff-related information from this grader.
     * This includes registered staff, logged-in staff, and staff activities.
     */
    public void clearStaffInformation() {
        // Pending UID events are not cleared here; CLS 07 clears those.
        registeredStaff.clear();
        eventStorage.clear();
        // Replace display list
        displayStaff.clear();
        staffActivities.clear();
        log.debug("ℹ️ Cleared all staff information");
        if (factory != null) {
            try { factory.saveState(); } catch (Throwable ignore) {}
        }
    }
    
    /**
     * Connects this grader emulator to the shared COM port. If not already connected,
     * this will open the shared port if needed and subscribe the emulator for message routing.
     *
     * @return true if connected (either already or newly) or false if connection explicitly failed.
     */
    public boolean connect() {
        if (connected) {
            return true;
        }
        if (comPortName == null || comPortName.isEmpty()) {
            log.fatal("COM port name not set");
            return false;
        }
        SharedConnection shared;
        // The map lock only covers lookup and creation. Opening the port happens inside register,
        // under the connection's own lock.
        synchronized (SHARED_CONNECTIONS) {
            // Create or reuse shared connection for this port
            shared = SHARED_CONNECTIONS.computeIfAbsent(comPortName, SharedConnection::new);
        }
        // Register this emulator to receive routed messages
        if (!shared.register(this)) {
            return false;
        }
        // Keep a local reference to indicate we are connected
        this.comPort = SerialPort.getCommPort(comPortName); // not used directly
        this.executor = null; // no per-emulator executor
        this.connected = true;
        // Restart what disconnect stopped: the clock, and the simulations still enabled
        startClockSimulation();
        if (weightSimulationEnabled) startWeightSimulation();
        if (signalStrengthSimulationEnabled) startSignalStrengthSimulation();
        log.debug("ℹ️ Connected (shared) to COM port:  {}", comPortName);
        if (factory != null) {
            try { factory.saveState(); } catch (Throwable ignore) {}
        }
        return true;
    }
    
    /**
     * Disconnects this grader emulator from the shared COM port. If this is the last
     * subscribed emulator on the port, the shared port will be closed automatically.
     */
    public void disconnect() {
        if (!connected) {
            return;
        }
        SharedConnection shared;
        synchronized (SHARED_CONNECTIONS) {
            shared = SHARED_CONNECTIONS.get(comPortName);
        }
        if (shared != null) {
            // Unregister this emulator; shared will close the physical port when last unregisters
            shared.unregister(this);
            // Cleanup mapping if empty
            synchronized (SHARED_CONNECTIONS) {
                // The mapping is removed only when no emulator is left, so other emulators on the
                // same port keep their connection.
                if (shared.registered.isEmpty()) {
                    SHARED_CONNECTIONS.remove(comPortName);
                }
            }
        }
        // Local references no longer needed
        this.comPort = null; // not used directly
        // Stop simulations
        stopClockSimulation();
        // connect starts the clock again, and the weight and signal simulations if still enabled.
        stopWeightSimulation();
        stopSignalStrengthSimulation();
        this.connected = false;
        log.debug("ℹ️ Disconnected (shared) from COM port:  {}", comPortName);
        if (factory != null) {
            try { factory.saveState(); } catch (Throwable ignore) {}
        }
    }
    
    /**
     * Checks if the grader is connected to the COM port.
     * 
     * @return true if connected, false otherwise
     */
    public boolean isConnected() {
        return connected;
    }
    
    /**
     * Listens for incoming messages from the COM port.
     */
    private void listenForMessages() {
        // This method is deprecated when using shared connections.
        // Incoming frames are routed by SharedConnection#listenAndRoute().
        log.trace("listenForMessages() is deprecated. Using shared connection listener instead.");
    }
    
    /**
     * Calculates the checksum for the given message.
     * The checksum is the sum of all ASCII characters in the message up to "CHKSUM", modulo 1000000.
     * 
     * @param message The message to calculate the checksum for
     * @return The checksum as a 6-digit zero-padded string
     */
    private String calculateChecksum(String message) {
        // Extract the message up to "CHKSUM" (or the end of the message if "CHKSUM" is not found)
        int checksumIndex = message.indexOf("CHKSUM");
        if (checksumIndex == -1) {
            // If "CHKSUM" is not found, check for the end marker "#"
            checksumIndex = message.indexOf("#");
            if (checksumIndex == -1) {
                checksumIndex = message.length();
            }
        }
        
        String messageUpToChecksum = message.substring(0, checksumIndex);
        
        // Sum all ASCII characters in the message
        int sum = 0;
        // Example: "*ACK" sums 42+65+67+75 = 249 and is written "000249". The leading '*' is
        // included, and summing stops before the first "CHKSUM", else before the first '#'.
        for (char c : messageUpToChecksum.toCharArray()) {
            sum += c;
        }
        
        // Calculate modulo 1000000
        int checksum = sum % 1000000;
        
        // Return as a 6-digit zero-padded string
        return String.format("%06d", checksum);
    }
    
    /**
     * Processes a message received from the client.
     * 
     * @param message The message to process
     * @throws Exception if an error occurs
     */
    void processMessage(String message) throws Exception {
        log.debug("ℹ️ Received message:  {}", message);

        // Handle file transfer frames FIRST so the +FL prefix is not
        // mistaken for a command name by the generic message parser.
        String trimmed = message.trim();
        if (trimmed.startsWith("+FL")) {
            handlePlusFL(trimmed);
            return;
        }

        // Parse the message
        Matcher matcher = MESSAGE_PATTERN.matcher(message);
        // Group 1 is the three-character command, group 2 the three-digit grader and group 3 the
        // two-digit option. A frame without that header before a '#' is logged and dropped without
        // a reply.
        if (!matcher.find()) {
            log.warn("⚠️ Invalid message format:  {}", message);
            return;
        }

        // Extract message components
        String command = matcher.group(1);
        int graderNumber = Integer.parseInt(matcher.group(2));
        int option = Integer.parseInt(matcher.group(3));
        // Content is the whole frame minus '*', with header, checksum and '#' still attached.
        // Handlers either slice it themselves or strip it with extractPayload.
        String content = message;
        
        // Content is the whole trimmed message
        content = content.trim();
        
        // Remove the leading asterisk if present
        if (content.startsWith("*")) {
            content = content.substring(1);
        }
        
        // Store the message details for each options and each command received
        storeMessageDetails(command, graderNumber, option, content, message);
        
        // Check if this message is intended for this grader or for all graders (255)
        if (graderNumber != getNumber() && graderNumber != 255) {
            log.debug("ℹ️ Message not for this grader:  {}", graderNumber);
            return;
        }
        
        // Check if this grader is enabled
        if (!isEnabled()) {
            log.warn("⚠️ Received message for disabled grader  {}", getNumber() + ": " + message);
            return;
        }
        
        // Check if this grader is in the allowed list for the server that sent the message
        if (factory != null && !factory.isGraderAllowed(getServerNumber(), getNumber())) {
            log.warn("⚠️ Received message for grader  {}", getNumber() + " that is not on server " + getServerNumber() + "'s allowed list: " + message);
            return;
        }
        // Replies carry this grader's own number, also when answering a broadcast (255)
        graderNumber = getNumber();
        
        String response = null;
        
        // Process the message based on the command
        switch (command) {
            case "ONL":
                // Handle Online Check command
                response = handleOnlineCheck(graderNumber, option, content);
                break;
                
            case "XSV":
                // Handle Save Pack Instruction Single Command
                response = handleSavePackInstruction(graderNumber, option, content);
                break;
                
            case "RPI":
                // Handle Recall Pack Instructions
                response = handleRecallPackInstructions(graderNumber, option, content);
                break;
                
            case "CLS":
                // Handle Clear Statistics
                response = handleClearStatistics(graderNumber, option, content);
                break;
                
            case "GST":
                // Handle Get Statistics
                response = handleGetStatistics(graderNumber, option, content);
                break;
                
            case "LIM":
                // Handle Set Weight Limits
                response = handleSetWeightLimits(graderNumber, option, content);
                break;
                
            case "LED":
                // Handle Set LED Status
                response = handleSetLEDStatus(graderNumber, option, content);
                break;
                
            case "USS":
                // Handle Save Staff to Register
                response = handleSaveStaffToRegister(graderNumber, option, content);
                break;
                
            case "SAV":
                // Handle Save Pack Instructions
                response = handleSavePackInstructions(graderNumber, option, content);
                break;
                
            case "TAR":
                // Handle Set Tare and Waste Weight
                response = handleSetTareWasteWeight(graderNumber, option, content);
                break;
                
            case "LIO":
                // Handle Log In/Out Event Command
                response = handleLogInOutEvent(graderNumber, option, content);
                break;
                
            case "SNG":
                // Handle Set Staff Station Group Name
                response = handleSetStaffStationGroupName(graderNumber, option, content);
                break;
                
            case "TBL":
                // Handle Set Table Message
                response = handleSetTable(graderNumber, option, content);
                break;
                
            case "TAG":
                // Handle Set UID Command
                response = handleSetUID(graderNumber, option, extractPayload(content, "TAG"));
                break;
                
            case "SUS":
                // Handle Set UID Simulation Mode
                response = handleSetUIDSimulationMode(graderNumber, option, content);
                break;
                
            case "GAP":
                // Handle Get All Parameters
                response = handleGetAllParameters(graderNumber, option, content);
                break;
                
            case "GLK":
                // Handle Get Last Unique Key
                response = handleGetLastUniqueKey(graderNumber, option, content);
                break;
                
            case "GUK":
                // Handle Get Tel by Unique Key
                response = handleGetTelByUniqueKey(graderNumber, option, content);
                break;
                
            case "GRS":
                // Handle Get Signal Strength
                response = handleGetSignalStrength(graderNumber, option, content);
                break;
                
            case "GFI":
                // GFI and SFT get the raw frame because they parse it with their own patterns.
                response = handleGetFileInfo(graderNumber, option, message);
                break;
            case "SFT":
                response = handleSetFileTransferModeMsg(graderNumber, option, message);
                break;
                
            case "IND":
                // Handle Set Indicator Display Mode
                response = handleGenericAckCommand(graderNumber, option, content, 9, "SetIndicatorDisplayMode");
                break;
                
            case "PSW":
                // Handle Set Passwords
                response = handleGenericAckCommand(graderNumber, option, content, 12, "SetPasswords");
                break;
                
            case "PRT":
                // Handle Set Product Title
                response = handleGenericAckCommand(graderNumber, option, content, 13, "SetProductTitle");
                break;
                
            case "FLT":
                // Handle Set Weight Filters
                response = handleGenericAckCommand(graderNumber, option, content, 14, "SetWeightFilters");
                break;
                
            case "RST":
                // Handle Reset
                response = handleGenericAckCommand(graderNumber, option, content, 15, "Reset");
                break;
                
            case "SDM":
                // Handle Stats Display Mode
                response = handleGenericAckCommand(graderNumber, option, content, 16, "StatsDisplayMode");
                break;
                
            case "STD":
                // Handle Set Standard Weights
                response = handleGenericAckCommand(graderNumber, option, content, 17, "SetStandardWeights");
                break;
                
            case "REL":
                // Handle Set To Defaults
                response = handleGenericAckCommand(graderNumber, option, content, 18, "SetToDefaults");
                break;
                
            case "SNS":
                // Handle Set Serial Number
                response = handleGenericAckCommand(graderNumber, option, content, 20, "SetSerialNumber");
                break;
                
            case "SID":
                // Handle SID Grader
                response = handleGenericAckCommand(graderNumber, option, content, 22, "SIDGrader");
                break;
                
            case "WTM":
                // Handle Set Weighting Transmission
                response = handleGenericAckCommand(graderNumber, option, content, 26, "SetWeightingTransmission");
                break;
                
            case "OUT":
                // Handle Set Device Mode
                response = handleGenericAckCommand(graderNumber, option, content, 27, "SetDeviceMode");
                break;
                
            case "POW":
                // Handle Set RF Power
                response = handleSetRFPower(graderNumber, option, content);
                break;
                
            case "CAP":
                // Handle Grader Weight Capacity And Division Combi
                response = handleGenericAckCommand(graderNumber, option, content, 29, "GraderWeightCapacityAndDivision");
                break;
                
            case "AZT":
                // Handle Set Auto Zero Tracking
                response = handleGenericAckCommand(graderNumber, option, content, 16, "SetAutoZeroTracking");
                break;
                
            case "SUI":
                // Handle Set Device Mode Enabled
                response = handleGenericAckCommand(graderNumber, option, content, 27, "SetDeviceModeEnabled");
                break;
                
            case "MNU":
                // Handle Set Menu Mode
                response = handleGenericAckCommand(graderNumber, option, content, 32, "SetMenuMode");
                break;
                
            case "LOR":
                // Handle Set Lockouts
                response = handleGenericAckCommand(graderNumber, option, content, 5, "SetLockouts");
                break;
                
            case "NRF":
                // Handle Set New RF Setting
                response = handleGenericAckCommand(graderNumber, option, content, 35, "SetNewRFSetting");
                break;
                
            case "SSM":
                // Handle Set Simulation Mode
                response = handleSetSimulationMode(graderNumber, option, content);
                break;
                
            case "DLF":
                // Handle Delete Log File (no response)
                response = handleNoResponseCommand(graderNumber, option, content, "DeleteLogFile");
                break;
                
            case "SRF":
                // Handle Server Reset (no response)
                response = handleNoResponseCommand(graderNumber, option, content, "ServerReset");
                break;
                
            case "STY":
                // Handle Set Grader Style (no response)
                response = handleNoResponseCommand(graderNumber, option, content, "SetGraderStyle");
                break;
                
            case "CAL":
                // Handle Set Grader to Calibration Mode (no response)
                response = handleNoResponseCommand(graderNumber, option, content, "SetGraderToCalibrationMode");
                break;
                
            case "VFI":
                // Handle Verify File Information (no response)
                response = handleNoResponseCommand(graderNumber, option, content, "VerifyFileInformation");
                break;
                
            case "DPI":
                // Handle Delete Pack Instruction
                response = handleDeletePackInstruction(graderNumber, option, content);
                break;
                
            case "FIL":
                // Handle File Transfer
                response = handleFileTransfer(graderNumber, option, content);
                break;
                
            case "FTR":
                // Handle Send Filter Setting
                response = handleGenericAckCommand(graderNumber, option, content, 14, "SendFilterSetting");
                break;
                
            case "SIG":
                // Handle Send Indicator Signal Strength
                response = handleGetSignalStrength(graderNumber, option, content);
                break;
                
            case "SRR":
                // Handle Set RF Reset
                response = handleGenericAckCommand(graderNumber, option, content, 35, "SetRFReset");
                break;
                
            case "SBI":
                // Handle Send Buffer Indicator
                response = handleGenericAckCommand(graderNumber, option, content, 9, "SendBufferIndicator");
                break;
                
            case "SCC":
                // Handle Server Check Comms
                response = handleServerCheckComms(graderNumber, option, content);
                break;
                
            case "SFI":
                // Handle Send File Info
                response = handleSendFileInfo(graderNumber, option, content);
                break;
                
            case "SSD":
                // Handle Server Set Destination
                response = handleGenericAckCommand(graderNumber, option, content, 27, "ServerSetDestination");
                break;
                
            case "SSU":
                // Handle Server Set Update Frame Rate
                response = handleGenericAckCommand(graderNumber, option, content, 27, "ServerSetUpdateFrameRate");
                break;
                
            case "SUK":
                // Handle Send Last Key
                response = handleSendLastKey(graderNumber, option, content);
                break;
                
            case "MON":
                // MON is handled like TAG (UID)
                response = handleSetUID(graderNumber, option, extractPayload(content, "MON"));
                break;

            case "NRR":
                // Handle Null Refresh Rate
                response = handleGenericAckCommand(graderNumber, option, content, 27, "NullRefreshRate");
                break;

            case "UID":
                // Handle User Device Login Update
                response = handleUserDeviceLoginUpdate(graderNumber, option, content);
                break;
                
            default:
                // Message type not supported
                log.warn("⚠️ Unsupported command:  {}", command);
                break;
        }
        
        // Send response if one was generated
        if (response != null) {
            // Handlers return null for commands that take no reply. The message reference set by
            // storeMessageDetails then stays on the thread until the next frame replaces it.
            sendResponse(response);
        }
    }
    
    /**
     * Handles the Online Check command.
     * Updates the grader time to the system time.
     * Simulates a per-option response instead of echoing content.
     * 
     * @param graderNumber The grader number
     * @param option The option
     * @param content The content
     * @return The simulated acknowledge response
     * @throws Exception if an error occurs
     */
    private String handleOnlineCheck(int graderNumber, int option, String content) throws Exception {
        // Update grader timestamp to current system time
        updateGraderTimestamp();
        
        // Retrieve the OnlineCheck instance using the MessageDefinitions
        OnlineCheck returnedMessage = MessageDefinitions.getMessageForCommand(ServerCommands.ONL, option, OnlineCheck.class);
        
        // Deconstruct the message (this parses and populates the fields in OnlineCheck)
        // Strip the leading asterisk if present
        content = content.trim();
        if (content.startsWith("*")) {
            content = content.substring(1);
        }
        // ONL resets the drifting clock before parsing, so a parse failure still leaves the clock
        // reset. The reply copies the date and time strings taken from the request.
        returnedMessage.deconstructMessage(content);
        
        // Log the updated grader timestamp
        log.debug("Updated grader timestamp for ONL message: {} {}", 
            graderTime.format(TIME_FORMATTER),
            graderDate.format(DATE_FORMATTER));
        
        // Generate a simulated response
        return returnedMessage.simulateResponse()
                .setGraderNumber(graderNumber)
                .setContentString1(StringUtils.leftPad("", 8, '0'))
                .setContentString2(StringUtils.leftPad("", 8, '0'))
                .setMessageDateString(returnedMessage.getMessageDateString())
                .setMessageTimeString(returnedMessage.getMessageTimeString())
                .generateMessage();
    }
    
    /**
     * Handles the Save Pack Instruction Single command (XSV).
     * 
     * @param graderNumber The grader number
     * @param option The option
     * @param content The content
     * @return The acknowledge response
     */
    private String handleSavePackInstruction(int graderNumber, int option, String content) {
        try {
            // Retrieve the SavePackInstructionSingleCommand instance using the MessageDefinitions
            SavePackInstructionSingleCommand returnedMessage = MessageDefinitions.getMessageForCommand(ServerCommands.XSV, option, SavePackInstructionSingleCommand.class);

            // Deconstruct the message
            returnedMessage.deconstructMessage(content);

            // Persist-at-index semantics: always store/update the instruction at the requested file index (0..999)
            Integer fileIndex = returnedMessage.getFileIndex();
            // chkSum stays 0 when the file index is missing or outside 0..999. Nothing is stored
            // in that case, yet a reply is still built.
            int chkSum = 0;
            if (fileIndex != null && fileIndex >= 0 && fileIndex <= 999) {
                // Missing fields become an empty name or 0. An XSV therefore always overwrites
                // every field of an existing file.
                String name = returnedMessage.getName() == null ? "" : returnedMessage.getName().trim();
                Double highLimit = returnedMessage.getHighLimit() == null ? 0.0 : returnedMessage.getHighLimit();
                Double lowLimit = returnedMessage.getLowLimit() == null ? 0.0 : returnedMessage.getLowLimit();
                Double berryWeight = returnedMessage.getBerryWeight() == null ? 0.0 : returnedMessage.getBerryWeight();
                Double tareWeight = returnedMessage.getTare() == null ? 0.0 : returnedMessage.getTare();
                Double image1Index = returnedMessage.getImage1Index() == null ? 0.0 : returnedMessage.getImage1Index();
                Double image2Index = returnedMessage.getImage2Index() == null ? 0.0 : returnedMessage.getImage2Index();
                Double image3Index = returnedMessage.getImage3Index() == null ? 0.0 : returnedMessage.getImage3Index();
                Double lockoutLow = returnedMessage.getLockoutRange() == null ? 0.0 : returnedMessage.getLockoutRange();
                Double lockoutDelay = returnedMessage.getLockoutDelay() == null ? 0.0 : returnedMessage.getLockoutDelay();

                // Existing files are updated in place, so any holder of that instruction object
                // sees the change.
                PackInstruction packInstruction = storedPackInstructions.get(fileIndex);
                if (packInstruction == null) {
                    // Create at fileIndex
                    packInstruction = new PackInstruction(fileIndex,
                            name,
                            lowLimit,
                            highLimit,
                            berryWeight,
                            tareWeight,
                            image1Index,
                            image2Index,
                            image3Index,
                            lockoutLow,
                            lockoutDelay);
                    storedPackInstructions.put(fileIndex, packInstruction);
                    // Generate checksum
                    chkSum = packInstruction.generateChecksum(packInstruction.getChecksumString());
                } else {
                    // Update the existing pack instruction
                    packInstruction.setName(name);
                    packInstruction.setHighLimit(highLimit);
                    packInstruction.setLowLimit(lowLimit);
                    packInstruction.setBerryWeight(berryWeight);
                    packInstruction.setTareWeight(tareWeight);
                    packInstruction.setImageIndex1(image1Index);
                    packInstruction.setImageIndex2(image2Index);
                    packInstruction.setImageIndex3(image3Index);
                    packInstruction.setLockoutLowLimit(lockoutLow);
                    packInstruction.setLockoutDelay(lockoutDelay);
                    // Generate checksum
                    chkSum = packInstruction.generateChecksum(packInstruction.getChecksumString());
                }
                // Store checksum
                instructionChecksums.put(fileIndex, chkSum);
                if (factory != null) {
                    try { factory.saveState(); } catch (Throwable ignore) {}
                }
                pendingUpdate = true;

                // If this file index is currently displayed on the grader, also update the live instruction slot
                if (getPackInstructions() != null) {
                    // Only weight, name and limits are copied into a live slot showing this file.
                    // Tare, image indices and lockouts in the live slot stay as they were.
                    for (int slot = 0; slot < Math.min(5, getPackInstructions().size()); slot++) {
                        if (currentDisplayedFileIndices[slot] == fileIndex) {
                            PackInstruction target = getPackInstructions().get(slot);
                            target.setBerryWeight(packInstruction.getBerryWeight());
                            target.setName(packInstruction.getName());
                            target.setLowLimit(packInstruction.getLowLimit());
                            target.setHighLimit(packInstruction.getHighLimit());
                        }
                    }
                }
                log.debug("Updated stored pack instruction {} -> name='{}', kg={}, low={}, high={}", fileIndex, name, berryWeight, lowLimit, highLimit);
            }

            // Generate the message string
            returnedMessage.generateMessage();

            // Return response
            return returnedMessage.simulateResponse()
                    .setGraderNumber(graderNumber)
                    .setOption(19)
                    .setContentString2(StringUtils.leftPad("" + chkSum, 8, '0'))
                    .setContentString1(StringUtils.leftPad("" + fileIndex, 8, '0'))
                    .generateMessage();
        } catch (Exception e) {
            log.error("❌ Error handling XSV command", e);
            return createResponse("ERR", graderNumber, option, "INVALID", "FORMAT");
        }
    }
    
    /**
     * Handles the Recall Pack Instructions command (RPI).
     * - Applies stored instructions to live slots 1..5 by replacing
     *   kg, productName, gradingLimits with values from storedPackInstructions[fileIndex] for each slot.
     * - If a slot index is invalid or not present in storage, the slot is cleared.
     */
    private String handleRecallPackInstructions(int graderNumber, int option, String content) {
        try {
            if (content == null) return createResponse("ERR", graderNumber, option, "INVALID", "FORMAT");
            // The frame is accepted with or without '*', checksum and '#'. After "RPI", the
            // 3-digit grader number and 2-digit option are dropped.
            String raw = extractPayload(content, "RPI");
            // Require 15 digits for indexes: 5 × 3
            if (raw.length() < 15 || !raw.substring(0,15).matches("\\d{15}")) {
                log.warn("⚠️ RPI content too short or malformed: '{}' -> '{}'", content, raw);
                return createResponse("ERR", graderNumber, option, "INVALID", "FORMAT");
            }
            // These are five 3-digit file indices, one per live slot. Example: "001002003000000"
            // recalls files 1, 2 and 3 into slots 1 to 3, and file 0 into slots 4 and 5.
            int[] idx = new int[5];
            for (int i = 0; i < 5; i++) {
                idx[i] = Integer.parseInt(raw.substring(i*3, i*3+3));
            }
            // Parse optional checksums if present (after indexes): '0' then 20 digits
            Integer[] slotChecks = new Integer[5];
            boolean checksPresent = false;
            // Checksums are optional: a '0' directly after the indices, then 20 digits read as
            // five 4-digit values. Fewer or non-digit characters mean the frame is applied without
            // checks.
            if (raw.length() >= 15+1+20 && raw.charAt(15) == '0') {
                String csBlock = raw.substring(16);
                if (csBlock.length() >= 20 && csBlock.substring(0, 20).matches("\\d{20}")) {
                    for (int i = 0; i < 5; i++) {
                        slotChecks[i] = Integer.parseInt(csBlock.substring(i*4, i*4+4));
                    }
                    checksPresent = true;
                }
            }
            // Apply to live slots
            if (getPackInstructions() == null || getPackInstructions().size() < 5) {
                log.warn("⚠️ Not enough live pack instruction slots to apply RPI");
                return createResponse("ERR", graderNumber, option, "INVALID", "STATE");
            }
            log.debug("ℹ️ Parsed RPI indices: [{} {} {} {} {}]{}", idx[0], idx[1], idx[2], idx[3], idx[4], checksPresent ? (" with checks [" + String.format(Locale.ROOT, "%04d %04d %04d %04d %04d", slotChecks[0], slotChecks[1], slotChecks[2], slotChecks[3], slotChecks[4]) + "]") : " (legacy, no checks)");
            List<PackInstruction> live = getPackInstructions();
            for (int slot = 0; slot < 5; slot++) {
                int fileIdx = idx[slot];
                PackInstruction target = live.get(slot);
                // A file that is not in storage leaves the slot blanked. File index 0 is looked up
                // like any other index.
                PackInstruction source = (fileIdx >= 0 && fileIdx <= 999) ? storedPackInstructions.get(fileIdx) : null;
                boolean apply = (source != null);
                // Validate checksum if requested
                if (checksPresent) {
                    Integer provided = slotChecks[slot];
                    // The expected value is the one stored by the last XSV for that file. A file
                    // never sent by XSV has none, which WARN logs as missing and STRICT treats as
                    // invalid.
                    Integer expected = instructionChecksums.get(fileIdx);
                    switch (checksumValidationMode) {
                        case WARN:
                            if (provided != null && expected != null) {
                                if (!provided.equals(expected)) {
                                    log.warn("⚠️ RPI checksum mismatch on slot {} (file {}): provided={}, expected={}", slot, fileIdx, provided, expected);
                                }
                                break;
                            }
                            log.warn("⚠️ RPI checksum missing on slot {} (file {}): provided={}, expected={}", slot, fileIdx, provided, expected);
                            break;
                        case STRICT:
                            if (provided == null || expected == null || !provided.equals(expected)) {
                                apply = false;
                                log.error("❌ RPI checksum invalid on slot {} (file {}): provided={}, expected={}", slot, fileIdx, provided, expected);
                            }
                            break;
                        case OFF:
                        default:
                            break; // ignore
                    }
                }
                // Track current displayed index per slot
                currentDisplayedFileIndices[slot] = (apply && fileIdx >= 0 && fileIdx <= 999) ? fileIdx : -1;
                if (apply) {
                    target.setBerryWeight(source.getBerryWeight());
                    target.setName(source.getName());
                    target.setLowLimit(source.getLowLimit());
                    target.setHighLimit(source.getHighLimit());
                } else {
                    // Blanking zeroes the weight and both limits, so setCurrentWeight skips the
                    // slot as empty.
                    target.setBerryWeight(0.0);
                    target.setName("");
                    target.setLowLimit(0.0);
                    target.setHighLimit(0.0);
                }
            }
            // This clears the flag set by XSV and SAV, since all five live slots have just been
            // rewritten.
            pendingUpdate = false;
            // Print a compact snapshot of the live packs that were just updated by RPI
            try {
                StringBuilder snap = new StringBuilder();
                for (int i = 0; i < Math.min(5, live.size()); i++) {
                    PackInstruction pi = live.get(i);
                    int selIdx = currentDisplayedFileIndices[i];
                    snap.append(" [").append(i+1).append("] file=")
                        .append(selIdx < 0 ? "-" : selIdx)
                        .append(" kg=").append(String.format(Locale.ROOT, "%.3f", pi.getBerryWeight()))
                        .append(" L=").append(String.format(Locale.ROOT, "%.3f", pi.getLowLimit()))
                        .append(" H=").append(String.format(Locale.ROOT, "%.3f", pi.getHighLimit()))
                        .append(" name='").append(pi.getName() == null ? "" : pi.getName()).append("'");
                }
                log.debug("ℹ️ Applied recalled pack instructions: [{} {} {} {} {}] | Live snapshot:{}", idx[0], idx[1], idx[2], idx[3], idx[4], snap.toString());
            } catch (Throwable t) {
                // Fallback to the plain log if anything goes wrong in snapshot rendering
                log.debug("ℹ️ Applied recalled pack instructions: [{} {} {} {} {}]", idx[0], idx[1], idx[2], idx[3], idx[4]);
            }
            // Acknowledge with option 02
            return createResponse("ACK", graderNumber,  2, "", "");
        } catch (Exception e) {
            log.error("❌ Error handling RPI command", e);
            return createResponse("ERR", graderNumber, option, "INVALID", "FORMAT");
        }
    }
    
    /**
     * Handles the Clear Statistics command.
     * Supports multiple subcodes:
     * - 00: Clear product counters/totals and waste counters
     * - 01: Clear all pack instructions (zero berry weights and stored pack instructions)
     * - 07: Clear UID events FIFO buffer
     * - 08: Clear the login display
     * - 11: Clear running counts, weights and staff information
     * 
     * @param graderNumber The grader number
     * @param option The option (subcode)
     * @param content The content
     * @return The ACK response
     */
    private String handleClearStatistics(int graderNumber, int option, String content) {
        try {
            // The reply is ACK with option 4 for every subcode, including unsupported ones.
            switch (option) {
                case 0:
                    // Full statistics clear: reset product and waste counters to zero
                    for (int i = 0; i < productCounts.length; i++) {
                        productCounts[i] = 0;
                        productTotals[i] = 0.0;
                    }
                    wasteCount = 0;
                    wasteTotal = 0.0;
                    log.debug("ℹ️ Cleared statistics: product counts/totals and waste counters reset to 0");
                    if (factory != null) {
                        try { factory.saveState(); } catch (Throwable ignore) {}
                    }
                    break;
                case 1:
                    // Subcode 1 zeroes the weights in live, pending and waste instructions and
                    // empties storage, including the five default files from the constructor.
                    // Names and limits on the live slots stay as they were.
                    for (PackInstruction pi : this.getPackInstructions()) {
                        pi.setBerryWeight(0.0);
                    }
                    for (PackInstruction pi : pendingPackInstructions) {
                        pi.setBerryWeight(0.0);
                    }
                    storedPackInstructions.clear();
                    // Also pin waste berry weight to 0
                    this.getWasteInstruction().setBerryWeight(0.0);
                    pendingUpdate = false;
                    log.debug("ℹ️ Cleared pack instructions");
                    if (factory != null) {
                        try { factory.saveState(); } catch (Throwable ignore) {}
                    }
                    break;
                case 7:
                    // Clear UID events FIFO buffer
                    uidEventQueue.clear();
                    log.debug("ℹ️ Cleared UID FIFO buffers / event log");
                    if (factory != null) {
                        try { factory.saveState(); } catch (Throwable ignore) {}
                    }
                    break;
                case 8:
                    // Clear log in display; no staff logout or uid clear (buffer not deducted)
                    displayStaff.clear();
                    log.debug("ℹ️ Cleared login display (removed visible staff only; no logout, no buffer deduction)");
                    if (factory != null) {
                        try { factory.saveState(); } catch (Throwable ignore) {}
                    }
                    break;
                case 11:
                    // Clear running unit stats and totals, plus staff information
                    for (int i = 0; i < productCounts.length; i++) {
                        productCounts[i] = 0;
                        productTotals[i] = 0.0;
                    }
                    wasteCount = 0;
                    wasteTotal = 0.0;
                    // clearStaffInformation saves state, which also persists the counters reset
                    // just above. Pending UID events survive this subcode.
                    clearStaffInformation();
                    log.debug("ℹ️ Cleared running counts, weights, and staff information");
                    break;
                default:
                    log.warn("⚠️ Unsupported CLS option:  {}", option);
                    break;
            }
            return createResponse("ACK", graderNumber,  4, "", "");
        } catch (Exception e) {
            log.error("❌ Error handling CLS command", e);
            return createResponse("ERR", graderNumber, option, "INVALID", "FORMAT");
        }
    }
    
    /**
     * Handles the Get Statistics command.
     * Supports option 07 (UID/staff statistics). If UID events are pending in the FIFO buffer
     * and a different option is requested, this handler will respond with UID packet (option 07)
     * instead to ensure pending UID events are timely delivered.
     * 
     * @param graderNumber The grader number
     * @param option The option (e.g., 07 for staff statistics)
     * @param content The content
     * @return The statistics or UID response string
     */
    private String handleGetStatistics(int graderNumber, int option, String content) {
        try {
            // Always update grader time on GST
            updateGraderTimestamp();
            log.debug("Updated grader timestamp for GST message: {} {}",
                graderTime.format(TIME_FORMATTER),
                graderDate.format(DATE_FORMATTER));
            // If caller explicitly asked UID or there are pending UID events, return UID packet
            if (option == 7 || !uidEventQueue.isEmpty()) {
                // Any pending UID event overrides the requested option. The queue is not consumed
                // here, so every GST returns the same UID packet until LIO deductions, CLS 07 or
                // staff removal take the events out.
                if (option != 7 && !uidEventQueue.isEmpty()) {
                    log.trace("GST option {} received but UID events pending ({}). Responding with UID (option 07).", option, uidEventQueue.size());
                }
                return handleGetStaffStatistics(graderNumber, 7, content);
            }
            // Otherwise, return standard GST statistics packet
            StringBuilder response = new StringBuilder();
            // Statistics packet layout: "*XST", grader 3 digits, then per live slot the total kg
            // as %09.3f and the count as 6 digits. Waste follows in the same format, then "3",
            // "0000", the checksum and '#'. There is no option field. Example: 12.5 kg over 40
            // units is written "00012.500000040".
            response.append("*XST");
            response.append(String.format("%03d", graderNumber));
            // productCounts has five entries, so more than five live slots would throw and the
            // reply would be ERR. Totals of 100000 kg or more widen the field past nine characters
            // and shift everything after it.
            for (int i = 0; i < this.getPackInstructions().size(); i++) {
                response.append(String.format(Locale.ROOT, "%09.3f", productTotals[i]));
                response.append(String.format("%06d", productCounts[i]));
            }
            response.append(String.format(Locale.ROOT, "%09.3f", wasteTotal));
            response.append(String.format("%06d", wasteCount));
            // Append a terminating group and zero filler
            response.append("3");
            response.append(String.format("%04d", 0));
            String messageUpToChecksum = response.toString();
            String checksum = calculateChecksum(messageUpToChecksum);
            response.append(checksum);
            response.append("#");
            return response.toString();
        } catch (Exception e) {
            log.error("❌ Error handling GST command", e);
            return createResponse("ERR", graderNumber, option, "INVALID", "FORMAT");
        }
    }
    

    
    /**
     * Builds the UID packet with the pending UID events (GST option 07).
     * 
     * @param graderNumber The grader number
     * @param option The option (e.g., 07 for staff statistics)
     * @param content The content
     * @return The UID response string
     */
    private String handleGetStaffStatistics(int graderNumber, int option, String content) {
        try {
            log.debug("ℹ️ Get Staff Statistics (UID events): option={}, content={}", option, content);

            StringBuilder response = new StringBuilder();
            // Layout: "*UID", grader 3 digits, option 2 digits, five slots each holding a
            // 6-character hex and a 6-character time, then the checksum and '#'. Unlike
            // createResponse there is no time and date trailer.
            response.append("*UID");
            response.append(String.format("%03d", graderNumber));
            // Echo the option
            response.append(String.format("%02d", option));

            // Pull up to 5 oldest events from UID queue
            java.util.List<UidEvent> events = new java.util.ArrayList<>(5);
            int count = 0;
            // Events are written oldest first. The queue never holds more than five, so all of
            // them fit. The UI queues events under the emulator's lock, so they are copied under it.
            synchronized (this) {
                for (UidEvent ev : uidEventQueue) {
                    if (count >= 5) break;
                    events.add(ev);
                    count++;
                }
            }
            // Append 5 slots × (6-digit HEX + 6-digit TIME)
            for (int i = 0; i < 5; i++) {
                if (i < events.size()) {
                    UidEvent ev = events.get(i);
                    response.append(StringUtils.leftPad(ev.hex6 == null ? "" : ev.hex6, 6, '0'));
                    response.append(StringUtils.leftPad(ev.time6 == null ? "" : ev.time6, 6, '0'));
                } else {
                    response.append("000000"); // empty HEX
                    response.append("000000"); // empty TIME
                }
            }

            String messageUpToChecksum = response.toString();
            String checksum = calculateChecksum(messageUpToChecksum);
            response.append(checksum);
            response.append("#");
            return response.toString();
        } catch (Exception e) {
            log.error("❌ Error handling GST command with option 7", e);
            return createResponse("ERR", graderNumber, option, "INVALID", "FORMAT");
        }
    }
    
    /**
     * Handles the Set Weight Limits command.
     * 
     * @param graderNumber The grader number
     * @param option The option
     * @param content The content
     * @return The ACK response
     */
    private String handleSetWeightLimits(int graderNumber, int option, String content) {
        try {
            // Extract low and high limits from the content
            content = extractPayload(content, "LIM");
            double lowLimit = Double.parseDouble(content.substring(0, 8));
            double highLimit = Double.parseDouble(content.substring(8, 16));
            
            log.debug("ℹ️ Set weight limits: low= {}", lowLimit + ", high=" + highLimit);
            
            return createResponse("ACK", graderNumber,  5, "", "");
        } catch (Exception e) {
            log.error("❌ Error handling LIM command", e);
            return createResponse("ERR", graderNumber, option, "INVALID", "FORMAT");
        }
    }
    
    /**
     * Handles the Set LED Status command.
     * 
     * @param graderNumber The grader number
     * @param option The option
     * @param content The content
     * @return The ACK response
     */
    private String handleSetLEDStatus(int graderNumber, int option, String content) {
        try {
            // Extract LED status and period from the content
            content = extractPayload(content, "LED");
            int status = Integer.parseInt(content.substring(0, 8));
            int period = 0;
            
            // The period is optional; with fewer than 16 characters it stays 0.
            if (content.length() >= 16) {
                period = Integer.parseInt(content.substring(8, 16));
            }
            
            // Set the LED status and period
            this.ledStatus = status;
            this.ledPeriod = period;
            
            log.debug("ℹ️ Set LED status: status= {}", status + ", period=" + period);
            
            return createResponse("ACK", graderNumber, 38, "", "");
        } catch (Exception e) {
            log.error("❌ Error handling LED command", e);
            return createResponse("ERR", graderNumber, option, "INVALID", "FORMAT");
        }
    }
    
    /**
     * Creates a response message.
     * 
     * @param command The command
     * @param graderNumber The grader number
     * @param option The option
     * @param content1 The first content field
     * @param content2 The second content field
     * @return The response message
     */
    private String createResponse(String command, int graderNumber, int option, String content1, String content2) {
        StringBuilder response = new StringBuilder();
        // Layout: '*', command, grader 3 digits, option 2 digits, two 8-character fields, time
        // HHmmss and date ddMMyy from the emulated clock, 6-digit checksum, '#'. Example: an ACK
        // to grader 7 with option 4 starts "*ACK00704".
        response.append("*");
        response.append(command);
        response.append(String.format("%03d", graderNumber));
        response.append(String.format("%02d", option));

        // Ensure content fields are exactly 8 characters each (pad or truncate)
        String c1 = (content1 == null || content1.isBlank()) ? "00000000" : StringUtils.rightPad(content1, 8).substring(0, 8);
        String c2 = (content2 == null || content2.isBlank()) ? "00000000" : StringUtils.rightPad(content2, 8).substring(0, 8);
        response.append(c1);
        response.append(c2);
        // This uses graderTime, so ACK and ERR replies show the drifting clock. GAP, GLK, GUK,
        // GRS, SUK and UID replies use system time instead.
        response.append(graderTime.format(TIME_FORMATTER));
        response.append(graderDate.format(DATE_FORMATTER));

        String messageUpToChecksum = response.toString();
        String checksum = calculateChecksum(messageUpToChecksum);
        response.append(checksum);
        response.append("#");

        return response.toString();
    }
    
    /**
     * Sends a response message to the server.
     * 
     * @param response The response to send
     */
    private void sendResponse(String response) {
        // Command of the message being answered, used for send throttling
        String currentCmdForThrottle = null;
        try {
            // The message reference is read and removed before any early return. A response
            // therefore never attaches to a message stored by an earlier frame on this thread.
            MessageRef ref = CURRENT_MSG_REF.get();
            if (ref != null) {
                currentCmdForThrottle = ref.command;
                Map<String, Object> commandDetails = messageDetails.get(ref.command);
                if (commandDetails != null) {
                    // Keys follow storeMessageDetails: message1, message2 and so on, counted per
                    // command.
                    Object storedMessage = commandDetails.get("message" + ref.index);
                    if (storedMessage instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> messageDetail = (Map<String, Object>) storedMessage;
                        messageDetail.put("response", response.trim());
                        messageDetail.put("responseTimestamp", LocalTime.now());
                    }
                }
            }
        } finally {
            CURRENT_MSG_REF.remove();
        }
        // Shared-port based sending (multi-grader aware)
        if (!connected) {
            log.warn("⚠️ Cannot send response: not connected");
            return;
        }
        log.debug("ℹ️ Preparing to send response:  {}", response);
        // Terminate the frame with a newline
        if (!response.endsWith("\n")) {
            response = response + "\n";
        }
        try {
            // Determine outbound com port based on routing context; fallback to current emulator port
            String portToUse = getCurrentRxComPort();
            if (StringUtils.isBlank(portToUse)) {
                portToUse = comPortName;
            }
            // Resolve shared connection for this port
            SharedConnection shared;
            synchronized (SHARED_CONNECTIONS) {
                shared = SHARED_CONNECTIONS.get(portToUse);
            }
            // A port that was never opened, or has since closed, drops the reply. Nothing is
            // queued for a later send.
            if (shared == null || !shared.isOpen()) {
                log.warn("⚠️ Cannot send response, shared connection not available for {}", portToUse);
                return;
            }
            if (portToUse != null) {
                // Serialize writes on the same port and spread multiple responses globally
                Object lock = PORT_LOCKS.computeIfAbsent(portToUse, k -> new Object());
                // The wait happens while holding the port lock, on the thread that called
                // processMessage. For routed frames that is the port's single listener thread, so
                // no further frames on that port are read until this write is done.
                synchronized (lock) {
                    long now = System.currentTimeMillis();
                    long last = LAST_SEND_TIME_MS.getOrDefault(portToUse, 0L);
                    long elapsed = now - last;
                    // Per-port target gap with acceleration for USS replies only
                    long targetGap;
                    if ("USS".equals(currentCmdForThrottle)) {
                        targetGap = 400L; // faster trickle for register-all
                    } else {
                        // Math.random() lies in [0,1), so the random part truncates to 0..1300 and
                        // the gap to 1200..2500 ms. USS replies use a fixed 400 ms instead.
                        targetGap = 1200L + (long)(Math.random() * 1301.0); // 1200..2500ms
                    }
                    // Only the remaining part of the gap is slept. Example: the last send was 500
                    // ms ago and the gap is 1800 ms, so the thread sleeps 1300 ms. If the whole
                    // gap has already passed there is no sleep. A clock step backwards gives a
                    // negative elapsed, which is treated as 0.
                    long sleepMs = targetGap - Math.max(0L, elapsed);
                    if (sleepMs > 0) {
                        try {
                            log.debug("⏱️ Throttling {} send for {} ms (elapsed={} ms, targetGap={} ms, cmd={})", portToUse, sleepMs, Math.max(0, elapsed), targetGap, currentCmdForThrottle);
                            Thread.sleep(sleepMs);
                        } catch (InterruptedException ie) {
                            // The interrupt flag is restored and the frame is still written,
                            // without the full gap. The listener loop then ends at its next check
                            // of the flag or its next sleep.
                            Thread.currentThread().interrupt();
                        }
                    }
                    // The timestamp is taken just before the write, so the next reply measures its
                    // gap from this send.
                    LAST_SEND_TIME_MS.put(portToUse, System.currentTimeMillis());
                    log.debug("ℹ️ Sending on {} -> {}", portToUse, response.trim());
                    // The length passed is the character count. It equals the byte count only
                    // while frames contain single-byte characters.
                    shared.port.writeBytes(response.getBytes(), response.length());
                }
            } else {
                // Port info missing; send via current shared port without throttle
                log.debug("ℹ️ Sending (no port info) -> {}", response.trim());
                shared.port.writeBytes(response.getBytes(), response.length());
            }
        } catch (Exception e) {
            log.error("❌ Error sending response", e);
        }
    }
    
    /**
     * Handles the Save Staff to Register command.
     * 
     * @param graderNumber The grader number
     * @param option The option
     * @param content The content containing the RFID hex and staff name
     * @return The ACK response
     */
    private String handleSaveStaffToRegister(int graderNumber, int option, String content) {
        try {
            // Retrieve the SaveStaffToRegisterMessage instance using the MessageDefinitions
            SaveStaffToRegisterMessage returnedMessage = MessageDefinitions.getMessageForCommand(ServerCommands.USS, option, SaveStaffToRegisterMessage.class);

            // deconstruct...
            returnedMessage.deconstructMessage(content);

            // Extract RFID hex and staff name from the deconstructed message
            String last6HexDigits = returnedMessage.getLast6HexDigits();
            String staffName = returnedMessage.getStaffName().trim();
            // Registry keys are normalised hex, so "ab12" and "00AB12" name the same staff member.
            String hex6 = normalizeHex6(last6HexDigits);
            
            log.debug("ℹ️ Save staff to register: last6HexDigits= {}", hex6 + ", staffName=" + staffName);
            
            // Check if staff is already registered
            StaffMember staffMember = registeredStaff.get(hex6);
            
            if (staffMember == null) {
                // Capacity guard: cap the number of distinct registered UIDs at 999
                if (registeredStaff.size() >= 999) {
                    // The cap counts distinct hexes. A full register still answers with the same
                    // response as a successful save.
                    log.warn("⚠️ Staff register full (999). Ignoring new staff {} - {}", hex6, staffName);
                    return returnedMessage.simulateResponse().setGraderNumber(graderNumber).generateMessage();
                }
                // Create new staff member
                staffMember = new StaffMember(hex6, staffName);
                registeredStaff.put(hex6, staffMember);
                
                // Add activity log
                staffActivities.add(new StaffActivity(staffMember, StaffActivity.ActivityType.REGISTER, "Registered via USS command"));
                
                log.debug("ℹ️ Registered new staff member:  {}", staffMember);
            } else {
                // Update existing staff member name
                String oldName = staffMember.getName();
                // Re-sending a known hex only renames the member; login state and display stay as
                // they were.
                staffMember.setName(staffName);
                
                // Add activity log
                staffActivities.add(new StaffActivity(staffMember, StaffActivity.ActivityType.REGISTER, "Updated name from '" + oldName + "' to '" + staffName + "'"));
                
                log.debug("ℹ️ Updated staff member:  {}", staffMember);
            }
            if (factory != null) {
                try { factory.saveState(); } catch (Throwable ignore) {}
            }
            
            // Simulate a response instead of echoing back the content
            return returnedMessage.simulateResponse().setGraderNumber(graderNumber).generateMessage();
        } catch (Exception e) {
            log.error("❌ Error handling USS command", e);
            return createResponse("ERR", graderNumber, option, "INVALID", "FORMAT");
        }
    }
    
    /**
     * Handles the Save Pack Instructions command.
     * 
     * @param graderNumber The grader number
     * @param option The option (product number)
     * @param content The content
     * @return The ACK response
     */
    private String handleSavePackInstructions(int graderNumber, int option, String content) {
        try {
            // Extract product number, kg value, and units from the content
            int product = option; // The option is the product number (1-5)
            content = extractPayload(content, "SAV");
            int grams = Integer.parseInt(content.substring(0, 8).trim()); // Grams, e.g., 00002000
            int units = Integer.parseInt(content.substring(8, 16).trim());        // e.g., 50
            
            // Options outside 1..5 change nothing but are still acknowledged with option 1.
            if (product >= 1 && product <= 5) {
                // Convert grams to kilograms
                double kilograms = grams / 1000.0;
                
                // Get the pending pack instruction for this product and update its kg (use getters/setters)
                PackInstruction packInstruction = pendingPackInstructions.get(product - 1);
                // Example: "00002000" is 2000 g and is stored as 2.0 kg. Only the pending list
                // changes; the live slots are untouched.
                packInstruction.setBerryWeight(kilograms); // store kilograms
                
                // Set the pending update flag
                pendingUpdate = true;
                
                // Also update the current weight (for simulation purposes)
                if (product == 1) {
                    // Only update the current weight if we have a valid weight value
                    if (kilograms > 0) {
                        // Set the current weight to simulate what would be on the scale, without
                        // capturing a unit into the statistics
                        this.currentWeight = kilograms;
                        log.debug("ℹ️ Updated current weight to  {}", getCurrentWeight() + " kg based on pack instruction");
                    }
                }
                
                log.debug("ℹ️ Updated pending pack instruction  {}", product + " to " + kilograms + " kg");
            }
            
            return createResponse("ACK", graderNumber,  1, "", "");
        } catch (Exception e) {
            log.error("❌ Error handling SAV command", e);
            return createResponse("ERR", graderNumber, option, "INVALID", "FORMAT");
        }
    }
    
    /**
     * Handles the Set Tare and Waste Weight command (TAR).
     * 
     * @param graderNumber The grader number
     * @param option The option (0-4 for tare, 5 for waste weight)
     * @param content The content
     * @return The ACK response
     */
    private String handleSetTareWasteWeight(int graderNumber, int option, String content) {
        try {
            // Extract tare weight and berry weight from content
            // Format: 8 digits tare, 8 digits berry
            String payload = extractPayload(content, "TAR");
            double tareWeight = 0.0;
            double berryWeight = 0.0;
            
            // Fields are decimal kg text: the first eight characters are tare and the next eight
            // berry weight. An empty field reads as 0.0.
            if (payload.length() >= 8) {
                String s = payload.substring(0, 8).trim();
                tareWeight = s.isEmpty() ? 0.0 : Double.parseDouble(s);
            }
            if (payload.length() >= 16) {
                String s = payload.substring(8, 16).trim();
                berryWeight = s.isEmpty() ? 0.0 : Double.parseDouble(s);
            }
            
            // Determine target instruction: 0-4 for product slots, 5 for waste
            PackInstruction target;
            // Here the option is a 0-based slot (0..4) and 5 means waste, unlike SAV, where
            // products are 1..5.
            if (option == 5) {
                target = this.getWasteInstruction();
            } else if (option >= 0 && option <= 4) {
                target = this.getPackInstructions().get(option);
            } else {
                return createResponse("ERR", graderNumber, option, "INVALID", "OPTION");
            }
            
            // Apply tare and optionally berry weight
            target.setTareWeight(tareWeight);
            // Berry weight changes only when a second field was sent. Tare is always written, as
            // 0.0 if it was absent.
            if (payload.length() >= 16) {
                target.setBerryWeight(berryWeight);
            }
            
            log.debug("ℹ️ TAR applied: option={}, tareWeight={}, berryWeight={}", option, tareWeight, berryWeight);
            return createResponse("ACK", graderNumber, 23, "", "");
        } catch (Exception e) {
            log.error("❌ Error handling TAR command", e);
            return createResponse("ERR", graderNumber, option, "INVALID", "FORMAT");
        }
    }
    
    /**
     * Handles the Log In/Out Event command.
     * 
     * @param graderNumber The grader number
     * @param option The option
     * @param content The content containing state changes
     * @return The ACK response
     */
    private String handleLogInOutEvent(int graderNumber, int option, String content) {
        try {
            // Content layout:
            // [0..7]   3-char command + 3-digit grader number + 2-digit option (we're at index 8)
            // [8..12]  5-digit state mask (0..4 per slot)
            // [13..?]  5 repeating pairs of: [STAFF=6 hex][NAME=12 chars]
            int startBuffer = 8; // Start of state mask
            
            // Extract the state mask (5 digits indicating state changes)
            String mask = content.substring(startBuffer, startBuffer + 5);
            // Pair i starts at 13 + 18·i, right after the five-digit mask, so the fifth pair ends
            // at index 103. In short content the missing hexes become "000000" and the missing
            // names empty.
            log.debug("ℹ️ Log In/Out Event: stateMask= {}", mask);
            
            startBuffer += 5;
            // Capture detections for the 5 incoming slots
            StaffMember[] slots = new StaffMember[5];
            boolean queueChanged = false;
            // Extract and validate all incoming slot data before applying any state changes.
            String[] hexes = new String[5];
            String[] names = new String[5];
            int pairWidth = 18; // 6-digit staff hex + 12-char name = 18 characters
            for (int i = 0; i < 5; i++) {
                String hex = "";
                String name = "";
                int base = startBuffer + i * pairWidth;
                if (content.length() >= base + 6) {
                    hex = content.substring(base, base + 6);
                }
                if (content.length() >= base + 6) {
                    int nameEnd = Math.min(content.length(), base + 18);
                    if (nameEnd > base + 6) {
                        name = content.substring(base + 6, nameEnd);
                    }
                }
                if (hex == null) hex = "";
                hex = hex.trim().toUpperCase();
                if (hex.length() > 6) hex = hex.substring(hex.length() - 6);
                // Short hexes are left-padded with '0' and long ones keep their last six
                // characters, matching the registry keys written by USS.
                if (hex.length() < 6) hex = String.format("%6s", hex).replace(' ', '0');
                hexes[i] = hex;
                names[i] = name == null ? "" : name.trim();
            }

            // Validate: LIO must ONLY reference staff already registered.
            // It cannot create new staff or modify staff name/hex. Reject if:
            //  - a non-zero HEX is unknown
            //  - the provided NAME (non-empty) does not match the registered NAME
            for (int i = 0; i < 5; i++) {
                // All five slots are checked before any state changes, so a rejected frame leaves
                // staff, display and queue untouched. The error reply uses option 0x18, which is
                // 24, the same option as the ACK.
                String hex = hexes[i];
                if (!"000000".equals(hex)) {
                    StaffMember registered = registeredStaff.get(hex);
                    if (registered == null) {
                        log.warn("❌ LIO contains unknown staff HEX {} — only USS may register staff", hex);
                        return createResponse("ERR", graderNumber, 0x18, "STAFF", "UNKNOWN");
                    }
                    String name = names[i];
                    if (!StringUtils.isBlank(name) && !name.equals(registered.getName())) {
                        log.warn("❌ LIO name mismatch for HEX {} — LIO='{}' registered='{}'", hex, name, registered.getName());
                        return createResponse("ERR", graderNumber, 0x18, "NAME", "MISMATCH");
                    }
                }
            }

            // Now apply the state mask and build the resulting display array (apply deductions on login)
            for (int i = 0; i < 5; i++) {
                String staffHex = hexes[i];
                String staffName = names[i]; // validated identical to registry when provided

                // Get the state for this slot (safely; remain tolerant of partial data)
                int state = 0;
                // A mask character outside '0'..'4', or a missing one, counts as 0, meaning no
                // change.
                if (i < mask.length()) {
                    char c = mask.charAt(i);
                    if (c >= '0' && c <= '4') state = c - '0';
                }

                // Process the state change (skip empty placeholder entries), but only if staff is registered
                if (!"000000".equals(staffHex)) {
                    StaffMember member = registeredStaff.get(staffHex);
                    if (member == null) {
                        log.warn("⚠️ LIO referenced unknown staff {} - ignoring slot", staffHex);
                    } else {
                        switch (state) {
                            case 1: { // Login
                                // A deduction pops the oldest queued UID event, whichever staff it
                                // belongs to. States 3 and 4 change the login flag without
                                // touching the queue.
                                String removed = popFirstPendingUid();
                                if (removed != null) {
                                    queueChanged = true;
                                    log.debug("ℹ️ LIO buffer deduction removed oldest pending UID {}", removed);
                                } else {
                                    log.debug("ℹ️ LIO buffer deduction requested but no pending UID to remove");
                                }
                                member.setLoggedIn(true);
                                slots[i] = member;
                                break;
                            }
                            case 2: { // Logout (also deduct)
                                String removed = popFirstPendingUid();
                                if (removed != null) {
                                    queueChanged = true;
                                    log.debug("ℹ️ LIO buffer deduction removed oldest pending UID {}", removed);
                                } else {
                                    log.debug("ℹ️ LIO buffer deduction requested but no pending UID to remove");
                                }
                                member.setLoggedIn(false);
                                slots[i] = null;
                                break;
                            }
                            case 3: { // Login without deduction
                                member.setLoggedIn(true);
                                slots[i] = member;
                                break;
                            }
                            case 4: { // Logout without deduction
                                member.setLoggedIn(false);
                                slots[i] = null;
                                break;
                            }
                            default:
                                // 0 => no change; a logged-in member stays shown
                                if (member.isLoggedIn()) slots[i] = member;
                                break;
                        }
                    }
                }
            }

            // Finally, update the global event deque and the 5-slot display list.
            // Global deque retains the non-null slots in slot order.
            eventStorage.clear();
            // The display is rebuilt from this frame. Slots with a logout, an empty hex, or state 0
            // for a member not logged in become null placeholders; simulateStaffSwipeHex fills
            // those nulls first later on.
            displayStaff.clear();
            for (int i = 0; i < 5; i++) {
                StaffMember member = slots[i];
                displayStaff.add(member); // can be null placeholder
                if (member != null) eventStorage.addLast(member);
            }
            // State is saved only when a deduction changed the queue. Login flags and the display
            // are not persisted on their own in this handler.
            if (queueChanged && factory != null) {
                try { factory.saveState(); } catch (Throwable ignore) {}
            }
            return createResponse("ACK", graderNumber,  24, "", "");
        } catch (Exception e) {
            log.error("❌ Error handling LIO command", e);
            return createResponse("ERR", graderNumber, option, "INVALID", "FORMAT");
        }
    }
    
    /**
     * Handles the Set Staff Station Group Name command (SNG).
     * 
     * @param graderNumber The grader number
     * @param option The option
     * @param content The content containing the group name
     * @return The ACK response
     */
    private String handleSetStaffStationGroupName(int graderNumber, int option, String content) {
        try {
            // Extract the group name (first 16 characters)
            String groupName = content.substring(0, 16).trim();
            
            log.debug("ℹ️ Set staff station group name:  {}", groupName);
            
            return createResponse("ACK", graderNumber,  10, "", "");
        } catch (Exception e) {
            log.error("❌ Error handling SNG command", e);
            return createResponse("ERR", graderNumber, option, "INVALID", "FORMAT");
        }
    }
    
    /**
     * Handles the Set Table command (TBL).
     * 
     * @param graderNumber The grader number
     * @param option The option
     * @param content The content containing the table message
     * @return The ACK response
     */
    private String handleSetTable(int graderNumber, int option, String content) {
        try {
            // Extract the message (first 16 characters)
            String message = content.substring(0, 16).trim();
            
            log.debug("ℹ️ Set table message:  {}", message);
            
            return createResponse("ACK", graderNumber,  10, "", "");
        } catch (Exception e) {
            log.error("❌ Error handling TBL command", e);
            return createResponse("ERR", graderNumber, option, "INVALID", "FORMAT");
        }
    }
    
    /**
     * Handles the Set UID command (TAG).
     * 
     * @param graderNumber The grader number
     * @param option The option
     * @param content The content containing the UID tag
     * @return The ACK response (option 43)
     */
    private String handleSetUID(int graderNumber, int option, String content) {
        try {
            String uidTag = content == null ? "" : content;
            // Only the first up to 8 chars are considered
            if (uidTag.length() >= 8) uidTag = uidTag.substring(0, 8);
            // At most the first eight characters count, and the last six of those form the key.
            // Example: "12AB34CD" gives "AB34CD" and "ab1" gives "000AB1".
            uidTag = uidTag.trim().toUpperCase();

            // Convert provided tag to last 6 hex chars for register lookup:
            // if uidTag length <= 6, treat as HEX directly; otherwise use last 6 chars.
            String hex6 = uidTag.length() <= 6 ? String.format("%6s", uidTag).replace(' ', '0') : uidTag.substring(uidTag.length() - 6);

            log.debug("ℹ️ Set UID tag received: {} (hex6={})", uidTag, hex6);

            // Route swipe through the registered staff flow so register/queue behavior remains consistent.
            if (registeredStaff.containsKey(hex6)) {
                // The swipe toggles login and queues a UID event. An unregistered tag gets the
                // same ACK option 43 but changes nothing.
                simulateStaffSwipeHex(hex6);
            } else {
                log.warn("⚠️ Ignoring TAG swipe for unregistered hex {} on grader {}", hex6, graderNumber);
            }
            return createResponse("ACK", graderNumber,  43, "", "");
        } catch (Exception e) {
            log.error("❌ Error handling TAG command", e);
            return createResponse("ERR", graderNumber, option, "INVALID", "FORMAT");
        }
    }

    /** Extracts the payload after stripping '#' with the checksum field before it, 'CHKSUM', '*', the command prefix and an optional 5-digit grader number + option. */
    private String extractPayload(String content, String cmd) {
        if (content == null) return "";
        String s = content.trim();
        // The checksum field is the six characters before '#': six digits or the literal "CHKSUM".
        if (s.endsWith("#")) s = s.substring(0, s.length() - 7);
        int chk = s.indexOf("CHKSUM");
        if (chk >= 0) s = s.substring(0, chk);
        if (s.startsWith("*")) s = s.substring(1);
        // The five characters after the command are skipped as grader and option only when all
        // five are digits. Example: "*TAR00105" + "0000.250" + "0001.500" + "CHKSUM#" gives
        // "0000.2500001.500". The payload is returned untrimmed, so blank-padded fixed-width fields
        // keep their offsets.
        if (cmd != null && !cmd.isEmpty() && s.startsWith(cmd)) {
            String rest = s.substring(cmd.length());
            if (rest.length() >= 5 && rest.substring(0, 5).matches("\\d{5}")) {
                // Skip 3-digit grader number + 2-digit option
                s = rest.substring(5);
            } else {
                s = rest;
            }
        }
        return s;
    }
    

    /** Handles the Set UID Simulation Mode command (SUS) defensively. */
    private String handleSetUIDSimulationMode(int graderNumber, int option, String content) {
        try {
            String payload = extractPayload(content, "SUS");
            // Parse 4-digit interval followed by 4-digit staff IDs
            int interval = 0;
            if (payload.length() >= 4) {
                String intervalStr = payload.substring(0, 4).trim();
                try {
                    interval = Integer.parseInt(intervalStr);
                } catch (NumberFormatException nfe) {
                    log.warn("⚠️ SUS interval not numeric: '{}'", payload.substring(0, 4));
                    interval = 0;
                }
            }
            StringBuilder staffIds = new StringBuilder();
            // Parse all available staff IDs of 4 digits each
            for (int startIndex = 4; startIndex + 4 <= payload.length(); startIndex += 4) {
                String staffId = payload.substring(startIndex, startIndex + 4);
                if (!staffId.equals("0000")) {
                    staffIds.append(staffId).append(" ");
                }
            }
            log.debug("ℹ️ Set UID simulation mode: option={}, interval={}, staffIds={}", option, interval, staffIds.toString().trim());
            return createResponse("ACK", graderNumber,  41, "", "");
        } catch (Exception e) {
            log.error("❌ Error handling SUS command", e);
            return createResponse("ERR", graderNumber, option, "INVALID", "FORMAT");
        }
    }
    
    /**
     * Handles the Set Simulation Mode command (SSM).
     * 
     * @param graderNumber The grader number
     * @param option The option
     * @param content The simulation mode parameters (mode 1 = On, anything else = Off)
     * @return The ACK response
     */
    private String handleSetSimulationMode(int graderNumber, int option, String content) {
        try {
            // Payload format (post-strip): [0..7] interval, [8..15] mode (1 = on)
            int interval = 0;
            int mode = 0;
            String payload = extractPayload(content, "SSM");
            // The full form is eight characters of interval, then eight characters of mode. With 8
            // to 15 characters, the mode is read from whatever follows the interval. Parts that do
            // not parse count as 0, which turns the simulation off.
            if (payload.length() >= 16) {
                String intervalStr = payload.substring(0, 8).trim();
                String modeStr = payload.substring(8, 16).trim();
                try {
                    interval = intervalStr.isEmpty() ? 0 : Integer.parseInt(intervalStr);
                } catch (NumberFormatException nfe) {
                    log.warn("⚠️ SSM interval not numeric: '{}'", intervalStr);
                    interval = 0;
                }
                try {
                    mode = modeStr.isEmpty() ? 0 : Integer.parseInt(modeStr);
                } catch (NumberFormatException nfe) {
                    log.warn("⚠️ SSM mode not numeric: '{}'", modeStr);
                    mode = 0;
                }
            } else if (payload.length() >= 8) {
                // Short compatibility: treat first 8 as interval and second group as mode if present
                String intervalStr = payload.substring(0, Math.min(8, payload.length())).trim();
                String modeStr = payload.length() > 8 ? payload.substring(8, Math.min(16, payload.length())).trim() : "";
                try { interval = intervalStr.isEmpty() ? 0 : Integer.parseInt(intervalStr); } catch (NumberFormatException nfe) { log.warn("⚠️ SSM interval not numeric (compat): '{}'", intervalStr); interval = 0; }
                try { mode = modeStr.isEmpty() ? 0 : Integer.parseInt(modeStr); } catch (NumberFormatException nfe) { log.warn("⚠️ SSM mode not numeric (compat): '{}'", modeStr); mode = 0; }
            }
            // Only mode 1 starts the timers. Their timing is random and does not depend on the
            // interval.
            if (mode == 1) {
                startSSMSimulation();
                log.debug("ℹ️ Set Simulation Mode ON for grader {} (interval={}, randomized 1–7s normal, 120–180s waste)", getNumber(), interval);
            } else {
                // Treat any non-1 as OFF
                stopSSMSimulation();
                log.debug("ℹ️ Set Simulation Mode OFF for grader {} (timers stopped)", getNumber());
            }
            // Always ACK
            return createResponse("ACK", graderNumber,  36, "", "");
        } catch (Exception e) {
            log.error("❌ Error handling SSM command", e);
            return createResponse("ERR", graderNumber, option, "INVALID", "FORMAT");
        }
    }

    // ===== SSM (Simulation Mode) scheduling =====
    private synchronized void startSSMSimulation() {
        // A repeated ON keeps the running timers; no second pair is created.
        if (ssmRunning) return;
        ssmRunning = true;
        ssmNormalTimer = new Timer("SSM-Normal-" + getNumber(), true);
        ssmWasteTimer = new Timer("SSM-Waste-" + getNumber(), true);
        // Schedule first ticks
        scheduleNextNormalTick();
        scheduleNextWasteTick();
    }

    /** Public sim controls for UI. */
    public void startSimulation() { startSSMSimulation(); }
    public void stopSimulation() { stopSSMSimulation(); }
    public boolean isSimulationRunning() { return ssmRunning; }

    private synchronized void stopSSMSimulation() {
        // The flag is cleared first so a tick that is already running does not reschedule.
        // scheduleNext sees the flag or the null timer and stops.
        ssmRunning = false;
        if (ssmNormalTimer != null) {
            try { ssmNormalTimer.cancel(); } catch (Exception ignore) {}
            ssmNormalTimer = null;
        }
        if (ssmWasteTimer != null) {
            try { ssmWasteTimer.cancel(); } catch (Exception ignore) {}
            ssmWasteTimer = null;
        }
    }

    private void scheduleNextNormalTick() {
        if (!ssmRunning || ssmNormalTimer == null) return;
        // Random interval 1..7 seconds
        long delayMs = (1 + (int)(Math.random() * 7)) * 1000L;
        ssmNormalTimer.schedule(new TimerTask() {
            @Override public void run() {
                try {
                    // Choose an active pack instruction slot (prefer those with non-zero kg)
                    int chosenIndex = chooseActivePackInstructionIndex();
                    double weight = 0.0;
                    if (chosenIndex >= 0) {
                        PackInstruction pi = getPackInstructions().get(chosenIndex);
                        // Derive a random weight within product range if possible; otherwise fallback
                        double low = pi.getLowLimit();
                        double high = pi.getHighLimit();
                        // When the range is usable, the weight is uniform in [low, high).
                        // Otherwise it is the slot's berry weight, or 0.25 kg if that is not
                        // positive.
                        if (high > 0.0 && low < high) {
                            double range = high - low;
                            weight = low + Math.random() * range;
                        } else {
                            // Fallback: use currently set kg or a default capture
                            weight = pi.getBerryWeight();
                            if (weight <= 0.0) weight = 0.25; // quarter-kg default
                        }
                        // Capture directly to chosen product slot (do not alter currentDisplayedFileIndices)
                        captureWeight(chosenIndex, weight);
                    }
                } catch (Throwable t) {
                    log.warn("⚠️ Error during SSM normal tick on grader {}", getNumber(), t);
                } finally {
                    // Reschedule for next tick regardless
                    scheduleNextNormalTick();
                }
            }
        }, delayMs);
    }

    private void scheduleNextWasteTick() {
        if (!ssmRunning || ssmWasteTimer == null) return;
        // (int)(random·61) is 0..60, so waste ticks come every 120 to 180 s and weigh from 4 kg to
        // just under 10 kg.
        long delayMs = (120 + (int)(Math.random() * 61)) * 1000L; // 120..180 seconds
        ssmWasteTimer.schedule(new TimerTask() {
            @Override public void run() {
                try {
                    // Waste tick updates waste stats only; do not modify live/pending pack instruction kg for slot[5]
                    double wasteWeight = 4.0 + Math.random() * 6.0; // 4.00..10.00 kg
                    captureWeight(5, wasteWeight);
                } catch (Throwable t) {
                    log.warn("⚠️ Error during SSM waste tick on grader {}", getNumber(), t);
                } finally {
                    scheduleNextWasteTick();
                }
            }
        }, delayMs);
    }

    private int chooseActivePackInstructionIndex() {
        // Prefer an index that currently has a non-zero kilogram value; if none, pick any of the live 5 at random
        List<PackInstruction> list = getPackInstructions();
        // Slots with a positive berry weight are preferred. If there are none, any of the first
        // five is picked uniformly. An empty list gives -1, and the tick then captures nothing.
        List<Integer> nonZero = new java.util.ArrayList<>();
        List<Integer> any = new java.util.ArrayList<>();
        for (int i = 0; i < Math.min(5, list.size()); i++) {
            any.add(i);
            PackInstruction pi = list.get(i);
            if (pi.getBerryWeight() > 0.0) nonZero.add(i);
        }
        List<Integer> pool = !nonZero.isEmpty() ? nonZero : any;
        if (pool.isEmpty()) return -1;
        int idx = (int)(Math.random() * pool.size());
        return pool.get(idx);
    }
    
    /**
     * Handles the Get All Parameters command.
     * 
     * @param graderNumber The grader number
     * @param option The option
     * @param content The content
     * @return The SAP response
     */
    private String handleGetAllParameters(int graderNumber, int option, String content) {
        try {
            // Create a simulated response with all parameters
            StringBuilder response = new StringBuilder();
            response.append("*SAP");
            response.append(String.format("%03d", graderNumber));
            response.append(String.format("%02d", option));
            
            // Add parameters (stubbed: PARAM1, PARAM2)
            response.append(String.format("%-8s", "PARAM1"));
            response.append(String.format("%-8s", "PARAM2"));
            
            // Add grader time and date
            response.append(LocalTime.now().format(TIME_FORMATTER));
            // Time and date here come from the system clock, not the emulated grader clock.
            response.append(LocalDate.now().format(DATE_FORMATTER));
            
            // Calculate checksum
            String messageUpToChecksum = response.toString();
            String checksum = calculateChecksum(messageUpToChecksum);
            
            // Append checksum and end marker
            response.append(checksum);
            response.append("#");
            
            return response.toString();
        } catch (Exception e) {
            log.error("❌ Error handling GAP command", e);
            return createResponse("ERR", graderNumber, option, "INVALID", "FORMAT");
        }
    }
    
    /**
     * Handles the Get Last Unique Key command.
     * 
     * @param graderNumber The grader number
     * @param option The option
     * @param content The content
     * @return The TEL response
     */
    private String handleGetLastUniqueKey(int graderNumber, int option, String content) {
        try {
            // Create a simulated response with the last unique key
            StringBuilder response = new StringBuilder();
            response.append("*TEL");
            response.append(String.format("%03d", graderNumber));
            response.append(String.format("%02d", option));
            
            // Add the last unique key
            response.append(String.format("%-8.8s", "UNIQUEKEY"));
            response.append(String.format("%-8s", ""));
            
            // Add grader time and date
            response.append(LocalTime.now().format(TIME_FORMATTER));
            response.append(LocalDate.now().format(DATE_FORMATTER));
            
            // Calculate checksum
            String messageUpToChecksum = response.toString();
            String checksum = calculateChecksum(messageUpToChecksum);
            
            // Append checksum and end marker
            response.append(checksum);
            response.append("#");
            
            return response.toString();
        } catch (Exception e) {
            log.error("❌ Error handling GLK command", e);
            return createResponse("ERR", graderNumber, option, "INVALID", "FORMAT");
        }
    }
    
    /**
     * Handles the Get Tel by Unique Key command.
     * 
     * @param graderNumber The grader number
     * @param option The option
     * @param content The content
     * @return The TEL response
     */
    private String handleGetTelByUniqueKey(int graderNumber, int option, String content) {
        try {
            // Extract the unique key
            String uniqueKey = content.substring(0, 8).trim();
            
            // Create a simulated response with the telephone number
            StringBuilder response = new StringBuilder();
            response.append("*TEL");
            response.append(String.format("%03d", graderNumber));
            response.append(String.format("%02d", option));
            
            // Add the telephone number
            response.append(String.format("%-8.8s", "TELEPHONE"));
            response.append(String.format("%-8s", ""));
            
            // Add grader time and date
            response.append(LocalTime.now().format(TIME_FORMATTER));
            response.append(LocalDate.now().format(DATE_FORMATTER));
            
            // Calculate checksum
            String messageUpToChecksum = response.toString();
            String checksum = calculateChecksum(messageUpToChecksum);
            
            // Append checksum and end marker
            response.append(checksum);
            response.append("#");
            
            return response.toString();
        } catch (Exception e) {
            log.error("❌ Error handling GUK command", e);
            return createResponse("ERR", graderNumber, option, "INVALID", "FORMAT");
        }
    }
    
    /**
     * Handles the Set RF Power command.
     * 
     * @param graderNumber The grader number
     * @param option The option
     * @param content The content
     * @return The ACK response
     */
    private String handleSetRFPower(int graderNumber, int option, String content) {
        try {
            // Extract the power setting
            content = extractPayload(content, "POW");
            int powerValue = Integer.parseInt(content.substring(0, 8).trim());
            
            // Set the power
            this.power = powerValue;
            
            log.debug("ℹ️ Set RF power:  {}", powerValue);
            
            return createResponse("ACK", graderNumber,  28, "", "");
        } catch (Exception e) {
            log.error("❌ Error handling POW command", e);
            return createResponse("ERR", graderNumber, option, "INVALID", "FORMAT");
        }
    }
    
    /**
     * Handles the Get Signal Strength command.
     * 
     * @param graderNumber The grader number
     * @param option The option
     * @param content The content
     * @return The RRS response
     */
    private String handleGetSignalStrength(int graderNumber, int option, String content) {
        try {
            // Create a simulated response with the signal strength
            StringBuilder response = new StringBuilder();
            response.append("*RRS");
            response.append(String.format("%03d", graderNumber));
            response.append(String.format("%02d", option));
            
            // Add the current simulated signal strength
            response.append(String.format("%-8s", String.valueOf(signalStrength)));
            response.append(String.format("%-8s", ""));
            
            // Add grader time and date
            response.append(LocalTime.now().format(TIME_FORMATTER));
            response.append(LocalDate.now().format(DATE_FORMATTER));
            
            // Calculate checksum
            String messageUpToChecksum = response.toString();
            String checksum = calculateChecksum(messageUpToChecksum);
            
            // Append checksum and end marker
            response.append(checksum);
            response.append("#");
            
            return response.toString();
        } catch (Exception e) {
            log.error("❌ Error handling GRS command", e);
            return createResponse("ERR", graderNumber, option, "INVALID", "FORMAT");
        }
    }
    
    /**
     * Handles a generic command that returns an ACK.
     * 
     * @param graderNumber The grader number
     * @param option The option
     * @param content The content
     * @param ackOption The option for the ACK response
     * @param commandName The name of the command for logging
     * @return The ACK response
     */
    private String handleGenericAckCommand(int graderNumber, int option, String content, int ackOption, String commandName) {
        // Content is only logged. Every command mapped to this handler answers ACK with its fixed
        // option and zeroed fields.
        try {
            // Log the command
            log.debug("ℹ️ Handling  {}", commandName + " command: option=" + option + ", content=" + content);
            
            // For now, always return ACK
            return createResponse("ACK", graderNumber, ackOption, "00000000", "00000000");
        } catch (Exception e) {
            log.error("❌ Error handling  {}", commandName + " command", e);
            return createResponse("ERR", graderNumber, option, "INVALID", "FORMAT");
        }
    }
    
    /**
     * Handles a command that does not return a response.
     * 
     * @param graderNumber The grader number
     * @param option The option
     * @param content The content
     * @param commandName The name of the command for logging
     * @return Null, as no response is expected
     */
    private String handleNoResponseCommand(int graderNumber, int option, String content, String commandName) {
        // Returning null tells processMessage to send nothing.
        try {
            // Log the command
            log.debug("ℹ️ Handling  {}", commandName + " command: option=" + option + ", content=" + content);
            
            // No response is expected for these commands
            return null;
        } catch (Exception e) {
            log.error("❌ Error handling  {}", commandName + " command", e);
            return createResponse("ERR", graderNumber, option, "INVALID", "FORMAT");
        }
    }
    
    /**
     * Handles the Delete Pack Instruction command.
     * 
     * @param graderNumber The grader number
     * @param option The option
     * @param content The content
     * @return The ACK response
     */
    private String handleDeletePackInstruction(int graderNumber, int option, String content) {
        try {
            // Extract the pack instruction index
            content = extractPayload(content, "DPI");
            int packInstructionIndex = 0;
            if (content.length() >= 8) {
                packInstructionIndex = Integer.parseInt(content.substring(0, 8).trim());
            }
            
            log.debug("ℹ️ Delete pack instruction: index= {}", packInstructionIndex);
            
            return createResponse("ACK", graderNumber,  19, "", "");
        } catch (Exception e) {
            log.error("❌ Error handling DPI command", e);
            return createResponse("ERR", graderNumber, option, "INVALID", "FORMAT");
        }
    }
    
    /**
     * Handles the File Transfer command.
     * 
     * @param graderNumber The grader number
     * @param option The option
     * @param content The content
     * @return The ACK response
     */
    private String handleFileTransfer(int graderNumber, int option, String content) {
        try {
            // This is a simplified implementation
            // Log the file transfer command
            log.debug("ℹ️ File transfer: option= {}", option + ", content=" + content);
            
            return createResponse("ACK", graderNumber,  8, "", "");
        } catch (Exception e) {
            log.error("❌ Error handling FIL command", e);
            return createResponse("ERR", graderNumber, option, "INVALID", "FORMAT");
        }
    }
    
    /**
     * Handles the Server Check Comms command.
     * 
     * @param graderNumber The grader number
     * @param option The option
     * @param content The content
     * @return The ACK response
     */
    private String handleServerCheckComms(int graderNumber, int option, String content) {
        try {
            // Extract the refresh rate
            content = extractPayload(content, "SCC");
            int refreshRate = 25000; // Default
            if (content.length() >= 8) {
                refreshRate = Integer.parseInt(content.substring(0, 8).trim());
            }
            
            log.debug("ℹ️ Server check comms: refreshRate= {}", refreshRate);
            
            return createResponse("ACK", graderNumber,  27, "", "");
        } catch (Exception e) {
            log.error("❌ Error handling SCC command", e);
            return createResponse("ERR", graderNumber, option, "INVALID", "FORMAT");
        }
    }
    
    /**
     * Handles the Send File Info command.
     * 
     * @param graderNumber The grader number
     * @param option The option
     * @param content The content
     * @return The ACK response
     */
    private String handleSendFileInfo(int graderNumber, int option, String content) {
        try {
            // This is a simplified implementation
            // Log the file info command
            log.debug("ℹ️ Send file info: option= {}", option + ", content=" + content);
            
            return createResponse("ACK", graderNumber,  7, "", "");
        } catch (Exception e) {
            log.error("❌ Error handling SFI command", e);
            return createResponse("ERR", graderNumber, option, "INVALID", "FORMAT");
        }
    }

    private int computeImageChecksum(byte[] data) {
        long sum = 0L;
        for (byte b : data) {
            sum += (b & 0xFF);
            if (sum >= 100_000_000L) sum %= 100_000_000L;
        }
        return (int) (sum % 100_000_000L);
    }

    private static byte[] hexToBytes(String hex) {
        // Precondition: the input has even length and holds hex digits only. An odd tail makes
        // substring throw, and non-hex characters make parseInt throw. Example: "FF10" gives the
        // signed bytes -1 and 16.
        int len = hex.length();
        byte[] out = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            out[i/2] = (byte) Integer.parseInt(hex.substring(i, i+2), 16);
        }
        return out;
    }

    /**
     * Handles a full SFT message line in the form:
     * *SFT<grader:int><option:int><idx:8 digits><checksum:8 digits><packetSize:6 digits><fileSize:6 digits>[filename]#
     */
    private String handleSetFileTransferModeMsg(int graderNumber, int option, String fullMessage) {
        try {
            // Fields after the command are: grader 3 digits, option 2, IDX 8, checksum 8, packet
            // size 6 (hex characters per +FL payload), file size 6 (bytes). Text after them up to
            // '#' is ignored. Example: a packet size of 000512 means 256 bytes per packet.
            Pattern sft = Pattern.compile("\\*SFT(\\d{3})(\\d{2})(\\d{8})(\\d{8})(\\d{6})(\\d{6}).*#");
            Matcher m = sft.matcher(fullMessage);
            if (!m.find()) {
                log.warn("⚠️ Invalid SFT message: {}", fullMessage);
                return createResponse("ERR", graderNumber, 8, "00000000", "00000000");
            }

            int idx = Integer.parseInt(m.group(3));
            int checksum = Integer.parseInt(m.group(4));
            int packetSize = Integer.parseInt(m.group(5)); // packet size in hex chars
            int fileSize = Integer.parseInt(m.group(6)); // declared file size (bytes)

            // Option 1 denotes JPG; other values are accepted with a warning
            if (option != 1) {
                log.warn("⚠️ SFT option/fileType {} is non-standard (expected 1 for JPG); proceeding", option);
            }
            // Packet size must be even and positive (each byte = 2 hex chars)
            if (packetSize <= 0 || (packetSize % 2) != 0) {
                // A rejected packet size or file size answers ERR with option 8 and the IDX echoed
                // in the first field. Any session already active is left untouched.
                log.warn("⚠️ Invalid SFT packet size {} (must be positive and even number of hex chars)", packetSize);
                return createResponse("ERR", graderNumber, 8, String.format("%08d", idx), "00000000");
            }
            // File size and checksum should be sane
            if (fileSize <= 0) {
                log.warn("⚠️ Invalid SFT file size {} (must be positive)", fileSize);
                return createResponse("ERR", graderNumber, 8, String.format("%08d", idx), "00000000");
            }
            // A zero or negative checksum is still accepted. Completion in handlePlusFL needs the
            // byte sum to equal it exactly, so the sum must stay at that value.
            if (checksum <= 0) {
                log.warn("⚠️ SFT checksum {} is non-positive; proceeding but transfer may fail", checksum);
            }

            // Initialize transfer session
            synchronized (this) {
                if (currentTransferIdx != null && !currentTransferIdx.equals(idx)) {
                    log.warn("⚠️ SFT received for idx {} while transfer for idx {} is active — replacing active session", idx, currentTransferIdx);
                }
                if (activeImageTransfers.containsKey(idx)) {
                    log.warn("⚠️ SFT received for idx {} that already has an active session — restarting session", idx);
                }
            }

            // Each SFT builds a fresh session, so repeating SFT for the same IDX discards the
            // packets already received for it.
            ImageTransferSession session = new ImageTransferSession();
            session.idx = idx;
            session.expectedChecksum = checksum;
            session.packetSize = packetSize; // hex chars length
            session.bytesPerPacket = packetSize > 0 ? (packetSize / 2) : 0;
            session.fileSize = fileSize;
            session.nextPacket = 0;
            session.runningByteChecksum = 0;
            session.packets.clear();
            session.sawTerminalZeros = false;

            // The session, the current IDX and the mode flag are published under one lock. This
            // keeps handlePlusFL from seeing a current IDX whose session is not yet in the map.
            synchronized (this) {
                activeImageTransfers.put(idx, session);
                currentTransferIdx = idx;
                inFileTransferMode = true;
            }

            log.debug("ℹ️ Entered file transfer mode: SFT initialized for IDX={} size={} checksum={} pkt={} on grader {}", idx, fileSize, checksum, packetSize, graderNumber);

            // ACK with IDX echoed in content1
            String content1 = String.format("%08d", idx);
            return createResponse("ACK", graderNumber, 8, content1, "00000000");
        } catch (Exception e) {
            log.error("❌ Error handling SFT message", e);
            return createResponse("ERR", graderNumber, 8, "00000000", "00000000");
        }
    }

    /**
     * Handles a full GFI message line in the form:
     * *GFI<grader:int><option:int><idx:8 digits><serverChecksum:8 digits>#
     */
    private String handleGetFileInfo(int graderNumber, int option, String fullMessage) {
        try {
            // Fields after the command are: grader 3 digits, option 2, IDX 8, server checksum 8.
            // The server checksum is only logged and is never compared with the stored one.
            Pattern gfi = Pattern.compile("\\*GFI(\\d{3})(\\d{2})(\\d{8})(\\d{8}).*#");
            Matcher m = gfi.matcher(fullMessage);
            if (!m.find()) {
                log.warn("⚠️ Invalid GFI message: {}", fullMessage);
                return createResponse("ERR", graderNumber, 7, "00000000", "00000000");
            }
            int idx = Integer.parseInt(m.group(3));
            String serverChecksumStr = m.group(4);
            // Log, but tolerate a server checksum that is not numeric
            try {
                int serverChecksum = Integer.parseInt(serverChecksumStr);
                log.trace("ℹ️ GFI request idx={} serverChecksum={} from grader {}", idx, serverChecksum, graderNumber);
            } catch (NumberFormatException nfe) {
                // Non-numeric checksum. Continue and do not fail.
                log.trace("ℹ️ GFI request idx={} with non-numeric checksum '{}' from grader {}", idx, serverChecksumStr, graderNumber);
            }

            // Look up stored image and checksum
            byte[] data;
            Integer chk;
            // Both maps are written together under this lock when a transfer completes. An image
            // and its checksum are therefore seen together or not at all.
            synchronized (this) {
                data = storedImages.get(idx);
                chk = storedImageChecksums.get(idx);
            }
            // When no image is stored for the IDX, the reply is ERR with option 7 and zeroed
            // fields, not an ACK.
            if (data == null || chk == null) {
                log.debug("ℹ️ GFI - no image stored for IDX={} on grader {}", idx, graderNumber);
                return createResponse("ERR", graderNumber, 7, "00000000", "00000000");
            }

            String content1 = String.format("%08d", idx);
            String content2 = String.format("%08d", chk);
            return createResponse("ACK", graderNumber, 7, content1, content2);
        } catch (Exception e) {
            log.error("❌ Error handling GFI message", e);
            return createResponse("ERR", graderNumber, 7, "00000000", "00000000");
        }
    }

    /**
     * Handles a full +FL message line in the form:
     * +FL<packetNum:4 digits><payload hex...>#
     * Collects packets and, once the byte checksum matches, stores the image.
     */
    private void handlePlusFL(String line) {
        try {
            // The packet number is exactly four decimal digits and the payload must be hex. The
            // trailing '#' is optional. Any other shape is logged and dropped, and no reply is
            // sent, since +FL frames never produce one.
            Pattern pfl = Pattern.compile("^\\+FL(\\d{4})([0-9A-Fa-f]+)#?$");
            Matcher m = pfl.matcher(line);
            if (!m.find()) {
                log.warn("⚠️ Invalid +FL packet: {}", line);
                return;
            }
            int packetNumber = Integer.parseInt(m.group(1));
            String hex = m.group(2).toUpperCase();
            ImageTransferSession session;
            synchronized (this) {
                // routeMessage hands every +FL frame to every emulator on the port, so an emulator
                // without an open SFT session logs this and returns. This is the normal path for
                // all but one emulator during a transfer.
                if (currentTransferIdx == null) {
                    log.warn("⚠️ +FL received but no active SFT session");
                    return;
                }
                session = activeImageTransfers.get(currentTransferIdx);
            }
            if (session == null) {
                log.warn("⚠️ +FL received but active session not found for idx {}", currentTransferIdx);
                return;
            }
            // A length mismatch is tolerated only when the observed length is exactly double or
            // half the declared one. In that case the session adopts the observed length from then
            // on. Example: declared 512, received 256 hex characters, so packetSize becomes 256
            // and bytesPerPacket 128. Any other mismatch only produces a warning, and the packet
            // is still accepted.
            if (session.packetSize > 0 && hex.length() != session.packetSize) {
                // If payload length differs, adapt expectation to observed length
                if ((hex.length() * 2) == session.packetSize || (hex.length() == (session.packetSize / 2))) {
                    // crude adaptation when hex vs bytes confusion arises
                    log.debug("ℹ️ Adjusting packet size for idx {} from {} to observed hex length {}", session.idx, session.packetSize, hex.length());
                    session.packetSize = hex.length();
                    session.bytesPerPacket = hex.length() / 2;
                } else {
                    // Keep original expectation but warn that observed payload differs
                    log.warn("⚠️ +FL payload length {} does not match expected {} for idx {}", hex.length(), session.packetSize, session.idx);
                }
            }
            // Odd hex lengths cannot be split into bytes. The packet is therefore dropped before
            // hexToBytes, which reads strict pairs and would throw on a trailing single character.
            if ((hex.length() & 1) == 1) {
                log.warn("⚠️ +FL payload has odd-length hex string: {}", hex);
                return;
            }
            byte[] bytes = hexToBytes(hex);

            // Completion is not inferred from trailing zeros; the flag is for logging only.
            if (hex.endsWith("000000")) {
                session.sawTerminalZeros = true;
            }

            // Only packets at or below nextPacket are kept. A packet beyond a gap is not buffered,
            // so the sender has to resend from the missing number onwards.
            if (packetNumber > session.nextPacket) {
                // Out-of-order packets are not buffered; ignore this one
                log.warn("⚠️ +FL out of order packet {} expected {} for idx {}", packetNumber, session.nextPacket, session.idx);
                return;
            }
            // If a duplicate packet number arrives, subtract from running checksum and replace
            byte[] prev = session.packets.get(packetNumber);
            if (prev != null) {
                for (byte b0 : prev) session.runningByteChecksum -= (b0 & 0xFF);
            }
            session.packets.put(packetNumber, bytes);
            for (byte b : bytes) session.runningByteChecksum += (b & 0xFF);
            // Once the expected packet is stored, nextPacket skips every number already held. It
            // therefore always points at the first missing packet.
            if (packetNumber == session.nextPacket) {
                // Advance nextPacket past any consecutively stored packets
                while (session.packets.containsKey(session.nextPacket)) {
                    session.nextPacket++;
                }
            }

            // If accumulated byte checksum exceeds expected, emit ERROR and return to normal mode
            if (session.runningByteChecksum > session.expectedChecksum) {
                String msg = String.format("Checksum exceeded for idx %d - %d > %d", session.idx, session.runningByteChecksum, session.expectedChecksum);
                log.error("⛔ {}", msg);
                synchronized (this) {
                    activeImageTransfers.remove(session.idx);
                    if (currentTransferIdx != null && currentTransferIdx.equals(session.idx)) currentTransferIdx = null;
                    inFileTransferMode = false;
                }
                throw new RuntimeException(msg);
            }
            // If sum equals expected, assemble and finish
            if (session.runningByteChecksum == session.expectedChecksum) {
                // Assemble in order using packet number ranges
                int highest = -1;
                for (int key : session.packets.keySet()) {
                    if (key > highest) highest = key;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Assembly stops at the first missing packet number. Bytes from any
                // higher-numbered packet are left out of the image.
                for (int i = 0; i <= highest; i++) {
                    byte[] packet = session.packets.get(i);
                    if (packet == null) break;
                    out.write(packet, 0, packet.length);
                }
                byte[] all = out.toByteArray();
                // Trim to declared fileSize if provided
                if (session.fileSize > 0 && all.length > session.fileSize) {
                    byte[] trimmed = new byte[session.fileSize];
                    System.arraycopy(all, 0, trimmed, 0, session.fileSize);
                    all = trimmed;
                }
                // Complete transfer and return to normal mode
                synchronized (this) {
                    // The stored checksum is the running byte sum, which equals the SFT checksum
                    // at this point. GFI reports this value back for the IDX.
                    storedImages.put(session.idx, all);
                    storedImageChecksums.put(session.idx, session.runningByteChecksum);
                    activeImageTransfers.remove(session.idx);
                    if (currentTransferIdx != null && currentTransferIdx.equals(session.idx)) currentTransferIdx = null;
                    inFileTransferMode = false;
                }
                log.debug("✅ Image transfer complete; returning to normal mode for idx {} ({} bytes). checksum={} expected={} terminalZeros={}",
                        session.idx, all.length, session.runningByteChecksum, session.expectedChecksum, session.sawTerminalZeros);
            }
        } catch (Exception e) {
            log.error("❌ Error handling +FL packet", e);
        }
    }
    
    /**
     * Handles the Send Last Key command.
     * 
     * @param graderNumber The grader number
     * @param option The option
     * @param content The content
     * @return The TEL response
     */
    private String handleSendLastKey(int graderNumber, int option, String content) {
        try {
            // This is a simplified implementation
            // Log the send last key command
            log.debug("ℹ️ Send last key: option= {}", option + ", content=" + content);
            
            // Create a simulated response
            StringBuilder response = new StringBuilder();
            response.append("*TEL");
            response.append(String.format("%03d", graderNumber));
            response.append(String.format("%02d", option));
            
            // Add the last key
            response.append(String.format("%-8s", "LASTKEY"));
            response.append(String.format("%-8s", ""));
            
            // Add grader time and date
            response.append(LocalTime.now().format(TIME_FORMATTER));
            response.append(LocalDate.now().format(DATE_FORMATTER));
            
            // Calculate checksum
            String messageUpToChecksum = response.toString();
            String checksum = calculateChecksum(messageUpToChecksum);
            
            // Append checksum and end marker
            response.append(checksum);
            response.append("#");
            
            return response.toString();
        } catch (Exception e) {
            log.error("❌ Error handling SUK command", e);
            return createResponse("ERR", graderNumber, option, "INVALID", "FORMAT");
        }
    }
    
    /**
     * Handles the User Device Login Update command.
     * 
     * @param graderNumber The grader number
     * @param option The option
     * @param content The content containing the RFID hex and grader time
     * @return The UID response
     */
    private String handleUserDeviceLoginUpdate(int graderNumber, int option, String content) {
        try {
            log.debug("ℹ️ User Device Login Update: option= {}", option + ", content=" + content);
            content = extractPayload(content, "UID");
            int index = 0;
            // Content is read in 10-character groups: a 6-character hex, then a 4-character time.
            // A partial last group is ignored, and "000000" groups are skipped.
            while (index + 10 <= content.length()) {
                String rfidHex = content.substring(index, index + 6);
                String timeString = content.substring(index + 6, index + 10);
                index += 10;
                if (rfidHex.equals("000000")) {
                    continue;
                }
                // Find or create the staff member
                StaffMember staffMember = registeredStaff.get(rfidHex);
                if (staffMember == null) {
                    staffMember = new StaffMember(rfidHex, "Unknown");
                    registeredStaff.put(rfidHex, staffMember);
                    log.debug("ℹ️ Registered new staff member during UID update:  {}", staffMember);
                }
                staffMember.updateLastActivityTime();
                staffActivities.add(new StaffActivity(staffMember, StaffActivity.ActivityType.DETECTED, "Detected via UID command, time: " + timeString));
                log.debug("ℹ️ Staff activity detected:  {}", staffMember + ", time: " + timeString);
            }
            StringBuilder response = new StringBuilder();
            response.append("*UID");
            response.append(String.format("%03d", graderNumber));
            response.append(String.format("%02d", option));
            int staffCount = 0;
            // Null placeholders from LIO are skipped, so shown staff are packed to the front of
            // the reply.
            for (StaffMember staffMember : displayStaff) {
                if (staffCount >= 5) break;
                // Display slots may hold null placeholders
                if (staffMember == null) continue;
                response.append(String.format("%-6s", staffMember.getRfidHex()));
                // The time field is the position times 100: "0000", "0100", "0200" and so on.
                response.append(String.format("%04d", staffCount * 100));
                staffCount++;
            }
            for (int i = staffCount; i < 5; i++) {
                response.append("000000");
                response.append("0000");
            }
            response.append(LocalTime.now().format(TIME_FORMATTER));
            response.append(LocalDate.now().format(DATE_FORMATTER));
            String messageUpToChecksum = response.toString();
            String checksum = calculateChecksum(messageUpToChecksum);
            response.append(checksum);
            response.append("#");
            return response.toString();
        } catch (Exception e) {
            log.error("❌ Error handling UID command", e);
            return createResponse("ERR", graderNumber, option, "INVALID", "FORMAT");
        }
    }
}
