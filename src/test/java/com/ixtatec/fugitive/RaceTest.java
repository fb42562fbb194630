package com.ixtatec.fugitive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** A chapter race: script, cutscene, the race driven with keys, results, the progress kept; the first race; the pause menu. */
public class RaceTest {

	static void waitForState(final Phone phone, final int state, long millis) throws Exception {
		assertTrue("race state " + state, Phone.waitUntil(new Phone.Condition() {
			public boolean holds() {
				return (phone.canvas.stateFlags & 0x2000) != 0 && phone.canvas.state == state;
			}
		}, millis));
	}

	static void confirmUntil(final Phone phone, final int state) throws Exception {
		for (int i = 0; i < 25 && phone.canvas.state != state; i++) {
			Thread.sleep(500);
			if (phone.canvas.state != state)
				phone.press(Phone.FIRE);
		}
		waitForState(phone, state, 5000);
	}

	/**
	 * Presses Confirm every half second until done holds, or millis pass. done is asked again
	 * just before each press, which could otherwise pass the page waited for.
	 */
	static boolean confirmUntil(final Phone phone, final Phone.Condition done, long millis) throws InterruptedException {
		return Phone.waitUntil(new Phone.Condition() {
			public boolean holds() {
				if (done.holds())
					return true;
				try {
					Thread.sleep(500);
					if (done.holds())
						return true;
					phone.press(Phone.FIRE);
				} catch (InterruptedException e) {
				}
				return false;
			}
		}, millis);
	}

	static void hold(Phone phone, int keyCode, long millis) throws Exception {
		MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().keyPressed(keyCode);
		Thread.sleep(millis);
		MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().keyReleased(keyCode);
	}

	/** Lets go of the key held (0: none) and holds wanted instead (0: none); returns wanted. */
	static int switchKey(Phone phone, int held, int wanted) {
		if (wanted != held) {
			if (held != 0)
				MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().keyReleased(held);
			if (wanted != 0)
				MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().keyPressed(wanted);
		}
		return wanted;
	}

	/** Heading change in the game's 24-bit turn, folded into -half..+half a turn. */
	static int turn(int from, int to) {
		return ((to - from) << 8) >> 8;
	}

	/** From the menu entry just chosen: the chapter's page, its start cutscene skipped, then the race after the countdown. */
	static void startRace(final Phone phone) throws Exception {
		waitForState(phone, 8, 20000);
		// The chapter's page, then its start cutscene: each takes Confirm once shown for 400 ms.
		confirmUntil(phone, 7);
		confirmUntil(phone, 1);
		// A tip (state 9) stops the race until it is confirmed.
		boolean counted = (Phone.waitUntil(new Phone.Condition() {
			public boolean holds() {
				if (phone.canvas.state == 9 && phone.canvas.stateTime >= 400)
					try {
						phone.press(Phone.FIRE);
					} catch (InterruptedException e) {
					}
				return phone.canvas.state == 1 && phone.canvas.elapsed > 5500;
			}
		}, 15000));
		assertTrue("countdown over: state " + phone.canvas.state + " elapsed " + phone.canvas.elapsed + " flags " + phone.canvas.stateFlags, counted);
	}

	/** Chapter 0's race (chapter select's race entry, a profile with 1000), started after its countdown. */
	static Phone startChapterRace() throws Exception {
		final Phone phone = GarageTest.startWithProfile(0, 1000);
		GarageTest.keys(phone, new int[] { Phone.RIGHT, Phone.FIRE, Phone.FIRE });
		startRace(phone);
		return phone;
	}

