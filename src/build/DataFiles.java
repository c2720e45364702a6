import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

/**
 * Writes the data files the game reads from the jar root into OUTDIR: i, l, p, g0-g5, b0, s.
 * Usage: java src/build/DataFiles.java OUTDIR [TEXTS]  (TEXTS defaults to src/build/texts.txt).
 * Read by GameScreen: loadData (i), loadTexts (l), loadPalettes (p), loadFrame/readFrame (g0-g5),
 * loadSounds (s), loadBinary/loadInts (b0).
 */
public class DataFiles {

    // ---- Keys: shortTable[0..38]. The game keeps a key as its MicroEmulator code + 50 and tests a
    // set with the mask count<<16|start (GameScreen.keyMatches/isKeyDown).
    static final int UP = 49, DOWN = 48, LEFT = 47, RIGHT = 46, SELECT = 45, SOFT_L = 44, SOFT_R = 43,
            STAR = 92, POUND = 85;
    static int digit(int n) { return 98 + n; } // KEY_NUM0..9 (48..57) + 50; digitForKey

    /**
     * Exactly 39 entries. main copies them into st[0..38], and st[39] onward is filled by
     * writeFrames.
     */
    static final int[] KEYS = {
        UP, digit(2),                        // 0-1   up (0x20000): games, dialog paging, swap
        DOWN, digit(8),                      // 2-3   down (0x20002)
        LEFT, digit(4),                      // 4-5   left (0x20004)
        RIGHT, digit(6),                     // 6-7   right (0x20006)
        SELECT, digit(5), SOFT_L, SELECT,    // 8-11  fire (0x40008): games, hub, map
        UP, digit(2),                        // 12-13 menu up (0x2000C)
        DOWN, digit(8),                      // 14-15 menu down (0x2000E)
        SELECT, digit(5), SOFT_L, SELECT,    // 16-19 select / Yes / name done (0x40010); [16] is also
                                             //       the synthetic key of hide/showNotify and the intro end
        0, 0,                                // 20-21 unused
        SELECT, SOFT_L, SOFT_R, digit(5), POUND, // 22-26 intro skip (0x50016); holds [16]
        RIGHT, digit(6),                     // 27-28 menu side key, action 2 = +1 (0x2001B)
        LEFT, digit(4),                      // 29-30 menu side key, action 3 = -1 (0x2001D)
        LEFT, STAR,                          // 31-32 name entry delete (0x2001F); RIGHT commits a letter
        0, 0, 0, 0, 0, 0 };                  // 33-38 unused

    // ---- Palettes ("p"): entry 0 transparent, entry 1 the colour (RGB888 here, RGB565 in the file).
    static final int RED = 0, ORANGE = 1, YELLOW = 2, GREEN = 3, CYAN = 4, BLUE = 5, MAGENTA = 6,
            WHITE = 7, GREY = 8, BROWN = 9, NAVY = 10;
    /**
     * Order follows the RED..NAVY indices above.
     */
    static final int[] PALETTES = { 0xE03030, 0xF09020, 0xFFD020, 0x30C040, 0x30D0E0, 0x3060E0,
            0xD040D0, 0xFFFFFF, 0x909090, 0x9A6A3A, 0x203868 };
    static final int RAINBOW = -1; // frame k of a row uses palette k % 7, so neighbours differ

