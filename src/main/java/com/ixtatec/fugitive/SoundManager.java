package com.ixtatec.fugitive;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

final class SoundManager implements PlayerListener {

	// Maximum number of players opened at a time
	PlayerSlot players[] = new PlayerSlot[3];
	int lastSlotId = 0;
	int lastStartTime = 0;
	GameCanvas engine;
	
	SoundManager(GameCanvas engine) {
		this.engine = engine;
	}
	
	final void stopAll() {
		// -1 matches no slot, so the next play is never blocked by the 1000 restart window.
		lastStartTime = -1;
		lastSlotId = -1;
		for (int i = 0; i < 3; ++i) {
			if (players[i] != null) {
				try {
					players[i].player.stop();
					players[i].player.removePlayerListener(this);
					players[i].player.deallocate();
					players[i].player.close();

					players[i].player = null;
					players[i].slotId = 0;
					players[i] = null;
				} catch (Exception e) {
					e.printStackTrace();
					GameCanvas.assertWithMessage( 0, "c:\\mobiledevelopment\\ff_fugitive_low\\ndplatform\\ndjava\\soundplayernokias60.h", 61, e.toString() );
				} catch (Error e) {
					GameCanvas.assertWithMessage( 0, "c:\\mobiledevelopment\\ff_fugitive_low\\ndplatform\\ndjava\\soundplayernokias60.h", 61, e.toString() );
				}
			}
		}
	}

	// Closes and frees the one slot holding slotId, as stopAll does for every slot.
	final void release(int slotId) {
		for (int i = 0; i < 3; ++i) {
			if (players[i] != null && players[i].slotId == slotId) {
				try {
					players[i].player.stop();
					players[i].player.removePlayerListener(this);
					players[i].player.deallocate();
					players[i].player.close();
					players[i] = null;
				} catch (Exception e) {
				} catch (Error e) {
				}
				return;
			}
		}
	}

	private void addPlayer(int slotId, Player player) {
		for (int i = 0; i < 3; ++i) {
			if (players[i] == null) {
				players[i] = new PlayerSlot(slotId, player);
				return;
			}
		}
		// With every slot taken, the first slot's player is closed to make room.
		release(players[0].slotId);
		players[0] = new PlayerSlot(slotId, player);
	}

	Player findPlayer(int slotId) {
		Player result = null;
		for (int i = 0; i < 3; ++i) {
			if (players[i] != null && players[i].slotId == slotId) {
				result = players[i].player;
				break;
			}
		}
		return result;
	}

	final Player createPlayer(int slotId) {
		Player player = findPlayer(slotId);
		// Volume 0 means muted, so no player is made either.
		if (player != null || engine.soundLevel == 0)
			return player;

		try {
			engine.loadData(slotId);
			// Each sound uses two table words: the first holds the byte offset, and the second
			// holds the size in its high half and an index in its low half; the word at that index
			// gives, in its high half, which dataBlocks array to read.
			short tableIndex = (short) (engine.packedData[slotId + 1] & 65535);
			short midiIndex = (short) ((engine.packedData[tableIndex] & -65536) >> 16);
			int offset = engine.packedData[slotId];
			short size = (short) ((engine.packedData[slotId + 1] & -65536) >> 16);
			byte data[] = new byte[size];
			for (int i = 0; i < size; ++i)
				data[i] = engine.dataBlocks[midiIndex][offset + i];
			
			ByteArrayInputStream in = new ByteArrayInputStream(data);
			player = Manager.createPlayer(in, "audio/midi");
			player.addPlayerListener(this);
			player.realize();
			// Realized and prefetched here so the first start does not wait on loading.
			player.prefetch();
			addPlayer(slotId, player);

			setPlayerVolume(slotId, engine.soundLevel);
			in.close();
			engine.releaseData(slotId);
		} catch (MediaException me) {
			// A media failure closes the player, releases the block and returns null with nothing
			// cached; after an Error or other exception the player is returned only once cached.
			if (player != null)
				player.close();
			engine.releaseData(slotId);
			return null;
		} catch (Error error) {
		} catch (Exception exception) {
		}
		return findPlayer(slotId);
	}

	final void play(int slotId, boolean forceStart) {
		// Volume 0 means muted, so nothing is created or started.
		if (engine.soundLevel == 0) {
			return;
		}

		if (!forceStart) {
			int diffStart = engine.stateTime - lastStartTime;
			// Replaying the same slot within 1000 time units is skipped unless forceStart is set.
			if (slotId == lastSlotId && diffStart < 1000)
				return;
		}

		lastSlotId = slotId;
		lastStartTime = engine.stateTime;

		Player player = findPlayer(slotId);
		if (player == null) {
			player = createPlayer(slotId);
			if (player == null)
				return;
		}
		try {
			// Stop every other playing media
			for (int i = 0; i < 3; ++i)
				if (players[i] != null)
					stopPlayer(players[i].player);

			player.setLoopCount(1);
			player.start();
		} catch (Exception e) {
		} catch (Error e) {
		}
	}

	final void loop(int slotId) {
		if (engine.soundLevel == 0) {
			return;
		}

		Player player = findPlayer(slotId);
		if (player == null) {
			player = createPlayer(slotId);
			if (player == null)
				return;
		}
		try {
			// Stop every other playing media
			for (int i = 0; i < 3; ++i)
				if (players[i] != null)
					stopPlayer(players[i].player);

			player.setLoopCount(-1);
			player.start();
		} catch (Exception e) {
		} catch (Error e) {
		}
	}

	final void stop(int slotId) {
		// -1 stops every player instead of looking up a slot.
		if (slotId == -1) {
			stopAllPlayers();
			return;
		}
		Player player = findPlayer(slotId);
		if (player == null)
			return;
		stopPlayer(player);
	}

	/**
	 * Stop the given player (if it is playing)
	 * 
	 * @param player
	 */
	private static void stopPlayer(Player player) {
		try {
			if (player.getState() == Player.STARTED)
				player.stop();
		} catch (MediaException e) {
		}
	}

	final void stopAllPlayers() {
		try {
			for (int i = 0; i < 3; ++i) {
				if (players[i] != null)
					stopPlayer(players[i].player);
			}
		} catch (Exception e) {
		} catch (Error e) {
		}
	}

	void setPlayerVolume(int slotId, int volume) {
		// Volume runs 0..5 and is scaled to the 0..100 VolumeControl range, e.g. 3 gives 60.
		volume = volume * 100 / 5;

		Player player = findPlayer(slotId);
		if (player == null)
			return;
		VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
		volumeControl.setLevel(volume);
	}

	final void applyVolume() {
		int volume = engine.soundLevel * 100 / 5;
		for (int i = 0; i < 3; i++) {
			if (players[i] != null) {
				VolumeControl volumeControl = (VolumeControl) players[i].player.getControl("VolumeControl");
				volumeControl.setLevel(volume);
			}
		}
	}
	
	public final void playerUpdate(Player player, String event, Object eventData)
	{
	}

}
