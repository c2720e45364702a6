import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Mini-game 5 (job 10): a new career, the hub, the property map and the unit screen. One game
 * start for the class, so the tests run in name order, each going on from where the last stopped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PropertyTest {
    /**
     * Map object ids, as pick walks mapObjects.
     */
    static final int BEDSIT = 10, FLAT = 11;

    @Test
    public void a_newCareerShowsTheHub() {
        // Test a starts the game, and every later test goes on from the screen the one before
        // left.
        toMainMenu();
        Player.choose(1);
        Player.waitFor("the hub or the confirmation", () -> Player.screen() == 11 || GameScreen.isDialogOpen);
        // Still on the main menu with a dialog open means the new-career confirmation.
        if (Player.screen() == 0) {
            Player.press(Player.SOFT_LEFT); // a saved career exists: yes, start a new one
        }
        Player.waitFor("the hub's welcome", () -> Player.screen() == 11 && GameScreen.isDialogOpen);
        Player.press(Player.FIRE);
        Player.waitFor("the hub", () -> Player.screen() == 11 && !GameScreen.isDialogOpen);
        assertEquals(10000, GameScreen.playerMoney);
        assertEquals(2500, GameScreen.weeklyCost);
        assertEquals(0, GameScreen.propertyValue);
        assertEquals(100, GameScreen.energy);
        assertEquals(52, GameScreen.weeksLeft);
    }

    @Test
    public void b_theMapPansThenPicksAProperty() {
        // 90 is the Property row of the hub. At most 5 presses are made to reach it.
        for (int i = 0; i < 5 && GameScreen.listRows[GameScreen.selectedRow] != 90; i++) {
            Player.press(Player.DOWN);
        }
        Player.press(Player.FIRE);
        Player.waitFor("the map's pans", () -> GameScreen.currentGame == 5 && GameScreen.mapPhase == 1
                && GameScreen.isAutoPanning);
        // The map's first banner clears the key queue (advanceDialog, showDialog), so press again
        // if the pan goes on.
        for (int i = 0; i < 10 && GameScreen.isAutoPanning; i++) {
            Player.press(Player.FIRE);
            Player.waitFor("the keys read", () -> GameScreen.keyQueueSize == 0);
            Player.sleep(100);
        }
        Player.waitFor("the map centred", () -> GameScreen.mapPhase == 2 && GameScreen.isCentered
                && !GameScreen.isZooming);
        pick(BEDSIT);
        assertEquals(231, GameScreen.leftSoftKey); // "Buy": not owned
    }

    @Test
    public void c_buyingAndBuildingCostMoneyAndAddUpkeep() {
        Player.press(Player.FIRE);
        Player.waitFor("the buy prompt", () -> GameScreen.unitPage == 0 && GameScreen.pendingAction == 0
                && GameScreen.isDialogOpen);
        Player.press(Player.SOFT_LEFT);
        Player.waitFor("the bought note", () -> GameScreen.showingMessage && GameScreen.isDialogOpen);
        // 10,000 - 3,000 price = 7,000. Upkeep is 2,500 + 100 = 2,600, and the property is worth
        // 3,000.
        assertEquals(7000, GameScreen.playerMoney);
        assertEquals(2600, GameScreen.weeklyCost);
        assertEquals(600, GameScreen.recoveryRate);
        assertEquals(3000, GameScreen.propertyValue);
        // The purchase is saved at once, so the saved money already matches.
        assertEquals(7000, savedMoney());
        Player.press(Player.FIRE);
        Player.waitFor("the category list", () -> GameScreen.unitPage == 0 && !GameScreen.isDialogOpen);
        assertEquals(2, GameScreen.listRowCount); // furniture, security
        answer(0, true); // furniture: second-hand, 1,000, recovery 100, upkeep 30
        // Each value moves by the furniture's numbers: 7,000 - 1,000, 2,600 + 30, 600 + 100, 3,000
        // + 1,000.
        assertEquals(6000, GameScreen.playerMoney);
        assertEquals(2630, GameScreen.weeklyCost);
        assertEquals(700, GameScreen.recoveryRate);
        assertEquals(4000, GameScreen.propertyValue);
        assertEquals(6000, savedMoney());
    }

    @Test
    public void d_replacingAndRemovingRefundAQuarter() {
        answer(1, true); // comfy, 3,000, 250, 80, for second-hand: 25% of 1,000 back
        // 6,000 + 250 - 3,000 = 3,250. Upkeep is 2,630 - 30 + 80, recovery 700 - 100 + 250, value
        // 4,000 - 1,000 + 3,000.
        assertEquals(6000 + 250 - 3000, GameScreen.playerMoney);
        assertEquals(2680, GameScreen.weeklyCost);
        assertEquals(850, GameScreen.recoveryRate);
        assertEquals(6000, GameScreen.propertyValue);
        answer(1, true); // remove comfy: 750 back
        // 3,250 + 750 = 4,000. The unit is back to its bought values: upkeep 2,600, recovery 600,
        // value 3,000.
        assertEquals(4000, GameScreen.playerMoney);
        assertEquals(2600, GameScreen.weeklyCost);
        assertEquals(600, GameScreen.recoveryRate);
        assertEquals(3000, GameScreen.propertyValue);
        assertEquals(4000, savedMoney());
    }

    @Test
    public void e_shortMoneyIsRefusedWithTheShortfall() {
        answer(2, false); // designer, 8,000
        // 8,000 - 4,000 = 4,000 short. The refusal names the shortfall and takes nothing.
        assertTrue(GameScreen.savedLayoutText, GameScreen.savedLayoutText.indexOf("$4,000") > 0);
        assertEquals(4000, GameScreen.playerMoney);
        Player.press(Player.FIRE);
        Player.waitFor("the level list", () -> GameScreen.unitPage == 1 && !GameScreen.isDialogOpen);
        assertTrue(isEmpty(BEDSIT, 0));
        // The first press goes back from the level list to the categories, the second back to the
        // map.
        Player.press(Player.SOFT_RIGHT);
        Player.press(Player.SOFT_RIGHT);
        Player.waitFor("the map", () -> GameScreen.unitPage == -1 && GameScreen.mapPhase == 2
                && !GameScreen.isZooming);
        pick(FLAT);
        Player.press(Player.FIRE);
        Player.waitFor("the shortfall", () -> GameScreen.unitPage == 0 && GameScreen.isDialogOpen);
        assertTrue(GameScreen.savedLayoutText, GameScreen.savedLayoutText.indexOf("$2,000") > 0); // 6,000 - 4,000
        Player.press(Player.FIRE);
        Player.waitFor("the map", () -> GameScreen.unitPage == -1 && GameScreen.mapPhase == 2);
        assertFalse(owned(FLAT));
        assertEquals(4000, GameScreen.playerMoney);
    }

    @Test
    public void f_yourBaseOpensByNetWorth() {
        Player.waitFor("the map settled", () -> !GameScreen.isZooming);
        // Object 36 has five tiers, and the first is locked behind a net worth of $150,000.
        pick(36);
        Player.press(Player.FIRE);
        Player.waitFor("the tiers", () -> GameScreen.unitPage == 0 && !GameScreen.isDialogOpen);
        assertEquals(5, GameScreen.listRowCount);
        Player.press(Player.FIRE);
        Player.waitFor("the lock", () -> GameScreen.isDialogOpen);
        assertTrue(GameScreen.savedLayoutText, GameScreen.savedLayoutText.indexOf("$150,000") > 0);
        Player.press(Player.FIRE);
        Player.press(Player.SOFT_RIGHT);
        Player.waitFor("the map", () -> GameScreen.unitPage == -1 && !GameScreen.isZooming);
        Player.press(Player.SOFT_RIGHT);
        Player.waitFor("the hub", () -> Player.screen() == 11 && !GameScreen.inGame);
        // Looking and being refused changed neither the property value nor the upkeep.
        assertEquals(3000, GameScreen.propertyValue);
        assertEquals(2600, GameScreen.weeklyCost);
    }

    /** Player.toMainMenu(false), pressing No again if the sound question swallowed it: the game
     * clears the key queue just after it opens the question (run: enterMenu, then clearKeys). */
    private static void toMainMenu() {
        Player.start();
        Player.waitFor("the sound question", () -> GameScreen.inIntro && GameScreen.confirmShown);
        // At most 10 presses, sent only while the question is still open.
        for (int i = 0; i < 10 && GameScreen.confirmShown; i++) {
            Player.press(Player.SOFT_RIGHT);
        }
        Player.waitFor("the intro", () -> GameScreen.inIntro && !GameScreen.confirmShown);
        Player.press(Player.FIRE);
        Player.waitFor("the main menu", () -> !GameScreen.inIntro && Player.screen() == 0);
    }

    private static boolean owned(int id) {
        // One ownership bit per object id. Id 10 is bit 2 of byte 1.
        return (GameScreen.bitmap[id >> 3] & 1 << (id & 7)) != 0;
    }

    /** The 3-bit cell of a unit's category (level + 1, 0 when empty). */
    private static boolean isEmpty(int id, int category) {
        // Example: BEDSIT (10), category 0 is bit 40 + 210 = 250, that is byte 31, shift 2. Bytes
        // 31 and 32 are read low byte first, and & 0xff stops the low byte's sign from reaching
        // the three bits read.
        int bit = 40 + id * 21 + category * 3;
        return ((GameScreen.bitmap[bit >> 3] & 0xff | GameScreen.bitmap[(bit >> 3) + 1] << 8) >> (bit & 7) & 7) == 0;
    }

    /** From either list page: opens category 0, moves to a level, presses Fire; yes closes the
     * outcome too. savedLayoutText is the text of the dialog last laid out. */
    private static void answer(int level, boolean yes) {
        if (GameScreen.unitPage == 0) {
            // On the category page the cursor is on row 0, so Fire opens category 0.
            Player.press(Player.FIRE);
        }
        Player.waitFor("the level list", () -> GameScreen.unitPage == 1 && !GameScreen.isDialogOpen);
        for (int i = 0; i < level; i++) {
            Player.press(Player.DOWN);
        }
        Player.press(Player.FIRE);
        Player.waitFor("the prompt", () -> GameScreen.isDialogOpen);
        // With no, the prompt or refusal is left open for the caller to read.
        if (yes) {
            Player.press(Player.SOFT_LEFT);
            Player.waitFor("the outcome", () -> GameScreen.showingMessage && GameScreen.isDialogOpen);
            Player.press(Player.FIRE);
        }
    }

    private static int savedMoney() {
        try {
            // Record 1 holds a UTF string and an int, then the money as the second int. false
            // fails the test if no save exists.
            RecordStore store = RecordStore.openRecordStore("savegame", false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            // getRecord returns a copy of the bytes, so the store can be closed before they are
            // read.
            store.closeRecordStore();
            in.readUTF();
            in.readInt();
            return in.readInt();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Scrolls the map with the d-pad until the cross picks the object with this id: holds the key
     * towards it until it is picked or passed (the view moves by frame time, so it may overshoot).
     */
    private static void pick(int id) {
        // Records begin at offset 2. Each holds 6 ints plus 3 for every unit of the count at its
        // second int, so the walk must pass every id below this one.
        int at = 2;
        for (int i = 0; i < id; i++) {
            at += 6 + 3 * GameScreen.mapObjects[at + 1];
        }
        final int o = at;
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (int i = 0; i < 20 && GameScreen.selectedId != id; i++) {
            // Moves across while the horizontal offset is more than half of the value at o + 4,
            // scaled down by mapScale, less 2 pixels. Otherwise it moves down or up.
            boolean across = Math.abs(offset(o, 0)) > (GameScreen.mapObjects[o + 4] >> 1) / GameScreen.mapScale - 2;
            int axis = across ? 0 : 1;
            int side = offset(o, axis) > 0 ? 1 : -1;
            int key = across ? (side > 0 ? Player.RIGHT : Player.LEFT) : (side > 0 ? Player.DOWN : Player.UP);
            // The key is held so the view keeps moving, and it is released in finally even when
            // the wait fails.
            display.keyPressed(key);
            try {
                // A sign change of the offset along the axis means the cross has passed the
                // object.
                Player.waitFor("the pick", () -> GameScreen.selectedId == id || offset(o, axis) * side <= 0);
            } finally {
                display.keyReleased(key);
            }
            // The 200 ms pause lets the view come to rest before the offset is measured again.
            Player.sleep(200);
        }
        assertEquals(id, GameScreen.selectedId);
        Player.waitFor("the map settled", () -> !GameScreen.isZooming);
    }

    /** Pixels from the cross to the centre of the object at this record offset, across or down. */
    private static int offset(int o, int axis) {
        int[] t = GameScreen.mapObjects;
        // Minus binds tighter than shift, so this adds (t[o + 4 + axis] - 0x20000) >> 1.
        int centre = t[o + 2 + axis] - (axis == 0 ? GameScreen.mapCenterX : GameScreen.mapCenterY) + (t[o + 4 + axis] - 0x20000 >> 1);
        // Map units are divided by mapScale to get pixels, then the view's offset on that axis is
        // added.
        return centre / GameScreen.mapScale + (axis == 0 ? GameScreen.viewX : GameScreen.viewY);
    }
}
