/*
 * Animates and renders a multi-part sprite whose frames, parts and image references come from
 * Sprite tables selected by sequenceSet and spriteId. setAnimation loads a sequence's frame
 * durations, and advance moves a tick forward or backward through them, looping or stopping at the
 * end. paintFrame walks the current frame's parts and references, optionally remapped per
 * spriteId. Depending on its mode, it draws them, tests them against collisionParams, stores hit,
 * attack, guard and grip boxes, or grows boundsOut. The reference buffers and parameter arrays are
 * static and shared by all instances, so one paintFrame call must finish before another starts.
 */
import javax.microedition.lcdui.Graphics;

public class Companion implements GameState {
	public static boolean debugDraw = false;
	boolean flipFlag;
	 boolean gripActive;
	/**
	 * Draw opacity. A value of 100 uses a plain draw, and any other value goes through
	 * drawWithAlpha.
	 */
	private int opacity;
	int hitX;
	int hitY;
	int hitWidth;
	int hitHeight;
	int attackX;
	int attackY;
	int attackWidth;
	int attackHeight;
	int gripX;
	int gripY;
	 int guardX;
	 int guardY;
	 int guardWidth;
	 int guardHeight;
	boolean visible;
	int x;
	int y;
	int boundX;
	int boundY;
	int boundWidth;
	int boundHeight;
	 boolean enabled;
	boolean forceDraw;
	boolean isActor;
	private boolean looping;
	private int frameIndex;
	/**
	 * +1 plays forward and -1 backward; it is set only through setDirection.
	 */
	private int direction;
	int sequenceIndex;
	/**
	 * Tick length of each frame in the current sequence. frameStart and frameEnd bound the current
	 * frame on the tick scale, and totalTicks is the sum of all lengths.
	 */
	private int[] frameDurations;
	private int frameTick;
	private int totalTicks;
	private int frameStart;
	private int frameEnd;
	private int frameCount;
	private int spriteId;
	int sequenceSet;
	byte facing;
	int transform;
	int extraValue;
	int idleTicks;
	/**
	 * Holds a value only during paint and is null otherwise.
	 */
	private static Graphics currentGraphics;

	/**
	 * Query for collision mode: slots 0 to 3 hold a rectangle, slot 4 an attack index filter or -1
	 * for any, and slot 5 receives the matching reference id.
	 */
	private static int[] collisionParams;
	/**
	 * Filled by measureBounds: min x, min y, max x and max y, then width and height.
	 */
	public static int[] boundsOut;
	/**
	 * Each row holds a reference id and its x, y offsets. The single buffer serves plain and
	 * replaced references, and the pair buffer an original plus its replacement.
	 */
	private static short[][] singleRefBuffer;
	private static short[][] pairRefBuffer;

	static {
		collisionParams = new int[6];
		Companion.singleRefBuffer = new short[1][3];
		Companion.pairRefBuffer = new short[2][3];
		Companion.boundsOut = new int[6];
	}
	
	public Companion() {
		this(0, 0);
	}

	public Companion(final int sequenceSet, final int spriteId) {
		this.enabled = true;
		this.visible = true;
		this.forceDraw = false;
		this.setIndices(sequenceSet, spriteId);
		this.opacity = 100;
	}

	public final void setIndices(final int sequenceSet, final int spriteId) {
		this.sequenceSet = sequenceSet;
		this.spriteId = spriteId;
	}

	public void setPosition(final int x, final int y) {
		this.x = x;
		this.y = y;
	}

	public final void setFrame(final int index) {
		this.setAnimation(index, this.looping, this.transform);
	}

	public final void play(final int seq, final boolean loop) {
		this.setAnimation(seq, loop, this.transform);
	}

	/**
	 * Ignores negative sequences. Otherwise it loads the durations and their total (for example,
	 * {2, 3, 5} gives 10) and restarts forward from frame 0. The sequence must exist in
	 * Sprite.frameDurationTable for the current set.
	 */
	public final void setAnimation(final int seq, final boolean loop, final int transform) {
		if (seq < 0) return;
		this.sequenceIndex = seq;
		this.frameDurations = Sprite.frameDurationTable[this.sequenceSet][this.sequenceIndex];
		this.frameCount = this.frameDurations.length;
		this.totalTicks = 0;
		for (int i = 0; i < this.frameCount; ++i) {
			this.totalTicks += this.frameDurations[i];
		}
		this.looping = loop;
		this.setDirection(1);
		this.transform = transform;
	}

