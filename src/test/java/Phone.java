import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Headless;

/**
 * The phone of the tests: MicroEmulator's Headless runner starts ExtendTorpedoMidlet with its
 * own MIDlet class loader; keys go in through GameScreen.keyPressed/keyReleased, and the game's
 * objects are read through reflection.
 */
final class Phone {
    /**
     * Negative codes are the soft and direction keys. BOMB is 48, the character code of the digit
     * 0.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, BOMB = 48;

    final MIDlet midlet;
    final Object screen;
    /** The MIDlet's record stores, which stay readable after it has ended. */
    private final RecordStoreManager records;

    Phone() {
        // The current MIDlet is read right after Headless.main returns, so the game must have been
        // started by then.
        Headless.main(new String[] {"--appclasspath", "target/classes", "ExtendTorpedoMidlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        screen = get(midlet, "canvas");
        records = MIDletBridge.getRecordStoreManager();
    }

    /** Starts the game, lets the logos pass and answers the music prompt "no": the main menu is open. */
    static Phone atMenu() {
        Phone phone = new Phone();
        phone.waitFor("music prompt", () -> phone.is("phase", 3));
        phone.press(RIGHT_SOFT);
        phone.waitForMenu();
        return phone;
    }

    /** Waits until the main menu is the scene and has loaded (its music is the last thing it sets up). */
    void waitForMenu() {
        waitFor("main menu", () -> scene().getClass().getName().equals("MenuCanvas") && get(scene(), "sound") != null);
    }

    /** Picks a main menu item by stepping right from the current one. */
    void pick(int item) {
        // item must be 0 to 6, one the menu has. This loop has no time limit of its own.
        while ((Integer) get(scene(), "menuIndex") != item) {
            press(RIGHT);
        }
        press(FIRE);
    }

    /** From the main menu: a new game, through the info text and the story, into play. */
    void newGame() {
        pick(0);
        // State 7 is the info text, and RIGHT_SOFT skips it.
        waitFor("info text", () -> is("state", 7));
        press(RIGHT_SOFT);
        play();
    }

    /** From the main menu: the saved game, through the story, into play. */
    void continueGame() {
        pick(1);
        play();
    }

    private void play() {
        waitFor("stage story", () -> scene().getClass().getName().equals("StageScene") && is("state", 5));
        // Each FIRE turns one page of the story until play, state 6, begins.
        while (is("state", 5)) {
            press(FIRE);
        }
        Assert.assertEquals(6, state());
    }

    Object scene() {
        return get(screen, "scene");
    }

    int state() {
        return (Integer) get(scene(), "state");
    }

    boolean is(String sceneField, int value) {
        Object v = get(scene(), sceneField);
        return v != null && ((Number) v).intValue() == value;
    }

    int intOf(Object o, String field) {
        return ((Number) get(o, field)).intValue();
    }

    /** A key as the phone sends it: pressed, released, and taken by a frame that has then run to its end. */
    void press(int key) {
        // pressedMask keeps the key after its release until a frame reads it. Once the mask is 0,
        // a frame has taken the key.
        call(screen, "keyPressed", key);
        call(screen, "keyReleased", key);
        waitFor("frame to take the key", () -> (Integer) get(screen, "pressedMask") == 0);
        Thread loop = (Thread) get(screen, "thread");
        waitFor("frame to end", () -> {
            StackTraceElement[] stack = loop.getStackTrace();
            // The frame is over when the loop thread sleeps in GameScreen itself, or when it has
            // ended. A sleep anywhere else does not count.
            return !loop.isAlive() || stack.length > 1 && stack[0].getMethodName().equals("sleep")
                && stack[1].getClassName().equals("GameScreen");
        });
    }

    /**
     * Frames run while the key is down. The 100 ms after the release let a frame see that it was
     * let go.
     */
    void hold(int key, long millis) {
        call(screen, "keyPressed", key);
        sleep(millis);
        call(screen, "keyReleased", key);
        sleep(100);
    }

    void waitFor(String what, BooleanSupplier done) {
        // Every wait fails the test after 40 seconds and checks again every 10 ms.
        long end = System.currentTimeMillis() + 40000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Stops the game's frame loop and ends the MIDlet as the phone does, if it still runs. */
    void stop() throws Exception {
        // The frame loop is stopped first so no frame runs while the MIDlet ends. destroyApp is
        // only called if the test has not already ended it.
        call(screen, "stop");
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
    }

    Class<?> gameClass(String name) {
        try {
            // Game classes must come from the MIDlet's own class loader. A class loaded another
            // way would not match the running game's objects.
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    Object make(String className, Object... args) {
        // The first constructor with as many parameters as arguments is used. Overloads of the
        // same length are not told apart.
        for (Constructor<?> c : gameClass(className).getDeclaredConstructors()) {
            if (c.getParameterTypes().length == args.length) {
                try {
                    c.setAccessible(true);
                    return c.newInstance(args);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException(className);
    }

    static Object get(Object o, String name) {
        try {
            return field(o.getClass(), name).get(o);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object o, String name, Object value) {
        try {
            field(o.getClass(), name).set(o, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class<?> c, String name) {
        // Walks up the superclasses, so fields declared in a base class are found too.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Calls a method of an object, or a static one when o is a Class. */
    static Object call(Object o, String name, Object... args) {
        // Methods are matched by name and parameter count only. The first match, searching the
        // class before its superclasses, is called.
        Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    try {
                        m.setAccessible(true);
                        // Anything the called method throws reaches the test wrapped in a
                        // RuntimeException.
                        return m.invoke(o instanceof Class ? null : o, args);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Record 2, the saved progress, in the order loadRecord(2) reads it. */
    int[] progress() {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record(2)));
            int[] values = new int[11];
            for (int i = 0; i < values.length; i++) {
                values[i] = in.readInt();
            }
            return values;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Saved progress as the game writes it: ships, score, stage, gun level, gun kind, health,
     * bombs, option mode, option fire delay, homing shots, next spawn count.
     */
    void saveProgress(int... values) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int v : values) {
                out.writeInt(v);
            }
            writeRecord(2, bytes.toByteArray());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Record 1, the high score table: five scores. */
    int[] scores() {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record(1)));
            int[] scores = new int[5];
            for (int i = 0; i < scores.length; i++) {
                scores[i] = in.readInt();
                // Each entry is an int score followed by a long time. Only the score is kept.
                in.readLong();
            }
            return scores;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    void saveScores(int[] scores, long time) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int s : scores) {
                out.writeInt(s);
                // All five entries get the same time.
                out.writeLong(time);
            }
            writeRecord(1, bytes.toByteArray());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    byte[] record(int id) throws Exception {
        // The store is opened without creating it, so the game must already have created it on its
        // first start.
        RecordStore store = records.openRecordStore("XIEX", false);
        try {
            return store.getRecord(id);
        } finally {
            store.closeRecordStore();
        }
    }

    private void writeRecord(int id, byte[] data) throws Exception {
        RecordStore store = records.openRecordStore("XIEX", false);
        try {
            // Replaces a record that already exists. Ids 1 and 2 are the ones the game writes.
            store.setRecord(id, data, 0, data.length);
        } finally {
            store.closeRecordStore();
        }
    }
}
