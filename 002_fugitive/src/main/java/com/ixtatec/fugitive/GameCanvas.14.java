package com.ixtatec.fugitive;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that runs the game loop and handles the intro, cutscene, page, options, menu and garage
 * states, including their key handling and the garage camera.
 */
public final class GameCanvas extends Canvas implements Runnable {
    final int[][] upgradeCosts;
    final int[] upgradeRatings;
    private static FF43D midlet;
    static Graphics graphics;
    CompositingMode defaultCompositing;
    int optionMax;
    int lineHeight;
    int lineCount;
    int stateTime;
    boolean soundPaused;
    Entity font;
    int loadProgress;
    Mesh backgroundMesh;
    PolygonMode polygonMode;
    PolygonMode noCullPolygonMode;
    CompositingMode alphaCompositing;
    CompositingMode additiveCompositing;
    CompositingMode opaqueCompositing;
    CompositingMode blendCompositing;
    CompositingMode overlayCompositing;
    int[] workBuffer;
    /**
     * Both image arrays have 42 slots, so image indices run from 0 to 41 in both.
     */
    Image[] images = new Image[42];
    byte[][] resourceData = new byte[12][];
    Image[] scaledImages = new Image[42];
    long lastFrameTime;
    boolean running;
    int screenWidth;
    int screenHeight;
    boolean initialized;
    boolean exitRequested;
    int frame;
    int loadIndex;
    boolean volumeChanged;
    int volume;
    String downloadUrl;
    boolean showFps;
    int soundId;
    boolean noticePending;
    int viewY;
    int[] keyBuffer = new int[5];
    int nextItem;
    int pageType;
    int pageIndex;
    int screenMode;
    int scrollMax;
    int scrollPos;
    boolean assetsLoaded;
    int optionsResult;
    int introKeys;
    float cameraAngle;
    float cameraPitch;
    Transform transform;
    float[] matrix;
    float[] vector;
    Image backBuffer;
    Graphics bufferGraphics;
    int state;
    byte heldKeys;
    short repeatTime;
    int introTime;
    int pendingState;
    boolean skipRequested;
    int cameraMode;
    float cameraZoom;
    Entity profile;
    Entity settings;
    int raceTime;
    int bestTime;
    int lapTime;
    int cutsceneTime;
    int lapCount;
    int racePosition;
    int trackIndex;
    int carIndex;
    boolean inputLocked;
    int optionsCursor;
    int checkpoint;
    Entity[] cutsceneObjects;
    Entity extraMenu;
    int pageCounter;
    String[] texts;
    int garageTime;
    int garageKey;
    int carSlot;
    int nextCarSlot;
    int carSwitchTime;
    boolean carSwitching;
    boolean carLoaded;
    boolean carReady;
    int carRotation;
    int rotationSpeed;
    int fontHeight;
    int textScroll;
    boolean welcomeShown;
    boolean welcomePending;
    int messageLines;
    int messageScroll;
    int messageSpeed;
    String messageText;
    int cameraTime;
    int cameraStep;
    int margin;
    int panelWidth;
    int panelHeight;
    int titleHeight;
    int messageHeight;
    int panelX;
    int scrollStep;
    int cameraX;
    int cameraY;
    int cameraZ;
    int targetX;
    int targetY;
    int targetZ;
    int cameraYaw;
    int targetYaw;
    int cameraFov;
    int targetFov;
    Mesh[] garageMeshes;
    boolean offerAvailable;
    boolean offerAccepted;
    boolean offerPending;
    short sceneCount;
    short sceneIndex;
    int menuTime;
    int menuMode;
    boolean menuToggle;
    int menuChoice;
    Entity resultMenu;
    Entity carMenu;
    Entity currentMenu;
    Entity carModel;
    byte dialog;
    byte previousDialog;
    int messageTime;
    int scrollLine;
    boolean autoScroll;
    int scrollOffset;
    boolean musicStarted;
    int viewHeight;
    int scrollSpeed;
    int garageStep;

