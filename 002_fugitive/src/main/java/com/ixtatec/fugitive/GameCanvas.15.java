package com.ixtatec.fugitive;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;

public final class GameCanvas extends Canvas implements Runnable {
	int flags;
	int cursorY;
	boolean paused;
	Image[] images = new Image[42];
	Image[] images2 = new Image[42];
	int phase;

	int ammo2;
	byte byteFlag;
	short cursorOffset;
	int eventIndex;
	int currentZone;
	Kart font;
	int meshIndex;
	int holdCount;
	int dialogColor;
	int dialogDelay;
	int dialogSpeed;
	byte nextSubState;
	String textBuffer;
	int itemCount;

	int scrollPos;
	byte hintMode;
	int level;
	String statusText;
	int hudFlags;
	int actionCode;
	boolean finished2;
	int dialogAlign;

	boolean hasHint;

	final int[][] gridCells;
	final int[] upgradeCaps;
	final int[] upgradeMins;
	final int[] unlockCosts;
	final int[][] costTable;
	CompositingMode spriteCompositing;
	Thread gameThread;
	int loadingStage;
	Transform[] transforms;
	Transform cameraTransform;
	PolygonMode polygonMode;
	PolygonMode flatPolygonMode;
	CompositingMode opaqueCompositing;
	CompositingMode alphaCompositing;
	CompositingMode additiveCompositing;
	CompositingMode shadowCompositing;
	CompositingMode hudCompositing;
	CompositingMode fadeCompositing;
	int[] packedData;
	byte[][] imageData = new byte[12][];
	int width;
	int height;
	boolean initialized;
	int loadProgress;
	boolean ready;
	boolean loaded;
	int[] counters = new int[5];
	float angle;
	Transform modelTransform;
	float[] matrixValues;
	Image backgroundImage;
	Kart activeUnit;
	Kart player;
	Kart config;
	String[] strings;
	boolean dirty;
	int selectedUpgrade;
	Kart homeItem;
	Kart activeMenu;
	boolean fitsScreen;
	int fogNear;
	int charSpacing;

	private static final int MOVE_NONE = 0;
	private static final int MOVE_UP = 1;
	private static final int MOVE_DOWN = 2;
	private static final int MOVE_LEFT = 4;
	private static final int MOVE_RIGHT = 8;

