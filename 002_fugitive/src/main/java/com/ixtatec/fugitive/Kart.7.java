/*
 * Kart bundles several jobs around one shared world object. It unpacks a packed short array into
 * position values and child Karts. It runs sound playback through up to three Player slots in
 * carsOrdered, each matched by its baseAngle id. It keeps a fixed 271-byte player profile in the
 * "FFF_profile" RecordStore. It also loads car meshes and textures and draws word-wrapped text.
 * loadProfile must run before the profile fields are trusted, since it first lets saveProfile
 * create a default record and then reads that record back.
 */
package com.ixtatec.fugitive;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Also registers itself as listener on slot players, and removes itself as listener when
 * releasePlayers or releasePlayer tears a slot down.
 */
final class Kart implements PlayerListener
{
	GameCanvas world;
	float[][] keyframes;
	public int baseAngle;
	public int[] keys;
	public int delayMs;
	/**
	 * Three sound slots; each non-null entry owns an engineSound Player and stores the sound id it
	 * plays in its baseAngle.
	 */
	Kart[] carsOrdered;
	private int bestLap;
	public int cash;
	/**
	 * bestTimes, splits and axleData use 59999999 as the "no time yet" value set by resetState.
	 */
	public int[] bestTimes;
	/**
	 * Has seven rows, but the profile record stores only rows 0 to 3.
	 */
	public int[][] colorTable;
	public int[][] splits;
	public int downforceFactor;
	public boolean onTrack;
	Kart[] cars2;
	Kart[] cars3;
	public short partType;
	float[][] frontWheelOffsets;
	float[][] matrixB;
	float[][] boneMatrices;
	float[] tempAxis;
	/**
	 * Fifteen chars, each stored in the profile as a 16-bit short.
	 */
	public char[] nameChars;
	public int boostCharge;
	public int[] axleData;
	public int[] buttonState;
	public int frontGap;
	public int lastGear;
	public int bodyColor;
	public short[] activeTrack;
	public int posX;
	public int[] cameraPos;
	public int altitude;
	public int lateralOffset;
	public int dataOffset;
	public int cameraY;
	public int driftX;
	public Kart[] bodyParts;
	/**
	 * Id of the last sound started by playSound; -1 after releasePlayers so the next request is
	 * never seen as a repeat.
	 */
	public int aiState;
	public boolean dirty;
	public Mesh bodyMesh;
	public Mesh shadowMesh;
	public int angularSpeed;
	public boolean braking;
	public int alpha;
	public int velX;
	public short[] indices;
	public short flags;
	public short laneStep;
	public int angle2;
	public boolean active, active2;
	public int blend;
	public String label;

	/**
	 * Layout: three ints each packed as two shorts, a shift count biased by 8, then a count and 3
	 * shorts per cars2 child, then a count and 7 shorts per cars3 child.
	 */
	public void loadFromShorts(short[] data)
	{
		angularSpeed = -1;
		int index = 0;
		frontGap = data[index++] << 16;
		// The low short is masked so its sign does not spread into the high half: shorts 0x0001
		// and (short)0xFFFF give 0x0001FFFF = 131071, not -1.
		frontGap |= data[index++] & 0xFFFF;
		posX = data[index++] << 16;
		posX |= data[index++] & 0xFFFF;
		altitude = data[index++] << 16;
		altitude |= data[index++] & 0xFFFF;
		velX = data[index++] - 8;
		// Clear the low bits of the three packed values
		if (velX >= 0)
		{
			// Shifting right then left by velX zeroes the lowest velX bits; with velX = 3, 131071
			// becomes 131064. A stored value below 8 leaves all three values untouched.
			frontGap >>= velX;
			frontGap <<= velX;
			posX >>= velX;
			posX <<= velX;
			altitude >>= velX;
			altitude <<= velX;
		}
		downforceFactor = data[index++];
		cars2 = new Kart[downforceFactor];
		for (int k = 0; k < downforceFactor; k++)
		{
			cars2[k] = new Kart(this);
			cars2[k].partType = data[index++];
			cars2[k].flags = data[index++];
			cars2[k].laneStep = data[index++];
		}

		baseAngle = data[index++];
		cars3 = new Kart[baseAngle];
		for (int l = 0; l < baseAngle; l++)
		{
			cars3[l] = new Kart(this, false);
			cars3[l].laneStep = data[index++];
			cars3[l].indices[0] = data[index++];
			cars3[l].indices[1] = data[index++];
			cars3[l].indices[2] = data[index++];
			cars3[l].activeTrack[0] = data[index++];
			cars3[l].activeTrack[1] = data[index++];
			cars3[l].activeTrack[2] = data[index++];
		}

	}

