/*
 * Pairs a nested ShootDirection with a distance and converts the pair to and from JSON and a
 * packed byte form. The direction is handled by ShootDirection's own JSON routines and by
 * ByteStreamHelper's class-based byte routines. In the byte layout the distance follows the
 * direction, so serializedLength, toBytes and fromBytes must keep that order.
 */
package dji.sdk.wpmz.value.mission;

import dji.sdk.wpmz.jni.JNIProguardKeepTag;
import dji.sdk.wpmz.value.ByteResult;
import dji.sdk.wpmz.value.ByteStream;
import dji.sdk.wpmz.value.ByteStreamHelper;
import dji.sdk.wpmz.value.base.DJIValue;

import java.util.Objects;

import org.json.JSONObject;

/**
 * IndoorShootPoint
 *
 * 拍摄点描述
 */
public class IndoorShootPoint implements DJIValue, JNIProguardKeepTag, ByteStream {

    /**
     * 拍摄方向
     */
    ShootDirection shootNormal;

    /**
     * 拍摄距离
     */
    Double shootDistance = 0.0;

    /**
     * shootNormal starts as null; only shootDistance has a default, 0.0.
     */
    public IndoorShootPoint() {
    }

    /**
     * A null argument keeps the default, so a null direction leaves shootNormal null.
     */
    public IndoorShootPoint(ShootDirection shootNormal, Double shootDistance) {
        if (shootNormal != null) {
            this.shootNormal = shootNormal;
        }
        if (shootDistance != null) {
            this.shootDistance = shootDistance;
        }
    }

    /**
     * The distance is required; the direction, left out by toJson when null, reads back as null.
     * The nested object is turned back into a string for ShootDirection.fromJson, and any
     * exception, such as a missing distance, makes the method return null.
     */
    public static IndoorShootPoint fromJson(String json) {
        IndoorShootPoint ret = new IndoorShootPoint();
        try {
            JSONObject jo = new JSONObject(json);

            ret.shootNormal = jo.has("shootNormal") ? ShootDirection.fromJson(jo.getJSONObject("shootNormal").toString()) : null;
            ret.shootDistance = jo.getDouble("shootDistance");
        } catch (Exception ex) {
            ret = null;
        }
        return ret;
    }

    @Override
    public JSONObject toJson() {
        // Null fields are omitted, and the direction is nested as its own JSON object.
        JSONObject jo = null;
        try {
            jo = new JSONObject();
            if (shootNormal != null) {
                jo.put("shootNormal", shootNormal.toJson());
            }
            if (shootDistance != null) {
                jo.put("shootDistance", shootDistance);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jo;
    }

    @Override
    public int serializedLength() {
        // The direction's size, as ByteStreamHelper computes it for ShootDirection, plus the
        // double's size, matching what toBytes writes.
        int length = 0;
        length += ByteStreamHelper.getLength(shootNormal, ShootDirection.class);
        length += ByteStreamHelper.doubleGetLength(shootDistance);
        return length;
    }

    @Override
    public int toBytes(byte[] data, int offset) {
        // Writes the direction and then the distance, and returns the index just past the last
        // byte.
        int writeIdx = offset;
        writeIdx = ByteStreamHelper.toBytes(data, shootNormal, writeIdx, ShootDirection.class);
        writeIdx = ByteStreamHelper.doubleToBytes(data, shootDistance, writeIdx);
        return writeIdx;
    }

    @Override
    public byte[] toBytes() {
        byte[] data = new byte[serializedLength()];
        toBytes(data, 0);
        return data;
    }

    @Override
    public int fromBytes(byte[] data, int offset) {
        // Reads in toBytes order, overwriting both fields, and returns the index after the
        // distance.
        int readIdx = offset;
        ByteResult<ShootDirection> shootNormalByteResult = ByteStreamHelper.fromBytes(data, readIdx, ShootDirection.class);
        this.shootNormal = shootNormalByteResult.result;
        readIdx = shootNormalByteResult.endIndex;

        ByteResult<Double> shootDistanceByteResult = ByteStreamHelper.doubleFromBytes(data, readIdx);
        this.shootDistance = shootDistanceByteResult.result;
        readIdx = shootDistanceByteResult.endIndex;
        return readIdx;
    }

    public ShootDirection getShootNormal() {
        return shootNormal;
    }

    public void setShootNormal(ShootDirection shootNormal) {
        this.shootNormal = shootNormal;
    }

    public Double getShootDistance() {
        return shootDistance;
    }

    public void setShootDistance(Double shootDistance) {
        this.shootDistance = shootDistance;
    }

    @Override
    public String toString() {
        return this.toJson() != null ? this.toJson().toString() : "";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IndoorShootPoint)) return false;
        IndoorShootPoint that = (IndoorShootPoint) o;
        // Both fields are compared null-safely, and hashCode hashes the same pair.
        return Objects.equals(shootNormal, that.shootNormal) &&
                Objects.equals(shootDistance, that.shootDistance);
    }

    @Override
    public int hashCode() {
        return Objects.hash(shootNormal, shootDistance);
    }
}
