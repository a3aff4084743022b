import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.ToneControl;

public final class GameScreen extends GameCanvas implements Runnable
{
    public static int[] paletteColors;
    public static final byte[] PLTE_TAG = "PLTE".getBytes();
    public static final byte[] TRNS_TAG = "tRNS".getBytes();
    public static final byte[] IEND_TAG = "IEND".getBytes();
    public static short[][] shortTables;
    public static boolean imageLoaded = false;
    public static byte[] smallBuffer = new byte[4096];
    public static byte[] imageBuffer = new byte[16294];
    public static byte[] decodeBuffer = new byte[16294];
    public static int bufferOffset = 0;
    public static ToneControl[] toneControls;
    public static Font boldFont = Font.getFont(64, 1, 0);
    public static int randomSeed = 0;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int frameTime;
    public static int frameDelta;
    public static boolean soundOn;
    public static int[] clipBounds = new int[4];
    public static short[] shortBuffer;
    public static DataInputStream dataIn;
    public static int[] slotValues = new int[20];
    public static Graphics graphics;
    public static boolean vibrationOn = false;
    public static ByteArrayOutputStream byteOut;
    public static boolean keyRepeat;
    public static boolean gamePaused;
    public static boolean needsRepaint;
    public static int menuIndex;
    public static int menuOffset;
    public static String infoText;
    public static int infoTimer;
    public static int favoriteIndex;
    public static int soundVolume;
    public static int[] scores = new int[100];
    public static int level;
    public static int awardCount;
    public static int pendingState;
    public static boolean menuVisible;
    public static int frameDelta2;
    public static int gameMode2;
    public static int gameMode;
    public static int scanlines;
    public static Entry[] frames;
    public static int[] levelTargets;
    public static int bestRecord;
    public static int selectedOption;
    public static int levelTimer;
    public static int wind;
    public static boolean flagF;
    public static int cycleIndex;
    public static int roundIndex;
    public static String statusText;
    public static short[] sinTable;
    public static int[] colorPalette;
    public static int pointCount;
    public static boolean hillCliff;
    public static int phase;
    public static int previousPhase;
    public static int phaseTime;
    public static int speed;
    public static int progress;
    public static int lift;
    // angles are kept in 1/256 degree, 92160 is a full turn
    public static int angle;
    public static int targetAngle;
    public static int stepAccumulator;
    public static int spinAccel;
    public static int spinSpeed;
    public static int throwResult;
    public static int posX;
    public static int posY;
    public static int targetValue;
    public static int scrollDist;
    public static int offsetX;
    public static int offsetZ;
    public static int fadeLevel;
    public static int[] xPositions;
    public static int[] delays;
    public static int[] levelWidthArray;
    public static int power;
    public static int carStartTime;
    public static int acTimer;
    public static int afterTime;
    public static int baseSpeed;
    public static int menuState;
    public static int detailLevel;
    public static int cameraX;
    public static int cameraDepth;
    public static int camZ;
    public static int cameraAngle;
    public static int projXFixed;
    public static int projYFixed;
    public static int projX;
    public static int projY;
    public static int spawnThreshold;
    public static boolean flagV;
    public static int zoomLevel;
    public static int bonusPoints;

