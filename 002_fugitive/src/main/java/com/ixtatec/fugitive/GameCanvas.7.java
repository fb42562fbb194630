package com.ixtatec.fugitive;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;

public final class GameCanvas extends Canvas implements Runnable {

    // --- Instance fields ---
    volatile int runState;
    final int[] lapLabels;
    final int[] placeLabels;
    static Graphics screenGraphics;
    public Graphics3D graphics3D;
    int flags;
    int cursorY;
    boolean paused;
    Kart kart;
    boolean drawDirty;
    int[] packedData;
    Image[] images = new Image[42];
    byte[][] tileData = new byte[12][];
    Image[] images2 = new Image[42];
    boolean paused2;
    int width;
    int height;
    boolean running;
    int level;
    int viewWidth;
    boolean exiting;
    int hudFlags;
    int[] scores = new int[5];
    int selection;
    int[] hudOffsets;
    int carSpeed;
    int copCount;
    int subState;
    int heatLevel;
    int actionCode;
    int animState;
    int scrollPos;
    int textSpeed;
    boolean finished2;
    int coins;
    Background background2;
    float scale;
    Camera camera;
    int state;
    int elapsed;
    int activeLevel;
    int language;
    boolean hasMenu;
    boolean failedFlag;
    short[] frameData;
    short[] normalShorts;
    short[] pathCenter;
    Kart activeUnit;
    Kart player;
    Image backBuffer3;
    Graphics backGraphics;
    CompositingMode compositing;
    Appearance menuFont;
    Transform menuTransform;
    int ambientLevel;
    int checkpointCount;
    int pathStartB;
    int pathStartC;
    int bonus;
    int bonusTimer;
    int bonusStep;
    int bonusLimit;
    int boostTimer;
    short[] indexData;
    int pathLength;
    int[] laneOffsets;
    int pickupMask;
    int blockMask;
    int[] digitImages;
    Mesh[] playerMeshes;
    Mesh[] enemyMeshes;
    boolean propVisible;
    int bonusCount2;
    Kart[] units;
    Kart[] aiCars;
    Kart[] enemies;
    Kart[] pickups;
    int lastSide;

