// Stand-in for the M3G renderer (JSR 184): it draws nothing. It lets the game run in MicroEmulator.
package javax.microedition.m3g;

public abstract class Node extends Transformable
{
}
