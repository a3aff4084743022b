import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Race screen state kept in static fields. Distances are fixed point with 25600000 as the finish
 * line, divided by 1000 for drawing; alpha is the phase clock, advanced by frameDelta.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
  public static short[][] spriteGrid;
  public static short[][] tileData = new short[142][];
  public static boolean[] flagTable;
  public static boolean initialized = false;
  public static Font font = Font.getFont(64, 1, 8);
  public static int focusIndex = -1;
  public static Graphics backBuffer = null;
  public static int animTick = 0;
  public static boolean fastMode;
  public static boolean busy;
  public static int[] cellValues;
  public static boolean active = true;
  public static long lastSaveTime = 0;
  public static String[] strings = new String[98];
  public static boolean[] keyState = new boolean[80];
  public static Graphics graphics;
  public static DataOutputStream dataOut;
  public static DataInputStream dataIn;
  public static boolean compactMode;
  public static MainMidlet currentScreen;
  public static boolean exitRequested;
  public static String label;
  public static int[] slotValues = new int[8];
  public static String currentMessage;
  public static String[] playerNames;
  public static int playerCount;
  public static int[] routeIndices;
  public static int lapCount;
  public static boolean finished;
  public static int frameDelta;
  public static int screenState;
  public static int difficulty2;
  public static int cameraHeight;
  public static Stage[] animations;
  public static int frameIndex;
  public static int bestScore2;
  public static int phase;
  public static int stepCount;
  public static String title;
  public static int bonus;
  public static short[] sinTable;
  public static int activeCount;
  public static boolean raceOver;
  public static boolean finishedLevel;
  public static boolean introDone;
  public static int alpha;
  public static int elapsed;
  public static int goldBonus;
  public static int activeLane;
  public static int countdown;
  public static int fontSize;
  public static int acceleration;
  public static int accel;
  public static int accumulator;
  public static int attempts;
  public static int bulletSpeed;
  public static int hitCount2;
  public static int flashTimer;
  public static int cursorRow;
  public static int[] bridgeData;
  public static int[] hitBoxes;
  public static int[] frameDelays;
  public static int[] curvePoints;
  public static int[] obstacleLanes;
  public static int[] ammoTable;
  public static int[] costs;
  public static int baseValue;
  public static int activeSlot;
  public static int selectedRow;
  public static int nextSlot;
  public static int bonusScore;
  public static int bgTop;
  public static int bgOffset;
  public static int bgSpeed;
  public static int animationStep;
  public static int cursorX2;
  public static int angle;
  public static int pendingValue;

  public static final void initLevel(boolean flag) {
    // The player's lane follows the computer lanes.
    activeLane = acceleration + stepCount;
    resetGame();
    for (int i = 0; i < 11; ++i) costs[i] = -1;

    raceOver = false;
    attempts = 0;
    flashTimer = -1;
    cursorRow = 0;

    for (int i = acceleration; i < acceleration + stepCount; ++i) {
      if (ammoTable[i * 2 + 1] == 0) {
        // Lanes whose finish time is 0 get their bit set in cursorRow, and updating and drawing
        // then skip them.
        cursorRow |= 1 << i;
      }
    }
  }

  public static final void resetGame() {
    alpha = 0;
    hitCount2 = 0;
    phase = 2;
    for (int i = 0; i < 6; ++i) {
      frameDelays[i] = 0;
      bridgeData[i] = 100 + nextPositiveRandom() % 400;
    }

    bulletSpeed = nextPositiveRandom() % 1000;
    finishedLevel = false;
    accel = 512;
    accumulator = 0;
    countdown = 0;
    fontSize = -1;
    resetTapState();
  }

  public static final void updateState2() {
    // A non-negative countdown holds the state machine still until it runs out.
    if (countdown >= 0) {
      countdown -= frameDelta;
    } else {
      alpha += frameDelta;
      if (!finishedLevel) {
        alpha = 0;
        bgTop = 2192;
        bgOffset = 3428 + (playerCount - 1 - stepCount << 8);
        bgSpeed = 13840;
        finishedLevel = true;
      }

      switch (phase) {
        case 2:
          bonusScore = 0;
          // Without a key press the start fires by itself once alpha passes 4000 + bulletSpeed.
          if (alpha > 4000 + bulletSpeed) {
            alpha = 150;
            phase = 4;
            vibrate(200);
            bonusScore = 256;
          } else {
            int remaining;
            if (alpha < 2000) {
              // hitCount2 makes each sound play once: on the first frame, then on the first frame
              // past 2000.
              if (hitCount2 == 0) {
                playSound(9, 128, 1);
                hitCount2 = 1;
              }

              // 262144 is 512 squared, so this eases from -256 at alpha 0 to 0 at 512. The branch
              // below eases from 0 at 2000 to 256 at 2512, giving 192 at 2256.
              if (alpha < 512) {
                remaining = 512 - alpha;
                bonusScore = -(remaining * remaining * 256 / 262144);
              } else {
                bonusScore = 0;
              }
            } else {
              if (hitCount2 == 1) {
                playSound(9, 128, 1);
                hitCount2 = 2;
              }

              if (alpha < 2512) {
                bonusScore = 512 - (alpha - 2000);
                bonusScore = 256 - bonusScore * bonusScore * 256 / 262144;
              } else {
                bonusScore = 256;
              }
            }
          }
          break;
        case 3:
          if (alpha > 1000) {
            bonusScore -= frameDelta;
            if (bonusScore < -256) bonusScore = -256;
          }

          frameDelays[activeLane] = 2048 * alpha;
          if (alpha > 2000) {
            // A false start allows one retry. The second ends the race with a zero score.
            if (attempts < 2) {
              resetGame();
              phase = 2;
              alpha = 0;
            } else {
              queueScore(0, 0);
              changeScreen(5);
            }
          }
          break;
        case 4:
          // Runs once: baseValue is set, and activeSlot keeps the time this happened.
          if (activeSlot < 0 && alpha > 5000) {
            baseValue = 128000 * 8;
            activeSlot = alpha;
          }

          int advance = drainEnergy(alpha);
          frameDelays[activeLane] += advance;

          int secs;
          // costs[i] keeps the first time the player passed checkpoint i. Checkpoints are 2560000
          // apart, so costs[10] is the finish time; -1 means not reached.
          for (int i = 0; i < 11 && frameDelays[activeLane] > i * 2560000; ++i) {
            if (costs[i] < 0) costs[i] = alpha;
          }

          updateLanes();

          for (secs = 0; secs <= activeLane; ++secs) {
            if ((cursorRow & 1 << secs) == 0 && frameDelays[secs] / 1000 > accel) {
              accel = frameDelays[secs] / 1000;
            }
          }

          // accel follows the furthest unskipped lane and is capped at the finish, 25600.
          if (accel * 1000 > 25600000) accel = 25600;

          if (alpha < 512) {
            bonusScore = 512 - (512 - alpha) * (512 - alpha) * 256 / 262144 + frameDelays[activeLane] / 1000;
          } else if (activeSlot < 0) {
            bonusScore = 512;
          } else {
            // Eases bonusScore down by 512 over 2048 after the later of activeSlot and 512:
            // (2048*2048)/8192 = 512.
            secs = activeSlot > 512 ? activeSlot : 512;
            if (alpha > secs + 2048) {
              bonusScore = frameDelays[activeLane] / 1000;
            } else {
              bonusScore = frameDelays[activeLane] / 1000 + 512 - (alpha - secs) * (alpha - secs) / 8192;
            }
          }

          if (frameDelays[activeLane] > 25600000) {
            // Backs the time up to the moment the line was crossed. advance is positive here
            // because the distance was at most 25600000 before this frame. Alpha 10000, frameDelta
            // 50, overshoot 5000 and advance 20000 give elapsed 9988.
            elapsed = alpha - frameDelta * (frameDelays[activeLane] - 25600000) / advance;
            frameDelays[activeLane] = 25600000;
            alpha = elapsed;
            bonusScore = 25600;
            goldBonus = baseValue;
            countdown = 1500;
            phase = 5;
            title = replacePlaceholder(strings[57], (new StringBuffer()).append(elapsed / 1000).toString(), 1);
            // An elapsed of 9988 fills the two placeholders with "9" and "98".
            title = replacePlaceholder(title, padNumber(elapsed / 10 % 100, 2), 2);

            int height;
            if ((height = depthToHeight(elapsed)) < 0) height = 0;

            queueScore(-elapsed, height);
            // Times are stored negated, so a smaller elapsed is a higher score. Difficulty 3 never
            // sets a record.
            if (difficulty2 != 3 && elapsed / 10 < -bestScore2 / 10) {
              raceOver = true;
              bestScore2 = -elapsed;
              drawMessage(strings[91]);
              playSound(5, 160, 1);
            } else {
              raceOver = false;
            }

            accumulator = alpha + 200;
            vibrate(10);
            spawnLane();
          }
          break;
        case 5:
          int glide = segmentValue(alpha - elapsed, goldBonus, 128000 * 8, 512);
          frameDelays[activeLane] = 25600000 + glide;
          bonusScore = (25600000 + segmentValue(alpha - elapsed, goldBonus, 0, 512)) / 1000;
          updateLanes();
          int allFinished;
          if (fontSize < 0) {
            allFinished = 1;

            for (int lane = 0; lane <= activeLane; ++lane) {
              if ((cursorRow & 1 << lane) == 0 && frameDelays[lane] < 25600000) {
                allFinished = 0;
                break;
              }
            }

            // fontSize stays -1 until every unskipped lane has finished. It then holds alpha +
            // 2000, and the screen changes once alpha reaches it.
            if (allFinished != 0) fontSize = alpha + 2000;
            return;
          }

          if (alpha >= fontSize) changeScreen(5);
      }
    }
  }

  public static final void drawScene() {
    if (screenState == 3) updateIntro();

    drawBackground();
    int marksY = 127 - getFontHeight(0) - 10 - 1;

    int tileX;
    int tile;
    for (int i = 0; i <= activeLane; ++i) {
      if ((cursorRow & 1 << i) == 0) {
        tile = 0;
        if (difficulty2 == 3) {
          setTransform(frameDelays[i] / 1000, 0, 4224);
        } else {
          setTransform(frameDelays[i] / 1000, 0, (21 - i << 8) + 128);
        }

        if (i == activeLane && angle - 10 < marksY) {
          marksY = angle - 10;
        }

        if (phase != 2 && frameDelays[i] > 0) {
          drawTile(121, cursorX2 - 13, angle + 2, 3, 0);
          // Cycles through four running frames, one per 320000 of distance. A distance of 640000
          // gives tile 83.
          tile = (frameDelays[i] * 4 / 1280000 % 4 + 81);
          drawTile(tile, cursorX2, angle + 2, 40, 0);
        } else {
          tileX = 0;
          tile = 0;
          drawTile(72, cursorX2 + 7, angle + 5, 40, 0);
        }
      }
    }

    setTransform(256, 0, 14 + (playerCount - 1 - stepCount) << 8);
    tile = 118;
    if (finishedLevel && screenState == 4) {
      tile = phase == 2 && alpha < 2000 ? 73 : 74;
    }

    drawTile(tile, cursorX2 - 17, 128, 36, 0);
    tileX = 0;
    int animTime = -1;
    if (screenState == 4 && phase == 4) {
      animTime = alpha - 150;
    } else if (screenState == 4 && phase == 3) {
      if (alpha < 500) {
        animTime = alpha;
      } else {
        animTime = alpha - 500;
      }
    }

    if (animTime >= 0 && animTime < 1000) {
      tile = 75;
      tileX = cursorX2 - 17 + 25;
      int tileY = 94;
      if (animTime > 140) {
        ++tile;
        tileX += 2 + (animTime - 140) * 18 / 4000;
        tileY -= 5 + (animTime - 140) * 21 / 4000;
      }

      if (animTime > 500) {
        ++tile;
      }

      drawTile(tile, tileX, tileY, 36, 0);
    }

    if (screenState == 4
            && phase == 4
            && (flashTimer >= 0 || alpha <= 5000 || !fastMode)) {
      drawFeedbackMarks(alpha, marksY);
    }

    if (screenState == 4) {
      int fade = 0;
      int shownTime;
      if (phase == 5) {
        shownTime = elapsed;
      } else if (phase == 4) {
        shownTime = alpha;
      } else {
        shownTime = 0;
        // The fade runs from 65536 down to 0 over the first 500, and is 32768 at alpha 250.
        if (phase == 2 && alpha < 500) fade = (500 - alpha) * 65536 / 500;
      }

      if (shownTime >= 0) drawEnergyBar(shownTime, fade, false);

      if (phase == 3) drawSelectionBox();

      if (phase == 5) {
        // countdown starts at 1500, so this white fill covers the first 200 after finishing.
        if (countdown >= 1300) {
          graphics.setColor(16777215);
          graphics.fillRect(0, 0, 128, 128);
        }

        if (raceOver && difficulty2 != 3 && countdown < 0) drawSelectionBox();
      }
    }
  }

  public static final void handleKey(int key) {
    boolean keyA;
    boolean keyB;
    switch (phase) {
      case 2:
        keyA = keyMatches(key, 131094);
        keyB = keyMatches(key, 131096);
        if ((keyA || keyB) && alpha < 4000 + bulletSpeed) {
          phase = 3;
          alpha = 0;
          baseValue = 128000 * 8;
          playSound(24, 128, 1);
          vibrate(800);
          ++attempts;
          if (attempts == 1) {
            drawMessage(strings[0]);
          } else {
            drawMessage(strings[1]);
          }
        }
        break;
      case 3:
        if (keyMatches(key, 196627)) {
          if (attempts < 2) {
            resetGame();
            phase = 2;
            alpha = 0;
          } else {
            queueScore(0, 0);
            changeScreen(5);
          }
        }
        break;
      case 4:
        keyA = keyMatches(key, 131094);
        keyB = keyMatches(key, 131096);
        if (keyA || keyB) {
          handleTapInput(alpha, keyA, keyB);
          // flashTimer keeps the first tap time at which baseValue exceeds 1024000. It is -1 until
          // then.
          if (flashTimer < 0 && baseValue > 128000 * 8) {
            flashTimer = alpha;
          }
        }
        break;
      case 5:
        if (keyMatches(key, 327690)) changeScreen(5);
    }
  }

  public static final void drawBackground() {
    int skyColor = 127;
    int stageIndex = 0;
    if (difficulty2 == 1) {
      skyColor = 49367;
      stageIndex = 0;
    }

    setTransform(0, 0, 23552);
    int skyBottom = angle;
    graphics.setColor(skyColor);
    graphics.fillRect(0, skyBottom - 128, 128, 128);
    int farColor = 8901888;
    int nearColor = 15352643;
    if (difficulty2 == 1) {
      farColor = 10542592;
      nearColor = 15618411;
    }

    setTransform(0, 0, 6144);
    int farBottom = angle;
    setTransform(0, 0, 3968);
    int nearBottom = angle;
    if (farBottom >= 0) {
      graphics.setColor(farColor);
      graphics.fillRect(0, skyBottom, 128, farBottom - skyBottom);
    }

    graphics.setColor(nearColor);
    graphics.fillRect(0, farBottom, 128, nearBottom - farBottom);
    if (nearBottom < 128) {
      graphics.setColor(6316128);
      graphics.fillRect(0, nearBottom, 128, 128 - nearBottom);
    }

    graphics.setColor(16777215);
    drawHorizontalLine(0, farBottom, 127);
    drawHorizontalLine(0, nearBottom, 127);

    int row;
    for (row = 0; row < 7; ++row) {
      int previousY = angle;
      setTransform(0, 0, 22 - row << 8);
      drawHorizontalLine(0, angle, 127);
      if (row == 6 && screenState == 3 && fastMode) {
        graphics.setColor(16745472);
        graphics.fillRect(0, previousY + 1, 128, angle - previousY - 1);
      }
    }

    setTransform(0, 0, 23552);
    if (angle + 1 > 0) {
      drawColumns(cursorX2, angle + 1, cameraHeight + 1, false);
    }

    for (row = 0; row < 15; ++row) {
      int offset;
      // Rows 0..10 are 10 units apart, and rows 11..14 sit at 92, 94, 96 and 98. Rows 0 and 10 are
      // drawn two pixels wide.
      if (row < 11) {
        offset = row * 10;
      } else {
        offset = 90 + (row - 10) * 2;
      }

      offset <<= 8;
      setTransform(offset, 0, 5632);
      int startX = cursorX2;
      int startY = angle;
      setTransform(offset, 0, 4096);
      int endX = cursorX2;
      int endY = angle;
      // A line is skipped only when both of its ends fall outside the 128-pixel screen.
      if (startX < 0 || startX >= 128) {
        if (endX < 0 || endX >= 128) {
          continue;
        }
      }

      graphics.setColor(16777215);
      graphics.drawLine(startX, startY, endX, endY);
      if (row == 0 || row == 10) {
        graphics.drawLine(startX + 1, startY, endX + 1, endY);
      }
    }

    int postX = 7;

    for (int post = 0; post < 7; postX += 17) {
      setTransform(postX << 8, 0, 5856);
      drawButton(cursorX2, angle, false);
      ++post;
    }

    setTransform(accel, 0, 5744);
    graphics.setColor(13028054);
    graphics.drawLine(0, angle - 3, 127, angle - 3);
    graphics.setColor(6316128);
    graphics.drawLine(0, angle - 2, 127, angle - 2);
    drawTile(78, cursorX2, angle, 33, 0);
    if (accumulator > alpha) {
      drawTile(79, cursorX2, angle - 3 - 1, 17, 0);
    }

    for (row = 0; row < 6; ++row) {
      setTransform(-1024, 0, (21 - row << 8) + 128);
      drawTile(71, cursorX2, angle + 3, 33, 0);
      if (difficulty2 != 3 && row <= activeLane || difficulty2 == 3 && row == 5) {
        if (difficulty2 == 3) {
          stageIndex = 0;
        } else if (row < acceleration) {
          stageIndex = 5 - row;
        } else {
          stageIndex = row - acceleration;
        }

        drawTile(14 + animations[stageIndex].spriteOffset, cursorX2 - 1, angle + 2, 33, 0);
      }
    }

    for (row = 0; row < 6; ++row) {
      setTransform(0, 0, (21 - row << 8) + 128);
      if ((cursorRow & 1 << row) == 0
              && (difficulty2 != 3 && row <= activeLane && frameDelays[row] <= 0
              || difficulty2 == 3 && row == 5)) {
        drawTile(121, cursorX2 - 7, angle + 2, 3, 0);
      }

      drawTile(80, cursorX2 - 7, angle + 2, 40, 0);
    }
  }

  public static final void updateIntro() {
    bgTop = 2192;
    bgOffset = 3428 + (playerCount - 1 - stepCount << 8);
    bgSpeed = 13840;
    int curve;
    if (alpha >= 8500) {
      bonusScore = 0;
      bgTop = 2192;
      bgSpeed = 13840;
    } else if (alpha >= 500) {
      curve = (alpha - 500 << 14) / 4000 - 16384;
      // curve runs from -16384 at alpha 500 to 16384 at 4500, with 16384 as 1.0. 1.5c - 0.5c^3
      // then takes bonusScore from 53760 to 0, matching the 53760 of the last branch at alpha 500.
      bonusScore = 26880 - (((24576 * curve >> 14) - (8192 * ((curve * curve >> 14) * curve >> 14) >> 14)) * 26880 >> 14);
      curve = 0;
      int spare = 0;
      int sinIndex = 0;
      if (alpha < 2500) {
        bgTop = 512;
        bgSpeed = 512;
      } else if (alpha < 6500) {
        // sinIndex stays 0..179, so sinTable is read at 90..269.
        sinIndex = 180 * (alpha - 500 - 2000) / 4000;
        int ease = 256 - (sinTable[sinIndex + 90] >> 6);
        bgTop = 512 - -1680 * ease / 512;
        bgSpeed = 512 - -13328 * ease / 512;
      } else {
        bgTop = 2192;
        bgSpeed = 13840;
      }
    } else {
      bonusScore = 53760;
      bgTop = 512;
      bgSpeed = 512;
    }

    // Maps 53760 to 25600 and 0 to -256.
    bonusScore = -256 + bonusScore * 101 / 210;
    alpha += frameDelta;
  }

  public static final void updateLanes() {
    // Stops before activeLane, because updateState2 advances the player's lane itself.
    for (int lane = 0; lane < activeLane; ++lane) {
      if ((cursorRow & 1 << lane) == 0) {
        int previous = frameDelays[lane];
        frameDelays[lane] = evaluateLane(lane, alpha);
        if (previous < 25600000 && frameDelays[lane] >= 25600000) {
          // drawBackground shows tile 79 while accumulator is ahead of alpha, so each finish shows
          // it for 200.
          accumulator = alpha + 200;
          setTransform(frameDelays[lane] / 1000, 0, (21 - lane << 8) + 128);
        }
      }
    }
  }

  public static final void initLanes() {
    for (int lane = 0; lane < acceleration; ++lane) {
      // With finished set, the curves and times already in the arrays are kept, for example after
      // loadState. Scores and tangents are still recomputed.
      if (!finished) {
        ammoTable[lane * 2] = 300 + nextPositiveRandom() % 900;
        // ammoTable holds two ints per lane: start time, then finish time. curvePoints holds five
        // distances per lane, reached at 0, 1/4, 1/2, 3/4 and all of the run time.
        ammoTable[lane * 2 + 1] = heightToDepth(animations[5 - lane].baseHeight + nextPositiveRandom() % 20);
        curvePoints[lane * 5] = 0;
        curvePoints[lane * 5 + 4] = 25600000;

        if ((nextPositiveRandom() & 1) == 0) {
          // There are two profiles, with each knot jittered by up to 256000. The quarters reach
          // 20%, 45% and 70% of the distance, or 30%, 57% and 82%.
          curvePoints[lane * 5 + 1] = 5120000 + nextPositiveRandom() % 512000 - 256000;
          curvePoints[lane * 5 + 2] = 11520000 + nextPositiveRandom() % 512000 - 256000;
          curvePoints[lane * 5 + 3] = 17920000 + nextPositiveRandom() % 512000 - 256000;
        } else {
          curvePoints[lane * 5 + 1] = 7680000 + nextPositiveRandom() % 512000 - 256000;
          curvePoints[lane * 5 + 2] = 14592000 + nextPositiveRandom() % 512000 - 256000;
          curvePoints[lane * 5 + 3] = 20992000 + nextPositiveRandom() % 512000 - 256000;
        }
      }

      int height;
      if ((height = depthToHeight(ammoTable[lane * 2 + 1])) < 0) {
        height = 0;
      }

      int savedStep = stepCount;
      // queueScore is called with stepCount holding this lane's value. The old value is restored
      // right after.
      stepCount = 5 - lane;
      queueScore(-ammoTable[lane * 2 + 1], height);
      stepCount = savedStep;
    }

    computeSplines(0, acceleration + stepCount);
  }

  public static final void spawnLane() {
    int slot = acceleration + stepCount;
    if ((cursorRow & 1 << 6 - playerCount + stepCount) == 0) {
      ammoTable[slot * 2] = costs[0];
      ammoTable[slot * 2 + 1] = costs[10];
      curvePoints[slot * 5] = 0;
      curvePoints[slot * 5 + 4] = 25600000;

      int knot;
      for (int i = 0; i < 11; ++i) {
        // Turns checkpoint times into 0..10000 progress relative to costs[10].
        costs[i] = scaleValue(costs[i], costs[10]);
      }

      for (int segment = 1; segment < 4; ++segment) {
        for (knot = 0; knot < 10; ++knot) {
          // Finds the checkpoint pair around each quarter. If no pair straddles it, that knot
          // keeps its previous value.
          if (costs[knot] <= 2500 * segment && costs[knot + 1] > 2500 * segment) {
            curvePoints[slot * 5 + segment] = knot * 2560000 + 2560000 * (2500 * segment - costs[knot]) / 2500;
            break;
          }
        }
      }

      computeSplines(slot, 1);
    }
  }

  // Derives the tangent at each of the five knots of a lane's curve from its control points.
  public static final void computeSplines(int first, int count) {
    int start = 0;
    int end = 25600000;

    for (int lane = first; lane < first + count; ++lane) {
      int base = lane * 5;
      int p1 = curvePoints[base + 1];
      int p2 = curvePoints[base + 2];
      int p3 = curvePoints[base + 3];
      // These tangent formulas assume knot 0 is 0 and knot 4 is 25600000, so both ends must hold
      // those values before the call.
      obstacleLanes[base] = (0 + 102 * p1 - 30 * p2 + 11 * p3 - 3 * end) / 63;
      obstacleLanes[base + 1] = (0 - 15 * p1 + 60 * p2 - 22 * p3 + 6 * end) / 63;
      obstacleLanes[base + 2] = (0 - 42 * p1 - 21 * p2 + 77 * p3 - 21 * end) / 63;
      obstacleLanes[base + 3] = (0 + 12 * p1 - 48 * p2 + 5 * p3 + 33 * end) / 63;
      obstacleLanes[base + 4] = (0 - 6 * p1 + 24 * p2 - 97 * p3 + 78 * end) / 63;
    }
  }

  // Position of a lane at the given time: zero before its start, interpolated along its curve,
  // then continuing at full speed past the end.
  public static final int evaluateLane(int lane, int time) {
    if (time < ammoTable[lane * 2]) {
      return 0;
    } else {
      int progress = scaleValue(time - ammoTable[lane * 2], ammoTable[lane * 2 + 1] - ammoTable[lane * 2]);
      // Progress runs 0..10000. Each 2500 is one quarter of the run time, ending at the knot with
      // the same index.
      int segment = progress / 2500;
      if (segment >= 4) {
        int base = lane * 5;
        // Past the finish the lane keeps moving. It starts at the speed of its last quarter and
        // ramps to 1024000 over 2048.
        return 25600000 + segmentValue(progress - 10000, (curvePoints[base + 4] - curvePoints[base + 3]) * 10 / 25, 128000 * 8, 2048);
      } else {
        int frac = progress % 2500;
        int frac2 = frac * frac / 2500;
        int frac3 = frac2 * frac / 2500;
        int knot = segment + lane * 5;
        int start = curvePoints[knot];
        int tangent = obstacleLanes[knot];
        int quad = 3 * (curvePoints[knot + 1] - curvePoints[knot]) - 2 * obstacleLanes[knot] - obstacleLanes[knot + 1];
        int cubic = 2 * (curvePoints[knot] - curvePoints[knot + 1]) + obstacleLanes[knot] + obstacleLanes[knot + 1];
        // Cubic Hermite step within one quarter. frac runs 0..2499, and each coefficient is
        // divided by 2500 before multiplying so the products stay within int.
        return start + tangent / 2500 * frac + quad / 2500 * frac2 + cubic / 2500 * frac3;
      }
    }
  }

  // Distance covered while speed changes linearly from startSpeed to endSpeed over rampTime,
  // then at endSpeed for the remaining time.
  public static final int segmentValue(int time, int startSpeed, int endSpeed, int rampTime) {
    int rampElapsed = time < rampTime ? time : rampTime;
    // Speeds are divided by 1000 before multiplying, trading precision for range. Time 1000,
    // speeds 0 to 1024000 and ramp 512 give 262144 + 499712 = 761856.
    int distance = (endSpeed - startSpeed) / 1000 * rampElapsed / 2 + startSpeed / 1000 * rampElapsed;
    if (time > rampTime) {
      distance += endSpeed / 1000 * (time - rampTime);
    }

    return distance;
  }

  // Scales score to a 0..10000 range of total, choosing the order of operations to avoid overflow.
  public static final int scaleValue(int score, int total) {
    // Keeps each product under 2^31. Below 200000, score*10000 stays under 2e9; in the middle
    // range the divisor loses a factor of ten instead. scaleValue(1000, 4000) is 2500. A total of
    // 0, or under 100 in the last branch, throws ArithmeticException.
    return score < 200000 ? score * 10000 / total : (score < 2000000 ? score * 1000 / (total / 10) : score * 100 / (total / 100));
  }

  public static final void saveState() {
    try {
      int i;
      // Writes 30 knot values, then 12 times. loadState reads them back in the same order.
      // Exceptions are swallowed.
      for (i = 0; i < 30; ++i) {
        dataOut.writeInt(curvePoints[i]);
      }

      for (i = 0; i < 12; ++i) {
        dataOut.writeInt(ammoTable[i]);
      }
    } catch (Exception e) {
    }
  }

  public static final void loadState() {
    try {
      // The arrays are replaced before reading, so a failed read leaves the remaining entries
      // zero.
      curvePoints = new int[30];
      ammoTable = new int[12];

      int i;
      for (i = 0; i < 30; ++i) {
        curvePoints[i] = dataIn.readInt();
      }

      for (i = 0; i < 12; ++i) {
        ammoTable[i] = dataIn.readInt();
      }
    } catch (Exception e) {
    }
  }

  public static final int mapValueToY(int v) {
    // Two linear pieces. 1350 maps to 0, 1689 to 196, 1690 to 200 and 2190 to 380.
    return v < 1690 ? (v - 1350) * 58 / 100 : (v - 1690) * 36 / 100 + 200;
  }
}
