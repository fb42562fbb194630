/*
 * Advances one kart's physics and tracks its place on the course. applySurfacePhysics runs a
 * height spring with gravity, then pitch and roll rates driven by the four suspension values.
 * applyCornerCollision sweeps the edges between the four wheel karts against the world.
 * checkCollision tests two karts as rotated boxes, then calls computeContact and resolveCollision
 * in that order. scanForwardSegment, scanBackSegment and updateRankOffset keep the current
 * checkpoint, lateral offset, progress fraction and distance to units[0] up to date. Public fields
 * such as angle, angle2, frontGap and baseAngle double as scratch that checkCollision writes and
 * computeContact reads.
 */
package com.ixtatec.fugitive;
import javax.microedition.media.PlayerListener;

final class Kart implements PlayerListener {
    /**
     * Surface and ground height from the previous applySurfacePhysics call. The spring branch runs
     * only when the previous surface was also 4, and the ground rise is measured against
     * lastGroundHeight.
     */
    private int lastSurface;
    private int lastGroundHeight;
    /**
     * Scratch probe for applyCornerCollision, loaded with one wheel's state before each sweep and
     * then compared with the target wheel.
     */
    private Kart nextCar;
    private int trackOffset;
    /**
     * dot and dirY are the direction of the segment being scanned, at table scale shifted right by
     * four; segmentProj is the position's projection on it, measured from the neighbouring
     * checkpoint.
     */
    private int dot;
    private int dirY;
    private int heading;
    private int curvature;
    private int brakeInput;
    private int segmentProj;
    /**
     * scanForwardSegment uses this as a timer, in dt units, since the last switch between the main
     * and the alternative line.
     */
    private int baseHeight;
    private int lastGrip;
    /**
     * centerTerm, checkpointIndex and pitchAngle are this kart's box extent projected onto the
     * other kart's axes; checkCollision writes them for both karts.
     */
    private int centerTerm;
    private int checkpointIndex;
    private int pitchAngle;
    /**
     * frontSep, fuelLevel, damage2 and brakeHeat are the absolute relative velocity along this
     * kart's forward and side axes and the other kart's forward and side axes, scaled by
     * impulseScale/1024; the overlap test uses them as a look-ahead margin.
     */
    private int frontSep;
    private int fuelLevel;
    private int damage2;
    private int brakeHeat;
    /**
     * Offset to the other kart and its projections on both karts' axes, at the same scale as posX.
     */
    private int relX;
    private int relY;
    private int frontProj;
    private int sideProj;
    private int otherFrontProj;
    private int otherSideProj;
    /**
     * Written by computeContact: normal in (dirX2, alphaLevel), contact point in (anchorX,
     * anchorY), the chosen gap in bestLap and the matching speed margin in finishTime2.
     */
    private int dirX2;
    private int alphaLevel;
    private int anchorX;
    private int anchorY;
    private int bestLap;
    private int finishTime2;
    public Kart[] wheels;
    public int pitch;
    public int angle;
    public short[] altRoute;
    public int checkpointCount;
    /**
     * Index of the current checkpoint row; the scanners move it by at most one per call.
     */
    public int gear;
    public int lapsLeft;
    public int finishTime;
    public int ageTicks;
    public boolean active;
    public int height;
    public Kart[] bodyParts;
    /**
     * Checkpoint table of five shorts per checkpoint: x and y (shifted left by four to match posX
     * and posY), a 16-bit heading, and in column 4 an index into world.indexData, with negative
     * values storing -i-1.
     */
    public short[] indices;
    public short[] holder;
    public int posX;
    public int velX;
    public boolean ready;
    public int behaviorMode;
    public boolean onTrack;
    public int lateralSpeed;
    public int heading2;
    /**
     * True while scanForwardSegment measures against world.frameData instead of world.indexData.
     */
    public boolean dead;
    public int[] wheelLoad;
    public boolean visible;
    public int[] suspension;
    public int frontGap;
    public int baseAngle;
    public int roll;
    public int pitchRate;
    public boolean paused;
    public int verticalSpeed;
    public int posY;
    public int cameraY;
    public int counter;
    public int blend;
    public int rollRate;
    public int angle2;
    public int maxSteerLeft;
    public int timer;
    GameCanvas world;

