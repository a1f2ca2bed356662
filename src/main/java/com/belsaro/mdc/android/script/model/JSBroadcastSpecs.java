/*
 * Collects the name, extras and flags of an Android intent to broadcast; getScript adds no script.
 */
package com.belsaro.mdc.android.script.model;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The extras map and flags list start empty and are filled by the add methods.
 */
public class JSBroadcastSpecs extends AJSModel {
    private String intentName;
    private HashMap<String, Object> intentExtras = new HashMap<String, Object>();
    private ArrayList<Integer> intentFlags = new ArrayList<Integer>();

    public String getIntentName() {
        return intentName;
    }
    /**
     * Returns the live map rather than a copy, so changes made by a caller show up here.
     */
    public HashMap<String, Object> getIntentExtras() {
        return intentExtras;
    }
    public ArrayList<Integer> getIntentFlags() {
        return intentFlags;
    }

    public void setIntentName(String intentName) {
        this.intentName = intentName;
    }
    /**
     * A repeated key replaces the earlier value, since HashMap keeps one value per key.
     */
    public void addIntentExtra(String key, Object value){
        intentExtras.put(key,value);
    }
    /**
     * Flags keep insertion order and duplicates, as ArrayList does.
     */
    public void addIntentFlag(int val){
        intentFlags.add(val);
    }

    @Override
    public String getScript(){
        return "";
    }
}