    // --- Methods ---
    private void updateAi() {
        // mode is read once, at the start of the update, before any events fire.
        final int mode = player.blend;

        // Finish-line detection for the first two cars.
        if (player.raceActive) {
            if (units[0].cameraY >= 175 || units[1].cameraY >= 175) {
                // lastSide is set only once, to whichever car crossed first. Unit 0 is tested
                // last, so if both cross in the same call, unit 0 wins.
                if (lastSide == -1) {
                    if (units[1].cameraY >= 175) lastSide = 1;
                    if (units[0].cameraY >= 175) lastSide = 0;
                }
                if (units[0].cameraY >= 175 && !finished2) {
                    // Runs only when unit 1 crossed first. finished2 makes event 8 fire once per
                    // race.
                    if (lastSide != 0) {
                        player.finished = true;
                        player.dead = false;
                        updateAnimState();
                    }
                    triggerEvent(8);
                    finished2 = true;
                }
            }

            // Waypoint advance and nearby-object events.
            if (state == 1) {
                final int next = units[0].checkpoint;
                if (next < pathLength) {
                    final int trigX = laneOffsets[next * 3 + 0];
                    final int trigY = laneOffsets[next * 3 + 1];
                    final int dx = trigX - units[0].posX;
                    final int dy = trigY - units[0].posY;
                    int dist = Math.abs(dx) + Math.abs(dy);
                    // octagonal distance approximation
                    final int minor = (Math.abs(dx) < Math.abs(dy)) ? dx : dy;
                    // Octagonal distance is |dx|+|dy| minus half the smaller magnitude. For
                    // dx=3000, dy=4000 it gives 7000-1500=5500 (true distance 5000), so the
                    // waypoint counts as reached.
                    dist -= Math.abs(minor) >> 1;
                    if (dist < 0x1900) { // 6400
                        units[0].checkpoint++;
                        // Code 1 marks the first waypoint and 2 marks every later one.
                        pickupMask = (next == 0) ? 1 : 2;
                        triggerEvent(9);
                    }
                }

                if ((blockMask & 8) == 0) {
                    for (int i = 0; i < 3; i++) {
                        // A trigger fires for each enemy in range, so one call can raise event 9
                        // several times. blockMask bit 8 mutes enemies and bit 4 mutes aiCars.
                        if (!enemies[i].paused && enemies[i].cameraDistance < 6250) {
                            pickupMask = 8;
                            triggerEvent(9);
                        }
                    }
                }
                if ((blockMask & 4) == 0) {
                    for (int i = 0; i < 3; i++) {
                        if (!aiCars[i].paused && aiCars[i].cameraDistance < 6250) {
                            pickupMask = 4;
                            triggerEvent(9);
                        }
                    }
                }
            }
        }

        // Mode-specific end conditions.
        switch (mode) {
            case 0: { // Count opponents ahead of the player.
                if (state != 1) break;
                int place = 1;
                // Opponents are units[1..behaviorMode]. A negative bonus always counts as ahead,
                // zero compares progress, and a positive bonus never counts. With two opponents
                // ahead, place is 3.
                for (int i = 1; i < player.behaviorMode + 1; i++) {
                    if (units[i].bonus < 0) {
                        place++;
                    } else if (units[i].bonus == 0) {
                        if (units[0].progress < units[i].progress) place++;
                    }
                }
                bonusCount2 = place;
                if (units[0].lapsLeft >= player.pitch) {
                    requestExit();
                }
                break;
            }

            case 1: {
                if (state != 1) break;
                if (units[1].aiState == 4) {
                    bonusCount2 = 1;
                    requestExit();
                } else if ((elapsed - 5000) < player.aiState) {
                    if (player.braking) {
                        if (units[0].lapsLeft >= player.pitch
                            || units[1].lapsLeft >= player.pitch) {
                            bonusCount2 = 2;
                            requestExit();
                            break;
                        }
                        return;
                    }
                    return;
                } else {
                    bonusCount2 = 2;
                    requestExit();
                }
                break;
            }

            case 2: {
                if (state != 1) break;
                // There is no break after this exit. If time has also run out in the same call,
                // bonusCount2 is then set to 1 and requestExit runs a second time.
                if (units[0].aiState == 4) {
                    bonusCount2 = 2;
                    requestExit();
                }
                if ((elapsed - 5000) < player.aiState) return;
                bonusCount2 = 1;
                requestExit();
                break;
            }

            case 3: {
                if (state != 1) break;
                if (units[0].checkpoint >= pathLength) {
                    bonusCount2 = 1;
                    requestExit();
                }
                if ((elapsed - 5000) < player.aiState) return;
                bonusCount2 = 2;
                requestExit();
                break;
            }

            case 16: {
                if (state == 1 && units[0].checkpoint >= pathLength) {
                    bonusCount2 = 1;
                    requestExit();
                }
                return;
            }

            case 6: {
                // Unlike modes 1-3, the exit checks in this mode run whatever the state is.
                if (units[1].aiState == 4) {
                    bonusCount2 = 1;
                    requestExit();
                }
                if (state == 1) {
                    boolean sameTier = false;
                    // tier is 0..3. The path of units[1] changes only when no unguarded enemy
                    // holds the same index array, compared by reference. A new tier is drawn on
                    // every call while state is 1.
                    int tier = (nextRandom() >> 16) & 3;
                    // Don't switch to a tier that an enemy already uses.
                    for (int i = 0; !sameTier && i < 3; i++) {
                        if ((tier == 1 && enemies[i].indices == frameData)
                            || (tier == 2 && enemies[i].indices == normalShorts)
                            || (tier == 3 && enemies[i].indices == pathCenter)
                            || (tier == 0 && enemies[i].indices == indexData)) {
                            sameTier = true;
                        }
                    }
                    if (!sameTier) {
                        switch (tier) {
                            case 1:
                                units[1].setIndices(frameData, pathStartB, bonusStep);
                                break;
                            case 2:
                                units[1].setIndices(normalShorts, pathStartC, bonusLimit);
                                break;
                            case 3:
                                units[1].setIndices(pathCenter, bonus, boostTimer);
                                break;
                            default:
                                units[1].setIndices(indexData, checkpointCount, bonusTimer);
                                break;
                        }
                    }
                }

                if (elapsed - 5000 < player.aiState) {
                    if (units[0].lapsLeft >= player.pitch) {
                        bonusCount2 = 2;
                        requestExit();
                    }
                } else {
                    bonusCount2 = 2;
                    requestExit();
                }
                break;
            }

            case 5: {
                // While racing, this mode stays in play until unit 0 reaches aiState 4.
                if (state == 1 && units[0].aiState != 4) return;
                break;
            }

            case 7: {
                if (units[0].lapsLeft >= player.pitch) {
                    requestExit();
                }
                return;
            }

            default:
                break;
        }
    }

