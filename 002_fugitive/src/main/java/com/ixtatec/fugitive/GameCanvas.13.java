package com.ixtatec.fugitive;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;

public final class GameCanvas extends Canvas implements Runnable {
    final int[][] gridCells;
    final int[] lapLimits;
    final int[] gridOffsets;
    final int[][] costTable;

    static int difficulty;
    static Graphics screenGraphics;

    // 3D Objects
    public Graphics3D graphics3D;
    int cursorY;
    boolean widescreen;
    Kart font;
    int stage;
    Transform[] transforms;
    CompositingMode blendOpaque;
    CompositingMode alphaCompositing;
    CompositingMode additiveCompositing;
    CompositingMode depthMode;
    Background background;
    int[] intData;
    byte[][] cachedBytes = new byte[12][];

    // Canvas
    int width;
    int height;
    boolean running;
    int level;
    int subState;
    boolean dirty2;
    int ammo2;
    String statusText;
    int[] scores = new int[5];
    int menuIndex;
    int menuCount;
    int menuOffset;
    int actionCode;
    int resultPage;
    Transform cameraTransform;
    float zoom;
    Camera camera;
    Transform camera2;
    Transform roadTransform;

    // Scratch buffers reused every frame
    float[] carPosition;
    float[] angles;

    Image backBuffer;
    Graphics backGraphics2;

    // Buffers
    short[] indexBuffer;
    int[] colorBuffer;

    int elapsed;
    int nextMenu;
    boolean keyHeld;
    Kart selectedItem;
    int selectedIndex;
    Kart activeUnit;
    Kart player;
    Kart config;
    Image backBuffer3;
    Graphics backGraphics;
    CompositingMode compositing;
    int baseY;
    int frameTime;
    int lastFrameTime;
    int pathLength;
    int bonusCount2;
    Kart[] units;
    Kart[] aiCars;
    Kart[] helpItems;
    Kart cameraTarget;
    String textBuffer;
    String[] strings;
    int clock;
    int currentZone;
    int deadline;
    boolean eventDone;
    int scriptPos;
    int lineHeight;
    int dialogColor;
    int dialogAlign;
    int colorHighlight;
    Kart[] rootItems;
    Kart homeItem;
    Kart activeMenu;
    Kart dialog;
    int cursorMode;
    boolean cursorVisible;
    boolean flagFirst;
    String pageText;

    // Camera animation values and targets, in fixed-point 8.8 units
    // (divide by 256.0f to get world units)
    int panelAnimX1;
    int panelAnimY1;
    int panelAnimX2;
    int panelTargetX1;
    int panelTargetY1;
    int panelTargetX2;
    int panelAnimY2;
    int panelTargetY2;
    int panelAnimX3;
    int panelTargetX3;

    Mesh[] meshes2;
    Transform sceneTransform;

    // Text entry state
    int groupStart;
    int cursorCol;
    int cursorRow2;
    int groupFlags;
    char currentChar;
    int charIndex;
    int inputCommand;
    boolean letterMode;
    int charWidth;
    char[] nameChars;
    char[] charOutBuffer;

