package com.ixtatec.fugitive;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;

/**
 * Canvas that paints the game's menus, text pages and dialog boxes.
 */
public final class GameCanvas extends Canvas implements Runnable {
    final int[][] gridCells;
    final int[] lapLimits;
    final int[] gridOffsets;
    Thread gameThread;
    int lineHeight2;
    int lineCount;
    boolean hasHint;
    int flags;
    int cursorY;
    boolean running;
    Kart font;
    Mesh mesh;
    CompositingMode alphaCompositing;
    CompositingMode depthMode;
    int[] packedData;
    Image[] images = new Image[42];
    byte[][] tileData = new byte[12][];
    Image[] images2 = new Image[42];
    long lastTick;
    boolean paused;
    int width;
    int height;
    boolean exiting;
    int holdCount;
    int ammo;
    boolean suspended;
    String statusText;
    int[] scores = new int[5];
    boolean hasAlert;
    int alertCode;
    int level;
    int phase;
    Kart activeUnit;
    Kart player;
    int choiceIndex;
    Kart cameraTarget;
    Kart homeItem;
    String textBuffer;
    String[] strings;
    int clock;
    int deadline;
    boolean eventActive;
    boolean alertShown;
    int firstVisible;
    int dialogSpeed;
    int dialogDelay;
    int dialogWidth;
    String currentText;
    int dialogColor;
    int dialogTextColor;
    int labelWidth;
    int panelWidth;
    Kart focusItem;
    Kart activeMenu;
    byte menuMode;
    int dialogChoice;
    int scrollOffset;
    boolean fitsScreen;
    int lineStart;
    int listHeight;
    int state;
    int fgColor;
    int highlightColor;
    boolean gameOver;
    int fontSize;
    int fontStyle;
    int fontHeight;
    int fontWidth;

    /**
     * Paints the in-game option overlay, or the scrolling text page in mode 1, and updates
     * hasAlert.
     */
    private void paintOverlay() {
        // Mode 1 shows a scrolling text page instead of the option list.
        if (menuMode != 1) {
            setView(0, 0, width, this.height);
            int screenHeight = this.height;
            fillBox(0, 0, width - 0, screenHeight, 5592405);
            fillBox(3, 3, width - 0 - 6, screenHeight - 6, 6646889);
            // Mode 7 replaces the option rows with one wrapped message.
            if (menuMode != 7) {
                int tempY = 16 + 8;
                font.drawText(strings[34], 0, strings[34].length(), width >> 1, 13, 5);
                int hintSelected = this.choiceIndex;
                // one row is hidden when the player entry is not available
                if ((!player.active || player.culled || player.blend == 6) && this.choiceIndex >= 4) {
                    hintSelected--;
                }
                // The highlight row is at 32 + 16 * row. For example, choice 5 with the player row
                // hidden uses row 4 and y = 96.
                fillBox(0, 32 + 16 * hintSelected, width - 0, 16, 8947848);
                font.drawText(strings[36], 0, strings[36].length(), width >> 1, 37, 5);
                font.drawText(strings[39], 0, strings[39].length(), width >> 1, 53, 5);
                textBuffer = "";
                textBuffer = textBuffer + strings[328];
                textBuffer = textBuffer + " ";
                textBuffer = textBuffer + ammo;
                font.drawText(textBuffer, 0, textBuffer.length(), width >> 1, 69, 5);
                // tempY ends at the bottom of the last row. Three rows take it from 24 to 72, two
                // more take it to 104, and the player row adds 16. The last label then sits at
                // tempY - 3, which is 101 or 117, so it takes the player row's slot when that row
                // is hidden.
                tempY += 16 + 16 + 16;
                // Bit 9 of cursorY drives the blink, so the arrows show in alternate 512-step
                // halves of each 1024-step cycle.
                if (this.choiceIndex == 2 && (cursorY >> 9 & 1) == 1) {
                    if (ammo > 0) {
                        drawLeftArrow(20, 69);
                    }
                    // Ammo stays within 0 to 5, so only the arrows for a direction that can still
                    // change are drawn.
                    if (ammo < 5) {
                        drawRightArrow(width - 20 - 4, 69);
                    }
                }
                font.drawText(strings[28], 0, strings[28].length(), width >> 1, 85, 5);
                tempY += 16 + 16;
                if (player.active && !player.culled && player.blend != 6) {
                    tempY += 16;
                    font.drawText(strings[38], 0, strings[38].length(), width >> 1, 101, 5);
                }
                font.drawText(strings[37], 0, strings[37].length(), width >> 1, tempY - 3, 5);
                drawHud3();
                drawText(36, 1);
                if (this.choiceIndex != 2) {
                    drawText(11, 0);
                }
            } else {
                font.drawWrappedText(strings[42], 0, strings[42].length(), width - 24, width >> 1, this.height >> 1, 5, 0, -1, -1);
                drawHud3();
                drawText(3, 1);
                drawText(2, 0);
            }
            boolean alert;
            // hasAlert records whether the alert icon was drawn in this frame.
            if (alertCode != 0) {
                alert = true;
                drawQuad(616, (width >> 1) - 8, (this.height >> 1) - 12);
            } else {
                alert = false;
            }
            hasAlert = alert;
            return;
        }
        fillBox(0, 0, width, this.height, 6646889);
        setView(0, 4, width, listHeight);
        int textTop = 1024 + lineStart;
        drawTextLines(textTop, scrollOffset, listHeight / lineHeight2 + 1);
        fillBox(0, textTop, width, listHeight - textTop, 255);
        if (lineCount * lineHeight2 > listHeight && !fitsScreen) {
            // scroll bar
            setView(0, 0, width, this.height);
            fillBox(width - 4, 4, 3, listHeight, 16711680);
            // The thumb position and size scale with the share of lines scrolled and shown. For
            // example, listHeight 100, lineHeight2 10, lineCount 30 and scrollOffset 9 give thumbY
            // 93 * 9 / 30 + 4 = 31 and thumbHeight 93 * 10 / 30 = 31.
            int thumbY = (listHeight - 7) * scrollOffset / lineCount + 4;
            int thumbHeight = (listHeight - 7) * (listHeight / lineHeight2) / lineCount;
            // The clamp keeps the thumb inside the track.
            if (thumbHeight > listHeight - 7) {
                thumbHeight = listHeight - 7;
            }
            fillBox(width - 3, 3 + thumbY, 1, thumbHeight, 16777215);
        }
        drawHud3();
        drawText(13, 1);
    }

