import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {
	public static short[][] tileMap;
	public static int[] valueArray;
	public static int bonusState;
	public static int bonusPoints;
	public static int frameCounter;
	public static int scrollSpeed;
	public static short[] shortTable;
	public static Graphics graphics;
	public static DataOutputStream saveWriter;
	public static GameApp gameApp;
	public static Thread gameThread;
	public static GameScreen instance;
	public static boolean optionFlag;
	public static boolean modeFlag;
	public static boolean inOptions;
	public static int[] cardColors;
	public static int currentIndex;
	public static int cellSpan;
	public static int offsetX;
	public static int bonusCount;
	public static int[] handValues;
	public static int selectedIndex;
	public static boolean compactLayout;
	public static int[] colorStack;
	public static boolean isFinalRound;
	public static int[] colorTable2;
	public static int bonusCounter;
	public static int bonusLimit;
	public static int bonusTotal;
	public static boolean dialogActive;
	public static int animatedValue0;
	public static int targetValue0;
	public static int animatedValue1;
	public static int targetValue1;
	public static boolean confirmShown;
	public static int animationHold;
	public static boolean isBonusRound;
	public static int[] slotTable;
	public static int activeSlot;
	public static int selectedEntry;
	public static int selectedRow;
	public static byte[] bitmap;
	public static int introStart;
	public static int[] introDurations;
	public static int introStep;
	private final byte[] buffer256;
	private int streamI;
	private int streamJ;
	private int digestA;
	private int digestB;
	private int digestC;
	private int digestD;
	private int digestE;
	private long byteCount;
	private int bufferLength;
	private byte[] blockBuffer;
	private int[] digestWords;
	private int blockSize;
	private long bufferSize;
	private static long timeBase;
	private static MIDlet midlet;
	private Image logoImage;
	private byte byteFlag;
	private static String[] stringTable;
	private static byte[] data;
	private static int decodeState;
	private static int checkKey0 = 1402502940;
	private static long checkValue = -1212277362;
	private static int checkCodeA = -1891894823;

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
	 * Adds each flagged entry's base score from slotTable[slot + 1]. It also adds cellValue for
	 * every row below slotTable[slot + 4] whose 3-bit field equals a column 1-7.
	 */
	private static int sumScore() {
		int total = 0;
		int unusedTotal = 0;
		int entry;

		for (entry = 0; entry < 40; ++entry) {
			if (isFlagSet(entry)) {
				int slot = findSlot(entry);
				total += slotTable[slot + 1];

				for (int row = 0; row < slotTable[slot + 4]; ++row) {
					for (int cell = 0; cell < 7; ++cell) {
						if (checkCell(entry, row, cell + 1)) {
							total += cellValue(slotTable[slot + 5 + row], cell);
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
		isFinalRound = false;
		playSound(26, 0, 0);
		introStart = frameCounter;
		introStep = 0;
		introDurations = readIntArray(0, 6990, 60, (int[]) null);
		// Step 13 is held 2000 longer. It is the step that also draws frame 66.
		introDurations[13] += 2000;
	}

	private static void drawIntro() {
		// Advance to the next step with a non-zero duration once the current one has elapsed.
		if (introDurations[introStep] < frameCounter - introStart) {
			if (introStep == introDurations.length - 1) {
				// After the last step, a synthetic key press ends the intro and no frame is drawn.
				instance.keyPressed(shortTable[16] - 50);
				return;
			}

			// Skips zero-duration steps so the elapsed/duration divisions below do not divide by
			// zero once past step 0.
			while (introDurations[++introStep] == 0) {
				;
			}

			introStart = frameCounter;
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
				barHeight = 104 - 104 * (frameCounter - introStart) / introDurations[introStep];
				graphics.fillRect(0, 0, 176, barHeight);
				graphics.fillRect(0, 208 - barHeight, 176, barHeight);
				break;
			case 1:
			case 4:
				drawFrame(logoFrame, 88, 104, 3, 0);
				break;
			case 10:
				graphics.setColor(blendColors(16777215, 944819,
						(frameCounter - introStart << 8) / introDurations[introStep]));
				graphics.fillRect(0, 0, 176, 208);
				drawFrame(62, 88, 104 + (nextRandomNonNegative() % 3 - 1), 3, 0);
				break;
			case 11:
				graphics.setColor(blendColors(16777215, 944819,
						(frameCounter - introStart << 8) / introDurations[introStep]));
				graphics.fillRect(0, 0, 176, 208);
				drawFrame(blankFrame, 88 + (nextRandomNonNegative() % 5 - 2), 104 + (nextRandomNonNegative() % 5 - 2), 3,
						0);
				drawFrame(blankFrame, 88 + (nextRandomNonNegative() % 5 - 2), 104 + (nextRandomNonNegative() % 5 - 2), 3,
						0);
				break;
			case 12:
				graphics.setColor(blendColors(16777215, 944819,
						(frameCounter - introStart << 8) / introDurations[introStep]));
				graphics.fillRect(0, 0, 176, 208);
				drawFrame(58, 88 + (nextRandomNonNegative() % 5 - 2), 104 + (nextRandomNonNegative() % 5 - 2), 3, 0);
				break;
			case 13:
				drawFrame(58, 88, 104, 3, 0);
				break;
			case 14:
				graphics.setColor(blendColors(0, 2112137,
						(frameCounter - introStart << 8) / introDurations[introStep]));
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
				barHeight = 104 * (frameCounter - introStart) / introDurations[introStep];
				graphics.fillRect(0, 0, 176, barHeight);
				graphics.fillRect(0, 208 - barHeight, 176, barHeight);
				break;
			case 6:
				graphics.setColor(blendColors(16777215, 944819,
						(frameCounter - introStart << 8) / introDurations[introStep]));
				graphics.fillRect(0, 0, 176, 208);
				drawFrame(60, 18 * (frameCounter - introStart) / introDurations[introStep], 104, 6, 0);
				break;
			case 7:
				drawFrame(59, 176 - 24 * (frameCounter - introStart) / introDurations[introStep], 104, 10, 0);
				break;
			case 8:
				drawFrame(61, -44 + 29 * (frameCounter - introStart) / introDurations[introStep], 104, 6, 0);
				break;
			case 9:
				graphics.setColor(blendColors(16777215, 944819,
						(frameCounter - introStart << 8) / introDurations[introStep]));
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
		introDurations = null;
		unloadFrame(1);
	}

	private static int getSpeedBonus() {
		if (confirmShown) {
			return 512;
		} else {
			int result = 0;
			result += cardColors[currentIndex] == 15 ? 0 : 0;
			return result;
		}
	}

	private static int getTextColor(int line) {
		if (cardColors[currentIndex] == 18) {
			if (line == 1) {
				return 4945407;
			}

			if (line == 2) {
				return 7131126;
			}
		}

		if (!isBonusRound && cardColors[currentIndex] != 3 && cardColors[currentIndex] != 8
				&& cardColors[currentIndex] != 7 && cardColors[currentIndex] != 9) {
			if (confirmShown) {
				return 16777215;
			} else if (dialogActive) {
				if (line == 1) {
					return 3644670;
				} else {
					return line == 3 ? 16667989 : 4150375;
				}
			} else if (selectedIndex == line - 1) {
				return 14680062;
			} else {
				if (compactLayout) {
					if (activeSlot == 0) {
						if (!isSlotFull(line - 1)) {
							return 208729;
						}
					} else if (activeSlot == 1 && !isSlotSet(line - 1)) {
						return 208729;
					}

					if (activeSlot == 0 && !checkCell(selectedEntry, line - 1, 0)) {
						return 7517686;
					}

					if (activeSlot != 0 && checkCell(selectedEntry, selectedRow, line)) {
						return 7517686;
					}
				}

				if (inOptions) {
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
		if (compactLayout) {
			return 720899;
		} else if (cardColors[currentIndex] == 11) {
			return 1441815;
		} else {
			return cardColors[currentIndex] == 12 ? 131095 : 0;
		}
	}

	// Steps a fixed-point counter towards target << 7, clamped at the target.
	private static int scaleValue(int current, int target) {
		// Values carry 7 fractional bits. A small target*scrollSpeed jumps straight to the target.
		// For example, target 500 and speed 10 give a step of 5 << 8 = 1280, which is 10 whole
		// units per call, capped at 64000.
		int next = target * scrollSpeed < 1000 ? (target << 7) : current + (target * scrollSpeed / 1000 << 8);
		return next >= target << 7 ? (target << 7) : next;
	}

	private static void drawItemIcon(int index, int x, int y) {
		if (confirmShown) {
			switch (index) {
				case 0:
					if (animationHold == 0) {
						animatedValue0 = scaleValue(animatedValue0, targetValue0);
					}
					// Only the integer part is shown. The count pauses while animationHold is
					// non-zero.
					drawNumberString(0, 1, animatedValue0 >> 7, x, y, 20);
					break;
				case 1:
					if (animationHold == 0) {
						animatedValue1 = scaleValue(animatedValue1, targetValue1);
					}
					drawNumberString(11, 1, animatedValue1 >> 7, x, y, 20);
			}
		} else if (compactLayout) {
			if (activeSlot == 0) {
				if (!checkCell(selectedEntry, index, 0)) {
					drawFrame(32, x, y, 6, 0);
				} else {
					drawFrame(31, x, y, 6, 0);
				}
			} else if (checkCell(selectedEntry, selectedRow, index + 1)) {
				drawFrame(32, x, y, 6, 0);
			} else {
				drawFrame(31, x, y, 6, 0);
			}
		} else if (cardColors[currentIndex] == 11) {
			if (selectedIndex == index) {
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
		this.streamI = 0;
		this.streamJ = 0;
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
		int i = this.streamI;
		int j = this.streamJ;

		for (int n = 0; n < length; ++n) {
			i = i + 1 & 255;
			j = j + this.buffer256[i] & 255;
			byte swap = this.buffer256[i];
			this.buffer256[i] = this.buffer256[j];
			this.buffer256[j] = swap;
			dst[dstOffset + n] = (byte) (src[srcOffset + n]
					^ this.buffer256[this.buffer256[i] + this.buffer256[j] & 255]);
		}

		this.streamI = i;
		this.streamJ = j;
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
		((GameApp) midlet).initPhaseOne();
		((GameApp) midlet).initPhaseTwo();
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
		return checkKey0 != hashString(stringTable[0]) - timeBase;
	}

	public static boolean verifyKey1() {
		return checkValue != hashString(stringTable[1]) - timeBase;
	}

	public static boolean verifyKey2() {
		return checkCodeA != hashString(stringTable[2]) - timeBase;
	}
}
