package com.ixtatec.fugitive;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;

/**
 * Canvas that draws the game and runs as a Runnable. phase, gameOver and languageIndex are
 * volatile, so a write on one thread is seen by another without locking.
 */
public final class GameCanvas extends Canvas implements Runnable {

	volatile int phase;
	volatile boolean gameOver;
	volatile int languageIndex;
	final int[][] lapLimits;
	final int[] gridOffsets;
	final int[] cellWidths;
	final int[] cellHeights;
	final int[][] costTable;
	final int[] cellLengths;
	final int[][] spriteRows;
	final int[][] colorTable;
	final int[][] attackFrames;
	final int[][] deathFrames;
	final int[][] indexRows;
	final int[] idleFrames;
	final int[][][] animFrames2;
	final int[] menuLabelIds;
	final int[] sideFrames;
	final int[] altFrames;
	final int[] spriteHeight;
	final int[] frameIndex;
	final int[] frameCount;
	final int[] frameDelay;
	final int[] countdownFrames;
	final int[][] logOffsets;
	final int[] slotCounts;
	final int[][] costumeSlots;
	private static FF43D midlet;
	static int platformId;
	static String ipcPlatform = "IPC";
	static String sprPlatform = "SPR";
	static String cngPlatform = "CNG";
	static Graphics screenGraphics;
	static String memoryFullMessage = "Memory is full. Please ensure all applications and data connections are closed and try again. If this problem persists try turning the phone off and on again. If this problem still persists please contact help@support.example.";
	static boolean debugMode = false;
	static boolean errorShown2 = false;
	public Graphics3D graphics3D;
	public Image[] hudImages;
	CompositingMode blendMode;
	Thread gameThread;
	int keyCode;
	int lineHeight2;
	int lineCount;
	boolean hasHint;
	int cursorY;
	int flags;
	boolean finished;
	boolean fireHeld;
	boolean frameReady;
	boolean paused;
	Kart font;
	boolean drawDirty;
	long startTime;
	long startTime2;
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
	 * images and images2 hold 42 slots each and tileData holds 12 rows, so indices into them must
	 * stay below those counts.
	 */
	Image[] images = new Image[42];
	byte[][] tileData = new byte[12][];
	Image[] images2 = new Image[42];
	long lastTick;
	boolean paused2;
	int width;
	int height;
	boolean running;
	boolean backPressed;
	int viewX;
	int level;
	int viewWidth;
	int viewHeight;
	boolean dirty2;
	int ammo2;
	boolean exiting;
	boolean exiting2;
	String statusText;
	boolean isBusy;
	int currentTrack;
	boolean outOfMemory;
	int cheatIndex;
	int hudFlags;
	int[] scores = new int[5];
	int selection;
	int[] hudOffsets;
	int[] colors;
	int carSpeed;
	int attemptCount;
	int copCount;
	int subState;
	int chaseLevel;
	int heatLevel;
	int eventCode;
	int actionCode;
	int animState;
	int itemCount;
	int scrollPos;
	int textSpeed;
	boolean finished2;
	int coins;
	int eventFlags;
	int cursor;
	boolean alertPending;
	int alertCode;
	int currentPhase;
	int inputBits;
	Transform cameraTransform;
	boolean cameraLocked;
	Background background2;
	float aspect;
	float scale;
	Camera camera;
	Transform cameraTransform2;
	Transform camera2;
	Transform roadTransform;
	float[] carPosition;
	float[] angles;
	Image backBuffer;
	Graphics backBuffer2;
	short[] indexBuffer;
	int[] colorBuffer;
	int state;
	byte byteFlag;
	short cursorOffset;
	int elapsed;
	int activeLevel;
	int language;
	int pauseTime;
	int nextMenu;
	boolean hasMenu;
	boolean failedFlag;
	int fogNear;
	int aniCount;
	short[] frameData;
	short[] normalShorts;
	short[] pathCenter;
	short[] colorShorts;
	int collected;
	int highThreshold;
	int combo;
	Kart leftButton;
	Kart cameraLevel;
	int buttonWidth;
	int buttonHeight;
	int buttonX;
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
	Kart brakeButton;
	int baseY;
	int ambientLevel;
	int baseY2;
	int brakeValue;
	int fogEnd;
	int fogColor;
	int fogOffset;
	int envPreset;
	int bestLapTime;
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
	int sceneLayerCount;
	String message;
	int parallaxFactor;
	Mesh[] playerMeshes;
	Mesh[] enemyMeshes;
	boolean propVisible;
	boolean flash;
	int hudX;
	int choiceIndex;
	int stateTimer;
	int stateNext;
	int stateResult;
	int menuSelection;
	int menuCount;
	float menuScale;
	int menuOffset;
	int bonusCount2;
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
	boolean[] flags2;
	int pointCount;
	int[] highScores;
	short[] normalData;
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
	Kart[] helpItems;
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
	Kart[] badgeItems;
	Kart badgeMenu;
	Kart[] continueItems;
	Kart[] exitItems;
	int[] animFrames;
	String textBuffer;
	int dialogLines;
	int dialogLineIndex;
	int dialogCharIndex;
	int dialogCharCount;
	String[] strings;
	Kart[] iconItems;
	Kart iconMenu;
	Kart[] optionItems;
	Kart[] helpItems2;
	Kart helpMenu;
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
	Kart[] badgeItems2;
	Kart badgeButton;
	int clock;
	int eventIndex;
	int currentZone;
	int eventResult;
	int deadline;
	boolean eventActive;
	boolean eventDone;
	boolean alertShown;
	int scriptPos;
	int cursorRow;
	int rowStep;
	int lineHeight;
	int firstVisible;
	boolean dirty;
	boolean menuClosing;
	int dialogSpeed;
	int dialogDelay;
	int dialogWidth;
	String currentText;
	int dialogColor;
	int dialogAlign;
	int bgColor;
	int colorHighlight;
	int labelWidth;
	int panelWidth;
	Kart markMenu;
	Kart[] lineGroup;
	Kart lineMenu;
	Kart[] rootItems;
	Kart homeItem;
	Kart activeMenu;
	Kart dialog;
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
	int phase2;
	int fgColor;
	int highlightColor;
	boolean flagFirst;
	boolean gameOver2;
	int entryCount;
	int musicVolume;
	boolean fireLocked;
	boolean musicEnabled;
	boolean hasDetails;
	boolean errorShown;
	int languageIndex2;
	int[] entryIds;
	long[] entryScores;
	String[] entryNames;
	String errorText;
	String pageText;
	String saveData;
	String helpText;
	String creditText;
	String controlText;
	String resultTitle;
	String musicText;
	String langText;
	String[] keypadLabels;
	int fontSize;
	int fontStyle;
	int fontHeight;
	int fontWidth;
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
	boolean carVisible;
	boolean canContinue;
	int carGear;
	boolean carDrifting;
	boolean carCrashed;
	short lastPhase;
	short ammo;
	short uvCount;
	short[] mapA;
	short[] groupCounts;
	short[][][] faceShortData;
	short faceCount;
	short extraCount;
	short[] extraIndices;
	short[][] groupTable;
	short[][][][] chunks;
	int[] deltaA;
	int[] deltaB;
	int groupIndex;
	int groupStart;
	int cursorCol;
	int cursorRow2;
	int groupFlags;
	char currentChar;
	int charIndex;
	boolean charReady;
	int battleState;
	String charSource;
	boolean charUseLocale;
	int charWidth;
	int charHeight;
	char[] nameChars;
	char[] charOutBuffer;
	Kart gameCanvasPane;
	Random random;
	int[] deltaC;
	int[] randomSeeds;
	int[] levelScores;
	int[] randomTable;
	Transform horizonTransform;
	float[] horizonValues;
	boolean horizonVisible;
	boolean horizonReady;
	boolean horizonFlag;

