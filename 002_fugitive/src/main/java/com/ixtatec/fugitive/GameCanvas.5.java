package com.ixtatec.fugitive;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Canvas that also serves as a Runnable; it owns the menu tree and the point, path, mesh and
 * polygon buffers that the load methods below fill from packed data.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Volatile so a write from one thread is seen by the others; checkAndStart resets it to zero
     * just before starting a new thread.
     */
    volatile int frameCounter;
    private static FF43D midlet;
    static int difficulty;
    int cursorY;
    int[] packedData;
    /**
     * Image slots indexed by the packed image id that unloadImage reads; a slot is set to null
     * when its reference count drops to zero.
     */
    Image[] images = new Image[42];
    byte[][] tileData = new byte[12][];
    Image[] images2 = new Image[42];
    long lastTick;
    boolean paused2;
    int facing;
    boolean running;
    int state;
    int stage;
    boolean dirty2;
    int cameraOffsetX;
    boolean outOfMemory;
    boolean exiting2;
    boolean pending;
    int[] scores = new int[5];
    int menuCount;
    int[] menuValues;
    int[] menuLimits;
    int menuCursor;
    short[] frameData;
    short[] faceData;
    short[] normalShorts;
    short[] pathCenter;
    Kart leftButton;
    int selection;
    Kart player;
    int pointCount;
    int frameCount;
    int faceCount;
    int vertexCount;
    int turboCount;
    int surfaceCount;
    int turretCount;
    int detailedCount;
    int particleCount;
    int turboDepth;
    short[] normalData;
    int[] indexPairs;
    int pathLength;
    int[] laneOffsets;
    Kart[] units;
    boolean[] flags2;
    int polygonCount;
    int[] dataArray;
    short[] polygonCoords;
    short[] indexData;
    short[] texData;
    int meshCount;
    short[] boneData;
    int[] meshPositions;
    int edgeCount;
    Kart[] dialogItems;
    Kart dialogOk;
    Kart[] dialogCancel;
    Kart dialogTitle;
    Kart[] dialogButtons;
    Kart dialogIcon;
    Kart[] helpItems;
    Kart cameraTarget;
    Kart[] creditItems;
    Kart creditPage;
    Kart[] highScoreItems;
    Kart focusItem;
    Kart[] controlItems;
    Kart controlButton;
    Kart[] cornerItems;
    Kart cornerMenu;
    Kart[] musicItems;
    Kart musicButton;
    Kart[] langItems;
    Kart langButton;
    Kart[] quitItems;
    Kart quitMenu;
    Kart[] badgeItems;
    Kart badgeMenu;
    Kart[] continueItems;
    Kart[] exitItems;
    Kart[] iconItems;
    Kart iconMenu;
    Kart[] optionItems;
    Kart[] helpItems2;
    Kart helpMenu;
    Kart[] bottomButtons;
    Kart[] sideButtons;
    Kart infoMenu;
    Kart[] extraItems;
    Kart extraButton;
    Kart[] bonusItems;
    Kart bonusButton;
    Kart[] rewardItems;
    Kart rewardButton;
    Kart[] flagGroupC;
    Kart flagMenuC;
    Kart[] badgeItems3;
    Kart clearPrompt;
    boolean dirty;
    boolean toggle;
    Kart exitMenu;
    Kart[] lineGroup;
    Kart lineMenu;
    Kart[] rootItems;
    Kart homeItem;
    Kart activeMenu;
    boolean flagFirst;
    String pageText;
    String saveData;
    boolean exiting;
    int counter;
    char[] charOut;
    char[] saveChars;

    /**
     * Builds the two name strings from the character buffers and starts the midlet's thread.
     */
    private void checkAndStart() {
        // A copy of charOut in which spaces become NUL characters, so that trailing blanks do not
        // show up as spaces in pageText.
        char[] hold = new char[10];
        int i = 0;

        counter = cursorY;

        while (i < 10) {
            hold[i] = 0x00;
            if (charOut[i] != 0x20) {
                hold[i] = charOut[i];
            }
            i++;
        }
        String full = new String("");
        for (int j = 0; j < 10; j++) {
            if (saveChars[j] != ' ') {
                full = full + saveChars[j];
            }
        }
        String sName = new String(saveChars);
        exiting = false;
        String sName2 = new String(hold);
        // The raw saveChars name is kept only in state 2 or 3; otherwise it is dropped.
        if (!isState2() && !isState3()) {
            sName = null;
        }

        if (exiting || flagFirst) {
            return;
        }

        if (difficulty == 2 || difficulty == 3) {
            saveData = new String(sName);
            if (sName == null) {
                return;
            }
        }
        pageText = new String(sName2);
        try {
            frameCounter = 0;
            Thread t = new Thread(midlet);
            t.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void buildMenus() {
        int i1 = 0;

        bottomButtons = new Kart[2];
        bottomButtons[0] = new Kart(this, 75, 264, 0, null);
        bottomButtons[1] = new Kart(this, 378, 264, 1, null);
        new Kart(this, 4, bottomButtons, 2, 6);

        extraItems = new Kart[1];
        extraItems[0] = new Kart(this, 244, 40, 0, null);
        extraButton = new Kart(this, 5, extraItems, 1, 3);

        sideButtons = new Kart[4];
        sideButtons[0] = new Kart(this, 395, 72, 0, null);
        sideButtons[1] = new Kart(this, 395, 72, 1, null);
        sideButtons[2] = new Kart(this, 395, 72, 2, null);
        sideButtons[3] = new Kart(this, 395, 72, 3, null);
        infoMenu = new Kart(this, 79, sideButtons, 4, 13);

        bonusItems = new Kart[4];
        bonusItems[0] = new Kart(this, 70, 16, 0, null);
        bonusItems[1] = new Kart(this, 71, 16, 1, null);
        bonusItems[2] = new Kart(this, 73, 16, 2, null);
        bonusItems[3] = new Kart(this, 74, 16, 3, null);
        bonusButton = new Kart(this, 230, bonusItems, 4, 1);

        badgeItems3 = new Kart[3];
        badgeItems3[0] = new Kart(this, 351, 8388608, 0, null);
        badgeItems3[1] = new Kart(this, 352, 8388608, 1, null);
        badgeItems3[2] = new Kart(this, 353, 8388608, 2, null);
        clearPrompt = new Kart(this, 354, badgeItems3, 3, 2);

        dialogItems = new Kart[3];
        dialogItems[0] = new Kart(this, 351, 4194304, 0, null);
        dialogItems[1] = new Kart(this, 352, 4194304, 1, null);
        dialogItems[2] = new Kart(this, 353, 4194304, 2, null);
        dialogOk = new Kart(this, 355, dialogItems, 3, 2);

        flagGroupC = new Kart[3];
        flagGroupC[0] = new Kart(this, 351, 2097152, 0, null);
        flagGroupC[1] = new Kart(this, 352, 2097152, 1, null);
        flagGroupC[2] = new Kart(this, 353, 2097152, 2, null);
        flagMenuC = new Kart(this, 356, flagGroupC, 3, 2);

        rewardItems = new Kart[13];
        rewardItems[0] = new Kart(this, 380, 1048576, 1546498, null);
        rewardItems[1] = new Kart(this, 380, 1048576, 740097, null);
        rewardItems[2] = new Kart(this, 380, 1048576, 132761, null);
        rewardItems[3] = new Kart(this, 380, 1048576, 2134711, null);
        rewardItems[4] = new Kart(this, 380, 1048576, 8324610, null);
        rewardItems[5] = new Kart(this, 380, 1048576, 13769216, null);
        rewardItems[6] = new Kart(this, 380, 1048576, 13284864, null);
        rewardItems[7] = new Kart(this, 380, 1048576, 10184192, null);
        rewardItems[8] = new Kart(this, 380, 1048576, 10045442, null);
        rewardItems[9] = new Kart(this, 380, 1048576, 7275138, null);
        rewardItems[10] = new Kart(this, 380, 1048576, 10027638, null);
        rewardItems[11] = new Kart(this, 380, 1048576, 10921638, null);
        rewardItems[12] = new Kart(this, 380, 1048576, 328965, null);
        rewardButton = new Kart(this, 357, rewardItems, 13, 1);

        dialogCancel = new Kart[4];
        dialogCancel[0] = new Kart(this, 357, 4, 0, rewardButton);
        dialogCancel[1] = new Kart(this, 356, 4, 0, flagMenuC);
        dialogCancel[2] = new Kart(this, 354, 4, 0, clearPrompt);
        dialogCancel[3] = new Kart(this, 355, 4, 0, dialogOk);
        dialogTitle = new Kart(this, 231, dialogCancel, 4, 1);
        dialogButtons = new Kart[2];
        dialogButtons[0] = new Kart(this, 231, 4, 0, dialogTitle);
        dialogButtons[1] = new Kart(this, 230, 4, 0, bonusButton);
        dialogIcon = new Kart(this, 82, dialogButtons, 2, 1);

        helpItems = new Kart[5];
        helpItems[0] = new Kart(this, 79, 64, -1, infoMenu);
        helpItems[1] = new Kart(this, -873, 32, 1, extraButton);
        helpItems[2] = new Kart(this, -877, 32, 2, extraButton);
        helpItems[3] = new Kart(this, 82, 4, -1, dialogIcon);
        helpItems[4] = new Kart(this, 83, 136, -1, null);
        cameraTarget = new Kart(this, 5, helpItems, 5, 4);

        optionItems = new Kart[4];
        optionItems[0] = new Kart(this, 75, 65536, 0, null);
        optionItems[1] = new Kart(this, 76, 65536, 1, null);
        optionItems[2] = new Kart(this, 77, 65536, 2, null);
        optionItems[3] = new Kart(this, 78, 65536, 3, null);
        new Kart(this, 47, optionItems, 4, 8);

        creditItems = new Kart[1];
        creditItems[0] = new Kart(this, 43, 65536, 0, null);
        creditPage = new Kart(this, 47, creditItems, 0, 9);

        helpItems2 = new Kart[4];
        helpItems2[0] = new Kart(this, 395, 1032, 12, null);
        helpItems2[1] = new Kart(this, 395, 1032, 13, null);
        helpItems2[2] = new Kart(this, 395, 1032, 14, null);
        helpItems2[3] = new Kart(this, 395, 1032, 15, null);
        helpMenu = new Kart(this, 79, helpItems2, 4, 6);

        highScoreItems = new Kart[5];
        highScoreItems[0] = new Kart(this, 350, 1032, 3, null);
        highScoreItems[1] = new Kart(this, 44, 1032, 5, null);
        highScoreItems[2] = new Kart(this, 43, 33554436, 33554432, helpMenu);
        highScoreItems[3] = new Kart(this, 46, 1032, 6, null);
        highScoreItems[4] = new Kart(this, 47, 4, 0, creditPage);
        focusItem = new Kart(this, 6, highScoreItems, 5, 6);

        iconItems = new Kart[5];
        iconItems[0] = new Kart(this, 15, 16384, 0, null);
        iconItems[1] = new Kart(this, 18, 16384, 1, null);
        iconItems[2] = new Kart(this, 19, 16384, 2, null);
        iconItems[3] = new Kart(this, 16, 16384, 3, null);
        iconItems[4] = new Kart(this, 17, 16384, 4, null);
        iconMenu = new Kart(this, 14, iconItems, 5, 0);

        controlItems = new Kart[3];
        controlItems[0] = new Kart(this, 328, 8192, 0, null);
        controlItems[1] = new Kart(this, 385, 32768, 0, null);
        controlItems[2] = new Kart(this, 14, 4, 0, iconMenu);
        // The local variable shadows the field until the assignment below, which publishes
        // whichever variant was built.
        Kart controlButton;
        if (isState2() || isState3()) {
            // the third entry is dropped in these states
            controlItems[2] = null;
            // The count of 2 matches the null third slot, so the icon submenu cannot be reached in
            // these states.
            controlButton = new Kart(this, 7, controlItems, 2, 0);
        } else {
            controlButton = new Kart(this, 7, controlItems, 3, 0);
        }
        this.controlButton = controlButton;

        cornerItems = new Kart[4];
        cornerItems[0] = new Kart(this, 26, 2048, 0, null);
        cornerItems[1] = new Kart(this, 28, 2048, 1, null);
        cornerItems[2] = new Kart(this, 29, 2048, 2, null);
        cornerItems[3] = new Kart(this, 30, 2048, 3, null);
        cornerMenu = new Kart(this, 8, cornerItems, 4, 0);

        lineGroup = new Kart[1];
        lineGroup[0] = new Kart(this, 244, 33554432, 0, null);
        lineMenu = new Kart(this, 308, lineGroup, 1, 22);

        continueItems = new Kart[1];
        continueItems[0] = new Kart(this, 244, 0, 0, null);
        new Kart(this, 398, continueItems, 1, 21);

        badgeItems = new Kart[1];
        badgeItems[0] = new Kart(this, 244, 268435456, 1, null);
        badgeMenu = new Kart(this, 399, badgeItems, 1, 20);

        exitItems = new Kart[1];
        exitItems[0] = new Kart(this, 244, 134217728, 1, null);
        exitMenu = new Kart(this, 399, exitItems, 1, 25);

        // the number and order of these entries depends on the difficulty value
        langItems = new Kart[10];
        // Difficulty 1 fills five entries and 2 or 3 fill ten, each with descending values. Any
        // other difficulty leaves langButton unchanged.
        if (difficulty == 1) {
            langItems[0] = new Kart(this, 257, 67108868, 5, lineMenu);
            langItems[1] = new Kart(this, 256, 67108868, 4, lineMenu);
            langItems[2] = new Kart(this, 255, 67108868, 3, lineMenu);
            langItems[3] = new Kart(this, 254, 67108868, 2, lineMenu);
            langItems[4] = new Kart(this, 253, 67108868, 1, lineMenu);
            this.langButton = new Kart(this, 308, langItems, 5, 0);
        } else if (difficulty == 2 || difficulty == 3) {
            langItems[0] = new Kart(this, 300, 67108868, 10, lineMenu);
            langItems[1] = new Kart(this, 299, 67108868, 9, lineMenu);
            langItems[2] = new Kart(this, 298, 67108868, 8, lineMenu);
            langItems[3] = new Kart(this, 297, 67108868, 7, lineMenu);
            langItems[4] = new Kart(this, 296, 67108868, 6, lineMenu);
            langItems[5] = new Kart(this, 295, 67108868, 5, lineMenu);
            langItems[6] = new Kart(this, 294, 67108868, 4, lineMenu);
            langItems[7] = new Kart(this, 293, 67108868, 3, lineMenu);
            langItems[8] = new Kart(this, 292, 67108868, 2, lineMenu);
            langItems[9] = new Kart(this, 291, 67108868, 1, lineMenu);
            this.langButton = new Kart(this, 308, langItems, 10, 0);
        }

        musicItems = new Kart[4];
        if (difficulty == 1) {
            musicItems[0] = new Kart(this, 286, 268435460, 0, badgeMenu);
            musicItems[1] = new Kart(this, 252, 4, 0, langButton);
            musicButton = new Kart(this, 251, musicItems, 2, 0);
        } else if (difficulty == 2) {
            quitItems = new Kart[1];
            quitItems[0] = new Kart(this, 244, 0, 279, null);
            quitMenu = new Kart(this, 288, quitItems, 1, 24);
            // Difficulty 2 fills the slots from last to first and places the langButton entry at
            // index 0. Difficulty 1 and 3 place it at index 1.
            musicItems[3] = new Kart(this, 290, Integer.MIN_VALUE, 0, null);
            musicItems[2] = new Kart(this, 288, 536870916, 0, quitMenu);
            musicItems[1] = new Kart(this, 286, 268435460, 0, badgeMenu);
            musicItems[0] = new Kart(this, 252, 4, 0, langButton);
            musicButton = new Kart(this, 284, musicItems, 4, 0);
        } else if (difficulty == 3) {
            quitItems = new Kart[1];
            quitItems[0] = new Kart(this, 244, 0, 279, null);
            quitMenu = new Kart(this, 288, quitItems, 1, 24);
            musicItems[0] = new Kart(this, 286, 268435460, 0, badgeMenu);
            musicItems[1] = new Kart(this, 252, 4, 0, langButton);
            musicItems[2] = new Kart(this, 289, 536870916, 0, quitMenu);
            musicButton = new Kart(this, 285, musicItems, 3, 0);
        }

        // Seven slots hold five fixed entries, the music entry and the final entry. An eighth slot
        // is added when exiting2 is set.
        int i = 7;
        if (exiting2) {
            i++;
        }
        rootItems = new Kart[i];
        rootItems[i1++] = new Kart(this, 4, 264, 0, null);
        rootItems[i1++] = new Kart(this, 5, 516, 0, cameraTarget);
        rootItems[i1++] = new Kart(this, 6, 4, 0, focusItem);
        rootItems[i1++] = new Kart(this, 7, 4, 0, controlButton);
        rootItems[i1++] = new Kart(this, 8, 4, 0, cornerMenu);
        if (!exiting) {
            if (difficulty == 1) {
                rootItems[i1++] = new Kart(this, 251, 4, 0, musicButton);
            } else if (difficulty == 2) {
                rootItems[i1++] = new Kart(this, 284, 4, 0, musicButton);
            } else if (difficulty == 3) {
                rootItems[i1++] = new Kart(this, 285, 4, 0, musicButton);
            }
        } else {
            // When exiting is set the music entry is skipped, so the count passed to homeItem
            // shrinks to match the filled slots.
            i--;
        }
        if (exiting2) {
            rootItems[i1++] = new Kart(this, 9, 131072, 0, null);
        }
        rootItems[i1++] = new Kart(this, 10, 1, 0, null);
        homeItem = new Kart(this, 37, rootItems, i, 1);
        // The root menu becomes the active one, and both flags start cleared.
        activeMenu = homeItem;
        dirty = false;
        toggle = false;
    }

    private void setItemState(int index, int state) {
        // Only unit 0 starts on the track, and every unit starts unpaused.
        units[index].onTrack = index == 0;
        units[index].paused = false;
        // Values above 255 are passed whole as a car color. In every case only the low byte picks
        // the models and the difficulty, so 0x1203 uses 3.
        if (state > 255) {
            units[index].mirrorKart.setCarColor(state);
        } else {
            // Below 4 the color is reset to -1. Otherwise buttonState slots 1 to 3 are cleared to
            // -1 and slot 0 is left as it is.
            if (state < 4) {
                units[index].mirrorKart.setCarColor(-1);
            } else {
                units[index].mirrorKart.buttonState[3] = -1;
                units[index].mirrorKart.buttonState[1] = -1;
                units[index].mirrorKart.buttonState[2] = -1;
            }
        }
        units[index].mirrorKart.loadModels(state & 0xff, false, true);
        units[index].setDifficulty(state & 0xff);
    }

    private void loadModel(int id, int id2) {
        // The reads must follow the block layout in order: a count and then five shorts per point
        // for each block. The extra blocks come only for the listed ids.
        int offset = readShortAt(id);
        pointCount = readShort(offset);
        normalData = new short[pointCount * 5];
        initParticles(normalData, pointCount, offset);
        surfaceCount = averageStepLength(normalData, pointCount);
        transformPoints(normalData, pointCount);
        frameCount = readShort(offset);
        frameData = new short[frameCount * 5];
        initParticles(frameData, frameCount, offset);
        turretCount = averageStepLength(frameData, frameCount);
        transformPoints(frameData, frameCount);

        // only these models carry the two extra point blocks
        if (id == 781 || id == 773 || id == 767) {
            faceCount = readShort(offset);
            faceData = new short[faceCount * 5];
            initParticles(faceData, faceCount, offset);
            detailedCount = averageStepLength(faceData, faceCount);
            transformPoints(faceData, faceCount);
            vertexCount = readShort(offset);
            normalShorts = new short[vertexCount * 5];
            initParticles(normalShorts, vertexCount, offset);
            particleCount = averageStepLength(normalShorts, vertexCount);
            transformPoints(normalShorts, vertexCount);
        } else {
            faceCount = 0;
            vertexCount = 0;
            faceData = null;
            normalShorts = null;
            detailedCount = 0;
            particleCount = 0;
        }

        // The first block is released before the optional second block is opened.
        releaseBlock(id);

        // With id2 == -1, pathCenter and turboCount keep whatever they held before.
        if (id2 != -1) {
            offset = readShortAt(id2);
            turboCount = readShort(offset);
            pathCenter = new short[turboCount * 5];

            initParticles(pathCenter, turboCount, offset);

            turboDepth = averageStepLength(pathCenter, turboCount);
            transformPoints(pathCenter, turboCount);
        }
    }

    private void loadTriangles(int id) {
        // An id of -1 means no path. Later code sees a length of 0 and a null array.
        if (id == -1) {
            pathLength = 0;
            laneOffsets = null;
        } else {
            int offset = readShortAt(id);
            pathLength = readShort(offset);
            boolean verifyPoolDelegate = pathLength > 0;

            assertTrue(verifyPoolDelegate, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 1251);
            laneOffsets = new int[pathLength * 3];
            for (int ii = 0; ii < pathLength; ii++) {
                // Each coordinate is scaled by 16 with a left shift of 4, so a stored 3 becomes
                // 48. The Y value is negated before the shift.
                laneOffsets[ii * 3 + 0] = readShort(offset) << 4;
                laneOffsets[ii * 3 + 1] = -readShort(offset) << 4;
                laneOffsets[ii * 3 + 2] = readShort(offset) << 4;
            }
            releaseBlock(id);
        }
    }

    private void loadVertices(int id) {
        int offset = readShortAt(id);
        meshCount = readShort(offset);
        boneData = new short[meshCount];
        meshPositions = new int[meshCount * 4];
        for (int ii = 0; ii < meshCount; ii++) {
            boneData[ii] = readShort(offset);

            // four little-endian 32-bit values per mesh
            int vx = readChar(offset) | (readChar(offset) << 8) | (readChar(offset) << 16) | (readChar(offset) << 24);
            meshPositions[ii * 4 + 0] = vx;
            int vy = readChar(offset) | (readChar(offset) << 8) | (readChar(offset) << 16) | (readChar(offset) << 24);
            meshPositions[ii * 4 + 1] = vy;
            int vz = readChar(offset) | (readChar(offset) << 8) | (readChar(offset) << 16) | (readChar(offset) << 24);
            meshPositions[ii * 4 + 2] = vz;
            int vw = readChar(offset) | (readChar(offset) << 8) | (readChar(offset) << 16) | (readChar(offset) << 24);
            meshPositions[ii * 4 + 3] = vw;
        }

        indexPairs = null;
        edgeCount = readShort(offset);

        boolean verifyPoolDelegate2 = edgeCount >= 0;

        assertTrue(verifyPoolDelegate2, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 1479);
        if (edgeCount > 0) {
            indexPairs = new int[edgeCount * 2];
            for (int ii = 0; ii < edgeCount; ii++) {
                // The first value of each pair is masked to unsigned, so a stored -1 reads as
                // 65535; the second value stays signed.
                indexPairs[ii * 2 + 0] = (int) (readShort(offset) & 0x0ffff);
                indexPairs[ii * 2 + 1] = readShort(offset);
            }
        }

        // A fresh array, all false, with one flag per mesh, so it must be rebuilt whenever
        // meshCount changes.
        flags2 = new boolean[meshCount];

        releaseBlock(id);
    }

    private void loadPolygons(int id) {
        int offset = readShortAt(id);

        short faceCount = readShort(offset);

        assertTrue(faceCount > 0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 1164);

        // Read as unsigned, so counts up to 65535 fit. The polygon count is kept signed and must
        // be positive.
        int vertexCount = readShort(offset) & 0x0ffff;

        assertTrue(vertexCount > 0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 1169);

        dataArray = new int[faceCount * 2];
        polygonCoords = new short[faceCount * 3];
        indexData = new short[vertexCount];
        texData = new short[vertexCount];

        int the_v = 0;
        // Locals shadow the faceCount and vertexCount fields; only polygonCount and the arrays are
        // stored.
        polygonCount = faceCount;
        for (int i = 0; i < faceCount; i++) {
            polygonCoords[i * 3 + 0] = readShort(offset);
            // Y is negated here, as it is for path points.
            polygonCoords[i * 3 + 1] = (short) (-readShort(offset));
            polygonCoords[i * 3 + 2] = readShort(offset);
            short size = readShort(offset);

            assertTrue(size > 0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 1190);
            assertTrue(the_v < vertexCount, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 1191);

            // start index and entry count of this polygon
            dataArray[i * 2 + 0] = the_v;
            dataArray[i * 2 + 1] = size;
            for (int s = 0; s < size; s++) {
                indexData[the_v] = readShort(offset);
                texData[the_v] = readShort(offset);
                the_v++;
            }
        }
        releaseBlock(id);
    }

    private void loadAnimation(int id) {
        int offset = readShortAt(id);
        // The high 16 bits hold the block's length in bytes, so it is halved to get the number of
        // shorts. For example, 0x00400000 gives 64 bytes, or 32 shorts.
        short _datax = (short) ((packedData[id + 1] & 0xffff0000) >> 16);
        short[] data = new short[_datax >> 1];
        for (int i = 0; i < (_datax >> 1); i++) {
            data[i] = readShort(offset);
        }
        leftButton.loadFromShorts(data);
        // The speed is copied from player only after the animation data has been loaded into
        // leftButton.
        leftButton.setSpeed(player.speed);
        releaseBlock(id);
    }

    /**
     * The low half of packedData[id + 1] indexes a list header whose high half holds the entry
     * count. Each entry's next word carries an image id in its low 16 bits, and each of those
     * images loses one reference.
     */
    final void unloadImages(int id) {
        short _datax = (short) ((packedData[id + 1] & 0x0000ffff) >> 0);
        short _datay = (short) ((packedData[_datax + 0] & 0xffff0000) >> 16);
        for (int i = 0; i < _datay; i++) {
            int id2 = readPackedShort(_datax, i) + 1;
            unloadImage((short) ((packedData[id2] & 0x0000ffff) >> 0));
        }
    }

    /**
     * Walks the same list layout as unloadImages, but passes each image id to loadFrameImages with
     * false.
     */
    final void hideItems(int id) {
        short _datax = (short) ((packedData[id + 1] & 0x0000ffff) >> 0);
        short _datay = (short) ((packedData[_datax + 0] & 0xffff0000) >> 16);
        for (int i = 0; i < _datay; i++) {
            int id2 = readPackedShort(_datax, i) + 1;
            loadFrameImages((short) ((packedData[id2] & 0x0000ffff) >> 0), false);
        }
    }

    // Drops one reference to an image slot; the image is released when the count reaches zero.
    final void unloadImage(int id) {
        // The high half of packedData[id + 2] points to the reference record. In that record the
        // low half is the count and the high half is the index into images.
        short _id = (short) ((packedData[id + 2] & 0xffff0000) >> 16);
        int _refcount = (short) ((packedData[_id + 0] & 0x0000ffff) >> 0);
        int refcount = _refcount;
        short _packed_id = (short) ((packedData[_id + 0] & 0xffff0000) >> 16);
        // Clears the image only on the exact step to zero. A count already at zero goes to -1, is
        // clamped back to 0 below and leaves the slot alone.
        if ((--refcount) == 0) {
            assertTrue(images[_packed_id] != null, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\asset_java.hpp", 1518);
            images[_packed_id] = null;
        }
        if (refcount < 0) {
            refcount = 0;
        }

        // Writes the new count into the low 16 bits and keeps the image index in the high 16 bits.
        // For example, a record of 0x00050002 becomes 0x00050001.
        packedData[_id + 0] = (refcount << 0) | (packedData[_id + 0] & 0xffff0000);
    }
}
