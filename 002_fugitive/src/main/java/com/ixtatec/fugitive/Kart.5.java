/*
 * Simulates and sets up the karts of a race, along with the helper objects built from the same
 * class. resolveCollision pushes two karts apart and trades spin between them. advancePosition and
 * updateTransform move a kart and rebuild its M3G transform. findNearestTrackPoint,
 * snapToTrackPoint and respawnAtTrackPoint place a kart on a track table that holds five shorts
 * per point. The attach methods give a second kart its track, behaviour and timer for a chosen
 * stage and mode. Most methods read or write shared state through the GameCanvas held in world:
 * player, units, fogNear, leftButton and ammo2.
 */
package com.ixtatec.fugitive;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * One class serves as kart, wheel part, sound holder and track-table holder. The constructor
 * overload used decides which arrays and links exist, so a method works only on an instance built
 * with the fields it touches.
 */
final class Kart implements PlayerListener {
    /**
     * Zeroed on every advancePosition call.
     */
    private int lapProgress;
    private int baseHeight;
    /**
     * Set to 1024 by collisions for any kart that has not finished.
     */
    private int angleStep;
    private int heading;
    private int grip;
    private int dotTerm;
    private int angleSlot;
    private int dragZ;
    /**
     * Added to heading2 after being multiplied by 8 when computeHeadingVectors builds the
     * secondary angle.
     */
    private int angleOffset;
    private int aiLevel;
    /**
     * With alphaLevel, the contact normal for resolveCollision, in 14-bit fixed point; each
     * product with it is shifted right by 14.
     */
    private int dirX2;
    private int alphaLevel;
    /**
     * With anchorY, the contact point; lever arms are measured from each kart's position to it.
     */
    private int anchorX;
    private int anchorY;
    /**
     * resolveCollision reads this and finishTime2 as the contact depth, and lowers it by
     * finishTime2 on every call.
     */
    private int bestLap;
    private int finishTime2;
    /**
     * Four entries, indexed 0 to 3. Each gets the same lane and offset from the track table.
     */
    public Kart[] wheels;
    public int driftX;
    public int angle;
    public int bounceOffset;
    public int damage;
    /**
     * Number of track points scanned by findNearestTrackPoint; indices must hold at least five
     * times this many shorts.
     */
    public int checkpointCount;
    public int gear;
    public int lapsLeft;
    public int angularVel;
    public boolean active;
    public int[][] colorTable;
    public Kart mirrorKart;
    public int altitude;
    public Kart[] bodyParts;
    /**
     * Track table with five shorts per point: [0] x, [1] y, [2] 16-bit heading, [3] lane step or
     * -1; [4] is not read here.
     */
    public short[] indices;
    public int dataOffset;
    public short[] activeTrack;
    public short laneStep;
    public int lateralOffset;
    public int posX;
    public char[] nameChars;
    public Mesh bodyMesh;
    public int velX;
    public Kart leaderCar;
    public Mesh shadowMesh;
    public int downforceFactor;
    public boolean braking;
    public int behaviorMode;
    public boolean onTrack;
    public int lateralSpeed;
    public int aiState;
    public int heading2;
    public boolean finished;
    /**
     * keys and buttonState each hold four entries, matching the loop in setButtons.
     */
    public int[] keys;
    public int cash;
    public boolean active2;
    public int[] buttonState;
    public boolean alive;
    public int[] bestTimes;
    public int[] cameraPos;
    public int cameraLag;
    public int[][] splits;
    public int[] axleData;
    public int delayMs;
    public int angularSpeed;
    public int frontGap;
    public int baseAngle;
    public String label;
    public int driftY;
    public int cosHeading;
    public int accelerationValue;
    public boolean paused;
    public int boostCharge;
    public int pitch;
    public int posY;
    public int cameraY;
    public int distanceToCam;
    public int bodyColor;
    public int blend;
    public Transform transform;
    public int rollRate;
    public int angle2;
    public int alpha;
    /**
     * Three slots whose engineSound players setAllVolumes adjusts; null slots are skipped.
     */
    Kart[] carsOrdered;
    Player engineSound;
    GameCanvas world;
    VertexBuffer nitroBuffer;
    /**
     * Set by the attach methods to the event number that goes with the chosen setup.
     */
    int pendingEvent;

