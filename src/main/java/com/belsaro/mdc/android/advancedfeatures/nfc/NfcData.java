/*
 * Holds what was read from one NFC tag: its hex id, its technology class names in tag order, and
 * one record per parsed NDEF record. The getters hand out the live lists, so changes callers make
 * show up here.
 */
package com.belsaro.mdc.android.advancedfeatures.nfc;

import java.util.ArrayList;

public class NfcData {

    private String id = "";
    private ArrayList<String> techlist = new ArrayList<>();
    private ArrayList<NfcDataRecord> datalist = new ArrayList<>();

    public void setId(String id) {this.id = id; }
    public void addTechList(String data) { techlist.add(data);  }
    public void addData(NfcDataRecord data) { datalist.add(data); }
    public ArrayList<String> getTechlist(){ return techlist; }
    public String getId() { return id; }
    public ArrayList<NfcDataRecord> getDatalist(){ return datalist; }
}
