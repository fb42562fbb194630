/*
 * Simulates one kart per instance using fixed point values: forwardX/forwardZ and sideX/sideZ act
 * as unit vectors scaled by 16384, so every velocity change along them is shifted right by 14, and
 * every game.decay result is used as a 16.16 factor. A drive method, either the key driven one or
 * the AI one, first moves speed along the forward vector and then removes sideways velocity with
 * grip based friction. updateSteering turns the steering keys into angularVelocity, and integrate
 * applies the rates to the angles, calls updatePose, and then clamps or wraps pitch and roll. For
 * computer karts, updateWaypoint and computeTargetHeading derive target headings from the waypoint
 * table, with game.karts[0] as the reference kart for gaps, lanes and recorded paths.
 */
package com.ixtatec.fugitive;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/*
 * A kart in the race: driving physics, AI control and waypoint tracking.
 * Positions, speeds and direction vectors are fixed point values.
 */
final class Kart implements PlayerListener {
    private int spinTimer;
    private int spinDirection;
    private Kart linkedKart;
    /**
     * Share of the slip correction that updateSteering suppresses, out of 1024: 0 applies the full
     * correction and 1024 cancels it.
     */
    private int slipDamping;
    private int bumpTimer;
    /**
     * Sideways lane position; computeTargetHeading compares it with game.karts[0].laneOffset to
     * pick a lane shift.
     */
    private int laneOffset;
    private int laneTarget;
    private int laneSpeed;
    private int targetAngle;
    private int steerAngle;
    private int wheelSpin;
    private int wheelAngle;
    private int tiltAngle;
    private int slipAngle;
    private int skidTimer;
    private int sideZ;
    private boolean braking;
    private int groundHeight;
    /**
     * Steering contribution to angularVelocity; updateSteering eases it exponentially toward plus
     * or minus the current steering force, or toward zero with no key held.
     */
    private int steerForce;
    private int steerInput;
    /**
     * Steering only acts while this is at least 2; below that, updateSteering just lets
     * angularVelocity decay.
     */
    private int wheelsOnGround;
    private int soundTimer;
    private int engineSound;
    private int enginePitch;
    private int skidSound;
    private int crashSound;
    private int hornTimer;
    private int smokeTimer;
    private int sparkTimer;
    private int flashTimer;
    private int shakeTimer;
    private int shakeAmount;
    private int bounceTimer;
    private int bounceHeight;
    private int frontWheelHeight;
    private int rearWheelHeight;
    private int leftWheelHeight;
    private int rightWheelHeight;
    private int suspension;
    private int suspensionSpeed;
    /**
     * Divisor of the grip friction in updatePlayerDrive; updateSteering sets it to 9 each grounded
     * frame, while the AI friction divides by 8 instead.
     */
    private int gripDivisor;
    /**
     * Kept between 0 and 2000 by updateSteering and reset to 0 whenever fewer than two wheels
     * touch the ground.
     */
    private int steerHoldTime;
    private int driftTimer;
    private int driftAmount;
    public Kart[] opponents;
    public int pitch;
    public int lapTime;
    public int bestLapTime;
    public int totalTime;
    public short[] pathData;
    public int waypointCount;
    public int waypointIndex;
    public float scale;
    public int lap;
    public int lapCount;
    /**
     * Waypoints by which game.karts[0] is ahead of this kart, counting whole laps; negative when
     * this kart leads.
     */
    public int waypointGap;
    public int rank;
    public int checkpoint;
    public int maxSpeed;
    public int acceleration;
    public int grip;
    public int handling;
    public int weight;
    public int turbo;
    /**
     * updateAiThrottle compares this with maxSpeed >> 5 to decide whether the kart is stuck and
     * should back up.
     */
    public int recentProgress;
    /**
     * Counts down in milliseconds; positive values make an AI kart reverse, and it is floored at
     * -4000, where the stuck check runs.
     */
    public int throttleTimer;
    public int carType;
    public int respawnTimer;
    public int modeTimer;
    public boolean fixedSpeed;
    public int[][] frameData;
    public short modelId;
    public Kart parentKart;
    public int posY;
    public Kart[] wheels;
    /**
     * Five shorts per waypoint: X and Z in position units shifted right by 4, then a 16-bit angle
     * at offset 2.
     */
    public short[] waypoints;
    public short colorId;
    public int forwardZ;
    public short[] indices;
    public short textureId;
    /**
     * Milliseconds of boost left; a boost lasts 3000 and is counted down to exactly 0.
     */
    public int boostTimer;
    public int posX;
    public boolean reversing;
    public char[] name;
    public boolean visible;
    public Mesh shadowMesh;
    public int velocityX;
    public Kart targetKart;
    public Mesh bodyMesh;
    public int throttle;
    /**
     * Selects the alternate lap arithmetic in updateAiDrive and turns off lane following in
     * computeTargetHeading.
     */
    public boolean onNextLap;
    public int colorIndex;
    public boolean recordingPath;
    public int speed;
    /**
     * AI state: 2 and 3 brake until modeTimer passes 3000 and then return to 0, 4 and 9 always
     * brake, 0 and 6 follow the lead kart's lane, and 7 aims straight at game.karts[0].
     */
    public int aiMode;
    /**
     * Heading angle with 8 extra fraction bits; heading >> 8 is compared with the 16-bit angles
     * that have a 65536 range.
     */
    public int heading;
    public boolean rival;
    public boolean finished;
    public int[] lapTimes;
    public int score;
    public boolean followingRoute;
    public int[] splitTimes;
    /**
     * Manhattan distance on X and Z to the camera, refreshed on every integrate call.
     */
    public int distanceToCamera;
    public boolean active;
    public int[] wheelData;
    public int respawnCooldown;
    /**
     * Three slots read and rewritten by computeTargetHeading: target heading, heading difference
     * and lane shift.
     */
    public int[] steerTargets;
    public int animFrame;
    public int boostCount;
    public int[][] vertexData;
    public int[] shadowData;
    /**
     * Sideways unit vector scaled by 16384; the dot product of velocity with it, shifted right by
     * 14, is the lateral speed that friction removes.
     */
    public int sideX;
    public int angularVelocity;
    public int originZ;
    public int trackSegment;
    public String label;
    public int roll;
    /**
     * Forward unit vector scaled by 16384; speed changes are added as forwardX * delta >> 14, so a
     * kart facing straight along X with delta 100 gains exactly 100 in velocityX.
     */
    public int forwardX;
    public int pitchRate;
    public boolean collided;
    public int velocityY;
    public int accumulatedYaw;
    public int posZ;
    public int segmentProgress;
    /**
     * At 25600 or above, integrate wraps pitch and roll instead of clamping them.
     */
    public int airborneLevel;
    public int itemCount;
    public int laneShift;
    public int velocityZ;
    public Transform transform;
    public int rollRate;
    public int bodyTilt;
    public int bodyBounce;
    public int damage;
    public int crashTimer;
    public int invincibleTimer;
    public int accumulatedPitch;
    VertexBuffer trailVertexBuffer;
    TriangleStripArray trailStrips;
    float[][] trailPoints;
    Kart[] nearbyKarts;
    Player enginePlayer;
    Game game;
    Kart[] rivals;
    Kart[] followers;
    VertexArray positions;
    VertexBuffer shadowVertexBuffer;
    TriangleStripArray shadowStrips;
    float[][] wheelPositions;
    float[][] wheelRotations;
    float[] texCoords;
    float[][] skidPoints;
    Appearance bodyAppearance;
    Appearance shadowAppearance;
    Appearance[] appearances;
    VertexBuffer skidVertexBuffer;
    TriangleStripArray skidStrips;
    /**
     * Milliseconds during which updateAiThrottle keeps accelerating toward the desired speed after
     * a corner brake; set to 1000 there.
     */
    int brakeHoldTimer;