    public static final void drawScenery(int i)
    {
        int horizon = colorPalette[0] >> 16;
        int terrainY = colorPalette[(pointCount - 2) * 2] >> 16;
        int railY = colorPalette[(pointCount - 3) * 2] >> 16;
        fillGradientRect(0, 0, 240, horizon, 7852031, 9295615, 20);
        drawBackdrop();
        if (progress >= 5 && targetAngle > 2 && cycleIndex == 3)
            drawLanes(0, horizon, scanlines + 1, true);
        else
            drawLanes(0, horizon, scanlines + 1, false);

        for (int k7 = 0; k7 < 3; k7++)
        {
            if (cycleIndex == 2 && progress >= 5 || cycleIndex == 3)
            {
                scrollDist += frameDelta2 * 6;
                // scrollDist is held in 16383..50000 while it scales the scenery offsets by >>15.
                if (scrollDist > 50000)
                    scrollDist = 50000;
            } else
            if (gameMode2 == 3 && levelTimer > 3500 || gameMode2 != 3 && cycleIndex == 1 || cycleIndex == 2)
            {
                scrollDist -= frameDelta2;
                if (scrollDist < 16383)
                    scrollDist = 16383;
            }
            int randomX = randomSigned(k7 + baseSpeed, 2000, 7000) * scrollDist >> 15;
            int randomZ = (hashInt(k7 + 532) & 3) + 10000;
            projectPoint(randomX, 0, randomZ);
            drawSpriteWithAnchor(183, projXFixed >> 8, projYFixed >> 8, 33, 0);
        }

        int k9 = terrainY;
        drawSpriteWithAnchor(73, 120, k9, 40, 0);
        drawSpriteWithAnchor(73, 120, k9, 36, 4);
        drawSpriteWithAnchor(73, 120, k9, 24, 5);
        drawSpriteWithAnchor(73, 120, k9, 20, 2);
        if (camZ < levelWidthArray[pointCount - 3])
        {
            railY += 22;
            drawSpriteWithAnchor(86, 0, railY, 36, 4);
            drawSpriteWithAnchor(86, 240, railY, 40, 0);
            railY -= 22;
            for (int i3 = 0; i3 < 17; i3++)
            {
                drawSpriteWithAnchor(85, 0, railY, 36, 0);
                drawSpriteWithAnchor(85, 240, railY, 40, 0);
                railY -= 12;
            }

            drawSpriteWithAnchor(86, 0, railY, 36, 2);
            drawSpriteWithAnchor(86, 240, railY, 40, 5);
            graphics.setColor(8703104);
            graphics.fillRect(40, railY, 1, 204);
            graphics.fillRect(198, railY, 1, 204);
            graphics.setColor(227072);
            graphics.fillRect(41, railY, 1, 204);
            graphics.fillRect(199, railY, 1, 204);
            graphics.setColor(150016);
            graphics.fillRect(42, railY, 1, 204);
            graphics.fillRect(200, railY, 1, 204);
            return;
        }
    }

    public static final void drawVehicle(int i1)
    {
        int k = colorPalette[(pointCount - 2) * 2] >> 16;
        if (camZ > k)
            return;
        int carOffset = 0;
        int frame;
        int ropeX;
        int ropeY;
        if (gameMode2 == 3)
        {
            frame = 110;
            updateCameraAngle(0, 0);
            ropeX = posX;
            ropeY = posY;
            carOffset = 13;
        } else
        if (cycleIndex == 3)
        {
            if ((frame = 8 + (i1 - 1800) * 3 / 4 / 60) > 10)
                frame = 10;
            ropeX = lerp(posX, 120, levelTimer, 500);
            ropeY = lerp(posY, -320, levelTimer, 500);
        } else
        {
            updateCameraAngle(i1, previousPhase);
            ropeX = posX;
            ropeY = posY;
            // Picks one of 8 directional frames, each covering 45 degrees.
            frame = (absValue(i1) + 270) % 360 * 8 / 8 / 45 % 8;
            if (progress > 3 && cycleIndex != 4 && (frame = 8 + (i1 - 1800 - 270) * 3 / 4 / 60) > 10)
                frame = 10;
            carOffset = xPositions[frame];
        }

        int lean = offsetX * 240 >> 14;
        int carY = k + 0;
        int carX = 120 - lean - 27;
        int shiftX = 0;
        int shiftY = 0;
        if (gameMode2 == 3)
        {
            carX = 107;
            carY = k + 9;
        } else
        if (cycleIndex == 4)
        {
            if (speed < 600)
                phaseTime += 600 * frameDelta2 >> 8;
            else
                phaseTime += speed * frameDelta2 >> 8;
            int t;
            if (gameMode2 == 4)
                t = levelTimer - throwResult;
            else
                t = 2000 + levelTimer;
            if (t > 3000)
                t = 3000;
            carX = lerp(carX, carX - 480, t, 3000);
            carY = lerp(carY, carY + 320, t, 3000);
            ropeY = lerp(ropeY, ropeY + 640, t, 3000);
            ropeX = lerp(ropeX, ropeX - 480, t > 1000 ? 1000 : t, 1000);
            shiftX = lerp(0, -240, t > 1000 ? 1000 : t, 1000);
            shiftY = lerp(0, -640, t > 1000 ? 1000 : t, 1000);
        }

        // Behind-car case: rope and hook are drawn before the vehicle. The mirror block below
        // draws them after it.
        if (hillCliff && cycleIndex != 3)
        {
            drawSpriteWithAnchor(72, shiftX + ropeX, shiftY + ropeY, 3, 0);
            graphics.setColor(0);
            // The rope runs from 43 pixels above the car base to the hook.
            graphics.drawLine(shiftX + carX + carOffset, shiftY + carY - 43, shiftX + ropeX, shiftY + ropeY);
        }
        if (cycleIndex == 3)
        {
            drawSpriteWithAnchor(72, shiftX + ropeX, shiftY + ropeY, 3, 0);
            graphics.setColor(0);
            int tX = hashInt(frameTime >> 5) % 500 - 250;
            int tY = hashInt((frameTime + 1000 >> 5) + 100) % 500 - 250;
            drawBranch(0, shiftX + ropeX, shiftY + ropeY, 90 + hashInt(frameTime + 2341 >> 4) % 10 << 8, tX, tY, true);
        }
        if (gameMode2 == 3)
            drawSpriteWithAnchor(185, carX + 13 - 21, carY - 5, 6, 0);
        else
            drawSpriteWithAnchor(185, carX + 27 - 21, carY, 6, 0);
        drawSpriteWithAnchor(74 + frame, carX, carY, 36, 0);
        if (!hillCliff && cycleIndex != 3)
        {
            graphics.setColor(0);
            graphics.drawLine(shiftX + carX + carOffset, shiftY + carY - 43, shiftX + ropeX, shiftY + ropeY);
            drawSpriteWithAnchor(72, shiftX + ropeX, shiftY + ropeY, 3, 0);
        }
    }

