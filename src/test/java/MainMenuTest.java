import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void startReachesTheMainMenu() {
        Player.toMainMenu(false);
        assertEquals(0, GameScreen.saveFlags[0]);
        assertEquals(1, Player.item());
    }
}
