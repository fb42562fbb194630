package com.ixtatec.fugitive;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    volatile boolean busy;
    volatile int menuSelection2;
    private static FF43D midlet;
    static int difficulty;
    static Graphics screenGraphics;
    public Graphics3D graphics3D;
    CompositingMode overlayAlphaMode;
    Thread gameThread;
    int gameState;
    int gameTime;
    boolean needsReload;
    boolean inputEnabled;
    boolean keysActive;
    boolean frameReady;
    Kart font;
    long lastFrameTime;
    Transform[] transforms;
    Transform markerTransform;
    Mesh markerMesh;
    PolygonMode perspectivePolygonMode;
    PolygonMode fastPolygonMode;
    CompositingMode overlayMode;
    CompositingMode overlayWriteMode;
    CompositingMode additiveMode;
    CompositingMode overlayAdditiveMode;
    CompositingMode opaqueMode;
    CompositingMode alphaMode;
    Background depthBackground;
    int[] packedData;
    Image[] images = new Image[42];
    byte[][] resourceData = new byte[12][];
    Image[] overlayImages = new Image[42];
    long lastTime;
    boolean loaded;
    int width;
    int height;
    boolean suspended;
    boolean fullRepaint;
    int clipX;
    int clipY;
    int clipWidth;
    int clipHeight;
    boolean dirty2;
    int ammo2;
    String infoText;
    boolean started;
    int frameCount;
    int[] scores = new int[5];
    int returnMenu;
    int[] cameraPosition;
    int[] cameraAngles;
    int itemCount;
    int textTimer;
    int wrappedLines;
    int lineOffset;
    int visibleLines;
    boolean raceFinished;
    int pausedMenu;
    int inputBits;
    Transform cameraTransform;
    boolean cameraLocked;
    Background clearBackground;
    float screenAspect;
    float viewAspect;
    Camera camera;
    Transform worldTransform;
    Transform viewTransform;
    Transform tempTransform;
    float[] viewMatrix;
    float[] worldMatrix;
    Image backBuffer;
    Graphics backBuffer2;
    int menuState;
    byte pressedKey;
    short keyHoldTime;
    int elapsed;
    int activeLevel;
    int lapCount;
    boolean resumeRequested;
    boolean showMap;
    int pickupMask;
    int trackSelection;
    short[] frameData;
    short[] colorShorts;
    int collected;
    int highThreshold;
    int combo;
    Kart terrain;
    Kart scenery;
    int spawnX;
    int spawnY;
    int spawnZ;
    Kart activeUnit;
    Kart player;
    Kart config;
    Mesh shadowMesh;
    Mesh trailMesh;
    Kart overlay;
    int spawnOffset;
    int spawnHeading;
    int cameraVelocityX;
    int cameraVelocityY;
    int cameraVelocityZ;
    int cameraSpin;
    int checkpointCount;
    int pathStartB;
    int bonusCount;
    int bonusTimer;
    int bonusStep;
    int bonusLimit;
    int fadeTimer;
    short[] indexData;
    int pickupTarget;
    int blockMask;
    int deadlineMs;
    int bannerIndex;
    boolean focusLocked;
    String popupText;
    int parallaxFactor;
    boolean inputLocked;
    int bonusCount2;
    Kart[] pickups;
    Kart[] routes;
    int spawnTimer;
    int activeCount;
    int enemyCount;
    int carUnlocked;
    int carSelected;
    int colorSelected;
    int hits;
    int rounds;
    int[] checkpointTimes;
    Kart shopMenu;
    String timeText;
    String[] strings;
    Kart garageMenu;
    int menuTime;
    int scrollDirection;
    int messageId;
    int messageExpiry;
    boolean messageVisible;
    boolean messageReady;
    int menuScroll;
    boolean labelsReady;
    int defaultTextColor;
    int defaultHighlightColor;
    Kart mainMenu;
    Kart activeMenu;
    Kart dialog;
    String[] labels;
    int[] labelWidths;
    byte hintMode;
    boolean labelsDirty;
    boolean hudVisible;
    int menuTimer;
    boolean autoAdvance;
    int phase;
    int highlightColor;
    int textColor;
    boolean hasDetails;
    boolean requestPending;
    boolean connecting;
    boolean failed;
    int lastRequestTime;
    String errorText;
    String playerName;
    String resultText;
    String responseText;
    Mesh[] meshes;
    boolean onlineStopped;
    short[] trackVertices;
    short[] trackIndices;
    short[][][] faceShortData;
    short[] extraIndices;
    short[][] groupTable;
    short[][][][] chunks;
    int[] deltaA;
    int[] deltaB;
    int statusStartTime;
    int submitCount;
    boolean statusPending;
    int connectionStatus;
    String statusMessage;
    int[] deltaC;
    int[] randomSeeds;
    int[] levelScores;
    int[] randomTable;
    Transform horizonTransform;
    float[] horizonValues;
    boolean repaintPending;
    boolean exitPending;

    private void init3D() {
        // This is the aspect of the area left after 48 and 16 pixels are taken off the height; for
        // example, 240x320 gives 240/256 = 0.9375. Height must exceed 64, because at 64 the float
        // division yields Infinity. The camera below uses screenAspect, not this value.
        viewAspect = (float) width / (height - 48 - 16);
        screenAspect = (float) width / height;
        graphics3D = Graphics3D.getInstance();
        depthBackground = new Background();
        // Colour clearing is off below, so this colour is never written; only depth is cleared,
        // and what is already drawn stays.
        depthBackground.setColor(5732756);
        depthBackground.setColorClearEnable(false);
        depthBackground.setDepthClearEnable(true);
        clearBackground = new Background();
        // This background clears colour but keeps the depth buffer.
        clearBackground.setColor(5063493);
        clearBackground.setColorClearEnable(true);
        clearBackground.setDepthClearEnable(false);
        camera = new Camera();
        // The field of view is 80 degrees over the full screen aspect, with depth spanning 0.5 to
        // 400.
        camera.setPerspective(80.0F, screenAspect, 0.5F, 400.0F);
        perspectivePolygonMode = new PolygonMode();
        fastPolygonMode = new PolygonMode();
        opaqueMode = new CompositingMode();
        overlayWriteMode = new CompositingMode();
        overlayMode = new CompositingMode();
        alphaMode = new CompositingMode();
        overlayAlphaMode = new CompositingMode();
        additiveMode = new CompositingMode();
        overlayAdditiveMode = new CompositingMode();
        fastPolygonMode.setPerspectiveCorrectionEnable(false);
        // 160 is PolygonMode.CULL_BACK and 164 is SHADE_FLAT. The two polygon modes differ only in
        // perspective correction.
        fastPolygonMode.setCulling(160);
        fastPolygonMode.setShading(164);
        perspectivePolygonMode.setPerspectiveCorrectionEnable(true);
        perspectivePolygonMode.setCulling(160);
        perspectivePolygonMode.setShading(164);
        // Overlay modes skip the depth test, so they draw over whatever is already there.
        overlayMode.setDepthTestEnable(false);
        overlayMode.setDepthWriteEnable(false);
        additiveMode.setDepthTestEnable(true);
        additiveMode.setDepthWriteEnable(false);
        // 65 is CompositingMode.ALPHA_ADD. Depth is tested but not written, so this geometry does
        // not hide what is drawn after it.
        additiveMode.setBlending(65);
        overlayAdditiveMode.setDepthTestEnable(false);
        overlayAdditiveMode.setDepthWriteEnable(false);
        overlayAdditiveMode.setBlending(65);
        alphaMode.setDepthTestEnable(true);
        alphaMode.setDepthWriteEnable(false);
        // 64 is CompositingMode.ALPHA.
        alphaMode.setBlending(64);
        overlayAlphaMode.setDepthTestEnable(false);
        // Unlike the other overlay modes, this one writes depth without testing it, so later
        // depth-tested geometry behind it is hidden.
        overlayAlphaMode.setDepthWriteEnable(true);
        overlayAlphaMode.setBlending(64);
        opaqueMode.setDepthTestEnable(true);
        opaqueMode.setDepthWriteEnable(true);
        overlayWriteMode.setDepthTestEnable(false);
        overlayWriteMode.setDepthWriteEnable(true);
        new Transform();
        new Transform();
        worldTransform = new Transform();
        markerTransform = new Transform();
        worldMatrix = new float[16];
        viewTransform = new Transform();
        tempTransform = new Transform();
        viewMatrix = new float[16];
    }

    // Renders the marker mesh at a fixed-point position, spinning with the game time.
    private void renderMarker(float x, float z, float y) {
        if (this.markerMesh != null) {
            this.markerTransform.setIdentity();
            // Positions are fixed point with 8 fraction bits, since 0.00390625 is 1/256; 512
            // becomes 2.0 units. The second argument feeds Z and the third feeds Y.
            this.markerTransform.postTranslate(x * 0.00390625f, y * 0.00390625f, z * 0.00390625f);
            // 2.1457672e-05 is 360/2^24, so gameTime shifted left by 8 turns 360/65536 degrees per
            // unit of gameTime. That is one full turn every 65536 units; for example, 16384 gives
            // 90 degrees.
            this.markerTransform.postRotate((this.gameTime << 8) * 2.1457672e-05f, 0.0f, 1.0f, 0.0f);
            this.graphics3D.render(this.markerMesh, this.markerTransform);
        }
    }

    private void drawRect(int x, int y, int width, int height, int colour) {
        GameCanvas.screenGraphics.setColor(colour);
        // The clip is reapplied on every call, so these primitives always use clipX, clipY,
        // clipWidth and clipHeight, whatever earlier drawing left on the shared Graphics.
        GameCanvas.screenGraphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        GameCanvas.screenGraphics.drawRect(x, y, width, height);
    }

    private void fillRect(int x, int y, int width, int height, int colour) {
        GameCanvas.screenGraphics.setColor(colour);
        GameCanvas.screenGraphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        GameCanvas.screenGraphics.fillRect(x, y, width, height);
    }

    private void drawLine(int x1, int y1, int x2, int y2, int colour) {
        GameCanvas.screenGraphics.setColor(colour);
        GameCanvas.screenGraphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        GameCanvas.screenGraphics.drawLine(x1, y1, x2, y2);
    }

    private void showTime(int time) {
        // Both 0 and 59999999 print the placeholder instead of a formatted time.
        if (time == 59999999 || time == 0) {
            this.timeText = "--:--.--";
        }
        else {
            this.formatTime(time);
        }
    }

    private void setGameState(int state) {
        // The unload is skipped only when both the 0x1000 and 0x800 bits are set in the current
        // state.
        if ((this.gameState & 0x1800) != 0x1800) {
            this.unloadState();
        }

        // Garbage is collected between unloading the old state and loading the new one, so the
        // freed memory is available for the load.
        System.gc();
        this.gameState = state;
        this.loadState();
    }

    private void setAmmo(int ammo2) {
        this.ammo2 = ammo2;
        // Only a positive value sets the flag; zero or a negative value clears it.
        this.dirty2 = (ammo2 > 0);
    }

    private void updateConnectionStatus() {
        switch (this.connectionStatus) {
            case 4: {
                int status;
                // After more than 27000 units of gameTime since statusStartTime, the status
                // becomes 5 whether or not a reply arrived. Within that window it stays 4 until
                // statusPending and busy are both true.
                if (this.gameTime - this.statusStartTime <= 27000) {
                    if (!this.statusPending || !this.busy) {
                        break;
                    }
                    // Clearing the flag means the reply is consumed once. The choice between 6 and
                    // 7 depends only on hasDetails.
                    this.statusPending = false;
                    if (!this.hasDetails) {
                        status = 7;
                    }
                    else {
                        status = 6;
                    }
                }
                else {
                    status = 5;
                }
                this.connectionStatus = status;
                break;
            }
            default:
                break;
        }
    }

    // Moves the selection forward to the next enabled item, wrapping around.
    private void selectNextItem() {
        // Precondition: at least one item must have nonzero flags and not be disabled, otherwise
        // this loop never ends.
        if (this.activeMenu.count >= 1) {
            boolean found = false;
            do {
                this.activeMenu.selected++;
                if (this.activeMenu.selected >= this.activeMenu.count) {
                    this.activeMenu.selected = 0;
                }
                Kart item = this.activeMenu.items[this.activeMenu.selected];
                if (item.flags != 0 && !item.disabled) {
                    found = true;
                }
            } while (!found);
            this.refreshSelection();
        }
    }

    // Moves the selection back to the previous enabled item, wrapping around.
    private void selectPreviousItem() {
        // Precondition: at least one item must have nonzero flags and not be disabled, otherwise
        // this loop never ends.
        if (this.activeMenu.count >= 1) {
            boolean found = false;
            do {
                this.activeMenu.selected--;
                if (this.activeMenu.selected < 0) {
                    this.activeMenu.selected = this.activeMenu.count - 1;
                }
                Kart item = this.activeMenu.items[this.activeMenu.selected];
                if (item.flags != 0 && !item.disabled) {
                    found = true;
                }
            } while (!found);
            this.refreshSelection();
        }
    }

    private void activateItem() {
        if (this.activeMenu.action != null) {
            this.menuScroll = 0;
            if (this.hintMode == 2) {
                this.hintMode = 0;
            }
            // In the shop or garage, the unit's welcome message is shown and hints are cleared
            // before the command runs.
            if (this.activeMenu == this.shopMenu || this.activeMenu == this.garageMenu) {
                this.showMessage(this.activeUnit.welcomeMessage);
                this.hintMode = 0;
            }
            runCommand(this.activeMenu.action);
            // This is set after the command runs, so the expiry counts from the menuTime current
            // at that point.
            this.messageExpiry = this.menuTime + 2000;
            return;
        }
        // With no action, the last main-menu entry is selected and the current item's flags are
        // overwritten with 1 before action 31 runs.
        this.mainMenu.selected = this.mainMenu.count - 1;
        this.activeMenu.items[this.activeMenu.selected].flags = 1;
        this.runMenuAction(31);
    }

    private void updateMenuTimer(int delta) {
        // Only items with a bit in 0x1f00000 auto-advance. The timer grows by delta on each call
        // and is reset only when the menu closes.
        if (this.activeMenu != null && this.autoAdvance
                && (this.activeMenu.items[this.activeMenu.selected].flags & 0x1f00000) != 0) {
            this.menuTimer += delta;
            // Closing needs both more than 1000 accumulated units and a ready message; until then
            // the timer keeps counting.
            if (this.menuTimer > 1000 && this.messageReady) {
                this.closeMenu();
                this.dialog.reset();
                this.autoAdvance = false;
                this.menuTimer = 0;
            }
        }
    }

    private void showMessage(int messageId) {
        this.messageVisible = false;
        this.messageReady = false;
        this.messageReady = true;
        if (this.messageReady) {
            // messageReady is set just above, so this branch always runs. The message shows with
            // an expiry 2000 units after menuTime, and messageReady ends false.
            this.messageVisible = true;
            this.messageReady = false;
            this.messageId = messageId;
            this.messageExpiry = this.menuTime + 2000;
        }
    }

    static boolean isState1() {
        return difficulty == 1;
    }

    static boolean isState3() {
        return difficulty == 3;
    }

    static boolean isState2() {
        return difficulty == 2;
    }

    private boolean isAwaitingResponse() {
        return !this.busy && !this.failed;
    }

    private boolean isIdleTimeout() {
        // This is measured against gameTime, which onConnectResult can reset to 0.
        return this.gameTime - this.lastRequestTime > 20000;
    }

    private boolean isDemoMode() {
        // getAppProperty returns null when the property is absent, so the null check comes before
        // the comparison with "Y".
        return ((MIDlet) midlet).getAppProperty("UNITYDEMOMODE") != null
                && ((MIDlet) midlet).getAppProperty("UNITYDEMOMODE").equals("Y");
    }

    private boolean exceedsBoost() {
        return this.activeMenu.items[this.activeMenu.selected].price > this.activeUnit.money;
    }

    private void requestExit() {
        this.player.exitRequested = true;

        if (this.menuState != 4) {
            this.setMenuState(4);
        }
    }

    private void returnToMenu() {
        if (this.menuState != 3) {
            // This does nothing while menuState is 3, so it never leaves the pause state.
            this.setMenuState(this.returnMenu);
        }
    }

    private void startPause() {
        // Clearing inputBits means keys held when pausing are not still seen as pressed
        // afterwards.
        inputBits = 0;

        if (this.menuState != 2) {
            if (this.menuState != 3) {
                // The menu to return to is remembered, but it is never overwritten with 3 itself.
                this.pausedMenu = this.menuState;
            }

            this.setMenuState(3);
            return;
        }

        // In state 2, a resume is requested instead of a state switch.
        resumeRequested = true;
        clearSlots();
        this.pauseGame();
    }

    public final synchronized void hideNotify() {
        // This runs under the same lock as showNotify and the key handlers. The game is paused
        // before audio is turned off and suspended is set.
        this.pauseGame();

        if (this.repaintPending) {
            this.repaintPending = false;
            this.repaint();
        }

        this.setAudioActive(false);
        this.suspended = true;
    }

    final void cancelConnection() {
        this.hasDetails = false;
        // Setting onlineStopped makes later online callbacks ignore their results.
        this.onlineStopped = true;
        this.closeConnection();
    }

    private void clearSlots() {
        this.pauseEffect(642);
        this.clearEffect(642);
    }

    private void releaseGraphics() {
        screenGraphics = null;
        backBuffer2 = null;
        backBuffer = null;
    }

    private void resetMenuState() {
        labels = null;
        labelWidths = null;
        labelsDirty = false;
        labelsReady = false;
        hintMode = 0;
        highlightColor = defaultHighlightColor;
        textColor = defaultTextColor;
    }

    private void resetGame() {
        activeMenu = null;
        unloadImage(542);
        unloadImage(522);
        unloadImage(530);
        unloadImage(526);
        unloadImage(502);
        releaseGraphics();
        hudVisible = false;
        this.clearState();
        needsReload = true;
        phase = 2;
        meshes = null;
        dialog = null;
        dialog = null;
        System.gc();
    }

    public final void startLoop() {
        this.exitPending = false;
        this.started = true;
        this.lastTime = System.currentTimeMillis();
        System.currentTimeMillis();
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    public final synchronized void showNotify() {
        this.suspended = false;
        // Resetting lastTime makes the next elapsed-time measurement start from the moment the
        // canvas is shown again.
        this.lastTime = System.currentTimeMillis();
        this.setAudioActive(true);
        System.currentTimeMillis();
        // Each call starts a fresh thread running this canvas's run().
        this.gameThread = new Thread(this);
        this.gameThread.start();

        if (this.repaintPending) {
            this.repaintPending = false;
            this.repaint();
        }
    }

    protected final synchronized void keyReleased(int keyCode) {
        int flag = keyToFlag(keyCode);

        if (this.inputEnabled && this.keysActive) {
            if ((this.gameState & 0x2000) != 0) {
                // In states with bit 0x2000, a release counts only when menuState is 1 and input
                // is not locked. It then clears that key's flag bit from inputBits.
                if (!this.inputLocked && menuState == 1) {
                    inputBits &= (~flag);
                    pressedKey = 0;
                    keyHoldTime = 0;
                }
            }
            else if ((this.gameState & 0x1000) != 0) {
                // In states with bit 0x1000, any key release stops scrolling.
                scrollDirection = 0;
                pressedKey = 0;
                keyHoldTime = 0;
            }
        }

        if (repaintPending) {
            repaintPending = false;
            repaint();
        }
    }

    private void resetLevelState() {
        spawnX = 0;
        spawnY = 0;
        spawnZ = 0;
        spawnOffset = 0;
        spawnHeading = 0;
        indexData = null;
        frameData = null;
        colorShorts = null;
        checkpointCount = 0;
        pathStartB = 0;
        bonusCount = 0;
        bonusTimer = 0;
        bonusStep = 0;
        fadeTimer = 0;
        bonusCount2 = 1;
        terrain = new Kart(this, false, false, false, false, false, false, false);
        scenery = new Kart(this);
        overlay = new Kart(this);
        pickups = null;
        routes = null;
        enemyCount = 0;
        carUnlocked = 0;
        inputBits = 0;
        elapsed = 0;
        pickupMask = 0;
        collected = 0;
        highThreshold = 0;
        combo = 0;
        spawnTimer = 0;
        activeCount = 0;
        carSelected = 0;
        colorSelected = 0;
        hits = 0;
        rounds = 0;
        activeLevel = 0;
        deadlineMs = 0;
        bannerIndex = -1;
        focusLocked = false;
        pausedMenu = 1;
        parallaxFactor = 0;
        cameraLocked = true;
        pickupTarget = -1;
        blockMask = 0;
        popupText = null;
        // player must be non-null here, because its flag is written.
        player.exitRequested = false;
        itemCount = 0;
        raceFinished = false;
    }

    public final synchronized void unloadResources() {
        this.suspended = true;

        // loaded becomes false only at the end, so a repeated call only sets suspended.
        if (this.loaded) {
            this.unloadState();
            this.releaseLevel();
            this.font.release();
            this.cameraPosition = null;
            this.cameraAngles = null;
            this.trackVertices = null;
            this.trackIndices = null;
            this.faceShortData = null;
            this.extraIndices = null;
            this.groupTable = null;
            this.chunks = null;
            this.deltaA = null;
            this.deltaB = null;
            this.deltaC = null;
            this.randomSeeds = null;
            this.levelScores = null;
            this.randomTable = null;
            this.horizonTransform = null;
            this.horizonValues = null;
            System.gc();
            this.activeUnit = null;
            this.config = null;
            this.player = null;
            this.cameraTransform = null;
            this.clearState();
            this.unloadImage(616);
            strings = null;
            System.gc();
            packedData = null;
            this.loaded = false;
        }

        System.currentTimeMillis();
    }

    private void setCamera(int x, int y, int z, int heading, int pitch, int roll) {
        // Velocities and spin are zeroed so that no motion carries over to the new position.
        this.cameraVelocityX = 0;
        this.cameraVelocityY = 0;
        this.cameraVelocityZ = 0;
        this.cameraSpin = 0;
        this.cameraPosition[0] = x;
        this.cameraPosition[1] = y;
        this.cameraPosition[2] = z;
        this.cameraAngles[0] = heading;
        this.cameraAngles[1] = pitch;
        this.cameraAngles[2] = roll;

        if (this.player.braking) {
            // Braking adds 8388608, which is 2^23, to the third angle.
            this.cameraAngles[2] += 8388608;
        }
    }

    private void placeAtRoutePoint(int pointIndex) {
        this.cameraVelocityX = 0;
        this.cameraVelocityY = 0;
        this.cameraVelocityZ = 0;
        this.cameraSpin = 0;
        Kart temp = new Kart(this);
        // Route points are 5 values each: value 0 is x and value 1 is y. Sampling uses them
        // shifted left by 12 with y negated. The camera stores them shifted left by 4 and the
        // ground height shifted right by 8; for example, x = 10 samples at 40960 and places the
        // camera at 160.
        this.terrain.sampleGround(this.routes[0].pathData[pointIndex * 5 + 0] << 12,
                -this.routes[0].pathData[pointIndex * 5 + 1] << 12,
                temp);
        this.cameraPosition[0] = this.routes[0].pathData[pointIndex * 5 + 0] << 4;
        this.cameraPosition[1] = this.routes[0].pathData[pointIndex * 5 + 1] << 4;
        this.cameraPosition[2] = temp.groundHeight >> 8;
        this.cameraAngles[0] = 0;
        this.cameraAngles[1] = 0;

        if (!this.player.braking) {
            // The heading comes from the third value of the first route point, whatever pointIndex
            // is. 4194304 is 2^22, and braking leaves out the extra 2^23.
            this.cameraAngles[2] = (this.routes[0].pathData[2] << 8) + 4194304 + 8388608;
        } else {
            this.cameraAngles[2] = (this.routes[0].pathData[2] << 8) + 4194304;
        }
    }

    private void placeAtSpawn(int trackSelection, int returnMenu) {
        this.trackSelection = trackSelection;
        this.returnMenu = returnMenu;
        Kart temp = new Kart(this);
        // Spawn y is negated for the terrain lookup, as in placeAtRoutePoint. Coordinates are
        // shifted left by 8 for sampling, and the height is shifted back right by 8.
        this.terrain.sampleGround(this.spawnX << 8, -this.spawnY << 8, temp);

        int spawnHeight = temp.groundHeight >> 8;

        this.cameraPosition[0] = this.spawnX;
        this.cameraPosition[1] = this.spawnY;
        this.cameraPosition[2] = spawnHeight;
        this.cameraAngles[0] = this.spawnHeading;
        this.cameraAngles[1] = 0;

        if (!this.player.braking) {
            // Without braking, 2^23 is subtracted from the route's start angle; with braking it is
            // used unchanged.
            this.cameraAngles[2] = this.routes[0].startAngle - 8388608;
        } else {
            this.cameraAngles[2] = this.routes[0].startAngle;
        }
    }

    private boolean isSoftKey(int keycode, int button) {
        // Key 3 counts whenever button is 0. Key 16 counts only when the player is not unlocked
        // and count / 2 is not 1, meaning count is neither 2 nor 3.
        return (keycode == 3 && button == 0) ||
                (keycode == 16 && !this.player.unlocked && this.player.count / 2 != 1 && button == 0);
    }

    final void onConnectResult(boolean resetTimer, boolean error) {
        // Every online callback does nothing once cancelConnection has set onlineStopped.
        if (!this.onlineStopped) {
            this.connecting = true;

            if (!error) {
                if (resetTimer) {
                    this.busy = true;
                    // Zeroing gameTime also shifts every interval measured against it, such as the
                    // one in isIdleTimeout.
                    this.gameTime = 0;
                    return;
                }

                this.busy = true;
                this.connecting = false;
                return;
            }

            this.failed = true;
        }
    }

    final void onLoginResult(boolean error, String text) {
        if (!this.onlineStopped) {
            if (!error) {
                String s;

                if (text == null) {
                    // A call without an error but with null text is still marked failed, with busy
                    // set and errorText cleared.
                    this.failed = true;
                    this.busy = true;
                    s = null;
                }
                else {
                    this.busy = true;
                    s = this.transformText(text);
                }

                this.errorText = s;
                return;
            }

            this.busy = false;
            this.failed = true;
        }
    }

    private void copyNameToProfile() {
        if (!this.onlineStopped) {
            char[] chars = this.playerName.toCharArray();

            // At most 15 characters are copied. Slots beyond a shorter name keep their old
            // contents.
            for (int i = 0; i < 15 && i < chars.length; ++i) {
                this.activeUnit.name[i] = chars[i];
            }

            this.activeUnit.save();
        }
    }

    final void onNameReceived(String s) {
        if (s != null) {
            this.hasDetails = true;

            String tmpText = this.transformText(s);

            // This is a reference comparison, so an equal but separate string still rewrites and
            // saves the name.
            if (tmpText != this.playerName) {
                this.playerName = tmpText;

                for (int i = 0; i < 15 && i < this.playerName.length(); ++i) {
                    this.activeUnit.name[i] = this.playerName.charAt(i);
                }

                this.activeUnit.save();
            }
        }
        else {
            this.hasDetails = false;
        }
    }

    final void onStatusMessage(String msg, boolean b) {
        this.statusMessage = msg;

        int status;

        // When b is true the message is not wrapped and the status becomes 3. A null message with
        // b false skips wrapping but still sets status 2.
        if (b) {
            status = 3;
        }
        else {
            if (msg != null) {
                this.wrappedLines = font.wrapText(msg,
                        0,
                        msg.length(),
                        this.width - 5,
                        this.height >> 2, 1, 0);

                this.lineOffset = 0;
                this.visibleLines = 6;
            }

            status = 2;
        }

        this.connectionStatus = status;
    }

    final void onSubmitResult(int result, String text) {
        if (!this.onlineStopped) {
            // text is transformed before result is checked. The wrap below calls s.length(), so s
            // must not be null on that path.
            String s = this.transformText(text);
            this.responseText = s;

            if (result >= 0) {
                this.busy = true;

                // An onlineState of 1 is set by a failed submit. A later success clears it and
                // saves, instead of wrapping the reply.
                if (this.activeUnit.onlineState != 1) {
                    this.wrappedLines = font.wrapText(s,
                            0,
                            s.length(),
                            this.width - 5,
                            (this.height >> 1) + 15, 1, 0);
                    this.lineOffset = 0;
                    this.visibleLines = 6;
                    return;
                }

                this.activeUnit.onlineState = 0;
                this.activeUnit.save();
                return;
            }

            this.failed = true;
            this.busy = false;
            this.activeUnit.onlineState = 1;
            this.activeUnit.save();
        }
    }

    final void onRankResult(int option) {
        if (!this.onlineStopped) {
            this.requestPending = false;

            // A reply for an option other than the current selection counts as a failure.
            if (option == this.menuSelection2) {
                String s = new String("");

                // Difficulty 1 maps options 1 to 5 onto strings 253 to 257; other difficulties map
                // options 1 to 10 onto strings 291 to 300. Any other option leaves the result
                // empty.
                if (difficulty == 1) {
                    switch (option) {
                        case 1: {
                            s = s + this.strings[253];
                            break;
                        }
                        case 2: {
                            s = s + this.strings[254];
                            break;
                        }
                        case 3: {
                            s = s + this.strings[255];
                            break;
                        }
                        case 4: {
                            s = s + this.strings[256];
                            break;
                        }
                        case 5: {
                            s = s + this.strings[257];
                            break;
                        }
                    }

                }
                else {
                    switch (option) {
                        case 1: {
                            s = s + this.strings[291];
                            break;
                        }
                        case 2: {
                            s = s + this.strings[292];
                            break;
                        }
                        case 3: {
                            s = s + this.strings[293];
                            break;
                        }
                        case 4: {
                            s = s + this.strings[294];
                            break;
                        }
                        case 5: {
                            s = s + this.strings[295];
                            break;
                        }
                        case 6: {
                            s = s + this.strings[296];
                            break;
                        }
                        case 7: {
                            s = s + this.strings[297];
                            break;
                        }
                        case 8: {
                            s = s + this.strings[298];
                            break;
                        }
                        case 9: {
                            s = s + this.strings[299];
                            break;
                        }
                        case 10: {
                            s = s + this.strings[300];
                            break;
                        }
                    }
                }

                this.busy = true;
                this.resultText = s;
            }
            else {
                this.failed = true;
            }
        }
    }
}