	void playSound(int id, boolean restart)
	{
		// The same id is replayed only after world.cursorY moves 1000 or more past the last start:
		// id 5 played at 2000 is ignored at 2500 and played again at 3000, unless restart is true.
		if (restart || (id != aiState) || ((world.cursorY - lastGear) >= 1000))
		{
			// Both throttle values are updated before the player is found, so a sound whose player
			// cannot be created is still held back for the next 1000 units.
			aiState = id;
			lastGear = world.cursorY;
			Player soundPlayer = findPlayer(id);
			if (soundPlayer == null)
			{
				soundPlayer = createPlayer(id);
				if (soundPlayer == null)
				{
					return;
				}

			}
			try
			{
				// Every slot is stopped first, so at most one slot sound is playing after this
				// call.
				for (int i = 0; i < 3; i++)
				{
					if (carsOrdered[i] != null)
					{
						stopPlayer(carsOrdered[i].engineSound);
					}
				}

				// A loop count of 1 plays the sound once.
				soundPlayer.setLoopCount(1);
				soundPlayer.start();
			}
			catch (Exception ignored)
			{
			}
			catch (Error ignored)
			{
			}
		}
	}

	/**
	 * Unlike playSound, this neither checks nor updates aiState and lastGear, so looped sounds
	 * never throttle one-shot ones.
	 */
	void playLooped(int id)
	{
		Player soundPlayer;
		if ((soundPlayer = findPlayer(id)) == null && (soundPlayer = createPlayer(id)) == null)
		{
			return;
		}
		try
		{
			for (int i = 0; i < 3; i++)
			{
				if (carsOrdered[i] != null)
				{
					stopPlayer(carsOrdered[i].engineSound);
				}
			}

			// A loop count of -1 repeats until the player is stopped.
			soundPlayer.setLoopCount(-1);
			soundPlayer.start();
		}
		catch (Exception ignored)
		{
		}
		catch (Error ignored)
		{
		}
	}

	void stopSound(int id)
	{
		// -1 means every slot, not one id.
		if (id == -1)
		{
			stopAllSounds();
		}
		else
		{
			Player soundPlayer = findPlayer(id);
			try
			{
				if (soundPlayer != null)
				{
					stopPlayer(soundPlayer);
				}
			}
			catch (Exception | Error ignored)
			{
			}
		}
	}

	/**
	 * Players are stopped but stay allocated in their slots, so later plays can reuse them.
	 */
	void stopAllSounds()
	{
		try
		{
			for (int i = 0; i < 3; i++)
			{
				if (carsOrdered[i] != null)
				{
					stopPlayer(carsOrdered[i].engineSound);
				}
			}
		}
		catch (Exception | Error ignored)
		{
		}
	}

	void releasePlayers()
	{
		// Resetting both throttle values lets the next playSound call start at once.
		lastGear = -1;
		aiState = -1;
		for (int i = 0; i < 3; i++)
		{
			if (carsOrdered[i] != null)
			{
				try
				{
					// Stop, listener removal, deallocate and close happen in that order; if any
					// step throws, the slot keeps its entry and is tried again on the next call.
					carsOrdered[i].engineSound.stop();
					carsOrdered[i].engineSound.removePlayerListener(this);
					carsOrdered[i].engineSound.deallocate();
					carsOrdered[i].engineSound.close();
					carsOrdered[i].engineSound = null;
					carsOrdered[i].baseAngle = 0;
					carsOrdered[i] = null;
				}
				catch (Exception | Error ignored)
				{
				}
			}
		}

	}

