package unnamed;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import pl.calmetix.trzepwleb.HammerGame;

/** Starts the real MIDlet in MicroEmulator without a window, once per test JVM, and gives it input. */
final class Harness {
    static HammerGame game;

    static HammerGame start() {
        if (game == null) {
            Headless.main(new String[] {"--resizableDevice", "360", "640", "--rms", "memory",
                    "--appclassloader", "system", "pl.calmetix.trzepwleb.HammerGame"});
            until("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof HammerGame);
            game = (HammerGame) MIDletBridge.getCurrentMIDlet();
            until("the menu with a dialog", () -> game.host != null && game.host.currentScene instanceof MenuScreen
                    && game.host.hasLayer());
        }
        return game;
    }

    static void until(String what, BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Presses and releases a key on the canvas, once input is open. */
    static void key(int code) {
        until("input", () -> !game.host.inputBlocked);
        game.host.keyPressed(code);
        game.host.keyReleased(code);
    }

    /** Taps the canvas at (x, y), once input is open. */
    static void tap(int x, int y) {
        until("input", () -> !game.host.inputBlocked);
        game.host.pointerPressed(x, y);
        game.host.pointerReleased(x, y);
    }

    /** Runs work on a thread of its own, as the platform would, and waits for it. */
    static void onThread(Runnable work) throws InterruptedException {
        final Thread thread = new Thread(work);
        thread.start();
        thread.join(15000);
    }

    /** Opens the first level on a fresh save changed by setup, and plays it past "Zagraj". */
    static GameWorld enterLevel(Runnable setup) throws InterruptedException {
        start();
        if (game.host.hasLayer()) {
            onThread(() -> game.resetGame());
        }
        game.saveData.reset();
        setup.run();
        game.saveData.slots[0] = 10;
        onThread(() -> game.showScreen(101));
        until("1010", () -> layer() != null && layer().messageId == 1010);
        key(-4); // "Zagraj"
        until("Zagraj", () -> layer().getSelected() == 1);
        key(-5);
        until("1010 closed", () -> !game.host.hasLayer());
        return (GameWorld) game.host.currentScene;
    }

    /** A private field, read as the screens keep it. */
    static Object field(Class type, String name, Object owner) {
        try {
            final Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The dialog shown over the screen, or null. */
    static Action layer() {
        return (Action) field(GameView.class, "activeLayer", game.host);
    }

    /** The text of a dialog. */
    static String text(Action dialog) {
        final StringBuffer text = new StringBuffer();
        final BaseScreen[] children = (BaseScreen[]) field(Action.class, "children", dialog);
        final String[] lines = (String[]) field(TextBlock.class, "lines", children[0]);
        for (int i = 0; i < lines.length; i++) {
            text.append(i == 0 ? "" : " ").append(lines[i].trim());
        }
        return text.toString();
    }

    /** A record as the game last wrote it, or null while a write is under way. */
    static byte[] record(String store, int id) {
        try {
            final RecordStore records = RecordStore.openRecordStore(store, false);
            try {
                return records.getRecord(id);
            } finally {
                records.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** The save data as the game writes it. */
    static byte[] bytes(GameState state) {
        final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        state.write(out);
        return out.toByteArray();
    }

    /** Waits until the record holds the bytes. */
    static void untilSaved(int id, byte[] bytes) {
        until("record " + id, () -> java.util.Arrays.equals(bytes, record("TWLSv", id)));
    }
}
