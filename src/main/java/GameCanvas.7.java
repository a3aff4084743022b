import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable
{
    public static final void updateRotor(int angle, int depth)
    {
        // Negative depth clamps to index 0; a positive product of the two sines pushes stageIndex2
        // above 434 and sets raceOver.
        int i = depth * 128 / 200;
        if(i < 0)
            i = 0;
        short scale = sineTable[i * 90 / 231 % 360];
        stageIndex3 = (sineTable[(absoluteValue(angle) + 90) % 360] >> 9) * scale * 45 >> 15;
        stageIndex2 = (sineTable[absoluteValue(angle) % 360] >> 9) * scale * 45 >> 15;
        stageIndex2 += 434;
        if(stageIndex2 > 434)
            raceOver = true;
        else
            raceOver = false;
        projectPoint(stageIndex3, depth, stageIndex2);
        gear3Offset = screenXInt;
        horizonTilt = screenYInt;
    }

    public static final int ratingBand(int rating)
    {
        // Returns 0..4; any value below 220, including negatives, is band 0.
        byte band;
        if(rating < 220)
            band = 0;
        else if(rating < 260)
            band = 1;
        else if(rating < 300)
            band = 2;
        else if(rating < 345)
            band = 3;
        else
            band = 4;
        return band;
    }

    public static final void drawSlotReels()
    {
        // Stays 1 only if all five entries rate band 4; then stageIndex1 ends at 14 or more.
        int i = 1;
        for(int j1 = 0; j1 < 5; j1++)
            if(ratingBand(bridgeData[j1]) < 4)
                i = 0;

        for(int k1 = 0; k1 < 5; k1++)
        {
            // Adding 360 keeps the index non-negative for angles down to -360, since Java's %
            // keeps the dividend's sign.
            int i1 = slotToAngle(5 - k1) + 360;
            // Index + 90 gives the cosine, placing the tile on a radius-64 circle around (64, 88);
            // >> 15 removes the table's fixed-point scale.
            int j = (sineTable[(i1 + 90) % 360] * 64 >> 15) + 64;
            int k = (sineTable[i1 % 360] * 64 >> 15) + 88;
            drawTile(106, j, k, 3, 0);
            // Blinks every 512 levelTime units during the first 2000 of phase 1.
            if(phase == 1 && levelTime < 2000 && (levelTime >> 9 & 1) == 0)
                drawTile(128, j, k, 3, 0);
            if(k1 < gearOffset || bridgeData[k1] >= 0)
            {
                int l = (sineTable[(i1 + 90) % 360] * 64 >> 15) + 64;
                int i2 = (sineTable[i1 % 360] * 64 >> 15) + 88;
                drawTile(107 + ratingBand(bridgeData[k1]), l, i2, 3, 0);
                if(ratingBand(bridgeData[k1]) == 4 && i == 0)
                {
                    if(k1 == gearOffset && stageIndex1 != k1)
                        stageIndex1 = k1;
                } else
                if(i != 0 && stageIndex1 < 10 + k1)
                    stageIndex1 = 10 + k1;
            }
        }

        if(gearOffset < 5)
        {
            int l1 = (sineTable[(gear2Offset2 + 360 + 90) % 360] * 64 >> 15) + 64;
            int j2 = (sineTable[(gear2Offset2 + 360) % 360] * 64 >> 15) + 88;
            drawTile(105, l1, j2, 3, 0);
        }
    }

    public static final void updateTotal()
    {
        int i = 0;
        for(int j = 0; j < 5; j++)
            i += bridgeData[j] * (j + 1);

        // Weighted sum scaled by 101/64. Example: all entries 1 gives 15 → 23 → 123.
        centerX = (i * 101 >> 6) + 100;
    }

    public static final void drawFrame()
    {
        loadTileGroup(3);
        allocPressHistory();
        if(mode == 1)
        {
            // Same colour swap that paintBackground applies to the ground in mode 1.
            replaceValueAtOdd(horizonLine, 15352643, 16732754);
            replaceValueAtOdd(horizonLine, 11875640, 14229825);
        }
    }

    public static final void releaseFrame()
    {
        unloadTileGroup(3);
        clearPressHistory();
    }

    public static final int toPosition(int score)
    {
        int i;
        // Clamped at 0. Example: score 10000 gives 1250000 / 2424 = 515, so 258; 5000 gives 0.
        if((i = 125 * score / 2424 - 257) < 0)
            i = 0;
        return i;
    }

    public static final int fromPosition(int pos)
    {
        // Random score inside the slice for pos, offset from 259 rather than 257. Example: pos 0
        // gives 5022..5041.
        return ((pos + 259) * 2424 + nextPositiveRandom() % 2424) / 125;
    }

    public static final void resetGame3(boolean flag)
    {
        if (flag)
        {
            applyLevel(0, true);
        }
        elapsedTicks = 5;
        elapsed = 7;
        goldBonus = 0;
        speed = 0;
        gearOffset = 0;
        gear2Offset = 0;
        // 92160 is 360 << 8; acceleration >> 8 is used as an angle in degrees.
        acceleration = 92160;
        accumulator = 0;
        // Works for any int: & 1 gives 0 or 1, so the start rate is -1 or 1.
        gear2Offset2 = ((nextPositiveRandom() & 1) << 1) - 1;
        gear2Y = 0;
        gear3Offset = 11776;
        raceOver = false;
        resetTapState();
        horizonTilt = 0;
        centerX = 0;
        cameraX = 53760;
        cameraZ = 4000;
        cameraY = 6000;
        cameraAngle = 5000;
    }

    public static final void handleKey2(int key)
    {
        switch(elapsedTicks)
        {
            case 5: // '\005'
                boolean leftKey = keyMatches(key, 131094);
                boolean rightKey = keyMatches(key, 131096);
                if(leftKey || rightKey)
                {
                    handleTapInput(goldBonus, leftKey, rightKey);
                    // A negative activeSlot means no input yet; the first tap records the time.
                    if(activeSlot < 0)
                        activeSlot = goldBonus;
                }
                break;
            case 7: // '\007'
                if(keyMatches(key, 196627))
                {
                    goldBonus = 0;
                    elapsedTicks = 9;
                    playSound(19, 128, 1);
                }
                break;
            case 10: // '\n'
                handleIntroKey(key);
                break;
        }
    }

    public static final void tickGame()
    {
        goldBonus += stepRate;
        if(difficulty == 14)
        {
            if(isLevelDone)
            {
                for(int i1 = playerCount; i1 < 6; i1++)
                {
                    stepCount = i1;
                    // Fills results for the slots from playerCount to 5 from each entry's position
                    // plus up to 19 random steps.
                    int i = fromPosition(animations[stepCount].position + nextPositiveRandom() % 20);
                    lastBlock[i1] = i;
                    queueScore(i, toPosition(i));
                }

                stepCount = playerCount;
                setLaneTarget(lastBlock[stepCount]);
                isLevelDone = false;
                acceleration = 78912 + nextPositiveRandom() % 6784;
                // gear1Active mirrors acceleration about 92160. Example: 80000 gives 104320.
                gear1Active = 92160 + (92160 - acceleration);
            }
            updateCountdown();
            if(finishReady)
            {
                title = formatNumber(lastBlock[stepCount], false);
                stepCount++;
                if(stepCount == 6)
                {
                    changeScreen(13);
                    return;
                }
                setLaneTarget(lastBlock[stepCount]);
                acceleration = 78912 + nextPositiveRandom() % 6784;
                gear1Active = 92160 + (92160 - acceleration);
            }
            return;
        }
        if(difficulty == 3)
        {
            updateCamera();
            return;
        }
        // States 5–8 break out of the switch to updateMotion. The rest return after their own
        // updates, so they never move the player.
        switch (elapsedTicks) {
            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
                updateBalance();
                break;
            case 8: // '\b'
                break;
            case 9: // '\t'
                if (goldBonus >= 750) {
                    computeTargetValue(true);
                    updateCamera();
                    return;
                }
                updateMotion();
                updateCamera();
                return;
            case 10: // '\n'
                updateCountdown();
                if(finishReady)
                {
                    buildResultText();
                    changeScreen(5);
                }
                updateCamera();
                return;
            default:
                updateCamera();
                return;
        }
        updateMotion();
        // Leaves state 8 2000 after centerY, the goldBonus stored at the finish.
        if (elapsedTicks == 8 && difficulty == 4 && goldBonus >= centerY + 2000)
            changeScreen(5);
        updateCamera();
    }

    public static final void updateMotion()
    {
        int i = 0;
        int j = 0;
        if(activeSlot >= 0 && elapsedTicks != 8)
        {
            if(elapsedTicks == 5)
            {
                if(cooldownTicks > 0)
                {
                    cooldownTicks -= frameTime;
                    if(cooldownTicks <= 0)
                        cooldownStart = goldBonus;
                }
                if(cooldownTicks <= 0 && goldBonus > cooldownStart)
                    if(goldBonus - stepRate >= cooldownStart)
                        i = 1280000 * stepRate / 1000;
                    else
                        i = 1280000 * (goldBonus - cooldownStart) / 1000;
            } else
            if(elapsedTicks == 7 && (acceleration <= 75520 || acceleration >= 89088))
                i = 1280000 * stepRate / 1000;
            // Deceleration never takes baseValue below 1024000 (if it starts above it). j is the
            // amount actually removed this tick.
            if(baseValue - i < 1024000)
                j = baseValue - 1024000;
            else
                j = i;
            // Trapezoid rule: the average of the old and new baseValue times the elapsed time, so
            // speed is the distance covered this tick.
            int k = (baseValue - (j >> 1)) * stepRate / 500;
            baseValue -= j;
            speed = k;
            if(elapsedTicks == 9 || elapsedTicks == 8)
            {
                int l;
                if((l = speed * (750 - goldBonus) / 750) < 0)
                    l = 0;
                gearOffset += l;
            } else
            {
                gearOffset += speed;
            }
            // 51200000 is the finish (51200 in the world units used by projectPoint); 25600000
            // below is the halfway point that starts state 6.
            if(gearOffset >= 51200000)
            {
                if(elapsedTicks != 9)
                    goldBonus = 0;
                elapsed = elapsedTicks;
                elapsedTicks = 8;
                raceOver = false;
                resetInputState();
                buildResultText();
                centerY = goldBonus;
                playSound(26, 120, 1);
                vibrate(200);
            }
        }
        if(elapsedTicks == 5 && gearOffset >= 25600000)
        {
            elapsedTicks = 6;
            goldBonus = 0;
            playSound(25, 120, 1);
            resetInputState();
        } else
        if(elapsedTicks == 6 && goldBonus >= 1500)
            elapsedTicks = 7;
        if(elapsedTicks == 9 || elapsedTicks == 8)
        {
            if(elapsedTicks == 9)
            {
                // + binds tighter than <<, so this is frame (48 + 0..1) shifted into the upper
                // bits; the frame index is read back with >> 8.
                gear3Offset = 48 + goldBonus * 2 / 750 << 8;
                // In state 9, tickGame leaves before updateMotion once goldBonus reaches 750, so
                // the index stays in 0..179: half a sine wave.
                gear2Offset = sineTable[goldBonus * 180 / 750] >> 5;
            }
        } else
        {
            gear3Offset += speed / 2000;
            // Keeps the frame index cycling through 44..47 (11264..12287) once it is in that
            // range; the initial 11776 is frame 46.
            for(; gear3Offset >= 12288; gear3Offset -= 1024);
        }
        if(elapsedTicks == 8)
            if(elapsed == 9)
            {
                gear2Offset -= stepRate;
                if(gear2Offset < 0)
                    gear2Offset = 0;
                if(goldBonus < 750)
                {
                    int i1;
                    if((i1 = speed * (750 - goldBonus) / 750 >> 8) < 0)
                        i1 = 0;
                    gearOffset += i1;
                    gear3Offset = 48 + goldBonus * 2 / 750 << 8;
                } else
                {
                    // 30720 is frame 120 << 8, the pose paintPlayer draws as stopped.
                    gear3Offset = 30720;
                }
            } else
            {
                gearOffset += speed;
                gear3Offset += speed / 1000;
                for(; gear3Offset >= 12288; gear3Offset -= 1024);
            }
    }

    public static final void updateBalance()
    {
        if(elapsedTicks == 5)
        {
            acceleration = 92160;
            return;
        }
        if(elapsedTicks == 6)
        {
            // Eases from 92160 to 83840 over goldBonus 0..1500. Example: 750 gives 88000.
            acceleration = 92160 - goldBonus * 8320 / 1500;
            return;
        }
        boolean leftHeld = false;
        if(isKeyHeld(131094) || isKeyHeld(131098))
            leftHeld = true;
        byte rightHeld = 0;
        if(isKeyHeld(131096) || isKeyHeld(131100))
            rightHeld = 1;
        int i;
        if(leftHeld)
        {
            i = -2460;
            // Reversing direction zeroes the opposing rate at once. Left wins when both directions
            // are held.
            if(gear2Offset2 > 0)
                gear2Offset2 = 0;
        } else
        if(rightHeld != 0)
        {
            i = 2460;
            if(gear2Offset2 < 0)
                gear2Offset2 = 0;
        } else
        {
            // With no key held, the push keeps following the current rate's sign, so the lean
            // keeps falling rather than settling.
            i = gear2Offset2 >= 0 ? 2460 : -2460;
        }
        // integrate the damped motion in fixed steps of 25 time units
        for(accumulator += stepRate; accumulator > 0; accumulator -= 25)
        {
            // Each 25-unit step adds velocity to lean, rate to velocity and push to rate, then
            // damps the rate by 980/1024. A leftover of zero or less carries into the next tick,
            // so no elapsed time is dropped.
            acceleration += gear2Y >> 8;
            gear2Y += gear2Offset2;
            gear2Offset2 += i;
            gear2Offset2 = gear2Offset2 * 980 >> 10;
        }

        // Hitting either lean limit also stops the velocity. updateMotion and paintPlayer treat
        // these exact limits as the off-balance condition.
        if(acceleration > 89088)
        {
            acceleration = 89088;
            gear2Y = 0;
        } else
        if(acceleration < 75520)
        {
            acceleration = 75520;
            gear2Y = 0;
        }
        if(gear2Y > 65536)
            gear2Y = 65536;
        else
        if(gear2Y < -65536)
            gear2Y = -65536;
        if(gear2Offset2 > 3584)
            gear2Offset2 = 3584;
        else
        if(gear2Offset2 < -3584)
            gear2Offset2 = -3584;
    }

    public static final void updateCamera()
    {
        if(difficulty == 3)
        {
            int i = 1000;
            int j = 0;
            if(goldBonus >= 10500)
            {
                cameraX = gearOffset / 1000 + (1536 - (horizonTilt >> 1));
                i = 4000;
                j = 5000;
            } else
            if(goldBonus >= 500)
            {
                int k = goldBonus - 500;
                if(goldBonus > 5500)
                {
                    i = 1000 + 3000 * (goldBonus - 500 - 5000) / 5000;
                    j = 5000 * (goldBonus - 500 - 5000) / 5000;
                }
                // cubic easing of the camera between its start and follow positions
                int l = (k << 14) / 5000 - 16384;
                // l runs from -16384 to 16384 (Q14, -1..1) as goldBonus goes 500..10500, and 1.5l
                // − 0.5l³ has zero slope at both ends. At l = -1 cameraX is 53760; at l = 1 it
                // equals 1536 - (horizonTilt >> 1), matching the follow formula used from 10500
                // on.
                cameraX = (53760 - (1536 - (horizonTilt >> 1)) >> 1) - (((24576 * l >> 14) - (8192 * ((l * l >> 14) * l >> 14) >> 14)) * (53760 - (1536 - (horizonTilt >> 1)) >> 1) >> 14);
                cameraX += 1536 - (horizonTilt >> 1);
            }
            cameraZ = i;
            cameraAngle = j;
            return;
        }
        if(elapsedTicks == 8)
            return;
        centerX = baseValue / 1000;
        // Moves horizonTilt toward centerX by stepRate per tick without overshooting.
        if(horizonTilt < centerX)
        {
            horizonTilt += stepRate;
            if(horizonTilt > centerX)
                horizonTilt = centerX;
        } else
        {
            horizonTilt -= stepRate;
            if(horizonTilt < centerX)
                horizonTilt = centerX;
        }
        cameraX = gearOffset / 1000 + (1536 - (horizonTilt >> 1));
        cameraZ = 4000;
        cameraAngle = 5000;
        switch(elapsedTicks)
        {
            case 6: // '\006'
                cameraX += (1536 - (1536 - (horizonTilt >> 1))) * goldBonus / 1500;
                break;
            case 7: // '\007'
            case 8: // '\b'
            case 9: // '\t'
                // Cancels the offset, leaving cameraX + (horizonTilt >> 1); state 6 blends toward
                // this over 1500.
                cameraX = cameraX + 1536 - (1536 - (horizonTilt >> 1));
                break;
        }
    }

    public static final int computeTargetValue(boolean flag)
    {
        int i;
        int j;
        int k;
        int l;
        int i1;
        // result from speed, lean angle and remaining distance
        i = 3250 + baseValue / 1000 * 7000 / 3072;
        // j is the distance of acceleration from 83840, the lean reached at the end of state 6.
        // Inside the clamp range 75520..89088, j is at most 8320, so k stays non-negative.
        if((j = 92160 - acceleration - 8320) < 0)
            j = -j;
        k = 8320 - j;
        // 270400 is 8320² >> 8, so the lean penalty is 0 at the ideal lean and at most 270400 *
        // 530 >> 16 = 2186.
        i1 = i - ((k = 270400 - (k * k >> 8)) * 530 >> 16);
        // The distance penalty is 0 once gearOffset has reached 51200000. Example: baseValue
        // 1024000 gives i = 3250 + 2333 = 5583; with ideal lean at the finish, l ends as 5333
        // after the 250 below.
        l = i1 - ((51200 - gearOffset / 1000) * 290 >> 11);
        if(l < 2500)
            l = 2500 + nextPositiveRandom() % 750;
        hitCount2 = l -= 250;
        if(flag)
        {
            applyLevel(l, true);
            gear1Active = 92160 + (92160 - acceleration);
            elapsedTicks = 10;
        }
        return l;
    }

    public static final void buildResultText()
    {
        if(elapsedTicks == 8)
        {
            title = null;
            queueScore(0, 0);
            return;
        }
        // hitCount2 is shown as whole and two-digit hundredths: 5333 gives "53" and "33".
        title = replacePlaceholder(strings[56], (new StringBuffer()).append(hitCount2 / 100).toString(), 1);
        title = replacePlaceholder(title, (new StringBuffer()).append(padNumber(hitCount2 % 100, 2)).toString(), 2);
        queueScore(hitCount2, toPosition(hitCount2));
    }

    public static final void paintScene()
    {
        if(difficulty == 3)
        {
            tickGame();
            paintBackground();
            paintPlayer();
            return;
        }
        if(difficulty == 14)
        {
            drawBackground();
            graphics.setColor(0xffffff);
            drawLabel(1024, animations[stepCount].name, 64, 64, 33);
            return;
        }
        if(difficulty >= 4 && difficulty <= 6)
        {
            if(elapsedTicks == 10)
            {
                drawBackground();
                return;
            }
            if(difficulty == 5 && elapsedTicks == 8)
                tickGame();
            paintBackground();
            paintPlayer();
            int fade = 0;
            if (elapsedTicks == 5 && levelTime < 30000) {
                // Q16 fade from 1.0 to 0 over the first 1000 of levelTime. The levelTime < 30000
                // test also keeps levelTime << 16 below 2^31 (30000 * 65536 ≈ 1.97e9).
                fade = 65536 - (levelTime << 16) / 1000;
                if (fade < 0) {
                    fade = 0;
                }
            }
            drawEnergyBar(0, fade, true);
            if(elapsedTicks == 8)
                drawRowMarks();
        }
    }

    public static final void paintBackground()
    {
        projectPoint(0, 0, 23552);
        int i = screenYInt;
        if(mode == 1)
        {
            graphics.setColor(1580);
            graphics.fillRect(0, i - 128, 128, 128);
        } else
        {
            graphics.setColor(7315);
            graphics.fillRect(0, i - 128, 128, 128);
        }
        graphics.setColor(15352643);
        if(mode == 1)
            graphics.setColor(16732754);
        graphics.fillRect(0, i, 128, 128 - i);
        projectPoint(-12800, 0, 14080);
        int j = screenXInt;
        int k = screenYInt;
        projectPoint(51200, 0, 14080);
        int l = screenXInt;
        graphics.setColor(0x00FFFFFF);
        graphics.fillRect(j, k, l - j, 1);
        projectPoint(-12800, 0, 11776);
        int i1 = screenXInt;
        int j1 = screenYInt;
        projectPoint(51200, 0, 11776);
        int k1 = screenXInt;
        graphics.fillRect(i1, j1, k1 - i1, 1);
        projectPoint(0, 0, 23552);
        drawColumns(columnScroll >> 10, i + 1, columnOffset + 1, raceOver);
        projectPoint(51200, 0, 21504);
        int l1 = screenXInt;
        int i2 = screenYInt;
        projectPoint(51200, 0, 12288);
        projectPoint(51200, 0, 7680);
        int j2 = screenXInt;
        int k2 = screenYInt;
        graphics.setColor(mode == 1 ? 7395152 : 8901888);
        if(l1 < j2)
        {
            DirectUtils.getDirectGraphics(graphics).
                    fillTriangle(j2, i2, l1, i2, j2, k2, graphics.getColor() & 0x00FFFFFF | 0xff000000);
            graphics.fillRect(j2, i2, 128 - j2, k2 - i2);
        } else
        {
            DirectUtils.getDirectGraphics(graphics).
                    fillTriangle(l1, k2, j2, k2, l1, i2, graphics.getColor() & 0x00FFFFFF | 0xff000000);
            graphics.fillRect(l1, i2, 128 - l1, k2 - i2);
        }
        for(int l2 = -1; l2 < 2; l2++)
        {
            graphics.setColor(0x00FFFFFF);
            graphics.drawLine(l1 + l2, i2, j2 + l2, k2);
        }

        graphics.setColor(0x00FFFFFF);
        for(int i3 = 1; i3 < 4; i3++)
        {
            projectPoint(51200 - i3 * 2560, 0, 13344);
            int j3 = screenXInt;
            int k3 = screenYInt;
            projectPoint(51200 - i3 * 2560, 0, 12560);
            int l3 = screenXInt;
            int i4 = screenYInt;
            graphics.drawLine(j3, k3, l3, i4);
        }

        projectPoint(25600, 0, 14112);
        int j4 = screenXInt;
        int k4 = screenYInt;
        projectPoint(25600, 0, 11792);
        int l4 = screenXInt;
        int i5 = screenYInt;
        for(int j5 = -1; j5 < 2; j5++)
            graphics.drawLine(j4 + j5, k4, l4 + j5, i5);
    }

    public static final void paintPlayer()
    {
        boolean stopped = false;
        // && binds tighter than ||: stopped when speed is 0, or in state 8 with the stopped pose.
        if(speed == 0 || elapsedTicks == 8 && gear3Offset == 30720)
            stopped = true;
        projectPoint(gearOffset / 1000, 0, 12800);
        int i = screenYInt;
        drawTile(121, screenXInt, i, 3, 0);
        projectPoint(gearOffset / 1000, gear2Offset, 12800);
        int j = screenXInt;
        int k = screenYInt;
        if(stopped)
            drawTile(120, j, k + 2, 33, 0);
        else
            drawTile(gear3Offset >> 8, j, k, 33, 0);
        int l = getTileHeight(gear3Offset >> 8);
        int i1 = getTileHeight(gear3Offset >> 8);
        if(elapsedTicks == 9 || elapsedTicks == 8 && elapsed == 9)
        {
            int j1 = goldBonus * 128 / 750;
            drawSprite(1, j - (l >> 2) - (l >> 3) + (j1 * sineTable[((acceleration >> 8) + 90) % 360] >> 12), k - (i1 >> 1) - (i1 >> 2) + (i1 >> 4) + (j1 * -sineTable[((acceleration >> 8) + 180) % 360] >> 12), acceleration >> 8, 0);
        } else
        {
            int k1 = 0;
            if(elapsedTicks == 5)
            {
                k1 = sineTable[((gear3Offset * 360 / 4 >> 8) + 90) % 360] * 181 >> 23;
                k1 += 0;
            }
            int i2 = acceleration >> 8;
            if(stopped)
            {
                i2 = 502;
                j += 16;
                k1 += 9;
            }
            drawSprite(1, j - (l >> 2) - (l >> 3), k - (i1 >> 1) - (i1 >> 2) + (i1 >> 4) + (i1 >> 5) + k1, i2, 0);
            if(elapsedTicks == 6 && goldBonus % 2000 < 1000)
            {
                drawTile(57, j + (20 * sineTable[20] >> 15), (k - 39) + (20 * -sineTable[100] >> 14) + 3, 24, 0);
                drawTile(58, j + (20 * sineTable[80] >> 14), (k - 39) + (20 * -sineTable[170] >> 14) + 3 + 7, 20, 0);
            }
            if(elapsedTicks == 7 && gearOffset >= 43520 && goldBonus % 500 < 250)
                drawTile(128, 64, 64, 3, 0);
        }
        if(elapsedTicks != 5 && elapsedTicks != 8)
        {
            int l1;
            // Lean error picks one of tiles 52..56. Example: an error of 2731 gives 16386 >> 13 =
            // 2; 8320 gives 6, capped to 4.
            if((l1 = absoluteValue(83840 - acceleration) * 6 >> 13) > 4)
                l1 = 4;
            drawTile(52 + l1, j + (20 * sineTable[57] >> 14), (i - 39) + (20 * -sineTable[147] >> 14) + 3, 17, 0);
        }
        if(difficulty == 4 && elapsedTicks == 5 && (activeSlot >= 0 || levelTime <= 5000 || ! fastMode))
            drawFeedbackMarks(goldBonus, 80);
        // Same limit test as the deceleration in updateMotion: the border flashes and vibrates
        // while the player is being slowed.
        if(elapsedTicks == 7 && (acceleration <= 75520 || acceleration >= 89088))
        {
            graphics.setColor(16730698);
            graphics.fillRect(0, 0, 128, 5);
            graphics.fillRect(0, 128 - 5, 128, 5);
            graphics.fillRect(0, 0, 5, 128);
            graphics.fillRect(128 - 5, 0, 5, 128);
            vibrate(10);
        }
    }

    public static final int depthToHeight(int depth)
    {
        if(depth < 10500)
            return 250 - (depth - 9770) * 50 / 730;
        else
            return 200 - (depth - 10500) * 200 / 3700;
    }

    public static final int heightToDepth(int height)
    {
        // Inverse of depthToHeight with random jitter inside one height step. Example: height 200
        // gives 10500..10514.
        if(height >= 200)
            return 9770 + (nextPositiveRandom() % 720 + (250 - height) * 730) / 50;
        else
            return 10500 + (nextPositiveRandom() % 3700 + (200 - height) * 3700) / 200;
    }

    public static final void startGame()
    {
        loadTileGroup(5);
        loadTileGroup(6);
        loadStringGroup(0);
        fading = true;
        if(mode == 3)
            acceleration = 0;
        else
            acceleration = 6 - playerCount;
        elapsedTicks = 0;
        frameDelays = new int[6];
        bridgeData = new int[6];
        if(!finished)
        {
            curvePoints = new int[30];
            ammoTable = new int[12];
            for(int i = 29; i >= 0; i--)
                curvePoints[i] = 0;

            for(int j = 11; j >= 0; j--)
                ammoTable[j] = 0;

        }
        obstacleLanes = new int[30];
        costs = new int[11];
        allocPressHistory();
        initLanes();
        raceOver = false;
        horizonTilt = 0;
    }

    /**
     * Drops what startGame loaded and allocated so the pair can run again.
     */
    public static final void releaseGame()
    {
        unloadTileGroup(5);
        unloadTileGroup(6);
        clearStringGroup(0);
        introShown = false;
        frameDelays = null;
        bridgeData = null;
        curvePoints = null;
        obstacleLanes = null;
        ammoTable = null;
        costs = null;
        clearPressHistory();
    }

    public static short angleTables[][];
    public static boolean started = false;
    public static short tileData[][] = new short[142][];
    public static boolean loadedFlags[];
    public static Font smallFont = Font.getFont(64, 1, 8);
    public static Font largeFont = Font.getFont(64, 0, 16);
    public static int selectedItem = -1;
    public static Graphics backBuffer = null;
    public static int frameTime;
    public static boolean fastMode;
    public static boolean settingEnabled;
    public static int idleTime;
    public static int counters[] = new int[4];
    public static int cellValues[];
    public static DataInputStream dataInput;
    public static boolean active = true;
    public static String strings[] = new String[98];
    public static Graphics graphics;
    public static DataOutputStream recordOutput;
    public static DataInputStream recordInput;
    public static boolean repaintPending;
    public static boolean overlayVisible;
    public static boolean dirty;
    public static Controller controller;
    public static boolean vibrationEnabled;
    public static boolean paused;
    public static int menuIndex;
    public static int scrollY;
    public static int scrollOffset;
    public static int playerCount;
    public static int stageNumber;
    public static int itemCount;
    public static int cursor;
    public static int queueLength;
    public static int loadIndex;
    public static int holdTime;
    public static boolean finished;
    public static int bestScore;
    public static int stepRate;
    public static int difficulty;
    public static int mode;
    public static int columnOffset;
    public static Stage animations[];
    public static byte packedData[];
    public static int lastBlock[];
    public static int levelTime;
    public static boolean isLevelDone;
    public static boolean fading;
    public static int phase;
    public static int stepCount;
    public static String title;
    public static short sineTable[];
    public static int horizonLine[];
    public static boolean raceOver;
    public static boolean introShown;
    public static boolean keyLocked;
    public static boolean laneLocked;
    public static int elapsedTicks;
    public static int elapsed;
    public static int goldBonus;
    public static int speed;
    public static int gearOffset;
    public static int gear2Offset;
    public static int acceleration;
    public static int gear1Active;
    public static int accumulator;
    public static int gear2Offset2;
    public static int gear2Y;
    public static int hitCount2;
    public static int gear3Offset;
    public static int horizonTilt;
    public static int centerX;
    public static int centerY;
    public static int stageIndex3;
    public static int stageIndex2;
    public static int stageIndex1;
    public static int slotAngles[];
    public static int bridgeData[];
    public static int depthTable[];
    public static int frameDelays[];
    public static int curvePoints[];
    public static int obstacleLanes[];
    public static int ammoTable[];
    public static int costs[];
    public static int stringOffsets[];
    public static int baseValue;
    public static int activeSlot;
    public static int cooldownTicks;
    public static int cooldownStart;
    public static int cameraX;
    public static int cameraZ;
    public static int cameraY;
    public static int cameraAngle;
    public static int columnScroll;
    public static int screenXInt;
    public static int screenYInt;
    public static int reelIndex;
    public static boolean finishReady;
}