    // ---- Frames ("g0".."g5"): blank placeholders, every pixel palette index 1. One array per
    // record r (loaded by loadFrame(r)); rows {first id, last id, width, height, palette,
    // transformed copies...} (transforms: 1 rot90, 2 rot180, 3 rot270, 4 mirror X, 5 mirror Y).
    static final int[][][] RECORDS = {
        { // g0: loaded once at start (initialize), never released: menus, hub, dialogs
            {0, 0, 140, 44, YELLOW},         // title (menu top; intro steps 11, 14)
            {1, 10, 7, 10, WHITE},           // digits 0-9 (drawNumber, digitBase 1)
            {11, 11, 9, 10, ORANGE},         // money/price prefix
            {12, 12, 2, 4, WHITE},           // comma
            {13, 15, 4, 4, ORANGE},          // particles
            {16, 18, 7, 7, YELLOW},          // particles; rank sparkle on hub screens
            {19, 19, 9, 7, GREEN},           // energy icon (blinks with 20)
            {20, 20, 9, 7, YELLOW},
            {21, 21, 64, 3, CYAN},           // border sweep
            {22, 22, 6, 11, GREY},           // frame decoration: top, bottom, corners
            {23, 23, 10, 19, GREY},
            {24, 25, 11, 11, GREY},
            {26, 26, 8, 8, GREY},            // rating ticks: empty, 1-3 quarters, full
            {27, 29, 8, 8, ORANGE},
            {30, 30, 8, 8, YELLOW},
            {31, 31, 9, 9, GREY},            // check box off / on (32 is also the recovery icon)
            {32, 32, 9, 9, GREEN},
            {33, 35, 22, 23, BLUE},          // hub row icons, normal / selected
            {36, 38, 22, 23, CYAN},
            {39, 39, 12, 11, MAGENTA},       // property value, money, upkeep icons
            {40, 40, 12, 11, YELLOW},
            {41, 41, 12, 11, RED},
            {48, 48, 48, 64, BROWN},         // presenter beside dialogs
            {49, 49, 6, 6, WHITE, 5, 1, 3},  // speech bubble parts (drawDialogFrame)
            {50, 50, 10, 8, WHITE, 4},
            {51, 51, 6, 6, WHITE, 1, 3, 2},
            {52, 52, 8, 5, WHITE, 5},
            {53, 57, 40, 56, RAINBOW},       // characters: ceremony sprites, portraits (hub screen 14)
            {108, 108, 20, 20, GREY},        // corner ornament in mini-games
            {109, 111, 30, 40, YELLOW},      // countdown 1, 2, 3 (every mini-game)
            {112, 112, 18, 8, GREEN},        // time meter column: filled / empty
            {113, 113, 18, 8, GREY} },
        { // g1: intro (enterMenu loads it, the intro end releases it)
            {58, 58, 100, 90, CYAN}, {59, 59, 60, 60, RED}, {60, 60, 60, 60, GREEN},
            {61, 61, 60, 60, BLUE}, {62, 62, 100, 40, MAGENTA}, {63, 63, 80, 80, ORANGE},
            {64, 64, 120, 60, YELLOW}, {65, 65, 120, 60, WHITE}, // logos
            {66, 66, 140, 14, WHITE} },                          // caption
        { // g2: swap-sort mini-games 2/3 (initWaves loads, releaseBars releases)
            {67, 73, 22, 22, RAINBOW},       // cell symbols 0-6
            {74, 80, 22, 22, RAINBOW},       // stacked rows
            {81, 87, 22, 22, WHITE},         // flashed cells
            {88, 88, 24, 3, YELLOW},         // bonus line
            {89, 89, 18, 8, CYAN},           // bonus wipe column
            {90, 90, 18, 8, GREY},           // left column tile
            {91, 91, 4, 8, GREY, 4},         // column edge, mirrored on the right
            {92, 92, 6, 28, YELLOW},         // swap cursor
            {93, 93, 176, 24, NAVY} },       // row plate
        { // g3: mini-games 1/4 and the career end (loadGameResources, resetRound, initBonusRound)
            {42, 42, 40, 40, YELLOW},        // ceremony centre
            {43, 43, 20, 30, BROWN},         // water scene: figure, pool parts
            {44, 44, 64, 57, CYAN},
            {45, 45, 10, 30, BLUE},
            {46, 46, 10, 10, BLUE},
            {47, 47, 19, 20, CYAN},
            {94, 94, 12, 12, GREEN, 5, 2, 4},  // quarter of a round pad (its corner only: the lit pad shows)
            {95, 95, 16, 16, WHITE, 1, 2, 3},  // pad symbol, turning
            {96, 96, 10, 10, YELLOW},        // marker orbiting the lit pad
            {97, 99, 30, 14, ORANGE},        // pad hints
            {100, 100, 11, 20, MAGENTA},     // crowd, near to far
            {101, 101, 9, 16, MAGENTA},
            {102, 102, 6, 12, MAGENTA},
            {103, 103, 20, 12, RED, 4, 2, 5},  // tap feedback
            {104, 104, 176, 8, NAVY},        // pad panel (top and bottom; its rim only: the pads show)
            {105, 105, 16, 6, CYAN, 5},      // panel edge piece
            {106, 106, 8, 20, GREEN, 5},     // tug-of-war bar parts
            {107, 107, 12, 6, YELLOW, 5} },
        { },                                 // g4: never loaded
        { // g5: property map and unit screen (startMap loads, releaseMap releases)
            {114, 137, 10, 10, RAINBOW},     // property icons (chosen per property by b0 @1270)
            {138, 138, 12, 12, WHITE},       // map marker
            {139, 139, 10, 10, GREY} } };    // icon of Town (id 9)

