package com.ixtatec.fugitive;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexBuffer;

/*
 * Members used below and declared elsewhere in the class:
 *   static boolean isState1()
 *   int nextRandom()
 *   int sinFixed(int)
 *   int cosFixed(int)
 *   void startPause()
 *   void resetLevelState()
 *   void setMode(int)
 *   void forceRepaint()
 *   void updateWorld()
 *   void handlePointer(int, int)
 *   void clearEffect(int)
 *   void pauseEffect(int)
 *   void saveSettings()
 *   void setCoins(int)
 *   void setWorldPaused(boolean)
 *   void switchMode(int)
 *   void setupTrack()
 *   void fillBox(int, int, int, int, int)
 *   int readLocalizedLines(String[], String, int)
 *   void assertZero(int, String, int)
 *   void assertTrue(boolean, String, int)
 *   void assertWithMessage(int, String, int, String)
 */
public final class GameCanvas extends Canvas implements Runnable
{
  /**
   * Both arrays are indexed by slot, from updateRaceProgress or dialogColor. A negative
   * gridOffsets entry flags helpItems[2].
   */
  final int[] lapLimits;
  final int[] gridOffsets;
  private static FF43D midlet;
  /**
   * loadLanguage replaces this for language indices 0 to 4.
   */
  static String memoryFullMessage = "Memory is full. Please ensure all applications and data connections are closed and try again. If this problem persists try turning the phone off and on again. If this problem still persists please contact help@games.example.";
  int lineHeight2;
  int lineCount;
  int flags;
  boolean paused;
  Kart font;
  CompositingMode alphaCompositing;
  CompositingMode shadeMode;
  CompositingMode blendXor;
  int[] packedData;
  Image[] images = new Image[42];
  byte[][] tileData = new byte[12][];
  Image[] images2 = new Image[42];
  long lastTick;
  boolean paused2;
  int width;
  int height;
  boolean running;
  boolean backPressed;
  int level;
  int viewWidth;
  int ammo2;
  String statusText;
  int cheatIndex;
  int[] scores = new int[5];
  int animState;
  boolean finished2;
  Transform cameraTransform2;
  byte byteFlag;
  short cursorOffset;
  int language;
  int nextMenu;
  short[] frameData;
  short[] normalShorts;
  short[] pathCenter;
  short[] colorShorts;
  int buttonWidth;
  int buttonHeight;
  Kart activeUnit;
  Kart player;
  Kart config;
  int baseY;
  int checkpointCount;
  int pathStartB;
  int pathStartC;
  int bonus;
  int bonusCount;
  int bonusTimer;
  int bonusStep;
  int bonusLimit;
  int boostTimer;
  int fadeTimer;
  short[] indexData;
  Kart[] units;
  Kart[] aiCars;
  Kart[] enemies;
  Kart[] pickups;
  int spawnTimer;
  Kart dialogOk;
  Kart[] helpItems;
  Kart cameraTarget;
  Kart langButton;
  int dialogCharCount;
  String[] strings;
  Kart bonusButton;
  Kart rewardButton;
  Kart flagMenuC;
  Kart badgeButton;
  int currentZone;
  int firstVisible;
  boolean dirty;
  int dialogColor;
  int dialogAlign;
  int bgColor;
  int colorHighlight;
  Kart activeMenu;
  Kart dialog;
  String[] labels;
  int[] labelWidths;
  byte hintMode;
  int scrollOffset;
  boolean fitsScreen;
  int lineStart;
  int lineTotal;
  int lineOffsetY;
  int fgColor;
  int highlightColor;
  boolean gameOver;

