package com.ixtatec.fugitive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Chapter select, garage, challenges and records, played with the phone's keys from the main
 * menu. Money and chapters come from a profile set up before the start (no race or cheat of the
 * game's own gives them yet).
 */
public class GarageTest {

	static final int NO_TIME = 59999999;

	static int readInt(byte[] b, int pos) {
		return ((b[pos] & 255) << 24) | ((b[pos + 1] & 255) << 16) | ((b[pos + 2] & 255) << 8) | (b[pos + 3] & 255);
	}

	static void putInt(byte[] b, int pos, int v) {
		b[pos] = (byte) (v >> 24);
		b[pos + 1] = (byte) (v >> 16);
		b[pos + 2] = (byte) (v >> 8);
		b[pos + 3] = (byte) v;
	}

	static byte[] storedProfile() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("FFF_profile", false);
		byte[] b = rs.getRecord(1);
		rs.closeRecordStore();
		return b;
	}

	/**
	 * A first start writes the default FFF_profile; the player is then given chapters reached and
	 * money, with the first race played (so chapter select opens), and the game is started again
	 * to the main menu.
	 */
	static Phone startWithProfile(int reached, int money) throws Exception {
		Phone.wipeRecords();
		Phone first = Phone.start();
		StartTest.waitForStep(first, 3);
		first.stop();
		return startWithProfile(reached, money, storedProfile());
	}

	static Phone startWithProfile(int reached, int money, byte[] b) throws Exception {
		putInt(b, 1, reached);
		putInt(b, 17, money);
		b[264] = 1;
		RecordStore rs = RecordStore.openRecordStore("FFF_profile", false);
		rs.setRecord(1, b, 0, b.length);
		rs.closeRecordStore();
		final Phone phone = Phone.start();
		StartTest.playIntroToTitle(phone, false, Phone.LEFT_SOFT);
		Thread.sleep(500);
		phone.press(Phone.FIRE);
		assertTrue("main menu", Phone.waitUntil(new Phone.Condition() {
			public boolean holds() {
				return phone.canvas.activeMenu == phone.canvas.homeItem;
			}
		}, 10000));
		// The menu takes keys once it has shown for 400 ms.
		Thread.sleep(500);
		return phone;
	}

	static void keys(Phone phone, int[] keys) throws Exception {
		for (int i = 0; i < keys.length; i++) {
			phone.press(keys[i]);
			Thread.sleep(60);
		}
	}

	static int label(GameCanvas c) {
		return c.activeMenu.bodyParts[c.activeMenu.altitude].dataOffset;
	}

	static void waitForRace(final Phone phone, final int state) throws Exception {
		assertTrue("race state " + state, Phone.waitUntil(new Phone.Condition() {
			public boolean holds() {
				return (phone.canvas.stateFlags & 0x2000) != 0 && phone.canvas.state == state;
			}
		}, 15000));
	}

	@Test
	public void buyingAPartTakesItsCostAndIsKeptAfterARestart() throws Exception {
		final Phone phone = startWithProfile(1, 1500);
		final GameCanvas c = phone.canvas;
		// Main menu: chapter select, then its garage entry.
		keys(phone, new int[] { Phone.RIGHT, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN });
		assertEquals(82, label(c));
		// The car list: the second car is chosen, and the player stays in the list.
		keys(phone, new int[] { Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.LEFT, Phone.FIRE });
		assertEquals(c.bonusButton, c.activeMenu);
		assertEquals(1, c.activeUnit.delayMs);
		// The last car is shown when the list is left; the part is still priced for the car
		// it is fitted to (the last car's price is more than the money).
		keys(phone, new int[] { Phone.DOWN, Phone.DOWN });
		assertTrue(Phone.waitUntil(new Phone.Condition() {
			public boolean holds() {
				return c.carSlot == 3;
			}
		}, 5000));
		// Customise, the part 356 menu, level 1.
		keys(phone, new int[] { Phone.RIGHT_SOFT, Phone.UP, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN });
		assertEquals(356, c.activeMenu.posX);
		assertEquals(352, label(c));
		// The part is previewed on the car in the garage.
		assertEquals(1, c.carModel.buttonState[3]);
		phone.press(Phone.FIRE);
		assertEquals("purchase prompt", c.strings[338], c.messageText);
		// LEFT picks yes, FIRE confirms; the player stays in the part's menu.
		keys(phone, new int[] { Phone.LEFT, Phone.FIRE });
		int cost = c.upgradeCosts[1][3];
		assertEquals(1500 - cost, c.activeUnit.downforceFactor);
		assertEquals(1, c.activeUnit.colorTable[1][3]);
		assertEquals(356, c.activeMenu.posX);
		phone.stop();

		final Phone again = Phone.start();
		// The profile is read at the first step of the intro.
		assertTrue(Phone.waitUntil(new Phone.Condition() {
			public boolean holds() {
				return again.canvas.introStep >= 2;
			}
		}, 10000));
		assertEquals(1500 - cost, again.canvas.activeUnit.downforceFactor);
		assertEquals(1, again.canvas.activeUnit.colorTable[1][3]);
		again.stop();
	}

	@Test
	public void aChapterOrPartThePlayerCannotAffordShowsItsNotice() throws Exception {
		Phone phone = startWithProfile(1, 650);
		GameCanvas c = phone.canvas;
		// Chapter select opens on the chapter reached (1), whose race costs unlockCosts[1].
		keys(phone, new int[] { Phone.RIGHT, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN });
		assertEquals(1, c.selectedChapter);
		assertEquals(83, label(c));
		phone.press(Phone.FIRE);
		assertEquals(c.strings[236], c.messageText);
		assertEquals(5, c.hintMode);
		assertEquals("no race", 0, c.stateFlags & 0x2000);
		phone.press(Phone.FIRE);
		assertEquals(0, c.hintMode);
		// The part 356 at level 1 costs 700.
		keys(phone, new int[] { Phone.UP, Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE });
		assertEquals(352, label(c));
		assertEquals(5, c.hintMode);
		assertEquals(c.strings[236], c.messageText);
		keys(phone, new int[] { Phone.LEFT, Phone.FIRE });
		assertEquals(650, c.activeUnit.downforceFactor);
		assertEquals(0, c.activeUnit.colorTable[0][3]);
		phone.stop();
	}

	@Test
	public void aLockedChallengeTierOrChapterRefuses() throws Exception {
		final Phone phone = startWithProfile(1, 5000);
		GameCanvas c = phone.canvas;
		// Challenges, best time, tier 1: the chapter reached, drawn locked.
		keys(phone, new int[] { Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.RIGHT });
		assertEquals(c.focusItem, c.activeMenu);
		assertEquals(1, c.selectedChapter);
		assertTrue("lock drawn", Phone.waitUntil(new Phone.Condition() {
			public boolean holds() {
				return phone.canvas.hasHint;
			}
		}, 2000));
		phone.press(Phone.FIRE);
		Thread.sleep(300);
		assertEquals(c.focusItem, c.activeMenu);
		assertEquals("no race", 0, c.stateFlags & 0x2000);
		// Back to the main menu, chapter select, chapter 2's race.
		keys(phone, new int[] { Phone.RIGHT_SOFT, Phone.LEFT, Phone.FIRE, Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN });
		assertEquals(c.cameraTarget, c.activeMenu);
		assertEquals(2, c.selectedChapter);
		assertEquals(83, label(c));
		phone.press(Phone.FIRE);
		Thread.sleep(300);
		assertEquals(c.cameraTarget, c.activeMenu);
		assertEquals("no race", 0, c.stateFlags & 0x2000);
		// The chapter reached starts its race (its story opens once loaded).
		phone.press(Phone.LEFT);
		phone.press(Phone.FIRE);
		assertTrue("race", Phone.waitUntil(new Phone.Condition() {
			public boolean holds() {
				return (phone.canvas.stateFlags & 0x2000) != 0 && phone.canvas.state > 3;
			}
		}, 15000));
		// The phone pauses the game before it quits: quitting a running race hangs in shutdown.
		MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
		waitForRace(phone, 3);
		phone.stop();
	}

	/**
	 * The race is ended through the game's own finish (requestExit, which the race calls when it
	 * is over, and which records the time through updateRecords), which keeps the test short.
	 */
	@Test
	public void aChallengeRaceKeepsItsRecordInTheProfile() throws Exception {
		final Phone phone = startWithProfile(1, 5000);
		final GameCanvas c = phone.canvas;
		// Challenges, best time, tier 0.
		keys(phone, new int[] { Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.FIRE });
		waitForRace(phone, 1);
		assertEquals(16, c.player.blend);
		assertTrue(Phone.waitUntil(new Phone.Condition() {
			public boolean holds() {
				return c.elapsed > 5500;
			}
		}, 10000));
		java.lang.reflect.Method finish = GameCanvas.class.getDeclaredMethod("requestExit");
		finish.setAccessible(true);
		finish.invoke(c);
		int best = c.activeUnit.bestTimes[0];
		assertTrue("best time " + best, best > 0 && best < NO_TIME);
		assertEquals("kept in FFF_profile", best, readInt(storedProfile(), 151));
		// The phone pauses the game before it quits: quitting a running race hangs in shutdown.
		MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
		waitForRace(phone, 3);
		phone.stop();
	}

	/**
	 * The best time of tier 0 is put in the profile before the start, so that no race is driven.
	 */
	@Test
	public void theRecordsTurnWithLeftAndRightAndAreClearedAfterThePrompt() throws Exception {
		Phone.wipeRecords();
		Phone first = Phone.start();
		StartTest.waitForStep(first, 3);
		first.stop();
		byte[] b = storedProfile();
		putInt(b, 151, 61234);
		final Phone phone = startWithProfile(1, 0, b);
		final GameCanvas c = phone.canvas;
		assertEquals(61234, c.activeUnit.bestTimes[0]);
		// Challenges, records: one page per tier, LEFT/RIGHT turn them.
		keys(phone, new int[] { Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN });
		assertEquals(47, label(c));
		phone.press(Phone.FIRE);
		assertEquals(c.creditButton, c.activeMenu);
		assertEquals(9, c.activeMenu.lateralOffset);
		phone.press(Phone.RIGHT);
		assertEquals(10, c.activeMenu.lateralOffset);
		phone.press(Phone.LEFT);
		assertEquals(9, c.activeMenu.lateralOffset);
		// LSK asks; FIRE on "no" keeps the records, LEFT (yes) and FIRE clear them.
		phone.press(Phone.LEFT_SOFT);
		assertEquals(c.strings[49], c.messageText);
		phone.press(Phone.FIRE);
		assertEquals(61234, c.activeUnit.bestTimes[0]);
		keys(phone, new int[] { Phone.LEFT_SOFT, Phone.LEFT, Phone.FIRE });
		assertEquals(NO_TIME, c.activeUnit.bestTimes[0]);
		assertEquals(NO_TIME, readInt(storedProfile(), 151));
		phone.stop();
	}
}