    // Pushes this kart and the other one apart along the contact normal and exchanges spin.
    private void resolveCollision(final Kart other, final int separationScale, final int restitutionScale) {
        bestLap -= finishTime2;
        int gap = -bestLap - finishTime2;
        int separation;
        if (gap < 0) {
            separation = 0;
        } else {
            separation = gap * separationScale >> 2;
        }
        int overlap = bestLap + finishTime2;
        int restitution;
        if (overlap < 0) {
            restitution = 0;
        } else {
            restitution = overlap * restitutionScale >> 6;
        }
        // Closing speed along the normal: the relative velocity (velX, blend) is dotted with
        // (dirX2, alphaLevel), then shifted right by 14 to drop the fixed-point scale.
        int approach = (velX - other.velX) * dirX2 + (blend - other.blend) * alphaLevel >> 14;
        if (approach > 0) {
            other.chargeItem(approach, this);
            chargeItem(approach, other);
        }
        int ownArmX = anchorX - posX;
        int ownArmY = anchorY - posY;
        // Two-dimensional cross product of the lever arm with the normal; it decides how much of
        // the impulse turns into spin.
        int ownLever = alphaLevel * ownArmX - dirX2 * ownArmY >> 14;
        int otherArmX = anchorX - other.posX;
        int otherArmY = anchorY - other.posY;
        int otherLever = alphaLevel * otherArmX - dirX2 * otherArmY >> 14;
        // The rotational speed at the contact point and the restitution allowance are subtracted
        // from the linear approach speed. Spin is exchanged only when this net value is still
        // positive.
        int impulse = approach - ((ownLever * (angularSpeed >> 8) - otherLever * (other.angularSpeed >> 8) >> 8) * 1608 >> 16) - restitution;
        if (impulse > 0) {
            if (!finished) {
                angleStep = 1024;
            }
            if (!other.finished) {
                other.angleStep = 1024;
            }
            // Each kart's spin change is scaled by the other kart's cash, so the lighter kart
            // turns more.
            int spin = (impulse << 8) / (cash + other.cash);
            angularSpeed += ownLever * spin * other.cash >> 13;
            other.angularSpeed -= otherLever * spin * cash >> 13;
        }
        // Recomputed after the spin update so that the new angularSpeed values count, with
        // separation added to push apart karts that already overlap.
        int push = ((velX - other.velX) * dirX2 + (blend - other.blend) * alphaLevel >> 14)
                - ((ownLever * (angularSpeed >> 8) - otherLever * (other.angularSpeed >> 8) >> 8) * 1608 >> 16) - restitution + separation;
        if (push > 0) {
            if (!finished) {
                angleStep = 1024;
            }
            if (!other.finished) {
                other.angleStep = 1024;
            }
            if ((!other.onTrack || !finished) && (!onTrack || !other.finished) && onTrack && other.active) {
                Math.abs((heading2 >> 16 & 0xff) - (other.heading2 >> 16 & 0xff));
            }
            // The push is split by mass: this kart loses velocity scaled by the other's cash and
            // the other gains velocity scaled by this one's. Total momentum along the normal is
            // therefore kept, apart from integer truncation.
            int share = push / (cash + other.cash);
            velX -= dirX2 * share * other.cash >> 15;
            blend -= alphaLevel * share * other.cash >> 15;
            other.velX += dirX2 * share * cash >> 15;
            other.blend += alphaLevel * share * cash >> 15;
            // Roll is driven by the push projected on the heading components that
            // computeHeadingVectors stores in dataOffset and cosHeading. That method must have run
            // this frame for the roll to match the current heading.
            rollRate += push * (-dirX2 * dataOffset + dirX2 * cosHeading >> 14) >> 15;
            other.rollRate += push * (dirX2 * other.dataOffset - dirX2 * other.cosHeading >> 14) >> 15;
        }
    }

