package com.ixtatec.fugitive;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;

public final class GameCanvas extends Canvas implements Runnable {
    volatile boolean dataReady;
    final int[][] statLabels;
    final int[] levelCounts;
    final int[] creditGoals;
    final int[] tierNames;
    boolean overlayShown;
    int frameCount;
    Element font;
    long lastTick;
    Transform transform;
    Mesh mesh;
    PolygonMode polygonMode;
    // Sprite table: width in the high 16 bits, height in the low 16 bits of each entry.
    int[] spriteInfo;
    byte[][] chunks = new byte[12][];
    long startTime;
    boolean active;
    int width;
    int height;
    boolean ready;
    int count;
    int index;
    String message;
    int offset;
    int dialogType;
    int dialogText;
    int dialogExtraText;
    int dialogIcon;
    int dialogMode;
    int lineCount;
    int firstLine;
    int visibleLines;
    Transform modelTransform;
    Graphics graphics;
    short[] shortValues;
    int[] intValues;
    int mode;
    Element player;
    Element career;
    Element root;
    int keyValue;
    Element duelMenu;
    String text;
    String[] strings;
    Element mainMenu;
    Element selectMenu;
    Element optionMenu;
    Element raceMenu;
    int backgroundOffset;
    int backgroundShift;
    int headerHeight;
    int tier;
    int levelIndex;
    Element currentMenu;
    byte arrowState;
    int entryCount;
    int ownRank;
    boolean detailsLoaded;
    boolean requestDone;
    int[] ranks;
    long[] scores;
    String[] names;
    String serverMessage;
    String loginName;
    String loginCode;
    String loginKey;
    String loginInfo;
    String resultText;
    String newsText;
    boolean onlineEnabled;