  /**
   * Parks and re-places the three guards in enemies, but only while player.frontGap is not -1 or
   * the player brakes. A guard is re-placed only while units[0].angularVel exceeds 2000 and the
   * guard is older than 1000 ticks or already parked. Otherwise a young guard stays live until it
   * is more than 2000 away and behind units[0] along the camera direction.
   */
  private void updateGuards(int tick)
  {
    if(this.player.frontGap != -1 || this.player.braking)
    {
      for(int guardIndex = 0; guardIndex < 3; ++guardIndex)
      {
        Kart guard = this.enemies[guardIndex];

        final boolean reversed;
        if(this.units[0].angularVel > 2000 && (guard.ageTicks > 1000 || guard.paused))
        {
          guard.paused = true;
          guard.angularVel = 0;
          guard.velX = 0;
          guard.blend = 0;
          if(this.player.braking)
          {
            // Bits 16-17 of the random value pick one of four routes, and routes 1 and 2 run
            // reversed. The default label sits before case 0 but only ever catches 3.
            switch(this.nextRandom() >> 16 & 3)
            {
              case 1:
                guard.setIndices(this.frameData, this.pathStartB, this.bonusStep);
                reversed = true;
                guard.braking = true;
                break;
              case 2:
                guard.setIndices(this.normalShorts, this.pathStartC, this.bonusLimit);
                reversed = true;
                guard.braking = true;
                break;
              default:
                guard.setIndices(this.pathCenter, this.bonus, this.boostTimer);
                reversed = false;
                guard.braking = false;
                break;
              case 0:
                guard.setIndices(this.indexData, this.checkpointCount, this.bonusTimer);
                reversed = false;
                guard.braking = false;
            }
          }
          else
          {
            guard.setIndices(this.colorShorts, this.bonusCount, this.fadeTimer);
            reversed = false;
            guard.braking = false;
          }

          guard.active2 = reversed;
          guard.setDifficulty(-1);
          // Each route point takes 5 entries: x, y and heading at offsets 0, 1 and 2. Positions
          // are stored 4 bits smaller than world units.
          int point = Math.abs(this.nextRandom() >> 16) % guard.checkpointCount;
          int deltaX = this.units[0].posX - (guard.indices[point * 5 + 0] << 4);
          int deltaY = this.units[0].posY - (guard.indices[point * 5 + 1] << 4);
          int distance = Math.abs(deltaX) + Math.abs(deltaY);
          // Spawns only on a point whose Manhattan distance from units[0] lies strictly between
          // 20000 and 51000. Otherwise the guard stays parked and another point is drawn on the
          // next call.
          if(distance > 20000 && distance < 51000)
          {
            // The ahead test below measures from (buttonWidth, buttonHeight), not from units[0].
            int dirX = -this.sinFixed(this.baseY >> 8);
            int dirY = -this.cosFixed(this.baseY >> 8);
            int spawnX = guard.indices[point * 5 + 0] << 4;
            int spawnY = guard.indices[point * 5 + 1] << 4;
            // only spawn ahead of the camera direction
            if((spawnX - this.buttonWidth) * dirX + (spawnY - this.buttonHeight) * dirY > 0)
            {
              int pickupIndex;
              // Rejects the point if any live pickup on another lane lies within 1000 units, i.e.
              // squared distance below 1000000. The index reaches 10 only when none does.
              for(pickupIndex = 0; pickupIndex < 10; ++pickupIndex)
              {
                Kart pickup = this.pickups[pickupIndex];
                if(!pickup.paused && pickup.lane != guard.lane)
                {
                  int gapX = pickup.posX - spawnX;
                  int gapY = pickup.posY - spawnY;
                  if(gapX * gapX + gapY * gapY < 1000000)
                  {
                    break;
                  }
                }
              }

              if(pickupIndex == 10)
              {
                guard.paused = false;
                guard.aiState = 0;
                guard.lapsLeft = 0;
                int speed = guard.maxTorque;
                int heading;
                // Forward guards face the point's heading plus 4194304, a quarter of the 24-bit
                // range. Reversed guards face its negation minus the same quarter. The mask keeps
                // the result in 0..16777215.
                if(!guard.active2)
                {
                  heading = (guard.indices[point * 5 + 2] << 8) + 4194304;
                }
                else
                {
                  heading = (-guard.indices[point * 5 + 2] << 8) - 4194304;
                }

                guard.heading2 = heading & 16777215;
                guard.posX = spawnX;
                guard.posY = spawnY;
                guard.lapsLeft = this.units[0].lapsLeft;
                guard.gear = point;
                guard.resetState(point);
                guard.ageTicks = 0;
                guard.bounceOffset = 0;
                guard.distanceToCam = 0;
                // Starts at maxTorque along the heading, using the top 16 bits of the 24-bit
                // heading as the angle.
                guard.velX = -this.sinFixed(guard.heading2 >> 8) * speed >> 14;
                guard.blend = -this.cosFixed(guard.heading2 >> 8) * speed >> 14;
                guard.boostCharge = 0;
                guard.distance = 0;
                guard.dirty = false;
                guard.angularVel = 0;
                guard.baseTorque = guard.maxTorque;
                guard.advance(tick);
                guard.aiSteer = 0;
                guard.stateTimer = 0;
                // altRoute keeps the route the guard was placed on. While the player brakes,
                // indices then switches to the indexData route.
                guard.altRoute = guard.indices;
                if(this.player.braking)
                {
                  guard.setIndices(this.indexData, this.checkpointCount, this.bonusTimer);
                }
              }
            }
          }
        }
        else
        {
          if(guard.ageTicks <= 1000)
          {
            int deltaX = this.units[0].posX - guard.posX;
            int deltaY = this.units[0].posY - guard.posY;
            if(Math.abs(deltaX) + Math.abs(deltaY) <= 2000 || deltaX * -this.sinFixed(this.baseY >> 8) + deltaY * -this.cosFixed(this.baseY >> 8) <= 0)
            {
              continue;
            }

            // 1001 is past the 1000-tick limit, so the guard can be re-placed on a later call.
            guard.ageTicks = 1001;
          }

          guard.paused = true;
          guard.angularVel = 0;
          guard.velX = 0;
          guard.blend = 0;
        }
      }

    }
  }