    /**
     * The toWorld methods scale a local value by a power of two whose exponent is velocityX,
     * shifting left when it is non negative and right by its magnitude otherwise, and then add the
     * origin of that axis. Example: with velocityX 2, toWorldX(10) returns 40 + posX.
     */
    private int toWorldY(int value) {
        int scaled;
        if (velocityX < 0) {
            scaled = value >> -velocityX;
        } else {
            scaled = value << velocityX;
        }
        return scaled + posY;
    }

    private int toWorldX(int value) {
        int scaled;
        if (velocityX < 0) {
            scaled = value >> -velocityX;
        } else {
            scaled = value << velocityX;
        }
        return scaled + posX;
    }

    private int toWorldZ(int value) {
        int scaled;
        if (velocityX >= 0) {
            scaled = value << velocityX;
        } else {
            scaled = value >> -velocityX;
        }
        return scaled + originZ;
    }

    /**
     * Inverse of toWorldZ: subtracts originZ, then shifts the opposite way. Right shifts round
     * toward minus infinity, so a round trip through a negative exponent can lose low bits.
     */
    private int toLocalZ(int value) {
        int relative = value - originZ;
        if (velocityX < 0) {
            return relative << -velocityX;
        }
        return relative >> velocityX;
    }

    /**
     * With velocityX 2, toLocalX(posX + 40) gives 40 >> 2 = 10, undoing toWorldX(10).
     */
    private int toLocalX(int value) {
        int relative = value - posX;
        if (velocityX >= 0) {
            return relative >> velocityX;
        }
        return relative << -velocityX;
    }

