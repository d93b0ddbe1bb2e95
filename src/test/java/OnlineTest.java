import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Sign in, nickname, name conflict, register, submit, both leaderboards, network error with retry/cancel. */
public class OnlineTest {
    static final int D = Phone.DOWN, O = Phone.OK;

    @Test
    public void signsInSubmitsAndRanks() throws Exception {
        int port = Phone.port();
        com.sun.net.httpserver.HttpServer server = ScoreServer.start(port);
        Map<String, Integer> board = new HashMap<>();
        for (int i = 0; i < 12; i++) { // other players: ADGJ is taken, 12 ranked scores
            ScoreServer.names.put("p" + i, i == 0 ? "ADGJ" : "P" + i);
            board.put("p" + i, 100 * i + 50);
        }
        ScoreServer.boards.put("0", new HashMap<>(board));
        ScoreServer.boards.put("1", board);
        Path jad = Files.createTempFile("online", ".jad");
        Files.write(jad, new String(Files.readAllBytes(Paths.get("app.jad")), "UTF-8")
                .replaceAll("XPlayerURL: .*", "XPlayerURL: http://localhost:" + port + "/").getBytes("UTF-8"));
        Phone.start(jad.toString());
        Phone.keys(D, D, D, D, O, O, O); // records, career records, send: no name yet
        Phone.waitFor(37, 5000);
        Phone.keys('2', '3', D, O); // two characters are refused
        assertEquals(37, Game.screenState);
        assertEquals(0, Game.selectedIndex);
        Phone.keys('4', '5', D, O); // ADGJ is another player's: the server offers ADGJ1
        Phone.waitFor(27, 5000);
        assertEquals(309, Game.pendingOption);
        Phone.key(O);
        Phone.waitFor(36, 5000);
        assertEquals("ADGJ1", Phone.get("savedName"));
        assertEquals(-666666, Game.playerScore); // nothing sent yet
        assertEquals("1.P11", Game.recordLabels[0]);
        Phone.key(D);
        assertEquals(5, Game.scrollTop);
        Phone.keys(Phone.RSK, Phone.RSK, Phone.RSK, O, Phone.UP, O); // career: name, character
        Phone.waitFor(44, 5000);
        Phone.keys(Phone.UP, O, O);
        Phone.waitFor(29, 5000);
        Game.bestScore3 = 500; // the career bank and total
        Game.totalScore = 900;
        Phone.keys(D, D, O);
        Phone.waitFor(36, 5000);
        String me = ScoreServer.names.entrySet().stream().filter(e -> e.getValue().equals("ADGJ1")).findFirst().get().getKey();
        assertEquals(500, (int) ScoreServer.boards.get("0").get(me));
        assertEquals(900, (int) ScoreServer.boards.get("1").get(me));
        assertEquals(8, Game.playerRank);
        assertEquals(500, Game.playerScore);
        assertEquals("8.ADGJ1", Game.recordLabels[7]);
        server.stop(0);
        Phone.key(Phone.RIGHT); // the other board: the server is down
        Phone.waitFor(27, 5000);
        assertEquals(316, Game.pendingOption);
        server = ScoreServer.start(port);
        Phone.key(O); // retry
        Phone.waitFor(36, 5000);
        assertEquals(1, Game.levelIndex2);
        assertEquals(900, Game.playerScore);
        assertEquals(4, Game.playerRank);
        int own = RecordsTest.pixel(12, 250), other = RecordsTest.pixel(12, 230); // rows 4 and 3
        assertTrue("the own row stands out on the black list", own != 0 && own != other);
        server.stop(0);
        Phone.key(Phone.RIGHT);
        Phone.waitFor(27, 5000);
        Phone.keys(D, O); // cancel: back to the list shown before
        assertEquals(36, Game.screenState);
        assertEquals(1, Game.levelIndex2);
        ScoreServer.boards.get("0").keySet().retainAll(Arrays.asList("p1", "p2", "p3", "p4", "p5", "p6"));
        server = ScoreServer.start(port);
        Phone.key(Phone.RIGHT); // board 0 of six rows: the sixth scrolls into view
        Phone.waitFor(36, 5000);
        assertEquals(0, Game.levelIndex2);
        Phone.key(D);
        assertEquals(5, Game.scrollTop);
        server.stop(0);
        try (ServerSocket silent = new ServerSocket(port)) { // takes the request and never answers
            Phone.key(Phone.RIGHT);
            Phone.waitFor(34, 5000);
            Phone.key(Phone.RSK); // cancel while waiting: back to board 0
            assertEquals(36, Game.screenState);
            assertEquals(0, Game.levelIndex2);
        }
    }
}
