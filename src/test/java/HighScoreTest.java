/*
 * Starts the game with sound off, opens main-menu item 3 and checks the high-score page on screen
 * 18: a top score of 1,800,000, first and last strings from labels 30 and 39, and a record store
 * named "4200". It then pages down and back, and the right soft key returns to screen 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class HighScoreTest {
    @Test
    public void theHighScorePageShowsTheDefaultTableAndPages() {
        Player.toMainMenu(false);
        Player.choose(3);
        Player.waitFor("the high-score page", () -> Player.screen() == 18);
        assertEquals(1, GameScreen.screenType);
        assertEquals(1800000, GameScreen.highScores[0]);
        assertEquals(GameScreen.labels[30], GameScreen.highScoreStrings[0]);
        assertEquals(GameScreen.labels[39], GameScreen.highScoreStrings[9]);
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("4200"));
        // Twenty lines do not fit one page: down turns a page, up turns back.
        assertTrue(GameScreen.maxTextScroll > 0);
        Player.press(Player.DOWN);
        // One Down press moves textScroll by exactly linesPerPage, a whole page.
        Player.waitFor("the next page", () -> GameScreen.textScroll == GameScreen.linesPerPage);
        Player.press(Player.UP);
        Player.waitFor("the first page", () -> GameScreen.textScroll == 0);
        Player.press(Player.SOFT_RIGHT);
        Player.waitFor("the main menu again", () -> Player.screen() == 0);
    }
}
