package com.ixtatec.fugitive;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

final class Kart implements PlayerListener {
	private int lapProgress, baseHeight;
	private int angleStep, gearRatio, brakeInput;
	private int dirX, dirY, heading, angleDelta, dirZ, dot;
	private int grip, dotTerm, angleSlot, dragZ;
	private boolean airborne;
	private int engineRpm, angleOffset, crashCount, aiLevel;
	private int centerTerm, checkpointIndex, pitchAngle, frontSep, fuelLevel;
	private int damage2, brakeHeat, clutchPosition, dy, frontProj, mode, flashTimer;
	private int collisionTimer, dirX2, alphaLevel, anchorX, anchorY, bestLap, finishTime2;
	private int bounceTimer, dampLevel, boostLevel, bumpTimer;
	public Kart[] wheels;
	public int driftX;
	public int angle;
	public int bounceOffset;
	public int damage;
	public short[] altRoute;
	public int checkpointCount;
	public int gear;
	public float fadeLevel;
	public int lapsLeft, checkpoint, bonus;
	public int lane;
	public int finishTime;
	public int maxTorque, gripBase, brakeForce, forceBoost, brakeForceRear, detailLevel, baseTorque;
	public int reverseFlag, angularVel, ageTicks, stateTimer;
	public boolean active;
	public Kart mirrorKart;
	public int altitude;
	public Kart[] siblings;
	public short[] indices;
	public int dataOffset;
	public short[] activeTrack;
	public int lateralOffset;
	public int posX;
	public boolean dirty;
	public boolean culled;
	public Mesh bodyMesh;
	public int velX;
	public Mesh shadowMesh;
	public int downforceFactor;
	public boolean braking;
	public int behaviorMode;
	public boolean onTrack;
	public int lateralSpeed;
	public int aiState;
	public int heading2;
	public boolean finished;
	public boolean dead;
	public int cash;
	public boolean active2;
	public int cameraDistance;
	public boolean alive;
	public int[] bestTimes;
	public int distance;
	public int[] cameraPos;
	public int cameraLag;
	public int lastGear;
	public int[] axleData;
	public int delayMs;
	public int angularSpeed, frontGap, baseAngle, driftY, cosHeading, accelerationValue;
	public boolean paused;
	public int boostCharge;
	public int pitch, posY, cameraY;
	public int effectDistance, bodyColor, aiSteering, blend;
	public Transform transform;
	public int rollRate, angle2, alpha, maxSteerLeft, drag, cosAngle, drawOrder;
	VertexBuffer bodyVertices;
	TriangleStripArray effectStrip;
	float[][] keyframes;
	GameWorld world;
	VertexArray vertexArray;
	VertexBuffer bodyVertices2;
	TriangleStripArray shadowStrip;
	float[][] frontWheelOffsets;
	float[][] matrixB;
	float[][] boneMatrices;
	Appearance appearanceB;
	Appearance[] appearances;
	VertexBuffer nitroBuffer;
	TriangleStripArray nitroStrip;
	int pendingEvent;

