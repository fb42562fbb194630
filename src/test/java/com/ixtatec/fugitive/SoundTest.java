package com.ixtatec.fugitive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** The menu's music through SoundManager's three player slots, at the volume of the sound prompt. */
public class SoundTest {

	@Test
	public void withSoundOnTheMenuStartsTheLoopedMusicFromItsBlock() throws Exception {
		final Phone phone = StartTest.startToMainMenu();
		Player music = phone.canvas.soundManager.findPlayer(642);
		assertNotNull("music player in a slot", music);
		// MicroEmulator's MIDI player, made from the block's bytes as "audio/midi", looped and started.
		assertEquals("audio/midi", music.getContentType());
		assertEquals(Player.STARTED, music.getState());
		// Where the machine has a sound device the player holds the block parsed as a MIDI
		// sequence; without one its synthesizer does not open, it stays silent and the game goes on.
		java.lang.reflect.Field sequence = music.getClass().getDeclaredField("sequence");
		sequence.setAccessible(true);
		if (sequence.get(music) != null)
			assertTrue(((javax.sound.midi.Sequence) sequence.get(music)).getTickLength() > 0);
		phone.stop();
	}

	@Test
	public void withSoundOffTheMenuMakesNoPlayer() throws Exception {
		Phone.wipeRecords();
		final Phone phone = Phone.start();
		StartTest.playIntroToTitle(phone, false, Phone.RIGHT_SOFT);
		Thread.sleep(300);
		assertEquals(0, phone.canvas.soundLevel);
		for (int i = 0; i < 3; i++)
			assertNull(phone.canvas.soundManager.players[i]);
		phone.stop();
	}
}