    /**
     * Copies the point's lane (field 3) and its x (field 0) and negated y (field 1), both shifted
     * left by 12, into all four wheels. The ground height is then looked up once for wheel 0 and
     * copied to the others. A lane of -1 skips the lookup, so wheel 0 keeps its previous
     * angularSpeed.
     */
    private void setPartsFromTrack(int index) {
        wheels[0].laneStep = indices[index * 5 + 3];
        wheels[0].lateralOffset = indices[index * 5 + 0] << 12;
        wheels[0].frontGap = -indices[index * 5 + 1] << 12;
        wheels[1].laneStep = indices[index * 5 + 3];
        wheels[1].lateralOffset = indices[index * 5 + 0] << 12;
        wheels[1].frontGap = -indices[index * 5 + 1] << 12;
        wheels[2].laneStep = indices[index * 5 + 3];
        wheels[2].lateralOffset = indices[index * 5 + 0] << 12;
        wheels[2].frontGap = -indices[index * 5 + 1] << 12;
        wheels[3].laneStep = indices[index * 5 + 3];
        wheels[3].lateralOffset = indices[index * 5 + 0] << 12;
        wheels[3].frontGap = -indices[index * 5 + 1] << 12;
        final Kart leftButton = world.leftButton;
        final Kart part = wheels[0];
        final VertexBuffer nitroBuffer = leftButton.nitroBuffer;
        if (part.laneStep != -1) {
            part.angularSpeed = leftButton.fixedToPosX(leftButton.heightAt(part.laneStep, leftButton.toFixedPosY(part.lateralOffset), leftButton.toFixedPosZ(part.frontGap)));
        }
        wheels[1].angularSpeed = wheels[0].angularSpeed;
        wheels[2].angularSpeed = wheels[0].angularSpeed;
        wheels[3].angularSpeed = wheels[0].angularSpeed;
    }

    /**
     * Moves the kart by the difference between the world button size and the current point of the
     * given unit (table coordinates shifted left by 4, the scale posX uses). It then re-picks the
     * nearest point. heading2 is saved and restored because findNearestTrackPoint overwrites it.
     */
    public void snapToTrackPoint(final int unitIndex) {
        final int savedHeading = heading2;
        final int previousGear = gear;
        final int offsetX = world.units[unitIndex].indices[world.units[unitIndex].gear * 5 + 0] << 4;
        final int offsetY = world.units[unitIndex].indices[world.units[unitIndex].gear * 5 + 1] << 4;
        posX -= offsetX;
        posX += world.buttonWidth;
        posY -= offsetY;
        posY += world.buttonHeight;
        findNearestTrackPoint();
        heading2 = savedHeading;
        int laps;
        // A new index at or above the old one lowers lapsLeft by one, and a lower one raises it.
        // Example: gear moving from 5 to 2 adds one.
        if (previousGear <= gear) {
            laps = lapsLeft - 1;
        }
        else {
            laps = lapsLeft + 1;
        }
        lapsLeft = laps;
    }

    /**
     * Linear scan for the closest point by squared distance. Coordinates are shifted left by 4 to
     * match posX, and the differences are shifted right by 4 so the squares stay within int range.
     */
    public void findNearestTrackPoint() {
        wheels[0].clearMotion();
        wheels[1].clearMotion();
        wheels[2].clearMotion();
        wheels[3].clearMotion();
        // Starting value 2^30, larger than any distance expected here. With no points, gear ends
        // up 0.
        int bestDistance = 1073741824;
        int nearest = 0;
        for (int point = 0; point < checkpointCount; point++) {
            int dx = posX - (indices[point * 5 + 0] << 4) >> 4;
            int dy = posY - (indices[point * 5 + 1] << 4) >> 4;
            int distance = dx * dx + dy * dy;
            // The strict comparison keeps the earlier point when two distances are equal.
            if (bestDistance > distance) {
                nearest = point;
                bestDistance = distance;
            }
        }
        gear = nearest;
        // The 16-bit heading is offset by 16384, a quarter of the masked range. It is then shifted
        // left by 8 into the scale heading2 uses, where heading2 >> 8 gives the 16-bit angle back.
        heading2 = (indices[gear * 5 + 2] & 0xFFFF) + 16384 << 8;
    }

    private void setFrameOffset(int index, final boolean forward) {
        int value;
        if (forward) {
            value = indices[index * 5 + 2];
        }
        else {
            // Adding 32768, half of the 16-bit range, reverses the direction; the mask wraps the
            // result back into range.
            value = indices[index * 5 + 2] + 32768;
        }
        heading = (value & 0xFFFF);
    }

    /**
     * array must hold at least four entries. braking is only ever set here, never cleared, so
     * callers reset it after handling a change.
     */
    public void setButtons(final int[] array) {
        for (int i = 0; i < 4; ++i) {
            if (buttonState[i] != array[i]) {
                braking = true;
                buttonState[i] = array[i];
            }
        }
    }