  /**
   * Re-places aiCars[index] relative to units[0]'s checkpoint (gear). Without reverse it goes 2
   * points behind (aiState 0) or, by the random draw, 12 ahead (aiState 6). With reverse it goes
   * 12 ahead with aiState 4, half a turn from the point heading, at zero speed.
   */
  private void respawnCar(int index, boolean reverse)
  {
    int playerPoint = this.units[0].gear;
    boolean reversed = false;
    int speed = 0;
    int point;
    if(!reverse)
    {
      if(nextRandom() < 1778384896)
      {
        this.aiCars[index].aiState = 0;
        point = playerPoint - 2;
        // While the player is not braking the route loops. Stepping past either end wraps the
        // point and moves lapsLeft by one to match. While braking the point is clamped to the
        // route ends instead.
        if(!this.player.braking)
        {
          if(point < 0)
          {
            point += this.aiCars[index].checkpointCount;
            --this.aiCars[index].lapsLeft;
          }
        }
        else if(point < 0)
        {
          point = 0;
        }

        // Uses the player's distance plus 3000, but never below a quarter of maxTorque. Example:
        // maxTorque 8000 gives a floor of 2000.
        speed = this.units[0].distance + 3000;
        if(speed < this.aiCars[index].maxTorque >> 2)
        {
          speed = this.aiCars[index].maxTorque >> 2;
        }
      }
      else
      {
        point = playerPoint + 12;
        this.aiCars[index].aiState = 6;
        if(!this.player.braking)
        {
          if(point >= this.aiCars[index].checkpointCount)
          {
            point -= this.aiCars[index].checkpointCount;
            ++this.aiCars[index].lapsLeft;
          }
        }
        else if(point >= this.aiCars[index].checkpointCount)
        {
          point = this.aiCars[index].checkpointCount - 1;
        }

        speed = this.units[0].distance >> 1;
      }

      reversed = false;
      this.aiCars[index].heading2 = (this.aiCars[index].indices[point * 5 + 2] << 8) + 4194304 & 16777215;
      this.aiCars[index].braking = false;
    }
    else
    {
      this.aiCars[index].aiState = 4;
      point = playerPoint + 12;
      if(!this.player.braking)
      {
        if(point >= this.aiCars[index].checkpointCount)
        {
          point -= this.aiCars[index].checkpointCount;
          ++this.aiCars[index].lapsLeft;
        }
      }
      else if(point >= this.aiCars[index].checkpointCount)
      {
        point = this.aiCars[index].checkpointCount - 1;
      }

      this.aiCars[index].heading2 = (this.aiCars[index].indices[point * 5 + 2] << 8) + 8388608 & 16777215;
      this.aiCars[index].braking = true;
      reversed = true;
    }

    this.aiCars[index].active2 = reversed;
    // While braking the car shares units[0]'s Y. Otherwise Y comes from the route point.
    if(!this.player.braking)
    {
      this.aiCars[index].posY = this.aiCars[index].indices[point * 5 + 1] << 4;
    }
    else
    {
      this.aiCars[index].posY = this.units[0].posY;
    }

    this.aiCars[index].posX = this.aiCars[index].indices[point * 5 + 0] << 4;
    this.aiCars[index].gear = point;
    this.aiCars[index].resetState(point);
    this.aiCars[index].ageTicks = 2000;
    this.aiCars[index].bounceOffset = 0;
    this.aiCars[index].distanceToCam = 0;
    VertexBuffer nitroBuffer = this.aiCars[index].nitroBuffer;
    this.aiCars[index].velX = -this.sinFixed(this.aiCars[index].heading2 >> 8) * speed >> 14;
    this.aiCars[index].blend = -this.cosFixed(this.aiCars[index].heading2 >> 8) * speed >> 14;
    this.aiCars[index].distance = 0;
    this.aiCars[index].dirty = false;
    this.aiCars[index].angularVel = 0;
    this.aiCars[index].baseTorque = this.aiCars[index].maxTorque;
    this.aiCars[index].stateTimer = 0;
    this.spawnTimer = 0;
  }

