/*
 * Holds one game object's position, stats and AI state and advances it once per update. update
 * first tries the current velocity against flagged special actors, the camera bounds and the tile
 * map, commits the permitted motion in 8.8 fixed point, and then runs the state logic for the
 * object's kind. Kinds 1 to 9 share one enemy AI, and every other kind has its own branch.
 * setState is the single way into a state: it records prevState, applies per-kind entry effects
 * such as animations, knockback, reward drops and counters, then resets leashTimer and reloads
 * stateTimer. Most timers drop by 60 per update, and many states wait on isFinished before
 * chaining onward, so the choices in playAnim and the state changes depend on each other.
 */
import javax.microedition.lcdui.Graphics;

public class Actor extends Companion {
	/**
	 * Spawn point in the same 8.8 fixed point as worldX; the wander circle, the leash distance and
	 * the return trip of state 10 are all measured from it.
	 */
	int homeX;
	int homeY;
	/**
	 * Position in 8.8 fixed point; the pixel position x is recomputed as worldX >> 8, so worldX
	 * 2560 is pixel 10 and the low 8 bits keep sub-pixel progress between updates.
	 */
	int worldX;
	int worldY;
	/**
	 * Per-update displacement in the same fixed point, added to worldX/worldY only after the
	 * collision probes in update allow it.
	 */
	int velX;
	int velY;
	/**
	 * Compared in inAggroRange after shifting to pixels; moveTo reports nothing seen while the
	 * hero is outside it unless its stuck argument is true.
	 */
	int aggroRange;
	/**
	 * Manhattan distance from home, in fixed point, past which moveToward stops chasing and
	 * stepToward refuses to flee; zero turns the leash off.
	 */
	int leashRange;
	/**
	 * Wander radius in fixed point: state 0 compares the pixel distance from home with it, and the
	 * return-home branch of moveToward stops once the Manhattan distance is within it.
	 */
	int wanderRange;
	/**
	 * Fixed-point distance at which moveToward treats the target as reached; 2560 is 10 pixels,
	 * and pickState overwrites it with nearRange or farRange for each attack it chooses.
	 */
	int meleeRange;
	int farRange;
	int nearRange;
	int health;
	int maxHealth;
	/**
	 * Only kind 19 uses it, as the health seen on the previous playAnim call, to notice a move
	 * into another quarter of maxHealth.
	 */
	int lastHealth;
	int spareP;
	int spareQ;
	int minDamage;
	int maxDamage;
	int phase;
	int flightTime;
	int state;
	/**
	 * speed drives chasing (moveToward, stepToward, path following) while moveSpeed drives
	 * wandering, lining up, steerAround and dashes, so one can be zero while the other is not.
	 */
	int speed;
	int moveSpeed;
	/**
	 * For enemy kinds a percentage that scaled() adds to state durations; kinds 17, 18, 20 and 22
	 * use it directly as a timer length, and kind 25 as the delay between summons.
	 */
	int bonus;
	int stateTimer;
	int defense;
	/**
	 * Besides counting down a stun, the value 0xFFFF marks a hurt state that ends with its
	 * animation rather than with time; kind 17 also reads it as a phase length for itself or for
	 * actors linked to it.
	 */
	int stunTimer;
	/**
	 * setState zeroes it on every change; moveToward subtracts from it while the leash is exceeded
	 * and gives up only once it is no longer positive.
	 */
	int leashTimer;
	int sparkFlags;
	Actor linkTarget;
	Actor owner;
	/**
	 * canHitPlayer fails while this is positive, and update removes 60 per update before the
	 * attack checks, so 120 blocks the next update's check and lets a swing land at most every
	 * other update.
	 */
	int cooldown;
	/**
	 * Chosen from the constructor's index by GameScreen.remapIndex; kinds 1 to 9 use the shared
	 * enemy AI, other values have their own branches in update, setState and playAnim.
	 */
	int kind;
	int prevState;
	/**
	 * Flat list of row, column pairs in 16-pixel tiles from Input.findPath; even entries are
	 * compared with y / 16 and odd ones with x / 16.
	 */
	int[] path;
	/**
	 * Index of the next row in path; on the hero it instead counts consumed hit-stops, matched
	 * against attackTicks in tryConsumeTick and reset by clearHits.
	 */
	int pathIdx;
	/**
	 * Counts blocked updates since the chaser entered state 2; the fifth switches to path-finding
	 * or sidestepping, and setState(2) restarts the count.
	 */
	int attackTicks;
	/**
	 * Number of actors in path-finding state 18: setState raises it on entry and lowers it on
	 * leaving, and while it is at least 1 other blocked chasers sidestep instead of requesting a
	 * path.
	 */
	private static int pendingHeroes;
	/**
	 * Per-kind extra values: kind 8 keeps a clinging flag and an offset from the hero, kind 12
	 * treats extraData[0] == 1 as homing on its owner, and kind 24 keeps the mark of its current
	 * hit wave.
	 */
	int[] extraData;
	int[] shotAnimation;
	int[] scratchB;
	/**
	 * Cleared when this chaser yields to a closer one or steps aside in the crowding check of
	 * state 2; reaching the hero leads to the attack pause only while it is still true.
	 */
	private boolean canAttack;
	/**
	 * Set on entering chase state 2 or hurt state 6 and cleared on entering return state 10; the
	 * pause of state 1 picks a new action only while it is true.
	 */
	boolean active;
	/**
	 * 1 when the last probe refused motion on that axis; update clears both flags before probing
	 * again, and the wander, chase and patrol states read them to bounce or steer.
	 */
	int blockedX;
	int blockedY;
	/**
	 * 8-pixel cell that steerAround chose as a detour goal, -1 when there is none; chasing and
	 * returning keep their velocity until the actor's cell matches it, and every refused probe
	 * clears it.
	 */
	int lockTileX;
	int lockTileY;
	/**
	 * Cell goal of pickState's line-up choice; one of the pair is -1, naming the axis not used.
	 */
	private int targetTileX;
	private int targetTileY;
	/**
	 * Damage multiplier in tenths applied by startHit, so 10 leaves the rolled damage unchanged
	 * and 15 adds half.
	 */
	int damageScale;
	int spareM;
	// 1 target tiles, 2 target player, 3 back off, 4 free roam, 5 far attack, 6 near attack, 7 special attack
	private int actionCode;
	/**
	 * Ascending thresholds on pickState's 0 to 99 roll; rolls below tierStart lead to an attack,
	 * rolls from tierMax upward keep the current state.
	 */
	int tierStart;
	int tierMid;
	int tierEnd;
	int tierFar;
	int tierMax;
	/**
	 * Percent chance of the near melee attack, rolled in pickState only after the chanceHigh roll
	 * fails.
	 */
	int chanceLow;
	/**
	 * Bit flags for enemies: 1 makes moveToward stand still instead of walking and passes true as
	 * moveTo's last argument, 2 and 4 restrict wandering to the vertical or horizontal axis, and 8
	 * lets the actor flee or strafe when the hero comes near. Kinds 16 and 21 copy it into facing,
	 * and kind 12 treats the value 1 as a piercing shot.
	 */
	int behavior;
	int chanceHigh;
	/**
	 * Variant of special state 17: 0 a standing animation, 1 a dash along the aim line with
	 * cooldown 200 after a hit, 2 a standing attack with doubled damage and cooldown 120.
	 */
	int attackType;
	/**
	 * Angle from Input.angleBetween used to aim projectiles; kind 4 also picks its shooting
	 * sequence from it, and kind 10 steps it between the shots of a volley.
	 */
	int aimAngle;
	/**
	 * Indices into GameScreen.actors; kinds 17 and 20 use the first entry, kinds 22 and 25 walk
	 * all of them through getLinked.
	 */
	int[] linkIds;
	/**
	 * Boss scratch slots. Kind 10: [0] shots fired in the volley, [1] shot limit, [2] angle step,
	 * [3] patrol legs left, [4] script to trigger. Kind 25: [1] phase timer, [2] summons left, [3]
	 * summons launched, [4] phase 0 to 2 by health, [5] 1 once the summon script has run.
	 */
	private int[] aiData;
	/**
	 * Kind 18 writes it into GameScreen.lightSources, kind 10 kills spawned actors whose value is
	 * above 100, and the actor spawned by a dying kind 16 gets 10000.
	 */
	int eventId;
	// used for the death effects
	int rewardCoins;
	int rewardHealth;
	int rewardMana;
	/**
	 * armorCur is the percentage weight of the chance that a recovering enemy turns immobile;
	 * armorMax caps how far it grows back after failed rolls.
	 */
	int armorCur;
	int armorMax;
	/**
	 * Vertical offset of the health bar in paint; it is set only in the constructor.
	 */
	int barOffset;
	/**
	 * Once true, update skips everything but tick; it is set on entering state 14.
	 */
	boolean removed;
	/**
	 * Shared flag with per-kind meaning: kind 3 blocks frontal hits, kind 10 has fired the current
	 * shot, kinds 19 and 22 mark states, and a flagged, visible entry of GameScreen.specialActors
	 * blocks other actors' movement.
	 */
	boolean flagged;
	/**
	 * Sends the death drop of setState(13) to GameScreen.boss instead of the player.
	 */
	private boolean isSummon;
	/**
	 * When true, update still moves the actor but runs none of its state logic.
	 */
	boolean ignoreBounds;
	/**
	 * Set for kind 5 when its dash starts, so state 17 keeps replaying the attack animation.
	 */
	private boolean replayAttack;
	/**
	 * While true, hits count only in state 1, pickState always chooses an attack and the pause of
	 * state 1 gets no time; entering state 7 clears it.
	 */
	boolean immobile;
	private int idleTicks;
	/**
	 * Kind 24 stores its wave mark here on each actor it damages, so one wave hits each target
	 * once.
	 */
	int lastHitMark;
	int layer;
	boolean paused;
	boolean walking;
	boolean isWalkable;
	boolean aiFlag;
	int stepCount;

	/**
	 * Bare actor with kind -1, facing 2 and neutral damage scale; all other fields keep Java
	 * defaults.
	 */
	Actor() {
		kind = -1;
		facing = 2;
		damageScale = 10;
	}

	/**
	 * Builds an actor from game data: resets every field, measures its bounds to place the health
	 * bar, then applies per-kind setup, registering kinds 10 and 25 as GameScreen.boss and
	 * allocating the extra arrays that update later indexes directly.
	 */
	Actor(int gameData, int index) {
		super(gameData, index);
		Sprite.scrambleValue(gameData, index);
		int kindId = GameScreen.remapIndex(gameData, index);
		layer = 0;
		this.kind = kindId;

		homeX = 0;
		homeY = 0;
		worldX = 0;
		worldY = 0;
		velX = 0;
		velY = 0;
		aggroRange = 0;
		leashRange = 0;
		wanderRange = 0;
		// 2560 is 10 pixels in 8.8 fixed point.
		meleeRange = 2560;
		farRange = 2560;
		nearRange = 2560;

		health = 1000;
		maxHealth = 1000;

		lastHealth = 0;
		spareP = 0;
		spareQ = 0;
		minDamage = 0;
		maxDamage = 0;
		phase = 0;
		flightTime = 0;
		state = -1;
		speed = 0;
		moveSpeed = 0;
		bonus = 0;
		stateTimer = 0;
		defense = 0;
		stunTimer = 0;
		leashTimer = 0;
		linkTarget = null;
		owner = null;
		cooldown = 0;
		prevState = -1;

		path = null;
		pathIdx = 0;
		extraData = null;
		shotAnimation = null;
		scratchB = null;

		canAttack = false;
		active = false;

		blockedX = 0;
		blockedY = 0;
		// -1 means no detour cell and no line-up goal.
		lockTileX = -1;
		lockTileY = -1;
		targetTileX = -1;
		targetTileY = -1;
		damageScale = 10;
		spareM = 0;
		actionCode = 0;
		tierStart = 0;
		tierMid = 0;
		tierEnd = 0;
		tierFar = 0;
		tierMax = 0;
		chanceLow = 0;
		behavior = 0;
		chanceHigh = 0;
		attackType = 0;
		aimAngle = 0;
		linkIds = null;
		eventId = 0;
		removed = false;
		flagged = false;
		enabled = true;
		rewardCoins = 0;
		rewardHealth = 0;
		rewardMana = 0;
		isSummon = false;
		ignoreBounds = false;
		replayAttack = false;
		armorCur = 100;
		armorMax = 200;
		immobile = false;
		lastHitMark = -1;

		measureBounds();

		barOffset = Companion.boundsOut[5];

		// Kind 12 starts disabled and hidden and skips the rest of the setup.
		if (this.kind == 12) {
			this.enabled = false;
			this.isWalkable = true;
			this.visible = false;
			return;
		}
		if (Actor.isEnemyType(this.kind)) {
			this.enabled = true;
			this.isWalkable = true;
			this.visible = true;
			if (this.kind == 8) {
				// 0 is just a flag, 1 and 2 are chase offset from player
				this.extraData = new int[3];
				return;
			}
			// Kind 3 starts flagged, which tryHit reads to block frontal hits.
			if (this.kind == 3) {
				this.flagged = true;
				return;
			}
		} else if (this.kind == 14 || this.kind == 16 || this.kind == 21) {
			this.enabled = true;
			this.isWalkable = true;
			this.visible = true;
			this.aiFlag = true;
		} else if (this.kind == 25) {
			this.aiData = new int[6];
			this.aiData[4] = 0;
			GameScreen.boss = this;
		} else if (this.kind == 10) {
			this.aiData = new int[5];
			// Two patrol legs, each ending in a volley whose shots step aimAngle by 15.
			this.aiData[3] = 2;
			this.aiData[1] = 3;
			this.aiData[0] = 0;
			this.aiData[2] = 15;
			GameScreen.boss = this;
		} else if (this.kind == 22 || this.kind == 17 || this.kind == 26) {
			this.enabled = true;
			this.isWalkable = true;
			this.visible = true;
			this.aiFlag = true;
			this.stepCount = 1;
		} else if (this.kind == 23) {
			this.enabled = true;
			this.isWalkable = true;
			this.visible = false;
			this.aiFlag = true;
		} else if (this.kind == 24) {
			// Hit mark of the first wave; any target whose lastHitMark already equals it is
			// skipped.
			this.extraData = new int[1];
			this.extraData[0] = -1;
		}
	}

