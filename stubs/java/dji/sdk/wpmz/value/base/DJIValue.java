/*
 * Stand-in for the drone SDK, written from the project's callers: a value with a JSON form.
 */
package dji.sdk.wpmz.value.base;

import org.json.JSONObject;

public interface DJIValue {
    JSONObject toJson();
}
