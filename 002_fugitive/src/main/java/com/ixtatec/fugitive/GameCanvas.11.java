package com.ixtatec.fugitive;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;

public final class GameCanvas extends Canvas implements Runnable
{
    // Per-language image resource ids
    final int[]       sideFrames;
    final int[]       altFrames;
    final int[]       spriteHeight;
    final int[]       frameIndex;
    final int[]       frameCount;
    final int[]       frameDelay;
    final int[]       countdownFrames;
    final int[][]     frameData2;

    CompositingMode   compositingMode;
    int               gameState;
    boolean           soundOn;
    boolean           vibrationOn;
    long              lastTick;
    Mesh              mesh;
    int[]             hudOffsets;
    Image[]           images  = new Image[42];
    Image[]           images2 = new Image[42];
    long              startTime;
    boolean           running;
    int               width;
    int               height;
    boolean           paused;
    boolean           exiting;
    int               level;
    int               selection;
    int               statusState;
    boolean           backPressed;
    boolean           fireHeld;
    boolean           isBusy;
    String            statusText;
    boolean           minimapDrawn;
    int               ambientLevel;
    boolean           antialias;
    int               cursorY;
    int[]             scores = new int[5];
    int               envPreset;
    int[]             colors;
    int[]             colData;
    int               itemIconY;
    int               attemptCount;
    boolean           paused2;
    float             scale;
    Transform         cameraTransform;
    Transform         viewTransform;
    short             cursorOffset;
    int               hudFlags;
    int               language;     // index into the per-language image tables
    int               nextMenu;     // current loading step (-1 = not loading)
    int               lightAngleY;
    int               startWaypoint;
    int               endWaypoint;
    int               collected;
    int               buttonWidth;
    int               buttonHeight;
    int               buttonX;
    int               baseY;
    Kart              activeUnit;
    Kart              player;
    int               lastHeading;
    int               frontLightTimer;
    int               bankIndex;
    int               checkpointCount;
    int               bonusTimer;
    short[]           indexData;    // waypoint data, 5 values per waypoint
    int[]             laneOffsets;
    int[]             digitImages;
    int               parallaxFactor;
    Mesh[]            playerMeshes;
    Mesh[]            enemyMeshes;
    boolean           propVisible;
    int               stateTimer;
    int               stateNext;
    int               stateResult;
    int               menuSelection;
    int               menuCount;
    float             menuScale;
    int               menuOffset;
    Kart[]            units;
    Kart[]            aiCars;
    Kart[]            enemies;
    Kart[]            kartList;
    Kart[]            enemyPool;    // composite list: [units(4)][aiCars(3)][enemies(3)]
    int               lastSide;
    int[]             animFrames;
    int               opponentColorMode;
    int               motionBlurAlpha;