	/**
	 * Chapter 0's race against two cars from chapter select: the kart answers the steering keys, is
	 * driven round its laps to the results, and the progress, prize and score of a win are read
	 * back from the profile on the next start.
	 */
	@Test
	public void aChapterRaceIsDrivenToItsResultsAndAWinIsKept() throws Exception {
		final Phone phone = GarageTest.startWithProfile(0, 1000);
		final GameCanvas game = phone.canvas;
		GarageTest.keys(phone, new int[] { Phone.RIGHT, Phone.FIRE });
		assertEquals(64, game.activeMenu.bodyParts[game.activeMenu.altitude].lateralOffset);
		phone.press(Phone.FIRE);
		startRace(phone);
		Kart kart = game.units[0];
		int x = kart.posX, y = kart.posY, heading = kart.heading2;
		hold(phone, Phone.RIGHT, 800);
		int right = turn(heading, kart.heading2);
		heading = kart.heading2;
		hold(phone, Phone.LEFT, 800);
		int left = turn(heading, kart.heading2);
		assertTrue("the kart drives", Math.abs(kart.posX - x) + Math.abs(kart.posY - y) > 500);
		assertTrue("RIGHT and LEFT turn opposite ways: " + right + " " + left, right != 0 && left != 0 && (right > 0) != (left > 0));

		// The race ends after its laps. The kart is steered round the track, toward the waypoint
		// after the one it has passed, with the key that turned it that way above.
		int key = 0;
		long end = System.currentTimeMillis() + 90000;
		while (!(game.state >= 4 && game.state <= 6) && System.currentTimeMillis() < end) {
			int next = (kart.waypoint + 2) % kart.checkpointCount;
			int dx = (kart.indices[next * 5] << 4) - kart.posX, dy = (kart.indices[next * 5 + 1] << 4) - kart.posY;
			double h = (kart.heading2 >> 8) * Math.PI / 32768;
			int wanted = (-dx * Math.cos(h) + dy * Math.sin(h) > 0) == (right > 0) ? Phone.RIGHT : Phone.LEFT;
			key = switchKey(phone, key, wanted);
			Thread.sleep(30);
		}
		boolean over = game.state >= 4 && game.state <= 6;
		switchKey(phone, key, 0);
		assertTrue("race over: state " + game.state + " laps " + kart.lapsDone + " waypoint " + kart.waypoint + " speed " + kart.lateralSpeed + " elapsed " + game.elapsed, over);
		assertTrue(game.player.finished);
		// The results are recorded just after the state changes.
		Thread.sleep(500);
		// player.dead marks the first place: the race is won.
		final boolean won = game.player.dead;
		assertEquals(won, game.racePlace == 1);
		// Confirm goes through the results and the script's closing page, then back to the menu.
		assertTrue("menu", confirmUntil(phone, new Phone.Condition() {
			public boolean holds() {
				return (game.stateFlags & 0x1000) != 0;
			}
		}, 20000));
		phone.stop();

		final Phone again = Phone.start();
		assertTrue("profile read", Phone.waitUntil(new Phone.Condition() {
			public boolean holds() {
				return again.canvas.activeUnit != null && again.canvas.introStep >= 2;
			}
		}, 20000));
		// A win raises the chapter's tier, pays config.delayMs (200 here) and adds the time bonus.
		assertEquals(won ? 1 : 0, again.canvas.activeUnit.buttonState[0]);
		assertEquals(won ? 1200 : 1000, again.canvas.activeUnit.downforceFactor);
		assertEquals(won, again.canvas.activeUnit.cachedHighscore > 0);
		again.stop();
	}

	/** Waypoints by which units[i] leads units[0], whole laps counted. */
	static int lead(GameCanvas game, int i) {
		Kart a = game.units[i], b = game.units[0];
		return (a.lapsDone - b.lapsDone) * a.checkpointCount + a.waypoint - b.waypoint;
	}

	/**
	 * Chapter 0's race with the kart held back (DOWN reverses it over the line): once both cars
	 * are a lap ahead of it, it stays 3rd while the first of them drives another lap.
	 */
	@Test
	public void carsALapAheadArePlacedAhead() throws Exception {
		final Phone phone = startChapterRace();
		final GameCanvas game = phone.canvas;
		MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().keyPressed(Phone.DOWN);
		final int lap = game.units[0].checkpointCount;
		assertTrue("lapped", Phone.waitUntil(new Phone.Condition() {
			public boolean holds() {
				return lead(game, 1) >= lap && lead(game, 2) >= lap;
			}
		}, 60000));
		int end = lead(game, 1) + lap;
		while (lead(game, 1) < end && game.state == 1) {
			assertEquals("place, leads " + lead(game, 1) + " " + lead(game, 2), 3, game.racePlace);
			Thread.sleep(100);
		}
		assertEquals(1, game.state);
		phone.stop();
	}

