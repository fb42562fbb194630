package com.ixtatec.fugitive;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

// The game's main canvas.
// Angles are fixed-point: a full turn is 0x1000000, so 2.1457672e-05F converts them to degrees.
public final class GameCanvas extends Canvas implements Runnable {
    int cursorY;
    boolean paused;
    int[] packedData;
    Image[] images = new Image[42];
    Image[] images2 = new Image[42];
    long lastTick;
    boolean paused2;
    int width;
    int height;
    boolean running;
    int viewX;
    int level;
    int viewWidth;
    int cheatIndex;
    int hudFlags;
    int[] scores = new int[5];
    int[] hudOffsets;
    int[] colors;
    int carSpeed;
    int copCount;
    int cursor;
    boolean hasAlert;
    int alertCode;
    int inputBits;
    Transform cameraTransform;
    boolean cameraLocked;
    float aspect;
    Camera camera;
    Transform cameraTransform2;
    Transform camera2;
    int state;
    byte byteFlag;
    int elapsed;
    int activeLevel;
    int pauseTime;
    int nextMenu;
    boolean hasMenu;
    int fogNear;
    int aniCount;
    Kart leftButton;
    int buttonWidth;
    int buttonHeight;
    int buttonX;
    int bankIndex;
    float fadeAlpha;
    Kart player;
    Kart brakeButton;
    int baseY;
    int ambientLevel;
    int baseY2;
    int brakeValue;
    int fogEnd;
    int fogColor;
    int fogOffset;
    int envPreset;
    int bestLapTime;
    int damageShown;
    int alarmLevel;
    int checkpointIndex;
    int checkpointCount;
    int bonusLimit;
    boolean flash;
    int hudX;
    int choiceIndex;
    Kart[] units;
    Kart[] aiCars;
    Kart[] pickups;
    Kart[] enemyPool;
    byte hintMode;
    short lastPhase;
    short ammo;
    short[] groupCounts;
    short[][][] faceShortData;
    short faceCount;
    short[][] groupTable;
    short[][][][] chunks;
    int[] randomSeeds;
    int[] levelScores;
    int[] randomTable;
    Transform horizonTransform;
    float[] horizonValues;