    // Turns the kart from the steering keys; only while at least two wheels touch the ground.
    private void updateSteering(int dt) {
        if (wheelsOnGround >= 2) {
            int decayRate = 40;
            if (throttle <= 0) {
                // Holding the brake (throttle -1024) adds 12 * 64 >> 6 = 12, so steering settles
                // at rate 52 instead of 40.
                decayRate = 40 + (12 * (-throttle >> 4) >> 6);
            }
            // Steering force falls as speed rises and scales with grip over 64. With speed 0 and
            // grip 64: 1104000 >> 8 = 4312, then 4312 * 64 >> 6 = 4312; at speed 10000 it drops to
            // 2593.
            int maxForce = (1104000 - Math.abs(speed) * 44 >> 8) * grip >> 6;
            if (maxForce > 16384) {
                maxForce = 16384;
            }
            // Full force needs an absolute speed of at least 1024, because speed >> 2 is clamped
            // to plus or minus 256. At speed 512 the factor is 128, giving half force, and
            // reversing flips the sign, so steering is mirrored when going backward.
            int speedFactor = speed >> 2;
            if (speedFactor <= 256) {
                if (speedFactor < -256) {
                    speedFactor = -256;
                }
            } else {
                speedFactor = 256;
            }
            int force = maxForce * speedFactor >> 8;
            if (throttle <= 0) {
                // Braking strengthens the turn: with throttle -1024, (-throttle >> 4) is 64 and
                // force grows by 64/128, so it rises by half before being capped at 16384.
                force += force * (-throttle >> 4) >> 7;
                if (force > 16384) {
                    force = 16384;
                }
            }
            // Bits 4 and 0x100000 steer one way, bits 8 and 0x400000 the other; with neither pair
            // held, the steering force only decays.
            if ((game.keyState & 4) != 4 && (game.keyState & 0x100000) != 1048576) {
                if ((game.keyState & 8) != 8 && (game.keyState & 0x400000) != 4194304) {
                    steerForce = steerForce * game.decay(-dt * 20) >> 16;
                    steerHoldTime -= dt * 2;
                } else {
                    // Counter steering against a positive spin adds twice the spin to the force,
                    // so the kart recovers from a turn faster.
                    if (angularVelocity > 0) {
                        force += angularVelocity * 2;
                    }
                    if (force > 16384) {
                        force = 16384;
                    }
                    // Adding, scaling and then subtracting the force moves steerForce
                    // exponentially toward -force instead of toward zero; the mirrored branch
                    // below settles at +force.
                    steerForce += force;
                    steerForce = steerForce * game.decay(-dt * decayRate) >> 16;
                    steerForce -= force;
                }
            } else {
                if (angularVelocity < 0) {
                    force -= angularVelocity * 2;
                }
                if (force > 16384) {
                    force = 16384;
                }
                steerForce -= force;
                steerForce = steerForce * game.decay(-dt * decayRate) >> 16;
                steerForce += force;
            }
            int clamped;
            if (steerHoldTime <= 2000) {
                if (steerHoldTime < 0) {
                    clamped = 0;
                    steerHoldTime = clamped;
                }
            } else {
                clamped = 2000;
                steerHoldTime = clamped;
            }
            if (steerHoldTime <= 2000) {}
            gripDivisor = 9;
            // Only the part of angularVelocity beyond the steering contribution is damped at rate
            // 125 and pulled toward zero by 4 * dt, without crossing zero; steerForce is added
            // back afterwards.
            angularVelocity -= steerForce;
            angularVelocity = angularVelocity * game.decay(-dt * 125) >> 16;
            if (angularVelocity <= 0) {
                angularVelocity += dt * 4;
                if (angularVelocity > 0) {
                    angularVelocity = 0;
                }
            } else {
                angularVelocity -= dt * 4;
                if (angularVelocity < 0) {
                    angularVelocity = 0;
                }
            }
            angularVelocity += steerForce;
            // Slip angle feeds a counter rotation, clamped to plus or minus 16384 and reduced by
            // slipDamping. Example: slip 8192, slipDamping 0 and dt 16 give 8192 * 20 * 16 >> 11 =
            // 1280.
            int slip = slipAngle * 80 >> 8;
            if (slip <= 16384) {
                if (slip < -16384) {
                    slip = -16384;
                }
            } else {
                slip = 16384;
            }
            int correction = (slip * (1024 - slipDamping) >> 10) * dt * 20 >> 11;
            angularVelocity -= correction;
            return;
        }
        // With fewer than two wheels on the ground, steering input is ignored and rotation decays
        // slowly at rate 8.
        angularVelocity = angularVelocity * game.decay(-dt * 8) >> 16;
        steerHoldTime = 0;
    }