    // Acts on the selected garage menu entry according to its flag bits.
    private void selectGarageItem() {
        Entity item = currentMenu.children[currentMenu.selectedIndex];
        int flags = item.flags;
        if (!offerPending) {
            try {
                // Under MIDP, platformRequest returns true when the suite must exit before the
                // request can be served, so exit is only requested in that case. Any exception
                // from the request is swallowed, and the flag checks below still run.
                if ((flags & 0x20000) != 0 && ((MIDlet) midlet).platformRequest(downloadUrl)) {
                    exitRequested = true;
                }
            } catch (Exception e) {}
            // Flag bits are tested in a fixed priority: upgrade-part bits first, then 0x10 (car
            // choice), 0x8000 (progress reset), 0x4000 (setting), 1 (exit). With none of them set,
            // only menus flagged 9 to 12 reset the records.
            if ((flags & 0x1f00000) == 0) {
                if ((flags & 0x10) == 0) {
                    if ((flags & 0x8000) == 0) {
                        if ((flags & 0x4000) == 0) {
                            if ((flags & 1) == 0) {
                                if (currentMenu.flags == 9 || currentMenu.flags == 10 || currentMenu.flags == 11 || currentMenu.flags == 12) {
                                    // reset all records
                                    for (int i = 0; i < 4; i++) {
                                        for (int j = 0; j < 4; j++) {
                                            // Lap, race and total records all go back to the same
                                            // 59999999 value, while wins go to 0.
                                            profile.lapRecords[i][j] = 59999999;
                                        }
                                        profile.raceRecords[i] = 59999999;
                                        profile.raceWins[i] = 0;
                                        profile.bestTotals[i] = 59999999;
                                    }
                                    profile.save();
                                }
                                return;
                            }
                            exitRequested = true;
                            return;
                        }
                        // The setting is applied before resources are reloaded so the reload sees
                        // the new value, and the menu is refreshed last.
                        resetInput();
                        applySetting(item.value);
                        reloadResources();
                        refreshMenu();
                        return;
                    }
                    profile.resetProgress();
                    profile.save();
                    // Reloads the car that is active after the reset.
                    selectCar(profile.activeCar);
                    refreshMenu();
                    return;
                }
                profile.activeCar = item.value;
                profile.save();
                refreshMenu();
                return;
            }
            int part = flagIndex(flags);
            int slot = profile.activeCar;
            // The chosen level is stored even when it is 0, but money and rating are only deducted
            // for a level above 0. Money is not clamped, but rating never goes below 0.
            profile.upgrades[slot][part] = item.value;
            if (item.value > 0) {
                int cost = upgradeCosts[carSlot][part];
                profile.money -= cost;
                profile.rating -= upgradeRatings[part];
                if (profile.rating < 0) {
                    profile.rating = 0;
                }
            }
            profile.save();
            refreshMenu();
            return;
        }
        // While an offer is pending, the item's flags are ignored and the entry unlocks the
        // profile's content.
        offerPending = false;
        unlockContent(profile.contentId);
        resultMenu.parentMenu = extraMenu;
        openMenu(resultMenu);
    }

    /**
     * Sets up layout and camera for the garage. Camera and target start equal, so the camera does
     * not move until a target changes. Also clears welcomeShown.
     */
    private void initGarage() {
        welcomeShown = false;
        dialog = 0;
        fontHeight = font.getLineHeight();
        lineHeight = fontHeight;
        // Rounds down to whole text lines in the screen less 20 pixels. For example, height 320
        // and line height 14 give 300 / 14 = 21 lines, which is 294.
        viewHeight = (screenHeight - 4 - 16) / lineHeight * lineHeight;
        scrollSpeed = 3;
        autoScroll = false;
        textScroll = 0;
        cameraTime = 0;
        cameraStep = 0;
        targetX = 706;
        cameraX = 706;
        targetY = -305;
        cameraY = -305;
        targetZ = 754;
        cameraZ = 754;
        targetYaw = 30;
        cameraYaw = 30;
        targetFov = 134;
        cameraFov = 134;
        margin = 15;
        panelWidth = screenWidth - margin * 2;
        panelHeight = screenHeight / 2;
        titleHeight = 18;
        messageHeight = 50;
        // Centres the panel. For example, width 240 gives panelWidth 210 and panelX 120 - 105 =
        // 15.
        panelX = screenWidth / 2 - panelWidth / 2;
        // For example, height 320 gives panelHeight 160 and a step of 10.
        scrollStep = panelHeight / 16;
        createBuffers();
        // Must follow createBuffers, so that the shared static Graphics draws into the newly
        // created back buffer.
        graphics = bufferGraphics;
        setClip(0, 0, screenWidth, screenHeight);
        carSlot = profile.activeCar;
        selectCar(carSlot);
        cutsceneTime = 0;
        lapCount = 0;
        racePosition = 0;
    }

