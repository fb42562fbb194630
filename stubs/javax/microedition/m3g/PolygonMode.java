// Stand-in for the M3G renderer (JSR 184): it draws nothing. It lets the game run in MicroEmulator.
package javax.microedition.m3g;

public class PolygonMode extends Object3D
{
    private int culling, shading;
    private boolean perspectiveCorrectionEnable;

    // 160 CULL_BACK
    public void setCulling(int mode)
    {
        culling = mode;
    }

    // 164 SHADE_FLAT
    public void setShading(int mode)
    {
        shading = mode;
    }

    public void setPerspectiveCorrectionEnable(boolean enable)
    {
        perspectiveCorrectionEnable = enable;
    }
}