    public void integrate(int dt) {
        // Advances the three angles by their rates times dt; heading takes angularVelocity, so
        // steering acts through this call.
        distanceToCamera = Math.abs(posX - game.cameraX) + Math.abs(posZ - game.cameraZ);
        pitch += pitchRate * dt;
        roll += rollRate * dt;
        heading += angularVelocity * dt;
        if (0 != 0) {
            accumulatedPitch += pitchRate * dt;
            accumulatedYaw += angularVelocity * dt;
            if (Math.abs(accumulatedPitch) <= Math.abs(16777216)) {
                if (Math.abs(accumulatedPitch) > Math.abs(6553600)) {
                    velocityY -= 3584 * dt >> 10;
                    if (posY < 10) {
                        velocityY = 0;
                    }
                } else {
                    posY += velocityY * dt >> 10;
                }
            } else {
                accumulatedPitch = 0;
                Mesh mesh = game.sceneMesh;
            }
            if (Math.abs(accumulatedYaw) > Math.abs(16777216)) {
                accumulatedYaw = 0;
                Mesh mesh = game.sceneMesh;
            }
            int limit;
            if (roll <= 1048576) {
                if (roll < -1048576) {
                    limit = -1048576;
                    roll = limit;
                }
            } else {
                limit = 1048576;
                roll = limit;
            }
        }
        // updatePose sees the angles before the clamp or wrap below, so a value past the limit can
        // be posed for one frame.
        updatePose();
        if (0 == 0) {
            int limit;
            // Below the airborne threshold, pitch and roll are held within plus or minus 2097152;
            // when roll is already inside, the method returns before the shared assignment to
            // roll.
            if (airborneLevel < 25600) {
                int pitchLimit;
                if (pitch <= 2097152) {
                    if (pitch < -2097152) {
                        pitchLimit = -2097152;
                        pitch = pitchLimit;
                    }
                } else {
                    pitchLimit = 2097152;
                    pitch = pitchLimit;
                }
                if (roll <= 2097152) {
                    if (roll >= -2097152) {
                        return;
                    }
                    limit = -2097152;
                } else {
                    limit = 2097152;
                }
            } else {
                // wrap pitch and roll into the signed 24-bit range
                pitch += 8388608;
                // Example: pitch 8388610 becomes 16777218, masks to 2 and ends at -8388606, so
                // values wrap within -8388608 to 8388607.
                pitch &= 0xffffff;
                pitch -= 8388608;
                roll += 8388608;
                roll &= 0xffffff;
                limit = roll - 8388608;
            }
            roll = limit;
        }
    }