    /**
     * Builds a parent object and points the leaderCar of each of its first dataOffset parts back
     * at it. bodyParts must hold at least dataOffset entries. world is not stored by this
     * overload.
     */
    public Kart(final GameCanvas world, final int posX, final Kart[] bodyParts, final int dataOffset, final int lateralOffset) {
        int j = 0;
        this.lateralOffset = lateralOffset;
        this.bodyParts = bodyParts;
        this.dataOffset = dataOffset;
        this.posX = posX;
        while (j < this.dataOffset) {
            if (this.bodyParts[j].leaderCar != null) {
                this.bodyParts[j].leaderCar.leaderCar = this;
            }
            ++j;
        }
    }

    public Kart(final GameCanvas world, final int dataOffset, final int lateralOffset, final int posX, final Kart leaderCar) {
        this.dataOffset = dataOffset;
        this.lateralOffset = lateralOffset;
        this.posX = posX;
        this.leaderCar = leaderCar;
    }

    /**
     * Main kart constructor: it allocates every per-kart array before resetState runs.
     */
    public Kart(final GameCanvas world, final boolean b, final boolean b2, final boolean b3, final boolean b4) {
        this.world = world;
        this.colorTable = new int[7][4];
        this.nameChars = new char[15];
        this.keys = new int[4];
        this.buttonState = new int[4];
        this.bestTimes = new int[4];
        this.cameraPos = new int[4];
        this.splits = new int[4][4];
        this.axleData = new int[4];
        this.resetState();
    }

    public Kart(final GameCanvas world, final boolean b, final boolean b2, final boolean b3) {
        this.world = world;
        // The result is always 0 to 3. Even Math.abs(Integer.MIN_VALUE) stays negative, but that
        // value is divisible by 4.
        this.cameraLag = Math.abs(world.nextRandom()) % 4;
    }

    public Kart(final GameCanvas world, final boolean b, final boolean b2, final boolean b3, final boolean b4, final boolean b5, final boolean b6) {
        this.world = world;
    }

    private Kart(final GameCanvas world, final boolean b, final boolean b2, final boolean b3, final boolean b4, final boolean b5) {
        this.world = world;
    }

    Kart(final GameCanvas world, final boolean b, final boolean b2, final boolean b3, final boolean b4, final boolean b5, final boolean b6, final boolean b7, final boolean b8) {
        this.carsOrdered = new Kart[3];
        this.world = world;
    }

    public Kart(final Kart kart, final boolean b) {
        this.indices = new short[3];
        this.activeTrack = new short[3];
    }

    Kart(final int baseAngle, final Player engineSound) {
        this.engineSound = engineSound;
        this.baseAngle = baseAngle;
    }

    Kart(final Kart kart) {
    }

    Kart(final GameCanvas world, final boolean b, final boolean b2, final boolean b3, final boolean b4, final boolean b5, final boolean b6, final boolean b7) {
    }

    public Kart(final GameCanvas world) {
        this.clearMotion();
    }

    /**
     * Moves the position by velocity times step, shifted right by 10. Example: velX 2048 with step
     * 512 adds 1024 to posX. It then zeroes the per-frame motion terms and rebuilds the transform
     * so the drawn mesh matches.
     */
    private void advancePosition(final int step) {
        alive = true;
        boostCharge = 0;
        posX += velX * step >> 10;
        posY += blend * step >> 10;
        lapProgress = 0;
        baseHeight = 0;
        aiLevel = 4;
        accelerationValue = 0;
        rollRate = 0;
        driftX = 0;
        driftY = 0;
        updateTransform();
    }

    /**
     * Places the kart on a track point and runs the two update passes twice. Velocity, spin and
     * acceleration are cleared after each pair so that nothing the passes produce carries into the
     * race. baseHeight is reset to the ground height before the second pair.
     */
    public void respawnAtTrackPoint(final int point) {
        final int n2 = 0;
        this.setPartsFromTrack(point);
        // The wheel height is shifted right by 8 into the scale altitude uses.
        this.altitude = wheels[0].angularSpeed >> 8;
        this.baseHeight = this.altitude;
        this.aiLevel = n2;
        this.driftX = n2;
        this.driftY = n2;
        this.accelerationValue = n2;
        this.rollRate = n2;
        this.angularSpeed = n2;
        this.velX = n2;
        this.blend = n2;
        this.boostCharge = n2;
        this.angularVel = n2;
        this.update(100, 655);
        this.update2(100, 655);
        this.accelerationValue = n2;
        this.rollRate = n2;
        this.angularSpeed = n2;
        this.velX = n2;
        this.blend = n2;
        this.boostCharge = n2;
        this.baseHeight = this.altitude;
        this.update(100, 655);
        this.update2(100, 655);
        this.accelerationValue = n2;
        this.rollRate = n2;
        this.angularSpeed = n2;
        this.velX = n2;
        this.blend = n2;
        this.boostCharge = n2;
    }

