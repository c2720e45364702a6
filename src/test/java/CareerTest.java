import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new career and the weekly hub (screens 10-17). Helpers are TapGameTest's. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {
    static void assertText(int text) {
        assertTrue("dialog " + text, GameScreen.isChoiceOpen);
        assertEquals(GameScreen.labels[text], GameScreen.titleText);
    }

    @Test
    public void a_aNewCareerTakesAJobAndLosesARank() {
        Player.toMainMenu(false);
        Player.choose(1);
        Player.waitFor("the greeting", () -> Player.screen() == 11 && GameScreen.isChoiceOpen);
        assertText(194);
        assertEquals(10000, GameScreen.healthValue);
        assertEquals(52, GameScreen.charSpacing);
        assertEquals(100, GameScreen.energy);
        TapGameTest.toHubMenu();
        assertEquals("Jobs, Rest, Property", 88, GameScreen.recordTable[0]);

        TapGameTest.pressUntil(Player.DOWN, "Rest", () -> GameScreen.backgroundOffset == 1);
        TapGameTest.pressUntil(Player.FIRE, "no rest", () -> GameScreen.isChoiceOpen);
        assertText(53); // energy above 70
        TapGameTest.toHubMenu();

        TapGameTest.pressUntil(Player.UP, "Jobs", () -> GameScreen.backgroundOffset == 0);
        TapGameTest.openJob(100);
        assertText(82);
        TapGameTest.pressUntil(Player.SOFT_RIGHT, "the job list", () -> Player.screen() == 12);
        assertEquals(100, GameScreen.recordTable[0]);

        GameScreen.depth = 20; // rank 1 of 5
        TapGameTest.pressUntil(Player.FIRE, "the job's description", () -> Player.screen() == 13);
        PauseTest.toJob();
        assertEquals("a week", 51, GameScreen.charSpacing);
        assertEquals("its energy", 90, GameScreen.energy);
        assertEquals("the week's costs", 7500, GameScreen.healthValue);
        TapGameTest.pressUntil(Player.FIRE, "the countdown", () -> GameScreen.messageTimer != -1);
        TapGameTest.pressUntil(Player.DOWN, "a lit pad", () -> GameScreen.messageTimer == -1);
        while (!GameScreen.isBonusActive) { // each miss takes 3 s off the round
            Player.press(GameScreen.scrollSpeed == 0 ? Player.RIGHT : Player.LEFT);
        }
        Player.waitFor("the result of a job badly done", () -> GameScreen.isChoiceOpen);
        TapGameTest.closeResult(17);
        assertEquals(GameScreen.labels[47].replace("%1", GameScreen.labels[21]), GameScreen.titleText);
        TapGameTest.pressUntil(Player.FIRE, "the week report", () -> Player.screen() == 16);
        assertTrue(GameScreen.titleText.startsWith("Week over. 51 weeks left."));
        TapGameTest.toHubMenu();
    }

    @Test
    public void b_theJobListRefusesWhatTheEnergyOrWeeksLeftCannotPay() {
        TapGameTest.toHubMenu();
        GameScreen.handValues[0] = 104; // this week offers the sequence first
        GameScreen.fontWidth = GameScreen.charSpacing;
        GameScreen.energy = 39;
        TapGameTest.pressUntil(Player.FIRE, "the job list", () -> Player.screen() == 12);
        TapGameTest.pressUntil(Player.FIRE, "no job", () -> GameScreen.isChoiceOpen);
        assertText(76); // 40 energy
        TapGameTest.pressUntil(Player.FIRE, "the job list", () -> !GameScreen.isChoiceOpen);
        GameScreen.energy = 40;
        GameScreen.charSpacing = GameScreen.fontWidth = 3;
        TapGameTest.pressUntil(Player.FIRE, "no job", () -> GameScreen.isChoiceOpen);
        assertText(29); // 4 weeks
        TapGameTest.pressUntil(Player.FIRE, "the job list", () -> !GameScreen.isChoiceOpen);
        GameScreen.charSpacing = GameScreen.fontWidth = 4;
        TapGameTest.pressUntil(Player.FIRE, "the job's description", () -> Player.screen() == 13);
        assertText(86);
    }
}
