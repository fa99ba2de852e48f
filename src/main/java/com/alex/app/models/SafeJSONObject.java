/*
 * Wraps an org.json JSONObject so that reads and writes never throw a JSONException to the caller.
 * Getters return a default instead: "" for strings, 0 for numbers, false for booleans, and null
 * for nested objects, arrays, bytes and raw values. Setters log a failure and leave the key unset.
 * Nested objects come back as new wrappers, so a chain of getJSONObject calls needs a null check
 * at each step.
 */
package com.alex.app.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SafeJSONObject {

    private JSONObject mObject;

    public SafeJSONObject() {
        mObject = new JSONObject();
    }

    /**
     * Keeps the same JSONObject reference, so later puts through this wrapper also change the
     * object passed in.
     */
    public SafeJSONObject(JSONObject jObject) {
        mObject = jObject;
    }

    public JSONObject getObject() {
        return mObject;
    }

    /**
     * On malformed input the object is empty.
     */
    public SafeJSONObject(String root) {
        try {
            mObject = new JSONObject(root);
        } catch (JSONException exception) {
            exception.printStackTrace();
            mObject = new JSONObject();
        }
    }

    /**
     * Returns null when the key is missing or its value is not an object, so callers must check
     * the result before using it.
     */
    public SafeJSONObject getJSONObject(String key) {
        try {
            return new SafeJSONObject(mObject.getJSONObject(key));
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        return null;
    }

    public SafeJSONArray getJSONArray(String key) {
        try {
            return new SafeJSONArray(mObject.getJSONArray(key));
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        return null;
    }

    public void putString(String key, String value) {
        try {
            mObject.put(key, value);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * A String is returned as it is; a Double or an Integer is converted (2.5 gives "2.5", 5 gives
     * "5"). A Long, a Boolean or JSON null gives "". A missing key skips the first test, then
     * get() throws and the catch returns "".
     */
    public String getString(String key) {
        try {
            if (mObject != null && mObject.has(key) && !mObject.isNull(key) && (mObject.get(key) instanceof String)) {
                return mObject.getString(key);
            }
            if ((mObject.get(key) instanceof Double)) {
                return String.valueOf(mObject.getDouble(key));
            }
            if ((mObject.get(key) instanceof Integer)) {
                return String.valueOf(mObject.getInt(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * optInt also converts numeric strings, e.g. "12" gives 12; a missing or non-numeric value
     * gives 0.
     */
    public int getInt(String key) {
        return mObject.optInt(key, 0);
    }

    public void putInt(String key, int value) {
        try {
            mObject.put(key, value);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * JSONObject rejects NaN and infinite doubles with a JSONException, so for those the key is
     * not set.
     */
    public void putDouble(String key, double value) {
        try {
            mObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only JSONException is caught, so a null value throws a NullPointerException to the caller.
     */
    public void putSafeJSONObject(String key, SafeJSONObject value) {
        try {
            mObject.put(key, value.getObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void putLong(String key, long value) {
        try {
            mObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Catches any Throwable, so a missing key or an unconvertible value gives 0.
     */
    public long getLong(String key) {
        try {
            return mObject.getLong(key);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return 0;
    }

    /**
     * A number is returned as a double, e.g. 7 gives 7.0; a numeric string is parsed, e.g. "3.5"
     * gives 3.5. An unparsable string gives 0.
     */
    public double getDouble(String key) {
        // A key that is absent fails the first test, then get() throws and the outer catch returns
        // 0.
        try {
            if (mObject != null && mObject.has(key) && !mObject.isNull(key) && (mObject.get(key) instanceof Number)) {
                return mObject.getDouble(key);
            }
            if ((mObject.get(key) instanceof String)) {
                try {
                    return Double.valueOf(mObject.getString(key));
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return 0;
    }

    public void putBoolean(String key, boolean value) {
        try {
            mObject.put(key, value);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Only a real Boolean counts; the string "true" or the number 1 gives false.
     */
    public boolean getBoolean(String key) {
        try {
            if (mObject != null && mObject.has(key) && !mObject.isNull(key) && (mObject.get(key) instanceof Boolean)) {
                return mObject.getBoolean(key);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    public void putByte(String key, Object value) {
        try {
            mObject.put(key, value);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Succeeds only when a byte[] object was put into this instance; any other stored type fails
     * the cast and gives null.
     */
    public byte[] getByte(String key) {
        try {
            return (byte[]) mObject.get(key);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    public void putSafeJSONArray(String key) {
        try {
            mObject.put(key, new JSONArray());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void putSafeJSONArray(String key, JSONArray value) {
        try {
            mObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void put(String key, Object value) {
        try {
            mObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the wrapped object with one parsed from root before checking the key. If parsing
     * fails, the assignment never happens, so the old object stays and the method returns false.
     */
    public boolean has(String key, String root) {
        try {
            mObject = new JSONObject(root);
            if (mObject.has(key)) {
                return true;
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        return false;
    }

    public boolean has(String key) {
        return (mObject.has(key));
    }

    public Object get(String key) {
        try {
            return mObject.get(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String toString() {
        return mObject.toString();
    }
}
