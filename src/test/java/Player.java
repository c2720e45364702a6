import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays the game as a person would: starts the MIDlet in MicroEmulator's headless mode, presses the
 * phone's keys through the emulator's display and waits for what the game shows.
 */
final class Player {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet as the emulator does; the game's static fields are the test's own. */
    static void start() {
        Headless.main(new String[] {"--usesystemclassloader", "--quiet", "GameApp"});
    }

    /** Starts the MIDlet with its record stores kept in files under user.home, as a phone keeps them. */
    static void startWithFiles() {
        Headless.main(new String[] {"--usesystemclassloader", "--quiet", "--rms", "file", "GameApp"});
    }

    /**
     * One start of the phone: runs main(args) of a test class in a JVM of its own, whose record
     * stores live under home, and fails unless it exits with 0.
     */
    static void runStart(Class<?> scenario, File home, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Djava.awt.headless=true", "-XX:CompileCommand=quiet", "-XX:CompileCommand=exclude,GameScreen::run",
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
                scenario.getName()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            fail(scenario.getName() + " " + Arrays.toString(args) + " did not end");
        }
        assertEquals(scenario.getName() + " " + Arrays.toString(args), 0, process.exitValue());
    }

    /**
     * Waits until the condition holds, then lets the game's loop run two more frames (for at most
     * two seconds), so that a key pressed next is not dropped by the step that is still under way.
     */
    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(20);
        }
        int frame = GameScreen.tickCounter;
        end = System.currentTimeMillis() + 2000;
        while (GameScreen.tickCounter < frame + 2 && System.currentTimeMillis() < end) {
            sleep(10);
        }
    }

    static void press(int key) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        sleep(60);
        display.keyReleased(key);
        sleep(200);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The menu screen on top of the stack, or -1. */
    static int screen() {
        return GameScreen.currentIndex < 0 ? -1 : GameScreen.cardColors[GameScreen.currentIndex];
    }

    /** The menu item under the cursor. */
    static int item() {
        return GameScreen.cellIds[GameScreen.bet];
    }

    /** Starts the game, answers the sound question, skips the intro and waits for the main menu. */
    static void toMainMenu(boolean sound) {
        start();
        answerSoundAndSkipIntro(sound);
    }

    static void answerSoundAndSkipIntro(boolean sound) {
        waitFor("the sound question", () -> GameScreen.dialogOpen && GameScreen.inOptions);
        press(sound ? SOFT_LEFT : SOFT_RIGHT);
        waitFor("the intro", () -> GameScreen.dialogOpen && !GameScreen.inOptions);
        press(FIRE);
        waitFor("the main menu", () -> !GameScreen.dialogOpen && screen() == 0);
    }

    /** Moves the cursor down to a menu item of the current screen. */
    static void moveTo(int item) {
        for (int i = 0; i < 20 && item() != item; i++) {
            press(DOWN);
        }
        if (item() != item) {
            fail("no item " + item + " on screen " + screen());
        }
    }

    /** Moves the cursor down to a menu item of the current screen and selects it. */
    static void choose(int item) {
        moveTo(item);
        press(FIRE);
    }
}