    private void showNotice(int index) {
        // Saving the previous dialog lets the notice return to it. Dialogs 4 and 5 are both 3 or
        // above, so they stop the garage menu input in updateGarage.
        previousDialog = dialog;
        dialog = 5;
        messageTime = 0;
        messageText = texts[index];
        // Wraps at screenWidth - 45 (three margins).
        messageLines = font.layoutText(texts[index], 0, texts[index].length(), screenWidth - margin * 3, messageHeight + 5, 1, 0);
        messageScroll = 0;
        messageSpeed = scrollStep;
    }

    private void showMessage(int index) {
        previousDialog = dialog;
        dialog = 4;
        messageTime = 0;
        messageText = texts[index];
        messageLines = font.layoutText(texts[index], 0, texts[index].length(), screenWidth - margin * 3, messageHeight + 5, 1, 0);
        messageScroll = 0;
        messageSpeed = scrollStep;
    }

    private void loadGarage() {
        heldKeys = 0;
        garageKey = 0;
        // Step 0 sets up and falls into step 1, which shows image 590 and starts music. The step
        // stays at 1 until updateGarage advances it to 2 and calls back in, and step 2 builds the
        // garage and ends at 3.
        switch (garageStep) {
            case 0:
                initGarage();
                garageStep++;
                // falls through
            case 1:
                loadImage(590, false);
                loadSound(642);
                playSound(642);
                musicStarted = true;
                soundPaused = false;
                break;
            case 2:
                resetInput();
                stateTime = 0;
                heldKeys = 0;
                garageKey = 0;
                initGarage();
                if (offerPending) {
                    if (offerAvailable && !offerAccepted) {
                        String s = texts[301];
                        previousDialog = dialog;
                        dialog = 4;
                        messageTime = 0;
                        messageText = s;
                        // Wraps narrower than showMessage: screenWidth - 40 and messageHeight + 3.
                        messageLines = font.layoutText(messageText, 0, messageText.length(), screenWidth - 40, messageHeight + 3, 1, 0);
                        messageScroll = 0;
                        messageSpeed = scrollStep;
                    } else {
                        offerPending = false;
                    }
                }
                // The car entity is reused across garage visits and only created the first time.
                if (carModel == null) {
                    carModel = new Entity(this, true);
                }
                garageMeshes = loadMeshes("garage.m3g", 1);
                carModel.setUpgrades(profile.upgrades[carSlot]);
                carModel.loadCar(carSlot, true, true);
                carSwitching = false;
                carReady = false;
                carLoaded = true;
                // Covers entering at step 2 without step 1 having started the music.
                if (!musicStarted) {
                    loadSound(642);
                    playSound(642);
                    musicStarted = true;
                    soundPaused = false;
                }
                loadImage(542, false);
                loadImage(502, false);
                loadImage(522, false);
                loadImage(530, false);
                loadImage(526, false);
                openMenu(carMenu);
                // The extra menu opens on top of the car menu only when settings are enabled and
                // the profile is registered.
                if (settings.enabled && profile.registered) {
                    openMenu(extraMenu);
                }
                heldKeys = 0;
                repeatTime = 0;
                carReady = false;
                garageStep = 3;
                // garageStep is already 3 here, so a pending welcome is always consumed. Notice 34
                // shows at most once per garage setup, because initGarage clears welcomeShown.
                if (welcomePending) {
                    welcomePending = false;
                    if (garageStep >= 3) {
                        if (!welcomeShown) {
                            welcomeShown = true;
                            showNotice(34);
                        }
                        break;
                    }
                    welcomePending = true;
                }
                break;
            default:
                break;
        }
        // Reset after every step, so the 10000 wait at step 1 counts from the moment that step
        // begins.
        stateTime = 0;
    }