    /**
     * Integrates height and vertical speed on surface 4, then the pitch and roll rates. speed
     * scales how fast a change in ground height lifts the kart, and grip scales the rate damping.
     * Results depend on consecutive calls, since lastSurface and lastGroundHeight decide whether
     * the spring runs and how fast the ground rises.
     */
    private void applySurfacePhysics(int dt, int speed, int surface, int grip, int groundHeight) {
        if (surface == 4) {
            int clearance = 48;
            // Ground height is quartered here, and lastGroundHeight stores it in that same
            // quartered form.
            groundHeight >>= 2;
            // A wheelLoad[5] below 32768 cuts both velocity components by 8% per call and raises
            // the minimum height to groundHeight + 200, up from groundHeight - 48.
            if (wheelLoad[5] < 32768) {
                velX = (int) (velX * 0.92F);
                blend = (int) (blend * 0.92F);
                clearance = -200;
                if (onTrack) {
                    this.world.airTimer = 0;
                    // fallTimer counts dt while this lasts and clears when it ends. The reset
                    // below returns before lastSurface and lastGroundHeight are saved.
                    this.world.fallTimer += dt;
                    // stuck off the ground too long: put the kart back on its checkpoint
                    if (this.world.fallTimer > 4000) {
                        pitchRate = 0;
                        pitch = 0;
                        this.rollRate = 0;
                        roll = 0;
                        this.world.fallTimer = 0;
                        posX = indices[gear * 5 + 0] << 4;
                        posY = indices[gear * 5 + 1] << 4;
                        resetState(gear);
                        return;
                    }
                }
            } else if (onTrack) {
                this.world.fallTimer = 0;
            }
            // The spring needs two surface-4 calls in a row; on the first such call, or with no
            // grip, the kart only falls under gravity.
            if (this.lastSurface == 4 && grip > 0) {
                // damped spring between the kart and the ground
                int rise = (groundHeight - this.lastGroundHeight) * speed >> 6;
                // Velocity and offset from the rest height 8 below the ground, each with extra
                // fraction bits; scaled is the sine coefficient of the closed-form solution built
                // from them.
                int momentum = verticalSpeed - rise << 8 << 8;
                int rest = groundHeight - 8;
                int offset = height - rest << 8;
                int scaled = (momentum + offset * 39) / 2453;
                // decay gives the exponential envelope and cos/sin the oscillation phase over dt,
                // so the spring is solved in closed form for the step.
                int decay = this.world.springDecay(dt * -10000 >> 18);
                int cos = this.world.cosShort(100000 * dt >> 18);
                int sin = this.world.sinShort(100000 * dt >> 18);
                int newOffset = decay * (offset * cos + scaled * sin >> 16) >> 14;
                // Floor of -2500 keeps the kart no more than about ten height units below rest
                // once shifted back by 8.
                if (newOffset < -2500) {
                    newOffset = -2500;
                }
                int newSpeed = (-39 * newOffset + (2453 * decay >> 12) * (-offset * sin + scaled * cos >> 18) >> 8 >> 8) + rise;
                int newHeight = (newOffset >> 8) + rest;
                // fallHeight is free fall with gravity 3584 per 1024 dt. If the spring would pull
                // the kart below that path, the kart falls instead, so the ground never pulls
                // harder than gravity. With dt=16 the speed drops by 56 and the squared term
                // rounds to 0.
                int fallHeight = height + (verticalSpeed * dt >> 10) - (3584 * dt * dt >> 20);
                if (newHeight < fallHeight) {
                    height = fallHeight;
                    verticalSpeed -= 3584 * dt >> 10;
                } else {
                    verticalSpeed = newSpeed;
                    height = newHeight;
                }
                // On hitting the floor, vertical speed is raised to at least the ground's own
                // rise, so a rising ground carries the kart up.
                if (height < groundHeight - clearance) {
                    height = groundHeight - clearance;
                    if (verticalSpeed < rise) {
                        verticalSpeed = rise;
                    }
                }
            } else {
                // Plain ballistic step with the same gravity, clamped to the same floor.
                height += (verticalSpeed * dt >> 10) - (3584 * dt * dt >> 20);
                verticalSpeed -= 3584 * dt >> 10;
                if (height < groundHeight - clearance) {
                    height = groundHeight - clearance;
                }
            }
        }
        // Saved for every surface, so the next call can see a change of surface.
        this.lastSurface = surface;
        this.lastGroundHeight = groundHeight;
        this.lastGrip = grip;
        boolean reverseRoll;
        // Suspension 0 and 1 against 2 and 3 drive pitch; 0 and 2 against 1 and 3 drive roll. Past
        // 2097152 in absolute pitch the pitch torque is inverted. The roll torque is inverted when
        // exactly one of pitch and roll is past that bound.
        if (Math.abs(pitch) <= 2097152) {
            pitchRate += (suspension[0] - suspension[2] + (suspension[1] - suspension[3])) * dt >> 3;
            reverseRoll = Math.abs(roll) > 2097152;
        } else {
            pitchRate -= (suspension[0] - suspension[2] + (suspension[1] - suspension[3])) * dt >> 3;
            reverseRoll = Math.abs(roll) < 2097152;
        }
        if (reverseRoll) {
            this.rollRate = this.rollRate - ((suspension[0] - suspension[1] + (suspension[2] - suspension[3])) * dt >> 2);
        } else {
            this.rollRate = this.rollRate + ((suspension[0] - suspension[1] + (suspension[2] - suspension[3])) * dt >> 2);
        }
        // Both rates decay exponentially, faster with larger dt and grip. Pitch uses factor 20;
        // roll uses 5 when wheelLoad[5] is positive and 10 otherwise.
        pitchRate = pitchRate * this.world.expDecay(-dt * 20 * grip) >> 16;
        int rollDamping = wheelLoad[5] > 0 ? 5 : 10;
        this.rollRate = this.rollRate * this.world.expDecay(-dt * rollDamping * grip) >> 16;
    }

