import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void startAnsweredNoReachesTheMainMenuWithSoundOff() {
        Player.toMainMenu(false);
        // settings[0] is the sound answer: 0 after No.
        assertEquals(0, GameScreen.settings[0]);
        // With no saved career, Continue (item 0) is hidden: the cursor starts on New career and
        // the wrap from the top and back skips it.
        assertEquals(1, Player.item());
        Player.press(Player.UP);
        // Up from New career wraps to Exit (item 5) and skips the hidden Continue.
        Player.waitFor("the wrap to Exit", () -> Player.item() == 5);
        Player.press(Player.DOWN);
        Player.waitFor("the wrap back to New career", () -> Player.item() == 1);
    }
}