	/**
	 * Only the first slot holding this id is released; the method returns after it.
	 */
	void releasePlayer(int id)
	{
		for (int i = 0; i < 3; i++)
		{
			if ((carsOrdered[i] != null) && (carsOrdered[i].baseAngle == id))
			{
				try
				{
					carsOrdered[i].engineSound.stop();
					carsOrdered[i].engineSound.removePlayerListener(this);
					carsOrdered[i].engineSound.deallocate();
					carsOrdered[i].engineSound.close();
					carsOrdered[i].engineSound = null;
					carsOrdered[i].baseAngle = 0;
					carsOrdered[i] = null;
				}
				catch (Exception | Error ignored)
				{
				}

				return;
			}
		}

	}

	private static void stopPlayer(Player player)
	{
		try
		{
			// Only a started player is stopped; the MediaException that stop can throw is
			// swallowed.
			if (player.getState() == Player.STARTED)
			{
				player.stop();
			}
		}
		catch (MediaException ignored)
		{
		}
	}

	/**
	 * Linear search of the three slots; returns the first match, or null when no slot holds id.
	 */
	private Player findPlayer(int id)
	{
		for (int i = 0; i < 3; i++)
		{
			if ((carsOrdered[i] != null) && (carsOrdered[i].baseAngle == id))
			{
				return carsOrdered[i].engineSound;
			}
		}

		return null;
	}

	/**
	 * A missing store is ignored, so this also just resets in-memory defaults when no profile
	 * exists.
	 */
	public void clearProfile()
	{
		try
		{
			RecordStore.deleteRecordStore("FFF_profile");
		}
		catch (RecordStoreException ignored)
		{
		}
		resetState();
		System.err.println("Profile Cleared");
	}

	public void setValueAt(int index, int value)
	{
		// braking is set only on an actual change, so writing the same value again leaves it
		// alone.
		if (buttonState[index] != value)
		{
			braking = true;
			buttonState[index] = value;
		}
	}

	/**
	 * The factor is wrapped once by 256 into 0..256. Factors 0..42 ramp from start to end, 43..127
	 * give end, 128..170 ramp back, and 171 and above give start. With start 0 and end 255, factor
	 * 21 gives (255*6*21)>>8 = 125, and factor 149 gives (255*21*6)>>8 = 125 too.
	 */
	private static int blendChannel(int startColor, int endColor, int blendFactor)
	{
		if (blendFactor < 0)
		{
			blendFactor += 256;
		}
		if (blendFactor > 256)
		{
			blendFactor -= 256;
		}
		if ((6 * blendFactor) >= 256)
		{
			if ((2 * blendFactor) >= 256)
			{
				if ((3 * blendFactor) >= 512)
				{
					return startColor;
				}
				return startColor + (((endColor - startColor) * (170 - blendFactor) * 6) >> 8);
			}
			return endColor;
		}
		return startColor + (((endColor - startColor) * 6 * blendFactor) >> 8);
	}