    public static final void updateCameraAngle(int i1, int j1)
    {
        int i;
        if ((i = j1 * 240 / 200) < 0)
            i = 0;
        // sinTable is indexed in whole degrees 0..359, and every caller reduces with % 360.
        short j = sinTable[i * 90 / 462 % 360];
        offsetX = (sinTable[(absValue(i1) + 90) % 360] >> 9) * j * 45 >> 15;
        offsetZ = (sinTable[absValue(i1) % 360] >> 9) * j * 45 >> 15;
        offsetZ += levelWidthArray[pointCount - 2];

        // hillCliff is set when the swing puts the point beyond the base depth. drawVehicle then
        // draws rope and hook before the car, so they appear behind it.
        if (offsetZ > levelWidthArray[pointCount - 2])
            hillCliff = true;
        else
            hillCliff = false;
        projectPoint(offsetX, j1, offsetZ);
        posX = projX;
        posY = projY;
    }

    public static final int rankOf(int i)
    {
        if (i < 220)
            return 0;
        if (i < 260)
            return 1;
        if (i < 300)
            return 2;
        if (i < 345)
            return 3;
        return 4;
    }

    public static final void drawSlots()
    {
        // Stays true only when all five delays reach rank 4.
        boolean flag1 = true;
        for (int i = 0; i < 5; i++)
            if (rankOf(delays[i]) < 4)
                flag1 = false;

        for (int j = 0; j < 5; j++)
        {
            int k = angleForSegment(5 - j) + 360;
            // Markers sit on a circle of radius 120 centred at (120, 243).
            int j1 = ((sinTable[(k + 90) % 360] * 120) >> 15) + 120;
            int k1 = ((sinTable[k % 360] * 120) >> 15) + 243;
            drawSpriteWithAnchor(169, j1, k1, 3, 0);
            if (cycleIndex == 1 && levelTimer < 2000 && ((levelTimer >> 9) & 1) == 0)
                drawSpriteWithAnchor(194, j1, k1, 3, 0);
            if (!(j < progress
                    || delays[j] >= 0))
                continue;
            j1 = ((sinTable[(k + 90) % 360] * 120) >> 15) + 120;
            k1 = ((sinTable[k % 360] * 120) >> 15) + 243;
            drawSpriteWithAnchor(170 + rankOf(delays[j]), j1, k1, 3, 0);
            if (rankOf(delays[j]) == 4 && !flag1)
            {
                // fadeLevel records the last ring spawned, so each marker triggers a ring once.
                // Values 10+j mark the all-perfect pass and keep it apart from single-slot rings.
                if (j == progress && fadeLevel != j)
                {
                    spawnRing(j1, k1, 21);
                    fadeLevel = j;
                }
            } else
            if (flag1 && fadeLevel < 10 + j)
            {
                spawnRing(j1, k1, 21);
                fadeLevel = 10 + j;
            }
        }

        if (progress < 5)
        {
            int l = spinAccel + 360;
            int k2 = ((sinTable[(l + 90) % 360] * 120) >> 15) + 120;
            int l2 = ((sinTable[l % 360] * 120) >> 15) + 243;
            drawSpriteWithAnchor(168, k2, l2, 3, 0);
        }

        updateParticles();
    }