    // ================================================================
    // RENDERING
    // ================================================================

    private void renderScene() {
        // The speedometer is not updated in states 7 and 3.
        if (state != 7 && state != 3) {
            updateSpeedometer();
        }

        // --- 3D world view ---
        setViewport(0, 48, width, (height - 48) - 16);
        updateCamera();
        screenGraphics.setClip(0, 48, width, (height - 48) - 16);
        beginRender();

        if (player.braking) {
            renderVisibleMeshes();
        } else {
            markVisibleMeshes();
            renderNearbyProps();
        }

        // Pickups: draw order depends on the player's active2 flag.
        if (units[0].active2) {
            for (int i = 0; i < 10; i++) {
                if (!pickups[i].paused) pickups[i].draw();
            }
        } else {
            for (int i = 9; i > -1; i--) {
                if (!pickups[i].paused) pickups[i].draw();
            }
        }

        // Target marker: next waypoint, or the opponent car.
        if (player.blend == 3 || player.blend == 16) {
            final int wp = units[0].checkpoint;
            if (wp < pathLength) {
                final float tx = laneOffsets[wp * 3 + 0];
                final float ty = laneOffsets[wp * 3 + 1];
                final int tz = laneOffsets[wp * 3 + 2];
                renderModel(tx, ty, tz);
            }
        } else if ((player.blend == 1 || player.blend == 6) && state != 7) {
            final float tx = units[1].posX, ty = units[1].posY;
            // The marker floats 400 units above the opponent car.
            final int tz = units[1].altitude + 400;
            renderModel(tx, ty, tz);
        }

        // --- Mini-map ---
        if (propVisible) {
            // The minimap is 32x32 with an 8-pixel margin above the bottom strip. These offsets
            // must match the frame drawn in renderHud.
            final int ox = (width - 32) - 8;
            final int oy = (height - 32) - 8 - 16;
            final Transform mt = new Transform();
            final Transform base = new Transform();
            mt.setIdentity();

            setViewport3D(ox, oy, 32, 32);
            graphics3D.clear(background2);
            camera.setParallel(90.0f, 1.0f, 0.5f, 400.0f);
            ((Transformable) camera).setTransform(mt);
            graphics3D.setCamera(camera, mt);

            // Player position in minimap coordinates (/256, Y flipped).
            final float wx = -units[0].posX * 2.0f / 512.0f;
            final float wy = -(-units[0].posY * 2.0f / 512.0f);
            float yaw = -units[0].heading2;
            mt.postScale(0.3f, 0.3f, 0.3f);
            // heading2 is a 24-bit angle, and 2.1457672e-5 is 360/2^24, so a yaw of 4194304 (a
            // quarter of 2^24) turns the map by 90 degrees.
            mt.postRotate(yaw * 2.1457672e-5f, 0.0f, 0.0f, 1.0f);
            mt.postTranslate(wx, wy, 0.0f);
            // Saved map transform; each marker starts from it.
            base.set(mt);
            mt.postRotate(90.0f, 1.0f, 0.0f, 0.0f);
            mt.postTranslate(0.0f, -39.0625f, 0.0f);
            renderMesh(playerMeshes, mt, 0);

            // Pickup markers.
            for (int i = 0; i < 10; i++) {
                if (!pickups[i].onTrack
                    && !pickups[i].paused
                    && !pickups[i].culled) {
                    int idx;
                    if (pickups[i].finished) {
                        // Finished pickups blink between meshes 2 and 1 as bit 0x100 of cursorY
                        // changes. Unfinished ones use mesh 0.
                        idx = (cursorY & 0x100) != 0 ? 2 : 1;
                    } else {
                        idx = 0;
                    }
                    mt.set(base);
                    int pix = pickups[i].posX;
                    int piy = pickups[i].posY;
                    if (player.blend == 1 && idx == 0) {
                        float[] trim = new float[2];
                        // Only in mode 1, and only for unfinished pickups, a true result replaces
                        // the marker position with the trimmed point.
                        if (intersectSegment(pix, piy, trim)) {
                            pix = (int) trim[0];
                            piy = (int) trim[1];
                        }
                    }
                    mt.postTranslate(
                        pix * 2.0f / 512.0f,
                        -(piy * 2.0f / 512.0f), 0.0f);
                    mt.postRotate(90.0f, 1.0f, 0.0f, 0.0f);
                    // -45*0.78125 is -35.15625 minimap units.
                    mt.postTranslate(0.0f, -45.0f * 0.78125f, 0.0f);
                    mt.postScale(7.0f, 7.0f, 7.0f);
                    renderMesh(enemyMeshes, mt, idx);
                }
            }

            // Next waypoint marker.
            if ((player.blend == 3 || player.blend == 16)
                && units[0].checkpoint < pathLength) {
                final int wp = units[0].checkpoint;
                int bx = laneOffsets[wp * 3 + 0];
                int by = laneOffsets[wp * 3 + 1];
                float[] trim = new float[2];
                if (intersectSegment(bx, by, trim)) {
                    bx = (int) trim[0];
                    by = (int) trim[1];
                }
                mt.set(base);
                mt.postTranslate(
                    bx * 2.0f / 512.0f,
                    -(by * 2.0f / 512.0f), 0.0f);
                mt.postRotate(90.0f, 1.0f, 0.0f, 0.0f);
                mt.postTranslate(0.0f, -45.0f * 0.78125f, 0.0f);
                mt.postScale(7.0f, 7.0f, 7.0f);
                renderMesh(enemyMeshes, mt, 4);
            }
        }

        // --- End 3D scene & HUD ---
        endRender();
        drawHud();
        // Counts once per rendered scene.
        activeLevel++;
    }