	/**
	 * Takes the first mesh of meshFile as the body. When textureIndex is non-negative, it also
	 * reads 18 tagged point records and loads the shared light meshes and the effects. The first
	 * five bodies also get their texture image, which is cached in world.hudImages.
	 */
	private void loadModel(String meshFile, String effectFile, int textureIndex, boolean loadDecal)
	{
		bodyMesh = world.loadMeshes(meshFile, 1)[0];
		if (textureIndex >= 0)
		{
			short[] buffer = new short[4];
			int index = world.readShortAt(textureIndex);
			// Record i is written to the array row chosen by its tag, offset by a fixed amount:
			// tag 2 goes to matrixB[i-4], tag 4 to boneMatrices[i-9] and tag 5 to keyframes[i-11].
			// Each tag must therefore sit at positions that keep these rows in range.
			for (int i = 0; i < 18; i++)
			{
				switch (world.readShort(index))
				{
					case 1:
						buffer[3] = world.readShort(index);
						buffer[0] = world.readShort(index);
						buffer[1] = world.readShort(index);
						buffer[2] = world.readShort(index);
						// Values are fixed point over 1024, with y and z swapped and the new z
						// negated: shorts 512, 1024, -2048 become (0.5, -2.0, -1.0).
						frontWheelOffsets[i][0] = buffer[0] / 1024.0F;
						frontWheelOffsets[i][1] = buffer[2] / 1024.0F;
						frontWheelOffsets[i][2] = -(buffer[1] / 1024.0F);
						frontWheelOffsets[i][3] = buffer[3] / 1024.0F;
						break;

					case 2:
						buffer[3] = world.readShort(index);
						buffer[0] = world.readShort(index);
						buffer[1] = world.readShort(index);
						buffer[2] = world.readShort(index);
						matrixB[i - 4][0] = buffer[0] / 1024.0F;
						matrixB[i - 4][1] = buffer[2] / 1024.0F;
						matrixB[i - 4][2] = -(buffer[1] / 1024.0F);
						break;

					case 3:
						buffer[0] = world.readShort(index);
						buffer[1] = world.readShort(index);
						buffer[2] = world.readShort(index);
						tempAxis[0] = buffer[0] / 1024.0F;
						tempAxis[1] = buffer[2] / 1024.0F;
						tempAxis[2] = -(buffer[1] / 1024.0F);
						break;

					case 4:
						buffer[0] = world.readShort(index);
						buffer[1] = world.readShort(index);
						buffer[2] = world.readShort(index);
						boneMatrices[i - 9][0] = buffer[0] / 1024.0F;
						boneMatrices[i - 9][1] = buffer[2] / 1024.0F;
						boneMatrices[i - 9][2] = -(buffer[1] / 1024.0F);
						break;

					case 5:
						buffer[0] = world.readShort(index);
						buffer[1] = world.readShort(index);
						buffer[2] = world.readShort(index);
						keyframes[i - 11][0] = buffer[0] / 1024.0F;
						keyframes[i - 11][1] = buffer[2] / 1024.0F;
						keyframes[i - 11][2] = -(buffer[1] / 1024.0F);
				}
			}

			world.showHud(textureIndex);
			// The shared light meshes are loaded once
			if (world.carMesh == null)
			{
				try
				{
					// All three light meshes get additive compositing and replace texture
					// blending, so they are drawn as added light over the scene.
					Mesh[] lightMeshes = world.loadMeshes("lights.m3g", 1);
					world.carMesh = lightMeshes[0];
					Appearance appearance = world.carMesh.getAppearance(0);
					appearance.setCompositingMode(world.additiveCompositing);
					appearance.getTexture(0).setBlending(Texture2D.FUNC_REPLACE);
					world.roadMesh = lightMeshes[1];
					appearance = world.roadMesh.getAppearance(0);
					appearance.setCompositingMode(world.additiveCompositing);
					appearance.getTexture(0).setBlending(Texture2D.FUNC_REPLACE);
					world.copMesh = lightMeshes[2];
					appearance = world.copMesh.getAppearance(0);
					appearance.setCompositingMode(world.additiveCompositing);
					appearance.getTexture(0).setBlending(Texture2D.FUNC_REPLACE);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					GameCanvas.assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\carappearance_java.h", 372, e.toString());
				}
				catch (Error e)
				{
					GameCanvas.assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\carappearance_java.h", 372, e.toString());
				}
			}
			loadEffects(effectFile);
		}
		if (driftX < 5)
		{
			// "car.m3g" becomes "car_texture.png"; meshFile must contain a '.', or substring
			// throws.
			label = meshFile.substring(0, meshFile.lastIndexOf('.'));
			label += "_texture.png";
			// The image is loaded only once per driftX slot and then reused.
			if (world.hudImages[driftX] == null)
			{
				world.hudImages[driftX] = GameCanvas.loadImage(label);
			}
			braking = true;
			if (loadDecal)
			{
				applyWingDecal();
			}
		}
	}

