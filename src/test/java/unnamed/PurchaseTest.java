/*
 * Plays the paid offers through key presses on the running game: the map with no hearts (dialog
 * 2010) and a heart inside a level (dialog 1073). Tests run in name order and share the static
 * game. Tests a and c install no PaidSms, expect the retry question after "OK", and answer "Nie"
 * to get the offer back with nothing granted. Test b lets one send fail and retries with "Tak",
 * and test d lets the first send go through; both check what is granted and saved, and both
 * unregister PaidSms in finally.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import pl.calmetix.trzepwleb.HammerGame;

/** Paid answers go out as premium SMS; the stand-in answers unpaid. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {
    /**
     * Replaced by each setup helper, since buyAHeartInALevel rereads it from Harness.game after
     * entering the level.
     */
    private static HammerGame game;

    /** The map with no hearts, which offers 2010 when it opens. */
    private static void openMapWithoutHearts() throws InterruptedException {
        game = Harness.start();
        // A dialog layer left by an earlier test is cleared on the game thread before the state is
        // reset.
        if (game.host.hasLayer()) {
            Harness.onThread(() -> game.resetGame());
        }
        game.saveData.reset();
        // With no health left, opening the map raises offer 2010, which the wait below requires.
        game.saveData.health = 0;
        Harness.onThread(() -> game.showScreen(102));
        // Requires the top layer to be the game's pending dialog, not only some dialog with the
        // same id.
        Harness.until("2010", () -> Harness.layer() != null && Harness.layer() == game.pendingDialog && Harness.layer().messageId == 2010);
    }

    /** Answers "OK" on the offer and waits for the retry question of the failed send. */
    private static Action buyAndFail() {
        // Key -5 confirms the selected answer; the retry dialog is read from ResourceLoader's
        // retryDialog field and returned so callers can compare against it.
        Harness.key(-5);
        Harness.until("the retry question", () -> Harness.layer() != null && Harness.layer() == Harness.field(ResourceLoader.class, "retryDialog", game));
        return Harness.layer();
    }

    @Test
    public void a_unpaidOnTheMapOffersTheDialogAgainAndGrantsNothing() throws Exception {
        openMapWithoutHearts();
        final Action retry = buyAndFail();
        Harness.key(-4); // "Nie"
        // Confirming before the selection reaches index 1 would answer with the default choice
        // instead of "Nie".
        Harness.until("Nie", () -> retry.getSelected() == 1);
        Harness.key(-5);
        // The layer must differ from retry, so a still-open retry dialog cannot pass as the new
        // offer.
        Harness.until("2010 again", () -> Harness.layer() != null && Harness.layer() != retry && Harness.layer().messageId == 2010);
        assertEquals(0, game.saveData.health);
        assertEquals(0, game.saveData.slots[0]);
    }

    @Test
    public void b_retryOnTheMapSendsAgainAndThePaidEventIsGrantedAndSaved() throws Exception {
        // One failure: the send made by buyAndFail throws, and the retry after "Tak" is recorded,
        // so exactly one body is expected.
        final PaidSms sms = PaidSms.install(1);
        try {
            openMapWithoutHearts();
            buyAndFail();
            Harness.key(-5); // "Tak"
            Harness.until("the hearts", () -> game.saveData.health == 2 && !game.host.hasLayer());
            assertEquals(1, sms.bodies.size());
            assertTrue(((String) sms.bodies.elementAt(0)).startsWith("J2ME#TRZEP#ZEROHEARTS"));
            // The granted event also sets the first slot to 40.
            assertEquals(40, game.saveData.slots[0]);
            // Waits until save record 1 holds the same bytes as the serialized save data.
            Harness.untilSaved(1, Harness.bytes(game.saveData));
        } finally {
            // Unregistering in finally means test c, which relies on a failed send, never sees
            // this connection.
            sms.remove();
        }
    }

    /** Raises the offer of a heart in a level, as a note does, and answers "OK". */
    private static void buyAHeartInALevel() throws InterruptedException {
        final GameWorld world = Harness.enterLevel(() -> game.saveData.health = 2);
        game = Harness.game;
        // Queued on the world as a note would queue it; the wait requires message 1073 on the top
        // layer.
        world.queueDialog((short) 1073);
        Harness.until("1073", () -> Harness.layer() != null && Harness.layer().messageId == 1073);
    }

    @Test
    public void c_unpaidInALevelOffersTheDialogAgainAndGrantsNothing() throws Exception {
        buyAHeartInALevel();
        // The health set on entering the level, so the test checks that it does not change.
        final int health = game.saveData.health;
        final Action retry = buyAndFail();
        Harness.key(-4); // "Nie"
        Harness.until("Nie", () -> retry.getSelected() == 1);
        Harness.key(-5);
        Harness.until("1073 again", () -> Harness.layer() != null && Harness.layer() != retry && Harness.layer().messageId == 1073);
        assertEquals(health, game.saveData.health);
    }

    @Test
    public void d_aPaidEventInALevelIsGrantedAndSaved() throws Exception {
        // No failures, so the first send succeeds and no retry question appears.
        final PaidSms sms = PaidSms.install(0);
        try {
            buyAHeartInALevel();
            final int health = game.saveData.health;
            Harness.key(-5); // "OK"
            Harness.until("the heart", () -> game.saveData.health == health + 1 && !game.host.hasLayer());
            assertTrue(((String) sms.bodies.elementAt(0)).startsWith("J2ME#TRZEP#HEART#GAME"));
            Harness.until("the heart saved", () -> {
                // Parses record 1 of store "TWLSv" on each poll; while there is no record, a fresh
                // GameState is compared instead.
                final byte[] record = Harness.record("TWLSv", 1);
                final GameState saved = new GameState();
                if (record != null) {
                    saved.read(new ByteArrayInputStream(record));
                }
                return saved.health == health + 1;
            });
        } finally {
            sms.remove();
        }
    }
}
