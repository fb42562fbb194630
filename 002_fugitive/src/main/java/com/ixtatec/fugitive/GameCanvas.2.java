package com.ixtatec.fugitive;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class GameCanvas extends Canvas implements Runnable
{
    volatile int				frameCounter;
    volatile boolean			busy;
    volatile int				menuSelection2;
    private static FF43D		midlet;
    static Graphics				screenGraphics;
    static String				memoryFullMessage2	= "Memory is full. Please ensure all applications and data connections are closed and try again. If this problem persists try turning the phone off and on again. If this problem still persists please contact help@support.example.";
    static boolean				debugMode			= false;
    static boolean				errorShown2			= false;
    public Graphics3D			graphics3D;
    Thread						thread;
    int							flags;
    int							cursorY;
    boolean						enabled;
    GameObject					font;
    long						startTime;
    long						lastTime;
    int							tick;
    Mesh						mesh;
    PolygonMode					frontPolygonMode;
    CompositingMode				depthMode;
    Background					background;
    int[]						packedData;
    Image[]						images				= new Image[42];
    byte[][]					dataBlocks			= new byte[12][];
    Image[]						imageCache			= new Image[42];
    long						frameTime;
    boolean						started;
    int							width;
    int							height;
    boolean						redraw;
    boolean						finished;
    int							viewX;
    int							level;
    int							viewWidth;
    int							viewHeight;
    boolean						dirty2;
    int							ammo2;
    boolean						exiting;
    boolean						pending;
    String						text;
    int							timer;
    boolean						outOfMemory;
    int							stateBits;
    int[]						values				= new int[5];
    int[]						table;
    int							actionCode;
    int							itemIndex;
    int							step;
    Transform					cameraTransform;
    float						aspect;
    float						scale;
    Camera						camera;
    Image						backBuffer;
    Graphics					backBuffer2;
    short[]						indexBuffer;
    int[]						colorBuffer;
    int							offset;
    int							elapsed;
    int							language;
    int							mode;
    GameObject					leftButton;
    GameObject					cameraLevel;
    int							buttonWidth;
    int							buttonHeight;
    float						zoom;
    Image						overlayImage;
    Graphics					overlayGraphics;
    int							baseY;
    int							total;
    int							baseY2;
    int							score;
    int							deadlineMs;
    int							bannerImage;
    boolean						focusLocked;
    String						message;
    GameObject[]				units;
    GameObject[]				aiCars;
    GameObject[]				enemies;
    int[]						palette;
    String						textBuffer;
    int							dialogLineIndex;
    int							dialogCharCount;
    int							entryCount;
    boolean						fireLocked;
    boolean						errorShown;
    int							languageIndex;
    String[]					entryNames;
    boolean						carVisible;
    boolean						canContinue;
    int							carGear;
    boolean						carDrifting;
    boolean						carCrashed;
    GameObject					gameCanvasPane;
    Random						random;
    boolean						horizonVisible;
    boolean						horizonReady;

    // Interpolates between two angles (65536 per turn) along the shorter way; t is 16.16 fixed point.
    private static int lerpFixed(int from, int to, int t)
    {
        if (from >= to)
        {
            if (from > to)
                while (from - to > 32768)
                    to += 65536;
        }
        else
            while (to - from > 32768)
                to -= 65536;
        return from + ((to - from) * t >> 16);
    }


    /**
     * Same unwrapping as lerpFixed, done in a chain: middle is taken near start, then end near
     * middle. Each segment is then added with its own 16.16 weight. The result is not wrapped into
     * one turn.
     */
    private static int blendFixed(int start, int middle, int end, int endWeight, int middleWeight)
    {
        if (start >= middle)
        {
            if (start > middle)
                while (start - middle > 32768)
                    middle += 65536;
        }
        else
            while (middle - start > 32768)
                middle -= 65536;
        if (middle >= end)
        {
            if (middle > end)
                while (middle - end > 32768)
                    end += 65536;
        }
        else
            while (end - middle > 32768)
                end -= 65536;
        return start
                + ((middle - start) * middleWeight >> 16)
                + ((end - middle) * endWeight >> 16);
    }

    // Approximate fixed-point arctangent of y / x.
    static int fixedAtan2(int y, int x)
    {
        int base = 3 * 2097152;
        if (x >> 16 != 0)
        {
            int absY;
            if (y >= 0)
                absY = y;
            else
                absY = -y;
            int angle;
            int ratio;
            if (x < 0)
            {
                angle = 0;
                if (absY - x >> 16 != 0)
                {
                    // ratio is a 16.16 fraction in -1..1. Shifting right by 8 and multiplying by
                    // 8192 maps 1.0 onto 2097152, an eighth turn.
                    ratio = (x + absY) / (absY - x >> 16);
                    angle = base - 8192 * (ratio >> 8);
                }
            }
            else
            {
                angle = 0;
                if (x + absY >> 16 != 0)
                {
                    ratio = (x - absY) / (x + absY >> 16);
                    base = 2097152;
                    angle = base - 8192 * (ratio >> 8);
                }
            }
            if (y >= 0)
                return angle;
            return -angle;
        }
        if (y >> 16 != 0)
        {
            if (y < 0)
                return -4194304;
            return 4194304;
        }
        return 0;
    }

    /**
     * A step whose size rounds below one still returns plus or minus 1, so a value chasing its
     * target never stalls. A difference within 0.001 returns 0. For example, difference 3 with
     * factor 0.1 gives 1, and difference 50 gives 5.
     */
    private static int scaledDelta(int from, int to, float factor)
    {
        float diff = to - from;
        if (diff < 0.001F
                && diff
                > -0.001F)
            return 0;
        float scaled = diff * factor;
        if (scaled > 1.0F || scaled < -1.0F)
            return (int)scaled;
        if (diff < 0.0F)
            return -1;
        return 1;
    }

    /**
     * Returns end when ch does not occur in start..end-1.
     */
    static int indexOfChar(String text, int start, int end, char ch)
    {
        while (start < end)
            if (text.charAt(start) == ch)
                break;
            else
                start++;
        return start;
    }

    /**
     * The first char at offset is the element count and each following char is one value. So count
     * + 1 chars are read. Chars above 32767 become 32767 - m, so 32768 becomes -1 and 65535
     * becomes -32768.
     */
    public static int[] readIntArray(int offset, String data)
    {
        int pos = offset;
        char count = data.charAt(pos++);
        int[] result = new int[count];
        for (int j = 0; j < count; j++)
        {
            int m = data.charAt(pos++);
            if (m > 32767)
                m = 32767 - m;
            result[j] = m;
        }
        return result;
    }

    final String transformText(String source)
    {
        int i = -1;
        int j = source.length();
        char[] chars = source.toCharArray();
        while (++i < j)
            chars[i] = (char)charToGlyph(chars[i]);
        return new String(chars);
    }

    private void applyPerspective(float fov)
    {
        // Flag 0x2000 uses scale as the aspect ratio instead of aspect. The near and far planes
        // stay at 0.5 and 400.
        if ((flags & 0x2000) != 0)
            camera.setPerspective(fov, scale, 0.5F, 400.0F);
        else
            camera.setPerspective(fov, aspect, 0.5F, 400.0F);
    }

    // Returns the index of the last keyframe whose start time is not after the given time; negative entries are skipped.
    private static int findKeyframe(short[][] frames, int count, int time)
    {
        if (count == 0
                || frames == null
                || frames[0] == null)
            return -1;
        int i = 0;
        int k = 0;
        while (i < count - 1 && time >= frames[i][0])
        {
            for (i = k + 1; frames[i][0] < 0; i++);
            if (time >= frames[i][0])
                k = i;
        }
        return k;
    }

    static Texture2D createTexture(String name, Image image, boolean withAlpha)
    {
        if (name.startsWith("/a_") || name.startsWith("/A_"))
            withAlpha = true;
        Image2D image2D;
        // 100 and 99 are Image2D.RGBA and Image2D.RGB. Names starting "/a_" or "/A_" always get
        // the alpha format.
        if (withAlpha)
            image2D = new Image2D(100, image);
        else
            image2D = new Image2D(99, image);
        Texture2D texture = new Texture2D(image2D);
        // Base-level nearest filtering, repeat wrapping on both axes, and replace blending, using
        // the M3G Texture2D constants.
        texture.setFiltering(208, 210);
        texture.setWrapping(241, 241);
        texture.setBlending(228);
        return texture;
    }

    /**
     * Failures are ignored, for example when the store does not exist.
     */
    private static void clearLanguageStore()
    {
    	try
    	{
    		RecordStore.deleteRecordStore("currentLanguage2");
    	}
    	catch(Exception ex)
    	{
    	}    	
    }

    /**
     * bindTarget must be matched by endRender's releaseTarget before the graphics is bound again
     * or drawn with normally.
     */
    private void beginRender()
    {
        graphics3D.bindTarget(screenGraphics, true, 0);
        graphics3D.clear(background);
        graphics3D.setCamera(camera, cameraTransform);
    }

    private void endRender()
    {
        graphics3D.releaseTarget();
    }

    private void updateWorld()
    {
    	gameCanvasPane.stopAllSounds();
    }

    private void prepareFrame()
    {
        gameCanvasPane.releasePlayers();
    }

   
    private void setWorldPaused(boolean paused)
    {
    	gameCanvasPane.setAllVolumes();
    }

    final int nextRandom()
    {
        return random.nextInt();
    }

    private void setViewport(int x, int y, int w, int h)
    {
        graphics3D.setViewport(x, y, w, h);
    }

    private void setView(int x, int y, int w, int h)
    {
        this.viewX = x;
        this.level = y;
        this.viewWidth = w;
        this.viewHeight = h;
    }

    private int computeBaseY()
    {
        return this.baseY
                + this.baseY2;
    }

    private int syncScreenState()
    {
        this.languageIndex = this.cursorY;
        return this.languageIndex;
    }

    /**
     * Clears bit 2 of stateBits and repaints synchronously before the new state is applied.
     */
    private void enterState(int state)
    {
        this.stateBits &= ~2;
        this.step = 0;
        forceRepaint();
        applyState(state);
    }

    private void drawLoadingScreen()
    {
        setView(0, 0, this.width, this.height);
        fillBox(0, 0, width, this.height, 5063493);
        fillBox(0, 10, width, 17, 5984079);
        drawHud3();
    }

    private void createOffscreen()
    {
        this.backBuffer = Image.createImage(width, this.height);
        this.backBuffer2 = this.backBuffer.getGraphics();
    }

    private void incrementFrames()
    {
        this.dialogLineIndex += 1;
    }

    private void requestReset()
    {
        this.language = -1;
        this.exiting = true;
    }

    private void requestPause()
    {
        this.dirty2 = true;
        this.ammo2 = 1;
    }

    final void refreshMenu()
    {
        resetAfterLoad();
        this.carDrifting = false;
    }

    /**
     * horizonVisible is true only while serviceRepaints runs paint synchronously, so only that
     * paint sees it set.
     */
    private void forceRepaint()
    {
        this.horizonVisible = true;
        repaint();
        serviceRepaints();
        this.horizonVisible = false;
        this.horizonReady = true;
    }

    private void clearToast()
    {
        this.deadlineMs = 0;
        this.bannerImage = -1;
        this.focusLocked = false;
        this.message = null;
    }

    /**
     * A locked toast can be replaced only by another locked toast. Each toast lasts 1500 ms from
     * the current elapsed value.
     */
    final void showToast(String text, boolean locked)
    {
        if (!(this.focusLocked) || locked)
        {
            this.focusLocked = locked;
            this.deadlineMs = (this.elapsed + 1500);
            this.bannerImage = -1;
            this.message = text;
        }
    }

    // Two 16-bit values are packed per int, high half first.
    final int readPackedShort(int base, int index)
    {
        if ((++index & 0x1) == 0)
            return this.packedData[(base + (index >> 1))] >> 16 & 0xFFFF;
        return this.packedData[(base + (index >> 1))] & 0xFFFF;
    }

    private static void showMessage(String title, String message)
    {
    	if (debugMode)
    	{
    		if (!(errorShown2))
        	{
        		TextBox t = new TextBox("", memoryFullMessage2, 1000, TextField.UNEDITABLE);
        		Display.getDisplay(midlet).setCurrent(t);
        		errorShown2 = true;
            }
    	}		
    	else
    		System.out.println(title.concat(message));
    }
 
    final void drawQuad(int index, int x, int y)
    {
        int x1 = x + (short)((this.packedData[index + 0] & ~0xFFFF) >> 16);
        int y1 = y + (short)((this.packedData[index + 0] & 0xFFFF) >> 0);

        short x2 = (short)((this.packedData[index + 1] & ~0xFFFF) >> 16);
        short y2 = (short)((this.packedData[index + 1] & 0xFFFF) >> 0);

        int x3 = x1 - (short)((this.packedData[index + 2] & 0xFFFF) >> 0);
        int y3 = y1 - (short)((this.packedData[index + 3] & ~0xFFFF) >> 16);
        int spriteIndex = (short)((this.packedData[index + 2] & ~0xFFFF) >> 16) + 0;
        drawSprite((short)((this.packedData[spriteIndex] & ~0xFFFF) >> 16), x3, y3, x1, y1, x2, y2, false);
    }

    private void renderMesh(Mesh[] meshes, Transform transform, int index)
    {
        this.graphics3D.render(meshes[index], transform);
    }

    /**
     * index selects the text set 0..3; dialogCharCount selects the language column 0..4.
     */
    private String getTextFileName(int index)
    {
        String[][] fileNames = { { "text_eng_gamemodes.txt", "text_fre_gamemodes.txt",
        "text_itl_gamemodes.txt", "text_ger_gamemodes.txt",
        "text_spn_gamemodes.txt" }, { "text_eng_controls.txt",
        "text_fre_controls.txt", "text_itl_controls.txt",
        "text_ger_controls.txt", "text_spn_controls.txt" }, { "text_eng_about.txt",
        "text_fre_about.txt", "text_itl_about.txt",
        "text_ger_about.txt", "text_spn_about.txt" }, { "text_eng_credits.txt",
        "text_fre_credits.txt", "text_itl_credits.txt",
        "text_ger_credits.txt", "text_spn_credits.txt" } };		
        return fileNames[index][this.dialogCharCount];
    }

    private void setupMesh(String name)
    {
        this.mesh = loadMeshes(name, 5)[0];
        Appearance appearance;
        appearance = this.mesh.getAppearance(0);
        appearance.setCompositingMode(this.depthMode);
        appearance.setPolygonMode(this.frontPolygonMode);
    }

    private boolean loadScene(String name)
    {
        loadMeshes(name, 3);
        return true;
    }

    private int takePendingCount()
    {
        int i = nextFrameIndex();
        this.actionCode -= 1;
        return i;
    }

    /**
     * The size is read back from the canvas rather than from the arguments.
     */
    protected final void sizeChanged(int w, int h)
    {
        this.width = this.getWidth();
        this.height = this.getHeight();
    }


    private synchronized void handlePointer(int channel, int volume)
    {
    	gameCanvasPane.setChannelVolume(channel, volume);
    }
    
    /**
     * 16384 is a quarter of the 65536 turn used by sinFixed.
     */
    final int cosFixed(int angle)
    {
        return sinFixed(angle + 16384);
    }

    final int sinShort(int angle)
    {
        return this.indexBuffer[angle & 0xFF];
    }

    /**
     * 64 is a quarter of the 256-entry table.
     */
    final int cosShort(int angle)
    {
        return this.indexBuffer[(angle + 64 & 0xFF)];
    }

    // Table lookup with linear interpolation between neighbouring entries.
    final int sinFixed(int angle)
    {
        int i = this.indexBuffer[(0xFF & angle >> 8)];
        int j = this.indexBuffer[(0xFF & 1 + (angle >> 8))];
        int k = i + ((j - i) * (angle
                - (angle & 0xFFFFFF00))
                >> 8);
        return k;
    }

    /**
     * The value is negated and then used unmasked. It must therefore be zero or negative, and
     * (-value >> 8) + 1 must stay inside colorBuffer.
     */
    final int negLookup(int value)
    {
        value = -value;

        int i = this.colorBuffer[(value >> 8)];
        int j = this.colorBuffer[(1 + (value >> 8))];
        int k = i + ((j - i) * (value
                - (value & 0xFFFFFF00))
                >> 8);
        return k;
    }

    final int negLookupShort(int value)
    {
        value = -value;

        return this.colorBuffer[(value)];
    }

    private void drawTitleScreen()
    {
        setView(0, 0, width, this.height);
        setView(0, 0, width, this.height);
        fillBox(0, 0, this.width, this.height, 6646889);

        drawHud3();
    }

    /**
     * Fills the bottom 16 rows: two one-pixel lines, a 3-row band, and 11 rows below it.
     */
    private void drawHud3()
    {
        int i = this.height - 16;
        fillBox(0, i, this.width, 1, 0);
        i++;
        fillBox(0, i, this.width, 1, 16777215);
        i++;
        fillBox(0, i, this.width, 3, 6646889);
        fillBox(0, i + 3, this.width, this.height
                - (i + 3), 5592405);
    }

    private void drawPanel(int y)
    {
        fillBox(0, y, width, 18, 0);
        y += 2;
        fillBox(0, y, width, 14, 16777215);
        fillBox(0, y + 1, width, 12, 6646889);
    }

    private void drawBorderFrame(int y)
    {
        fillBox(0, y, width, this.height
                - y, 5918286);
        fillBox(0, y, width, 1, 5918286);
        fillBox(0, y + 1, width, 1, 0xFFFFFF);
        y += 2;
        fillBox(0, y, width, 2, 6708830);
        y += 2;
        fillBox(0, y, width, 74, 6708830);
        y += 74;
        fillBox(0, y, width, 1, 0xFFFFFF);
        fillBox(8, y + 1, width, 9, 4340282);
    }

    /**
     * Four single rows, then 30 alternating pairs filling 60 rows, then a 1-row line and a 13-row
     * band: 78 rows in all.
     */
    private void drawStripes(int y)
    {
        fillBox(0, y, width, 1, 3945508);
        y++;
        fillBox(0, y, width, 1, 4469804);
        y++;
        fillBox(0, y, width, 1, 3945508);
        y++;
        fillBox(0, y, width, 1, 4469804);
        y++;
        int i = y;
        for (int j = y + 1; j < y + 30 * 2; j += 2)
        {
            fillBox(0, i, width, 1, 4471852);
            fillBox(0, j, width, 1, 4996148);
            i += 2;
        }
        y += 60;
        fillBox(0, y, width, 1, 9735288);
        fillBox(0, y + 1, width, 13, 3945516);
    }

    // Each point takes five shorts: x, y, z, a cached lane value and a spare slot.
    private void initParticles(short[] points, int count, int source)
    {
        for (int i = 0; i < count; i++)
        {
            points[(i * 5 + 0)] = readShort(source);
            points[(i * 5 + 1)] = (short)-readShort(source);

            points[(i * 5 + 2)] = readShort(source);
            points[(i * 5 + 3)] = -1;
            points[(i * 5 + 4)] = 0;
        }
    }

    /**
     * Only unit 0 also moves the three AI cars and the enemies. Enemies move only while ageTicks
     * is below 2000. Both arrays must hold at least three entries.
     */
    private void setOffsetFrom(int unitIndex, short[] points, int pointIndex)
    {
        int i = 0;
        if (unitIndex == 0)
            i = 1;
        this.buttonWidth = (points[(pointIndex * 5 + 0)] << 4);
        this.buttonHeight = (points[(pointIndex * 5 + 1)] << 4);
        if (i != 0)
        {
            int j = -1;
            while (++j < 3)
                if (!(this.aiCars[j].paused))
                    this.aiCars[j].snapToTrackPoint(unitIndex);
            j = -1;
            while (++j < 3)
                if ((!(this.enemies[j].paused))
                        && (this.enemies[j].ageTicks < 2000))
                    this.enemies[j].snapToTrackPoint(unitIndex);
        }
        this.units[unitIndex].snapToTrackPoint(unitIndex);
    }

    /**
     * Point coordinates are shifted left by 12 before collision. Each point's resulting laneStep
     * is cached in slot 3.
     */
    private void transformPoints(short[] points, int count)
    {
        int i = -1;
        int j = -1;
        int k = 0;
        this.cameraLevel.clearMotion();
        while (k < count)
        {
            if ((j != this.cameraLevel.lateralOffset)
                    || (i != this.cameraLevel.frontGap))
                this.cameraLevel.clearMotion();
            j = points[(k * 5 + 0)] << 12;
            i = -points[(k * 5 + 1)] << 12;
            this.leftButton.resolveCollision(j, i, this.cameraLevel);

            points[(k * 5 + 3)] = this.cameraLevel.laneStep;
            k++;
        }
    }

    // Draws the number right to left, padding with zeros up to minDigits.
    private void drawDigits(int[] digitQuads, int number, int x, int y, int minDigits, int spacing)
    {
        for (int i = number; i > 0; i /= 10)
        {
            drawQuad(digitQuads[(i % 10)], x, y);
            x -= spacing;
            minDigits--;
        }
        while (minDigits > 0)
        {
            minDigits--;
            drawQuad(digitQuads[0], x, y);
            x -= spacing;
        }
    }

    /**
     * Text that fits between left and right is returned unchanged. Otherwise characters are
     * dropped from the end until the text plus "..." fits.
     */
    private String ellipsize(String text, int left, int right)
    {
        int i = text.length();
        int j = font.textWidth(text, 0, i);
        int k = font.textWidth("...", 0, 3);
        new String(text);
        if (j <= right
                - left)
            return text;
        while (j + k
                > right
                - left)
        {
            text = text.substring(0, i - 1);
            i = text.length();
            j = font.textWidth(text, 0, i);
        }
        String result = new StringBuffer().append(text).append("...").toString();
        return result;
    }


    public static void assertWithMessage(int someValue, String className, int value, String someString)
    {
        if(!(someValue != 0))
        {
        	  showMessage("Assert", className + " Line=" + value + " Error: " + someString);
        }
    }

    public static void assertTrue(boolean condition, String source, int line)
    {
        if(!condition)
        {
        	showMessage("Assert", source + " Line=" + line);
        }
    }

    public static void assertZero(int n, String source, int line)
    {
        if(n==0)
        {
          	  showMessage("Assert", source + " Line=" + line);
        }
    }

    // Formats milliseconds as mm:ss.hh into textBuffer.
    private void formatTime(int millis)
    {
        if (millis < 0)
            millis = 0;
        int i = millis / 10 % 100;
        int j = millis / 1000 % 60;
        int k = millis / 60000;

        this.textBuffer = "";
        if (k < 10)
            this.textBuffer = new StringBuffer().append(this.textBuffer).append(0).toString();
        this.textBuffer = new StringBuffer().append(this.textBuffer).append(k).toString();
        this.textBuffer = new StringBuffer().append(this.textBuffer).append(":").toString();
        if (j < 10)
            this.textBuffer = new StringBuffer().append(this.textBuffer).append(0).toString();
        this.textBuffer = new StringBuffer().append(this.textBuffer).append(j).toString();
        this.textBuffer = new StringBuffer().append(this.textBuffer).append(".").toString();
        if (i < 10)
            this.textBuffer = new StringBuffer().append(this.textBuffer).append(0).toString();
        this.textBuffer = new StringBuffer().append(this.textBuffer).append(i).toString();
    }

    /**
     * Nothing changes when carCrashed is set. On success entryNames must hold at least 10 slots;
     * null slots are skipped.
     */
    final void setMenuState(boolean success)
    {
        if (!(carCrashed))
        {
            if (success)
            {
                for (int i = 0; i < 10; i++)
                    if (this.entryNames[i] != null)
                        this.entryNames[i] = transformText(this.entryNames[i]);
                this.busy = true;
                this.cursorY = 0;
            }
            else
            {
                this.errorShown = true;
                this.entryCount = 0;
                this.busy = false;
            }
        }
    }
     
    private boolean beginLevel(boolean unused)
    {
        syncScreenState();
        if (!(carCrashed))
        {
            this.busy = false;
            this.errorShown = false;
            if (this.canContinue)
            {
                this.frameCounter = 3;
                this.carGear = 5;
                startThread();
                return true;
            }
            this.busy = false;
            this.errorShown = true;
        }
        return false;
    }

    private void goToMenu()
    {
        syncScreenState();
        if (!(carCrashed))
        {
            this.menuSelection2 = 0;
            this.frameCounter = 5;
            this.busy = false;
            this.errorShown = false;
            startThread();
        }
    }

    private boolean goBack()
    {
        syncScreenState();
        if (!(carCrashed))
        {
            this.errorShown = false;
            this.busy = false;
            this.frameCounter = 4;
            startThread();
            return true;
        }
        return false;
    }

    /**
     * fireLocked makes every later call return false until something clears it.
     */
    private boolean tryLaunch(int selection)
    {
        syncScreenState();
        if ((!(carCrashed))
                && (!(this.fireLocked)))
        {
            this.fireLocked = true;
            this.errorShown = false;
            this.busy = false;
            this.menuSelection2 = selection;
            this.frameCounter = 2;
            startThread();
            return true;
        }
        return false;
    }

    private boolean tryContinue(int selection)
    {
        syncScreenState();
        if (!(carCrashed))
        {
            this.busy = false;
            this.errorShown = false;
            if (this.carVisible)
            {
                this.menuSelection2 = selection;
                this.frameCounter = 1;
                startThread();
                return true;
            }
        }
        return false;
    }

    /**
     * frameCounter, set just before by each caller, tells the new thread which job to run. Nothing
     * starts once carCrashed is set.
     */
    private void startThread()
    {
        if (!(carCrashed))
            try
        {
            new Thread(midlet).start();
        }
        catch (Exception localException)
        {
            localException.printStackTrace();
        }
    }

    /**
     * The stored byte selects a column in getTextFileName, so only 0..4 are accepted. Anything
     * else, no record, or any failure falls back to column 0. A failure also deletes the store.
     */
    private boolean loadLanguage()
    {
       	try
    	{
    		RecordStore recordStore = RecordStore.openRecordStore("currentLanguage2", false);
    		
    		if (recordStore.getNumRecords() == 1)
            {
                byte[] bytes = recordStore.getRecord(1);
                dialogCharCount = bytes[0];
                recordStore.closeRecordStore();
                
                if (dialogCharCount <= -1 || dialogCharCount >= 5)
                {
                    this.dialogCharCount = 0;//English
                    return false;
                }
            }
            else
            {
                this.dialogCharCount = 0;//English
                return false;
            }	
    		 
    		loadLanguage(dialogCharCount);
    		return true;
       	}
    	catch(Exception ex)
    	{
    		clearLanguageStore();
    		this.dialogCharCount = 0;//English
            return false;
    	}	
    }

    private void saveLanguage()
    {
    	try
    	{
    		RecordStore recordStore = RecordStore.openRecordStore("currentLanguage2", true);
    		byte[] bytes = new byte[1];
    		bytes[0] = (byte)dialogCharCount;
    		
    		// Any record count other than one rebuilds the store. The single record added to a
    		// fresh store gets id 1, which is the id loadLanguage reads.
    		if (recordStore.getNumRecords() != 1)
    		{
    			recordStore.closeRecordStore();
    			RecordStore.deleteRecordStore("currentLanguage2");
    			recordStore = RecordStore.openRecordStore("currentLanguage2", true);
    			recordStore.addRecord(bytes, 0, bytes.length);
    		}
    		else
    		{
    			bytes = recordStore.getRecord(1);
    			bytes[0] = (byte)dialogCharCount;
    			recordStore.setRecord(1, bytes, 0, 1);		
    		}
    		
    		recordStore.closeRecordStore();
    	}
    	catch(RecordStoreFullException ex)
    	{
    		outOfMemory = true;
    	}
    	catch(Exception ex)
    	{
    		clearLanguageStore();
    	}
    }

}