	private void drawPart(Graphics g, int textureId)
	{
		// Nothing is drawn for ids below 1, or when world flag bit 8192 is set while world.state
		// is 3.
		if (textureId >= 1 && ((world.flags & 8192) == 0 || world.state != 3))
		{
			if (g == null)
			{
				GameCanvas.assertNonZero(0, "d:\\ptotest\\ff_fugitive\\src\\carappearance_java.h", 767);
			}
			try
			{
				world.loadFrameImages(textureId, false);
				// drawQuad draws through GameCanvas.screenGraphics, so g is swapped in for the
				// call and the previous target is put back afterwards.
				Graphics oldScreen = GameCanvas.screenGraphics;
				GameCanvas.screenGraphics = g;
				world.drawQuad(textureId, 0, 0);
				GameCanvas.screenGraphics = oldScreen;
				world.unloadImage(textureId);
				// The clip is reset to the full backBuffer3 size, because drawing may have
				// narrowed it.
				g.setClip(0, 0, world.backBuffer3.getWidth(), world.backBuffer3.getHeight());
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				GameCanvas.assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\carappearance_java.h", 782, ex.toString());
			}
			catch (Error error)
			{
				GameCanvas.assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\carappearance_java.h", 782, error.toString());
			}
		}
	}

	public void selectPart(int partId)
	{
		// altitude keeps its old value when none of the first dataOffset parts has posX equal to
		// partId.
		for (int i = 0; i < dataOffset; i++)
		{
			if (bodyParts[i].posX == partId)
			{
				altitude = i;
				break;
			}
		}

	}

	private void resetState()
	{
		boostCharge = 0;
		int i;
		for (i = 0; i < 4; i++)
		{
			keys[i] = 0;
			buttonState[i] = 0;
		}

		cash = 0;
		delayMs = 0;
		downforceFactor = 0;
		angularSpeed = 0;
		braking = false;
		onTrack = false;
		baseAngle = 0;
		for (i = 0; i < 15; i++)
		{
			nameChars[i] = 0;
		}

		for (i = 0; i < 4; i++)
		{
			// 59999999 is the "no time recorded" value for every time field.
			bestTimes[i] = 59999999;
			cameraPos[i] = 0;
			int j = 0;

			for (; j < 4; j++)
			{
				splits[i][j] = 59999999;
			}

			axleData[i] = 59999999;
		}

		for (i = 0; i < 7; i++)
		{
			for (int j = 0; j < 4; j++)
			{
				colorTable[i][j] = 0;
			}

		}

		colorTable[2][0] = 7275138;
		colorTable[5][0] = 10045442;
		colorTable[0][0] = 2134711;
		colorTable[1][0] = 13284864;
		colorTable[3][0] = 13769216;
	}

	public void loadProfile()
	{
		// Creates a default record first if the store does not hold exactly one record, so the
		// read below normally finds one.
		saveProfile(true);
		try
		{
			RecordStore profileStore = RecordStore.openRecordStore("FFF_profile", false);
			if (profileStore.getNumRecords() == 1)
			{
				byte[] profileData = profileStore.getRecord(1);
				profileStore.closeRecordStore();
				if (profileData != null)
				{
					// A valid profile is 271 bytes long and starts with the marker byte 36
					if (profileData.length != 271)
					{
						clearProfile();
						return;
					}
					if (profileData[0] != 36)
					{
						clearProfile();
						return;
					}
					int index = 0;
					boostCharge = readInt(profileData, 1);
					cash = readInt(profileData, 5);
					// Offsets 5 and 9 both hold cash; the value at 9 is what stays.
					cash = readInt(profileData, 9);
					delayMs = readInt(profileData, 13);
					downforceFactor = readInt(profileData, 17);
					// Skips the marker byte and five ints, giving 21. Then 32 bytes of key and
					// button pairs bring it to 53, and 64 bytes of color ints to 117. The
					// angularSpeed int gives 121, 30 name bytes give 151, and 4 blocks of 28 time
					// bytes give 263. The two flag shorts give 267, and baseAngle ends it at 271.
					index += 1 + 4 + 4 + 4 + 4 + 4;
					for (int i = 0; i < 4; i++)
					{
						keys[i] = readInt(profileData, index);
						index += 4;
						buttonState[i] = readInt(profileData, index);
						index += 4;
					}

					for (int i = 0; i < 4; i++)
					{
						for (int j = 0; j < 4; j++)
						{
							colorTable[i][j] = readInt(profileData, index);
							index += 4;
						}

					}

					angularSpeed = readInt(profileData, index);
					index += 4;
					for (int i = 0; i < 15; i++)
					{
						nameChars[i] = (char) readShort(profileData, index);
						index += 2;
					}

					for (int i = 0; i < 4; i++)
					{
						bestTimes[i] = readInt(profileData, index);
						index += 4;
						cameraPos[i] = readInt(profileData, index);
						index += 4;
						int j = 0;

						while (j < 4)
						{
							splits[i][j] = readInt(profileData, index);
							j++;
							index += 4;
						}

						axleData[i] = readInt(profileData, index);
						index += 4;
					}

					boolean hasLocalSelection;
					// The flags are stored as shorts, and any non-zero value reads as true.
					hasLocalSelection = readShort(profileData, index) != 0;
					index += 2;
					braking = hasLocalSelection;
					boolean hasLeaderSelection;
					hasLeaderSelection = readShort(profileData, index) != 0;
					index += 2;
					onTrack = hasLeaderSelection;
					baseAngle = readInt(profileData, index);
					index += 4;
					GameCanvas.assertTrue(index == 271, "d:\\ptotest\\ff_fugitive\\src\\metagame.h", 218);
					return;
				}
				clearProfile();
				return;
			}
			profileStore.closeRecordStore();
		}
		catch (RecordStoreFullException ignored)
		{
			// A full store sets world.outOfMemory; every failure path then falls through to
			// clearProfile and the defaults.
			world.outOfMemory = true;
		}
		catch (RecordStoreException ignored)
		{
		}
		clearProfile();
	}

