package com.alex.app.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps JSONArray like SafeJSONObject wraps JSONObject: getters return a default instead of
 * throwing; errors are only printed.
 */
public class SafeJSONArray {
    private JSONArray mArray;

    public SafeJSONArray() {
        mArray = new JSONArray();
    }

    public SafeJSONArray(JSONArray jArray) {
        mArray = jArray;
    }

    /**
     * On malformed input the array is empty.
     */
    public SafeJSONArray(String root) {
        try {
            mArray = new JSONArray(root);
        } catch (JSONException exception) {
            exception.printStackTrace();
            mArray = new JSONArray();
        }
    }

    public JSONArray getJSONArrayObject() {
        return mArray;
    }

    public int length() {
        return mArray.length();
    }

    /**
     * Null when the index is out of range or the item is not an object.
     */
    public SafeJSONObject getJSONObject(int index) {
        JSONObject object = mArray.optJSONObject(index);
        return object == null ? null : new SafeJSONObject(object);
    }

    public String getString(int index) {
        return mArray.optString(index, "");
    }

    public void addJSONObject(SafeJSONObject object) {
        mArray.put(object.getObject());
    }

    public void put(Object value) {
        mArray.put(value);
    }

    /**
     * Removes the item at index from the given array and returns that array.
     */
    public SafeJSONArray removeSafeJsonObject(int index, SafeJSONArray array) {
        array.getJSONArrayObject().remove(index);
        return array;
    }

    @Override
    public String toString() {
        return mArray.toString();
    }
}
