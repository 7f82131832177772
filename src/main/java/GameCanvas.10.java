import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[][] CONSTRUCTOR_MINI = {{63, 172, 87, 58, 88}, {61, 170, 88, 57, 87}, {63, 168, 89, 61, 92},
            {62, 170, 88, 58, 87}, {59, 167, 86, 57, 86}, {65, 169, 91, 62, 93}, {64, 171, 90, 57, 89},
            {66, 172, 90, 59, 90}};

    private static int[] valueTable;

    static final int[] indexMap;

    static final int[][] INTRO_BONUS_ITEMS_SEQ;

    static int gameState;

    static int phase;

    static int menuIndex;

    private static BitmapFont bigFont;

    private static BitmapFont smallFont;

    private static BitmapFont titleFont;

    private static BitmapFont scoreDigits;

    private static BitmapFont hudSprite;

    private static BitmapFont meterSprite;

    static BitmapFont markerSprite;

    private static BitmapFont radarSprite;

    static BitmapFont shadowSprite;

    private static BitmapFont replaySprite;

    private static BitmapFont extraSprite;

    private static BitmapFont softkeySprite;

    private static BitmapFont cursorSprite;

    static BitmapFont[] spriteSets;

    private static Image softkeyImage;

    private static Fighter eventActor;

    private static int bannerStep;

    private static short[] hudPixels;

    private static Graphics hudGraphics;

    static boolean hudDirty;

    static Fighter[] actors;

    private static Fighter[] sortedActors;

    private static BitmapFont bigDigits;

    private static int scoreSlide;

    private static int scoreY;

    private static int scoreLeft;

    private static int scoreRight;

    private static boolean pointAwarded;

    static PlayerController[] players;

    static ActorSprite ball;

    static int cameraX;

    private static int cameraY;

    static boolean aimActive;

    static int serveStage;

    static int serveDirection;

    static int servePower;

    private static boolean serveHint;

    static int targetX;

    static int targetZ;

    private static int[] scores;

    private static int[] setsWon;

    static boolean intermission;

    static int messageIndex;

    private static int blinkCycle;

    private static int blinkPhase;

    static boolean showBlockers;

    static int blockerSlot;

    static int blockerSpacing;

    static int blockerState;

    private static int[] playerOrder;

    static int servingTeam;

    static int[] servers;

    static int ballAction;

    static int passCount;

    static int aimMode;

    static boolean attackReady;

    static boolean quickAttack;

    static int tickCount;

    static int indicatorY;

    private static int[] eventQueue;

    static int iconType;

    static int gameMode;

    static boolean demoMode;

    private static int rallyCount;

    private static boolean bonusShown;

    private static boolean bonusTaken;

    static int tutorialCounter;

    static int lastEvent;

    private static int hitCount;

    private static int spikeCount;

    private static int blockCount;

    private static int receiveCount;

    private static int serveCount;

    private static int aceCount;

    private static int errorCount;

    private static int pointCount;

    private static int lostCount;

    private static int streakCount;

    private static int longestStreak;

    private static int jumpCount;

    private static int diveCount;

    private static int passTotal;

    private static int setTotal;

    private static int faultCount;

    private static int staminaLevel;

    private static String playerName;

    private static String opponentName;

    static int pendingChoice;

    static int pendingTarget;

    static int pendingOption;

    static int tutorialStep;

    private static int pendingSlot;

    private static boolean[] unlocked;

    private static boolean tipServeShown;

    private static boolean tipPassShown;

    private static boolean tipSetShown;

    private static boolean tipSpikeShown;

    private static int[] teamStats;

    private static int[] matchStats;

    private static int resultState;

    private static int currentScene;

    private static short[][][] effectFrames;

    private static int[][] effects;

    private static int effectCount;

    private static int bannerX;

    private static boolean bannerVisible;

    private static int replayStart;

    private static int replayWrite;

    private static int replayRead;

    private static boolean replayPaused;

    private static short[][] replayFrames;

    private static int achievement;

    static int tutorialMark;

    static int tutorialPage;

    private static boolean[] lessonDone;

    private static boolean lessonPassed;

    static boolean showTryAgain;

    private static boolean hintHidden;

    static int resultCode;

    static int stepTimer;

    private static short[][] curtainPixels;

    private static int[][] curtainPositions;

    private static int[] curtainBands;

    private static int curtainTimer;

    static int ballTimeLimit;

    private static int subtitleTimer;

    private static int subtitleIndex;

    private static Graphics screen;

    static String[][] texts;

    private static int replayCursor;

    //绘制
    private static void drawGame() {
        // Phase 3 replays a recorded frame from replayFrames; every other phase draws the live
        // match and, while rallying, records into the same ring.
        switch (phase) {
            case 3:
                {
                    // 回放：每帧 8 个角色，每个 7 个 short，56 为图层信息
                    short[] aboutImage = replayFrames[replayRead];
                    drawBackground();
                    drawFieldMarks();
                    drawIndicatorAt(0);
                    // The low byte of slot 56 is the actor index the indicator is layered against;
                    // the high byte is 1 when the indicator goes before that actor.
                    int layerActor = aboutImage[56] & 0xff;
                    boolean layerBefore = aboutImage[56] >> 8 == 1;
                    for (int idx = 0; idx < 8; idx++) {
                        short cameraId;
                        int num;
                        // A negative actor index marks an empty record, written when the actor had
                        // no animation; a negative spriteSet also skips the actor.
                        if ((cameraId = aboutImage[7 * idx]) >= 0 && (num = actors[cameraId].spriteSet) >= 0) {
                            // Field 1 packs animation in the high byte and frame in the low byte,
                            // as written during recording.
                            int typeIdx = aboutImage[7 * idx + 1] >> 8;
                            int clipIdx = aboutImage[7 * idx + 1] & 0xff;
                            // Positions were stored relative to the camera, so adding the current
                            // cameraX puts them back on screen.
                            int offX = aboutImage[7 * idx + 2] + cameraX;
                            int offY = aboutImage[7 * idx + 3] + cameraY;
                            // Field 4 packs flags in the high byte and palette in the low byte.
                            int dirVal = aboutImage[7 * idx + 4] >> 8;
                            int palette = aboutImage[7 * idx + 4] & 0xff;
                            // Actor 7 never gets shadow fields recorded, so its shadow is forced
                            // off instead of reading stale slots 5 and 6.
                            short shadowFrame = cameraId != 7 ? aboutImage[7 * idx + 5] : (short) -1;
                            int shadowY = aboutImage[7 * idx + 6] + cameraY;
                            if (shadowFrame >= 0) {
                                shadowSprite.drawFrame(screen, shadowFrame, offX, shadowY, dirVal);
                            }
                            BitmapFont vehicleSprite = spriteSets[num];
                            // Sprite set 0 is drawn by the player object itself; the cast assumes
                            // any actor using set 0 is a PlayerController, and any failure only
                            // skips that actor for this frame.
                            if (num == 0) {
                                try {
                                    PlayerController vehicle = (PlayerController) actors[cameraId];
                                    vehicleSprite.setPalette(palette);
                                    vehicle.drawPart(typeIdx, clipIdx, offX, offY, dirVal);
                                } catch (Exception ignore) {}
                            } else {
                                try {
                                    // The indicator is drawn either just before or just after the
                                    // chosen actor, so it lands on the right side of that actor in
                                    // depth.
                                    if (layerActor == cameraId && layerBefore) {
                                        drawIndicatorAt(1);
                                    }
                                    vehicleSprite.setPalette(palette);
                                    vehicleSprite.drawSprite(typeIdx, clipIdx, offX, offY, dirVal);
                                    if (layerActor == cameraId && !layerBefore) {
                                        drawIndicatorAt(1);
                                    }
                                } catch (Exception ignore) {}
                            }
                        }
                    }
                    drawIndicatorAt(2);
                    // The clip is reset so the letterbox bars and replay overlay can cover the
                    // full 176x208 screen.
                    screen.setClip(0, 0, 176, 208);
                    screen.setColor(0);
                    screen.fillRect(0, 0, 176, 36);
                    screen.fillRect(0, 172, 176, 36);
                    replaySprite.drawFrame(screen, 1, 176, 20, 0);
                    if (!replayPaused) {
                        replaySprite.drawFrame(screen, 2, 176, 20, 0);
                    } else {
                        replaySprite.drawFrame(screen, 3, 176, 20, 0);
                    }
                    // Blinks with a 12-tick period: visible for 6 ticks, hidden for 6.
                    if (tickCount % 12 < 6) {
                        replaySprite.drawFrame(screen, 0, 7, 20, 0);
                    }
                    smallFont.setPalette(6);
                    smallFont.drawText(texts[1][achievement], 121, 190, 3);
                    softkeySprite.drawFrame(screen, 0, 24, 195, 0);
                    return;
                }
            default:
                {
                    drawBackground();
                    if (!intermission) {
                        for (int k = 0; k < effectCount; k++) {
                            int j;
                            // Scales effect age into 5 animation frames, 6 ticks per frame; for
                            // example age 14 gives 14*5/30 = 2, and age 30 or more is clamped to
                            // frame 4.
                            if ((j = effects[k][2] * 5 / 30) >= 5) {
                                j = 4;
                            }
                            // Effect type values start at 49, so subtracting 49 gives the index
                            // into effectFrames.
                            int l = effects[k][1] - 49;
                            // effects[k][0] packs x in the upper 16 bits and y in the lower bits;
                            // the masks pull the two apart before x is shifted into camera space.
                            DirectUtils.getDirectGraphics(screen)
                                    .drawPixels(effectFrames[l][j], true, 0, 13, ((effects[k][0] & ~0xffff) >> 16) + cameraX - 6,
                                    effects[k][0] & 0xfff9, 13, 13, 0, 4444);
                        }
                    }
                    int[] screenPos = new int[2];
                    // The landing marker shows only while aiming is active, in mode 0, during
                    // state 11, and before the ball timer reaches its limit.
                    if (aimActive && 0 == aimMode && gameState == 11 && ball.timer < ballTimeLimit) {
                        // Each ball situation picks a different path point for the marker; the
                        // order of these checks sets which case wins when several apply.
                        if (ballAction == 8) {
                            projectPoint(screenPos, ball.pathPoints[4][0], 0, ball.pathPoints[4][1]);
                            if (iconType == 5) {
                                // Icon 5 is the animated marker, and it is swapped for the static
                                // icon 1 when ballAction is 8.
                                iconType = 1;
                            }
                        } else if (passCount == 1 && ballAction != 11 && ballAction != 12) {
                            projectPoint(screenPos, ball.pathPoints[3][0], 0, ball.pathPoints[3][1]);
                        } else if (passCount == 2 && attackReady || quickAttack && passCount == 1) {
                            projectPoint(screenPos, ball.pathPoints[0][0], 0, ball.pathPoints[0][1]);
                        } else if (ball.pathPoints[4][0] <= 0) {
                            projectPoint(screenPos, ball.pathPoints[1][0], 0, ball.pathPoints[1][1]);
                        } else {
                            projectPoint(screenPos, ball.pathPoints[2][0], 0, ball.pathPoints[2][1]);
                        }
                        offsetByCamera(screenPos);
                        // With blockers shown, three markers are stacked blockerSpacing apart.
                        // blockerSlot selects whether the target is the top, middle or bottom one.
                        if (showBlockers && blockerState == 0) {
                            if (blockerSlot == 0) {
                                markerSprite.drawFrame(screen, iconType, screenPos[0], screenPos[1], 0);
                                markerSprite.drawFrame(screen, iconType, screenPos[0], screenPos[1] + blockerSpacing, 0);
                                markerSprite.drawFrame(screen, iconType, screenPos[0], screenPos[1] + (blockerSpacing << 1), 0);
                            } else if (blockerSlot == 1) {
                                markerSprite.drawFrame(screen, iconType, screenPos[0], screenPos[1] - blockerSpacing, 0);
                                markerSprite.drawFrame(screen, iconType, screenPos[0], screenPos[1], 0);
                                markerSprite.drawFrame(screen, iconType, screenPos[0], screenPos[1] + blockerSpacing, 0);
                            } else {
                                markerSprite.drawFrame(screen, iconType, screenPos[0], screenPos[1] - (blockerSpacing << 1), 0);
                                markerSprite.drawFrame(screen, iconType, screenPos[0], screenPos[1] - blockerSpacing, 0);
                                markerSprite.drawFrame(screen, iconType, screenPos[0], screenPos[1], 0);
                            }
                        } else if (iconType != 5) {
                            markerSprite.drawFrame(screen, iconType, screenPos[0], screenPos[1], 0);
                        } else {
                            // 手动推进动画帧
                            BitmapFont sprite = markerSprite;
                            int duration = sprite.frameDuration(sprite.animation, sprite.frame);
                            BitmapFont.setTarget(screen);
                            sprite.drawSprite(sprite.animation, sprite.frame, screenPos[0], screenPos[1], sprite.drawFlags);
                            sprite.frameTick++;
                            if (sprite.frameTick >= duration) {
                                sprite.frame++;
                                sprite.frameTick = 0;
                            }
                            // Past the last frame, the animation holds on the final frame when
                            // loopFrame is negative, and otherwise jumps back to loopFrame.
                            if (sprite.frame >= sprite.frameCount(sprite.animation)) {
                                sprite.frameTick = 0;
                                if (sprite.loopFrame < 0) {
                                    sprite.frame--;
                                } else {
                                    sprite.frame = sprite.loopFrame;
                                }
                            }
                        }
                    }
                    // The serve target marker is shown only while the local server, player 0 of
                    // team 0, is at serve stage 3.
                    if (phase == 0 && servingTeam == 0 && serveStage == 3 && servers[servingTeam] == 0) {
                        projectPoint(screenPos, targetX, 0, targetZ);
                        offsetByCamera(screenPos);
                        // Inside this x/z window the marker switches to palette 1 and then back to
                        // 0, so only in-range targets are tinted.
                        if (targetZ <= 11648 && targetZ >= 2304 && Math.abs(targetX) <= 21120 && Math.abs(targetX) >= 9060) {
                            markerSprite.setPalette(1);
                        }
                        markerSprite.drawFrame(screen, 5 + tickCount % 4, screenPos[0], screenPos[1], 0);
                        if (targetZ <= 11648 && targetZ >= 2304 && Math.abs(targetX) <= 21120 && Math.abs(targetX) >= 9060) {
                            markerSprite.setPalette(0);
                        }
                    }
                    // The HUD strip is rebuilt into hudPixels only when hudDirty is set; on other
                    // frames the cached pixels are just blitted.
                    if (hudDirty && hudPixels != null) {
                        hudGraphics = screen;
                        // setBuffer sends the following drawFrame calls into the 176x18 pixel
                        // buffer. pixelBuffer is cleared afterwards so later drawing goes to the
                        // screen again.
                        BitmapFont.setBuffer(hudPixels, 176, 18);
                        hudSprite.drawFrame(hudGraphics, 0, 88, 0, 0);
                        // Each team can show up to two set pips. Any count above 1 draws both.
                        if (setsWon[0] > 0) {
                            hudSprite.drawFrame(hudGraphics, 2, 77, 13, 0);
                            if (setsWon[0] > 1) {
                                hudSprite.drawFrame(hudGraphics, 2, 81, 13, 0);
                            }
                        }
                        if (setsWon[1] > 0) {
                            hudSprite.drawFrame(hudGraphics, 2, 92, 13, 0);
                            if (setsWon[1] > 1) {
                                hudSprite.drawFrame(hudGraphics, 2, 96, 13, 0);
                            }
                        }
                        if (gameState == 2) {
                            // In state 2 the serving team's score is shown one lower until
                            // pointAwarded is set, so the new point appears only once it is
                            // awarded.
                            scoreDigits.drawNumber(hudGraphics, scores[0] - (servingTeam == 0 && !pointAwarded ? 1 : 0), 75, 1, 0);
                            scoreDigits.drawNumber(hudGraphics, scores[1] - (servingTeam == 1 && !pointAwarded ? 1 : 0), 91, 1, 0);
                        } else {
                            // Scores 0, 6 and 8 are drawn 2 pixels left (1 on the right side) of
                            // other values.
                            if (scores[0] != 0 && scores[0] != 6 && scores[0] != 8) {
                                scoreDigits.drawNumber(hudGraphics, scores[0], 77, 1, 0);
                            } else {
                                scoreDigits.drawNumber(hudGraphics, scores[0], 75, 1, 0);
                            }
                            if (scores[1] != 0 && scores[1] != 6 && scores[1] != 8) {
                                scoreDigits.drawNumber(hudGraphics, scores[1], 92, 1, 0);
                            } else {
                                scoreDigits.drawNumber(hudGraphics, scores[1], 91, 1, 0);
                            }
                        }
                        hudDirty = false;
                        BitmapFont.pixelBuffer = null;
                    }
                    screen.setClip(0, 0, 176, 208);
                    // drawPixels reads hudPixels without a null check, unlike the rebuild step
                    // above it.
                    DirectUtils.getDirectGraphics(screen).drawPixels(hudPixels, true, 0, 176, 0, 0, 176, 18, 0, 4444);
                    smallFont.setPalette(3);
                    // A full power bar (100) switches the bar to red and the name to palette 4;
                    // otherwise the bar uses the normal colour.
                    if (players[playerOrder[0]].power < 100) {
                        screen.setColor(13369446);
                        smallFont.setPalette(3);
                    } else {
                        screen.setColor(16711680);
                        smallFont.setPalette(4);
                    }
                    // Power 0..100 maps to a 32-pixel bar; for example power 50 gives 32*50/100 =
                    // 16 pixels.
                    int j1 = 32 * players[playerOrder[0]].power / 100;
                    screen.fillRect(3, 11, j1, 3);
                    if (playerOrder[0] == 0 && !demoMode) {
                        // The human player's name is cut to its first 6 characters to fit the HUD;
                        // demo mode uses the character name instead.
                        smallFont.drawString(screen, playerName.length() < 6 ? playerName : playerName.substring(0, 6), 19, 6, 3);
                    } else {
                        smallFont.drawString(screen, texts[0][29 + players[playerOrder[0]].characterId], 19, 6, 3);
                    }
                    if (players[playerOrder[0]].power == 100) {
                        hudSprite.drawFrame(screen, 3, 19, 12, 0);
                    }
                    if (players[playerOrder[1]].power < 100) {
                        screen.setColor(13369446);
                        smallFont.setPalette(3);
                    } else {
                        screen.setColor(16711680);
                        smallFont.setPalette(4);
                    }
                    j1 = 32 * players[playerOrder[1]].power / 100;
                    screen.fillRect(40, 11, j1, 3);
                    smallFont.drawString(screen, texts[0][29 + players[playerOrder[1]].characterId], 55, 6, 3);
                    if (players[playerOrder[1]].power == 100) {
                        hudSprite.drawFrame(screen, 3, 56, 12, 0);
                    }
                    if (players[playerOrder[2]].power < 100) {
                        screen.setColor(13369446);
                        smallFont.setPalette(3);
                    } else {
                        screen.setColor(16711680);
                        smallFont.setPalette(4);
                    }
                    j1 = 32 * players[playerOrder[2]].power / 100;
                    screen.fillRect(104, 11, j1, 3);
                    smallFont.drawString(screen, texts[0][29 + players[playerOrder[2]].characterId], 121, 6, 3);
                    if (players[playerOrder[2]].power == 100) {
                        hudSprite.drawFrame(screen, 3, 120, 12, 0);
                    }
                    if (players[playerOrder[3]].power < 100) {
                        screen.setColor(13369446);
                        smallFont.setPalette(3);
                    } else {
                        screen.setColor(16711680);
                        smallFont.setPalette(4);
                    }
                    j1 = 32 * players[playerOrder[3]].power / 100;
                    screen.fillRect(141, 11, j1, 3);
                    smallFont.drawString(screen, texts[0][29 + players[playerOrder[3]].characterId], 156, 6, 3);
                    if (players[playerOrder[3]].power == 100) {
                        hudSprite.drawFrame(screen, 3, 157, 12, 0);
                    }
                    drawFieldMarks();
                    // In the tutorial, the opponents (players 2 and 3) are hidden except at steps
                    // 4 and 5, or at step 1 with menu item 1 selected.
                    boolean flag2 = !(gameMode == 3 && tutorialStep != 4 && tutorialStep != 5 && (tutorialStep != 1 || menuIndex != 1));
                    // Replay frames are recorded only during state 11 in phase 0 or 1.
                    boolean flag3 = gameState == 11 && (phase == 1 || phase == 0);
                    for (int k1 = 0; k1 < 4; k1++) {
                        if (k1 < 2 || flag2) {
                            players[k1].drawShadow(screen);
                        }
                    }
                    ball.drawShadow(screen);
                    int l1 = 0;
                    //按深度排序
                    for (int i2 = 0; i2 < 8; i2++) {
                        Fighter actor = actors[i2];
                        int pos;
                        for (pos = 0; pos < l1 && sortedActors[pos].worldZ > actor.worldZ; pos++) {}
                        for (int j2 = l1; j2 > pos; j2--) {
                            sortedActors[j2] = sortedActors[j2 - 1];
                        }
                        sortedActors[pos] = actor;
                        l1++;
                    }
                    drawIndicatorAt(0);
                    for (int j2 = 0; j2 < l1; j2++) {
                        if (flag3) {
                            // 记录回放帧
                            Fighter actor;
                            if ((actor = sortedActors[j2]).animation >= 0) {
                                replayFrames[replayWrite][replayCursor] = (short) actor.index;
                                replayFrames[replayWrite][replayCursor + 1] = (short) ((actor.animation << 8) + actor.frame);
                                replayFrames[replayWrite][replayCursor + 2] = (short) (actor.pos[0] - cameraX);
                                replayFrames[replayWrite][replayCursor + 3] = (short) actor.pos[1];
                                replayFrames[replayWrite][replayCursor + 4] = (short) ((actor.flags << 8) + actor.palette);
                                if (actor.index != 7) {
                                    if (actor.index < 4) {
                                        // Players in animations 15..18 store a shadow frame of 1 +
                                        // (anim-15)*12 + frame, which assumes at most 12 frames
                                        // per animation; 0 means the default shadow.
                                        replayFrames[replayWrite][replayCursor + 5] = actor.animation >= 15 && actor.animation <= 18
                                                ? (short) (1 + ((actor.animation - 15) * 12 + actor.frame)) : (short) 0;
                                        replayFrames[replayWrite][replayCursor + 6] = (short) players[actor.index].shadowY;
                                    } else {
                                        // Ball-group actors switch shadow frame at altitude 10240
                                        // and use the ball's shadowYs indexed from actor 4.
                                        replayFrames[replayWrite][replayCursor + 5] = actor.altitude < 10240 ? (short) 59 : (short) 58;
                                        replayFrames[replayWrite][replayCursor + 6] = (short) ball.shadowYs[actor.index - 4];
                                    }
                                }
                            } else {
                                replayFrames[replayWrite][replayCursor] = -1;
                            }
                            // The cursor advances even for empty records, so record k always sits
                            // at slot 7*k.
                            replayCursor += 7;
                        }
                        if (sortedActors[j2].index < 2 || flag2 || sortedActors[j2].index == 4) {
                            // Actor 4 is the ball. ball.overLayer decides whether the indicator is
                            // drawn before or after the ball and its sparks.
                            if (sortedActors[j2].index == 4) {
                                if (!ball.overLayer) {
                                    ball.draw(screen);
                                    drawSparks(screen);
                                    drawIndicatorAt(1);
                                } else {
                                    drawIndicatorAt(1);
                                    ball.draw(screen);
                                    drawSparks(screen);
                                }
                            } else {
                                sortedActors[j2].draw(screen);
                            }
                        }
                    }
                    drawIndicatorAt(2);
                    if (flag3) {
                        // The cursor resets after the 8 records; slots 56 and 57 then receive the
                        // frame's indicator layer and camera.
                        replayCursor = 0;
                        // The indicator layer defaults to actor 4, the ball, and moves to blocker
                        // actor 5 or 6 depending on blockerSlot and whether the ball is over the
                        // layer.
                        int layer = 4;
                        if (showBlockers && actors[5].animation >= 0) {
                            if (ball.overLayer) {
                                if (blockerSlot != 2) {
                                    layer = 6;
                                }
                            } else if (blockerSlot != 0) {
                                layer = 5;
                            }
                        }
                        replayFrames[replayWrite][56] = (short) (((ball.overLayer ? 1 : 0) << 8) + layer);
                        replayFrames[replayWrite][57] = (short) cameraX;
                        // replayFrames is a 70-frame ring buffer. When the write index catches up
                        // with the start, the oldest frame is dropped and the read index restarts
                        // there.
                        if (++replayWrite >= 70) {
                            replayWrite = 0;
                        }
                        if (replayWrite == replayStart) {
                            if (++replayStart >= 70) {
                                replayStart = 0;
                            }
                            replayRead = replayStart;
                        }
                    }
                    screen.setColor(0);
                    screen.drawRect(70, 189, 36, 13);
                    screen.drawLine(88, 190, 88, 201);
                    // Radar scale: x/9 and z/6 in world units, then >>7; for example worldX 11520
                    // gives 11520/9 = 1280, then 10 pixels right of the net at x=88.
                    radarSprite.drawFrame(screen, 2, 88 + (players[0].worldX / 9 >> 7), 205 - (players[0].worldZ / 6 >> 7), 0);
                    radarSprite.drawFrame(screen, 0, 88 + (players[1].worldX / 9 >> 7), 204 - (players[1].worldZ / 6 >> 7), 0);
                    if (gameMode != 3 || tutorialStep == 4 || tutorialStep == 5 || tutorialStep == 1 && menuIndex == 1) {
                        radarSprite.drawFrame(screen, 1, 88 + (players[2].worldX / 9 >> 7), 204 - (players[2].worldZ / 6 >> 7), 0);
                        radarSprite.drawFrame(screen, 1, 88 + (players[3].worldX / 9 >> 7), 204 - (players[3].worldZ / 6 >> 7), 0);
                    }
                    if (phase == 1) {
                        radarSprite.drawFrame(screen, 3, 88 + (ball.worldX / 9 >> 7), 204 - (ball.worldZ / 6 >> 7), 0);
                    }
                    if (aimActive && 0 == aimMode && ball.ownerIndex == -1) {
                        radarSprite.drawFrame(screen, 4, 88 + (ball.pathPoints[3][0] / 9 >> 7), 204 - (ball.pathPoints[3][1] / 6 >> 7), 0);
                    }
                    if (phase == 0 && servers[servingTeam] == 0 && serveStage >= 3 && serveStage <= 6) {
                        radarSprite.drawFrame(screen, 4, 88 + (targetX / 9 >> 7), 204 - (targetZ / 6 >> 7), 0);
                    }
                    if (intermission) {
                        // The intermission message blinks on a counter of blinkCycle*3 +
                        // blinkPhase and is shown while that value is below 10.
                        if (resultCode == 0 && blinkCycle * 3 + blinkPhase < 10) {
                            bigFont.drawString(screen, texts[0][67 + messageIndex], 88, 104, 3);
                        }
                    } else {
                        if (phase == 0 && servers[servingTeam] == 0) {
                            int serverX = players[servers[servingTeam]].pos[0];
                            int meterY = players[servers[servingTeam]].pos[1] - 60;
                            int meterX = servingTeam == 0 ? serverX + 19 : serverX - 34;
                            switch (serveStage) {
                                case 4:
                                    smallFont.setPalette(3);
                                    smallFont.drawString(screen, texts[1][12], meterX, meterY + 40, 20);
                                    // servePower picks the meter fill frame; the second frame adds
                                    // (power*16/10 - 1), so for example power 5 gives 12 + 7 = 19.
                                    meterSprite.drawFrame(screen, 1 + servePower - 1, meterX, meterY, 0);
                                    meterSprite.drawFrame(screen, 12 + ((servePower << 4) / 10 - 1), meterX, meterY, 0);
                                    break;
                                case 5:
                                case 6:
                                case 7:
                                    if (serveHint) {
                                        titleFont.drawString(screen, texts[1][14], meterX, meterY - 13, 36);
                                    }
                                    smallFont.setPalette(3);
                                    smallFont.drawString(screen, texts[1][13], meterX, meterY + 40, 20);
                                    meterSprite.drawFrame(screen, 1 + servePower - 1, meterX, meterY, 0);
                                    meterSprite.drawFrame(screen, 11, meterX, meterY, 0);
                                    if (serveDirection != 0) {
                                        meterSprite.drawFrame(screen, 12 + (serveDirection - 1), meterX, meterY, 0);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The event banner is shown while event 12's actor animation runs or the
                        // banner is sliding (bannerStep >= 0), but never when the queue head is
                        // -1.
                        if ((!eventActor.finished && eventQueue[0] == 12 || bannerStep >= 0) && eventQueue[0] != -1) {
                            drawBands(screen, 0);
                            if (eventQueue[0] == 12) {
                                eventActor.draw(screen);
                            }
                            if (gameState != 14 && eventQueue[0] != 12) {
                                // The banner slides 18 pixels per step, starting 36 pixels off the
                                // left edge.
                                int j3 = 18 * bannerStep - 36;
                                bigFont.drawString(screen, texts[0][11 + eventQueue[0]], j3, 104 - (eventQueue[0] == 8 ? 52 : 0), 3);
                            }
                        }
                        if (players[0].controlled && (players[0].action == 4 || players[0].action == 8)) {
                            // k3 picks a timing hint frame: 35 for up to 2, counting down to 32
                            // for 5 or more.
                            int k3 = Math.abs(players[0].actionTimer + 1);
                            if (ball.stepCount - 6 - 1 < 12 && ball.stepCount - 6 - 1 > 0 && !players[0].airborne) {
                                spriteSets[4].drawFrame(screen, 35 - (k3 > 4 ? 3 : k3 > 2 ? k3 - 2 : 0), players[0].pos[0], indicatorY, 0);
                            }
                        }
                    }
                    if (bannerVisible) {
                        titleFont.drawString(screen, texts[1][currentScene], bannerX, 26, 3);
                    }
                    if (phase == 2) {
                        // drawBands reads bannerStep, so it is forced to 3 for the score bands and
                        // then restored.
                        int savedStep = bannerStep;
                        bannerStep = 3;
                        drawBands(screen, 61);
                        bannerStep = savedStep;
                        // Frame/number 11 is drawn between the two scores; the whole row slides
                        // with scoreSlide.
                        bigDigits.drawNumber(screen, 11, 176 - scoreSlide - 11 - 40, 52, 0);
                        if (servingTeam != 0 || !pointAwarded) {
                            bigDigits.drawNumber(screen, servingTeam == 0 ? scoreLeft - 1 : scoreLeft, 176 - scoreSlide - 11 - 80, 52, 0);
                        }
                        if (servingTeam != 1 || !pointAwarded) {
                            bigDigits.drawNumber(screen, servingTeam == 1 ? scoreRight - 1 : scoreRight, 176 - scoreSlide - 11, 52, 0);
                        }
                        int scoreX = (servingTeam == 0 ? 48 : 128) - 11;
                        // A two-digit 10 on the left is shifted 5 pixels further left so it stays
                        // centred.
                        if (scoreLeft == 10 && servingTeam == 0) {
                            scoreX -= 5;
                        }
                        bigDigits.drawNumber(screen, servingTeam == 0 ? scoreLeft : scoreRight, scoreX, scoreY, 0);
                    }
                    if (gameMode == 3) {
                        Graphics g1 = screen;
                        // Odd tutorial steps above 1 are live drills, and they hide this softkey.
                        if (tutorialStep <= 1 || tutorialStep % 2 == 0) {
                            softkeySprite.drawFrame(g1, 0, 15, 194, 0);
                        }
                        if (tutorialStep == 8 && tickCount % 4 > 0 && tickCount - tutorialMark < 60 && tickCount - tutorialMark >= 0) {
                            softkeySprite.drawFrame(g1, 5, 19, 11, 0);
                        }
                        if (tutorialStep <= 1 || tutorialPage != 0) {
                            g1.drawImage(softkeyImage, 174, 199, 40);
                        }
                        if (tutorialPage == 0) {
                            switch (tutorialStep) {
                                case 0:
                                    smallFont.setPalette(6);
                                    smallFont.drawString(g1, texts[1][37], 50, 142, 20);
                                    for (int i_10 = 0; i_10 < 2; i_10++) {
                                        if (menuIndex == i_10) {
                                            smallFont.setPalette(1);
                                            g1.setColor(30702);
                                            g1.fillRect(50, 142 + 9 * (i_10 + 2) - 1, 117, 9);
                                        } else {
                                            smallFont.setPalette(6);
                                        }
                                        smallFont.drawString(g1, texts[1][45 + (1 - i_10)], 113, 142 + 9 * (i_10 + 2), 17);
                                    }
                                    // The cursor y aligns with the highlighted row: row base plus
                                    // a 7-pixel offset.
                                    cursorSprite.drawFrame(g1, 0 + tickCount % 4, 50, 142 + 9 * (menuIndex + 2) + 4 + 3 - 1 + 1, 0);
                                    break;
                                case 1:
                                    smallFont.setPalette(6);
                                    smallFont.drawString(g1, texts[1][38], 50, 142, 20);
                                    for (int k_10 = 0; k_10 < 5; k_10++) {
                                        if (menuIndex == k_10) {
                                            smallFont.setPalette(1);
                                            g1.setColor(30702);
                                            g1.fillRect(50, 142 + 9 * (k_10 + 1) - 1, 117, 9);
                                        } else {
                                            smallFont.setPalette(6);
                                        }
                                        smallFont.drawString(g1, texts[1][20 + k_10], 113, 142 + 9 * (k_10 + 1), 17);
                                        // Only the first 4 lessons have a done flag; the fifth
                                        // menu entry never shows the mark.
                                        if (k_10 < 4 && lessonDone[k_10]) {
                                            smallFont.setPalette(4);
                                            smallFont.drawString(g1, texts[1][44], 163, 142 + 9 * (k_10 + 1), 24);
                                        }
                                    }
                                    cursorSprite.drawFrame(g1, 0 + tickCount % 4, 50, 142 + 9 * (menuIndex + 1) + 4 + 3 - 1 + 1, 0);
                                    break;
                                default:
                                    break;
                            }
                        } else if (tutorialPage == 1) {
                            smallFont.setPalette(6);
                            if (!lessonPassed) {
                                smallFont.drawString(g1, texts[1][47], 50, 142, 20);
                            } else {
                                smallFont.drawString(g1, texts[1][48], 50, 142, 20);
                                for (int i_10 = 0; i_10 < 2; i_10++) {
                                    if (menuIndex == i_10) {
                                        smallFont.setPalette(1);
                                        g1.setColor(30702);
                                        g1.fillRect(50, 142 + 9 * (i_10 + 3) - 1, 120, 9);
                                    } else {
                                        smallFont.setPalette(6);
                                    }
                                    smallFont.drawString(g1, texts[0][105 + i_10], 113, 142 + 9 * (i_10 + 3), 17);
                                }
                                cursorSprite.drawFrame(g1, 0 + tickCount % 4, 50, 142 + 9 * (menuIndex + 3) + 4 + 3 - 1 + 1, 0);
                            }
                        }
                        if (tutorialStep > 1) {
                            if (tutorialStep % 2 == 0 && tutorialPage == 0) {
                                drawPanel(g1, 59, 19, 110, 27, true);
                                if ((tickCount & 4) != 0) {
                                    smallFont.setPalette(3);
                                    smallFont.drawString(g1, texts[1][39], 114, 30, 33);
                                    smallFont.drawString(g1, texts[1][40], 114, 34, 17);
                                }
                            } else {
                                if ((tickCount & 4) != 0 && tickCount - tutorialMark < 20 && showTryAgain && tutorialPage == 0) {
                                    bigFont.drawString(g1, texts[1][41], 88, 104, 3);
                                }
                                if (resultCode == 1) {
                                    bigFont.drawString(g1, texts[1][42], 88, 104, 3);
                                } else if (resultCode == 2) {
                                    bigFont.drawString(g1, texts[1][43], 88, 104, 3);
                                }
                            }
                            // In drills (odd steps) the hint waits 36 ticks, or 50 at step 5;
                            // instruction pages (even steps) show it at once.
                            if (!hintHidden && (tutorialStep % 2 == 0 || tutorialStep % 2 == 1 && (stepTimer > 36 && tutorialStep != 5 || tutorialStep == 5 && stepTimer > 50))) {
                                smallFont.setPalette(3);
                                // Each lesson has 3 hint texts picked by currentScene; lesson
                                // number = (step-2)/2.
                                String hint = texts[1][25 + (tutorialStep - 2 >> 1) * 3 + currentScene];
                                smallFont.drawWrapped(hint, smallFont.wrapLines(hint, 156, 0), 88, 58, 0, -1, 3, false);
                            } else if (tutorialStep % 2 == 0 && tutorialStep > 1) {
                                smallFont.setPalette(3);
                                String hint = texts[1][49 + (tutorialStep - 2 >> 1)];
                                smallFont.drawWrapped(hint, smallFont.wrapLines(hint, 156, 0), 88, 58, 0, -1, 3, false);
                            }
                        }
                    }
                    if (phase == 7 || phase == 8) {
                        Graphics g3 = screen;
                        g3.setColor(0);
                        for (int band = 0; band < 2; band++) {
                            // curtainBands holds two [top, bottom) y ranges filled black.
                            g3.fillRect(0, curtainBands[band << 1], 176, curtainBands[(band << 1) + 1] - curtainBands[band << 1]);
                        }
                        for (int l1_1 = 0; l1_1 < 4; l1_1++) {
                            DirectUtils.getDirectGraphics(g3)
                                    .drawPixels(curtainPixels[l1_1], true, 0, 83, (curtainPositions[l1_1][0] >> 7) - 41,
                                    (curtainPositions[l1_1][1] >> 7) - 130, 83, 130, 0, 4444);
                        }
                        g3.setColor(16777215);
                        // The set score is shown only while curtainTimer is below 32. Two sets won
                        // selects the first result text.
                        if (phase == 8 && curtainTimer < 32) {
                            bigDigits.drawNumber(screen, 11, 77, 17, 0);
                            bigDigits.drawNumber(screen, setsWon[0], 37, 17, 0);
                            bigDigits.drawNumber(screen, setsWon[1], 117, 17, 0);
                            if (setsWon[0] == 2) {
                                bigFont.drawString(screen, texts[1][55], 88, 2, 17);
                            } else {
                                bigFont.drawString(screen, texts[1][56], 88, 2, 17);
                            }
                        }
                    }
                    if (phase == 6) {
                        if (gameMode == 0 && demoMode) {
                            screen.setColor(0);
                            screen.fillRect(0, 0, 176, 18);
                            screen.fillRect(0, 169, 176, 39);
                            for (int i2_2 = 0; i2_2 < 4; i2_2++) {
                                int k1_2 = 0;
                                switch (i2_2) {
                                    case 0:
                                        k1_2 = 25;
                                        break;
                                    case 1:
                                        k1_2 = 58;
                                        break;
                                    case 2:
                                        k1_2 = 151;
                                        break;
                                    case 3:
                                        k1_2 = 117;
                                        break;
                                    default:
                                        break;
                                }
                                // Odd-numbered curtains are anchored at the screen bottom (208),
                                // even ones at 169.
                                DirectUtils.getDirectGraphics(screen)
                                        .drawPixels(curtainPixels[i2_2], true, 0, 83, k1_2 - 41, (i2_2 % 2 == 0 ? 169 : 208) - 130,
                                        83, 130, 0, 4444);
                            }
                            bigDigits.drawNumber(screen, 11, 77, 26, 0);
                            bigDigits.drawNumber(screen, setsWon[0], 37, 26, 0);
                            bigDigits.drawNumber(screen, setsWon[1], 117, 26, 0);
                            bigFont.drawString(screen, texts[1][54], 88, 2, 17);
                        } else if (gameMode == 1) {
                            // Result state 7 resets all mode-1 progress and session stats, then
                            // moves to state 24 with the tick counter cleared.
                            if (resultState == 7) {
                                tutorialStep = 0;
                                tutorialCounter = 0;
                                bonusShown = false;
                                bonusTaken = false;
                                lastEvent = -1;
                                hitCount = 0;
                                rallyCount = 0;
                                spikeCount = 0;
                                blockCount = 0;
                                receiveCount = 0;
                                serveCount = 0;
                                staminaLevel = 50;
                                aceCount = 0;
                                errorCount = 0;
                                pointCount = 0;
                                lostCount = 0;
                                streakCount = 0;
                                longestStreak = 0;
                                jumpCount = 0;
                                diveCount = 0;
                                passTotal = 0;
                                setTotal = 0;
                                faultCount = 0;
                                tipServeShown = false;
                                tipPassShown = false;
                                tipSetShown = false;
                                tipSpikeShown = false;
                                pendingSlot = -1;
                                pendingChoice = -1;
                                pendingTarget = -1;
                                pendingOption = -1;
                                playerName = "";
                                opponentName = "";
                                for (int i = 0; i < 9; i++) {
                                    matchStats[i] = 0;
                                }
                                // This loop makes a new zeroed array four times; the outcome is
                                // one zeroed teamStats.
                                for (int i = 0; i < 4; i++) {
                                    teamStats = new int[4];
                                }
                                for (int i = 0; i < 4; i++) {
                                    unlocked[i] = true;
                                }
                                resetState(true);
                                resetSession();
                                tickCount = 0;
                                gameState = 24;
                            } else {
                                clearArea(0, 0, 176, 208);
                                softkeySprite.drawFrame(screen, 0, 15, 194, 0);
                                // Any result state other than 2 shows text 52.
                                drawBox(screen, 58, 118, 95, 54, 9);
                                int textIndex;
                                if (resultState == 2) {
                                    textIndex = 53;
                                } else {
                                    textIndex = 52;
                                }
                                smallFont.setPalette(7);
                                smallFont.drawWrapped(texts[1][textIndex], smallFont.wrapLines(texts[1][textIndex], 88, 0), 105, 145, 0, -1, 3, false);
                            }
                        }
                    }
                    // The subtitle is wrapped to 162 pixels and stays on screen while
                    // subtitleTimer is positive.
                    if (subtitleTimer > 0) {
                        smallFont.setPalette(3);
                        String subtitle = texts[1][subtitleIndex];
                        smallFont.drawWrapped(subtitle, smallFont.wrapLines(subtitle, 162, 0), 88, 176, 0, -1, 3, false);
                    }
                    return;
                }
        }
    }
}