	/**
	 * Chapter 0's race: DOWN held once past the second checkpoint brakes, then reverses the kart
	 * past the first and over the line, each checkpoint counted in turn (the line takes a lap off);
	 * then **0 turns the kart round by half a turn.
	 */
	@Test
	public void reversingCountsEachCheckpointBackOverTheLineAndStarStarZeroTurnsTheKartRound() throws Exception {
		final Phone phone = startChapterRace();
		final GameCanvas game = phone.canvas;
		final Kart kart = game.units[0];
		assertTrue("second checkpoint", Phone.waitUntil(new Phone.Condition() {
			public boolean holds() {
				return kart.waypoint >= 2;
			}
		}, 20000));
		MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().keyPressed(Phone.DOWN);
		String waypoints = "";
		int last = -1;
		long end = System.currentTimeMillis() + 30000;
		while (kart.waypoint != kart.checkpointCount - 1 && System.currentTimeMillis() < end) {
			if (kart.waypoint != last)
				waypoints += " " + (last = kart.waypoint);
			Thread.sleep(5);
		}
		assertTrue("checkpoints reversed past:" + waypoints, waypoints.endsWith(" 2 1 0"));
		assertEquals(-1, kart.lapsDone);
		MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().keyReleased(Phone.DOWN);
		GarageTest.keys(phone, new int[] { Canvas.KEY_STAR, Canvas.KEY_STAR });
		int heading = kart.heading2;
		phone.press(Canvas.KEY_NUM0);
		int turned = turn(heading, kart.heading2);
		assertTrue("turned " + turned, Math.abs(turned) > 7000000);
		phone.stop();
	}

	/** A new profile's first race (Chapters): its pages, then its start. */
	static Phone startFirstRace() throws Exception {
		final Phone phone = StartTest.startToMainMenu();
		GarageTest.keys(phone, new int[] { Phone.RIGHT, Phone.FIRE });
		waitForState(phone, 8, 20000);
		confirmUntil(phone, 1);
		return phone;
	}

	/** The first race's closing page (107, at 58 in its script). */
	static Phone.Condition closingPage(final GameCanvas game) {
		return new Phone.Condition() {
			public boolean holds() {
				return game.state == 8 && game.dialogText == 107;
			}
		};
	}

	/** Confirm until the script's closing page, then until the menu. */
	static void closingPageThenMenu(final Phone phone) throws Exception {
		final GameCanvas game = phone.canvas;
		assertTrue("the closing page", confirmUntil(phone, closingPage(game), 60000));
		assertTrue("menu", confirmUntil(phone, new Phone.Condition() {
			public boolean holds() {
				return (game.stateFlags & 0x1000) != 0;
			}
		}, 10000));
		assertTrue("the tutorial is done", game.activeUnit.braking);
	}

	/**
	 * The key that steers the kart on the highway: away from a car in its path ahead, else back
	 * along its route when it faces more than about 27 degrees off it (after a knock); 0 when it
	 * needs neither. RIGHT turns heading2 down (as aChapterRaceIsDrivenToItsResultsAndAWinIsKept
	 * measures).
	 */
	static int steeringKey(GameCanvas game, Kart kart) {
		double h = (kart.heading2 >> 8) * Math.PI / 32768, sin = Math.sin(h), cos = Math.cos(h);
		for (int i = 0; i < game.enemies.length; i++) {
			Kart car = game.enemies[i];
			int dx = car.posX - kart.posX, dy = car.posY - kart.posY;
			double ahead = -(dx * sin + dy * cos), side = -dx * cos + dy * sin;
			if (!car.paused && ahead > 0 && ahead < 8000 && Math.abs(side) < 800)
				return side > 0 ? Phone.RIGHT : Phone.LEFT;
		}
		int g = Math.min(kart.waypoint, kart.checkpointCount - 2) * 5;
		int dx = kart.indices[g + 5] - kart.indices[g], dy = kart.indices[g + 6] - kart.indices[g + 1];
		double ahead = -(dx * sin + dy * cos), side = -dx * cos + dy * sin;
		if (ahead > 2 * Math.abs(side))
			return 0;
		return side > 0 ? Phone.LEFT : Phone.RIGHT;
	}

