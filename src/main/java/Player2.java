/*
 * Runs the player-controlled hero as a state machine driven by a numeric state code. Each update
 * first moves the hero through fixed-point velocities with collision and clamping, then refreshes
 * skill levels and derived stats from the HUD, ticks burn damage and cooldowns, and handles the
 * current state. State changes go through setState, which checks MP, applies entry effects and
 * picks facing-dependent animations; update, onHit and attack all call it. Skill costs, cooldowns
 * and power come from GameData tables indexed by skill level, and a Companion sprite plays the
 * effects for states 29 and 30.
 */
import javax.microedition.lcdui.Graphics;

public final class Player2 extends Actor {
	boolean invincible;
	int comboActive;
	int lastComboActive;
	private int comboTimer;
	private int comboIndex;
	int mp;
	int maxMp;
	int reserveCount;
	int secondaryPower;
	/**
	 * Reach of the current attack; 65535 means no attack is active. attack sets it per combo step,
	 * and setState resets it to 65535 on every state change except a return from state 23.
	 */
	int attackReach = 65535;
	/**
	 * Holds the stateTimer of the state being left, so that leaving state 23 can restore it.
	 */
	private int savedTimer;
	/**
	 * Charge steps built up in state 20 and spent one animation loop at a time in states 19 and
	 * 21.
	 */
	private int chargeCount;
	private int burnTime;
	private int burning;
	private int burnDamage;
	/**
	 * Dash sub-phase for state 22: 0 for the run-up, then 1, 2 and 3 for strike, recovery and
	 * finish; setState(22) resets it to 0.
	 */
	int dashPhase;
	/**
	 * Remaining charge budget in state 20; it counts down 60 per update from maxChargeTime.
	 */
	private int chargeTime;
	/**
	 * Remaining cooldown per skill index; each update subtracts 60 from any positive entry.
	 */
	int[] cooldowns;
	/**
	 * Level per skill index; slots 0 to 5 are refreshed from the HUD each update, and 6 and 7 are
	 * set only by the constructor.
	 */
	int[] skillLevels;
	int specialX;
	int specialY;
	int selectedSkill;
	int coins;
	boolean cutsceneLock;
	/**
	 * Separate sprite that plays the effects of states 29 and 30 at the hero's position.
	 */
	private Companion companion;
	/**
	 * Respawn cell in 8-pixel cell units, chosen by the search in state 24.
	 */
	private int respawnX;
	private int respawnY;
	private int lives;
	private boolean respawning;

	Player2() {
		// The sprite set must be loaded before setIndices and setAnimation refer to it; release
		// frees the same set (12, 0).
		Sprite.loadResources(12, 0);
		this.setIndices(12, 0);
		this.setAnimation(0, true, 0);
		this.facing = 0;
		this.invincible = false;
		this.companion = new Companion();
		this.companion.setIndices(12, 0);
		this.companion.visible = false;
		this.comboActive = 0;
		this.lastComboActive = 0;
		this.comboTimer = 0;
		this.comboIndex = 0;
		this.mp = 0;
		this.maxMp = 0;
		this.reserveCount = 0;
		this.secondaryPower = 0;
		this.attackReach = 65535;
		this.savedTimer = 0;
		this.chargeCount = 0;
		this.burnTime = 0;
		this.burning = 0;
		this.burnDamage = 0;
		this.dashPhase = 0;
		this.chargeTime = 0;
		this.skillLevels = new int[8];
		this.cooldowns = new int[8];
		this.barOffset = 0;
		this.kind = 0;
		this.active = true;
		this.isActor = true;
		this.nearRange = 80;
		this.farRange = 100;
		// These 65535 values only stand until the first unpaused update replaces maxHealth and
		// maxMp from GameData.stats, and that update also caps health and mp at those maxima.
		this.maxHealth = 65535;
		this.health = 65535;
		this.maxMp = 65535;
		this.mp = 65535;
		this.lastHealth = 0;
		this.attackTicks = 0;
		this.pathIdx = 0;
		this.respawning = false;
		this.lives = 0;
		this.burning = 0;
		this.burnTime = 0;
		this.burnDamage = 0;
		this.immobile = false;
		this.spareM = 0;
		this.selectedSkill = 2;
		// Skills 6 (the basic attack combo) and 7 (the state 18 follow-up) start at level 1, so
		// skillCost and skillCooldown read table column 0 for them instead of returning 0.
		this.skillLevels[6] = 1;
		this.skillLevels[7] = 1;
		this.sparkFlags = -1;
		this.measureBounds();
		// Read right after measureBounds runs; paint uses it to lift the charge bar above the
		// sprite.
		this.barOffset = Companion.boundsOut[5];
	}

	@Override
	public final void release() {
		Sprite.releaseSet(12, 0);
	}