	public final void setTransform(final int transform) {
		this.transform = transform;
	}

	/**
	 * Moves the tick by dt in the play direction and steps frames whenever the tick passes
	 * frameEnd. With durations {2, 3, 5} from tick 0, advance(4) reaches frame 1 (ticks 2 to 5)
	 * and returns false. A further advance(7) reaches tick 11, past the last frame's end of 10. A
	 * looping sequence then wraps to tick 1 in frame 0, while a non-looping one clamps to 10 and
	 * returns true.
	 */
	public final boolean advance(final int dt) {
		if (this.sequenceIndex == -1) return false;
		if (this.isFinished() || dt == 0) return false;
		this.frameTick += (this.direction * dt);
		while ((this.direction > 0 && this.frameTick >= this.frameEnd) || (this.direction < 0 && this.frameTick <= this.frameEnd)) {
			if (this.frameIndex == ((this.direction > 0) ? (this.frameCount - 1) : 0)) {
				if (this.looping) {
					this.frameTick -= this.direction * this.totalTicks;
					this.resetFrame(this.direction);
					continue;
				} 
				this.frameTick = ((this.direction > 0) ? this.totalTicks : 0);
				return true;
			} else {
				this.frameIndex += this.direction;
				this.frameStart = this.frameEnd;
				this.frameEnd += this.direction * this.frameDurations[this.frameIndex];
			}
		}
		return false;
	}

	public final void paint(final Graphics graphics) {
		if (this.sequenceIndex == -1) return;
		Companion.currentGraphics = graphics;
		paintFrame(0);
		Companion.currentGraphics = null;
	}

