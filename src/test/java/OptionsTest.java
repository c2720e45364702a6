import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

public class OptionsTest {
    /** One start of the phone: "set" turns sound on and steps the volume down twice; "check" reads them back. */
    public static void main(String[] args) {
        // Each start runs in a JVM of its own, so System.exit is what ends it, and its code is
        // what runStart checks.
        try {
            play(args[0]);
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    private static void play(String step) {
        Player.startWithFiles();
        Player.answerSoundAndSkipIntro(true);
        Player.choose(2);
        Player.waitFor("the options screen", () -> Player.screen() == 1);
        if (step.equals("set")) {
            // Two steps down take the volume from 64 to 48, so each step is 16 / 2 = 8.
            Player.moveTo(7);
            Player.press(Player.LEFT);
            Player.press(Player.LEFT);
            Player.waitFor("the volume stepped down", () -> GameScreen.settings[1] == 48);
            Player.press(Player.SOFT_RIGHT);
            Player.waitFor("the main menu", () -> Player.screen() == 0);
            // The options are written on Exit, so the run waits for the MIDlet to be destroyed
            // before it exits with 0.
            Player.choose(5);
            Player.waitFor("the options saved on exit", () -> GameApp.canvas == null);
        } else {
            // Sound is asked for again at each start; Yes restores the kept volume.
            assertEquals(1, GameScreen.settings[0]);
            assertEquals(48, GameScreen.settings[1]);
        }
    }

    @Test
    public void theVolumeIsKeptAcrossAStart() throws Exception {
        // Both runs share one home, so "check" reads the record-store files that "set" left.
        File home = Files.createTempDirectory("phone").toFile();
        Player.runStart(OptionsTest.class, home, "set");
        Player.runStart(OptionsTest.class, home, "check");
    }
}
