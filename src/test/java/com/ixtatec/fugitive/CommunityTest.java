package com.ixtatec.fugitive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.device.DeviceFactory;

/**
 * The community requests of FF43D.run, each from the game's screens with the in-process stand-in
 * answering: login and nickname at the intro's name entry, then the community menu's pages.
 */
public class CommunityTest {

	/** A JAD like fugitive.jad with another operator. */
	static String jadFor(String operator) throws Exception {
		return jadFor(operator, 'N');
	}

	/** A JAD like fugitive.jad with another operator and demo mode (Y or N). */
	static String jadFor(String operator, char demoMode) throws Exception {
		File jad = File.createTempFile("community", ".jad");
		jad.deleteOnExit();
		FileOutputStream out = new FileOutputStream(jad);
		out.write(("MIDlet-1: Fugitive, , com.ixtatec.fugitive.FF43D\nMIDlet-Name: Fugitive\nMIDlet-Vendor: Local build\n"
				+ "MIDlet-Version: 1.0.0\nMIDlet-Jar-URL: target/fugitive.jar\nMicroEdition-Profile: MIDP-2.0\n"
				+ "MicroEdition-Configuration: CLDC-1.1\nOPERATORCOMMUNITY: " + operator + "\nUNITYDEPLOYED: 3\nUNITYDEMOMODE: " + demoMode + "\n").getBytes());
		out.close();
		return jad.getPath();
	}

	static void waitFor(String what, Phone.Condition condition) throws Exception {
		assertTrue(what, Phone.waitUntil(condition, 10000));
	}

	/** A first start up to the name entry's field (mode 1), past the "no name" page (mode 5). */
	static Phone toNameField(String jad) throws Exception {
		// A phone that never ran the game: no records, and no session in the community client.
		Phone.wipeRecords();
		java.lang.reflect.Field session = unity.CommunityApi.class.getDeclaredField("nickname");
		session.setAccessible(true);
		session.set(null, null);
		final Phone phone = Phone.start(jad);
		waitFor("intro", new Phone.Condition() {
			public boolean holds() {
				return phone.canvas.introStep >= 3;
			}
		});
		if (phone.canvas.introStep == 3) {
			StartTest.waitForStep(phone, 3);
			phone.press(Phone.FIRE);
		}
		// The notice page is skipped while showNotice is clear.
		waitFor("notice", new Phone.Condition() {
			public boolean holds() {
				return phone.canvas.introStep >= 4;
			}
		});
		if (phone.canvas.introStep == 4) {
			StartTest.waitForStep(phone, 4);
			phone.press(Phone.FIRE);
		}
		StartTest.waitForStep(phone, 5);
		phone.press(Phone.LEFT_SOFT);
		StartTest.waitForStep(phone, 7);
		assertEquals(5, phone.canvas.entryMode);
		phone.press(Phone.LEFT_SOFT);
		assertEquals(1, phone.canvas.entryMode);
		return phone;
	}

	/** Types a nickname with the digit keys (multi-tap), logs in and goes on to the main menu. */
	static Phone loggedIn(String jad, int[] digits) throws Exception {
		final Phone phone = toNameField(jad);
		for (int i = 0; i < digits.length; i++)
			phone.press(Canvas.KEY_NUM0 + digits[i]);
		phone.press(Phone.LEFT_SOFT);
		waitFor("server text", new Phone.Condition() {
			public boolean holds() {
				return phone.canvas.entryMode == 2;
			}
		});
		phone.press(Phone.LEFT_SOFT);
		waitFor("nickname back from the server", new Phone.Condition() {
			public boolean holds() {
				return phone.canvas.hasNickname && phone.canvas.pendingRequest == -1;
			}
		});
		return phone;
	}

	/** A later start: the sound prompt, then "Continue as" the nickname the server knows, to the main menu. */
	static Phone continueAs(String jad) throws Exception {
		final Phone phone = Phone.start(jad);
		StartTest.waitForStep(phone, 5);
		phone.press(Phone.LEFT_SOFT);
		waitFor("Continue as", new Phone.Condition() {
			public boolean holds() {
				return phone.canvas.entryMode == 6;
			}
		});
		phone.press(Phone.FIRE);
		waitFor("title", new Phone.Condition() {
			public boolean holds() {
				return (phone.canvas.stateFlags & 0x1000) != 0 && phone.canvas.garageStep == 1;
			}
		});
		Thread.sleep(500);
		phone.press(Phone.FIRE);
		return phone;
	}

	static Kart selected(Phone phone) {
		return phone.canvas.activeMenu.bodyParts[phone.canvas.activeMenu.altitude];
	}