	/**
	 * Kinds 1 to 9 inclusive are enemies; 0 and everything above 9 are not.
	 */
	public static boolean isEnemyType(int id) {
		if (id > 0 && id <= 9) {
			return true;
		}
		return false;
	}

	/**
	 * Advances the actor by one update: probes the velocity against blocking special actors,
	 * camera bounds and tiles one axis at a time, commits the surviving motion, runs the kind's
	 * state logic and finishes with tick(60). The ticks argument is not read; timers here drop by
	 * a fixed 60.
	 */
	public void update(int ticks) {
		// break ai jumps past all remaining logic to the final tick(60), which therefore runs on
		// every path.
		ai: {
			if (!removed) {
				idleTicks += 60;

				// Reset before probing so blocking is decided afresh each update.
				blockedX = 0;
				blockedY = 0;

				// Each axis is tried by adding the velocity, testing whether the pixel origin lies
				// strictly inside a flagged, visible special actor's hit box, and undoing the
				// move; only the blocked flags remain. Example: with a box spanning x 100 to 120,
				// an actor at x 99 moving 512 (2 pixels) would land on 101 and is blocked if y is
				// inside as well.
				for (int i = 0; i < GameScreen.specialActors.size(); i++) {
					Actor spawn = (Actor) GameScreen.specialActors.elementAt(i);
					if (spawn.flagged && spawn.visible) {
						if (velX != 0 && blockedX == 0) {
							worldX += velX;
							this.x = worldX >> 8;
							if (this.x > spawn.x + spawn.hitX && this.y > spawn.y + spawn.hitY
									&& this.x < spawn.x + spawn.hitX + spawn.hitWidth && this.y < spawn.y + spawn.hitY + spawn.hitHeight) {
								blockedX = 1;
								lockTileX = -1;
								lockTileY = -1;
							}
							worldX -= velX;
							this.x = worldX >> 8;
						}
						if (velY != 0 && blockedY == 0) {
							worldY += velY;
							this.y = worldY >> 8;
							if (this.x > spawn.x + spawn.hitX && this.y > spawn.y + spawn.hitY
									&& this.x < spawn.x + spawn.hitX + spawn.hitWidth && this.y < spawn.y + spawn.hitY + spawn.hitHeight) {
								blockedY = 1;
								lockTileX = -1;
								lockTileY = -1;
							}
							worldY -= velY;
							this.y = worldY >> 8;
						}
					}
				}

				// While the camera is bounded, an actor inside the box may not step onto or past
				// its edge and one outside may not step in; kind 24 is exempt, and a refused step
				// blocks both axes.
				if (GameScreen.cameraBounded) {
					if (this.x > GameScreen.boundLeft && this.x < GameScreen.boundRight
							&& this.y > GameScreen.boundTop && this.y < GameScreen.boundBottom) {
						// Addition binds tighter than the shift, so this is (worldX + velX) >> 8,
						// the pixel after the move.
						int cx = worldX + velX >> 8;
						int cy = worldY + velY >> 8;
						if (kind != 24 && (cx <= GameScreen.boundLeft || cx >= GameScreen.boundRight || cy <= GameScreen.boundTop || cy >= GameScreen.boundBottom)) {
							blockedX = 1;
							blockedY = 1;
							lockTileX = -1;
							lockTileY = -1;
						}
					} else {
						int cx = worldX + velX >> 8;
						int cy = worldY + velY >> 8;
						if (kind != 24 && cy > GameScreen.boundTop && cy < GameScreen.boundBottom
								&& cx > GameScreen.boundLeft && cx < GameScreen.boundRight) {
							blockedY = 1;
							blockedX = 1;
							lockTileX = -1;
							lockTileY = -1;
						}
					}
				}

				// X is committed before Y is probed, so the Y test below already uses the moved x.
				if (velX != 0 && blockedX == 0) {
					worldX += velX;
					this.x = worldX >> 8;
					boolean ok = true;
					// Kind 12 is stopped only by tile layer 1, other kinds whenever
					// GameScreen.isWalkable rejects the new pixel.
					if (kind == 12) {
						if (GameScreen.hasTile(false, this.x, this.y, 1)) {
							ok = false;
						}
					} else if (!GameScreen.isWalkable(false, this.x, this.y, 8)) {
						ok = false;
					}
					if (!ok) {
						blockedX = 1;
						lockTileX = -1;
						lockTileY = -1;
						worldX -= velX;
						this.x = worldX >> 8;
					}
				}

				if (velY != 0 && blockedY == 0) {
					worldY += velY;
					this.y = worldY >> 8;
					boolean ok = true;
					if (kind == 12) {
						if (GameScreen.hasTile(false, this.x, this.y, 1)) {
							ok = false;
						}
					} else if (!GameScreen.isWalkable(false, this.x, this.y, 8)) {
						ok = false;
					}
					// Kind 24 ignores tiles vertically and keeps falling; its state 12 decides
					// where it ends.
					if (kind == 24) {
						ok = true;
					}
					if (!ok) {
						blockedY = 1;
						lockTileX = -1;
						lockTileY = -1;
						worldY -= velY;
						this.y = worldY >> 8;
					}
				}

				// Commits the fixed-point position and keeps x and y consistent with it.
				setWorld(worldX, worldY);
				paintFrame(3);

				if (!ignoreBounds) {
					Player2 hero = GameScreen.player;
					if (Actor.isEnemyType(kind)) {
						// Death is checked before any other logic; states 13 and 19 are excluded
						// so dying or exploding is not restarted.
						if (health <= 0 && state != 13 && state != 19) {
							setState(13);
						} else {
							// The countdown stops once the value drops below zero.
							if (cooldown >= 0) {
								cooldown -= 60;
							}
							// A hit from the hero replaces the rest of the AI for this update,
							// since tryHit has already changed the state.
							if (!tryHit(hero)) {
								int evadeTime;
								// With behavior bit 8, while wandering or chasing and not
								// committed to an attack, stepToward is given 32768, so the actor
								// reacts when the hero is within 16384 fixed point (64 pixels,
								// Manhattan); the returned time drives evade state 12.
								if (hero.active && (behavior & 8) == 8 && (state == 0 || state == 2) && actionCode != 5
										&& actionCode != 6 && actionCode != 7 && (evadeTime = stepToward(GameScreen.player, 32768)) != -1) {
									actionCode = 3;
									stateTimer = evadeTime;
									setState(12);
								} else if (state == 6) {
									if (stateTimer > 0) {
										stateTimer -= 60;
									} else {
										velX = 0;
										velY = 0;
									}
									if (stunTimer == 0xFFFF) {
										if (isFinished()) {
											setState(1);
										}
									} else {
										if (stunTimer > 0) {
											stunTimer -= 60;
										}
										if (stunTimer <= 0) {
											setState(1);
										}
										if (isFinished()) {
											playAnim(1, false, false);
										}
									}
								} else if (state == 13) {
									playAnim(13, false, false);
									if (canHitPlayer(hero)) {
										hero.onHit(startHit(), 0, this);
									}
									if (stateTimer > 0) {
										stateTimer -= 60;
									} else {
										setState(14);
									}
								} else if (state == 10) {
									// An invisible actor teleports home; otherwise moveToward with
									// itself as target walks home at double speed and reports 2
									// once inside the wander radius.
									if (!visible) {
										setPos(homeX >> 8, homeY >> 8);
										setState(0);
									} else {
										if (blockedX != 1 && blockedY != 1) {
											if ((lockTileX == -1 || this.x / 8 == lockTileX)
													&& (lockTileY == -1 || this.y / 8 == lockTileY)) {
												lockTileY = -1;
												lockTileX = -1;
												if (moveToward(this, 60) == 2) {
													setState(0);
												}
											}
										} else {
											steerAround(homeX, homeY);
										}
										playAnim(10, false, true);
									}
								} else if (state == 0) {
									// Wandering bounces off whatever blocked it by reversing that
									// velocity component.
									if (blockedX == 1) {
										blockedX = 0;
										velX = -velX;
									}
									if (blockedY == 1) {
										blockedY = 0;
										velY = -velY;
									}
									int next;
									// A clear line to the hero within aggro range ends wandering
									// with a pickState choice; if the roll keeps the current
									// state, wandering goes on.
									if ((behavior & 1) == 1) {
										if (moveTo(hero, false, true) == 1 && (next = pickState(Sprite.randomRange(0, 99))) != state) {
											setState(next);
											break ai;
										}
									} else if (moveTo(hero, false, false) == 1 && (next = pickState(Sprite.randomRange(0, 99))) != state) {
										setState(next);
										break ai;
									}
									if (stateTimer > 0) {
										stateTimer -= 60;
									}
									// Pixel offset from home, compared squared with the radius; an
									// offset of (30, 40) with radius 40 gives 2500 - 1600 = 900,
									// outside.
									int fromHomeX = worldX - homeX >> 8;
									int fromHomeY = worldY - homeY >> 8;
									int radius = wanderRange >> 8;
									int outside = fromHomeX * fromHomeX + fromHomeY * fromHomeY - radius * radius;
									// && binds tighter than ||: pause when outside while moving
									// diagonally, or when the wander time is up.
									if (outside > 0 && velX != 0 && velY != 0 || stateTimer <= 0) {
										setState(1);
									} else {
										// Outside the radius or standing still, a new heading is
										// chosen; bits 2 and 4 pick one axis toward home,
										// otherwise moveSpeed is split randomly between the axes,
										// both pointing back toward home.
										if ((outside > 0 || velX == 0 && velY == 0) && moveSpeed != 0) {
											int dir;
											if (Sprite.randomRange(0, 1) > 0) {
												dir = -1;
											} else {
												dir = 1;
											}
											if ((behavior & 2) == 2) {
												if (homeY > worldY) {
													dir = 1;
												} else if (homeY < worldY) {
													dir = -1;
												}
												velY = dir * moveSpeed;
												velX = 0;
											} else if ((behavior & 4) == 4) {
												if (homeX > worldX) {
													dir = 1;
												} else if (homeX < worldX) {
													dir = -1;
												}
												velX = dir * moveSpeed;
												velY = 0;
											} else {
												// Example: moveSpeed 256 and stepX 100 give stepY
												// 156; an actor right of and below home (both
												// offsets at least 0) gets velocity (-100, -156).
												int stepX = Sprite.randomRange(0, moveSpeed);
												int stepY = moveSpeed - stepX;
												if (fromHomeX >= 0) {
													velX = -stepX;
												} else {
													velX = stepX;
												}
												if (fromHomeY >= 0) {
													velY = -stepY;
												} else {
													velY = stepY;
												}
											}
										}
										playAnim(0, false, true);
									}
								} else if (state == 1) {
									// When the pause ends, an engaged actor picks a new action, or
									// goes to dispatch state 5 if an attack is already chosen; an
									// unengaged one wanders, as does a bit-1 actor whose hero has
									// left aggro range.
									if (stateTimer > 0) {
										stateTimer -= 60;
									} else if (active) {
										if ((behavior & 1) == 1 && !inAggroRange(hero)) {
											setState(0);
										} else if (actionCode != 5 && actionCode != 6 && actionCode != 7) {
											setState(pickState(Sprite.randomRange(0, 99)));
										} else {
											setState(5);
										}
									} else {
										setState(0);
									}
								} else if (state == 18) {
									// path-finding towards the hero, in 16 pixel tiles
									if (path == null) {
										// The path is requested once per visit; setState drops it
										// when state 18 is left, and a null result falls back to
										// plain chasing.
										pathIdx = 0;
										path = Input.findPath(this.y / 16, this.x / 16, hero.y / 16, hero.x / 16);
									}
									if (path == null) {
										setState(2);
									} else {
										// Reaching the current node advances by one pair, and the
										// walk ends once fewer than two pairs remain from the new
										// index; a 3-node path of length 6 ends on reaching the
										// second node, as 4 + 2 >= 6.
										if (this.x / 16 == path[pathIdx + 1] && this.y / 16 == path[pathIdx]) {
											pathIdx += 2;
											if (pathIdx + 2 >= path.length) {
												setState(1);
												pathIdx = 0;
												path = null;
												break ai;
											}
										}
										// When both row and column differ the move is diagonal;
										// 361 is about 256 times the square root of 2, so speed
										// 256 gives 65536 / 361 = 181 on each axis.
										if (path[pathIdx] != this.y / 16 && path[pathIdx + 1] != this.x / 16) {
											velY = velX = (speed << 8) / 361;
										} else if (path[pathIdx] != this.y / 16) {
											velX = 0;
											velY = speed;
										} else {
											velX = speed;
											velY = 0;
										}
										// Signs are applied afterwards from the node's side, so
										// the magnitudes above stay positive.
										velX *= path[pathIdx + 1] > this.x / 16 ? 1 : -1;
										velY *= path[pathIdx] > this.y / 16 ? 1 : -1;
										playAnim(2, false, true);
									}
								} else if (state == 2) {
									// Lining up walks along the single chosen axis toward the goal
									// cell; arriving or being blocked switches to free chasing
									// with actionCode 4, and re-entering state 2 restarts its
									// timers and counters.
									if (actionCode == 1) {
										boolean isAt;
										// A pending detour from steerAround or behavior bit 1
										// abandons the line-up.
										if (lockTileX == -1 && lockTileY == -1 && (behavior & 1) != 1) {
											int hx = GameScreen.toCellX(this.x);
											int hy = GameScreen.toCellY(this.y);
											if (targetTileX != -1) {
												if (targetTileX == hx || blockedX != 0) {
													isAt = true;
												} else {
													if (targetTileX < hx) {
														velX = -moveSpeed;
													} else {
														velX = moveSpeed;
													}
													velY = 0;
													isAt = false;
												}
											} else if (targetTileY == hy || blockedY != 0) {
												isAt = true;
											} else {
												if (targetTileY < hy) {
													velY = -moveSpeed;
												} else {
													velY = moveSpeed;
												}
												velX = 0;
												isAt = false;
											}
										} else {
											targetTileX = -1;
											targetTileY = -1;
											isAt = true;
										}
										if (isAt) {
											actionCode = 4;
											setState(2);
										}
										playAnim(2, false, true);
									} else {
										// limit the number of attackers crowding the hero
										for (int i = 0; i < GameScreen.actors.length && GameScreen.actors[i] != null; i++) {
											Actor other = GameScreen.actors[i];
											// The scan stops at the first null slot; only engaged
											// enemies other than this one are considered.
											if (other != this && Actor.isEnemyType(other.kind) && other.active) {
												if (other.state == 2) {
													// An overlapping chaser that may attack keeps its
													// turn if it is closer to the hero: this actor halts
													// and loses its own turn; either way the update ends
													// here.
													if (other.canAttack && other.overlaps(this)) {
														int otherDx = hero.x - other.x;
														int otherDy = hero.y - other.y;
														int ownDx = hero.x - this.x;
														int ownDy = hero.y - this.y;
														if (otherDx * otherDx + otherDy * otherDy < ownDx * ownDx + ownDy * ownDy) {
															canAttack = false;
															velX = 0;
															velY = 0;
														}
														break ai;
													}
												} else if ((other.state == 1 || other.state == 5) && other.overlaps(this)) {
													int dx = hero.x - other.x;
													int dy = hero.y - other.y;
													int distance = Sprite.sqrtFixed(dx * dx + dy * dy);
													if (distance == 0) {
														distance = 1;
													}
													if (Math.abs(hero.worldX - worldX) + Math.abs(hero.worldY - worldY) < meleeRange) {
														setState(1);
														break ai;
													}
													// step aside around the other attacker
													setState(11);
													canAttack = false;
													// The sidestep runs perpendicular to the other
													// actor's line to the hero: with dx 0 and a distance
													// equal to dy it is (-moveSpeed, 0).
													velX = -moveSpeed * dy / distance;
													velY = moveSpeed * dx / distance;
													break ai;
												}
											}
										}
										canAttack = true;
										if (blockedX != 1 && blockedY != 1) {
											if (velX == 0 && velY == 0) {
												lockTileY = -1;
												lockTileX = -1;
												// moveToward's result: 2 means in range, so pause
												// before attacking; 1 means the leash broke, so go
												// home; 0 keeps chasing.
												int result = moveToward(hero, 60);
												if (canAttack && result == 2) {
													setState(1);
												} else if (result == 1) {
													setState(10);
												} else {
													playAnim(2, false, true);
												}
											} else {
												// While a detour cell is set, the current velocity
												// is kept until the actor's cell matches it.
												if ((lockTileX == -1 || this.x / 8 == lockTileX)
														&& (lockTileY == -1 || this.y / 8 == lockTileY)) {
													lockTileY = -1;
													lockTileX = -1;
													int result = moveToward(hero, 60);
													if (canAttack && result == 2) {
														setState(1);
													} else if (result == 1) {
														setState(10);
													}
												}
												playAnim(2, false, true);
											}
										} else {
											// On the fifth blocked update since entering the
											// chase, the actor asks for a path if nobody else is
											// path-finding, otherwise it sidesteps; before that,
											// steerAround picks a detour.
											attackTicks++;
											if (attackTicks >= 5) {
												attackTicks = 0;
												if (pendingHeroes < 1) {
													setState(18);
												} else {
													setState(11);
												}
											} else {
												steerAround(hero.worldX, hero.worldY);
												playAnim(2, false, true);
											}
										}
									}
								} else if (state == 11) {
									// The sidestep lasts stateTimer and then returns to the
									// previous state; setState sets that timer only when coming
									// from wandering, so other sidesteps run on whatever time was
									// left.
									if (stateTimer > 0) {
										stateTimer -= 60;
									} else {
										setState(prevState);
									}
								} else if (state == 5) {
									// Dispatch on pickState's choice: 6 is the near melee of state
									// 3, 7 the special of state 17, otherwise the ranged shot of
									// state 15.
									if (actionCode == 6) {
										setState(3);
									} else if (actionCode == 7) {
										setState(17);
									} else {
										setState(15);
									}
								} else if (state == 3) {
									// Kind 8 clings to the hero after its first hit: the offset
									// stored at that hit is reapplied each update until state 7
									// clears it.
									if (kind == 8 && extraData[0] == 1) {
										setPos(hero.worldX + extraData[1] >> 8, hero.worldY + extraData[2] >> 8);
									}
									if (canHitPlayer(hero)) {
										hero.onHit(startHit(), 0, this);
										if (kind == 8 && extraData[0] == 0) {
											extraData[0] = 1;
											extraData[1] = worldX - hero.worldX;
											extraData[2] = worldY - hero.worldY;
										}
										cooldown = 120;
									}
									if (isFinished()) {
										setState(7);
									}
								} else if (state == 17) {
									if (stateTimer > 0) {
										stateTimer -= 60;
									}
									// Running into a wall ends a dash at once.
									if (blockedX != 0 || blockedY != 0) {
										stateTimer = 0;
										velX = 0;
										velY = 0;
									}
									if (canHitPlayer(hero)) {
										int damage = startHit();
										// attackType 2 deals double damage with cooldown 120,
										// attackType 1 normal damage with cooldown 200.
										if (attackType == 2) {
											damage <<= 1;
											cooldown = 120;
										} else if (attackType == 1) {
											cooldown = 200;
										}
										hero.onHit(damage, 0, this);
									}
									// Recovery starts only when both the animation and the dash
									// time are over.
									if (isFinished() && stateTimer <= 0) {
										setState(7);
									}
									if (replayAttack) {
										playAnim(17, false, false);
									}
								} else if (state == 15) {
									// A shot leaves only on a frame that carries an attack box,
									// and at most once per 120 of cooldown.
									if (hasBox(1) && cooldown <= 0) {
										GameScreen.fireProjectile(this, GameScreen.player);
										cooldown = 120;
									}
									if (isFinished()) {
										setState(7);
									}
								} else if (state == 7) {
									// Recovery waits for the animation; entering state 7 has
									// already stopped motion, cleared the attack choice and
									// cleared immobile.
									if (isFinished()) {
										setState(1);
									}
								} else if (state == 12) {
									if (stateTimer > 0) {
										stateTimer -= 60;
									} else {
										setState(prevState);
									}
								} else if (state == 4) {
									// stun
									velX = 0;
									velY = 0;
									if (stunTimer > 0) {
										stunTimer -= 60;
									} else {
										stunTimer = 0;
									}
									// The stun ends on stateTimer; stunTimer only runs alongside
									// it, and tryHit ignores hits while it is positive.
									if (stateTimer > 0) {
										stateTimer -= 60;
									} else {
										setState(1);
									}
									playAnim(4, false, false);
								} else if (state == 16) {
									// State 16 ends with its animation; tryHit ignores hits during
									// it.
									if (isFinished()) {
										setState(1);
									}
								} else if (state == 8) {
									// Recoil of a guarding kind 3 after blocking a frontal hit:
									// knockback for stateTimer, then the animation finishes the
									// state.
									if (stateTimer > 0) {
										stateTimer -= 60;
									} else {
										velX = 0;
										velY = 0;
									}
									if (isFinished()) {
										setState(1);
									}
								} else if (state == 19 && isFinished()) {
									// exploding
									if (isAnim(Sprite.animFrame(kind, 40))) {
										playAnim(19, true, true);
									} else if (health > 0) {
										setState(2);
									} else {
										setState(14);
										GameScreen.dropRewards(this, GameScreen.player, rewardCoins, rewardHealth, rewardMana, this.x, this.y);
									}
								}
							}
						}
					} else if (kind == 12) {
						// arrows
						if (stateTimer != 0xFFFF) {
							// 0xFFFF means no lifetime; any other value ends the shot once it goes
							// negative.
							stateTimer -= 60;
						}
						if (stateTimer < 0) {
							setState(13);
						} else if (state == 0) {
							// A target already within range at launch, or any non-zero result,
							// takes the contact hit of state 3 at once; otherwise moveToward has
							// set the flight velocity and the shot flies in state 2.
							if (moveToward(owner, 60) != 0) {
								setState(3);
							} else {
								setState(2);
							}
						} else if (state == 2) {
							// An inactive shot is hidden and disabled but keeps running this
							// branch.
							if (!active) {
								visible = false;
								enabled = false;
							}
							// A homing shot steers toward its owner each update; a blocked axis
							// loses its velocity.
							if (extraData[0] == 1) {
								if (blockedX == 1 && blockedY == 1) {
									velX = 0;
									velY = 0;
								}
								if (blockedX == 1) {
									velX = 0;
								} else if (blockedY == 1) {
									velY = 0;
								} else {
									moveToward(owner, 60);
								}
								if (canHitPlayer(hero)) {
									int damage = startHit();
									// A piercing shot halves the velocity of a hero in state 19 or
									// 21 and vanishes; otherwise it deals damage, keeps three
									// quarters of its velocity, loses three quarters of moveSpeed
									// and vanishes once moveSpeed is 0. Example: moveSpeed 100
									// becomes 25, 6, 1 and 0, so the fourth hit ends it.
									if (behavior == 1) {
										if (hero.state == 19 || hero.state == 21) {
											hero.velX /= 2;
											hero.velY /= 2;
											setState(13);
										} else {
											moveSpeed /= 4;
											velX = velX * 3 / 4;
											velY = velY * 3 / 4;
											if (moveSpeed == 0) {
												setState(13);
											}
											hero.onHit(damage, 0, this);
										}
									} else {
										setState(13);
										hero.onHit(damage, 0, this);
									}
								}
							} else {
								// A plain shot ends on a wall or on its first hit.
								if (blockedX == 1 || blockedY == 1) {
									setState(13);
								}
								if (canHitPlayer(hero)) {
									hero.onHit(startHit(), 0, this);
									setState(13);
								}
							}
						}
					} else if (kind == 14) {
						// Kind 14 only recovers from its hit reaction here; damage reaches it
						// through tryHit.
						if (state == 6) {
							if (stateTimer > 0) {
								stateTimer -= 60;
							} else {
								setState(1);
							}
						}
						tryHit(hero);
					} else if (kind == 15) {
						Actor player = GameScreen.player;
						// Kind 15 opens when it overlaps the player's hit box, requesting a full
						// save through GameScreen.saveGame.
						if (state == 1 || state == 0) {
							cooldown = 0;
							if (player.overlaps(this)) {
								setState(13);
								GameScreen.saveFullState = true;
								GameScreen.saveGame();
							}
						}
						if (state == 13) {
							// Rewards drop once, on a frame with a guard box; cooldown 1 stops a
							// repeat.
							if (hasBox(2) && cooldown <= 0) {
								GameScreen.dropRewards(this, GameScreen.player, rewardCoins, rewardHealth, rewardMana, this.x + attackX, this.y + attackY);
								cooldown = 1;
							}
							if (isFinished()) {
								setState(14);
							}
						}
					} else if (kind == 16) {
						// Kind 16 waits for the hero to enter aggro range, then charges in the
						// facing taken from behavior; a hit or a wall sends it to state 13, whose
						// entry spawns an actor at its position.
						if (state == 1) {
							if (inAggroRange(hero)) {
								setState(3);
							}
							tryHit(hero);
						} else if (state == 3) {
							if (canHitPlayer(hero)) {
								hero.onHit(startHit(), 0, this);
								setState(13);
							} else {
								playAnim(3, false, false);
								if (blockedX == 1 || blockedY == 1) {
									setState(13);
								} else {
									tryHit(hero);
								}
							}
						} else {
							if (state == 6) {
								if (isFinished()) {
									setState(prevState);
								}
							} else if (state == 13 && isFinished()) {
								setState(14);
							}
							tryHit(hero);
						}
					} else if (kind == 21) {
						// Kind 21 charges from state 5 and stops in state 13 on a hit, on a wall
						// or, while active is false, once the hero is behind it; after the death
						// animation it returns home with full health and charges again.
						if (state != 1) {
							if (state == 5) {
								if (isFinished()) {
									setState(3);
								}
							} else if (state == 3) {
								// Behind means on the side opposite the facing: facing 2 is down,
								// so a hero above (smaller y) is behind.
								if (!active && (facing == 2 && this.y > GameScreen.player.y
										|| facing == 0 && this.y < GameScreen.player.y || facing == 3 && this.x < GameScreen.player.x
										|| facing == 1 && this.x > GameScreen.player.x)) {
									setState(13);
								}
								if (canHitPlayer(hero)) {
									hero.onHit(startHit(), 0, this);
									setState(13);
									break ai;
								}
								playAnim(3, false, false);
								if (blockedX == 1 || blockedY == 1) {
									setState(13);
								}
							} else if (state == 6) {
								if (isFinished()) {
									setState(prevState);
								}
							} else if (state == 13 && isFinished()) {
								// respawn at home with full health
								setWorld(homeX, homeY);
								setState(5);
								health = maxHealth;
							}
						}
						// Hits are ignored during state 5.
						if (state != 5) {
							tryHit(hero);
						}
					} else if (kind == 17) {
						if (cooldown >= 0) {
							cooldown -= 60;
						}
						// Kind 17 hurts the hero only in state 3, with cooldown 1000 between hits.
						if (state == 3 && canHitPlayer(hero)) {
							hero.onHit(startHit(), 0, this);
							cooldown = 1000;
						}
						// Behavior bit 1 runs its own cycle 1, 5, 3, 7 and back to 1, timed by
						// bonus, stunTimer, flightTime and stunTimer as setState assigns them.
						if ((behavior & 1) == 1) {
							if (state == 1) {
								if (stateTimer > 0) {
									stateTimer -= 60;
									if (isFinished()) {
										playAnim(1, false, false);
									}
								} else {
									setState(5);
								}
							} else if (state == 3) {
								if (stateTimer > 0) {
									stateTimer -= 60;
									if (isFinished()) {
										playAnim(3, false, false);
									}
								} else {
									setState(7);
								}
							} else if (state == 5) {
								if (stateTimer > 0) {
									stateTimer -= 60;
								} else {
									setState(3);
								}
							} else if (state == 7) {
								if (stateTimer > 0) {
									stateTimer -= 60;
								} else {
									setState(1);
								}
							}
						} else if ((behavior & 2) == 2) {
							// Bit 2 follows the first linked actor: it starts its warm-up when
							// that actor sits finished in state 1 and drops back to 1 when that
							// actor enters 5 while this one is in 3.
							if (linkTarget == null && linkIds != null && linkIds.length != 0) {
								linkTarget = GameScreen.actors[linkIds[0]];
							}
							if (linkTarget != null) {
								if (linkTarget.state == 1 && linkTarget.isFinished()) {
									if (state == 1) {
										setState(5);
										break ai;
									}
								} else if (linkTarget.state == 5 && state == 3) {
									setState(1);
									break ai;
								}
								if (state == 1) {
									if (isFinished()) {
										playAnim(1, false, false);
									}
								} else if (state == 3) {
									if (isFinished()) {
										playAnim(3, false, false);
									}
								} else if (state == 5) {
									if (stateTimer > 0) {
										stateTimer -= 60;
									} else {
										setState(3);
									}
								}
							}
						} else {
							// Without bits 1 and 2 it copies the linked actor's moves into states
							// 5 and 7 and then runs the same timers.
							if (linkTarget == null && linkIds != null && linkIds.length != 0) {
								linkTarget = GameScreen.actors[linkIds[0]];
							}
							if (linkTarget != null) {
								if (linkTarget.state == 5) {
									if (state != 5) {
										setState(5);
										break ai;
									}
								} else if (linkTarget.state == 7 && state != 7) {
									setState(7);
									break ai;
								}
								if (state == 1) {
									if (isFinished()) {
										playAnim(1, false, false);
									}
								} else if (state == 3) {
									if (isFinished()) {
										playAnim(3, false, false);
									}
								} else if (state == 5) {
									if (stateTimer > 0) {
										stateTimer -= 60;
									} else {
										setState(3);
									}
								} else if (state == 7) {
									if (stateTimer > 0) {
										stateTimer -= 60;
									} else {
										setState(1);
									}
								}
							}
						}
					} else if (kind == 18) {
						Actor player = GameScreen.player;
						// Kind 18 switches to state 6 when the player's attack box reaches it and
						// back to 1 after bonus; those entries write or clear its eventId in
						// GameScreen.lightSources.
						if (state == 6) {
							if (stateTimer > 0) {
								stateTimer -= 60;
							} else {
								setState(1);
							}
							playAnim(6, false, false);
						} else if (state == 1) {
							if (player.canHitPlayer(this)) {
								setState(6);
							}
							playAnim(1, false, false);
						}
					} else if (kind == 20) {
						if (state == 6) {
							if (isFinished()) {
								setState(1);
							}
						} else if (state == 1) {
							if (stateTimer > 0) {
								stateTimer -= 60;
							} else {
								// One health point comes back every bonus, copied with maxHealth
								// to the first linked actor; the timer is topped up by bonus
								// rather than reset, so any overshoot below zero carries over.
								if (health < maxHealth) {
									health++;
									if (linkIds != null && linkIds.length != 0) {
										GameScreen.actors[linkIds[0]].maxHealth = maxHealth;
										GameScreen.actors[linkIds[0]].health = health;
									}
								}
								stateTimer += bonus;
							}
							if (!tryHit(hero)) {
								playAnim(1, false, false);
							}
						}
					} else if (kind == 19) {
						Actor player = GameScreen.player;
						// Kind 19 plays out its death animation and is then removed; in state 1
						// the player's attack box sends it to state 6.
						if (state == 13) {
							if (!isFinished()) {
								stateTimer -= 60;
							} else {
								setState(14);
							}
						} else if (state == 1) {
							if (player.canHitPlayer(this)) {
								setState(6);
							}
							playAnim(1, false, false);
						}
					} else if (kind == 22) {
						if (state == 5) {
							// The fuse counts bonus down, then puts every linked actor into state
							// 5 and sweeps in state 3.
							bonus -= 60;
							if (bonus <= 0) {
								if (linkIds != null && linkIds.length > 0) {
									int len = linkIds.length;
									for (int i = 0; i < len; i++) {
										getLinked(i).setState(5);
									}
								}
								setState(3);
							}
						} else if (state == 3) {
							Actor player = GameScreen.player;
							// The sweep sets health to 0 for the player and for every visible
							// enemy its attack box overlaps, in GameScreen.actors from index 1 and
							// in spawnedActors; it hides when its animation ends.
							if (player.health > 0 && canHitPlayer(player)) {
								player.health = 0;
							}
							int len = GameScreen.actors.length;
							for (int i = 1; i < len; i++) {
								Actor other = GameScreen.actors[i];
								if (other != null && !other.removed && Actor.isEnemyType(other.kind) && other.visible && canHitPlayer(other)) {
									other.health = 0;
								}
							}
							int size = GameScreen.spawnedActors.size();
							for (int i = 0; i < size; i++) {
								Actor other = (Actor) GameScreen.spawnedActors.elementAt(i);
								if (other != null && !other.removed && Actor.isEnemyType(other.kind) && other.visible
										&& canHitPlayer(other)) {
									other.health = 0;
								}
							}
							if (isFinished()) {
								visible = false;
							}
						}
					} else if (kind == 10) {
						// Contact damage with cooldown 1000; the hit test runs before the
						// countdown.
						if (canHitPlayer(hero) && cooldown <= 0) {
							hero.onHit(startHit(), 0, this);
							cooldown = 1000;
						}
						if (cooldown >= 0) {
							cooldown -= 60;
						}
						if (tryHit(hero)) {
							// On a killing blow the player is set to state 0 and ignoreBounds, and
							// every spawned actor's health drops to 0.
							if (health <= 0) {
								GameScreen.player.setState(0);
								GameScreen.player.ignoreBounds = true;
								int size = GameScreen.spawnedActors.size();
								for (int i = 0; i < size; i++) {
									Actor spawn = (Actor) GameScreen.spawnedActors.elementAt(i);
									spawn.health = 0;
								}
							}
						} else if (state == 13) {
							if (stateTimer > 0) {
								stateTimer -= 60;
							} else {
								setState(14);
							}
						} else if (state == 6) {
							if (stateTimer > 0) {
								stateTimer -= 60;
							}
							if (isFinished()) {
								setState(5);
							}
						} else if (state == 1) {
							// The step after a pause depends on the previous state: after a
							// volley, patrol while legs remain or else return home; after
							// recovery, patrol; after patrol, a volley; after returning home,
							// vulnerable state 5.
							if (stateTimer > 0) {
								stateTimer -= 60;
							} else if (prevState == 3) {
								if (aiData[3] > 0) {
									setState(0);
								} else {
									setState(10);
								}
							} else if (prevState == 7) {
								setState(0);
							} else if (prevState == 0) {
								setState(3);
							} else if (prevState == 10) {
								setState(5);
							}
						} else if (state == 5) {
							// State 5 lasts 4000 unless re-entered from hurt state 6; at its end,
							// summons with eventId above 100 die with isSummon set so their drops
							// go to the boss, and the blast starts.
							if (stateTimer > 0) {
								stateTimer -= 60;
								playAnim(5, false, false);
							} else {
								// kill off the summoned minions
								for (int i = 0; i < GameScreen.spawnedActors.size(); i++) {
									Actor spawn = (Actor) GameScreen.spawnedActors.elementAt(i);
									if (spawn.eventId > 100 && spawn.health > 0) {
										spawn.health = 0;
										spawn.isSummon = true;
										spawn.setState(13);
									}
								}
								setState(17);
							}
						} else if (state == 17) {
							// The blast fires when the timer ends; blastHero spares a player on
							// tile layer 2.
							if (stateTimer > 0) {
								stateTimer -= 60;
							} else {
								blastHero();
								setState(7);
							}
							playAnim(17, false, false);
						} else if (state == 7) {
							if (stateTimer > 0) {
								stateTimer -= 60;
								playAnim(7, false, false);
							} else {
								// Recovery ends by triggering the script chosen from health on
								// entering state 7.
								GameScreen.triggerScript(aiData[4], -1);
								setState(1);
							}
						} else if (state == 3) {
							// One projectile per loop of the shooting animation, on its attack
							// frame; flagged stops repeats within a loop. Example with limit 3 and
							// step 15 facing left from angle a: aim starts at a - 15 and the
							// volley fires at a - 15, a, a + 15 and a + 30.
							if (hasBox(1) && !flagged) {
								GameScreen.fireProjectile(this, GameScreen.player);
								flagged = true;
							}
							if (isFinished()) {
								if (aiData[0] < aiData[1]) {
									aiData[0]++;
									if (facing == 3) {
										aimAngle += aiData[2];
									} else if (facing == 1) {
										aimAngle -= aiData[2];
									}
									playAnim(3, true, false);
									flagged = false;
								} else {
									setState(1);
								}
							}
						} else if (state == 0) {
							// A wall reverses facing and, while legs remain, uses one and pauses;
							// the next setState(0) sets the new velocity. A vertical block picks a
							// random horizontal facing.
							if (blockedX == 1) {
								blockedX = 0;
								if (facing == 3) {
									facing = 1;
								} else {
									facing = 3;
								}
								if (aiData[3] > 0) {
									aiData[3]--;
									setState(1);
								}
							} else {
								if (blockedY == 1) {
									blockedX = 0;
									if (Sprite.randomRange(0, 1) == 0) {
										facing = 3;
									} else {
										facing = 1;
									}
								}
								playAnim(0, false, false);
							}
						} else if (state == 10) {
							// A step that would pass homeX snaps onto it and stops, and the next
							// update's exact match ends the return.
							if (homeX == worldX) {
								setState(1);
							} else if (worldX < homeX && worldX + velX >= homeX) {
								worldX = homeX;
								velX = 0;
							} else if (worldX > homeX && worldX + velX <= homeX) {
								worldX = homeX;
								velX = 0;
							}
							playAnim(10, false, false);
						}
					} else if (kind == 25) {
						// Kind 25 cycles through a summon phase (3), a vulnerable phase (5) and an
						// attack (17), joined by the transition animations of states 12 and 10.
						switch (state) {
							case 3: {
								// When the phase timer expires, the summon script for the current
								// phase runs once and aiData[5] records it.
								if (aiData[1] > 0) {
									aiData[1] -= 60;
									if (aiData[1] <= 0) {
										aiData[1] = 0;
										aiData[5] = 1;
										GameScreen.triggerScript(GameData.summonScripts[aiData[4]], -1);
									}
								}
								if (cooldown > 0) {
									cooldown -= 60;
								} else if (aiData[2] > 0) {
									// Each summon reuses the first hidden linked actor, placing it
									// at the hero with a random offset of -16, 0 or 16 pixels per
									// axis, or on the hero if that spot is not walkable; the
									// counters change even when no hidden actor is free.
									if (linkIds != null && linkIds.length > 0) {
										int len = linkIds.length;
										for (int i = 0; i < len; i++) {
											Actor spawn = getLinked(i);
											if (!spawn.visible) {
												// Subtraction binds tighter than the shift: (roll -
												// 1) << 4.
												int offsetX = Sprite.randomRange(0, 2) - 1 << 4;
												int offsetY = Sprite.randomRange(0, 2) - 1 << 4;
												if (!GameScreen.isWalkable(false, hero.x + offsetX, hero.y + offsetY, 8)) {
													offsetX = 0;
													offsetY = 0;
												}
												spawn.setPos(hero.x + offsetX, hero.y + offsetY);
												spawn.setState(3);
												cooldown = bonus;
												spawn.linkTarget = this;
												break;
											}
										}
									}
									aiData[2]--;
									aiData[3]++;
								}
								boolean cleared = false;
								// The phase ends only after all summons are out, the script has
								// run and no spawned actor remains.
								if (aiData[5] == 1 && GameScreen.spawnedActors.isEmpty()) {
									cleared = true;
								}
								if (aiData[2] <= 0 && cleared) {
									setState(12);
								}
								break;
							}
							case 5:
								// GameScreen.pauseFlag is consumed as one hit of 1200 with type 4;
								// the phase is then recomputed from health, so health 550 of 1000
								// is at most 60% and gives phase 1.
								if (GameScreen.pauseFlag) {
									GameScreen.pauseFlag = false;
									hit(1200, 4);
									if (health <= maxHealth * 3 / 10) {
										aiData[4] = 2;
									} else if (health <= maxHealth * 6 / 10) {
										aiData[4] = 1;
									} else {
										aiData[4] = 0;
									}
									if (health <= 0) {
										setState(13);
										break;
									}
								}
								// The vulnerable phase ends in the attack once the time loaded by
								// loadStats goes negative.
								aiData[1] -= 60;
								if (aiData[1] < 0) {
									setState(17);
								}
								break;
							case 10:
								if (isFinished()) {
									setState(3);
								}
								break;
							case 12:
								if (isFinished()) {
									setState(5);
								}
								break;
							case 13:
								if (isFinished()) {
									setState(14);
								}
								break;
							case 17:
								// Frames with an attack box spawn a row and a flash at that box,
								// converted to screen space by the camera offset.
								if (hasBox(1)) {
									GameScreen.spawnRow();
									GameScreen.startFlash(this.x + attackX - GameScreen.cameraX, this.y + attackY - GameScreen.cameraY);
								}
								if (isFinished()) {
									setState(10);
								}
								break;
							default:
								break;
						}
					} else if (kind == 23) {
						// Kind 23 hurts the hero during state 3's animation, then plays state 10's
						// animation and hides in state -1.
						switch (state) {
							case 3:
								if (canHitPlayer(hero)) {
									hero.onHit(startHit(), 0, this);
								}
								if (isFinished()) {
									setState(10);
								}
								break;
							case 10:
								if (isFinished()) {
									setState(-1);
									visible = false;
								}
								break;
							default:
								break;
						}
					} else if (kind == 24) {
						switch (state) {
							case 12: {
								// Each wave mark lets the falling hazard damage each target once:
								// actors take a sixth of the roll, spawned actors a third and the
								// hero all of it.
								int len = GameScreen.actors.length;
								for (int i = 1; i < len; i++) {
									Actor spawn = GameScreen.actors[i];
									if (spawn != null && spawn.lastHitMark != extraData[0] && Actor.isEnemyType(spawn.kind)
											&& canHitPlayer(spawn)) {
										spawn.hit(startHit() / 6, 5);
										spawn.lastHitMark = extraData[0];
									}
								}
								if (GameScreen.spawnedActors != null && !GameScreen.spawnedActors.isEmpty()) {
									int size = GameScreen.spawnedActors.size();
									for (int i = 0; i < size; i++) {
										Actor spawn = (Actor) GameScreen.spawnedActors.elementAt(i);
										if (canHitPlayer(spawn) && spawn != null && spawn.lastHitMark != extraData[0] && Actor.isEnemyType(spawn.kind)) {
											spawn.hit(startHit() / 3, 5);
											spawn.lastHitMark = extraData[0];
										}
									}
								}
								// Hitting the hero ends this update's checks.
								if (hero.lastHitMark != extraData[0] && canHitPlayer(hero)) {
									hero.onHit(startHit(), 0, this);
									hero.lastHitMark = extraData[0];
									break;
								}
								// The hazard ends once it falls below the bottom of the screen or
								// lands on tile layer 1.
								if (this.y > GameScreen.cameraY + Sprite.screenHeight) {
									setState(13);
									break;
								}
								if (GameScreen.hasTile(false, this.x, this.y, 1)) {
									setState(13);
									setVelocity(0, 0);
								}
								break;
							}
							case 13:
								if (isFinished()) {
									setState(14);
								}
								break;
							default:
								break;
						}
					} else if (kind == 26) {
						if (state == 1) {
							// Kind 26 switches to state 6 when the hero's position enters its
							// attack box, shifting 1 right and 5 down; it switches back when the
							// hero leaves, the exit test adding the same 1 and 5 so the box is
							// judged where it was before the shift.
							if (hero.x > this.x + attackX && hero.y > this.y + attackY
									&& hero.x < this.x + attackX + attackWidth && hero.y < this.y + attackY + attackHeight) {
								this.y += 5;
								this.x++;
								setPos(this.x, this.y);
								setState(6);
							}
						} else if (state == 6 && (hero.x + 1 <= this.x + attackX || hero.y + 5 <= this.y + attackY
								|| hero.x + 1 >= this.x + attackX + attackWidth || hero.y + 5 >= this.y + attackY + attackHeight)) {
							this.y -= 5;
							this.x--;
							setPos(this.x, this.y);
							setState(1);
						}
					}
				}
			}
		}
		// Runs for every actor, removed ones and early exits included.
		tick(60);
	}

