// Stand-in for the M3G renderer (JSR 184): it draws nothing. It lets the game run in MicroEmulator.
package javax.microedition.m3g;

public class Image2D extends Object3D
{
    private final int format;
    private final Object image;

    // image is an lcdui Image; format 99 is RGB, 100 is RGBA.
    public Image2D(int format, Object image)
    {
        this.format = format;
        this.image = image;
    }
}