    /**
     * For onTrack karts, tests the edges 0-1, 2-3, 0-2 and 1-3 between wheel karts. It moves the
     * nextCar probe from the first wheel toward the second with world.leftButton.resolveCollision.
     * If the probe ends anywhere other than the second wheel, that edge is blocked and the
     * velocity is pushed along a side or forward direction. Bits 1, 2, 4 and 8 of hits record the
     * blocked edges.
     */
    private void applyCornerCollision(int dt) {
        if (onTrack) {
            // Each push is direction component * 10 * dt >> 14; for example, a component of 16384
            // with dt=16 gives 160.
            int sideX = -world.sinFixed(heading2 >> 8);
            int backSideX = -sideX;
            int hits = 0;
            int sideY = -world.cosFixed(heading2 >> 8);
            // The probe is compared with the target wheel afterwards, so it is reloaded from the
            // starting wheel before every sweep.
            nextCar.lateralOffset = wheels[0].lateralOffset;
            nextCar.frontGap = wheels[0].frontGap;
            nextCar.angularSpeed = wheels[0].angularSpeed;
            nextCar.laneStep = wheels[0].laneStep;
            world.leftButton.resolveCollision(wheels[1].lateralOffset, wheels[1].frontGap, nextCar);
            if (nextCar.lateralOffset != wheels[1].lateralOffset || nextCar.frontGap != wheels[1].frontGap) {
                // Edges 0-1 and 2-3 push in opposite directions, and so do 0-2 and 1-3.
                velX -= sideX * 10 * dt >> 14;
                hits = 1;
                blend -= sideY * 10 * dt >> 14;
            }
            nextCar.lateralOffset = wheels[2].lateralOffset;
            nextCar.frontGap = wheels[2].frontGap;
            nextCar.angularSpeed = wheels[2].angularSpeed;
            nextCar.laneStep = wheels[2].laneStep;
            world.leftButton.resolveCollision(wheels[3].lateralOffset, wheels[3].frontGap, nextCar);
            if (nextCar.lateralOffset != wheels[3].lateralOffset || nextCar.frontGap != wheels[3].frontGap) {
                velX += sideX * 10 * dt >> 14;
                blend += sideY * 10 * dt >> 14;
                hits |= 2;
            }
            nextCar.lateralOffset = wheels[0].lateralOffset;
            nextCar.frontGap = wheels[0].frontGap;
            nextCar.angularSpeed = wheels[0].angularSpeed;
            nextCar.laneStep = wheels[0].laneStep;
            world.leftButton.resolveCollision(wheels[2].lateralOffset, wheels[2].frontGap, nextCar);
            if (nextCar.lateralOffset != wheels[2].lateralOffset || nextCar.frontGap != wheels[2].frontGap) {
                hits |= 4;
                velX += sideY * 10 * dt >> 14;
                blend += backSideX * 10 * dt >> 14;
            }
            nextCar.lateralOffset = wheels[1].lateralOffset;
            nextCar.frontGap = wheels[1].frontGap;
            nextCar.angularSpeed = wheels[1].angularSpeed;
            nextCar.laneStep = wheels[1].laneStep;
            world.leftButton.resolveCollision(wheels[3].lateralOffset, wheels[3].frontGap, nextCar);
            if (nextCar.lateralOffset != wheels[3].lateralOffset || nextCar.frontGap != wheels[3].frontGap) {
                velX -= sideY * 10 * dt >> 14;
                blend -= backSideX * 10 * dt >> 14;
                hits |= 8;
            }
            // world.enemyCount adds dt while any edge stays blocked and clears on a free step;
            // past 4000 the kart is put back on its current checkpoint.
            if (hits == 0) {
                world.enemyCount = 0;
            } else {
                world.enemyCount += dt;
                // blocked for too long: put the kart back on its checkpoint
                if (world.enemyCount > 4000) {
                    posX = indices[gear * 5 + 0] << 4;
                    posY = indices[gear * 5 + 1] << 4;
                    resetState(gear);
                    return;
                }
            }
        }
    }