    // ---- Sounds 0-38 (loadSounds): {type, length ms, MIDI note}. Types: 0 none (playSound skips it),
    // 1 MIDI, 3 WAV, 4 AMR, 9 MP3, 15 AAC, 16 MP4. An effect is a WAV tone (8 kHz 8-bit mono; type 3
    // becomes a prefetched player), the music a MIDI arpeggio of four notes (type 1 goes through the
    // one streamed player; it loops). Group 1 = sounds 0-15 (in-game, loaded with a mini-game);
    // group 0 = sounds 16-38 (loaded at start). A group's sounds lie back to back in "s". Group 1
    // holds no MIDI: stopping any streamed sound closes the streamed player, so releasing the group
    // would cut the music. Length 12 counts even with sound off: playRewardSounds waits it first.
    static final int[][] SOUNDS = {
        {3, 50, 84}, {3, 150, 72}, {3, 200, 76}, {3, 250, 79},  // 0 countdown tick; 1-3 reward (>0, >10000, >30000)
        {3, 120, 67}, {3, 100, 72}, {3, 50, 60}, {3, 80, 62},   // 4 map start, 5 build, 6 stop pan, 7 leave map
        {3, 60, 74}, {3, 60, 64}, {3, 120, 48}, {3, 60, 81},    // 8 zoom in, 9 leave unit, 10 miss, 11 hit
        {3, 1500, 72}, {3, 200, 84}, {3, 200, 50}, {3, 50, 70}, // 12 result jingle, 13 solved, 14 failed, 15 swap
        {3, 50, 62}, {0, 0, 0}, {3, 40, 76}, {3, 60, 69},       // 16 back, 17 unused, 18 move, 19 dialog
        {3, 50, 79}, {3, 60, 72}, {3, 120, 45}, {3, 150, 60},   // 20 select, 21 dialog/confirm, 22 error, 23 week <5k
        {3, 200, 67}, {3, 250, 72}, {1, 2000, 60}, {1, 2000, 64}, // 24 week <10k, 25 week more, 26 intro music, 27 hub music
        {1, 2000, 67}, {1, 2000, 72}, {1, 2000, 55}, {1, 2000, 57}, // 28 hub music 2, 29/30 week-end music, 31 game music
        {1, 2000, 59}, {1, 2000, 62}, {1, 2000, 65}, {1, 2000, 69}, // 32-35 game music (started in turn)
        {1, 2000, 52}, {1, 2000, 54}, {1, 2000, 56} };          // 36-38 game music
    /**
     * Filled by writeSounds. main reads the lengths afterwards, so writeSounds must run first.
     */
    static final byte[][] SOUND_BYTES = new byte[39][];
    /**
     * Indexed by group. Group 0 is sounds 16-38 (23) and group 1 is sounds 0-15 (16). "s" is
     * written in sound order, so each group is one contiguous byte range.
     */
    static final int[] GROUP_FIRST = {16, 0}, GROUP_COUNT = {23, 16};

    // ---- Menu screens 0-18 (shortTable[303+id] = record offset from 229; loadScreen).
    // List {0, 0, count, item ids}; text {1, 0, source, index} with source 1 = labels[index],
    // 2 = serializeRecords(index), 3 = buildHighScoreText(index); custom {2, 0, 0} = hub state, updateStateMessage.
    static final int[] HUB = {2, 0, 0}, SPARE = {0, 0, 1, 12};
    /**
     * Identical rows are stored only once (writeMenus), so HUB and SPARE take space once each.
     */
    static final int[][] SCREENS = {
        {0, 0, 7, 0, 1, 2, 3, 4, 6, 5},      // 0 root: Continue, New career, Options, High scores, Help, About, Exit
        {0, 0, 3, 8, 7, 12},                 // 1 options: Sound, Volume, Back
        {0, 0, 6, 10, 20, 11, 2, 4, 5},      // 2 pause: Resume, Quit job, Back to office, Options, Help, Exit
        {1, 0, 1, 155},                      // 3 about page (loadScreen appends text 180)
        {0, 0, 4, 15, 16, 17, 12},           // 4 help: How to play, Jobs, Property, Back
        SPARE, SPARE,                        // 5, 6 unused: only Back
        {1, 0, 1, 156},                      // 7 help page: how to play
        {1, 0, 1, 157},                      // 8 help page: jobs
        {1, 0, 1, 158},                      // 9 help page: property
        HUB,                                 // 10 new career (resets, then hub)
        HUB, HUB, HUB, HUB,                  // 11 weekly hub, 12 job list, 13 job description, 14 portrait job
        HUB, HUB, HUB,                       // 15 rest, 16 week report / career end, 17 rank change
        {1, 0, 3, 18} };                     // 18 high scores: buildHighScoreText(18), store "4200"

    // ---- Menu items 0-20 (shortTable[322+4*id]): {kind, param, state, label text id}. Kinds:
    // 1 submenu (param = screen), 2 command, 3 game command (the command is the item id; param 1 =
    // confirm first), 4 on/off of settings[param], 5 level bar (param 0 = volume). State 0 shown,
    // 1 dimmed, 2 hidden. The code writes [324] (item 0 state), [327] (item 1 confirm), [405] (item 20 label).
    static final int[][] ITEMS = {
        {1, 11, 0, 12},   // 0 Continue: hub screen 11; state 2 when no career can be continued
        {3, 1, 0, 13},    // 1 New career (game command 1, screen 10); confirm (text 192): startNewGame
                          //   clears the flag when no career is saved, saveGame sets it again
        {1, 1, 0, 14},    // 2 Options: screen 1
        {1, 18, 0, 15},   // 3 High scores: screen 18
        {1, 4, 0, 16},    // 4 Help: screen 4
        {2, 0, 0, 8},     // 5 Exit (command 5; also the root back key with no game)
        {1, 3, 0, 17},    // 6 About: screen 3
        {5, 0, 0, 79},    // 7 Volume: 8-step bar, settings[1]
        {4, 0, 0, 52},    // 8 Sound: on/off, settings[0]
        {2, 1, 2, 80},    // 9 "Enable sound?" start-up question (command 9), in no list
        {2, 0, 0, 9},     // 10 Resume (command 10; also the root back key during a game)
        {3, 1, 0, 139},   // 11 Back to office (game command 11, confirm text 73)
        {2, 0, 0, 6},     // 12 Back (command 12; also the back key on sub-screens)
        {2, 0, 2, 2},     // 13 Yes (command 13: run the confirmed item)
        {2, 0, 2, 3},     // 14 No (command 14)
        {1, 7, 0, 152},   // 15 How to play: screen 7
        {1, 8, 0, 153},   // 16 Jobs: screen 8
        {1, 9, 0, 154},   // 17 Property: screen 9
        {0, 0, 2, 0},     // 18 unused
        {0, 0, 2, 0},     // 19 unused
        {3, 1, 0, 70} };  // 20 Quit job (game command 20, confirm text 72); label set to 70/69/71

