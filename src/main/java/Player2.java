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
	int attackReach = 65535;
	private int savedTimer;
	private int chargeCount;
	private int burnTime;
	private int burning;
	private int burnDamage;
	int dashPhase;
	private int chargeTime;
	int[] cooldowns;
	int[] skillLevels;
	int specialX;
	int specialY;
	private Companion companion;
	private int respawnX;
	private int respawnY;
	private int lives;
	private boolean respawning;

	Player2() {
		Engine.loadImages(12, 0);
		this.loadSprites(12, 0);
		this.startAnim(0, true, 0);
		this.direction = 0;
		this.invincible = false;
		this.companion = new Companion();
		this.companion.loadSprites(12, 0);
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
		this.heightOffset = 0;
		this.kind = 0;
		this.alive = true;
		this.collidable = true;
		this.rangeX = 80;
		this.rangeY = 100;
		this.maxHp = 65535;
		this.hp = 65535;
		this.maxMp = 65535;
		this.mp = 65535;
		this.lastHp = 0;
		this.hitStun = 0;
		this.hitCounter = 0;
		this.respawning = false;
		this.lives = 0;
		this.burning = 0;
		this.burnTime = 0;
		this.burnDamage = 0;
		this.actionLock = false;
		this.killCount = 0;
		this.selectedSkill = 2;
		this.skillLevels[6] = 1;
		this.skillLevels[7] = 1;
		this.targetIndex = -1;
		this.init();
		this.heightOffset = Companion.frameHeights[5];
	}

	@Override
	public final void release() {
		Engine.releaseImages(12, 0);
	}

	@Override
	public final void update(int dt) {
		if (this.state == 9) {
			World.sendEvent(102);
			return;
		}
		if (this.disabled) {
			return;
		}
		if (this.state != 23 && this.state != 9) {
			int vx;
			int vy;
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
				for (int i = 0; i < World.blockers.size(); ++i) {
					Actor other = (Actor) World.blockers.elementAt(i);
					if (other.solid && other.isActive()) {
						if (vx != 0 && this.blockedX == 0) {
							this.fixedX += vx;
							this.x = this.fixedX >> 8;
							if (this.x > other.x + other.hitX
									&& this.y > other.y + other.hitY
									&& this.x < other.x + other.hitX + other.hitW
									&& this.y < other.y + other.hitY + other.hitH) {
								this.blockedX = 1;
								this.pathX = -1;
								this.pathY = -1;
							}
							this.fixedX -= vx;
							this.x = this.fixedX >> 8;
						}
						if (vy != 0 && this.blockedY == 0) {
							this.fixedY += vy;
							this.y = this.fixedY >> 8;
							if (this.x > other.x + other.hitX
									&& this.y > other.y + other.hitY
									&& this.x < other.x + other.hitX + other.hitW
									&& this.y < other.y + other.hitY + other.hitH) {
								this.blockedY = 1;
								this.pathX = -1;
								this.pathY = -1;
							}
							this.fixedY -= vy;
							this.y = this.fixedY >> 8;
						}
					}
				}
			}
			if (vx != 0 && this.blockedX == 0) {
				this.fixedX += vx;
				this.x = this.fixedX >> 8;
				if (Input.getCheatMode() != 2 && this.state != 35) {
					if (!World.isPassable(false, this.x + this.hitX, this.y + this.hitY,
							8)
							|| !World.isPassable(false, this.x + this.hitX + this.hitW,
									this.y + this.hitY, 8)
							|| !World.isPassable(false, this.x + this.hitX, this.y + this.hitY
									+ this.hitH, 8)
							|| !World.isPassable(false, this.x + this.hitX + this.hitW,
									this.y + this.hitY + this.hitH, 8)) {
						this.blockedX = 1;
						this.fixedX -= vx;
						this.x = this.fixedX >> 8;
					}
					if (this.x + this.boundX < 0) {
						this.x = -this.boundX;
						this.fixedX = this.x << 8;
					} else if (this.x + this.boundX + this.boundW > World.mapWidth << 4) {
						this.x = (World.mapWidth << 4) - this.boundX - this.boundW;
						this.fixedX = this.x << 8;
					}
				}
			}
			if (vy != 0 && this.blockedY == 0) {
				this.fixedY += vy;
				this.y = this.fixedY >> 8;
				if (Input.getCheatMode() != 2 && this.state != 35) {
					if (!World.isPassable(false, this.x + this.hitX, this.y + this.hitY,
							8)
							|| !World.isPassable(false, this.x + this.hitX + this.hitW,
									this.y + this.hitY, 8)
							|| !World.isPassable(false, this.x + this.hitX, this.y + this.hitY
									+ this.hitH, 8)
							|| !World.isPassable(false, this.x + this.hitX + this.hitW,
									this.y + this.hitY + this.hitH, 8)) {
						this.blockedY = 1;
						this.fixedY -= vy;
						this.y = this.fixedY >> 8;
					}
					if (this.y + this.boundY - World.cameraY < 0) {
						this.y = -this.boundY + World.cameraY;
						this.fixedY = this.y << 8;
					} else if (this.y + this.boundY + this.boundH > World.mapHeight << 4) {
						this.y = (World.mapHeight << 4) - this.boundY - this.boundH;
						this.fixedY = this.y << 8;
					}
				}
			}
			if (World.clampToMap) {
				if (this.x + this.boundX < World.mapLeft) {
					this.x = World.mapLeft - this.boundX;
				} else if (this.x + this.boundX + this.boundW > World.mapRight) {
					this.x = World.mapRight - this.boundX - this.boundW;
				}
				if (this.y + this.boundY < World.mapTop) {
					this.y = World.mapTop - this.boundY;
				} else if (this.y + this.boundY + this.boundH > World.mapBottom) {
					this.y = World.mapBottom - this.boundY - this.boundH;
				}
			}
			this.setPosition(this.x, this.y);
		}
		logic: {
			if (!paused) {
				this.skillLevels[0] = World.progress.getSkillLevel((byte) 0);
				this.skillLevels[1] = World.progress.getSkillLevel((byte) 1);
				this.skillLevels[2] = World.progress.getSkillLevel((byte) 2);
				this.skillLevels[4] = World.progress.getSkillLevel((byte) 4);
				this.skillLevels[3] = World.progress.getSkillLevel((byte) 3);
				this.skillLevels[5] = World.progress.getSkillLevel((byte) 5);
				this.maxHp = Tables.stats[15][this.skillLevels[3] - 1];
				this.maxMp = Tables.stats[19][this.skillLevels[4] - 1];
				if (this.hp >= this.maxHp) {
					this.hp = this.maxHp;
				}
				if (this.mp >= this.maxMp) {
					this.mp = this.maxMp;
				}
				this.lastComboActive = this.comboActive;
				for (int i = 0; i < Input.keyTimers.length; ++i) {
					Input.keyTimers[i] += 60L;
				}
				if (World.isPit(this.x / 8, this.y / 8) && !this.respawning) {
					if (this.lives > 1) {
						this.respawning = true;
					}
					if (this.setState(9) != -1) {
						break logic;
					}
				}
				if (this.burning != 0) {
					this.actionLock = false;
					this.burnTime -= 60;
					World.burnEffect.x = this.x;
					World.burnEffect.y = this.y;
					World.burnEffect.setFrameStep(3);
					World.burnEffect.animate(60);
					if (this.burnTime >= 0) {
						this.hp -= this.burnDamage * 60 / 100;
						if (this.hp <= 0) {
							this.setState(9);
						}
					} else {
						this.setState(27);
					}
				}
				if (this.hp <= 0 && this.state != 9) {
					this.setState(9);
				} else {
					for (int i = 0; i < this.cooldowns.length; ++i) {
						if (this.cooldowns[i] > 0) {
							this.cooldowns[i] -= 60;
						}
					}
					if ((this.state == 0 || this.state == 1)
							&& Input.isDoubleTap(Input.getLastDirection() == 3, Input.getLastDirection() == 1,
									Input.getLastDirection() == 0, Input.getLastDirection() == 2)) {
						this.direction = Input.getLastDirection();
						if (this.canUseSkill(0)) {
							this.setState(22);
						}
					} else if (this.state == 0) {
						this.velX = 0;
						this.velY = 0;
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
						} else if (Input.isPressed(1048576)) {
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
							if (Input.isPressed(512)) {
								this.selectedSkill++;
								if (World.wideView) {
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
						this.move(Input.getDirection(), Input.getDiagonal(this.direction));
						if (!Input.isMoveHeld()) {
							this.setState(0);
						}
					} else if (this.state == 4) {
						if (this.timer > 0) {
							this.timer -= 60;
						} else {
							this.velX = 0;
							this.velY = 0;
						}
						if (this.frameIndex() > this.frameCount() * 3 / 4 && Input.isAttackPressed()) {
							this.attack();
						}
						if (this.animDone() && this.setState(0) != -1) {}
					} else if (this.state == 6) {
						if (this.animDone()) {
							if (this.prevState == 28) {
								if (this.setState(28) != -1) {}
							} else if (this.setState(0) != -1) {}
						}
					} else if (this.state == 9 && this.respawning) {
						if (this.animDone() && this.setState(24) != -1) {}
					} else if (this.state == 24) {
						if (this.animDone()) {
							this.lives--;
							this.hp = this.maxHp;
							this.respawning = false;
							if (this.setState(0) != -1) {}
						}
					} else if (this.state == 23) {
						if (this.timer > 0) {
							this.timer -= 60;
							if (Engine.dashRequested) {
								this.state = 22;
							}
						} else if (this.setState(this.prevState) != -1) {}
					} else if (this.state == 28) {
						this.velX = 0;
						this.velY = 0;
						if (this.animDone()) {
							this.hp = 0;
						}
					} else if (this.state == 33) {
						if (this.animDone()) {
							this.setState(34);
						}
					} else if (this.state == 35) {
						if (this.animDone()) {
							this.setState(36);
						}
					} else if (this.state == 17) {
						if (Input.isAttackPressed() && this.skillLevels[1] >= 2) {
							if (this.setState(18) == -1) {}
						} else if (this.animDone() && this.setState(0) != -1) {}
					} else if (this.state == 18) {
						if (this.animDone() && this.setState(0) != -1) {}
					} else if (this.state == 19) {
						this.velX = 0;
						this.velY = 0;
						if (this.animDone()) {
							if (this.chargeCount > 1) {
								this.chargeCount--;
								this.startAnim(33, false, 0);
							} else if (this.isAnim(33) && this.animDone()) {
								this.startAnim(34, false, 0);
							} else if (this.isAnim(34) && this.animDone() && this.setState(0) != -1) {}
						}
					} else if (this.state == 21) {
						if (Input.getDirection() == 3) {
							this.direction = 3;
							this.velX = -533;
							this.velY = 0;
						} else if (Input.getDirection() == 1) {
							this.direction = 1;
							this.velX = 533;
							this.velY = 0;
						} else if (Input.getDirection() == 0) {
							this.direction = 0;
							this.velX = 0;
							this.velY = -533;
						} else if (Input.getDirection() == 2) {
							this.direction = 2;
							this.velX = 0;
							this.velY = 533;
						} else if (Input.getDiagonal(this.direction) == 4 || Input.getDiagonal(this.direction) == 8) {
							this.direction = 3;
							this.velX = -400;
							this.velY = -400;
						} else if (Input.getDiagonal(this.direction) == 5 || Input.getDiagonal(this.direction) == 9) {
							this.direction = 1;
							this.velX = 400;
							this.velY = -400;
						} else if (Input.getDiagonal(this.direction) == 6 || Input.getDiagonal(this.direction) == 10) {
							this.direction = 0;
							this.velX = -400;
							this.velY = 400;
						} else if (Input.getDiagonal(this.direction) == 7 || Input.getDiagonal(this.direction) == 11) {
							this.direction = 2;
							this.velX = 400;
							this.velY = 400;
						} else {
							this.velX = 0;
							this.velY = 0;
						}
						if (this.animDone()) {
							if (this.chargeCount > 1) {
								this.chargeCount--;
								this.startAnim(33, false, 0);
							} else if (this.isAnim(33) && this.animDone()) {
								this.startAnim(34, false, 0);
							} else if (this.isAnim(34) && this.animDone() && this.setState(0) != -1) {}
						}
					} else if (this.state == 20) {
						if (Input.isHeld(1048576) && this.chargeTime >= 0) {
							if (this.isAnim(0) || this.isAnim(1) || this.isAnim(2) || this.animDone()) {
								if (this.direction == 3) {
									this.startAnim(40, false, 0);
								} else if (this.direction == 1) {
									this.startAnim(40, false, 2);
								} else if (this.direction == 0) {
									this.startAnim(38, false, 0);
								} else if (this.direction == 2) {
									this.startAnim(39, false, 0);
								}
							}
							if (this.timer < 400) {
								this.timer += 60;
							} else {
								this.timer -= 400;
								if (this.chargeCount < Tables.stats[11][this.skillLevels[2] - 1]) {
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
						if (this.dashPhase == 0) {
							if (this.animDone()) {
								if (this.direction == 3) {
									this.startAnim(47, false, 0);
								} else if (this.direction == 1) {
									this.startAnim(47, false, 2);
								} else if (this.direction == 0) {
									this.startAnim(41, false, 0);
								} else if (this.direction == 2) {
									this.startAnim(44, false, 0);
								}
							}
						} else if (this.dashPhase == 1) {
							if (this.direction == 3) {
								this.startAnim(48, false, 0);
							} else if (this.direction == 1) {
								this.startAnim(48, false, 2);
							} else if (this.direction == 0) {
								this.startAnim(42, false, 0);
							} else if (this.direction == 2) {
								this.startAnim(45, false, 0);
							}
							this.dashPhase = 2;
							this.startSkill(0);
						}
						if (this.dashPhase == 2 && this.animDone()) {
							if (this.direction == 3) {
								this.startAnim(49, false, 0);
							} else if (this.direction == 1) {
								this.startAnim(49, false, 2);
							} else if (this.direction == 0) {
								this.startAnim(43, false, 0);
							} else if (this.direction == 2) {
								this.startAnim(46, false, 0);
							}
							this.clearHits();
							Input.vibrate(4);
							this.dashPhase = 3;
						}
						if (this.timer > 0) {
							this.timer -= 60;
						}
						if ((this.timer <= 0 && this.dashPhase == 0)
								|| (this.dashPhase == 3 && this.animDone())) {
							if (this.dashPhase == 0) {
								if (this.setState(1) != -1) {}
							} else if (this.setState(0) != -1) {}
						}
					} else if (this.state == 29) {
						if (this.companion.animDone()) {
							this.setState(0);
						}
					} else if (this.state == 30) {
						if (this.companion.animDone()) {
							this.setState(0);
						}
					} else if (this.state == 31) {
						if (this.atFrame(4)) {
							this.specialX = this.x + this.skillOffsetX;
							this.specialY = this.y + this.skillOffsetY;
							this.setState(32);
						}
					} else if (this.state == 32) {
						if (this.timer > 0) {
							this.timer -= 60;
						} else {
							this.specialAttack();
							this.setState(0);
						}
					}
				}
			}
		}
		if (this.state != 23) {
			this.setFrameStep(3);
			this.tick(60);
			if (this.companion.visible) {
				if (this.companion.animId == 55 && this.companion.animDone()) {
					this.companion.setAnim(56, false);
				} else if ((this.companion.animId == 56 || this.companion.animId == 57) && this.companion.animDone()) {
					this.companion.visible = false;
				}
				this.companion.setPosition(this.x, this.y);
				this.companion.animate(60);
			}
		}
	}

	private void move(int dir, final int diagonal) {
		if (dir != -1) {
			if (Input.getDirection() == 3) {
				this.direction = 3;
				this.velX = -1066;
				this.velY = 0;
				if (this.animId != 5) {
					this.startAnim(5, true, 0);
				} else if (this.animId == 5 && this.animFlip != 0) {
					this.startAnim(5, true, 0);
				}
			} else if (Input.getDirection() == 1) {
				this.direction = 1;
				this.velX = 1066;
				this.velY = 0;
				if (this.animId != 5) {
					this.startAnim(5, true, 2);
				} else if (this.animId == 5 && this.animFlip != 2) {
					this.startAnim(5, true, 2);
				}
			} else if (Input.getDirection() == 0) {
				this.velX = 0;
				this.velY = -1066;
				this.direction = 0;
				if (this.animId != 3) {
					this.startAnim(3, true, 0);
				}
			} else if (Input.getDirection() == 2) {
				this.velX = 0;
				this.velY = 1066;
				this.direction = 2;
				if (this.animId != 4) {
					this.startAnim(4, true, 0);
				}
			}
		} else if (diagonal != -1) {
			if (diagonal == 4) {
				this.direction = 0;
				this.velX = -761;
				this.velY = -761;
				if (this.animId != 3) {
					this.startAnim(3, true, 0);
				}
			} else if (diagonal == 5) {
				this.direction = 0;
				this.velX = 761;
				this.velY = -761;
				if (this.animId != 3) {
					this.startAnim(3, true, 0);
				}
			} else if (diagonal == 6) {
				this.direction = 2;
				this.velX = -761;
				this.velY = 761;
				if (this.animId != 4) {
					this.startAnim(4, true, 0);
				}
			} else if (diagonal == 7) {
				this.direction = 2;
				this.velX = 761;
				this.velY = 761;
				if (this.animId != 4) {
					this.startAnim(4, true, 0);
				}
			} else if (diagonal == 8) {
				this.direction = 3;
				this.velX = -761;
				this.velY = -761;
				if (this.animId != 5) {
					this.startAnim(5, true, 0);
				} else if (this.animId == 5 && this.animFlip != 0) {
					this.startAnim(5, true, 0);
				}
			} else if (diagonal == 10) {
				this.direction = 3;
				this.velX = -761;
				this.velY = 761;
				if (this.animId != 5) {
					this.startAnim(5, true, 0);
				} else if (this.animId == 5 && this.animFlip != 0) {
					this.startAnim(5, true, 0);
				}
			} else if (diagonal == 9) {
				this.direction = 1;
				this.velX = 761;
				this.velY = -761;
				if (this.animId != 5) {
					this.startAnim(5, true, 2);
				} else if (this.animId == 5 && this.animFlip != 2) {
					this.startAnim(5, true, 2);
				}
			} else if (diagonal == 11) {
				this.direction = 1;
				this.velX = 761;
				this.velY = 761;
				if (this.animId != 5) {
					this.startAnim(5, true, 2);
				} else if (this.animId == 5 && this.animFlip != 2) {
					this.startAnim(5, true, 2);
				}
			}
		}
	}

	public final boolean canUseSkill(final int skill) {
		return this.mp >= this.skillCost(skill) && this.cooldowns[skill] <= 0;
	}

	private int skillCost(final int skill) {
		if (this.skillLevels[skill] == 0) {
			return 0;
		}
		return Tables.stats[(skill << 2) + 1][this.skillLevels[skill] - 1];
	}

	public final int skillCooldown(final int skill) {
		if (this.skillLevels[skill] == 0) {
			return 0;
		}
		return Tables.stats[skill << 2][this.skillLevels[skill] - 1];
	}

	private int maxChargeTime() {
		return Tables.stats[10][this.skillLevels[2] - 1];
	}

	private void startSkill(final int id) {
		int mi = -1;
		if (Input.getCheatMode() == 3) {
			this.mp = this.mp;
			this.cooldowns[id] = 10;
		} else {
			this.mp -= this.skillCost(id);
			this.cooldowns[id] = this.skillCooldown(id);
		}
		switch (id) {
			case 0: {
				mi = 5;
				break;
			}
			case 1: {
				mi = 6;
				break;
			}
			case 2: {
				mi = 8;
				break;
			}
			case 5: {
				mi = 9;
				break;
			}
			case 6: {
				mi = this.comboIndex;
				break;
			}
			case 7: {
				mi = 7;
				break;
			}
			default: {
				break;
			}
		}
		if (mi != -1) {
			this.attackPower = Tables.skillPower[0][mi];
			this.secondaryPower = Tables.skillPower[1][mi];
			return;
		}
		this.secondaryPower = 0;
		this.attackPower = 0;
	}

	public final int setState(final int newState) {
		this.actionLock = false;
		if (this.state != 23) {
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
					this.actionLock = true;
					break;
				}
				case 22: {
					if (this.mp < this.skillCost(0)) {
						return -1;
					}
					this.actionLock = true;
					break;
				}
				default: {
					break;
				}
			}
		} else if (newState == 22) {
			this.actionLock = true;
		}
		this.prevState = this.state;
		this.state = newState;
		this.defense = 0;
		this.attackBonus = 0;
		if (this.prevState == 23) {
			this.timer = this.savedTimer;
			return this.state;
		}
		this.savedTimer = this.timer;
		this.attackReach = 65535;
		done: {
			walk: {
				switch (this.state) {
					case 0: {
						this.clearHits();
						if (this.direction == 3) {
							this.startAnim(2, true, 0);
						} else if (this.direction == 1) {
							this.startAnim(2, true, 2);
						} else if (this.direction == 0) {
							this.startAnim(0, true, 0);
						} else if (this.direction == 2) {
							this.startAnim(1, true, 0);
						}
						break done;
					}
					case 1: {
						if (!paused) {
							this.move(Input.getDirection(), Input.getDiagonal(this.direction));
						}
						break walk;
					}
					case 3: {
						break walk;
					}
					case 4: {
						this.actionLock = true;
						this.timer = 0;
						this.comboTimer = 0;
						this.attack();
						break done;
					}
					case 6: {
						this.chargeCount = 0;
						if (this.prevState != 28) {
							if (this.direction == 3) {
								this.startAnim(26, false, 0);
							} else if (this.direction == 1) {
								this.startAnim(26, false, 2);
							} else if (this.direction == 0) {
								this.startAnim(24, false, 0);
							} else if (this.direction == 2) {
								this.startAnim(25, false, 0);
							}
							break done;
						}
						this.startAnim(51, false, 0);
						break done;
					}
					case 9: {
						this.hp = 0;
						this.defense = 65535;
						if (this.lives < 1) {
							World.gameOver();
						} else {
							this.respawning = true;
						}
						this.clearHits();
						if (this.prevState == 28) {
							this.startAnim(53, false, 0);
						} else if (this.direction == 3) {
							this.startAnim(32, false, 0);
						} else if (this.direction == 1) {
							this.startAnim(32, false, 2);
						} else if (this.direction == 0) {
							this.startAnim(31, false, 0);
						} else if (this.direction == 2) {
							this.startAnim(30, false, 0);
						}
						break;
					}
					case 17: {
						this.startSkill(1);
						this.defense = 65535;
						this.clearHits();
						if (this.direction == 3) {
							this.startAnim(29, false, 0);
						} else if (this.direction == 1) {
							this.startAnim(29, false, 2);
						} else if (this.direction == 0) {
							this.startAnim(27, false, 0);
						} else if (this.direction == 2) {
							this.startAnim(28, false, 0);
						}
						break done;
					}
					case 18: {
						this.startSkill(7);
						this.actionLock = true;
						this.defense = 65535;
						this.clearHits();
						if (this.skillLevels[1] == 4) {
							this.attackBonus = 100;
						}
						if (this.direction == 3) {
							this.startAnim(35, false, 0);
						} else if (this.direction == 1) {
							this.startAnim(35, false, 2);
						} else if (this.direction == 0) {
							this.startAnim(36, false, 0);
						} else if (this.direction == 2) {
							this.startAnim(37, false, 0);
						}
						break done;
					}
					case 19: {
						this.actionLock = true;
						this.defense = 65535;
						this.startSkill(2);
						this.startAnim(33, false, 0);
						break done;
					}
					case 20: {
						this.chargeCount = 1;
						this.chargeTime = this.maxChargeTime();
						if (this.direction == 3) {
							this.startAnim(2, false, 0);
						} else if (this.direction == 1) {
							this.startAnim(2, false, 2);
						} else if (this.direction == 0) {
							this.startAnim(0, false, 0);
						} else if (this.direction == 2) {
							this.startAnim(1, false, 0);
						}
						break done;
					}
					case 21: {
						this.startSkill(2);
						this.actionLock = true;
						this.defense = 65535;
						if (this.skillLevels[2] >= 3) {
							if (this.chargeCount > 10) {
								this.attackBonus = 100;
							}
						} else if (this.skillLevels[2] == 2) {
							this.chargeCount = 2;
						} else {
							this.chargeCount = 1;
						}
						this.startAnim(33, false, 0);
						break done;
					}
					case 22: {
						this.actionLock = true;
						this.dashPhase = 0;
						this.attackPower = 0;
						this.timer = 500;
						if (this.direction == 3) {
							this.velX = -2000;
							this.velY = 0;
							this.startAnim(47, false, 0);
						} else if (this.direction == 1) {
							this.velX = 2000;
							this.velY = 0;
							this.startAnim(47, false, 2);
						} else if (this.direction == 0) {
							this.velX = 0;
							this.velY = -2000;
							this.startAnim(41, false, 0);
						} else if (this.direction == 2) {
							this.velX = 0;
							this.velY = 2000;
							this.startAnim(44, false, 0);
						}
						break done;
					}
					case 23: {
						this.timer = 30;
						break done;
					}
					case 24: {
						this.respawning = true;
						this.clearHits();
						if (World.isPit(this.x / 8, this.y / 8)) {
							final int tileX = this.x / 8;
							final int tileY = this.y / 8;
							int maxDist = ((World.mapHeight >= World.mapWidth) ? (World.mapHeight - 1)
									: (World.mapWidth - 1)) << 1;
							// find the nearest safe tile, trying the one behind the player first
							search: {
								int range;
								if ((range = maxDist - ((tileX > tileY) ? tileX : tileY)) != 0) {
									if (this.direction == 0) {
										if (tileY + 1 < World.mapHeight << 1
												&& !World.isPit(tileX, tileY + 1)) {
											this.respawnX = tileX;
											this.respawnY = tileY + 1;
											break search;
										}
									} else if (this.direction == 2) {
										if (tileY - 1 >= 0 && !World.isPit(tileX, tileY - 1)) {
											this.respawnX = tileX;
											this.respawnY = tileY - 1;
											break search;
										}
									} else if (this.direction == 3) {
										if (tileX + 1 < World.mapWidth << 1
												&& !World.isPit(tileX + 1, tileY)) {
											this.respawnX = tileX + 1;
											this.respawnY = tileY;
											break search;
										}
									} else if (this.direction == 1 && tileX - 1 >= 0 && !World.isPit(tileX - 1, tileY)) {
										this.respawnX = tileX - 1;
										this.respawnY = tileY;
										break search;
									}
									scan: for (int dist = 1; dist <= range; ++dist) {
										for (int ty = tileY - dist; ty <= tileY + dist; ++ty) {
											if (ty >= 0 && ty < World.mapHeight << 1) {
												for (int tx = tileX - dist; tx <= tileX + dist; ++tx) {
													if (tx >= 0
															&& tx < World.mapWidth << 1
															&& (ty - tileY == dist
																	|| ty - tileY == -dist
																	|| tx - tileX == dist
																	|| tx - tileX == -dist)
															&& !World.isPit(tx, ty)) {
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
							this.setPosition((this.respawnX << 3) + 4, (this.respawnY << 3) + 4);
						}
						if (this.direction == 3) {
							this.startAnim(40, false, 0);
						} else if (this.direction == 1) {
							this.startAnim(40, false, 2);
						} else if (this.direction == 0) {
							this.startAnim(38, false, 0);
						} else if (this.direction == 2) {
							this.startAnim(39, false, 0);
						}
						break done;
					}
					case 26: {
						this.burning = 1;
						this.burnTime = 4000;
						World.burnEffect.setAnim(0, true);
						this.setState(6);
						World.burnEffect.alive = true;
						World.burnEffect.visible = true;
						break done;
					}
					case 27: {
						break;
					}
					case 28: {
						this.startAnim(50, false, 0);
						break done;
					}
					case 29: {
						this.startSkill(3);
						this.hp += Tables.stats[14][this.skillLevels[3] - 1];
						if (this.hp > this.maxHp) {
							this.hp = this.maxHp;
						}
						if (this.direction == 3) {
							this.startAnim(2, true, 0);
						} else if (this.direction == 1) {
							this.startAnim(2, true, 2);
						} else if (this.direction == 0) {
							this.startAnim(0, true, 0);
						} else if (this.direction == 2) {
							this.startAnim(1, true, 0);
						}
						this.companion.visible = true;
						this.companion.setPosition(this.x, this.y);
						this.companion.startAnim(55, false, 0);
						break done;
					}
					case 30: {
						this.startSkill(4);
						this.mp += Tables.stats[18][this.skillLevels[4] - 1];
						if (this.mp > this.maxMp) {
							this.mp = this.maxMp;
						}
						if (this.direction == 3) {
							this.startAnim(2, true, 0);
						} else if (this.direction == 0) {
							this.startAnim(0, true, 0);
						} else if (this.direction == 2) {
							this.startAnim(1, true, 0);
						} else if (this.direction == 1) {
							this.startAnim(2, true, 2);
						}
						this.companion.visible = true;
						this.companion.setPosition(this.x, this.y);
						this.companion.startAnim(57, false, 0);
						break done;
					}
					case 31: {
						this.startSkill(5);
						this.playAnim(58, true, false);
						break done;
					}
					case 32: {
						World.flashTimer = 0;
						ScreenEffect.reset();
						ScreenEffect.flash(30, 20);
						this.timer = 2500;
						if (World.boss != null && World.boss.kind == 25 && World.boss.alive) {
							this.timer = 1000;
						}
						break done;
					}
					case 33: {
						this.playAnim(59, true, false);
						break done;
					}
					case 34: {
						this.playAnim(60, true, false);
						break done;
					}
					case 35: {
						this.attackPower = 0;
						if (this.direction == 3) {
							this.velX = -2000;
							this.velY = 0;
							this.startAnim(62, false, 0);
						} else if (this.direction == 1) {
							this.velX = 2000;
							this.velY = 0;
							this.startAnim(62, false, 2);
						} else if (this.direction == 0) {
							this.velX = 0;
							this.velY = -2000;
							this.startAnim(61, false, 0);
						} else if (this.direction == 2) {
							this.velX = 0;
							this.velY = 2000;
							this.startAnim(63, false, 0);
						}
						break done;
					}
					default: {
						this.timer = 0;
						break done;
					}
				}
				// burn ended or player died: clear the burn and, unless dead, resume the previous state
				this.burning = 0;
				this.burnTime = 0;
				this.burnDamage = 0;
				World.burnEffect.alive = false;
				World.burnEffect.visible = false;
				if (this.state != 9) {
					if (this.prevState != 27 && this.prevState != 23 && this.prevState != 26) {
						this.setState(this.prevState);
					} else {
						this.setState(0);
					}
				}
				break done;
			}
			if (this.direction == 3) {
				this.startAnim(5, true, 0);
			} else if (this.direction == 0) {
				this.startAnim(3, true, 0);
			} else if (this.direction == 2) {
				this.startAnim(4, true, 0);
			} else if (this.direction == 1) {
				this.startAnim(5, true, 2);
			}
		}
		if (this.burning != 0) {
			this.actionLock = false;
		}
		return this.state;
	}

	@Override
	public final void paint(final Graphics graphics, int dx, final int dy) {
		if (this.state != 22 && (this.prevState != 22 || this.state != 23)) {
			if (this.state == 20) {
				// charge bar above the player
				int x = dx - 25 + this.x;
				int y = dy + Input.hudOffsetY + this.y - this.heightOffset;
				graphics.setColor(6684672);
				graphics.fillRect(x, y, 50, 3);
				int used = this.chargeTime * 50 / this.maxChargeTime();
				graphics.setColor(12313599);
				graphics.fillRect(x, y, 50 - used, 1);
				graphics.setColor(6739455);
				graphics.fillRect(x, y + 1, 50 - used, 2);
			}
			this.draw(graphics, dx, dy);
		} else {
			this.draw(graphics, dx, dy);
		}
		if (this.companion.visible) {
			this.companion.draw(graphics, dx, dy);
		}
		if (this.burning == 1) {
			World.burnEffect.draw(graphics, dx, dy);
		}
	}

	private void attack() {
		if (this.comboActive == 0) {
			this.comboIndex = 0;
		}
		World.onPlayerAttack(0);
		int speed;
		switch (this.comboIndex) {
			case 0: {
				speed = 0;
				this.timer = 60;
				this.attackReach = 1200;
				break;
			}
			case 1: {
				speed = 0;
				this.timer = 60;
				this.attackReach = 1600;
				break;
			}
			case 2: {
				speed = 512;
				this.timer = 180;
				this.attackReach = 2000;
				break;
			}
			case 3: {
				speed = 512;
				this.timer = 180;
				this.attackReach = 1600;
				break;
			}
			case 4: {
				speed = 512;
				this.timer = 180;
				this.attackReach = 600;
				break;
			}
			default: {
				speed = 0;
				this.attackReach = 65535;
				break;
			}
		}
		if (Input.getCheatMode() == 3) {
			this.attackPower = 500;
		}
		if (this.direction == 3) {
			this.velX = -speed;
			this.velY = 0;
			this.startAnim(Tables.attackAnims[2][this.comboIndex], false, 0);
		} else if (this.direction == 1) {
			this.velX = speed;
			this.velY = 0;
			this.startAnim(Tables.attackAnims[3][this.comboIndex], false, 2);
		} else if (this.direction == 0) {
			this.velY = -speed;
			this.velX = 0;
			this.startAnim(Tables.attackAnims[0][this.comboIndex], false, 0);
		} else if (this.direction == 2) {
			this.velY = speed;
			this.velX = 0;
			this.startAnim(Tables.attackAnims[1][this.comboIndex], false, 0);
		}
		this.startSkill(6);
		this.comboIndex = ++this.comboIndex % Tables.stats[3][this.skillLevels[0] - 1];
	}

	public final int onHit(final int damage, final int type, final Actor attacker) {
		if (this.invincible) {
			return 0;
		}
		if (Input.getCheatMode() == 3) {
			return 0;
		}
		if (this.state != 9 && this.state != 24 && type == 4) {
			this.setState(28);
			return 2;
		}
		if (this.state != 23 && this.state != 21 && this.state != 19 && this.state != 29 && this.state != 30) {
			if (attacker.attackType == 2) {
				this.velX = attacker.velX;
				this.velY = attacker.velY;
				this.direction = (byte) ((attacker.direction + 2) % 4);
			}
			if (this.state != 6 && this.state != 9 && this.state != 24) {
				if ((this.state == 0 || this.state == 1) && this.isFacing(attacker)
						&& attacker.kind != 24 && attacker.kind != 23
						&& attacker.kind != 17 && (attacker.kind != 12 || (attacker.kind == 12 && attacker.attackType != 2))) {
					int chance = Tables.stats[6][this.skillLevels[1] - 1];
					if (Engine.random(0, 100) < chance && this.setState(17) != -1) {
						return 1;
					}
				}
				int np;
				if (type == 0) {
					np = damage * (255 - (this.defense & 0xFF)) / 255;
				} else if (type != 1 && (this.defense & 0xFF) > (this.defense >> 8 & 0xFF)) {
					np = damage * (255 - (this.defense & 0xFF)) / 255;
				} else {
					np = damage * (255 - (this.defense >> 8 & 0xFF)) / 255;
				}
				if (np == 0) {
					return 0;
				}
				if (this.lastHp == 0) {
					this.lastHp = this.hp;
				}
				if (attacker.attackType != 3) {
					this.hp -= np;
					if (this.hp < 0) {
						if (this.setState(9) != -1) {
							return 2;
						}
					} else {
						if (attacker.kind == 8) {
							return 2;
						}
						this.velX = 0;
						this.velY = 0;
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
					if (this.lastHp == 0) {
						this.lastHp = this.hp;
					}
					if (this.hp < 0) {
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

	public static boolean isAttacking() {
		if (World.player.state != 4 && World.player.state != 19 && World.player.state != 21 && World.player.state != 22) {
			return false;
		}
		return true;
	}

	public final boolean specialAttack() {
		int length = World.actors.length;
		for (int i = 1; i < length; i++) {
			Actor target;
			if ((target = World.actors[i]) != null && !target.disabled && Actor.isHostileKind(target.kind) && target.isActive()
					&& this.overlaps(target, true, true) == 1) {
				target.takeDamage(this.attackPower, 4);
			} else if (target != null && target.kind == 25 && target.state == 5) {
				World.bossTriggered = true;
			}
		}
		int size = World.enemies.size();
		for (int i = 0; i < size; i++) {
			Actor target;
			if ((target = (Actor) World.enemies.elementAt(i)) != null && !target.disabled && Actor.isHostileKind(target.kind)
					&& target.isActive() && this.overlaps(target, true, true) == 1) {
				target.takeDamage(this.attackPower, 4);
			}
		}
		int objectCount = World.objects.size();
		for (int i = 0; i < objectCount; i++) {
			Actor target;
			if ((target = (Actor) World.objects.elementAt(i)) != null && !target.disabled && Actor.isHostileKind(target.kind)
					&& target.isActive() && this.overlaps(target, true, true) == 1) {
				target.takeDamage(this.attackPower, 4);
			}
		}
		return false;
	}
}
