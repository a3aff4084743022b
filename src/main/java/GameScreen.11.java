import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {

    public static final void updateStatusText() {
        if (elapsedTime == 8) {
            statusText = null;
            queueScore(0, 0);
        } else {
            // Splits cooldown into whole and two-digit parts: 1234 fills the first placeholder
            // with 12 and the second with 34.
            statusText = formatText(labels[54], new StringBuffer().append(cooldown / 100).toString(), 1);
            statusText = formatText(statusText, new StringBuffer().append(zeroPad(cooldown % 100, 2)).toString(), 2);
            queueScore(cooldown, levelForScore(cooldown));
        }
    }

    public static final void paintFrame() {
        if (gameMode2 == 3) {
            updateGame();
            drawBackground();
            drawCharacter();
        } else if (gameMode2 == 14) {
            drawFrame();
            graphics.setColor(0xffffff);
            drawString(1024, frames[currentLevel].sprite, 120, 160, 33);
        } else if (gameMode2 >= 4 && gameMode2 <= 6) {
            if (elapsedTime == 10) {
                drawFrame();
                return;
            }
            if (gameMode2 == 5 && elapsedTime == 8) {
                updateGame();
            }
            drawBackground();
            drawCharacter();
            int i = 0;
            if (elapsedTime == 5 && elapsedMs < 30000) {
                // 0x10000 falls linearly to 0 over the first second, e.g. 250 ms gives 49152. The
                // 30000 bound keeps elapsedMs << 16 inside int range: 30000 << 16 is
                // 1,966,080,000, while 32768 << 16 would overflow.
                i = 0x10000 - (elapsedMs << 16) / 1000;
                if (i < 0) {
                    i = 0;
                }
            }
            drawHealthBar(0, i, true);
            if (elapsedTime == 8) {
                drawPanel();
            }
        }
    }

    public static final void drawBackground() {
        projectPoints(xPositions, colorPalette);
        if (gameMode == 1) {
            fillGradientRect(0, (colorPalette[0] >> 16) - 320, 240, 320, 0x62c, 0x4a0071, 20);
        } else {
            fillGradientRect(0, (colorPalette[0] >> 16) - 320, 240, 320, 0x1c93, 0x3bcaff, 20);
        }
        drawBackdrop();
        projectPoint(0, 0, 0x5c00);
        drawLanes(cameraY >> 10, (colorPalette[0] >> 16) + 1, cameraDepth + 1, aiEnabled);

        // three points along the right edge, filled as two bands out to the screen border
        projectPoint(51200, 0, 21504);
        int x1 = screenX;
        int y1 = screenY;
        projectPoint(51200, 0, 12288);
        int x2 = screenX;
        int y2 = screenY;
        projectPoint(51200, 0, 7680);
        int x3 = screenX;
        int y3 = screenY;
        graphics.setColor(gameMode == 1 ? 0x70d750 : 0x87d500);
        // The branch follows which way the edge leans, so each triangle fills between the edge and
        // a vertical, and the rectangle carries the band to x = 240.
        if (x1 < x2) {
            // DirectGraphics takes ARGB. Since & binds before |, this keeps the current RGB and
            // forces full alpha.
            DirectUtils.getDirectGraphics(graphics).fillTriangle(x2, y1, x1, y1, x2, y2, 0xff000000 | graphics.getColor() & 0xffffff);
            graphics.fillRect(x2, y1, 240 - x2, y2 - y1);
            graphics.setColor(gameMode == 1 ? 0x4fb72f : 0x69a900);
            DirectUtils.getDirectGraphics(graphics).fillTriangle(x3, y2, x2, y2, x3, y3, 0xff000000 | graphics.getColor() & 0xffffff);
            graphics.fillRect(x3, y2, 240 - x3, y3 - y2);
        } else {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(x1, y2, x2, y2, x1, y1, 0xff000000 | graphics.getColor() & 0xffffff);
            graphics.fillRect(x1, y1, 240 - x1, y2 - y1);
            graphics.setColor(gameMode == 1 ? 0x4fb72f : 0x69a900);
            DirectUtils.getDirectGraphics(graphics).fillTriangle(x2, y3, x3, y3, x2, y2, 0xff000000 | graphics.getColor() & 0xffffff);
            graphics.fillRect(x2, y2, 240 - x2, y3 - y2);
        }
        // Offsets -1 to 1 make these lines three pixels wide.
        for (int offset = -1; offset < 2; offset++) {
            graphics.setColor(0xffffff);
            graphics.drawLine(x1 + offset, y1, x2 + offset, y2);
            graphics.setColor(0xc6cad6);
            graphics.drawLine(x2 + offset, y2, x3 + offset, y3);
        }

        graphics.setColor(0xffffff);
        for (int j1 = 1; j1 < 4; j1++) {
            projectPoint(51200 - j1 * 2560, 0, 13344);
            int lineX1 = screenX;
            int lineY1 = screenY;
            projectPoint(51200 - j1 * 2560, 0, 12560);
            int lineX2 = screenX;
            int lineY2 = screenY;
            graphics.drawLine(lineX1, lineY1, lineX2, lineY2);
        }
        projectPoint(25600, 0, 14112);
        int markX1 = screenX;
        int markY1 = screenY;
        projectPoint(25600, 0, 11792);
        int markX2 = screenX;
        int markY2 = screenY;
        for (int offset = -1; offset < 2; offset++) {
            graphics.drawLine(markX1 + offset, markY1, markX2 + offset, markY2);
        }

        drawGround();
    }

    public static final void drawGround() {
        for (int j = 0; j < 12; j++) {
            // Each of the 12 sprites drifts at (4j + 40) / 64 per time unit from a hashed start
            // and wraps every 76,800. For a non-negative sum, x stays between 0xfa00 - 76799 and
            // 0xfa00. E.g. j = 0 at currentTime 6400 has moved 4000.
            projectPoint(0xfa00 - (hashInt(j + 100) + (((j << 2) + 40) * currentTime >> 6)) % 76800, 0, 21760);
            int frameOffset = 0;
            // (j * 69 + currentTime) >> 8 & 1 flips every 256 time units with a per-sprite offset,
            // so sprites 178 and 179 alternate out of step.
            if ((j * 69 + currentTime >> 8 & 1) == 0) {
                frameOffset = 1;
            }
            int sprite = 179 - frameOffset;
            drawSpriteWithAnchor(sprite, screenX, screenY, 33, 0);
        }

        projectPoint(43520, 0, 18944);
        drawSpriteWithAnchor(71, screenX, screenY, 33, 0);

        for (int k = 0; k < 4; k++) {
            // The shift applies to the whole sum. k = 0 to 3 lays out a 2x2 grid: x is 40 or 54,
            // and z gains 768 for k 0 and 1.
            projectPoint(40 + (k & 1) * 14 << 8, 0, 14848 + ((3 - k >> 1) * 3 << 8));
            drawSpriteWithAnchor(69, screenX, screenY, 33, 0);
        }

        for (int l = 0; l < 2; l++) {
            projectPoint(10 + l * 14 << 8, 0, 15872);
            drawSpriteWithAnchor(199, screenX, screenY, 33, 0);
            projectPoint(70 + l * 14 << 8, 0, 15872);
            drawSpriteWithAnchor(199, screenX, screenY, 33, 0);
            projectPoint(51200 - (l * 14 << 8), 0, 15872);
            drawSpriteWithAnchor(199, screenX, screenY, 40, 0);
        }

        projectPoint(50432, 0, 15872);
        if (elapsedTime == 8 && angle >= 1600) {
            drawSpriteWithAnchor(201, screenX, screenY + 5, 33, 0);
        } else {
            drawSpriteWithAnchor(200, screenX, screenY + 5, 33, 0);
        }

        for (int i1 = 1; i1 < 10; i1++) {
            projectPoint(51200 - 5120 * i1, 0, 13952);
            drawSpriteWithAnchor(196, screenX, screenY, 33, 0);
            projectPoint(51200 - 5120 * i1, 0, 11648);
            drawSpriteWithAnchor(197, screenX, screenY, 33, 0);
        }

        projectPoint(11008, 0, 10752);
        drawSpriteWithAnchor(70, screenX, screenY, 33, 0);
        projectPoint(11136, 0, 10496);
        drawSpriteWithAnchor(70, screenX, screenY, 33, 0);
        projectPoint(10240, 0, 10240);
        drawSpriteWithAnchor(198, screenX, screenY, 33, 0);
        for (int j2 = 1; j2 < 6; j2++) {
            projectPoint(51200 - j2 * 6400, 0, 10240);
            drawCounterBox(screenX, screenY, true);
        }
    }

    public static final void drawCharacter() {
        boolean flag = false;
        if (activeCount == 0) {
            flag = true;
        }
        // 47104 is 184 << 8, and cameraHeight >> 8 is used as a sprite index, so this is the
        // sprite the flag case draws.
        if (elapsedTime == 8 && cameraHeight == 47104) {
            flag = true;
        }
        projectPoint(clock / 1000, 0, 12800);
        int baseY = screenY;
        drawSpriteWithAnchor(185, screenX, baseY, 3, 0);
        projectPoint(clock / 1000, angle2, 12800);
        int x = screenX;
        int y = screenY;
        if (flag) {
            drawSpriteWithAnchor(184, x, y + 4, 33, 0);
        } else {
            drawSpriteWithAnchor(cameraHeight >> 8, x, y, 33, 0);
        }
        int spriteHeight = getImageHeight(cameraHeight >> 8);
        int spriteHeight2 = getImageHeight(cameraHeight >> 8);
        if (elapsedTime == 9 || elapsedTime == 8 && actionPending == 9) {
            // moves outward along the current direction as time passes
            int distance = angle * 320 / 750;
            drawStripe(59,
                    x - (spriteHeight >> 2) - (spriteHeight >> 3) + (distance * sinTable[((velocity >> 8) + 90) % 360] >> 12),
                    y - (spriteHeight2 >> 1) - (spriteHeight2 >> 2) + (spriteHeight2 >> 4) + (distance * -sinTable[((velocity >> 8) + 180) % 360] >> 12),
                    velocity >> 8, 0);
        } else {
            int bob = 0;
            if (elapsedTime == 5) {
                // Same table use: cameraHeight * 360 / 8 >> 8 is the angle, shifted a quarter
                // turn.
                bob = sinTable[((cameraHeight * 360 / 8 >> 8) + 90) % 360] * 362 >> 23;
                bob += 0;
            }
            int rotation = velocity >> 8;
            if (flag) {
                rotation = 502;
                x += 31;
                bob += 18;
            }
            drawStripe(59, x - (spriteHeight >> 2) - (spriteHeight >> 3), y - (spriteHeight2 >> 1) - (spriteHeight2 >> 2) + (spriteHeight2 >> 4) + (spriteHeight2 >> 5) + bob, rotation, 0);
            if (elapsedTime == 6 && angle % 2000 < 1000) {
                drawSpriteWithAnchor(67, x + (41 * sinTable[20] >> 15), y - 78 + (41 * -sinTable[100] >> 14) + 7, 24, 0);
                drawSpriteWithAnchor(68, x + (41 * sinTable[80] >> 14), y - 78 + (41 * -sinTable[170] >> 14) + 15 + 7, 20, 0);
            }
            if (elapsedTime == 7 && clock >= 43520) {
                if (angle % 500 < 250) {
                    drawSpriteWithAnchor(194, 120, 160, 3, 0);
                }
            }
        }
        if (elapsedTime != 5 && elapsedTime != 8) {
            int gauge;
            // |83840 - velocity| * 6 >> 13, capped at 4, picks sprite 62 to 66; velocity 80000
            // gives 23040 >> 13 = 2.
            if ((gauge = absValue(83840 - velocity) * 6 >> 13) > 4) {
                gauge = 4;
            }
            drawSpriteWithAnchor(62 + gauge, x + (41 * sinTable[57] >> 14), baseY - 78 + (41 * -sinTable[147] >> 14) + 7, 17, 0);
        }
        if (gameMode2 == 4 && elapsedTime == 5 && (startTime >= 0 || elapsedMs <= 5000 || !paused)) {
            drawHitFlashes(angle, 200);
        }

        // red frame around the screen
        if (elapsedTime == 7 && (velocity <= 75520 || velocity >= 89088)) {
            graphics.setColor(0xff4a4a);
            graphics.fillRect(0, 0, 240, 5);
            graphics.fillRect(0, 315, 240, 5);
            graphics.fillRect(0, 0, 5, 320);
            graphics.fillRect(235, 0, 5, 320);
            showPopup(100);
        }
    }

    public static final int levelForScore(int score)
    {
        // Clamped at 0. Score 10000 gives 1,250,000 / 2424 = 515, and minus 257 that is 258.
        int lev = 125 * score / 2424 - 257;
        if(lev < 0)
            lev = 0;
        return lev;
    }

    public static final int scoreForLevel(int level)
    {
        // nextRandom() % 2424 is added before dividing by 125, so the scores for one level vary.
        return ((level + 259) * 2424 + nextRandom() % 2424) / 125;
    }

    public static final void initGame()
    {
        loadSpriteSheet(5);
        loadSpriteSheet(6);
        resetPhase(0);
        courseReady = true;
        if(gameMode == 3)
            velocity = 0;
        else
            velocity = 6 - playerCount;
        colorPalette = buildCourse(0, 596, 416, null);
        // colorPalette holds pairs; defaultOrder takes the first value of each pair.
        pointCount = colorPalette.length / 2;
        defaultOrder = new int[pointCount];
        for(int i = 0; i < pointCount; i++)
            defaultOrder[i] = colorPalette[i << 1];

        pointLimit = pointCount;
        elapsedTime = 0;
        currentValues = new int[6];
        delays = new int[6];
        // With keepProgress set, curveKeys and checkpoints keep their contents, so they must
        // already exist from an earlier initGame.
        if(!keepProgress)
        {
            curveKeys = new int[30];
            checkpoints = new int[12];
            for(int j = 29; j >= 0; j--)
                curveKeys[j] = 0;

            for(int k = 11; k >= 0; k--)
                checkpoints[k] = 0;

        }
        courseTable = new int[30];
        milestones = new int[11];
        initParticles();
        allocHitTimes();
        resetStocks();
        if(gameMode == 1)
            resetPalette();
        aiEnabled = false;
        cameraTilt = 0;
    }

    public static final void freeGame()
    {
        // Drops everything initGame allocated; startRound, updateRound and paintPlay need initGame
        // to run again first.
        unloadSprites(5);
        unloadSprites(6);
        resetStatus(0);
        colorPalette = null;
        defaultOrder = null;
        countdownStarted = false;
        currentValues = null;
        delays = null;
        curveKeys = null;
        courseTable = null;
        checkpoints = null;
        milestones = null;
        releaseParticles();
        releaseHitTimes();
    }

    public static final void startRound(boolean flag)
    {
        // activeCount indexes currentValues and delays, which hold 6 entries, so velocity +
        // currentLevel must stay below 6. The loop below reads checkpoints at 2 * j + 1, up to
        // index 11.
        activeCount = velocity + currentLevel;
        resetRound();
        for(int i = 0; i < 11; i++)
            milestones[i] = -1;

        aiEnabled = false;
        anchor = 0;
        cameraHeight = -1;
        cameraTilt = 0;
        // set a bit for every slot whose entry is empty
        for(int j = velocity; j < velocity + currentLevel; j++)
            if(checkpoints[2 * j + 1] == 0)
                cameraTilt |= 1 << j;

    }

    public static final void resetRound()
    {
        elapsedTime = 0;
        cooldown = 0;
        cycleIndex = 2;
        for(int i = 0; i < 6; i++)
        {
            currentValues[i] = 0;
            // This is the lane's delay after 2000 ms before paintPlay switches it to sprite 104 or
            // 106.
            delays[i] = 100 + nextRandom() % 400;
        }

        // The start signal fires at 4000 + bottomY ms, so its timing differs each round.
        bottomY = nextRandom() % 1000;
        countdownStarted = false;
        acceleration = 512;
        finalValue = 0;
        clock = 0;
        angle2 = -1;
        clearParticles();
        resetState();
    }

    public static final void updateRound()
    {
        // wait until the start delay has run out
        if(clock >= 0)
        {
            clock -= frameDelta2;
        } else
        {
            elapsedTime += frameDelta2;
            if(!countdownStarted)
            {
                // The first counted frame restarts at 0, dropping the delta just added.
                elapsedTime = 0;
                camDistance = 2192;
                // (playerCount - 1 - currentLevel) << 8, the same depth step paintPlay uses for
                // the starter.
                camZ = 3428 + (playerCount - 1 - currentLevel << 8);
                camAngle = 13840;
                countdownStarted = true;
            }
            switch(cycleIndex)
            {
            case 2:
                camX = 0;
                if(elapsedTime > 4000 + bottomY)
                {
                    // Restarting at 150 lines up with paintPlay, whose flash timer in this phase
                    // is elapsedTime - 150 and so starts at 0.
                    elapsedTime = 150;
                    cycleIndex = 4;
                    playSoundEffect(10, 128, 1);
                    showPopup(300);
                    camX = 256;
                } else
                if(elapsedTime < 2000)
                {
                    if(cooldown == 0)
                    {
                        playSoundEffect(9, 128, 1);
                        cooldown = 1;
                    }
                    // Eases camX from -256 at 0 ms to 0 at 512 ms as (512 - t)^2 * 256 / 0x40000,
                    // e.g. t = 256 gives -64.
                    if(elapsedTime < 512)
                        camX = -((512 - elapsedTime) * (512 - elapsedTime) * 256) / 0x40000;
                    else
                        camX = 0;
                } else
                {
                    if(cooldown == 1)
                    {
                        playSoundEffect(9, 128, 1);
                        cooldown = 2;
                    }
                    // Mirror ease, from 0 at 2000 ms up to 256 at 2512 ms.
                    if(elapsedTime < 2512)
                    {
                        camX = 512 - (elapsedTime - 2000);
                        camX = 256 - (camX * camX * 256) / 0x40000;
                    } else
                    {
                        camX = 256;
                    }
                }
                break;

            case 4:
            {
                if(startTime < 0 && elapsedTime > 5000)
                {
                    budget = 1024000;
                    startTime = elapsedTime;
                }
                int step = drainEnergy(elapsedTime);
                currentValues[activeCount] += step;
                // Milestone i takes the first time the player's value exceeds i * 2,560,000, and
                // an existing time is never overwritten. The loop stops at the first threshold not
                // yet passed, and the 11 entries span 0 to the finish value 25,600,000.
                for(int i = 0; i < 11 && currentValues[activeCount] > i * 2560000; i++)
                    if(milestones[i] < 0)
                        milestones[i] = elapsedTime;

                updatePrices();
                // Lanes with their cameraTilt bit set don't count toward the lead value.
                for(int i = 0; i <= activeCount; i++)
                    if((cameraTilt & 1 << i) == 0 && currentValues[i] / 1000 > acceleration)
                        acceleration = currentValues[i] / 1000;

                // acceleration is in thousandths of a lane value; 25600 is the finish 25,600,000 /
                // 1000.
                if(acceleration * 1000 > 25600000)
                    acceleration = 25600;
                if(elapsedTime < 512)
                    camX = 512 - (512 - elapsedTime) * (512 - elapsedTime) * 256 / 0x40000 + currentValues[activeCount] / 1000;
                else
                if(startTime < 0)
                {
                    camX = 512;
                } else
                {
                    // The 512 lead shrinks as t * t / 8192 and reaches 0 exactly at 2048 ms (2048
                    // * 2048 / 8192 = 512), joining the branch above with no jump. rampStart is at
                    // least 512, so this never overlaps the opening ease.
                    int rampStart = startTime <= 512 ? 512 : startTime;
                    if(elapsedTime > rampStart + 2048)
                        camX = currentValues[activeCount] / 1000;
                    else
                        camX = currentValues[activeCount] / 1000 + 512 - (elapsedTime - rampStart) * (elapsedTime - rampStart) / 8192;
                }
                if(currentValues[activeCount] > 25600000)
                {
                    // time at which the finish value was crossed within this frame
                    actionPending = elapsedTime - (frameDelta2 * (currentValues[activeCount] - 25600000)) / step;
                    currentValues[activeCount] = 25600000;
                    elapsedTime = actionPending;
                    camX = 25600;
                    angle = budget;
                    // A non-negative clock stops updateRound's timeline, so elapsedTime stays put
                    // while this 1500 counts down.
                    clock = 1500;
                    cycleIndex = 5;
                    statusText = formatText(labels[55], new StringBuffer().append(actionPending / 1000).toString(), 1);
                    // actionPending is in ms, so 12345 shows 12 and 34.
                    statusText = formatText(statusText, zeroPad((actionPending / 10) % 100, 2), 2);
                    int rating;
                    if((rating = computeRating(actionPending)) < 0)
                        rating = 0;
                    queueScore(-actionPending, rating);
                    // The times are compared in hundredths of a second. bestScore holds the
                    // negated best time, so -bestScore is that time.
                    if(gameMode != 3 && actionPending / 10 < -bestScore / 10)
                    {
                        aiEnabled = true;
                        bestScore = -actionPending;
                        drawTitle(labels[89]);
                        playSoundEffect(5, 160, 1);
                    } else
                    {
                        aiEnabled = false;
                    }
                    finalValue = elapsedTime + 200;
                    playSoundEffect(11, 128, 1);
                    showPopup(100);
                    addNewStock();
                }
                break;
            }
            case 5:
            {
                int ramp = computeRampValue(elapsedTime - actionPending, angle, 1024000, 512);
                currentValues[activeCount] = 25600000 + ramp;
                camX = (25600000 + computeRampValue(elapsedTime - actionPending, angle, 0, 512)) / 1000;
                updatePrices();
                // angle2 stays -1 from resetRound until every counted lane reaches 25,600,000. It
                // then holds the time, 2000 ms later, at which the state changes.
                if(angle2 < 0)
                {
                    boolean allFinished = true;
                    for(int i = 0; i <= activeCount; i++)
                        if((cameraTilt & 1 << i) == 0 && currentValues[i] < 25600000)
                        {
                            allFinished = false;
                            break;
                        }

                    if(allFinished)
                        angle2 = elapsedTime + 2000;
                } else
                if(elapsedTime >= angle2)
                    setState(5);
                break;
            }

            case 3:
                if(elapsedTime > 1000)
                {
                    camX -= frameDelta2;
                    if(camX < -256)
                        camX = -256;
                }
                currentValues[activeCount] = 2048 * elapsedTime;
                if(elapsedTime > 2000)
                    if(anchor < 2)
                    {
                        resetRound();
                        cycleIndex = 2;
                        elapsedTime = 0;
                    } else
                    {
                        queueScore(0, 0);
                        setState(5);
                    }
                break;
            }
        }
    }

    public static final void paintPlay()
    {
        if(gameMode2 == 3)
            updateCamera2();
        projectPoints(defaultOrder, colorPalette);
        drawChart();
        int topY = 319 - getTopOffset(0) - 21 - 1;
        for(int lane = 0; lane <= activeCount; lane++)
        {
            if((cameraTilt & 1 << lane) != 0)
                continue;
            boolean behind = false;
            if(lane < velocity)
                behind = true;
            if(gameMode == 3)
                projectPoint(currentValues[lane] / 1000, 0, 4224);
            else
                projectPoint(currentValues[lane] / 1000, 0, (21 - lane << 8) + 128);
            if(lane == activeCount && screenY - 21 < topY)
                topY = screenY - 21;
            if(cycleIndex != 2 && currentValues[lane] > 0)
            {
                drawSpriteWithAnchor(185, screenX - 26, screenY + 4, 3, 0);
                // Advances one sprite per 128,000 units and cycles through 10, so 2,560,000 gives
                // 20 % 10 = 0.
                int digitSprite = currentValues[lane] * 10 / 1280000 % 10;
                if(behind)
                    digitSprite += 93;
                else
                    digitSprite += 121;
                drawSpriteWithAnchor(digitSprite, screenX, screenY + 4, 40, 0);
                continue;
            }
            int sprite = 103;
            if(behind)
                sprite = 105;
            int offsetX = 12;
            int offsetY = 6;
            if(gameMode2 == 5 || gameMode2 == 4 && countdownStarted && (cycleIndex == 4 || cycleIndex == 3 || cycleIndex == 2 && elapsedTime >= 2000 + delays[lane]))
            {
                sprite = 104;
                if(behind)
                    sprite = 106;
                offsetX = 15;
                offsetY = 11;
            }
            drawSpriteWithAnchor(sprite, screenX + offsetX, screenY + offsetY, 40, 0);
        }

        // The shift covers the whole sum, not just the bracket.
        projectPoint(256, 0, 14 + (playerCount - 1 - currentLevel) << 8);
        int starterSprite = 182;
        if(countdownStarted && gameMode2 == 4)
            if(cycleIndex == 2 && elapsedTime < 2000)
                starterSprite = 107;
            else
                starterSprite = 108;
        drawSpriteWithAnchor(starterSprite, screenX - 35, 320, 36, 0);
        int flashTime = -1;
        if(gameMode2 == 4 && cycleIndex == 4)
            flashTime = elapsedTime - 150;
        else
        if(gameMode2 == 4 && cycleIndex == 3)
            if(elapsedTime < 500)
                flashTime = elapsedTime;
            else
                flashTime = elapsedTime - 500;
        if(flashTime >= 0 && flashTime < 1000)
        {
            int flashSprite = 109;
            int flashX = (screenX - 35) + 50;
            int flashY = 251;
            if(effectMode == 0 && flashTime < 250)
                spawnStars(flashX, 251);
            if(flashTime > 140)
            {
                flashSprite++;
                flashX += 2 + (((flashTime - 140) * 36) / 4000);
                flashY = 251 - (5 + (((flashTime - 140) * 42) / 4000));
            }
            if(flashTime > 500)
                flashSprite++;
            drawSpriteWithAnchor(flashSprite, flashX, flashY, 36, 0);
            updateParticles();
        } else
        {
            updateParticles();
        }
        if(gameMode2 == 4 && cycleIndex == 4 && (cameraHeight >= 0 || elapsedTime <= 5000 || !paused))
            drawHitFlashes(elapsedTime, topY);
        if(gameMode2 == 4)
        {
            int resultTime = 0;
            int fade = 0;
            if(cycleIndex == 5)
                resultTime = actionPending;
            else
            if(cycleIndex == 4)
                resultTime = elapsedTime;
            else
            if(cycleIndex == 2 && elapsedTime < 500)
                fade = ((500 - elapsedTime) * 0x10000) / 500;
            if(resultTime >= 0)
                drawHealthBar(resultTime, fade, false);
            if(cycleIndex == 3)
                drawPanel();
            if(cycleIndex == 5)
            {
                // The finish sets clock to 1500 and time is frozen until it runs out, so this
                // white screen covers the first 200 ms of that pause. The panel below appears only
                // after the pause.
                if(clock >= 1300)
                {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, 240, 320);
                }
                if(aiEnabled && gameMode != 3 && clock < 0)
                    drawPanel();
            }
        }
    }

    public static int[] intTable;
    public static int tick;
    /**
     * PNG chunk type tags as ASCII bytes.
     */
    public static final byte[] PNG_IHDR = "IHDR".getBytes();
    public static final byte[] PNG_PLTE = "PLTE".getBytes();
    public static final byte[] PNG_TRNS = "tRNS".getBytes();
    public static final byte[] PNG_IEND = "IEND".getBytes();
    public static final byte[] PNG_IDAT = "IDAT".getBytes();
    public static short[][] shortTables;
    public static boolean optionEnabled = false;
    public static byte[] dataBuffer = new byte[16294];
    public static byte[] workBuffer = new byte[16294];
    public static int stateValue;
    public static int pendingCount = 0;
    public static ToneControl[] toneControls;
    public static VolumeControl volumeControl;
    /**
     * MIDP Font constants: proportional, bold, medium; the next line is system, plain, small.
     */
    public static Font boldFont = Font.getFont(64, 1, 0);
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static int sequenceValue = 0;
    public static int screenWidth = 240;
    public static int currentTime;
    public static boolean paused;
    public static short[] shortValues;
    public static String[] labels = new String[96];
    public static int[] slotValues = new int[20];
    public static boolean[] flags = new boolean[110];
    public static Graphics graphics;
    public static boolean stateFlag = false;
    public static boolean activeFlag;
    public static boolean secondaryFlag;
    public static int phase;
    public static int[] counters = new int[6];
    public static String[] messages;
    public static int pendingIndex;
    public static int playerCount;
    public static int viewOffset;
    public static int bgColor;
    public static int volumeLevel;
    public static int bonus;
    public static int awardCount;
    public static int activeIndex;
    public static boolean keepProgress;
    public static int frameDelta2;
    public static int gameMode2;
    public static int gameMode;
    public static int cameraDepth;
    public static MenuItem frames[];
    public static int[] results;
    public static int rank;
    public static int elapsedMs;
    public static int panelIndex;
    public static int waitTime;
    public static int bestScore;
    public static boolean courseReady;
    public static int cycleIndex;
    public static int currentLevel;
    public static String statusText;
    public static short[] sinTable;
    public static int[] colorPalette;
    public static int pointCount;
    public static boolean aiEnabled;
    public static boolean countdownStarted;
    public static int elapsedTime;
    public static int actionPending;
    public static int angle;
    public static int activeCount;
    public static int clock;
    public static int angle2;
    public static int velocity;
    public static int acceleration;
    public static int finalValue;
    public static int anchor;
    public static int bottomY;
    public static int cooldown;
    public static int cameraHeight;
    public static int cameraTilt;
    public static int[] xPositions;
    public static int[] delays;
    public static int[] defaultOrder;
    public static int[] currentValues;
    public static int[] curveKeys;
    public static int[] courseTable;
    public static int[] checkpoints;
    public static int[] milestones;
    public static int[] extraValues;
    public static int budget;
    public static int scrollOffset;
    public static int startTime;
    public static int effectMode;
    public static int menuIndex;
    public static int viewIndex;
    public static int highlightIndex;
    public static int maxValue;
    public static int remaining;
    public static int camX;
    public static int camDistance;
    public static int camZ;
    public static int camAngle;
    public static int cameraY;
    public static int screenX;
    public static int screenY;
    public static int pointLimit;
    public static int entryIndex;
    public static int accumulator;
}
