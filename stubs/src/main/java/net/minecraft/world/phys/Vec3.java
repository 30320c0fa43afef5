// Stand-in for Minecraft 1.20.1's Vec3: an immutable double vector.
package net.minecraft.world.phys;

import net.minecraft.core.Vec3i;

import org.joml.Vector3f;

public class Vec3 {
    public static final Vec3 ZERO = new Vec3(0.0, 0.0, 0.0);
    public static final Vec3 f_82478_ = ZERO;

    public final double x;
    public final double y;
    public final double z;
    public final double f_82479_;
    public final double f_82480_;
    public final double f_82481_;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.f_82479_ = x;
        this.f_82480_ = y;
        this.f_82481_ = z;
    }

    public static Vec3 m_82501_(int rgb) {
        return new Vec3((rgb >> 16 & 255) / 255.0, (rgb >> 8 & 255) / 255.0, (rgb & 255) / 255.0);
    }

    public static Vec3 m_82512_(Vec3i pos) {
        return new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    public static Vec3 atBottomCenterOf(Vec3i pos) {
        return new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
    }

    public Vec3 add(double dx, double dy, double dz) {
        return new Vec3(x + dx, y + dy, z + dz);
    }

    public Vec3 m_82520_(double dx, double dy, double dz) {
        return add(dx, dy, dz);
    }

    public Vec3 m_82549_(Vec3 other) {
        return add(other.x, other.y, other.z);
    }

    public Vec3 m_82546_(Vec3 other) {
        return add(-other.x, -other.y, -other.z);
    }

    public Vec3 m_82490_(double factor) {
        return new Vec3(x * factor, y * factor, z * factor);
    }

    public Vec3 m_82541_() {
        double length = m_82553_();
        return length < 1.0E-4 ? ZERO : new Vec3(x / length, y / length, z / length);
    }

    public double m_82526_(Vec3 other) {
        return x * other.x + y * other.y + z * other.z;
    }

    public double m_82556_() {
        return x * x + y * y + z * z;
    }

    public double m_82553_() {
        return Math.sqrt(m_82556_());
    }

    public double m_82557_(Vec3 other) {
        return other.m_82546_(this).m_82556_();
    }

    public double m_82554_(Vec3 other) {
        return Math.sqrt(m_82557_(other));
    }

    public double m_165925_() {
        return x * x + z * z;
    }

    public double m_165924_() {
        return Math.sqrt(m_165925_());
    }

    /** Turns the vector about the y axis by the given angle in radians. */
    public Vec3 m_82524_(float radians) {
        // Minecraft takes cos and sin from its float lookup table (Mth), so its rotated vectors
        // can differ slightly from these.
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        return new Vec3(x * cos + z * sin, y, z * cos - x * sin);
    }

    public Vec3 m_165921_(Vec3 to, double delta) {
        return new Vec3(x + (to.x - x) * delta, y + (to.y - y) * delta, z + (to.z - z) * delta);
    }

    public Vector3f m_252839_() {
        return new Vector3f((float) x, (float) y, (float) z);
    }

    @Override
    public boolean equals(Object o) {
        // Minecraft compares coordinates with Double.compare, so there 0.0 and -0.0 differ and NaN
        // equals NaN, unlike == here.
        return o instanceof Vec3 v && v.x == x && v.y == y && v.z == z;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(x) * 961 + Double.hashCode(y) * 31 + Double.hashCode(z);
    }

    @Override
    public String toString() {
        // Minecraft prints each coordinate in full, not rounded to two decimals.
        return String.format("(%.2f, %.2f, %.2f)", x, y, z);
    }
}
