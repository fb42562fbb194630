/*
 * Simulates one kart per instance using fixed point values: cosHeading/dataOffset and
 * cameraLag/alpha act as unit vectors scaled by 16384, so every velocity change along them is
 * shifted right by 14, and every world.negLookup result is used as a 16.16 factor. A drive method, either the key driven one or
 * the AI one, first moves speed along the forward vector and then removes sideways velocity with
 * grip based friction. updatePlayerSteering turns the steering keys into angularSpeed, and integrate
 * applies the rates to the angles, calls updateTransform, and then clamps or wraps pitch and roll. For
 * computer karts, updateWaypoint and computeTargetHeading derive target headings from the waypoint
 * table, with world.units[0] as the reference kart for gaps, lanes and recorded paths.
 *
 * Runs one kart's physics and AI each tick and changes shared race state in the GameCanvas world
 * as it goes. update counts down timers, rebuilds the heading vectors, smooths speed and rotation,
 * and advances checkpoints in some modes. It then hands steering to the player or AI routines
 * before it integrates drag and roll. updateAi and updateAiState read the lead unit and
 * neighbouring karts in world.pickups, using cameraPos as a three-slot scratch record. chargeItem
 * turns impact strength into cash, boost and a fill meter, and initTrack and applyWingDecal pick
 * scene resources and build the body texture.
 *
 * Advances one kart's physics and tracks its place on the course. applySurfacePhysics runs a
 * height spring with gravity, then pitch and roll rates driven by the four suspension values.
 * applyCornerCollision sweeps the edges between the four wheel karts against the world.
 * checkCollision tests two karts as rotated boxes, then calls computeContact and resolveCollision
 * in that order. scanForwardSegment, scanBackSegment and updateRankOffset keep the current
 * checkpoint, lateral offset, progress fraction and distance to units[0] up to date. Public fields
 * such as angle, angle2, frontGap and baseAngle double as scratch that checkCollision writes and
 * computeContact reads.
 *
 * Simulates and sets up the karts of a race, along with the helper objects built from the same
 * class. resolveCollision pushes two karts apart and trades spin between them. advancePosition and
 * updateTransform move a kart and rebuild its M3G transform. findNearestTrackPoint,
 * snapToTrackPoint and respawnAtTrackPoint place a kart on a track table that holds five shorts
 * per point. The attach methods give a second kart its track, behaviour and timer for a chosen
 * stage and mode. Most methods read or write shared state through the GameCanvas held in world:
 * player, units, lapTimer, collisionMap and soundLevel.
 *
 * Holds one record type used for many roles: karts and their wheels, lane-mesh vertices and
 * triangles, font, node and music records, and effect geometry. resolveCollision moves a kart from
 * its current cars3 triangle toward a target. It passes through neighbouring triangles and slides
 * the target along blocked edges. findStartSegment is the full-search fallback, and heightAt gives
 * the surface height where the kart ends. cars2 and cars3 must be filled before these calls;
 * clearNodes drops them. Other methods read 16-bit halves of world.packedData to load records, and
 * build M3G meshes and appearances for car models and speed effects.
 *
 * Kart bundles several jobs around one shared world object. It unpacks a packed short array into
 * position values and child Karts. It runs sound playback through up to three Player slots in
 * carsOrdered, each matched by its baseAngle id. It keeps a fixed 271-byte player profile in the
 * "FFF_profile" RecordStore. It also loads car meshes and textures and draws word-wrapped text.
 * loadProfile must run before the profile fields are trusted, since it first lets saveProfile
 * create a default record and then reads that record back.
 *
 * Holds one kart's driving state, and also works as a bitmap font that measures, wraps and draws
 * text from a glyph table. Text code runs through textWidth, which sums per-glyph widths from
 * nameChars; wrapText and wrappedHeight build greedy word wrapping on top of it, and drawText
 * blits each glyph from a packed image. Each tick, updateMotion reads the M3G transform into
 * fixed-point axes and places the four wheel corners with computeCornerOffset. It then samples the
 * collision map under each corner, pushes velocity back, commits the position and hands off to the
 * physics and transform updates. setDifficulty sets top speed and brake baselines that updateMotion
 * restores every tick, and setCarColor picks a tint that applyPalette paints onto greenish pixels;
 * buttonState and blend each serve more than one of these paths.
 */
package com.ixtatec.fugitive;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * A kart in the race: driving physics, AI control and waypoint tracking.
 * Positions, speeds and direction vectors are fixed point values.
 * Holds mutable per-kart state, mostly public so the world and other karts read and write it
 * directly; update copies selected values into mirrorKart every unpaused tick.
 * One class serves as kart, wheel part, sound holder and track-table holder. The constructor
 * overload used decides which arrays and links exist, so a method works only on an instance built
 * with the fields it touches.
 * Also registers itself as listener on slot players, and removes itself as listener when
 * releasePlayers or releasePlayer tears a slot down.
 */
final class Kart implements PlayerListener {
    /**
     * Zeroed on every advancePosition call.
     * Surface and ground height from the previous applySurfacePhysics call. The spring branch runs
     * only when the previous surface was also 4, and the ground rise is measured against
     * lastGroundHeight.
     */
    private int lastSurface;
    private int lastGroundHeight;
    /**
     * Set to 1024 by collisions for any kart that has not finished.
     * Decreased by dt each update and held at zero, never negative.
     * Share of the slip correction that updatePlayerSteering suppresses, out of 1024: 0 applies the full
     * correction and 1024 cancels it.
     */
    private int slipDamping;
    /**
     * A 16-bit angle, so adding 32768 turns it half a circle, and update masks it back to 0..65535.
     * 16-bit angle (0..65535, wrapping) that updateTrackHeading interpolates between the headings
     * of two consecutive checkpoints.
     */
    private int heading;
    private int grip;
    private int slipAngle;
    private int angleSlot;
    private int dragZ;
    /**
     * Added to heading2 after being multiplied by 8 when computeHeadingVectors builds the
     * secondary angle.
     */
    private int angleOffset;
    /**
     * Steering only acts while this is at least 2; below that, updatePlayerSteering just lets
     * angularSpeed decay.
     */
    private int wheelsOnGround;
    /**
     * With contactNormalY, the contact normal for resolveCollision, in 14-bit fixed point; each
     * product with it is shifted right by 14.
     * Written by computeContact: normal in (contactNormalX, contactNormalY), contact point in (anchorX,
     * anchorY), the chosen gap in contactGap and the matching speed margin in contactMargin.
     */
    private int contactNormalX;
    private int contactNormalY;
    /**
     * With anchorY, the contact point; lever arms are measured from each kart's position to it.
     */
    private int anchorX;
    private int anchorY;
    /**
     * resolveCollision reads this and contactMargin as the contact depth, and lowers it by
     * contactMargin on every call.
     */
    private int contactGap;
    private int contactMargin;
    /**
     * Four entries, indexed 0 to 3. Each gets the same lane and offset from the track table.
     * One sample holder per corner, indexed 0..3 like computeCornerOffset; the collision map
     * writes ground height, hit flag and push offsets into them.
     */
    public Kart[] wheels;
    /**
     * Id of the car model last requested from loadModels; -1 before any request.
     */
    public int driftX;
    public int angle;
    public int bounceOffset;
    public int damage;
    /**
     * Number of track points scanned by findNearestTrackPoint; indices must hold at least five
     * times this many shorts.
     */
    public int checkpointCount;
    /**
     * Index of the current checkpoint row; the scanners move it by at most one per call.
     */
    public int waypoint;
    public int lapsDone;
    public int angularVel;
    public boolean active;
    /**
     * Has seven rows, but the profile record stores only rows 0 to 3.
     */
    public int[][] colorTable;
    public Kart mirrorKart;
    public int altitude;
    public Kart[] bodyParts;
    /**
     * Track table with five shorts per point: [0] x, [1] y, [2] 16-bit heading, [3] lane step or
     * -1; [4] is not read here.
     * Checkpoint table of five shorts per checkpoint: x and y (shifted left by four to match posX
     * and posY), a 16-bit heading, and in column 4 an index into world.indexData, with negative
     * values storing -i-1.
     * On triangle records in cars3, three indices into cars2. A negative entry marks that the edge
     * starting there runs the other way; the low 15 bits are the vertex index.
     * Five shorts per waypoint: X and Z in position units shifted right by 4, then a 16-bit angle
     * at offset 2.
     */
    public short[] indices;
    /**
     * Must be non-negative before any text is measured or drawn; textWidth and drawText assert
     * this.
     */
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
    /**
     * Kart X position, integrated from velX in updateMotion; textWidth also uses it as the exclusive
     * upper bound on glyph-table indices.
     */
    public int posX;
    /**
     * Fifteen chars, each stored in the profile as a 16-bit short.
     * Glyph table with 10 chars per character code, starting at index 6: bytes 2..3 are the
     * baseline, 4 the width, 5 the height, 6..7 and 8..9 the source X and Y, all 16-bit values
     * stored big-endian.
     */
    public char[] nameChars;
    public Mesh bodyMesh;
    public int velX;
    public Kart leaderCar;
    public Mesh shadowMesh;
    /**
     * Number of filled entries in cars2; clearNodes nulls this many.
     */
    public int downforceFactor;
    public boolean braking;
    public int behaviorMode;
    public boolean onTrack;
    /**
     * On the profile: whether the garage opens its extra menu for this profile. The profile
     * record has no slot for it and nothing sets it, so that menu stays closed.
     */
    public boolean registered;
    public int lateralSpeed;
    /**
     * Id of the last sound started by playSound; -1 after releasePlayers so the next request is
     * never seen as a repeat.
     * AI state: 2 and 3 brake until stateTimer passes 3000 and then return to 0, 4 and 9 always
     * brake, 0 and 6 follow the lead kart's lane, and 7 aims straight at world.units[0].
     */
    public int aiState;
    /**
     * Heading angle with 8 extra fraction bits; heading2 >> 8 is compared with the 16-bit angles
     * that have a 65536 range.
     */
    public int heading2;
    public boolean finished;
    /**
     * keys and buttonState each hold four entries, matching the loop in setButtons.
     * The 16 entries of the kart's transform matrix in 16.16 fixed point, refreshed at the start
     * of every full updateMotion.
     */
    public int[] keys;
    public int cash;
    public boolean active2;
    /**
     * Shared scratch: computeCornerOffset writes the corner offset to slots 0..2, while
     * setCarColor stores the tint colour in slot 0 and three more values in slots 1..3, so each
     * use overwrites the other.
     */
    public int[] buttonState;
    public boolean alive;
    /**
     * Read for four wheels in update, each shifted by 80 and clamped to ±36 before it is copied to
     * mirrorKart.altRoute.
     * bestTimes, splits and bestChaseTimes use 59999999 as the "no time yet" value set by resetProfile.
     * Per-corner depth below ground for the current tick, cleared to 0 before each corner is
     * sampled.
     */
    public int[] bestTimes;
    /**
     * Scratch record for updateAi: slot 0 is the index of the chosen kart, slot 1 its lateral
     * offset, slot 2 the separation, later overwritten with the steer target.
     * Three slots read and rewritten by computeTargetHeading: target heading, heading difference
     * and lane shift.
     */
    public int[] cameraPos;
    /**
     * Sideways unit vector scaled by 16384; the dot product of velocity with it, shifted right by
     * 14, is the lateral speed that friction removes.
     */
    public int cameraLag;
    public int[][] splits;
    public int[] bestChaseTimes;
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
    /**
     * The profile's score, posted after a won race; when that post fails cachedHighscoreToPost is
     * 1 and FF43D.run posts the score again before its next request.
     */
    public int cachedHighscore;
    public int cachedHighscoreToPost;
    public String label;
    public int driftY;
    /**
     * Forward unit vector scaled by 16384; speed changes are added as cosHeading * delta >> 14, so a
     * kart facing straight along X with delta 100 gains exactly 100 in velX.
     */
    public int cosHeading;
    public int pitchRate;
    public boolean paused;
    public int boostCharge;
    public int pitch;
    public int posY;
    public int cameraY;
    /**
     * Impact meter filled by chargeItem; 89600 is the full mark for on-track karts and 5120 for
     * active ones.
     */
    public int damageMeter;
    /**
     * Holds a world.elapsed timestamp of the last tick on which a corner sank, used to rate-limit
     * the reactions in updateMotion.
     */
    public int lastSinkTime;
    /**
     * Y velocity in updateMotion, but wrappedHeight overwrites it with the widest wrapped line, so text
     * layout on a driving kart changes its motion.
     */
    public int blend;
    public Transform transform;
    public int rollRate;
    public int angle2;
    public int alpha;
    /**
     * Three slots whose engineSound players setAllVolumes adjusts; null slots are skipped.
     * Three sound slots; each non-null entry owns an engineSound Player and stores the sound id it
     * plays in its baseAngle.
     */
    Kart[] carsOrdered;
    Player engineSound;
    GameCanvas world;
    VertexBuffer nitroBuffer;
    /**
     * Set by the attach methods to the event number that goes with the chosen setup.
     */
    int pendingEvent;
   /**
    * Highest computeSpeedRating value seen so far; it only grows.
    */
   private int maxSpeedRating;
   /**
    * Compared between karts as a lateral position: differences in laneOffset decide which side to
    * steer away from.
    * Sideways lane position; computeTargetHeading compares it with world.units[0].laneOffset to
    * pick a lane shift.
    */
   private int laneOffset;
   /**
    * dirX and dirY are the direction of the segment being scanned, at table scale shifted right by
    * four; segmentProj is the position's projection on it, measured from the neighbouring
    * checkpoint.
    */
   private int dirX;
   private int dirY;
   /**
    * Signed heading difference between the checkpoint at waypoint and the one five past the given
    * index, folded into -32768..32768.
    */
   private int curvature;
   private int dirZ;
   private boolean airborne;
   private int peakSpeed;
   private int auxCounter;
   /**
    * Cooldown for the cash award in chargeItem: set to 1500 on an award and counted down by dt in
    * update.
    */
   private int cashAwardCooldown;
   /**
    * Counted down by dt in update and raised by 2000 when a finished kart is hit; a positive value
    * moves the AI out of state 7.
    */
   private int bumpTimer;
   public short[] altRoute;
   public int checkpoint;
   public int bonus;
   public int rankOffset;
   public int detailLevel;
   /**
    * updateAiThrottle compares this with topSpeed >> 5 to decide whether the kart is stuck and
    * should back up.
    */
   public int avgSpeed;
   /**
    * Above 3000, updateMotion skips corner collision and only calls advancePosition, unless the player
    * is in mode 2 or enabled.
    */
   public int ageTicks;
   /** On the race settings (world.player); cleared when the pause menu's last row leaves. */
   public boolean enabled;
   public int stateTimer;
   public boolean culled;
   /**
    * True while scanForwardSegment measures against world.frameData instead of world.indexData.
    */
   public boolean dead;
   public int lastSpeed;
   public int lastGear;
   public int aiSteer;
    /**
     * Scratch probe for applyCornerCollision, loaded with one wheel's state before each sweep and
     * then compared with the target wheel.
     */
    private Kart wheelProbe;
    /**
     * Subtracted from the distance argument in updateTrackHeading to form the interpolation span.
     */
    private int segmentProj;
    /**
     * scanForwardSegment uses this as a timer, in dt units, since the last switch between the main
     * and the alternative line.
     */
    private int lineHoldTime;
    /**
     * centerTerm, extentOnOtherFront and extentOnOtherSide are this kart's box extent projected onto the
     * other kart's axes; checkCollision writes them for both karts.
     */
    private int centerTerm;
    private int extentOnOtherFront;
    private int extentOnOtherSide;
    /**
     * frontMargin, sideMargin, otherFrontMargin and otherSideMargin are the absolute relative velocity along this
     * kart's forward and side axes and the other kart's forward and side axes, scaled by
     * impulseScale/1024; the overlap test uses them as a look-ahead margin.
     */
    private int frontMargin;
    private int sideMargin;
    private int otherFrontMargin;
    private int otherSideMargin;
    /**
     * Offset to the other kart and its projections on both karts' axes, at the same scale as posX.
     */
    private int relX;
    private int relY;
    private int frontProj;
    private int sideProj;
    private int otherFrontProj;
    private int otherSideProj;
    public int counter;
    public int maxSteerLeft;
    public int timer;
	public float fadeLevel;
	public int currentIndex;
	public int resultCode;
	/**
	 * On vertex records in cars2, vertexY and vertexZ are the Y and Z coordinates and laneStep the
	 * height, in vertex units that the lane code shifts left by 8 to compare with converted
	 * positions.
	 */
	public short vertexY;
	public short vertexZ;
	public int lapTime;
	public int drawOrder;
	VertexBuffer bodyVertices;
	TriangleStripArray effectStrip;
	float[][] speedLineMounts;
	Kart[] cars2;
	Kart[] cars3;
	VertexArray vertexArray;
	VertexBuffer bodyVertices2;
	TriangleStripArray shadowStrip;
	float[][] wheelMounts;
	float[][] lightMounts;
	float[] tempAxis;
	float[][] nitroMounts;
	Appearance appearanceA;
	Appearance appearanceB;
	Appearance[] appearances;
	TriangleStripArray nitroStrip;
	public boolean dirty;
    public int topSpeed;
    public int gripBase;
    public int brakeForce;
    public int baseTopSpeed;
    public int targetBrake;
    public int level;
    /**
     * Half extents of the body in world units; computeCornerOffset scales the forward and side
     * axes by them to reach each wheel corner.
     */
    public int halfWidth;
    public int halfLength;
    private int spinTimer;
    private int spinDirection;
    private Kart linkedKart;
    private int laneTarget;
    private int laneSpeed;
    private int wheelSpin;
    private int wheelAngle;
    private int tiltAngle;
    private int skidTimer;
    private int groundHeight;
    /**
     * Steering contribution to angularSpeed; updatePlayerSteering eases it exponentially toward plus
     * or minus the current steering force, or toward zero with no key held.
     */
    private int steerForce;
    private int steerInput;
    private int soundTimer;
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
    private int suspensionSpeed;
    /**
     * Divisor of the grip friction in updatePlayerDrive; updatePlayerSteering sets it to 9 each grounded
     * frame, while the AI friction divides by 8 instead.
     */
    private int gripDivisor;
    /**
     * Kept between 0 and 2000 by updatePlayerSteering and reset to 0 whenever fewer than two wheels
     * touch the ground.
     */
    private int steerHoldTime;
    private int driftTimer;
    private int driftAmount;
    public Kart[] opponents;
    public int bestLapTime;
    public int totalTime;
    public float scale;
    public int lapCount;
    /**
     * Waypoints by which world.units[0] is ahead of this kart, counting whole laps; negative when
     * this kart leads.
     */
    public int waypointGap;
    public int rank;
    public int handling;
    public int weight;
    public int turbo;
    /**
     * Counts down in milliseconds; positive values make an AI kart reverse, and it is floored at
     * -4000, where the stuck check runs.
     */
    public int reverseTimer;
    public int carType;
    public boolean fixedSpeed;
    public int[][] frameData;
    public short modelId;
    public Kart parentKart;
    public short colorId;
    public short textureId;
    /**
     * Milliseconds of boost left; a boost lasts 3000 and is counted down to exactly 0.
     */
    public int boostTimer;
    public boolean reversing;
    public boolean visible;
    public Kart targetKart;
    public int throttle;
    /**
     * Selects the alternate lap arithmetic in updateAiDrive and turns off lane following in
     * computeTargetHeading.
     */
    public boolean onNextLap;
    public int colorIndex;
    public boolean rival;
    public int[] lapTimes;
    public int score;
    public int[] splitTimes;
    /**
     * Manhattan distance on X and Z to the camera, refreshed on every integrate call.
     */
    public int cameraDistance;
    public int[] wheelData;
    public int respawnCooldown;
    public int animFrame;
    public int[][] vertexData;
    public int[] shadowData;
    public int trackSegment;
    public boolean collided;
    public int accumulatedYaw;
    /**
     * At 25600 or above, integrate wraps pitch and roll instead of clamping them.
     */
    public int airborneLevel;
    public int itemCount;
    public int laneShift;
    public int bodyTilt;
    public int bodyBounce;
    public int crashTimer;
    public int invincibleTimer;
    public int accumulatedPitch;
    VertexBuffer trailVertexBuffer;
    TriangleStripArray trailStrips;
    float[][] trailPoints;
    Kart[] nearbyKarts;
    Player enginePlayer;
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
    VertexBuffer skidVertexBuffer;
    TriangleStripArray skidStrips;
    /**
     * Milliseconds during which updateAiThrottle keeps accelerating toward the desired speed after
     * a corner brake; set to 1000 there.
     */
    int brakeHoldTimer;
	private int dampLevel;
	public int lane;