	/**
	 * Compares the squared pixel distance with the squared range, strictly: offsets 30 and 40
	 * against 50 pixels (12800) give 2500 - 2500 = 0, out of range.
	 */
	private boolean inAggroRange(Actor hero) {
		int dx = hero.worldX - worldX >> 8;
		int dy = hero.worldY - worldY >> 8;
		int range = aggroRange >> 8;
		if (dx * dx + dy * dy - range * range < 0) {
			return true;
		}
		return false;
	}

	/**
	 * Rolls between minDamage and maxDamage, scales by damageScale in tenths and, for kind 0, by
	 * the damage table entry for the player's first skill level in tenths; each division
	 * truncates, so roll 15 with scale 12 gives 18.
	 */
	private int startHit() {
		int damage;
		if (kind == 0) {
			damage = Sprite.randomRange(minDamage, maxDamage) * damageScale / 10 * GameData.damageTable[2][GameScreen.player.skillLevels[0] - 1] / 10;
		} else {
			damage = Sprite.randomRange(minDamage, maxDamage) * damageScale / 10;
		}
		return damage;
	}

	/**
	 * Reports whether the hero's attack box struck this actor this update and applies the effect:
	 * kind 20 loses 10 health only in state 1, other kinds take the hero's own startHit damage and
	 * go to hurt, stun or death. Dying, removed, state 16 and exploding actors never register
	 * hits.
	 */
	private boolean tryHit(Player2 hero) {
		if (enabled) {
			if (kind == 20) {
				if (hero.canHitPlayer(this)) {
					GameScreen.spawnHitEffect(hero, this);
					if (state == 1) {
						health -= 10;
					}
					if (health > 0) {
						setState(6);
					} else {
						setState(13);
					}
					if (hero.comboActive == 0) {
						hero.comboActive = 1;
					}
					if (hero.dashPhase == 0) {
						hero.dashPhase = 1;
					}
					return true;
				}
			} else if (state != 13 && state != 14 && state != 16 && state != 19) {
				boolean valid = false;
				boolean stun = false;
				if (hero.canHitPlayer(this)) {
					int roll = Sprite.randomRange(0, 99);
					// A roll below the hero's defense percentage stuns instead of hurting; kind 6
					// is never stunned.
					if (hero.defense > roll && kind != 6) {
						stun = true;
					}
					valid = true;
				}
				// Hits are ignored during the knockback of a hurt state, during a running stun
				// and, for an immobile actor, outside state 1.
				if (state == 6) {
					if (stateTimer > 0) {
						valid = false;
					}
				} else if (state == 4 && stunTimer > 0) {
					valid = false;
				}
				if (immobile && state != 1) {
					valid = false;
				}
				if (flagged && kind == 3 && valid) {
					// blocks hits coming from the front
					if ((state == 1 || state == 2 || state == 0) && facesTarget(hero)) {
						GameScreen.spawnHitEffect(hero, this);
						setState(8);
						return true;
					}
					// In recoil state 8 a guarding kind 3 keeps ignoring frontal hits.
					if (state == 8 && facesTarget(hero)) {
						valid = false;
					}
				}
				if (valid) {
					GameScreen.spawnHitEffect(hero, this);
					// Damage comes from the hero's own startHit, so the hero's damage range and
					// scale apply.
					int damage = ((Actor) hero).startHit();
					health -= damage;
					if (health <= 0) {
						setState(13);
						return true;
					}
					if (stun) {
						setState(4);
					} else {
						setState(6);
					}
					// Each registered hit sets the hero's comboActive and dashPhase to 1 where
					// they were 0.
					if (hero.comboActive == 0) {
						hero.comboActive = 1;
					}
					if (hero.dashPhase == 0) {
						hero.dashPhase = 1;
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Applies damage from sources other than the hero's swing: type 4 sends the actor into explode
	 * state 19 (kind 25 only dies, once health falls below 0), type 5 into hurt or death; other
	 * types, and actors in states 13, 14 or 16, are ignored. Always returns 0.
	 */
	public final int hit(int dmg, int type) {
		if (state != 13 && state != 14 && state != 16) {
			switch (type) {
				case 4:
					health -= dmg;
					if (kind == 25) {
						if (health < 0) {
							setState(13);
						}
						break;
					}
					setState(19);
					break;
				case 5:
					health -= dmg;
					if (health > 0) {
						setState(6);
						break;
					}
					setState(13);
					break;
				default:
					break;
			}
		}
		return 0;
	}

	/**
	 * Counts the superclass's idle counter down to 0, then passes gameTimer to the superclass's
	 * advance.
	 */
	public final void tick(int gameTimer) {
		if (super.idleTicks > 0) {
			super.idleTicks--;
		}
		super.advance(gameTimer);
	}

	// re-arms the hit-stop that tryConsumeTick gives once per attack
	final void clearHits() {
		pathIdx = attackTicks;
	}

	/**
	 * Multiplies damage and health by the percentage for the current level in GameData.stageScale,
	 * where GameScreen.level is 1-based; a percentage of 150 turns health 1000 into 1500, and each
	 * call multiplies again, so it runs once per actor.
	 */
	public final void scaleStats() {
		maxDamage = maxDamage * GameData.stageScale[GameScreen.level - 1] / 100;
		minDamage = minDamage * GameData.stageScale[GameScreen.level - 1] / 100;
		maxHealth = maxHealth * GameData.stageScale[GameScreen.level - 1] / 100;
		health = health * GameData.stageScale[GameScreen.level - 1] / 100;
	}

	/**
	 * With value 100 this is orig grown by bonus percent: scaled(2000, 100) with bonus 20 gives
	 * 2000 + 4000000 / 10000 = 2400; with value 0 it returns orig.
	 */
	private int scaled(int orig, int value) {
		return orig + value * bonus * orig / 10000;
	}

	public final void clearMotion() {
		velX = 0;
		velY = 0;
	}

	/**
	 * Single entry for changing state: records prevState, runs the entry effects for the kind,
	 * resets leashTimer and loads stateTimer. The returned state can differ from newState, since
	 * entering the dash without a clear line calls setState(2) from inside.
	 */
	public int setState(int newState) {
		prevState = state;
		// Leaving path-finding drops the path and releases the count taken on entry.
		if (prevState == 18) {
			this.path = null;
			pendingHeroes--;
		}
		state = newState;

		if (Actor.isEnemyType(this.kind)) {
			switch (state) {
				case 1:
					// Recovering from a hit stops leftover knockback.
					if (prevState == 6) {
						clearMotion();
					}
					// a hurt enemy may turn immobile, more likely the lower its health
					if (!immobile && (prevState == 6 || prevState == 8 || prevState == 4)) {
						// Chance grows with missing health: armorCur 100 with health 400 of 1000
						// gives 100 * 600 / 1000 = 60. A success divides armorCur by 5; a failure
						// adds armorMax / 5 (40 for armorMax 200), capped at armorMax.
						int chance = armorCur * (maxHealth - health) / maxHealth;
						if (Sprite.randomRange(0, 100) < chance) {
							immobile = true;
							armorCur /= 5;
						} else {
							if (armorMax < 5) {
								armorCur++;
							} else {
								armorCur += armorMax / 5;
							}
							if (armorCur > armorMax) {
								armorCur = armorMax;
							}
						}
					}
					playAnim(1, false, true);
					clearMotion();
					break;
				case 2:
					canAttack = true;
					active = true;
					attackTicks = 0;
					break;
				case 3:
					clearMotion();
					this.actionCode = 0;
					playAnim(3, false, true);
					break;
				case 4: {
					clearMotion();
					// Knockback speed is the hero's actionCode, pushed against the facing: facing
					// 3 is left, so a positive velX pushes right.
					int knockback = ((Actor) GameScreen.player).actionCode;
					playAnim(4, false, true);
					// tryConsumeTick grants one hit-stop per attack, putting the player in state
					// 23.
					if (tryConsumeTick()) {
						GameScreen.player.setState(23);
					}
					if (facing == 3) {
						velX = knockback;
						velY = 0;
					} else if (facing == 1) {
						velX = -knockback;
						velY = 0;
					} else if (facing == 0) {
						velY = knockback;
						velX = 0;
					} else if (facing == 2) {
						velY = -knockback;
						velX = 0;
					}
					break;
				}
				case 6: {
					active = true;
					clearMotion();
					// While the player attacks, the stun lasts the player's idleTicks; otherwise
					// 0xFFFF makes the hurt last until its animation ends.
					if (Player2.isAttacking()) {
						stunTimer = ((Actor) GameScreen.player).idleTicks;
					} else {
						stunTimer = 0xFFFF;
					}
					if (tryConsumeTick()) {
						GameScreen.player.setState(23);
					}
					int knockback = ((Actor) GameScreen.player).actionCode;
					playAnim(6, false, true);
					if (facing == 3) {
						velX = knockback;
						velY = 0;
					} else if (facing == 1) {
						velX = -knockback;
						velY = 0;
					} else if (facing == 0) {
						velY = knockback;
						velX = 0;
					} else if (facing == 2) {
						velY = -knockback;
						velX = 0;
					}
					break;
				}
				case 7:
					clearMotion();
					// Recovery clears the attack choice, kind 8's clinging data and immobile.
					this.actionCode = 0;
					if (kind == 8) {
						extraData[0] = 0;
						extraData[1] = 0;
						extraData[2] = 0;
					}
					immobile = false;
					break;
				case 8: {
					clearMotion();
					int knockback = ((Actor) GameScreen.player).actionCode;
					playAnim(8, false, true);
					if (facing == 3) {
						velX = knockback;
						velY = 0;
					} else if (facing == 1) {
						velX = -knockback;
						velY = 0;
					} else if (facing == 0) {
						velY = knockback;
						velX = 0;
					} else if (facing == 2) {
						velY = -knockback;
						velX = 0;
					}
					break;
				}
				case 10:
					active = false;
					break;
				case 11:
					canAttack = true;
					break;
				case 13:
					clearMotion();
					// Summons killed by kind 10 drop their rewards toward the boss, all others
					// toward the player; GameScreen.enemyCount drops on each entry into 13.
					if (isSummon) {
						GameScreen.dropRewards(this, GameScreen.boss, rewardCoins, rewardHealth, rewardMana, this.x, this.y);
					} else {
						GameScreen.dropRewards(this, GameScreen.player, rewardCoins, rewardHealth, rewardMana, this.x, this.y);
					}
					playAnim(13, true, false);
					GameScreen.enemyCount--;
					break;
				case 14:
					visible = false;
					removed = true;
					break;
				case 15:
					clearMotion();
					this.actionCode = 0;
					aimAngle = Input.angleBetween(GameScreen.player.worldX, GameScreen.player.worldY, worldX, worldY);
					playAnim(15, false, true);
					break;
				case 16:
					clearMotion();
					playAnim(16, false, true);
					break;
				case 17:
					if (attackType == 0) {
						clearMotion();
						this.actionCode = 0;
						playAnim(17, false, true);
						break;
					}
					if (attackType == 1) {
						// projectile aimed at the hero
						if (moveTo(GameScreen.player, true, false) == 1) {
							// The dash starts only with a clear line (moveTo with stuck true
							// ignores aggro range), along the angle to the player with each
							// product shifted right by 8.
							int angle = Input.angleBetween(GameScreen.player.worldX, GameScreen.player.worldY, worldX, worldY);
							velY = moveSpeed * Sprite.sinFixed(angle) >> 8;
							velX = moveSpeed * Sprite.cosFixed(angle) >> 8;
							playAnim(17, false, true);
							if (kind == 5) {
								this.replayAttack = true;
							}
							break;
						}
						this.setState(2);
						break;
					}
					if (attackType == 2) {
						clearMotion();
						this.actionCode = 0;
						playAnim(17, false, true);
					}
					break;
				case 18:
					// Paired with the decrement at the top of this method.
					pendingHeroes++;
					break;
				case 19:
					velX = 0;
					velY = 0;
					playAnim(19, true, true);
					break;
				default:
					break;
			}
		} else if (kind == 12) {
			switch (state) {
				case 2:
					// A flying shot faces along its velocity.
					updateFacing(velX, velY);
					break;
				case 3:
					// Reaching the target at launch deals a fixed 10 of type 1 and hides the shot.
					GameScreen.player.onHit(10, 1, this);
					visible = false;
					enabled = false;
					break;
				case 13:
					visible = false;
					enabled = false;
					break;
				default:
					break;
			}
		} else if (kind == 14) {
			switch (state) {
				case 6:
					if (tryConsumeTick()) {
						GameScreen.player.setState(23);
					}
					break;
				case 13:
					playAnim(13, false, false);
					GameScreen.dropRewards(this, GameScreen.player, rewardCoins, rewardHealth, rewardMana, this.x, this.y);
					GameScreen.playSound(0);
					break;
				case 14:
					visible = false;
					removed = true;
					break;
				default:
					break;
			}
		} else if (kind == 15) {
			switch (state) {
				case 13:
					playAnim(13, false, false);
					break;
				case 14:
					playAnim(14, true, false);
					break;
				default:
					break;
			}
		} else if (kind != 16 && kind != 21) {
			if (kind == 17) {
				// Every kind 17 entry stops motion; states 1 and 3 play sequences 7 and 5.
				clearMotion();
				switch (state) {
					case 1:
						playAnim(7, true, false);
						break;
					case 3:
						playAnim(5, true, false);
						break;
					default:
						break;
				}
			} else if (kind == 18) {
				clearMotion();
				switch (state) {
					case 1:
						// Returning to 1 overwrites every slot holding eventId with -1; entering 6
						// writes it into the first -1 slot, if any.
						for (int i = 0; i < GameScreen.lightSources.length; i++) {
							if (GameScreen.lightSources[i] == eventId) {
								GameScreen.lightSources[i] = -1;
							}
						}
						playAnim(1, true, false);
						break;
					case 6:
						for (int i = 0; i < GameScreen.lightSources.length; i++) {
							if (GameScreen.lightSources[i] == -1) {
								GameScreen.lightSources[i] = eventId;
								break;
							}
						}
						playAnim(6, true, false);
						break;
					default:
						break;
				}
			} else if (kind == 20) {
				clearMotion();
				switch (state) {
					case 1:
						playAnim(1, true, false);
						break;
					case 6:
						playAnim(6, true, false);
						break;
					case 13:
						if (linkIds != null && linkIds.length != 0) {
							// Death passes to the first linked actor.
							GameScreen.actors[linkIds[0]].setState(13);
						}
						playAnim(13, true, false);
						break;
					default:
						break;
				}
			} else if (kind == 19) {
				// flagged is true only in states 1 and 13.
				flagged = false;
				switch (state) {
					case 1:
						flagged = true;
						playAnim(1, true, false);
						break;
					case 13:
						flagged = true;
						playAnim(13, true, false);
						GameScreen.playSound(0);
						break;
					default:
						break;
				}
			} else if (kind == 23) {
				if (state == 3) {
					visible = true;
					playAnim(3, true, false);
				} else if (state == 10) {
					playAnim(10, true, false);
				}
			} else if (kind == 25) {
				switch (state) {
					case 3:
						// loadStats reads the new state, so it must follow the assignment of state
						// above.
						loadStats(aiData[4]);
						playAnim(3, true, true);
						break;
					case 5:
						loadStats(aiData[4]);
						playAnim(5, true, true);
						break;
					case 10:
						playAnim(10, true, false);
						break;
					case 12:
						playAnim(12, true, false);
						break;
					case 13:
						playAnim(13, true, false);
						break;
					case 17:
						playAnim(17, true, false);
						break;
					default:
						break;
				}
			} else if (kind == 10) {
				switch (state) {
					case 0:
						// A vertical facing becomes a random horizontal one before the patrol
						// velocity is set.
						if (facing == 0 || facing == 2) {
							if (Sprite.randomRange(0, 1) == 0) {
								facing = 3;
							} else {
								facing = 1;
							}
						}
						if (facing == 3) {
							velX = -moveSpeed;
						} else {
							velX = moveSpeed;
						}
						playAnim(0, true, false);
						break;
					case 1:
						clearMotion();
						playAnim(1, true, false);
						GameScreen.respawnMode = false;
						break;
					case 3:
						flagged = false;
						aiData[0] = 0;
						playAnim(3, true, false);
						aimAngle = Input.angleBetween(GameScreen.player.worldX, GameScreen.player.worldY, worldX, worldY);
						if (facing == 3) {
							aimAngle -= aiData[2];
						} else if (facing == 1) {
							aimAngle += aiData[2];
						}
						break;
					case 5:
						playAnim(5, true, false);
						break;
					case 6:
						if (tryConsumeTick()) {
							GameScreen.player.setState(23);
						}
						playAnim(6, true, false);
						break;
					case 7:
						Fx.clear();
						Fx.spawn(30, 20);
						clearMotion();
						playAnim(7, false, false);
						// Below 30% health: 4 patrol legs and script 102; below 60%: 4 and 101;
						// otherwise 2 and 100. Health 450 of 1000 is 45% and picks 101.
						if (health * 100 / maxHealth < 30) {
							aiData[3] = 4;
							aiData[4] = 102;
						} else if (health * 100 / maxHealth < 60) {
							aiData[3] = 4;
							aiData[4] = 101;
						} else {
							aiData[3] = 2;
							aiData[4] = 100;
						}
						break;
					case 10:
						if (facing == 3) {
							velX = -moveSpeed;
						} else {
							velX = moveSpeed;
						}
						playAnim(10, true, false);
						break;
					case 13:
						clearMotion();
						playAnim(13, true, false);
						break;
					case 17:
						clearMotion();
						playAnim(17, true, false);
						break;
					case 20:
						playAnim(20, true, false);
						break;
					default:
						break;
				}
			} else if (kind == 22) {
				if (state == 5) {
					// Entering 5 clears removed, so update runs this actor again.
					removed = false;
				} else if (state == 3) {
					setAnim(1, true, false);
				} else if (state == 14) {
					visible = true;
					flagged = true;
					setAnim(2, true, false);
				}
			} else if (kind == 24) {
				if (state == 12) {
					setVelocity(0, moveSpeed);
					playAnim(12, true, false);
				} else if (state == 13) {
					setVelocity(0, moveSpeed);
					playAnim(13, true, false);
				}
			}
		} else {
			// Entries shared by kinds 16 and 21: a charge takes its facing from behavior and, if
			// standing, a velocity of moveSpeed that way; kind 16's death adds a spawned actor
			// with eventId 10000 to spawnedActors.
			switch (state) {
				case 1:
					clearMotion();
					playAnim(1, false, false);
					break;
				case 3:
					facing = (byte) behavior;
					if (velX == 0 && velY == 0) {
						if (facing == 0) {
							setVelocity(0, -moveSpeed);
						} else if (facing == 2) {
							setVelocity(0, moveSpeed);
						} else if (facing == 3) {
							setVelocity(-moveSpeed, 0);
						} else if (facing == 1) {
							setVelocity(moveSpeed, 0);
						}
					}
					playAnim(3, false, false);
					break;
				case 5:
					playAnim(5, true, false);
					break;
				case 6:
					clearMotion();
					playAnim(6, false, false);
					break;
				case 13:
					clearMotion();
					playAnim(13, false, false);
					if (kind == 16) {
						Actor projectile = GameScreen.spawnActor(1, this.x, this.y, 1000);
						projectile.eventId = 10000;
						projectile.visible = true;
						GameScreen.spawnedActors.addElement(projectile);
					}
					break;
				default:
					break;
			}
		}

		// Every state change resets the leash countdown.
		leashTimer = 0;
		// Durations built with scaled(..., 100) grow with bonus; those built with value 0 are
		// fixed.
		if (Actor.isEnemyType(kind)) {
			switch (state) {
				case 0:
					stateTimer = scaled(2000, 100);
					break;
				case 1:
					if (prevState == 12) {
						stateTimer = scaled(500, 100);
					} else {
						stateTimer = scaled(1000, 100);
					}
					// Kind 8 coming from a chase, and immobile actors, get no pause.
					if (kind == 8 && prevState == 2) {
						stateTimer = 0;
					}
					if (immobile) {
						stateTimer = 0;
					}
					break;
				case 2:
					stateTimer = scaled(1500, 100);
					break;
				case 4:
					stateTimer = scaled(2000, 100);
					stunTimer = scaled(2000, 0);
					break;
				case 6:
					stateTimer = scaled(130, 0);
					break;
				case 8:
					stateTimer = scaled(130, 0);
					break;
				case 11:
					if (prevState == 0) {
						stateTimer = scaled(200, 0);
					}
					break;
				case 13:
					stateTimer = scaled(4000, 0);
					break;
				case 17:
					if (attackType == 0) {
						stateTimer = 0;
						break;
					}
					if (attackType == 1) {
						stateTimer = scaled(1000, 0);
						break;
					}
					stateTimer = 0;
					break;
				default:
					stateTimer = 0;
					break;
			}
		} else if (kind == 10) {
			switch (state) {
				case 0:
					stateTimer = 0;
					break;
				case 1:
					if (prevState == 7) {
						stateTimer = 1000;
					}
					break;
				case 5:
					// Being hurt does not restart the vulnerable window.
					if (prevState != 6) {
						stateTimer = 4000;
					}
					break;
				case 6:
					break;
				case 7:
					stateTimer = 2000;
					break;
				case 13:
					stateTimer = 2000;
					break;
				case 17:
					stateTimer = 3000;
					break;
				default:
					stateTimer = 0;
					break;
			}
		} else if (kind == 14) {
			if (state == 6) {
				stateTimer = 200;
			} else {
				stateTimer = 0;
			}
		} else if (kind == 17) {
			switch (state) {
				case 1:
					if ((behavior & 1) == 1) {
						stateTimer = bonus;
					}
					break;
				case 3:
					if ((behavior & 1) == 1) {
						stateTimer = flightTime;
					}
					break;
				case 5:
					if ((behavior & 1) == 1) {
						stateTimer = stunTimer;
						break;
					}
					if ((behavior & 2) == 2) {
						// Without bit 1 these durations read linkTarget, which must be resolved
						// before states 5 and 7 are entered.
						stateTimer = linkTarget.stunTimer / 2;
						break;
					}
					stateTimer = linkTarget.stunTimer + 400;
					break;
				case 7:
					if ((behavior & 1) == 1) {
						stateTimer = stunTimer;
						break;
					}
					if ((behavior & 2) == 2) {
						stateTimer = linkTarget.stunTimer;
						break;
					}
					stateTimer = linkTarget.stunTimer + 400;
					break;
				default:
					break;
			}
		} else if (kind == 18) {
			if (state == 6) {
				stateTimer = bonus;
			}
		} else if (kind == 20) {
			if (state == 1) {
				stateTimer = bonus;
			}
		}
		return this.state;
	}

	/**
	 * With another actor as target, sets a velocity of length speed toward it and returns 0, or
	 * returns 2 once within meleeRange and 1 when the leash breaks. With itself as target it heads
	 * home instead.
	 */
	private int moveToward(Actor hero, int tick) {
		if (hero != this) {
			int moveX = hero.worldX - worldX >> 8;
			int moveY = hero.worldY - worldY >> 8;
			// The code treats sqrtFixed's result as pixels and shifts it back to fixed point for
			// the comparison with meleeRange.
			if (Sprite.sqrtFixed(moveX * moveX + moveY * moveY) << 8 > meleeRange) {
				int distance = Sprite.sqrtFixed(moveX * moveX + moveY * moveY);
				// stop chasing once both are too far from home
				if (leashRange > 0 && Math.abs(worldX - homeX) + Math.abs(worldY - homeY) >= leashRange
						&& Math.abs(hero.worldX - homeX) + Math.abs(hero.worldY - homeY) >= leashRange) {
					// Returns 1 once leashTimer is no longer positive; before that it counts down
					// by tick.
					if (leashTimer <= 0) {
						velX = 0;
						velY = 0;
						leashTimer = 0;
						return 1;
					}
					leashTimer -= tick;
				}
				if (distance == 0) {
					velX = 0;
					velY = 0;
					return 2;
				}
				velX = moveX * speed / distance;
				velY = moveY * speed / distance;
				// Behavior bit 1 actors stand still and report being in range.
				if ((behavior & 1) == 1 && kind != 12) {
					velX = 0;
					velY = 0;
					return 2;
				}
				return 0;
			}
			return 2;
		}
		// Going home runs at twice speed until the Manhattan distance is within wanderRange:
		// offset (2560, -1280) with speed 300 gives distance 3840 and velocity (400, -200).
		int moveX = homeX - worldX;
		int moveY = homeY - worldY;
		int distance = Math.abs(moveX) + Math.abs(moveY);
		if (distance > wanderRange) {
			velX = moveX * speed / distance << 1;
			velY = moveY * speed / distance << 1;
			return 0;
		}
		return 2;
	}

	/**
	 * Asks the argument whether it overlaps this actor's hit box; the crowding check calls it on
	 * the other actor, so that actor's hit box is the one tested.
	 */
	private boolean overlaps(Actor hero) {
		return hero.overlapsBox(this.x + hitX, this.y + hitY, hitWidth, hitHeight);
	}

	/**
	 * Flees or strafes when the target is within half of timer (Manhattan, fixed point): past
	 * leashRange from home it refuses with -1, past half of leashRange it strafes perpendicular to
	 * the target, closer in it backs straight away. Returns 500, or 1000 inside a quarter of
	 * timer, as the evade time; timer 32768 reacts within 16384 and doubles within 8192.
	 */
	private int stepToward(Actor hero, int timer) {
		if (speed != 0) {
			int heroDistance = Math.abs(hero.worldX - worldX) + Math.abs(hero.worldY - worldY);
			if (heroDistance < timer / 2) {
				int mode;
				if (leashRange > 0) {
					int fromHome = Math.abs(homeX - worldX) + Math.abs(homeY - worldY);
					if (fromHome >= leashRange) {
						mode = 0;
					} else if (fromHome >= leashRange / 2) {
						mode = 1;
					} else {
						mode = 2;
					}
				} else {
					mode = 2;
				}
				if (mode == 0) {
					return -1;
				}
				int multiplier = 1;
				if (heroDistance < timer / 4) {
					multiplier = 2;
				}
				int tx = hero.x - this.x;
				int ty = hero.y - this.y;
				int distance = Sprite.sqrtFixed(tx * tx + ty * ty);
				if (distance == 0) {
					distance = 1;
				}
				if (mode == 1) {
					velX = -speed * ty / distance;
					velY = speed * tx / distance;
				} else {
					velX = -speed * tx / distance;
					velY = -speed * ty / distance;
				}
				return multiplier * 500;
			}
		}
		return -1;
	}

	/**
	 * Tests whether the given actor overlaps this actor's attack box, whichever side attacks:
	 * enemies pass the hero, and the hero is called with an enemy. False while cooldown is
	 * positive or the box is empty.
	 */
	boolean canHitPlayer(Actor hero) {
		boolean hit = false;
		if (cooldown > 0) {
			return false;
		}
		if (attackWidth != 0 && attackHeight != 0) {
			hit = hero.overlapsBox(this.x + attackX, this.y + attackY, attackWidth, attackHeight);
		}
		return hit;
	}

	/**
	 * Picks a detour around a block, setting lockTileX or lockTileY to the 8-pixel cell to reach
	 * and a velocity toward it; targetX and targetY matter only when neither vertical option fits.
	 * Always returns 0.
	 */
	private int steerAround(int targetX, int targetY) {
		// Blocked on both axes, (vx, vy) turns into (-vy, -vx), so (100, 0) becomes (0, -100), and
		// both flags are cleared.
		if (this.blockedX == 1 && this.blockedY == 1) {
			int tmp = velX;
			velX = -velY;
			velY = -tmp;
			this.blockedX = 0;
			this.blockedY = 0;
		} else {
			if (this.blockedY == 1) {
				// blocked vertically: look for the nearest opening to the left or right
				int x = this.x / 8;
				int y = this.y / 8;
				int scanX = x;
				int scanY = y;
				lockTileX = x;
				// Finds the blocking row ahead by walking the current column while cells are
				// walkable; these calls take cell coordinates.
				if (velY > 0) {
					while (GameScreen.isWalkable(true, x, scanY, 8)) {
						scanY++;
					}
				} else if (velY < 0) {
					while (GameScreen.isWalkable(true, x, scanY, 8)) {
						scanY--;
					}
				}
				int stepsToLeft = 0;
				int stepsToRight = 0;
				int openLeft = 0;
				boolean pickLeft = true;
				// stepsToLeft counts blocked cells leftward along that row to the nearest gap,
				// openLeft the free cells leftward on the actor's own row, each capped at 6; left
				// is chosen unless the gap lies farther than the free run, and the right side gets
				// no such check.
				while (!GameScreen.isWalkable(true, scanX, scanY, 8)) {
					if (stepsToLeft > 5) {
						stepsToLeft = 6;
						break;
					}
					stepsToLeft++;
					scanX--;
				}
				for (int i = x; GameScreen.isWalkable(true, i, y, 8); i--) {
					if (openLeft > 5) {
						openLeft = 6;
						break;
					}
					openLeft++;
				}
				if (stepsToLeft > openLeft) {
					pickLeft = false;
				}
				for (int i = x; !GameScreen.isWalkable(true, i, scanY, 8); i++) {
					if (stepsToRight > 5) {
						stepsToRight = 6;
						break;
					}
					stepsToRight++;
				}
				// The extra cell aims one past the gap's edge: x 10 with a gap 3 cells left gives
				// lockTileX 6 and velX -moveSpeed.
				stepsToRight++;
				stepsToLeft++;
				if (pickLeft) {
					lockTileX -= stepsToLeft;
					this.velX = -moveSpeed;
				} else {
					lockTileX += stepsToRight;
					this.velX = moveSpeed;
				}
				if (lockTileX < 0) {
					lockTileX = 0;
				}
				velY = 0;
				return 0;
			}
			if (this.blockedX == 1) {
				// blocked horizontally: look for the nearest opening above or below
				int x = this.x / 8;
				int y = this.y / 8;
				int scanX = x;
				int scanY = y;
				lockTileY = y;
				if (this.velX > 0) {
					while (GameScreen.isWalkable(true, scanX, y, 8)) {
						scanX++;
					}
				} else if (this.velX < 0) {
					while (GameScreen.isWalkable(true, scanX, y, 8)) {
						scanX--;
					}
				}
				int up = 0;
				int down = 0;
				int openUp = 0;
				int openDown = 0;
				boolean pickUp = true;
				boolean pickDown = true;
				// The same search vertically along the blocking column: up and down count blocked
				// cells to a gap (at most 6), openUp and openDown the free cells on the actor's
				// own column.
				while (!GameScreen.isWalkable(true, scanX, scanY, 8) && up <= 5) {
					up++;
					scanY--;
				}
				for (int i = y; GameScreen.isWalkable(true, x, i, 8); i--) {
					if (openUp > 5) {
						openUp = 6;
						break;
					}
					openUp++;
				}
				if (up > openUp) {
					pickUp = false;
				}
				int i = y;
				while (!GameScreen.isWalkable(true, scanX, i, 8) && down <= 5) {
					down++;
					i++;
				}
				int j = y;
				while (GameScreen.isWalkable(true, x, j, 8) && openDown <= 5) {
					openDown++;
					j++;
				}
				if (down > openDown) {
					pickDown = false;
				}
				up++;
				down++;
				// When neither side fits, the actor moves up if the target is not below it and
				// down otherwise, switching sides if that scan reached its cap, which the
				// increment makes 7.
				if (!pickUp && !pickDown) {
					if (worldY >= targetY) {
						if (up != 7) {
							lockTileY -= up;
							velY = -moveSpeed;
						} else {
							lockTileY += down;
							velY = moveSpeed;
						}
					} else if (down == 7) {
						lockTileY -= up;
						velY = -moveSpeed;
					} else {
						lockTileY += down;
						velY = moveSpeed;
					}
				} else if (pickUp) {
					lockTileY -= up;
					velY = -moveSpeed;
				} else {
					lockTileY += down;
					velY = moveSpeed;
				}
				// Cell coordinates are clamped at 0.
				if (lockTileY < 0) {
					lockTileY = 0;
				}
				this.velX = 0;
				return 0;
			}
		}
		return 0;
	}

	/**
	 * Tests line of sight to the target over 8-pixel cells: 0 when outside the bounded camera box
	 * or, unless stuck is true, outside aggro range; 2 when any cell on the line is unwalkable; 1
	 * when the line is clear.
	 */
	public final int moveTo(Actor hero, boolean stuck, boolean safetyCheck) {
		if (GameScreen.cameraBounded && (this.x < GameScreen.boundLeft || this.x > GameScreen.boundRight
				|| this.y < GameScreen.boundTop || this.y > GameScreen.boundBottom)) {
			return 0;
		}
		if (!inAggroRange(hero) && !stuck) {
			return 0;
		}

		// walk the 8 pixel cells between both actors
		int cellX = this.x / 8;
		int cellY = this.y / 8;
		int targetX = hero.x / 8;
		int targetY = hero.y / 8;
		int dx = targetX - cellX;
		int dy = targetY - cellY;
		int steps = dx > 0 ? 1 : -1;
		int dirY = dy > 0 ? 1 : -1;
		int absDx = 2 * Math.abs(dx);
		int absDy = 2 * Math.abs(dy);
		// The starting cell counts too; an unwalkable start reports blocked.
		if (!GameScreen.isWalkableEx(true, cellX, cellY, 8, safetyCheck)) {
			return 2;
		}
		// Bresenham-style walk on doubled deltas along the major axis; every cell visited, the
		// target's included, must be walkable. For dx 4 and dy 2 the error starts at 0 and the
		// walk visits (1,1), (2,1), (3,2), (4,2) from the start.
		if (absDy > absDx) {
			int error = (absDx << 1) - absDy;
			while (cellY != targetY) {
				if (error >= 0) {
					cellX += steps;
					error -= absDy;
				}
				cellY += dirY;
				error += absDx;
				if (!GameScreen.isWalkableEx(true, cellX, cellY, 8, safetyCheck)) {
					return 2;
				}
			}
		} else {
			int error = (absDy << 1) - absDx;
			while (cellX != targetX) {
				if (error >= 0) {
					cellY += dirY;
					error -= absDx;
				}
				cellX += steps;
				error += absDy;
				if (!GameScreen.isWalkableEx(true, cellX, cellY, 8, safetyCheck)) {
					return 2;
				}
			}
		}

		return 1;
	}

	/**
	 * Draws an enemy's health bar above the sprite, then the sprite itself; the bar is 34 by 5 in
	 * black with a red fill 32 * health / maxHealth wide, so 500 of 1000 fills 16 pixels. Kind 15
	 * and non-enemy kinds get no bar.
	 */
	public void paint(Graphics g, int deltaX, int deltaY) {
		if (kind != 15) {
			boolean visible = false;
			if (Actor.isEnemyType(kind)) {
				if (kind == 20) {
					visible = true;
				} else if (Sprite.platformMode == 2) {
					if (state >= 0 && state != 13 && state != 14) {
						visible = true;
					}
				} else if (Sprite.platformMode == 1 && active) {
					visible = true;
				}
				if (health > 0 && visible) {
					measureBounds();
					int x1 = deltaX - 16 + this.x;
					int y1 = deltaY + Input.shakeOffset - 6 - barOffset + this.y;
					g.setColor(0x000000);
					g.fillRect(x1, y1, 34, 5);
					g.setColor(0xFF0000);
					g.fillRect(x1 + 1, y1 + 1, 32 * health / maxHealth, 3);
				}
			}
		}
		drawAt(g, deltaX, deltaY);
	}

	/**
	 * Facing codes are 0 up, 2 down, 3 left and 1 right; the vertical axis wins only when strictly
	 * larger, and a zero vector leaves facing unchanged.
	 */
	private void updateFacing(int velX, int velY) {
		if (Math.abs(velY) > Math.abs(velX)) {
			if (velY < 0) {
				facing = 0;
				return;
			}
			facing = 2;
			return;
		}
		if (velX != 0) {
			if (velX < 0) {
				facing = 3;
				return;
			}
			facing = 1;
		}
	}

	/**
	 * Maps a logical state index to a sprite sequence and plays it. Kinds 25 and 10 use fixed
	 * tables, enemies add the facing to a base sequence index through Sprite.animFrame, and other
	 * kinds pick sequence numbers directly; facing right or an explicit flip mirrors the sprite
	 * with transform 2.
	 */
	private void playAnim(int index, boolean sustain, boolean animate) {
		boolean flip = false;
		int animationState = -1;
		int animationIndex = -1;
		int flipMode = 0;
		boolean loop = false;
		boolean strip = true;
		int dx = 0;
		int dy = 0;
		if (GameScreen.player != null) {
			dx = GameScreen.player.worldX - worldX;
			dy = GameScreen.player.worldY - worldY;
		}

		if (kind == 25) {
			// Kind 25 ignores index and maps its current state.
			switch (state) {
				case 3:
					setAnim(11, sustain, true);
					return;
				case 5:
					setAnim(2, sustain, true);
					return;
				case 10:
					setAnim(1, sustain, false);
					return;
				case 12:
					setAnim(0, sustain, false);
					return;
				case 13:
					setAnim(10, sustain, false);
					break;
				case 17: {
					int animation = -1;
					if (aiData[4] == 0) {
						animation = 4;
					} else if (aiData[4] == 1) {
						animation = 5;
					} else if (aiData[4] == 2) {
						animation = 6;
					}
					setAnim(animation, sustain, false);
					return;
				}
				default:
					break;
			}
			return;
		}
		if (kind == 10) {
			if (index != 0 && index != 10) {
				if (index == 6) {
					setAnim(8, sustain, false);
					return;
				}
				if (index == 1) {
					setAnim(0, sustain, false);
					return;
				}
				if (index == 3) {
					if (facing == 3) {
						setAnim(1, sustain, false);
						return;
					}
					if (facing == 1) {
						setAnim(2, sustain, false);
						return;
					}
					setAnim(1, sustain, false);
					return;
				}
				if (index == 5) {
					setAnim(6, sustain, false);
					return;
				}
				if (index == 17) {
					setAnim(5, sustain, false);
					return;
				}
				if (index == 7) {
					setAnim(7, sustain, false);
					return;
				}
				if (index == 13) {
					if (!isAnim(9)) {
						setAnim(9, sustain, false);
						return;
					}
				} else if (index == 20) {
					setAnim(12, sustain, false);
				}
				return;
			}
			// Kind 10's walk and return share sequence 4, mirrored unless facing left.
			if (facing == 3) {
				setAnim(4, sustain, false);
				return;
			}
			setAnim(4, sustain, false, 2);
			return;
		}
		if (Actor.isEnemyType(kind)) {
			switch (index) {
				case 0:
				case 1:
				case 2:
					// Idle, pause and chase share sequence 0 when standing and 4 when moving, with
					// facing taken from the velocity.
					dx = velX;
					dy = velY;
					if (velY == 0 && velX == 0) {
						animationIndex = 0;
					} else {
						animationIndex = 4;
					}
					if (kind == 8) {
						loop = true;
					}
					break;
				case 3:
					animationIndex = 8;
					if (kind == 5) {
						animationIndex = 44;
					}
					if (kind == 2 && phase == 3) {
						phase = 1;
					}
					break;
				case 4:
					animationIndex = 12;
					break;
				case 6:
					animationIndex = 16;
					break;
				case 8:
					if (kind == 3) {
						animationIndex = 44;
						strip = true;
					}
					break;
				case 10:
					dx = velX;
					dy = velY;
					animationIndex = 4;
					if (kind == 8) {
						loop = true;
					}
					if (kind == 6) {
						strip = false;
					}
					break;
				case 13:
					// dying
					animationIndex = 20;
					if (kind == 1 || kind == 2 || kind == 3 || kind == 4) {
						strip = false;
					}
					// Kind 2's death runs a chain: after 12 comes 25, then a looping 26, then 27
					// once stateTimer drops below 500.
					if (kind == 2) {
						if (phase == 1) {
							phase = 3;
						}
						if (isAnim(12)) {
							animationIndex = -1;
							if (isFinished()) {
								animationState = 25;
							}
							break;
						}
						if (isAnim(25)) {
							animationIndex = -1;
							if (isFinished()) {
								animationState = 26;
								loop = true;
							}
							break;
						}
						if (isAnim(26)) {
							animationIndex = -1;
							if (this.stateTimer < 500) {
								animationState = 27;
							}
							break;
						}
						if (isAnim(27)) {
							animationIndex = -1;
						}
					}
					break;
				case 15:
					if (kind == 4) {
						// Kind 4 aims by angle sector: sectors below 12 map to mirrored sequences
						// 15 - sector / 2, the rest to 3 + sector / 2, so sector 4 gives 13
						// mirrored and sector 14 gives 10.
						int sector = Input.angleSector(aimAngle);
						strip = false;
						if (sector >= 0 && sector < 12) {
							animationState = 15 - (sector >> 1);
							this.facing = 1;
							flip = true;
							break;
						}
						animationState = 9 + (sector >> 1) - 6;
						this.facing = 3;
						break;
					}
					if (kind == 5) {
						animationIndex = 8;
						break;
					}
					if (kind == 9) {
						animationIndex = 24;
					}
					break;
				case 16:
					animationIndex = 28;
					break;
				case 17:
					animationIndex = 24;
					if (kind == 2 && phase == 3) {
						phase = 1;
					}
					break;
				case 19:
					// exploding
					if (isAnim(Sprite.animFrame(kind, 40))) {
						if (health > 0) {
							animationIndex = 32;
						} else {
							animationIndex = 36;
						}
					} else {
						animationIndex = 40;
					}
					strip = false;
					break;
				default:
					break;
			}
		} else {
			strip = false;
			if (index != 0 && index != 2 && index != 1) {
				if (index == 3) {
					if (kind == 16) {
						if (this.facing != 1 && this.facing != 3) {
							animationState = 3;
						} else {
							animationState = 5;
						}
					} else if (kind == 21) {
						animationState = 1;
					} else if (kind == 17) {
						animationState = 2;
					} else if (kind == 23) {
						animationState = 1;
					}
				} else if (index == 5) {
					if (kind == 17) {
						animationState = 1;
					} else if (kind == 21) {
						animationState = 7;
					}
				} else if (index == 7) {
					if (kind == 17) {
						animationState = 3;
					}
				} else if (index == 6) {
					if (kind == 16) {
						if (this.facing != 1 && this.facing != 3) {
							animationState = 2;
						} else {
							animationState = 7;
						}
					} else if (kind == 21) {
						animationState = 2;
					} else if (kind == 18) {
						animationState = 2;
					} else if (kind == 20) {
						animationState = 1;
					}
				} else if (index != 16) {
					if (index == 10) {
						dx = velX;
						dy = velY;
						if (kind == 23) {
							animationState = 3;
						}
					} else if (index == 14) {
						if (kind == 15) {
							animationState = 2;
						}
					} else if (index == 13) {
						// dying
						if (kind == 14) {
							// Kind 14's death goes from sequence 0 to 1 or from 2 to 3, and leaves
							// an already running death sequence alone.
							if (!isAnim(1) && !isAnim(3)) {
								if (isAnim(0)) {
									animationState = 1;
								} else if (isAnim(2)) {
									animationState = 3;
								}
							}
						} else if (kind == 15) {
							animationState = 1;
						} else if (kind == 16) {
							if (this.facing != 1 && this.facing != 3) {
								animationState = 1;
							} else {
								animationState = 6;
							}
						} else if (kind == 21) {
							animationState = 3;
						} else if (kind == 20) {
							animationState = 2;
						} else if (kind == 19) {
							animationState = 7;
						} else if (kind == 24) {
							animationState = 1;
						}
					} else if (index == 12 && kind == 24) {
						animationState = 0;
						loop = true;
					}
				}
			} else {
				boolean standing = true;
				if (velY != 0 || velX != 0) {
					standing = false;
				}
				dx = velX;
				dy = velY;
				if (!standing) {
					if (kind == 16) {
						animationState = 0;
					} else if (kind == 21) {
						animationState = 0;
					} else if (kind == 17) {
						animationState = 0;
					}
				} else if (kind == 16) {
					if (behavior != 1 && behavior != 3) {
						animationState = 0;
					} else {
						animationState = 4;
					}
				} else if (kind == 21) {
					animationState = 0;
				} else if (kind == 17) {
					animationState = 0;
				} else if (kind == 18) {
					if (GameScreen.darkMode) {
						animationState = 0;
					} else {
						animationState = 1;
					}
				} else if (kind == 20) {
					animationState = 0;
				} else if (kind == 19) {
					// the flag shows the health quarter
					animationState = 0;
					if (lastHealth != 0 && maxHealth != 0) {
						// Quarters are maxHealth / 4 wide; a move between quarters picks a
						// transition sequence, so maxHealth 1000, lastHealth 800 (quarter 3) and
						// health 600 (quarter 2) give sequence 1. An unchanged quarter returns
						// without touching the animation.
						int quarter = lastHealth / (maxHealth >> 2);
						int current = health / (maxHealth >> 2);
						if (current == quarter) {
							lastHealth = health;
							return;
						}
						if (current >= 3 && quarter < 3) {
							animationState = 2;
						} else if (current == 2 && quarter > 2) {
							animationState = 1;
						} else if (current == 1 && quarter > 1) {
							animationState = 3;
						} else if (current == 0 && quarter > 0) {
							animationState = 5;
						} else if (current == 2 && quarter < 2) {
							animationState = 4;
						} else if (current == 1 && quarter < 1) {
							animationState = 6;
						}
					}
					lastHealth = health;
				}
			}
		}

		// Index 5 keeps the previous facing.
		if (index != 5 && animate) {
			updateFacing(dx, dy);
		}
		byte dir = this.facing;

		if (animationIndex < 0 && animationState < 0) {
			return;
		}

		// With strip, sequences come in groups of four by facing, so the facing is added: base 8
		// while facing left (3) plays animFrame(kind, 11).
		if (animationState >= 0) {
			if (strip) {
				animationState += dir;
			}
		} else if (strip) {
			animationState = Sprite.animFrame(kind, animationIndex + dir);
		} else {
			animationState = Sprite.animFrame(kind, animationIndex);
		}

		if (flip || dir == 1) {
			flipMode = 2;
		}

		// A death sequence that is already running is not restarted.
		if (index != 13 || index == 13 && !isAnim(animationState)) {
			setAnim(animationState, sustain, loop, flipMode);
		}
	}

	public final void setAnim(int animId, boolean force, boolean loop) {
		setAnim(animId, force, loop, 0);
	}

	/**
	 * Always applies the transform, but restarts playback only when forced, when the current
	 * sequence has finished, or for a different sequence.
	 */
	public final void setAnim(int animId, boolean force, boolean loop, int flip) {
		setTransform(flip);
		if (force || isFinished() || this.sequenceIndex != animId) {
			play(animId, loop);
		}
	}

	public final boolean isAnim(int animId) {
		if (this.sequenceIndex == animId) {
			return true;
		}
		return false;
	}

	// Keeps the fixed-point position's fraction while the pixel position stays the same
	public void setPosition(int x, int y) {
		if (x != worldX >> 8) {
			worldX = x << 8;
		}
		if (y != worldY >> 8) {
			worldY = y << 8;
		}
		super.setPosition(x, y);
	}

	/**
	 * Snaps both fixed-point coordinates to whole pixels and discards any fraction, unlike
	 * setPosition.
	 */
	public final void setPos(int x, int y) {
		this.x = x;
		this.y = y;
		worldX = this.x << 8;
		worldY = this.y << 8;
	}

	/**
	 * Sets the fixed-point position and derives pixels, keeping the fraction.
	 */
	private void setWorld(int x, int y) {
		this.worldX = x;
		this.worldY = y;
		this.x = x >> 8;
		this.y = y >> 8;
	}

	/**
	 * The hero's pathIdx and attackTicks act as a pair: while the hero attacks and they are equal,
	 * this consumes the hit-stop by raising pathIdx, and further calls fail until clearHits makes
	 * them equal again.
	 */
	private static boolean tryConsumeTick() {
		Actor hero = GameScreen.player;
		if (Player2.isAttacking() && hero.attackTicks == hero.pathIdx) {
			hero.pathIdx++;
			return true;
		}
		return false;
	}

	/**
	 * Turns a 0 to 99 roll into the next state and sets actionCode: [tierStart, tierMid) evades or
	 * pauses, [tierMid, tierEnd) lines up, [tierEnd, tierFar) pauses, [tierFar, tierMax) chases
	 * freely, higher keeps the state. A roll below tierStart, or any roll while immobile, chooses
	 * an attack. With tiers 10, 30, 50, 70, 90, roll 40 lines up and roll 5 attacks.
	 */
	private int pickState(int roll) {
		if (roll < 0) {
			return state;
		}
		if (roll >= this.tierStart && !immobile) {
			if (roll < this.tierMid) {
				int evadeTime;
				// Evasion uses meleeRange as stepToward's distance threshold; if it refuses, the
				// actor pauses instead.
				if ((evadeTime = this.stepToward(GameScreen.player, meleeRange)) != -1) {
					this.actionCode = 3;
					stateTimer = evadeTime;
					return 12;
				}
				this.actionCode = 2;
				return 1;
			}
			if (roll < this.tierEnd) {
				// 50-50 chance to line up vertically or horizontally
				int axisRoll = Sprite.randomRange(0, 99);
				targetTileX = GameScreen.toCellX(this.x);
				targetTileY = GameScreen.toCellY(this.y);
				int heroTileX = GameScreen.toCellX(GameScreen.player.x);
				int heroTileY = GameScreen.toCellY(GameScreen.player.y);
				// The goal lies two cells past the hero on the chosen axis: from row 4 with the
				// hero on row 10 it is row 12, from row 14 it is row 8.
				if (axisRoll < 50) {
					targetTileX = -1;
					if (targetTileY < heroTileY) {
						targetTileY = heroTileY + 2;
					} else {
						targetTileY = heroTileY - 2;
					}
				} else {
					targetTileY = -1;
					if (targetTileX < heroTileX) {
						targetTileX = heroTileX + 2;
					} else {
						targetTileX = heroTileX - 2;
					}
				}
				this.actionCode = 1;
				return 2;
			}
			if (roll < this.tierFar) {
				this.actionCode = 2;
				return 1;
			}
			if (roll < this.tierMax) {
				this.actionCode = 4;
				return 2;
			}
			return state;
		}
		// The rolls are independent: chanceHigh is tried first and chanceLow only after it fails,
		// so chanceLow 50 gives the near attack half of the remaining cases. Each choice sets
		// meleeRange to the distance the chase must close before attacking.
		if (Sprite.randomRange(0, 99) < chanceHigh) {
			this.actionCode = 7;
			if (attackType == 0) {
				meleeRange = nearRange;
			} else {
				meleeRange = farRange;
			}
		} else if (Sprite.randomRange(0, 99) < chanceLow) {
			this.actionCode = 6;
			meleeRange = nearRange;
		} else {
			this.actionCode = 5;
			meleeRange = farRange;
		}
		return 2;
	}

	/**
	 * Whether the current frame has a non-empty box: 0 hit, 1 attack, 2 guard; 4 reports
	 * gripActive, and any other index reports true.
	 */
	public final boolean hasBox(int index) {
		if (index == 0) {
			if (hitHeight <= 0 || hitWidth <= 0) {
				return false;
			}
		} else if (index == 1) {
			if (attackHeight <= 0 || attackWidth <= 0) {
				return false;
			}
		} else if (index == 2) {
			if (guardHeight <= 0 || guardWidth <= 0) {
				return false;
			}
		} else if (index == 4) {
			return gripActive;
		}
		return true;
	}

	/**
	 * Whether the other actor is in front: a kind 12 shot by its velocity heading into the facing,
	 * so facing left with velX at least 0; others by lying on the facing side, so facing up with a
	 * smaller worldY.
	 */
	public final boolean facesTarget(Actor hero) {
		if (hero.kind == 12) {
			if (facing == 0) {
				if (hero.velY >= 0) {
					return true;
				}
			} else if (facing == 2) {
				if (hero.velY <= 0) {
					return true;
				}
			} else if (facing == 3) {
				if (hero.velX >= 0) {
					return true;
				}
			} else if (facing == 1 && hero.velX <= 0) {
				return true;
			}
		} else if (facing == 0) {
			if (hero.worldY < worldY) {
				return true;
			}
		} else if (facing == 2) {
			if (hero.worldY > worldY) {
				return true;
			}
		} else if (facing == 3) {
			if (hero.worldX < worldX) {
				return true;
			}
		} else if (facing == 1 && hero.worldX > worldX) {
			return true;
		}
		return false;
	}

	public final void setVelocity(int x, int y) {
		this.velX = x;
		this.velY = y;
	}

	/**
	 * Resolves the index-th entry of linkIds into GameScreen.actors.
	 */
	private Actor getLinked(int index) {
		return GameScreen.actors[this.linkIds[index]];
	}

	/**
	 * Hits the player with 0 damage and type 4 unless the player stands on tile layer 2; always
	 * returns false.
	 */
	public boolean blastHero() {
		Player2 hero = GameScreen.player;
		if (!GameScreen.hasTile(false, hero.x, hero.y, 2)) {
			hero.onHit(0, 4, this);
		}
		return false;
	}

	/**
	 * Loads kind 25's phase data for the given phase index according to the state already set: the
	 * summon phase takes its time from row 1 of GameData.summonPhaseTimes, resets the counters,
	 * loads the summon count and sets cooldown to bonus; the vulnerable phase takes its time from
	 * row 0.
	 */
	private void loadStats(int index) {
		if (state == 3) {
			aiData[1] = GameData.summonPhaseTimes[1][index];
			aiData[3] = 0;
			aiData[5] = 0;
			// number of summons to launch
			aiData[2] = GameData.summonCounts[index];
			cooldown = bonus;
			return;
		}
		if (state == 5) {
			aiData[1] = GameData.summonPhaseTimes[0][index];
		}
	}
}
