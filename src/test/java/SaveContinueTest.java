/*
 * Checks that a career survives between two starts of the game that share one home directory. The
 * test calls runStart twice on the same temporary directory, once with "save" and once with
 * "continue", and main picks a path by that argument. The save path starts a new career, plants
 * money, weeks left and the first bitmap bytes, then leaves the hub to the main menu. The resume
 * path first answers No to a new career, then takes Continue and compares every planted value. Any
 * throwable in main exits with status 1 and success exits with 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

/** Save and Continue: leaving the hub saves the career; Continue after a new start resumes it. */
public class SaveContinueTest {
    static final byte[] PROPERTY = {0, 0, 0, 0, 0, 0x38}; // a building on cell (0, 1)

    /** One start of the phone: "save" plays into a career and leaves the hub; "continue" resumes it. */
    public static void main(String[] args) {
        try {
            Player.startWithFiles();
            Player.answerSoundAndSkipIntro(false);
            // A missing argument throws here too and is caught below, so it also ends in exit
            // status 1.
            if (args[0].equals("save")) {
                save();
            } else {
                resume();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    private static void save() {
        // The highlighted item is 1 while no career is stored and 0 once Continue exists, so this
        // also checks the fresh home directory.
        assertEquals("no Continue yet", 1, Player.item());
        Player.choose(1);
        TapGameTest.toHubMenu();
        // Some weeks later, with a property.
        GameScreen.playerMoney = 123456;
        GameScreen.weeksLeft = 40;
        System.arraycopy(PROPERTY, 0, GameScreen.bitmap, 0, PROPERTY.length);
        TapGameTest.pressUntil(Player.SOFT_RIGHT, "the main menu", () -> Player.screen() == 0 && !GameScreen.inGame);
        assertEquals("Continue", 0, Player.item());
    }

    private static void resume() {
        assertEquals("Continue", 0, Player.item());
        assertEquals(0, GameScreen.shortTable[324]);
        Player.choose(1);
        Player.waitFor("a question before a new career", () -> GameScreen.confirmShown);
        assertEquals(GameScreen.labels[192], GameScreen.message);
        // Answering No keeps the stored career, so Continue can still be chosen next.
        TapGameTest.pressUntil(Player.SOFT_RIGHT, "No", () -> !GameScreen.confirmShown);
        Player.choose(0);
        Player.waitFor("the hub", () -> Player.screen() == 11 && GameScreen.isDialogOpen);
        // The greeting carries the 40 weeks planted before saving.
        assertTrue(GameScreen.savedLayoutText.startsWith("Welcome back! 40 weeks left."));
        assertEquals(123456, GameScreen.playerMoney);
        assertEquals(40, GameScreen.weeksLeft);
        // Only the first PROPERTY.length cells of the bitmap are compared: the ones the save path
        // overwrote.
        byte[] cells = new byte[PROPERTY.length];
        System.arraycopy(GameScreen.bitmap, 0, cells, 0, cells.length);
        assertArrayEquals(PROPERTY, cells);
    }

    @Test
    public void continueAfterANewStartResumesTheCareer() throws Exception {
        // A new empty directory for each test run, so the "save" start never sees a career from an
        // earlier run.
        File home = Files.createTempDirectory("phone").toFile();
        Player.runStart(SaveContinueTest.class, home, "save");
        Player.runStart(SaveContinueTest.class, home, "continue");
    }
}