	@Override
	public final void update(int dt) {
		// While the hero is dead, each update only calls GameScreen.handleState(102) and returns,
		// so the movement, logic and animation steps below do not run.
		if (this.state == 9) {
			GameScreen.handleState(102);
			return;
		}
		if (this.removed) {
			return;
		}
		// Positions are fixed point with 8 fractional bits: worldX >> 8 gives pixels, so a
		// velocity of 1066 moves about 4 pixels per update.
		if (this.state != 23 && this.state != 9) {
			int vx;
			int vy;
			// Burning halves speed only while walking. For example, velX 1066 becomes 533, while
			// dash and knockback velocities keep their full value.
			if (this.burning == 1) {
				if (this.state == 1) {
					vx = this.velX >> 1;
					vy = this.velY >> 1;
				} else {
					vx = this.velX;
					vy = this.velY;
				}
			} else if (Input.getCheatMode() == 2) {
				vx = this.velX * 2;
				vy = this.velY * 2;
			} else {
				vx = this.velX;
				vy = this.velY;
			}
			this.blockedX = 0;
			this.blockedY = 0;
			if (Input.getCheatMode() != 2) {
				// probe each axis separately against solid actors
				for (int i = 0; i < GameScreen.specialActors.size(); ++i) {
					Actor other = (Actor) GameScreen.specialActors.elementAt(i);
					if (other.flagged && other.active) {
						if (vx != 0 && this.blockedX == 0) {
							this.worldX += vx;
							this.x = this.worldX >> 8;
							if (this.x > other.x + other.hitX
									&& this.y > other.y + other.hitY
									&& this.x < other.x + other.hitX + other.hitWidth
									&& this.y < other.y + other.hitY + other.hitHeight) {
								this.blockedX = 1;
								this.lockTileX = -1;
								this.lockTileY = -1;
							}
							this.worldX -= vx;
							this.x = this.worldX >> 8;
						}
						if (vy != 0 && this.blockedY == 0) {
							this.worldY += vy;
							this.y = this.worldY >> 8;
							if (this.x > other.x + other.hitX
									&& this.y > other.y + other.hitY
									&& this.x < other.x + other.hitX + other.hitWidth
									&& this.y < other.y + other.hitY + other.hitHeight) {
								this.blockedY = 1;
								this.lockTileX = -1;
								this.lockTileY = -1;
							}
							this.worldY -= vy;
							this.y = this.worldY >> 8;
						}
					}
				}
			}
			// The real move on X is kept only if all four corners of the hit box pass isWalkable;
			// otherwise it is reverted. State 35 skips the tile test and map clamping.
			if (vx != 0 && this.blockedX == 0) {
				this.worldX += vx;
				this.x = this.worldX >> 8;
				if (Input.getCheatMode() != 2 && this.state != 35) {
					if (!GameScreen.isWalkable(false, this.x + this.hitX, this.y + this.hitY,
							8)
							|| !GameScreen.isWalkable(false, this.x + this.hitX + this.hitWidth,
									this.y + this.hitY, 8)
							|| !GameScreen.isWalkable(false, this.x + this.hitX, this.y + this.hitY
									+ this.hitHeight, 8)
							|| !GameScreen.isWalkable(false, this.x + this.hitX + this.hitWidth,
									this.y + this.hitY + this.hitHeight, 8)) {
						this.blockedX = 1;
						this.worldX -= vx;
						this.x = this.worldX >> 8;
					}
					if (this.x + this.boundX < 0) {
						this.x = -this.boundX;
						this.worldX = this.x << 8;
					} else if (this.x + this.boundX + this.boundWidth > GameScreen.mapWidth << 4) {
						this.x = (GameScreen.mapWidth << 4) - this.boundX - this.boundWidth;
						this.worldX = this.x << 8;
					}
				}
			}
			if (vy != 0 && this.blockedY == 0) {
				this.worldY += vy;
				this.y = this.worldY >> 8;
				if (Input.getCheatMode() != 2 && this.state != 35) {
					if (!GameScreen.isWalkable(false, this.x + this.hitX, this.y + this.hitY,
							8)
							|| !GameScreen.isWalkable(false, this.x + this.hitX + this.hitWidth,
									this.y + this.hitY, 8)
							|| !GameScreen.isWalkable(false, this.x + this.hitX, this.y + this.hitY
									+ this.hitHeight, 8)
							|| !GameScreen.isWalkable(false, this.x + this.hitX + this.hitWidth,
									this.y + this.hitY + this.hitHeight, 8)) {
						this.blockedY = 1;
						this.worldY -= vy;
						this.y = this.worldY >> 8;
					}
					// The top limit follows cameraY rather than 0, so the hero cannot walk above
					// the top edge of the current view.
					if (this.y + this.boundY - GameScreen.cameraY < 0) {
						this.y = -this.boundY + GameScreen.cameraY;
						this.worldY = this.y << 8;
					} else if (this.y + this.boundY + this.boundHeight > GameScreen.mapHeight << 4) {
						this.y = (GameScreen.mapHeight << 4) - this.boundY - this.boundHeight;
						this.worldY = this.y << 8;
					}
				}
			}
			// Camera-bounded areas clamp the pixel position to boundLeft, boundRight, boundTop and
			// boundBottom before setPosition applies it.
			if (GameScreen.cameraBounded) {
				if (this.x + this.boundX < GameScreen.boundLeft) {
					this.x = GameScreen.boundLeft - this.boundX;
				} else if (this.x + this.boundX + this.boundWidth > GameScreen.boundRight) {
					this.x = GameScreen.boundRight - this.boundX - this.boundWidth;
				}
				if (this.y + this.boundY < GameScreen.boundTop) {
					this.y = GameScreen.boundTop - this.boundY;
				} else if (this.y + this.boundY + this.boundHeight > GameScreen.boundBottom) {
					this.y = GameScreen.boundBottom - this.boundY - this.boundHeight;
				}
			}
			this.setPosition(this.x, this.y);
		}
		logic: {
			if (!paused) {
				// Levels are reread from the HUD each update, so upgrades take effect on the next
				// tick.
				this.skillLevels[0] = GameScreen.hudPanel.getLevel((byte) 0);
				this.skillLevels[1] = GameScreen.hudPanel.getLevel((byte) 1);
				this.skillLevels[2] = GameScreen.hudPanel.getLevel((byte) 2);
				this.skillLevels[4] = GameScreen.hudPanel.getLevel((byte) 4);
				this.skillLevels[3] = GameScreen.hudPanel.getLevel((byte) 3);
				this.skillLevels[5] = GameScreen.hudPanel.getLevel((byte) 5);
				// Each skill owns four consecutive rows of GameData.stats (skill * 4 to skill * 4
				// + 3). Row 15 is in skill 3's group and row 19 in skill 4's group. Indexing with
				// level - 1 assumes the HUD reports level 1 or higher.
				this.maxHealth = GameData.stats[15][this.skillLevels[3] - 1];
				this.maxMp = GameData.stats[19][this.skillLevels[4] - 1];
				if (this.health >= this.maxHealth) {
					this.health = this.maxHealth;
				}
				if (this.mp >= this.maxMp) {
					this.mp = this.maxMp;
				}
				this.lastComboActive = this.comboActive;
				for (int i = 0; i < Input.keyTimers.length; ++i) {
					// Every key timer ages by 60 per update; 60 is the tick step used for all
					// timers in this class.
					Input.keyTimers[i] += 60L;
				}
				// A solid 8-pixel cell under the hero's position kills the hero. With more than
				// one life left, respawning is set before death so that states 9 and 24 lead back
				// to play.
				if (GameScreen.isSolid(this.x / 8, this.y / 8) && !this.respawning) {
					if (this.lives > 1) {
						this.respawning = true;
					}
					if (this.setState(9) != -1) {
						break logic;
					}
				}
				// A burn lasts 4000 units, which is about 67 updates at 60 each. Each update costs
				// burnDamage * 60 / 100 health; for example, burnDamage 10 loses 6 per update.
				// Expiry goes to state 27, which clears the burn.
				if (this.burning != 0) {
					this.immobile = false;
					this.burnTime -= 60;
					GameScreen.marker.x = this.x;
					GameScreen.marker.y = this.y;
					GameScreen.marker.paintFrame(3);
					GameScreen.marker.advance(60);
					if (this.burnTime >= 0) {
						this.health -= this.burnDamage * 60 / 100;
						if (this.health <= 0) {
							this.setState(9);
						}
					} else {
						this.setState(27);
					}
				}
				if (this.health <= 0 && this.state != 9) {
					this.setState(9);
				} else {
					for (int i = 0; i < this.cooldowns.length; ++i) {
						if (this.cooldowns[i] > 0) {
							this.cooldowns[i] -= 60;
						}
					}
					// A double tap in the last held direction, while idle or walking, turns the
					// hero that way and starts a dash if skill 0 has MP and no cooldown left.
					if ((this.state == 0 || this.state == 1)
							&& Input.isDoubleTap(Input.getLastDirection() == 3, Input.getLastDirection() == 1,
									Input.getLastDirection() == 0, Input.getLastDirection() == 2)) {
						this.facing = Input.getLastDirection();
						if (this.canUseSkill(0)) {
							this.setState(22);
						}
					} else if (this.state == 0) {
						this.velX = 0;
						this.velY = 0;
						// The combo chain lasts while comboTimer is below 200. After about 4
						// updates without attacking, idle or walking resets it to the first step.
						if (this.comboTimer < 200) {
							this.comboTimer += 60;
						} else {
							this.comboIndex = 0;
							this.comboActive = 0;
						}
						if (Input.isMoveHeld()) {
							if (this.setState(1) != -1) {}
						} else if (Input.isAttackPressed()) {
							if (this.setState(4) != -1) {}
						} else if (Sprite.isKeyPressed(1048576)) {
							// This key fires the selected skill. Skill 2 below level 2 releases at
							// once (state 19); from level 2 up it starts charging (state 20).
							if (this.canUseSkill(this.selectedSkill)) {
								switch (this.selectedSkill) {
									case 2:
										if (this.skillLevels[2] < 2) {
											this.setState(19);
											break;
										}
										this.setState(20);
										break;
									case 3:
										this.setState(29);
										break;
									case 4:
										this.setState(30);
										break;
									case 5:
										this.setState(31);
										break;
									default:
										this.setState(-1);
										break;
								}
							}
						} else {
							// This key cycles the selected skill through 2 to 4, or 2 to 5 on
							// advanced levels, and wraps back to 2.
							if (Sprite.isKeyPressed(512)) {
								this.selectedSkill++;
								if (GameScreen.advancedLevel) {
									if (this.selectedSkill > 5) {
										this.selectedSkill = 2;
									}
								} else if (this.selectedSkill > 4) {
									this.selectedSkill = 2;
								}
							}
						}
					} else if (this.state == 1) {
						if (this.comboTimer < 200) {
							this.comboTimer += 60;
						} else {
							this.comboIndex = 0;
							this.comboActive = 0;
						}
						this.move(Input.getDirection(), Input.getDiagonal(this.facing));
						if (!Input.isMoveHeld()) {
							this.setState(0);
						}
					} else if (this.state == 4) {
						// stateTimer is the lunge time set by attack. When it runs out, the hero
						// stops, but the swing animation continues.
						if (this.stateTimer > 0) {
							this.stateTimer -= 60;
						} else {
							this.velX = 0;
							this.velY = 0;
						}
						// The next combo step can start only once the swing passes three quarters
						// of its frames. For example, with 8 frames, index 7 qualifies and index 6
						// does not.
						if (this.getFrameIndex() > this.getFrameCount() * 3 / 4 && Input.isAttackPressed()) {
							this.attack();
						}
						// The empty block is intentional; only the side effect of setState matters
						// here.
						if (this.isFinished() && this.setState(0) != -1) {}
					} else if (this.state == 6) {
						if (this.isFinished()) {
							// A hit taken while in state 28 returns to state 28 when the stagger
							// ends, instead of going to idle.
							if (this.prevState == 28) {
								if (this.setState(28) != -1) {}
							} else if (this.setState(0) != -1) {}
						}
					} else if (this.state == 9 && this.respawning) {
						if (this.isFinished() && this.setState(24) != -1) {}
					} else if (this.state == 24) {
						if (this.isFinished()) {
							this.lives--;
							this.health = this.maxHealth;
							this.respawning = false;
							if (this.setState(0) != -1) {}
						}
					} else if (this.state == 23) {
						if (this.stateTimer > 0) {
							this.stateTimer -= 60;
							// Setting state directly skips setState's entry code, so the dash
							// continues with the stateTimer left over from state 23.
							if (Sprite.dashRequested) {
								this.state = 22;
							}
						} else if (this.setState(this.prevState) != -1) {}
					} else if (this.state == 28) {
						this.velX = 0;
						this.velY = 0;
						if (this.isFinished()) {
							// Zero health makes the next update enter state 9 through the health
							// check.
							this.health = 0;
						}
					} else if (this.state == 33) {
						if (this.isFinished()) {
							this.setState(34);
						}
					} else if (this.state == 35) {
						if (this.isFinished()) {
							this.setState(36);
						}
					} else if (this.state == 17) {
						// From skill 1 level 2 up, attacking during the counter animation chains
						// into the state 18 follow-up.
						if (Input.isAttackPressed() && this.skillLevels[1] >= 2) {
							if (this.setState(18) == -1) {}
						} else if (this.isFinished() && this.setState(0) != -1) {}
					} else if (this.state == 18) {
						if (this.isFinished() && this.setState(0) != -1) {}
					} else if (this.state == 19) {
						this.velX = 0;
						this.velY = 0;
						// Each time the animation finishes, one charge step is spent by replaying
						// sequence 33, and sequence 34 closes the move. For example, chargeCount 3
						// plays 33 three times, then 34, then returns to idle.
						if (this.isFinished()) {
							if (this.chargeCount > 1) {
								this.chargeCount--;
								this.setAnimation(33, false, 0);
							} else if (this.isAnim(33) && this.isFinished()) {
								this.setAnimation(34, false, 0);
							} else if (this.isAnim(34) && this.isFinished() && this.setState(0) != -1) {}
						}
					} else if (this.state == 21) {
						// During state 21 the hero can steer. Straight directions give 533 on one
						// axis; diagonals give 400 on both axes, which is slightly slower overall.
						if (Input.getDirection() == 3) {
							this.facing = 3;
							this.velX = -533;
							this.velY = 0;
						} else if (Input.getDirection() == 1) {
							this.facing = 1;
							this.velX = 533;
							this.velY = 0;
						} else if (Input.getDirection() == 0) {
							this.facing = 0;
							this.velX = 0;
							this.velY = -533;
						} else if (Input.getDirection() == 2) {
							this.facing = 2;
							this.velX = 0;
							this.velY = 533;
						} else if (Input.getDiagonal(this.facing) == 4 || Input.getDiagonal(this.facing) == 8) {
							this.facing = 3;
							this.velX = -400;
							this.velY = -400;
						} else if (Input.getDiagonal(this.facing) == 5 || Input.getDiagonal(this.facing) == 9) {
							this.facing = 1;
							this.velX = 400;
							this.velY = -400;
						} else if (Input.getDiagonal(this.facing) == 6 || Input.getDiagonal(this.facing) == 10) {
							this.facing = 0;
							this.velX = -400;
							this.velY = 400;
						} else if (Input.getDiagonal(this.facing) == 7 || Input.getDiagonal(this.facing) == 11) {
							this.facing = 2;
							this.velX = 400;
							this.velY = 400;
						} else {
							this.velX = 0;
							this.velY = 0;
						}
						if (this.isFinished()) {
							if (this.chargeCount > 1) {
								this.chargeCount--;
								this.setAnimation(33, false, 0);
							} else if (this.isAnim(33) && this.isFinished()) {
								this.setAnimation(34, false, 0);
							} else if (this.isAnim(34) && this.isFinished() && this.setState(0) != -1) {}
						}
					} else if (this.state == 20) {
						// While the key is held and budget remains, the charge animation plays and
						// stateTimer adds 60 per update. Each time it reaches 400, one charge step
						// is added, up to GameData.stats[11] for the current level; this happens
						// about every 7 updates.
						if (Sprite.isKeyHeld(1048576) && this.chargeTime >= 0) {
							if (this.isAnim(0) || this.isAnim(1) || this.isAnim(2) || this.isFinished()) {
								if (this.facing == 3) {
									this.setAnimation(40, false, 0);
								} else if (this.facing == 1) {
									this.setAnimation(40, false, 2);
								} else if (this.facing == 0) {
									this.setAnimation(38, false, 0);
								} else if (this.facing == 2) {
									this.setAnimation(39, false, 0);
								}
							}
							if (this.stateTimer < 400) {
								this.stateTimer += 60;
							} else {
								this.stateTimer -= 400;
								if (this.chargeCount < GameData.stats[11][this.skillLevels[2] - 1]) {
									this.chargeCount++;
								}
							}
							this.chargeTime -= 60;
						} else if (this.skillLevels[2] < 3) {
							if (this.setState(19) == -1) {
								this.chargeTime -= 60;
							}
						} else if (this.setState(21) == -1) {
							this.chargeTime -= 60;
						}
					} else if (this.state == 22) {
						// Phase 0 keeps replaying the run-up animation until stateTimer (500 from
						// setState) runs out, and then falls back to walking. This phase costs no
						// MP and deals no damage, because setState(22) zeroed maxDamage.
						if (this.dashPhase == 0) {
							if (this.isFinished()) {
								if (this.facing == 3) {
									this.setAnimation(47, false, 0);
								} else if (this.facing == 1) {
									this.setAnimation(47, false, 2);
								} else if (this.facing == 0) {
									this.setAnimation(41, false, 0);
								} else if (this.facing == 2) {
									this.setAnimation(44, false, 0);
								}
							}
						} else if (this.dashPhase == 1) {
							if (this.facing == 3) {
								this.setAnimation(48, false, 0);
							} else if (this.facing == 1) {
								this.setAnimation(48, false, 2);
							} else if (this.facing == 0) {
								this.setAnimation(42, false, 0);
							} else if (this.facing == 2) {
								this.setAnimation(45, false, 0);
							}
							this.dashPhase = 2;
							this.startSkill(0);
						}
						if (this.dashPhase == 2 && this.isFinished()) {
							if (this.facing == 3) {
								this.setAnimation(49, false, 0);
							} else if (this.facing == 1) {
								this.setAnimation(49, false, 2);
							} else if (this.facing == 0) {
								this.setAnimation(43, false, 0);
							} else if (this.facing == 2) {
								this.setAnimation(46, false, 0);
							}
							// clearHits runs before recovery starts; the update after the recovery
							// animation finishes returns to idle.
							this.clearHits();
							Input.vibrate(4);
							this.dashPhase = 3;
						}
						if (this.stateTimer > 0) {
							this.stateTimer -= 60;
						}
						if ((this.stateTimer <= 0 && this.dashPhase == 0)
								|| (this.dashPhase == 3 && this.isFinished())) {
							if (this.dashPhase == 0) {
								if (this.setState(1) != -1) {}
							} else if (this.setState(0) != -1) {}
						}
					} else if (this.state == 29) {
						// States 29 and 30 last as long as the companion's effect animation, not
						// the hero's.
						if (this.companion.isFinished()) {
							this.setState(0);
						}
					} else if (this.state == 30) {
						if (this.companion.isFinished()) {
							this.setState(0);
						}
					} else if (this.state == 31) {
						// At frame 4, the current grip point is stored as the origin of the
						// special attack, and then the delay state 32 starts.
						if (this.getFrameIndex() == 4) {
							this.specialX = this.x + this.gripX;
							this.specialY = this.y + this.gripY;
							this.setState(32);
						}
					} else if (this.state == 32) {
						if (this.stateTimer > 0) {
							this.stateTimer -= 60;
						} else {
							// specialAttack runs once, after the delay set on entry to state 32
							// (2500 or 1000) runs out.
							this.specialAttack();
							this.setState(0);
						}
					}
				}
			}
		}
		// State 23 freezes the hero: no movement, no animation tick and no companion advance until
		// it ends.
		if (this.state != 23) {
			this.paintFrame(3);
			this.tick(60);
			if (this.companion.visible) {
				// The companion's sequence 55 chains into 56; when 56 or 57 finishes, the
				// companion is hidden. Hiding it also ends states 29 and 30 on the next update.
				if (this.companion.sequenceIndex == 55 && this.companion.isFinished()) {
					this.companion.play(56, false);
				} else if ((this.companion.sequenceIndex == 56 || this.companion.sequenceIndex == 57) && this.companion.isFinished()) {
					this.companion.visible = false;
				}
				this.companion.setPosition(this.x, this.y);
				this.companion.advance(60);
			}
		}
	}

