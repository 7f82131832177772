import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

	private static int[][] columnOffsets = new int[][] { new int[] { 38, 53, 69, 85, 100, 121, 142 },
			new int[] { 36, 78, 98, 139, 159 }, new int[] { 36, 67, 94, 140 },
			new int[] { 39, 72, 92, 113, 149 }, new int[] { 29, 61, 102, 142 } };
	final static byte[] packedData;
	final static byte[][] frameData;
	private static int[] columnIndex;
	final static int[] barWidths;
	final static int[] angleTable;
	private static int[] hitCounts;
	final static int[][] bonusTable;
	static int screenState;
	static int menuState;
	static int pendingState;
	static int assetsLoaded;
	static int cursorIndex;
	private static BitmapFont ballSprite;
	private static BitmapFont characterSprites;
	private static BitmapFont backLayer;
	private static int cameraTarget;
	static boolean bannerDirty;
	static Fighter[] allCars;
	private static int bounceX;
	private static int blinkPhase;
	private static int bounceFrames;
	private static int cursorY;
	private static int selectedB;
	private static boolean introDone;
	private static boolean introFinished;
	private static int[][] collisionGrid;
	private static short[][] sparkFrames;
	static boolean musicOn;
	static int frameCounter3;
	static PlayerController[] actors;
	static ActorSprite ball;
	private static int fadeStep;
	static int scrollX;
	private static int scrollY;
	static int[] cameraTargets;
	static int coinCount;
	static int keyCount;
	private static boolean hasCurtain;
	private static int[] jumpVelocity;
	private static int gravityStep;
	private static int airTime;
	private static int[] fallVelocity;
	private static int climbStep;
	static boolean hasPuck;
	static boolean hasCompanion;
	private static int[] actorOrder;
	static int activeActor2;
	static int[] actorIndexMap;
	static int clock;
	static int itemsCollected;
	static int hitKart;
	static int moveMode;
	static int bonusTime;
	static int kickDirection;
	static int battleRound;
	static boolean serving;
	static int countdown;
	private static int shopPrice;
	static boolean canUse;
	static int frameCounter;
	private static int[] actorStates;
	private static int effectCode;
	private static boolean loading;
	private static int lastShotFrame;
	static boolean flipped;
	static int gameMode;
	private static boolean aiEnabled;
	private static int currentIndex;
	private static boolean cancelled;
	static int levelIndex;
	private static int healCount;
	private static int attackCount;
	private static int defendCount;
	private static int magicCount;
	private static int posXBackup;
	private static int ammoCount;
	private static int heldKeys;
	private static int bossTicks;
	private static int keyBuffer;
	private static int confirmProgress;
	static int cutsceneStep;
	private static int bonusLevel;
	private static boolean[] characterUnlocked;
	private static boolean rewardPending;
	private static boolean dialogLocked;
	private static boolean[] cellLocked;
	private static int[] hitTimers;
	private static int boardLevel;
	private static int[][] boardGrid;
	private static int boardSize;
	private static int eventType;
	private static int animSpeed;
	private static int flashTimer2;
	private static int flashFrame;
	private static boolean flashing;
	private static int baseX;
	private static int commandReplay;
	private static boolean creditsActive;
	private static int creditsStep;
	private static int actionId;
	private static int[][] currentPos;
	private static int[][] spriteBounds;
	private static int[] bandEdges;
	private static int[] spriteStates;
	private static int resetIndex;
	private static int resetTimer;
	private static int bonusX;
	private static int bonusY;
	static int shotMode;
	private static boolean autoServe;
	private static boolean optionFlag;
	private static int commandCount;
	private static boolean demoMode;

	private static void updateShake() {
		// Each of the 8 spark slots keeps x, y and a frame counter in index 2; the counter drops
		// by 2 per tick and is clamped at 0, which marks the slot as idle.
		for (int k = 0; k < 8; k++) {
			collisionGrid[k][2] -= 2;
			if (collisionGrid[k][2] < 0) {
				collisionGrid[k][2] = 0;
			}
		}
		// Trail particles stop once frameCounter3 catches up with frameCounter, and musicOn stays
		// false until something else sets it again.
		if (frameCounter3 == frameCounter) {
			musicOn = false;
		}
		if (musicOn) {
			addParticle(ball.pos[0], ball.pos[1], 0x7);
			int k = 0;
			while (k < 1) {
				// Midpoint of the previous and current ball position: (d << 6) >> 7 halves the
				// step, e.g. prevPos 100, pos 110 puts the second particle at 105.
				addParticle(ball.prevPos[0] + (ball.pos[0] - ball.prevPos[0] << 6 >> 7),
						ball.prevPos[1] + (ball.pos[1] - ball.prevPos[1] << 6 >> 7), 0x8);
				k++;
			}
		}
	}

	private static void drawSparks(Graphics graphics) {
		for (int k = 0; k < 8; k++) {
			if (collisionGrid[k][2] != 0) {
				// The frame counter is 1-based here, so frame value n draws sparkFrames[n - 1];
				// only non-zero slots reach this line, so the index is never -1. Each frame is an
				// 8x8 pixel block centred on the spark by the -4 offsets.
				DirectUtils.getDirectGraphics(graphics).drawPixels(sparkFrames[collisionGrid[k][2] - 1], true, 0, 8,
						collisionGrid[k][0] + scrollX - 4, collisionGrid[k][1] + scrollY - 4, 8, 8, 0, 4444);
			}
		}
	}

	/**
	 * Switches the match into the given phase and sets up positions, timers and cues for it.
	 * menuState is always overwritten with the final state at the end, even when case 0 changes
	 * it.
	 */
	private static void setState(int state) {
		switch (state) {
		case 0:
			// A value of 2 in either fallVelocity entry ends the match, so a request for a new
			// rally goes to the result phase instead; state is reassigned so the trailing cursor
			// check and menuState use 5.
			if (fallVelocity[0] == 2 || fallVelocity[1] == 2) {
				setState(5);
				state = 5;
			} else {
				hasCurtain = false;
				lastShotFrame = frameCounter;
				actors[0].place(-17600, 3861, 0, 0, 2);
				actors[1].place(-10560, 10089, 0, 0, 2);
				actors[2].place(17600, 3861, 0, 1, 2);
				actors[3].place(10560, 10089, 0, 1, 2);
				ball.setPosition(-17600, 3861);
				if (activeActor2 == 0) {
					actors[actorIndexMap[activeActor2]].moveTo(-22528, 0, 3328);
					// The serving actor's partner is the other member of the same lane pair:
					// (index + 1) % 2 picks the other slot and lane << 1 picks the pair.
					actors[(actorIndexMap[activeActor2] + 1) % 2 + (actors[actorIndexMap[activeActor2]].lane << 1)].moveTo(-10560, 0,
							10089);
					actors[actorIndexMap[activeActor2]].actionTimer = 0;
				} else {
					actors[actorIndexMap[activeActor2]].moveTo(22528, 0, 10622);
					actors[(actorIndexMap[activeActor2] + 1) % 2 + (actors[actorIndexMap[activeActor2]].lane << 1)].moveTo(10560, 0,
							10089);
					actors[actorIndexMap[activeActor2]].actionTimer = 0;
				}
				actors[actorIndexMap[activeActor2]].applyCommand(2);
				if (actorIndexMap[activeActor2] == 0) {
					// The server's worldX is normalised to its sign times 27264, so only the side
					// is kept from any earlier value.
					actors[0].worldX = (actors[0].worldX > 0 ? 1 : actors[0].worldX < 0 ? -1 : 0) * 27264;
				}
				if (actorIndexMap[activeActor2] == 0 && shotMode == 1 && cutsceneStep < 11) {
					int i = 18;
					bonusX = i * 2;
					bonusY = i;
					cutsceneStep = 11;
				}
				ball.moveTo(activeActor2 == 0 ? -28160 : 28160, 0, 0);
				ball.trail[4][0] = 0;
				ball.trail[4][1] = 0;
				for (int k = 0; k < 4; k++) {
					actors[k].moveCounter = 0;
					actors[k].hitCounter = 0;
				}
				scrollX = -117;
				moveMode = 0;
				kickDirection = -1;
				battleRound = (activeActor2 + 1) % 2;
				menuState = 0;
				if (actorIndexMap[activeActor2] == 0) {
					coinCount = 2;
				} else {
					coinCount = 1;
				}
				keyCount = 0;
				itemsCollected = 0;
				hitKart = -1;
				// effectCode is -1 when no cue is waiting; a default serve cue is chosen only
				// outside loading, and it is always cleared after use, so one cue plays once.
				if (effectCode == -1 && !loading) {
					if (activeActor2 == 0) {
						effectCode = 9;
					} else {
						effectCode = 10;
					}
				}
				if (effectCode != -1 && gameMode != 3 && menuState != 7) {
					enqueue(effectCode);
				}
				effectCode = -1;
				serving = false;
				hasCompanion = false;
				allCars[5].setMode(-1);
				allCars[6].setMode(-1);
				hasPuck = false;
				setCameraTargets(actorIndexMap[activeActor2], -1);
			}
			break;
		case 2:
			int side = activeActor2;
			PlayerController hitter = actors[bonusTime];
			setCameraTargets(side, side + 1);
			if (side == 0) {
				// shopPrice counts a streak: positive for side 0, negative for side 1. Scoring for
				// one side first resets a streak in the other direction, e.g. -3 becomes 0 and
				// then 1.
				if (shopPrice < 0) {
					shopPrice = 0;
				}
				shopPrice++;
				actors[0].applyCommand(12);
				actors[1].applyCommand(12);
				actors[2].applyCommand(13);
				actors[3].applyCommand(13);
			} else {
				if (shopPrice > 0) {
					shopPrice = 0;
				}
				shopPrice--;
				actors[2].applyCommand(12);
				actors[3].applyCommand(12);
				actors[0].applyCommand(13);
				actors[1].applyCommand(13);
				actors[1].shake(1 + randomRange(0, 1), 16);
			}
			int roll = randomRange(0, 99);
			// The plain return to a new rally (pendingState 0) is taken unless the AI is on and a
			// random roll passes: 50% for item code 4 when the hitter stands on the scoring side,
			// 25% for codes 5, 8 or 13. Both paths wait 30 ticks through assetsLoaded.
			if (!aiEnabled || !(itemsCollected == 4 && side == (hitter.worldX > 0 ? 1 : 0) && roll < 50)
					&& !((itemsCollected == 8 || itemsCollected == 5 || itemsCollected == 13) && roll < 25)) {
				pendingState = 0;
				assetsLoaded = 30;
			} else {
				pendingState = 3;
				assetsLoaded = 30;
				if (side == 0) {
					if (shopPrice > 2) {
						actionId = 4;
					} else if (hitter.airborne) {
						actionId = 3;
					} else if (itemsCollected == 13 || itemsCollected == 11 || itemsCollected == 12) {
						actionId = 2;
					} else {
						actionId = 5;
					}
				} else {
					// A streak of three or more for side 1 picks action 9 and resets the streak;
					// otherwise action 7 or 8 is picked with equal odds.
					if (shopPrice < -2) {
						actionId = 9;
						shopPrice = 0;
					} else {
						int coin;
						if ((coin = randomRange(0, 1)) == 0) {
							actionId = 7;
						} else {
							actionId = 8;
						}
					}
				}
			}
			bounceX = -14;
			blinkPhase = -23;
			introDone = false;
			introFinished = false;
			bounceFrames = 0;
			// jumpVelocity holds the score for each side; the copies are bumped here so the banner
			// can show the new total.
			cursorY = jumpVelocity[0];
			selectedB = jumpVelocity[1];
			if (side == 0) {
				cursorY++;
			} else {
				selectedB++;
			}
			break;
		case 3:
			commandReplay = baseX;
			creditsStep = 0;
			creditsActive = false;
			commandCount = 0;
			scrollY = -19;
			setCursor(76, -1);
			break;
		case 4:
			// Each entry to state 4 halves countdown, but never below 10, e.g. 36 gives 18, then
			// 10 and 10 again.
			if ((countdown /= 2) < 10) {
				countdown = 10;
			}
			enqueue(12);
			break;
		case 5:
			if (gameMode == 1) {
				healCount++;
				attackCount++;
				levelIndex++;
				boolean playerWon;
				if (playerWon = fallVelocity[0] == 2) {
					defendCount++;
				} else {
					magicCount++;
				}
				// columnIndex is indexed by the match just finished, so levelIndex must already
				// have been incremented; it starts at 1 after the first match.
				eventType = columnIndex[levelIndex - 1];
				if (demoMode) {
					eventType = 7;
				}
				switch (eventType) {
				case 0:
					boolean won = playerWon;
					// Records are only stored once confirmProgress reaches 50, or on the second
					// match; otherwise the result is kept as event type 1.
					if (confirmProgress >= 50 || levelIndex == 2) {
						// boardGrid is a ring of 36 records, 0..35: boardLevel wraps to 0 after
						// 35, while boardSize grows and stops at 35.
						if (++boardLevel > 35) {
							boardLevel = 0;
						}
						boardGrid[boardLevel][0] = won ? 0 : 1;
						boardGrid[boardLevel][1] = heldKeys;
						boardGrid[boardLevel][2] = posXBackup;
						boardGrid[boardLevel][3] = ammoCount;
						boardGrid[boardLevel][4] = bossTicks;
						boardGrid[boardLevel][5] = keyBuffer;
						boardGrid[boardLevel][6] = actorOrder[2];
						boardGrid[boardLevel][7] = pickIndex(won);
						boardGrid[boardLevel][8] = currentIndex;
						boardGrid[boardLevel][9] = won ? 1 : 0;
						if (++boardSize > 35) {
							boardSize = 35;
						}
						eventType = 0;
					} else {
						eventType = 1;
						animSpeed = pickIndex(won);
					}
					addPayout();
					break;
				case 1:
					animSpeed = pickIndex(playerWon);
					addPayout();
					break;
				case 2:
					boolean bl = false;
					// Unlocks the first still-locked character only; when all are unlocked nothing
					// changes.
					for (int j = 0; j < characterUnlocked.length; j++) {
						if (characterUnlocked[j]) {
							continue;
						}
						characterUnlocked[j] = true;
						dialogLocked = true;
						break;
					}
					break;
				case 7:
					cancelled = true;
					break;
				default:
					// Event types from 3 upward map to reward kinds 0 and up; each kind has three
					// cells, and the level stays within 0..2, so the cell is kind * 3 + level.
					int kind = eventType - 3;
					hitTimers[kind]++;
					if (hitTimers[kind] > 2) {
						hitTimers[kind] = 2;
					}
					if (bonusLevel < 3) {
						bonusLevel++;
					}
					rewardPending = true;
					cellLocked[kind * 3 + hitTimers[kind]] = true;
				}
				if (cutsceneStep < 11) {
					cutsceneStep = 11;
				} else if (cutsceneStep == 23 || cutsceneStep == 25 || cutsceneStep == 30) {
					cutsceneStep++;
				}
				// Every finished match takes 10 off confirmProgress, with a floor of 0.
				if ((confirmProgress -= 10) < 0) {
					confirmProgress = 0;
				}
				refreshScore(true);
			}
			stopLoop();
			if (fallVelocity[0] == 2) {
				enqueue(6);
				playTrack(7);
			} else {
				enqueue(7);
				playTrack(6);
			}
			break;
		case 6:
			if (gameMode == 1) {
				setCursor(95, -1);
			} else if (gameMode == 0) {
				setCursor(105, 106);
			}
			break;
		case 7:
		case 8:
			menuState = state;
			// The track plays here only when neither side has a 2 in fallVelocity.
			if (fallVelocity[0] == 0 && fallVelocity[1] == 0) {
				playTrack(7);
			}
			currentPos = new int[4][2];
			spriteBounds = new int[4][2];
			bandEdges = new int[4];
			spriteStates = new int[4];
			resetIndex = 0;
			resetTimer = -5;
			if (menuState == 8) {
				currentPos[0][0] = -10624;
				currentPos[0][1] = 21632;
				currentPos[1][0] = -10624;
				currentPos[1][1] = 26624;
				currentPos[2][0] = 33152;
				currentPos[2][1] = 21632;
				currentPos[3][0] = 33152;
				currentPos[3][1] = 26624;
			} else {
				currentPos[0][0] = 22528;
				currentPos[0][1] = 21632;
				currentPos[1][0] = 22528;
				currentPos[1][1] = 26624;
				currentPos[2][0] = 0;
				currentPos[2][1] = 21632;
				currentPos[3][0] = 0;
				currentPos[3][1] = 26624;
			}
			spriteBounds[0][0] = 3200;
			spriteBounds[0][1] = 21632;
			spriteBounds[1][0] = 7424;
			spriteBounds[1][1] = 26624;
			spriteBounds[2][0] = 19328;
			spriteBounds[2][1] = 21632;
			spriteBounds[3][0] = 14976;
			spriteBounds[3][1] = 26624;
			if (menuState == 8) {
				bandEdges[0] = -1;
				bandEdges[1] = -1;
				bandEdges[2] = 209;
				bandEdges[3] = 209;
			} else {
				bandEdges[0] = 0;
				bandEdges[1] = 104;
				bandEdges[2] = 104;
				bandEdges[3] = 208;
			}
			spriteStates[0] = 0;
			spriteStates[1] = 18;
			spriteStates[2] = 169;
			spriteStates[3] = 208;
			scrollX = 0;
			setCursor(-1, -1);
			break;
		}
		// States 3 and 6 set their own cursor, and game modes 3 and 7 leave the cursor as it is.
		if (state != 3 && gameMode != 3 && gameMode != 7 && state != 6) {
			setCursor(76, -1);
		}
		menuState = state;
	}

	/**
	 * Resets the score, serve side and per-match state, then starts the first rally with
	 * setState(0). Mode 3 goes to training, the others move straight on to state 7.
	 */
	private static void resetGame2() {
		bonusX = 0;
		flashing = false;
		assetsLoaded = 0;
		cameraTarget = -1;
		flipped = false;
		shotMode = 0;
		loading = true;
		cameraTarget = -1;
		scrollX = 0;
		for (int k = 0; k < 3; k++) {
			actorStates[k] = -1;
		}
		effectCode = -1;
		fallVelocity = new int[2];
		fallVelocity[0] = 0;
		fallVelocity[1] = 0;
		jumpVelocity = new int[2];
		jumpVelocity[0] = 0;
		jumpVelocity[1] = 0;
		bannerDirty = true;
		gravityStep = 7;
		airTime = 10;
		climbStep = 1;
		activeActor2 = 0;
		actorIndexMap = new int[2];
		actorIndexMap[0] = 0;
		// actorIndexMap gives the serving actor for each side: actor 0 for side 0 and actor 3 for
		// side 1.
		actorIndexMap[1] = 3;
		clock = 0;
		for (int k = 0; k < 4; k++) {
			actors[k].score = 0;
		}
		setState(0);
		if (gameMode == 3) {
			startTraining();
		} else {
			setState(7);
		}
		System.gc();
		loading = false;
	}

	/**
	 * Slot 2 is always cleared; a negative value leaves a slot out of camera tracking, and 4 means
	 * the ball.
	 */
	private static void setCameraTargets(int first, int second) {
		if (cameraTargets == null) {
			cameraTargets = new int[3];
		}
		cameraTargets[0] = first;
		cameraTargets[1] = second;
		cameraTargets[2] = 0;
	}

	/**
	 * Works out the horizontal scroll target from the base offset of the side in play, clamped to
	 * -234..0. It then eases scrollX toward it by a third of the gap, e.g. a gap of 30 moves 10.
	 * Gaps under 4 are not eased, which stops jitter near the target.
	 */
	private static void updateCamera() {
		int target = 0;
		int limit = 0;
		int round = battleRound;
		if (flipped) {
			round = (round + 1) % 2;
		}
		int tmp;
		if (moveMode == 2 || canUse) {
			tmp = hitCounts[(round + 1) % 2];
		} else {
			tmp = hitCounts[round];
		}
		if (gameMode == 3) {
			if (cutsceneStep < 6 && (cutsceneStep != 1 || cursorIndex <= 0)) {
				tmp = 0;
			} else {
				tmp = -80;
			}
			cameraTargets[0] = 4;
		} else if (itemsCollected == 7 && kickDirection == 0) {
			limit = tmp - (actors[0].worldX > 0 ? 1 : actors[0].worldX < 0 ? -1 : 0) * 44;
		}
		if (ball.holder == -1) {
			if (Math.abs(actors[battleRound << 1].worldX) > Math.abs(actors[(battleRound << 1) + 1].worldX)) {
				cameraTargets[1] = battleRound << 1;
			} else {
				cameraTargets[1] = (battleRound << 1) + 1;
			}
		}
		if (menuState == 0 && activeActor2 == 0 && coinCount == 3 && actorIndexMap[activeActor2] == 0) {
			tmp = hitCounts[(activeActor2 + 1) % 2]
					+ (actors[actorIndexMap[activeActor2]].worldX > 0 ? 1
							: actors[actorIndexMap[activeActor2]].worldX < 0 ? -1 : 0)
							* 20;
		} else if (cameraTargets != null) {
			// Each tracked figure is kept between screen x 14 and 162 by moving the target. Slots
			// 1 and 2 look 16 px ahead in the direction of worldX, since (1 << 11) >> 7 is 16.
			for (int slot = 2; slot >= 0; slot--) {
				if (cameraTargets[slot] >= 0) {
					Fighter who;
					if (cameraTargets[slot] != 4) {
						who = actors[cameraTargets[slot]];
					} else {
						who = ball;
					}
					int px = who.pos[0];
					if (slot > 0) {
						px += (who.worldX > 0 ? 1 : who.worldX < 0 ? -1 : 0) << 11 >> 7;
					}
					if (px - scrollX + tmp < 14) {
						tmp += 14 - (who.pos[0] - scrollX + tmp);
					}
					if (px - scrollX + tmp > 162) {
						tmp -= who.pos[0] - scrollX + tmp - 162;
					}
				}
			}
		}
		if (gameMode != 3 && (itemsCollected == 7 && kickDirection == 0 && tmp < limit && actors[0].worldX < 0
				|| tmp > limit && actors[0].worldX > 0)) {
			tmp = limit;
		}
		if (tmp > 0) {
			tmp = 0;
		}
		if (tmp < -234) {
			tmp = -234;
		}
		if (menuState != 7 && Math.abs(scrollX - tmp) >= 4) {
			scrollX += (tmp - scrollX) / 3;
		}
		int dist;
		// fadeStep comes from how far the view has scrolled: under 36 gives 2, under 80 gives 1,
		// under 154 gives 0, under 190 gives -1, and the rest gives -2.
		if ((dist = -scrollX) < 36) {
			fadeStep = 2;
			return;
		}
		if (dist < 80) {
			fadeStep = 1;
			return;
		}
		if (dist < 154) {
			fadeStep = 0;
			return;
		}
		if (dist < 190) {
			fadeStep = -1;
			return;
		}
		fadeStep = -2;
	}

	static void detachBall() {
		// holder is -1 when no actor holds the ball; the former holder's path is cleared before
		// the link is dropped.
		if (ball.holder != -1) {
			actors[ball.holder].clearPath();
		}
		ball.holder = -1;
	}

	static void setKickDirection(int direction) {
		moveMode++;
		kickDirection = direction;
	}

	static void clearHitFlags() {
		ball.touched = false;
		for (int k = 0; k < 4; k++) {
			actors[k].hitFlag = false;
		}
	}

	static void startFlash(int code) {
		// A flash that is already running is not restarted, and training mode (3) never flashes.
		if (!flashing && gameMode != 3) {
			flashTimer2 = -50;
			animSpeed = code;
			flashing = true;
			flashFrame = 0;
		}
	}

}