    public static final void computeScore()
    {
        int i = 0;
        for (int j = 0; j < 5; j++)
            i += (delays[j] * (j + 1));

        // Weights the five delays 1 to 5, then scales by 101/64. All delays at 300 give 4500, and
        // 100 + (4500*101>>6) = 7201.
        targetValue = 100 + ((i * 101) >> 6);
    }

    public static final int valueToLevel(int i)
    {
        int j = 0;
        // Piecewise linear: 4000..8200 maps to levels 0..200, and above that each 474 counts for
        // 50 levels. For example, 6100 gives 100 and 8200 gives 200.
        if (i < 8200)
            j = ((i - 4000) * 200) / 4200;
        else
            j = 200 + ((i - 8200) * 50) / 474;
        return j;
    }

    public static final int levelToValue(int i)
    {
        // Inverse of valueToLevel. A random fraction of one level step spreads the values inside
        // that level's band. For example, level 100 starts at 6100.
        if (i >= 200)
            return 8200 + ((i - 200) * 474 + nextRandom() % 474) / 50;
        else
            return 4000 + (i * 4200 + (nextRandom() % 4200)) / 200;
    }

    public static final void drawBranch(int depth, int x, int y, int branchAngle, int turn, int turnStep, boolean thin)
    {
        graphics.setColor(0);
        int length = 13;
        if (thin)
            length = 10;
        int dx = sinTable[((branchAngle >> 8) + 90) % 360] * length >> 14;
        int dy = sinTable[(branchAngle >> 8) % 360] * length >> 14;
        graphics.drawLine(x, y, x + dx, y + dy);
        int endX = x + dx;
        int endY = y + dy;
        // Depths 0 to 7 each draw one segment, so the path has 8 segments before the arrow head.
        // turn grows by turnStep per segment, so the bend tightens along the path.
        if (depth <= 6)
        {
            int nextTurn = turn + turnStep;
            // Java % keeps the dividend's sign. Adding 92160 and reducing again keeps the angle in
            // 0..92159.
            drawBranch(depth + 1, endX, endY, ((branchAngle + nextTurn) % 92160 + 92160) % 92160, nextTurn, turnStep, thin);
            return;
        }
        // arrow head at the end of the last segment
        int leftX = sinTable[((branchAngle >> 8) + 135) % 360] * 13 >> 14;
        int leftY = sinTable[((branchAngle >> 8) + 45) % 360] * 13 >> 14;
        int rightX = sinTable[((branchAngle >> 8) + 45) % 360] * 13 >> 14;
        int rightY = sinTable[((branchAngle >> 8) + 315) % 360] * 13 >> 14;
        graphics.drawLine(endX, endY, endX + leftX, endY + leftY);
        graphics.drawLine(endX, endY, endX + rightX, endY + rightY);
        graphics.drawLine(endX + leftX, endY + leftY, endX + rightX, endY + rightY);
        if (!thin)
        {
            graphics.drawLine(endX + leftX + 1, endY + leftY, endX + rightX + 1, endY + rightY);
            graphics.drawLine(endX + leftX, endY + leftY + 1, endX + rightX, endY + rightY + 1);
        }
    }

    public static final void loadLevel2()
    {
        loadSpriteSheet(3);
        allocHitTimes();
        initParticles();

        colorPalette = buildTrack(0, 428, 168, null);

        pointCount = colorPalette.length >> 1;
        xPositions = new int[pointCount];
        for (int i = 0; i < pointCount; i++)
            xPositions[i] = colorPalette[i << 1];
        spawnThreshold = pointCount;

        if (gameMode == 1)
        {
            replaceColor(colorPalette, 0xEA4343, 0xFF5252);
            replaceColor(colorPalette, 0xB53538, 0xD92141);
        }
    }

    public static final void unloadLevel()
    {
        unloadSprites(3);
        colorPalette = null;
        xPositions = null;
        releaseParticles();
        releaseHitTimes();
    }

