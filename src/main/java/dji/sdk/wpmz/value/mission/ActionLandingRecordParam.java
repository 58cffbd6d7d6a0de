/*
 * Holds five parameters (a payload position index, a flag for using the global lens setting, a
 * list of CameraLensType values, a file suffix and a duration) and converts them to and from JSON
 * and a packed byte form. In JSON, each lens type is carried as its integer value.
 * serializedLength, toBytes and fromBytes must all walk the fields in the same order: position
 * index, flag, lens count, each lens value, suffix, duration. equals and hashCode cover the same
 * five fields.
 */
package dji.sdk.wpmz.value.mission;

import dji.sdk.wpmz.jni.JNIProguardKeepTag;
import dji.sdk.wpmz.value.ByteResult;
import dji.sdk.wpmz.value.ByteStream;
import dji.sdk.wpmz.value.ByteStreamHelper;
import dji.sdk.wpmz.value.base.DJIValue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 着陆录像参数
 */
public class ActionLandingRecordParam implements DJIValue, JNIProguardKeepTag, ByteStream {

    /**
     * 载荷位置索引
     */
    Integer payloadPositionIndex = 0;

    /**
     * 是否采用全局载荷镜头类型
     */
    Boolean useGlobalPayloadLensIndex = false;

    /**
     * 镜头类型
     */
    List<CameraLensType> payloadLensIndex = new ArrayList<>();

    /**
     * 视频文件后缀信息
     */
    String fileSuffix = "";

    /**
     * 视频时长
     */
    Double recordDuration = 0.0;

    public ActionLandingRecordParam() {
    }

    /**
     * A null argument keeps that field's default instead of storing null, so (null, true, null,
     * "x", null) gives index 0, an empty list and duration 0.0. A non-null list is kept as the
     * same reference, so later changes the caller makes to it show up here.
     */
    public ActionLandingRecordParam(Integer payloadPositionIndex, Boolean useGlobalPayloadLensIndex, List<CameraLensType> payloadLensIndex, String fileSuffix, Double recordDuration) {
        if (payloadPositionIndex != null) {
            this.payloadPositionIndex = payloadPositionIndex;
        }
        if (useGlobalPayloadLensIndex != null) {
            this.useGlobalPayloadLensIndex = useGlobalPayloadLensIndex;
        }
        if (payloadLensIndex != null) {
            this.payloadLensIndex = payloadLensIndex;
        }
        if (fileSuffix != null) {
            this.fileSuffix = fileSuffix;
        }
        if (recordDuration != null) {
            this.recordDuration = recordDuration;
        }
    }

    /**
     * Every key is required, because org.json's getters throw on an absent or mistyped key. The
     * catch turns that, or malformed JSON, into a null return rather than a partly filled object.
     */
    public static ActionLandingRecordParam fromJson(String json) {
        ActionLandingRecordParam ret = new ActionLandingRecordParam();
        try {
            JSONObject jo = new JSONObject(json);
            ret.payloadPositionIndex = jo.getInt("payloadPositionIndex");
            ret.useGlobalPayloadLensIndex = jo.getBoolean("useGlobalPayloadLensIndex");
            JSONArray payloadLensIndex = jo.getJSONArray("payloadLensIndex");
            // Each entry is an integer lens value mapped back through CameraLensType.find, the
            // reverse of toJson writing value() for each entry.
            for (int i = 0; i < payloadLensIndex.length(); i++) {
                ret.payloadLensIndex.add(CameraLensType.find(payloadLensIndex.getInt(i)));
            }
            ret.fileSuffix = jo.getString("fileSuffix");
            ret.recordDuration = jo.getDouble("recordDuration");
        }catch (Exception ex){
            ret = null;
        }
        return ret;
    }

    @Override
    public JSONObject toJson() {
        // Null fields are left out rather than written as JSON null, while fromJson needs all five
        // keys, so such output does not parse back.
        JSONObject jo = null;
        try {
            jo = new JSONObject();
            if (payloadPositionIndex != null) {
                jo.put("payloadPositionIndex", payloadPositionIndex);
            }
            if (useGlobalPayloadLensIndex != null) {
                jo.put("useGlobalPayloadLensIndex", useGlobalPayloadLensIndex);
            }
            if (payloadLensIndex != null) {
                JSONArray jArray = new JSONArray();
                for (int i = 0; i < payloadLensIndex.size(); i++) {
                    jArray.put(payloadLensIndex.get(i).value());
                }
                jo.put("payloadLensIndex",jArray);
            }
            if (fileSuffix != null) {
                jo.put("fileSuffix", fileSuffix);
            }
            if (recordDuration != null) {
                jo.put("recordDuration", recordDuration);
            }
        } catch (Exception e) {
            // The object built up to the failure is still returned, not null.
            e.printStackTrace();
        }
        return jo;
    }

    @Override
    public int serializedLength() {
        int length = 0;
        length += ByteStreamHelper.integerGetLength(payloadPositionIndex);
        length += ByteStreamHelper.booleanGetLength(useGlobalPayloadLensIndex);
        // These 4 bytes are the list count that toBytes writes before the entries; with two lens
        // types the list part costs 4 plus twice the integer length.
        length += Integer.BYTES;
        for (int i= 0; i < payloadLensIndex.size(); i++) {
            length += ByteStreamHelper.integerGetLength(payloadLensIndex.get(i).value());
        }
        length += ByteStreamHelper.stringGetLength(fileSuffix);
        length += ByteStreamHelper.doubleGetLength(recordDuration);
        return length;
    }