    // ================================================================
    // DRAWING / HUD
    // ================================================================
    private void renderHud() {
        setViewport(0, 0, width, height);
        drawQuad(368, 0, 0);

        drawCompassNeedle();
        for (int i = 0; i < units[0].lastGear; i++) {
            final int px = 86, py = 22 - i * 6;
            drawQuad(364, px, py);
        }
        drawSpeedGauge();

        if (player.blend == 6) {
            drawTachometer();
            drawRemainingTime(false);
            drawHealthBars();
        } else if (player.braking) {
            if (player.dataOffset == 7) drawTachometer();
            drawHealthBars();
        } else {
            boolean showGauge = true;
            switch (player.blend) {
                case 0: { // position and lap counters
                    drawQuad(placeLabels[language], 114, 47);
                    drawDigits(digitImages, bonusCount2, 145, 50, 1, 8);
                    drawDigits(digitImages, player.behaviorMode + 1, 160, 50, 1, 8);
                    drawQuad(lapLabels[language], 96, 60);
                    // The shown lap is lapsLeft+1, clamped to 1..pitch, so it never reads past the
                    // total.
                    int l = units[0].lapsLeft + 1;
                    if (l < 1) l = 1;
                    else if (l > player.pitch) l = player.pitch;
                    drawDigits(digitImages, l, 145, 63, 1, 8);
                    drawDigits(digitImages, player.pitch, 160, 63, 1, 8);
                    break;
                }
                case 1:
                    drawTachometer();
                    drawRemainingTime(true);
                    break;
                case 2:
                case 3:
                    drawRemainingTime(true);
                    break;
                case 16:
                case 5:
                    drawRemainingTime(false);
                    break;
                case 7:
                    drawElapsedTime();
                    drawTimer();
                    break;
                default:
                    showGauge = false;
                    break;
            }

            if (showGauge) {
                // Mini-map frame with the boost gauge around it.
                propVisible = true;
                final int wx = (width - 32) - 8;
                final int wy = (height - 32) - 8 - 16;
                final int cx = wx + 16, cy = wy + 16;
                setViewport(wx - 4, wy - 4, 40, 40);

                // Clamps the stored player.cash itself, not just the drawn value, so the gauge
                // never exceeds 36.
                if (player.cash > 100) player.cash = 100;
                // Maps cash 0..100 to a bar of 0..36 pixels. 50 gives (12800/100)*36>>8 = 18, 99
                // gives 253*36>>8 = 35, and only 100 reaches 36.
                final int gauge = ((player.cash << 8) / 100) * 36 >> 8;

                drawOutline(wx - 4, wy - 4, 40, 40, 0x00ffffff);
                drawOutline(wx - 3, wy - 3, 38, 38, 0x00000000);
                drawOutline(wx - 2, wy - 2, 36, 36, 0x00000000);
                if (gauge > 0) {
                    final int bx = wx - 3, by = wy - 3;
                    final int x2 = bx + 32 + 5;
                    final int y2 = by + 32 + 5;
                    int activate = 255;
                    if (gauge >= 36) {
                        // Full gauge blinks.
                        if ((cursorY & 0x200) == 0) {
                            activate = 0;
                        }
                        // The top bar appears only when the gauge is full. The bottom bar appears
                        // whenever gauge > 0.
                        drawRect(bx, by, 39, 2, (activate << 16) | (0 << 8) | 0);
                    }
                    drawRect(bx, y2, 39, 2, (activate << 16) | (0 << 8) | 0);
                    // Side bars grow upward from the bottom edge. For gauge 18 they start at by+20
                    // and are 18 pixels tall.
                    drawRect(bx, by + (34 + 4 - gauge), 2, gauge,
                        (activate << 16) | (0 << 8) | 0);
                    drawRect(x2, by + (34 + 4 - gauge), 2, gauge,
                        (activate << 16) | (0 << 8) | 0);
                }

                drawOutline(wx - 1, wy - 1, 34, 34, 0x00ffffff);
                drawLineSeg(cx, cy - 2, cx, cy + 2, 0x00ffffff);
                drawLineSeg(cx - 1, cy - 1, cx + 1, cy - 1, 0x00ffffff);
            }
        }

        setViewport(0, 0, width, height);
        drawHud3();
        if (state == 1) drawQuad(312, 0, height - 16);
    }

