package com.ixtatec.fugitive;

import java.io.File;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs FF43D in MicroEmulator's headless host, as a phone would, and presses its keys. The record
 * stores live under target/home (the surefire user.home), so they outlast one start.
 */
final class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	interface Condition {
		boolean holds();
	}

	final FF43D midlet;
	final GameCanvas canvas;

	private Phone(FF43D midlet, GameCanvas canvas) {
		this.midlet = midlet;
		this.canvas = canvas;
	}

	/** Forgets every record store, as on a phone that never ran the game. */
	static void wipeRecords() throws Exception {
		if (running != null)
			running.stop();
		delete(new File(System.getProperty("user.home"), ".microemulator"));
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (int i = 0; i < children.length; i++)
				delete(children[i]);
		file.delete();
	}

	static Phone start() throws Exception {
		return start("fugitive.jad");
	}

	/** Starts the MIDlet with a JAD's properties and waits until its canvas is showing. */
	static Phone start(String jad) throws Exception {
		if (running != null)
			running.stop();
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "--propertiesjad", jad,
				FF43D.class.getName() });
		final FF43D midlet = (FF43D) MIDletBridge.getCurrentMIDlet();
		final Object[] current = new Object[1];
		waitUntil(new Condition() {
			public boolean holds() {
				current[0] = Display.getDisplay(midlet).getCurrent();
				return current[0] instanceof GameCanvas;
			}
		}, 10000);
		running = new Phone(midlet, (GameCanvas) current[0]);
		return running;
	}

	static boolean waitUntil(Condition condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(20);
		}
		return true;
	}

	/** One key press and release through the host's event thread, given time for the game to see it. */
	void press(int keyCode) throws InterruptedException {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
		Thread.sleep(80);
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
		Thread.sleep(80);
	}

	/** Ends the MIDlet as the phone does when the user quits. */
	/** The MIDlet started last and not stopped yet. */
	private static Phone running;

	void stop() throws Exception {
		running = null;
		final Thread gameThread = canvas.gameThread;
		if (MIDletBridge.getMIDletContext(midlet) == null)
			return; // already ended by the host
		// The host ends a MIDlet from its event thread, where the game's repaints are served.
		final boolean[] done = new boolean[1];
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				try {
					MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				done[0] = true;
			}
		});
		waitUntil(new Condition() {
			public boolean holds() {
				return done[0];
			}
		}, 10000);
		// The game's loop ends after its current pass; the next start waits for it.
		if (gameThread != null)
			gameThread.join(10000);
	}
}