    /**
     * Paints the splash or menu screen for the current state, then any dialog box and the timed
     * alert on top.
     */
    private void paintScreen() {
        setView(0, 0, width, this.height);
        int screenHeight = this.height;
        boolean drawInstruction = false;
        hasHint = false;
        // State 1 paints the splash and state 3 paints menus. Any other state paints nothing, not
        // even the dialog box.
        if (state != 1) {
            if (state != 3) {
                return;
            }
            // With flags 4098 the menu text is loaded during paint. A failure is logged, and the
            // rest of the frame still draws.
            if (flags == 4098 && menuMode != 1) {
                fillBox(0, 0, width, this.height, 0);
                try {
                    forceRepaint();
                    loadMenuText(resourceName(3), true);
                    // The start is moved down by a full screen in 8-bit fixed point. For example,
                    // height 320 adds 81920.
                    lineStart += this.height << 8;
                } catch (Exception e) {
                    e.printStackTrace();
                    logError(0, "d:\\ptotest\\ff_fugitive\\src\\menu_share.hpp", 4949, e.toString());
                } catch (Error e) {
                    logError(0, "d:\\ptotest\\ff_fugitive\\src\\menu_share.hpp", 4949, e.toString());
                }
            } else if (menuMode != 1) {
                if (activeMenu == null) {
                    return;
                }
                setView(0, 0, width, screenHeight);
                drawBackground(screenHeight);
                drawHud3();
                int myAction = activeMenu.bodyParts[activeMenu.altitude].lateralOffset;
                if (menuMode != 4 && menuMode != 5 && menuMode != 6) {
                    if (activeMenu.lateralOffset == 9 || activeMenu.lateralOffset == 11
                            || activeMenu.lateralOffset == 10 || activeMenu.lateralOffset == 12) {
                        boolean hasData = false;
                        // Offsets 9 to 12 map to slots 0 to 3. A slot counts as open when it is
                        // below boostCharge or the unit is on track.
                        int i = activeMenu.lateralOffset - 9;
                        // The outer loop stops once data is found. Any split, best time or axle
                        // value other than 59999999, or any non-zero camera position, counts as
                        // saved data.
                        for (int j = 0; j < 4 && !hasData; j++) {
                            for (int k = 0; k < 4; k++) {
                                if (activeUnit.splits[j][k] != 59999999) {
                                    hasData = true;
                                }
                            }
                            if ((activeUnit.bestTimes[j] != 59999999) ||
                                    (activeUnit.cameraPos[j] != 0) ||
                                    (activeUnit.axleData[j] != 59999999)) {
                                hasData = true;
                            }
                        }
                        if ((hasData) &&
                                ((i < activeUnit.boostCharge) || (activeUnit.onTrack))) {
                            drawText(48, 0);
                        }
                    } else if (activeMenu.lateralOffset == 22) {
                        if (!canAct()) {
                            drawText(397, 0);
                        }
                    } else if (activeMenu.lateralOffset == 24 || activeMenu.lateralOffset == 25) {
                        if (!canAct()) {
                            drawText(13, 1);
                        }
                    } else if (activeMenu.lateralOffset != 20) {
                        // Bit 0x2000 in the selected entry's value suppresses the instruction
                        // line.
                        if (myAction != 0 && (activeMenu.bodyParts[activeMenu.altitude].lateralOffset & 0x2000) == 0) {
                            drawInstruction = true;
                        }
                    }
                    if (activeMenu != focusItem) {
                        if ((activeMenu.lateralOffset != 25) &&
                                (activeMenu.lateralOffset != 24) &&
                                (activeMenu.lateralOffset != 20) &&
                                (activeMenu.lateralOffset != 22)) {
                            drawText(13, 1);
                        } else if (!canAct()) {
                            drawText(13, 1);
                        }
                    } else {
                        drawText(10, 1);
                    }
                } else {
                    drawText(11, 0);
                    drawText(392, 1);
                }
                if (menuMode == 3) {
                    font.setPackedColor(fgColor);
                    // always throws NullPointerException
                    int length = ((Object[]) null).length;
                    return;
                }
                boolean optionHint = true;
                int tempX = width >> 1;
                int tempY = this.height >> 1;
                if (activeMenu != focusItem) {
                    if ((activeMenu.lateralOffset == 9)
                            || (activeMenu.lateralOffset == 11)
                            || (activeMenu.lateralOffset == 10)
                            || (activeMenu.lateralOffset == 12)) {
                        optionHint = false;
                    } else if ((activeMenu.lateralOffset == 20)
                            || (activeMenu.lateralOffset == 21)
                            || (activeMenu.lateralOffset == 24)
                            || (activeMenu.lateralOffset == 23)
                            || (activeMenu.lateralOffset == 22)) {
                        tempY = 24;
                        optionHint = true;
                    } else if ((activeMenu.lateralOffset == 25)) {
                        optionHint = false;
                    } else if ((activeMenu == focusItem)
                            || (activeMenu.lateralOffset == 4)
                            || (activeMenu.lateralOffset == 13)) {
                        optionHint = false;
                        tempY += 40;
                    } else if ((activeMenu.lateralOffset == 3)) {
                        tempY = this.height - 40;
                        optionHint = false;
                    } else if ((activeMenu.lateralOffset == 7)
                            || (activeMenu.lateralOffset == 8)) {
                        tempY = this.height - 60;
                        optionHint = false;
                    }
                } else {
                    tempY = this.height - 40;
                    optionHint = false;
                }

                if (optionHint) {
                    font.drawText(strings[activeMenu.posX], 0, strings[activeMenu.posX].length(), tempX, tempY, 1);
                    tempY += 23;
                }

                if ((activeMenu.lateralOffset == 4) || (activeMenu.lateralOffset == 6)) {
                    boolean locked;
                    if (activeMenu != homeItem) {
                        // Away from homeItem, an entry is locked past boostCharge. On
                        // cameraTarget's third entry it is also locked while keys are short of a
                        // positive gridOffsets target.
                        locked = dialogColor > activeUnit.boostCharge
                                || activeMenu == cameraTarget && gridOffsets[dialogColor] > 0 && activeMenu.altitude == 2
                                && activeUnit.keys[dialogColor] < gridOffsets[dialogColor];
                    } else {
                        // For homeItem, the slot equal to boostCharge also counts as locked,
                        // unless the unit is on track or the entry's data is 47.
                        locked = dialogColor >= activeUnit.boostCharge && !activeUnit.onTrack
                                && activeMenu.bodyParts[activeMenu.altitude].dataOffset != 47;
                    }
                    if (locked) {
                        // packedData[503] packs two signed 16-bit sizes, width in the high half
                        // and height in the low half; halving each centres quad 502. For example,
                        // 0x00200018 gives 32 by 24, so the offsets are 16 and 12.
                        drawQuad(502, (width >> 1) - ((short) ((packedData[503] & ~0xffff) >> 16) >> 1),
                                (this.height >> 1) - ((short) ((packedData[503] & 0xffff) >> 0) >> 1));
                        hasHint = true;
                    }
                }

                // The instruction label gives way to the lock icon.
                if (drawInstruction && !hasHint) {
                    drawText(11, 0);
                }

                // This keeps the selected entry inside a three-row window starting at
                // firstVisible. For example, altitude 5 with firstVisible 1 moves the window to
                // start at 3, and selecting above the window moves its top to the selection.
                if (firstVisible <= activeMenu.altitude) {
                    if (activeMenu.altitude - firstVisible > 2) {
                        firstVisible = activeMenu.altitude - 3 + 1;
                    }
                } else {
                    firstVisible = activeMenu.altitude;
                }
                if (activeMenu != focusItem) {
                    if (menuMode != 4 && menuMode != 5 && menuMode != 6 && firstVisible != 0 && (cursorY >> 9 & 1) != 0) {
                        drawUpArrow(width / 2, tempY);
                    }
                    // These screens list no entries, so the loop below draws nothing for them.
                    int itemCount = activeMenu.dataOffset;
                    if ((activeMenu.lateralOffset == 20) || (activeMenu.lateralOffset == 21)
                            || (activeMenu.lateralOffset == 24) || (activeMenu.lateralOffset == 25)) {
                        itemCount = 0;
                    }
                    if ((activeMenu.lateralOffset == 22)) {
                        itemCount = 0;
                    }
                    int itemCounter = firstVisible;
                    // at most three visible entries, skipping hidden ones
                    for (int i = 0; (itemCounter < itemCount) && (i < 3); i++, itemCounter++) {
                        // Entries whose active flag is set are passed over without using one of
                        // the three rows.
                        while (itemCounter < itemCount && activeMenu.bodyParts[itemCounter].active) {
                            itemCounter++;
                        }
                        if (itemCounter >= itemCount) {
                            break;
                        }
                        if (itemCounter == activeMenu.altitude) {
                            font.setPackedColor(highlightColor);
                            drawPanel(tempY + 1);
                        } else {
                            font.setPackedColor(fgColor);
                        }
                        int index = activeMenu.bodyParts[itemCounter].dataOffset;
                        // Entry 83 shows string 84 instead when dialogColor is 3.
                        if ((index == 83) && dialogColor == 3) {
                            index = 84;
                        }
                        if (index == 380) {
                            // The bar is a quarter of the screen wide with a 1-pixel white border,
                            // and it is filled with the entry's posX as a colour.
                            int barWidth = width >> 2;
                            int value = activeMenu.bodyParts[itemCounter].posX;
                            fillBox(tempX - (barWidth >> 1) - 1, tempY + 6 - 1, barWidth + 2, 10, 16777215);
                            fillBox(tempX - (barWidth >> 1), tempY + 6, barWidth, 8, value);
                        } else if (index == 79) {
                            // Progress is counted out of 4 stages. For example, 3 stages show 75%,
                            // and anything beyond 4 is capped at 100.
                            int value = activeUnit.stageProgress[dialogColor] * 100 / 4;
                            if (value > 100) {
                                value = 100;
                            }
                            textBuffer = "";
                            textBuffer = textBuffer + strings[index];
                            textBuffer = textBuffer + " (";
                            textBuffer = textBuffer + value;
                            textBuffer = textBuffer + "%)";
                            font.drawText(textBuffer, 0, textBuffer.length(), tempX, tempY, 1);
                        } else if (index == 328) {
                            textBuffer = "";
                            textBuffer = textBuffer + strings[328];
                            textBuffer = textBuffer + " ";
                            textBuffer = textBuffer + ammo;
                            font.drawText(textBuffer, 0, textBuffer.length(), tempX, tempY, 1);
                            if ((itemCounter == activeMenu.altitude)
                                    && ((cursorY >> 9 & 1) == 1)) {
                                if (ammo > 0) {
                                    drawLeftArrow(20, tempY + 7);
                                }
                                if (ammo < 5) {
                                    drawRightArrow(width - 20 - 4, tempY + 7);
                                }
                            }
                        } else if (index == 395) {
                            index = gridCells[dialogColor][itemCounter];
                            font.drawText(strings[index], 0, strings[index].length(), tempX, tempY, 1);
                        } else if (index == -873) {
                            int[] targets;
                            if (gridOffsets[dialogColor] > 0) {
                                targets = gridOffsets;
                            } else {
                                targets = lapLimits;
                            }
                            // The target is gridOffsets when its entry is positive, otherwise
                            // lapLimits, so that lapLimits entry must then be non-zero. For
                            // example, keys 6 against a target of 8 shows 75%, and the result is
                            // capped at 100.
                            int value = activeUnit.keys[dialogColor] * 100 / targets[dialogColor];
                            if (value > 100) {
                                value = 100;
                            }
                            textBuffer = "";
                            textBuffer = textBuffer + strings[80];
                            textBuffer = textBuffer + " ";
                            textBuffer = textBuffer + 1;
                            textBuffer = textBuffer + " (";
                            textBuffer = textBuffer + value;
                            textBuffer = textBuffer + "%)";
                            font.drawText(textBuffer, 0, textBuffer.length(), tempX, tempY, 1);
                        } else if (index == -877) {
                            int value = 0;
                            int currentY = activeUnit.keys[dialogColor];
                            if (gridOffsets[dialogColor] > 0 && currentY >= gridOffsets[dialogColor]) {
                                // The second stage counts only the keys past gridOffsets, against
                                // the span up to lapLimits, so lapLimits must exceed gridOffsets
                                // here. For example, lap 20, grid 8 and keys 14 give 6 * 100 / 12
                                // = 50%.
                                int targetY = lapLimits[dialogColor] - gridOffsets[dialogColor];
                                value = (activeUnit.keys[dialogColor] - gridOffsets[dialogColor]) * 100 / targetY;
                            }
                            if (value > 100) {
                                value = 100;
                            }
                            textBuffer = "";
                            textBuffer = textBuffer + strings[80];
                            textBuffer = textBuffer + " ";
                            textBuffer = textBuffer + 2;
                            textBuffer = textBuffer + " (";
                            textBuffer = textBuffer + value;
                            textBuffer = textBuffer + "%)";
                            font.drawText(textBuffer, 0, textBuffer.length(), tempX, tempY, 1);
                        } else {
                            font.drawText(strings[index], 0, strings[index].length(), tempX, tempY, 1);
                        }
                        tempY += 16;
                    }
                    // The down arrow is shown only when the loop stopped before reaching the last
                    // entry.
                    if (menuMode != 4 && menuMode != 5 && menuMode != 6 && itemCounter != activeMenu.dataOffset
                            && itemCount > 0 && (cursorY >> 9 & 1) == 1) {
                        drawDownArrow(width / 2, tempY + 6);
                    }
                } else {
                    drawPanel(tempY + 1);
                    int selected = activeMenu.altitude;
                    int index = activeMenu.bodyParts[selected].dataOffset;
                    font.setPackedColor(highlightColor);
                    font.drawText(strings[index], 0, strings[index].length(), tempX, tempY, 1);
                    // These side markers use the opposite blink phase to the arrows, since they
                    // are drawn while bit 9 is clear.
                    if ((cursorY & 0x200) == 0 && menuMode == 0) {
                        drawQuad(530, 3, tempY + 2);
                        drawQuad(526, width - 12 - 9, tempY + 2);
                    }
                }
            } else {
                fillBox(0, 0, width, this.height, 6646889);
                setView(0, 4, width, listHeight);
                drawTextLines(1024 + lineStart, scrollOffset, listHeight / lineHeight2 + 1);
                if ((lineCount * lineHeight2 > listHeight) && (!fitsScreen)) {
                    int barHeight = listHeight + 5;
                    setView(0, 0, width, this.height);
                    fillBox(width - 4, 4, 3, barHeight, 16711680);
                    int thumbY = (barHeight - 7) * scrollOffset / lineCount + 4;
                    // This track is 5 pixels taller than in paintOverlay, and the same formulas
                    // are applied to barHeight.
                    int thumbHeight = (barHeight - 7) * (barHeight / lineHeight2) / lineCount;
                    if (thumbHeight > barHeight - 7) {
                        thumbHeight = barHeight - 7;
                    }
                    fillBox(width - 3, 3 + thumbY, 1, thumbHeight, 16777215);
                }
                setView(0, 0, width, this.height);
                drawHud3();
                drawText(13, 1);
            }
        } else {
            fillBox(0, 0, width, this.height, 0);
            drawQuad(590, 0, 0);
            font.drawWrappedText(strings[329], 0, strings[329].length(), width - 16, width >> 1, 150, 1, 0, -1, -1);
        }

        // dialog box on top of the menu
        if (menuMode == 4 || menuMode == 5 || menuMode == 6) {
            // Layout from the outside in: a 2-pixel black frame, a 1-pixel white frame, a body
            // fontSize high and a footer fontStyle high.
            fillBox(fontWidth - 2, fontHeight - 2, panelWidth + 4, fontSize + fontStyle + 4, 0);
            fillBox(fontWidth - 1, fontHeight - 1, panelWidth + 2, fontSize + fontStyle + 2, 16777215);
            fillBox(fontWidth, fontHeight, panelWidth, fontSize, 6646889);
            fillBox(fontWidth, fontHeight + fontSize, panelWidth, fontStyle, 5592405);
            font.setPackedColor(dialogTextColor);
            fillBox(fontWidth, fontHeight, panelWidth, 5, 5592405);
            // dialogSpeed is compared as the total line count. The down arrow shows while lines
            // remain past the visible window, and the up arrow shows once the window has scrolled.
            if ((dialogDelay + dialogWidth < dialogSpeed - 1) && ((cursorY >> 9 & 1) == 1)) {
                drawDownArrow(fontWidth + (panelWidth >> 1), fontHeight + fontSize);
            }
            if ((dialogDelay > 0) && ((cursorY >> 9 & 1) == 1)) {
                drawUpArrow(fontWidth + (panelWidth >> 1), fontHeight + 3);
            }
            font.drawWrappedText(currentText, 0, currentText.length(), width - (labelWidth * 3),
                    width / 2, fontHeight + 1, 1, 0, dialogDelay, dialogDelay + dialogWidth);
            if (gameOver) {
                String tempS = new String(strings[281]);
                textBuffer = "" + activeUnit.angularSpeed;
                String line = tempS + " " + textBuffer;
                font.drawText(line, 0, line.length(), width >> 1, fontHeight + 16 * (dialogSpeed + 1), 1);
            }
            int y = fontHeight + fontSize + 3;
            if (menuMode == 4) {
                font.setPackedColor(highlightColor);
                int[] buttonX = {0, 0};
                // For example, width 240 puts strings[2] at 80 and strings[3] at 160, so
                // dialogChoice 0 highlights the right-hand button.
                buttonX[1] = width / 3;
                buttonX[0] = buttonX[1] * 2;
                fillBox(buttonX[dialogChoice] - 20, y, 40, 13, 0);
                font.drawText(strings[3], 0, strings[3].length(), buttonX[0], y - 3, 1);
                font.drawText(strings[2], 0, strings[2].length(), buttonX[1], y - 3, 1);
            } else {
                font.setPackedColor(highlightColor);
                int x = width >> 1;
                fillBox(x - 20, y, 40, 13, 0);
                font.drawText(strings[12], 0, strings[12].length(), x, y - 3, 1);
            }
        }

        // The alert icon appears only once the clock has passed the deadline, and it stays flagged
        // in alertShown.
        if (eventActive && deadline < clock) {
            drawQuad(616, (width >> 1) - 8, (this.height >> 1) - 12);
            alertShown = true;
        }
    }
}
