import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.ToneControl;

public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * PNG chunk type names, compared as raw ASCII bytes.
     */
    public static final byte[] TRNS_SIG = "tRNS".getBytes();
    public static final byte[] IEND_SIG = "IEND".getBytes();
    public static final byte[] IDAT_SIG = "IDAT".getBytes();
    public static short[][] shortTables;
    public static boolean decoderReady = false;
    public static byte[] pngBuffer = new byte[16294];
    public static byte[] pngWorkBuffer = new byte[16294];
    public static int readOffset = 0;
    public static ToneControl[] toneControls;
    /**
     * Proportional face (64), bold style (1), medium size (0).
     */
    public static Font boldFont = Font.getFont(64, 1, 0);
    public static int tickCount = 0;
    public static int screenWidth = 240;
    public static boolean hintsEnabled;
    public static int menuIndex;
    public static short[] shortTable;
    public static Graphics graphics;
    public static boolean soundOn;
    public static boolean vibrationOn;
    public static boolean running;
    public static boolean exitRequested;
    public static String statusText;
    public static byte difficulty;
    public static int menuSelection;
    public static int[] highScores;
    public static int keyState;
    public static int frameTime;
    public static int gameState;
    public static int hillIndex;
    public static int horizonY;
    public static Jumper[] jumpers;
    public static int[] scores;
    public static int[] roundScores;
    public static int bestScore;
    public static int holdTime;
    public static int totalScore;
    public static int jumpCount;
    public static int recordDistance;
    public static boolean recordSet;
    public static int currentJumper;
    public static int roundsDone;
    public static boolean windVisible;
    public static int[] profile;
    public static int profileLength;
    public static boolean overlayEnabled;
    public static boolean jumpLanded;
    public static boolean jumpFailed;
    public static boolean resultsStarted;
    public static boolean phaseStarted;
    public static boolean advanceReady;
    public static boolean closeupActive;
    public static boolean perfectLanding;
    public static boolean overlayVisible;
    public static boolean closeupOffscreen;
    public static int phase;
    public static int stateTime;
    public static int cameraSpeed;
    public static int landingTimer;
    public static int positionX;
    public static int height;
    public static int verticalSpeed;
    public static int verticalAccel;
    public static int speedX;
    public static int nearestDistance;
    public static int visibleSegment;
    public static int animFrame;
    public static int zoom;
    public static int landingStage;
    public static int landingPoint;
    public static int altitude;
    public static int cameraDamping;
    public static int scoreRoll;
    public static int[] profileX;
    public static int[] closeupProfile;
    public static int[] finishProfile;
    public static int[] slopeProfile;
    public static int[] treeX;
    public static int[] jumperFrames;
    public static int[] trackMarks;
    public static int balance;
    public static int windSpeed;
    public static int windDirection;
    public static int cameraX;
    public static int cameraY;
    public static int cameraZ;
    public static int cameraFocus;
    public static int projX;
    public static int projY;
    public static int screenX;
    public static int screenY;
    public static int profileCount;
    public static boolean jumpStarted;
    public static int rulerStart;
    public static int rulerEnd;
    public static int savedProjX;
    public static int savedProjY;
    public static int cameraFollow;
    public static int arrowOffsetX;
    public static int arrowOffsetY;
    public static int rank;

    public static final void drawDistanceRuler(int startMark, int endMark, int progress) {
        int shownCount = currentJumper;
        // Marks are scaled up by 32 so the interpolation keeps fractional precision, and progress
        // (0..255) is scaled by 64 so 255 maps to 16320, just short of the full blend of 16384.
        int viewPos = lerp(startMark << 5, endMark << 5, progress << 6) >> 5;
        int meters;
        // world distance converted to meters, then to ruler pixels (146 per 100)
        int offset = ((meters = (landingPoint - 20513 << 1) / 5 * 100 >> 8) - 1300) * 146 / 100;
        // Screen x of the landing mark, with viewPos placed at x = 72; tick k lands at (1300 +
        // 100k - viewPos) * 146 / 100 + 72 and is labelled 13 + k. For example, landingPoint 46113
        // gives meters 4000.
        int baseX = (meters - viewPos) * 146 / 100 + 72;
        if (roundsDone > 0) {
            shownCount = 6;
        }
        // Score roll-down: each frame keeps 7/8 of scoreRoll while it is above 128. Starting from
        // 1500, the shown score begins 11 below the final score (1500 / 128) and the roll settles
        // at 116, so the subtracted amount reaches 0.
        if (scoreRoll > 128) {
            scoreRoll = scoreRoll * 7 >> 3;
        }
        resetClip();
        int ahead = 0;
        if (jumperDistance(currentJumper) <= endMark) {
            ahead = 1;
        }
        int currentShown = ahead;
        for (int tick = 0; tick < 8; tick++) {
            int tickX = baseX - offset + tick * 146;
            int label = tick + 13;
            drawSprite(153 + label / 10 % 10, tickX - 7 - 14, 105, 36, 0);
            drawSprite(153 + label % 10, tickX - 7, 105, 36, 0);
            drawSprite(5, tickX, 116, 33, 0);
            drawSprite(180, tickX + 73, 116, 33, 0);
        }
        int arrowX = baseX + 36;
        // Whichever arrow sits lower on screen is drawn last, so it overlaps the other.
        if (arrowOffsetY < 0) {
            drawSprite(4, arrowX + arrowOffsetX, 205 + arrowOffsetY, 6, 0);
            drawSprite(4, arrowX, 205, 6, 0);
        } else {
            drawSprite(4, arrowX, 205, 6, 0);
            drawSprite(4, arrowX + arrowOffsetX, 205 + arrowOffsetY, 6, 0);
        }
        graphics.setColor(16711680);
        graphics.drawLine((recordDistance - viewPos) * 146 / 100 + 72, 126, (recordDistance - viewPos) * 146 / 100 + 72 + 72, 283);
        graphics.setColor(14093067);
        graphics.drawLine((recordDistance - viewPos) * 146 / 100 + 72, 126, (recordDistance - viewPos) * 146 / 100 + 72 + 4, 135);
        graphics.drawLine((recordDistance - viewPos) * 146 / 100 + 72, 126, (recordDistance - viewPos) * 146 / 100 + 72 + 4, 135);
        graphics.setColor(16777215);
        if (progress > 192 && (progress >> 4 & 1) == 1 && currentShown != 0) {
            drawJumperMark(baseX);
        }
        for (int index = 0; index < shownCount; index++) {
            // When currentShown is set, the current jumper is left out here because the blinking
            // mark and flag below draw it.
            if (index != currentJumper || currentShown == 0) {
                drawJumperMark(baseX + (jumperDistance(index) - meters) * 146 / 100);
            }
        }
        graphics.setColor(8092027);
        int index;
        for (index = 0; index < shownCount; index++) {
            if (index != currentJumper || currentShown == 0) {
                // Heights are staggered by index so flags at nearby distances don't cover each
                // other: index 0 gives 14 and index 5 gives 24.
                int poleHeight = (22 + index * 3 << 1) / 3;
                int poleX = (jumperDistance(index) - meters) * 146 / 100 + baseX + 72;
                graphics.drawLine(poleX, 283, poleX, 283 - poleHeight);
                drawSprite(16 + jumpers[index].country, poleX, 283 - poleHeight, 36, 0);
            }
        }
        // the current jumper's flag blinks once the ruler has scrolled in
        if (currentShown != 0 && progress > 192 && (progress >> 6 & 1) == 1) {
            // After the loop, index equals shownCount, so this pole stands one step taller than
            // every pole drawn above.
            int poleHeight = (22 + index * 3 << 1) / 3;
            graphics.setColor(8092027);
            int poleX = baseX + 72;
            graphics.drawLine(poleX, 283, poleX, 283 - poleHeight);
            drawSprite(16 + jumpers[currentJumper].country, poleX, 283 - poleHeight, 36, 0);
        }
    }

    public static final void drawJumper() {
        int skierX;
        // projectPoint leaves its result in screenX/screenY, which the sprite call below reads.
        projectPoint(skierX = positionX / 1000, 0, 6272);
        drawSprite(185, screenX, screenY, 10, 0);
        if (phase > 4) {
            if (skierX >= trackMarks[6] && skierX < landingPoint) {
                drawWorldSprite(skierX, altitude / 4, 6272, jumperFrames[animFrame]);
            } else if (skierX >= landingPoint) {
                if (stateTime > 350) {
                    // Cycles through 10 frames, one step per 160 world units travelled.
                    drawWorldSprite(skierX, altitude / 4, 6272, 121 + positionX / 160000 % 10);
                } else {
                    drawWorldSprite(skierX, altitude / 4, 6272, 9);
                }
                projectPoint(landingPoint, 0, 6272);
                savedProjX = projX;
                savedProjY = projY;
                projectPoint(skierX, 0, 6272);
                // The shadow offset follows the skier's screen distance from the landing point,
                // divided by 256.
                setShadowOffset(-(projX - savedProjX) >> 8, -(projY - savedProjY) >> 8);
            } else {
                drawWorldSprite(skierX, altitude / 4, 6272, 121 + positionX / 160000 % 10);
            }
            for (int mark = 0; mark < 2; mark++) {
                drawWorldSprite(trackMarks[(mark << 2) + 2], 0, 5728, 169 + trackMarks[(mark << 2) + 3]);
                drawSprite(194, screenX, screenY + 28, 40, 0);
                if (skierX < landingPoint && trackMarks[(mark << 2) + 3] == 5) {
                    savedProjX = projX;
                    savedProjY = projY;
                    projectPoint(skierX, 0, 5728);
                    setShadowOffset(savedProjX - projX + 10 >> 8, savedProjY - projY >> 8);
                }
            }
            if (landingStage < 2 || skierX < trackMarks[6] + 384) {
                drawWorldSprite(skierX, 0, 5576, 168);
            }
        } else {
            if (phase != 1 && phase != 0) {
                drawSprite(121 + positionX / 160000 % 10, screenX, screenY, 40, 0);
            } else {
                drawSprite(184, screenX - 13, screenY + 2, 40, 0);
            }
            if (gameState == 4 && (phase == 2 || phase == 1) && skierX < 17920 && (balance >= 0 || holdTime <= 5000 || !hintsEnabled)) {
                drawHint(stateTime, 160);
            }
        }
        drawEffects();
    }

    public static final void drawCloseup() {
        // Horizontal position relative to world x 19968, scaled by 180/512.
        int x = (positionX / 1000 - 19968) * 180 >> 9;
        // Height is capped at 65536 so blend is never negative. Height 65536 gives blend 0 (scale
        // 380) and height 32768 gives blend 256 (scale 340).
        if (height > 65536) {
            height = 65536;
        }
        int blend = 65536 - height >> 7;
        // Profile values are 16.16 fixed point; this is the integer part of the average of the two
        // entries.
        int baseY = closeupProfile[16] + closeupProfile[14] >> 17;
        // At height 32768 the first term is 0 and the skier sits at baseY / 3.
        int skierY = ((height - 32768 >> 7) * baseY >> 7) / 3 + baseY / 3;
        int scale = (340 * blend >> 8) + (380 * (256 - blend) >> 8);
        int spare = 0;
        drawSprite(2, -12 + x + 7, baseY, 24, 0);
        boolean offscreen = false;
        // Flags the closeup as past the right side once the sprite x exceeds 193.
        if (-12 + x + 7 > 193) {
            offscreen = true;
        }
        closeupOffscreen = offscreen;
        drawScaledSprite(1, -12 + x - -6 - 41, skierY - 21, scale, 0);
    }

    public static final void drawHill() {
        projectProfile(profileX, profile);
        if (hillIndex != 1) {
            // The sky gradient ends at the first profile point's screen y (its integer part).
            fillGradient(0, (profile[0] >> 16) - 320, 240, 320, 127, 8355839, 20);
        } else {
            fillGradient(0, (profile[0] >> 16) - 320, 240, 320, 16751616, 16768372, 20);
        }
        resetClip();
        if (hillIndex == 1) {
            drawWorldSprite(19200, 5120, 46080, 10);
        }
        // Scenery is drawn only when the profile's first point lies below the top of the screen.
        if (profile[0] >> 16 > 0) {
            int sceneryHeight = projectHeight(0, 23552);
            int sceneryTop = (profile[0] >> 16) + 1;
            int sceneryHorizon = horizonY + 1;
            boolean highlight = false;
            if (hillIndex != 3 && phase == 5 && landingStage == 2 && landingPoint > 31488) {
                highlight = true;
            }
            drawScenery(sceneryHeight, sceneryTop, sceneryHorizon, highlight);
        }
        int firstSegment = 0;
        // Scanning restarts two segments before the last one drawn. The loop stops at the first
        // segment whose far post is right of x = 240, and visibleSegment records the last segment
        // drawn.
        if (visibleSegment - 2 >= 0) {
            firstSegment = visibleSegment - 2;
        }
        int startSegment = firstSegment;
        for (int segment = firstSegment; segment < 10; segment++) {
            projectPoint(segment * 2560, 0, 6816);
            int farX;
            if ((farX = screenX) > 240) {
                break;
            }
            int farY = screenY;
            projectPoint(segment * 2560, 0, 5984);
            drawSprite(197, screenX, screenY, 40, 0);
            drawSprite(196, farX, farY, 40, 0);
            visibleSegment = segment;
        }
        graphics.setColor(16777215);
        for (int segment = startSegment; segment < 11; segment++) {
            int lineX = segment * 10 << 8;
            int shift = -1;
            projectPoint(lineX, 0, 5576);
            int startX;
            if ((startX = screenX) > 240) {
                break;
            }
            if (startX >= 0) {
                int startY = screenY;
                projectPoint(lineX, 0, 4480);
                int endX = screenX;
                int endY = screenY;
                graphics.drawLine(startX - 1, startY, endX - 1, endY);
                // Together with the line above, this draws each track line 3 pixels wide, at
                // offsets -1, 0 and +1.
                for (int pass = 0; pass < 2; pass++) {
                    shift++;
                    if (pass < 1) {
                        graphics.drawLine(startX + shift, startY, endX + shift, endY);
                    } else {
                        graphics.drawLine(startX + shift, startY, endX + shift, endY);
                    }
                }
            }
        }
        projectPoint(17920, 0, 6784);
        int leftX = screenX;
        int leftY = screenY;
        projectPoint(20481, 0, 6784);
        int rightX = screenX;
        int rightY = screenY;
        // The band between world x 17920 and 20481 is drawn only when it overlaps the
        // 240-pixel-wide screen. It is 10 white columns followed by 7 coloured ones.
        if (leftX <= 240 && rightX >= 0) {
            projectPoint(20481, 0, 6016);
            int nearRightX = screenX;
            int nearRightY = screenY;
            graphics.setColor(16777215);
            graphics.drawLine(nearRightX, nearRightY, rightX, rightY);
            for (int line = 1; line < 10; line++) {
                graphics.drawLine(nearRightX + line, nearRightY, rightX + line, rightY);
            }
            graphics.setColor(7540752);
            for (int line = 10; line < 17; line++) {
                graphics.drawLine(nearRightX + line, nearRightY, rightX + line, rightY);
            }
            graphics.drawLine(nearRightX + 16, nearRightY, rightX + 16, rightY);
            projectPoint(19968, 0, 6016);
            int nearMidX = screenX;
            int nearMidY = screenY;
            projectPoint(19968, 0, 6784);
            int farMidX = screenX;
            int farMidY = screenY;
            graphics.setColor(16777215);
            graphics.drawLine(nearMidX, nearMidY, farMidX, farMidY);
            projectPoint(17920, 0, 6016);
            int nearLeftX = screenX;
            int nearLeftY = screenY;
            graphics.setColor(16777215);
            graphics.drawLine(nearLeftX, nearLeftY, leftX, leftY);
        }
        drawDecorations();
        for (int tree = 0; tree < 7; tree++) {
            drawWorldSprite(treeX[tree], 0, 16384, 183);
        }
        for (int pole = 0; pole < 4; pole++) {
            projectPoint(pole * 7680 - 768, 0, 8448);
            drawPole(screenX, screenY, false);
        }
        if (phase == 4 && overlayVisible) {
            drawWorldSprite(20481, 0, 7680, 201);
        } else {
            drawWorldSprite(20481, 0, 7680, 200);
        }
        drawWorldSprite(512, 0, 7680, 199);
        drawWorldSprite(3072, 0, 7680, 199);
        drawWorldSprite(23040, 0, 7680, 199);
        drawWorldSprite(26880, 0, 7680, 199);
    }

    public static final void drawGame() {
        if (gameState == 14) {
            if (!resultsStarted) {
                resultsStarted = true;
            }
            // Progress is stateTime scaled so that 2000 ms reaches 255, then held there; 1000 ms
            // gives 128.
            drawDistanceRuler(rulerStart, rulerEnd, (stateTime << 8) / 2000 < 255 ? (stateTime << 8) / 2000 : 255);
            graphics.setColor(16777215);
            drawText(1024, jumpers[currentJumper].name, 120, 177, 33);
            if (stateTime > 2000) {
                drawMeters(scores[currentJumper], 0, true);
            } else {
                drawMeters(scores[currentJumper] - scoreRoll / 128, 0, true);
            }
            // After 3000 ms the results screen allows advancing. Clearing resultsStarted lets the
            // next results setup run again.
            if (stateTime > 3000) {
                advanceReady = true;
                resultsStarted = false;
            }
            return;
        }
        if (gameState < 4) {
            drawSky();
        }
        switch (phase) {
            case 0:
                {
                    // A blend of 16384 means fully at the end value. With this formula the pan
                    // reaches that point after 10000 ms, so 5000 ms gives 8192. This phase
                    // advances stateTime itself.
                    int blend = (stateTime << 14) / 10000;
                    cameraX = lerp(31232, positionX / 1000, blend);
                    cameraY = lerp(1280, 2560, blend);
                    cameraZ = 3200;
                    cameraFocus = lerp(3840, 7680, blend);
                    stateTime += frameTime;
                    break;
                }
            case 1:
                cameraX = positionX / 1000;
                cameraY = 2560;
                cameraZ = 3200;
                cameraFocus = 7680;
                break;
            case 2:
                {
                    int lead;
                    // positionX is kept in thousandths of a world unit, so 17920000 is world x
                    // 17920. There is no lead before that point and a lead of one third of the
                    // excess after it.
                    if (positionX < 17920000) {
                        lead = 0;
                    } else {
                        lead = (positionX - 17920000) / 3;
                    }
                    cameraX = (positionX + lead + (19968000 - ease(positionX - 19968000)) / 100) / 1000;
                    cameraY = 2560 - (19968 - ease(positionX / 1000 - 19968) >> 4);
                    cameraZ = 3200;
                    cameraFocus = 7680 - (19968 - ease(positionX / 1000 - 19968)) / 5;
                    break;
                }
            case 4:
                {
                    if (!overlayVisible && stateTime > 2000) {
                        overlayVisible = true;
                    }
                    if (!phaseStarted) {
                        stateTime = 0;
                        phaseStarted = true;
                    }
                    int blend;
                    // The camera move lasts 4000 ms and then holds at the end point.
                    if ((blend = stateTime * 16384 / 4000) > 16384) {
                        blend = 16384;
                    }
                    int spare = 0;
                    int liftY = lerp(2560, 1280, 24480);
                    int focusEnd = lerp(256, 512, 24480);
                    cameraX = lerp(20864, 21537, blend);
                    cameraY = lerp(1280, liftY, blend);
                    cameraZ = lerp(3200, 3072, blend);
                    cameraFocus = lerp(3712, focusEnd, blend);
                    // stateTime stops growing at 50000 ms, and the skier stops being moved by
                    // stepDistance at the same point.
                    if (stateTime < 50000) {
                        stateTime += frameTime;
                        positionX += stepDistance(stateTime);
                    }
                    break;
                }
            case 5:
                if (cameraFollow == 1) {
                    // The catch-up speed is taken from the camera gap only on the first follow
                    // frame. It then decays by cameraDamping / 256 each frame. frameTime must be
                    // non-zero.
                    cameraSpeed = (positionX - cameraX * 1000) / frameTime;
                }
                if (cameraFollow > 0 && cameraSpeed > 0) {
                    // Breaking here leaves cameraY, cameraZ and cameraFocus unchanged while the
                    // camera is still catching up.
                    cameraX += cameraSpeed * frameTime / 1000 * cameraDamping >> 8;
                    break;
                }
                cameraX = positionX / 1000;
                cameraY = 1280;
                cameraZ = 3200;
                cameraFocus = 3840;
                break;
            default:
                break;
        }
        if (phase == 6) {
            if (!resultsStarted) {
                profile = finishProfile;
                // Profiles store (x, y) pairs, so the point count is half the array length. The
                // swap happens once, guarded by resultsStarted.
                profileLength = profile.length / 2;
                resultsStarted = true;
            }
            // In gameState 4 this phase's timer is not advanced here.
            if (gameState != 4) {
                stateTime += frameTime;
            }
            drawDistanceRuler(rulerStart, rulerEnd, (stateTime << 8) / 2000 < 255 ? (stateTime << 8) / 2000 : 255);
            if (overlayEnabled) {
                drawOverlay();
            }
        } else if (phase == 3) {
            // The closeup profile is swapped in once. The branch below swaps the slope profile
            // back in when phase 4 or 5 follows.
            if (!closeupActive) {
                profile = closeupProfile;
                profileLength = profile.length / 2;
                closeupActive = true;
            }
            resetClip();
            drawSprite(3, 180, closeupProfile[16] + closeupProfile[14] >> 17, 3, 0);
            // Blinks with a 300 ms period, 150 ms on and 150 ms off.
            if ((stateTime / 150 & 1) == 0) {
                drawSprite(194, 120, 240, 33, 0);
            }
            drawCloseup();
        } else {
            if ((phase == 5 || phase == 4) && closeupActive) {
                profile = slopeProfile;
                profileLength = profile.length / 2;
                closeupActive = false;
            }
            drawHill();
            drawJumper();
            if (overlayVisible) {
                drawOverlay();
            }
        }
        if (gameState != 3 && phase != 6 && phase != 4) {
            if (phase == 1) {
                int fadeTime;
                if ((fadeTime = stateTime) > 1000) {
                    fadeTime = 1000;
                }
                // (char) -1 is 65535; over the first 1000 ms the value fades linearly to 0. At 500
                // ms, for example, it is 65535 - 32767 = 32768.
                drawMeters(0, (char) -1 - fadeTime * (char) -1 / 1000, true);
                return;
            }
            int spare = 0;
            int distance;
            // The distance runs with the skier until landingPoint and then freezes at that point.
            // It is never negative and is forced to 0 during the closeup.
            if (positionX / 1000 < landingPoint) {
                distance = positionX / 1000 - 20513;
            } else {
                distance = landingPoint - 20513;
            }
            if (distance < 0) {
                distance = 0;
            }
            if (phase == 3) {
                distance = 0;
            }
            // Same conversion as the ruler uses. A distance of 25600 world units shows as 4000.
            drawMeters(distance * 2 / 5 * 100 / 256, 0, true);
        }
    }

    public static final void loadHill() {
        loadResource(1);
        loadResource(6);
        // trackMarks is allocated here, so loadHill must run before resetJump clears it.
        jumperFrames = readInts(0, 1596, 100, null);
        trackMarks = new int[8];
        slopeProfile = readInts(0, 1012, 344, null);
        // Profile entries alternate x and y; profileX keeps only the x values.
        profileLength = slopeProfile.length / 2;
        profileX = new int[profileLength];
        for (int point = 0; point < profileLength; point++) {
            profileX[point] = slopeProfile[point << 1];
        }
        closeupProfile = readInts(0, 1356, 128, null);
        finishProfile = readInts(0, 1484, 112, null);
        treeX = new int[7];
        profileCount = profileLength;
        // Any real distance is below this starting value, so the first comparison always replaces
        // it.
        nearestDistance = 1000000000;
        rulerStart = 1829;
        rulerEnd = 1829;
        overlayVisible = false;
        initJumpers();
        initWind();
        for (int tree = 0; tree < 7; tree++) {
            // Tree positions are whole multiples of 256.
            treeX[tree] = nextRandom() % 160 << 8;
        }
        // All three profiles must be loaded before the shifts are applied to them.
        if (hillIndex == 1) {
            int[] shifts = readInts(0, 2040, 72, null);
            applyProfileShift(slopeProfile, shifts, 0, 3);
            applyProfileShift(closeupProfile, shifts, 3, 2);
            applyProfileShift(finishProfile, shifts, 5, 4);
        }
    }

    public static final void unloadHill() {
        setShadowOffset(0, 0);
        treeX = null;
        slopeProfile = null;
        profileX = null;
        closeupProfile = null;
        finishProfile = null;
        jumperFrames = null;
        trackMarks = null;
        freeResource(1);
        freeResource(6);
        releaseGraphics();
        releaseJumpers();
    }

    public static final void resetJump(boolean fullReset) {
        phase = 0;
        // Restores the slope profile in case a closeup or results profile was left active.
        profile = slopeProfile;
        profileLength = profile.length / 2;
        closeupActive = false;
        jumpLanded = false;
        jumpFailed = false;
        overlayEnabled = false;
        jumpStarted = false;
        perfectLanding = false;
        phaseStarted = false;
        overlayVisible = false;
        resultsStarted = false;
        nearestDistance = 1000000000;
        zoom = 256;
        advanceReady = true;
        // Restarts the results score roll-down (see drawDistanceRuler).
        scoreRoll = 1500;
        landingPoint = 64256;
        stateTime = 0;
        cameraFollow = 0;
        cameraSpeed = 0;
        animFrame = 0;
        landingTimer = 0;
        visibleSegment = 0;
        positionX = 0;
        landingStage = 0;
        for (int mark = 0; mark < 8; mark++) {
            trackMarks[mark] = 0;
        }
        resetWind();
        resetJumpers();
        resetControls();
    }

    // advances position, vertical speed and height by the elapsed milliseconds
    public static final void updatePhysics(int elapsed) {
        positionX += speedX * elapsed / 1000;
        // Speed is updated before height, so this step's height already uses the new speed. Each
        // product is truncated by the division by 1000; for example, speedX 900 over 1 ms moves
        // nothing.
        verticalSpeed += verticalAccel * elapsed / 1000;
        height += verticalSpeed * elapsed / 1000;
    }
}
