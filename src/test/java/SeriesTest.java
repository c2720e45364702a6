import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The random series and the sequence of games 1-4: messages, results, grades and rewards. */
public class SeriesTest {
    @Test
    public void randomSeriesThenSequence() {
        // Week 52 offers the 2-game series at rating 0.
        Player.toJob(105);
        Player.pressUntil(Player.FIRE, "the series", () -> GameScreen.inGame && GameScreen.inTournament);
        assertEquals(2, GameScreen.bgColorTime);
        assertEquals(50, GameScreen.charSpacing);
        assertEquals(1, GameScreen.accelerationX);
        int first = GameScreen.gameState;
        playRound();
        Player.pressUntil(Player.FIRE, "the second game", () -> GameScreen.accelerationX == 2);
        assertNotEquals(first, GameScreen.gameState);
        assertEquals(80, GameScreen.energy);
        playRound();
        Player.pressUntil(Player.FIRE, "the series summary", () -> GameScreen.dashTimer == 0 && GameScreen.isChoiceOpen);
        int gain = GameScreen.depth - GameScreen.pauseCounter;
        assertTrue(GameScreen.currentLine.startsWith(line(164 + (gain > 0 ? Math.min(4, (gain - 1) / 2) : 0))));
        assertTrue(GameScreen.currentLine.contains("Energy used: 20"));
        Player.pressUntil(Player.FIRE, "the week report", () -> !GameScreen.inGame && Player.screen() == 16);
        assertFalse(GameScreen.inTournament);

        // Week 50 offers the sequence: games 1 to 4 in order, 4 weeks; earnings go to the bonus.
        Player.pressUntil(Player.FIRE, "the hub", () -> Player.screen() == 11 && !GameScreen.isChoiceOpen);
        int energy = GameScreen.energy;
        Player.openJob(104);
        Player.pressUntil(Player.FIRE, "the sequence", () -> GameScreen.inGame && GameScreen.inMatch);
        assertEquals(46, GameScreen.charSpacing);
        for (int game = 1; game <= 4; game++) {
            assertEquals(game, GameScreen.invincibleTimer);
            assertEquals(game, GameScreen.gameState);
            int money = GameScreen.healthValue, bonus = GameScreen.bankedPoints;
            playRound();
            if (game == 2) {
                assertEquals(bonus + GameScreen.comboCount4 / 4, GameScreen.bankedPoints);
            } else if (game == 3) {
                assertEquals(bonus + GameScreen.blinkStep / 4, GameScreen.bankedPoints);
            }
            if (game < 4) {
                assertEquals(money, GameScreen.healthValue);
                int next = game + 1;
                Player.pressUntil(Player.FIRE, "the next game", () -> GameScreen.invincibleTimer == next);
            }
        }
        Player.pressUntil(Player.FIRE, "the sequence summary", () -> GameScreen.invincibleTimer == 5 && GameScreen.isChoiceOpen);
        gain = GameScreen.depth - GameScreen.pauseCounter;
        assertTrue(GameScreen.currentLine.startsWith(line(169 + (gain > 0 ? Math.min(4, 1 + gain / 6) : 0))));
        assertTrue(GameScreen.currentLine.contains("Energy used: 40"));
        assertEquals(energy - 40, GameScreen.energy);
        Player.pressUntil(Player.FIRE, "the week report", () -> !GameScreen.inGame && Player.screen() >= 16);
        assertFalse(GameScreen.inMatch);
    }

    /** The first line of a text: the grade of a summary. */
    private static String line(int text) {
        return GameScreen.labels[text].split("\n")[0];
    }

    /** Reads the game's messages, then plays the round until the result shows. */
    private static void playRound() {
        Player.pressUntil(Player.FIRE, "the countdown", () -> !GameScreen.awaitingInput && !GameScreen.isChoiceOpen);
        Player.waitFor("the round", () -> GameScreen.messageTimer == -1);
        while (!(GameScreen.isChoiceOpen && GameScreen.delayUntil == -1)) {
            int game = GameScreen.gameState;
            boolean sorting = (game == 2 || game == 3) && !GameScreen.isChoiceOpen && GameScreen.animStartTime == 0
                    && GameScreen.currentTime - GameScreen.dragOriginX < 28000;
            int at = sorting ? Player.sortingSwap() : -1;
            // The race (and the taps) are played too: a lost race's stake can leave the career bankrupt.
            int lane = (game == 1 || game == 4) && !GameScreen.isChoiceOpen && !GameScreen.isBonusActive ? GameScreen.scrollSpeed : -1;
            if (lane >= 0) {
                Player.press(lane == 0 ? Player.LEFT : lane == 1 ? Player.UP : Player.RIGHT);
            } else if (at < 0) {
                Player.sleep(50);
            } else {
                Player.press(GameScreen.swapCount < at ? Player.RIGHT : GameScreen.swapCount > at ? Player.LEFT : Player.UP);
            }
        }
    }
}
