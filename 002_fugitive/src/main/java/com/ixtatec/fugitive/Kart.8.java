/*
 * Holds one kart's driving state, and also works as a bitmap font that measures, wraps and draws
 * text from a glyph table. Text code runs through textWidth, which sums per-glyph widths from
 * nameChars; wrapText and wrappedHeight build greedy word wrapping on top of it, and drawText
 * blits each glyph from a packed image. Each tick, update2 reads the M3G transform into
 * fixed-point axes and places the four wheel corners with computeCornerOffset. It then samples the
 * collision map under each corner, pushes velocity back, commits the position and hands off to the
 * physics and transform updates. setDifficulty sets torque and brake baselines that update2
 * restores every tick, and setCarColor picks a tint that applyPalette paints onto greenish pixels;
 * buttonState and blend each serve more than one of these paths.
 */
package com.ixtatec.fugitive;
import javax.microedition.m3g.Transform;
import javax.microedition.media.PlayerListener;

final class Kart implements PlayerListener {
    /**
     * 16-bit angle (0..65535, wrapping) that updateTrackHeading interpolates between the headings
     * of two consecutive checkpoints.
     */
    private int heading;
    /**
     * Signed heading difference between the checkpoint at gear and the one five past the given
     * index, folded into -32768..32768.
     */
    private int angleDelta;
    /**
     * Subtracted from the distance argument in updateTrackHeading to form the interpolation span.
     */
    private int dot;
    /**
     * One sample holder per corner, indexed 0..3 like computeCornerOffset; the collision map
     * writes ground height, hit flag and push offsets into them.
     */
    public Kart[] wheels;
    public int checkpointCount;
    public int gear;
    public int maxTorque;
    public int gripBase;
    public int brakeForce;
    public int forceBoost;
    public int targetBrake;
    public int detailLevel;
    /**
     * Above 3000, update2 skips corner collision and only calls advancePosition, unless the player
     * is in mode 2 or enabled.
     */
    public int ageTicks;
    public boolean active;
    public int baseHeight;
    public Kart[] bodyParts;
    /**
     * Must be non-negative before any text is measured or drawn; textWidth and drawText assert
     * this.
     */
    public int dataOffset;
    public short[] activeTrack;
    public short laneStep;
    /**
     * Kart X position, integrated from velX in update2; textWidth also uses it as the exclusive
     * upper bound on glyph-table indices.
     */
    public int posX;
    /**
     * Glyph table with 10 chars per character code, starting at index 6: bytes 2..3 are the
     * baseline, 4 the width, 5 the height, 6..7 and 8..9 the source X and Y, all 16-bit values
     * stored big-endian.
     */
    public char[] nameChars;
    public int velX;
    public boolean braking;
    public boolean onTrack;
    public int lateralSpeed;
    public int aiState;
    /**
     * The 16 entries of the kart's transform matrix in 16.16 fixed point, refreshed at the start
     * of every full update2.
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
     * Per-corner depth below ground for the current tick, cleared to 0 before each corner is
     * sampled.
     */
    public int[] bestTimes;
    public int level;
    public int angularSpeed;
    public int altitude;
    public boolean paused;
    public int boostCharge;
    public int posY;
    public int cameraY;
    /**
     * Holds a world.elapsed timestamp of the last tick on which a corner sank, used to rate-limit
     * the reactions in update2.
     */
    public int bodyColor;
    /**
     * Y velocity in update2, but wrappedHeight overwrites it with the widest wrapped line, so text
     * layout on a driving kart changes its motion.
     */
    public int blend;
    public Transform transform;
    /**
     * Half extents of the body in world units; computeCornerOffset scales the forward and side
     * axes by them to reach each wheel corner.
     */
    public int halfWidth;
    public int halfLength;
    GameCanvas world;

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
        // Vertical offset also adds baseHeight minus the requested ride height, so a larger height
        // lowers the corner.
        int offsetZ = (depth + sideZ * width >> 16) + (baseHeight - height);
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
     * Interpolates heading between the track headings of checkpoints gear+segment and the next
     * one, where track stores 5 shorts per checkpoint and element 2 is the heading.
     */
    private void updateTrackHeading(short[] track, int distance, int index) {
        int scaled = lateralSpeed * 200 >> 8;
        // segment counts whole 4096-unit steps of lateralSpeed; a negative speed clamps both
        // segment and fraction to 0.
        int segment = lateralSpeed >> 12;
        int fraction = scaled - (segment << 12);
        if (segment < 0) {
            fraction = 0;
            segment = 0;
        }
        int current = gear + segment;
        int next = gear + 1 + segment;
        // Indices wrap by one subtraction only, so gear plus segment must stay below twice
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
        int step = fraction * (-dot + distance) >> 12;
        int span = -dot + distance >> 10;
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
        angleDelta = (track[gear * 5 + 2] & 0xffff) - (track[ahead * 5 + 2] & 0xffff) & 0xffff;
        int wrapped;
        if (angleDelta <= 32768) {
            if (angleDelta >= -32768) {
                return;
            }
            wrapped = angleDelta + 65536;
        } else {
            wrapped = angleDelta - 65536;
        }
        angleDelta = wrapped;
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
    public void update2(int dt, int damping) {
        if (!paused) {
            // When alive is set it is cleared, and the velocity saved here is put back after the
            // move, so this tick's collision impulses shift the position but do not persist in
            // velX or blend.
            boolean restoreVelocity = false;
            int savedVelX = this.velX;
            int savedBlend = this.blend;
            if (ageTicks <= 3000 || this.world.player.mode == 2 || this.world.player.enabled) {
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
                    this.world.collisionMap.sample(wheelX << 8, -wheelY << 8, wheels[corner]);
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

                // These reactions apply only when onTrack is set, and bodyColor spaces them out in
                // world.elapsed units.
                if (onTrack) {
                    // With no corner sunk, once 200 units have passed since the last sink and
                    // boostCharge is positive, checkpointIndex becomes 1 if the first enemy is
                    // braking and 2 otherwise.
                    if (sunk <= 0) {
                        if (bodyColor < this.world.elapsed - 200 && boostCharge > 0) {
                            if (this.world.enemyPool[0].brakeInput > 0) {
                                this.world.checkpointIndex = 1;
                            } else {
                                this.world.checkpointIndex = 2;
                            }
                        }
                    } else {
                        // A sinking corner raises damageShown only if more than 100 units have
                        // passed since the previous sink, then resets checkpointIndex, locks the
                        // camera, applies the environment preset and restamps the time.
                        if (bodyColor < this.world.elapsed - 100) {
                            this.world.damageShown = 1000;
                        }

                        this.world.checkpointIndex = 0;
                        this.world.cameraLocked = true;
                        this.world.applyEnvironmentPreset();
                        bodyColor = this.world.elapsed;
                    }
                }

                // Resets torque and brake to the baselines set by setDifficulty before the physics
                // step reads them.
                maxTorque = forceBoost;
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
                    updatePhysics(dt, damping, contacts, sunk, groundSum);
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
     * Loads torque, grip and brake for a kart type, adjusts them for off-track play, and saves the
     * result in forceBoost and targetBrake, which update2 restores every tick.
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
                maxTorque = 14000;
                gripBase = 100;
                brake = 85;
                break;
            case 0:
                maxTorque = 11900;
                gripBase = 65;
                brake = 68;
                break;
            case 1:
                maxTorque = 11900;
                gripBase = 75;
                brake = 68;
                break;
            case 2:
                maxTorque = 13020;
                gripBase = 83;
                brake = 63;
                break;
            case 3:
                maxTorque = 14000;
                gripBase = 100;
                brake = 85;
                break;
            case 4:
                maxTorque = 11200;
                gripBase = 50;
                brake = 42;
                break;
            case 5:
                maxTorque = 12600;
                gripBase = 90;
                brake = 51;
                break;
            case 6:
                maxTorque = 11200;
                gripBase = 80;
                brake = 68;
                break;
            default:
                maxTorque = gripBase = brake = 0;
                break;
        }

        brakeForce = brake;
        detailLevel = 128;
        // Off track, torque drops to 3/4 in player modes 6 and 1 and rises to 5/4 otherwise, and
        // brake rises to 4/3; example: type 2 in mode 0 gives torque 16275, brake 84 and grip 166
        // after doubling.
        if (!onTrack) {
            if (this.world.player.mode == 6 || this.world.player.mode == 1) {
                maxTorque = maxTorque * 3 / 4;
            } else {
                maxTorque = maxTorque * 5 / 4;
            }

            brakeForce = brakeForce * 4 / 3;
        }

        gripBase *= 2;
        // An active kart ignores the table torque and uses 3500, or 1750 when active2 is also set.
        if (active) {
            if (!active2) {
                maxTorque = 3500;
            } else {
                maxTorque = 1750;
            }
        }

        forceBoost = maxTorque;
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
                GameCanvas.assertZero(0, "d:\\ptotest\\ff_fugitive\\src\\carappearance_shared.h", 242);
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
                        red = hueToChannel(low, high, hue + 85);
                        newGreen = hueToChannel(low, high, hue);
                        blue = hueToChannel(low, high, hue - 85);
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