    // ---- "b0" (editText name entry, startNewGame, startIntro).
    static final String[] MULTITAP = { " 0", ".,?!'-&:;()/@+1", "ABC2", "DEF3", "GHI4", "JKL5",
            "MNO6", "PQRS7", "TUV8", "WXYZ9" }; // keys 0-9, first letter first
    /**
     * Written last in b0, at byte 6990, one int per intro step.
     */
    static final int[] INTRO_MS = { 600, 1000, 600, 600, 1000, 600, 700, 700, 700, 600, 600, 500,
            500, 800, 1000 }; // steps 0-14 (step 13 gets +2000 in code)

    // ---- Property tables (startNewGame reads them). Ids 0-36 are named by texts 524-560. Map units are
    // whole units here and 16.16 in the file.
    // @62: {objects, ids always owned, then per object {id, path points, x, y, w, h, points * (x, y,
    // orientation 0 across / 1 down)}}. Objects go in id order: the map keeps an object's stats at
    // its index and reads them by its id (findObject, drawMapObject), and ids 0..[1]-1 and 36 are set
    // owned whenever the map opens. [1] >= 10, because drawMapObject reads edge offsets [index..index+3]
    // from an array of [1]*4. w and h include 2 units that the map takes off (getObjectWidth/getObjectHeight). Id 9
    // (Town) is never drawn: it is the selection when nothing is under the cross. Captions: 234 above
    // id 28, 233 under id 17, 235 into the park right of and below id 13; random pans run along the
    // rows of ids 28 and 26; ids 28-35 (riverside) have no bottom edge.
    static final int COL = 30, W = 26, H = 22;                  // a block: 24 x 20 drawn, streets 6
    static final int R0 = 0, R1 = 26, R2 = 52, R3 = 78, R4 = 122; // rows; the park is columns 3-4 of R2-R3
    /**
     * Path points are triples (x, y, orientation), so a row holds 4 + 3k values; row 0 has two
     * points.
     */
    static final int[][] OBJECTS = { // {x, y, w, h, path points}, by id
        {0 * COL, R0, W, H, 6, 22, 0, 26, 8, 1},                 // 0-7 public places, owned
        {1 * COL, R0, W, H, 36, 22, 0, 56, 8, 1},
        {2 * COL, R0, W, H, 66, 22, 0, 86, 8, 1},
        {3 * COL, R0, W, H, 96, 22, 0, 116, 8, 1},
        {4 * COL, R0, W, H, 126, 22, 0, 146, 8, 1},
        {5 * COL, R0, W, H, 156, 22, 0, 176, 8, 1},
        {6 * COL, R0, W, H, 186, 22, 0, 206, 8, 1},
        {7 * COL, R0, W, H, 216, 22, 0, 236, 8, 1},
        {0 * COL, R1, W, H, 6, 48, 0, 26, 34, 1},                // 8 public, owned
        {116, 74, 2, 2},                                         // 9 Town: a point in the park
        {1 * COL, R1, W, H, 36, 48, 0, 56, 34, 1},               // 10-16
        {4 * COL, R1, W, H, 126, 48, 0, 146, 34, 1},
        {3 * COL, R1, W, H, 96, 48, 0, 116, 34, 1},
        {2 * COL, R1, W, H},                                     // 13: "Park" below it
        {5 * COL, R1, W, H},
        {6 * COL, R1, W, H},
        {7 * COL, R1, W, H},
        {2 * COL, R3, W, H},                                     // 17: "Old town" below it
        {0 * COL, R2, W, H}, {1 * COL, R2, W, H}, {2 * COL, R2, W, H}, // 18-23
        {5 * COL, R2, W, H}, {6 * COL, R2, W, H}, {7 * COL, R2, W, H},
        {0 * COL, R3, W, H}, {1 * COL, R3, W, H},                // 24-27
        {5 * COL, R3, W, H}, {6 * COL, R3, W, H},
        {0 * COL, R4, W, H}, {1 * COL, R4, W, H}, {2 * COL, R4, W, H}, {3 * COL, R4, W, H}, // 28-35 riverside
        {4 * COL, R4, W, H}, {5 * COL, R4, W, H}, {6 * COL, R4, W, H}, {7 * COL, R4, W, H},
        {7 * COL, R3, W, H, 216, 100, 0, 236, 86, 1} };          // 36 your base, owned
    static final int ALWAYS_OWNED = 10; // ids 0-9: the public places and Town

