/*
 * Holds a takeoff start position together with an ordered list of integer template ids, and
 * converts it to and from JSON and a flat byte layout. The byte layout writes the position first
 * and the id list second, and fromBytes reads them back in that same order, each step starting at
 * the index where the previous one ended. serializedLength sizes the array that the no-argument
 * toBytes fills, so the two must agree. Equality and hashing cover both fields.
 */
package dji.sdk.wpmz.value.mission;

import dji.sdk.wpmz.jni.JNIProguardKeepTag;
import dji.sdk.wpmz.value.ByteResult;
import dji.sdk.wpmz.value.ByteStream;
import dji.sdk.wpmz.value.ByteStreamHelper;
import dji.sdk.wpmz.value.base.DJIValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class LargeAreaTakeOffPoint implements DJIValue, JNIProguardKeepTag, ByteStream {
    //
    // Internal members.
    //
    WaylineLocationCoordinate3D startPointPosition ;
    /**
     * Starts as an empty list, so a default or JSON-built instance can be appended to without a
     * null check; the setter and fromBytes can replace it, including with null.
     */
    List<Integer> templateIdList = new ArrayList<Integer>();

    //
    // interface of internal members.
    //
    public LargeAreaTakeOffPoint () {

    }

    /**
     * A null argument leaves the field at its default: the position stays null and the list stays
     * empty.
     */
    public LargeAreaTakeOffPoint (WaylineLocationCoordinate3D startPointPosition,
        List<Integer> templateIdList
    ) {
        if (startPointPosition != null) {
            this.startPointPosition = startPointPosition;
        }
        if (templateIdList != null) {
            this.templateIdList = templateIdList;
        }
    }

    /**
     * A missing startPointPosition, which toJson leaves out when null, reads back as null. Any
     * failure, such as malformed text, a missing templateIdList or a non-integer entry in it,
     * makes the whole result null rather than a partly filled instance.
     */
    public static LargeAreaTakeOffPoint fromJson(String jsonStr) {
        LargeAreaTakeOffPoint value = new LargeAreaTakeOffPoint();

        try {
            JSONObject jsonObject= new JSONObject(jsonStr);
            // The nested object is turned back into text because the position type's fromJson
            // takes a string.
            value.startPointPosition = jsonObject.has("startPointPosition") ? WaylineLocationCoordinate3D.fromJson(jsonObject.getJSONObject("startPointPosition").toString()) : null;
            JSONArray templateIdArray= jsonObject.getJSONArray("templateIdList");
            for (int i = 0; i < templateIdArray.length(); i++){
                // Ids are appended to the list created by the default constructor, keeping their
                // JSON order.
                value.templateIdList.add(templateIdArray.getInt(i));
            }
        } catch(Exception e) {
            value = null;
        }

        return value;
    }

    /**
     * Null fields are left out of the output instead of being written as JSON null; if an
     * exception occurs, the partly built object is still returned.
     */
    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            if (this.startPointPosition != null) {
                jsonObject.put("startPointPosition", startPointPosition.toJson());
            }
            if (this.templateIdList != null) {
                JSONArray templateIdArray= new JSONArray();
                for (int i = 0; i < this.templateIdList.size(); i++){
                    templateIdArray.put(this.templateIdList.get(i));
                }
                jsonObject.put("templateIdList", templateIdArray);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return jsonObject;

    }

    @Override
    public int serializedLength() {
        int length = 0;
        length += ByteStreamHelper.getLength(startPointPosition, WaylineLocationCoordinate3D.class);
        length += ByteStreamHelper.integerArrayGetLength(this.templateIdList);
        return length;

    }

    @Override
    public int toBytes(byte[] bytes, int startPos) {
        int endIndex = startPos;
        endIndex = ByteStreamHelper.toBytes(bytes, this.startPointPosition, endIndex, WaylineLocationCoordinate3D.class);
        endIndex = ByteStreamHelper.integerArrayToBytes(bytes, this.templateIdList, endIndex);
        return endIndex;

    }

    @Override
    public byte[] toBytes() {
        // The array is sized by serializedLength before writing from index 0, so that method must
        // count exactly the bytes the two writes below produce.
        byte[] bytes = new byte[serializedLength()];
        toBytes(bytes, 0);
        return bytes;

    }

    @Override
    public int fromBytes(byte[] bytes, int startPos) {
        ByteResult<WaylineLocationCoordinate3D> startPointPositionResult = ByteStreamHelper.fromBytes(bytes, startPos, WaylineLocationCoordinate3D.class);
        this.startPointPosition = startPointPositionResult.result;

        // Begins at startPointPositionResult.endIndex, so the list is read from the first byte after the position.
        ByteResult<List<Integer>> templateIdListResult = ByteStreamHelper.integerArrayFromBytes(bytes, startPointPositionResult.endIndex);
        this.templateIdList = templateIdListResult.result;

        // The returned index lets a caller continue reading the next value from where this one
        // ended.
        return templateIdListResult.endIndex;

    }

    public WaylineLocationCoordinate3D getStartPointPosition() {
        return startPointPosition;

    }

    public void setStartPointPosition(WaylineLocationCoordinate3D value) {
        this.startPointPosition = value;

    }

    public List<Integer> getTemplateIdList() {
        return templateIdList;

    }

    public void setTemplateIdList(List<Integer> value) {
        this.templateIdList = value;

    }

    @Override
    public String toString() {
        // Builds the JSON twice and yields an empty string only if toJson returned null.
        return this.toJson() != null ? this.toJson().toString() : "";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LargeAreaTakeOffPoint)) {
            return false;
        }
        LargeAreaTakeOffPoint obj = (LargeAreaTakeOffPoint)o;
        // List equality is order-sensitive, so ids [1, 2] and [2, 1] make unequal points.
        return Objects.equals(this.startPointPosition,obj.startPointPosition)
            && Objects.equals(this.templateIdList,obj.templateIdList);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.startPointPosition,this.templateIdList);
    }
}
