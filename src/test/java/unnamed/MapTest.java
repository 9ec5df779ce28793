/*
 * Opens the map on a fresh or altered save and checks the dialogs it raises, the level chosen and
 * what is written to the TWLSv record store. openMap resets the game and the save before each map
 * test, so b_ to e_ don't rely on each other; f_ restarts the MIDlet inside the emulator and
 * compares the reloaded save byte for byte. Waits go on MapScreen's phase field, read by
 * reflection, and on the game's pendingDialog.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import pl.calmetix.trzepwleb.HammerGame;

/** The map's jobs and the saved progress. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    private static HammerGame game;

    /**
     * Returns -1 while the current scene is not a MapScreen, so a wait on a phase never matches
     * another screen.
     */
    private static int phase() {
        try {
            final Field phase = MapScreen.class.getDeclaredField("phase");
            phase.setAccessible(true);
            return game.host.currentScene instanceof MapScreen ? phase.getByte(game.host.currentScene) : -1;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the map anew on a fresh save changed by setup, and waits until it takes input. */
    private static void openMap(Runnable setup) throws InterruptedException {
        game = Harness.start();
        // A dialog left by an earlier test is closed first through resetGame, on a thread of its
        // own as the platform would call it.
        if (game.host.hasLayer()) {
            Harness.onThread(() -> game.resetGame());
        }
        game.saveData.reset();
        setup.run();
        Harness.onThread(() -> game.showScreen(102));
        // Phase 13 is the intro state openMap waits for before keys are sent.
        Harness.until("the map's intro", () -> phase() == 13);
    }

    private static short dialogShown() {
        // Both a shown layer and a set pendingDialog are needed before its messageId is read.
        Harness.until("a dialog", () -> game.host.hasLayer() && game.pendingDialog != null);
        return (short) game.pendingDialog.messageId;
    }

    @Test
    public void b_outOfReachLevelRaises2030WithItsNumbers() throws Exception {
        openMap(() -> { });
        Harness.key(-7); // next: level 2, which needs level 1 won first
        Harness.key(-5);
        assertEquals(2030, dialogShown());
        // selectedLevel and selectedStage count from 0, so level 2 of the first stage is 1 and 0.
        assertEquals(1, game.selectedLevel);
        assertEquals(0, game.selectedStage);
        final String text = Harness.text(game.pendingDialog);
        assertTrue(text, text.contains("Wybrana plansza: 2") && text.contains("zwyciężyć w 1 planszy"));
    }

    @Test
    public void c_completedStageRaises2040AndGoingBackGivesThatAutosave() throws Exception {
        openMap(() -> {
            // Slots 0 to 4 at 31 with selected 4 put the cursor on level 6, so confirming it
            // raises 2040 for finished stage 0.
            for (int i = 0; i < 5; i++) {
                game.saveData.slots[i] = 31;
            }
            game.saveData.selected = 4;
        });
        Harness.key(-5); // the cursor waits on level 6, in the next stage
        assertEquals(2040, dialogShown());
        assertEquals(0, game.finishedStage);
        assertEquals(4, game.saveData.selectedItem);
        final byte[] autosave = Harness.bytes(game.saveData);
        // Record 2 must come to hold the save exactly as it was when 2040 was raised.
        Harness.untilSaved(2, autosave);
        Harness.onThread(() -> game.resetGame()); // closes 2040
        // Score 999 changes the save, so restoring the autosave through 2012 can be seen.
        game.saveData.score = 999;
        Harness.onThread(() -> game.showDialog((short) 2012));
        Harness.key(-4);
        Harness.until("Cofnij do 6.", () -> game.pendingDialog.getSelected() == 1);
        Harness.key(-5);
        Harness.until("the autosave", () -> java.util.Arrays.equals(autosave, Harness.bytes(game.saveData)));
        assertArrayEquals(autosave, Harness.record("TWLSv", 2));
    }

    @Test
    public void d_resetThroughTheExtraPointAnd1002() throws Exception {
        openMap(() -> {
            game.saveData.score = 500;
            game.saveData.health = 4;
        });
        // Drag the balloon from level 1 onto the extra point beside level 28.
        Harness.until("input", () -> !game.host.inputBlocked);
        // Press on the balloon, a 10-pixel drag to start dragging, then a move to (306, 295) and a
        // release there.
        game.host.pointerPressed(203, 178);
        game.host.pointerDragged(203, 188);
        game.host.pointerDragged(306, 295);
        game.host.pointerReleased(306, 295);
        assertEquals(2000, dialogShown());
        Harness.key(-5); // "Resetuj grę"
        Harness.until("1002", () -> game.pendingDialog != null && game.pendingDialog.messageId == 1002);
        Harness.key(-4);
        Harness.until("Tak", () -> game.pendingDialog.getSelected() == 1);
        Harness.key(-5);
        // Confirming "Tak" on 1002 must give score 0 and 3 hearts, and record 1 must then equal a
        // new GameState written out.
        Harness.until("the fresh save", () -> game.saveData.score == 0 && game.saveData.health == 3);
        Harness.untilSaved(1, Harness.bytes(new GameState()));
    }

    @Test
    public void e_startingAReachableLevelOpensTheGame() throws Exception {
        openMap(() -> { });
        Harness.key(-7); // level 2
        // -7 then -6 brings the cursor back to level 1 through the map's own keys.
        Harness.key(-6); // back to level 1, the next to win
        Harness.key(-5);
        Harness.until("the game screen", () -> game.activeScreen == 101 && game.host.currentScene instanceof GameWorld);
        assertEquals(0, game.saveData.selected);
        // 10 in slot 0 is the same value Harness.enterLevel sets before it opens level 1.
        assertEquals(10, game.saveData.slots[0]);
    }

    @Test
    public void f_progressReadAfterARestartEqualsWhatWasSaved() throws Exception {
        game = Harness.start();
        game.saveData.slots[0] = 31;
        game.saveData.slots[1] = 32;
        game.saveData.selected = 2;
        game.saveData.health = 2;
        game.saveData.score = -12345;
        // Writes the progress, including a negative score, before the snapshot is taken.
        game.saveProgress();
        final byte[] saved = Harness.bytes(game.saveData);

        // Destroys the MIDlet and starts a new instance in the same emulator; Harness runs RMS in
        // memory, so the store outlives the instance but not the JVM.
        MIDletBridge.getMIDletAccess(game).destroyApp(true);
        MIDletBridge.notifyDestroyed();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        final HammerGame old = game;
        Harness.until("the second start", () -> MIDletBridge.getCurrentMIDlet() != old
                && ((HammerGame) MIDletBridge.getCurrentMIDlet()).activeScreen == 3);
        game = (HammerGame) MIDletBridge.getCurrentMIDlet();
        assertNotSame(old, game);
        // The new instance must read the same bytes, keep the negative score and answer isHazard
        // true for index 1.
        assertArrayEquals(saved, Harness.bytes(game.saveData));
        assertEquals(-12345, game.saveData.score);
        assertTrue(game.saveData.isHazard((byte) 1));
    }
}