    /**
     * Two header ints, then per object its id, point count, 4 box values and 3 per point. 13
     * objects with 2 points take 12 ints each and the other 24 take 6, so 2 + 156 + 144 = 302.
     */
    static int[] propertyObjects() { // @62
        int[] t = new int[302];
        int n = 2;
        t[0] = OBJECTS.length;
        t[1] = ALWAYS_OWNED;
        for (int id = 0; id < OBJECTS.length; id++) {
            int[] o = OBJECTS[id];
            t[n++] = id;
            t[n++] = (o.length - 4) / 3;
            for (int k = 0; k < 4; k++) t[n++] = o[k] << 16;
            // (k - 4) % 3 == 2 is a point's third value, its orientation, which stays whole;
            // positions become 16.16. Id 0 writes 0, 2, 0, 0, 26<<16, 22<<16, 6<<16, 22<<16, 0,
            // 26<<16, 8<<16, 1.
            for (int k = 4; k < o.length; k++) t[n++] = (k - 4) % 3 == 2 ? o[k] : o[k] << 16;
        }
        return t;
    }

    // @1270: icon frame of each id (g5 frames 114-137 and 139; 138 is the map's marker).
    static int[] propertyIcons() {
        // 37 entries, one per id 0-36 in id order.
        return new int[] {
            114, 115, 116, 117, 118, 119, 120, 116, 121, 139, // 0-9 public places, Town
            122, 122, 125, 126, 123, 127, 128, 129, 123, 127, // 10-19
            127, 130, 129, 131, 127, 125, 132, 124, 133, 133, // 20-29
            134, 128, 133, 135, 136, 124, 137 };              // 30-36
    }

    // @1418 cost records: {category (its title text), levels, then per level {name text, cost,
    // income (added to recovery), upkeep (a week)}}. A unit keeps one level per category (a 3-bit
    // cell: level + 1, so at most 7 levels and 7 categories). Cheapest level first: a category is
    // shown open when its first level is affordable. The level in a unit's first category colours
    // the map (tiers 1-3). 519-523 are the tiers of id 36, opened by net worth.
    static final int[][] COSTS = {
        {236, 3, 237, 500, 50, 20, 238, 2000, 150, 60, 239, 6000, 300, 150},        // adverts
        {240, 3, 241, 1500, 100, 40, 242, 4000, 200, 100, 243, 9000, 400, 200},     // stall
        {244, 3, 245, 1000, 100, 30, 246, 3000, 250, 80, 247, 8000, 500, 200},      // furniture
        {248, 3, 249, 2000, 100, 50, 250, 5000, 250, 120, 251, 12000, 500, 300},    // kitchen
        {252, 3, 253, 800, 80, 20, 254, 2500, 200, 60, 255, 7000, 400, 150},        // garden
        {256, 3, 257, 1500, 150, 40, 258, 5000, 350, 120, 259, 15000, 700, 400},    // gym
        {260, 3, 261, 6000, 300, 150, 262, 15000, 600, 350, 263, 30000, 1000, 700}, // pool
        {264, 3, 265, 4000, 250, 100, 266, 10000, 500, 250, 267, 20000, 800, 500},  // sauna
        {268, 3, 269, 2000, 150, 300, 270, 6000, 350, 700, 271, 15000, 700, 1500},  // staff
        {272, 3, 273, 600, 30, 10, 274, 3000, 100, 80, 275, 10000, 250, 600},       // security
        {276, 3, 277, 1200, 100, 30, 278, 3500, 200, 60, 279, 12000, 500, 250},     // media
        {280, 3, 281, 2500, 150, 50, 282, 12000, 500, 300, 283, 60000, 1500, 1500}, // boats
        {284, 3, 285, 700, 50, 10, 286, 5000, 200, 50, 287, 20000, 500, 150},       // decor
        {519, 3, 288, 40000, 800, 1000, 289, 70000, 1200, 1500, 290, 100000, 1600, 2000},
        {520, 3, 291, 80000, 1200, 2000, 292, 130000, 1600, 2500, 293, 200000, 2000, 3000},
        {521, 3, 294, 150000, 1500, 3000, 295, 250000, 2000, 4000, 296, 400000, 3000, 5000},
        {522, 3, 297, 300000, 2000, 5000, 298, 450000, 2500, 6000, 299, 600000, 3000, 8000},
        {523, 3, 300, 600000, 3000, 8000, 301, 1000000, 4000, 12000, 302, 1500000, 5000, 15000} };
    /**
     * Each constant is the title text of a COSTS row, and UNITS lists these as its category ids.
     */
    static final int ADS = 236, STALL = 240, FURNITURE = 244, KITCHEN = 248, GARDEN = 252, GYM = 256,
            POOL = 260, SAUNA = 264, STAFF = 268, SECURITY = 272, MEDIA = 276, BOATS = 280, DECOR = 284;

    /**
     * 18 rows of 14 ints fill 252 of the 1046, and the rest stay 0.
     */
    static int[] costRecords() { return flat(COSTS, 1046); }

