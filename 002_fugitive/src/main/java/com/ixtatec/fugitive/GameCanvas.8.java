package com.ixtatec.fugitive;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;

public final class GameCanvas extends Canvas implements Runnable {
    final int[] cellWidths;
    final int[][] spriteRows;
    final int[] sideFrames;
    final int[] altFrames;
    final int[] spriteHeight;
    final int[] frameIndex;
    final int[] frameCount;
    final int[] frameDelay;
    final int[] countdownFrames;
    final int[][] frameData2;
    int flags;
    int cursorY;
    boolean sceneLoaded;
    boolean sceneLoading;
    boolean stateFlag;
    Kart font;
    long lastTime;
    Mesh mesh;
    PolygonMode polygonMode;
    int[] packedData;
    byte[][] dataBlocks = new byte[12][];
    Image[] images = new Image[42];
    long startTime;
    int width;
    int height;
    boolean suspended;
    boolean enabled;
    int counter;
    int tick;
    int mode;
    int position;
    boolean ready;
    String message;
    int total;
    boolean waiting;
    int selection;
    int subState;
    int chaseLevel;
    int heatLevel;
    int eventCode;
    int actionCode;
    int animState;
    int itemCount;
    int scrollPos;
    int textSpeed;
    int storyImage;
    int eventFlags;
    int cursor;
    int coins;
    boolean confirmed;
    Background background;
    float scale;
    Transform transform;
    short[] indexBuffer;
    int[] colorBuffer;
    int state;
    byte stage;
    short pending;
    int elapsed;
    int step;
    int language;
    boolean failedFlag;
    short[] frameData;
    short[] colorShorts;
    Kart leftButton;
    Kart cameraLevel;
    Kart activeUnit;
    Kart player;
    Kart config;
    Mesh auxMesh;
    Mesh backMesh;
    Kart brakeButton;
    int phase;
    int timer;
    int delay;
    int frame;
    int ticks;
    int bonusCount;
    int checkpointCount;
    int pathStartB;
    int bonusTotal;
    int bonusTimer;
    int bonusStep;
    int fadeTimer;
    short[] indexData;
    int[] indexPairs;
    int pathLength;
    int[] laneOffsets;
    int[] digitImages;
    int sceneLayerCount;
    boolean frameReady;
    int bonusCount2;
    Kart[] units;
    Kart[] aiCars;
    Kart[] enemies;
    boolean[] flags2;
    int[] highScores;
    short[] normalData;
    short[] frameShorts;
    short[] faceData;
    short[] boneData;
    int[] meshPositions;
    int[] animFrames;
    String textBuffer;
    int dialogLines;
    int dialogLineIndex;
    String[] strings;
    int dialogColor;
    boolean gameOver;