    /**
     * Picks the separating axis with the least penetration among the gaps checkCollision left:
     * frontGap and baseAngle on this kart's axes, angle2 and angle on the other's. The largest,
     * least negative gap wins. Every branch overwrites the defaults below.
     */
    private void computeContact(Kart other) {
        int sin = world.sinFixed(heading2 >> 8);
        int cos = -world.cosFixed(heading2 >> 8);
        int otherSin = world.sinFixed(other.heading2 >> 8);
        int otherCos = -world.cosFixed(other.heading2 >> 8);
        dirX2 = 0;
        alphaLevel = 1;
        anchorX = 0;
        anchorY = 0;
        // An axis of the other kart wins, angle2 if it beats angle and angle otherwise. The
        // contact point starts at this kart's position, offset by its projected extent plus speed
        // margin along the axis and by its extent across it, rotated by the other kart's heading.
        if (angle2 > angle && angle2 > frontGap && angle2 > baseAngle || angle2 <= angle && angle > frontGap && angle > baseAngle) {
            if (angle2 > angle) {
                int along = centerTerm + checkpointIndex + damage2;
                int across = world.indexBuffer[(heading2 - other.heading2 >> 16 & 0x7f) + 64] * (maxSteerLeft - behaviorMode) >> 14;
                int normalY;
                // The sign of otherFrontProj tells which face of the other kart is touched. It
                // flips the offsets and picks the normal's sign, which the two negations below
                // then reverse.
                if (otherFrontProj < 0) {
                    along = -along;
                    across = -across;
                    dirX2 = otherCos;
                    normalY = otherSin;
                } else {
                    dirX2 = -otherCos;
                    normalY = -otherSin;
                }
                alphaLevel = normalY;
                dirX2 = -dirX2;
                alphaLevel = -alphaLevel;
                anchorX = posX + (otherCos * along - otherSin * across >> 14);
                anchorY = posY + (otherSin * along + otherCos * across >> 14);
                bestLap = angle2;
                finishTime2 = damage2;
                return;
            }
            int along = centerTerm + pitchAngle + brakeHeat;
            int across = world.indexBuffer[((other.heading2 - heading2 >> 16) + 64 & 0x7f) + 64] * (maxSteerLeft - behaviorMode) >> 14;
            int normalY;
            if (otherSideProj < 0) {
                dirX2 = -otherSin;
                across = -across;
                normalY = otherCos;
                along = -along;
            } else {
                dirX2 = otherSin;
                normalY = -otherCos;
            }
            alphaLevel = normalY;
            dirX2 = -dirX2;
            alphaLevel = -alphaLevel;
            anchorX = posX + (otherCos * across - otherSin * along >> 14);
            anchorY = posY + (otherSin * across + otherCos * along >> 14);
            bestLap = angle;
            finishTime2 = brakeHeat;
            return;
        }
        // One of this kart's axes wins instead. The other kart's corner becomes the contact point,
        // rotated by this kart's heading, and the normal is not negated.
        if (frontGap > baseAngle) {
            int along = other.centerTerm + other.checkpointIndex + frontSep;
            int across = world.indexBuffer[(other.heading2 - heading2 >> 16 & 0x7f) + 64] * (other.maxSteerLeft - other.behaviorMode) >> 14;
            int normalY;
            if (frontProj >= 0) {
                dirX2 = -cos;
                normalY = -sin;
            } else {
                along = -along;
                normalY = sin;
                across = -across;
                dirX2 = cos;
            }
            alphaLevel = normalY;
            anchorX = other.posX + (cos * along - sin * across >> 14);
            anchorY = other.posY + (sin * along + cos * across >> 14);
            bestLap = frontGap;
            finishTime2 = frontSep;
            return;
        }
        int along = other.centerTerm + other.pitchAngle + fuelLevel;
        int across = world.indexBuffer[((heading2 - other.heading2 >> 16) + 64 & 0x7f) + 64] * (other.maxSteerLeft - other.behaviorMode) >> 14;
        int normalY;
        // sideProj's sign picks the face on this kart's side axis, the same way frontProj does
        // above.
        if (sideProj >= 0) {
            normalY = -cos;
            dirX2 = sin;
        } else {
            dirX2 = -sin;
            along = -along;
            across = -across;
            normalY = cos;
        }
        alphaLevel = normalY;
        anchorX = other.posX + (cos * across - sin * along >> 14);
        anchorY = other.posY + (sin * across + cos * along >> 14);
        bestLap = baseAngle;
        finishTime2 = fuelLevel;
    }