	// Reads a packed entry: sets the read cursor and returns the entry's high half.
	final int readShortAt(int index) {
		Throwable error;
		try {
			loadBlock(index);
			// The low 16 bits of the following entry, sign-extended by the short cast, give the
			// index of the packed word whose high half is returned. The arithmetic shift keeps
			// that half's sign.
			int offset = (short) ((packedData[index + 1] & 0xffff) >> 0) + 0;
			short value = (short) ((packedData[offset] & ~0xffff) >> 16);
			// The entry's own word becomes the read cursor (pauseTime) that readShort and readChar
			// then advance.
			pauseTime = (packedData[index + 0] & ~0) >> 0;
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
			// Sound 642 is used only while ammo2 is positive; clearSlots runs first either way.
			if (ammo2 > 0) {
				playEffect(642);
				stopEffect(642);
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
			assertZero(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 1593);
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
			assertZero(0, "d:\\ptotest\\ff_fugitive\\src\\menu_share.hpp", 28);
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
		if ((flags & 0x100) == 0)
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
		// 0x34, 0x12 give 0x1234. Both pauseTime and pauseTime+1 must lie inside tileData[index],
		// which has 12 rows.
		int bLow = tileData[index][pauseTime];
		int bHi = tileData[index][pauseTime + 1];
		if (bLow < 0)
			bLow += 256;
		if (bHi < 0)
			bHi += 256;
		pauseTime += 2;
		return (short) ((bLow & 0xff) | ((bHi & 0xff) << 8));
	}

	final char readChar(int index) {
		// Reads one byte as unsigned 0..255, then moves the cursor one byte.
		int c = tileData[index][pauseTime];
		pauseTime++;
		if (c < 0)
			c += 256;
		return (char) c;
	}

	private boolean isInputBlocked() {
		// Because && binds tighter than ||, outside phase 2 input is allowed only when choiceIndex
		// is 4 and the player is hidden, culled or drawn with blend 6.
		if (currentPhase != 2)
			return choiceIndex != 4 || player.visible && !player.culled && player.blend != 6;
		// In phase 2, input is allowed only for choices 1, 3, 4 and 5.
		return choiceIndex != 1 && choiceIndex != 4 && choiceIndex != 5 && choiceIndex != 3;
	}

	static void setPlatform(String platform) {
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
		// With charUseLocale off, the key's own id becomes the character and charIndex does not
		// move. An empty label sets no character and only resets the index.
		if (charIndex < keypadLabels[messageId].length()) {
			if (charUseLocale)
				ch = keypadLabels[messageId].charAt(charIndex++);
			else
				ch = (char) messageId;
			currentChar = ch;
		}
		// Wraps so the next press starts again at the first character.
		if (charIndex == keypadLabels[messageId].length())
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
		gameCanvasPane.playSound(soundId, true);
	}

	private void playEffect(int soundId) {
		gameCanvasPane.createPlayer(soundId);
	}

	private synchronized void stopEffect(int soundId) {
		gameCanvasPane.playLooped(soundId);
	}

	private void stopSound(int soundId) {
		gameCanvasPane.stopSound(soundId);
	}

	private synchronized void clearEffect(int soundId) {
		gameCanvasPane.releasePlayer(soundId);
	}

	final void showHud(int e) {
		releaseBlock(e);
	}

	private void drawSpeedGauge() {
		int speedIndex = units[0].distanceToCam;
		// Each of the three boxes shows one 29866-wide band of the same value. A box is dark green
		// below its band, graded inside it and blinking red above it. Example: 40000 makes the
		// first box blink, puts the second 10134 into its band and leaves the third at 0x8000.
		int midIndex = speedIndex - 29866;
		fillBox(98, 8, 24, 19, heatColor(speedIndex));
		drawQuad(372, 98, 8);
		fillBox(123, 8, 24, 19, heatColor(midIndex));
		drawQuad(316, 123, 8);
		fillBox(148, 8, 24, 19, heatColor(midIndex - 29866));
		drawQuad(276, 148, 8);
	}

	private void drawTachometer() {
		int tachIndex = units[1].distanceToCam;
		// Same three-band split as the speed gauge, read from units[1] and drawn in smaller boxes.
		int midIndex = tachIndex - 29866;
		fillBox(117, 48, 12, 11, heatColor(tachIndex));
		drawQuad(304, 117, 48);
		fillBox(130, 48, 12, 11, heatColor(midIndex));
		drawQuad(292, 130, 48);
		fillBox(143, 48, 12, 11, heatColor(midIndex - 29866));
		drawQuad(284, 143, 48);
	}

	private void flushPendingEffects() {
		// Bit 1 unloads the image whose id is held in coins; the other bits name fixed images.
		if ((eventFlags & 1) != 0)
			unloadImage(coins);
		if ((eventFlags & 2) != 0)
			unloadImage(56);
		if ((eventFlags & 4) != 0)
			unloadImage(52);
		if ((eventFlags & 8) != 0)
			unloadImage(82);
		// Clearing both after the unloads makes each pending request run only once.
		eventFlags = 0;
		coins = 0;
	}
}
