package com.ixtatec.fugitive;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends Canvas implements Runnable
{
    volatile boolean nameConfirmed;
    final int[] cheatKeys;
    final int[][] cheatTable;
    private static FF43D midlet;
    static boolean started = false;
    static boolean exitSuppressed = false;
    CompositingMode overlayCompositing;
    Thread gameThread;
    int loadStage;
    int stateFlags;
    int stateTime;
    boolean timerRunning;
    boolean active;
    boolean frameUpdated;
    boolean sceneReady;
    GameObject resources;
    boolean stalled;
    long startTime;
    long pausedTime;
    long frameDuration;
    int keyState;
    CompositingMode primaryCompositing;
    CompositingMode secondaryCompositing;
    int[] data;
    Image[] images = new Image[42];
    byte[][] buffers = new byte[12][];
    long lastFrameTime;
    boolean initialized;
    int width;
    int height;
    boolean stopRequested;
    boolean exitRequested;
    int viewX;
    int viewY;
    int viewWidth;
    int viewHeight;
    boolean languageSelected;
    int soundLevel;
    boolean showNotice;
    boolean hasCatalogUrl;
    String catalogUrl;
    boolean loading;
    int frameCounter;
    int cheatIndex;
    /**
     * Five slots, matching the cap of five stored cheat keys in keyPressed.
     */
    int[] cheatInput = new int[5];
    int[] positionBuffer;
    int[] rotationBuffer;
    int menuTimer;
    int scrollOffset;
    int menuIndex;
    int menuSize;
    int score;
    int highScore;
    int stage;
    boolean popupClosed;
    int popupState;
    int previousMode;
    Transform transform;
    float angle;
    int gameMode;
    int selectedItem;
    int language;
    int nextMenu;
    int sceneIndex;
    float zoom;
    GameObject profile;
    GameObject session;
    GameObject scene;
    Mesh backgroundMesh;
    int speed;
    int distance;
    int itemCount;
    int itemIndex;
    boolean worldPaused;
    int popupChoice;
    GameObject[] units;
    int screenTimer;
    int introStep;
    int introSelection;
    int selectedLanguage;
    boolean fadeOut;
    int textColor;
    int shadowColor;
    byte transitionState;
    boolean fadeIn;
    int messageTimer;
    boolean messageVisible;
    int messageIndex;
    int currentShadowColor;
    int currentTextColor;
    boolean hasPlayerName;
    boolean nameChecked;
    String playerName;
    String[] keyLetters;
    boolean nameEntryEnabled;
    boolean nameEntered;
    short effectTimer;
    int[] startPosition;
    int[] endPosition;
    int entryStartTime;
    int entryCursor;
    int lastEntryKey;
    int entryKeyRepeat;
    boolean entryBlinking;
    int entryMode;
    boolean entryActive;
    int entryOption;
    int entryX;
    char[] nameChars;
    char[] entryChars;
    GameObject overlay;
    int[] startRotation;
    int[] endRotation;
    int[] startScale;
    int[] endScale;
    Transform tempTransform;
    float[] matrix;
    boolean repaintPending;
    boolean setupDone;

    private void initialize() throws IOException
    {
        if (!this.initialized)
        {
            this.setFullScreenMode(true);
            this.width = this.getWidth();
            this.height = this.getHeight();
            this.viewX = 0;
            this.viewY = 0;
            this.viewWidth = this.width;
            this.viewHeight = this.height;
            this.overlay = new GameObject(this, false, false, false, false, false, false, false, false);
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/data.bin"));
            int size = stream.readInt();
            // The first int is the byte length of the table. Only whole 4-byte groups become ints,
            // so a size of 10 gives 2 ints and bytes 8 and 9 are read but unused. readFully throws
            // if the stream is shorter than size.
            int count = size >> 2;
            this.data = new int[size >> 2];
            byte[] bytes = new byte[size];
            stream.readFully(bytes);

            // unpack big-endian ints
            for (int idx = 0; idx < count; idx++)
            {
                int offset = idx << 2;
                // The first byte needs no mask because its sign bits are shifted out. The other
                // bytes are masked so their sign extension does not overwrite the higher bytes.
                // For example, 80 00 00 01 gives 0x80000001 (-2147483647).
                this.data[idx] = bytes[offset] << 24 | (bytes[offset + 1] & 0xff) << 16 | (bytes[offset + 2] & 0xff) << 8 | bytes[offset + 3] & 0xff;
            }

            stream.close();
            // Defaults are loaded first so that a missing, unreadable or unmarked record still
            // leaves every setting defined.
            this.loadDefaultSettings();
            this.loadDefaultProgress();
            // The config record is read as 24 big-endian ints (96 bytes). A longer record makes
            // getRecord throw, which the generic catch turns into a reset to defaults.
            byte[] configBytes = new byte[96];
            int[] config = new int[24];
            boolean configRead = false;

            try
            {
                // The false argument does not create the store. A first run therefore lands in the
                // not-found branch, which writes the defaults. configRead stays false, so the
                // defaults stand.
                RecordStore store = RecordStore.openRecordStore("config", false);
                store.getRecord(1, configBytes, 0);
                store.closeRecordStore();
                configRead = true;
            }
            catch (RecordStoreNotFoundException e)
            {
                this.saveConfig();
            }
            catch (Exception e)
            {
                this.loadDefaultSettings();
                this.loadDefaultProgress();
                this.saveConfig();
            }

            if (configRead)
            {
                for (int idx = 0; idx < 24; idx++)
                {
                    int offset = idx << 2;
                    config[idx] = configBytes[offset] << 24 | (configBytes[offset + 1] & 0xff) << 16 | (configBytes[offset + 2] & 0xff) << 8
                            | configBytes[offset + 3] & 0xff;
                }

                // 36 marks a valid config record
                if (config[0] == 36)
                {
                    this.languageSelected = config[1] != 0;
                    // Once a valid record is read, languageSelected ends up true whatever
                    // config[1] held.
                    this.languageSelected = true;
                    this.soundLevel = config[2];
                    // Only the low 8 bits survive, as a signed value. For example, 300 becomes 44
                    // and 200 becomes -56.
                    this.language = (byte) config[3];
                    this.showNotice = config[4] != 0;
                    this.debugAssert(true, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\system_java.hpp", 310);
                }
                else
                {
                    this.saveConfig();
                }
            }

            // This is applied after the record is read, so a stored sound level takes effect on
            // launch.
            this.setSoundLevel(this.soundLevel);
            this.active = false;
            this.sceneReady = false;
            this.introStep = 0;
            this.hasCatalogUrl = false;
            this.catalogUrl = null;
            if (midlet.getAppProperty("UNITYDEMOMODE") != null)
            {
                midlet.getAppProperty("UNITYDEMOMODE").equals("Y");
            }
            if (midlet.getAppProperty("UNITYGAMECATALOGURL") != null)
            {
                this.hasCatalogUrl = true;
                this.catalogUrl = new String(midlet.getAppProperty("UNITYGAMECATALOGURL"));
            }
            this.resources = new GameObject(this, null);
            this.resources.initialize();
            this.resources.loadResource(785);
            midlet.onCanvasReady();
            this.messageIndex = 0;
            this.messageTimer = 0;
            this.messageVisible = false;
            this.textColor = 16777215;
            this.shadowColor = 8421504;
            this.fadeIn = false;
            this.fadeOut = false;
            this.transitionState = 0;
            this.loadImages(616, false);
            this.refreshMenu();
            this.currentShadowColor = this.shadowColor;
            this.currentTextColor = this.textColor;
            this.scrollOffset = 0;
            this.profile = new GameObject(this, false, false, false, false);
            this.scene = new GameObject(this, false, false, false, false, false, false);
            this.session = new GameObject(this, false, false, false);
            this.transform = new Transform();
            this.highScore = 0;
            this.score = 0;
            this.worldPaused = false;
            this.positionBuffer = new int[3];
            this.rotationBuffer = new int[3];
            this.effectTimer = 0;
            this.startPosition = new int[3];
            this.endPosition = new int[3];
            this.startRotation = new int[3];
            this.endRotation = new int[3];
            this.startScale = new int[3];
            this.endScale = new int[3];
            this.tempTransform = new Transform();
            this.matrix = new float[16];
            // 16384 is 0x4000, the intro state. keyPressed and run pick intro, menu (0x1000) or
            // game (0x2000) handling from these bits.
            this.stateFlags = 16384;
            this.stateTime = 0;
            this.timerRunning = true;
            this.resetGameState();
            this.startTime = System.currentTimeMillis();
            this.pausedTime = 0L;
            // With frameDuration at 1, each loop pass sleeps 15 ms before the next frame.
            this.frameDuration = 1L;
            this.stalled = false;
            // The canvas is only made current after every field above is set, so painting never
            // sees a half-built state.
            this.initialized = true;
            Display.getDisplay(midlet).setCurrent(this);
        }
    }

    private void updateIntro(int elapsed)
    {
        // A gap over 10 seconds counts as 100 ms, so the intro cannot jump several screens at
        // once.
        if (elapsed > 10000)
        {
            elapsed = 100;
        }

        // screenTimer advances only up to just past 3000. On steps 3, 4, 5, 7 and -99 it is held
        // at 1000, so those screens wait for a key instead of timing out. Handlers set 3001 to
        // force the next step.
        if (this.screenTimer <= 3000)
        {
            int timer;
            if (this.introStep != 5 && this.introStep != -99 && this.introStep != 7 && this.introStep != 4 && this.introStep != 3)
            {
                timer = this.screenTimer + elapsed;
            }
            else
            {
                timer = 1000;
            }
            this.screenTimer = timer;
        }

        if (this.introStep != 0)
        {
            if (this.introStep == 7)
            {
                this.updateNameEntry();
            }
            else if (this.introStep == 1)
            {
                this.loadImages(610, false);
                this.loadImages(606, false);
                this.loadImages(600, false);
                this.loadImages(596, false);
                this.loadStage = 1;
                this.profile.loadProfile();
                this.hasCatalogUrl = false;
                this.catalogUrl = null;
                if (midlet.getAppProperty("UNITYGAMECATALOGURL") != null)
                {
                    this.hasCatalogUrl = true;
                    this.catalogUrl = new String(midlet.getAppProperty("UNITYGAMECATALOGURL"));
                }
                // 3001 passes the 3000 test below, so step 1 advances in the same call once its
                // resources are loaded.
                this.screenTimer = 3001;
            }

            if (this.screenTimer > 3000)
            {
                this.introStep++;
                this.screenTimer = 0;

                if (this.introStep == 3)
                {
                    // The language screen (step 3) is skipped when a language is saved. It is also
                    // skipped when the language is fixed or preset, in which case language 0 is
                    // chosen.
                    if (!this.hasSavedLanguage())
                    {
                        if (isLanguageFixed() || isLanguagePreset())
                        {
                            this.selectLanguage(0);
                            this.reloadTexts();
                            this.introStep++;
                        }
                    }
                    else
                    {
                        applyLocale(this.selectedLanguage);
                        this.introStep++;
                    }
                }

                if (this.introStep == 4 && !this.showNotice)
                {
                    this.introStep++;
                }

                // Step 6 is never shown and always advances to 7.
                if (this.introStep == 6)
                {
                    this.introStep++;
                }

                if (this.introStep == 7)
                {
                    // Without name entry, the intro jumps from 7 straight to 8.
                    if (this.nameEntryEnabled)
                    {
                        this.introStep = 7;
                        // nameChars must hold at least 11 chars and entryChars at least 10.
                        for (int idx = 0; idx < 11; idx++)
                        {
                            this.nameChars[idx] = ' ';
                        }
                        for (int idx = 0; idx < 10; idx++)
                        {
                            this.entryChars[idx] = ' ';
                        }
                        this.entryKeyRepeat = -1;
                        this.lastEntryKey = -1;
                        this.entryCursor = 0;
                        // Index i lists the characters cycled by repeated presses of digit key i,
                        // ending with the digit itself. keyLetters needs at least 10 slots.
                        this.keyLetters[0] = "0_";
                        this.keyLetters[1] = "1";
                        this.keyLetters[2] = "ABC2";
                        this.keyLetters[3] = "DEF3";
                        this.keyLetters[4] = "GHI4";
                        this.keyLetters[5] = "JKL5";
                        this.keyLetters[6] = "MNO6";
                        this.keyLetters[7] = "PQRS7";
                        this.keyLetters[8] = "TUV8";
                        this.keyLetters[9] = "WXYZ9";
                        // Name entry starts a quarter of the way across, e.g. x = 60 on a 240-wide
                        // screen.
                        this.entryX = this.width >> 2;
                        this.entryBlinking = true;
                        this.entryStartTime = this.stateTime;
                        this.entryMode = 4;

                        if (this.nameEntryEnabled)
                        {
                            this.entryStartTime = this.stateTime;
                            if (!this.nameEntered)
                            {
                                new String(this.profile.name);
                                this.nameChecked = true;
                                boolean hasName = false;
                                // profile.name must hold at least 15 chars. NUL chars are dropped
                                // rather than ending the name, so {'A', '\0', 'B'} yields "AB".
                                for (int idx = 0; idx < 15; idx++)
                                {
                                    if (this.profile.name[idx] != '\0')
                                    {
                                        hasName = true;
                                        break;
                                    }
                                }

                                if (hasName)
                                {
                                    this.playerName = new String();
                                    for (int idx = 0; idx < 15; idx++)
                                    {
                                        if (this.profile.name[idx] != '\0')
                                        {
                                            this.playerName = this.playerName + this.profile.name[idx];
                                        }
                                    }
                                    this.hasPlayerName = true;
                                }
                                else
                                {
                                    this.hasPlayerName = false;
                                    this.nameConfirmed = false;
                                    this.playerName = midlet.getDefaultPlayerName();
                                    // A null or empty default name counts as no name.
                                    this.hasPlayerName = this.playerName != null && this.playerName.length() > 0;
                                }
                            }

                            if (!this.hasPlayerName)
                            {
                                // Mode 6 offers the existing name. Mode 7 is reached only when
                                // nameEntered was already set and nameChecked was not.
                                this.entryMode = this.nameChecked ? 5 : 7;
                            }
                            else
                            {
                                this.entryMode = 6;
                                this.entryOption = 0;
                            }
                            this.entryBlinking = false;
                        }
                        else
                        {
                            this.finishNameEntry();
                            this.refreshMenu();
                            this.startMenu();
                        }
                        this.entryActive = true;
                    }
                    else
                    {
                        this.introStep = 8;
                    }
                }
                this.screenTimer = 0;
            }

            // Step 10 or more leaves the intro for the menu state (4096 = 0x1000).
            if (this.introStep >= 10)
            {
                this.changeState(4096);
            }
        }
    }

    protected final synchronized void keyPressed(int keyCode)
    {
        int keys = 0;
        handled:
        {
            try
            {
                // Key codes whose bits 4 to 19 equal 0x90000 are not mapped and leave keys at 0.
                // For example, 0x90005 gives 0 while 0x80005 is mapped.
                if ((keyCode & 0xffff0) != 589824)
                {
                    keys = mapKeyCode(keyCode);
                }

                // Keys are ignored until the canvas is active and the loop has finished at least
                // one update.
                if (this.active && this.frameUpdated)
                {
                    // match the typed key sequence against the cheat table
                    if (this.cheatIndex >= 1)
                    {
                        int entry = 0;
                        int last = this.cheatIndex - 1;
                        this.cheatInput[last] = keys;
                        this.cheatIndex++;
                        boolean matched;
                        // Scans all 20 cheatTable rows. A row matches when its first last + 1
                        // values equal the stored keys and the next value is -1. Each row must
                        // therefore hold at least last + 2 ints, which is up to 6. With no match,
                        // entry ends at -1 and matched is false.
                        while (true)
                        {
                            matched = false;
                            if (entry >= 20)
                            {
                                entry = -1;
                                break;
                            }
                            matched = true;
                            for (int pos = 0; pos <= last; pos++)
                            {
                                if (this.cheatTable[entry][pos] != this.cheatInput[pos])
                                {
                                    matched = false;
                                    break;
                                }
                            }
                            if (matched && this.cheatTable[entry][last + 1] == -1)
                            {
                                break;
                            }
                            entry++;
                        }

                        if (matched)
                        {
                            this.applyCheat(entry);
                            this.cheatIndex = 0;
                            // A completed cheat consumes the key, so it never reaches the game,
                            // menu or intro handlers. Keys that only extend a partial sequence are
                            // still dispatched below.
                            break handled;
                        }

                        // cheatInput holds 5 keys. After the fifth stored key fails to finish any
                        // row, the sequence restarts.
                        if (last >= 4)
                        {
                            this.cheatIndex = 0;
                        }
                    }
                    else
                    {
                        if (keys == this.cheatKeys[this.cheatIndex])
                        {
                            this.cheatIndex = this.cheatIndex + 1;
                        }
                        else
                        {
                            this.cheatIndex = 0;
                        }
                    }

                    // Game state takes precedence over menu, and menu over intro, if several bits
                    // are set.
                    if ((this.stateFlags & 0x2000) != 0)
                    {
                        this.handleGameKey(keys);
                    }
                    else if ((this.stateFlags & 0x1000) != 0)
                    {
                        this.handleMenuKey(keys);
                    }
                    else if ((this.stateFlags & 0x4000) != 0)
                    {
                        if (this.introStep == 7)
                        {
                            this.handleNameEntryKey(keys);
                        }
                        else if (this.introStep < 10 && (this.screenTimer >= 1000 || this.introStep != 2 && this.introStep != 8 && this.introStep != 9) && this.screenTimer >= 400)
                        {
                            if (this.introStep == 3)
                            {
                                // Bits 0x80, 0x100 and 0x200000 confirm the language. Other keys
                                // move introSelection within 0 to 4.
                                if ((keys & 0x80) != 128 && (keys & 0x100) != 256 && (keys & 0x200000) != 2097152)
                                {
                                    if (((keys & 4) == 4 || (keys & 0x100000) == 1048576) && this.introSelection > 0)
                                    {
                                        this.introSelection--;
                                    }
                                    else if (((keys & 8) == 8 || (keys & 0x400000) == 4194304) && this.introSelection < 4)
                                    {
                                        this.introSelection++;
                                    }

                                    if (((keys & 1) == 1 || (keys & 0x40000) == 262144) && this.introSelection > 0)
                                    {
                                        this.introSelection--;
                                    }
                                    else if (((keys & 2) == 2 || (keys & 0x1000000) == 16777216) && this.introSelection < 4)
                                    {
                                        this.introSelection++;
                                    }
                                }
                                else
                                {
                                    this.selectLanguage(this.introSelection);
                                    this.reloadTexts();
                                    applyLocale(this.introSelection);
                                    this.screenTimer = 0;
                                    this.introStep++;
                                    // This advance bypasses updateIntro, so the notice skip is
                                    // repeated here.
                                    if (this.introStep == 4 && !this.showNotice)
                                    {
                                        this.introStep++;
                                    }
                                }
                            }
                            else if (this.introStep == 4)
                            {
                                if ((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152)
                                {
                                    // The cleared flag is saved and read back as config[4], so the
                                    // notice is not shown on later launches.
                                    this.showNotice = false;
                                    this.saveConfig();
                                    this.screenTimer = 3001;
                                }
                            }
                            else if (this.introStep == 5)
                            {
                                if ((keys & 0x80) == 128)
                                {
                                    // Turning sound on from off uses level 2. A positive stored
                                    // level is kept.
                                    if (this.soundLevel <= 0)
                                    {
                                        this.soundLevel = 2;
                                    }
                                    this.setSoundLevel(this.soundLevel);
                                    this.screenTimer = 3001;
                                }
                                else if ((keys & 0x40) == 64)
                                {
                                    this.soundLevel = 0;
                                    this.setSoundLevel(this.soundLevel);
                                    this.screenTimer = 3001;
                                }
                            }
                            else
                            {
                                this.screenTimer = 3001;
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            catch (Error e)
            {
                this.shutdown();
                midlet.notifyDestroyed();
                return;
            }
        }

        // repaintPending is consumed here, so each request repaints once after key handling.
        if (this.repaintPending)
        {
            this.repaintPending = false;
            this.repaint();
        }
    }

    public final void run()
    {
        // Setup runs once per canvas. If it fails, setupDone is still set and the thread returns
        // before the loop, with exitRequested left for the next run.
        if (!this.setupDone)
        {
            this.loading = true;
            try
            {
                this.initialize();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                this.exitRequested = true;
                this.setupDone = true;
                return;
            }
            this.loading = false;
            this.frameCounter = 0;
            this.lastFrameTime = System.currentTimeMillis();
            this.setupDone = true;
        }

        if (!started)
        {
            started = true;
        }

        // Clearing or replacing gameThread stops this loop after its current pass.
        while (this.gameThread == Thread.currentThread() && !this.stopRequested)
        {
            if (this.exitRequested)
            {
                if (!exitSuppressed)
                {
                    this.hideNotify();
                    this.shutdown();
                    midlet.notifyDestroyed();
                    return;
                }
                break;
            }

            try
            {
                long now = System.currentTimeMillis();
                // The step is capped at 100 ms, so a 2500 ms stall advances the game by 100 ms
                // only.
                int elapsed = (int) (now - this.lastFrameTime);
                this.lastFrameTime = now;
                if (elapsed > 100)
                {
                    elapsed = 100;
                }

                if (!this.loading && !this.exitRequested)
                {
                    for (int pass = 0; pass < 1; pass++)
                    {
                        if (this.active)
                        {
                            if (this.timerRunning)
                            {
                                this.stateTime += elapsed;
                            }

                            try
                            {
                                if ((this.stateFlags & 0x2000) != 0)
                                {
                                    if (!this.worldPaused)
                                    {
                                        if (this.gameMode == 1)
                                        {
                                            this.updatePlay(elapsed);
                                        }
                                        else if (this.gameMode == 2)
                                        {
                                            this.updateDemo(elapsed);
                                        }
                                        else if (this.gameMode == 3)
                                        {
                                            // popupState 1 becomes 2 with choice 0, which resumes
                                            // play in the same pass. If transitionState is 7, it
                                            // is reset to 0 instead and the state-2 block is
                                            // skipped. Either way both popup fields are cleared
                                            // afterwards.
                                            if (this.popupState != 0 && this.popupClosed)
                                            {
                                                if (this.popupState == 1)
                                                {
                                                    if (this.transitionState != 7)
                                                    {
                                                        this.popupChoice = 0;
                                                        this.popupState = 2;
                                                    }
                                                    else
                                                    {
                                                        this.transitionState = 0;
                                                    }
                                                }

                                                if (this.popupState == 2)
                                                {
                                                    // Choice 4 or 5 sets transitionState 7. The next
                                                    // closed popup then resets the first unit and moves
                                                    // to 4097 (menu bit 0x1000 plus 1). Choice 5 also
                                                    // disables the session.
                                                    if (this.transitionState == 7)
                                                    {
                                                        this.units[0].overturned = 0;
                                                        this.speed = 0;
                                                        this.distance = 0;
                                                        if (this.popupChoice == 5)
                                                        {
                                                            this.session.enabled = false;
                                                        }
                                                        this.closePopup();
                                                        this.changeState(4097);
                                                    }
                                                    else if (this.popupChoice == 0)
                                                    {
                                                        this.gameMode = this.previousMode;
                                                        this.setSoundLevel(this.soundLevel);
                                                        this.setPaused(false);
                                                        this.resumeGame();
                                                    }
                                                    else if (this.popupChoice == 3)
                                                    {
                                                        this.closePopup();
                                                        this.showMessage(this.getText(1), false);
                                                    }
                                                    else if (this.popupChoice == 1)
                                                    {
                                                        if (this.previousMode != 2)
                                                        {
                                                            this.prepareRetry();
                                                            this.openMenu(2);
                                                            this.nextMenu = 5;
                                                        }
                                                    }
                                                    else if (this.popupChoice == 4 || this.popupChoice == 5)
                                                    {
                                                        this.transitionState = 7;
                                                    }
                                                }

                                                this.popupState = 0;
                                                this.popupClosed = false;
                                            }
                                        }
                                        else if (this.gameMode == 4 || this.gameMode == 5 || this.gameMode == 6)
                                        {
                                            if (this.stage == 0)
                                            {
                                                this.updatePlay(elapsed);
                                                // In modes 4 to 6, stage 0 lasts 10 seconds of
                                                // stateTime, with stateTime reset when the stage
                                                // advances.
                                                if (this.stateTime > 10000)
                                                {
                                                    if (this.session.mode == 2)
                                                    {
                                                        this.openMenu(8);
                                                    }
                                                    else
                                                    {
                                                        this.stage++;
                                                        this.stateTime = 0;
                                                    }
                                                }
                                            }
                                        }
                                        else if (this.gameMode == 7)
                                        {
                                            this.updateEnding(elapsed);
                                        }
                                    }
                                }
                                else if ((this.stateFlags & 0x1000) != 0)
                                {
                                    this.updateMenu(elapsed);
                                }
                                else if ((this.stateFlags & 0x4000) != 0)
                                {
                                    this.updateIntro(elapsed);
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                this.reportError(0, "d:\\ptotest\\ff_fugitive\\src\\scene_share.hpp", 454, e.toString());
                            }
                            catch (Error e)
                            {
                                this.reportError(0, "d:\\ptotest\\ff_fugitive\\src\\scene_share.hpp", 454, e.toString());
                            }

                            // This is set after the first active update and unlocks key handling
                            // in keyPressed.
                            this.frameUpdated = true;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Failures outside the per-state handler end the loop through exitRequested.
                this.exitRequested = true;
            }
            catch (Error e)
            {
                this.exitRequested = true;
            }

            this.frameCounter++;

            if (!this.exitRequested)
            {
                this.repaint();
                this.serviceRepaints();
                try
                {
                    // The sleep pads each frame toward 16 ms. A frameDuration of 16 or more gives
                    // no sleep.
                    if (this.frameDuration < 16)
                    {
                        Thread.sleep(16 - this.frameDuration);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    this.reportError(0, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\thegamej2me.hpp", 1009, e.toString());
                }
                catch (Error e)
                {
                    this.reportError(0, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\thegamej2me.hpp", 1009, e.toString());
                }
                continue;
            }

            // With exitSuppressed set, the loop stops but the MIDlet is not destroyed.
            if (!exitSuppressed)
            {
                this.hideNotify();
                this.shutdown();
                midlet.notifyDestroyed();
            }
            break;
        }
    }
}