    // Throttle, brake and boost from the player's keys, then lateral friction.
    private void updatePlayerDrive(int dt) {
        braking = false;
        reversing = false;
        // Bits 2 or 0x1000000 brake; otherwise bits 0x200000 or 0x100 start a boost, and with
        // neither, accelerateMode 1 forces full throttle. In every other case throttle keeps its
        // previous value.
        if ((game.keyState & 2) != 2 && (game.keyState & 0x1000000) != 16777216) {
            if ((game.keyState & 0x200000) == 0 && (game.keyState & 0x100) == 0) {
                if (game.accelerateMode == 1) {
                    throttle = 500000000;
                }
            } else if (game.raceTime > 5000 && boostCount > 0 && boostTimer <= 0) {
                boostTimer = 3000;
                game.boostDisplayTime = 3000;
                boostCount--;
            }
        } else {
            throttle = -1024;
            braking = true;
        }
        if (boostTimer > 0) {
            boostTimer -= dt;
            if (boostTimer < 0) {
                boostTimer = 0;
            }
        }
        int delta;
        int newVelocityZ;
        int baseVelocityZ;
        int directionZ;
        // With throttle 0 and no boost, both deceleration amounts below are zero, so the kart
        // coasts.
        if (throttle <= 0 && boostTimer <= 0) {
            // Braking while nearly stopped switches to reverse: speed eases exponentially toward
            // -15000 at rate dt >> 1, and braking is cleared so the rest of the frame sees
            // reversing instead.
            if (braking && speed < 64) {
                int target = ((speed + 15000) * game.decay(-dt >> 1) >> 16) - 15000;
                velocityX += forwardX * (target - speed) >> 14;
                velocityZ += forwardZ * (target - speed) >> 14;
                reversing = true;
                braking = false;
            } else if (speed > 0) {
                // Deceleration is dt * 4 * -throttle >> 10, so full brake removes 4 per
                // millisecond; the cap at speed stops the kart at zero instead of sending it
                // backward.
                int amount = dt * 4 * -throttle >> 10;
                if (amount > speed) {
                    amount = speed;
                }
                velocityX -= forwardX * amount >> 14;
                newVelocityZ = velocityZ - (forwardZ * amount >> 14);
                velocityZ = newVelocityZ;
            } else if (speed < 0) {
                delta = dt * 4 * -throttle >> 10;
                if (delta > -speed) {
                    delta = -speed;
                }
                velocityX += forwardX * delta >> 14;
                baseVelocityZ = velocityZ;
                directionZ = forwardZ;
                newVelocityZ = baseVelocityZ + (directionZ * delta >> 14);
                velocityZ = newVelocityZ;
            }
        } else {
            // Above -16 the speed eases exponentially toward maxSpeed at rate dt * acceleration >>
            // 8; when rolling backward faster than that, it is first raised by 4 per millisecond
            // toward zero.
            if (speed > -16) {
                int currentSpeed = speed;
                int target;
                if (boostTimer > 0) {
                    // A boost raises the ceiling by 3000 and acceleration by 300 only for this
                    // calculation; maxSpeed is restored right after.
                    maxSpeed += 3000;
                    target = ((currentSpeed - maxSpeed) * game.decay(-(dt * (acceleration + 300)) >> 8) >> 16) + maxSpeed;
                    maxSpeed -= 3000;
                } else {
                    target = ((currentSpeed - maxSpeed) * game.decay(-(dt * acceleration) >> 8) >> 16) + maxSpeed;
                }
                velocityX += forwardX * (target - speed) >> 14;
                baseVelocityZ = velocityZ;
                directionZ = forwardZ;
                delta = target - speed;
            } else {
                delta = dt * 4;
                if (delta > -speed) {
                    delta = -speed;
                }
                velocityX += forwardX * delta >> 14;
                baseVelocityZ = velocityZ;
                directionZ = forwardZ;
            }
            newVelocityZ = baseVelocityZ + (directionZ * delta >> 14);
            velocityZ = newVelocityZ;
        }
        // Lateral friction of dt * grip / gripDivisor is capped at the current sideways speed, so
        // that component shrinks toward zero without reversing. Example: dt 20, grip 64 and
        // gripDivisor 9 remove up to 142.
        int lateral = velocityX * sideX + velocityZ * sideZ >> 14;
        int correctedVelocityZ;
        if (lateral <= 0) {
            int friction = dt * grip / gripDivisor;
            if (friction > -lateral) {
                friction = -lateral;
            }
            velocityX += sideX * friction >> 14;
            correctedVelocityZ = velocityZ + (sideZ * friction >> 14);
        } else {
            int friction = dt * grip / gripDivisor;
            int applied;
            if (friction > lateral) {
                applied = lateral;
            } else {
                applied = friction;
            }
            velocityX -= sideX * applied >> 14;
            correctedVelocityZ = velocityZ - (sideZ * applied >> 14);
        }
        velocityZ = correctedVelocityZ;
    }

    // Throttle and brake for a computer driven kart, then lateral friction.
    private void updateAiDrive(int dt) {
        if (brakeHoldTimer > 0) {
            brakeHoldTimer -= dt;
        }
        braking = false;
        // Modes 2 and 3 still brake in the frame where the timer returns them to mode 0.
        if (aiMode == 2 || aiMode == 3) {
            if (modeTimer > 3000) {
                aiMode = 0;
            }
            braking = true;
        }
        if (aiMode == 4 || aiMode == 9) {
            braking = true;
        }
        int playerProgress;
        int ownLaps;
        // With onNextLap, both waypoint indices enter with their signs flipped and one lap is
        // added on each side before the subtraction.
        if (onNextLap) {
            playerProgress = -game.karts[0].waypointIndex + (game.karts[0].lap + 1) * waypointCount - -waypointIndex;
            ownLaps = lap + 1;
        } else {
            // Example with 20 waypoints: the reference kart is on lap 1 at waypoint 3 and this
            // kart is on lap 1 at waypoint 5, giving 3 + 20 - 5 - 20 = -2. A rival that far ahead
            // brakes.
            playerProgress = game.karts[0].waypointIndex + game.karts[0].lap * waypointCount - waypointIndex;
            ownLaps = lap;
        }
        waypointGap = playerProgress - ownLaps * waypointCount;
        if (rival && waypointGap < 0) {
            braking = true;
        }
        // updateAiThrottle can set braking itself, so the braking block below may run in the same
        // frame that throttle was evaluated.
        if (!braking) {
            updateAiThrottle(dt);
        }
        if (braking) {
            // Braking removes 4, or 6 for a rival, per millisecond, capped so the speed stops at
            // zero from either direction.
            int brakeRate = 4;
            if (rival) {
                brakeRate = 6;
            }
            int newVelocityZ;
            if (speed <= 0) {
                if (speed < 0) {
                    int amount = dt * brakeRate;
                    if (amount > -speed) {
                        amount = -speed;
                    }
                    velocityX += forwardX * amount >> 14;
                    newVelocityZ = velocityZ + (forwardZ * amount >> 14);
                    velocityZ = newVelocityZ;
                }
            } else {
                int amount = dt * brakeRate;
                if (amount > speed) {
                    amount = speed;
                }
                velocityX -= forwardX * amount >> 14;
                newVelocityZ = velocityZ - (forwardZ * amount >> 14);
                velocityZ = newVelocityZ;
            }
        }
        // Same sideways friction as the player path, but with a fixed divisor of 8 instead of
        // gripDivisor.
        int lateral = velocityX * sideX + velocityZ * sideZ >> 14;
        int correctedVelocityZ;
        if (lateral > 0) {
            int friction = dt * grip >> 3;
            int applied;
            if (friction <= lateral) {
                applied = friction;
            } else {
                applied = lateral;
            }
            velocityX -= sideX * applied >> 14;
            correctedVelocityZ = velocityZ - (sideZ * applied >> 14);
        } else {
            int friction = dt * grip >> 3;
            if (friction > -lateral) {
                friction = -lateral;
            }
            velocityX += sideX * friction >> 14;
            correctedVelocityZ = velocityZ + (sideZ * friction >> 14);
        }
        velocityZ = correctedVelocityZ;
    }