    /**
     * Box-versus-box test for two karts, using behaviorMode and maxSteerLeft as each kart's
     * extents along its forward and side axes. Runs only when neither kart is paused and at least
     * one has ageTicks of 2000 or less.
     */
    public void checkCollision(Kart other, int impulseScale, int diffScale) {
        if (!paused && !other.paused && (other.ageTicks <= 2000 || ageTicks <= 2000)) {
            int sin = world.sinFixed(heading2 >> 8);
            int cos = -world.cosFixed(heading2 >> 8);
            int otherSin = world.sinFixed(other.heading2 >> 8);
            int otherCos = -world.cosFixed(other.heading2 >> 8);
            // relative velocity projected on both karts' axes
            frontSep = (Math.abs(cos * (velX - other.velX) + sin * (blend - other.blend)) >> 14) * impulseScale >> 10;
            fuelLevel = (Math.abs(-sin * (velX - other.velX) + cos * (blend - other.blend)) >> 14) * impulseScale >> 10;
            damage2 = (Math.abs(otherCos * (velX - other.velX) + otherSin * (blend - other.blend)) >> 14) * impulseScale >> 10;
            brakeHeat = (Math.abs(-otherSin * (velX - other.velX) + otherCos * (blend - other.blend)) >> 14) * impulseScale >> 10;
            // The heading difference is cut to its top bits and masked to the table size; the
            // offsets of 32 and 64 read other phases of the same table.
            short diagonal = world.indexBuffer[(other.heading2 - heading2 >> 16 & 0x3f) + 32];
            short sinDiff = world.indexBuffer[other.heading2 - heading2 >> 16 & 0x7f];
            short cosDiff = world.indexBuffer[(other.heading2 - heading2 >> 16) + 64 & 0x7f];
            // Projected extents: centerTerm comes from the diagonal entry and behaviorMode, and
            // the other two from the side extent maxSteerLeft - behaviorMode. The same terms are
            // written into other so that computeContact can read both karts.
            centerTerm = diagonal * (behaviorMode * 92682 >> 8) >> 22;
            checkpointIndex = sinDiff * (maxSteerLeft - behaviorMode) >> 14;
            pitchAngle = cosDiff * (maxSteerLeft - behaviorMode) >> 14;
            other.centerTerm = diagonal * (other.behaviorMode * 92682 >> 8) >> 22;
            other.checkpointIndex = sinDiff * (other.maxSteerLeft - other.behaviorMode) >> 14;
            other.pitchAngle = cosDiff * (other.maxSteerLeft - other.behaviorMode) >> 14;
            relX = other.posX - posX;
            relY = other.posY - posY;
            frontProj = -relX * cos - relY * sin >> 14;
            sideProj = relX * sin - relY * cos >> 14;
            otherFrontProj = relX * otherCos + relY * otherSin >> 14;
            otherSideProj = -relX * otherSin + relY * otherCos >> 14;
            // Separating-axis gaps: the centre distance along each of the four axes minus both
            // boxes' extents on it. A negative gap means the boxes overlap on that axis.
            frontGap = Math.abs(frontProj) - other.centerTerm - other.checkpointIndex - behaviorMode;
            this.baseAngle = Math.abs(sideProj) - other.centerTerm - other.pitchAngle - maxSteerLeft;
            angle2 = Math.abs(otherFrontProj) - centerTerm - checkpointIndex - other.behaviorMode;
            angle = Math.abs(otherSideProj) - centerTerm - pitchAngle - other.maxSteerLeft;
            // Every gap must be below its relative-speed margin. frontGap = 3 with frontSep = 10
            // still counts as contact, since the karts close by 10 along that axis; one open axis
            // means no contact.
            if (frontGap - frontSep < 0 && this.baseAngle - fuelLevel < 0 && angle2 - damage2 < 0 && angle - brakeHeat < 0) {
                computeContact(other);
                resolveCollision(other, impulseScale, diffScale);
            }
        }
    }

