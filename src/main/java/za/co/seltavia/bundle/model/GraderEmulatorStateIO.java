/*
 * Saves and restores the emulated grader registry for servers 1 to 4 as a Properties file under
 * the user's home directory. load reads the whole file first and clears the factory only after a
 * successful read. It then reads each server's allowed and graders keys, creates each listed
 * emulator, and fills it from keys named by server and grader number: staff, pi, ic, uidq, rpi and
 * xst. save builds the same keys from the factory and writes them to a temp file that is moved
 * over the state file under SAVE_LOCK. load calls beginBulkUpdate but never ends it itself;
 * reloadAndPersist ends the bulk update and then saves.
 */
package za.co.seltavia.bundle.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Small helper utility to persist and load the registry of emulated graders per server.
 * File location: user.home/.uwe/grader-emulator-state.properties
 *
 * File format (simple Properties):
 *  - allowed.1=101,102
 *  - graders.1=101|COM3|true|false;102|COM4|true|true
 *  - pi.1.101=0|Berry Pack|100.0|150.0|120.0|5.0|3.0|4.0|5.0|0.0|0.0
 */
public final class GraderEmulatorStateIO {
    private static final Logger LOGGER = Logger.getLogger(GraderEmulatorStateIO.class.getName());
    /**
     * getStatePath joins this directory name with FILE_NAME, and both load and save reach the file
     * only through that path.
     */
    private static final String DIR_NAME = ".uwe";
    private static final String FILE_NAME = "grader-emulator-state.properties";
    // Serialize saves across threads to avoid concurrent writes/truncation
    private static final Object SAVE_LOCK = new Object();

    private GraderEmulatorStateIO() {}

    /**
     * Reads user.home on every call, so a later change to that property moves where both load and
     * save look.
     */
    public static Path getStatePath() {
        String home = System.getProperty("user.home");
        Path dir = Path.of(home, DIR_NAME);
        return dir.resolve(FILE_NAME);
    }

    public static boolean stateExists() {
        return Files.exists(getStatePath());
    }

    /**
     * Files.createDirectories also creates missing ancestors; the exists check only skips the call
     * when the directory is already there.
     */
    public static void ensureParentDirectory() throws IOException {
        Path dir = getStatePath().getParent();
        if (dir != null && !Files.exists(dir)) {
            Files.createDirectories(dir);
        }
    }

    /**
     * Load the grader state into the supplied factory. Existing factory contents are cleared first.
     * @return true if a state file was found and loaded, false otherwise.
     */
    public static boolean load(GraderEmulatorFactory factory) {
        // beginBulkUpdate runs before the existence check, so a missing or unreadable file still
        // leaves the bulk update begun when false is returned. Any throwable from beginBulkUpdate
        // is swallowed.
        Path path = getStatePath();
        // pause fan-out while loading
        try { factory.beginBulkUpdate(); } catch (Throwable ignored) {}
        if (!Files.exists(path)) return false;

        // A read failure returns false before clearAll below, so the factory keeps whatever it
        // held before.
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(path)) {
            props.load(in);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Failed to read grader emulator state from " + path + ": " + e.getMessage(), e);
            return false;
        }

        // Clearing happens only once the file is fully read, so a later parse problem never yields
        // a half-cleared registry.
        factory.clearAll();