    // Accelerates a computer driven kart towards its target speed, adjusted by its gap to the player.
    private void updateAiThrottle(int dt) {
        throttleTimer -= dt;
        // Once the timer bottoms out at -4000, too little recent progress counts as being stuck
        // and starts 1500 ms of reversing, or 3000 for a rival.
        if (throttleTimer < -4000) {
            throttleTimer = -4000;
            if (recentProgress < maxSpeed >> 5) {
                throttleTimer = 1500;
                if (rival) {
                    throttleTimer += 1500;
                }
            }
        }
        // Rivals and fixed speed karts only back up when the reference kart is more than 2
        // waypoints ahead; reverse speed eases toward -15000.
        if (throttleTimer > 0 && (!rival && !fixedSpeed || waypointGap > 2)) {
            int target = ((speed + 15000) * game.decay(-dt >> 1) >> 16) - 15000;
            velocityX += forwardX * (target - speed) >> 14;
            velocityZ += forwardZ * (target - speed) >> 14;
            return;
        }
        if (speed > -64) {
            int desiredSpeed = maxSpeed;
            if (!fixedSpeed) {
                int adjustment = 0;
                if (waypointGap <= 0) {
                    if (waypointGap < 0) {
                        // Leading the reference kart slows the kart, more strongly as the lead
                        // nears behindRange. Example: behindBoost 10 and behindRange 5 give -2560
                        // / 3 = -853 at gap -2 and the full -2560 from gap -5 on. Gaps from 0 up
                        // to aheadRange change nothing.
                        if (waypointGap > -game.behindRange) {
                            adjustment = -(game.behindBoost << 8) / (game.behindRange + waypointGap);
                        } else {
                            adjustment = -(game.behindBoost << 8);
                        }
                    }
                } else if (waypointGap >= game.aheadRange) {
                    adjustment = game.aheadBoost << 8;
                }
                if (game.raceSettings.mode == 2) {
                    adjustment *= 2;
                }
                desiredSpeed += adjustment;
                // The floor of 6400 applies before the rank penalty, so non rival karts can still
                // end up below it.
                if (desiredSpeed < 6400) {
                    desiredSpeed = 6400;
                }
                if (!rival) {
                    // Each place further back in rank costs an eighth of maxSpeed.
                    desiredSpeed -= (rank - 1) * (maxSpeed >> 3);
                } else {
                    adjustRivalSpeed(desiredSpeed);
                }
            }
            // Braking for corners: with speed 6000, an absolute steerAngle of 13312 gives 6000 *
            // 52 = 312000, over 307200, so the kart brakes and holds the brake flag for 1000 ms.
            if (braking || speed * (Math.abs(steerAngle) >> 8) > 307200) {
                braking = true;
                brakeHoldTimer = 1000;
                return;
            }
            // While brakeHoldTimer runs, this branch is taken even when the kart is above the
            // desired speed, so speed eases toward the target at the gentler rate.
            if (speed < desiredSpeed || brakeHoldTimer > 0) {
                int decayArg = -(dt * acceleration) >> 8;
                int newSpeed = ((speed - desiredSpeed) * game.decay(decayArg) >> 16) + desiredSpeed;
                velocityX += forwardX * (newSpeed - speed) >> 14;
                velocityZ += forwardZ * (newSpeed - speed) >> 14;
                return;
            }
            if (speed > desiredSpeed) {
                // Dividing by 24 instead of shifting by 8 gives a decay argument about ten times
                // larger, so slowing down converges faster than speeding up.
                int decayArg = -(dt * acceleration) / 24;
                int newSpeed = ((speed - desiredSpeed) * game.decay(decayArg) >> 16) + desiredSpeed;
                velocityX += forwardX * (newSpeed - speed) >> 14;
                velocityZ += forwardZ * (newSpeed - speed) >> 14;
                return;
            }
        } else {
            // Reversing faster than 64 brakes, and updateAiDrive's braking block then takes the
            // speed toward zero.
            braking = true;
        }
    }