    /**
     * Moves gear back at most one checkpoint once the kart has passed behind the previous one. It
     * then sets the lateral offset and progress fraction, and either a look-ahead heading with
     * curvature or setFrameOffset.
     */
    private void scanBackSegment() {
        int steps = 0;
        int prev;
        int dx;
        int dy;
        while (true) {
            prev = gear - 1;
            // prev 0 also wraps to the last checkpoint. In freeRun with no laps left, the method
            // returns and nothing below is updated.
            if (prev <= 0) {
                if (world.player.freeRun && lapsLeft <= 0) {
                    return;
                }
                prev = checkpointCount - 1;
            }
            dx = posX - (indices[prev * 5 + 0] << 4);
            dy = posY - (indices[prev * 5 + 1] << 4);
            // The backward scan uses the segment heading plus 32768, masked to 16 bits.
            heading = indices[prev * 5 + 2] + 32768 & 0xffff;
            dirY = -world.sinShort(-heading >> 8) >> 4;
            dot = -world.cosShort(-heading >> 8) >> 4;
            segmentProj = dx * dot + dy * dirY;
            // The loop runs at most twice: after one step it recomputes dx, dy and segmentProj for
            // the new neighbour and then exits.
            if (segmentProj < 0 || steps > 0) {
                break;
            }
            gear = prev;
            steps++;
            // Stepping back across the wrap costs a lap unless freeRun is set.
            if (prev == checkpointCount - 1 && !world.player.freeRun) {
                lapsLeft--;
            }
        }
        // The cross product with the segment direction gives the signed lateral offset, shifted by
        // 10.
        brakeInput = dx * dirY - dy * dot >> 10;
        trackOffset = brakeInput;
        int fromX = posX - (indices[gear * 5 + 0] << 4);
        int fromY = posY - (indices[gear * 5 + 1] << 4);
        int proj = fromX * dot + fromY * dirY;
        // Fraction from gear toward prev, scaled to 16384. For example, proj 3072 and segmentProj
        // -1024 give span 4 and (3072 << 4) / 4 = 12288, three quarters of the way.
        cameraY = (proj << 4) / (-segmentProj + proj >> 10);
        if (!onTrack) {
            // Look-ahead for karts that are not onTrack: lateralSpeed >> 12 picks how many whole
            // segments to skip, and the rest of lookAhead beyond them blends into the next.
            // Negative counts clear both.
            int lookAhead = lateralSpeed * 200 >> 8;
            int segments = lateralSpeed >> 12;
            int remainder = lookAhead - (segments << 12);
            if (segments < 0) {
                remainder = 0;
                segments = 0;
            }
            int from = gear - 1 - segments;
            int to = gear - 2 - segments;
            if (from < 0) {
                from += checkpointCount;
            }
            if (to < 0) {
                to += checkpointCount;
            }
            heading = indices[from * 5 + 2] + 32768 & 0xffff;
            int nextHeading = indices[to * 5 + 2] + 32768 & 0xffff;
            // Unwraps so the blend takes the short way round: heading 1000 and nextHeading 65000
            // differ by 64000, so nextHeading becomes -536.
            if (nextHeading - heading > 32768) {
                nextHeading -= 65536;
            }
            if (nextHeading - heading < -32768) {
                nextHeading += 65536;
            }
            // curvature is the heading change between gear and the checkpoint five before prev,
            // folded to within plus or minus 32768.
            int curveIndex = prev - 5;
            int fraction = (proj + (remainder * (-segmentProj + proj) >> 12) << 4) / (-segmentProj + proj >> 10);
            heading += (nextHeading - heading) * fraction >> 14;
            if (curveIndex < 0) {
                curveIndex += checkpointCount;
            }
            curvature = (indices[gear * 5 + 2] & 0xffff) - (indices[curveIndex * 5 + 2] & 0xffff) & 0xffff;
            if (curvature <= 32768) {
                if (curvature < -32768) {
                    curvature += 65536;
                }
            } else {
                curvature -= 65536;
            }
        } else {
            setFrameOffset(prev, false);
        }
        // Active karts with an alternative route take the offset from that route at gear instead,
        // negated for the backward direction.
        if (active && altRoute != null) {
            holder = altRoute;
            short routeHeading = holder[gear * 5 + 2];
            int offX = posX - (holder[gear * 5 + 0] << 4);
            int offY = posY - (holder[gear * 5 + 1] << 4);
            brakeInput = -(offX * (-world.sinShort(-routeHeading >> 8) >> 4) - offY * (-world.cosShort(-routeHeading >> 8) >> 4) >> 10);
        }
    }

