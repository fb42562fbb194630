// Stand-in for the M3G renderer (JSR 184): it draws nothing. It lets the game run in MicroEmulator.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D
{
    final float[] translation = new float[3];
    final Transform transform = new Transform();

    public void setTranslation(float tx, float ty, float tz)
    {
        translation[0] = tx;
        translation[1] = ty;
        translation[2] = tz;
    }

    public void translate(float tx, float ty, float tz)
    {
        translation[0] += tx;
        translation[1] += ty;
        translation[2] += tz;
    }

    // A null transform sets the identity, as in M3G.
    public void setTransform(Transform t)
    {
        if (t == null)
            transform.setIdentity();
        else
            transform.set(t);
    }
}
