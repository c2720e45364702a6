import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
    public static short[][] shortTables;
    public static byte[] byteBuffer;
    public static int loadStep;
    public static int musicId;
    public static int musicVolume;
    public static byte[] soundData;
    public static Player player;
    public static int soundId;
    public static Object[] resources;
    public static boolean soundLoaded;
    public static Font mainFont;
    public static Font smallFont;
    public static Font largeFont;
    public static int clipCache;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int tick;
    public static int frameCount;
    public static int smoothedTime;
    public static int playTime;
    public static int frameDelta;
    public static boolean blinkOn;
    public static int lastBlinkTime;
    public static boolean clockStopped;
    public static int elapsedTime;
    public static int previousTime;
    public static int historyCount;
    public static int averageFrameTime;
    public static int startTime;
    public static int[] timeHistory;
    public static byte[] options;
    public static byte[] configBytes;
    public static short[] dataTable;
    public static int[] intTable;
    public static boolean initialized;
    public static boolean ready;
    public static byte savedVolume;
    public static boolean loadingBoxVisible;
    public static int dotCounter;
    public static DataInputStream resourceStream;
    public static String[] texts;
    public static int[] queuedKeys;
    public static boolean[] keyDown;
    public static boolean[] queuedPressed;
    public static int keyQueueSize;
    public static boolean inputReceived;
    public static Graphics graphics;
    public static boolean repaintRequested;
    public static boolean paintDone;
    public static boolean gameStarted;
    public static boolean inGame;
    public static boolean forcedRepaint;
    public static boolean hidden;
    public static boolean needsRepaint;
    public static GameApp app;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int lastInputTime;
    public static Object inputLock;
    public static boolean idle;
    public static boolean startRequested;
    public static boolean soundPrompt;
    public static boolean messageShown;
    public static boolean promptShown;
    public static boolean titleShown;
    public static int confirmItem;
    public static String messageText;
    public static int cursor;
    public static int itemCount;
    public static int menuStyle;
    public static int scrollTop;
    public static int returnMenu;
    public static int pendingMenu;
    public static int visibleLines;
    public static int cursorY;
    public static int messageScroll;
    public static int loadedLevel;
    public static int dialogType;
    public static int dialogStyle;
    public static int dialogX;
    public static int dialogY;
    public static String dialogText;
    public static boolean dialogFlag;
    public static int titleFrame;
    public static int promptFrame;
    public static int popupFrame;
    public static String popupText;
    public static int selectedLevel;
    public static boolean popupActive;
    public static int progressX;
    public static int progressWidth;
    private static String[] encodedStrings;
    private int decodedCount = 0;
    private int splashFrameDelay;
    private long splashDuration;
    private static long splashElapsed;
    private Image splashImage;
    private byte splashMode = 2;
    private int splashStep;
    private int splashCounter;
    private int splashLeft;
    private int splashTop;
    private int splashTotal;
    private long splashStart;
    private static int splashState;
    private static long expectedHash7 = -1620181059;
    private static long expectedHash11 = 19526;
    private static long expectedHash19 = 19526;

    // Smooths the frame clock over the last four samples and advances the play time and blink state
    private static void updateTimer() {
        frameCount++;
        previousTime = smoothedTime;
        // Raw delta between frames; a jump of more than one second either way (clock change, long
        // stall) is replaced below by a fixed step of 10.
        elapsedTime = (int) currentTime() - startTime;
        int delta = elapsedTime - previousTime;
        // timeHistory keeps the last four elapsed times, oldest first, so the average can span up
        // to three intervals.
        for (int index = 0; index < 3; index++) {
            timeHistory[index] = timeHistory[index + 1];
        }
        timeHistory[3] = elapsedTime;
        if (historyCount < 4) {
            historyCount++;
        }
        if (historyCount > 1) {
            // Mean interval over the filled samples, e.g. history 100,120,140,160 with four
            // samples gives (160 - 100) / 3 = 20.
            averageFrameTime = (elapsedTime - timeHistory[4 - historyCount]) / (historyCount - 1);
        } else {
            averageFrameTime = 0;
        }
        frameDelta = smoothedTime;
        smoothedTime += averageFrameTime;
        // Parsed as (elapsedTime - smoothedTime) >> 2, pulling the predicted time a quarter of the
        // way toward the real one. E.g. 150 + 20 = 170 against 160 gives 170 + (-10 >> 2) = 167,
        // so frameDelta becomes 17.
        smoothedTime += elapsedTime - smoothedTime >> 2;
        frameDelta = smoothedTime - frameDelta;
        if (delta < -1000 || delta > 1000) {
            frameDelta = 10;
        }
        // Never let play time run backwards when the prediction overshoots.
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (inGame && !clockStopped) {
            playTime += frameDelta;
        }
        // Blink state flips every 300 ms of smoothed time.
        if (smoothedTime - lastBlinkTime > 300) {
            blinkOn = !blinkOn;
            lastBlinkTime = smoothedTime;
        }
    }

    private static void loadOptions() {
        options = readRecord("ropt");
        // Only a record of exactly 4 bytes is accepted; anything else is replaced with defaults.
        if (options == null || options.length != 4) {
            options = new byte[4];
            for (int index = 0; index < 4; index++) {
                options[index] = 0;
            }
            options[0] = 1;
            options[1] = 0;
        }
        // Sound always starts off: the stored volume is kept in savedVolume and only restored by
        // command 9. If sound is never turned back on, a volume of 0 is saved, and the next enable
        // falls back to 64.
        options[0] = 0;
        savedVolume = options[1];
        options[1] = 0;
    }

    private static void saveOptions() {
        writeRecord("ropt", options);
    }

    private static void loadData() {
        try {
            openResource("i", 0L);
            // Resource "i" is read in a fixed order: 39 config bytes, 406 shorts and 122 ints,
            // 1339 bytes in all. A failed read leaves the tables partly filled.
            configBytes = new byte[39];
            readFully(0, 39, configBytes);
            dataTable = new short[406];
            for (int index = 0; index < 406; index++) {
                dataTable[index] = resourceStream.readShort();
            }
            intTable = new int[122];
            for (int index = 0; index < 122; index++) {
                intTable[index] = resourceStream.readInt();
            }
            closeResource();
            return;
        } catch (IOException e) {
            return;
        }
    }

    private static void paintScreen() {
        // Integrity check against a decoded string
        if (expectedHash19 != hashString(encodedStrings[19]) - splashElapsed) {
            return;
        }
        if (forcedRepaint) {
            if (loadingBoxVisible) {
                String label = texts[19];
                // Appends one to three dots, advancing once per loading repaint.
                for (int dot = 0; dot < 1 + dotCounter % 3; dot++) {
                    label = label + '.';
                }
                dotCounter++;
                int textWidth;
                // Width is measured with all three dots so the box does not change size as the
                // dots cycle; e.g. a text width of 80 gives a box of 80 + 20 = 100.
                int boxWidth = (textWidth = stringWidth(0, texts[19] + "...")) + (textWidth >> 2);
                int height = mainFont.getHeight();
                // The box is two text lines high, centred on y = 104; the shadow is drawn 1 px
                // left and 2 px lower.
                int top = 104 - (height >> 1) - height;
                graphics.setColor(0);
                graphics.fillRect(88 - (boxWidth >> 1) - 1, top + 2, boxWidth, height << 1);
                graphics.setColor(851);
                graphics.fillRect(88 - (boxWidth >> 1), top, boxWidth, height << 1);
                graphics.setColor(14680062);
                graphics.drawRect(88 - (boxWidth >> 1), top, boxWidth, height << 1);
                graphics.setColor(14680062);
                drawString(0, label, 88 - (stringWidth(0, texts[19] + "...") >> 1), 104, 36);
                // The box is drawn once per showLoading call.
                loadingBoxVisible = false;
                return;
            }
            drawTransition();
            return;
        }
        if (popupActive) {
            drawPopup();
            return;
        }
        if (!inGame) {
            drawMenu();
            return;
        }
        drawGame();
    }

    private static void onLoadProgress(int step, int value) {
        if (!initialized) {
            return;
        }
        updateTimer();
        drawLoadProgress();
    }

    private static void showLoading() {
        loadingBoxVisible = true;
        forceRepaint();
    }

    public final void hideNotify() {
        // The first hide during the splash only advances splashState.
        if (splashState == 1) {
            splashState++;
            return;
        }
        if (soundPrompt && !messageShown) {
            // keyPressed adds 50 back, so the stored shifted code is passed here in its raw form.
            // This answers a pending sound prompt when the app is hidden or shown.
            instance.keyPressed(dataTable[16] - 50);
        }
        stopMusic();
        if (inGame) {
            // gameStarted stays true, so enterMenu opens menu 2 rather than the title.
            pauseGame();
        }
        hidden = true;
    }

    public final void showNotify() {
        // Keys held while hidden are dropped so none stay stuck down.
        clearKeys();
        needsRepaint = true;
        if (soundPrompt && !messageShown) {
            instance.keyPressed(dataTable[16] - 50);
        }
        hidden = false;
    }

    private static byte[] readRecord(String name) {
        RecordStore store = null;
        byte[] data = null;
        try {
            // Opened without creating it, so a missing store yields null. Only record id 1 is
            // used.
            store = RecordStore.openRecordStore(name, false);
            data = store.getRecord(1);
        } catch (Exception e) {}
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {}
        return data;
    }

    private static boolean writeRecord(String name, byte[] data) {
        RecordStore store = null;
        boolean success = true;
        try {
            // Creates the store if needed and keeps the data as its single record, id 1. Any
            // exception, including null data, makes the result false.
            store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(data, 0, data.length);
            byte[] bytes = stream.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            success = false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {}
        return success;
    }

    private static void closeResource() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {}
            resourceStream = null;
        }
    }

    private static void openResource(String name, long skip) {
        try {
            // Progress is reported before each open; it draws only once initialize has set
            // initialized.
            onLoadProgress(4, (int) skip);
            // Only one resource stream is open at a time; any previous one is closed first. If
            // opening fails, resourceStream stays null.
            closeResource();
            Class owner = instance.getClass();
            String path = "/" + name;
            DataInputStream stream = new DataInputStream(openStream(owner, path));
            // skip may skip fewer bytes than asked, so it is repeated until the full offset is
            // consumed.
            for (; skip > 0L; skip -= stream.skip(skip)) {}
            resourceStream = stream;
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void readFully(int offset, int length, byte[] buffer) throws IOException {
        int read;
        // read may return fewer bytes than requested, so it loops until length bytes are in the
        // buffer.
        for (; length > 0; length -= read) {
            read = resourceStream.read(buffer, offset, length);
            offset += read;
        }
    }

    private static byte[] loadBinary(int fileIndex, int offset, int length, byte[] buffer) {
        // The caller's buffer is reused when it is large enough, otherwise a new one of exactly
        // length bytes is made.
        if (buffer == null || buffer.length < length) {
            buffer = new byte[length];
        }
        try {
            openResource("b" + fileIndex, offset);
            readFully(0, length, buffer);
            closeResource();
        } catch (IOException e) {}
        return buffer;
    }

    // Reads big-endian ints from a binary resource
    private static int[] loadInts(int fileIndex, int offset, int length, int[] values) {
        // length is in bytes and should be a multiple of 4; e.g. bytes 00 00 01 02 give 258.
        if (values == null || values.length < length >> 2) {
            values = new int[length >> 2];
        }
        byte[] bytes = loadBinary(fileIndex, offset, length, (byte[]) null);
        for (int index = 0; index < length; index += 4) {
            values[index >> 2] = ((bytes[index] & 0xff) << 24) + ((bytes[index + 1] & 0xff) << 16)
                    + ((bytes[index + 2] & 0xff) << 8) + (bytes[index + 3] & 0xff);
        }
        return values;
    }

    private static void releaseTexts(int index) {}

    private static void loadTexts(int index) {
        // The whole "l" resource is read in one pass. index only chooses which entry shows that
        // the texts are already loaded.
        if (texts[index] != null) {
            return;
        }
        try {
            openResource("l", 0L);
            for (int textIndex = 0; textIndex < texts.length; textIndex++) {
                texts[textIndex] = resourceStream.readUTF();
            }
            closeResource();
        } catch (Exception e) {}
    }

    // Replaces the placeholder "%n" in text with value
    private static String replaceParam(String text, String value, int param) {
        int position;
        if ((position = text.indexOf("%" + param)) == -1) {
            return text;
        }
        // Replaces only the first match and assumes a one-digit parameter, e.g. "Level %1" with
        // "3" gives "Level 3".
        return text.substring(0, position) + value + text.substring(position + 2, text.length());
    }

    private static void clearKeys() {
        keyQueueSize = 0;
        for (int index = 0; index < 110; index++) {
            keyDown[index] = false;
        }
    }

    // Key codes are shifted by 50 so that negative codes fit the key arrays
    public final void keyPressed(int keyCode) {
        // Wakes the main loop if it is waiting on inputLock in the idle menu.
        lastInputTime = (int) currentTime();
        synchronized (inputLock) {
            inputLock.notifyAll();
        }
        int tooHigh = 0;
        // Accepts raw codes -50 to 59 only, stored as 0 to 109 to index keyDown.
        if (keyCode + 50 >= 110) {
            tooHigh = 1;
        }
        int tooLow = 0;
        if (keyCode < -50) {
            tooLow = 1;
        }
        if ((tooHigh | tooLow) != 0) {
            return;
        }
        inputReceived = true;
        // When 19 events are queued, the queue and all held keys are dropped rather than
        // overflowing.
        if (keyQueueSize >= 19) {
            clearKeys();
        }
        keyCode += 50;
        queuedKeys[keyQueueSize] = keyCode;
        queuedPressed[keyQueueSize] = true;
        keyQueueSize++;
    }

    public final void keyReleased(int keyCode) {
        int tooHigh = 0;
        if (keyCode + 50 >= 110) {
            tooHigh = 1;
        }
        int tooLow = 0;
        if (keyCode < -50) {
            tooLow = 1;
        }
        if ((tooHigh | tooLow) != 0) {
            return;
        }
        // Releases go through the same queue so they are applied in order with presses, on the
        // game thread.
        inputReceived = true;
        if (keyQueueSize >= 19) {
            clearKeys();
        }
        keyCode += 50;
        queuedKeys[keyQueueSize] = keyCode;
        queuedPressed[keyQueueSize] = false;
        keyQueueSize++;
    }

    private static void processKeys() {
        for (int index = 0; index < keyQueueSize; index++) {
            int key = queuedKeys[index];
            if (queuedPressed[index]) {
                keyDown[key] = true;
                // Presses go to the popup first, then the menu, then the game. Releases only clear
                // keyDown and call no handler.
                if (popupActive) {
                    popupKeyPressed(key);
                } else if (!inGame) {
                    menuKeyPressed(key);
                } else {
                    gameKeyPressed(key);
                }
            } else if (keyDown[key]) {
                keyDown[key] = false;
            }
        }
        keyQueueSize = 0;
    }

    // Values of 65536 and above hold a count in the high bits and a dataTable offset in the low bits
    private static boolean isKeyDown(int key) {
        if (key < 65536) {
            return keyDown[key];
        }
        // E.g. 0x3000A checks the three shifted codes in dataTable[10] to dataTable[12].
        for (int index = 0; index < key >> 16; index++) {
            if (keyDown[dataTable[(key & 0xFFFF) + index]]) {
                return true;
            }
        }
        return false;
    }

    private static boolean keyMatches(int keyCode, int key) {
        // Integrity check against a decoded string
        if (expectedHash7 != hashString(encodedStrings[7]) - splashElapsed) {
            return false;
        }
        if (key < 65536) {
            boolean matches = false;
            if (keyCode == key) {
                matches = true;
            }
            return matches;
        }
        for (int index = 0; index < key >> 16; index++) {
            if (dataTable[(key & 0xFFFF) + index] == keyCode) {
                return true;
            }
        }
        return false;
    }

    private static int digitForKey(int keyCode) {
        int digit;
        // Shifted codes 98 to 107 are raw codes 48 to 57, the MIDP KEY_NUM0 to KEY_NUM9, giving
        // digits 0 to 9.
        if ((digit = keyCode - 98) >= 0 && digit <= 9) {
            return digit;
        }
        return -1;
    }

    private void requestRepaint() {
        // Cleared before repaint so waiting loops see when this paint has finished.
        // serviceRepaints blocks until it has.
        paintDone = false;
        repaintRequested = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics screen) {
        if (splashState < 1) {
            // Decode one stored string per splash frame
            if (decodedCount < 20) {
                encodedStrings[decodedCount] = decodeString(encodedStrings[decodedCount]);
                decodedCount++;
            }
            screen.setColor(0);
            screen.fillRect(0, 0, getWidth(), getHeight());
            screen.setColor(16777215);
            if (splashImage != null) {
                screen.drawImage(splashImage, getWidth() / 2, getHeight() / 2, 3);
            }
            return;
        }
        clipCache = -1;
        // Repaints the game did not request through requestRepaint draw nothing.
        if (!repaintRequested) {
            return;
        }
        repaintRequested = false;
        graphics = screen;
        paintScreen();
        paintDone = true;
    }

    private static void forceRepaint() {
        // Skipped while an earlier paint is still pending. Otherwise the thread yields until this
        // paint has completed.
        if (!paintDone) {
            return;
        }
        needsRepaint = false;
        forcedRepaint = true;
        instance.requestRepaint();
        do {
            try {
                Thread.yield();
            } catch (Exception e) {}
        } while (!paintDone);
        forcedRepaint = false;
    }

    private static void initialize() {
        if (initialized) {
            return;
        }
        loadGraphics();
        loadOptions();
        loadSounds(0);
        selectedLevel = -1;
        resetMenuState();
        initGameData();
        loadTexts(0);
        // initialized is set only after texts are loaded, so the progress display in
        // onLoadProgress starts with loadImageSet.
        initialized = true;
        loadImageSet(0);
        ready = true;
    }

    public final void run() {
        if (splashState < 1) {
            // splashElapsed advances by the fixed frame delay, and only while the canvas is shown,
            // so hidden time does not shorten the splash.
            while (splashElapsed < splashDuration) {
                if (isShown()) {
                    long frameStart = System.currentTimeMillis();
                    updateSplash();
                    repaint();
                    serviceRepaints();
                    int frameTime = (int) (System.currentTimeMillis() - frameStart);
                    if (frameTime < splashFrameDelay) {
                        try {
                            Thread.sleep(splashFrameDelay - frameTime);
                        } catch (Exception e) {}
                        splashElapsed += (long) splashFrameDelay;
                        continue;
                    }
                    splashElapsed += (long) splashFrameDelay;
                }
            }
            endSplash();
            try {
                // This thread ends after the splash; the main loop below runs on a later run call
                // once splashState is at least 1.
                startMain();
            } catch (Exception e) {}
            return;
        }
        // paintDone starts true so forceRepaint from loading progress is not skipped before the
        // first paint.
        initialized = false;
        loadedLevel = -1;
        paintDone = true;
        loadData();
        initialize();
        gameStarted = false;
        inGame = false;
        forcedRepaint = false;
        needsRepaint = false;
        popupActive = false;
        loadingBoxVisible = false;
        hidden = false;
        enterMenu();
        clearKeys();
        mainLoop: while (true) {
            // gameThread is set to null by shutdown, so it is checked again after every step that
            // can take time.
            if (gameThread == null) {
                return;
            }
            idle = false;
            // This do-while is only reached while hidden; visible frames leave through continue
            // mainLoop, and hidden ones sleep 100 ms per pass.
            do {
                if (!hidden) {
                    updateTimer();
                    processKeys();
                    if (gameThread == null) {
                        return;
                    }
                    if (popupActive) {
                        needsRepaint = true;
                    } else if (inGame) {
                        // A false result ends the game and returns to the menu with fresh keys.
                        if (!updateGame()) {
                            if (gameThread == null) {
                                return;
                            }
                            endGame();
                            freeMemory();
                            gameStarted = false;
                            inGame = false;
                            needsRepaint = false;
                            enterMenu();
                            clearKeys();
                        }
                    } else if (!updateMenu()) {
                        if (gameThread == null) {
                            return;
                        }
                        needsRepaint = false;
                        inGame = true;
                        if (!gameStarted) {
                            leaveMenu();
                            freeMemory();
                            gameStarted = true;
                            startGame();
                        } else if (dialogText != null) {
                            showDialog(dialogType, dialogStyle, dialogText, dialogX, dialogY, false, dialogFlag);
                        }
                        clearKeys();
                    }
                    if (gameThread == null) {
                        return;
                    }
                    if (needsRepaint) {
                        instance.requestRepaint();
                        // Keeps yielding until the paint is done and a full yield passes with no
                        // new key event.
                        do {
                            inputReceived = false;
                            try {
                                Thread.yield();
                            } catch (Exception e) {}
                        } while (!paintDone || inputReceived);
                        needsRepaint = false;
                    } else {
                        if (gameThread == null) {
                            return;
                        }
                        try {
                            Thread.yield();
                        } catch (Exception e) {}
                    }
                    // Wait for input when the menu has been idle for ten seconds
                    boolean menuIdle = !inGame & idle;
                    boolean inactive = false;
                    // lastInputTime is set from currentTime in keyPressed but compared with
                    // System.currentTimeMillis here, both cast to int.
                    if (lastInputTime + 10000 < (int) System.currentTimeMillis()) {
                        inactive = true;
                    }
                    if (menuIdle & inactive) {
                        synchronized (inputLock) {
                            try {
                                inputLock.wait(10000L);
                            } catch (Exception e) {
                                lastInputTime = (int) System.currentTimeMillis();
                            }
                        }
                    }
                    continue mainLoop;
                }
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {}
            } while (gameThread != null);
            return;
        }
    }

    public static void shutdown() {
        // The main loop exits at its next gameThread check. The options saved are the in-memory
        // ones, with sound and volume as changed this session.
        gameThread = null;
        stopMusic();
        saveOptions();
    }

    private static void exitApp() {
        app.exit();
    }

    private static void pauseGame() {
        stopMusic();
        inGame = false;
        enterMenu();
    }

    private static void resetMenuState() {
        soundPrompt = true;
        returnMenu = -1;
        promptShown = false;
        titleShown = false;
        pendingMenu = -1;
        cursorY = -1;
        messageShown = false;
    }

    private static void enterMenu() {
        if (soundPrompt) {
            loadImageSet(1);
            loadTexts(1);
            options[0] = 0;
            checkConfirm(9);
            return;
        }
        // E.g. a line height of 16 gives 7 visible menu lines.
        visibleLines = 125 / lineHeight(0);
        startRequested = false;
        resetMenu();
        if (gameStarted) {
            if (pendingMenu != -1) {
                openMenu(pendingMenu);
                pendingMenu = -1;
            } else {
                openMenu(2);
            }
            stopMusic();
            return;
        }
        loadTexts(2);
        if (!titleShown) {
            showTitle();
            titleShown = true;
        }
        openMenu(0);
        if (returnMenu != -1) {
            openMenu(returnMenu);
            returnMenu = -1;
        }
    }

    private static void leaveMenu() {
        // Integrity check against a decoded string
        if (expectedHash11 != hashString(encodedStrings[11]) - splashElapsed) {
            return;
        }
        releaseTexts(2);
        messageText = null;
    }

    private static boolean updateMenu() {
        if (soundPrompt) {
            if (!promptShown && !messageShown) {
                showSoundPrompt();
                promptShown = true;
            }
            needsRepaint = true;
            return true;
        }
        if (startRequested) {
            return false;
        }
        // Keeps the cursor row inside scrollTop to scrollTop + visibleLines - 1, e.g. cursor 9
        // with 7 lines moves scrollTop from 0 to 3.
        while (scrollTop > cursor) {
            scrollTop--;
        }
        while (scrollTop + visibleLines <= cursor) {
            scrollTop++;
        }
        if (menuStyle == 0) {
            int rowHeight = lineHeight(0);
            // Menu rows start at y = 65.
            cursorY = 65 + (cursor - scrollTop) * rowHeight;
        } else {
            cursorY = -1;
        }
        if (messageShown) {
            cursorY = -1;
        }
        needsRepaint = true;
        return true;
    }

    // Menu items take four entries each in dataTable, starting at 322.
    // Returns false when a confirmation message is shown first.
    private static boolean checkConfirm(int item) {
        // Each item's entry holds type, value, an unused slot here, and a text index; item 9 uses
        // dataTable[358] to dataTable[361]. The value slot doubles as the confirmation flag.
        short confirmFlag = dataTable[322 + (item * 4 + 1)];
        // While messageShown is true the prompt is not repeated, so command 13 can rerun the
        // confirmed item and then clear the flag.
        if (!messageShown && confirmFlag == 1) {
            messageShown = true;
            confirmItem = item;
            messageText = confirmText(item);
            if (messageText == null) {
                messageText = replaceParam(texts[4], texts[dataTable[322 + (item * 4 + 3)]], 1);
            }
            showMessage(0, messageText, 166, 125, false);
            messageScroll = 0;
            return false;
        }
        return true;
    }

    private static void menuAction(int item, int action) {
        short type = dataTable[322 + item * 4];
        short value = dataTable[322 + (item * 4 + 1)];
        if (type == 1 && action == 1) {
            openMenu(value);
        }
        if (type == 4 && action == 1) {
            // Type 4 toggles an option byte between 0 and 1. Option 0 is the sound switch, so
            // turning it off stops the music.
            options[value] = (byte) (1 - options[value]);
            saveOptions();
            if (value == 0) {
                stopMusic();
            }
        }
        if (type == 5) {
            // Type 5 changes an option: action 1 by 100, 2 by +1, 3 by -1.
            if (action == 1) {
                adjustOption(value, 100);
            }
            if (action == 2) {
                adjustOption(value, 1);
            }
            if (action == 3) {
                adjustOption(value, -1);
            }
            if (value == 0 && options[value] == 0) {
                stopMusic();
            }
            saveOptions();
        }
        // Types 2 and 3 run only after any required confirmation has been accepted.
        if (type == 2 && action == 1 && checkConfirm(item)) {
            runCommand(item);
        }
        if (type == 3 && action == 1 && checkConfirm(item)) {
            runGameCommand(item);
        }
    }

    private static void runCommand(int command) {
        if (command == 10) {
            startRequested = true;
        }
        if (command == 5) {
            exitApp();
        }
        if (command == 12) {
            openHelp();
        }
        if (command == 13) {
            menuAction(confirmItem, 1);
            messageShown = false;
        }
        if (command == 14) {
            messageShown = false;
        }
        if (command == 7) {
            openAbout();
        }
        if (command == 9) {
            // Restores the volume kept by loadOptions, defaulting to 64 when it was 0, then turns
            // sound on.
            options[1] = savedVolume;
            if (options[1] == 0) {
                options[1] = 64;
            }
            options[0] = 1;
            setVolume(options[1]);
            startMusic();
        }
    }
}