	public void draw()
	{
		if (paused) {
			return;
		}

		if (this.onTrack && world.bestLapTime == 2) {
			this.ageTicks = 0;
		} else {
			boolean outside = -world.sinFixed(world.baseY >> 8) * (posX - world.buttonWidth) + -world.cosFixed(world.baseY >> 8) * (posY - world.buttonHeight) < -1536 * 16384;
			culled = outside;
			if (!outside) {
				if (this.cameraDistance < 8000) {
					mirrorKart.activeTrack[0] = (short)(wheels[0].lateralOffset >> 11);
					mirrorKart.activeTrack[1] = (short)((wheels[0].angularSpeed >> 11) + 2);
					mirrorKart.activeTrack[2] = (short)(-wheels[0].frontGap >> 11);
					mirrorKart.activeTrack[3] = (short)(wheels[1].lateralOffset >> 11);
					mirrorKart.activeTrack[4] = (short)((wheels[1].angularSpeed >> 11) + 2);
					mirrorKart.activeTrack[5] = (short)(-wheels[1].frontGap >> 11);
					mirrorKart.activeTrack[6] = (short)(wheels[2].lateralOffset >> 11);
					mirrorKart.activeTrack[7] = (short)((wheels[2].angularSpeed >> 11) + 2);
					mirrorKart.activeTrack[8] = (short)(-wheels[2].frontGap >> 11);
					mirrorKart.activeTrack[9] = (short)(wheels[3].lateralOffset >> 11);
					mirrorKart.activeTrack[10] = (short)((wheels[3].angularSpeed >> 11) + 2);
					mirrorKart.activeTrack[11] = (short)(-wheels[3].frontGap >> 11);
					mirrorKart.vertexArray.set(0, 4, mirrorKart.activeTrack);
					mirrorKart.world.graphics3D.render(mirrorKart.bodyVertices2, mirrorKart.shadowStrip, mirrorKart.world.appearance, null);
				}
				if (this.cameraDistance < 25000) {
					this.ageTicks = 0;
					if (this.alive) {
						this.setPartsFromTrack(this.gear);
						boostCharge = 0;
						altitude = wheels[0].angularSpeed >> 8;
						this.baseHeight = altitude;
						aiLevel = 0;
						this.updateTransform();
					}
					this.mirrorKart.drawModel(this.transform, this.airborne);
					if (this.finished) {
						Kart mirror = this.mirrorKart;
						if (mirror.world.carMesh != null && mirror.world.blinkMesh != null) {
							// Blink phase is offset per lane
							int phase = (Math.abs(this.lane) + 1) * 100;
							if (this.effectDistance < 19200) {
								if (((mirror.world.ticks + phase >> 7) & 2) == 2) {
									mirror.world.menuTransform.set(this.transform);
									mirror.world.menuTransform.postTranslate(mirror.matrixB[0][0], mirror.matrixB[0][1], mirror.matrixB[0][2]);
									mirror.world.graphics3D.render(mirror.world.blinkMesh, mirror.world.menuTransform);
								}
								if (((mirror.world.ticks + phase >> 7) + 1 & 2) == 2) {
									mirror.world.menuTransform.set(this.transform);
									mirror.world.menuTransform.postTranslate(mirror.matrixB[1][0], mirror.matrixB[1][1], mirror.matrixB[1][2]);
									mirror.world.graphics3D.render(mirror.world.carMesh, mirror.world.menuTransform);
								}
							}
						}
					}
				}
			}
		}
	}

	public void drawModel(Transform transform, boolean drawCar) {
		if (bodyMesh != null) {
			world.graphics3D.render(bodyMesh, transform);
		}
		for (int i = 0; i < 4; i++) {
			world.menuTransform.set(transform);
			world.menuTransform.postTranslate(frontWheelOffsets[i][0], frontWheelOffsets[i][1] + altRoute[i] * 0.00390625F, frontWheelOffsets[i][2]);
			if (i < 2) {
				world.menuTransform.postRotate(behaviorMode >> 7, 0.0F, 1.0F, 0.0F);
			}
			world.menuTransform.postRotate(-pitch >> 5, 1 / 1.0F, 0 / 1.0F, 0 / 1.0F);
			if (frontWheelOffsets[i][0] > 0) {
				world.menuTransform.postRotate(180.0F, 0.0F, 1.0F, 0.0F);
			}
			world.graphics3D.render(world.skyMesh, world.menuTransform);
		}

		if (shadowMesh != null) {
			world.graphics3D.render(shadowMesh, transform);
		}

		if (drawCar && world.carMesh != null) {
			// Wrap the heading difference into the signed 24-bit range
			int delta = this.angle - (world.baseY & 16777215);
			if (delta > 8388608) {
				delta -= 16777216;
			} else if (delta < -8388608) {
				delta += 16777216;
			}
			float fAngle = Math.abs(delta) * 2.1457672E-5F;
			if (fAngle < 90.0F) {
				float scale = 0.7F * ((60.0F - fAngle) / 60.0F);
				if (scale > 0.0F) {
					world.menuTransform.set(transform);
					world.menuTransform.postTranslate(matrixB[2][0], matrixB[2][1], matrixB[2][2]);
					world.menuTransform.postScale(scale, scale, scale);
					this.world.graphics3D.render(world.carMesh, world.menuTransform);

					world.menuTransform.set(transform);
					world.menuTransform.postTranslate(matrixB[3][0], matrixB[3][1], matrixB[3][2]);
					world.menuTransform.postScale(scale, scale, scale);
					this.world.graphics3D.render(world.carMesh, world.menuTransform);
				}
			}
		}

		if (this.finished && (world.flags & 1<<12) != (1<<12)) {
			if (world.units != null && world.units[0].lateralOffset > 0) {
				if (angle2 > 2) {
					angle2 = 0;
				}

				Appearance appearance = appearances[angle2];

				if (world.state != 3) {
					++angle2;
				}

				for (int i = 0; i < 2; i++) {
					world.menuTransform.set(transform);
					world.menuTransform.postTranslate(boneMatrices[i][0], boneMatrices[i][1], boneMatrices[i][2]);
					world.graphics3D.render(nitroBuffer, nitroStrip, appearance, world.menuTransform);
				}
			}

			drawSpinners(transform);
		}
	}

