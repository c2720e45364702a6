import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mini-game 3, swap-sort in falling-rows mode: rows fall, a sorted row stacks and scores when it lands. */
public class FallingRowsTest {
    @Test
    public void fallingRowsStackAndScoreAndTheRoundEndsOnTime() {
        toJob(102);
        pressUntil(Player.FIRE, "game 3", () -> GameScreen.inGame && GameScreen.gameState == 3);
        assertEquals(7500, GameScreen.healthValue);
        assertEquals(90, GameScreen.energy);
        assertEquals(51, GameScreen.charSpacing);
        pressUntil(Player.FIRE, "the countdown", () -> !GameScreen.isChoiceOpen);
        Player.waitFor("the round", () -> GameScreen.messageTimer == -1 && GameScreen.dragOriginX != 9999999);

        // The row falls; landing unsorted costs 5 and deals a new row, with no score.
        int deals = GameScreen.cursorIndex;
        Player.waitFor("the row falling", () -> GameScreen.memoryCells[0] > 100000);
        Player.waitFor("the row landing", () -> GameScreen.cursorPos == 5);
        assertEquals(deals + 1, GameScreen.cursorIndex);
        assertEquals(0, GameScreen.blinkStep);

        // A sorted row is stacked with pending points and a new row is dealt above it.
        deals = GameScreen.cursorIndex;
        while (GameScreen.crossVisible == 0) {
            swap(sortingSwap());
        }
        assertEquals(deals + 1, GameScreen.cursorIndex);
        int pending = GameScreen.waitTicks;
        assertTrue(pending > 0);
        assertEquals(0, GameScreen.blinkStep);
        // The stack scores when it lands: pending points x rows x cells / 5.
        Player.waitFor("the stack landing", () -> GameScreen.crossVisible == 0);
        assertEquals(pending * 3 / 5, GameScreen.blinkStep);
        assertEquals(0, GameScreen.waitTicks);

        Player.waitFor("the result", () -> GameScreen.isChoiceOpen && GameScreen.delayUntil == -1);
        assertEquals(7500 + GameScreen.blinkStep, GameScreen.healthValue);
        int pct = Math.max(0, Math.min(100, (500 - 100 * GameScreen.cursorPos / GameScreen.cursorIndex) / 4));
        assertEquals(pct > 89 ? 5 : pct > 75 ? 3 : 0, GameScreen.depth);
        pressUntil(Player.FIRE, "the week report", () -> !GameScreen.inGame && Player.screen() == 16);
    }

    /** The swap that brings the first wrong cell's symbol one step nearer. */
    private static int sortingSwap() {
        int[] c = GameScreen.currentOrder, t = GameScreen.targetOrder;
        int i = 0;
        while (c[i] == t[i]) {
            i++;
        }
        int j = i + 1;
        while (c[j] != t[i]) {
            j++;
        }
        return j - 1;
    }

    /** Moves the cursor to a position and presses up once the last swap has slid into place. */
    private static void swap(int at) {
        while (GameScreen.swapCount != at) {
            int from = GameScreen.swapCount;
            pressUntil(at < from ? Player.LEFT : Player.RIGHT, "the cursor", () -> GameScreen.swapCount != from);
        }
        Player.waitFor("the slide", () -> GameScreen.animStartTime == 0);
        int moves = GameScreen.targetIndex, deals = GameScreen.cursorIndex;
        pressUntil(Player.UP, "a swap", () -> GameScreen.targetIndex != moves || GameScreen.cursorIndex != deals);
        // Settled: the slide is over, or a new row is dealt (after a sorted row or a spent budget).
        Player.waitFor("the swap settled", () -> GameScreen.animStartTime == 0 || GameScreen.cursorIndex != deals);
    }

    /** Presses a key until the game shows the change; a press the game dropped is pressed again. */
    private static void pressUntil(int key, String what, Player.Condition done) {
        for (int i = 0; i < 20 && !done.holds(); i++) {
            Player.press(key);
            long end = System.currentTimeMillis() + 2000;
            while (!done.holds() && System.currentTimeMillis() < end) {
                Player.sleep(20);
            }
        }
        Player.waitFor(what, done);
    }

    /** Starts new careers until the first week offers the job, then opens its description. */
    private static void toJob(int job) {
        Player.start();
        Player.waitFor("the sound question", () -> GameScreen.dialogOpen && GameScreen.inOptions);
        pressUntil(Player.SOFT_RIGHT, "the intro", () -> !GameScreen.inOptions);
        pressUntil(Player.FIRE, "the main menu", () -> !GameScreen.dialogOpen && Player.screen() == 0);
        while (true) {
            while (Player.item() != 1) {
                int from = Player.item();
                pressUntil(Player.DOWN, "New career", () -> Player.item() != from);
            }
            pressUntil(Player.FIRE, "the hub or a confirmation", () -> Player.screen() == 11 || GameScreen.inOptions);
            if (GameScreen.inOptions) {
                pressUntil(Player.SOFT_LEFT, "the hub", () -> Player.screen() == 11);
            }
            pressUntil(Player.FIRE, "the greeting read", () -> Player.screen() == 11 && !GameScreen.isChoiceOpen);
            for (int i = 0; i < GameScreen.animStart; i++) {
                if (GameScreen.handValues[i] == job) {
                    openJob(job);
                    return;
                }
            }
            pressUntil(Player.SOFT_RIGHT, "the main menu", () -> Player.screen() == 0 && !GameScreen.inGame && !GameScreen.loaded);
        }
    }

    /** From the hub: the job list, the job, its description. */
    private static void openJob(int job) {
        pressUntil(Player.FIRE, "the job list", () -> Player.screen() == 12 && GameScreen.recordTable[0] >= 100);
        int i = 0;
        while (GameScreen.handValues[i] != job) {
            i++;
        }
        while (GameScreen.backgroundOffset < i) {
            int from = GameScreen.backgroundOffset;
            pressUntil(Player.DOWN, "the next job", () -> GameScreen.backgroundOffset != from);
        }
        pressUntil(Player.FIRE, "the job description", () -> Player.screen() == 13);
    }
}
