import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.TimeZone;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Declared final, so no subclass can override its canvas callbacks. Implementing Runnable obliges
 * it to provide run(), so an instance can be handed to a Thread. Almost all state below is static
 * and therefore shared by every instance rather than owned by one screen.
 * Every static field here has one copy, so all instances of this canvas share that state.
 * Creating a second canvas does not reset any static field. As a Runnable, an instance can run on its own
 * Thread while the MIDP event thread calls the canvas callbacks, so both threads touch these same
 * fields.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Most static fields have no initialiser. Their arrays and objects start null, numbers start
     * at zero and flags at false until something assigns them. Indexing an array before then
     * throws NullPointerException.
     * No array is allocated here, so the field stays null until assigned. Any colorPalettes[i] access
     * before that throws NullPointerException. As a short[][] its rows may differ in length, so
     * bounds should be checked per row.
     */
    public static short[][] colorPalettes;
    /**
     * Starts false. It can be written from the event thread and read from the Runnable's thread.
     * See the lock field for the visibility rule that applies to such cross-thread flags.
     */
    public static boolean hasPalettes = false;
    /**
     * This 281976-byte array is allocated eagerly when the class first initializes, before any
     * instance exists. If the heap cannot hold it, the OutOfMemoryError is raised from class
     * initialization. It is never raised from a later load step.
     */
    public static byte[] byteBuffer = new byte[281976];
    public static int[] pixels;
    /**
     * Every element starts null. Passing a null Image to Graphics.drawImage throws
     * NullPointerException, so each index must be loaded before it is drawn. Valid indices are 0
     * to 160.
     */
    public static Image[] frameImages = new Image[161];
    /**
     * Same length as frameImages, so any index valid in one array, 0 to 160, is also valid in the
     * other.
     */
    public static int[] frameFlips = new int[161];
    public static int frameWidth;
    public static int frameHeight;
    public static int[] transformedPixels;
    /**
     * The smoothedClock time at which the current non-cached sound ends, or Integer.MAX_VALUE while
     * it loops. stopSound sets it to -Integer.MAX_VALUE, so any priority may start the next sound.
     */
    public static int soundEndTime = 0;
    public static int soundPriority = 0;
    public static byte[] soundGroupStates;
    /**
     * A Player holds device audio resources until it is closed. Overwriting or nulling this
     * reference does not close the old player.
     */
    // Variable for continuous sound playback.
    public static Player musicPlayer;
    /**
     * The 0 to 100 level passed to VolumeControl.setLevel. Starts at 100 until setVolume runs.
     */
    public static int volumeLevel = 100;
    public static Object[] cachedSounds;
    public static boolean soundsInitialized = false;
    /**
     * These three fonts differ only in size,
     * and all of them are bold.
     */
    public static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
        Font.SIZE_SMALL);
    public static Font boldMediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
        Font.SIZE_MEDIUM);
    public static Font boldLargeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
        Font.SIZE_LARGE);
    /**
     * Unlike the three fonts above, this one uses the system face with plain style. Any text
     * measured with one of the bold fonts will not have the same width when drawn with this one.
     */
    public static Font textFont = Font.getFont(Font.FACE_SYSTEM,
        Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int shadowColor;
    /**
     * Starts at -1 rather than the default 0, so 0 here is a value some code set and not the
     * starting state.
     */
    public static int cachedFontType = -1;
    /**
     * Also starts at -1 instead of 0, so it cannot match tickCounter before the first setFont.
     */
    public static int cachedFontTick = -1;
    /**
     * The Graphics that setGraphicsFont last set a font on. It is only compared, never drawn with.
     */
    public static Graphics cachedFontGraphics = null;
    public static int clipX = 0;
    public static int clipY = 0;
    public static int clipWidth = 176;
    public static int clipHeight = 208;
    public static int tickCounter;
    public static int smoothedClock;
    public static int playTime;
    public static int deltaTime;
    public static boolean blinkOn;
    public static int lastBlinkTime;
    public static boolean paused;
    public static int rawElapsedTime;
    public static int previousClock;
    public static int sampleCount;
    public static int averageStep;
    public static int startTime;
    /**
     * Four entries, all 0 at start. Valid indices are 0 to 3.
     */
    public static int[] timeSamples = new int[4];
    public static byte[] settings;
    public static byte[] soundTypes;
    public static short[] shortTable;
    public static int[] intTable;
    public static boolean initialized;
    public static boolean startupComplete;
    /**
     * A byte holds only -128..127, so a larger value stored with a cast wraps. For example, 200
     * becomes -56.
     */
    public static byte storedVolume;
    public static boolean loadingBoxPending;
    public static int loadingDotCounter;
    /**
     * A DataInputStream read that runs past the end of its input throws EOFException rather than
     * returning a partial value.
     */
    public static DataInputStream dataStream;
    /**
     * All 561 entries start null. String concatenation prints null as the text "null", while
     * Graphics.drawString throws NullPointerException on a null argument.
     */
    // The whole string content in this game.
    public static String[] labels = new String[561];
    /**
     * 20 slots, matching queuedPressed and stringTable, so indices 0 to 19 are valid in all three.
     */
    public static int[] queuedKeys = new int[20];
    /**
     * 110 flags, all false at start. Valid indices are 0 to 109.
     */
    public static boolean[] keysDown = new boolean[110];
    /**
     * All 20 flags start false.
     */
    public static boolean[] queuedPressed = new boolean[20];
    /**
     * Starts at 0 and, like all static fields here, is shared by every instance.
     */
    public static int keyQueueSize = 0;
    public static boolean hasNewInput;
    // GameCanvas screen buffer graphics context.
    public static Graphics graphics;
    /**
     * Set by requestRepaint and cleared by paint, so paint draws only frames the game asked for.
     */
    public static boolean isRepaintRequested = false;
    public static boolean paintFinished;
    /**
     * Data streams write primitives big-endian. Whatever goes out through saveWriter must come
     * back through loadReader with the same types in the same order, or every later field is read
     * from the wrong offset.
     */
    public static ByteArrayOutputStream saveBuffer;
    public static DataOutputStream saveWriter;
    public static ByteArrayInputStream loadBuffer;
    public static DataInputStream loadReader;
    public static boolean isGameStarted;
    public static boolean inGame;
    public static boolean drawingLoading;
    public static boolean appSuspended;
    public static boolean isRepaintNeeded;
    public static GameApp gameApp;
    public static Thread gameThread;
    /**
     * A plain static field, so it reads null until something stores a screen in it, and it always
     * refers to at most one screen at a time.
     */
    public static GameScreen instance;
    public static int lastKeyTime;
    /**
     * One monitor for the whole class. Because the fields are static and not volatile, a write
     * made on one thread is only guaranteed visible to another after both have synchronized on a
     * shared monitor such as this one.
     */
    public static Object lock = new Object();
    public static boolean menuDrawn;
    // Set to leave the menu and run the game on the next main-loop pass.
    public static boolean startRequested;
    public static boolean inIntro;
    public static boolean confirmShown;
    public static boolean introStarted;
    public static boolean isMusicStarted;
    public static int confirmItem;
    public static String message;
    /**
     * Same length as savedSelections, so indices 0 to 4 are valid in both arrays.
     */
    public static int[] screenStack = new int[5];
    public static int[] savedSelections = new int[5];
    /**
     * 8 slots, valid indices 0 to 7.
     */
    public static int[] menuItemIds = new int[8];
    public static int screenStackTop;
    public static int selectedItem;
    public static int itemCount;
    public static int screenType;
    public static int firstVisibleRow;
    public static int pendingScreen;
    public static int pendingPauseScreen;
    public static int textScroll;
    public static int visibleRows;
    public static int highlightY;
    public static int messagePage;
    public static int scoreTableType;
    public static int[] highScores;
    public static String[] highScoreStrings;
    public static String laidOutText;
    /**
     * A short array holds only -32768..32767, so an int stored with a cast wraps. For example,
     * 40000 becomes -25536.
     * Elements are 16-bit signed, covering -32768 to 32767. A larger value stored with a cast
     * wraps around, for example (short)40000 equals -25536. A value meant as unsigned needs &
     * 0xFFFF when read back, for example -25536 & 0xFFFF equals 40000.
     */
    public static short[] wordRuns = new short[1500];
    /**
     * Same 250-slot length as highlightRanges, so both arrays accept indices 0 to 249.
     */
    public static short[] lineTops = new short[250];
    /**
     * 80 slots, valid indices 0 to 79. Each element has the same 16-bit signed range as wordRuns.
     */
    public static short[] layoutImages = new short[80];
    /**
     * 250 slots, valid indices 0 to 249. Elements start at 0.
     */
    public static short[] highlightRanges = new short[250];
    public static int wordRunsLength;
    public static int layoutImagesLength;
    public static int scrollPositionCount;
    public static int highlightRangesLength;
    public static int layoutLineCount;
    public static int pageHeight;
    public static int textHeight;
    public static int layoutMode;
    public static int savedLayoutMode;
    public static int linesPerPage;
    public static int messageLineCount;
    public static int messagePageCount;
    public static int maxTextScroll;
    public static int savedLayoutFont;
    public static int savedLayoutWidth;
    public static int savedLayoutHeight;
    public static String savedLayoutText;
    public static boolean isSavedLayoutCentered;
    public static int contentX;
    public static int contentY;
    public static int contentWidth;
    public static int contentHeight;
    public static int anchorX;
    public static int anchorY;
    public static int maxLineWidth;
    public static int boxedTextFontId;
    public static int pageStartLine;
    public static boolean isLayoutDone;
    public static int secondsOfDay;
    public static int dateDay;
    public static int dateMonth;
    public static int dateYear;
    public static String dateBuffer;
    public static int timeZoneOffset;
    // Name typed in on the name entry screen.
    public static String playerName;
    public static boolean inNameEntry;
    public static int maxNameLength;
    public static int multiTapKey;
    public static int multiTapTime;
    public static int multiTapIndex;
    public static byte[] keyCharOffsets;
    public static byte[] keyChars;
    public static boolean inputDone;
    public static Random random;
    public static boolean quitRequested;
    public static int currentGame;
    public static int countdownStart;
    public static int leftSoftKey;
    public static int rightSoftKey;
    public static boolean inSequence;
    public static boolean inRandomSeries;
    public static int sequenceGame;
    public static int randomSeriesGame;
    public static int tutorialsSeen;
    public static boolean awaitingInput;
    public static boolean isSeriesRunning;
    public static boolean isSeriesMessagePending;
    public static int startSoundCounter;
    public static int lastTickTime;
    public static int delayUntil;
    public static int singleGame;
    public static int randomSeriesRound;
    public static String statusText;
    public static int recoveryRate;
    public static int playerMoney;
    public static int moneyBeforeWeek;
    public static int weeklyCost;
    public static int propertyValue;
    public static int energy;
    public static int seriesStartEnergy;
    public static int seriesStartRating;
    public static int playerRating;
    public static int weeksLeft;
    public static int weekJobCount;
    public static int plannedWeeksLeft;
    public static int raceStake;
    public static int weeklyBonus;
    public static int lastWeeklyBonus;
    public static int rankTrend;
    public static int weeksSinceGrade;
    public static int propertyGrade;
    public static int unclampedRecoveryRate;
    public static int randomSeriesLength;
    public static int[] weekJobs;
    public static boolean hasMilestoneMessage;
    public static int hubLeftSoftKey;
    public static int hubRightSoftKey;
    public static int selectedRow;
    public static int listRowCount;
    public static int marqueeX;
    public static int listTop;
    public static int listBottom;
    public static boolean isCompactLayout;
    public static int[] listRows;
    public static int previousEnergy;
    public static int previousRecovery;
    public static int previousRating;
    public static int statsChangeTime;
    public static int listTopLine;
    public static int borderSweepX;
    public static int entryLineOffset;
    public static byte pendingHubMessage;
    public static boolean lowEnergyWarningShown;
    public static boolean lowMoneyWarningShown;
    public static boolean inCareerEnd;
    public static boolean isBonusRoundPending;
    public static boolean isLevelAnimationDone;
    public static boolean isExtraLineAllowed;
    public static int highScoreRank;
    public static int levelAnimationStart;
    public static boolean isHubMusicPending;
    public static short[] sineTable;
    // Array for storing particles, each block takes up 100, using 800 in total.
    public static int[] particleData;
    public static int particleCount;
    public static int[] heights;
    public static int barRefreshTime;
    public static int highlightColumn;
    public static int highlightStep;
    public static int shakeStrength;
    public static int penaltyPoints;
    public static int dealCount;
    public static int lastSolveTime;
    public static int lastFailTime;
    public static int[] targetOrder;
    public static int[] currentOrder;
    public static int cursorCell;
    public static int moveBudget;
    public static int movesUsed;
    public static int animStartTime;
    public static int sortRoundStartTime;
    public static int animIndex;
    public static int memorizeReward;
    public static int cellCount;
    public static int solveTimerStart;
    public static int solveTier;
    public static int solveStreak;
    public static boolean isMemorizing;
    public static boolean isSolved;
    public static int[] fallingRows;
    public static int solvedRowCount;
    public static int fallingRowsReward;
    public static int pendingPoints;
    public static int fallSpeed;
    public static int bonusStartTime;
    public static int sparklePhase;
    public static int bonusRowY;
    public static boolean isBonusReady;
    public static int backdropTime;
    public static int bgRgb;
    public static boolean isTopPanelLit;
    public static int playerSide;
    public static int rivalSide;
    public static int tapTime;
    public static int hitSide;
    public static int hintBlinkStart;
    public static int missTime;
    public static int[] crowdJitter;
    public static int crowdJitterTime;
    public static int activeLane;
    public static int laneStartTime;
    public static int roundPayout;
    public static int hitTotal;
    public static int accuracy;
    public static int roundStartMark;
    public static int payoutPoints;
    public static int missCount;
    public static int tapCount;
    public static int accuracyPoints;
    public static int crowdLevel;
    public static int goodHitTime;
    public static int crowdDecayTime;
    public static boolean isRoundOver;
    public static int rivalFeedback;
    public static int rivalProgress;
    public static int playerProgress;
    public static int rivalStepTime;
    public static int rivalDelayOffset;
    public static int settleStartTime;
    public static int dialogOpenTime;
    public static int panelX;
    public static int panelSlideTime;
    public static int panelImage;
    public static int bannerHoldStart;
    public static int bannerIndex;
    public static boolean isDialogOpen;
    public static boolean isPanelVisible;
    public static int bannerCount;
    public static int bannerCountTarget;
    public static int bannerMoney;
    public static int bannerMoneyTarget;
    public static int rivalImage;
    public static int moreSoftKey;
    public static boolean isBannerMode;
    public static boolean hasMenuFrame;
    public static int bannerX;
    public static boolean hasWaterScene;
    public static boolean inBonusRound;
    public static boolean hasFirstBurst;
    public static int burstTime;
    public static int bonusSpriteCount;
    public static int[] bonusSprites;
    public static int nextBonusHint;
    public static int bonusHintTime;
    public static int lastRepaintTime;
    // Object records: [0] = count, then per object id, stat count, x, y, w, h and three ints per path point
    public static int[] mapObjects;
    public static int[] objectIcons;
    public static int[] objectEdgeOffsets;
    public static int[] objectStats;
    public static int boundsX;
    public static int boundsWidth;
    public static int boundsY;
    public static int boundsHeight;
    public static int mapCenterX;
    public static int mapCenterY;
    public static int selectedId;
    public static int selectedOffset;
    public static int previousSelectedOffset;
    public static int mapScale;
    public static int viewX;
    public static int viewY;
    public static int mapPhase;
    public static boolean isZooming;
    public static boolean isAutoPanning;
    public static int targetScale;
    public static int scrollX;
    public static int scrollY;
    public static boolean isCentered;
    public static boolean isCenteringX;
    public static boolean isCenteringY;
    public static int ownedArea;
    public static boolean hasDragged;
    public static int incomeRating;
    public static int netWorthRank;
    public static int panDirection;
    public static int panScale;
    public static int nextPanTime;
    public static int panDuration;
    public static int panDistance;
    public static int panStartTime;
    public static boolean hasBought;
    public static int[] costRecords;
    public static int[] unitRecords;
    public static int unitPage;
    public static int currentUnit;
    public static int categoryIndex;
    public static int categoryId;
    public static int pendingAction;
    public static int messageKind;
    public static boolean showingChoice;
    public static boolean showingMessage;
    public static int shownBonus;
    public static int shownIncome;
    public static int shownCost;
    public static boolean promptPending;
    public static byte[] bitmap;
    public static int introStepStart;
    public static int[] introStepDurations;
    public static int introStep;
    /**
     * Private, so only code in this class can read or replace these two tables.
     * Private, with 20 slots that are all null until assigned. Reading an entry before it is set
     * gives null, and calling a method on that null throws NullPointerException.
     */
    private static String[] stringTable = new String[20];
    // Packed byte data, filled in by the static block below
    private static byte[] data = new byte[2194];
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
    private final byte[] buffer256;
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
     * Starts at 0 on every class load, since nothing in the static block sets it. Only code inside
     * this class can read or change it.
     */
    private static int decodeState = 0;
    /**
     * None of these statics is final, so any code in the class can change them while running. Only
     * their starting values are fixed here.
     */
    // Integrity check values, compared against the hashes of the check keys.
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

    static {
        // Every index from 0 to 2193 is assigned exactly once, in ascending order, so this block
        // and the 2194-slot allocation above must change together. A write past the end throws
        // ArrayIndexOutOfBoundsException during class initialization, which surfaces as
        // ExceptionInInitializerError and leaves the class unusable. A slot that is not written
        // stays 0.
        data[0] = 2;
        data[1] = 54;
        data[2] = 114;
        data[3] = 75;
        data[4] = 20;
        data[5] = -88;
        data[6] = 110;
        data[7] = 15;
        data[8] = -49;
        data[9] = 1;
        data[10] = 51;
        data[11] = -37;
        data[12] = 32;
        data[13] = -119;
        data[14] = 17;
        data[15] = 81;
        data[16] = 127;
        data[17] = 112;
        data[18] = 25;
        data[19] = 51;
        data[20] = 120;
        data[21] = -118;
        data[22] = 34;
        data[23] = 90;
        data[24] = 119;
        data[25] = 19;
        data[26] = -39;
        data[27] = 10;
        data[28] = 76;
        data[29] = -17;
        data[30] = -48;
        data[31] = -44;
        data[32] = 28;
        data[33] = 83;
        data[34] = 43;
        data[35] = -110;
        data[36] = 2;
        data[37] = 81;
        data[38] = -105;
        data[39] = 100;
        data[40] = -49;
        data[41] = -70;
        data[42] = -53;
        data[43] = 20;
        data[44] = -2;
        data[45] = -128;
        data[46] = -27;
        data[47] = 47;
        data[48] = -95;
        data[49] = 114;
        data[50] = 30;
        data[51] = 75;
        data[52] = 31;
        data[53] = 38;
        data[54] = 1;
        data[55] = 39;
        data[56] = 51;
        data[57] = -63;
        data[58] = -31;
        data[59] = -77;
        data[60] = 126;
        data[61] = 114;
        data[62] = 114;
        data[63] = -77;
        data[64] = -10;
        data[65] = -128;
        data[66] = -92;
        data[67] = 64;
        data[68] = -7;
        data[69] = -101;
        data[70] = 92;
        data[71] = 65;
        data[72] = 96;
        data[73] = -104;
        data[74] = 93;
        data[75] = 32;
        data[76] = 37;
        data[77] = 114;
        data[78] = 101;
        data[79] = -93;
        data[80] = 31;
        data[81] = 73;
        data[82] = -42;
        data[83] = 82;
        data[84] = -83;
        data[85] = -28;
        data[86] = -126;
        data[87] = -118;
        data[88] = -52;
        data[89] = 9;
        data[90] = -20;
        data[91] = -78;
        data[92] = -116;
        data[93] = -19;
        data[94] = -104;
        data[95] = -126;
        data[96] = -26;
        data[97] = 22;
        data[98] = 98;
        data[99] = 62;
        data[100] = -70;
        data[101] = -124;
        data[102] = -25;
        data[103] = 35;
        data[104] = 17;
        data[105] = -90;
        data[106] = -105;
        data[107] = -54;
        data[108] = -79;
        data[109] = -22;
        data[110] = 123;
        data[111] = 104;
        data[112] = -116;
        data[113] = -41;
        data[114] = -98;
        data[115] = -86;
        data[116] = 110;
        data[117] = 57;
        data[118] = -20;
        data[119] = 126;
        data[120] = -19;
        data[121] = -41;
        data[122] = 63;
        data[123] = 17;
        data[124] = 65;
        data[125] = 105;
        data[126] = -72;
        data[127] = 55;
        data[128] = 66;
        data[129] = -6;
        data[130] = 74;
        data[131] = 98;
        data[132] = -28;
        data[133] = 110;
        data[134] = -13;
        data[135] = 105;
        data[136] = 67;
        data[137] = 29;
        data[138] = 13;
        data[139] = -120;
        data[140] = 25;
        data[141] = -68;
        data[142] = 58;
        data[143] = 68;
        data[144] = -45;
        data[145] = -97;
        data[146] = -6;
        data[147] = 37;
        data[148] = 116;
        data[149] = 7;
        data[150] = 117;
        data[151] = -38;
        data[152] = -87;
        data[153] = -26;
        data[154] = 119;
        data[155] = 1;
        data[156] = -87;
        data[157] = 74;
        data[158] = -4;
        data[159] = 83;
        data[160] = 28;
        data[161] = 32;
        data[162] = -82;
        data[163] = 40;
        data[164] = -97;
        data[165] = -38;
        data[166] = 108;
        data[167] = 98;
        data[168] = 63;
        data[169] = -31;
        data[170] = 26;
        data[171] = -104;
        data[172] = -126;
        data[173] = -72;
        data[174] = -91;
        data[175] = 16;
        data[176] = -72;
        data[177] = 70;
        data[178] = 31;
        data[179] = -63;
        data[180] = 49;
        data[181] = -87;
        data[182] = -115;
        data[183] = 7;
        data[184] = -15;
        data[185] = -2;
        data[186] = 15;
        data[187] = -124;
        data[188] = 115;
        data[189] = 115;
        data[190] = -66;
        data[191] = 114;
        data[192] = 124;
        data[193] = -1;
        data[194] = -70;
        data[195] = -58;
        data[196] = 25;
        data[197] = 78;
        data[198] = 21;
        data[199] = -69;
        data[200] = 99;
        data[201] = -111;
        data[202] = -103;
        data[203] = 78;
        data[204] = 68;
        data[205] = 26;
        data[206] = -81;
        data[207] = 100;
        data[208] = -99;
        data[209] = 53;
        data[210] = 16;
        data[211] = -58;
        data[212] = 23;
        data[213] = -119;
        data[214] = 87;
        data[215] = -120;
        data[216] = -40;
        data[217] = -85;
        data[218] = 32;
        data[219] = -117;
        data[220] = -46;
        data[221] = -74;
        data[222] = -77;
        data[223] = 49;
        data[224] = 47;
        data[225] = 119;
        data[226] = 61;
        data[227] = -42;
        data[228] = 75;
        data[229] = 101;
        data[230] = 102;
        data[231] = 103;
        data[232] = -31;
        data[233] = 109;
        data[234] = -37;
        data[235] = -43;
        data[236] = 97;
        data[237] = -7;
        data[238] = 116;
        data[239] = 123;
        data[240] = 121;
        data[241] = -105;
        data[242] = 122;
        data[243] = -120;
        data[244] = 29;
        data[245] = 4;
        data[246] = -91;
        data[247] = -76;
        data[248] = 118;
        data[249] = -35;
        data[250] = 6;
        data[251] = -6;
        data[252] = -55;
        data[253] = -22;
        data[254] = 61;
        data[255] = -50;
        data[256] = 31;
        data[257] = -20;
        data[258] = -34;
        data[259] = 102;
        data[260] = -66;
        data[261] = -35;
        data[262] = 55;
        data[263] = -122;
        data[264] = 20;
        data[265] = -83;
        data[266] = -46;
        data[267] = -20;
        data[268] = -50;
        data[269] = 24;
        data[270] = -114;
        data[271] = 117;
        data[272] = -64;
        data[273] = 75;
        data[274] = -27;
        data[275] = 117;
        data[276] = -111;
        data[277] = 51;
        data[278] = 58;
        data[279] = 39;
        data[280] = 66;
        data[281] = 31;
        data[282] = -25;
        data[283] = -101;
        data[284] = 13;
        data[285] = 79;
        data[286] = -25;
        data[287] = -64;
        data[288] = 65;
        data[289] = -93;
        data[290] = 117;
        data[291] = 33;
        data[292] = 35;
        data[293] = 104;
        data[294] = -96;
        data[295] = -65;
        data[296] = -31;
        data[297] = -11;
        data[298] = -47;
        data[299] = -58;
        data[300] = -78;
        data[301] = -118;
        data[302] = -71;
        data[303] = -24;
        data[304] = -83;
        data[305] = 97;
        data[306] = 106;
        data[307] = 90;
        data[308] = -85;
        data[309] = 20;
        data[310] = 125;
        data[311] = -108;
        data[312] = 53;
        data[313] = 106;
        data[314] = 105;
        data[315] = 41;
        data[316] = 123;
        data[317] = -62;
        data[318] = 82;
        data[319] = 93;
        data[320] = -44;
        data[321] = -1;
        data[322] = 49;
        data[323] = 83;
        data[324] = 11;
        data[325] = 122;
        data[326] = -97;
        data[327] = 121;
        data[328] = -9;
        data[329] = 99;
        data[330] = 34;
        data[331] = -81;
        data[332] = 101;
        data[333] = 51;
        data[334] = -125;
        data[335] = 101;
        data[336] = -113;
        data[337] = 52;
        data[338] = -27;
        data[339] = 85;
        data[340] = 101;
        data[341] = -70;
        data[342] = -59;
        data[343] = -80;
        data[344] = 122;
        data[345] = -95;
        data[346] = 105;
        data[347] = -24;
        data[348] = -92;
        data[349] = 103;
        data[350] = -109;
        data[351] = -105;
        data[352] = -82;
        data[353] = 113;
        data[354] = -56;
        data[355] = 66;
        data[356] = -126;
        data[357] = 54;
        data[358] = 100;
        data[359] = -13;
        data[360] = -33;
        data[361] = 94;
        data[362] = 83;
        data[363] = 118;
        data[364] = 33;
        data[365] = 15;
        data[366] = 38;
        data[367] = -90;
        data[368] = -111;
        data[369] = 77;
        data[370] = 98;
        data[371] = -35;
        data[372] = 68;
        data[373] = -98;
        data[374] = 3;
        data[375] = -102;
        data[376] = -116;
        data[377] = 102;
        data[378] = 45;
        data[379] = 39;
        data[380] = 20;
        data[381] = 89;
        data[382] = -39;
        data[383] = -31;
        data[384] = 91;
        data[385] = 110;
        data[386] = -13;
        data[387] = 77;
        data[388] = 69;
        data[389] = 121;
        data[390] = 17;
        data[391] = -77;
        data[392] = 107;
        data[393] = -69;
        data[394] = -89;
        data[395] = 114;
        data[396] = -118;
        data[397] = -50;
        data[398] = 62;
        data[399] = 112;
        data[400] = -30;
        data[401] = -82;
        data[402] = 7;
        data[403] = 57;
        data[404] = -108;
        data[405] = -53;
        data[406] = -5;
        data[407] = -26;
        data[408] = -112;
        data[409] = 120;
        data[410] = -102;
        data[411] = 31;
        data[412] = -40;
        data[413] = -69;
        data[414] = -45;
        data[415] = 3;
        data[416] = -78;
        data[417] = -4;
        data[418] = -11;
        data[419] = 98;
        data[420] = 91;
        data[421] = -7;
        data[422] = -121;
        data[423] = 26;
        data[424] = 25;
        data[425] = -11;
        data[426] = 63;
        data[427] = 52;
        data[428] = 18;
        data[429] = -12;
        data[430] = -43;
        data[431] = 102;
        data[432] = -28;
        data[433] = 75;
        data[434] = 27;
        data[435] = -17;
        data[436] = -56;
        data[437] = -90;
        data[438] = -36;
        data[439] = 111;
        data[440] = 124;
        data[441] = 43;
        data[442] = 74;
        data[443] = -95;
        data[444] = 82;
        data[445] = -128;
        data[446] = 41;
        data[447] = -78;
        data[448] = -109;
        data[449] = -109;
        data[450] = -28;
        data[451] = -67;
        data[452] = -108;
        data[453] = 41;
        data[454] = 100;
        data[455] = 52;
        data[456] = 127;
        data[457] = -97;
        data[458] = -27;
        data[459] = 39;
        data[460] = 58;
        data[461] = 32;
        data[462] = -50;
        data[463] = -39;
        data[464] = -57;
        data[465] = -30;
        data[466] = 4;
        data[467] = -89;
        data[468] = 24;
        data[469] = 6;
        data[470] = 5;
        data[471] = 70;
        data[472] = 10;
        data[473] = 125;
        data[474] = -46;
        data[475] = -91;
        data[476] = 28;
        data[477] = 106;
        data[478] = -21;
        data[479] = 93;
        data[480] = 123;
        data[481] = -58;
        data[482] = -84;
        data[483] = 41;
        data[484] = -71;
        data[485] = -39;
        data[486] = -99;
        data[487] = 80;
        data[488] = 10;
        data[489] = 20;
        data[490] = -11;
        data[491] = 68;
        data[492] = -54;
        data[493] = 18;
        data[494] = 117;
        data[495] = 38;
        data[496] = -73;
        data[497] = -113;
        data[498] = 53;
        data[499] = -23;
        data[500] = -70;
        data[501] = -60;
        data[502] = -51;
        data[503] = -13;
        data[504] = 73;
        data[505] = 8;
        data[506] = 79;
        data[507] = 17;
        data[508] = -112;
        data[509] = -54;
        data[510] = 28;
        data[511] = 100;
        data[512] = -103;
        data[513] = 68;
        data[514] = -24;
        data[515] = -58;
        data[516] = -98;
        data[517] = 60;
        data[518] = 115;
        data[519] = 36;
        data[520] = -36;
        data[521] = -88;
        data[522] = 30;
        data[523] = 5;
        data[524] = -102;
        data[525] = 97;
        data[526] = 90;
        data[527] = 26;
        data[528] = 3;
        data[529] = -65;
        data[530] = 10;
        data[531] = -121;
        data[532] = 18;
        data[533] = 29;
        data[534] = 56;
        data[535] = 11;
        data[536] = -32;
        data[537] = 82;
        data[538] = 50;
        data[539] = 94;
        data[540] = -95;
        data[541] = -21;
        data[542] = -34;
        data[543] = 98;
        data[544] = 41;
        data[545] = -103;
        data[546] = -43;
        data[547] = -73;
        data[548] = 127;
        data[549] = 103;
        data[550] = -97;
        data[551] = -97;
        data[552] = 125;
        data[553] = 87;
        data[554] = -119;
        data[555] = 119;
        data[556] = -13;
        data[557] = 115;
        data[558] = 73;
        data[559] = 36;
        data[560] = -32;
        data[561] = -96;
        data[562] = -10;
        data[563] = -127;
        data[564] = 115;
        data[565] = -78;
        data[566] = 59;
        data[567] = 68;
        data[568] = 105;
        data[569] = 10;
        data[570] = -89;
        data[571] = -50;
        data[572] = -64;
        data[573] = -39;
        data[574] = -26;
        data[575] = -72;
        data[576] = 37;
        data[577] = 77;
        data[578] = 36;
        data[579] = -55;
        data[580] = 1;
        data[581] = -122;
        data[582] = 37;
        data[583] = -104;
        data[584] = -104;
        data[585] = -112;
        data[586] = 47;
        data[587] = -79;
        data[588] = 6;
        data[589] = 16;
        data[590] = 99;
        data[591] = 121;
        data[592] = 63;
        data[593] = 87;
        data[594] = -77;
        data[595] = 28;
        data[596] = -116;
        data[597] = -105;
        data[598] = 81;
        data[599] = 90;
        data[600] = 83;
        data[601] = -20;
        data[602] = -101;
        data[603] = 25;
        data[604] = -81;
        data[605] = -22;
        data[606] = 8;
        data[607] = -37;
        data[608] = 41;
        data[609] = -47;
        data[610] = 112;
        data[611] = -37;
        data[612] = -74;
        data[613] = -88;
        data[614] = -40;
        data[615] = 110;
        data[616] = 19;
        data[617] = -57;
        data[618] = -101;
        data[619] = -32;
        data[620] = -65;
        data[621] = -61;
        data[622] = 92;
        data[623] = 75;
        data[624] = -79;
        data[625] = -55;
        data[626] = -31;
        data[627] = -68;
        data[628] = -105;
        data[629] = -96;
        data[630] = -81;
        data[631] = -88;
        data[632] = 76;
        data[633] = 42;
        data[634] = 47;
        data[635] = 116;
        data[636] = 123;
        data[637] = -77;
        data[638] = 71;
        data[639] = 89;
        data[640] = -77;
        data[641] = -73;
        data[642] = 124;
        data[643] = 117;
        data[644] = 118;
        data[645] = -102;
        data[646] = 57;
        data[647] = 9;
        data[648] = 32;
        data[649] = -17;
        data[650] = -63;
        data[651] = -20;
        data[652] = 31;
        data[653] = 122;
        data[654] = 75;
        data[655] = 19;
        data[656] = 99;
        data[657] = 20;
        data[658] = -127;
        data[659] = -19;
        data[660] = 0;
        data[661] = -96;
        data[662] = -63;
        data[663] = -93;
        data[664] = -62;
        data[665] = 22;
        data[666] = -111;
        data[667] = -86;
        data[668] = 100;
        data[669] = 77;
        data[670] = 101;
        data[671] = -85;
        data[672] = 2;
        data[673] = -118;
        data[674] = 69;
        data[675] = 26;
        data[676] = -124;
        data[677] = -110;
        data[678] = 124;
        data[679] = 45;
        data[680] = 18;
        data[681] = 18;
        data[682] = 19;
        data[683] = -44;
        data[684] = -66;
        data[685] = -67;
        data[686] = -55;
        data[687] = -79;
        data[688] = -17;
        data[689] = 90;
        data[690] = -90;
        data[691] = -120;
        data[692] = -47;
        data[693] = 36;
        data[694] = -28;
        data[695] = 21;
        data[696] = 80;
        data[697] = 54;
        data[698] = 19;
        data[699] = -96;
        data[700] = 126;
        data[701] = 14;
        data[702] = -56;
        data[703] = -18;
        data[704] = 83;
        data[705] = -77;
        data[706] = 120;
        data[707] = -71;
        data[708] = -103;
        data[709] = -81;
        data[710] = 123;
        data[711] = -6;
        data[712] = -6;
        data[713] = 53;
        data[714] = -122;
        data[715] = -34;
        data[716] = -114;
        data[717] = 111;
        data[718] = -110;
        data[719] = -114;
        data[720] = 2;
        data[721] = 115;
        data[722] = -23;
        data[723] = 122;
        data[724] = -56;
        data[725] = -119;
        data[726] = -117;
        data[727] = 38;
        data[728] = -59;
        data[729] = 14;
        data[730] = -24;
        data[731] = -15;
        data[732] = -82;
        data[733] = -23;
        data[734] = 72;
        data[735] = 96;
        data[736] = 79;
        data[737] = 53;
        data[738] = -124;
        data[739] = 9;
        data[740] = 4;
        data[741] = -68;
        data[742] = -11;
        data[743] = 93;
        data[744] = -107;
        data[745] = -125;
        data[746] = 98;
        data[747] = 19;
        data[748] = 88;
        data[749] = 91;
        data[750] = -10;
        data[751] = 9;
        data[752] = -33;
        data[753] = 49;
        data[754] = 93;
        data[755] = -80;
        data[756] = -92;
        data[757] = -57;
        data[758] = -42;
        data[759] = -32;
        data[760] = -125;
        data[761] = -108;
        data[762] = -96;
        data[763] = -118;
        data[764] = 101;
        data[765] = 69;
        data[766] = -53;
        data[767] = 37;
        data[768] = 97;
        data[769] = -56;
        data[770] = 22;
        data[771] = -1;
        data[772] = 69;
        data[773] = 6;
        data[774] = 26;
        data[775] = 31;
        data[776] = -57;
        data[777] = -50;
        data[778] = -106;
        data[779] = -91;
        data[780] = 24;
        data[781] = 39;
        data[782] = 127;
        data[783] = -40;
        data[784] = 68;
        data[785] = 125;
        data[786] = -56;
        data[787] = 125;
        data[788] = 102;
        data[789] = -50;
        data[790] = 115;
        data[791] = -114;
        data[792] = 98;
        data[793] = 60;
        data[794] = 36;
        data[795] = -44;
        data[796] = 41;
        data[797] = -94;
        data[798] = -112;
        data[799] = -78;
        data[800] = 52;
        data[801] = 78;
        data[802] = -43;
        data[803] = 91;
        data[804] = 83;
        data[805] = -68;
        data[806] = -122;
        data[807] = 107;
        data[808] = -100;
        data[809] = 25;
        data[810] = -20;
        data[811] = 96;
        data[812] = 0;
        data[813] = -28;
        data[814] = 66;
        data[815] = 123;
        data[816] = 29;
        data[817] = -69;
        data[818] = 98;
        data[819] = -60;
        data[820] = 16;
        data[821] = -9;
        data[822] = -7;
        data[823] = -38;
        data[824] = -85;
        data[825] = 26;
        data[826] = -124;
        data[827] = -16;
        data[828] = 47;
        data[829] = -63;
        data[830] = -99;
        data[831] = -44;
        data[832] = -101;
        data[833] = 34;
        data[834] = 76;
        data[835] = 25;
        data[836] = 7;
        data[837] = -52;
        data[838] = -54;
        data[839] = -116;
        data[840] = -94;
        data[841] = -77;
        data[842] = -88;
        data[843] = -77;
        data[844] = -76;
        data[845] = 49;
        data[846] = 105;
        data[847] = -28;
        data[848] = -112;
        data[849] = -111;
        data[850] = -48;
        data[851] = 59;
        data[852] = -59;
        data[853] = -2;
        data[854] = -20;
        data[855] = -32;
        data[856] = 79;
        data[857] = -42;
        data[858] = -30;
        data[859] = 91;
        data[860] = 19;
        data[861] = -53;
        data[862] = 47;
        data[863] = 36;
        data[864] = 114;
        data[865] = -97;
        data[866] = 1;
        data[867] = 44;
        data[868] = 93;
        data[869] = 89;
        data[870] = -56;
        data[871] = 93;
        data[872] = 111;
        data[873] = 110;
        data[874] = -100;
        data[875] = -2;
        data[876] = 81;
        data[877] = 105;
        data[878] = -9;
        data[879] = 39;
        data[880] = 103;
        data[881] = -47;
        data[882] = 68;
        data[883] = -45;
        data[884] = 61;
        data[885] = -54;
        data[886] = -32;
        data[887] = 124;
        data[888] = 98;
        data[889] = -56;
        data[890] = -88;
        data[891] = 113;
        data[892] = -73;
        data[893] = 115;
        data[894] = -42;
        data[895] = -47;
        data[896] = 24;
        data[897] = 15;
        data[898] = 3;
        data[899] = -49;
        data[900] = -46;
        data[901] = 73;
        data[902] = 97;
        data[903] = -79;
        data[904] = 127;
        data[905] = -34;
        data[906] = -27;
        data[907] = 31;
        data[908] = 23;
        data[909] = 35;
        data[910] = 14;
        data[911] = 82;
        data[912] = 122;
        data[913] = 89;
        data[914] = -121;
        data[915] = 65;
        data[916] = 109;
        data[917] = 7;
        data[918] = 60;
        data[919] = 48;
        data[920] = -120;
        data[921] = 73;
        data[922] = 95;
        data[923] = -7;
        data[924] = 124;
        data[925] = 95;
        data[926] = 23;
        data[927] = -30;
        data[928] = -54;
        data[929] = -88;
        data[930] = -66;
        data[931] = -110;
        data[932] = -74;
        data[933] = -84;
        data[934] = 41;
        data[935] = -57;
        data[936] = -60;
        data[937] = -120;
        data[938] = -115;
        data[939] = -24;
        data[940] = -107;
        data[941] = 58;
        data[942] = 33;
        data[943] = 39;
        data[944] = -34;
        data[945] = 45;
        data[946] = -84;
        data[947] = -19;
        data[948] = 72;
        data[949] = -61;
        data[950] = -24;
        data[951] = 67;
        data[952] = 13;
        data[953] = 18;
        data[954] = 55;
        data[955] = -17;
        data[956] = 43;
        data[957] = -116;
        data[958] = 14;
        data[959] = 12;
        data[960] = 124;
        data[961] = 97;
        data[962] = 4;
        data[963] = -16;
        data[964] = -58;
        data[965] = 99;
        data[966] = 28;
        data[967] = -96;
        data[968] = -26;
        data[969] = -106;
        data[970] = -111;
        data[971] = -22;
        data[972] = 45;
        data[973] = 87;
        data[974] = 82;
        data[975] = -8;
        data[976] = 83;
        data[977] = 88;
        data[978] = 116;
        data[979] = -112;
        data[980] = 76;
        data[981] = 67;
        data[982] = 63;
        data[983] = -23;
        data[984] = 40;
        data[985] = 38;
        data[986] = -125;
        data[987] = 51;
        data[988] = 99;
        data[989] = 58;
        data[990] = 51;
        data[991] = 44;
        data[992] = 38;
        data[993] = -65;
        data[994] = -51;
        data[995] = -42;
        data[996] = -84;
        data[997] = -79;
        data[998] = -98;
        data[999] = 27;
        data[1000] = -60;
        data[1001] = -25;
        data[1002] = 125;
        data[1003] = -39;
        data[1004] = 65;
        data[1005] = -49;
        data[1006] = -70;
        data[1007] = 32;
        data[1008] = -9;
        data[1009] = -74;
        data[1010] = -71;
        data[1011] = -63;
        data[1012] = 124;
        data[1013] = -69;
        data[1014] = -91;
        data[1015] = -62;
        data[1016] = 123;
        data[1017] = 80;
        data[1018] = -24;
        data[1019] = -51;
        data[1020] = 72;
        data[1021] = -76;
        data[1022] = 4;
        data[1023] = 38;
        data[1024] = 42;
        data[1025] = -47;
        data[1026] = 122;
        data[1027] = 92;
        data[1028] = -7;
        data[1029] = -67;
        data[1030] = -23;
        data[1031] = 71;
        data[1032] = -71;
        data[1033] = 108;
        data[1034] = -48;
        data[1035] = 104;
        data[1036] = 121;
        data[1037] = -33;
        data[1038] = -9;
        data[1039] = 77;
        data[1040] = -60;
        data[1041] = 68;
        data[1042] = 37;
        data[1043] = 45;
        data[1044] = -5;
        data[1045] = -110;
        data[1046] = -22;
        data[1047] = -114;
        data[1048] = -50;
        data[1049] = -90;
        data[1050] = -94;
        data[1051] = -49;
        data[1052] = 31;
        data[1053] = -78;
        data[1054] = 101;
        data[1055] = 30;
        data[1056] = 109;
        data[1057] = 15;
        data[1058] = 49;
        data[1059] = 86;
        data[1060] = -31;
        data[1061] = 54;
        data[1062] = -7;
        data[1063] = -109;
        data[1064] = -73;
        data[1065] = 120;
        data[1066] = -109;
        data[1067] = 52;
        data[1068] = 41;
        data[1069] = -105;
        data[1070] = 105;
        data[1071] = 78;
        data[1072] = -109;
        data[1073] = -103;
        data[1074] = -22;
        data[1075] = -32;
        data[1076] = 36;
        data[1077] = -38;
        data[1078] = -25;
        data[1079] = -24;
        data[1080] = -95;
        data[1081] = 34;
        data[1082] = 62;
        data[1083] = -35;
        data[1084] = 82;
        data[1085] = 88;
        data[1086] = 37;
        data[1087] = -34;
        data[1088] = -22;
        data[1089] = -109;
        data[1090] = -98;
        data[1091] = 30;
        data[1092] = -91;
        data[1093] = 124;
        data[1094] = -5;
        data[1095] = 121;
        data[1096] = -60;
        data[1097] = 99;
        data[1098] = -99;
        data[1099] = 71;
        data[1100] = 83;
        data[1101] = 67;
        data[1102] = 127;
        data[1103] = 83;
        data[1104] = 69;
        data[1105] = 75;
        data[1106] = -87;
        data[1107] = 33;
        data[1108] = 90;
        data[1109] = -50;
        data[1110] = -14;
        data[1111] = -20;
        data[1112] = 34;
        data[1113] = 70;
        data[1114] = 9;
        data[1115] = -59;
        data[1116] = -40;
        data[1117] = -17;
        data[1118] = -77;
        data[1119] = -128;
        data[1120] = 109;
        data[1121] = -43;
        data[1122] = -80;
        data[1123] = 94;
        data[1124] = -92;
        data[1125] = 60;
        data[1126] = 104;
        data[1127] = -1;
        data[1128] = -79;
        data[1129] = 49;
        data[1130] = 80;
        data[1131] = 111;
        data[1132] = 58;
        data[1133] = 20;
        data[1134] = 119;
        data[1135] = 110;
        data[1136] = 7;
        data[1137] = -30;
        data[1138] = -31;
        data[1139] = -74;
        data[1140] = -87;
        data[1141] = -44;
        data[1142] = -48;
        data[1143] = 105;
        data[1144] = 6;
        data[1145] = -128;
        data[1146] = -48;
        data[1147] = -92;
        data[1148] = -53;
        data[1149] = 73;
        data[1150] = 115;
        data[1151] = 91;
        data[1152] = 69;
        data[1153] = -123;
        data[1154] = 32;
        data[1155] = -128;
        data[1156] = -82;
        data[1157] = -75;
        data[1158] = 61;
        data[1159] = -40;
        data[1160] = 108;
        data[1161] = 77;
        data[1162] = 59;
        data[1163] = -83;
        data[1164] = -60;
        data[1165] = 23;
        data[1166] = 42;
        data[1167] = 119;
        data[1168] = -47;
        data[1169] = 101;
        data[1170] = -49;
        data[1171] = -5;
        data[1172] = 56;
        data[1173] = -16;
        data[1174] = -97;
        data[1175] = -4;
        data[1176] = 9;
        data[1177] = -5;
        data[1178] = -29;
        data[1179] = -20;
        data[1180] = -72;
        data[1181] = -30;
        data[1182] = 111;
        data[1183] = -110;
        data[1184] = 34;
        data[1185] = -96;
        data[1186] = -112;
        data[1187] = -117;
        data[1188] = 103;
        data[1189] = -65;
        data[1190] = 116;
        data[1191] = -34;
        data[1192] = -62;
        data[1193] = 127;
        data[1194] = 87;
        data[1195] = -93;
        data[1196] = 50;
        data[1197] = 41;
        data[1198] = 27;
        data[1199] = 70;
        data[1200] = -127;
        data[1201] = -56;
        data[1202] = -55;
        data[1203] = -26;
        data[1204] = 79;
        data[1205] = 116;
        data[1206] = -113;
        data[1207] = 92;
        data[1208] = -37;
        data[1209] = -90;
        data[1210] = -58;
        data[1211] = 121;
        data[1212] = 55;
        data[1213] = -89;
        data[1214] = 60;
        data[1215] = -41;
        data[1216] = -120;
        data[1217] = -49;
        data[1218] = 37;
        data[1219] = 70;
        data[1220] = -24;
        data[1221] = -58;
        data[1222] = 3;
        data[1223] = -11;
        data[1224] = -54;
        data[1225] = 27;
        data[1226] = 85;
        data[1227] = -72;
        data[1228] = 122;
        data[1229] = -94;
        data[1230] = 93;
        data[1231] = -119;
        data[1232] = 7;
        data[1233] = -26;
        data[1234] = -126;
        data[1235] = -19;
        data[1236] = 1;
        data[1237] = 0;
        data[1238] = -3;
        data[1239] = 89;
        data[1240] = -54;
        data[1241] = 79;
        data[1242] = 69;
        data[1243] = 31;
        data[1244] = -58;
        data[1245] = -104;
        data[1246] = -9;
        data[1247] = -40;
        data[1248] = 79;
        data[1249] = -7;
        data[1250] = -46;
        data[1251] = -57;
        data[1252] = -124;
        data[1253] = 22;
        data[1254] = -86;
        data[1255] = -75;
        data[1256] = 98;
        data[1257] = 82;
        data[1258] = 71;
        data[1259] = 61;
        data[1260] = 35;
        data[1261] = 89;
        data[1262] = 62;
        data[1263] = -56;
        data[1264] = 66;
        data[1265] = -90;
        data[1266] = 66;
        data[1267] = 42;
        data[1268] = 77;
        data[1269] = 33;
        data[1270] = 79;
        data[1271] = -106;
        data[1272] = -67;
        data[1273] = -57;
        data[1274] = -65;
        data[1275] = 45;
        data[1276] = -100;
        data[1277] = -81;
        data[1278] = 58;
        data[1279] = 76;
        data[1280] = 121;
        data[1281] = -45;
        data[1282] = -97;
        data[1283] = 113;
        data[1284] = 42;
        data[1285] = 126;
        data[1286] = -84;
        data[1287] = -73;
        data[1288] = -37;
        data[1289] = -6;
        data[1290] = 60;
        data[1291] = -114;
        data[1292] = -31;
        data[1293] = 82;
        data[1294] = -65;
        data[1295] = -98;
        data[1296] = 74;
        data[1297] = 71;
        data[1298] = -122;
        data[1299] = -32;
        data[1300] = 39;
        data[1301] = -101;
        data[1302] = 126;
        data[1303] = 93;
        data[1304] = 75;
        data[1305] = -88;
        data[1306] = 57;
        data[1307] = 43;
        data[1308] = -7;
        data[1309] = 78;
        data[1310] = -70;
        data[1311] = -18;
        data[1312] = -46;
        data[1313] = 80;
        data[1314] = 3;
        data[1315] = 4;
        data[1316] = 97;
        data[1317] = -36;
        data[1318] = -62;
        data[1319] = 95;
        data[1320] = 9;
        data[1321] = -105;
        data[1322] = -108;
        data[1323] = -128;
        data[1324] = -79;
        data[1325] = -92;
        data[1326] = 99;
        data[1327] = 81;
        data[1328] = -115;
        data[1329] = 81;
        data[1330] = 107;
        data[1331] = 63;
        data[1332] = -123;
        data[1333] = 108;
        data[1334] = 91;
        data[1335] = 123;
        data[1336] = 66;
        data[1337] = -124;
        data[1338] = -111;
        data[1339] = -4;
        data[1340] = 34;
        data[1341] = 102;
        data[1342] = -77;
        data[1343] = 117;
        data[1344] = -81;
        data[1345] = -55;
        data[1346] = 107;
        data[1347] = 89;
        data[1348] = 17;
        data[1349] = -104;
        data[1350] = -50;
        data[1351] = -45;
        data[1352] = -50;
        data[1353] = -93;
        data[1354] = -73;
        data[1355] = 66;
        data[1356] = -101;
        data[1357] = 87;
        data[1358] = -77;
        data[1359] = 126;
        data[1360] = -75;
        data[1361] = -103;
        data[1362] = 89;
        data[1363] = 76;
        data[1364] = -109;
        data[1365] = -113;
        data[1366] = -64;
        data[1367] = -86;
        data[1368] = 19;
        data[1369] = 94;
        data[1370] = 82;
        data[1371] = -39;
        data[1372] = -114;
        data[1373] = -96;
        data[1374] = -118;
        data[1375] = 56;
        data[1376] = -3;
        data[1377] = 76;
        data[1378] = -51;
        data[1379] = -93;
        data[1380] = 73;
        data[1381] = -8;
        data[1382] = -110;
        data[1383] = 57;
        data[1384] = -111;
        data[1385] = 20;
        data[1386] = -38;
        data[1387] = 57;
        data[1388] = 94;
        data[1389] = 108;
        data[1390] = 33;
        data[1391] = 79;
        data[1392] = 51;
        data[1393] = -9;
        data[1394] = -33;
        data[1395] = 44;
        data[1396] = 118;
        data[1397] = -63;
        data[1398] = -76;
        data[1399] = -12;
        data[1400] = -33;
        data[1401] = 110;
        data[1402] = 90;
        data[1403] = 56;
        data[1404] = 78;
        data[1405] = 110;
        data[1406] = -10;
        data[1407] = 22;
        data[1408] = 92;
        data[1409] = 62;
        data[1410] = 75;
        data[1411] = -17;
        data[1412] = -82;
        data[1413] = -53;
        data[1414] = -66;
        data[1415] = 112;
        data[1416] = -68;
        data[1417] = 66;
        data[1418] = -93;
        data[1419] = -62;
        data[1420] = 17;
        data[1421] = -60;
        data[1422] = 119;
        data[1423] = 23;
        data[1424] = 9;
        data[1425] = 17;
        data[1426] = -42;
        data[1427] = -5;
        data[1428] = -34;
        data[1429] = -28;
        data[1430] = 106;
        data[1431] = -51;
        data[1432] = -116;
        data[1433] = 29;
        data[1434] = -121;
        data[1435] = 99;
        data[1436] = 76;
        data[1437] = 112;
        data[1438] = -112;
        data[1439] = -30;
        data[1440] = -117;
        data[1441] = 0;
        data[1442] = -87;
        data[1443] = 76;
        data[1444] = 38;
        data[1445] = -117;
        data[1446] = 46;
        data[1447] = 59;
        data[1448] = -85;
        data[1449] = -66;
        data[1450] = -14;
        data[1451] = -81;
        data[1452] = -91;
        data[1453] = -127;
        data[1454] = -62;
        data[1455] = 104;
        data[1456] = 55;
        data[1457] = 29;
        data[1458] = 3;
        data[1459] = -10;
        data[1460] = -23;
        data[1461] = 16;
        data[1462] = 66;
        data[1463] = 98;
        data[1464] = -78;
        data[1465] = -35;
        data[1466] = 91;
        data[1467] = 50;
        data[1468] = -97;
        data[1469] = -5;
        data[1470] = 30;
        data[1471] = 42;
        data[1472] = 79;
        data[1473] = 7;
        data[1474] = -6;
        data[1475] = 10;
        data[1476] = 92;
        data[1477] = 105;
        data[1478] = 15;
        data[1479] = 29;
        data[1480] = 20;
        data[1481] = -80;
        data[1482] = 117;
        data[1483] = 116;
        data[1484] = -6;
        data[1485] = 110;
        data[1486] = -127;
        data[1487] = 32;
        data[1488] = 101;
        data[1489] = 58;
        data[1490] = 4;
        data[1491] = -68;
        data[1492] = -41;
        data[1493] = 107;
        data[1494] = -47;
        data[1495] = 66;
        data[1496] = 98;
        data[1497] = -60;
        data[1498] = -4;
        data[1499] = -13;
        data[1500] = -106;
        data[1501] = -117;
        data[1502] = -126;
        data[1503] = -7;
        data[1504] = 104;
        data[1505] = 23;
        data[1506] = 77;
        data[1507] = 124;
        data[1508] = -52;
        data[1509] = 80;
        data[1510] = -117;
        data[1511] = -84;
        data[1512] = -96;
        data[1513] = -39;
        data[1514] = -14;
        data[1515] = 90;
        data[1516] = -68;
        data[1517] = 106;
        data[1518] = 53;
        data[1519] = -55;
        data[1520] = -18;
        data[1521] = 35;
        data[1522] = -38;
        data[1523] = -30;
        data[1524] = -50;
        data[1525] = -112;
        data[1526] = 123;
        data[1527] = 93;
        data[1528] = 118;
        data[1529] = 90;
        data[1530] = 118;
        data[1531] = 101;
        data[1532] = 70;
        data[1533] = 47;
        data[1534] = 8;
        data[1535] = 19;
        data[1536] = 4;
        data[1537] = 55;
        data[1538] = 66;
        data[1539] = 6;
        data[1540] = -82;
        data[1541] = 100;
        data[1542] = 70;
        data[1543] = 0;
        data[1544] = 37;
        data[1545] = -68;
        data[1546] = 39;
        data[1547] = 63;
        data[1548] = 112;
        data[1549] = -106;
        data[1550] = -35;
        data[1551] = 42;
        data[1552] = 22;
        data[1553] = 68;
        data[1554] = 95;
        data[1555] = 4;
        data[1556] = -62;
        data[1557] = 95;
        data[1558] = 20;
        data[1559] = -67;
        data[1560] = -28;
        data[1561] = 37;
        data[1562] = 44;
        data[1563] = 104;
        data[1564] = 82;
        data[1565] = 83;
        data[1566] = -67;
        data[1567] = -8;
        data[1568] = 0;
        data[1569] = -9;
        data[1570] = 33;
        data[1571] = -41;
        data[1572] = -68;
        data[1573] = -71;
        data[1574] = 126;
        data[1575] = -17;
        data[1576] = -20;
        data[1577] = 76;
        data[1578] = 104;
        data[1579] = 67;
        data[1580] = -78;
        data[1581] = 94;
        data[1582] = -127;
        data[1583] = 103;
        data[1584] = -4;
        data[1585] = 21;
        data[1586] = -46;
        data[1587] = 84;
        data[1588] = -82;
        data[1589] = -68;
        data[1590] = -104;
        data[1591] = 81;
        data[1592] = -87;
        data[1593] = 4;
        data[1594] = -78;
        data[1595] = -118;
        data[1596] = -95;
        data[1597] = 21;
        data[1598] = -70;
        data[1599] = 105;
        data[1600] = 2;
        data[1601] = 99;
        data[1602] = 123;
        data[1603] = 94;
        data[1604] = -61;
        data[1605] = 123;
        data[1606] = -65;
        data[1607] = -84;
        data[1608] = 114;
        data[1609] = 78;
        data[1610] = 87;
        data[1611] = -53;
        data[1612] = -18;
        data[1613] = -25;
        data[1614] = -14;
        data[1615] = 115;
        data[1616] = 109;
        data[1617] = 89;
        data[1618] = 23;
        data[1619] = -7;
        data[1620] = -61;
        data[1621] = 24;
        data[1622] = 115;
        data[1623] = 99;
        data[1624] = -115;
        data[1625] = 36;
        data[1626] = 25;
        data[1627] = 89;
        data[1628] = -109;
        data[1629] = -97;
        data[1630] = -39;
        data[1631] = -43;
        data[1632] = 3;
        data[1633] = -13;
        data[1634] = -124;
        data[1635] = -66;
        data[1636] = 73;
        data[1637] = 76;
        data[1638] = 5;
        data[1639] = -66;
        data[1640] = 72;
        data[1641] = -87;
        data[1642] = 113;
        data[1643] = -49;
        data[1644] = 64;
        data[1645] = -73;
        data[1646] = -25;
        data[1647] = -63;
        data[1648] = 40;
        data[1649] = 119;
        data[1650] = 6;
        data[1651] = 65;
        data[1652] = 6;
        data[1653] = 40;
        data[1654] = 117;
        data[1655] = -88;
        data[1656] = -83;
        data[1657] = -44;
        data[1658] = -73;
        data[1659] = -122;
        data[1660] = -117;
        data[1661] = -53;
        data[1662] = 90;
        data[1663] = 49;
        data[1664] = -53;
        data[1665] = -122;
        data[1666] = 37;
        data[1667] = -77;
        data[1668] = -28;
        data[1669] = 103;
        data[1670] = -51;
        data[1671] = 98;
        data[1672] = -53;
        data[1673] = -126;
        data[1674] = -48;
        data[1675] = 49;
        data[1676] = 66;
        data[1677] = -114;
        data[1678] = -81;
        data[1679] = 65;
        data[1680] = -105;
        data[1681] = -29;
        data[1682] = -74;
        data[1683] = -49;
        data[1684] = -33;
        data[1685] = -15;
        data[1686] = -111;
        data[1687] = -61;
        data[1688] = -61;
        data[1689] = -94;
        data[1690] = 82;
        data[1691] = -65;
        data[1692] = -93;
        data[1693] = -101;
        data[1694] = 92;
        data[1695] = -60;
        data[1696] = -72;
        data[1697] = -20;
        data[1698] = 68;
        data[1699] = -15;
        data[1700] = 58;
        data[1701] = 82;
        data[1702] = -81;
        data[1703] = -72;
        data[1704] = -81;
        data[1705] = -41;
        data[1706] = 53;
        data[1707] = 47;
        data[1708] = -78;
        data[1709] = -87;
        data[1710] = -34;
        data[1711] = -63;
        data[1712] = -117;
        data[1713] = 12;
        data[1714] = -43;
        data[1715] = 44;
        data[1716] = 65;
        data[1717] = 25;
        data[1718] = 114;
        data[1719] = -8;
        data[1720] = -35;
        data[1721] = -99;
        data[1722] = 17;
        data[1723] = 118;
        data[1724] = -99;
        data[1725] = -44;
        data[1726] = -104;
        data[1727] = -65;
        data[1728] = 90;
        data[1729] = 3;
        data[1730] = 51;
        data[1731] = 97;
        data[1732] = 117;
        data[1733] = -105;
        data[1734] = 92;
        data[1735] = -8;
        data[1736] = -93;
        data[1737] = -10;
        data[1738] = -109;
        data[1739] = -107;
        data[1740] = -69;
        data[1741] = 57;
        data[1742] = 0;
        data[1743] = 16;
        data[1744] = -84;
        data[1745] = 64;
        data[1746] = -56;
        data[1747] = 16;
        data[1748] = -31;
        data[1749] = -48;
        data[1750] = 112;
        data[1751] = -107;
        data[1752] = -30;
        data[1753] = -99;
        data[1754] = 61;
        data[1755] = 28;
        data[1756] = 117;
        data[1757] = -98;
        data[1758] = 117;
        data[1759] = 71;
        data[1760] = -88;
        data[1761] = -13;
        data[1762] = 80;
        data[1763] = 104;
        data[1764] = -14;
        data[1765] = -25;
        data[1766] = 32;
        data[1767] = -45;
        data[1768] = -76;
        data[1769] = -125;
        data[1770] = 60;
        data[1771] = -72;
        data[1772] = -79;
        data[1773] = 45;
        data[1774] = 49;
        data[1775] = -105;
        data[1776] = -48;
        data[1777] = -69;
        data[1778] = -53;
        data[1779] = 106;
        data[1780] = -56;
        data[1781] = 12;
        data[1782] = 8;
        data[1783] = -48;
        data[1784] = -128;
        data[1785] = 23;
        data[1786] = -117;
        data[1787] = -18;
        data[1788] = 33;
        data[1789] = 110;
        data[1790] = -17;
        data[1791] = -104;
        data[1792] = -68;
        data[1793] = -56;
        data[1794] = -12;
        data[1795] = 79;
        data[1796] = -105;
        data[1797] = 61;
        data[1798] = -116;
        data[1799] = -87;
        data[1800] = 85;
        data[1801] = 69;
        data[1802] = -23;
        data[1803] = -72;
        data[1804] = -71;
        data[1805] = -74;
        data[1806] = -78;
        data[1807] = -32;
        data[1808] = 100;
        data[1809] = 67;
        data[1810] = 58;
        data[1811] = 98;
        data[1812] = 47;
        data[1813] = 69;
        data[1814] = -21;
        data[1815] = 10;
        data[1816] = -67;
        data[1817] = 109;
        data[1818] = -68;
        data[1819] = 19;
        data[1820] = -97;
        data[1821] = 100;
        data[1822] = 34;
        data[1823] = -116;
        data[1824] = 51;
        data[1825] = 24;
        data[1826] = -54;
        data[1827] = -110;
        data[1828] = 68;
        data[1829] = -118;
        data[1830] = 118;
        data[1831] = -15;
        data[1832] = 11;
        data[1833] = 52;
        data[1834] = 50;
        data[1835] = 51;
        data[1836] = -77;
        data[1837] = -90;
        data[1838] = 99;
        data[1839] = -115;
        data[1840] = 92;
        data[1841] = 6;
        data[1842] = 38;
        data[1843] = -33;
        data[1844] = 99;
        data[1845] = -23;
        data[1846] = 30;
        data[1847] = -7;
        data[1848] = 37;
        data[1849] = 2;
        data[1850] = 70;
        data[1851] = -49;
        data[1852] = -125;
        data[1853] = -56;
        data[1854] = 53;
        data[1855] = 16;
        data[1856] = 115;
        data[1857] = -97;
        data[1858] = 51;
        data[1859] = -8;
        data[1860] = -34;
        data[1861] = 21;
        data[1862] = 30;
        data[1863] = -36;
        data[1864] = 41;
        data[1865] = -30;
        data[1866] = 122;
        data[1867] = 127;
        data[1868] = -35;
        data[1869] = -111;
        data[1870] = -33;
        data[1871] = -35;
        data[1872] = 80;
        data[1873] = -113;
        data[1874] = -113;
        data[1875] = -19;
        data[1876] = -120;
        data[1877] = -44;
        data[1878] = -2;
        data[1879] = -41;
        data[1880] = 59;
        data[1881] = -41;
        data[1882] = 76;
        data[1883] = 111;
        data[1884] = -81;
        data[1885] = 50;
        data[1886] = -48;
        data[1887] = 23;
        data[1888] = -118;
        data[1889] = 101;
        data[1890] = 68;
        data[1891] = -25;
        data[1892] = -6;
        data[1893] = 59;
        data[1894] = 32;
        data[1895] = -109;
        data[1896] = -35;
        data[1897] = 119;
        data[1898] = 44;
        data[1899] = 58;
        data[1900] = 99;
        data[1901] = -121;
        data[1902] = -88;
        data[1903] = 20;
        data[1904] = -11;
        data[1905] = -38;
        data[1906] = 61;
        data[1907] = 40;
        data[1908] = 20;
        data[1909] = 79;
        data[1910] = -50;
        data[1911] = -117;
        data[1912] = 25;
        data[1913] = -27;
        data[1914] = -14;
        data[1915] = 51;
        data[1916] = -67;
        data[1917] = -36;
        data[1918] = -120;
        data[1919] = -67;
        data[1920] = 104;
        data[1921] = -113;
        data[1922] = -21;
        data[1923] = -125;
        data[1924] = 4;
        data[1925] = 47;
        data[1926] = 50;
        data[1927] = 3;
        data[1928] = -97;
        data[1929] = -68;
        data[1930] = 58;
        data[1931] = 54;
        data[1932] = -58;
        data[1933] = 0;
        data[1934] = -102;
        data[1935] = -99;
        data[1936] = 122;
        data[1937] = -20;
        data[1938] = -128;
        data[1939] = 77;
        data[1940] = 20;
        data[1941] = -16;
        data[1942] = 12;
        data[1943] = 20;
        data[1944] = 13;
        data[1945] = 111;
        data[1946] = -63;
        data[1947] = -85;
        data[1948] = -49;
        data[1949] = 120;
        data[1950] = -81;
        data[1951] = -60;
        data[1952] = -123;
        data[1953] = -119;
        data[1954] = 11;
        data[1955] = 20;
        data[1956] = -60;
        data[1957] = -97;
        data[1958] = -77;
        data[1959] = 23;
        data[1960] = -55;
        data[1961] = -33;
        data[1962] = -8;
        data[1963] = -72;
        data[1964] = 29;
        data[1965] = -43;
        data[1966] = -10;
        data[1967] = 123;
        data[1968] = 67;
        data[1969] = 7;
        data[1970] = 124;
        data[1971] = 1;
        data[1972] = 4;
        data[1973] = -55;
        data[1974] = 125;
        data[1975] = -93;
        data[1976] = 5;
        data[1977] = 0;
        data[1978] = 17;
        data[1979] = -76;
        data[1980] = -65;
        data[1981] = -104;
        data[1982] = 71;
        data[1983] = 81;
        data[1984] = 18;
        data[1985] = 66;
        data[1986] = -3;
        data[1987] = -108;
        data[1988] = -77;
        data[1989] = -9;
        data[1990] = 85;
        data[1991] = -123;
        data[1992] = 112;
        data[1993] = -24;
        data[1994] = -20;
        data[1995] = -88;
        data[1996] = -124;
        data[1997] = -20;
        data[1998] = -79;
        data[1999] = -98;
        data[2000] = 30;
        data[2001] = 9;
        data[2002] = -44;
        data[2003] = -57;
        data[2004] = 70;
        data[2005] = -55;
        data[2006] = 26;
        data[2007] = -87;
        data[2008] = -64;
        data[2009] = -95;
        data[2010] = 105;
        data[2011] = 93;
        data[2012] = 75;
        data[2013] = -64;
        data[2014] = -123;
        data[2015] = -49;
        data[2016] = -104;
        data[2017] = -56;
        data[2018] = -38;
        data[2019] = -84;
        data[2020] = -62;
        data[2021] = -18;
        data[2022] = 101;
        data[2023] = 42;
        data[2024] = -20;
        data[2025] = -125;
        data[2026] = 65;
        data[2027] = 44;
        data[2028] = -62;
        data[2029] = 66;
        data[2030] = 14;
        data[2031] = -72;
        data[2032] = -95;
        data[2033] = 5;
        data[2034] = 85;
        data[2035] = 96;
        data[2036] = 100;
        data[2037] = -58;
        data[2038] = 27;
        data[2039] = 75;
        data[2040] = -90;
        data[2041] = 60;
        data[2042] = -30;
        data[2043] = -36;
        data[2044] = -116;
        data[2045] = 42;
        data[2046] = 25;
        data[2047] = 84;
        data[2048] = -66;
        data[2049] = -69;
        data[2050] = 108;
        data[2051] = -119;
        data[2052] = 27;
        data[2053] = 3;
        data[2054] = -29;
        data[2055] = -111;
        data[2056] = 3;
        data[2057] = -24;
        data[2058] = -39;
        data[2059] = 54;
        data[2060] = 16;
        data[2061] = -22;
        data[2062] = 18;
        data[2063] = 21;
        data[2064] = -15;
        data[2065] = -112;
        data[2066] = -7;
        data[2067] = -83;
        data[2068] = 117;
        data[2069] = -42;
        data[2070] = -116;
        data[2071] = 16;
        data[2072] = 59;
        data[2073] = -43;
        data[2074] = -99;
        data[2075] = -70;
        data[2076] = 121;
        data[2077] = -61;
        data[2078] = 98;
        data[2079] = -103;
        data[2080] = -71;
        data[2081] = -63;
        data[2082] = -83;
        data[2083] = -29;
        data[2084] = 44;
        data[2085] = -65;
        data[2086] = 112;
        data[2087] = -17;
        data[2088] = -17;
        data[2089] = 107;
        data[2090] = -67;
        data[2091] = 57;
        data[2092] = 59;
        data[2093] = -50;
        data[2094] = -3;
        data[2095] = 36;
        data[2096] = 68;
        data[2097] = -23;
        data[2098] = -34;
        data[2099] = -122;
        data[2100] = 105;
        data[2101] = -65;
        data[2102] = -81;
        data[2103] = 41;
        data[2104] = 9;
        data[2105] = -59;
        data[2106] = -18;
        data[2107] = -52;
        data[2108] = -77;
        data[2109] = 11;
        data[2110] = -26;
        data[2111] = 63;
        data[2112] = -109;
        data[2113] = 104;
        data[2114] = -106;
        data[2115] = -107;
        data[2116] = -18;
        data[2117] = 5;
        data[2118] = -45;
        data[2119] = 110;
        data[2120] = 58;
        data[2121] = 120;
        data[2122] = -102;
        data[2123] = -53;
        data[2124] = 97;
        data[2125] = -60;
        data[2126] = 86;
        data[2127] = -118;
        data[2128] = 53;
        data[2129] = -128;
        data[2130] = 47;
        data[2131] = 124;
        data[2132] = 119;
        data[2133] = 67;
        data[2134] = -121;
        data[2135] = -117;
        data[2136] = -46;
        data[2137] = -121;
        data[2138] = 80;
        data[2139] = -35;
        data[2140] = -101;
        data[2141] = 121;
        data[2142] = 112;
        data[2143] = 12;
        data[2144] = 108;
        data[2145] = -7;
        data[2146] = -101;
        data[2147] = -86;
        data[2148] = -5;
        data[2149] = -42;
        data[2150] = 86;
        data[2151] = -44;
        data[2152] = -1;
        data[2153] = 34;
        data[2154] = -97;
        data[2155] = -85;
        data[2156] = 90;
        data[2157] = 97;
        data[2158] = -26;
        data[2159] = -13;
        data[2160] = -32;
        data[2161] = -46;
        data[2162] = 24;
        data[2163] = 51;
        data[2164] = 41;
        data[2165] = -89;
        data[2166] = 65;
        data[2167] = -116;
        data[2168] = 63;
        data[2169] = 68;
        data[2170] = -33;
        data[2171] = -73;
        data[2172] = 124;
        data[2173] = 68;
        data[2174] = -123;
        data[2175] = 19;
        data[2176] = 16;
        data[2177] = -59;
        data[2178] = -54;
        data[2179] = 61;
        data[2180] = 40;
        data[2181] = 84;
        data[2182] = -68;
        data[2183] = 99;
        data[2184] = -83;
        data[2185] = -113;
        data[2186] = -13;
        data[2187] = -97;
        data[2188] = 120;
        data[2189] = 92;
        data[2190] = -7;
        data[2191] = -66;
        data[2192] = 103;
        // Index 2193 is the final slot, since the array length is 2194. A new byte added here
        // needs the array size raised to match.
        data[2193] = -112;

      }

	private static final String RECORD_NAME_FOR_GAME = "g";
	private static final String RECORDSET_NAME = "s";
	public static final String RECORD_NAME_FOR_PALETTE = "p";
	public static final int OBJ_TYPE_ITEM = 2;
	public static final int OBJ_TYPE_STAR = 3;
	private static final int PIXEL_SCRE = 1;
	private static final int ANCHOR_RIGHT = 8;
	public static final int S_SOUND = 0;
	public static final int FONT_SMALL = 0;
	public static final int FONT_MEDIUM = 1;
	public static final int FONT_BIG = 2;
	public static final int FONT_TEXT = 16;
    public static boolean musicSuppressed;
    public static boolean musicRunning;
    public static boolean musicChanged;
    public static int roundStartTime;
    public static int finalStageTimer;
    public static int eventCount;
    public static boolean miniGameOver;

	private static void loadPalettes() {
		// hasPalettes is set only after every palette is read, so a failed read is tried again on the
		// next call.
		if (hasPalettes)
			return;

		try {

			openResource(RECORD_NAME_FOR_PALETTE, 0L);
			int paletteCount;

			// Read number of palettes
			if ((paletteCount = dataStream.readByte()) < 0)
				paletteCount += 256;

			// Read palettes
			colorPalettes = new short[paletteCount][];
			for (int i = 0; i < paletteCount; i++) {
				// Read palette size
				int size;
				if ((size = dataStream.readByte()) < 0)
					size += 256;
				colorPalettes[i] = new short[size];

				// Fill palette; entry 0 is left empty (transparent index)
				for (int j = 1; j < size; j++) {
					colorPalettes[i][j] = dataStream.readShort();
				}
			}

			hasPalettes = true;
		} catch (Exception e) {
		}
	}

	/**
	 * Mirrors pixels into transformedPixels. With mirrorX each row is written right to left, and adding
	 * 2*width after a row lands on the end of the next row. With mirrorY only, subtracting 2*width
	 * moves back to the start of the row above. With both, dst just counts down from the last
	 * pixel, which gives a 180 degree turn.
	 */
	private static void copyFrameMirrored(boolean mirrorX, boolean mirrorY) {
		int dstInc = 1;
		int dstRowInc = 0;
		int x, y;

		// Choose mirroring modes
		int dst = 0, src = 0;
		if (mirrorX) {
			dstInc = -1;
			dst += (x = frameWidth - 1);
			if (!mirrorY)
				dstRowInc = frameWidth * 2;
		}
		if (mirrorY) {
			dst += frameWidth * ((y = frameHeight) - 1);
			if (!mirrorX)
				dstRowInc = -frameWidth * 2;
		}

		// Draw frame
		for (y = 0; y < frameHeight; y++) {
			for (x = 0; x < frameWidth; x++, dst += dstInc, src++) {
				transformedPixels[dst] = pixels[src];
			}
			dst += dstRowInc;
		}
	}

	/**
	 * Transposes pixels into transformedPixels, so the result is frameHeight wide and frameWidth high.
	 * Each source row becomes a destination column, with dst stepping by frameHeight. The mirror
	 * flags start at the other end of a row or column and step back.
	 */
	private static void copyFrameRotated(boolean mirrorX, boolean mirrorY) {
		int dstInc = frameHeight;
		int dstRowInc = (-frameWidth * frameHeight) + 1;
		int x, y;

		// Choose mirroring modes
		int dst = 0, src = 0;
		if (mirrorX && mirrorY) {
			dst += ((x = frameWidth * frameHeight) - 1);
			dstRowInc = (frameHeight * frameWidth) - 1;
			dstInc = -frameHeight;
		} else if (mirrorX) {
			dst += ((y = frameHeight) - 1);
			dstRowInc = (-frameHeight * frameWidth) - 1;
		} else if (mirrorY) {
			dst += frameHeight * ((x = frameWidth) - 1);
			dstRowInc = (frameHeight * frameWidth) + 1;
			dstInc = -frameHeight;
		}

		// Draw frame
		for (y = 0; y < frameHeight; y++) {
			for (x = 0; x < frameWidth; x++, dst += dstInc, src++) {
				transformedPixels[dst] = pixels[src];
			}
			dst += dstRowInc;
		}
	}

	// Returns true when the transform swaps width and height
	private static boolean applyTransform(int flip) throws Exception {
		switch (flip) {
			case 0:
				return false;

			case 1:
				copyFrameRotated(true, false);
				return true;

			case 2:
				copyFrameMirrored(true, true);
				return false;

			case 3:
				copyFrameRotated(false, true);
				return true;

			case 4:
				copyFrameMirrored(true, false);
				return false;

			case 5:
				copyFrameMirrored(false, true);
				return false;

			case 6:
				copyFrameRotated(false, false);
				return true;

			case 7:
				copyFrameRotated(true, true);
				return true;
		}
		return false;
	}

	/**
	 * Walks the flip list from the frame's base slot and returns the slot after the matching
	 * entry. If no entry matches, it returns the slot that holds the 15 marker.
	 */
	private static int findFrame(int index, int flip) {
		int slot = shortTable[46 + index];
		if (flip != 0) {
			int transform;
			do {
				// 15 marks the end of the frame's transform list
				if ((transform = frameFlips[slot]) == 15)
					return slot;
				slot++;
			} while (transform != flip);
			return slot;
		} else
			return slot;
	}

	private static int getFrameHeight(int index) {
		int slot = findFrame(index, 0);
		if (frameImages[slot] == null)
			return 0;
		return frameImages[slot].getHeight();
	}

	private static int getFrameWidth(int index) {
		int slot = findFrame(index, 0);
		if (frameImages[slot] == null)
			return 0;
		return frameImages[slot].getWidth();
	}

	private static void loadFrame(int record) {
		// Each record owns the slots from shortTable[39+record] up to the next entry, so the table
		// needs one entry past the last record.
		int index = shortTable[39 + record];
		// readFrame needs colorPalettes for palette lookups, so the palettes are loaded first.
		loadPalettes();
		// Only the first slot is checked; a loaded record is never read twice.
		if (frameImages[index] != null) {
			return;
		}

		// Read needing frames
		try {

			// Open stream
			openResource(RECORD_NAME_FOR_GAME + record, 0L);

			// Read resources
			int last = shortTable[39 + record + 1];
			for (; index < last; index = readFrame(index))
				onLoadProgress(OBJ_TYPE_ITEM, index);
			closeResource();

		} catch (Exception e) {
		}
	}

	private static void unloadFrame(int record) {
		for (int index = shortTable[39 + record], last = shortTable[39 + record + 1]; index < last; index++) {
			frameImages[index] = null;
		}
	}

	private static int readFrame(int frameSlot) {
		try {
			// Read frame size
			int width = dataStream.readUnsignedShort();
			int height = dataStream.readUnsignedShort();

			// Read pixel data
			int type;
			byte[] pixelBytes = byteBuffer;
			// Type 255 means 4 bytes per pixel; any other type is a palette number into colorPalettes
			// with one index byte per pixel. byteBuffer must hold at least the size read here.
			int pixelByteCount = ((type = dataStream.readUnsignedByte()) == 255 ? width * 4 : width) * height
					+ 5
					- 5;
			readFully(0, pixelByteCount, pixelBytes);

			// Convert pixels
			boolean transparent = false;
			pixels = new int[width * height];
			transformedPixels = pixels;
			// copyFrameMirrored and copyFrameRotated read these sizes, so they must be set before
			// the flip list is read.
			frameWidth = width;
			frameHeight = height;
			if (type == 255) {
				transparent = true;

				// Little-endian ARGB pixels
				for (int i = 0; i < width * height; i++)
					pixels[i] = (pixelBytes[i * 4 + 3] << 24) & 0xff000000 | (pixelBytes[i * 4 + 2] << 16) & 0xff0000
							| (pixelBytes[i * 4 + 1] << 8) & 0xff00 | (pixelBytes[i * 4 + 0]) & 0xff;
			} else {

				// Convert palette indices (RGB565 entries) to ARGB; index 0 is transparent
				for (int i = 0; i < width * height; i++) {
					int palette = pixelBytes[i] & 0xFF;
					int color = colorPalettes[type][palette];
					int argb = 0;
					if (palette != 0) {
						// Expand the RGB565 entry to opaque ARGB: 0xF800 (pure red) gives
						// 0xFFF80000 and 0x07E0 gives 0xFF00FC00; the low bits of each channel
						// stay zero. Index 0 stays 0, so it is fully transparent whatever the
						// palette holds.
						argb = (color << 3) & 0xf8 | (color << 5) & 0xfc00 | (color << 8) & 0xf80000
								| 0xff000000;
					} else if (!transparent) {
						transparent = true;
					}
					pixels[i] = argb;
				}
			}

			// Create frame image
			frameImages[frameSlot] = Image.createRGBImage(pixels, width, height, transparent);

			// Read flip types
			int flipCount;
			// The low 4 bits give the count of transformed copies. Each copy goes in the next
			// slot, and frameFlips[k] names the flip held in slot k+1. Example: base slot 10 with
			// flips 4 and 2 fills slots 11 and 12, sets frameFlips[10]=4, [11]=2, [12]=15, and
			// returns 13.
			if ((flipCount = dataStream.readByte() & 15) > 0) {
				for (int j = 0; j < flipCount; j++) {
					transformedPixels = new int[width * height];

					// Apply transform
					byte flip = dataStream.readByte();
					boolean rotate = applyTransform(flip);

					// Create transformed frame image
					if (!rotate)
						frameImages[frameSlot + 1] = Image.createRGBImage(transformedPixels, width, height, transparent);
					else
						frameImages[frameSlot + 1] = Image.createRGBImage(transformedPixels, height, width, transparent);

					// Save flip types
					frameFlips[frameSlot++] = flip;
					transformedPixels = null;
				}
				frameFlips[frameSlot] = 15;
			}
		} catch (Exception ex) {
		}
		pixels = null;
		// The next free slot, after the base image and all of its transformed copies.
		return frameSlot + 1;
	}

	private static void drawFrameClipped(int index, int x, int y, int anchor, int w, int h, int offsetX,
			int offsetY) {
		x -= getAnchorOffsetX(anchor, w);
		y -= getAnchorOffsetY(anchor, h);
		// Frames wholly outside the 176x208 screen are skipped.
		if (x >= 176 || y >= 208) {
		} else if (x + w < 0 || y + h < 0) {
		} else {
			intersectClip(x, y, w, h);
			drawFrame(index, x - offsetX, y - offsetY, 0, 0);
			applyClip();
		}
	}

	private static void drawFrame(int index, int x, int y, int anchor, int transform) {
		int w = getFrameWidth(index), h = getFrameHeight(index);
		// Rotating transforms swap width and height
		if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
			int n = w;
			w = h;
			h = n;
		}
		x -= getAnchorOffsetX(anchor, w);
		y -= getAnchorOffsetY(anchor, h);
		index = findFrame(index, transform);
		graphics.drawImage(frameImages[index], x, y, 0);
	}

	private static String getAudioMimeType(int type) {
		switch (type) {
			case 1:
				return "audio/midi";
			case 3:
				return "audio/x-wav";
			case 4:
				return "audio/amr";
			case 9:
				return "audio/mpeg";
			case 15:
				return "audio/aac";
			case 16:
				return "audio/mp4";
		}
		return null;
	}

	private static void setVolume(int volume) {
		// Scales the volume to a 0 to 100 level: 64 gives ((6400>>6)*192)>>8 = 75, and 85 gives
		// 99. Values outside the range are clamped.
		int level = ((volume * 100) >> 6) * 192 >> 8;
		if (level > 100)
			level = 100;
		else if (level < 0)
			level = 0;
		volumeLevel = level;

		// Set volume to cached sounds
		for (int i = 0; i < 39; i++) {
			if (cachedSounds[i] instanceof Player) {
				try {
					((VolumeControl) ((Player) cachedSounds[i]).getControl("VolumeControl")).setLevel(level);
				} catch (Exception ex) {
				}
			}
		}

		// Set volume to the streamed player
		if (musicPlayer instanceof Player) {
			try {
				((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(level);
			} catch (Exception ex) {
			}
		}
	}

	private static void initSounds() {
		soundGroupStates = new byte[2];
		cachedSounds = new Object[39];

		for (int i = 0; i < 2; i++)
			soundGroupStates[i] = 0;
		soundsInitialized = true;
	}

	/**
	 * Group states in soundGroupStates: 0 not wanted, 1 requested, 2 loaded. Type 3 becomes a prefetched
	 * player; type 0 clears its slot; other types keep raw bytes for the streamed player.
	 */
	private static void loadSounds() {
		for (int i = 0; i < 2; i++) {
			if (soundGroupStates[i] == 1) {

				// Open stream and set offset
				int offset = shortTable[188 + i];
				int count = shortTable[186 + i];
				openResource(RECORDSET_NAME, intTable[5 + offset]);
				System.gc();

				// Read resources
				for (int j = offset; j < offset + count; j++) {
					onLoadProgress(OBJ_TYPE_STAR, j);
					int type = soundTypes[j];
					int size = intTable[83 + j];
					int cacheIndex = shortTable[190 + j];
					try {

						// Read to buffer
						byte[] data = new byte[size];
						readFully(0, size, data);

						// Keep the data, or create a cached player for type 3
						try {
							if (type == 0) {
								cachedSounds[cacheIndex] = null;
							} else if (type != 3) {
								cachedSounds[cacheIndex] = data;
							} else {
								cachedSounds[cacheIndex] = Manager
										.createPlayer(new ByteArrayInputStream(data), getAudioMimeType(type));
								((Player) cachedSounds[cacheIndex]).prefetch();
								try {
									((VolumeControl) ((Player) cachedSounds[cacheIndex]).getControl("VolumeControl"))
											.setLevel(volumeLevel);
								} catch (Exception e) {
								}
							}
						} catch (Exception ex) {
						}
					} catch (Exception ex) {
					}
				}

				// Mark as loaded
				soundGroupStates[i] = 2;
			}
		}
	}

	private static void requestSoundGroup(int soundGroup) {
		if (!soundsInitialized)
			initSounds();
		if (soundGroupStates[soundGroup] > 0)
			return;
		soundGroupStates[soundGroup] = 1;
		// With sound off the group stays at state 1, so a later loadSounds call can load it.
		if (settings[S_SOUND] != 0)
			loadSounds();
	}

	private static void releaseSoundGroup(int soundGroup) {
		if (!soundsInitialized)
			return;

		// Stop group sounds
		stopSoundGroup(soundGroup);

		// Release loaded group
		if (soundGroupStates[soundGroup] == 2) {
			int offset = shortTable[188 + soundGroup];
			int count = shortTable[186 + soundGroup];
			int type;
			for (int i = offset; i < offset + count; i++) {
				if ((type = soundTypes[i]) == 1 || type == 4 || type == 3 || type == 9
						|| type == 16 || type == 15) {
					int cacheIndex = shortTable[190 + i];
					try {
						if (cachedSounds[cacheIndex] instanceof Player)
							((Player) cachedSounds[cacheIndex]).close();
						cachedSounds[cacheIndex] = null;
					} catch (Exception e) {
					}
				}
			}
		}

		// Mark as unloaded
		soundGroupStates[soundGroup] = 0;
	}

	private static void playSound(int index, int priority, int nloops) {
		int type = soundTypes[index];
		if (settings[S_SOUND] == 0 || type == 0)
			return;
		// Type 3 players always start. Other types need at least the current priority or an
		// expired timer.
		if (type == 3 || priority >= soundPriority || smoothedClock >= soundEndTime) {
			if (type != 3) {
				// The end of a non-cached sound, in smoothedClock units. Example: a length of 500
				// played twice ends at smoothedClock+1000. Zero loops means it never ends by time.
				soundEndTime = nloops == 0 ? Integer.MAX_VALUE : smoothedClock + intTable[44 + index] * nloops;
				soundPriority = priority;
			}
		} else
			return;
		int cacheIndex = shortTable[190 + index];

		// Start player
		if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16
				|| type == 15) {
			try {
				// Cached player
				if (cachedSounds[cacheIndex] instanceof Player) {
					if (nloops != 1) {
						try {
							((Player) cachedSounds[cacheIndex]).setLoopCount(nloops == 0 ? -1 : nloops);
						} catch (Exception e) {
						}
					}
					((Player) cachedSounds[cacheIndex]).setMediaTime(0);
					((Player) cachedSounds[cacheIndex]).start();
				} else {
					// Only one streamed player exists at a time; the previous one is closed before
					// a new one is made.
					if (musicPlayer != null)
						musicPlayer.close();
					musicPlayer = Manager.createPlayer(new ByteArrayInputStream((byte[]) cachedSounds[cacheIndex]),
							getAudioMimeType(type));
					musicPlayer.realize();
					try {
						((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(volumeLevel);
					} catch (Exception e) {
					}
					musicPlayer.prefetch();
					if (nloops != 1)
						musicPlayer.setLoopCount(nloops == 0 ? -1 : nloops);
					musicPlayer.setMediaTime(0);
					musicPlayer.start();
				}
			} catch (Exception ex) {
			}
		}
	}

	private static void stopSound(int index) {
		int cacheIndex = shortTable[190 + index];
		int type = soundTypes[index];

		// Stop player
		if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16
				|| type == 15) {
			if (type != 3)
				soundEndTime = -Integer.MAX_VALUE;
			try {
				if (cachedSounds[cacheIndex] instanceof Player)
					((Player) cachedSounds[cacheIndex]).stop();
				else if (musicPlayer != null)
					musicPlayer.close();
			} catch (Exception e) {
			}
		}
	}

	private static void stopSoundGroup(int soundGroup) {
		if (soundGroupStates[soundGroup] == 2) {
			int offset = shortTable[188 + soundGroup];
			int count = shortTable[186 + soundGroup];
			for (int i = offset; i < offset + count; i++)
				stopSound(i);
		}
	}

	private static void stopAllSounds() {
		if (soundsInitialized)
			for (int i = 0; i < 2; i++)
				stopSoundGroup(i);
	}

	private static int getAnchorOffsetX(int anchor, int w) {
		// HCENTER is tested before the right flag, so it wins if both are set.
		if ((anchor & Graphics.HCENTER) != 0)
			return w >> 1;
		else if ((anchor & ANCHOR_RIGHT) != 0)
			return w;
		else
			return 0;
	}

	private static int getAnchorOffsetY(int anchor, int h) {
		if ((anchor & Graphics.VCENTER) != 0)
			return h >> 1;
		else if ((anchor & Graphics.BOTTOM) != 0)
			return h;
		else
			return 0;
	}

	private static void drawText(int flags, String string, int x, int y, int anchor) {
		setGraphicsFont(graphics, flags & 0x7f);
		int color = graphics.getColor();
		graphics.setColor(shadowColor);
		// Drop shadow
		if ((flags & 0x200) != 0)
			graphics.drawString(string, x - 1, y + 1, anchor);
		// Outline
		if ((flags & 1024) != 0) {
			graphics.drawString(string, x - 1, y, anchor);
			graphics.drawString(string, x, y - 1, anchor);
			graphics.drawString(string, x + 1, y, anchor);
			graphics.drawString(string, x, y + 1, anchor);
		}
		graphics.setColor(color);
		graphics.drawString(string, x, y, anchor);
	}

	private static int getTextWidth(int flags, String string) {
		final Font f;
		return (f = getFont(flags)).stringWidth(string);
	}

	private static Font getFont(int flags) {
		if (seedLong != hashString(stringTable[1]) - timeBase)
			return null;
		switch (flags & 0x7f) {
			case FONT_SMALL:
				return smallFont;
			case FONT_MEDIUM:
				return boldMediumFont;
			case FONT_BIG:
				return boldLargeFont;
			case FONT_TEXT:
				return textFont;
		}
		return null;
	}

	private static void setGraphicsFont(Graphics g, int type) {
		type &= 0x7f;
		// Skips setFont while the same Graphics, tick and font type are in use; a new tickCounter
		// value forces it again.
		if (cachedFontGraphics == g && cachedFontTick == tickCounter && cachedFontType == type)
			return;
		cachedFontGraphics = g;
		cachedFontTick = tickCounter;
		cachedFontType = type;
		g.setFont(getFont(type));
	}

	private static int getFontHeight(int flags) {
		switch (flags & 0x7f) {
			case FONT_SMALL:
				return smallFont.getHeight();
			case FONT_MEDIUM:
				return boldMediumFont.getHeight();
			case FONT_BIG:
				return boldLargeFont.getHeight();
			case FONT_TEXT:
				return textFont.getHeight();
		}
		return -1;
	}

	private static void setClipRect(int x, int y, int w, int h) {
		clipX = x;
		clipY = y;
		clipWidth = w;
		clipHeight = h;
		applyClip();
	}

	private static void applyClip() {
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * The result is the part of x,y,w,h inside the stored clip. If they do not overlap, the width
	 * or height comes out negative.
	 */
	private static void intersectClip(int x, int y, int w, int h) {
		int x2 = x + w;
		int y2 = y + h;
		if (x < clipX)
			x = clipX;
		if (y < clipY)
			y = clipY;
		if (x2 > clipX + clipWidth)
			x2 = clipX + clipWidth;
		if (y2 > clipY + clipHeight)
			y2 = clipY + clipHeight;
		graphics.setClip(x, y, x2 - x, y2 - y);
	}

	private static void drawHLine(int x1, int y, int x2) {
		if (x2 < x1) {
			int t = x1;
			x1 = x2;
			x2 = t;
		}
		// Covers x1 up to but not including x2; equal ends draw nothing.
		graphics.fillRect(x1, y, x2 - x1, PIXEL_SCRE);
	}

	private static void drawVLine(int x, int y1, int y2) {
		if (y2 < y1) {
			int t = y1;
			y1 = y2;
			y2 = t;
		}
		graphics.fillRect(x, y1, PIXEL_SCRE, y2 - y1);
	}

	private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		// Sort coordinates by Y axis
		if (y2 < y1) {
			int t = y2;
			y2 = y1;
			y1 = t;
			t = x2;
			x2 = x1;
			x1 = t;
		}
		if (y3 < y2) {
			int t = y3;
			y3 = y2;
			y2 = t;
			t = x3;
			x3 = x2;
			x2 = t;
		}
		if (y2 < y1) {
			int t = y2;
			y2 = y1;
			y1 = t;
			t = x2;
			x2 = x1;
			x1 = t;
		}

		// The points are sorted by y, so y1 <= y2 <= y3; a triangle wholly above or below the
		// screen is skipped.
		if (y3 < 0 || y1 > 208)
			return;

		// Calculate x slopes in 8.8 fixed point
		int dy = y2 - y1;
		int dy2 = y3 - y1;
		int dy3 = y3 - y2;
		int xScale1 = 0, xScale2 = 0, xScale3 = 0;
		if (dy != 0)
			xScale1 = ((x2 - x1) << 8) / dy;
		if (dy2 != 0)
			xScale2 = ((x3 - x1) << 8) / dy2;
		if (dy3 != 0)
			xScale3 = ((x3 - x2) << 8) / dy3;

		// Draw upper part
		int xa, xb;
		for (xa = 0, xb = 0, y3 = y1; y3 < y2; y3++) {
			drawHLine(x1 + (xa >> 8), y3, x1 + (xb >> 8));
			xa += xScale1;
			xb += xScale2;
		}

		// Draw lower part
		for (xa = 0, y3 = y2; y3 < y2 + dy3; y3++) {
			drawHLine(x2 + (xa >> 8), y3, x1 + (xb >> 8));
			xa += xScale3;
			xb += xScale2;
		}
	}

	private static void initTiming() {
		Object now = null;
		long prevSeconds = 0;
		Object prevTime = null;
		startTime = (int) currentTime();
		smoothedClock = 0;
		rawElapsedTime = 0;
		previousClock = 0;
		resetState();
	}

	private static void resetState() {
		tickCounter = 0;
		sampleCount = 0;
		deltaTime = 0;
		playTime = 0;
		paused = false;
		Object now = null;
		long prevSeconds = 0;
		Object prevTime = null;
		// Right after initTiming this is 0, since startTime was just taken.
		smoothedClock = (int) currentTime() - startTime;
		for (int i = 0; i < 4; i++) {
			timeSamples[i] = 0;
		}
		blinkOn = true;
		lastBlinkTime = 0;
	}

    // Smooths the frame clock over the last four samples and advances the play time and blink state
    private static void updateTimer() {
        tickCounter++;
        previousClock = smoothedClock;
        // Raw delta between frames; a jump of more than one second either way (clock change, long
        // stall) is replaced below by a fixed step of 10.
        rawElapsedTime = (int) currentTime() - startTime;
        int delta = rawElapsedTime - previousClock;
        // timeSamples keeps the last four elapsed times, oldest first, so the average can span up
        // to three intervals.
        for (int index = 0; index < 3; index++) {
            timeSamples[index] = timeSamples[index + 1];
        }
        timeSamples[3] = rawElapsedTime;
        if (sampleCount < 4) {
            sampleCount++;
        }
        if (sampleCount > 1) {
            // Mean interval over the filled samples, e.g. history 100,120,140,160 with four
            // samples gives (160 - 100) / 3 = 20.
            averageStep = (rawElapsedTime - timeSamples[4 - sampleCount]) / (sampleCount - 1);
        } else {
            averageStep = 0;
        }
        deltaTime = smoothedClock;
        smoothedClock += averageStep;
        // Parsed as (rawElapsedTime - smoothedClock) >> 2, pulling the predicted time a quarter of the
        // way toward the real one. E.g. 150 + 20 = 170 against 160 gives 170 + (-10 >> 2) = 167,
        // so deltaTime becomes 17.
        smoothedClock += rawElapsedTime - smoothedClock >> 2;
        deltaTime = smoothedClock - deltaTime;
        if (delta < -1000 || delta > 1000) {
            deltaTime = 10;
        }
        // Never let play time run backwards when the prediction overshoots.
        if (deltaTime < 0) {
            deltaTime = 0;
        }
        if (inGame && !paused) {
            playTime += deltaTime;
        }
        // Blink state flips every 300 ms of smoothed time.
        if (smoothedClock - lastBlinkTime > 300) {
            blinkOn = !blinkOn;
            lastBlinkTime = smoothedClock;
        }
    }

    private static void loadOptions() {
        settings = readRecord("ropt");
        // Only a record of exactly 4 bytes is accepted; anything else is replaced with defaults.
        if (settings == null || settings.length != 4) {
            settings = new byte[4];
            for (int index = 0; index < 4; index++) {
                settings[index] = 0;
            }
            settings[0] = 1;
            settings[1] = 0;
        }
        // Sound always starts off: the stored volume is kept in storedVolume and only restored by
        // command 9. If sound is never turned back on, a volume of 0 is saved, and the next enable
        // falls back to 64.
        settings[0] = 0;
        storedVolume = settings[1];
        settings[1] = 0;
    }

    private static void saveOptions() {
        writeRecord("ropt", settings);
    }

    private static void loadData() {
        try {
            openResource("i", 0L);
            // Resource "i" is read in a fixed order: 39 config bytes, 406 shorts and 122 ints,
            // 1339 bytes in all. A failed read leaves the tables partly filled.
            soundTypes = new byte[39];
            readFully(0, 39, soundTypes);
            shortTable = new short[406];
            for (int index = 0; index < 406; index++) {
                shortTable[index] = dataStream.readShort();
            }
            intTable = new int[122];
            for (int index = 0; index < 122; index++) {
                intTable[index] = dataStream.readInt();
            }
            closeResource();
            return;
        } catch (IOException e) {
            return;
        }
    }

    private static void paintScreen() {
        // Integrity check against a decoded string
        if (markLong != hashString(stringTable[19]) - timeBase) {
            return;
        }
        if (drawingLoading) {
            if (loadingBoxPending) {
                String label = labels[19];
                // Appends one to three dots, advancing once per loading repaint.
                for (int dot = 0; dot < 1 + loadingDotCounter % 3; dot++) {
                    label = label + '.';
                }
                loadingDotCounter++;
                int textWidth;
                // Width is measured with all three dots so the box does not change size as the
                // dots cycle; e.g. a text width of 80 gives a box of 80 + 20 = 100.
                int boxWidth = (textWidth = getTextWidth(0, labels[19] + "...")) + (textWidth >> 2);
                int height = smallFont.getHeight();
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
                drawText(0, label, 88 - (getTextWidth(0, labels[19] + "...") >> 1), 104, 36);
                // The box is drawn once per showLoading call.
                loadingBoxPending = false;
                return;
            }
            drawLoadingScreen();
            return;
        }
        if (inNameEntry) {
            drawNameEntry();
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
        throttledTick();
    }

    private static void showLoading() {
        loadingBoxPending = true;
        forceRepaint();
    }

    public final void hideNotify() {
        // The first hide during the splash only advances decodeState.
        if (decodeState == 1) {
            decodeState++;
            return;
        }
        if (inIntro && !confirmShown) {
            // keyPressed adds 50 back, so the stored shifted code is passed here in its raw form.
            // This answers a pending sound prompt when the app is hidden or shown.
            instance.keyPressed(shortTable[16] - 50);
        }
        stopAllSounds();
        if (inGame) {
            // isGameStarted stays true, so enterMenu opens menu 2 rather than the title.
            pauseGame();
        }
        appSuspended = true;
    }

    public final void showNotify() {
        // Keys held while hidden are dropped so none stay stuck down.
        clearKeys();
        isRepaintNeeded = true;
        if (inIntro && !confirmShown) {
            instance.keyPressed(shortTable[16] - 50);
        }
        appSuspended = false;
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
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (Exception e) {}
            dataStream = null;
        }
    }

    private static void openResource(String name, long skip) {
        try {
            // Progress is reported before each open; it draws only once initialize has set
            // initialized.
            onLoadProgress(4, (int) skip);
            // Only one resource stream is open at a time; any previous one is closed first. If
            // opening fails, dataStream stays null.
            closeResource();
            Class owner = instance.getClass();
            String path = "/" + name;
            DataInputStream stream = new DataInputStream(openResource(owner, path));
            // skip may skip fewer bytes than asked, so it is repeated until the full offset is
            // consumed.
            for (; skip > 0L; skip -= stream.skip(skip)) {}
            dataStream = stream;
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
            read = dataStream.read(buffer, offset, length);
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
        byte[] bytes = loadBinary(fileIndex, offset, length, null);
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
        if (labels[index] != null) {
            return;
        }
        try {
            openResource("l", 0L);
            for (int textIndex = 0; textIndex < labels.length; textIndex++) {
                labels[textIndex] = dataStream.readUTF();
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
            keysDown[index] = false;
        }
    }

    // Key codes are shifted by 50 so that negative codes fit the key arrays
    public final void keyPressed(int keyCode) {
        // Wakes the main loop if it is waiting on lock in the idle menu.
        lastKeyTime = (int) currentTime();
        synchronized (lock) {
            lock.notifyAll();
        }
        int tooHigh = 0;
        // Accepts raw codes -50 to 59 only, stored as 0 to 109 to index keysDown.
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
        hasNewInput = true;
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
        hasNewInput = true;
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
                keysDown[key] = true;
                // Presses go to the popup first, then the menu, then the game. Releases only clear
                // flags and call no handler.
                if (inNameEntry) {
                    handleNameEntryKey(key);
                } else if (!inGame) {
                    handleMenuInput(key);
                } else {
                    handleGameKeys(key);
                }
            } else if (keysDown[key]) {
                keysDown[key] = false;
            }
        }
        keyQueueSize = 0;
    }

    // Values of 65536 and above hold a count in the high bits and a shortTable offset in the low bits
    private static boolean isKeyDown(int key) {
        if (key < 65536) {
            return keysDown[key];
        }
        // E.g. 0x3000A checks the three shifted codes in shortTable[10] to shortTable[12].
        for (int index = 0; index < key >> 16; index++) {
            if (keysDown[shortTable[(key & 0xFFFF) + index]]) {
                return true;
            }
        }
        return false;
    }

    private static boolean keyMatches(int keyCode, int key) {
        // Integrity check against a decoded string
        if (mixLong != hashString(stringTable[7]) - timeBase) {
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
            if (shortTable[(key & 0xFFFF) + index] == keyCode) {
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
        paintFinished = false;
        isRepaintRequested = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics screen) {
        if (decodeState < 1) {
            // Decode one stored string per splash frame
            if (instanceCounter < 20) {
                stringTable[instanceCounter] = decodeText(stringTable[instanceCounter]);
                instanceCounter++;
            }
            screen.setColor(0);
            screen.fillRect(0, 0, getWidth(), getHeight());
            screen.setColor(16777215);
            if (logoImage != null) {
                screen.drawImage(logoImage, getWidth() / 2, getHeight() / 2, 3);
            }
            return;
        }
        cachedFontType = -1;
        // Repaints the game did not request through requestRepaint draw nothing.
        if (!isRepaintRequested) {
            return;
        }
        isRepaintRequested = false;
        graphics = screen;
        paintScreen();
        paintFinished = true;
    }

    private static void forceRepaint() {
        // Skipped while an earlier paint is still pending. Otherwise the thread yields until this
        // paint has completed.
        if (!paintFinished) {
            return;
        }
        isRepaintNeeded = false;
        drawingLoading = true;
        instance.requestRepaint();
        do {
            try {
                Thread.yield();
            } catch (Exception e) {}
        } while (!paintFinished);
        drawingLoading = false;
    }

    private static void initialize() {
        if (initialized) {
            return;
        }
        initTiming();
        loadOptions();
        requestSoundGroup(0);
        timeZoneOffset = -1;
        resetMenuState();
        startNewGame();
        loadTexts(0);
        // initialized is set only after texts are loaded, so the progress display in
        // onLoadProgress starts with loadFrame.
        initialized = true;
        loadFrame(0);
        startupComplete = true;
    }

    public final void run() {
        if (decodeState < 1) {
            // timeBase advances by the fixed frame delay, and only while the canvas is shown,
            // so hidden time does not shorten the splash.
            while (timeBase < bufferSize) {
                if (isShown()) {
                    long frameStart = System.currentTimeMillis();
                    reserved();
                    repaint();
                    serviceRepaints();
                    int frameTime = (int) (System.currentTimeMillis() - frameStart);
                    if (frameTime < blockSize) {
                        try {
                            Thread.sleep(blockSize - frameTime);
                        } catch (Exception e) {}
                        timeBase += blockSize;
                        continue;
                    }
                    timeBase += blockSize;
                }
            }
            enable();
            try {
                // This thread ends after the splash; the main loop below runs on a later run call
                // once decodeState is at least 1.
                initGame();
            } catch (Exception e) {}
            return;
        }
        // paintFinished starts true so forceRepaint from loading progress is not skipped before the
        // first paint.
        initialized = false;
        scoreTableType = -1;
        paintFinished = true;
        loadData();
        initialize();
        isGameStarted = false;
        inGame = false;
        drawingLoading = false;
        isRepaintNeeded = false;
        inNameEntry = false;
        loadingBoxPending = false;
        appSuspended = false;
        enterMenu();
        clearKeys();
        mainLoop: while (true) {
            // gameThread is set to null by shutdown, so it is checked again after every step that
            // can take time.
            if (gameThread == null) {
                return;
            }
            menuDrawn = false;
            // This do-while is only reached while hidden; visible frames leave through continue
            // mainLoop, and hidden ones sleep 100 ms per pass.
            do {
                if (!appSuspended) {
                    updateTimer();
                    processKeys();
                    if (gameThread == null) {
                        return;
                    }
                    if (inNameEntry) {
                        isRepaintNeeded = true;
                    } else if (inGame) {
                        // A false result ends the game and returns to the menu with fresh keys.
                        if (!updateGame()) {
                            if (gameThread == null) {
                                return;
                            }
                            unloadGameResources();
                            freeMemory();
                            isGameStarted = false;
                            inGame = false;
                            isRepaintNeeded = false;
                            enterMenu();
                            clearKeys();
                        }
                    } else if (!updateMenu()) {
                        if (gameThread == null) {
                            return;
                        }
                        isRepaintNeeded = false;
                        inGame = true;
                        if (!isGameStarted) {
                            leaveMenu();
                            freeMemory();
                            isGameStarted = true;
                            loadGameResources();
                        } else if (savedLayoutText != null) {
                            layoutText(savedLayoutMode, savedLayoutFont, savedLayoutText, savedLayoutWidth, savedLayoutHeight, false, isSavedLayoutCentered);
                        }
                        clearKeys();
                    }
                    if (gameThread == null) {
                        return;
                    }
                    if (isRepaintNeeded) {
                        instance.requestRepaint();
                        // Keeps yielding until the paint is done and a full yield passes with no
                        // new key event.
                        do {
                            hasNewInput = false;
                            try {
                                Thread.yield();
                            } catch (Exception e) {}
                        } while (!paintFinished || hasNewInput);
                        isRepaintNeeded = false;
                    } else {
                        if (gameThread == null) {
                            return;
                        }
                        try {
                            Thread.yield();
                        } catch (Exception e) {}
                    }
                    // Wait for input when the menu has been idle for ten seconds
                    boolean menuIdle = !inGame & menuDrawn;
                    boolean inactive = false;
                    // lastKeyTime is set from currentTime() in keyPressed but compared with
                    // System.currentTimeMillis here, both cast to int.
                    if (lastKeyTime + 10000 < (int) System.currentTimeMillis()) {
                        inactive = true;
                    }
                    if (menuIdle & inactive) {
                        synchronized (lock) {
                            try {
                                lock.wait(10000L);
                            } catch (Exception e) {
                                lastKeyTime = (int) System.currentTimeMillis();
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
        stopAllSounds();
        saveOptions();
    }

    private static void exitApp() {
        gameApp.exit();
    }

    private static void pauseGame() {
        stopAllSounds();
        inGame = false;
        enterMenu();
    }

    private static void resetMenuState() {
        inIntro = true;
        pendingScreen = -1;
        introStarted = false;
        isMusicStarted = false;
        pendingPauseScreen = -1;
        highlightY = -1;
        confirmShown = false;
    }

    private static void enterMenu() {
        if (inIntro) {
            loadFrame(1);
            loadTexts(1);
            settings[0] = 0;
            checkConfirm(9);
            return;
        }
        // E.g. a line height of 16 gives 7 visible menu lines.
        visibleRows = 125 / getFontHeight(0);
        startRequested = false;
        resetMenuIndex();
        if (isGameStarted) {
            if (pendingPauseScreen != -1) {
                pushScreen(pendingPauseScreen);
                pendingPauseScreen = -1;
            } else {
                pushScreen(2);
            }
            stopAllSounds();
            return;
        }
        loadTexts(2);
        if (!isMusicStarted) {
            startMusic();
            isMusicStarted = true;
        }
        pushScreen(0);
        if (pendingScreen != -1) {
            pushScreen(pendingScreen);
            pendingScreen = -1;
        }
    }

    private static void leaveMenu() {
        // Integrity check against a decoded string
        if (codeLong != hashString(stringTable[11]) - timeBase) {
            return;
        }
        releaseTexts(2);
        message = null;
    }

    private static boolean updateMenu() {
        if (inIntro) {
            if (!introStarted && !confirmShown) {
                beginIntro();
                introStarted = true;
            }
            isRepaintNeeded = true;
            return true;
        }
        if (startRequested) {
            return false;
        }
        // Keeps the cursor row inside firstVisibleRow to firstVisibleRow + visibleRows - 1, e.g. cursor 9
        // with 7 lines moves firstVisibleRow from 0 to 3.
        while (firstVisibleRow > selectedItem) {
            firstVisibleRow--;
        }
        while (firstVisibleRow + visibleRows <= selectedItem) {
            firstVisibleRow++;
        }
        if (screenType == 0) {
            int rowHeight = getFontHeight(0);
            // Menu rows start at y = 65.
            highlightY = 65 + (selectedItem - firstVisibleRow) * rowHeight;
        } else {
            highlightY = -1;
        }
        if (confirmShown) {
            highlightY = -1;
        }
        isRepaintNeeded = true;
        return true;
    }

    // Menu items take four entries each in shortTable, starting at 322.
    // Returns false when a confirmation message is shown first.
    private static boolean checkConfirm(int item) {
        // Each item's entry holds type, value, an unused slot here, and a text index; item 9 uses
        // shortTable[358] to shortTable[361]. The value slot doubles as the confirmation flag.
        short confirmFlag = shortTable[322 + (item * 4 + 1)];
        // While confirmShown is true the prompt is not repeated, so command 13 can rerun the
        // confirmed item and then clear the flag.
        if (!confirmShown && confirmFlag == 1) {
            confirmShown = true;
            confirmItem = item;
            message = getScreenTitle(item);
            if (message == null) {
                message = replaceParam(labels[4], labels[shortTable[322 + (item * 4 + 3)]], 1);
            }
            showMessage(0, message, 166, 125, false);
            messagePage = 0;
            return false;
        }
        return true;
    }

    private static void menuAction(int item, int action) {
        short type = shortTable[322 + item * 4];
        short value = shortTable[322 + (item * 4 + 1)];
        if (type == 1 && action == 1) {
            pushScreen(value);
        }
        if (type == 4 && action == 1) {
            // Type 4 toggles an option byte between 0 and 1. Option 0 is the sound switch, so
            // turning it off stops the music.
            settings[value] = (byte) (1 - settings[value]);
            saveOptions();
            if (value == 0) {
                stopAllSounds();
            }
        }
        if (type == 5) {
            // Type 5 changes an option: action 1 by 100, 2 by +1, 3 by -1.
            if (action == 1) {
                adjustVolume(value, 100);
            }
            if (action == 2) {
                adjustVolume(value, 1);
            }
            if (action == 3) {
                adjustVolume(value, -1);
            }
            if (value == 0 && settings[value] == 0) {
                stopAllSounds();
            }
            saveOptions();
        }
        // Types 2 and 3 run only after any required confirmation has been accepted.
        if (type == 2 && action == 1 && checkConfirm(item)) {
            runCommand(item);
        }
        if (type == 3 && action == 1 && checkConfirm(item)) {
            changeScreen(item);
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
            popScreen();
        }
        if (command == 13) {
            menuAction(confirmItem, 1);
            confirmShown = false;
        }
        if (command == 14) {
            confirmShown = false;
        }
        if (command == 7) {
            refreshRecords();
        }
        if (command == 9) {
            // Restores the volume kept by loadOptions, defaulting to 64 when it was 0, then turns
            // sound on.
            settings[1] = storedVolume;
            if (settings[1] == 0) {
                settings[1] = 64;
            }
            settings[0] = 1;
            setVolume(settings[1]);
            startMusic();
        }
    }

    // Frees what the menu or the game has just dropped
    private static void freeMemory() {
        System.gc();
    }

    // Loads the sound groups requested while sound was off, then loops the background music at the
    // lowest priority, so music already playing at a higher priority is left alone
    private static void startMusic() {
        if (settings[0] == 0) {
            return;
        }
        loadSounds();
        playSound(27, 0, 0);
    }


    private static void handleMenuInput(int keyCode) {
        if (startRequested) {
            return;
        }
        if (confirmShown) {
            if (keyMatches(keyCode, 262160)) {
                menuAction(13, 1);
            }
            if (keyMatches(keyCode, 43)) {
                menuAction(14, 1);
            }
            // The page is moved first and then clamped to 0..messagePageCount-1.
            if (keyMatches(keyCode, 131084) && --messagePage < 0) {
                messagePage = 0;
            }
            if (keyMatches(keyCode, 131086) && ++messagePage >= messagePageCount - 1) {
                messagePage = messagePageCount - 1;
            }
            return;
        }
        if (inIntro) {
            // The intro closes only once introStarted is set.
            if (introStarted && keyMatches(keyCode, 327702)) {
                inIntro = false;
                unloadFrame(1);
                releaseTexts(1);
                enterMenu();
                clearKeys();
            }
            return;
        }
        switch (screenType) {
            case 0:
                {
                    int direction = 0;
                    if (keyMatches(keyCode, 131084)) {
                        direction = -1;
                    }
                    if (keyMatches(keyCode, 131086)) {
                        direction = 1;
                    }
                    // move the selection, skipping disabled entries
                    while (direction != 0) {
                        blinkOn = true;
                        lastBlinkTime = smoothedClock;
                        selectedItem += direction;
                        if (selectedItem < 0) {
                            selectedItem = itemCount - 1;
                        }
                        if (selectedItem >= itemCount) {
                            selectedItem = 0;
                        }
                        short itemState = shortTable[322 + (menuItemIds[selectedItem] * 4) + 2];
                        if (itemState == 0) {
                            direction = 0;
                        }
                    }
                    int item = menuItemIds[selectedItem];
                    if (!keyMatches(keyCode, 262160) && !keyMatches(keyCode, 131099) && !keyMatches(keyCode, 131101)) {
                        break;
                    }
                    // Confirm gives 1, and the two side presses give 2 and 3, so the action can tell
                    // a select from a left or right change.
                    int actionType = 1;
                    if (!keyMatches(keyCode, 262160)) {
                        if (keyMatches(keyCode, 131099)) {
                            actionType = 2;
                        } else if (keyMatches(keyCode, 131101)) {
                            actionType = 3;
                        }
                    }
                    menuAction(item, actionType);
                    break;
                }
            case 1:
                if (keyMatches(keyCode, 131086)) {
                    // The scroll moves a page of linesPerPage lines at a time and is clamped to
                    // 0..maxTextScroll.
                    textScroll += linesPerPage;
                }
                if (keyMatches(keyCode, 131084)) {
                    textScroll -= linesPerPage;
                }
                if (textScroll > maxTextScroll) {
                    textScroll = maxTextScroll;
                }
                if (textScroll < 0) {
                    textScroll = 0;
                }
                break;
            case 2:
                handleKey(keyCode, screenStack[screenStackTop]);
                if (keyMatches(keyCode, 131084) || keyMatches(keyCode, 131086)) {
                    blinkOn = true;
                    lastBlinkTime = smoothedClock;
                }
                return;
            default:
                break;
        }
        if (keyMatches(keyCode, 43)) {
            // On the root screen, the back key maps to action 10 when there is a save and to
            // action 5 otherwise. Deeper screens use action 12. These match soft-key labels 9, 8
            // and 6 in drawMenu.
            if (screenStackTop == 0) {
                if (isGameStarted) {
                    menuAction(10, 1);
                } else {
                    menuAction(5, 1);
                }
                return;
            }
            menuAction(12, 1);
        }
    }

    private static void resetMenuIndex() {
        screenStackTop = -1;
    }

    private static void loadScreen() {
        // integrity check against the string table
        if (shiftLong != hashString(stringTable[5]) - timeBase) {
            return;
        }
        int screenId = screenStack[screenStackTop];
        // shortTable holds the screen's position at 303 plus the screen id. The screen entry at
        // 229 plus that position gives the type at +0, the item count at +2 and the item ids from
        // +3. Item data starts at 322 with four shorts per item: kind, parameter, state and label.
        short screenPos = shortTable[303 + screenId];
        screenType = shortTable[229 + screenPos];
        itemCount = 0;
        firstVisibleRow = 0;
        if (screenType == 0) {
            int firstEnabled = -1;
            for (int entryOffset = 3; entryOffset < shortTable[229 + screenPos + 2] + 3; entryOffset++) {
                short itemId = shortTable[229 + screenPos + entryOffset];
                // Items in state 2 are left out of the list. The first item in state 0 is
                // remembered as the fallback selection.
                if (itemId != -1 && shortTable[322 + (itemId * 4) + 2] != 2) {
                    menuItemIds[itemCount] = itemId;
                    if (firstEnabled == -1 && shortTable[322 + (itemId * 4) + 2] == 0) {
                        firstEnabled = itemCount;
                    }
                    itemCount++;
                }
            }
            // If the restored selection is not in state 0, it moves to the first item that is.
            if ((shortTable[322 + (menuItemIds[selectedItem] * 4) + 2] != 0) && firstEnabled > -1) {
                selectedItem = firstEnabled;
            }
            return;
        }
        if (screenType == 1) {
            String pageText = "";
            short textSource = shortTable[229 + screenPos + 2];
            short sourceIndex = shortTable[229 + screenPos + 3];
            switch (textSource) {
                case 1:
                    pageText = labels[sourceIndex];
                    if (screenId == 3) {
                        pageText = new StringBuffer().append(pageText).append("\n\n").append(labels[180]).toString();
                    }
                    break;
                case 2:
                    // Record and help sources are used only for indexes below 256; otherwise the
                    // text stays empty.
                    if (sourceIndex < 256) {
                        pageText = serializeRecords(sourceIndex);
                    }
                    break;
                case 3:
                    if (sourceIndex < 256) {
                        pageText = buildHighScoreText(sourceIndex);
                    }
                    break;
                default:
                    break;
            }
            showMessage(0, pageText, 166, 125, false);
            textScroll = 0;
            itemCount++;
            return;
        }
        if (screenType == 2) {
            updateStateMessage(screenId);
        }
    }

    /**
     * screenStack is a stack of screen ids, and savedSelections holds the selection each screen had. With
     * screenStackTop at -1, the first push saves nothing and lands at slot 0.
     */
    private static void pushScreen(int screenId) {
        if (screenStackTop >= 0) {
            savedSelections[screenStackTop] = selectedItem;
        }
        screenStackTop++;
        screenStack[screenStackTop] = screenId;
        selectedItem = 0;
        loadScreen();
    }

    private static void popScreen() {
        screenStackTop--;
        // The saved selection is restored before loadScreen, which may move it to the first
        // selectable item.
        selectedItem = savedSelections[screenStackTop];
        loadScreen();
    }

    private static void drawScrollArrows(boolean showUp, boolean showDown) {
        if (loadingBoxPending) {
            return;
        }
        // Because of operator precedence this is (1 + font height) >> 1, so a 13 px font gives 7
        // px arrows.
        int arrowHeight = 208 - (207 - getFontHeight(1024)) >> 1;
        int posY = 208 - arrowHeight;
        int halfWidth = arrowHeight;
        // dark shadow first, then the arrow one pixel offset
        graphics.setColor(0);
        if (showUp) {
            fillTriangle(88 - halfWidth, posY - 1, 88, posY - arrowHeight - 1, 88 + halfWidth, posY - 1);
        }
        if (showDown) {
            fillTriangle(88 - halfWidth, posY + 1, 88, posY + arrowHeight + 1, 88 + halfWidth, posY + 1);
        }
        posY--;
        graphics.setColor(6926803);
        if (showUp) {
            fillTriangle(89 - halfWidth, posY - 1, 89, posY - arrowHeight - 1, 89 + halfWidth, posY - 1);
        }
        if (showDown) {
            fillTriangle(89 - halfWidth, posY + 1, 89, posY + arrowHeight + 1, 89 + halfWidth, posY + 1);
        }
    }

    private static void drawSideArrows(boolean showLeft, boolean showRight, int gapWidth, int posY) {
        if (loadingBoxPending) {
            return;
        }
        int centerY = posY + (getFontHeight(0) >> 1);
        int halfHeight = getFontHeight(0) >> 1;
        int halfGap = gapWidth >> 1;
        int leftX = 88 - halfGap;
        int rightX = 88 + halfGap;
        // The arrow width is forced odd, so 6 becomes 7. The arrows are pulled inside the 176 px
        // screen width when they would leave it.
        int arrowWidth = (halfHeight & 1) != 0 ? halfHeight : halfHeight + 1;
        boolean isClamped = false;
        if (leftX - arrowWidth < 0) {
            leftX = arrowWidth;
            isClamped = true;
        }
        if (rightX + arrowWidth >= 176) {
            rightX = 176 - arrowWidth;
            isClamped = true;
        }
        // clamped arrows are only drawn while the selection is animating
        if (!isClamped || blinkOn) {
            graphics.setColor(6926803);
            if (showLeft) {
                fillTriangle(leftX - 1, centerY - halfHeight, leftX - arrowWidth, centerY, leftX - 1, centerY + halfHeight);
            }
            if (showRight) {
                fillTriangle(rightX + 1, centerY - halfHeight, rightX + arrowWidth, centerY, rightX + 1, centerY + halfHeight);
            }
        }
    }

    private static void drawSoftKeys(int leftId, int rightId) {
        if (loadingBoxPending) {
            return;
        }
        shadowColor = 0;
        graphics.setColor(7700618);
        if (leftId != -1) {
            drawText(1024, labels[leftId], 2, 207 - getFontHeight(1024), 20);
        }
        if (rightId != -1) {
            drawText(1024, labels[rightId], 174, 207 - getFontHeight(1024), 24);
        }
    }

    private static void drawMenu() {
        setClipRect(0, 0, 176, 208);
        if (confirmShown) {
            drawMainMenu();
            graphics.setColor(6926803);
            drawTextLines(0, 5, 65, messagePage * linesPerPage);
            boolean canScrollUp = false;
            if (messagePage > 0) {
                canScrollUp = true;
            }
            boolean canScrollDown = false;
            if (messagePage < messagePageCount - 1) {
                canScrollDown = true;
            }
            drawScrollArrows(canScrollUp, canScrollDown);
            drawSoftKeys(2, 3);
            return;
        }
        if (inIntro) {
            drawIntroScreen();
            drawSoftKeys(177, -1);
            return;
        }
        menuDrawn = true;
        drawMainMenu();
        int rowY = 65;
        int leftKey = -1;
        boolean showUp = false;
        boolean showDown = false;
        int rightKey;
        if (screenStackTop > 0) {
            rightKey = 6;
        } else if (isGameStarted) {
            rightKey = 9;
        } else {
            rightKey = 8;
        }
        switch (screenType) {
            case 0:
                for (int row = firstVisibleRow; row < itemCount && row - firstVisibleRow < visibleRows; row++) {
                    int itemOffset = menuItemIds[row] * 4;
                    short itemType = shortTable[322 + itemOffset];
                    short itemValue = shortTable[322 + itemOffset + 1];
                    short itemState = shortTable[322 + itemOffset + 2];
                    short labelId = shortTable[322 + itemOffset + 3];
                    String text = labels[labelId];
                    int color = 6926803;
                    if (itemType == 4) {
                        String prefix = new StringBuffer().append(text).append(" : ").toString();
                        if (settings[itemValue] == 1) {
                            text = new StringBuffer().append(prefix).append(labels[10]).toString();
                        } else {
                            text = new StringBuffer().append(prefix).append(labels[11]).toString();
                        }
                    }
                    int textX = 88;
                    if (itemType == 5) {
                        text = new StringBuffer().append(text).append(" : ").toString();
                        int textWidth = getTextWidth(0, text);
                        // label and level bar are centred together
                        int barX = 88 - (textWidth + getLevelBarWidth() >> 1) + textWidth;
                        textX = barX - (textWidth >> 1);
                        // Parameter 0 shows the sound level in settings[1], as do the soft-key
                        // choice and adjustVolume.
                        if (itemValue == 0) {
                            drawLevelBar(barX, rowY, getLevelBarWidth(), getFontHeight(0), settings[1]);
                        } else {
                            drawLevelBar(barX, rowY, getLevelBarWidth(), getFontHeight(0), settings[itemValue]);
                        }
                    }
                    if (itemState == 1) {
                        // State 1 items are drawn dimmed and never take the highlight or set a
                        // soft key.
                        color = 3355460;
                    } else if (row == selectedItem) {
                        color = 14870782;
                        if (itemType == 4) {
                            leftKey = 7;
                        } else if (itemType == 5) {
                            if (itemValue == 0) {
                                int onState = 0;
                                if (settings[1] != 0) {
                                    onState = 1;
                                }
                                // The left soft key is label 10 or 11, depending on whether the
                                // level is zero.
                                leftKey = onState + 10;
                            } else {
                                int onState = 0;
                                if (settings[itemValue] != 0) {
                                    onState = 1;
                                }
                                leftKey = onState + 10;
                            }
                        } else {
                            leftKey = 5;
                        }
                    }
                    shadowColor = 0;
                    graphics.setColor(color);
                    drawText(0, text, textX, rowY, 17);
                    if ((itemType == 5 || itemType == 6) && row == selectedItem) {
                        // Shifting right by two undoes the times-four offset to recover the item
                        // id.
                        int itemId = itemOffset >> 2;
                        int labelTextWidth = getTextWidth(0,
                                new StringBuffer().append(labels[shortTable[322 + (itemId * 4) + 3]])
                                .append(itemType == 5 ? " : " : "").toString());
                        int extraWidth = 1;
                        if (itemType == 5) {
                            extraWidth = getLevelBarWidth();
                        }
                        drawSideArrows(true, true, labelTextWidth + extraWidth + 2 + 2, rowY);
                    }
                    rowY += getFontHeight(0);
                }
                if (firstVisibleRow > 0) {
                    showUp = true;
                }
                // The down arrow shows only while rows remain below the visible window.
                if (firstVisibleRow < itemCount - visibleRows) {
                    showDown = true;
                }
                drawScrollArrows(showUp, showDown);
                drawSoftKeys(leftKey, rightKey);
                return;
            case 1:
                graphics.setColor(6926803);
                drawTextLines(0, 5, 65, textScroll);
                if (textScroll > 0) {
                    showUp = true;
                }
                if (textScroll < maxTextScroll) {
                    showDown = true;
                }
                drawScrollArrows(showUp, showDown);
                drawSoftKeys(-1, rightKey);
                return;
            case 2:
                drawScreenState(screenStack[screenStackTop]);
                break;
            default:
                break;
        }
    }

    private static void adjustVolume(int option, int adjustment) {
        if (option == 0) {
            if (adjustment == 100) {
                // 100 toggles between silent and the full level of 64. Other changes step by 8
                // and wrap, so 64 + 8 becomes 0 and 0 - 8 becomes 64. Any option other than 0 is
                // ignored.
                settings[1] = (byte) (settings[1] > 0 ? 0 : 64);
            } else if (adjustment > 0) {
                byte b = (byte) (settings[1] + 8);
                settings[1] = b;
                if (b > 64) {
                    settings[1] = 0;
                }
            } else {
                settings[1] = (byte) (settings[1] - 8);
                if (settings[1] < 0) {
                    settings[1] = 64;
                }
            }
            // settings[0] tracks whether the level is non-zero, and sounds are loaded whenever it
            // turns on.
            if (settings[1] == 0) {
                settings[0] = 0;
            } else {
                settings[0] = 1;
                loadSounds();
            }
            setVolume(settings[1]);
        }
    }

    private static int getLevelBarWidth() {
        return 44;
    }

    private static void drawLevelBar(int x, int y, int width, int height, int barValue) {
        // eight segments, value ranges 0..64
        int scaledSegmentWidth = (width << 8) / 8;
        for (int segmentIndex = 0; segmentIndex < 8; segmentIndex++) {
            // The value ranges over 0..64, so each segment stands for 8. A value of 32 lights 4
            // segments, and 7 lights none.
            if (((barValue * 8) >> 6) > segmentIndex) {
                graphics.setColor(6926803);
            } else {
                graphics.setColor(1979509);
            }
            int barY = y + 1;
            int segmentWidth = scaledSegmentWidth >> 8;
            int barHeight = height - 2;
            graphics.fillRect(x + (segmentIndex * (scaledSegmentWidth >> 8)), barY, segmentWidth - 1, barHeight);
        }
    }

    private static int findScoreRank(int gameType, int score) {
        // A cached table for a different game type is reloaded first. Ties rank below the stored
        // score, because only a strictly greater score takes a place. The result is -1 when the
        // score beats none of the ten.
        if (scoreTableType != gameType || highScores == null) {
            loadRecords(gameType);
        }
        for (int rank = 0; rank < 10; rank++) {
            if (score > highScores[rank]) {
                return rank;
            }
        }
        return -1;
    }

    private static int insertScore(int gameType, String name, int score, int level, int accountId, String map) {
        if (scoreTableType != gameType || highScores == null) {
            loadRecords(gameType);
        }
        int insertedRank = -1;
        int rank = 0;
        while (rank < 10) {
            if (score <= highScores[rank]) {
                rank++;
                continue;
            }
            if (accountId == 0) {
                // shift every row from this rank down by one
                for (int row = 8; row >= rank; row--) {
                    for (int col = 0; col < 5; col++) {
                        // The score table is stored column by column in strides of ten: score at
                        // 0-9, place at 10-19, level at 20-29, seconds at 30-39 and account id at
                        // 40-49; names sit at 0-9 of highScoreStrings and maps at 10-19. Each shift
                        // must move all five int columns and both string columns together.
                        highScores[row + 1 + 10 * col] = highScores[row + 10 * col];
                    }
                    for (int col = 0; col < 2; col++) {
                        highScoreStrings[row + 1 + 10 * col] = highScoreStrings[row + 10 * col];
                    }
                }
            } else {
                // an account keeps only one row in the table
                int existing = -1;
                for (int row = 0; row < 10; row++) {
                    if (highScores[row + 40] == accountId) {
                        existing = row;
                    }
                }
                if (existing == -1) {
                    for (int row = 8; row >= rank; row--) {
                        for (int col = 0; col < 5; col++) {
                            highScores[row + 1 + 10 * col] = highScores[row + 10 * col];
                        }
                        for (int col = 0; col < 2; col++) {
                            highScoreStrings[row + 1 + 10 * col] = highScoreStrings[row + 10 * col];
                        }
                    }
                } else {
                    if (existing < rank) {
                        break;
                    }
                    if (existing > rank) {
                        // Only rows between the new rank and the account's old row move down, so
                        // the old row is overwritten and the table stays at ten rows.
                        for (int row = existing - 1; row >= rank; row--) {
                            for (int col = 0; col < 5; col++) {
                                highScores[row + 1 + 10 * col] = highScores[row + 10 * col];
                            }
                            for (int col = 0; col < 2; col++) {
                                highScoreStrings[row + 1 + 10 * col] = highScoreStrings[row + 10 * col];
                            }
                        }
                    }
                }
            }
            if (name == null) {
                // without a name the local date is used instead
                int secs = (int) (currentTime() / 1000L);
                decodeTimestamp(secs);
                if (timeZoneOffset == -1) {
                    // The offset is looked up once and then cached in timeZoneOffset. The arguments
                    // follow TimeZone.getOffset: era 1, year, zero-based month, day, day of week
                    // and milliseconds of the day, and the result is converted to seconds.
                    timeZoneOffset = TimeZone.getDefault().getOffset(1, dateYear, dateMonth - 1, dateDay, 1, secondsOfDay * 1000) / 1000;
                }
                // The time is split a second time with the zone offset added, so the date shows in
                // local time.
                decodeTimestamp(secs + timeZoneOffset);
                name = formatTimestamp(labels[1]);
            }
            highScores[rank] = score;
            highScores[rank + 10] = rank;
            highScores[rank + 20] = level;
            highScores[rank + 30] = (int) (currentTime() / 1000L);
            highScores[rank + 40] = accountId;
            highScoreStrings[rank] = name;
            // A null map is stored as an empty string because saveRecords writes every entry with
            // writeUTF, and writeUTF cannot write null.
            highScoreStrings[rank + 10] = map == null ? "" : map;
            insertedRank = rank;
            break;
        }
        if (insertedRank < 0) {
            return -1;
        }
        // equal scores of accounts share a place
        int sharedPlace = 1;
        int lastScore = -1;
        for (int row = 0; row < 10; row++) {
            if (highScores[row] == lastScore && highScores[row + 40] != 0) {
                highScores[row + 10] = sharedPlace;
            } else {
                highScores[row + 10] = row + 1;
                sharedPlace = row + 1;
                lastScore = highScores[row];
            }
        }
        saveRecords();
        return insertedRank;
    }

    private static boolean loadRecords(int gameType) {
        if (highScores == null) {
            highScores = new int[50];
            highScoreStrings = new String[20];
        }
        scoreTableType = gameType;
        // The record name is "420" followed by the game type, so type 0 gives "4200".
        String recordName = new StringBuffer().append("420").append(scoreTableType).toString();
        byte[] recordData = readRecord(recordName);
        if (recordData != null) {
            try {
                loadBuffer = new ByteArrayInputStream(recordData);
                loadReader = new DataInputStream(loadBuffer);
                // The read order of 50 ints and then 20 UTF strings must match the write order in
                // saveRecords.
                for (int intIndex = 0; intIndex < highScores.length; intIndex++) {
                    highScores[intIndex] = loadReader.readInt();
                }
                for (int stringIndex = 0; stringIndex < highScoreStrings.length; stringIndex++) {
                    highScoreStrings[stringIndex] = loadReader.readUTF();
                }
                loadBuffer = null;
                loadReader = null;
                return true;
            } catch (Exception e) {
                // A record that cannot be read in full is replaced by the defaults below.
            }
        }
        // When no record exists or it cannot be read, defaults are written and false is returned.
        resetRecords(gameType);
        return false;
    }

    private static boolean saveRecords() {
        // While the type is negative, nothing has been loaded, so nothing is written.
        if (scoreTableType < 0) {
            return false;
        }
        boolean saved = false;
        try {
            saveBuffer = new ByteArrayOutputStream();
            saveWriter = new DataOutputStream(saveBuffer);
            for (int intIndex = 0; intIndex < highScores.length; intIndex++) {
                saveWriter.writeInt(highScores[intIndex]);
            }
            for (int stringIndex = 0; stringIndex < highScoreStrings.length; stringIndex++) {
                saveWriter.writeUTF(highScoreStrings[stringIndex]);
            }
            byte[] recordData = saveBuffer.toByteArray();
            saveBuffer = null;
            saveWriter = null;
            String recordName = new StringBuffer().append("420").append(scoreTableType).toString();
            boolean stored = writeRecord(recordName, recordData);
            return stored;
        } catch (Exception e) {
            return saved;
        }
    }

    private static void refreshRecords() {
        int previousType = scoreTableType;
        // Only game type 0 is reset. The previous type is then restored so the cached table type
        // stays consistent.
        for (int gameType = 0; gameType < 1; gameType++) {
            resetRecords(gameType);
        }
        scoreTableType = previousType;
    }

    private static void resetRecords(int gameType) {
        if (highScores == null) {
            highScores = new int[50];
            highScoreStrings = new String[20];
        }
        scoreTableType = gameType;
        for (int rank = 0; rank < 10; rank++) {
            highScores[rank + 10] = rank + 1;
            highScores[rank] = getDefaultScore(rank);
            highScores[rank + 20] = getDefaultMode();
            highScoreStrings[rank] = getDefaultName(rank);
            highScores[rank + 40] = 0;
            highScores[rank + 30] = (int) (currentTime() / 1000L);
            highScoreStrings[rank + 10] = "";
        }
        saveRecords();
    }

    private static String serializeRecords(int gameType) {
        if (scoreTableType != gameType) {
            loadRecords(gameType);
        }
        StringBuffer buffer = new StringBuffer();
        for (int rank = 0; rank < 10; rank++) {
            // Each row is written as marker, place, space, name, marker, score. The two control
            // characters are left for the text layout to interpret.
            buffer.append('\u0014');
            buffer.append(highScores[rank + 10]);
            buffer.append(' ');
            buffer.append(highScoreStrings[rank]);
            buffer.append('\u0015');
            buffer.append(highScores[rank]);
        }
        String result = buffer.toString();
        return result;
    }

    private static void showMessage(int fontId, String text, int width, int maxHeight, boolean keepState) {
        // integrity check against the string table
        if (guardInt != hashString(stringTable[14]) - timeBase) {
            return;
        }
        // Two pixels are taken off the width before layout.
        layoutText(-1, fontId, text, width - 2, maxHeight, keepState, true);
        // This is the number of lines per page, at least 1. For example, 125 px at a 13 px font
        // gives 9.
        linesPerPage = maxHeight / getFontHeight(fontId);
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
        messageLineCount = layoutLineCount;
        messagePageCount = 1;
        // count the pages of laid-out lines
        for (int line = 1; line < layoutLineCount; line++) {
            if (lineTops[line] - lineTops[pageStartLine] >= pageHeight) {
                pageStartLine = line - 1;
                messagePageCount++;
            }
        }
        // maxTextScroll is the largest scroll value that handleMenuInput allows.
        maxTextScroll = scrollPositionCount - 1;
    }


    // Lays the text out into word runs (wordRuns), inline/floating images (layoutImages)
    // and line positions (lineTops). Control characters switch font, color,
    // alignment, images and highlighted ranges.
    private static void layoutText(int mode, int fontId, String text,
            int width, int maxHeight, boolean keepState, boolean centered) {
        pageStartLine = 0;
        layoutLineCount = 0;

        Object progressInit = null;
        long progressStartTime = 0L;
        Object layoutAborted = null;
        int lastProgressTime = (int) currentTime();

        isLayoutDone = false;
        if (keepState) {

            savedLayoutMode = mode;
            savedLayoutFont = fontId;
            savedLayoutWidth = width;
            savedLayoutHeight = maxHeight;
            savedLayoutText = text;
            isSavedLayoutCentered = centered;
        }
        layoutMode = mode;
        laidOutText = null;
        laidOutText = text;
        pageHeight = maxHeight;

        wordRunsLength = 0;
        scrollPositionCount = 0;
        maxLineWidth = 0;

        int recordPtr = 0;
        int textPos = 0;
        int itemX = 0;
        int lineY = 0;

        int fHeight = getFontHeight(fontId);
        int spaceWidth = getTextWidth(fontId, " ");
        int lineHeight = 0;

        int align = centered ? 2 : 0;
        lineTops[0] = 0;
        int lineCount = 1;
        int positionX = 0;
        int limitX = width;

        int imagePtr = 0;
        int reservedLeft = 0;
        int reservedRight = 0;
        int floatLeft = 0;
        int oldLimitX = limitX;
        int nextImageY = -1;
        int imageAlignStart = 0;
        int imageShiftStart = 0;
        int indentX = 0;

        // A minimum of 1 keeps the tab arithmetic from dividing by zero when width is under 8.
        int tabSize = width / 8;
        if (tabSize == 0) {
            tabSize = 1;
        }
        int wordWidth = 0;

        int toJustifyPtr = 0;
        boolean beginAlign = false;
        int toAlignPtr = 0;
        int lineStartX = 0;
        int lineEndX = 0;
        int nextAlign = align;

        int textLength = text.length();
        highlightRangesLength = 0;
        boolean inLink = false;
        short linkStart = 0;
        short linkYStart = 0;

        while (textPos < textLength) {

            // This equals !(isGameStarted && inGame). Unless both are set, a loading frame is drawn
            // at most every 250 ms while long text is laid out.
            if (isGameStarted && !inGame || !isGameStarted) {
                progressInit = null;
                progressStartTime = 0L;
                layoutAborted = null;
                if ((int) (currentTime() - lastProgressTime) > 250) {
                    showLoading();
                    progressInit = null;
                    progressStartTime = 0L;
                    layoutAborted = null;
                    lastProgressTime = (int) currentTime();
                }
            }
            char c = text.charAt(textPos);
            textPos++;

            boolean flush = false;
            boolean endOfLine = false;
            switch (c) {
                case '\t': {
                    if (align == 1) {
                        // In right-aligned mode a tab moves the right limit left to a tab stop
                        // instead of moving the pen.
                        limitX = width + (limitX - width - tabSize)
                                / tabSize * tabSize;
                        break;
                    }
                    // Advances to the next multiple of tabSize, always by at least one pixel: with
                    // tabSize 30, x=45 goes to 60 and x=60 goes to 90.
                    positionX = (positionX + tabSize) / tabSize * tabSize;
                    break;
                }
                case '\n': {
                    indentX = 0;
                    if (lineY < nextImageY - lineHeight) {
                        lineY = nextImageY - lineHeight;
                    }
                    nextImageY = -1;
                    flush = true;
                    endOfLine = true;
                    break;
                }
                case '\u0013':
                case '\u0019':
                case '\u001b':
                case '\u001c': {
                    // control code followed by a decimal argument terminated by ':'
                    int startPos = textPos - 1;
                    int codeValue = 0;
                    // The decimal argument must end with ':'. Without it, charAt runs past the end
                    // and throws. Only digits are read, with no sign.
                    for (; text.charAt(textPos) != ':'; textPos++) {
                        codeValue = codeValue * 10 + (text.charAt(textPos) - '0');
                    }
                    textPos++;
                    if (c != '\u0019' && c != '\u001c') {
                        if (c == '\u001b') {
                            // color change
                            wordRuns[recordPtr++] = (short) -(codeValue + 1 + 16383);
                            break;
                        }
                        // font change
                        wordRuns[recordPtr++] = (short) -(codeValue + 1);
                        spaceWidth = getTextWidth(fontId = getSpeedBonus(), " ");
                        fHeight = getFontHeight(fontId);
                        if (positionX == lineStartX) {
                            lineHeight = fHeight;
                        }
                        break;
                    }

                    int packedSize = getBackdropColor();
                    int imgW = packedSize >> 16 & 0xFFFF;
                    int imgH = packedSize & 0xFFFF;

                    if (c == '\u0019') {
                        // inline image
                        itemX = positionX;
                        // An image that overflows the line is retried on the next line, but only
                        // if it could fit there at all. Otherwise it is placed anyway.
                        if ((positionX += imgW) > limitX && width - indentX >= imgW) {
                            textPos = startPos;
                            flush = true;
                            break;
                        }

                        // Each image takes four shorts: id, x, y and height. The y is adjusted
                        // later, once the line height is known.
                        layoutImages[imagePtr++] = (short) codeValue;
                        layoutImages[imagePtr++] = (short) itemX;
                        layoutImages[imagePtr++] = (short) lineY;
                        layoutImages[imagePtr++] = (short) imgH;

                        if (lineHeight < imgH) {
                            lineHeight = imgH;
                        }
                        lineEndX = positionX;
                        if (textPos == textLength) {
                            flush = true;
                        }
                        break;
                    }

                    // floating image, only at the start of a line
                    if (positionX == 0) {
                        switch (align) {
                            case 0:
                                itemX = 0;
                                // Left float: the following lines start after the image until
                                // lineY passes nextImageY.
                                floatLeft = imgW;
                                positionX = imgW;
                                break;
                            case 1: {
                                // Right float: the line limit is pulled in to the image's left
                                // edge for the lines beside it.
                                int imageLeft = width - imgW;
                                itemX = imageLeft;
                                oldLimitX = imageLeft;
                                limitX = imageLeft;
                                break;
                            }
                            case 2:
                                // A centred image takes whole lines. One line entry is added per
                                // fHeight of image height so paging counts them.
                                itemX = (width - imgW) / 2;
                                lineHeight = imgH;
                                flush = true;
                                endOfLine = true;
                                for (int i = fHeight; i < imgH; i += fHeight) {
                                    lineTops[lineCount] = (short) (lineY + i);
                                    lineCount++;
                                }
                                break;
                            default:
                                break;
                        }
                        lineStartX = positionX;
                        // The 2-pixel gap keeps text below the float from touching it.
                        nextImageY = lineY + imgH + 2;

                        layoutImages[imagePtr++] = (short) codeValue;
                        layoutImages[imagePtr++] = (short) itemX;
                        layoutImages[imagePtr++] = (short) lineY;
                        layoutImages[imagePtr++] = (short) imgH;
                        imageAlignStart = imagePtr;
                        imageShiftStart = imagePtr;
                        break;
                    }

                    indentX = 0;
                    flush = true;
                    endOfLine = true;
                    textPos = startPos;
                    break;
                }
                case '\u0014':
                case '\u0015':
                case '\u0016': {
                    beginAlign = true;
                    // Codes 0x14, 0x15 and 0x16 select alignment 0 (left), 1 (right) and 2
                    // (centre) from the next segment on.
                    nextAlign = c - 20;

                    // Only these alignment switches end the line. Other switches continue the same
                    // line in the new mode.
                    if (centered && align == 1 && nextAlign == 0 && positionX > lineStartX) {
                        flush = true;
                    }

                    if (align == 2 && nextAlign != 2 && positionX > lineStartX) {
                        flush = true;
                    }
                    break;
                }
                case '\u0018': {
                    // start or end of a highlighted range
                    if (inLink) {
                        highlightRanges[highlightRangesLength++] = linkStart;
                        highlightRanges[highlightRangesLength++] = linkYStart;
                        // Each range is three shorts: the line index where it began, its top y,
                        // and its height down to the end of the current line plus 2.
                        highlightRanges[highlightRangesLength++] = (short) (lineY - linkYStart + lineHeight + 2);
                        inLink = false;
                        break;
                    }
                    linkStart = (short) (lineCount - 1);
                    linkYStart = (short) lineY;
                    inLink = true;
                    break;
                }
                case '\u001a': {
                    indentX = positionX;
                    break;
                }
                case ' ': {
                    // Spaces at the start of a line are dropped, and a run of spaces counts once.
                    if (positionX > lineStartX) {
                        positionX += spaceWidth;
                    }

                    for (; textPos < textLength && text.charAt(textPos) == ' '; textPos++) {
                    }
                    break;
                }
                default: {
                    textPos--;
                    int startPos = textPos;
                    int lineEndPos = -1;
                    // Measures the text from startPos to each following break character. The last
                    // break that still fits is kept in lineEndPos.
                    int maxWidth = limitX - positionX;
                    boolean oneWord = false;
                    int fullLineWidth = oldLimitX - floatLeft - indentX;

                    for (; textPos <= textLength; textPos++) {
                        int nextChar = textPos == textLength ? -1 : (int) text.charAt(textPos);
                        if (nextChar == ' ' || nextChar == '\n' || nextChar == '\t'
                                || nextChar >= '\u0013' && nextChar <= '\u001c'
                                || nextChar == -1) {
                            int measuredWidth;
                            if ((measuredWidth = getTextWidth(fontId, text.substring(startPos, textPos))) > maxWidth) {
                                if (lineEndPos >= 0) {
                                    textPos = lineEndPos;
                                    // oneWord ends the line after this word, because the next word
                                    // fits a full line but not the space left here.
                                    if (nextChar == ' ' && measuredWidth - wordWidth < fullLineWidth) {
                                        oneWord = true;
                                    }
                                    break;
                                }
                                // The word would fit on a fresh line but not in the space left, so
                                // the line is ended and the word is retried.
                                if (maxWidth < fullLineWidth && measuredWidth < fullLineWidth) {
                                    textPos = startPos;
                                    flush = true;
                                    break;
                                }
                                // the word alone is too long: split it where it stops fitting
                                textPos = startPos + 1;
                                int curLen;
                                int fitWidth = curLen = getTextWidth(fontId, text.substring(startPos, textPos));
                                for (; curLen < maxWidth; curLen = getTextWidth(fontId, text.substring(startPos, textPos))) {
                                    textPos++;
                                    fitWidth = curLen;
                                }
                                wordWidth = fitWidth;
                                // If not even one character fits, the line is ended when a fresh
                                // line could help. Otherwise one character is forced, so the loop
                                // always advances.
                                if (startPos == --textPos) {
                                    if (curLen < fullLineWidth) {
                                        flush = true;
                                        break;
                                    }
                                    textPos++;
                                    wordWidth = getTextWidth(fontId, text.substring(startPos, textPos));
                                }
                                break;
                            }
                            lineEndPos = textPos;
                            wordWidth = measuredWidth;
                            if (nextChar != ' ') {
                                // Trailing spaces before a non-space break are left out of the
                                // width.
                                for (; text.charAt(textPos - 1) == ' '; textPos--) {
                                }
                                int trimmedWidth = 0;
                                if (textPos > startPos) {
                                    trimmedWidth = getTextWidth(fontId, text.substring(startPos, textPos));
                                }
                                wordWidth = trimmedWidth;
                                break;
                            }
                        }
                    }

                    if (!flush) {
                        itemX = positionX;
                        lineEndX = positionX += wordWidth;

                        // Each word becomes a six-short record: start index, length, x, y, width
                        // and height. Control records are one negative short, so readers tell them
                        // apart by sign and step by 6 or 1.
                        wordRuns[recordPtr++] = (short) startPos;
                        wordRuns[recordPtr++] = (short) (textPos - startPos);
                        wordRuns[recordPtr++] = (short) itemX;
                        wordRuns[recordPtr++] = (short) lineY;
                        wordRuns[recordPtr++] = (short) wordWidth;
                        wordRuns[recordPtr++] = (short) fHeight;

                        if (oneWord) {
                            flush = true;
                        }
                        if (lineHeight < fHeight) {
                            lineHeight = fHeight;
                        }
                    }
                    break;
                }
            }
            if (textPos == textLength) {
                flush = true;
            }

            if (beginAlign || flush) {
                if (maxLineWidth < positionX) {
                    maxLineWidth = positionX;
                }

                if (align != 0) {
                    // shift the finished segment right or to the centre
                    int emptyLen = limitX - lineEndX;
                    if (align == 2) {
                        // Centring rounds the slack up: 7 spare pixels shift the segment by 4.
                        emptyLen = (emptyLen + 1) / 2;
                    }

                    // Only records added since the last flush or alignment change are shifted.
                    // toAlignPtr and imageShiftStart mark where that segment began.
                    while (toAlignPtr < recordPtr) {
                        if (wordRuns[toAlignPtr] >= 0) {
                            wordRuns[toAlignPtr + 2] += emptyLen;
                            toAlignPtr += 6;
                            continue;
                        }
                        toAlignPtr++;
                    }

                    for (; imageShiftStart < imagePtr; imageShiftStart += 4) {
                        layoutImages[imageShiftStart + 1] += emptyLen;
                    }

                    // After a right-aligned segment, the space left to its left becomes the new
                    // limit, so a following segment fills in before it.
                    if (align == 1) {
                        maxLineWidth = limitX;
                        positionX = lineStartX;
                        limitX = lineStartX + emptyLen;
                    } else if (nextAlign == 1) {
                        positionX = lineEndX;
                    } else {
                        positionX = lineStartX;
                        limitX -= lineEndX;
                    }
                } else {
                    toAlignPtr = recordPtr;
                    imageShiftStart = imagePtr;
                }
                lineStartX = positionX;
                beginAlign = false;
                align = nextAlign;
            }

            if (flush) {
                // centre every item of the line vertically
                while (toJustifyPtr < recordPtr) {
                    if (wordRuns[toJustifyPtr] >= 0) {
                        // Items are centred vertically in the line: a 12-high word in a 20-high
                        // line moves down 4.
                        wordRuns[toJustifyPtr + 3] += (lineHeight - wordRuns[toJustifyPtr + 5]) / 2;
                        toJustifyPtr += 6;
                        continue;
                    }
                    toJustifyPtr++;
                }

                for (; imageAlignStart < imagePtr; imageAlignStart += 4) {
                    layoutImages[imageAlignStart + 2] += (lineHeight - layoutImages[imageAlignStart + 3]) / 2;
                }

                lineY += lineHeight;
                if (endOfLine) {
                    lineY += 0;
                }

                // The next line starts at the current font height and grows with taller items.
                lineHeight = fHeight;

                // Once lineY is past a floating image, the full width is restored. Until then the
                // float's margins stay.
                if (lineY > nextImageY) {
                    positionX = indentX;
                    limitX = width;
                    floatLeft = 0;
                    oldLimitX = width;
                } else {
                    positionX = indentX > floatLeft ? indentX : floatLeft;
                    limitX = oldLimitX;
                }

                lineStartX = positionX;
                lineEndX = positionX;

                lineTops[lineCount] = (short) lineY;
                lineCount++;
            }
        }

        // Pads with empty lines so the total height covers a floating image that reaches past the
        // last text.
        while (lineY <= nextImageY) {
            lineY += fHeight;
            lineTops[lineCount] = (short) lineY;
            lineCount++;
        }
        textHeight = lineY;
        wordRunsLength = recordPtr;
        layoutImagesLength = imagePtr;
        layoutLineCount = lineCount;

        // find the first line from which the rest fits on one page
        while (lineCount > 1) {
            lineCount--;
            if (lineTops[layoutLineCount - 1] - lineTops[lineCount - 1] > maxHeight) {
                lineCount++;
                break;
            }
        }
        scrollPositionCount = lineCount;
        // isLayoutDone marks a finished layout. drawTextLines draws nothing until it is set.
        isLayoutDone = true;
        loadingBoxPending = false;
    }

    private static void drawTextLines(int fontId, int x, int y, int firstLine) {
        if (!isLayoutDone) {
            return;
        }
        int currentColor = graphics.getColor();
        int defaultFont = fontId;
        int recordPtr = 0;
        int linkRange = 0;
        // Coordinates are relative to the top of line firstLine.
        short topY = lineTops[firstLine];
        while (recordPtr < wordRunsLength) {
            if (wordRuns[recordPtr] >= 0) {
                int pageY;
                // Words are drawn only when wholly inside the page. The first word below the page
                // ends the loop, since records are stored top to bottom.
                if ((pageY = wordRuns[recordPtr + 3] - topY) >= 0 && pageY <= pageHeight - wordRuns[recordPtr + 5]) {
                    int itemY = pageY + y;
                    int itemX = x + wordRuns[recordPtr + 2];
                    short wordStart = wordRuns[recordPtr];
                    int wordEnd = wordStart + wordRuns[recordPtr + 1];
                    // 20 is Graphics.TOP | Graphics.LEFT.
                    drawText(fontId, laidOutText.substring(wordStart, wordEnd), itemX, itemY, 20);
                } else if (pageY >= 0) {
                    break;
                }
                recordPtr += 6;
                continue;
            }
            // Control records are still applied for skipped words, so font and color are right
            // when drawing starts.
            int index;
            if ((index = -wordRuns[recordPtr] - 1) < 16383) {
                // Code 0 restores the font passed in. Likewise, color 0 restores the color current
                // on entry.
                fontId = index == 0 ? defaultFont : getSpeedBonus();
            } else {
                index -= 16383;
                graphics.setColor(index == 0 ? currentColor : getTextColor(index));
            }
            recordPtr++;
        }

        for (int imagePtr = 0; imagePtr < layoutImagesLength; imagePtr += 4) {
            int pageY;
            // Images are drawn when any part is on the page, unlike words.
            if ((pageY = layoutImages[imagePtr + 2] - topY) >= -layoutImages[imagePtr + 3] && pageY < pageHeight) {
                int itemX = x + layoutImages[imagePtr + 1];
                drawItemIcon(layoutImages[imagePtr], itemX, pageY + y);
            } else if (pageY >= 0) {
                break;
            }
        }
        graphics.setColor(currentColor);
    }

    private static void drawBoxedText(int fontId, String message, int x, int y, int width, int height,
            int paddingX, int paddingY, int justify, boolean keepState) {
        // paddingX and paddingY pad each side, so the text area is the box minus twice each.
        showMessage(fontId, message, width - (paddingX << 1), height - (paddingY << 1),
                keepState);
        contentX = x
                + paddingX;
        contentY = y
                + paddingY;
        contentWidth = width
                - (paddingX << 1);
        contentHeight = height
                - (paddingY << 1);
        anchorX = contentX;
        anchorY = contentY;
        int laidOutHeight = textHeight;

        // Shorter text is centred vertically: with contentHeight 90 and text 40 high, anchorY
        // moves down 25.
        if (laidOutHeight < contentHeight) {
            anchorY += (contentHeight >> 1) - (laidOutHeight >> 1);
        }

        if (justify != 0) {

            // Vertical fitting applies only when messagePageCount is 1. With bits 4 and 8 both set, the box
            // shrinks around the text and stays centred. With bit 4 alone the text sits at the
            // bottom; with bit 8 alone, at the top.
            if (messagePageCount == 1) {
                int emptyHeight = height - (paddingY << 1)
                        - laidOutHeight;

                if ((justify & 4) != 0 && (justify & 8) != 0) {
                    contentY += emptyHeight >> 1;
                    contentHeight -= emptyHeight;
                } else if ((justify & 4) != 0) {
                    anchorY = contentY + contentHeight
                            - laidOutHeight;
                    contentY = anchorY;
                    contentHeight = laidOutHeight;
                } else if ((justify & 8) != 0) {
                    anchorY = contentY;
                    contentHeight = laidOutHeight;
                }
            }
            // maxLineWidth is the widest line from layout, so emptyWidth is the unused horizontal
            // space.
            int emptyWidth = width - (paddingX << 1)
                    - maxLineWidth;

            if ((justify & 1) != 0 && (justify & 2) != 0) {
                contentX += emptyWidth >> 1;
                contentWidth -= emptyWidth;
            } else if ((justify & 1) != 0) {
                contentX += emptyWidth >> 1;
                contentWidth -= emptyWidth >> 1;
            } else if ((justify & 2) != 0) {
                contentWidth -= emptyWidth >> 1;
            }
        }

        // Padding is added back so the content fields describe the outer box.
        contentX -= paddingX;
        contentY -= paddingY;
        contentWidth += paddingX << 1;
        contentHeight += paddingY << 1;

        boxedTextFontId = fontId;
        pageStartLine = 0;
    }

    /**
     * Moves pageStartLine one page: direction 1 forward, 3 back. It returns false when no further page
     * exists, leaving pageStartLine unchanged. Other directions always return false.
     */
    private static boolean findWrapPoint(int direction) {
        if (direction == 1) {
            for (int i = pageStartLine + 1; i < layoutLineCount; i++) {
                if (lineTops[i] - lineTops[pageStartLine] >= pageHeight) {
                    // Stops on the last line whose top is still within pageHeight of the current
                    // top.
                    pageStartLine = i - 1;
                    return true;
                }
            }

        }
        if (direction == 3) {
            for (int line = pageStartLine; line >= 0; line--) {
                if (lineTops[pageStartLine + 1] - lineTops[line] >= pageHeight) {
                    pageStartLine = line;
                    return true;
                }
            }

            return false;
        }
        return false;
    }

    // Splits seconds into date fields (year, month, day) and the seconds of the day.
    private static void decodeTimestamp(int timeSeconds) {
        dateDay = timeSeconds / 86400 + 718812 + 730 - 28 - 31;
        // secondsOfDay holds the seconds into the day, 0 to 86399 for non-negative input.
        secondsOfDay = timeSeconds % 86400;
        // 1461 is the days in four years and 153 the days in five months. The year is counted from
        // March, so a leap day comes last.
        dateYear = (dateDay * 4 + 3) / 1461;
        dateDay -= dateYear * 1461 / 4;
        dateMonth = (dateDay * 5 + 2) / 153;
        dateDay += 1 - (dateMonth * 153 + 2) / 5;
        int k = dateMonth / 10;
        // Month index 0 is March. Indices 10 and 11 become January and February of the next year
        // (k=1); the others just add 3.
        dateMonth += 3 - 12 * k;
        dateYear += k;
    }

    private static void appendDigits(int placeholder, int value) {
        // Turns the value into decimal text and puts it where the given placeholder appears in
        // dateBuffer.
        String str = new StringBuffer().append(value).toString();
        dateBuffer = replaceParam(
                dateBuffer, str, placeholder);
    }

    private static String formatTimestamp(String input) {

        // Requires decodeTimestamp first. Placeholders 1 to 6 receive year, month, day, hour,
        // minute and second, without zero padding. For example, 3725 seconds into the day gives
        // hour 1, minute 2, second 5.
        dateBuffer = input;

        appendDigits(1, dateYear);
        appendDigits(2, dateMonth);
        appendDigits(3, dateDay);

        int hourRemainder = secondsOfDay % 3600;
        int hourCount = secondsOfDay / 3600;
        int minuteCount = hourRemainder / 60;
        int secondCount = hourRemainder % 60;
        appendDigits(4, hourCount);
        appendDigits(5, minuteCount);
        appendDigits(6, secondCount);

        return dateBuffer;

    }

    private static String editText(String defaultValue, String initialText, int shiftX, int maxLength) {

        // Key index n owns the characters from keyCharOffsets[n] up to keyCharOffsets[n+1] in keyChars,
        // so each key needs the next entry too.
        keyChars = loadBinary(0, 0, 51, null);
        keyCharOffsets = loadBinary(0, 51, 11, null);

        // maxNameLength caps the name length.
        maxNameLength = maxLength;

        if (initialText == null) {
            playerName = "";
        } else {
            playerName = initialText;
        }

        multiTapIndex = 0;
        inNameEntry = true;
        inputDone = false;
        multiTapKey = -1;
        multiTapTime = smoothedClock;

        // inGame is cleared during entry and restored on exit.
        boolean wasInGame = inGame;
        inGame = false;
        clearKeys();
        isRepaintNeeded = true;

        while (!inputDone && gameThread != null) {
            // Polls every 100 ms while appSuspended is set. A cleared gameThread ends entry.
            while (appSuspended) {
                try {

                    Thread.sleep(100L);
                } catch (Exception ignored) {
                }
                if (gameThread == null) {
                    break;
                }
            }
            updateTimer();
            processKeys();

            if (gameThread == null) {
                break;
            }
            instance.requestRepaint();

            // Waits until the frame has been shown (paintFinished set) with no touch arriving
            // meanwhile.
            do {
                hasNewInput = false;
                try {

                    Thread.yield();
                } catch (Exception ignored) {
                }
            } while (!paintFinished || hasNewInput);
            isRepaintNeeded = false;

        }

        // The character tables are dropped once entry ends.
        keyChars = null;
        keyCharOffsets = null;
        inNameEntry = false;
        inGame = wasInGame;
        return playerName;
    }

    private static void handleNameEntryKey(int key) {
        // This key closes the current character, so the next press of the same key appends instead
        // of cycling.
        if (keyMatches(key, 0x2e)) {
            multiTapKey = -1;
            return;
        }
        int index = digitForKey(key);
        if (index != -1) {

            // Pressing the same key again within 1000 smoothedClock units replaces the last
            // character with the key's next character, wrapping to the first.
            if (multiTapKey == index && smoothedClock - multiTapTime < 1000) {
                // same key pressed again quickly: cycle through its characters
                multiTapIndex++;
                if (multiTapIndex == keyCharOffsets[index + 1] - keyCharOffsets[index]) {
                    multiTapIndex = 0;
                }
                if (playerName.length() > 0) {
                    playerName = playerName.substring(0, playerName.length() - 1);
                }

                playerName = new StringBuffer().append(playerName).append((char) keyChars[keyCharOffsets[index] + multiTapIndex]).toString();

            } else {
                if (multiTapKey != index || smoothedClock - multiTapTime >= 1000) {
                    multiTapIndex = 0;

                    // At the length cap a new character overwrites the last one instead of
                    // extending the name.
                    if (playerName.length() == maxNameLength) {

                        playerName = playerName.substring(0, playerName.length() - 1);
                    }
                    playerName = new StringBuffer().append(playerName).append((char) keyChars[keyCharOffsets[index] + multiTapIndex]).toString();
                }

            }
            multiTapTime = smoothedClock;
            multiTapKey = index;
            return;
        }

        // This key set finishes entry.
        if (keyMatches(key, 262160)) {
            inputDone = true;
            return;
        }

        // This key set deletes the last character and also breaks the cycling sequence.
        if (keyMatches(key, 131103)) {
            if (playerName.length() > 0) {
                playerName = playerName.substring(0, playerName.length() - 1);
                multiTapIndex = 0;
                blinkOn = true;
            }
            multiTapTime = smoothedClock;
            multiTapKey = -1;
        }

    }

    private static int verifiedAbs(int value) {

        // Returns 0 whenever the hash of stringTable[17] minus timeBase differs from signLong.
        // Every value from nextRandomNonNegative is then 0.
        if (signLong != hashString(stringTable[17]) - timeBase) {
            return 0;
        }
        if (value < 0) {
            return -value;
        }
        return value;
    }

    private static int nextRandomNonNegative() {
        if (random == null) {
            random = new Random();
        }
        return verifiedAbs(random.nextInt());
    }

    // Builds a 512-entry sine-like table by recurrence, scaled to bitDepth bits.
    private static short[] buildWaveTable(int bitDepth, boolean isSine) {

        short[] table = new short[512];
        // Values are fixed-point with 30 fraction bits, shifted down so the peak is 1 << bitDepth:
        // bitDepth 14 gives 16384.
        int shiftBits = 30 - bitDepth;
        // isSine moves the peak from index 0 to index 128, a quarter period later. & 0x1ff
        // wraps indices into the table.
        int peakIndex = isSine ? 128 : 0;
        // These are the first two samples. Each next value is 2*c*cur - prev, where 2147321946 is
        // exactly twice the second sample, so the curve extends one 1/512 step at a time.
        long previous = 1073741824L;
        long current = 1073660973L;
        table[peakIndex] = (short) (previous >> shiftBits);
        table[peakIndex + 1] = (short) (current >> shiftBits);
        for (int i = 2; i < 128; i++) {
            long next = (current * 2147321946L >> 30) - previous;
            table[peakIndex + i & 0x1ff] = (short) (next >> shiftBits);
            previous = current;
            current = next;
        }

        // The second quarter mirrors the first with the sign flipped. peakIndex+128 is never
        // written and stays 0 as the zero crossing.
        for (int i = 127; i >= 0; i--) {
            table[peakIndex + 256 - i & 0x1ff] = (short) -table[peakIndex + i & 0x1ff];
        }

        // The second half is the negated first half.
        for (int i = 255; i > 0; i--) {
            table[peakIndex + 256 + i & 0x1ff] = (short) -table[peakIndex + i & 0x1ff];
        }
        return table;
    }


    // Draws a top-to-bottom colour gradient in the given number of steps.
    private static void fillVerticalGradient(int x, int y, int width, int height, int fromColor, int toColor, int steps) {
        // Rejects rectangles entirely outside the 176x208 screen or with negative size; partly
        // visible ones are still drawn whole.
        if (x < 176 && x + width >= 0 && y < 208 && y + height >= 0 && width >= 0 && height >= 0) {
            // Band positions are 8.8 fixed point so fractional band heights do not pile up their
            // error. Example: height 100 in 8 steps gives stepSize 3200, i.e. 12.5 pixels per
            // band.
            int stepSize = (height << 8) / steps;
            // One extra pixel per band covers the fraction dropped by the shift, so neighbouring
            // bands overlap instead of leaving gaps; 12.5 becomes 13.
            int bandHeight = (stepSize >> 8) + 1;
            int red = fromColor >> 16 & 0xff;
            int green = fromColor >> 8 & 0xff;
            int blue = fromColor & 0xff;
            // Per-band colour increments are also 8.8 fixed point, so a step smaller than one
            // colour level still adds up over the bands.
            int redStep = ((toColor >> 16 & 0xff) - red << 8) / steps;
            int greenStep = ((toColor >> 8 & 0xff) - green << 8) / steps;
            int blueStep = ((toColor & 0xff) - blue << 8) / steps;
            int redFixed = red << 8;
            int greenFixed = green << 8;
            int blueFixed = blue << 8;
            for (int position = y << 8; position < y + height << 8; position += stepSize) {
                // Bands below the bottom screen edge are skipped by returning early, since no
                // later band can be visible either.
                if (position >> 8 >= 208) {
                    return;
                }
                // Shifting the fixed-point channels back drops their fractional bits and packs
                // them into 0xRRGGBB.
                graphics.setColor(redFixed << 8 & 0xff0000 | greenFixed & 0xff00 | blueFixed >> 8 & 0xff);
                graphics.fillRect(x, position >> 8, width, bandHeight);
                redFixed += redStep;
                greenFixed += greenStep;
                blueFixed += blueStep;
            }
        }
    }

    // Draws a left-to-right colour gradient in the given number of steps.
    private static void fillHorizontalGradient(int x, int y, int width, int height, int fromColor, int toColor, int steps) {
        // integrity check
        if (keyInt != hashString(stringTable[12]) - timeBase) {
            return;
        }
        if (x < 176 && x + width >= 0 && y < 208 && y + height >= 0 && width >= 0 && height >= 0) {
            // Same 8.8 fixed-point scheme as the vertical gradient, with bands running along x.
            // There is no early exit at the right screen edge.
            int stepSize = (width << 8) / steps;
            int bandWidth = (stepSize >> 8) + 1;
            int red = fromColor >> 16 & 0xff;
            int green = fromColor >> 8 & 0xff;
            int blue = fromColor & 0xff;
            int redStep = ((toColor >> 16 & 0xff) - red << 8) / steps;
            int greenStep = ((toColor >> 8 & 0xff) - green << 8) / steps;
            int blueStep = ((toColor & 0xff) - blue << 8) / steps;
            int redFixed = red << 8;
            int greenFixed = green << 8;
            int blueFixed = blue << 8;
            for (int position = x << 8; position < x + width << 8; position += stepSize) {
                graphics.setColor((redFixed << 8 & 0xff0000) + (greenFixed & 0xff00) + (blueFixed >> 8 & 0xff));
                graphics.fillRect(position >> 8, y, bandWidth, height);
                redFixed += redStep;
                greenFixed += greenStep;
                blueFixed += blueStep;
            }
        }
    }

    // Mixes two RGB colours; alpha runs from 0 (first colour) to 256 (second colour).
    private static int blendColors(int firstColor, int secondColor, int alpha) {
        // Red and blue are weighted in one multiply, because the 0xff00ff mask leaves 8 free bits
        // above each channel for the product. Green is weighted on its own. After the shift each
        // channel is its weighted average: alpha 128 gives the midpoint, 256 gives the second
        // colour.
        return ((firstColor & 0xff00ff) * (256 - alpha) + (secondColor & 0xff00ff) * alpha & ~0xff00ff
                | (firstColor & 0xff00) * (256 - alpha) + (secondColor & 0xff00) * alpha & 0xff0000) >> 8;
    }

    private static void resetTutorialState() {
        singleGame = 0;
        countdownStart = -1;
        isDialogOpen = false;
        startSoundCounter = 0;
        listRows = null;
        leftSoftKey = -1;
        rightSoftKey = -1;
        tutorialsSeen = 0;
        quitRequested = false;
        currentGame = 0;
        inSequence = false;
        inRandomSeries = false;
        sequenceGame = 0;
        randomSeriesGame = 0;
        awaitingInput = false;
        isSeriesRunning = false;
        isSeriesMessagePending = false;
        delayUntil = 0;
    }

    private static void loadGameResources() {
        loadFrame(3);
        loadTexts(4);
        requestSoundGroup(1);
    }

    private static void unloadGameResources() {
        resetTransitionState();
        switchMiniGame(0);
        unloadFrame(3);
        releaseTexts(4);
        releaseSoundGroup(1);
    }

    private static void requestQuit() {
        // integrity check
        if (shiftInt != hashString(stringTable[4]) - timeBase) {
            return;
        }
        quitRequested = true;
    }

    private static void handleGameKeys(int keys) {
        // Both flags are read before the countdown test, but any key while the countdown runs only
        // cuts it short.
        boolean confirmPressed = keyMatches(keys, 43);
        boolean selectPressed = keyMatches(keys, 262152);
        if (countdownStart > -1) {
            finishCountdown();
            return;
        }
        if (isDialogOpen) {
            // In game 5 either key advances the message box; the other games take only the select
            // key, or the two keys tested further down.
            if (5 == currentGame && (selectPressed || confirmPressed)) {
                if (!isDialogDone()) {
                    return;
                }
            } else {
                if (5 != currentGame && selectPressed) {
                    if (!isDialogDone()) {
                        return;
                    }
                    // A pending series message has priority over open instructions, so a series
                    // shows its own message before the next game's countdown can start.
                    if (isSeriesMessagePending) {
                        isSeriesMessagePending = false;
                        awaitingInput = false;
                        if (inSequence) {
                            showGameMessage(sequenceGame);
                        } else if (inRandomSeries) {
                            showGameMessage(randomSeriesGame);
                        }
                        return;
                    }
                    if (awaitingInput) {
                        closeInstructions();
                        return;
                    }
                    handleKeyInput(keys);
                    return;
                }
                if (keyMatches(keys, 131072) || keyMatches(keys, 131074)) {
                    handleKeyInput(keys);
                    return;
                }
            }
        }
        switch (currentGame) {
            case 1:
                handleKeyPress(keys);
                break;
            case 2:
                handleKey(keys);
                break;
            case 3:
                handleInput(keys);
                break;
            case 4:
                tryStartAction(keys);
                break;
            case 5:
                handleMapKeys(keys);
                break;
            default:
                break;
        }
        // Music that stopped or changed during play is restarted on the confirm key, except in
        // game 5.
        if (5 != currentGame && keyMatches(keys, 43) && (musicChanged || !musicRunning)) {
            startMusic();
        }
    }

    private static boolean updateGame() {
        if (countdownStart != -1) {
            // One tick sound per elapsed second. startCountdown sets lastTickTime far in the
            // past, so the first tick sounds on the first frame.
            if (playTime - lastTickTime > 1000) {
                lastTickTime = playTime;
                stopAllSounds();
                playSound(0, 1, 1);
            }
            // Integer seconds above 2 means the countdown ends once 3000 ms have passed. In that
            // same frame the game update below runs, because finishCountdown resets countdownStart
            // to -1.
            if ((playTime - countdownStart) / 1000 > 2) {
                finishCountdown();
            }
        }
        if (quitRequested) {
            return false;
        }
        // The mini game is not updated while the countdown runs; only a repaint is requested.
        if (countdownStart > -1) {
            isRepaintNeeded = true;
            return true;
        }
        if (isDialogOpen) {
            updatePanelSlide();
        } else {
            switch (currentGame) {
                case 1:
                    updateTimers();
                    break;
                case 2:
                    updateRound();
                    break;
                case 3:
                    updateCheckRound();
                    break;
                case 4:
                    updateBonus();
                    break;
                default:
                    break;
            }
        }
        isRepaintNeeded = true;
        return true;
    }

    private static void drawGame() {
        switch (currentGame) {
            case 1:
                drawGameScene();
                break;
            case 2:
                drawMemorizeScreen();
                break;
            case 3:
                drawChecking();
                break;
            case 4:
                renderPlayScreen();
                break;
            case 5:
                renderFrame();
                break;
            default:
                break;
        }
        // Draw order is game, message box, countdown number, soft keys, so each layer paints over
        // the ones before it.
        if (isDialogOpen) {
            drawDialog();
        }
        if (currentGame < 5) {
            drawCountdown();
        }
        if (!continueQueuedDialog()) {
            drawSoftKeys(leftSoftKey, rightSoftKey);
        }
    }

    private static void startCountdown() {
        countdownStart = playTime;
        lastTickTime = -999999;
        roundStartTime = playTime;
    }

    private static void finishCountdown() {
        countdownStart = -1;
        beginMiniGame();
    }

    private static void drawCountdown() {
        if (countdownStart == -1) {
            return;
        }
        int seconds;
        if ((seconds = (playTime - countdownStart) / 1000) > 2) {
            return;
        }
        // Seconds 0, 1 and 2 select images 109, 110 and 111.
        drawFrame(109 + seconds, 88, 104, 3, 0);
    }

    private static void beginMiniGame() {
        hasMenuFrame = true;
        // The & 7 cycles the start sound through indices 31 to 38 across rounds.
        playSound(31 + (startSoundCounter++ & 7), 200, 0);
        switch (currentGame) {
            case 1:
                startSpin();
                break;
            case 2:
                markStart();
                break;
            case 3:
                restartTimer();
                break;
            case 4:
                checkStart();
                break;
            default:
                break;
        }
        // Keys held during the countdown are dropped, so they do not carry into the first frame of
        // play.
        clearKeys();
    }

    // Leaves the current mini game and, unless the argument is 0, enters the given one.
    private static void switchMiniGame(int nextGame) {
        delayUntil = 0;
        miniGameOver = false;
        switch (currentGame) {
            case 1:
                releaseResources();
                break;
            case 2:
                releaseOrders();
                break;
            case 3:
                releaseRecords();
                break;
            case 4:
                releaseResources();
                break;
            case 5:
                releaseMap();
                break;
            default:
                break;
        }
        if (nextGame == 0) {
            return;
        }
        currentGame = nextGame;
        if (!inSequence && !inRandomSeries) {
            awaitingInput = false;
        }
        countdownStart = -1;
        switch (currentGame) {
            case 1:
                initTapGame();
                break;
            case 2:
                initSortGame();
                break;
            case 3:
                initFallingRowsGame();
                break;
            case 4:
                resetSession();
                break;
            case 5:
                isHubMusicPending = true;
                countdownStart = -1;
                finalStageTimer = 0;
                startMap();
                break;
            default:
                break;
        }
        // Game 5 gets no instruction text and costs no energy. Games 1 to 4 show texts 140 to 143.
        if (currentGame < 5) {
            showGameMessage(140 + (currentGame - 1));
            spendEnergy(currentGame);
        }
        // 268435455 marks the stats change time as unset; showStats only stamps smoothedClock while it
        // holds this value.
        statsChangeTime = 268435455;
    }

    private static void showGameMessage(int textIndex) {
        hasMenuFrame = true;
        // Outside a series, textIndex is shown only if the game's own tutorial bit (8 for game 4)
        // is clear. Inside a series the argument is ignored and the message is built from
        // sequenceGame or randomSeriesGame.
        if (!inSequence && !inRandomSeries) {
            if ((tutorialsSeen & (1 << (currentGame - 1))) == 0) {
                awaitingInput = true;
                showDialog(labels[textIndex], false);
            }
        } else if (isSeriesMessagePending) {
            awaitingInput = true;
            if (inRandomSeries) {
                String message = replaceParam(labels[63], labels[100 + randomSeriesGame - 1], 1);
                if (randomSeriesGame == 4) {
                    showDialog(replaceParam(message, labels[110 + nextRandomNonNegative() % 5], 1), false);
                } else {
                    // (seriesStartRating - 1) / 20 truncates toward zero in Java, so ratings 0 to 20
                    // both map to rank 0.
                    showDialog(replaceParam(message, labels[randomCommentIndex((seriesStartRating - 1) / 20)], 1), false);
                }
            } else if (sequenceGame == 4) {
                showDialog(replaceParam(labels[67], labels[110 + nextRandomNonNegative() % 5], 1), false);
            } else {
                showDialog(labels[64 + sequenceGame - 1], false);
            }
        }
        if (awaitingInput) {
            leftSoftKey = 18;
            rightSoftKey = -1;
        } else {
            leftSoftKey = -1;
            rightSoftKey = -1;
        }
        // The countdown only starts straight away when nothing is waiting to be read; otherwise
        // closing the message starts it.
        if (currentGame < 5 && !awaitingInput && !isSeriesMessagePending) {
            startCountdown();
        }
    }

    private static void closeInstructions() {
        leftSoftKey = -1;
        rightSoftKey = -1;
        if (inSequence) {
            // Tutorial bits are added, not ORed, so each one must only be added while it is still
            // clear, or the sum carries into the next bit. The bits are 1, 2, 4, 8 for games 1 to
            // 4, 16 for the random series and 32 for the sequence.
            tutorialsSeen += 32;
            isSeriesMessagePending = true;
            showGameMessage(sequenceGame);
            return;
        }
        if (inRandomSeries) {
            tutorialsSeen += 16;
            isSeriesMessagePending = true;
            showGameMessage(randomSeriesGame);
            return;
        }
        awaitingInput = false;
        switch (currentGame) {
            case 1:
                tutorialsSeen++;
                break;
            case 2:
                tutorialsSeen += 2;
                break;
            case 3:
                tutorialsSeen += 4;
                break;
            case 4:
                tutorialsSeen += 8;
                break;
            default:
                break;
        }
        startCountdown();
    }

    private static void finishMiniGame() {
        clearKeys();
        if (inSequence && isSeriesRunning) {
            if (!advanceSequence()) {
                return;
            }
            hasMenuFrame = true;
            // rankTrend first holds the rank at series start (rating / 20); updateRankTrend then
            // turns it into -1, 0 or 1.
            rankTrend = seriesStartRating / 20;
            updateRankTrend();
            int gradeIndex = 0;
            if (playerRating - seriesStartRating > 0) {
                // Each 6 rating points gained lifts the grade one step. Example: a gain of 13
                // gives 1 + 2 = 3, text 172; 4 is the cap.
                gradeIndex = 1 + (playerRating - seriesStartRating) / 6;
            }
            if (gradeIndex > 4) {
                gradeIndex = 4;
            }
            int textIndex = 169 + gradeIndex;
            String summary = replaceParam(replaceParam(labels[174], new StringBuffer().append(seriesStartEnergy - energy).toString(), 1), formatWithCommas(weeklyBonus - lastWeeklyBonus), 2);
            showDialog(replaceParam(labels[textIndex], summary, 1), false);
            isSeriesRunning = false;
            return;
        }
        if (inRandomSeries && isSeriesRunning) {
            if (!advanceRandomSeries(false)) {
                return;
            }
            hasMenuFrame = true;
            rankTrend = seriesStartRating / 20;
            updateRankTrend();
            int gradeIndex = 0;
            if (playerRating - seriesStartRating > 0) {
                // This grade is scaled by randomSeriesLength. Example: a gain of 9 over 3 rounds gives
                // (9 - 1) / 3 = 2, text 166.
                gradeIndex = (playerRating - seriesStartRating - 1) / randomSeriesLength;
            }
            if (gradeIndex > 4) {
                gradeIndex = 4;
            }
            int textIndex = 164 + gradeIndex;
            String summary = replaceParam(replaceParam(labels[175], new StringBuffer().append(seriesStartEnergy - energy).toString(), 1),
                    new StringBuffer().append(formatWithCommas(playerMoney - moneyBeforeWeek - weeklyBonus + weeklyCost)).toString(), 2);
            showDialog(replaceParam(labels[textIndex], summary, 1), false);
            isSeriesRunning = false;
            return;
        }
        inSequence = false;
        inRandomSeries = false;
        sequenceGame = 0;
        randomSeriesGame = 0;
        singleGame = 0;
        if (musicChanged || !musicRunning) {
            startMusic();
        }
        if (5 == currentGame) {
            setScreen(11);
        } else if (rankTrend != 0 && rankTrend <= 4) {
            isExtraLineAllowed = true;
            setScreen(17);
        } else {
            setScreen(16);
        }
        switchMiniGame(0);
    }

    private static void startSequence() {
        // integrity check
        if (maskInt != hashString(stringTable[2]) - timeBase) {
            return;
        }
        isSeriesRunning = true;
        if ((tutorialsSeen & 0x20) == 0) {
            awaitingInput = true;
            showDialog(labels[144], false);
        } else {
            isSeriesMessagePending = true;
        }
        // A sequence already under way is resumed: stepping back one lets advanceSequence re-enter
        // the same game.
        if (sequenceGame > 0) {
            sequenceGame--;
            advanceSequence();
            return;
        }
        seriesStartRating = playerRating;
        seriesStartEnergy = energy;
        sequenceGame = 1;
        saveGame();
        switchMiniGame(sequenceGame);
    }

    // Moves to the next game of the sequence; returns true once all four have been played.
    private static boolean advanceSequence() {
        // integrity check
        if (markInt != hashString(stringTable[18]) - timeBase) {
            return false;
        }
        // sequenceGame stays at 5 after the last game until finishMiniGame clears it.
        if (++sequenceGame > 4) {
            return true;
        }
        isSeriesMessagePending = true;
        awaitingInput = true;
        saveGame();
        switchMiniGame(sequenceGame);
        return false;
    }

    private static void startRandomSeries() {
        isSeriesRunning = true;
        if (randomSeriesGame > 0) {
            // Resuming steps the round back one and passes repeat=true, so the same game is
            // replayed and the round count is restored.
            randomSeriesRound--;
            advanceRandomSeries(true);
            return;
        }
        seriesStartEnergy = energy;
        seriesStartRating = playerRating;
        moneyBeforeWeek = playerMoney;
        randomSeriesGame = nextRandomNonNegative() % 4 + 1;
        randomSeriesRound = 0;
        advanceRandomSeries(false);
    }

    // Picks the next random game; returns true once all rounds have been played.
    private static boolean advanceRandomSeries(boolean repeat) {
        if (!repeat && randomSeriesRound != 0) {
            // Adding 1 to 3 places (mod 4) means the next game always differs from the previous
            // one. Example: game 4 with offset 0 gives game 1.
            randomSeriesGame = (randomSeriesGame + nextRandomNonNegative() % 3) % 4 + 1;
        }
        // The series ends after randomSeriesLength games; randomSeriesGame 0 then marks it as not started.
        if (++randomSeriesRound == randomSeriesLength + 1) {
            randomSeriesGame = 0;
            return true;
        }
        if ((tutorialsSeen & 0x10) == 0) {
            awaitingInput = true;
            showDialog(labels[145], false);
        } else {
            isSeriesMessagePending = true;
        }
        switchMiniGame(randomSeriesGame);
        saveGame();
        return false;
    }

    private static void showResult(int score, int amount, boolean unusedFlag, int textIndex) {
        // Placeholder 1 is the rank name for the current rating, placeholder 2 the formatted
        // amount.
        String summary = replaceParam(replaceParam(labels[textIndex], labels[21 + (playerRating - 1) / 20], 1), formatWithCommas(amount), 2);
        // Scores 0 to 89 map to grades score / 25, so 0 to 3; scores above 89 map to 4, so texts
        // 159 to 163.
        showDialog(replaceParam(labels[159 + (score > 89 ? 4 : score / 25)], summary, 1), false);
    }

    // Plays the result jingle, then a sound matching the amount earned; returns false once done.
    private static boolean playRewardSounds(int amount) {
        // delayUntil is 0 before the jingle, a deadline while waiting, and -1 once the amount
        // sound has played.
        if (delayUntil == 0) {
            stopAllSounds();
            playSound(12, 1, 1);
            delayUntil = playTime + intTable[56];
            return true;
        }
        if (playTime > delayUntil) {
            // An amount of 0 or less plays no second sound.
            if (amount > 30000) {
                playSound(3, 1, 1);
            } else if (amount > 10000) {
                playSound(2, 1, 1);
            } else if (amount > 0) {
                playSound(1, 1, 1);
            }
            delayUntil = -1;
            return false;
        }
        return true;
    }

    private static void resetCareer() {
        randomSeriesLength = 0;
        rankTrend = 0;
        hasMilestoneMessage = false;
        weeksSinceGrade = 0;
        seriesStartEnergy = 0;
        randomSeriesGame = 0;
        propertyGrade = 0;
        eventCount = 0;
        tutorialsSeen = 0;
        sequenceGame = 0;
        statusText = "";
        unclampedRecoveryRate = 500;
        recoveryRate = 500;
        playerMoney = 10000;
        weeklyCost = 2500;
        propertyValue = 0;
        energy = 100;
        playerRating = 0;
        weeksLeft = 52;
        weeklyBonus = 0;
        lastWeeklyBonus = 0;
        plannedWeeksLeft = 0;
        raceStake = 0;
        // Only the text half of the schedule is cleared; planWeek overwrites item entries 0 to 5.
        // schedule must have been created by initCareer first.
        for (int index = 6; index < 12; index++) {
            weekJobs[index] = 0;
        }
        // plannedWeeksLeft 0 differs from weeksLeft 52 here, so the first week is always planned.
        planWeek();
        for (int index = 0; index < bitmap.length; index++) {
            bitmap[index] = 0;
        }
    }

    private static void initCareer() {
        initBitBuffer();
        weekJobs = new int[12];
    }

    private static int randomCommentIndex(int rank) {
        switch (rank) {
            case -1:
            case 2:
                return 115 + nextRandomNonNegative() % 10;
            case 0:
                return 115 + nextRandomNonNegative() % 2;
            case 1:
                return 115 + nextRandomNonNegative() % 5;
            case 3:
                return 125 + nextRandomNonNegative() % 5;
            case 4:
                return 124 + nextRandomNonNegative() % 11;
            default:
                return 115;
        }
    }

    // Fills the schedule for the current week: entries 0..5 hold items, 6..11 their text indices.
    private static void planWeek() {
        // Planning at most once per value of weeksLeft keeps the week's random choices stable
        // across calls.
        if (plannedWeeksLeft == weeksLeft) {
            return;
        }
        plannedWeeksLeft = weeksLeft;
        // Base of 10000 plus 10000 per rank, plus (n - 500) * 10 for n = nextRandomNonNegative() % 1000.
        // Example: rating 50 and n 700 give 10000 + 20000 + 2000 = 32000.
        raceStake = 10000 + (playerRating - 1) / 20 * 10000 + (nextRandomNonNegative() % 1000 - 500) * 10;
        // Two items at first, then 0 or 1 more above rating 30, 1 or 2 more above 60, so 2 to 4.
        weekJobCount = 2;
        if (playerRating > 60) {
            weekJobCount += 1 + nextRandomNonNegative() % 2;
        } else if (playerRating > 30) {
            weekJobCount += nextRandomNonNegative() % 2;
        }
        int rankText = 110 + (playerRating - 1) / 20;
        switch (weekJobCount) {
            case 3:
                if (nextRandomNonNegative() % 2 == 0) {
                    weekJobs[0] = nextRandomNonNegative() % 2 + 101;
                    weekJobs[6] = randomCommentIndex(-1);
                    weekJobs[1] = 100;
                    weekJobs[7] = randomCommentIndex(-1);
                    weekJobs[2] = 103;
                    weekJobs[8] = rankText;
                    break;
                }
                weekJobs[0] = nextRandomNonNegative() % 2 * 3 + 100;
                if (weekJobs[0] == 103) {
                    weekJobs[6] = rankText;
                } else {
                    weekJobs[6] = randomCommentIndex(-1);
                }
                weekJobs[1] = 101;
                weekJobs[7] = randomCommentIndex(-1);
                weekJobs[2] = 102;
                weekJobs[8] = randomCommentIndex(-1);
                break;
            case 4:
                for (int slot = 0; slot < 4; slot++) {
                    weekJobs[slot] = 100 + slot;
                    weekJobs[slot + 6] = randomCommentIndex(-1);
                }
                weekJobs[9] = rankText;
                break;
            default:
                weekJobs[0] = nextRandomNonNegative() % 2 + 101;
                weekJobs[6] = randomCommentIndex(-1);
                weekJobs[1] = nextRandomNonNegative() % 2 * 3 + 100;
                weekJobs[7] = randomCommentIndex(-1);
                if (weekJobs[1] == 103) {
                    weekJobs[7] = rankText;
                }
                break;
        }
        // Item 104 is added when weeksLeft is not a multiple of 4. The item below is added when
        // weeksLeft + 2 is not. At most 6 items fill entries 0 to 5, with their texts in entries 6
        // to 11.
        if ((weeksLeft & 3) != 0) {
            weekJobs[weekJobCount] = 104;
            weekJobCount++;
        }
        if ((weeksLeft + 2 & 3) != 0) {
            weekJobs[weekJobCount] = 105 + (playerRating - 1) / 20;
            // The item is 105 plus the rank, so subtracting 105 passes the rank back to
            // randomCommentIndex.
            weekJobs[weekJobCount + 6] = randomCommentIndex(weekJobs[weekJobCount] - 105);
            weekJobCount++;
        }
    }

    private static void applyScore(int score) {
        int change;
        if (score > 89) {
            change = 5;
        } else if (score > 75) {
            change = 3;
        } else if (score > 49) {
            change = 0;
        } else if (score > 25) {
            change = -5;
        } else {
            change = -10;
        }
        // Outside a series the old rank is stored before the change, so updateRankTrend can
        // compare it; series compare against seriesStartRating instead.
        if (!inRandomSeries && !inSequence) {
            rankTrend = playerRating / 20;
        }
        playerRating += change;
        if (playerRating > 100) {
            playerRating = 100;
        } else if (playerRating < 0) {
            playerRating = 0;
        }
        if (!inRandomSeries && !inSequence) {
            updateRankTrend();
        }
    }

    // Turns the rank stored in rankTrend into -1, 0 or 1 compared with the current rank.
    private static void updateRankTrend() {
        // integrity check
        if (shiftLong != hashString(stringTable[5]) - timeBase) {
            return;
        }
        // A stored rank above 4 (rating 100 gives rank 5) is left unchanged rather than turned
        // into a trend.
        if (rankTrend > 4) {
            return;
        }
        if (playerRating / 20 > rankTrend) {
            rankTrend = 1;
            return;
        }
        if (playerRating / 20 < rankTrend) {
            rankTrend = -1;
            return;
        }
        if (playerRating / 20 == rankTrend) {
            rankTrend = 0;
        }
    }

    private static void endWeek() {
        advanceWeek();
        energy += energyRecovery();
        if (energy >= 100) {
            energy = 100;
        }
    }

    private static void advanceWeek() {
        if (inSequence) {
            weeksLeft -= 4;
            weeksSinceGrade += 4;
        } else if (inRandomSeries) {
            weeksLeft -= randomSeriesLength;
            weeksSinceGrade += randomSeriesLength;
        } else {
            weeksLeft--;
            weeksSinceGrade++;
        }
        if (weeksSinceGrade == 10) {
            hasMilestoneMessage = true;
        }
        moneyBeforeWeek = playerMoney;
        playerMoney -= weeklyCost;
        // The bonus decays by a fifth on each call, whatever the number of weeks counted: 1000,
        // then 800, then 640.
        weeklyBonus = weeklyBonus * 80 / 100;
        playerMoney += weeklyBonus;
        lastWeeklyBonus = weeklyBonus;
        saveGame();
    }

    private static int moneyChange() {
        // integrity check
        if (shiftInt != hashString(stringTable[4]) - timeBase) {
            return 0;
        }
        return playerMoney - moneyBeforeWeek;
    }

    private static int energyRecovery() {
        // recovery is kept between 0 and 10000, so energy gains range from 0 to 100; the starting
        // 500 gives 5 per week.
        return recoveryRate / 100;
    }

    private static void spendEnergy(int game) {
        energy -= energyCost(game);
        if (energy < 0) {
            energy = 0;
        }
    }

    private static int energyCost(int game) {
        switch (game) {
            case 1:
                return 10;
            case 2:
                return 10;
            case 3:
                return 10;
            case 4:
                return 10;
            default:
                return 0;
        }
    }

    private static void addRecovery(int amount) {
        // Only recovery is clamped. unclampedRecoveryRate keeps the unclamped sum, so later changes start
        // from it. Example: 9900 + 300 shows 10000, then - 300 gives 9900.
        unclampedRecoveryRate += amount;
        recoveryRate = unclampedRecoveryRate;
        if (recoveryRate > 10000) {
            recoveryRate = 10000;
            return;
        }
        if (recoveryRate < 0) {
            recoveryRate = 0;
        }
    }

    private static void showStats(int firstId, int count) {
        resetLayout(false);
        // The time is stamped only on the first change after the unset marker, so the change timer
        // is not restarted every frame.
        if ((previousEnergy != energyRecovery() || previousRecovery != recoveryRate || previousRating != playerRating) && statsChangeTime == 268435455) {
            statsChangeTime = smoothedClock;
        }
        listRowCount = count;
        // listRows must hold at least count entries; resetTutorialState sets it to null.
        for (int index = 0; index < listRowCount; index++) {
            listRows[index] = firstId + index;
        }
        drawRowList(listRows);
    }

    private static void showItems(int[] items) {
        openRowList(true, items, items.length);
    }

    // Ends game mode and names the menu screen that opens after it (11 hub, 16 week summary, 17
    // rank change): run() then leaves the game and enterMenu opens it over the root menu.
    private static void setScreen(int screen) {
        pendingScreen = screen;
        requestQuit();
    }

    private static void openRowList(boolean compact, int[] rows, int count) {
        resetLayout(compact);
        listRowCount = count;
        for (int i = 0; i < listRowCount; i++) listRows[i] = rows[i];
        drawRowList(listRows);
    }

    private static void resetLayout(boolean compact) {
        listTopLine = 0;
        borderSweepX = 0;
        hubLeftSoftKey = 5;
        hubRightSoftKey = 6;
        entryLineOffset = 0;
        selectedRow = 0;
        marqueeX = 176 << 16;
        // The row array is created once with 12 slots, so openRowList must not pass more than 12
        // rows. clearRowData drops it, and the next reset creates a new one.
        if (listRows == null) listRows = new int[12];
        isCompactLayout = compact;
        // The compact layout uses a taller list area (27 to 164) than the normal one (60 to 154).
        if (compact) {
            listTop = 27;
            listBottom = 164;
        } else {
            listTop = 60;
            listBottom = 154;
        }
    }

    private static void drawPanelFrame(int x, int y, int height) {
        graphics.setColor(14680062);
        // Width 176 - 2x leaves equal margins on both sides of the 176 px screen.
        graphics.drawRect(x, y, 176 - 2 * x - 1, height);
        graphics.setColor(2112137);
        graphics.fillRect(x + 1, y + 1, 176 - 2 * x - 2, height - 1);
    }

    private static void drawHintLine() {
        if (isDialogOpen) return;
        setClipRect(5, 178, 166, 12);
        graphics.setColor(1979509);
        graphics.fillRect(3, 178, 170, 12);
        String shown = "";
        int blinkWidth = 0;
        String label = replaceParam(labels[62], new StringBuffer().append(weeksLeft).toString(), 1);
        label = label + " ";
        // The counter label blinks while few are left; its width is kept so the text does not jump
        if (((smoothedClock / 200) & 1) == 0 && weeksLeft <= 9) blinkWidth = getTextWidth(0, label); else shown = label;
        // Screens 12 and 13 take the hint from weekJobs, and codes of 105 or more share
        // labels[99]. Other screens index texts by row item plus listRowCount.
        if (screenStack[screenStackTop] == 12 || screenStack[screenStackTop] == 13) {
            if (weekJobs[selectedRow] >= 105) shown += labels[99]; else shown += labels[weekJobs[selectedRow] - 6];
        } else
            shown += labels[listRows[selectedRow] + listRowCount];
        // Scroll position is 16.16 fixed point
        marqueeX -= deltaTime << 12;
        int textWidth = getTextWidth(0, shown) + blinkWidth;
        if ((marqueeX >> 16) <= -textWidth) marqueeX += (textWidth + 44) << 16;
        int x = marqueeX >> 16;
        x += blinkWidth;
        graphics.setColor(31215);
        // Copies repeat with the same 44 px gap until the 176 px width is filled, so the scroll
        // looks continuous.
        while (x < 176) {
            drawText(0, shown, x, 178, 20);
            x += textWidth + 44;
        }
        setClipRect(0, 0, 176, 208);
    }

    private static void drawStatsPanel() {
        graphics.setColor(1979509);
        graphics.fillRect(5, 14, 166, 176);
        drawPanelBorder(6, 15, 13);
        drawFrame(40, 14, 18, 20, 0);
        drawNumber(11, 1, playerMoney, 30, 18, 20);
        drawPanelBorder(6, 31, 26);
        drawFrame(39, 14, 34, 20, 0);
        drawNumber(11, 1, propertyValue, 30, 34, 20);
        drawFrame(41, 14, 47, 20, 0);
        drawNumber(11, 1, weeklyCost, 30, 47, 20);
        drawPanelBorder(6, 157, 18);
        drawFrame(32, 16, 158, 20, 0);
        // Screen 15 previews the lower bar with the upper value added, capped at 100. It is
        // restored to previousEnergy after drawing.
        if (screenStack[screenStackTop] == 15) {
            previousEnergy = energy;
            energy += energyRecovery();
            if (energy > 100) energy = 100;
            // Keeps the change timer inside its first 400 units on screen 15, so the preview keeps
            // blinking.
            if ((smoothedClock - statsChangeTime) > 400) statsChangeTime = smoothedClock;
        }
        // A change stays highlighted for 3000 time units. After that the previous values are
        // brought up to date, so no difference is left to show.
        if ((smoothedClock - statsChangeTime) > 3000) {
            previousEnergy = energy;
            previousRecovery = energyRecovery();
            previousRating = playerRating;
            // 268435455 marks that no change is being shown
            statsChangeTime = 268435455;
        }
        graphics.setColor(1847925);
        graphics.fillRect(27, 161, 122, 4);
        graphics.setColor(3644670);
        // Bars are 122 px wide, so the fill is 122 * percent / 100; 50% gives 61 px.
        graphics.fillRect(27, 161, 122 * energyRecovery() / 100, 4);
        // The segment between old and new value blinks, alternating every 200 time units. Losses
        // and gains get different colours.
        if (((smoothedClock - statsChangeTime) / 200 & 1) == 0) {
            if (energyRecovery() < previousRecovery) {
                graphics.setColor(1124157);
                graphics.fillRect(27 + 122 * energyRecovery() / 100, 161, 122 * (previousRecovery - energyRecovery()) / 100, 4);
            } else if (energyRecovery() > previousRecovery) {
                graphics.setColor(9488639);
                graphics.fillRect(27 + 122 * energyRecovery() / 100 - 122 * (energyRecovery() - previousRecovery) / 100, 161, 122 * (energyRecovery() - previousRecovery) / 100, 4);
            } else if (screenStack[screenStackTop] == 15) {
                graphics.setColor(9488639);
                graphics.fillRect(27, 161, 122 * energyRecovery() / 100, 4);
            }
        }
        drawFrame(19 + ((smoothedClock >> 8) & 1), 16, 166, 20, 0);
        graphics.setColor(1847925);
        graphics.fillRect(27, 169, 122, 4);
        graphics.setColor(575529);
        graphics.fillRect(27, 169, 122 * energy / 100, 4);
        if (((smoothedClock - statsChangeTime) / 200 & 1) == 0) {
            if (energy < previousEnergy) {
                graphics.setColor(1015330);
                graphics.fillRect(27 + 122 * energy / 100, 169, 122 * (previousEnergy - energy) / 100, 4);
            } else if (energy > previousEnergy) {
                graphics.setColor(6356859);
                graphics.fillRect(27 + 122 * energy / 100 - 122 * (energy - previousEnergy) / 100, 169, 122 * (energy - previousEnergy) / 100, 4);
            }
        }
        if (screenStack[screenStackTop] == 15) energy = previousEnergy;
        drawHintLine();
        drawPanelFrame(6, listTop, listBottom - listTop);
        drawSelectionBar();
    }

    private static void drawMenuScreen() {
        // Nothing is drawn unless the key hash matches
        if (signInt != hashString(stringTable[16]) - timeBase) return;

        drawFooterBar();

        fillHorizontalGradient(165, 0, 11, 11, 11053489, 13620697, 24);

        fillHorizontalGradient(165, 189, 11, 19, 3355461, 10530998, 24);
        fillHorizontalGradient(174, 11, 2, 178, 10530998, 14213089, 24);

        drawFrame(22, 112, 0, 20, 0);
        drawFrame(23, 132, 208, 36, 0);

        graphics.setColor(10526888);
        graphics.fillRect(118, 0, 47, 11);
        graphics.setColor(3421254);
        graphics.fillRect(142, 189, 23, 19);
        graphics.setColor(4671332);
        graphics.drawLine(142, 189, 165, 189);

        graphics.setColor(1644845);
        graphics.fillRect(0, 0, 112, 11);
        graphics.fillRect(0, 0, 2, 193);

        graphics.setColor(16711422);
        drawHLine(0, 0, 176);
        drawVLine(0, 0, 208);

        drawFrame(25, 0, 0, 20, 0);
        drawFrame(24, 176, 0, 24, 0);

        drawScreenBorder(2, 11, 171, 192);
        drawProgressTicks();

        // The frame and progress ticks are drawn even with a dialog open; only the scroll arrows
        // are skipped.
        if (isDialogOpen) return;

        // Arrows appear only on screens 11 and 12 or in the compact layout. Each side shows only
        // when the selection can move that way.
        if (screenStack[screenStackTop] == 11 || screenStack[screenStackTop] == 12 || isCompactLayout) {
            boolean hasPrev = false;
            if (selectedRow > 0) {
                hasPrev = true;
            }

            boolean hasNext = false;
            if (selectedRow < listRowCount - 1) {
                hasNext = true;
            }

            drawScrollArrows(hasPrev, hasNext);
        }
    }

    /**
     * Values under 1000 come back unchanged. 1234567 gives head 1, so "1," then "234," then "567",
     * making "1,234,567"; 123456 gives head 0, so no leading comma and "123,456".
     */
    private static String formatWithCommas(int value) {
        String formatted;
        value = verifiedAbs(value);
        String digits = value + "";
        int length = digits.length();
        if (length < 4) return digits;
        int head = length % 3;
        formatted = digits.substring(0, head);
        if (head != 0) formatted += ',';
        while (head + 3 < length) {
            formatted += digits.substring(head, head + 3) + ',';
            head += 3;
        }
        formatted += digits.substring(head);
        return formatted;
    }

    /**
     * Image index for a digit is digitBase plus its value, and image 12 is the comma. Styles 20
     * and 6 draw left to right from x; styles 24 and 10 treat x as the right edge. Any other style
     * draws nothing.
     */
    private static void drawNumber(int prefix, int digitBase, int value, int x, int y, int style) {
        String digits = formatWithCommas(value);
        int length = digits.length();
        int digitIndex;
        if (style == 20 || style == 6) {
            if (prefix > 0) {
                drawFrame(prefix, x, y, style, 0);
                x += getFrameWidth(prefix) + 1;
            }
            for (digitIndex = 0; digitIndex < length; digitIndex++) {
                if (digits.charAt(digitIndex) == ',') {
                    // The comma sits 6 px lower than the digits and advances 2 px here, but only 1
                    // px on the right-aligned path.
                    drawFrame(12, x, y + 7 - 1, style, 0);
                    x += 2;
                } else {
                    drawFrame(digitBase + (digits.charAt(digitIndex) - 48), x, y, style, 0);
                    x += getFrameWidth(digitBase + (digits.charAt(digitIndex) - 48));
                }
            }
        } else if (style == 24 || style == 10) {
            // Right-aligned: digits are drawn from last to first
            for (digitIndex = length - 1; digitIndex > -1; digitIndex--) {
                if (digits.charAt(digitIndex) == ',') {
                    x -= 1;
                    drawFrame(12, x, y + 7 - 1, style, 0);
                } else {
                    drawFrame(digitBase + (digits.charAt(digitIndex) - 48), x, y, style, 0);
                    x -= getFrameWidth(digitBase + (digits.charAt(digitIndex) - 48));
                }
            }
            // The prefix ends up at the left end, after all digits have moved x leftwards.
            if (prefix > 0) drawFrame(prefix, x, y, style, 0);
        }
    }

    private static void drawSelectionBar() {
        if (markInt != hashString(stringTable[18]) - timeBase) return;
        if (isDialogOpen) return;
        // highlightRanges stores three values per entry: index 0 is its first line, index 2 its height
        // in pixels. The first line is clamped to 0 through scrollPositionCount - 1.
        listTopLine = highlightRanges[selectedRow * 3];
        if (listTopLine < 0) listTopLine = 0;
        else if (listTopLine >= scrollPositionCount - 1) listTopLine = scrollPositionCount - 1;

        setClipRect(5, listTop, 166, listBottom - listTop);
        drawHighlightBar(lineTops[highlightRanges[selectedRow * 3]] - lineTops[listTopLine], highlightRanges[selectedRow * 3 + 2]);
        drawTextLines(0, 7, listTop + 1, listTopLine + entryLineOffset);
        setClipRect(0, 0, 176, 208);
    }

    private static void handleNavigation(int key) {
        // Number of text lines the selected entry covers. For example, a 48 px entry with 96 px
        // over 8 lines (12 px each) gives 4.
        int entryLineCount = highlightRanges[selectedRow * 3 + 2] / (textHeight / messageLineCount);
        if (keyMatches(key, 131072)) {
            playSound(18, 1, 1);
            // An entry taller than the view scrolls line by line first. Selection moves up only
            // once entryLineOffset would drop below 0.
            if (linesPerPage < entryLineCount) {
                if (--entryLineOffset >= 0) return;
                entryLineOffset = 0;
            }
            if (--selectedRow < 0) selectedRow = 0;
            else marqueeX = 171 << 16;
        } else if (keyMatches(key, 131074)) {
            playSound(18, 1, 1);
            // Scrolls down until the entry's last line is visible, then resets the scroll and
            // moves to the next entry.
            if (++entryLineOffset <= entryLineCount - linesPerPage) return;
            entryLineOffset = 0;
            // Selection stays within 0 to highlightRangesLength/3 - 1, since highlightRanges holds three
            // values per entry. The hint text restarts only when the selection really changed.
            if (++selectedRow > highlightRangesLength / 3 - 1) selectedRow = highlightRangesLength / 3 - 1;
            else marqueeX = 171 << 16;
        }
    }

    private static void clearRowData() {
        listRows = null;
    }

    private static void drawFooterBar() {
        graphics.setColor(1644845);
        graphics.fillRect(0, 193, 176, 193);
        graphics.setColor(2829133);
        graphics.fillRect(0, 193, 176, 1);
    }

    private static void drawRowList(int[] rows) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < listRowCount; i++) {
            buffer.append('\u0018');
            buffer.append('\u0014');
            buffer.append('\u0019');
            buffer.append(i);
            buffer.append(":");
            buffer.append('\u001b');
            buffer.append(i + 1);
            buffer.append(':');
            buffer.append('\u001a');
            // On screen 12 each row's text has its placeholder filled from weekJobs starting at
            // index 6.
            if (screenStack[screenStackTop] == 12) buffer.append(replaceParam(labels[rows[i]], labels[weekJobs[i + 6]], 1));
            else buffer.append(labels[rows[i]]);
            buffer.append('\u0018');
            buffer.append('\n');
        }
        // Each row is wrapped in control characters that showMessage reads. Rows are separated by
        // newlines.
        showMessage(0, buffer.toString(), 162, listBottom - listTop, true);
    }

    private static void drawShopBackground() {
        graphics.setColor(2112137);
        graphics.fillRect(5, 14, 166, 176);
        fillHorizontalGradient(5, 14, 11, 190, 3519211, 2112137, 24);
        fillHorizontalGradient(160, 14, 11, 190, 2112137, 3519211, 24);
        drawShopPanel();
    }

    private static void drawShopPanel() {
        drawPanelBorder(5, 14, 13);
        drawPanelBorder(5, 164, 12);
        drawPanelBorder(5, 177, 12);
        if (unitPage == -1) currentUnit = mapObjects[selectedOffset];
        if (unitPage > 0) {
            drawNumber(41, 1, getBonus(categoryId, selectedRow), 11, 167, 20);
            drawNumber(32, 1, getIncome(categoryId, selectedRow), 165, 167, 24);
            drawNumber(11, 1, getCost(categoryId, selectedRow), 165, 180, 24);
        } else {
            // Values are recomputed only when the cursor moved
            if (previousSelectedOffset != selectedOffset) {
                shownBonus = computeBonusTotal(currentUnit);
                shownIncome = computeIncome(currentUnit, false);
                shownCost = getUnitCost();
            }
            drawNumber(41, 1, shownBonus, 11, 167, 20);
            drawNumber(32, 1, shownIncome, 165, 167, 24);
            drawNumber(11, 1, shownCost, 165, 180, 24);
        }
        drawNumber(40, 1, playerMoney, 11, 180, 20);
    }

    private static void drawScreenBorder(int x, int y, int width, int bottom) {
        for (int i = 0; i < 3; i++) {
            if (i == 0) graphics.setColor(1644845);
            else if (i == 1) graphics.setColor(7434674);
            else if (i == 2) graphics.setColor(0);
            graphics.drawRect(x + i, y + i, width - i * 2, bottom - i * 2 - y);
        }
        // borderSweepX is 20.12 fixed point and moves deltaTime/8 px per frame. Past 640 px it
        // wraps to -64. It is drawn only below 176, so the sweep is followed by a pause.
        if (((borderSweepX >> 12) + 64) > 704) borderSweepX = -64 << 12;
        else borderSweepX += deltaTime << 9;
        if ((borderSweepX >> 12) < 176) {
            // One-pixel clip rows confine the moving image to the top and bottom border lines.
            setClipRect(3, y + 1, 170, 1);
            drawFrame(21, 1 + (borderSweepX >> 12), y + 1, 0, 0);
            setClipRect(3, bottom - 1, 170, 1);
            drawFrame(21, 1 + (borderSweepX >> 12), bottom - 1, 0, 0);
            setClipRect(0, 0, 176, 208);
        }
    }

    private static void drawPanelBorder(int x, int y, int height) {
        fillVerticalGradient(x + 1, y + 1, 176 - 2 * x - 2, height - 1, 2846392, 2441879, 24);
        graphics.setColor(5802495);
        graphics.drawRect(x, y, 176 - 2 * x - 1, height);
    }

    private static void drawProgressTicks() {
        int remaining = playerRating;
        // While a change is shown, the old progress value appears on alternate 200-unit phases.
        if (statsChangeTime != 268435455 && (((smoothedClock - statsChangeTime) / 200) & 1) == 0) remaining = previousRating;
        int tickX = 66;
        // Five ticks of 20 points each, 9 px apart. A full tick uses image 30; otherwise 26 plus
        // remaining/5. For example, 47 gives full, full, 26+1, then two empty ticks.
        for (int i = 0; i < 5; ++i, remaining -= 20, tickX += 9) {
            if (remaining < 0) drawFrame(26, tickX, 1, 20, 0);
            else drawFrame(26 + (remaining / 20 > 0 ? 4 : remaining / 5), tickX, 1, 20, 0);
        }
    }

    private static void drawHighlightBar(int offset, int height) {
        // drawRect covers height+1 pixels, so one is taken off to match the fill.
        --height;
        int inset = 7;
        if (isCompactLayout) inset = 5;
        int top = offset + (listTop + 1);
        fillVerticalGradient(inset + 1, top + 1, 176 - 2 * inset - 2, height - 1, 2441879, 2846392, 24);
        graphics.setColor(31215);
        graphics.drawRect(inset, top, 176 - 2 * inset - 1, height);
    }

    private static void startNewGame() {
        // Setup runs only when the stored value matches the key hash minus the salt; otherwise
        // nothing changes.
        if (codeLong != hashString(stringTable[11]) - timeBase) return;
        endIntro();
        highScoreRank = -2;
        pendingHubMessage = 0;
        levelAnimationStart = -2000;
        isLevelAnimationDone = true;
        isExtraLineAllowed = false;
        lowEnergyWarningShown = false;
        lowMoneyWarningShown = false;
        inCareerEnd = false;
        isBonusRoundPending = false;
        // The tables must be loaded before initCareer and resetTutorialState run.
        costRecords = loadInts(0, 1418, 4184, null);
        unitRecords = loadInts(0, 5602, 1388, null);
        mapObjects = loadInts(0, 62, 1208, null);
        objectIcons = loadInts(0, 1270, 148, null);
        initCareer();
        resetTutorialState();
        // Invalid progress, no remaining count or negative money forces shortTable[324] to 2.
        if (!loadGame()) {
            shortTable[324] = 2;
            shortTable[327] = 0;
        } else if (weeksLeft < 1 || playerMoney < 0) shortTable[324] = 2;
        // settings[3] is set to 1 only by changeScreen code 1. Until then shortTable[327] is
        // reset on every new game.
        if (settings[3] == 0) shortTable[327] = 0;
        sineTable = buildWaveTable(14, true);
        initParticles();
        initTiming();
        pendingHubMessage = 2;
        // Starts with no bar change highlighted.
        statsChangeTime = 268435455;
        hasBought = false;
    }

    private static void changeScreen(int code) {
        if (codeLong != hashString(stringTable[11]) - timeBase) return;
        // Codes 1, 20 and 11 are the same ones getScreenTitle gives titles for.
        if (code == 1) {
            pushScreen(10);
            settings[3] = 1;
            saveOptions();
        }
        if (code == 20) {
            isDialogOpen = false;
            isBannerMode = false;
            hasMenuFrame = false;
            // Round counters and event flags are cleared before restartRound.
            singleGame = 0;
            randomSeriesGame = 0;
            randomSeriesRound = 0;
            sequenceGame = 0;
            inSequence = false;
            inRandomSeries = false;
            restartRound();
        }
        if (code == 11) {
            isDialogOpen = false;
            isBannerMode = false;
            hasMenuFrame = false;
            resetTransitionState();
            playSound(27, 200, 0);
            pendingHubMessage = 2;
            startRequested = true;
            resumeGame();
        }
    }

    private static String getScreenTitle(int code) {
        if (code == 1) return labels[192];
        if (code == 20) return labels[72];
        if (code == 11) return labels[73];
        return null;
    }

    private static void beginIntro() {
        isHubMusicPending = true;
        startIntro();
    }

    private static void drawIntroScreen() {
        drawIntro();
    }

    private static void drawMainMenu() {
        graphics.setColor(2112137);

        graphics.fillRect(5, 14, 166, 176);
        fillVerticalGradient(5, 14, 166, 13, 3519211, 2112137, 24);
        fillVerticalGradient(5, 177, 166, 13, 2112137, 3519211, 24);

        if (screenStack[screenStackTop] != 16) {
            drawFrame(0, 88, 14, 17, 0);

            if (!confirmShown && !inIntro && screenType == 0) {
                // The highlight is one pixel taller than the font and starts one pixel above
                // highlightY. It is skipped while a confirmation or the intro is up, on screens that
                // are not item lists (screenType != 0), and on screen 16.
                fillVerticalGradient(0, highlightY - 1, 176, highlightY + getFontHeight(0) - highlightY + 1, 2441879, 2846392, 24);
                graphics.setColor(31215);
                graphics.drawRect(0, highlightY - 1, 176, highlightY + getFontHeight(0) - highlightY + 1);
            }
        }

        drawMenuScreen();
    }

    // Command 11 (Back to office, in the pause menu; Continue in the main menu opens screen 11 itself):
    // the main loop passes through game mode (loaded), which ends at once and opens the hub.
    private static void resumeGame() {
        setScreen(11);
    }

    // Command 20: the job or series state is already cleared; leave the paused game for the week summary.
    private static void restartRound() {
        startRequested = true;
        setScreen(16);
    }

    /**
     * Sets up the given state and shows the dialog text that belongs to it.
     */
    private static void updateStateMessage(int state) {
        String statusMsg = "";
        // Warning flags are cleared whenever a state is entered, so each warning can show again.
        lowMoneyWarningShown = lowEnergyWarningShown = inCareerEnd = quitRequested = false;
        switch (state) {
            case 10:
                musicSuppressed = false;
                // Setting the start 2000 before zero keeps the level animation hidden until a real
                // start time is set.
                levelAnimationStart = -2000;
                highScoreRank = -2;
                isLevelAnimationDone = true;
                isExtraLineAllowed = lowEnergyWarningShown = lowMoneyWarningShown = inCareerEnd = isBonusRoundPending = false;
                singleGame = randomSeriesLength = 0;
                pendingHubMessage = 1;
                resetCareer();
                // shortTable[324] is cleared before saving so the saved game records this reset.
                shortTable[324] = 0;
                saveGame();
                popScreen();
                pushScreen(11);
                break;

            case 11:
                // Play background music
                if (isHubMusicPending) {
                    stopAllSounds();
                    if (!hasBought) playSound(27, 200, 0);
                    else playSound(28, 200, 0);
                    isHubMusicPending = false;
                }

                if (weeksLeft < 1) showStats(90, 1);
                else showStats(88, 3);
                hubRightSoftKey = 8;

                // pendingHubMessage is shown once on entering state 11 and then cleared. A value of 1
                // gives the greeting and 2 gives the turn summary.
                if (pendingHubMessage > 0) {
                    hubLeftSoftKey = 18;
                    hubRightSoftKey = -1;
                    if (pendingHubMessage == 1) showDialog(labels[194], false);
                    else if (pendingHubMessage == 2) {
                        statusMsg = replaceParam(labels[195], new StringBuffer().append(weeksLeft).toString(), 1);
                        // Only the first matching follow-up hint is added, in the same order the
                        // key handler uses to start rounds.
                        if (singleGame > 0) statusMsg = replaceParam(statusMsg, labels[198], 2);
                        else if (sequenceGame > 0 && sequenceGame < 5) statusMsg = replaceParam(statusMsg, labels[196], 2);
                        else if (randomSeriesGame > 0 && randomSeriesRound < 1 + randomSeriesLength)
                            statusMsg = replaceParam(statusMsg, labels[197], 2);
                        else statusMsg = replaceParam(statusMsg, "", 2);
                        showDialog(statusMsg, false);
                    }
                    pendingHubMessage = 0;
                    // These values are captured for the stats panel at the moment the message is
                    // shown.
                    previousEnergy = energy;
                    previousRecovery = energyRecovery();
                    previousRating = playerRating;
                    statsChangeTime = 0x0fffffff;
                }
                break;

            case 12:
                planWeek();
                openRowList(false, weekJobs, weekJobCount);
                break;

            case 13:
                // Each item id below 105 has its own text at 82 + (id - 100).
                int itemTextIndex = 82 + (weekJobs[selectedRow] - 100);
                if (weekJobs[selectedRow] >= 105) {
                    randomSeriesLength = weekJobs[selectedRow] - 105;
                    if (randomSeriesLength < 2) randomSeriesLength = 2;
                    else randomSeriesLength++;
                    statusMsg = replaceParam(labels[87], new StringBuffer().append(randomSeriesLength).toString(), 1);
                    showDialog(statusMsg, false);
                } else {
                    if (weekJobs[selectedRow] == 103) {
                        int pairedIndex = 6 + selectedRow;
                        // Item 103 reads its second value from the parallel half of weekJobs, six
                        // slots past the selection.
                        statusMsg = replaceParam(labels[itemTextIndex], labels[weekJobs[pairedIndex]], 1);
                        showDialog(statusMsg, false);
                    } else showDialog(labels[itemTextIndex], false);
                }
                break;

            case 14:
                hubLeftSoftKey = 2;
                hubRightSoftKey = 3;
                isDialogOpen = false;
                showDialogFromTable(raceStake, 24 + 112, true, false);
                break;

            case 15:
                isExtraLineAllowed = true;
                playSound(21, 1, 1);
                hubLeftSoftKey = 2;
                hubRightSoftKey = 3;

                if (recoveryRate <= 2000 && playerMoney > 2 * weeklyCost)
                    statusMsg = labels[81];
                else {
                    statusMsg = labels[147];
                    statusMsg = replaceParam(statusMsg, new StringBuffer().append(weeksLeft).toString(), 1);
                    statusMsg = replaceParam(statusMsg, new StringBuffer().append(formatWithCommas(weeklyCost)).toString(), 2);
                    // Only 80% of gold counts toward covering the cost. For example, 1000 gold
                    // covers 800.
                    if (playerMoney + weeklyBonus * 80 / 100 - weeklyCost < 0)
                        statusMsg = replaceParam(statusMsg, labels[146], 3);
                    else
                        statusMsg = replaceParam(statusMsg, "", 3);
                }
                showDialog(statusMsg, false);
                break;

            case 16:
                isHubMusicPending = false;
                // Sound playing behavior differentiation.
                if (moneyChange() < 5000) playSound(23, 1, 1);
                else if (moneyChange() < 10000) playSound(24, 1, 1);
                else playSound(25, 1, 1);
                sequenceGame = 0;
                saveGame();
                hubLeftSoftKey = 18;
                hubRightSoftKey = -1;
                statusMsg = labels[148];
                statusMsg = replaceParam(statusMsg, new StringBuffer().append(weeksLeft).toString(), 1);
                if (weeklyBonus < 1) statusMsg = replaceParam(statusMsg, "", 2);
                else {
                    String bonusStr = replaceParam(labels[149], new StringBuffer().append(formatWithCommas(weeklyBonus)).toString(), 1);
                    statusMsg = replaceParam(statusMsg, bonusStr, 2);
                }
                statusMsg = replaceParam(statusMsg, new StringBuffer().append(formatWithCommas(weeklyCost)).toString(), 3);
                int profit = moneyChange();
                if (profit < 0)
                    statusMsg = replaceParam(statusMsg, labels[45], 5);
                else
                    statusMsg = replaceParam(statusMsg, labels[44], 5);
                statusMsg = replaceParam(statusMsg, new StringBuffer().append(formatWithCommas(profit)).toString(), 4);
                // After a rest or a rank change there is a one-in-three chance of adding one of five extra
                // lines, strings 40..44.
                if (isExtraLineAllowed && (nextRandomNonNegative() % 3 == 0)) {
                    int extraLine = nextRandomNonNegative() % 5;
                    statusMsg = replaceParam(statusMsg, labels[40 + extraLine], 6);
                } else
                    statusMsg = replaceParam(statusMsg, "", 6);
                // The flag is cleared so the extra line can only follow the next rest or rank change.
                isExtraLineAllowed = false;
                showDialog(statusMsg, false);

                if (!musicSuppressed) {
                    stopAllSounds();
                    if (moneyChange() < 5000) playSound(30, 200, 0);
                    else playSound(29, 200, 0);
                }
                break;

            case 17:
                levelAnimationStart = -2000;
                hubLeftSoftKey = 18;
                hubRightSoftKey = -1;
                if (rankTrend == 1) {
                    statusMsg = labels[46];
                } else if (rankTrend == -1) {
                    statusMsg = labels[47];
                }
                // Levels 0..99 map to texts 21..25 by steps of 20. Anything above 99 uses the last
                // one.
                int ratingBand = playerRating > 99 ? 4 : playerRating / 20;
                statusMsg = replaceParam(statusMsg, labels[21 + ratingBand], 1);
                showDialog(statusMsg, false);
                break;
        }
        // End switch.

        clearKeys();
    }

    /**
     * Update/draw: used to continuously draw screen/dialog/button elements
     * during certain phase.
     */
    private static void drawScreenState(int state) {
        switch (state) {
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                drawStatsPanel();
                break;
            default:
                break;
        }

        if (isDialogOpen) {
            updatePanelSlide();
            if (isLevelAnimationDone) drawDialog();
        }

        if (smoothedClock < levelAnimationStart + 2000) {
            int ratingBand = playerRating / 20;
            // The band is playerRating / 20, capped at 4. It drops by one in the first five levels
            // of a band. For example, 43 gives 2, then 1 because 43 % 20 = 3.
            if (ratingBand > 4) ratingBand = 4;
            else if (ratingBand > 0 && playerRating % 20 < 5)
                ratingBand--;
            // The frame cycles through 16, 17 and 18, changing every 200/3 ms of elapsed time.
            // Each level band moves the drawing 9 pixels down.
            drawFrame(16 + 30 * (smoothedClock - levelAnimationStart) / 2000 % 3, 70 + 9 * ratingBand, 4, 3, 0);
        } else if (!isLevelAnimationDone) isLevelAnimationDone = true;

        // Soft keys are drawn only when no queued dialog continues.
        if (!continueQueuedDialog())
            drawSoftKeys(hubLeftSoftKey, hubRightSoftKey);
    }

    /**
     * Update/draw: used to listen for key.
     */
    private static void handleKey(int key, int state) {
        // While a dialog is open it handles the key first.
        if (isDialogOpen) {
            handleKeyInput(key);
            // The open dialog takes the key first. Only these two key masks are kept from reaching
            // the state handling below.
            if (!keyMatches(key, 131074) && !keyMatches(key, 131072)) {
                // do nothing
            } else return;
        } else
            musicSuppressed = false;

        switch (state) {
            case 11:
                if (isDialogOpen) {
                    if (!isDialogDone())
                        return; // No input is allowed until the dialog is closed.
                    int stake;
                    if (singleGame > 0) {
                        stopAllSounds();
                        switchMiniGame(singleGame);
                        startRequested = true;
                        return;
                    } else if (sequenceGame > 0 && sequenceGame < 5) {
                        stopAllSounds();
                        stake = (playerRating - 1) / 20;
                        // The stake is 10000 per 20-level band plus a base 10000, with a jitter of
                        // -5000..+4990 in steps of 10. For example, playerRating 45 gives band 2,
                        // so 25000..34990.
                        stake = 10000 + stake * 10000 + (nextRandomNonNegative() % (500 + 500) - 500) * 10;
                        raceStake = stake;
                        inSequence = true;
                        startSequence();
                        startRequested = true;
                        return;
                    } else if (randomSeriesGame > 0 && randomSeriesRound < 1 + randomSeriesLength) {
                        stopAllSounds();
                        stake = (playerRating - 1) / 20;
                        stake = 10000 + stake * 10000 + (nextRandomNonNegative() % (500 + 500) - 500) * 10;
                        raceStake = stake;
                        inRandomSeries = true;
                        startRandomSeries();
                        startRequested = true;
                        return;
                    }
                    popScreen();
                    pushScreen(11);
                    return;
                } else if (keyMatches(key, 262152)) {
                    playSound(20, 1, 1);
                    if (listRows[selectedRow] == 88) {
                        pushScreen(12);
                    } else if (listRows[selectedRow] == 90) {
                        switchMiniGame(5);
                        popScreen();
                        startRequested = true;
                        stopAllSounds();
                        playSound(20, 1, 1);
                        return;
                    } else if (listRows[selectedRow] == 89) {
                        // This choice is refused once energy exceeds 70.
                        if (energy > 70) {
                            hubLeftSoftKey = 18;
                            hubRightSoftKey = -1;
                            showDialog(labels[53], false);
                            return;
                        }
                        popScreen();
                        pushScreen(15);
                        return;
                    }
                } else if (keyMatches(key, 43)) {
                    popScreen();
                    leaveHub();
                    return;
                }
                handleNavigation(key);
                break;

            case 12:
                if (isDialogOpen) {
                    if (!isDialogDone())
                        return; // No input is allowed until the dialog is closed.
                    popScreen();
                    pushScreen(12);
                } else if (keyMatches(key, 262152)) {
                    // Energy cost: 10 by default, 40 for menu entry 104, or 10 per randomSeriesLength for
                    // items 105..109.
                    int itemCost = 10;
                    if (listRows[selectedRow] == 104)
                        itemCost = 10 + 30;
                    else if (weekJobs[selectedRow] >= 105 && weekJobs[selectedRow] <= 109) {
                        itemCost = 10 * randomSeriesLength;
                    }
                    if (energy < itemCost) {
                        playSound(22, 1, 1);
                        hubLeftSoftKey = 18;
                        hubRightSoftKey = -1;
                        showDialogById(76, false, false);
                    } else {
                        playSound(20, 1, 1);
                        // randomSeriesLength is itemId - 105, raised to at least 2, else plus one. So 105
                        // and 106 give 2, 107 gives 3, and 109 gives 5. Lower ids also end at 2.
                        randomSeriesLength = weekJobs[selectedRow] - 105;
                        if (randomSeriesLength < 2) randomSeriesLength = 2;
                        else randomSeriesLength++;
                        itemCost = 1;
                        // Weeks needed: 1 by default, 4 for entry 104, or randomSeriesLength for items
                        // 105..109.
                        if (listRows[selectedRow] == 104)
                            itemCost = 1 + 3;
                        else if (weekJobs[selectedRow] >= 105 && weekJobs[selectedRow] <= 109) {
                            itemCost = randomSeriesLength;
                        }
                        if (weeksLeft < itemCost) {
                            hubLeftSoftKey = 18;
                            hubRightSoftKey = -1;
                            showDialog(labels[29], false);
                        } else
                            pushScreen(13);
                    }
                } else if (keyMatches(key, 43)) {
                    playSound(16, 1, 1);
                    popScreen();
                } else
                    handleNavigation(key);
                break;

            case 13:
                if (keyMatches(key, 262152)) {
                    if (!isDialogDone())
                        return; // No input until the dialog is closed.
                    useItem();
                } else if (keyMatches(key, 43)) {
                    if (!isDialogDone())
                        return; // No input until the dialog is closed.
                    playSound(16, 1, 1);
                    popScreen();
                }
                break;

            case 14:
                if (keyMatches(key, 262152)) {
                    if (!isDialogDone())
                        return; // No input until the dialog is closed.
                    useItem();
                } else if (keyMatches(key, 43)) {
                    if (!isDialogDone())
                        return; // No input until the dialog is closed.
                    popScreen();
                }
                break;

            case 15:
                if (keyMatches(key, 262152)) {
                    if (!isDialogDone())
                        return; // No input is allowed until the dialog is closed.
                    endWeek();
                    musicSuppressed = true;
                    popScreen();
                    pushScreen(16);
                } else if (keyMatches(key, 43)) {
                    if (!isDialogDone())
                        return; // No input until the dialog is closed.
                    popScreen();
                    pushScreen(11);
                }
                break;

            case 16:
                // The first key after the animation only re-enables input and is otherwise
                // ignored.
                if (!isLevelAnimationDone) {
                    isLevelAnimationDone = true;
                    return;
                }
                // End-of-turn checks run in a fixed priority order, one per key press. Each one
                // waits for the current dialog to finish before it shows the next.
                if (keyMatches(key, 262152) || keyMatches(key, 43)) {
                    if (inCareerEnd) {
                        // Page through the dialog first.
                        if (pageStartLine < scrollPositionCount - 1) {
                            closeDialog();
                            return;
                        }
                        shortTable[324] = 2;
                        // Weeks remaining with no high score rank goes straight back to the menu.
                        if (weeksLeft >= 1 && highScoreRank <= -1) {
                            if (!isDialogDone())
                                return; // No input is allowed until the dialog is closed.
                            weeksLeft = 0;
                            saveGame();
                            startRequested = true;
                            requestQuit();
                        } else if (isBonusRoundPending) {
                            initBonusRound();
                            isBonusRoundPending = false;
                        } else {
                            if (!isDialogDone())
                                return; // No input until the dialog is closed.
                            endBonusRound();
                            String statusMsg = highScoreRank == (-1) ? labels[78] : labels[77];
                            // The final figure is always propertyValue + playerMoney + weeklyCost, the
                            // same sum used for ranking and insertion.
                            statusMsg = replaceParam(statusMsg, formatWithCommas(propertyValue + playerMoney + weeklyCost), 1);
                            showDialog(statusMsg, false);
                            inCareerEnd = false;
                        }
                    } else if (highScoreRank != (-2)) { // There is a high score and needs an entry.
                        if (!isDialogDone())
                            return; // No input is allowed until the dialog is closed.
                        if (highScoreRank > -1) {
                            String statusMsg = editText(labels[48], "", 18, 10);
                            insertScore(0, statusMsg, propertyValue + playerMoney + weeklyCost, 0, 0, null);
                        }
                        highScoreRank = -2;
                        weeksLeft = 0;
                        saveGame();
                        startRequested = true;
                        requestQuit();
                    } else if (weeksLeft < 1 || playerMoney < 0) {
                        if (!isDialogDone())
                            return; // No input until the dialog is closed.
                        if (weeksLeft > 0) {
                            playerMoney = 0;
                            showDialog(labels[50], false);
                        } else
                            showDialog(labels[51], false);
                        isBonusRoundPending = true;
                        inCareerEnd = true;
                        shortTable[327] = 0;
                        // highScoreRank -2 means no entry is pending. The rank found here decides
                        // later whether a name entry is inserted.
                        highScoreRank = findScoreRank(0, propertyValue + playerMoney + weeklyCost);
                    } else if (energy < 10 && !lowEnergyWarningShown) {
                        if (!isDialogDone())
                            return; // No input until the dialog is closed.
                        showDialogById(74, false, false);
                        lowEnergyWarningShown = true;
                    } else if (playerMoney < 5000 * 4 && !lowMoneyWarningShown) {
                        if (!isDialogDone())
                            return; // No input until the dialog is closed.
                        showDialogById(75, false, false);
                        lowMoneyWarningShown = true;
                    } else if (hasMilestoneMessage) {
                        hasMilestoneMessage = false;
                        if (!isDialogDone())
                            return; // No input until the dialog is closed.
                        showDialog(labels[59], false);
                    } else if (weeksSinceGrade >= 8 + 4) {
                        if (!isDialogDone())
                            return; // No input until the dialog is closed.
                        weeksSinceGrade = 0;
                        propertyGrade = incomeRating;
                        showDialog(replaceParam(labels[60], labels[54 + propertyGrade], 1), false);
                    } else {
                        if (!isDialogDone())
                            return; // No input until the dialog is closed.
                        lowEnergyWarningShown = lowMoneyWarningShown = false;
                        popScreen();
                        pushScreen(11);
                    }
                } // End if input key.
                break;

            case 17: // dialog finished, turn to state 16
                if (keyMatches(key, 262152)) {
                    if (!isDialogDone())
                        return; // No input until the dialog is closed.
                    // This starts the 2-second level animation in state 16. Input stays off until
                    // it ends or a key is pressed.
                    levelAnimationStart = smoothedClock;
                    isLevelAnimationDone = false;
                    popScreen();
                    pushScreen(16);
                }
                break;
            default:
                break;
        } // End switch.

        clearKeys();
    }

    /**
     * Ends the current game and goes back to the menu.
     */
    private static void leaveHub() {
        stopAllSounds();
        playSound(27, 200, 0);
        shortTable[324] = 0;
        isDialogOpen = false;
        // Setting 2 makes the next entry to state 11 show the turn summary.
        pendingHubMessage = 2;
        saveGame();
        clearRowData();
        requestQuit();
        startRequested = true;
    }

    /**
     * Uses the selected item.
     */
    private static void useItem() {
        if (listRows[selectedRow] == 103 && screenStack[screenStackTop] != 14) {
            // Item 103 off tile type 14 first goes to state 14 with a message picked by its paired
            // value minus 110.
            rivalImage = 53 + (weekJobs[selectedRow + 6] - 110);
            popScreen();
            pushScreen(14);
            return;
        }
        stopAllSounds();
        if (screenStack[screenStackTop] != 14) {
            if (listRows[selectedRow] == 104) {
                inSequence = true;
                startSequence();
                shortTable[405] = 71;
            } else
                inSequence = false;
            if (weekJobs[selectedRow] >= 105 && weekJobs[selectedRow] <= 109) {
                inRandomSeries = true;
                startRandomSeries();
                shortTable[405] = 69;
            } else
                inRandomSeries = false;
        }
        if (!inSequence && !inRandomSeries) {
            shortTable[405] = 70;
            if (screenStack[screenStackTop] != 14) {
                // The effect number is id - 99, so 102 gives 3. The paired slot is cleared so the
                // item is used only once.
                singleGame = (weekJobs[selectedRow] - 100) + 1;
                switchMiniGame(singleGame);
                weekJobs[selectedRow + 6] = 0;
            } else {
                // On tile type 14, effect 4 is always used, whatever was selected.
                singleGame = 4;
                switchMiniGame(4);
            }
        }
        // The round cost is charged on every path that gets this far. The item 103 path returns
        // before the charge.
        advanceWeek();
        startRequested = true;
    }

    /**
     * Builds the high score list text.
     */
    private static String buildHighScoreText(int section) {
        byte amount = 0;
        switch (section) {
            case 18:
                amount = 10;
                StringBuffer text = new StringBuffer();
                loadRecords(0);
                // This requires at least 10 names and scores to be loaded. Each entry takes two
                // lines: rank and name, then the score.
                for (int i = 0; i < amount; i++) {
                    // First row: rank and name.
                    text.append('\u0018');
                    text.append('\u0014');
                    text.append('\u001b');
                    text.append(1);
                    text.append(':');
                    text.append('\u001a');
                    text.append(i + 1);
                    text.append(". ");
                    text.append(highScoreStrings[i]);
                    text.append('\n');
                    // Second row: the score.
                    text.append('\u0015');
                    text.append('\u001b');
                    text.append(2);
                    text.append(':');
                    text.append("$ ");
                    text.append(formatWithCommas(highScores[i]));
                    text.append('\u0018');
                    text.append('\n');
                } // End for each line.
                return text.toString();
        }
        // Only section 18 builds text. Any other section gives an empty string.
        return "";
    }

    /**
     * Draws the name entry screen.
     */
    private static void drawNameEntry() {
        drawMainMenu();
        drawSoftKeys(18, -1);
        graphics.setColor(14606079);
        drawText(0, labels[48], 7, 80, 20);
        graphics.setColor(5724155);
        drawText(0, labels[49], 7, 95, 20);
        graphics.setColor(7533);
        graphics.fillRect(7, 110, 161, 15);
        graphics.setColor(5724155);
        graphics.drawRect(7, 110, 161, 15);
        graphics.setColor(14606079);
        // The trailing underscore after the typed name works as a cursor.
        drawText(0, new StringBuffer().append(playerName).append('_').toString(), 9, 113, 20);
    }

    /** Default high-score money for the given rank, 0 being the best. */
    private static int getDefaultScore(int index) {
        switch (index) {
            case 0:
                return 1800000;
            case 1:
                return 1400000;
            case 2:
                return 1000000;
            case 3:
                return 800000;
            case 4:
                return 600000;
            case 5:
                return 400000;
            case 6:
                return 300000;
            case 7:
                return 250000;
            case 8:
                return 180000;
            // Any index outside 0..8, negative included, gets the lowest score.
            default:
                return 100000;
        }
    }

    private static int getDefaultMode() {
        return 0;
    }

    private static String getDefaultName(int labelIndex) {
        // Labels come from strings 30 onward.
        return labels[30 + labelIndex];
    }

    private static void initParticles() {
        particleCount = 0;
        // This allocates eight blocks of 100. initWaves only resets the count and reuses this
        // array.
        particleData = new int[800];
    }

    private static void updateParticles() {
        int timeStep, x, y;
        timeStep = x = y = 0;
        timeStep = deltaTime;
        // The step is capped at 150 so one long frame cannot throw particles far off course or
        // make them jump.
        if (timeStep > 150) timeStep = 150;
        for (int i = 0; i < particleCount; i++) {
            // Particles use eight 100-int blocks: x, y, vx, vy, ax, ay, frame, birth time.
            // Acceleration is scaled by timeStep and then shifted right by 8.
            particleData[i + 200] += (particleData[i + 400] * timeStep) >> 8; // Vx += Ax.
            particleData[i + 300] += (particleData[i + 500] * timeStep) >> 8; // Vy += Ay.
            particleData[i] += particleData[i + 200] * timeStep; // x += Vx.
            particleData[i + 100] += particleData[i + 300] * timeStep; // y += Vy.

            // Recycle of overdue particles.
            if (particleData[i + 700] + 600 < playTime) {
                removeParticle(i);
                // removeParticle moves the last particle into slot i, so i is stepped back to
                // process that moved particle too.
                i--;
            } else {
                // invisible particle recycling.
                x = particleData[i] >> 16;
                y = particleData[i + 100] >> 16;
                // Positions are 16.16 fixed point, so shifting right by 16 gives pixels. Anything
                // outside 0..176 by 0..208 is dropped.
                if (x < 0 || x > 176 || y < 0 || y > 208) {
                    removeParticle(i);
                    i--;
                }
            }
        } // End for each particle.
    }

    private static void removeParticle(int i) {
        // Removal swaps the last particle into slot i across all eight blocks. This keeps the list
        // packed but does not keep its order.
        particleCount--;
        for (int j = 0; j < 8; j++)
            particleData[i + j * 100] = particleData[particleCount + j * 100];
    }

    private static void drawParticles() {
        for (int i = 0; i < particleCount; i++)
            drawFrame(particleData[i + 600], particleData[i] >> 16, particleData[i + 100] >> 16, 3, 0);
    }

    private static void addParticle(int x, int y, int dx, int dy, int ddx, int ddy, int frame) {
        // The store holds at most 100 particles. New ones are silently dropped when it is full.
        if (particleCount == 100) return;
        // Coordinates are stored as 16.16 fixed point. Velocity and acceleration are stored
        // exactly as passed.
        particleData[particleCount] = x << 16;
        particleData[particleCount + 100] = y << 16;
        particleData[particleCount + 200] = dx;
        particleData[particleCount + 300] = dy;
        particleData[particleCount + 400] = ddx;
        particleData[particleCount + 500] = ddy;
        particleData[particleCount + 600] = frame;
        particleData[particleCount + 700] = playTime;
        particleCount++;
    }

    private static void initWaves() {
        loadFrame(2);
        highlightColumn = 0;
        highlightStep = 1;
        shakeStrength = 0;
        barRefreshTime = playTime;
        // There are 24 offsets, six groups of four. jitterWaves changes only the first 12.
        heights = new int[6 * 4];
        penaltyPoints = 0;
        dealCount = 0;
        lastFailTime = -300;
        lastSolveTime = -300;
        // Old particles are discarded by resetting the count. The array is kept.
        particleCount = 0;
    } // End define initWaves.

    /** Adds random jitter to the wave offsets; level 0 starts a shake instead. */
    private static void jitterWaves(int level) {
        if (level == 0) {
            setShake(true);
            return;
        }
        for (int i = 0; i < 4 * 3; i++)
            heights[i] += nextRandomNonNegative() % (5 - level);
    }

    /** Sets the shake strength. */
    private static void setShake(boolean inited) {
        if (inited) {
            shakeStrength = 1;
            return;
        }
        // Without inited, the strength is a 24th of the play height. For example, 192 gives 8.
        shakeStrength = getPlayHeight() / 8 / 3;
    }


   /**
    * Band colour blended toward tint by fade. fade falls from 256 to 0 over 300 ms after a solve
    * (lastSolveTime), or after a failure (lastFailTime) with a red tint. The solve wins when both are
    * recent. At 150 ms fade is 256 - (150<<8)/300 = 128.
    */
   private static int getBarColor(int band, int shade) {
      int fade = 0;
      int tint = 14540253; // 0xDDDDDD
      if ((playTime - lastSolveTime) < 300) {
         fade = 256 - ((playTime - lastSolveTime) << 8) / 300;
      } else if ((playTime - lastFailTime) < 300) {
         fade = 256 - ((playTime - lastFailTime) << 8) / 300;
         tint = 14483456; // 0xDD0000
      }

      // Grey palette while fallSpeed is below 200 outside memorizing. shade 1..3 multiplies the base,
      // and 0x555555 * 3 = 0xFFFFFF.
      if (fallSpeed < 200 && !isMemorizing) {
         switch (band) {
            case 0:
               return blendColors(1842204 * shade, tint, fade);
            case 1:
               return blendColors(2434341 * shade, tint, fade);
            case 2:
               return blendColors(3881787 * shade, tint, fade);
            case 3:
               return blendColors(5592405 * shade, tint, fade);
         }
      } else switch (band) {
         case 0:
            return blendColors(21807 * shade, tint, fade);
         case 1:
            return blendColors(1003327 * shade, tint, fade);
         case 2:
            return blendColors(2047829 * shade, tint, fade);
         case 3:
            return blendColors(5578511 * shade, tint, fade);
      }

      return 0;
   }

   /**
    * heights holds 24 ints. Entries 0..11 are bar heights in 8-px steps. Entries 12..23 are a
    * jitter of -1..1, redrawn every 100 ms and added on alternate 100 ms slices.
    */
   private static void drawBars() {
      if (playTime - barRefreshTime > 100) {
         for (int k = 0; k < 12; ++k) {
            heights[k + 12] = (nextRandomNonNegative() % 3) - 1;
         }
         barRefreshTime = playTime;
         // Bars sink by 1..3 per refresh but not below two thirds of shakeStrength (9 gives a
         // floor of 6). It is cleared once no bar is above it.
         if (shakeStrength != 0) {
            boolean allLow = true;
            for (int k = 0; k < 12; ++k) {
               heights[k] -= (nextRandomNonNegative() % 3) + 1;
               if (heights[k] < shakeStrength - (shakeStrength / 3)) {
                  heights[k] = shakeStrength - (shakeStrength / 3);
               }

               if (heights[k] > shakeStrength) {
                  allLow = false;
               }
            }

            if (allLow) {
               shakeStrength = 0;
            }
         }

         // After time is up bars drain with no floor, and a height of zero or less draws nothing.
         if (isTimeUp()) {
            for (int k = 0; k < 12; ++k) {
               heights[k] -= (nextRandomNonNegative() % 3) + 1;
            }
         }
      }

      // When the refresh above just ran, barRefreshTime equals playTime, so the highlight only
      // moves in calls 76..100 ms after a refresh. highlightColumn reaches 13 or -1 before reversing.
      if (playTime - barRefreshTime > 75) {
         highlightColumn += highlightStep;
         if (highlightColumn > 12 || highlightColumn < 0) {
            highlightStep = -highlightStep;
         }
      }

      // unit is 192/8/4 = 6. Each higher band repaints from the top, so h = 14 gives a 112 px
      // base, 64 px of band 1 and 16 px of band 2. Columns sit at x = 22 + 11*col and are 9 px
      // wide.
      int unit = (getPlayHeight() / 8 / 4);
      int twoUnit = unit * 2;
      int threeUnit = unit * 3;
      int playHeight = getPlayHeight();
      for (int col = 0; col < 12; ++col) {
         int shade;
         if (col == highlightColumn) {
            shade = 3;
         } else if (col != highlightColumn - 1 && col != highlightColumn + 1) {
            shade = 1;
         } else {
            shade = 2;
         }

         int h = heights[col];
         if (playTime / 100 % 2 == 1) {
            h += heights[col + 12];
         }

         graphics.setColor(getBarColor(0, shade));
         graphics.fillRect((col * 11) + 18 + 4, playHeight - h * 8, 9, h * 8);
         if (h > unit) {
            graphics.setColor(getBarColor(1, shade));
            graphics.fillRect((col * 11) + 18 + 4, playHeight - h * 8, 9, (h - unit) * 8);
         }

         if (h > twoUnit) {
            graphics.setColor(getBarColor(2, shade));
            graphics.fillRect((col * 11) + 18 + 4, playHeight - h * 8, 9, (h - twoUnit) * 8);
         }

         if (h > threeUnit) {
            graphics.setColor(getBarColor(3, shade));
            graphics.fillRect((col * 11) + 18 + 4, playHeight - h * 8, 9, (h - threeUnit) * 8);
         }
      }

   }

   /**
    * barSize is the elapsed round time in pixels: at playerRating 0, 15 s of 30 s gives 96 of 192. Before
    * markStart it is negative, so every row uses frame 113.
    */
   private static void drawScene() {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 208);
      int playHeight = getPlayHeight();
      int barSize = playHeight * (playTime - sortRoundStartTime) / (30000 + playerRating * 300);

      drawBars();

      graphics.setColor(1252356);

      int offset = 0;
      // For 300 ms after a failure the right column shakes by -2, 0 or 2 px per row.
      if (playTime - lastFailTime < 300) {
         offset = 2;
      }

      for (int y = 0; y < playHeight; y += 8) {
         graphics.drawLine(18, y, 158, y);
         drawFrame(91, 18, y, 20, 0);
         drawFrame(91, 158, y, 24, 4);
         if (y >= barSize) {
            drawFrame(113, 176 - offset * ((nextRandomNonNegative() % 3) - 1), y, 24, 0);
         } else {
            drawFrame(112, 176 - offset * ((nextRandomNonNegative() % 3) - 1), y, 24, 0);
         }

         drawFrame(90, 0, y, 20, 0);
      }

      graphics.setColor(6160);
      graphics.drawLine(0, playHeight, 176, playHeight);
      graphics.setColor(538665);
      graphics.drawLine(0, playHeight + 1, 176, playHeight + 1);
      drawFrame(108, 176, 208, 40, 0);
      if (playTime - lastSolveTime < 300) {
         drawBorder(solveTier);
      }

   }

   /**
    * Tiers 1..4 each have a colour. Any other tier draws no border.
    */
   private static void drawBorder(int tier) {
      switch(tier) {
         case 1:
            graphics.setColor(7470834);
            break;
         case 2:
            graphics.setColor(15793920);
            break;
         case 3:
            graphics.setColor(13684699);
            break;
         case 4:
            graphics.setColor(10589939);
            break;
         default:
            return;
      }

      graphics.drawRect(0, 0, 175, 207);
   }

   /**
    * A height of 0 collapses every layout scaled by it.
    */
   private static int getPlayHeight() {
      if (keyLong != hashString(stringTable[13]) - timeBase) {
         return 0;
      } else {
         return 192;
      }
   }

   /**
    * The row of cellCount 24-px cells is centred on x = 88; 3 cells start at 52. The cursor sits
    * between the two cells a swap exchanges.
    */
   private static void drawCursor(int y) {
      if (isDialogOpen) {
         return;
      }
      drawFrame(92, (88 - ((24 * cellCount) >> 1)) + (cursorCell + 1) * 24, 12 + y, 3, 0);
   }

   /**
    * Deals a puzzle. cellCount is 3 + playerRating/40 cells (3 below playerRating 40, 5 from playerRating 80), and
    * the arrays hold only 5, so playerRating must stay below 120. Values lie in 0..6, and playerRating/30 must
    * stay at most 5 or the modulo divisor reaches zero. targetOrder keeps the dealt values and
    * currentOrder gets scrambled.
    */
   private static void shuffleOrder() {
      // When the check fails, the previous puzzle and all counters stay as they are.
      if (maskInt != hashString(stringTable[2]) - timeBase) {
         return;
      }
      cellCount = 3 + playerRating / 40;
      movesUsed = 0;
      int base = nextRandomNonNegative() % (8 - (2 + playerRating / 30));
      for (int k = 0; k < cellCount; ++k) {
         currentOrder[k] = nextRandomNonNegative() % (2 + playerRating / 30) + base;
         targetOrder[k] = currentOrder[k];
      }

      moveBudget = nextRandomNonNegative() % cellCount + 1;
      // start is 0..cellCount-2 so that start+1 stays in range. The wrap below keeps it there.
      int start = nextRandomNonNegative() % (cellCount - 1);
      int skippedSwaps = 0;
      // Equal neighbours are not swapped but are counted in skippedSwaps. After the subtraction,
      // moveBudget is the number of swaps actually applied, which is the move budget updateRound
      // enforces.
      for (int s = 0; s < moveBudget; ++s) {
         if (currentOrder[start] != currentOrder[start + 1]) {
            int tmp = currentOrder[start];
            currentOrder[start] = currentOrder[start + 1];
            currentOrder[start + 1] = tmp;
            ++start;
         } else {
            ++skippedSwaps;
         }

         if (start > (cellCount - 2)) {
            start = 0;
         }
      }

      moveBudget -= skippedSwaps;
      // Deals again when every swap met equal neighbours. With at least 2 possible values a later
      // draw differs, so the recursion ends, but how deep it goes is random.
      if (moveBudget == 0) {
         shuffleOrder();
         return;
      }

      // dealCount counts deals and is the divisor of the rating in finishSortGame and
      // finishChecking.
      ++dealCount;
      // A swap touches cursorCell + 1, so the cursor must stay within 0..cellCount-2.
      if (cursorCell < 0) {
         cursorCell = 0;
      } else if (cursorCell > cellCount - 2) {
         cursorCell = cellCount - 2;
      }

   }

   private static boolean isOrderSorted() {
      boolean sorted = true;
      for (int k = 0; k < cellCount; ++k) {
         if (targetOrder[k] != currentOrder[k]) {
            sorted = false;
         }
      }

      return sorted;
   }

   /**
    * The swap is already applied when the animation starts. During 256 ms the cells at animIndex
    * and animIndex+1 each draw their new value sliding 24 px from its old slot. Targets use frames
    * 81+ for 150 ms after a solve, otherwise 67+.
    */
   private static void drawSequence(int rowY, int movingY) {
      if (isDialogOpen) {
         return;
      }
      int refY = getPlayHeight() - 12;
      for (int k = 0; k < cellCount; ++k) {
         if (playTime - lastSolveTime < 150) {
            drawFrame(81 + targetOrder[k], (88 - ((24 * cellCount) >> 1)) + k * 24, refY, 0, 0);
         } else {
            drawFrame(67 + targetOrder[k], (88 - ((24 * cellCount) >> 1)) + k * 24, refY, 0, 0);
         }

         if (animStartTime == 0) {
            drawFrame(67 + currentOrder[k], (88 - ((24 * cellCount) >> 1)) + k * 24, rowY, 0, 0);
         } else if (k == animIndex && movesUsed != 0) {
            drawFrame(67 + currentOrder[k + 1], (88 - ((24 * cellCount) >> 1)) + k * 24 + (24 * (playTime - animStartTime)) / 256, movingY, 0, 0);
         } else if (k == animIndex + 1 && movesUsed != 0) {
            drawFrame(67 + currentOrder[k - 1], (88 - ((24 * cellCount) >> 1)) + k * 24 - (24 * (playTime - animStartTime)) / 256, movingY, 0, 0);
         } else {
            drawFrame(67 + currentOrder[k], (88 - ((24 * cellCount) >> 1)) + k * 24, movingY, 0, 0);
         }
      }

   }

   private static void releaseBars() {
      if (markInt != hashString(stringTable[18]) - timeBase) {
         return;
      }
      unloadFrame(2);
      heights = null;
   }

   /**
    * A sortRoundStartTime of 9999999 marks the timer as not started and keeps isTimeUp false until
    * markStart.
    */
   private static void initSortGame() {
      initWaves();
      isMemorizing = true;
      isSolved = false;
      solveStreak = 0;
      cursorCell = 0;
      animStartTime = 0;
      solveTimerStart = 0;
      sortRoundStartTime = 9999999;
      memorizeReward = 0;
      solveTier = 0;
      targetOrder = new int[5];
      currentOrder = new int[5];
      shuffleOrder();
   }

   private static void markStart() {
      solveTimerStart = playTime;
      sortRoundStartTime = playTime;
   }

   private static void updateRound() {
      if (countdownStart == -1 && sortRoundStartTime == 9999999) {
         markStart();
      }
      updateParticles();
      if (isTimeUp() && isMemorizing) {
         finishSortGame();
         return;
      }

      // After each 256 ms animation, a solve deals a new puzzle. Otherwise, once movesUsed reaches
      // moveBudget the budget is spent and the attempt fails.
      if (playTime - animStartTime >= 256) {
         animStartTime = 0;
         // Clears the solve flag after the animation that follows a fresh deal, so each solve
         // deals only once.
         if (movesUsed == 0) {
            isSolved = false;
         }

         if (isSolved) {
            lastSolveTime = playTime;
            shuffleOrder();
            startAnim();
            return;
         }

         if (movesUsed == moveBudget && !isSolved) {
            handleFail();
         }
      }

   }

   /**
    * The round lasts 30000 + 300*playerRating ms, e.g. 33 s at playerRating 10.
    */
   private static boolean isTimeUp() {
      if (playTime - sortRoundStartTime >= 30000 + playerRating * 300) {
         return true;
      }

      return false;
   }

   /**
    * A failure adds 5 to penaltyPoints, more than the worst solve tier of 4.
    */
   private static void handleFail() {
      playSound(14, 1, 1);
      solveStreak = 0;
      solveTier = 0;
      penaltyPoints += 5;
      shuffleOrder();
      if (isTimeUp()) {
         finishSortGame();
         return;
      }

      lastFailTime = playTime;
      jitterWaves(solveTier);
      startAnim();
   }

   private static void finishSortGame() {
      if (playRewardSounds(memorizeReward)) {
         return;
      }
      animStartTime = 0;
      int pct = 0;
      if (penaltyPoints != 0) {
         // Rating: an average cost of 2 per deal gives (500 - 200)/4 = 75, clamped to 0..100.
         pct = ((500 - ((100 * penaltyPoints) / dealCount)) / 4);
      }

      if (pct < 0) {
         pct = 0;
      } else if (pct > 100) {
         pct = 100;
      }

      leftSoftKey = 18;
      if (inRandomSeries) {
         playerMoney += memorizeReward;
         applyScore(pct);
         showResult(pct, memorizeReward, false, 135);
         return;
      } else if (inSequence) {
         applyScore(pct);
         weeklyBonus += memorizeReward / 4;
         // Label 159..163 covers pct 0..24, 25..49, 50..74, 75..89 and 90 or more.
         showDialog(replaceParam(labels[159 + (pct > 89 ? 4 : pct / 25)], "", 1), false);
         return;
      }

      playerMoney += memorizeReward;
      applyScore(pct);
      showResult(pct, memorizeReward, true, 135);
   }

   /**
    * Tier = 1 + 4*elapsed/(4000*moveBudget), capped at 4. 2 swaps solved in 3 s give 1 + 12000/8000
    * = 2. The tier divides the score, adds to penaltyPoints, and (4 - tier)*4 particles spawn.
    */
   private static void handleSuccess() {
      playSound(13, 1, 1);
      solveStreak++;
      if (moveBudget != 0) {
         solveTier = 1 + 4 * (playTime - solveTimerStart) / (4000 * moveBudget);
      }

      if (solveTier > 4) {
         solveTier = 4;
      }

      solveTimerStart = playTime;
      penaltyPoints += solveTier;
      // Integer math, left to right: 3 cells, streak 1, tier 1 give 100/1*3/5 = 60.
      memorizeReward += solveStreak * ((cellCount - 2) * 200 - 100) / solveTier * cellCount / 5;
      jitterWaves(solveTier);
      int spriteBase = 16;
      if (solveTier == 1) {
         spriteBase = 13;
      }

      for (int k = 0; k < (4 - solveTier) * 4; ++k) {
         addParticle(88, (getPlayHeight() / (moveBudget + 1)) * movesUsed, 0, 0, ((nextRandomNonNegative() % 2 == 0 ? -1 : 1) * 2048 * ((nextRandomNonNegative() % 4) + 1))
               , ((nextRandomNonNegative() % 2 == 0 ? -1 : 1) * 2048 * ((nextRandomNonNegative() % 4) + 1)), spriteBase + k % 3);
      }

   }

   /**
    * Rows are spaced playHeight/(moveBudget+1) apart (48 px for 3 swaps). The active row slides
    * down one row per 256 ms animation.
    */
   private static void drawMemorizeScreen() {
      drawScene();
      int rowHeight = getPlayHeight() / (moveBudget + 1);
      int top = rowHeight - 12;
      for (int k = 0; k < moveBudget; ++k) {
         drawFrame(93, 0, top + rowHeight * k, 20, 0);
         drawNumber(0, 1, k + 1, 6, 5 + top + rowHeight * k, 6);
      }

      drawSequence(rowHeight * (movesUsed + 1) - 12, top + rowHeight * (movesUsed - 1) + rowHeight * (playTime - animStartTime) / 256);
      if (animStartTime != 0) {
         drawCursor(top + rowHeight * (movesUsed - 1) + rowHeight * (playTime - animStartTime) / 256);
      } else {
         drawCursor(top + rowHeight * movesUsed);
      }

      drawParticles();
   }

   private static void handleKey(int keys) {
      if (keyMatches(keys, 131076)) {
         cursorCell--;
      } else if (keyMatches(keys, 131078)) {
         cursorCell++;
      }

      if (cursorCell < 0) {
         cursorCell = 0;
      } else if (cursorCell > cellCount - 2) {
         cursorCell = cellCount - 2;
      }

      if (keyMatches(keys, 131072)) {
         swapCursorItems();
      }
   }

   /**
    * Input is dropped during an animation so animIndex and currentOrder match what drawSequence
    * shows.
    */
   private static void swapCursorItems() {
      if (animStartTime != 0) {
         return;
      }
      playSound(15, 1, 1);
      startAnim();
      ++movesUsed;
      int tmp = currentOrder[cursorCell];
      currentOrder[cursorCell] = currentOrder[cursorCell + 1];
      currentOrder[cursorCell + 1] = tmp;
      // In memorizing mode the solve is scored here. isSolved makes updateRound deal again after
      // the animation, and in checking mode recordRound does the scoring.
      if (isOrderSorted()) {
         if (isMemorizing) {
            handleSuccess();
         }

         isSolved = true;
      }

   }

   /**
    * Each release stops at its own check, leaving the buffers below it allocated.
    */
   private static void releaseOrders() {
      if (seedInt != hashString(stringTable[0]) - timeBase) {
         return;
      }
      releaseBars();
      targetOrder = null;
      currentOrder = null;
   }

   private static void startAnim() {
      animStartTime = playTime;
      animIndex = cursorCell;
   }

   /**
    * initSortGame runs first because several fields it sets are overridden after. Both calls deal,
    * so dealCount starts at two deals. bonusStartTime starts one bonus length back, so no bonus is
    * active at time 0. fallingRows is 30 row positions followed by 30 rows of 5 cells.
    */
   private static void initFallingRowsGame() {
      isBonusReady = false;
      sparklePhase = 0;
      solvedRowCount = 0;
      fallSpeed = 200;
      bonusStartTime = -(3000 + playerRating * 30);
      initSortGame();
      fallingRowsReward = 0;
      pendingPoints = 0;
      isMemorizing = false;
      solveStreak = 1;
      bonusRowY = 0;
      shuffleOrder();
      fallingRows = new int[180];
      for (int k = 0; k < 180; ++k) {
         fallingRows[k] = 0;
      }
   }

   private static void restartTimer() {
      markStart();
   }

   private static void updateCheckRound() {
      if (signInt != hashString(stringTable[16]) - timeBase) {
         return;
      }
      if (countdownStart == -1 && sortRoundStartTime == 9999999) {
         markStart();
      }
      updateRound();
      // fallSpeed 200 is normal speed, 100 is half speed during a bonus, and 10000 is 50x once
      // time is up. Positions are scaled by 5000 + 100*playerRating per pixel.
      if (isTimeUp()) {
         approachFallSpeed(10000);
      } else if (playTime - bonusStartTime < 3000 + playerRating * 30) {
         approachFallSpeed(100);
      } else {
         approachFallSpeed(200);
      }

      int step = (getPlayHeight() - 12) * deltaTime;
      for (int k = 0; k < solvedRowCount + 1; ++k) {
         fallingRows[k] += fallSpeed * step / 200;
         // A row reached the bottom of the play area
         if (fallingRows[k] / (5000 + playerRating * 100) + 12 >= getPlayHeight()) {
            // The live row moves to slot 0. Solved rows at 30+ are kept but hidden once
            // solvedRowCount is 0.
            fallingRows[0] = fallingRows[solvedRowCount];

            for (int slot = 1; slot < 30; ++slot) {
               fallingRows[slot] = 0;
            }

            if (solvedRowCount != 0 || isTimeUp()) {
               settleBonus();
            } else {
               handleTimeoutRound();
            }

            if (isTimeUp() && solvedRowCount == 0) {
               finishChecking();
               return;
            }

            solvedRowCount = 0;
            break;
         }
      }

      if (isSolved) {
         recordRound();
      }

   }

   /**
    * Moves by deltaTime per call without overshooting.
    */
   private static void approachFallSpeed(int target) {
      if (fallSpeed < target) {
         fallSpeed += deltaTime;
         if (fallSpeed > target) {
            fallSpeed = target;
         }

      } else if (fallSpeed > target) {
         fallSpeed -= deltaTime;
         if (fallSpeed < target) {
            fallSpeed = target;
         }
      }

   }

   private static void finishChecking() {
      if (playRewardSounds(fallingRowsReward)) {
         return;
      }

      animStartTime = 0;
      int pct;
      if ((pct = ((500 - ((100 * penaltyPoints) / dealCount)) / 4)) < 0) {
         pct = 0;
      } else if (pct > 100) {
         pct = 100;
      }

      leftSoftKey = 18;
      if (inRandomSeries) {
         playerMoney += fallingRowsReward;
         applyScore(pct);
         showResult(pct, fallingRowsReward, false, 135);
         return;
      } else if (inSequence) {
         weeklyBonus += fallingRowsReward / 4;
         applyScore(pct);
         showDialog(replaceParam(labels[159 + (pct > 89 ? 4 : pct / 25)], "", 1), false);
         return;
      }

      playerMoney += fallingRowsReward;
      applyScore(pct);
      showResult(pct, fallingRowsReward, true, 135);
   }

   /**
    * Rows landing together multiply: 300 pending, 2 rows and 5 cells give 600.
    */
   private static void settleBonus() {
      fallingRowsReward += pendingPoints * solvedRowCount * cellCount / 5;
      pendingPoints = 0;

      if (!isTimeUp()) {
         setShake(false);
      }
   }

   /**
    * Cells are stored at 30 + 5*solvedRowCount before the counter advances. 4 cells at tier 2 add
    * 300/2/2 = 75.
    */
   private static void recordRound() {
      if (moveBudget != 0) {
         solveTier = 1 + 4 * (playTime - solveTimerStart) / (4000 * moveBudget);
      }

      if (solveTier > 4) {
         solveTier = 4;
      }

      solveTimerStart = playTime;
      animStartTime = 0;
      playSound(13, 1, 1);

      // Solved rows are stored from index 30, five slots per row
      for (int k = 0; k < cellCount; ++k) {
         fallingRows[solvedRowCount * 5 + k + 30] = currentOrder[k];
      }

      penaltyPoints += solveTier;
      pendingPoints += solveStreak * ((cellCount - 2) * 200 - 100) / solveTier / solveTier;
      jitterWaves(solveTier);
      ++solvedRowCount;
      shuffleOrder();
      isSolved = false;
      int spriteBase = 16;
      if (solveTier == 1) {
         spriteBase = 13;
      }

      for (int k = 0; k < (4 - solveTier) * 4; ++k) {
         addParticle(88, fallingRows[solvedRowCount - 1] / (5000 + playerRating * 100) + 12, 0, 0, ((nextRandomNonNegative() % 2 == 0 ? -1 : 1) * 2048 * ((nextRandomNonNegative() % 4) + 1))
               , ((nextRandomNonNegative() % 2 == 0 ? -1 : 1) * 2048 * ((nextRandomNonNegative() % 4) + 1)), spriteBase + k % 3);
      }

      // A claimed bonus extends the timer by its own length, 3000 + 30*playerRating ms.
      if (isBonusReady) {
         isBonusReady = false;
         bonusStartTime = playTime;
         bonusRowY = fallingRows[solvedRowCount - 1] / (5000 + playerRating * 100);

         for (int k = 0; k < 20; ++k) {
            addParticle(88, bonusRowY, 4096 * ((nextRandomNonNegative() % 4) + 1), 0, 4096 * ((nextRandomNonNegative() % 4) + 1), 0, 13 + k % 3);
         }

         for (int k = 0; k < 10; ++k) {
            addParticle(44, bonusRowY - 3, 4096 * ((nextRandomNonNegative() % 4) + 1), 0, 4096 * ((nextRandomNonNegative() % 4) + 1), 0, 13 + k % 3);
            addParticle(44, bonusRowY + 3, 4096 * ((nextRandomNonNegative() % 4) + 1), 0, 4096 * ((nextRandomNonNegative() % 4) + 1), 0, 13 + k % 3);
         }

         sortRoundStartTime += 3000 + playerRating * 30;
      }

      // A bonus becomes ready on every 15th deal, never while one runs.
      if (dealCount % 15 == 0 && playTime - bonusStartTime > 3000 + playerRating * 30) {
         isBonusReady = true;
      }

      lastSolveTime = playTime;
   }

   private static void handleTimeoutRound() {
      playSound(14, 1, 1);
      penaltyPoints += 5;
      lastFailTime = playTime;
      jitterWaves(0);
      shuffleOrder();
      fallingRows[0] = 0;
   }

   private static void drawChecking() {
      drawScene();
      int flash = 0;

      // During the first eighth of a bonus, solved rows use frames offset by 7 and the newest gets
      // a marker line.
      if (playTime - bonusStartTime < (3000 + playerRating * 30) / 8) {
         flash = 7;
      }

      for (int k = 0; k < solvedRowCount; ++k) {
         drawFrame(93, 0, fallingRows[k] / (5000 + playerRating * 100), 20, 0);
         drawNumber(0, 1, k + 1, 13, 5 + fallingRows[k] / (5000 + playerRating * 100), 10);

         for (int n = 0; n < cellCount; ++n) {
            drawFrame(flash + 74 + fallingRows[k * 5 + n + 30], (88 - ((24 * cellCount) >> 1)) + n * 24, fallingRows[k] / (5000 + playerRating * 100), 20, 0);
         }

         if (flash != 0 && k == solvedRowCount - 1) {
            for (int n = 0; n < 176; n += 24) {
               drawFrame(88, n, fallingRows[k] / (5000 + playerRating * 100) + 12, 6, 0);
            }
         }
      }

      int rowY = fallingRows[solvedRowCount] / (5000 + playerRating * 100);
      drawSequence(rowY, rowY);
      drawCursor(rowY);
      if (isBonusReady && !isTimeUp()) {
         for (int n = 0; n < cellCount; ++n) {
            for (int layer = 0; layer < 3; ++layer) {
               // The index is masked to 0..511, and +128 shifts the second coordinate by a quarter
               // of that cycle.
               drawFrame(13 + layer, ((12 * sineTable[(n * (512 / cellCount) + layer * 64) + sparklePhase / 2 & 511]) >> 14) + (88 - ((24 * cellCount) >> 1)) + 12 + n * 24, ((12 * sineTable[((n * (512 / cellCount) + layer * 64) + sparklePhase / 2 + 128) & 511]) >> 14) + 12 + fallingRows[solvedRowCount] / (5000 + playerRating * 100), 3, 0);
            }
         }

         sparklePhase += deltaTime;

      } else if (playTime - bonusStartTime < 3000 + playerRating * 30 && solvedRowCount != 0 && !isTimeUp()) {
         drawWipeTransition();
      }

      drawParticles();
   }

   private static void drawWipeTransition() {
      int playHeight = getPlayHeight();
      int wipe = playHeight * (playTime - bonusStartTime) / (3000 + playerRating * 30);

      for (int y = 0; y < playHeight; y += 8) {
         if (y >= wipe) {
            drawFrame(89, 176, y, 24, 0);
         } else {
            drawFrame(112, 176, y, 24, 0);
         }
      }

   }

   /**
    * movesUsed is pinned at 999, so the budget failure in updateRound never matches here, and
    * drawSequence still animates.
    */
   private static void handleInput(int keys) {
      if (isTimeUp()) {
         return;
      }
      handleKey(keys);
      movesUsed = 999;
   }

   private static void releaseRecords() {
      releaseOrders();
      fallingRows = null;
   }


    private static void drawIdleHints()
    {
        // The hints blink on a 500 ms cycle and are drawn only in its second half.
        if(playTime - hintBlinkStart > 500)
            hintBlinkStart = playTime;
        if(playTime - hintBlinkStart > 250)
        {
            drawFrame(97, 49, 158, 24, 0);
            drawFrame(98, 127, 158, 20, 0);
            drawFrame(99, 88, 172, 17, 0);
        }
    }

    private static void drawHintFrame(int lane)
    {
        // integrity check: nothing is drawn unless the digest matches
        if(keyLong != hashString(stringTable[13]) - timeBase)
            return;
        if(playTime - hintBlinkStart > 500)
            hintBlinkStart = playTime;
        // This uses the same 500 ms cycle, drawing only in the second half.
        if(playTime - hintBlinkStart > 250)
            return;
        switch(lane)
        {
        case 0:
            drawFrame(97, 49, 158, 24, 0);
            break;

        case 1:
            drawFrame(99, 88, 172, 17, 0);
            break;

        case 2:
            drawFrame(98, 127, 158, 20, 0);
            break;
        }
    }

    private static void resetRound()
    {
        // Frame set 3 is loaded here and released through resetPhase in releaseResources, so those
        // calls must stay paired.
        loadFrame(3);
        isTopPanelLit = false;
        playerSide = 0;
        rivalSide = 0;
        // Setting the start 300 ms in the past means the 300 ms flash and feedback effects count
        // as already expired from time 0.
        missTime = -300;
        backdropTime = 0;
        bgRgb = 0;
        tapTime = 0;
        hitSide = 0;
        hintBlinkStart = 0;
        goodHitTime = -300;
        particleCount = 0;
    }
    
    private static void drawChoiceFeedback(int feedbackCode)
    {
        // A code of 0 draws nothing and leaves playerSide and rivalSide unchanged.
        if(feedbackCode == 0)
            return;
        switch(hitSide)
        {
        case -1:
            if(playTime - tapTime < 100)
                drawFrame(103, 40, 145, 24, 4);
            else
            if(playTime - tapTime < 200)
                drawFrame(103, 30, 145, 24, 4);
            break;

        case 1:
            if(playTime - tapTime < 100)
                drawFrame(103, 136, 145, 20, 0);
            else
            if(playTime - tapTime < 200)
                drawFrame(103, 146, 145, 20, 0);
            break;

        case -2:
            if(feedbackCode == -1 && playTime - tapTime < 100)
                drawFrame(103, 88 + nextRandomNonNegative() % 5 - 2, 172, 20, 0);
            break;

        case 2:
            if(feedbackCode == 1 && playTime - tapTime < 100)
                drawFrame(103, 88 + nextRandomNonNegative() % 5 - 2, 172, 24, 4);
            break;
        }
        if(playTime - tapTime > 400)
        {
            if(feedbackCode == -1 || playerSide == 2)
                drawFrame(103, 127, 197, 20, 0);
            if(feedbackCode == 1 || playerSide == -2)
                drawFrame(103, 49, 197, 24, 4);
        }
        switch(feedbackCode)
        {
        case -10: 
            drawFrame(103, 127, 197, 20, 0);
            drawFrame(103, 49, 197, 24, 4);
            break;

        case -1:
            drawFrame(103, 49, 158, 24, 4);
            playerSide = feedbackCode;
            break;

        case 1:
            drawFrame(103, 127, 158, 20, 0);
            playerSide = feedbackCode;
            break;

        case 2:
            // The centre frame follows the side last drawn. If playerSide is still 0, nothing
            // is drawn.
            if(playerSide < 0)
            {
                playerSide = -2;
                drawFrame(103, 88, 172, 20, 0);
            } else
            if(playerSide > 0)
            {
                playerSide = 2;
                drawFrame(103, 88, 172, 24, 4);
            }
            break;

        case 4:
            drawFrame(103, 49, 50, 40, 2);
            drawFrame(103, 127, 30, 36, 5);
            rivalSide = feedbackCode;
            break;

        case 3:
            drawFrame(103, 127, 50, 36, 5);
            drawFrame(103, 49, 30, 40, 2);
            rivalSide = feedbackCode;
            break;

        case 5:
            if(rivalSide == 3)
            {
                drawFrame(103, 88, 36, 36, 5);
                drawFrame(103, 49, 30, 40, 2);
            } else
            if(rivalSide == 4)
            {
                drawFrame(103, 88, 36, 40, 2);
                drawFrame(103, 127, 30, 36, 5);
            }
            break;
        }
    }

    private static void drawCardPanel(boolean isLit, boolean isTop)
    {
        int innerColor = 0x2f2b2f;
        int outerColor = 0x837683;
        if(isLit)
            if(playTime - missTime < 300)
            {
                // Shifting by 8 turns the elapsed time into a 0..255 blend over 300 ms. For
                // example, 150 ms gives 128.
                innerColor = blendColors(0xff0000, 0x0b320b, (playTime - missTime << 8) / 300);
                outerColor = blendColors(0x880000, 0x23ca24, (playTime - missTime << 8) / 300);
            } else
            {
                innerColor = 0x0b320b;
                outerColor = 0x23ca24;
            }
        if(!isTop)
        {
            fillVerticalGradient(0, 139, 176, 69, innerColor, outerColor, 16);
            drawRoundButton(-20, 139);
            drawRoundButton(118, 139);
            graphics.setColor(0x111111);
            if(activeLane == 1)
                graphics.setColor(0xacff);
            graphics.fillRect(61, 160, 54, 48);
            drawFrame(104, 88, 208, 33, 0);
            for(int k = 0; k < 176; k += 10)
                drawFrame(105, k, 139, 36, 5);

        } else
        {
            fillVerticalGradient(0, 0, 176, 69, outerColor, innerColor, 16);
            drawRoundButton(-20, -9);
            drawRoundButton(118, -9);
            drawFrame(104, 88, 0, 17, 0);
            for(int l = 0; l < 176; l += 10)
                drawFrame(105, l, 69, 20, 0);

        }
    }

    private static void drawRoundButton(int x, int y)
    {
        // The light colours are used only for a lower button on the active lane's side: left for
        // lane 0, right for lane 2. Lane 1 lights the centre block instead.
        if((activeLane != 0 || x >= 88) && (activeLane != 2 || x <= 88) || y <= 104)
        {
            graphics.setColor(0x2d5663);
            graphics.fillArc(x, y, 77, 77, 0, 360);
            graphics.setColor(0x553799);
            graphics.fillRect((x + 39) - 12, (y + 39) - 11, 24, 22);
        } else
        {
            graphics.setColor(0xacff);
            graphics.fillArc(x, y, 77, 77, 0, 360);
            graphics.setColor(0x13ffd4);
            graphics.fillRect((x + 39) - 12, (y + 39) - 11, 24, 22);
        }
        drawFrame(95, x + 39, y + 39, 3, (playTime / 100) & 3);
        drawFrame(94, x, y, 20, 5);
        drawFrame(94, x, y + 39, 20, 0);
        drawFrame(94, x + 39, y, 20, 2);
        drawFrame(94, x + 39, y + 39, 20, 4);
        // The second index is masked after subtracting 128, because minus binds tighter than &, so
        // a negative result wraps into 0..511. Table entries are scaled so that 16384 is one, so a
        // full entry moves the marker 19 pixels from the centre at (x + 39, y + 39).
        drawFrame(96, x + 39 - (19 * sineTable[(playTime >> 1) & 0x1ff] >> 14), y + 39 - (19 * sineTable[511 & (playTime >> 1) - 128] >> 14), 3, 0);
    }

    private static void drawPlayfield(boolean isVersus)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        if(isVersus)
        {
            drawCardPanel(!isTopPanelLit, false);
            drawCardPanel(isTopPanelLit, true);
            return;
        } else
        {
            drawBackdrop();
            drawCardPanel(!isTopPanelLit, false);
            return;
        }
    }

    private static void spawnParticles(int lane)
    {
        // These coordinates match the lane positions used by drawChoiceFeedback.
        int x = 49;
        int y = 158;
        if(lane == 2)
            x = 127;
        if(lane == 1)
        {
            x = 88;
            y = 172;
        }
        int spriteBase = 16;
        if(accuracy == 0)
            spriteBase = 13;
        // Particle count is (3 - accuracy) * 4: 12 for the fastest tap, 0 for the slowest
        // in-window tap, and none for a late tap, because the loop bound is then negative.
        for(int k = 0; k < (4 - accuracy - 1) * 4; k++)
            addParticle(x, y, 0, 0, (nextRandomNonNegative() % 2 != 0 ? 4096 : -4096) * (nextRandomNonNegative() % 4 + 1), (nextRandomNonNegative() % 2 != 0 ? 4096 : -4096) * (nextRandomNonNegative() % 4 + 1), spriteBase + k % 3);

    }

    private static int computeProgress(boolean isVersus)
    {
        // When isVersus is true and the player trails, the result is forced to 0 whatever the accuracy
        // was.
        if(isVersus && playerProgress < rivalProgress)
        {
            applyScore(0);
            return 0;
        }
        int pct = 0;
        if(tapCount > 0)
            pct = (100 * accuracyPoints) / (tapCount * 5);
        applyScore(pct);
        return pct;
    }

    private static void resetPhase()
    {
        unloadFrame(3);
    }

    private static void initTapGame()
    {
        resetRound();
        crowdJitter = new int[32];
        for(int i = 0; i < crowdJitter.length; i++)
            crowdJitter[i] = 0;

        tapCount = 0;
        accuracyPoints = 0;
        hitSide = 0;
        crowdJitterTime = 0;
        crowdLevel = 0;
        accuracy = 0;
        payoutPoints = 0;
        hitTotal = 0;
        missCount = 0;
        isRoundOver = false;
        // This value marks a round that has not started. updateTimers and updateBonus call
        // startSpin only while roundStartMark still holds it.
        roundStartMark = 0xf423f;
        roundPayout = 0;
        // Lane -1 makes handleKeyPress ignore every key until startSpin picks a lane.
        activeLane = -1;
        isTopPanelLit = false;
        laneStartTime = 0;
    }

    private static void startSpin()
    {
        activeLane = 1;
        advanceStage();
        laneStartTime = playTime;
        roundStartMark = playTime;
        crowdDecayTime = playTime;
    }

    private static void updateTimers()
    {
        if(countdownStart == -1 && roundStartMark == 0xf423f)
            startSpin();
        updateParticles();
        // Once a lane has waited past its window, crowdLevel drops by 1 every 200 ms, with 0 as the
        // floor.
        if(playTime - crowdDecayTime > 200 && playTime - laneStartTime > 2500 - 10 * playerRating)
        {
            if(--crowdLevel < 0)
                crowdLevel = 0;
            crowdDecayTime = playTime;
        }
        // The round lasts 15000 + 150 * playerRating ms after the start mark held in roundStartMark.
        if(playTime - roundStartMark > 15000 + 150 * playerRating)
            payOut();
    }

    private static void payOut()
    {
        // This is set first, so handleKeyPress ignores input while the result is pending.
        isRoundOver = true;
        // Multiply before dividing so the integer maths keeps precision. With playerRating 10, payoutPoints
        // 20 and missCount 2: 60 * 1600 / 100 * 2 = 1920. Each fail costs twice what one accuracy
        // point earns.
        roundPayout = (playerRating + 50) * (100 * payoutPoints - 200 * missCount) / 100 * 2;
        if(roundPayout < 0)
            roundPayout = 0;
        // When playRewardSounds returns true, nothing else runs on this call.
        if(playRewardSounds(roundPayout))
            return;
        leftSoftKey = 18;
        if(inRandomSeries)
        {
            int pct = computeProgress(false);
            playerMoney += roundPayout;
            showResult(pct, roundPayout, false, 135);
        } else
        if(inSequence)
        {
            // This is the same percentage as computeProgress, worked out before computeProgress
            // runs.
            int pct = tapCount > 0 ? (100 * accuracyPoints) / (tapCount * 5) : 0;
            weeklyBonus += roundPayout / 4;
            // The grade label is chosen by percentage band: 0–24, 25–49, 50–74 and 75–89 map to
            // 159..162, and 90 or more maps to 163.
            showDialog(replaceParam(labels[159 + (pct <= 89 ? pct / 25 : 4)], "", 1), false);
            computeProgress(false);
        } else
        {
            playerMoney += roundPayout;
            int pct = computeProgress(false);
            showResult(pct, roundPayout, true, 135);
        }
    }

    /**
     * Lanes 0, 1 and 2 map to feedback codes -1, 2 and 1. Any other lane draws both sides.
     */
    private static void handleButton(int lane)
    {
        switch(lane)
        {
        case 0:
            drawChoiceFeedback(-1);
            break;

        case 1:
            drawChoiceFeedback(2);
            break;

        case 2:
            drawChoiceFeedback(1);
            break;

        default:
            drawChoiceFeedback(-10);
            break;
        }
    }

    private static void drawGameScene()
    {
        drawPlayfield(false);
        drawCrowd();
        if(playTime - goodHitTime < 300)
            fillVerticalGradient(0, 104, 176, 35, 0, blendColors(0x181233 * (4 - accuracy), 0, (playTime - goodHitTime << 8) / 300), 16);
        if(countdownStart > -1)
            drawIdleHints();
        handleButton(activeLane);
        // The third argument is the share of round time used, as a percentage. Once the result
        // shows, drawScrollColumn fills it to 100.
        drawScrollColumn(0, 139, 1 + (100 * (playTime - roundStartMark)) / (15000 + 150 * playerRating));
        if(playTime - laneStartTime > 2500 - 10 * playerRating)
            drawHintFrame(activeLane);
        drawParticles();
        drawFrame(108, 176, 208, 40, 0);
        if(playTime - goodHitTime < 300)
            drawBorder(accuracy + 1);
    }

    private static void drawCrowd()
    {
        // The crowdJitter layout is: slots 0..7 hold x offsets, 8..15 x steps, 16..23 y offsets and
        // 24..31 y steps. Offsets are clamped to ±6 and steps are redrawn from -1..1.
        if(smoothedClock - crowdJitterTime > 100)
        {
            for(int i = 0; i < 8; i++)
            {
                crowdJitter[i] += crowdJitter[i + 8];
                if(crowdJitter[i] > 6)
                    crowdJitter[i] = 6;
                if(crowdJitter[i] < -6)
                    crowdJitter[i] = -6;
                crowdJitter[i + 16] += crowdJitter[i + 24];
                if(crowdJitter[i + 16] > 6)
                    crowdJitter[i + 16] = 6;
                if(crowdJitter[i + 16] < -6)
                    crowdJitter[i + 16] = -6;
                crowdJitter[i + 8] = nextRandomNonNegative() % 3 - 1;
                crowdJitter[i + 24] = nextRandomNonNegative() % 3 - 1;
            }

            crowdJitterTime = smoothedClock;
        }
        // Reel counts grow with crowdLevel as one large reel per 16, one medium per 8 and one small
        // per 4. They are capped at 4, 3 and 2, the most that fit in 176 pixels.
        int largeCount = crowdLevel >> 4;
        int mediumCount = crowdLevel >> 3;
        int smallCount = crowdLevel >> 2;
        if(largeCount * 36 > 176)
            largeCount = 4;
        if(mediumCount * 54 > 176)
            mediumCount = 3;
        if(smallCount * 72 > 176)
            smallCount = 2;
        // This counter runs across all three loops, so neighbouring sprites take different jitter
        // slots.
        int jitterSlot = 0;
        for(int largeIndex = 0; largeIndex < largeCount; largeIndex++)
        {
            drawFrame(102, (largeCount - 1) * 6 + largeIndex * 36 + 88 - largeCount * 24 + crowdJitter[jitterSlot % 8], crowdJitter[(jitterSlot % 8) + 16] + 9, 0, 0);
            jitterSlot++;
        }

        for(int mediumIndex = 0; mediumIndex < mediumCount; mediumIndex++)
        {
            drawFrame(101, (mediumCount - 1) * 9 + mediumIndex * 54 + 88 - mediumCount * 36 + crowdJitter[jitterSlot % 8], crowdJitter[(jitterSlot % 8) + 16] + 13, 0, 0);
            jitterSlot++;
        }

        for(int smallIndex = 0; smallIndex < smallCount; smallIndex++)
        {
            drawFrame(100, (smallCount - 1) * 11 + smallIndex * 72 + 88 - smallCount * 47 + crowdJitter[jitterSlot % 8], crowdJitter[(jitterSlot % 8) + 16] + 17, 0, 0);
            jitterSlot++;
        }

    }

    private static void handleKeyPress(int keys)
    {
        if(isRoundOver)
            return;
        if(activeLane == -1)
            return;
        // Only the first matching key is handled per call. The right lane scores a hit, and any
        // other lane counts as a miss.
        if(keyMatches(keys, 131076))
        {
            tapTime = playTime;
            if(activeLane == 0)
            {
                hitSide = -1;
                onWinTap(0);
            } else
            {
                hitSide = 0;
                onMissTap(0);
            }
            return;
        }
        if(keyMatches(keys, 131072))
        {
            tapTime = playTime;
            if(activeLane == 1)
            {
                // The centre lane keeps the recoil direction drawChoiceFeedback stored, so the
                // feedback moves the matching way.
                if(playerSide == 2)
                    hitSide = 2;
                else
                if(playerSide == -2)
                    hitSide = -2;
                onWinTap(1);
            } else
            {
                hitSide = 0;
                onMissTap(1);
            }
            return;
        }
        if(keyMatches(keys, 131078))
        {
            tapTime = playTime;
            if(activeLane == 2)
            {
                hitSide = 1;
                onWinTap(2);
            } else
            {
                hitSide = 0;
                onMissTap(2);
            }
            return;
        }
    }

    private static void onWinTap(int lane)
    {
        hitTotal++;
        playSound(11, 1, 1);
        // This sorts the tap into quarters of the lane window: 0 to 3 inside it, 4 or more when
        // late. With playerRating 0 the window is 2500 ms, so a tap after 1000 ms gives 4000 / 2500 = 1,
        // which adds 3 to payoutPoints and 4 to accuracyPoints. A late tap adds nothing or subtracts
        // from payoutPoints.
        accuracy = (4 * (playTime - laneStartTime)) / (2500 - 10 * playerRating);
        payoutPoints += 4 - accuracy;
        // The crowdLevel bonus applies only to taps inside the window. Late taps still score the
        // accuracy terms above.
        if(playTime - laneStartTime < 2500 - 10 * playerRating)
        {
            goodHitTime = playTime;
            crowdLevel += (4 - accuracy) - 1;
        }
        advanceStage();
        playerProgress += 5;
        tapCount++;
        accuracyPoints += 5 - accuracy;
        spawnParticles(lane);
    }

    private static void onMissTap(int lane)
    {
        if(lane == -1)
            return;
        playSound(10, 1, 1);
        crowdLevel = 0;
        accuracy = -1;
        missCount++;
        // A miss pulls the start mark in roundStartMark 3 s earlier, so the round ends 3 s sooner in updateTimers.
        // Setting accuracy to -1 makes accuracyPoints below grow by 0.
        roundStartMark -= 3000;
        advanceStage();
        playerProgress -= 5;
        if(playerProgress < 0)
            playerProgress = 0;
        tapCount++;
        accuracyPoints += accuracy + 1;
        missTime = playTime;
    }

    private static void advanceStage()
    {
        // Adding 1 or 2 modulo 3 always moves to a different lane of 0..2. startSpin sets lane 1
        // first, so the opening lane is 0 or 2.
        activeLane = (activeLane + (nextRandomNonNegative() % 2 + 1)) % 3;
        laneStartTime = playTime;
    }

    private static void drawScrollColumn(int top, int bottom, int percent)
    {
        if(isRoundOver)
            percent = 100;
        int shake = 0;
        if(playTime - missTime < 300)
            shake = 1;
        // Rows above the threshold use frame 113 and the rest use 112. The column shakes by one
        // pixel during the 300 ms miss flash.
        for(int y = bottom; y > top; y -= 8)
            if(y > ((bottom - top) * percent) / 100)
                drawFrame(113, 176 - shake * (nextRandomNonNegative() % 3 - 1), y, 40, 0);
            else
                drawFrame(112, 176 - shake * (nextRandomNonNegative() % 3 - 1), y, 40, 0);

    }

    private static void drawBackdrop()
    {
        if(smoothedClock - backdropTime > 50)
        {
            int flashOdds;
            // The chance of a bright flash is 1 in (30 - crowdLevel), never worse than 1 in 2. It
            // is checked once more than 50 frames have passed.
            if((flashOdds = 30 - crowdLevel) < 2)
                flashOdds = 2;
            if(nextRandomNonNegative() % flashOdds == 0)
            {
                if(crowdLevel >> 4 != 0)
                    bgRgb = 0x60f6ff;
                else
                if(crowdLevel >> 3 != 0)
                    bgRgb = 0x40b6bf;
                else
                    bgRgb = 0x20969f;
            } else
            {
                bgRgb = 0x0e565a;
            }
            backdropTime = smoothedClock;
        }
        fillVerticalGradient(0, 0, 176, 70, bgRgb, 0, 24);
    }

    private static void releaseResources()
    {
        resetPhase();
        crowdJitter = null;
    }

    private static void resetSession()
    {
        settleStartTime = 0;
        rivalProgress = 0;
        playerProgress = 0;
        rivalFeedback = 3;
        rivalStepTime = 0;
        rivalDelayOffset = 0;
        initTapGame();
    }

    private static void checkStart()
    {
        // integrity check: the spin only starts when the digest matches
        if(guardInt != hashString(stringTable[14]) - timeBase)
            return;
        startSpin();
    }

    private static void updateBonus()
    {
        if(countdownStart == -1 && roundStartMark == 0xf423f)
            startSpin();
        updateParticles();
        // The rival total gains 5 every 900 - 2.5 * playerRating ms, shifted by -100..149 ms. At playerRating 20
        // that is every 750..999 ms. It stops once the result is showing.
        if(playTime - rivalStepTime >= 900 - (playerRating * 5) / 2 + rivalDelayOffset && !isRoundOver)
        {
            rivalFeedback = nextRandomNonNegative() % 3 + 3;
            rivalProgress += 5;
            rivalStepTime = playTime;
            rivalDelayOffset = nextRandomNonNegative() % 250 - 100;
        }
        // Whichever side reaches 100 first ends the round.
        if(playerProgress >= 100 || rivalProgress >= 100)
            triggerBonusPayout();
    }

    private static void triggerBonusPayout()
    {
        isRoundOver = true;
        // The start time is kept from the first call, so the settle delay is measured from when
        // the round first ended.
        if(settleStartTime == 0)
            settleStartTime = playTime;
        if(playRewardSounds(raceStake))
            return;
        // The settle delay is 700 ms plus 10 ms per point of the lower of the two totals. For
        // example, progress 100 against 60 waits 1300 ms. drawProgressBar and drawMeterBar repeat
        // the same expression, so all three must change together.
        if(playTime - settleStartTime < 700 + 10 * (playerProgress >= rivalProgress ? rivalProgress : playerProgress))
            return;
        isRoundOver = true;
        leftSoftKey = 18;
        if(inRandomSeries)
        {
            int pct = computeProgress(true);
            // A tie counts as a win for the player.
            if(playerProgress >= rivalProgress)
            {
                playerMoney += raceStake;
                showResult(pct, raceStake, true, 135);
            } else
            {
                playerMoney -= raceStake;
                showResult(pct, raceStake, true, 137);
            }
        } else
        if(inSequence)
        {
            int j = 0;
            int pct = tapCount > 0 ? (100 * accuracyPoints) / (tapCount * 5) : 0;
            if(playerProgress >= rivalProgress)
                j = weeklyBonus / 4;
            else
                pct = 0;
            weeklyBonus += j;
            playerMoney += weeklyBonus - lastWeeklyBonus;
            showDialog(replaceParam(labels[159 + (pct <= 89 ? pct / 25 : 4)], "", 1), false);
            computeProgress(true);
        } else
        {
            int pct = computeProgress(true);
            if(playerProgress >= rivalProgress)
            {
                playerMoney += raceStake;
                showResult(pct, raceStake, true, 135);
            } else
            {
                playerMoney -= raceStake;
                showResult(pct, raceStake, true, 137);
            }
        }
    }

    private static void drawProgressBar()
    {
        for(int i = 0; i < 176; i += 32)
        {
            drawFrame(106, i, 104, 20, 0);
            drawFrame(106, i, 104, 36, 5);
        }

        graphics.setColor(0x282428);
        graphics.fillRect(0, 113, 176, 1);
        graphics.fillRect(0, 94, 176, 1);
        graphics.fillRect(0, 125, 176, 1);
        graphics.fillRect(0, 82, 176, 1);
        graphics.setColor(0x464346);
        graphics.fillRect(0, 126, 176, 1);
        graphics.fillRect(0, 81, 176, 1);
        graphics.fillRect(0, 112, 176, 1);
        graphics.fillRect(0, 95, 176, 1);
        int playerWidth;
        // Percentages map to 176 pixels and are capped, since either total can pass 100 before the
        // check runs.
        if((playerWidth = (176 * playerProgress) / 100) > 176)
            playerWidth = 176;
        int rivalWidth;
        if((rivalWidth = (176 * rivalProgress) / 100) > 176)
            rivalWidth = 176;
        // While the result settles, the losing side's bar shrinks to zero over the settle delay.
        if(settleStartTime > 0)
            if(playerWidth < rivalWidth)
                playerWidth -= (playerWidth * (playTime - settleStartTime)) / (700 + 10 * (playerProgress >= rivalProgress ? rivalProgress : playerProgress));
            else
                rivalWidth -= (rivalWidth * (playTime - settleStartTime)) / (700 + 10 * (playerProgress >= rivalProgress ? rivalProgress : playerProgress));
        drawMeterBar(playerWidth, 112);
        drawMeterBar(rivalWidth, 83);
        graphics.setColor(0xffffff);
        graphics.drawLine(0, 112, playerWidth, 112);
        graphics.drawLine(0, 96, rivalWidth, 96);
        drawFrame(107, playerWidth - 6, 106, 20, 0);
        drawFrame(107, rivalWidth - 6, 102, 36, 5);
    }

    private static void drawMeterBar(int barWidth, int barY)
    {
        // The colour runs from red at 0 to yellow at 88, then to green at 176. For example, width
        // 132 gives a blend of (44 << 8) / 89 = 126.
        if(barWidth < 88)
            graphics.setColor(blendColors(0xff0000, 0xffff00, (barWidth << 8) / 88));
        else
            graphics.setColor(blendColors(0xffff00, 0xff00, ((barWidth - 88) << 8) / 89));
        graphics.fillRect(0, barY, barWidth, 13);
        if(barWidth > 116)
        {
            // The highlight starts 116 pixels in and widens as the bar grows: width 146 starts it
            // at 58, and width 176 at 0.
            int highlightX = 116 - ((116 * (barWidth - 116)) / 60);
            if(settleStartTime > 0 && barWidth >= 176)
            {
                if(playTime - settleStartTime > 700 + 10 * (playerProgress >= rivalProgress ? rivalProgress : playerProgress))
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, barY, barWidth, 13);
                } else
                {
                    if(playTime - settleStartTime < (700 + 10 * (playerProgress >= rivalProgress ? rivalProgress : playerProgress)) >> 1)
                        fillHorizontalGradient(highlightX, barY, barWidth - highlightX, 13, blendColors(0xff00, 0xffffff, (256 * (playTime - settleStartTime)) / ((700 + 10 * (playerProgress >= rivalProgress ? rivalProgress : playerProgress)) >> 1)), 0xffffff, 16);
                    else
                    {
                        graphics.setColor(blendColors(0xffffff, 0, (256 * (playTime - settleStartTime)) / ((700 + 10 * (playerProgress >= rivalProgress ? rivalProgress : playerProgress)) >> 1)));
                        graphics.fillRect(0, barY, barWidth, 13);
                    }
                    if(barY > 104)
                    {
                        // During the settle delay a spark sweeps back and forth across the
                        // player's bar once per quarter of the delay.
                        int sparkX = 176 - (176 * ((playTime - settleStartTime) % ((700 + 10 * (playerProgress >= rivalProgress ? rivalProgress : playerProgress)) / 4))) / ((700 + 10 * (playerProgress >= rivalProgress ? rivalProgress : playerProgress)) / 4);
                        if(((playTime - settleStartTime) / ((700 + 10 * (playerProgress >= rivalProgress ? rivalProgress : playerProgress)) / 4) & 1) == 0)
                            sparkX = (176 * ((playTime - settleStartTime) % ((700 + 10 * (playerProgress >= rivalProgress ? rivalProgress : playerProgress)) / 4))) / ((700 + 10 * (playerProgress >= rivalProgress ? rivalProgress : playerProgress)) / 4);
                        addParticle(sparkX, barY + 6, 0, 0, (nextRandomNonNegative() % 2 != 0 ? 1024 : -1024) * (nextRandomNonNegative() % 4 + 1), (nextRandomNonNegative() % 2 != 0 ? 1024 : -1024) * (nextRandomNonNegative() % 4 + 1), 13 + nextRandomNonNegative() % 3);
                    }
                }
            } else
            {
                fillHorizontalGradient(highlightX, barY, barWidth - highlightX, 13, blendColors(0xffff00, 0xff00, ((barWidth - 88) << 8) / 89), 0xffffff, 16);
            }
        }
    }


    private static void renderPlayScreen() {
        drawPlayfield(true);
        if (playTime - goodHitTime < 300) {
            // Fades in over the first 300 time units of a stage. (elapsed << 8) / 300 maps elapsed
            // time to a blend amount from 0 to 255; for example, elapsed 150 gives 128.
            fillVerticalGradient(0, 104, 176, 35, 0, blendColors(1577523 * (4 - accuracy), 0, (playTime - goodHitTime << 8) / 300), 16);
        }
        handleButton(activeLane);
        drawChoiceFeedback(rivalFeedback);
        // countdownStart -1 means no countdown is running.
        if (countdownStart > -1) {
            drawIdleHints();
        }
        // Events come faster as playerRating grows; at playerRating 100 the interval is 1500, and from playerRating
        // 250 on the interval is 0 or less, so an event spawns every frame.
        if (playTime - laneStartTime > 2500 - 10 * playerRating) {
            drawHintFrame(activeLane);
        }
        drawProgressBar();
        drawFrame(108, 176, 208, 40, 0);
        drawParticles();
        if (playTime - goodHitTime < 300) {
            // Drawn last so the title sits on top of the HUD, effects and particles.
            drawBorder(accuracy + 1);
        }
    }

    private static void tryStartAction(int keyCode) {
        // Input is ignored while settleStartTime is nonzero.
        if (settleStartTime != 0) {
            return;
        }
        handleKeyPress(keyCode);
    }

    private static void resetTransitionState() {
        // Clears the bonus hint state along with the dialog and banner fields.
        clearBonusTimer();
        dialogOpenTime = 0;
        panelX = 0;
        panelSlideTime = 0;
        panelImage = 0;
        bannerHoldStart = 0;
        bannerIndex = 0;
        isDialogOpen = false;
        isPanelVisible = false;
        bannerCount = 0;
        bannerCountTarget = 0;
        bannerMoney = 0;
        bannerMoneyTarget = 0;
        rivalImage = 0;
        isBannerMode = false;
        hasMenuFrame = false;
        bannerX = 0;
        hasWaterScene = false;
    }

    private static void advanceDialog() {
        // Returns without changing any banner state unless keyLong equals the hash of
        // stringTable[13] minus timeBase.
        if (keyLong != hashString(stringTable[13]) - timeBase) {
            return;
        }
        isDialogOpen = false;
        isBannerMode = true;
        // -1441792 is -176 << 13, so the banner starts one full 176-pixel screen width off the
        // left edge, in 13-bit fixed point.
        bannerX = -1441792;
        bannerCount = 0;
        bannerMoney = 0;
        // bannerIndex alternates between 0 and 1. The post-increment at the showDialog call makes
        // the next call pick the other text, and a value of 2 wraps back to 0.
        if (bannerIndex >= 2) {
            bannerIndex = 0;
        }
        if (bannerIndex == 0) {
            bannerCountTarget = ownedArea;
            bannerMoneyTarget = propertyValue;
        } else if (bannerIndex == 1) {
            bannerCountTarget = countFlags();
            bannerMoneyTarget = weeklyCost;
        }
        showDialog(labels[150 + bannerIndex++], false);
        isPanelVisible = false;
        bannerHoldStart = 0;
    }

    private static void showDialog(String text, boolean rightAligned) {
        // Ignored while a dialog is already showing, so a second request is dropped, not queued.
        if (isDialogOpen) {
            return;
        }
        clearKeys();
        isDialogOpen = true;
        isPanelVisible = true;
        panelSlideTime = 0;
        if (!rightAligned) {
            panelImage = 48;
            panelX = -50;
        } else {
            panelX = 226;
            panelImage = rivalImage;
        }
        if (isBannerMode) {
            showMessage(0, text, 165, 48, true);
        } else {
            drawBoxedText(0, text, 5, 26, 165, 102, 5, 6, 15, true);
        }
        // 61 is the soft-key label shown while more pages remain; -1 means there is none.
        if (pageStartLine < scrollPositionCount - 1) {
            moreSoftKey = 61;
        } else {
            moreSoftKey = -1;
        }
        dialogOpenTime = playTime;
        if (hasWaterScene) {
            playSound(21, 128, 1);
        } else {
            playSound(19, 128, 1);
        }
    }

    private static void showDialogFromTable(int value, int labelId,
            boolean align,
            boolean keepOpen) {
        String text = replaceParam(labels[labelId], formatWithCommas(value), 1);
        showDialog(text, align);
    }

    private static void showDialogById(int id, boolean align, boolean keepOpen) {
        showDialog(labels[id], align);
    }

    private static void drawDialog() {
        // The bonus round owns the whole screen, so no dialog is drawn while it runs.
        if (inBonusRound) {
            drawBonusRound();
            return;
        }
        if (hasWaterScene) {
            drawWaterScene();
        }
        if (isPanelVisible) {
            if (hasMenuFrame) {
                drawMenuScreen();
            }
            if (screenStack[screenStackTop] != 15 && (unitPage != 0 || !isCompactLayout)) {
                drawFrame(panelImage, panelX, 193, 40, 0);
            } else {
                drawFrame(panelImage, panelX >> 1, 193, 40, 0);
            }
        }
        if (hasWaterScene) {
            drawFrame(43, panelX - 25 + 3, 149, 3, 0);
        }
        // Dialog contents are drawn only once the panel has slid in to x 50 or beyond.
        if (panelX >= 50) {
            if (isBannerMode) {
                // Banner slides in, holds for two seconds, then slides out and the next one starts.
                if (bannerHoldStart == -1) {
                    // Slides out at deltaTime << 11 per tick, a quarter pixel per deltaTime unit,
                    // which is half the slide-in speed. Once the banner is fully past the right
                    // edge at x 176, the next banner is started.
                    bannerX += deltaTime << 11;
                    if (bannerX >> 13 >= 176) {
                        bannerHoldStart = 0;
                        advanceDialog();
                    }
                } else {
                    // Slides in at half a pixel per deltaTime unit and clamps at x 0. The hold
                    // timer starts only once the banner is fully on screen.
                    bannerX += deltaTime << 12;
                    if (bannerX >> 13 >= 0) {
                        bannerX = 0;
                    }
                    if (bannerX > -1) {
                        // bannerHoldStart has three states: 0 means not yet holding, a smoothedClock
                        // stamp means holding, and -1 means sliding out.
                        if (bannerHoldStart == 0) {
                            bannerHoldStart = smoothedClock;
                        } else if (smoothedClock - bannerHoldStart > 2000) {
                            bannerHoldStart = -1;
                        }
                    }
                }
                drawTextLines(0, (bannerX >> 13) + 5, 14, 0);
                return;
            }
            drawDialogFrame(contentX, contentY, contentWidth, contentHeight);
            graphics.setColor(4150375);
            drawTextLines(boxedTextFontId, anchorX, anchorY, pageStartLine);
        }
    }

    private static void drawDialogFrame(int x, int y, int width, int height) {
        graphics.setColor(16777215);
        graphics.fillRect(x, y, width, height);
        // The edges are tiled every 5 pixels and stop 5 short of the far side. The corners are
        // drawn afterwards so they cover the tile seams.
        for (int px = x; px < x + width - 5; px += 5) {
            drawFrame(49, px, y, 36, 5);
            drawFrame(49, px, y + height, 20, 0);
        }
        drawFrame(49, x + width, y, 40, 5);
        drawFrame(49, x + width, y + height, 24, 0);
        for (int py = y; py < y + height - 5; py += 5) {
            drawFrame(49, x, py, 24, 1);
            drawFrame(49, x + width, py, 20, 3);
        }
        drawFrame(49, x, y + height, 40, 1);
        drawFrame(49, x + width, y + height, 36, 3);
        drawFrame(51, x, y, 40, 1);
        drawFrame(51, x, y + height, 24, 0);
        drawFrame(51, x + width, y + height, 20, 3);
        drawFrame(51, x + width, y, 36, 2);
        // The pointer sits under the left eighth for the left panel (48) and under the right
        // eighth otherwise, mirrored.
        if (panelImage == 48) {
            drawFrame(50, x + (width >> 3), y + height + 1, 20, 0);
        } else {
            drawFrame(50, x + width - (width >> 3), y + height + 1, 20, 4);
        }
        if (pageStartLine > 0) {
            drawFrame(52, x + width >> 1, y, 17, 5);
        }
        if (pageStartLine < scrollPositionCount - 1) {
            drawFrame(52, x + width >> 1, y + height, 33, 0);
        }
    }

    private static void updatePanelSlide() {
        // During the bonus round this tick moves the bonus sprites instead of the panel.
        if (inBonusRound) {
            updateBonusSprites();
            return;
        }
        if (panelImage == 48) {
            panelSlideTime += deltaTime;
            // panelX rises linearly and reaches 50 when panelSlideTime reaches 250, then is
            // clamped there.
            panelX = 50 * panelSlideTime / 250;
            if (panelX > 50) {
                panelX = 50;
            }
        } else {
            panelSlideTime -= deltaTime;
            panelX = 50 * panelSlideTime / 250;
            if (panelX < 176) {
                panelX = 176;
            }
        }
    }

    private static void handleKeyInput(int key) {
        // The at-least-one-tick gap keeps a press in the same tick the dialog opened from
        // finishing it.
        if (keyMatches(key, 262152) && playTime - dialogOpenTime >= 1 && isDialogDone()) {
            finishMiniGame();
        }
        if (keyMatches(key, 131072)) {
            findWrapPoint(3);
            if (pageStartLine < scrollPositionCount - 1) {
                moreSoftKey = 61;
            }
        } else if (keyMatches(key, 131074)) {
            closeDialog();
        }
    }

    private static boolean continueQueuedDialog() {
        if (moreSoftKey != -1) {
            drawSoftKeys(moreSoftKey, -1);
            return true;
        }
        return false;
    }

    private static void closeDialog() {
        findWrapPoint(1);
        if (pageStartLine >= scrollPositionCount - 1) {
            moreSoftKey = -1;
        }
    }

    private static boolean isDialogDone() {
        // Unless seedInt matches the hash of stringTable[0] minus timeBase, this reports false and
        // leaves the page and flags untouched.
        if (seedInt != hashString(stringTable[0]) - timeBase) {
            return false;
        }
        // On the last page this closes the dialog and returns true. Otherwise it turns the page
        // and returns false.
        if (pageStartLine >= scrollPositionCount - 1) {
            isDialogOpen = false;
            isBannerMode = false;
            hasMenuFrame = false;
            return true;
        }
        closeDialog();
        return false;
    }

    private static void drawWaterScene() {
        fillVerticalGradient(5, 140, 166, 50, 1337005, 6537973, 16);
        graphics.setColor(1337005);
        graphics.fillRect(5, 14, 166, 126);
        int x = 0;
        for (int y = 165; y > 14; y -= 5) {
            drawFrame(45, x, y, 36, 0);
            for (int upperY = y - 30; upperY > 14; upperY -= 10) {
                drawFrame(46, x, upperY, 36, 0);
            }
            x += 10;
        }
        // smoothedClock & 0x1ff keeps the index within the 512 entries that every sineTable lookup
        // here assumes.
        short wave = sineTable[smoothedClock & 0x1ff];
        drawFrame(44, 160, 179, 40, 0);
        drawFrame(47, 112, 147, 40, 0);
        // Redraw both images one row at a time with a sine offset to make them ripple.
        for (int row = 0; row < 57; row++) {
            // Shift binds looser than minus, so this is (57 - row) << 8 divided by row + 1. Row 0
            // gives 14592 and row 56 gives 4, so phase changes fastest near the top. The masked
            // index keeps any sum inside the 512-entry sine table.
            int phase = (57 - row << 8) / (row + 1);
            int srcY;
            // srcY selects which source row to copy onto this screen row. Rows whose shifted
            // source would fall outside the 57-row image are skipped rather than clamped.
            if ((srcY = 57 - row - ((wave >> 15) - 11) - 28 + (sineTable[row + phase + (smoothedClock >> 2) & 0x1ff] * 5 >> 14)) >= 0 && srcY < 57) {
                drawFrameClipped(44, 160, 179 + row - 14, 24, 64, 1, 0, srcY);
            }
        }
        for (int row = 0; row < 20; row++) {
            int phase = (20 - row << 8) / (row + 1);
            int srcY;
            // Same ripple for the 20-row image, with half the sine amplitude and the wave offset
            // doubled.
            if ((srcY = 20 - row - -(wave * 2 >> 15) - 10 + (sineTable[row + phase + (smoothedClock >> 2) & 0x1ff] * 4 >> 14)) >= 0 && srcY < 20) {
                drawFrameClipped(47, 112, 142 + row, 24, 19, 1, 0, srcY);
            }
        }
        drawMenuScreen();
    }

    private static void clearBonusTimer() {
        // The bonus flags are cleared only when markInt matches the hash of stringTable[18]
        // minus timeBase.
        if (markInt != hashString(stringTable[18]) - timeBase) {
            return;
        }
        inBonusRound = false;
        nextBonusHint = 0;
        bonusHintTime = 0;
    }

    private static void initBonusRound() {
        loadFrame(3);
        crowdJitter = new int[32];
        for (int i = 0; i < crowdJitter.length; i++) {
            crowdJitter[i] = 0;
        }
        crowdJitterTime = smoothedClock;
        backdropTime = smoothedClock;
        if (highScoreRank < 0) {
            crowdLevel = 5;
        } else {
            // Rank 1 gives a target of 40, and 11 gives 10. A negative rank uses a
            // fixed target of 5.
            crowdLevel = 40 - 30 * (highScoreRank - 1) / 10;
        }
        if (highScoreRank < 0) {
            bonusSpriteCount = 0;
        } else {
            // Rank 1 gives 5 sprites, 6 gives 3 and 11 gives 0. The clamp below keeps the
            // count within the five slots per block.
            bonusSpriteCount = 5 - 5 * (highScoreRank - 1) / 10;
        }
        if (bonusSpriteCount < 0) {
            bonusSpriteCount = 0;
        }
        if (bonusSpriteCount > 5) {
            bonusSpriteCount = 5;
        }
        // Blocks of five: x, y (fixed point, 7 bits), x speed, y speed.
        bonusSprites = new int[20];
        for (int i = 0; i < bonusSpriteCount; i++) {
            // Sprites are spread 25 pixels apart from x 50: i = 4 gives 50 + 504 / 5 = 150. Each
            // starts at the bottom edge (y 208) rising at 1 to 3 units per tick.
            bonusSprites[i] = (50 + i * 126 / 5) << 7;
            bonusSprites[i + 5] = 208 << 7;
            bonusSprites[i + 10] = 0;
            bonusSprites[i + 15] = -1 - nextRandomNonNegative() % 3;
        }
        burstTime = smoothedClock + 1500;
        inBonusRound = true;
        hasFirstBurst = false;
    }

    private static void endBonusRound() {
        // The flag is cleared before the arrays are nulled, so draw and update paths gated on
        // inBonusRound stop reading them.
        inBonusRound = false;
        freeBonusArrays();
    }

    private static void freeBonusArrays() {
        bonusSprites = null;
        crowdJitter = null;
        // Releases frame 3, which initBonusRound loaded.
        unloadFrame(3);
    }

    private static void updateBonusSprites() {
        // Sprites move only when tagLong matches the hash of stringTable[9] minus timeBase.
        if (tagLong != hashString(stringTable[9]) - timeBase) {
            return;
        }
        for (int i = 0; i < bonusSpriteCount; i++) {
            bonusSprites[i] += bonusSprites[i + 10] * deltaTime;
            bonusSprites[i + 5] += bonusSprites[i + 15] * deltaTime;
            // Rising stops at y 143. A sprite falling below y 168 bounces up with a speed of -25
            // to -23.
            if ((bonusSprites[i + 5] >> 7) < 143) {
                bonusSprites[i + 15] = 0;
                bonusSprites[i + 5] = 143 << 7;
            } else if (
                (bonusSprites[i + 5] >> 7) > 168 && bonusSprites[i + 15] > 0
            ) {
                bonusSprites[i + 15] = -25 + nextRandomNonNegative() % 3;
                bonusSprites[i + 5] = 168 << 7;
            }
            // Gravity: the y speed grows by one every update.
            bonusSprites[i + 15]++;
        }
    }

    private static void drawBonusRound() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        drawBackdrop();
        drawCrowd();
        drawFrame(48, 0, 193, 36, 0);
        drawFrame(42, 27, 143, 3, 0);
        for (int i = 0; i < bonusSpriteCount; i++) {
            drawFrame(53 + i, bonusSprites[i] >> 7, bonusSprites[i + 5] >> 7, 20, 0);
        }
        // A burst fires 750 to 1249 smoothedClock units after the previous one. The 12 particles
        // start at the screen centre (88, 104) with random signs and speeds of 4096 to 16384.
        if (smoothedClock - burstTime > 750 + nextRandomNonNegative() % 500) {
            for (int i = 0; i < 12; i++) {
                addParticle(88, 104, 0, 0, (nextRandomNonNegative() % 2 == 0 ? -1 : 1) * 4096 * (nextRandomNonNegative() % 4 + 1),
                        (nextRandomNonNegative() % 2 == 0 ? -1 : 1) * 4096 * (nextRandomNonNegative() % 4 + 1), 13 + i % 6);
            }
            burstTime = smoothedClock;
            hasFirstBurst = true;
        }
        updateParticles();
        drawParticles();
        graphics.fillRect(0, 193, 176, 15);
        graphics.setColor(11149892);
        if (hasFirstBurst) {
            // Hints rotate every 2000 smoothedClock units, but only after the first burst has set
            // hasFirstBurst.
            if (smoothedClock - bonusHintTime > 2000) {
                showNextBonusHint();
            }
            drawTextLines(0, 0, 52, 0);
        }
    }

    private static void showNextBonusHint() {
        String text = labels[26 + nextBonusHint];
        if (nextBonusHint == 0) {
            text = replaceParam(text, formatWithCommas(propertyValue + playerMoney + weeklyCost), 1);
        } else if (nextBonusHint == 1) {
            // playerRating / 20 picks one of texts 21 to 25, with everything above 99 capped at 25. For
            // example, playerRating 45 selects labels[23].
            text = replaceParam(text, labels[21 + (playerRating > 99 ? 4 : playerRating / 20)], 1);
        } else if (nextBonusHint == 2) {
            text = replaceParam(text, labels[54 + propertyGrade], 1);
        }
        showMessage(0, text, 176, 208, true);
        // Cycles through the three hint texts, 26 to 28.
        if (++nextBonusHint > 2) {
            nextBonusHint = 0;
        }
        bonusHintTime = smoothedClock;
    }

    private static void saveGame() {
        // The flag is set only when playerMoney is positive and weeksLeft is at least 1.
        // Otherwise settings[3] is cleared and the options are saved as well.
        if (playerMoney > 0 && weeksLeft >= 1) {
            shortTable[327] = 1;
        } else {
            shortTable[327] = 0;
            settings[3] = 0;
            saveOptions();
        }
        try {
            saveBuffer = new ByteArrayOutputStream();
            saveWriter = new DataOutputStream(saveBuffer);
            // Field order here must match loadGame exactly. The bitmap must have the same length
            // when saving and when loading, since it is written and read byte by byte with no
            // length prefix.
            saveWriter.writeUTF(statusText);
            saveWriter.writeInt(recoveryRate);
            saveWriter.writeInt(playerMoney);
            saveWriter.writeInt(weeklyCost);
            saveWriter.writeInt(propertyValue);
            saveWriter.writeInt(energy);
            saveWriter.writeInt(playerRating);
            saveWriter.writeInt(weeksLeft);
            saveWriter.writeInt(sequenceGame);
            saveWriter.writeInt(weeklyBonus);
            saveWriter.writeInt(tutorialsSeen);
            saveWriter.writeInt(randomSeriesGame);
            saveWriter.writeInt(seriesStartEnergy);
            saveWriter.writeInt(moneyBeforeWeek);
            saveWriter.writeInt(randomSeriesRound);
            saveWriter.writeInt(weeksSinceGrade);
            saveWriter.writeInt(propertyGrade);
            saveWriter.writeInt(singleGame);
            saveWriter.writeInt(randomSeriesLength);
            saveWriter.writeInt(unclampedRecoveryRate);
            saveWriter.writeInt(lastWeeklyBonus);
            for (int i = 0; i < bitmap.length; i++) {
                saveWriter.writeByte(bitmap[i]);
            }
        } catch (Exception e) {
        }
        byte[] data = saveBuffer.toByteArray();
        saveBuffer = null;
        saveWriter = null;
        writeRecord("savegame", data);
    }

    private static boolean loadGame() {
        byte[] data;
        if ((data = readRecord("savegame")) == null) {
            return false;
        }
        shortTable[324] = 0;
        try {
            loadBuffer = new ByteArrayInputStream(data);
            loadReader = new DataInputStream(loadBuffer);
            statusText = loadReader.readUTF();
            recoveryRate = loadReader.readInt();
            playerMoney = loadReader.readInt();
            weeklyCost = loadReader.readInt();
            propertyValue = loadReader.readInt();
            energy = loadReader.readInt();
            playerRating = loadReader.readInt();
            weeksLeft = loadReader.readInt();
            sequenceGame = loadReader.readInt();
            weeklyBonus = loadReader.readInt();
            tutorialsSeen = loadReader.readInt();
            randomSeriesGame = loadReader.readInt();
            seriesStartEnergy = loadReader.readInt();
            moneyBeforeWeek = loadReader.readInt();
            randomSeriesRound = loadReader.readInt();
            weeksSinceGrade = loadReader.readInt();
            propertyGrade = loadReader.readInt();
            singleGame = loadReader.readInt();
            randomSeriesLength = loadReader.readInt();
            unclampedRecoveryRate = loadReader.readInt();
            lastWeeklyBonus = loadReader.readInt();
            for (int i = 0; i < bitmap.length; i++) {
                bitmap[i] = loadReader.readByte();
            }
            loadBuffer = null;
            loadReader = null;
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    private static void throttledTick() {
        // If smoothedClock is behind lastRepaintTime, lastRepaintTime is moved 1000 units back so the next
        // check fires at once.
        if (lastRepaintTime > smoothedClock) {
            lastRepaintTime = smoothedClock - 1000;
        }
        // Runs forceRepaint at most once every 100 smoothedClock units.
        if (smoothedClock - lastRepaintTime > 100) {
            forceRepaint();
            lastRepaintTime = smoothedClock;
        }
    }

    private static void drawLoadingScreen() {
        // The lit run advances one segment every 64 smoothedClock units.
        int step = smoothedClock >> 6;
        graphics.setColor(851);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(14680062);
        if (startupComplete) {
            drawText(512, labels[68], 88, 98, 33);
        }
        graphics.setColor(67208);
        graphics.fillRect(43, 110, 91, 10);
        int lit = 0;
        int x = 44;
        // 18 segments, 4 pixels wide at a 5-pixel pitch, span x 44 to 133 inside the 91-pixel
        // track. Up to six segments after step % 18 are lit, shaded outer, middle, inner, inner,
        // middle, outer. Near the end the run is cut short; for example, step % 18 = 15 lights
        // only 16 and 17.
        for (int i = 0; i < 18; i++) {
            if (i > step % 18 && lit < 6) {
                if (lit != 0 && lit != 5) {
                    if (lit != 1 && lit != 4) {
                        if (lit == 2 || lit == 3) {
                            graphics.setColor(14680062);
                        }
                    } else {
                        graphics.setColor(6401785);
                    }
                } else {
                    graphics.setColor(31215);
                }
                lit++;
            } else {
                graphics.setColor(542805);
            }
            graphics.fillRect(x, 110, 4, 10);
            x += 5;
        }
    }

    private static void startMap() {
        loadFrame(5);
        loadTexts(4);
        hasBought = false;
        unitPage = -1;
        isZooming = false;
        isAutoPanning = true;
        selectedOffset = 2;
        previousSelectedOffset = 0;
        selectedId = 0;
        hasDragged = false;
        incomeRating = 0;
        netWorthRank = 0;
        boundsX = 0;
        boundsWidth = 0;
        boundsY = 0;
        boundsHeight = 0;
        mapCenterY = 0;
        mapCenterX = 0;
        mapPhase = 1;
        scrollX = 0;
        scrollY = 0;
        targetScale = 0;
        panDuration = 0;
        nextPanTime = 0;
        panDistance = 0;
        panStartTime = 0;
        isCentered = false;
        isCenteringX = false;
        isCenteringY = false;
        ownedArea = 0;
        for (int k = 0; k < mapObjects[1]; k++) {
            setFlag(k);
        }
        setFlag(36);
        // Three ints per entry counted by mapObjects[0].
        objectStats = new int[mapObjects[0] * 3];
        findObject(-1);
        advanceDialog();
        panDirection = 1;
        panScale = 1;
        if (boundsWidth > boundsHeight) {
            // Integer division of the larger map side by the matching screen side; for example, a
            // map 352 wide on the 176-wide screen gives 2.
            mapScale = boundsWidth / 176;
        } else {
            mapScale = boundsHeight / 208;
        }
        viewX = 0;
        viewY = 0;
        // Four ints per object, each starting at a random value of 1 to 3 in 16.16 fixed point.
        objectEdgeOffsets = new int[mapObjects[1] * 4];
        for (int k = 0; k < objectEdgeOffsets.length; k++) {
            objectEdgeOffsets[k] = (nextRandomNonNegative() % 3 + 1) << 16;
        }
        startPan(0);
        leftSoftKey = 230;
        rightSoftKey = 8;
        playSound(4, 1, 1);
    }

    private static void handleMapKeys(int keyCode) {
        if (mapPhase >= 3) {
            if (!isZooming) {
                handleKeyAction(keyCode);
            }
            return;
        }
        boolean backPressed = keyMatches(keyCode, 43);
        boolean selectPressed = keyMatches(keyCode, 262152);
        if (!backPressed && !selectPressed && mapPhase == 2 && !isZooming && !isAutoPanning) {
            handleDrag();
            // The drag has already run for this frame, so the handleDrag call in drawScreen skips
            // once instead of moving the view twice.
            hasDragged = true;
            return;
        }
        if (mapPhase == 2 && isZooming && !isAutoPanning) {
            return;
        }
        if (backPressed) {
            if (mapPhase < 3) {
                playSound(7, 1, 1);
                isCentered = false;
                mapPhase = 0;
                finishMiniGame();
            }
            // After a back press below phase 3, this decrement takes mapPhase from 0 to -1.
            mapPhase--;
            if (mapPhase == 2) {
                isCentered = true;
            }
            return;
        }
        if (selectPressed) {
            // Select during auto-pan falls through from phase 2 to 1, stops the pan, starts
            // centering on the first object, and ends in phase 2.
            if (isAutoPanning && mapPhase == 2) {
                mapPhase = 1;
            }
            if (isAutoPanning && mapPhase == 1) {
                playSound(6, 1, 1);
                panDirection = -1;
                isAutoPanning = false;
                isCenteringX = true;
                isCenteringY = true;
                targetScale = boundsWidth / 154 / 4 * 2;
            }
            mapPhase++;
            // Phase is clamped to 3; entering it nudges toward the selection, and the detail view
            // opens once zooming finishes.
            if (mapPhase >= 3) {
                nudgeTowardSelection();
                mapPhase = 3;
                playSound(8, 1, 1);
            }
        }
    }

    private static void updateSoftKeys() {
        switch (mapPhase) {
            case 1:
                rightSoftKey = 8;
                leftSoftKey = 230;
                return;
            case 2:
                rightSoftKey = 8;
                leftSoftKey = 230;
                // In phase 2 the left soft key changes when a non-alive object is selected and no
                // pan is running.
                if (!checkFlag(selectedId) && !isAutoPanning && selectedId != -1) {
                    leftSoftKey = 231;
                }
                break;
            default:
                break;
        }
    }

    // Scrolls the view step by step until the first object is centered
    private static void updateCentering() {
        if (isCentered) {
            return;
        }
        if (!isCenteringX && !isCenteringY) {
            return;
        }
        if (!isAutoPanning) {
            int firstObj = findObject(0);
            int centerX = (layoutX(firstObj) + (getObjectWidth(firstObj) >> 1)) / mapScale;
            int centerY = (layoutY(firstObj) + (getObjectHeight(firstObj) >> 1)) / mapScale;
            if (isCenteringY) {
                if (centerY > -((viewY << 16) / mapScale)) {
                    // Shift binds looser than minus, so this is (scrollY - 4 * deltaTime) << 16;
                    // dividing by 20 and mapScale converts it to pixels like viewY.
                    int next = scrollY - (deltaTime << 2) << 16;
                    // An axis stops as soon as the next step would carry the center past the
                    // screen middle, so centering can end up to one step short.
                    if (centerY + next / 20 / mapScale > 0) {
                        scrollY = next >> 16;
                    } else {
                        isCenteringY = false;
                    }
                } else {
                    int next;
                    if ((next = scrollY + (deltaTime << 2) << 16) / 20 / mapScale < -centerY) {
                        scrollY = next >> 16;
                    } else {
                        isCenteringY = false;
                    }
                }
            }
            if (isCenteringX) {
                if (centerX > -((viewX << 16) / mapScale)) {
                    int next = scrollX - (deltaTime << 2) << 16;
                    if (centerX + next / 20 / mapScale > 0) {
                        scrollX = next >> 16;
                    } else {
                        isCenteringX = false;
                    }
                } else {
                    int next;
                    if ((next = scrollX + (deltaTime << 2) << 16) / 20 / mapScale < -centerX) {
                        scrollX = next >> 16;
                    } else {
                        isCenteringX = false;
                    }
                }
            }
            // Both axes must finish before the camera counts as settled; drawMapObject shows the
            // selection blink only once it is settled.
            if (!isCenteringY && !isCenteringX) {
                isCentered = true;
                isAutoPanning = false;
            }
        }
    }

    private static void updateCamera() {
        updateCentering();
        updateZoom();
    }

    private static void updateZoom() {
        if (mapPhase == 2) {
            // Rounded down to an even value; at this zoom the map's width covers roughly 308
            // pixels, twice the 154 the plain quotient would fit.
            targetScale = boundsWidth / 154 / 4 * 2;
        }
        isZooming = true;
        if (isAutoPanning) {
            isZooming = false;
        }
        if (targetScale == 0) {
            targetScale = 1;
        }
        if (panDirection == -1) {
            if (targetScale > mapScale) {
                // << 21 >> 15 multiplies by 64: mapScale moves 64 per millisecond of frame time and is
                // clamped so it never overshoots the target.
                mapScale += deltaTime << 21 >> 15;
                if (mapScale > targetScale) {
                    mapScale = targetScale;
                }
            } else if (targetScale < mapScale) {
                mapScale -= deltaTime << 21 >> 15;
                if (mapScale < targetScale) {
                    mapScale = targetScale;
                }
            } else {
                // Reaching the target zoom ends zooming and clears the target, which becomes 1
                // next frame; in phase 3 the detail view opens only at this point.
                isZooming = false;
                targetScale = 0;
                if (mapPhase == 3) {
                    startLevel(selectedId);
                }
            }
        } else {
            // smoothedClock serves as the clock; saving it as the cooldown makes drawObjects
            // flash the whole screen white for 100 ms at each new pan.
            if (smoothedClock > nextPanTime) {
                pickNextPan(panDirection);
                panStartTime = smoothedClock;
            }
            mapScale = panScale;
            // Spreads panDistance evenly over panDuration ms, e.g. 4000 over 2000 ms at a 50 ms
            // frame moves 100.
            int step = panDistance * deltaTime / panDuration;
            if (panDirection == 0) {
                scrollX -= step;
            } else if (panDirection == 1) {
                scrollY += step;
            } else if (panDirection == 2) {
                scrollX += step;
            }
        }
        if (mapScale < 1) {
            mapScale = 1;
        }
        // scrollX holds 20 steps per whole map unit; here it becomes pixels at the current zoom.
        viewX = (scrollX << 16) / 20 / mapScale;
        viewY = (scrollY << 16) / 20 / mapScale;
    }

    private static void startPan(int direction) {
        panDirection = direction;
        // For a non-negative nextRandom the pan lasts 2000 to 3499 ms, and the next pan is due
        // between 1000 ms before its end and 1 ms before it.
        panDuration = nextRandomNonNegative() % 1500 + 2000;
        nextPanTime = smoothedClock + (nextRandomNonNegative() % 1000 + panDuration - 1000);
        int zoomRange;
        // panScale falls in [zoomBase, zoomBase + zoomRange), where zoomBase is half of zoomRange.
        int zoomBase = (zoomRange = boundsWidth / 154 / 2) >> 1;
        panScale = nextRandomNonNegative() % zoomRange + zoomBase;
        switch (direction) {
            case 0:
                {
                    // The pan starts at one edge of the map and travels twice that distance,
                    // ending at the mirror edge.
                    scrollX = (boundsWidth >> 16) * 20;
                    panDistance = scrollX << 1;
                    int anchor = findObject(28);
                    // Dividing and multiplying by panScale snaps the anchor's center row to a whole
                    // pixel at this zoom before converting it to scroll units.
                    int anchorRow = (layoutY(anchor) + (getObjectHeight(anchor) >> 1)) / panScale;
                    scrollY = -(anchorRow * panScale * 20 >> 16);
                    return;
                }
            case 1:
                scrollX = 0;
                scrollY = -((boundsHeight >> 16) * 20);
                panDistance = -(scrollY << 1);
                return;
            case 2:
                {
                    scrollX = -((boundsWidth >> 16) * 20);
                    panDistance = -(scrollX << 1);
                    int anchor = findObject(26);
                    int anchorRow = (layoutY(anchor) + (getObjectHeight(anchor) >> 1)) / panScale;
                    scrollY = -(anchorRow * panScale * 20 >> 16);
                    break;
                }
            default:
                break;
        }
    }

    private static void pickNextPan(int current) {
        int next;
        // Never repeats the current direction; 2 wraps to 0, so the choice is not uniform.
        if ((next = nextRandomNonNegative() % 3) == current) {
            next++;
        }
        if (next > 2) {
            next = 0;
        }
        startPan(next);
    }

    private static void handleDrag() {
        if (mapPhase == 2 && !isAutoPanning) {
            if (hasDragged) {
                hasDragged = false;
                return;
            }
            // Limits are half the map's extent in pixels plus one; reaching one returns at once,
            // skipping the other keys and the cam update.
            int limitX = (boundsX - mapCenterX) / mapScale - 1;
            int limitY = (boundsY - mapCenterY) / mapScale - 1;
            int stepX = deltaTime;
            int stepY = deltaTime;
            // A long frame moves at most 100 steps, so a stall cannot fling the view.
            if (deltaTime > 100) {
                stepY = 100;
                stepX = 100;
            }
            if (isKeyDown(131078)) {
                if (viewX < limitX) {
                    return;
                }
                scrollX -= stepX;
            }
            if (isKeyDown(131076)) {
                if (viewX > -limitX) {
                    return;
                }
                scrollX += stepX;
            }
            if (isKeyDown(131072)) {
                if (viewY > -limitY) {
                    return;
                }
                scrollY += stepY;
            }
            if (isKeyDown(131074)) {
                if (viewY < limitY) {
                    return;
                }
                scrollY -= stepY;
            }
            // updateZoom recomputes viewX and viewY with zoom applied, so these values hold only
            // until the next camera update.
            viewX = scrollX / 20;
            viewY = scrollY / 20;
            return;
        }
    }

    private static void renderFrame() {
        // -1 is the only value that draws the map; any other shows the unit screen, and
        // drawMapObject draws nothing.
        if (unitPage == -1) {
            drawScreen();
            return;
        }
        refreshScreen();
    }

    private static void drawMap() {
        graphics.setColor(74);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(43);
        // The map body is padded by 4 map units on every side, so it is 8 units wider and taller
        // than the object bounds.
        int bodyX = (boundsX - mapCenterX) / mapScale + 88 + viewX - 262144 / mapScale;
        int bodyWidth = (boundsWidth + 524288) / mapScale;
        int bodyY = (boundsY - mapCenterY) / mapScale + 104 + viewY - 262144 / mapScale;
        int bodyHeight = (boundsHeight + 524288) / mapScale;
        graphics.fillRect(bodyX, bodyY, bodyWidth, bodyHeight);
        // Grid spacing is 12 map units; the loops run in map units and divide by zoom only when
        // drawing.
        int gridSpacing = 786432;
        graphics.setColor(5261);
        for (int i = (-mapCenterX + (viewX + 88) * mapScale) % gridSpacing; i < 176 * mapScale; i += gridSpacing) {
            drawVLine(i / mapScale, 14, 190);
        }
        for (int i = (-mapCenterY + (viewY + 104) * mapScale) % gridSpacing; i < 208 * mapScale; i += gridSpacing) {
            drawHLine(5, i / mapScale, 171);
        }
        graphics.setColor(16777215);
        graphics.drawRect(bodyX, bodyY, bodyWidth, bodyHeight);
    }

    private static void releaseMap() {
        // drawObjects and drawMapObject read these arrays, so they must be built again before the
        // map is drawn.
        objectEdgeOffsets = null;
        objectStats = null;
        unloadFrame(5);
        releaseTexts(4);
    }

    private static void drawScreen() {
        handleDrag();
        drawObjects();
        drawCross();
        // Labels for objects start at entry 524, indexed by id.
        drawMessage(labels[524 + selectedId]);
    }

    private static void drawObjects() {
        updateCamera();
        drawMap();
        int prevIndex = selectedOffset;
        previousSelectedOffset = selectedOffset;
        // Outside phase 3 the selection is picked again each frame as the object under screen
        // point 88,104, where drawCross draws its mark; while zooming it stays fixed.
        if (mapPhase != 3) {
            selectedOffset = -1;
        }
        int homeIndex = 0;
        if (isZooming) {
            selectedOffset = prevIndex;
        }
        // Three passes: outlines, edges, then filled alive objects with labels
        for (int pass = 0; pass < 3; pass++) {
            int offset = 2;
            int found = 0;
            for (int index = 0; index < mapObjects[0]; index++) {
                boolean selected = false;
                if (mapObjects[offset] == 9) {
                    homeIndex = offset;
                }
                // Only the first hit in each pass counts, so where objects overlap the earlier
                // record wins.
                if (found == 0 && 88 >= layoutX(offset) / mapScale + 88 + viewX && 88 <= layoutX(offset) / mapScale + 88 + viewX + getObjectWidth(offset) / mapScale
                        && 104 >= layoutY(offset) / mapScale + 104 + viewY && 104 <= layoutY(offset) / mapScale + 104 + viewY + getObjectHeight(offset) / mapScale) {
                    if (selectedOffset == -1) {
                        selectedOffset = offset;
                        selectedId = mapObjects[offset];
                    }
                    selected = true;
                    found = 1;
                }
                int edgeColor;
                if (pass == 2 && checkFlag(mapObjects[offset])) {
                    edgeColor = 12254207;
                } else {
                    edgeColor = 89839;
                }
                drawMapObject(layoutX(offset), layoutY(offset), getObjectWidth(offset), getObjectHeight(offset), edgeColor, selected, offset, index, pass);
                if (pass == 2) {
                    int labelX = layoutX(offset) / mapScale + 88 + viewX;
                    int labelY = layoutY(offset) / mapScale + 104 + viewY;
                    graphics.setColor(156);
                    if (mapPhase != 1) {
                        if (mapObjects[offset] == 28) {
                            drawText(0, labels[234], labelX, labelY - 12, 20);
                        }
                        if (mapObjects[offset] == 17) {
                            drawText(0, labels[233], labelX, 262144 / mapScale + (layoutY(offset) + getObjectHeight(offset)) / mapScale + 104 + viewY, 20);
                        }
                        if (mapObjects[offset] == 13) {
                            drawText(0, labels[235], labelX + 2621440 / mapScale, 1572864 / mapScale + (layoutY(offset) + getObjectHeight(offset)) / mapScale + 104 + viewY, 20);
                        }
                    }
                }
                // Records are 6 ints plus 3 per path point, so the stride is 6 + 3 * count; a
                // count of zero or less still moves 6.
                if (mapObjects[offset + 1] > 0) {
                    offset += mapObjects[offset + 1] * 3 + 6;
                } else {
                    offset += 6;
                }
            }
        }
        if (prevIndex != selectedOffset) {
            marqueeX = 88;
        }
        drawPaths();
        updateSoftKeys();
        // With nothing under the center, the id 9 object becomes the selection; drawMapObject never
        // draws id 9.
        if (selectedOffset == -1) {
            selectedOffset = homeIndex;
            selectedId = 9;
            leftSoftKey = 230;
            if (mapPhase != 1) {
                drawFrame(138, 90, 106, 20, 0);
            }
        }
        if (smoothedClock - panStartTime < 100) {
            graphics.setColor(15269631);
            graphics.fillRect(0, 0, 176, 208);
        }
    }

    private static void nudgeTowardSelection() {
        int screenX = layoutX(selectedOffset) / mapScale + viewX;
        int screenY = layoutY(selectedOffset) / mapScale + viewY;
        // Moves 5 scroll steps so the selected object's center drifts toward the screen center on
        // each axis.
        if (screenX + (getObjectWidth(selectedOffset) >> 1) / mapScale < 0) {
            scrollX += 5;
        } else {
            scrollX -= 5;
        }
        if (screenY + (getObjectHeight(selectedOffset) >> 1) / mapScale < 0) {
            scrollY += 5;
            return;
        }
        scrollY -= 5;
    }

    private static void drawPathSegment(int x, int y, int orientation, int owner) {
        int screenX = x / mapScale + 88 + viewX;
        int screenY = y / mapScale + 104 + viewY;
        // Segment length is about 2.33 map units at the current zoom.
        int length = 152915 / mapScale;
        int arrowColor = 8052731;
        graphics.setColor(134343);
        if (orientation == 0) {
            graphics.drawLine(screenX, screenY + 1, screenX + length, screenY + 1);
            graphics.setColor(arrowColor);
            // The diagonal points toward the owner's center row: upward when the point lies below
            // it, downward otherwise.
            if (y > mapObjects[owner + 3] + (mapObjects[owner + 5] >> 1) - mapCenterY) {
                graphics.drawLine(screenX, screenY, screenX + length, screenY - length);
            } else {
                graphics.drawLine(screenX, screenY + 1, screenX + length, screenY + length + 1);
            }
            return;
        }
        graphics.drawLine(screenX + 1, screenY, screenX + 1, screenY + length);
        graphics.setColor(arrowColor);
        // For vertical segments the diagonal leans toward the owner's center column.
        if (x > mapObjects[owner + 2] + (mapObjects[owner + 4] >> 1) - mapCenterX) {
            graphics.drawLine(screenX, screenY, screenX - length, screenY + length);
            return;
        }
        graphics.drawLine(screenX + 1, screenY, screenX + length + 1, screenY + length);
    }

    private static void drawPaths() {
        if (mapPhase == 3) {
            return;
        }
        int offset = 2;
        for (int index = 0; index < mapObjects[0]; index++) {
            if (checkFlag(mapObjects[offset])) {
                int point = 0;
                for (int p = 0; p < mapObjects[offset + 1]; p++) {
                    drawPathSegment(mapObjects[offset + 6 + point] - mapCenterX, mapObjects[offset + 6 + 1 + point] - mapCenterY, mapObjects[offset + 6 + 2 + point], offset);
                    point += 3;
                }
            }
            if (mapObjects[offset + 1] > 0) {
                offset += mapObjects[offset + 1] * 3 + 6;
            } else {
                offset += 6;
            }
        }
    }

    private static int getObjectColor(int index, int alpha) {
        switch (objectStats[index + mapObjects[0] * 2]) {
            case 1:
                return blendColors(7298507, 10786023, alpha);
            case 2:
                return blendColors(3443664, 6862569, alpha);
            case 3:
                return blendColors(3698131, 6921962, alpha);
            default:
                return 134343;
        }
    }

    private static void drawMapObject(int x, int y, int width, int height, int edgeColor, boolean selected, int offset, int index, int pass) {
        if (unitPage > -1) {
            return;
        }
        if (mapObjects[offset] == 9) {
            return;
        }
        int left = x / mapScale + 88 + viewX;
        int top = y / mapScale + 104 + viewY;
        if (left > 176) {
            return;
        }
        if (left + width / mapScale < 0) {
            return;
        }
        // Phases above 1 keep objects in the band from 25 to 164; otherwise the band is 11 to 193.
        if (mapPhase > 1) {
            if (top > 164) {
                return;
            }
        } else if (top > 193) {
            return;
        }
        if (mapPhase > 1) {
            if (top + height / mapScale < 25) {
                return;
            }
        } else if (top + height / mapScale < 11) {
            return;
        }
        int right = (x + width) / mapScale + 88 + viewX;
        int bottom = (y + height) / mapScale + 104 + viewY;
        if (selected && isCentered) {
            if (mapPhase != 1 && mapPhase != 2) {
                graphics.setColor(1610495);
            } else if (selectedOffset != -1) {
                // Selected object blinks by stepping its color over time
                if (checkFlag(mapObjects[offset])) {
                    // 131586 adds 2 to each of red, green and blue; the step changes every 100 ms
                    // and cycles through 8 values, adding up to 14.
                    graphics.setColor(getObjectColor(mapObjects[offset], 0) + 131586 * (smoothedClock / 100 % 8));
                } else {
                    graphics.setColor(5448 + 131586 * (smoothedClock / 100 % 8));
                }
            }
        } else {
            int fillColor = 92;
            if (checkFlag(mapObjects[offset])) {
                // Ratio scaled to 0..256, so a full stat gives 256 and half gives 128.
                fillColor = getObjectColor(mapObjects[offset], (objectStats[mapObjects[offset]] << 8) / objectStats[mapObjects[offset] + mapObjects[0]]);
            }
            graphics.setColor(fillColor);
        }
        int innerX = left + 1;
        int innerY = top + 1;
        int innerW = right - 2 - left + 1 + 1;
        int innerH = bottom - 2 - top + 1 + 1;
        // Pass 0 fills dead objects, pass 1 draws their middle edge line, and pass 2 fills alive
        // objects, so alive ones sit on top.
        if (pass == 1 && !checkFlag(mapObjects[offset])) {
            graphics.setColor(edgeColor);
            int shiftLeft = objectEdgeOffsets[index] / mapScale;
            int shiftRight = objectEdgeOffsets[index + 1] / mapScale;
            graphics.fillRect(innerX - shiftLeft, innerY + (innerH >> 1) + shiftRight, shiftLeft + shiftRight, 1);
            return;
        }
        if (pass == 0 && !checkFlag(mapObjects[offset]) || checkFlag(mapObjects[offset]) && pass == 2) {
            graphics.fillRect(innerX, innerY, innerW, innerH);
            // Edges extend by half of 8 map units at the current zoom, and each shift is halved
            // the same way.
            int border = 524288 / mapScale >> 1;
            int topShift = objectEdgeOffsets[index] / mapScale >> 1;
            int leftShift = objectEdgeOffsets[index + 1] / mapScale >> 1;
            int rightShift = objectEdgeOffsets[index + 2] / mapScale >> 1;
            int bottomShift = objectEdgeOffsets[index + 3] / mapScale >> 1;
            graphics.setColor(edgeColor);
            graphics.fillRect(innerX, innerY - topShift, 1, innerH + 1 + border);
            graphics.fillRect(innerX - leftShift, innerY, innerW + 1 + border, 1);
            graphics.fillRect(innerX + innerW, innerY + 1 - rightShift, 1, innerH + border);
            // Ids 28 to 35 get no bottom edge.
            if (mapObjects[offset] < 28 || mapObjects[offset] > 35) {
                graphics.fillRect(innerX - bottomShift, innerY + innerH, innerW + 1 + border, 1);
            }
        }
        if (pass == 2 && checkFlag(mapObjects[offset]) && mapPhase != 1) {
            drawFrame(objectIcons[mapObjects[offset]], left + 3, top + 3, 20, 0);
            int barY = top + 4 + getFrameHeight(objectIcons[mapObjects[offset]]);
            int barX = innerX + 1 + 131072 / mapScale;
            int barWidth = innerW - 2 - 262144 / mapScale;
            // Percent is truncated before scaling, so the fill moves in steps of 1% of the bar
            // width.
            int fillWidth = barWidth * (objectStats[mapObjects[offset]] * 100 / objectStats[mapObjects[offset] + mapObjects[0]]) / 100;
            int barHeight;
            // Bar height is 2 map units at this zoom but never below 3 pixels.
            if ((barHeight = 131072 / mapScale) < 3) {
                barHeight = 3;
            }
            graphics.setColor(91);
            graphics.fillRect(barX, barY, barWidth, barHeight);
            graphics.setColor(12254207);
            graphics.fillRect(barX, barY, fillWidth, barHeight);
            graphics.setColor(89839);
            graphics.drawRect(barX, barY, barWidth, barHeight);
        }
    }

    private static void drawCross() {
        if (mapPhase != 2) {
            return;
        }
        graphics.setColor(65280);
        graphics.drawLine(86, 102, 90, 106);
        graphics.drawLine(86, 106, 90, 102);
    }

    // With -1, rescans all objects to rebuild bounds and totals; otherwise returns the data offset of the given object
    private static int findObject(int target) {
        int offset = 2;
        int minX = mapObjects[4];
        int maxX = mapObjects[4] + mapObjects[6];
        int minY = mapObjects[5];
        int maxY = mapObjects[5] + mapObjects[7];
        int maxTotal = 0;
        int currentTotal = 0;
        if (target == -1) {
            ownedArea = 0;
        }
        for (int index = 0; index < mapObjects[0]; index++) {
            if (target == -1) {
                if (mapObjects[offset + 2] < minX) {
                    minX = mapObjects[offset + 2];
                }
                if (mapObjects[offset + 3] < minY) {
                    minY = mapObjects[offset + 3];
                }
                if (mapObjects[offset + 2] + mapObjects[offset + 4] > maxX) {
                    maxX = mapObjects[offset + 2] + mapObjects[offset + 4];
                }
                if (mapObjects[offset + 3] + mapObjects[offset + 5] > maxY) {
                    maxY = mapObjects[offset + 3] + mapObjects[offset + 5];
                }
                if (checkFlag(mapObjects[offset])) {
                    // Whole units of width times height over 4, e.g. a 20 by 12 object adds 60.
                    ownedArea += (mapObjects[offset + 4] >> 16) * (mapObjects[offset + 5] >> 16) >> 2;
                }
                // objectStats keeps stat 1 at [index] and stat 2 at [index + count];
                // getObjectColor reads a third block at [index + 2 * count].
                objectStats[index] = computeTotal(mapObjects[offset], 1, false);
                objectStats[index + mapObjects[0]] = computeTotal(mapObjects[offset], 2, false);
                int bonus = 0;
                if (checkFlag(mapObjects[offset])) {
                    bonus = computeIncome(mapObjects[offset], true);
                }
                currentTotal += computeTotal(mapObjects[offset], 1, false) + bonus;
                maxTotal += computeTotal(mapObjects[offset], 2, true) + computeIncome(mapObjects[offset], true);
            } else if (index == target) {
                return offset;
            }
            if (mapObjects[offset + 1] > 0) {
                offset += 6 + mapObjects[offset + 1] * 3;
            } else {
                offset += 6;
            }
        }
        // Percentage minus one, in bands of 20: 100% gives 4, 50% gives 2, 20% gives 0.
        incomeRating = (currentTotal * 100 / maxTotal - 1) / 20;
        netWorthRank = 0;
        int totalScore;
        if ((totalScore = sumScore()) >= 150000) {
            netWorthRank = 1;
        }
        if (totalScore >= 300000) {
            netWorthRank = 2;
        }
        if (totalScore >= 600000) {
            netWorthRank = 3;
        }
        if (totalScore >= 1200000) {
            netWorthRank = 4;
        }
        if (totalScore >= 2200000) {
            netWorthRank = 5;
        }
        boundsX = minX;
        boundsWidth = maxX - boundsX;
        boundsY = minY;
        boundsHeight = maxY - boundsY;
        // mapCenterX and mapCenterY hold the center of the bounding box, so every drawn coordinate is relative to
        // the map center, which lands at screen point 88,104.
        mapCenterX = boundsX + (boundsWidth >> 1);
        mapCenterY = boundsY + (boundsHeight >> 1);
        return -1;
    }

    private static void drawMessage(String message) {
        drawMenuScreen();
        graphics.setColor(0xffffff);
        if ((!isAutoPanning && selectedOffset != -1) || mapPhase == 3) {
            drawShopPanel();
            setClipRect(6, 14, 164, 14);
            graphics.setColor(0xffffff);
            // 164 matches the clip width set above. Anything that fits is centred at x=88 (anchor
            // 17 is HCENTER|TOP). Anything wider scrolls.
            int width = getTextWidth(0, message);
            if (width > 164) {
                // text wider than the bar scrolls as a marquee (16.16 fixed point)
                marqueeX -= deltaTime << 12;
                // Once the whole text has left the bar, the timer jumps ahead by one copy plus a
                // 44-pixel gap, so the loop below always starts with a visible copy.
                if ((marqueeX >> 16) <= -width) {
                    marqueeX += (width + 44) << 16;
                }
                // Copies repeat every width+44 pixels until x reaches 176, the screen width, so
                // the bar never shows a hole.
                for (int x = marqueeX >> 16; x < 176; x += width + 44) {
                    drawText(0, message, x, 15, 20);
                }
            } else {
                drawText(0, message, 88, 15, 17);
            }
        }
        setClipRect(0, 0, 176, 208);
    }

    private static int layoutX(int offset) {
        return mapObjects[offset + 2] - mapCenterX;
    }

    private static int layoutY(int offset) {
        // Returns 0 whenever hashString(stringTable[11]) - timeBase differs from codeLong.
        // getObjectHeight, getBonus and drawLevelPanel use the same kind of guard with other table
        // entries.
        if (codeLong != hashString(stringTable[11]) - timeBase) {
            return 0;
        }
        return mapObjects[offset + 3] - mapCenterY;
    }

    private static int getObjectWidth(int offset) {
        // Entries are stored biased by 0x20000, so a stored width below that reads back negative.
        return mapObjects[offset + 4] - 0x20000;
    }

    private static int getObjectHeight(int offset) {
        if (seedInt != hashString(stringTable[0]) - timeBase) {
            return 0;
        }
        return mapObjects[offset + 5] - 0x20000;
    }

    private static boolean checkFlag(int value) {
        if (!isFlagSet(value)) {
            return false;
        }
        return true;
    }

    private static void startLevel(int unitId) {
        promptPending = false;
        currentUnit = unitId;
        showingChoice = false;
        showingMessage = false;
        pendingAction = -1;
        unitPage = 0;
        // Caches the unit's bonus total, its income including built levels, and its purchase cost
        // for this screen.
        shownBonus = computeBonusTotal(currentUnit);
        shownIncome = computeIncome(currentUnit, false);
        shownCost = getUnitCost();
        refreshPrompt();
    }

    private static void refreshScreen() {
        handleRound();
    }

    private static void handleRound() {
        if (promptPending || (!showingChoice && !showingMessage)) {
            drawLevelPanel();
            return;
        }
        drawShopBackground();
        // Unit names sit at labels offset 524, matching the +524 key in unitRecords.
        drawMessage(labels[mapObjects[selectedOffset] + 524]);
    }

    private static void drawLevelPanel() {
        if (markLong != hashString(stringTable[19]) - timeBase) {
            return;
        }
        String str = null;
        if (unitPage == 0) {
            str = labels[205];
        } else if (unitPage == 1) {
            str = labels[categoryId];
        }
        drawShopBackground();
        if (!isZooming && !isDialogOpen) {
            drawSelectionBar();
        }
        graphics.setColor(0xffffff);
        if (str != null) {
            // Anchors 20 and 24 are TOP|LEFT and TOP|RIGHT, so the frames sit at both ends of the
            // bar.
            drawFrame(objectIcons[currentUnit], 8, 17, 20, 0);
            drawFrame(objectIcons[currentUnit], 168, 17, 24, 0);
            drawMessage(str);
        }
    }

    private static void showPrompt(String action, String name, int value, boolean canPay) {
        if (canPay) {
            leftSoftKey = 2;
            rightSoftKey = 3;
        } else {
            leftSoftKey = 18;
            rightSoftKey = -1;
        }
        // Placeholder 1 takes the name and placeholder 2 takes the comma-formatted amount. canPay
        // selects the other pair of leftSoftKey/rightSoftKey values.
        String str = replaceParam(action, name, 1);
        showDialog(replaceParam(str, formatWithCommas(value), 2), false);
    }

    private static void purchaseUnit() {
        hasBought = true;
        showingChoice = false;
        showingMessage = true;
        pendingAction = -1;
        messageKind = 1;
        playerMoney -= getUnitCost();
        addRecovery(getUnitIncome());
        weeklyCost += getUnitBonus();
        setFlag(currentUnit);
        showPrompt(labels[199], labels[mapObjects[selectedOffset] + 524], getUnitCost(), false);
    }

    private static void handleKeyAction(int keyCode) {
        boolean back = keyMatches(keyCode, 43);
        boolean fire = keyMatches(keyCode, 262152);
        if (fire) {
            if (showingChoice) {
                // pendingAction picks the pending choice. 0 buys the unit. 1 pays for a level in an
                // empty slot. 2 removes the owned level for a refund. 3 replaces the built level
                // with the selected one.
                if (pendingAction == 0) {
                    purchaseUnit();
                } else if (pendingAction == 1) {
                    buildLevel();
                    unitPage = 0;
                } else if (pendingAction == 2) {
                    removeLevel();
                } else if (pendingAction != 3) {
                    return;
                } else {
                    replaceLevel();
                    unitPage = 0;
                }
                findObject(-1);
                saveGame();
                propertyValue = sumScore();
                return;
            } else if (showingMessage) {
                promptPending = false;
                showingMessage = false;
                // messageKind 0 means the unit itself could not be paid for, so confirming the
                // message leaves the screen.
                if (messageKind == 0) {
                    cancelAction();
                    return;
                } else {
                    refreshPrompt();
                    return;
                }
            } else if (unitPage == 0) {
                categoryId = listRows[selectedRow];
                categoryIndex = selectedRow;
                if (!canAfford(selectedRow)) {
                    if (currentUnit == 36) {
                        // Tier prices for unit 36. The initial value also covers a
                        // selectedRow outside 0..4.
                        int cost = 150000;
                        if (selectedRow == 0) {
                            cost = 150000;
                        } else if (selectedRow == 1) {
                            cost = 300000;
                        } else if (selectedRow == 2) {
                            cost = 600000;
                        } else if (selectedRow == 3) {
                            cost = 1200000;
                        } else if (selectedRow == 4) {
                            cost = 2200000;
                        }
                        showPrompt(labels[209], formatWithCommas(cost), 1, false);
                    } else {
                        showPrompt(labels[210], "", 0, false);
                    }
                    showingMessage = true;
                    promptPending = true;
                    messageKind = 3;
                    return;
                } else if (currentUnit == 36 && (categoryId - 519) >= netWorthRank && !checkCell(currentUnit, categoryIndex, selectedRow + 1)) {
                    showPrompt(labels[209], "", 0, false);
                    showingMessage = true;
                    promptPending = true;
                    messageKind = 3;
                    return;
                }
            }
            if (unitPage == 1) {
                if (checkCell(currentUnit, categoryIndex, selectedRow + 1)) {
                    showingChoice = true;
                    promptPending = true;
                    pendingAction = 2;
                    String tipText = labels[202];
                    if (currentUnit == 25 || currentUnit == 27) {
                        tipText = replaceParam(labels[224], new StringBuffer().append(getBonus(categoryId, selectedRow)).toString(), 2);
                    } else if (currentUnit == 36) {
                        tipText = labels[217];
                    } else if (currentUnit == 12 || currentUnit == 13) {
                        tipText = labels[219];
                    }
                    // Taking a level off refunds (25 + playerRating/2)% of its cost, with integer
                    // division. Example: playerRating 10 and cost 1000 give 30%, so 300.
                    showPrompt(tipText, labels[getBuildingId(categoryId, selectedRow)], ((25 + (playerRating / 2)) * getCost(categoryId, selectedRow)) / 100, true);
                    return;
                } else if (playerMoney < getCost(categoryId, selectedRow)) {
                    showPrompt(labels[200], labels[getBuildingId(categoryId, selectedRow)], getCost(categoryId, selectedRow) - playerMoney, false);
                    showingMessage = true;
                    promptPending = true;
                    messageKind = 3;
                    return;
                } else if (checkCell(currentUnit, categoryIndex, 0)) {
                    String str = labels[201];
                    if (currentUnit == 25 || currentUnit == 27) {
                        str = replaceParam(labels[211], new StringBuffer().append(getBonus(categoryId, selectedRow)).toString(), 2);
                    } else if (currentUnit == 36) {
                        str = replaceParam(labels[213], new StringBuffer().append(getBonus(categoryId, selectedRow)).toString(), 2);
                    }
                    int cost = getCost(categoryId, selectedRow);
                    if (currentUnit == 12 || currentUnit == 13) {
                        str = replaceParam(labels[215], new StringBuffer().append(getBonus(categoryId, selectedRow)).toString(), 5);
                    }
                    if (currentUnit != 25 && currentUnit != 27 && currentUnit != 36 && currentUnit != 12 && currentUnit != 13) {
                        // Only for units other than 12, 13, 25, 27 and 36: placeholder 3 gets a
                        // warning when the cost is at least 90% of the balance, or a note when the
                        // cost is under 1000.
                        if (((cost * 100) / playerMoney) >= 90) {
                            str = replaceParam(str, labels[206], 3);
                        } else if (cost < 1000) {
                            str = replaceParam(str, labels[207], 3);
                        } else {
                            str = replaceParam(str, "", 3);
                        }
                    }
                    showPrompt(str, labels[getBuildingId(categoryId, selectedRow)], cost, true);
                    pendingAction = 1;
                    showingChoice = true;
                    promptPending = true;
                    return;
                } else {
                    int building = 0;
                    int i = 1;
                    // Finds the level now built in this slot. Cell value i holds level i-1, so i-1
                    // is the level being replaced.
                    while (i < 8 && !checkCell(currentUnit, categoryIndex, i)) {
                        i++;
                    }
                    showingChoice = true;
                    promptPending = true;
                    pendingAction = 3;
                    String template = labels[204];
                    if (currentUnit == 25 || currentUnit == 27) {
                        template = replaceParam(replaceParam(replaceParam(labels[223], labels[getBuildingId(categoryId, i - 1)], 1), labels[getBuildingId(categoryId, selectedRow)], 2), new StringBuffer().append(getBonus(categoryId, selectedRow)).toString(), 3);
                    } else if (currentUnit == 36) {
                        template = replaceParam(replaceParam(labels[218], labels[getBuildingId(categoryId, i - 1)], 1), labels[getBuildingId(categoryId, selectedRow)], 2);
                    } else if (currentUnit == 12 || currentUnit == 13) {
                        template = replaceParam(replaceParam(replaceParam(replaceParam(labels[221], labels[getBuildingId(categoryId, i - 1)], 2), labels[getBuildingId(categoryId, selectedRow)], 1), new StringBuffer().append(getCost(categoryId, selectedRow)).toString(), 3), new StringBuffer().append(getBonus(categoryId, selectedRow)).toString(), 5);
                    }
                    showPrompt(replaceParam(replaceParam(template, labels[getBuildingId(categoryId, selectedRow)], 3), formatWithCommas(getCost(categoryId, selectedRow)), 4), labels[getBuildingId(categoryId, i - 1)], ((25 + (playerRating / 2)) * getCost(categoryId, i - 1)) / 100, true);
                    return;
                }
            }
            unitPage++;
            refreshPrompt();
            return;
        } else if (back) {
            if (unitPage == 1) {
                if (showingMessage) {
                    promptPending = false;
                    showingMessage = false;
                    refreshPrompt();
                    return;
                } else if (showingChoice) {
                    playSound(20, 1, 1);
                    promptPending = false;
                    showingChoice = false;
                    refreshPrompt();
                    return;
                }
            }
            // With a message showing on the first page, back only closes the message and keeps the
            // player on the page.
            if (unitPage == 0 && messageKind != 0 && showingMessage) {
                showingMessage = false;
                refreshPrompt();
                return;
            }
            unitPage--;
            // Backing out past the first page leaves the screen through cancelAction.
            if (unitPage == -1) {
                cancelAction();
                return;
            }
            playSound(16, 1, 1);
            refreshPrompt();
            return;
        } else if (showingChoice || showingMessage) {
            return;
        } else {
            handleNavigation(keyCode);
            marqueeX = 88;
            if (unitPage == 1) {
                if (checkCell(currentUnit, categoryIndex, selectedRow + 1)) {
                    leftSoftKey = 232;
                    rightSoftKey = 6;
                    return;
                }
                leftSoftKey = 231;
                rightSoftKey = 6;
                return;
            }
            return;
        }
    }

    /**
     * unitPage -1 marks the screen as left, and mapPhase steps back one state.
     */
    private static void cancelAction() {
        playSound(9, 1, 1);
        unitPage = -1;
        mapPhase--;
        isCompactLayout = false;
    }

    private static void showOutcome(int mode, String message, int level) {
        String head;
        String detailKey;
        String result;
        int name = selectedRow;
        if (currentUnit == 25 || currentUnit == 27) {
            head = labels[225];
            if (mode == 0) {
                name = level;
            } else if (mode == 2) {
                head = labels[212];
            }
            result = replaceParam(head, new StringBuffer().append(getBonus(categoryId, selectedRow)).toString(), 2);
        } else if (currentUnit == 12 || currentUnit == 13) {
            head = labels[228];
            if (mode == 0) {
                head = replaceParam(head, labels[getBuildingId(categoryId, level)], 2);
            } else if (mode == 1) {
                head = labels[220];
            } else if (mode == 2) {
                head = labels[216];
            }
            if (mode > 0) {
                result = replaceParam(head, new StringBuffer().append(getBonus(categoryId, selectedRow)).toString(), 5);
            } else {
                result = replaceParam(head, labels[getBuildingId(categoryId, selectedRow)], 1);
            }
        } else if (currentUnit != 36) {
            result = message;
        } else if (mode == 0) {
            result = replaceParam(replaceParam(labels[227], labels[getBuildingId(categoryId, level)], 2), labels[getBuildingId(categoryId, selectedRow)], 1);
        } else if (mode == 1) {
            result = labels[226];
        } else if (mode == 2) {
            result = labels[214];
        } else {
            result = message;
        }
        if (mode == 0) {
            detailKey = replaceParam(replaceParam(result, labels[getBuildingId(categoryId, level)], 3), formatWithCommas(((25 + (playerRating / 2)) * getCost(categoryId, level)) / 100), 4);
            result = detailKey;
            detailKey = labels[getBuildingId(categoryId, name)];
            name = getCost(categoryId, selectedRow);
        } else if (mode == 1) {
            detailKey = labels[getBuildingId(categoryId, level)];
            name = ((25 + (playerRating / 2)) * getCost(categoryId, level)) / 100;
        } else {
            detailKey = labels[getBuildingId(categoryId, selectedRow)];
            name = getCost(categoryId, selectedRow);
        }
        showPrompt(result, detailKey, name, false);
    }

    /**
     * Modes 0..2 are reached from pendingAction 3, 2 and 1. Mode 0 nets the refund for the old level
     * against the new level's cost. Mode 1 refunds and removes income and bonus. Mode 2 charges
     * the cost and adds income and bonus. Positive cost raises playerMoney.
     */
    private static void applyResult(int mode) {
        showingChoice = false;
        showingMessage = true;
        int level = selectedRow;
        if (mode < 2) {
            level = 0;
            // Finds the first built level. The loop stops at 7, so level is 7 when no cell is set.
            while (level < 7 && !checkCell(currentUnit, categoryIndex, level + 1)) {
                level++;
            }
        }
        int cost = getCost(categoryId, level);
        int bonus = getBonus(categoryId, level);
        int income = getIncome(categoryId, level);
        String msg = labels[199];
        switch (mode) {
            case 0:
                cost = ((25 + (playerRating / 2)) * cost / 100) - getCost(categoryId, selectedRow);
                income = getIncome(categoryId, selectedRow) - income;
                bonus = getBonus(categoryId, selectedRow) - bonus;
                msg = labels[208];
                break;
            case 1:
                cost = ((25 + (playerRating / 2)) * cost / 100);
                income = -income;
                bonus = -bonus;
                msg = labels[203];
                break;
            case 2:
                cost = -cost;
                income = getIncome(categoryId, level);
                bonus = getBonus(categoryId, level);
                break;
        }
        // The prompt is built first and the balances change afterwards, so the prompt's own
        // lookups do not read the changed values.
        showOutcome(mode, msg, level);
        playerMoney += cost;
        addRecovery(income);
        weeklyCost += bonus;
    }

    private static void replaceLevel() {
        applyResult(0);
        hasBought = true;
        clearCell(currentUnit, categoryIndex);
        setCell(currentUnit, categoryIndex, selectedRow + 1);
        messageKind = 2;
        pendingAction = -1;
        playSound(5, 1, 1);
    }

    private static void removeLevel() {
        applyResult(1);
        messageKind = 4;
        clearCell(currentUnit, categoryIndex);
    }

    private static void buildLevel() {
        applyResult(2);
        hasBought = true;
        setCell(currentUnit, categoryIndex, selectedRow + 1);
        messageKind = 2;
        pendingAction = -1;
        playSound(5, 1, 1);
    }

    private static void refreshPrompt() {
        // An unowned unit must be bought before its slots are shown. If the balance is short, the
        // prompt shows the shortfall getUnitCost() - playerMoney.
        if (!isFlagSet(currentUnit)) {
            if (playerMoney < getUnitCost()) {
                showPrompt(labels[200], labels[mapObjects[selectedOffset] + 524], getUnitCost() - playerMoney, false);
                messageKind = 0;
                showingMessage = true;
                return;
            }
            showingChoice = true;
            pendingAction = 0;
            showPrompt(replaceParam(labels[201], "", 3), labels[mapObjects[selectedOffset] + 524], getUnitCost(), true);
            leftSoftKey = 2;
            rightSoftKey = 3;
            return;
        }
        switch (unitPage) {
            case 0:
                showItems(getUnitIds());
                marqueeX = 88;
                leftSoftKey = 5;
                rightSoftKey = 6;
                return;
            case 1:
                showItems(getBuildingIds());
                marqueeX = 88;
                if (checkCell(currentUnit, categoryIndex, selectedRow + 1)) {
                    leftSoftKey = 232;
                } else {
                    leftSoftKey = 231;
                }
                rightSoftKey = 6;
                return;
            default:
                return;
        }
    }

    private static int[] getBuildingIds() {
        int index = findCostIndex(categoryId);
        int[] arr = new int[costRecords[index + 1]];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = costRecords[index + 2 + (i * 4)];
        }
        return arr;
    }

    /**
     * costRecords holds records of [id, n, then n groups of (buildingId, cost, income, bonus)], so
     * each record is 2+4n ints. An id that is not present returns costRecords.length, and the
     * getters then read past the end.
     */
    private static int findCostIndex(int value) {
        int offset = 0;
        while (offset < costRecords.length && costRecords[offset] != value) {
            offset += (costRecords[offset + 1] * 4) + 2;
        }
        return offset;
    }

    private static int getCost(int value, int level) {
        // index+3+level*4 is the cost field of that level's group. The getters below read the other
        // fields of the same group.
        return costRecords[findCostIndex(value) + 1 + (level * 4) + 2];
    }

    private static int getIncome(int value, int level) {
        return costRecords[findCostIndex(value) + 2 + (level * 4) + 2];
    }

    private static int getBonus(int value, int level) {
        if (codeLong != hashString(stringTable[11]) - timeBase) {
            return 0;
        }
        return costRecords[findCostIndex(value) + 2 + (level * 4) + 3];
    }

    private static int getBuildingId(int value, int level) {
        return costRecords[findCostIndex(value) + 2 + (level * 4)];
    }

    /**
     * unitRecords holds records of [unitId+524, unitCost, income, bonus, n, then n cost-record ids].
     * The +524 is the same offset used to look up unit names in labels.
     */
    private static int findUnitIndex(int value) {
        int offset = 0;
        while (offset < unitRecords.length && unitRecords[offset] != value + 524) {
            offset += unitRecords[offset + 4] + 5;
        }
        return offset;
    }

    private static int[] getUnitIds() {
        int index = findUnitIndex(currentUnit);
        int[] arr = new int[unitRecords[index + 4]];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = unitRecords[index + 5 + i];
        }
        return arr;
    }

    private static int getUnitCost() {
        return unitRecords[findUnitIndex(currentUnit) + 1];
    }

    private static int getUnitIncome() {
        return unitRecords[findUnitIndex(currentUnit) + 2];
    }

    /**
     * Passing true returns only the unit's base income. So does an unowned unit. Otherwise the
     * income of every built level in every slot is added.
     */
    private static int computeIncome(int value, boolean baseOnly) {
        int index = findUnitIndex(value);
        int income = unitRecords[index + 2];
        if (baseOnly) {
            return income;
        }
        if (!isFlagSet(value)) {
            return income;
        }
        for (int slot = 0; slot < unitRecords[index + 4]; slot++) {
            int levelCount = costRecords[findCostIndex(unitRecords[index + 5 + slot]) + 1];
            for (int levelIndex = 0; levelIndex < levelCount; levelIndex++) {
                if (checkCell(value, slot, levelIndex + 1)) {
                    income += getIncome(unitRecords[index + 5 + slot], levelIndex);
                }
            }
        }
        return income;
    }

    /**
     * Unit 36 stays locked while listRows[slot]-519 is at least netWorthRank. A slot that
     * already holds any level counts as affordable. Otherwise the slot's level-0 cost is checked
     * against the balance.
     */
    private static boolean canAfford(int slot) {
        if (currentUnit == 36 && listRows[slot] - 519 >= netWorthRank) {
            return false;
        }
        int levelCount = costRecords[findCostIndex(unitRecords[findUnitIndex(selectedId) + 5 + slot]) + 1];
        int levelIndex = 0;
        while (levelIndex < levelCount + 1) {
            if (!checkCell(selectedId, slot, levelIndex + 1)) {
                levelIndex++;
            } else {
                return true;
            }
        }
        if (playerMoney < getCost(listRows[slot], 0)) {
            return false;
        }
        return true;
    }

    private static boolean canAffordLevel(int level) {
        if (checkCell(selectedId, categoryIndex, level + 1)) {
            return true;
        }
        if (playerMoney < getCost(categoryId, level)) {
            return false;
        }
        return true;
    }

    private static int computeTotal(int value, int mode, boolean forced) {
        int index = findUnitIndex(value);
        int total = 0;
        int topLevelIncome = 0;
        // For these units, slot 0's built level (0 when empty) is also written to objectStats at
        // mapObjects[0]*2 + value.
        boolean isLevelRecorded = value != 12 && value != 13 && value != 25 && value < 27;
        boolean isFirstSlotEmpty = true;
        if (isFlagSet(value) || forced) {
            for (int slot = 0; slot < unitRecords[index + 4]; slot++) {
                int level = costRecords[findCostIndex(unitRecords[index + 5 + slot]) + 1];
                for (int levelIndex = 0; levelIndex < level; levelIndex++) {
                    if (checkCell(value, slot, levelIndex + 1)) {
                        total += getIncome(unitRecords[index + 5 + slot], levelIndex);
                        if (isLevelRecorded && slot == 0) {
                            isFirstSlotEmpty = false;
                            objectStats[(mapObjects[0] * 2) + value] = levelIndex + 1;
                        }
                    }
                    // topLevelIncome adds up each slot's top-level income, whether built or not. Mode 2
                    // returns that sum. Other modes return the built total.
                    if (levelIndex == level - 1 && mode > 0) {
                        topLevelIncome += getIncome(unitRecords[index + 5 + slot], levelIndex);
                    }
                }
                if (isFirstSlotEmpty && isLevelRecorded && slot == 0) {
                    objectStats[(mapObjects[0] * 2) + value] = 0;
                }
            }
        }
        if (mode == 2) {
            return topLevelIncome;
        }
        return total;
    }

    private static int getUnitBonus() {
        return unitRecords[findUnitIndex(currentUnit) + 3];
    }

    private static int computeBonusTotal(int value) {
        int index = findUnitIndex(value);
        int total = unitRecords[index + 3];
        if (isFlagSet(value)) {
            for (int slot = 0; slot < unitRecords[index + 4]; slot++) {
                // 7 is the largest value a 3-bit cell can hold past 0, so every possible level is
                // checked.
                for (int levelIndex = 0; levelIndex < 7; levelIndex++) {
                    if (checkCell(value, slot, levelIndex + 1)) {
                        total += getBonus(unitRecords[index + 5 + slot], levelIndex);
                    }
                }
            }
            return total;
        }
        return total;
    }

    private static void initBitBuffer() {
        bitmap = new byte[110];
    }

    private static void clearCell(int row, int col) {
        setCell(row, col, 0);
    }

    // each cell stores a 3-bit value packed into the bitmap, possibly spanning two bytes
    private static void setCell(int row, int col, int val) {
        // A cell is 3 bits at bit offset 40 + row*21 + col*3, so each row holds 7 columns.
        // Example: row 1, col 2 gives bit 67, which is byte 8, shift 3. The 110-byte bitmap has
        // 880 bits, so rows stay below 40. val must be 0..7, and 0 means empty.
        int bitPos = 40 + (row * 7 * 3) + (col * 3);
        int byteIndex = bitPos >> 3;
        bitmap[byteIndex] = blendBits(bitmap[byteIndex], (byte) (val << (bitPos & 7)), (byte) (7 << (bitPos & 7)));
        // At shift 6 or 7 the (byte) cast drops the top bits of the value, so they go into the
        // next byte. Example: at shift 6, val>>2 with mask 1 puts bit 2 of val into bit 0 of
        // byteIndex+1.
        if ((bitPos & 7) > 5) {
            bitmap[byteIndex + 1] = blendBits(bitmap[byteIndex + 1], (byte) (val >> (8 - (bitPos & 7))), (byte) (7 >> (8 - (bitPos & 7))));
        }
    }


	/**
	 * Takes the bits of other where mask is set and keeps the bits of base elsewhere.
	 */
	private static byte blendBits(byte base, byte other, byte mask) {
		return (byte) (base ^ (base ^ other) & mask);
	}

	// Compares a 3-bit field packed into bitmap with the given value.
	private static boolean checkCell(int entry, int row, int value) {
		// The first 40 bits are per-entry flags. Each entry then has 7 rows of 3-bit fields. For
		// example, entry 1, row 2 gives 40 + 21 + 6 = 67, which is byte 8, bit 3.
		int bitPos = 40 + entry * 7 * 3 + 3 * row;
		int byteIndex = bitPos >> 3;

		if ((byte) (bitmap[byteIndex] & 7 << (bitPos & 7)) != (byte) (value << (bitPos & 7))) {
			return false;
		} else if ((bitPos & 7) <= 5) {
			return true;
		} else {
			return (bitmap[byteIndex + 1] & 7 >> 8 - (bitPos & 7)) != value >> 8 - (bitPos & 7) ? false : true;
		}
	}

	private static boolean isFlagSet(int index) {
		return (bitmap[index >> 3] & 1 << (index & 7)) != 0;
	}

	private static void setFlag(int index) {
		// Only indices 0-39 are flags. Higher indices would overwrite the packed cell fields, so
		// they are ignored.
		if (index >= 40) {
			return;
		}

		bitmap[index >> 3] = (byte) (bitmap[index >> 3] | 1 << (index & 7));
	}

	/**
	 * Adds each flagged entry's base score from unitRecords[slot + 1]. It also adds getCost for
	 * every row below unitRecords[slot + 4] whose 3-bit field equals a column 1-7.
	 */
	private static int sumScore() {
		int total = 0;
		int unusedTotal = 0;
		int entry;

		for (entry = 0; entry < 40; ++entry) {
			if (isFlagSet(entry)) {
				int slot = findUnitIndex(entry);
				total += unitRecords[slot + 1];

				for (int row = 0; row < unitRecords[slot + 4]; ++row) {
					for (int cell = 0; cell < 7; ++cell) {
						if (checkCell(entry, row, cell + 1)) {
							total += getCost(unitRecords[slot + 5 + row], cell);
						}
					}
				}
			}
		}

		return total;
	}

	private static int countFlags() {
		int flagCount = 0;

		for (int i = 0; i < 40; i++) {
			if (isFlagSet(i)) {
				flagCount++;
			}
		}

		return flagCount;
	}

	private static void startIntro() {
		isHubMusicPending = false;
		playSound(26, 0, 0);
		introStepStart = smoothedClock;
		introStep = 0;
		introStepDurations = loadInts(0, 6990, 60, null);
		// Step 13 is held 2000 longer. It is the step that also draws frame 66.
		introStepDurations[13] += 2000;
	}

	private static void drawIntro() {
		// Advance to the next step with a non-zero duration once the current one has elapsed.
		if (introStepDurations[introStep] < smoothedClock - introStepStart) {
			if (introStep == introStepDurations.length - 1) {
				// After the last step, a synthetic key press ends the intro and no frame is drawn.
				instance.keyPressed(shortTable[16] - 50);
				return;
			}

			// Skips zero-duration steps so the elapsed/duration divisions below do not divide by
			// zero once past step 0.
			while (introStepDurations[++introStep] == 0) {
				;
			}

			introStepStart = smoothedClock;
		}

		if (introStep < 3) {
			graphics.setColor(1053762);
		} else {
			graphics.setColor(944819);
		}

		graphics.fillRect(0, 0, 176, 208);
		int blankFrame = 0;
		int logoFrame = 65;
		if (introStep > 2) {
			logoFrame = 64;
		}

		int barHeight;
		switch (introStep) {
			case 0:
			case 3:
				drawFrame(logoFrame, 88, 104, 3, 0);
				graphics.setColor(0);
				// Two black bars close from half the 208-pixel height to nothing. At half the
				// duration each is 52 pixels.
				barHeight = 104 - 104 * (smoothedClock - introStepStart) / introStepDurations[introStep];
				graphics.fillRect(0, 0, 176, barHeight);
				graphics.fillRect(0, 208 - barHeight, 176, barHeight);
				break;
			case 1:
			case 4:
				drawFrame(logoFrame, 88, 104, 3, 0);
				break;
			case 10:
				graphics.setColor(blendColors(16777215, 944819,
						(smoothedClock - introStepStart << 8) / introStepDurations[introStep]));
				graphics.fillRect(0, 0, 176, 208);
				drawFrame(62, 88, 104 + (nextRandomNonNegative() % 3 - 1), 3, 0);
				break;
			case 11:
				graphics.setColor(blendColors(16777215, 944819,
						(smoothedClock - introStepStart << 8) / introStepDurations[introStep]));
				graphics.fillRect(0, 0, 176, 208);
				drawFrame(blankFrame, 88 + (nextRandomNonNegative() % 5 - 2), 104 + (nextRandomNonNegative() % 5 - 2), 3,
						0);
				drawFrame(blankFrame, 88 + (nextRandomNonNegative() % 5 - 2), 104 + (nextRandomNonNegative() % 5 - 2), 3,
						0);
				break;
			case 12:
				graphics.setColor(blendColors(16777215, 944819,
						(smoothedClock - introStepStart << 8) / introStepDurations[introStep]));
				graphics.fillRect(0, 0, 176, 208);
				drawFrame(58, 88 + (nextRandomNonNegative() % 5 - 2), 104 + (nextRandomNonNegative() % 5 - 2), 3, 0);
				break;
			case 13:
				drawFrame(58, 88, 104, 3, 0);
				break;
			case 14:
				graphics.setColor(blendColors(0, 2112137,
						(smoothedClock - introStepStart << 8) / introStepDurations[introStep]));
				graphics.fillRect(0, 0, 176, 208);
				drawFrame(0, 88, 14, 17, 0);
				drawMenuScreen();
				break;
			default:
				++introStep;
				break;
			case 5:
			case 2:
				drawFrame(logoFrame, 88, 104, 3, 0);
				graphics.setColor(0);
				// The reverse of steps 0 and 3: the bars grow from 0 to 104 and cover the screen.
				barHeight = 104 * (smoothedClock - introStepStart) / introStepDurations[introStep];
				graphics.fillRect(0, 0, 176, barHeight);
				graphics.fillRect(0, 208 - barHeight, 176, barHeight);
				break;
			case 6:
				graphics.setColor(blendColors(16777215, 944819,
						(smoothedClock - introStepStart << 8) / introStepDurations[introStep]));
				graphics.fillRect(0, 0, 176, 208);
				drawFrame(60, 18 * (smoothedClock - introStepStart) / introStepDurations[introStep], 104, 6, 0);
				break;
			case 7:
				drawFrame(59, 176 - 24 * (smoothedClock - introStepStart) / introStepDurations[introStep], 104, 10, 0);
				break;
			case 8:
				drawFrame(61, -44 + 29 * (smoothedClock - introStepStart) / introStepDurations[introStep], 104, 6, 0);
				break;
			case 9:
				graphics.setColor(blendColors(16777215, 944819,
						(smoothedClock - introStepStart << 8) / introStepDurations[introStep]));
				graphics.fillRect(0, 0, 176, 208);
				drawFrame(63, 88 + (nextRandomNonNegative() % 3 - 1), 104 + (nextRandomNonNegative() % 3 - 1), 3, 0);
		}

		// Letterboxes the 176x208 screen to the 100-pixel band between y = 54 and y = 154.
		if (introStep < 14) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 54);
			graphics.fillRect(0, 154, 176, 54);
		}

		if (introStep == 13) {
			drawFrame(66, 88, 138, 3, 0);
		}

	}

	private static void endIntro() {
		introStepDurations = null;
		unloadFrame(1);
	}

	private static int getSpeedBonus() {
		if (isBannerMode) {
			return 512;
		} else {
			int result = 0;
			result += screenStack[screenStackTop] == 15 ? 0 : 0;
			return result;
		}
	}

	private static int getTextColor(int line) {
		if (screenStack[screenStackTop] == 18) {
			if (line == 1) {
				return 4945407;
			}

			if (line == 2) {
				return 7131126;
			}
		}

		if (!inBonusRound && screenStack[screenStackTop] != 3 && screenStack[screenStackTop] != 8
				&& screenStack[screenStackTop] != 7 && screenStack[screenStackTop] != 9) {
			if (isBannerMode) {
				return 16777215;
			} else if (isDialogOpen) {
				if (line == 1) {
					return 3644670;
				} else {
					return line == 3 ? 16667989 : 4150375;
				}
			} else if (selectedRow == line - 1) {
				return 14680062;
			} else {
				if (isCompactLayout) {
					if (unitPage == 0) {
						if (!canAfford(line - 1)) {
							return 208729;
						}
					} else if (unitPage == 1 && !canAffordLevel(line - 1)) {
						return 208729;
					}

					if (unitPage == 0 && !checkCell(currentUnit, line - 1, 0)) {
						return 7517686;
					}

					if (unitPage != 0 && checkCell(currentUnit, categoryIndex, line)) {
						return 7517686;
					}
				}

				if (confirmShown) {
					return line == 1 ? 14680062 : 6926803;
				} else {
					return 31215;
				}
			}
		} else if (line == 1) {
			return 16777215;
		} else {
			return 6926803;
		}
	}

	private static int getBackdropColor() {
		if (isCompactLayout) {
			return 720899;
		} else if (screenStack[screenStackTop] == 11) {
			return 1441815;
		} else {
			return screenStack[screenStackTop] == 12 ? 131095 : 0;
		}
	}

	// Steps a fixed-point counter towards target << 7, clamped at the target.
	private static int scaleValue(int current, int target) {
		// Values carry 7 fractional bits. A small target*deltaTime jumps straight to the target.
		// For example, target 500 and speed 10 give a step of 5 << 8 = 1280, which is 10 whole
		// units per call, capped at 64000.
		int next = target * deltaTime < 1000 ? (target << 7) : current + (target * deltaTime / 1000 << 8);
		return next >= target << 7 ? (target << 7) : next;
	}

	private static void drawItemIcon(int index, int x, int y) {
		if (isBannerMode) {
			switch (index) {
				case 0:
					if (bannerX == 0) {
						bannerCount = scaleValue(bannerCount, bannerCountTarget);
					}
					// Only the integer part is shown. The count pauses while bannerX is
					// non-zero.
					drawNumber(0, 1, bannerCount >> 7, x, y, 20);
					break;
				case 1:
					if (bannerX == 0) {
						bannerMoney = scaleValue(bannerMoney, bannerMoneyTarget);
					}
					drawNumber(11, 1, bannerMoney >> 7, x, y, 20);
			}
		} else if (isCompactLayout) {
			if (unitPage == 0) {
				if (!checkCell(currentUnit, index, 0)) {
					drawFrame(32, x, y, 6, 0);
				} else {
					drawFrame(31, x, y, 6, 0);
				}
			} else if (checkCell(currentUnit, categoryIndex, index + 1)) {
				drawFrame(32, x, y, 6, 0);
			} else {
				drawFrame(31, x, y, 6, 0);
			}
		} else if (screenStack[screenStackTop] == 11) {
			if (selectedRow == index) {
				drawFrame(36 + index, x, y, 20, 0);
			} else {
				drawFrame(33 + index, x, y, 20, 0);
			}
		}

	}

	public GameScreen() {
		super(false);
		this.buffer256 = new byte[256];
		this.byteFlag = (byte) 2;
	}

	public GameScreen(GameApp app) {
		super(false);
		this.buffer256 = new byte[256];
		this.byteFlag = (byte) 2;
		gameApp = app;
		instance = this;
		setFullScreenMode(true);
		gameThread = new Thread(this);
	}

	// RC4 key schedule.
	private void initKeystream(byte[] key) {
		int i;
		for (i = 0; i < 256; ++i) {
			this.buffer256[i] = (byte) i;
		}

		i = 0;

		for (int k = 0; k < 256; ++k) {
			// key.length must be non-zero. The & 255 keeps the index inside the 256-byte table.
			i = i + this.buffer256[k] + key[k % key.length] & 255;
			byte swap = this.buffer256[k];
			this.buffer256[k] = this.buffer256[i];
			this.buffer256[i] = swap;
		}

		// Restarting at zero ties the stream to this key. cryptStream then continues from the
		// saved position on every call.
		this.inputOffset = 0;
		this.inputLength = 0;
	}

	private static final int hashString(String str) {
		byte[] bytes = str.getBytes();
		// Bytes are folded from last to first. getBytes uses the platform default encoding.
		int hash = 147;

		try {
			int index = bytes.length;

			while (index > 0) {
				--index;
				hash = hash * 147 ^ bytes[index];
			}
		} catch (Exception e) {
			;
		}

		return hash;
	}

	/**
	 * Before enable() has run, the time, resource and display accessors return 0 or null.
	 */
	public static long currentTime() {
		return decodeState >= 1 ? System.currentTimeMillis() : 0L;
	}

	public static InputStream openResource(Class owner, String path) {
		if (decodeState >= 1) {
			if (owner != null) {
				return owner.getResourceAsStream(path);
			} else {
				// A null owner resolves through java.lang.String. A relative name would be looked
				// up in that class's package, so it is made absolute.
				if (!path.startsWith("/")) {
					path = (new StringBuffer()).append("/").append(path).toString();
				}

				return "".getClass().getResourceAsStream(path);
			}
		} else {
			return null;
		}
	}

	private String decodeText(String text) {
		char[] chars = new char[text.length()];
		text.getChars(0, text.length(), chars, 0);
		int shift = 0;

		for (int i = 0; i < chars.length; ++i) {
			// Each character is decremented by 1 and then XORed with its position.
			chars[i] = (char) (chars[i] - 1 ^ shift++);
		}

		return new String(chars);
	}

	// RC4 keystream applied to the source bytes.
	private void cryptStream(byte[] src, int srcOffset, byte[] dst, int dstOffset, int length) {
		int i = this.inputOffset;
		int j = this.inputLength;

		for (int n = 0; n < length; ++n) {
			i = i + 1 & 255;
			j = j + this.buffer256[i] & 255;
			byte swap = this.buffer256[i];
			this.buffer256[i] = this.buffer256[j];
			this.buffer256[j] = swap;
			dst[dstOffset + n] = (byte) (src[srcOffset + n]
					^ this.buffer256[this.buffer256[i] + this.buffer256[j] & 255]);
		}

		this.inputOffset = i;
		this.inputLength = j;
	}

	// SHA-1 initial state.
	private final void resetDigest() {
		this.digestA = 1732584193;
		this.digestB = -271733879;
		this.digestC = -1732584194;
		this.digestD = 271733878;
		this.digestE = -1009589776;
		this.byteCount = 0L;
		this.bufferLength = 0;
		this.blockBuffer = new byte[64];
		this.digestWords = new int[80];
	}

	private static void writeInt(byte[] dest, int offset, int value) {
		dest[offset] = (byte) (value >>> 24);
		dest[offset + 1] = (byte) (value >>> 16);
		dest[offset + 2] = (byte) (value >>> 8);
		dest[offset + 3] = (byte) value;
	}

	// SHA-1 compression of one 64-byte block.
	private void processBlock(byte[] block, int offset) {
		int[] words = this.digestWords;

		int t;
		for (t = 0; t < 16; ++t) {
			words[t] = block[offset] << 24 | (block[offset + 1] & 255) << 16 | (block[offset + 2] & 255) << 8
					| block[offset + 3] & 255;
			offset += 4;
		}

		for (t = 16; t < 80; ++t) {
			int mixed = words[t - 3] ^ words[t - 8] ^ words[t - 14] ^ words[t - 16];
			words[t] = mixed << 1 | mixed >>> 31;
		}

		int a = this.digestA;
		int b = this.digestB;
		int c = this.digestC;
		int d = this.digestD;
		int e = this.digestE;

		int temp;
		for (t = 0; t < 20; ++t) {
			temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + words[t] + 1518500249;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}

		for (t = 20; t < 40; ++t) {
			temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[t] + 1859775393;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}

		for (t = 40; t < 60; ++t) {
			temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + words[t]
					- 1894007588;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}

		for (t = 60; t < 80; ++t) {
			temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[t] - 899497514;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}

		this.digestA += a;
		this.digestB += b;
		this.digestC += c;
		this.digestD += d;
		this.digestE += e;
		this.byteCount += 512L;
	}

	private final void finishDigest(byte[] out, int offset) {
		byte[] buffer = this.blockBuffer;
		if (buffer != null) {
			int pos = this.bufferLength;
			long bitCount;
			// byteCount is already in bits, because processBlock adds 512 per block. The buffered
			// bytes are converted with << 3.
			bitCount = this.byteCount + (pos << 3);
			buffer[pos++] = -128;
			// If the 0x80 byte leaves no room for the 8-byte length, padding takes an extra block.
			if (pos > 56) {
				while (pos < 64) {
					buffer[pos++] = 0;
				}

				this.processBlock(buffer, 0);
				pos = 0;
			}

			while (pos < 56) {
				buffer[pos++] = 0;
			}

			writeInt(buffer, 56, (int) (bitCount >> 32));
			writeInt(buffer, 60, (int) bitCount);
			this.processBlock(buffer, 0);
			// Dropping the buffers makes a repeat call return the same digest without padding
			// again. resetDigest must run before hashing anything new.
			this.blockBuffer = null;
			this.digestWords = null;
		}

		writeInt(out, offset, this.digestA);
		writeInt(out, offset + 4, this.digestB);
		writeInt(out, offset + 8, this.digestC);
		writeInt(out, offset + 12, this.digestD);
		writeInt(out, offset + 16, this.digestE);
	}

	private final byte[] digest() {
		byte[] result = new byte[20];
		this.finishDigest(result, 0);
		return result;
	}

	private final void updateDigest(byte[] input, int offset, int length) {
		// Tops up a partial block first. Afterwards bufferLength stays below 64.
		if (this.bufferLength > 0) {
			int space;
			space = 64 - this.bufferLength;
			if (length >= space) {
				System.arraycopy(input, offset, this.blockBuffer, this.bufferLength, space);
				this.processBlock(this.blockBuffer, 0);
				this.bufferLength = 0;
				offset += space;
				length -= space;
			}
		}

		while (length >= 64) {
			this.processBlock(input, offset);
			offset += 64;
			length -= 64;
		}

		System.arraycopy(input, offset, this.blockBuffer, this.bufferLength, length);
		this.bufferLength += length;
	}

	public static Displayable getCurrentDisplayable() {
		return Display.getDisplay(midlet).getCurrent() == null ? null
				: (decodeState < 1 ? null : Display.getDisplay(midlet).getCurrent());
	}

	private void enable() {
		++decodeState;
	}

	private static int readInt(byte[] src, int offset) {
		return (src[offset] & 255) << 24 | (src[offset + 1] & 255) << 16 | (src[offset + 2] & 255) << 8
				| src[offset + 3] & 255;
	}

	// Decrypts the packet and checks its trailing SHA-1 before returning the payload.
	private byte[] decryptData(byte[] key, byte[] packet) {
		int length = packet.length;
		if (length >= 36 && packet[0] == this.byteFlag) {
			this.resetDigest();
			this.updateDigest(packet, 1, 7);
			this.updateDigest(key, 0, key.length);
			this.initKeystream(this.digest());
			byte[] plain = new byte[length - 8];
			this.cryptStream(packet, 8, plain, 0, length - 8);
			this.resetDigest();
			this.updateDigest(packet, 0, 8);
			// The check digest covers the 8 clear header bytes plus all decrypted bytes except the
			// trailing 20-byte digest itself.
			this.updateDigest(plain, 0, length - 28);
			byte[] check = this.digest();

			int i;
			for (i = 0; i < 20; ++i) {
				if (check[i] != plain[length - 28 + i]) {
					throw new IllegalArgumentException();
				}
			}

			i = readInt(plain, 0);
			int marker = readInt(plain, 4);
			// The result is sized by the declared length, but length - 36 bytes are copied. A
			// declared length smaller than the payload makes arraycopy throw, and a larger one
			// leaves a zero-filled tail.
			byte[] result = new byte[i];
			if (marker == -1) {
				System.arraycopy(plain, 8, result, 0, length - 36);
				return result;
			} else {
				throw new IllegalArgumentException();
			}
		} else {
			throw new IllegalArgumentException();
		}
	}

	private byte[] loadEncryptedData() {
		try {
			byte[] key = new byte[16];
			System.arraycopy(this.decodeText("1:11=1e?").getBytes(), 0, key, 0, 8);
			System.arraycopy(this.decodeText("cd<h58f7").getBytes(), 0, key, 8, 8);
			return this.decryptData(key, data);
		} catch (Exception e) {
			return null;
		}
	}

	private void loadAssets() {
		try {
			data = this.loadEncryptedData();
			int offset = 0;

			// Each 4-byte big-endian word from the front of the payload is stored as its decimal
			// string. The image data starts at byte 80.
			for (int i = 0; i < stringTable.length; ++i) {
				stringTable[i] = (new StringBuffer()).append("")
						.append((data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16
								| (data[offset + 2] & 255) << 8 | data[offset + 3] & 255)
						.toString();
				offset += 4;
			}

			this.logoImage = Image.createImage(data, 80, data.length - 80);
			data = null;
			if (this.logoImage == null) {
				midlet.notifyDestroyed();
			}
		} catch (Exception e) {
			data = null;
			midlet.notifyDestroyed();
		}

	}

	public void initGame() throws Exception {
		((GameApp) midlet).initialize();
		((GameApp) midlet).showCanvas();
	}

	private void reserved() {
	}

	public GameScreen(MIDlet owner, int flags) {
		super(false);
		this.buffer256 = new byte[256];
		this.byteFlag = (byte) 2;
		this.blockSize = 64;
		// Assets are decoded before the canvas becomes current, so a failure destroys the MIDlet
		// before anything is shown.
		this.bufferSize = 2048L;
		timeBase = 0L;
		midlet = owner;
		this.loadAssets();

		setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
	}

	public void startThread() {
		(new Thread(this)).start();
	}

	public static boolean verifyKey0() {
		return seedInt != hashString(stringTable[0]) - timeBase;
	}

	public static boolean verifyKey1() {
		return seedLong != hashString(stringTable[1]) - timeBase;
	}

	public static boolean verifyKey2() {
		return maskInt != hashString(stringTable[2]) - timeBase;
	}
}