    // Advances along the waypoints and updates the angle the kart should head for.
    private void updateWaypoint(int dt) {
        int angle;
        if (game.raceSettings.mode == 2) {
            if (recordingPath) {
                // The very large start value makes the first waypoint always recorded; after that,
                // a new point needs a squared distance of at least 10000, which is 100 units in
                // the coordinates shifted right by 4.
                int lastDistance = 268435455;
                if (waypointIndex > 0) {
                    short lastX = waypoints[(waypointIndex - 1) * 5 + 0];
                    short lastZ = waypoints[(waypointIndex - 1) * 5 + 1];
                    int dx = lastX - (posX >> 4);
                    int dz = lastZ - (posZ >> 4);
                    lastDistance = dx * dx + dz * dz;
                }
                if (lastDistance >= 10000) {
                    waypoints[waypointIndex * 5 + 0] = (short) (posX >> 4);
                    waypoints[waypointIndex * 5 + 1] = (short) (posZ >> 4);
                    // The heading is stored as a 16-bit angle with 16384 subtracted; once the next
                    // point exists, the previous point's angle is replaced by the direction
                    // between the two points.
                    waypoints[waypointIndex * 5 + 2] = (short) ((heading >> 8) - 16384 & 0xffff);
                    if (waypointIndex > 0) {
                        short segmentAngle = (short) (((Game.atan2(waypoints[waypointIndex * 5 + 0] - waypoints[(waypointIndex - 1) * 5 + 0],
                                waypoints[waypointIndex * 5 + 1] - waypoints[(waypointIndex - 1) * 5 + 1]) & 0xffffff) >> 8) - 16384 & 0xffff);
                        waypoints[(waypointIndex - 1) * 5 + 2] = segmentAngle;
                    }
                    waypointIndex = (waypointIndex + 1) % waypointCount;
                }
                // Slots from the recorder's index up to game.karts[1].waypointIndex - 3 are filled
                // with the current point, wrapping past the end when that kart's index is lower.
                // Example with 50 waypoints, recorder at 10 and karts[1] at 5: slots 10 to 49 and
                // 0 to 2 are filled.
                if (game.karts[1].waypointIndex < waypointIndex) {
                    for (int index = waypointIndex; index < waypointCount; index++) {
                        waypoints[index * 5 + 0] = (short) (posX >> 4);
                        waypoints[index * 5 + 1] = (short) (posZ >> 4);
                        waypoints[index * 5 + 2] = (short) ((heading >> 8) - 16384 & 0xffff);
                    }
                    for (int index = 0; index < game.karts[1].waypointIndex - 2; index++) {
                        waypoints[index * 5 + 0] = (short) (posX >> 4);
                        waypoints[index * 5 + 1] = (short) (posZ >> 4);
                        waypoints[index * 5 + 2] = (short) ((heading >> 8) - 16384 & 0xffff);
                    }
                    return;
                }
                for (int index = waypointIndex; index < game.karts[1].waypointIndex - 2; index++) {
                    waypoints[index * 5 + 0] = (short) (posX >> 4);
                    waypoints[index * 5 + 1] = (short) (posZ >> 4);
                    waypoints[index * 5 + 2] = (short) ((heading >> 8) - 16384 & 0xffff);
                }
                return;
            }
            // follow the path recorded by the player
            waypoints = game.karts[0].waypoints;
            waypointCount = game.karts[0].waypointCount;
            int dx = game.karts[0].posX - posX >> 4;
            int dz = game.karts[0].posZ - posZ >> 4;
            int distanceSquared = dx * dx + dz * dz;
            // More than 1000 units away, counted after the shift right by 4, and with the respawn
            // timers allowing it, the kart is moved to its next waypoint with all rates, angles
            // and velocity cleared.
            if (distanceSquared > 1000000 && respawnTimer > 3000 && respawnCooldown < 3000) {
                respawnTimer = 0;
                waypointIndex = (waypointIndex + 1) % waypointCount;
                pitchRate = 0;
                pitch = 0;
                rollRate = 0;
                roll = 0;
                angularVelocity = 0;
                posX = waypoints[waypointIndex * 5 + 0] << 4;
                posZ = waypoints[waypointIndex * 5 + 1] << 4;
                respawnCooldown = 0;
                velocityY = 0;
                velocityZ = 0;
                velocityX = 0;
                respawnAt(waypointIndex);
            }
            // Close to the reference kart, the index snaps to one behind that kart's index;
            // otherwise the kart advances when within a squared distance of 50000 of its current
            // waypoint.
            if (distanceSquared <= 500000) {
                if (game.karts[0].waypointIndex > 0) {
                    waypointIndex = game.karts[0].waypointIndex - 1;
                }
            } else {
                dx = waypoints[waypointIndex * 5 + 0] - (posX >> 4);
                dz = waypoints[waypointIndex * 5 + 1] - (posZ >> 4);
                if (dx * dx + dz * dz < 50000) {
                    waypointIndex = (waypointIndex + 1) % waypointCount;
                }
            }
            // dx and dz still hold the last offset computed, toward the reference kart when close
            // and toward the waypoint otherwise; negating them and keeping the top 16 of 24 bits
            // gives the angle.
            angle = (Game.atan2(-dx << 20, -dz << 20) & 0xffffff) >> 8;
        } else {
            if (!followingRoute) {
                steerAlongPath(dt);
            } else {
                steerAlongTrack();
            }
            // The result of steerAlongPath or steerAlongTrack is offset by 16384, a quarter of the
            // 65536 range used for these angles.
            angle = targetAngle + 16384;
        }
        targetAngle = angle;
    }