	private void drawSpinners(Transform transform) {
		if (world.units != null && world.units[0].lateralOffset > 0 && bodyVertices != null) {
			baseAngle = angle;

			if (keyframes[0] == null) {
				return;
			}

			int speedDelta = (world.units[0].distance / 4) - 2000 + (10000 + (3000 - world.units[0].lateralOffset) / 2);
			if (speedDelta < 0) {
				return;
			}

			float speedFactor = 2.0E-4F * speedDelta;

			if (baseAngle - this.angle > 8388608) {
				baseAngle -= 16777216;
			} else if (baseAngle - this.angle < -8388608) {
				baseAngle += 16777216;
			}

			baseAngle -= this.angle;
			baseAngle = (baseAngle >> 4) * (world.negLookup(-800) >> 4) >> 8;
			baseAngle += this.angle;
			Appearance appearance = appearanceB;

			fadeLevel = (speedFactor + fadeLevel * 9.0F) / 10.0F;

			for (int i = 0; i < 7; i++) {
				world.menuTransform.set(transform);
				world.menuTransform.postTranslate(this.keyframes[i][0], this.keyframes[i][1], this.keyframes[i][2]);
				world.menuTransform.postRotate((baseAngle - this.angle) * 2.1457672E-5F, 0 / 1.0F, 1 / 1.0F, 0 / 1.0F);
				world.menuTransform.postRotate(-(world.units[0].driftX * 2.1457672E-5F), 1 / 1.0F, 0 / 1.0F, 0 / 1.0F);
				world.menuTransform.postScale(this.fadeLevel, 1 / 1.0F, this.fadeLevel);
				if (this.world.state != 3) {
					this.bestTimes[i] += world.units[0].distance * 1700 >> 12;
					this.bestTimes[i] &= 65535;
				}

				((Transformable)appearance.getTexture(0)).setTranslation(0.0F, this.bestTimes[i] * -7.6293945E-6F, 0.0F);
				((Transformable)appearance.getTexture(0)).translate(0.0F, this.world.units[0].distance * -7.6293945E-6F, 0.0F);
				// Alpha pulses with the texture scroll, colour stays white
				int color = (128 + (world.sinFixed(this.bestTimes[i] + 49152) >> 7)) << 24 | 0xffffff;
				bodyVertices.setDefaultColor(color);
				world.graphics3D.render(this.bodyVertices, this.effectStrip, appearance, this.world.menuTransform);
			}
		}
	}

