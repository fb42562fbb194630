// Stand-in for the M3G renderer (JSR 184): it draws nothing. It lets the game run in MicroEmulator.
package javax.microedition.m3g;

public class CompositingMode extends Object3D
{
    private int blending;
    private boolean depthTestEnable, depthWriteEnable;

    // 64 ALPHA, 65 ALPHA_ADD, 68 REPLACE
    public void setBlending(int mode)
    {
        blending = mode;
    }

    public void setDepthTestEnable(boolean enable)
    {
        depthTestEnable = enable;
    }

    public void setDepthWriteEnable(boolean enable)
    {
        depthWriteEnable = enable;
    }
}