    private void updateGarage(int elapsed) {
        garageTime += elapsed;
        if (garageStep == 3) {
            if (noticePending) {
                showNotice(249);
                noticePending = false;
            }
            if (currentMenu != null) {
                if (currentMenu.flags == 2) {
                    // In menus flagged 2, the keys adjust rotationSpeed by 5 per update or zero
                    // it. In other menus the car turns by half the elapsed time, for example 40
                    // giving +20.
                    if (garageKey != 131072) {
                        if (garageKey != 524288) {
                            if (garageKey == 262144) {
                                rotationSpeed = 0;
                            }
                        } else {
                            rotationSpeed -= 5;
                        }
                    } else {
                        rotationSpeed += 5;
                    }
                } else {
                    carRotation += elapsed >> 1;
                }
            }
            animateCar(elapsed);
            // swap in the next car once the switch delay has passed
            if (carSwitching && carReady && carSwitchTime < garageTime) {
                carModel.unload();
                carSlot = nextCarSlot;
                carModel.setUpgrades(profile.upgrades[carSlot]);
                carModel.loadCar(carSlot, true, true);
                carSwitching = false;
                carReady = false;
                carLoaded = true;
                System.gc();
            }
            // The results of approach are added to the current values. For example, elapsed 30
            // gives f = 0.1.
            float f = elapsed / 300.0F;
            cameraX += approach(cameraX, targetX, f);
            cameraY += approach(cameraY, targetY, f);
            cameraZ += approach(cameraZ, targetZ, f);
            cameraYaw += approach(cameraYaw, targetYaw, f);
            cameraFov += approach(cameraFov, targetFov, f);
        } else {
            // Step 1 ends only after 10000 in the state and once loading is idle. The step is
            // incremented before loadGarage so that case 2 runs.
            if (garageStep == 1 && stateTime > 10000 && !isLoading()) {
                unloadImage(590);
                resetInput();
                garageStep++;
                finishIntro();
                loadGarage();
                return;
            }
            carSwitchTime = garageTime + 2000;
        }
        // Menu input runs only for dialogs below 3, and it stops during auto-scroll. Each
        // direction is accepted as either of two key bits.
        if (dialog < 3) {
            if (!autoScroll) {
                repeatTime += elapsed;
                if (dialog != 1) {
                    // Held keys repeat after 400 for menus and after 100 for scrolling text
                    // (dialog 1).
                    if (repeatTime > 400) {
                        // The car menu steps with left and right. Other menus use up and down to
                        // step, and left and right to change the value.
                        if (currentMenu != carMenu) {
                            if ((heldKeys & 1) == 1 || (heldKeys & 0x40000) == 262144) {
                                selectPrevious();
                                return;
                            }
                            if ((heldKeys & 2) == 2 || (heldKeys & 0x1000000) == 16777216) {
                                selectNext();
                                return;
                            }
                            if ((heldKeys & 4) == 4 || (heldKeys & 0x100000) == 1048576) {
                                selectLeft();
                                return;
                            }
                            if ((heldKeys & 8) == 8 || (heldKeys & 0x400000) == 4194304) {
                                selectRight();
                            }
                        } else {
                            if ((heldKeys & 4) == 4 || (heldKeys & 0x100000) == 1048576) {
                                selectPrevious();
                                return;
                            }
                            if ((heldKeys & 8) == 8 || (heldKeys & 0x400000) == 4194304) {
                                selectNext();
                                return;
                            }
                        }
                    }
                } else if (repeatTime > 100) {
                    repeatTime = 0;
                    int line;
                    if ((heldKeys & 1) != 1 && (heldKeys & 0x40000) != 262144) {
                        // Scrolls down only while the last line is not visible. For example, 21
                        // visible lines and 30 total lines give a top line of at most 9.
                        if ((heldKeys & 2) != 2 && (heldKeys & 0x1000000) != 16777216 || scrollLine + viewHeight / lineHeight >= lineCount) {
                            return;
                        }
                        line = scrollLine + 1;
                    } else {
                        if (scrollLine <= 0) {
                            return;
                        }
                        scrollLine--;
                        if (scrollLine >= 0) {
                            return;
                        }
                        line = 0;
                    }
                    scrollLine = line;
                    return;
                }
            } else {
                // Offset is in 8.8 fixed point: 4608 / 256 = 18 pixels per second. For example,
                // elapsed 50 moves 230 units, about 0.9 pixel. A full line height advances one
                // line.
                int step = 4608 * elapsed / 1000;
                scrollOffset -= step;
                if (scrollOffset >> 8 <= -lineHeight) {
                    scrollOffset = 0;
                    scrollLine++;
                    if (scrollLine >= lineCount) {
                        autoScroll = false;
                        // After the last line, auto-scroll stops and key 64 is passed to the
                        // dialog handler.
                        dialogKeyPressed(64);
                        return;
                    }
                }
            }
        }
    }

