import com.nokia.mid.ui.FullCanvas;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable
{
    public static short[][] shortData;
    public static boolean ready = false;
    public static short[][] spriteData = new short[142][];
    public static Font smallBoldFont = Font.getFont(64, 1, 8);
    public static int frameTick;
    public static int storedValue;
    public static byte[] byteBuffer;
    public static boolean optionFlag;
    public static boolean dirty;
    public static boolean firstRun = true;
    public static long lastTime = 0L;
    public static String[] strings = new String[98];
    public static boolean[] flags = new boolean[20];
    public static Graphics graphics;
    public static boolean running = false;
    public static DataOutputStream dataOut;
    public static boolean loaded;
    public static boolean visible;
    public static int[] counters = new int[6];
    public static int[] values = new int[8];
    public static int[] buffer;
    public static int level;
    public static int count;
    public static int index;
    public static String text;
    public static boolean active;
    public static int frameDelta;
    public static int satellite;
    public static int difficulty2;
    public static int angleOffset;
    public static Animation[] animations;
    public static boolean shown;
    public static int bestScore2;
    public static int difficulty;
    public static int position;
    public static int offset;
    public static short[] sinTable;
    public static int[] activeTable;
    public static boolean aimed;
    public static boolean introProjected;
    public static boolean selected;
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
    public static int stage;
    public static int brightness;
    public static int coinCount;
    public static int endLevel;
    public static int bonusLevel;
    public static int[] frameOffsets;
    public static int cameraY;
    public static int mineCount;
    public static int lastRandom;
    public static int bossCount;
    public static int nextSlot;
    public static int healAmount;
    public static int dashTime;
    public static int bonusScore;
    public static int bgTop;
    public static int bgOffset;
    public static int bgSpeed;
    public static int animationStep;
    public static int horizonPixel;
    public static int cursorX2;
    public static int angle;
    public static int burstCount;
    public static int priority;
    public static int cooldown;
    public static int highScore;
    public static int goalCount;
    public static int resetCount;
    public static int attackRange;
    public static int rewardTotal;
    public static boolean confirmed;
    public static boolean menuOpen;
    public static int bestScore;
    public static boolean finished;
    public static int rank;

    // Advances the intro timeline and positions the camera and the three gears for the current time.
    public static final void updateIntro()
    {
        // Every call first restores the resting camera and gear layout. Each time band then
        // overrides only what it animates, so the bands hold no state apart from introProjected
        // and aimed.
        alpha += frameDelta;
        bonusScore = 0;
        bgTop = 2304;
        bgOffset = 2304;
        bgSpeed = 3328;
        attempts = 0;
        fontSize = 0;
        elapsed = 0;
        bulletSpeed = 0;
        acceleration = 0;
        goldBonus = 0;
        hitCount2 = 1;
        accel = 1;
        activeLane = 1;
        flashTimer = 136;
        accumulator = 136;
        countdown = 136;
        cursorRow = -1;
        if(alpha < 1000)
        {
            bonusScore = 0;
            bgTop = 1536;
            bgOffset = 2304;
            bgSpeed = 3328;
            cursorRow = 18;
            return;
        }
        if(alpha < 3000)
        {
            // Maps 1000..3000 onto 0..1023. For example, alpha=2000 gives 1000<<10/2000 = 512.
            int progress = (alpha - 1000 << 10) / 2000;
            // Index runs from 90 to 269 degrees. For a table peaking at ±16384, ease climbs
            // smoothly from 0 to 1024.
            int ease = 32768 - (sinTable[((progress * 180 >> 10) + 90) % 360] + 16384) >> 5;
            bonusScore = 0;
            bgTop = 1536 + (ease * 768 >> 10);
            bgOffset = 2304;
            bgSpeed = 3328;
            // Reaches 0 when ease is 512 and goes negative after that. drawScene draws the tile
            // row only while cursorRow >= 0.
            cursorRow = 18 - (ease * 18 >> 9);
            return;
        }
        if(alpha < 5000)
        {
            if(!introProjected)
            {
                // Done once per intro; introProjected is not cleared here.
                projectPoint(0, 0, 6864);
                introProjected = true;
            }
            return;
        }
        if(alpha < 8000)
        {
            int t = alpha - 5000;
            if(t >= 200)
            {
                if(t < 1200)
                {
                    bulletSpeed = interpolateEase((t - 200) * 1000 / 1000, 0, 19, 1);
                    // The layer flag moves from 1 to 0 halfway through the rise. drawScene draws
                    // layer 1 before the labels and layer 0 after them, so the gear passes in
                    // front of its column.
                    if(t > 700)
                        hitCount2 = 0;
                } else
                {
                    bulletSpeed = 1;
                    hitCount2 = 0;
                }
            }
            return;
        }
        if(alpha < 11000)
        {
            bulletSpeed = 1;
            hitCount2 = 0;
            int t = alpha - 8000;
            if(t >= 200)
            {
                if(t < 1200)
                {
                    acceleration = interpolateEase((t - 200) * 1000 / 1000, 0, 23, 5);
                    if(t > 700)
                        accel = 0;
                } else
                {
                    acceleration = 5;
                    accel = 0;
                }
            }
            return;
        }
        if(alpha < 14000)
        {
            bulletSpeed = 1;
            hitCount2 = 0;
            acceleration = 5;
            accel = 0;
            int t = alpha - 11000;
            if(t >= 200)
            {
                if(t < 1200)
                {
                    goldBonus = interpolateEase((t - 200) * 1000 / 1000, 0, 27, 9);
                    if(t > 700)
                        activeLane = 0;
                } else
                {
                    goldBonus = 9;
                    activeLane = 0;
                }
            }
            return;
        }
        bulletSpeed = 1;
        hitCount2 = 0;
        acceleration = 5;
        accel = 0;
        goldBonus = 9;
        activeLane = 0;
        if(alpha < 17000)
            return;
        if(alpha >= 17400)
        {
            if(!aimed)
                aimed = true;
            if((alpha - 17400) % 1930 > 930)
                goldBonus = 9 + interpolateEase((alpha - 17400) % 1930 - 930, 0, 18, 0);
            // The intro ends once alpha passes 32000.
            if(alpha > 32000)
                changeScreen(11);
        }
    }

    public static final void groundColor()
    {
        updateIntro();
        projectPoint(0, 0, 6400);
        stage = animationStep >> 8;
        brightness = horizonPixel >> 8;
        drawScene();
        // Each gear phase shows its caption for the first 2600 units. The countdown pairs "3" with
        // bonusLevel, "2" with endLevel and "1" with coinCount.
        if(alpha >= 1000)
        {
            if(alpha < 3000)
            {
            }
            else
            if(alpha < 5000)
            {
            } else
            if(alpha < 8000)
            {
                if(alpha - 5000 < 2600)
                {
                    String[] arg = {"3", animations[bonusLevel].label};
                    drawListRow(replacePlaceholders(strings[58], arg), 0x7f7f7f, 14 + animations[bonusLevel].spriteIndex, animations[bonusLevel].rowY, null, 0);
                    // For a font height of 12 the divider sits at 3 + 18*2 = 39.
                    drawRowDivider(3 + (getFontHeight(0) * 3 >> 1) * 2, false);
                }
            } else
            if(alpha < 11000)
            {
                if(alpha - 8000 < 2600)
                {
                    String[] arg = {"2", animations[endLevel].label};
                    drawListRow(replacePlaceholders(strings[58], arg), 0x7f7f7f, 14 + animations[endLevel].spriteIndex, animations[endLevel].rowY, null, 0);
                    drawRowDivider(3 + (getFontHeight(0) * 3 >> 1) * 2, false);
                }
            } else
            if(alpha < 14000)
            {
                if(alpha - 11000 < 2600)
                {
                    String[] arg = {"1", animations[coinCount].label};
                    drawListRow(replacePlaceholders(strings[58], arg), 0x7f7f7f, 14 + animations[coinCount].spriteIndex, animations[coinCount].rowY, null, 0);
                    drawRowDivider(3 + (getFontHeight(0) * 3 >> 1) * 2, false);
                }
            }
        }
    }

    public static final void drawScene()
    {
        computeHorizon(frameOffsets, activeTable);
        graphics.setColor(0);
        // Blanks the 128 rows ending at the horizon row; activeTable holds 16.16 values.
        graphics.fillRect(0, (activeTable[0] >> 16) - 128, 128, 128);
        drawGradient();
        projectPoint(0, 0, 23552);
        if(activeTable[0] >> 16 > 0)
            drawColumns(animationStep >> 8, (activeTable[0] >> 16) + 1, angleOffset + 1, true);
        drawGears(1);
        drawGearLabels();
        drawGears(0);
        // Re-projects at the button depth, since projectPoint overwrites the shared screen fields.
        projectPoint(0, 0, 5248);
        drawButton(-13, horizonPixel >> 8, false);
        drawButton(141, horizonPixel >> 8, false);
        if(cursorRow >= 0)
        {
            // Tiles repeat every 35 pixels, starting at -11 so the row covers the full 128-pixel
            // width.
            for(int i = -11; i < 128; i += 35)
                drawTile(118, i, 128 - cursorRow, 20, 0);

        }
    }

    public static final void drawGears(int i)
    {
        // A gear is drawn only in the pass whose layer matches its flag. The extra 141 tile is
        // drawn in the front pass only.
        if(accel == i)
        {
            if(i == 0)
                drawTile(141, stage - 25, (brightness - 3) - 8 - 3, 3, 0);
            drawTile(accumulator, (stage - 25) + fontSize, (brightness - 3) - 4 - acceleration, 33, 0);
        }
        if(activeLane == i)
        {
            if(i == 0)
                drawTile(141, stage, (brightness - 3) - 12 - 3, 3, 0);
            drawTile(countdown, stage + elapsed, (brightness - 3) - 4 - goldBonus, 33, 0);
        }
        if(hitCount2 == i)
        {
            if(i == 0)
                drawTile(141, stage + 25, (brightness - 3) - 4 - 3, 3, 0);
            drawTile(flashTimer, (stage + 25) + attempts, (brightness - 3) - 4 - bulletSpeed, 33, 0);
        }
    }

    public static final void drawGearLabels()
    {
        // Columns of 8, 12 and 4 pixels stand at x offsets -25, 0 and +25. The 141 tiles in
        // drawGears sit on the same heights.
        drawTile(138, (stage - 25) - 12, brightness - 3, 20, 0);
        drawTile(139, (stage - 25) - 12, (brightness - 3) - 4, 20, 0);
        drawTile(139, (stage - 25) - 12, (brightness - 3) - 8, 20, 0);
        drawTile(140, (stage - 25) - 12, (brightness - 3) - 8 - 6, 20, 0);
        drawTile(14 + animations[endLevel].spriteIndex, stage - 25, (brightness - 3) - 8 + 1, 17, 0);
        drawTile(138, stage - 12, brightness - 3, 20, 0);
        drawTile(139, stage - 12, (brightness - 3) - 4, 20, 0);
        drawTile(139, stage - 12, (brightness - 3) - 8, 20, 0);
        drawTile(139, stage - 12, (brightness - 3) - 12, 20, 0);
        drawTile(140, stage - 12, (brightness - 3) - 12 - 6, 20, 0);
        drawTile(14 + animations[coinCount].spriteIndex, stage, (brightness - 3) - 12 + 1, 17, 0);
        drawTile(138, (stage - 12) + 25, brightness - 3, 20, 0);
        drawTile(139, (stage - 12) + 25, (brightness - 3) - 4, 20, 0);
        drawTile(140, (stage - 12) + 25, (brightness - 3) - 4 - 6, 20, 0);
        drawTile(14 + animations[bonusLevel].spriteIndex, stage + 25, (brightness - 3) - 4 + 1, 17, 0);
    }

    public static final int interpolateEase(int i, int j, int k, int l)
    {
        int rootFixed = sqrtFixed((k * k - k * l) << 8);
        // For i from 0 to 1000 the result runs from 0 to l; at i=1000 the squared term and the
        // linear term add to exactly l<<8. Only the middle of the curve depends on k and
        // sqrtFixed, and j is not used. For example, interpolateEase(1000, 0, 19, 1) returns 1.
        int pos = (((l - 2 * k << 8) - 2 * rootFixed) * (i * i / 1000) + (2 * (k << 8) + 2 * rootFixed) * i) / 1000;
        return pos >> 8;
    }

    public static final void computeHorizon(int[] input, int[] output)
    {
        updateTrig();
        int cx = bgTop << 4;
        int cy = bgOffset << 4;
        int dx = -bgTop;
        for(int i = 0; i < burstCount; i++)
        {
            int dy = input[i] - bgOffset;
            int x4 = (dx * mineCount + dy * lastRandom >> 8) + cx;
            int y4 = (-dx * lastRandom + dy * mineCount >> 8) + cy;
            // Only points ahead of the camera are projected. Others get 0x1000000 (row 256 in
            // 16.16), which lies off the 128-pixel screen. Results fill the even slots only.
            if(y4 - cy >> 6 > 0)
                output[i * 2] = 0x400000 - (x4 - cx << 10) / (y4 - cy >> 6) * 128;
            else
                output[i * 2] = 0x1000000;
        }
    }

    // Projects a world point to screen coordinates in 8.8 fixed point.
    public static final void projectPoint(int i, int j, int k)
    {
        updateTrig();
        int cx4 = bonusScore << 4;
        int cx5 = bgTop << 4;
        int cy4 = bgOffset << 4;
        int dx  = j - bgTop;
        int dy  = k - bgOffset;
        int cz5 = i << 4;
        int dx5 = cx5 + (dx * mineCount + dy * lastRandom >> 8);
        int dy5 = cy4 + (-dx * lastRandom + dy * mineCount >> 8);
        // Points at or behind the camera get 0x10000, 256 pixels in 8.8, which is off screen.
        if(dy5 - cy4 > 0)
            animationStep = 0x4000 + ((cz5 - cx4) << 8) / (dy5 - cy4) * 128;
        else
            animationStep = 0x10000;
        if(dy5 - cy4 > 0)
            horizonPixel = 0x4000 - ((dx5 - cx5) << 8) / (dy5 - cy4) * 128;
        else
            horizonPixel = 0x10000;
        cursorX2 = animationStep >> 8;
        angle = horizonPixel >> 8;
    }

    // Recomputes the cached rotation terms only when the camera has changed.
    public static final void updateTrig()
    {
        // The rotation terms are cached and keyed on four camera fields. computeSlope and
        // projectDepth read mineCount and lastRandom without calling this, so it must run first.
        if(bossCount == bonusScore && nextSlot == bgTop && healAmount == bgOffset && dashTime == bgSpeed)
        {
            return;
        } else
        {
            // bgSpeed is an angle in 8.8 degrees; the +360 folds angles down to -360 into 0..359.
            // The low byte blends linearly between adjacent table entries. For example, 3328 is
            // exactly 13 degrees, with rem 0.
            int i = ((bgSpeed >> 8) + 360) % 360;
            int rem = bgSpeed & 0xff;
            mineCount = (sinTable[(i + 90) % 360] * (256 - rem) + sinTable[(i + 90 + 1) % 360] * rem) >> 10;
            lastRandom = (sinTable[i] * (256 - rem) + sinTable[(i + 1) % 360] * rem) >> 10;
            bossCount = bonusScore;
            nextSlot = bgTop;
            healAmount = bgOffset;
            dashTime = bgSpeed;
            return;
        }
    }

    public static final int computeSlope(int i, int j)
    {
        int dx  = i - bgTop;
        int dy  = j - bgOffset;
        int dxn = (-dx * lastRandom + dy * mineCount >> 8);
        if(dxn > 0)
            return 0x40 - (dx * mineCount + dy * lastRandom >> 8) * 128 / dxn;
        else
            return 256;
    }

    public static final int projectDepth(int i, int j)
    {
        int dy = j - bgOffset;
        int slopefixed = bgTop * lastRandom + dy * mineCount >> 8;
        if(slopefixed > 0)
            return (0x4000 + ((i - bonusScore) << 12) / slopefixed * 128) >> 8;
        else
            return 256;
    }

    public static final void drawGearShape(int i, int j, int k, int l, int mode)
    {
        int range = 52;
        if(i == 0)
            range = 104;
        // d equals d2 and d3 equals d4, so the line passes through (j,k). Each stroke is drawn
        // twice one pixel apart to give it thickness.
        int d  = sinTable[(l + 90) % 360] * range >> 15;
        int d2 = sinTable[(l + 90) % 360] * range >> 15;
        int d3 = sinTable[(l + 180) % 360] * range >> 15;
        int d4 = sinTable[(l + 180) % 360] * range >> 15;
        graphics.setColor(0xdada6a);
        graphics.drawLine(j + d, k - d3, j - d2, k + d4);
        graphics.drawLine(j + d, k - d3 + 1, j - d2, k + d4 + 1);
        graphics.setColor(0);
        graphics.drawLine((j + d) - (d >> 2), (k - d3) + (d3 >> 2), j + d, k - d3);
        graphics.drawLine((j + d) - (d >> 2), ((k - d3) + (d3 >> 2)) + 1, j + d, (k - d3) + 1);
    }

    public static final int computeAngleFactor(int i, int j, int k, int l)
    {
        // k from 0 to l maps to 0..90 degrees, so the sine eases the progress passed to
        // interpolate.
        return interpolate(i, j, (sinTable[(k * 90 / l) % 360] * l) >> 14, l);
    }

    public static final void initRound(int i, boolean flag)
    {
        // A later round starts its reward sweep from the previous round's value. The first round
        // starts 1000 below i.
        if(resetCount > 0)
            rewardTotal = resetCount;
        else
            rewardTotal = i - 1000;
        // For example, i=2500 gives cooldown 25.
        cooldown = i / 100;
        attackRange = i;
        resetCount = i;
        priority = 0;
        highScore = 0;
        goalCount = 0;
        menuOpen = false;
        confirmed = false;
        rank = -1;
        aimed = false;
        finished = false;
    }

    public static final void beginPhase(int k)
    {
        initRound(k, false);
        priority = 1;
    }

    public static final int timeForDistance(int distance)
    {
        // (10 - degrees past 360) >> 1 units per distance step. With acceleration at 0x16800 this
        // is distance*5; other modes use distance*30, so cooldown 25 gives 750.
        if(difficulty == 4)
            return distance * (10 - (acceleration - 0x16800 >> 8) >> 1);
        return distance * 30;
    }

    public static final void drawHorizonGlow(int i, int j)
    {
        // Equals 160 + 2j, clamped to 0..256, so full blend is reached once j is 48 or more. The
        // ellipse always sits at y 96.
        int k = 256 - (96 - (j * 256) / 128);
        if(k < 0)
            k = 0;
        if(k > 256)
            k = 256;
        int col = blendColor(0x87d500, 0x69a900, k);
        graphics.setColor(col);
        graphics.fillArc(i - 4, 96, 8, 4, 0, 360);
    }

    public static final void drawDial()
    {
        graphics.setColor(0);
        int i = hashSeed(frameTick >> 6) % 200 - 50;
        int j = hashSeed((frameTick + 1000 >> 6) + 1000) % 200 - 50;
        int k = (highScore - hashSeed(cameraY) % 1000);
        if(k < 0)
            k = 0;
        if(k > 2300)
            k = 2300;
        int l = rank;
        if(l < 0)
            l = 0;
        int swing = computeAngleFactor(0, l * 3276, k, 2300);
        int half = swing >> 8;
        int dialY = 64 - half;
        int dialX = 64 + half;
        drawRotatingShape(0, dialX, dialY, ((highScore * 90 / timeForDistance(cooldown)) + 45 + 90) % 360 << 8, i, j, false);
        drawTile(59, dialX, dialY, 3, 0);
    }

    public static final void drawNeedleDial(int i, int j)
    {
        graphics.setColor(0);
        drawHorizonGlow(i, j);
        if(confirmed)
        {
            int k = (highScore - (satellite == 14 ? 1500 : 3000)) - 500;
            // The needle starts at 225 degrees and turns 135 degrees per 1000 units of k.
            int l = (225 + k * 135 / 1000) % 360;
            int jitterX = interpolate(hashSeed(frameTick >> 6) % 4000 - 2000, 0, k, 1000);
            int jitterY = interpolate(hashSeed((frameTick + 1000 >> 7) + 1000) % 4000 - 2000, 0, k, 1000);
            drawRotatingShape(0, i, j, l << 8, jitterX, jitterY, false);
        } else
        {
            drawRotatingShape(0, i, j, 0xe100, hashSeed(frameTick >> 5) % 400 - 200, hashSeed((frameTick + 1000 >> 6) + 1000) % 400 - 200, false);
        }
        drawTile(59, i, j, 3, 0);
    }

    public static final void updateRace()
    {
        highScore += frameDelta;
        if(priority == 0)
        {
            // The scoring window opens after a delay from hashSeed(cameraY)%1000, and only when
            // cooldown exceeds 50. settleBonus reads finished to decide between rank 0 and a
            // scored rank.
            if(highScore > hashSeed(cameraY) % 1000 && (cooldown > 50))
                finished = true;
            if(highScore > timeForDistance(cooldown))
            {
                priority = 1;
                highScore = 0;
            }
            return;
        }
        if(priority == 1)
        {
            // The settle phase lasts 3000 units, or 6000 when satellite is 14. A new best is
            // recorded only when difficulty2 is not 3.
            if(highScore > (satellite == 14 ? 3000 : 6000))
            {
                priority = 2;
                if(attackRange > bestScore2 && difficulty2 != 3)
                {
                    bestScore2 = attackRange;
                    drawMessage(strings[91]);
                    playSound(5, 160, 1);
                    aimed = true;
                    highScore = 0;
                }
            }
            switch(difficulty)
            {
            case 4:
                // Counts frames spent 750 units past settling; only the first of them vibrates and
                // confirms.
                if(highScore - (satellite == 14 ? 1500 : 3000) < 750)
                    bestScore = 0;
                else
                {
                    bestScore++;
                    if(bestScore == 1)
                    {
                        vibrate(10);
                        confirmed = true;
                    }
                }
                break;

            case 2:
                if(highScore - (satellite == 14 ? 1500 : 3000) < 500)
                    bestScore = 0;
                else
                {
                    bestScore++;
                    if(bestScore == 1)
                        vibrate(200);
                    // Unlike mode 4, confirmed is set on every frame past 500, while the vibration
                    // still fires once.
                    confirmed = true;
                }
                break;
            }
        }
    }

    public static final void drawRace()
    {
        int wobbleX = 104 * sinTable[((accel >> 8) + 90) % 360] >> 15;
        int wobbleY = 104 * -sinTable[((accel >> 8) + 180) % 360] >> 15;
        switch(priority)
        {
            case 0:
                switch(difficulty)
                {
                    case 4:
                        // Sweeps from acceleration to its mirror about 0x16800. With acceleration
                        // at 0x15e00 the sweep ends at 0x17200.
                        int swingAngle = acceleration + highScore * ((0x16800 + (0x16800 - acceleration)) - acceleration) / timeForDistance(cooldown);
                        drawSkyAndRain(
                                ((highScore * 3) * (acceleration - 69120 >> 2)) >> 14,
                                -((sinTable[(swingAngle >> 8) - 90] - sinTable[(acceleration >> 8) - 90]) * 128) >> 5,
                                (swingAngle >> 8) + 90
                        );

                        if(highScore < timeForDistance(cooldown))
                            drawGauge(swingAngle >> 8);
                        drawStatusIcons();
                        break;

                    case 2:
                        drawSkyAndRain(
                                highScore / 3,
                                (sinTable[(highScore * 90 / timeForDistance(cooldown) + 45) % 360] * 128) >> 6,
                                highScore * 90 / timeForDistance(cooldown) + 45
                        );
                        drawDial();
                        drawStatusIcons();
                        break;
                }

                drawEnergyBar(interpolate(0, attackRange - 2000, highScore, timeForDistance(cooldown)), 0, true);
                break;

            case 1:
                int clampedTime = highScore;
                if(clampedTime > (satellite == 14 ? 1500 : 3000))
                    clampedTime = satellite == 14 ? 1500 : 3000;
                goalCount = computeAngleFactor(rewardTotal, attackRange, clampedTime,
                        satellite == 14 ? 1500 : 3000);
                int overTime = highScore - (satellite == 14 ? 1500 : 3000);
                if(overTime < 0)
                    overTime = 0;
                if(difficulty == 4)
                    goalCount -= ((32 - (wobbleX >> 3)) * 500) / 192;

                drawProgressBar(goalCount);
                switch(difficulty)
                {
                    case 4:
                        if(highScore >= (satellite == 14 ? 1500 : 3000))
                        {
                            int xOffsetGauge = 96 - wobbleX;
                            int yOffsetGauge = 96 - wobbleY;
                            if(highScore - (satellite == 14 ? 1500 : 3000) < 750)
                            {
                                // Shrinks from 128 to 0 over 750 units, sliding the gauge into its
                                // resting place.
                                int scale = 128 - (highScore - (satellite == 14 ? 1500 : 3000)) * 128 / 750;
                                xOffsetGauge -= (scale * sinTable[((accel >> 8) + 90) % 360]) >> 12;
                                yOffsetGauge -= (scale * -sinTable[((accel >> 8) + 180) % 360]) >> 12;
                            }
                            drawStripes(xOffsetGauge, wobbleX);
                            if(highScore - (satellite == 14 ? 1500 : 3000) < 750)
                                drawGaugeBox(xOffsetGauge, yOffsetGauge, accel >> 8, 0);
                            else
                            {
                                // 680 fades to 0 over the 600 units after the gauge settles.
                                int flash = (0x2a8) - ((highScore - (satellite == 14 ? 1500 : 3000)) - 750) * (0x2a8) / 600;
                                if(flash < 0)
                                    flash = 0;
                                drawGaugeBox(xOffsetGauge, yOffsetGauge, accel >> 8, flash);
                                int frame = 0;
                                if(difficulty2 == 1)
                                    frame++;
                                drawTile(frame + 50, 96, 96, 3, 0);
                            }
                        }
                        break;
                    case 2:
                        if(overTime < 500)
                            drawNeedleDial(interpolate(-9, 64, overTime, 500),
                                    96 - interpolate(256, 0, overTime, 500));
                        else
                            drawNeedleDial(interpolate(64, 137, overTime - 500, 1000),
                                    96 - (sinTable[(overTime - 500) * 180 / 1000 % 360] * 32 >> 14));
                        if(overTime > 500)
                            drawTile(66, 64, 96, 6, 0);
                        break;
                }
                // The bar fills over the settle time plus the extra phase of each mode: 500 for
                // mode 2 and 750 for mode 4.
                int settleTime = satellite == 14 ? 1500 : 3000;
                if(difficulty == 2)
                    settleTime += 500;
                if(difficulty == 4)
                    settleTime += 750;
                int settleClamped = highScore;
                if(settleClamped > settleTime)
                    settleClamped = settleTime;
                drawEnergyBar(interpolate(attackRange - 2000, attackRange, settleClamped, settleTime), 0, true);
                break;

            case 2:
                drawProgressBar(goalCount);

                switch(difficulty)
                {
                    case 4:
                        drawStripes(96 - wobbleX, wobbleX);
                        drawGaugeBox(96 - wobbleX, 96 - wobbleY, accel >> 8, 0);
                        int frame = 0;
                        if(difficulty2 == 1)
                            frame++;
                        drawTile(frame + 50, 96, 96, 3, 0);
                        break;

                    case 2:
                        drawTile(66, 64, 96, 6, 0);
                        break;
                }
                // highScore is reset to 0 only when a new best was recorded. After a record the
                // menu waits 2000 time units; otherwise it opens at once.
                if(aimed && highScore > 2000 || !aimed)
                    menuOpen = true;
                break;
        }
        if(aimed)
            drawSelectionBox();
    }

    public static final void settleBonus(int i)
    {
        if(priority == 0 && rank < 0 && !finished)
        {
            rank = 0;
            return;
        }
        if(priority == 0 && rank < 0 && finished)
        {
            // highScore exceeds the delay whenever finished is set, so v is at most 1200 here.
            int rankValue = (900 - (highScore - hashSeed(cameraY) % 1000)) + 300;
            if(rankValue < 0)
                rankValue = 0;
            // Scores by how soon after the window opened the press came. At the opening v=1200
            // gives 8, clamped to 5; v=900 gives exactly 5; v=600 gives 2; below about 403 the
            // result is 0.
            rank = rankValue * rankValue * 5 / 810000;
            if(rank < 0)
                rank = 0;
            if(rank > 5)
                rank = 5;
            if(rank > 0)
                if(rank == 5)
                    vibrate(800);
                else
                    vibrate(200);
            if(difficulty == 4)
            {
                // Mode 4 credits the rank bonus without carrying it into cooldown and resetCount.
                // Other modes feed it into the next round's base.
                hitCount2  += 50 * rank;
                attackRange  += 50 * rank;
            } else
            {
                attackRange  += 50 * rank;
                cooldown = attackRange / 100;
                resetCount = attackRange;
            }
            return;
        }
        // Any other press skips ahead. In phase 0 highScore is set to the run-up length, and
        // updateRace moves to phase 1 on the next frame, once frameDelta pushes it past.
        if(priority == 0)
            highScore = timeForDistance(cooldown);
        if(priority == 1)
        {
            highScore = satellite == 14 ? 3000 : 6000;
            goalCount = attackRange;
            // Setting bestScore to 1 means updateRace's next increment makes it 2, so the
            // bestScore==1 vibration is skipped; confirmed is set directly where needed.
            bestScore = 1;
            if(difficulty == 4)
            {
                int wobbleX = (104 * (sinTable[((accel >> 8) + 90) % 360])) >> 15;
                confirmed = true;
                goalCount -= ((32 - (wobbleX >> 3)) * 500) / 192;
            }
        }
    }

}