    private void paintMenuScreen(int i1) {
        // The clip limits all drawing to the top i1 rows, even though the fill below covers the
        // full height.
        setClip(0, 0, width, i1);
        fillRect(0, 0, width, height, 0);
        // Kinds 3, 4, 6 and 13 share the career map screen. Every other kind uses the default menu
        // background.
        if (currentMenu.kind != 4 && currentMenu.kind != 6 && currentMenu.kind != 13 && currentMenu.kind != 3) {
            drawDefaultMenu();
        } else {
            drawSprite(542, 0, 0);
            int tier = this.tier;
            font.drawString(this.strings[tierNames[tier]], 0, this.strings[tierNames[tier]].length(), width >> 1, 8, 1);
            // Stage sprites accumulate, so each passed stage adds one more. The fourth also
            // appears once the player has finished.
            if (player.stage > 0) {
                drawSprite(514, 0, 0);
            }
            if (player.stage > 1) {
                drawSprite(506, 0, 0);
            }
            if (player.stage > 2) {
                drawSprite(518, 0, 0);
            }
            if (player.stage > 3 || player.finished) {
                drawSprite(510, 0, 0);
            }
            int i2;
            int i3;
            // Each of tiers 0 to 3 has a fixed marker position. Any other tier draws no marker.
            switch (tier) {
                case 0:
                    i2 = 10;
                    i3 = 91;
                    drawSprite(522, i2, i3);
                    break;
                case 1:
                    i2 = 50;
                    i3 = 92;
                    drawSprite(522, i2, i3);
                    break;
                case 2:
                    i3 = 113;
                    i2 = 98;
                    drawSprite(522, i2, i3);
                    break;
                case 3:
                    i3 = 128;
                    i2 = 139;
                    drawSprite(522, i2, i3);
                    break;
                default:
                    break;
            }
            // Kind 6 shows the map without the credit line.
            if (currentMenu.kind != 6) {
                font.setColor(16777215);
                int stage = player.stage;
                // Stage is capped at 3, so creditGoals is read at index 0 to 3 only, even after
                // stage reaches 4 or more.
                if (stage >= 4) {
                    stage = 3;
                }
                this.text = "";
                this.text = new StringBuffer().append(this.text).append(this.strings[362]).toString();
                StringBuffer buffer;
                int i4;
                // While unfinished, the text shows credits against the goal for the current stage.
                // Once finished, it shows only the credit total.
                if (!player.finished) {
                    this.text = new StringBuffer().append(this.text).append(player.credits).toString();
                    this.text = new StringBuffer().append(this.text).append("/").toString();
                    this.text = new StringBuffer().append(this.text).append(this.strings[362]).toString();
                    buffer = new StringBuffer().append(this.text);
                    i4 = creditGoals[stage];
                } else {
                    buffer = new StringBuffer().append(this.text);
                    i4 = player.credits;
                }
                this.text = buffer.append(i4).toString();
                font.drawString(this.text, 0, this.text.length(), width - 8, 26, 2);
            }
            if (currentMenu.kind == 3) {
                // Clamps the selection to the last level of the tier, in case the tier now holds
                // fewer levels than levelIndex.
                if (levelIndex >= levelCounts[this.tier]) {
                    levelIndex = levelCounts[this.tier] - 1;
                }
                int i4 = height >> 2;
                int i5 = levelCounts[this.tier];
                // levelIndex is 0-based; it is shown 1-based, as in "3/8".
                int i6 = levelIndex + 1;
                // The order matters because each layer paints over the previous one. Black spans
                // 88 rows from i4-4, white spans 86 and grey spans 84. This leaves 1-pixel black
                // and white edges and a 4-pixel grey band above and below the 76-row panel that
                // starts at i4+2.
                fillRect(0, i4 - 4, width, 88, 0);
                fillRect(0, i4 - 3, width, 86, 16777215);
                fillRect(0, i4 - 2, width, 84, 5592405);
                fillRect(0, i4 + 2, width, 76, 6646889);
                font.setColor(16777215);
                this.text = "";
                this.text = new StringBuffer().append(this.text).append(this.strings[81]).toString();
                this.text = new StringBuffer().append(this.text).append(" ").toString();
                this.text = new StringBuffer().append(this.text).append("").append(i6).append("/").append(i5).toString();
                Element l1 = font;
                String text = this.text;
                int length = this.text.length();
                int i7 = width >> 1;
                int i8 = i4 + 8 + 8;
                int i9 = i8 + 16 + 18;
                l1.drawString(text, 0, length, i7, i8, 1);
                int i10 = 12;
                // A level counts as open only if its index is within player.unlocked for the tier
                // and the tier is within career.unlockedCount. Otherwise the locked text is drawn
                // in red and the colour is reset to white.
                if (levelIndex <= player.unlocked[this.tier] && this.tier <= career.unlockedCount) {
                    font.drawString(this.strings[388], 0, this.strings[388].length(), width >> 1, i9, 1);
                } else {
                    font.setColor(16711680);
                    font.drawString(this.strings[88], 0, this.strings[88].length(), width >> 1, i9, 1);
                    font.setColor(16777215);
                }
                // Bit 9 of frameCount flips every 512 counts. This moves both arrows 1 pixel
                // inward on alternate phases.
                if ((frameCount >> 9 & 1) == 1) {
                    i10 = 12 - 1;
                }
                if (arrowState == 0) {
                    drawSprite(530, i10 - 9, i4 + 30);
                    drawSprite(526, width - i10 - 9, i4 + 30);
                }
            } else {
                int i4 = 12;
                if ((frameCount >> 9 & 1) == 1) {
                    i4 = 12 - 1;
                }
                if (arrowState == 0) {
                    drawSprite(530, i4 - 9, (height >> 1) + 12);
                    drawSprite(526, width - i4 - 9, (height >> 1) + 12);
                }
            }
        }
        // The selected item's category picks the stat rows used below.
        Element l1 = currentMenu.items[currentMenu.selected];
        int i2 = height >> 1;
        int i3 = width >> 1;
        // requestDone is only ever set here, never cleared, so it stays true once the request has
        // finished. It chooses between status strings 270 and 271 below.
        if (requestFinished()) {
            requestDone = true;
        }
        if (currentMenu.kind == 22) {
            int i4 = height >> 2;
            String s = new String(this.strings[258]);
            if (dataReady) {
                // The result text starts below however many 16-pixel lines the wrapped heading
                // takes.
                int i5 = i4 + font.countLines(s, 0, s.length(), width - 16, i4, 1, 0) * 16;
                font.drawWrapped(s, 0, s.length(), width - 16, width >> 1, i4, 1, 0, -1, -1);
                font.drawWrapped(resultText, 0, resultText.length(), width - 16, width >> 1, i5, 1, 0, -1, -1);
                String s1 = new String(this.strings[309]);
                font.drawWrapped(s1, 0, s1.length(), width - 16, width >> 1, i5 + 32, 1, 0, -1, -1);
            } else {
                int i5;
                Element l2;
                String s1;
                String[] strings;
                if (requestDone) {
                    i5 = 270;
                    l2 = font;
                    s1 = this.strings[270];
                    strings = this.strings;
                } else {
                    l2 = font;
                    s1 = this.strings[271];
                    i5 = 271;
                    strings = this.strings;
                }
                l2.drawString(s1, 0, strings[i5].length(), i3, i2, 1);
            }
        }
        if (currentMenu.kind == 25) {
            int i4 = height >> 2;
            if (dataReady) {
                font.drawWrapped(newsText, 0, newsText.length(), width - 5, width / 2, i4, 1, 0, firstLine, firstLine + visibleLines);
                // The down arrow appears only while lines remain past the visible window, and the
                // up arrow only after scrolling. Both blink on bit 9 of frameCount.
                if (firstLine + visibleLines + 1 < lineCount && (frameCount >> 9 & 1) == 1) {
                    drawDownArrow(width >> 1, i4 + visibleLines * 17);
                }
                if (firstLine > 0 && (frameCount >> 9 & 1) == 1) {
                    drawUpArrow(width >> 1, i4);
                }
            } else {
                Element l2;
                int i5;
                String s;
                String[] strings;
                if (requestDone) {
                    l2 = font;
                    i5 = 270;
                    s = this.strings[270];
                    strings = this.strings;
                } else {
                    i5 = 271;
                    l2 = font;
                    s = this.strings[271];
                    strings = this.strings;
                }
                l2.drawString(s, 0, strings[i5].length(), i3, i2, 1);
            }
        }
        // The nested labels let kinds 23 and 24 share the single drawString at the end of this
        // block. Paths that draw their own content break out of account. Status paths break
        // pickStatus so the status text is centred on (i3, i2). The details path breaks drawLine
        // with its own position and length.
        account: {
            int i4;
            int i5;
            Element l2;
            String line;
            int length;
            drawLine: {
                int i6;
                String[] strings;
                pickStatus: {
                    if (currentMenu.kind != 24) {
                        if (currentMenu.kind != 23) {
                            break account;
                        }
                        if (dataReady) {
                            if (detailsLoaded) {
                                i4 = width >> 1;
                                font.drawString(this.strings[371], 0, this.strings[371].length(), i4, 64, 1);
                                font.drawString(loginName, 0, loginName.length(), i4, 80, 1);
                                font.drawString(this.strings[372], 0, this.strings[372].length(), i4, 104, 1);
                                i5 = 200;
                                font.drawString(loginCode, 0, loginCode.length(), i4, 120, 1);
                                font.drawString(this.strings[370], 0, this.strings[370].length(), i4, 144, 1);
                                font.drawString(loginKey, 0, loginKey.length(), i4, 160, 1);
                                font.drawString(this.strings[373], 0, this.strings[373].length(), i4, 184, 1);
                                l2 = font;
                                line = this.loginInfo;
                                length = this.loginInfo.length();
                                break drawLine;
                            }
                            font.drawWrapped(this.strings[280], 0, this.strings[280].length(), width - 16, width >> 1, height >> 2, 1, 0, -1, -1);
                            break account;
                        }
                        if (requestDone) {
                            l2 = font;
                            line = this.strings[270];
                            i6 = 270;
                            strings = this.strings;
                            break pickStatus;
                        }
                    } else {
                        if (dataReady) {
                            int i7 = height >> 3;
                            // serverMessage is trimmed in place, so a message of only whitespace
                            // falls through to strings[303]. serverMessage must be non-null once
                            // dataReady is set.
                            serverMessage = serverMessage.trim();
                            if (serverMessage.length() > 0) {
                                // Places the message one blank line (16 pixels) below the wrapped
                                // heading. For example, a 2-line heading puts the message at i7 +
                                // 48.
                                int i8 = i7
                                        + 16 * (font.countLines(this.strings[302], 0, this.strings[302].length(), width - 16, i7 + 16, 1, 0) + 1);
                                font.drawWrapped(this.strings[302], 0, this.strings[302].length(), width - 16, width >> 1, i7 + 16, 1, 0, -1, -1);
                                String s = new String("");
                                String s1 = new StringBuffer().append(s).append(serverMessage).toString();
                                font.drawWrapped(s1, 0, s1.length(), width - 16, width >> 1, i8, 1, 0, -1, -1);
                                break account;
                            }
                            font.drawWrapped(this.strings[303], 0, this.strings[303].length(), width - 16, width >> 1, i2, 1, 0, -1, -1);
                            break account;
                        }
                        if (requestDone) {
                            l2 = font;
                            line = this.strings[270];
                            strings = this.strings;
                            i6 = 270;
                            break pickStatus;
                        }
                    }
                    l2 = font;
                    line = this.strings[271];
                    strings = this.strings;
                    i6 = 271;
                }
                i5 = i2;
                length = strings[i6].length();
                i4 = i3;
            }
            l2.drawString(line, 0, length, i4, i5, 1);
        }
        if (currentMenu.kind == 20 || currentMenu.kind == 21) {
            if (dataReady) {
                int i4 = 56;
                int i5 = 0;
                int i6 = width - 64;
                if (entryCount > 0) {
                    int i7 = 0;
                    // Exactly five rows are drawn, 16 pixels apart, starting at y = 56, whatever
                    // entryCount is.
                    while (i7 < 5) {
                        String s = new String("");
                        String s1 = new String("");
                        String s2 = new String("");
                        int i8 = 0;
                        Element l2;
                        String s3;
                        drawRow: {
                            if (currentMenu.kind == 20) {
                                // A row past entryCount, or one with no name, shows its position
                                // number and dashes instead of data.
                                if (i7 > entryCount || names[i7] == null) {
                                    s3 = "-";
                                    String s4 = new String("");
                                    String s5 = new StringBuffer().append(s4).append(i7 + 1).toString();
                                    font.drawString(s5, 0, s5.length(), 8, i4, 0);
                                    font.drawString("-", 0, "-".length(), 32, i4, 0);
                                    l2 = font;
                                    s2 = "-";
                                    break drawRow;
                                }
                                // Names are fitted to the space between x = 32 and the score
                                // column at width - 64.
                                s = fitText(names[i7], 32, i6);
                                s1 = new StringBuffer().append(s1).append(ranks[i7]).toString();
                                s2 = new StringBuffer().append(s2).append(scores[i7]).toString();
                                // The row whose rank equals ownRank gets a green highlight bar
                                // behind it.
                                if (ownRank == ranks[i7]) {
                                    i8 = 1;
                                }
                            }
                            if (i8 != 0) {
                                fillRect(0, i4 + 2, width, 14, 32768);
                            }
                            // i5 counts the rows drawn with data. If it stays 0, strings[280] is
                            // shown near mid-screen.
                            i5++;
                            font.drawString(s1, 0, s1.length(), 8, i4, 0);
                            font.drawString(s, 0, s.length(), 32, i4, 0);
                            l2 = font;
                            s3 = s2;
                        }
                        i7++;
                        l2.drawString(s2, 0, s3.length(), i6, i4, 0);
                        i4 += 16;
                    }
                }
                String s;
                Element l2;
                int length;
                int i7;
                int i8;
                // An ownRank of 0 means the player has no rank, and strings[283] is shown instead.
                // A nonzero rank is printed only on kind 20.
                if (ownRank != 0) {
                    if (currentMenu.kind == 20) {
                        String s1 = new String("");
                        String s2 = new StringBuffer().append(s1).append(ownRank).toString();
                        String s3 = new String(this.strings[282]);
                        s = new StringBuffer().append(s3).append(" ").append(s2).toString();
                        l2 = font;
                        length = s.length();
                        i4 += 16;
                        i7 = i3;
                        i8 = width - 16;
                        l2.drawWrapped(s, 0, length, i8, i7, i4, 1, 0, -1, -1);
                    }
                } else {
                    l2 = font;
                    s = this.strings[283];
                    length = this.strings[283].length();
                    i8 = width - 16;
                    i7 = width >> 1;
                    l2.drawWrapped(s, 0, length, i8, i7, i4, 1, 0, -1, -1);
                }
                if (i5 == 0) {
                    String s1 = new String(this.strings[280]);
                    font.drawWrapped(s1, 0, s1.length(), width - 16, i3, i2 - 16, 1, 0, -1, -1);
                }
            } else {
                Element l2;
                int i4;
                String s;
                String[] strings;
                // When online is disabled, strings[377] replaces the loading and failed status.
                if (onlineEnabled) {
                    if (requestDone) {
                        l2 = font;
                        i4 = 270;
                        s = this.strings[270];
                        strings = this.strings;
                    } else {
                        l2 = font;
                        s = this.strings[271];
                        strings = this.strings;
                        i4 = 271;
                    }
                } else {
                    i4 = 377;
                    l2 = font;
                    s = this.strings[377];
                    strings = this.strings;
                }
                l2.drawString(s, 0, strings[i4].length(), i3, i2, 1);
            }
        }
        // The default header height is restored on every paint. Only kind 2 overrides it per menu.
        headerHeight = 30;
        if (currentMenu.kind != 2 && currentMenu.kind != 1) {
            if (currentMenu.kind != 8) {
                if (currentMenu.kind == 9) {
                    // Record kinds 9 to 12 map to tables 0 to 3 and skip the main-menu overlay.
                    drawRecords(0);
                    return;
                }
                if (currentMenu.kind == 10) {
                    drawRecords(1);
                    return;
                }
                if (currentMenu.kind == 11) {
                    drawRecords(2);
                    return;
                }
                if (currentMenu.kind == 12) {
                    drawRecords(3);
                } else if (currentMenu.kind == 7) {
                    int i4 = height / 3 + 8;
                    font.setColor(16777215);
                    int i5 = 0;
                    int i6 = i4 + 15;
                    font.drawString(this.strings[391], 0, this.strings[391].length(), 10, i4, 0);
                    font.drawString(this.strings[389], 0, this.strings[389].length(), width - 10, i4, 2);
                    // formatValue leaves its result in this.text, which the next line draws
                    // right-aligned. Rows are 12 pixels apart.
                    while (i5 < 4) {
                        font.drawString(this.strings[tierNames[i5]], 0, this.strings[tierNames[i5]].length(), 10, i6, 0);
                        int[] p;
                        if (l1.category != 5) {
                            if (l1.category == 6) {
                                p = player.upgradeStats;
                                formatValue(p[i5]);
                            }
                        } else {
                            p = player.baseStats;
                            formatValue(p[i5]);
                        }
                        font.drawString(this.text, 0, this.text.length(), width - 10, i6, 2);
                        i5++;
                        i6 += 12;
                    }
                }
            } else {
                int i4 = 0;
                int i5 = 0;
                font.setColor(16777215);
                for (; i5 < 4; i5++) {
                    // statLabels maps each category and slot to a string index. Each label has its
                    // value 12 pixels below it, and each pair takes 36 pixels.
                    font.drawString(this.strings[statLabels[l1.category][i5]], 0, this.strings[statLabels[l1.category][i5]].length(), width >> 1, i4, 1);
                    formatValue(player.statValues[l1.category][i5]);
                    i4 += 12;
                    font.drawString(this.text, 0, this.text.length(), width >> 1, i4, 1);
                    i4 += 24;
                }
            }
        } else {
            if (currentMenu.kind == 2) {
                int i4;
                if (currentMenu != raceMenu) {
                    if (currentMenu == duelMenu) {
                        i4 = 29;
                        backgroundOffset = 960;
                    } else {
                        backgroundOffset = 4320;
                        i4 = 37;
                    }
                } else {
                    backgroundOffset = 6560;
                    i4 = 23;
                }
                headerHeight = i4;
                // Each backgroundShift step moves the background by 32. For example, raceMenu with
                // a shift of 2 gives 6560 + 64 = 6624.
                backgroundOffset += backgroundShift << 5;
                font.setColor(16777215);
                // Bit 10 (0x400) of frameCount hides the "1"/"3" key hints for every other run of
                // 1024 counts, so they blink.
                if ((frameCount & 0x400) == 0) {
                    int i5 = height - 26;
                    font.drawString("1", 0, "1".length(), 30, i5 - 8, 1);
                    drawLeftArrow(18, i5);
                    int i6 = width - 30;
                    font.drawString("3", 0, "3".length(), i6, i5 - 8, 1);
                    drawRightArrow(i6 + 12, i5);
                }
            } else if (currentMenu == mainMenu) {
                drawMainMenu();
            }
            if (currentMenu == selectMenu || currentMenu == optionMenu || currentMenu == raceMenu || currentMenu == duelMenu) {
                drawTrackMenu();
            }
            if (currentMenu == mainMenu && overlayVisible()) {
                // Sprite 502 is centred using the size stored at entry 503: the width (high 16
                // bits) is halved for x, and the height (low 16 bits) plus 10 is taken from the
                // middle for y. For example, with a 240-pixel-wide screen and a 100-pixel-wide
                // sprite, x = 120 - 50 = 70.
                drawSprite(502, (width >> 1) - ((short) ((spriteInfo[503] & ~0xffff) >> 16) >> 1),
                        (height >> 1) - ((short) ((spriteInfo[503] & 0xffff) >> 0) + 10));
                // Records that the overlay has been drawn at least once.
                overlayShown = true;
                return;
            }
        }
    }

