import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    public static short[][] shortTables;
    public static boolean isActive;
    public static int[] intTable;
    public static int selectedIndex;
    public static int[] valueTable;
    public static byte[] byteData;
    public static Player player;
    public static int frameCount;
    public static int stateCounter;
    public static int lightningFlashStart;
    public static int frameDelta;
    public static short[] shortData;
    public static String[] labels;
    public static Graphics graphics;
    public static boolean isPaused;
    public static ByteArrayOutputStream outputBuffer;
    public static boolean isReady;
    public static boolean isVisible;
    public static boolean isDirty;
    public static boolean isEnabled;
    public static int cursorX;
    public static int cursorY;
    public static int menuIndex;
    public static int menuCount;
    public static int scrollOffset;
    public static int textOffset;
    public static int mSoftKeyDirection;
    public static int mSoftKeyLeft;
    public static int hintOffset;
    public static int levelIndex;
    public static int stageIndex;
    public static int score;
    public static int bestScore;
    public static int lives;
    public static int bonus;
    public static int combo;
    public static int moveCount;
    public static int targetCount;
    public static int tickCount;
    public static int delayCount;
    public static int animFrame;
    public static int animTimer;
    // Object records: [0] = count, then per object id, stat count, x, y, w, h and three ints per path point
    public static int[] objectData;
    public static int[] objectIcons;
    public static int[] objectEdgeOffsets;
    public static int[] objectStats;
    public static int enemyX;
    public static int mapWidth;
    public static int mapMinY;
    public static int mapHeight;
    public static int offsetBaseX;
    public static int offsetBaseY;
    public static int mObjId;
    public static int mObjIndex;
    public static int mSelObjIndex;
    public static int zoom;
    public static int camX;
    public static int camY;
    public static int mPhase;
    public static boolean isZooming;
    public static boolean isAutoPanning;
    public static int targetZoom;
    public static int scrollX;
    public static int scrollY;
    public static boolean cameraSettled;
    public static boolean centeringX;
    public static boolean centeringY;
    public static int totalAliveArea;
    public static boolean skipDragOnce;
    public static int healthRating;
    public static int scoreRank;
    public static int panDirection;
    public static int panZoom;
    public static int nextPanTime;
    public static int panDuration;
    public static int panDistance;
    public static int lightningFlashCooldown;
    public static int isAuxLoaded;
    public static byte[] levelBytes;

    private static void handleMapKeys(int keys) {
        if (mPhase >= 3) {
            if (!isZooming) {
                handleDetailKeys(keys);
            }
            return;
        }
        boolean backPressed = isKeyPressed(keys, 43);
        boolean selectPressed = isKeyPressed(keys, 262152);
        if (!backPressed && !selectPressed && mPhase == 2 && !isZooming && !isAutoPanning) {
            handleDrag();
            // The drag has already run for this frame, so the handleDrag call in drawScreen skips
            // once instead of moving the view twice.
            skipDragOnce = true;
            return;
        }
        if (mPhase == 2 && isZooming && !isAutoPanning) {
            return;
        }
        if (backPressed) {
            if (mPhase < 3) {
                playSound(7, 1, 1);
                cameraSettled = false;
                mPhase = 0;
                closeMap();
            }
            // After a back press below phase 3, this decrement takes mPhase from 0 to -1.
            mPhase--;
            if (mPhase == 2) {
                cameraSettled = true;
            }
            return;
        }
        if (selectPressed) {
            // Select during auto-pan falls through from phase 2 to 1, stops the pan, starts
            // centering on the first object, and ends in phase 2.
            if (isAutoPanning && mPhase == 2) {
                mPhase = 1;
            }
            if (isAutoPanning && mPhase == 1) {
                playSound(6, 1, 1);
                panDirection = -1;
                isAutoPanning = false;
                centeringX = true;
                centeringY = true;
                targetZoom = mapWidth / 154 / 4 * 2;
            }
            mPhase++;
            // Phase is clamped to 3; entering it nudges toward the selection, and the detail view
            // opens once zooming finishes.
            if (mPhase >= 3) {
                nudgeTowardSelection();
                mPhase = 3;
                playSound(8, 1, 1);
            }
        }
    }

    private static void updateSoftKeys() {
        switch (mPhase) {
            case 1:
                mSoftKeyLeft = 8;
                mSoftKeyDirection = 230;
                return;
            case 2:
                mSoftKeyLeft = 8;
                mSoftKeyDirection = 230;
                // In phase 2 the right soft key changes when a non-alive object is selected and no
                // pan is running.
                if (!IsAliveObj(mObjId) && !isAutoPanning && mObjId != -1) {
                    mSoftKeyDirection = 231;
                }
                break;
            default:
                break;
        }
    }

    // Scrolls the view step by step until the first object is centered
    private static void updateCentering() {
        if (cameraSettled) {
            return;
        }
        if (!centeringX && !centeringY) {
            return;
        }
        if (!isAutoPanning) {
            int firstObj = findObject(0);
            int centerX = (ObjX(firstObj) + (ObjW(firstObj) >> 1)) / zoom;
            int centerY = (ObjY(firstObj) + (ObjH(firstObj) >> 1)) / zoom;
            if (centeringY) {
                if (centerY > -((camY << 16) / zoom)) {
                    // Shift binds looser than minus, so this is (scrollY - 4 * frameDelta) << 16;
                    // dividing by 20 and zoom converts it to pixels like camY.
                    int next = scrollY - (frameDelta << 2) << 16;
                    // An axis stops as soon as the next step would carry the center past the
                    // screen middle, so centering can end up to one step short.
                    if (centerY + next / 20 / zoom > 0) {
                        scrollY = next >> 16;
                    } else {
                        centeringY = false;
                    }
                } else {
                    int next;
                    if ((next = scrollY + (frameDelta << 2) << 16) / 20 / zoom < -centerY) {
                        scrollY = next >> 16;
                    } else {
                        centeringY = false;
                    }
                }
            }
            if (centeringX) {
                if (centerX > -((camX << 16) / zoom)) {
                    int next = scrollX - (frameDelta << 2) << 16;
                    if (centerX + next / 20 / zoom > 0) {
                        scrollX = next >> 16;
                    } else {
                        centeringX = false;
                    }
                } else {
                    int next;
                    if ((next = scrollX + (frameDelta << 2) << 16) / 20 / zoom < -centerX) {
                        scrollX = next >> 16;
                    } else {
                        centeringX = false;
                    }
                }
            }
            // Both axes must finish before the camera counts as settled; DrawGameObj shows the
            // selection blink only once it is settled.
            if (!centeringY && !centeringX) {
                cameraSettled = true;
                isAutoPanning = false;
            }
        }
    }

    private static void updateCamera() {
        updateCentering();
        updateZoom();
    }

    private static void updateZoom() {
        if (mPhase == 2) {
            // Rounded down to an even value; at this zoom the map's width covers roughly 308
            // pixels, twice the 154 the plain quotient would fit.
            targetZoom = mapWidth / 154 / 4 * 2;
        }
        isZooming = true;
        if (isAutoPanning) {
            isZooming = false;
        }
        if (targetZoom == 0) {
            targetZoom = 1;
        }
        if (panDirection == -1) {
            if (targetZoom > zoom) {
                // << 21 >> 15 multiplies by 64: zoom moves 64 per millisecond of frame time and is
                // clamped so it never overshoots the target.
                zoom += frameDelta << 21 >> 15;
                if (zoom > targetZoom) {
                    zoom = targetZoom;
                }
            } else if (targetZoom < zoom) {
                zoom -= frameDelta << 21 >> 15;
                if (zoom < targetZoom) {
                    zoom = targetZoom;
                }
            } else {
                // Reaching the target zoom ends zooming and clears the target, which becomes 1
                // next frame; in phase 3 the detail view opens only at this point.
                isZooming = false;
                targetZoom = 0;
                if (mPhase == 3) {
                    openDetail(mObjId);
                }
            }
        } else {
            // lightningFlashStart serves as the clock; saving it as the cooldown makes drawObjects
            // flash the whole screen white for 100 ms at each new pan.
            if (lightningFlashStart > nextPanTime) {
                pickNextPan(panDirection);
                lightningFlashCooldown = lightningFlashStart;
            }
            zoom = panZoom;
            // Spreads panDistance evenly over panDuration ms, e.g. 4000 over 2000 ms at a 50 ms
            // frame moves 100.
            int step = panDistance * frameDelta / panDuration;
            if (panDirection == 0) {
                scrollX -= step;
            } else if (panDirection == 1) {
                scrollY += step;
            } else if (panDirection == 2) {
                scrollX += step;
            }
        }
        if (zoom < 1) {
            zoom = 1;
        }
        // scrollX holds 20 steps per whole map unit; here it becomes pixels at the current zoom.
        camX = (scrollX << 16) / 20 / zoom;
        camY = (scrollY << 16) / 20 / zoom;
    }

    private static void startPan(int direction) {
        panDirection = direction;
        // For a non-negative nextRandom the pan lasts 2000 to 3499 ms, and the next pan is due
        // between 1000 ms before its end and 1 ms before it.
        panDuration = nextRandom() % 1500 + 2000;
        nextPanTime = lightningFlashStart + (nextRandom() % 1000 + panDuration - 1000);
        int zoomRange;
        // panZoom falls in [zoomBase, zoomBase + zoomRange), where zoomBase is half of zoomRange.
        int zoomBase = (zoomRange = mapWidth / 154 / 2) >> 1;
        panZoom = nextRandom() % zoomRange + zoomBase;
        switch (direction) {
            case 0:
                {
                    // The pan starts at one edge of the map and travels twice that distance,
                    // ending at the mirror edge.
                    scrollX = (mapWidth >> 16) * 20;
                    panDistance = scrollX << 1;
                    int anchor = findObject(28);
                    // Dividing and multiplying by panZoom snaps the anchor's center row to a whole
                    // pixel at this zoom before converting it to scroll units.
                    int anchorRow = (ObjY(anchor) + (ObjH(anchor) >> 1)) / panZoom;
                    scrollY = -(anchorRow * panZoom * 20 >> 16);
                    return;
                }
            case 1:
                scrollX = 0;
                scrollY = -((mapHeight >> 16) * 20);
                panDistance = -(scrollY << 1);
                return;
            case 2:
                {
                    scrollX = -((mapWidth >> 16) * 20);
                    panDistance = -(scrollX << 1);
                    int anchor = findObject(26);
                    int anchorRow = (ObjY(anchor) + (ObjH(anchor) >> 1)) / panZoom;
                    scrollY = -(anchorRow * panZoom * 20 >> 16);
                    break;
                }
            default:
                break;
        }
    }

    private static void pickNextPan(int current) {
        int next;
        // Never repeats the current direction; 2 wraps to 0, so the choice is not uniform.
        if ((next = nextRandom() % 3) == current) {
            next++;
        }
        if (next > 2) {
            next = 0;
        }
        startPan(next);
    }

    private static void handleDrag() {
        if (mPhase == 2 && !isAutoPanning) {
            if (skipDragOnce) {
                skipDragOnce = false;
                return;
            }
            // Limits are half the map's extent in pixels plus one; reaching one returns at once,
            // skipping the other keys and the cam update.
            int limitX = (enemyX - offsetBaseX) / zoom - 1;
            int limitY = (mapMinY - offsetBaseY) / zoom - 1;
            int stepX = frameDelta;
            int stepY = frameDelta;
            // A long frame moves at most 100 steps, so a stall cannot fling the view.
            if (frameDelta > 100) {
                stepY = 100;
                stepX = 100;
            }
            if (isKeyHeld(131078)) {
                if (camX < limitX) {
                    return;
                }
                scrollX -= stepX;
            }
            if (isKeyHeld(131076)) {
                if (camX > -limitX) {
                    return;
                }
                scrollX += stepX;
            }
            if (isKeyHeld(131072)) {
                if (camY > -limitY) {
                    return;
                }
                scrollY += stepY;
            }
            if (isKeyHeld(131074)) {
                if (camY < limitY) {
                    return;
                }
                scrollY -= stepY;
            }
            // updateZoom recomputes camX and camY with zoom applied, so these values hold only
            // until the next camera update.
            camX = scrollX / 20;
            camY = scrollY / 20;
            return;
        }
    }

    private static void renderFrame() {
        // -1 is the only value that draws the map; any other shows the loading screen, and
        // DrawGameObj draws nothing.
        if (isAuxLoaded == -1) {
            drawScreen();
            return;
        }
        drawLoadingScreen();
    }

    private static void drawMap() {
        graphics.setColor(74);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(43);
        // The map body is padded by 4 map units on every side, so it is 8 units wider and taller
        // than the object bounds.
        int off_x = (enemyX - offsetBaseX) / zoom + 88 + camX - 262144 / zoom;
        int off_width = (mapWidth + 524288) / zoom;
        int off_y = (mapMinY - offsetBaseY) / zoom + 104 + camY - 262144 / zoom;
        int off_height = (mapHeight + 524288) / zoom;
        graphics.fillRect(off_x, off_y, off_width, off_height);
        // Grid spacing is 12 map units; the loops run in map units and divide by zoom only when
        // drawing.
        int off_line = 786432;
        graphics.setColor(5261);
        for (int i = (-offsetBaseX + (camX + 88) * zoom) % off_line; i < 176 * zoom; i += off_line) {
            drawVLine(i / zoom, 14, 190);
        }
        for (int i = (-offsetBaseY + (camY + 104) * zoom) % off_line; i < 208 * zoom; i += off_line) {
            drawHLine(5, i / zoom, 171);
        }
        graphics.setColor(16777215);
        graphics.drawRect(off_x, off_y, off_width, off_height);
    }

    private static void releaseMap() {
        // drawObjects and DrawGameObj read these arrays, so they must be built again before the
        // map is drawn.
        objectEdgeOffsets = null;
        objectStats = null;
        releaseGroup(5);
        releaseResource(4);
    }

    private static void drawScreen() {
        handleDrag();
        drawObjects();
        drawCross();
        // Labels for objects start at entry 524, indexed by id.
        showLabel(labels[524 + mObjId]);
    }

    private static void drawObjects() {
        updateCamera();
        drawMap();
        int prevIndex = mObjIndex;
        mSelObjIndex = mObjIndex;
        // Outside phase 3 the selection is picked again each frame as the object under screen
        // point 88,104, where drawCross draws its mark; while zooming it stays fixed.
        if (mPhase != 3) {
            mObjIndex = -1;
        }
        int homeIndex = 0;
        if (isZooming) {
            mObjIndex = prevIndex;
        }
        // Three passes: outlines, edges, then filled alive objects with labels
        for (int pass = 0; pass < 3; pass++) {
            int offset = 2;
            int found = 0;
            for (int index = 0; index < objectData[0]; index++) {
                boolean selected = false;
                if (objectData[offset] == 9) {
                    homeIndex = offset;
                }
                // Only the first hit in each pass counts, so where objects overlap the earlier
                // record wins.
                if (found == 0 && 88 >= ObjX(offset) / zoom + 88 + camX && 88 <= ObjX(offset) / zoom + 88 + camX + ObjW(offset) / zoom
                        && 104 >= ObjY(offset) / zoom + 104 + camY && 104 <= ObjY(offset) / zoom + 104 + camY + ObjH(offset) / zoom) {
                    if (mObjIndex == -1) {
                        mObjIndex = offset;
                        mObjId = objectData[offset];
                    }
                    selected = true;
                    found = 1;
                }
                int edgeColor;
                if (pass == 2 && IsAliveObj(objectData[offset])) {
                    edgeColor = 12254207;
                } else {
                    edgeColor = 89839;
                }
                DrawGameObj(ObjX(offset), ObjY(offset), ObjW(offset), ObjH(offset), edgeColor, selected, offset, index, pass);
                if (pass == 2) {
                    int labelX = ObjX(offset) / zoom + 88 + camX;
                    int labelY = ObjY(offset) / zoom + 104 + camY;
                    graphics.setColor(156);
                    if (mPhase != 1) {
                        if (objectData[offset] == 28) {
                            drawText(0, labels[234], labelX, labelY - 12, 20);
                        }
                        if (objectData[offset] == 17) {
                            drawText(0, labels[233], labelX, 262144 / zoom + (ObjY(offset) + ObjH(offset)) / zoom + 104 + camY, 20);
                        }
                        if (objectData[offset] == 13) {
                            drawText(0, labels[235], labelX + 2621440 / zoom, 1572864 / zoom + (ObjY(offset) + ObjH(offset)) / zoom + 104 + camY, 20);
                        }
                    }
                }
                // Records are 6 ints plus 3 per path point, so the stride is 6 + 3 * count; a
                // count of zero or less still moves 6.
                if (objectData[offset + 1] > 0) {
                    offset += objectData[offset + 1] * 3 + 6;
                } else {
                    offset += 6;
                }
            }
        }
        if (prevIndex != mObjIndex) {
            hintOffset = 88;
        }
        drawPaths();
        updateSoftKeys();
        // With nothing under the center, the id 9 object becomes the selection; DrawGameObj never
        // draws id 9.
        if (mObjIndex == -1) {
            mObjIndex = homeIndex;
            mObjId = 9;
            mSoftKeyDirection = 230;
            if (mPhase != 1) {
                drawFrame(138, 90, 106, 20, 0);
            }
        }
        if (lightningFlashStart - lightningFlashCooldown < 100) {
            graphics.setColor(15269631);
            graphics.fillRect(0, 0, 176, 208);
        }
    }

    private static void nudgeTowardSelection() {
        int screenX = ObjX(mObjIndex) / zoom + camX;
        int screenY = ObjY(mObjIndex) / zoom + camY;
        // Moves 5 scroll steps so the selected object's center drifts toward the screen center on
        // each axis.
        if (screenX + (ObjW(mObjIndex) >> 1) / zoom < 0) {
            scrollX += 5;
        } else {
            scrollX -= 5;
        }
        if (screenY + (ObjH(mObjIndex) >> 1) / zoom < 0) {
            scrollY += 5;
            return;
        }
        scrollY -= 5;
    }

    private static void drawPathSegment(int x, int y, int orientation, int owner) {
        int screenX = x / zoom + 88 + camX;
        int screenY = y / zoom + 104 + camY;
        // Segment length is about 2.33 map units at the current zoom.
        int length = 152915 / zoom;
        int arrowColor = 8052731;
        graphics.setColor(134343);
        if (orientation == 0) {
            graphics.drawLine(screenX, screenY + 1, screenX + length, screenY + 1);
            graphics.setColor(arrowColor);
            // The diagonal points toward the owner's center row: upward when the point lies below
            // it, downward otherwise.
            if (y > objectData[owner + 3] + (objectData[owner + 5] >> 1) - offsetBaseY) {
                graphics.drawLine(screenX, screenY, screenX + length, screenY - length);
            } else {
                graphics.drawLine(screenX, screenY + 1, screenX + length, screenY + length + 1);
            }
            return;
        }
        graphics.drawLine(screenX + 1, screenY, screenX + 1, screenY + length);
        graphics.setColor(arrowColor);
        // For vertical segments the diagonal leans toward the owner's center column.
        if (x > objectData[owner + 2] + (objectData[owner + 4] >> 1) - offsetBaseX) {
            graphics.drawLine(screenX, screenY, screenX - length, screenY + length);
            return;
        }
        graphics.drawLine(screenX + 1, screenY, screenX + length + 1, screenY + length);
    }

    private static void drawPaths() {
        if (mPhase == 3) {
            return;
        }
        int offset = 2;
        for (int index = 0; index < objectData[0]; index++) {
            if (IsAliveObj(objectData[offset])) {
                int point = 0;
                for (int p = 0; p < objectData[offset + 1]; p++) {
                    drawPathSegment(objectData[offset + 6 + point] - offsetBaseX, objectData[offset + 6 + 1 + point] - offsetBaseY, objectData[offset + 6 + 2 + point], offset);
                    point += 3;
                }
            }
            if (objectData[offset + 1] > 0) {
                offset += objectData[offset + 1] * 3 + 6;
            } else {
                offset += 6;
            }
        }
    }

    private static int getObjectColor(int index, int elapsed) {
        switch (objectStats[index + objectData[0] * 2]) {
            case 1:
                return blendColors(7298507, 10786023, elapsed);
            case 2:
                return blendColors(3443664, 6862569, elapsed);
            case 3:
                return blendColors(3698131, 6921962, elapsed);
            default:
                return 134343;
        }
    }

    private static void DrawGameObj(int x, int y, int width, int height, int edgeColor, boolean clicked, int offset, int index, int pass) {
        if (isAuxLoaded > -1) {
            return;
        }
        if (objectData[offset] == 9) {
            return;
        }
        int left = x / zoom + 88 + camX;
        int top = y / zoom + 104 + camY;
        if (left > 176) {
            return;
        }
        if (left + width / zoom < 0) {
            return;
        }
        // Phases above 1 keep objects in the band from 25 to 164; otherwise the band is 11 to 193.
        if (mPhase > 1) {
            if (top > 164) {
                return;
            }
        } else if (top > 193) {
            return;
        }
        if (mPhase > 1) {
            if (top + height / zoom < 25) {
                return;
            }
        } else if (top + height / zoom < 11) {
            return;
        }
        int right = (x + width) / zoom + 88 + camX;
        int bottom = (y + height) / zoom + 104 + camY;
        if (clicked && cameraSettled) {
            if (mPhase != 1 && mPhase != 2) {
                graphics.setColor(1610495);
            } else if (mObjIndex != -1) {
                // Selected object blinks by stepping its color over time
                if (IsAliveObj(objectData[offset])) {
                    // 131586 adds 2 to each of red, green and blue; the step changes every 100 ms
                    // and cycles through 8 values, adding up to 14.
                    graphics.setColor(getObjectColor(objectData[offset], 0) + 131586 * (lightningFlashStart / 100 % 8));
                } else {
                    graphics.setColor(5448 + 131586 * (lightningFlashStart / 100 % 8));
                }
            }
        } else {
            int fillColor = 92;
            if (IsAliveObj(objectData[offset])) {
                // Ratio scaled to 0..256, so a full stat gives 256 and half gives 128.
                fillColor = getObjectColor(objectData[offset], (objectStats[objectData[offset]] << 8) / objectStats[objectData[offset] + objectData[0]]);
            }
            graphics.setColor(fillColor);
        }
        int innerX = left + 1;
        int innerY = top + 1;
        int innerW = right - 2 - left + 1 + 1;
        int innerH = bottom - 2 - top + 1 + 1;
        // Pass 0 fills dead objects, pass 1 draws their middle edge line, and pass 2 fills alive
        // objects, so alive ones sit on top.
        if (pass == 1 && !IsAliveObj(objectData[offset])) {
            graphics.setColor(edgeColor);
            int shiftLeft = objectEdgeOffsets[index] / zoom;
            int shiftRight = objectEdgeOffsets[index + 1] / zoom;
            graphics.fillRect(innerX - shiftLeft, innerY + (innerH >> 1) + shiftRight, shiftLeft + shiftRight, 1);
            return;
        }
        if (pass == 0 && !IsAliveObj(objectData[offset]) || IsAliveObj(objectData[offset]) && pass == 2) {
            graphics.fillRect(innerX, innerY, innerW, innerH);
            // Edges extend by half of 8 map units at the current zoom, and each shift is halved
            // the same way.
            int border = 524288 / zoom >> 1;
            int topShift = objectEdgeOffsets[index] / zoom >> 1;
            int leftShift = objectEdgeOffsets[index + 1] / zoom >> 1;
            int rightShift = objectEdgeOffsets[index + 2] / zoom >> 1;
            int bottomShift = objectEdgeOffsets[index + 3] / zoom >> 1;
            graphics.setColor(edgeColor);
            graphics.fillRect(innerX, innerY - topShift, 1, innerH + 1 + border);
            graphics.fillRect(innerX - leftShift, innerY, innerW + 1 + border, 1);
            graphics.fillRect(innerX + innerW, innerY + 1 - rightShift, 1, innerH + border);
            // Ids 28 to 35 get no bottom edge.
            if (objectData[offset] < 28 || objectData[offset] > 35) {
                graphics.fillRect(innerX - bottomShift, innerY + innerH, innerW + 1 + border, 1);
            }
        }
        if (pass == 2 && IsAliveObj(objectData[offset]) && mPhase != 1) {
            drawFrame(objectIcons[objectData[offset]], left + 3, top + 3, 20, 0);
            int barY = top + 4 + getFrameHeight(objectIcons[objectData[offset]]);
            int barX = innerX + 1 + 131072 / zoom;
            int barWidth = innerW - 2 - 262144 / zoom;
            // Percent is truncated before scaling, so the fill moves in steps of 1% of the bar
            // width.
            int fillWidth = barWidth * (objectStats[objectData[offset]] * 100 / objectStats[objectData[offset] + objectData[0]]) / 100;
            int barHeight;
            // Bar height is 2 map units at this zoom but never below 3 pixels.
            if ((barHeight = 131072 / zoom) < 3) {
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
        if (mPhase != 2) {
            return;
        }
        graphics.setColor(65280);
        graphics.drawLine(86, 102, 90, 106);
        graphics.drawLine(86, 106, 90, 102);
    }

    // With -1, rescans all objects to rebuild bounds and totals; otherwise returns the data offset of the given object
    private static int findObject(int target) {
        int offset = 2;
        int minX = objectData[4];
        int maxX = objectData[4] + objectData[6];
        int minY = objectData[5];
        int maxY = objectData[5] + objectData[7];
        int maxTotal = 0;
        int currentTotal = 0;
        if (target == -1) {
            totalAliveArea = 0;
        }
        for (int index = 0; index < objectData[0]; index++) {
            if (target == -1) {
                if (objectData[offset + 2] < minX) {
                    minX = objectData[offset + 2];
                }
                if (objectData[offset + 3] < minY) {
                    minY = objectData[offset + 3];
                }
                if (objectData[offset + 2] + objectData[offset + 4] > maxX) {
                    maxX = objectData[offset + 2] + objectData[offset + 4];
                }
                if (objectData[offset + 3] + objectData[offset + 5] > maxY) {
                    maxY = objectData[offset + 3] + objectData[offset + 5];
                }
                if (IsAliveObj(objectData[offset])) {
                    // Whole units of width times height over 4, e.g. a 20 by 12 object adds 60.
                    totalAliveArea += (objectData[offset + 4] >> 16) * (objectData[offset + 5] >> 16) >> 2;
                }
                // objectStats keeps stat 1 at [index] and stat 2 at [index + count];
                // getObjectColor reads a third block at [index + 2 * count].
                objectStats[index] = getObjectStat(objectData[offset], 1, false);
                objectStats[index + objectData[0]] = getObjectStat(objectData[offset], 2, false);
                int bonus = 0;
                if (IsAliveObj(objectData[offset])) {
                    bonus = getObjectBonus(objectData[offset], true);
                }
                currentTotal += getObjectStat(objectData[offset], 1, false) + bonus;
                maxTotal += getObjectStat(objectData[offset], 2, true) + getObjectBonus(objectData[offset], true);
            } else if (index == target) {
                return offset;
            }
            if (objectData[offset + 1] > 0) {
                offset += 6 + objectData[offset + 1] * 3;
            } else {
                offset += 6;
            }
        }
        // Percentage minus one, in bands of 20: 100% gives 4, 50% gives 2, 20% gives 0.
        healthRating = (currentTotal * 100 / maxTotal - 1) / 20;
        scoreRank = 0;
        int totalScore;
        if ((totalScore = getTotalScore()) >= 150000) {
            scoreRank = 1;
        }
        if (totalScore >= 300000) {
            scoreRank = 2;
        }
        if (totalScore >= 600000) {
            scoreRank = 3;
        }
        if (totalScore >= 1200000) {
            scoreRank = 4;
        }
        if (totalScore >= 2200000) {
            scoreRank = 5;
        }
        enemyX = minX;
        mapWidth = maxX - enemyX;
        mapMinY = minY;
        mapHeight = maxY - mapMinY;
        // offsetBase is the center of the bounding box, so every drawn coordinate is relative to
        // the map center, which lands at screen point 88,104.
        offsetBaseX = enemyX + (mapWidth >> 1);
        offsetBaseY = mapMinY + (mapHeight >> 1);
        return -1;
    }
}