  private void drawTextLines(int topY, int firstLine, int visibleLines)
  {
    // topY is in 1/256 pixel units.
    int y = topY >> 8;
    int skipped = 0;
    if(firstLine < 0)
    {
      firstLine = 0;
    }

    // firstLine is clamped to 0..lineCount + 1, and lineCount starts at 1 in loadMenuText.
    if(firstLine > this.lineCount + 1)
    {
      firstLine = this.lineCount + 1;
    }

    int labelIndex;
    for(labelIndex = 0; labelIndex < this.lineTotal; ++labelIndex)
    {
      int span = this.labelWidths[labelIndex] & 255;
      // Finds the label holding firstLine. If firstLine falls inside a multi-row label, drawing
      // starts at that label's first row. That row is pushed up by the rows already scrolled past,
      // and visibleLines grows by the same count.
      if(skipped + span > firstLine)
      {
        int partial = firstLine - skipped;
        visibleLines += partial;
        y -= partial * this.lineHeight2;
        break;
      }

      skipped += span;
    }

    int endLine = visibleLines + firstLine;

    for(int line = firstLine; line < endLine && labelIndex < this.lineTotal; ++labelIndex)
    {
      int span = this.labelWidths[labelIndex] & 255;
      // Bit 1024 draws a grey box behind every row of the label and uses highlightColor. Bit 256
      // centres the text on width / 2.
      if((this.labelWidths[labelIndex] & 1024) == 1024)
      {
        this.fillBox(3, y, this.width - 3 - 5, this.lineHeight2 * span, 8947848);
        this.font.setPackedColor(this.highlightColor);
      }
      else
      {
        this.font.setPackedColor(this.fgColor);
      }

      if(this.labels[labelIndex] != null && this.labels[labelIndex].length() > 0)
      {
        if((this.labelWidths[labelIndex] & 256) == 256)
        {
          this.font.drawWrappedText(this.labels[labelIndex], 0, this.labels[labelIndex].length(), this.width - 8, this.width / 2, y - 3, 1, 0, -1, -1);
        }
        else
        {
          this.font.drawWrappedText(this.labels[labelIndex], 0, this.labels[labelIndex].length(), this.width - 8, this.lineOffsetY, y - 3, 0, 0, -1, -1);
        }
      }

      y += this.lineHeight2 * span;
      line += span;
    }

  }

