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
    static final int BEDSIT = 10, FLAT = 11;

    @Test
    public void a_newCareerShowsTheHub() {
        toMainMenu();
        Player.choose(1);
        Player.waitFor("the hub or the confirmation", () -> Player.screen() == 11 || GameScreen.isChoiceOpen);
        if (Player.screen() == 0) {
            Player.press(Player.SOFT_LEFT); // a saved career exists: yes, start a new one
        }
        Player.waitFor("the hub's welcome", () -> Player.screen() == 11 && GameScreen.isChoiceOpen);
        Player.press(Player.FIRE);
        Player.waitFor("the hub", () -> Player.screen() == 11 && !GameScreen.isChoiceOpen);
        assertEquals(10000, GameScreen.healthValue);
        assertEquals(2500, GameScreen.ammo);
        assertEquals(0, GameScreen.health);
        assertEquals(100, GameScreen.energy);
        assertEquals(52, GameScreen.charSpacing);
    }

    @Test
    public void b_theMapPansThenPicksAProperty() {
        for (int i = 0; i < 5 && GameScreen.recordTable[GameScreen.backgroundOffset] != 90; i++) {
            Player.press(Player.DOWN);
        }
        Player.press(Player.FIRE);
        Player.waitFor("the map's pans", () -> GameScreen.gameState == 5 && GameScreen.animFrame2 == 1
                && GameScreen.isMirrored);
        // The map's first banner clears the key queue (advanceDialog, showDialog), so press again
        // if the pan goes on.
        for (int i = 0; i < 10 && GameScreen.isMirrored; i++) {
            Player.press(Player.FIRE);
            Player.waitFor("the keys read", () -> GameScreen.animationStep == 0);
            Player.sleep(100);
        }
        Player.waitFor("the map centred", () -> GameScreen.animFrame2 == 2 && GameScreen.isDashing
                && !GameScreen.isAlt);
        pick(BEDSIT);
        assertEquals(231, GameScreen.cameraX); // "Buy": not owned
    }

    @Test
    public void c_buyingAndBuildingCostMoneyAndAddUpkeep() {
        Player.press(Player.FIRE);
        Player.waitFor("the buy prompt", () -> GameScreen.activeSlot2 == 0 && GameScreen.promptKind == 0
                && GameScreen.isChoiceOpen);
        Player.press(Player.SOFT_LEFT);
        Player.waitFor("the bought note", () -> GameScreen.showingConfirm && GameScreen.isChoiceOpen);
        assertEquals(7000, GameScreen.healthValue);
        assertEquals(2600, GameScreen.ammo);
        assertEquals(600, GameScreen.coins2);
        assertEquals(3000, GameScreen.health);
        assertEquals(7000, savedMoney());
        Player.press(Player.FIRE);
        Player.waitFor("the category list", () -> GameScreen.activeSlot2 == 0 && !GameScreen.isChoiceOpen);
        assertEquals(2, GameScreen.hintTimer); // furniture, security
        answer(0, true); // furniture: second-hand, 1,000, recovery 100, upkeep 30
        assertEquals(6000, GameScreen.healthValue);
        assertEquals(2630, GameScreen.ammo);
        assertEquals(700, GameScreen.coins2);
        assertEquals(4000, GameScreen.health);
        assertEquals(6000, savedMoney());
    }

    @Test
    public void d_replacingAndRemovingRefundAQuarter() {
        answer(1, true); // comfy, 3,000, 250, 80, for second-hand: 25% of 1,000 back
        assertEquals(6000 + 250 - 3000, GameScreen.healthValue);
        assertEquals(2680, GameScreen.ammo);
        assertEquals(850, GameScreen.coins2);
        assertEquals(6000, GameScreen.health);
        answer(1, true); // remove comfy: 750 back
        assertEquals(4000, GameScreen.healthValue);
        assertEquals(2600, GameScreen.ammo);
        assertEquals(600, GameScreen.coins2);
        assertEquals(3000, GameScreen.health);
        assertEquals(4000, savedMoney());
    }

    @Test
    public void e_shortMoneyIsRefusedWithTheShortfall() {
        answer(2, false); // designer, 8,000
        assertTrue(GameScreen.titleText, GameScreen.titleText.indexOf("$4,000") > 0);
        assertEquals(4000, GameScreen.healthValue);
        Player.press(Player.FIRE);
        Player.waitFor("the level list", () -> GameScreen.activeSlot2 == 1 && !GameScreen.isChoiceOpen);
        assertTrue(isEmpty(BEDSIT, 0));
        Player.press(Player.SOFT_RIGHT);
        Player.press(Player.SOFT_RIGHT);
        Player.waitFor("the map", () -> GameScreen.activeSlot2 == -1 && GameScreen.animFrame2 == 2
                && !GameScreen.isAlt);
        pick(FLAT);
        Player.press(Player.FIRE);
        Player.waitFor("the shortfall", () -> GameScreen.activeSlot2 == 0 && GameScreen.isChoiceOpen);
        assertTrue(GameScreen.titleText, GameScreen.titleText.indexOf("$2,000") > 0); // 6,000 - 4,000
        Player.press(Player.FIRE);
        Player.waitFor("the map", () -> GameScreen.activeSlot2 == -1 && GameScreen.animFrame2 == 2);
        assertFalse(owned(FLAT));
        assertEquals(4000, GameScreen.healthValue);
    }

    @Test
    public void f_yourBaseOpensByNetWorth() {
        Player.waitFor("the map settled", () -> !GameScreen.isAlt);
        pick(36);
        Player.press(Player.FIRE);
        Player.waitFor("the tiers", () -> GameScreen.activeSlot2 == 0 && !GameScreen.isChoiceOpen);
        assertEquals(5, GameScreen.hintTimer);
        Player.press(Player.FIRE);
        Player.waitFor("the lock", () -> GameScreen.isChoiceOpen);
        assertTrue(GameScreen.titleText, GameScreen.titleText.indexOf("$150,000") > 0);
        Player.press(Player.FIRE);
        Player.press(Player.SOFT_RIGHT);
        Player.waitFor("the map", () -> GameScreen.activeSlot2 == -1 && !GameScreen.isAlt);
        Player.press(Player.SOFT_RIGHT);
        Player.waitFor("the hub", () -> Player.screen() == 11 && !GameScreen.inGame);
        assertEquals(3000, GameScreen.health);
        assertEquals(2600, GameScreen.ammo);
    }

    /** Player.toMainMenu(false), pressing No again if the sound question swallowed it: the game
     * clears the key queue just after it opens the question (run: enterMenu, then clearKeys). */
    private static void toMainMenu() {
        Player.start();
        Player.waitFor("the sound question", () -> GameScreen.dialogOpen && GameScreen.inOptions);
        for (int i = 0; i < 10 && GameScreen.inOptions; i++) {
            Player.press(Player.SOFT_RIGHT);
        }
        Player.waitFor("the intro", () -> GameScreen.dialogOpen && !GameScreen.inOptions);
        Player.press(Player.FIRE);
        Player.waitFor("the main menu", () -> !GameScreen.dialogOpen && Player.screen() == 0);
    }

    private static boolean owned(int id) {
        return (GameScreen.bitmap[id >> 3] & 1 << (id & 7)) != 0;
    }

    /** The 3-bit cell of a unit's category (level + 1, 0 when empty). */
    private static boolean isEmpty(int id, int category) {
        int bit = 40 + id * 21 + category * 3;
        return ((GameScreen.bitmap[bit >> 3] & 0xff | GameScreen.bitmap[(bit >> 3) + 1] << 8) >> (bit & 7) & 7) == 0;
    }

    /** From either list page: opens category 0, moves to a level, presses Fire; yes closes the
     * outcome too. titleText is the text of the dialog last laid out. */
    private static void answer(int level, boolean yes) {
        if (GameScreen.activeSlot2 == 0) {
            Player.press(Player.FIRE);
        }
        Player.waitFor("the level list", () -> GameScreen.activeSlot2 == 1 && !GameScreen.isChoiceOpen);
        for (int i = 0; i < level; i++) {
            Player.press(Player.DOWN);
        }
        Player.press(Player.FIRE);
        Player.waitFor("the prompt", () -> GameScreen.isChoiceOpen);
        if (yes) {
            Player.press(Player.SOFT_LEFT);
            Player.waitFor("the outcome", () -> GameScreen.showingConfirm && GameScreen.isChoiceOpen);
            Player.press(Player.FIRE);
        }
    }

    private static int savedMoney() {
        try {
            RecordStore store = RecordStore.openRecordStore("savegame", false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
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
        int at = 2;
        for (int i = 0; i < id; i++) {
            at += 6 + 3 * GameScreen.enemyXs[at + 1];
        }
        final int o = at;
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (int i = 0; i < 20 && GameScreen.zoomTarget != id; i++) {
            boolean across = Math.abs(offset(o, 0)) > (GameScreen.enemyXs[o + 4] >> 1) / GameScreen.airTime - 2;
            int axis = across ? 0 : 1;
            int side = offset(o, axis) > 0 ? 1 : -1;
            int key = across ? (side > 0 ? Player.RIGHT : Player.LEFT) : (side > 0 ? Player.DOWN : Player.UP);
            display.keyPressed(key);
            try {
                Player.waitFor("the pick", () -> GameScreen.zoomTarget == id || offset(o, axis) * side <= 0);
            } finally {
                display.keyReleased(key);
            }
            Player.sleep(200);
        }
        assertEquals(id, GameScreen.zoomTarget);
    }

    /** Pixels from the cross to the centre of the object at this record offset, across or down. */
    private static int offset(int o, int axis) {
        int[] t = GameScreen.enemyXs;
        int centre = t[o + 2 + axis] - (axis == 0 ? GameScreen.zoomMin : GameScreen.gameState2) + (t[o + 4 + axis] - 0x20000 >> 1);
        return centre / GameScreen.airTime + (axis == 0 ? GameScreen.averageRatio : GameScreen.difficulty3);
    }
}