	public final void paintFrame(final int mode) {
		// Hit-box mode first clears all boxes, so any kind not present in this frame reads as
		// zero.
		if (mode == 3) {
			hitX = hitY = hitWidth = hitHeight = boundX = boundY = boundWidth = boundHeight = attackX = attackY = attackWidth = attackHeight = guardX = guardY = guardWidth = guardHeight = gripX = gripY = 0;
			gripActive = false;
		}
		// A frame index beyond the sequence's length wraps to 0.
		if (this.frameIndex >= Sprite.frameSequences[this.sequenceSet][this.sequenceIndex].length) this.frameIndex = 0;
		final short frame = Sprite.frameSequences[this.sequenceSet][this.sequenceIndex][this.frameIndex];
		// Parts, and the references within each part, are visited from last to first.
		for (int j = Sprite.partCounts[this.sequenceSet][frame] - 1; j >= 0; --j) {
			final short part = Sprite.partFrames[this.sequenceSet][frame][j];
			// Offsets pack x in the high 16 bits and a signed y in the low 16 bits. For example,
			// 0x0003FFFE gives x 3 and y -2.
			final int x2 = Sprite.partOffsets[this.sequenceSet][frame][j] >> 16;
			final int y2 = (int)((short)Sprite.partOffsets[this.sequenceSet][frame][j]);
			for (int k = Sprite.refCounts[this.sequenceSet][part] - 1; k >= 0; --k) {
				final short refId = Sprite.refIds[this.sequenceSet][part][k];
				final byte remap;
				short[][] refs;
				// A spriteId with a remap entry may swap or add references. The keys must be
				// sorted ascending for the search to work.
				if ((remap = Sprite.remapTable[this.sequenceSet][this.spriteId]) != -1) {
					final short[] keys = Sprite.remapKeys[remap];
					// binary search for the part's id among the sorted remap keys
					int low = 0;
					int high = keys.length - 1;
					int found = -1;
					while (low <= high) {
						final int mid = low + high >> 1;
						final short key = keys[mid];
						if (key == refId) {
							found = mid;
							break;
						}
						if (refId < key) {
							high = mid - 1;
						} else {
							low = mid + 1;
						}
					}
					// A reference with no matching key is drawn as the original.
					if (found == -1) {
						fillRef(Companion.singleRefBuffer[0], refId);
						refs = Companion.singleRefBuffer;
					} else {
						final byte remapMode = Sprite.remapModes[remap][found];
						final short replacement = Sprite.remapTargets[remap][found];
						// Mode 0 replaces the reference outright.
						if (remapMode == 0) {
							fillRef(Companion.singleRefBuffer[0], replacement);
							refs = Companion.singleRefBuffer;
						} else {
							// mode 1 puts the original part before the replacement, other modes after it
							final int first = remapMode == 1 ? 0 : 1;
							fillRef(Companion.pairRefBuffer[first], refId);
							fillRef(Companion.pairRefBuffer[1 - first], replacement);
							refs = Companion.pairRefBuffer;
						}
					}
				} else {
					fillRef(Companion.singleRefBuffer[0], refId);
					refs = Companion.singleRefBuffer;
				}
				// References are handled in array order, so in draw mode the second of a pair is
				// drawn over the first.
				for (int l = 0; l < refs.length; ++l) {
					final short spriteRefId = refs[l][0];
					final int attackIndex = Sprite.attackSpriteIndex(spriteRefId);
					final int offset = Sprite.refOffsets[this.sequenceSet][part][k];
					final int x3 = x2 + (offset >> 16) + refs[l][1];
					final int y3 = y2 + (short)offset + refs[l][2];
					int w;
					// Dimensions pack width in the high 16 bits and height in the low 16 bits. The
					// unsigned shift keeps the width non-negative.
					final int h = (w = Sprite.spriteDimensions(spriteRefId)) & 0xFFFF;
					w >>>= 16;
					int x4 = x3;
					int y4 = y3;
					int subW = w;
					int subH = h;
					// Bit 2 mirrors horizontally around the sprite's origin: x 5 with width 10
					// becomes -15, spanning -15 to -5. Bit 1 mirrors vertically, and bit 4 swaps
					// the axes together with width and height.
					if ((this.transform & 2) != 0) x4 = -(x3 + subW);
					if ((this.transform & 1) != 0) y4 = -(y3 + subH);
					if ((this.transform & 4) != 0) {
						final int swapped = x4;
						x4 = y4;
						y4 = swapped;
						subW = h;
						subH = w;
					}
					final int cx = x4 + this.x;
					final int cy = y4 + this.y;
					if (mode == 0) {
						// Marked references are images, drawn with the transform combined with
						// their own flags. Others are solid rectangles from colorTable. When the
						// colorTable entry is -1 and debugDraw is on, they are instead outlined
						// crosses coloured by attack index.
						if (Sprite.isFrameMarked(spriteRefId)) {
							if (this.opacity == 100) {
								Sprite.getFrameObject(spriteRefId, false).draw(currentGraphics, cx, cy, Sprite.scrambleValue(this.transform, Sprite.getFrameFlags(spriteRefId)));
							} else {
								Sprite.getFrameObject(spriteRefId, false).drawWithAlpha(currentGraphics, cx, cy, Sprite.scrambleValue(this.transform, Sprite.getFrameFlags(spriteRefId)), this.opacity);
							}
						} else {
							final int color;
							if ((color = Sprite.colorTable[spriteRefId - 0x678]) != -1) {
								currentGraphics.setColor(color);
								currentGraphics.fillRect(cx, cy, subW, subH);
							} else if (Companion.debugDraw) {
								switch (attackIndex) {
									case 0: {
										currentGraphics.setColor(6088674);
										break;
									}
									case 1: {
										currentGraphics.setColor(16776960);
										break;
									}
									case 2: {
										currentGraphics.setColor(65280);
										break;
									}
									default: {
										currentGraphics.setColor(16711935);
										break;
									}
								}
								currentGraphics.drawLine(cx, cy, cx + subW - 1, cy + subH - 1);
								currentGraphics.drawLine(cx, cy + subH - 1, cx + subW - 1, cy);
								currentGraphics.drawRect(cx, cy, subW - 1, subH - 1);
							}
						}
					} else if (mode == 1) {
						final int rectX = Companion.collisionParams[0];
						final int rectY = Companion.collisionParams[1];
						final int rectW = Companion.collisionParams[2];
						final int rectH = Companion.collisionParams[3];
						// Strict overlap test. Slot 5 is not cleared here, and when several
						// references match, the last one visited is left there.
						if (rectX + rectW > cx && rectX < cx + subW && rectY + rectH > cy && rectY < cy + subH
								&& (Companion.collisionParams[4] == -1 || Companion.collisionParams[4] == attackIndex)) {
							Companion.collisionParams[5] = spriteRefId;
						}
					} else if (mode == 3) {
						// Only references flagged by isFrameDebug define boxes, which are stored
						// relative to the sprite position. Index 4 records only a grip point.
						if (Sprite.isFrameDebug(spriteRefId)) {
							final int relX = cx - this.x;
							final int relY = cy - this.y;
							if (attackIndex == 0) {
								hitX = relX;
								hitY = relY;
								hitWidth = subW;
								hitHeight = subH;
							} else if (attackIndex == 1) {
								boundX = relX;
								boundY = relY;
								boundWidth = subW;
								boundHeight = subH;
							} else if (attackIndex == 2) {
								attackX = relX;
								attackY = relY;
								attackWidth = subW;
								attackHeight = subH;
							} else if (attackIndex == 3) {
								guardX = relX;
								guardY = relY;
								guardWidth = subW;
								guardHeight = subH;
							} else if (attackIndex == 4) {
								gripActive = true;
								gripX = relX;
								gripY = relY;
							}
						}
					} else { 
						// Any other mode, as used by measureBounds, grows the running minimum and
						// maximum.
						Companion.boundsOut[0] = ((cx < Companion.boundsOut[0]) ? cx : Companion.boundsOut[0]);
						Companion.boundsOut[2] = ((cx + subW < Companion.boundsOut[2]) ? Companion.boundsOut[2] : (cx + subW));
						Companion.boundsOut[1] = ((cy < Companion.boundsOut[1]) ? cy : Companion.boundsOut[1]);
						Companion.boundsOut[3] = ((cy + subH < Companion.boundsOut[3]) ? Companion.boundsOut[3] : (cy + subH));
					}
				}
			}
		}
	}
	