    // @5602 unit records {id + 524, buy cost, income, upkeep, categories, category ids}; here by id
    // without the first and the count. Every unit needs a category whose top level has income:
    // the map divides by it for owned units. Ids 0-9 and 36 are owned from the start and cost 0.
    static final int[][] UNITS = {
        {0, 0, 0, ADS, STALL}, {0, 0, 0, STALL, ADS}, {0, 0, 0, ADS, STALL},        // 0-2
        {0, 0, 0, ADS, GARDEN}, {0, 0, 0, ADS, GARDEN}, {0, 0, 0, ADS, GARDEN},     // 3-5
        {0, 0, 0, ADS, GARDEN}, {0, 0, 0, ADS, STALL}, {0, 0, 0, ADS, STALL},       // 6-8
        {0, 0, 0, ADS, STALL},                                                      // 9 Town
        {3000, 100, 100, FURNITURE, SECURITY},                                      // 10
        {6000, 200, 150, FURNITURE, KITCHEN, SECURITY},
        {12000, 300, 400, GYM, SAUNA, STAFF},                                       // 12
        {9000, 250, 200, GARDEN, KITCHEN, STAFF},                                   // 13
        {15000, 300, 300, FURNITURE, KITCHEN, GARDEN, SECURITY},
        {8000, 100, 200, STALL, ADS, SECURITY},                                     // 15
        {10000, 200, 250, KITCHEN, FURNITURE, MEDIA},
        {20000, 400, 400, KITCHEN, FURNITURE, DECOR, STAFF},
        {12000, 300, 200, FURNITURE, GARDEN, KITCHEN},
        {9000, 150, 200, KITCHEN, STALL},
        {7000, 200, 150, FURNITURE, DECOR},                                         // 20
        {30000, 500, 600, MEDIA, FURNITURE, STAFF},
        {35000, 400, 700, KITCHEN, DECOR, STAFF},
        {40000, 800, 800, SAUNA, POOL, STAFF},
        {15000, 200, 300, DECOR, SECURITY},
        {50000, 700, 1000, GYM, POOL, SAUNA, STAFF},                                // 25
        {80000, 800, 1500, FURNITURE, KITCHEN, POOL, STAFF, SECURITY},
        {100000, 1000, 1500, FURNITURE, POOL, GARDEN, STAFF, SECURITY},
        {20000, 300, 300, BOATS, FURNITURE},                                        // 28-35 riverside
        {5000, 100, 100, BOATS},
        {25000, 400, 400, BOATS, FURNITURE, KITCHEN},                               // 30
        {18000, 300, 350, KITCHEN, FURNITURE},
        {30000, 500, 500, BOATS, GYM},
        {45000, 400, 600, DECOR, FURNITURE, SECURITY},
        {90000, 700, 1500, BOATS, STAFF, SECURITY},
        {150000, 1200, 2000, POOL, GARDEN, STAFF, SECURITY, BOATS},                 // 35
        {0, 0, 0, 519, 520, 521, 522, 523} };                                       // 36 your base

    /**
     * Each record is {id + 524, cost, income, upkeep, category count, category ids}, so id 10
     * becomes {534, 3000, 100, 100, 2, 244, 272}. The records are zero-padded to 347 ints.
     */
    static int[] unitRecords() { // @5602
        int[][] r = new int[UNITS.length][];
        for (int id = 0; id < UNITS.length; id++) {
            int[] u = UNITS[id];
            r[id] = new int[u.length + 2];
            r[id][0] = id + 524;
            System.arraycopy(u, 0, r[id], 1, 3);
            r[id][4] = u.length - 3;
            System.arraycopy(u, 3, r[id], 5, u.length - 3);
        }
        return flat(r, 347);
    }

    /**
     * Concatenates rows into a fixed-size array. An unused tail stays 0, and more values than size
     * throw ArrayIndexOutOfBoundsException.
     */
    static int[] flat(int[][] rows, int size) {
        int[] t = new int[size];
        int n = 0;
        for (int[] row : rows) for (int v : row) t[n++] = v;
        return t;
    }

    static Path out;

    public static void main(String[] args) throws IOException {
        // args[0] is required, and without it this throws before anything is written.
        out = Files.createDirectories(Paths.get(args[0]));
        List<String> texts = Files.readAllLines(Paths.get(args.length > 1 ? args[1] : "src/build/texts.txt"),
                StandardCharsets.UTF_8);
        // Text ids run 0-560 (the property names end at 560), so the line count is fixed.
        check(texts.size() == 561, "texts.txt must have 561 lines, has " + texts.size());
        // Short table layout: 0-38 keys, 39-44 first frame slot of g0-g5, 45 slot total, 46-185
        // slot of frame id 0-139, 186-189 sound group counts and first sounds, 190-228 sound
        // slots, 229-302 screen records, 303-321 screen offsets, 322-405 menu items (21 x 4).
        short[] st = new short[406];
        System.arraycopy(toShorts(KEYS), 0, st, 0, KEYS.length);
        // These fill st and SOUND_BYTES, and all three must run before st is written and the sound
        // offsets are summed below.
        writeFrames(st);
        writeSounds(st);
        writeMenus(st);
        DataOutputStream o = open("i");
        for (int[] s : SOUNDS) o.writeByte(s[0]);
        for (short v : st) o.writeShort(v);
        // it[0..4] stay 0. Then 5-43 hold offsets in "s", 44-82 lengths in ms, 83-121 sizes in
        // bytes (5 + 3 x 39 = 122).
        int[] it = new int[122];
        // Offsets are running sums in sound order, matching the order writeSounds wrote "s": sound
        // 0 (50 ms WAV, 444 bytes) is at 0 and sound 1 at 444.
        for (int j = 0, off = 0; j < 39; off += SOUND_BYTES[j++].length) {
            it[5 + j] = off;                 // offset in "s"
            it[44 + j] = SOUNDS[j][1];       // length in ms
            it[83 + j] = SOUND_BYTES[j].length; // size in bytes
        }
        for (int v : it) o.writeInt(v);
        o.close();
        o = open("l");
        // writeUTF writes a 2-byte length and modified UTF-8; a line over 65535 encoded bytes
        // throws UTFDataFormatException.
        for (String t : texts) o.writeUTF(unescape(t));
        o.close();
        writeB0();
    }