  /**
   * Reads up to 128 lines into labels, packing per-line flags and row counts into labelWidths for
   * drawTextLines. Text uses colorHighlight and highlighted lines use bgColor. Scrolling is reset.
   */
  private void loadMenuText(String fileName, boolean fits)
  {
    this.lineOffsetY = 3;
    this.fgColor = this.colorHighlight;
    this.highlightColor = this.bgColor;
    int lineFlags = 0;
    System.gc();
    this.labels = new String[128];
    this.labelWidths = new int[128];
    this.lineTotal = this.readLocalizedLines(this.labels, fileName, this.labels.length);
    this.lineCount = 1;

    for(int lineIndex = 0; lineIndex < this.lineTotal; ++lineIndex)
    {
      // A "\h" line sets both bit 1024 (highlight) and bit 256 (centre). Seeing both set here
      // clears them, so a highlighted line affects only itself. "\c" centring lasts until a "\l"
      // line.
      if((lineFlags & 1280) == 1280)
      {
        lineFlags &= -1281;
      }

      // lines starting with a backslash carry a control code in the second character
      boolean stripPrefix = true;
      if(this.labels[lineIndex].length() >= 2 && this.labels[lineIndex].charAt(0) == 92)
      {
        // Char 92 is the backslash, and the cases are 'a', 'c', 'h', 'l', 'n' and 'v'. The a, n
        // and v codes replace the whole line with a MIDlet attribute. Only the other codes have
        // their two-character prefix stripped.
        switch(this.labels[lineIndex].charAt(1))
        {
          case 97:
            this.labels[lineIndex] = "" + midlet.getAppProperty("MIDlet-Name");
            stripPrefix = false;
            break;
          case 99:
            lineFlags = 256;
            break;
          case 104:
            lineFlags = 1280;
            break;
          case 108:
            lineFlags &= -257;
            break;
          case 110:
            this.labels[lineIndex] = "v" + midlet.getAppProperty("MIDlet-Version");
            stripPrefix = false;
            break;
          case 118:
            this.labels[lineIndex] = "" + midlet.getAppProperty("MIDlet-Vendor");
            stripPrefix = false;
        }

        if(stripPrefix)
        {
          this.labels[lineIndex] = this.labels[lineIndex].substring(2);
        }
      }

      int wrappedLines = this.font.wrapText(this.labels[lineIndex], 0, this.labels[lineIndex].length(), this.width - 8, 0, 1, 0);
      // The low 8 bits are rebuilt for each line and hold its wrapped row count. Bits 256 and 1024
      // carry over. Example: a centred line wrapping to 3 rows stores 256 | 3 = 259.
      lineFlags &= -256;
      // The row count must fit in the 8 bits that drawTextLines reads back with & 255.
      assertTrue(wrappedLines < 255, "d:\\ptotest\\ff_fugitive\\src\\menu_share.hpp", 3937);
      // An empty line still takes one row, so no label has a span of zero.
      if(wrappedLines < 1)
      {
        wrappedLines = 1;
      }

      this.lineCount += wrappedLines;
      lineFlags = lineFlags | wrappedLines;
      this.labelWidths[lineIndex] = lineFlags;
    }

    this.fitsScreen = fits;
    this.dirty = false;
    this.hintMode = 1;
    this.lineStart = 0;
    this.scrollOffset = 0;
  }

  private void setScene(Kart menu)
  {
    System.gc();
    this.activeMenu = menu;
    this.firstVisible = 0;
    int startItem;
    // The language menu starts on item 5 unless isState1() is true, and sets firstVisible to 1.
    if(this.activeMenu == this.langButton)
    {
      if(!isState1())
      {
        startItem = 5;
        this.activeMenu.altitude = startItem;
      }
      else
      {
        this.activeMenu.altitude = 0;
      }

      this.firstVisible = 1;
    }

    if(this.activeMenu == this.cameraTarget)
    {
      this.dialogColor = this.activeUnit.boostCharge;
      this.dialogAlign = this.activeUnit.keys[this.dialogColor];
      // When gridOffsets for the current slot is negative, helpItems[2] is flagged and the cursor
      // moves from item 2 to item 1. handleMenuInput keeps the same rule.
      this.helpItems[2].active = this.gridOffsets[this.dialogColor] < 0;
      if(this.cameraTarget.altitude == 2 && this.helpItems[2].active)
      {
        this.cameraTarget.altitude = 1;
      }
    }
    else if(this.activeMenu != this.bonusButton)
    {
      // Other menus restore their selection from dialog.buttonState slots 0 to 3.
      if(this.activeMenu == this.rewardButton)
      {
        this.activeMenu.selectPart(this.dialog.buttonState[0]);
      }
      else if(this.activeMenu == this.flagMenuC)
      {
        this.activeMenu.selectPart(this.dialog.buttonState[3]);
      }
      else if(this.activeMenu == this.dialogOk)
      {
        this.activeMenu.selectPart(this.dialog.buttonState[1]);
      }
      else if(this.activeMenu == this.badgeButton)
      {
        this.activeMenu.selectPart(this.dialog.buttonState[2]);
      }
    }
    else
    {
      this.activeMenu.altitude = this.currentZone;
    }

    this.setupTrack();
  }

