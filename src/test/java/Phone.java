import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** Starts the MIDlet in the headless emulator on a 240x320 device and drives it by keys. */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, LSK = -6, RSK = -7;
    /** The emulator's record store: "memory", or "file" under user.home (kept across JVMs). */
    static String rms = "memory";

    static void start(String jad) throws Exception {
        org.microemu.app.Headless.main(new String[] {"--rms", rms, "--appclassloader", "system",
            "--device", "org/microemu/device/default/phone.xml", "GloftAPOAL", "--propertiesjad", jad});
        waitFor(27, 20000); // the sound prompt
        key(OK);
        waitFor(6, 5000); // press any key
        key(OK);
        waitFor(7, 5000);
    }

    static void start() throws Exception {
        start("app.jad");
    }

    /** Waits until the game shows the screen, and fails with the screen it shows after timeout ms. */
    static void waitFor(int screen, long timeout) throws Exception {
        long end = System.currentTimeMillis() + timeout;
        while (Game.screenState != screen) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + Game.screenState + ", expected " + screen);
            }
            Thread.sleep(50);
        }
    }

    /** Presses and releases the key, each for two frames. */
    static void key(int code) throws Exception {
        Game.instance.keyPressed(code);
        frames(2);
        Game.instance.keyReleased(code);
        frames(2);
    }

    /** Waits until n more frames are painted, at most 2 s. */
    static void frames(int n) throws Exception {
        int end = Game.frameCounter + n;
        for (int i = 0; i < 200 && Game.frameCounter < end; i++) {
            Thread.sleep(10);
        }
    }

    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            key(code);
        }
    }

    static Field field(String name) throws Exception {
        Field field = Game.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Object get(String name) throws Exception {
        Field field = field(name);
        return field.get(Modifier.isStatic(field.getModifiers()) ? null : Game.instance);
    }

    static void set(String name, Object value) throws Exception {
        Field field = field(name);
        field.set(Modifier.isStatic(field.getModifiers()) ? null : Game.instance, value);
    }

    /** Calls Game's method of that name (none of those called is overloaded). */
    static Object call(String method, Object... args) throws Exception {
        for (java.lang.reflect.Method m : Game.class.getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return m.invoke(Game.instance, args);
            }
        }
        throw new AssertionError(method);
    }

    /** A port that no server on this machine listens on. */
    static int port() throws Exception {
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** The first record of a record store, as the game saved it. */
    static byte[] record(String store) throws Exception {
        javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(store, false);
        byte[] data = rs.enumerateRecords(null, null, false).nextRecord();
        rs.closeRecordStore();
        return data;
    }
}