	/**
	 * Restarts in the current direction, sums the durations of the frames before frame i, then
	 * advances by that many ticks. Forward with {2, 3, 5} and i = 2, 2 + 3 = 5 ticks land on frame
	 * 2. Backward with i = 0, the sum is 5 + 3 = 8, which lands on frame 0.
	 */
	public final void seekTo(final int i) {
		this.setDirection(this.direction);
		int elapsed = 0;
		final int initialFrame = (this.direction > 0) ? 0 : (this.frameCount - 1);
		for (int n = 0; n < this.direction * (i - initialFrame); ++n) {
			elapsed += this.frameDurations[this.direction * (n - initialFrame)];
		}
		this.advance(elapsed);
	}

	/**
	 * Seeds the extremes so the first reference sets them. A frame with no references leaves width
	 * and height at 1, since MIN_VALUE - MAX_VALUE overflows to 1.
	 */
	public final void measureBounds() {
		if (this.sequenceIndex == -1) return;
		Companion.boundsOut[0] = Integer.MAX_VALUE;
		Companion.boundsOut[1] = Integer.MAX_VALUE;
		Companion.boundsOut[2] = Integer.MIN_VALUE;
		Companion.boundsOut[3] = Integer.MIN_VALUE;
		paintFrame(2);
		Companion.boundsOut[4] = Companion.boundsOut[2] - Companion.boundsOut[0];
		Companion.boundsOut[5] = Companion.boundsOut[3] - Companion.boundsOut[1];
	}

	/**
	 * True only for a non-looping sequence resting exactly on the end of its final frame in the
	 * play direction.
	 */
	public final boolean isFinished() {
		return (!this.looping && this.frameIndex == ((this.direction > 0) ? (this.frameCount - 1) : 0) && this.frameTick == this.frameEnd);
	}

