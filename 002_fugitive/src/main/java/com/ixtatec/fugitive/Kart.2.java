/*
 * Runs one kart's physics and AI each tick and changes shared race state in the RaceCanvas world
 * as it goes. update counts down timers, rebuilds the heading vectors, smooths speed and rotation,
 * and advances checkpoints in some modes. It then hands steering to the player or AI routines
 * before it integrates drag and roll. updateAi and updateAiState read the lead unit and
 * neighbouring karts in world.pickups, using cameraPos as a three-slot scratch record. chargeItem
 * turns impact strength into cash, boost and a fill meter, and initTrack and applyWingDecal pick
 * scene resources and build the body texture.
 */
package com.ixtatec.fugitive;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.media.PlayerListener;

/**
 * Holds mutable per-kart state, mostly public so the world and other karts read and write it
 * directly; update copies selected values into mirrorKart every unpaused tick.
 */
final class Kart implements PlayerListener {
   /**
    * Decreased by dt each update and held at zero, never negative.
    */
   private int hitCooldown;
   /**
    * Highest computeSpeedRating value seen so far; it only grows.
    */
   private int maxSpeedRating;
   /**
    * Compared between karts as a lateral position: differences in brakeInput decide which side to
    * steer away from.
    */
   private int brakeInput;
   private int dirX;
   private int dirY;
   /**
    * A 16-bit angle, so adding 32768 turns it half a circle, and update masks it back to 0..65535.
    */
   private int heading;
   private int angleDelta;
   private int dirZ;
   private int dragZ;
   private int sideGrip;
   private boolean airborne;
   private int pendingMode;
   private int crashCount;
   private int groundContacts;
   private int auxCounter;
   /**
    * Cooldown for the cash award in chargeItem: set to 1500 on an award and counted down by dt in
    * update.
    */
   private int boostLevel;
   /**
    * Counted down by dt in update and raised by 2000 when a finished kart is hit; a positive value
    * moves the AI out of state 7.
    */
   private int bumpTimer;
   public int driftX;
   public int maskedAngle;
   public int bounceOffset;
   public int damage;
   public short[] altRoute;
   public int checkpointCount;
   public int gear;
   public int checkpoint;
   public int lateralSpeed;
   public int finishTime;
   public int detailLevel;
   public int baseTorque;
   public int angularVel;
   public int ageTicks;
   public int stateTimer;
   public boolean active;
   public Kart mirrorKart;
   public Kart[] bodyParts;
   public int dataOffset;
   public int posX;
   public boolean culled;
   public Mesh bodyMesh;
   public int velX;
   public Mesh shadowMesh;
   public boolean braking;
   public int behaviorMode;
   public boolean onTrack;
   public int speed;
   public int aiState;
   public int angle;
   public boolean finished;
   public boolean dead;
   public int cash;
   public boolean reversed;
   public int[] buttonState;
   public boolean alive;
   /**
    * Read for four wheels in update, each shifted by 80 and clamped to ±36 before it is copied to
    * mirrorKart.altRoute.
    */
   public int[] wheelOffsets;
   public int distance;
   /**
    * Scratch record for updateAi: slot 0 is the index of the chosen kart, slot 1 its lateral
    * offset, slot 2 the separation, later overwritten with the steer target.
    */
   public int[] cameraPos;
   public int variantCounter;
   public int bonus;
   public int[] bestTimes;
   public int delayMs;
   public int status;
   public String label;
   public int angleStep;
   public int cameraLag;
   public boolean paused;
   public int boostCharge;
   public int travelled;
   public int posY;
   public int cameraY;
   /**
    * Impact meter filled by chargeItem; 89600 is the full mark for on-track karts and 5120 for
    * active ones.
    */
   public int angleOffset;
   public int aiSteer;
   public int blend;
   public int rollRate;
   public int angle2;
   public int alpha;
   RaceCanvas world;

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
            // Steers away from the lead unit's side: negative when the lead's brakeInput is equal
            // or greater, positive otherwise.
            if(this.world.units[0].brakeInput - this.brakeInput >= 0) {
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
         // Lateral window: a neighbour counts only if its brakeInput differs by less than this.
         int rankAhead = 750;
         if(this.active) {
            rankAhead = 600;
         }

         boolean found = false;
         for(int e = 0 - 1; e >= 0; --e) {
            Kart k = this.world.pickups[e];
            if(!k.paused && k.gear - this.gear == 0) {
               int sep = k.cameraY - this.cameraY >> 6;
               if(sep > 0 && sep < 400) {
                  int harmless = k.brakeInput - this.brakeInput;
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

               int gap = other.gear - this.gear;
               // karts are ordered by gear, so the scan stops past the next one
               if(gap > 1) {
                  break;
               }

               // Each gear step counts 256 and the cameraY difference is shifted by 6; one gear
               // ahead with a cameraY gap of 3200 gives 256+50 = 306.
               int sep = (gap << 8) + (other.cameraY - this.cameraY >> 6);
               // Karts closer than 10 or 400 and beyond are ignored.
               if(sep > 10 && sep < 400) {
                  int offset = other.brakeInput - this.brakeInput;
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
               if(this.distance - ahead.distance > 5000 || ahead.distance < 1000) {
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
      // When the lead unit barely rotates and lateralSpeed is zero, the kart drops into state 7;
      // being over 5000 ahead also sets airborne.
      if(Math.abs(this.world.units[0].angularVel) < 1000 && Math.abs(this.lateralSpeed) < 1) {
         this.aiState = 7;
         if(this.distance > this.world.units[0].distance + 5000) {
            this.airborne = true;
         }
      }

      if(this.aiState == 7) {
         // State 7 ends once bumpTimer is positive, that is after a recent hit.
         if(this.bumpTimer > 0) {
            this.aiState = 0;
         }
      } else if(this.aiState == 1) {
         if(this.lateralSpeed < 8) {
            // Leaving state 1 picks 3 or 2 by the sign of a random number and restarts stateTimer.
            this.aiState = this.world.nextRandom() < 0?3:2;
            this.stateTimer = 0;
         }
      } else if(this.lateralSpeed < -1 && this.aiState != 6) {
         // Flips braking whenever lateralSpeed is below -1 outside state 6.
         this.braking = !this.braking?true:false;
      } else if(!this.braking && (this.aiState == 6 || this.aiState == 0)) {
         int gap = this.world.units[0].gear - this.gear;
         // Wraps the gear gap into half a lap either way; with checkpointCount 20 a gap of -15
         // becomes +5.
         if(gap < -this.checkpointCount >> 1) {
            gap += this.checkpointCount;
         } else if(gap > this.checkpointCount >> 1) {
            gap -= this.checkpointCount;
         }

         // Same separation measure as updateAi: 256 per gear plus the cameraY difference shifted
         // by 6.
         int sep = 256 * gap + (this.world.units[0].cameraY - this.cameraY >> 6);
         if(sep > -32) {
            // Quarters angleDelta once the kart is no more than 32 behind; state 6 quarters it
            // again.
            this.angleDelta >>= 2;
         }

         if(this.aiState == 6) {
            this.angleDelta >>= 2;
            // State 6 returns to 0 once the separation passes -250.
            if(sep > -250) {
               this.aiState = 0;
               return;
            }

            if(this.distance > this.world.units[0].distance - 3000) {
               this.airborne = true;
               return;
            }
         } else {
            if(sep < 1024 && this.distance > this.world.units[0].distance + 2000) {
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
                  // out; setting boostLevel to 1500 blocks the next award until update counts it
                  // down.
                  if(this.world.player.cash < 100 && this.boostLevel <= 0) {
                     this.boostLevel = 1500;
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
                  // cameraLag.
                  if(amount > 7000 && k != null) {
                     if(!this.world.player.braking) {
                        this.world.alarmLevel = 450;
                     }

                     this.boostCharge += amount >> 4;
                     this.cameraLag += this.world.nextRandom() & 511;
                  }

                  // The meter fills only when hud flag 1 is clear and k is not active but is
                  // finished, or the blend is 2 or 5.
                  if((this.world.hudFlags & 1) == 0 && k != null && !k.active && (k.finished || this.world.player.blend == 2 || this.world.player.blend == 5)) {
                     if(this.angleOffset < 89600) {
                        // While filling, a culled player with block bit 16 clear and a positive
                        // lead meter raises pickup mask 16 and event 9.
                        if(this.world.player.culled && (this.world.blockMask & 16) == 0 && this.world.units[0].angleOffset > 0) {
                           this.world.pickupMask = 16;
                           this.world.triggerEvent(9);
                        }

                        if(this.world.player.blend != 6 && this.world.player.blend != 1 || k.active) {
                           this.angleOffset += amount;
                        }
                     }

                     if(this.angleOffset <= 44800) {
                        ;
                     }

                     // A full meter sets every AI car below player.angle2 to state 4, fires event
                     // 5 and ends the call.
                     if(this.angleOffset >= 89600) {
                        for(int i = 0; i < this.world.player.angle2; ++i) {
                           this.world.aiCars[i].aiState = 4;
                        }

                        this.world.triggerEvent(5);
                        return;
                     }
                  }
               } else if(!this.active) {
                  // Off-track karts fill their own meter only in blends 6 and 1.
                  if((this.world.player.blend == 6 || this.world.player.blend == 1) && this.angleOffset < 89600) {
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

                     this.angleOffset += amount;
                     if(this.angleOffset <= 44800) {
                        ;
                     }

                     // On full, this kart enters state 4 and gains 600 boostCharge.
                     if(this.angleOffset >= 89600) {
                        this.aiState = 4;
                        this.boostCharge += 600;
                        return;
                     }
                  }
               } else if(this.angleOffset < 5120) {
                  this.angleOffset += amount;
                  if(this.angleOffset >= 5120) {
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
      if(this.boostLevel > 0) {
         this.boostLevel -= dt;
      }

      if(this.bumpTimer > 0) {
         this.bumpTimer -= dt;
      }

      this.computeHeadingVectors();
      if(this.paused) {
         // A paused kart only has its timers and vectors refreshed; finishTime is set to
         // Integer.MIN_VALUE and the rest is skipped.
         this.finishTime = Integer.MIN_VALUE;
      } else {
         this.stateTimer += dt;
         this.ageTicks += dt;
         this.bounceOffset += dt;
         this.mirrorKart.travelled += this.speed;
         this.mirrorKart.behaviorMode = this.pendingMode;

         for(int wheel = 0; wheel < 4; ++wheel) {
            // Shifts each wheel offset by 80 and clamps it to ±36 for the short array; 130 becomes
            // 50, then 36.
            int offset = this.wheelOffsets[wheel] - 70 - 10;
            if(offset <= 36) {
               if(offset < -36) {
                  offset = -36;
               }
            } else {
               offset = 36;
            }

            this.mirrorKart.altRoute[wheel] = (short)offset;
         }

         // crashCount keeps the peak speed.
         if(this.crashCount < this.speed) {
            this.crashCount = this.speed;
         }

         this.distance = this.speed;
         if(this.computeSpeedRating() > this.maxSpeedRating) {
            this.maxSpeedRating = this.computeSpeedRating();
         }

         // Moving average weighting the new speed by 32/256 = 1/8; from 0 at speed 800 it becomes
         // 100.
         this.baseTorque = this.baseTorque * 224 + this.speed * 32 >> 8;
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

         this.applyDrag(dt);
         this.updateRankOffset();
         // When reversed, the direction vectors, heading and brakeInput are flipped before
         // angularVel is smoothed against the flipped direction.
         if(this.reversed) {
            this.dirX = -this.dirX;
            this.dirY = -this.dirY;
            this.dirZ = -this.dirZ;
            this.heading += 32768;
            this.brakeInput = -this.brakeInput;
            // Blends 200/256 of the old value with 56/256 of the velocity projected on the
            // direction, shifted by 10.
            this.angularVel = this.angularVel * 200 + (this.velX * this.dirX + this.blend * this.dirY >> 10) * 56;
            this.angularVel >>= 8;
            // Hysteresis: reversing starts below -64 and ends only above +64, so small jitter does
            // not toggle it.
            if(this.angularVel > 64) {
               this.reversed = false;
            }
         } else {
            this.angularVel = this.angularVel * 200 + (this.velX * this.dirX + this.blend * this.dirY >> 10) * 56;
            this.angularVel >>= 8;
            if(this.angularVel < -64) {
               this.reversed = true;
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
         if(this.groundContacts >= 2) {
            if(!this.onTrack) {
               this.followTrack(dt);
            } else {
               this.updateSuspension(dt);
            }
         }

         int drag = this.velX - this.damage;
         int onRoute = this.blend - this.dragZ;
         // Velocity differences are weighted by handling coefficients in fixed point with a shift
         // of 14; this term drives cameraLag and the second drives rollRate.
         int damping = drag * this.angleStep + onRoute * this.dataOffset >> 14;
         this.cameraLag += damping << 1;
         damping = drag * this.delayMs + onRoute * this.sideGrip >> 14;
         this.rollRate -= this.detailLevel * damping >> 8;
         // mirrorKart gets only the low 24 bits of angle.
         this.mirrorKart.maskedAngle = this.angle & 16777215;
         this.hitCooldown -= dt;
         if(this.hitCooldown < 0) {
            this.hitCooldown = 0;
         }

      }
   }

   /**
    * Stores the environment id in dataOffset and the variant in alpha, then loads that
    * environment's scene and resource ids; a negative variant cycles 0..3 through variantCounter.
    */
   void initTrack(int angle, int handling) {
      this.dataOffset = angle;
      this.alpha = handling;
      if(this.alpha < 0) {
         this.alpha = this.variantCounter % 4;
         ++this.variantCounter;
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
   public void applyWingDecal() {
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
}
