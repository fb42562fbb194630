// Stand-in for the M3G renderer (JSR 184): it draws nothing. It lets the game run in MicroEmulator.
package javax.microedition.m3g;

public class Mesh extends Node
{
    private final Appearance[] appearances;

    // Made only by Loader: one submesh with the given appearance.
    Mesh(Appearance appearance)
    {
        appearances = new Appearance[] { appearance };
    }

    public Appearance getAppearance(int index)
    {
        return appearances[index];
    }
}