	/**
	 * Resets to the first frame for direction 1 and to the last otherwise, and puts the tick at
	 * that frame's start.
	 */
	private void setDirection(final int direction) {
		this.resetFrame(direction);
		this.frameTick = this.frameStart;
		this.direction = direction;
	}

	/**
	 * Backward play starts at totalTicks, and its frame end lies below the start: with {2, 3, 5},
	 * frame 2 runs from 10 down to 5.
	 */
	private void resetFrame(final int direction) {
		if (direction == 1) {
			this.frameIndex = 0;
			this.frameStart = 0;
			this.frameEnd = this.frameDurations[0];
		} else {
			this.frameIndex = this.frameCount - 1;
			this.frameStart = this.totalTicks;
			this.frameEnd = this.totalTicks - this.frameDurations[this.frameCount - 1];
		}
	}

	private static void fillRef(final short[] buffer, final short refId) {
		buffer[0] = refId;
		buffer[1] = 0;
		buffer[2] = 0;
	}

	public final int getFrameIndex() {
		return this.frameIndex;
	}

	public final int getFrameCount() {
		return this.frameCount;
	}

	public void release() {
		Sprite.releaseSet(this.sequenceSet, this.spriteId);
	}

	/**
	 * Tests the attack box filled by hit-box mode, offset by position. A box of zero width or
	 * height never overlaps.
	 */
	public final boolean overlaps(final int rectX, final int rectY, final int rectW, final int rectH) {
		if (this.attackWidth == 0 || this.attackHeight == 0) return false;
		final int boxX;
		final int boxY;
		if ((boxX = this.x + this.attackX) + this.attackWidth > rectX && boxX < rectX + rectW && (boxY = this.y + this.attackY) + this.attackHeight > rectY && boxY < rectY + rectH) return true;
		return false;
	}
	
	/**
	 * Tests the hit box filled by hit-box mode, offset by position, like overlaps does for the
	 * attack box.
	 */
	public final boolean overlapsBox(final int rectX, final int rectY, final int rectW, final int rectH) {
		if (this.hitWidth == 0 || this.hitHeight == 0) return false;
		final int boxX = this.x + this.hitX;
		final int boxY = this.y + this.hitY;
		return boxX + this.hitWidth > rectX && boxX < rectX + rectW && boxY + this.hitHeight > rectY && boxY < rectY + rectH;
	}

	/**
	 * Shifts the sprite by the given offset plus the shake offset for this paint only, and
	 * restores x and y afterwards.
	 */
	public final void drawAt(final Graphics graphics, final int x, int y) {
		if (!this.enabled) return;
		// When actorList is empty, idleTicks is positive and sequenceSet is 12, drawing is skipped
		// on odd idleTicks, so the sprite alternates between shown and hidden.
		if ((this.isOnScreen() || this.forceDraw) && (!GameScreen.activeScripts.isEmpty() || this.idleTicks <= 0 || (this.idleTicks & 1) == 0 || this.sequenceSet != 12)) {
			y += Input.shakeOffset;
			this.x += x;
			this.y += y;
			this.paint(graphics);
			this.x -= x;
			this.y -= y;
		}
	}
	
	/**
	 * Inclusive test with a margin of the hit size plus the screen origin on each side.
	 */
	public final boolean isOnScreen() {
		final int dx;
		final int dy;
		return (dx = this.x - GameScreen.cameraX) <= Sprite.screenWidth + this.hitWidth + Sprite.originX && dx >= -this.hitWidth - Sprite.originX && (dy = this.y - GameScreen.cameraY) <= Sprite.screenHeight + this.hitHeight + Sprite.originY && dy >= -this.hitHeight - Sprite.originY;
	}
	
	/**
	 * Same test as isOnScreen but with strict comparisons, so positions exactly on the margin
	 * count as off.
	 */
	public final boolean isNearScreen() {
		final int dx;
		final int dy;
		return (dx = this.x - GameScreen.cameraX) < Sprite.screenWidth + this.hitWidth + Sprite.originX && dx > -this.hitWidth - Sprite.originX && (dy = this.y - GameScreen.cameraY) < Sprite.screenHeight + this.hitHeight + Sprite.originY && dy > -this.hitHeight - Sprite.originY;
	}

}
