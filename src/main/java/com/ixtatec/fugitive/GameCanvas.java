package com.ixtatec.fugitive;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.VertexBuffer;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Canvas that draws the game and runs as a Runnable. pendingRequest, dataReady and
 * scoreToSubmit are volatile, so a write on one thread is seen by another without locking.
 * Angles are fixed-point: a full turn is 0x1000000, so 2.1457672e-05F converts them to degrees.
 */
public final class GameCanvas extends Canvas implements Runnable {

	volatile int pendingRequest;
	volatile boolean dataReady;
	volatile int scoreToSubmit;
	final int[][] challengeNameTexts;
	final int[] chapterSecondPartLevels;
	final int[] chapterLossPenalties;
	final int[][] challengeTargetTimes;
	final int[][] chapterSoloRaceScripts;
	final int[][] lostRaceScripts;
	final int[][] mainMenuRaceScripts;
	final int[][] chapterRaceScripts;
	final int[] tutorialScript;
	final int[][][] storyScripts;
	final int[] finishBanners;
	final int[] bustedBanners;
	final int[] noticeBanners;
	final int[] timerLabels;
	final int[] countdownFrames;
	private static FF43D midlet;
	static int platformId;
	static String ipcPlatform = "IPC";
	static String sprPlatform = "SPR";
	static String cngPlatform = "CNG";
	static Graphics screenGraphics;
	static String memoryFullMessage = "Memory is full. Please ensure all applications and data connections are closed and try again. If this problem persists try turning the phone off and on again. If this problem still persists please contact help@support.example.";
	static boolean started = false;
	static boolean memoryFullShown = false;
	public Graphics3D graphics3D;
	public Image[] hudImages;
	CompositingMode blendMode;
	Thread gameThread;
	int optionMax;
	int textLineHeight;
	int lineCount;
	boolean hasHint;
	int stateFlags;
	int stateTime;
	boolean finished;
	boolean fireHeld;
	boolean frameReady;
	boolean paused;
	Kart font;
	boolean drawDirty;
	long startTime;
	long frameEndTime;
	long elapsedMs;
	int meshIndex;
	Mesh[] meshes;
	Transform[] transforms;
	Transform transform;
	Mesh mesh;
	PolygonMode frontPolygonMode;
	PolygonMode backPolygonMode;
	CompositingMode blendOpaque;
	CompositingMode alphaCompositing;
	CompositingMode additiveCompositing;
	CompositingMode shadeMode;
	CompositingMode depthMode;
	CompositingMode blendXor;
	Background background;
	int[] packedData;
	/**
	 * images and flippedImages hold 42 slots each and dataBlocks holds 12 rows, so indices into them must
	 * stay below those counts.
	 */
	Image[] images = new Image[42];
	byte[][] dataBlocks = new byte[12][];
	Image[] flippedImages = new Image[42];
	long lastFrameTime;
	boolean initialized;
	int width;
	int height;
	boolean suspended;
	boolean exitRequested;
	int viewX;
	int viewY;
	int viewWidth;
	int viewHeight;
	boolean soundOn;
	int soundLevel;
	boolean showNotice;
	boolean hasCatalogUrl;
	String catalogUrl;
	boolean loading;
	int frameCounter;
	boolean outOfMemory;
	int cheatIndex;
	int hudFlags;
	int[] cheatInput = new int[5];
	int returnMenu;
	int[] cameraPosition;
	int[] cameraAngles;
	int countdownStepsShown;
	int attemptCount;
	int lastScriptCommand;
	int dialogType;
	int dialogText;
	int dialogExtraText;
	int portraitImage;
	int scriptPos;
	int scriptKind;
	int itemCount;
	int scrollPos;
	int textSpeed;
	boolean tutorialLineCrossed;
	int storyImage;
	int eventFlags;
	boolean hasAlert;
	int alertCode;
	int currentPhase;
	int inputBits;
	Transform cameraTransform;
	boolean cameraLocked;
	Background minimapBackground;
	float aspect;
	float scale;
	Camera camera;
	Transform meshTransform;
	Transform viewProjection;
	Transform roadTransform;
	float[] carPosition;
	float[] angles;
	Image backBuffer;
	Graphics backBuffer2;
	short[] indexBuffer;
	int[] colorBuffer;
	int state;
	byte heldKeys;
	short repeatTime;
	int elapsed;
	int activeLevel;
	int language;
	int readCursor;
	int nextMenu;
	boolean hasMenu;
	boolean failedFlag;
	int lapTimer;
	short[] frameData;
	short[] normalShorts;
	short[] pathCenter;
	short[] colorShorts;
	int highwayStartWaypoint;
	int highwayEndWaypoint;
	int highwayLapSpan;
	Kart collisionMap;
	Kart cameraLevel;
	int cameraFocusX;
	int cameraFocusY;
	int cameraFocusAltitude;
	int bankIndex;
	float fadeAlpha;
	Kart activeUnit;
	Kart player;
	Kart config;
	Image backBuffer3;
	Graphics backGraphics;
	CompositingMode compositing;
	Appearance appearance;
	Transform menuTransform;
	Mesh roadMesh;
	Mesh carMesh;
	Mesh copMesh;
	Mesh skyMesh;
	Kart cameraProbe;
	int cameraYaw;
	int ambientLevel;
	int followDistance;
	int followDistanceBias;
	int fogEnd;
	int cameraPitch;
	int cameraYawOffset;
	int envPreset;
	int cameraPreset;
	int damageShown;
	int alarmLevel;
	int checkpointIndex;
	int checkpointCount;
	int pathStartB;
	int pathStartC;
	int bonus;
	int bonusCount;
	int bonusTimer;
	int bonusStep;
	int bonusLimit;
	int boostTimer;
	int fadeTimer;
	short[] indexData;
	int[] indexPairs;
	int pathLength;
	int[] laneOffsets;
	boolean laneVisible;
	int pickupMask;
	int blockMask;
	int deadlineMs;
	int bannerImage;
	boolean focusLocked;
	int[] digitImages;
	int noticeStartTime;
	String message;
	int parallaxFactor;
	Mesh[] playerMeshes;
	Mesh[] enemyMeshes;
	boolean propVisible;
	boolean flash;
	int hudX;
	int choiceIndex;
	int aheadRange;
	int aheadBoost;
	int behindRange;
	int behindBoost;
	int maxLaneShift;
	float impactScale;
	int menuOffset;
	int racePlace;
	Kart[] units;
	Kart[] aiCars;
	Kart[] enemies;
	Kart[] pickups;
	Kart[] enemyPool;
	int spawnTimer;
	int activeCount;
	int lastSide;
	int enemyCount;
	int carUnlocked;
	int carSelected;
	int colorSelected;
	int hits;
	int rounds;
	boolean[] meshDrawn;
	int polygonCount;
	int[] dataArray;
	short[] polygonCoords;
	short[] frameShorts;
	short[] faceData;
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
	Kart[] chapterItems;
	Kart cameraTarget;
	Kart[] creditItems;
	Kart creditButton;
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
	Kart quitButton;
	Kart[] leaderboardItems;
	Kart badgeMenu;
	Kart[] continueItems;
	Kart[] exitItems;
	int[] animFrames;
	String textBuffer;
	int dialogCharCount;
	String[] strings;
	Kart[] iconItems;
	Kart iconMenu;
	Kart[] optionItems;
	Kart[] timeTrialItems;
	Kart timeTrialMenu;
	Kart[] bottomButtons;
	Kart[] sideButtons;
	Kart sideMenu;
	Kart[] extraItems;
	Kart extraButton;
	Kart[] bonusItems;
	Kart bonusButton;
	Kart[] rewardItems;
	Kart rewardButton;
	Kart[] flagGroupC;
	Kart flagMenuC;
	Kart[] upgrade1Levels;
	Kart clearPrompt;
	int clock;
	int eventResult;
	int deadline;
	boolean eventActive;
	boolean alertShown;
	int cursorRow;
	int rowStep;
	int lineHeight;
	int firstVisible;
	boolean dirty;
	boolean menuClosing;
	int dialogSpeed;
	int dialogDelay;
	String messageText;
	int selectedChapter;
	int selectedLevel;
	int bgColor;
	int colorHighlight;
	int panelWidth;
	Kart markMenu;
	Kart[] lineGroup;
	Kart lineMenu;
	Kart[] rootItems;
	Kart homeItem;
	Kart activeMenu;
	Kart carModel;
	String[] labels;
	int[] labelWidths;
	byte hintMode;
	byte nextSubState;
	int holdCount;
	int scrollOffset;
	boolean fitsScreen;
	int lineStart;
	boolean hudVisible;
	int lineTotal;
	int listHeight;
	int lineOffsetY;
	int cursorMode;
	boolean cursorVisible;
	int fgColor;
	int highlightColor;
	boolean loggedIn;
	boolean gameOver2;
	int leaderboardCount;
	int musicVolume;
	boolean fireLocked;
	boolean musicEnabled;
	boolean hasNickname;
	int[] leaderboardRanks;
	long[] leaderboardScores;
	String[] leaderboardNames;
	String nickname;
	String password;
	String helpText;
	String creditText;
	String controlText;
	String resultTitle;
	String musicText;
	String langText;
	int fontHeight;
	int charSpacing;
	int lineSpacing;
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
	Transform carPivot;
	boolean deployedOnGamePortal;
	boolean deployedOnArcade;
	int leaderboardSize;
	boolean carDrifting;
	short lastPhase;
	short ammo;
	short pathPointCount;
	short[] pathPoints;
	short[] trackCounts;
	short[][][] tracks;
	short actorCount;
	short eventCount;
	short[] events;
	short[][] actorTrackCounts;
	short[][][][] actorTracks;
	int[] splineDeltaA;
	int[] splineDeltaB;
	int groupIndex;
	int groupStart;
	int cursorCol;
	int digitCursor;
	int nameCursor;
	char currentChar;
	int charIndex;
	boolean statusPending;
	int entryMode;
	String charSource;
	boolean letterMode;
	int charWidth;
	int charHeight;
	char[] nameChars;
	char[] charOutBuffer;
	SoundManager soundManager;
	Random random;
	int[] splineDeltaC;
	int[] randomSeeds;
	int[] levelScores;
	int[] randomTable;
	Transform horizonTransform;
	float[] horizonValues;
	boolean horizonVisible;
	boolean horizonReady;
	boolean horizonFlag;
    int							tick;
    String						text;
    int							stateBits;
    int							step;
    int							score;
	int presetFollowDistance;
    boolean needsReload;
    boolean raceFinished;
    int pausedMenu;
    int lapCount;
    boolean resumeRequested;
    int trackSelection;
    int spawnX;
    int spawnY;
    int spawnZ;
    int spawnOffset;
    int spawnHeading;
    int cameraVelocityX;
    int cameraVelocityY;
    int cameraVelocityZ;
    int cameraSpin;
    int pickupTarget;
    boolean inputLocked;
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
    int menuTimer;
    int textColor;
    boolean requestPending;
    boolean failed;
    int lastRequestTime;
    String resultText;
    boolean onlineStopped;
    short[] trackVertices;
    short[] trackIndices;
    boolean repaintPending;
    boolean exitPending;
	int activeChasers;
    final int[] lapLabels;
    final int[] placeLabels;
    final int[][] goFrames;
    boolean sceneLoaded;
    boolean sceneLoading;
    int bonusTotal;
    boolean gameOver;
    final int[] cheatKeys;
    final int[][] cheatTable;
    int loadStage;
    int[] positionBuffer;
    int[] rotationBuffer;
    boolean popupClosed;
    int popupState;
    int speed;
    int distance;
    boolean worldPaused;
    int popupChoice;
    int screenTimer;
    int introStep;
    int introSelection;
    boolean fadeOut;
    int shadowColor;
    boolean fadeIn;
    int messageTimer;
    int messageIndex;
    int currentShadowColor;
    int currentTextColor;
    boolean hasPlayerName;
    boolean nameChecked;
    String[] keyLetters;
    boolean nameEntered;
    int entryStartTime;
    boolean setupDone;
    int               cursorY;
    int               startWaypoint;
    int               endWaypoint;
    int               lastHeading;
    int               opponentColorMode;
  /**
   * Both arrays are indexed by slot, from updateRaceProgress or selectedChapter. A negative
   * chapterSecondPartLevels entry flags chapterItems[2].
   */
  final int[] chapterLevelCounts;
    int resultPage;

    // Camera animation values and targets, in fixed-point 8.8 units
    // (divide by 256.0f to get world units)
    int panelAnimX1;
    final int[][] upgradeCosts;
    final int[] upgradeRatings;
    boolean soundPaused;
    boolean noticePending;
    boolean skipRequested;
    int boostDisplayTime;
    // 1: the player's kart accelerates by itself unless braking or boosting (updatePlayerDrive).
    int accelerateMode = 1;
    // Kart.applySurfacePhysics: airTimer clears and fallTimer counts while the player's kart
    // lies on its roof; after 4000 the kart is put back on its checkpoint.
    int airTimer;
    int fallTimer;
    int racePosition;
    Kart extraMenu;
    int pageCounter;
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
    int textScroll;
    boolean welcomeShown;
    boolean welcomePending;
    int cameraTime;
    int cameraStep;
    int margin;
    int panelHeight;
    int titleHeight;
    int messageHeight;
    int panelX;
    int scrollStep;
    int cameraY;
    boolean offerAvailable;
    boolean offerAccepted;
    boolean offerPending;
    Kart resultMenu;
    int garageStep;
	final int[] unlockCosts;

	private static final int MOVE_NONE = 0;
	private static final int MOVE_UP = 1;
	private static final int MOVE_DOWN = 2;
	private static final int MOVE_LEFT = 4;
	private static final int MOVE_RIGHT = 8;
    final int[][] statLabels;
    final int[] creditGoals;
    final int[] tierNames;
    boolean overlayShown;
    int backgroundOffset;
    int backgroundShift;
    int headerHeight;
    int leaderboardTotal;
    boolean detailsLoaded;
    boolean requestDone;
    String serverMessage;
    String averageScore;
    String bestRank;
    String lastPlay;
    String highScore;
    String newsText;
    /** Set when a won race's score post has been sent; the next menu opens markMenu on its reply. */
    boolean scorePostSent;
    boolean communityEnabled;
    int dialogTextColor;

	/**
	 * Keeps the MIDlet and builds the tables; everything that reads data or the screen waits for
	 * initialize on the game thread. Chapters 0 to 3 hold the 3, 7, 8 and 5 levels that
	 * Kart.attachWithMode sets up; the frame ids are those written by tools/make_data.py.
	 */
	GameCanvas(FF43D midlet) {
		GameCanvas.midlet = midlet;
		random = new Random();
		cameraPosition = new int[3];
		cameraAngles = new int[3];
		animFrames = new int[10];
		// The name entry: ten letters (eleven for the cursor) and a ten-digit password, typed
		// with the letters each digit key cycles through.
		nameChars = new char[11];
		charOutBuffer = new char[10];
		keyLetters = new String[10];
		leaderboardRanks = new int[10];
		leaderboardScores = new long[10];
		leaderboardNames = new String[10];
		// The texture of each of the five car bodies, loaded on first use.
		hudImages = new Image[5];
		// Race frames: three per countdown digit, then per language the "go" frames, the
		// notice, finish and busted banners and the timer, place and lap labels.
		countdownFrames = new int[] { 808, 812, 816, 820, 824, 828, 832, 836, 840 };
		goFrames = new int[][] { { 844, 848, 852 }, { 856, 860, 864 }, { 868, 872, 876 }, { 880, 884, 888 }, { 892, 896, 900 } };
		noticeBanners = new int[] { 904, 908, 912, 916, 920 };
		finishBanners = new int[] { 924, 928, 932, 936, 940 };
		bustedBanners = new int[] { 944, 948, 952, 956, 960 };
		timerLabels = new int[] { 964, 968, 972, 976, 980 };
		placeLabels = new int[] { 984, 988, 992, 996, 1000 };
		lapLabels = new int[] { 1004, 1008, 1012, 1016, 1020 };
		// Per chapter: levels, the level that opens its second part (-1: one part), the money
		// lost on a failed race and the money needed to enter it; creditGoals is the money the
		// chapter map asks for at each stage.
		chapterLevelCounts = new int[] { 3, 7, 8, 5 };
		chapterSecondPartLevels = new int[] { -1, 4, 4, -1 };
		chapterLossPenalties = new int[] { 0, 100, 250, 500 };
		unlockCosts = new int[] { 0, 2000, 5000, 9000 };
		creditGoals = new int[] { 2000, 5000, 9000, 14000 };
		// Garage, per car: the paint and the three parts; a part also takes upgradeRatings off
		// the heat.
		upgradeCosts = new int[][] { { 100, 500, 600, 700 }, { 150, 800, 900, 1000 }, { 200, 1200, 1300, 1400 }, { 250, 1600, 1800, 2000 } };
		upgradeRatings = new int[] { 20, 5, 5, 5 };
		// Challenges, per track and tier: the target time for the score bonus and the race name.
		challengeTargetTimes = new int[][] { { 120000, 105000, 90000, 75000 }, { 130000, 115000, 100000, 85000 }, { 140000, 125000, 110000, 95000 }, { 150000, 135000, 120000, 105000 } };
		challengeNameTexts = new int[][] { { 59, 60, 62, 64 }, { 59, 60, 62, 64 }, { 59, 60, 62, 64 }, { 59, 60, 62, 64 } };
		tierNames = new int[] { 75, 76, 77, 78 };
		statLabels = new int[][] { { 374, 375, 376, 79 }, { 374, 375, 376, 79 }, { 374, 375, 376, 79 }, { 374, 375, 376, 79 }, { 374, 375, 376, 79 }, { 374, 375, 376, 79 }, { 374, 375, 376, 79 } };
		// Cheats: * starts a sequence, then # and a digit apply cheats 0 to 9, * and a digit
		// cheats 10 to 19 (for example *#1 adds money, **1 shows the frame rate). The digit goes
		// to the cheat alone; * and # are read by no other handler.
		cheatKeys = new int[] { 32 };
		cheatTable = new int[20][];
		for (int i = 0; i < 20; i++)
			cheatTable[i] = new int[] { i < 10 ? 16 : 32, 65536 << (i % 10), -1 };
		// Story scripts for nextScriptWord and handleEvent: -1 shows a portrait (frame) with a
		// text, -3 sets up a race and plays its cutscene (cutscene id, cars, then each car's
		// model: the player's first), -5 starts the race, -12 (right after it, or first in a lost
		// race's row) shows the results pages before the script goes on, and -6 records the
		// result and ends. A won race goes on in the row that started it.
		storyScripts = new int[][][] {
				{ { -1, 86, 108, -3, -2, 3, 0, 6, 6, -5, -12, -1, 102, 109, -6 },
				  { -1, 86, 110, -3, 21, 1, 0, -5, -12, -1, 102, 111, -6 },
				  { -1, 86, 112, -3, -2, 2, 0, 4, -5, -12, -1, 102, 113, -6 } },
				{ { -1, 90, 114, -3, 21, 1, 1, -5, -12, -1, 102, 115, -6 },
				  { -1, 90, 116, -3, -2, 2, 1, 6, -5, -12, -1, 102, 117, -6 },
				  { -1, 90, 118, -3, -2, 2, 1, 4, -5, -12, -1, 102, 119, -6 },
				  { -1, 90, 120, -3, 21, 1, 1, -5, -12, -1, 102, 121, -6 },
				  { -1, 90, 122, -3, -2, 3, 1, 4, 5, -5, -12, -1, 102, 123, -6 },
				  { -1, 90, 124, -3, -2, 2, 1, 4, -5, -12, -1, 102, 125, -6 },
				  { -1, 90, 126, -3, 21, 1, 1, -5, -12, -1, 102, 127, -6 } },
				{ { -1, 94, 128, -3, 21, 1, 2, -5, -12, -1, 102, 129, -6 },
				  { -1, 94, 130, -3, -2, 2, 2, 4, -5, -12, -1, 102, 131, -6 },
				  { -1, 94, 132, -3, -2, 3, 2, 6, 6, -5, -12, -1, 102, 133, -6 },
				  { -1, 94, 134, -3, 21, 1, 2, -5, -12, -1, 102, 135, -6 },
				  { -1, 94, 136, -3, -2, 2, 2, 4, -5, -12, -1, 102, 137, -6 },
				  { -1, 94, 138, -3, -2, 2, 2, 4, -5, -12, -1, 102, 139, -6 },
				  { -1, 94, 140, -3, 21, 1, 2, -5, -12, -1, 102, 141, -6 },
				  { -1, 94, 142, -3, -2, 2, 2, 4, -5, -12, -1, 102, 143, -6 } },
				{ { -1, 98, 144, -3, 21, 1, 3, -5, -12, -1, 102, 145, -6 },
				  { -1, 98, 146, -3, -2, 2, 3, 4, -5, -12, -1, 102, 147, -6 },
				  { -1, 98, 148, -3, -2, 2, 3, 4, -5, -12, -1, 102, 149, -6 },
				  { -1, 98, 150, -3, 21, 1, 3, -5, -12, -1, 102, 151, -6 },
				  { -1, 98, 152, -3, -2, 4, 3, 6, 6, 6, -5, -12, -1, 102, 153, -6 } } };
		// The tutorial (-7 starts its race at once), a lost race per series, the main menu's race
		// per chapter reached (alive: a chase with two police cars, kept out of the progress), and
		// the chapter menu's race against two cars (delayMs -1) and its race alone (delayMs -2;
		// chapter 3's is the final chase, which scene 28 starts with the rival, units[1]).
		// A lost race's row is picked by config.pendingEvent, which runs up to 13.
		// The tutorial's race reads its script only at the line (state 8) and at the end of its
		// lengths of the highway (state 4): its opening and the guide's pages (texts 154-161), the
		// race to the line (-7 0); at the line the guide's pages 162-170, then the race goes on (-7
		// 1, its countdown cut short) to the end of its lengths; the closing page and -6 stand at
		// 58, where the win cheat (handleAction) jumps.
		tutorialScript = new int[] { -1, 86, 106, -1, 106, 154, -1, 106, 155, -1, 106, 156, -1, 106, 157, -1, 106, 158, -1, 106, 159,
				-1, 106, 160, -1, 106, 161, -7, 0, -1, 106, 162, -1, 106, 163, -1, 106, 164, -1, 106, 165, -1, 106, 166, -1, 106, 167,
				-1, 106, 168, -1, 106, 169, -1, 106, 170, -7, 1, -1, 102, 107, -6 };
		lostRaceScripts = new int[14][];
		for (int i = 0; i < 14; i++)
			lostRaceScripts[i] = new int[] { -12, -1, 102, 331, -6 };
		mainMenuRaceScripts = new int[][] { { -1, 86, 108, -3, -2, 3, 0, 6, 6, -5, -12, -1, 102, 364, -6 }, { -1, 90, 114, -3, -2, 3, 1, 6, 6, -5, -12, -1, 102, 364, -6 },
				{ -1, 94, 128, -3, -2, 3, 2, 6, 6, -5, -12, -1, 102, 364, -6 }, { -1, 98, 144, -3, -2, 3, 3, 6, 6, -5, -12, -1, 102, 364, -6 } };
		chapterRaceScripts = new int[4][];
		chapterSoloRaceScripts = new int[4][];
		for (int i = 0; i < 4; i++) {
			// They open on the chapter's page and close on the race-over one.
			chapterRaceScripts[i] = new int[] { -1, 86 + 4 * i, mainMenuRaceScripts[i][2], -3, -2, 3, i, 6, 6, -5, -12, -1, 102, 364, -6 };
			chapterSoloRaceScripts[i] = new int[] { -1, 86 + 4 * i, mainMenuRaceScripts[i][2], -3, 21, 1, i, -5, -12, -1, 102, 364, -6 };
		}
		chapterSoloRaceScripts[3] = new int[] { -1, 98, 144, -3, 28, 2, 3, 4, -5, -12, -1, 102, 364, -6 };
	}

	// Reads a packed entry: sets the read cursor and returns the entry's high half.
	final int readShortAt(int index) {
		Throwable error;
		try {
			loadData(index);
			// The low 16 bits of the following entry, sign-extended by the short cast, give the
			// index of the packed word whose high half is returned. The arithmetic shift keeps
			// that half's sign.
			int offset = (short) ((packedData[index + 1] & 0xffff) >> 0) + 0;
			short value = (short) ((packedData[offset] & ~0xffff) >> 16);
			// The entry's own word becomes the read cursor (readCursor) that readShort and readChar
			// then advance.
			readCursor = (packedData[index + 0] & ~0) >> 0;
			return value;
		} catch (Exception exception) {
			error = exception;
			error.printStackTrace();
		} catch (Error e) {
			error = e;
		}
		// Reports the failure with a fixed source location and the error text.
		assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\scene_share.hpp", 875,
				error.toString());
		// A failure returns -1 after reporting, and a caller cannot tell that apart from a stored
		// -1.
		return -1;
	}

	private void resumeInput() {
		Throwable error;
		try {
			clearSlots();
			// Sound 642 is used only while soundLevel is positive; clearSlots runs first either way.
			if (soundLevel > 0) {
				playEffect(642);
				playSound(642);
			}
			return;
		} catch (Exception exception) {
			error = exception;
			exception.printStackTrace();
		} catch (Error e) {
			error = e;
		}
		assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_state_play_share.hpp", 136,
				error.toString());
	}

	static Image loadImage(String filename) {
		Throwable error;
		try {
			// indexOf > 0 means ".png" must appear after at least one character. Other names
			// return null without any report. The leading slash makes the name resolve from the
			// root of the application's resources.
			if (filename.indexOf(".png") > 0)
				return Image.createImage("/" + filename);
			return null;
		} catch (Exception exception) {
			error = exception;
			exception.printStackTrace();
		} catch (Error e) {
			error = e;
		}
		assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\renderer_java.hpp", 483,
				error.toString());
		return null;
	}

	// Maps a key code to its input bit flag.
	private static int keyToFlag(int keyCode) {
		// Each key yields one distinct bit, so held keys can be OR'd into one mask. The digit keys
		// take bits 16 to 25: 0 gives 65536 and 9 gives 33554432. Unlisted codes return 0 and add
		// nothing.
		switch (keyCode) {
		case Canvas.KEY_NUM0:
			return 65536;
		case Canvas.KEY_NUM1:
			return 131072;
		case Canvas.KEY_NUM2:
			return 262144;
		case Canvas.KEY_NUM3:
			return 524288;
		case Canvas.KEY_NUM4:
			return 1048576;
		case Canvas.KEY_NUM5:
			return 2097152;
		case Canvas.KEY_NUM6:
			return 4194304;
		case Canvas.KEY_NUM7:
			return 8388608;
		case Canvas.KEY_NUM8:
			return 16777216;
		case Canvas.KEY_NUM9:
			return 33554432;
		case Canvas.KEY_POUND:
			return 16;
		case -5:
			return 256;
		case Canvas.KEY_STAR:
			return 32;
		case -8:
			return 1024;
		case -7:
			return 64;
		case -6:
			return 128;
		case -2:
			return 2;
		case -3:
			return 4;
		case -4:
			return 8;
		case -1:
			return 1;
		default:
			return 0;
		}
	}

	private static String sceneFileName(int sceneId) {
		switch (sceneId) {
		// Ids with no file (11 to 14, 17 to 20 and any other) are reported and return null, so
		// callers must cope with null.
		default:
			assertNonZero(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 1593);
			return null;
		case 0:
			return "2f2fTuTCrash.nrf";
		case 1:
			return "2f2fTuTCopsArrive.nrf";
		case 2:
			return "2f2fTuTBrianGetAway.nrf";
		case 3:
			return "2f2fSportsIntoCop.nrf";
		case 4:
			return "2f2fSportsOn.nrf";
		case 5:
			return "2f2fPerformOff.nrf";
		case 6:
			return "2f2fCopIntoSports.nrf";
		case 7:
			return "2f2fTheEnd.nrf";
		case 8:
			return "2f2fbusted.nrf";
		case 9:
			return "2f2fFinishLose.nrf";
		case 10:
			return "2f2fFinishWin.nrf";
		case 15:
			return "2f2fStartHighway.nrf";
		case 16:
			return "2f2fstateline.nrf";
		case 21:
			return "2f2fTimeTrialStart.nrf";
		case 22:
			return "2f2fEvasionStart.nrf";
		case 23:
			return "2f2fTuTOpen.nrf";
		case 24:
			return "2f2fStart2.nrf";
		case 25:
			return "2f2fStart3.nrf";
		case 26:
			return "2f2fStart4.nrf";
		case 27:
			return "2f2fStartChase.nrf";
		case 28:
			return "2f2fFinalCut.nrf";
		}
	}

	private static void setLocale(int languageCode) {
		new String("");
		String locale;
		switch (languageCode) {
		// Unknown language codes fall back to English, the same as code 0.
		default:
			locale = "en";
			break;
		case 0:
			locale = "en";
			break;
		case 1:
			locale = "fr";
			break;
		case 2:
			locale = "it";
			break;
		case 3:
			locale = "de";
			break;
		case 4:
			locale = "es";
			break;
		}
		midlet.setLanguage(locale);
	}

	private static int buttonToFlag(int buttonCode) {
		// Only a single bit from 0x100000 to 0x800000 maps, to 0, 3, 1 and 2 in that order. Any
		// other value, including two bits together, is reported and returns -1.
		switch (buttonCode) {
		case 0x100000:
			return 0;
		case 0x200000:
			return 3;
		case 0x400000:
			return 1;
		case 0x800000:
			return 2;
		default:
			assertNonZero(0, "d:\\ptotest\\ff_fugitive\\src\\menu_share.hpp", 28);
			return -1;
		}
	}

	// Green to yellow to red over the range; above it, blinks between two reds.
	private int heatColor(int heatValue) {
		// Negative values lie below this segment's band and draw dark green 0x8000, which is green
		// 128 with no red.
		if (heatValue < 0)
			return 0x8000;
		// Within 0..29866, red climbs to full by 14933 (v*255/14933, capped at 255). Green rises
		// from 128 to 200 over the same half, then falls to 0 by 29866. Example: 7466 gives red
		// 127 and green 128+35=163, so 0x7FA300.
		if (heatValue <= 29866) {
			int red = heatValue * 255 / 14933;
			if (red > 255)
				red = 255;
			int green;
			if (heatValue < 14933)
				green = 128 + (heatValue * 72) / 14933;
			else
				green = 200 - ((heatValue - 14933) * 200) / 14933;
			if (green < 0)
				green = 0;
			if (green > 255)
				green = 255;
			return (red << 16) | (green << 8) | 0;
		}
		// Past the band the colour alternates between full and half red as bit 0x100 of flags
		// changes.
		if ((stateTime & 0x100) == 0)
			return 0xff0000;
		else
			return 0x800000;
	}

	// Returns the font glyph index for a character; unknown characters fall back to a substitute.
	private int charToGlyph(int unicode) {
		int[] glyphs = new int[143];
		glyphs[0] = 0xdf;
		glyphs[1] = 0xc2;
		glyphs[2] = 0xca;
		glyphs[3] = 0xce;
		glyphs[4] = 0xd4;
		glyphs[5] = 0xdb;
		glyphs[6] = 0xc1;
		glyphs[7] = 0xc9;
		glyphs[8] = 0xcd;
		glyphs[9] = 0xd3;
		glyphs[10] = 0xda;
		glyphs[11] = 0xc0;
		glyphs[12] = 0xc8;
		glyphs[13] = 0xcc;
		glyphs[14] = 0xd2;
		glyphs[15] = 0xd9;
		glyphs[16] = 0xc4;
		glyphs[17] = 0xcb;
		glyphs[18] = 0xcf;
		glyphs[19] = 0xd6;
		glyphs[20] = 0xdc;
		glyphs[21] = 0xd1;
		glyphs[22] = 0xc7;
		glyphs[23] = 0xf4;
		glyphs[24] = 0xbf;
		glyphs[25] = 0xa1;
		glyphs[26] = 0xa9;
		glyphs[27] = 0xb0;
		glyphs[28] = 0xab;
		glyphs[29] = 0xbb;
		glyphs[30] = 0x201e;
		glyphs[31] = 0xae;
		glyphs[32] = 0x20;
		glyphs[33] = 0x21;
		glyphs[34] = 0x22;
		glyphs[35] = 0x23;
		glyphs[36] = 0x24;
		glyphs[37] = 0x25;
		glyphs[38] = 0x26;
		glyphs[39] = 0x27;
		glyphs[40] = 0x28;
		glyphs[41] = 0x29;
		glyphs[42] = 0xa3;
		glyphs[43] = 0x2b;
		glyphs[44] = 0x2c;
		glyphs[45] = 0x2d;
		glyphs[46] = 0x2e;
		glyphs[47] = 0x2f;
		glyphs[48] = 0x30;
		glyphs[49] = 0x31;
		glyphs[50] = 0x32;
		glyphs[51] = 0x33;
		glyphs[52] = 0x34;
		glyphs[53] = 0x35;
		glyphs[54] = 0x36;
		glyphs[55] = 0x37;
		glyphs[56] = 0x38;
		glyphs[57] = 0x39;
		glyphs[58] = 0x3a;
		glyphs[59] = 0x3b;
		glyphs[60] = 0x20ac;
		glyphs[61] = 0x200b;
		glyphs[62] = 0x82;
		glyphs[63] = 0x3f;
		glyphs[64] = 0x40;
		glyphs[65] = 0x41;
		glyphs[66] = 0x42;
		glyphs[67] = 0x43;
		glyphs[68] = 0x44;
		glyphs[69] = 0x45;
		glyphs[70] = 0x46;
		glyphs[71] = 0x47;
		glyphs[72] = 0x48;
		glyphs[73] = 0x49;
		glyphs[74] = 0x4a;
		glyphs[75] = 0x4b;
		glyphs[76] = 0x4c;
		glyphs[77] = 0x4d;
		glyphs[78] = 0x4e;
		glyphs[79] = 0x4f;
		glyphs[80] = 0x50;
		glyphs[81] = 0x51;
		glyphs[82] = 0x52;
		glyphs[83] = 0x53;
		glyphs[84] = 0x54;
		glyphs[85] = 0x55;
		glyphs[86] = 0x56;
		glyphs[87] = 0x57;
		glyphs[88] = 0x58;
		glyphs[89] = 0x59;
		glyphs[90] = 0x5a;
		glyphs[91] = 0xe2;
		glyphs[92] = 0x5c;
		glyphs[93] = 0xe7;
		glyphs[94] = 0xf1;
		glyphs[95] = 0x5f;
		glyphs[96] = 0x2019;
		glyphs[97] = 0x61;
		glyphs[98] = 0x62;
		glyphs[99] = 0x63;
		glyphs[100] = 0x64;
		glyphs[101] = 0x65;
		glyphs[102] = 0x66;
		glyphs[103] = 0x67;
		glyphs[104] = 0x68;
		glyphs[105] = 0x69;
		glyphs[106] = 0x6a;
		glyphs[107] = 0x6b;
		glyphs[108] = 0x6c;
		glyphs[109] = 0x6d;
		glyphs[110] = 0x6e;
		glyphs[111] = 0x6f;
		glyphs[112] = 0x70;
		glyphs[113] = 0x71;
		glyphs[114] = 0x72;
		glyphs[115] = 0x73;
		glyphs[116] = 0x74;
		glyphs[117] = 0x75;
		glyphs[118] = 0x76;
		glyphs[119] = 0x77;
		glyphs[120] = 0x78;
		glyphs[121] = 0x79;
		glyphs[122] = 0x7a;
		glyphs[123] = 0xea;
		glyphs[124] = 0xee;
		glyphs[125] = 0xfb;
		glyphs[126] = 0xe1;
		glyphs[127] = 0xe9;
		glyphs[128] = 0xed;
		glyphs[129] = 0xf3;
		glyphs[130] = 0xfa;
		glyphs[131] = 0xe0;
		glyphs[132] = 0xe8;
		glyphs[133] = 0xec;
		glyphs[134] = 0xf2;
		glyphs[135] = 0xf9;
		glyphs[136] = 0xe4;
		glyphs[137] = 0xeb;
		glyphs[138] = 0xef;
		glyphs[139] = 0xf6;
		glyphs[140] = 0xfc;
		glyphs[141] = 0x201d;
		glyphs[142] = 0xa0;
		// A signed byte such as -23 becomes 233, so text taken from bytes matches the table.
		if (unicode < 0)
			unicode += 256;
		// The index where the code point is found is the glyph number. For example, 'A' (0x41) is
		// glyph 65.
		for (int glyph = 0; glyph < 143; glyph++) {
			if (glyphs[glyph] < 0)
				glyphs[glyph] += 256;
			if (unicode == glyphs[glyph])
				return glyph;
		}
		// Typographic dashes and quotes, the ordinal sign and 0x85 fall back to plain characters
		// that are in the table, so each recursion ends after one step.
		switch (unicode) {
		case 0x2013:
		case 0x96:
			return charToGlyph('-');
		case 0x91:
		case 0x92:
			return charToGlyph('\'');
		case 0xba:
			return charToGlyph(0xb0);
		case 0x201c:
		case 0x201d:
		case 0x93:
		case 0x94:
			return charToGlyph('\"');
		case 0x85:
			return charToGlyph('_');
		default:
			break;
		}
		// Anything else draws as a space, glyph 32.
		return charToGlyph(' ');
	}

	final short readShort(int index) {
		// Little-endian: low byte first, then high, and the cursor moves two bytes. Example: bytes
		// 0x34, 0x12 give 0x1234. Both readCursor and readCursor+1 must lie inside dataBlocks[index],
		// which has 12 rows.
		int bLow = dataBlocks[index][readCursor];
		int bHi = dataBlocks[index][readCursor + 1];
		if (bLow < 0)
			bLow += 256;
		if (bHi < 0)
			bHi += 256;
		readCursor += 2;
		return (short) ((bLow & 0xff) | ((bHi & 0xff) << 8));
	}

	final char readChar(int index) {
		// Reads one byte as unsigned 0..255, then moves the cursor one byte.
		int c = dataBlocks[index][readCursor];
		readCursor++;
		if (c < 0)
			c += 256;
		return (char) c;
	}

	// Whether pause-menu row popupChoice is shown. Because && binds tighter than ||, outside phase 2
	// every row shows except row 4 while the player is inactive, culled or drawn with blend 6, as
	// paintOverlay draws it.
	private boolean isOptionVisible() {
		if (currentPhase != 2)
			return popupChoice != 4 || player.active && !player.culled && player.blend != 6;
		// In phase 2, only rows 0 and 2 show.
		return popupChoice != 1 && popupChoice != 4 && popupChoice != 5 && popupChoice != 3;
	}

	static void setOperatorCommunity(String platform) {
		// A null platform leaves platformId unchanged, and an unrecognised name sets -99. Names
		// are compared by content with equals.
		if (platform != null) {
			if (platform.equals(sprPlatform))
				platformId = 2;
			else if (platform.equals(cngPlatform))
				platformId = 3;
			else if (platform.equals(ipcPlatform))
				platformId = 1;
			else
				platformId = -99;
		}
	}

	// Cycles through the characters assigned to a key, wrapping at the end.
	private void advanceChar(int messageId) {
		char ch;
		// With letterMode off, the key's own id becomes the character and charIndex does not
		// move. An empty label sets no character and only resets the index.
		if (charIndex < keyLetters[messageId].length()) {
			if (letterMode)
				ch = keyLetters[messageId].charAt(charIndex++);
			else
				ch = (char) messageId;
			currentChar = ch;
		}
		// Wraps so the next press starts again at the first character.
		if (charIndex == keyLetters[messageId].length())
			charIndex = 0;
	}

	private void drawText(int messageId, int column) {
		font.setPackedColor(0xffffff);
		// A non-zero column draws 3 px in from the right edge and zero draws 3 px from the left.
		// Both sit 17 px above the bottom.
		if (column != 0)
			font.drawText(strings[messageId], 0, strings[messageId].length(), width - 3, height - 17, 2);
		else
			font.drawText(strings[messageId], 0, strings[messageId].length(), 3, height - 17, 0);
	}

	private void drawCenteredText(int messageId) {
		// Drawn at the horizontal centre, 10 px from the top.
		font.drawText(strings[messageId], 0, strings[messageId].length(), width >> 1, 10, 1);
	}

	private synchronized void startEffect(int soundId) {
		soundManager.play(soundId, true);
	}

	private void playEffect(int soundId) {
		soundManager.createPlayer(soundId);
	}

	private synchronized void playSound(int soundId) {
		soundManager.loop(soundId);
	}

	private void stopSound(int soundId) {
		soundManager.stop(soundId);
	}

	private synchronized void clearEffect(int soundId) {
		soundManager.release(soundId);
	}

	final void showHud(int e) {
		releaseData(e);
	}

	private void drawSpeedGauge() {
		int speedIndex = units[0].damageMeter;
		// Each of the three boxes shows one 29866-wide band of the same value. A box is dark green
		// below its band, graded inside it and blinking red above it. Example: 40000 makes the
		// first box blink, puts the second 10134 into its band and leaves the third at 0x8000.
		int midIndex = speedIndex - 29866;
		fillRect(98, 8, 24, 19, heatColor(speedIndex));
		drawQuad(372, 98, 8);
		fillRect(123, 8, 24, 19, heatColor(midIndex));
		drawQuad(316, 123, 8);
		fillRect(148, 8, 24, 19, heatColor(midIndex - 29866));
		drawQuad(276, 148, 8);
	}

	private void drawTachometer() {
		int tachIndex = units[1].damageMeter;
		// Same three-band split as the speed gauge, read from units[1] and drawn in smaller boxes.
		int midIndex = tachIndex - 29866;
		fillRect(117, 48, 12, 11, heatColor(tachIndex));
		drawQuad(304, 117, 48);
		fillRect(130, 48, 12, 11, heatColor(midIndex));
		drawQuad(292, 130, 48);
		fillRect(143, 48, 12, 11, heatColor(midIndex - 29866));
		drawQuad(284, 143, 48);
	}

	private void flushPendingEffects() {
		// Bit 1 unloads the image whose id is held in storyImage; the other bits name fixed images.
		if ((eventFlags & 1) != 0)
			unloadImage(storyImage);
		if ((eventFlags & 2) != 0)
			unloadImage(56);
		if ((eventFlags & 4) != 0)
			unloadImage(52);
		if ((eventFlags & 8) != 0)
			unloadImage(82);
		// Clearing both after the unloads makes each pending request run only once.
		eventFlags = 0;
		storyImage = 0;
	}

    // Interpolates between two angles (65536 per turn) along the shorter way; t is 16.16 fixed point.
    private static int lerpFixed(int from, int to, int t)
    {
        if (from >= to)
        {
            if (from > to)
                while (from - to > 32768)
                    to += 65536;
        }
        else
            while (to - from > 32768)
                to -= 65536;
        return from + ((to - from) * t >> 16);
    }


    /**
     * Same unwrapping as lerpFixed, done in a chain: middle is taken near start, then end near
     * middle. Each segment is then added with its own 16.16 weight. The result is not wrapped into
     * one turn.
     */
    private static int blendFixed(int start, int middle, int end, int endWeight, int middleWeight)
    {
        if (start >= middle)
        {
            if (start > middle)
                while (start - middle > 32768)
                    middle += 65536;
        }
        else
            while (middle - start > 32768)
                middle -= 65536;
        if (middle >= end)
        {
            if (middle > end)
                while (middle - end > 32768)
                    end += 65536;
        }
        else
            while (end - middle > 32768)
                end -= 65536;
        return start
                + ((middle - start) * middleWeight >> 16)
                + ((end - middle) * endWeight >> 16);
    }

    // Approximate fixed-point arctangent of y / x.
    static int fixedAtan2(int y, int x)
    {
        int base = 3 * 2097152;
        if (x >> 16 != 0)
        {
            int absY;
            if (y >= 0)
                absY = y;
            else
                absY = -y;
            int angle;
            int ratio;
            if (x < 0)
            {
                angle = 0;
                if (absY - x >> 16 != 0)
                {
                    // ratio is a 16.16 fraction in -1..1. Shifting right by 8 and multiplying by
                    // 8192 maps 1.0 onto 2097152, an eighth turn.
                    ratio = (x + absY) / (absY - x >> 16);
                    angle = base - 8192 * (ratio >> 8);
                }
            }
            else
            {
                angle = 0;
                if (x + absY >> 16 != 0)
                {
                    ratio = (x - absY) / (x + absY >> 16);
                    base = 2097152;
                    angle = base - 8192 * (ratio >> 8);
                }
            }
            if (y >= 0)
                return angle;
            return -angle;
        }
        if (y >> 16 != 0)
        {
            if (y < 0)
                return -4194304;
            return 4194304;
        }
        return 0;
    }

    /**
     * A step whose size rounds below one still returns plus or minus 1, so a value chasing its
     * target never stalls. A difference within 0.001 returns 0. For example, difference 3 with
     * factor 0.1 gives 1, and difference 50 gives 5.
     */
    private static int scaledDelta(int from, int to, float factor)
    {
        float diff = to - from;
        if (diff < 0.001F
                && diff
                > -0.001F)
            return 0;
        float scaled = diff * factor;
        if (scaled > 1.0F || scaled < -1.0F)
            return (int)scaled;
        if (diff < 0.0F)
            return -1;
        return 1;
    }

    /**
     * Returns end when ch does not occur in start..end-1.
     */
    static int indexOfChar(String text, int start, int end, char ch)
    {
        while (start < end)
            if (text.charAt(start) == ch)
                break;
            else
                start++;
        return start;
    }

    /**
     * The first char at offset is the element count and each following char is one value. So count
     * + 1 chars are read. Chars above 32767 become 32767 - m, so 32768 becomes -1 and 65535
     * becomes -32768.
     */
    public static int[] readIntArray(int offset, String data)
    {
        int pos = offset;
        char count = data.charAt(pos++);
        int[] result = new int[count];
        for (int j = 0; j < count; j++)
        {
            int m = data.charAt(pos++);
            if (m > 32767)
                m = 32767 - m;
            result[j] = m;
        }
        return result;
    }

    final String transformText(String source)
    {
        int i = -1;
        int j = source.length();
        char[] chars = source.toCharArray();
        while (++i < j)
            chars[i] = (char)charToGlyph(chars[i]);
        return new String(chars);
    }

    private void applyPerspective(float fov)
    {
        // Flag 0x2000 uses scale as the aspect ratio instead of aspect. The near and far planes
        // stay at 0.5 and 400.
        if ((stateFlags & 0x2000) != 0)
            camera.setPerspective(fov, scale, 0.5F, 400.0F);
        else
            camera.setPerspective(fov, aspect, 0.5F, 400.0F);
    }

    // Returns the index of the last keyframe whose start time is not after the given time; negative entries are skipped.
    private static int findKeyframe(short[][] frames, int count, int time)
    {
        if (count == 0
                || frames == null
                || frames[0] == null)
            return -1;
        int i = 0;
        int k = 0;
        while (i < count - 1 && time >= frames[i][0])
        {
            for (i = k + 1; frames[i][0] < 0; i++);
            if (time >= frames[i][0])
                k = i;
        }
        return k;
    }

    static Texture2D createTexture(String name, Image image, boolean withAlpha)
    {
        if (name.startsWith("/a_") || name.startsWith("/A_"))
            withAlpha = true;
        Image2D image2D;
        // 100 and 99 are Image2D.RGBA and Image2D.RGB. Names starting "/a_" or "/A_" always get
        // the alpha format.
        if (withAlpha)
            image2D = new Image2D(100, image);
        else
            image2D = new Image2D(99, image);
        Texture2D texture = new Texture2D(image2D);
        // Base-level nearest filtering, repeat wrapping on both axes, and replace blending, using
        // the M3G Texture2D constants.
        texture.setFiltering(208, 210);
        texture.setWrapping(241, 241);
        texture.setBlending(228);
        return texture;
    }

    /**
     * Failures are ignored, for example when the store does not exist.
     */
    private static void clearLanguageStore()
    {
    	try
    	{
    		RecordStore.deleteRecordStore("currentLanguage2");
    	}
    	catch(Exception ex)
    	{
    	}    	
    }

    // Closes a store left open by a failed read or write; null means the open itself failed.
    private static void closeStore(RecordStore store)
    {
    	try
    	{
    		if (store != null)
    		{
    			store.closeRecordStore();
    		}
    	}
    	catch(Exception ex)
    	{
    	}
    }

    /**
     * bindTarget must be matched by endRender's releaseTarget before the graphics is bound again
     * or drawn with normally.
     */
    private void beginRender()
    {
        graphics3D.bindTarget(screenGraphics, true, 0);
        graphics3D.clear(background);
        graphics3D.setCamera(camera, cameraTransform);
    }

    private void endRender()
    {
        graphics3D.releaseTarget();
    }

    private void updateWorld()
    {
    	soundManager.stopAllPlayers();
    }

    private void prepareFrame()
    {
        soundManager.stopAll();
    }

   
    private void setWorldPaused(boolean paused)
    {
    	soundManager.applyVolume();
    }

    final int nextRandom()
    {
        return random.nextInt();
    }

    private void setViewport(int x, int y, int w, int h)
    {
        graphics3D.setViewport(x, y, w, h);
    }

    private void setView(int x, int y, int w, int h)
    {
        this.viewX = x;
        this.viewY = y;
        this.viewWidth = w;
        this.viewHeight = h;
    }

    private int computeCameraYaw()
    {
        return this.cameraYaw
                + this.followDistance;
    }

    private int syncScreenState()
    {
        this.lastRequestTime = this.stateTime;
        return this.lastRequestTime;
    }

    /**
     * Clears bit 2 of stateBits and repaints synchronously before the new state is applied.
     */
    private void enterState(int state)
    {
        this.stateBits &= ~2;
        this.step = 0;
        forceRepaint();
        setGameState(state);
    }

    private void drawLoadingScreen()
    {
        setView(0, 0, this.width, this.height);
        fillRect(0, 0, width, this.height, 5063493);
        fillRect(0, 10, width, 17, 5984079);
        drawSoftKeyBar();
    }

    private void createOffscreen()
    {
        this.backBuffer = Image.createImage(width, this.height);
        this.backBuffer2 = this.backBuffer.getGraphics();
    }

    private void incrementFrames()
    {
        this.introStep += 1;
    }

    private void loadDefaultProgress()
    {
        this.language = -1;
        this.showNotice = true;
    }

    private void loadDefaultSettings()
    {
        this.soundOn = true;
        this.soundLevel = 1;
    }

    // The menus are built before the menu mode opens (at the start and after the name entry); a
    // purchase, car choice or setting made in the menus leaves the player in the menu they are in.
    final void refreshMenu()
    {
        if ((this.stateFlags & 4096) == 0) {
            buildMenus();
        }
        this.carDrifting = false;
    }

    /**
     * horizonVisible is true only while serviceRepaints runs paint synchronously, so only that
     * paint sees it set.
     */
    private void forceRepaint()
    {
        this.horizonVisible = true;
        repaint();
        serviceRepaints();
        this.horizonVisible = false;
        this.horizonReady = true;
    }

    private void clearToast()
    {
        this.deadlineMs = 0;
        this.bannerImage = -1;
        this.focusLocked = false;
        this.message = null;
    }

    /**
     * A locked toast can be replaced only by another locked toast. Each toast lasts 1500 ms from
     * the current elapsed value.
     */
    final void showToast(String text, boolean locked)
    {
        if (!(this.focusLocked) || locked)
        {
            this.focusLocked = locked;
            this.deadlineMs = (this.elapsed + 1500);
            this.bannerImage = -1;
            this.message = text;
        }
    }

    // Two 16-bit values are packed per int, high half first.
    final int readPackedShort(int base, int index)
    {
        if ((++index & 0x1) == 0)
            return this.packedData[(base + (index >> 1))] >> 16 & 0xFFFF;
        return this.packedData[(base + (index >> 1))] & 0xFFFF;
    }

    private static void showMessage(String title, String message)
    {
    	if (started)
    	{
    		if (!(memoryFullShown))
        	{
        		TextBox t = new TextBox("", memoryFullMessage, 1000, TextField.UNEDITABLE);
        		Display.getDisplay(midlet).setCurrent(t);
        		memoryFullShown = true;
            }
    	}		
    	else
    		System.out.println(title.concat(message));
    }
 
    final void drawQuad(int index, int x, int y)
    {
        int x1 = x + (short)((this.packedData[index + 0] & ~0xFFFF) >> 16);
        int y1 = y + (short)((this.packedData[index + 0] & 0xFFFF) >> 0);

        short x2 = (short)((this.packedData[index + 1] & ~0xFFFF) >> 16);
        short y2 = (short)((this.packedData[index + 1] & 0xFFFF) >> 0);

        int x3 = x1 - (short)((this.packedData[index + 2] & 0xFFFF) >> 0);
        int y3 = y1 - (short)((this.packedData[index + 3] & ~0xFFFF) >> 16);
        int spriteIndex = (short)((this.packedData[index + 2] & ~0xFFFF) >> 16) + 0;
        drawSprite((short)((this.packedData[spriteIndex] & ~0xFFFF) >> 16), x3, y3, x1, y1, x2, y2, false);
    }

    private void renderMesh(Mesh[] meshes, Transform transform, int index)
    {
        this.graphics3D.render(meshes[index], transform);
    }

    /**
     * index selects the text set 0..3; dialogCharCount selects the language column 0..4.
     */
    private String getTextFileName(int index)
    {
        String[][] fileNames = { { "text_eng_gamemodes.txt", "text_fre_gamemodes.txt",
        "text_itl_gamemodes.txt", "text_ger_gamemodes.txt",
        "text_spn_gamemodes.txt" }, { "text_eng_controls.txt",
        "text_fre_controls.txt", "text_itl_controls.txt",
        "text_ger_controls.txt", "text_spn_controls.txt" }, { "text_eng_about.txt",
        "text_fre_about.txt", "text_itl_about.txt",
        "text_ger_about.txt", "text_spn_about.txt" }, { "text_eng_credits.txt",
        "text_fre_credits.txt", "text_itl_credits.txt",
        "text_ger_credits.txt", "text_spn_credits.txt" } };		
        return fileNames[index][this.dialogCharCount];
    }

    private void setupMesh(String name) throws IOException
    {
        this.mesh = loadMeshes(name, 5)[0];
        Appearance appearance;
        appearance = this.mesh.getAppearance(0);
        appearance.setCompositingMode(this.depthMode);
        appearance.setPolygonMode(this.frontPolygonMode);
    }

    private boolean loadScene(String name) throws IOException
    {
        loadMeshes(name, 3);
        return true;
    }

    private int peekScriptWord()
    {
        int i = nextScriptWord();
        this.scriptPos -= 1;
        return i;
    }

    /**
     * The size is read back from the canvas rather than from the arguments.
     */
    protected final void sizeChanged(int w, int h)
    {
        this.width = this.getWidth();
        this.height = this.getHeight();
    }


    private synchronized void handlePointer(int channel, int volume)
    {
    	soundManager.setPlayerVolume(channel, volume);
    }
    
    /**
     * 16384 is a quarter of the 65536 turn used by sinFixed.
     */
    final int cosFixed(int angle)
    {
        return sinFixed(angle + 16384);
    }

    final int sinShort(int angle)
    {
        return this.indexBuffer[angle & 0xFF];
    }

    /**
     * 64 is a quarter of the 256-entry table.
     */
    final int cosShort(int angle)
    {
        return this.indexBuffer[(angle + 64 & 0xFF)];
    }

    // Table lookup with linear interpolation between neighbouring entries.
    final int sinFixed(int angle)
    {
        int i = this.indexBuffer[(0xFF & angle >> 8)];
        int j = this.indexBuffer[(0xFF & 1 + (angle >> 8))];
        int k = i + ((j - i) * (angle
                - (angle & 0xFFFFFF00))
                >> 8);
        return k;
    }

    /**
     * The value is negated and then used unmasked. It must therefore be zero or negative, and
     * (-value >> 8) + 1 must stay inside colorBuffer.
     */
    final int negLookup(int value)
    {
        value = -value;

        int i = this.colorBuffer[(value >> 8)];
        int j = this.colorBuffer[(1 + (value >> 8))];
        int k = i + ((j - i) * (value
                - (value & 0xFFFFFF00))
                >> 8);
        return k;
    }

    final int negLookupShort(int value)
    {
        value = -value;

        return this.colorBuffer[(value)];
    }

    private void drawTitleScreen()
    {
        setView(0, 0, width, this.height);
        setView(0, 0, width, this.height);
        fillRect(0, 0, this.width, this.height, 6646889);

        drawSoftKeyBar();
    }

    /**
     * Fills the bottom 16 rows: two one-pixel lines, a 3-row band, and 11 rows below it.
     */
    private void drawSoftKeyBar()
    {
        int i = this.height - 16;
        fillRect(0, i, this.width, 1, 0);
        i++;
        fillRect(0, i, this.width, 1, 16777215);
        i++;
        fillRect(0, i, this.width, 3, 6646889);
        fillRect(0, i + 3, this.width, this.height
                - (i + 3), 5592405);
    }

    private void drawPanel(int y)
    {
        fillRect(0, y, width, 18, 0);
        y += 2;
        fillRect(0, y, width, 14, 16777215);
        fillRect(0, y + 1, width, 12, 6646889);
    }

    private void drawBorderFrame(int y)
    {
        fillRect(0, y, width, this.height
                - y, 5918286);
        fillRect(0, y, width, 1, 5918286);
        fillRect(0, y + 1, width, 1, 0xFFFFFF);
        y += 2;
        fillRect(0, y, width, 2, 6708830);
        y += 2;
        fillRect(0, y, width, 74, 6708830);
        y += 74;
        fillRect(0, y, width, 1, 0xFFFFFF);
        fillRect(8, y + 1, width, 9, 4340282);
    }

    /**
     * Four single rows, then 30 alternating pairs filling 60 rows, then a 1-row line and a 13-row
     * band: 78 rows in all.
     */
    private void drawStripes(int y)
    {
        fillRect(0, y, width, 1, 3945508);
        y++;
        fillRect(0, y, width, 1, 4469804);
        y++;
        fillRect(0, y, width, 1, 3945508);
        y++;
        fillRect(0, y, width, 1, 4469804);
        y++;
        int i = y;
        for (int j = y + 1; j < y + 30 * 2; j += 2)
        {
            fillRect(0, i, width, 1, 4471852);
            fillRect(0, j, width, 1, 4996148);
            i += 2;
        }
        y += 60;
        fillRect(0, y, width, 1, 9735288);
        fillRect(0, y + 1, width, 13, 3945516);
    }

    // Each point takes five shorts: x, y, z, a cached lane value and a spare slot.
    private void initParticles(short[] points, int count, int source)
    {
        for (int i = 0; i < count; i++)
        {
            points[(i * 5 + 0)] = readShort(source);
            points[(i * 5 + 1)] = (short)-readShort(source);

            points[(i * 5 + 2)] = readShort(source);
            points[(i * 5 + 3)] = -1;
            points[(i * 5 + 4)] = 0;
        }
    }

    /**
     * Only unit 0 also moves the three AI cars and the enemies. Enemies move only while ageTicks
     * is below 2000. Both arrays must hold at least three entries.
     */
    private void setOffsetFrom(int unitIndex, short[] points, int pointIndex)
    {
        int i = 0;
        if (unitIndex == 0)
            i = 1;
        this.cameraFocusX = (points[(pointIndex * 5 + 0)] << 4);
        this.cameraFocusY = (points[(pointIndex * 5 + 1)] << 4);
        if (i != 0)
        {
            int j = -1;
            while (++j < 3)
                if (!(this.aiCars[j].paused))
                    this.aiCars[j].snapToTrackPoint(unitIndex);
            j = -1;
            while (++j < 3)
                if ((!(this.enemies[j].paused))
                        && (this.enemies[j].ageTicks < 2000))
                    this.enemies[j].snapToTrackPoint(unitIndex);
        }
        this.units[unitIndex].snapToTrackPoint(unitIndex);
    }

    /**
     * Point coordinates are shifted left by 12 before collision. Each point's resulting laneStep
     * is cached in slot 3.
     */
    private void transformPoints(short[] points, int count)
    {
        int i = -1;
        int j = -1;
        int k = 0;
        this.cameraLevel.clearMotion();
        while (k < count)
        {
            if ((j != this.cameraLevel.lateralOffset)
                    || (i != this.cameraLevel.frontGap))
                this.cameraLevel.clearMotion();
            j = points[(k * 5 + 0)] << 12;
            i = -points[(k * 5 + 1)] << 12;
            this.collisionMap.resolveCollision(j, i, this.cameraLevel);

            points[(k * 5 + 3)] = this.cameraLevel.laneStep;
            k++;
        }
    }

    // Draws the number right to left, padding with zeros up to minDigits.
    private void drawDigits(int[] digitQuads, int number, int x, int y, int minDigits, int spacing)
    {
        for (int i = number; i > 0; i /= 10)
        {
            drawQuad(digitQuads[(i % 10)], x, y);
            x -= spacing;
            minDigits--;
        }
        while (minDigits > 0)
        {
            minDigits--;
            drawQuad(digitQuads[0], x, y);
            x -= spacing;
        }
    }

    /**
     * Text that fits between left and right is returned unchanged. Otherwise characters are
     * dropped from the end until the text plus "..." fits.
     */
    private String ellipsize(String text, int left, int right)
    {
        int i = text.length();
        int j = font.textWidth(text, 0, i);
        int k = font.textWidth("...", 0, 3);
        new String(text);
        if (j <= right
                - left)
            return text;
        while (j + k
                > right
                - left)
        {
            text = text.substring(0, i - 1);
            i = text.length();
            j = font.textWidth(text, 0, i);
        }
        String result = new StringBuffer().append(text).append("...").toString();
        return result;
    }


    public static void assertWithMessage(int value, String source, int line, String message)
    {
        if(!(value != 0))
        {
        	  showMessage("Assert", source + " Line=" + line + " Error: " + message);
        }
    }

    public static void assertTrue(boolean condition, String source, int line)
    {
        if(!condition)
        {
        	showMessage("Assert", source + " Line=" + line);
        }
    }

    public static void assertNonZero(int n, String source, int line)
    {
        if(n==0)
        {
          	  showMessage("Assert", source + " Line=" + line);
        }
    }

    // Formats milliseconds as mm:ss.hh into textBuffer.
    private void formatTime(int millis)
    {
        if (millis < 0)
            millis = 0;
        int i = millis / 10 % 100;
        int j = millis / 1000 % 60;
        int k = millis / 60000;

        this.textBuffer = "";
        if (k < 10)
            this.textBuffer = new StringBuffer().append(this.textBuffer).append(0).toString();
        this.textBuffer = new StringBuffer().append(this.textBuffer).append(k).toString();
        this.textBuffer = new StringBuffer().append(this.textBuffer).append(":").toString();
        if (j < 10)
            this.textBuffer = new StringBuffer().append(this.textBuffer).append(0).toString();
        this.textBuffer = new StringBuffer().append(this.textBuffer).append(j).toString();
        this.textBuffer = new StringBuffer().append(this.textBuffer).append(".").toString();
        if (i < 10)
            this.textBuffer = new StringBuffer().append(this.textBuffer).append(0).toString();
        this.textBuffer = new StringBuffer().append(this.textBuffer).append(i).toString();
    }

    /**
     * Nothing changes when onlineStopped is set. On success leaderboardNames must hold at least 10 slots;
     * null slots are skipped.
     */
    final void onLeaderboardLoaded(boolean success)
    {
        if (!(onlineStopped))
        {
            if (success)
            {
                for (int i = 0; i < 10; i++)
                    if (this.leaderboardNames[i] != null)
                        this.leaderboardNames[i] = transformText(this.leaderboardNames[i]);
                this.dataReady = true;
                this.stateTime = 0;
            }
            else
            {
                this.failed = true;
                this.leaderboardCount = 0;
                this.dataReady = false;
            }
        }
    }
     
    private boolean beginLevel(boolean unused)
    {
        syncScreenState();
        if (!(onlineStopped))
        {
            this.dataReady = false;
            this.failed = false;
            if (this.deployedOnArcade)
            {
                this.pendingRequest = 3;
                this.leaderboardSize = 5;
                startThread();
                return true;
            }
            this.dataReady = false;
            this.failed = true;
        }
        return false;
    }

    private void goToMenu()
    {
        syncScreenState();
        if (!(onlineStopped))
        {
            this.scoreToSubmit = 0;
            this.pendingRequest = 5;
            this.dataReady = false;
            this.failed = false;
            startThread();
        }
    }

    private boolean goBack()
    {
        syncScreenState();
        if (!(onlineStopped))
        {
            this.failed = false;
            this.dataReady = false;
            this.pendingRequest = 4;
            startThread();
            return true;
        }
        return false;
    }

    /**
     * fireLocked makes every later call return false until something clears it.
     */
    private boolean tryLaunch(int selection)
    {
        syncScreenState();
        if ((!(onlineStopped))
                && (!(this.fireLocked)))
        {
            this.fireLocked = true;
            this.failed = false;
            this.dataReady = false;
            this.scoreToSubmit = selection;
            this.pendingRequest = 2;
            startThread();
            return true;
        }
        return false;
    }

    private boolean tryContinue(int selection)
    {
        syncScreenState();
        if (!(onlineStopped))
        {
            this.dataReady = false;
            this.failed = false;
            if (this.deployedOnGamePortal)
            {
                this.scoreToSubmit = selection;
                this.pendingRequest = 1;
                startThread();
                return true;
            }
        }
        return false;
    }

    /**
     * pendingRequest, set just before by each caller, tells the new thread which job to run. Nothing
     * starts once onlineStopped is set.
     */
    private void startThread()
    {
        if (!(onlineStopped))
            try
        {
            new Thread(midlet).start();
        }
        catch (Exception localException)
        {
            localException.printStackTrace();
        }
    }

    /**
     * The stored byte selects a column in getTextFileName, so only 0..4 are accepted. Anything
     * else, no record, or any failure falls back to column 0. A failure also deletes the store.
     */
    private boolean loadLanguage()
    {
       	try
    	{
    		RecordStore recordStore = RecordStore.openRecordStore("currentLanguage2", false);
    		
    		if (recordStore.getNumRecords() == 1)
            {
                byte[] bytes = recordStore.getRecord(1);
                dialogCharCount = bytes[0];
                recordStore.closeRecordStore();
                
                if (dialogCharCount <= -1 || dialogCharCount >= 5)
                {
                    this.dialogCharCount = 0;//English
                    return false;
                }
            }
            else
            {
                this.dialogCharCount = 0;//English
                return false;
            }	
    		 
    		loadLanguage(dialogCharCount);
    		return true;
       	}
    	catch(Exception ex)
    	{
    		clearLanguageStore();
    		this.dialogCharCount = 0;//English
            return false;
    	}	
    }

    private void saveLanguage()
    {
    	try
    	{
    		RecordStore recordStore = RecordStore.openRecordStore("currentLanguage2", true);
    		byte[] bytes = new byte[1];
    		bytes[0] = (byte)dialogCharCount;
    		
    		// Any record count other than one rebuilds the store. The single record added to a
    		// fresh store gets id 1, which is the id loadLanguage reads.
    		if (recordStore.getNumRecords() != 1)
    		{
    			recordStore.closeRecordStore();
    			RecordStore.deleteRecordStore("currentLanguage2");
    			recordStore = RecordStore.openRecordStore("currentLanguage2", true);
    			recordStore.addRecord(bytes, 0, bytes.length);
    		}
    		else
    		{
    			bytes = recordStore.getRecord(1);
    			bytes[0] = (byte)dialogCharCount;
    			recordStore.setRecord(1, bytes, 0, 1);		
    		}
    		
    		recordStore.closeRecordStore();
    	}
    	catch(RecordStoreFullException ex)
    	{
    		outOfMemory = true;
    	}
    	catch(Exception ex)
    	{
    		clearLanguageStore();
    	}
    }

    /**
     * Stores the chosen column in "currentLanguage2", which loadLanguage() reads on the next start
     * to skip the language screen. The text itself is loaded by reloadTexts.
     */
    private void selectLanguage(int languageIndex)
    {
    	this.dialogCharCount = languageIndex;
    	saveLanguage();
    }

    private void reloadTexts()
    {
    	loadLanguage(this.dialogCharCount);
    }
	
	private void drawUpArrow(int x, int y)
	{
		// The clip is reset to the full screen because drawSprite may have left it narrowed.
		screenGraphics.setClip(0, 0, width, height);
		screenGraphics.setColor(0xFFAE40);
		screenGraphics.drawLine(x - 2, y, x + 2, y);
		screenGraphics.drawLine(x - 2, y, x, y - 3);
		screenGraphics.drawLine(x + 2, y, x, y - 3);
		screenGraphics.drawLine(x, y - 1, x, y - 2);
	}
	
	//-----------------------------------------------------------------------//
	
	private void drawDownArrow(int x, int y)
	{
		screenGraphics.setClip(0, 0, width, height);
		screenGraphics.setColor(0xFFAE40);
		screenGraphics.drawLine(x - 2, y, x + 2, y);
		screenGraphics.drawLine(x - 2, y, x, y + 3);
		screenGraphics.drawLine(x + 2, y, x, y + 3);
		screenGraphics.drawLine(x, y + 1, x, y + 2);
	}
	
	//-----------------------------------------------------------------------//
	
	private void drawRightArrow(int x, int y)
	{
		screenGraphics.setClip(0, 0, width, height);
		screenGraphics.setColor(0xFFAE40);
		screenGraphics.drawLine(x, y, x, y);
		screenGraphics.drawLine(x, y + 1, x + 1, y + 1);
		screenGraphics.drawLine(x, y + 2, x + 2, y + 2);
		screenGraphics.drawLine(x, y + 3, x + 1, y + 3);
		screenGraphics.drawLine(x, y + 4, x, y + 4);
	}
	
	//-----------------------------------------------------------------------//
	
	private void drawLeftArrow(int x, int y)
	{
		screenGraphics.setClip(0, 0, width, height);
		screenGraphics.setColor(0xFFAE40);
		screenGraphics.drawLine(x + 2, y, x + 2, y);
		screenGraphics.drawLine(x + 1, y + 1, x + 2, y + 1);
		screenGraphics.drawLine(x, y + 2, x + 2, y + 2);
		screenGraphics.drawLine(x + 1, y + 3, x + 2, y + 3);
		screenGraphics.drawLine(x + 2, y + 4, x + 2, y + 4);
	}
	
	//-----------------------------------------------------------------------//
	
	private void drawCompassNeedle()
	{
		// Negative distances are clamped so the needle rests at its start angle. The needle is
		// drawn from the fixed dial centre at (19, 18).
		int headingDegrees = units[0].lastSpeed * 3;
		if (headingDegrees < 0)
		{
			headingDegrees = 0;
		}
		int angleOffsetRad = headingDegrees - 21000;
		int tipX = 19 + (sinFixed(angleOffsetRad) >> 10);
		int tipY = 18 + (-cosFixed(angleOffsetRad) >> 10);
		screenGraphics.setClip(0, 0, width, height);
		screenGraphics.setColor(0xFFF99D);
		screenGraphics.drawLine(19, 18, tipX, tipY);
	}
	
	//-----------------------------------------------------------------------//
	
	private void wrapHighwayLap()
	{
		int idx = 0;
		// Walks units 0..behaviorMode and acts on the first one either at or past highwayEndWaypoint,
		// or below highwayStartWaypoint with laps left. Only unit 0 reaching the threshold counts an attempt.
		while (idx < player.behaviorMode + 1)
		{
			if (units[idx].waypoint >= highwayEndWaypoint)
			{
				if (idx == 0)
				{
					attemptCount++;
				}
				setOffsetFrom(idx, units[0].indices, highwayStartWaypoint);
				break;
			}
			else
			{
				if (units[idx].waypoint < highwayStartWaypoint)
				{
					if (units[idx].lapsDone > 0)
					{
						setOffsetFrom(idx, units[0].indices, highwayEndWaypoint);
						break;
					}
				}
				idx++;
			}
		}
	}
	
	//-----------------------------------------------------------------------//
	
	private int nextScriptWord()
	{
		if (scriptKind == 3)
		{
			int series;
			if ((player.delayMs != -2) && (!player.culled))
			{
				series = (player.active2 ? 1 : config.pendingEvent);
			}
			else
			{
				switch (config.angle2)
				{
					case 0:
						series = 1;
						break;
					case 1:
						series = 1;
						break;
					case 2:
						series = 1;
						break;
					case 3:
						series = 6;
						break;
					default:
						series = 0;
						break;
				}
				// Culled units always use series 0, whatever angle2 selects.
				if (player.culled)
				{
					series = 0;
				}
			}
			// scriptPos is post-incremented, so callers must stop or reset it through
			// selectScript before it passes the row length.
			return lostRaceScripts[series][scriptPos++];
		}
		if (player.culled)
		{
			return tutorialScript[scriptPos++];
		}
		switch (scriptKind)
		{
			case 5:
				return chapterRaceScripts[config.angle2][scriptPos++];
			case 4:
				return mainMenuRaceScripts[activeUnit.boostCharge][scriptPos++];
			case 2:
				return chapterSoloRaceScripts[config.angle2][scriptPos++];
		}
		return storyScripts[config.angle2][player.delayMs][scriptPos++];
	}
	
	//-----------------------------------------------------------------------//
	
	private void selectScript()
	{
		// The order is: finished and not dead gives 3, otherwise not alive gives 4, delayMs -1
		// gives 5, delayMs -2 and not culled gives 2, and everything else gives 1.
		scriptKind =
				(!player.finished || player.dead) ? (!player.alive ?
						(player.delayMs != -1 ? ((player.delayMs == -2 && !player.culled) ? 2 : 1) : 5) : 4)
						: 3;
		// Restarts the script, since nextScriptWord advances scriptPos on every call.
		scriptPos = 0;
		if (scriptKind != 3)
		{
			lastScriptCommand = 0;
		}
	}
	
	//-----------------------------------------------------------------------//
	
	private void release3D()
	{
		// Nulling the transforms forces renderMesh to rebuild them. meshes must be reloaded before
		// the next render call.
		if (meshes != null)
		{
			for (int t = 0; t < meshes.length; t++)
			{
				meshes[t] = null;
			}
			meshes = null;
		}
		if (transforms != null)
		{
			for (int t = 0; t < transforms.length; t++)
			{
				transforms[t] = null;
			}
			transforms = null;
		}
		frontPolygonMode = null;
		backPolygonMode = null;
		depthMode = null;
		alphaCompositing = null;
		blendOpaque = null;
		blendXor = null;
		blendMode = null;
		additiveCompositing = null;
		shadeMode = null;
		angles = null;
		transform = null;
		viewProjection = null;
		roadTransform = null;
		carPosition = null;
		background = null;
		minimapBackground = null;
		camera = null;
	}
	
	//-----------------------------------------------------------------------//
	
	final void applyEnvironmentPreset()
	{
		if (cameraLocked)
		{
			int effectCode = envPreset;
			if (alarmLevel > 0)
			{
				effectCode = 3;
			}
			if (checkpointIndex != 0)
			{
				effectCode = 11;
			}
			// Priority is checkpointIndex over alarmLevel over envPreset. An unlisted code keeps
			// the previous values, but presetFollowDistance still gains 250 on every call.
			switch (effectCode)
			{
				case 0:
					presetFollowDistance = -200;
					followDistanceBias = -350;
					cameraPitch = -699050;
					cameraYawOffset = 0;
					break;
				case 1:
					presetFollowDistance = -50;
					followDistanceBias = 20;
					cameraPitch = -372827;
					cameraYawOffset = 0;
					break;
				case 2:
					presetFollowDistance = 0;
					followDistanceBias = 300;
					cameraPitch = 0;
					cameraYawOffset = 0;
					break;
				case 3:
					presetFollowDistance = 0;
					followDistanceBias = 0;
					cameraPitch = 0;
					cameraYawOffset = -2097152;
					break;
				case 4:
					presetFollowDistance = 0;
					followDistanceBias = 0;
					cameraPitch = 0;
					cameraYawOffset = 2097152;
					break;
				case 10:
					presetFollowDistance = -15000;
					followDistanceBias = 400;
					cameraPitch = 0;
					cameraYawOffset = 1631118;
					break;
				case 11:
					presetFollowDistance = 0;
					followDistanceBias = -350;
					cameraPitch = 0;
					cameraYawOffset = (checkpointIndex == 1 ? -1165084 : 1165084);
					break;
				default:
					break;
			}
			if (effectCode != 2)
			{
				presetFollowDistance += 250;
			}
			followDistance = presetFollowDistance;
			cameraPreset = effectCode;
		}
	}
	
	//-----------------------------------------------------------------------//
	
	private void markVisibleMeshes()
	{
		for (int i = 0; i < meshCount; i++)
		{
			meshDrawn[i] = false;
		}
		
		// dataArray holds a (start, count) pair for each nearby point chosen by
		// findNearestPoints. A face is used only when its frameShorts bits overlap the carSelected
		// sector mask.
		int idx = dataArray[colorSelected * 2 + 0];
		int idxEnd = idx + dataArray[colorSelected * 2 + 1];
		for (; idx < idxEnd; idx++)
		{
			if ((frameShorts[idx] & carSelected) != 0)
			{
				meshDrawn[faceData[idx]] = true;
				renderMesh(faceData[idx]);
			}
		}
		
		// meshDrawn makes a mesh listed under several of the three points render only once across
		// these lists.
		idx = dataArray[hits * 2 + 0];
		idxEnd = idx + dataArray[hits * 2 + 1];
		for (; idx < idxEnd; idx++)
		{
			if ((frameShorts[idx] & carSelected) != 0
					&& !meshDrawn[faceData[idx]])
			{
				meshDrawn[faceData[idx]] = true;
				renderMesh(faceData[idx]);
			}
		}
		
		idx = dataArray[rounds * 2 + 0];
		idxEnd = idx + dataArray[rounds * 2 + 1];
		for (; idx < idxEnd; idx++)
		{
			if ((frameShorts[idx] & carSelected) != 0
					&& !meshDrawn[faceData[idx]])
			{
				meshDrawn[faceData[idx]] = true;
				renderMesh(faceData[idx]);
			}
		}
	}
	
	//-----------------------------------------------------------------------//
	
	private void renderNearbyProps()
	{
		int spawnX = units[0].posX;
		int spawnY = units[0].posY;
		int spawnZ = units[0].altitude;
		for (int p = 0; p < edgeCount; p++)
		{
			if (player.alpha == indexPairs[p * 2 + 0])
			{
				int meshIndex = indexPairs[p * 2 + 1];
				// Compares the unit's altitude with slot 1 because each meshPositions entry is x,
				// height, z, rotation. The Manhattan distance must be under 40000 for the mesh to
				// render.
				int sum = Math.abs(spawnX - meshPositions[meshIndex * 4 + 0]);
				sum += Math.abs(spawnZ - meshPositions[meshIndex * 4 + 1]);
				sum += Math.abs(spawnY - meshPositions[meshIndex * 4 + 2]);
				if (sum < 40000)
				{
					renderMesh(meshIndex);
				}
			}
		}
	}
	
	//-----------------------------------------------------------------------//
	
	private void drawHealthBars()
	{
		int barX = width - 19;
		drawQuad(420, barX, 50);
		int lapLength = highwayEndWaypoint - highwayStartWaypoint;
		int capacity = lapLength * player.pitch;
		int mode = player.blend;
		int stage = player.dataOffset;
		if (mode != 6 && stage != 7)
		{
			int total = units[0].waypoint + lapLength * units[0].lapsDone;
			if (total > capacity)
			{
				total = capacity;
			}
			// Scales the fill ratio in 16.16 fixed point onto 140 pixels, e.g. half capacity gives
			// (32768 * 140) >> 16 = 70, so y = 119. capacity must be positive, and total << 16
			// fits an int only while total stays below 32768.
			int y = 190 - (((total << 16) / capacity * 140) >> 16) - 1;
			fillRect(barX + 3, y, 5, 3, 0x40FF40);
		}
		else
		{
			int unit = player.behaviorMode;
			// Counts down so unit 0, drawn in blue, ends up on top of the others.
			while (unit >= 0)
			{
				int total = units[unit].waypoint + lapLength * units[unit].lapsDone;
				if (total > capacity)
				{
					total = capacity;
				}
				int y = 190 - (((total << 16) / capacity * 140) >> 16) - 1;
				if (unit == 0)
				{
					fillRect(barX + 3, y, 5, 3, 0x4040FF);
				}
				else
				{
					fillRect(barX + 3, y, 5, 3, 0xFF4040);
				}
				unit--;
			}
		}
	}
	
	//-----------------------------------------------------------------------//
	
	private void drawTimer()
	{
		int ms = player.boostCharge;
		int ds = (ms / 10) % 100;
		int seconds = (ms / 1000) % 60;
		int minutes = ms / 60000;
		// 59999999 displays as all zeros. Otherwise 83450 ms shows 01:23:45, the last field being
		// hundredths.
		if (ms == 59999999)
		{
			ds = seconds = minutes = 0;
		}
		int leftX = width - 84 - 3;
		drawQuad(timerLabels[language], leftX, 50);
		drawDigits(digitImages, minutes, leftX + 37, 63, 2, 8);
		drawDigits(digitImages, seconds, leftX + 57, 63, 2, 8);
		drawDigits(digitImages, ds, leftX + 77, 63, 2, 8);
	}
	
	//-----------------------------------------------------------------------//
	
	private void drawRemainingTime(boolean timed)
	{
		// For the first 5000 ms the full aiState is shown. After that it counts down by the time
		// past 5000.
		int remaining = (timed ?
				(elapsed <= 5000 ? player.aiState : player.aiState - (elapsed - 5000))
				: (elapsed - 5000));
		int ds = (remaining / 10) % 100;
		int seconds = (remaining / 1000) % 60;
		int minutes = (remaining / 60000);
		drawQuad(272, 42, 52);
		drawDigits(digitImages, minutes, 50 - 16, 50, 2, 8);
		drawDigits(digitImages, seconds, 50 + 4, 50, 2, 8);
		drawDigits(digitImages, ds, 50 + 24, 50, 2, 8);
	}
	
	//-----------------------------------------------------------------------//
	
	private void drawElapsedTime()
	{
		int elapsedMs = lapTimer;
		int lap = units[0].lapsDone;
		// Drawn only while the lap index is within [0, pitch).
		if (lap >= 0 && lap < player.pitch)
		{
			int ds = (elapsedMs / 10) % 100;
			int s = (elapsedMs / 1000) % 60;
			int m = (elapsedMs / 60000);
			drawQuad(272, 42, 52);
			drawDigits(digitImages, m, 50 - 16, 50, 2, 8);
			drawDigits(digitImages, s, 50 + 4, 50, 2, 8);
			drawDigits(digitImages, ds, 50 + 24, 50, 2, 8);
		}
	}
	
	//-----------------------------------------------------------------------//
	
	private void renderMesh(int meshIndex)
	{
		short meshId = boneData[meshIndex];
		if (transforms == null)
		{
			transforms = new Transform[meshCount];
		}
		// Each transform is built once and cached, so a later change to laneVisible does not reach
		// meshes already drawn. release3D drops the cache. Positions are 1/256 units, and
		// 2.1457672E-5 is 360/2^24, so 2^24 rotation units make one full turn in degrees.
		if (transforms[meshIndex] == null)
		{
			float x = ((float) meshPositions[meshIndex * 4 + 0]) * 0.00390625f;
			float y = ((float) meshPositions[meshIndex * 4 + 1]) * 0.00390625f;
			float z = ((float) meshPositions[meshIndex * 4 + 2]) * 0.00390625f;
			float angle = ((float) meshPositions[meshIndex * 4 + 3]) * 2.1457672E-5f;
			transforms[meshIndex] = new Transform();
			transforms[meshIndex].setIdentity();
			transforms[meshIndex].postTranslate(x, y, z);
			transforms[meshIndex].postRotate(angle, 0.0f, 1.0f, 0.0f);
			if (!laneVisible)
			{
				transforms[meshIndex].postScale(0.125f, 0.125f, 0.125f);
			}
		}
		graphics3D.render(meshes[meshId], transforms[meshIndex]);
	}
	
	//-----------------------------------------------------------------------//
	
	private void renderVisibleMeshes()
	{
		for (int i = 0; i < meshCount; i++)
		{
			short meshId = boneData[i];
			int ox = meshPositions[i * 4 + 0];
			int oy = meshPositions[i * 4 + 1];
			int oz = meshPositions[i * 4 + 2];
			int rot = meshPositions[i * 4 + 3];
			// Unlike renderMesh, the x offset shifts with lapsDone, so this reuses one transform
			// each frame instead of caching. State 7 skips the facing test.
			int x = ox + parallaxFactor * units[0].lapsDone;
			// only meshes close to and in front of the camera
			if (Math.abs(x - cameraFocusX) < 50000
					&& (-sinFixed(cameraYaw >> 8) * (x - (cameraFocusX + 15000)) > 0
					|| state == 7))
			{
				meshTransform.setIdentity();
				meshTransform.postTranslate(x * 0.00390625f, oy * 0.00390625f, oz * 0.00390625f);
				meshTransform.postRotate(rot * 2.1457672E-5f, 0.0f, 1.0f, 0.0f);
				if (!laneVisible)
				{
					meshTransform.postScale(0.125f, 0.125f, 0.125f);
				}
				graphics3D.render(meshes[meshId], meshTransform);
			}
		}
	}
	
	//-----------------------------------------------------------------------//
	
	private void findNearestPoints()
	{
		if (polygonCoords != null)
		{
			int pos = 0;
			// squared distances and indices of the three nearest points
			int l1 = 500000000;
			int l2 = 500000000;
			int l3 = 500000000;
			int side1 = 0;
			int side2 = 0;
			int side3 = 0;
			int sx = (cameraFocusX >> 8);
			int sy = (cameraFocusY >> 8);
			int sz = (cameraFocusAltitude >> 8);
			// Keeps the three smallest squared distances in ascending order by shifting slots
			// down. With fewer than three points, or none closer than the start value, the
			// remaining indices stay 0. Positions are shifted right by 8 to match the scale of
			// polygonCoords.
			while (pos < polygonCount)
			{
				int tmp = (polygonCoords[pos * 3 + 0] - sx) * (polygonCoords[pos * 3 + 0] - sx);
				tmp += (polygonCoords[pos * 3 + 1] - sy) * (polygonCoords[pos * 3 + 1] - sy);
				tmp += (polygonCoords[pos * 3 + 2] - sz) * (polygonCoords[pos * 3 + 2] - sz);
				if (tmp < l1)
				{
					side3 = side2;
					l3 = l2;
					side2 = side1;
					l2 = l1;
					side1 = pos;
					l1 = tmp;
				}
				else if (tmp < l2)
				{
					side3 = side2;
					l3 = l2;
					side2 = pos;
					l2 = tmp;
				}
				else if (tmp < l3)
				{
					side3 = pos;
					l3 = tmp;
				}
				pos++;
			}
			colorSelected = side1;
			hits = side2;
			rounds = side3;
			// Sets one bit per 16-wide sector of computeCameraYaw() >> 16, sampled at offsets 0, ±11
			// and ±22. For 40 the sectors are 2, 1, 3, 1 and 3, giving mask 0xE. The & 0xF wraps
			// negative or large values into 0..15.
			carSelected = 1 << ((computeCameraYaw() >> 16) >> 4 & 0xF)
					| 1 << (((computeCameraYaw() >> 16) - 11) >> 4 & 0xF)
					| 1 << (((computeCameraYaw() >> 16) + 11) >> 4 & 0xF)
					| 1 << (((computeCameraYaw() >> 16) - 22) >> 4 & 0xF)
					| 1 << (((computeCameraYaw() >> 16) + 22) >> 4 & 0xF);
		}
	}
	
	//-----------------------------------------------------------------------//
	
	// Clips the segment from the player unit to (x, y) against the four edges of the unit's box.
	private boolean intersectSegment(int x, int y, float[] out)
	{
		int px = units[0].posX;
		int py = units[0].posY;
		int sinA = sinFixed(units[0].heading2 >> 8) * 37000 >> 14;
		int cosA = cosFixed(units[0].heading2 >> 8) * 37000 >> 14;
		int tmp = units[0].heading2 + 4194304;
		int sinB = -sinFixed(tmp >> 8) * 37000 >> 14;
		int cosB = -cosFixed(tmp >> 8) * 37000 >> 14;
		float y0 = cosB + cosA + py;
		float x0 = sinB + sinA + px;
		float fx = x;
		float fy = y;
		float fpx = px;
		float fpy = py;
		for (int k = 0; k < 4; k++)
		{
			float x1;
			float y1;
			switch (k)
			{
				case 0:
					x1 = sinB - sinA + px;
					y1 = cosB - cosA + py;
					break;
				case 1:
					x1 = -sinB - sinA + px;
					y1 = -cosB - cosA + py;
					break;
				case 2:
					x1 = -sinB + sinA + px;
					y1 = -cosB + cosA + py;
					break;
				default:
					x1 = sinB + sinA + px;
					y1 = cosB + cosA + py;
					break;
			}
			// A zero determinant means the two segments are parallel and counts as no hit. q is
			// the position along the player-to-(x, y) segment and qq the position along the edge;
			// both must lie in [0, 1].
			float qqq = (y0 - y1) * (fx - fpx) - (x0 - x1) * (fy - fpy);
			float qq, q;
			boolean result;
			if (qqq != 0.0f)
			{
				qqq = 1.0f / qqq;
				qq = ((fx - fpx) * (fpy - y1) - (fy - fpy) * (fpx - x1)) * qqq;
				q = ((x0 - x1) * (fpy - y1) - (y0 - y1) * (fpx - x1)) * qqq;
				if (q >= 0.0f && q <= 1.0f && qq >= 0.0f && qq <= 1.0f)
				{
					result = true;
					out[0] = fpx + q * (fx - fpx);
					out[1] = fpy + q * (fy - fpy);
				}
				else
				{
					result = false;
				}
			}
			else
			{
				result = false;
			}
			if (result)
			{
				return true;
			}
			x0 = x1;
			y0 = y1;
		}
		out[0] = x;
		out[1] = y;
		return false;
	}
	
	//-----------------------------------------------------------------------//
	
	final void drawSprite(int image, int x, int y, int clipX, int clipY, int clipW, int clipH,
	                      boolean useMask)
	{
		// Narrows the requested clip to the view rectangle. If nothing remains, it returns before
		// touching the screen clip.
		if (clipX < viewX)
		{
			clipW -= viewX - clipX;
			clipX = viewX;
		}
		if (clipX + clipW > viewX + viewWidth)
		{
			clipW = viewX + viewWidth - clipX;
		}
		
		if (clipY < viewY)
		{
			clipH -= viewY - clipY;
			clipY = viewY;
		}
		if (clipY + clipH > viewY + viewHeight)
		{
			clipH = viewY + viewHeight - clipY;
		}
		
		if (clipW <= 0 || clipH <= 0)
		{
			return;
		}
		
		screenGraphics.setClip(clipX, clipY, clipW, clipH);
		// The base image must be loaded even when the mask variant is drawn.
		if (images[image] != null && (!useMask || flippedImages[image] != null))
		{
			if (useMask)
			{
				assertTrue(flippedImages[image] != null,
						"d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\asset_java.hpp", 1613);
				screenGraphics.drawImage(flippedImages[image], x, y, Graphics.LEFT | Graphics.TOP);
			}
			else
			{
				screenGraphics.drawImage(images[image], x, y, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	/**
	 * Packs five ints big-endian into 20 bytes, four bytes each, so data[1] lands in bytes 4 to 7.
	 * Record 1 is overwritten once the store has any record, and any record-store failure is
	 * swallowed, so a failed save leaves no trace.
	 */
	private void saveSettings()
	{
		int[] data = {
				0x24,
				(soundOn ? 1 : 0),
				soundLevel,
				language,
				(showNotice ? 1 : 0)
		};
		assertTrue(true, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\system_java.hpp", 196);
		byte[] bytes = new byte[20];
		for (int i = 0; i < 5; i++)
		{
			bytes[i << 2] = (byte) (data[i] >> 24);
			bytes[(i << 2) + 1] = (byte) (data[i] >> 16);
			bytes[(i << 2) + 2] = (byte) (data[i] >> 8);
			bytes[(i << 2) + 3] = (byte) data[i];
		}
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore("config", true);
			if (rs.getNumRecords() != 0)
			{
				rs.setRecord(1, bytes, 0, bytes.length);
			}
			else
			{
				rs.addRecord(bytes, 0, bytes.length);
			}
			rs.closeRecordStore();
		}
		catch (Exception e2)
		{
			// A failed write still closes the store it opened.
			closeStore(rs);
		}
	}

    private void init3D() {
        // This is the aspect of the area left after 48 and 16 pixels are taken off the height; for
        // example, 240x320 gives 240/256 = 0.9375. Height must exceed 64, because at 64 the float
        // division yields Infinity. The camera below uses aspect, not this value.
        scale = (float) width / (height - 48 - 16);
        aspect = (float) width / height;
        graphics3D = Graphics3D.getInstance();
        background = new Background();
        // Colour clearing is off below, so this colour is never written; only depth is cleared,
        // and what is already drawn stays.
        background.setColor(5732756);
        background.setColorClearEnable(false);
        background.setDepthClearEnable(true);
        minimapBackground = new Background();
        // This background clears colour but keeps the depth buffer.
        minimapBackground.setColor(5063493);
        minimapBackground.setColorClearEnable(true);
        minimapBackground.setDepthClearEnable(false);
        camera = new Camera();
        // The field of view is 80 degrees over the full screen aspect, with depth spanning 0.5 to
        // 400.
        camera.setPerspective(80.0F, aspect, 0.5F, 400.0F);
        frontPolygonMode = new PolygonMode();
        backPolygonMode = new PolygonMode();
        depthMode = new CompositingMode();
        alphaCompositing = new CompositingMode();
        blendOpaque = new CompositingMode();
        blendXor = new CompositingMode();
        blendMode = new CompositingMode();
        additiveCompositing = new CompositingMode();
        shadeMode = new CompositingMode();
        backPolygonMode.setPerspectiveCorrectionEnable(false);
        // 160 is PolygonMode.CULL_BACK and 164 is SHADE_FLAT. The two polygon modes differ only in
        // perspective correction.
        backPolygonMode.setCulling(160);
        backPolygonMode.setShading(164);
        frontPolygonMode.setPerspectiveCorrectionEnable(true);
        frontPolygonMode.setCulling(160);
        frontPolygonMode.setShading(164);
        // Overlay modes skip the depth test, so they draw over whatever is already there.
        blendOpaque.setDepthTestEnable(false);
        blendOpaque.setDepthWriteEnable(false);
        additiveCompositing.setDepthTestEnable(true);
        additiveCompositing.setDepthWriteEnable(false);
        // 65 is CompositingMode.ALPHA_ADD. Depth is tested but not written, so this geometry does
        // not hide what is drawn after it.
        additiveCompositing.setBlending(65);
        shadeMode.setDepthTestEnable(false);
        shadeMode.setDepthWriteEnable(false);
        shadeMode.setBlending(65);
        blendXor.setDepthTestEnable(true);
        blendXor.setDepthWriteEnable(false);
        // 64 is CompositingMode.ALPHA.
        blendXor.setBlending(64);
        blendMode.setDepthTestEnable(false);
        // Unlike the other overlay modes, this one writes depth without testing it, so later
        // depth-tested geometry behind it is hidden.
        blendMode.setDepthWriteEnable(true);
        blendMode.setBlending(64);
        depthMode.setDepthTestEnable(true);
        depthMode.setDepthWriteEnable(true);
        alphaCompositing.setDepthTestEnable(false);
        alphaCompositing.setDepthWriteEnable(true);
        // The car shadows share one appearance, and the car textures are composed in a 64x64
        // buffer, the size of the body textures.
        compositing = new CompositingMode();
        appearance = new Appearance();
        backBuffer3 = Image.createImage(64, 64);
        menuTransform = new Transform();
        carPivot = new Transform();
        cameraTransform = new Transform();
        meshTransform = new Transform();
        transform = new Transform();
        angles = new float[16];
        viewProjection = new Transform();
        roadTransform = new Transform();
        carPosition = new float[16];
    }

    // Renders the marker mesh at a fixed-point position, spinning with the game time.
    private void renderMarker(float x, float z, float y) {
        if (this.mesh != null) {
            this.transform.setIdentity();
            // Positions are fixed point with 8 fraction bits, since 0.00390625 is 1/256; 512
            // becomes 2.0 units. The second argument feeds Z and the third feeds Y.
            this.transform.postTranslate(x * 0.00390625f, y * 0.00390625f, z * 0.00390625f);
            // 2.1457672e-05 is 360/2^24, so stateTime shifted left by 8 turns 360/65536 degrees per
            // unit of stateTime. That is one full turn every 65536 units; for example, 16384 gives
            // 90 degrees.
            this.transform.postRotate((this.stateTime << 8) * 2.1457672e-05f, 0.0f, 1.0f, 0.0f);
            this.graphics3D.render(this.mesh, this.transform);
        }
    }

    private void drawRect(int x, int y, int width, int height, int colour) {
        GameCanvas.screenGraphics.setColor(colour);
        // The clip is reapplied on every call, so these primitives always use viewX, viewY,
        // viewWidth and viewHeight, whatever earlier drawing left on the shared Graphics.
        GameCanvas.screenGraphics.setClip(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
        GameCanvas.screenGraphics.drawRect(x, y, width, height);
    }

    private void fillRect(int x, int y, int width, int height, int colour) {
        GameCanvas.screenGraphics.setColor(colour);
        GameCanvas.screenGraphics.setClip(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
        GameCanvas.screenGraphics.fillRect(x, y, width, height);
    }

    private void drawLine(int x1, int y1, int x2, int y2, int colour) {
        GameCanvas.screenGraphics.setColor(colour);
        GameCanvas.screenGraphics.setClip(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
        GameCanvas.screenGraphics.drawLine(x1, y1, x2, y2);
    }

    private void showTime(int time) {
        // Both 0 and 59999999 print the placeholder instead of a formatted time.
        if (time == 59999999 || time == 0) {
            this.textBuffer = "--:--.--";
        }
        else {
            this.formatTime(time);
        }
    }

    private void setGameState(int state) {
        // The unload is skipped only when both the 0x1000 and 0x800 bits are set in the current
        // state.
        if ((this.stateFlags & 0x1800) != 0x1800) {
            this.releaseScene();
        }

        // Garbage is collected between unloading the old state and loading the new one, so the
        // freed memory is available for the load.
        System.gc();
        this.stateFlags = state;
        this.initScene();
    }

    private void setSoundLevel(int level) {
        this.soundLevel = level;
        // Only a positive value sets the flag; zero or a negative value clears it.
        this.soundOn = (level > 0);
    }

    private void updateConnectionStatus() {
        switch (this.entryMode) {
            case 4: {
                int status;
                // After more than 27000 units of stateTime since entryStartTime, the status
                // becomes 5 whether or not a reply arrived. Within that window it stays 4 until
                // statusPending and dataReady are both true.
                if (this.stateTime - this.entryStartTime <= 27000) {
                    if (!this.statusPending || !this.dataReady) {
                        break;
                    }
                    // Clearing the flag means the reply is consumed once. The choice between 6 and
                    // 7 depends only on hasNickname.
                    this.statusPending = false;
                    if (!this.hasNickname) {
                        status = 7;
                    }
                    else {
                        status = 6;
                    }
                }
                else {
                    status = 5;
                }
                this.entryMode = status;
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
        if (this.activeMenu.dataOffset >= 1) {
            boolean found = false;
            do {
                this.activeMenu.altitude++;
                if (this.activeMenu.altitude >= this.activeMenu.dataOffset) {
                    this.activeMenu.altitude = 0;
                }
                Kart item = this.activeMenu.bodyParts[this.activeMenu.altitude];
                if (item.lateralOffset != 0 && !item.active) {
                    found = true;
                }
            } while (!found);
            this.setupTrack();
        }
    }

    // Moves the selection back to the previous enabled item, wrapping around.
    private void selectPreviousItem() {
        // Precondition: at least one item must have nonzero flags and not be disabled, otherwise
        // this loop never ends.
        if (this.activeMenu.dataOffset >= 1) {
            boolean found = false;
            do {
                this.activeMenu.altitude--;
                if (this.activeMenu.altitude < 0) {
                    this.activeMenu.altitude = this.activeMenu.dataOffset - 1;
                }
                Kart item = this.activeMenu.bodyParts[this.activeMenu.altitude];
                if (item.lateralOffset != 0 && !item.active) {
                    found = true;
                }
            } while (!found);
            this.setupTrack();
        }
    }

    // Back: returns to the menu this one was opened from (its leaderCar link).
    private void activateItem() {
        if (this.activeMenu.leaderCar != null) {
            this.menuScroll = 0;
            if (this.hintMode == 2) {
                this.hintMode = 0;
            }
            setScene(this.activeMenu.leaderCar);
            // This is set after the command runs, so the expiry counts from the menuTime current
            // at that point.
            this.messageExpiry = this.menuTime + 2000;
            return;
        }
        // On the root menu, the last main-menu entry (exit) is selected and the current item's
        // flags are overwritten with 1 before the exit prompt 31 shows.
        this.homeItem.altitude = this.homeItem.dataOffset - 1;
        this.activeMenu.bodyParts[this.activeMenu.altitude].lateralOffset = 1;
        this.showPrompt(31);
    }

    private void updateMenuTimer(int delta) throws IOException {
        // Only items with a bit in 0x1f00000 auto-advance. The timer grows by delta on each call
        // and is reset only when the menu closes.
        if (this.activeMenu != null && this.cursorVisible
                && (this.activeMenu.bodyParts[this.activeMenu.altitude].lateralOffset & 0x1f00000) != 0) {
            this.menuTimer += delta;
            // Closing needs both more than 1000 accumulated units and a ready message; until then
            // the timer keeps counting. Nothing sets messageReady at present, so this never runs.
            if (this.menuTimer > 1000 && this.messageReady) {
                this.resetMenuState();
                // Repaints the car with the previewed part that setupTrack stored in it.
                this.carModel.applyWingDecal();
                this.cursorVisible = false;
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

    // Operator 1 logs in as a guest (no password); operators 2 and 3 send one.
    static boolean isGuestOperator() {
        return platformId == 1;
    }

    static boolean isLoginOperator() {
        return platformId == 3;
    }

    static boolean isAccountOperator() {
        return platformId == 2;
    }

    // An operator the game does not know gets what no operator at all gets: no operator type and
    // the default deployment.
    final void applyDefaultCommunity() {
        platformId = 0;
        this.applyDefaultDeployment();
    }

    // Without a usable UNITYDEPLOYED the game is on neither the game portal (score posting) nor
    // the arcade (leaderboard).
    final void applyDefaultDeployment() {
        this.deployedOnGamePortal = false;
        this.deployedOnArcade = false;
    }

    private boolean isAwaitingResponse() {
        return !this.dataReady && !this.failed;
    }

    private boolean isIdleTimeout() {
        // This is measured against stateTime, which onConnectResult can reset to 0.
        return this.stateTime - this.lastRequestTime > 20000;
    }

    private boolean isDemoMode() {
        // getAppProperty returns null when the property is absent, so the null check comes before
        // the comparison with "Y".
        return ((MIDlet) midlet).getAppProperty("UNITYDEMOMODE") != null
                && ((MIDlet) midlet).getAppProperty("UNITYDEMOMODE").equals("Y");
    }

    // Whether the selected part costs more than the money held.
    private boolean exceedsBoost() {
        return this.upgradeCosts[this.activeUnit.delayMs][buttonToFlag(this.activeMenu.bodyParts[this.activeMenu.altitude].lateralOffset)] > this.activeUnit.downforceFactor;
    }

    private void requestExit() {
        this.player.finished = true;

        if (this.state != 4) {
            this.changeState(4);
        }
    }

    private void returnToMenu() {
        if (this.state != 3) {
            // This does nothing while state is 3, so it never leaves the pause state.
            this.changeState(this.returnMenu);
        }
    }

    private void startPause() {
        // Clearing inputBits means keys held when pausing are not still seen as pressed
        // afterwards.
        inputBits = 0;

        if (this.state != 2) {
            if (this.state != 3) {
                // The menu to return to is remembered, but it is never overwritten with 3 itself.
                this.pausedMenu = this.state;
            }

            this.changeState(3);
            return;
        }

        // In state 2, a resume is requested instead of a state switch; the skip only clears the
        // held keys, as pausing again from here would come straight back to startPause.
        resumeRequested = true;
        clearSlots();
        this.pauseGame(true);
    }

    public final synchronized void hideNotify() {
        // This runs under the same lock as showNotify and the key handlers. The game is paused
        // before audio is turned off and suspended is set.
        this.pauseGame(false);

        if (this.repaintPending) {
            this.repaintPending = false;
            this.repaint();
        }

        this.setAudioActive(false);
        this.suspended = true;
    }

    // Hiding stops every player and keeps them; showing again restarts the music if its player
    // is still there (pauseGame drops it outside a race, and the next key restarts it).
    private void setAudioActive(boolean active) {
        this.fireHeld = active;
        if (!active)
            this.soundManager.stopAllPlayers();
        else if (this.soundManager.findPlayer(642) != null)
            this.playSound(642);
    }

    final void cancelConnection() {
        this.hasNickname = false;
        // Setting onlineStopped makes later online callbacks ignore their results.
        this.onlineStopped = true;
        this.closeConnection();
    }

    // Drops the request in flight: -1 is the value FF43D.run leaves when no request is pending,
    // and failed ends the wait on the community pages.
    private void closeConnection() {
        this.pendingRequest = -1;
        this.failed = true;
    }

    private void clearSlots() {
        this.stopSound(642);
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
        fitsScreen = false;
        labelsReady = false;
        hintMode = 0;
        fgColor = shadowColor;
        highlightColor = textColor;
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
        this.prepareFrame();
        needsReload = true;
        garageStep = 2;
        meshes2 = null;
        carModel = null;
        carModel = null;
        System.gc();
    }

    public final void startGame() {
        this.exitPending = false;
        this.started = true;
        this.lastFrameTime = System.currentTimeMillis();
        System.currentTimeMillis();
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    public final synchronized void showNotify() {
        this.suspended = false;
        // Resetting lastFrameTime makes the next elapsed-time measurement start from the moment the
        // canvas is shown again.
        this.lastFrameTime = System.currentTimeMillis();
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

        if (this.fireHeld && this.frameReady) {
            if ((this.stateFlags & 0x2000) != 0) {
                // In states with bit 0x2000, a release counts only when state is 1 and input
                // is not locked. It then clears that key's flag bit from inputBits.
                if (!this.inputLocked && state == 1) {
                    inputBits &= (~flag);
                    heldKeys = 0;
                    repeatTime = 0;
                }
            }
            else if ((this.stateFlags & 0x1000) != 0) {
                // In states with bit 0x1000, any key release stops scrolling.
                scrollDirection = 0;
                heldKeys = 0;
                repeatTime = 0;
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
        racePlace = 1;
        collisionMap = new Kart(this, false, false, false, false, false, false, false);
        cameraLevel = new Kart(this);
        cameraProbe = new Kart(this);
        pickups = null;
        enemyPool = null;
        enemyCount = 0;
        carUnlocked = 0;
        inputBits = 0;
        elapsed = 0;
        pickupMask = 0;
        highwayStartWaypoint = 0;
        highwayEndWaypoint = 0;
        highwayLapSpan = 0;
        spawnTimer = 0;
        activeCount = 0;
        carSelected = 0;
        colorSelected = 0;
        hits = 0;
        rounds = 0;
        activeLevel = 0;
        deadlineMs = 0;
        bannerImage = -1;
        focusLocked = false;
        pausedMenu = 1;
        parallaxFactor = 0;
        cameraLocked = true;
        pickupTarget = -1;
        blockMask = 0;
        message = null;
        // player must be non-null here, because its flag is written. requestExit sets it again.
        player.finished = false;
        itemCount = 0;
        raceFinished = false;
        // The tutorial starts again as the menu first starts it: its rival (behaviorMode, which
        // its -7 clears) and its line not crossed yet.
        if (player.culled) {
            config.attachFollower(player, 0);
            player.culled = true;
            tutorialLineCrossed = false;
        }
    }

    // A results page's Retry loads the race again from step 5. A key press runs this on the event
    // thread: the run loop skips its updates until the load is set back to step 5, so advanceMenu
    // never ends it at the last load's final step.
    private void retryRace() {
        resetLevelState();
        loading = true;
        changeState(2);
        nextMenu = 5;
        loading = false;
    }

    // Drops the race objects that resetLevelState and initScene build and releaseScene keeps.
    private void releaseLevel() {
        collisionMap = null;
        units = null;
        aiCars = null;
        enemies = null;
        pickups = null;
        enemyPool = null;
    }

    public final synchronized void shutdown() {
        this.suspended = true;

        // loaded becomes false only at the end, so a repeated call only sets suspended.
        if (this.initialized) {
            this.releaseScene();
            this.releaseLevel();
            this.font.releaseSlot();
            this.cameraPosition = null;
            this.cameraAngles = null;
            this.trackVertices = null;
            this.trackIndices = null;
            this.tracks = null;
            this.events = null;
            this.actorTrackCounts = null;
            this.actorTracks = null;
            this.splineDeltaA = null;
            this.splineDeltaB = null;
            this.splineDeltaC = null;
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
            this.prepareFrame();
            this.unloadImage(616);
            strings = null;
            System.gc();
            packedData = null;
            this.initialized = false;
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
        this.collisionMap.resolveCollision(this.enemyPool[0].indices[pointIndex * 5 + 0] << 12,
                -this.enemyPool[0].indices[pointIndex * 5 + 1] << 12,
                temp);
        this.cameraPosition[0] = this.enemyPool[0].indices[pointIndex * 5 + 0] << 4;
        this.cameraPosition[1] = this.enemyPool[0].indices[pointIndex * 5 + 1] << 4;
        this.cameraPosition[2] = temp.angularSpeed >> 8;
        this.cameraAngles[0] = 0;
        this.cameraAngles[1] = 0;

        if (!this.player.braking) {
            // The heading comes from the third value of the first route point, whatever pointIndex
            // is. 4194304 is 2^22, and braking leaves out the extra 2^23.
            this.cameraAngles[2] = (this.enemyPool[0].indices[2] << 8) + 4194304 + 8388608;
        } else {
            this.cameraAngles[2] = (this.enemyPool[0].indices[2] << 8) + 4194304;
        }
    }

    private void placeAtSpawn(int trackSelection, int returnMenu) {
        this.trackSelection = trackSelection;
        this.returnMenu = returnMenu;
        Kart temp = new Kart(this);
        // Spawn y is negated for the terrain lookup, as in placeAtRoutePoint. Coordinates are
        // shifted left by 8 for sampling, and the height is shifted back right by 8.
        this.collisionMap.resolveCollision(this.spawnX << 8, -this.spawnY << 8, temp);

        int spawnHeight = temp.angularSpeed >> 8;

        this.cameraPosition[0] = this.spawnX;
        this.cameraPosition[1] = this.spawnY;
        this.cameraPosition[2] = spawnHeight;
        this.cameraAngles[0] = this.spawnHeading;
        this.cameraAngles[1] = 0;

        if (!this.player.braking) {
            // Without braking, 2^23 is subtracted from the first kart's heading; with braking it is
            // used unchanged.
            this.cameraAngles[2] = this.enemyPool[0].heading2 - 8388608;
        } else {
            this.cameraAngles[2] = this.enemyPool[0].heading2;
        }
    }

    private boolean isSoftKey(int keycode, int button) {
        // Key 3 counts whenever button is 0. Key 16 counts only outside a story race (active) and
        // when the environment (dataOffset) / 2 is not 1, meaning dataOffset is neither 2 nor 3.
        return (keycode == 3 && button == 0) ||
                (keycode == 16 && !this.player.active && this.player.dataOffset / 2 != 1 && button == 0);
    }

    final void onUserStats(boolean resetTimer, boolean error) {
        // Every online callback does nothing once cancelConnection has set onlineStopped.
        if (!this.onlineStopped) {
            this.detailsLoaded = true;

            if (!error) {
                if (resetTimer) {
                    this.dataReady = true;
                    // Zeroing stateTime also shifts every interval measured against it, such as the
                    // one in isIdleTimeout.
                    this.stateTime = 0;
                    return;
                }

                this.dataReady = true;
                this.detailsLoaded = false;
                return;
            }

            this.failed = true;
        }
    }

    final void onRecommendedGames(boolean error, String text) {
        if (!this.onlineStopped) {
            if (!error) {
                String s;

                if (text == null) {
                    // A call without an error but with null text is still marked failed, with
                    // dataReady set and serverMessage cleared.
                    this.failed = true;
                    this.dataReady = true;
                    s = null;
                }
                else {
                    this.dataReady = true;
                    s = this.transformText(text);
                }

                this.serverMessage = s;
                return;
            }

            this.dataReady = false;
            this.failed = true;
        }
    }

    private void copyNameToProfile() {
        if (!this.onlineStopped) {
            char[] chars = this.nickname.toCharArray();

            // At most 15 characters are copied. Slots beyond a shorter name keep their old
            // contents.
            for (int i = 0; i < 15 && i < chars.length; ++i) {
                this.activeUnit.nameChars[i] = chars[i];
            }

            this.activeUnit.save();
        }
    }

    final void onNicknameLoaded(String s) {
        if (s != null) {
            this.hasNickname = true;

            String tmpText = this.transformText(s);

            // This is a reference comparison, so an equal but separate string still rewrites and
            // saves the name.
            if (tmpText != this.nickname) {
                this.nickname = tmpText;

                for (int i = 0; i < 15 && i < this.nickname.length(); ++i) {
                    this.activeUnit.nameChars[i] = this.nickname.charAt(i);
                }

                this.activeUnit.save();
            }
        }
        else {
            this.hasNickname = false;
        }
    }

    final void onLoginResult(String msg, boolean b) {
        this.charSource = msg;

        int status;

        // When b is true the message is not wrapped and the status becomes 3. A null message with
        // b false skips wrapping but still sets status 2.
        if (b) {
            status = 3;
        }
        else {
            if (msg != null) {
                this.itemCount = font.wrapText(msg,
                        0,
                        msg.length(),
                        this.width - 5,
                        this.height >> 2, 1, 0);

                this.scrollPos = 0;
                this.textSpeed = 6;
            }

            status = 2;
        }

        this.entryMode = status;
    }

    final void onScorePosted(int result, String text) {
        if (!this.onlineStopped) {
            // text is transformed before result is checked. The wrap below calls s.length(), so s
            // must not be null on that path.
            String s = this.transformText(text);
            this.newsText = s;

            // Only a positive result is a posted score, as FF43D's retry of the cached score counts it.
            if (result > 0) {
                this.dataReady = true;

                // A cachedHighscoreToPost of 1 is set by a failed post. A later success clears it
                // and saves, instead of wrapping the reply.
                if (this.activeUnit.cachedHighscoreToPost != 1) {
                    this.itemCount = font.wrapText(s,
                            0,
                            s.length(),
                            this.width - 5,
                            (this.height >> 1) + 15, 1, 0);
                    this.scrollPos = 0;
                    this.textSpeed = 6;
                    return;
                }

                this.activeUnit.cachedHighscoreToPost = 0;
                this.activeUnit.save();
                return;
            }

            this.failed = true;
            this.dataReady = false;
            this.activeUnit.cachedHighscoreToPost = 1;
            this.activeUnit.save();
        }
    }

    final void onScoreSubmitted(int option) {
        if (!this.onlineStopped) {
            this.requestPending = false;

            // A reply for an option other than the current selection counts as a failure.
            if (option == this.scoreToSubmit) {
                String s = new String("");

                // Difficulty 1 maps options 1 to 5 onto strings 253 to 257; other difficulties map
                // options 1 to 10 onto strings 291 to 300. Any other option leaves the result
                // empty.
                if (platformId == 1) {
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

                this.dataReady = true;
                this.resultText = s;
            }
            else {
                this.failed = true;
            }
        }
    }

    /**
     * Builds the two name strings from the character buffers and starts the midlet's thread.
     */
    private void checkAndStart() {
        // A copy of nameChars in which spaces become NUL characters, so that trailing blanks do not
        // show up as spaces in nickname.
        char[] hold = new char[10];
        int i = 0;

        lastRequestTime = stateTime;

        while (i < 10) {
            hold[i] = 0x00;
            if (nameChars[i] != 0x20) {
                hold[i] = nameChars[i];
            }
            i++;
        }
        String full = new String("");
        for (int j = 0; j < 10; j++) {
            if (charOutBuffer[j] != ' ') {
                full = full + charOutBuffer[j];
            }
        }
        String sName = new String(charOutBuffer);
        showNotice = false;
        String sName2 = new String(hold);
        // The raw charOutBuffer password is kept only for account and login operators; otherwise
        // it is dropped.
        if (!isAccountOperator() && !isLoginOperator()) {
            sName = null;
        }

        if (showNotice || loggedIn) {
            return;
        }

        if (platformId == 2 || platformId == 3) {
            password = new String(sName);
            if (sName == null) {
                return;
            }
        }
        nickname = new String(sName2);
        try {
            pendingRequest = 0;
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
        sideMenu = new Kart(this, 79, sideButtons, 4, 13);

        bonusItems = new Kart[4];
        bonusItems[0] = new Kart(this, 70, 16, 0, null);
        bonusItems[1] = new Kart(this, 71, 16, 1, null);
        bonusItems[2] = new Kart(this, 73, 16, 2, null);
        bonusItems[3] = new Kart(this, 74, 16, 3, null);
        bonusButton = new Kart(this, 230, bonusItems, 4, 1);

        upgrade1Levels = new Kart[3];
        upgrade1Levels[0] = new Kart(this, 351, 8388608, 0, null);
        upgrade1Levels[1] = new Kart(this, 352, 8388608, 1, null);
        upgrade1Levels[2] = new Kart(this, 353, 8388608, 2, null);
        clearPrompt = new Kart(this, 354, upgrade1Levels, 3, 2);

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

        chapterItems = new Kart[5];
        chapterItems[0] = new Kart(this, 79, 64, -1, sideMenu);
        chapterItems[1] = new Kart(this, -873, 32, 1, extraButton);
        chapterItems[2] = new Kart(this, -877, 32, 2, extraButton);
        chapterItems[3] = new Kart(this, 82, 4, -1, dialogIcon);
        chapterItems[4] = new Kart(this, 83, 136, -1, null);
        cameraTarget = new Kart(this, 5, chapterItems, 5, 4);

        optionItems = new Kart[4];
        optionItems[0] = new Kart(this, 75, 65536, 0, null);
        optionItems[1] = new Kart(this, 76, 65536, 1, null);
        optionItems[2] = new Kart(this, 77, 65536, 2, null);
        optionItems[3] = new Kart(this, 78, 65536, 3, null);
        new Kart(this, 47, optionItems, 4, 8);

        creditItems = new Kart[1];
        creditItems[0] = new Kart(this, 43, 65536, 0, null);
        creditButton = new Kart(this, 47, creditItems, 0, 9);

        timeTrialItems = new Kart[4];
        timeTrialItems[0] = new Kart(this, 395, 1032, 12, null);
        timeTrialItems[1] = new Kart(this, 395, 1032, 13, null);
        timeTrialItems[2] = new Kart(this, 395, 1032, 14, null);
        timeTrialItems[3] = new Kart(this, 395, 1032, 15, null);
        timeTrialMenu = new Kart(this, 79, timeTrialItems, 4, 6);

        highScoreItems = new Kart[5];
        highScoreItems[0] = new Kart(this, 350, 1032, 3, null);
        highScoreItems[1] = new Kart(this, 44, 1032, 5, null);
        highScoreItems[2] = new Kart(this, 43, 33554436, 33554432, timeTrialMenu);
        highScoreItems[3] = new Kart(this, 46, 1032, 6, null);
        highScoreItems[4] = new Kart(this, 47, 4, 0, creditButton);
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
        if (isAccountOperator() || isLoginOperator()) {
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

        leaderboardItems = new Kart[1];
        leaderboardItems[0] = new Kart(this, 244, 268435456, 1, null);
        badgeMenu = new Kart(this, 399, leaderboardItems, 1, 20);

        exitItems = new Kart[1];
        exitItems[0] = new Kart(this, 244, 134217728, 1, null);
        markMenu = new Kart(this, 399, exitItems, 1, 25);

        // the number and order of these entries depends on the difficulty value
        langItems = new Kart[10];
        // Difficulty 1 fills five entries and 2 or 3 fill ten, each with descending values. Any
        // other difficulty leaves langButton unchanged.
        if (platformId == 1) {
            langItems[0] = new Kart(this, 257, 67108868, 5, lineMenu);
            langItems[1] = new Kart(this, 256, 67108868, 4, lineMenu);
            langItems[2] = new Kart(this, 255, 67108868, 3, lineMenu);
            langItems[3] = new Kart(this, 254, 67108868, 2, lineMenu);
            langItems[4] = new Kart(this, 253, 67108868, 1, lineMenu);
            this.langButton = new Kart(this, 308, langItems, 5, 0);
        } else if (platformId == 2 || platformId == 3) {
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

        // The player's stats page (kind 23), fetched by request 5 through bit 0x40000000.
        Kart[] statsItems = new Kart[1];
        statsItems[0] = new Kart(this, 244, 1073741824, 0, null);
        Kart statsMenu = new Kart(this, 287, statsItems, 1, 23);

        musicItems = new Kart[5];
        if (platformId == 1) {
            musicItems[0] = new Kart(this, 286, 268435460, 0, badgeMenu);
            musicItems[1] = new Kart(this, 252, 4, 0, langButton);
            musicItems[2] = new Kart(this, 287, 1073741828, 0, statsMenu);
            musicButton = new Kart(this, 251, musicItems, 3, 0);
        } else if (platformId == 2) {
            quitItems = new Kart[1];
            quitItems[0] = new Kart(this, 244, 0, 279, null);
            quitButton = new Kart(this, 288, quitItems, 1, 24);
            // Difficulty 2 fills the slots from last to first and places the langButton entry at
            // index 0. Difficulty 1 and 3 place it at index 1.
            musicItems[3] = new Kart(this, 290, Integer.MIN_VALUE, 0, null);
            musicItems[2] = new Kart(this, 288, 536870916, 0, quitButton);
            musicItems[1] = new Kart(this, 286, 268435460, 0, badgeMenu);
            musicItems[0] = new Kart(this, 252, 4, 0, langButton);
            musicItems[4] = new Kart(this, 287, 1073741828, 0, statsMenu);
            musicButton = new Kart(this, 284, musicItems, 5, 0);
        } else if (platformId == 3) {
            quitItems = new Kart[1];
            quitItems[0] = new Kart(this, 244, 0, 279, null);
            quitButton = new Kart(this, 288, quitItems, 1, 24);
            musicItems[0] = new Kart(this, 286, 268435460, 0, badgeMenu);
            musicItems[1] = new Kart(this, 252, 4, 0, langButton);
            musicItems[2] = new Kart(this, 289, 536870916, 0, quitButton);
            musicItems[3] = new Kart(this, 287, 1073741828, 0, statsMenu);
            musicButton = new Kart(this, 285, musicItems, 4, 0);
        }

        // Seven slots hold five fixed entries, the music entry and the final entry. An eighth slot
        // is added when hasCatalogUrl is set.
        int i = 7;
        if (hasCatalogUrl) {
            i++;
        }
        rootItems = new Kart[i];
        rootItems[i1++] = new Kart(this, 4, 264, 0, null);
        rootItems[i1++] = new Kart(this, 5, 516, 0, cameraTarget);
        rootItems[i1++] = new Kart(this, 6, 4, 0, focusItem);
        rootItems[i1++] = new Kart(this, 7, 4, 0, controlButton);
        rootItems[i1++] = new Kart(this, 8, 4, 0, cornerMenu);
        if (!showNotice) {
            if (platformId == 1) {
                rootItems[i1++] = new Kart(this, 251, 4, 0, musicButton);
            } else if (platformId == 2) {
                rootItems[i1++] = new Kart(this, 284, 4, 0, musicButton);
            } else if (platformId == 3) {
                rootItems[i1++] = new Kart(this, 285, 4, 0, musicButton);
            }
        } else {
            // When exiting is set the music entry is skipped, so the count passed to homeItem
            // shrinks to match the filled slots.
            i--;
        }
        if (hasCatalogUrl) {
            rootItems[i1++] = new Kart(this, 9, 131072, 0, null);
        }
        rootItems[i1++] = new Kart(this, 10, 1, 0, null);
        homeItem = new Kart(this, 37, rootItems, i, 1);
        // The root menu becomes the active one, and both flags start cleared.
        activeMenu = homeItem;
        dirty = false;
        menuClosing = false;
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
        checkpointCount = readShort(offset);
        indexData = new short[checkpointCount * 5];
        initParticles(indexData, checkpointCount, offset);
        bonusTimer = averageDistance(indexData, checkpointCount);
        transformPoints(indexData, checkpointCount);
        pathStartB = readShort(offset);
        frameData = new short[pathStartB * 5];
        initParticles(frameData, pathStartB, offset);
        bonusStep = averageDistance(frameData, pathStartB);
        transformPoints(frameData, pathStartB);

        // only these models carry the two extra point blocks
        if (id == 781 || id == 773 || id == 767) {
            pathStartC = readShort(offset);
            normalShorts = new short[pathStartC * 5];
            initParticles(normalShorts, pathStartC, offset);
            bonusLimit = averageDistance(normalShorts, pathStartC);
            transformPoints(normalShorts, pathStartC);
            bonus = readShort(offset);
            pathCenter = new short[bonus * 5];
            initParticles(pathCenter, bonus, offset);
            boostTimer = averageDistance(pathCenter, bonus);
            transformPoints(pathCenter, bonus);
        } else {
            pathStartC = 0;
            bonus = 0;
            normalShorts = null;
            pathCenter = null;
            bonusLimit = 0;
            boostTimer = 0;
        }

        // The first block is released before the optional second block is opened.
        releaseData(id);

        // With id2 == -1, colorShorts and bonusCount keep whatever they held before.
        if (id2 != -1) {
            offset = readShortAt(id2);
            bonusCount = readShort(offset);
            colorShorts = new short[bonusCount * 5];

            initParticles(colorShorts, bonusCount, offset);

            fadeTimer = averageDistance(colorShorts, bonusCount);
            transformPoints(colorShorts, bonusCount);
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
            releaseData(id);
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
        meshDrawn = new boolean[meshCount];

        releaseData(id);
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
        frameShorts = new short[vertexCount];
        faceData = new short[vertexCount];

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
                frameShorts[the_v] = readShort(offset);
                faceData[the_v] = readShort(offset);
                the_v++;
            }
        }
        releaseData(id);
    }

    private void loadCollisionMap(int id) {
        int offset = readShortAt(id);
        // The high 16 bits hold the block's length in bytes, so it is halved to get the number of
        // shorts. For example, 0x00400000 gives 64 bytes, or 32 shorts.
        short size = (short) ((packedData[id + 1] & 0xffff0000) >> 16);
        short[] data = new short[size >> 1];
        for (int i = 0; i < (size >> 1); i++) {
            data[i] = readShort(offset);
        }
        collisionMap.loadFromShorts(data);
        // The mask of enterable lane triangles (the track variant's bounceOffset, -1 for all) is
        // set only after the collision data has been loaded into collisionMap.
        collisionMap.setSpeed(player.bounceOffset);
        releaseData(id);
    }

    /**
     * The low half of packedData[id + 1] indexes a list header whose high half holds the entry
     * count. Each entry's next word carries an image id in its low 16 bits, and each of those
     * images loses one reference.
     */
    final void unloadImages(int id) {
        short list = (short) ((packedData[id + 1] & 0x0000ffff) >> 0);
        short count = (short) ((packedData[list + 0] & 0xffff0000) >> 16);
        for (int i = 0; i < count; i++) {
            int id2 = readPackedShort(list, i) + 1;
            unloadImage((short) ((packedData[id2] & 0x0000ffff) >> 0));
        }
    }

    /**
     * Walks the same list layout as unloadImages, but passes each image id to loadImage with
     * false.
     */
    final void loadImages(int id) throws IOException {
        short list = (short) ((packedData[id + 1] & 0x0000ffff) >> 0);
        short count = (short) ((packedData[list + 0] & 0xffff0000) >> 16);
        for (int i = 0; i < count; i++) {
            int id2 = readPackedShort(list, i) + 1;
            loadImage((short) ((packedData[id2] & 0x0000ffff) >> 0), false);
        }
    }

    // Drops one reference to an image slot; the image is released when the count reaches zero.
    final void unloadImage(int id) {
        // The high half of packedData[id + 2] points to the reference record. In that record the
        // low half is the count and the high half is the index into images.
        short entry = (short) ((packedData[id + 2] & 0xffff0000) >> 16);
        int refcount = (short) ((packedData[entry + 0] & 0x0000ffff) >> 0);
        short slot = (short) ((packedData[entry + 0] & 0xffff0000) >> 16);
        // Clears the image only on the exact step to zero. A count already at zero goes to -1, is
        // clamped back to 0 below and leaves the slot alone.
        if ((--refcount) == 0) {
            assertTrue(images[slot] != null, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\asset_java.hpp", 1518);
            images[slot] = null;
        }
        if (refcount < 0) {
            refcount = 0;
        }

        // Writes the new count into the low 16 bits and keeps the image index in the high 16 bits.
        // For example, a record of 0x00050002 becomes 0x00050001.
        packedData[entry + 0] = (refcount << 0) | (packedData[entry + 0] & 0xffff0000);
    }

	// An asset entry holds its reference count in the low 16 bits and its slot in the high 16 bits;
	// the following word holds the resource id.
	final void loadImage(int index, boolean withFlipped) throws IOException {
		// The entry offset comes from the high half of the word two after index, while loadData
		// reads the low half of the next word.
		short entry = (short) ((packedData[index + 2] & ~0xffff) >> 16);
		short refCount = (short) ((packedData[entry + 0] & 0xffff) >> 0);
		short slot = (short) ((packedData[entry + 0] & ~0xffff) >> 16);
		short resourceId = (short) ((packedData[entry + 0 + 1] & 0xffff) >> 0);
		int newCount = refCount + 1;
		assertTrue(refCount >= 0, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\asset_java.hpp", 1318);
		// Files are read only on the first reference; later calls only raise the count.
		if (refCount == 0) {
			images[slot] = Image.createImage("/" + Integer.toString(resourceId) + ".png");
			if (withFlipped) {
				// The flipped variant lives under /f/ with the same id and fills the same slot of
				// flippedImages.
				flippedImages[slot] = Image.createImage("/f/" + Integer.toString(resourceId) + ".png");
			}
		}
		// Stores the new count in the low half and keeps the slot bits.
		packedData[entry + 0] = packedData[entry + 0] & ~0xffff | newCount << 0;
	}

	final void releaseData(int index) {
		short entry = (short) ((packedData[index + 1] & 0xffff) >> 0);
		int refCount = (short) ((packedData[entry + 0] & 0xffff) >> 0);
		assertTrue(refCount != 0, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\asset_java.hpp", 1714);
		// Only the last release frees the slot and requests a collection.
		if (--refCount == 0) {
			short slot = (short) ((packedData[entry + 0] & ~0xffff) >> 16);
			assertTrue(dataBlocks[slot] != null, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\asset_java.hpp", 1719);
			dataBlocks[slot] = null;
			System.gc();
		}
		packedData[entry + 0] = packedData[entry + 0] & ~0xffff | refCount << 0;
	}

	final void loadData(int index) throws IOException {
		short entry = (short) ((packedData[index + 1] & 0xffff) >> 0);
		short refCount = (short) ((packedData[entry + 0] & 0xffff) >> 0);
		int newCount = refCount + 1;
		assertTrue(refCount >= 0, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\asset_java.hpp", 1663);
		if (refCount == 0) {
			short slot = (short) ((packedData[entry + 0] & ~0xffff) >> 16);
			assertTrue(dataBlocks[slot] == null, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\asset_java.hpp", 1672);
			// The file is named by slot number. Its first int is the byte length of the payload
			// that follows.
			String path = "/" + Integer.toString(slot) + ".dat";
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
			dataBlocks[slot] = new byte[stream.readInt()];
			stream.readFully(dataBlocks[slot]);
			stream.close();
		}
		packedData[entry + 0] = packedData[entry + 0] & ~0xffff | newCount << 0;
	}

	private int loadCutscene() {
		if (sceneFileName(trackSelection) != null) {
			short[] data;
			try {
				DataInputStream stream = new DataInputStream(getClass()
						.getResourceAsStream("/" + sceneFileName(trackSelection)));
				// The length comes from available() halved, so a trailing odd byte is never read.
				int count = stream.available() >> 1;
				data = new short[count];
				for (int k = 0; k < count; k++) {
					// 16-bit values stored low byte first
					data[k] = (short) ((short) stream.readUnsignedByte() | (short) stream.readUnsignedByte() << 8);
				}
				stream.close();
			} catch (Exception e) {
				// A read failure returns before the old arrays are cleared, so the previous
				// cutscene stays loaded.
				return -1;
			}
			// The old arrays are dropped and collected before the new ones are allocated, so both
			// never have to fit in memory together.
			pathPoints = null;
			trackCounts = null;
			tracks = null;
			events = null;
			actorTrackCounts = null;
			actorTracks = null;
			System.gc();
			// data[0] is never read. After the header come the path point count and points, three
			// tracks of a count plus 4-short keys, the actor and event counts, the events, and
			// then four such tracks per actor.
			lastPhase = data[1];
			trackCounts = new short[3];
			pathPointCount = data[2];
			pathPoints = new short[pathPointCount];
			int pos = 3;
			for (int k = 0; k < pathPointCount; k++) {
				pathPoints[k] = data[pos++];
			}
			tracks = new short[3][][];
			for (int track = 0; track < 3; track++) {
				trackCounts[track] = data[pos++];
				tracks[track] = new short[trackCounts[track]][4];
				for (int key = 0; key < trackCounts[track]; key++) {
					for (int field = 0; field < 4; field++) {
						tracks[track][key][field] = data[pos++];
					}
				}
			}
			actorCount = data[pos++];
			eventCount = data[pos++];
			actorTrackCounts = new short[actorCount][4];
			events = new short[eventCount];
			for (int k = 0; k < eventCount; k++) {
				events[k] = data[pos++];
			}
			actorTracks = new short[actorCount][4][][];
			for (int actor = 0; actor < actorCount; actor++) {
				for (int track = 0; track < 4; track++) {
					actorTrackCounts[actor][track] = data[pos++];
					actorTracks[actor][track] = new short[actorTrackCounts[actor][track]][4];
					for (int key = 0; key < actorTrackCounts[actor][track]; key++) {
						for (int field = 0; field < 4; field++) {
							actorTracks[actor][track][key][field] = data[pos++];
						}
					}
				}
			}
			System.gc();
			// Returns the number of shorts consumed.
			return pos;
		}
		return -1;
	}

	final Mesh[] loadMeshes(String name, int mode) throws IOException {
		int attempts = 0;
		String path = "/" + name;
		boolean loaded = false;
		Object3D[] objects = null;
		// retry the load a few times before giving up
		do {
			attempts++;
			try {
				objects = Loader.load(path);
				loaded = true;
			} catch (Exception e) {
				if (attempts > 3) {
					throw e;
				}
			}
		} while (!loaded);
		// Two passes size the result exactly to the meshes found, in load order.
		int count = 0;
		for (int k = 0; k < objects.length; k++) {
			if (objects[k] instanceof Mesh) {
				count++;
			}
		}
		int next = 0;
		Mesh[] found = new Mesh[count];
		for (int k = 0; k < objects.length; k++) {
			if (objects[k] instanceof Mesh) {
				found[next] = (Mesh) objects[k];
				next++;
			}
		}
		// Mode 3 also keeps the meshes in meshes and meshIndex.
		if (mode == 3) {
			int length = found.length;
			meshes = new Mesh[length];
			meshIndex = 0;
			for (int k = 0; k < length; k++) {
				meshes[meshIndex] = found[k];
				meshIndex++;
			}
		}
		return found;
	}

	private int loadTextLines(String[] lines, String name, int maxLines) {
		boolean done = false;
		int line = 0;
		// lines must hold at least maxLines entries, and maxLines must be at least 1.
		for (int k = 0; k < maxLines; k++) {
			lines[k] = null;
		}
		Throwable error;
		try {
			boolean reading = true;
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/" + name));
			InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
			while (!done) {
				if (lines[line] == null) {
					lines[line] = "";
				}
				if (reading) {
					int read = reader.read();
					char ch = (char) read;
					if (read <= -1) {
						reading = false;
						done = true;
					} else if (ch != '\n' && ch != '\r') {
						lines[line] = lines[line] + (char) charToGlyph(read);
					} else if (ch == '\n') {
						line++;
						if (line < maxLines) {
							lines[line] = "";
						}
					}
				} else {
					String label;
					switch (language) {
					case 0:
						label = "English!";
						break;
					case 1:
						label = "French!";
						break;
					case 2:
						label = "Italian!";
						break;
					case 3:
						label = "German!";
						break;
					case 4:
						label = "Spanish!";
						break;
					default:
						label = "Random!";
						break;
					}
					lines[line] = label;
					line++;
				}
				if (line >= maxLines) {
					done = true;
				}
			}
			reader.close();
			// Returns the number of lines ended by a newline; a final unterminated line is stored
			// but not counted.
			return line;
		} catch (Exception e) {
			error = e;
			e.printStackTrace();
		} catch (Error e) {
			error = e;
		}
		// On failure the error is reported and the lines read so far are kept.
		assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_utils.hpp", 518, error.toString());
		return line;
	}

	// Average approximate distance between consecutive points (records of 5 shorts).
	private int averageDistance(short[] points, int count) {
		int total = 0;
		for (int k = 0; k < count; k++) {
			if (k + 1 < count) {
				int dx = points[k * 5 + 0] - points[(k + 1) * 5 + 0];
				int dy = points[k * 5 + 1] - points[(k + 1) * 5 + 1];
				if (dx < 0) {
					dx = -dx;
				}
				if (dy < 0) {
					dy = -dy;
				}
				int major;
				if (dx >= dy) {
					major = dx;
				} else {
					major = dy;
					dy = dx;
				}
				// Octagonal estimate of the Euclidean distance in 1/1024 units. dx 30, dy 40 gives
				// 40*1007 + 30*441 - 40*40 = 51910, which rounds to 51 against a true 50.
				int approx = major * 1007 + dy * 441;
				if (major < dy << 4) {
					approx -= major * 40;
				}
				total += approx + 512 >> 10;
			}
		}
		// count must be non-zero or this throws ArithmeticException.
		return total / count;
	}

	private boolean sampleTrackCurve(int[] out, int time, short[][] keys, int keyCount) {
		if (keyCount > 0) {
			// Negative times are mirrored, so -t samples the same point as t.
			if (time < 0) {
				time = -time;
			}
			int prev = findKeyframe(keys, keyCount, time >> 16);
			int next;
			if (prev != keyCount - 1) {
				next = prev + 1;
			} else {
				next = prev;
			}
			int controlTime = -1;
			int control = -1;
			int end;
			// a negative key time marks a control point
			if (keys[next][0] < 0) {
				end = next + 1;
				controlTime = -keys[next][0];
				assertTrue(keys[end][0] >= 0, "d:\\ptotest\\ff_fugitive\\src\\game_state_cutscene_share_java.hpp", 433);
				control = next;
			} else {
				end = next;
			}
			short startTime = keys[prev][0];
			short endTime = keys[end][0];
			int z;
			// Equal start and end times return the end key directly, which also avoids dividing by
			// zero.
			if (startTime != endTime) {
				if (control != -1) {
					int t;
					if (time >> 16 < controlTime) {
						// time is 16.16 fixed point while key times are whole units, so t runs
						// 0..8192 up to the control time and 8192..16384 after it.
						t = (time - (startTime << 16)) / (controlTime - startTime << 3);
					} else {
						t = 8192 + (time - (controlTime << 16)) / (endTime - controlTime << 3);
					}
					int weightA = 32768 - (cosFixed(t) << 1) << 1;
					int weightB = sinFixed(t) << 1 << 1;
					out[0] = blendFixed(keys[prev][1], keys[control][1], keys[end][1], weightA, weightB);
					out[1] = blendFixed(keys[prev][2], keys[control][2], keys[end][2], weightA, weightB);
					z = blendFixed(keys[prev][3], keys[control][3], keys[end][3], weightA, weightB);
				} else {
					// t is the 16.16 fraction of the segment: 0 at the start key and 65536 at the
					// end key.
					int t = (time - (startTime << 16)) / (endTime - startTime);
					out[0] = lerpFixed(keys[prev][1], keys[end][1], t);
					out[1] = lerpFixed(keys[prev][2], keys[end][2], t);
					z = lerpFixed(keys[prev][3], keys[end][3], t);
				}
			} else {
				out[0] = keys[end][1];
				out[1] = keys[end][2];
				z = keys[end][3];
			}
			out[2] = z;
			return true;
		}
		return false;
	}

	private boolean sampleTrackSpline(int[] out, int time, short[][] keys, int keyCount) {
		if (keyCount > 0) {
			if (time < 0) {
				time = -time;
			}
			int prev = findKeyframe(keys, keyCount, time >> 16);
			int next;
			if (prev == keyCount - 1) {
				next = prev;
			} else {
				next = prev + 1;
			}
			int controlA = -1;
			int controlB = -1;
			int end;
			// negative key times mark up to two control points
			if (keys[next][0] < 0) {
				int second = next + 1;
				if (keys[second][0] >= 0) {
					end = second;
					second = next;
				} else {
					end = second + 1;
				}
				controlB = second;
				assertTrue(keys[end][0] >= 0, "d:\\ptotest\\ff_fugitive\\src\\game_state_cutscene_share_java.hpp", 368);
				controlA = next;
			} else {
				end = next;
			}
			short startTime = keys[prev][0];
			short endTime = keys[end][0];
			int z;
			if (startTime != endTime) {
				if (controlA != -1) {
					for (int k = 0; k < 3; k++) {
						// splineDeltaA, splineDeltaB and splineDeltaC must already hold at least
						// three ints.
						splineDeltaA[k] = keys[controlA][k + 1] - keys[prev][k + 1];
						splineDeltaB[k] = keys[end][k + 1] - keys[controlB][k + 1];
						splineDeltaC[k] = keys[controlB][k + 1] - keys[controlA][k + 1];
					}
					// Halving time and shifting start by 15 keeps t in 0..32768 across the
					// segment. For example, keys at 10 and 20 with time 15<<16 give
					// (15-10)*32768/10 = 16384, the midpoint.
					int t = ((time >> 1) - (startTime << 15)) / (endTime - startTime);
					int weightA = sinFixed(t >> 1) << 1;
					int weightB = 32768 - (cosFixed(t >> 1) << 1);
					int weightC = 32768 - (cosFixed(t) << 1) >> 1;
					out[0] = keys[prev][1] + (weightA * splineDeltaA[0] >> 15) + (weightB * splineDeltaB[0] >> 15)
							+ (weightC * splineDeltaC[0] >> 15);
					out[1] = keys[prev][2] + (weightA * splineDeltaA[1] >> 15) + (weightB * splineDeltaB[1] >> 15)
							+ (weightC * splineDeltaC[1] >> 15);
					z = keys[prev][3] + (weightA * splineDeltaA[2] >> 15) + (weightB * splineDeltaB[2] >> 15)
							+ (weightC * splineDeltaC[2] >> 15);
				} else {
					int t = ((time >> 1) - (startTime << 15)) / (endTime - startTime);
					out[0] = keys[prev][1] + (t * (keys[end][1] - keys[prev][1]) >> 15);
					out[1] = keys[prev][2] + (t * (keys[end][2] - keys[prev][2]) >> 15);
					z = keys[prev][3] + (t * (keys[end][3] - keys[prev][3]) >> 15);
				}
			} else {
				out[0] = keys[end][1];
				out[1] = keys[end][2];
				z = keys[end][3];
			}
			out[2] = z;
			return true;
		}
		return false;
	}

	private void updateChasers(int elapsed) {
		int racerCount = player.behaviorMode + 1;
		int maxChasers = player.angle2;
		int allowed = 0;
		// Chasers (the aiCars) appear only once the heat gauge (player.cash) reaches 100 after
		// 15000 of race time, in mode 5, or during frenzy (player.enabled).
		if (player.cash >= 100 && this.elapsed >= 15000 || player.blend == 5 || player.enabled) {
			if (racerCount != 1) {
				// Each rival more than 2000 from the camera allows one chaser, up to maxChasers; a
				// player without rivals gets all of them.
				if (racerCount > 1) {
					for (int k = 1; k < racerCount; k++) {
						if (units[k].cameraDistance > 2000 && allowed < maxChasers) {
							allowed++;
						}
					}
				}
			} else {
				allowed = maxChasers;
			}
			if (player.enabled) {
				// Frenzy fills the spawn timer three times as fast.
				elapsed *= 3;
			}
			spawnTimer += elapsed;
			// The distance travelled is the wheel turn units[0] adds to its mirrorKart.
			if (allowed > 0 && spawnTimer > 4000 && (units[0].mirrorKart.pitch > 2000 || player.blend == 5)) {
				// release the first idle chaser
				for (int k = 0; k < allowed; k++) {
					if (!aiCars[k].paused) {
						continue;
					}
					aiCars[k].paused = false;
					aiCars[k].lateralSpeed = 0;
					aiCars[k].lapsDone = units[0].lapsDone;
					activeChasers++;
					respawnCar(k, false);
					break;
				}
			}
			if (units[0].mirrorKart.pitch > 2000) {
				// Chasers more than 4000 from the camera and unseen for over 4000 (ageTicks) return
				// to idle and give back their count.
				for (int k = 0; k < maxChasers; k++) {
					if (!aiCars[k].paused && aiCars[k].cameraDistance > 4000 && aiCars[k].ageTicks > 4000) {
						aiCars[k].paused = true;
						activeChasers--;
					}
				}
			}
		}
	}

    // --- Methods ---
    private void updateAi() {
        // mode is read once, at the start of the update, before any events fire.
        final int mode = player.blend;

        // Finish-line detection for the first two cars, in the tutorial race (player.culled, which
        // also resets lastSide when the race loads): the line is waypoint 175 of the route.
        if (player.culled) {
            if (units[0].waypoint >= 175 || units[1].waypoint >= 175) {
                // lastSide is set only once, to whichever car crossed first. Unit 0 is tested
                // last, so if both cross in the same call, unit 0 wins.
                if (lastSide == -1) {
                    if (units[1].waypoint >= 175) lastSide = 1;
                    if (units[0].waypoint >= 175) lastSide = 0;
                }
                if (units[0].waypoint >= 175 && !tutorialLineCrossed) {
                    // Runs only when unit 1 crossed first. tutorialLineCrossed makes event 8 fire once per
                    // race.
                    if (lastSide != 0) {
                        player.finished = true;
                        player.dead = false;
                        selectScript();
                    }
                    triggerEvent(8);
                    tutorialLineCrossed = true;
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
                // Opponents are units[1..behaviorMode]. A negative waypointGap (laps counted)
                // always counts as ahead, zero compares rankOffset (checkpoints ahead of unit 0),
                // and a positive one never counts. With two opponents
                // ahead, place is 3.
                for (int i = 1; i < player.behaviorMode + 1; i++) {
                    if (units[i].waypointGap < 0) {
                        place++;
                    } else if (units[i].waypointGap == 0) {
                        if (units[0].rankOffset < units[i].rankOffset) place++;
                    }
                }
                racePlace = place;
                if (units[0].lapsDone >= player.pitch) {
                    requestExit();
                }
                break;
            }

            case 1: {
                if (state != 1) break;
                if (units[1].aiState == 4) {
                    racePlace = 1;
                    requestExit();
                } else if ((elapsed - 5000) < player.aiState) {
                    if (player.braking) {
                        if (units[0].lapsDone >= player.pitch
                            || units[1].lapsDone >= player.pitch) {
                            racePlace = 2;
                            requestExit();
                            break;
                        }
                        return;
                    }
                    return;
                } else {
                    racePlace = 2;
                    requestExit();
                }
                break;
            }

            case 2: {
                if (state != 1) break;
                // There is no break after this exit. If time has also run out in the same call,
                // racePlace is then set to 1 and requestExit runs a second time.
                if (units[0].aiState == 4) {
                    racePlace = 2;
                    requestExit();
                }
                if ((elapsed - 5000) < player.aiState) return;
                racePlace = 1;
                requestExit();
                break;
            }

            case 3: {
                if (state != 1) break;
                if (units[0].checkpoint >= pathLength) {
                    racePlace = 1;
                    requestExit();
                }
                if ((elapsed - 5000) < player.aiState) return;
                racePlace = 2;
                requestExit();
                break;
            }

            case 16: {
                if (state == 1 && units[0].checkpoint >= pathLength) {
                    racePlace = 1;
                    requestExit();
                }
                return;
            }

            case 6: {
                // Unlike modes 1-3, the exit checks in this mode run whatever the state is.
                if (units[1].aiState == 4) {
                    racePlace = 1;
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
                    if (units[0].lapsDone >= player.pitch) {
                        racePlace = 2;
                        requestExit();
                    }
                } else {
                    racePlace = 2;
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
                if (units[0].lapsDone >= player.pitch) {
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

    // The speed needle and the gauges renderHud draws read units[0].lastSpeed and damageMeter,
    // which Kart keeps current on every update, so nothing is left to hold here.
    private void updateSpeedometer() {
    }

    private void renderRaceScene() {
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
                renderMarker(tx, ty, tz);
            }
        } else if ((player.blend == 1 || player.blend == 6) && state != 7) {
            final float tx = units[1].posX, ty = units[1].posY;
            // The marker floats 400 units above the opponent car.
            final int tz = units[1].altitude + 400;
            renderMarker(tx, ty, tz);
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

            setViewport(ox, oy, 32, 32);
            graphics3D.clear(minimapBackground);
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
                        // Finished pickups blink between meshes 2 and 1 as bit 0x100 of stateTime
                        // changes. Unfinished ones use mesh 0.
                        idx = (stateTime & 0x100) != 0 ? 2 : 1;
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
        drawRaceOverlay();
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
                    drawDigits(digitImages, racePlace, 145, 50, 1, 8);
                    drawDigits(digitImages, player.behaviorMode + 1, 160, 50, 1, 8);
                    drawQuad(lapLabels[language], 96, 60);
                    // The shown lap is lapsDone+1, clamped to 1..pitch, so it never reads past the
                    // total.
                    int l = units[0].lapsDone + 1;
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

                drawRect(wx - 4, wy - 4, 40, 40, 0x00ffffff);
                drawRect(wx - 3, wy - 3, 38, 38, 0x00000000);
                drawRect(wx - 2, wy - 2, 36, 36, 0x00000000);
                if (gauge > 0) {
                    final int bx = wx - 3, by = wy - 3;
                    final int x2 = bx + 32 + 5;
                    final int y2 = by + 32 + 5;
                    int activate = 255;
                    if (gauge >= 36) {
                        // Full gauge blinks.
                        if ((stateTime & 0x200) == 0) {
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

                drawRect(wx - 1, wy - 1, 34, 34, 0x00ffffff);
                drawLine(cx, cy - 2, cx, cy + 2, 0x00ffffff);
                drawLine(cx - 1, cy - 1, cx + 1, cy - 1, 0x00ffffff);
            }
        }

        setViewport(0, 0, width, height);
        drawSoftKeyBar();
        if (state == 1) drawQuad(312, 0, height - 16);
    }

    private void applyCheat(int key) {
        if (key == 1) {
            activeUnit.downforceFactor += 100000;
            return;
        }
        if (key == 19) {
            showNotice = true;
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
                activeUnit.buttonState[i] = 99;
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
        if ((stateFlags & 0x2000) == 0) {
            if ((stateFlags & 0x1000) == 0) return;
            if (key == 12) {
                // Clears the 15-character name before the profile is deleted and the mode
                // switches.
                for (int i = 0; i < 15; i++) activeUnit.nameChars[i] = '\0';
                activeUnit.save();
                forceRepaint();
                setGameState(16384);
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
                units[0].heading2 += 8388608;
                units[0].heading2 &= 0xffffff;
                units[0].onTrack = false;
                hudFlags |= 2;
            } else {
                units[0].onTrack = true;
            }
        }
    }

    // Executes one story-script command; its operands are read with nextScriptWord().
    private boolean handleEvent(int event) {
        // dialogType is reset on every command, so commands that do not set it leave 0.
        dialogType = 0;
        switch (event) {
        case -99:
            flushPendingEffects();
            return false;
        case -13:
        case -2:
        case -1:
            portraitImage = nextScriptWord();
            dialogText = nextScriptWord();
            if (event == -13) {
                dialogType = 7;
            } else if (event == -2) {
                dialogType = 2;
            } else if (event == -1) {
                dialogType = 1;
            }
            // The copy lets the optional second string and the -13 suffix be appended without
            // touching strings[]. With no second operand, dialogExtraText is -1.
            String string = new String(strings[dialogText]);
            if (peekScriptWord() > 0) {
                dialogExtraText = nextScriptWord();
                string = string + " " + strings[dialogExtraText];
            } else {
                dialogExtraText = -1;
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
                loadImage(portraitImage, false);
                if ((eventFlags & 0x1) != 0) {
                    if (storyImage != portraitImage) {
                        unloadImage(storyImage);
                    }
                }
                eventFlags |= 0x1;
                storyImage = portraitImage;
                // Bit 0x8 loads image 82 once, and only for the -2 command. Bits 0x2 and 0x4 do
                // the same for images 56 and 52.
                if ((eventFlags & 0x8) == 0) {
                    if (dialogType == 2) {
                        eventFlags |= 0x8;
                        loadImage(82, false);
                    }
                }
                if ((eventFlags & 0x2) == 0) {
                    eventFlags |= 0x2;
                    loadImage(56, false);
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
            handleEvent(nextScriptWord());
            return true;
        case -10:
            dialogText = nextScriptWord();
            dialogType = 5;
            itemCount = font.wrapText(strings[dialogText], 0, strings[dialogText].length(), width - 5, (height >> 1) + 15, 1, 0);
            scrollPos = 0;
            textSpeed = 2;
            try {
                if ((eventFlags & 0x4) == 0) {
                    eventFlags |= 0x4;
                    loadImage(52, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
                assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_state_story_share.hpp", 713, e.toString());
            } catch (Error e) {
                assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_state_story_share.hpp", 713, e.toString());
            }
            return true;
        case -9:
            dialogText = nextScriptWord();
            dialogType = 4;
            return true;
        case -7: {
            // The operand is consumed even when the player is not culled, so the stream stays in
            // step.
            int value = nextScriptWord();
            if (player.culled) {
                player.cash = 100;
                player.angle2 = 1;
                player.behaviorMode = 0;
                player.delayMs = value;
                changeState(1);
                return true;
            }
            return false;
        }
        case -6:
            flushPendingEffects();
            dialogType = 6;
            if (scriptKind == 2) {
                boolean proceed = true;
                if (player.dead && selectedChapter >= activeUnit.boostCharge) {
                    if (config.angle2 == 3) {
                        try {
                            forceRepaint();
                            setGameState(4098);
                            // proceed stays true if setGameState throws, so updateRaceProgress still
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
                        activeUnit.downforceFactor -= chapterLossPenalties[selectedChapter];
                        // downforceFactor is clamped at 0 after the cell-width deduction.
                        if (activeUnit.downforceFactor < 0) activeUnit.downforceFactor = 0;
                        if (activeUnit.boostCharge <= 3) activeUnit.delayMs = activeUnit.boostCharge;
                        activeUnit.save();
                    }
                }
                if (proceed) updateRaceProgress();
            } else if (scriptKind != 3) {
                if (player.culled) {
                    activeUnit.braking = true;
                    activeUnit.keys[config.angle2] = 0;
                    activeUnit.save();
                    updateRaceProgress();
                } else if (scriptKind == 4) player.alive = false;
                else {
                    if (scriptKind == 5) {
                        activeUnit.cash = player.cash;
                        activeUnit.save();
                    } else if (activeUnit.keys[config.angle2] <= player.delayMs) {
                        activeUnit.keys[config.angle2] = player.delayMs + 1;
                        activeUnit.cash = player.cash;
                        activeUnit.save();
                    }
                    updateRaceProgress();
                }
            } else updateRaceProgress();
            // scriptPos is cleared on every path through -6, and -6 always returns false.
            scriptPos = 0;
            return false;
        case -5:
            forceRepaint();
            flushPendingEffects();
            changeState(1);
            return true;
        case -4:
            activeUnit.incrementRaceTicks();
            return false;
        case -3: {
            int spawnId = nextScriptWord();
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
                    if (spawnId == 3) setCamera(-15616, 22784, -128, 0, 0, 1048576);
                    else placeAtRoutePoint(0);
                } else setCamera(-64512, 25600, 0, 0, 0, 0);
            } else {
                switch (spawnId) {
                case 0:
                case 1:
                case 2:
                case 16:
                    setCamera(84000, -750, 0, 0, 0, 4194304);
                    break;
                default:
                    setCamera(84000, 0, 0, 0, 0, 4194304);
                }
            }
            int itemTotal = nextScriptWord();
            int item = 0;
            // For spawns 8 and 15 outside selectedChapter 1, slot 0 is skipped. Both bounds move up by
            // one, so the same number of operands is still read, into items 1..itemTotal.
            if ((spawnId == 8 || spawnId == 15) && selectedChapter != 1) {
                itemTotal++;
                item++;
            }
            while (item < itemTotal) {
                if (!isSoftKey(spawnId, item)) setItemState(item, nextScriptWord());
                else nextScriptWord();
                item++;
            }
            checkpointIndex = 0;
            // A key press runs this on the event thread: the run loop skips its updates while the
            // cutscene loads, so advanceScene never reads its tracks half loaded.
            loading = true;
            changeState(7);
            loading = false;
            return true;
        }
        default:
            // An unknown command is reported and then treated as handled, returning true.
            assertNonZero(0, "d:\\ptotest\\ff_fugitive\\src\\game_state_story_share.hpp", 950);
        }
        return true;

    }

    // The race time stays in elapsed, which the records below and the results pages read
    // directly, so nothing else is kept here.
    private void countdown(int raceTime) {
    }

    private void updateRecords() {
        player.finished = true;
        stateTime = resultPage = 0;
        alertCode = 0;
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
            // When lapsDone has reached pitch, the time is forced to 60004999, so the recorded
            // value becomes 59999999.
            if (units[0].lapsDone >= player.pitch) elapsed = 60004999;
            if (elapsed - 5000 < activeUnit.bestChaseTimes[player.dataOffset / 2]) {
                activeUnit.bestChaseTimes[player.dataOffset / 2] = elapsed - 5000;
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
        // Blend 2 in state 5 drops to state 4 with racePlace 2. This must run before the state
        // 5/6 check below so that check no longer applies.
        if (player.blend == 2 && state == 5) {
            state = 4;
            racePlace = 2;
        }
        if (state == 5 || state == 6) {
            racePlace = player.behaviorMode + 1;
            if (state == 5) player.active2 = true;
        }
        // dead is set only outside states 5 and 6, and only when racePlace is 1.
        if ((player.active || player.alive) && state != 5 && state != 6 && racePlace == 1) player.dead = true;
        if (player.active) activeUnit.cash = player.cash;
        if (player.dead) {
            if (player.delayMs != -2) {
                if (player.delayMs == -1) {
                    activeUnit.downforceFactor += config.delayMs;
                    int i = config.angle2;
                    // Progress in buttonState only moves forward: it is raised to alpha + 1 unless
                    // it is already higher.
                    if (activeUnit.buttonState[i] <= player.alpha) activeUnit.buttonState[i] = player.alpha + 1;
                    int target = challengeTargetTimes[player.dataOffset / 2][player.alpha];
                    int multiplier = 9;
                    int time = elapsed - 5000;
                    if (units[0].damageMeter != 0) {
                        // The multiplier falls linearly from 9 as damageMeter grows, truncated
                        // and then floored at 1. For example, 44800 gives 9 - (int)4.5 = 5, and
                        // anything from about 79650 upward gives 1. A distance of 0 skips the
                        // formula and keeps 9.
                        multiplier = 9 - (int) (9.0F * ((float) units[0].damageMeter / 89600.0F));
                        if (multiplier < 1) multiplier = 1;
                    }
                    // The integer division truncates before multiplying. For example, target 90000
                    // and time 72500 give 17500 / 1000 = 17, and 17 * 5 = 85. A time over target
                    // gives a negative bonus that lowers cachedHighscore.
                    int bonus = (target - time) / 1000 * multiplier;
                    activeUnit.cachedHighscore += bonus;
                    activeUnit.save();
                    if (isLoginOperator() || isGuestOperator()) gameOver = true;
                    else scorePostSent = tryContinue(activeUnit.cachedHighscore);
                } else {
                    // If either cash value is 100 or more, both become 85. A culled player then
                    // gets 0, overriding that.
                    if (activeUnit.cash >= 100 || player.cash >= 100) activeUnit.cash = player.cash = 85;
                    if (player.culled) activeUnit.cash = player.cash = 0;
                    if (!player.alive) activeUnit.downforceFactor += config.delayMs;
                }
            } else if (config.angle2 == 3) activeUnit.onTrack = true;
        }
        if (!player.alive) activeUnit.save();
        if (state == 6) {
            stateTime = 0;
            resultPage = 1;
        }
        if (player.lateralSpeed == 2) {
            if (!player.dead) selectScript();
            else resultPage = 1;
            // A pending -12 is consumed and keeps the current state with resultPage 0. Any other
            // value moves to state 8.
            if (peekScriptWord() != -12) changeState(8);
            else {
                nextScriptWord();
                resultPage = 0;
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
                    switch (selectedChapter) {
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

        // Only values up to 255 index colorTable (the profile's upgrades per car). Larger entries
        // give the player's car no upgrades.
        if (animFrames[0] <= 255) {
            units[0].mirrorKart.setButtons(activeUnit.colorTable[animFrames[0]]);
        }

    }

    private void releaseScene() {
        // Both flags are cleared before any release, so the scene counts as unloaded even if a
        // release below throws.
        sceneLoaded = false;
        sceneLoading = false;
        try {
            // The flag bits are checked in the order 8192, 4096, 16384. Only the first match is
            // released, because each branch returns.
            if ((stateFlags & 8192) != 0) {
                returnMenu = -1;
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
                    unloadImage(goFrames[language][i]);
                }

                unloadImage(noticeBanners[language]);
                unloadImage(finishBanners[language]);
                unloadImage(bustedBanners[language]);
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
                unloadImage(timerLabels[language]);
                unloadImage(placeLabels[language]);
                unloadImage(lapLabels[language]);
                unloadImage(272);
                unloadImage(368);
                prepareFrame();
                unloadImage(player.cosHeading);
                clearToast();
                if (dataArray != null) {
                    dataArray = null;
                    dataArray = null;
                }

                if (polygonCoords != null) {
                    polygonCoords = null;
                    polygonCoords = null;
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

                if (meshDrawn != null) {
                    meshDrawn = null;
                    meshDrawn = null;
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
                bonusCount = 0;
                bonusTimer = 0;
                bonusStep = 0;
                fadeTimer = 0;
                // collisionMap keeps its reference and only drops its nodes, while cameraLevel and
                // cameraProbe are dropped entirely.
                collisionMap.clearNodes();
                cameraLevel = null;
                cameraProbe = null;
                indexBuffer = null;
                colorBuffer = null;
                release3D();
                return;
            }

            if ((stateFlags & 4096) != 0) {
                resetGame();
                release3D();
                return;
            }

            if ((stateFlags & 16384) != 0) {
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
            if ((stateFlags & 8192) != 0) {
                init3D();
                createOffscreen();
                noticeStartTime = 0;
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
                releaseData(666);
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

                releaseData(660);
                // state is assigned directly before changeState(2) is called.
                state = 2;
                changeState(2);
            } else if ((stateFlags & 4096) != 0) {
                init3D();
                loadGarage();
            } else if ((stateFlags & 16384) != 0) {
                playEffect(642);
                prepareFrame();
                // An introStep of -99 is kept. Any other value restarts at 0.
                if (introStep != -99) {
                    this.introStep = 0;
                }

                this.screenTimer = 1;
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
            this.soundManager = new SoundManager(this);
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/data.bin"));
            int size = stream.readInt();
            // The first int is the byte length of the table. Only whole 4-byte groups become ints,
            // so a size of 10 gives 2 ints and bytes 8 and 9 are read but unused. readFully throws
            // if the stream is shorter than size.
            int count = size >> 2;
            this.packedData = new int[size >> 2];
            byte[] bytes = new byte[size];
            stream.readFully(bytes);

            // unpack big-endian ints
            for (int idx = 0; idx < count; idx++)
            {
                int offset = idx << 2;
                // The first byte needs no mask because its sign bits are shifted out. The other
                // bytes are masked so their sign extension does not overwrite the higher bytes.
                // For example, 80 00 00 01 gives 0x80000001 (-2147483647).
                this.packedData[idx] = bytes[offset] << 24 | (bytes[offset + 1] & 0xff) << 16 | (bytes[offset + 2] & 0xff) << 8 | bytes[offset + 3] & 0xff;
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

            RecordStore store = null;
            try
            {
                // The false argument does not create the store. A first run therefore lands in the
                // not-found branch, which writes the defaults. configRead stays false, so the
                // defaults stand.
                store = RecordStore.openRecordStore("config", false);
                store.getRecord(1, configBytes, 0);
                store.closeRecordStore();
                configRead = true;
            }
            catch (RecordStoreNotFoundException e)
            {
                this.saveSettings();
            }
            catch (Exception e)
            {
                // A failed read closes the store before the defaults are written back.
                closeStore(store);
                this.loadDefaultSettings();
                this.loadDefaultProgress();
                this.saveSettings();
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
                    this.soundOn = config[1] != 0;
                    // Once a valid record is read, soundOn ends up true whatever
                    // config[1] held.
                    this.soundOn = true;
                    this.soundLevel = config[2];
                    // Only the low 8 bits survive, as a signed value. For example, 300 becomes 44
                    // and 200 becomes -56.
                    this.language = (byte) config[3];
                    this.showNotice = config[4] != 0;
                    this.assertTrue(true, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\system_java.hpp", 310);
                }
                else
                {
                    this.saveSettings();
                }
            }

            // This is applied after the record is read, so a stored sound level takes effect on
            // launch.
            this.setSoundLevel(this.soundLevel);
            this.fireHeld = false;
            this.paused = false;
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
            this.font = new Kart(this, null);
            this.font.deactivate();
            this.font.loadFont(785);
            midlet.readAppProperties();
            this.messageIndex = 0;
            this.messageTimer = 0;
            this.messageVisible = false;
            this.textColor = 16777215;
            this.shadowColor = 8421504;
            this.fadeIn = false;
            this.fadeOut = false;
            this.hintMode = 0;
            this.loadImage(616, false);
            this.refreshMenu();
            this.fgColor = this.shadowColor;
            this.highlightColor = this.textColor;
            this.scrollOffset = 0;
            this.activeUnit = new Kart(this, false, false, false, false);
            this.config = new Kart(this, false, false, false, false, false, false);
            this.player = new Kart(this, false, false, false);
            this.transform = new Transform();
            this.score = 0;
            this.worldPaused = false;
            this.positionBuffer = new int[3];
            this.rotationBuffer = new int[3];
            this.ammo = 0;
            this.splineDeltaA = new int[3];
            this.splineDeltaB = new int[3];
            this.splineDeltaC = new int[3];
            this.randomSeeds = new int[3];
            this.levelScores = new int[3];
            this.randomTable = new int[3];
            this.horizonTransform = new Transform();
            this.horizonValues = new float[16];
            // 16384 is 0x4000, the intro state. keyPressed and run pick intro, menu (0x1000) or
            // game (0x2000) handling from these bits.
            this.stateFlags = 16384;
            this.stateTime = 0;
            this.finished = true;
            this.initScene();
            this.startTime = System.currentTimeMillis();
            this.frameEndTime = 0L;
            // With elapsedMs at 1, each loop pass sleeps 15 ms before the next frame.
            this.elapsedMs = 1L;
            this.drawDirty = false;
            // The canvas is only made current after every field above is set, so painting never
            // sees a half-built state.
            this.initialized = true;
            Display.getDisplay(midlet).setCurrent(this);
        }
    }

    private synchronized void updateIntro(int elapsed) throws IOException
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
                this.updateConnectionStatus();
            }
            else if (this.introStep == 1)
            {
                this.loadImage(610, false);
                this.loadImage(606, false);
                this.loadImage(600, false);
                this.loadImage(596, false);
                this.loadStage = 1;
                this.activeUnit.loadProfile();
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
                    // The language screen (step 3) is skipped when a language is saved, whose text
                    // loadLanguage() then loads. It is also skipped for operator types 2 and 3,
                    // whose options have no language entry, in which case language 0 is chosen.
                    if (!this.loadLanguage())
                    {
                        if (isAccountOperator() || isLoginOperator())
                        {
                            this.selectLanguage(0);
                            this.reloadTexts();
                            this.introStep++;
                        }
                    }
                    else
                    {
                        setLocale(this.dialogCharCount);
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
                    // Name entry is shown when community is on (an operator from the JAD);
                    // without it, the intro jumps from 7 straight to 8.
                    if (this.communityEnabled)
                    {
                        this.introStep = 7;
                        // nameChars must hold at least 11 chars and charOutBuffer at least 10.
                        for (int idx = 0; idx < 11; idx++)
                        {
                            this.nameChars[idx] = ' ';
                        }
                        for (int idx = 0; idx < 10; idx++)
                        {
                            this.charOutBuffer[idx] = ' ';
                        }
                        // No letter and no digit typed yet, and no key to cycle.
                        this.nameCursor = -1;
                        this.digitCursor = -1;
                        this.groupStart = 0;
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
                        this.charHeight = this.width >> 2;
                        // The pages of modes 6 and 7 offer two rows, choices 0 and 1.
                        this.optionMax = 1;
                        this.statusPending = true;
                        this.entryStartTime = this.stateTime;
                        this.entryMode = 4;

                        if (this.communityEnabled)
                        {
                            this.entryStartTime = this.stateTime;
                            if (!this.nameEntered)
                            {
                                new String(this.activeUnit.nameChars);
                                this.nameChecked = true;
                                boolean hasName = false;
                                // activeUnit.nameChars must hold at least 15 chars. NUL chars are
                                // dropped rather than ending the name, so {'A', '\0', 'B'} yields "AB".
                                for (int idx = 0; idx < 15; idx++)
                                {
                                    if (this.activeUnit.nameChars[idx] != '\0')
                                    {
                                        hasName = true;
                                        break;
                                    }
                                }

                                if (hasName)
                                {
                                    this.nickname = new String();
                                    for (int idx = 0; idx < 15; idx++)
                                    {
                                        if (this.activeUnit.nameChars[idx] != '\0')
                                        {
                                            this.nickname = this.nickname + this.activeUnit.nameChars[idx];
                                        }
                                    }
                                    this.hasPlayerName = true;
                                }
                                else
                                {
                                    this.hasPlayerName = false;
                                    this.dataReady = false;
                                    this.nickname = midlet.getNickname();
                                    // A null or empty default name counts as no name.
                                    this.hasPlayerName = this.nickname != null && this.nickname.length() > 0;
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
                                this.charWidth = 0;
                            }
                            this.statusPending = false;
                        }
                        else
                        {
                            this.copyNameToProfile();
                            this.refreshMenu();
                            this.setGameState(4096);
                        }
                        this.letterMode = true;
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
                this.setGameState(4096);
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
                    keys = keyToFlag(keyCode);
                }

                // Keys are ignored until the canvas is active and the loop has finished at least
                // one update.
                if (this.fireHeld && this.frameReady)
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
                        this.handleInput(keys);
                    }
                    else if ((this.stateFlags & 0x4000) != 0)
                    {
                        if (this.introStep == 7)
                        {
                            this.handleMenuKeys(keys);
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
                                    setLocale(this.introSelection);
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
                                    this.saveSettings();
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
        while (this.gameThread == Thread.currentThread() && !this.suspended)
        {
            if (this.exitRequested)
            {
                if (!memoryFullShown)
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
                        if (this.fireHeld)
                        {
                            if (this.finished)
                            {
                                this.stateTime += elapsed;
                            }

                            try
                            {
                                if ((this.stateFlags & 0x2000) != 0)
                                {
                                    if (!this.worldPaused)
                                    {
                                        if (this.state == 1)
                                        {
                                            this.tick(elapsed);
                                        }
                                        else if (this.state == 2)
                                        {
                                            this.advanceMenu(elapsed);
                                        }
                                        else if (this.state == 3)
                                        {
                                            // popupState 1 becomes 2 with choice 0, which resumes
                                            // play in the same pass. If hintMode is 7, it
                                            // is reset to 0 instead and the state-2 block is
                                            // skipped. Either way both popup fields are cleared
                                            // afterwards.
                                            if (this.popupState != 0 && this.popupClosed)
                                            {
                                                if (this.popupState == 1)
                                                {
                                                    if (this.hintMode != 7)
                                                    {
                                                        this.popupChoice = 0;
                                                        this.popupState = 2;
                                                    }
                                                    else
                                                    {
                                                        this.hintMode = 0;
                                                    }
                                                }

                                                if (this.popupState == 2)
                                                {
                                                    // Choice 4 or 5 sets hintMode 7. The next
                                                    // closed popup then resets the first unit and moves
                                                    // to 4097 (menu bit 0x1000 plus 1). Choice 5 also
                                                    // disables the session.
                                                    if (this.hintMode == 7)
                                                    {
                                                        this.units[0].lateralOffset = 0;
                                                        this.speed = 0;
                                                        this.distance = 0;
                                                        if (this.popupChoice == 5)
                                                        {
                                                            this.player.enabled = false;
                                                        }
                                                        this.forceRepaint();
                                                        this.setGameState(4097);
                                                    }
                                                    else if (this.popupChoice == 0)
                                                    {
                                                        this.state = this.pausedMenu;
                                                        this.setSoundLevel(this.soundLevel);
                                                        this.setWorldPaused(false);
                                                        this.resumeInput();
                                                    }
                                                    else if (this.popupChoice == 3)
                                                    {
                                                        // The controls text (set 1), shown as a
                                                        // scrolling page (hintMode 1).
                                                        this.forceRepaint();
                                                        this.loadMenuText(this.getTextFileName(1), false);
                                                    }
                                                    else if (this.popupChoice == 1)
                                                    {
                                                        if (this.pausedMenu != 2)
                                                        {
                                                            this.resetLevelState();
                                                            this.changeState(2);
                                                            this.nextMenu = 5;
                                                        }
                                                    }
                                                    else if (this.popupChoice == 4 || this.popupChoice == 5)
                                                    {
                                                        this.hintMode = 7;
                                                    }
                                                }

                                                this.popupState = 0;
                                                this.popupClosed = false;
                                            }
                                        }
                                        else if (this.state == 4 || this.state == 5 || this.state == 6)
                                        {
                                            if (this.resultPage == 0)
                                            {
                                                this.tick(elapsed);
                                                // In modes 4 to 6, result page 0 lasts 10 seconds
                                                // of stateTime, with stateTime reset when the page
                                                // advances.
                                                if (this.stateTime > 10000)
                                                {
                                                    if (this.player.blend == 2)
                                                    {
                                                        this.changeState(8);
                                                    }
                                                    else
                                                    {
                                                        this.resultPage++;
                                                        this.stateTime = 0;
                                                    }
                                                }
                                            }
                                        }
                                        else if (this.state == 7)
                                        {
                                            this.advanceScene(elapsed);
                                        }
                                    }
                                }
                                else if ((this.stateFlags & 0x1000) != 0)
                                {
                                    this.updateGarage(elapsed);
                                }
                                else if ((this.stateFlags & 0x4000) != 0)
                                {
                                    this.updateIntro(elapsed);
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                this.assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\scene_share.hpp", 454, e.toString());
                            }
                            catch (Error e)
                            {
                                this.assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\scene_share.hpp", 454, e.toString());
                            }

                            // This is set after the first active update and unlocks key handling
                            // in keyPressed.
                            this.frameReady = true;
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
                    // The sleep pads each frame toward 16 ms. A elapsedMs of 16 or more gives
                    // no sleep.
                    if (this.elapsedMs < 16)
                    {
                        Thread.sleep(16 - this.elapsedMs);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    this.assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\thegamej2me.hpp", 1009, e.toString());
                }
                catch (Error e)
                {
                    this.assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\thegamej2me.hpp", 1009, e.toString());
                }
                continue;
            }

            // With memoryFullShown set, the loop stops but the MIDlet is not destroyed.
            if (!memoryFullShown)
            {
                this.hideNotify();
                this.shutdown();
                midlet.notifyDestroyed();
            }
            break;
        }
    }

    final void changeState(int newState) {
        flash = true;
        // state keeps only the low byte, so newState must fit in a byte for later comparisons to
        // match.
        state = (byte)newState;
        if (newState != 3)
        {
            forceRepaint();
            System.gc();
        }
        // Every branch catches both Exception and Error and reports it with its own code, so the
        // pending menu handling and the clearing of flash still run afterwards, unless
        // assertWithMessage itself throws.
        try
        {
            if (newState == 1)
            {
                try
                {
                    hudX = 0;
                    inputBits = 0;
                    activeLevel = 0;
                    clearToast();
                    alarmLevel = 0;
                    elapsed = 0;
                    lapTimer = 0;
                    units[0].onTrack = true;
                    units[0].mirrorKart.finished = true;
                    if (player.blend == 3)
                    {
                        // Settling pass: each of the 50 steps moves the units, zeroes their
                        // velocities, resolves unit 0 against the other three, then applies
                        // updateMotion. They separate without gaining speed.
                        for (int k1 = 0; k1 < 50; k1++)
                        {
                            for (int l1 = 0; l1 < 4; l1++)
                            {
                                // 1310 is 65536/50, the same reciprocal form tick passes as inv.
                                units[l1].update(50, 1310);
                            }
                            for (int i2 = 0; i2 < 4; i2++)
                            {
                                units[i2].velX = 0;
                                units[i2].blend = 0;
                                units[i2].boostCharge = 0;
                            }
                            for (int j2 = 1; j2 < 4; j2++)
                            {
                                units[0].checkCollision(units[j2], 50, 1310);
                            }
                            for (int k2 = 0; k2 < 4; k2++)
                            {
                                units[k2].updateMotion(50, 1310);
                            }
                        }
                    }
                    tick(16);
                }
                catch (Exception exc)
                {
                    exc.printStackTrace();
                    assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 792, exc.toString());
                }
                catch (Error stop)
                {
                    assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 792, stop.toString());
                }
            } else
            if (newState == 2)
            {
                try
                {
                    forceRepaint();
                    nextMenu = -2;
                    inputBits = 0;
                    hasMenu = false;
                    loadImage(536, false);
                }
                catch (Exception exc)
                {
                    exc.printStackTrace();
                    assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 800, exc.toString());
                }
                catch (Error stop)
                {
                    assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 800, stop.toString());
                }
            } else
            if (newState != 3)
            {
                if ((newState == 4) || (newState == 5) || (state == 6))
                {
                    try
                    {
                        updateRecords();
                    }
                    catch (Exception exc)
                    {
                        exc.printStackTrace();
                        assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 816, exc.toString());
                    }
                    catch (Error stop)
                    {
                        assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 816, stop.toString());
                    }
                } else
                if (newState == 7)
                {
                    try
                    {
                        ammo = 0;
                        cameraPreset = 0;
                        units[0].lateralOffset = 0;
                        alarmLevel = 0;
                        damageShown = 0;
                        checkpointIndex = 0;
                        for (int i1 = 0; i1 < 10; i1++)
                        {
                            pickups[i1].paused = true;
                        }
                        // stateTime is still reset after returnToMenu runs.
                        if (loadCutscene() == -1)
                        {
                            returnToMenu();
                        }
                        stateTime = 0;
                    }
                    catch (Exception exc)
                    {
                        exc.printStackTrace();
                        assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 824, exc.toString());
                    }
                    catch (Error stop)
                    {
                        assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 824, stop.toString());
                    }
                } else
                if (newState == 8)
                {
                    try
                    {
                        // A lastScriptCommand of -6 skips fetching and handling the next script word.
                        if (lastScriptCommand != -6)
                        {
                            lastScriptCommand = nextScriptWord();
                            handleEvent(lastScriptCommand);
                        }
                    }
                    catch (Exception exc)
                    {
                        exc.printStackTrace();
                        assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 832, exc.toString());
                    }
                    catch (Error stop)
                    {
                        assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 832, stop.toString());
                    }
                } else
                if (newState == 9)
                {
                    inputBits = 0;
                    stateTime = 0;
                    damageShown = 0;
                    alarmLevel = 0;
                    checkpointIndex = 0;
                }
            } else
            {
                try
                {
                    inputBits = 0;
                    stateTime = 0;
                    hasAlert = false;
                    alertCode = 0;
                    clearSlots();
                    updateWorld();
                    handlePointer(642, 0);
                    clearEffect(642);
                    popupChoice = 0;
                    hintMode = 0;
                }
                catch (Exception exc)
                {
                    exc.printStackTrace();
                    assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 808, exc.toString());
                }
                catch (Error stop)
                {
                    assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 808, stop.toString());
                }
            }
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
            assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 843, exc.toString());
        }
        catch (Error stop)
        {
            assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 843, stop.toString());
        }
        // State 3 skips both the forced repaint and this pause. State 2 has already cleared
        // hasMenu, so it never reaches startPause.
        if (newState != 3 && hasMenu)
        {
            try
            {
                hasMenu = false;
                startPause();
            }
            catch (Exception exc)
            {
                exc.printStackTrace();
                assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 852, exc.toString());
            }
            catch (Error stop)
            {
                assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 852, stop.toString());
            }
        }
        flash = false;
    }

    /**
     * A race event moves to the race sub-state it names: 5 ends the race (busted), 8 resumes the
     * story script and 9 shows the tip for pickupMask. Each tip shows once per race: the tip
     * screen sets its bit in blockMask, and a blocked tip is skipped here.
     */
    final void triggerEvent(int newState) {
        if (newState == 9 && (blockMask & pickupMask) != 0) {
            return;
        }
        changeState(newState);
    }

    private void tick(int step) {
        damageShown -= step;
        if (damageShown < 0) {
            damageShown = 0;
        }
        if (alarmLevel > 0 || checkpointIndex != 0) {
            // From here on step is a third of the caller's value for the rest of tick, including
            // the timer, the physics and the camera.
            step /= 3;
            alarmLevel -= step;
            if (alarmLevel < 0) {
                alarmLevel = 0;
            }
            applyEnvironmentPreset();
        }
        if (state == 1 && (hudFlags & 8) == 0) {
            elapsed += step;
            // Integer division truncates toward zero, so this holds once elapsed passes 5000 (6000
            // - 5001 = 999 gives 0). After that lapTimer grows with each step.
            if ((6000 - elapsed) / 1000 <= 0) {
                lapTimer += step;
            }
        }
        // Bit 0x10000 cycles envPreset through 0, 1, 2 and is cleared (-65537 is ~0x10000), so
        // each press advances the preset only once.
        if ((inputBits & 65536) == 65536) {
            envPreset++;
            if (envPreset >= 3) {
                envPreset = 0;
            }
            applyEnvironmentPreset();
            inputBits &= -65537;
        }

        if (step != 0) {
            // inv is the step's reciprocal in 16.16 fixed point, e.g. step 16 gives 4096. The 1310
            // and 2114 passed elsewhere have the same form: 65536/50 and 65536/31.
            int inv = 65536 / step;
            // Insertion sort of the pickups by finish time
            for (int s = 1; s < 10; s++) {
                int key = pickups[s].rankOffset;
                Kart item = pickups[s];
                int r = s;
                // Uses a strict comparison, so karts with equal rankOffset keep their order. The
                // break at slot 0 stops the scan before index -1.
                while (pickups[r - 1].rankOffset > key) {
                    pickups[r] = pickups[r - 1];
                    if (--r <= 0) {
                        break;
                    }
                }
                pickups[r] = item;
            }
            if (player.braking) {
                wrapHighwayLap();
            }
            for (int p = 0; p < 10; p++) {
                enemyPool[p].integrate(step);
            }
            hudX += step;
            // Fixed 31-unit sub-steps with the remainder carried over: hudX 20 plus step 16 gives
            // 36, so one update runs and 5 carries to the next tick.
            for (; hudX >= 31; hudX -= 31) {
                for (int r = 0; r < 10; r++) {
                    enemyPool[r].update(31, 2114);
                }
            }
            if (elapsed < 5000) {
            if (player.paused) {
                    units[0].downforceFactor = 500000000;
                    if (trackSelection == 27) {
                        units[1].downforceFactor = 500000000;
                    }
                } else {
                    for (int r = 0; r < 10; r++) {
                        pickups[r].lastSpeed = 0;
                        pickups[r].velX = 0;
                        pickups[r].blend = 0;
                        pickups[r].reverseTimer = 0;
                    }
                }
            }
            for (int r = 0; r < 10; r++) {
                // Paused karts and those older than 2000 ticks take part in no collision. A pair
                // is tested only when both are within 1500 of each other on both axes, and each
                // pair is tested once.
                if (pickups[r].paused || pickups[r].ageTicks > 2000) {
                    continue;
                }
                for (int w = r + 1; w < 10; w++) {
                    if (!pickups[w].paused && pickups[w].ageTicks <= 2000
                            && Math.abs(pickups[r].posX - pickups[w].posX) < 1500
                            && Math.abs(pickups[r].posY - pickups[w].posY) < 1500) {
                        pickups[r].checkCollision(pickups[w], step, inv);
                    }
                }
            }
            if (!player.finished) {
                updateChasers(step);
                updateGuards(step);
            }
            for (int r = 0; r < 10; r++) {
                enemyPool[r].updateMotion(step, inv);
            }
        }
        if (state == 4 || state == 5) {
            units[0].velX = (int)(units[0].velX * 0.95F);
            units[0].blend = (int)(units[0].blend * 0.95F);
            for (int m = 0; m < player.angle2; m++) {
                aiCars[m].velX = (int)(aiCars[m].velX * 0.95F);
                aiCars[m].blend = (int)(aiCars[m].blend * 0.95F);
            }
        }
        updateCameraPosition(step);
        updateCameraRotation();
        if (!player.braking) {
            findNearestPoints();
        }
        updateAi();
        return;
    }



    private void updateCameraPosition(int step) {
        if (cameraLocked) {
            // The position follows unit 0 unless the player is both finished and braking.
            if (!player.finished || !player.braking) {
                cameraFocusX = units[0].posX;
                cameraFocusY = units[0].posY;
                cameraFocusAltitude = units[0].altitude;
            }
            if (false || 0 == 0) {
                bankIndex = units[0].heading2;

                if (state == 5 && !player.braking) {
                    // The target is 1/16 turn (22.5 degrees) past the current smoothed yaw.
                    bankIndex = cameraYaw + 1048576;
                }
                if (state == 4 && !player.braking && player.blend == 0) {
                    Kart hit = new Kart(this);
                    collisionMap.resolveCollision(enemyPool[0].indices[0] << 12, -enemyPool[0].indices[1] << 12, hit);
                    cameraFocusX = enemyPool[0].indices[0] << 4;
                    cameraFocusY = enemyPool[0].indices[1] << 4;
                    cameraFocusAltitude = hit.angularSpeed >> 8;
                    // Snaps both the target and the current yaw, a quarter turn (90 degrees) from
                    // the stored angle, and returns before any smoothing.
                    bankIndex = (enemyPool[0].indices[2] << 8) + 4194304;
                    cameraYaw = (enemyPool[0].indices[2] << 8) + 4194304;
                    units[0].lateralOffset = 0;
                    damageShown = 0;
                    envPreset = 10;
                    applyEnvironmentPreset();
                    return;
                }
                bankIndex &= 16777215;
                // While braking, a target outside 45 to 135 degrees leaves cameraYaw unchanged.
                if (player.braking && (bankIndex * 2.1457672E-005F < 45F
                        || bankIndex * 2.1457672E-005F > 135F)) {
                    return;
                }


                // Angles are 24-bit turns (0x1000000 is 360 degrees, 8388608 is 180). Shifting
                // cameraYaw by a full turn when it is more than half a turn from the target makes the
                // smoothing take the short way round. For example, cameraYaw 0x000100 and target
                // 0xFFFF00 give a difference near minus a full turn; adding 16777216 leaves 0x200.
                if (cameraYaw - bankIndex > 8388608) {
                    cameraYaw = cameraYaw - 16777216;
                } else {
                    if (cameraYaw - bankIndex < -8388608) {
                        cameraYaw = cameraYaw + 16777216;
                    }
                }
                cameraYaw = cameraYaw - bankIndex;
                // Works on the offset from the target. The offset is scaled by negLookup(-step *
                // 12) and shifted down 8 bits, then the target is added back and the result is
                // masked into 0..0xFFFFFF.
                cameraYaw = (cameraYaw >> 4) * (negLookup(-step * 12) >> 4) >> 8;
                cameraYaw = cameraYaw + bankIndex;
                cameraYaw = cameraYaw & 0xffffff;
            }
        }
    }

    private void updateCameraRotation() {
        // The value starts at 50 and rises by lastSpeed/2500, e.g. 100000 adds 40. A lateral offset
        // up to 750 adds offset/40. Above 750 it adds (3000 - offset)/100, which falls to 0 at
        // 3000 and goes negative beyond it. The total is clamped to 40..120.
        fadeAlpha = 50F;
        if (false || 0 == 0) {
            fadeAlpha += (float)units[0].lastSpeed / 2500F;
            if (units[0].lateralOffset > 0) {
                if (units[0].lateralOffset > 750) {
                    fadeAlpha += (float)(3000 - units[0].lateralOffset) / 100F;
                } else {
                    fadeAlpha += (float)units[0].lateralOffset / 40F;
                }
            }
            if (fadeAlpha >= 120F) {
                fadeAlpha = 120F;
            } else if (fadeAlpha <= 40F) {
                fadeAlpha = 40F;
            }
        }
        if (cameraLocked) {
            applyPerspective(fadeAlpha);
        }
        int newCameraDistance;
        if (cameraPreset == 2 || cameraPreset == 10) {
            newCameraDistance = followDistanceBias;
        } else {
            // The clamp to -300..500 comes before the lateral and followDistanceBias terms, so the final
            // distance can leave that range. A lastSpeed of 8000 gives 250, and an offset of 500
            // then subtracts 20.
            followDistance = units[0].lastSpeed >> 5;

            if (followDistance < -300) {
                followDistance = -300;
            } else if (followDistance > 500) {
                followDistance = 500;
            }
            if (units[0].lateralOffset > 0) {
                followDistance += (units[0].lateralOffset - 1500) / 50;
            }
            followDistance += followDistanceBias;
            newCameraDistance = followDistance;
        }
        followDistance = newCameraDistance;

        // cameraYaw >> 8 passes a 16-bit angle, so a 24-bit yaw maps to 0..65535.
        int bx = (sinFixed(cameraYaw >> 8) * followDistance) >> 14;
        int bz = (cosFixed(cameraYaw >> 8) * followDistance) >> 14;

        cameraTransform.setIdentity();
        cameraTransform.postTranslate((float)(cameraFocusX + bx) * 0.00390625F, (float)(cameraFocusAltitude + fogEnd) * 0.00390625F, (float)(cameraFocusY + bz) * 0.00390625F);
        float camRX = cameraPitch;
        float camRY = cameraYawOffset;
        if (cameraPreset != 2) {
            if (cameraPreset != 10) {
                cameraTransform.postRotate((float)cameraYaw * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
                cameraTransform.postRotate((float)camRX * 2.1457672e-05F, 1.0F, 0.0F, 0.0F);
                cameraTransform.postRotate((float)0 * 2.1457672e-05F, 0.0F, 0.0F, 1.0F);
                cameraTransform.postRotate((float)camRY * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);

                // Pulls the camera probe in as fadeAlpha rises: 40 gives 1493 and 120 gives 1152.
                int camerZ = (int)((6.5F - fadeAlpha / 60F) * 256F);
                cameraProbe.lateralOffset = units[0].wheels[2].lateralOffset;
                cameraProbe.frontGap = units[0].wheels[2].frontGap;
                cameraProbe.angularSpeed = units[0].wheels[2].angularSpeed;
                cameraProbe.laneStep = units[0].wheels[2].laneStep;
                int sin2 = sinFixed(cameraYaw >> 8);
                int cos2 = cosFixed(cameraYaw >> 8);
                int negCos2 = -cos2;
                // Two probe points sit 300 to either side of the heading. Each starts from a rear
                // wheel's data, and it keeps the probe point itself when resolveCollision leaves
                // laneStep at -1.
                int x1 = (cameraFocusX + ((camerZ * sin2) >> 14)) + ((-300 * negCos2) >> 14);
                int z1 = (cameraFocusY + ((camerZ * cos2) >> 14)) + ((-300 * sin2) >> 14);
                collisionMap.resolveCollision(x1 << 8, -z1 << 8, cameraProbe);
                if (cameraProbe.laneStep == -1) {
                    cameraProbe.lateralOffset = x1 << 8;
                    cameraProbe.frontGap = -z1 << 8;
                    cameraProbe.angularSpeed = cameraFocusAltitude << 8;
                }
                // Projects the probe onto the heading direction. The shorter of the two results is
                // used, so the camera stops at the nearer obstacle.
                int dist1 = (((cameraProbe.lateralOffset >> 8) - cameraFocusX) * sin2) + (((-cameraProbe.frontGap >> 8) - cameraFocusY) * cos2);
                dist1 = dist1 >> 14;
                cameraProbe.lateralOffset = units[0].wheels[3].lateralOffset;
                cameraProbe.frontGap = units[0].wheels[3].frontGap;
                cameraProbe.angularSpeed = units[0].wheels[3].angularSpeed;
                cameraProbe.laneStep = units[0].wheels[3].laneStep;
                int x2 = (cameraFocusX + ((camerZ * sin2) >> 14)) - ((-300 * negCos2) >> 14);
                int z2 = (cameraFocusY + ((camerZ * cos2) >> 14)) - ((-300 * sin2) >> 14);
                collisionMap.resolveCollision(x2 << 8, -z2 << 8, cameraProbe);
                if (cameraProbe.laneStep == -1) {
                    cameraProbe.lateralOffset = x2 << 8;
                    cameraProbe.frontGap = -z2 << 8;
                    cameraProbe.angularSpeed = cameraFocusAltitude << 8;
                }
                int dist2 = (((cameraProbe.lateralOffset >> 8) - cameraFocusX) * sin2) + (((-cameraProbe.frontGap >> 8) - cameraFocusY) * cos2);
                dist2 = dist2 >> 14;
                if (dist1 <= dist2) {
                    dist2 = dist1;
                }
                ambientLevel -= 0;
                ambientLevel = (ambientLevel * 200) >> 8;
                ambientLevel += 0;
                cameraTransform.postRotate(-((float)ambientLevel * 2.1457672e-05F), 1.0F, 0.0F, 0.0F);

                int height = 2;
                // The scale factors reduce to dist2 / 256, the same 1/256 position scale used by
                // postTranslate above.
                cameraTransform.postTranslate(0.0F, (float)height, dist2 * 0.00390625F * 256F * 0.00390625F);
            } else {
                // Adds half a turn to the yaw.
                float bM = bankIndex + 0x800000;
                cameraTransform.postRotate(bM * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
                cameraTransform.postRotate(camRX * 2.1457672e-05F, 1.0F, 0.0F, 0.0F);
                cameraTransform.postRotate(0 * 2.1457672e-05F, 0.0F, 0.0F, 1.0F);
                cameraTransform.postRotate(camRY * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
            }
        } else {
            float bM = bankIndex;
            // While braking, a yaw outside 20 to 150 degrees resets the preset and uses the
            // smoothed cameraYaw instead.
            if (player.braking && (bankIndex * 2.1457672e-05F < 20F || bankIndex * 2.1457672e-05F > 150F)) {
                envPreset = 0;
                applyEnvironmentPreset();
                bM = cameraYaw;
            }
            cameraTransform.postRotate(bM * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
            cameraTransform.postRotate(camRX * 2.1457672e-05F, 1.0F, 0.0F, 0.0F);
            cameraTransform.postRotate(0 * 2.1457672e-05F, 0.0F, 0.0F, 1.0F);
            cameraTransform.postRotate(camRY * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
        }
    }


    private void advanceScene(int step) {
        // ammo is a short, so the compound add narrows silently. A phase past 32767 wraps
        // negative.
        ammo += step;
        if (ammo < lastPhase) {
            sampleTrackSpline(randomSeeds, ammo << 16, tracks[0], trackCounts[0]);
            sampleTrackCurve(levelScores, ammo << 16, tracks[1], trackCounts[1]);
            sampleTrackCurve(randomTable, ammo << 16, tracks[2], trackCounts[2]);
            // randomTable[2] must not be 0, or this throws ArithmeticException. A value of 1024
            // gives 64.
            fadeAlpha = 65536 / randomTable[2];
            applyPerspective(fadeAlpha);
            cameraFocusX = cameraPosition[0];
            cameraFocusY = cameraPosition[1];
            cameraFocusAltitude = cameraPosition[2];
            ambientLevel = cameraAngles[0] + (levelScores[0] << 8);
            cameraYaw = cameraAngles[2] - (levelScores[1] << 8);
            horizonTransform.setIdentity();
            horizonTransform.postRotate((float)cameraAngles[2] * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
            horizonTransform.postRotate((float)cameraAngles[0] * 2.1457672e-05F, 1.0F, 0.0F, 0.0F);
            horizonTransform.postTranslate(-(float)randomSeeds[0] * 0.00390625F, -(float)randomSeeds[1] * 0.00390625F, randomSeeds[2] * 0.00390625F);
            horizonTransform.get(horizonValues);
            // Transform.get fills a row-major 4x4 matrix, so entries 3, 7 and 11 are the x, y and
            // z translation. The y part goes to cameraFocusAltitude and the z part to cameraFocusY.
            cameraFocusX = (int)(cameraFocusX + horizonValues[3] * 256F);
            cameraFocusY = (int)(cameraFocusY + horizonValues[11] * 256F);
            cameraFocusAltitude = (int)(cameraFocusAltitude + horizonValues[7] * 256F);
            cameraTransform.setIdentity();
            cameraTransform.postTranslate((float)cameraFocusX * 0.00390625F, (float)cameraFocusAltitude * 0.00390625F, (float)cameraFocusY * 0.00390625F);
            cameraTransform.postRotate((float)cameraYaw * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
            cameraTransform.postRotate(-((float)ambientLevel * 2.1457672e-05F), 1.0F, 0.0F, 0.0F);
            for (int a = 0; a < actorCount; a++) {
                int keyIndex = a;
                // For these cutscene ids (trackSelection), or when player.blend is 1, enemy slots
                // take the curves in reverse order.
                if (trackSelection == 27 || trackSelection == 24 || trackSelection == 25 || trackSelection == 26 || player.blend == 1) {
                    keyIndex = (actorCount - 1) - a;
                }
                // A slot is unpaused and placed only when both of its curves sample. Otherwise it
                // keeps its previous state.
                if (!sampleTrackSpline(randomSeeds, ammo << 16, actorTracks[keyIndex][0], actorTrackCounts[keyIndex][0])
                        || !sampleTrackCurve(levelScores, ammo << 16, actorTracks[keyIndex][1], actorTrackCounts[keyIndex][1])) {
                } else {
                    enemyPool[a].paused = false;
                    enemyPool[a].posX = cameraPosition[0];
                    enemyPool[a].posY = cameraPosition[1];
                    enemyPool[a].altitude = cameraPosition[2];
                    enemyPool[a].driftX = cameraAngles[0] + (levelScores[0] << 8);
                    enemyPool[a].driftY = cameraAngles[1] + (levelScores[2] << 8);
                    enemyPool[a].heading2 = cameraAngles[2] - (levelScores[1] << 8);
                    horizonTransform.setIdentity();
                    horizonTransform.postRotate((float)cameraAngles[2] * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
                    horizonTransform.postTranslate(-(float)randomSeeds[0] * 0.00390625F, -(float)randomSeeds[1] * 0.00390625F, randomSeeds[2] * 0.00390625F);
                    horizonTransform.get(horizonValues);
                    enemyPool[a].posX = (int)(enemyPool[a].posX + horizonValues[3] * 256F);
                    enemyPool[a].posY = (int)(enemyPool[a].posY + horizonValues[11] * 256F);
                    enemyPool[a].altitude = (int)(enemyPool[a].altitude + horizonValues[7] * 256F);
                    enemyPool[a].cameraDistance = 24999;

                    enemyPool[a].updateTransform();
                }
            }
            if (!player.braking) {
                findNearestPoints();
            }
            return;
        }
        // Pins the phase at its last frame before the settling steps and the return to the menu.
        ammo = (short)(lastPhase - 1);
        for (int d = 0; d < 10; d++) {
            for (int c = 0; c < 4; c++) {
                units[c].update(step, 1310);
            }
            for (int c = 0; c < 4; c++) {
                units[c].velX = 0;
                units[c].blend = 0;
                units[c].boostCharge = 0;
            }
            for (int c = 1; c < 4; c++) {
                units[0].checkCollision(units[c], step, 1310);
            }
            for (int c = 0; c < 4; c++) {
                units[c].updateMotion(step, 1310);
            }
        }
        if (trackSelection == 15 || trackSelection == 2 || trackSelection == 22 || trackSelection == 27 || trackSelection == 28) {
            player.paused = true;
            // Launch speed follows the heading and the top speed margin. For cutscene 27 it is cut to
            // a quarter, and units[1] uses units[0]'s topSpeed.
            units[0].velX = units[0].cosHeading * (units[0].topSpeed - units[0].lateralSpeed) >> 14;
            units[0].blend = units[0].dataOffset * (units[0].topSpeed - units[0].lateralSpeed) >> 14;
            if (trackSelection == 27) {
                units[0].velX >>= 2;
                units[0].blend >>= 2;
            }
            if (trackSelection == 27 || trackSelection == 22 || trackSelection == 28) {
                units[1].velX = units[1].cosHeading * (units[0].topSpeed - units[1].lateralSpeed) >> 14;
                units[1].blend = units[1].dataOffset * (units[0].topSpeed - units[1].lateralSpeed) >> 14;
            }
        }
        returnToMenu();
    }

    /**
     * Performs one step of loading a race, chosen by {@link #nextMenu}, and then
     * moves on to the next step. Once all steps are done the race stage is set.
     */
    private void advanceMenu(int direction) throws IOException
    {

        // A negative nextMenu means no load is running, so the call returns without advancing.
        if (nextMenu < 0) return;

        // Steps 15 and above finish the load; this path returns before the increment at the end,
        // so nextMenu keeps its value.
        if (nextMenu >= 15)
        {
            unloadImage(536);
            // Stage 8 is used when lateralSpeed is 2, otherwise stage 7.
            changeState(player.lateralSpeed == 2 ? 8 : 7);
            return;
        }

        switch (nextMenu)
        {
            case 1:
                // HUD and menu images
                loadImage(364, false);
                for (int i = 0; i < 9; i++) loadImage(countdownFrames[i], false);
                for (int i = 0; i < 3; i++) loadImage(goFrames[language][i], false);
                loadImage(noticeBanners[language], false);
                loadImage(finishBanners[language], false);
                loadImage(bustedBanners[language], false);
                loadImage(360, false);
                loadImage(356, false);
                loadImage(352, false);
                loadImage(348, false);
                loadImage(344, false);
                loadImage(340, false);
                loadImage(336, false);
                loadImage(332, false);
                loadImage(328, false);
                loadImage(324, false);
                // Digit d maps to id 360 - 4*d, so index 0 is 360 and index 9 is 324, the same ids
                // loaded just above.
                digitImages = new int[]{360,356,352,348,344,340,336,332,328,324};
                loadImage(376, false);
                loadImage(372, false);
                loadImage(320, false);
                loadImage(316, false);
                loadImage(280, false);
                loadImage(276, false);
                loadImage(308, false);
                loadImage(304, false);
                loadImage(296, false);
                loadImage(292, false);
                loadImage(288, false);
                loadImage(284, false);
                loadImage(300, false);
                loadImage(420, false);
                loadImage(timerLabels[language], false);
                loadImage(placeLabels[language], false);
                loadImage(lapLabels[language], false);
                loadImage(272, false);
                loadImage(368, false);
                playEffect(639);
                break;
            case 2: {
                    // Garbage is collected on both sides of the scene load so memory freed by
                    // earlier steps can be reclaimed around it.
                    System.gc();
                    loadScene(player.label);
                    System.gc();
                }
            break;

            case 3:
                loadImage(player.cosHeading, false);
                loadVertices(player.angle);
                if (!player.braking) loadPolygons(player.cameraY);
                System.gc();
                break;

            case 4:
            {
                int i;
                for (i = 0; i < 3; i++) {
                    aiCars[i] = new Kart(this, false, false);
                    aiCars[i].reset(-(i + 1));
                    aiCars[i].setIndices(indexData, checkpointCount, bonusTimer);
                    aiCars[i].paused   = true;
                    aiCars[i].finished = true;
                    aiCars[i].cash = 112;

                    // All three AI cars share the mirrorKart of aiCars[0], so its models must load
                    // on the first pass, and later changes to it affect every AI car.
                    if (i != 0) {
                        aiCars[i].mirrorKart = aiCars[0].mirrorKart;
                    } else {
                        aiCars[i].mirrorKart.loadModels(6, false, false);
                    }
                    aiCars[i].setDifficulty(6);
                }
                for (i = 0; i < 3; i++) {
                    enemies[i] = new Kart(this, false, false);
                    enemies[i].reset(-(i + 10));
                    enemies[i].paused        = true;
                    enemies[i].active = true;
                    enemies[i].setDifficulty(-1);

                    // When frontGap is -1 and the player is not braking, enemies get no models
                    // here.
                    if (player.frontGap == -1 && !player.braking) continue;
                    // Picks a model index from 0 to 4.
                    int v3 = Math.abs(nextRandom()) % 5;
                    enemies[i].mirrorKart.setCarColor(-1);
                    enemies[i].mirrorKart.buttonState[1] = -1;
                    enemies[i].mirrorKart.loadModels(v3, false, false);
                    enemies[i].mirrorKart.applyWingDecal();
                }

                // For example, a dataOffset of 3 gives 400.
                maxLaneShift = 100 + player.dataOffset * 100;

                // Each tier covers two dataOffset values: 0–1 gives case 0, 2–3 case 1, 4–5 case
                // 2, and 6 or more the default.
                int diff = player.dataOffset / 2;
                switch (diff) {
                    case 0:
                        aheadRange        = 15; aheadBoost  = 4;
                        behindRange           = 0; behindBoost = 60;
                        impactScale    = 1.0f;  menuOffset  = 5;
                        break;
                    case 1:
                        aheadRange        = 10; aheadBoost  = 8;
                        behindRange           = 0; behindBoost = 40;
                        impactScale    = 1.2f;  menuOffset  = 8;
                        break;
                    case 2:
                        aheadRange        = 10; aheadBoost  = 8;
                        behindRange           = 5; behindBoost = 30;
                        impactScale    = 1.2f;  menuOffset  = 12;
                        break;
                    default:
                        aheadRange        = 8;  aheadBoost  = 15;
                        behindRange           = 8; behindBoost = 30;
                        impactScale    = 1.4f;  menuOffset  = 17;
                        break;
                }
                // With blend 1 the range becomes 1 and aheadBoost triples, so 4 becomes 12.
                if (player.blend == 1) {
                    aheadRange = 1;
                    aheadBoost *= 3;
                }
            }
            break;

            case 5:
                // Cash comes from activeUnit when the player is active, otherwise 100 for blend 5
                // and 0 for anything else.
                player.cash = player.active ? activeUnit.cash : (player.blend == 5 ? 100 : 0);
                bankIndex  = player.braking ? 1 : 0;
                applyEnvironmentPreset();
                break;

            case 6:
                loadCollisionMap(player.driftX);
                loadModel(player.altitude, player.frontGap);

                if (!player.braking) {
                    if (player.active && player.delayMs == -1) {
                        // Tiers above 3 add no bonus.
                        switch (player.dataOffset/2) {
                            case 0: player.cash += 25; break;
                            case 1: player.cash += 35; break;
                            case 2: player.cash += 55; break;
                            case 3: player.cash += 75; break;
                        }
                    }

                } else {
                    // Start and end sit two waypoints in from each end; indexData holds 5 values
                    // per waypoint, so checkpointCount must be at least 3 for highwayEndWaypoint to
                    // follow highwayStartWaypoint.
                    highwayStartWaypoint = 2;
                    highwayEndWaypoint = checkpointCount - highwayStartWaypoint;
                    int startX = indexData[highwayStartWaypoint * 5 + 0] << 4;
                    // Coordinates are shifted left by 4, which multiplies each by 16.
                    highwayLapSpan = Math.abs((indexData[highwayEndWaypoint * 5 + 0] << 4) - startX);
                    player.cash=100;
                }


                // The cap also applies to the 100 set on the braking path, so that path ends at
                // 85; the earlier 25 to 75 bonuses can also push past it.
                if( player.cash > 85 )
                    player.cash=85;


                // Outside braking, highwayStartWaypoint keeps whatever value it already had.
                cameraFocusX        = indexData[highwayStartWaypoint * 5 + 0] << 4;
                cameraFocusY        = indexData[highwayStartWaypoint * 5 + 1] << 4;
                cameraFocusAltitude      = 0;

                if (player.damage == -1) {
                    if (player.blend == 6 || player.blend == 1) {
                        setupMesh("indicator.m3g");
                    } else {
                        mesh = null;
                    }
                } else {
                    loadTriangles(player.damage);
                    setupMesh("indicator.m3g");
                }

                break;

            case 7:
            {for (int i = 0; i < 4; i++) {
                // Existing karts are reused and only reset.
                if (units[i] == null) units[i] = new Kart(this, false, false);
                    units[i].reset(i);
                    units[i].setIndices(indexData, checkpointCount, bonusTimer);
                    units[i].findNearestTrackPoint();
                    units[i].paused       = true;
                    units[i].setDifficulty(0);
                }
                // Blend 3 and 16 start from the first lane point instead of the waypoint, with
                // checkpoint 2 already reached.
                if (player.blend == 3 || player.blend == 16) {
                    int laneX = laneOffsets[0], laneY = laneOffsets[1];
                    units[0].checkpoint = 2;
                    cameraFocusX       = laneX;
                    cameraFocusY       = laneY;
                }
                for (int i = 0; i < 3; i++) {
                    aiCars[i].setIndices(indexData, checkpointCount, bonusTimer);
                    aiCars[i].paused   = true;
                    aiCars[i].finished = true;
                    aiCars[i].cash = 112;
                }
                for (int i = 0; i < 3; i++) {
                    enemies[i].paused        = true;
                    enemies[i].active = true;
                    if (player.frontGap == -1 && !player.braking) continue;
                    // Skips enemies whose models were already loaded in step 4, so each enemy
                    // loads its models only once.
                    if (enemies[i].mirrorKart.bodyMesh != null) continue;
                    int v6 = Math.abs(nextRandom()) % 5;
                    enemies[i].mirrorKart.setCarColor(-1);
                    enemies[i].mirrorKart.buttonState[1] = -1;
                    enemies[i].mirrorKart.loadModels(v6, false, false);
                    enemies[i].mirrorKart.applyWingDecal();
            }}
            break;

            case 8:
                buildFrameTable();

                units[0].onTrack = true;
                units[0].paused    = false;
                units[0].cash = 128;
                // The low byte selects the model; for 1026, set in step 14, that is 2.
                units[0].mirrorKart.loadModels(animFrames[0] & 0xFF, true, true);
                units[0].mirrorKart.finished = true;
                units[0].setDifficulty(animFrames[0] & 0xFF);
                break;

            case 9:
            case 10:
            case 11:
            {
                // Steps 9 to 11 set up cars 1 to 3, but only cars below behaviorMode + 1 are used,
                // so behaviorMode 2 prepares cars 1 and 2.
                int carIdx = nextMenu - 9 + 1;
                if (carIdx < player.behaviorMode + 1) {
                    units[carIdx].onTrack = false;
                    units[carIdx].paused    = false;

                    // A value of -1 means pick at random: mode 0 gives 0–1, mode 1 gives 0–2, mode
                    // 2 gives 1–2 and mode 3 gives 2–3. Any other mode leaves -1, whose low byte
                    // is 255.
                    if (animFrames[carIdx] == -1) {
                        switch (opponentColorMode) {
                            case 0: animFrames[carIdx] =           Math.abs(nextRandom()) % 2; break;
                            case 1: animFrames[carIdx] =           Math.abs(nextRandom()) % 3; break;
                            case 2: animFrames[carIdx] = 1      +  Math.abs(nextRandom()) % 2; break;
                            case 3: animFrames[carIdx] = 2      +  Math.abs(nextRandom()) % 2; break;
                        }
                    }

                    // Values above 255 carry a colour in their upper bits; the low byte is still
                    // the model.
                    if (animFrames[carIdx] > 255) units[carIdx].mirrorKart.setCarColor(animFrames[carIdx]);
                    else  units[carIdx].mirrorKart.setCarColor(-1);

                    units[carIdx].mirrorKart.loadModels(animFrames[carIdx] & 0xFF, false, true);
                    // Once any opponent is set up, the player's mirrorKart no longer has the
                    // finished flag set in step 8.
                    units[0].mirrorKart.finished = false;
                    // Every opponent takes its difficulty from the low byte of animFrames[0], not
                    // from its own entry.
                    units[carIdx].setDifficulty(animFrames[0] & 0xFF);
                }
                break;
            }

            case 12:
            {
                int i, j;
                for (i = 0; i < 4; i++) {
                    units[i].posX   = cameraFocusX;
                    units[i].posY   = cameraFocusY;
                    units[i].altitude = 0;
                    units[i].findNearestTrackPoint();
                }

                // The shifts by 14 below treat these results as fixed-point values with 14
                // fraction bits.
                int dirX = -sinFixed(units[0].heading2 >> 8);
                int dirZ = -cosFixed(units[0].heading2 >> 8);
                // 4194304 is 2^22, a quarter of the 24-bit range that heading2 is masked to, which
                // gives the perpendicular direction.
                int perpX = -sinFixed((units[0].heading2 + 4194304) >> 8);
                int perpZ = -cosFixed((units[0].heading2 + 4194304) >> 8);

                // Line the karts up behind each other, alternating left and right
                int perpSign = 0;
                for (j = 0; j < 4; j++) {
                    // Karts sit 1, 1001, 2001 and 3001 units along the heading, with lateral
                    // offsets of -400, +400, -400 and +400.
                    int ahead = 1 + j * 1000;
                    units[j].posX = cameraFocusX + ((dirX * ahead) >> 14);
                    units[j].posY = cameraFocusY + ((dirZ * ahead) >> 14);
                    int lateral = perpSign != 0 ? 400 : -400;
                    units[j].posX += (perpX * lateral) >> 14;
                    units[j].posY += (perpZ * lateral) >> 14;
                    perpSign = perpSign != 0 ? 0 : 1;
                    units[j].findNearestTrackPoint();
                }

                // For blend 3 and 16, units[0] is turned to face from lane point 0 toward the
                // point stored at indices 3 and 4; the grid positions set above are left as they
                // are.
                if (player.blend == 3 || player.blend == 16) {
                    int laneX  = laneOffsets[0], laneY  = laneOffsets[1];
                    int laneFX = -(laneOffsets[3] - laneX) << 16;
                    int laneFZ = -(laneOffsets[4] - laneY) << 16;
                    cameraFocusX  = laneX;
                    cameraFocusY  = laneY;
                    units[0].heading2 = fixedAtan2(laneFX, laneFZ) & 0xFFFFFF;
                }


                // This is the average x spacing between the first and last waypoint, plus
                // highwayLapSpan; checkpointCount must not be zero.
                int wpN  = units[0].indices[(units[0].checkpointCount - 1) * 5 + 0] << 4;
                int wp0  = units[0].indices[0x00] << 4;
                parallaxFactor = Math.abs(wpN - wp0) / units[0].checkpointCount + highwayLapSpan;
                // The initial heading becomes the reference for cameraYaw and lastHeading.
                cameraYaw = units[0].heading2;
                lastHeading = cameraYaw;

                }break;

            case 13:
            {if (player.angle2 < 0) {
                    // A negative angle2 is replaced by a default from dataOffset: 0–1 gives 1, 2–5
                    // gives 2, and 6 or more gives 3.
                    player.angle2 = (player.dataOffset < 2) ? 1 : (player.dataOffset < 6) ? 2 : 3;
                }

                int j = 0;
                // Both arrays list the same karts in the same order: units, then aiCars, then
                // enemies.
                pickups = new Kart[10];
                enemyPool = new Kart[10];
                for (; j < 4;) pickups[j] = units[j++];
                for (j = 0; j < 3;) pickups[j + 4] = aiCars[j++];
                for (j = 0; j < 3;) pickups[j + 4 + 3] = enemies[j++];
                for (j = 0; j < 4;) enemyPool[j] = units[j++];
                for (j = 0; j < 3;) enemyPool[j + 4] = aiCars[j++];
                for (j = 0; j < 3;) enemyPool[j + 4 + 3] = enemies[j++];

                // Two passes of update, collision and updateMotion, with velX, blend and boostCharge
                // zeroed each time, move the grid karts before the countdown begins.
                for (j = 0; j < 2; j++) {
                    int k;
                    for (k = 0; k < 4;) units[k++].update(direction, 1310);
                    for (k = 0; k < 4; k++) {
                        units[k].velX = 0;
                        units[k].blend  = 0;
                        units[k].boostCharge      = 0;
                    }
                    for (k = 1; k < 4;) units[0].checkCollision(units[k++], direction, 1310);
                    for (k = 0; k < 4;) units[k++].updateMotion(direction, 1310);
                }

                for( int i = 0; i < 3; i++ )
                    enemies[i].paused=true;


                // The camera is brought to the grid the same way tick moves it each frame.
                updateCameraPosition( 100 );
            }
                updateCameraRotation();
                break;

            case 14:
                if (player.culled) {
                    initialized = false;
                    player.angle2    = 0;
                    attemptCount    = 0;
                    player.paused       = false;
                    // The low byte of 1026 is 2, which step 8 reads as the model index.
                    animFrames[0]
                            = 1026;
                    setItemState(0, animFrames[0]);
                    lastSide   = -1;
                }

                if (player.lateralSpeed != 2) {
                    if (!player.braking) {
                        if (player.blend == 7) {
                            setCamera(0, 0, 0, 0, 0, 4194304);
                            placeAtSpawn(21, 1);
                            placeAtRoutePoint(0);

                        } else if (player.blend == 5) {
                            setCamera(0, 0, 0, 0, 0, 4194304);
                            setItemState(1, 6);
                            setItemState(2, 6);
                            placeAtSpawn(22, 1);
                            placeAtRoutePoint(0);

                        } else if (player.blend == 16) {
                            setCamera(0, 0, 0, 0, 0, 4194304);
                            placeAtSpawn(21, 1);
                            placeAtRoutePoint(0);
                        } else {
                            switch (player.behaviorMode) {
                                case 1: placeAtSpawn(24, 1); break;
                                case 2: placeAtSpawn(25, 1); break;
                                case 3: placeAtSpawn(26, 1); break;
                            }
                            placeAtRoutePoint(0);
                        }
                    } else if (player.blend == 6) {
                        setItemState(0, 6);
                        setItemState(1, 2562);
                        placeAtSpawn(27, 1);
                        setCamera(0, 0, 0, 0, 0, 4194304);
                    } else {
                        setCamera(0, 0, 0, 0, 0, 4194304);
                        placeAtSpawn(15, 1);
                    }
                } else {
                    selectScript();
                }

                propVisible = false;
                playerMeshes = null;
                // Braking races get no minimap and leave enemyMeshes as it was; tier 3 and above
                // use the default minimap file.
                if (!player.braking) {

                    String minimapFile = "m_minimap.m3g";
                    switch (player.dataOffset/2) {
                        case 0: minimapFile = "la_minimap.m3g"; break;
                        case 1: minimapFile = "sf_minimap.m3g"; break;
                        case 2: minimapFile = "br_minimap.m3g"; break;
                    }
                    playerMeshes = loadMeshes(minimapFile, 1);
                    enemyMeshes = loadMeshes("diamonds.m3g", 1);
                }
                break;


            // Step 0 and any other step without a case only advance.
            default:
                break;
        }
        nextMenu++;
    }

  /**
   * Parks and re-places the three guards in enemies, but only while player.frontGap is not -1 or
   * the player brakes. A guard is re-placed only while units[0].angularVel exceeds 2000 and the
   * guard is older than 1000 ticks or already parked. Otherwise a young guard stays live until it
   * is more than 2000 away and behind units[0] along the camera direction.
   */
  private void updateGuards(int tick)
  {
    if(this.player.frontGap != -1 || this.player.braking)
    {
      for(int guardIndex = 0; guardIndex < 3; ++guardIndex)
      {
        Kart guard = this.enemies[guardIndex];

        final boolean reversed;
        if(this.units[0].angularVel > 2000 && (guard.ageTicks > 1000 || guard.paused))
        {
          guard.paused = true;
          guard.angularVel = 0;
          guard.velX = 0;
          guard.blend = 0;
          if(this.player.braking)
          {
            // Bits 16-17 of the random value pick one of four routes, and routes 1 and 2 run
            // reversed. The default label sits before case 0 but only ever catches 3.
            switch(this.nextRandom() >> 16 & 3)
            {
              case 1:
                guard.setIndices(this.frameData, this.pathStartB, this.bonusStep);
                reversed = true;
                guard.braking = true;
                break;
              case 2:
                guard.setIndices(this.normalShorts, this.pathStartC, this.bonusLimit);
                reversed = true;
                guard.braking = true;
                break;
              default:
                guard.setIndices(this.pathCenter, this.bonus, this.boostTimer);
                reversed = false;
                guard.braking = false;
                break;
              case 0:
                guard.setIndices(this.indexData, this.checkpointCount, this.bonusTimer);
                reversed = false;
                guard.braking = false;
            }
          }
          else
          {
            guard.setIndices(this.colorShorts, this.bonusCount, this.fadeTimer);
            reversed = false;
            guard.braking = false;
          }

          guard.active2 = reversed;
          guard.setDifficulty(-1);
          // Each route point takes 5 entries: x, y and heading at offsets 0, 1 and 2. Positions
          // are stored 4 bits smaller than world units.
          int point = Math.abs(this.nextRandom() >> 16) % guard.checkpointCount;
          int deltaX = this.units[0].posX - (guard.indices[point * 5 + 0] << 4);
          int deltaY = this.units[0].posY - (guard.indices[point * 5 + 1] << 4);
          int distance = Math.abs(deltaX) + Math.abs(deltaY);
          // Spawns only on a point whose Manhattan distance from units[0] lies strictly between
          // 20000 and 51000. Otherwise the guard stays parked and another point is drawn on the
          // next call.
          if(distance > 20000 && distance < 51000)
          {
            // The ahead test below measures from (cameraFocusX, cameraFocusY), not from units[0].
            int dirX = -this.sinFixed(this.cameraYaw >> 8);
            int dirY = -this.cosFixed(this.cameraYaw >> 8);
            int spawnX = guard.indices[point * 5 + 0] << 4;
            int spawnY = guard.indices[point * 5 + 1] << 4;
            // only spawn ahead of the camera direction
            if((spawnX - this.cameraFocusX) * dirX + (spawnY - this.cameraFocusY) * dirY > 0)
            {
              int pickupIndex;
              // Rejects the point if any live pickup on another lane lies within 1000 units, i.e.
              // squared distance below 1000000. The index reaches 10 only when none does.
              for(pickupIndex = 0; pickupIndex < 10; ++pickupIndex)
              {
                Kart pickup = this.pickups[pickupIndex];
                if(!pickup.paused && pickup.lane != guard.lane)
                {
                  int gapX = pickup.posX - spawnX;
                  int gapY = pickup.posY - spawnY;
                  if(gapX * gapX + gapY * gapY < 1000000)
                  {
                    break;
                  }
                }
              }

              if(pickupIndex == 10)
              {
                guard.paused = false;
                guard.aiState = 0;
                guard.lapsDone = 0;
                int speed = guard.topSpeed;
                int heading;
                // Forward guards face the point's heading plus 4194304, a quarter of the 24-bit
                // range. Reversed guards face its negation minus the same quarter. The mask keeps
                // the result in 0..16777215.
                if(!guard.active2)
                {
                  heading = (guard.indices[point * 5 + 2] << 8) + 4194304;
                }
                else
                {
                  heading = (-guard.indices[point * 5 + 2] << 8) - 4194304;
                }

                guard.heading2 = heading & 16777215;
                guard.posX = spawnX;
                guard.posY = spawnY;
                guard.lapsDone = this.units[0].lapsDone;
                guard.waypoint = point;
                guard.respawnAtTrackPoint(point);
                guard.ageTicks = 0;
                guard.bounceOffset = 0;
                guard.damageMeter = 0;
                // Starts at topSpeed along the heading, using the top 16 bits of the 24-bit
                // heading as the angle.
                guard.velX = -this.sinFixed(guard.heading2 >> 8) * speed >> 14;
                guard.blend = -this.cosFixed(guard.heading2 >> 8) * speed >> 14;
                guard.boostCharge = 0;
                guard.lastSpeed = 0;
                guard.dirty = false;
                guard.angularVel = 0;
                guard.avgSpeed = guard.topSpeed;
                guard.integrate(tick);
                guard.aiSteer = 0;
                guard.stateTimer = 0;
                // altRoute keeps the route the guard was placed on. While the player brakes,
                // indices then switches to the indexData route.
                guard.altRoute = guard.indices;
                if(this.player.braking)
                {
                  guard.setIndices(this.indexData, this.checkpointCount, this.bonusTimer);
                }
              }
            }
          }
        }
        else
        {
          if(guard.ageTicks <= 1000)
          {
            int deltaX = this.units[0].posX - guard.posX;
            int deltaY = this.units[0].posY - guard.posY;
            if(Math.abs(deltaX) + Math.abs(deltaY) <= 2000 || deltaX * -this.sinFixed(this.cameraYaw >> 8) + deltaY * -this.cosFixed(this.cameraYaw >> 8) <= 0)
            {
              continue;
            }

            // 1001 is past the 1000-tick limit, so the guard can be re-placed on a later call.
            guard.ageTicks = 1001;
          }

          guard.paused = true;
          guard.angularVel = 0;
          guard.velX = 0;
          guard.blend = 0;
        }
      }

    }
  }

  /**
   * Re-places aiCars[index] relative to units[0]'s checkpoint (waypoint). Without reverse it goes 2
   * points behind (aiState 0) or, by the random draw, 12 ahead (aiState 6). With reverse it goes
   * 12 ahead with aiState 4, half a turn from the point heading, at zero speed.
   */
  private void respawnCar(int index, boolean reverse)
  {
    int playerPoint = this.units[0].waypoint;
    boolean reversed = false;
    int speed = 0;
    int point;
    if(!reverse)
    {
      if(nextRandom() < 1778384896)
      {
        this.aiCars[index].aiState = 0;
        point = playerPoint - 2;
        // While the player is not braking the route loops. Stepping past either end wraps the
        // point and moves lapsDone by one to match. While braking the point is clamped to the
        // route ends instead.
        if(!this.player.braking)
        {
          if(point < 0)
          {
            point += this.aiCars[index].checkpointCount;
            --this.aiCars[index].lapsDone;
          }
        }
        else if(point < 0)
        {
          point = 0;
        }

        // Uses the player's distance plus 3000, but never below a quarter of topSpeed. Example:
        // topSpeed 8000 gives a floor of 2000.
        speed = this.units[0].lastSpeed + 3000;
        if(speed < this.aiCars[index].topSpeed >> 2)
        {
          speed = this.aiCars[index].topSpeed >> 2;
        }
      }
      else
      {
        point = playerPoint + 12;
        this.aiCars[index].aiState = 6;
        if(!this.player.braking)
        {
          if(point >= this.aiCars[index].checkpointCount)
          {
            point -= this.aiCars[index].checkpointCount;
            ++this.aiCars[index].lapsDone;
          }
        }
        else if(point >= this.aiCars[index].checkpointCount)
        {
          point = this.aiCars[index].checkpointCount - 1;
        }

        speed = this.units[0].lastSpeed >> 1;
      }

      reversed = false;
      this.aiCars[index].heading2 = (this.aiCars[index].indices[point * 5 + 2] << 8) + 4194304 & 16777215;
      this.aiCars[index].braking = false;
    }
    else
    {
      this.aiCars[index].aiState = 4;
      point = playerPoint + 12;
      if(!this.player.braking)
      {
        if(point >= this.aiCars[index].checkpointCount)
        {
          point -= this.aiCars[index].checkpointCount;
          ++this.aiCars[index].lapsDone;
        }
      }
      else if(point >= this.aiCars[index].checkpointCount)
      {
        point = this.aiCars[index].checkpointCount - 1;
      }

      this.aiCars[index].heading2 = (this.aiCars[index].indices[point * 5 + 2] << 8) + 8388608 & 16777215;
      this.aiCars[index].braking = true;
      reversed = true;
    }

    this.aiCars[index].active2 = reversed;
    // While braking the car shares units[0]'s Y. Otherwise Y comes from the route point.
    if(!this.player.braking)
    {
      this.aiCars[index].posY = this.aiCars[index].indices[point * 5 + 1] << 4;
    }
    else
    {
      this.aiCars[index].posY = this.units[0].posY;
    }

    this.aiCars[index].posX = this.aiCars[index].indices[point * 5 + 0] << 4;
    this.aiCars[index].waypoint = point;
    this.aiCars[index].respawnAtTrackPoint(point);
    this.aiCars[index].ageTicks = 2000;
    this.aiCars[index].bounceOffset = 0;
    this.aiCars[index].damageMeter = 0;
    VertexBuffer nitroBuffer = this.aiCars[index].nitroBuffer;
    this.aiCars[index].velX = -this.sinFixed(this.aiCars[index].heading2 >> 8) * speed >> 14;
    this.aiCars[index].blend = -this.cosFixed(this.aiCars[index].heading2 >> 8) * speed >> 14;
    this.aiCars[index].lastSpeed = 0;
    this.aiCars[index].dirty = false;
    this.aiCars[index].angularVel = 0;
    this.aiCars[index].avgSpeed = this.aiCars[index].topSpeed;
    this.aiCars[index].stateTimer = 0;
    this.spawnTimer = 0;
  }

  private void drawTextLines(int topY, int firstLine, int visibleLines)
  {
    // topY is in 1/256 pixel units.
    int y = topY >> 8;
    int skipped = 0;
    if(firstLine < 0)
    {
      firstLine = 0;
    }

    // firstLine is clamped to 0..lineCount + 1, and lineCount starts at 1 in loadMenuText.
    if(firstLine > this.lineCount + 1)
    {
      firstLine = this.lineCount + 1;
    }

    int labelIndex;
    for(labelIndex = 0; labelIndex < this.lineTotal; ++labelIndex)
    {
      int span = this.labelWidths[labelIndex] & 255;
      // Finds the label holding firstLine. If firstLine falls inside a multi-row label, drawing
      // starts at that label's first row. That row is pushed up by the rows already scrolled past,
      // and visibleLines grows by the same count.
      if(skipped + span > firstLine)
      {
        int partial = firstLine - skipped;
        visibleLines += partial;
        y -= partial * this.textLineHeight;
        break;
      }

      skipped += span;
    }

    int endLine = visibleLines + firstLine;

    for(int line = firstLine; line < endLine && labelIndex < this.lineTotal; ++labelIndex)
    {
      int span = this.labelWidths[labelIndex] & 255;
      // Bit 1024 draws a grey box behind every row of the label and uses highlightColor. Bit 256
      // centres the text on width / 2.
      if((this.labelWidths[labelIndex] & 1024) == 1024)
      {
        this.fillRect(3, y, this.width - 3 - 5, this.textLineHeight * span, 8947848);
        this.font.setPackedColor(this.highlightColor);
      }
      else
      {
        this.font.setPackedColor(this.fgColor);
      }

      if(this.labels[labelIndex] != null && this.labels[labelIndex].length() > 0)
      {
        if((this.labelWidths[labelIndex] & 256) == 256)
        {
          this.font.drawWrappedText(this.labels[labelIndex], 0, this.labels[labelIndex].length(), this.width - 8, this.width / 2, y - 3, 1, 0, -1, -1);
        }
        else
        {
          this.font.drawWrappedText(this.labels[labelIndex], 0, this.labels[labelIndex].length(), this.width - 8, this.lineOffsetY, y - 3, 0, 0, -1, -1);
        }
      }

      y += this.textLineHeight * span;
      line += span;
    }

  }

  /**
   * Reads up to 128 lines into labels, packing per-line flags and row counts into labelWidths for
   * drawTextLines. Text uses shadowColor and highlighted lines use textColor. Scrolling is reset.
   */
  private void loadMenuText(String fileName, boolean fits)
  {
    this.lineOffsetY = 3;
    this.fgColor = this.shadowColor;
    this.highlightColor = this.textColor;
    int lineFlags = 0;
    System.gc();
    this.labels = new String[128];
    this.labelWidths = new int[128];
    this.lineTotal = this.loadTextLines(this.labels, fileName, this.labels.length);
    this.lineCount = 1;

    for(int lineIndex = 0; lineIndex < this.lineTotal; ++lineIndex)
    {
      // A "\h" line sets both bit 1024 (highlight) and bit 256 (centre). Seeing both set here
      // clears them, so a highlighted line affects only itself. "\c" centring lasts until a "\l"
      // line.
      if((lineFlags & 1280) == 1280)
      {
        lineFlags &= -1281;
      }

      // lines starting with a backslash carry a control code in the second character
      boolean stripPrefix = true;
      if(this.labels[lineIndex].length() >= 2 && this.labels[lineIndex].charAt(0) == 92)
      {
        // Char 92 is the backslash, and the cases are 'a', 'c', 'h', 'l', 'n' and 'v'. The a, n
        // and v codes replace the whole line with a MIDlet attribute. Only the other codes have
        // their two-character prefix stripped.
        switch(this.labels[lineIndex].charAt(1))
        {
          case 97:
            this.labels[lineIndex] = "" + midlet.getAppProperty("MIDlet-Name");
            stripPrefix = false;
            break;
          case 99:
            lineFlags = 256;
            break;
          case 104:
            lineFlags = 1280;
            break;
          case 108:
            lineFlags &= -257;
            break;
          case 110:
            this.labels[lineIndex] = "v" + midlet.getAppProperty("MIDlet-Version");
            stripPrefix = false;
            break;
          case 118:
            this.labels[lineIndex] = "" + midlet.getAppProperty("MIDlet-Vendor");
            stripPrefix = false;
        }

        if(stripPrefix)
        {
          this.labels[lineIndex] = this.labels[lineIndex].substring(2);
        }
      }

      int wrappedLines = this.font.wrapText(this.labels[lineIndex], 0, this.labels[lineIndex].length(), this.width - 8, 0, 1, 0);
      // The low 8 bits are rebuilt for each line and hold its wrapped row count. Bits 256 and 1024
      // carry over. Example: a centred line wrapping to 3 rows stores 256 | 3 = 259.
      lineFlags &= -256;
      // The row count must fit in the 8 bits that drawTextLines reads back with & 255.
      assertTrue(wrappedLines < 255, "d:\\ptotest\\ff_fugitive\\src\\menu_share.hpp", 3937);
      // An empty line still takes one row, so no label has a span of zero.
      if(wrappedLines < 1)
      {
        wrappedLines = 1;
      }

      this.lineCount += wrappedLines;
      lineFlags = lineFlags | wrappedLines;
      this.labelWidths[lineIndex] = lineFlags;
    }

    this.fitsScreen = fits;
    this.dirty = false;
    this.hintMode = 1;
    this.lineStart = 0;
    this.scrollOffset = 0;
  }

  private void setScene(Kart menu)
  {
    System.gc();
    this.activeMenu = menu;
    this.firstVisible = 0;
    int startItem;
    // The language menu starts on item 5 unless isGuestOperator() is true, and sets firstVisible to 1.
    if(this.activeMenu == this.langButton)
    {
      if(!isGuestOperator())
      {
        startItem = 5;
        this.activeMenu.altitude = startItem;
      }
      else
      {
        this.activeMenu.altitude = 0;
      }

      this.firstVisible = 1;
    }

    if(this.activeMenu == this.cameraTarget)
    {
      this.selectedChapter = this.activeUnit.boostCharge;
      this.selectedLevel = this.activeUnit.keys[this.selectedChapter];
      // When chapterSecondPartLevels for the current slot is negative, chapterItems[2] is flagged and the cursor
      // moves from item 2 to item 1. handleMenuInput keeps the same rule.
      this.chapterItems[2].active = this.chapterSecondPartLevels[this.selectedChapter] < 0;
      if(this.cameraTarget.altitude == 2 && this.chapterItems[2].active)
      {
        this.cameraTarget.altitude = 1;
      }
    }
    else if(this.activeMenu != this.bonusButton)
    {
      // Other menus restore their selection from dialog.buttonState slots 0 to 3.
      if(this.activeMenu == this.rewardButton)
      {
        this.activeMenu.selectPart(this.carModel.buttonState[0]);
      }
      else if(this.activeMenu == this.flagMenuC)
      {
        this.activeMenu.selectPart(this.carModel.buttonState[3]);
      }
      else if(this.activeMenu == this.dialogOk)
      {
        this.activeMenu.selectPart(this.carModel.buttonState[1]);
      }
      else if(this.activeMenu == this.clearPrompt)
      {
        this.activeMenu.selectPart(this.carModel.buttonState[2]);
      }
    }
    else
    {
      this.activeMenu.altitude = this.carSlot;
    }

    this.setupTrack();
  }

  private void handleMenuInput()
  {
    if((this.activeMenu.bodyParts[this.activeMenu.altitude].lateralOffset & 8192) != 0)
    {
      if(this.soundLevel > 0)
      {
        --this.soundLevel;
        this.setSoundLevel(this.soundLevel);
        this.setWorldPaused(false);
      }

      if(this.soundLevel == 0)
      {
        this.stopSound('\u0282');
        this.clearEffect('\u0282');
      }

      this.saveSettings();
    }

    // Offsets 4 and 6 step selectedChapter down through 3..0, wrapping 0 to 3. Then the chapterItems[2]
    // flag and selectedLevel are refreshed for the new slot.
    if(this.activeMenu.lateralOffset == 4 || this.activeMenu.lateralOffset == 6)
    {
      --this.selectedChapter;
      if(this.selectedChapter < 0)
      {
        this.selectedChapter = 3;
      }

      this.chapterItems[2].active = this.chapterSecondPartLevels[this.selectedChapter] < 0;
      if(this.cameraTarget.altitude == 2 && this.chapterItems[2].active)
      {
        this.cameraTarget.altitude = 1;
      }

      this.selectedLevel = this.activeUnit.keys[this.selectedChapter];
    }

    // Lowers selectedLevel, never below 0, and reapplies it through config.
    if(this.activeMenu.lateralOffset == 3)
    {
      --this.selectedLevel;
      if(this.selectedLevel < 0)
      {
        this.selectedLevel = 0;
      }

      this.config.attachWithMode(this.player, this.selectedChapter, this.selectedLevel);
    }

    // Offsets 9 to 12 cycle downward, wrapping 9 to 12.
    if(this.activeMenu.lateralOffset == 9 || this.activeMenu.lateralOffset == 10 || this.activeMenu.lateralOffset == 11 || this.activeMenu.lateralOffset == 12)
    {
      --this.activeMenu.lateralOffset;
      if(this.activeMenu.lateralOffset < 9)
      {
        this.activeMenu.lateralOffset = 12;
      }
    }

  }

  /**
   * Indices 0 to 4 load their own file. Any other index loads the English file and leaves
   * memoryFullMessage unchanged. The file must yield exactly 402 lines, and failures are reported,
   * not rethrown.
   */
  private void loadLanguage(int languageIndex)
  {
    this.dialogCharCount = languageIndex;
    this.language = languageIndex;
    if(this.strings == null)
    {
      this.strings = new String[402];
    }

    try
    {
      if(this.loadTextLines(this.strings, (String)(this.dialogCharCount == 0?"text_eng.txt":(this.dialogCharCount == 1?"text_fre.txt":(this.dialogCharCount == 2?"text_itl.txt":(this.dialogCharCount == 3?"text_ger.txt":(this.dialogCharCount == 4?"text_spn.txt":"text_eng.txt"))))), 402) != 402)
      {
        assertNonZero(0, "d:\\ptotest\\ff_fugitive\\src\\gametext.hpp", 102);
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
      assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\gametext.hpp", 105, e.toString());
    }
    catch(Error e)
    {
      assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\gametext.hpp", 105, e.toString());
    }

    switch(languageIndex)
    {
      case 0:
        memoryFullMessage = "Memory is full. Please ensure all applications and data connections are closed and try again. If this problem persists try turning the phone off and on again. If this problem still persists please contact help@games.example";
        break;
      case 1:
        memoryFullMessage = "M\u00e9moire pleine. V\u00e9rifie que toutes les applications et les connections de donn\u00e9es sont d\u00e9sactiv\u00e9es et r\u00e9essaie. Si le probl\u00e8me persiste, essaie d\'\u00e9teindre et de rallumer ton t\u00e9l\u00e9phone. Si ce probl\u00e8me continue, contacte help@games.example";
        break;
      case 2:
        memoryFullMessage = "Memoria piena. Chiudere tutte le applicazioni e connessioni e ritentare. Se il problema persiste, spegnere e riaccendere il telefono. Se neanche ci\u00f2 dovesse risolvere, contattare help@games.example";
        break;
      case 3:
        memoryFullMessage = "Speicher ist voll. Stelle sicher, dass alle Anwendungen und Datenverbindungen beendet wurden, und versuche es erneut. Gibt es weiterhin Probleme, schalte das Handy aus und wieder ein, oder schreibe an help@games.example";
        break;
      case 4:
        memoryFullMessage = "Memoria llena. Aseg\u00farate de que todas las aplicaciones y conexiones est\u00e1n cerradas e int\u00e9ntalo de nuevo. Si el problema persiste apaga el tel\u00e9fono y vu\u00e9lvelo a encender. Si el problema todav\u00eda persiste, contacta help@games.example";
    }

  }

  /**
   * Always clears heldKeys and repeatTime, and with skip or a pressed back key does nothing
   * more. With flag bit 8192 clear, the world is updated and paused before the pointer and effect
   * are handled. With the bit set, startPause runs instead.
   */
  private void pauseGame(boolean skip)
  {
    this.heldKeys = 0;
    this.repeatTime = 0;
    if(!skip)
    {
      try
      {
        if(!this.exitRequested)
        {
          try
          {
            this.heldKeys = 0;
            this.repeatTime = 0;
            if(true)
            {
              if((this.stateFlags & 8192) == 0)
              {
                this.updateWorld();
                this.paused = true;
                this.handlePointer(642, 0);
                this.clearEffect('\u0282');
              }
              else
              {
                this.startPause();
              }
            }
          }
          catch(Exception e)
          {
            e.printStackTrace();
            assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\scene_share.hpp", 311, e.toString());
          }
          catch(Error e)
          {
            assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\scene_share.hpp", 311, e.toString());
          }
        }
      }
      catch(Exception e)
      {
        e.printStackTrace();
        assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\scene_share.hpp", 343, e.toString());
      }
      catch(Error e)
      {
        assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\scene_share.hpp", 343, e.toString());
      }
    }

  }

  private void startLevel()
  {
    if(this.gameOver)
    {
      this.gameOver = false;
    }

    // Only a selected item with bit 512 starts the level, while gameOver is cleared either way.
    if((this.activeMenu.bodyParts[this.activeMenu.altitude].lateralOffset & 512) != 0)
    {
      try
      {
        this.tutorialLineCrossed = false;
        this.forceRepaint();
        this.player.lateralSpeed = 2;
        this.setGameState(8192);
      }
      catch(Exception e)
      {
        e.printStackTrace();
        assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\menu_share.hpp", 1234, e.toString());
      }
      catch(Error e)
      {
        assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\menu_share.hpp", 1234, e.toString());
      }
    }

  }

  private void updateRaceProgress()
  {
    try
    {
      // Does nothing while flag bits 2048 and 4096 are both set.
      if((this.stateFlags & 6144) != 6144)
      {
        boolean noProgress = true;
        // delayMs values -1 and -2 are excluded. For a dead player delayMs is incremented before
        // the limit check.
        if(this.player.active && this.player.delayMs != -1 && this.player.delayMs != -2 && !this.player.culled && this.player.finished)
        {
          if(this.player.dead)
          {
            ++this.player.delayMs;
          }

          // Two dataOffset values share a slot, e.g. 4 and 5 both give slot 2.
          int slot = this.player.dataOffset / 2;
          // A time is recorded only below the slot's chapterLevelCounts entry and unequal to its
          // chapterSecondPartLevels entry. Then the level resets with nextMenu 5. Otherwise the screen
          // repaints and mode 4097 is selected.
          if(this.player.delayMs < this.chapterLevelCounts[slot] && this.player.delayMs != this.chapterSecondPartLevels[slot])
          {
            this.config.attachWithMode(this.player, slot, this.player.delayMs);
            this.player.lateralSpeed = 2;
            noProgress = false;
          }
        }

        if(!noProgress)
        {
          this.resetLevelState();
          this.changeState(2);
          this.nextMenu = 5;
        }
        else
        {
          this.forceRepaint();
          this.setGameState(4097);
        }
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
      assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_state_story_share.hpp", 1007, e.toString());
    }
    catch(Error e)
    {
      assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_state_story_share.hpp", 1007, e.toString());
    }

  }

    /**
     * Acts only once stateTime reaches 400. Bit 0x200 pauses before any other key is checked, and
     * any of bits 0x80, 0x100 or 0x200000 counts as confirming.
     */
    private void handleTextKeys(int keys) {
        if (stateTime >= 400) {
            if ((keys & 0x200) == 512) {
                forceRepaint();
                startPause();
                return;
            }
            if (resultPage != 0) {
                if (resultPage == 1 && (player.active || player.alive)) {
                    if ((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152) {
                        stateTime = 0;
                        resultPage = 0;
                        // When lateralSpeed is 2 the page closes without a level reset.
                        if (player.lateralSpeed != 2) {
                            setGameState(4097);
                            scriptPos = 0;
                        }
                    }
                } else if ((keys & 0x80) == 128 && player.dead) {
                    setGameState(4097);
                    scriptPos = 0;
                    // The stored value for this slot is only ever raised, to one past delayMs. An
                    // equal or lower entry is bumped and a higher one is kept.
                    if (activeUnit.keys[config.angle2] <= player.delayMs) {
                        activeUnit.keys[config.angle2] = player.delayMs + 1;
                    }
                } else {
                    if ((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152) {
                        setGameState(4097);
                        return;
                    }
                    if ((keys & 0x40) == 64) {
                        retryRace();
                    }
                }
            } else if ((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152) {
                if (player.lateralSpeed == 2) {
                    changeState(8);
                    return;
                }
                stateTime = 0;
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
                        scriptPos = 58;
                    }
                    this.racePlace = button;
                    units[0].lapsDone = player.pitch;
                    break;
                case 1:
                    units[1].aiState = 4;
                    this.racePlace = button;
                    break;
                case 2:
                    elapsed = player.aiState;
                    this.racePlace = button;
                    break;
                case 3:
                    units[0].checkpoint = pathLength;
                    this.racePlace = button;
                    break;
                // Case 5 still exits but leaves racePlace unchanged.
                case 5:
                    break;
                case 16:
                    units[0].checkpoint = pathLength;
                    this.racePlace = 1;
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
        units[0].damageMeter = 89601;
        changeState(5);
    }

    private void renderMenuScene() {
        cameraYaw = 0;
        // Setup rendering parameters
        setView(0, 0, width, height);
        screenGraphics.setClip(0, 0, width, height);

        carPivot.setIdentity();

        if (activeMenu == homeItem || activeMenu.lateralOffset == 0) {
            // Apply Pitch (Rot X) and Yaw (Rot Y)
            carPivot.postRotate(panelAnimY2, 1.0F, 0.0F, 0.0F);
            carPivot.postRotate(panelAnimX3, 0.0F, 1.0F, 0.0F);

            // Apply Translation (converting fixed-point 8.8 to float)
            carPivot.postTranslate(panelAnimX1 * 0.00390625F, panelAnimY1 * 0.00390625F, panelAnimX2 * 0.00390625F);
        } else {
            // Here translation comes first (T*R), so meshes turn about their own origin and then
            // sit at a fixed offset. carRotation >> 5 divides by 32, so 2880 gives 90 degrees.
            carPivot.postTranslate(0.0F, 0.2390625F, -3.90625F);
            carPivot.postRotate(headerHeight, 1.0F, 0.0F, 0.0F);
            carPivot.postRotate(carRotation >> 5, 0.0F, 1.0F, 0.0F);
        }

        applyPerspective(90.0F);

        // Reset the camera transform
        cameraTransform.setIdentity();

        beginRender();
        // Render Meshes
        for (int i = 0; i < meshes2.length; i++) {
            graphics3D.render(meshes2[i], carPivot);
        }
        if (carLoaded) {
            carModel.angle = 0;
            carModel.drawModel(carPivot, false);
        }
        endRender();
    }

    private void updateCamera() {
        roadTransform.set(cameraTransform);
        roadTransform.transpose();

        camera.getProjection(viewProjection);
        viewProjection.postMultiply(roadTransform);

        // Pushing the point 10000 units along -Z leaves that far point, projected, in column 3 of
        // the matrix. carPosition needs at least 16 floats, filled row by row.
        viewProjection.postTranslate(0.0F, 0.0F, -10000.0F);
        viewProjection.get(carPosition);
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
        int scanlineStart = ((cameraYaw >> 8) * 640 >> 16) % 64;
        while (scanlineStart > 0) {
            scanlineStart -= 64;
        }
        for (int x = scanlineStart; x < width; x += 64) {
            drawQuad(player.cosHeading, x, horizonY);
        }
    }

    /**
     * stateTime serves as the clock here. cursorCol records when the last character was written, and
     * a new slot opens after 1000 units in letter mode or 60 otherwise.
     */
    private void handleNameEntryKey(int keysPressed) {
        boolean charAdded = false;
        // A different key, or the same key after a pause, moves on to the next character
        if (letterMode) {
            if (cursorCol < stateTime - 1000 || this.groupStart != keysPressed) {
                // The slot index stops at 9, so nameChars and charOutBuffer need ten entries. The
                // delete keys and key 64 never open a new slot.
                if (this.nameCursor < 9 && keysPressed != 64 && keysPressed != 1024 && keysPressed != 4 && keysPressed != 512) {
                    charAdded = true;
                    this.nameCursor++;
                }
                currentChar = ' ';
                charIndex = 0;
            }
        } else if (cursorCol < stateTime - 60 || this.groupStart != keysPressed) {
            if (digitCursor < 9 && keysPressed != 64 && keysPressed != 1024 && keysPressed != 4 && keysPressed != 512) {
                charAdded = true;
                digitCursor++;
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
                    if (this.nameCursor <= -1) {
                        return;
                    }
                    // Blanks the current slot, then steps the index back.
                    this.nameChars[this.nameCursor--] = ' ';
                } else {
                    if (digitCursor <= -1) {
                        return;
                    }
                    charOutBuffer[digitCursor--] = ' ';
                }
                return;
            // Leaves the entry for mode 7 and writes no slot.
            case 64:
                entryMode = 7;
                return;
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
                        this.nameCursor--;
                    } else {
                        digitCursor--;
                    }
                }
                return;
        }

        if (letterMode) {
            this.nameChars[this.nameCursor] = this.currentChar;
        } else {
            // Adding 48 turns a digit value into its character, so 7 is stored as '7'.
            charOutBuffer[this.digitCursor] = (char) (this.currentChar + 48);
        }
        // Marks the time of this write for the timeout test above.
        cursorCol = stateTime;
    }

    private void setupTrack() {
        Kart cursorNode = activeMenu.bodyParts[activeMenu.altitude];
        int kb = cursorNode.lateralOffset;
        // Bit 0x10 takes priority; the 0x1F00000 bits are checked only when it is clear.
        if ((kb & 0x10) == 0) {
            if ((kb & 0x1F00000) != 0) {
                int flag = buttonToFlag(kb);
                carModel.setValueAt(flag, cursorNode.posX);
                cursorVisible = true;
                cursorMode    = 0;
            }
        } else {
            selectCar(cursorNode.posX);
        }
        deadline = clock + 2000;
        int trackIdx = rootItems[homeItem.altitude].dataOffset;
        int rz;
        // The X1, Y1 and X2 targets are 8.8 fixed point, so -800 is -3.125 units. rz and
        // panelTargetY2 are whole degrees, matching the yaw and pitch renderMenuScene reads from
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

    // True while the car list shows a car of a chapter not reached yet; such a car is drawn with
    // the lock sprite and cannot be chosen.
    private boolean overlayVisible() {
        return bonusButton.bodyParts[bonusButton.altitude].posX > activeUnit.boostCharge && !activeUnit.onTrack;
    }

    private void drawStats() {
        if (carLoaded) {
            int speed, handling, armor;
            switch (carSlot) {
                case 0:  speed = 65; handling = 85; armor = 80; break;
                case 1:  speed = 75; handling = 85; armor = 80; break;
                case 2:  speed = 83; handling = 93; armor = 75; break;
                case 3:  speed = 100; handling = 100; armor = 100; break;
                case 4:  speed = 50; handling = 80; armor = 50; break;
                case 5:  speed = 90; handling = 90; armor = 60; break;
                default: speed = 50; handling = 50; armor = 50; break;
            }
            fillRect(9, 9, 102, 49, 0x808080);
            fillRect(10, 10, 100, 47, 0x000000);
            font.setPackedColor(0xFFFFFF);
            font.drawText(strings[374], 0, strings[374].length(), 15, 13, 0);
            fillRect(54, 17, 44, 9, 0xFFFFFF);
            fillRect(55, 18, 42, 7, 0x000000);
            // (value-50)*42/50 spans the 42-pixel bar: 50 draws nothing, 75 draws 21 pixels and
            // 100 fills it. Rows run handling, speed, armor from top to bottom.
            fillRect(55, 18, (handling-50)*42/50, 7, 0xA04040);
            font.drawText(strings[375], 0, strings[375].length(), 15, 25, 0);
            fillRect(54, 29, 44, 9, 0xFFFFFF);
            fillRect(55, 30, 42, 7, 0x000000);
            fillRect(55, 30, (speed-50)*42/50, 7, 0x40A040);
            font.drawText(strings[376], 0, strings[376].length(), 15, 37, 0);
            fillRect(54, 41, 44, 9, 0xFFFFFF);
            fillRect(55, 42, 42, 7, 0x000000);
            fillRect(55, 42, (armor-50)*42/50, 7, 0x4040A0);
            if (carSlot == activeUnit.delayMs) {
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
                time = upgradeCosts[raceClock][trackIdx];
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
        // Blend values other than 16, 5, 7 and 6 show a time of 0. selectedChapter indexes all four
        // tables, and blend 7 also uses player.alpha.
        if (player.blend == 16) {
            checkpointTime = activeUnit.bestTimes[selectedChapter];
        } else if (player.blend == 5) {
            checkpointTime = activeUnit.cameraPos[selectedChapter];
        } else if (player.blend == 7) {
            checkpointTime = activeUnit.splits[selectedChapter][player.alpha];
        } else if (player.blend == 6) {
            checkpointTime = activeUnit.bestChaseTimes[selectedChapter];
        }
        showTime(checkpointTime);
        String timeStr = new String(strings[54]);
        // The line joins strings[54] with textBuffer as it stands after showTime.
        String full = new StringBuffer().append(timeStr).append(" ").append(textBuffer).toString();
        font.drawWrappedText(full, 0, full.length(), width, width>>1, y, 1, 0, -1, -1);
    }

    private void drawPauseMenu() {
        if (hasPlayerName) {
            drawCenteredText(261);

            String modeStr = new String(nickname);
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

            font.setPackedColor(shadowColor);
            font.drawText(strings[263], 0, strings[263].length(), width>>1, explY, 1);

            drawSoftKeyBar();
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
        switch (platformId) {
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

        font.setPackedColor(shadowColor);
        font.drawText(strings[263], 0, strings[263].length(), width>>1, explY, 1);
        drawSoftKeyBar();
        drawText(11, 0);
    }

    private void drawRaceLoading() {
        // Setup rendering parameters
        setView(0, 0, width, height);
        fillRect(0, 0, width, height, 0x000000);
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
            // Only columns under 4 are read. The challengeNameTexts row is picked by dataOffset / 2.
            if (idx2 < 4) {
                int textId = challengeNameTexts[id][idx2];
                y -= 16;
                font.drawText(strings[textId], 0, strings[textId].length(), width>>1, y, 1);
            }
        }

        // Progress bar
        fillRect(barX, barY, barWidth, barHeight, 0xFFFFFF);
        // A nextMenu of 15 or more fills the bar, and 5 fills a third (62 of 187 pixels). A
        // negative nextMenu gives a negative width and counts up by one per call until it reaches
        // 0.
        if (nextMenu < 15) {
            fillWidth = fillWidth * nextMenu / 15;
        }
        fillRect(fillX, fillY, fillWidth, fillHeight, 0xFF0000);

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
            // soundLevel never goes past 5, yet saveSettings still runs when it is already at the cap.
            int old2 = soundLevel;
            if (soundLevel < 5) {
                soundLevel++;
                soundOn = true;
                setSoundLevel(soundLevel);
                setWorldPaused(false);
            }
            // playSound fires only on the step from 0 to a positive count.
            if (old2 == 0 && soundLevel > 0) {
                playSound(642);
            }
            saveSettings();
        }
        if (activeMenu.lateralOffset == 4 || activeMenu.lateralOffset == 6) {
            // selectedChapter cycles through 0..3.
            int newK0 = selectedChapter + 1;
            if (newK0 >= 4) {
                newK0 = 0;
            }
            selectedChapter = newK0;
            boolean autoAdvance;
            // A negative grid offset for the new slot enables chapterItems[2], and a cameraTarget
            // resting on entry 2 is then moved to 1.
            if (chapterSecondPartLevels[newK0] < 0) {
                autoAdvance = true;
            } else {
                autoAdvance = false;
            }
            chapterItems[2].active = autoAdvance;
            if (cameraTarget.altitude == 2 && chapterItems[2].active) {
                cameraTarget.altitude = 1;
            }
            int newLevel = activeUnit.keys[selectedChapter];
            selectedLevel = newLevel;
        } else if (activeMenu.lateralOffset == 3) {
            selectedLevel++;
            int mX = chapterLevelCounts[selectedChapter];
            // selectedLevel stays below the slot's chapterLevelCounts entry, so a limit of 3 stops it at 2.
            if (selectedLevel >= mX) {
                selectedLevel = mX - 1;
            }
            config.attachWithMode(player, selectedChapter, selectedLevel);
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

    // Acts on the selected garage menu entry according to its flag bits.
    private void selectGarageItem() {
        Kart item = activeMenu.bodyParts[activeMenu.altitude];
        int flags = item.lateralOffset;
        if (!offerPending) {
            try {
                // Under MIDP, platformRequest returns true when the suite must exit before the
                // request can be served, so exit is only requested in that case. Any exception
                // from the request is swallowed, and the flag checks below still run.
                if ((flags & 0x20000) != 0 && ((MIDlet) midlet).platformRequest(catalogUrl)) {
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
                                if (activeMenu.lateralOffset == 9 || activeMenu.lateralOffset == 10 || activeMenu.lateralOffset == 11 || activeMenu.lateralOffset == 12) {
                                    // reset all records
                                    for (int i = 0; i < 4; i++) {
                                        for (int j = 0; j < 4; j++) {
                                            // The checkpoint, best and shortest times all go back
                                            // to the same 59999999 value, while the longest time
                                            // goes to 0.
                                            activeUnit.splits[i][j] = 59999999;
                                        }
                                        activeUnit.bestTimes[i] = 59999999;
                                        activeUnit.cameraPos[i] = 0;
                                        activeUnit.bestChaseTimes[i] = 59999999;
                                    }
                                    activeUnit.save();
                                }
                                return;
                            }
                            exitRequested = true;
                            return;
                        }
                        // The setting is applied before resources are reloaded so the reload sees
                        // the new value, and the menu is refreshed last.
                        resetInput();
                        selectLanguage(item.posX);
                        reloadTexts();
                        refreshMenu();
                        return;
                    }
                    activeUnit.clearProfile();
                    activeUnit.save();
                    // Reloads the car that is active after the reset.
                    selectCar(activeUnit.delayMs);
                    refreshMenu();
                    return;
                }
                activeUnit.delayMs = item.posX;
                activeUnit.save();
                refreshMenu();
                return;
            }
            int part = buttonToFlag(flags);
            int slot = activeUnit.delayMs;
            // The chosen level is stored even when it is 0, but money and rating are only deducted
            // for a level above 0. Money is not clamped, but rating never goes below 0.
            activeUnit.colorTable[slot][part] = item.posX;
            if (item.posX > 0) {
                int cost = upgradeCosts[slot][part];
                activeUnit.downforceFactor -= cost;
                activeUnit.cash -= upgradeRatings[part];
                if (activeUnit.cash < 0) {
                    activeUnit.cash = 0;
                }
            }
            activeUnit.save();
            refreshMenu();
            return;
        }
        // While an offer is pending, the item's flags are ignored and the result menu opens. No
        // piece sets offerPending or builds resultMenu and extraMenu, nor says what an accepted
        // offer unlocks, so this path is never taken.
        offerPending = false;
        resultMenu.leaderCar = extraMenu;
        setScene(resultMenu);
    }

    /**
     * Sets up layout and camera for the garage. Camera and target start equal, so the camera does
     * not move until a target changes. Also clears welcomeShown.
     */
    private void initGarage() {
        welcomeShown = false;
        hintMode = 0;
        fontHeight = font.getRecordSize();
        textLineHeight = fontHeight;
        // Rounds down to whole text lines in the screen less 20 pixels. For example, height 320
        // and line height 14 give 300 / 14 = 21 lines, which is 294.
        listHeight = (height - 4 - 16) / textLineHeight * textLineHeight;
        lineOffsetY = 3;
        fitsScreen = false;
        textScroll = 0;
        cameraTime = 0;
        cameraStep = 0;
        panelTargetX1 = 706;
        panelAnimX1 = 706;
        panelTargetY1 = -305;
        panelAnimY1 = -305;
        panelTargetX2 = 754;
        panelAnimX2 = 754;
        panelTargetY2 = 30;
        panelAnimY2 = 30;
        panelTargetX3 = 134;
        panelAnimX3 = 134;
        margin = 15;
        panelWidth = width - margin * 2;
        panelHeight = height / 2;
        titleHeight = 18;
        messageHeight = 50;
        // Centres the panel. For example, width 240 gives panelWidth 210 and panelX 120 - 105 =
        // 15.
        panelX = width / 2 - panelWidth / 2;
        // For example, height 320 gives panelHeight 160 and a step of 10.
        scrollStep = panelHeight / 16;
        createOffscreen();
        // Must follow createOffscreen, so that the shared static Graphics draws into the newly
        // created back buffer.
        screenGraphics = backBuffer2;
        setView(0, 0, width, height);
        carSlot = activeUnit.delayMs;
        selectCar(carSlot);
        boostDisplayTime = 0;
        lapCount = 0;
        racePosition = 0;
    }

    // Asks updateGarage to swap the shown car for the given one once the switch delay has passed.
    private void selectCar(int slot) {
        nextCarSlot = slot;
        carSwitching = true;
        carReady = true;
    }

    // Drops held and pending keys, so a press made before a screen change does not act after it.
    private void resetInput() {
        inputBits = 0;
        heldKeys = 0;
        repeatTime = 0;
    }

    private void showNotice(int index) {
        // Saving the previous dialog lets the notice return to it. Dialogs 4 and 5 are both 3 or
        // above, so they stop the garage menu input in updateGarage.
        nextSubState = hintMode;
        hintMode = 5;
        holdCount = 0;
        messageText = strings[index];
        // Wraps at width - 45 (three margins).
        dialogSpeed = font.wrapText(strings[index], 0, strings[index].length(), width - margin * 3, messageHeight + 5, 1, 0);
        dialogDelay = 0;
        charSpacing = scrollStep;
    }

    private void showPrompt(int index) {
        nextSubState = hintMode;
        hintMode = 4;
        holdCount = 0;
        messageText = strings[index];
        dialogSpeed = font.wrapText(strings[index], 0, strings[index].length(), width - margin * 3, messageHeight + 5, 1, 0);
        dialogDelay = 0;
        charSpacing = scrollStep;
    }

    private void loadGarage() throws IOException {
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
                playEffect(642);
                playSound(642);
                hudVisible = true;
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
                        String s = strings[301];
                        nextSubState = hintMode;
                        hintMode = 4;
                        holdCount = 0;
                        messageText = s;
                        // Wraps narrower than showPrompt: width - 40 and messageHeight + 3.
                        dialogSpeed = font.wrapText(messageText, 0, messageText.length(), width - 40, messageHeight + 3, 1, 0);
                        dialogDelay = 0;
                        charSpacing = scrollStep;
                    } else {
                        offerPending = false;
                    }
                }
                // The car entity is reused across garage visits and only created the first time.
                if (carModel == null) {
                    carModel = new Kart(this, true);
                }
                meshes2 = loadMeshes("garage.m3g", 1);
                carModel.setButtons(activeUnit.colorTable[carSlot]);
                carModel.loadModels(carSlot, true, true);
                carSwitching = false;
                carReady = false;
                carLoaded = true;
                // Covers entering at step 2 without step 1 having started the music.
                if (!hudVisible) {
                    playEffect(642);
                    playSound(642);
                    hudVisible = true;
                    soundPaused = false;
                }
                loadImage(542, false);
                loadImage(502, false);
                loadImage(522, false);
                loadImage(530, false);
                loadImage(526, false);
                setScene(homeItem);
                // The extra menu opens on top of the car menu only when settings are enabled and
                // the profile is registered.
                if (player.enabled && activeUnit.registered) {
                    setScene(extraMenu);
                }
                // A sent score post's page (kind 25) opens on top, with its reply or failure text.
                if (scorePostSent) {
                    scorePostSent = false;
                    markMenu.leaderCar = homeItem;
                    setScene(markMenu);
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

    private void updateGarage(int elapsed) throws IOException {
        garageTime += elapsed;
        if (garageStep == 3) {
            if (noticePending) {
                showNotice(249);
                noticePending = false;
            }
            if (activeMenu != null) {
                if (activeMenu.lateralOffset == 2) {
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
            updateMenuTimer(elapsed);
            // swap in the next car once the switch delay has passed
            if (carSwitching && carReady && carSwitchTime < garageTime) {
                carModel.unload();
                carSlot = nextCarSlot;
                carModel.setButtons(activeUnit.colorTable[carSlot]);
                carModel.loadModels(carSlot, true, true);
                carSwitching = false;
                carReady = false;
                carLoaded = true;
                System.gc();
            }
            // The results of approach are added to the current values. For example, elapsed 30
            // gives f = 0.1.
            float f = elapsed / 300.0F;
            panelAnimX1 += scaledDelta(panelAnimX1, panelTargetX1, f);
            panelAnimY1 += scaledDelta(panelAnimY1, panelTargetY1, f);
            panelAnimX2 += scaledDelta(panelAnimX2, panelTargetX2, f);
            panelAnimY2 += scaledDelta(panelAnimY2, panelTargetY2, f);
            panelAnimX3 += scaledDelta(panelAnimX3, panelTargetX3, f);
        } else {
            // Step 1 ends only after 10000 in the state and once loading is idle. The step is
            // incremented before loadGarage so that case 2 runs.
            if (garageStep == 1 && stateTime > 10000 && !loading) {
                unloadImage(590);
                resetInput();
                garageStep++;
                resetMenuState();
                loadGarage();
                return;
            }
            carSwitchTime = garageTime + 2000;
        }
        // Menu input runs only for dialogs below 3, and it stops during auto-scroll. Each
        // direction is accepted as either of two key bits.
        if (hintMode < 3) {
            if (!fitsScreen) {
                repeatTime += elapsed;
                if (hintMode != 1) {
                    // Held keys repeat after 400 for menus and after 100 for scrolling text
                    // (dialog 1).
                    if (repeatTime > 400) {
                        // The car menu steps with left and right. Other menus use up and down to
                        // step, and left and right to change the value.
                        if (activeMenu != homeItem) {
                            if ((heldKeys & 1) == 1 || (heldKeys & 0x40000) == 262144) {
                                selectPreviousItem();
                                return;
                            }
                            if ((heldKeys & 2) == 2 || (heldKeys & 0x1000000) == 16777216) {
                                selectNextItem();
                                return;
                            }
                            if ((heldKeys & 4) == 4 || (heldKeys & 0x100000) == 1048576) {
                                handleMenuInput();
                                return;
                            }
                            if ((heldKeys & 8) == 8 || (heldKeys & 0x400000) == 4194304) {
                                updateGame();
                            }
                        } else {
                            if ((heldKeys & 4) == 4 || (heldKeys & 0x100000) == 1048576) {
                                selectPreviousItem();
                                return;
                            }
                            if ((heldKeys & 8) == 8 || (heldKeys & 0x400000) == 4194304) {
                                selectNextItem();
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
                        if ((heldKeys & 2) != 2 && (heldKeys & 0x1000000) != 16777216 || scrollOffset + listHeight / textLineHeight >= lineCount) {
                            return;
                        }
                        line = scrollOffset + 1;
                    } else {
                        if (scrollOffset <= 0) {
                            return;
                        }
                        scrollOffset--;
                        if (scrollOffset >= 0) {
                            return;
                        }
                        line = 0;
                    }
                    scrollOffset = line;
                    return;
                }
            } else {
                // Offset is in 8.8 fixed point: 4608 / 256 = 18 pixels per second. For example,
                // elapsed 50 moves 230 units, about 0.9 pixel. A full line height advances one
                // line.
                int step = 4608 * elapsed / 1000;
                lineStart -= step;
                if (lineStart >> 8 <= -textLineHeight) {
                    lineStart = 0;
                    scrollOffset++;
                    if (scrollOffset >= lineCount) {
                        fitsScreen = false;
                        // After the last line, auto-scroll stops and key 64 is passed to the
                        // dialog handler.
                        handleInput(64);
                        return;
                    }
                }
            }
        }
    }

    private void handleOptionsKeys(int keys) {
        // Input is ignored for the first 400 of the state.
        if (stateTime >= 400) {
            if (hintMode != 1) {
                // Closing the popup (back, or confirming a row) leaves its result in popupState
                // for run() to act on.
                if ((keys & 0x40) == 64 || (keys & 0x200) == 512) {
                    popupState = 1;
                    popupClosed = true;
                    return;
                }
                if (hintMode != 7) {
                    // Confirm keys do nothing on option 2 (volume) and return result 2 on any
                    // other option.
                    if ((keys & 0x80) != 128 && (keys & 0x100) != 256 && (keys & 0x200000) != 2097152 && (keys & 0x200) != 512) {
                        if ((keys & 1) == 1 || (keys & 0x40000) == 262144) {
                            // Cursor wraps over 0 to 5 and skips hidden options. At least one
                            // option must be visible, or this loop never ends.
                            do {
                                popupChoice--;
                                if (popupChoice < 0) {
                                    popupChoice = 5;
                                }
                            } while (!isOptionVisible());
                            return;
                        }
                        if ((keys & 2) != 2 && (keys & 0x1000000) != 16777216) {
                            if (popupChoice == 2) {
                                if ((keys & 4) != 4 && (keys & 0x100000) != 1048576) {
                                    if ((keys & 8) != 8 && (keys & 0x400000) != 4194304) {
                                        return;
                                    }
                                    // Volume stays within 0 to 5, and each change is saved and a
                                    // sound is played.
                                    if (soundLevel < 5) {
                                        soundLevel++;
                                        soundOn = true;
                                        setSoundLevel(soundLevel);
                                        setWorldPaused(false);
                                    }
                                } else if (soundLevel > 0) {
                                    soundLevel--;
                                    setSoundLevel(soundLevel);
                                    setWorldPaused(false);
                                }
                                saveSettings();
                                startEffect(639);
                                return;
                            }
                        } else {
                            do {
                                popupChoice++;
                                if (popupChoice >= 6) {
                                    popupChoice = 0;
                                }
                            } while (!isOptionVisible());
                        }
                    } else if (popupChoice != 2) {
                        popupState = 2;
                        popupClosed = true;
                        return;
                    }
                } else if ((keys & 0x80) == 128) {
                    popupState = 2;
                    popupClosed = true;
                    return;
                }
            } else {
                int line;
                // Dialog 1 scrolls text the same way as the garage, and 0x40 or 0x200 closes it.
                if ((keys & 1) != 1 && (keys & 0x40000) != 262144) {
                    if (((keys & 2) == 2 || (keys & 0x1000000) == 16777216) && scrollOffset + listHeight / textLineHeight < lineCount) {
                        line = scrollOffset + 1;
                        scrollOffset = line;
                    }
                } else if (scrollOffset > 0) {
                    scrollOffset--;
                    if (scrollOffset < 0) {
                        line = 0;
                        scrollOffset = line;
                    }
                }
                if ((keys & 0x40) == 64 || (keys & 0x200) == 512) {
                    resetMenuState();
                    return;
                }
            }
        }
    }

    // Keys of the name entry and login screens of the intro, one case per entryMode.
    private void handleMenuKeys(int keys) {
        switch (entryMode) {
            case 1:
                if ((keys & 0x40) != 64) {
                    if ((keys & 0x80) != 128) {
                        // Where a password field is shown (account and login operators), up and
                        // down flip letterMode, the field being typed in, instead of typing.
                        if (!isAccountOperator() && !isLoginOperator() || (keys & 2) != 2 && (keys & 1) != 1) {
                            handleNameEntryKey(keys);
                            return;
                        }
                        boolean toggled;
                        if (letterMode) {
                            toggled = false;
                        } else {
                            toggled = true;
                        }
                        letterMode = toggled;
                        return;
                    }
                    // entryStartTime records when the connection started.
                    entryStartTime = stateTime;
                    entryMode = 4;
                    checkAndStart();
                    return;
                }
                entryMode = 7;
                return;
            case 2:
                // Confirm pages forward 7 lines while more than 7 remain. Once at the end it
                // confirms the menu, and the up and down checks below still run.
                if ((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152) {
                    int previous = this.scrollPos;
                    if (previous + 7 < itemCount) {
                        for (int i = 0; i < 7; i++) {
                            if (this.scrollPos < itemCount) {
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
                // Keeps scrollPos + 7 no greater than itemCount.
                if ((keys & 2) != 2 && (keys & 0x1000000) != 16777216 || itemCount <= 7 || this.scrollPos + 7 >= itemCount) {
                    return;
                }
                this.scrollPos++;
                return;
            case 3:
                if ((keys & 0x40) != 64 && (keys & 0x100) != 256 && (keys & 0x200000) != 2097152) {
                    return;
                }
                entryMode = 1;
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
                        // and drops the connection first.
                        if (charWidth != 0) {
                            if (charWidth == 1) {
                                resetMenu();
                                cancelConnection();
                                break;
                            }
                            return;
                        }
                        break;
                    }
                    // charWidth stays between 0 and optionMax.
                    if (charWidth < optionMax) {
                        charWidth++;
                        return;
                    }
                    return;
                }
                if (charWidth > 0) {
                    charWidth--;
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
                        if (charWidth != 0) {
                            if (charWidth == 1) {
                                resetMenu();
                                break;
                            }
                            return;
                        }
                        entryMode = 1;
                        return;
                    }
                    if (charWidth < optionMax) {
                        charWidth++;
                        return;
                    }
                    return;
                }
                if (charWidth > 0) {
                    charWidth--;
                    return;
                }
                return;
            default:
                return;
        }
        confirmMenu();
    }

    // Ends the name entry and opens the main menu, as updateIntro does when name entry is off;
    // request 6 then brings the profile the server's form of the nickname.
    private void confirmMenu() {
        copyNameToProfile();
        refreshMenu();
        setGameState(4096);
        pendingRequest = 6;
        startThread();
    }

    // Returns the login screen to its name field.
    private void resetMenu() {
        entryMode = 1;
    }

    private void handleGameKey(int keys) {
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
                                pauseGame(false);
                                return;
                            }
                            // A lost race's script about to run its last command (-6) offers OK
                            // (menu) and retry.
                            if (scriptKind == 3 && peekScriptWord() == -6) {
                                if ((keys & 0x80) == 128) {
                                    resetInput();
                                    setGameState(4097);
                                    return;
                                }
                                if ((keys & 0x40) == 64) {
                                    retryRace();
                                    return;
                                }
                            }
                            // Confirm pages forward 3 on dialog types 1, 2, 5 and 7. Type 6, the
                            // end of the script, confirms like OK. Otherwise it runs the next
                            // script commands until one shows a page, and stops at -6 so the
                            // search ends even if none does.
                            selectItem: {
                                if ((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152) {
                                    if (dialogType == 1 || dialogType == 2 || dialogType == 5 || dialogType == 7) {
                                        int previous = this.scrollPos;
                                        if (previous + 3 < itemCount) {
                                            for (int i = 0; i < 3; i++) {
                                                if (this.scrollPos < itemCount) {
                                                    this.scrollPos++;
                                                }
                                            }
                                            if (previous != this.scrollPos) {
                                                return;
                                            }
                                        }
                                    }
                                    if (dialogType == 6) {
                                        resetInput();
                                        setGameState(4097);
                                        return;
                                    }
                                    do {
                                        lastScriptCommand = nextScriptWord();
                                        if (handleEvent(lastScriptCommand)) {
                                            break selectItem;
                                        }
                                    } while (lastScriptCommand != -6);
                                    return;
                                }
                            }
                            if (dialogType == 1 || dialogType == 2 || dialogType == 5) {
                                if (((keys & 1) == 1 || (keys & 0x40000) == 262144) && this.scrollPos > 0) {
                                    this.scrollPos--;
                                }
                                if (((keys & 2) == 2 || (keys & 0x1000000) == 16777216) && itemCount > 3 && this.scrollPos + 3 < itemCount) {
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
                        // Confirm keys return to state 1 and clear inputBits, so presses made
                        // earlier cannot trigger the start boost.
                        if (state == 9 && stateTime >= 400 && ((keys & 0x80) == 128 || (keys & 0x100) == 256
                                || (keys & 0x200000) == 2097152 || (keys & 0x200) == 512)) {
                            state = 1;
                            inputBits = 0;
                            return;
                        }
                    } else if (stateTime >= 400) {
                        if ((keys & 0x80) == 128 || (keys & 0x200) == 512) {
                            try {
                                resetInput();
                                pauseGame(false);
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Both Exception and Error are caught, so a failure while leaving
                                // the scene, including running out of memory, is reported and the
                                // key press is consumed.
                                assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_state_cutscene_share_java.hpp", 870,
                                        e.toString());
                                return;
                            } catch (Error e) {
                                assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_state_cutscene_share_java.hpp", 870,
                                        e.toString());
                                return;
                            }
                        }
                        if ((keys & 0x40) == 64 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152) {
                            // Jumps straight to the last frame of the cutscene, which advanceScene
                            // then ends.
                            ammo = (short) (lastPhase - 1);
                            advanceScene(0);
                            return;
                        }
                    }
                }
            } else {
                repeatTime = 0;
                if ((keys & 0x80) == 128 || (keys & 0x200) == 512) {
                    resetInput();
                    pauseGame(false);
                    return;
                }
                // Held keys are accumulated in inputBits, which the player's kart reads for
                // steering, braking and boost; keyReleased clears each key's bit again. A press
                // made before the window still counts once elapsed is inside it.
                inputBits |= keys;
                // holding up while elapsed is between 3900 and 4400, as the start signal shows,
                // gives a 6000 start boost
                if (elapsed < 4400 && elapsed > 3900 && ((inputBits & 1) == 1 || (inputBits & 0x40000) == 262144)) {
                    units[0].boostTimer = 6000;
                    boostDisplayTime = 6000;
                    return;
                }
            }
        }
    }

	private void handleInput(int input) throws IOException {
		// Until stateTime reaches 400, all input is dropped and the movement and event state is
		// cleared.
		if (stateTime < 400) {
			heldKeys = MOVE_NONE;
			garageKey = 0;
			stateTime = 0;
		} else {
			garageKey = input;

			// Any input while paused resumes play before the input is looked at.
			if (paused) {
				setSoundLevel(soundLevel);
				setWorldPaused(false);
				playSound(642);
				paused = false;
			}

			// The first input in garage step 1 moves to step 2. Steps other than 1 and 3 record
			// garageKey and do nothing else.
			if (garageStep == 1) {
				unloadImage(590);
				forceRepaint();
				garageStep = 2;
				resetMenuState();
				if (isDemoMode()) {
					// The model index is twice boostCharge, so boostCharge 3 loads model 6.
					int i = activeUnit.boostCharge * 2;
					player.lateralSpeed = 2;
					player.initTrack(i, -1);
					player.blend = 0;
					player.pitch = 3;
					player.behaviorMode = 2;
					player.alive = true;
					player.active = false;
					config.pendingEvent = 2;
					config.delayMs = 0;
					forceRepaint();
					setGameState(8192);
				} else {
					loadGarage();
				}

			} else if (garageStep != 3) {
				return;

			} else if ((activeMenu.lateralOffset == 24) && ((input & 64) != 64)) {

			} else if ((activeMenu.lateralOffset == 20 || activeMenu.lateralOffset == 24 || activeMenu.lateralOffset == 22 || activeMenu.lateralOffset == 25) && isAwaitingResponse()) {

			} else if ((activeMenu.lateralOffset == 20) && ((input & 64) != 64)) {

			}

			else {
				if (((input & 128) == 128) && (hintMode != 4)) {
					if (activeMenu.lateralOffset == 9 || activeMenu.lateralOffset == 10 || activeMenu.lateralOffset == 11 || activeMenu.lateralOffset == 12) {
						boolean flag = false;

						// any recorded value means the unit has been raced before
						for (int i = 0; i < 4 && !flag; ++i) {
							for (int j = 0; j < 4; ++j) {
								// 59999999 marks an empty time slot. The outer loop stops once a
								// recorded value is found.
								if (activeUnit.splits[i][j] != 59999999) {
									flag = true;
								}
							}

							if (activeUnit.bestTimes[i] != 59999999 || activeUnit.cameraPos[i] != 0 || activeUnit.bestChaseTimes[i] != 59999999) {
								flag = true;
							}
						}

						if (!flag) {
							return;
						}

						// Menus 9 to 12 stand for unit indexes 0 to 3, so menu 11 checks index 2
						// against boostCharge.
						if (activeMenu.lateralOffset - 9 < activeUnit.boostCharge || activeUnit.onTrack) {
							showPrompt(49);
							return;
						}
					}

					if (activeMenu.lateralOffset == 20) {
						return;
					}

					if (activeMenu.lateralOffset == 21) {
						// The number of calls matters: menu 21 confirms three times and menu 22
						// twice.
						for (int i = 0; i < 3; ++i) {
							activateItem();
						}

						return;
					}

					if (activeMenu.lateralOffset == 22) {
						for (int i = 0; i < 2; ++i) {
							activateItem();
						}

						return;
					}
				}

				if (activeMenu.lateralOffset == 25) {
					// Each direction is accepted either as its MOVE_ bit or as a second, higher
					// bit. Both tests must be kept together everywhere.
					if (((input & MOVE_UP) == MOVE_UP) || ((input & 262144) == 262144)) {
						if (scrollPos > 0) {
							scrollPos--;
						}
					}

					if (((input & MOVE_DOWN) == MOVE_DOWN) || ((input & 16777216) == 16777216)) {
						// The list shows 7 rows, so scrollPos stays within 0..itemCount-7. With 10
						// items it stops at 3.
						if (itemCount > 7) {
							if (scrollPos + 7 < itemCount) {
								scrollPos++;
							}
						}
					}
				}

				if (hintMode != 4) {
					if (hintMode == 5) {
						if (((input & 128) == 128) || ((input & 64) == 64) || ((input & 256) == 256) || ((input & 2097152) == 2097152) || ((input & 512) == 512)) {
							// This advances by up to charSpacing steps but never past dialogSpeed
							// - charSpacing - 1.
							for (int i = 0; i < charSpacing; ++i) {
								if (dialogDelay < dialogSpeed - charSpacing - 1) {
									dialogDelay++;
								}
							}

							hintMode = nextSubState;
							hintMode = 0;
							if (dirty) {
								dirty = false;
							}
						}

						if (((input & MOVE_UP) == MOVE_UP) || ((input & 262144) == 262144)) {
							if (dialogDelay > 0) {
								dialogDelay--;
							}
						}

						if (((input & MOVE_DOWN) == MOVE_DOWN) || ((input & 16777216) == 16777216)) {
							if (dialogSpeed > charSpacing) {
								// In this mode, down goes as far as dialogSpeed - 1. Mode 4 stops
								// charSpacing earlier.
								if (dialogDelay < dialogSpeed - 1) {
									dialogDelay++;
								}
							}
						}

						return;
					}

					if (hintMode == 1) {
						// heldKeys only tracks scrolling when the text does not fit the screen.
						if (!fitsScreen) {
							if (((input & MOVE_UP) == MOVE_UP) || ((input & 262144) == 262144)) {
								heldKeys = MOVE_UP;
							} else if (((input & MOVE_DOWN) == MOVE_DOWN) || ((input & 16777216) == 16777216)) {
								heldKeys = MOVE_DOWN;
							} else {
								heldKeys = MOVE_NONE;
								repeatTime = 0;
							}
						}

						if (((input & 64) == 64) || ((input & 512) == 512)) {
							resetMenuState();
							stateFlags = 4096;
							return;
						}

					} else {
						// The home menu has no left/right actions. There, left and right step
						// through items and are recorded as UP and DOWN.
						if ((activeMenu != homeItem)) {
							if (((input & MOVE_LEFT) == MOVE_LEFT) || ((input & 1048576) == 1048576)) {
								handleMenuInput();
								heldKeys = MOVE_LEFT;
								repeatTime = 0;
							} else if (((input & MOVE_RIGHT) == MOVE_RIGHT) || ((input & 4194304) == 4194304)) {
								updateGame();
								heldKeys = MOVE_RIGHT;
								repeatTime = 0;
							}

							if (((input & MOVE_UP) == MOVE_UP) || ((input & 262144) == 262144)) {
								selectPreviousItem();
								heldKeys = MOVE_UP;
								repeatTime = 0;
							}

							if (((input & MOVE_DOWN) == MOVE_DOWN) || ((input & 16777216) == 16777216)) {
								selectNextItem();
								heldKeys = MOVE_DOWN;
								repeatTime = 0;
							}
						} else {
							if (((input & MOVE_LEFT) == MOVE_LEFT) || ((input & 1048576) == 1048576)) {
								selectPreviousItem();
								heldKeys = MOVE_UP;
								repeatTime = 0;
							} else if (((input & MOVE_RIGHT) == MOVE_RIGHT) || ((input & 4194304) == 4194304)) {
								selectNextItem();
								heldKeys = MOVE_DOWN;
								repeatTime = 0;
							}
						}

						if (((input & 128) == 128) || ((input & 256) == 256) || ((input & 2097152) == 2097152)) {
							applyCommand();
						}

						if (((input & 64) == 64) || ((input & 512) == 512)) {
							activateItem();
						}

					}
				} else {
					if (((input & 128) == 128) || ((input & 64) == 64) || ((input & 256) == 256) || ((input & 2097152) == 2097152) || ((input & 512) == 512)) {
						hintMode = nextSubState;
						// holdCount is kept in 0..1 by left and right. Select-type keys with
						// holdCount 1 apply the item; any other confirm key starts the level.
						if ((((input & 128) == 128) || ((input & 256) == 256) || ((input & 2097152) == 2097152)) && holdCount == 1) {
							hintMode = 0;
							selectGarageItem();
						} else {
							hintMode = 0;
							startLevel();
						}

					}

					if (((input & MOVE_LEFT) == MOVE_LEFT) || ((input & 1048576) == 1048576)) {
						if (holdCount < 1) {
							holdCount++;
						}

					}

					if (((input & MOVE_RIGHT) == MOVE_RIGHT) || ((input & 4194304) == 4194304)) {
						if (holdCount > 0) {
							holdCount--;
						}

					}

					if (((input & MOVE_UP) == MOVE_UP) || ((input & 262144) == 262144)) {
						if (dialogDelay > 0) {
							dialogDelay--;
						}
					}

					if (((input & MOVE_DOWN) == MOVE_DOWN) || ((input & 16777216) == 16777216)) {
						if (dialogSpeed > charSpacing) {
							if (dialogDelay + charSpacing < dialogSpeed - 1) {
								dialogDelay++;
							}
						}
					}

					return;
				}

			}
		}
	}

	private void applyCommand() {
		// The highlighted entry's lateralOffset is a set of action bits, and its posX is the
		// argument for those actions.
		Kart menu = activeMenu.bodyParts[activeMenu.altitude];
		int action = menu.lateralOffset;

		if ((action & 1) != 0) {
			showPrompt(31);
		}

		if ((action & 2) != 0) {
			activateItem();
		}

		// Only the first of these bits runs, in this order: 67108864, 536870912, 268435456,
		// 1073741824.
		if ((action & 67108864) != 67108864) {
			if ((action & 536870912) != 536870912) {
				if ((action & 268435456) != 268435456) {
					if ((action & 1073741824) == 1073741824) {
						goToMenu();
					}
				} else {
					if (activeMenu.lateralOffset == 20 && lapTimer == 0) {
						return;
					}

					// When posX is nonzero or the launch succeeds, the remaining action bits are
					// still handled. Otherwise the scene changes and nothing else runs.
					if ((menu.posX != 0) || beginLevel(false)) {

					} else {
						setScene(activeMenu.leaderCar);
						setupTrack();
						return;
					}
				}
			} else {
				goBack();
			}
		} else {
			tryLaunch(menu.posX);
		}

		if ((action & 32768) != 0) {
			showPrompt(24);
		}

		if ((action & 16384) != 0) {
			showPrompt(396);
		}

		if ((action & 16) != 0) {
			if (activeUnit.delayMs != menu.posX) {
				if (!overlayVisible()) {
					showPrompt(382);
				}
			} else {
				showNotice(341);
			}
		}

		// Mask 32505856 covers bits 20 to 24. buttonToFlag turns the set bit into a column of
		// colorTable and upgradeCosts.
		if ((action & 32505856) != 0) {
			int buttonStateIndex = buttonToFlag(action);
			int requested = menu.posX;
			int slot = activeUnit.delayMs;
			int installed = activeUnit.colorTable[slot][buttonStateIndex];
			int cost = upgradeCosts[slot][buttonStateIndex];

			if (requested != installed) {
				if (requested <= 0) {
					showPrompt(339);
				} else if (activeUnit.downforceFactor >= cost) {
					showPrompt(338);
				} else {
					// Notice 236 is also the one shown when downforceFactor is below an unlock
					// cost.
					showNotice(236);
				}
			} else {
				showNotice(340);
			}

			// Clearing action here skips every later bit test, including the mode switch on 8 and
			// the scene change on 4.
			action = 0;
		}

		if ((action & 2048) != 0) {
			forceRepaint();
			loadMenuText(getTextFileName(menu.posX), false);
		}

		if ((action & 131072) != 0) {
			showPrompt(393);
		}

		// culled is reset on every command. Only the 512 branch sets it again.
		player.culled = false;

		// The branches for 256, 1024, 64, 32, 512 and 128 are exclusive, tested in that order.
		if ((action & 256) != 0) {
			int i = activeUnit.boostCharge * 2;
			player.lateralSpeed = 2;
			player.delayMs = -3;
			player.initTrack(i, -1);
			player.blend = 0;

			if (player.blend == 0) {
				player.pitch = 3;
				player.behaviorMode = 2;
				player.delayMs = -3;
				player.alive = true;
				player.active = false;
				switch (activeUnit.boostCharge) {
				case 0:
					config.pendingEvent = 2;
					break;
				case 1:
					config.pendingEvent = 11;
					break;
				case 2:
					config.pendingEvent = 8;
					break;
				case 3:
					config.pendingEvent = 12;
					break;
				default:
					break;
				}
				config.delayMs = 0;
			} else if (player.blend == 1) {
				player.aiState = 180000;
				player.pitch = 0;
				player.behaviorMode = 1;
				player.angle2 = 0;
				player.active = false;
			} else if (player.blend == 2) {
				player.aiState = 180000;
				player.pitch = 0;
				player.behaviorMode = 1;
				player.angle2 = 0;
				player.active = false;
			} else if (player.blend == 3) {
				player.aiState = 40000;
				player.pitch = 1;
				player.behaviorMode = 0;
				player.angle2 = 0;
				player.active = false;
				player.damage = 725;
			}
		} else if ((action & 1024) != 0) {
			player.lateralSpeed = 1;
			player.pitch = 0;
			player.behaviorMode = 0;
			player.angle2 = 0;
			player.active = false;
			int model = menu.posX;
			int i = selectedChapter * 2;
			// A unit at or above boostCharge is ignored unless onTrack is set.
			if (selectedChapter >= activeUnit.boostCharge && !activeUnit.onTrack) {
				return;
			}

			switch (model) {
			case 3:
				player.initTrack(i, 11);
				player.aiState = 240000;
				player.blend = 16;
				break;
			case 5:
				player.initTrack(i, 10);
				player.blend = 5;
				player.angle2 = 3;
				break;
			case 12:
				player.initTrack(i, 0);
				player.blend = 7;
				player.pitch = 3;
				player.boostCharge = activeUnit.splits[selectedChapter][0];
				meshIndex = 0;
				break;
			case 13:
				player.initTrack(i, 1);
				player.blend = 7;
				player.pitch = 3;
				player.boostCharge = activeUnit.splits[selectedChapter][1];
				meshIndex = 0;
				break;
			case 14:
				player.initTrack(i, 2);
				player.blend = 7;
				player.pitch = 3;
				player.boostCharge = activeUnit.splits[selectedChapter][2];
				meshIndex = 0;
				break;
			case 15:
				player.initTrack(i, 3);
				player.blend = 7;
				player.pitch = 3;
				player.boostCharge = activeUnit.splits[selectedChapter][3];
				meshIndex = 0;
				break;
			case 7:
				player.initTrack(i, 2);
				player.blend = 7;
				player.pitch = 3;
				player.boostCharge = activeUnit.splits[selectedChapter][2];
				meshIndex = 0;
				break;
			case 6:
				player.active = false;
				config.attachLeader(player, selectedChapter);
				player.blend = 6;
				player.behaviorMode = 1;
				player.aiState = 180000;
				player.pitch = 2;
				player.angle2 = 0;
				break;
			default:
				break;
			}
		} else if ((action & 64) != 0) {
			if (selectedChapter > activeUnit.boostCharge) {
				return;
			}

			// a negative value means "next tune level"
			if (menu.posX < 0) {
				int tuneLevel = activeUnit.buttonState[selectedChapter];
				if (tuneLevel >= 4) {
					action = 4;
				} else {
					action = 8;
					config.configure(player, selectedChapter, tuneLevel);
				}
			} else {
				config.configure(player, selectedChapter, menu.posX);
			}
			player.lateralSpeed = 2;
		} else if ((action & 32) != 0) {
			if (selectedChapter > activeUnit.boostCharge) {
				return;
			}

			// The limit is chapterLevelCounts, or chapterSecondPartLevels when posX is 1 and a minimum exists.
			int limit = chapterLevelCounts[selectedChapter];
			if (chapterSecondPartLevels[selectedChapter] > 0 && menu.posX == 1) {
				limit = chapterSecondPartLevels[selectedChapter];
			}

			if (menu.posX != 0) {
				if ((hudFlags & 16) != 0) {
					action = 4;
				} else {
					int upgradeLevel = activeUnit.keys[selectedChapter];
					if (menu.posX == 2 && upgradeLevel < chapterSecondPartLevels[selectedChapter]) {
						action = 0;
					} else {
						// past the limit the level wraps around
						if (upgradeLevel >= limit) {
							// With cap 5 and minimum 2, level 5 wraps to 2 for posX 2, or to 0 for
							// posX 1.
							if (menu.posX != 1) {
								upgradeLevel = chapterSecondPartLevels[selectedChapter];
							} else {
								upgradeLevel = 0;
							}
						}
						action = 8;
						config.attachWithMode(player, selectedChapter, upgradeLevel);
					}
				}
			} else {
				// selectedLevel is clamped to limit - 1, and is ignored if above the owned
				// level.
				if (selectedLevel >= limit) {
					selectedLevel = limit - 1;
				}

				if (selectedLevel > activeUnit.keys[selectedChapter] || selectedChapter > activeUnit.boostCharge) {
					return;
				}

				config.attachWithMode(player, selectedChapter, selectedLevel);
			}
			player.lateralSpeed = 2;
		} else if ((action & 512) != 0) {
			if (!activeUnit.braking) {
				config.attachFollower(player, 0);
				player.lateralSpeed = 2;
				player.culled = true;
				scriptPos = 0;
				tutorialLineCrossed = false;
				forceRepaint();
				player.lateralSpeed = 2;
				setGameState(8192);
				action = 0;
			} else {
				player.culled = false;
			}
		} else if ((action & 128) != 0) {
			// Units below boostCharge attach directly. Others must pass the downforceFactor unlock
			// cost, and index 3 attaches as a rival.
			if (selectedChapter < activeUnit.boostCharge && activeUnit.boostCharge != 0) {
				config.attachLeader(player, selectedChapter);
				player.lateralSpeed = 2;
			} else {
				if (activeUnit.downforceFactor < unlockCosts[selectedChapter]) {
					showNotice(236);
					return;
				}

				if (selectedChapter > activeUnit.boostCharge && !activeUnit.onTrack) {
					return;
				}

				if (selectedChapter == 3) {
					config.attachRival(player, selectedChapter);
					player.lateralSpeed = 2;
				} else {
					config.attachLeader(player, selectedChapter);
					player.lateralSpeed = 2;
				}
			}
		}

		if ((action & 8) != 0) {
			forceRepaint();
			setGameState(8192);
		}

		// A scene change needs bit 4 and a leaderCar. It also needs bit 33554432 to be clear, or
		// the unit to be owned, or onTrack to be set.
		if ((((action & 33554432) == 0) || (selectedChapter < activeUnit.boostCharge) || activeUnit.onTrack)
				&& (action & 4) != 0 && menu.leaderCar != null) {
			// The back link lets the target scene return to this menu.
			menu.leaderCar.leaderCar = activeMenu;
			setScene(menu.leaderCar);
		}

	}

	private void drawItemInfo(int nHorseID) {

		// The title row sits at one eighth of the height: 40 on a 320-pixel screen.
		int deltaYOfString = height / 8;

		String[] itemHelpTextTitle = { strings[75], strings[76], strings[77], strings[78] };

		// draw item help text title
		font.setPackedColor(0xffffff);
		switch (nHorseID) {
		case 0:
			font.drawText(itemHelpTextTitle[0], 0, itemHelpTextTitle[0].length(), width >> 1, deltaYOfString, 1);
			break;

		case 1:
			font.drawText(itemHelpTextTitle[1], 0, itemHelpTextTitle[1].length(), width >> 1, deltaYOfString, 1);
			break;

		case 2:
			font.drawText(itemHelpTextTitle[2], 0, itemHelpTextTitle[2].length(), width >> 1, deltaYOfString, 1);
			break;

		case 3:
			font.drawText(itemHelpTextTitle[3], 0, itemHelpTextTitle[3].length(), width >> 1, deltaYOfString, 1);
			break;

		default:
			break;
		}

		int leftOrTopOfRect = 15;
		// Bit 9 of stateTime moves the arrows in by one pixel every 512 units.
		if (((stateTime >> 9) & 1) == 1) {
			leftOrTopOfRect--;
		}

		if (hintMode == 0) {
			drawQuad(530, leftOrTopOfRect - 9, deltaYOfString);
			drawQuad(526, width - leftOrTopOfRect - 9, deltaYOfString);
		}

		if (nHorseID >= activeUnit.boostCharge && (activeUnit.onTrack == false)) {

			// draw locked
			int nLockImgWidth = (short) ((((packedData[503] & 0xFFFF0000) >> 16))) >> 1;
			int nLockImgHeight = (short) ((((packedData[503] & 0x0000FFFF) >> 0))) >> 1;
			drawQuad(502, (width >> 1) - nLockImgWidth, (height >> 1) - nLockImgHeight);

			hasHint = true;

		} else {

			// draw stats
			int row = deltaYOfString + 22;
			String horseInfoTitle = strings[45];
			font.drawText(horseInfoTitle, 0, horseInfoTitle.length(), 0, row, 0);
			// showTime fills textBuffer, so it must run before each textBuffer draw.
			showTime(activeUnit.bestTimes[nHorseID]);
			font.drawText(textBuffer, 0, textBuffer.length(), width - 1, row, 2);

			row += 0xC;

			horseInfoTitle = strings[44];
			font.drawText(horseInfoTitle, 0, horseInfoTitle.length(), 0, row, 0);
			showTime(activeUnit.cameraPos[nHorseID]);
			font.drawText(textBuffer, 0, textBuffer.length(), width - 1, row, 2);
			row += 0xC;

			String subString0 = null;
			String subString1 = null;

			// long labels are split onto two lines at the last space
			if (strings[46].length() > 15) {
				int index = strings[46].lastIndexOf(' ');
				subString0 = strings[46].substring(0, index);
				subString1 = strings[46].substring(index + 1);

				font.drawText(subString0, 0, subString0.length(), 0, row + 2, 0);
				font.drawText(subString1, 0, subString1.length(), 0, row + 14, 0);

				showTime(activeUnit.bestChaseTimes[nHorseID]);

				font.drawText(textBuffer, 0, textBuffer.length(), width - 1, row + 8, 2);
				row += 36;

			} else {

				font.drawText(strings[46], 0, strings[46].length(), 0, row, 0);
				showTime(activeUnit.bestChaseTimes[nHorseID]);
				font.drawText(textBuffer, 0, textBuffer.length(), width - 1, row, 2);
				row += 24;
			}

			horseInfoTitle = strings[43];
			font.drawText(horseInfoTitle, 0, horseInfoTitle.length(), 0, row, 0);
			row += 0xC;

			for (int i = 0; i < 4; i++) {

				if (strings[challengeNameTexts[nHorseID][i]].length() > 15) {

					int index = strings[challengeNameTexts[nHorseID][i]].lastIndexOf(' ');
					subString0 = strings[challengeNameTexts[nHorseID][i]].substring(0, index);
					subString1 = strings[challengeNameTexts[nHorseID][i]].substring(index + 1);
					font.drawText(subString0, 0, subString0.length(), 0, row + 2, 0);
					row += 12;
					font.drawText(subString1, 0, subString1.length(), 0, row + 2, 0);
					showTime(activeUnit.splits[nHorseID][i]);
					// The time is drawn between the two label lines, 4 pixels above the second
					// one.
					font.drawText(textBuffer, 0, textBuffer.length(), width - 1, row - 4, 2);
					row += 16;

				} else {
					font.drawText(strings[challengeNameTexts[nHorseID][i]], 0, strings[challengeNameTexts[nHorseID][i]].length(), 0, row, 0);
					showTime(activeUnit.splits[nHorseID][i]);
					font.drawText(textBuffer, 0, textBuffer.length(), width - 1, row, 2);
					row += 0xC;
				}
			}

		}
	}

    /**
     * Drawing happens only inside paint. screenGraphics is set for its duration and nulled at the
     * end, except on the early return below, which leaves it untouched.
     */
    public final synchronized void paint(Graphics g) {
        if (exitRequested) {
            return;
        }
        screenGraphics = g;
        if (!horizonVisible) {
            // A frame is drawn only while fireHeld and frameReady are both set.
            if (!exitRequested && fireHeld && frameReady) {
                try {
                    // The 0x2000 bit takes precedence over 0x1000, which takes precedence over
                    // 0x4000. With none of them set, only the timing and readout run.
                    if ((stateFlags & 0x2000) != 0) {
                        if (!flash) {
                            if (state == 1) {
                                renderRaceScene();
                            } else if (state == 4 || state == 6 || state == 5) {
                                drawStatusScreen();
                            } else if (state == 3) {
                                paintOverlay();
                            } else if (state == 2) {
                                drawRaceLoading();
                            } else if (state == 7) {
                                // State 7 draws nothing while ammo is zero or negative.
                                if (ammo > 0) {
                                    // While braking, the scene is rendered without being prepared
                                    // again for this frame.
                                    if (!player.braking) {
                                        findNearestPoints();
                                    }
                                    renderRaceScene();
                                    drawSoftKeyBar();
                                    drawQuad(312, 0, height - 16);
                                    drawText(394, 1);
                                }
                            } else if (state == 8) {
                                paintDialog();
                            } else if (state == 9) {
                                // tip screen: each tip bit is remembered once shown
                                int tipText = 0;
                                renderRaceScene();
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
                                        assertNonZero(0, "d:\\ptotest\\ff_fugitive\\src\\game_state_tip_share.hpp", 51);
                                        break;
                                }
                                blockMask |= pickupMask;
                                font.drawWrappedText(strings[tipText], 0, strings[tipText].length(), width - 30, width >> 1, height >> 2, 1, 0, -1, -1);
                                drawSoftKeyBar();
                                drawText(12, 0);
                            }
                        }
                    } else if ((stateFlags & 0x1000) != 0) {
                        paintScreen();
                    } else if ((stateFlags & 0x4000) != 0) {
                        drawIntro();
                    }
                    frameEndTime = System.currentTimeMillis();
                    elapsedMs = frameEndTime - startTime;
                    // The elapsed time is held at least 1 so the division by elapsedMs below can
                    // never divide by zero. For example, 40 ms between paints shows 25.
                    if (elapsedMs <= 0L) {
                        elapsedMs = 1L;
                    }
                    // frame rate display
                    if (drawDirty) {
                        // The frame rate is whole frames per second, cut toward zero.
                        int fps = (int) (1000 / elapsedMs);
                        fillRect(width - 32, 8, 32, 14, 0);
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
                    assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\scene_share.hpp", 852, e.toString());
                } catch (Error e) {
                    assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\scene_share.hpp", 852, e.toString());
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

        switch (entryMode) {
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
                    if (!letterMode) {
                        highlightY = secondY;
                        highlightX = x - 1;
                    } else {
                        highlightX = x - 1;
                        highlightY = firstY;
                    }
                    // The frame is 1 px larger than the 16 px field on every side. It marks the
                    // first field when letterMode is set and the second otherwise.
                    fillRect(highlightX, highlightY - 1, boxWidth + 2, 18, 0xffffff);
                    fillRect(x, firstY, boxWidth, 16, 0x555555);
                    String firstText = new String(nameChars);
                    font.drawText(strings[265], 0, strings[265].length(), x, firstLabelY, 0);
                    font.drawText(firstText, 0, firstText.length(), x, firstY, 0);
                    if (isAccountOperator() || isLoginOperator()) {
                        String secondText = new String(charOutBuffer);
                        fillRect(x, secondY, boxWidth, 16, 0x555555);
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
                    // The arrows blink on bit 9 of stateTime. Down shows while more lines follow,
                    // and up shows while scrolled past the top.
                    if (scrollPos + textSpeed + 1 < itemCount && (stateTime >> 9 & 1) == 1) {
                        drawDownArrow(width / 2, (height / 4) + lineH * textSpeed);
                    }
                    if (scrollPos > 0 && (stateTime >> 9 & 1) == 1) {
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
                    fillRect(x, y, hw - x, 5, 0);
                    fillRect(x + 1, y + 1, (hw - x) - 2, 3, 0xffffff);
                    fillRect(x + 2, y + 2, (hw - x) - 4, 1, 0x555555);
                    fillRect(charHeight, y + 1, 10, 3, 0x656c69);
                    // The 10 px marker steps 1 px whenever bit 4 of stateTime is set. It wraps back
                    // to x once it passes hw - 10, keeping it between 44 and 122 for a width of
                    // 176.
                    if ((stateTime >> 4 & 1) == 1) {
                        charHeight++;
                        if (charHeight < x) {
                            charHeight = x;
                        }
                        if (charHeight > hw - 10) {
                            charHeight = x;
                        }
                    }
                    // A difficulty outside 1 to 3 draws no title.
                    switch (platformId) {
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
        // The intro draws only while 0 < screenTimer < 3000. Pages 6 and -99 set 3001, which ends
        // the page.
        if (screenTimer >= 3000) {
            return;
        }
        if (screenTimer <= 0) {
            return;
        }
        setView(0, 0, width, height);
        fillRect(0, 0, width, height, 0xffffff);
        switch (introStep) {
            case 5: // '\005'
                fillRect(0, 0, width, height, 0x656c69);
                font.setPackedColor(textColor);
                font.drawWrappedText(strings[0], 0, strings[0].length(), width - 24, width / 2, height / 3, 1, 0, -1, -1);
                font.drawWrappedText(strings[1], 0, strings[1].length(), width - 24, width / 2, height / 2, 1, 0, -1, -1);
                drawSoftKeyBar();
                drawText(2, 0);
                drawText(3, 1);
                break;

            case 4: // '\004'
                fillRect(0, 0, width, height, 0x656c69);
                font.setPackedColor(textColor);
                font.drawWrappedText(strings[401], 0, strings[401].length(), width - 16, width / 2, height / 3, 1, 0, -1, -1);
                drawSoftKeyBar();
                drawText(12, 0);
                break;

            case 0: // '\0'
            case 1: // '\001'
                drawQuad(616, (width - 16) >> 1, (height - 24) >> 1);
                // Page 0 draws the same image as page 1 and then advances to 1, so it is shown for
                // a single paint.
                if (introStep == 0) {
                    introStep++;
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
                screenTimer = 3001;
                introStep++;
                break;

            case 3: // '\003'
                {
                    fillRect(0, 0, width, height, 0x656c69);
                    int centerX = width / 2;
                    // Rows are 34 px apart with text starting at y 17. The highlight at 13 + index
                    // * 34 covers the row, so introSelection 0 to 4 selects one of the five
                    // entries.
                    fillRect(4, 13 + introSelection * 34, width - 4, 34, 0x80a08c);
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

    private void drawRaceOverlay() {
        renderHud();
        if (player.blend == 0 || player.blend == 7) {
            // noticeStartTime holds the elapsed time at which this condition began, with 0 meaning
            // unset. The sprite appears once it has held for more than 1500 ms, and the timer
            // resets when it stops holding.
            if (units[0].active2 && !units[0].braking && units[0].lateralSpeed > 0) {
                if (noticeStartTime == 0) {
                    noticeStartTime = elapsed;
                } else if (elapsed - noticeStartTime > 1500) {
                    drawQuad(noticeBanners[language], width / 2 - 88, height / 2);
                }
            } else if (noticeStartTime > 0) {
                noticeStartTime = 0;
            }
        }
        setView(0, 0, width, height);
        if (elapsed < 6000) {
            // After a kill with tutorialLineCrossed set, a repeat attempt skips the countdown entirely and
            // returns early, so the position readout is not drawn this frame. A first attempt
            // jumps to the last second.
            if (player.culled && tutorialLineCrossed && elapsed < 4000) {
                if (attemptCount != 0) {
                    elapsed = 6000;
                    return;
                }
                elapsed = 4001;
            }
            if (player.braking && elapsed < 4000 && !player.culled) {
                elapsed = 4001;
            }
            if (player.blend == 5 || player.blend == 6) {
                if (elapsed < 4000) {
                    elapsed = 4001;
                }
            }
            // Cam modes 1 to 3 end the countdown at once. At 5000 the countdown is still 0, so the
            // "0" frame shows for that frame only.
            if ((player.blend == 3 || player.blend == 1 || player.blend == 2) && elapsed < 5000) {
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
                    drawQuad(goFrames[language][frame], width / 2 - 80, height / 2 - 43);
                    // countdownStepsShown keeps one bit per countdown step reached (1, 2, 4, 8). Once set, a
                    // bit is never cleared here.
                    if ((countdownStepsShown & 1) == 0) {
                        countdownStepsShown |= 1;
                    }
                    break;

                case 1: // '\001'
                    setView(0, 0, width, height);
                    // countdownFrames holds three frames per digit: 1 uses 0..2, 2 uses 3..5 and 3
                    // uses 6..8.
                    drawQuad(countdownFrames[0 + frame], width / 2 - 32, height / 2 - 43);
                    if ((countdownStepsShown & 2) == 0) {
                        countdownStepsShown |= 2;
                    }
                    break;

                case 2: // '\002'
                    setView(0, 0, width, height);
                    drawQuad(countdownFrames[3 + frame], width / 2 - 32, height / 2 - 43);
                    if ((countdownStepsShown & 4) == 0) {
                        countdownStepsShown |= 4;
                    }
                    break;

                case 3: // '\003'
                    setView(0, 0, width, height);
                    drawQuad(countdownFrames[6 + frame], width / 2 - 32, height / 2 - 43);
                    if ((countdownStepsShown & 8) == 0) {
                        countdownStepsShown |= 8;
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
        // The place (racePlace) picks the text; any value other than 1 to 3 uses the same
        // fallback.
        switch (racePlace) {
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
        switch (resultPage) {
            default:
                return;

            case 1: // '\001'
                drawTitleScreen();
                font.setColor(255, 255, 255);
                if (state == 6) {
                    font.drawText(strings[331], 0, strings[331].length(), width >> 1, 20, 1);
                } else if (state == 5) {
                    if (player.blend == 6) {
                        font.drawText(strings[241], 0, strings[241].length(), width >> 1, 40, 1);
                    } else {
                        font.drawText(strings[242], 0, strings[242].length(), width >> 1, 40, 1);
                    }
                    if (player.blend == 5) {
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
                    if (player.dead) {
                        font.drawText(strings[330], 0, strings[330].length(), width >> 1, 20, 1);
                        // A delayMs of -2 hides the score line, and the line is also hidden after
                        // a kill.
                        if (player.delayMs != -2) {
                            textBuffer = "" + config.delayMs;
                            String s = new String(strings[362]);
                            s = s + " ";
                            s = s + config.delayMs;
                            if (!player.culled) {
                                font.drawText(s, 0, s.length(), width >> 1, 60, 1);
                            }
                        }
                    } else {
                        font.drawText(strings[331], 0, strings[331].length(), width >> 1, 20, 1);
                    }
                } else {
                    font.drawText(strings[364], 0, strings[364].length(), width >> 1, 40, 1);
                    if (player.blend == 16) {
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
                    } else if (player.blend == 7) {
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
                    } else if (player.blend == 6) {
                        font.drawText(strings[46], 0, strings[46].length(), width >> 1, 20, 1);
                        if (failedFlag) {
                            font.drawText(strings[50], 0, strings[50].length(), width >> 1, 60, 1);
                            formatTime(activeUnit.bestChaseTimes[player.dataOffset / 2]);
                            font.drawText(textBuffer, 0, textBuffer.length(), width >> 1, 80, 1);
                        } else {
                            font.drawText(strings[51], 0, strings[51].length(), width >> 1, 80, 1);
                            formatTime(elapsed - 5000);
                            font.drawText(textBuffer, 0, textBuffer.length(), width >> 1, 100, 1);

                            font.drawText(strings[54], 0, strings[54].length(), width >> 1, 120, 1);
                            formatTime(activeUnit.bestChaseTimes[player.dataOffset / 2]);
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
                renderRaceScene();
                font.setColor(255, 255, 255);
                setView(0, 0, width, height);
                // State 5 uses the alternate per-language image unless in cam mode 6.
                if (state == 5 && player.blend != 6) {
                    drawQuad(bustedBanners[language], width / 2 - 62, height / 2);
                } else {
                    drawQuad(finishBanners[language], width / 2 - 62, height / 2);
                    if (player.blend == 0 && player.behaviorMode > 0 && state != 6) {
                        font.drawText(strings[modeText], 0, strings[modeText].length(), width / 2, height / 4 + 10 + 20, 1);
                    }
                }
                drawSoftKeyBar();
                break;
        }
        drawText(390, 0);
    }

    private void paintMenuScreen(int i1) {
        // The clip limits all drawing to the top i1 rows, even though the fill below covers the
        // full height.
        setView(0, 0, width, i1);
        fillRect(0, 0, width, height, 0);
        // Kinds 3, 4, 6 and 13 share the career map screen. Every other kind uses the default menu
        // background.
        if (activeMenu.lateralOffset != 4 && activeMenu.lateralOffset != 6 && activeMenu.lateralOffset != 13 && activeMenu.lateralOffset != 3) {
            renderMenuScene();
        } else {
            drawQuad(542, 0, 0);
            int tier = selectedChapter;
            font.drawText(this.strings[tierNames[tier]], 0, this.strings[tierNames[tier]].length(), width >> 1, 8, 1);
            // Chapter sprites accumulate, so each chapter reached adds one more. The fourth also
            // appears once the profile has finished the game (onTrack).
            if (activeUnit.boostCharge > 0) {
                drawQuad(514, 0, 0);
            }
            if (activeUnit.boostCharge > 1) {
                drawQuad(506, 0, 0);
            }
            if (activeUnit.boostCharge > 2) {
                drawQuad(518, 0, 0);
            }
            if (activeUnit.boostCharge > 3 || activeUnit.onTrack) {
                drawQuad(510, 0, 0);
            }
            int i2;
            int i3;
            // Each of tiers 0 to 3 has a fixed marker position. Any other tier draws no marker.
            switch (tier) {
                case 0:
                    i2 = 10;
                    i3 = 91;
                    drawQuad(522, i2, i3);
                    break;
                case 1:
                    i2 = 50;
                    i3 = 92;
                    drawQuad(522, i2, i3);
                    break;
                case 2:
                    i3 = 113;
                    i2 = 98;
                    drawQuad(522, i2, i3);
                    break;
                case 3:
                    i3 = 128;
                    i2 = 139;
                    drawQuad(522, i2, i3);
                    break;
                default:
                    break;
            }
            // Kind 6 shows the map without the credit line.
            if (activeMenu.lateralOffset != 6) {
                font.setPackedColor(16777215);
                int stage = activeUnit.boostCharge;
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
                if (!activeUnit.onTrack) {
                    this.text = new StringBuffer().append(this.text).append(activeUnit.downforceFactor).toString();
                    this.text = new StringBuffer().append(this.text).append("/").toString();
                    this.text = new StringBuffer().append(this.text).append(this.strings[362]).toString();
                    buffer = new StringBuffer().append(this.text);
                    i4 = creditGoals[stage];
                } else {
                    buffer = new StringBuffer().append(this.text);
                    i4 = activeUnit.downforceFactor;
                }
                this.text = buffer.append(i4).toString();
                font.drawText(this.text, 0, this.text.length(), width - 8, 26, 2);
            }
            if (activeMenu.lateralOffset == 3) {
                // Clamps the selection to the last stage of the chapter, in case the chapter now
                // holds fewer stages than selectedLevel.
                if (selectedLevel >= chapterLevelCounts[selectedChapter]) {
                    selectedLevel = chapterLevelCounts[selectedChapter] - 1;
                }
                int i4 = height >> 2;
                int i5 = chapterLevelCounts[selectedChapter];
                // selectedLevel is 0-based; it is shown 1-based, as in "3/8".
                int i6 = selectedLevel + 1;
                // The order matters because each layer paints over the previous one. Black spans
                // 88 rows from i4-4, white spans 86 and grey spans 84. This leaves 1-pixel black
                // and white edges and a 4-pixel grey band above and below the 76-row panel that
                // starts at i4+2.
                fillRect(0, i4 - 4, width, 88, 0);
                fillRect(0, i4 - 3, width, 86, 16777215);
                fillRect(0, i4 - 2, width, 84, 5592405);
                fillRect(0, i4 + 2, width, 76, 6646889);
                font.setPackedColor(16777215);
                this.text = "";
                this.text = new StringBuffer().append(this.text).append(this.strings[81]).toString();
                this.text = new StringBuffer().append(this.text).append(" ").toString();
                this.text = new StringBuffer().append(this.text).append("").append(i6).append("/").append(i5).toString();
                Kart l1 = font;
                String text = this.text;
                int length = this.text.length();
                int i7 = width >> 1;
                int i8 = i4 + 8 + 8;
                int i9 = i8 + 16 + 18;
                l1.drawText(text, 0, length, i7, i8, 1);
                int i10 = 12;
                // A stage counts as open only if its index is within the stages won in the
                // chapter (keys) and the chapter has been reached (boostCharge). Otherwise the
                // locked text is drawn in red and the colour is reset to white.
                if (selectedLevel <= activeUnit.keys[selectedChapter] && selectedChapter <= activeUnit.boostCharge) {
                    font.drawText(this.strings[388], 0, this.strings[388].length(), width >> 1, i9, 1);
                } else {
                    font.setPackedColor(16711680);
                    font.drawText(this.strings[88], 0, this.strings[88].length(), width >> 1, i9, 1);
                    font.setPackedColor(16777215);
                }
                // Bit 9 of stateTime flips every 512 counts. This moves both arrows 1 pixel
                // inward on alternate phases.
                if ((stateTime >> 9 & 1) == 1) {
                    i10 = 12 - 1;
                }
                if (hintMode == 0) {
                    drawQuad(530, i10 - 9, i4 + 30);
                    drawQuad(526, width - i10 - 9, i4 + 30);
                }
            } else {
                int i4 = 12;
                if ((stateTime >> 9 & 1) == 1) {
                    i4 = 12 - 1;
                }
                if (hintMode == 0) {
                    drawQuad(530, i4 - 9, (height >> 1) + 12);
                    drawQuad(526, width - i4 - 9, (height >> 1) + 12);
                }
            }
        }
        // The selected item's category picks the stat rows used below.
        Kart l1 = activeMenu.bodyParts[activeMenu.altitude];
        int i2 = height >> 1;
        int i3 = width >> 1;
        // requestDone is only ever set here, never cleared, so it stays true once a request has
        // gone 20000 units without an answer. It chooses between status strings 270 and 271 below.
        if (isIdleTimeout()) {
            requestDone = true;
        }
        if (activeMenu.lateralOffset == 22) {
            int i4 = height >> 2;
            String s = new String(this.strings[258]);
            if (dataReady) {
                // The result text starts below however many 16-pixel lines the wrapped heading
                // takes.
                int i5 = i4 + font.wrapText(s, 0, s.length(), width - 16, i4, 1, 0) * 16;
                font.drawWrappedText(s, 0, s.length(), width - 16, width >> 1, i4, 1, 0, -1, -1);
                font.drawWrappedText(resultText, 0, resultText.length(), width - 16, width >> 1, i5, 1, 0, -1, -1);
                String s1 = new String(this.strings[309]);
                font.drawWrappedText(s1, 0, s1.length(), width - 16, width >> 1, i5 + 32, 1, 0, -1, -1);
            } else {
                int i5;
                Kart l2;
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
                l2.drawText(s1, 0, strings[i5].length(), i3, i2, 1);
            }
        }
        if (activeMenu.lateralOffset == 25) {
            int i4 = height >> 2;
            if (dataReady) {
                font.drawWrappedText(newsText, 0, newsText.length(), width - 5, width / 2, i4, 1, 0, scrollPos, scrollPos + textSpeed);
                // The down arrow appears only while lines remain past the visible window, and the
                // up arrow only after scrolling. Both blink on bit 9 of stateTime.
                if (scrollPos + textSpeed + 1 < itemCount && (stateTime >> 9 & 1) == 1) {
                    drawDownArrow(width >> 1, i4 + textSpeed * 17);
                }
                if (scrollPos > 0 && (stateTime >> 9 & 1) == 1) {
                    drawUpArrow(width >> 1, i4);
                }
            } else {
                Kart l2;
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
                l2.drawText(s, 0, strings[i5].length(), i3, i2, 1);
            }
        }
        // The nested labels let kinds 23 and 24 share the single drawString at the end of this
        // block. Paths that draw their own content break out of account. Status paths break
        // pickStatus so the status text is centred on (i3, i2). The details path breaks drawLine
        // with its own position and length.
        account: {
            int i4;
            int i5;
            Kart l2;
            String line;
            int length;
            drawLine: {
                int i6;
                String[] strings;
                pickStatus: {
                    if (activeMenu.lateralOffset != 24) {
                        if (activeMenu.lateralOffset != 23) {
                            break account;
                        }
                        if (dataReady) {
                            if (detailsLoaded) {
                                i4 = width >> 1;
                                font.drawText(this.strings[371], 0, this.strings[371].length(), i4, 64, 1);
                                font.drawText(averageScore, 0, averageScore.length(), i4, 80, 1);
                                font.drawText(this.strings[372], 0, this.strings[372].length(), i4, 104, 1);
                                i5 = 200;
                                font.drawText(bestRank, 0, bestRank.length(), i4, 120, 1);
                                font.drawText(this.strings[370], 0, this.strings[370].length(), i4, 144, 1);
                                font.drawText(lastPlay, 0, lastPlay.length(), i4, 160, 1);
                                font.drawText(this.strings[373], 0, this.strings[373].length(), i4, 184, 1);
                                l2 = font;
                                line = this.highScore;
                                length = this.highScore.length();
                                break drawLine;
                            }
                            font.drawWrappedText(this.strings[280], 0, this.strings[280].length(), width - 16, width >> 1, height >> 2, 1, 0, -1, -1);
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
                                        + 16 * (font.wrapText(this.strings[302], 0, this.strings[302].length(), width - 16, i7 + 16, 1, 0) + 1);
                                font.drawWrappedText(this.strings[302], 0, this.strings[302].length(), width - 16, width >> 1, i7 + 16, 1, 0, -1, -1);
                                String s = new String("");
                                String s1 = new StringBuffer().append(s).append(serverMessage).toString();
                                font.drawWrappedText(s1, 0, s1.length(), width - 16, width >> 1, i8, 1, 0, -1, -1);
                                break account;
                            }
                            font.drawWrappedText(this.strings[303], 0, this.strings[303].length(), width - 16, width >> 1, i2, 1, 0, -1, -1);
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
            l2.drawText(line, 0, length, i4, i5, 1);
        }
        if (activeMenu.lateralOffset == 20 || activeMenu.lateralOffset == 21) {
            if (dataReady) {
                int i4 = 56;
                int i5 = 0;
                int i6 = width - 64;
                if (leaderboardCount > 0) {
                    int i7 = 0;
                    // Exactly five rows are drawn, 16 pixels apart, starting at y = 56, whatever
                    // leaderboardCount is.
                    while (i7 < 5) {
                        String s = new String("");
                        String s1 = new String("");
                        String s2 = new String("");
                        int i8 = 0;
                        Kart l2;
                        String s3;
                        drawRow: {
                            if (activeMenu.lateralOffset == 20) {
                                // A row past leaderboardCount, or one with no name, shows its position
                                // number and dashes instead of data.
                                if (i7 > leaderboardCount || leaderboardNames[i7] == null) {
                                    s3 = "-";
                                    String s4 = new String("");
                                    String s5 = new StringBuffer().append(s4).append(i7 + 1).toString();
                                    font.drawText(s5, 0, s5.length(), 8, i4, 0);
                                    font.drawText("-", 0, "-".length(), 32, i4, 0);
                                    l2 = font;
                                    s2 = "-";
                                    break drawRow;
                                }
                                // Names are fitted to the space between x = 32 and the score
                                // column at width - 64.
                                s = ellipsize(leaderboardNames[i7], 32, i6);
                                s1 = new StringBuffer().append(s1).append(leaderboardRanks[i7]).toString();
                                s2 = new StringBuffer().append(s2).append(leaderboardScores[i7]).toString();
                                // The row whose rank equals leaderboardTotal, the player's own
                                // rank, gets a green highlight bar behind it.
                                if (leaderboardTotal == leaderboardRanks[i7]) {
                                    i8 = 1;
                                }
                            }
                            if (i8 != 0) {
                                fillRect(0, i4 + 2, width, 14, 32768);
                            }
                            // i5 counts the rows drawn with data. If it stays 0, strings[280] is
                            // shown near mid-screen.
                            i5++;
                            font.drawText(s1, 0, s1.length(), 8, i4, 0);
                            font.drawText(s, 0, s.length(), 32, i4, 0);
                            l2 = font;
                            s3 = s2;
                        }
                        i7++;
                        l2.drawText(s2, 0, s3.length(), i6, i4, 0);
                        i4 += 16;
                    }
                }
                String s;
                Kart l2;
                int length;
                int i7;
                int i8;
                // A leaderboardTotal of 0 means the player has no rank, and strings[283] is shown instead.
                // A nonzero rank is printed only on kind 20.
                if (leaderboardTotal != 0) {
                    if (activeMenu.lateralOffset == 20) {
                        String s1 = new String("");
                        String s2 = new StringBuffer().append(s1).append(leaderboardTotal).toString();
                        String s3 = new String(this.strings[282]);
                        s = new StringBuffer().append(s3).append(" ").append(s2).toString();
                        l2 = font;
                        length = s.length();
                        i4 += 16;
                        i7 = i3;
                        i8 = width - 16;
                        l2.drawWrappedText(s, 0, length, i8, i7, i4, 1, 0, -1, -1);
                    }
                } else {
                    l2 = font;
                    s = this.strings[283];
                    length = this.strings[283].length();
                    i8 = width - 16;
                    i7 = width >> 1;
                    l2.drawWrappedText(s, 0, length, i8, i7, i4, 1, 0, -1, -1);
                }
                if (i5 == 0) {
                    String s1 = new String(this.strings[280]);
                    font.drawWrappedText(s1, 0, s1.length(), width - 16, i3, i2 - 16, 1, 0, -1, -1);
                }
            } else {
                Kart l2;
                int i4;
                String s;
                String[] strings;
                // When online is disabled, strings[377] replaces the loading and failed status.
                if (communityEnabled) {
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
                l2.drawText(s, 0, strings[i4].length(), i3, i2, 1);
            }
        }
        // The default header height is restored on every paint. Only kind 2 overrides it per menu.
        headerHeight = 30;
        if (activeMenu.lateralOffset != 2 && activeMenu.lateralOffset != 1) {
            if (activeMenu.lateralOffset != 8) {
                if (activeMenu.lateralOffset == 9) {
                    // Record kinds 9 to 12 map to tables 0 to 3 and skip the main-menu overlay.
                    drawItemInfo(0);
                    return;
                }
                if (activeMenu.lateralOffset == 10) {
                    drawItemInfo(1);
                    return;
                }
                if (activeMenu.lateralOffset == 11) {
                    drawItemInfo(2);
                    return;
                }
                if (activeMenu.lateralOffset == 12) {
                    drawItemInfo(3);
                } else if (activeMenu.lateralOffset == 7) {
                    int i4 = height / 3 + 8;
                    font.setPackedColor(16777215);
                    int i5 = 0;
                    int i6 = i4 + 15;
                    font.drawText(this.strings[391], 0, this.strings[391].length(), 10, i4, 0);
                    font.drawText(this.strings[389], 0, this.strings[389].length(), width - 10, i4, 2);
                    // showTime leaves its result in textBuffer, which the next line draws
                    // right-aligned. Rows are 12 pixels apart. Entries 5 and 6 show the longest
                    // (cameraPos) and shortest (bestChaseTimes) time records of each chapter.
                    while (i5 < 4) {
                        font.drawText(this.strings[tierNames[i5]], 0, this.strings[tierNames[i5]].length(), 10, i6, 0);
                        int[] p;
                        if (l1.posX != 5) {
                            if (l1.posX == 6) {
                                p = activeUnit.bestChaseTimes;
                                showTime(p[i5]);
                            }
                        } else {
                            p = activeUnit.cameraPos;
                            showTime(p[i5]);
                        }
                        font.drawText(textBuffer, 0, textBuffer.length(), width - 10, i6, 2);
                        i5++;
                        i6 += 12;
                    }
                }
            } else {
                int i4 = 0;
                int i5 = 0;
                font.setPackedColor(16777215);
                for (; i5 < 4; i5++) {
                    // statLabels maps each category and slot to a string index. Each label has its
                    // value 12 pixels below it, and each pair takes 36 pixels.
                    font.drawText(this.strings[statLabels[l1.posX][i5]], 0, this.strings[statLabels[l1.posX][i5]].length(), width >> 1, i4, 1);
                    showTime(activeUnit.splits[l1.posX][i5]);
                    i4 += 12;
                    font.drawText(textBuffer, 0, textBuffer.length(), width >> 1, i4, 1);
                    i4 += 24;
                }
            }
        } else {
            if (activeMenu.lateralOffset == 2) {
                int i4;
                if (activeMenu != clearPrompt) {
                    if (activeMenu == dialogOk) {
                        i4 = 29;
                        carRotation = 960;
                    } else {
                        carRotation = 4320;
                        i4 = 37;
                    }
                } else {
                    carRotation = 6560;
                    i4 = 23;
                }
                headerHeight = i4;
                // Each rotationSpeed step turns the car by 32 (one degree). For example, clearPrompt
                // with a speed of 2 gives 6560 + 64 = 6624.
                carRotation += rotationSpeed << 5;
                font.setPackedColor(16777215);
                // Bit 10 (0x400) of stateTime hides the "1"/"3" key hints for every other run of
                // 1024 counts, so they blink.
                if ((stateTime & 0x400) == 0) {
                    int i5 = height - 26;
                    font.drawText("1", 0, "1".length(), 30, i5 - 8, 1);
                    drawLeftArrow(18, i5);
                    int i6 = width - 30;
                    font.drawText("3", 0, "3".length(), i6, i5 - 8, 1);
                    drawRightArrow(i6 + 12, i5);
                }
            } else if (activeMenu == bonusButton) {
                // The car list shows the stats of the car on display.
                drawStats();
            }
            // The paint and part menus show the money and the cost of the selected entry.
            if (activeMenu == rewardButton || activeMenu == flagMenuC || activeMenu == clearPrompt || activeMenu == dialogOk) {
                drawRaceTimes();
            }
            if (activeMenu == bonusButton && overlayVisible()) {
                // Sprite 502 is centred using the size stored at entry 503: the width (high 16
                // bits) is halved for x, and the height (low 16 bits) plus 10 is taken from the
                // middle for y. For example, with a 240-pixel-wide screen and a 100-pixel-wide
                // sprite, x = 120 - 50 = 70.
                drawQuad(502, (width >> 1) - ((short) ((packedData[503] & ~0xffff) >> 16) >> 1),
                        (height >> 1) - ((short) ((packedData[503] & 0xffff) >> 0) + 10));
                // Records that the overlay has been drawn at least once.
                overlayShown = true;
                return;
            }
        }
    }

    private void paintDialog() {
        int i1;
        Kart l1;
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
                l1.drawWrappedText(s, 0, length, i2, i3, i1, 1, 0, i5, i4);
            } else if (dialogType == 6) {
                drawTitleScreen();
            } else if (dialogType == 5) {
                fillRect(0, 0, width, height, 0);
                setView(0, 0, width, height);
                fillRect(0, 0, width, height, 4996148);
                drawQuad(52, 0, 5);
                // The header sits 5 pixels below the height of sprite 53, and the scrolling text
                // sits 10 below it.
                drawBorderFrame((short) ((packedData[53] & 0xffff) >> 0) + 5);
                i1 = (short) ((packedData[53] & 0xffff) >> 0) + 10;
                if (scrollPos + textSpeed + 1 < itemCount && (stateTime >> 9 & 1) == 1) {
                    // The down arrow goes one line past the visible window.
                    drawDownArrow(width >> 1, i1 + (textSpeed + 1) * 16);
                }
                if (scrollPos > 0 && (stateTime >> 9 & 1) == 1) {
                    drawUpArrow(width >> 1, i1);
                }
                l1 = font;
                s = strings[dialogText];
                length = strings[dialogText].length();
                i2 = width - 5;
                i3 = width >> 1;
                i5 = scrollPos;
                i4 = scrollPos + textSpeed;
                l1.drawWrappedText(s, 0, length, i2, i3, i1, 1, 0, i5, i4);
            }
        } else {
            setView(0, 0, width, height);
            // Width of sprite 57, read from the high 16 bits. The icon-106 layout places the icon
            // 90 pixels to the left of that width.
            short s1 = (short) ((packedData[57] & ~0xffff) >> 16);
            int i6;
            int i7;
            int i8;
            // Icon 106 uses a flipped layout, with the banner at the top and the icon in the lower
            // half. Text then starts at height / 32.
            if (portraitImage != 106) {
                // Text starts 4 pixels below the height of sprite 57.
                i6 = (short) ((packedData[57] & 0xffff) >> 0) + 4;
                drawQuad(56, 0, 0);
                drawStripes((height >> 1) + 3);
                drawStripes((short) ((packedData[57] & 0xffff) >> 0));
                drawQuad(portraitImage, 0, 0);
                // Type 2 adds sprite 82, 24 pixels left of centre.
                if (dialogType == 2) {
                    i7 = 40;
                    i8 = (width >> 1) - 24;
                    drawQuad(82, i8, i7);
                }
            } else {
                i6 = height >> 5;
                drawStripes(0);
                drawQuad(56, 0, (height >> 1) + 3);
                drawQuad(portraitImage, s1 - 90, (height >> 1) + 3);
                if (dialogType == 2) {
                    i8 = (width >> 1) - 24;
                    i7 = (height >> 1) + 43;
                    drawQuad(82, i8, i7);
                }
            }
            if (scrollPos + textSpeed + 1 < itemCount && (stateTime >> 9 & 1) == 1) {
                drawDownArrow(width >> 1, i6 + 63);
            }
            if (scrollPos > 0 && (stateTime >> 9 & 1) == 1) {
                drawUpArrow(width >> 1, i6 + 5);
            }
            s = new String(strings[dialogText]);
            // An index of 0 means there is no extra text, so string 0 can never be appended.
            if (dialogExtraText > 0) {
                String s2 = new StringBuffer().append(s).append(" ").toString();
                s = new StringBuffer().append(s2).append(strings[dialogExtraText]).toString();
            }
            // Type 7 adds the race reward config.delayMs after the strings[362] prefix, as
            // handleEvent does for command -13.
            if (dialogType == 7) {
                text = new StringBuffer().append("").append(config.delayMs).toString();
                String s2 = new String(strings[362]);
                String s3 = new StringBuffer().append(s2).append(text).toString();
                s = new StringBuffer().append(s).append(" ").append(s3).toString();
            }
            l1 = font;
            length = s.length();
            i2 = width - 5;
            i3 = width / 2;
            i1 = i6 + 8;
            i5 = scrollPos;
            i4 = scrollPos + textSpeed;
            l1.drawWrappedText(s, 0, length, i2, i3, i1, 1, 0, i5, i4);
        }
        drawSoftKeyBar();
        int i6;
        // -6 is the script's last command, the one about to run
        if (scriptKind == 3 && peekScriptWord() == -6) {
            // At the end of the script in anim state 3, label 278 is drawn in slot 1 and label 12
            // in slot 0. Otherwise only label 390 is drawn, in slot 0.
            i6 = 12;
            drawText(278, 1);
        } else {
            i6 = 390;
        }
        drawText(i6, 0);
    }

    /**
     * Paints the in-game option overlay, or the scrolling text page in mode 1, and updates
     * hasAlert.
     */
    private void paintOverlay() {
        // Mode 1 shows a scrolling text page instead of the option list.
        if (hintMode != 1) {
            setView(0, 0, width, this.height);
            int screenHeight = this.height;
            fillRect(0, 0, width - 0, screenHeight, 5592405);
            fillRect(3, 3, width - 0 - 6, screenHeight - 6, 6646889);
            // Mode 7 replaces the option rows with one wrapped message.
            if (hintMode != 7) {
                int tempY = 16 + 8;
                font.drawText(strings[34], 0, strings[34].length(), width >> 1, 13, 5);
                int hintSelected = this.popupChoice;
                // one row is hidden when the player entry is not available
                if ((!player.active || player.culled || player.blend == 6) && this.popupChoice >= 4) {
                    hintSelected--;
                }
                // The highlight row is at 32 + 16 * row. For example, choice 5 with the player row
                // hidden uses row 4 and y = 96.
                fillRect(0, 32 + 16 * hintSelected, width - 0, 16, 8947848);
                font.drawText(strings[36], 0, strings[36].length(), width >> 1, 37, 5);
                font.drawText(strings[39], 0, strings[39].length(), width >> 1, 53, 5);
                textBuffer = "";
                textBuffer = textBuffer + strings[328];
                textBuffer = textBuffer + " ";
                textBuffer = textBuffer + soundLevel;
                font.drawText(textBuffer, 0, textBuffer.length(), width >> 1, 69, 5);
                // tempY ends at the bottom of the last row. Three rows take it from 24 to 72, two
                // more take it to 104, and the player row adds 16. The last label then sits at
                // tempY - 3, which is 101 or 117, so it takes the player row's slot when that row
                // is hidden.
                tempY += 16 + 16 + 16;
                // Bit 9 of stateTime drives the blink, so the arrows show in alternate 512-step
                // halves of each 1024-step cycle.
                if (this.popupChoice == 2 && (stateTime >> 9 & 1) == 1) {
                    if (soundLevel > 0) {
                        drawLeftArrow(20, 69);
                    }
                    // Ammo stays within 0 to 5, so only the arrows for a direction that can still
                    // change are drawn.
                    if (soundLevel < 5) {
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
                drawSoftKeyBar();
                drawText(36, 1);
                if (this.popupChoice != 2) {
                    drawText(11, 0);
                }
            } else {
                font.drawWrappedText(strings[42], 0, strings[42].length(), width - 24, width >> 1, this.height >> 1, 5, 0, -1, -1);
                drawSoftKeyBar();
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
        fillRect(0, 0, width, this.height, 6646889);
        setView(0, 4, width, listHeight);
        int textTop = 1024 + lineStart;
        drawTextLines(textTop, scrollOffset, listHeight / textLineHeight + 1);
        fillRect(0, textTop, width, listHeight - textTop, 255);
        if (lineCount * textLineHeight > listHeight && !fitsScreen) {
            // scroll bar
            setView(0, 0, width, this.height);
            fillRect(width - 4, 4, 3, listHeight, 16711680);
            // The thumb position and size scale with the share of lines scrolled and shown. For
            // example, listHeight 100, textLineHeight 10, lineCount 30 and scrollOffset 9 give thumbY
            // 93 * 9 / 30 + 4 = 31 and thumbHeight 93 * 10 / 30 = 31.
            int thumbY = (listHeight - 7) * scrollOffset / lineCount + 4;
            int thumbHeight = (listHeight - 7) * (listHeight / textLineHeight) / lineCount;
            // The clamp keeps the thumb inside the track.
            if (thumbHeight > listHeight - 7) {
                thumbHeight = listHeight - 7;
            }
            fillRect(width - 3, 3 + thumbY, 1, thumbHeight, 16777215);
        }
        setView(0, 0, width, this.height);
        drawSoftKeyBar();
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
        // Garage step 1 paints the splash and step 3 paints menus. Any other step paints nothing,
        // not even the dialog box.
        if (garageStep != 1) {
            if (garageStep != 3) {
                return;
            }
            // With flags 4098 the menu text is loaded during paint. A failure is logged, and the
            // rest of the frame still draws.
            if (stateFlags == 4098 && hintMode != 1) {
                fillRect(0, 0, width, this.height, 0);
                try {
                    forceRepaint();
                    loadMenuText(getTextFileName(3), true);
                    // The start is moved down by a full screen in 8-bit fixed point. For example,
                    // height 320 adds 81920.
                    lineStart += this.height << 8;
                } catch (Exception e) {
                    e.printStackTrace();
                    assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\menu_share.hpp", 4949, e.toString());
                } catch (Error e) {
                    assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\menu_share.hpp", 4949, e.toString());
                }
            } else if (hintMode != 1) {
                if (activeMenu == null) {
                    return;
                }
                setView(0, 0, width, screenHeight);
                paintMenuScreen(screenHeight);
                drawSoftKeyBar();
                int myAction = activeMenu.bodyParts[activeMenu.altitude].lateralOffset;
                if (hintMode != 4 && hintMode != 5 && hintMode != 6) {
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
                                    (activeUnit.bestChaseTimes[j] != 59999999)) {
                                hasData = true;
                            }
                        }
                        if ((hasData) &&
                                ((i < activeUnit.boostCharge) || (activeUnit.onTrack))) {
                            drawText(48, 0);
                        }
                    } else if (activeMenu.lateralOffset == 22) {
                        if (!isAwaitingResponse()) {
                            drawText(397, 0);
                        }
                    } else if (activeMenu.lateralOffset == 24 || activeMenu.lateralOffset == 25) {
                        if (!isAwaitingResponse()) {
                            drawText(13, 1);
                        }
                    } else if (activeMenu.lateralOffset != 20) {
                        // Bit 0x2000 in the selected entry's value suppresses the instruction
                        // line.
                        if (myAction != 0 && (activeMenu.bodyParts[activeMenu.altitude].lateralOffset & 0x2000) == 0) {
                            drawInstruction = true;
                        }
                    }
                    if (activeMenu != homeItem) {
                        if ((activeMenu.lateralOffset != 25) &&
                                (activeMenu.lateralOffset != 24) &&
                                (activeMenu.lateralOffset != 20) &&
                                (activeMenu.lateralOffset != 22)) {
                            drawText(13, 1);
                        } else if (!isAwaitingResponse()) {
                            drawText(13, 1);
                        }
                    } else {
                        drawText(10, 1);
                    }
                } else {
                    drawText(11, 0);
                    drawText(392, 1);
                }
                if (hintMode == 3) {
                    font.setPackedColor(fgColor);
                    return;
                }
                boolean optionHint = true;
                int tempX = width >> 1;
                int tempY = this.height >> 1;
                if (activeMenu != homeItem) {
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
                    if (activeMenu != focusItem) {
                        // Away from focusItem, an entry is locked past boostCharge. On
                        // cameraTarget's third entry it is also locked while keys are short of a
                        // positive chapterSecondPartLevels target.
                        locked = selectedChapter > activeUnit.boostCharge
                                || activeMenu == cameraTarget && chapterSecondPartLevels[selectedChapter] > 0 && activeMenu.altitude == 2
                                && activeUnit.keys[selectedChapter] < chapterSecondPartLevels[selectedChapter];
                    } else {
                        // For focusItem, the slot equal to boostCharge also counts as locked,
                        // unless the unit is on track or the entry's data is 47.
                        locked = selectedChapter >= activeUnit.boostCharge && !activeUnit.onTrack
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
                if (activeMenu != homeItem) {
                    if (hintMode != 4 && hintMode != 5 && hintMode != 6 && firstVisible != 0 && (stateTime >> 9 & 1) != 0) {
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
                        // Entry 83 shows string 84 instead when selectedChapter is 3.
                        if ((index == 83) && selectedChapter == 3) {
                            index = 84;
                        }
                        if (index == 380) {
                            // The bar is a quarter of the screen wide with a 1-pixel white border,
                            // and it is filled with the entry's posX as a colour.
                            int barWidth = width >> 2;
                            int value = activeMenu.bodyParts[itemCounter].posX;
                            fillRect(tempX - (barWidth >> 1) - 1, tempY + 6 - 1, barWidth + 2, 10, 16777215);
                            fillRect(tempX - (barWidth >> 1), tempY + 6, barWidth, 8, value);
                        } else if (index == 79) {
                            // Progress is counted out of 4 stages. For example, 3 stages show 75%,
                            // and anything beyond 4 is capped at 100.
                            int value = activeUnit.buttonState[selectedChapter] * 100 / 4;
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
                            textBuffer = textBuffer + soundLevel;
                            font.drawText(textBuffer, 0, textBuffer.length(), tempX, tempY, 1);
                            if ((itemCounter == activeMenu.altitude)
                                    && ((stateTime >> 9 & 1) == 1)) {
                                if (soundLevel > 0) {
                                    drawLeftArrow(20, tempY + 7);
                                }
                                if (soundLevel < 5) {
                                    drawRightArrow(width - 20 - 4, tempY + 7);
                                }
                            }
                        } else if (index == 395) {
                            index = challengeNameTexts[selectedChapter][itemCounter];
                            font.drawText(strings[index], 0, strings[index].length(), tempX, tempY, 1);
                        } else if (index == -873) {
                            int[] targets;
                            if (chapterSecondPartLevels[selectedChapter] > 0) {
                                targets = chapterSecondPartLevels;
                            } else {
                                targets = chapterLevelCounts;
                            }
                            // The target is chapterSecondPartLevels when its entry is positive, otherwise
                            // chapterLevelCounts, so that chapterLevelCounts entry must then be non-zero. For
                            // example, keys 6 against a target of 8 shows 75%, and the result is
                            // capped at 100.
                            int value = activeUnit.keys[selectedChapter] * 100 / targets[selectedChapter];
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
                            int currentY = activeUnit.keys[selectedChapter];
                            if (chapterSecondPartLevels[selectedChapter] > 0 && currentY >= chapterSecondPartLevels[selectedChapter]) {
                                // The second stage counts only the keys past chapterSecondPartLevels, against
                                // the span up to chapterLevelCounts, so chapterLevelCounts must exceed chapterSecondPartLevels
                                // here. For example, lap 20, grid 8 and keys 14 give 6 * 100 / 12
                                // = 50%.
                                int targetY = chapterLevelCounts[selectedChapter] - chapterSecondPartLevels[selectedChapter];
                                value = (activeUnit.keys[selectedChapter] - chapterSecondPartLevels[selectedChapter]) * 100 / targetY;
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
                    if (hintMode != 4 && hintMode != 5 && hintMode != 6 && itemCounter != activeMenu.dataOffset
                            && itemCount > 0 && (stateTime >> 9 & 1) == 1) {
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
                    if ((stateTime & 0x200) == 0 && hintMode == 0) {
                        drawQuad(530, 3, tempY + 2);
                        drawQuad(526, width - 12 - 9, tempY + 2);
                    }
                }
            } else {
                fillRect(0, 0, width, this.height, 6646889);
                setView(0, 4, width, listHeight);
                drawTextLines(1024 + lineStart, scrollOffset, listHeight / textLineHeight + 1);
                if ((lineCount * textLineHeight > listHeight) && (!fitsScreen)) {
                    int barHeight = listHeight + 5;
                    setView(0, 0, width, this.height);
                    fillRect(width - 4, 4, 3, barHeight, 16711680);
                    int thumbY = (barHeight - 7) * scrollOffset / lineCount + 4;
                    // This track is 5 pixels taller than in paintOverlay, and the same formulas
                    // are applied to barHeight.
                    int thumbHeight = (barHeight - 7) * (barHeight / textLineHeight) / lineCount;
                    if (thumbHeight > barHeight - 7) {
                        thumbHeight = barHeight - 7;
                    }
                    fillRect(width - 3, 3 + thumbY, 1, thumbHeight, 16777215);
                }
                setView(0, 0, width, this.height);
                drawSoftKeyBar();
                drawText(13, 1);
            }
        } else {
            fillRect(0, 0, width, this.height, 0);
            drawQuad(590, 0, 0);
            font.drawWrappedText(strings[329], 0, strings[329].length(), width - 16, width >> 1, 150, 1, 0, -1, -1);
        }

        // dialog box on top of the menu
        if (hintMode == 4 || hintMode == 5 || hintMode == 6) {
            // Layout from the outside in: a 2-pixel black frame, a 1-pixel white frame, a body
            // panelHeight high and a footer titleHeight high, at (panelX, messageHeight).
            fillRect(panelX - 2, messageHeight - 2, panelWidth + 4, panelHeight + titleHeight + 4, 0);
            fillRect(panelX - 1, messageHeight - 1, panelWidth + 2, panelHeight + titleHeight + 2, 16777215);
            fillRect(panelX, messageHeight, panelWidth, panelHeight, 6646889);
            fillRect(panelX, messageHeight + panelHeight, panelWidth, titleHeight, 5592405);
            font.setPackedColor(textColor);
            fillRect(panelX, messageHeight, panelWidth, 5, 5592405);
            // dialogSpeed is compared as the total line count and charSpacing as the visible
            // lines. The down arrow shows while lines remain past the visible window, and the up
            // arrow shows once the window has scrolled.
            if ((dialogDelay + charSpacing < dialogSpeed - 1) && ((stateTime >> 9 & 1) == 1)) {
                drawDownArrow(panelX + (panelWidth >> 1), messageHeight + panelHeight);
            }
            if ((dialogDelay > 0) && ((stateTime >> 9 & 1) == 1)) {
                drawUpArrow(panelX + (panelWidth >> 1), messageHeight + 3);
            }
            font.drawWrappedText(messageText, 0, messageText.length(), width - (margin * 3),
                    width / 2, messageHeight + 1, 1, 0, dialogDelay, dialogDelay + charSpacing);
            if (gameOver) {
                String tempS = new String(strings[281]);
                textBuffer = "" + activeUnit.cachedHighscore;
                String line = tempS + " " + textBuffer;
                font.drawText(line, 0, line.length(), width >> 1, messageHeight + 16 * (dialogSpeed + 1), 1);
            }
            int y = messageHeight + panelHeight + 3;
            if (hintMode == 4) {
                font.setPackedColor(highlightColor);
                int[] buttonX = {0, 0};
                // For example, width 240 puts strings[2] at 80 and strings[3] at 160, so
                // holdCount 0 highlights the right-hand button.
                buttonX[1] = width / 3;
                buttonX[0] = buttonX[1] * 2;
                fillRect(buttonX[holdCount] - 20, y, 40, 13, 0);
                font.drawText(strings[3], 0, strings[3].length(), buttonX[0], y - 3, 1);
                font.drawText(strings[2], 0, strings[2].length(), buttonX[1], y - 3, 1);
            } else {
                font.setPackedColor(highlightColor);
                int x = width >> 1;
                fillRect(x - 20, y, 40, 13, 0);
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