    // Fills steerTargets with the target heading, the heading difference and the lane shift.
    private void computeTargetHeading() {
        int target = steerTargets[0];
        int difference = steerTargets[1];
        int shift = steerTargets[2];
        if (aiMode != 7) {
            if (!onNextLap && (aiMode == 0 || aiMode == 6)) {
                // The waypoint gap is wrapped into roughly half a lap either way, then scaled by
                // 256 and refined with the segmentProgress difference shifted right by 6.
                int gap = game.karts[0].waypointIndex - waypointIndex;
                if (gap >= -waypointCount >> 1) {
                    if (gap > waypointCount >> 1) {
                        gap -= waypointCount;
                    }
                } else {
                    gap += waypointCount;
                }
                int progress = (gap << 8) + (game.karts[0].segmentProgress - segmentProgress >> 6);
                // Lane following only starts when this kart is ahead of the reference kart by more
                // than 90 progress units.
                if (progress < -90) {
                    if (aiMode == 6) {
                        int laneDelta = game.karts[0].laneOffset - laneOffset << 1;
                        // The allowed shift shrinks as the lead grows and reaches 0 once progress
                        // is below -4 times maxLaneShift. Example: maxLaneShift 100 and progress
                        // -200 give a limit of 50, so a laneDelta of 80 is cut to 50.
                        shift = game.maxLaneShift + (progress >> 2);
                        if (shift < 0) {
                            shift = 0;
                        }
                        if (laneDelta <= shift) {
                            if (laneDelta >= -shift) {
                                shift = laneDelta;
                            } else {
                                shift = -shift;
                            }
                        }
                        target += shift;
                        laneShift = shift;
                    } else {
                        // Mode 0 steers half of the lane difference, clamped to plus or minus
                        // maxLaneShift, and leaves laneShift unchanged.
                        shift = game.karts[0].laneOffset - laneOffset;
                        if (shift <= game.maxLaneShift) {
                            if (shift < -game.maxLaneShift) {
                                shift = -game.maxLaneShift;
                            }
                        } else {
                            shift = game.maxLaneShift;
                        }
                        target += shift / 2;
                    }
                }
            }
        } else {
            // head straight for the player
            targetAngle = (Game.atan2(-(game.karts[0].posX - posX) << 16, -(game.karts[0].posZ - posZ) << 16) & 0xffffff) >> 8;
            target = targetAngle;
            difference = targetAngle - (heading >> 8);
            // Moving target by a full 65536 keeps it within half a turn of heading >> 8, so the
            // kart turns the short way around.
            if (difference <= 32768) {
                if (difference < -32768) {
                    target += 65536;
                }
            } else {
                target -= 65536;
            }
            laneShift = 0;
        }
        steerTargets[0] = target;
        steerTargets[1] = difference;
        steerTargets[2] = shift;
    }
}
