// Stand-in for the M3G renderer (JSR 184): it draws nothing. It lets the game run in MicroEmulator.
package javax.microedition.m3g;

public class Camera extends Node
{
    // 48 GENERIC (identity until set), 49 PARALLEL, 50 PERSPECTIVE.
    private int projectionType = 48;
    private final float[] projection = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };

    // fovy is in degrees; h is the tangent of half of it.
    public void setPerspective(float fovy, float aspectRatio, float near, float far)
    {
        float h = (float) Math.tan(Math.toRadians(fovy / 2));
        setProjection(50, 1 / (aspectRatio * h), 1 / h, -(far + near) / (far - near), -2 * far * near / (far - near), -1, 0);
    }

    public void setParallel(float height, float aspectRatio, float near, float far)
    {
        setProjection(49, 2 / (aspectRatio * height), 2 / height, -2 / (far - near), -(far + near) / (far - near), 0, 1);
    }

    private void setProjection(int type, float sx, float sy, float zz, float zw, float wz, float ww)
    {
        projectionType = type;
        projection[0] = sx;
        projection[5] = sy;
        projection[10] = zz;
        projection[11] = zw;
        projection[14] = wz;
        projection[15] = ww;
    }

    public int getProjection(Transform transform)
    {
        if (transform != null)
            System.arraycopy(projection, 0, transform.matrix, 0, 16);
        return projectionType;
    }
}
