/*
 * A quaternion with w as its scalar part and x, y, z as its vector part, used to rotate vectors
 * and to convert to and from rotations about X, Y and Z. The arithmetic methods return new
 * instances, while normalize and fromEuler overwrite this one in place. The no-argument
 * constructor gives all zeros rather than the identity, so such a quaternion rotates every vector
 * to zero.
 */
package jp.co.dranetec.dendamalibrary;

public class Quaternion {

    public double x;
    public double y;
    public double z;
    public double w;

    // コンストラクタ
    public Quaternion() {
        this.x = 0.0;
        this.y = 0.0;
        this.z = 0.0;
        this.w = 0.0;
    }

    public Quaternion(double x, double y, double z, double w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    // コピーコンストラクタ
    public Quaternion(Quaternion value) {
        this.x = value.x;
        this.y = value.y;
        this.z = value.z;
        this.w = value.w;
    }

    public void normalize() {
        double norm = Math.sqrt(x * x + y * y + z * z + w * w);
        // Zero length is left alone, which avoids dividing by zero; a length of exactly 1 needs no
        // work.
        if (norm != 0.0 && norm != 1.0) {
            x /= norm;
            y /= norm;
            z /= norm;
            w /= norm;
        }
    }

    // 和算
    public Quaternion add(Quaternion another) {
        return new Quaternion(
                this.x + another.x,
                this.y + another.y,
                this.z + another.z,
                this.w + another.w
        );
    }

    // 差算
    public Quaternion sub(Quaternion another) {
        return new Quaternion(
                this.x - another.x,
                this.y - another.y,
                this.z - another.z,
                this.w - another.w
        );
    }

    // 積算
    public Quaternion multiply(Quaternion another) {
        // Hamilton product this × another, so order matters: swapping the operands flips the sign
        // of the cross-product terms.
        return new Quaternion(
                this.w * another.x + this.x * another.w + this.y * another.z - this.z * another.y,
                this.w * another.y - this.x * another.z + this.y * another.w + this.z * another.x,
                this.w * another.z + this.x * another.y - this.y * another.x + this.z * another.w,
                this.w * another.w - this.x * another.x - this.y * another.y - this.z * another.z
        );
    }

    // 積算
    public Quaternion multiply(double scalar) {
        return new Quaternion(
            this.x * scalar,
            this.y * scalar,
            this.z * scalar,
            this.w * scalar
        );
    }


    // 共役四元数
    public Quaternion conjugate() {
        // For a unit quaternion the conjugate equals the inverse, so rotate is a pure rotation
        // only on a normalized quaternion.
        return new Quaternion(-x, -y, -z, w);
    }

    public Vector3 rotate(Vector3 vector) {
        // 回転対象
        Quaternion vec = new Quaternion(vector.x, vector.y, vector.z, 0.0);

        // 共役
        Quaternion conj = this.conjugate();

        // 回転
        Quaternion rotated = multiply(vec).multiply(conj);

        // Computes q·v·q*. For example, q = (0, 0, 0.7071, 0.7071), a 90° turn about Z, takes (1,
        // 0, 0) to (0, 1, 0); the scalar part of the product is dropped.
        return new Vector3(rotated.x, rotated.y, rotated.z);
    }

    public Vector3 toEuler() {
        double[] e = new double[3];

        // e[0] is the turn about X, e[1] about Y and e[2] about Z, all in radians, in the same
        // convention that fromEuler reads.
        e[0] = Math.atan2(2.0 * (w * x + y * z), 1.0 - 2.0 * (x * x + y * y));
        e[1] = Math.asin(2 * (w * y - x * z));
        e[2] = Math.atan2(2.0 * (x * y + w * z), 1.0 - 2.0 * (y * y + z * z));
        return new Vector3(e[0], e[1], e[2]);
    }


    /**
     * Inverse of toEuler: it takes radians and builds the quaternion from half-angle sines and
     * cosines. For example, (0, 0, 0) gives w = 1 and x = y = z = 0, which is already unit length,
     * so normalize leaves it as is.
     */
    public void fromEuler(Vector3 euler) {
        // 各オイラー角の半分
        double rX = euler.x / 2.0;
        double rY = euler.y / 2.0;
        double rZ = euler.z / 2.0;

        // クォータニオンを計算
        w = Math.cos(rX) * Math.cos(rY) * Math.cos(rZ) + Math.sin(rX) * Math.sin(rY) * Math.sin(rZ);
        x = Math.sin(rX) * Math.cos(rY) * Math.cos(rZ) - Math.cos(rX) * Math.sin(rY) * Math.sin(rZ);
        y = Math.cos(rX) * Math.sin(rY) * Math.cos(rZ) + Math.sin(rX) * Math.cos(rY) * Math.sin(rZ);
        z = Math.cos(rX) * Math.cos(rY) * Math.sin(rZ) - Math.sin(rX) * Math.sin(rY) * Math.cos(rZ);

        normalize();
    }

    /**
     * Index order is w, x, y, z, which differs from the field order; any other index gives 0.0.
     */
    public double data(int index) {
        switch (index) {
            case 0:
                return w;
            case 1:
                return x;
            case 2:
                return y;
            case 3:
                return z;
            default:
                return 0.0;
        }
    }
}
