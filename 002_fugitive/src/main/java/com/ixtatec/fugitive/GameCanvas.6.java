package com.ixtatec.fugitive;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;

public final class GameCanvas extends Canvas implements Runnable {
	long startTime;
	int meshCount;
	Mesh[] meshes;
	int[] assetTable;
	Image[] images = new Image[42];
	byte[][] tileData = new byte[12][];
	Image[] images2 = new Image[42];
	long lastTick;
	int width;
	int height;
	boolean active;
	String text;
	int[] scores = new int[5];
	int stage;
	Camera camera;
	int raceTime;
	int language;
	int trackIndex;
	Vehicle player;
	int bonusCount;
	int boostLevel;
	Vehicle[] racers;
	Vehicle[] chasers;
	int spawnTimer;
	int activeChasers;
	Vehicle[] traffic;
	short cutsceneHeader;
	short pathPointCount;
	short[] pathPoints;
	short[] trackCounts;
	short[][][] tracks;
	short actorCount;
	short eventCount;
	short[] events;
	short[][] actorTrackCounts;
	short[][][][] actorTracks;
	int[] splineDeltaA;
	int[] splineDeltaB;
	int[] splineDeltaC;

	// An asset entry holds its reference count in the low 16 bits and its slot in the high 16 bits;
	// the following word holds the resource id.
	final void loadImage(int index, boolean withFlipped) throws IOException {
		// The entry offset comes from the high half of the word two after index, while loadData
		// reads the low half of the next word.
		short entry = (short) ((assetTable[index + 2] & ~0xffff) >> 16);
		short refCount = (short) ((assetTable[entry + 0] & 0xffff) >> 0);
		short slot = (short) ((assetTable[entry + 0] & ~0xffff) >> 16);
		short resourceId = (short) ((assetTable[entry + 0 + 1] & 0xffff) >> 0);
		int newCount = refCount + 1;
		assertTrue(refCount >= 0, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\asset_java.hpp", 1318);
		// Files are read only on the first reference; later calls only raise the count.
		if (refCount == 0) {
			images[slot] = Image.createImage("/" + Integer.toString(resourceId) + ".png");
			if (withFlipped) {
				// The flipped variant lives under /f/ with the same id and fills the same slot of
				// images2.
				images2[slot] = Image.createImage("/f/" + Integer.toString(resourceId) + ".png");
			}
		}
		// Stores the new count in the low half and keeps the slot bits.
		assetTable[entry + 0] = assetTable[entry + 0] & ~0xffff | newCount << 0;
	}

	final void releaseData(int index) {
		short entry = (short) ((assetTable[index + 1] & 0xffff) >> 0);
		int refCount = (short) ((assetTable[entry + 0] & 0xffff) >> 0);
		assertTrue(refCount != 0, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\asset_java.hpp", 1714);
		// Only the last release frees the slot and requests a collection.
		if (--refCount == 0) {
			short slot = (short) ((assetTable[entry + 0] & ~0xffff) >> 16);
			assertTrue(tileData[slot] != null, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\asset_java.hpp", 1719);
			tileData[slot] = null;
			System.gc();
		}
		assetTable[entry + 0] = assetTable[entry + 0] & ~0xffff | refCount << 0;
	}

	final void loadData(int index) throws IOException {
		short entry = (short) ((assetTable[index + 1] & 0xffff) >> 0);
		short refCount = (short) ((assetTable[entry + 0] & 0xffff) >> 0);
		int newCount = refCount + 1;
		assertTrue(refCount >= 0, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\asset_java.hpp", 1663);
		if (refCount == 0) {
			short slot = (short) ((assetTable[entry + 0] & ~0xffff) >> 16);
			assertTrue(tileData[slot] == null, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\asset_java.hpp", 1672);
			// The file is named by slot number. Its first int is the byte length of the payload
			// that follows.
			String path = "/" + Integer.toString(slot) + ".dat";
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
			tileData[slot] = new byte[stream.readInt()];
			stream.readFully(tileData[slot]);
			stream.close();
		}
		assetTable[entry + 0] = assetTable[entry + 0] & ~0xffff | newCount << 0;
	}

	private int loadCutscene() {
		if (getCutsceneFile(trackIndex) != null) {
			short[] data;
			try {
				DataInputStream stream = new DataInputStream(getClass()
						.getResourceAsStream("/" + getCutsceneFile(trackIndex)));
				// The length comes from available() halved, so a trailing odd byte is never read.
				int count = stream.available() >> 1;
				data = new short[count];
				for (int k = 0; k < count; k++) {
					// 16-bit values stored low byte first
					data[k] = (short) ((short) stream.readUnsignedByte() | (short) stream.readUnsignedByte() << 8);
				}
				stream.close();
			} catch (Exception e) {
				// A read failure returns before the old arrays are cleared, so the previous
				// cutscene stays loaded.
				return -1;
			}
			// The old arrays are dropped and collected before the new ones are allocated, so both
			// never have to fit in memory together.
			pathPoints = null;
			trackCounts = null;
			tracks = null;
			events = null;
			actorTrackCounts = null;
			actorTracks = null;
			System.gc();
			// data[0] is never read. After the header come the path point count and points, three
			// tracks of a count plus 4-short keys, the actor and event counts, the events, and
			// then four such tracks per actor.
			cutsceneHeader = data[1];
			trackCounts = new short[3];
			pathPointCount = data[2];
			pathPoints = new short[pathPointCount];
			int pos = 3;
			for (int k = 0; k < pathPointCount; k++) {
				pathPoints[k] = data[pos++];
			}
			tracks = new short[3][][];
			for (int track = 0; track < 3; track++) {
				trackCounts[track] = data[pos++];
				tracks[track] = new short[trackCounts[track]][4];
				for (int key = 0; key < trackCounts[track]; key++) {
					for (int field = 0; field < 4; field++) {
						tracks[track][key][field] = data[pos++];
					}
				}
			}
			actorCount = data[pos++];
			eventCount = data[pos++];
			actorTrackCounts = new short[actorCount][4];
			events = new short[eventCount];
			for (int k = 0; k < eventCount; k++) {
				events[k] = data[pos++];
			}
			actorTracks = new short[actorCount][4][][];
			for (int actor = 0; actor < actorCount; actor++) {
				for (int track = 0; track < 4; track++) {
					actorTrackCounts[actor][track] = data[pos++];
					actorTracks[actor][track] = new short[actorTrackCounts[actor][track]][4];
					for (int key = 0; key < actorTrackCounts[actor][track]; key++) {
						for (int field = 0; field < 4; field++) {
							actorTracks[actor][track][key][field] = data[pos++];
						}
					}
				}
			}
			System.gc();
			// Returns the number of shorts consumed.
			return pos;
		}
		return -1;
	}

	final Mesh[] loadMeshes(String name, int mode) throws IOException {
		int attempts = 0;
		String path = "/" + name;
		boolean loaded = false;
		Object3D[] objects = null;
		// retry the load a few times before giving up
		do {
			attempts++;
			try {
				objects = Loader.load(path);
				loaded = true;
			} catch (Exception e) {
				if (attempts > 3) {
					throw e;
				}
			}
		} while (!loaded);
		// Two passes size the result exactly to the meshes found, in load order.
		int count = 0;
		for (int k = 0; k < objects.length; k++) {
			if (objects[k] instanceof Mesh) {
				count++;
			}
		}
		int next = 0;
		Mesh[] found = new Mesh[count];
		for (int k = 0; k < objects.length; k++) {
			if (objects[k] instanceof Mesh) {
				found[next] = (Mesh) objects[k];
				next++;
			}
		}
		// Mode 3 also keeps the meshes in meshes and meshCount.
		if (mode == 3) {
			int length = found.length;
			meshes = new Mesh[length];
			meshCount = 0;
			for (int k = 0; k < length; k++) {
				meshes[meshCount] = found[k];
				meshCount++;
			}
		}
		return found;
	}

	private int loadTextLines(String[] lines, String name, int maxLines) {
		boolean done = false;
		int line = 0;
		// lines must hold at least maxLines entries, and maxLines must be at least 1.
		for (int k = 0; k < maxLines; k++) {
			lines[k] = null;
		}
		Throwable error;
		try {
			boolean reading = true;
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/" + name));
			InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
			while (!done) {
				if (lines[line] == null) {
					lines[line] = "";
				}
				if (reading) {
					int read = reader.read();
					char ch = (char) read;
					if (read <= -1) {
						reading = false;
						done = true;
					} else if (ch != '\n' && ch != '\r') {
						lines[line] = lines[line] + (char) mapChar(read);
					} else if (ch == '\n') {
						line++;
						if (line < maxLines) {
							lines[line] = "";
						}
					}
				} else {
					String label;
					switch (language) {
					case 0:
						label = "English!";
						break;
					case 1:
						label = "French!";
						break;
					case 2:
						label = "Italian!";
						break;
					case 3:
						label = "German!";
						break;
					case 4:
						label = "Spanish!";
						break;
					default:
						label = "Random!";
						break;
					}
					lines[line] = label;
					line++;
				}
				if (line >= maxLines) {
					done = true;
				}
			}
			reader.close();
			// Returns the number of lines ended by a newline; a final unterminated line is stored
			// but not counted.
			return line;
		} catch (Exception e) {
			error = e;
			e.printStackTrace();
		} catch (Error e) {
			error = e;
		}
		// On failure the error is reported and the lines read so far are kept.
		reportError(0, "d:\\ptotest\\ff_fugitive\\src\\game_utils.hpp", 518, error.toString());
		return line;
	}

	// Average approximate distance between consecutive points (records of 5 shorts).
	private int averageDistance(short[] points, int count) {
		int total = 0;
		for (int k = 0; k < count; k++) {
			if (k + 1 < count) {
				int dx = points[k * 5 + 0] - points[(k + 1) * 5 + 0];
				int dy = points[k * 5 + 1] - points[(k + 1) * 5 + 1];
				if (dx < 0) {
					dx = -dx;
				}
				if (dy < 0) {
					dy = -dy;
				}
				int major;
				if (dx >= dy) {
					major = dx;
				} else {
					major = dy;
					dy = dx;
				}
				// Octagonal estimate of the Euclidean distance in 1/1024 units. dx 30, dy 40 gives
				// 40*1007 + 30*441 - 40*40 = 51910, which rounds to 51 against a true 50.
				int approx = major * 1007 + dy * 441;
				if (major < dy << 4) {
					approx -= major * 40;
				}
				total += approx + 512 >> 10;
			}
		}
		// count must be non-zero or this throws ArithmeticException.
		return total / count;
	}

	private boolean sampleTrackCurve(int[] out, int time, short[][] keys, int keyCount) {
		if (keyCount > 0) {
			// Negative times are mirrored, so -t samples the same point as t.
			if (time < 0) {
				time = -time;
			}
			int prev = findKeyframe(keys, keyCount, time >> 16);
			int next;
			if (prev != keyCount - 1) {
				next = prev + 1;
			} else {
				next = prev;
			}
			int controlTime = -1;
			int control = -1;
			int end;
			// a negative key time marks a control point
			if (keys[next][0] < 0) {
				end = next + 1;
				controlTime = -keys[next][0];
				assertTrue(keys[end][0] >= 0, "d:\\ptotest\\ff_fugitive\\src\\game_state_cutscene_share_java.hpp", 433);
				control = next;
			} else {
				end = next;
			}
			short startTime = keys[prev][0];
			short endTime = keys[end][0];
			int z;
			// Equal start and end times return the end key directly, which also avoids dividing by
			// zero.
			if (startTime != endTime) {
				if (control != -1) {
					int t;
					if (time >> 16 < controlTime) {
						// time is 16.16 fixed point while key times are whole units, so t runs
						// 0..8192 up to the control time and 8192..16384 after it.
						t = (time - (startTime << 16)) / (controlTime - startTime << 3);
					} else {
						t = 8192 + (time - (controlTime << 16)) / (endTime - controlTime << 3);
					}
					int weightA = 32768 - (fixedCos(t) << 1) << 1;
					int weightB = fixedSin(t) << 1 << 1;
					out[0] = blend3(keys[prev][1], keys[control][1], keys[end][1], weightA, weightB);
					out[1] = blend3(keys[prev][2], keys[control][2], keys[end][2], weightA, weightB);
					z = blend3(keys[prev][3], keys[control][3], keys[end][3], weightA, weightB);
				} else {
					// t is the 16.16 fraction of the segment: 0 at the start key and 65536 at the
					// end key.
					int t = (time - (startTime << 16)) / (endTime - startTime);
					out[0] = lerp(keys[prev][1], keys[end][1], t);
					out[1] = lerp(keys[prev][2], keys[end][2], t);
					z = lerp(keys[prev][3], keys[end][3], t);
				}
			} else {
				out[0] = keys[end][1];
				out[1] = keys[end][2];
				z = keys[end][3];
			}
			out[2] = z;
			return true;
		}
		return false;
	}

	private boolean sampleTrackSpline(int[] out, int time, short[][] keys, int keyCount) {
		if (keyCount > 0) {
			if (time < 0) {
				time = -time;
			}
			int prev = findKeyframe(keys, keyCount, time >> 16);
			int next;
			if (prev == keyCount - 1) {
				next = prev;
			} else {
				next = prev + 1;
			}
			int controlA = -1;
			int controlB = -1;
			int end;
			// negative key times mark up to two control points
			if (keys[next][0] < 0) {
				int second = next + 1;
				if (keys[second][0] >= 0) {
					end = second;
					second = next;
				} else {
					end = second + 1;
				}
				controlB = second;
				assertTrue(keys[end][0] >= 0, "d:\\ptotest\\ff_fugitive\\src\\game_state_cutscene_share_java.hpp", 368);
				controlA = next;
			} else {
				end = next;
			}
			short startTime = keys[prev][0];
			short endTime = keys[end][0];
			int z;
			if (startTime != endTime) {
				if (controlA != -1) {
					for (int k = 0; k < 3; k++) {
						// splineDeltaA, splineDeltaB and splineDeltaC must already hold at least
						// three ints.
						splineDeltaA[k] = keys[controlA][k + 1] - keys[prev][k + 1];
						splineDeltaB[k] = keys[end][k + 1] - keys[controlB][k + 1];
						splineDeltaC[k] = keys[controlB][k + 1] - keys[controlA][k + 1];
					}
					// Halving time and shifting start by 15 keeps t in 0..32768 across the
					// segment. For example, keys at 10 and 20 with time 15<<16 give
					// (15-10)*32768/10 = 16384, the midpoint.
					int t = ((time >> 1) - (startTime << 15)) / (endTime - startTime);
					int weightA = fixedSin(t >> 1) << 1;
					int weightB = 32768 - (fixedCos(t >> 1) << 1);
					int weightC = 32768 - (fixedCos(t) << 1) >> 1;
					out[0] = keys[prev][1] + (weightA * splineDeltaA[0] >> 15) + (weightB * splineDeltaB[0] >> 15)
							+ (weightC * splineDeltaC[0] >> 15);
					out[1] = keys[prev][2] + (weightA * splineDeltaA[1] >> 15) + (weightB * splineDeltaB[1] >> 15)
							+ (weightC * splineDeltaC[1] >> 15);
					z = keys[prev][3] + (weightA * splineDeltaA[2] >> 15) + (weightB * splineDeltaB[2] >> 15)
							+ (weightC * splineDeltaC[2] >> 15);
				} else {
					int t = ((time >> 1) - (startTime << 15)) / (endTime - startTime);
					out[0] = keys[prev][1] + (t * (keys[end][1] - keys[prev][1]) >> 15);
					out[1] = keys[prev][2] + (t * (keys[end][2] - keys[prev][2]) >> 15);
					z = keys[prev][3] + (t * (keys[end][3] - keys[prev][3]) >> 15);
				}
			} else {
				out[0] = keys[end][1];
				out[1] = keys[end][2];
				z = keys[end][3];
			}
			out[2] = z;
			return true;
		}
		return false;
	}

	private void updateChasers(int elapsed) {
		int racerCount = player.rivalCount + 1;
		int maxChasers = player.maxChasers;
		int allowed = 0;
		// Chasers appear only once progress reaches 100 after raceTime 15000, in mode 5, or during
		// frenzy.
		if (player.progress >= 100 && raceTime >= 15000 || player.mode == 5 || player.frenzy) {
			if (racerCount != 1) {
				// Each rival whose distance exceeds 2000 allows one chaser, up to maxChasers; a
				// player without rivals gets all of them.
				if (racerCount > 1) {
					for (int k = 1; k < racerCount; k++) {
						if (racers[k].distance > 2000 && allowed < maxChasers) {
							allowed++;
						}
					}
				}
			} else {
				allowed = maxChasers;
			}
			if (player.frenzy) {
				// Frenzy fills the spawn timer three times as fast.
				elapsed *= 3;
			}
			spawnTimer += elapsed;
			if (allowed > 0 && spawnTimer > 4000 && (racers[0].travelled > 2000 || player.mode == 5)) {
				// release the first idle chaser
				for (int k = 0; k < allowed; k++) {
					if (!chasers[k].idle) {
						continue;
					}
					chasers[k].idle = false;
					chasers[k].speed = 0;
					chasers[k].position = racers[0].position;
					activeChasers++;
					resetChaser(k, false);
					break;
				}
			}
			if (racers[0].travelled > 2000) {
				// Chasers beyond 4000 in both distance and offset return to idle and give back
				// their count.
				for (int k = 0; k < maxChasers; k++) {
					if (!chasers[k].idle && chasers[k].distance > 4000 && chasers[k].offset > 4000) {
						chasers[k].idle = true;
						activeChasers--;
					}
				}
			}
		}
	}
}