    final void changeState(int newState) {
        flash = true;
        // state keeps only the low byte, so newState must fit in a byte for later comparisons to
        // match.
        state = (byte)newState;
        if (newState != 3)
        {
            forceRepaint();
            System.gc();
        }
        // Every branch catches both Exception and Error and reports it with its own code, so the
        // pending menu handling and the clearing of flash still run afterwards, unless
        // assertWithMessage itself throws.
        try
        {
            if (newState == 1)
            {
                try
                {
                    hudX = 0;
                    inputBits = 0;
                    activeLevel = 0;
                    clearToast();
                    alarmLevel = 0;
                    elapsed = 0;
                    units[0].onTrack = true;
                    units[0].mirrorKart.finished = true;
                    if (player.blend == 3)
                    {
                        // Settling pass: each of the 50 steps moves the units, zeroes their
                        // velocities, resolves unit 0 against the other three, then applies
                        // update2. They separate without gaining speed.
                        for (int k1 = 0; k1 < 50; k1++)
                        {
                            for (int l1 = 0; l1 < 4; l1++)
                            {
                                // 1310 is 65536/50, the same reciprocal form tick passes as inv.
                                units[l1].update(50, 1310);
                            }
                            for (int i2 = 0; i2 < 4; i2++)
                            {
                                units[i2].velX = 0;
                                units[i2].blend = 0;
                                units[i2].boostCharge = 0;
                            }
                            for (int j2 = 1; j2 < 4; j2++)
                            {
                                units[0].checkCollision(units[j2], 50, 1310);
                            }
                            for (int k2 = 0; k2 < 4; k2++)
                            {
                                units[k2].update2(50, 1310);
                            }
                        }
                    }
                    tick(16);
                }
                catch (Exception exc)
                {
                    exc.printStackTrace();
                    assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 792, exc.toString());
                }
                catch (Error stop)
                {
                    assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 792, stop.toString());
                }
            } else
            if (newState == 2)
            {
                try
                {
                    forceRepaint();
                    nextMenu = -2;
                    inputBits = 0;
                    hasMenu = false;
                    loadFrameImages(536, false);
                }
                catch (Exception exc)
                {
                    exc.printStackTrace();
                    assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 800, exc.toString());
                }
                catch (Error stop)
                {
                    assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 800, stop.toString());
                }
            } else
            if (newState != 3)
            {
                if ((newState == 4) || (newState == 5) || (state == 6))
                {
                    try
                    {
                        updateRecords();
                    }
                    catch (Exception exc)
                    {
                        exc.printStackTrace();
                        assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 816, exc.toString());
                    }
                    catch (Error stop)
                    {
                        assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 816, stop.toString());
                    }
                } else
                if (newState == 7)
                {
                    try
                    {
                        ammo = 0;
                        bestLapTime = 0;
                        units[0].lateralOffset = 0;
                        alarmLevel = 0;
                        damageShown = 0;
                        checkpointIndex = 0;
                        for (int i1 = 0; i1 < 10; i1++)
                        {
                            pickups[i1].paused = true;
                        }
                        // cursorY is still reset after returnToMenu runs.
                        if (loadStageData() == -1)
                        {
                            returnToMenu();
                        }
                        cursorY = 0;
                    }
                    catch (Exception exc)
                    {
                        exc.printStackTrace();
                        assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 824, exc.toString());
                    }
                    catch (Error stop)
                    {
                        assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 824, stop.toString());
                    }
                } else
                if (newState == 8)
                {
                    try
                    {
                        // A copCount of -6 skips fetching and handling the next frame index.
                        if (copCount != -6)
                        {
                            copCount = nextFrameIndex();
                            handleEvent(copCount);
                        }
                    }
                    catch (Exception exc)
                    {
                        exc.printStackTrace();
                        assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 832, exc.toString());
                    }
                    catch (Error stop)
                    {
                        assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 832, stop.toString());
                    }
                } else
                if (newState == 9)
                {
                    inputBits = 0;
                    cursorY = 0;
                    damageShown = 0;
                    alarmLevel = 0;
                    checkpointIndex = 0;
                }
            } else
            {
                try
                {
                    inputBits = 0;
                    cursorY = 0;
                    hasAlert = false;
                    alertCode = 0;
                    clearSlots();
                    updateWorld();
                    handlePointer(642, 0);
                    clearEffect(642);
                    choiceIndex = 0;
                    hintMode = 0;
                }
                catch (Exception exc)
                {
                    exc.printStackTrace();
                    assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 808, exc.toString());
                }
                catch (Error stop)
                {
                    assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 808, stop.toString());
                }
            }
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
            assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 843, exc.toString());
        }
        catch (Error stop)
        {
            assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 843, stop.toString());
        }
        // State 3 skips both the forced repaint and this pause. State 2 has already cleared
        // hasMenu, so it never reaches startPause.
        if (newState != 3 && hasMenu)
        {
            try
            {
                hasMenu = false;
                startPause();
            }
            catch (Exception exc)
            {
                exc.printStackTrace();
                assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 852, exc.toString());
            }
            catch (Error stop)
            {
                assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 852, stop.toString());
            }
        }
        flash = false;
    }

    private void tick(int step) {
        damageShown -= step;
        if (damageShown < 0) {
            damageShown = 0;
        }
        if (alarmLevel > 0 || checkpointIndex != 0) {
            // From here on step is a third of the caller's value for the rest of tick, including
            // the timer, the physics and the camera.
            step /= 3;
            alarmLevel -= step;
            if (alarmLevel < 0) {
                alarmLevel = 0;
            }
            applyEnvironmentPreset();
        }
        if (state == 1 && (hudFlags & 8) == 0) {
            elapsed += step;
            // Integer division truncates toward zero, so this holds once elapsed passes 5000 (6000
            // - 5001 = 999 gives 0). After that fogNear grows with each step.
            if ((6000 - elapsed) / 1000 <= 0) {
                fogNear += step;
            }
        }
        // Bit 0x10000 cycles envPreset through 0, 1, 2 and is cleared (-65537 is ~0x10000), so
        // each press advances the preset only once.
        if ((inputBits & 65536) == 65536) {
            envPreset++;
            if (envPreset >= 3) {
                envPreset = 0;
            }
            applyEnvironmentPreset();
            inputBits &= -65537;
        }

        if (step != 0) {
            // inv is the step's reciprocal in 16.16 fixed point, e.g. step 16 gives 4096. The 1310
            // and 2114 passed elsewhere have the same form: 65536/50 and 65536/31.
            int inv = 65536 / step;
            // Insertion sort of the pickups by finish time
            for (int s = 1; s < 10; s++) {
                int key = pickups[s].finishTime;
                Kart item = pickups[s];
                int r = s;
                // Uses a strict comparison, so karts with equal finishTime keep their order. The
                // break at slot 0 stops the scan before index -1.
                while (pickups[r - 1].finishTime > key) {
                    pickups[r] = pickups[r - 1];
                    if (--r <= 0) {
                        break;
                    }
                }
                pickups[r] = item;
            }
            if (player.braking) {
                updateTargetState();
            }
            for (int p = 0; p < 10; p++) {
                enemyPool[p].advance(step);
            }
            hudX += step;
            // Fixed 31-unit sub-steps with the remainder carried over: hudX 20 plus step 16 gives
            // 36, so one update runs and 5 carries to the next tick.
            for (; hudX >= 31; hudX -= 31) {
                for (int r = 0; r < 10; r++) {
                    enemyPool[r].update(31, 2114);
                }
            }
            if (elapsed < 5000) {
            if (player.paused) {
                    units[0].downforceFactor = 500000000;
                    if (aniCount == 27) {
                        units[1].downforceFactor = 500000000;
                    }
                } else {
                    for (int r = 0; r < 10; r++) {
                        pickups[r].distance = 0;
                        pickups[r].velX = 0;
                        pickups[r].blend = 0;
                        pickups[r].reverseFlag = 0;
                    }
                }
            }
            for (int r = 0; r < 10; r++) {
                // Paused karts and those older than 2000 ticks take part in no collision. A pair
                // is tested only when both are within 1500 of each other on both axes, and each
                // pair is tested once.
                if (pickups[r].paused || pickups[r].ageTicks > 2000) {
                    continue;
                }
                for (int w = r + 1; w < 10; w++) {
                    if (!pickups[w].paused && pickups[w].ageTicks <= 2000
                            && Math.abs(pickups[r].posX - pickups[w].posX) < 1500
                            && Math.abs(pickups[r].posY - pickups[w].posY) < 1500) {
                        pickups[r].checkCollision(pickups[w], step, inv);
                    }
                }
            }
            if (!player.finished) {
                updateChase(step);
                updateGuards(step);
            }
            for (int r = 0; r < 10; r++) {
                enemyPool[r].update2(step, inv);
            }
        }
        if (state == 4 || state == 5) {
            units[0].velX = (int)(units[0].velX * 0.95F);
            units[0].blend = (int)(units[0].blend * 0.95F);
            for (int m = 0; m < player.angle2; m++) {
                aiCars[0].velX = (int)(aiCars[0].velX * 0.95F);
                aiCars[0].blend = (int)(aiCars[0].blend * 0.95F);
            }
        }
        updateCameraPosition(step);
        updateCameraRotation();
        if (!player.braking) {
            findNearestPoints();
        }
        updateAi();
        return;
    }



    private void updateCameraPosition(int step) {
        if (cameraLocked) {
            // The position follows unit 0 unless the player is both finished and braking.
            if (!player.finished || !player.braking) {
                buttonWidth = units[0].posX;
                buttonHeight = units[0].posY;
                buttonX = units[0].altitude;
            }
            if (false || 0 == 0) {
                bankIndex = units[0].heading2;

                if (state == 5 && !player.braking) {
                    // The target is 1/16 turn (22.5 degrees) past the current smoothed yaw.
                    bankIndex = baseY + 1048576;
                }
                if (state == 4 && !player.braking && player.blend == 0) {
                    Kart hit = new Kart(this);
                    leftButton.resolveCollision(enemyPool[0].indices[0] << 12, -enemyPool[0].indices[1] << 12, hit);
                    buttonWidth = enemyPool[0].indices[0] << 4;
                    buttonHeight = enemyPool[0].indices[1] << 4;
                    buttonX = hit.angularSpeed >> 8;
                    // Snaps both the target and the current yaw, a quarter turn (90 degrees) from
                    // the stored angle, and returns before any smoothing.
                    bankIndex = (enemyPool[0].indices[2] << 8) + 4194304;
                    baseY = (enemyPool[0].indices[2] << 8) + 4194304;
                    units[0].lateralOffset = 0;
                    damageShown = 0;
                    envPreset = 10;
                    applyEnvironmentPreset();
                    return;
                }
                bankIndex &= 16777215;
                // While braking, a target outside 45 to 135 degrees leaves baseY unchanged.
                if (player.braking && (bankIndex * 2.1457672E-005F < 45F
                        || bankIndex * 2.1457672E-005F > 135F)) {
                    return;
                }


                // Angles are 24-bit turns (0x1000000 is 360 degrees, 8388608 is 180). Shifting
                // baseY by a full turn when it is more than half a turn from the target makes the
                // smoothing take the short way round. For example, baseY 0x000100 and target
                // 0xFFFF00 give a difference near minus a full turn; adding 16777216 leaves 0x200.
                if (baseY - bankIndex > 8388608) {
                    baseY = baseY - 16777216;
                } else {
                    if (baseY - bankIndex < -8388608) {
                        baseY = baseY + 16777216;
                    }
                }
                baseY = baseY - bankIndex;
                // Works on the offset from the target. The offset is scaled by negLookup(-step *
                // 12) and shifted down 8 bits, then the target is added back and the result is
                // masked into 0..0xFFFFFF.
                baseY = (baseY >> 4) * (negLookup(-step * 12) >> 4) >> 8;
                baseY = baseY + bankIndex;
                baseY = baseY & 0xffffff;
            }
        }
    }

    private void updateCameraRotation() {
        // The value starts at 50 and rises by distance/2500, e.g. 100000 adds 40. A lateral offset
        // up to 750 adds offset/40. Above 750 it adds (3000 - offset)/100, which falls to 0 at
        // 3000 and goes negative beyond it. The total is clamped to 40..120.
        fadeAlpha = 50F;
        if (false || 0 == 0) {
            fadeAlpha += (float)units[0].distance / 2500F;
            if (units[0].lateralOffset > 0) {
                if (units[0].lateralOffset > 750) {
                    fadeAlpha += (float)(3000 - units[0].lateralOffset) / 100F;
                } else {
                    fadeAlpha += (float)units[0].lateralOffset / 40F;
                }
            }
            if (fadeAlpha >= 120F) {
                fadeAlpha = 120F;
            } else if (fadeAlpha <= 40F) {
                fadeAlpha = 40F;
            }
        }
        if (cameraLocked) {
            applyPerspective(fadeAlpha);
        }
        int newCameraDistance;
        if (bestLapTime == 2 || bestLapTime == 10) {
            newCameraDistance = brakeValue;
        } else {
            // The clamp to -300..500 comes before the lateral and brakeValue terms, so the final
            // distance can leave that range. A distance of 8000 gives 250, and an offset of 500
            // then subtracts 20.
            baseY2 = units[0].distance >> 5;

            if (baseY2 < -300) {
                baseY2 = -300;
            } else if (baseY2 > 500) {
                baseY2 = 500;
            }
            if (units[0].lateralOffset > 0) {
                baseY2 += (units[0].lateralOffset - 1500) / 50;
            }
            baseY2 += brakeValue;
            newCameraDistance = baseY2;
        }
        baseY2 = newCameraDistance;

        // baseY >> 8 passes a 16-bit angle, so a 24-bit yaw maps to 0..65535.
        int bx = (sinFixed(baseY >> 8) * baseY2) >> 14;
        int bz = (cosFixed(baseY >> 8) * baseY2) >> 14;

        cameraTransform.setIdentity();
        cameraTransform.postTranslate((float)(buttonWidth + bx) * 0.00390625F, (float)(buttonX + fogEnd) * 0.00390625F, (float)(buttonHeight + bz) * 0.00390625F);
        float camRX = fogColor;
        float camRY = fogOffset;
        if (bestLapTime != 2) {
            if (bestLapTime != 10) {
                cameraTransform.postRotate((float)baseY * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
                cameraTransform.postRotate((float)camRX * 2.1457672e-05F, 1.0F, 0.0F, 0.0F);
                cameraTransform.postRotate((float)0 * 2.1457672e-05F, 0.0F, 0.0F, 1.0F);
                cameraTransform.postRotate((float)camRY * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);

                // Pulls the camera probe in as fadeAlpha rises: 40 gives 1493 and 120 gives 1152.
                int camerZ = (int)((6.5F - fadeAlpha / 60F) * 256F);
                brakeButton.lateralOffset = units[0].wheels[2].lateralOffset;
                brakeButton.frontGap = units[0].wheels[2].frontGap;
                brakeButton.angularSpeed = units[0].wheels[2].angularSpeed;
                brakeButton.laneStep = units[0].wheels[2].laneStep;
                int sin2 = sinFixed(baseY >> 8);
                int cos2 = cosFixed(baseY >> 8);
                int negCos2 = -cos2;
                // Two probe points sit 300 to either side of the heading. Each starts from a rear
                // wheel's data, and it keeps the probe point itself when resolveCollision leaves
                // laneStep at -1.
                int x1 = (buttonWidth + ((camerZ * sin2) >> 14)) + ((-300 * negCos2) >> 14);
                int z1 = (buttonHeight + ((camerZ * cos2) >> 14)) + ((-300 * sin2) >> 14);
                leftButton.resolveCollision(x1 << 8, -z1 << 8, brakeButton);
                if (brakeButton.laneStep == -1) {
                    brakeButton.lateralOffset = x1 << 8;
                    brakeButton.frontGap = -z1 << 8;
                    brakeButton.angularSpeed = buttonX << 8;
                }
                // Projects the probe onto the heading direction. The shorter of the two results is
                // used, so the camera stops at the nearer obstacle.
                int dist1 = (((brakeButton.lateralOffset >> 8) - buttonWidth) * sin2) + (((-brakeButton.frontGap >> 8) - buttonHeight) * cos2);
                dist1 = dist1 >> 14;
                brakeButton.lateralOffset = units[0].wheels[3].lateralOffset;
                brakeButton.frontGap = units[0].wheels[3].frontGap;
                brakeButton.angularSpeed = units[0].wheels[3].angularSpeed;
                brakeButton.laneStep = units[0].wheels[3].laneStep;
                int x2 = (buttonWidth + ((camerZ * sin2) >> 14)) - ((-300 * negCos2) >> 14);
                int z2 = (buttonHeight + ((camerZ * cos2) >> 14)) - ((-300 * sin2) >> 14);
                leftButton.resolveCollision(x2 << 8, -z2 << 8, brakeButton);
                if (brakeButton.laneStep == -1) {
                    brakeButton.lateralOffset = x2 << 8;
                    brakeButton.frontGap = -z2 << 8;
                    brakeButton.angularSpeed = buttonX << 8;
                }
                int dist2 = (((brakeButton.lateralOffset >> 8) - buttonWidth) * sin2) + (((-brakeButton.frontGap >> 8) - buttonHeight) * cos2);
                dist2 = dist2 >> 14;
                if (dist1 <= dist2) {
                    dist2 = dist1;
                }
                ambientLevel -= 0;
                ambientLevel = (ambientLevel * 200) >> 8;
                ambientLevel += 0;
                cameraTransform.postRotate(-((float)ambientLevel * 2.1457672e-05F), 1.0F, 0.0F, 0.0F);

                int height = 2;
                // The scale factors reduce to dist2 / 256, the same 1/256 position scale used by
                // postTranslate above.
                cameraTransform.postTranslate(0.0F, (float)height, dist2 * 0.00390625F * 256F * 0.00390625F);
            } else {
                // Adds half a turn to the yaw.
                float bM = bankIndex + 0x800000;
                cameraTransform.postRotate(bM * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
                cameraTransform.postRotate(camRX * 2.1457672e-05F, 1.0F, 0.0F, 0.0F);
                cameraTransform.postRotate(0 * 2.1457672e-05F, 0.0F, 0.0F, 1.0F);
                cameraTransform.postRotate(camRY * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
            }
        } else {
            float bM = bankIndex;
            // While braking, a yaw outside 20 to 150 degrees resets the preset and uses the
            // smoothed baseY instead.
            if (player.braking && (bankIndex * 2.1457672e-05F < 20F || bankIndex * 2.1457672e-05F > 150F)) {
                envPreset = 0;
                applyEnvironmentPreset();
                bM = baseY;
            }
            cameraTransform.postRotate(bM * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
            cameraTransform.postRotate(camRX * 2.1457672e-05F, 1.0F, 0.0F, 0.0F);
            cameraTransform.postRotate(0 * 2.1457672e-05F, 0.0F, 0.0F, 1.0F);
            cameraTransform.postRotate(camRY * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
        }
    }


    private void advanceScene(int step) {
        // ammo is a short, so the compound add narrows silently. A phase past 32767 wraps
        // negative.
        ammo += step;
        if (ammo < lastPhase) {
            sampleCurveBlended(randomSeeds, ammo << 16, faceShortData[0], groupCounts[0]);
            sampleCurve(levelScores, ammo << 16, faceShortData[1], groupCounts[1]);
            sampleCurve(randomTable, ammo << 16, faceShortData[2], groupCounts[2]);
            // randomTable[2] must not be 0, or this throws ArithmeticException. A value of 1024
            // gives 64.
            fadeAlpha = 65536 / randomTable[2];
            applyPerspective(fadeAlpha);
            buttonWidth = hudOffsets[0];
            buttonHeight = hudOffsets[1];
            buttonX = hudOffsets[2];
            ambientLevel = colors[0] + (levelScores[0] << 8);
            baseY = colors[2] - (levelScores[1] << 8);
            horizonTransform.setIdentity();
            horizonTransform.postRotate((float)colors[2] * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
            horizonTransform.postRotate((float)colors[0] * 2.1457672e-05F, 1.0F, 0.0F, 0.0F);
            horizonTransform.postTranslate(-(float)randomSeeds[0] * 0.00390625F, -(float)randomSeeds[1] * 0.00390625F, randomSeeds[2] * 0.00390625F);
            horizonTransform.get(horizonValues);
            // Transform.get fills a row-major 4x4 matrix, so entries 3, 7 and 11 are the x, y and
            // z translation. The y part goes to buttonX and the z part to buttonHeight.
            buttonWidth = (int)(buttonWidth + horizonValues[3] * 256F);
            buttonHeight = (int)(buttonHeight + horizonValues[11] * 256F);
            buttonX = (int)(buttonX + horizonValues[7] * 256F);
            cameraTransform.setIdentity();
            cameraTransform.postTranslate((float)buttonWidth * 0.00390625F, (float)buttonX * 0.00390625F, (float)buttonHeight * 0.00390625F);
            cameraTransform.postRotate((float)baseY * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
            cameraTransform.postRotate(-((float)ambientLevel * 2.1457672e-05F), 1.0F, 0.0F, 0.0F);
            for (int a = 0; a < faceCount; a++) {
                int keyIndex = a;
                // For these aniCount values, or when player.blend is 1, enemy slots take the
                // curves in reverse order.
                if (aniCount == 27 || aniCount == 24 || aniCount == 25 || aniCount == 26 || player.blend == 1) {
                    keyIndex = (faceCount - 1) - a;
                }
                // A slot is unpaused and placed only when both of its curves sample. Otherwise it
                // keeps its previous state.
                if (!sampleCurveBlended(randomSeeds, ammo << 16, chunks[keyIndex][0], groupTable[keyIndex][0])
                        || !sampleCurve(levelScores, ammo << 16, chunks[keyIndex][1], groupTable[keyIndex][1])) {
                } else {
                    enemyPool[a].paused = false;
                    enemyPool[a].posX = hudOffsets[0];
                    enemyPool[a].posY = hudOffsets[1];
                    enemyPool[a].altitude = hudOffsets[2];
                    enemyPool[a].driftX = colors[0] + (levelScores[0] << 8);
                    enemyPool[a].driftY = colors[1] + (levelScores[2] << 8);
                    enemyPool[a].heading2 = colors[2] - (levelScores[1] << 8);
                    horizonTransform.setIdentity();
                    horizonTransform.postRotate((float)colors[2] * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
                    horizonTransform.postTranslate(-(float)randomSeeds[0] * 0.00390625F, -(float)randomSeeds[1] * 0.00390625F, randomSeeds[2] * 0.00390625F);
                    horizonTransform.get(horizonValues);
                    enemyPool[a].posX = (int)(enemyPool[a].posX + horizonValues[3] * 256F);
                    enemyPool[a].posY = (int)(enemyPool[a].posY + horizonValues[11] * 256F);
                    enemyPool[a].altitude = (int)(enemyPool[a].altitude + horizonValues[7] * 256F);
                    enemyPool[a].cameraDistance = 24999;

                    enemyPool[a].updateTransform();
                }
            }
            if (!player.braking) {
                findNearestPoints();
            }
            return;
        }
        // Pins the phase at its last frame before the settling steps and the return to the menu.
        ammo = (short)(lastPhase - 1);
        for (int d = 0; d < 10; d++) {
            for (int c = 0; c < 4; c++) {
                units[c].update(step, 1310);
            }
            for (int c = 0; c < 4; c++) {
                units[c].velX = 0;
                units[c].blend = 0;
                units[c].boostCharge = 0;
            }
            for (int c = 1; c < 4; c++) {
                units[0].checkCollision(units[c], step, 1310);
            }
            for (int c = 0; c < 4; c++) {
                units[c].update2(step, 1310);
            }
        }
        if (aniCount == 15 || aniCount == 2 || aniCount == 22 || aniCount == 27 || aniCount == 28) {
            player.paused = true;
            // Launch speed follows the heading and the torque margin. For aniCount 27 it is cut to
            // a quarter, and units[1] uses units[0]'s maxTorque.
            units[0].velX = units[0].cosHeading * (units[0].maxTorque - units[0].lateralSpeed) >> 14;
            units[0].blend = units[0].dataOffset * (units[0].maxTorque - units[0].lateralSpeed) >> 14;
            if (aniCount == 27) {
                units[0].velX >>= 2;
                units[0].blend >>= 2;
            }
            if (aniCount == 27 || aniCount == 22 || aniCount == 28) {
                units[1].velX = units[1].cosHeading * (units[0].maxTorque - units[1].lateralSpeed) >> 14;
                units[1].blend = units[1].dataOffset * (units[0].maxTorque - units[1].lateralSpeed) >> 14;
            }
        }
        returnToMenu();
    }
}