    public static final void resetGame2(boolean flag1)
    {
        if (flag1)
            resetRound(0, true);
        phase = 5;
        previousPhase = 7;
        phaseTime = 0;
        speed = 0;
        progress = 0;
        lift = 0;
        angle = 92160;
        stepAccumulator = 0;
        // Starts the spin either way at random, -1 or +1.
        spinAccel = ((nextRandom() & 1) << 1) - 1;
        spinSpeed = 0;
        posX = 13056;
        hillCliff = false;
        resetState();
        posY = 0;
        targetValue = 0;
        // 53760 is where the intro camera pan in updateTargetView begins.
        cameraX = 53760;
        cameraDepth = 4000;
        camZ = 6000;
        cameraAngle = 5000;
        clearParticles();
    }

    public static final void handleInput3(int stateKeys)
    {
        switch (phase)
        {
            case 5:
            {
                // These key codes match those that updateSteering reads as left and right.
                boolean left = isKeyPressed(stateKeys, 131092);
                boolean right = isKeyPressed(stateKeys, 131094);
                if (left || right)
                {
                    registerHit(phaseTime, left, right);
                    if (carStartTime < 0)
                        carStartTime = phaseTime;
                    // 3072000 is the power cap of 3000*1024. Flakes appear only at full power.
                    if (power == 3072000)
                    {
                        projectPoint(progress / 1000, 0, 12800);
                        int height = terrainHeightAt(posX >> 8);
                        spawnFlakes(projX, projY - height + 4, 6);
                    }
                }
                return;
            }

            case 7:
                if (isKeyPressed(stateKeys, 196608 | 17))
                {
                    // Previews the result without ending the round. Only a result over 8500 sets
                    // hillCliff here.
                    if (computeBonus(false) > 8500)
                        hillCliff = true;
                    phaseTime = 0;
                    phase = 9;
                    playSoundEffect(19, 128, 1);
                }
                return;

            case 10:
                onSpinRelease(stateKeys);
                break;

            default:
                break;
        }
    }

    public static final void updateGame()
    {
        phaseTime += frameDelta2;
        if (gameMode2 == 14)
        {
            if (flagF)
            {
                // Fills the targets for the remaining rounds up to the sixth. Play then restarts
                // at favoriteIndex.
                for (int i = favoriteIndex; i < 6; i++)
                {
                    roundIndex = i;
                    int target = scoreForLevel(frames[roundIndex].level + nextRandom() % 20);
                    levelTargets[i] = target;
                    queueScore(target, targetLevel(target));
                }
                roundIndex = favoriteIndex;
                startRound(levelTargets[roundIndex]);
                flagF = false;
                angle = 78912 + nextRandom() % 6784;
                // Mirrors angle about a full turn. An angle 3000 short of 92160 gives a target
                // 3000 past it.
                targetAngle = 92160 + (92160 - angle);
            }
            updateRoundTimer();
            if (flagV)
            {
                statusText = formatNumber(levelTargets[roundIndex], false);
                if (++roundIndex == 6)
                {
                    setState(13);
                    return;
                }
                startRound(levelTargets[roundIndex]);
                angle = 78912 + nextRandom() % 6784;
                targetAngle = 92160 + (92160 - angle);
            }
            return;
        }
        if (gameMode2 != 3)
        {
            switch (phase)
            {
                case 5:
                case 6:
                case 7:
                    updateSteering();
                    break;
                case 8:
                    break;
                case 9:
                    if (phaseTime >= 750)
                    {
                        computeBonus(true);
                        updateTargetView();
                        return;
                    }
                    updateDistance();
                    updateTargetView();
                    return;

                case 10:
                    updateRoundTimer();
                    if (flagV)
                    {
                        updateStatusText();
                        setState(5);
                    }
                    updateTargetView();
                    return;

                default:
                    updateTargetView();
                    return;
            }
            updateDistance();
            if (phase == 8 && gameMode2 == 4 && phaseTime >= scrollDist + 2000)
                setState(5);
        }
        updateTargetView();
    }