	/**
	 * Facing codes are 0 up, 1 right, 2 down and 3 left. The direction from Input.getDirection()
	 * takes priority; the diagonal code is used only when dir is -1.
	 */
	private void move(int dir, final int diagonal) {
		if (dir != -1) {
			if (Input.getDirection() == 3) {
				this.facing = 3;
				this.velX = -1066;
				this.velY = 0;
				// The animation is restarted only when the sequence or transform changes, so a
				// looping walk cycle is not reset on every update. Left and right share sequence
				// 5, with transform 0 for left and 2 for right.
				if (this.sequenceIndex != 5) {
					this.setAnimation(5, true, 0);
				} else if (this.sequenceIndex == 5 && this.transform != 0) {
					this.setAnimation(5, true, 0);
				}
			} else if (Input.getDirection() == 1) {
				this.facing = 1;
				this.velX = 1066;
				this.velY = 0;
				if (this.sequenceIndex != 5) {
					this.setAnimation(5, true, 2);
				} else if (this.sequenceIndex == 5 && this.transform != 2) {
					this.setAnimation(5, true, 2);
				}
			} else if (Input.getDirection() == 0) {
				this.velX = 0;
				this.velY = -1066;
				this.facing = 0;
				if (this.sequenceIndex != 3) {
					this.setAnimation(3, true, 0);
				}
			} else if (Input.getDirection() == 2) {
				this.velX = 0;
				this.velY = 1066;
				this.facing = 2;
				if (this.sequenceIndex != 4) {
					this.setAnimation(4, true, 0);
				}
			}
		} else if (diagonal != -1) {
			// For diagonals, each axis moves at 761 instead of 1066, which keeps overall speed
			// close to straight walking. Codes 4 to 7 use the up or down walk animation, and 8 to
			// 11 use the side animation.
			if (diagonal == 4) {
				this.facing = 0;
				this.velX = -761;
				this.velY = -761;
				if (this.sequenceIndex != 3) {
					this.setAnimation(3, true, 0);
				}
			} else if (diagonal == 5) {
				this.facing = 0;
				this.velX = 761;
				this.velY = -761;
				if (this.sequenceIndex != 3) {
					this.setAnimation(3, true, 0);
				}
			} else if (diagonal == 6) {
				this.facing = 2;
				this.velX = -761;
				this.velY = 761;
				if (this.sequenceIndex != 4) {
					this.setAnimation(4, true, 0);
				}
			} else if (diagonal == 7) {
				this.facing = 2;
				this.velX = 761;
				this.velY = 761;
				if (this.sequenceIndex != 4) {
					this.setAnimation(4, true, 0);
				}
			} else if (diagonal == 8) {
				this.facing = 3;
				this.velX = -761;
				this.velY = -761;
				if (this.sequenceIndex != 5) {
					this.setAnimation(5, true, 0);
				} else if (this.sequenceIndex == 5 && this.transform != 0) {
					this.setAnimation(5, true, 0);
				}
			} else if (diagonal == 10) {
				this.facing = 3;
				this.velX = -761;
				this.velY = 761;
				if (this.sequenceIndex != 5) {
					this.setAnimation(5, true, 0);
				} else if (this.sequenceIndex == 5 && this.transform != 0) {
					this.setAnimation(5, true, 0);
				}
			} else if (diagonal == 9) {
				this.facing = 1;
				this.velX = 761;
				this.velY = -761;
				if (this.sequenceIndex != 5) {
					this.setAnimation(5, true, 2);
				} else if (this.sequenceIndex == 5 && this.transform != 2) {
					this.setAnimation(5, true, 2);
				}
			} else if (diagonal == 11) {
				this.facing = 1;
				this.velX = 761;
				this.velY = 761;
				if (this.sequenceIndex != 5) {
					this.setAnimation(5, true, 2);
				} else if (this.sequenceIndex == 5 && this.transform != 2) {
					this.setAnimation(5, true, 2);
				}
			}
		}
	}