	/**
	 * Writes only when the store does not hold exactly one record. An existing single record is
	 * left as it is, so this creates a default or current-state record rather than updating one.
	 */
	private void saveProfile(boolean resetFirst)
	{
		try
		{
			RecordStore profileStore = RecordStore.openRecordStore("FFF_profile", true);
			if (profileStore.getNumRecords() != 1)
			{
				// More than one record is treated as corrupt: the store is deleted and reopened
				// empty before writing.
				if (profileStore.getNumRecords() > 0)
				{
					profileStore.closeRecordStore();
					RecordStore.deleteRecordStore("FFF_profile");
					profileStore = RecordStore.openRecordStore("FFF_profile", true);
				}
				if (resetFirst)
				{
					resetState();
				}
				// The write order must match the offsets read in loadProfile exactly; the
				// assertion checks that the layout still totals 271 bytes.
				byte[] profileData = new byte[271];
				profileData[0] = 36;
				int index = 0;
				writeInt(profileData, boostCharge, 1);
				writeInt(profileData, cash, 5);
				writeInt(profileData, cash, 9);
				writeInt(profileData, delayMs, 13);
				writeInt(profileData, downforceFactor, 17);
				index += 1 + 4 + 4 + 4 + 4 + 4;
				for (int i = 0; i < 4; i++)
				{
					writeInt(profileData, keys[i], index);
					index += 4;
					writeInt(profileData, buttonState[i], index);
					index += 4;
				}

				for (int i = 0; i < 4; i++)
				{
					for (int j = 0; j < 4; j++)
					{
						writeInt(profileData, colorTable[i][j], index);
						index += 4;
					}

				}

				writeInt(profileData, angularSpeed, index);
				index += 4;
				for (int i = 0; i < 15; i++)
				{
					writeShort(profileData, nameChars[i], index);
					index += 2;
				}

				for (int i = 0; i < 4; i++)
				{
					writeInt(profileData, bestTimes[i], index);
					index += 4;
					writeInt(profileData, cameraPos[i], index);
					index += 4;
					int j = 0;

					while (j < 4)
					{
						writeInt(profileData, splits[i][j], index);
						j++;
						index += 4;
					}

					writeInt(profileData, axleData[i], index);
					index += 4;
				}

				writeShort(profileData, (braking) ? 1 : 0, index);
				index += 2;
				writeShort(profileData, (onTrack) ? 1 : 0, index);
				index += 2;
				writeInt(profileData, baseAngle, index);
				index += 4;
				GameCanvas.assertTrue(index == 271, "d:\\ptotest\\ff_fugitive\\src\\metagame.h", 281);
				profileStore.addRecord(profileData, 0, profileData.length);
			}
			profileStore.closeRecordStore();
			// Reached on success, including when no write was needed, so the out-of-memory flag is
			// cleared.
			world.outOfMemory = false;
			return;
		}
		catch (RecordStoreFullException ignored)
		{
			world.outOfMemory = true;
		}
		catch (RecordStoreException ignored)
		{
		}
		clearProfile();
	}