	/**
	 * Drives the first race until done holds, by the game's time and not the clock's: while the
	 * race runs, Confirm is held as long as boosts are left, so that each starts the moment the
	 * game gives it (the first at GO), and the kart is steered round the traffic in its path and
	 * back along its route when knocked off it; a page or tip that stops the race takes Confirm
	 * once it takes keys, and not before the game's loop has ended the pass that changed its
	 * state (the state is set before the page and its time).
	 */
	static boolean driveFirstRace(final Phone phone, final Phone.Condition done) throws Exception {
		final GameCanvas game = phone.canvas;
		final int[] held = { 0, 0 };
		final int[] seen = { 0, 0 }; // the state last seen, and the loop's pass then
		boolean reached = Phone.waitUntil(new Phone.Condition() {
			public boolean holds() {
				boolean racing = game.state == 1;
				if (game.state != seen[0]) {
					seen[0] = game.state;
					seen[1] = game.frameCounter;
				}
				// The race's start and its tips clear the keys held: Confirm is pressed again.
				if (racing && (game.inputBits & 256) == 0)
					held[0] = 0;
				held[0] = switchKey(phone, held[0], racing && game.units[0].lastGear > 0 ? Phone.FIRE : 0);
				held[1] = switchKey(phone, held[1], racing ? steeringKey(game, game.units[0]) : 0);
				if (done.holds())
					return true;
				if (!racing && game.stateTime >= 400 && game.frameCounter > seen[1])
					try {
						phone.press(Phone.FIRE);
					} catch (InterruptedException e) {
					}
				return false;
			}
		}, 120000);
		switchKey(phone, held[0], 0);
		switchKey(phone, held[1], 0);
		return reached;
	}

	/**
	 * A new profile's first race (Chapters): its pages, then the race against one car on the
	 * highway. The kart, on its own throttle and its three boosts, reaches the line (waypoint 175)
	 * first and wins; the guide's pages follow, the race goes on to the end of its lengths and the
	 * closing page ends it.
	 */
	@Test
	public void theFirstRaceIsWonByReachingItsLineFirst() throws Exception {
		final Phone phone = startFirstRace();
		final GameCanvas game = phone.canvas;
		// The line ends the race.
		assertTrue("the line", driveFirstRace(phone, new Phone.Condition() {
			public boolean holds() {
				return game.tutorialLineCrossed;
			}
		}));
		assertTrue("raced " + game.elapsed, game.elapsed > 10000);
		assertTrue(game.units[0].waypoint >= 175 && game.units[1].waypoint < 175);
		assertEquals(0, game.lastSide);
		assertTrue("won", !game.player.finished);
		assertTrue("the closing page", driveFirstRace(phone, closingPage(game)));
		closingPageThenMenu(phone);
		phone.stop();
	}

	/** The win cheat (*#3) in the first race ends it as won, on the same closing page. */
	@Test
	public void theWinCheatEndsTheFirstRace() throws Exception {
		final Phone phone = startFirstRace();
		GarageTest.keys(phone, new int[] { Canvas.KEY_STAR, Canvas.KEY_POUND, Canvas.KEY_NUM3 });
		waitForState(phone, 8, 5000);
		assertTrue("won", phone.canvas.player.dead);
		closingPageThenMenu(phone);
		phone.stop();
	}

	/**
	 * The first race lost at its line (DOWN held while the rival gets there first): Retry starts
	 * it again as it first ran, its countdown from the start, its line not crossed yet and its
	 * rival placed and driving.
	 */
	@Test
	public void retryAfterLosingTheFirstRaceStartsItAsItFirstRan() throws Exception {
		final Phone phone = startFirstRace();
		final GameCanvas game = phone.canvas;
		MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().keyPressed(Phone.DOWN);
		assertTrue("the rival at the line first", Phone.waitUntil(new Phone.Condition() {
			public boolean holds() {
				return game.lastSide == 1;
			}
		}, 60000));
		MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().keyReleased(Phone.DOWN);
		// The lost page takes keys as it opens (changeState(8) keeps the race's stateTime): no
		// Confirm is pressed while the race runs on to the kart's line.
		boolean lost = driveFirstRace(phone, new Phone.Condition() {
			public boolean holds() {
				return game.state == 8 && game.dialogType == 1 && game.scriptKind == 3;
			}
		});
		assertTrue("the lost page: state " + game.state + " waypoint " + game.units[0].waypoint, lost);
		Thread.sleep(500);
		phone.press(Phone.RIGHT_SOFT);
		confirmUntil(phone, 1);
		assertTrue("the countdown from the start: " + game.elapsed, game.elapsed < 4000);
		assertTrue(!game.tutorialLineCrossed && game.units[0].lapsDone == 0);
		int rivalWaypoint = game.units[1].waypoint;
		Thread.sleep(8000);
		assertTrue("the rival drives", game.units[1].waypoint > rivalWaypoint);
		phone.stop();
	}