	/**
	 * Both MP and cooldown must allow the skill; a level-0 skill costs 0, so only its cooldown
	 * matters.
	 */
	public final boolean canUseSkill(final int skill) {
		return this.mp >= this.skillCost(skill) && this.cooldowns[skill] <= 0;
	}

	private int skillCost(final int skill) {
		if (this.skillLevels[skill] == 0) {
			return 0;
		}
		// Row skill * 4 + 1 holds the MP cost, and row skill * 4 holds the cooldown. For example,
		// skill 2 at level 3 reads stats[9][2] for cost and stats[8][2] for cooldown.
		return GameData.stats[(skill << 2) + 1][this.skillLevels[skill] - 1];
	}

	public final int skillCooldown(final int skill) {
		if (this.skillLevels[skill] == 0) {
			return 0;
		}
		return GameData.stats[skill << 2][this.skillLevels[skill] - 1];
	}

	private int maxChargeTime() {
		// Rows 10 and 11 belong to skill 2's group: the charge budget here, and the step cap used
		// in state 20.
		return GameData.stats[10][this.skillLevels[2] - 1];
	}

	private void startSkill(final int id) {
		int powerIndex = -1;
		// When getCheatMode returns 3, the skill costs no MP and its cooldown is only 10.
		if (Input.getCheatMode() == 3) {
			this.cooldowns[id] = 10;
		} else {
			this.mp -= this.skillCost(id);
			this.cooldowns[id] = this.skillCooldown(id);
		}
		switch (id) {
			case 0: {
				powerIndex = 5;
				break;
			}
			case 1: {
				powerIndex = 6;
				break;
			}
			case 2: {
				powerIndex = 8;
				break;
			}
			case 5: {
				powerIndex = 9;
				break;
			}
			case 6: {
				// The basic attack uses the current combo step as its power column; attack calls
				// this before advancing comboIndex. Skills 3 and 4 have no power column and set
				// both damage values to 0.
				powerIndex = this.comboIndex;
				break;
			}
			case 7: {
				powerIndex = 7;
				break;
			}
			default: {
				break;
			}
		}
		if (powerIndex != -1) {
			this.maxDamage = GameData.skillPower[0][powerIndex];
			this.secondaryPower = GameData.skillPower[1][powerIndex];
			return;
		}
		this.secondaryPower = 0;
		this.maxDamage = 0;
	}

