// Stand-in for Minecraft (the host, not served): a rotation, x the pitch and y the yaw.
package net.minecraft.world.phys;

public class Vec2 {
    public final float x;
    public final float y;

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