	void drawWrappedText(String text, int start, int length, int maxWidth, int anchorX, int anchorY, int alignment, int lineSpacing, int bounceIn, int bounceOut)
	{
		int boxY = 0;
		int currentStart = start;
		// Despite its name, this is the exclusive end index of the text range.
		int remainingChars = start + length;
		if ((alignment & 0xC) != 0)
		{
			int height = wrappedHeight(text, start, length, maxWidth, lineSpacing);
			if ((alignment & 4) != 0)
			{
				height >>= 1;
				anchorY -= height;
			}
			else if ((alignment & 8) != 0)
			{
				anchorY -= height;
			}
			// Once the vertical offset is applied, only the two horizontal alignment bits are
			// passed on to drawText.
			alignment = (alignment & 3) | 0;
		}
		do
		{
			// Spaces, '=' and '>' are skipped at the start of each line.
			while ((currentStart < remainingChars) && (text.charAt(currentStart) == ' ' || text.charAt(currentStart) == '=' || text.charAt(currentStart) == '>'))
			{
				currentStart++;
			}
			if (currentStart >= remainingChars)
			{
				break;
			}
			int currentEnd;
			int nextEnd = findTokenEnd(text, currentStart, remainingChars);
			// A word directly followed by '!', '.' or '?' is joined with what follows, so the
			// punctuation never starts a new line on its own.
			if ((nextEnd + 1 < remainingChars) && (text.charAt(nextEnd + 1) == '!' || text.charAt(nextEnd + 1) == '.' || text.charAt(nextEnd + 1) == '?'))
			{
				nextEnd = findTokenEnd(text, nextEnd + 1, remainingChars);
			}
			// Add words to the line while the next word still fits
			do
			{
				currentEnd = nextEnd;
				if (currentEnd >= remainingChars - 1)
				{
					break;
				}
				nextEnd = findTokenEnd(text, currentEnd + 1, remainingChars);
				if ((nextEnd + 1 < remainingChars) && (text.charAt(nextEnd + 1) == '!' || text.charAt(nextEnd + 1) == '.' || text.charAt(nextEnd + 1) == '?'))
				{
					nextEnd = findTokenEnd(text, nextEnd + 1, remainingChars);
				}
			}
			while (textWidth(text, currentStart, nextEnd - currentStart) <= maxWidth);
			// A single word wider than maxWidth is cut one char at a time until it fits.
			while (textWidth(text, currentStart, currentEnd - currentStart) > maxWidth)
			{
				currentEnd--;
				GameCanvas.assertTrue(currentEnd > currentStart, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndshare\\cfont_share.hpp", 532);
			}
			int trimmedEnd = currentEnd;
			// Trailing spaces are left out of the drawn line; the next line starts at currentEnd,
			// and its leading spaces are skipped there.
			while ((trimmedEnd >= currentStart) && (text.charAt(trimmedEnd - 1) == ' '))
			{
				trimmedEnd--;
			}
			if (currentStart >= trimmedEnd)
			{
				return;
			}
			if ((bounceIn == -1) || (bounceOut == -1) || ((boxY >= bounceIn) && (boxY <= bounceOut)))
			{
				drawText(text, currentStart, trimmedEnd - currentStart, anchorX, anchorY, alignment);
				// Only drawn lines move the baseline, by the font height plus lineSpacing.
				anchorY += (getRecordSize() + lineSpacing);
			}
			if ((++boxY > bounceOut) && (bounceOut != -1))
			{
				return;
			}
			currentStart = currentEnd;
		}
		while (true);
	}
}