	private void updateSteering(int damageScale) {
		if (this.aiLevel >= 2 && this.aiState != 4 && world.raceTime > 5000) {
			int target = this.heading;
			if (this.finished) {
				if (this.aiState == 3) {
					target += 16384;
				} else if (this.aiState == 2) {
					target -= 16384;
				}
			}

			this.heading2 &= 16777215;
			int headingError = this.heading - (this.heading2 >> 8);
			if (headingError > 32768) {
				target -= 65536;
			} else if (headingError < -32768) {
				target += 65536;
			}

			int maxTurn = 552000 * 2 - (Math.abs(this.lateralSpeed) * 44) >> 8;
			if (maxTurn > 16384) {
				maxTurn = 16384;
			}

			if (this.airborne) {
				maxTurn += maxTurn >> 9;
			}

			if (maxTurn > 16384) {
				maxTurn = 16384;
			}

			if (this.finished && Math.abs(headingError) > '耀') {
				maxTurn *= 3;
				if (maxTurn > 16384) {
					maxTurn = 16384;
				}
			}

			int speedFactor = Math.abs(this.lateralSpeed >> 2);
			if (speedFactor > 256) {
				speedFactor = 256;
			}

			maxTurn = maxTurn * speedFactor >> 8;
			int slip = this.dirZ << 2;
			if (slip > maxTurn) {
				slip = maxTurn;
			} else if (slip < -maxTurn) {
				slip = -maxTurn;
			}

			if (this.reverseFlag > 0) {
				slip = -slip;
			}

			target -= slip;
			if (this.finished) {
				this.cameraPos[0] = target;
				this.cameraPos[1] = headingError;
				this.cameraPos[2] = 0;
				this.updateCamera();
				target = this.cameraPos[0];
			} else {
				this.cameraPos[2] = 0;
				this.updateAi();
			}

			int steerGoal = this.cameraPos[2];
			if (this.aiSteering >= steerGoal) {
				if (this.aiSteering > steerGoal) {
					this.aiSteering -= damageScale << 1;
					if (this.aiSteering < steerGoal) {
						this.aiSteering = steerGoal;
					}
				}
			} else {
				this.aiSteering += damageScale << 1;
				if (this.aiSteering > steerGoal) {
					this.aiSteering = steerGoal;
				}
			}

			target += this.aiSteering;
			int turn = target - (this.heading2 >> 8);
			if (turn > maxTurn) {
				turn = maxTurn;
			} else if (turn < -maxTurn) {
				turn = -maxTurn;
			}

			if (this.finished && this.aiState != 8 && 3 * Math.abs(this.dotTerm) > Math.abs(this.lateralSpeed) << 1) {
				this.aiState = 8;
				this.stateTimer = 0;
			}

			if (this.finished && this.aiState == 8) {
				if (this.stateTimer > 2000) {
					this.aiState = '\u0000';
					this.stateTimer = 0;
				}

				this.angularSpeed = this.angularSpeed * world.negLookup(-damageScale * 8) >> 16;
			} else {
				this.angularSpeed -= turn;
				this.angularSpeed = this.angularSpeed * world.negLookup(-damageScale * 75) >> 16;
				if (this.angularSpeed > 0) {
					this.angularSpeed -= damageScale * 4;
					if (this.angularSpeed < 0) {
						this.angularSpeed = 0;
					}
				} else {
					this.angularSpeed += damageScale * 4;
					if (this.angularSpeed > 0) {
						this.angularSpeed = 0;
					}
				}

				this.angularSpeed += turn;
			}

			int push = this.dotTerm * 80 >> 8;
			if (push > 16384) {
				push = 16384;
			} else if (push < -16384) {
				push = -16384;
			}

			push = push * (1024 - this.angleStep) >> 10;
			push = push * damageScale * 20 >> 11;
			this.angularSpeed -= push;
			return;
		}
		this.angularSpeed = this.angularSpeed * world.negLookup(-damageScale * 8) >> 16;
	}

