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
    int playerRank = -666666;
    int playerScore = -666666;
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

        if (fetcher.busy) {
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
        fetcher._close();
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
        String r = reply(status);
        if (r == null) { // Reply still pending, failed, or not this status
            return;
        }

        // 3 - Test the message type (must be "e" or "s")
        String type = splitField(r, 3);
        if (type == null) { // Invalid response
            return;
        }

        if (type.compareTo("e") == 0) {
            String code = splitField(r, 4);
            resultCode = Integer.parseInt(code);
            // Get the error message, if any
            if (resultCode == 5) {
                message = splitField(r, 6);
            }
            return;
        }

        if (type.compareTo("s") == 0) {
            resultCode = 0;
            // Get the success message, if any
            message = splitField(r, 5);
        }
    } // End of SessionState.onStatusCode

    /**
     * Encode and send a request; the reply is polled later.
     * @param request The plain request string.
     */
    void send(String request) {
        String encoded = encodeChars(request);
        resultCode = -100;
        lastActivityTime = System.currentTimeMillis();
        // A cancelled worker may still run; a fetcher of its own per request keeps it off this one.
        fetcher = new HttpFetcher();
        fetcher.fetch(playerUrl, encoded);
    } // end of SessionState.send

    /**
     * Give up a fetch that takes too much time, else return its reply if it answers the status.
     * @param status The status the reply must match.
     * @return The reply or null when there is none (yet).
     */
    String reply(int status) {
        if (fetcher.busy) {
            // If the processing takes too much time...
            if (System.currentTimeMillis() - lastActivityTime >
                    MAX_ACTIVITY_TIME) {
                // Give up with interneting
                cancelFetch();
                resultCode = -2;
            }
            return null;
        }
        String r = fetcher.result;
        if (fetcher.failed || r == null || splitField(r, 0).compareTo("f") != 0
                || Integer.parseInt(splitField(r, 1)) != status) {
            return null;
        }
        return r;
    } // end of SessionState.reply

    /**
     * Send the login request (status 11) with the stored message as name.
     * @param name Not used (callers pass null).
     */
    public final void loadName(String name) {
        send("f|11|i|" + ggi + "|n|" + message + "|u|" + uuid + "|");
    } // end of SessionState.loadName

    /**
     * Send the register request (status 14) with the stored message as name.
     */
    public final void pollScores() {
        send("f|14|i|" + ggi + "|n|" + message + "|u|" + uuid + "|");
    } // end of SessionState.pollScores

    /**
     * Send the ranking request (status 12).
     * @param level Board to rank; none when negative.
     * @param pageSize Maximum number of entries.
     * @param type Ranking type.
     * @param extra Number of extra values per entry.
     */
    public final void saveRecord(int level, int pageSize, int type, int extra) {
        fetcher.reset();
        String request = "f|12|i|" + ggi + "|u|" + uuid + "|p|" + pageSize +
                "|t|" + type + "|";
        if (level >= 0) {
            request = request + "l|" + level + "|";
        }
        resetState();
        counter = extra;
        send(request);
    } // end of SessionState.saveRecord

    /**
     * Poll the ranking request and parse its reply into playerRank, playerScore, offsets and
     * tokens/levels/scores/grid (name, rank, score, extras of pendingValue entries).
     */
    public final void endScores() {
        String r = reply(12);
        if (r == null) {
            return;
        }
        String type = splitField(r, 3);
        if (type.compareTo("e") == 0) {
            resultCode = Integer.parseInt(splitField(r, 4));
            return;
        }
        if (type.compareTo("s") != 0) {
            return;
        }
        resultCode = 0;
        resetState();
        try {
            int field = 5;
            int items = 0;
            // "y": the own rank, an unused field and the own score (plus extras) come first
            String tag = splitField(r, 4);
            if (tag.compareTo("y") == 0) {
                field++;
                playerRank = Integer.parseInt(splitField(r, 5));
                if (playerRank < 0) { // Not ranked: the own fields are skipped
                    playerRank = playerScore = -666666;
                    offsets = null;
                    field = 8 + counter;
                    items = -(3 + counter);
                } else {
                    field += 2;
                    playerScore = Integer.parseInt(splitField(r, 7));
                    if (counter > 0) {
                        offsets = new int[counter];
                    }
                    for (int m = 0; m < counter; m++) {
                        offsets[m] = Integer.parseInt(splitField(r, field++));
                    }
                }
            } else if (tag.compareTo("n") != 0) {
                return;
            }
            // Count the fields (each one ends with '|'), less the header and the own ones
            int index = r.indexOf('|', 1);
            while (index != -1) {
                items++;
                index = r.indexOf('|', index + 1);
            }
            items -= 4;
            if (playerRank >= 0) {
                items -= 3 + counter;
            }
            // Each entry: rank, name, score, extras
            pendingValue = items / (3 + counter);
            if (pendingValue > 0) {
                tokens = new String[pendingValue];
                levels = new int[pendingValue];
                scores = new int[pendingValue];
                if (counter > 0) {
                    grid = new int[pendingValue][counter];
                }
                for (int m = 0; m < pendingValue; m++) {
                    levels[m] = Integer.parseInt(splitField(r, field++));
                    tokens[m] = new String(splitField(r, field++));
                    scores[m] = Integer.parseInt(splitField(r, field++));
                    for (int n = 0; n < counter; n++) {
                        grid[m][n] = Integer.parseInt(splitField(r, field++));
                    }
                }
            }
        } catch (Exception e) {
            resultCode = 40; // Invalid number in the reply
        }
    } // end of SessionState.endScores

    /**
     * @return Number of ranking entries received.
     */
    public final int getCount() {
        return tokens == null ? 0 : pendingValue;
    } // end of SessionState.getCount

    /**
     * Copy the ranking entries received.
     * @param names Receives the names.
     * @param ranks Receives the ranks.
     * @param values Receives the scores.
     * @param extras Receives the extra values.
     */
    public final void fillRecords(String[] names, int[] ranks, int[] values,
            int[][] extras) {
        if (pendingValue > 0 && tokens != null) {
            System.arraycopy(tokens, 0, names, 0, pendingValue);
            System.arraycopy(levels, 0, ranks, 0, pendingValue);
            System.arraycopy(scores, 0, values, 0, pendingValue);
            if (grid != null) {
                System.arraycopy(grid, 0, extras, 0, pendingValue);
            }
        }
    } // end of SessionState.fillRecords

    /**
     * Start the event log of a score submit (status 0); appendLog adds the scores.
     */
    public final void beginScores() {
        eventLog = "f|0|i|" + ggi + "|u|" + uuid;
    } // end of SessionState.beginScores

    /**
     * Send the event log.
     */
    public final void endScoresSubmit() {
        if (eventLog != null) {
            fetcher.reset();
            eventLog = eventLog + "|";
            send(eventLog);
        }
    } // end of SessionState.endScoresSubmit

    /**
     * Poll the score submit and parse its reply.
     */
    public final void pollScoresSubmit() {
        String r = reply(0);
        if (r == null) {
            return;
        }
        String type = splitField(r, 3);
        if (type.compareTo("e") == 0) {
            resultCode = Integer.parseInt(splitField(r, 4));
        } else if (type.compareTo("s") == 0) {
            resultCode = 0;
        }
    } // end of SessionState.pollScoresSubmit

    /**
     * Forget the online identity: empty message, server state reset and a new identifier
     * written over the stored one, if there is one.
     */
    public final void reset() {
        setMessage("");
        resetState();
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("UUID", true);
            if (rs.getNumRecords() >= 1) {
                uuid = generateId();
                byte[] uuidbytes = uuid.getBytes();
                rs.setRecord(1, uuidbytes, 0, uuidbytes.length);
            }
        } catch (Exception e) {
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    } // end of SessionState.reset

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
        playerRank = playerScore = -666666;
        offsets = null;
        pendingValue = -666666;
        System.gc();
    } // end of SessionState.resetState
} // end of SessionState class definition