	public final int setState(final int newState) {
		// immobile is cleared on every change, and only the entries below set it again; an active
		// burn clears it at the end regardless.
		this.immobile = false;
		if (this.state != 23) {
			// The MP checks refuse the change by returning -1 with the state untouched, so callers
			// can test the result. Inside state 23 these checks are skipped.
			switch (newState) {
				case 17: {
					if (this.mp < this.skillCost(1)) {
						return -1;
					}
					break;
				}
				case 19:
				case 21: {
					if (this.mp < this.skillCost(2)) {
						return -1;
					}
					this.immobile = true;
					break;
				}
				case 22: {
					if (this.mp < this.skillCost(0)) {
						return -1;
					}
					this.immobile = true;
					break;
				}
				default: {
					break;
				}
			}
		} else if (newState == 22) {
			this.immobile = true;
		}
		this.prevState = this.state;
		this.state = newState;
		// defense and bonus reset on every change. States 9, 17, 18, 19 and 21 then set defense to
		// 65535, which makes both damage bytes 255, so onHit computes 0 damage.
		this.defense = 0;
		this.bonus = 0;
		// Returning from state 23 only restores the timer. No animation or entry code runs, so the
		// interrupted state resumes where it left off.
		if (this.prevState == 23) {
			this.stateTimer = this.savedTimer;
			return this.state;
		}
		this.savedTimer = this.stateTimer;
		this.attackReach = 65535;
		done: {
			walk: {
				// The cases exit in three ways. break done skips the rest. break walk plays the
				// walk animation for the current facing. A plain break (cases 9 and 27) falls into
				// the burn cleanup below the switch.
				switch (this.state) {
					case 0: {
						this.clearHits();
						if (this.facing == 3) {
							this.setAnimation(2, true, 0);
						} else if (this.facing == 1) {
							this.setAnimation(2, true, 2);
						} else if (this.facing == 0) {
							this.setAnimation(0, true, 0);
						} else if (this.facing == 2) {
							this.setAnimation(1, true, 0);
						}
						break done;
					}
					case 1: {
						if (!paused) {
							this.move(Input.getDirection(), Input.getDiagonal(this.facing));
						}
						break walk;
					}
					case 3: {
						break walk;
					}
					case 4: {
						this.immobile = true;
						this.stateTimer = 0;
						this.comboTimer = 0;
						this.attack();
						break done;
					}
					case 6: {
						this.chargeCount = 0;
						if (this.prevState != 28) {
							if (this.facing == 3) {
								this.setAnimation(26, false, 0);
							} else if (this.facing == 1) {
								this.setAnimation(26, false, 2);
							} else if (this.facing == 0) {
								this.setAnimation(24, false, 0);
							} else if (this.facing == 2) {
								this.setAnimation(25, false, 0);
							}
							break done;
						}
						this.setAnimation(51, false, 0);
						break done;
					}
					case 9: {
						this.health = 0;
						this.defense = 65535;
						if (this.lives < 1) {
							// With no lives left, GameScreen.restartHero is called; otherwise
							// respawning leads through state 24.
							GameScreen.restartHero();
						} else {
							this.respawning = true;
						}
						this.clearHits();
						if (this.prevState == 28) {
							this.setAnimation(53, false, 0);
						} else if (this.facing == 3) {
							this.setAnimation(32, false, 0);
						} else if (this.facing == 1) {
							this.setAnimation(32, false, 2);
						} else if (this.facing == 0) {
							this.setAnimation(31, false, 0);
						} else if (this.facing == 2) {
							this.setAnimation(30, false, 0);
						}
						break;
					}
					case 17: {
						this.startSkill(1);
						this.defense = 65535;
						this.clearHits();
						if (this.facing == 3) {
							this.setAnimation(29, false, 0);
						} else if (this.facing == 1) {
							this.setAnimation(29, false, 2);
						} else if (this.facing == 0) {
							this.setAnimation(27, false, 0);
						} else if (this.facing == 2) {
							this.setAnimation(28, false, 0);
						}
						break done;
					}
					case 18: {
						this.startSkill(7);
						this.immobile = true;
						this.defense = 65535;
						this.clearHits();
						// At skill 1 level 4, the follow-up gets bonus 100.
						if (this.skillLevels[1] == 4) {
							this.bonus = 100;
						}
						if (this.facing == 3) {
							this.setAnimation(35, false, 0);
						} else if (this.facing == 1) {
							this.setAnimation(35, false, 2);
						} else if (this.facing == 0) {
							this.setAnimation(36, false, 0);
						} else if (this.facing == 2) {
							this.setAnimation(37, false, 0);
						}
						break done;
					}
					case 19: {
						this.immobile = true;
						this.defense = 65535;
						this.startSkill(2);
						this.setAnimation(33, false, 0);
						break done;
					}
					case 20: {
						// Charging starts with one step and the full budget from maxChargeTime.
						this.chargeCount = 1;
						this.chargeTime = this.maxChargeTime();
						if (this.facing == 3) {
							this.setAnimation(2, false, 0);
						} else if (this.facing == 1) {
							this.setAnimation(2, false, 2);
						} else if (this.facing == 0) {
							this.setAnimation(0, false, 0);
						} else if (this.facing == 2) {
							this.setAnimation(1, false, 0);
						}
						break done;
					}
					case 21: {
						this.startSkill(2);
						this.immobile = true;
						this.defense = 65535;
						// From level 3 up, the charged count is kept, and more than 10 steps add
						// bonus 100. Levels 2 and 1 use a fixed 2 or 1 loops.
						if (this.skillLevels[2] >= 3) {
							if (this.chargeCount > 10) {
								this.bonus = 100;
							}
						} else if (this.skillLevels[2] == 2) {
							this.chargeCount = 2;
						} else {
							this.chargeCount = 1;
						}
						this.setAnimation(33, false, 0);
						break done;
					}
					case 22: {
						this.immobile = true;
						this.dashPhase = 0;
						this.maxDamage = 0;
						// The run-up lasts 500 units, about 9 updates, at 2000 per update (about 8
						// pixels), unless the dash phase advances first.
						this.stateTimer = 500;
						if (this.facing == 3) {
							this.velX = -2000;
							this.velY = 0;
							this.setAnimation(47, false, 0);
						} else if (this.facing == 1) {
							this.velX = 2000;
							this.velY = 0;
							this.setAnimation(47, false, 2);
						} else if (this.facing == 0) {
							this.velX = 0;
							this.velY = -2000;
							this.setAnimation(41, false, 0);
						} else if (this.facing == 2) {
							this.velX = 0;
							this.velY = 2000;
							this.setAnimation(44, false, 0);
						}
						break done;
					}
					case 23: {
						// stateTimer 30 is less than one 60-unit tick, so state 23 ends on the
						// first update that reaches its timer branch, unless a dash request comes
						// first.
						this.stateTimer = 30;
						break done;
					}
					case 24: {
						this.respawning = true;
						this.clearHits();
						// Respawn relocation works in 8-pixel cells; map sizes are in 16-pixel
						// tiles, so the cell grid is mapWidth*2 by mapHeight*2.
						if (GameScreen.isSolid(this.x / 8, this.y / 8)) {
							final int tileX = this.x / 8;
							final int tileY = this.y / 8;
							int maxDist = ((GameScreen.mapHeight >= GameScreen.mapWidth) ? (GameScreen.mapHeight - 1)
									: (GameScreen.mapWidth - 1)) << 1;
							// find the nearest safe tile, trying the one behind the player first
							search: {
								int range;
								// range is the largest ring distance still worth scanning from
								// this cell. If it is 0, no search happens, and respawnX/Y keep
								// their previous values.
								if ((range = maxDist - ((tileX > tileY) ? tileX : tileY)) != 0) {
									// The cell directly behind the facing direction is tried
									// first; for example, facing up (0) tries the cell below.
									if (this.facing == 0) {
										if (tileY + 1 < GameScreen.mapHeight << 1
												&& !GameScreen.isSolid(tileX, tileY + 1)) {
											this.respawnX = tileX;
											this.respawnY = tileY + 1;
											break search;
										}
									} else if (this.facing == 2) {
										if (tileY - 1 >= 0 && !GameScreen.isSolid(tileX, tileY - 1)) {
											this.respawnX = tileX;
											this.respawnY = tileY - 1;
											break search;
										}
									} else if (this.facing == 3) {
										if (tileX + 1 < GameScreen.mapWidth << 1
												&& !GameScreen.isSolid(tileX + 1, tileY)) {
											this.respawnX = tileX + 1;
											this.respawnY = tileY;
											break search;
										}
									} else if (this.facing == 1 && tileX - 1 >= 0 && !GameScreen.isSolid(tileX - 1, tileY)) {
										this.respawnX = tileX - 1;
										this.respawnY = tileY;
										break search;
									}
									// The scan tests square rings of growing distance and takes
									// the first open cell on each ring in row-major order. For
									// example, from (10, 5) at distance 1, it checks (9,4),
									// (10,4), (11,4), (9,5), (11,5), (9,6) and so on.
									scan: for (int dist = 1; dist <= range; ++dist) {
										for (int ty = tileY - dist; ty <= tileY + dist; ++ty) {
											if (ty >= 0 && ty < GameScreen.mapHeight << 1) {
												for (int tx = tileX - dist; tx <= tileX + dist; ++tx) {
													if (tx >= 0
															&& tx < GameScreen.mapWidth << 1
															&& (ty - tileY == dist
																	|| ty - tileY == -dist
																	|| tx - tileX == dist
																	|| tx - tileX == -dist)
															&& !GameScreen.isSolid(tx, ty)) {
														this.respawnX = tx;
														this.respawnY = ty;
														break scan;
													}
												}
											}
										}
									}
								}
							}
							// The hero is placed at the centre of the chosen 8-pixel cell: cell *
							// 8 + 4.
							this.setPosition((this.respawnX << 3) + 4, (this.respawnY << 3) + 4);
						}
						if (this.facing == 3) {
							this.setAnimation(40, false, 0);
						} else if (this.facing == 1) {
							this.setAnimation(40, false, 2);
						} else if (this.facing == 0) {
							this.setAnimation(38, false, 0);
						} else if (this.facing == 2) {
							this.setAnimation(39, false, 0);
						}
						break done;
					}
					case 26: {
						// Burning starts with 4000 units and then immediately switches to the
						// stagger state 6. The marker sprite is enabled and drawn over the hero
						// for the rest of the burn.
						this.burning = 1;
						this.burnTime = 4000;
						GameScreen.marker.play(0, true);
						this.setState(6);
						GameScreen.marker.enabled = true;
						GameScreen.marker.visible = true;
						break done;
					}
					case 27: {
						break;
					}
					case 28: {
						this.setAnimation(50, false, 0);
						break done;
					}
					case 29: {
						this.startSkill(3);
						// Heal amount comes from row 14, capped at maxHealth; the companion plays
						// sequence 55, which update chains into 56.
						this.health += GameData.stats[14][this.skillLevels[3] - 1];
						if (this.health > this.maxHealth) {
							this.health = this.maxHealth;
						}
						if (this.facing == 3) {
							this.setAnimation(2, true, 0);
						} else if (this.facing == 1) {
							this.setAnimation(2, true, 2);
						} else if (this.facing == 0) {
							this.setAnimation(0, true, 0);
						} else if (this.facing == 2) {
							this.setAnimation(1, true, 0);
						}
						this.companion.visible = true;
						this.companion.setPosition(this.x, this.y);
						this.companion.setAnimation(55, false, 0);
						break done;
					}
					case 30: {
						this.startSkill(4);
						// MP restore comes from row 18, capped at maxMp; the companion plays
						// sequence 57.
						this.mp += GameData.stats[18][this.skillLevels[4] - 1];
						if (this.mp > this.maxMp) {
							this.mp = this.maxMp;
						}
						if (this.facing == 3) {
							this.setAnimation(2, true, 0);
						} else if (this.facing == 0) {
							this.setAnimation(0, true, 0);
						} else if (this.facing == 2) {
							this.setAnimation(1, true, 0);
						} else if (this.facing == 1) {
							this.setAnimation(2, true, 2);
						}
						this.companion.visible = true;
						this.companion.setPosition(this.x, this.y);
						this.companion.setAnimation(57, false, 0);
						break done;
					}
					case 31: {
						this.startSkill(5);
						this.setAnim(58, true, false);
						break done;
					}
					case 32: {
						GameScreen.flashTimer = 0;
						Fx.clear();
						Fx.spawn(30, 20);
						this.stateTimer = 2500;
						// The special attack's delay drops from 2500 to 1000 while an active boss
						// of kind 25 is present.
						if (GameScreen.boss != null && GameScreen.boss.kind == 25 && GameScreen.boss.active) {
							this.stateTimer = 1000;
						}
						break done;
					}
					case 33: {
						this.setAnim(59, true, false);
						break done;
					}
					case 34: {
						this.setAnim(60, true, false);
						break done;
					}
					case 35: {
						// This run uses 2000 per update like the dash, deals no damage, and
						// bypasses tile collision in update.
						this.maxDamage = 0;
						if (this.facing == 3) {
							this.velX = -2000;
							this.velY = 0;
							this.setAnimation(62, false, 0);
						} else if (this.facing == 1) {
							this.velX = 2000;
							this.velY = 0;
							this.setAnimation(62, false, 2);
						} else if (this.facing == 0) {
							this.velX = 0;
							this.velY = -2000;
							this.setAnimation(61, false, 0);
						} else if (this.facing == 2) {
							this.velX = 0;
							this.velY = 2000;
							this.setAnimation(63, false, 0);
						}
						break done;
					}
					default: {
						this.stateTimer = 0;
						break done;
					}
				}
				// burn ended or player died: clear the burn and, unless dead, resume the previous state
				this.burning = 0;
				this.burnTime = 0;
				this.burnDamage = 0;
				GameScreen.marker.enabled = false;
				GameScreen.marker.visible = false;
				if (this.state != 9) {
					// States 27, 23 and 26 are not resumed, which keeps the burn entry and exit
					// from re-entering each other; idle is used instead.
					if (this.prevState != 27 && this.prevState != 23 && this.prevState != 26) {
						this.setState(this.prevState);
					} else {
						this.setState(0);
					}
				}
				break done;
			}
			if (this.facing == 3) {
				this.setAnimation(5, true, 0);
			} else if (this.facing == 0) {
				this.setAnimation(3, true, 0);
			} else if (this.facing == 2) {
				this.setAnimation(4, true, 0);
			} else if (this.facing == 1) {
				this.setAnimation(5, true, 2);
			}
		}
		if (this.burning != 0) {
			this.immobile = false;
		}
		return this.state;
	}