  private void handleMenuInput()
  {
    if((this.activeMenu.bodyParts[this.activeMenu.altitude].lateralOffset & 8192) != 0)
    {
      if(this.ammo2 > 0)
      {
        --this.ammo2;
        this.setCoins(this.ammo2);
        this.setWorldPaused(false);
      }

      if(this.ammo2 == 0)
      {
        this.pauseEffect('\u0282');
        this.clearEffect('\u0282');
      }

      this.saveSettings();
    }

    // Offsets 4 and 6 step dialogColor down through 3..0, wrapping 0 to 3. Then the helpItems[2]
    // flag and dialogAlign are refreshed for the new slot.
    if(this.activeMenu.lateralOffset == 4 || this.activeMenu.lateralOffset == 6)
    {
      --this.dialogColor;
      if(this.dialogColor < 0)
      {
        this.dialogColor = 3;
      }

      this.helpItems[2].active = this.gridOffsets[this.dialogColor] < 0;
      if(this.cameraTarget.altitude == 2 && this.helpItems[2].active)
      {
        this.cameraTarget.altitude = 1;
      }

      this.dialogAlign = this.activeUnit.keys[this.dialogColor];
    }

    // Lowers dialogAlign, never below 0, and reapplies it through config.
    if(this.activeMenu.lateralOffset == 3)
    {
      --this.dialogAlign;
      if(this.dialogAlign < 0)
      {
        this.dialogAlign = 0;
      }

      this.config.attachWithMode(this.player, this.dialogColor, this.dialogAlign);
    }

    // Offsets 9 to 12 cycle downward, wrapping 9 to 12.
    if(this.activeMenu.lateralOffset == 9 || this.activeMenu.lateralOffset == 10 || this.activeMenu.lateralOffset == 11 || this.activeMenu.lateralOffset == 12)
    {
      --this.activeMenu.lateralOffset;
      if(this.activeMenu.lateralOffset < 9)
      {
        this.activeMenu.lateralOffset = 12;
      }
    }

  }