    @Override
    public int toBytes(byte[] data, int offset) {
        // Writes from offset and returns the index just past the last byte, so calls can be
        // chained. data needs serializedLength() bytes free from offset.
        int writeIdx = offset;
        writeIdx = ByteStreamHelper.integerToBytes(data, payloadPositionIndex, writeIdx);
        writeIdx = ByteStreamHelper.booleanToBytes(data, useGlobalPayloadLensIndex, writeIdx);
        int size = payloadLensIndex.size();
        // list size is written as a 4-byte int
        ByteStreamHelper.intArrayTobyte(data, writeIdx, size);
        // intArrayTobyte returns no index, so the 4 count bytes are skipped by hand; without this,
        // the first lens value would overwrite the count.
        writeIdx += Integer.BYTES;
        for (int i= 0; i < size; i++) {
            writeIdx = ByteStreamHelper.integerToBytes(data, payloadLensIndex.get(i).value(), writeIdx);
        }
        writeIdx = ByteStreamHelper.stringToBytes(data, fileSuffix, writeIdx);
        writeIdx = ByteStreamHelper.doubleToBytes(data, recordDuration, writeIdx);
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
        // Overwrites this object's fields in place, reading in the order toBytes wrote them.
        // Returns the index after the duration so the next value can be read from there.
        int readIdx = offset;
        ByteResult<Integer> payloadPositionIndexByteResult = ByteStreamHelper.integerFromBytes(data, readIdx);
        this.payloadPositionIndex = payloadPositionIndexByteResult.result;
        readIdx = payloadPositionIndexByteResult.endIndex;

        ByteResult<Boolean> useGlobalPayloadLensIndexByteResult = ByteStreamHelper.booleanFromBytes(data, readIdx);
        this.useGlobalPayloadLensIndex = useGlobalPayloadLensIndexByteResult.result;
        readIdx = useGlobalPayloadLensIndexByteResult.endIndex;

        // A fresh list keeps decoded lens types from being appended to old entries, or to a list a
        // caller passed in.
        this.payloadLensIndex = new ArrayList<>();
        // list size is stored as a 4-byte little-endian int
        ByteBuffer buffer = ByteBuffer.wrap(data, readIdx, Integer.BYTES);
        // wrap sets the buffer's position to readIdx, so getInt reads the four
        // count bytes there. readIdx itself is not moved by the buffer, hence the manual advance.
        int length = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
        readIdx += Integer.BYTES;
        for (int i = 0; i < length; i++) {
            ByteResult<Integer> cameraLensTypeByteResult = ByteStreamHelper.integerFromBytes(data, readIdx);
            readIdx = cameraLensTypeByteResult.endIndex;
            CameraLensType cameraLensType = CameraLensType.find(cameraLensTypeByteResult.result);
            this.payloadLensIndex.add(cameraLensType);
        }

        ByteResult<String> fileSuffixByteResult = ByteStreamHelper.stringFromBytes(data, readIdx);
        this.fileSuffix = fileSuffixByteResult.result;
        readIdx = fileSuffixByteResult.endIndex;

        ByteResult<Double> recordDurationByteResult = ByteStreamHelper.doubleFromBytes(data, readIdx);
        this.recordDuration = recordDurationByteResult.result;
        readIdx = recordDurationByteResult.endIndex;

        return readIdx;
    }

    public Integer getPayloadPositionIndex() {
        return payloadPositionIndex;
    }

    public void setPayloadPositionIndex(Integer payloadPositionIndex) {
        this.payloadPositionIndex = payloadPositionIndex;
    }

    public Boolean getUseGlobalPayloadLensIndex() {
        return useGlobalPayloadLensIndex;
    }

    public void setUseGlobalPayloadLensIndex(Boolean useGlobalPayloadLensIndex) {
        this.useGlobalPayloadLensIndex = useGlobalPayloadLensIndex;
    }

    public List<CameraLensType> getPayloadLensIndex() {
        return payloadLensIndex;
    }

    public void setPayloadLensIndex(List<CameraLensType> payloadLensIndex) {
        this.payloadLensIndex = payloadLensIndex;
    }

    public String getFileSuffix() {
        return fileSuffix;
    }

    public void setFileSuffix(String fileSuffix) {
        this.fileSuffix = fileSuffix;
    }

    public Double getRecordDuration() {
        return recordDuration;
    }

    public void setRecordDuration(Double recordDuration) {
        this.recordDuration = recordDuration;
    }

    @Override
    public String toString() {
        // Gives an empty string when toJson yields null.
        return this.toJson() != null ? this.toJson().toString() : "";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ActionLandingRecordParam)) return false;
        ActionLandingRecordParam that = (ActionLandingRecordParam) o;
        // The lists are compared element by element in order, so the same lens types in a
        // different order make the objects unequal.
        return Objects.equals(payloadPositionIndex, that.payloadPositionIndex) &&
                Objects.equals(useGlobalPayloadLensIndex, that.useGlobalPayloadLensIndex) &&
                Objects.equals(payloadLensIndex, that.payloadLensIndex) &&
                Objects.equals(fileSuffix, that.fileSuffix) &&
                Objects.equals(recordDuration, that.recordDuration);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal objects share a hash.
        return Objects.hash(payloadPositionIndex, useGlobalPayloadLensIndex, payloadLensIndex, fileSuffix, recordDuration);
    }
}