    /**
     * Advances gear at most one checkpoint once the kart has passed the next one, and starts a new
     * lap on the wrap to 0 when world.gameMode is 1. It then picks the line in holder that the
     * lateral offset is measured against, and updates sway or the frame offset.
     */
    private void scanForwardSegment(int dt) {
        int steps = 0;
        int next;
        int dx;
        int dy;
        while (true) {
            next = gear + 1;
            if (next >= checkpointCount) {
                next = 0;
            }
            dx = posX - (indices[next * 5 + 0] << 4);
            dy = posY - (indices[next * 5 + 1] << 4);
            // Unlike the backward scan, the heading comes unreversed from the current checkpoint.
            heading = indices[gear * 5 + 2] & 0xffff;
            dirY = -world.sinShort(-heading >> 8) >> 4;
            dot = -world.cosShort(-heading >> 8) >> 4;
            segmentProj = dx * dot + dy * dirY;
            if (segmentProj < 0 || steps > 0) {
                break;
            }
            steps++;
            gear = next;
            if (next == 0 && world.gameMode == 1) {
                startNewLap();
            }
        }
        brakeInput = dx * dirY - dy * dot >> 10;
        trackOffset = brakeInput;
        if (world.player.raceMode != 2) {
            // Inactive karts on the main table switch between world.indexData and world.frameData
            // with hysteresis. dead marks the alternative line, and baseHeight times how long the
            // current choice has held.
            if (!active) {
                if (indices == world.indexData) {
                    // switch between the main and the alternative line
                    int margin = 300;
                    holder = world.frameData;
                    short routeHeading = holder[gear * 5 + 2];
                    int offX = posX - (holder[gear * 5 + 0] << 4);
                    int offY = posY - (holder[gear * 5 + 1] << 4);
                    int routeOffset = offX * (-world.sinShort(-routeHeading >> 8) >> 4) - offY * (-world.cosShort(-routeHeading >> 8) >> 4) >> 10;
                    baseHeight += dt;
                    // While the two offsets stay within 100 of each other, margin drops from 300
                    // to 100 after 2000 and to 0 after 4000, so a long-held choice switches more
                    // readily.
                    if (Math.abs(brakeInput - routeOffset) < 100) {
                        if (baseHeight > 2000) {
                            margin = 100;
                        }
                        if (baseHeight > 4000) {
                            margin = 0;
                        }
                    }
                    if (dead) {
                        // Stays on the alternative line unless the main line is closer by more
                        // than margin; leaving it resets the timer.
                        if (Math.abs(brakeInput) >= Math.abs(routeOffset) - margin) {
                            holder = world.frameData;
                            brakeInput = routeOffset;
                        } else {
                            dead = false;
                            holder = world.indexData;
                            baseHeight = 0;
                        }
                    } else if (Math.abs(routeOffset) < Math.abs(brakeInput) - margin) {
                        dead = true;
                        holder = world.frameData;
                        baseHeight = 0;
                        brakeInput = routeOffset;
                    } else {
                        holder = world.indexData;
                    }
                } else {
                    holder = indices;
                }
            } else if (altRoute != null) {
                holder = altRoute;
                short routeHeading = holder[gear * 5 + 2];
                int offX = posX - (holder[gear * 5 + 0] << 4);
                int offY = posY - (holder[gear * 5 + 1] << 4);
                brakeInput = offX * (-world.sinShort(-routeHeading >> 8) >> 4) - offY * (-world.cosShort(-routeHeading >> 8) >> 4) >> 10;
            }
        }
        int fromX = posX - (indices[gear * 5 + 0] << 4);
        int fromY = posY - (indices[gear * 5 + 1] << 4);
        int proj = fromX * dot + fromY * dirY;
        int span = -segmentProj + proj >> 10;
        int fraction;
        // A zero span leaves the fraction at 0 instead of dividing by it.
        if (span != 0) {
            fraction = (proj << 4) / span;
        } else {
            fraction = 0;
        }
        cameraY = fraction;
        if (!onTrack) {
            // For inactive karts with raceMode 2, holder is null here, since it is cleared at the
            // end of every call for them.
            if (holder != null) {
                updateSway(holder, proj, next);
            }
        } else {
            setFrameOffset(gear, true);
        }
        // Only active karts keep holder between calls.
        if (!active) {
            holder = null;
        }
    }