	/** A challenge race's Retry on its results page loads the race again, which runs to its end. */
	@Test
	public void retryOnAChallengesResultsPageRunsTheRaceAgain() throws Exception {
		final Phone phone = GarageTest.startWithProfile(1, 5000);
		final GameCanvas game = phone.canvas;
		// Challenges, best time, tier 0.
		GarageTest.keys(phone, new int[] { Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.FIRE });
		for (int run = 0; run < 2; run++) {
			if (run > 0)
				phone.press(Phone.RIGHT_SOFT);
			GarageTest.waitForRace(phone, 1);
			assertTrue("after GO", Phone.waitUntil(new Phone.Condition() {
				public boolean holds() {
					return game.elapsed > 5500;
				}
			}, 10000));
			GarageTest.keys(phone, new int[] { Canvas.KEY_STAR, Canvas.KEY_POUND, Canvas.KEY_NUM3 });
			waitForState(phone, 4, 5000);
			Thread.sleep(500);
			phone.press(Phone.FIRE);
			assertEquals(1, game.resultPage);
			Thread.sleep(500);
		}
		phone.stop();
	}

	/**
	 * The final chapter's race, a chase down the highway, goes on with the rival driving off; won
	 * through the game's own cheat (*#3), it ends the story: its closing page runs the ending, whose
	 * credits scroll up to their last line before the menu returns.
	 */
	@Test
	public void winningTheFinalChapterRollsTheCredits() throws Exception {
		final Phone phone = GarageTest.startWithProfile(3, 20000);
		final GameCanvas game = phone.canvas;
		// Chapter select opens on the chapter reached; UP wraps to its race.
		GarageTest.keys(phone, new int[] { Phone.RIGHT, Phone.FIRE, Phone.UP });
		assertEquals(3, game.selectedChapter);
		phone.press(Phone.FIRE);
		startRace(phone);
		int rivalWaypoint = game.units[1].waypoint;
		Thread.sleep(6000);
		assertEquals("the chase goes on", 1, game.state);
		assertEquals(0, game.units[0].lapsDone);
		assertTrue("the rival drives off", game.units[1].waypoint > rivalWaypoint);
		GarageTest.keys(phone, new int[] { Canvas.KEY_STAR, Canvas.KEY_POUND, Canvas.KEY_NUM3 });
		waitForState(phone, 4, 5000);
		Thread.sleep(500);
		assertTrue("won", game.player.dead);
		assertTrue("the ending", confirmUntil(phone, new Phone.Condition() {
			public boolean holds() {
				return game.stateFlags == 4098;
			}
		}, 15000));
		assertTrue("the credits scroll to their end, then the menu", Phone.waitUntil(new Phone.Condition() {
			public boolean holds() {
				return game.stateFlags != 4098 && (game.stateFlags & 0x1000) != 0;
			}
		}, 40000));
		assertEquals(game.lineCount, game.scrollOffset);
		phone.stop();
	}