    /**
     * Splits 0xRRGGBB into three 0 to 255 channels. Example: 0xFF8040 gives 255, 128 and 64.
     * findNearestNode runs only while a slot is assigned (dataOffset not negative).
     */
    void setPackedColor(final int packed) {
        this.velX = (packed >> 16 & 0xFF);
        this.alpha = (packed >> 8 & 0xFF);
        this.lateralSpeed = (packed & 0xFF);
        if (this.dataOffset >= 0) {
            this.findNearestNode();
        }
    }

    void setColor(final int red, final int green, final int blue) {
        this.velX = red;
        this.alpha = green;
        this.lateralSpeed = blue;
        if (this.dataOffset >= 0) {
            this.findNearestNode();
        }
    }

    /**
     * Setting -1 afterwards means a second call does not unload the same slot again.
     */
    void releaseSlot() {
        if (0 <= this.dataOffset) {
            this.world.unloadImages(this.dataOffset);
        }
        this.dataOffset = -1;
    }

    /**
     * Runs only for karts that are neither finished nor active, while the player is not braking.
     * When the player's blend is 7 and this kart is on track with lapsLeft at least -1, the
     * player's boostCharge keeps the smaller of its value and fogNear. fogNear is then reset for
     * the next count.
     */
    private void tickProgress() {
        if (!this.finished && !this.active && !this.world.player.braking) {
            if (this.world.player.blend == 7 && this.lapsLeft > -1 && this.onTrack && this.world.fogNear < this.world.player.boostCharge) {
                this.world.player.boostCharge = this.world.fogNear;
            }
            this.lapsLeft++;
            this.world.fogNear = 0;
        }
    }

    /**
     * mirrorKart is dropped only while the kart is inactive; active karts keep that link.
     */
    public void clearReferences() {
        this.keys = null;
        this.wheels = null;
        this.bestTimes = null;
        this.buttonState = null;
        this.cameraPos = null;
        if (!this.active && this.mirrorKart != null) {
            this.mirrorKart = null;
            this.mirrorKart = null;
        }
    }

    /**
     * volume runs in steps out of 5 and becomes a 0 to 100 VolumeControl level. Example: 3 gives
     * 60. Nothing happens if no player exists for the channel.
     */
    void setChannelVolume(final int channel, final int volume) {
        final int level = volume * 100 / 5;
        final Controllable player = this.findPlayer(channel);
        if (player != null) {
            ((VolumeControl)player.getControl("VolumeControl")).setLevel(level);
        }
    }

    /**
     * Uses the world's ammo2 setting, scaled from fifths to 0 to 100, for every engine in
     * carsOrdered.
     */
    void setAllVolumes() {
        final int ammo2 = this.world.ammo2;
        final int n = 0;
        for (int level = ammo2 * 100 / 5, i = n; i < 3; ++i) {
            if (this.carsOrdered[i] != null) {
                ((VolumeControl)((Controllable)this.carsOrdered[i].engineSound).getControl("VolumeControl")).setLevel(level);
            }
        }
    }

    /**
     * Returns the nearest of the space, '=' and '>' positions. '=' and '>' are compared first, and
     * the space wins only if it comes strictly earlier. The result therefore depends on the value
     * indexOfChar returns for a character it does not find.
     */
    private int findTokenEnd(final String text, final int start, final int end) {
        final int indexOfChar = GameCanvas.indexOfChar(text, start, end, (char)32);
        final int indexOfChar2 = GameCanvas.indexOfChar(text, start, end, (char)61);
        final int indexOfChar3 = GameCanvas.indexOfChar(text, start, end, (char)62);
        int nearest;
        if (indexOfChar2 < indexOfChar3) {
            nearest = indexOfChar2;
        }
        else {
            nearest = indexOfChar3;
        }
        if (indexOfChar >= nearest) {
            if (indexOfChar2 < indexOfChar3) {
                return indexOfChar2;
            }
            return indexOfChar3;
        }
        else {
            return indexOfChar;
        }
    }