    /**
     * Sets finishTime to how many checkpoints this kart is ahead of world.units[0], counted in the
     * main table's numbering for active karts.
     */
    private void updateRankOffset() {
        if (active && !world.player.freeRun) {
            int mainIndex = indices[gear * 5 + 4];
            // Column 4 maps a checkpoint to the main table; negative entries store -i-1, so -1
            // means 0 and -5 means 4.
            if (mainIndex < 0) {
                mainIndex = -mainIndex - 1;
            }
            finishTime = mainIndex - world.units[0].gear;
            short routeHeading = world.indexData[mainIndex * 5 + 2];
            int offX = posX - (world.indexData[mainIndex * 5 + 0] << 4);
            int offY = posY - (world.indexData[mainIndex * 5 + 1] << 4);
            // trackOffset is measured again against the main line, and cameraY is cleared for
            // these karts.
            trackOffset = offX * (-world.sinShort(-routeHeading >> 8) >> 4) - offY * (-world.cosShort(-routeHeading >> 8) >> 4) >> 10;
            cameraY = 0;
        } else {
            finishTime = gear - world.units[0].gear;
        }
        // keep the segment distance within half a lap
        if (finishTime > checkpointCount >> 1) {
            // With 20 checkpoints, 15 becomes -5. With 21 the upper bound is 10 and the lower is
            // -21 >> 1 = -11, so the range is not symmetric.
            finishTime -= checkpointCount;
        } else if (finishTime < -checkpointCount >> 1) {
            finishTime += checkpointCount;
        }
    }
}