    static void writeFrames(short[] st) throws IOException {
        DataOutputStream o = open("p");
        o.writeByte(PALETTES.length);
        for (int c : PALETTES) {
            o.writeByte(2);
            // RGB888 to RGB565 keeps the top 5 bits of red, 6 of green and 5 of blue: 0xE03030
            // gives 0xE000 | 0x180 | 0x06 = 0xE186, and 0xFFFFFF gives 0xFFFF.
            o.writeShort((c >> 8 & 0xF800) | (c >> 5 & 0x7E0) | (c >> 3 & 0x1F));
        }
        o.close();
        int slot = 0;
        // Frame ids must be below 140 (st[46..185]), and each id may appear only once across all
        // records.
        boolean[] seen = new boolean[140];
        for (int r = 0; r < 6; r++) {
            // Slots count on across all records, so g4, being empty, starts at the same slot as
            // g5.
            st[39 + r] = (short) slot;
            o = open("g" + r);
            for (int[] f : RECORDS[r])
                for (int id = f[0]; id <= f[1]; id++) {
                    check(id < 140 && !seen[id], "frame " + id);
                    seen[id] = true;
                    st[46 + id] = (short) slot;
                    o.writeShort(f[2]);
                    o.writeShort(f[3]);
                    // Within a RAINBOW row the k-th frame gets palette k % 7 (RED..MAGENTA), so
                    // frames 67-73 get 0-6.
                    o.writeByte(f[4] == RAINBOW ? (id - f[0]) % 7 : f[4]);
                    byte[] px = new byte[f[2] * f[3]]; // at most 281976 (byteBuffer)
                    Arrays.fill(px, (byte) 1);
                    o.write(px);
                    // Frame layout: width and height shorts, palette byte, width*height index
                    // bytes, transform count, transform bytes.
                    o.writeByte(f.length - 5);
                    for (int k = 5; k < f.length; k++) o.writeByte(f[k]);
                    // An image takes 1 slot plus one per transform, so frame 49 with {5, 1, 3}
                    // takes 4.
                    slot += f.length - 4; // the image and its copies
                }
            o.close();
        }
        st[45] = (short) slot;
        check(slot <= 161, "frame slots " + slot + " > 161");
    }

    static void writeSounds(short[] st) throws IOException {
        for (int g = 0; g < 2; g++) {
            st[186 + g] = (short) GROUP_COUNT[g];
            st[188 + g] = (short) GROUP_FIRST[g];
        }
        DataOutputStream o = open("s");
        for (int j = 0; j < 39; j++) {
            st[190 + j] = (short) j; // cachedSounds slot
            int[] s = SOUNDS[j];
            // Types other than 3 and 1 write no bytes, so such a sound has size 0 and the same
            // offset as the next one. Sound 17 is one of these.
            o.write(SOUND_BYTES[j] = s[0] == 3 ? wav(s[1], s[2]) : s[0] == 1 ? midi(s[1], s[2]) : new byte[0]);
        }
        o.close();
    }

    /** A RIFF WAV, 8 kHz 8-bit mono: a sine at the note's pitch, fading out over ms. */
    static byte[] wav(int ms, int note) {
        // 8 kHz mono 8-bit gives 8 samples and 8 bytes per ms, so 50 ms makes 400 samples and 444
        // bytes with the header.
        int n = ms * 8;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // 44-byte header: RIFF size 36 + n, a 16-byte fmt chunk (PCM 1, 1 channel, 8000 Hz, 8000
        // bytes/s, block 1, 8 bits), then n data bytes.
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(n);
        // Radians per sample at 440 * 2^((note - 69) / 12) Hz: note 69 is 440 Hz and note 81 is
        // 880 Hz.
        double w = 2 * Math.PI * 440 * Math.pow(2, (note - 69) / 12.0) / 8000;
        // Unsigned 8-bit: silence is 128, and amplitude 90 keeps samples within 38..218. The byte
        // cast keeps the bits.
        for (int i = 0; i < n; i++) b.put((byte) (128 + 90 * Math.sin(w * i) * (n - i) / n));
        return b.array();
    }

