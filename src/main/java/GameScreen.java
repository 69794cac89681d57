/*
 * Runs the in-level game state as a set of static members. loadLevel builds a level over many
 * calls, one stage per call keyed by loadStep: map sections through readMapData, tile images
 * through loadTiles, scripts through loadScripts, then actors, pools and HUD sprites; unloadLevel
 * releases what it built. updateGame advances one play frame with a fixed step of 60 and returns a
 * state number to switch to, or 0 to stay, while paint draws tiles, depth-sorted objects,
 * particles, darkness lighting, death fades, the minimap, skill bar, HUD and boss bar from the
 * same shared fields. Scripts enter through triggerScript and queueScript, wait in pendingScripts,
 * are polled in activeScripts until their command sets status 1, and runScript then chains the
 * next step or the linked scripts. init must run before the first load because loadLevel writes
 * into arrays that init allocates.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameScreen implements GameState
{

	/**
	 * Counted while reading map actors whose remapped slot is an enemy type or slot 10 or 25;
	 * saveGame and loadSave keep it in the full-state block.
	 */
	public static int enemyCount;

	/**
	 * State number updateGame returns once the current message is dismissed; handleState(100) sets
	 * it to 101.
	 */
	private static int pendingState;

	/**
	 * Set when play leads to state 18 or 28, either from a dismissed message or from the end
	 * screens; unloadLevel clears it.
	 */
	public static boolean exitToMenu;

	/**
	 * Cleared at the start of handleState; when set, the play branch of updateGame takes the menu
	 * path as if the menu key were pressed.
	 */
	public static boolean menuRequested;

	/**
	 * Three message flags: index 0 marks a message closed by any key or by timer 0, index 1 one
	 * closed by key 16777216, and index 2 asks the next updateGame to recenter the camera and show
	 * pendingMessageId once.
	 */
	private static boolean[] messageFlags;

	/**
	 * Title text drawn centered by handleState and dismissed in updateGame; paint draws it
	 * together with messageSubText only in state 102.
	 */
	private static String messageText;

	private static String messageSubText;

	/**
	 * One sprite per image id in the level's tile set; ground and overlay tile bytes index into
	 * it.
	 */
	private static Sprite[] tileSprites;

	public static int mapWidth;

	public static int mapHeight;

	/**
	 * Top-left of the view in world pixels; scrollCamera keeps it inside the map and, when
	 * cameraBounded is set, inside the bound rectangle.
	 */
	public static int cameraX;

	public static int cameraY;

	/**
	 * Index 0 holds the row count and index 1 the column count, copied from mapHeight and
	 * mapWidth.
	 */
	private static int[] mapSize;

	/**
	 * Companion the camera follows in centerCamera; set by setCamera and cleared by unloadLevel.
	 */
	private static Companion cameraTarget;

	/**
	 * Scripted camera destination in pixels; -1 on both axes means none, and centerCamera follows
	 * cameraTarget only in that case.
	 */
	public static int cameraDestX;

	public static int cameraDestY;

	/**
	 * Added to the centered camera target; script command 26 grows these offsets step by step.
	 */
	public static int cameraOffsetX;

	public static int cameraOffsetY;

	/**
	 * Ground-layer tile index per cell; the byte cast keeps the low 8 bits of the 12-bit index,
	 * and drawTiles draws only entries of zero or more.
	 */
	private static byte[][] groundTiles;

	/**
	 * 3-bit transform per cell, taken from bits 12 to 14 of the tile word and passed to
	 * Sprite.draw.
	 */
	private static byte[][] groundFlags;

	/**
	 * Second tile layer read right after the ground layer with the same size; drawn over the
	 * ground while hasOverlay is set.
	 */
	private static byte[][] overlayTiles;

	private static byte[][] overlayFlags;

	private static boolean hasOverlay;

	/**
	 * Collision grid with 8-pixel cells; isWalkableEx reads it at twice the tile map's rows and
	 * columns, and isSolid tests its high nibble for 3.
	 */
	private static byte[][] collisionMap;

	private static int collisionRows;

	private static int collisionCols;

	/**
	 * True while a dialog text box is open; updateGame then pauses actor updates and ignores the
	 * menu key, and script command 18 clears it.
	 */
	public static boolean dialogActive;

	/**
	 * Parallel arrays indexed by a script's position in the level's script file: its id, whether
	 * it restarts on finishing, the ids started after it, and the raw bytes of its steps.
	 */
	private static int[] scriptIds;

	private static boolean[] scriptRepeats;

	private static int[][] scriptNext;

	/**
	 * Scripts polled each play frame; new scripts arrive through pendingScripts and finished ones
	 * leave through finishedScripts after the poll loop, so scripts started during a poll wait for
	 * the next frame.
	 */
	public static Vector activeScripts;

	private static Vector finishedScripts;

	private static Vector pendingScripts;

	/**
	 * Raw step records as [script][step] bytes handed to the Script constructor; queueScript then
	 * reads the status of the built step.
	 */
	private static byte[][][] scriptData;

	/**
	 * Actors in this list update each play frame; those reaching state 14 move to
	 * deadSpawnedActors and are removed from both lists and from objects on the next frame.
	 */
	public static Vector spawnedActors;

	private static Vector deadSpawnedActors;

	private static int triggerCount;

	private static int[] triggerX;

	private static int[] triggerY;

	private static int[] triggerWidth;

	private static int[] triggerHeight;

	/**
	 * Per-trigger progress: 0 lets triggerScript start the trigger's script, 1 marks it running
	 * and 2 marks it spent; kept in the full-state save.
	 */
	private static int[] triggerStates;

	private static int[] triggerScriptIds;

	/**
	 * Extra shorts read with each trigger record.
	 */
	public static int[][] triggerParams;

	public static boolean letterboxActive;

	/**
	 * 0 grows the letterbox bars, 1 shrinks them and -1 leaves them still; script command 16 steps
	 * them.
	 */
	private static int letterboxMode;

	/**
	 * Bar height with 8 fractional bits; paint draws bars letterboxSize >> 8 pixels tall.
	 */
	private static int letterboxSize;

	public static int letterboxMax;

	public static int letterboxSpeed;

	/**
	 * When set, scrollCamera also clamps the view to the boundLeft, boundTop, boundRight and
	 * boundBottom rectangle in pixels; spawnRow spans the same columns.
	 */
	public static boolean cameraBounded;

	public static int boundTop;

	public static int boundLeft;

	public static int boundRight;

	public static int boundBottom;

	/**
	 * Pixels per frame that moveTowardX and moveTowardY shift the camera during a scripted pan.
	 */
	public static int cameraSpeed;

	/**
	 * Texts loaded in the HUD stage of loadLevel and shown by handleState on its message screens.
	 */
	private static String[] messages;

	public static Player2 player;

	/**
	 * Counts read from the map for background, depth-sorted and foreground entries; actorCount is
	 * their sum and sizes the actor slots.
	 */
	private static int actorCount;

	private static int backgroundCount;

	private static int objectCount;

	private static int foregroundCount;

	private static Companion[] backgroundObjects;

	/**
	 * Depth-sorted list drawn and animated each frame; its first objectCount entries are live, and
	 * 200 extra slots take the player, projectiles and actors added by spawnActor.
	 */
	public static Companion[] objects;

	private static Companion[] foregroundObjects;

	/**
	 * Slot 0 holds the player, slots from 1 follow the map's entry order with null for entries
	 * that are not actors, and ten extra slots are sized for the projectile pool; lightSources
	 * index this array.
	 */
	public static Actor[] actors;

	/**
	 * Permutation of object indices rebuilt and depth-sorted in drawActors; the minimap reads the
	 * same order.
	 */
	private static int[] drawOrder;

	public static Companion marker;

	private static int viewWidth;

	private static int viewHeight;

	/**
	 * Current level from 1 to 8; nextLevel wraps 8 back to 1 and handleState(100) loads it.
	 */
	static int level;

	/**
	 * Highest level number passed so far, raised in nextLevel.
	 */
	private static int maxLevel;

	/**
	 * Set by restartHero; while set, the play branch of updateGame ignores the menu key.
	 */
	private static boolean heroRestarted;

	/**
	 * When set, the next play frame switches to state 103.
	 */
	public static boolean levelComplete;

	public static Sprite bossBarFrame;

	public static Sprite bossBarFill;

	private static Sprite hudFrame;

	private static Sprite healthBar;

	private static Sprite manaBar;

	/**
	 * loaded becomes true after the last loadLevel stage; loadStep selects the stage and is reset
	 * to 0 by handleState(100) once a load has finished.
	 */
	public static boolean loaded;

	public static int loadStep;

	/**
	 * Size of the boss bar fill sprite, used to centre the bar and scale its filled width.
	 */
	public static int bossBarWidth;

	public static int bossBarHeight;

	public static int hudOffsetX;

	public static int hudOffsetY;

	/**
	 * Player start in pixels, read from the map's trigger section before the player object exists.
	 */
	private static int startX;

	private static int startY;

	/**
	 * paint draws the HUD only while this is set, clears it first and sets it again whenever a
	 * player exists, so the bars redraw every frame during play.
	 */
	private static boolean hudDirty;

	/**
	 * A positive pendingMessageId is shown as a message once the current message closes, and then
	 * becomes messageId.
	 */
	public static int messageId;

	public static int pendingMessageId;

	/**
	 * Ten Actors created once per level and reused by fireProjectile; a disabled entry counts as
	 * free.
	 */
	private static Vector projectilePool;

	/**
	 * Map actors of kind 19 or 22, gathered while reading the map entries.
	 */
	public static Vector specialActors;

	/**
	 * Reward particles flying toward a target; entries in phase 2 are dropped at the start of the
	 * next update pass.
	 */
	private static Vector particles;

	/**
	 * Actors from spawnRow, updated each play frame until they reach state 14.
	 */
	public static Vector waveActors;

	/**
	 * Set by restartHero; scrollCamera and centerCamera then relax their clamping.
	 */
	public static boolean respawnMode;

	/**
	 * Holds the level and amount of each item; saveGame and loadSave read and write it, and the
	 * skill bar reads skill levels from it.
	 */
	public static HudPanel hudPanel;

	/**
	 * resetStats sets each count to 0 and each level to 1.
	 */
	public static int[] itemCounts;

	public static byte[] itemLevels;

	public static int gameTimer;

	/**
	 * 3 slots on normal levels and 4 when advancedLevel is set.
	 */
	private static int skillSlotCount;

	public static Sprite[] skillIcons;

	private static Sprite skillBackground;

	private static Sprite skillFrame;

	private static Sprite skillSelection;

	/**
	 * Skill id shown in each slot, 2 to 5.
	 */
	private static int[] skillIds;

	/**
	 * Top-left of the skill bar, centered horizontally and placed 3 pixels above the bottom edge.
	 */
	private static int skillBarX;

	private static int skillBarY;

	/**
	 * True from level 6 on; adds the fourth skill slot and prepares Fx particles.
	 */
	public static boolean advancedLevel;

	/**
	 * Set for level 4; paint then draws the map only inside light rectangles around the actors
	 * listed in lightSources.
	 */
	public static boolean darkMode;

	/**
	 * Ten entries, each -1 or an index into actors; loadLevel resets them to -1 and paint lights
	 * at most six.
	 */
	public static int[] lightSources;

	/**
	 * Four ints per lit rectangle, up to six rectangles, written by Input.clipRect in paint and
	 * read by drawActors to decide which objects show.
	 */
	private static int[] lightRects;

	/**
	 * Scratch rectangle filled by Input.computeLightRect; its first four ints go to drawTiles as
	 * left, top, right and bottom.
	 */
	private static int[] lightRect;

	/**
	 * Holds 0, 0, viewWidth and viewHeight, against which light rectangles are clipped.
	 */
	private static int[] screenRect;

	/**
	 * Number of rectangles written to lightRects in the last dark-mode paint.
	 */
	private static int visibleLightCount;

	/**
	 * Actor tracked for the boss bar and, for kind 10, for the boss death sequence in paint.
	 */
	public static Actor boss;

	public static boolean bossActive;

	public static boolean pauseFlag;

	/**
	 * Animated light drawn at each lit actor in dark mode; loadLevel creates it only when darkMode
	 * is set.
	 */
	private static Companion lightSprite;

	/**
	 * Row number stored in the extraData of actors from spawnRow, cycling 0 to 5.
	 */
	private static int waveRow = 0;

	/**
	 * Hit sparks from spawnHitEffect; finished ones gather in finishedHitEffects and are removed
	 * before the next pass, so the list is not changed while it is walked.
	 */
	private static Vector hitEffects;

	private static Vector finishedHitEffects;

	/**
	 * Frame counter of the death fade, counting up to deathFadeLength (20) while a boss or player
	 * death sequence runs.
	 */
	public static int deathFadeStep;

	private static int deathFadeLength;

	static boolean showMinimap;

	/**
	 * When set, one minimap pixel stands for 16 world pixels instead of 8.
	 */
	private static boolean minimapCoarse;

	private static String[] itemNames;

	public static byte[] itemMaxLevels;

	/**
	 * Chooses the extended save layout: saveGame writes and loadSave reads coins and items at
	 * later offsets plus position, enemy count, dark mode, actor states and trigger states.
	 */
	public static boolean saveFullState;

	/**
	 * Up to 27 templates indexed by remapIndex: [0] type, [1] variant, then the map's values for
	 * that slot.
	 */
	private static short[][] actorTemplates;

	private static int skillIconWidth;

	private static int skillIconHeight;

	/**
	 * Map file kept open between readMapData sections and closed in the last one.
	 */
	private static DataInputStream mapStream;

	/**
	 * Row of one repeated colour for fillPattern, grown when a wider fill is asked for.
	 */
	private static int[] patternBuffer;

	/**
	 * RGB endpoints blended by lerpColor across the ring radius of the flash effect.
	 */
	private static int flashColorStart = 12048876;

	private static int flashColorEnd = 1340845;

	/**
	 * Largest ring radius, the screen width; the flash ends when flashTimer >> flashSteps reaches
	 * it.
	 */
	private static int flashRange = Sprite.screenWidth;

	private static int flashColor = flashColorStart;

	static int flashTimer = 0;

	private static boolean flashActive = false;

	/**
	 * Number of flash rings drawn, also the shift used in the end test.
	 */
	private static int flashSteps = 3;

	private static int flashCenterX = 0;

	private static int flashCenterY = 0;

	/**
	 * Resets camera, letterbox, level and flag state to defaults and allocates the light and
	 * screen rectangle arrays; it must run before loadLevel, which writes into screenRect and
	 * lightSources.
	 */
	public static void init() {
		cameraDestX = -1;
		cameraDestY = -1;
		cameraOffsetX = 0;
		cameraOffsetY = 0;
		dialogActive = false;
		letterboxActive = false;
		letterboxMode = -1;
		letterboxSize = -1;
		letterboxMax = 0;
		letterboxSpeed = 0;
		cameraBounded = false;
		cameraSpeed = 4;
		level = 1;
		maxLevel = 0;
		heroRestarted = false;
		levelComplete = false;
		loaded = false;
		startX = 0;
		startY = 0;
		respawnMode = false;
		darkMode = false;
		lightSources = new int[10];
		lightRects = new int[24];
		lightRect = new int[6];
		screenRect = new int[4];
		boss = null;
		bossActive = false;
		lightSprite = null;
		deathFadeStep = 0;
		deathFadeLength = 20;
		showMinimap = true;
		minimapCoarse = true;
		advancedLevel = false;
	}

	/**
	 * Maps a map resource type to a template slot from 0 to 26; type 13 splits on variant, so
	 * variant 0 gives slot 1 and any other variant slot 2. Types 2 and 33 share slot 18 and
	 * unlisted types give -1. readMapData uses the slot to index actorTemplates and to count
	 * enemies.
	 */
	public static int remapIndex(int type, int variant){
		int ret = -1;
		switch(type){
			case 0:
				ret = 13;
			break;
			case 2:
				ret = 18;
			break;
			case 5:
				ret = 12;
			break;
			case 8:
				ret = 15;
			break;
			case 12:
				ret = 0;
			break;
			case 13:
				if (variant == 0) {
					ret = 1;
				}else{
					ret = 2;
				}
			break;
			case 14:
				ret = 7;
			break;
			case 15:
				ret = 14;
			break;
			case 22:
				ret = 26;
			break;
			case 23:
				ret = 5;
			break;
			case 24:
				ret = 6;
			break;
			case 25:
				ret = 10;
			break;
			case 26:
				ret = 25;
			break;
			case 27:
				ret = 21;
			break;
			case 28:
				ret = 16;
			break;
			case 29:
				ret = 19;
			break;
			case 30:
				ret = 20;
			break;
			case 31:
				ret = 22;
			break;
			case 32:
				ret = 17;
			break;
			case 33:
				ret = 18;
			break;
			case 35:
				ret = 23;
			break;
			case 36:
				ret = 24;
			break;
			case 37:
				ret = 8;
			break;
			case 38:
				ret = 9;
			break;
			case 39:
				ret = 3;
			break;
			case 40:
				ret = 4;
			break;
			default:
				ret = -1;
		}
		return ret;

	}

	// Loads the level in several steps, one per call, driven by loadStep
	private static void loadLevel(int levelNumber) {
		// Stages by loadStep: 0 loads sound and skill icons, below 10 lists and resources, 10 to
		// 60 map sections, then tiles, scripts, actors and pools, HUD and save data, and finally
		// loaded; the caller keeps calling until loaded is true, as handleState(100) does.
		if (loadStep == 0) {
			Sprite.stopSound();
			playSound(184550111);
			skillIcons = new Sprite[10];

			for (int index = 0; index < 10; index++) {
				skillIcons[index] = new Sprite(Sprite.getBytes(index + 33555091));
			}

			Sprite.tempData = null;
			Sprite.collectGarbage();
			viewWidth = Sprite.screenWidth;
			viewHeight = Sprite.screenHeight;
			screenRect[0] = 0;
			screenRect[1] = 0;
			screenRect[2] = viewWidth;
			screenRect[3] = viewHeight;
			// 5 sends the next call into the following branch.
			loadStep = 5;
		} else if (loadStep < 10) {
			loadStep = 10;
			specialActors = new Vector();

			// Light sources start empty; paint skips -1 entries.
			for (int index = 0; index < lightSources.length; index++) {
				lightSources[index] = -1;
			}

			Sprite.loadResources(4, 0);
			enemyCount = 0;
		} else if (loadStep < 70) {
			// readMapData reads one map section and raises loadStep by 10, then jumps it to 70
			// after the last section.
			readMapData(levelNumber - 1);
		} else if (loadStep < 80) {
			int levelType;
			// The level type picks one of three tile sets; another type leaves tileSprites as it
			// was.
			if ((levelType = GameData.levelTypes[levelNumber - 1]) == 1) {
				loadTiles(624165545);
			} else if (levelType == 2) {
				loadTiles(624165546);
			} else if (levelType == 3) {
				loadTiles(624165547);
			}

			Sprite.clearCache();
			Sprite.collectGarbage();
			loadStep = 80;
		} else if (loadStep < 85) {
			if (levelNumber == 4) {
				darkMode = true;
			} else {
				darkMode = false;
			}

			loadScripts(levelNumber - 1);
			loadStep = 85;
		} else if (loadStep < 90) {
			if (player == null) {
				player = new Player2();
			}

			advancedLevel = levelNumber >= 6;
			// Fx particles are prepared for a boss of kind 10 or for an advanced level.
			if (boss != null && boss.kind == 10 || advancedLevel) {
				Fx.initParticles();
				Fx.loadParticles();
			}

			// Slot 0 was left null while reading the map and now takes the player.
			actors[0] = player;
			if (darkMode) {
				Sprite.loadResources(2, 0);
				lightSprite = new Companion(2, 0);
				lightSprite.setPosition(95, 95);
				lightSprite.play(0, false);
				lightSprite.enabled = false;
			}

			Sprite.loadResources(5, 0);
			Sprite.loadResources(1, 0);
			new Companion(5, 0);
			marker = new Companion(1, 0);
			projectilePool = new Vector();
			particles = new Vector();
			waveActors = new Vector();
			// The player joins objects so it is depth-sorted with the map objects.
			objects[objectCount++] = player;
			// Projectile slots in actors start at objectCount + triggerCount, counted after the
			// player was added.
			int actorIndex = objectCount + triggerCount;

			// Pool of projectiles reused by fireProjectile
			for (int index = 0; index < 10; index++) {
				actors[actorIndex] = new Actor(5, 0);
				objects[objectCount] = actors[actorIndex];
				projectilePool.addElement(actors[actorIndex]);
				// Pooled projectiles start disabled; fireProjectile takes the first disabled one.
				actors[actorIndex].enabled = false;
				objectCount++;
				actorIndex++;
			}

			// World coordinates carry 8 fractional bits: a start x of 40 gives worldX 10240.
			player.worldX = startX << 8;
			player.worldY = startY << 8;
			player.setPosition(startX, startY);
			// 200 spare entries match the extra capacity of objects for actors added during play.
			drawOrder = new int[objectCount + 200];
			loadStep = 90;
		} else if (loadStep < 100) {
			if (!Sprite.imagesLoaded) {
				Sprite.loadImages();
			}

			if (hitEffects == null) {
				hitEffects = new Vector();
				finishedHitEffects = new Vector();
				Sprite.loadResources(3, 0);
			}

			hudFrame = new Sprite(Sprite.getBytes(33555072));
			healthBar = new Sprite(Sprite.getBytes(33555073));
			manaBar = new Sprite(Sprite.getBytes(33555074));
			skillBackground = new Sprite(Sprite.getBytes(33555101));
			skillFrame = new Sprite(Sprite.getBytes(33555102));
			skillSelection = new Sprite(Sprite.getBytes(33555110));
			bossBarFrame = new Sprite(Sprite.getBytes(33555103));
			bossBarFill = new Sprite(Sprite.getBytes(33555104));
			bossBarWidth = bossBarFill.getWidth();
			bossBarHeight = bossBarFill.getHeight();
			// 4 slots on advanced levels, otherwise 3.
			skillSlotCount = 4 - (advancedLevel ? 0 : 1);
			skillIconWidth = Sprite.images[0][0].getWidth();
			skillIconHeight = Sprite.images[0][0].getHeight();
			// Centres the slots with a 2-pixel gap: a 176-pixel screen, 24-pixel icons and 3 slots
			// give (176 - 72 - 4) / 2 = 50.
			skillBarX = (Sprite.screenWidth - skillIconWidth * skillSlotCount - 2 * (skillSlotCount - 1)) / 2;
			skillBarY = Sprite.screenHeight - (skillIconHeight + 3);
			skillIds = new int[4];
			skillIds[0] = 2;
			skillIds[1] = 3;
			skillIds[2] = 4;
			skillIds[3] = 5;
			activeScripts = new Vector();
			finishedScripts = new Vector();
			pendingScripts = new Vector();
			spawnedActors = new Vector();
			deadSpawnedActors = new Vector();
			messageFlags = new boolean[3];
			messages = new String[]{
				Sprite.getString(570360424), Sprite.getString(570360510), Sprite.getString(570360507), Sprite.getString(570360596), Sprite.getString(570360519)
			};
			itemNames = new String[6];

			for (int index = 0; index < 6; index++) {
				itemNames[index] = Sprite.getString(index + 570360410);
			}

			// Items 0 to 4 reach level 3 and item 5 level 2.
			itemMaxLevels = new byte[6];

			for (int index = 0; index < 5; index++) {
				itemMaxLevels[index] = 3;
			}

			itemMaxLevels[5] = 2;
			hudPanel = new HudPanel((byte) 6, itemNames, itemMaxLevels);
			HudPanel.palette = GameData.menuColors;
			itemCounts = new int[6];
			itemLevels = new byte[6];
			// resetStats sees the fresh arrays and sets every count to 0 and every level to 1.
			resetStats();
			heroRestarted = false;
			levelComplete = false;
			letterboxActive = false;
			cameraBounded = false;
			cameraOffsetX = 0;
			cameraOffsetY = 0;
			respawnMode = false;
			loadStep = 100;
			// The saved record is applied unless option 2 is set; it needs hudPanel and the actors
			// built above.
			if (!Sprite.options[2]) {
				loadSave();
			}

			// The camera starts centered on the player; scrollCamera clamps it to the map.
			setCamera(player);
			int targetX = cameraTarget.x - viewWidth / 2;
			int targetY = cameraTarget.y - viewHeight / 2;
			scrollCamera(targetX - cameraX, targetY - cameraY);
		} else {
			loaded = true;
			hudDirty = true;
			Sprite.loadingImage = null;
		}

		// Runs after every stage so each call frees its temporary data.
		Sprite.clearCache();
		Sprite.collectGarbage();
	}

	/**
	 * Reads the tile set's list of image ids and builds one Sprite per id in list order, so a tile
	 * byte indexes the matching image.
	 */
	private static void loadTiles(int resourceId) {
		int[] ids;
		tileSprites = new Sprite[(ids = Sprite.getIntArray(resourceId)).length];

		for (int index = 0; index < tileSprites.length; index++) {
			tileSprites[index] = new Sprite(Sprite.getBytes(ids[index]), 5);
		}
	}

	// Reads one section of the map file per call
	private static void readMapData(int mapIndex) {
		// Sections by loadStep: 10 templates, 20 tile layers and collision, 30 map entries, 40
		// start point and triggers, 50 close; other values do nothing. mapStream stays open
		// between calls, so the sections must be read in this order.
		try {
			switch (loadStep) {
				case 10:
				{
					// Each template record is a value count byte, type and variant shorts, then
					// that many shorts.
					byte templateCount = (mapStream = Sprite.openStream(Sprite.getIntArray(624165555)[mapIndex])).readByte();
					actorTemplates = new short[27][];

					for (int index = 0; index < templateCount; index++) {
						byte valueCount = mapStream.readByte();
						short type = mapStream.readShort();
						short variant = mapStream.readShort();
						int slot;
						if ((slot = remapIndex(type, variant)) == -1) {
							System.out.println("stop here");
						}

						// The first template for a slot is kept; later records for the same slot
						// are skipped by their byte length, 2 bytes per value.
						if (actorTemplates[slot] == null) {
							actorTemplates[slot] = new short[valueCount + 2];
							actorTemplates[slot][0] = type;
							actorTemplates[slot][1] = variant;

							for (int value = 0; value < valueCount; value++) {
								actorTemplates[slot][value + 2] = mapStream.readShort();
							}
						} else {
							mapStream.skipBytes(valueCount << 1);
						}
					}

					loadStep += 10;
					return;
				}
				case 20:
				{
					mapSize = new int[2];
					// Sizes are unsigned bytes, so a map has at most 255 rows and columns.
					mapHeight = mapStream.readByte() & 0xff;
					mapWidth = mapStream.readByte() & 0xff;
					mapSize[0] = mapHeight;
					mapSize[1] = mapWidth;
					groundTiles = new byte[mapHeight][mapWidth];
					groundFlags = new byte[mapHeight][mapWidth];

					// Each tile holds the image index in the low 12 bits and the transform above
					for (int row = 0; row < mapHeight; row++) {
						for (int col = 0; col < mapWidth; col++) {
							short tile = mapStream.readShort();
							// A word of 0x3005 gives tile index 5 and transform 3.
							groundTiles[row][col] = (byte) (tile & 0xfff);
							groundFlags[row][col] = (byte) (tile >> 12 & 7);
						}
					}

					// Two bytes between the layers are read past; the overlay uses the ground
					// layer's size.
					mapStream.readByte();
					mapStream.readByte();
					hasOverlay = true;
					overlayTiles = new byte[mapHeight][mapWidth];
					overlayFlags = new byte[mapHeight][mapWidth];

					for (int row = 0; row < mapHeight; row++) {
						for (int col = 0; col < mapWidth; col++) {
							short tile = mapStream.readShort();
							overlayTiles[row][col] = (byte) (tile & 0xfff);
							overlayFlags[row][col] = (byte) (tile >> 12 & 7);
						}
					}

					// The collision grid carries its own row and column counts.
					collisionRows = mapStream.readByte() & 0xff;
					collisionCols = mapStream.readByte() & 0xff;
					collisionMap = new byte[collisionRows][collisionCols];

					for (int row = 0; row < collisionRows; row++) {
						for (int col = 0; col < collisionCols; col++) {
							collisionMap[row][col] = mapStream.readByte();
						}
					}

					loadStep += 10;
					return;
				}
				case 30:
				{
					// Entries come in one sequence: the first backgroundCount go to
					// backgroundObjects, the next objectCount to objects and the rest to
					// foregroundObjects.
					backgroundCount = mapStream.readShort();
					objectCount = mapStream.readShort();
					foregroundCount = mapStream.readShort();
					actorCount = backgroundCount + objectCount + foregroundCount;
					backgroundObjects = new Companion[backgroundCount];
					objects = new Companion[objectCount + 200];
					foregroundObjects = new Companion[foregroundCount];
					actors = new Actor[actorCount + 10 + 1];
					Actor[] mapActors = new Actor[actorCount];
					int actorIndex = 0;
					int backgroundIndex = 0;
					int foregroundIndex = 0;
					int objectIndex = 0;
					triggerCount = 0;

					for (int index = 0; index < actorCount; index++) {
						byte kind;
						// Kind 1 builds an Actor with a path and links, kind 0 a plain Companion;
						// both read position and animation data. Kinds 0 and 2 keep a null actor
						// slot, kind 1 fills it, and other kinds read nothing and take no slot.
						if ((kind = mapStream.readByte()) != 0 && kind != 1) {
							if (kind == 2) {
								mapActors[actorIndex] = null;
								actorIndex++;
							}
						} else {
							short x = mapStream.readShort();
							short y = mapStream.readShort();
							byte resourceType = mapStream.readByte();
							byte animation = mapStream.readByte();
							byte resourceVariant = mapStream.readByte();
							byte animationFlags = mapStream.readByte();
							Sprite.loadResources(resourceType, resourceVariant);
							Companion object;
							if (kind == 1) {
								mapActors[actorIndex] = new Actor(resourceType, resourceVariant);
								(object = mapActors[actorIndex]).isActor = true;
							} else {
								(object = new Companion(resourceType, resourceVariant)).enabled = true;
							}

							object.setPosition(x, y);

							if (index < backgroundCount) {
								backgroundObjects[backgroundIndex++] = object;
							} else if (index < backgroundCount + objectCount) {
								objects[objectIndex++] = object;
							} else {
								foregroundObjects[foregroundIndex++] = object;
							}

							object.setAnimation(animation, true, animationFlags);
							if (kind == 1) {
								// The path length byte counts pairs: a value of 3 reads 6 bytes.
								byte[] path = new byte[(mapStream.readByte() & 0xff) << 1];
								int current = actorIndex;

								mapStream.readFully(path);
								Input.setPath(mapActors[current], path);
								// An actor whose kind has a template takes its stats from it
								// through initActor.
								if (actorTemplates[mapActors[current].kind] != null) {
									initActor(mapActors[current], actorTemplates[mapActors[current].kind]);
								}
								byte linkCount;
								if ((linkCount = mapStream.readByte()) != 0) {
									mapActors[current].linkIds = new int[linkCount];

									for (int link = 0; link < linkCount; link++) {
										mapActors[current].linkIds[link] = mapStream.readShort();
									}
								}
								actorIndex++;
								int slot;
								if (Actor.isEnemyType(slot = remapIndex(resourceType, resourceVariant)) || slot == 10 || slot == 25) {
									enemyCount++;
								}
							} else {
								mapActors[actorIndex] = null;
								actorIndex++;
							}
						}
					}

					// Actor slot 0 is kept for the player
					for (int index = 0; index < mapActors.length; index++) {
						actors[index + 1] = mapActors[index];
						if (actors[index + 1] != null) {
							// eventId is set to the actor's slot index in actors.
							actors[index + 1].eventId = index + 1;
							int type;
							if ((type = actors[index + 1].kind) == 19 || type == 22) {
								Actor special = actors[index + 1];
								specialActors.addElement(special);
							}
						}
					}
					loadStep += 10;
					return;
				}
				case 40:
					actors[0] = null;
					startX = mapStream.readShort();
					startY = mapStream.readShort();
					// Each trigger record holds script id, x, y, width, height, a parameter count
					// byte and then that many shorts.
					triggerX = new int[triggerCount = mapStream.readShort()];
					triggerY = new int[triggerCount];
					triggerWidth = new int[triggerCount];
					triggerHeight = new int[triggerCount];
					triggerScriptIds = new int[triggerCount];
					triggerParams = new int[triggerCount][];
					triggerStates = new int[triggerCount];

					for (int index = 0; index < triggerCount; index++) {
						triggerScriptIds[index] = mapStream.readShort();
						triggerX[index] = mapStream.readShort();
						triggerY[index] = mapStream.readShort();
						triggerWidth[index] = mapStream.readShort();
						triggerHeight[index] = mapStream.readShort();
						byte paramCount = mapStream.readByte();
						triggerParams[index] = new int[paramCount];

						for (int param = 0; param < paramCount; param++) {
							triggerParams[index][param] = mapStream.readShort();
						}
					}

					// objectCount is reduced by the trigger count here; from now on it bounds the
					// live prefix of objects.
					objectCount -= triggerCount;
					loadStep += 10;
					return;
				case 50:
					// The last section closes the stream and jumps loadStep to 70, the tile stage.
					mapStream.close();
					mapStream = null;
					loadStep = 70;
					break;
				default:
					break;
			}
		} catch (IOException ex) {
			// On an IOException the error is printed and loadStep keeps its value.
			System.out.println(ex.getMessage());
			ex.printStackTrace();
			System.out.println("initMapDataLvl Error");
		}
	}

	/**
	 * Releases the sprites and lists built by loadLevel and nulls the level's arrays and counts so
	 * the next load starts empty. projectilePool, particles, specialActors and the script lists
	 * are used without null checks, so it expects a level that finished loading.
	 */
	public static void unloadLevel() {
		Input.shaking = false;
		projectilePool.removeAllElements();
		projectilePool = null;
		particles.removeAllElements();
		particles = null;
		specialActors.removeAllElements();
		specialActors = null;
		cameraTarget = null;

		if (backgroundObjects != null) {
			for (int index = 0; index < backgroundObjects.length; index++) {
				if (backgroundObjects[index] != null) {
					backgroundObjects[index].release();
				}
			}
		}

		if (objects != null) {
			for (int index = 0; index < objects.length; index++) {
				if (objects[index] != null) {
					objects[index].release();
				}
			}
		}

		if (foregroundObjects != null) {
			for (int index = 0; index < foregroundObjects.length; index++) {
				if (foregroundObjects[index] != null) {
					foregroundObjects[index].release();
				}
			}
		}

		if (player != null) {
			// Sprite set 12, 0 is released together with the player reference.
			Sprite.releaseSet(12, 0);
			player = null;
		}

		if (actors != null) {
			for (int index = 0; index < actors.length; index++) {
				actors[index] = null;
			}
		}

		backgroundObjects = null;
		objects = null;
		foregroundObjects = null;
		actors = null;
		drawOrder = null;
		marker = null;
		backgroundCount = 0;
		objectCount = 0;
		foregroundCount = 0;
		cameraBounded = false;
		boundTop = 0;
		boundBottom = 0;
		boundRight = 0;
		boundLeft = 0;

		Sprite.clearCache();
		clearLists();
		activeScripts = null;
		finishedScripts = null;
		pendingScripts = null;
		spawnedActors = null;
		deadSpawnedActors = null;
		scriptIds = null;
		scriptRepeats = null;
		scriptNext = null;
		scriptData = null;

		if (hitEffects != null) {
			hitEffects.removeAllElements();
			hitEffects = null;
		}

		if (finishedHitEffects != null) {
			finishedHitEffects.removeAllElements();
			finishedHitEffects = null;
		}

		// Clears these bits in Sprite; 16777216 is also the value updateGame tests with
		// Sprite.isKeyPressed.
		Sprite.clearFlags(64);
		Sprite.clearFlags(32);
		Sprite.clearFlags(256);
		Sprite.clearFlags(128);
		Sprite.clearFlags(16777216);

		tileSprites = null;
		groundTiles = null;
		groundFlags = null;
		overlayTiles = null;
		overlayFlags = null;
		collisionMap = null;
		mapHeight = 0;
		mapWidth = 0;
		messageText = null;
		messageSubText = null;
		exitToMenu = false;
		hudFrame = null;
		heroRestarted = false;
		actorTemplates = null;
		boss = null;
		itemCounts = null;
		itemLevels = null;
		Sprite.collectGarbage();
	}

	/**
	 * Sets up the screen for a state number and stores it in Sprite.currentState. Route 100 runs
	 * one load stage per call until loading is done; then it shows messages[2], sets pendingState
	 * to 101, starts timer 0 with 3000 and resets loaded and loadStep for the next load.
	 */
	public static void handleState(int route) {
		menuRequested = false;
		switch (route) {
			case 100:
				if (!loaded) {
					loadLevel(level);
					// While loading, the stored state is 27 instead of 100.
					route = 27;
				} else {
					messageText = messages[2];
					pendingState = 101;
					loaded = false;
					loadStep = 0;
					messageFlags[0] = true;
					Sprite.startTimer(0, 3000);
					Sprite.setSoftKeyLabels(1);
				}
				break;
			case 101:
				Sprite.resetInput();
				Sprite.setSoftKeyLabels(0);
				// Soft keys follow whether a dialog is open.
				if (dialogActive) {
					Sprite.setSoftKeyLabels(9);
				} else {
					Sprite.setSoftKeyLabels(24);
				}

				break;
			case 102:
				// State 102 keeps both texts for paint, which draws them itself.
				messageText = messages[1];
				messageSubText = messages[4];
				Sprite.setSoftKeyLabels(3);
				break;
			case 103:
			{
				Sprite.setSoftKeyLabels(1);

				int textHeight = Sprite.textHeight(Sprite.titleFont, messages[0]);
				Sprite.drawString(messages[0], null, Sprite.titleFont, 0, Sprite.screenHeight >>> 1, Sprite.screenWidth, textHeight, 1);
				break;
			}
			case 105:
			{
				Sprite.setSoftKeyLabels(1);
				String text = Sprite.getString(570360595);
				Sprite.resetInput();

				int top = Sprite.headerHeight + 10;
				int width = Sprite.screenWidth - 40;
				int height = Sprite.screenHeight - Sprite.headerHeight - Sprite.softKeyBar.getHeight() - 20;
				Sprite.drawString(text, null, Sprite.textFont, 20, top, width, height, 0);
				break;
			}
			default:
				break;
		}

		// A pending message is drawn centered for states other than 102 and 105; state 105 returns
		// here without storing currentState.
		if (messageText != null) {
			if (route != 102) {
				if (route == 105) {
					return;
				}

				if (route != 100) {
					Sprite.setSoftKeyLabels(0);
				}

				int textHeight = Sprite.textHeight(Sprite.titleFont, messageText);
				Sprite.drawString(messageText, null, Sprite.titleFont, 0, Sprite.screenHeight >>> 1, Sprite.screenWidth, textHeight, 1);
			}

			// Route 100 also sets flag 1; other routes set flag 0, which updateGame closes on any
			// key or timer.
			if (route == 100) {
				messageFlags[1] = true;
			} else {
				messageFlags[0] = true;
			}
		}

		Sprite.currentState = route;
	}

	/**
	 * Negative ids are ignored; otherwise the current sound stops before the new one starts.
	 */
	public static void playSound(int sound) {
		if (sound >= 0) {
			Sprite.stopSound();
			Sprite.playSound(sound, false);
		}
	}

	/**
	 * Moves the camera by dx, dy and clamps it, first to the bound rectangle when cameraBounded,
	 * then to the map, which is mapWidth << 4 pixels wide. A 30-column map is 480 pixels, so with
	 * a 176-pixel view cameraX stops at 304.
	 */
	public static void scrollCamera(int dx, int dy) {

		cameraX += dx;
		cameraY += dy;

		if (cameraBounded) {
			// In respawn mode an axis that did not move is left unclamped, the right and bottom
			// bounds are skipped, and the left or top bound applies only when cameraX + dx still
			// lies past it.
			if (!respawnMode || dx != 0) {
				if (cameraX < boundLeft && (respawnMode && dx + cameraX > boundLeft || !respawnMode)) {
					cameraX = boundLeft;
				} else if (cameraX + viewWidth > boundRight && !respawnMode) {
					cameraX = boundRight - viewWidth;
				}
			}

			if (!respawnMode || dy != 0) {
				if (cameraY < boundTop && (respawnMode && dy + cameraY > boundTop || !respawnMode)) {
					cameraY = boundTop;
				} else if (cameraY + viewHeight > boundBottom && !respawnMode) {
					cameraY = boundBottom - viewHeight;
				}
			}
		}

		if (!respawnMode || dx != 0) {
			if (cameraX < 0) {
				cameraX = 0;
			} else if (cameraX + viewWidth > mapWidth << 4) {
				cameraX = (mapWidth << 4) - viewWidth;
			}
		}

		if (!respawnMode || dy != 0) {
			if (cameraY < 0) {
				cameraY = 0;
				// Returning here skips the bottom check once the top clamp applied.
				return;
			}

			if (cameraY + viewHeight > mapHeight << 4) {
				cameraY = (mapHeight << 4) - viewHeight;
			}
		}
	}

	/**
	 * Aims the view's centre at cameraTarget plus the offsets: a target at x 200 in a 176-pixel
	 * view gives 112, so from cameraX 100 the camera moves 12. In respawn mode an axis whose bound
	 * span is narrower than the view does not move, and nothing moves while a scripted destination
	 * is set.
	 */
	private static void centerCamera() {
		int targetX = cameraTarget.x - viewWidth / 2;
		int targetY = cameraTarget.y - viewHeight / 2;

		targetX += cameraOffsetX;
		targetY += cameraOffsetY;
		int dx = targetX - cameraX;
		int dy = targetY - cameraY;

		if (respawnMode) {
			if (boundRight - boundLeft < viewWidth) {
				dx = 0;
			}

			if (boundBottom - boundTop < viewHeight) {
				dy = 0;
			}
		}

		if (cameraDestX == -1 && cameraDestY == -1) {
			scrollCamera(dx, dy);
		}

	}

	/**
	 * Advances one play frame with a fixed step of 60 and returns the state to switch to, or 0 to
	 * stay. Open messages are handled first and return early; otherwise the branch for
	 * Sprite.currentState runs.
	 */
	public static int updateGame(int elapsed) {
		int nextState = 0;
		if (Sprite.isKeyPressed(1024) && Sprite.debugEnabled) {
			Input.toggleCheat();
		}

		// The frame after a message closes recenters the camera and shows a queued message id, or
		// clears input when none is queued.
		if (messageFlags[2]) {
			centerCamera();
			if (pendingMessageId > 0) {
				messageId = pendingMessageId;
				Sprite.showMessage(Sprite.getString(messageId), Sprite.titleFont);
				messageFlags[1] = true;
				pendingMessageId = 0;
			} else {
				Sprite.resetInput();
				messageId = 0;
			}

			messageFlags[2] = false;
		}

		// Flag 0 messages close on any key or when Sprite.updateTimer(0, 60) returns true; the
		// stored pendingState is returned, and 28 or 18 also set exitToMenu.
		if (Sprite.currentState != 102 && messageFlags[0]) {
			boolean skip = Sprite.pressedKeys != 0;
			if (skip || Sprite.updateTimer(0, 60)) {
				if ((nextState = pendingState) == 28 || nextState == 18) {
					exitToMenu = true;
				}

				messageText = null;
				messageFlags[0] = false;
				messageFlags[1] = false;
				messageFlags[2] = true;
			}

			return nextState;
		} else if (Sprite.currentState != 102 && messageFlags[1]) {
			if (Sprite.isKeyPressed(16777216)) {
				if ((nextState = pendingState) == 28 || nextState == 18) {
					exitToMenu = true;
				}

				messageText = null;
				messageFlags[0] = false;
				messageFlags[1] = false;
				messageFlags[2] = true;
			}

			if (Sprite.isKeyPressed(2097152)) {
				setNextState(101);
				Sprite.menuOffset = Sprite.softKeyBar.getHeight();
				nextState = 29;
				hudDirty = true;
				Sprite.stopSound();
				messageFlags[0] = false;
				messageFlags[1] = false;
				messageFlags[2] = true;
			}

			return nextState;
		} else {
			switch (Sprite.currentState) {
				case 101:
				{
					boolean menuPressed = Sprite.isKeyPressed(2097152);
					boolean backPressed = Sprite.isKeyPressed(4194304);
					if (levelComplete) {
						nextState = 103;
						break;
					}

					// The play frame runs unless the menu key or menuRequested asks for the menu;
					// a restarted hero or an open dialog ignores that request.
					if (!menuPressed && !menuRequested || heroRestarted || dialogActive) {
						// Key 4194304 returns 44 after preparing state 101, when no dialog is open
						// and the player is not removed.
						if (backPressed && !dialogActive && player != null && !player.removed) {
							setNextState(101);
							hudDirty = true;
							Sprite.stopSound();
							nextState = 44;
						} else {
							// Actor, particle, wave, camera, shake and effect updates pause while
							// a dialog is open; triggers and scripts below still run.
							if (!dialogActive) {
								int length = actors.length;
								// Slot 0 is the player, updated later. Kind 24 is skipped here
								// because spawnRow's actors update through waveActors; kinds 17,
								// 21 and 22 are forced on, kind 12 keeps its own enabled flag, and
								// other kinds are enabled only while on screen.
								for (int index = 1; index < length; index++) {
									int type;
									if (actors[index] != null && (type = actors[index].kind) != 24) {
										if (type != 12 && type != 17 && type != 21 && type != 22) {
											if (!actors[index].isOnScreen()) {
												actors[index].enabled = false;
												continue;
											}

											actors[index].enabled = true;
										} else if (type != 12) {
											actors[index].enabled = true;
										}

										if (actors[index].enabled && !actors[index].removed) {
											actors[index].update(60);
										}
									}
								}

								int particleIndex = 0;
								// Phase 0 drifts until delay runs out (200 switches to homing on
								// the fifth frame), phase 1 homes on the target, and phase 2
								// entries are removed on the next pass; a player target in state 9
								// ends the particle at once.
								while (particleIndex < particles.size()) {
									Particle particle;
									if ((particle = (Particle) particles.elementAt(particleIndex)).phase == 2) {
										particles.removeElementAt(particleIndex);
										continue;
									}

									if (particle.active) {
										particle.worldX += particle.velX;
										// Positions carry 8 fractional bits; x is the whole-pixel
										// part.
										particle.x = particle.worldX >> 8;
										particle.worldY += particle.velY;
										particle.y = particle.worldY >> 8;
										particle.setPosition(particle.x, particle.y);
										particle.age++;

										// Shift the trail by one point
										for (int trail = particle.trailLength << 1; trail > 0; trail -= 2) {
											// extraData keeps trail points as x, y pairs with the
											// newest at index 0; the loop copies each pair one
											// slot back before the new head is written, so it
											// needs 2 * trailLength + 2 ints. With trailLength 2,
											// pair 1 moves to 2 and pair 0 to 1.
											particle.extraData[trail] = particle.extraData[trail - 2];
											particle.extraData[trail + 1] = particle.extraData[trail - 1];
										}

										particle.extraData[0] = particle.x;
										particle.extraData[1] = particle.y;
										if (particle.target != null && particle.target.kind == 0 && particle.target.state == 9) {
											particle.phase = 2;
										} else if (particle.phase == 0) {
											if (particle.delay > 0) {
												particle.delay -= 60;
											} else {
												particle.phase = 1;
											}
										} else if (particle.phase == 1) {
											int dx = particle.target.worldX - particle.worldX;
											int dy = particle.target.worldY - particle.worldY;
											int result;
											// Steers while the Manhattan distance exceeds twice
											// the speed; with speed 1066 that is 2132, about 8
											// pixels, after which the particle snaps onto the
											// target and pays out.
											if (Math.abs(dx) + Math.abs(dy) > particle.speed << 1) {
												particle.direction[0] = particle.velX;
												particle.direction[1] = particle.velY;
												particle.toTarget[0] = particle.target.worldX - particle.worldX;
												particle.toTarget[1] = particle.target.worldY - particle.worldY;
												int angle;
												// Within 60 degrees of the current heading, or when
												// not circling, the velocity points straight at the
												// target at twice the speed.
												if ((angle = Sprite.angleBetween(particle.toTarget, particle.direction)) <= 60 && angle >= -60 || !particle.circling) {
													if (angle <= 15 && angle >= -15) {
														// Shifting by 4 before squaring keeps the sum of
														// squares smaller; the ratio step / distance, and so
														// the direction, is unchanged.
														int stepX = dx >> 4;
														int stepY = dy >> 4;
														int distance = Sprite.sqrtFixed(Math.abs(stepX) * Math.abs(stepX)
																+ Math.abs(stepY) * Math.abs(stepY));
														particle.velX = stepX * (particle.speed << 1) / distance;
														particle.velY = stepY * (particle.speed << 1) / distance;
														particle.circling = false;
													} else {
														int stepX = dx >> 4;
														int stepY = dy >> 4;
														int distance = Sprite.sqrtFixed(Math.abs(stepX) * Math.abs(stepX)
																+ Math.abs(stepY) * Math.abs(stepY));
														particle.velX = stepX * (particle.speed << 1) / distance;
														particle.velY = stepY * (particle.speed << 1) / distance;
														particle.circling = false;
													}
												} else {
													if (angle > 0) {
														// Outside that cone the particle circles, turning 61
														// degrees per frame at half speed.
														particle.angle += 61;
													} else {
														particle.angle -= 61;
													}

													particle.angle %= 360;
													particle.velY = particle.speed / 2 * Sprite.sinFixed(particle.angle) >> 8;
													particle.velX = particle.speed / 2 * Sprite.cosFixed(particle.angle) >> 8;
												}

												// Adding the target's velocity lets the particle
												// keep up with a moving target.
												if (particle.target.velX != 0) {
													particle.velX += particle.target.velX;
												}

												if (particle.target.velY != 0) {
													particle.velY += particle.target.velY;
												}

												result = 0;
											} else {
												particle.velX = 0;
												particle.velY = 0;
												particle.worldX = particle.target.worldX;
												particle.worldY = particle.target.worldY;
												result = 2;
											}

											// The particle reached its target: hand out the reward
											if (result == 2) {
												particle.phase = 2;
												// For a player target, kind 0 adds coins, kind 1
												// restores amount percent of maxHealth and other
												// kinds amount percent of maxMp; lastHealth and
												// reserveCount keep the old value so the HUD bar can
												// slide. With maxHealth 200 and amount 5, health
												// rises by 10.
												if (particle.target.kind == 0) {
													if (particle.kind == 0) {
														player.coins += particle.amount;
													} else if (particle.kind == 1) {
														if (player.lastHealth == 0) {
															player.lastHealth = player.health;
														}

														player.health += player.maxHealth * particle.amount / 100;
														if (player.health > player.maxHealth) {
															player.health = player.maxHealth;
														}
													} else {
														if (player.reserveCount == 0) {
															player.reserveCount = player.reserveCount = player.mp;
														}

														player.mp += player.maxMp * particle.amount / 100;
														if (player.mp > player.maxMp) {
															player.mp = player.maxMp;
														}
													}
												} else {
													// A non-player target heals 0.75 percent of
													// maxHealth per unit: amount 10 on maxHealth 400
													// gives 30.
													particle.target.health += particle.target.maxHealth * particle.amount * 75 / 10000;
													if (particle.target.health > particle.target.maxHealth) {
														particle.target.health = particle.target.maxHealth;
													}
												}

												hudDirty = true;
											}
										}

										particle.paintFrame(3);
									}

									particleIndex++;
								}

								int waveIndex = 0;
								// Wave actors in state 14 are removed from objects and from the
								// list; removed ones in another state are skipped without an
								// update.
								while (waveIndex < waveActors.size()) {
									Actor actor;
									if ((actor = (Actor) waveActors.elementAt(waveIndex)) != null && (!actor.removed || actor.state == 14)) {
										if (actor.state == 14) {
											removeActor(actor);
											waveActors.removeElementAt(waveIndex);
											continue;
										}

										waveIndex++;
										actor.update(60);
										continue;
									}

									waveIndex++;
								}

								centerCamera();
								// Actors found dead in the previous frame are removed first, then
								// the rest update and newly dead ones are queued for the next
								// frame.
								if (deadSpawnedActors != null && !deadSpawnedActors.isEmpty()) {
									for (int index = 0; index < deadSpawnedActors.size(); index++) {
										Actor actor = (Actor) deadSpawnedActors.elementAt(index);
										spawnedActors.removeElement(actor);
										removeActor(actor);
									}

									deadSpawnedActors.removeAllElements();
								}

								if (spawnedActors != null && !spawnedActors.isEmpty()) {
									for (int index = 0; index < spawnedActors.size(); index++) {
										Actor actor;
										(actor = (Actor) spawnedActors.elementAt(index)).update(60);
										if (actor.state == 14) {
											deadSpawnedActors.addElement(actor);
										}
									}
								}

								// While shaking, shakeOffset equals shakeAmplitude only on the
								// frame shakeTimer passes shakeInterval, so the picture jumps once
								// per interval; shakeDuration counts down by 60 and ends the
								// shake.
								if (Input.shaking) {
									Input.shakeTimer += 60;
									if (Input.shakeDuration > 0) {
										Input.shakeDuration -= 60;
									} else {
										Input.shaking = false;
									}

									if (Input.shakeTimer > Input.shakeInterval) {
										Input.shakeTimer = 0;
										Input.shakeOffset = Input.shakeAmplitude;
									} else {
										Input.shakeOffset = 0;
									}
								} else {
									Input.shakeOffset = 0;
								}

								// A removed player only advances its animation.
								if (player != null && player.active) {
									if (!player.removed) {
										player.update(60);
									} else {
										player.advance(60);
									}
								}

								// Finished effects from the last pass are removed before the list
								// is walked again.
								if (finishedHitEffects != null) {
									for (int index = 0; index < finishedHitEffects.size(); index++) {
										hitEffects.removeElement(finishedHitEffects.elementAt(index));
									}

									finishedHitEffects.removeAllElements();
								}

								if (hitEffects != null) {
									int size = hitEffects.size();

									for (int index = 0; index < size; index++) {
										Companion effect;
										if ((effect = (Companion) hitEffects.elementAt(index)).isFinished()) {
											effect.enabled = false;
											finishedHitEffects.addElement(effect);
										} else {
											effect.advance(60);
										}
									}
								}
							}

							// The trigger probe point lies 3 pixels from the player in its facing
							// direction: 0 up, 2 down, 3 left, 1 right.
							int offsetX = 0;
							int offsetY = 0;
							// Check a point just in front of the player
							if (player.facing == 0) {
								offsetY = -3;
							} else if (player.facing == 2) {
								offsetY = 3;
							} else if (player.facing == 3) {
								offsetX = -3;
							} else if (player.facing == 1) {
								offsetX = 3;
							}

							// Cheat mode 2 turns trigger checks off.
							if (Input.getCheatMode() != 2) {
								int checkX = player.x + offsetX;
								int checkY = player.y + offsetY;
								for (int trigger = 0; trigger < triggerCount; trigger++) {
									// Trigger rectangles include their right and bottom edges;
									// triggerScript starts a script only while the trigger's state
									// is 0, so standing inside does not restart it.
									if (checkX >= triggerX[trigger] && checkX <= triggerX[trigger] + triggerWidth[trigger]
											&& checkY >= triggerY[trigger] && checkY <= triggerY[trigger] + triggerHeight[trigger]) {
										triggerScript(triggerScriptIds[trigger], trigger);
									}
								}
							}

							// Scripts queued since the last poll join activeScripts before
							// polling, so a script started during a poll is first polled on the
							// next frame.
							for (int index = 0; index < pendingScripts.size(); index++) {
								activeScripts.addElement(pendingScripts.elementAt(index));
							}

							pendingScripts.removeAllElements();

							// Each script's command is polled; status 1 means its step is done,
							// and runScript then records it as finished and queues what follows.
							for (int index = activeScripts.size() - 1; index >= 0; index--) {
								Script script = (Script) activeScripts.elementAt(index);
								scriptSwitch: switch (script.command) {
									// These commands complete on their first poll.
									case -17:
										script.status = 1;
										break;
									case -7:
										script.status = 1;
										break;
									case 2:
									{
										// Command 2 walks targetSprite until it reaches tile
										// column args[0] while moving horizontally or tile row
										// args[1] while moving vertically, at 16 pixels per tile.
										int tileX = script.targetSprite.x / 16;
										int tileY = script.targetSprite.y / 16;
										if (script.targetSprite.velX != 0 && script.args[0] == tileX
												|| script.targetSprite.velY != 0 && script.args[1] == tileY) {
											script.targetSprite.walking = false;
											script.targetSprite.clearMotion();
											script.status = 1;
										}

										break;
									}
									case 4:
										// Command 4 pans the camera toward cameraDestX,
										// cameraDestY at cameraSpeed; mode 2 then hands the camera
										// to targetSprite, while mode 0 leaves the destination set
										// so centerCamera stays idle.
										if (script.args[0] == 0) {
											boolean reachedX = moveTowardX(cameraDestX);
											boolean reachedY = moveTowardY(cameraDestY);
											if (reachedX && reachedY) {
												script.status = 1;
												player.cutsceneLock = false;
											}
										} else if (script.args[0] == 2) {
											boolean reachedX = moveTowardX(cameraDestX);
											boolean reachedY = moveTowardY(cameraDestY);
											if (reachedX && reachedY) {
												setCamera(script.targetSprite);
												script.status = 1;
												player.cutsceneLock = false;
											}
										}

										if (script.status == 1) {
											Sprite.setSoftKeyLabels(24);
											break;
										}

										Sprite.setSoftKeyLabels(8);
										break;
									case 17:
										// Command 17 waits while any spawned actor has eventId
										// args[0]; once none has, status becomes 1 and the
										// letterbox step below also runs this frame, and the
										// script ends whether or not the bars have finished.
										if (!spawnedActors.isEmpty()) {
											int size = spawnedActors.size();

											for (int spawned = 0; spawned < size; spawned++) {
												if (((Actor) spawnedActors.elementAt(spawned)).eventId == script.args[0]) {
													break scriptSwitch;
												}
											}
										}

										script.status = 1;
										// falls through to the letterbox step
									case 16:
										// Mode 0 grows the bars by letterboxSpeed * 60 per frame
										// up to letterboxMax; mode 1 shrinks them to 0 and turns
										// the letterbox off; with mode -1 the step keeps waiting.
										// Speed 10 adds 600, a little over 2 pixels.
										if (letterboxMode == 0) {
											if ((letterboxSize += letterboxSpeed * 60) < letterboxMax) {
												break;
											}

											letterboxSize = letterboxMax;
										} else {
											if (letterboxMode != 1 || (letterboxSize -= letterboxSpeed * 60) > 0) {
												break;
											}

											letterboxSize = 0;
											letterboxMode = -1;
											letterboxActive = false;
										}

										script.status = 1;
										break;
									case 18:
									{
										// Command 18 pages the dialog on any of three keys; when
										// the next scroll position equals the current one the text
										// has ended and the dialog closes. With total 300, page
										// 100 and scroll 200, min(300, 200) is 200, so it closes.
										boolean pressed = false;
										if (Sprite.isKeyPressed(4194304) || Sprite.isKeyPressed(Input.ATTACK)
												|| Sprite.isKeyPressed(16777216)) {
											pressed = true;
										}

										if (pressed) {
											int next = Sprite.textScroll + Sprite.textPageHeight;
											int scroll;
											if ((scroll = Math.min(next, Sprite.textTotalHeight - Sprite.textPageHeight)) == Sprite.textScroll) {
												dialogActive = false;
												Sprite.textBoxVisible = false;
												script.status = 1;
												Sprite.setSoftKeyLabels(24);
											} else {
												Sprite.textScroll = scroll;
											}
										}

										break;
									}
									case 20:
										// Command 20 waits until targetSprite enters state
										// args[0].
										if (script.targetSprite.state == script.args[0]) {
											script.status = 1;
										}
										break;
									case 21:
										// Command 21 waits until targetSprite is null or its
										// health drops to args[0] or below.
										if (script.targetSprite != null && script.targetSprite.health > script.args[0]) {
											break;
										}

										script.status = 1;
										break;
									case 24:
										// Command 24 counts args[0] down by 60 per frame: 300 ends
										// on the fifth frame.
										script.args[0] -= 60;
										if (script.args[0] <= 0) {
											script.status = 1;
										}
										break;
									case 26:
									{
										boolean doneX = false;
										boolean doneY = false;
										// Command 26 moves the camera offset by args each frame
										// until its magnitude reaches args, then sets it exactly:
										// args[0] of 8 reaches 8 after one frame and is marked
										// done on the next.
										if (Math.abs(cameraOffsetX) < Math.abs(script.args[0])) {
											cameraOffsetX += script.args[0];
										} else {
											cameraOffsetX = script.args[0];
											doneX = true;
										}

										if (Math.abs(cameraOffsetY) < Math.abs(script.args[1])) {
											cameraOffsetY += script.args[1];
										} else {
											cameraOffsetY = script.args[1];
											doneY = true;
										}

										if (doneX && doneY) {
											script.status = 1;
										}

										break;
									}
									default:
										break;
								}

								if (script.status == 1) {
									runScript(script);
								}
							}

							for (int index = 0; index < finishedScripts.size(); index++) {
								activeScripts.removeElement(finishedScripts.elementAt(index));
							}

							finishedScripts.removeAllElements();
							nextState = 0;
						}

						// Non-actor objects animate even during dialogs: those with sequenceSet 20
						// always, the rest only while on screen.
						for (int index = 0; index < objectCount; index++) {
							if (objects[index] != null && !objects[index].isActor) {
								if (objects[index].sequenceSet == 20) {
									objects[index].advance(60);
								} else if (objects[index].isOnScreen()) {
									objects[index].advance(60);
								}
							}
						}
						break;
					}

					// Menu path: state 101 is prepared for the return and 29 is returned.
					setNextState(101);
					Sprite.menuOffset = Sprite.softKeyBar.getHeight();
					nextState = 29;

					hudDirty = true;

					Sprite.stopSound();
					break;
				}
				case 102:
					// State 102 animates the player; key 2097152 leaves to state 18, and key
					// 16777216 unloads, reloads the current level through handleState(100) and
					// returns 27.
					player.advance(60);

					if (Sprite.isKeyPressed(2097152)) {
						exitToMenu = true;
						messageText = null;
						messageFlags[0] = false;
						messageFlags[1] = false;
						messageFlags[2] = true;
						Sprite.menuOffset = Sprite.softKeyBar.getHeight();
						nextState = 18;
					} else if (Sprite.isKeyPressed(16777216)) {
						unloadLevel();
						messageText = null;
						messageFlags[0] = false;
						messageFlags[1] = false;
						messageFlags[2] = true;
						loadLevel(level);
						handleState(100);
						Sprite.setCurrentLevel(level);
						nextState = 27;
					}
					break;
				case 103:
					if (Sprite.isKeyPressed(16777216)
							|| Sprite.isKeyPressed(4194304)) {
						// After level 8, state 105 follows; otherwise state 103 is prepared and 44
						// returned.
						if (level == 8) {
							nextState = 105;
						} else {
							setNextState(103);
							Sprite.clearFlags(16777216);

							nextState = 44;
						}
					}
					break;
				case 105:
					if (Sprite.isKeyPressed(16777216)
							|| Sprite.isKeyPressed(4194304)) {

						exitToMenu = true;
						nextState = 18;
					}
					break;
				default:
					break;
			}

			return nextState;
		}
	}

	/**
	 * Runs Sprite.initState while currentState reads the given state, then restores the caller's
	 * state so that only the returned value switches it.
	 */
	private static void setNextState(int state) {
		int previous = Sprite.currentState;
		Sprite.currentState = state;
		Sprite.initState();
		Sprite.currentState = previous;
	}

	/**
	 * Draws ground and overlay tiles covering the rectangle from (cx, cy) to (cw, ch) in view
	 * pixels; cw and ch are right and bottom edges. Two extra columns and rows cover partly
	 * visible tiles: cameraX 40, cx 0 and cw 176 draw columns 2 to 14. In dark mode the clip keeps
	 * tiles inside the rectangle.
	 */
	private static void drawTiles(Graphics g, int cx, int cy, int cw, int ch) {
		if (darkMode) {
			g.setClip(cx, cy, cw - cx, ch - cy);
		}

		int startCol = (cameraX + cx) / 16;
		int startRow = (cameraY + cy) / 16;
		for (int x = startCol; x < startCol + (cw - cx) / 16 + 2; x++) {
			for (int y = startRow; y < startRow + (ch - cy) / 16 + 2; y++) {
				if (x < mapWidth && y < mapHeight && x >= 0 && y >= 0) {
					int column;
					if ((column = x - mapSize[1]) < 0) {
						column += mapSize[1];
					}

					if (groundTiles[y][column] >= 0) {
						tileSprites[(groundTiles[y][column] + 256) % 256]
								.draw(g, -cameraX + (x << 4), -cameraY + (y << 4) + Input.shakeOffset, groundFlags[y][column]);
					}

					if (hasOverlay && overlayTiles[y][column] >= 0) {
						tileSprites[(overlayTiles[y][column] + 256) % 256]
								.draw(g, -cameraX + (x << 4), -cameraY + (y << 4) + Input.shakeOffset, overlayFlags[y][column]);
					}
				}
			}
		}
	}

	/**
	 * Draws background objects unsorted, then objects in depth order, then particle trails on top,
	 * all shifted by the camera. In dark mode an object shows only inside a lit rectangle, except
	 * actors of kind 18 or 0; while any script is active or pending, disabled objects are drawn
	 * too.
	 */
	private static void drawActors(Graphics g) {
		g.setClip(0, 0, viewWidth, viewHeight);

		for (int index = 0; index < backgroundCount; index++) {
			backgroundObjects[index].drawAt(g, -cameraX, -cameraY);
		}

		for (int index = 0; index < objectCount; index++) {
			// drawOrder starts as the identity each frame before Input.sortByDepth reorders it.
			drawOrder[index] = index;
		}

		Input.sortByDepth(drawOrder, objectCount - 1);

		for (int index = 0; index < objectCount; index++) {
			int objectIndex = drawOrder[index];
			boolean lit = false;
			if (objectIndex < objects.length && objects[objectIndex] != null) {
				if (darkMode) {
					for (int light = 0; light < visibleLightCount; light++) {
						if (Input.isInsideRect(objects[objectIndex].x - cameraX, objects[objectIndex].y - cameraY, lightRects, light << 2)) {
							lit = true;
						}
					}
				} else {
					lit = true;
				}

				if (!activeScripts.isEmpty() || !pendingScripts.isEmpty()
						|| objects[objectIndex].enabled) {
					if (objects[objectIndex].isActor) {
						Actor actor = (Actor) objects[objectIndex];
						if ((lit || actor.kind == 18
								|| actor.kind == 0)
								&& actor.visible) {
							actor.paint(g, -cameraX, -cameraY);
						}
					} else if (lit) {
						objects[objectIndex].drawAt(g, -cameraX, -cameraY);
					}
				}
			}
		}

		for (int index = 0; index < particles.size(); index++) {
			Particle particle = (Particle) particles.elementAt(index);
			int offsetX = -cameraX;
			int offsetY = -cameraY;

			// Draws trailLength + 1 points; frames count up to a per-kind last frame of 4, 9 or
			// 14, so kind 0 with trailLength 2 uses frames 7, 8 and 9 from head to tail. Each
			// point is drawn at its stored position relative to the head.
			for (int point = 0; point < particle.trailLength + 1 << 1; point += 2) {
				if (particle.kind == 1) {
					particle.setFrame(4 - particle.trailLength + point / 2);
					particle.seekTo(particle.age % particle.getFrameCount());
				}

				if (particle.kind == 0) {
					particle.setFrame(9 - particle.trailLength + point / 2);
					particle.seekTo(particle.age % particle.getFrameCount());
				}

				if (particle.kind == 2) {
					particle.setFrame(14 - particle.trailLength + point / 2);
					particle.seekTo(particle.age % particle.getFrameCount());
				}

				particle.drawAt(g, offsetX + particle.extraData[point] - particle.extraData[0], offsetY + particle.extraData[point + 1] - particle.extraData[1]);
			}
		}
	}

	/**
	 * States 102 and 105 draw full-screen texts; other states draw the level, death effects,
	 * minimap, hit effects, flash, skill bar, HUD and boss bar in that order.
	 */
	public static void paint(Graphics g) {
		if (Sprite.currentState == 102) {
			Sprite.clearScreen(g, 0);
			if (player != null) {
				player.paint(g);
			}

			if (messageText != null && messageSubText != null) {
				Sprite.titleFont.drawString(g, messageText, Sprite.screenWidth / 2, Sprite.screenHeight / 5, 17);
				Sprite.textFont.drawString(g, messageSubText, Sprite.screenWidth / 2, (Sprite.screenHeight << 2) / 5, 17);
			}
		} else if (Sprite.currentState == 105) {
			Sprite.clearScreen(g, 0);
			Sprite.drawMessage(g, Sprite.getString(570360538));
		} else {
			// In dark mode the screen is cleared and tiles are drawn only inside the light
			// rectangle of each listed light source, at most six, each topped by lightSprite.
			if (darkMode) {
				Sprite.clearScreen(g, 0);
				lightSprite.enabled = true;
				int count = 0;

				// Draw the map only around up to six light sources
				for (int index = 0; index < lightSources.length; index++) {
					if (lightSources[index] != -1) {
						if (count < 6) {
							Input.computeLightRect(lightRect, lightSprite,
									actors[lightSources[index]].x, actors[lightSources[index]].y);
							// Input.clipRect writes into lightRects at count * 4 when it returns
							// true; drawActors tests objects against those entries.
							if (Input.clipRect(lightRect, screenRect, lightRects, count << 2)) {
								drawTiles(g, lightRect[0], lightRect[1], lightRect[2], lightRect[3]);
								lightSprite.setPosition(actors[lightSources[index]].x, actors[lightSources[index]].y);
								lightSprite.drawAt(g, -cameraX, -cameraY);
								count++;
							}
						} else {
							// Setting index past the end stops the scan once six lights are drawn.
							index = lightSources.length;
						}
					}
				}

				visibleLightCount = count;
				// The light animation restarts when it ends, so it loops.
				if (lightSprite.isFinished()) {
					lightSprite.play(0, false);
				}

				lightSprite.advance(60);
				drawActors(g);
			} else {
				drawTiles(g, 0, 0, viewWidth, viewHeight);
				drawActors(g);
				// A kind 10 boss shakes the screen in state 17 while its timer is below 1000 and
				// plays the death fade in state 7.
				if (boss != null && boss.kind == 10) {
					if (boss.state == 17 && boss.stateTimer < 1000) {
						if (!Input.shaking && Input.shakeOffset == 0) {
							Input.startShake(1);
						}
					} else if (boss.state == 7) {
						if (!Input.shaking && Input.shakeOffset == 0 && boss.stateTimer > 100) {
							Input.startShake(2);
						}

						// lerpColor on 0 and 255 touches only the low byte, giving 255 * step /
						// length: step 5 of 20 gives 63, used as the alpha of the fill.
						int alpha = lerpColor(0, 255, deathFadeStep, deathFadeLength);
						if (deathFadeStep < deathFadeLength) {
							deathFadeStep++;
						}

						fillPattern(g, (alpha << 24) + 16777215, 0, 0, Sprite.screenWidth, Sprite.screenHeight);
						Fx.clear();
						g.setColor(-1);
						// A four-frame cycle sets spark counts 5, 10, 2 and 4 and circle diameters
						// 9, 5, 3 and 7 around the boss.
						if (deathFadeStep % 4 == 1) {
							for (int spark = 0; spark < 5; spark++) {
								// Spark origins move with the fade's progress from the top-left
								// corner toward the bottom-right.
								Fx.spawnParticle(deathFadeStep * Sprite.screenWidth / deathFadeLength, deathFadeStep * Sprite.screenHeight / deathFadeLength, 2, 4);
							}

							g.fillArc(boss.x - cameraX - 4, boss.y - cameraY - 4 + Input.shakeOffset, 9, 9, 0, 360);
						} else if (deathFadeStep % 4 == 2) {
							for (int spark = 0; spark < 10; spark++) {
								Fx.spawnParticle(deathFadeStep * Sprite.screenWidth / deathFadeLength, deathFadeStep * Sprite.screenHeight / deathFadeLength, 2, 4);
							}

							g.fillArc(boss.x - cameraX - 2, boss.y - cameraY - 2 + Input.shakeOffset, 5, 5, 0, 360);
						} else if (deathFadeStep % 4 == 3) {
							for (int spark = 0; spark < 2; spark++) {
								Fx.spawnParticle(deathFadeStep * Sprite.screenWidth / deathFadeLength, deathFadeStep * Sprite.screenHeight / deathFadeLength, 2, 4);
							}

							g.fillArc(boss.x - cameraX - 1, boss.y - cameraY - 1 + Input.shakeOffset, 3, 3, 0, 360);
						} else {
							for (int spark = 0; spark < 4; spark++) {
								Fx.spawnParticle(deathFadeStep * Sprite.screenWidth / deathFadeLength, deathFadeStep * Sprite.screenHeight / deathFadeLength, 2, 4);
							}

							g.fillArc(boss.x - cameraX - 3, boss.y - cameraY - 3 + Input.shakeOffset, 7, 7, 0, 360);
						}

						Fx.drawParticles(g, boss.x - cameraX, boss.y - cameraY + Input.shakeOffset);
						// A full-screen fill in the current colour flashes on steps 1, 6 and 11.
						if (deathFadeStep % 5 == 1 && deathFadeStep < 15) {
							g.fillRect(0, 0, Sprite.screenWidth, Sprite.screenHeight);
						}
					}
				}

				// The player's states 31 and 32 run the same shake and fade sequence, centered on
				// specialX, specialY.
				if (player.state == 31) {
					if (!Input.shaking && Input.shakeOffset == 0) {
						Input.startShake(1);
					}
				} else if (player.state == 32) {
					if (!Input.shaking && Input.shakeOffset == 0 && player.stateTimer > 100) {
						Input.startShake(2);
					}

					int alpha = lerpColor(0, 255, deathFadeStep, deathFadeLength);
					if (deathFadeStep < deathFadeLength) {
						deathFadeStep++;
					}

					fillPattern(g, (alpha << 24) + 16777215, 0, 0, Sprite.screenWidth, Sprite.screenHeight);
					Fx.clear();
					g.setColor(-1);
					if (deathFadeStep % 4 == 1) {
						for (int spark = 0; spark < 5; spark++) {
							Fx.spawnParticle(deathFadeStep * Sprite.screenWidth / deathFadeLength, deathFadeStep * Sprite.screenHeight / deathFadeLength, 2, 4);
						}

						g.fillArc(player.specialX - cameraX - 4, player.specialY - cameraY - 4 + Input.shakeOffset, 9, 9, 0, 360);
					} else if (deathFadeStep % 4 == 2) {
						for (int spark = 0; spark < 10; spark++) {
							Fx.spawnParticle(deathFadeStep * Sprite.screenWidth / deathFadeLength, deathFadeStep * Sprite.screenHeight / deathFadeLength, 2, 4);
						}

						g.fillArc(player.specialX - cameraX - 2, player.specialY - cameraY - 2 + Input.shakeOffset, 5, 5, 0, 360);
					} else if (deathFadeStep % 4 == 3) {
						for (int spark = 0; spark < 2; spark++) {
							Fx.spawnParticle(deathFadeStep * Sprite.screenWidth / deathFadeLength, deathFadeStep * Sprite.screenHeight / deathFadeLength, 2, 4);
						}

						g.fillArc(player.specialX - cameraX - 1, player.specialY - cameraY - 1 + Input.shakeOffset, 3, 3, 0, 360);
					} else {
						for (int spark = 0; spark < 4; spark++) {
							Fx.spawnParticle(deathFadeStep * Sprite.screenWidth / deathFadeLength, deathFadeStep * Sprite.screenHeight / deathFadeLength, 2, 4);
						}

						g.fillArc(player.specialX - cameraX - 3, player.specialY - cameraY - 3 + Input.shakeOffset, 7, 7, 0, 360);
					}

					Fx.drawParticles(g, player.specialX - cameraX, player.specialY - cameraY + Input.shakeOffset);
					if (deathFadeStep % 5 == 1 && deathFadeStep < 15) {
						g.fillRect(0, 0, Sprite.screenWidth, Sprite.screenHeight);
					}
				}

				// Minimap in the top right corner
				if (showMinimap) {
					// The minimap is a 48-by-48 box at (123, 5) centered on the player; one
					// minimap pixel covers scale world pixels, and isWalkable is asked at the
					// matching collision resolution.
					int scale = 8;
					if (minimapCoarse) {
						scale = 16;
					}

					fillPattern(g, -2011861166, 123, 5, 48, 48);
					g.setColor(0);
					g.drawRect(123, 5, 48, 48);
					g.setColor(5592405);
					g.drawRect(122, 4, 50, 50);
					int centerX = player.x / scale;
					int centerY = player.y / scale;
					g.setColor(0);
					int left = centerX - 24;
					int top = centerY - 24;

					for (int row = 0; row <= 48; row++) {
						if (top + row >= 0 && top + row <= mapHeight * (16 / scale)) {
							for (int col = 0; col <= 48; col++) {
								if (left + col >= 0 && left + col <= mapWidth * (16 / scale)) {
									// Blocked cells are drawn only where they border a walkable
									// cell or the map edge, giving an outline; walkable cells are
									// filled.
									if (!isWalkable(true, left + col, top + row, scale)) {
										boolean edge = false;
										if (top + row + 1 >= 0 && top + row + 1 <= mapHeight * (16 / scale)
												&& top + row - 1 >= 0 && top + row - 1 <= mapHeight * (16 / scale)
												&& left + col + 1 >= 0 && left + col + 1 <= mapWidth * (16 / scale)
												&& left + col - 1 >= 0 && left + col - 1 <= mapWidth * (16 / scale)) {
											if (isWalkable(true, left + col + 1, top + row, scale)
													|| isWalkable(true, left + col - 1, top + row, scale)
													|| isWalkable(true, left + col, top + row + 1, scale)
													|| isWalkable(true, left + col, top + row - 1, scale)) {
												edge = true;
											}
										} else {
											edge = true;
										}

										if (edge) {
											g.setColor(-8758502);
											g.drawLine(col + 123, row + 5, col + 123, row + 5);
										}
									} else if (isWalkable(true, left + col, top + row, scale)) {
										g.setColor(-4210753);
										g.drawLine(col + 123, row + 5, col + 123, row + 5);
									}
								}
							}
						}
					}

					// Living, visible, active enemies inside the window are drawn as 2-by-2 dots;
					// the player is the fixed square at the centre.
					for (int index = 0; index < objectCount; index++) {
						int objectIndex = drawOrder[index];
						Actor actor;
						if ((!activeScripts.isEmpty() || objects[objectIndex].enabled) && objects[objectIndex].isActor
								&& (actor = (Actor) objects[objectIndex]).visible && actor.health > 0
								&& Actor.isEnemyType(actor.kind) && actor.active && actor.state >= 0) {
							int dotX = actor.x / scale;
							int dotY = actor.y / scale;
							if (dotX >= left && dotY >= top && dotX <= left + 48 && dotY <= top + 48) {
								g.setColor(16711680);
								g.fillRect(dotX + 123 - left, dotY + 5 - top, 2, 2);
							}
						}
					}

					g.setColor(65280);
					g.fillRect(146, 28, 3, 3);
				}
			}

			if (hitEffects != null) {
				int effectCount = hitEffects.size();

				for (int index = 0; index < effectCount; index++) {
					Companion effect = (Companion) hitEffects.elementAt(index);
					effect.paint(g);
				}
			}

			// flashTimer grows by 20 + flashTimer / 3 per frame, so the rings speed up: 0, 20, 46,
			// 81. The flash ends once flashTimer >> flashSteps reaches flashRange.
			if (flashActive) {
				Sprite.resetClip(g);
				if ((flashTimer += 20 + flashTimer / 3) >> flashSteps >= flashRange) {
					flashColor = flashColorStart;
					flashTimer = 0;
					flashActive = false;
				}

				// Ring i has radius flashTimer >> i and is drawn as an ellipse half as tall as
				// wide, coloured by how far its half radius has gone toward flashRange.
				for (int ring = 0; ring < flashSteps; ring++) {
					int radius;
					if ((radius = flashTimer >> ring) <= flashRange) {
						int halfRadius = radius >> 1;
						flashColor = lerpColor(flashColorStart, flashColorEnd, halfRadius, flashRange);
						g.setColor(flashColor);
						g.drawArc(flashCenterX - halfRadius, flashCenterY - (halfRadius >> 1), halfRadius << 1, halfRadius, 0, 360);
					}
				}
			}

			// Skill bar with cooldown overlay
			for (int slot = 0; slot < skillSlotCount; slot++) {
				int slotX = skillBarX + (skillIconWidth + 2) * slot;
				int icon;
				// Slots 0 to 2 have three icons each, one per level: slot 1 at level 2 uses icon 1
				// * 3 + 2 - 1 = 4; slot 3 uses icon 9.
				if (slot < 3) {
					icon = slot * 3 + hudPanel.getLevel((byte) skillIds[slot]) - 1;
				} else {
					icon = slot * 3;
				}

				skillIcons[icon].draw(g, slotX, skillBarY);
				if (!player.canUseSkill(skillIds[slot])) {
					int innerX = slotX + 2;
					int innerY = skillBarY + 2;
					skillBackground.draw(g, innerX, innerY);
					// The cooldown pie sweeps -cooldown * 360 / total degrees. Its circle is 1414
					// / 1000 times the icon side so that, clipped to the icon, it covers the
					// corners: a 20-pixel inner square gets a 28-pixel arc offset by 4.
					int sweep = -player.cooldowns[skillIds[slot]] * 360 / player.skillCooldown(skillIds[slot]);
					int startAngle = -sweep - 270;
					int iconSize = skillIconWidth - 4;
					int arcSize = iconSize * 1414 / 1000;
					int arcX = innerX - (arcSize - iconSize) / 2;
					int arcY = innerY - (arcSize - iconSize) / 2;
					Sprite.saveClip(g);
					g.setClip(innerX, innerY, iconSize, iconSize);
					g.setColor(0);
					g.fillArc(arcX, arcY, arcSize, arcSize, startAngle, sweep);
					Sprite.restoreClip(g);
					skillFrame.draw(g, slotX, skillBarY);
				}

				if (skillIds[slot] == player.selectedSkill) {
					skillSelection.draw(g, slotX - 1, skillBarY - 1);
				}
			}

			if (hudDirty) {
				hudDirty = false;
				Sprite.resetClip(g);
				hudFrame.draw(g, 0, 0);
				g.setColor(16777215);
				if (player != null) {
					g.setColor(16711680);
					// Bars are 64 pixels wide at x 34; the black fill covers the empty part from
					// 34 + value * 64 / max, so health 150 of 200 keeps 48 pixels and blacks out
					// 16. While lastHealth is non-zero the bar shows it and moves 10 per frame
					// toward health, becoming 0 once it passes.
					if (player.lastHealth != 0) {
						g.setColor(0);
						if (player.lastHealth > 0) {
							healthBar.draw(g, 34, 12);
							g.fillRect(34 + (player.lastHealth << 6) / player.maxHealth, 12, 64 - (player.lastHealth << 6) / player.maxHealth, 3);
						} else {
							g.fillRect(34, 12, 64, 3);
						}

						if (player.lastHealth > player.health) {
							player.lastHealth -= 10;
							if (player.lastHealth < player.health) {
								player.lastHealth = 0;
							}
						} else {
							player.lastHealth += 10;
							if (player.lastHealth > player.health) {
								player.lastHealth = 0;
							}
						}
					} else {
						g.setColor(0);
						if (player.health > 0) {
							healthBar.draw(g, 34, 12);
							g.fillRect(34 + (player.health << 6) / player.maxHealth, 12, 64 - (player.health << 6) / player.maxHealth, 3);
						} else {
							g.fillRect(34, 12, 64, 3);
						}
					}

					Sprite.textFont.drawText(g, Integer.toString(player.coins));
					g.setColor(16711680);
					// Mana works the same way with reserveCount, stepping by 6.
					if (player.reserveCount != 0) {
						g.setColor(0);
						if (player.reserveCount > 0) {
							manaBar.draw(g, 34, 18);
							g.fillRect(34 + (player.reserveCount << 6) / player.maxMp, 18, 64 - (player.reserveCount << 6) / player.maxMp, 3);
						} else {
							g.fillRect(34, 18, 64, 3);
						}

						if (player.reserveCount > player.mp) {
							player.reserveCount -= 6;
							if (player.reserveCount < player.mp) {
								player.reserveCount = 0;
							}
						} else {
							player.reserveCount += 6;
							if (player.reserveCount > player.mp) {
								player.reserveCount = 0;
							}
						}
					} else {
						g.setColor(0);
						if (player.mp > 0) {
							manaBar.draw(g, 34, 18);
							g.fillRect(34 + (player.mp << 6) / player.maxMp, 18, 64 - (player.mp << 6) / player.maxMp, 3);
						} else {
							g.fillRect(34, 18, 64, 3);
						}
					}

					hudDirty = true;
				}

				if (letterboxActive) {
					if (letterboxSize > 0) {
						int barHeight = letterboxSize >> 8;
						g.setColor(0);
						g.fillRect(0, 0, Sprite.screenWidth, barHeight);
						g.fillRect(0, Sprite.screenHeight - barHeight, Sprite.screenWidth, barHeight);
					}
				}
			}

			// The boss bar sits above the skill bar and crops the fill to health * width /
			// maxHealth: 300 of 600 on an 80-pixel bar shows 40.
			if (boss != null && (boss.kind == 10 || boss.kind == 25) && boss.health > 0 && boss.state != -1) {
				int barX = (Sprite.screenWidth - bossBarWidth) / 2;
				int barY = skillBarY - bossBarHeight - 5;
				bossBarFrame.draw(g, barX, barY);
				bossBarFill.drawRegion(g, 0, boss.health * bossBarWidth / boss.maxHealth, bossBarHeight, barX, barY, 20);
			}
		}
	}

	public static void drawBossBarFrame(Graphics g, int x, int y) {
		bossBarFrame.drawFrame(g, x, y, 6, 0);
	}

	public static void drawBossBarFill(Graphics g, int x, int y, int w, int h) {
		bossBarFill.drawRegion(g, 0, x, y, w, h, 6);
	}

	/**
	 * Moves cameraY toward target one pixel at a time, at most cameraSpeed pixels per call, and
	 * returns true once it reaches the target. From 10 toward 3 at speed 4 it stops at 6 and
	 * returns false, then reaches 3 on the next call.
	 */
	private static boolean moveTowardY(int target) {
		if (cameraY == target) {
			return true;
		} else {
			int step = 0;
			if (cameraY > target) {
				while (step < cameraSpeed) {
					++step;
					--cameraY;
					if (cameraY <= target) {
						return true;
					}
				}
			} else if (cameraY < target) {
				while (step < cameraSpeed) {
					++step;
					++cameraY;
					if (cameraY >= target) {
						return true;
					}
				}
			}

			return false;
		}
	}

	/**
	 * Same stepping as moveTowardY on the x axis.
	 */
	private static boolean moveTowardX(int target) {
		if (cameraX == target) {
			return true;
		} else {
			int step = 0;
			if (cameraX > target) {
				while (step < cameraSpeed) {
					++step;
					--cameraX;
					if (cameraX <= target) {
						return true;
					}
				}
			} else if (cameraX < target) {
				while (step < cameraSpeed) {
					++step;
					++cameraX;
					if (cameraX >= target) {
						return true;
					}
				}
			}

			return false;
		}
	}

	/**
	 * Shortcut for isWalkableEx with ignoreUnknown false.
	 */
	public static boolean isWalkable(boolean inCells, int cellX, int cellY, int cellSize) {
		return isWalkableEx(inCells, cellX, cellY, cellSize, false);
	}

	// Collision values: 1 blocks, 0 blocks unless ignoreUnknown is set
	public static boolean isWalkableEx(boolean inCells, int cellX, int cellY, int cellSize, boolean ignoreUnknown) {
		// With cellSize 16 a map cell passes only if all four 8-pixel collision cells under it
		// pass; with 8 one collision cell is tested; other sizes return true. Pixel input is
		// divided first, so pixel (40, 20) at size 16 is cell (2, 1), checking collision rows 2 to
		// 3 and columns 4 to 5. Cells outside the map are not walkable.
		byte value;
		if (cellSize == 16) {
			if (inCells) {
				if (cellX >= 0 && cellX < mapWidth && cellY >= 0 && cellY < mapHeight) {
					for (int dx = 0; dx < 2; dx++) {
						for (int dy = 0; dy < 2; dy++) {
							if ((value = collisionMap[(cellY << 1) + dy][(cellX << 1) + dx]) == 1) {
								return false;
							}

							if (value == 0 && !ignoreUnknown) {
								return false;
							}
						}
					}

					return true;
				}

				return false;
			}

			return isWalkableEx(true, cellX / 16, cellY / 16, 16, ignoreUnknown);
		}

		if (cellSize == 8) {
			if (inCells) {
				if (cellX >= 0 && cellX < mapWidth << 1 && cellY >= 0 && cellY < mapHeight << 1) {
					if ((value = collisionMap[cellY][cellX]) == 1) {
						return false;
					}

					if (value == 0 && !ignoreUnknown) {
						return false;
					}

					return true;
				}

				return false;
			}

			return isWalkableEx(true, cellX / 8, cellY / 8, 8, ignoreUnknown);
		}

		return true;
	}

	/**
	 * Tests whether an 8-pixel collision cell holds exactly tile; pixel input is divided by 8 and
	 * cells outside the grid give false.
	 */
	public static boolean hasTile(boolean inCells, int cellX, int cellY, int tile) {
		if (inCells) {
			if (cellX >= 0 && cellX < mapWidth << 1 && cellY >= 0
					&& cellY < mapHeight << 1) {
				return collisionMap[cellY][cellX] == tile;
			}

			return false;
		}

		return hasTile(true, cellX / 8,
				cellY / 8, tile);
	}

	/**
	 * Takes collision cell coordinates with no range check; a value of 0x31 has high nibble 3 and
	 * counts as solid.
	 */
	public static boolean isSolid(int x, int y){
		return collisionMap[y][x] >> 4 == 3;
	}

	/**
	 * Converts pixels to 8-pixel collision cells; toCellY does the same for y.
	 */
	public static int toCellX(int x) {
		return x / 8;
	}

	public static int toCellY(int y) {
		return y / 8;
	}

	/**
	 * Removes act from the live prefix of objects by identity, shifting later entries down one to
	 * keep the prefix contiguous and in order; null or an actor not found changes nothing. actors
	 * and the other lists are untouched.
	 */
	static void removeActor(Actor act) {
		if(act==null) return;
		for (int i = 0; i < objectCount; i++){
			if(act == objects[i]){
				objects[i] = null;

				if(i < (objects.length - 1)){
					while( i < (objectCount - 1) ){
						objects[i] = objects[i + 1];
						i++;
					}
				}

				objectCount--;
				break;
			}
		}
	}

	/**
	 * Unless cheat mode 3 is on, puts the player in state 9, places it at the screen centre with
	 * the camera at the origin, enters respawn mode and empties the script and spawned-actor
	 * lists.
	 */
	public static void restartHero() {
		if (Input.getCheatMode() != 3) {
			if (player != null) {
				player.state = 9;
				heroRestarted = true;
				cameraX = 0;
				cameraY = 0;
				player.setPosition(Sprite.screenWidth >> 1, Sprite.screenHeight >> 1);
				cameraOffsetX = 0;
				cameraOffsetY = 0;
				respawnMode = true;
				player.active = true;
			}

			clearLists();
		}
	}

	// Fires a free projectile from the pool
	public static void fireProjectile(Actor source, Actor target) {
		// The first disabled pool entry is fired, and when all ten are busy nothing happens.
		// Velocity is speed times the fixed-point sine and cosine of aimAngle, shifted right by 8.
		for (int index = 0; index < projectilePool.size(); ++index) {
			Actor projectile;
			if (!(projectile = (Actor) projectilePool.elementAt(index)).enabled) {
				projectile.setPosition(source.x + source.attackX, source.y + source.attackY);
				projectile.homeX = source.worldX;
				projectile.homeY = source.worldY;
				projectile.wanderRange = 102400;
				projectile.owner = target;
				projectile.extraData = new int[1];
				projectile.extraData[0] = 0;
				projectile.shotAnimation = new int[1];
				int mirror = 0;
				projectile.minDamage = source.minDamage;
				projectile.maxDamage = source.maxDamage;
				projectile.speed = 1066;
				projectile.moveSpeed = 1066;
				projectile.stateTimer = 65535;
				projectile.attackType = 0;
				// Kinds 4 and 10 pick an animation from Input.angleSector: sectors below 12 count
				// down from 12 and are mirrored, the rest count up, so sectors 9 and 15 both give
				// base + 3, the first one mirrored.
				if (source.kind == 5) {
					projectile.shotAnimation[0] = 1;
					projectile.spareQ = 5;
				} else if (source.kind == 4) {
					int directionIndex = Input.angleSector(source.aimAngle);
					playSound(0);
					int animation;
					if (directionIndex < 12) {
						animation = 12 - directionIndex + 5;
						mirror = 2;
					} else {
						animation = directionIndex - 12 + 5;
					}

					projectile.shotAnimation[0] = animation;
					projectile.spareQ = 7;
				} else if (source.kind == 10) {
					int directionIndex = Input.angleSector(source.aimAngle);
					projectile.minDamage = 30;
					projectile.maxDamage = 50;
					int animation;
					if (directionIndex < 12) {
						animation = 12 - directionIndex + 18;
						mirror = 2;
					} else {
						animation = directionIndex - 12 + 18;
					}

					projectile.shotAnimation[0] = animation;
					projectile.spareQ = 8;
				} else if (source.kind == 9) {
					// Kind 9 fires a slower shot with attack type 2 and a state timer of 3000.
					projectile.shotAnimation[0] = 31;
					projectile.speed = 666;
					projectile.moveSpeed = 666;
					projectile.attackType = 2;
					projectile.spareP = 1;
					projectile.extraData[0] = 1;
					projectile.stateTimer = 3000;
					projectile.spareQ = 2;
				} else {
					projectile.shotAnimation[0] = 0;
				}

				projectile.state = 0;
				projectile.enabled = true;
				projectile.visible = true;
				projectile.isActor = true;
				projectile.active = true;

				projectile.setAnim(projectile.shotAnimation[0], true, true, mirror);
				projectile.velY = projectile.speed * Sprite.sinFixed(source.aimAngle) >> 8;

				projectile.velX = projectile.speed * Sprite.cosFixed(source.aimAngle) >> 8;

				projectile.setState(2);
				return;
			}
		}
	}

	/**
	 * Fills a rectangle with one ARGB colour so its alpha blends with what is below; the buffer
	 * grows to the widest fill asked for and is kept.
	 */
	public static void fillPattern(Graphics g, int color, int x, int y, int w, int h) {
		if (patternBuffer == null) {
			patternBuffer = new int[w];
		}

		if (patternBuffer.length < w) {
			patternBuffer = new int[w];
		}

		for (int index = 0; index < w; ++index) {
			patternBuffer[index] = color;
		}

		// Scan length 0 repeats the same row for every line
		g.drawRGB(patternBuffer, 0, 0, x, y, w, h, true);
	}

	/**
	 * Blends two RGB colours channel by channel with integer division: from 0 to 255 at step 5 of
	 * 20 gives 63. Steps at or below 0 return start and at or above steps return end, so a steps
	 * value of 0 never divides.
	 */
	private static int lerpColor(int start, int end, int step, int steps) {
		if (step <= 0) {
			return start;
		} else if (step >= steps) {
			return end;
		} else {
			int startR = start >> 16 & 255;
			int startG = start >> 8 & 255;
			int startB = start & 255;
			return ((end >> 16 & 255) - startR) * step / steps + startR << 16 | ((end >> 8 & 255) - startG) * step / steps + startG << 8 | ((end & 255) - startB) * step / steps + startB;
		}
	}

	/**
	 * Adds one particle carrying amount, heading in a random direction at a third of speed 1066
	 * and waiting 200 before homing on target; amounts of 0 or less add nothing.
	 */
	private static void spawnParticles(Actor source, Actor target, int amount, int kind, int trailLength, int x, int y) {
		if (amount <= 0) {
			return;
		}

		Particle particle = new Particle(4);
		particles.addElement(particle);
		particle.setPosition(x, y);
		particle.angle = Sprite.randomRange(0, 360);
		particle.speed = 1066;
		particle.velY = particle.speed / 3 * Sprite.sinFixed(particle.angle) >> 8;
		particle.velX = particle.speed / 3 * Sprite.cosFixed(particle.angle) >> 8;
		particle.delay = 200;
		particle.target = target;
		particle.phase = 0;
		particle.enabled = true;
		particle.isActor = false;
		particle.active = true;
		particle.kind = kind;
		particle.amount = amount;
		particle.trailLength = trailLength;
	}

	// Spawns coin, mana and health particles flying to the target
	public static void dropRewards(Actor source, Actor target, int coins, int health, int mana, int x, int y) {
		// Trail length grows with the amount: coins in steps of 50, health and mana in steps of 2,
		// up to 4. For example 120 coins give trail 2 and 5 mana also give trail 2.
		int coinTrail;
		if (coins <= 50) {
			coinTrail = 0;
		} else if (coins <= 100) {
			coinTrail = 1;
		} else if (coins <= 150) {
			coinTrail = 2;
		} else if (coins <= 200) {
			coinTrail = 3;
		} else {
			coinTrail = 4;
		}

		spawnParticles(source, target, coins, 0, coinTrail, x, y);
		int manaTrail;
		if (mana <= 2) {
			manaTrail = 0;
		} else if (mana <= 4) {
			manaTrail = 1;
		} else if (mana <= 6) {
			manaTrail = 2;
		} else if (mana <= 8) {
			manaTrail = 3;
		} else {
			manaTrail = 4;
		}

		spawnParticles(source, target, mana, 2, manaTrail, x, y);
		int healthTrail;
		if (health <= 2) {
			healthTrail = 0;
		} else if (health <= 4) {
			healthTrail = 1;
		} else if (health <= 6) {
			healthTrail = 2;
		} else if (health <= 8) {
			healthTrail = 3;
		} else {
			healthTrail = 4;
		}

		spawnParticles(source, target, health, 1, healthTrail, x, y);
	}

	/**
	 * Reads record 1, 1. Byte 0 holds the level; the short layout has coins at 1 and six item
	 * triples (level, amount high, amount low) from 9. With saveFullState, coins sit at 5 and
	 * items at 27, followed from 45 by x, y, enemy count, dark mode, one byte per actor slot from
	 * 1 and one per trigger, so the two layouts do not overlap.
	 */
	private static void loadSave() {
		byte[] data;
		if ((data = Sprite.loadRecord(1, 1)) != null) {
			int offset = 1;
			if (saveFullState) {
				offset += 4;
			}

			player.coins = Sprite.readInt(data, offset);
			offset += 4;
			// Both layouts reach their item block here: 9 for the short one, and 27 after the 18
			// added below for the full one.
			if (offset == 5) {
				offset = 9;
			}

			if (saveFullState) {
				offset += 18;
			}

			for (byte item = 0; item < 6; item++) {
				hudPanel.setLevel(item, data[offset++]);
				hudPanel.setAmount(item, Sprite.readShort(data, offset));
				offset += 2;
			}

			if (offset == 27) {
				offset = 45;
			}

			if (saveFullState) {
				player.x = Sprite.readInt(data, offset);
				offset += 4;
				player.y = Sprite.readInt(data, offset);
				player.setPos(player.x, player.y);
				offset += 4;
				enemyCount = Sprite.readShort(data, offset);
				offset += 2;
				darkMode = data[offset++] == 1;

				for (int index = 1; index < actors.length; index++) {
					// Actor byte 1 puts the actor in state 14 and 2 also marks it removed; the
					// same level must be loaded so the slots line up.
					if (data[offset] == 1) {
						actors[index].setState(14);
					} else if (data[offset] == 2) {
						actors[index].removed = true;
						actors[index].setState(14);
					}

					offset++;
				}

				for (int index = 0; index < triggerCount; index++) {
					triggerStates[index] = data[offset++];
				}
			}
		}
	}

	/**
	 * Writes the layout loadSave reads into record 1, 1, creating the store first if needed, and
	 * stores in record 1, 2 whether the full-state block is present. Bytes of the other layout
	 * keep their old values.
	 */
	public static void saveGame() {
		if (!Sprite.recordStoreExists(0)) {
			Sprite.createRecordStore();
		}

		byte[] data;
		if ((data = Sprite.loadRecord(1, 1)) == null) {
			// A new record is 512 zero bytes with each short-layout item level set to 1.
			data = new byte[512];

			for (int index = 0; index < 512; index++) {
				data[index] = 0;
			}

			for (int index = 0; index < 6; index++) {
				data[9 + index * 3] = 1;
			}
		}

		int offset = 0;
		offset++;
		data[0] = (byte) level;
		if (saveFullState) {
			offset += 4;
		}

		Sprite.writeInt(data, offset, player.coins);
		offset += 4;
		if (offset == 5) {
			offset = 9;
		}

		if (saveFullState) {
			offset += 18;
		}

		for (byte item = 0; item < 6; item++) {
			data[offset++] = hudPanel.getLevel(item);
			data[offset++] = (byte) (hudPanel.getAmount(item) >> 8);
			data[offset++] = (byte) hudPanel.getAmount(item);
		}

		if (offset == 27) {
			offset = 45;
		}

		if (saveFullState) {
			Sprite.writeInt(data, offset, player.x);
			offset += 4;
			Sprite.writeInt(data, offset, player.y);
			offset += 4;
			data[offset++] = (byte) (enemyCount >> 8);
			data[offset++] = (byte) enemyCount;
			data[offset++] = darkMode ? (byte) 1 : (byte) 0;

			for (int index = 1; index < actors.length; index++) {
				if (actors[index] != null) {
					// Actor byte is 2 for sequenceSet 8 in state 13, 1 for state 13 or for removed
					// in state 14, else 0; loadSave maps 1 and 2 back to state 14.
					if (actors[index].sequenceSet == 8 && actors[index].state == 13) {
						data[offset++] = 2;
					} else if (actors[index].removed && actors[index].state == 14 || actors[index].state == 13) {
						data[offset++] = 1;
					} else {
						data[offset++] = 0;
					}
				} else {
					data[offset++] = 0;
				}
			}

			for (int index = 0; index < triggerCount; index++) {
				data[offset++] = (byte) triggerStates[index];
			}
		}

		Sprite.saveRecord(1, 1, data);
		Sprite.saveRecord(1, 2, new byte[] {(byte) (saveFullState ? 1 : 0)});
	}

	/**
	 * Does nothing until loadLevel has allocated both arrays.
	 */
	public static void resetStats() {
		if (itemCounts != null && itemLevels != null) {
			for (byte item = 0; item < 6; item++) {
				itemCounts[item] = 0;
				itemLevels[item] = 1;
			}
		}
	}

	/**
	 * Advances the level, wrapping 8 back to 1, records maxLevel and saves in the short layout
	 * before unloadLevel, since saveGame reads player and hudPanel.
	 */
	public static void nextLevel() {
		if (++level > 8) {
			level = 1;
		}

		Sprite.setCurrentLevel(level);
		if (maxLevel < level - 1) {
			maxLevel = level - 1;
		}

		saveFullState = false;
		saveGame();
		unloadLevel();
	}

	// Creates an actor from the template read from the map file
	public static Actor spawnActor(int templateIndex, int x, int y, int id) {
		// Returns null when the slot has no template; otherwise loads the template's resources,
		// builds and initializes the actor at (x, y) and appends it to objects in one of the spare
		// slots. It is not added to actors.
		if (actorTemplates[templateIndex] != null && actorTemplates[templateIndex].length != 0) {
			Actor actor;
			Sprite.loadResources(actorTemplates[templateIndex][0], actorTemplates[templateIndex][1]);
			(actor = new Actor(actorTemplates[templateIndex][0], actorTemplates[templateIndex][1])).setPosition(x, y);
			initActor(actor, actorTemplates[templateIndex]);
			actor.active = true;
			actor.eventId = id;
			objects[objectCount++] = actor;
			return actor;
		}

		return null;
	}

	// Sets an actor's values from the template read from the map file
	private static void initActor(Actor actor, short[] values) {
		// values[0] and values[1] are type and variant, so stats start at index 2. Ranges are
		// pixels with 8 fractional bits, and speeds are percentages of 16 pixels: 50 gives (50 <<
		// 12) / 100 = 2048, that is 8 pixels.
		actor.homeX = actor.worldX;
		actor.homeY = actor.worldY;
		actor.spareP = values[2];
		actor.aggroRange = values[3] << 8;
		actor.attackType = values[4];
		actor.stunTimer = values[6];
		actor.maxDamage = values[7];
		actor.minDamage = values[8];
		actor.nearRange = (values[9] << 8 << 4) / 100;
		actor.farRange = (values[10] << 8 << 4) / 100;
		actor.chanceHigh = values[11];
		actor.rewardCoins = values[12];
		actor.rewardHealth = values[13];
		actor.rewardMana = values[14];
		actor.behavior = values[15];
		actor.tierStart = values[16];
		actor.chanceLow = values[17];
		actor.tierMid = values[19];
		actor.tierEnd = values[20];
		actor.tierMax = values[21];
		actor.tierFar = values[22];
		actor.spareM = values[23];
		actor.spareQ = values[24];
		actor.health = values[25];
		actor.sparkFlags = values[26];
		actor.active = values[27] == 1;
		actor.moveSpeed = (values[28] << 4 << 8) / 100;
		actor.speed = (values[29] << 4 << 8) / 100;
		actor.wanderRange = values[30] << 8;
		actor.leashRange = values[31] << 8;
		actor.bonus = values[32];
		actor.state = values[33];
		// Phase durations are stored as cumulative times
		actor.tierMid += actor.tierStart;
		// A start of 100 and a mid of 200 make tierMid 300; tierMax is added last, after tierFar.
		actor.tierEnd += actor.tierMid;
		actor.tierFar += actor.tierEnd;
		actor.tierMax += actor.tierFar;
		actor.maxHealth = actor.health;
		// Zero damage on both ends falls back to a range of 50 to 100.
		if (actor.minDamage == actor.maxDamage && actor.minDamage == 0) {
			actor.minDamage = 50;
			actor.maxDamage = 100;
		}

		actor.setState(actor.state);
		actor.velX = 0;
		actor.velY = 0;
		actor.enabled = true;
		actor.meleeRange = actor.farRange;
		// bonus is taken from values[5] here, replacing the earlier values[32].
		actor.bonus = values[5];
		actor.lockTileX = -1;
		// Kind 17 gets fixed timings and one link id 0; kind 25 without a positive bonus gets
		// 2000, also used as its cooldown.
		if (actor.kind == 17) {
			actor.bonus = 3000;
			actor.stunTimer = 3500;
			actor.flightTime = 600;
			actor.phase = 1000;
			actor.linkIds = new int[1];
			actor.linkIds[0] = 0;
		} else if (actor.kind == 25 && actor.bonus <= 0) {
			actor.bonus = 2000;
			actor.cooldown = actor.bonus;
		}

		if (Actor.isEnemyType(actor.kind)) {
			actor.scaleStats();
		}
	}

	/**
	 * Reads the level's script file: a count byte, then per script an id short, a repeat flag, a
	 * count byte of linked ids and their shorts, and a step count byte with each step as a length
	 * byte and its bytes. An index past the table returns early and keeps the previous arrays;
	 * errors are printed.
	 */
	private static void loadScripts(int index) {
		try {
			int[] ids = Sprite.getIntArray(624165554);
			if (index >= ids.length) {
				return;
			}

			DataInputStream stream = new DataInputStream(Sprite.openStream(ids[index]));
			int count;
			scriptData = new byte[count = stream.read()][][];
			scriptNext = new int[count][];
			scriptIds = new int[count];
			scriptRepeats = new boolean[count];

			for (int script = 0; script < count; script++) {
				scriptIds[script] = stream.readShort();
				scriptRepeats[script] = stream.readBoolean();
				int nextCount = stream.read();
				scriptNext[script] = new int[nextCount];

				for (int next = 0; next < nextCount; next++) {
					scriptNext[script][next] = stream.readShort();
				}

				int stepCount = stream.read();
				scriptData[script] = new byte[stepCount][];

				for (int step = 0; step < stepCount; step++) {
					int length = stream.read();
					scriptData[script][step] = new byte[length];
					stream.readFully(scriptData[script][step]);
				}
			}

			stream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Trigger -1 starts a script from code or another script without checking trigger state; a map
	 * trigger starts its script only while its state is 0 and is then marked 1. An unknown id does
	 * nothing.
	 */
	public static void triggerScript(int scriptId, int trigger) {
		if (trigger == -1) {
			int scriptIndex;
			if ((scriptIndex = findScript(scriptId)) != -1) {
				Script script;
				(script = new Script(scriptData[scriptIndex][0], 0, trigger)).steps = scriptData[scriptIndex];
				script.scriptIndex = (byte) scriptIndex;
				queueScript(script);
			}

			return;
		}

		int scriptIndex;
		if (triggerStates[trigger] == 0 && (scriptIndex = findScript(scriptId)) != -1) {
			Script script;
			(script = new Script(scriptData[scriptIndex][0], 0, trigger)).steps = scriptData[scriptIndex];
			script.scriptIndex = (byte) scriptIndex;
			queueScript(script);
			triggerStates[script.triggerIndex] = 1;
		}
	}

	/**
	 * Linear search; the first matching id wins and -1 means none.
	 */
	private static int findScript(int scriptId) {
		for (int index = 0; index < scriptIds.length; index++) {
			if (scriptIds[index] == scriptId) {
				return index;
			}
		}

		return -1;
	}

	/**
	 * A step whose status is already 1 finishes at once and chains to the next; status 2 also runs
	 * at once but stays in activeScripts to be polled, with steps dropped so finishing it later
	 * chains nothing; other steps wait in pendingScripts.
	 */
	private static void queueScript(Script script) {
		if (script.status == 1) {
			runScript(script);
			return;
		}

		if (script.status == 2) {
			runScript(script);
			activeScripts.addElement(script);
			script.steps = null;
			script.scriptIndex = -1;
			return;
		}

		pendingScripts.addElement(script);
	}

	// Finishes a script step and starts the next step or the linked scripts
	private static void runScript(Script script) {
		// Each next step is a new Script sharing the same steps array. At the last step the
		// trigger is freed first so triggerScript can reuse it; a repeating script restarts,
		// otherwise each linked script starts and the trigger is marked 2.
		finishedScripts.addElement(script);
		if (script.steps != null) {
			if (script.stepIndex < script.steps.length - 1) {
				int next = script.stepIndex + 1;
				Script nextScript;
				(nextScript = new Script(script.steps[next], next, script.triggerIndex)).steps = script.steps;
				nextScript.scriptIndex = script.scriptIndex;
				queueScript(nextScript);
				return;
			}

			if (script.scriptIndex != -1) {
				// the trigger is free again for the repeat or the linked scripts
				if (script.triggerIndex >= 0) {
					triggerStates[script.triggerIndex] = 0;
				}
				if (scriptRepeats[script.scriptIndex]) {
					triggerScript(scriptIds[script.scriptIndex], script.triggerIndex);
					return;
				}

				for (int index = 0; index < scriptNext[script.scriptIndex].length; index++) {
					triggerScript(scriptNext[script.scriptIndex][index], script.triggerIndex);
				}

				if (script.triggerIndex >= 0) {
					triggerStates[script.triggerIndex] = 2;
				}
			}
		}
	}

	/**
	 * Empties the script and spawned-actor lists; they must exist, so it needs a loaded level.
	 */
	private static void clearLists() {
		activeScripts.removeAllElements();
		finishedScripts.removeAllElements();
		spawnedActors.removeAllElements();
		deadSpawnedActors.removeAllElements();
		pendingScripts.removeAllElements();
	}

	/**
	 * Starts following target and cancels any scripted destination so centerCamera resumes.
	 */
	public static void setCamera(Companion target) {
		cameraTarget = target;
		cameraDestX = -1;
		cameraDestY = -1;
	}

	public static void setLetterboxMode(int mode) {
		letterboxMode = mode;
	}

	// Shows a hit spark in the middle of the overlap of both hit boxes
	public static void spawnHitEffect(Actor attacker, Actor victim) {
		// Positions are in screen pixels: the spark sits at the centre of the overlap of attack
		// box and hit box, 16 pixels higher, so attack 10 to 30 and body 20 to 40 give x 25. The
		// victim's sparkFlags pick the animation pair, value 4 first, then 2, then 1; a player
		// attacker in states 18, 19, 21 or 22 uses animations 0 and 1. With no flag and no
		// override no spark is added.
		if (hitEffects != null) {
			int attackLeft;
			int attackRight = (attackLeft = attacker.x - cameraX + attacker.attackX) + attacker.attackWidth;
			int bodyLeft;
			int bodyRight = (bodyLeft = victim.x - cameraX + victim.hitX) + victim.hitWidth;
			int left = Math.max(attackLeft, bodyLeft);
			int centerX = left + (Math.min(attackRight, bodyRight) - left >> 1);
			int attackTop;
			int attackBottom = (attackTop = attacker.y - cameraY + attacker.attackY) + attacker.attackHeight;
			int bodyTop;
			int bodyBottom = (bodyTop = victim.y - cameraY + victim.hitY) + victim.hitHeight;
			int top = Math.max(attackTop, bodyTop);
			int centerY = top + (Math.min(attackBottom, bodyBottom) - top >> 1);
			Companion effect = new Companion(3, 0);
			effect.setPosition(centerX, centerY - 16);
			int animation = -1;
			int variant = Sprite.randomRange(0, 2);
			if ((victim.sparkFlags & 4) != 0) {
				if (variant == 0) {
					animation = 4;
				} else {
					animation = 5;
				}
			} else if ((victim.sparkFlags & 2) != 0) {
				if (variant == 0) {
					animation = 2;
				} else {
					animation = 3;
				}
			} else if ((victim.sparkFlags & 1) != 0) {
				if (variant == 0) {
					animation = 0;
				} else {
					animation = 1;
				}
			}

			if (attacker.kind == 0 && (attacker.state == 18 || attacker.state == 19 || attacker.state == 21 || attacker.state == 22)) {
				if (variant == 0) {
					animation = 0;
				} else {
					animation = 1;
				}
			}

			if (animation != -1) {
				effect.play(animation, false);
				hitEffects.addElement(effect);
			}
		}
	}

	// Spawns a row of actors across the camera bounds
	public static void spawnRow() {
		// One actor per 16-pixel column from boundLeft's column to boundRight's, inclusive: bounds
		// 32 and 200 give 12 + 1 - 2 = 11. Each is centred in its column, placed screenHeight / 5
		// below the top of the camera's tile row, and tagged with the current waveRow before the
		// row number advances.
		int count = boundRight / 16 + 1 - boundLeft / 16;
		int rowX = boundLeft / 16 << 4;
		int rowY = (cameraY / 16 << 4) + Sprite.screenHeight / 5;

		for (int index = 0; index < count; index++) {
			Actor actor;
			(actor = spawnActor(24, rowX + (index << 4) + 8, rowY, -1)).extraData[0] = waveRow;
			actor.active = true;
			actor.isWalkable = true;
			actor.layer = 1;
			actor.removed = false;
			actor.facing = 2;
			actor.setState(12);
			waveActors.addElement(actor);
		}

		waveRow = waveRow + 1 > 5 ? 0 : waveRow + 1;
		playSound(0);
	}

	/**
	 * Restarts the ring flash at the given screen point; paint grows it until it ends.
	 */
	public static void startFlash(int centerX, int centerY) {
		flashColor = flashColorStart;
		flashTimer = 0;
		flashActive = true;
		flashCenterX = centerX;
		flashCenterY = centerY;
	}
}