	/** Moves with the key until the entry with the label is selected, then confirms it. */
	static void choose(final Phone phone, int key, int label) throws Exception {
		for (int i = 0; i < 12 && selected(phone).dataOffset != label; i++)
			phone.press(key);
		assertEquals(label, selected(phone).dataOffset);
		final Kart entry = selected(phone);
		phone.press(Phone.FIRE);
		if (entry.leaderCar != null)
			waitFor("submenu " + label, new Phone.Condition() {
				public boolean holds() {
					return phone.canvas.activeMenu == entry.leaderCar;
				}
			});
	}

	/** From the main menu: the community entry, then its entry with the label. */
	static void openCommunity(final Phone phone, int community, int label) throws Exception {
		// The title, left without a key, goes on to the menu after 10 s of its own time.
		assertTrue("main menu", Phone.waitUntil(new Phone.Condition() {
			public boolean holds() {
				return phone.canvas.garageStep == 3 && phone.canvas.activeMenu == phone.canvas.homeItem;
			}
		}, 25000));
		Thread.sleep(600);
		choose(phone, Phone.RIGHT, community);
		choose(phone, Phone.DOWN, label);
	}

	static void waitForAnswer(final Phone phone) throws Exception {
		waitFor("answer", new Phone.Condition() {
			public boolean holds() {
				return (phone.canvas.dataReady || phone.canvas.failed) && phone.canvas.pendingRequest == -1;
			}
		});
		assertTrue(phone.canvas.dataReady);
	}

	/** Posts a score as the game does after a won race: request 1 on the MIDlet's thread. */
	static void postScore(final Phone phone, int score) throws Exception {
		phone.canvas.dataReady = false;
		phone.canvas.scoreToSubmit = score;
		phone.canvas.pendingRequest = 1;
		new Thread(phone.midlet).start();
		waitForAnswer(phone);
	}

	/** Whether the phone's screen shows a light pixel in the h rows from y. */
	static boolean lightRows(int y, int h) {
		Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		int[] rgb = new int[screen.getWidth() * h];
		screen.getRGB(rgb, 0, screen.getWidth(), 0, y, screen.getWidth(), h);
		for (int i = 0; i < rgb.length; i++)
			if ((rgb[i] & 0x808080) != 0)
				return true;
		return false;
	}

	@Test
	public void loginSendsTheMultiTapNicknameShowsTheServerTextAndTheNicknameComesBack() throws Exception {
		// 2 2 gives B (a second press of the key cycles its letters), 3 gives D.
		final Phone phone = toNameField("fugitive.jad");
		phone.press(Canvas.KEY_NUM2);
		phone.press(Canvas.KEY_NUM2);
		phone.press(Canvas.KEY_NUM3);
		phone.press(Phone.LEFT_SOFT);
		waitFor("server text", new Phone.Condition() {
			public boolean holds() {
				return phone.canvas.entryMode == 2;
			}
		});
		assertEquals("Welcome BD", phone.canvas.charSource);
		assertTrue(phone.canvas.loggedIn);
		// Confirm opens the menu; request 6 brings the server's nickname into the profile.
		phone.press(Phone.LEFT_SOFT);
		waitFor("nickname", new Phone.Condition() {
			public boolean holds() {
				return phone.canvas.hasNickname && (phone.canvas.stateFlags & 0x1000) != 0;
			}
		});
		assertEquals(phone.canvas.transformText("BD"), phone.canvas.nickname);
		assertEquals('B', phone.canvas.activeUnit.nameChars[0]);
		assertEquals('D', phone.canvas.activeUnit.nameChars[1]);
		phone.stop();
	}

	@Test
	public void anEmptyNicknameIsRefusedWithTheServersMessage() throws Exception {
		final Phone phone = toNameField("fugitive.jad");
		phone.press(Phone.LEFT_SOFT);
		waitFor("refusal", new Phone.Condition() {
			public boolean holds() {
				return phone.canvas.entryMode == 3;
			}
		});
		assertEquals("A nickname is needed to log in", phone.canvas.charSource);
		assertFalse(phone.canvas.loggedIn);
		// Back returns to the field.
		phone.press(Phone.FIRE);
		assertEquals(1, phone.canvas.entryMode);
		phone.stop();
	}

	@Test
	public void aWonRacesScoreIsPostedAndAScoreCachedByAFailedPostGoesFirst() throws Exception {
		Phone phone = loggedIn("fugitive.jad", new int[] { 4, 5 });
		// A failed post left 700 cached, as onScorePosted marks it.
		phone.canvas.activeUnit.cachedHighscore = 700;
		phone.canvas.activeUnit.cachedHighscoreToPost = 1;
		postScore(phone, 300);
		assertEquals(0, phone.canvas.activeUnit.cachedHighscoreToPost);
		assertTrue(phone.canvas.newsText, phone.canvas.newsText.startsWith(phone.canvas.transformText("Score 300 posted")));
		phone.stop();
	}

