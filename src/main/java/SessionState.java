import java.util.Random;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Encapsulate the login and the game server communications.
 */
public final class SessionState {
    String playerUrl;
    static String ggi;
    String uuid;
    int resultCode;
    String message;
    int pendingValue = -666666;
    String[] tokens = null;

    int[] levels = null;
    int[] scores = null;
    int[][] grid = null;
    int counter = 0;
    int anchorX = -666666;
    int anchorY = -666666;
    int[] offsets = null;
    String eventLog = null;

    // Fetcher used to communicate with the server
    HttpFetcher fetcher;

    //
    // Timing to detect a hang up on the network
    //

    // Beginning of a fetcher's processing
    public static long lastActivityTime = 0;

    // Maximum allowed duration for a fetcher's processing
    private static final int MAX_ACTIVITY_TIME = 30000; // in ms

    /**
     * Generates a random id: 20 characters (digits and lowercase letters)
     * followed by the current time in seconds.
     * @return The generated id.
     */
    static String generateId() {
        byte[] c = new byte[20];
        Random r = new Random();
        r.setSeed(System.currentTimeMillis());
        int i, j;
        for (i = 0; i < c.length; i++) {
            j = r.nextInt() % 35;
            if (j < 0) {
                j = -j;
            }
            c[i] = (byte) j;
            if (c[i] < 10) {
                c[i] += '0';
            } else {
                c[i] += 'a' - 10;
            }
        }
        String s = new String(c);
        c = null;
        System.gc();
        return s + Integer.toString((int) System.currentTimeMillis() / 1000);
    } // end of SessionState.generateId

