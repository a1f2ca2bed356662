/*
 * Base for the row types of web-service results. A subclass builds its own element in toXMLElement
 * and can call fillXML to add the shared RowID and RowGC children. It calls load to read both back
 * from a response node. writeToParcel and readFromParcel handle the two fields in the same order,
 * so a subclass must chain them in matching positions.
 */
package com.dalnedor.android.namirialfea.license.wsclient.license;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalnedor.android.connection.WSHelper;

import org.w3c.dom.Element;

/**
 * A row of a licence web-service result: its ID and its GC (change stamp), read from and written to XML and parcels.
 */
public abstract class BaseRowData implements Parcelable {
    private Integer rowID;
    private String rowGC;

    public Integer getRowID() {
        return rowID;
    }

    public void setRowID(Integer rowID) {
        this.rowID = rowID;
    }

    public String getRowGC() {
        return rowGC;
    }

    public void setRowGC(String rowGC) {
        this.rowGC = rowGC;
    }

    protected void load(Element node) throws Exception {
        final String id = WSHelper.getString(node, "RowID", false);
        // A missing RowID stays null; surrounding whitespace is trimmed, and a non-numeric value
        // throws NumberFormatException out of load.
        setRowID(id == null ? null : Integer.valueOf(id.trim()));
        setRowGC(WSHelper.getString(node, "RowGC", false));
    }

    public abstract Element toXMLElement(WSHelper helper, Element xmlParent);

    public void fillXML(WSHelper helper, Element xmlParent) {
        helper.addChild(xmlParent, "RowID", String.valueOf(rowID), false);
        helper.addChild(xmlParent, "RowGC", String.valueOf(rowGC), false);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // writeValue records each value's type with it, so a null ID or GC survives the round
        // trip.
        out.writeValue(rowID);
        out.writeValue(rowGC);
    }

    public void readFromParcel(Parcel in) {
        // The read order must match writeToParcel: ID first, then GC.
        rowID = (Integer) in.readValue(null);
        rowGC = (String) in.readValue(null);
    }
}
