package com.ixtatec.fugitive;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Transform;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Drawing happens only inside paint. screenGraphics is set for its duration and nulled at the
     * end, except on the early return below, which leaves it untouched.
     */
    public final synchronized void paint(Graphics g) {
        if (backPressed) {
            return;
        }
        screenGraphics = g;
        if (!horizonVisible) {
            // A frame is drawn only while fireHeld and frameReady are both set.
            if (!backPressed && fireHeld && frameReady) {
                try {
                    // The 0x2000 bit takes precedence over 0x1000, which takes precedence over
                    // 0x4000. With none of them set, only the timing and readout run.
                    if ((screenFlags & 0x2000) != 0) {
                        if (!flash) {
                            if (state == 1) {
                                renderScene();
                            } else if (state == 4 || state == 6 || state == 5) {
                                drawStatusScreen();
                            } else if (state == 3) {
                                drawModeThreeScreen();
                            } else if (state == 2) {
                                drawModeTwoScreen();
                            } else if (state == 7) {
                                // State 7 draws nothing while ammo is zero or negative.
                                if (ammo > 0) {
                                    // While braking, the scene is rendered without being prepared
                                    // again for this frame.
                                    if (!player.braking) {
                                        prepareScene();
                                    }
                                    renderScene();
                                    drawHud3();
                                    drawQuad(312, 0, height - 16);
                                    drawText(394, 1);
                                }
                            } else if (state == 8) {
                                drawModeEightScreen();
                            } else if (state == 9) {
                                // tip screen: each tip bit is remembered once shown
                                int tipText = 0;
                                renderScene();
                                setView(0, 0, width, height);
                                // pickupMask must hold exactly one of the bits 1 to 16. Any
                                // combination or zero is reported and falls through with tipText
                                // 0, so strings[0] is drawn instead.
                                switch (pickupMask) {
                                    case 1:
                                        tipText = 103;
                                        break;
                                    case 2:
                                        tipText = 104;
                                        break;
                                    case 4:
                                        tipText = 101;
                                        break;
                                    case 8:
                                        tipText = 102;
                                        break;
                                    case 16:
                                        tipText = 105;
                                        break;
                                    default:
                                        reportError(0, "d:\\ptotest\\ff_fugitive\\src\\game_state_tip_share.hpp", 51);
                                        break;
                                }
                                blockMask |= pickupMask;
                                font.drawWrappedText(strings[tipText], 0, strings[tipText].length(), width - 30, width >> 1, height >> 2, 1, 0, -1, -1);
                                drawHud3();
                                drawText(12, 0);
                            }
                        }
                    } else if ((screenFlags & 0x1000) != 0) {
                        drawSecondaryScreen();
                    } else if ((screenFlags & 0x4000) != 0) {
                        drawIntro();
                    }
                    startTime2 = System.currentTimeMillis();
                    elapsedMs = startTime2 - startTime;
                    // The elapsed time is held at least 1 so the division by elapsedMs below can
                    // never divide by zero. For example, 40 ms between paints shows 25.
                    if (elapsedMs <= 0L) {
                        elapsedMs = 1L;
                    }
                    // frame rate display
                    if (drawDirty) {
                        // The frame rate is whole frames per second, cut toward zero.
                        int fps = (int) (1000 / elapsedMs);
                        fillBox(width - 32, 8, 32, 14, 0);
                        font.setColor(255, 255, 255);
                        textBuffer = "" + fps;
                        font.drawText(textBuffer, 0, textBuffer.length(), width - 16, 8, 1);
                    }
                    // The next interval starts here, after this frame's drawing and the readout.
                    // elapsedMs therefore spans from the end of the previous paint to the end of
                    // this frame's drawing.
                    startTime = System.currentTimeMillis();
                } catch (Exception e) {
                    e.printStackTrace();
                    reportFailure(0, "d:\\ptotest\\ff_fugitive\\src\\scene_share.hpp", 852, e.toString());
                } catch (Error e) {
                    reportFailure(0, "d:\\ptotest\\ff_fugitive\\src\\scene_share.hpp", 852, e.toString());
                }
            }
        } else {
            // Shifting by one halves the free space, centering the image; a width of 176 gives x
            // 80.
            drawQuad(616, (width - 16) >> 1, (height - 24) >> 1);
        }
        screenGraphics = null;
    }

    private void drawMenuState() {
        drawLoadingScreen();

        switch (battleState) {
            case 1: // '\001'
                {
                    drawCenteredText(264);

                    // The fields are inset by width / 16 on both sides. A width of 176 gives x 11
                    // and boxWidth 154; the second field sits 48 px below the first, with labels
                    // 16 px above each.
                    int x = width >> 4;
                    int boxWidth = width - (x << 1);
                    int firstY = height >> 2;
                    int secondY = firstY + 48;
                    int secondLabelY = secondY - 16;
                    int firstLabelY = firstY - 16;
                    int highlightY;
                    int highlightX;
                    // frame around the field being edited
                    if (!charUseLocale) {
                        highlightY = secondY;
                        highlightX = x - 1;
                    } else {
                        highlightX = x - 1;
                        highlightY = firstY;
                    }
                    // The frame is 1 px larger than the 16 px field on every side. It marks the
                    // first field when charUseLocale is set and the second otherwise.
                    fillBox(highlightX, highlightY - 1, boxWidth + 2, 18, 0xffffff);
                    fillBox(x, firstY, boxWidth, 16, 0x555555);
                    String firstText = new String(nameChars);
                    font.drawText(strings[265], 0, strings[265].length(), x, firstLabelY, 0);
                    font.drawText(firstText, 0, firstText.length(), x, firstY, 0);
                    if (isState2() || isState3()) {
                        String secondText = new String(charOutBuffer);
                        fillBox(x, secondY, boxWidth, 16, 0x555555);
                        font.drawText(strings[268], 0, strings[268].length(), x, secondLabelY, 0);
                        // secondLabelY + 16 equals secondY, so the text lands inside the second
                        // field.
                        font.drawText(secondText, 0, secondText.length(), x, secondLabelY + 16, 0);
                    }
                    drawText(13, 1);
                    drawText(11, 0);
                    break;
                }

            case 2: // '\002'
                {
                    drawCenteredText(264);

                    int lineH = 17;

                    // Only lines scrollPos to scrollPos + textSpeed are drawn, at 17 px per line.
                    font.drawWrappedText(charSource, 0, charSource.length(), width - 5, width / 2, height / 4, 1, 0, scrollPos, scrollPos + textSpeed);
                    // The arrows blink on bit 9 of cursorY. Down shows while more lines follow,
                    // and up shows while scrolled past the top.
                    if (scrollPos + textSpeed + 1 < itemCount && (cursorY >> 9 & 1) == 1) {
                        drawDownArrow(width / 2, (height / 4) + lineH * textSpeed);
                    }
                    if (scrollPos > 0 && (cursorY >> 9 & 1) == 1) {
                        drawUpArrow(width / 2, height / 4);
                    }
                    drawText(11, 0);
                    break;
                }

            case 3: // '\003'
                {
                    drawCenteredText(384);

                    if (charSource.length() > 0) {
                        font.drawWrappedText(charSource, 0, charSource.length(), width - 16, width / 2, height / 4, 1, 0, -1, -1);
                    }
                    drawText(13, 1);
                    break;
                }

            case 4: // '\004'
                {
                    // The bar spans the middle half of the screen. A width of 176 gives x 44 and
                    // hw 132, so the track is 88 wide.
                    int x = width / 4;
                    int y = height / 2 + 25;
                    int hw = width - x;
                    fillBox(x, y, hw - x, 5, 0);
                    fillBox(x + 1, y + 1, (hw - x) - 2, 3, 0xffffff);
                    fillBox(x + 2, y + 2, (hw - x) - 4, 1, 0x555555);
                    fillBox(charHeight, y + 1, 10, 3, 0x656c69);
                    // The 10 px marker steps 1 px whenever bit 4 of cursorY is set. It wraps back
                    // to x once it passes hw - 10, keeping it between 44 and 122 for a width of
                    // 176.
                    if ((cursorY >> 4 & 1) == 1) {
                        charHeight++;
                        if (charHeight < x) {
                            charHeight = x;
                        }
                        if (charHeight > hw - 10) {
                            charHeight = x;
                        }
                    }
                    // A difficulty outside 1 to 3 draws no title.
                    switch (difficulty) {
                        case 1: // '\001'
                            drawCenteredText(251);
                            break;

                        case 2: // '\002'
                            drawCenteredText(284);
                            break;

                        case 3: // '\003'
                            drawCenteredText(285);
                            break;
                    }
                    font.drawText(strings[271], 0, strings[271].length(), width / 2, height / 2, 1);
                    break;
                }

            case 5: // '\005'
                {
                    drawCenteredText(270);
                    font.drawWrappedText(strings[306], 0, strings[306].length(), width - 16, width / 2, height / 4, 1, 0, -1, -1);
                    drawText(12, 0);
                    break;
                }

            case 6: // '\006'
                {
                    drawPauseMenu();
                    break;
                }

            case 7: // '\007'
                {
                    drawResultMenu();
                    break;
                }
        }
    }

    private void drawIntro() {
        // The intro draws only while 0 < dialogLines < 3000. Pages 6 and -99 set 3001, which stops
        // it for good.
        if (dialogLines >= 3000) {
            return;
        }
        if (dialogLines <= 0) {
            return;
        }
        setView(0, 0, width, height);
        fillBox(0, 0, width, height, 0xffffff);
        switch (dialogLineIndex) {
            case 5: // '\005'
                fillBox(0, 0, width, height, 0x656c69);
                font.setPackedColor(bgColor);
                font.drawWrappedText(strings[0], 0, strings[0].length(), width - 24, width / 2, height / 3, 1, 0, -1, -1);
                font.drawWrappedText(strings[1], 0, strings[1].length(), width - 24, width / 2, height / 2, 1, 0, -1, -1);
                drawHud3();
                drawText(2, 0);
                drawText(3, 1);
                break;

            case 4: // '\004'
                fillBox(0, 0, width, height, 0x656c69);
                font.setPackedColor(bgColor);
                font.drawWrappedText(strings[401], 0, strings[401].length(), width - 16, width / 2, height / 3, 1, 0, -1, -1);
                drawHud3();
                drawText(12, 0);
                break;

            case 0: // '\0'
            case 1: // '\001'
                drawQuad(616, (width - 16) >> 1, (height - 24) >> 1);
                // Page 0 draws the same image as page 1 and then advances to 1, so it is shown for
                // a single paint.
                if (dialogLineIndex == 0) {
                    dialogLineIndex++;
                }
                break;

            case 8: // '\b'
                // Each packedData entry holds two signed shorts, a high and a low half. x
                // subtracts the high halves of this entry and the next one, and y subtracts the
                // low half of the next entry, then both are halved.
                drawQuad(596, (width - (short) ((packedData[597] & 0xffff0000) >> 16) - (short) ((packedData[596] & 0xffff0000) >> 16)) >> 1, (height - (short) ((packedData[597] & 0xffff) >> 0)) >> 1);
                break;

            case 2: // '\002'
                drawQuad(600, (width - (short) ((packedData[601] & 0xffff0000) >> 16) - (short) ((packedData[600] & 0xffff0000) >> 16)) >> 1, (height - (short) ((packedData[601] & 0xffff) >> 0)) >> 1);
                break;

            case -99:
            case 6: // '\006'
                dialogLines = 3001;
                dialogLineIndex++;
                break;

            case 3: // '\003'
                {
                    fillBox(0, 0, width, height, 0x656c69);
                    int centerX = width / 2;
                    // Rows are 34 px apart with text starting at y 17. The highlight at 13 + index
                    // * 34 covers the row, so dialogCharIndex 0 to 4 selects one of the five
                    // entries.
                    fillBox(4, 13 + dialogCharIndex * 34, width - 4, 34, 0x80a08c);
                    font.drawText("English", 0, "English".length(), centerX, 17, 1);
                    font.drawText("Fran]ais", 0, "Fran]ais".length(), centerX, 51, 1);
                    font.drawText("Italiano", 0, "Italiano".length(), centerX, 85, 1);
                    font.drawText("Deutsch", 0, "Deutsch".length(), centerX, 119, 1);
                    font.drawText("Espa^ol", 0, "Espa^ol".length(), centerX, 153, 1);
                    drawQuad(606, 0, height - (short) ((packedData[607] & 0xffff) >> 0));
                    break;
                }

            case 7: // '\007'
                drawMenuState();
                break;

            case 9: // '\t'
                drawQuad(610, (width - (short) ((packedData[611] & 0xffff0000) >> 16) - (short) ((packedData[610] & 0xffff0000) >> 16)) >> 1, (height - (short) ((packedData[611] & 0xffff) >> 0)) >> 1);
                break;
        }
    }

    private void drawHud() {
        renderHud();
        if (player.camMode == 0 || player.camMode == 7) {
            // sceneLayerCount holds the elapsed time at which this condition began, with 0 meaning
            // unset. The sprite appears once it has held for more than 1500 ms, and the timer
            // resets when it stops holding.
            if (units[0].moved && !units[0].crashed && units[0].targetSection > 0) {
                if (sceneLayerCount == 0) {
                    sceneLayerCount = elapsed;
                } else if (elapsed - sceneLayerCount > 1500) {
                    drawQuad(spriteHeight[language], width / 2 - 88, height / 2);
                }
            } else if (sceneLayerCount > 0) {
                sceneLayerCount = 0;
            }
        }
        setView(0, 0, width, height);
        if (elapsed < 6000) {
            // After a kill with finished2 set, a repeat attempt skips the countdown entirely and
            // returns early, so the position readout is not drawn this frame. A first attempt
            // jumps to the last second.
            if (player.killed && finished2 && elapsed < 4000) {
                if (attemptCount != 0) {
                    elapsed = 6000;
                    return;
                }
                elapsed = 4001;
            }
            if (player.braking && elapsed < 4000 && !player.killed) {
                elapsed = 4001;
            }
            if (player.camMode == 5 || player.camMode == 6) {
                if (elapsed < 4000) {
                    elapsed = 4001;
                }
            }
            // Cam modes 1 to 3 end the countdown at once. At 5000 the countdown is still 0, so the
            // "0" frame shows for that frame only.
            if ((player.camMode == 3 || player.camMode == 1 || player.camMode == 2) && elapsed < 5000) {
                elapsed = 5000;
            }
            // seconds left of the start countdown, -1 when none is shown
            int countdown = (5000 - elapsed) / 1000;
            if (state == 7) {
                countdown = -1;
            }
            // Integer division truncates toward zero, so an elapsed of 5500 gives (5000 - 5500) /
            // 1000 = 0 and would redraw the "0" frame. This check turns every time past 5000 into
            // -1, so nothing is drawn.
            if (5000 - elapsed < 0) {
                countdown = -1;
            }
            // Each second is split into three animation frames: 0 for the first 150 ms, 1 until
            // 850 ms, and 2 for the rest.
            int phase = elapsed % 1000;
            int frame = 0;
            if (phase >= 150) {
                if (phase < 850) {
                    frame = 1;
                } else {
                    frame = 2;
                }
            }
            switch (countdown) {
                case 0: // '\0'
                    setView(0, 0, width, height);
                    drawQuad(frameData2[language][frame], width / 2 - 80, height / 2 - 43);
                    // carSpeed keeps one bit per countdown step reached (1, 2, 4, 8). Once set, a
                    // bit is never cleared here.
                    if ((carSpeed & 1) == 0) {
                        carSpeed |= 1;
                    }
                    break;

                case 1: // '\001'
                    setView(0, 0, width, height);
                    // countdownFrames holds three frames per digit: 1 uses 0..2, 2 uses 3..5 and 3
                    // uses 6..8.
                    drawQuad(countdownFrames[0 + frame], width / 2 - 32, height / 2 - 43);
                    if ((carSpeed & 2) == 0) {
                        carSpeed |= 2;
                    }
                    break;

                case 2: // '\002'
                    setView(0, 0, width, height);
                    drawQuad(countdownFrames[3 + frame], width / 2 - 32, height / 2 - 43);
                    if ((carSpeed & 4) == 0) {
                        carSpeed |= 4;
                    }
                    break;

                case 3: // '\003'
                    setView(0, 0, width, height);
                    drawQuad(countdownFrames[6 + frame], width / 2 - 32, height / 2 - 43);
                    if ((carSpeed & 8) == 0) {
                        carSpeed |= 8;
                    }
                    break;
            }
        } else if (deadlineMs > elapsed && state == 1) {
            if (message != null) {
                setView(0, 0, width, height);
                font.setColor(255, 255, 255);
                font.drawWrappedText(message, 0, message.length(), width - 16, width / 2, height / 4 + 10, 1, 0, -1, -1);
            } else if (bannerImage != -1) {
                setView(0, 0, width, height);
                drawQuad(bannerImage, width / 2 - 68, height / 2 - 20);
            } else {
                deadlineMs = elapsed - 1;
            }
        } else if (deadlineMs > 0) {
            clearToast();
        }

        if ((hudFlags & 2) != 0) {
            // Positions are read as fixed point with 8 fractional bits, so a posX of 4736 prints
            // 18.
            textBuffer = "" + (units[0].posX >> 8);
            font.drawText(textBuffer, 0, textBuffer.length(), width - 68, height - 68, 0);
            textBuffer = "" + (units[0].posY >> 8);
            font.drawText(textBuffer, 0, textBuffer.length(), width - 68, height - 58, 0);
            textBuffer = "" + (units[0].altitude >> 8);
            font.drawText(textBuffer, 0, textBuffer.length(), width - 68, height - 48, 0);
        }
    }

    private void drawStatusScreen() {
        int modeText = 0;
        // Any combo value other than 1 to 3 uses the same fallback text.
        switch (combo) {
            case 1: // '\001'
                modeText = 342;
                break;

            case 2: // '\002'
                modeText = 343;
                break;

            case 3: // '\003'
                modeText = 344;
                break;

            default:
                modeText = 345;
                break;
        }
        // Cursor values other than 0 and 1 return before the footer text at the end is drawn.
        switch (cursor) {
            default:
                return;

            case 1: // '\001'
                drawTitleScreen();
                font.setColor(255, 255, 255);
                if (state == 6) {
                    font.drawText(strings[331], 0, strings[331].length(), width >> 1, 20, 1);
                } else if (state == 5) {
                    if (player.camMode == 6) {
                        font.drawText(strings[241], 0, strings[241].length(), width >> 1, 40, 1);
                    } else {
                        font.drawText(strings[242], 0, strings[242].length(), width >> 1, 40, 1);
                    }
                    if (player.camMode == 5) {
                        font.drawText(strings[44], 0, strings[44].length(), width >> 1, 20, 1);
                        if (failedFlag) {
                            font.drawText(strings[50], 0, strings[50].length(), width >> 1, 60, 1);
                            formatTime(activeUnit.cameraPos[player.dataOffset / 2]);
                            font.drawText(textBuffer, 0, textBuffer.length(), width >> 1, 80, 1);
                        } else {
                            font.drawText(strings[51], 0, strings[51].length(), width >> 1, 80, 1);
                            // The race time excludes the 5000 ms countdown.
                            formatTime(elapsed - 5000);
                            font.drawText(textBuffer, 0, textBuffer.length(), width >> 1, 100, 1);

                            font.drawText(strings[53], 0, strings[53].length(), width >> 1, 120, 1);
                            formatTime(activeUnit.cameraPos[player.dataOffset / 2]);
                            font.drawText(textBuffer, 0, textBuffer.length(), width >> 1, 140, 1);

                        }
                    }
                } else if (player.active) {
                    if (player.completed) {
                        font.drawText(strings[330], 0, strings[330].length(), width >> 1, 20, 1);
                        // A delayMs of -2 hides the score line, and the line is also hidden after
                        // a kill.
                        if (player.delayMs != -2) {
                            textBuffer = "" + config.delayMs;
                            String s = new String(strings[362]);
                            s = s + " ";
                            s = s + config.delayMs;
                            if (!player.killed) {
                                font.drawText(s, 0, s.length(), width >> 1, 60, 1);
                            }
                        }
                    } else {
                        font.drawText(strings[331], 0, strings[331].length(), width >> 1, 20, 1);
                    }
                } else {
                    font.drawText(strings[364], 0, strings[364].length(), width >> 1, 40, 1);
                    if (player.camMode == 16) {
                        font.drawText(strings[350], 0, strings[350].length(), width >> 1, 20, 1);
                        if (failedFlag) {
                            font.drawText(strings[50], 0, strings[50].length(), width >> 1, 60, 1);
                            formatTime(activeUnit.bestTimes[player.dataOffset / 2]);
                            font.drawText(textBuffer, 0, textBuffer.length(), width >> 1, 80, 1);
                        } else {
                            font.drawText(strings[51], 0, strings[51].length(), width >> 1, 80, 1);
                            formatTime(elapsed - 5000);
                            font.drawText(textBuffer, 0, textBuffer.length(), width >> 1, 100, 1);

                            font.drawText(strings[54], 0, strings[54].length(), width >> 1, 120, 1);
                            formatTime(activeUnit.bestTimes[player.dataOffset / 2]);
                            font.drawText(textBuffer, 0, textBuffer.length(), width >> 1, 140, 1);
                        }
                    } else if (player.camMode == 7) {
                        font.drawText(strings[43], 0, strings[43].length(), width >> 1, 20, 1);
                        if (failedFlag) {
                            font.drawText(strings[50], 0, strings[50].length(), width >> 1, 60, 1);
                            formatTime(activeUnit.splits[player.dataOffset / 2][player.alpha]);
                            font.drawText(textBuffer, 0, textBuffer.length(), width >> 1, 80, 1);
                        } else {
                            font.drawText(strings[51], 0, strings[51].length(), width >> 1, 80, 1);
                            formatTime(elapsed - 5000);
                            font.drawText(textBuffer, 0, textBuffer.length(), width >> 1, 100, 1);

                            font.drawText(strings[54], 0, strings[54].length(), width >> 1, 120, 1);
                            formatTime(activeUnit.splits[player.dataOffset / 2][player.alpha]);
                            font.drawText(textBuffer, 0, textBuffer.length(), width >> 1, 140, 1);
                        }
                    } else if (player.camMode == 6) {
                        font.drawText(strings[46], 0, strings[46].length(), width >> 1, 20, 1);
                        if (failedFlag) {
                            font.drawText(strings[50], 0, strings[50].length(), width >> 1, 60, 1);
                            formatTime(activeUnit.axleData[player.dataOffset / 2]);
                            font.drawText(textBuffer, 0, textBuffer.length(), width >> 1, 80, 1);
                        } else {
                            font.drawText(strings[51], 0, strings[51].length(), width >> 1, 80, 1);
                            formatTime(elapsed - 5000);
                            font.drawText(textBuffer, 0, textBuffer.length(), width >> 1, 100, 1);

                            font.drawText(strings[54], 0, strings[54].length(), width >> 1, 120, 1);
                            formatTime(activeUnit.axleData[player.dataOffset / 2]);
                            font.drawText(textBuffer, 0, textBuffer.length(), width >> 1, 140, 1);
                        }
                    } else {
                        if (player.behaviorMode > 0) {
                            font.drawText(strings[modeText], 0, strings[modeText].length(), width >> 1, 60, 1);
                        }
                        formatTime(elapsed - 5000);
                        font.drawText(textBuffer, 0, textBuffer.length(), width >> 1, 80, 1);
                    }
                    drawText(278, 1);
                }
                break;

            case 0:
                renderScene();
                font.setColor(255, 255, 255);
                setView(0, 0, width, height);
                // State 5 uses the alternate per-language image unless in cam mode 6.
                if (state == 5 && player.camMode != 6) {
                    drawQuad(altFrames[language], width / 2 - 62, height / 2);
                } else {
                    drawQuad(sideFrames[language], width / 2 - 62, height / 2);
                    if (player.camMode == 0 && player.behaviorMode > 0 && state != 6) {
                        font.drawText(strings[modeText], 0, strings[modeText].length(), width / 2, height / 4 + 10 + 20, 1);
                    }
                }
                drawHud3();
                break;
        }
        drawText(390, 0);
    }

    final int[] sideFrames;
    final int[] altFrames;
    final int[] spriteHeight;
    final int[] countdownFrames;
    final int[][] frameData2;
    static int difficulty;
    static Graphics screenGraphics;
    int screenFlags;
    int cursorY;
    boolean fireHeld;
    boolean frameReady;
    Kart font;
    boolean drawDirty;
    long startTime;
    long startTime2;
    long elapsedMs;
    Transform transform;
    int packedData[];
    byte dataBlocks[][] = new byte[12][];
    long lastTick;
    int width;
    int height;
    boolean running;
    boolean backPressed;
    int level;
    String statusText;
    int hudFlags;
    int selection;
    int carSpeed;
    int attemptCount;
    int copCount;
    int subState;
    int itemCount;
    int scrollPos;
    int textSpeed;
    boolean finished2;
    int cursor;
    int currentPhase;
    Transform cameraTransform;
    int state;
    int elapsed;
    int language;
    boolean failedFlag;
    int fogNear;
    int bonusCount2;
    Kart cameraLevel;
    int buttonWidth;
    int buttonX;
    Kart activeUnit;
    Kart player;
    Kart config;
    Kart brakeButton;
    int pickupMask;
    int blockMask;
    int deadlineMs;
    int bannerImage;
    int sceneLayerCount;
    String message;
    boolean flash;
    int combo;
    Kart[] units;
    String textBuffer;
    int dialogLines;
    int dialogLineIndex;
    int dialogCharIndex;
    String[] strings;
    int bgColor;
    short ammo;
    int battleState;
    String charSource;
    boolean charUseLocale;
    int charHeight;
    char[] nameChars;
    char[] charOutBuffer;
    boolean horizonVisible;

}