    public static final void updateDistance()
    {
        int i = 0;
        if (carStartTime >= 0 && phase != 8)
        {
            if (phase == 5)
            {
                if (acTimer > 0)
                {
                    acTimer -= frameDelta;
                    if (acTimer <= 0)
                        afterTime = phaseTime;
                }
                if (acTimer <= 0 && phaseTime > afterTime)
                    if (phaseTime - frameDelta2 >= afterTime)
                        i = (1280 * 1000 * frameDelta2) / 1000;
                    else
                        i = (1280 * 1000 * (phaseTime - afterTime)) / 1000;
            } else
            if (phase == 7 && (angle <= 75520 || angle >= 89088))
                i = (1280 * 1000 * frameDelta2) / 1000;
            // Power never drops below 1000*1024. The step i is cut so that floor is landed on
            // exactly.
            if (power - i < 1000 * 1024)
                i = power - 1000 * 1024;
            // Speed uses the midpoint of power before and after this frame's drop. Example: power
            // 3072000 and frameDelta2 50 give i = 64000, so speed = 3040000*50/500 = 304000.
            int k = ((power - (i >> 1)) * frameDelta2 / 500);
            power -= i;
            speed = k;
            if (phase != 9 && phase != 8)
            {
                progress += speed;
            } else
            {
                int j;
                // During the jump and landing, the speed added tapers linearly to zero at
                // phaseTime 750.
                if ((j = speed * (750 - phaseTime) / 750) < 0)
                    j = 0;
                progress += j;
            }

            // Reaching 1280*1000*40 progress ends the run in phase 8. Phase 5 switches to 6 at
            // half that, 25600000.
            if (progress >= (1280 * 1000 * 40))
            {
                // After a jump, phaseTime keeps running, so scrollDist records the flight time.
                // updateGame waits that long plus 2000 in mode 4.
                if (phase != 9)
                    phaseTime = 0;
                previousPhase = phase;
                phase = 8;
                hillCliff = false;
                clearHistory();
                updateStatusText();
                scrollDist = phaseTime;
                playSoundEffect(26, 120, 1);
                showGameOver(300);
            }
        }

        if (phase == 5 && progress >= 25600000)
        {
            phase = 6;
            phaseTime = 0;
            playSoundEffect(25, 120, 1);
            clearHistory();
        } else
        if (phase == 6 && phaseTime >= 1500)
            phase = 7;
        if (phase != 9 && phase != 8)
        {
            posX += speed / 2000;
            // posX wraps in steps of 2048, so it stays below 13824.
            while (posX >= 13824)
                posX -= 2048;
        } else
        if (phase == 9)
        {
            // Shift binds last, so this is (54 + phaseTime*4/750) << 8. phaseTime stays under 750
            // here, so the sinTable index below stays under 180, giving one half-sine arc of lift.
            posX = 54 + phaseTime * 4 / 750 << 8;
            lift = sinTable[phaseTime * 180 / 750] >> 5;
        }
        if (phase == 8)
        {
            if (previousPhase == 9)
            {
                lift -= frameDelta2;
                if (lift < 0)
                    lift = 0;
                if (phaseTime < 750)
                {
                    int l;
                    if ((l = (speed * (750 - phaseTime) / 750) >> 8) < 0)
                        l = 0;
                    progress += l;
                    posX = 54 + phaseTime * 4 / 750 << 8;
                } else
                {
                    posX = 47104;
                }
                return;
            }
            progress += speed;
            posX += speed / 1000;
            while (posX >= 13824)
                posX -= 2048;
            return;
        }
    }

    public static final void updateSteering()
    {
        if (phase == 5)
        {
            angle = 92160;
            return;
        }
        if (phase == 6)
        {
            // Sweeps angle down by 8320 over 1500, from 92160 to 83840. That is the point
            // computeBonus scores as ideal.
            angle = 92160 - (phaseTime * 8320) / 1500;
            return;
        }
            boolean left = isKeyHeld(0x20014) || isKeyHeld(0x20018);
            boolean right = isKeyHeld(0x20016) || isKeyHeld(0x2001a);
            int i;
            if (left)
            {
                i = -2560;
                if (spinAccel > 0)
                    spinAccel = 0;
            } else
            if (right)
            {
                i = 2560;
                if (spinAccel < 0)
                    spinAccel = 0;
            } else
            {
                i = spinAccel >= 0 ? 2560 : -2560;
            }
            stepAccumulator += frameDelta2;
            // Runs one physics step per 25 units of frameDelta2. The leftover, zero or negative,
            // carries into the next frame, so the step rate stays the same at any frame rate.
            for(; stepAccumulator > 0; stepAccumulator -= 25)
            {
                angle += spinSpeed >> 8;
                spinSpeed += spinAccel;
                spinAccel += i;
                // Damps spinAccel by 980/1024 each step, so it decays when no key pushes it.
                spinAccel = (spinAccel * 980) >> 10;
            }

        // Angle is held between 75520 and 89088. Hitting either bound stops the spin.
        if (angle > 89088)
        {
            angle = 89088;
            spinSpeed = 0;
        }else
        if (angle < 75520)
        {
            angle = 75520;
            spinSpeed = 0;
        }

        if (spinSpeed > 0x10000)
            spinSpeed = 0x10000;
        else
        if (spinSpeed < 0xffff0000)
            spinSpeed = 0xffff0000;
        if (spinAccel > 0xe00)
        {
            spinAccel = 0xe00;
            return;
        }
        if (spinAccel < -0xe00)
            spinAccel = -0xe00;
    }

