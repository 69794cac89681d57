/*
 * The engine core and the image type. The static part holds the game state and its soft keys,
 * the key state, fonts and the text box, timers, clip helpers, random and fixed-point math, the
 * resource pack (one file per id under /res in the jar), the sprite set tables that Companion
 * reads, the record store and sound. An instance is an image that the game draws, or one of the
 * three fonts.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class Sprite {
	public static int screenWidth = 176;
	public static int screenHeight = 208;
	/** Half the screen: the camera's top-left lies this far from the point it centres. */
	public static int originX = screenWidth / 2;
	public static int originY = screenHeight / 2;
	public static int headerHeight = 20;
	public static int menuOffset;

	public static int currentState = 18;
	/** The play state (101 or 103) that the pause and upgrade screens lead back to. */
	public static int resumeState = 101;
	public static int busy;
	public static int currentLevel = 1;
	/** Slot 2 is set for a new game and cleared to continue the saved one. */
	public static boolean[] options = new boolean[4];
	/** Lets key 1024 cycle the cheat modes; set with -Dgame.debug=true. */
	public static boolean debugEnabled = "true".equals(System.getProperty("game.debug"));
	/** 2 shows enemy health bars in every living state, 1 only while the enemy is engaged. */
	public static int platformMode = 2;
	public static boolean dashRequested;

	/** Key bits: the bit of each key held, and of each key pressed since the last tick. */
	public static int heldKeys;
	public static int pressedKeys;
	public static int softKeys;
	public static Sprite softKeyBar;

	public static Sprite titleFont = new Sprite(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
	public static Sprite textFont = new Sprite(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
	public static Sprite font = textFont;

	/** The text box: wrapped lines shown from textScroll, one page of textPageHeight at a time. */
	public static boolean textBoxVisible;
	public static int textScroll;
	public static int textPageHeight;
	public static int textTotalHeight;
	private static Vector textLines = new Vector();
	private static Sprite textBoxFont;
	private static int textBoxX;
	private static int textBoxY;
	private static int textBoxW;
	private static int textBoxMode;

	private static int[] timers = new int[4];
	private static int[] savedClip = new int[4];
	private static final Random random = new Random();
	private static final int[] SIN = new int[360];

	public static byte[] tempData;
	public static Sprite loadingImage;
	public static boolean imagesLoaded;
	public static Sprite[][] images;

	public static int[][][] frameDurationTable = new int[41][][];
	public static short[][][] frameSequences = new short[41][][];
	public static short[][] partCounts = new short[41][];
	public static short[][][] partFrames = new short[41][][];
	public static int[][][] partOffsets = new int[41][][];
	public static short[][] refCounts = new short[41][];
	public static short[][][] refIds = new short[41][][];
	public static int[][][] refOffsets = new int[41][][];
	public static byte[][] remapTable = new byte[41][];
	public static short[][] remapKeys;
	public static byte[][] remapModes;
	public static short[][] remapTargets;
	public static int[] sequenceLengths = new int[41];
	private static int[] setUsers = new int[41];
	/** Colour of each reference from 0x678 on, or -1 for an unseen box. */
	public static int[] colorTable;
	private static int[] refDimensions;
	private static byte[] refAttackIndex;
	private static byte[] refKinds;
	private static byte[] refFlags;
	private static short[] refImages;

	private static Player sound;

	private Image image;
	private Font textFace;
	private int baseTransform;

	static {
		for (int i = 0; i < 360; i++) {
			SIN[i] = (int) (Math.sin(Math.toRadians(i)) * 256);
		}
	}

	public Sprite(byte[] data) {
		this(data, 0);
	}

	/** An image drawn with its own transform combined with the one each draw asks for. */
	public Sprite(byte[] data, int transform) {
		this.image = Image.createImage(data, 0, data.length);
		this.baseTransform = transform;
	}

	public Sprite(Font face) {
		this.textFace = face;
	}

	public int getWidth() {
		return this.image != null ? this.image.getWidth() : this.textFace.stringWidth("0");
	}

	public int getHeight() {
		return this.image != null ? this.image.getHeight() : this.textFace.getHeight();
	}

	public void draw(Graphics g, int x, int y) {
		draw(g, x, y, 0);
	}

	public void draw(Graphics g, int x, int y, int transform) {
		drawFrame(g, x, y, Graphics.TOP | Graphics.LEFT, transform);
	}

	public void drawFrame(Graphics g, int x, int y, int anchor, int transform) {
		g.drawRegion(this.image, 0, 0, this.image.getWidth(), this.image.getHeight(), scrambleValue(this.baseTransform, transform), x, y, anchor);
	}

	/** Draws the part of the image from srcX that is w wide and h high; an empty part draws nothing. */
	public void drawRegion(Graphics g, int srcX, int w, int h, int x, int y, int anchor) {
		w = Math.min(w, this.image.getWidth() - srcX);
		h = Math.min(h, this.image.getHeight());
		if (w > 0 && h > 0) {
			g.drawRegion(this.image, srcX, 0, w, h, this.baseTransform, x, y, anchor);
		}
	}

	/** Draws with every pixel's alpha scaled by opacity, a percentage. */
	public void drawWithAlpha(Graphics g, int x, int y, int transform, int opacity) {
		int w = this.image.getWidth();
		int h = this.image.getHeight();
		int[] argb = new int[w * h];
		this.image.getRGB(argb, 0, w, 0, 0, w, h);
		for (int i = 0; i < argb.length; i++) {
			argb[i] = ((argb[i] >>> 24) * opacity / 100 << 24) | (argb[i] & 0xFFFFFF);
		}
		Image faded = Image.createRGBImage(argb, w, h, true);
		g.drawRegion(faded, 0, 0, w, h, scrambleValue(this.baseTransform, transform), x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void drawString(Graphics g, String text, int x, int y, int anchor) {
		g.setFont(this.textFace);
		g.drawString(text, x, y, anchor);
	}

	/** Draws text right-aligned at the HUD's counter, left of the minimap. */
	public void drawText(Graphics g, String text) {
		g.setColor(0xFFFFFF);
		drawString(g, text, 118, 9, Graphics.TOP | Graphics.RIGHT);
	}

	// ---- state, soft keys and keys

	/** Prepares the current state: a new screen starts without a text box and with fresh keys. */
	public static void initState() {
		if (currentState == 101 || currentState == 103) {
			resumeState = currentState;
		}
		textBoxVisible = false;
		resetInput();
	}

	/** Bit 1 labels the left soft key OK, bit 2 the right one Exit and bit 8 the right one Menu. */
	public static void setSoftKeyLabels(int labels) {
		softKeys = labels;
	}

	public static void paintSoftKeys(Graphics g) {
		g.setColor(0xFFFFFF);
		if ((softKeys & 1) != 0) {
			textFont.drawString(g, "OK", 2, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
		}
		if ((softKeys & 10) != 0) {
			textFont.drawString(g, (softKeys & 2) != 0 ? "Exit" : "Menu", screenWidth - 2, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	public static void keyPressed(int bits) {
		heldKeys |= bits;
		pressedKeys |= bits;
	}

	public static void keyReleased(int bits) {
		heldKeys &= ~bits;
	}

	public static boolean isKeyPressed(int bits) {
		return (pressedKeys & bits) != 0;
	}

	public static boolean isKeyHeld(int bits) {
		return (heldKeys & bits) != 0;
	}

	/** Forgets the keys, and closes the text box unless a scene's dialog holds it open. */
	public static void resetInput() {
		pressedKeys = 0;
		heldKeys = 0;
		textBoxVisible = textBoxVisible && GameScreen.dialogActive;
	}

	public static void clearFlags(int bits) {
		pressedKeys &= ~bits;
		heldKeys &= ~bits;
	}

	// ---- text

	public static int textHeight(Sprite font, String text) {
		return wrap(text, font, screenWidth, null) * font.getHeight();
	}

	/**
	 * Opens the text box: text wrapped to width w from x, y, shown a page of height h at a time,
	 * centred when mode is 1.
	 */
	public static void drawString(String text, Object unused, Sprite font, int x, int y, int w, int h, int mode) {
		textLines.removeAllElements();
		textPageHeight = Math.max(h, font.getHeight());
		textTotalHeight = Math.max(wrap(text, font, w, textLines) * font.getHeight(), textPageHeight);
		textScroll = 0;
		textBoxFont = font;
		textBoxX = x;
		textBoxY = y;
		textBoxW = w;
		textBoxMode = mode;
		textBoxVisible = true;
	}

	public static void showMessage(String text, Sprite font) {
		drawString(text, null, font, 0, screenHeight >>> 1, screenWidth, textHeight(font, text), 1);
	}

	public static void drawMessage(Graphics g, String text) {
		g.setColor(0xFFFFFF);
		titleFont.drawString(g, text, screenWidth / 2, headerHeight - 10, Graphics.TOP | Graphics.HCENTER);
	}

	public static void paintTextBox(Graphics g) {
		if (!textBoxVisible) {
			return;
		}
		int lineHeight = textBoxFont.getHeight();
		resetClip(g);
		g.setColor(0x202040);
		g.fillRect(textBoxX, textBoxY, textBoxW, textPageHeight);
		g.setClip(textBoxX, textBoxY, textBoxW, textPageHeight);
		g.setColor(0xFFFFFF);
		for (int i = 0; i < textLines.size(); i++) {
			int y = textBoxY + i * lineHeight - textScroll;
			String line = (String) textLines.elementAt(i);
			if (textBoxMode == 1) {
				textBoxFont.drawString(g, line, textBoxX + textBoxW / 2, y, Graphics.TOP | Graphics.HCENTER);
			} else {
				textBoxFont.drawString(g, line, textBoxX, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		resetClip(g);
	}

	/** Breaks text into lines at spaces and newlines so each fits width; returns the line count. */
	private static int wrap(String text, Sprite font, int width, Vector lines) {
		int count = 0;
		int start = 0;
		while (start < text.length()) {
			int end = start;
			int lastBreak = -1;
			while (end < text.length() && text.charAt(end) != '\n'
					&& font.textFace.substringWidth(text, start, end - start + 1) <= width) {
				if (text.charAt(end) == ' ') {
					lastBreak = end;
				}
				end++;
			}
			if (end < text.length() && text.charAt(end) != '\n' && lastBreak > start) {
				end = lastBreak;
			} else if (end == start && text.charAt(end) != '\n') {
				end++;
			}
			if (lines != null) {
				lines.addElement(text.substring(start, end));
			}
			count++;
			start = end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\n') ? end + 1 : end;
		}
		return count;
	}

	// ---- timers and clip

	public static void startTimer(int index, int time) {
		timers[index] = time;
	}

	/** Runs the timer down by elapsed and tells whether it has run out. */
	public static boolean updateTimer(int index, int elapsed) {
		timers[index] -= elapsed;
		return timers[index] <= 0;
	}

	public static void clearScreen(Graphics g, int color) {
		resetClip(g);
		g.setColor(color);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	public static void resetClip(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	public static void saveClip(Graphics g) {
		savedClip[0] = g.getClipX();
		savedClip[1] = g.getClipY();
		savedClip[2] = g.getClipWidth();
		savedClip[3] = g.getClipHeight();
	}

	public static void restoreClip(Graphics g) {
		g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
	}

	// ---- random and fixed-point math

	/** A random number from low to high, both included. */
	public static int randomRange(int low, int high) {
		if (high <= low) {
			return low;
		}
		return low + (random.nextInt() >>> 1) % (high - low + 1);
	}

	/** The integer square root. */
	public static int sqrtFixed(int value) {
		if (value <= 0) {
			return 0;
		}
		int root = (int) Math.sqrt(value);
		while (root * root > value) {
			root--;
		}
		while ((root + 1) * (root + 1) <= value) {
			root++;
		}
		return root;
	}

	/** Sine of an angle in degrees, scaled by 256. */
	public static int sinFixed(int degrees) {
		return SIN[(degrees % 360 + 360) % 360];
	}

	public static int cosFixed(int degrees) {
		return sinFixed(degrees + 90);
	}

	/** The direction of the vector dx, dy in whole degrees, 0 to 359, with y growing downward. */
	public static int angleOf(int dx, int dy) {
		int best = 0;
		long bestDot = Long.MIN_VALUE;
		for (int angle = 0; angle < 360; angle++) {
			long dot = (long) dx * SIN[(angle + 90) % 360] + (long) dy * SIN[angle];
			if (dot > bestDot) {
				bestDot = dot;
				best = angle;
			}
		}
		return best;
	}

	/** The turn from vector b to vector a, in degrees from -179 to 180. */
	public static int angleBetween(int[] a, int[] b) {
		int turn = angleOf(a[0], a[1]) - angleOf(b[0], b[1]);
		if (turn > 180) {
			turn -= 360;
		} else if (turn <= -180) {
			turn += 360;
		}
		return turn;
	}

	/** Combines two 3-bit draw transforms: mirror bits 1 and 2, and bit 4 swaps the axes. */
	public static int scrambleValue(int first, int second) {
		return (first ^ second) & 7;
	}

	// ---- resources

	public static DataInputStream openStream(int id) {
		InputStream in = Sprite.class.getResourceAsStream("/res/" + id);
		return in == null ? null : new DataInputStream(in);
	}

	public static byte[] getBytes(int id) {
		try {
			DataInputStream in = openStream(id);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			tempData = out.toByteArray();
			return tempData;
		} catch (IOException ex) {
			return null;
		}
	}

	public static int[] getIntArray(int id) {
		try {
			DataInputStream in = openStream(id);
			int[] values = new int[in.readShort()];
			for (int i = 0; i < values.length; i++) {
				values[i] = in.readInt();
			}
			in.close();
			return values;
		} catch (IOException ex) {
			return null;
		}
	}

	public static String getString(int id) {
		try {
			DataInputStream in = openStream(id);
			String text = in.readUTF();
			in.close();
			return text;
		} catch (IOException ex) {
			return "";
		}
	}

	/** Loads the frame images that image references draw; the first image of group 0 sizes the skill icons. */
	public static void loadImages() {
		int[] ids = getIntArray(624165560);
		images = new Sprite[1][ids.length];
		for (int i = 0; i < ids.length; i++) {
			images[0][i] = new Sprite(getBytes(ids[i]));
		}
		imagesLoaded = true;
	}

	/**
	 * Loads sprite set number set, once, and counts one more user of it. The first call also loads
	 * the reference table that all sets share.
	 */
	public static void loadResources(int set, int variant) {
		setUsers[set]++;
		try {
			if (colorTable == null) {
				loadReferences();
			}
			if (frameSequences[set] != null) {
				return;
			}
			DataInputStream in = openStream(624165600 + set);
			int sequences = in.readShort();
			sequenceLengths[set] = sequences;
			frameSequences[set] = new short[sequences][];
			frameDurationTable[set] = new int[sequences][];
			for (int s = 0; s < sequences; s++) {
				int frames = in.readByte();
				frameSequences[set][s] = new short[frames];
				frameDurationTable[set][s] = new int[frames];
				for (int f = 0; f < frames; f++) {
					frameSequences[set][s][f] = in.readShort();
					frameDurationTable[set][s][f] = in.readShort();
				}
			}
			int frames = in.readShort();
			partCounts[set] = new short[frames];
			partFrames[set] = new short[frames][];
			partOffsets[set] = new int[frames][];
			for (int f = 0; f < frames; f++) {
				partCounts[set][f] = in.readByte();
				partFrames[set][f] = new short[partCounts[set][f]];
				partOffsets[set][f] = new int[partCounts[set][f]];
				for (int p = 0; p < partCounts[set][f]; p++) {
					partFrames[set][f][p] = in.readShort();
					partOffsets[set][f][p] = in.readInt();
				}
			}
			int parts = in.readShort();
			refCounts[set] = new short[parts];
			refIds[set] = new short[parts][];
			refOffsets[set] = new int[parts][];
			for (int p = 0; p < parts; p++) {
				refCounts[set][p] = in.readByte();
				refIds[set][p] = new short[refCounts[set][p]];
				refOffsets[set][p] = new int[refCounts[set][p]];
				for (int r = 0; r < refCounts[set][p]; r++) {
					refIds[set][p][r] = in.readShort();
					refOffsets[set][p][r] = in.readInt();
				}
			}
			remapTable[set] = new byte[in.readByte()];
			for (int v = 0; v < remapTable[set].length; v++) {
				remapTable[set][v] = in.readByte();
			}
			in.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The shared table: for each reference its size, box kind, flags (1 image, 2 box), draw
	 * transform, colour and image; then the remap lists that spriteIds may use.
	 */
	private static void loadReferences() throws IOException {
		DataInputStream in = openStream(624165599);
		int count = in.readShort();
		refDimensions = new int[count];
		refAttackIndex = new byte[count];
		refKinds = new byte[count];
		refFlags = new byte[count];
		refImages = new short[count];
		colorTable = new int[Math.max(count - 0x678, 0)];
		for (int i = 0; i < count; i++) {
			refDimensions[i] = in.readInt();
			refAttackIndex[i] = in.readByte();
			refKinds[i] = in.readByte();
			refFlags[i] = in.readByte();
			refImages[i] = in.readShort();
			int color = in.readInt();
			if (i >= 0x678) {
				colorTable[i - 0x678] = color;
			}
		}
		int remaps = in.readByte();
		remapKeys = new short[remaps][];
		remapModes = new byte[remaps][];
		remapTargets = new short[remaps][];
		for (int m = 0; m < remaps; m++) {
			int n = in.readByte();
			remapKeys[m] = new short[n];
			remapModes[m] = new byte[n];
			remapTargets[m] = new short[n];
			for (int k = 0; k < n; k++) {
				remapKeys[m][k] = in.readShort();
				remapModes[m][k] = in.readByte();
				remapTargets[m][k] = in.readShort();
			}
		}
		in.close();
	}

	/** Counts one user fewer of a set; clearCache drops the sets nobody uses. */
	public static void releaseSet(int set, int variant) {
		if (setUsers[set] > 0) {
			setUsers[set]--;
		}
	}

	public static void clearCache() {
		for (int set = 0; set < setUsers.length; set++) {
			if (setUsers[set] == 0 && frameSequences[set] != null) {
				frameSequences[set] = null;
				frameDurationTable[set] = null;
				partCounts[set] = null;
				partFrames[set] = null;
				partOffsets[set] = null;
				refCounts[set] = null;
				refIds[set] = null;
				refOffsets[set] = null;
				remapTable[set] = null;
			}
		}
	}

	public static void collectGarbage() {
		System.gc();
	}

	/** Each actor set lays its sequences out by the logical animation index the actor code plays. */
	public static int animFrame(int kind, int index) {
		return index;
	}

	public static int attackSpriteIndex(int refId) {
		return refAttackIndex[refId];
	}

	/** Width in the high 16 bits and height in the low 16 bits. */
	public static int spriteDimensions(int refId) {
		return refDimensions[refId];
	}

	public static boolean isFrameMarked(int refId) {
		return (refKinds[refId] & 1) != 0;
	}

	public static boolean isFrameDebug(int refId) {
		return (refKinds[refId] & 2) != 0;
	}

	public static Sprite getFrameObject(int refId, boolean unused) {
		return images[0][refImages[refId]];
	}

	public static int getFrameFlags(int refId) {
		return refFlags[refId];
	}

	// ---- record store

	private static String storeName(int store) {
		return "save" + store;
	}

	public static boolean recordStoreExists(int store) {
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].equals(storeName(store))) {
				return true;
			}
		}
		return false;
	}

	/** Creates the game's store, store 1. */
	public static void createRecordStore() {
		try {
			RecordStore.openRecordStore(storeName(1), true).closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static byte[] loadRecord(int store, int record) {
		if (!recordStoreExists(store)) {
			return null;
		}
		try {
			RecordStore rs = RecordStore.openRecordStore(storeName(store), false);
			byte[] data = rs.getNumRecords() >= record ? rs.getRecord(record) : null;
			rs.closeRecordStore();
			return data;
		} catch (Exception ex) {
			return null;
		}
	}

	public static void saveRecord(int store, int record, byte[] data) {
		try {
			RecordStore rs = RecordStore.openRecordStore(storeName(store), true);
			while (rs.getNumRecords() < record) {
				rs.addRecord(new byte[0], 0, 0);
			}
			rs.setRecord(record, data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static int readInt(byte[] data, int offset) {
		return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
	}

	public static short readShort(byte[] data, int offset) {
		return (short) ((data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF);
	}

	public static void writeInt(byte[] data, int offset, int value) {
		data[offset] = (byte) (value >> 24);
		data[offset + 1] = (byte) (value >> 16);
		data[offset + 2] = (byte) (value >> 8);
		data[offset + 3] = (byte) value;
	}

	public static void setCurrentLevel(int level) {
		currentLevel = level;
	}

	// ---- sound

	/** Plays sound resource id through the host's media API, looping when asked. */
	public static void playSound(int id, boolean loop) {
		try {
			sound = Manager.createPlayer(openStream(id), "audio/x-wav");
			sound.setLoopCount(loop ? -1 : 1);
			sound.start();
		} catch (Exception ex) {
			sound = null;
		}
	}

	public static void stopSound() {
		if (sound != null) {
			try {
				sound.stop();
			} catch (Exception ex) {
			}
			sound.close();
			sound = null;
		}
	}
}
