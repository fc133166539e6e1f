package jp.co.dranetec.dendamalibrary;

/**
 * A three-component vector: sensor axes, rotated directions and Euler angles.
 */
public class Vector3 {
    public double x;
    public double y;
    public double z;

    /**
     * The zero vector; the fields stay public and can change after construction.
     */
    public Vector3() {
        this(0.0, 0.0, 0.0);
    }

    public Vector3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
