/*
 * Checks the rules the screens rely on, each with direct calls: the Polish plural of hearts, medal
 * rewards and the next medal, slot codes in the save, and phone number checks. start runs
 * Harness.start once before any test, and each test then calls static methods or uses a fresh
 * GameState.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import pl.calmetix.trzepwleb.HammerGame;

/** The rules the screens rest on: plurals, medals, the save's slot codes and phone numbers. */
public class RulesTest {
    @BeforeClass
    public static void start() {
        Harness.start();
    }

    @Test
    public void heartsTakeTheirPolishPlural() {
        // The whole word is returned: 1 is singular, 3 and 22 take "serduszka", and 5, 12 and 25
        // take "serduszek", so 12 follows the teen rule rather than its last digit.
        assertEquals("serduszko", HammerGame.pluralSuffix(1));
        assertEquals("serduszka", HammerGame.pluralSuffix(3));
        assertEquals("serduszek", HammerGame.pluralSuffix(5));
        assertEquals("serduszek", HammerGame.pluralSuffix(12));
        assertEquals("serduszka", HammerGame.pluralSuffix(22));
        assertEquals("serduszek", HammerGame.pluralSuffix(25));
    }

    @Test
    public void aBetterMedalPaysMoreAndLeadsToTheNextOne() {
        final byte level = 7;
        // Using code 31 at level 7 as the base: code 30 pays twice that, code 22 a third, code 33
        // a fifth with integer division, and code 24 exactly 1.
        final int gold = MapUtil.getDelayFor((byte) 31, level);
        assertEquals(2 * gold, MapUtil.getDelayFor((byte) 30, level));
        assertEquals(gold / 3, MapUtil.getDelayFor((byte) 22, level));
        assertEquals(gold / 5, MapUtil.getDelayFor((byte) 33, level));
        assertEquals(1, MapUtil.getDelayFor((byte) 24, level));
        // Following codes: 21 leads to 30, 23 to 31, and 30 to 32.
        assertEquals(30, MapUtil.getNextStance((byte) 21));
        assertEquals(31, MapUtil.getNextStance((byte) 23));
        assertEquals(32, MapUtil.getNextStance((byte) 30));
    }

    @Test
    public void slotCodesTellWonLevelsAndPendingOffers() {
        final GameState state = new GameState();
        state.slots[0] = 22; // won silver, a better medal still on offer
        state.slots[1] = 31;
        state.slots[2] = 10; // selected, not won
        // Code 22 counts as hazard and passable, 31 as hazard but not passable, and 10 not as
        // hazard.
        assertTrue(state.isHazard((byte) 0) && state.isPassable((byte) 0));
        assertTrue(state.isHazard((byte) 1) && !state.isPassable((byte) 1));
        assertFalse(state.isHazard((byte) 2));
        assertEquals(32, GameState.tileToFrame((byte) 22));
        // Not clear while slot 2 holds 10; after slots 2 to 4 are set to 33, row 0 counts as
        // clear.
        assertFalse(state.isRowClear((byte) 0));
        state.slots[2] = state.slots[3] = state.slots[4] = 33;
        assertTrue(state.isRowClear((byte) 0));
    }

    @Test
    public void aPhoneNumberIsNineDigitsOptionallyAfterPlus48() {
        // Accepts nine digits, optionally after "+48"; a "+49" prefix, eight digits, or a letter
        // among the digits is rejected.
        assertTrue(ResourceLoader.isValidPhone("600100200"));
        assertTrue(ResourceLoader.isValidPhone("+48600100200"));
        assertFalse(ResourceLoader.isValidPhone("+49600100200"));
        assertFalse(ResourceLoader.isValidPhone("60010020"));
        assertFalse(ResourceLoader.isValidPhone("60010020a"));
    }
}
