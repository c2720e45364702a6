/*
 * Drives a new career from the main menu through its first week, then checks what the job list
 * refuses, pressing keys through Player and reading the game's static fields. The tests run in
 * name order and share one game start, so test b begins in the hub where test a left it. The
 * rating, energy, weeks left and the week's jobs are written directly to force each case.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new career and the weekly hub (screens 10-17). Helpers are TapGameTest's. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {
    /**
     * Fails while the dialog is closed, even if the last laid-out text matches the label at this
     * index.
     */
    static void assertText(int text) {
        assertTrue("dialog " + text, GameScreen.isDialogOpen);
        assertEquals(GameScreen.labels[text], GameScreen.savedLayoutText);
    }

    @Test
    public void a_aNewCareerTakesAJobAndLosesARank() {
        Player.toMainMenu(false);
        Player.choose(1);
        Player.waitFor("the greeting", () -> Player.screen() == 11 && GameScreen.isDialogOpen);
        assertText(194);
        assertEquals(10000, GameScreen.playerMoney);
        assertEquals(52, GameScreen.weeksLeft);
        assertEquals(100, GameScreen.energy);
        TapGameTest.toHubMenu();
        assertEquals("Jobs, Rest, Property", 88, GameScreen.listRows[0]);

        TapGameTest.pressUntil(Player.DOWN, "Rest", () -> GameScreen.selectedRow == 1);
        TapGameTest.pressUntil(Player.FIRE, "no rest", () -> GameScreen.isDialogOpen);
        assertText(53); // energy above 70
        TapGameTest.toHubMenu();

        TapGameTest.pressUntil(Player.UP, "Jobs", () -> GameScreen.selectedRow == 0);
        TapGameTest.openJob(100);
        assertText(82);
        TapGameTest.pressUntil(Player.SOFT_RIGHT, "the job list", () -> Player.screen() == 12);
        assertEquals(100, GameScreen.listRows[0]);

        GameScreen.playerRating = 20; // rank 1 of 5
        TapGameTest.pressUntil(Player.FIRE, "the job's description", () -> Player.screen() == 13);
        PauseTest.toJob();
        // Starting the job spends its week at once: 52 weeks become 51, energy 100 becomes 90 and
        // money 10,000 becomes 7,500.
        assertEquals("a week", 51, GameScreen.weeksLeft);
        assertEquals("its energy", 90, GameScreen.energy);
        assertEquals("the week's costs", 7500, GameScreen.playerMoney);
        // countdownStart is -1 outside the countdown, so Fire is pressed until it starts and Down
        // until it is over.
        TapGameTest.pressUntil(Player.FIRE, "the countdown", () -> GameScreen.countdownStart != -1);
        TapGameTest.pressUntil(Player.DOWN, "a lit pad", () -> GameScreen.countdownStart == -1);
        // Each press goes to the lane that is not lit (right when lane 0 is active, left
        // otherwise), so every press misses.
        while (!GameScreen.isRoundOver) { // each miss takes 3 s off the round
            Player.press(GameScreen.activeLane == 0 ? Player.RIGHT : Player.LEFT);
        }
        Player.waitFor("the result of a job badly done", () -> GameScreen.isDialogOpen);
        TapGameTest.closeResult(17);
        // The expected text is label 47 with its %1 filled by label 21.
        assertEquals(GameScreen.labels[47].replace("%1", GameScreen.labels[21]), GameScreen.savedLayoutText);
        TapGameTest.pressUntil(Player.FIRE, "the week report", () -> Player.screen() == 16);
        assertTrue(GameScreen.savedLayoutText.startsWith("Week over. 51 weeks left."));
        TapGameTest.toHubMenu();
    }

    @Test
    public void b_theJobListRefusesWhatTheEnergyOrWeeksLeftCannotPay() {
        TapGameTest.toHubMenu();
        // plannedWeeksLeft is kept equal to weeksLeft whenever weeksLeft is set by hand.
        GameScreen.weekJobs[0] = 104; // this week offers the sequence first
        GameScreen.plannedWeeksLeft = GameScreen.weeksLeft;
        // One below each limit is refused, first 39 energy and then 3 weeks; 40 energy with 4
        // weeks opens the description.
        GameScreen.energy = 39;
        TapGameTest.pressUntil(Player.FIRE, "the job list", () -> Player.screen() == 12);
        TapGameTest.pressUntil(Player.FIRE, "no job", () -> GameScreen.isDialogOpen);
        assertText(76); // 40 energy
        TapGameTest.pressUntil(Player.FIRE, "the job list", () -> !GameScreen.isDialogOpen);
        GameScreen.energy = 40;
        GameScreen.weeksLeft = GameScreen.plannedWeeksLeft = 3;
        TapGameTest.pressUntil(Player.FIRE, "no job", () -> GameScreen.isDialogOpen);
        assertText(29); // 4 weeks
        TapGameTest.pressUntil(Player.FIRE, "the job list", () -> !GameScreen.isDialogOpen);
        GameScreen.weeksLeft = GameScreen.plannedWeeksLeft = 4;
        TapGameTest.pressUntil(Player.FIRE, "the job's description", () -> Player.screen() == 13);
        assertText(86);
    }
}