	@Test
	public void theServersPlayerAndScoresOutlastARestart() throws Exception {
		Phone phone = loggedIn("fugitive.jad", new int[] { 4, 5 });
		postScore(phone, 300);
		phone.stop();
		// The client's fields as a new process has them: empty until open reads its store.
		java.lang.reflect.Field session = unity.CommunityApi.class.getDeclaredField("nickname");
		session.setAccessible(true);
		session.set(null, null);
		java.lang.reflect.Field players = unity.CommunityApi.class.getDeclaredField("players");
		players.setAccessible(true);
		((Hashtable) players.get(null)).clear();
		Phone again = continueAs("fugitive.jad");
		postScore(again, 200);
		openCommunity(again, 251, 286);
		waitForAnswer(again);
		assertEquals(again.canvas.transformText("GJ"), again.canvas.leaderboardNames[0]);
		assertEquals(300L, again.canvas.leaderboardScores[0]);
		again.stop();
	}

	/** An account operator's won chapter race posts its score; back in the menu, its page shows the reply. */
	@Test
	public void aWonRacesPostedScoreOpensThePageWithTheServersReply() throws Exception {
		loggedIn("fugitive.jad", new int[] { 4, 5 }).stop();
		// The first race played, so the main menu's second entry opens chapter select.
		byte[] b = GarageTest.storedProfile();
		b[264] = 1;
		RecordStore rs = RecordStore.openRecordStore("FFF_profile", false);
		rs.setRecord(1, b, 0, b.length);
		rs.closeRecordStore();
		final Phone phone = continueAs(jadFor("SPR"));
		final GameCanvas game = phone.canvas;
		waitFor("main menu", new Phone.Condition() {
			public boolean holds() {
				return game.garageStep == 3 && game.activeMenu == game.homeItem;
			}
		});
		Thread.sleep(500);
		GarageTest.keys(phone, new int[] { Phone.RIGHT, Phone.FIRE, Phone.FIRE });
		RaceTest.startRace(phone);
		GarageTest.keys(phone, new int[] { Canvas.KEY_STAR, Canvas.KEY_POUND, Canvas.KEY_NUM3 });
		assertTrue("the page", RaceTest.confirmUntil(phone, new Phone.Condition() {
			public boolean holds() {
				return game.garageStep == 3 && game.activeMenu.lateralOffset == 25;
			}
		}, 30000));
		assertEquals(game.transformText("Score " + game.activeUnit.cachedHighscore + " posted, your rank is 1"), game.newsText);
		assertTrue(game.dataReady);
		phone.stop();
	}

	@Test
	public void highScoresShowTheBoardWithThePlayersOwnRank() throws Exception {
		Phone phone = loggedIn("fugitive.jad", new int[] { 6, 7 });
		postScore(phone, 987654321);
		openCommunity(phone, 251, 286);
		assertEquals(20, phone.canvas.activeMenu.lateralOffset);
		waitForAnswer(phone);
		assertEquals(1, phone.canvas.leaderboardTotal);
		assertEquals(phone.canvas.transformText("MP"), phone.canvas.leaderboardNames[0]);
		assertEquals(987654321L, phone.canvas.leaderboardScores[0]);
		assertEquals(1, phone.canvas.leaderboardRanks[0]);
		phone.stop();
	}

	@Test
	public void aRatingIsSubmittedAndItsTextShown() throws Exception {
		Phone phone = loggedIn("fugitive.jad", new int[] { 8 });
		openCommunity(phone, 251, 252);
		choose(phone, Phone.DOWN, 255);
		assertEquals(22, phone.canvas.activeMenu.lateralOffset);
		waitForAnswer(phone);
		assertEquals(phone.canvas.strings[255], phone.canvas.resultText);
		phone.stop();
	}

	@Test
	public void recommendedGamesShowTheServersList() throws Exception {
		Phone phone = toNameField(jadFor("CNG"));
		// Left without logging in: the list needs no login.
		phone.press(Phone.RIGHT_SOFT);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		openCommunity(phone, 285, 289);
		assertEquals(24, phone.canvas.activeMenu.lateralOffset);
		waitForAnswer(phone);
		assertEquals(phone.canvas.transformText("Pocket Chess,Block Drop,Harbour Solitaire,Sky Dodger,Mini Golf Tour"),
				phone.canvas.serverMessage);
		phone.stop();
	}

	@Test
	public void myStatsShowThePlayersStats() throws Exception {
		Phone phone = loggedIn("fugitive.jad", new int[] { 9, 3 });
		postScore(phone, 40);
		postScore(phone, 60);
		openCommunity(phone, 251, 287);
		assertEquals(23, phone.canvas.activeMenu.lateralOffset);
		waitForAnswer(phone);
		assertTrue(phone.canvas.detailsLoaded);
		assertEquals("50", phone.canvas.averageScore);
		assertEquals("60", phone.canvas.highScore);
		// The average score (at y 80, on the black 3D background) is drawn in a colour that shows.
		waitFor("average score on the screen", new Phone.Condition() {
			public boolean holds() {
				return lightRows(78, 16);
			}
		});
		phone.stop();
	}
}
