// Stand-in for the M3G renderer (JSR 184): it draws nothing. It lets the game run in MicroEmulator.
package javax.microedition.m3g;

public class Background extends Object3D
{
    int color;
    boolean colorClearEnable = true;
    private boolean depthClearEnable = true;

    // ARGB
    public void setColor(int color)
    {
        this.color = color;
    }

    public void setColorClearEnable(boolean enable)
    {
        colorClearEnable = enable;
    }

    public void setDepthClearEnable(boolean enable)
    {
        depthClearEnable = enable;
    }
}
