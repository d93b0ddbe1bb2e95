import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's online score server (the one the app descriptor's XPlayerURL names).
 * A small HTTP server on this machine: `java ScoreServer PORT`, XPlayerURL=http://localhost:PORT/.
 * It reads each request (parameter b, in the protocol's 6-bit encoding of SessionState.encodeChars),
 * keeps the names it registers and the scores it is sent in memory and answers from them.
 */
public class ScoreServer {
    static final String DIGITS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_-";
    static final Map<String, String> names = new HashMap<>(); // player id -> name
    static final Map<String, Map<String, Integer>> boards = new HashMap<>(); // board -> id -> score

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", ex -> {
            String q = ex.getRequestURI().getRawQuery();
            byte[] body = answer(decode(q.substring(2, q.indexOf('&'))).split("\\|")).getBytes("US-ASCII");
            ex.getResponseHeaders().set("Content-Type", "text/plain");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        return server;
    }

    /** The reverse of encodeChars: 6-bit digits, least significant bits first, into bytes. */
    static String decode(String s) {
        StringBuilder out = new StringBuilder();
        int bits = 0, n = 0;
        for (char c : s.toCharArray()) {
            bits |= DIGITS.indexOf(c) << n;
            if ((n += 6) >= 8) {
                out.append((char) (bits & 0xff));
                bits >>= 8;
                n -= 8;
            }
        }
        return out.toString();
    }

    /** f = "f", status, then key/value pairs: i game, n name, u player id, l board, s score, p page size. */
    static String answer(String[] f) {
        Map<String, String> p = new HashMap<>();
        for (int k = 2; k + 1 < f.length; k += 2) {
            p.put(f[k], f[k + 1]);
            if (f[k].equals("s") && names.containsKey(p.get("u"))) { // submitted score of board l
                boards.computeIfAbsent(p.get("l"), b -> new HashMap<>()).put(p.get("u"), Integer.valueOf(f[k + 1]));
            }
        }
        String u = p.get("u"), n = p.get("n"), head = "f|" + f[1] + "|0|";
        boolean known = names.containsKey(u), taken = n != null && names.containsValue(n) && !n.equals(names.get(u));
        switch (f[1]) {
        case "11": // sign in: the stored name; unknown players are told to register (empty name)
            if (!known && taken) {
                return head + "e|5|0|" + free(n) + "|";
            }
            return !known && n.isEmpty() ? head + "e|2|" : head + "s|0|" + names.getOrDefault(u, "") + "|";
        case "14": // register or rename
            if (n.isEmpty()) {
                return head + "e|3|";
            }
            if (taken) {
                return head + "e|5|0|" + free(n) + "|";
            }
            names.put(u, n);
            return head + "s|0|" + n + "|";
        case "0": // scores were stored above
            return known ? head + "s|" : head + "e|2|";
        case "12": // ranking of board l: own rank and score, then rank|name|score of the best
            List<Map.Entry<String, Integer>> list = new ArrayList<>(boards.getOrDefault(p.getOrDefault("l", "0"), new HashMap<>()).entrySet());
            list.sort((a, b) -> b.getValue() - a.getValue());
            StringBuilder r = new StringBuilder(head + "s|n|");
            for (int i = 0; i < list.size(); i++) {
                String line = (i + 1) + "|" + names.get(list.get(i).getKey()) + "|" + list.get(i).getValue() + "|";
                if (list.get(i).getKey().equals(u)) {
                    r.replace(head.length() + 2, head.length() + 4, "y|" + line);
                }
                if (i < Integer.parseInt(p.get("p"))) {
                    r.append(line);
                }
            }
            return r.toString();
        default:
            return head + "e|1|";
        }
    }

    /** A name like n that no player holds, for the name conflict answer. */
    static String free(String n) {
        for (int i = 1; ; i++) {
            String s = n.substring(0, Math.min(n.length(), 6)) + i;
            if (!names.containsValue(s)) {
                return s;
            }
        }
    }
}