    /**
     * Performs one step of loading a race, chosen by {@link #nextMenu}, and then
     * moves on to the next step. Once all steps are done the race stage is set.
     */
    private void advanceMenu(int direction)
    {

        // A negative nextMenu means no load is running, so the call returns without advancing.
        if (nextMenu < 0) return;

        // Steps 15 and above finish the load; this path returns before the increment at the end,
        // so nextMenu keeps its value.
        if (nextMenu >= 15)
        {
            unloadImage(536);
            // Stage 8 is used when lateralSpeed is 2, otherwise stage 7.
            setStage(player.lateralSpeed == 2 ? 8 : 7);
            return;
        }

        switch (nextMenu)
        {
            case 1:
                // HUD and menu images
                loadFrameImages(364, false);
                for (int i = 0; i < 9; i++) loadFrameImages(countdownFrames[i], false);
                for (int i = 0; i < 3; i++) loadFrameImages(frameData2[language][i], false);
                loadFrameImages(spriteHeight[language], false);
                loadFrameImages(sideFrames[language], false);
                loadFrameImages(altFrames[language], false);
                loadFrameImages(360, false);
                loadFrameImages(356, false);
                loadFrameImages(352, false);
                loadFrameImages(348, false);
                loadFrameImages(344, false);
                loadFrameImages(340, false);
                loadFrameImages(336, false);
                loadFrameImages(332, false);
                loadFrameImages(328, false);
                loadFrameImages(324, false);
                // Digit d maps to id 360 - 4*d, so index 0 is 360 and index 9 is 324, the same ids
                // loaded just above.
                digitImages = new int[]{360,356,352,348,344,340,336,332,328,324};
                loadFrameImages(376, false);
                loadFrameImages(372, false);
                loadFrameImages(320, false);
                loadFrameImages(316, false);
                loadFrameImages(280, false);
                loadFrameImages(276, false);
                loadFrameImages(308, false);
                loadFrameImages(304, false);
                loadFrameImages(296, false);
                loadFrameImages(292, false);
                loadFrameImages(288, false);
                loadFrameImages(284, false);
                loadFrameImages(300, false);
                loadFrameImages(420, false);
                loadFrameImages(frameIndex[language], false);
                loadFrameImages(frameCount[language], false);
                loadFrameImages(frameDelay[language], false);
                loadFrameImages(272, false);
                loadFrameImages(368, false);
                playEffect(639);
                break;
            case 2: {
                    // Garbage is collected on both sides of the scene load so memory freed by
                    // earlier steps can be reclaimed around it.
                    System.gc();
                    loadScene(player.label);
                    System.gc();
                }
            break;

            case 3:
                loadFrameImages(player.cosHeading, false);
                loadVertices(player.angle);
                if (!player.braking) loadPolygons(player.cameraY);
                System.gc();
                break;

            case 4:
            {
                int i;
                for (i = 0; i < 3; i++) {
                    aiCars[i] = new Kart(this, false, false);
                    aiCars[i].reset(-(i + 1));
                    aiCars[i].setIndices(indexData, checkpointCount, bonusTimer);
                    aiCars[i].paused   = true;
                    aiCars[i].finished = true;
                    aiCars[i].cash = 112;

                    // All three AI cars share the mirrorKart of aiCars[0], so its models must load
                    // on the first pass, and later changes to it affect every AI car.
                    if (i != 0) {
                        aiCars[i].mirrorKart = aiCars[0].mirrorKart;
                    } else {
                        aiCars[i].mirrorKart.loadModels(6, false, false);
                    }
                    aiCars[i].setDifficulty(6);
                }
                for (i = 0; i < 3; i++) {
                    enemies[i] = new Kart(this, false, false);
                    enemies[i].reset(-(i + 10));
                    enemies[i].paused        = true;
                    enemies[i].active = true;
                    enemies[i].setDifficulty(-1);

                    // When frontGap is -1 and the player is not braking, enemies get no models
                    // here.
                    if (player.frontGap == -1 && !player.braking) continue;
                    // Picks a model index from 0 to 4.
                    int v3 = Math.abs(nextRandom()) % 5;
                    enemies[i].mirrorKart.setCarColor(-1);
                    enemies[i].mirrorKart.buttonState[1] = -1;
                    enemies[i].mirrorKart.loadModels(v3, false, false);
                    enemies[i].mirrorKart.applyWingDecal();
                }

                // For example, a dataOffset of 3 gives 400.
                menuCount = 100 + player.dataOffset * 100;

                // Each tier covers two dataOffset values: 0–1 gives case 0, 2–3 case 1, 4–5 case
                // 2, and 6 or more the default.
                int diff = player.dataOffset / 2;
                switch (diff) {
                    case 0:
                        stateTimer        = 15; stateNext  = 4;
                        stateResult           = 0; menuSelection = 60;
                        menuScale    = 1.0f;  menuOffset  = 5;
                        break;
                    case 1:
                        stateTimer        = 10; stateNext  = 8;
                        stateResult           = 0; menuSelection = 40;
                        menuScale    = 1.2f;  menuOffset  = 8;
                        break;
                    case 2:
                        stateTimer        = 10; stateNext  = 8;
                        stateResult           = 5; menuSelection = 30;
                        menuScale    = 1.2f;  menuOffset  = 12;
                        break;
                    default:
                        stateTimer        = 8;  stateNext  = 15;
                        stateResult           = 8; menuSelection = 30;
                        menuScale    = 1.4f;  menuOffset  = 17;
                        break;
                }
                // With blend 1 the timer becomes 1 and stateNext triples, so 4 becomes 12.
                if (player.blend == 1) {
                    stateTimer = 1;
                    stateNext *= 3;
                }
            }
            break;

            case 5:
                // Cash comes from activeUnit when the player is active, otherwise 100 for blend 5
                // and 0 for anything else.
                player.cash = player.active ? activeUnit.cash : (player.blend == 5 ? 100 : 0);
                bankIndex  = player.braking ? 1 : 0;
                applyEnvironmentPreset();
                break;

            case 6:
                loadAnimation(player.driftX);
                loadModel(player.altitude, player.frontGap);

                if (!player.braking) {
                    if (player.active && player.delayMs == -1) {
                        // Tiers above 3 add no bonus.
                        switch (player.dataOffset/2) {
                            case 0: player.cash += 25; break;
                            case 1: player.cash += 35; break;
                            case 2: player.cash += 55; break;
                            case 3: player.cash += 75; break;
                        }
                    }

                } else {
                    // Start and end sit two waypoints in from each end; indexData holds 5 values
                    // per waypoint, so checkpointCount must be at least 3 for endWaypoint to
                    // follow startWaypoint.
                    startWaypoint = 2;
                    endWaypoint = checkpointCount - startWaypoint;
                    int startX = indexData[startWaypoint * 5 + 0] << 4;
                    // Coordinates are shifted left by 4, which multiplies each by 16.
                    collected = Math.abs((indexData[endWaypoint * 5 + 0] << 4) - startX);
                    player.cash=100;
                }


                // The cap also applies to the 100 set on the braking path, so that path ends at
                // 85; the earlier 25 to 75 bonuses can also push past it.
                if( player.cash > 85 )
                    player.cash=85;


                // Outside braking, startWaypoint keeps whatever value it already had.
                buttonWidth        = indexData[startWaypoint * 5 + 0] << 4;
                buttonHeight        = indexData[startWaypoint * 5 + 1] << 4;
                buttonX      = 0;

                if (player.damage == -1) {
                    if (player.blend == 6 || player.blend == 1) {
                        setupMesh("indicator.m3g");
                    } else {
                        mesh = null;
                    }
                } else {
                    loadTriangles(player.damage);
                    setupMesh("indicator.m3g");
                }

                break;

            case 7:
            {for (int i = 0; i < 4; i++) {
                // Existing karts are reused and only reset.
                if (units[i] == null) units[i] = new Kart(this, false, false);
                    units[i].reset(i);
                    units[i].setIndices(indexData, checkpointCount, bonusTimer);
                    units[i].finishSetup();
                    units[i].paused       = true;
                    units[i].setDifficulty(0);
                }
                // Blend 3 and 16 start from the first lane point instead of the waypoint, with
                // checkpoint 2 already reached.
                if (player.blend == 3 || player.blend == 16) {
                    int laneX = laneOffsets[0], laneY = laneOffsets[1];
                    units[0].checkpoint = 2;
                    buttonWidth       = laneX;
                    buttonHeight       = laneY;
                }
                for (int i = 0; i < 3; i++) {
                    aiCars[i].setIndices(indexData, checkpointCount, bonusTimer);
                    aiCars[i].paused   = true;
                    aiCars[i].finished = true;
                    aiCars[i].cash = 112;
                }
                for (int i = 0; i < 3; i++) {
                    enemies[i].paused        = true;
                    enemies[i].active = true;
                    if (player.frontGap == -1 && !player.braking) continue;
                    // Skips enemies whose models were already loaded in step 4, so each enemy
                    // loads its models only once.
                    if (enemies[i].mirrorKart.bodyMesh != null) continue;
                    int v6 = Math.abs(nextRandom()) % 5;
                    enemies[i].mirrorKart.setCarColor(-1);
                    enemies[i].mirrorKart.buttonState[1] = -1;
                    enemies[i].mirrorKart.loadModels(v6, false, false);
                    enemies[i].mirrorKart.applyWingDecal();
            }}
            break;

            case 8:
                buildFrameTable();

                units[0].onTrack = true;
                units[0].paused    = false;
                units[0].cash = 128;
                // The low byte selects the model; for 1026, set in step 14, that is 2.
                units[0].mirrorKart.loadModels(animFrames[0] & 0xFF, true, true);
                units[0].mirrorKart.finished = true;
                units[0].setDifficulty(animFrames[0] & 0xFF);
                break;

            case 9:
            case 10:
            case 11:
            {
                // Steps 9 to 11 set up cars 1 to 3, but only cars below behaviorMode + 1 are used,
                // so behaviorMode 2 prepares cars 1 and 2.
                int carIdx = nextMenu - 9 + 1;
                if (carIdx < player.behaviorMode + 1) {
                    units[carIdx].onTrack = false;
                    units[carIdx].paused    = false;

                    // A value of -1 means pick at random: mode 0 gives 0–1, mode 1 gives 0–2, mode
                    // 2 gives 1–2 and mode 3 gives 2–3. Any other mode leaves -1, whose low byte
                    // is 255.
                    if (animFrames[carIdx] == -1) {
                        switch (opponentColorMode) {
                            case 0: animFrames[carIdx] =           Math.abs(nextRandom()) % 2; break;
                            case 1: animFrames[carIdx] =           Math.abs(nextRandom()) % 3; break;
                            case 2: animFrames[carIdx] = 1      +  Math.abs(nextRandom()) % 2; break;
                            case 3: animFrames[carIdx] = 2      +  Math.abs(nextRandom()) % 2; break;
                        }
                    }

                    // Values above 255 carry a colour in their upper bits; the low byte is still
                    // the model.
                    if (animFrames[carIdx] > 255) units[carIdx].mirrorKart.setCarColor(animFrames[carIdx]);
                    else  units[carIdx].mirrorKart.setCarColor(-1);

                    units[carIdx].mirrorKart.loadModels(animFrames[carIdx] & 0xFF, false, true);
                    // Once any opponent is set up, the player's mirrorKart no longer has the
                    // finished flag set in step 8.
                    units[0].mirrorKart.finished = false;
                    // Every opponent takes its difficulty from the low byte of animFrames[0], not
                    // from its own entry.
                    units[carIdx].setDifficulty(animFrames[0] & 0xFF);
                }
                break;
            }

            case 12:
            {
                int i, j;
                for (i = 0; i < 4; i++) {
                    units[i].posX   = buttonWidth;
                    units[i].posY   = buttonHeight;
                    units[i].altitude = 0;
                    units[i].finishSetup();
                }

                // The shifts by 14 below treat these results as fixed-point values with 14
                // fraction bits.
                int dirX = -sinFixed(units[0].heading2 >> 8);
                int dirZ = -cosFixed(units[0].heading2 >> 8);
                // 4194304 is 2^22, a quarter of the 24-bit range that heading2 is masked to, which
                // gives the perpendicular direction.
                int perpX = -sinFixed((units[0].heading2 + 4194304) >> 8);
                int perpZ = -cosFixed((units[0].heading2 + 4194304) >> 8);

                // Line the karts up behind each other, alternating left and right
                int perpSign = 0;
                for (j = 0; j < 4; j++) {
                    // Karts sit 1, 1001, 2001 and 3001 units along the heading, with lateral
                    // offsets of -400, +400, -400 and +400.
                    int ahead = 1 + j * 1000;
                    units[j].posX = buttonWidth + ((dirX * ahead) >> 14);
                    units[j].posY = buttonHeight + ((dirZ * ahead) >> 14);
                    int lateral = perpSign != 0 ? 400 : -400;
                    units[j].posX += (perpX * lateral) >> 14;
                    units[j].posY += (perpZ * lateral) >> 14;
                    perpSign = perpSign != 0 ? 0 : 1;
                    units[j].finishSetup();
                }

                // For blend 3 and 16, units[0] is turned to face from lane point 0 toward the
                // point stored at indices 3 and 4; the grid positions set above are left as they
                // are.
                if (player.blend == 3 || player.blend == 16) {
                    int laneX  = laneOffsets[0], laneY  = laneOffsets[1];
                    int laneFX = -(laneOffsets[3] - laneX) << 16;
                    int laneFZ = -(laneOffsets[4] - laneY) << 16;
                    buttonWidth  = laneX;
                    buttonHeight  = laneY;
                    units[0].heading2 = fixedAtan2(laneFX, laneFZ) & 0xFFFFFF;
                }


                // This is the average x spacing between the first and last waypoint, plus
                // collected; checkpointCount must not be zero.
                int wpN  = units[0].indices[(units[0].checkpointCount - 1) * 5 + 0] << 4;
                int wp0  = units[0].indices[0x00] << 4;
                parallaxFactor = Math.abs(wpN - wp0) / units[0].checkpointCount + collected;
                // The initial heading becomes the reference for baseY and lastHeading.
                baseY = units[0].heading2;
                lastHeading = baseY;

                }break;

            case 13:
            {if (player.angle2 < 0) {
                    // A negative angle2 is replaced by a default from dataOffset: 0–1 gives 1, 2–5
                    // gives 2, and 6 or more gives 3.
                    player.angle2 = (player.dataOffset < 2) ? 1 : (player.dataOffset < 6) ? 2 : 3;
                }

                int j = 0;
                // Both arrays list the same karts in the same order: units, then aiCars, then
                // enemies.
                kartList = new Kart[10];
                enemyPool = new Kart[10];
                for (; j < 4;) kartList[j] = units[j++];
                for (j = 0; j < 3;) kartList[j + 4] = aiCars[j++];
                for (j = 0; j < 3;) kartList[j + 4 + 3] = enemies[j++];
                for (j = 0; j < 4;) enemyPool[j] = units[j++];
                for (j = 0; j < 3;) enemyPool[j + 4] = aiCars[j++];
                for (j = 0; j < 3;) enemyPool[j + 4 + 3] = enemies[j++];

                // Two passes of update, collision and update2, with velX, blend and boostCharge
                // zeroed each time, move the grid karts before the countdown begins.
                for (j = 0; j < 2; j++) {
                    int k;
                    for (k = 0; k < 4;) units[k++].update(direction, 1310);
                    for (k = 0; k < 4; k++) {
                        units[k].velX = 0;
                        units[k].blend  = 0;
                        units[k].boostCharge      = 0;
                    }
                    for (k = 1; k < 4;) units[0].checkCollision(units[k++], direction, 1310);
                    for (k = 0; k < 4;) units[k++].update2(direction, 1310);
                }

                for( int i = 0; i < 3; i++ )
                    enemies[i].paused=true;


                setCountdown( 100 );
            }
                finishSetup();
                break;

            case 14:
                if (player.culled) {
                    paused2 = false;
                    player.angle2    = 0;
                    attemptCount    = 0;
                    player.paused       = false;
                    // The low byte of 1026 is 2, which step 8 reads as the model index.
                    animFrames[0]
                            = 1026;
                    setItemState(0, animFrames[0]);
                    lastSide   = -1;
                }

                if (player.lateralSpeed != 2) {
                    if (!player.braking) {
                        if (player.blend == 7) {
                            setPosition(0, 0, 0, 0, 0, 4194304);
                            placeAtSpawn(21, 1);
                            placeOnTile(0);

                        } else if (player.blend == 5) {
                            setPosition(0, 0, 0, 0, 0, 4194304);
                            setItemState(1, 6);
                            setItemState(2, 6);
                            placeAtSpawn(22, 1);
                            placeOnTile(0);

                        } else if (player.blend == 16) {
                            setPosition(0, 0, 0, 0, 0, 4194304);
                            placeAtSpawn(21, 1);
                            placeOnTile(0);
                        } else {
                            switch (player.behaviorMode) {
                                case 1: placeAtSpawn(24, 1); break;
                                case 2: placeAtSpawn(25, 1); break;
                                case 3: placeAtSpawn(26, 1); break;
                            }
                            placeOnTile(0);
                        }
                    } else if (player.blend == 6) {
                        setItemState(0, 6);
                        setItemState(1, 2562);
                        placeAtSpawn(27, 1);
                        setPosition(0, 0, 0, 0, 0, 4194304);
                    } else {
                        setPosition(0, 0, 0, 0, 0, 4194304);
                        placeAtSpawn(15, 1);
                    }
                } else {
                    updateAnimState();
                }

                propVisible = false;
                playerMeshes = null;
                // Braking races get no minimap and leave enemyMeshes as it was; tier 3 and above
                // use the default minimap file.
                if (!player.braking) {

                    String minimapFile = "m_minimap.m3g";
                    switch (player.dataOffset/2) {
                        case 0: minimapFile = "la_minimap.m3g"; break;
                        case 1: minimapFile = "sf_minimap.m3g"; break;
                        case 2: minimapFile = "br_minimap.m3g"; break;
                    }
                    playerMeshes = loadMeshes(minimapFile, 1);
                    enemyMeshes = loadMeshes("diamonds.m3g", 1);
                }
                break;


            // Step 0 and any other step without a case only advance.
            default:
                break;
        }
        nextMenu++;
    }

}