    private void handleOptionsKeys(int keys) {
        // Input is ignored for the first 400 of the state.
        if (stateTime >= 400) {
            if (dialog != 1) {
                if ((keys & 0x40) == 64 || (keys & 0x200) == 512) {
                    optionsResult = 1;
                    return;
                }
                if (dialog != 7) {
                    // Confirm keys do nothing on option 2 (volume) and return result 2 on any
                    // other option.
                    if ((keys & 0x80) != 128 && (keys & 0x100) != 256 && (keys & 0x200000) != 2097152 && (keys & 0x200) != 512) {
                        if ((keys & 1) == 1 || (keys & 0x40000) == 262144) {
                            // Cursor wraps over 0 to 5 and skips hidden options. At least one
                            // option must be visible, or this loop never ends.
                            do {
                                optionsCursor--;
                                if (optionsCursor < 0) {
                                    optionsCursor = 5;
                                }
                            } while (!isOptionVisible());
                            return;
                        }
                        if ((keys & 2) != 2 && (keys & 0x1000000) != 16777216) {
                            if (optionsCursor == 2) {
                                if ((keys & 4) != 4 && (keys & 0x100000) != 1048576) {
                                    if ((keys & 8) != 8 && (keys & 0x400000) != 4194304) {
                                        return;
                                    }
                                    // Volume stays within 0 to 5, and each change is saved and a
                                    // sound is played.
                                    if (volume < 5) {
                                        volume++;
                                        volumeChanged = true;
                                        setVolume(volume);
                                        updateSound(false);
                                    }
                                } else if (volume > 0) {
                                    volume--;
                                    setVolume(volume);
                                    updateSound(false);
                                }
                                saveSettings();
                                playEffect(639);
                                return;
                            }
                        } else {
                            do {
                                optionsCursor++;
                                if (optionsCursor >= 6) {
                                    optionsCursor = 0;
                                }
                            } while (!isOptionVisible());
                        }
                    } else if (optionsCursor != 2) {
                        optionsResult = 2;
                        return;
                    }
                } else if ((keys & 0x80) == 128) {
                    optionsResult = 2;
                    return;
                }
            } else {
                int line;
                // Dialog 1 scrolls text the same way as the garage, and 0x40 or 0x200 closes it.
                if ((keys & 1) != 1 && (keys & 0x40000) != 262144) {
                    if (((keys & 2) == 2 || (keys & 0x1000000) == 16777216) && scrollLine + viewHeight / lineHeight < lineCount) {
                        line = scrollLine + 1;
                        scrollLine = line;
                    }
                } else if (scrollLine > 0) {
                    scrollLine--;
                    if (scrollLine < 0) {
                        line = 0;
                        scrollLine = line;
                    }
                }
                if ((keys & 0x40) == 64 || (keys & 0x200) == 512) {
                    closeDialog();
                    return;
                }
            }
        }
    }

