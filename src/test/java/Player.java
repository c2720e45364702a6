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
    /**
     * The emulator's codes for the d-pad, Fire and the soft keys. Digit keys are sent as their
     * character codes ('4' is 52).
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet as the emulator does; the game's static fields are the test's own. */
    static void start() {
        // The system class loader loads GameApp, so GameScreen's static fields are the same ones
        // the test reads.
        Headless.main(new String[] {"--usesystemclassloader", "--quiet", "GameApp"});
    }

    /** Starts the MIDlet with its record stores kept in files under user.home, as a phone keeps them. */
    static void startWithFiles() {
        // With "--rms file", the record stores survive the JVM and are read back at the next
        // start.
        Headless.main(new String[] {"--usesystemclassloader", "--quiet", "--rms", "file", "GameApp"});
    }

    /**
     * One start of the phone: runs main(args) of a test class in a JVM of its own, whose record
     * stores live under home, and fails unless it exits with 0.
     */
    static void runStart(Class<?> scenario, File home, String... args) throws Exception {
        // The child JVM is headless, runs GameScreen.run interpreted (the JIT is told, quietly, to
        // skip it), puts user.home at home, and uses this JVM's class path.
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Djava.awt.headless=true", "-XX:CompileCommand=quiet", "-XX:CompileCommand=exclude,GameScreen::run",
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
                scenario.getName()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).inheritIO().start();
        // A start that has not ended after 120 s is killed and fails the test.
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
        // Any awaited state gets 30 s before the test fails with what it waited for.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(20);
        }
        // tickCounter counts the game loop's frames. A loop that has stopped ticking holds this
        // wait for 2 s at most.
        int frame = GameScreen.tickCounter;
        end = System.currentTimeMillis() + 2000;
        while (GameScreen.tickCounter < frame + 2 && System.currentTimeMillis() < end) {
            sleep(10);
        }
    }

    static void press(int key) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        // Each press is held 60 ms and followed by a 200 ms pause, so a press costs about 260 ms.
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
        // An empty stack has screenStackTop below 0.
        return GameScreen.screenStackTop < 0 ? -1 : GameScreen.screenStack[GameScreen.screenStackTop];
    }

    /** The menu item under the cursor. */
    static int item() {
        return GameScreen.menuItemIds[GameScreen.selectedItem];
    }

    /** Starts the game, answers the sound question, skips the intro and waits for the main menu. */
    static void toMainMenu(boolean sound) {
        start();
        answerSoundAndSkipIntro(sound);
    }

    static void answerSoundAndSkipIntro(boolean sound) {
        waitFor("the sound question", () -> GameScreen.inIntro && GameScreen.confirmShown);
        press(sound ? SOFT_LEFT : SOFT_RIGHT);
        waitFor("the intro", () -> GameScreen.inIntro && !GameScreen.confirmShown);
        press(FIRE);
        waitFor("the main menu", () -> !GameScreen.inIntro && screen() == 0);
    }

    /** Moves the cursor down to a menu item of the current screen. */
    static void moveTo(int item) {
        // At most 20 presses down, enough to wrap round any menu. An item the screen lacks fails
        // the test.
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

    /** Presses a key until the game shows the change; a press the game dropped is pressed again. */
    static void pressUntil(int key, String what, Condition done) {
        // At most 20 presses, each given 2 s to show. After that, waitFor still allows 30 s and
        // names what failed.
        for (int i = 0; i < 20 && !done.holds(); i++) {
            press(key);
            long end = System.currentTimeMillis() + 2000;
            while (!done.holds() && System.currentTimeMillis() < end) {
                sleep(20);
            }
        }
        waitFor(what, done);
    }

    /** Starts new careers until the first week offers the job, then opens its description. */
    static void toJob(int job) {
        start();
        waitFor("the sound question", () -> GameScreen.inIntro && GameScreen.confirmShown);
        pressUntil(SOFT_RIGHT, "the intro", () -> !GameScreen.confirmShown);
        pressUntil(FIRE, "the main menu", () -> !GameScreen.inIntro && screen() == 0);
        while (true) {
            // Item 1 is New career. Each press must move the cursor before the next one is sent.
            while (item() != 1) {
                int from = item();
                pressUntil(DOWN, "New career", () -> item() != from);
            }
            pressUntil(FIRE, "the hub or a confirmation", () -> screen() == 11 || GameScreen.confirmShown);
            // A confirmation shows only when a saved career exists, and Soft Left answers Yes.
            if (GameScreen.confirmShown) {
                pressUntil(SOFT_LEFT, "the hub", () -> screen() == 11);
            }
            pressUntil(FIRE, "the greeting read", () -> screen() == 11 && !GameScreen.isDialogOpen);
            // Only the first weekJobCount entries are this week's jobs.
            for (int i = 0; i < GameScreen.weekJobCount; i++) {
                if (GameScreen.weekJobs[i] == job) {
                    openJob(job);
                    return;
                }
            }
            // The job was not offered this week: back to the main menu for another career. This
            // loops until the job is dealt.
            pressUntil(SOFT_RIGHT, "the main menu", () -> screen() == 0 && !GameScreen.inGame && !GameScreen.startRequested);
        }
    }

    /** From the hub: the job list, the job, its description. */
    static void openJob(int job) {
        pressUntil(FIRE, "the job list", () -> screen() == 12 && GameScreen.listRows[0] >= 100);
        int i = 0;
        // The job must be among weekJobs, or this search runs off the array.
        while (GameScreen.weekJobs[i] != job) {
            i++;
        }
        // Assumes the list rows follow weekJobs order and the cursor starts on row 0.
        while (GameScreen.selectedRow < i) {
            int from = GameScreen.selectedRow;
            pressUntil(DOWN, "the next job", () -> GameScreen.selectedRow != from);
        }
        pressUntil(FIRE, "the job description", () -> screen() == 13);
    }

    /** Moves the cursor to a position and presses up once the last swap has slid into place. */
    static void swap(int at) {
        while (GameScreen.cursorCell != at) {
            int from = GameScreen.cursorCell;
            pressUntil(at < from ? LEFT : RIGHT, "the cursor", () -> GameScreen.cursorCell != from);
        }
        // animStartTime is 0 when no slide is running. Up pressed during a slide may be lost.
        waitFor("the slide", () -> GameScreen.animStartTime == 0);
        int moves = GameScreen.movesUsed, deals = GameScreen.dealCount;
        // A swap shows either as one more move used or, when it ends the row, as a new deal.
        pressUntil(UP, "a swap", () -> GameScreen.movesUsed != moves || GameScreen.dealCount != deals);
        // Settled: the slide is over, or a new row is dealt (after a sorted row or a spent budget).
        waitFor("the swap settled", () -> GameScreen.animStartTime == 0 || GameScreen.dealCount != deals);
    }

    /** The swap that brings the first wrong cell's symbol one step nearer, or -1 when the row is sorted. */
    static int sortingSwap() {
        // Example: current [2,0,1], target [0,1,2]. Cell 0 is wrong, and 0 sits at 1, so the
        // result is 0 and the row becomes [0,2,1]. The next call returns 1 and gives [0,1,2].
        int[] c = GameScreen.currentOrder, t = GameScreen.targetOrder;
        int i = 0;
        while (i < GameScreen.cellCount && c[i] == t[i]) {
            i++;
        }
        if (i == GameScreen.cellCount) {
            return -1;
        }
        int j = i + 1;
        // currentOrder holds the same symbols as targetOrder, so t[i] is found to the right of i.
        while (c[j] != t[i]) {
            j++;
        }
        return j - 1;
    }
}
