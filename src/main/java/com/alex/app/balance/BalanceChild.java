/*
 * Holds one row of the balance list: a name, an image resource id, a type string that
 * BalanceChildViewHolder.bind branches on, and either a single balance text or a loaded/unloaded
 * pair of values. Which of these are filled depends on the constructor used. The two constructors
 * that take no color code leave colorCode at 0, and bind draws such rows with the CEBEBEB color
 * resource instead of white.
 */
package com.alex.app.balance;

import android.util.Log;

import com.alex.app.models.SafeJSONObject;

public class BalanceChild {
    private String mName;
    String balances;
    String unLoadedValue;
    String loadedValues;
    String type;
    int colorCode;
    /**
     * Single-balance form, read by the childCode branch of bind; loadedValues and unLoadedValue
     * stay null and colorCode stays 0.
     */
    public BalanceChild(String mName, String balances, int mImages,String type) {
        this.mName = mName;
        this.mImages = mImages;
        this.balances = balances;
        this.type=type;
        Log.e("mImages","mImages  = "+mImages);
    }
    public BalanceChild(String mName, String balances, int mImages,String type,int colorCode) {
        this.mName = mName;
        this.mImages = mImages;
        this.balances = balances;
        this.type=type;
        Log.e("mImages","mImages  = "+mImages);
        this.colorCode=colorCode;
    }
    /**
     * Loaded/unloaded form, read by the childLoaded branch of bind; balances stays null.
     */
    public BalanceChild(String mName, String loadedValues,String unLoadedValue, int mImages,String type) {
        this.mName = mName;
        this.mImages = mImages;
        this.loadedValues = loadedValues;
        this.unLoadedValue = unLoadedValue;
        this.type=type;

    }
    public BalanceChild(String mName, String loadedValues,String unLoadedValue, int mImages,String type,int code) {
        this.mName = mName;
        this.mImages = mImages;
        this.loadedValues = loadedValues;
        this.unLoadedValue = unLoadedValue;
        this.type=type;
        this.colorCode=code;

    }
    /**
     * Declared after the constructors, but all four of them assign it.
     */
    private int mImages;
    public String getName() {
        return mName;
    }
    public String getBalances() {
        return balances;
    }
    public String getLoaded() {
        return loadedValues;
    }
    public int getColorCode(){return colorCode;}
    public String getUnLoaded() {
        return unLoadedValue;
    }
    public int getImage() {
        return mImages;
    }
    public String getType(){return type;}
    /**
     * Only the name is written; balances, type, image and color code are left out of the JSON.
     */
    public SafeJSONObject toJsonObject() {
        SafeJSONObject obj = new SafeJSONObject();
        obj.putString("Name", mName);
        return obj;
    }
}
