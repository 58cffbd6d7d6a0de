/*
 * Holds the nine values of a large-area split: boundary coordinates, split mode, auto and manual
 * split parameters, sub regions, merged region groups, a sub-region height difference, sub-region
 * template IDs and take-off points. It converts them to and from JSON and a packed byte form.
 * fromJson and toJson use one JSON key per field, named after the field. serializedLength, toBytes
 * and fromBytes must all walk the fields in one fixed order. The constructors and setters store
 * the objects they are given, and equals and hashCode compare all nine fields.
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

public class WaylineTemplateLargeAreaSplitInfo implements DJIValue, JNIProguardKeepTag, ByteStream {

    /**
     * Every list field starts as an empty list and splitMode starts as UNKNOWN, while
     * autoSplitParam and manualSplitParam start null. A default object therefore serializes
     * without an error, because serializedLength and toBytes call splitMode.value() with no null
     * check.
     */
    List<WaylineLocationCoordinate3D> coordinates = new ArrayList<>(); // Coordinate information
    LargeAreaSplitMode splitMode = LargeAreaSplitMode.UNKNOWN; // Split mode
    LargeAreaAutoSplitParam autoSplitParam; // Auto split parameters
    LargeAreaManualSplitParam manualSplitParam; // Manual split parameters
    List<LargeAreaSubRegion> splitRegionList = new ArrayList<>(); // List of split subregions
    List<LargeAreaMergedRegionGroup> mergedRegionGroups = new ArrayList<>(); // List of merged region groups
    Double subRegionHeightDiff = 0.0; // Height difference between subregions
    List<Integer> subRegionTemplateIdList = new ArrayList<>(); // Template IDs of the subregions
    List<LargeAreaTakeOffPoint> takeOffPointList = new ArrayList<>(); // Take off point information

    /**
     * A null argument leaves that field at its default rather than setting it to null. Non-null
     * lists are kept as the caller's own objects, not copies, so later changes by the caller show
     * up here.
     */
    public WaylineTemplateLargeAreaSplitInfo(List<WaylineLocationCoordinate3D> coordinates, LargeAreaSplitMode splitMode, LargeAreaAutoSplitParam autoSplitParam, LargeAreaManualSplitParam manualSplitParam, List<LargeAreaSubRegion> splitRegionList, List<LargeAreaMergedRegionGroup> mergedRegionGroups, Double subRegionHeightDiff, List<Integer> subRegionTemplateIdList, List<LargeAreaTakeOffPoint> takeOffPointList) {
        if (coordinates != null) {
            this.coordinates = coordinates;
        }
        if (splitMode != null) {
            this.splitMode = splitMode;
        }
        if (autoSplitParam != null) {
            this.autoSplitParam = autoSplitParam;
        }
        if (manualSplitParam != null) {
            this.manualSplitParam = manualSplitParam;
        }
        if (splitRegionList != null) {
            this.splitRegionList = splitRegionList;
        }
        if (mergedRegionGroups != null) {
            this.mergedRegionGroups = mergedRegionGroups;
        }
        if (subRegionHeightDiff != null) {
            this.subRegionHeightDiff = subRegionHeightDiff;
        }
        if (subRegionTemplateIdList != null) {
            this.subRegionTemplateIdList = subRegionTemplateIdList;
        }
        if (takeOffPointList != null) {
            this.takeOffPointList = takeOffPointList;
        }
    }

    public WaylineTemplateLargeAreaSplitInfo() {
    }

    /**
     * Starts from a default object and fills it key by key. Every key but the two split
     * parameters, which may be absent, is read with a throwing getter, so a missing key, a value
     * of the wrong type or an exception from any nested fromJson ends in a null return instead of
     * a partly filled object. Each nested object or array element is handed to its own type's
     * fromJson as a string.
     */
    public static WaylineTemplateLargeAreaSplitInfo fromJson(String json) {

        WaylineTemplateLargeAreaSplitInfo info = new WaylineTemplateLargeAreaSplitInfo();

        try {
            JSONObject jsonObject = new JSONObject(json);

            // Entries are appended to the default empty list, so the result has exactly as many
            // coordinates as the JSON array, possibly none.
            JSONArray coordinatesArray = jsonObject.getJSONArray("coordinates");
            for (int i = 0; i < coordinatesArray.length(); ++i) {
                info.coordinates.add(WaylineLocationCoordinate3D.fromJson(coordinatesArray.getString(i)));
            }

            // The JSON stores the mode as its integer code, and find turns that code back into an
            // enum constant.
            info.splitMode = LargeAreaSplitMode.find(jsonObject.getInt("splitMode"));
            // The split parameters may be null, and toJson then leaves their keys out.
            info.autoSplitParam = jsonObject.has("autoSplitParam") ? LargeAreaAutoSplitParam.fromJson(jsonObject.getJSONObject("autoSplitParam").toString()) : null;
            info.manualSplitParam = jsonObject.has("manualSplitParam") ? LargeAreaManualSplitParam.fromJson(jsonObject.getJSONObject("manualSplitParam").toString()) : null;

            JSONArray splitRegionListArray = jsonObject.getJSONArray("splitRegionList");
            for (int i = 0; i < splitRegionListArray.length(); ++i) {
                info.splitRegionList.add(LargeAreaSubRegion.fromJson(splitRegionListArray.getString(i)));
            }

            JSONArray mergedRegionGroupsArray = jsonObject.getJSONArray("mergedRegionGroups");
            for (int i = 0; i < mergedRegionGroupsArray.length(); ++i) {
                info.mergedRegionGroups.add(LargeAreaMergedRegionGroup.fromJson(mergedRegionGroupsArray.getString(i)));
            }

            // getDouble returns a primitive that is boxed into the Double field.
            info.subRegionHeightDiff = jsonObject.getDouble("subRegionHeightDiff");
            JSONArray subRegionTemplateIdListArray = jsonObject.getJSONArray("subRegionTemplateIdList");
            for (int i = 0; i < subRegionTemplateIdListArray.length(); ++i) {
                // getInt throws on an entry it cannot read as an integer, which also ends in a
                // null result.
                info.subRegionTemplateIdList.add(subRegionTemplateIdListArray.getInt(i));
            }

            JSONArray takeOffPointListArray = jsonObject.getJSONArray("takeOffPointList");
            for (int i = 0; i < takeOffPointListArray.length(); ++i) {
                info.takeOffPointList.add(LargeAreaTakeOffPoint.fromJson(takeOffPointListArray.getString(i)));
            }
        } catch (Exception e) {
            // Discards the partly filled object, so callers get either a fully read result or
            // null.
            info = null;
        }

        return info;
    }

    @Override
    public JSONObject toJson() {
        // Each field is written only when it is not null, so a field set to null through a setter
        // is left out of the output, and fromJson would then reject that JSON unless the field is
        // one of the split parameters, which it reads back as null. If a nested toJson
        // throws, the stack trace is printed and the object built so far is returned.
        JSONObject object = null;
        try {
            object = new JSONObject();

            if (coordinates != null) {
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < coordinates.size(); ++i) {
                    jsonArray.put(coordinates.get(i).toJson());
                }
                // An empty list still writes an empty array, so the key is present for fromJson to
                // read.
                object.put("coordinates", jsonArray);
            }

            if (splitMode != null) {
                // Writes the enum's integer code, which is the form fromJson reads back with
                // getInt.
                object.put("splitMode", splitMode.value());
            }

            if (autoSplitParam != null) {
                object.put("autoSplitParam", autoSplitParam.toJson());
            }

            if (manualSplitParam != null) {
                object.put("manualSplitParam", manualSplitParam.toJson());
            }

            if (splitRegionList != null) {
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < splitRegionList.size(); ++i) {
                    jsonArray.put(splitRegionList.get(i).toJson());
                }
                object.put("splitRegionList", jsonArray);
            }

            if (mergedRegionGroups != null) {
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < mergedRegionGroups.size(); ++i) {
                    jsonArray.put(mergedRegionGroups.get(i).toJson());
                }
                object.put("mergedRegionGroups", jsonArray);
            }

            if (subRegionHeightDiff != null) {
                object.put("subRegionHeightDiff", subRegionHeightDiff);
            }

            if (subRegionTemplateIdList != null) {
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < subRegionTemplateIdList.size(); ++i) {
                    jsonArray.put(subRegionTemplateIdList.get(i));
                }
                object.put("subRegionTemplateIdList", jsonArray);
            }

            if (takeOffPointList != null) {
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < takeOffPointList.size(); ++i) {
                    jsonArray.put(takeOffPointList.get(i).toJson());
                }
                object.put("takeOffPointList", jsonArray);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return object;
    }

    @Override
    public int serializedLength() {
        // Adds up the byte size of each field in the same order that toBytes writes them.
        // toBytes() sizes its buffer from this sum, so a field added to one of these methods must
        // be added at the same position in serializedLength, toBytes and fromBytes.
        return ByteStreamHelper.arrayGetLength(coordinates) +
                ByteStreamHelper.integerGetLength(splitMode.value()) +
                ByteStreamHelper.getLength(autoSplitParam, LargeAreaAutoSplitParam.class) +
                ByteStreamHelper.getLength(manualSplitParam, LargeAreaManualSplitParam.class) +
                ByteStreamHelper.arrayGetLength(splitRegionList) +
                ByteStreamHelper.arrayGetLength(mergedRegionGroups) +
                ByteStreamHelper.doubleGetLength(subRegionHeightDiff) +
                ByteStreamHelper.integerArrayGetLength(subRegionTemplateIdList) +
                ByteStreamHelper.arrayGetLength(takeOffPointList);
    }

    @Override
    public int toBytes(byte[] bytes, int startIndex) {
        // Each helper writes one field at startIndex and returns the index just past it, which
        // becomes the start of the next field. The caller's array must have at least
        // serializedLength() bytes free from the given startIndex.
        startIndex = ByteStreamHelper.arrayToBytes(bytes, coordinates, startIndex);
        // splitMode is dereferenced here, so it must be non-null before serializing, as it is
        // unless a setter or fromBytes replaced it.
        startIndex = ByteStreamHelper.integerToBytes(bytes, splitMode.value(), startIndex);
        startIndex = ByteStreamHelper.toBytes(bytes, autoSplitParam, startIndex, LargeAreaAutoSplitParam.class);
        startIndex = ByteStreamHelper.toBytes(bytes, manualSplitParam, startIndex, LargeAreaManualSplitParam.class);
        startIndex = ByteStreamHelper.arrayToBytes(bytes, splitRegionList, startIndex);
        startIndex = ByteStreamHelper.arrayToBytes(bytes, mergedRegionGroups, startIndex);
        startIndex = ByteStreamHelper.doubleToBytes(bytes, subRegionHeightDiff, startIndex);
        startIndex = ByteStreamHelper.integerArrayToBytes(bytes, subRegionTemplateIdList, startIndex);
        // The last helper's return value is the end of the whole record, letting a caller pack
        // further values after it in the same array.
        return ByteStreamHelper.arrayToBytes(bytes, takeOffPointList, startIndex);
    }

    @Override
    public byte[] toBytes() {
        // Allocates exactly serializedLength() bytes and writes from index 0. The end index
        // returned by toBytes is not needed because it equals the array length.
        byte[] bytes = new byte[serializedLength()];
        toBytes(bytes, 0);
        return bytes;
    }

    @Override
    public int fromBytes(byte[] bytes, int startIndex) {
        // Reads the fields back in the same order toBytes wrote them, each read starting at the
        // previous result's endIndex. It replaces every field with what was read, including the
        // list fields, which become new lists from the helper. It returns the index after the last
        // field, so a caller can keep reading from the same array.
        ByteResult<List<WaylineLocationCoordinate3D>> coordinatesResult = ByteStreamHelper.arrayFromBytes(bytes, startIndex, WaylineLocationCoordinate3D.class);
        coordinates = coordinatesResult.result;

        ByteResult<Integer> splitModeResult = ByteStreamHelper.integerFromBytes(bytes, coordinatesResult.endIndex);
        // The raw integer read here goes through find, just as fromJson maps the JSON code.
        splitMode = LargeAreaSplitMode.find(splitModeResult.result);

        ByteResult<LargeAreaAutoSplitParam> autoSplitParamResult = ByteStreamHelper.fromBytes(bytes, splitModeResult.endIndex, LargeAreaAutoSplitParam.class);
        autoSplitParam = autoSplitParamResult.result;

        ByteResult<LargeAreaManualSplitParam> manualSplitParamResult = ByteStreamHelper.fromBytes(bytes, autoSplitParamResult.endIndex, LargeAreaManualSplitParam.class);
        manualSplitParam = manualSplitParamResult.result;

        ByteResult<List<LargeAreaSubRegion>> splitRegionListResult = ByteStreamHelper.arrayFromBytes(bytes, manualSplitParamResult.endIndex, LargeAreaSubRegion.class);
        splitRegionList = splitRegionListResult.result;

        ByteResult<List<LargeAreaMergedRegionGroup>> mergedRegionGroupsResult = ByteStreamHelper.arrayFromBytes(bytes, splitRegionListResult.endIndex, LargeAreaMergedRegionGroup.class);
        mergedRegionGroups = mergedRegionGroupsResult.result;

        ByteResult<Double> subRegionHeightDiffResult = ByteStreamHelper.doubleFromBytes(bytes, mergedRegionGroupsResult.endIndex);
        subRegionHeightDiff = subRegionHeightDiffResult.result;

        ByteResult<List<Integer>> subRegionTemplateIdListResult = ByteStreamHelper.integerArrayFromBytes(bytes, subRegionHeightDiffResult.endIndex);
        subRegionTemplateIdList = subRegionTemplateIdListResult.result;

        ByteResult<List<LargeAreaTakeOffPoint>> takeOffPointListResult = ByteStreamHelper.arrayFromBytes(bytes, subRegionTemplateIdListResult.endIndex, LargeAreaTakeOffPoint.class);
        takeOffPointList = takeOffPointListResult.result;

        return takeOffPointListResult.endIndex;
    }

    /**
     * Gets coordinate information
     *
     * @return Coordinate information
     */
    public List<WaylineLocationCoordinate3D> getCoordinates() {
        // Returns the stored list itself, so changing it changes this object, and the same holds
        // for the other list getters.
        return coordinates;
    }

    /**
     * Sets coordinate information
     *
     * @param coordinates Coordinate information
     */
    public void setCoordinates(List<WaylineLocationCoordinate3D> coordinates) {
        this.coordinates = coordinates;
    }

    /**
     * Gets the split mode
     *
     * @return Split mode
     */
    public LargeAreaSplitMode getSplitMode() {
        return splitMode;
    }

    /**
     * Sets the split mode
     *
     * @param splitMode Split mode
     */
    public void setSplitMode(LargeAreaSplitMode splitMode) {
        this.splitMode = splitMode;
    }

    /**
     * Gets the auto split parameters
     *
     * @return Auto split parameters
     */
    public LargeAreaAutoSplitParam getAutoSplitParam() {
        return autoSplitParam;
    }

    /**
     * Sets the auto split parameters
     *
     * @param autoSplitParam Auto split parameters
     */
    public void setAutoSplitParam(LargeAreaAutoSplitParam autoSplitParam) {
        this.autoSplitParam = autoSplitParam;
    }

    /**
     * Gets the manual split parameters
     *
     * @return Manual split parameters
     */
    public LargeAreaManualSplitParam getManualSplitParam() {
        return manualSplitParam;
    }

    /**
     * Sets manual split parameters
     *
     * @param manualSplitParam Manual split parameters
     */
    public void setManualSplitParam(LargeAreaManualSplitParam manualSplitParam) {
        this.manualSplitParam = manualSplitParam;
    }

    /**
     * Gets the list of split sub regions
     *
     * @return List of split sub regions
     */
    public List<LargeAreaSubRegion> getSplitRegionList() {
        return splitRegionList;
    }

    /**
     * Sets the list of split sub regions
     *
     * @param splitRegionList List of split sub regions
     */
    public void setSplitRegionList(List<LargeAreaSubRegion> splitRegionList) {
        this.splitRegionList = splitRegionList;
    }

    /**
     * Gets the list of merged area groups
     *
     * @return List of merged area groups
     */
    public List<LargeAreaMergedRegionGroup> getMergedRegionGroups() {
        return mergedRegionGroups;
    }

    /**
     * Sets the list of merged area groups
     *
     * @param mergedRegionGroups List of merged area groups
     */
    public void setMergedRegionGroups(List<LargeAreaMergedRegionGroup> mergedRegionGroups) {
        this.mergedRegionGroups = mergedRegionGroups;
    }

    /**
     * Gets the height difference between sub regions
     *
     * @return Height difference between sub regions
     */
    public Double getSubRegionHeightDiff() {
        return subRegionHeightDiff;
    }

    /**
     * Sets the height difference between sub regions
     *
     * @param subRegionHeightDiff Height difference between sub regions
     */
    public void setSubRegionHeightDiff(Double subRegionHeightDiff) {
        this.subRegionHeightDiff = subRegionHeightDiff;
    }

    /**
     * Gets the template IDs of the sub regions
     *
     * @return Template IDs of the sub regions
     */
    public List<Integer> getSubRegionTemplateIdList() {
        return subRegionTemplateIdList;
    }

    /**
     * Sets the template IDs of the sub regions
     *
     * @param subRegionTemplateIdList Template IDs of the sub regions
     */
    public void setSubRegionTemplateIdList(List<Integer> subRegionTemplateIdList) {
        this.subRegionTemplateIdList = subRegionTemplateIdList;
    }

    /**
     * Gets take off point information
     *
     * @return Take off point information
     */
    public List<LargeAreaTakeOffPoint> getTakeOffPointList() {
        return takeOffPointList;
    }

    /**
     * Sets take off point information
     *
     * @param takeOffPointList Take off point information
     */
    public void setTakeOffPointList(List<LargeAreaTakeOffPoint> takeOffPointList) {
        this.takeOffPointList = takeOffPointList;
    }

    @Override
    public String toString() {
        // Builds the JSON twice, once for the null check and once for the text, and falls back to
        // an empty string when toJson returns null.
        return toJson() != null ? toJson().toString() : "";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WaylineTemplateLargeAreaSplitInfo)) return false;
        WaylineTemplateLargeAreaSplitInfo that = (WaylineTemplateLargeAreaSplitInfo) o;
        // Compares all nine fields with Objects.equals, so list fields match only with equal
        // elements in the same order. hashCode hashes the same nine fields, which keeps the two
        // methods consistent.
        return Objects.equals(coordinates, that.coordinates) && Objects.equals(splitMode, that.splitMode) && Objects.equals(autoSplitParam, that.autoSplitParam) && Objects.equals(manualSplitParam, that.manualSplitParam) && Objects.equals(splitRegionList, that.splitRegionList) && Objects.equals(mergedRegionGroups, that.mergedRegionGroups) && Objects.equals(subRegionHeightDiff, that.subRegionHeightDiff) && Objects.equals(subRegionTemplateIdList, that.subRegionTemplateIdList) && Objects.equals(takeOffPointList, that.takeOffPointList);
    }

    @Override
    public int hashCode() {
        return Objects.hash(coordinates, splitMode, autoSplitParam, manualSplitParam, splitRegionList, mergedRegionGroups, subRegionHeightDiff, subRegionTemplateIdList, takeOffPointList);
    }

}
