/*
 * Pairs a media player with the sound slot id it was created for.
 */
package com.ixtatec.fugitive;

import javax.microedition.media.Player;

final class PlayerSlot {
	
	Player player;
	int slotId;
	
	PlayerSlot(int slotId, Player player) {
		this.player = player;
		this.slotId = slotId;
	}
}