	private void handleInput(int input) {
		// Until cursorY reaches 400, all input is dropped and the movement and event state is
		// cleared.
		if (cursorY < 400) {
			byteFlag = MOVE_NONE;
			eventIndex = 0;
			cursorY = 0;
		} else {
			eventIndex = input;

			// Any input while paused resumes play before the input is looked at.
			if (paused) {
				setCoins(ammo2);
				setWorldPaused(false);
				stopEffect(642);
				paused = false;
			}

			// The first input in phase 1 moves to phase 2. Phases other than 1 and 3 record
			// eventIndex and do nothing else.
			if (phase == 1) {
				unloadImage(590);
				forceRepaint();
				phase = 2;
				applyPageText();
				if (isDemoMode()) {
					// The model index is twice boostCharge, so boostCharge 3 loads model 6.
					int i = activeUnit.boostCharge * 2;
					player.lateralSpeed = 2;
					player.loadModel(i, -1);
					player.blend = 0;
					player.pitch = 3;
					player.behaviorMode = 2;
					player.alive = true;
					player.active = false;
					config.pendingEvent = 2;
					config.delayMs = 0;
					forceRepaint();
					switchMode(8192);
				} else {
					runPhase();
				}

			} else if (phase != 3) {
				return;

			} else if ((activeMenu.lateralOffset == 24) && ((input & 64) != 64)) {

			} else if ((activeMenu.lateralOffset == 20 || activeMenu.lateralOffset == 24 || activeMenu.lateralOffset == 22 || activeMenu.lateralOffset == 25) && canAct()) {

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

							if (activeUnit.bestTimes[i] != 59999999 || activeUnit.buttonState[i] != 0 || activeUnit.bestDelays[i] != 59999999) {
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
							confirmSelection();
						}

						return;
					}

					if (activeMenu.lateralOffset == 22) {
						for (int i = 0; i < 2; ++i) {
							confirmSelection();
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
						// byteFlag only tracks scrolling when the text does not fit the screen.
						if (!fitsScreen) {
							if (((input & MOVE_UP) == MOVE_UP) || ((input & 262144) == 262144)) {
								byteFlag = MOVE_UP;
							} else if (((input & MOVE_DOWN) == MOVE_DOWN) || ((input & 16777216) == 16777216)) {
								byteFlag = MOVE_DOWN;
							} else {
								byteFlag = MOVE_NONE;
								cursorOffset = 0;
							}
						}

						if (((input & 64) == 64) || ((input & 512) == 512)) {
							resetMenuState();
							flags = 4096;
							return;
						}

					} else {
						// The home menu has no left/right actions. There, left and right step
						// through items and are recorded as UP and DOWN.
						if ((activeMenu != homeItem)) {
							if (((input & MOVE_LEFT) == MOVE_LEFT) || ((input & 1048576) == 1048576)) {
								handleMenuInput();
								byteFlag = MOVE_LEFT;
								cursorOffset = 0;
							} else if (((input & MOVE_RIGHT) == MOVE_RIGHT) || ((input & 4194304) == 4194304)) {
								updateGame();
								byteFlag = MOVE_RIGHT;
								cursorOffset = 0;
							}

							if (((input & MOVE_UP) == MOVE_UP) || ((input & 262144) == 262144)) {
								selectPrevItem();
								byteFlag = MOVE_UP;
								cursorOffset = 0;
							}

							if (((input & MOVE_DOWN) == MOVE_DOWN) || ((input & 16777216) == 16777216)) {
								selectNextItem();
								byteFlag = MOVE_DOWN;
								cursorOffset = 0;
							}
						} else {
							if (((input & MOVE_LEFT) == MOVE_LEFT) || ((input & 1048576) == 1048576)) {
								selectPrevItem();
								byteFlag = MOVE_UP;
								cursorOffset = 0;
							} else if (((input & MOVE_RIGHT) == MOVE_RIGHT) || ((input & 4194304) == 4194304)) {
								selectNextItem();
								byteFlag = MOVE_DOWN;
								cursorOffset = 0;
							}
						}

						if (((input & 128) == 128) || ((input & 256) == 256) || ((input & 2097152) == 2097152)) {
							applyCommand();
						}

						if (((input & 64) == 64) || ((input & 512) == 512)) {
							confirmSelection();
						}

					}
				} else {
					if (((input & 128) == 128) || ((input & 64) == 64) || ((input & 256) == 256) || ((input & 2097152) == 2097152) || ((input & 512) == 512)) {
						hintMode = nextSubState;
						// holdCount is kept in 0..1 by left and right. Select-type keys with
						// holdCount 1 apply the item; any other confirm key starts the level.
						if ((((input & 128) == 128) || ((input & 256) == 256) || ((input & 2097152) == 2097152)) && holdCount == 1) {
							hintMode = 0;
							applyActiveItem();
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
			confirmSelection();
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
					if (activeMenu.lateralOffset == 20 && fogNear == 0) {
						return;
					}

					// When posX is nonzero or the launch succeeds, the remaining action bits are
					// still handled. Otherwise the scene changes and nothing else runs.
					if ((menu.posX != 0) || tryLaunch(false)) {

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
			selectTrack(menu.posX);
		}

		if ((action & 32768) != 0) {
			showPrompt(24);
		}

		if ((action & 16384) != 0) {
			showPrompt(396);
		}

		if ((action & 16) != 0) {
			if (activeUnit.delayMs != menu.posX) {
				if (!isReachable()) {
					showPrompt(382);
				}
			} else {
				showNotice(341);
			}
		}

		// Mask 32505856 covers bits 20 to 24. buttonToFlag turns the set bit into a column of
		// colorTable and costTable.
		if ((action & 32505856) != 0) {
			int buttonStateIndex = buttonToFlag(action);
			int requested = menu.posX;
			int slot = activeUnit.delayMs;
			int installed = activeUnit.colorTable[slot][buttonStateIndex];
			int cost = costTable[currentZone][buttonStateIndex];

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
			player.loadModel(i, -1);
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
			int i = dialogColor * 2;
			// A unit at or above boostCharge is ignored unless onTrack is set.
			if (dialogColor >= activeUnit.boostCharge && !activeUnit.onTrack) {
				return;
			}

			switch (model) {
			case 3:
				player.loadModel(i, 11);
				player.aiState = 240000;
				player.blend = 16;
				break;
			case 5:
				player.loadModel(i, 10);
				player.blend = 5;
				player.angle2 = 3;
				break;
			case 12:
				player.loadModel(i, 0);
				player.blend = 7;
				player.pitch = 3;
				player.boostCharge = activeUnit.splits[dialogColor][0];
				meshIndex = 0;
				break;
			case 13:
				player.loadModel(i, 1);
				player.blend = 7;
				player.pitch = 3;
				player.boostCharge = activeUnit.splits[dialogColor][1];
				meshIndex = 0;
				break;
			case 14:
				player.loadModel(i, 2);
				player.blend = 7;
				player.pitch = 3;
				player.boostCharge = activeUnit.splits[dialogColor][2];
				meshIndex = 0;
				break;
			case 15:
				player.loadModel(i, 3);
				player.blend = 7;
				player.pitch = 3;
				player.boostCharge = activeUnit.splits[dialogColor][3];
				meshIndex = 0;
				break;
			case 7:
				player.loadModel(i, 2);
				player.blend = 7;
				player.pitch = 3;
				player.boostCharge = activeUnit.splits[dialogColor][2];
				meshIndex = 0;
				break;
			case 6:
				player.active = false;
				config.attachLeader(player, dialogColor);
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
			if (dialogColor > activeUnit.boostCharge) {
				return;
			}

			// a negative value means "next tune level"
			if (menu.posX < 0) {
				int tuneLevel = activeUnit.tuneLevels[dialogColor];
				if (tuneLevel >= 4) {
					action = 4;
				} else {
					action = 8;
					config.applyTune(player, dialogColor, tuneLevel);
				}
			} else {
				config.applyTune(player, dialogColor, menu.posX);
			}
			player.lateralSpeed = 2;
		} else if ((action & 32) != 0) {
			if (dialogColor > activeUnit.boostCharge) {
				return;
			}

			// The limit is upgradeCaps, or upgradeMins when posX is 1 and a minimum exists.
			int limit = upgradeCaps[dialogColor];
			if (upgradeMins[dialogColor] > 0 && menu.posX == 1) {
				limit = upgradeMins[dialogColor];
			}

			if (menu.posX != 0) {
				if ((hudFlags & 16) != 0) {
					action = 4;
				} else {
					int upgradeLevel = activeUnit.upgradeLevels[dialogColor];
					if (menu.posX == 2 && upgradeLevel < upgradeMins[dialogColor]) {
						action = 0;
					} else {
						// past the limit the level wraps around
						if (upgradeLevel >= limit) {
							// With cap 5 and minimum 2, level 5 wraps to 2 for posX 2, or to 0 for
							// posX 1.
							if (menu.posX != 1) {
								upgradeLevel = upgradeMins[dialogColor];
							} else {
								upgradeLevel = 0;
							}
						}
						action = 8;
						config.applyUpgrade(player, dialogColor, upgradeLevel);
					}
				}
			} else {
				// selectedUpgrade is clamped to limit - 1, and is ignored if above the owned
				// level.
				if (selectedUpgrade >= limit) {
					selectedUpgrade = limit - 1;
				}

				if (selectedUpgrade > activeUnit.upgradeLevels[dialogColor] || dialogColor > activeUnit.boostCharge) {
					return;
				}

				config.applyUpgrade(player, dialogColor, selectedUpgrade);
			}
			player.lateralSpeed = 2;
		} else if ((action & 512) != 0) {
			if (!activeUnit.raceStarted) {
				config.resetPlayer(player, 0);
				player.lateralSpeed = 2;
				player.culled = true;
				actionCode = 0;
				finished2 = false;
				forceRepaint();
				player.lateralSpeed = 2;
				switchMode(8192);
				action = 0;
			} else {
				player.culled = false;
			}
		} else if ((action & 128) != 0) {
			// Units below boostCharge attach directly. Others must pass the downforceFactor unlock
			// cost, and index 3 attaches as a rival.
			if (dialogColor < activeUnit.boostCharge && activeUnit.boostCharge != 0) {
				config.attachLeader(player, dialogColor);
				player.lateralSpeed = 2;
			} else {
				if (activeUnit.downforceFactor < unlockCosts[dialogColor]) {
					showNotice(236);
					return;
				}

				if (dialogColor > activeUnit.boostCharge && !activeUnit.onTrack) {
					return;
				}

				if (dialogColor == 3) {
					config.attachRival(player, dialogColor);
					player.lateralSpeed = 2;
				} else {
					config.attachLeader(player, dialogColor);
					player.lateralSpeed = 2;
				}
			}
		}

		if ((action & 8) != 0) {
			forceRepaint();
			switchMode(8192);
		}

		// A scene change needs bit 4 and a leaderCar. It also needs bit 33554432 to be clear, or
		// the unit to be owned, or onTrack to be set.
		if ((((action & 33554432) == 0) || (dialogColor < activeUnit.boostCharge) || activeUnit.onTrack)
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
		// Bit 9 of cursorY moves the arrows in by one pixel every 512 units.
		if (((cursorY >> 9) & 1) == 1) {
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
			showTime(activeUnit.buttonState[nHorseID]);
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

				showTime(activeUnit.bestDelays[nHorseID]);

				font.drawText(textBuffer, 0, textBuffer.length(), width - 1, row + 8, 2);
				row += 36;

			} else {

				font.drawText(strings[46], 0, strings[46].length(), 0, row, 0);
				showTime(activeUnit.bestDelays[nHorseID]);
				font.drawText(textBuffer, 0, textBuffer.length(), width - 1, row, 2);
				row += 24;
			}

			horseInfoTitle = strings[43];
			font.drawText(horseInfoTitle, 0, horseInfoTitle.length(), 0, row, 0);
			row += 0xC;

			for (int i = 0; i < 4; i++) {

				if (strings[gridCells[nHorseID][i]].length() > 15) {

					int index = strings[gridCells[nHorseID][i]].lastIndexOf(' ');
					subString0 = strings[gridCells[nHorseID][i]].substring(0, index);
					subString1 = strings[gridCells[nHorseID][i]].substring(index + 1);
					font.drawText(subString0, 0, subString0.length(), 0, row + 2, 0);
					row += 12;
					font.drawText(subString1, 0, subString1.length(), 0, row + 2, 0);
					showTime(activeUnit.splits[nHorseID][i]);
					// The time is drawn between the two label lines, 4 pixels above the second
					// one.
					font.drawText(textBuffer, 0, textBuffer.length(), width - 1, row - 4, 2);
					row += 16;

				} else {
					font.drawText(strings[gridCells[nHorseID][i]], 0, strings[gridCells[nHorseID][i]].length(), 0, row, 0);
					showTime(activeUnit.splits[nHorseID][i]);
					font.drawText(textBuffer, 0, textBuffer.length(), width - 1, row, 2);
					row += 0xC;
				}
			}

		}
	}

}
