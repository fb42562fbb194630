package com.ixtatec.fugitive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;

/** The main menu's options, help, more games and exit entries, reached with the phone's keys. */
public class MenuEntriesTest {

	/** Passes everything to the host's emulator and records platformRequest and notifyDestroyed. */
	static final class Recorder implements MicroEmulator {
		final MicroEmulator host;
		volatile String requestedUrl;
		volatile boolean destroyed;

		Recorder(MicroEmulator host) {
			this.host = host;
		}

		public RecordStoreManager getRecordStoreManager() {
			return host.getRecordStoreManager();
		}

		public Launcher getLauncher() {
			return host.getLauncher();
		}

		public String getAppProperty(String key) {
			return host.getAppProperty(key);
		}

		public InputStream getResourceAsStream(String name) {
			return host.getResourceAsStream(name);
		}

		public void notifyDestroyed(MIDletContext context) {
			destroyed = true;
			host.notifyDestroyed(context);
		}

		public void destroyMIDletContext(MIDletContext context) {
			host.destroyMIDletContext(context);
		}

		public int checkPermission(String permission) {
			return host.checkPermission(permission);
		}

		/** The phone opens the browser and the MIDlet may go on. */
		public boolean platformRequest(String url) {
			requestedUrl = url;
			return false;
		}
	}

	static Recorder record() {
		Recorder recorder = new Recorder(MIDletBridge.getMicroEmulator());
		MIDletBridge.setMicroEmulator(recorder);
		return recorder;
	}

	static Kart selected(Phone phone) {
		Kart menu = phone.canvas.activeMenu;
		return menu.bodyParts[menu.altitude];
	}

	/** Steps through the shown menu with the key until the entry with the label is selected. */
	static void select(Phone phone, int key, int label) throws Exception {
		for (int i = 0; i < 12 && selected(phone).dataOffset != label; i++)
			phone.press(key);
		assertEquals(label, selected(phone).dataOffset);
	}

	/** From the main menu: moves to the entry with the label and confirms it. */
	static void open(final Phone phone, int label) throws Exception {
		// The menu takes keys once the garage is built and has shown for 400 ms.
		assertTrue("garage built", Phone.waitUntil(new Phone.Condition() {
			public boolean holds() {
				return phone.canvas.garageStep == 3;
			}
		}, 10000));
		Thread.sleep(600);
		select(phone, Phone.RIGHT, label);
		final Kart entry = selected(phone);
		phone.press(Phone.FIRE);
		if (entry.leaderCar != null)
			assertTrue("submenu " + label, Phone.waitUntil(new Phone.Condition() {
				public boolean holds() {
					return phone.canvas.activeMenu == entry.leaderCar;
				}
			}, 5000));
	}

	/** Answers a shown yes / no prompt with yes. */
	static void answerYes(final Phone phone) throws Exception {
		assertTrue("prompt", Phone.waitUntil(new Phone.Condition() {
			public boolean holds() {
				return phone.canvas.hintMode == 4;
			}
		}, 5000));
		phone.press(Phone.LEFT);
		// Yes may end the MIDlet before the key is let go, so the display is held from before.
		DisplayAccess display = MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess();
		display.keyPressed(Phone.FIRE);
		Thread.sleep(80);
		display.keyReleased(Phone.FIRE);
	}

	@Test
	public void volumeRaisedInOptionsIsSavedAndReadBackOnTheNextStart() throws Exception {
		Phone phone = StartTest.startToMainMenu();
		open(phone, 7);
		select(phone, Phone.DOWN, 328);
		int level = phone.canvas.soundLevel;
		phone.press(Phone.RIGHT);
		assertEquals(level + 1, phone.canvas.soundLevel);
		phone.stop();

		Phone again = StartTest.startToSoundPrompt();
		assertEquals(level + 1, again.canvas.soundLevel);
		again.stop();
	}

