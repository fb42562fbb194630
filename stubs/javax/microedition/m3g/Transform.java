// Stand-in for the M3G renderer (JSR 184): it draws nothing. It lets the game run in MicroEmulator.
package javax.microedition.m3g;

// A 4x4 matrix for column vectors, kept row-major: element (row, col) is matrix[row * 4 + col].
public class Transform
{
    final float[] matrix = new float[16];

    public Transform()
    {
        setIdentity();
    }

    public void setIdentity()
    {
        for (int i = 0; i < 16; i++)
            matrix[i] = (i % 5 == 0) ? 1 : 0;
    }

    public void set(Transform transform)
    {
        System.arraycopy(transform.matrix, 0, matrix, 0, 16);
    }

    public void get(float[] matrix)
    {
        System.arraycopy(this.matrix, 0, matrix, 0, 16);
    }

    public void transpose()
    {
        for (int r = 0; r < 4; r++)
            for (int c = r + 1; c < 4; c++) {
                float t = matrix[r * 4 + c];
                matrix[r * 4 + c] = matrix[c * 4 + r];
                matrix[c * 4 + r] = t;
            }
    }

    public void postMultiply(Transform transform)
    {
        post(transform.matrix);
    }

    public void postTranslate(float tx, float ty, float tz)
    {
        post(new float[] { 1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1 });
    }

    public void postScale(float sx, float sy, float sz)
    {
        post(new float[] { sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1 });
    }

    // Counter-clockwise by angle degrees about the axis (ax, ay, az), which is normalised. A zero
    // angle changes nothing; a zero axis with any other angle is an IllegalArgumentException.
    public void postRotate(float angle, float ax, float ay, float az)
    {
        if (angle == 0)
            return;
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (len == 0)
            throw new IllegalArgumentException();
        float x = ax / len, y = ay / len, z = az / len;
        double rad = Math.toRadians(angle);
        float c = (float) Math.cos(rad), s = (float) Math.sin(rad), t = 1 - c;
        post(new float[] {
            t * x * x + c,     t * x * y - s * z, t * x * z + s * y, 0,
            t * x * y + s * z, t * y * y + c,     t * y * z - s * x, 0,
            t * x * z - s * y, t * y * z + s * x, t * z * z + c,     0,
            0, 0, 0, 1 });
    }

    // this = this x m
    private void post(float[] m)
    {
        float[] a = new float[16];
        System.arraycopy(matrix, 0, a, 0, 16);
        if (m == matrix)
            m = a;
        for (int r = 0; r < 4; r++)
            for (int c = 0; c < 4; c++)
                matrix[r * 4 + c] = a[r * 4] * m[c] + a[r * 4 + 1] * m[4 + c] + a[r * 4 + 2] * m[8 + c] + a[r * 4 + 3] * m[12 + c];
    }
}