	@Override
	public final void paint(final Graphics graphics, int dx, final int dy) {
		// The charge bar is drawn only outside the dash, and outside a state 23 pause that
		// interrupted a dash; the sprite is drawn in either case.
		if (this.state != 22 && (this.prevState != 22 || this.state != 23)) {
			if (this.state == 20) {
				// charge bar above the player
				int x = dx - 25 + this.x;
				int y = dy + Input.shakeOffset + this.y - this.barOffset;
				graphics.setColor(6684672);
				graphics.fillRect(x, y, 50, 3);
				// The bar fills as the budget drains. For example, with a maximum of 2000 and 1000
				// left, used is 25 and the drawn width is 25 of 50 pixels.
				int used = this.chargeTime * 50 / this.maxChargeTime();
				graphics.setColor(12313599);
				graphics.fillRect(x, y, 50 - used, 1);
				graphics.setColor(6739455);
				graphics.fillRect(x, y + 1, 50 - used, 2);
			}
			this.drawAt(graphics, dx, dy);
		} else {
			this.drawAt(graphics, dx, dy);
		}
		if (this.companion.visible) {
			this.companion.drawAt(graphics, dx, dy);
		}
		if (this.burning == 1) {
			GameScreen.marker.drawAt(graphics, dx, dy);
		}
	}