	@Test
	public void resetProgressAnsweredNoKeepsTheProfileAndYesClearsItForTheNextStart() throws Exception {
		final Phone phone = StartTest.startToMainMenu();
		final Kart profile = phone.canvas.activeUnit;
		int money = profile.downforceFactor;
		// Progress from the game's own cheats (*#1 money, **7 chapter up, **6 first race played), kept as a won race keeps it.
		int[] cheats = { Canvas.KEY_STAR, Canvas.KEY_POUND, Canvas.KEY_NUM1, Canvas.KEY_STAR, Canvas.KEY_STAR, Canvas.KEY_NUM7,
				Canvas.KEY_STAR, Canvas.KEY_STAR, Canvas.KEY_NUM6 };
		for (int i = 0; i < cheats.length; i++)
			phone.press(cheats[i]);
		profile.save();
		assertEquals(1, profile.boostCharge);
		open(phone, 7);
		select(phone, Phone.DOWN, 385);
		// No is the prompt's first answer.
		phone.press(Phone.FIRE);
		assertTrue("prompt", Phone.waitUntil(new Phone.Condition() {
			public boolean holds() {
				return phone.canvas.hintMode == 4;
			}
		}, 5000));
		phone.press(Phone.FIRE);
		assertTrue("prompt closed", Phone.waitUntil(new Phone.Condition() {
			public boolean holds() {
				return phone.canvas.hintMode == 0;
			}
		}, 5000));
		assertEquals(money + 100000, profile.downforceFactor);
		assertEquals(1, profile.boostCharge);
		assertTrue(profile.braking);
		select(phone, Phone.DOWN, 385);
		phone.press(Phone.FIRE);
		answerYes(phone);
		assertTrue("reset", Phone.waitUntil(new Phone.Condition() {
			public boolean holds() {
				return profile.boostCharge == 0;
			}
		}, 5000));
		phone.stop();

		Phone again = StartTest.startToSoundPrompt();
		assertEquals(money, again.canvas.activeUnit.downforceFactor);
		assertEquals(0, again.canvas.activeUnit.boostCharge);
		assertFalse(again.canvas.activeUnit.braking);
		again.stop();
	}

	@Test
	public void helpPagesShowTheLinesOfTheirFileAndTheAboutPageTheJadsNameVersionVendor() throws Exception {
		final Phone phone = StartTest.startToMainMenu();
		open(phone, 8);
		select(phone, Phone.DOWN, 28);
		phone.press(Phone.FIRE);
		assertTrue("help page", Phone.waitUntil(new Phone.Condition() {
			public boolean holds() {
				return phone.canvas.hintMode == 1;
			}
		}, 5000));
		// The controls page of the language chosen in the intro (French); its first line is a
		// "\h" heading, shown without the code.
		assertEquals(StartTest.glyphLine(phone.canvas, "/text_fre_controls.txt", 1), phone.canvas.labels[1]);
		assertEquals(StartTest.glyphLine(phone.canvas, "/text_fre_controls.txt", 0).substring(2), phone.canvas.labels[0]);
		phone.press(Phone.RIGHT_SOFT);
		assertTrue("back to the help menu", Phone.waitUntil(new Phone.Condition() {
			public boolean holds() {
				return phone.canvas.hintMode == 0 && phone.canvas.labels == null;
			}
		}, 5000));
		// The about page: its heading, then the MIDlet's name, version and vendor from the JAD.
		select(phone, Phone.DOWN, 29);
		phone.press(Phone.FIRE);
		assertTrue("about page", Phone.waitUntil(new Phone.Condition() {
			public boolean holds() {
				return phone.canvas.hintMode == 1;
			}
		}, 5000));
		assertEquals(StartTest.glyphLine(phone.canvas, "/text_fre_about.txt", 0).substring(2), phone.canvas.labels[0]);
		assertEquals("Fugitive", phone.canvas.labels[1]);
		assertEquals("v1.0.0", phone.canvas.labels[2]);
		assertEquals("Local build", phone.canvas.labels[3]);
		phone.stop();
	}

	@Test
	public void moreGamesOpensTheCatalogueUrlOfTheJad() throws Exception {
		Phone phone = StartTest.startToMainMenu();
		final Recorder recorder = record();
		open(phone, 9);
		answerYes(phone);
		assertTrue("platformRequest", Phone.waitUntil(new Phone.Condition() {
			public boolean holds() {
				return recorder.requestedUrl != null;
			}
		}, 5000));
		assertEquals("http://localhost:8080/games", recorder.requestedUrl);
		phone.stop();
	}

	@Test
	public void exitAnsweredYesShutsDownAndDestroysTheMidlet() throws Exception {
		final Phone phone = StartTest.startToMainMenu();
		final Recorder recorder = record();
		// The game's error flag is static: an error shown by an earlier MIDlet in this JVM (a phone
		// starts each in a fresh VM) would keep the loop from ending the MIDlet.
		GameCanvas.memoryFullShown = false;
		open(phone, 10);
		answerYes(phone);
		assertTrue("MIDlet destroyed", Phone.waitUntil(new Phone.Condition() {
			public boolean holds() {
				return recorder.destroyed;
			}
		}, 5000));
		// shutdown released the profile
		assertNull(phone.canvas.activeUnit);
	}
}