    // Executes one story-script command; its operands are read with nextFrameIndex().
    private boolean handleEvent(int event) {
        // subState is reset on every command, so commands that do not set it leave 0.
        subState = 0;
        switch (event) {
        case -99:
            flushPendingEffects();
            return false;
        case -13:
        case -2:
        case -1:
            eventCode = nextFrameIndex();
            chaseLevel = nextFrameIndex();
            if (event == -13) {
                subState = 7;
            } else if (event == -2) {
                subState = 2;
            } else if (event == -1) {
                subState = 1;
            }
            // The copy lets the optional second string and the -13 suffix be appended without
            // touching strings[]. With no second operand, heatLevel is -1.
            String string = new String(strings[chaseLevel]);
            if (takePendingCount() > 0) {
                heatLevel = nextFrameIndex();
                string = string + " " + strings[heatLevel];
            } else {
                heatLevel = -1;
            }
            if (event == -13) {
                textBuffer = "" + config.delayMs;
                String suffix = new String(strings[362]);
                suffix += textBuffer;
                string += " " + suffix;
            }
            // The text wraps to the width minus 5. The second size argument is half the height
            // plus 15, so a height of 320 gives 175.
            itemCount = font.wrapText(string, 0, string.length(), width - 5, (height >> 1) + 15, 1, 0);
            scrollPos = 0;
            textSpeed = 2;
            try {
                // The new story image is loaded before the old one is unloaded. Bit 0x1 marks that
                // a story image is held, and the old one is unloaded only if its id differs.
                loadFrameImages(eventCode, false);
                if ((eventFlags & 0x1) != 0) {
                    if (storyImage != eventCode) {
                        unloadImage(storyImage);
                    }
                }
                eventFlags |= 0x1;
                storyImage = eventCode;
                // Bit 0x8 loads image 82 once, and only for the -2 command. Bits 0x2 and 0x4 do
                // the same for images 56 and 52.
                if ((eventFlags & 0x8) == 0) {
                    if (subState == 2) {
                        eventFlags |= 0x8;
                        loadFrameImages(82, false);
                    }
                }
                if ((eventFlags & 0x2) == 0) {
                    eventFlags |= 0x2;
                    loadFrameImages(56, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
                assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_state_story_share.hpp", 554, e.toString());
            } catch (Error e) {
                assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_state_story_share.hpp", 554, e.toString());
            }
            return true;
        case -12:
            return false;
        case -11:
            buildFrameTable();
            // After rebuilding the table, the next operand runs as a command itself. Its result is
            // ignored, and -11 always returns true.
            handleEvent(nextFrameIndex());
            return true;
        case -10:
            chaseLevel = nextFrameIndex();
            subState = 5;
            itemCount = font.wrapText(strings[chaseLevel], 0, strings[chaseLevel].length(), width - 5, (height >> 1) + 15, 1, 0);
            scrollPos = 0;
            textSpeed = 2;
            try {
                if ((eventFlags & 0x4) == 0) {
                    eventFlags |= 0x4;
                    loadFrameImages(52, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
                assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_state_story_share.hpp", 713, e.toString());
            } catch (Error e) {
                assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_state_story_share.hpp", 713, e.toString());
            }
            return true;
        case -9:
            chaseLevel = nextFrameIndex();
            subState = 4;
            return true;
        case -7: {
            // The operand is consumed even when the player is not culled, so the stream stays in
            // step.
            int value = nextFrameIndex();
            if (player.culled) {
                player.cash = 100;
                player.angle2 = 1;
                player.behaviorMode = 0;
                player.delayMs = value;
                setState(1);
                return true;
            }
            return false;
        }
        case -6:
            flushPendingEffects();
            subState = 6;
            if (animState == 2) {
                boolean proceed = true;
                if (player.dead && dialogColor >= activeUnit.boostCharge) {
                    if (config.angle2 == 3) {
                        try {
                            forceRepaint();
                            switchMode(4098);
                            // proceed stays true if switchMode throws, so updateRaceProgress still
                            // runs after the error is reported.
                            proceed = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                            assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_state_story_share.hpp", 848, e.toString());
                        } catch (Error e) {
                            assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_state_story_share.hpp", 848, e.toString());
                        }
                    } else {
                        activeUnit.incrementRaceTicks();
                        config.angle2 = activeUnit.boostCharge;
                        activeUnit.downforceFactor -= cellWidths[dialogColor];
                        // downforceFactor is clamped at 0 after the cell-width deduction.
                        if (activeUnit.downforceFactor < 0) activeUnit.downforceFactor = 0;
                        if (activeUnit.boostCharge <= 3) activeUnit.delayMs = activeUnit.boostCharge;
                        activeUnit.deleteProfile();
                    }
                }
                if (proceed) updateRaceProgress();
            } else if (animState != 3) {
                if (player.culled) {
                    activeUnit.braking = true;
                    activeUnit.keys[config.angle2] = 0;
                    activeUnit.deleteProfile();
                    updateRaceProgress();
                } else if (animState == 4) player.alive = false;
                else {
                    if (animState == 5) {
                        activeUnit.cash = player.cash;
                        activeUnit.deleteProfile();
                    } else if (activeUnit.keys[config.angle2] <= player.delayMs) {
                        activeUnit.keys[config.angle2] = player.delayMs + 1;
                        activeUnit.cash = player.cash;
                        activeUnit.deleteProfile();
                    }
                    updateRaceProgress();
                }
            } else updateRaceProgress();
            // actionCode is cleared on every path through -6, and -6 always returns false.
            actionCode = 0;
            return false;
        case -5:
            forceRepaint();
            flushPendingEffects();
            setState(1);
            return true;
        case -4:
            activeUnit.incrementRaceTicks();
            return false;
        case -3: {
            int spawnId = nextFrameIndex();
            if (spawnId == -2) {
                // Spawn -2 resolves by behaviorMode: 1, 2 and 3 map to 24, 25 and 26. Any other
                // mode keeps -2.
                switch (player.behaviorMode) {
                case 1:
                    spawnId = 24;
                    break;
                case 2:
                    spawnId = 25;
                    break;
                case 3:
                    spawnId = 26;
                }
            }
            forceRepaint();
            placeAtSpawn(spawnId, 8);
            if (!player.culled && !player.braking) {
                if (spawnId != 5 && spawnId != 4) {
                    if (spawnId == 3) setPosition(-15616, 22784, -128, 0, 0, 1048576);
                    else placeOnTile(0);
                } else setPosition(-64512, 25600, 0, 0, 0, 0);
            } else {
                switch (spawnId) {
                case 0:
                case 1:
                case 2:
                case 16:
                    setPosition(84000, -750, 0, 0, 0, 4194304);
                    break;
                default:
                    setPosition(84000, 0, 0, 0, 0, 4194304);
                }
            }
            int itemTotal = nextFrameIndex();
            int item = 0;
            // For spawns 8 and 15 outside dialogColor 1, slot 0 is skipped. Both bounds move up by
            // one, so the same number of operands is still read, into items 1..itemTotal.
            if ((spawnId == 8 || spawnId == 15) && dialogColor != 1) {
                itemTotal++;
                item++;
            }
            while (item < itemTotal) {
                if (!isSoftKey(spawnId, item)) setItemState(item, nextFrameIndex());
                else nextFrameIndex();
                item++;
            }
            bonusCount = 0;
            setState(7);
            return true;
        }
        default:
            // An unknown command is reported and then treated as handled, returning true.
            assertZero(0, "d:\\ptotest\\ff_fugitive\\src\\game_state_story_share.hpp", 950);
        }
        return true;

    }

    private void updateRecords() {
        player.finished = true;
        cursorY = cursor = 0;
        coins = 0;
        units[0].downforceFactor = units[0].lateralOffset = 0;
        countdown(elapsed - 5000);
        failedFlag = false;
        switch (player.blend) {
        case 5:
            player.active = false;
            // Stored times are elapsed minus 5000. Case 5 keeps the highest value, while cases 6
            // and 16 keep the lowest. Each slot is player.dataOffset / 2, so dataOffset 6 uses
            // slot 3. failedFlag becomes true whenever a stored record is replaced.
            if (elapsed - 5000 > activeUnit.cameraPos[player.dataOffset / 2]) {
                activeUnit.cameraPos[player.dataOffset / 2] = elapsed - 5000;
                failedFlag = true;
            }
            break;
        case 6:
            player.active = false;
            // When lapsLeft has reached pitch, the time is forced to 60004999, so the recorded
            // value becomes 59999999.
            if (units[0].lapsLeft >= player.pitch) elapsed = 60004999;
            if (elapsed - 5000 < activeUnit.axleData[player.dataOffset / 2]) {
                activeUnit.axleData[player.dataOffset / 2] = elapsed - 5000;
                failedFlag = true;
            }
            break;
        case 7:
            player.active = false;
            // Case 7 compares boostCharge rather than time, per slot and per player.alpha, and
            // keeps the smaller value.
            if (player.boostCharge < activeUnit.splits[player.dataOffset / 2][player.alpha]) {
                activeUnit.splits[player.dataOffset / 2][player.alpha] = player.boostCharge;
                failedFlag = true;
            }
            break;
        case 16:
            player.active = false;
            if (elapsed - 5000 < activeUnit.bestTimes[player.dataOffset / 2]) {
                activeUnit.bestTimes[player.dataOffset / 2] = elapsed - 5000;
                failedFlag = true;
            }
            break;
        }
        player.dead = false;
        player.active2 = false;
        // Blend 2 in state 5 drops to state 4 with bonusCount2 2. This must run before the state
        // 5/6 check below so that check no longer applies.
        if (player.blend == 2 && state == 5) {
            state = 4;
            bonusCount2 = 2;
        }
        if (state == 5 || state == 6) {
            bonusCount2 = player.behaviorMode + 1;
            if (state == 5) player.active2 = true;
        }
        // dead is set only outside states 5 and 6, and only when bonusCount2 is 1.
        if ((player.active || player.alive) && state != 5 && state != 6 && bonusCount2 == 1) player.dead = true;
        if (player.active) activeUnit.cash = player.cash;
        if (player.dead) {
            if (player.delayMs != -2) {
                if (player.delayMs == -1) {
                    activeUnit.downforceFactor += config.delayMs;
                    int i = config.angle2;
                    // Progress in buttonState only moves forward: it is raised to alpha + 1 unless
                    // it is already higher.
                    if (activeUnit.buttonState[i] <= player.alpha) activeUnit.buttonState[i] = player.alpha + 1;
                    int target = spriteRows[player.dataOffset / 2][player.alpha];
                    int multiplier = 9;
                    int time = elapsed - 5000;
                    if (units[0].distanceToCam != 0) {
                        // The multiplier falls linearly from 9 as distanceToCam grows, truncated
                        // and then floored at 1. For example, 44800 gives 9 - (int)4.5 = 5, and
                        // anything from about 79650 upward gives 1. A distance of 0 skips the
                        // formula and keeps 9.
                        multiplier = 9 - (int) (9.0F * ((float) units[0].distanceToCam / 89600.0F));
                        if (multiplier < 1) multiplier = 1;
                    }
                    // The integer division truncates before multiplying. For example, target 90000
                    // and time 72500 give 17500 / 1000 = 17, and 17 * 5 = 85. A time over target
                    // gives a negative bonus that lowers angularSpeed.
                    int bonus = (target - time) / 1000 * multiplier;
                    activeUnit.angularSpeed += bonus;
                    activeUnit.deleteProfile();
                    if (isState3() || isState1()) gameOver = true;
                    else tryContinue(activeUnit.angularSpeed);
                } else {
                    // If either cash value is 100 or more, both become 85. A culled player then
                    // gets 0, overriding that.
                    if (activeUnit.cash >= 100 || player.cash >= 100) activeUnit.cash = player.cash = 85;
                    if (player.culled) activeUnit.cash = player.cash = 0;
                    if (!player.alive) activeUnit.downforceFactor += config.delayMs;
                }
            } else if (config.angle2 == 3) activeUnit.onTrack = true;
        }
        if (!player.alive) activeUnit.deleteProfile();
        if (state == 6) {
            cursorY = 0;
            cursor = 1;
        }
        if (player.lateralSpeed == 2) {
            if (!player.dead) updateAnimState();
            else cursor = 1;
            // A pending -12 is consumed and keeps the current state with cursor 0. Any other value
            // moves to state 8.
            if (takePendingCount() != -12) setState(8);
            else {
                nextFrameIndex();
                cursor = 0;
            }
        }
    }

    private void buildFrameTable() {
        // Every slot starts at -1, so slots no branch fills stay empty.
        for (int i = 0; i < 10; i++) {
            animFrames[i] = -1;
        }

        for (int i = 0; i < 4; i++) {
            units[i].paused = true;
        }

        animFrames[0] = activeUnit.delayMs;
        if (!player.culled) {
            if (player.active) {
                if (player.delayMs != -1) {
                    switch (dialogColor) {
                    case 0:
                        switch (player.delayMs) {
                        case 0:
                            animFrames[1] = 2816;
                            animFrames[2] = 3073;
                            break;
                        case 2:
                            animFrames[1] = 3329;
                            break;
                        }
                        if (player.braking && config.angle2 == activeUnit.boostCharge) {
                            animFrames[0] = 1;
                        }
                        break;
                    case 1:
                        switch (player.delayMs) {
                        case 1:
                            animFrames[1] = 3586;
                            break;
                        case 2:
                            animFrames[1] = 3842;
                            break;
                        case 4:
                            animFrames[1] = 6;
                            animFrames[2] = 6;
                            break;
                        case 5:
                            animFrames[0] = 1281;
                            animFrames[1] = 6;
                            break;
                        case 6:
                            animFrames[0] = 1281;
                            break;
                        }
                        // Braking overrides the delayMs choices and also clears slots 2 and 3.
                        if (player.braking) {
                            animFrames[0] = 1281;
                            animFrames[1] = 5;
                            animFrames[2] = -1;
                            animFrames[3] = -1;
                        }
                        break;
                    case 2:
                        switch (player.delayMs) {
                        case 1:
                            animFrames[1] = 6;
                            break;
                        case 5:
                            // Case 5 falls through on purpose, so it also sets slot 1 like cases 4
                            // and 7.
                            animFrames[0] = 1281;
                        case 4:
                        case 7:
                            animFrames[1] = 3843;
                            break;
                        }
                        if (player.braking && config.angle2 == activeUnit.boostCharge) {
                            animFrames[0] = 3;
                        }
                        break;
                    case 3:
                        switch (player.delayMs) {
                        case 1:
                            animFrames[1] = 3841;
                            break;
                        case 2:
                            animFrames[1] = 4101;
                            break;
                        case 4:
                            animFrames[1] = 4357;
                            animFrames[2] = 4609;
                            animFrames[3] = 4864;
                            break;
                        }
                        if (player.braking) {
                            animFrames[0] = 6;
                            animFrames[1] = 3;
                        }
                    }
                }
            }
        } else {
            switch (player.delayMs) {
            case 0:
            case -2:
                animFrames[0] = 1026;
                animFrames[1] = 768;
                break;
            case 1:
                animFrames[0] = 768;
            }
        }

        // Blend 6 overrides everything chosen above.
        if (player.blend == 6) {
            animFrames[0] = 6;
            animFrames[1] = 2562;
        }

        if (animFrames[0] == -1) {
            animFrames[0] = activeUnit.delayMs;
        }

        // Only values up to 255 index colorTable. Larger entries load no color entry.
        if (animFrames[0] <= 255) {
            units[0].mirrorKart.loadFromShorts(activeUnit.colorTable[animFrames[0]]);
        }

    }

    private void releaseResources2() {
        // Both flags are cleared before any release, so the scene counts as unloaded even if a
        // release below throws.
        sceneLoaded = false;
        sceneLoading = false;
        try {
            // The flag bits are checked in the order 8192, 4096, 16384. Only the first match is
            // released, because each branch returns.
            if ((flags & 8192) != 0) {
                selection = -1;
                returnToMenu();
                releaseGraphics();
                unloadImage(364);

                int i;
                for (i = 0; i < 9; i++) {
                    unloadImage(countdownFrames[i]);
                }

                // Images chosen by language must be released with the same language value that
                // loaded them.
                for (i = 0; i < 3; i++) {
                    unloadImage(frameData2[language][i]);
                }

                unloadImage(spriteHeight[language]);
                unloadImage(sideFrames[language]);
                unloadImage(altFrames[language]);
                unloadImage(360);
                unloadImage(356);
                unloadImage(352);
                unloadImage(348);
                unloadImage(344);
                unloadImage(340);
                unloadImage(336);
                unloadImage(332);
                unloadImage(328);
                unloadImage(324);
                digitImages = null;
                unloadImage(376);
                unloadImage(372);
                unloadImage(320);
                unloadImage(316);
                unloadImage(280);
                unloadImage(276);
                unloadImage(308);
                unloadImage(304);
                unloadImage(296);
                unloadImage(292);
                unloadImage(288);
                unloadImage(284);
                unloadImage(300);
                unloadImage(420);
                unloadImage(frameIndex[language]);
                unloadImage(frameCount[language]);
                unloadImage(frameDelay[language]);
                unloadImage(272);
                unloadImage(368);
                prepareFrame();
                unloadImage(player.cosHeading);
                clearToast();
                if (highScores != null) {
                    highScores = null;
                    highScores = null;
                }

                if (normalData != null) {
                    normalData = null;
                    normalData = null;
                }

                if (frameShorts != null) {
                    frameShorts = null;
                    frameShorts = null;
                }

                if (faceData != null) {
                    faceData = null;
                    faceData = null;
                }

                if (boneData != null) {
                    boneData = null;
                    boneData = null;
                }

                if (meshPositions != null) {
                    meshPositions = null;
                    meshPositions = null;
                }

                if (flags2 != null) {
                    flags2 = null;
                    flags2 = null;
                }

                if (indexPairs != null) {
                    indexPairs = null;
                    indexPairs = null;
                }

                flushPendingEffects();
                pathLength = 0;
                if (laneOffsets != null) {
                    laneOffsets = null;
                    laneOffsets = null;
                }

                for (i = 0; i < 4; i++) {
                    units[i].clearReferences();
                }

                // mirrorKart is cleared on aiCars 1 and 2 only, before every element's
                // clearReferences.
                for (i = 1; i < 3; i++) {
                    aiCars[i].mirrorKart = null;
                }

                for (i = 0; i < 3; i++) {
                    aiCars[i].clearReferences();
                }

                for (i = 0; i < 3; i++) {
                    enemies[i].clearReferences();
                }

                if (indexData != null) {
                    indexData = null;
                }

                if (frameData != null) {
                    frameData = null;
                }

                if (colorShorts != null) {
                    colorShorts = null;
                }

                if (player.baseAngle != -1) {
                    unloadImage(player.baseAngle);
                }

                checkpointCount = 0;
                pathStartB = 0;
                bonusTotal = 0;
                bonusTimer = 0;
                bonusStep = 0;
                fadeTimer = 0;
                // leftButton keeps its reference and only drops its nodes, while cameraLevel and
                // brakeButton are dropped entirely.
                leftButton.clearNodes();
                cameraLevel = null;
                brakeButton = null;
                indexBuffer = null;
                colorBuffer = null;
                resetRenderer();
                return;
            }

            if ((flags & 4096) != 0) {
                resetGame();
                resetRenderer();
                return;
            }

            if ((flags & 16384) != 0) {
                unloadImage(600);
                unloadImage(596);
                unloadImage(610);
                unloadImage(606);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\scene_share.hpp", 252, e.toString());
        } catch (Error e) {
            assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\scene_share.hpp", 252, e.toString());
        }
    }

    private void initScene() {
        try {
            if ((flags & 8192) != 0) {
                initRenderer();
                createOffscreen();
                sceneLayerCount = 0;
                resumeInput();
                // Only the arrays are created here; no element is assigned in this method.
                units = new Kart[4];
                aiCars = new Kart[3];
                enemies = new Kart[3];
                frameReady = false;
                resetLevelState();
                int offset = readShortAt(666);
                // The byte size sits in the upper 16 bits of the packed word. For example,
                // 0x00400000 gives 64 bytes, which is 32 shorts. The shift is arithmetic, and the
                // cast keeps it a signed short.
                short size = (short) ((packedData[667] & ~0xffff) >> 16);
                indexBuffer = new short[size >> 1];

                for (int idx = 0; idx < size >> 1; idx++) {
                    // Java evaluates operands left to right, so the first byte read becomes the
                    // low byte of each 16-bit entry.
                    short value = (short) (readChar(offset) | readChar(offset) << 8);
                    indexBuffer[idx] = value;
                }

                // The resource is released once its bytes are copied into indexBuffer. colorBuffer
                // is handled the same way below.
                releaseResource(666);
                offset = readShortAt(660);
                size = (short) ((packedData[661] & ~0xffff) >> 16);
                colorBuffer = new int[size >> 2];

                int color;
                for (int idx = 0; idx < size >> 2; idx++) {
                    // This is a little-endian 32-bit value: the bytes 0x11, 0x22, 0x33, 0x44 in
                    // that order give 0x44332211.
                    color = readChar(offset) | (readChar(offset) << 8 | (readChar(offset) << 16 | readChar(offset) << 24));
                    colorBuffer[idx] = color;
                }

                releaseResource(660);
                // state is assigned directly before setState(2) is called.
                state = 2;
                setState(2);
            } else if ((flags & 4096) != 0) {
                initRenderer();
                runPhase();
            } else if ((flags & 16384) != 0) {
                playEffect(642);
                prepareFrame();
                // A dialogLineIndex of -99 is kept. Any other value restarts at 0.
                if (dialogLineIndex != -99) {
                    this.dialogLineIndex = 0;
                }

                this.dialogLines = 1;
            }

            // The loaded flags are set only when no exception occurred. Otherwise both keep their
            // previous values.
            sceneLoaded = true;
            sceneLoading = false;
        } catch (Exception e) {
            e.printStackTrace();
            assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\scene_share.hpp", 214, e.toString());
        } catch (Error e) {
            assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\scene_share.hpp", 214, e.toString());
        }
    }

}
