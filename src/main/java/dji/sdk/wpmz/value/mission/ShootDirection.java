/*
 * Holds three double components x, y and z, with JSON and byte-stream conversion. Each component
 * defaults to 0.0. JSON and bytes both carry the components in the order x, y, z, and fromBytes
 * feeds each read's end index into the next read.
 */
package dji.sdk.wpmz.value.mission;

import dji.sdk.wpmz.jni.JNIProguardKeepTag;
import dji.sdk.wpmz.value.ByteResult;
import dji.sdk.wpmz.value.ByteStream;
import dji.sdk.wpmz.value.ByteStreamHelper;
import dji.sdk.wpmz.value.base.DJIValue;

import java.util.Objects;

import org.json.JSONObject;

public class ShootDirection implements DJIValue, JNIProguardKeepTag, ByteStream {
    //
    // Internal members.
    //
    Double x = 0.0 ;
    Double y = 0.0 ;
    Double z = 0.0 ;

    //
    // interface of internal members.
    //
    public ShootDirection () {

    }

    /**
     * Null arguments are skipped, so new ShootDirection(1.5, null, null) gives x 1.5 and leaves y
     * and z at 0.0.
     */
    public ShootDirection (Double x,
        Double y,
        Double z
    ) {
        if (x != null) {
            this.x = x;
        }
        if (y != null) {
            this.y = y;
        }
        if (z != null) {
            this.z = z;
        }
    }

    /**
     * All three keys are required; if any is missing or not numeric, getDouble throws and null is
     * returned instead of an instance.
     */
    public static ShootDirection fromJson(String jsonStr) {
        ShootDirection value = new ShootDirection();

        try {
            JSONObject jsonObject= new JSONObject(jsonStr);
            value.x = jsonObject.getDouble("x");
            value.y = jsonObject.getDouble("y");
            value.z = jsonObject.getDouble("z");
        } catch(Exception e) {
            value = null;
        }

        return value;
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            // Writes a key only for a non-null component, so after setY(null) the output holds
            // just x and z.
            if (this.x != null) {
                jsonObject.put("x", this.x);
            }
            if (this.y != null) {
                jsonObject.put("y", this.y);
            }
            if (this.z != null) {
                jsonObject.put("z", this.z);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return jsonObject;

    }

    @Override
    public int serializedLength() {
        int length = 0;
        length += ByteStreamHelper.doubleGetLength(this.x);
        length += ByteStreamHelper.doubleGetLength(this.y);
        length += ByteStreamHelper.doubleGetLength(this.z);
        return length;

    }

    @Override
    public int toBytes(byte[] bytes, int startPos) {
        int endIndex = startPos;
        endIndex = ByteStreamHelper.doubleToBytes(bytes, this.x, endIndex);
        endIndex = ByteStreamHelper.doubleToBytes(bytes, this.y, endIndex);
        endIndex = ByteStreamHelper.doubleToBytes(bytes, this.z, endIndex);
        return endIndex;

    }

    @Override
    public byte[] toBytes() {
        // The array is sized by serializedLength before writing from index 0, so that method must
        // count exactly the bytes the three writes produce.
        byte[] bytes = new byte[serializedLength()];
        toBytes(bytes, 0);
        return bytes;

    }

    @Override
    public int fromBytes(byte[] bytes, int startPos) {
        ByteResult<Double> xResult = ByteStreamHelper.doubleFromBytes(bytes, startPos);
        this.x = xResult.result;

        // Reading resumes at the end index of x, so y and z must have been written directly after
        // it in the same order.
        ByteResult<Double> yResult = ByteStreamHelper.doubleFromBytes(bytes, xResult.endIndex);
        this.y = yResult.result;

        ByteResult<Double> zResult = ByteStreamHelper.doubleFromBytes(bytes, yResult.endIndex);
        this.z = zResult.result;

        // The returned index lets a caller continue reading the next value from where z ended.
        return zResult.endIndex;

    }

    public Double getX() {
        return x;

    }

    public void setX(Double value) {
        this.x = value;

    }

    public Double getY() {
        return y;

    }

    public void setY(Double value) {
        this.y = value;

    }

    public Double getZ() {
        return z;

    }

    public void setZ(Double value) {
        this.z = value;

    }

    @Override
    public String toString() {
        return this.toJson() != null ? this.toJson().toString() : "";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ShootDirection)) {
            return false;
        }
        ShootDirection obj = (ShootDirection)o;
        // Double.equals compares bit patterns, so NaN equals NaN while 0.0 and -0.0 are unequal;
        // hashCode is built from the same three values, so it stays consistent with this.
        return Objects.equals(this.x,obj.x)
            && Objects.equals(this.y,obj.y)
            && Objects.equals(this.z,obj.z);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.x,this.y,this.z);
    }
}