	/**
	 * The final chase is won by ramming: the kart is steered at the rival, on the kart's own lap of
	 * the highway, until the hits fill the rival's damage meter (89600) before the chase's 180 s
	 * are up. The rival is busted, the race won, and the closing page runs the ending.
	 */
	@Test
	public void rammingTheRivalWinsTheFinalChase() throws Exception {
		final Phone phone = GarageTest.startWithProfile(3, 20000);
		final GameCanvas game = phone.canvas;
		GarageTest.keys(phone, new int[] { Phone.RIGHT, Phone.FIRE, Phone.UP, Phone.FIRE });
		startRace(phone);
		Kart kart = game.units[0], rival = game.units[1];
		int key = 0;
		long end = System.currentTimeMillis() + 240000;
		while (game.state == 1 && System.currentTimeMillis() < end) {
			// The highway runs toward -x and a lap of it is highwayLapSpan long. A rival just ahead is
			// aimed at 8000 ahead on its line, so that the kart steers little and keeps its speed.
			int dx = rival.posX - (rival.lapsDone - kart.lapsDone) * game.highwayLapSpan - kart.posX, dy = rival.posY - kart.posY;
			if (dx < 0 && dx > -8000)
				dx = -8000;
			double h = (kart.heading2 >> 8) * Math.PI / 32768;
			double side = -dx * Math.cos(h) + dy * Math.sin(h), ahead = -dx * Math.sin(h) - dy * Math.cos(h);
			// RIGHT lowers heading2.
			int wanted = Math.abs(Math.atan2(side, ahead)) < 0.15 ? 0 : side > 0 ? Phone.LEFT : Phone.RIGHT;
			key = switchKey(phone, key, wanted);
			Thread.sleep(30);
		}
		switchKey(phone, key, 0);
		assertEquals("busted: damage " + rival.damageMeter + " elapsed " + game.elapsed, 4, rival.aiState);
		assertEquals(1, game.racePlace);
		waitForState(phone, 4, 5000);
		Thread.sleep(500);
		assertTrue("won", game.player.dead);
		assertTrue("the ending", confirmUntil(phone, new Phone.Condition() {
			public boolean holds() {
				return game.stateFlags == 4098;
			}
		}, 15000));
		phone.stop();
	}

	/**
	 * Chapter 0's race, lost through the game's own cheat (**4, third place): the script's "You
	 * lost" page takes Retry, which starts the race again with the lap timer from GO, not from
	 * the lost race's time.
	 */
	@Test
	public void retryOnALostRaceStartsItAgainWithItsOwnLapTime() throws Exception {
		final Phone phone = startChapterRace();
		final GameCanvas game = phone.canvas;
		GarageTest.keys(phone, new int[] { Canvas.KEY_STAR, Canvas.KEY_STAR, Canvas.KEY_NUM4 });
		assertTrue("the lost page", confirmUntil(phone, new Phone.Condition() {
			public boolean holds() {
				return game.state == 8 && game.dialogType == 1;
			}
		}, 10000));
		Thread.sleep(500);
		phone.press(Phone.RIGHT_SOFT);
		assertTrue("loaded again, not through the menu", Phone.waitUntil(new Phone.Condition() {
			public boolean holds() {
				return !game.player.finished;
			}
		}, 5000));
		startRace(phone);
		int lapTime = game.lapTimer;
		// The lap timer runs from GO (elapsed 5000), give or take one game step.
		assertTrue("lap time " + lapTime + " elapsed " + game.elapsed, lapTime <= game.elapsed - 5000 + 100);
		phone.stop();
	}

	@Test
	public void pauseStopsTheRaceAndResumeGoesOn() throws Exception {
		final Phone phone = StartTest.startToMainMenu();
		final GameCanvas game = phone.canvas;
		// Story, the main menu's first entry.
		Thread.sleep(500);
		phone.press(Phone.FIRE);
		startRace(phone);
		phone.press(Phone.LEFT_SOFT);
		waitForState(phone, 3, 5000);
		int elapsed = game.elapsed;
		Thread.sleep(600);
		assertEquals("the race clock stands still", elapsed, game.elapsed);
		// Controls, the fourth row: its text page is drawn with the soft-key bar below it.
		GarageTest.keys(phone, new int[] { Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE });
		assertEquals(1, game.hintMode);
		Image screen = Image.createImage(game.width, game.height);
		game.paint(screen.getGraphics());
		int[] bar = new int[1];
		screen.getRGB(bar, 0, 1, 10, game.height - 5, 1, 1);
		assertEquals("the bar's grey", 0x555555, bar[0] & 0xFFFFFF);
		phone.press(Phone.RIGHT_SOFT);
		// Back closes the pause menu; run() then resumes the race.
		phone.press(Phone.RIGHT_SOFT);
		waitForState(phone, 1, 5000);
		assertTrue("the race clock runs again", Phone.waitUntil(new Phone.Condition() {
			public boolean holds() {
				return game.elapsed > 5500 + 500;
			}
		}, 5000));
		phone.stop();
	}
}