    /**
     * Constructor.
     * @param gameMIDlet The GameMIDlet caller. Used to read URLs in the JAD file.
     */
    public SessionState(MIDlet gameMIDlet) {
        // Get the i/o urls from the JAD
        playerUrl = gameMIDlet.getAppProperty("XPlayerURL");
        ggi = gameMIDlet.getAppProperty("GGI");

        fetcher = new HttpFetcher();

        message = new String("");

        resetState(); // server state

        RecordStore rs = null;
        try { // Retrieve an existing identifier.
            rs = RecordStore.openRecordStore("UUID", true);
            if (rs.getNumRecords() >= 1) {
                byte[] uuidbytes = rs.getRecord(1);
                uuid = new String(uuidbytes);
                return;
            } // Else generate a new identifier and try to store it.
            uuid = generateId();
            byte[] uuidbytes = uuid.getBytes();
            if (rs.getNumRecords() >= 1) {
                rs.setRecord(1, uuidbytes, 0, uuidbytes.length);
            } else {
                rs.addRecord(uuidbytes, 0, uuidbytes.length);
            }
        } catch (Exception e) {
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    } // end of SessionState.SessionState

    /**
     * Stores a new message.
     * @param msg The new string to store.
     */
    public final void setMessage(String msg) {
        message = new String(msg);
    } // end of SessionState.setMessage

    /**
     * @return The stored message.
     */
    public final String getMessage() {
        return message;
    }

    /**
     * @return Result code of the last server communication.
     */
    public final int getResultCode() {
        final int FETCH_BUSY = -1;
        final int FETCH_FAILURE = -2;

        if (fetcher.isBusy()) {
            return FETCH_BUSY; // Still waiting
        }
        if (fetcher.failed) {
            return FETCH_FAILURE; // Fetch attempt failed
        }

        return resultCode;
    } // end of SessionState.getResultCode()

    /**
     * Cancel a fetch in progress.
     */
    public final void cancelFetch() {
        lastActivityTime = 0;
        fetcher.abort();
    } // end of SessionState.cancelFetch

    /**
     * Discard the result of the last fetch (and other resources).
     */
    public final void discardResult() {
        lastActivityTime = 0;
        fetcher.reset();
    } // end of SessionState.discardResult

    /**
     * Encode the 7-bit ascii codes of the given string into 6-bit characters.
     * @param str String to encode.
     * @return The encoded string.
     */
    String encodeChars(String str) {
        byte[] base64Chars = {
            (byte) '_', (byte) '-'
        };

        byte[] strb = str.getBytes();
        int i = 0; // str index
        int hexCharIndex = 0; // hexChars index
        int bitIndex = 8; // bit index of strb[i]
        int hexCharsSize = (str.length() << 3) / 6; // String.length << 3 / 6
        if (((str.length() << 3) % 6) != 0) {
            hexCharsSize += 2;
        } else {
            ++hexCharsSize;
        }

        byte[] hexChars = new byte[hexCharsSize];
        for (i = 0; i < hexChars.length; ++i) {
            hexChars[i] = 0;
        }
        i = 0;

        while (i < str.length()) { // For each character of the source
            // Collect 6 bits from strb[i]
            byte tmpChar = (byte) (strb[i] & 0x7f);
            byte sixbits = (byte) (tmpChar >> (8 - bitIndex));
            if (bitIndex < 6) {
                // Collect from next character if there is one
                ++i;
                if (i < str.length()) {
                    sixbits |= strb[i] << bitIndex;
                    bitIndex += 2;
                }
            } else {
                // Skip to next character
                bitIndex -= 6;
                if (bitIndex == 0) {
                    bitIndex = 8;
                    ++i;
                }
            }
            // Encode the 6 collected bits
            sixbits &= 0x3f;
            if (sixbits < 26) {
                // Lowercase letters
                hexChars[hexCharIndex] = (byte) (sixbits + 'a');
            } else if (sixbits < 52) {
                // Uppercase letters
                hexChars[hexCharIndex] = (byte) (sixbits + ('A' - 26));
            } else if (sixbits < 62) {
                // Digits
                hexChars[hexCharIndex] = (byte) (sixbits - (52 - '0'));
            } else if (sixbits == 62) {
                // First special char
                hexChars[hexCharIndex] = base64Chars[0];
            } else {
                // Second special char
                hexChars[hexCharIndex] = base64Chars[1];
            }

            ++hexCharIndex;
        }
        String result = new String(hexChars, 0, hexCharIndex);
        hexChars = null;
        return result;
    } // end of SessionState.encodeChars

    /**
     * Extract a field from a '|'-separated string.
     * @param str String to extract from.
     * @param index Index of the attribute string to return [0..n-1].
     * @return The attribute string or null when failing.
     */
    static String splitField(String str, int index) {
        final char FIELD_SEPARATOR = '|';
        int start = 0;
        int num = index;

        int end = str.indexOf(FIELD_SEPARATOR, 1);
        while (num > 0) {
            if (start == -1) {
                return null; // Invalid (ignored) field number
            }
            start = end;
            end = str.indexOf(FIELD_SEPARATOR, start + 1);
            --num;
        }
        if (start == -1) {
            return null; // Invalid field number
        }

        if (end == -1) {
            end = str.length();
        }
        if (index > 0) {
            ++start;
        }

        if (start == end) {
            return (""); // Empty attribute
        }
        if (start > end) {
            return null; // Invalid attribute
        }
        try {
            char[] s = new char[end - start];
            str.getChars(start, end, s, 0);
            String t = new String(s);
            return t;
        } catch (IndexOutOfBoundsException em) {
            return null;
        }
    } // end of SessionState.splitField

    /**
     * Reacts to the response status changes.
     * @param status The status to react to; only 11 and 14 are processed.
     */
    void onStatusCode(int status) {
        if (status != 11 && status != 14) {
            return; // Unprocessed status
        }
        if (fetcher.isBusy()) {
            // If the processing takes too much time...
            if (System.currentTimeMillis() - lastActivityTime >
                    MAX_ACTIVITY_TIME) {
                // Give up with interneting
                cancelFetch();
                resultCode = -2;
            }
            return; // Reply still pending or fetcher burned with time
        }

        if (fetcher.failed) { // Fetch failed

            return;
        }

        if (fetcher.result != null) { // If the response is not void

            // 1 - Test the first attribute (must be "f")
            String f = splitField(fetcher.result, 0);
            if (f.compareTo("f") != 0) {
                // Invalid response attribute count
                return;
            }

            // 2 - Test the second attribute (must match the status)
            String protocol = splitField(fetcher.result, 1);
            if (protocol == null) { // Invalid response
                return;
            }
            int v = Integer.parseInt(protocol);
            if (v != status) {
                // Status mismatch
                return;
            }

            // 3 - Test the message type (must be "e" or "s")
            String type = splitField(fetcher.result, 3);
            if (type == null) { // Invalid response
                return;
            }

            if (type.compareTo("e") == 0) {
                String code = splitField(fetcher.result, 4);
                resultCode = Integer.parseInt(code);
                // Get the error message, if any
                if (resultCode == 5) {
                    message = splitField(fetcher.result, 6);
                }
                return;
            }

            if (type.compareTo("s") == 0) {
                resultCode = 0;
                // Get the success message, if any
                message = splitField(fetcher.result, 5);
            }
        }
    } // End of SessionState.onStatusCode

    /**
     * Add new log to event log
     * @param score value logged in the "s" field
     * @param mapId id of the map
     * @param reserved not used
     */
    public final void appendLog(int score, int mapId, int reserved) {
        if (eventLog == null) {
            return;
        }
        eventLog = eventLog + "|l|" + (mapId) + "|t|" + 1 + "|s|" +
                score;
    } // end of SessionState.appendLog(int, int, int)

    /**
     * Reset the server-state fields to undefined and release the related objects.
     */
    void resetState() {
        tokens = null;
        levels = null;
        scores = null;
        grid = null;
        anchorX = anchorY = -666666;
        offsets = null;
        pendingValue = -666666;
        System.gc();
    } // end of SessionState.resetState
} // end of SessionState class definition
