/*
 * Keeps simulated graders for servers 1 to 4, each server holding a map from grader number (1 to
 * 254) to its emulator, plus a per-server allow-list of grader numbers. Most calls that change
 * graders, connections, enablement or allow-lists end by writing the whole factory through
 * GraderEmulatorStateIO.save, unless beginBulkUpdate has set the suppress flag; endBulkUpdate only
 * clears that flag and writes nothing itself. Configuration is filled lazily by
 * ensureDefaultsLoaded, which either reloads persisted state or builds default blocks of twelve
 * graders per server. Connect, disconnect and simulation calls fan out to every emulator of one
 * server, or of all four.
 */
package za.co.seltavia.bundle.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class GraderEmulatorFactory {
    private static final Logger LOGGER = Logger.getLogger(GraderEmulatorFactory.class.getName());
    /**
     * The inner maps for servers 1 to 4 are created in the constructor, so after the server range
     * check get(serverNumber) is never null.
     */
    private final Map<Integer, Map<Integer, GraderEmulator>> graderEmulators = new HashMap<>(); // serverNumber -> {graderNumber -> GraderEmulator}
    /**
     * An empty set here means every grader is permitted, as isGraderAllowed treats it.
     */
    private final Map<Integer, Set<Integer>> allowedGraders = new HashMap<>(); // serverNumber -> set of allowed grader numbers
    /**
     * Volatile so that a bulk-update flag set on one thread is seen by saveState running on
     * another.
     */
    private volatile boolean suppressSaves = false;

    /**
     * Queue a UID event (given as hex) on a single grader of the given server.
     * Throws if the grader does not exist on that server.
     */
    public void queueUidEvent(int serverNumber, int graderNumber, String hex6) {
        // An unknown grader returns null and is turned into an exception here, while an
        // out-of-range server already throws inside getGraderEmulator.
        GraderEmulator em = getGraderEmulator(serverNumber, graderNumber);
        if (em == null) throw new IllegalArgumentException("Grader " + graderNumber + " not found on server " + serverNumber);
        em.queueUidEventHex(hex6);
    }

    /**
     * A null list is a no-op, and each entry's failure (unknown grader, bad hex) is swallowed so
     * the remaining entries are still queued.
     */
    public void queueUidEvents(int serverNumber, int graderNumber, List<String> hex6List) {
        if (hex6List == null) return;
        for (String h : hex6List) {
            try { queueUidEvent(serverNumber, graderNumber, h); } catch (Throwable ignored) {}
        }
    }

    public GraderEmulatorFactory() {
        // Initialize maps for each server (1-4)
        for (int i = 1; i <= 4; i++) {
            graderEmulators.put(i, new HashMap<>());
            allowedGraders.put(i, new HashSet<>());
        }
        // Loading/persisting is deferred to ensureDefaultsLoaded() when the GUI opens.
        initialized = false;
    }

    /**
     * Field initializers run before the constructor body whatever their textual order, so the
     * constructor's reassignment to false has no further effect.
     */
    private boolean initialized = false;

    /** Lazily load persisted state or apply standard defaults when the app UI needs the emulator config. */
    public synchronized void ensureDefaultsLoaded() {
        if (initialized) return;

        boolean loaded = false;
        try {
            // Try to reload saved state
            loaded = GraderEmulatorStateIO.reloadAndPersist(this);
            if (loaded) {
                LOGGER.info("Loaded grader emulator configuration from persisted state (lazy)");
            }
        } catch (Throwable t) {
            LOGGER.warning("Failed to load persisted grader emulator state (lazy): " + t.getMessage());
        }

        if (!loaded) {
            // Default COM port assignments
            String[] coms = new String[]{"COM10", "COM11", "COM12", "COM13"};
            // With start 2 and step 12, server 1 gets graders 2 to 13 on COM10, then server 2 gets
            // 14 to 25 on COM11, server 3 gets 26 to 37 on COM12 and server 4 gets 38 to 49 on
            // COM13.
            int start = 2, step = 12;
            int end = start + step; // exclusive

            // Server 1: graders 2-13
            setGraderRange(1, start, end - 1);
            // Saves are not suppressed here, so each created default grader triggers its own
            // saveState.
            for (int g = start; g < end; g++) createGraderEmulator(1, g, coms[0]);

            // Servers 2-4: consecutive blocks of 12 graders
            start = end;
            end = start + step;
            for (int server = 2; server <= 4; server++) {
                setGraderRange(server, start, end - 1);
                for (int g = start; g < end; g++) createGraderEmulator(server, g, coms[server - 1]);
                start = end;
                end = start + step;
            }

            LOGGER.info("Loaded default grader emulator configuration on demand (GUI open)");
        }

        this.initialized = true;
    }

    
    /**
     * A duplicate grader number returns the existing emulator untouched, ignoring the given COM
     * port and skipping the save; the allow-list is not consulted.
     */
    public GraderEmulator createGraderEmulator(int serverNumber, int graderNumber, String comPortName) {
        if (serverNumber < 1 || serverNumber > 4) {
            throw new IllegalArgumentException("Server number must be between 1 and 4");
        }
        if (graderNumber < 1 || graderNumber > 254) {
            throw new IllegalArgumentException("Grader number must be between 1 and 254");
        }
        Map<Integer, GraderEmulator> serverGraders = graderEmulators.get(serverNumber);
        if (serverGraders.containsKey(graderNumber)) {
            GraderEmulator existingGrader = serverGraders.get(graderNumber);
            LOGGER.warning("Grader " + graderNumber + " already exists for server " + serverNumber);
            return existingGrader;
        }
        GraderEmulator graderEmulator = new GraderEmulator(graderNumber);
        graderEmulator.setServerNumber(serverNumber);
        graderEmulator.setComPortName(comPortName);
        serverGraders.put(graderNumber, graderEmulator);
        LOGGER.info("Created grader emulator " + graderNumber + " for server " + serverNumber + " on COM port " + comPortName);
        saveState();
        return graderEmulator;
    }
    
    /**
     * The grader number is not range-checked here; a missing grader simply yields null.
     */
    public GraderEmulator getGraderEmulator(int serverNumber, int graderNumber) {
        if (serverNumber < 1 || serverNumber > 4) {
            throw new IllegalArgumentException("Server number must be between 1 and 4");
        }
        Map<Integer, GraderEmulator> serverGraders = graderEmulators.get(serverNumber);
        return serverGraders.get(graderNumber);
    }
    
    /**
     * Returns a fresh list sorted by grader number, so callers get a stable order and changing the
     * list does not alter the factory.
     */
    public List<GraderEmulator> getGraderEmulators(int serverNumber) {
        if (serverNumber < 1 || serverNumber > 4) {
            throw new IllegalArgumentException("Server number must be between 1 and 4");
        }
        Map<Integer, GraderEmulator> serverGraders = graderEmulators.get(serverNumber);
        List<GraderEmulator> list = new ArrayList<>(serverGraders.values());
        list.sort((a, b) -> Integer.compare(a.getNumber(), b.getNumber()));
        return list;
    }
    
    /**
     * Counts only emulators whose connect() returned true, and saves state even when none
     * connected.
     */
    public int connectGraderEmulators(int serverNumber) {
        if (serverNumber < 1 || serverNumber > 4) {
            throw new IllegalArgumentException("Server number must be between 1 and 4");
        }
        Map<Integer, GraderEmulator> serverGraders = graderEmulators.get(serverNumber);
        int connectedCount = 0;
        for (GraderEmulator graderEmulator : serverGraders.values()) {
            if (graderEmulator.connect()) {
                connectedCount++;
            }
        }
        LOGGER.info("Connected " + connectedCount + " grader emulators for server " + serverNumber);
        saveState();
        return connectedCount;
    }
    
    public void disconnectGraderEmulators(int serverNumber) {
        if (serverNumber < 1 || serverNumber > 4) {
            throw new IllegalArgumentException("Server number must be between 1 and 4");
        }
        Map<Integer, GraderEmulator> serverGraders = graderEmulators.get(serverNumber);
        for (GraderEmulator graderEmulator : serverGraders.values()) {
            graderEmulator.disconnect();
        }
        LOGGER.info("Disconnected all grader emulators for server " + serverNumber);
        saveState();
    }

    /**
     * One emulator's failure to start is swallowed so the rest still start; simulation state is
     * not saved.
     */
    public void startSimulation(int serverNumber) {
        if (serverNumber < 1 || serverNumber > 4) {
            throw new IllegalArgumentException("Server number must be between 1 and 4");
        }
        for (GraderEmulator ge : getGraderEmulators(serverNumber)) {
            try { ge.startSimulation(); } catch (Throwable ignored) {}
        }
        LOGGER.info("Started simulation for server " + serverNumber);
    }

    public void stopSimulation(int serverNumber) {
        if (serverNumber < 1 || serverNumber > 4) {
            throw new IllegalArgumentException("Server number must be between 1 and 4");
        }
        for (GraderEmulator ge : getGraderEmulators(serverNumber)) {
            try { ge.stopSimulation(); } catch (Throwable ignored) {}
        }
        LOGGER.info("Stopped simulation for server " + serverNumber);
    }

    public void startSimulationAll() {
        for (int s = 1; s <= 4; s++) startSimulation(s);
    }

    public void stopSimulationAll() {
        for (int s = 1; s <= 4; s++) stopSimulation(s);
    }
    
    /**
     * The emulator is disconnected before being dropped from the map; an absent grader returns
     * false without saving.
     */
    public boolean removeGraderEmulator(int serverNumber, int graderNumber) {
        if (serverNumber < 1 || serverNumber > 4) {
            throw new IllegalArgumentException("Server number must be between 1 and 4");
        }
        Map<Integer, GraderEmulator> serverGraders = graderEmulators.get(serverNumber);
        GraderEmulator graderEmulator = serverGraders.get(graderNumber);
        if (graderEmulator != null) {
            graderEmulator.disconnect();
            serverGraders.remove(graderNumber);
            LOGGER.info("Removed grader emulator " + graderNumber + " for server " + serverNumber);
            saveState();
            return true;
        }
        return false;
    }
    
    /**
     * All arguments are validated before the set is cleared, so a rejected call leaves the old
     * list intact; for example 2 to 13 stores twelve numbers.
     */
    public void setGraderRange(int serverNumber, int minGrader, int maxGrader) {
        if (serverNumber < 1 || serverNumber > 4) {
            throw new IllegalArgumentException("Server number must be between 1 and 4");
        }
        if (minGrader < 1 || minGrader > 254) {
            throw new IllegalArgumentException("Minimum grader number must be between 1 and 254");
        }
        if (maxGrader < 1 || maxGrader > 254) {
            throw new IllegalArgumentException("Maximum grader number must be between 1 and 254");
        }
        if (minGrader > maxGrader) {
            throw new IllegalArgumentException("Minimum grader number must be less than or equal to maximum grader number");
        }
        allowedGraders.get(serverNumber).clear();
        for (int i = minGrader; i <= maxGrader; i++) {
            allowedGraders.get(serverNumber).add(i);
        }
        LOGGER.info("Set simulated grader range " + minGrader + "-" + maxGrader + " for server " + serverNumber);
        saveState();
    }
    
    public void addAllowedGrader(int serverNumber, int graderNumber) {
        if (serverNumber < 1 || serverNumber > 4) {
            throw new IllegalArgumentException("Server number must be between 1 and 4");
        }
        if (graderNumber < 1 || graderNumber > 254) {
            throw new IllegalArgumentException("Grader number must be between 1 and 254");
        }
        allowedGraders.get(serverNumber).add(graderNumber);
        LOGGER.info("Added grader " + graderNumber + " to allowed list for server " + serverNumber);
        saveState();
    }
    
    public void removeAllowedGrader(int serverNumber, int graderNumber) {
        if (serverNumber < 1 || serverNumber > 4) {
            throw new IllegalArgumentException("Server number must be between 1 and 4");
        }
        if (graderNumber < 1 || graderNumber > 254) {
            throw new IllegalArgumentException("Grader number must be between 1 and 254");
        }
        // Removing the last number leaves the set empty, which isGraderAllowed then reads as
        // permitting every grader.
        allowedGraders.get(serverNumber).remove(graderNumber);
        LOGGER.info("Removed grader " + graderNumber + " from allowed list for server " + serverNumber);
        saveState();
    }
    
    public boolean isGraderAllowed(int serverNumber, int graderNumber) {
        if (serverNumber < 1 || serverNumber > 4) {
            throw new IllegalArgumentException("Server number must be between 1 and 4");
        }
        if (graderNumber < 1 || graderNumber > 254) {
            throw new IllegalArgumentException("Grader number must be between 1 and 254");
        }
        // An empty allow-list permits every grader
        if (allowedGraders.get(serverNumber).isEmpty()) {
            return true;
        }
        return allowedGraders.get(serverNumber).contains(graderNumber);
    }
    
    public Set<Integer> getAllowedGraders(int serverNumber) {
        if (serverNumber < 1 || serverNumber > 4) {
            throw new IllegalArgumentException("Server number must be between 1 and 4");
        }
        // A copy, so edits by the caller do not change the stored list.
        return new HashSet<>(allowedGraders.get(serverNumber));
    }
    
    /**
     * An unknown grader is silently skipped, but state is still saved.
     */
    public void enableGrader(int serverNumber, int graderNumber) {
        if (serverNumber < 1 || serverNumber > 4) {
            throw new IllegalArgumentException("Server number must be between 1 and 4");
        }
        if (graderNumber < 1 || graderNumber > 254) {
            throw new IllegalArgumentException("Grader number must be between 1 and 254");
        }
        GraderEmulator graderEmulator = getGraderEmulator(serverNumber, graderNumber);
        if (graderEmulator != null) {
            graderEmulator.setEnabled(true);
        }
        saveState();
    }
    
    public void disableGrader(int serverNumber, int graderNumber) {
        if (serverNumber < 1 || serverNumber > 4) {
            throw new IllegalArgumentException("Server number must be between 1 and 4");
        }
        if (graderNumber < 1 || graderNumber > 254) {
            throw new IllegalArgumentException("Grader number must be between 1 and 254");
        }
        GraderEmulator graderEmulator = getGraderEmulator(serverNumber, graderNumber);
        if (graderEmulator != null) {
            graderEmulator.setEnabled(false);
        }
        saveState();
    }

    public void saveState() {
        if (suppressSaves) return;
        GraderEmulatorStateIO.save(this);
    }

    public void beginBulkUpdate() { this.suppressSaves = true; }

    public void endBulkUpdate() { this.suppressSaves = false; }

    /** Disconnect and clear all in-memory simulated graders and allowed lists */
    public void clearAll() {
        for (int i = 1; i <= 4; i++) {
            Map<Integer, GraderEmulator> map = graderEmulators.get(i);
            if (map != null) {
                for (GraderEmulator em : new ArrayList<>(map.values())) {
                    try { em.disconnect(); } catch (Throwable ignored) {}
                }
                map.clear();
            }
            Set<Integer> allowed = allowedGraders.get(i);
            if (allowed != null) allowed.clear();
        }
    }
}
