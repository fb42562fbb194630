// Stand-in for the M3G renderer (JSR 184): it draws nothing. It lets the game run in MicroEmulator.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer
{
    private final int firstIndex;
    private final int[] indices;
    private final int[] stripLengths;

    public TriangleStripArray(int[] indices, int[] stripLengths)
    {
        this(0, indices, stripLengths);
    }

    // Strips take consecutive indices from firstIndex.
    public TriangleStripArray(int firstIndex, int[] stripLengths)
    {
        this(firstIndex, null, stripLengths);
    }

    private TriangleStripArray(int firstIndex, int[] indices, int[] stripLengths)
    {
        this.firstIndex = firstIndex;
        this.indices = indices;
        this.stripLengths = stripLengths;
    }
}
