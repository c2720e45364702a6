import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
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
	public static int stateCounter;
	public static int pageCount;
	public static boolean backspaced;
	public static int animationTick;
	public static boolean paused;
	public static int timerTotal;
	public static int timerStep;
	public static int cycleCount;
	public static int startTime;
	public static int[] buttonStates;
	public static byte[] saveFlags;
	public static byte[] headerData;
	public static short[] shortTable;
	public static int[] intTable;
	public static DataInputStream dataStream;
	public static Graphics graphics;
	private static String[] stringTable;
	private static long timeBase;
	private int digestC;
	private int digestE;
	private static long checkValue = -1212277362;

	private static void loadPalettes() {
		// isPaused is set only after every palette is read, so a failed read is tried again on the
		// next call.
		if (isPaused)
			return;

		try {

			openDataStream(RECORD_NAME_FOR_PALETTE, 0L);
			int n;

			// Read number of palettes
			if ((n = dataStream.readByte()) < 0)
				n += 256;

			// Read palettes
			tileMap = new short[n][];
			for (int i = 0; i < n; i++) {
				// Read palette size
				int size;
				if ((size = dataStream.readByte()) < 0)
					size += 256;
				tileMap[i] = new short[size];

				// Fill palette; entry 0 is left empty (transparent index)
				for (int j = 1; j < size; j++) {
					tileMap[i][j] = dataStream.readShort();
				}
			}

			isPaused = true;
		} catch (Exception e) {
		}
	}

	/**
	 * Mirrors pixels into colorTable. With mirrorX each row is written right to left, and adding
	 * 2*width after a row lands on the end of the next row. With mirrorY only, subtracting 2*width
	 * moves back to the start of the row above. With both, dst just counts down from the last
	 * pixel, which gives a 180 degree turn.
	 */
	private static void copyFrameMirrored(boolean mirrorX, boolean mirrorY) {
		int dstInc = 1;
		int dstInc2 = 0;
		int x, y;

		// Choose mirroring modes
		int dst = 0, src = 0;
		if (mirrorX) {
			dstInc = -1;
			dst += (x = frameWidth - 1);
			if (!mirrorY)
				dstInc2 = frameWidth * 2;
		}
		if (mirrorY) {
			dst += frameWidth * ((y = bonusState) - 1);
			if (!mirrorX)
				dstInc2 = -frameWidth * 2;
		}

		// Draw frame
		for (y = 0; y < bonusState; y++) {
			for (x = 0; x < frameWidth; x++, dst += dstInc, src++) {
				colorTable[dst] = pixels[src];
			}
			dst += dstInc2;
		}
	}

	/**
	 * Transposes pixels into colorTable, so the result is bonusState wide and frameWidth high.
	 * Each source row becomes a destination column, with dst stepping by bonusState. The mirror
	 * flags start at the other end of a row or column and step back.
	 */
	private static void copyFrameRotated(boolean mirrorX, boolean mirrorY) {
		int dstInc = bonusState;
		int dstInc2 = (-frameWidth * bonusState) + 1;
		int x, y;

		// Choose mirroring modes
		int dst = 0, src = 0;
		if (mirrorX && mirrorY) {
			dst += ((x = frameWidth * bonusState) - 1);
			dstInc2 = (bonusState * frameWidth) - 1;
			dstInc = -bonusState;
		} else if (mirrorX) {
			dst += ((y = bonusState) - 1);
			dstInc2 = (-bonusState * frameWidth) - 1;
		} else if (mirrorY) {
			dst += bonusState * ((x = frameWidth) - 1);
			dstInc2 = (bonusState * frameWidth) + 1;
			dstInc = -bonusState;
		}

		// Draw frame
		for (y = 0; y < bonusState; y++) {
			for (x = 0; x < frameWidth; x++, dst += dstInc, src++) {
				colorTable[dst] = pixels[src];
			}
			dst += dstInc2;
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
		int index2 = shortTable[46 + index];
		if (flip != 0) {
			int transform;
			do {
				// 15 marks the end of the frame's transform list
				if ((transform = scoreTable[index2]) == 15)
					return index2;
				index2++;
			} while (transform != flip);
			return index2;
		} else
			return index2;
	}

	private static int getFrameHeight(int index) {
		int n = findFrame(index, 0);
		if (frameImages[n] == null)
			return 0;
		return frameImages[n].getHeight();
	}

	private static int getFrameWidth(int index) {
		int n = findFrame(index, 0);
		if (frameImages[n] == null)
			return 0;
		return frameImages[n].getWidth();
	}

	private static void loadFrame(int record) {
		// Each record owns the slots from shortTable[39+record] up to the next entry, so the table
		// needs one entry past the last record.
		int index = shortTable[39 + record];
		// readFrame needs tileMap for palette lookups, so the palettes are loaded first.
		loadPalettes();
		// Only the first slot is checked; a loaded record is never read twice.
		if (frameImages[index] != null) {
			return;
		}

		// Read needing frames
		try {

			// Open stream
			openDataStream(RECORD_NAME_FOR_GAME + record, 0L);

			// Read resources
			int last = shortTable[39 + record + 1];
			for (; index < last; index = readFrame(index))
				updateIfReady(OBJ_TYPE_ITEM, index);
			closeDataStream();

		} catch (Exception e) {
		}
	}

	private static void unloadFrame(int n) {
		for (int index = shortTable[39 + n], last = shortTable[39 + n + 1]; index < last; index++) {
			frameImages[index] = null;
		}
	}

	private static int readFrame(int n) {
		try {
			// Read frame size
			int width = dataStream.readUnsignedShort();
			int height = dataStream.readUnsignedShort();

			// Read pixel data
			int type;
			byte[] pal = byteBuffer;
			// Type 255 means 4 bytes per pixel; any other type is a palette number into tileMap
			// with one index byte per pixel. byteBuffer must hold at least the size read here.
			int paletteSize = ((type = dataStream.readUnsignedByte()) == 255 ? width * 4 : width) * height
					+ 5
					- 5;
			readFully(0, paletteSize, pal);

			// Convert pixels
			boolean transparent = false;
			pixels = new int[width * height];
			colorTable = pixels;
			// copyFrameMirrored and copyFrameRotated read these sizes, so they must be set before
			// the flip list is read.
			frameWidth = width;
			bonusState = height;
			if (type == 255) {
				transparent = true;

				// Little-endian ARGB pixels
				for (int i = 0; i < width * height; i++)
					pixels[i] = (pal[i * 4 + 3] << 24) & 0xff000000 | (pal[i * 4 + 2] << 16) & 0xff0000
							| (pal[i * 4 + 1] << 8) & 0xff00 | (pal[i * 4 + 0]) & 0xff;
			} else {

				// Convert palette indices (RGB565 entries) to ARGB; index 0 is transparent
				for (int i = 0; i < width * height; i++) {
					int palette = pal[i] & 0xFF;
					int color = tileMap[type][palette];
					int color2 = 0;
					if (palette != 0) {
						// Expand the RGB565 entry to opaque ARGB: 0xF800 (pure red) gives
						// 0xFFF80000 and 0x07E0 gives 0xFF00FC00; the low bits of each channel
						// stay zero. Index 0 stays 0, so it is fully transparent whatever the
						// palette holds.
						color2 = (color << 3) & 0xf8 | (color << 5) & 0xfc00 | (color << 8) & 0xf80000
								| 0xff000000;
					} else if (!transparent) {
						transparent = true;
					}
					pixels[i] = color2;
				}
			}

			// Create frame image
			frameImages[n] = Image.createRGBImage(pixels, width, height, transparent);

			// Read flip types
			int nflip;
			// The low 4 bits give the count of transformed copies. Each copy goes in the next
			// slot, and scoreTable[k] names the flip held in slot k+1. Example: base slot 10 with
			// flips 4 and 2 fills slots 11 and 12, sets scoreTable[10]=4, [11]=2, [12]=15, and
			// returns 13.
			if ((nflip = dataStream.readByte() & 15) > 0) {
				for (int j = 0; j < nflip; j++) {
					colorTable = new int[width * height];

					// Apply transform
					byte flip = dataStream.readByte();
					boolean rotate = applyTransform(flip);

					// Create transformed frame image
					if (!rotate)
						frameImages[n + 1] = Image.createRGBImage(colorTable, width, height, transparent);
					else
						frameImages[n + 1] = Image.createRGBImage(colorTable, height, width, transparent);

					// Save flip types
					scoreTable[n++] = flip;
					colorTable = null;
				}
				scoreTable[n] = 15;
			}
		} catch (Exception ex) {
		}
		pixels = null;
		// The next free slot, after the base image and all of its transformed copies.
		return n + 1;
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
		int n = ((volume * 100) >> 6) * 192 >> 8;
		if (n > 100)
			n = 100;
		else if (n < 0)
			n = 0;
		frameCount2 = n;

		// Set volume to cached sounds
		for (int i = 0; i < 39; i++) {
			if (cachedObjects[i] instanceof Player) {
				try {
					((VolumeControl) ((Player) cachedObjects[i]).getControl("VolumeControl")).setLevel(n);
				} catch (Exception ex) {
				}
			}
		}

		// Set volume to the streamed player
		if (musicPlayer instanceof Player) {
			try {
				((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(n);
			} catch (Exception ex) {
			}
		}
	}

	private static void initSounds() {
		dataBlock = new byte[2];
		cachedObjects = new Object[39];

		for (int i = 0; i < 2; i++)
			dataBlock[i] = 0;
		soundOn = true;
	}

	/**
	 * Group states in dataBlock: 0 not wanted, 1 requested, 2 loaded. Type 3 becomes a prefetched
	 * player; type 0 clears its slot; other types keep raw bytes for the streamed player.
	 */
	private static void loadSounds() {
		for (int i = 0; i < 2; i++) {
			if (dataBlock[i] == 1) {

				// Open stream and set offset
				int offset = shortTable[188 + i];
				int last = shortTable[186 + i];
				openDataStream(RECORDSET_NAME, intTable[5 + offset]);
				System.gc();

				// Read resources
				for (int j = offset; j < offset + last; j++) {
					updateIfReady(OBJ_TYPE_STAR, j);
					int type = headerData[j];
					int size = intTable[83 + j];
					int dstindex = shortTable[190 + j];
					try {

						// Read to buffer
						byte[] data = new byte[size];
						readFully(0, size, data);

						// Keep the data, or create a cached player for type 3
						try {
							if (type == 0) {
								cachedObjects[dstindex] = null;
							} else if (type != 3) {
								cachedObjects[dstindex] = data;
							} else {
								cachedObjects[dstindex] = Manager
										.createPlayer(new ByteArrayInputStream(data), getAudioMimeType(type));
								((Player) cachedObjects[dstindex]).prefetch();
								try {
									((VolumeControl) ((Player) cachedObjects[dstindex]).getControl("VolumeControl"))
											.setLevel(frameCount2);
								} catch (Exception e) {
								}
							}
						} catch (Exception ex) {
						}
					} catch (Exception ex) {
					}
				}

				// Mark as loaded
				dataBlock[i] = 2;
			}
		}
	}

	private static void requestSoundGroup(int radio) {
		if (!soundOn)
			initSounds();
		if (dataBlock[radio] > 0)
			return;
		dataBlock[radio] = 1;
		// With sound off the group stays at state 1, so a later loadSounds call can load it.
		if (saveFlags[S_SOUND] != 0)
			loadSounds();
	}

	private static void releaseSoundGroup(int radio) {
		if (!soundOn)
			return;

		// Stop group sounds
		stopSoundGroup(radio);

		// Release loaded group
		if (dataBlock[radio] == 2) {
			int offset = shortTable[188 + radio];
			int last = shortTable[186 + radio];
			int type;
			for (int i = offset; i < offset + last; i++) {
				if ((type = headerData[i]) == 1 || type == 4 || type == 3 || type == 9
						|| type == 16 || type == 15) {
					int dstindex = shortTable[190 + i];
					try {
						if (cachedObjects[dstindex] instanceof Player)
							((Player) cachedObjects[dstindex]).close();
						cachedObjects[dstindex] = null;
					} catch (Exception e) {
					}
				}
			}
		}

		// Mark as unloaded
		dataBlock[radio] = 0;
	}

	private static void playSound(int index, int priority, int nloops) {
		int type = headerData[index];
		if (saveFlags[S_SOUND] == 0 || type == 0)
			return;
		// Type 3 players always start. Other types need at least the current priority or an
		// expired timer.
		if (type == 3 || priority >= frameCount || frameCounter >= frameIndex) {
			if (type != 3) {
				// The end of a non-cached sound, in frameCounter units. Example: a length of 500
				// played twice ends at frameCounter+1000. Zero loops means it never ends by time.
				frameIndex = nloops == 0 ? Integer.MAX_VALUE : frameCounter + intTable[44 + index] * nloops;
				frameCount = priority;
			}
		} else
			return;
		int dstindex = shortTable[190 + index];

		// Start player
		if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16
				|| type == 15) {
			try {
				// Cached player
				if (cachedObjects[dstindex] instanceof Player) {
					if (nloops != 1) {
						try {
							((Player) cachedObjects[dstindex]).setLoopCount(nloops == 0 ? -1 : nloops);
						} catch (Exception e) {
						}
					}
					((Player) cachedObjects[dstindex]).setMediaTime(0);
					((Player) cachedObjects[dstindex]).start();
				} else {
					// Only one streamed player exists at a time; the previous one is closed before
					// a new one is made.
					if (musicPlayer != null)
						musicPlayer.close();
					musicPlayer = Manager.createPlayer(new ByteArrayInputStream((byte[]) cachedObjects[dstindex]),
							getAudioMimeType(type));
					musicPlayer.realize();
					try {
						((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(frameCount2);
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
		int dstindex = shortTable[190 + index];
		int type = headerData[index];
		if (saveFlags[S_SOUND] == 0)
			return;

		// Stop player
		if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16
				|| type == 15) {
			if (type != 3)
				frameIndex = -Integer.MAX_VALUE;
			try {
				if (cachedObjects[dstindex] instanceof Player)
					((Player) cachedObjects[dstindex]).stop();
				else if (musicPlayer != null)
					musicPlayer.close();
			} catch (Exception e) {
			}
		}
	}

	private static void stopSoundGroup(int radio) {
		if (dataBlock[radio] == 2) {
			int offset = shortTable[188 + radio];
			int last = shortTable[186 + radio];
			for (int i = offset; i < offset + last; i++)
				stopSound(i);
		}
	}

	private static void stopAllSounds() {
		if (soundOn)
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
		graphics.setColor(cameraX2);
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
		if (checkValue != hashString(stringTable[1]) - timeBase)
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
		if (screenGraphics == g && bonusPoints == tickCounter && cameraY2 == type)
			return;
		screenGraphics = g;
		bonusPoints = tickCounter;
		cameraY2 = type;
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
		menuIndex = x;
		clipY = y;
		clipWidth = w;
		lives = h;
		applyClip();
	}

	private static void applyClip() {
		graphics.setClip(menuIndex, clipY, clipWidth, lives);
	}

	/**
	 * The result is the part of x,y,w,h inside the stored clip. If they do not overlap, the width
	 * or height comes out negative.
	 */
	private static void intersectClip(int x, int y, int w, int h) {
		int x2 = x + w;
		int y2 = y + h;
		if (x < menuIndex)
			x = menuIndex;
		if (y < clipY)
			y = clipY;
		if (x2 > menuIndex + clipWidth)
			x2 = menuIndex + clipWidth;
		if (y2 > clipY + lives)
			y2 = clipY + lives;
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
		frameCounter = 0;
		timerTotal = 0;
		timerStep = 0;
		resetState();
	}

	private static void resetState() {
		tickCounter = 0;
		cycleCount = 0;
		pageCount = 0;
		stateCounter = 0;
		paused = false;
		Object now = null;
		long prevSeconds = 0;
		Object prevTime = null;
		// Right after initTiming this is 0, since startTime was just taken.
		frameCounter = (int) currentTime() - startTime;
		for (int i = 0; i < 4; i++) {
			buttonStates[i] = 0;
		}
		backspaced = true;
		animationTick = 0;
	}
}
