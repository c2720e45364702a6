/*
 * Plays the 2-game random series and then the 4-game sequence in one career, checking rounds,
 * weeks, energy, bonus and the grade line of each summary. playRound drives any mini-game without
 * a person. In games 2 and 3 it walks the cursor to the swap that Player.sortingSwap picks, and in
 * games 1 and 4 it presses the key of the lit lane. It keeps going until the result dialog is open
 * with no delay pending. The line helper turns a text label into the grade line each summary must
 * start with.
 */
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
        Player.pressUntil(Player.FIRE, "the series", () -> GameScreen.inGame && GameScreen.inRandomSeries);
        assertEquals(2, GameScreen.randomSeriesLength);
        assertEquals(50, GameScreen.weeksLeft);
        assertEquals(1, GameScreen.randomSeriesRound);
        int first = GameScreen.currentGame;
        playRound();
        Player.pressUntil(Player.FIRE, "the second game", () -> GameScreen.randomSeriesRound == 2);
        assertNotEquals(first, GameScreen.currentGame);
        assertEquals(80, GameScreen.energy);
        playRound();
        Player.pressUntil(Player.FIRE, "the series summary", () -> GameScreen.randomSeriesGame == 0 && GameScreen.isDialogOpen);
        int gain = GameScreen.playerRating - GameScreen.seriesStartRating;
        // Grade text 164 plus min(4, (gain - 1) / 2) for a gain above 0, else 164. For example, a
        // gain of 5 gives 164 + 2 = 166, a gain of 1 still gives 164, and any gain of 9 or more
        // caps at 168.
        assertTrue(GameScreen.laidOutText.startsWith(line(164 + (gain > 0 ? Math.min(4, (gain - 1) / 2) : 0))));
        assertTrue(GameScreen.laidOutText.contains("Energy used: 20"));
        Player.pressUntil(Player.FIRE, "the week report", () -> !GameScreen.inGame && Player.screen() == 16);
        assertFalse(GameScreen.inRandomSeries);

        // Week 50 offers the sequence: games 1 to 4 in order, 4 weeks; earnings go to the bonus.
        Player.pressUntil(Player.FIRE, "the hub", () -> Player.screen() == 11 && !GameScreen.isDialogOpen);
        int energy = GameScreen.energy;
        Player.openJob(104);
        Player.pressUntil(Player.FIRE, "the sequence", () -> GameScreen.inGame && GameScreen.inSequence);
        assertEquals(46, GameScreen.weeksLeft);
        for (int game = 1; game <= 4; game++) {
            assertEquals(game, GameScreen.sequenceGame);
            assertEquals(game, GameScreen.currentGame);
            // lastKeyTime holds the weekly bonus before the round, for the bonus checks below.
            int money = GameScreen.playerMoney, lastKeyTime = GameScreen.weeklyBonus;
            playRound();
            if (game == 2) {
                // A quarter of the round's reward goes to the bonus, with integer division: a
                // reward of 1000 adds 250.
                assertEquals(lastKeyTime + GameScreen.memorizeReward / 4, GameScreen.weeklyBonus);
            } else if (game == 3) {
                assertEquals(lastKeyTime + GameScreen.fallingRowsReward / 4, GameScreen.weeklyBonus);
            }
            if (game < 4) {
                // Games 1 to 3 leave the money alone, since sequence earnings go to the bonus.
                // Game 4 is not checked, because its race stake moves money.
                assertEquals(money, GameScreen.playerMoney);
                int next = game + 1;
                // A copy of game that the lambda can capture.
                Player.pressUntil(Player.FIRE, "the next game", () -> GameScreen.sequenceGame == next);
            }
        }
        // sequenceGame reaches 5 once the fourth game is over.
        Player.pressUntil(Player.FIRE, "the sequence summary", () -> GameScreen.sequenceGame == 5 && GameScreen.isDialogOpen);
        gain = GameScreen.playerRating - GameScreen.seriesStartRating;
        // Grade text 169 plus min(4, 1 + gain / 6) for a gain above 0, else 169. For example, a
        // gain of 5 gives 170, 12 gives 172, and 18 or more caps at 173.
        assertTrue(GameScreen.laidOutText.startsWith(line(169 + (gain > 0 ? Math.min(4, 1 + gain / 6) : 0))));
        assertTrue(GameScreen.laidOutText.contains("Energy used: 40"));
        // energy was read at the hub just before the sequence, so its four games cost 40 together.
        assertEquals(energy - 40, GameScreen.energy);
        // Any screen from 16 up is accepted here, not only 16.
        Player.pressUntil(Player.FIRE, "the week report", () -> !GameScreen.inGame && Player.screen() >= 16);
        assertFalse(GameScreen.inSequence);
    }

    /** The first line of a text: the grade of a summary. */
    private static String line(int text) {
        // A label without a newline is returned whole.
        return GameScreen.labels[text].split("\n")[0];
    }

    /** Reads the game's messages, then plays the round until the result shows. */
    private static void playRound() {
        // FIRE pages through the game's messages until no dialog waits for input and the countdown
        // can run.
        Player.pressUntil(Player.FIRE, "the countdown", () -> !GameScreen.awaitingInput && !GameScreen.isDialogOpen);
        Player.waitFor("the round", () -> GameScreen.countdownStart == -1);
        while (!(GameScreen.isDialogOpen && GameScreen.delayUntil == -1)) {
            int game = GameScreen.currentGame;
            // Swaps are made only in games 2 and 3, with no dialog and no animation running, and
            // within 28000 ms of the sort round's start; otherwise the loop only waits.
            boolean sorting = (game == 2 || game == 3) && !GameScreen.isDialogOpen && GameScreen.animStartTime == 0
                    && GameScreen.playTime - GameScreen.sortRoundStartTime < 28000;
            int at = sorting ? Player.sortingSwap() : -1;
            // The race (and the taps) are played too: a lost race's stake can leave the career bankrupt.
            int lane = (game == 1 || game == 4) && !GameScreen.isDialogOpen && !GameScreen.isRoundOver ? GameScreen.activeLane : -1;
            if (lane >= 0) {
                Player.press(lane == 0 ? Player.LEFT : lane == 1 ? Player.UP : Player.RIGHT);
            } else if (at < 0) {
                // Nothing to press this pass, so it polls again after 50 ms.
                Player.sleep(50);
            } else {
                // Moves the cursor one cell toward the chosen position per pass and presses UP to
                // swap once it is there.
                Player.press(GameScreen.cursorCell < at ? Player.RIGHT : GameScreen.cursorCell > at ? Player.LEFT : Player.UP);
            }
        }
    }
}
