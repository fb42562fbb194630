// Stand-in for the M3G renderer (JSR 184): it draws nothing. It lets the game run in MicroEmulator.
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

// The .m3g resources ship as placeholders holding only a decimal mesh count, e.g. "5".
public final class Loader
{
    private Loader()
    {
    }

    // Returns that many meshes, each with an appearance holding a texture in unit 0.
    public static Object3D[] load(String name) throws IOException
    {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null)
            throw new IOException(name);
        int count = 0, c;
        while ((c = in.read()) >= '0' && c <= '9')
            count = count * 10 + c - '0';
        in.close();
        Object3D[] objects = new Object3D[count];
        for (int i = 0; i < count; i++) {
            Appearance appearance = new Appearance();
            appearance.setTexture(0, new Texture2D(null));
            objects[i] = new Mesh(appearance);
        }
        return objects;
    }
}
