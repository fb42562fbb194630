// Stand-in for the M3G renderer (JSR 184): it draws nothing. It lets the game run in MicroEmulator.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public final class Graphics3D
{
    private static Graphics3D instance;
    private Graphics target;
    private int viewportX, viewportY, viewportWidth, viewportHeight;
    private Camera camera;
    private Transform cameraTransform;

    private Graphics3D()
    {
    }

    public static Graphics3D getInstance()
    {
        if (instance == null)
            instance = new Graphics3D();
        return instance;
    }

    // Binding sets the viewport to the target's clip area.
    public void bindTarget(Object target, boolean depthBuffer, int hints)
    {
        this.target = (Graphics) target;
        setViewport(this.target.getClipX(), this.target.getClipY(), this.target.getClipWidth(), this.target.getClipHeight());
    }

    public void releaseTarget()
    {
        target = null;
    }

    public void setViewport(int x, int y, int width, int height)
    {
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
    }

    public void setCamera(Camera camera, Transform transform)
    {
        this.camera = camera;
        cameraTransform = transform;
    }

    // Fills the viewport with the background colour (alpha ignored) and leaves the Graphics colour
    // as it was; there is no depth buffer to clear.
    public void clear(Background background)
    {
        if (target != null && background.colorClearEnable) {
            int color = target.getColor();
            target.setColor(background.color);
            target.fillRect(viewportX, viewportY, viewportWidth, viewportHeight);
            target.setColor(color);
        }
    }

    public void render(Node node, Transform transform)
    {
        // draws nothing
    }

    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform)
    {
        // draws nothing
    }
}
