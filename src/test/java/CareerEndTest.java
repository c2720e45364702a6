/*
 * Drives two career endings through the running game by pressing keys and waiting on the static
 * state of GameScreen and Player. The tests run in name order because they share that state: the
 * first ends a career on the high-score screen, and the second backs out from there and starts a
 * new career. Each step presses a key until a condition holds, then checks money, energy, texts or
 * score rows.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The career's end: the last week's rest, the ceremony, the final score, the name and its row. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerEndTest {
    @Test
    public void a_theLastWeekEndsWithANewHighScore() {
        TapGameTest.newCareer();
        // A rich and tired player in the last week.
        GameScreen.weeksLeft = 1;
        GameScreen.energy = 70;
        GameScreen.playerMoney = 200000;
        // Pressing Down until row 1 (Rest) is selected does not depend on where the cursor starts.
        TapGameTest.pressUntil(Player.DOWN, "Rest", () -> GameScreen.selectedRow == 1);
        TapGameTest.pressUntil(Player.FIRE, "the rest question", () -> Player.screen() == 15);
        TapGameTest.pressUntil(Player.FIRE, "the week report", () -> Player.screen() == 16);
        assertEquals(0, GameScreen.weeksLeft);
        assertEquals("recovery", 75, GameScreen.energy);
        // Resting the last week adds 5 energy (70 to 75) and takes 2,500 of money (200,000 to
        // 197,500).
        assertEquals(197500, GameScreen.playerMoney);

        TapGameTest.pressUntil(Player.FIRE, "the career's end", () -> GameScreen.inCareerEnd);
        CareerTest.assertText(51);
        TapGameTest.pressUntil(Player.FIRE, "the ceremony", () -> GameScreen.inBonusRound);
        TapGameTest.pressUntil(Player.FIRE, "the final score", () -> !GameScreen.inBonusRound && GameScreen.isDialogOpen);
        // The final score shows 200,000, the money from before the last week's 2,500 was taken.
        assertEquals(GameScreen.labels[77].replace("%1", "200,000"), GameScreen.savedLayoutText);
        TapGameTest.pressUntil(Player.FIRE, "the name entry", () -> GameScreen.inNameEntry);

        // Multi-tap: 4 4 4 is I, 2 is A, 6 6 is N; Right ends a letter, Left deletes one.
        for (int key : new int[] {52, 52, 52, 50, 54, 54, Player.RIGHT, 54, 54, Player.LEFT}) {
            // The trailing 6 6 builds a fourth letter that Left then removes.
            Player.press(key);
        }
        assertEquals("IAN", GameScreen.playerName);
        Player.press(Player.FIRE);
        Player.waitFor("the main menu", () -> !GameScreen.inNameEntry && Player.screen() == 0);
        assertEquals("no career to continue", 1, Player.item());

        Player.choose(3);
        Player.waitFor("the high scores", () -> Player.screen() == 18);
        assertEquals("IAN", GameScreen.highScoreStrings[8]);
        assertEquals(200000, GameScreen.highScores[8]);
    }

    @Test
    public void b_outOfMoneyTheCareerEndsWithoutAScore() {
        // The copy lets the last assertion show that this ending added no row.
        int[] scores = GameScreen.highScores.clone();
        // The first test leaves the high-score screen open, so Soft right backs out to the main
        // menu.
        TapGameTest.pressUntil(Player.SOFT_RIGHT, "the main menu", () -> Player.screen() == 0);
        Player.choose(1);
        TapGameTest.toHubMenu();
        GameScreen.energy = 70;
        GameScreen.playerMoney = 1000; // less than a week's costs
        TapGameTest.pressUntil(Player.DOWN, "Rest", () -> GameScreen.selectedRow == 1);
        TapGameTest.pressUntil(Player.FIRE, "the rest question", () -> Player.screen() == 15);
        TapGameTest.pressUntil(Player.FIRE, "the week report", () -> Player.screen() == 16);
        TapGameTest.pressUntil(Player.FIRE, "the career's end", () -> GameScreen.inCareerEnd);
        CareerTest.assertText(50);
        // The week's costs exceed 1,000, yet money stops at 0 rather than going below.
        assertEquals(0, GameScreen.playerMoney);
        TapGameTest.pressUntil(Player.FIRE, "the main menu", () -> Player.screen() == 0 && !GameScreen.inGame);
        assertEquals("no career to continue", 1, Player.item());
        assertArrayEquals("no new row", scores, GameScreen.highScores);
    }
}
