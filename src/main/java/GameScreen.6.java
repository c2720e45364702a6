import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    public static short[][] shortTables;
    public static int[] intValues;
    public static Player player;
    public static int state;
    public static Font font;
    public static int viewWidth;
    public static Graphics screenGraphics;
    public static int viewHeight;
    public static int frameCounter;
    public static int lastFrameTime;
    public static int keyState;
    public static boolean backspaced;
    public static int pressedKeys;
    public static int releasedKeys;
    public static int[] keyTable;
    public static boolean repaintPending;
    public static boolean screenDirty;
    public static boolean hidden;
    public static boolean isTouched;
    public static Graphics graphics;
    public static boolean isPaused;
    public static boolean soundOn;
    public static boolean vibrateOn;
    public static boolean gameOver;
    public static boolean isTransition;
    public static Thread gameThread;
    public static GameScreen instance;
    public static boolean running;
    public static String currentLine;
    public static short[] mapData;
    public static short[] enemyData;
    public static short[] enemyTiles;
    public static short[] highlightRanges;
    public static int cursorX;
    public static int cursorY;
    public static int maxStage;
    public static int entryCount;
    public static int columnCount;
    public static int pageHeight;
    public static int cellSpan;
    public static int layoutMode;
    public static int payout;
    public static int boxMode;
    public static int bonusCount;
    public static int barLeft;
    public static int ammo2;
    public static String hintText;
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
    public static int bossHealth;
    public static int endX;
    public static int dayNumber;
    public static String dateBuffer;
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
    public static int[] fontTable;
    public static int[] sizeTable;
    private static String[] stringTable;
    private static long timeBase;
    private int digestC;
    private int digestE;
    private static long expectedKey = 466702470;

    // Lays the text out into word runs (mapData), inline/floating images (enemyTiles)
    // and line positions (enemyData). Control characters switch font, color,
    // alignment, images and highlighted ranges.
    private static void layoutText(int mode, int fontId, String text,
            int width, int maxHeight, boolean keepState, boolean centered) {
        scanIndex = 0;
        columnCount = 0;

        Object progressInit = null;
        long progressStartTime = 0L;
        Object layoutAborted = null;
        int lastProgressTime = (int) currentTime();

        isTimedOut = false;
        if (keepState) {

            payout = mode;
            bonusCount = fontId;
            barLeft = width;
            ammo2 = maxHeight;
            hintText = text;
            isHidden = centered;
        }
        layoutMode = mode;
        currentLine = null;
        currentLine = text;
        pageHeight = maxHeight;

        cursorX = 0;
        maxStage = 0;
        alphaLevel = 0;

        int columnPtr = 0;
        int textPos = 0;
        int itemX = 0;
        int lineY = 0;

        int fHeight = getFontHeight(fontId);
        int spaceWidth = getTextWidth(fontId, " ");
        int maxALine = 0;

        int alignMode = centered ? 2 : 0;
        enemyData[0] = 0;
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
        int lastScaledWidth = 0;

        int toJustifyPtr = 0;
        boolean beginAlign = false;
        int toAlignPtr = 0;
        int lineStartX = 0;
        int lineEndX = 0;
        int nextAlign = alignMode;

        int textLength = text.length();
        entryCount = 0;
        boolean inLink = false;
        short linkStart = 0;
        short linkYStart = 0;

        while (textPos < textLength) {

            // This equals !(soundOn && vibrateOn). Unless both are set, a loading frame is drawn
            // at most every 250 ms while long text is laid out.
            if (soundOn && !vibrateOn || !soundOn) {
                progressInit = null;
                progressStartTime = 0L;
                layoutAborted = null;
                if ((int) (currentTime() - lastProgressTime) > 250) {
                    startLoadingFrame();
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
                    if (alignMode == 1) {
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
                    if (lineY < nextImageY - maxALine) {
                        lineY = nextImageY - maxALine;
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
                            mapData[columnPtr++] = (short) -(codeValue + 1 + 16383);
                            break;
                        }
                        // font change
                        mapData[columnPtr++] = (short) -(codeValue + 1);
                        spaceWidth = getTextWidth(fontId = getSpeedBonus(), " ");
                        fHeight = getFontHeight(fontId);
                        if (positionX == lineStartX) {
                            maxALine = fHeight;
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
                        enemyTiles[imagePtr++] = (short) codeValue;
                        enemyTiles[imagePtr++] = (short) itemX;
                        enemyTiles[imagePtr++] = (short) lineY;
                        enemyTiles[imagePtr++] = (short) imgH;

                        if (maxALine < imgH) {
                            maxALine = imgH;
                        }
                        lineEndX = positionX;
                        if (textPos == textLength) {
                            flush = true;
                        }
                        break;
                    }

                    // floating image, only at the start of a line
                    if (positionX == 0) {
                        switch (alignMode) {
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
                                maxALine = imgH;
                                flush = true;
                                endOfLine = true;
                                for (int i = fHeight; i < imgH; i += fHeight) {
                                    enemyData[lineCount] = (short) (lineY + i);
                                    lineCount++;
                                }
                                break;
                            default:
                                break;
                        }
                        lineStartX = positionX;
                        // The 2-pixel gap keeps text below the float from touching it.
                        nextImageY = lineY + imgH + 2;

                        enemyTiles[imagePtr++] = (short) codeValue;
                        enemyTiles[imagePtr++] = (short) itemX;
                        enemyTiles[imagePtr++] = (short) lineY;
                        enemyTiles[imagePtr++] = (short) imgH;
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
                    if (centered && alignMode == 1 && nextAlign == 0 && positionX > lineStartX) {
                        flush = true;
                    }

                    if (alignMode == 2 && nextAlign != 2 && positionX > lineStartX) {
                        flush = true;
                    }
                    break;
                }
                case '\u0018': {
                    // start or end of a highlighted range
                    if (inLink) {
                        highlightRanges[entryCount++] = linkStart;
                        highlightRanges[entryCount++] = linkYStart;
                        // Each range is three shorts: the line index where it began, its top y,
                        // and its height down to the end of the current line plus 2.
                        highlightRanges[entryCount++] = (short) (lineY - linkYStart + maxALine + 2);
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
                    int scaledRight = oldLimitX - floatLeft - indentX;

                    for (; textPos <= textLength; textPos++) {
                        int nextChar = textPos == textLength ? -1 : (int) text.charAt(textPos);
                        if (nextChar == ' ' || nextChar == '\n' || nextChar == '\t'
                                || nextChar >= '\u0013' && nextChar <= '\u001c'
                                || nextChar == -1) {
                            int scaledWidth;
                            if ((scaledWidth = getTextWidth(fontId, text.substring(startPos, textPos))) > maxWidth) {
                                if (lineEndPos >= 0) {
                                    textPos = lineEndPos;
                                    // oneWord ends the line after this word, because the next word
                                    // fits a full line but not the space left here.
                                    if (nextChar == ' ' && scaledWidth - lastScaledWidth < scaledRight) {
                                        oneWord = true;
                                    }
                                    break;
                                }
                                // The word would fit on a fresh line but not in the space left, so
                                // the line is ended and the word is retried.
                                if (maxWidth < scaledRight && scaledWidth < scaledRight) {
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
                                lastScaledWidth = fitWidth;
                                // If not even one character fits, the line is ended when a fresh
                                // line could help. Otherwise one character is forced, so the loop
                                // always advances.
                                if (startPos == --textPos) {
                                    if (curLen < scaledRight) {
                                        flush = true;
                                        break;
                                    }
                                    textPos++;
                                    lastScaledWidth = getTextWidth(fontId, text.substring(startPos, textPos));
                                }
                                break;
                            }
                            lineEndPos = textPos;
                            lastScaledWidth = scaledWidth;
                            if (nextChar != ' ') {
                                // Trailing spaces before a non-space break are left out of the
                                // width.
                                for (; text.charAt(textPos - 1) == ' '; textPos--) {
                                }
                                int trimmedWidth = 0;
                                if (textPos > startPos) {
                                    trimmedWidth = getTextWidth(fontId, text.substring(startPos, textPos));
                                }
                                lastScaledWidth = trimmedWidth;
                                break;
                            }
                        }
                    }

                    if (!flush) {
                        itemX = positionX;
                        lineEndX = positionX += lastScaledWidth;

                        // Each word becomes a six-short record: start index, length, x, y, width
                        // and height. Control records are one negative short, so readers tell them
                        // apart by sign and step by 6 or 1.
                        mapData[columnPtr++] = (short) startPos;
                        mapData[columnPtr++] = (short) (textPos - startPos);
                        mapData[columnPtr++] = (short) itemX;
                        mapData[columnPtr++] = (short) lineY;
                        mapData[columnPtr++] = (short) lastScaledWidth;
                        mapData[columnPtr++] = (short) fHeight;

                        if (oneWord) {
                            flush = true;
                        }
                        if (maxALine < fHeight) {
                            maxALine = fHeight;
                        }
                    }
                    break;
                }
            }
            if (textPos == textLength) {
                flush = true;
            }

            if (beginAlign || flush) {
                if (alphaLevel < positionX) {
                    alphaLevel = positionX;
                }

                if (alignMode != 0) {
                    // shift the finished segment right or to the centre
                    int emptyLen = limitX - lineEndX;
                    if (alignMode == 2) {
                        // Centring rounds the slack up: 7 spare pixels shift the segment by 4.
                        emptyLen = (emptyLen + 1) / 2;
                    }

                    // Only records added since the last flush or alignment change are shifted.
                    // toAlignPtr and imageShiftStart mark where that segment began.
                    while (toAlignPtr < columnPtr) {
                        if (mapData[toAlignPtr] >= 0) {
                            mapData[toAlignPtr + 2] += emptyLen;
                            toAlignPtr += 6;
                            continue;
                        }
                        toAlignPtr++;
                    }

                    for (; imageShiftStart < imagePtr; imageShiftStart += 4) {
                        enemyTiles[imageShiftStart + 1] += emptyLen;
                    }

                    // After a right-aligned segment, the space left to its left becomes the new
                    // limit, so a following segment fills in before it.
                    if (alignMode == 1) {
                        alphaLevel = limitX;
                        positionX = lineStartX;
                        limitX = lineStartX + emptyLen;
                    } else if (nextAlign == 1) {
                        positionX = lineEndX;
                    } else {
                        positionX = lineStartX;
                        limitX -= lineEndX;
                    }
                } else {
                    toAlignPtr = columnPtr;
                    imageShiftStart = imagePtr;
                }
                lineStartX = positionX;
                beginAlign = false;
                alignMode = nextAlign;
            }

            if (flush) {
                // centre every item of the line vertically
                while (toJustifyPtr < columnPtr) {
                    if (mapData[toJustifyPtr] >= 0) {
                        // Items are centred vertically in the line: a 12-high word in a 20-high
                        // line moves down 4.
                        mapData[toJustifyPtr + 3] += (maxALine - mapData[toJustifyPtr + 5]) / 2;
                        toJustifyPtr += 6;
                        continue;
                    }
                    toJustifyPtr++;
                }

                for (; imageAlignStart < imagePtr; imageAlignStart += 4) {
                    enemyTiles[imageAlignStart + 2] += (maxALine - enemyTiles[imageAlignStart + 3]) / 2;
                }

                lineY += maxALine;
                if (endOfLine) {
                    lineY += 0;
                }

                // The next line starts at the current font height and grows with taller items.
                maxALine = fHeight;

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

                enemyData[lineCount] = (short) lineY;
                lineCount++;
            }
        }

        // Pads with empty lines so the total height covers a floating image that reaches past the
        // last text.
        while (lineY <= nextImageY) {
            lineY += fHeight;
            enemyData[lineCount] = (short) lineY;
            lineCount++;
        }
        cellSpan = lineY;
        cursorX = columnPtr;
        cursorY = imagePtr;
        columnCount = lineCount;

        // find the first line from which the rest fits on one page
        while (lineCount > 1) {
            lineCount--;
            if (enemyData[columnCount - 1] - enemyData[lineCount - 1] > maxHeight) {
                lineCount++;
                break;
            }
        }
        maxStage = lineCount;
        // isTimedOut marks a finished layout. drawTextLines draws nothing until it is set.
        isTimedOut = true;
        hidden = false;
    }

    private static void drawTextLines(int fontId, int offsetX, int offsetY, int firstLine) {
        if (!isTimedOut) {
            return;
        }
        int currentColor = graphics.getColor();
        int defaultFont = fontId;
        int imageOwner = 0;
        int linkRange = 0;
        // Coordinates are relative to the top of line firstLine.
        short topY = enemyData[firstLine];
        while (imageOwner < cursorX) {
            if (mapData[imageOwner] >= 0) {
                int yy;
                // Words are drawn only when wholly inside the page. The first word below the page
                // ends the loop, since records are stored top to bottom.
                if ((yy = mapData[imageOwner + 3] - topY) >= 0 && yy <= pageHeight - mapData[imageOwner + 5]) {
                    int cy = yy + offsetY;
                    int cx2 = offsetX + mapData[imageOwner + 2];
                    short tx = mapData[imageOwner];
                    int ty = tx + mapData[imageOwner + 1];
                    // 20 is Graphics.TOP | Graphics.LEFT.
                    drawText(fontId, currentLine.substring(tx, ty), cx2, cy, 20);
                } else if (yy >= 0) {
                    break;
                }
                imageOwner += 6;
                continue;
            }
            // Control records are still applied for skipped words, so font and color are right
            // when drawing starts.
            int index;
            if ((index = -mapData[imageOwner] - 1) < 16383) {
                // Code 0 restores the font passed in. Likewise, color 0 restores the color current
                // on entry.
                fontId = index == 0 ? defaultFont : getSpeedBonus();
            } else {
                index -= 16383;
                graphics.setColor(index == 0 ? currentColor : getTextColor(index));
            }
            imageOwner++;
        }

        for (int l = 0; l < cursorY; l += 4) {
            int yy;
            // Images are drawn when any part is on the page, unlike words.
            if ((yy = enemyTiles[l + 2] - topY) >= -enemyTiles[l + 3] && yy < pageHeight) {
                int cx2 = offsetX + enemyTiles[l + 1];
                drawItemIcon(enemyTiles[l], cx2, yy + offsetY);
            } else if (yy >= 0) {
                break;
            }
        }
        graphics.setColor(currentColor);
    }

    private static void drawBoxedText(int ox, String message, int cx, int cy, int cw, int ch,
            int px, int py, int justify, boolean enablePages) {
        // px and py are padding on each side, so the text area is the box minus twice each.
        layoutBoxText(ox, message, cw - (px << 1), ch - (py << 1),
                enablePages);
        contentX = cx
                + px;
        contentY = cy
                + py;
        contentWidth = cw
                - (px << 1);
        contentHeight = ch
                - (py << 1);
        anchorX = contentX;
        anchorY = contentY;
        int lineCount = cellSpan;

        // Shorter text is centred vertically: with contentHeight 90 and text 40 high, anchorY
        // moves down 25.
        if (lineCount < contentHeight) {
            anchorY += (contentHeight >> 1) - (lineCount >> 1);
        }

        if (justify != 0) {

            // Vertical fitting applies only when boxMode is 1. With bits 4 and 8 both set, the box
            // shrinks around the text and stays centred. With bit 4 alone the text sits at the
            // bottom; with bit 8 alone, at the top.
            if (boxMode == 1) {
                int emptyHeight = ch - (py << 1)
                        - lineCount;

                if ((justify & 4) != 0 && (justify & 8) != 0) {
                    contentY += emptyHeight >> 1;
                    contentHeight -= emptyHeight;
                } else if ((justify & 4) != 0) {
                    anchorY = contentY + contentHeight
                            - lineCount;
                    contentY = anchorY;
                    contentHeight = lineCount;
                } else if ((justify & 8) != 0) {
                    anchorY = contentY;
                    contentHeight = lineCount;
                }
            }
            // alphaLevel is the widest line from layout, so emptyWidth is the unused horizontal
            // space.
            int emptyWidth = cw - (px << 1)
                    - alphaLevel;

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
        contentX -= px;
        contentY -= py;
        contentWidth += px << 1;
        contentHeight += py << 1;

        barFillX = ox;
        scanIndex = 0;
    }

    /**
     * Moves scanIndex one page: direction 1 forward, 3 back. It returns false when no further page
     * exists, leaving scanIndex unchanged. Other directions always return false.
     */
    private static boolean findWrapPoint(int direction) {
        if (direction == 1) {
            for (int i = scanIndex + 1; i < columnCount; i++) {
                if (enemyData[i] - enemyData[scanIndex] >= pageHeight) {
                    // Stops on the last line whose top is still within pageHeight of the current
                    // top.
                    scanIndex = i - 1;
                    return true;
                }
            }

        }
        if (direction == 3) {
            for (int line = scanIndex; line >= 0; line--) {
                if (enemyData[scanIndex + 1] - enemyData[line] >= pageHeight) {
                    scanIndex = line;
                    return true;
                }
            }

            return false;
        }
        return false;
    }

    // Splits seconds into date fields (year, month, day) and the seconds of the day.
    private static void decodeTimestamp(int timeSeconds) {
        bossHealth = timeSeconds / 86400 + 718812 + 730 - 28 - 31;
        // flashTimer holds the seconds into the day, 0 to 86399 for non-negative input.
        flashTimer = timeSeconds % 86400;
        // 1461 is the days in four years and 153 the days in five months. The year is counted from
        // March, so a leap day comes last.
        dayNumber = (bossHealth * 4 + 3) / 1461;
        bossHealth -= dayNumber * 1461 / 4;
        endX = (bossHealth * 5 + 2) / 153;
        bossHealth += 1 - (endX * 153 + 2) / 5;
        int k = endX / 10;
        // Month index 0 is March. Indices 10 and 11 become January and February of the next year
        // (k=1); the others just add 3.
        endX += 3 - 12 * k;
        dayNumber += k;
    }

    private static void appendDigits(int digitValue, int rulerLength) {
        // Turns the value into decimal text and puts it where placeholder digitValue appears in
        // dateBuffer.
        String str = new StringBuffer().append(rulerLength).toString();
        dateBuffer = replacePlaceholder(
                dateBuffer, str, digitValue);
    }

    private static String formatTimestamp(String input) {

        // Requires decodeTimestamp first. Placeholders 1 to 6 receive year, month, day, hour,
        // minute and second, without zero padding. For example, 3725 seconds into the day gives
        // hour 1, minute 2, second 5.
        dateBuffer = input;

        appendDigits(1, dayNumber);
        appendDigits(2, endX);
        appendDigits(3, bossHealth);

        int hourRemainder = flashTimer % 3600;
        int hourCount = flashTimer / 3600;
        int minuteCount = hourRemainder / 60;
        int secondCount = hourRemainder % 60;
        appendDigits(4, hourCount);
        appendDigits(5, minuteCount);
        appendDigits(6, secondCount);

        return dateBuffer;

    }

    private static String editText(String defaultValue, String realString, int shiftX, int shiftY) {

        // Key index n owns the characters from imageBytes[n] up to imageBytes[n+1] in audioBytes,
        // so each key needs the next entry too.
        audioBytes = readChunk(0, 0, 51, null);
        imageBytes = readChunk(0, 51, 11, null);

        // itemsTotal caps the name length.
        itemsTotal = shiftY;

        if (realString == null) {
            playerName = "";
        } else {
            playerName = realString;
        }

        bossMaxHealth = 0;
        gameOver2 = true;
        inputDone = false;
        boardScroll = -1;
        animFrame = frameCounter;

        // vibrateOn is cleared during entry and restored on exit.
        boolean paused0 = vibrateOn;
        vibrateOn = false;
        resetKeys();
        isTransition = true;

        while (!inputDone && gameThread != null) {
            // Polls every 100 ms while gameOver is set. A cleared gameThread ends entry.
            while (gameOver) {
                try {

                    Thread.sleep(100L);
                } catch (Exception ignored) {
                }
                if (gameThread == null) {
                    break;
                }
            }
            updateFrameTiming();
            processKeys();

            if (gameThread == null) {
                break;
            }
            instance.requestFrame();

            // Waits until the frame has been shown (isPaused set) with no touch arriving
            // meanwhile.
            do {
                isTouched = false;
                try {

                    Thread.yield();
                } catch (Exception ignored) {
                }
            } while (!isPaused || isTouched);
            isTransition = false;

        }

        // The character tables are dropped once entry ends.
        audioBytes = null;
        imageBytes = null;
        gameOver2 = false;
        vibrateOn = paused0;
        return playerName;
    }

    private static void handleKeyInput2(int maxChars2) {
        // This key closes the current character, so the next press of the same key appends instead
        // of cycling.
        if (containsKey(maxChars2, 0x2e)) {
            boardScroll = -1;
            return;
        }
        int index = digitIndex(maxChars2);
        if (index != -1) {

            // Pressing the same key again within 1000 frameCounter units replaces the last
            // character with the key's next character, wrapping to the first.
            if (boardScroll == index && frameCounter - animFrame < 1000) {
                // same key pressed again quickly: cycle through its characters
                bossMaxHealth++;
                if (bossMaxHealth == imageBytes[index + 1] - imageBytes[index]) {
                    bossMaxHealth = 0;
                }
                if (playerName.length() > 0) {
                    playerName = playerName.substring(0, playerName.length() - 1);
                }

                playerName = new StringBuffer().append(playerName).append((char) audioBytes[imageBytes[index] + bossMaxHealth]).toString();

            } else {
                if (boardScroll != index || frameCounter - animFrame >= 1000) {
                    bossMaxHealth = 0;

                    // At the length cap a new character overwrites the last one instead of
                    // extending the name.
                    if (playerName.length() == itemsTotal) {

                        playerName = playerName.substring(0, playerName.length() - 1);
                    }
                    playerName = new StringBuffer().append(playerName).append((char) audioBytes[imageBytes[index] + bossMaxHealth]).toString();
                }

            }
            animFrame = frameCounter;
            boardScroll = index;
            return;
        }

        // This key set finishes entry.
        if (containsKey(maxChars2, 262160)) {
            inputDone = true;
            return;
        }

        // This key set deletes the last character and also breaks the cycling sequence.
        if (containsKey(maxChars2, 131103)) {
            if (playerName.length() > 0) {
                playerName = playerName.substring(0, playerName.length() - 1);
                bossMaxHealth = 0;
                backspaced = true;
            }
            animFrame = frameCounter;
            boardScroll = -1;
        }

    }

    private static int verifiedAbs(int value) {

        // Returns 0 whenever the hash of stringTable[17] minus timeBase differs from expectedKey.
        // Every value from nextRandomNonNegative is then 0.
        if (expectedKey != hashString(stringTable[17]) - timeBase) {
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

    // Builds a 512-entry sine-like table by recurrence, scaled to the given bit depth.
    private static short[] buildWaveTable(int bitDepth, boolean booleanBase) {

        short[] table = new short[512];
        // Values are fixed-point with 30 fraction bits, shifted down so the peak is 1 << bitDepth:
        // bitDepth 14 gives 16384.
        int shiftBits = 30 - bitDepth;
        // booleanBase moves the peak from index 0 to index 128, a quarter period later. & 0x1ff
        // wraps indices into the table.
        int index0 = booleanBase ? 128 : 0;
        // These are the first two samples. Each next value is 2*c*cur - prev, where 2147321946 is
        // exactly twice long2, so the curve extends one 1/512 step at a time.
        long long1 = 1073741824L;
        long long2 = 1073660973L;
        table[index0] = (short) (long1 >> shiftBits);
        table[index0 + 1] = (short) (long2 >> shiftBits);
        for (int i = 2; i < 128; i++) {
            long long3 = (long2 * 2147321946L >> 30) - long1;
            table[index0 + i & 0x1ff] = (short) (long3 >> shiftBits);
            long1 = long2;
            long2 = long3;
        }

        // The second quarter mirrors the first with the sign flipped. Index index0+128 is never
        // written and stays 0 as the zero crossing.
        for (int i = 127; i >= 0; i--) {
            table[index0 + 256 - i & 0x1ff] = (short) -table[index0 + i & 0x1ff];
        }

        // The second half is the negated first half.
        for (int i = 255; i > 0; i--) {
            table[index0 + 256 + i & 0x1ff] = (short) -table[index0 + i & 0x1ff];
        }
        return table;
    }

}
