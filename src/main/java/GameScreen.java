import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Declared final, so no subclass can override its canvas callbacks. Implementing Runnable obliges
 * it to provide run(), so an instance can be handed to a Thread. Almost all state below is static
 * and therefore shared by every instance rather than owned by one screen.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * None of the static fields has an initialiser. Arrays and objects start null, numbers start
     * at zero and flags at false until something assigns them. Indexing an array before then
     * throws NullPointerException.
     */
    public static short[][] tileMap;
    public static boolean isPaused;
    public static byte[] byteBuffer;
    public static int[] pixels;
    public static Image[] frameImages;
    public static int[] scoreTable;
    public static int frameWidth;
    public static int bonusState;
    public static int[] colorTable;
    public static int frameIndex;
    public static int frameCount;
    public static byte[] dataBlock;
    /**
     * A Player holds device audio resources until it is closed. Overwriting or nulling this
     * reference does not close the old player.
     */
    public static Player musicPlayer;
    public static int frameCount2;
    public static Object[] cachedObjects;
    public static boolean soundOn;
    public static Font smallFont;
    public static Font boldMediumFont;
    public static Font boldLargeFont;
    public static Font textFont;
    public static int cameraX2;
    public static int cameraY2;
    public static int bonusPoints;
    public static Graphics screenGraphics;
    public static int menuIndex;
    public static int clipY;
    public static int clipWidth;
    public static int lives;
    public static int tickCounter;
    public static int frameCounter;
    public static int currentTime;
    public static int pageCount;
    public static boolean backspaced;
    public static int animationTick;
    public static boolean paused;
    public static int currentTime2;
    public static int scrollOffset2;
    public static int cycleCount;
    public static int averageStep;
    public static int startTime;
    public static int[] buttonStates;
    public static byte[] saveFlags;
    public static byte[] headerData;
    public static short[] shortTable;
    public static int[] intTable;
    public static boolean initialized;
    public static boolean paused2;
    /**
     * A byte holds only -128..127, so a larger value stored with a cast wraps. For example, 200
     * becomes -56.
     */
    public static byte difficulty;
    public static boolean hidden;
    public static int dialogIndex;
    /**
     * A DataInputStream read that runs past the end of its input throws EOFException rather than
     * returning a partial value.
     */
    public static DataInputStream dataStream;
    public static String[] labels;
    public static int[] cardIndexes;
    public static boolean[] flags;
    public static boolean[] enabledItems;
    public static int animationStep;
    public static boolean isTouched;
    public static Graphics graphics;
    public static boolean isInitialized;
    public static boolean soundOn2;
    /**
     * Data streams write primitives big-endian. Whatever goes out through saveWriter must come
     * back through loadReader with the same types in the same order, or every later field is read
     * from the wrong offset.
     */
    public static ByteArrayOutputStream saveBuffer;
    public static DataOutputStream saveWriter;
    public static ByteArrayInputStream loadBuffer;
    public static DataInputStream loadReader;
    public static boolean hasSave;
    public static boolean inGame;
    public static boolean drawingLoading;
    public static boolean gameOver;
    public static boolean isTransition;
    public static GameApp gameApp;
    public static Thread gameThread;
    /**
     * A plain static field, so it reads null until something stores a screen in it, and it always
     * refers to at most one screen at a time.
     */
    public static GameScreen instance;
    public static int bonus;
    public static Object lock;
    public static boolean inList;
    public static boolean loaded;
    public static boolean dialogOpen;
    public static boolean inOptions;
    public static boolean confirmPending;
    public static boolean isWon;
    public static int elapsedTime;
    public static String message;
    public static int[] cardColors;
    public static int[] cardSuits;
    public static int[] cellIds;
    public static int currentIndex;
    public static int bet;
    public static int comboCount;
    public static int cursorRow;
    public static int scrollOffset;
    public static int checkpointIndex;
    public static int gamePhase;
    public static int coins;
    public static int visibleRows;
    public static int animStep;
    public static int dealRow;
    public static int comboCount2;
    public static int[] buildingIds;
    public static String[] dialogLines;
    public static String currentLine;
    /**
     * A short array holds only -32768..32767, so an int stored with a cast wraps. For example,
     * 40000 becomes -25536.
     */
    public static short[] mapData;
    public static short[] enemyData;
    public static short[] enemyTiles;
    public static short[] eventData;
    public static int cursorX;
    public static int cursorY;
    public static int maxStage;
    public static int entryCount;
    public static int columnCount;
    public static int rowIndex;
    public static int cellSpan;
    public static int layoutMode;
    public static int payout;
    public static int offsetX;
    public static int cellWidth;
    public static int alignMode;
    public static int comboCount3;
    public static int bonusCount;
    public static int barLeft;
    public static int ammo2;
    public static String titleText;
    public static boolean isHidden;
    public static int contentX;
    public static int contentY;
    public static int contentWidth;
    public static int contentHeight;
    public static int anchorX;
    public static int anchorY;
    public static int alphaLevel;
    public static int barFillX;
    public static int scanIndex;
    public static boolean isTimedOut;
    public static int flashTimer;
    public static int dayNumber;
    public static int endX;
    public static int bossHealth;
    public static String dateBuffer;
    public static int bossPhase;
    public static String playerName;
    public static boolean gameOver2;
    public static int itemsTotal;
    public static int boardScroll;
    public static int animFrame;
    public static int bossMaxHealth;
    public static byte[] imageBytes;
    public static byte[] audioBytes;
    public static boolean inputDone;
    public static Random random;
    public static boolean gameOver3;
    public static int gameState;
    public static int messageTimer;
    public static int cameraX;
    public static int cameraY;
    public static boolean inMatch;
    public static boolean inTournament;
    public static int invincibleTimer;
    public static int dashTimer;
    public static int bestScore;
    public static boolean awaitingInput;
    public static boolean isFalling;
    public static boolean isClimbing;
    public static int climbSpeed;
    public static int gravity;
    public static int delayUntil;
    public static int friction;
    public static int accelerationX;
    public static String statusText;
    public static int coins2;
    public static int healthValue;
    public static int bonusTicks;
    public static int ammo;
    public static int health;
    public static int energy;
    public static int hintLevel;
    public static int pauseCounter;
    public static int depth;
    public static int charSpacing;
    public static int animStart;
    public static int fontWidth;
    public static int baseScore;
    public static int bankedPoints;
    public static int bonusPrevious;
    public static int dialogHeight;
    public static int combo;
    public static int extraValue;
    public static int baseTempo;
    public static int bgColorTime;
    public static int[] handValues;
    public static boolean hasOptions;
    public static int heartCount;
    public static int ammoCount;
    public static int backgroundOffset;
    public static int hintTimer;
    public static int flashTimer2;
    public static int doorIndex;
    public static int cardStack;
    public static boolean isRecord;
    public static int[] recordTable;
    public static int bestScore2;
    public static int bestTime;
    public static int attempts;
    public static int deaths;
    public static int enemyIndex;
    public static int bulletCount;
    public static int bulletIndex;
    public static byte gameMode;
    public static boolean introShown;
    public static boolean helpShown;
    public static boolean inShop;
    public static boolean isConnected;
    public static boolean doubleDown;
    public static boolean isBusy;
    public static int difficulty2;
    public static int maxRetries;
    public static boolean isFinalRound;
    public static short[] sineTable;
    public static int[] colorTable2;
    public static int activeBar;
    public static int[] heights;
    public static int barStep;
    public static int bonusMultiplier;
    public static int camX;
    public static int attempts2;
    public static int cursorPos;
    public static int cursorIndex;
    public static int bonusMultiplier2;
    public static int barCount;
    public static int[] targetOrder;
    public static int[] currentOrder;
    public static int swapCount;
    public static int selectedIndex;
    public static int targetIndex;
    public static int animStartTime;
    public static int dragOriginX;
    public static int animIndex;
    public static int comboCount4;
    public static int drawPass;
    public static int centerPulse;
    public static int pulseStep;
    public static int revealCount;
    public static boolean isMemorizing;
    public static boolean isChecking;
    public static int[] memoryCells;
    public static int crossVisible;
    public static int blinkStep;
    public static int waitTicks;
    public static int gauge;
    public static int gaugeMax;
    public static int gaugeStep;
    public static int roundTimer;
    public static boolean isBonusReady;
    public static int checkpoint;
    public static int bgRgb;
    public static boolean isFlashing;
    public static int bonusCounter;
    public static int bonusLimit;
    public static int bonusTotal;
    public static int flashStart;
    public static int flashEnd;
    public static int flashColor;
    public static int[] bonusSteps;
    public static int bgScroll;
    public static int scrollSpeed;
    public static int scrollLimit;
    public static int dialogTick;
    public static int deadline;
    public static int accuracy;
    public static int fails;
    public static int attempts3;
    public static int targetTime;
    public static int blinkRate;
    public static int feedbackStart;
    public static int feedbackValue;
    public static int bonusBoost;
    public static int bonusTotal2;
    public static boolean isBonusActive;
    public static int bonusEventTime;
    public static int bonusJitter;
    public static int bonusStart;
    public static int bonusEnd;
    public static int bonusX;
    public static int bonusY;
    public static int bonusSpeed;
    public static int spawnTimer;
    public static int dialogOption;
    public static int choiceCount;
    public static int choiceIndex;
    public static int choiceOffset;
    public static boolean isChoiceOpen;
    public static boolean isChoiceDone;
    public static int bonusNextAt;
    public static int bonusCountCurrent;
    public static int bonusHintIndex;
    public static int bonusHintAt;
    public static int idleSince;
    public static int idleLimit;
    public static boolean isIdle;
    public static boolean hintVisible;
    public static int hintStep;
    public static boolean stageReady;
    public static boolean stageStarted;
    public static boolean stageEnded;
    public static int enemyX;
    public static int mapWidth;
    public static int[] helpTable;
    public static int mapHeight;
    public static int tileCount;
    public static int spawnIndex;
    public static int[] enemyXs;
    public static int[] enemyYs;
    public static int[] enemyTypes;
    public static int[] enemyStates;
    public static int currentSlot;
    public static int slotCount;
    public static int zoom;
    public static int zoomStep;
    public static int zoomMin;
    public static int gameState2;
    public static int zoomTarget;
    public static int camX2;
    public static int camY;
    public static int airTime;
    public static int averageRatio;
    public static int difficulty3;
    public static int animFrame2;
    public static boolean isAlt;
    public static boolean isMirrored;
    public static int animSpeed;
    public static int hitCount;
    public static int hitLimit;
    public static boolean isDashing;
    public static boolean isClimbing2;
    public static boolean isHurt;
    public static int comboTimer;
    public static boolean dirty;
    public static int comboMax;
    public static int activeSlot;
    public static int slotX;
    public static int slotY;
    public static int slotWidth;
    public static int slotHeight;
    public static int slotGap;
    public static int slotOffset;
    public static boolean isMarked;
    public static int[] slotValues;
    public static int[] slotStates;
    public static int activeSlot2;
    public static int promptStep;
    public static int currentIndex2;
    public static int promptAction;
    public static int promptKind;
    public static int promptTimer;
    public static boolean showingChoice;
    public static boolean showingConfirm;
    public static int baseCost;
    public static int baseIncome;
    public static int baseBonus;
    public static boolean promptPending;
    public static byte[] bitmap;
    public static int bitmapSize;
    public static int[] pixelRows;
    public static int bitmapOffset;
    /**
     * Private, so only code in this class can read or replace these two tables.
     */
    private static String[] stringTable;
    private static byte[] data;
    /**
     * One of the few per-instance fields. Every new GameScreen starts it at zero, independently of
     * any other instance.
     */
    private int instanceCounter = 0;
    private int blockSize;
    private long bufferSize;
    private static long timeBase;
    private static MIDlet midlet;
    private Image logoImage;
    /**
     * Starts at 2 for every new instance, not at the default of zero.
     */
    private byte byteFlag = 2;
    /**
     * The reference is final, so each instance gets exactly one 256-byte array that can never be
     * swapped, though its contents can still be overwritten.
     */
    private final byte[] buffer256 = new byte[256];
    private int inputOffset;
    private int inputLength;
    /**
     * These five words belong to the instance, not the class, so two GameScreen objects keep
     * separate values. Int arithmetic on them wraps modulo 2^32 without raising an error.
     */
    private int digestA;
    private int digestB;
    private int digestC;
    private int digestD;
    private int digestE;
    /**
     * A long, so the count keeps going past 2147483647 where an int would wrap negative.
     */
    private long byteCount;
    private int bufferLength;
    private byte[] blockBuffer;
    private int[] digestWords;
    /**
     * Static, so this value is shared by every instance and survives from one use to the next
     * until it is reset.
     */
    private static int decodeState;
    /**
     * None of these statics is final, so any code in the class can change them while running. Only
     * their starting values are fixed here.
     */
    private static int seedInt = 1402502940;
    /**
     * Each long here is set from an int literal, which is sign-extended when widened. -1212277362
     * becomes a long whose upper 32 bits are all ones, while a positive value such as 19526 leaves
     * them zero.
     */
    private static long seedLong = -1212277362;
    private static int maskInt = -1891894823;
    private static long maskLong = -1634563036;
    private static int shiftInt = -126577053;
    private static long shiftLong = -1165753490;
    private static int mixInt = 466651463;
    private static long mixLong = -1620181059;
    private static int tagInt = -897401193;
    private static long tagLong = 1841584988;
    private static int codeInt = 1740245267;
    private static long codeLong = 19526;
    private static int keyInt = -1165753490;
    private static long keyLong = 19545;
    private static int guardInt = 1779230842;
    private static long guardLong = 1921095739;
    private static int signInt = -1559911950;
    private static long signLong = 466702470;
    private static int markInt = 2012448541;
    private static long markLong = 19526;
}