    private void configure(final String label, final int cosHeading, final boolean braking, final int cameraY, final int driftX, final int angle) {
        this.label = label;
        this.cosHeading = cosHeading;
        this.braking = braking;
        this.cameraY = cameraY;
        this.driftX = driftX;
        this.angle = angle;
    }

    private void initFromData(final int altitude, final int frontGap, final int baseAngle, final int bounceOffset) {
        this.altitude = altitude;
        this.bounceOffset = bounceOffset;
        this.frontGap = frontGap;
        this.baseAngle = baseAngle;
    }

    /**
     * The attached kart takes the odd track index angle*2+1. The even index angle*2 is used by
     * attachWithMode.
     */
    public void attachLeader(final Kart kart, final int angle) {
        kart.active = true;
        kart.delayMs = -2;
        this.angle2 = angle;
        this.delayMs = -1;
        kart.initTrack(angle * 2 + 1, 0);
        kart.blend = 0;
        kart.pitch = 2;
        kart.behaviorMode = 0;
        kart.aiState = 0;
    }

    /**
     * Example: distance 256 gives 256*1000 = 256000, shifted right by 2 to 64000, by 8 to 250, and
     * 250*572 >> 16 = 2.
     */
    private int computeSpeedRating() {
        return (world.units[0].distance * 1000 >> 2 >> 8) * 572 >> 16;
    }

    /**
     * Positions are divided by 256 into scene units, with altitude raised by 20 first. Rotations
     * follow in the order yaw about Y, pitch about X, roll about Z, each scaled into the degrees
     * that Transform.postRotate takes. transform must already be set.
     */
    public void updateTransform() {
        this.transform.setIdentity();
        this.transform.postTranslate(this.posX * 0.00390625f, (this.altitude + 20) * 0.00390625f, this.posY * 0.00390625f);
        this.transform.postRotate(this.heading2 * 2.1457672E-5f, 0.0f, 1.0f, 0.0f);
        this.transform.postRotate(this.driftX * 2.1457672E-5f, 1.0f, 0.0f, 0.0f);
        this.transform.postRotate(this.driftY * 2.1457672E-5f, 0.0f, 0.0f, 1.0f);
    }

    public void incrementRaceTicks() {
        ++this.boostCharge;
        this.cash = 0;
    }

    /**
     * A laneStep of -1 tells setPartsFromTrack to skip the height lookup.
     */
    public void clearMotion() {
        this.laneStep = -1;
        this.angularSpeed = 0;
        this.frontGap = 0;
        this.lateralOffset = 0;
    }

    void deactivate() {
        this.dataOffset = -1;
        this.aiState = -1;
        this.velX = 0;
        this.alpha = 0;
        this.lateralSpeed = 0;
        this.blend = 0;
    }

    /**
     * Keeps the previous velocity in damage and grip, then builds a heading unit vector in 14-bit
     * fixed point. lateralSpeed is the velocity along (cosHeading, dataOffset). dotTerm is the
     * velocity along the perpendicular (dataOffset, -cosHeading). resolveCollision reads
     * dataOffset and cosHeading for its roll term.
     */
    private void computeHeadingVectors() {
        this.damage = this.velX;
        this.grip = this.blend;
        this.cosHeading = -this.world.sinFixed(this.heading2 >> 8);
        this.dataOffset = -this.world.cosFixed(this.heading2 >> 8);
        this.cameraLag = this.dataOffset;
        this.alpha = -this.cosHeading;
        this.lateralSpeed = (this.velX * this.cosHeading + this.blend * this.dataOffset >> 14);
        this.dotTerm = (this.velX * this.cameraLag + this.blend * this.alpha >> 14);
        // The angleOffset term is multiplied by 8 before the shift right by 8.
        this.angleSlot = this.heading2 + this.angleOffset * 8 >> 8;
        this.delayMs = -this.world.cosFixed(this.angleSlot);
        this.dragZ = this.world.sinFixed(this.angleSlot);
    }

    /**
     * Same setup as attachLeader but with behaviorMode 1, a fixed damage value and event 13.
     */
    public void attachFollower(final Kart kart, final int angle) {
        kart.active = true;
        kart.delayMs = -2;
        this.angle2 = angle;
        this.delayMs = 0;
        kart.initTrack(angle * 2 + 1, 0);
        kart.damage = 763;
        kart.blend = 0;
        kart.pitch = 2;
        kart.behaviorMode = 1;
        kart.angle2 = 0;
        kart.aiState = 0;
        this.pendingEvent = 13;
    }

