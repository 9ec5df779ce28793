/*
 * Plays the first level with the canvas's loop stopped, so each test feeds frames at a clock it
 * advances itself and then checks holes, stats, the save and raised dialogs. enterLevel starts a
 * fresh save and passes the start dialog, takeTheClock stops the canvas and runs past the
 * countdown, run renders 30 ms frames onto an off-screen image, and the After method hands the
 * clock back. f_ and g_ leave the canvas running and instead check the pause dialog and what
 * happens after the MIDlet is paused and resumed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import pl.calmetix.trzepwleb.HammerGame;

/** A level on the game screen, with its clock driven by the test. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    private static HammerGame game;
    /**
     * The level entered last; takeTheClock, run and notes all act on it.
     */
    private static GameWorld world;
    /**
     * Game time of the last rendered frame, advanced only by run and by e_'s jump.
     */
    private static long time;
    /**
     * Non-null only while a test holds the clock; the After method uses it as that flag.
     */
    private static Graphics graphics;

    private static void enterLevel(Runnable setup) throws InterruptedException {
        world = Harness.enterLevel(setup);
        game = Harness.game;
    }

    /** Stops the canvas, so that the test drives the level's clock, past the countdown. */
    private static void takeTheClock() {
        // Hiding the canvas stops its loop; the level is then resumed by hand so render keeps
        // advancing it.
        game.host.hideNotify();
        Harness.until("the canvas stopped", () -> world.isPaused());
        world.resume();
        // The test's clock starts from the game's own time, so the first frame follows the last
        // one the canvas drew.
        time = game.gameTime();
        // Same size as the headless device Harness starts.
        graphics = Image.createImage(360, 640).getGraphics();
        // 1600 ms runs 54 frames, 1620 ms of game time.
        run(1600);
    }

    /** Hands the clock back to the canvas, if the test took it. */
    @After
    public void giveTheClockBack() {
        // Tests that never took the clock, such as f_ and g_, leave the canvas alone.
        if (graphics == null) {
            return;
        }
        graphics = null;
        // Reverses takeTheClock: the level is paused again and the canvas shown, so its own loop
        // drives the level.
        world.pause();
        game.host.showNotify();
        // A dialog the level raised while the test held the clock becomes a layer only once the
        // canvas runs; waiting for it keeps the next test from starting before that.
        Harness.until("the raised dialog shown", () -> !Boolean.TRUE.equals(game.dialogShown) || Harness.layer() == game.currentDialog);
    }

    private static void run(int ms) {
        // Steps of 30 ms until ms is reached or passed: run(30) is one frame, run(600) twenty,
        // run(1600) fifty-four.
        for (int t = 0; t < ms; t += 30) {
            world.render(time += 30, graphics);
        }
    }

    private static Note[] notes() {
        return (Note[]) Harness.field(GameWorld.class, "notes", world);
    }

    /**
     * Scans the nine holes from 8 down, so the highest-numbered empty hole is taken; fails when
     * all are full.
     */
    private static int emptyLane() {
        for (int lane = 8; lane >= 0; lane--) {
            if (notes()[lane] == null) {
                return lane;
            }
        }
        throw new AssertionError("no empty hole");
    }

    /** Picks an empty hole with its key, and waits until the level has it. */
    private static void hitAnEmptyHole() {
        final int lane = emptyLane();
        // 49 is the MIDP code of key '1', so lanes 0 to 8 map to keys 1 to 9.
        Harness.key(49 + lane);
        // tapLane is set on the canvas's thread, so waiting for it proves the key reached the
        // level before any frame runs.
        Harness.until("the key", () -> ((Byte) Harness.field(GameWorld.class, "tapLane", world)).byteValue() == lane);
    }

    private static short dialogRaised() {
        // dialogShown is a Boolean object; comparing through Boolean.TRUE.equals also treats null
        // as not shown.
        Harness.until("a dialog", () -> Boolean.TRUE.equals(game.dialogShown) && game.currentDialog != null);
        return (short) game.currentDialog.messageId;
    }

    @Test
    public void a_aQueuedScriptActionPutsItsNoteInAHole() throws Exception {
        enterLevel(() -> { });
        takeTheClock();
        final int before = world.stats.notesShown;
        // Script action 3 must place a note of type 3 in some hole within one frame, empty the
        // queue and count one more note shown.
        world.queuedActions.addElement(new Byte((byte) 3));
        run(30);
        assertTrue(world.queuedActions.isEmpty());
        boolean found = false;
        for (int lane = 0; lane < 9; lane++) {
            found |= notes()[lane] != null && notes()[lane].type == 3;
        }
        assertTrue(found);
        assertEquals(before + 1, world.stats.notesShown);
    }

    @Test
    public void b_aTappedHoleWithAMoleTakesTheHit() throws Exception {
        enterLevel(() -> { });
        takeTheClock();
        // Records which holes are full before action 0, so the hole it fills can be found after
        // one frame; if several fill, the highest is used.
        final int[] lanes = new int[9];
        for (int lane = 0; lane < 9; lane++) {
            lanes[lane] = notes()[lane] == null ? 0 : 1;
        }
        world.queuedActions.addElement(new Byte((byte) 0));
        run(30);
        int lane = -1;
        for (int i = 0; i < 9; i++) {
            if (lanes[i] == 0 && notes()[i] != null) {
                lane = i;
            }
        }
        final Note mole = notes()[lane];
        final int captured = world.stats.animalsHit;
        final int health = game.saveData.health;
        // Taps 30 pixels above the hole's lip at its centre, with a press and a release as a touch
        // screen sends them.
        game.host.pointerPressed(world.laneCenter((byte) lane), world.lipY((byte) lane) - 30);
        game.host.pointerReleased(world.laneCenter((byte) lane), world.lipY((byte) lane) - 30);
        final int tapped = lane;
        Harness.until("the tap", () -> ((Byte) Harness.field(GameWorld.class, "tapLane", world)).byteValue() == tapped);
        run(600);
        // After 600 ms the mole is replaced, one more animal is counted and no heart is lost.
        assertTrue(notes()[lane] != mole);
        assertEquals(captured + 1, world.stats.animalsHit);
        assertEquals(health, game.saveData.health);
    }

    @Test
    public void c_theBombKeyHitsTheMoleOutAndUsesABomb() throws Exception {
        // Two bombs, so that a count of 1 afterwards shows exactly one was spent.
        enterLevel(() -> game.saveData.bombs = 2);
        takeTheClock();
        world.queuedActions.addElement(new Byte((byte) 0));
        run(30);
        final int captured = world.stats.animalsHit;
        Harness.key(48); // '0', MOC2
        // powerRequest of 1 shows the level got the key; the 600 ms that follow let the bomb hit
        // the mole from action 0.
        Harness.until("the key", () -> ((Byte) Harness.field(GameWorld.class, "powerRequest", world)).byteValue() == 1);
        run(600);
        assertEquals(1, game.saveData.bombs);
        assertEquals(captured + 1, world.stats.animalsHit);
    }

    @Test
    public void d_anEmptyHoleCostsTheLastHeartAndRaises1021() throws Exception {
        // One heart left, so a single miss on an empty hole ends at 0 hearts and dialog 1021.
        enterLevel(() -> game.saveData.health = 1);
        takeTheClock();
        hitAnEmptyHole();
        run(300);
        assertEquals(0, game.saveData.health);
        assertEquals(1021, dialogRaised());
    }

    @Test
    public void e_timeUpWithHeartsLeftStoresAMedalAndRaises1020() throws Exception {
        enterLevel(() -> { });
        takeTheClock();
        final int score = game.saveData.score;
        // One frame jumps the clock past the level's duration, read from its private field; the
        // next frame lets the level finish.
        world.render(time += ((Integer) Harness.field(GameWorld.class, "duration", world)).intValue() + 1, graphics);
        run(30);
        final byte medal = game.saveData.slots[0];
        // Slot 0, set to 10 by Harness.enterLevel, must now hold a medal from 21 to 24, and the
        // score grows by MapUtil.getDelayFor of that medal.
        assertTrue("medal " + medal, medal >= 21 && medal <= 24);
        assertEquals(score + MapUtil.getDelayFor(medal, (byte) 0), game.saveData.score);
        assertEquals(1020, dialogRaised());
    }

    @Test
    public void f_thePauseMenusBackToTheMapOpensTheMap() throws Exception {
        enterLevel(() -> { });
        // With the canvas running, key -7 opens pause dialog 1003; each -4 moves the selection one
        // on, from 1 to 2 at "Wróć do mapy", and -5 confirms it.
        Harness.key(-7);
        Harness.until("1003", () -> Harness.layer() != null && Harness.layer().messageId == 1003);
        Harness.key(-4);
        Harness.until("Powtórz", () -> Integer.valueOf(1).equals(Harness.field(Action.class, "selected", Harness.layer())));
        Harness.key(-4); // "Wróć do mapy"
        Harness.until("Wróć do mapy", () -> Harness.layer().getSelected() == 2);
        Harness.key(-5);
        Harness.until("the map", () -> game.activeScreen == 102 && game.host.currentScene instanceof MapScreen);
    }

    /** Pauses and resumes the MIDlet as MicroEmulator does when its window is minimised and restored. */
    private static void pauseAndResume() throws InterruptedException {
        // pauseApp and startApp run on another thread, as the emulator calls them; the join and
        // the isAlive check fail the test if they block for more than 5 seconds.
        final Thread platform = new Thread(() -> {
            MIDletBridge.getMIDletAccess(game).pauseApp();
            try {
                MIDletBridge.getMIDletAccess(game).startApp();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        platform.start();
        platform.join(5000);
        assertFalse(platform.isAlive());
    }

    @Test
    public void g_afterAPauseAndAResumeTheLevelAndTheMapTakeInput() throws Exception {
        enterLevel(() -> { });
        pauseAndResume();
        // After the resume the level shows pause dialog 1003 and is itself paused.
        Harness.until("1003", () -> Harness.layer() != null && Harness.layer().messageId == 1003);
        assertTrue(world.isPaused());
        Harness.key(-3); // "Wznów grę"
        Harness.until("Wznów grę", () -> Harness.layer().getSelected() == 4);
        Harness.key(-5);
        Harness.until("the level going on", () -> !game.host.hasLayer() && !world.isPaused());
        // Holding the host's monitor, the test sends hideNotify, waits until a thread whose top
        // frame is in GameView is BLOCKED on that monitor, then sends showNotify; both land before
        // the loop gets the lock, and the level must still go on.
        synchronized (game.host) { // a hide and a show that come before the loop waits
            game.host.hideNotify();
            Harness.until("the loop at its wait", () -> Thread.getAllStackTraces().entrySet().stream().anyMatch(
                    e -> e.getKey().getState() == Thread.State.BLOCKED && e.getValue().length > 0
                            && "unnamed.GameView".equals(e.getValue()[0].getClassName())));
            game.host.showNotify();
        }
        Harness.until("the level drawn again", () -> !world.isPaused());

        // showScreen runs off the test thread as a platform call would; phase 13 is the map's
        // intro, after which it takes keys.
        Harness.onThread(() -> game.showScreen(102));
        Harness.until("the map's intro", () -> game.host.currentScene instanceof MapScreen
                && Byte.valueOf((byte) 13).equals(Harness.field(MapScreen.class, "phase", game.host.currentScene)));
        pauseAndResume();
        // After another pause and resume the map must still move its cursor, here to index 1.
        Harness.key(-7); // next: level 2
        Harness.until("the cursor on level 2",
                () -> Byte.valueOf((byte) 1).equals(Harness.field(MapScreen.class, "cursor", game.host.currentScene)));
    }
}
