package com.ixtatec.fugitive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStreamReader;

import org.junit.Test;

/** The start path: splash, language, notice, sound prompt, title, main menu; then a second start. */
public class StartTest {

	/** The language file's line for a string id, as the game maps it to glyphs. */
	static String glyphLine(final GameCanvas canvas, String file, int id) throws Exception {
		java.lang.reflect.Method charToGlyph = GameCanvas.class.getDeclaredMethod("charToGlyph", int.class);
		charToGlyph.setAccessible(true);
		InputStreamReader in = new InputStreamReader(StartTest.class.getResourceAsStream(file), "UTF-8");
		StringBuffer line = new StringBuffer();
		int c, lineNo = 0;
		while ((c = in.read()) != -1 && lineNo <= id) {
			if (c == '\n')
				lineNo++;
			else if (c != '\r' && lineNo == id)
				line.append((char) ((Integer) charToGlyph.invoke(canvas, c)).intValue());
		}
		return line.toString();
	}

	static void waitForStep(final Phone phone, final int step) throws Exception {
		assertTrue("intro step " + step, Phone.waitUntil(new Phone.Condition() {
			public boolean holds() {
				return phone.canvas.introStep == step;
			}
		}, 15000));
		// The intro takes keys once a page has shown for 400 ms of the game's time.
		assertTrue("intro step " + step + " takes keys", Phone.waitUntil(new Phone.Condition() {
			public boolean holds() {
				return phone.canvas.screenTimer >= 400;
			}
		}, 15000));
	}

	/**
	 * Plays the intro pages up to the title: a language (French or the first), the notice, the
	 * sound prompt answered with soundKey, and the name entry left without logging in.
	 */
	static void playIntroToTitle(final Phone phone, boolean french, int soundKey) throws Exception {
		waitForStep(phone, 3);
		if (french)
			phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		waitForStep(phone, 4);
		phone.press(Phone.FIRE);
		waitForStep(phone, 5);
		phone.press(soundKey);
		// The JAD's operator turns community on: the name entry page, left without logging in
		// (from the field's skip page, or offline where the server already knows a nickname).
		waitForStep(phone, 7);
		if (phone.canvas.entryMode == 5) {
			phone.press(Phone.LEFT_SOFT);
			phone.press(Phone.RIGHT_SOFT);
		}
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertTrue("title", Phone.waitUntil(new Phone.Condition() {
			public boolean holds() {
				return (phone.canvas.stateFlags & 0x1000) != 0 && phone.canvas.garageStep == 1;
			}
		}, 20000));
	}

	/** Plays the intro as a first-time player: French, notice confirmed, sound on, then a key. */
	static Phone startToMainMenu() throws Exception {
		Phone.wipeRecords();
		final Phone phone = Phone.start();
		playIntroToTitle(phone, true, Phone.LEFT_SOFT);
		// The title takes a key once it has shown for 400 ms of the game's time; a key before
		// that is dropped and starts that time again.
		assertTrue("main menu", Phone.waitUntil(new Phone.Condition() {
			public boolean holds() {
				if (phone.canvas.garageStep == 1 && phone.canvas.stateTime >= 400)
					try {
						phone.press(Phone.FIRE);
					} catch (InterruptedException e) {
					}
				return phone.canvas.garageStep == 3 && phone.canvas.activeMenu == phone.canvas.homeItem;
			}
		}, 10000));
		// So does the menu.
		assertTrue("main menu takes keys", Phone.waitUntil(new Phone.Condition() {
			public boolean holds() {
				return phone.canvas.stateTime >= 400;
			}
		}, 10000));
		return phone;
	}

	/** Starts the MIDlet again and waits, pressing nothing, for the sound prompt. */
	static Phone startToSoundPrompt() throws Exception {
		final Phone phone = Phone.start();
		assertTrue("sound prompt", Phone.waitUntil(new Phone.Condition() {
			public boolean holds() {
				return phone.canvas.introStep == 5;
			}
		}, 20000));
		return phone;
	}

	@Test
	public void introLeadsToTheMainMenuInTheChosenLanguageAndIsRememberedOnTheNextStart() throws Exception {
		Phone phone = startToMainMenu();
		assertEquals(glyphLine(phone.canvas, "/text_fre.txt", 37), phone.canvas.strings[37]);
		assertFalse(glyphLine(phone.canvas, "/text_eng.txt", 37).equals(phone.canvas.strings[37]));
		phone.stop();

		// The language page and the notice wait for a key: with none pressed, the sound prompt is
		// reached only when both are skipped (introStep passes 3 while loadLanguage runs).
		Phone again = startToSoundPrompt();
		assertEquals(glyphLine(again.canvas, "/text_fre.txt", 37), again.canvas.strings[37]);
		again.stop();
	}

	@Test
	public void demoModeFromTheJadStartsTheStoryRaceAtTheFirstKeyAndIgnoresUnityDeployed() throws Exception {
		Phone.wipeRecords();
		final Phone phone = Phone.start(CommunityTest.jadFor("IPC", 'Y'));
		playIntroToTitle(phone, false, Phone.LEFT_SOFT);
		// UNITYDEPLOYED: 3 would put the game on the game portal and the arcade.
		assertFalse(phone.canvas.deployedOnGamePortal || phone.canvas.deployedOnArcade);
		// The title takes keys once shown for 400 ms: Confirm is pressed until one is taken.
		RaceTest.confirmUntil(phone, new Phone.Condition() {
			public boolean holds() {
				return phone.canvas.garageStep != 1;
			}
		}, 15000);
		// The story race's page, with no main menu between.
		RaceTest.waitForState(phone, 8, 20000);
		assertTrue(phone.canvas.player.alive);
		phone.stop();
	}
}
