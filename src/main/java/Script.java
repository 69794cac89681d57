/*
 * Decodes one binary scene command into a Script object, reading an opcode byte and then that
 * command's operands from the byte array. Most commands act at once on static GameScreen and
 * Sprite state, or on an actor looked up through findSprite, and set status. A few only
 * record operands in args and the chosen actor in targetSprite without acting on them here. Map
 * coordinates in the data are scaled by 16/100 into world units. triggerIndex chooses which row of
 * GameScreen.triggerParams resolves short actor ids.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

public final class Script {
	/**
	 * Opcode values, matched against the first byte of the command data.
	 */
	public static final int MAP_BOUNDS   = 0;
	public static final int MAP_NORMAL   = 1;
	public static final int MOVE_TO      = 2;
	public static final int CALL_MENU    = 3;
	public static final int CAMERA       = 4;
	public static final int SPAWN_ACTOR  = 5;
	public static final int SET_FACING   = 6;
	public static final int ENABLE       = 7;
	public static final int DISABLE      = 8;
	public static final int PAUSE        = 9;
	public static final int RESUME       = 10;
	public static final int FIRE_STAGE   = 11;
	public static final int TRIGGER      = 12;
	public static final int SET_ANIM     = 13;
	public static final int SHOW         = 14;
	public static final int HIDE         = 15;
	public static final int START_TIMER  = 16;
	public static final int PLAY_BGM     = 17;
	public static final int DRAW_MESSAGE = 18;
	public static final int PLAY_ANIM    = 19;
	public static final int SET_INDEX    = 20;
	public static final int SET_SEQUENCE = 21;
	public static final int CLEAR_MENU   = 22;
	public static final int SET_FULLSCREEN = 23;
	public static final int PLAY_JINGLE  = 24;
	public static final int SPAWN_WAVE   = 25;
	public static final int MAP_SCROLL   = 26;

	/**
	 * Opcode read from the first byte. It is -1 when the data is empty, since read() returns -1 at
	 * end of stream, and then no case matches.
	 */
	public int command;
	public int stepIndex;
	public byte[][] steps;
	/**
	 * Operands kept for commands that are not fully applied in the constructor. Its length depends
	 * on the command, and it stays null for the rest.
	 */
	public int[] args;
	/**
	 * Set to 1 by commands that are done at once, so the script goes on to its next step, and left
	 * at 0 by those that GameScreen finishes later.
	 */
	public int status;
	Actor targetSprite;
	/**
	 * Row of GameScreen.triggerParams used by findSprite for ids below 100. It stays -1 unless the
	 * constructor's param is non-negative, so such lookups need a valid param.
	 */
	public int triggerIndex;
	public int scriptIndex;
	/**
	 * Loaded on the first DRAW_MESSAGE and then shared by every Script instance.
	 */
	private static int[] stringTable;

	/**
	 * Decodes the command at once; multi-byte operands are big-endian, as DataInputStream reads
	 * them. Any exception, such as running off the end of data, a null actor or a division by
	 * zero, is caught and ends the constructor early. Any effects already applied stay in place.
	 */
	public Script(byte[] data, int stepIndex, int param) {
		scriptIndex = -1;
		triggerIndex = -1;

		this.stepIndex = stepIndex;
		
		// A negative param keeps triggerIndex at -1.
		if (param >= 0) {
			triggerIndex = param;
		}
		
		// Scaling constants: coordinates go through << 4 and then / percent, and speeds go through
		// << 4 and then / speedDivisor.
		final short percent = 100;
		final short speedDivisor = 24;
		
		try { 
			final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			command = in.read();
			
			switch (command) {
				case MAP_BOUNDS :
				    final short left = in.readShort();
				    final short top = in.readShort();
				    final short right = in.readShort();
				    final short bottom = in.readShort();
				    GameScreen.cameraBounded = true;
				            
				    // Data units are scaled by 16/100. For example, a left of 250 becomes (250 <<
				    // 4) / 100 = 4000 / 100 = 40.
				    GameScreen.boundLeft = ((left << 4) / percent);
				    GameScreen.boundTop = ((top << 4) / percent);
				    GameScreen.boundRight = ((right << 4) / percent);
				    GameScreen.boundBottom = ((bottom << 4) / percent);
				            
				    // Clamps the bounds inside the map, whose size in world units is mapWidth and
				    // mapHeight times 16.
				    GameScreen.boundTop = GameScreen.boundTop < 0 ? 0 : GameScreen.boundTop;
				    GameScreen.boundLeft = GameScreen.boundLeft < 0 ? 0 : GameScreen.boundLeft;
				    GameScreen.boundRight = GameScreen.boundRight > (GameScreen.mapWidth << 4) ? (GameScreen.mapWidth << 4) : GameScreen.boundRight; 
				    GameScreen.boundBottom = GameScreen.boundBottom > (GameScreen.mapHeight << 4) ? (GameScreen.mapHeight << 4) : GameScreen.boundBottom;
				    
				    status = 1;
			            break;
				            			
				case MAP_NORMAL :
					// Drops the bounds set by MAP_BOUNDS and also clears the zoom flag.
					GameScreen.cameraBounded = false;
					GameScreen.respawnMode = false;
					status = 1;
					break;
				            
				case MOVE_TO :
					final boolean isAbsolute = in.readBoolean();
					final short spriteRef = in.readShort();
					final short targetX = in.readShort();
					final short targetY = in.readShort();
					
					// A null from findSprite throws on the next line, and the caught exception
					// ends the constructor.
					targetSprite = findSprite(spriteRef);
					targetSprite.walking = true;
					
					Sprite.busy = 0;
					
					// An absolute move places the actor immediately; a relative one instead sets a
					// velocity toward the target.
					if (isAbsolute) {
						targetSprite.setPosition(((targetX << 4) / percent), ((targetY << 4) / percent));
						status = 1;
					} else {
						// The target is kept in the same units as x / 16 below, without the << 4
						// used for absolute moves, so current and target positions compare
						// directly.
						args = new int[2];
						args[0] = targetX / percent;
						args[1] = targetY / percent;

						// Speeds are scaled by 16/24 and made positive. For example, a raw speed
						// of 48 gives (48 << 4) / 24 = 32.
						int speedX = in.readShort() << 4;
						int speedY = in.readShort() << 4;
						speedX = Math.abs(speedX / speedDivisor);
						speedY = Math.abs(speedY / speedDivisor);

						int dirX = 0;

						final int currentX = targetSprite.x / 16;
						final int currentY = targetSprite.y / 16;
						// The larger speed chooses the facing axis, and a tie goes to horizontal.
						int facingDir = speedX >= speedY ? 0 : 1;

			            // Each speed is made to point toward the target: it is negated when the
			            // actor already lies past the target on that axis.
			            speedX = currentX > args[0] ? -speedX : speedX;
			            speedY = currentY > args[1] ? -speedY : speedY;

			            // Horizontal facing is 1 for rightward motion and 3 otherwise. Vertical
			            // facing is 2 for downward motion and 0 otherwise. A zero speed on the
			            // chosen axis counts as the negative direction.
			            if (facingDir == 0) {
			                dirX = speedX > 0 ? 1 : 3;
			            } else if (facingDir == 1) {
			                dirX = speedY > 0 ? 2 : 0;
			            }

			            targetSprite.facing = (byte)dirX;

			            // The hero and other actors take different animation states while moving.
			            if (targetSprite == GameScreen.player) {
			                targetSprite.setState(1);
			            } else {
			                targetSprite.setState(12);
			            }

			            targetSprite.setVelocity(speedX, speedY);
		            }
					targetSprite.walking = true;
					Sprite.busy = 0;
		    		break;
		    		            
				case CALL_MENU :
					// The operand is read only to consume it; its value is not used.
					in.readShort();
					GameScreen.menuRequested = true;
					status = 1;
					break;
		            
				case CAMERA :
					// An absolute camera command jumps at once. Otherwise a speed follows the
					// flag, and the move is handed over through scrollSpeed, args[0] and a locked
					// hero.
					final boolean absoluteCamera = in.readBoolean();
		            int speed = 0;
		            
		            if (!absoluteCamera) {
		                speed = in.readShort();
		            }
		            		            		
		            final byte target = in.readByte();
		            
		            // target 0 aims the camera at a map position, target 2 at an actor
		            if (target == 0) {
		                // The destination is turned into the camera's top-left by subtracting the
		                // screen origin. It is then clamped to 0 and to the map size minus the
		                // screen size.
		                final int destX = ((in.readShort() << 4) / percent - Sprite.originX); 
		                final int destY = ((in.readShort() << 4) / percent - Sprite.originY);

		                // For example, with mapWidth 20 and screenWidth 176, the camera x may go
		                // up to 320 - 176 = 144.
		                final int maxX = (GameScreen.mapWidth << 4) - Sprite.screenWidth;
		                final int maxY = (GameScreen.mapHeight << 4) - Sprite.screenHeight;
		            
		                final int finalX = destX < 0 ? 0 : destX;
		                final int finalY = destY < 0 ? 0 : destY;            
		
		                GameScreen.cameraDestX = finalX > maxX ? maxX : finalX;             
		                GameScreen.cameraDestY = finalY > maxY ? maxY : finalY;

		                if (absoluteCamera) {
		                    // Scrolls by the difference from the current camera position, so the
		                    // camera ends on the lock target.
		                    GameScreen.scrollCamera(GameScreen.cameraDestX - GameScreen.cameraX, GameScreen.cameraDestY - GameScreen.cameraY);
		                    status = 1;
		                } else {
		                    args = new int[1];
		                    args[0] = target;
		                    
		                    GameScreen.cameraSpeed = speed;
		                    GameScreen.player.cutsceneLock = true;
		                }
		            } else if (target == 2) {
		                final short draggedTarget = in.readShort();
		                targetSprite = findSprite(draggedTarget);
		                // Actor positions are already in world units, so no 16/100 scaling is
		                // applied here.
		                final int destX = targetSprite.x - Sprite.originX;
		                final int destY = targetSprite.y - Sprite.originY;

		                final int maxX = (GameScreen.mapWidth << 4) - Sprite.screenWidth;
		                final int maxY = (GameScreen.mapHeight << 4) - Sprite.screenHeight;
		                
		                final int finalX = destX < 0 ? 0 : destX;
		                final int finalY = destY < 0 ? 0 : destY;
		                
		                GameScreen.cameraDestX = finalX > maxX ? maxX : finalX;             
		                GameScreen.cameraDestY = finalY > maxY ? maxY : finalY;

		                if (absoluteCamera) {
		                    GameScreen.scrollCamera(GameScreen.cameraDestX - GameScreen.cameraX, GameScreen.cameraDestY - GameScreen.cameraY);
		                    status = 1;
		                } else {
		                    args = new int[1];
		                    args[0] = target;
		                    
		                    GameScreen.cameraSpeed = speed;
		                    GameScreen.player.cutsceneLock = true;
		                }
		            }
					// Every camera command, whatever its target, ends by setting the soft-key
					// labels and clearing Sprite.busy.
					Sprite.setSoftKeyLabels(8);
					Sprite.busy = 0;
					break;
					
				case SPAWN_ACTOR :
					// Location type 1 gives scaled map coordinates, and type 2 gives a camera edge
					// with an offset along it. Any other type, or an edge index outside 0 to 3,
					// leaves the position at -1, -1.
					int actorType = in.read();
					final short actorId = in.readShort();
					final int locType = in.read();
					int actorX = -1;
					int actorY = -1;
		            
					if (locType == 1) {
						final short rawX = in.readShort(); 
						actorX = (rawX << 4) / percent;
						actorY = (in.readShort() << 4) / percent;
					} else if (locType == 2) {
						final short edgeIndex = in.readShort();
						final short edgeOffset = in.readShort();
						
						switch (edgeIndex) {
							case 0: // top
								// Edge positions are camera-relative in world units and are not
								// scaled.
								actorX = GameScreen.cameraX + edgeOffset;
								actorY = GameScreen.cameraY;
								break;
							case 1: // right
								actorX = GameScreen.cameraX + Sprite.screenWidth;
				    			actorY = GameScreen.cameraY + edgeOffset;
				    			break;
				    		case 2: // bottom
				    			actorX = GameScreen.cameraX + edgeOffset;
				    			actorY = GameScreen.cameraY + Sprite.screenHeight;
				    			break;
				    		case 3: // left
				    			actorX = GameScreen.cameraX;
				    			actorY = GameScreen.cameraY + edgeOffset;
				    			break;
				    	}
		            }
		            final Actor spawnedSprite = GameScreen.spawnActor(actorType, actorX, actorY, actorId);
		            spawnedSprite.enabled = true;
			        spawnedSprite.lastHitMark = -1;
			        // While the boss actor is visible with non-negative progress, the new actor
			        // gets an offsetY of 0.
			        if (GameScreen.boss != null) {
			            if (GameScreen.boss.state >= 0 && GameScreen.boss.visible) {
			                spawnedSprite.barOffset = 0;
			            }
			        }
			        // The list is created on the first spawn. findSprite searches it for ids of
			        // 100 and above, so spawned actors need such ids to be found later.
			        if (GameScreen.spawnedActors == null) {
				    	GameScreen.spawnedActors = new Vector();
				    }
			        GameScreen.spawnedActors.addElement(spawnedSprite);
			        status = 1;
			        break;

				case SET_FACING :
					final short actorRef = in.readShort();
		    		final byte facing = in.readByte();
		    		
		    		targetSprite = findSprite(actorRef);
		    		targetSprite.facing = facing;
		    		status = 1;
		    		break;
		    		
				case ENABLE :
					final short enableRef = in.readShort();
					targetSprite = findSprite(enableRef);
					targetSprite.enabled = true;
					status = 1;
		    		break;
		    		
				case DISABLE :
					final short disableRef = in.readShort();
					targetSprite = findSprite(disableRef);
					targetSprite.enabled = false;
					status = 1;
		    		break;
		    		
				case PAUSE :
					final short pauseRef = in.readShort();
					
					targetSprite = findSprite(pauseRef);
					targetSprite.paused = true;

					status = 1;
		    		break;
		    		
				case RESUME :
					final short resumeRef = in.readShort();
					
					targetSprite = findSprite(resumeRef);
					targetSprite.paused = false;
		            
					status = 1;
					// Resuming the hero also resets the soft-key labels.
					if (targetSprite == GameScreen.player) {
				        Sprite.setSoftKeyLabels(24);			
					}
					break;
		    		
				case FIRE_STAGE :
					GameScreen.levelComplete = true;
					status = 1;
					break;
					
				case TRIGGER :
					status = 1;
					break;
				case SET_ANIM :
					final short animRef = in.readShort();
					final byte animType = in.readByte();
		
					targetSprite = findSprite(animRef);
					targetSprite.setState(animType);
					status = 1;
		    		break;
					
				case SHOW :
					final short showRef = in.readShort();
					targetSprite = findSprite(showRef);
					targetSprite.visible = true;
					status = 1;
		    		break;
		    		
				case HIDE :
					final short hideRef = in.readShort();
					targetSprite = findSprite(hideRef);
					targetSprite.visible = false;
					status = 1;
		    		break;
		    		
				case START_TIMER :
				    final byte type = in.readByte();
				    
					// The event mode is set for every type, but only types 0 and 1 read further
					// operands.
					GameScreen.setLetterboxMode(type);
						            
					if (type == 0) {
						final short red = in.readShort();
						final short green = in.readShort();
						final short blue = in.readShort();
		            	
						// Multiplication happens before the shift, and the screen height is
						// rounded up to an even number. With height 208, green 1 and blue 2, (1 *
						// 208 << 8) / 2 = 26624, and red 4 then gives a step of 6656. A zero blue
						// or red throws and is caught by the constructor.
						GameScreen.letterboxMax = ((green * (Sprite.screenHeight + Sprite.screenHeight % 2) << 8) / blue);
						GameScreen.letterboxSpeed = GameScreen.letterboxMax / red;
						GameScreen.letterboxActive = true;
		            } else if (type == 1) {
		            	final short duration = in.readShort();
		            	
		            	// Type 1 only rescales the step against the timerMax left by an earlier
		            	// type 0.
		            	GameScreen.letterboxSpeed = (GameScreen.letterboxMax / duration);
		            }
					break;
		            
				case PLAY_BGM :
				    // The value is only recorded in args; nothing here plays it.
				    final short noMenuSound = in.readShort();
				    args = new int[1];
				    args[0] = noMenuSound;
					break;
				            
				case DRAW_MESSAGE :
					GameScreen.dialogActive = true;
							
					if (stringTable == null) {
						stringTable = Sprite.getIntArray(624165551);
					}
							            
					final short index = in.readShort();
					// The operand indexes the table, and the entry found there is passed to
					// Sprite.getString.
					final String message = Sprite.getString(stringTable[index]);
							            
					GameScreen.menuRequested = false;
							
					final int w = Sprite.screenWidth;
					final int h = 3 * Sprite.font.getHeight();
					final int textX = 0;
					// The text box spans the screen width and three font lines. It starts a
					// quarter of the height plus 10 above the bottom: on a 208-high screen, 208 -
					// 52 - 10 = 146.
					final int textY = Sprite.screenHeight - (Sprite.screenHeight >>> 2) - 10;

			        Sprite.drawString(message, null, Sprite.font, textX, textY, w, h, 1);
			        Sprite.setSoftKeyLabels(1);			                
			        Sprite.busy = 0;
			        break;
			        
			    case PLAY_ANIM:
			        final short playSpriteId = in.readShort();
			        final byte sequence = in.readByte();
			        final boolean doLoop = in.readBoolean();
			        targetSprite = findSprite(playSpriteId);
			        // A null actor, or a frame index outside the sequence count of the actor's
			        // sequence set, is ignored.
			        if (targetSprite != null && sequence >= 0 && sequence < Sprite.sequenceLengths[targetSprite.sequenceSet]) {
			            targetSprite.setAnim(sequence, true, doLoop);
			        }
			        status = 1;
			        break;
		            
				case SET_INDEX :
					final short indexSpriteId = in.readShort();
		            final byte animIndex = in.readByte();
							
					// Records the index and resolves the actor without changing it.
					args = new int[1];
					args[0] = animIndex;
					targetSprite = findSprite(indexSpriteId);
					break;

		        case SET_SEQUENCE :
		            final short sequenceSpriteId = in.readShort();
		            targetSprite = findSprite(sequenceSpriteId);
		            args = new int[1];
		            args[0] = in.readShort();
		            break;
		            
		        case CLEAR_MENU :
		            status = 1;
		            break;
		            
		        case SET_FULLSCREEN :
		            // The flag is inverted: a true byte turns full-screen map mode off.
		            GameScreen.showMinimap = !in.readBoolean();
		            status = 1;
		            break;
		            
		        case PLAY_JINGLE :
		            args = new int[1];
		            args[0] = in.readShort();
		            break;
		            
		        case SPAWN_WAVE :
		        	GameScreen.spawnRow();
		        	status = 1;
		             break;
		             
		        case MAP_SCROLL :
		              final boolean isFixed = in.readBoolean();
		              final byte x = in.readByte();
		              final byte y = in.readByte();
		              
		              args = new int[4];
		              // Operands are percentages of the screen. For example, x 50 on a 176-wide
		              // screen gives 88.
		              args[0] = (x * Sprite.screenWidth) / 100;
		              args[1] = (y * Sprite.screenHeight) / 100;
		              
		              if (!isFixed) {
		                  args[0] = in.readByte();
		                  args[1] = in.readByte();
		              }

		              // Deltas are made non-negative, and only fixed scrolls copy them into
		              // GameScreen.
		              if (args[0] < 0) args[0] = -args[0];
		              if (args[1] < 0) args[1] = -args[1];
		              
		              if (isFixed) {
		                  GameScreen.cameraOffsetX = args[0];
		                  GameScreen.cameraOffsetY = args[1];
		                  status = 1;
		              }
		              break;
			}
			in.close();
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Resolves a script actor id. Ids below 100 go through the current map's triggerParams row to
	 * an index in GameScreen.actors. Larger ids are matched against eventId in spawnedActors,
	 * stopping at the first match. No match gives null, and a null list throws, which the
	 * constructor catches.
	 */
	private Actor findSprite(final int id) {
		Actor sprite;

		if (id < 100) {
			sprite = GameScreen.actors[GameScreen.triggerParams[triggerIndex][id]];
		} else {
			final int spawnCount = GameScreen.spawnedActors.size();
			sprite = null;

			for (int i = 0; i < spawnCount; ++i) {
				if ((sprite = (Actor)GameScreen.spawnedActors.elementAt(i)).eventId == id) break;
				sprite = null;
			}
		}

		return sprite;
	}
}