    private void handleKey(int key) {
        if (key == 1) {
            activeUnit.downforceFactor += 100000;
            return;
        }
        if (key == 19) {
            exiting = true;
            saveSettings();
            return;
        }
        if (key == 6) { // fill gauge
            player.cash = 100;
            return;
        }
        // Emptying the gauge and toggling bit 0x4 happen together on every press.
        if (key == 7) { // empty gauge and toggle flag 0x4
            player.cash = 0;
            if ((hudFlags & 0x4) == 0) {
                hudFlags |= 0x4;
            } else {
                hudFlags &= ~0x4;
            }
            return;
        }
        if (key == 18) {
            if ((hudFlags & 0x10) == 0) {
                hudFlags |= 0x10;
            } else {
                hudFlags &= ~0x10;
            }
            return;
        }
        if (key == 11) {
            drawDirty = !drawDirty;
            return;
        }
        if (key == 0) {
            activeUnit.boostCharge = 3;
            activeUnit.braking = true;
            activeUnit.onTrack = true;
            for (int i = 0; i < 4; i++) {
                activeUnit.keys[i] = 99;
                activeUnit.reserves[i] = 99;
            }
            return;
        }
        if (key == 5) {
            if ((hudFlags & 1) == 0) hudFlags |= 1;
            else hudFlags &= ~1;
            return;
        }
        if (key == 8) {
            if ((hudFlags & 8) != 0) hudFlags &= ~8;
            else hudFlags |= 8;
            return;
        }
        if (key == 9) {
            if ((hudFlags & 2) == 0) hudFlags |= 2;
            else hudFlags &= ~2;
            return;
        }

        // With 0x2000 clear, only profile keys work and only while 0x1000 is set. Gameplay keys
        // need 0x2000 and state 1.
        if ((flags & 0x2000) == 0) {
            if ((flags & 0x1000) == 0) return;
            if (key == 12) {
                // Clears the 15-character name before the profile is deleted and the mode
                // switches.
                for (int i = 0; i < 15; i++) activeUnit.nameChars[i] = '\0';
                activeUnit.deleteProfile();
                forceRepaint();
                switchMode(16384);
            } else if (key == 16) {
                // First press sets the flag; further presses increment the current slot.
                if (!activeUnit.braking) {
                    activeUnit.braking = true;
                } else {
                    // boostCharge picks the slot and is capped at 3, matching the four keys
                    // entries set at 570.
                    int slot = activeUnit.boostCharge;
                    if (slot >= 4) slot = 3;
                    activeUnit.keys[slot]++;
                }
            } else if (key == 17) {
                activeUnit.boostCharge++;
                // Caps boostCharge at 3 so it stays a valid keys index.
                if (activeUnit.boostCharge >= 4) {
                    activeUnit.boostCharge = 3;
                }
            }
            return;
        }

        if (state != 1) return;
        if (key == 3) handleAction(1);
        else if (key == 13) handleAction(2);
        else if (key == 14) handleAction(3);
        else if (key == 15) handleAction(4);
        else if (key == 4) handleAction(-1);
        else if (key == 10) {
            if (units[0].onTrack) {
                // Turn the heading by half a circle.
                units[0].heading2 -= 8388608;
                units[0].heading2 &= 0xffffff;
                units[0].heading2 += 8388608;
                units[0].onTrack = false;
                hudFlags |= 2;
            } else {
                units[0].onTrack = true;
            }
        }
    }

}
