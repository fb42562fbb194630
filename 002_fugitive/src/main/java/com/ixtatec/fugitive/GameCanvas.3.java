package com.ixtatec.fugitive;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
	volatile int sharedState;
	final int[][] colorTable;
	final int[][] attackFrames;
	final int[][] deathFrames;
	final int[][] indexRows;
	final int[] idleFrames;
	final int[][][] animFrames2;
	final int[] frameIndex;
	static Graphics screenGraphics;
	public Graphics3D graphics3D;
	CompositingMode blendMode;
	GameObject mainObject;
	Mesh[] meshes;
	Transform[] transforms;
	Transform transform;
	PolygonMode frontPolygonMode;
	PolygonMode backPolygonMode;
	CompositingMode blendOpaque;
	CompositingMode alphaCompositing;
	CompositingMode additiveCompositing;
	CompositingMode shadeMode;
	CompositingMode depthMode;
	CompositingMode blendXor;
	Background background;
	int[] values;
	Image[] images = new Image[42];
	Image[] images2 = new Image[42];
	long timeStamp;
	boolean enabled;
	int width;
	int height;
	boolean stateFlag;
	int viewX;
	int viewY;
	int viewWidth;
	int viewHeight;
	boolean dirty2;
	int ammo2;
	boolean exiting;
	String text;
	int[] workBuffer;
	int[] workBuffer2;
	int attemptCount;
	int copCount;
	int selection;
	int actionCode;
	int animState;
	int offset;
	boolean optionFlag;
	int step;
	boolean cameraLocked;
	Background background2;
	Camera camera;
	Transform cameraTransform2;
	Transform camera2;
	Transform roadTransform;
	float[] carPosition;
	float[] angles;
	int state;
	int elapsed;
	int language;
	int index;
	int fogNear;
	int collected;
	int highThreshold;
	int buttonWidth;
	int buttonHeight;
	int buttonX;
	GameObject activeUnit;
	GameObject player;
	GameObject config;
	Appearance appearance;
	Transform transform2;
	int baseY;
	int tick;
	int baseY2;
	int brake;
	int brakeValue;
	int fogColor;
	int fogOffset;
	int envPreset;
	int bestLapTime;
	int alarmLevel;
	int checkpointIndex;
	int score;
	int[] indexPairs;
	boolean laneVisible;
	int[] digitImages;
	int parallaxFactor;
	GameObject[] units;
	int carSelected;
	int colorSelected;
	int hits;
	int rounds;
	boolean[] flags2;
	int pointCount;
	int[] highScores;
	short[] normalData;
	short[] frameShorts;
	short[] faceData;
	int meshCount;
	short[] boneData;
	int[] meshPositions;
	int edgeCount;
	
	private void drawUpArrow(int x, int y)
	{
		// The clip is reset to the full screen because drawSprite may have left it narrowed.
		screenGraphics.setClip(0, 0, width, height);
		screenGraphics.setColor(0xFFAE40);
		screenGraphics.drawLine(x - 2, y, x + 2, y);
		screenGraphics.drawLine(x - 2, y, x, y - 3);
		screenGraphics.drawLine(x + 2, y, x, y - 3);
		screenGraphics.drawLine(x, y - 1, x, y - 2);
	}
	
	//-----------------------------------------------------------------------//
	
	private void drawDownArrow(int x, int y)
	{
		screenGraphics.setClip(0, 0, width, height);
		screenGraphics.setColor(0xFFAE40);
		screenGraphics.drawLine(x - 2, y, x + 2, y);
		screenGraphics.drawLine(x - 2, y, x, y + 3);
		screenGraphics.drawLine(x + 2, y, x, y + 3);
		screenGraphics.drawLine(x, y + 1, x, y + 2);
	}
	
	//-----------------------------------------------------------------------//
	
	private void drawRightArrow(int x, int y)
	{
		screenGraphics.setClip(0, 0, width, height);
		screenGraphics.setColor(0xFFAE40);
		screenGraphics.drawLine(x, y, x, y);
		screenGraphics.drawLine(x, y + 1, x + 1, y + 1);
		screenGraphics.drawLine(x, y + 2, x + 2, y + 2);
		screenGraphics.drawLine(x, y + 3, x + 1, y + 3);
		screenGraphics.drawLine(x, y + 4, x, y + 4);
	}
	
	//-----------------------------------------------------------------------//
	
	private void drawLeftArrow(int x, int y)
	{
		screenGraphics.setClip(0, 0, width, height);
		screenGraphics.setColor(0xFFAE40);
		screenGraphics.drawLine(x + 2, y, x + 2, y);
		screenGraphics.drawLine(x + 1, y + 1, x + 2, y + 1);
		screenGraphics.drawLine(x, y + 2, x + 2, y + 2);
		screenGraphics.drawLine(x + 1, y + 3, x + 2, y + 3);
		screenGraphics.drawLine(x + 2, y + 4, x + 2, y + 4);
	}
	
	//-----------------------------------------------------------------------//
	
	private void drawCompassNeedle()
	{
		// Negative distances are clamped so the needle rests at its start angle. The needle is
		// drawn from the fixed dial centre at (19, 18).
		int headingDegrees = units[0].distance * 3;
		if (headingDegrees < 0)
		{
			headingDegrees = 0;
		}
		int angleOffsetRad = headingDegrees - 21000;
		int tipX = 19 + (sinFixed(angleOffsetRad) >> 10);
		int tipY = 18 + (-cosFixed(angleOffsetRad) >> 10);
		screenGraphics.setClip(0, 0, width, height);
		screenGraphics.setColor(0xFFF99D);
		screenGraphics.drawLine(19, 18, tipX, tipY);
	}
	
	//-----------------------------------------------------------------------//
	
	private void updateTargetState()
	{
		int idx = 0;
		// Walks units 0..behaviorMode and acts on the first one either at or past highThreshold,
		// or below collected with laps left. Only unit 0 reaching the threshold counts an attempt.
		while (idx < player.behaviorMode + 1)
		{
			if (units[idx].gear >= highThreshold)
			{
				if (idx == 0)
				{
					attemptCount++;
				}
				drawQuad(idx, units[0].indices, collected);
				break;
			}
			else
			{
				if (units[idx].gear < collected)
				{
					if (units[idx].lapsLeft > 0)
					{
						drawQuad(idx, units[0].indices, highThreshold);
						break;
					}
				}
				idx++;
			}
		}
	}
	
	//-----------------------------------------------------------------------//
	
	private int nextFrameIndex()
	{
		if (animState == 3)
		{
			int series;
			if ((player.delayMs != -2) && (!player.culled))
			{
				series = (player.active2 ? 1 : config.pendingEvent);
			}
			else
			{
				switch (config.angle2)
				{
					case 0:
						series = 1;
						break;
					case 1:
						series = 1;
						break;
					case 2:
						series = 1;
						break;
					case 3:
						series = 6;
						break;
					default:
						series = 0;
						break;
				}
				// Culled units always use series 0, whatever angle2 selects.
				if (player.culled)
				{
					series = 0;
				}
			}
			// actionCode is post-incremented, so callers must stop or reset it through
			// updateAnimState before it passes the row length.
			return attackFrames[series][actionCode++];
		}
		if (player.culled)
		{
			return idleFrames[actionCode++];
		}
		switch (animState)
		{
			case 5:
				return indexRows[config.angle2][actionCode++];
			case 4:
				return deathFrames[activeUnit.boostCharge][actionCode++];
			case 2:
				return colorTable[config.angle2][actionCode++];
		}
		return animFrames2[config.angle2][player.delayMs][actionCode++];
	}
	
	//-----------------------------------------------------------------------//
	
	private void updateAnimState()
	{
		// The order is: finished and not dead gives 3, otherwise not alive gives 4, delayMs -1
		// gives 5, delayMs -2 and not culled gives 2, and everything else gives 1.
		animState =
				(!player.finished || player.dead) ? (!player.alive ?
						(player.delayMs != -1 ? ((player.delayMs == -2 && !player.culled) ? 2 : 1) : 5) : 4)
						: 3;
		// Restarts the frame sequence, since nextFrameIndex advances actionCode on every call.
		actionCode = 0;
		if (animState != 3)
		{
			copCount = 0;
		}
	}
	
	//-----------------------------------------------------------------------//
	
	private void releaseResources()
	{
		// Nulling the transforms forces renderMesh to rebuild them. meshes must be reloaded before
		// the next render call.
		if (meshes != null)
		{
			for (int t = 0; t < meshes.length; t++)
			{
				meshes[t] = null;
			}
			meshes = null;
		}
		if (transforms != null)
		{
			for (int t = 0; t < transforms.length; t++)
			{
				transforms[t] = null;
			}
			transforms = null;
		}
		frontPolygonMode = null;
		backPolygonMode = null;
		depthMode = null;
		alphaCompositing = null;
		blendOpaque = null;
		blendXor = null;
		blendMode = null;
		additiveCompositing = null;
		shadeMode = null;
		angles = null;
		transform = null;
		camera2 = null;
		roadTransform = null;
		carPosition = null;
		background = null;
		background2 = null;
		camera = null;
	}
	
	//-----------------------------------------------------------------------//
	
	final void applyEnvironmentPreset()
	{
		if (cameraLocked)
		{
			int effectCode = envPreset;
			if (alarmLevel > 0)
			{
				effectCode = 3;
			}
			if (checkpointIndex != 0)
			{
				effectCode = 11;
			}
			// Priority is checkpointIndex over alarmLevel over envPreset. An unlisted code keeps
			// the previous values, but brake still gains 250 on every call.
			switch (effectCode)
			{
				case 0:
					brake = -200;
					brakeValue = -350;
					fogColor = -699050;
					fogOffset = 0;
					break;
				case 1:
					brake = -50;
					brakeValue = 20;
					fogColor = -372827;
					fogOffset = 0;
					break;
				case 2:
					brake = 0;
					brakeValue = 300;
					fogColor = 0;
					fogOffset = 0;
					break;
				case 3:
					brake = 0;
					brakeValue = 0;
					fogColor = 0;
					fogOffset = -2097152;
					break;
				case 4:
					brake = 0;
					brakeValue = 0;
					fogColor = 0;
					fogOffset = 2097152;
					break;
				case 10:
					brake = -15000;
					brakeValue = 400;
					fogColor = 0;
					fogOffset = 1631118;
					break;
				case 11:
					brake = 0;
					brakeValue = -350;
					fogColor = 0;
					fogOffset = (checkpointIndex == 1 ? -1165084 : 1165084);
					break;
				default:
					break;
			}
			if (effectCode != 2)
			{
				brake += 250;
			}
			baseY2 = brake;
			bestLapTime = effectCode;
		}
	}
	
	//-----------------------------------------------------------------------//
	
	private void markVisibleMeshes()
	{
		for (int i = 0; i < meshCount; i++)
		{
			flags2[i] = false;
		}
		
		// highScores holds a (start, count) pair for each nearby point chosen by
		// findNearestPoints. A face is used only when its frameShorts bits overlap the carSelected
		// sector mask.
		int idx = highScores[colorSelected * 2 + 0];
		int idxEnd = idx + highScores[colorSelected * 2 + 1];
		for (; idx < idxEnd; idx++)
		{
			if ((frameShorts[idx] & carSelected) != 0)
			{
				flags2[faceData[idx]] = true;
				renderMesh(faceData[idx]);
			}
		}
		
		// flags2 makes a mesh listed under several of the three points render only once across
		// these lists.
		idx = highScores[hits * 2 + 0];
		idxEnd = idx + highScores[hits * 2 + 1];
		for (; idx < idxEnd; idx++)
		{
			if ((frameShorts[idx] & carSelected) != 0
					&& !flags2[faceData[idx]])
			{
				flags2[faceData[idx]] = true;
				renderMesh(faceData[idx]);
			}
		}
		
		idx = highScores[rounds * 2 + 0];
		idxEnd = idx + highScores[rounds * 2 + 1];
		for (; idx < idxEnd; idx++)
		{
			if ((frameShorts[idx] & carSelected) != 0
					&& !flags2[faceData[idx]])
			{
				flags2[faceData[idx]] = true;
				renderMesh(faceData[idx]);
			}
		}
	}
	
	//-----------------------------------------------------------------------//
	
	private void renderNearbyProps()
	{
		int spawnX = units[0].posX;
		int spawnY = units[0].posY;
		int spawnZ = units[0].altitude;
		for (int p = 0; p < edgeCount; p++)
		{
			if (player.alpha == indexPairs[p * 2 + 0])
			{
				int meshIndex = indexPairs[p * 2 + 1];
				// Compares the unit's altitude with slot 1 because each meshPositions entry is x,
				// height, z, rotation. The Manhattan distance must be under 40000 for the mesh to
				// render.
				int sum = Math.abs(spawnX - meshPositions[meshIndex * 4 + 0]);
				sum += Math.abs(spawnZ - meshPositions[meshIndex * 4 + 1]);
				sum += Math.abs(spawnY - meshPositions[meshIndex * 4 + 2]);
				if (sum < 40000)
				{
					renderMesh(meshIndex);
				}
			}
		}
	}
	
	//-----------------------------------------------------------------------//
	
	private void drawHealthBars()
	{
		int barX = width - 19;
		drawQuad(420, barX, 50);
		int lapLength = highThreshold - collected;
		int capacity = lapLength * player.pitch;
		int mode = player.blend;
		int stage = player.dataOffset;
		if (mode != 6 && stage != 7)
		{
			int total = units[0].gear + lapLength * units[0].lapsLeft;
			if (total > capacity)
			{
				total = capacity;
			}
			// Scales the fill ratio in 16.16 fixed point onto 140 pixels, e.g. half capacity gives
			// (32768 * 140) >> 16 = 70, so y = 119. capacity must be positive, and total << 16
			// fits an int only while total stays below 32768.
			int y = 190 - (((total << 16) / capacity * 140) >> 16) - 1;
			fillBox(barX + 3, y, 5, 3, 0x40FF40);
		}
		else
		{
			int unit = player.behaviorMode;
			// Counts down so unit 0, drawn in blue, ends up on top of the others.
			while (unit >= 0)
			{
				int total = units[unit].gear + lapLength * units[unit].lapsLeft;
				if (total > capacity)
				{
					total = capacity;
				}
				int y = 190 - (((total << 16) / capacity * 140) >> 16) - 1;
				if (unit == 0)
				{
					fillBox(barX + 3, y, 5, 3, 0x4040FF);
				}
				else
				{
					fillBox(barX + 3, y, 5, 3, 0xFF4040);
				}
				unit--;
			}
		}
	}
	
	//-----------------------------------------------------------------------//
	
	private void drawTimer()
	{
		int ms = player.boostCharge;
		int ds = (ms / 10) % 100;
		int seconds = (ms / 1000) % 60;
		int minutes = ms / 60000;
		// 59999999 displays as all zeros. Otherwise 83450 ms shows 01:23:45, the last field being
		// hundredths.
		if (ms == 59999999)
		{
			ds = seconds = minutes = 0;
		}
		int leftX = width - 84 - 3;
		drawQuad(frameIndex[language], leftX, 50);
		drawDigits(digitImages, minutes, leftX + 37, 63, 2, 8);
		drawDigits(digitImages, seconds, leftX + 57, 63, 2, 8);
		drawDigits(digitImages, ds, leftX + 77, 63, 2, 8);
	}
	
	//-----------------------------------------------------------------------//
	
	private void drawRemainingTime(boolean timed)
	{
		// For the first 5000 ms the full aiState is shown. After that it counts down by the time
		// past 5000.
		int remaining = (timed ?
				(elapsed <= 5000 ? player.aiState : player.aiState - (elapsed - 5000))
				: (elapsed - 5000));
		int ds = (remaining / 10) % 100;
		int seconds = (remaining / 1000) % 60;
		int minutes = (remaining / 60000);
		drawQuad(272, 42, 52);
		drawDigits(digitImages, minutes, 50 - 16, 50, 2, 8);
		drawDigits(digitImages, seconds, 50 + 4, 50, 2, 8);
		drawDigits(digitImages, ds, 50 + 24, 50, 2, 8);
	}
	
	//-----------------------------------------------------------------------//
	
	private void drawElapsedTime()
	{
		int elapsedMs = fogNear;
		int lap = units[0].lapsLeft;
		// Drawn only while the lap index is within [0, pitch).
		if (lap >= 0 && lap < player.pitch)
		{
			int ds = (elapsedMs / 10) % 100;
			int s = (elapsedMs / 1000) % 60;
			int m = (elapsedMs / 60000);
			drawQuad(272, 42, 52);
			drawDigits(digitImages, m, 50 - 16, 50, 2, 8);
			drawDigits(digitImages, s, 50 + 4, 50, 2, 8);
			drawDigits(digitImages, ds, 50 + 24, 50, 2, 8);
		}
	}
	
	//-----------------------------------------------------------------------//
	
	private void renderMesh(int meshIndex)
	{
		short meshId = boneData[meshIndex];
		if (transforms == null)
		{
			transforms = new Transform[meshCount];
		}
		// Each transform is built once and cached, so a later change to laneVisible does not reach
		// meshes already drawn. releaseResources drops the cache. Positions are 1/256 units, and
		// 2.1457672E-5 is 360/2^24, so 2^24 rotation units make one full turn in degrees.
		if (transforms[meshIndex] == null)
		{
			float x = ((float) meshPositions[meshIndex * 4 + 0]) * 0.00390625f;
			float y = ((float) meshPositions[meshIndex * 4 + 1]) * 0.00390625f;
			float z = ((float) meshPositions[meshIndex * 4 + 2]) * 0.00390625f;
			float angle = ((float) meshPositions[meshIndex * 4 + 3]) * 2.1457672E-5f;
			transforms[meshIndex] = new Transform();
			transforms[meshIndex].setIdentity();
			transforms[meshIndex].postTranslate(x, y, z);
			transforms[meshIndex].postRotate(angle, 0.0f, 1.0f, 0.0f);
			if (!laneVisible)
			{
				transforms[meshIndex].postScale(0.125f, 0.125f, 0.125f);
			}
		}
		graphics3D.render(meshes[meshId], transforms[meshIndex]);
	}
	
	//-----------------------------------------------------------------------//
	
	private void renderVisibleMeshes()
	{
		for (int i = 0; i < meshCount; i++)
		{
			short meshId = boneData[i];
			int ox = meshPositions[i * 4 + 0];
			int oy = meshPositions[i * 4 + 1];
			int oz = meshPositions[i * 4 + 2];
			int rot = meshPositions[i * 4 + 3];
			// Unlike renderMesh, the x offset shifts with lapsLeft, so this reuses one transform
			// each frame instead of caching. State 7 skips the facing test.
			int x = ox + parallaxFactor * units[0].lapsLeft;
			// only meshes close to and in front of the camera
			if (Math.abs(x - buttonWidth) < 50000
					&& (-sinFixed(baseY >> 8) * (x - (buttonWidth + 15000)) > 0
					|| state == 7))
			{
				cameraTransform2.setIdentity();
				cameraTransform2.postTranslate(x * 0.00390625f, oy * 0.00390625f, oz * 0.00390625f);
				cameraTransform2.postRotate(rot * 2.1457672E-5f, 0.0f, 1.0f, 0.0f);
				if (!laneVisible)
				{
					cameraTransform2.postScale(0.125f, 0.125f, 0.125f);
				}
				graphics3D.render(meshes[meshId], cameraTransform2);
			}
		}
	}
	
	//-----------------------------------------------------------------------//
	
	private void findNearestPoints()
	{
		if (normalData != null)
		{
			int pos = 0;
			// squared distances and indices of the three nearest points
			int l1 = 500000000;
			int l2 = 500000000;
			int l3 = 500000000;
			int side1 = 0;
			int side2 = 0;
			int side3 = 0;
			int sx = (buttonWidth >> 8);
			int sy = (buttonHeight >> 8);
			int sz = (buttonX >> 8);
			// Keeps the three smallest squared distances in ascending order by shifting slots
			// down. With fewer than three points, or none closer than the start value, the
			// remaining indices stay 0. Positions are shifted right by 8 to match the scale of
			// normalData.
			while (pos < pointCount)
			{
				int tmp = (normalData[pos * 3 + 0] - sx) * (normalData[pos * 3 + 0] - sx);
				tmp += (normalData[pos * 3 + 1] - sy) * (normalData[pos * 3 + 1] - sy);
				tmp += (normalData[pos * 3 + 2] - sz) * (normalData[pos * 3 + 2] - sz);
				if (tmp < l1)
				{
					side3 = side2;
					l3 = l2;
					side2 = side1;
					l2 = l1;
					side1 = pos;
					l1 = tmp;
				}
				else if (tmp < l2)
				{
					side3 = side2;
					l3 = l2;
					side2 = pos;
					l2 = tmp;
				}
				else if (tmp < l3)
				{
					side3 = pos;
					l3 = tmp;
				}
				pos++;
			}
			colorSelected = side1;
			hits = side2;
			rounds = side3;
			// Sets one bit per 16-wide sector of computeBaseY() >> 16, sampled at offsets 0, ±11
			// and ±22. For 40 the sectors are 2, 1, 3, 1 and 3, giving mask 0xE. The & 0xF wraps
			// negative or large values into 0..15.
			carSelected = 1 << ((computeBaseY() >> 16) >> 4 & 0xF)
					| 1 << (((computeBaseY() >> 16) - 11) >> 4 & 0xF)
					| 1 << (((computeBaseY() >> 16) + 11) >> 4 & 0xF)
					| 1 << (((computeBaseY() >> 16) - 22) >> 4 & 0xF)
					| 1 << (((computeBaseY() >> 16) + 22) >> 4 & 0xF);
		}
	}
	
	//-----------------------------------------------------------------------//
	
	// Clips the segment from the player unit to (x, y) against the four edges of the unit's box.
	private boolean intersectSegment(int x, int y, float[] out)
	{
		int px = units[0].posX;
		int py = units[0].posY;
		int sinA = sinFixed(units[0].heading2 >> 8) * 37000 >> 14;
		int cosA = cosFixed(units[0].heading2 >> 8) * 37000 >> 14;
		int tmp = units[0].heading2 + 4194304;
		int sinB = -sinFixed(tmp >> 8) * 37000 >> 14;
		int cosB = -cosFixed(tmp >> 8) * 37000 >> 14;
		float y0 = cosB + cosA + py;
		float x0 = sinB + sinA + px;
		float fx = x;
		float fy = y;
		float fpx = px;
		float fpy = py;
		for (int k = 0; k < 4; k++)
		{
			float x1;
			float y1;
			switch (k)
			{
				case 0:
					x1 = sinB - sinA + px;
					y1 = cosB - cosA + py;
					break;
				case 1:
					x1 = -sinB - sinA + px;
					y1 = -cosB - cosA + py;
					break;
				case 2:
					x1 = -sinB + sinA + px;
					y1 = -cosB + cosA + py;
					break;
				default:
					x1 = sinB + sinA + px;
					y1 = cosB + cosA + py;
					break;
			}
			// A zero determinant means the two segments are parallel and counts as no hit. q is
			// the position along the player-to-(x, y) segment and qq the position along the edge;
			// both must lie in [0, 1].
			float qqq = (y0 - y1) * (fx - fpx) - (x0 - x1) * (fy - fpy);
			float qq, q;
			boolean result;
			if (qqq != 0.0f)
			{
				qqq = 1.0f / qqq;
				qq = ((fx - fpx) * (fpy - y1) - (fy - fpy) * (fpx - x1)) * qqq;
				q = ((x0 - x1) * (fpy - y1) - (y0 - y1) * (fpx - x1)) * qqq;
				if (q >= 0.0f && q <= 1.0f && qq >= 0.0f && qq <= 1.0f)
				{
					result = true;
					out[0] = fpx + q * (fx - fpx);
					out[1] = fpy + q * (fy - fpy);
				}
				else
				{
					result = false;
				}
			}
			else
			{
				result = false;
			}
			if (result)
			{
				return true;
			}
			x0 = x1;
			y0 = y1;
		}
		out[0] = x;
		out[1] = y;
		return false;
	}
	
	//-----------------------------------------------------------------------//
	
	final void drawSprite(int image, int x, int y, int clipX, int clipY, int clipW, int clipH,
	                      boolean useMask)
	{
		// Narrows the requested clip to the view rectangle. If nothing remains, it returns before
		// touching the screen clip.
		if (clipX < viewX)
		{
			clipW -= viewX - clipX;
			clipX = viewX;
		}
		if (clipX + clipW > viewX + viewWidth)
		{
			clipW = viewX + viewWidth - clipX;
		}
		
		if (clipY < viewY)
		{
			clipH -= viewY - clipY;
			clipY = viewY;
		}
		if (clipY + clipH > viewY + viewHeight)
		{
			clipH = viewY + viewHeight - clipY;
		}
		
		if (clipW <= 0 || clipH <= 0)
		{
			return;
		}
		
		screenGraphics.setClip(clipX, clipY, clipW, clipH);
		// The base image must be loaded even when the mask variant is drawn.
		if (images[image] != null && (!useMask || images2[image] != null))
		{
			if (useMask)
			{
				assertTrue(images2[image] != null,
						"d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\asset_java.hpp", 1613);
				screenGraphics.drawImage(images2[image], x, y, Graphics.LEFT | Graphics.TOP);
			}
			else
			{
				screenGraphics.drawImage(images[image], x, y, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	/**
	 * Packs five ints big-endian into 20 bytes, four bytes each, so data[1] lands in bytes 4 to 7.
	 * Record 1 is overwritten once the store has any record, and any record-store failure is
	 * swallowed, so a failed save leaves no trace.
	 */
	private void saveSettings()
	{
		int[] data = {
				0x24,
				(dirty2 ? 1 : 0),
				ammo2,
				language,
				(exiting ? 1 : 0)
		};
		assertTrue(true, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\system_java.hpp", 196);
		byte[] bytes = new byte[20];
		for (int i = 0; i < 5; i++)
		{
			bytes[i << 2] = (byte) (data[i] >> 24);
			bytes[(i << 2) + 1] = (byte) (data[i] >> 16);
			bytes[(i << 2) + 2] = (byte) (data[i] >> 8);
			bytes[(i << 2) + 3] = (byte) data[i];
		}
		try
		{
			RecordStore rs = RecordStore.openRecordStore("config", true);
			if (rs.getNumRecords() != 0)
			{
				rs.setRecord(1, bytes, 0, bytes.length);
			}
			else
			{
				rs.addRecord(bytes, 0, bytes.length);
			}
			rs.closeRecordStore();
		}
		catch (Exception e2)
		{
		}
	}
	
}