    /** A standard MIDI file, format 0, 500 ticks a quarter at the default tempo (1 tick = 1 ms):
     * note, third, fifth, octave, ms/4 each. */
    static byte[] midi(int ms, int note) {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        // 2000 ms gives d = 500, written as 0x83 0x74.
        int d = ms / 4; // < 16384: two bytes of variable-length delta
        // Each note is a note-on at delta 0 with velocity 100 and a note-off d ticks later, so the
        // notes follow one another. note + 12 must stay at most 127.
        for (int k : new int[] {0, 4, 7, 12})
            t.write(new byte[] {0, (byte) 0x90, (byte) (note + k), 100,
                    (byte) (0x80 | d >> 7), (byte) (d & 0x7F), (byte) 0x80, (byte) (note + k), 0}, 0, 9);
        t.write(new byte[] {0, (byte) 0xFF, 0x2F, 0}, 0, 4); // end of track
        // 14-byte MThd plus the 8-byte MTrk header. The track is 4 x 9 + 4 = 40 bytes, so the file
        // is 62 bytes.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(22 + t.size());
        // Format 0, one track, 500 ticks per quarter.
        b.put("MThd".getBytes()).putInt(6).putShort((short) 0).putShort((short) 1).putShort((short) 500)
                .put("MTrk".getBytes()).putInt(t.size()).put(t.toByteArray());
        return b.array();
    }

    static void writeMenus(short[] st) {
        int pos = 229; // records are packed from 229; a record already written is shared
        for (int id = 0; id < SCREENS.length; id++) {
            short[] rec = toShorts(SCREENS[id]);
            // Tries every start from 229 up to pos for an identical run; a match may even span two
            // stored records.
            int at = 229;
            while (at + rec.length <= pos && !Arrays.equals(rec, Arrays.copyOfRange(st, at, at + rec.length)))
                at++;
            // No match, so the record is appended at pos and must stay within st[229..302].
            if (at + rec.length > pos) {
                check(pos + rec.length <= 303, "screen records too long");
                System.arraycopy(rec, 0, st, at = pos, rec.length);
                pos += rec.length;
            }
            // Offsets are relative to 229: screen 0 gets 0, and screen 1 gets 10 because screen 0
            // takes 10 shorts.
            st[303 + id] = (short) (at - 229);
        }
        // Every item is exactly 4 shorts at 322 + 4 * id; item 20 ends at 405, the last entry of
        // st.
        for (int i = 0; i < 21; i++) System.arraycopy(toShorts(ITEMS[i]), 0, st, 322 + 4 * i, 4);
    }

    static void writeB0() throws IOException {
        DataOutputStream o = open("b0");
        // writeBytes keeps only each char's low byte, so these must stay single-byte characters.
        String keys = String.join("", MULTITAP);
        check(keys.length() == 51, "multi-tap characters: " + keys.length());
        o.writeBytes(keys);
        int n = 0;
        // The offsets are 0, 2, 17, 21, 25, 29, 33, 37, 42, 46, 51. With 51 letters and 11 offsets
        // the ints start at byte 62.
        o.writeByte(n); // where each key's characters start, then the end (51)
        for (String k : MULTITAP) o.writeByte(n += k.length());
        // Byte offsets in b0: objects at 62, then 62 + 302 x 4 = 1270 icons, + 37 x 4 = 1418
        // costs, + 1046 x 4 = 5602 units, + 347 x 4 = 6990 intro times, + 15 x 4 = 7050 end.
        for (int[] t : new int[][] { propertyObjects(), propertyIcons(), costRecords(), unitRecords(), INTRO_MS })
            for (int v : t) o.writeInt(v);
        // A size change in any table moves every later offset, and this check catches it.
        check(o.size() == 7050, "b0 size " + o.size());
        o.close();
    }

    static DataOutputStream open(String name) throws IOException {
        // Data reaches the file only on close. newOutputStream replaces any existing file.
        return new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(out.resolve(name))));
    }

    static short[] toShorts(int[] a) {
        short[] s = new short[a.length];
        // Keeps the low 16 bits, so values over 32767 wrap without an error.
        for (int i = 0; i < a.length; i++) s[i] = (short) a[i];
        return s;
    }

    /** texts.txt escapes: backslash-n newline, backslash-backslash backslash,
     * backslash-u + 4 hex digits any character (layout codes 0x13-0x1C). */
    static String unescape(String t) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            // A backslash as the last character is kept as is.
            if (c == '\\' && i + 1 < t.length()) {
                // Any escape other than n and u gives the next character itself, so
                // backslash-backslash becomes one backslash. After u exactly four hex digits must
                // follow, or the parse throws.
                char e = t.charAt(++i);
                if (e == 'n') c = '\n';
                else if (e == 'u') { c = (char) Integer.parseInt(t.substring(i + 1, i + 5), 16); i += 4; }
                else c = e;
            }
            b.append(c);
        }
        return b.toString();
    }

    static void check(boolean ok, String what) {
        if (!ok) throw new IllegalStateException(what);
    }
}