    /**
     * Also clears the player's cash and gives the rival a timer of 180000.
     */
    public void attachRival(final Kart kart, final int angle) {
        kart.active = true;
        kart.delayMs = -2;
        this.angle2 = angle;
        this.delayMs = 10000;
        kart.initTrack(angle * 2 + 1, 0);
        kart.blend = 1;
        kart.pitch = 2;
        kart.behaviorMode = 1;
        kart.angle2 = 0;
        kart.aiState = 180000;
        this.world.player.cash = 0;
    }

    /**
     * Two-level table: angle2 picks the stage and mode picks the setup within it. Every inner
     * branch returns, so a stage never falls into the next one. An unknown stage returns after
     * only the active flag, delayMs and angle2 are set. An unknown mode returns after this kart's
     * delayMs is zeroed. The track index is always even here.
     */
    public void attachWithMode(final Kart kart, final int angle, final int mode) {
        kart.active = true;
        kart.delayMs = mode;
        this.angle2 = angle;
        final int track = angle * 2;
        switch (this.angle2) {
            default: {
                return;
            }
            case 0: {
                this.delayMs = 0;
                switch (mode) {
                    default: {
                        return;
                    }
                    case 0: {
                        this.pendingEvent = 2;
                        kart.initTrack(track, 3);
                        kart.blend = 0;
                        kart.pitch = 3;
                        kart.behaviorMode = 2;
                        kart.aiState = 0;
                        return;
                    }
                    case 1: {
                        this.pendingEvent = 2;
                        kart.initTrack(track, 12);
                        kart.blend = 3;
                        kart.pitch = 3;
                        kart.behaviorMode = 0;
                        kart.aiState = 105000;
                        return;
                    }
                    case 2: {
                        this.pendingEvent = 2;
                        kart.initTrack(track, 10);
                        kart.blend = 1;
                        kart.pitch = 3;
                        // The only mode in stage 0 that delays this kart; mode 2 in stage 1 uses
                        // 1000 the same way.
                        this.delayMs = 200;
                        kart.behaviorMode = 1;
                        kart.aiState = 180000;
                        return;
                    }
                }
            }
            case 1: {
                this.delayMs = 0;
                switch (mode) {
                    default: {
                        return;
                    }
                    case 0: {
                        this.pendingEvent = 3;
                        kart.initTrack(track, 12);
                        kart.blend = 3;
                        kart.pitch = 3;
                        kart.behaviorMode = 0;
                        kart.aiState = 50000;
                        return;
                    }
                    case 1: {
                        this.pendingEvent = 11;
                        kart.initTrack(track, 0);
                        kart.damage = -1;
                        kart.blend = 0;
                        kart.pitch = 3;
                        kart.behaviorMode = 1;
                        kart.aiState = 0;
                        return;
                    }
                    case 2: {
                        this.pendingEvent = 3;
                        kart.initTrack(track, 10);
                        kart.damage = -1;
                        kart.blend = 2;
                        kart.pitch = 1;
                        this.delayMs = 1000;
                        kart.behaviorMode = 1;
                        kart.aiState = 90000;
                        return;
                    }
                    case 3: {
                        this.pendingEvent = 3;
                        kart.initTrack(track, 13);
                        kart.blend = 3;
                        kart.pitch = 3;
                        kart.behaviorMode = 0;
                        kart.aiState = 50000;
                        return;
                    }
                    case 4: {
                        this.pendingEvent = 11;
                        kart.initTrack(track, 10);
                        kart.blend = 2;
                        kart.pitch = 3;
                        kart.behaviorMode = 2;
                        kart.aiState = 120000;
                        // Besides the usual fields, this setup sets the kart's angle2 to 3 and
                        // gives the player 100 cash.
                        kart.angle2 = 3;
                        this.world.player.cash = 100;
                        return;
                    }
                    case 5: {
                        this.pendingEvent = 4;
                        kart.initTrack(track, 10);
                        kart.damage = -1;
                        kart.blend = 1;
                        kart.pitch = 3;
                        kart.behaviorMode = 1;
                        kart.aiState = 180000;
                        return;
                    }
                    case 6: {
                        this.pendingEvent = 5;
                        kart.initTrack(track, 14);
                        kart.blend = 3;
                        kart.pitch = 3;
                        kart.behaviorMode = 0;
                        kart.aiState = 50000;
                        this.delayMs = 1200;
                        return;
                    }
                }
            }
            case 2: {
                this.delayMs = 0;
                switch (mode) {
                    default: {
                        return;
                    }
                    case 0: {
                        this.pendingEvent = 7;
                        kart.initTrack(track, 12);
                        kart.blend = 3;
                        kart.pitch = 3;
                        kart.behaviorMode = 0;
                        kart.aiState = 48000;
                        return;
                    }
                    case 1: {
                        this.pendingEvent = 1;
                        kart.initTrack(track, 10);
                        kart.damage = -1;
                        kart.blend = 2;
                        kart.pitch = 3;
                        kart.behaviorMode = 1;
                        kart.aiState = 90000;
                        return;
                    }
                    case 2: {
                        this.pendingEvent = 7;
                        kart.initTrack(track, 2);
                        kart.blend = 0;
                        kart.pitch = 3;
                        // Stage 2 delays this kart in modes 2 and 7 only, by 4500 and 5500.
                        this.delayMs = 4500;
                        kart.behaviorMode = 2;
                        kart.aiState = 0;
                        return;
                    }
                    case 3: {
                        this.pendingEvent = 7;
                        kart.initTrack(track, 13);
                        kart.blend = 3;
                        kart.pitch = 3;
                        kart.behaviorMode = 0;
                        kart.aiState = 50000;
                        return;
                    }
                    case 4: {
                        this.pendingEvent = 8;
                        kart.initTrack(track, 10);
                        kart.damage = -1;
                        kart.blend = 2;
                        kart.pitch = 3;
                        kart.behaviorMode = 1;
                        kart.aiState = 90000;
                        return;
                    }
                    case 5: {
                        this.pendingEvent = 9;
                        kart.initTrack(track, 10);
                        kart.damage = -1;
                        kart.blend = 1;
                        kart.pitch = 3;
                        kart.behaviorMode = 1;
                        kart.aiState = 120000;
                        return;
                    }
                    case 6: {
                        this.pendingEvent = 8;
                        kart.initTrack(track, 14);
                        kart.blend = 3;
                        kart.pitch = 3;
                        kart.behaviorMode = 0;
                        kart.aiState = 30000;
                        return;
                    }
                    case 7: {
                        this.pendingEvent = 8;
                        kart.initTrack(track, 10);
                        kart.damage = -1;
                        kart.blend = 1;
                        kart.pitch = 1;
                        this.delayMs = 5500;
                        kart.behaviorMode = 1;
                        kart.aiState = 180000;
                        return;
                    }
                }
            }
            case 3: {
                this.delayMs = 0;
                switch (mode) {
                    default: {
                        return;
                    }
                    case 0: {
                        this.pendingEvent = 6;
                        kart.initTrack(track, 12);
                        kart.blend = 3;
                        kart.pitch = 3;
                        kart.behaviorMode = 0;
                        kart.aiState = 40000;
                        return;
                    }
                    case 1: {
                        this.pendingEvent = 6;
                        kart.initTrack(track, 10);
                        kart.damage = -1;
                        kart.blend = 1;
                        kart.pitch = 3;
                        kart.behaviorMode = 1;
                        kart.aiState = 200000;
                        return;
                    }
                    case 2: {
                        this.pendingEvent = 6;
                        kart.initTrack(track, 10);
                        kart.damage = -1;
                        kart.blend = 2;
                        kart.pitch = 3;
                        kart.behaviorMode = 1;
                        kart.aiState = 90000;
                        return;
                    }
                    case 3: {
                        this.pendingEvent = 6;
                        kart.initTrack(track, 13);
                        kart.blend = 3;
                        kart.pitch = 3;
                        kart.behaviorMode = 0;
                        kart.aiState = 35000;
                        return;
                    }
                    case 4: {
                        this.pendingEvent = 6;
                        kart.initTrack(track, 2);
                        kart.damage = -1;
                        kart.blend = 0;
                        kart.pitch = 3;
                        // The only setup that uses behaviorMode 3. It pairs that mode with the
                        // longest delay in the table, 90000.
                        kart.behaviorMode = 3;
                        kart.aiState = 0;
                        this.delayMs = 90000;
                        return;
                    }
                }
            }
        }
    }
}
