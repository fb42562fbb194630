// Stand-in for the M3G renderer (JSR 184): it draws nothing. It lets the game run in MicroEmulator.
package javax.microedition.m3g;

public class Texture2D extends Transformable
{
    public static final int FUNC_REPLACE = 228;

    private final Image2D image;
    private int levelFilter, imageFilter, wrapS, wrapT, blending;

    // Loader passes a null image: its meshes have no pixels behind them.
    public Texture2D(Image2D image)
    {
        this.image = image;
    }

    public void setFiltering(int levelFilter, int imageFilter)
    {
        this.levelFilter = levelFilter;
        this.imageFilter = imageFilter;
    }

    public void setWrapping(int wrapS, int wrapT)
    {
        this.wrapS = wrapS;
        this.wrapT = wrapT;
    }

    public void setBlending(int func)
    {
        blending = func;
    }
}