    private void handleMenuKeys(int keys) {
        switch (menuMode) {
            case 1:
                if ((keys & 0x40) != 64) {
                    if ((keys & 0x80) != 128) {
                        // With a soft menu or full keyboard, up and down flip menuToggle instead
                        // of navigating.
                        if (!hasSoftMenu() && !hasFullKeyboard() || (keys & 2) != 2 && (keys & 1) != 1) {
                            handleMenuNavigation(keys);
                            return;
                        }
                        boolean toggled;
                        if (menuToggle) {
                            toggled = false;
                        } else {
                            toggled = true;
                        }
                        menuToggle = toggled;
                        return;
                    }
                    // menuTime records when the transition started.
                    menuTime = stateTime;
                    menuMode = 4;
                    beginTransition();
                    return;
                }
                menuMode = 7;
                return;
            case 2:
                // Confirm pages forward 7 lines while more than 7 remain. Once at the end it
                // confirms the menu, and the up and down checks below still run.
                if ((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152) {
                    int previous = this.scrollPos;
                    if (previous + 7 < scrollMax) {
                        for (int i = 0; i < 7; i++) {
                            if (this.scrollPos < scrollMax) {
                                this.scrollPos++;
                            }
                        }
                        if (previous != this.scrollPos) {
                            return;
                        }
                    }
                    confirmMenu();
                }
                if (((keys & 1) == 1 || (keys & 0x40000) == 262144) && this.scrollPos > 0) {
                    this.scrollPos--;
                }
                // Keeps scrollPos + 7 no greater than scrollMax.
                if ((keys & 2) != 2 && (keys & 0x1000000) != 16777216 || scrollMax <= 7 || this.scrollPos + 7 >= scrollMax) {
                    return;
                }
                this.scrollPos++;
                return;
            case 3:
                if ((keys & 0x40) != 64 && (keys & 0x100) != 256 && (keys & 0x200000) != 2097152) {
                    return;
                }
                menuMode = 1;
                return;
            case 5:
                if ((keys & 0x80) == 128) {
                    resetMenu();
                    pageCounter++;
                    return;
                }
                return;
            case 6:
                if ((keys & 1) != 1 && (keys & 0x40000) != 262144) {
                    if ((keys & 2) != 2 && (keys & 0x1000000) != 16777216) {
                        if ((keys & 0x100) != 256 && (keys & 0x200000) != 2097152 && (keys & 0x80) != 128) {
                            return;
                        }
                        // Choice 0 reaches confirmMenu after the switch. Choice 1 resets the menu
                        // and exits the game first.
                        if (menuChoice != 0) {
                            if (menuChoice == 1) {
                                resetMenu();
                                exitGame();
                                break;
                            }
                            return;
                        }
                        break;
                    }
                    // menuChoice stays between 0 and optionMax.
                    if (menuChoice < optionMax) {
                        menuChoice++;
                        return;
                    }
                    return;
                }
                if (menuChoice > 0) {
                    menuChoice--;
                    return;
                }
                return;
            case 7:
                if ((keys & 1) != 1 && (keys & 0x40000) != 262144) {
                    if ((keys & 2) != 2 && (keys & 0x1000000) != 16777216) {
                        if ((keys & 0x100) != 256 && (keys & 0x200000) != 2097152 && (keys & 0x80) != 128) {
                            return;
                        }
                        // Choice 0 goes back to mode 1 without confirming. Choice 1 resets and
                        // then confirms.
                        if (menuChoice != 0) {
                            if (menuChoice == 1) {
                                resetMenu();
                                break;
                            }
                            return;
                        }
                        menuMode = 1;
                        return;
                    }
                    if (menuChoice < optionMax) {
                        menuChoice++;
                        return;
                    }
                    return;
                }
                if (menuChoice > 0) {
                    menuChoice--;
                    return;
                }
                return;
            default:
                return;
        }
        confirmMenu();
    }

    private void handleKeys(int keys) {
        // A locked input drops every key.
        if (!inputLocked) {
            if (state != 1) {
                if (state == 2) {
                    if ((keys & 0x200) == 512) {
                        skipRequested = true;
                        return;
                    }
                } else {
                    if (state == 3) {
                        handleOptionsKeys(keys);
                        return;
                    }
                    if (state == 8) {
                        if (stateTime >= 400) {
                            if ((keys & 0x200) == 512) {
                                resetInput();
                                leaveScene();
                                return;
                            }
                            if (screenMode == 3 && currentItemId() == -6) {
                                if ((keys & 0x80) == 128) {
                                    resetInput();
                                    openPage(4097);
                                    return;
                                }
                                if ((keys & 0x40) == 64) {
                                    closePage();
                                    changeState(2);
                                    pendingState = 5;
                                    return;
                                }
                            }
                            // Confirm pages forward 3 on page types 1, 2, 5 and 7. Type 6
                            // activates the item. Otherwise it searches for the next selectable
                            // item, and stops at -6 so the search ends even if nothing is
                            // selectable.
                            selectItem: {
                                if ((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152) {
                                    if (pageType == 1 || pageType == 2 || pageType == 5 || pageType == 7) {
                                        int previous = this.scrollPos;
                                        if (previous + 3 < scrollMax) {
                                            for (int i = 0; i < 3; i++) {
                                                if (this.scrollPos < scrollMax) {
                                                    this.scrollPos++;
                                                }
                                            }
                                            if (previous != this.scrollPos) {
                                                return;
                                            }
                                        }
                                    }
                                    if (pageType == 6) {
                                        activateItem();
                                        return;
                                    }
                                    do {
                                        nextItem = nextItemId();
                                        if (isItemSelectable(nextItem)) {
                                            break selectItem;
                                        }
                                    } while (nextItem != -6);
                                    return;
                                }
                            }
                            if (pageType == 1 || pageType == 2 || pageType == 5) {
                                if (((keys & 1) == 1 || (keys & 0x40000) == 262144) && this.scrollPos > 0) {
                                    this.scrollPos--;
                                }
                                if (((keys & 2) == 2 || (keys & 0x1000000) == 16777216) && scrollMax > 3 && this.scrollPos + 3 < scrollMax) {
                                    this.scrollPos++;
                                    return;
                                }
                            }
                        }
                    } else if (state != 7) {
                        if (state == 4 || state == 5 || state == 6) {
                            handleTextKeys(keys);
                            return;
                        }
                        // Confirm keys return to state 1 and clear introKeys, so presses made
                        // earlier cannot trigger the intro jump.
                        if (state == 9 && stateTime >= 400 && ((keys & 0x80) == 128 || (keys & 0x100) == 256
                                || (keys & 0x200000) == 2097152 || (keys & 0x200) == 512)) {
                            state = 1;
                            introKeys = 0;
                            return;
                        }
                    } else if (stateTime >= 400) {
                        if ((keys & 0x80) == 128 || (keys & 0x200) == 512) {
                            try {
                                resetInput();
                                leaveScene();
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Both Exception and Error are caught, so a failure while leaving
                                // the scene, including running out of memory, is reported and the
                                // key press is consumed.
                                reportError(0, "d:\\ptotest\\ff_fugitive\\src\\game_state_cutscene_share_java.hpp", 870,
                                        e.toString());
                                return;
                            } catch (Error e) {
                                reportError(0, "d:\\ptotest\\ff_fugitive\\src\\game_state_cutscene_share_java.hpp", 870,
                                        e.toString());
                                return;
                            }
                        }
                        if ((keys & 0x40) == 64 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152) {
                            // Jumps straight to the last scene.
                            sceneIndex = (short) (sceneCount - 1);
                            playScene(0);
                            return;
                        }
                    }
                }
            } else {
                repeatTime = 0;
                if ((keys & 0x80) == 128 || (keys & 0x200) == 512) {
                    resetInput();
                    leaveScene();
                    return;
                }
                // Keys are accumulated, so a press made before the window still counts once
                // introTime is inside it.
                introKeys |= keys;
                // pressing up during this window of the intro jumps ahead
                if (introTime < 4400 && introTime > 3900 && ((introKeys & 1) == 1 || (introKeys & 0x40000) == 262144)) {
                    cutsceneObjects[0].flags = 6000;
                    cutsceneTime = 6000;
                    return;
                }
            }
        }
    }
}