	public void reset(int lane)
	{
		if (mirrorKart == null) {
			mirrorKart = new Kart(world, false);
		}
		this.lane = lane;
		this.indices = null;
		this.checkpointCount = 0;
		this.activeTrack = null;
		this.altRoute = null;
		finished = false;
		onTrack = false;
		boostLevel = 0;
		bumpTimer = 0;
		airborne = false;
		dirty = false;
		braking = false;
		active2 = false;
		active = false;
		paused = false;
		culled = false;
		alive = false;
		dead = false;
		engineRpm = 0;
		downforceFactor = 0;
		lateralOffset = 0;
		lastGear = 3;
		angleOffset = 0;
		altitude = 0;
		posY = 0;
		posX = 0;
		boostCharge = 0;
		blend = 0;
		velX = 0;
		heading2 = 0;
		driftY = 0;
		driftX = 0;
		angularSpeed = 0;
		rollRate = 0;
		accelerationValue = 0;
		distance = 0;
		crashCount = 0;
		aiLevel = 0;
		lapProgress = 0;
		baseHeight = 0;
		cameraDistance = 0;
		angleStep = 0;
		gear = 0;
		lapsLeft = 0;
		checkpoint = 0;
		bonus = 0;
		finishTime = 0;
		maxTorque = 1400 * 10;
		forceBoost = 1400 * 10;
		gripBase = 100;
		brakeForce = 85;
		brakeForceRear = 85;
		detailLevel = 128;
		baseTorque = this.maxTorque;
		reverseFlag = 0;
		angularVel = 0;
		ageTicks = 0;
		bounceOffset = 0;
		aiState = 0;
		stateTimer = 0;
		effectDistance = 0;
		gearRatio = 0;
		brakeInput = 0;
		aiSteering = 0;
		cameraY = 0;
		dirX = 0;
		dirY = 0;
		heading = 0;
		angleDelta = 0;
		dirZ = 0;
		dot = 0;
		damage = 0;
		grip = 0;
		cosHeading = 0;
		dataOffset = 0;
		cameraLag = 0;
		alpha = 0;
		lateralSpeed = 0;
		dotTerm = 0;
		angleSlot = 0;
		delayMs = 0;
		dragZ = 0;
		frontGap = 0;
		baseAngle = 0;
		angle2 = 0;
		angle = 0;
		centerTerm = 0;
		checkpointIndex = 0;
		pitchAngle = 0;
		frontSep = 0;
		fuelLevel = 0;
		damage2 = 0;
		brakeHeat = 0;
		clutchPosition = 0;
		dy = 0;
		frontProj = 0;
		mode = 0;
		flashTimer = 0;
		collisionTimer = 0;
		dirX2 = 0;
		alphaLevel = 0;
		anchorX = 0;
		anchorY = 0;
		bestLap = 0;
		finishTime2 = 0;
		drawOrder = 0;
		pitch = 0;
		pendingEvent = 0;
		bounceTimer = 0;
		dampLevel = 0;
		cash = 112;
		bodyColor = 0;
		behaviorMode = 250;
		maxSteerLeft = 540;
		drag = 210;
		cosAngle = 580;
		new Kart(world);
	}

	private static int readInt(byte []buffer, int pos)
	{
		return (buffer[pos + 0] << 24) | ((buffer[pos + 1] & 0xFF) << 16) | ((buffer[pos + 2] & 0xFF) << 8) | (buffer[pos + 3] & 0xFF);

	}

	private static int readShort(byte []buffer, int pos)
	{
		return (buffer[pos + 0] << 8) | (buffer[pos + 1] & 0xFF);
	}

	private static void writeShort(byte []buffer, int value, int pos)
	{
		buffer[pos + 0] = (byte)(value >> 8);
		buffer[pos + 1] = (byte)value;
	}

	private static void writeInt(byte []buffer, int value, int pos)
	{
		buffer[pos + 0] = (byte)(value >> 24);
		buffer[pos + 1] = (byte)(value >> 16);
		buffer[pos + 2] = (byte)(value >> 8);
		buffer[pos + 3] = (byte)value;
	}

	public void deleteProfile() {
		try {
			RecordStore.deleteRecordStore("FFF_profile");
		}
		catch (RecordStoreNotFoundException e) { }
		catch (RecordStoreException e) {
			resetGame();
		}
		saveProfile(false);
	}

	public void setSpeed(int speed) {
		this.angularSpeed = speed;
	}

	public void playerUpdate(Player player, String event, Object data) {
	}

	public void setIndices(short []indices, int checkpointCount, int distance) {
		this.indices = indices;
		this.checkpointCount = checkpointCount;
	}

	Kart(GameWorld canvas, Kart other) {
		this(canvas, false, false, false, false, false);
	}
}