    private void paintDialog() {
        int i1;
        Element l1;
        String s;
        int length;
        int i2;
        int i3;
        int i4;
        int i5;
        // Types 1, 2 and 7 share the icon-and-banner layout, type 4 is plain centred text, type 5
        // is a scrolling page, and type 6 is drawn separately.
        if (dialogType != 1 && dialogType != 2 && dialogType != 7) {
            if (dialogType == 4) {
                fillRect(0, 0, width, height, 6646889);
                i1 = height >> 1;
                l1 = font;
                s = strings[dialogText];
                length = strings[dialogText].length();
                i2 = width - 16;
                i4 = -1;
                i3 = width >> 1;
                i5 = -1;
                l1.drawWrapped(s, 0, length, i2, i3, i1, 1, 0, i5, i4);
            } else if (dialogType == 6) {
                drawCustomDialog();
            } else if (dialogType == 5) {
                fillRect(0, 0, width, height, 0);
                setClip(0, 0, width, height);
                fillRect(0, 0, width, height, 4996148);
                drawSprite(52, 0, 5);
                // The header sits 5 pixels below the height of sprite 53, and the scrolling text
                // sits 10 below it.
                drawHeader((short) ((spriteInfo[53] & 0xffff) >> 0) + 5);
                i1 = (short) ((spriteInfo[53] & 0xffff) >> 0) + 10;
                if (firstLine + visibleLines + 1 < lineCount && (frameCount >> 9 & 1) == 1) {
                    // The down arrow goes one line past the visible window.
                    drawDownArrow(width >> 1, i1 + (visibleLines + 1) * 16);
                }
                if (firstLine > 0 && (frameCount >> 9 & 1) == 1) {
                    drawUpArrow(width >> 1, i1);
                }
                l1 = font;
                s = strings[dialogText];
                length = strings[dialogText].length();
                i2 = width - 5;
                i3 = width >> 1;
                i5 = firstLine;
                i4 = firstLine + visibleLines;
                l1.drawWrapped(s, 0, length, i2, i3, i1, 1, 0, i5, i4);
            }
        } else {
            setClip(0, 0, width, height);
            // Width of sprite 57, read from the high 16 bits. The icon-106 layout places the icon
            // 90 pixels to the left of that width.
            short s1 = (short) ((spriteInfo[57] & ~0xffff) >> 16);
            int i6;
            int i7;
            int i8;
            // Icon 106 uses a flipped layout, with the banner at the top and the icon in the lower
            // half. Text then starts at height / 32.
            if (dialogIcon != 106) {
                // Text starts 4 pixels below the height of sprite 57.
                i6 = (short) ((spriteInfo[57] & 0xffff) >> 0) + 4;
                drawSprite(56, 0, 0);
                drawBanner((height >> 1) + 3);
                drawBanner((short) ((spriteInfo[57] & 0xffff) >> 0));
                drawSprite(dialogIcon, 0, 0);
                // Type 2 adds sprite 82, 24 pixels left of centre.
                if (dialogType == 2) {
                    i7 = 40;
                    i8 = (width >> 1) - 24;
                    drawSprite(82, i8, i7);
                }
            } else {
                i6 = height >> 5;
                drawBanner(0);
                drawSprite(56, 0, (height >> 1) + 3);
                drawSprite(dialogIcon, s1 - 90, (height >> 1) + 3);
                if (dialogType == 2) {
                    i8 = (width >> 1) - 24;
                    i7 = (height >> 1) + 43;
                    drawSprite(82, i8, i7);
                }
            }
            if (firstLine + visibleLines + 1 < lineCount && (frameCount >> 9 & 1) == 1) {
                drawDownArrow(width >> 1, i6 + 63);
            }
            if (firstLine > 0 && (frameCount >> 9 & 1) == 1) {
                drawUpArrow(width >> 1, i6 + 5);
            }
            s = new String(strings[dialogText]);
            // An index of 0 means there is no extra text, so string 0 can never be appended.
            if (dialogExtraText > 0) {
                String s2 = new StringBuffer().append(s).append(" ").toString();
                s = new StringBuffer().append(s2).append(strings[dialogExtraText]).toString();
            }
            // Type 7 adds career.amount after the strings[362] prefix.
            if (dialogType == 7) {
                text = new StringBuffer().append("").append(career.amount).toString();
                String s2 = new String(strings[362]);
                String s3 = new StringBuffer().append(s2).append(text).toString();
                s = new StringBuffer().append(s).append(" ").append(s3).toString();
            }
            l1 = font;
            length = s.length();
            i2 = width - 5;
            i3 = width / 2;
            i1 = i6 + 8;
            i5 = firstLine;
            i4 = firstLine + visibleLines;
            l1.drawWrapped(s, 0, length, i2, i3, i1, 1, 0, i5, i4);
        }
        drawBorder();
        int i6;
        // -6 is the left soft key
        if (dialogMode == 3 && readKey() == -6) {
            // While the left soft key is held in dialog mode 3, label 278 is drawn in slot 1 and
            // label 12 in slot 0. Otherwise only label 390 is drawn, in slot 0.
            i6 = 12;
            drawSoftkey(278, 1);
        } else {
            i6 = 390;
        }
        drawSoftkey(i6, 0);
    }
}