	private void attack() {
		// With comboActive at 0, every attack starts from combo step 0.
		if (this.comboActive == 0) {
			this.comboIndex = 0;
		}
		GameScreen.playSound(0);
		int speed;
		// Each step sets lunge speed, lunge time and reach. Steps 2 to 4 lunge at 512 for 180
		// units, which is 3 updates at 2 pixels each.
		switch (this.comboIndex) {
			case 0: {
				speed = 0;
				this.stateTimer = 60;
				this.attackReach = 1200;
				break;
			}
			case 1: {
				speed = 0;
				this.stateTimer = 60;
				this.attackReach = 1600;
				break;
			}
			case 2: {
				speed = 512;
				this.stateTimer = 180;
				this.attackReach = 2000;
				break;
			}
			case 3: {
				speed = 512;
				this.stateTimer = 180;
				this.attackReach = 1600;
				break;
			}
			case 4: {
				speed = 512;
				this.stateTimer = 180;
				this.attackReach = 600;
				break;
			}
			default: {
				speed = 0;
				this.attackReach = 65535;
				break;
			}
		}
		if (this.facing == 3) {
			this.velX = -speed;
			this.velY = 0;
			this.setAnimation(GameData.attackAnims[2][this.comboIndex], false, 0);
		} else if (this.facing == 1) {
			this.velX = speed;
			this.velY = 0;
			this.setAnimation(GameData.attackAnims[3][this.comboIndex], false, 2);
		} else if (this.facing == 0) {
			this.velY = -speed;
			this.velX = 0;
			this.setAnimation(GameData.attackAnims[0][this.comboIndex], false, 0);
		} else if (this.facing == 2) {
			this.velY = speed;
			this.velX = 0;
			this.setAnimation(GameData.attackAnims[1][this.comboIndex], false, 0);
		}
		this.startSkill(6);
		if (Input.getCheatMode() == 3) {
			this.maxDamage = 500;
		}
		// The step advances modulo the combo length from row 3 for the skill 0 level. For example,
		// with a length of 3, the steps go 0, 1, 2, 0.
		this.comboIndex = ++this.comboIndex % GameData.stats[3][this.skillLevels[0] - 1];
	}

