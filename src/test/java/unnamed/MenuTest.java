/*
 * Checks the first start, the 3001 sound question, the menu rows and the save written on exit, in
 * name order on the one shared MIDlet. a_ expects the MIDlet as it has just started, with 3001
 * preselecting index 0; the later tests show the menu again so 3001 is asked anew, and answer it
 * before tapping rows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import pl.calmetix.trzepwleb.HammerGame;

/** The start, the menu and the save, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Only valid while the current scene is a MenuScreen.
     */
    private static MenuScreen menu(HammerGame game) {
        return (MenuScreen) game.host.currentScene;
    }

    /** Shows the menu anew, so that 3001 is asked again. */
    private static void reopenMenu(HammerGame game) throws InterruptedException {
        // Clearing soundAsked makes showScreen(3) raise 3001 again; the wait also needs the menu's
        // dialog and a layer.
        game.soundAsked = false;
        Harness.onThread(() -> game.showScreen(3));
        Harness.until("3001", () -> game.host.currentScene instanceof MenuScreen && menu(game).dialog != null
                && game.host.hasLayer());
    }

    /** Shows the menu anew and answers 3001, so that the rows take input. */
    private static void reopenMenuAndAnswer(HammerGame game) throws InterruptedException {
        reopenMenu(game);
        Harness.key(-5);
        Harness.until("3001 closed", () -> !game.host.hasLayer());
    }

    @Test
    public void a_startShowsTheMenuWithTheSoundQuestion() {
        final HammerGame game = Harness.start();
        assertEquals(3, game.activeScreen);
        assertEquals(3001, menu(game).dialog.messageId);
        assertEquals(0, menu(game).dialog.getSelected());
    }

    @Test
    public void b_eachAnswerToTheSoundQuestionIsStoredAndPreselectedNextTime() throws Exception {
        final HammerGame game = Harness.start();
        Harness.key(-4); // "Nie"
        // -4 moves to index 1, "Nie"; confirming stores soundOn false and marks the question
        // asked.
        Harness.until("the answer shown", () -> menu(game).dialog.getSelected() == 1);
        Harness.key(-5);
        Harness.until("3001 closed", () -> !game.host.hasLayer());
        assertFalse(game.saveData.soundOn);
        assertTrue(game.soundAsked);

        reopenMenu(game);
        // The stored answer is preselected, so 3001 now opens on index 1.
        assertEquals(1, menu(game).dialog.getSelected());
        Harness.key(-3); // "Tak"
        Harness.until("the answer shown", () -> menu(game).dialog.getSelected() == 0);
        Harness.key(-5);
        Harness.until("3001 closed", () -> !game.host.hasLayer());
        assertTrue(game.saveData.soundOn);
    }

    @Test
    public void d_playOpensTheMap() throws Exception {
        final HammerGame game = Harness.start();
        reopenMenuAndAnswer(game);
        // Rows start at y 267 and are 62 pixels apart, and +20 lands inside a row, so row 0 is y
        // 287 and row 2 is y 411.
        Harness.tap(180, 267 + 20); // row 0, "GRAJ"
        Harness.until("the map", () -> game.host.currentScene instanceof MapScreen);
        assertEquals(102, game.activeScreen);
    }

    @Test
    public void e_exitWritesTheSave() throws Exception {
        final HammerGame game = Harness.start();
        reopenMenuAndAnswer(game);
        // 777 marks the save, so record 1 can only match once exit has written it.
        game.saveData.score = 777;
        Harness.tap(180, 267 + 2 * 62 + 20); // row 2, "Wyjście"
        Harness.untilSaved(1, Harness.bytes(game.saveData));
    }
}