    public static final void updateTargetView()
    {
        if (gameMode2 == 3)
        {
            cameraDepth = 1000;
            cameraAngle = 0;
            if (phaseTime >= 10500)
            {
                cameraX = progress / 1000 + (1536 - (posY >> 1));
                cameraDepth = 4000;
                cameraAngle = 5000;
            } else
            if (phaseTime >= 500)
            {
                int i = (phaseTime - 500 << 14) / 5000 - 16384;
                // With i running from -16384 to 16384 over phaseTime 500..10500, the bracket is
                // the cubic 1.5i - 0.5i³ in 1<<14 fixed point. It eases from -1 to 1 with zero
                // slope at both ends, so cameraX glides from 53760 to the offset used once
                // phaseTime reaches 10500.
                cameraX = (53760 - (1536 - (posY >> 1)) >> 1) - (((24576 * i >> 14)
                        - (8192 * ((i * i >> 14) * i >> 14) >> 14)) * (53760 - (1536 - (posY >> 1)) >> 1) >> 14);
                if (phaseTime > 5500)
                {
                    // Between 5500 and 10500, depth ramps 1000 to 4000 and angle ramps 0 to 5000.
                    // Both then match the values the 10500 branch sets.
                    cameraDepth = 1000 + 3000 * (phaseTime - 500 - 5000) / 5000;
                    cameraAngle = 5000 * (phaseTime - 500 - 5000) / 5000;
                }
                cameraX += 1536 - (posY >> 1);
            }
            return;
        }
        if (phase != 8)
        {
            targetValue = power / 1000;
            if (posY < targetValue)
            {
                if ((posY += frameDelta2) > targetValue)
                    posY = targetValue;
            } else
            if ((posY -= frameDelta2) < targetValue)
            {
                posY = targetValue;
            }
            cameraX = progress / 1000 + (1536 - (posY >> 1));
            cameraDepth = 4000;
            cameraAngle = 5000;
            switch (phase)
            {
                case 6:
                    cameraX += (1536 - (1536 - (posY >> 1))) * phaseTime / 1500;
                    return;

                case 7:
                case 8:
                case 9:
                    cameraX = cameraX + 1536 - (1536 - (posY >> 1));
                    break;

                default:
                    break;
            }
        }
    }

    public static final int computeBonus(boolean flag1)
    {
        // Worked case: full power, angle 83840 and progress 51200000 give 3250 + 7000 - 0 - 0 -
        // 250 = 10000.
        int i = 3250;
        // Power term. The cap of 3072000 gives 3072*7000/3072 = 7000.
        i += ((power / 1000) * 7000) / (1024 * 3);
        int j = 92160 - angle - 8320;
        j = j < 0 ? -j : j;
        j = (8320 - j);
        // Angle penalty. j is 8320 minus the distance from 83840, so the term is zero when angle
        // is exactly 83840. 270400 equals 8320*8320>>8. At the full 8320 distance the penalty is
        // 270400*530>>16 = 2186.
        i -= (270400 - ((j * j) >> 8)) * 530 >> 16;
        int k = (1024 * 50) - progress / 1000;
        // Distance shortfall against 51200000 progress. At 25600000 progress, k = 25600, which
        // costs 25600*290>>11 = 3625.
        i -= (k *= 290) >> 11;
        // Results below 2500 become 2500 plus a random part before the final -250.
        if (i < 2500)
            i = 2500 + nextRandom() % 750;
        i -= 250;
        throwResult = i;
        // Only the committing call resets the round with this result and moves on to phase 10.
        if (flag1)
        {
            resetRound(i, true);
            targetAngle = 92160 + (92160 - angle);
            phase = 10;
            clearParticles();
        }
        return i;
    }

}
