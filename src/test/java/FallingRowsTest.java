import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mini-game 3, swap-sort in falling-rows mode: rows fall, a sorted row stacks and scores when it lands. */
public class FallingRowsTest {
    @Test
    public void fallingRowsStackAndScoreAndTheRoundEndsOnTime() {
        Player.toJob(102);
        Player.pressUntil(Player.FIRE, "game 3", () -> GameScreen.inGame && GameScreen.gameState == 3);
        assertEquals(7500, GameScreen.healthValue);
        assertEquals(90, GameScreen.energy);
        assertEquals(51, GameScreen.charSpacing);
        Player.pressUntil(Player.FIRE, "the countdown", () -> !GameScreen.isChoiceOpen);
        Player.waitFor("the round", () -> GameScreen.messageTimer == -1 && GameScreen.dragOriginX != 9999999);

        // The row falls; landing unsorted costs 5 and deals a new row, with no score.
        int deals = GameScreen.cursorIndex;
        Player.waitFor("the row falling", () -> GameScreen.memoryCells[0] > 100000);
        Player.waitFor("the row landing", () -> GameScreen.cursorPos == 5);
        assertEquals(deals + 1, GameScreen.cursorIndex);
        assertEquals(0, GameScreen.blinkStep);

        // A sorted row is stacked with pending points and a new row is dealt above it.
        while (GameScreen.crossVisible == 0) {
            // A row that lands unsorted while it is being sorted deals again: count from the last swap.
            deals = GameScreen.cursorIndex;
            Player.swap(Player.sortingSwap());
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
        Player.pressUntil(Player.FIRE, "the week report", () -> !GameScreen.inGame && Player.screen() == 16);
    }

}