	Kart(GameCanvas canvas, Kart other) {
		this(canvas, false, false, false, false, false);
	}

    /**
     * Builds a parent object and points the leaderCar of each of its first dataOffset parts back
     * at it. bodyParts must hold at least dataOffset entries.
     */
    public Kart(final GameCanvas world, final int posX, final Kart[] bodyParts, final int dataOffset, final int lateralOffset) {
        int j = 0;
        this.world = world;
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
        this.world = world;
        this.dataOffset = dataOffset;
        this.lateralOffset = lateralOffset;
        this.posX = posX;
        this.leaderCar = leaderCar;
    }

    /**
     * Main kart constructor: it allocates every per-kart array before resetProfile runs.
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
        this.bestChaseTimes = new int[4];
        this.resetProfile();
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
        this.world = world;
    }

    public Kart(final GameCanvas world) {
        this.world = world;
        this.clearMotion();
    }

	/**
	 * Sets up the shadow quad and the world's shared render state; every construction changes the
	 * world's compositing and appearance objects. The twelve zero shorts in activeTrack are the
	 * initial positions of the four quad vertices, scaled by 1/32, and the strip uses implicit
	 * indices from 0. buttonState is allocated before resetCarParts, which writes four entries.
	 * driftX of -1 makes the first loadModels call load a model.
	 */
	public Kart(GameCanvas world, boolean finished) {
		this.world = world;
		this.vertexArray = new VertexArray(4, 3, 2);
		this.bodyVertices2 = new VertexBuffer();
		this.cameraPos = new int[] {4};
		this.shadowStrip = new TriangleStripArray(0, this.cameraPos);
		this.activeTrack = new short[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		this.altRoute = new short[4];
		this.wheelMounts = new float[4][4];
		this.lightMounts = new float[4][3];
		this.tempAxis = new float[3];
		this.nitroMounts = new float[2][3];
		this.appearances = new Appearance[3];
		this.speedLineMounts = new float[7][3];
		this.bestTimes = new int[7];
		this.driftX = -1;
		this.finished = finished;
		this.buttonState = new int[4];
		this.resetCarParts();
		this.bodyMesh = null;
		this.shadowMesh = null;
		this.world.compositing.setBlending(68);
		this.world.compositing.setDepthTestEnable(true);
		this.world.compositing.setDepthWriteEnable(true);
		this.world.appearance.setPolygonMode(this.world.frontPolygonMode);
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
	 * Builds a kart with four wheel objects and a wheelProbe, no mirrorKart yet (reset makes it)
	 * and currentIndex -1.
	 */
	public Kart(GameCanvas world, boolean small, boolean fixed) {
		this.world = world;
		this.currentIndex = -1;
		this.keys = new int[16];
		this.wheels = new Kart[4];
		this.bestTimes = new int[4];
		this.buttonState = new int[3];
		this.cameraPos = new int[3];
		this.mirrorKart = null;
		this.wheelProbe = new Kart(this.world);
		this.transform = new Transform();
		for (int i = 0; i < 4; ++i) {
			this.wheels[i] = new Kart(this.world);
		}
	}

    /**
     * The toWorld methods scale a local value by a power of two whose exponent is velX,
     * shifting left when it is non negative and right by its magnitude otherwise, and then add the
     * origin of that axis. Example: with velX 2, toWorldX(10) returns 40 + posX.
     */
    private int toWorldY(int value) {
        int scaled;
        if (velX < 0) {
            scaled = value >> -velX;
        } else {
            scaled = value << velX;
        }
        return scaled + altitude;
    }

    private int toWorldX(int value) {
        int scaled;
        if (velX < 0) {
            scaled = value >> -velX;
        } else {
            scaled = value << velX;
        }
        return scaled + posX;
    }

    private int toWorldZ(int value) {
        int scaled;
        if (velX >= 0) {
            scaled = value << velX;
        } else {
            scaled = value >> -velX;
        }
        return scaled + frontGap;
    }

    /**
     * Inverse of toWorldZ: subtracts frontGap, then shifts the opposite way. Right shifts round
     * toward minus infinity, so a round trip through a negative exponent can lose low bits.
     */
    private int toLocalZ(int value) {
        int relative = value - frontGap;
        if (velX < 0) {
            return relative << -velX;
        }
        return relative >> velX;
    }

    /**
     * With velX 2, toLocalX(posX + 40) gives 40 >> 2 = 10, undoing toWorldX(10).
     */
    private int toLocalX(int value) {
        int relative = value - posX;
        if (velX >= 0) {
            return relative >> velX;
        }
        return relative << -velX;
    }

    // Turns the kart from the steering keys; only while at least two wheels touch the ground.
    private void updatePlayerSteering(int dt) {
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
            int maxForce = (1104000 - Math.abs(lateralSpeed) * 44 >> 8) * gripBase >> 6;
            if (maxForce > 16384) {
                maxForce = 16384;
            }
            // Full force needs an absolute speed of at least 1024, because speed >> 2 is clamped
            // to plus or minus 256. At speed 512 the factor is 128, giving half force, and
            // reversing flips the sign, so steering is mirrored when going backward.
            int speedFactor = lateralSpeed >> 2;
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
            if ((world.inputBits & 4) != 4 && (world.inputBits & 0x100000) != 1048576) {
                if ((world.inputBits & 8) != 8 && (world.inputBits & 0x400000) != 4194304) {
                    steerForce = steerForce * world.negLookup(-dt * 20) >> 16;
                    steerHoldTime -= dt * 2;
                } else {
                    // Counter steering against a positive spin adds twice the spin to the force,
                    // so the kart recovers from a turn faster.
                    if (angularSpeed > 0) {
                        force += angularSpeed * 2;
                    }
                    if (force > 16384) {
                        force = 16384;
                    }
                    // Adding, scaling and then subtracting the force moves steerForce
                    // exponentially toward -force instead of toward zero; the mirrored branch
                    // below settles at +force.
                    steerForce += force;
                    steerForce = steerForce * world.negLookup(-dt * decayRate) >> 16;
                    steerForce -= force;
                }
            } else {
                if (angularSpeed < 0) {
                    force -= angularSpeed * 2;
                }
                if (force > 16384) {
                    force = 16384;
                }
                steerForce -= force;
                steerForce = steerForce * world.negLookup(-dt * decayRate) >> 16;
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
            // Only the part of angularSpeed beyond the steering contribution is damped at rate
            // 125 and pulled toward zero by 4 * dt, without crossing zero; steerForce is added
            // back afterwards.
            angularSpeed -= steerForce;
            angularSpeed = angularSpeed * world.negLookup(-dt * 125) >> 16;
            if (angularSpeed <= 0) {
                angularSpeed += dt * 4;
                if (angularSpeed > 0) {
                    angularSpeed = 0;
                }
            } else {
                angularSpeed -= dt * 4;
                if (angularSpeed < 0) {
                    angularSpeed = 0;
                }
            }
            angularSpeed += steerForce;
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
            angularSpeed -= correction;
            return;
        }
        // With fewer than two wheels on the ground, steering input is ignored and rotation decays
        // slowly at rate 8.
        angularSpeed = angularSpeed * world.negLookup(-dt * 8) >> 16;
        steerHoldTime = 0;
    }

    public void integrate(int dt) {
        // Advances the three angles by their rates times dt; heading takes angularSpeed, so
        // steering acts through this call.
        cameraDistance = Math.abs(posX - world.cameraFocusX) + Math.abs(posY - world.cameraFocusY);
        driftX += pitchRate * dt;
        driftY += rollRate * dt;
        heading2 += angularSpeed * dt;
        if (0 != 0) {
            accumulatedPitch += pitchRate * dt;
            accumulatedYaw += angularSpeed * dt;
            if (Math.abs(accumulatedPitch) <= Math.abs(16777216)) {
                if (Math.abs(accumulatedPitch) > Math.abs(6553600)) {
                    boostCharge -= 3584 * dt >> 10;
                    if (altitude < 10) {
                        boostCharge = 0;
                    }
                } else {
                    altitude += boostCharge * dt >> 10;
                }
            } else {
                accumulatedPitch = 0;
                Mesh mesh = world.roadMesh;
            }
            if (Math.abs(accumulatedYaw) > Math.abs(16777216)) {
                accumulatedYaw = 0;
                Mesh mesh = world.roadMesh;
            }
            int limit;
            if (driftY <= 1048576) {
                if (driftY < -1048576) {
                    limit = -1048576;
                    driftY = limit;
                }
            } else {
                limit = 1048576;
                driftY = limit;
            }
        }
        // updateTransform sees the angles before the clamp or wrap below, so a value past the limit can
        // be posed for one frame.
        updateTransform();
        if (0 == 0) {
            int limit;
            // Below the airborne threshold, pitch and roll are held within plus or minus 2097152;
            // when roll is already inside, the method returns before the shared assignment to
            // roll.
            if (airborneLevel < 25600) {
                int pitchLimit;
                if (driftX <= 2097152) {
                    if (driftX < -2097152) {
                        pitchLimit = -2097152;
                        driftX = pitchLimit;
                    }
                } else {
                    pitchLimit = 2097152;
                    driftX = pitchLimit;
                }
                if (driftY <= 2097152) {
                    if (driftY >= -2097152) {
                        return;
                    }
                    limit = -2097152;
                } else {
                    limit = 2097152;
                }
            } else {
                // wrap pitch and roll into the signed 24-bit range
                driftX += 8388608;
                // Example: pitch 8388610 becomes 16777218, masks to 2 and ends at -8388606, so
                // values wrap within -8388608 to 8388607.
                driftX &= 0xffffff;
                driftX -= 8388608;
                driftY += 8388608;
                driftY &= 0xffffff;
                limit = driftY - 8388608;
            }
            driftY = limit;
        }
    }

    // Throttle, brake and boost from the player's keys, then lateral friction.
    private void updatePlayerDrive(int dt) {
        braking = false;
        reversing = false;
        // Bits 2 or 0x1000000 brake; otherwise bits 0x200000 or 0x100 start a boost, and with
        // neither, accelerateMode 1 forces full throttle. In every other case throttle keeps its
        // previous value.
        if ((world.inputBits & 2) != 2 && (world.inputBits & 0x1000000) != 16777216) {
            if ((world.inputBits & 0x200000) == 0 && (world.inputBits & 0x100) == 0) {
                if (world.accelerateMode == 1) {
                    throttle = 500000000;
                }
            } else if (world.elapsed > 5000 && lastGear > 0 && boostTimer <= 0) {
                // lastGear counts the boosts left (3 after reset), drawn as icons by renderHud.
                boostTimer = 3000;
                world.boostDisplayTime = 3000;
                lastGear--;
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
            if (braking && lateralSpeed < 64) {
                int target = ((lateralSpeed + 15000) * world.negLookup(-dt >> 1) >> 16) - 15000;
                velX += cosHeading * (target - lateralSpeed) >> 14;
                blend += dataOffset * (target - lateralSpeed) >> 14;
                reversing = true;
                braking = false;
            } else if (lateralSpeed > 0) {
                // Deceleration is dt * 4 * -throttle >> 10, so full brake removes 4 per
                // millisecond; the cap at speed stops the kart at zero instead of sending it
                // backward.
                int amount = dt * 4 * -throttle >> 10;
                if (amount > lateralSpeed) {
                    amount = lateralSpeed;
                }
                velX -= cosHeading * amount >> 14;
                newVelocityZ = blend - (dataOffset * amount >> 14);
                blend = newVelocityZ;
            } else if (lateralSpeed < 0) {
                delta = dt * 4 * -throttle >> 10;
                if (delta > -lateralSpeed) {
                    delta = -lateralSpeed;
                }
                velX += cosHeading * delta >> 14;
                baseVelocityZ = blend;
                directionZ = dataOffset;
                newVelocityZ = baseVelocityZ + (directionZ * delta >> 14);
                blend = newVelocityZ;
            }
        } else {
            // Above -16 the speed eases exponentially toward topSpeed at rate dt * brakeForce >>
            // 8; when rolling backward faster than that, it is first raised by 4 per millisecond
            // toward zero.
            if (lateralSpeed > -16) {
                int currentSpeed = lateralSpeed;
                int target;
                if (boostTimer > 0) {
                    // A boost raises the ceiling by 3000 and acceleration by 300 only for this
                    // calculation; topSpeed is restored right after.
                    topSpeed += 3000;
                    target = ((currentSpeed - topSpeed) * world.negLookup(-(dt * (brakeForce + 300)) >> 8) >> 16) + topSpeed;
                    topSpeed -= 3000;
                } else {
                    target = ((currentSpeed - topSpeed) * world.negLookup(-(dt * brakeForce) >> 8) >> 16) + topSpeed;
                }
                velX += cosHeading * (target - lateralSpeed) >> 14;
                baseVelocityZ = blend;
                directionZ = dataOffset;
                delta = target - lateralSpeed;
            } else {
                delta = dt * 4;
                if (delta > -lateralSpeed) {
                    delta = -lateralSpeed;
                }
                velX += cosHeading * delta >> 14;
                baseVelocityZ = blend;
                directionZ = dataOffset;
            }
            newVelocityZ = baseVelocityZ + (directionZ * delta >> 14);
            blend = newVelocityZ;
        }
        // Lateral friction of dt * gripBase / gripDivisor is capped at the current sideways speed, so
        // that component shrinks toward zero without reversing. Example: dt 20, grip 64 and
        // gripDivisor 9 remove up to 142.
        int lateral = velX * cameraLag + blend * alpha >> 14;
        int correctedVelocityZ;
        if (lateral <= 0) {
            int friction = dt * gripBase / gripDivisor;
            if (friction > -lateral) {
                friction = -lateral;
            }
            velX += cameraLag * friction >> 14;
            correctedVelocityZ = blend + (alpha * friction >> 14);
        } else {
            int friction = dt * gripBase / gripDivisor;
            int applied;
            if (friction > lateral) {
                applied = lateral;
            } else {
                applied = friction;
            }
            velX -= cameraLag * applied >> 14;
            correctedVelocityZ = blend - (alpha * applied >> 14);
        }
        blend = correctedVelocityZ;
    }

    // Throttle and brake for a computer driven kart, then lateral friction.
    private void updateAiDrive(int dt) {
        if (brakeHoldTimer > 0) {
            brakeHoldTimer -= dt;
        }
        braking = false;
        // Modes 2 and 3 still brake in the frame where the timer returns them to mode 0.
        if (aiState == 2 || aiState == 3) {
            if (stateTimer > 3000) {
                aiState = 0;
            }
            braking = true;
        }
        if (aiState == 4 || aiState == 9) {
            braking = true;
        }
        int playerProgress;
        int ownLaps;
        // With onNextLap, both waypoint indices enter with their signs flipped and one lap is
        // added on each side before the subtraction.
        if (onNextLap) {
            playerProgress = -world.units[0].waypoint + (world.units[0].lapsDone + 1) * checkpointCount - -waypoint;
            ownLaps = lapsDone + 1;
        } else {
            // Example with 20 waypoints: the reference kart is on lap 1 at waypoint 3 and this
            // kart is on lap 1 at waypoint 5, giving 3 + 20 - 5 - 20 = -2. A rival that far ahead
            // brakes.
            playerProgress = world.units[0].waypoint + world.units[0].lapsDone * checkpointCount - waypoint;
            ownLaps = lapsDone;
        }
        waypointGap = playerProgress - ownLaps * checkpointCount;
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
            if (lateralSpeed <= 0) {
                if (lateralSpeed < 0) {
                    int amount = dt * brakeRate;
                    if (amount > -lateralSpeed) {
                        amount = -lateralSpeed;
                    }
                    velX += cosHeading * amount >> 14;
                    newVelocityZ = blend + (dataOffset * amount >> 14);
                    blend = newVelocityZ;
                }
            } else {
                int amount = dt * brakeRate;
                if (amount > lateralSpeed) {
                    amount = lateralSpeed;
                }
                velX -= cosHeading * amount >> 14;
                newVelocityZ = blend - (dataOffset * amount >> 14);
                blend = newVelocityZ;
            }
        }
        // Same sideways friction as the player path, but with a fixed divisor of 8 instead of
        // gripDivisor.
        int lateral = velX * cameraLag + blend * alpha >> 14;
        int correctedVelocityZ;
        if (lateral > 0) {
            int friction = dt * gripBase >> 3;
            int applied;
            if (friction <= lateral) {
                applied = friction;
            } else {
                applied = lateral;
            }
            velX -= cameraLag * applied >> 14;
            correctedVelocityZ = blend - (alpha * applied >> 14);
        } else {
            int friction = dt * gripBase >> 3;
            if (friction > -lateral) {
                friction = -lateral;
            }
            velX += cameraLag * friction >> 14;
            correctedVelocityZ = blend + (alpha * friction >> 14);
        }
        blend = correctedVelocityZ;
    }

    // A rival skips the rank penalty: its desired speed keeps the 6400 floor that
    // updateAiThrottle has already applied, so nothing is changed here.
    private void adjustRivalSpeed(int desiredSpeed) {
    }

    // Accelerates a computer driven kart towards its target speed, adjusted by its gap to the player.
    private void updateAiThrottle(int dt) {
        reverseTimer -= dt;
        // Once the timer bottoms out at -4000, too little recent progress counts as being stuck
        // and starts 1500 ms of reversing, or 3000 for a rival.
        if (reverseTimer < -4000) {
            reverseTimer = -4000;
            if (avgSpeed < topSpeed >> 5) {
                reverseTimer = 1500;
                if (rival) {
                    reverseTimer += 1500;
                }
            }
        }
        // Rivals and fixed speed karts only back up when the reference kart is more than 2
        // waypoints ahead; reverse speed eases toward -15000.
        if (reverseTimer > 0 && (!rival && !fixedSpeed || waypointGap > 2)) {
            int target = ((lateralSpeed + 15000) * world.negLookup(-dt >> 1) >> 16) - 15000;
            velX += cosHeading * (target - lateralSpeed) >> 14;
            blend += dataOffset * (target - lateralSpeed) >> 14;
            return;
        }
        if (lateralSpeed > -64) {
            int desiredSpeed = topSpeed;
            if (!fixedSpeed) {
                int adjustment = 0;
                if (waypointGap <= 0) {
                    if (waypointGap < 0) {
                        // Leading the reference kart slows the kart, more strongly as the lead
                        // nears behindRange. Example: behindBoost 10 and behindRange 5 give -2560
                        // / 3 = -853 at gap -2 and the full -2560 from gap -5 on. Gaps from 0 up
                        // to aheadRange change nothing.
                        if (waypointGap > -world.behindRange) {
                            adjustment = -(world.behindBoost << 8) / (world.behindRange + waypointGap);
                        } else {
                            adjustment = -(world.behindBoost << 8);
                        }
                    }
                } else if (waypointGap >= world.aheadRange) {
                    adjustment = world.aheadBoost << 8;
                }
                if (world.player.blend == 2) {
                    adjustment *= 2;
                }
                desiredSpeed += adjustment;
                // The floor of 6400 applies before the rank penalty, so non rival karts can still
                // end up below it.
                if (desiredSpeed < 6400) {
                    desiredSpeed = 6400;
                }
                if (!rival) {
                    // Each place further back in rank costs an eighth of topSpeed.
                    desiredSpeed -= (rank - 1) * (topSpeed >> 3);
                } else {
                    adjustRivalSpeed(desiredSpeed);
                }
            }
            // Braking for corners: with speed 6000, an absolute curvature of 13312 gives 6000 *
            // 52 = 312000, over 307200, so the kart brakes and holds the brake flag for 1000 ms.
            if (braking || lateralSpeed * (Math.abs(curvature) >> 8) > 307200) {
                braking = true;
                brakeHoldTimer = 1000;
                return;
            }
            // While brakeHoldTimer runs, this branch is taken even when the kart is above the
            // desired speed, so speed eases toward the target at the gentler rate.
            if (lateralSpeed < desiredSpeed || brakeHoldTimer > 0) {
                int decayArg = -(dt * brakeForce) >> 8;
                int newSpeed = ((lateralSpeed - desiredSpeed) * world.negLookup(decayArg) >> 16) + desiredSpeed;
                velX += cosHeading * (newSpeed - lateralSpeed) >> 14;
                blend += dataOffset * (newSpeed - lateralSpeed) >> 14;
                return;
            }
            if (lateralSpeed > desiredSpeed) {
                // Dividing by 24 instead of shifting by 8 gives a decay argument about ten times
                // larger, so slowing down converges faster than speeding up.
                int decayArg = -(dt * brakeForce) / 24;
                int newSpeed = ((lateralSpeed - desiredSpeed) * world.negLookup(decayArg) >> 16) + desiredSpeed;
                velX += cosHeading * (newSpeed - lateralSpeed) >> 14;
                blend += dataOffset * (newSpeed - lateralSpeed) >> 14;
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
        if (world.player.blend == 2) {
            if (onTrack) {
                // The very large start value makes the first waypoint always recorded; after that,
                // a new point needs a squared distance of at least 10000, which is 100 units in
                // the coordinates shifted right by 4.
                int lastDistance = 268435455;
                if (waypoint > 0) {
                    short lastX = indices[(waypoint - 1) * 5 + 0];
                    short lastZ = indices[(waypoint - 1) * 5 + 1];
                    int dx = lastX - (posX >> 4);
                    int dz = lastZ - (posY >> 4);
                    lastDistance = dx * dx + dz * dz;
                }
                if (lastDistance >= 10000) {
                    indices[waypoint * 5 + 0] = (short) (posX >> 4);
                    indices[waypoint * 5 + 1] = (short) (posY >> 4);
                    // The heading is stored as a 16-bit angle with 16384 subtracted; once the next
                    // point exists, the previous point's angle is replaced by the direction
                    // between the two points.
                    indices[waypoint * 5 + 2] = (short) ((heading2 >> 8) - 16384 & 0xffff);
                    if (waypoint > 0) {
                        short segmentAngle = (short) (((GameCanvas.fixedAtan2(indices[waypoint * 5 + 0] - indices[(waypoint - 1) * 5 + 0],
                                indices[waypoint * 5 + 1] - indices[(waypoint - 1) * 5 + 1]) & 0xffffff) >> 8) - 16384 & 0xffff);
                        indices[(waypoint - 1) * 5 + 2] = segmentAngle;
                    }
                    waypoint = (waypoint + 1) % checkpointCount;
                }
                // Slots from the recorder's index up to world.units[1].waypoint - 3 are filled
                // with the current point, wrapping past the end when that kart's index is lower.
                // Example with 50 waypoints, recorder at 10 and units[1] at 5: slots 10 to 49 and
                // 0 to 2 are filled.
                if (world.units[1].waypoint < waypoint) {
                    for (int index = waypoint; index < checkpointCount; index++) {
                        indices[index * 5 + 0] = (short) (posX >> 4);
                        indices[index * 5 + 1] = (short) (posY >> 4);
                        indices[index * 5 + 2] = (short) ((heading2 >> 8) - 16384 & 0xffff);
                    }
                    for (int index = 0; index < world.units[1].waypoint - 2; index++) {
                        indices[index * 5 + 0] = (short) (posX >> 4);
                        indices[index * 5 + 1] = (short) (posY >> 4);
                        indices[index * 5 + 2] = (short) ((heading2 >> 8) - 16384 & 0xffff);
                    }
                    return;
                }
                for (int index = waypoint; index < world.units[1].waypoint - 2; index++) {
                    indices[index * 5 + 0] = (short) (posX >> 4);
                    indices[index * 5 + 1] = (short) (posY >> 4);
                    indices[index * 5 + 2] = (short) ((heading2 >> 8) - 16384 & 0xffff);
                }
                return;
            }
            // follow the path recorded by the player
            indices = world.units[0].indices;
            checkpointCount = world.units[0].checkpointCount;
            int dx = world.units[0].posX - posX >> 4;
            int dz = world.units[0].posY - posY >> 4;
            int distanceSquared = dx * dx + dz * dz;
            // More than 1000 units away, counted after the shift right by 4, and with the respawn
            // timers allowing it, the kart is moved to its next waypoint with all rates, angles
            // and velocity cleared.
            if (distanceSquared > 1000000 && ageTicks > 3000 && respawnCooldown < 3000) {
                ageTicks = 0;
                waypoint = (waypoint + 1) % checkpointCount;
                pitchRate = 0;
                driftX = 0;
                rollRate = 0;
                driftY = 0;
                angularSpeed = 0;
                posX = indices[waypoint * 5 + 0] << 4;
                posY = indices[waypoint * 5 + 1] << 4;
                respawnCooldown = 0;
                boostCharge = 0;
                blend = 0;
                velX = 0;
                respawnAtTrackPoint(waypoint);
            }
            // Close to the reference kart, the index snaps to one behind that kart's index;
            // otherwise the kart advances when within a squared distance of 50000 of its current
            // waypoint.
            if (distanceSquared <= 500000) {
                if (world.units[0].waypoint > 0) {
                    waypoint = world.units[0].waypoint - 1;
                }
            } else {
                dx = indices[waypoint * 5 + 0] - (posX >> 4);
                dz = indices[waypoint * 5 + 1] - (posY >> 4);
                if (dx * dx + dz * dz < 50000) {
                    waypoint = (waypoint + 1) % checkpointCount;
                }
            }
            // dx and dz still hold the last offset computed, toward the reference kart when close
            // and toward the waypoint otherwise; negating them and keeping the top 16 of 24 bits
            // gives the angle.
            angle = (GameCanvas.fixedAtan2(-dx << 20, -dz << 20) & 0xffffff) >> 8;
        } else {
            if (!active2) {
                scanForwardSegment(dt);
            } else {
                scanBackSegment();
            }
            // The result of scanForwardSegment or scanBackSegment is offset by 16384, a quarter of the
            // 65536 range used for these angles.
            angle = heading + 16384;
        }
        heading = angle;
    }

    // Fills cameraPos with the target heading, the heading difference and the lane shift.
    private void computeTargetHeading() {
        int target = cameraPos[0];
        int difference = cameraPos[1];
        int shift = cameraPos[2];
        if (aiState != 7) {
            if (!onNextLap && (aiState == 0 || aiState == 6)) {
                // The waypoint gap is wrapped into roughly half a lap either way, then scaled by
                // 256 and refined with the cameraY difference shifted right by 6.
                int gap = world.units[0].waypoint - waypoint;
                if (gap >= -checkpointCount >> 1) {
                    if (gap > checkpointCount >> 1) {
                        gap -= checkpointCount;
                    }
                } else {
                    gap += checkpointCount;
                }
                int progress = (gap << 8) + (world.units[0].cameraY - cameraY >> 6);
                // Lane following only starts when this kart is ahead of the reference kart by more
                // than 90 progress units.
                if (progress < -90) {
                    if (aiState == 6) {
                        int laneDelta = world.units[0].laneOffset - laneOffset << 1;
                        // The allowed shift shrinks as the lead grows and reaches 0 once progress
                        // is below -4 times maxLaneShift. Example: maxLaneShift 100 and progress
                        // -200 give a limit of 50, so a laneDelta of 80 is cut to 50.
                        shift = world.maxLaneShift + (progress >> 2);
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
                        shift = world.units[0].laneOffset - laneOffset;
                        if (shift <= world.maxLaneShift) {
                            if (shift < -world.maxLaneShift) {
                                shift = -world.maxLaneShift;
                            }
                        } else {
                            shift = world.maxLaneShift;
                        }
                        target += shift / 2;
                    }
                }
            }
        } else {
            // head straight for the player
            heading = (GameCanvas.fixedAtan2(-(world.units[0].posX - posX) << 16, -(world.units[0].posY - posY) << 16) & 0xffffff) >> 8;
            target = heading;
            difference = heading - (heading2 >> 8);
            // Moving target by a full 65536 keeps it within half a turn of heading2 >> 8, so the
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
        cameraPos[0] = target;
        cameraPos[1] = difference;
        cameraPos[2] = shift;
    }

   /**
    * Sets aiSteer: it first avoids the lead unit when close, otherwise scans neighbouring karts in
    * world.pickups and steers around the one found.
    */
   private void updateAi() {
      // Avoidance of the lead unit starts only once world.elapsed passes 10000 and never when the
      // player's blend is 2.
      if(this.world.player.blend != 2 && this.world.elapsed > 10000) {
         // Differences are shifted down by 4 so the squared distance stays small; a 2000-unit gap
         // becomes 125, squared 15625.
         int dx = this.world.units[0].posX - this.posX >> 4;
         int dy = this.world.units[0].posY - this.posY >> 4;
         int dist = dx * dx + dy * dy;
         // The threshold 20000 on the squared scaled distance is roughly 141 scaled units.
         if(dist < 20000) {
            int steer;
            // Steers away from the lead unit's side: negative when the lead's laneOffset is equal
            // or greater, positive otherwise.
            if(this.world.units[0].laneOffset - this.laneOffset >= 0) {
               steer = -5000;
            } else {
               steer = 5000;
            }

            this.aiSteer = steer;
            // Scales the steer linearly to zero at the edge of the range; at dist 10000 the
            // magnitude is 5000*10000/20000 = 2500.
            this.aiSteer = this.aiSteer * (20000 - dist) / 20000;
            // Returning here skips the neighbour scan, so avoiding the lead unit takes precedence.
            return;
         }
      }

      if(!this.active) {
         // The entry value of slot 2 is kept as the default target, so it survives unless a steer
         // is chosen below.
         int target = this.cameraPos[2];
         // Lateral window: a neighbour counts only if its laneOffset differs by less than this.
         int rankAhead = 750;
         if(this.active) {
            rankAhead = 600;
         }

         boolean found = false;
         for(int e = 0 - 1; e >= 0; --e) {
            Kart k = this.world.pickups[e];
            if(!k.paused && k.waypoint - this.waypoint == 0) {
               int sep = k.cameraY - this.cameraY >> 6;
               if(sep > 0 && sep < 400) {
                  int harmless = k.laneOffset - this.laneOffset;
                  if(Math.abs(harmless) < rankAhead) {
                     this.cameraPos[0] = e;
                     this.cameraPos[1] = harmless;
                     this.cameraPos[2] = sep;
                     found = true;
                     break;
                  }
               }
            }
         }

         if(!found) {
            // Scans forward through indices 1 to 9, skipping paused karts.
            for(int e = 0 + 1; e < 10; ++e) {
               Kart other = this.world.pickups[e];
               if(other.paused) {
                  continue;
               }

               int gap = other.waypoint - this.waypoint;
               // karts are ordered by waypoint, so the scan stops past the next one
               if(gap > 1) {
                  break;
               }

               // Each waypoint step counts 256 and the cameraY difference is shifted by 6; one waypoint
               // ahead with a cameraY gap of 3200 gives 256+50 = 306.
               int sep = (gap << 8) + (other.cameraY - this.cameraY >> 6);
               // Karts closer than 10 or 400 and beyond are ignored.
               if(sep > 10 && sep < 400) {
                  int offset = other.laneOffset - this.laneOffset;
                  if(Math.abs(offset) < rankAhead) {
                     this.cameraPos[0] = e;
                     found = true;
                     this.cameraPos[1] = offset;
                     this.cameraPos[2] = sep;
                     break;
                  }
               }
            }
         }

         if(found) {
            int index = this.cameraPos[0];
            int harmless = this.cameraPos[1];
            int dist = this.cameraPos[2];
            Kart ahead = this.world.pickups[index];
            int steer;
            // A neighbour that is neither finished nor active gets a gentle nudge of ±1100 within
            // 200, halved inside 90.
            if(!ahead.finished && !ahead.active) {
               if(dist < 200) {
                  if(harmless > 0) {
                     steer = -1100;
                  } else {
                     steer = 1100;
                  }

                  if(dist < 90) {
                     steer >>= 1;
                  }

                  target = steer;
                  this.aiSteer = steer;
               }
            } else if(dist < 300) {
               rankAhead = 3500;
               if(this.lastSpeed - ahead.lastSpeed > 5000 || ahead.lastSpeed < 1000) {
                  rankAhead = 5000;
               }

               if(rankAhead != 0) {
                  if(harmless > 0) {
                     // The offset eats into the push and the result is capped at zero, so it never
                     // steers toward the kart; offset 400 gives -3100.
                     steer = -rankAhead + harmless;
                     if(steer > 0) {
                        steer = 0;
                     }
                  } else {
                     steer = rankAhead + harmless;
                     if(steer < 0) {
                        steer = 0;
                     }
                  }

                  // Clamps to the same ±5000 range used for avoiding the lead unit.
                  if(steer > 5000) {
                     steer = 5000;
                  } else if(steer < -5000) {
                     steer = -5000;
                  }

                  target = steer;
               } else {
                  steer = 0;
               }

               this.aiSteer = steer;
            }
         }

         // Writes back the target, so slot 2 holds the steer chosen here or its entry value, not
         // the scan's separation.
         this.cameraPos[2] = target;
      }

   }

   /**
    * Moves aiState between 0, 1, 2, 3, 6 and 7 from lateral speed, timers and position relative to
    * the lead unit, and may set airborne when the gap is large.
    */
   private void updateAiState(int dt) {
      // When the lead unit barely rotates and bonus is zero, the kart drops into state 7;
      // being over 5000 ahead also sets airborne.
      if(Math.abs(this.world.units[0].angularVel) < 1000 && Math.abs(this.bonus) < 1) {
         this.aiState = 7;
         if(this.lastSpeed > this.world.units[0].lastSpeed + 5000) {
            this.airborne = true;
         }
      }

      if(this.aiState == 7) {
         // State 7 ends once bumpTimer is positive, that is after a recent hit.
         if(this.bumpTimer > 0) {
            this.aiState = 0;
         }
      } else if(this.aiState == 1) {
         if(this.bonus < 8) {
            // Leaving state 1 picks 3 or 2 by the sign of a random number and restarts stateTimer.
            this.aiState = this.world.nextRandom() < 0?3:2;
            this.stateTimer = 0;
         }
      } else if(this.bonus < -1 && this.aiState != 6) {
         // Flips braking whenever bonus is below -1 outside state 6.
         this.braking = !this.braking?true:false;
      } else if(!this.braking && (this.aiState == 6 || this.aiState == 0)) {
         int gap = this.world.units[0].waypoint - this.waypoint;
         // Wraps the waypoint gap into half a lap either way; with checkpointCount 20 a gap of -15
         // becomes +5.
         if(gap < -this.checkpointCount >> 1) {
            gap += this.checkpointCount;
         } else if(gap > this.checkpointCount >> 1) {
            gap -= this.checkpointCount;
         }

         // Same separation measure as updateAi: 256 per waypoint plus the cameraY difference shifted
         // by 6.
         int sep = 256 * gap + (this.world.units[0].cameraY - this.cameraY >> 6);
         if(sep > -32) {
            // Quarters curvature once the kart is no more than 32 behind; state 6 quarters it
            // again.
            this.curvature >>= 2;
         }

         if(this.aiState == 6) {
            this.curvature >>= 2;
            // State 6 returns to 0 once the separation passes -250.
            if(sep > -250) {
               this.aiState = 0;
               return;
            }

            if(this.lastSpeed > this.world.units[0].lastSpeed - 3000) {
               this.airborne = true;
               return;
            }
         } else {
            if(sep < 1024 && this.lastSpeed > this.world.units[0].lastSpeed + 2000) {
               this.airborne = true;
            }

            // Falling more than 120 behind puts a state-0 kart into state 7.
            if(sep < -120) {
               this.aiState = 7;
               return;
            }
         }
      }

   }

   /**
    * Turns an impact of size x, optionally from kart k, into cash, boost and meter progress; a
    * finished kart only gains bumpTimer when hit by an on-track kart.
    */
   private void chargeItem(int x, Kart k) {
      if(!this.finished) {
         // Scaled by world.impactScale and truncated to int; all further logic runs only in world
         // state 1.
         int amount = (int)(this.world.impactScale * x);
         if(this.world.state == 1) {
            if(this.world.player.blend == 5) {
               // Blend 5 doubles the impact.
               amount <<= 1;
            }

            // Impacts below 1000 are ignored and larger ones are capped at 15000.
            if(amount >= 1000) {
               if(amount > 15000) {
                  amount = 15000;
               }

               if(this.onTrack) {
                  // Cash is awarded only when the player has under 100 and the cooldown has run
                  // out; setting cashAwardCooldown to 1500 blocks the next award until update counts it
                  // down.
                  if(this.world.player.cash < 100 && this.cashAwardCooldown <= 0) {
                     this.cashAwardCooldown = 1500;
                     int cashToGive = this.world.menuOffset;
                     // Blend 7, hud flag 4 or a hit from a kart that is neither finished nor
                     // active all cancel the award.
                     if(this.world.player.blend == 7) {
                        cashToGive = 0;
                     }

                     if((this.world.hudFlags & 4) != 0) {
                        cashToGive = 0;
                     }

                     if(k != null && !k.finished && !k.active) {
                        cashToGive = 0;
                     }

                     if(cashToGive > 0) {
                        this.world.player.cash += cashToGive;
                        // Keeps player cash at or below 100.
                        if(this.world.player.cash > 100) {
                           this.world.player.cash = 100;
                        }
                     }
                  }

                  // Hard hits over 7000 from a kart raise the alarm unless the player brakes, add
                  // amount/16 to boostCharge (12000 adds 750) and add a random 0..511 to
                  // pitchRate.
                  if(amount > 7000 && k != null) {
                     if(!this.world.player.braking) {
                        this.world.alarmLevel = 450;
                     }

                     this.boostCharge += amount >> 4;
                     this.pitchRate += this.world.nextRandom() & 511;
                  }

                  // The meter fills only when hud flag 1 is clear and k is not active but is
                  // finished, or the blend is 2 or 5.
                  if((this.world.hudFlags & 1) == 0 && k != null && !k.active && (k.finished || this.world.player.blend == 2 || this.world.player.blend == 5)) {
                     if(this.damageMeter < 89600) {
                        // While filling, a culled player with block bit 16 clear and a positive
                        // lead meter raises pickup mask 16 and event 9.
                        if(this.world.player.culled && (this.world.blockMask & 16) == 0 && this.world.units[0].damageMeter > 0) {
                           this.world.pickupMask = 16;
                           this.world.triggerEvent(9);
                        }

                        if(this.world.player.blend != 6 && this.world.player.blend != 1 || k.active) {
                           this.damageMeter += amount;
                        }
                     }

                     if(this.damageMeter <= 44800) {
                        ;
                     }

                     // A full meter sets every AI car below player.angle2 to state 4, fires event
                     // 5 and ends the call.
                     if(this.damageMeter >= 89600) {
                        for(int i = 0; i < this.world.player.angle2; ++i) {
                           this.world.aiCars[i].aiState = 4;
                        }

                        this.world.triggerEvent(5);
                        return;
                     }
                  }
               } else if(!this.active) {
                  // Off-track karts fill their own meter only in blends 6 and 1.
                  if((this.world.player.blend == 6 || this.world.player.blend == 1) && this.damageMeter < 89600) {
                     if(this.world.player.blend == 1 || this.world.player.blend == 6) {
                        if(k != null) {
                           if(k.onTrack) {
                              // Hits from on-track karts are divided by player.dataOffset/4+1, so
                              // dataOffset 8 divides by 3; hits from off-track karts count zero.
                              amount /= this.world.player.dataOffset / 4 + 1;
                           } else {
                              amount = 0;
                           }
                        }
                     }

                     this.damageMeter += amount;
                     if(this.damageMeter <= 44800) {
                        ;
                     }

                     // On full, this kart enters state 4 and gains 600 boostCharge.
                     if(this.damageMeter >= 89600) {
                        this.aiState = 4;
                        this.boostCharge += 600;
                        return;
                     }
                  }
               } else if(this.damageMeter < 5120) {
                  this.damageMeter += amount;
                  if(this.damageMeter >= 5120) {
                     this.aiState = 4;
                     this.boostCharge += 600;
                     return;
                  }
               }
            }
         }
      } else if(k != null && k.onTrack) {
         this.bumpTimer += 2000;
      }

   }

   /**
    * Advances the kart by dt; the heading vectors must be rebuilt first because steering,
    * reversing and drag all read dirX, dirY and dirZ.
    */
   public void update(int dt, int lane) {
      if(this.cashAwardCooldown > 0) {
         this.cashAwardCooldown -= dt;
      }

      if(this.bumpTimer > 0) {
         this.bumpTimer -= dt;
      }

      this.computeHeadingVectors();
      if(this.paused) {
         // A paused kart only has its timers and vectors refreshed; rankOffset is set to
         // Integer.MIN_VALUE and the rest is skipped.
         this.rankOffset = Integer.MIN_VALUE;
      } else {
         this.stateTimer += dt;
         this.ageTicks += dt;
         this.bounceOffset += dt;
         this.mirrorKart.pitch += this.lateralSpeed;
         this.mirrorKart.behaviorMode = this.angleOffset;

         for(int wheel = 0; wheel < 4; ++wheel) {
            // Shifts each wheel offset by 80 and clamps it to ±36 for the short array; 130 becomes
            // 50, then 36.
            int offset = this.bestTimes[wheel] - 70 - 10;
            if(offset <= 36) {
               if(offset < -36) {
                  offset = -36;
               }
            } else {
               offset = 36;
            }

            this.mirrorKart.altRoute[wheel] = (short)offset;
         }

         // peakSpeed keeps the peak speed.
         if(this.peakSpeed < this.lateralSpeed) {
            this.peakSpeed = this.lateralSpeed;
         }

         this.lastSpeed = this.lateralSpeed;
         if(this.computeSpeedRating() > this.maxSpeedRating) {
            this.maxSpeedRating = this.computeSpeedRating();
         }

         // Moving average weighting the new speed by 32/256 = 1/8; from 0 at speed 800 it becomes
         // 100.
         this.avgSpeed = this.avgSpeed * 224 + this.lateralSpeed * 32 >> 8;
         // Blends 3 and 16 follow a checkpoint path; other blends do nothing here.
         switch(this.world.player.blend) {
         case 3:
         case 16:
            if(this.checkpoint < this.world.pathLength) {
               // laneOffsets stores three values per checkpoint, of which x and y are read.
               int dx = this.world.laneOffsets[this.checkpoint * 3 + 0] - this.posX;
               int dy = this.world.laneOffsets[this.checkpoint * 3 + 1] - this.posY;
               int dist = Math.abs(dx) + Math.abs(dy);
               // dx is replaced by the smaller axis so the distance is approximated as the sum
               // minus half the minor axis; dx 2000, dy 800 gives 2800-400 = 2400, under 2560, so
               // the checkpoint is reached.
               if(Math.abs(dx) >= Math.abs(dy)) {
                  dx = dy;
               }

               if(dist - (Math.abs(dx) >> 1) < 2560) {
                  ++this.checkpoint;
                  // Only on-track karts show the toast string.
                  if(this.onTrack) {
                     this.world.showToast(this.world.strings[350], false);
                  }
               }
            }
            break;
         default:
            break;
         }

         this.updateWaypoint(dt);
         this.updateRankOffset();
         // When reversed, the direction vectors, heading and laneOffset are flipped before
         // angularVel is smoothed against the flipped direction.
         if(this.active2) {
            this.dirX = -this.dirX;
            this.dirY = -this.dirY;
            this.dirZ = -this.dirZ;
            this.heading += 32768;
            this.laneOffset = -this.laneOffset;
            // Blends 200/256 of the old value with 56/256 of the velocity projected on the
            // direction, shifted by 10.
            this.angularVel = this.angularVel * 200 + (this.velX * this.dirX + this.blend * this.dirY >> 10) * 56;
            this.angularVel >>= 8;
            // Hysteresis: reversing starts below -64 and ends only above +64, so small jitter does
            // not toggle it.
            if(this.angularVel > 64) {
               this.active2 = false;
            }
         } else {
            this.angularVel = this.angularVel * 200 + (this.velX * this.dirX + this.blend * this.dirY >> 10) * 56;
            this.angularVel >>= 8;
            if(this.angularVel < -64) {
               this.active2 = true;
            }
         }

         // Braking flips the direction again, so a reversed braking kart ends up with its original
         // vectors.
         if(this.braking) {
            this.dirX = -this.dirX;
            this.dirY = -this.dirY;
            this.dirZ = -this.dirZ;
            this.heading += 32768;
         }

         // Brings heading back into 16 bits after the 32768 additions.
         this.heading &= 0xffff;
         if(!this.onTrack) {
            // Off-track karts use updateSteering and on-track karts use updatePlayerSteering.
            this.updateSteering(dt);
         } else {
            this.updatePlayerSteering(dt);
         }

         // Track following or suspension runs only with at least two ground contacts.
         if(this.wheelsOnGround >= 2) {
            if(!this.onTrack) {
               this.updateAiDrive(dt);
            } else {
               this.updatePlayerDrive(dt);
            }
         }

         int drag = this.velX - this.damage;
         int onRoute = this.blend - this.grip;
         // Velocity differences are weighted by handling coefficients in fixed point with a shift
         // of 14; this term drives pitchRate and the second drives rollRate.
         int damping = drag * this.cosHeading + onRoute * this.dataOffset >> 14;
         this.pitchRate += damping << 1;
         damping = drag * this.delayMs + onRoute * this.dragZ >> 14;
         this.rollRate -= this.detailLevel * damping >> 8;
         // mirrorKart gets only the low 24 bits of angle.
         this.mirrorKart.angle = this.heading2 & 16777215;
         this.slipDamping -= dt;
         if(this.slipDamping < 0) {
            this.slipDamping = 0;
         }

      }
   }

   /**
    * Stores the environment id in dataOffset and the variant in alpha, then loads that
    * environment's scene and resource ids; a negative variant cycles 0..3 through cameraLag.
    */
   void initTrack(int angle, int handling) {
      this.dataOffset = angle;
      this.alpha = handling;
      if(this.alpha < 0) {
         this.alpha = this.cameraLag % 4;
         ++this.cameraLag;
      }

      this.angle2 = -1;
      this.boostCharge = 0;
      this.damage = -1;
      this.culled = false;
      this.paused = false;
      this.alive = false;
      // laneVisible stays false for an unknown environment, because the default branch returns
      // before it is set.
      this.world.laneVisible = false;
      switch(this.dataOffset) {
      case 0:
         // Variants 0..3 pass a final numeric argument, and variants 11 and up pass a second
         // resource id and set damage; any other variant uses the default set with damage left at
         // -1.
         this.configure("la_objects.m3g", 572, false, 696, 700, 698);
         switch(this.alpha) {
         case 0:
            this.initFromData(712, -1, -1, 49214);
            break;
         case 1:
            this.initFromData(710, -1, -1, 3740);
            break;
         case 2:
            this.initFromData(708, -1, -1, 17341);
            break;
         case 3:
            this.initFromData(706, -1, -1, 48055);
            break;
         case 11:
            this.initFromData(712, 694, -1, -1);
            this.damage = 704;
            break;
         case 12:
            this.initFromData(712, 694, -1, -1);
            this.damage = 702;
            break;
         default:
            this.initFromData(712, 694, -1, -1);
         }
         break;
      case 1:
         this.configure("desert_objects.m3g", 554, true, 0, 783, 779);
         this.initFromData(781, -1, -1, -1);
         break;
      case 2:
         this.configure("sf_objects.m3g", 578, false, 740, 744, 742);
         switch(this.alpha) {
         case 0:
            this.initFromData(760, -1, -1, 56477);
            break;
         case 1:
            this.initFromData(758, -1, -1, 37658);
            break;
         case 2:
            this.initFromData(756, -1, -1, 27965);
            break;
         case 3:
            this.initFromData(754, -1, -1, 58269);
            break;
         case 11:
            this.initFromData(760, 738, -1, -1);
            this.damage = 752;
            break;
         case 12:
            this.initFromData(760, 738, -1, -1);
            this.damage = 750;
            break;
         case 13:
            this.initFromData(758, 738, -1, -1);
            this.damage = 748;
            break;
         case 14:
            this.initFromData(756, 738, -1, -1);
            this.damage = 746;
            break;
         default:
            this.initFromData(760, 738, -1, -1);
         }
         break;
      case 3:
         this.configure("prairie_objects.m3g", 560, true, 0, 775, 771);
         this.initFromData(773, -1, -1, -1);
         break;
      case 4:
         this.configure("br_objects.m3g", 584, false, 671, 675, 673);
         switch(this.alpha) {
         case 0:
            this.initFromData(691, -1, -1, 2763);
            break;
         case 1:
            this.initFromData(689, -1, -1, 31);
            break;
         case 2:
            this.initFromData(687, -1, -1, 2535);
            break;
         case 3:
            this.initFromData(685, -1, -1, 491);
            break;
         case 11:
            this.initFromData(691, 669, -1, -1);
            this.damage = 683;
            break;
         case 12:
            this.initFromData(691, 669, -1, -1);
            this.damage = 681;
            break;
         case 13:
            this.initFromData(689, 669, -1, -1);
            this.damage = 679;
            break;
         case 14:
            this.initFromData(687, 669, -1, -1);
            this.damage = 677;
            break;
         default:
            this.initFromData(691, 669, -1, -1);
         }
         break;
      case 5:
      // Environments 5 and 7 share one scene.
      case 7:
         this.configure("swamp_objects.m3g", 566, true, 0, 769, 765);
         this.initFromData(767, -1, -1, -1);
         break;
      case 6:
         this.configure("m_objects.m3g", 548, false, 717, 721, 719);
         switch(this.alpha) {
         case 0:
            this.initFromData(735, -1, -1, 43257);
            break;
         case 1:
            this.initFromData(733, -1, -1, 10875);
            break;
         case 2:
            this.initFromData(731, -1, -1, 26067);
            break;
         case 3:
            this.initFromData(729, -1, -1, 23867);
            break;
         case 11:
            this.initFromData(735, 715, -1, -1);
            this.damage = 727;
            break;
         case 12:
            this.initFromData(735, 715, -1, -1);
            this.damage = 725;
            break;
         case 13:
            this.initFromData(731, 715, -1, -1);
            this.damage = 723;
            break;
         default:
            this.initFromData(735, 715, -1, -1);
         }
         break;
      default:
         return;
      }

      this.world.laneVisible = true;
   }

   /**
    * Only for driftX 0..4 while braking and with that HUD image present, composes a texture from
    * the HUD image and decal parts and puts it on the body mesh.
    */
   public void applyWingDecal() throws IOException {
      if(this.driftX >= 0 && this.driftX < 5 && this.world.hudImages[this.driftX] != null && this.braking) {
         int leftY = -1;
         int rightY = -1;
         // Picks the left decal row: 32, 22, 12 or 2 by driftX, plus 4 when the state is exactly
         // 1; driftX 4 and a state below 1 leave -1.
         if(this.buttonState[2] >= 1) {
            switch(this.driftX) {
            case 0:
               leftY = 32;
               if(this.buttonState[2] == 1) {
                  leftY = 36;
               }
               break;
            case 1:
               leftY = 22;
               if(this.buttonState[2] == 1) {
                  leftY = 26;
               }
               break;
            case 2:
               leftY = 12;
               if(this.buttonState[2] == 1) {
                  leftY = 16;
               }
               break;
            case 3:
               leftY = 2;
               if(this.buttonState[2] == 1) {
                  leftY = 6;
               }
            }
         }

         // The right row follows the same pattern from 142 down to 112.
         if(this.buttonState[3] >= 1) {
            switch(this.driftX) {
            case 0:
               rightY = 142;
               if(this.buttonState[3] == 1) {
                  rightY = 146;
               }
               break;
            case 1:
               rightY = 132;
               if(this.buttonState[3] == 1) {
                  rightY = 136;
               }
               break;
            case 2:
               rightY = 122;
               if(this.buttonState[3] == 1) {
                  rightY = 126;
               }
               break;
            case 3:
               rightY = 112;
               if(this.buttonState[3] == 1) {
                  rightY = 116;
               }
            }
         }

         this.world.backGraphics.setClip(0, 0, this.world.hudImages[this.driftX].getWidth(), this.world.hudImages[this.driftX].getHeight());
         this.world.backGraphics.drawImage(this.world.hudImages[this.driftX], 0, 0, 20);
         this.world.backGraphics.setClip(0, 0, this.world.hudImages[this.driftX].getWidth(), this.world.hudImages[this.driftX].getHeight());
         this.drawPart(this.world.backGraphics, leftY);
         // Reads the composed pixels back from backBuffer3; the copy in c serves as the palette
         // source while t is changed in place.
         int[] rgb = new int[this.world.hudImages[this.driftX].getWidth() * this.world.hudImages[this.driftX].getHeight()];
         this.world.backBuffer3.getRGB(rgb, 0, this.world.hudImages[this.driftX].getWidth(), 0, 0, this.world.hudImages[this.driftX].getWidth(), this.world.hudImages[this.driftX].getHeight());
         int[] t = rgb;
         int[] c = new int[rgb.length];
         System.arraycopy(t, 0, c, 0, t.length);
         this.applyPalette(t, c);
         // Draws with processAlpha true, using backBuffer3's size for both scanlength and area.
         this.world.backGraphics.drawRGB(t, 0, this.world.backBuffer3.getWidth(), 0, 0, this.world.backBuffer3.getWidth(), this.world.backBuffer3.getHeight(), true);
         this.drawPart(this.world.backGraphics, rightY);
         Image cracksImage = this.world.backBuffer3;
         Mesh wingMesh = null;
         if(this.buttonState[1] > 0) {
            // Each driftX has two wing meshes, chosen by buttonState[1] being 1 or 2; otherwise
            // shadowMesh becomes null.
            wingMesh = this.world.loadMeshes("wings.m3g", 1)[2 * this.driftX + (this.buttonState[1] - 1)];
         }

         this.shadowMesh = wingMesh;
         // Format 99 is Image2D.RGB, so the texture has no alpha channel.
         Image2D wingTexImg = new Image2D(99, cracksImage);
         Texture2D cracksTex = new Texture2D(wingTexImg);
         // Base-level mipmap with nearest filtering, repeat wrapping in both directions and
         // replace blending.
         cracksTex.setFiltering(208, 210);
         cracksTex.setWrapping(241, 241);
         cracksTex.setBlending(228);
         Texture2D fastTex = cracksTex;
         // The new texture replaces unit 0 on the body mesh's first appearance, and its
         // compositing mode is taken from world.depthMode.
         Appearance app = this.bodyMesh.getAppearance(0);
         app.setTexture(0, fastTex);
         app.setCompositingMode(this.world.depthMode);
      }

   }

	public void draw()
	{
		if (paused) {
			return;
		}

		if (this.onTrack && world.cameraPreset == 2) {
			this.ageTicks = 0;
		} else {
			boolean outside = -world.sinFixed(world.cameraYaw >> 8) * (posX - world.cameraFocusX) + -world.cosFixed(world.cameraYaw >> 8) * (posY - world.cameraFocusY) < -1536 * 16384;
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
						this.setPartsFromTrack(this.waypoint);
						boostCharge = 0;
						altitude = wheels[0].angularSpeed >> 8;
						this.lastGroundHeight = altitude;
						wheelsOnGround = 0;
						this.updateTransform();
					}
					this.mirrorKart.drawModel(this.transform, this.airborne);
					if (this.finished) {
						Kart mirror = this.mirrorKart;
						if (mirror.world.carMesh != null && mirror.world.copMesh != null) {
							// Blink phase is offset per lane
							int phase = (Math.abs(this.lane) + 1) * 100;
							if (this.damageMeter < 19200) {
								if (((mirror.world.stateTime + phase >> 7) & 2) == 2) {
									mirror.world.menuTransform.set(this.transform);
									mirror.world.menuTransform.postTranslate(mirror.lightMounts[0][0], mirror.lightMounts[0][1], mirror.lightMounts[0][2]);
									mirror.world.graphics3D.render(mirror.world.copMesh, mirror.world.menuTransform);
								}
								if (((mirror.world.stateTime + phase >> 7) + 1 & 2) == 2) {
									mirror.world.menuTransform.set(this.transform);
									mirror.world.menuTransform.postTranslate(mirror.lightMounts[1][0], mirror.lightMounts[1][1], mirror.lightMounts[1][2]);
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
			world.menuTransform.postTranslate(wheelMounts[i][0], wheelMounts[i][1] + altRoute[i] * 0.00390625F, wheelMounts[i][2]);
			if (i < 2) {
				world.menuTransform.postRotate(behaviorMode >> 7, 0.0F, 1.0F, 0.0F);
			}
			world.menuTransform.postRotate(-pitch >> 5, 1.0F, 0.0F, 0.0F);
			if (wheelMounts[i][0] > 0) {
				world.menuTransform.postRotate(180.0F, 0.0F, 1.0F, 0.0F);
			}
			world.graphics3D.render(world.skyMesh, world.menuTransform);
		}

		if (shadowMesh != null) {
			world.graphics3D.render(shadowMesh, transform);
		}

		if (drawCar && world.carMesh != null) {
			// Wrap the heading difference into the signed 24-bit range
			int delta = this.angle - (world.cameraYaw & 16777215);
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
					world.menuTransform.postTranslate(lightMounts[2][0], lightMounts[2][1], lightMounts[2][2]);
					world.menuTransform.postScale(scale, scale, scale);
					this.world.graphics3D.render(world.carMesh, world.menuTransform);

					world.menuTransform.set(transform);
					world.menuTransform.postTranslate(lightMounts[3][0], lightMounts[3][1], lightMounts[3][2]);
					world.menuTransform.postScale(scale, scale, scale);
					this.world.graphics3D.render(world.carMesh, world.menuTransform);
				}
			}
		}

		if (this.finished && (world.stateFlags & 1<<12) != (1<<12)) {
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
					world.menuTransform.postTranslate(nitroMounts[i][0], nitroMounts[i][1], nitroMounts[i][2]);
					world.graphics3D.render(nitroBuffer, nitroStrip, appearance, world.menuTransform);
				}
			}

			drawSpinners(transform);
		}
	}

	private void drawSpinners(Transform transform) {
		if (world.units != null && world.units[0].lateralOffset > 0 && bodyVertices != null) {
			baseAngle = angle;

			if (speedLineMounts[0] == null) {
				return;
			}

			int speedDelta = (world.units[0].lastSpeed / 4) - 2000 + (10000 + (3000 - world.units[0].lateralOffset) / 2);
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
				world.menuTransform.postTranslate(this.speedLineMounts[i][0], this.speedLineMounts[i][1], this.speedLineMounts[i][2]);
				world.menuTransform.postRotate((baseAngle - this.angle) * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
				world.menuTransform.postRotate(-(world.units[0].driftX * 2.1457672E-5F), 1.0F, 0.0F, 0.0F);
				world.menuTransform.postScale(this.fadeLevel, 1.0F, this.fadeLevel);
				if (this.world.state != 3) {
					this.bestTimes[i] += world.units[0].lastSpeed * 1700 >> 12;
					this.bestTimes[i] &= 65535;
				}

				((Transformable)appearance.getTexture(0)).setTranslation(0.0F, this.bestTimes[i] * -7.6293945E-6F, 0.0F);
				((Transformable)appearance.getTexture(0)).translate(0.0F, this.world.units[0].lastSpeed * -7.6293945E-6F, 0.0F);
				// Alpha pulses with the texture scroll, colour stays white
				int color = (128 + (world.sinFixed(this.bestTimes[i] + 49152) >> 7)) << 24 | 0xffffff;
				bodyVertices.setDefaultColor(color);
				world.graphics3D.render(this.bodyVertices, this.effectStrip, appearance, this.world.menuTransform);
			}
		}
	}

	private void updateSteering(int damageScale) {
		if (this.wheelsOnGround >= 2 && this.aiState != 4 && world.elapsed > 5000) {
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

			if (this.reverseTimer > 0) {
				slip = -slip;
			}

			target -= slip;
			if (this.finished) {
				this.cameraPos[0] = target;
				this.cameraPos[1] = headingError;
				this.cameraPos[2] = 0;
				this.computeTargetHeading();
				target = this.cameraPos[0];
			} else {
				this.cameraPos[2] = 0;
				this.updateAi();
			}

			int steerGoal = this.cameraPos[2];
			if (this.aiSteer >= steerGoal) {
				if (this.aiSteer > steerGoal) {
					this.aiSteer -= damageScale << 1;
					if (this.aiSteer < steerGoal) {
						this.aiSteer = steerGoal;
					}
				}
			} else {
				this.aiSteer += damageScale << 1;
				if (this.aiSteer > steerGoal) {
					this.aiSteer = steerGoal;
				}
			}

			target += this.aiSteer;
			int turn = target - (this.heading2 >> 8);
			if (turn > maxTurn) {
				turn = maxTurn;
			} else if (turn < -maxTurn) {
				turn = -maxTurn;
			}

			if (this.finished && this.aiState != 8 && 3 * Math.abs(this.slipAngle) > Math.abs(this.lateralSpeed) << 1) {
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

			int push = this.slipAngle * 80 >> 8;
			if (push > 16384) {
				push = 16384;
			} else if (push < -16384) {
				push = -16384;
			}

			push = push * (1024 - this.slipDamping) >> 10;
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
		cashAwardCooldown = 0;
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
		lineHoldTime = 0;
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
		pitchRate = 0;
		lastSpeed = 0;
		peakSpeed = 0;
		wheelsOnGround = 0;
		lastSurface = 0;
		lastGroundHeight = 0;
		cameraDistance = 0;
		slipDamping = 0;
		waypoint = 0;
		lapsDone = 0;
		checkpoint = 0;
		bonus = 0;
		rankOffset = 0;
		topSpeed = 1400 * 10;
		baseTopSpeed = 1400 * 10;
		gripBase = 100;
		brakeForce = 85;
		targetBrake = 85;
		detailLevel = 128;
		avgSpeed = this.topSpeed;
		reverseTimer = 0;
		angularVel = 0;
		ageTicks = 0;
		bounceOffset = 0;
		aiState = 0;
		stateTimer = 0;
		damageMeter = 0;
		maxSpeedRating = 0;
		laneOffset = 0;
		aiSteer = 0;
		cameraY = 0;
		dirX = 0;
		dirY = 0;
		heading = 0;
		curvature = 0;
		dirZ = 0;
		segmentProj = 0;
		damage = 0;
		grip = 0;
		cosHeading = 0;
		dataOffset = 0;
		cameraLag = 0;
		alpha = 0;
		lateralSpeed = 0;
		slipAngle = 0;
		angleSlot = 0;
		delayMs = 0;
		dragZ = 0;
		frontGap = 0;
		baseAngle = 0;
		angle2 = 0;
		angle = 0;
		centerTerm = 0;
		extentOnOtherFront = 0;
		extentOnOtherSide = 0;
		frontMargin = 0;
		sideMargin = 0;
		otherFrontMargin = 0;
		otherSideMargin = 0;
		relX = 0;
		relY = 0;
		frontProj = 0;
		sideProj = 0;
		otherFrontProj = 0;
		otherSideProj = 0;
		contactNormalX = 0;
		contactNormalY = 0;
		anchorX = 0;
		anchorY = 0;
		contactGap = 0;
		contactMargin = 0;
		drawOrder = 0;
		pitch = 0;
		pendingEvent = 0;
		bounceTimer = 0;
		dampLevel = 0;
		cash = 112;
		lastSinkTime = 0;
		behaviorMode = 250;
		maxSteerLeft = 540;
		halfWidth = 210;
		halfLength = 580;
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

	// Deleting the store first makes saveProfile write the current values as the one record.
	public void save() {
		try {
			RecordStore.deleteRecordStore("FFF_profile");
		}
		catch (RecordStoreNotFoundException e) { }
		catch (RecordStoreException e) {
			resetProfile();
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
            // A keys[5] below 32768 cuts both velocity components by 8% per call and raises
            // the minimum height to groundHeight + 200, up from groundHeight - 48.
            if (keys[5] < 32768) {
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
                        driftX = 0;
                        this.rollRate = 0;
                        driftY = 0;
                        this.world.fallTimer = 0;
                        posX = indices[waypoint * 5 + 0] << 4;
                        posY = indices[waypoint * 5 + 1] << 4;
                        respawnAtTrackPoint(waypoint);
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
                int momentum = boostCharge - rise << 8 << 8;
                int rest = groundHeight - 8;
                int offset = altitude - rest << 8;
                int scaled = (momentum + offset * 39) / 2453;
                // decay gives the exponential envelope and cos/sin the oscillation phase over dt,
                // so the spring is solved in closed form for the step.
                int decay = this.world.negLookupShort(dt * -10000 >> 18);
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
                int fallHeight = altitude + (boostCharge * dt >> 10) - (3584 * dt * dt >> 20);
                if (newHeight < fallHeight) {
                    altitude = fallHeight;
                    boostCharge -= 3584 * dt >> 10;
                } else {
                    boostCharge = newSpeed;
                    altitude = newHeight;
                }
                // On hitting the floor, vertical speed is raised to at least the ground's own
                // rise, so a rising ground carries the kart up.
                if (altitude < groundHeight - clearance) {
                    altitude = groundHeight - clearance;
                    if (boostCharge < rise) {
                        boostCharge = rise;
                    }
                }
            } else {
                // Plain ballistic step with the same gravity, clamped to the same floor.
                altitude += (boostCharge * dt >> 10) - (3584 * dt * dt >> 20);
                boostCharge -= 3584 * dt >> 10;
                if (altitude < groundHeight - clearance) {
                    altitude = groundHeight - clearance;
                }
            }
        }
        // Saved for every surface, so the next call can see a change of surface.
        this.lastSurface = surface;
        this.lastGroundHeight = groundHeight;
        this.wheelsOnGround = grip;
        boolean reverseRoll;
        // Suspension 0 and 1 against 2 and 3 drive pitch; 0 and 2 against 1 and 3 drive roll. Past
        // 2097152 in absolute pitch the pitch torque is inverted. The roll torque is inverted when
        // exactly one of pitch and roll is past that bound.
        if (Math.abs(driftX) <= 2097152) {
            pitchRate += (bestTimes[0] - bestTimes[2] + (bestTimes[1] - bestTimes[3])) * dt >> 3;
            reverseRoll = Math.abs(driftY) > 2097152;
        } else {
            pitchRate -= (bestTimes[0] - bestTimes[2] + (bestTimes[1] - bestTimes[3])) * dt >> 3;
            reverseRoll = Math.abs(driftY) < 2097152;
        }
        if (reverseRoll) {
            this.rollRate = this.rollRate - ((bestTimes[0] - bestTimes[1] + (bestTimes[2] - bestTimes[3])) * dt >> 2);
        } else {
            this.rollRate = this.rollRate + ((bestTimes[0] - bestTimes[1] + (bestTimes[2] - bestTimes[3])) * dt >> 2);
        }
        // Both rates decay exponentially, faster with larger dt and grip. Pitch uses factor 20;
        // roll uses 5 when keys[5] is positive and 10 otherwise.
        pitchRate = pitchRate * this.world.negLookup(-dt * 20 * grip) >> 16;
        int rollDamping = keys[5] > 0 ? 5 : 10;
        this.rollRate = this.rollRate * this.world.negLookup(-dt * rollDamping * grip) >> 16;
    }

    /**
     * For onTrack karts, tests the edges 0-1, 2-3, 0-2 and 1-3 between wheel karts. It moves the
     * wheelProbe from the first wheel toward the second with world.collisionMap.resolveCollision.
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
            wheelProbe.lateralOffset = wheels[0].lateralOffset;
            wheelProbe.frontGap = wheels[0].frontGap;
            wheelProbe.angularSpeed = wheels[0].angularSpeed;
            wheelProbe.laneStep = wheels[0].laneStep;
            world.collisionMap.resolveCollision(wheels[1].lateralOffset, wheels[1].frontGap, wheelProbe);
            if (wheelProbe.lateralOffset != wheels[1].lateralOffset || wheelProbe.frontGap != wheels[1].frontGap) {
                // Edges 0-1 and 2-3 push in opposite directions, and so do 0-2 and 1-3.
                velX -= sideX * 10 * dt >> 14;
                hits = 1;
                blend -= sideY * 10 * dt >> 14;
            }
            wheelProbe.lateralOffset = wheels[2].lateralOffset;
            wheelProbe.frontGap = wheels[2].frontGap;
            wheelProbe.angularSpeed = wheels[2].angularSpeed;
            wheelProbe.laneStep = wheels[2].laneStep;
            world.collisionMap.resolveCollision(wheels[3].lateralOffset, wheels[3].frontGap, wheelProbe);
            if (wheelProbe.lateralOffset != wheels[3].lateralOffset || wheelProbe.frontGap != wheels[3].frontGap) {
                velX += sideX * 10 * dt >> 14;
                blend += sideY * 10 * dt >> 14;
                hits |= 2;
            }
            wheelProbe.lateralOffset = wheels[0].lateralOffset;
            wheelProbe.frontGap = wheels[0].frontGap;
            wheelProbe.angularSpeed = wheels[0].angularSpeed;
            wheelProbe.laneStep = wheels[0].laneStep;
            world.collisionMap.resolveCollision(wheels[2].lateralOffset, wheels[2].frontGap, wheelProbe);
            if (wheelProbe.lateralOffset != wheels[2].lateralOffset || wheelProbe.frontGap != wheels[2].frontGap) {
                hits |= 4;
                velX += sideY * 10 * dt >> 14;
                blend += backSideX * 10 * dt >> 14;
            }
            wheelProbe.lateralOffset = wheels[1].lateralOffset;
            wheelProbe.frontGap = wheels[1].frontGap;
            wheelProbe.angularSpeed = wheels[1].angularSpeed;
            wheelProbe.laneStep = wheels[1].laneStep;
            world.collisionMap.resolveCollision(wheels[3].lateralOffset, wheels[3].frontGap, wheelProbe);
            if (wheelProbe.lateralOffset != wheels[3].lateralOffset || wheelProbe.frontGap != wheels[3].frontGap) {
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
                    world.enemyCount = 0;
                    posX = indices[waypoint * 5 + 0] << 4;
                    posY = indices[waypoint * 5 + 1] << 4;
                    respawnAtTrackPoint(waypoint);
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
        contactNormalX = 0;
        contactNormalY = 1;
        anchorX = 0;
        anchorY = 0;
        // An axis of the other kart wins, angle2 if it beats angle and angle otherwise. The
        // contact point starts at this kart's position, offset by its projected extent plus speed
        // margin along the axis and by its extent across it, rotated by the other kart's heading.
        if (angle2 > angle && angle2 > frontGap && angle2 > baseAngle || angle2 <= angle && angle > frontGap && angle > baseAngle) {
            if (angle2 > angle) {
                int along = centerTerm + extentOnOtherFront + otherFrontMargin;
                int across = world.indexBuffer[(heading2 - other.heading2 >> 16 & 0x7f) + 64] * (maxSteerLeft - behaviorMode) >> 14;
                int normalY;
                // The sign of otherFrontProj tells which face of the other kart is touched. It
                // flips the offsets and picks the normal's sign, which the two negations below
                // then reverse.
                if (otherFrontProj < 0) {
                    along = -along;
                    across = -across;
                    contactNormalX = otherCos;
                    normalY = otherSin;
                } else {
                    contactNormalX = -otherCos;
                    normalY = -otherSin;
                }
                contactNormalY = normalY;
                contactNormalX = -contactNormalX;
                contactNormalY = -contactNormalY;
                anchorX = posX + (otherCos * along - otherSin * across >> 14);
                anchorY = posY + (otherSin * along + otherCos * across >> 14);
                contactGap = angle2;
                contactMargin = otherFrontMargin;
                return;
            }
            int along = centerTerm + extentOnOtherSide + otherSideMargin;
            int across = world.indexBuffer[((other.heading2 - heading2 >> 16) + 64 & 0x7f) + 64] * (maxSteerLeft - behaviorMode) >> 14;
            int normalY;
            if (otherSideProj < 0) {
                contactNormalX = -otherSin;
                across = -across;
                normalY = otherCos;
                along = -along;
            } else {
                contactNormalX = otherSin;
                normalY = -otherCos;
            }
            contactNormalY = normalY;
            contactNormalX = -contactNormalX;
            contactNormalY = -contactNormalY;
            anchorX = posX + (otherCos * across - otherSin * along >> 14);
            anchorY = posY + (otherSin * across + otherCos * along >> 14);
            contactGap = angle;
            contactMargin = otherSideMargin;
            return;
        }
        // One of this kart's axes wins instead. The other kart's corner becomes the contact point,
        // rotated by this kart's heading, and the normal is not negated.
        if (frontGap > baseAngle) {
            int along = other.centerTerm + other.extentOnOtherFront + frontMargin;
            int across = world.indexBuffer[(other.heading2 - heading2 >> 16 & 0x7f) + 64] * (other.maxSteerLeft - other.behaviorMode) >> 14;
            int normalY;
            if (frontProj >= 0) {
                contactNormalX = -cos;
                normalY = -sin;
            } else {
                along = -along;
                normalY = sin;
                across = -across;
                contactNormalX = cos;
            }
            contactNormalY = normalY;
            anchorX = other.posX + (cos * along - sin * across >> 14);
            anchorY = other.posY + (sin * along + cos * across >> 14);
            contactGap = frontGap;
            contactMargin = frontMargin;
            return;
        }
        int along = other.centerTerm + other.extentOnOtherSide + sideMargin;
        int across = world.indexBuffer[((heading2 - other.heading2 >> 16) + 64 & 0x7f) + 64] * (other.maxSteerLeft - other.behaviorMode) >> 14;
        int normalY;
        // sideProj's sign picks the face on this kart's side axis, the same way frontProj does
        // above.
        if (sideProj >= 0) {
            normalY = -cos;
            contactNormalX = sin;
        } else {
            contactNormalX = -sin;
            along = -along;
            across = -across;
            normalY = cos;
        }
        contactNormalY = normalY;
        anchorX = other.posX + (cos * across - sin * along >> 14);
        anchorY = other.posY + (sin * across + cos * along >> 14);
        contactGap = baseAngle;
        contactMargin = sideMargin;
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
            frontMargin = (Math.abs(cos * (velX - other.velX) + sin * (blend - other.blend)) >> 14) * impulseScale >> 10;
            sideMargin = (Math.abs(-sin * (velX - other.velX) + cos * (blend - other.blend)) >> 14) * impulseScale >> 10;
            otherFrontMargin = (Math.abs(otherCos * (velX - other.velX) + otherSin * (blend - other.blend)) >> 14) * impulseScale >> 10;
            otherSideMargin = (Math.abs(-otherSin * (velX - other.velX) + otherCos * (blend - other.blend)) >> 14) * impulseScale >> 10;
            // The heading difference is cut to its top bits and masked to the table size; the
            // offsets of 32 and 64 read other phases of the same table.
            short diagonal = world.indexBuffer[(other.heading2 - heading2 >> 16 & 0x3f) + 32];
            short sinDiff = world.indexBuffer[other.heading2 - heading2 >> 16 & 0x7f];
            short cosDiff = world.indexBuffer[(other.heading2 - heading2 >> 16) + 64 & 0x7f];
            // Projected extents: centerTerm comes from the diagonal entry and behaviorMode, and
            // the other two from the side extent maxSteerLeft - behaviorMode. The same terms are
            // written into other so that computeContact can read both karts.
            centerTerm = diagonal * (behaviorMode * 92682 >> 8) >> 22;
            extentOnOtherFront = sinDiff * (maxSteerLeft - behaviorMode) >> 14;
            extentOnOtherSide = cosDiff * (maxSteerLeft - behaviorMode) >> 14;
            other.centerTerm = diagonal * (other.behaviorMode * 92682 >> 8) >> 22;
            other.extentOnOtherFront = sinDiff * (other.maxSteerLeft - other.behaviorMode) >> 14;
            other.extentOnOtherSide = cosDiff * (other.maxSteerLeft - other.behaviorMode) >> 14;
            relX = other.posX - posX;
            relY = other.posY - posY;
            frontProj = -relX * cos - relY * sin >> 14;
            sideProj = relX * sin - relY * cos >> 14;
            otherFrontProj = relX * otherCos + relY * otherSin >> 14;
            otherSideProj = -relX * otherSin + relY * otherCos >> 14;
            // Separating-axis gaps: the centre distance along each of the four axes minus both
            // boxes' extents on it. A negative gap means the boxes overlap on that axis.
            frontGap = Math.abs(frontProj) - other.centerTerm - other.extentOnOtherFront - behaviorMode;
            this.baseAngle = Math.abs(sideProj) - other.centerTerm - other.extentOnOtherSide - maxSteerLeft;
            angle2 = Math.abs(otherFrontProj) - centerTerm - extentOnOtherFront - other.behaviorMode;
            angle = Math.abs(otherSideProj) - centerTerm - extentOnOtherSide - other.maxSteerLeft;
            // Every gap must be below its relative-speed margin. frontGap = 3 with frontMargin = 10
            // still counts as contact, since the karts close by 10 along that axis; one open axis
            // means no contact.
            if (frontGap - frontMargin < 0 && this.baseAngle - sideMargin < 0 && angle2 - otherFrontMargin < 0 && angle - otherSideMargin < 0) {
                computeContact(other);
                resolveCollision(other, impulseScale, diffScale);
            }
        }
    }

    /**
     * Moves waypoint back at most one checkpoint once the kart has passed behind the previous one. It
     * then sets the lateral offset and progress fraction, and either a look-ahead heading with
     * curvature or setFrameOffset.
     */
    private void scanBackSegment() {
        int steps = 0;
        int prev;
        int dx;
        int dy;
        while (true) {
            prev = waypoint - 1;
            // Behind checkpoint 0, prev wraps to the last checkpoint. On a highway (player.braking)
            // with no laps left, the method returns and nothing below is updated.
            if (prev < 0) {
                if (world.player.braking && lapsDone <= 0) {
                    return;
                }
                prev = checkpointCount - 1;
            }
            dx = posX - (indices[prev * 5 + 0] << 4);
            dy = posY - (indices[prev * 5 + 1] << 4);
            // The backward scan uses the segment heading plus 32768, masked to 16 bits.
            heading = indices[prev * 5 + 2] + 32768 & 0xffff;
            dirY = -world.sinShort(-heading >> 8) >> 4;
            dirX = -world.cosShort(-heading >> 8) >> 4;
            segmentProj = dx * dirX + dy * dirY;
            // The loop runs at most twice: after one step it recomputes dx, dy and segmentProj for
            // the new neighbour and then exits.
            if (segmentProj < 0 || steps > 0) {
                break;
            }
            waypoint = prev;
            steps++;
            // Stepping back across the wrap costs a lap unless the track is a highway.
            if (prev == checkpointCount - 1 && !world.player.braking) {
                lapsDone--;
            }
        }
        // The cross product with the segment direction gives the signed lateral offset, shifted by
        // 10.
        dirZ = dx * dirY - dy * dirX >> 10;
        laneOffset = dirZ;
        int fromX = posX - (indices[waypoint * 5 + 0] << 4);
        int fromY = posY - (indices[waypoint * 5 + 1] << 4);
        int proj = fromX * dirX + fromY * dirY;
        // Fraction from waypoint toward prev, scaled to 16384. For example, proj 3072 and segmentProj
        // -1024 give span 4 and (3072 << 4) / 4 = 12288, three quarters of the way.
        cameraY = (proj << 4) / (-segmentProj + proj >> 10);
        if (!onTrack) {
            // Look-ahead for karts that are not onTrack: lookAhead >> 12 picks how many whole
            // segments to skip, and the rest of lookAhead beyond them blends into the next.
            // Negative counts clear both.
            int lookAhead = lateralSpeed * 200 >> 8;
            int segments = lookAhead >> 12;
            int remainder = lookAhead - (segments << 12);
            if (segments < 0) {
                remainder = 0;
                segments = 0;
            }
            int from = waypoint - 1 - segments;
            int to = waypoint - 2 - segments;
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
            // curvature is the heading change between waypoint and the checkpoint five before prev,
            // folded to within plus or minus 32768.
            int curveIndex = prev - 5;
            int fraction = (proj + (remainder * (-segmentProj + proj) >> 12) << 4) / (-segmentProj + proj >> 10);
            heading += (nextHeading - heading) * fraction >> 14;
            if (curveIndex < 0) {
                curveIndex += checkpointCount;
            }
            curvature = (indices[waypoint * 5 + 2] & 0xffff) - (indices[curveIndex * 5 + 2] & 0xffff) & 0xffff;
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
        // Active karts with an alternative route take the offset from that route at waypoint instead,
        // negated for the backward direction.
        if (active && altRoute != null) {
            activeTrack = altRoute;
            short routeHeading = activeTrack[waypoint * 5 + 2];
            int offX = posX - (activeTrack[waypoint * 5 + 0] << 4);
            int offY = posY - (activeTrack[waypoint * 5 + 1] << 4);
            dirZ = -(offX * (-world.sinShort(-routeHeading >> 8) >> 4) - offY * (-world.cosShort(-routeHeading >> 8) >> 4) >> 10);
        }
    }

    /**
     * Advances waypoint at most one checkpoint once the kart has passed the next one, and starts a new
     * lap on the wrap to 0 when world.state is 1. It then picks the line in activeTrack that the
     * lateral offset is measured against, and updates sway or the frame offset.
     */
    private void scanForwardSegment(int dt) {
        int steps = 0;
        int next;
        int dx;
        int dy;
        while (true) {
            next = waypoint + 1;
            if (next >= checkpointCount) {
                next = 0;
            }
            dx = posX - (indices[next * 5 + 0] << 4);
            dy = posY - (indices[next * 5 + 1] << 4);
            // Unlike the backward scan, the heading comes unreversed from the current checkpoint.
            heading = indices[waypoint * 5 + 2] & 0xffff;
            dirY = -world.sinShort(-heading >> 8) >> 4;
            dirX = -world.cosShort(-heading >> 8) >> 4;
            segmentProj = dx * dirX + dy * dirY;
            if (segmentProj < 0 || steps > 0) {
                break;
            }
            steps++;
            waypoint = next;
            if (next == 0 && world.state == 1) {
                tickProgress();
            }
        }
        dirZ = dx * dirY - dy * dirX >> 10;
        laneOffset = dirZ;
        if (world.player.blend != 2) {
            // Inactive karts on the main table switch between world.indexData and world.frameData
            // with hysteresis. dead marks the alternative line, and lineHoldTime times how long the
            // current choice has held.
            if (!active) {
                if (indices == world.indexData) {
                    // switch between the main and the alternative line
                    int margin = 300;
                    activeTrack = world.frameData;
                    short routeHeading = activeTrack[waypoint * 5 + 2];
                    int offX = posX - (activeTrack[waypoint * 5 + 0] << 4);
                    int offY = posY - (activeTrack[waypoint * 5 + 1] << 4);
                    int routeOffset = offX * (-world.sinShort(-routeHeading >> 8) >> 4) - offY * (-world.cosShort(-routeHeading >> 8) >> 4) >> 10;
                    lineHoldTime += dt;
                    // While the two offsets stay within 100 of each other, margin drops from 300
                    // to 100 after 2000 and to 0 after 4000, so a long-held choice switches more
                    // readily.
                    if (Math.abs(dirZ - routeOffset) < 100) {
                        if (lineHoldTime > 2000) {
                            margin = 100;
                        }
                        if (lineHoldTime > 4000) {
                            margin = 0;
                        }
                    }
                    if (dead) {
                        // Stays on the alternative line unless the main line is closer by more
                        // than margin; leaving it resets the timer.
                        if (Math.abs(dirZ) >= Math.abs(routeOffset) - margin) {
                            activeTrack = world.frameData;
                            dirZ = routeOffset;
                        } else {
                            dead = false;
                            activeTrack = world.indexData;
                            lineHoldTime = 0;
                        }
                    } else if (Math.abs(routeOffset) < Math.abs(dirZ) - margin) {
                        dead = true;
                        activeTrack = world.frameData;
                        lineHoldTime = 0;
                        dirZ = routeOffset;
                    } else {
                        activeTrack = world.indexData;
                    }
                } else {
                    activeTrack = indices;
                }
            } else if (altRoute != null) {
                activeTrack = altRoute;
                short routeHeading = activeTrack[waypoint * 5 + 2];
                int offX = posX - (activeTrack[waypoint * 5 + 0] << 4);
                int offY = posY - (activeTrack[waypoint * 5 + 1] << 4);
                dirZ = offX * (-world.sinShort(-routeHeading >> 8) >> 4) - offY * (-world.cosShort(-routeHeading >> 8) >> 4) >> 10;
            }
        }
        int fromX = posX - (indices[waypoint * 5 + 0] << 4);
        int fromY = posY - (indices[waypoint * 5 + 1] << 4);
        int proj = fromX * dirX + fromY * dirY;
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
            // For inactive karts with blend 2, activeTrack is null here, since it is cleared at the
            // end of every call for them.
            if (activeTrack != null) {
                updateTrackHeading(activeTrack, proj, next);
            }
        } else {
            setFrameOffset(waypoint, true);
        }
        // Only active karts keep activeTrack between calls.
        if (!active) {
            activeTrack = null;
        }
    }

    /**
     * Sets rankOffset to how many checkpoints this kart is ahead of world.units[0], counted in the
     * main table's numbering for active karts.
     */
    private void updateRankOffset() {
        if (active && !world.player.braking) {
            int mainIndex = indices[waypoint * 5 + 4];
            // Column 4 maps a checkpoint to the main table; negative entries store -i-1, so -1
            // means 0 and -5 means 4.
            if (mainIndex < 0) {
                mainIndex = -mainIndex - 1;
            }
            rankOffset = mainIndex - world.units[0].waypoint;
            short routeHeading = world.indexData[mainIndex * 5 + 2];
            int offX = posX - (world.indexData[mainIndex * 5 + 0] << 4);
            int offY = posY - (world.indexData[mainIndex * 5 + 1] << 4);
            // laneOffset is measured again against the main line, and cameraY is cleared for
            // these karts.
            laneOffset = offX * (-world.sinShort(-routeHeading >> 8) >> 4) - offY * (-world.cosShort(-routeHeading >> 8) >> 4) >> 10;
            cameraY = 0;
        } else {
            rankOffset = waypoint - world.units[0].waypoint;
        }
        // keep the segment distance within half a lap
        if (rankOffset > checkpointCount >> 1) {
            // With 20 checkpoints, 15 becomes -5. With 21 the upper bound is 10 and the lower is
            // -21 >> 1 = -11, so the range is not symmetric.
            rankOffset -= checkpointCount;
        } else if (rankOffset < -checkpointCount >> 1) {
            rankOffset += checkpointCount;
        }
    }

    // Pushes this kart and the other one apart along the contact normal and exchanges spin.
    private void resolveCollision(final Kart other, final int separationScale, final int restitutionScale) {
        contactGap -= contactMargin;
        int gap = -contactGap - contactMargin;
        int separation;
        if (gap < 0) {
            separation = 0;
        } else {
            separation = gap * separationScale >> 2;
        }
        int overlap = contactGap + contactMargin;
        int restitution;
        if (overlap < 0) {
            restitution = 0;
        } else {
            restitution = overlap * restitutionScale >> 6;
        }
        // Closing speed along the normal: the relative velocity (velX, blend) is dotted with
        // (contactNormalX, contactNormalY), then shifted right by 14 to drop the fixed-point scale.
        int approach = (velX - other.velX) * contactNormalX + (blend - other.blend) * contactNormalY >> 14;
        if (approach > 0) {
            other.chargeItem(approach, this);
            chargeItem(approach, other);
        }
        int ownArmX = anchorX - posX;
        int ownArmY = anchorY - posY;
        // Two-dimensional cross product of the lever arm with the normal; it decides how much of
        // the impulse turns into spin.
        int ownLever = contactNormalY * ownArmX - contactNormalX * ownArmY >> 14;
        int otherArmX = anchorX - other.posX;
        int otherArmY = anchorY - other.posY;
        int otherLever = contactNormalY * otherArmX - contactNormalX * otherArmY >> 14;
        // The rotational speed at the contact point and the restitution allowance are subtracted
        // from the linear approach speed. Spin is exchanged only when this net value is still
        // positive.
        int impulse = approach - ((ownLever * (angularSpeed >> 8) - otherLever * (other.angularSpeed >> 8) >> 8) * 1608 >> 16) - restitution;
        if (impulse > 0) {
            if (!finished) {
                slipDamping = 1024;
            }
            if (!other.finished) {
                other.slipDamping = 1024;
            }
            // Each kart's spin change is scaled by the other kart's cash, so the lighter kart
            // turns more.
            int spin = (impulse << 8) / (cash + other.cash);
            angularSpeed += ownLever * spin * other.cash >> 13;
            other.angularSpeed -= otherLever * spin * cash >> 13;
        }
        // Recomputed after the spin update so that the new angularSpeed values count, with
        // separation added to push apart karts that already overlap.
        int push = ((velX - other.velX) * contactNormalX + (blend - other.blend) * contactNormalY >> 14)
                - ((ownLever * (angularSpeed >> 8) - otherLever * (other.angularSpeed >> 8) >> 8) * 1608 >> 16) - restitution + separation;
        if (push > 0) {
            if (!finished) {
                slipDamping = 1024;
            }
            if (!other.finished) {
                other.slipDamping = 1024;
            }
            if ((!other.onTrack || !finished) && (!onTrack || !other.finished) && onTrack && other.active) {
                Math.abs((heading2 >> 16 & 0xff) - (other.heading2 >> 16 & 0xff));
            }
            // The push is split by mass: this kart loses velocity scaled by the other's cash and
            // the other gains velocity scaled by this one's. Total momentum along the normal is
            // therefore kept, apart from integer truncation.
            int share = push / (cash + other.cash);
            velX -= contactNormalX * share * other.cash >> 15;
            blend -= contactNormalY * share * other.cash >> 15;
            other.velX += contactNormalX * share * cash >> 15;
            other.blend += contactNormalY * share * cash >> 15;
            // Roll is driven by the push projected on the heading components that
            // computeHeadingVectors stores in dataOffset and cosHeading. That method must have run
            // this frame for the roll to match the current heading.
            rollRate += push * (-contactNormalX * dataOffset + contactNormalX * cosHeading >> 14) >> 15;
            other.rollRate += push * (contactNormalX * other.dataOffset - contactNormalX * other.cosHeading >> 14) >> 15;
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
        final Kart collisionMap = world.collisionMap;
        final Kart part = wheels[0];
        final VertexBuffer nitroBuffer = collisionMap.nitroBuffer;
        if (part.laneStep != -1) {
            part.angularSpeed = collisionMap.toWorldY(collisionMap.heightAt(part.laneStep, collisionMap.toLocalX(part.lateralOffset), collisionMap.toLocalZ(part.frontGap)));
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
        final int previousGear = waypoint;
        final int offsetX = world.units[unitIndex].indices[world.units[unitIndex].waypoint * 5 + 0] << 4;
        final int offsetY = world.units[unitIndex].indices[world.units[unitIndex].waypoint * 5 + 1] << 4;
        posX -= offsetX;
        posX += world.cameraFocusX;
        posY -= offsetY;
        posY += world.cameraFocusY;
        findNearestTrackPoint();
        heading2 = savedHeading;
        int laps;
        // A new index at or above the old one lowers lapsDone by one, and a lower one raises it.
        // Example: waypoint moving from 5 to 2 adds one.
        if (previousGear <= waypoint) {
            laps = lapsDone - 1;
        }
        else {
            laps = lapsDone + 1;
        }
        lapsDone = laps;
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
        // Starting value 2^30, larger than any distance expected here. With no points, waypoint ends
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
        waypoint = nearest;
        // The 16-bit heading is offset by 16384, a quarter of the masked range. It is then shifted
        // left by 8 into the scale heading2 uses, where heading2 >> 8 gives the 16-bit angle back.
        heading2 = (indices[waypoint * 5 + 2] & 0xFFFF) + 16384 << 8;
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
     * Moves the position by velocity times step, shifted right by 10. Example: velX 2048 with step
     * 512 adds 1024 to posX. It then zeroes the per-frame motion terms and rebuilds the transform
     * so the drawn mesh matches.
     */
    void advancePosition(final int step) {
        alive = true;
        boostCharge = 0;
        posX += velX * step >> 10;
        posY += blend * step >> 10;
        lastSurface = 0;
        lastGroundHeight = 0;
        wheelsOnGround = 4;
        pitchRate = 0;
        rollRate = 0;
        driftX = 0;
        driftY = 0;
        updateTransform();
    }

    /**
     * Places the kart on a track point and runs the two update passes twice. Velocity, spin and
     * acceleration are cleared after each pair so that nothing the passes produce carries into the
     * race. lastGroundHeight is reset to the ground height before the second pair.
     */
    public void respawnAtTrackPoint(final int point) {
        final int n2 = 0;
        this.setPartsFromTrack(point);
        // The wheel height is shifted right by 8 into the scale altitude uses.
        this.altitude = wheels[0].angularSpeed >> 8;
        this.lastGroundHeight = this.altitude;
        this.wheelsOnGround = n2;
        this.driftX = n2;
        this.driftY = n2;
        this.pitchRate = n2;
        this.rollRate = n2;
        this.angularSpeed = n2;
        this.velX = n2;
        this.blend = n2;
        this.boostCharge = n2;
        this.angularVel = n2;
        this.update(100, 655);
        this.updateMotion(100, 655);
        this.pitchRate = n2;
        this.rollRate = n2;
        this.angularSpeed = n2;
        this.velX = n2;
        this.blend = n2;
        this.boostCharge = n2;
        this.lastGroundHeight = this.altitude;
        this.update(100, 655);
        this.updateMotion(100, 655);
        this.pitchRate = n2;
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
     * When the player's blend is 7 and this kart is on track with lapsDone at least -1, the
     * player's boostCharge keeps the smaller of its value and lapTimer. lapTimer is then reset for
     * the next count.
     */
    private void tickProgress() {
        if (!this.finished && !this.active && !this.world.player.braking) {
            if (this.world.player.blend == 7 && this.lapsDone > -1 && this.onTrack && this.world.lapTimer < this.world.player.boostCharge) {
                this.world.player.boostCharge = this.world.lapTimer;
            }
            this.lapsDone++;
            this.world.lapTimer = 0;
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
     * Uses the world's soundLevel setting, scaled from fifths to 0 to 100, for every engine in
     * carsOrdered.
     */
    void setAllVolumes() {
        final int soundLevel = this.world.soundLevel;
        final int n = 0;
        for (int level = soundLevel * 100 / 5, i = n; i < 3; ++i) {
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
     * Example: lastSpeed 256 gives 256*1000 = 256000, shifted right by 2 to 64000, by 8 to 250, and
     * 250*572 >> 16 = 2.
     */
    private int computeSpeedRating() {
        return (world.units[0].lastSpeed * 1000 >> 2 >> 8) * 572 >> 16;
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
     * fixed point. lateralSpeed is the velocity along (cosHeading, dataOffset). slipAngle is the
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
        this.slipAngle = (this.velX * this.cameraLag + this.blend * this.alpha >> 14);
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
		kart.lateralOffset = this.toLocalX(kart.lateralOffset);
		kart.frontGap = this.toLocalZ(kart.frontGap);
		worldY = this.toLocalX(worldY);
		worldZ = this.toLocalZ(worldZ);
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
					long isPointOutside = (worldY - ((long) checkEdge.vertexY << 8))
							* ((long) (vertex0.vertexZ - checkEdge.vertexZ) << 8)
							+ (worldZ - ((long) checkEdge.vertexZ << 8))
							* ((long) (checkEdge.vertexY - vertex0.vertexY) << 8);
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
					long checkTestA = (long) ((checkEdge.vertexY << 8) - kart.lateralOffset) * moveZ
							+ (long) ((checkEdge.vertexZ << 8) - kart.frontGap) * moveY;
					long checkTestB = (long) ((vertex0.vertexY << 8) - kart.lateralOffset) * moveZ
							+ (long) ((vertex0.vertexZ << 8) - kart.frontGap) * moveY;
					long triAreaCriteria = (kart.lateralOffset - ((long) checkEdge.vertexY << 8))
							* ((long) (vertex0.vertexZ - checkEdge.vertexZ) << 8)
							+ (kart.frontGap - ((long) checkEdge.vertexZ << 8))
							* ((long) (checkEdge.vertexY - vertex0.vertexY) << 8);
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
							long areaX = (long) (vertex0.vertexY - checkEdge.vertexY) << 8;
							long areaY = (long) (vertex0.vertexZ - checkEdge.vertexZ) << 8;
							// The target moves along the edge normal by 5/4 of its distance to the
							// edge line, landing a little inside. Example: edge (0,0) to (1,0)
							// gives areaX 256 and areaY 0. Target (100,-40) gives twiceArea 51200
							// and nLen2 262144, so worldZ gains 50 and becomes 10 while worldY
							// stays 100.
							long nLen2 = (areaY * areaY + areaX * areaX) * 4;
							long twiceArea = (areaY * (worldY - (checkEdge.vertexY << 8))
									- areaX * (worldZ - (checkEdge.vertexZ << 8))) * 5;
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
					kart.lateralOffset = this.toWorldX(worldY);
					kart.frontGap = this.toWorldZ(worldZ);
					kart.angularSpeed = this.toWorldY(this.heightAt(kart.laneStep, worldY, worldZ));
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

				long isPointOutside = (worldY - ((long) checkEdge.vertexY << 8))
						* ((long) (vertex0.vertexZ - checkEdge.vertexZ) << 8)
						+ (worldZ - ((long) checkEdge.vertexZ << 8))
						* ((long) (checkEdge.vertexY - vertex0.vertexY) << 8);
				if (edgeOrientation == 0 ? isPointOutside > 0L : isPointOutside <= 0L) {
					break;
				}
			}

			if (edgePosition == 3) {
				kart.laneStep = (short) segmentLocalIndex;
				kart.lateralOffset = this.toWorldX(worldY);
				kart.frontGap = this.toWorldZ(worldZ);
				kart.angularSpeed = this.toWorldY(this.heightAt(segmentLocalIndex, worldY, worldZ));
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
		long vX = worldY - ((long) p0.vertexY << 8);
		long lZ = worldZ - ((long) p0.vertexZ << 8);
		long p1X = (long) (p2.vertexY - p1.vertexY) << 8;
		long p1Z = (long) (p2.vertexZ - p1.vertexZ) << 8;
		long p2X = (long) (p1.vertexY - p0.vertexY) << 8;
		long p2Z = (long) (p1.vertexZ - p0.vertexZ) << 8;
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
	 * Drops the car's meshes before another car is loaded, and clears driftX so that the next
	 * loadModels call loads its model even when the id shares the current one.
	 */
	void unload() {
		bodyMesh = null;
		shadowMesh = null;
		driftX = -1;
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

		GameCanvas.assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\carappearance_shared.h", 323, failure.toString());
	}

	/**
	 * Switches to the record at dataOffset, first unloading the previous record's images when one
	 * was set. dataOffset must be stored before findNearestNode, which reads the record through
	 * it. The name buffer length must be at least 2, because the low bytes of the first two
	 * characters are combined high byte first and checked against an expected value. posX keeps
	 * the buffer length.
	 */
	void loadFont(int dataOffset) throws IOException {
		if (this.dataOffset >= 0) {
			this.world.unloadImages(this.dataOffset);
		}

		this.dataOffset = dataOffset;
		this.world.loadImages(this.dataOffset);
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
	 * a nonzero result sets slipDamping to 1024. When wheelsOnGround is non-negative, a positive c raises
	 * angularSpeed to at least c and a negative c lowers it to at most c; zero changes nothing.
	 * Example: slope (0, 512) and test (100, 0) give (2 × 100 − 0) >> 6 = 3.
	 */
	private void updateSlope(int slopeX, int slopeZ, int testX, int testZ) {
		boolean found = false;
		int c = (slopeZ >> 8) * testX - (slopeX >> 8) * testZ >> 6;
		if (c > 0) {
			found = true;
			this.slipDamping = 1024;
			if (this.wheelsOnGround >= 0 && this.angularSpeed < c) {
				found = true;
				this.angularSpeed = c;
			}
		} else if (c < 0) {
			this.slipDamping = 1024;
			found = true;
			if (this.wheelsOnGround >= 0 && this.angularSpeed > c) {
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
	public void resetCarParts() {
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
	 * world.dataBlocks into a new player. The record's first word is the byte offset and the high
	 * half of its second word the size. The low half of that word points at a word whose high half
	 * picks the dataBlocks row. Any failure returns null. A media failure closes the player and
	 * releases the block first; other failures skip that release.
	 */
	Player createPlayer(int musicRecord) {
		Player player = this.findPlayer(musicRecord);
		if (player != null) {
			return player;
		} else {
			Player result = null;

			try {
				this.world.loadData(musicRecord);
				int musicMidiIndex = (short) ((this.world.packedData[musicRecord + 1] & 0xffff) >> 0);
				musicMidiIndex += 0;
				short bufferIndex = (short) ((this.world.packedData[musicMidiIndex] & ~0xffff) >> 16);
				int musicOffset = (this.world.packedData[musicRecord + 0] & ~0) >> 0;
				short musicSize = (short) ((this.world.packedData[musicRecord + 1] & ~0xffff) >> 16);
				byte[] buffer = new byte[musicSize];

				for (int i = 0; i < buffer.length; ++i) {
					buffer[i] = this.world.dataBlocks[bufferIndex][i + musicOffset];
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
					if (this.carsOrdered[i] == null) {
						this.carsOrdered[i] = new Kart(musicRecord, result);

						break;
					}
				}

				this.setChannelVolume(musicRecord, this.world.soundLevel);
				in.close();
				this.world.releaseData(musicRecord);
			} catch (MediaException gRT) {
				if (result != null)
					result.close();
				this.world.releaseData(musicRecord);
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
	private void loadEffects(String texturePath) throws IOException {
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
		this.appearanceA.setPolygonMode(this.world.frontPolygonMode);
		this.appearanceA.setCompositingMode(this.world.blendXor);
		texture = GameCanvas.createTexture("speedNitro_effect.png",
				GameCanvas.loadImage("speedNitro_effect.png"), true);
		this.appearanceB = new Appearance();
		this.appearanceB.setTexture(0, texture);
		this.appearanceB.setPolygonMode(this.world.frontPolygonMode);
		this.appearanceB.setCompositingMode(this.world.blendXor);
		texture = GameCanvas.createTexture("nitro_01.png",
				GameCanvas.loadImage("nitro_01.png"), true);
		this.appearances[0] = new Appearance();
		this.appearances[0].setTexture(0, texture);
		this.appearances[0].setPolygonMode(this.world.frontPolygonMode);
		this.appearances[0].setCompositingMode(this.world.blendXor);
		texture = GameCanvas.createTexture("nitro_02.png",
				GameCanvas.loadImage("nitro_02.png"), true);
		this.appearances[1] = new Appearance();
		this.appearances[1].setTexture(0, texture);
		this.appearances[1].setPolygonMode(this.world.frontPolygonMode);
		this.appearances[1].setCompositingMode(this.world.blendXor);
		texture = GameCanvas.createTexture("nitro_03.png",
				GameCanvas.loadImage("nitro_03.png"), true);
		this.appearances[2] = new Appearance();
		this.appearances[2].setTexture(0, texture);
		this.appearances[2].setPolygonMode(this.world.frontPolygonMode);
		this.appearances[2].setCompositingMode(this.world.blendXor);
		this.angle2 = 0;
	}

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
			cars2[k].vertexY = data[index++];
			cars2[k].vertexZ = data[index++];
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
		// The same id is replayed only after world.stateTime moves 1000 or more past the last start:
		// id 5 played at 2000 is ignored at 2500 and played again at 3000, unless restart is true.
		if (restart || (id != aiState) || ((world.stateTime - lastGear) >= 1000))
		{
			// Both throttle values are updated before the player is found, so a sound whose player
			// cannot be created is still held back for the next 1000 units.
			aiState = id;
			lastGear = world.stateTime;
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
		resetProfile();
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
	private void loadModel(String meshFile, String effectFile, int textureIndex, boolean loadDecal) throws IOException
	{
		bodyMesh = world.loadMeshes(meshFile, 1)[0];
		if (textureIndex >= 0)
		{
			short[] buffer = new short[4];
			int index = world.readShortAt(textureIndex);
			// Record i is written to the array row chosen by its tag, offset by a fixed amount:
			// tag 2 goes to lightMounts[i-4], tag 4 to nitroMounts[i-9] and tag 5 to speedLineMounts[i-11].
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
						wheelMounts[i][0] = buffer[0] / 1024.0F;
						wheelMounts[i][1] = buffer[2] / 1024.0F;
						wheelMounts[i][2] = -(buffer[1] / 1024.0F);
						wheelMounts[i][3] = buffer[3] / 1024.0F;
						break;

					case 2:
						buffer[3] = world.readShort(index);
						buffer[0] = world.readShort(index);
						buffer[1] = world.readShort(index);
						buffer[2] = world.readShort(index);
						lightMounts[i - 4][0] = buffer[0] / 1024.0F;
						lightMounts[i - 4][1] = buffer[2] / 1024.0F;
						lightMounts[i - 4][2] = -(buffer[1] / 1024.0F);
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
						nitroMounts[i - 9][0] = buffer[0] / 1024.0F;
						nitroMounts[i - 9][1] = buffer[2] / 1024.0F;
						nitroMounts[i - 9][2] = -(buffer[1] / 1024.0F);
						break;

					case 5:
						buffer[0] = world.readShort(index);
						buffer[1] = world.readShort(index);
						buffer[2] = world.readShort(index);
						speedLineMounts[i - 11][0] = buffer[0] / 1024.0F;
						speedLineMounts[i - 11][1] = buffer[2] / 1024.0F;
						speedLineMounts[i - 11][2] = -(buffer[1] / 1024.0F);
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
		if (textureId >= 1 && ((world.stateFlags & 8192) == 0 || world.state != 3))
		{
			if (g == null)
			{
				GameCanvas.assertNonZero(0, "d:\\ptotest\\ff_fugitive\\src\\carappearance_java.h", 767);
			}
			try
			{
				world.loadImage(textureId, false);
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

	private void resetProfile()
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
		cachedHighscore = 0;
		braking = false;
		onTrack = false;
		cachedHighscoreToPost = 0;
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

			bestChaseTimes[i] = 59999999;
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
					// cachedHighscore int gives 121, 30 name bytes give 151, and 4 blocks of 28 time
					// bytes give 263. The two flag shorts give 267, and cachedHighscoreToPost ends it
					// at 271.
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

					cachedHighscore = readInt(profileData, index);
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

						bestChaseTimes[i] = readInt(profileData, index);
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
					cachedHighscoreToPost = readInt(profileData, index);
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
					resetProfile();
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

				writeInt(profileData, cachedHighscore, index);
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

					writeInt(profileData, bestChaseTimes[i], index);
					index += 4;
				}

				writeShort(profileData, (braking) ? 1 : 0, index);
				index += 2;
				writeShort(profileData, (onTrack) ? 1 : 0, index);
				index += 2;
				writeInt(profileData, cachedHighscoreToPost, index);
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

    /**
     * Counts how many lines text[start, start+count) wraps into within maxWidth; flag bits 4 or 8
     * first run wrappedHeight, which leaves the widest line width in blend.
     */
    int wrapText(String text, int start, int count, int maxWidth, int y, int flags, int spacing) {
        int end = start + count;
        int lines = 0;
        if ((flags & 0xc) != 0) {
            wrappedHeight(text, start, count, maxWidth, spacing);
        }
        while (true) {
            // Leading spaces are consumed one per pass, and reaching the end stops with the lines
            // counted so far.
            if (start < end && text.charAt(start) == ' ') {
                start++;
                continue;
            }
            if (start >= end) {
                return lines;
            }
            // indexOfChar finds the next space; when a space is followed by '!', '.' or '?',
            // findTokenEnd extends the word over that punctuation so it never starts a line on its
            // own.
            int wordEnd = GameCanvas.indexOfChar(text, start, end, ' ');
            if (wordEnd + 1 < end) {
                int next = wordEnd + 1;
                if (text.charAt(next) == '!' || text.charAt(next) == '.' || text.charAt(next) == '?') {
                    wordEnd = findTokenEnd(text, next, end);
                }
            }
            int lineEnd;
            // Greedy fill: keeps adding whole words while the span up to the next word still fits;
            // lineEnd is left at the last word end that fit.
            do {
                lineEnd = wordEnd;
                if (lineEnd >= end - 1) {
                    break;
                }
                wordEnd = GameCanvas.indexOfChar(text, lineEnd + 1, end, ' ');
                if (wordEnd + 1 < end) {
                    int next = wordEnd + 1;
                    if (text.charAt(next) == '!' || text.charAt(next) == '.' || text.charAt(next) == '?') {
                        wordEnd = findTokenEnd(text, next, end);
                    }
                }
            } while (textWidth(text, start, wordEnd - start) <= maxWidth);
            // A single word wider than maxWidth is cut one character at a time until it fits, and
            // the assertion requires at least one character to remain.
            while (textWidth(text, start, lineEnd - start) > maxWidth) {
                boolean valid;
                if (--lineEnd > start) {
                    valid = true;
                } else {
                    valid = false;
                }
                GameCanvas.assertTrue(valid, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndshare\\cfont_share.hpp", 398);
            }
            // skip trailing spaces of the line
            int trimmedEnd;
            // Backs up over trailing spaces; if nothing but spaces is left, the line is not
            // counted and the loop ends.
            for (trimmedEnd = lineEnd; trimmedEnd >= start && text.charAt(trimmedEnd - 1) == ' '; trimmedEnd--) {}
            if (start >= trimmedEnd) {
                break;
            }
            // The next line starts right after the cut, and any spaces there are skipped at the
            // top of the loop.
            start = lineEnd;
            lines++;
            getRecordSize();
        }
        return lines;
    }

    /**
     * Same greedy wrap as wrapText, without the punctuation rule, but it sums getRecordSize() plus
     * spacing per line into a total height and records the widest line in blend.
     */
    private int wrappedHeight(String text, int start, int count, int maxWidth, int spacing) {
        int end = start + count;
        blend = 0;
        int height = 0;
        while (true) {
            int lineStart = start;
            if (lineStart < end && text.charAt(lineStart) == ' ') {
                start = lineStart + 1;
                continue;
            }
            if (lineStart >= end) {
                return height;
            }
            // Extends word by word while the span through the next space fits in maxWidth, leaving
            // start at the last break that fit.
            int wordEnd = GameCanvas.indexOfChar(text, lineStart, end, ' ');
            do {
                start = wordEnd;
                if (start >= end - 1) {
                    break;
                }
                wordEnd = GameCanvas.indexOfChar(text, start + 1, end, ' ');
            } while (textWidth(text, lineStart, wordEnd - lineStart) <= maxWidth);
            int width;
            // Trims an oversized single word character by character, then measures the final line
            // width used for the blend maximum.
            while (true) {
                width = textWidth(text, lineStart, start - lineStart);
                if (width <= maxWidth) {
                    break;
                }
                boolean valid;
                if (--start <= lineStart) {
                    valid = false;
                } else {
                    valid = true;
                }
                GameCanvas.assertTrue(valid, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndshare\\cfont_share.hpp", 303);
            }
            if (blend < width) {
                blend = width;
            }
            height += getRecordSize() + spacing;
        }
    }

    /**
     * Draws text[start, start+count) one glyph at a time; anchor bit 1 centres horizontally, bit 2
     * right-aligns, bit 4 centres vertically and bit 8 bottom-aligns, with left and top as the
     * defaults.
     */
    void drawText(String text, int start, int count, int x, int y, int anchor) {
        int width = textWidth(text, start, count);
        int height = getRecordSize();
        // Example: width 40 with anchor 1 moves x left by 20; with anchor 2 it moves x left by 40;
        // anchor 1 wins if both bits are set.
        if ((anchor & 1) == 0) {
            if ((anchor & 2) != 0) {
                x -= width;
            }
        } else {
            width >>= 1;
            x -= width;
        }
        if ((anchor & 4) != 0) {
            height >>= 1;
            y -= height;
        } else if ((anchor & 8) != 0) {
            y -= height;
        }
        boolean hasData;
        if (this.dataOffset >= 0) {
            hasData = true;
        } else {
            hasData = false;
        }
        GameCanvas.assertTrue(hasData, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\cfont_java.hpp", 120);
        boolean hasState;
        if (aiState < 0) {
            hasState = false;
        } else {
            hasState = true;
        }
        int end = start + count;
        GameCanvas.assertTrue(hasState, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\cfont_java.hpp", 121);
        int offset = this.dataOffset;
        // Follows a chain through world.packedData: the low half of entry aiState+1, plus 2,
        // indexes an entry whose high half is a further index, and that entry's high half is the
        // image id handed to drawSprite.
        int entryIndex = aiState + 1;
        int imageIndex = (short) ((world.packedData[entryIndex] & 0xffff) >> 0) + 2;
        int frameIndex = (short) ((world.packedData[imageIndex] & ~0xffff) >> 16) + 0;
        short image = (short) ((world.packedData[frameIndex] & ~0xffff) >> 16);
        while (start < end) {
            // Each character code selects a 10-char glyph record; the source position is stored
            // relative to x and y, and the baseline shifts both the source and destination rows.
            int glyph = 6 + text.charAt(start) * 10;
            start++;
            int sourceX = x - ((nameChars[glyph + 6] & 0xff) << 8 | nameChars[glyph + 6 + 1] & 0xff);
            int sourceY = y - ((nameChars[glyph + 8] & 0xff) << 8 | nameChars[glyph + 8 + 1] & 0xff);
            char glyphWidth = nameChars[glyph + 4];
            char glyphHeight = nameChars[glyph + 5];
            int baseline = (nameChars[glyph + 2] & 0xff) << 8 | nameChars[glyph + 2 + 1] & 0xff;
            world.drawSprite(image, sourceX, sourceY + baseline, x, y + baseline, glyphWidth, glyphHeight, false);
            // The pen advances by exactly the glyph width, the same value textWidth sums, so
            // measured and drawn widths agree.
            x += glyphWidth + 0;
        }
    }

    // Offset of one of the four wheel corners along the body axes, written to buttonState[0..2].
    private void computeCornerOffset(int corner, int height, int forwardX, int forwardY, int forwardZ, int sideX, int sideY, int sideZ) {
        int offsetX;
        int offsetY;
        int length;
        int depth;
        int width;
        switch (corner) {
            case 0:
                // Example: forward (65536,0,0), side (0,65536,0), halfLength 100 and halfWidth 50
                // give corner 1 offsets X = 100 and Y = -50.
                offsetX = forwardX * this.halfLength + sideX * this.halfWidth >> 16;
                offsetY = forwardY * this.halfLength + sideY * this.halfWidth >> 16;
                depth = forwardZ * this.halfLength;
                width = this.halfWidth;
                break;
            case 1:
                offsetX = forwardX * this.halfLength + sideX * -this.halfWidth >> 16;
                offsetY = forwardY * this.halfLength + sideY * -this.halfWidth >> 16;
                length = this.halfLength;
                width = -this.halfWidth;
                depth = forwardZ * length;
                break;
            case 2:
                offsetX = forwardX * -this.halfLength + sideX * this.halfWidth >> 16;
                offsetY = forwardY * -this.halfLength + sideY * this.halfWidth >> 16;
                depth = forwardZ * -this.halfLength;
                width = this.halfWidth;
                break;
            default:
                offsetX = forwardX * -this.halfLength + sideX * -this.halfWidth >> 16;
                offsetY = forwardY * -this.halfLength + sideY * -this.halfWidth >> 16;
                length = -this.halfLength;
                width = -this.halfWidth;
                depth = forwardZ * length;
                break;
        }
        // Vertical offset also adds altitude minus the requested ride height, so a larger height
        // lowers the corner.
        int offsetZ = (depth + sideZ * width >> 16) + (altitude - height);
        buttonState[0] = offsetX;
        buttonState[1] = offsetY;
        buttonState[2] = offsetZ;
    }

    /**
     * Returns the sum of the per-glyph widths; example: two glyphs of widths 7 and 8 measure 15;
     * there is no spacing or kerning between them.
     */
    int textWidth(String text, int start, int count) {
        boolean hasData;
        if (dataOffset < 0) {
            hasData = false;
        } else {
            hasData = true;
        }
        GameCanvas.assertTrue(hasData, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\cfont_java.hpp", 15);
        int end = start + count;
        int width = 0;
        for (; start < end; start++) {
            int advanceIndex = 6 + text.charAt(start) * 10 + 4;
            // A glyph whose width index is at or beyond posX adds nothing to the width.
            if (advanceIndex < posX) {
                width += nameChars[advanceIndex] + 0;
            } else {
                width += 0;
            }
        }
        return width;
    }

    /**
     * Interpolates heading between the track headings of checkpoints waypoint+segment and the next
     * one, where track stores 5 shorts per checkpoint and element 2 is the heading.
     */
    private void updateTrackHeading(short[] track, int distance, int index) {
        int scaled = lateralSpeed * 200 >> 8;
        // segment counts whole 4096-unit steps of scaled; a negative speed clamps both segment
        // and fraction to 0.
        int segment = scaled >> 12;
        int fraction = scaled - (segment << 12);
        if (segment < 0) {
            fraction = 0;
            segment = 0;
        }
        int current = waypoint + segment;
        int next = waypoint + 1 + segment;
        // Indices wrap by one subtraction only, so waypoint plus segment must stay below twice
        // checkpointCount.
        if (current >= checkpointCount) {
            current -= checkpointCount;
        }
        if (next >= checkpointCount) {
            next -= checkpointCount;
        }
        heading = track[current * 5 + 2] & 0xffff;
        int nextHeading = track[next * 5 + 2] & 0xffff;
        // Unwraps the target so the blend takes the short way round; example: heading 65000 and
        // next 500 become 65000 and 66036, a step of +1036 rather than -64500.
        if (nextHeading - heading > 32768) {
            nextHeading -= 65536;
        }
        if (nextHeading - heading < -32768) {
            nextHeading += 65536;
        }
        int step = fraction * (-segmentProj + distance) >> 12;
        int span = -segmentProj + distance >> 10;
        int factor;
        // A zero span would divide by zero, so it gives factor 0 and leaves heading at the current
        // checkpoint's value.
        if (span != 0) {
            factor = (distance + step << 4) / span;
        } else {
            factor = 0;
        }
        // factor is scaled so that 16384 means the full step to the next heading.
        heading += (nextHeading - heading) * factor >> 14;
        int ahead = index + 5;
        if (ahead >= checkpointCount) {
            ahead -= checkpointCount;
        }
        // Masking to 16 bits gives 0..65535, and values above 32768 are shifted down by 65536;
        // example: headings 100 and 200 give 65436, which becomes -100.
        curvature = (track[waypoint * 5 + 2] & 0xffff) - (track[ahead * 5 + 2] & 0xffff) & 0xffff;
        int wrapped;
        if (curvature <= 32768) {
            if (curvature >= -32768) {
                return;
            }
            wrapped = curvature + 65536;
        } else {
            wrapped = curvature - 65536;
        }
        curvature = wrapped;
    }

    // Converts an RGB colour to hue, saturation and lightness, each on a 0..255 scale.
    private static void rgbToHsl(int[] hsl, int red, int green, int blue) {
        int min = green < blue ? green : blue;
        if (red < min) {
            min = red;
        }

        int max = green > blue ? green : blue;
        if (red > max) {
            max = red;
        }

        int delta = max - min;
        int lightness = (max + min) / 2;
        int hue;
        int saturation;
        // Equal channels give hue and saturation 0; example: (100,100,100) yields hue 0,
        // saturation 0, lightness 100.
        if (delta != 0) {
            // Saturation divides by max+min for dark colours and by 512-max-min for light ones,
            // the usual HSL split at mid lightness.
            if (lightness < 128) {
                saturation = (delta << 8) / (max + min);
            } else {
                saturation = (delta << 8) / (512 - max - min);
            }

            int deltaRed = ((max - red >> 3) + (delta >> 1) << 8) / delta;
            int deltaGreen = ((max - green >> 3) + (delta >> 1) << 8) / delta;
            int deltaBlue = ((max - blue >> 3) + (delta >> 1) << 8) / delta;
            if (red == max) {
                hue = deltaBlue - deltaGreen;
            } else if (green == max) {
                hue = 85 + deltaRed - deltaBlue;
            } else if (blue == max) {
                hue = 170 + deltaGreen - deltaRed;
            } else {
                hue = 0;
            }

            // Negative hues wrap up by 256 and hues above 256 wrap down by 256.
            if (hue < 0) {
                hue += 256;
            } else if (hue > 256) {
                hue -= 256;
            }
        } else {
            hue = 0;
            saturation = 0;
        }

        hsl[0] = hue;
        hsl[1] = saturation;
        hsl[2] = lightness;
    }

    /**
     * Advances one kart by dt; damping scales how strongly ground contacts push the velocity back,
     * and a paused kart is left untouched.
     */
    public void updateMotion(int dt, int damping) {
        if (!paused) {
            // When alive is set it is cleared, and the velocity saved here is put back after the
            // move, so this tick's collision impulses shift the position but do not persist in
            // velX or blend.
            boolean restoreVelocity = false;
            int savedVelX = this.velX;
            int savedBlend = this.blend;
            if (ageTicks <= 3000 || this.world.player.blend == 2 || this.world.player.enabled) {
                if (alive) {
                    alive = false;
                    restoreVelocity = true;
                }

                // Transform.get fills world.angles with the 16 matrix floats; they are converted
                // to 16.16 fixed point and remapped with sign flips into the forward and side axes
                // used by computeCornerOffset.
                transform.get(this.world.angles);
                for (int index = 0; index < 16; index++) {
                    keys[index] = (int) (this.world.angles[index] * 65536.0F);
                }

                int forwardX = keys[8];
                int forwardY = -keys[10];
                int forwardZ = -keys[6];
                int sideX = keys[0];
                int sideY = -keys[2];
                int rideHeight = 70;
                int sideZ = keys[4];
                // A negative matrix element 5 raises the ride height; example: keys[5] = -32768
                // shifts to -1, giving 70 + 350 = 420.
                if (keys[5] < 0) {
                    rideHeight = 70 + (keys[5] >> 16) * -350;
                }

                int contacts = 0;
                int groundSum = 0;
                int cornerY = 0;
                int nextX = posX + (this.velX * dt >> 10);
                int nextY = posY + (this.blend * dt >> 10);
                int cornerZ = 0;
                int cornerX = 0;
                int sunk = 0;

                // buttonState carries each corner's offset out of computeCornerOffset; wheelX and
                // wheelY are the predicted position for this tick plus that offset.
                for (int corner = 0; corner < 4; corner++) {
                    buttonState[0] = cornerX;
                    buttonState[1] = cornerY;
                    buttonState[2] = cornerZ;
                    computeCornerOffset(corner, rideHeight, forwardX, forwardY, forwardZ, sideX, sideY, sideZ);
                    cornerX = buttonState[0];
                    int wheelX = nextX + cornerX;
                    cornerY = buttonState[1];
                    cornerZ = buttonState[2];
                    bestTimes[corner] = 0;
                    int wheelY = nextY + cornerY;
                    // Coordinates are passed with 8 fractional bits and Y negated; a laneStep of
                    // -1 in the wheel afterwards means the corner touched nothing.
                    this.world.collisionMap.resolveCollision(wheelX << 8, -wheelY << 8, wheels[corner]);
                    if (wheels[corner].laneStep != -1) {
                        int ground = wheels[corner].angularSpeed >> 8;
                        // A corner below the sampled ground counts as sunk, and its depth goes to
                        // bestTimes.
                        if (cornerZ < ground) {
                            sunk++;
                            bestTimes[corner] = ground - cornerZ;
                        }

                        int pushX = (wheelX << 8) - wheels[corner].lateralOffset;
                        int pushY = (wheelY << 8) + wheels[corner].frontGap;
                        // The push away from the sampled point is scaled down by 64, then by
                        // damping/256, and subtracted from the velocity.
                        int impulseY = (pushY >> 6) * damping >> 8;
                        groundSum += ground;
                        int impulseX = (pushX >> 6) * damping >> 8;
                        this.velX -= impulseX;
                        this.blend -= impulseY;
                        contacts++;
                        if (impulseX != 0 || impulseY != 0) {
                            // Squared impulse over 8192 sets the impact; example: impulseX 3000
                            // with impulseY 0 gives 9000000 >> 13 = 1098, which exceeds 1000 and
                            // calls chargeItem.
                            int impact = impulseX * impulseX + impulseY * impulseY >> 13;
                            if (impact > 1000) {
                                chargeItem(impact, null);
                            }
                        }

                        updateSlope(pushX, pushY, cornerX, cornerY);
                    }

                    // The prediction is recomputed after each corner, so later corners are sampled
                    // with the velocity already corrected by earlier contacts.
                    nextX = posX + (this.velX * dt >> 10);
                    nextY = posY + (this.blend * dt >> 10);
                }

                // These reactions apply only when onTrack is set, and lastSinkTime spaces them out in
                // world.elapsed units.
                if (onTrack) {
                    // With no corner sunk, once 200 units have passed since the last sink and
                    // boostCharge is positive, checkpointIndex becomes 1 if the first enemy is
                    // braking and 2 otherwise.
                    if (sunk <= 0) {
                        if (lastSinkTime < this.world.elapsed - 200 && boostCharge > 0) {
                            if (this.world.enemyPool[0].laneOffset > 0) {
                                this.world.checkpointIndex = 1;
                            } else {
                                this.world.checkpointIndex = 2;
                            }
                        }
                    } else {
                        // A sinking corner raises damageShown only if more than 100 units have
                        // passed since the previous sink, then resets checkpointIndex, locks the
                        // camera, applies the environment preset and restamps the time.
                        if (lastSinkTime < this.world.elapsed - 100) {
                            this.world.damageShown = 1000;
                        }

                        this.world.checkpointIndex = 0;
                        this.world.cameraLocked = true;
                        this.world.applyEnvironmentPreset();
                        lastSinkTime = this.world.elapsed;
                    }
                }

                // Resets top speed and brake to the baselines set by setDifficulty before the physics
                // step reads them.
                topSpeed = baseTopSpeed;
                brakeForce = targetBrake;
                posX = nextX;
                posY = nextY;
                if (restoreVelocity) {
                    this.velX = savedVelX;
                    this.blend = savedBlend;
                }

                if (0 == 0) {
                    // Physics gets the contact count, the sunk count and the summed ground height,
                    // and must run before the transform is rebuilt and corner collision is
                    // applied.
                    applySurfacePhysics(dt, damping, contacts, sunk, groundSum);
                }

                updateTransform();
                applyCornerCollision(dt);
            } else {
                // Karts outside the full-update condition only advance their position, with no
                // ground sampling.
                advancePosition(dt);
            }
        }
    }

    /**
     * Loads top speed, grip and brake for a kart type, adjusts them for off-track play, and saves the
     * result in baseTopSpeed and targetBrake, which updateMotion restores every tick.
     */
    public void setDifficulty(int type) {
        int selected = type;
        // Type 6 on track uses the type 5 values; an unknown type zeroes all three.
        if (onTrack && type == 6) {
            selected = 5;
        }

        int brake;
        switch (selected) {
            case -1:
                topSpeed = 14000;
                gripBase = 100;
                brake = 85;
                break;
            case 0:
                topSpeed = 11900;
                gripBase = 65;
                brake = 68;
                break;
            case 1:
                topSpeed = 11900;
                gripBase = 75;
                brake = 68;
                break;
            case 2:
                topSpeed = 13020;
                gripBase = 83;
                brake = 63;
                break;
            case 3:
                topSpeed = 14000;
                gripBase = 100;
                brake = 85;
                break;
            case 4:
                topSpeed = 11200;
                gripBase = 50;
                brake = 42;
                break;
            case 5:
                topSpeed = 12600;
                gripBase = 90;
                brake = 51;
                break;
            case 6:
                topSpeed = 11200;
                gripBase = 80;
                brake = 68;
                break;
            default:
                topSpeed = gripBase = brake = 0;
                break;
        }

        brakeForce = brake;
        detailLevel = 128;
        // Off track, top speed drops to 3/4 in player modes 6 and 1 and rises to 5/4 otherwise, and
        // brake rises to 4/3; example: type 2 in mode 0 gives top speed 16275, brake 84 and grip 166
        // after doubling.
        if (!onTrack) {
            if (this.world.player.blend == 6 || this.world.player.blend == 1) {
                topSpeed = topSpeed * 3 / 4;
            } else {
                topSpeed = topSpeed * 5 / 4;
            }

            brakeForce = brakeForce * 4 / 3;
        }

        gripBase *= 2;
        // An active kart ignores the table top speed and uses 3500, or 1750 when active2 is also set.
        if (active) {
            if (!active2) {
                topSpeed = 3500;
            } else {
                topSpeed = 1750;
            }
        }

        baseTopSpeed = topSpeed;
        targetBrake = brakeForce;
    }

    /**
     * Fills buttonState with a colour and three more values for an appearance code; -1 draws a
     * random code 0..3 that differs from the previous draw held in cash.
     */
    public void setCarColor(int appearance) {
        if (appearance == -1) {
            do {
                // Math.abs followed by & 3 always yields 0..3, and the loop repeats until the
                // value differs from cash.
                appearance = Math.abs(this.world.nextRandom()) & 3;
            } while (appearance == this.cash);

            this.cash = appearance;
        }

        switch (appearance) {
            case 0:
                buttonState[0] = 8324610;
                buttonState[3] = -1;
                buttonState[1] = -1;
                buttonState[2] = -1;
                break;
            case 1:
                buttonState[0] = 2134711;
                buttonState[3] = 1;
                buttonState[1] = 1;
                buttonState[2] = -1;
                break;
            case 2:
                buttonState[0] = 7275138;
                buttonState[3] = 2;
                buttonState[1] = 1;
                buttonState[2] = -1;
                break;
            case 3:
                buttonState[0] = 10045442;
                buttonState[3] = -1;
                buttonState[1] = 2;
                buttonState[2] = 1;
                break;
            case 768:
                buttonState[0] = 7275138;
                buttonState[3] = -1;
                buttonState[1] = -1;
                buttonState[2] = -1;
                break;
            case 1026:
                buttonState[0] = 10045442;
                buttonState[3] = -1;
                buttonState[1] = -1;
                buttonState[2] = -1;
                break;
            case 1281:
                buttonState[0] = 16253994;
                buttonState[3] = -1;
                buttonState[1] = -1;
                buttonState[2] = -1;
                break;
            case 1539:
                buttonState[0] = 16711680;
                buttonState[3] = 1;
                buttonState[1] = 1;
                buttonState[2] = 2;
                break;
            case 2562:
                buttonState[0] = 16580352;
                buttonState[3] = 1;
                buttonState[1] = 1;
                buttonState[2] = 2;
                break;
            case 2816:
                buttonState[0] = 16743432;
                buttonState[3] = -1;
                buttonState[1] = -1;
                buttonState[2] = -1;
                break;
            case 3073:
                buttonState[0] = 10921638;
                buttonState[3] = -1;
                buttonState[1] = -1;
                buttonState[2] = -1;
                break;
            case 3329:
                buttonState[0] = 740097;
                buttonState[3] = 1;
                buttonState[1] = 1;
                buttonState[2] = 2;
                break;
            case 3586:
                buttonState[0] = 13769216;
                buttonState[3] = -1;
                buttonState[1] = -1;
                buttonState[2] = -1;
                break;
            case 3841:
                buttonState[0] = 10045442;
                buttonState[3] = 1;
                buttonState[1] = 1;
                buttonState[2] = 2;
                break;
            case 3842:
                buttonState[0] = 10921638;
                buttonState[3] = -1;
                buttonState[1] = -1;
                buttonState[2] = -1;
                break;
            case 3843:
                buttonState[0] = 6619217;
                buttonState[3] = 1;
                buttonState[1] = 1;
                buttonState[2] = 2;
                break;
            case 4101:
                buttonState[0] = 740097;
                buttonState[3] = 1;
                buttonState[1] = 1;
                buttonState[2] = 2;
                break;
            case 4357:
                buttonState[0] = 15086080;
                buttonState[3] = 1;
                buttonState[1] = 1;
                buttonState[2] = 2;
                break;
            case 4609:
                buttonState[0] = 10526880;
                buttonState[3] = 1;
                buttonState[1] = 1;
                buttonState[2] = 2;
                break;
            case 4864:
                buttonState[0] = 7275138;
                buttonState[3] = 1;
                buttonState[1] = 1;
                buttonState[2] = 2;
                break;
            // Codes outside the table trigger the assertion and leave buttonState as it was, and
            // braking is still set.
            default:
                GameCanvas.assertNonZero(0, "d:\\ptotest\\ff_fugitive\\src\\carappearance_shared.h", 242);
                break;
        }

        braking = true;
    }

    // Recolours the greenish pixels of the source with the hue of the selected car colour.
    private void applyPalette(int[] target, int[] source) {
        if (buttonState[0] >= 1) {
            int length = target.length;
            int color = buttonState[0];
            int[] baseHsl = new int[3];
            int[] tintHsl = new int[3];
            int[] pixelHsl = new int[3];
            rgbToHsl(baseHsl, (0xff0000 & source[0]) >> 16, (0xff00 & source[0]) >> 8, 0xff & source[0]);
            int index = 0;
            rgbToHsl(tintHsl, (0xff0000 & color) >> 16, (0xff00 & color) >> 8, 0xff & color);
            // A scale of 255 means roughly no change; example: tint saturation 200 against base
            // 100 gives 355, turning pixel saturation 150 into 150 * 355 >> 8 = 208.
            int saturationScale = 255 + tintHsl[1] - baseHsl[1];
            int lightnessScale = 255 + tintHsl[2] - baseHsl[2];

            // Walks target.length entries, so source must be at least that long; pixels that are
            // not recoloured keep whatever target already held.
            for (; index < length; index++) {
                int doubledRed = ((0xff0000 & source[index]) >> 16) * 2;
                int green = (0xff00 & source[index]) >> 8;
                int pixel = source[index];
                // Only pixels whose green exceeds twice their red are treated as paintable, and
                // blue plays no part in this test.
                if (green > doubledRed) {
                    int grey;
                    // Bright greens gain grey so highlights stay pale; example: green 220 gives
                    // (30 * 190) / 65 = 87, making the pixel (87,220,87) before conversion.
                    if (green > 190) {
                        grey = (green - 190) * 190 / 65;
                    } else {
                        grey = 0;
                    }

                    rgbToHsl(pixelHsl, grey, green, grey);
                    int saturation = pixelHsl[1] * saturationScale >> 8;
                    if (saturation > 255) {
                        saturation = 255;
                    }

                    int lightness = pixelHsl[2] * lightnessScale >> 8;
                    if (lightness > 255) {
                        lightness = 255;
                    }

                    int hue = tintHsl[0];
                    int red;
                    int newGreen;
                    int blue;
                    // Standard HSL-to-RGB conversion with the tint's hue, with channels a third of
                    // the circle (85) apart and clamped to 255; zero saturation yields a grey of
                    // the scaled lightness.
                    if (saturation != 0) {
                        int high;
                        if (lightness < 128) {
                            high = lightness * (255 + saturation) >> 8;
                        } else {
                            high = lightness + saturation - (saturation * lightness >> 8);
                        }

                        int low = 2 * lightness - high;
                        red = blendChannel(low, high, hue + 85);
                        newGreen = blendChannel(low, high, hue);
                        blue = blendChannel(low, high, hue - 85);
                        if (red > 255) {
                            red = 255;
                        }

                        if (newGreen > 255) {
                            newGreen = 255;
                        }

                        if (blue > 255) {
                            blue = 255;
                        }
                    } else {
                        newGreen = lightness;
                        red = lightness;
                        blue = lightness;
                    }

                    // The written pixel is always fully opaque, whatever alpha the source pixel
                    // had.
                    target[index] = 0xff000000 | (red << 16 | newGreen << 8 | blue);
                }
            }
        }
    }
}
