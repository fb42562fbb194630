// Stand-in for the M3G renderer (JSR 184): it draws nothing. It lets the game run in MicroEmulator.
package javax.microedition.m3g;

public class VertexArray extends Object3D
{
    private final int numComponents;
    private final short[] values;

    // componentSize is 1 (byte) or 2 (short); values are kept as shorts.
    public VertexArray(int numVertices, int numComponents, int componentSize)
    {
        this.numComponents = numComponents;
        values = new short[numVertices * numComponents];
    }

    public void set(int firstVertex, int numVertices, short[] values)
    {
        System.arraycopy(values, 0, this.values, firstVertex * numComponents, numVertices * numComponents);
    }
}
