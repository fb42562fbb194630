// Stand-in for the M3G renderer (JSR 184): it draws nothing. It lets the game run in MicroEmulator.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D
{
    private VertexArray positions;
    private float positionScale;
    private float[] positionBias;
    private final VertexArray[] texCoords = new VertexArray[2];
    private final float[] texCoordScales = new float[2];
    private final float[][] texCoordBiases = new float[2][];
    private int defaultColor;

    /**
     * Stores all three unchecked, whereas M3G rejects positions without exactly three components.
     */
    public void setPositions(VertexArray positions, float scale, float[] bias)
    {
        this.positions = positions;
        positionScale = scale;
        positionBias = bias;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias)
    {
        this.texCoords[index] = texCoords;
        texCoordScales[index] = scale;
        texCoordBiases[index] = bias;
    }

    // ARGB
    public void setDefaultColor(int argb)
    {
        defaultColor = argb;
    }
}
