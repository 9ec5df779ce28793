/*
 * Drives the game catalogue through the real MIDlet with taps, keys and the phone number box, and
 * checks the screen, the selection, the dialogs and the SMS body sent. The tests run in name order
 * and share the static game and the catalogue's state: a_ starts the MIDlet and answers 3001, b_
 * expects the catalogue to be open again, c_ orders the game that b_ selected, and d_ begins where
 * c_ closed its result. Private fields of the catalogue are read by reflection through Harness.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import pl.calmetix.trzepwleb.HammerGame;

/** The game catalogue "Super gierki!". */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CatalogueTest {
    /**
     * Set by a_ only; the later tests in this class reuse it.
     */
    private static HammerGame game;

    /**
     * Reads a private field of the current scene as a GameListScreen, so it only works while the
     * catalogue is showing.
     */
    private static Object list(String field) {
        return Harness.field(GameListScreen.class, field, game.host.currentScene);
    }

    /**
     * Waits for input to open as well, so the messageId returned belongs to a dialog that can take
     * the next key.
     */
    private static short dialogShown() {
        Harness.until("a dialog", () -> Harness.layer() != null && !game.host.inputBlocked);
        return (short) Harness.layer().messageId;
    }

    /**
     * Menu rows start at y 267 and are 62 pixels apart, so y 349 lands 20 pixels into row 1.
     */
    private static void openCatalogue() {
        Harness.tap(180, 267 + 62 + 20); // row 1, "Super gierki!"
        Harness.until("the catalogue", () -> game.host.currentScene instanceof GameListScreen && game.activeScreen == 4);
    }

    /** Waits for the phone number box, and no dialog behind it, types the number and confirms it. */
    private static void enterNumber(String number) {
        // The catalogue's own dialog must be gone first, so that the command below acts on the box
        // alone.
        Harness.until("the number box", () -> game.host.textBox != null && game.host.display.getCurrent() == game.host.textBox
                && list("dialog") == null);
        final TextBox box = game.host.textBox;
        box.setString(number);
        // Sends the primary command as the platform would when the user confirms the box.
        game.host.commandAction(game.host.primaryCommand, box);
    }

    @Test
    public void a_menuRowOneOpensTheCatalogueAndBackReturns() {
        game = Harness.start();
        Harness.key(-5); // answers 3001
        Harness.until("3001 closed", () -> !game.host.hasLayer());
        openCatalogue();
        Harness.key(-7);
        Harness.until("the menu", () -> game.host.currentScene instanceof MenuScreen);
        assertEquals(3, game.activeScreen);
    }

    @Test
    public void b_aTapOpensTheDetailOfTheTappedGame() {
        openCatalogue();
        // Game rows start at y 45 and are 100 pixels apart, so y 295 is 50 pixels into the third
        // row, index 2.
        Harness.tap(180, 45 + 2 * 100 + 50); // the third game
        Harness.until("the detail", () -> Boolean.TRUE.equals(list("detailMode")));
        assertEquals(2, ((Integer) list("selectedIndex")).intValue());
    }

    @Test
    public void c_anInvalidNumberShowsTheNoticeAndAValidOneReachesTheSender() {
        // Installed for this test only and removed in the finally block, so d_ runs without it.
        final PaidSms sms = PaidSms.install(0);
        try {
            Harness.key(-5); // the order dialog
            assertEquals(1, dialogShown());
            Harness.key(-4); // "Wyślij prezent"
            Harness.until("Wyślij prezent", () -> Harness.layer().getSelected() == 1);
            Harness.key(-5);
            Harness.until("the number box", () -> game.host.display.getCurrent() == game.host.textBox);
            assertEquals("", game.host.textBox.getString());
            // Five digits, not the nine the notice asks for, so dialog 2 is expected instead of a
            // send.
            enterNumber("12345");
            assertEquals(2, dialogShown());
            assertTrue(Harness.text(Harness.layer()).startsWith("Podaj poprawny, 9-cio cyfrowy"));
            Harness.key(-5);
            Harness.until("the box again, holding what was typed", () -> game.host.display.getCurrent() == game.host.textBox
                    && "12345".equals(game.host.textBox.getString()));
            enterNumber("600100200");
            Harness.until("the gift sent", () -> sms.bodies.size() == 1);
            final String[] codes = (String[]) list("gameCodes");
            // The body is "+48", the nine digits, then the code of game index 2, the one b_
            // selected.
            assertEquals("+48600100200:J2MEORDER#" + codes[2] + "#TRZEP", sms.bodies.elementAt(0));
            Harness.until("the result", () -> Harness.layer() != null && Harness.layer().messageId == 3);
            Harness.key(-5);
            Harness.until("the result closed", () -> !game.host.hasLayer());
        } finally {
            sms.remove();
        }
    }

    @Test
    public void d_anOrderAnswersWithTheFailureDialogThroughTheUnpaidStandIn() {
        Harness.key(-5); // the order dialog
        assertEquals(1, dialogShown());
        Harness.key(-5); // "Zamów sobie"
        // Confirming the first option leads to the question held in ResourceLoader's retryDialog
        // field; answering "Nie" then ends the order with dialog 3 and the failure text.
        Harness.until("the retry question",
                () -> Harness.layer() != null && Harness.layer() == Harness.field(ResourceLoader.class, "retryDialog", game));
        Harness.key(-4); // "Nie"
        Harness.until("Nie", () -> Harness.layer().getSelected() == 1);
        Harness.key(-5);
        Harness.until("the result", () -> Harness.layer() != null && Harness.layer().messageId == 3);
        assertEquals("Nie udało się zamówić :(", Harness.text(Harness.layer()));
    }
}