	/**
	 * Returns 0 when nothing happened, 1 when the hit was countered by entering state 17, and 2
	 * when the hit was taken.
	 */
	public final int onHit(final int damage, final int type, final Actor attacker) {
		if (this.invincible) {
			return 0;
		}
		if (Input.getCheatMode() == 3) {
			return 0;
		}
		// Type 4 hits put the hero in state 28 at once, unless dead or respawning; state 28 ends
		// in death.
		if (this.state != 9 && this.state != 24 && type == 4) {
			this.setState(28);
			return 2;
		}
		// During states 23, 21, 19, 29 and 30 the hero ignores hits entirely.
		if (this.state != 23 && this.state != 21 && this.state != 19 && this.state != 29 && this.state != 30) {
			if (attacker.attackType == 2) {
				this.velX = attacker.velX;
				this.velY = attacker.velY;
				// A type 2 attacker pushes the hero along its own velocity and turns the hero to
				// face it. For example, an attacker facing 1 (right) turns the hero to 3 (left).
				this.facing = (byte) ((attacker.facing + 2) % 4);
			}
			if (this.state != 6 && this.state != 9 && this.state != 24) {
				if ((this.state == 0 || this.state == 1) && this.facesTarget(attacker)
						&& attacker.kind != 24 && attacker.kind != 23
						&& attacker.kind != 17 && (attacker.kind != 12 || (attacker.kind == 12 && attacker.attackType != 2))) {
					// The counter can trigger only while idle or walking and facing the attacker,
					// and not for attacker kinds 24, 23 or 17, or kind 12 with attack type 2. The
					// chance is a percentage from row 6.
					int chance = GameData.stats[6][this.skillLevels[1] - 1];
					if (Sprite.randomRange(0, 100) < chance && this.setState(17) != -1) {
						return 1;
					}
				}
				int taken;
				if (type == 0) {
					// Defense packs two 0 to 255 reductions: the low byte applies to type 0, the
					// high byte to type 1, and the larger byte to other types. For example, damage
					// 100 with byte 51 gives 100 * 204 / 255 = 80.
					taken = damage * (255 - (this.defense & 0xFF)) / 255;
				} else if (type != 1 && (this.defense & 0xFF) > (this.defense >> 8 & 0xFF)) {
					taken = damage * (255 - (this.defense & 0xFF)) / 255;
				} else {
					taken = damage * (255 - (this.defense >> 8 & 0xFF)) / 255;
				}
				if (taken == 0) {
					return 0;
				}
				if (this.lastHealth == 0) {
					this.lastHealth = this.health;
				}
				// Attack type 3 causes no direct damage. It starts a burn of damage / 8 per tick,
				// or, if the hero is already burning, adds 1000 burn time while the time is below
				// 4000 (so 3500 becomes 4500).
				if (attacker.attackType != 3) {
					this.health -= taken;
					if (this.health < 0) {
						if (this.setState(9) != -1) {
							return 2;
						}
					} else {
						// Attackers of kind 8 reduce health without stopping the hero or causing a
						// stagger.
						if (attacker.kind == 8) {
							return 2;
						}
						this.velX = 0;
						this.velY = 0;
						// A type 1 attacker in its state 17 sets the hero burning, with burnDamage
						// equal to damage / 8. If the hero is already burning, the hit only
						// staggers.
						if (attacker.attackType == 1 && attacker.state == 17) {
							if (this.burning == 0) {
								this.burnDamage = damage >> 3;
								if (this.setState(26) != -1) {
									return 2;
								}
							} else if (this.setState(6) != -1) {
								return 2;
							}
						} else if (this.setState(6) != -1) {
							return 2;
						}
					}
				} else {
					if (this.lastHealth == 0) {
						this.lastHealth = this.health;
					}
					if (this.health < 0) {
						if (this.setState(9) != -1) {
							return 2;
						}
					} else if (this.burning != 1) {
						this.velX = 0;
						this.velY = 0;
						this.burnDamage = damage >> 3;
						if (this.setState(26) != -1) {
							return 2;
						}
					} else if (this.burnTime < 4000) {
						this.burnTime += 1000;
					}
				}
				return 2;
			}
			return 0;
		}
		return 0;
	}

	/**
	 * Counts basic attacks, both charge releases and the dash as attacking, and reads the state of
	 * GameScreen.player rather than any particular instance.
	 */
	public static boolean isAttacking() {
		if (GameScreen.player.state != 4 && GameScreen.player.state != 19 && GameScreen.player.state != 21 && GameScreen.player.state != 22) {
			return false;
		}
		return true;
	}

	/**
	 * Deals maxDamage as hit type 4 to every active, unremoved enemy that canHitPlayer accepts,
	 * across the three actor collections. actors is scanned from index 1, so slot 0 is never hit.
	 */
	public final boolean specialAttack() {
		int length = GameScreen.actors.length;
		for (int i = 1; i < length; i++) {
			Actor target;
			if ((target = GameScreen.actors[i]) != null && !target.removed && Actor.isEnemyType(target.kind) && target.active
					&& this.canHitPlayer(target)) {
				target.hit(this.maxDamage, 4);
			} else if (target != null && target.kind == 25 && target.state == 5) {
				GameScreen.pauseFlag = true;
			}
		}
		int size = GameScreen.spawnedActors.size();
		for (int i = 0; i < size; i++) {
			Actor target;
			if ((target = (Actor) GameScreen.spawnedActors.elementAt(i)) != null && !target.removed && Actor.isEnemyType(target.kind)
					&& target.active && this.canHitPlayer(target)) {
				target.hit(this.maxDamage, 4);
			}
		}
		int objectCount = GameScreen.waveActors.size();
		for (int i = 0; i < objectCount; i++) {
			Actor target;
			if ((target = (Actor) GameScreen.waveActors.elementAt(i)) != null && !target.removed && Actor.isEnemyType(target.kind)
					&& target.active && this.canHitPlayer(target)) {
				target.hit(this.maxDamage, 4);
			}
		}
		return false;
	}
}