  /**
   * Indices 0 to 4 load their own file. Any other index loads the English file and leaves
   * memoryFullMessage unchanged. The file must yield exactly 402 lines, and failures are reported,
   * not rethrown.
   */
  private void loadLanguage(int languageIndex)
  {
    this.dialogCharCount = languageIndex;
    this.language = languageIndex;
    if(this.strings == null)
    {
      this.strings = new String[402];
    }

    try
    {
      if(this.readLocalizedLines(this.strings, (String)(this.dialogCharCount == 0?"text_eng.txt":(this.dialogCharCount == 1?"text_fre.txt":(this.dialogCharCount == 2?"text_itl.txt":(this.dialogCharCount == 3?"text_ger.txt":(this.dialogCharCount == 4?"text_spn.txt":"text_eng.txt"))))), 402) != 402)
      {
        assertZero(0, "d:\\ptotest\\ff_fugitive\\src\\gametext.hpp", 102);
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
      assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\gametext.hpp", 105, e.toString());
    }
    catch(Error e)
    {
      assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\gametext.hpp", 105, e.toString());
    }

    switch(languageIndex)
    {
      case 0:
        memoryFullMessage = "Memory is full. Please ensure all applications and data connections are closed and try again. If this problem persists try turning the phone off and on again. If this problem still persists please contact help@games.example";
        break;
      case 1:
        memoryFullMessage = "M\u00e9moire pleine. V\u00e9rifie que toutes les applications et les connections de donn\u00e9es sont d\u00e9sactiv\u00e9es et r\u00e9essaie. Si le probl\u00e8me persiste, essaie d\'\u00e9teindre et de rallumer ton t\u00e9l\u00e9phone. Si ce probl\u00e8me continue, contacte help@games.example";
        break;
      case 2:
        memoryFullMessage = "Memoria piena. Chiudere tutte le applicazioni e connessioni e ritentare. Se il problema persiste, spegnere e riaccendere il telefono. Se neanche ci\u00f2 dovesse risolvere, contattare help@games.example";
        break;
      case 3:
        memoryFullMessage = "Speicher ist voll. Stelle sicher, dass alle Anwendungen und Datenverbindungen beendet wurden, und versuche es erneut. Gibt es weiterhin Probleme, schalte das Handy aus und wieder ein, oder schreibe an help@games.example";
        break;
      case 4:
        memoryFullMessage = "Memoria llena. Aseg\u00farate de que todas las aplicaciones y conexiones est\u00e1n cerradas e int\u00e9ntalo de nuevo. Si el problema persiste apaga el tel\u00e9fono y vu\u00e9lvelo a encender. Si el problema todav\u00eda persiste, contacta help@games.example";
    }

  }

  /**
   * Always clears byteFlag and cursorOffset, and with skip or a pressed back key does nothing
   * more. With flag bit 8192 clear, the world is updated and paused before the pointer and effect
   * are handled. With the bit set, startPause runs instead.
   */
  private void enterPauseMenu(boolean skip)
  {
    this.byteFlag = 0;
    this.cursorOffset = 0;
    if(!skip)
    {
      try
      {
        if(!this.backPressed)
        {
          try
          {
            this.byteFlag = 0;
            this.cursorOffset = 0;
            if(true)
            {
              if((this.flags & 8192) == 0)
              {
                this.updateWorld();
                this.paused = true;
                this.handlePointer(642, 0);
                this.clearEffect('\u0282');
              }
              else
              {
                this.startPause();
              }
            }
          }
          catch(Exception e)
          {
            e.printStackTrace();
            assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\scene_share.hpp", 311, e.toString());
          }
          catch(Error e)
          {
            assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\scene_share.hpp", 311, e.toString());
          }
        }
      }
      catch(Exception e)
      {
        e.printStackTrace();
        assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\scene_share.hpp", 343, e.toString());
      }
      catch(Error e)
      {
        assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\scene_share.hpp", 343, e.toString());
      }
    }

  }

  private void startLevel()
  {
    if(this.gameOver)
    {
      this.gameOver = false;
    }

    // Only a selected item with bit 512 starts the level, while gameOver is cleared either way.
    if((this.activeMenu.bodyParts[this.activeMenu.altitude].lateralOffset & 512) != 0)
    {
      try
      {
        this.finished2 = false;
        this.forceRepaint();
        this.player.lateralSpeed = 2;
        this.switchMode(8192);
      }
      catch(Exception e)
      {
        e.printStackTrace();
        assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\menu_share.hpp", 1234, e.toString());
      }
      catch(Error e)
      {
        assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\menu_share.hpp", 1234, e.toString());
      }
    }

  }

  private void updateRaceProgress()
  {
    try
    {
      // Does nothing while flag bits 2048 and 4096 are both set.
      if((this.flags & 6144) != 6144)
      {
        boolean noProgress = true;
        // delayMs values -1 and -2 are excluded. For a dead player delayMs is incremented before
        // the limit check.
        if(this.player.active && this.player.delayMs != -1 && this.player.delayMs != -2 && !this.player.culled && this.player.finished)
        {
          if(this.player.dead)
          {
            ++this.player.delayMs;
          }

          // Two dataOffset values share a slot, e.g. 4 and 5 both give slot 2.
          int slot = this.player.dataOffset / 2;
          // A time is recorded only below the slot's lapLimits entry and unequal to its
          // gridOffsets entry. Then the level resets with nextMenu 5. Otherwise the screen
          // repaints and mode 4097 is selected.
          if(this.player.delayMs < this.lapLimits[slot] && this.player.delayMs != this.gridOffsets[slot])
          {
            this.config.attachWithMode(this.player, slot, this.player.delayMs);
            this.player.lateralSpeed = 2;
            noProgress = false;
          }
        }

        if(!noProgress)
        {
          this.resetLevelState();
          this.setMode(2);
          this.nextMenu = 5;
        }
        else
        {
          this.forceRepaint();
          this.switchMode(4097);
        }
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
      assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_state_story_share.hpp", 1007, e.toString());
    }
    catch(Error e)
    {
      assertWithMessage(0, "d:\\ptotest\\ff_fugitive\\src\\game_state_story_share.hpp", 1007, e.toString());
    }

  }
}