    /**
     * Acts only once cursorY reaches 400. Bit 0x200 pauses before any other key is checked, and
     * any of bits 0x80, 0x100 or 0x200000 counts as confirming.
     */
    private void handleKeys(int keys) {
        if (cursorY >= 400) {
            if ((keys & 0x200) == 512) {
                forceRepaint();
                startPause();
                return;
            }
            if (resultPage != 0) {
                if (resultPage == 1 && (player.active || player.alive)) {
                    if ((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152) {
                        cursorY = 0;
                        resultPage = 0;
                        // When lateralSpeed is 2 the page closes without a level reset.
                        if (player.lateralSpeed != 2) {
                            resetToLevel(4097);
                            actionCode = 0;
                        }
                    }
                } else if ((keys & 0x80) == 128 && player.dead) {
                    resetToLevel(4097);
                    actionCode = 0;
                    // The stored value for this slot is only ever raised, to one past delayMs. An
                    // equal or lower entry is bumped and a higher one is kept.
                    if (activeUnit.keys[config.angle2] <= player.delayMs) {
                        activeUnit.keys[config.angle2] = player.delayMs + 1;
                    }
                } else {
                    if ((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152) {
                        resetToLevel(4097);
                        return;
                    }
                    if ((keys & 0x40) == 64) {
                        resetLevelState();
                        setState(2);
                        nextMenu = 5;
                    }
                }
            } else if ((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152) {
                if (player.lateralSpeed == 2) {
                    setState(8);
                    return;
                }
                cursorY = 0;
                resultPage++;
            }
        }
    }

    /**
     * A positive button ends the run through requestExit. Zero or a negative value instead sets
     * aiState 4 on the first angle2 aiCars and enters state 5.
     */
    private void handleAction(int button) {
        if (button > 0) {
            switch (player.blend) {
                case 0:
                case 7:
                    if (player.lateralSpeed == 2 && player.culled) {
                        actionCode = 58;
                    }
                    this.bonusCount2 = button;
                    units[0].lapsLeft = player.pitch;
                    break;
                case 1:
                    units[1].aiState = 4;
                    this.bonusCount2 = button;
                    break;
                case 2:
                    elapsed = player.aiState;
                    this.bonusCount2 = button;
                    break;
                case 3:
                    units[0].checkpoint = pathLength;
                    this.bonusCount2 = button;
                    break;
                // Case 5 still exits but leaves bonusCount2 unchanged.
                case 5:
                    break;
                case 16:
                    units[0].checkpoint = pathLength;
                    this.bonusCount2 = 1;
                    break;
                // Any blend value not listed leaves without calling requestExit.
                default:
                    return;
            }
            requestExit();
            return;
        }
        // aiCars must hold at least player.angle2 entries.
        for (int i = 0; i < player.angle2; i++) {
            aiCars[i].aiState = 4;
        }
        units[0].distanceToCam = 89601;
        setState(5);
    }

    private void renderScene2() {
        baseY = 0;
        // Setup rendering parameters
        setView(0, 0, width, height);
        screenGraphics.setClip(0, 0, width, height);

        sceneTransform.setIdentity();

        if (activeMenu == homeItem || activeMenu.lateralOffset == 0) {
            // Apply Pitch (Rot X) and Yaw (Rot Y)
            sceneTransform.postRotate(panelAnimY2, 1.0F, 0.0F, 0.0F);
            sceneTransform.postRotate(panelAnimX3, 0.0F, 1.0F, 0.0F);

            // Apply Translation (converting fixed-point 8.8 to float)
            sceneTransform.postTranslate(panelAnimX1 * 0.00390625F, panelAnimY1 * 0.00390625F, panelAnimX2 * 0.00390625F);
        } else {
            // Here translation comes first (T*R), so meshes turn about their own origin and then
            // sit at a fixed offset. scriptPos >> 5 divides by 32, so 2880 gives 90 degrees.
            sceneTransform.postTranslate(0.0F, 0.2390625F, -3.90625F);
            sceneTransform.postRotate(lineHeight, 1.0F, 0.0F, 0.0F);
            sceneTransform.postRotate(scriptPos >> 5, 0.0F, 1.0F, 0.0F);
        }

        applyPerspective(90.0F);

        // Reset the camera transform
        cameraTransform.setIdentity();

        beginRender();
        // Render Meshes
        for (int i = 0; i < meshes2.length; i++) {
            graphics3D.render(meshes2[i], sceneTransform);
        }
        if (eventDone) {
            dialog.angle = 0;
            dialog.drawModel(sceneTransform, false);
        }
        endRender();
    }

    private void updateCamera() {
        roadTransform.set(cameraTransform);
        roadTransform.transpose();

        camera.getProjection(camera2);
        camera2.postMultiply(roadTransform);

        // Pushing the point 10000 units along -Z leaves that far point, projected, in column 3 of
        // the matrix. carPosition needs at least 16 floats, filled row by row.
        camera2.postTranslate(0.0F, 0.0F, -10000.0F);
        camera2.get(carPosition);
        // Index 7 is the projected y and index 15 its w. A w of 0 would divide by zero below.
        if (carPosition[15] == 0.0F) {
            // No meaningful w component: fall back to a fixed horizon
            carPosition[15] = 4.0F;
            carPosition[7] = 1.0F;
        }

        // Project a far point to screen Y to place the horizon strip, clamped to -48..48
        int horizonY = (int) ((-carPosition[7] / carPosition[15] + 1.0F) / 2.0F * (height - 48 - 16) + 48.0F) - 128 + 16 + 16;
        if (horizonY <= 48) {
            if (horizonY < -48) {
                horizonY = -48;
            }
        } else {
            horizonY = 48;
        }

        // Scroll offset of the 64-pixel wide tiles
        int scanlineStart = ((baseY >> 8) * 640 >> 16) % 64;
        while (scanlineStart > 0) {
            scanlineStart -= 64;
        }
        for (int x = scanlineStart; x < width; x += 64) {
            drawQuad(player.cosHeading, x, horizonY);
        }
    }

    /**
     * cursorY serves as the clock here. cursorCol records when the last character was written, and
     * a new slot opens after 1000 units in letter mode or 60 otherwise.
     */
    private void handleTextInput(int keysPressed) {
        boolean charAdded = false;
        // A different key, or the same key after a pause, moves on to the next character
        if (letterMode) {
            if (cursorCol < cursorY - 1000 || this.groupStart != keysPressed) {
                // The slot index stops at 9, so nameChars and charOutBuffer need ten entries. The
                // delete keys and key 64 never open a new slot.
                if (this.groupFlags < 9 && keysPressed != 64 && keysPressed != 1024 && keysPressed != 4 && keysPressed != 512) {
                    charAdded = true;
                    this.groupFlags++;
                }
                currentChar = ' ';
                charIndex = 0;
            }
        } else if (cursorCol < cursorY - 60 || this.groupStart != keysPressed) {
            if (cursorRow2 < 9 && keysPressed != 64 && keysPressed != 1024 && keysPressed != 4 && keysPressed != 512) {
                charAdded = true;
                cursorRow2++;
            }
            currentChar = ' ';
            charIndex = 0;
        }

        // Remembering the key lets repeated presses keep cycling the same slot.
        this.groupStart = keysPressed;

        switch (keysPressed) {
            case 4:
            case 512:
            case 1024:
                // Delete the last character
                if (letterMode) {
                    // An index of -1 means nothing has been typed.
                    if (this.groupFlags <= -1) {
                        return;
                    }
                    // Blanks the current slot, then steps the index back.
                    this.nameChars[this.groupFlags--] = ' ';
                } else {
                    if (cursorRow2 <= -1) {
                        return;
                    }
                    charOutBuffer[cursorRow2--] = ' ';
                }
                return;
            // Falls through to rewrite the current slot with currentChar.
            case 64:
                inputCommand = 7;
                break;
            case 65536:
                advanceChar(0);
                break;
            case 131072:
                advanceChar(1);
                break;
            case 262144:
                advanceChar(2);
                break;
            case 524288:
                advanceChar(3);
                break;
            case 1048576:
                advanceChar(4);
                break;
            case 2097152:
                advanceChar(5);
                break;
            case 4194304:
                advanceChar(6);
                break;
            case 8388608:
                advanceChar(7);
                break;
            case 16777216:
                advanceChar(8);
                break;
            case 33554432:
                advanceChar(9);
                break;
            default:
                // An unknown key takes back the slot opened above.
                if (charAdded) {
                    if (letterMode) {
                        this.groupFlags--;
                    } else {
                        cursorRow2--;
                    }
                }
                return;
        }

        if (letterMode) {
            this.nameChars[this.groupFlags] = this.currentChar;
        } else {
            // Adding 48 turns a digit value into its character, so 7 is stored as '7'.
            charOutBuffer[this.cursorRow2] = (char) (this.currentChar + 48);
        }
        // Marks the time of this write for the timeout test above.
        cursorCol = cursorY;
    }

    private void setupTrack() {
        Kart cursorNode = activeMenu.bodyParts[activeMenu.altitude];
        int kb = cursorNode.lateralOffset;
        // Bit 0x10 takes priority; the 0x1F00000 bits are checked only when it is clear.
        if ((kb & 0x10) == 0) {
            if ((kb & 0x1F00000) != 0) {
                int flag = buttonToFlag(kb);
                dialog.setValueAt(flag, cursorNode.posX);
                cursorVisible = true;
                cursorMode    = 0;
            }
        } else {
            scheduleMenu(cursorNode.posX);
        }
        deadline = clock + 2000;
        int trackIdx = rootItems[homeItem.altitude].dataOffset;
        int rz;
        // The X1, Y1 and X2 targets are 8.8 fixed point, so -800 is -3.125 units. rz and
        // panelTargetY2 are whole degrees, matching the yaw and pitch renderScene2 reads from
        // panelAnimX3 and panelAnimY2. Tracks 251, 284 and 285 share one view, and unknown indexes
        // use the default.
        switch (trackIdx) {
            case 6:  panelTargetX1 = -800;  rz = 90;  panelTargetY1 = -289;  panelTargetX2 = 748;    panelTargetY2 = 20;   break;
            case 5:  panelTargetX1 = -100;  rz = 200; panelTargetY1 = -389; panelTargetX2 = -1252;  panelTargetY2 = -10;  break;
            case 10: panelTargetX1 = 1900;  rz = 270; panelTargetY1 = -889; panelTargetX2 = -152;   panelTargetY2 = 10;   break;
            case 7:  panelTargetX1 = -1400; rz = 140; panelTargetY1 = -389; panelTargetX2 = -752;   panelTargetY2 = 30;   break;
            case 8:  panelTargetX1 = 100;   rz = 40;  panelTargetY1 = -589; panelTargetX2 = 1548;   panelTargetY2 = 40;   break;
            case 9:  panelTargetX1 = 500;   rz = 0;   panelTargetY1 = -489; panelTargetX2 = 1548;   panelTargetY2 = 10;   break;
            case 251: case 284: case 285:
                     panelTargetX1 = 800;   rz = 290; panelTargetY1 = -389; panelTargetX2 = -752;   panelTargetY2 = 30;   break;
            default: panelTargetX1 = 506;   rz = 134; panelTargetY1 = -305; panelTargetX2 = 654;    panelTargetY2 = 30;   break;
        }
        panelTargetX3 = rz;
    }

    private void drawStats() {
        if (eventDone) {
            int speed, handling, armor;
            switch (currentZone) {
                case 0:  speed = 65; handling = 85; armor = 80; break;
                case 1:  speed = 75; handling = 85; armor = 80; break;
                case 2:  speed = 83; handling = 93; armor = 75; break;
                case 3:  speed = 100; handling = 100; armor = 100; break;
                case 4:  speed = 50; handling = 80; armor = 50; break;
                case 5:  speed = 90; handling = 90; armor = 60; break;
                default: speed = 50; handling = 50; armor = 50; break;
            }
            fillBox(9, 9, 102, 49, 0x808080);
            fillBox(10, 10, 100, 47, 0x000000);
            font.setPackedColor(0xFFFFFF);
            font.drawText(strings[374], 0, strings[374].length(), 15, 13, 0);
            fillBox(54, 17, 44, 9, 0xFFFFFF);
            fillBox(55, 18, 42, 7, 0x000000);
            // (value-50)*42/50 spans the 42-pixel bar: 50 draws nothing, 75 draws 21 pixels and
            // 100 fills it. Rows run handling, speed, armor from top to bottom.
            fillBox(55, 18, (handling-50)*42/50, 7, 0xA04040);
            font.drawText(strings[375], 0, strings[375].length(), 15, 25, 0);
            fillBox(54, 29, 44, 9, 0xFFFFFF);
            fillBox(55, 30, 42, 7, 0x000000);
            fillBox(55, 30, (speed-50)*42/50, 7, 0x40A040);
            font.drawText(strings[376], 0, strings[376].length(), 15, 37, 0);
            fillBox(54, 41, 44, 9, 0xFFFFFF);
            fillBox(55, 42, 42, 7, 0x000000);
            fillBox(55, 42, (armor-50)*42/50, 7, 0x4040A0);
            if (currentZone == activeUnit.delayMs) {
                font.drawText(strings[348], 0, strings[348].length(), 15, 61, 0);
            }
        }
    }

    private void drawRaceTimes() {
        Kart motorInfo = activeMenu.bodyParts[activeMenu.altitude];
        int trackIdx = buttonToFlag(motorInfo.lateralOffset);
        int bestTime = motorInfo.posX;
        int raceClock = activeUnit.delayMs;
        int savedTime = activeUnit.colorTable[raceClock][trackIdx];
        int infoX = width - 75;

        font.drawText(strings[362], 0, strings[362].length(), infoX, 16, 2);

        // Appending to "" turns the number into its decimal text.
        this.textBuffer = new StringBuffer().append("").append(activeUnit.downforceFactor).toString();
        font.drawText(this.textBuffer, 0, this.textBuffer.length(), infoX + 10, 16, 0);
        int timeX = infoX + 15;
        // The cost is shown only when bestTime differs from the stored time, and is 0 unless
        // bestTime is positive.
        if (bestTime != savedTime) {
            int time = 0;
            if (bestTime > 0) {
                time = costTable[currentZone][trackIdx];
            }
            font.drawText(strings[334], 0, strings[334].length(), infoX, 32, 2);
            this.textBuffer = new StringBuffer().append("").append(time).toString();
            font.drawText(this.textBuffer, 0, this.textBuffer.length(), timeX - 5, 32, 0);
        } else {
            font.drawText(strings[348], 0, strings[348].length(), timeX, 32, 2);
        }
    }

    // Draw a single lap/checkpoint time
    private void drawLapInfo(int y) {
        int checkpointTime = 0;
        // Blend values other than 16, 5, 7 and 6 show a time of 0. dialogColor indexes all four
        // tables, and blend 7 also uses player.alpha.
        if (player.blend == 16) {
            checkpointTime = activeUnit.bestTimes[dialogColor];
        } else if (player.blend == 5) {
            checkpointTime = activeUnit.cameraPos[dialogColor];
        } else if (player.blend == 7) {
            checkpointTime = activeUnit.splits[dialogColor][player.alpha];
        } else if (player.blend == 6) {
            checkpointTime = activeUnit.axleData[dialogColor];
        }
        showTime(checkpointTime);
        String timeStr = new String(strings[54]);
        // The line joins strings[54] with textBuffer as it stands after showTime.
        String full = new StringBuffer().append(timeStr).append(" ").append(textBuffer).toString();
        font.drawWrappedText(full, 0, full.length(), width, width>>1, y, 1, 0, -1, -1);
    }

    private void drawPauseMenu() {
        if (flagFirst) {
            drawCenteredText(261);

            String modeStr = new String(pageText);
            String hint = new String(strings[262]);
            String title = new StringBuffer().append(hint).append(" ").append(modeStr).toString();
            title = ellipsize(title, 5, width - 5);
            int hintY = (height >> 2) + 20;
            int explY = (height >> 2) + 40;
            int row = hintY;
            // The panel moves down to the second row when charWidth is nonzero. The text rows stay
            // where they are.
            if (charWidth != 0) {
                row = explY;
            }
            drawPanel(row);
            font.drawText(title, 0, title.length(), width>>1, hintY, 1);

            font.setPackedColor(colorHighlight);
            font.drawText(strings[263], 0, strings[263].length(), width>>1, explY, 1);

            drawHud3();
            drawText(11, 0);
        }
    }

    private void drawResultMenu() {
        drawCenteredText(260);
        int hintY = (height >> 2) + 20;
        int explY = (height >> 2) + 40;
        int row = hintY;
        if (charWidth != 0) {
            row = explY;
        }
        drawPanel(row);
        // Difficulty values other than 1, 2 and 3 leave the first row empty.
        switch (difficulty) {
            case 2:
                font.drawText(strings[304], 0, strings[304].length(), width>>1, hintY, 1);
                break;
            case 3:
                font.drawText(strings[305], 0, strings[305].length(), width>>1, hintY, 1);
                break;
            case 1:
                font.drawText(strings[266], 0, strings[266].length(), width>>1, hintY, 1);
                break;
        }

        font.setPackedColor(colorHighlight);
        font.drawText(strings[263], 0, strings[263].length(), width>>1, explY, 1);
        drawHud3();
        drawText(11, 0);
    }

    private void drawHud2() {
        // Setup rendering parameters
        setView(0, 0, width, height);
        fillBox(0, 0, width, height, 0x000000);
        drawQuad(536, 0, 0);
        font.setColor(255, 255, 255);

        // With a 240x320 screen the bar is 192x12 at (24, 288) and its fill is 187x6 at (26, 291),
        // centred by halving the spare room.
        int barHeight = (int)(height * 0.04f);
        int barWidth = (int)(width * 0.8f);
        int barY = (int)(height - height * 0.1f);
        int barX = (int)(width * 0.1f);

        int fillHeight = (int)(height * 0.02f);
        int fillWidth = (int)(width * 0.78f);
        int fillY = barY + (barHeight - fillHeight) / 2;
        int fillX = barX + (barWidth - fillWidth) / 2;

        int y = barY - 24;

        font.drawText(strings[32], 0, strings[32].length(), width>>1, y, 1);
        if (!player.braking && (!player.active || player.delayMs == -1)) {
            int id = player.dataOffset/2, idx2 = player.alpha;
            // Only columns under 4 are read. The gridCells row is picked by dataOffset / 2.
            if (idx2 < 4) {
                int textId = gridCells[id][idx2];
                y -= 16;
                font.drawText(strings[textId], 0, strings[textId].length(), width>>1, y, 1);
            }
        }

        // Progress bar
        fillBox(barX, barY, barWidth, barHeight, 0xFFFFFF);
        // A nextMenu of 15 or more fills the bar, and 5 fills a third (62 of 187 pixels). A
        // negative nextMenu gives a negative width and counts up by one per call until it reaches
        // 0.
        if (nextMenu < 15) {
            fillWidth = fillWidth * nextMenu / 15;
        }
        fillBox(fillX, fillY, fillWidth, fillHeight, 0xFF0000);

        if (nextMenu < 0) {
            nextMenu++;
        }

        // Titles are skipped while culled, or when lateralSpeed is 2 and delayMs is -2.
        if (!(player.culled || (player.lateralSpeed == 2 && player.delayMs == -2))) {
            int y3 = ((height >> 2) + 10 >> 1) - 14;
            int title;
            switch (player.blend) {
                case 1:
                    title = 59;
                    break;
                case 2:
                    title = 60;
                    break;
                case 3:
                    title = 62;
                    break;
                case 5:
                    drawLapInfo(y - 32);
                    title = 57;
                    break;
                case 6:
                    drawLapInfo(y - 32);
                    title = 58;
                    y3 = 10;
                    break;
                case 7:
                    drawLapInfo(y - 32);
                    title = 55;
                    y3 = (height >> 2) + 10 - 14;
                    break;
                case 16:
                    drawLapInfo(y - 32);
                    title = 56;
                    break;
                default:
                    // Unlisted blends show strings[33] when alive or at blend 0, otherwise
                    // strings[64], near the top.
                    if (player.alive || player.blend == 0) {
                        title = 33;
                    } else {
                        title = 64;
                    }
                    y3 = 6;
                    break;
            }
            font.drawWrappedText(strings[title], 0, strings[title].length(), width-16, width>>1, y3, 1, 0, -1, -1);
        }
    }

    private void updateGame() {
        if ((activeMenu.bodyParts[activeMenu.altitude].lateralOffset & 0x2000) != 0) {
            // ammo2 never goes past 5, yet saveSettings still runs when it is already at the cap.
            int old2 = ammo2;
            if (ammo2 < 5) {
                ammo2++;
                dirty2 = true;
                setCoins(ammo2);
                setWorldPaused(false);
            }
            // stopEffect fires only on the step from 0 to a positive count.
            if (old2 == 0 && ammo2 > 0) {
                stopEffect(642);
            }
            saveSettings();
        }
        if (activeMenu.lateralOffset == 4 || activeMenu.lateralOffset == 6) {
            // dialogColor cycles through 0..3.
            int newK0 = dialogColor + 1;
            if (newK0 >= 4) {
                newK0 = 0;
            }
            dialogColor = newK0;
            boolean autoAdvance;
            // A negative grid offset for the new slot enables helpItems[2], and a cameraTarget
            // resting on entry 2 is then moved to 1.
            if (gridOffsets[newK0] < 0) {
                autoAdvance = true;
            } else {
                autoAdvance = false;
            }
            helpItems[2].active = autoAdvance;
            if (cameraTarget.altitude == 2 && helpItems[2].active) {
                cameraTarget.altitude = 1;
            }
            int newLevel = activeUnit.keys[dialogColor];
            dialogAlign = newLevel;
        } else if (activeMenu.lateralOffset == 3) {
            dialogAlign++;
            int mX = lapLimits[dialogColor];
            // dialogAlign stays below the slot's lapLimits entry, so a limit of 3 stops it at 2.
            if (dialogAlign >= mX) {
                dialogAlign = mX - 1;
            }
            config.attachWithMode(player, dialogColor, dialogAlign);
        }
        if (activeMenu.lateralOffset == 9 || activeMenu.lateralOffset == 10
                || activeMenu.lateralOffset == 11 || activeMenu.lateralOffset == 12) {
            // Cycle through 9..12
            activeMenu.lateralOffset++;
            if (activeMenu.lateralOffset > 12) {
                activeMenu.lateralOffset = 9;
            }
        }
    }
}
