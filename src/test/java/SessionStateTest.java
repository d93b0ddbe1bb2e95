import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

public class SessionStateTest {
    static final Map<String, String> props = new HashMap<>();

    static SessionState client(int port) throws Exception {
        Object rms = new MemoryRecordStoreManager();
        props.put("XPlayerURL", "http://localhost:" + port + "/");
        props.put("GGI", "42");
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, (o, m, a) -> m.getName().equals("getRecordStoreManager") ? rms : props.get(a[0])));
        return new SessionState(new MIDlet() {
            protected void startApp() {}
            protected void pauseApp() {}
            protected void destroyApp(boolean b) {}
        });
    }

    static int await(SessionState s, Runnable poll) throws Exception {
        while (s.fetcher.busy) {
            Thread.sleep(5);
        }
        poll.run();
        int code = s.getResultCode();
        s.discardResult();
        return code;
    }

    static int port() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static void player(SessionState s, String name, int best, int total) throws Exception {
        s.setMessage(name);
        s.loadName(null);
        assertEquals(0, await(s, () -> s.onStatusCode(11)));
        assertEquals("", s.message); // not registered yet
        s.setMessage(name);
        s.pollScores();
        assertEquals(0, await(s, () -> s.onStatusCode(14)));
        s.beginScores();
        s.appendLog(best, 0, 1);
        s.appendLog(total, 1, 1);
        s.endScoresSubmit();
        assertEquals(0, await(s, s::pollScoresSubmit));
    }

    @Test
    public void registersSubmitsAndRanks() throws Exception {
        int port = port();
        ScoreServer.start(port);
        SessionState s = client(port);
        player(s, "ALICE", 500, 900);
        s.reset(); // a new online identity: the second player
        s.setMessage("ALICE");
        s.pollScores();
        assertEquals(5, await(s, () -> s.onStatusCode(14)));
        assertEquals("ALICE1", s.message);
        player(s, "BOB", 700, 300);
        int[][] expect = {{1, 700, 1, 700, 2, 500}, {2, 300, 1, 900, 2, 300}};
        String[][] who = {{"BOB", "ALICE"}, {"ALICE", "BOB"}};
        for (int board = 0; board < 2; board++) {
            s.saveRecord(board, 100, 1, 0);
            assertEquals(0, await(s, s::endScores));
            String[] names = new String[s.getCount()];
            int[] ranks = new int[names.length], scores = new int[names.length];
            s.fillRecords(names, ranks, scores, new int[names.length][]);
            assertEquals(2, names.length);
            int[] e = expect[board];
            assertEquals(e[0], s.anchorX);
            assertEquals(e[1], s.anchorY);
            for (int i = 0; i < 2; i++) {
                assertEquals(who[board][i], names[i]);
                assertEquals(e[2 + 2 * i], ranks[i]);
                assertEquals(e[3 + 2 * i], scores[i]);
            }
        }
    }

    @Test
    public void serverDownFails() throws Exception {
        SessionState s = client(port());
        s.loadName(null);
        assertEquals(-2, await(s, () -> s.onStatusCode(11)));
    }
}