        // Parse per-server lines
        for (int server = 1; server <= 4; server++) {
            // The value is a comma list. Tokens that are blank or not integers are dropped
            // silently, so "101, x,102" adds 101 and 102.
            String allowed = props.getProperty("allowed." + server, "");
            if (!allowed.isBlank()) {
                for (String s : allowed.split(",")) {
                    s = s.trim();
                    if (s.isEmpty()) continue;
                    try {
                        int g = Integer.parseInt(s);
                        factory.addAllowedGrader(server, g);
                    } catch (NumberFormatException ignored) {}
                }
            }
            // Entries are split on ';' and fields on '|', in the form
            // number|com|enabled|connected. Entries with fewer than four fields are skipped and
            // extra fields are ignored. A non-integer number falls to the catch at the end of the
            // entry and is logged as a warning.
            String gradersLine = props.getProperty("graders." + server, "");
            if (!gradersLine.isBlank()) {
                String[] entries = gradersLine.split(";");
                for (String entry : entries) {
                    entry = entry.trim();
                    if (entry.isEmpty()) continue;
                    String[] parts = entry.split("\\|");
                    if (parts.length < 4) continue;
                    try {
                        int number = Integer.parseInt(parts[0]);
                        String com = parts[1];
                        // Boolean.parseBoolean returns true only for "true" (any case); anything
                        // else, including a typo, becomes false.
                        boolean enabled = Boolean.parseBoolean(parts[2]);
                        boolean connected = Boolean.parseBoolean(parts[3]);
                        // The emulator is created before the other per-grader keys are read,
                        // because every later section writes into em.
                        GraderEmulator em = factory.createGraderEmulator(server, number, com);
                        em.setEnabled(enabled);
                        // A saved connected=true only leads to connect() when the
                        // UWE_EMULATOR_CONNECT_ON_LOAD system property is "true". A connect
                        // failure is logged at INFO and loading continues.
                        if (connected) {
                            // Connecting on load is off unless the system property enables it
                            boolean allowConnectOnLoad = Boolean.parseBoolean(System.getProperty("UWE_EMULATOR_CONNECT_ON_LOAD", "false"));
                            if (allowConnectOnLoad) {
                                try { em.connect(); } catch (Throwable t) {
                                    LOGGER.log(Level.INFO, "Could not connect grader " + number + " on load: " + t.getMessage());
                                }
                            }
                        }

                        // Load staff entries for this grader (if present)
                        String staffKey = "staff." + server + "." + number;
                        // Each ';' entry is RFID,Name[,LoggedIn]. Entries with fewer than two
                        // comma fields are skipped, and LoggedIn defaults to false when absent.
                        String staffLine = props.getProperty(staffKey, "");
                        if (!staffLine.isBlank()) {
                            String[] staffEntries = staffLine.split(";");
                            for (String se : staffEntries) {
                                se = se.trim();
                                if (se.isEmpty()) continue;
                                String[] sp = se.split(",");
                                if (sp.length >= 2) {
                                    String rfid = sp[0] == null ? "" : sp[0].trim().toUpperCase();
                                    // Normalize RFID: keep last 6 chars, left-pad with zeros
                                    if (rfid.length() > 6) rfid = rfid.substring(rfid.length() - 6);
                                    rfid = String.format("%6s", rfid).replace(' ', '0');
                                    // decodeStaffName accepts both "b64:"-prefixed names written
                                    // by save and plain text.
                                    String name = decodeStaffName(sp[1].trim());
                                    boolean loggedIn = false;
                                    if (sp.length >= 3) {
                                        try { loggedIn = Boolean.parseBoolean(sp[2].trim()); } catch (Exception ignored) {}
                                    }
                                    // add to emulator's registered staff map directly
                                    StaffMember sm = new StaffMember(rfid, name);
                                    sm.setLoggedIn(loggedIn);
                                    try { em.getRegisteredStaff().put(rfid, sm); } catch (Exception ex) {
                                        LOGGER.log(Level.FINE, "Unable to add staff to grader on load: " + ex.getMessage());
                                    }
                                }
                            }
                            // Runs once after all staff of this grader are inserted, and only when
                            // the staff key was present.
                            try { em.syncDisplayStaffFromRegistry(); } catch (Throwable t) { LOGGER.log(Level.FINE, "Unable to sync display staff: " + t.getMessage()); }
                        }

                        // Load pack instruction entries for this grader (if present), replacing
                        // the constructor's default files
                        em.clearStoredPackInstructions();
                        // The clear just above runs whether or not this key exists, so a grader
                        // saved with no stored instructions loads with none.
                        String piKey = "pi." + server + "." + number;
                        String piLine = props.getProperty(piKey, "");
                        if (!piLine.isBlank()) {
                            String[] piEntries = piLine.split(";");
                            for (String pe : piEntries) {
                                pe = pe.trim();
                                if (pe.isEmpty()) continue;
                                String[] pp = pe.split("\\|");
                                // Expected format: number|name|low|high|berry|tare|img1|img2|img3|lockoutLow|lockoutDelay
                                if (pp.length >= 11) {
                                    try {
                                        int idx = Integer.parseInt(pp[0]);
                                        String nm = pp[1];
                                        double low = parseDoubleSafe(pp[2]);
                                        double high = parseDoubleSafe(pp[3]);
                                        double berry = parseDoubleSafe(pp[4]);
                                        double tare = parseDoubleSafe(pp[5]);
                                        double img1 = parseDoubleSafe(pp[6]);
                                        double img2 = parseDoubleSafe(pp[7]);
                                        double img3 = parseDoubleSafe(pp[8]);
                                        double lockout = parseDoubleSafe(pp[9]);
                                        double delay = parseDoubleSafe(pp[10]);
                                        // The argument order follows PackInstruction's field
                                        // order, which Lombok's all-args constructor uses: number,
                                        // name, low, high, berry, tare, three image indices,
                                        // lockout low, lockout delay.
                                        PackInstruction pi = new PackInstruction(idx, nm, low, high, berry, tare, img1, img2, img3, lockout, delay);
                                                try {
                                                        // If putStoredPackInstruction throws, the
                                                        // instruction is put straight into the map from
                                                        // getStoredPackInstructions. If that also fails, the
                                                        // entry is dropped without a log.
                                                        em.putStoredPackInstruction(idx, pi);
                                                } catch (Throwable t) {
                                                        // fallback to registry access
                                                        try { em.getStoredPackInstructions().put(idx, pi); } catch (Throwable ignoredInner) {}
                                                }
                                        } catch (Exception ex) {
                                        LOGGER.log(Level.FINE, "Invalid pack instruction entry '" + pe + "' for server " + server + ", grader " + number);
                                    }
                                }
                            }
                        }

                        // Load instruction checksums snapshot for this grader (if present)
                        String icKey = "ic." + server + "." + number;
                        // Pairs are "index,value" separated by ';'. The LinkedHashMap keeps file
                        // order, which save writes in ascending index.
                        String icLine = props.getProperty(icKey, "");
                        if (!icLine.isBlank()) {
                            java.util.Map<Integer,Integer> chk = new java.util.LinkedHashMap<>();
                            for (String ce : icLine.split(";")) {
                                ce = ce.trim(); if (ce.isEmpty()) continue;
                                String[] kv = ce.split(",");
                                if (kv.length >= 2) {
                                    try {
                                        int idx = Integer.parseInt(kv[0].trim());
                                        int val = Integer.parseInt(kv[1].trim());
                                        // Only indices 0 to 999 are kept. For example,
                                        // "5,1234;1000,7" yields just {5=1234}, and pairs that do
                                        // not parse are dropped.
                                        if (idx >= 0 && idx <= 999) chk.put(idx, val);
                                    } catch (Exception ignoredEx) {}
                                }
                            }
                            try { em.setInstructionChecksumsFromSnapshot(chk); } catch (Throwable ignored) {}
                        }

                        // Load UID event queue snapshot for this grader (if present)
                        String uidqKey = "uidq." + server + "." + number;
                        // Items keep their file order and are only trimmed, with blank items
                        // removed, before being handed to the emulator.
                        String uidqLine = props.getProperty(uidqKey, "");
                        if (!uidqLine.isBlank()) {
                            List<String> items = new java.util.ArrayList<>();
                            for (String ue : uidqLine.split(";")) {
                                ue = ue.trim(); if (ue.isEmpty()) continue;
                                items.add(ue);
                            }
                            try { em.setUidEventQueueFromSnapshot(items); } catch (Throwable ignored) {}
                        }

                        // Load RPI selections for this grader (if present)
                        String rpiKey = "rpi." + server + "." + number;
                        // Exactly five slots are filled. A missing or non-integer slot becomes -1,
                        // so "3;7" gives [3, 7, -1, -1, -1].
                        String rpiLine = props.getProperty(rpiKey, "");
                        if (!rpiLine.isBlank()) {
                            try {
                                String[] ri = rpiLine.split(";");
                                int[] sel = new int[5];
                                for (int i = 0; i < 5; i++) {
                                    sel[i] = -1; 
                                    if (i < ri.length) {
                                        try { sel[i] = Integer.parseInt(ri[i].trim()); } catch (Exception ignoredEx) {}
                                    }
                                }
                                // The indices are set first. Then each slot copies only berry
                                // weight, name, low and high limit from the stored instruction it
                                // names, so tare, images and lockout of the displayed instruction
                                // are untouched.
                                em.setCurrentDisplayedFileIndices(sel);
                                // Each restored slot is filled from the stored file it names, as
                                // RPI does; a slot whose file is not stored stays blank.
                                for (int i = 0; i < 5; i++) {
                                    PackInstruction source = em.getStoredPackInstructions().get(sel[i]);
                                    if (source == null) continue;
                                    PackInstruction target = em.getPackInstructions().get(i);
                                    target.setBerryWeight(source.getBerryWeight());
                                    target.setName(source.getName());
                                    target.setLowLimit(source.getLowLimit());
                                    target.setHighLimit(source.getHighLimit());
                                }
                            } catch (Throwable t) {
                                // Any throwable in this block lands here, leaving slots already
                                // copied as they are and skipping the rest.
                                LOGGER.log(Level.FINE, "Invalid RPI line for server " + server + ", grader " + number + ": " + rpiLine);
                            }
                        }

                        // Load XST summary for this grader (if present)
                        String xstKey = "xst." + server + "." + number;
                        String xstLine = props.getProperty(xstKey, "");
                        if (!xstLine.isBlank()) {
                            try {
                                // The value has the form "total,count;...(five
                                // products)|wasteTotal,wasteCount". Products beyond five are
                                // ignored, and missing ones stay 0.0 and 0.
                                String[] partsX = xstLine.split("\\|");
                                String products = partsX.length > 0 ? partsX[0] : "";
                                String waste = partsX.length > 1 ? partsX[1] : "";
                                int[] cnts = new int[5];
                                double[] tots = new double[5];
                                if (!products.isBlank()) {
                                    String[] pc = products.split(";");
                                    for (int i = 0; i < Math.min(5, pc.length); i++) {
                                        String[] tc = pc[i].split(",");
                                        if (tc.length >= 2) {
                                            try { tots[i] = parseDoubleSafe(tc[0]); } catch (Exception ignoredEx) {}
                                            try { cnts[i] = Integer.parseInt(tc[1].trim()); } catch (Exception ignoredEx) {}
                                        }
                                    }
                                }
                                // Totals and counts are set even when the products part is blank,
                                // which resets them to zeros.
                                em.setProductTotals(tots);
                                em.setProductCounts(cnts);
                                // Waste is set only when both waste fields are present; each field
                                // is applied on its own, so one bad field does not stop the other.
                                if (!waste.isBlank()) {
                                    String[] wc = waste.split(",");
                                    if (wc.length >= 2) {
                                        try { em.setWasteTotal(parseDoubleSafe(wc[0])); } catch (Exception ignoredEx) {}
                                        try { em.setWasteCount(Integer.parseInt(wc[1].trim())); } catch (Exception ignoredEx) {}
                                    }
                                }
                            } catch (Throwable t) {
                                LOGGER.log(Level.FINE, "Invalid XST line for server " + server + ", grader " + number + ": " + xstLine);
                            }
                        }
                    } catch (Exception ex) {
                        // An exception thrown outside the inner catches after createGraderEmulator
                        // leaves that emulator in the factory, with its remaining keys unread.
                        LOGGER.log(Level.WARNING, "Invalid grader entry '" + entry + "' for server " + server, ex);
                    }
                }
            }
        }
        LOGGER.info("Loaded grader emulator state from " + path);
        // Returns true once the file was read, even if individual entries or keys were skipped as
        // invalid.
        return true;
    }

    // Reload the state, then end the bulk update and persist
    public static boolean reloadAndPersist(GraderEmulatorFactory factory) {
        // The finally block runs endBulkUpdate and saveState even when load returns false or
        // throws. A missing state file therefore still leads to a save of the current factory
        // contents, and errors from either call are swallowed.
        boolean ok = false;
        try { ok = load(factory); } finally {
            try { factory.endBulkUpdate(); } catch (Throwable ignored) {}
            try { factory.saveState(); } catch (Throwable ignored) {}
        }
        return ok;
    }

    /**
     * Save the provided factory state to the canonical path.
     */
    public static void save(GraderEmulatorFactory factory) {
        // Keys are only written for servers that have allowed graders or emulators, so empty
        // servers leave no lines in the file.
        Properties props = new Properties();
        for (int server = 1; server <= 4; server++) {
            Set<Integer> allowed = factory.getAllowedGraders(server);
            if (allowed != null && !allowed.isEmpty()) {
                // joinInts writes the set sorted, so the allowed line is stable from save to save.
                props.setProperty("allowed." + server, joinInts(allowed, ","));
            }
            List<GraderEmulator> graders = factory.getGraderEmulators(server);
            if (graders != null && !graders.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (GraderEmulator em : graders) {
                    if (sb.length() > 0) sb.append(';');
                    // A null COM port is written as an empty field. "101||true|false" still splits
                    // into four parts on load, giving an empty port name.
                    sb.append(em.getNumber()).append('|')
                            .append(nullToEmpty(em.getComPortName())).append('|')
                            .append(Boolean.toString(em.isEnabled())).append('|')
                            .append(Boolean.toString(em.isConnected()));
                    // Persist registered staff for this grader as compact csv entries: RFID,Name,LoggedIn
                    java.util.Map<String, StaffMember> staff = em.getRegisteredStaff();
                    if (staff != null && !staff.isEmpty()) {
                        StringBuilder staffSb = new StringBuilder();
                        for (java.util.Map.Entry<String, StaffMember> e : staff.entrySet()) {
                            if (staffSb.length() > 0) staffSb.append(';');
                            String rfid = e.getKey();
                            StaffMember sm = e.getValue();
                            String safeName = encodeStaffName(sm.getName());
                            staffSb.append(sanitize(rfid)).append(',')
                                   .append(safeName).append(',')
                                   .append(Boolean.toString(sm.isLoggedIn()));
                        }
                        props.setProperty("staff." + server + "." + em.getNumber(), staffSb.toString());
                    }
                    // Persist pack instructions registry for this grader as compact entries
                    java.util.Map<Integer, PackInstruction> piMap = em.getStoredPackInstructions();
                    if (piMap != null && !piMap.isEmpty()) {
                        StringBuilder piSb = new StringBuilder();
                        // The TreeMap copy writes instructions in ascending index order. Names are
                        // sanitized, so "Berry|Pack" is stored and later loaded as "Berry Pack".
                        for (java.util.Map.Entry<Integer, PackInstruction> e : new java.util.TreeMap<>(piMap).entrySet()) {
                            if (piSb.length() > 0) piSb.append(';');
                            PackInstruction pi = e.getValue();
                            String safeName = sanitize(pi.getName());
                            // The field order here must match the pp indices in load; moving one
                            // field shifts every value after it.
                            piSb.append(e.getKey()).append('|')
                                    .append(safeName).append('|')
                                    .append(pi.getLowLimit()).append('|')
                                    .append(pi.getHighLimit()).append('|')
                                    .append(pi.getBerryWeight()).append('|')
                                    .append(pi.getTareWeight()).append('|')
                                    .append(pi.getImageIndex1()).append('|')
                                    .append(pi.getImageIndex2()).append('|')
                                    .append(pi.getImageIndex3()).append('|')
                                    .append(pi.getLockoutLowLimit()).append('|')
                                    .append(pi.getLockoutDelay());
                        }
                        props.setProperty("pi." + server + "." + em.getNumber(), piSb.toString());
                    }
                    // Persist UID event queue snapshot
                    try {
                        // Each optional section sits in its own try, so a failure in one only
                        // omits that key and the other sections are still written.
                        List<String> q = em.getUidEventQueueSnapshot();
                        if (q != null && !q.isEmpty()) {
                            StringBuilder qs = new StringBuilder();
                            for (String it : q) { if (qs.length() > 0) qs.append(';'); qs.append(it); }
                            props.setProperty("uidq." + server + "." + em.getNumber(), qs.toString());
                        }
                    } catch (Throwable ignored) {}
                    // Persist RPI selections
                    try {
                        // Always writes exactly five slots: shorter arrays are padded with -1 and
                        // longer ones truncated, so [2, 4] becomes "2;4;-1;-1;-1".
                        int[] rpi = em.getCurrentDisplayedFileIndices();
                        if (rpi != null && rpi.length > 0) {
                            StringBuilder rsb = new StringBuilder();
                            for (int i = 0; i < 5; i++) {
                                if (i > 0) rsb.append(';');
                                int v = i < rpi.length ? rpi[i] : -1;
                                rsb.append(v);
                            }
                            props.setProperty("rpi." + server + "." + em.getNumber(), rsb.toString());
                        }
                    } catch (Throwable ignored) {}
                    // Persist instruction checksums snapshot
                    try {
                        java.util.Map<Integer,Integer> chk = em.getInstructionChecksumsSnapshot();
                        if (chk != null && !chk.isEmpty()) {
                            StringBuilder isb = new StringBuilder();
                            // Sorted copy, so the checksum pairs are written in ascending
                            // instruction index.
                            for (java.util.Map.Entry<Integer,Integer> e : new java.util.TreeMap<>(chk).entrySet()) {
                                if (isb.length() > 0) isb.append(';');
                                isb.append(e.getKey()).append(',').append(e.getValue());
                            }
                            props.setProperty("ic." + server + "." + em.getNumber(), isb.toString());
                        }
                    } catch (Throwable ignored) {}

                    // Persist XST summary
                    try {
                        // Unlike the other sections, this key is written even when everything is
                        // zero, e.g. "0.0,0;0.0,0;0.0,0;0.0,0;0.0,0|0.0,0". Arrays are padded or
                        // truncated to five.
                        double[] tots = em.getProductTotals();
                        int[] cnts = em.getProductCounts();
                        StringBuilder xsb = new StringBuilder();
                        for (int i = 0; i < 5; i++) {
                            if (i > 0) xsb.append(';');
                            double t = i < tots.length ? tots[i] : 0.0;
                            int c = i < cnts.length ? cnts[i] : 0;
                            xsb.append(t).append(',').append(c);
                        }
                        xsb.append('|').append(em.getWasteTotal()).append(',').append(em.getWasteCount());
                        props.setProperty("xst." + server + "." + em.getNumber(), xsb.toString());
                    } catch (Throwable ignored) {}
                }
                props.setProperty("graders." + server, sb.toString());
            }
        }
        // The properties are built outside the lock; only the file write is serialized across
        // threads.
        Path path = getStatePath();
        try {
            // Serialize file writes and use atomic write-then-move to avoid partial/truncated files
            synchronized (SAVE_LOCK) {
                ensureParentDirectory();
                Path dir = path.getParent();
                if (dir == null) throw new IOException("No parent directory for state path: " + path);
                // The temp file is made in the target directory, so the move below stays within
                // one filesystem.
                Path tmp = Files.createTempFile(dir, "grader-emulator-state-", ".tmp");
                try (OutputStream out = Files.newOutputStream(tmp)) {
                    props.store(out, "Grader Emulator State");
                    out.flush();
                }
                try {
                    // First try an atomic move. Some filesystems don't support ATOMIC_MOVE; fall back to a replace
                    try {
                        // REPLACE_EXISTING overwrites the old state file. If ATOMIC_MOVE is
                        // unsupported, a plain replacing move is tried instead.
                        Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                    } catch (AtomicMoveNotSupportedException amnse) {
                        Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
                    }
                } finally {
                    // Ensure tmp removed if move failed for any reason
                    try { Files.deleteIfExists(tmp); } catch (IOException ignored) {}
                }
                LOGGER.fine("Saved grader emulator state to " + path);
            }
        } catch (IOException e) {
            // Save errors are only logged, so callers cannot tell that the file was not written.
            LOGGER.log(Level.WARNING, "Failed to save grader emulator state: " + e.getMessage(), e);
        }
    }

    /**
     * The TreeSet copy sorts and removes duplicates, so {102, 101} becomes "101,102".
     */
    private static String joinInts(Collection<Integer> ints, String sep) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Integer i : new java.util.TreeSet<>(ints)) {
            if (!first) sb.append(sep);
            sb.append(i);
            first = false;
        }
        return sb.toString();
    }

    private static String nullToEmpty(String s) { return s == null ? "" : s; }

    /**
     * Lossy: each ';', '|' and ',' becomes a space before trimming, so "A;B|" becomes "A B".
     */
    private static String sanitize(String s) {
        if (s == null) return "";
        // remove characters that are our separators
        return s.replace(';', ' ').replace('|', ' ').replace(',', ' ').trim();
    }

    /**
     * Encode a staff name for persistence to avoid separator collisions.
     * Uses a simple Base64-based scheme prefixed with "b64:".
     */
    private static String encodeStaffName(String s) {
        if (s == null) return "";
        try {
            String b64 = Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
            return "b64:" + b64;
        } catch (Throwable t) {
            return sanitize(s);
        }
    }

    /**
     * Text without the "b64:" prefix is returned unchanged. Prefixed text that fails to decode is
     * returned as the text after the prefix.
     */
    private static String decodeStaffName(String s) {
        if (s == null || s.isBlank()) return "";
        if (s.startsWith("b64:")) {
            String b64 = s.substring(4);
            try {
                byte[] bytes = Base64.getDecoder().decode(b64);
                return new String(bytes, StandardCharsets.UTF_8);
            } catch (Throwable t) {
                // fallback: return raw after prefix
                return s.substring(4);
            }
        }
        return s;
    }

    /**
     * Null, blank or unparsable input gives 0.0, so "abc" yields 0.0 and " 5.5 " yields 5.5. This
     * is why bad pack instruction fields load as zero rather than rejecting the entry.
     */
    private static double parseDoubleSafe(String v) {
        try {
            if (v == null || v.isBlank()) return 0.0;
            return Double.parseDouble(v.trim());
        } catch (Exception ex) {
            return 0.0;
        }
    }
}
