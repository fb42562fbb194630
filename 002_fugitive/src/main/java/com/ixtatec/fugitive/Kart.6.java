/*
 * Holds one record type used for many roles: karts and their wheels, lane-mesh vertices and
 * triangles, font, node and music records, and effect geometry. resolveCollision moves a kart from
 * its current cars3 triangle toward a target. It passes through neighbouring triangles and slides
 * the target along blocked edges. findStartSegment is the full-search fallback, and heightAt gives
 * the surface height where the kart ends. cars2 and cars3 must be filled before these calls;
 * clearNodes drops them. Other methods read 16-bit halves of world.packedData to load records, and
 * build M3G meshes and appearances for car models and speed effects.
 */
package com.ixtatec.fugitive;

import java.io.ByteArrayInputStream;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class Kart implements PlayerListener {
	private Kart mirrorKart;
	private int angleStep;
	private int aiLevel;
	private int bestLap;
	public Kart[] wheels;
	/**
	 * Id of the car model last requested from loadModels; -1 before any request.
	 */
	public int driftX;
	public int angle;
	public short[] altRoute;
	public float fadeLevel;
	public int currentIndex;
	public int resultCode;
	public boolean active;
	public int[][] axleData;
	/**
	 * On vertex records in cars2, partType and flags are the Y and Z coordinates and laneStep the
	 * height, in vertex units that the lane code shifts left by 8 to compare with converted
	 * positions.
	 */
	public short partType;
	public Kart nextCar;
	public Kart[] bodyParts;
	/**
	 * On triangle records in cars3, three indices into cars2. A negative entry marks that the edge
	 * starting there runs the other way; the low 15 bits are the vertex index.
	 */
	public short[] indices;
	public short flags;
	public int dataOffset;
	/**
	 * On triangle records, the neighbouring triangle across each edge, negative when there is
	 * none. The two-argument constructor instead uses it as twelve shadow vertex coordinates.
	 */
	public short[] activeTrack;
	/**
	 * On a kart, the index of the cars3 triangle it stands on, -1 for none. On a triangle, a bit
	 * mask that must share a bit with angularSpeed before the triangle can be entered.
	 */
	public short laneStep;
	public int lateralOffset;
	public int posX;
	public char[] nameChars;
	public Mesh bodyMesh;
	public int velX;
	public Mesh shadowMesh;
	/**
	 * Number of filled entries in cars2; clearNodes nulls this many.
	 */
	public int downforceFactor;
	public int behaviorMode;
	public int lateralSpeed;
	public int aiState;
	public boolean finished;
	public int[] keys;
	public boolean showExtra;
	public int[] buttonState;
	public int[] bestTimes;
	public int[] stripLengths;
	public int lapTime;
	public int[] pathPoints;
	public int delayMs;
	/**
	 * On the lane owner, the mask of enterable triangle bits. On a kart moved by resolveCollision,
	 * its converted surface height. updateSlope also widens it.
	 */
	public int angularSpeed;
	public int frontGap;
	/**
	 * Number of triangles in cars3 that findStartSegment scans.
	 */
	public int baseAngle;
	public int pitch;
	public int cameraY;
	public int blend;
	public Transform transform;
	public int angle2;
	public int alpha;
	public int drawOrder;
	VertexBuffer bodyVertices;
	TriangleStripArray effectStrip;
	float[][] keyframes;
	Kart[] playerSlots;
	GameCanvas world;
	Kart[] cars2;
	Kart[] cars3;
	VertexArray vertexArray;
	VertexBuffer bodyVertices2;
	TriangleStripArray shadowStrip;
	float[][] frontWheelOffsets;
	float[][] matrixB;
	float[] tempAxis;
	float[][] boneMatrices;
	Appearance appearanceA;
	Appearance appearanceB;
	Appearance[] appearances;
	VertexBuffer nitroBuffer;
	TriangleStripArray nitroStrip;
	int pendingEvent;

	/**
	 * Arms target and sets this object's delay by kind and difficulty. pendingEvent changes only
	 * for kinds 0 to 3. delayMs is 200 for kind 0, 1000 or 5000 plus a difficulty bonus for kinds
	 * 1 and 2, and 6000 otherwise. Example: kind 2 at difficulty 3 gives 5000 + 350 = 5350.
	 * Difficulties other than 1 to 3 add nothing. target's delayMs is set to -1 first, so when
	 * target is this object the computed delay replaces it.
	 */
	public void configure(Kart target, int kind, int difficulty) {
		target.active = true;
		target.delayMs = -1;

		switch (kind) {
		case 0: {
			this.pendingEvent = 10;

			break;
		}

		case 1: {
			this.pendingEvent = 11;

			break;
		}

		case 2: {
			this.pendingEvent = 8;

			break;
		}

		case 3: {
			this.pendingEvent = 12;

			break;
		}

		}

		this.angle2 = kind;
		switch (kind) {
		case 0: {
			this.delayMs = 200;

			break;
		}

		case 1: {
			this.delayMs = 1000;

			switch (difficulty) {
			case 1: {
				this.delayMs += 200;

				break;
			}

			case 2: {
				this.delayMs += 300;

				break;
			}

			case 3: {
				this.delayMs += 350;

				break;
			}

			}

			break;
		}

		case 2: {
			this.delayMs = 5000;

			switch (difficulty) {
			case 1: {
				this.delayMs += 200;

				break;
			}

			case 2: {
				this.delayMs += 300;

				break;
			}

			case 3: {
				this.delayMs += 350;

				break;
			}

			}

			break;
		}

		default: {
			this.delayMs = 6000;
		}

		}

		// The four fields below are set after initTrack, so they hold these values whatever
		// initTrack leaves in them.
		target.initTrack(kind * 2, difficulty);
		target.blend = 0;
		target.pitch = 2;
		target.behaviorMode = 2;
		target.aiState = 0;

	}

	/**
	 * Moves the kart towards the given position across the lane triangles,
	 * sliding along edges that cannot be crossed.
	 */
	void resolveCollision(int worldY, int worldZ, Kart kart) {
		// Counts passes up; the outer loop allows seven, 0 to 6, before falling back to a full
		// search. lastTriFailSafe is the edge last slid along and triRunOver the triangle the kart
		// came from; together they stop endless sliding against one edge.
		int triesLeft = 0;
		int lastTriFailSafe = -1;
		// The kart's own position fields are overwritten with converted values and converted back
		// only when a containing triangle is found.
		kart.lateralOffset = this.toFixedPosY(kart.lateralOffset);
		kart.frontGap = this.toFixedPosZ(kart.frontGap);
		worldY = this.toFixedPosY(worldY);
		worldZ = this.toFixedPosZ(worldZ);
		short triRunOver = kart.laneStep;

		while (triesLeft <= 6 && kart.laneStep != -1) {
			Kart laneTriangle = this.cars3[kart.laneStep];
			int edgePosition = 0;
			while (true) {
				// Each pass tests the three edges in turn; reaching edgePosition 3 means the
				// target lies inside the current triangle.
				if (edgePosition < 3) {
					int nextEdge;
					if (edgePosition < 2) {
						nextEdge = edgePosition + 1;
					} else {
						nextEdge = 0;
					}
					int edgeOrientation;
					Kart checkEdge;
					Kart vertex0;
					if (laneTriangle.indices[edgePosition] >= 0) {
						edgeOrientation = 0;
						checkEdge = this.cars2[laneTriangle.indices[edgePosition] & 0x7fff];
						vertex0 = this.cars2[laneTriangle.indices[nextEdge] & 0x7fff];
					} else {
						checkEdge = this.cars2[laneTriangle.indices[nextEdge] & 0x7fff];
						vertex0 = this.cars2[laneTriangle.indices[edgePosition] & 0x7fff];
						edgeOrientation = 1;
					}
					// Cross product of the target, relative to the edge start, with the edge
					// normal; its sign tells which side of the edge line the target is on. long
					// arithmetic keeps products of shifted coordinates from overflowing int.
					long isPointOutside = (worldY - ((long) checkEdge.partType << 8))
							* ((long) (vertex0.flags - checkEdge.flags) << 8)
							+ (worldZ - ((long) checkEdge.flags << 8))
							* ((long) (checkEdge.partType - vertex0.partType) << 8);
					// Target is on the inner side of this edge for its orientation, so test the
					// next edge.
					if ((edgeOrientation == 0 || isPointOutside > 0L)
							&& (edgeOrientation != 0 || isPointOutside <= 0L)) {
						++edgePosition;
						continue;
					}
					// (moveZ, moveY) is the normal of the path from the current position to the
					// target. checkTestA and checkTestB give the side of that path each edge end
					// lies on, and triAreaCriteria the side of the edge the current position lies
					// on.
					int moveZ = worldZ - kart.frontGap;
					int moveY = kart.lateralOffset - worldY;
					long checkTestA = (long) ((checkEdge.partType << 8) - kart.lateralOffset) * moveZ
							+ (long) ((checkEdge.flags << 8) - kart.frontGap) * moveY;
					long checkTestB = (long) ((vertex0.partType << 8) - kart.lateralOffset) * moveZ
							+ (long) ((vertex0.flags << 8) - kart.frontGap) * moveY;
					long triAreaCriteria = (kart.lateralOffset - ((long) checkEdge.partType << 8))
							* ((long) (vertex0.flags - checkEdge.flags) << 8)
							+ (kart.frontGap - ((long) checkEdge.flags << 8))
							* ((long) (checkEdge.partType - vertex0.partType) << 8);
					// The path leaves through this edge if its ends straddle the path in the
					// outward sense, or if the kart already sits outside the edge.
					boolean crossesEdge;
					if (edgeOrientation != 0) {
						crossesEdge = checkTestA <= 0L && checkTestB > 0L || triAreaCriteria <= 0L;
					} else {
						crossesEdge = checkTestA > 0L && checkTestB <= 0L || triAreaCriteria > 0L;
					}
					if (!crossesEdge) {
						++edgePosition;
						continue;
					}
					// A neighbour is entered only when its laneStep mask shares a bit with
					// this.angularSpeed. Entering it ends the pass, so the next pass tests the new
					// triangle.
					short nextLaneTriIndex = laneTriangle.activeTrack[edgePosition];
					if (nextLaneTriIndex >= 0
							&& (this.cars3[nextLaneTriIndex].laneStep & this.angularSpeed) != 0) {
						lastTriFailSafe = -1;
						triRunOver = kart.laneStep;
						kart.laneStep = nextLaneTriIndex;
					} else {
						// The same edge of the same triangle blocks again right after a slide:
						// skip it instead of sliding again.
						if (lastTriFailSafe == edgePosition && triRunOver == kart.laneStep) {
							lastTriFailSafe = edgePosition;
							++edgePosition;
							continue;
						}
						// A different edge blocks after a slide in this triangle: drop the move,
						// keep the current position and finish.
						if (lastTriFailSafe != -1 && triRunOver == kart.laneStep) {
							edgePosition = 3;
							worldY = kart.lateralOffset;
							worldZ = kart.frontGap;
						} else {
							// slide the target point along the blocking edge
							long areaX = (long) (vertex0.partType - checkEdge.partType) << 8;
							long areaY = (long) (vertex0.flags - checkEdge.flags) << 8;
							// The target moves along the edge normal by 5/4 of its distance to the
							// edge line, landing a little inside. Example: edge (0,0) to (1,0)
							// gives areaX 256 and areaY 0. Target (100,-40) gives twiceArea 51200
							// and nLen2 262144, so worldZ gains 50 and becomes 10 while worldY
							// stays 100.
							long nLen2 = (areaY * areaY + areaX * areaX) * 4;
							long twiceArea = (areaY * (worldY - (checkEdge.partType << 8))
									- areaX * (worldZ - (checkEdge.flags << 8))) * 5;
							worldY -= (int) (twiceArea * areaY / nLen2);
							worldZ += (int) (areaX * twiceArea / nLen2);
							lastTriFailSafe = edgePosition;
						}
					}
				}

				// A pass that left edgePosition below 3, by entering a neighbour or sliding the
				// target, counts one try and restarts the outer loop.
				if (edgePosition != 3) {
					++triesLeft;
					break;
				}

				// Inside the triangle: store the position back in unconverted form and its
				// interpolated height in angularSpeed.
				if (kart.laneStep >= 0) {
					kart.lateralOffset = this.fromFixedPosY(worldY);
					kart.frontGap = this.fromFixedPosZ(worldZ);
					kart.angularSpeed = this.fixedToPosX(this.heightAt(kart.laneStep, worldY, worldZ));
				}

				return;
			}
		}

		// Reached after seven passes without settling, or when the kart starts with no triangle.
		this.findStartSegment(worldY, worldZ, kart);
	}

	/**
	 * Linear search over the first baseAngle triangles for the first whose three edge tests, the
	 * same as in resolveCollision, place the point inside; enterable masks are not checked. On
	 * success the kart gets that triangle, its position converted back and its height. If no
	 * triangle fits, laneStep stays -1 and this method leaves the position fields alone.
	 */
	private void findStartSegment(int worldY, int worldZ, Kart kart) {
		int segmentLocalIndex = 0;
		kart.laneStep = -1;
		for (; segmentLocalIndex < this.baseAngle; ++segmentLocalIndex) {
			int edgePosition = 0;
			Kart candidateTriangle = this.cars3[segmentLocalIndex];
			for (; edgePosition < 3; ++edgePosition) {
				int nextEdge;
				if (edgePosition < 2) {
					nextEdge = edgePosition + 1;
				} else {
					nextEdge = 0;
				}

				Kart checkEdge;
				int edgeOrientation;
				Kart vertex0;
				if (candidateTriangle.indices[edgePosition] >= 0) {
					checkEdge = this.cars2[candidateTriangle.indices[edgePosition] & 0x7fff];
					edgeOrientation = 0;
					vertex0 = this.cars2[candidateTriangle.indices[nextEdge] & 0x7fff];
				} else {
					edgeOrientation = 1;
					checkEdge = this.cars2[candidateTriangle.indices[nextEdge] & 0x7fff];
					vertex0 = this.cars2[candidateTriangle.indices[edgePosition] & 0x7fff];
				}

				long isPointOutside = (worldY - ((long) checkEdge.partType << 8))
						* ((long) (vertex0.flags - checkEdge.flags) << 8)
						+ (worldZ - ((long) checkEdge.flags << 8))
						* ((long) (checkEdge.partType - vertex0.partType) << 8);
				if (edgeOrientation == 0 ? isPointOutside > 0L : isPointOutside <= 0L) {
					break;
				}
			}

			if (edgePosition == 3) {
				kart.laneStep = (short) segmentLocalIndex;
				kart.lateralOffset = this.fromFixedPosY(worldY);
				kart.frontGap = this.fromFixedPosZ(worldZ);
				kart.angularSpeed = this.fixedToPosX(this.heightAt(segmentLocalIndex, worldY, worldZ));
				return;
			}
		}

	}

	/**
	 * Interpolates vertex heights over the triangle's plane at a converted point and returns the
	 * height scaled by 256. den is the cross product of two edges; a degenerate triangle with den
	 * 0 yields p0's height. Example: p0 (0,0) height 0, p1 (1,0) height 2, p2 (1,1) height 2,
	 * point (128,0). den is -65536, h0 is 0 and h1 is 512 × -32768, so height is 256, which is 1
	 * in vertex units.
	 */
	private int heightAt(int segmentIndex, int worldY, int worldZ) {
		Kart triangle = this.cars3[segmentIndex];
		Kart p0 = this.cars2[triangle.indices[0] & 0x7fff];
		Kart p1 = this.cars2[triangle.indices[1] & 0x7fff];
		Kart p2 = this.cars2[triangle.indices[2] & 0x7fff];
		long vX = worldY - ((long) p0.partType << 8);
		long lZ = worldZ - ((long) p0.flags << 8);
		long p1X = (long) (p2.partType - p1.partType) << 8;
		long p1Z = (long) (p2.flags - p1.flags) << 8;
		long p2X = (long) (p1.partType - p0.partType) << 8;
		long p2Z = (long) (p1.flags - p0.flags) << 8;
		long den = p1X * p2Z - p1Z * p2X;
		long height = (long) p0.laneStep << 8;
		if (den != 0L) {
			long h0 = ((long) (p2.laneStep - p1.laneStep) << 8) * (vX * p2Z - lZ * p2X);
			long h1 = ((long) (p1.laneStep - p0.laneStep) << 8) * (lZ * p1X - vX * p1Z);
			height += (long) (int) ((h0 + h1) / den);
		}

		return (int) height;
	}

	/**
	 * Loads the car model for the id unless it is already current. When it is current, only ignore
	 * matters: true reapplies the wing decal, false does nothing. Ids 0 and 5 share a model, as do
	 * 2 and 4; any other id updates driftX but loads nothing. Since driftX is set before loading,
	 * a repeat call with the same id after a throw takes the already-current branch.
	 */
	public void loadModels(int model, boolean finished, boolean ignore) {
		GameCanvas.assertTrue(model >= 0, "d:\\ptotest\\ff_fugitive\\src\\carappearance_shared.h", 255);
		this.finished = finished;

		Throwable failure;
		try {
			if (this.driftX == model && model >= 0) {
				if (ignore) {
					this.applyWingDecal();
					return;
				}
			} else {
				this.driftX = model;
				switch (model) {
				case 0:
				case 5: {
					this.loadModel("car_tuner.m3g", "wheel.m3g", 645, ignore);

					break;
				}

				case 1: {
					this.loadModel("car_sports.m3g", "wheel.m3g", 649, ignore);

					return;
				}

				case 2:
				case 4: {
					this.loadModel("car_performance.m3g", "wheel.m3g", 653, ignore);

					return;
				}

				case 3: {
					this.loadModel("car_exotic.m3g", "wheel.m3g", 655, ignore);

					return;
				}

				case 6: {
					this.loadModel("car_police_suv.m3g", "wheel.m3g", 647, ignore);

					return;
				}

				}
			}

			return;
		} catch (Exception gExc) {
			failure = gExc;
			failure.printStackTrace();
		} catch (Error gErr) {
			failure = gErr;
		}

		GameCanvas.reportError(0, "d:\\ptotest\\ff_fugitive\\src\\carappearance_shared.h", 323, failure.toString());
	}

	/**
	 * Switches to the record at dataOffset, first unloading the previous record's images when one
	 * was set. dataOffset must be stored before findNearestNode, which reads the record through
	 * it. The name buffer length must be at least 2, because the low bytes of the first two
	 * characters are combined high byte first and checked against an expected value. posX keeps
	 * the buffer length.
	 */
	void loadFont(int dataOffset) {
		if (this.dataOffset >= 0) {
			this.world.unloadImages(this.dataOffset);
		}

		this.dataOffset = dataOffset;
		this.world.hideItems(this.dataOffset);
		this.findNearestNode();
		int charOffset = this.world.readShortAt(663);
		// (word & ~0xffff) >> 16 takes the high 16 bits with their sign, and (short)(word &
		// 0xffff) the low 16 bits; records in packedData hold two shorts per int this way.
		short dataSize = (short) ((this.world.packedData[664] & ~0xffff) >> 16);
		this.nameChars = new char[dataSize];

		for (int i = 0; i < dataSize; ++i) {
			this.nameChars[i] = this.world.readChar(charOffset);
		}

		int value = 0;
		value = (this.nameChars[0] & 0xff) << 8;
		value |= this.nameChars[1] & 0xff;
		GameCanvas.assertTrue(value == 143, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndshare\\cfont_share.hpp", 97);
		this.posX = dataSize;
		this.world.showHud(663);
	}

	/**
	 * Takes a cross product of the slope, reduced by 256, with the test vector and divides by 64;
	 * a nonzero result sets angleStep to 1024. When aiLevel is non-negative, a positive c raises
	 * angularSpeed to at least c and a negative c lowers it to at most c; zero changes nothing.
	 * Example: slope (0, 512) and test (100, 0) give (2 × 100 − 0) >> 6 = 3.
	 */
	private void updateSlope(int slopeX, int slopeZ, int testX, int testZ) {
		boolean found = false;
		int c = (slopeZ >> 8) * testX - (slopeX >> 8) * testZ >> 6;
		if (c > 0) {
			found = true;
			this.angleStep = 1024;
			if (this.aiLevel >= 0 && this.angularSpeed < c) {
				found = true;
				this.angularSpeed = c;
			}
		} else if (c < 0) {
			this.angleStep = 1024;
			found = true;
			if (this.aiLevel >= 0 && this.angularSpeed > c) {
				found = true;
				this.angularSpeed = c;
			}
		}

		if (false && found) {
			this.drawOrder = 0;
			this.pitch = 0;
			Mesh copMesh = this.world.copMesh;
		}
	}

	/**
	 * Needs a loaded record; returns the low half of its first word plus 2.
	 */
	int getRecordSize() {
		GameCanvas.assertTrue(this.dataOffset >= 0, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndshare\\cfont_share.hpp", 240);
		return (short) ((this.world.packedData[this.dataOffset + 0] & 0xffff) >> 0) + 2;
	}

	/**
	 * Nulls every vertex and triangle entry, then drops both arrays and zeroes their counts, so
	 * findStartSegment afterwards finds no triangle.
	 */
	public void clearNodes() {
		if (this.cars2 != null) {
			for (int i = 0; i < this.downforceFactor; ++i) {
				this.cars2[i] = null;
			}
		}

		this.cars2 = null;
		this.downforceFactor = 0;
		if (this.cars3 != null) {
			for (int i = 0; i < this.baseAngle; ++i) {
				this.cars3[i] = null;
			}
		}

		this.cars3 = null;
		this.baseAngle = 0;
	}

	/**
	 * buttonState must have at least four entries; all are set to -1, then the first gets a fixed
	 * value.
	 */
	public void resetState2() {
		for (int i = 0; i < 4; ++i) {
			this.buttonState[i] = -1;
		}

		this.buttonState[0] = 10921638;
		this.angle = 0;
		this.pitch = 0;
		this.behaviorMode = 0;
	}

	/**
	 * Picks the node of the current record nearest, by squared distance, to (velX, alpha,
	 * lateralSpeed) and stores its offset in aiState. Nodes with x above 255 are not measured: the
	 * first of them is kept only while no regular node is chosen, and any regular node replaces
	 * it. Ties keep the earlier node, and an empty list gives -1. Example: position (0,0,0) and
	 * node (3,4,0) give 9 + 16 = 25.
	 */
	private void findNearestNode() {
		short nodeListIndex = (short) ((this.world.packedData[this.dataOffset + 1] & 0xffff) >> 0);
		short numNodes = (short) ((this.world.packedData[nodeListIndex + 0] & ~0xffff) >> 16);
		int bestDistance = Integer.MAX_VALUE;
		int bestNode = -1;
		for (int i = 0; i < numNodes; ++i) {
			int nodeOffset = this.world.readPackedShort(nodeListIndex, i);
			short nodeX = (short) ((this.world.packedData[nodeOffset + 0] & ~0xffff) >> 16);
			short nodeY = (short) ((this.world.packedData[nodeOffset + 0] & 0xffff) >> 0);
			short nodeZ = (short) ((this.world.packedData[nodeOffset + 1] & ~0xffff) >> 16);
			if (nodeX > 255) {
				if (bestNode == -1) {
					bestNode = nodeOffset;
				}
			} else {
				int dx = nodeX - this.velX;
				dx *= dx;
				int dy = nodeY - this.alpha;
				dy *= dy;
				int dz = nodeZ - this.lateralSpeed;
				dz *= dz;
				int distance = dx + dy + dz;
				if (distance < bestDistance) {
					bestDistance = distance;
					bestNode = nodeOffset;
				}
			}
		}

		this.aiState = bestNode;
	}

	/**
	 * Reuses the player findPlayer returns; otherwise copies the record's MIDI bytes from
	 * world.tileData into a new player. The record's first word is the byte offset and the high
	 * half of its second word the size. The low half of that word points at a word whose high half
	 * picks the tileData row. Any failure returns null, and the block release at the end is then
	 * skipped.
	 */
	Player createPlayer(int musicRecord) {
		Player player = this.findPlayer(musicRecord);
		if (player != null) {
			return player;
		} else {
			Player result = null;

			try {
				this.world.loadBlock(musicRecord);
				int musicMidiIndex = (short) ((this.world.packedData[musicRecord + 1] & 0xffff) >> 0);
				musicMidiIndex += 0;
				short bufferIndex = (short) ((this.world.packedData[musicMidiIndex] & ~0xffff) >> 16);
				int musicOffset = (this.world.packedData[musicRecord + 0] & ~0) >> 0;
				short musicSize = (short) ((this.world.packedData[musicRecord + 1] & ~0xffff) >> 16);
				byte[] buffer = new byte[musicSize];

				for (int i = 0; i < buffer.length; ++i) {
					buffer[i] = this.world.tileData[bufferIndex][i + musicOffset];
				}

				ByteArrayInputStream in = new ByteArrayInputStream(buffer, 0,
						buffer.length);
				result = Manager.createPlayer(in, "audio/midi");
				result.addPlayerListener(this);
				// realize then prefetch readies the player to start quickly. It is cached in the
				// first empty of three slots, or not at all when all are taken.
				result.realize();
				result.prefetch();
				for (int i = 0; i < 3; ++i) {
					if (this.playerSlots[i] == null) {
						this.playerSlots[i] = new Kart(musicRecord, result);

						break;
					}
				}

				this.setChannelVolume(musicRecord, this.world.ammo2);
				in.close();
				this.world.releaseBlock(musicRecord);
			} catch (MediaException gRT) {
				return null;
			} catch (Exception gEx) {
				return null;
			} catch (Error gEr) {
				return null;
			}

			return result;
		}
	}

	/**
	 * Loads the sky mesh once for the whole world. Then, only when finished is set, builds the
	 * speed-effect geometry and appearances; appearances must already hold three slots.
	 */
	private void loadEffects(String texturePath) {
		if (this.world.skyMesh == null) {
			Mesh[] model = this.world.loadMeshes(texturePath, 1);
			this.world.skyMesh = model[0];
		}

		if (!this.finished)
			return;
		// One triangle with a narrow base at x ±80 and its tip at z 1500, scaled by 0.001; texture
		// coordinates 0 to 2 are halved to 0 to 1.
		VertexArray va = new VertexArray(3, 3, 2);
		VertexArray vaTexCoord = new VertexArray(3, 2, 2);
		short[] vaPosition = new short[9];
		vaPosition[0] = -80;
		vaPosition[1] = 0;
		vaPosition[2] = 0;
		vaPosition[3] = 0;
		vaPosition[4] = 0;
		vaPosition[5] = 1500;
		vaPosition[6] = 80;
		vaPosition[7] = 0;
		vaPosition[8] = 0;
		short[] tc0 = new short[6];
		tc0[0] = 0;
		tc0[1] = 0;
		tc0[2] = 1;
		tc0[3] = 1;
		tc0[4] = 2;
		tc0[5] = 0;
		va.set(0, 3, vaPosition);
		vaTexCoord.set(0, 3, tc0);
		this.bodyVertices = new VertexBuffer();
		this.bodyVertices.setDefaultColor(-65536);
		this.bodyVertices.setPositions(va, 0.001F, null);
		this.bodyVertices.setTexCoords(0, vaTexCoord, 0.5F, null);
		int[] stripIndices = new int[3];
		stripIndices[0] = 0;
		stripIndices[1] = 1;
		stripIndices[2] = 2;
		int[] stripLength = new int[1];
		stripLength[0] = 3;
		this.effectStrip = new TriangleStripArray(stripIndices, stripLength);
		int mesh = 4;
		int attributes = 3;
		// The quad corners are listed around its edge, so strip order 0,1,3,2 covers it with two
		// triangles; positions are scaled by 0.001 and texture coordinates used as given.
		short[] positions = new short[] { -250, 0, 0, -250, 0, 1200, 250, 0,
				1200, 250, 0, 0 };
		short[] texCoords = new short[] { 0, 0, 0, 1, 1, 1, 1, 0 };
		va = new VertexArray(mesh, attributes, 2);
		vaTexCoord = new VertexArray(mesh, 2, 2);
		va.set(0, mesh, positions);
		vaTexCoord.set(0, mesh, texCoords);
		this.nitroBuffer = new VertexBuffer();
		this.nitroBuffer.setDefaultColor(-65536);
		this.nitroBuffer.setPositions(va, 0.001F, null);
		this.nitroBuffer.setTexCoords(0, vaTexCoord, 1.0F, null);
		int[] stripIndices2 = new int[] { 0, 1, 3, 2 };
		int[] stripLength2 = new int[] { 4 };
		this.nitroStrip = new TriangleStripArray(stripIndices2, stripLength2);
		Texture2D texture = GameCanvas.createTexture("speed_effect.png",
				GameCanvas.loadImage("speed_effect.png"), true);
		// All five appearances share the world's polygon mode and compositing mode and differ only
		// in texture.
		this.appearanceA = new Appearance();
		this.appearanceA.setTexture(0, texture);
		this.appearanceA.setPolygonMode(this.world.polygonMode);
		this.appearanceA.setCompositingMode(this.world.blendXor);
		texture = GameCanvas.createTexture("speedNitro_effect.png",
				GameCanvas.loadImage("speedNitro_effect.png"), true);
		this.appearanceB = new Appearance();
		this.appearanceB.setTexture(0, texture);
		this.appearanceB.setPolygonMode(this.world.polygonMode);
		this.appearanceB.setCompositingMode(this.world.blendXor);
		texture = GameCanvas.createTexture("nitro_01.png",
				GameCanvas.loadImage("nitro_01.png"), true);
		this.appearances[0] = new Appearance();
		this.appearances[0].setTexture(0, texture);
		this.appearances[0].setPolygonMode(this.world.polygonMode);
		this.appearances[0].setCompositingMode(this.world.blendXor);
		texture = GameCanvas.createTexture("nitro_02.png",
				GameCanvas.loadImage("nitro_02.png"), true);
		this.appearances[1] = new Appearance();
		this.appearances[1].setTexture(0, texture);
		this.appearances[1].setPolygonMode(this.world.polygonMode);
		this.appearances[1].setCompositingMode(this.world.blendXor);
		texture = GameCanvas.createTexture("nitro_03.png",
				GameCanvas.loadImage("nitro_03.png"), true);
		this.appearances[2] = new Appearance();
		this.appearances[2].setTexture(0, texture);
		this.appearances[2].setPolygonMode(this.world.polygonMode);
		this.appearances[2].setCompositingMode(this.world.blendXor);
		this.angle2 = 0;
	}

	/**
	 * Sets up the shadow quad and the world's shared render state; every construction changes the
	 * world's compositing and appearance objects. The twelve zero shorts in activeTrack are the
	 * initial positions of the four quad vertices, scaled by 1/32, and the strip uses implicit
	 * indices from 0. buttonState is allocated before resetState2, which writes four entries.
	 * driftX of -1 makes the first loadModels call load a model.
	 */
	public Kart(GameCanvas world, boolean finished) {
		this.world = world;
		this.vertexArray = new VertexArray(4, 3, 2);
		this.bodyVertices2 = new VertexBuffer();
		this.stripLengths = new int[] {4};
		this.shadowStrip = new TriangleStripArray(0, this.stripLengths);
		this.activeTrack = new short[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		this.altRoute = new short[4];
		this.frontWheelOffsets = new float[4][4];
		this.matrixB = new float[4][3];
		this.tempAxis = new float[3];
		this.boneMatrices = new float[2][3];
		this.appearances = new Appearance[3];
		this.keyframes = new float[7][3];
		this.bestTimes = new int[7];
		this.driftX = -1;
		this.finished = finished;
		this.buttonState = new int[4];
		this.resetState2();
		this.bodyMesh = null;
		this.shadowMesh = null;
		this.world.compositing.setBlending(68);
		this.world.compositing.setDepthTestEnable(true);
		this.world.compositing.setDepthWriteEnable(true);
		this.world.appearance.setPolygonMode(this.world.polygonMode);
		this.world.appearance.setCompositingMode(this.world.compositing);
		this.vertexArray.set(0, 4, this.activeTrack);
		this.bodyVertices2.setPositions(this.vertexArray, 0.03125F, null);
		this.bodyVertices2.setDefaultColor(-14869219);
		// The back buffer graphics are created only once, by the first instance that finds them
		// missing.
		if (this.world.backGraphics == null) {
			this.world.backGraphics = this.world.backBuffer3.getGraphics();
		}

		this.fadeLevel = 0.0F;
		this.bestTimes[0] = 0;
		this.bestTimes[1] = 32768;
		this.baseAngle = 0;
	}

	/**
	 * Builds a kart with four wheel objects and a mirror object, no next car and currentIndex -1.
	 */
	public Kart(GameCanvas world, boolean small, boolean fixed) {
		this.world = world;
		this.currentIndex = -1;
		this.keys = new int[16];
		this.wheels = new Kart[4];
		this.bestTimes = new int[4];
		this.buttonState = new int[3];
		this.stripLengths = new int[3];
		this.nextCar = null;
		this.mirrorKart = new Kart(this.world);
		this.transform = new Transform();
		for (int i = 0; i < 4; ++i) {
			this.wheels[i] = new Kart(this.world);
		}
	}

}
