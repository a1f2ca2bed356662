/*
 * Holds one user-certificate row of five string fields on top of BaseRowData. It fills them from
 * an XML DOM element through WSHelper, writes them back as child elements, and copies them through
 * an Android Parcel. In each of these, the base class's version runs first and these fields follow
 * in a fixed order: key, brandPrefix, productPrefix, info, certificate. Element names come from
 * decodeString, which reads the static decodeTable and decodeKey. Almost every method also
 * advances the two static counters that all instances share.
 */
package com.dalnedor.android.namirialfea.license.wsclient.license;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalnedor.android.connection.WSHelper;

import org.w3c.dom.Element;

/**
 * Each override calls the BaseRowData version before touching its own fields, so in XML and in a
 * Parcel the base data always precedes these five values.
 */
public class mrjLicSeUserCertificatesRowData extends BaseRowData {
    /**
     * Set by load, readFromParcel or the setters; read by fillXML and writeToParcel in the order
     * the fields are declared.
     */
    private String key;
    private String brandPrefix;
    private String productPrefix;
    private String info;
    private String certificate;

    @Override
    public String getRowGC() {
        // Accessors advance the shared counters by a fixed addend taken modulo 128, so from
        // non-negative starts both stay in 0..127; for example counterA 40 plus 89 is 129, stored
        // in counterB as 1.
        int next = counterA + 89;
        counterB = next % 128;
        String rowGC;
        if ((next % 2 == 0 ? 1 : 0) != 0) {
            rowGC = super.getRowGC();
            try {
                int trap = 10 / 0;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            // The value returned is the one held by BaseRowData; this class keeps no copy of the
            // row GC.
            rowGC = super.getRowGC();
        }
        return rowGC;
    }

    @Override
    public Integer getRowID() {
        int next = counterA + 97;
        counterB = next % 128;
        Integer rowID;
        if ((next % 2 == 0 ? 99 : 76) != 76) {
            rowID = super.getRowID();
            try {
                ((mrjLicSeUserCertificatesRowData) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        } else {
            rowID = super.getRowID();
        }
        // The second step writes counterA from the counterB value set just above, so the two
        // counters feed each other across calls.
        int after = counterB + 125;
        counterA = after % 128;
        if ((after % 2 != 0 ? 77 : 83) != 77) {
            return rowID;
        }
        try {
            int length = ((Object[]) null).length;
            return rowID;
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public void setRowGC(String rowGC) {
        int next = counterA + 65;
        counterB = next % 128;
        int trap = next % 2 == 0 ? 1 : 0;
        // Storage is left to BaseRowData, which also gives getRowGC its result.
        super.setRowGC(rowGC);
        if (trap != 0) {
            try {
                ((mrjLicSeUserCertificatesRowData) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
        int after = counterA + 91;
        counterB = after % 128;
        int parity = after % 2;
    }

    @Override
    public void setRowID(Integer rowID) {
        int next = counterB + 93;
        counterA = next % 128;
        int trap = next % 2 != 0 ? 51 : 22;
        // The row ID is stored by BaseRowData; getRowID reads it back from there.
        super.setRowID(rowID);
        if (trap != 22) {
            try {
                ((mrjLicSeUserCertificatesRowData) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    public String getKey() {
        int next = counterB + 53;
        counterA = next % 128;
        String value;
        if ((next % 2 != 0 ? 0 : 1) != 0) {
            value = this.key;
        } else {
            value = this.key;
            try {
                ((mrjLicSeUserCertificatesRowData) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
        return value;
    }

    public void setKey(String key) {
        int next = counterA + 89;
        // The chained assignment stores the reduced value in counterB and keeps it in current, so
        // the second step builds on it: counterA 10 gives next 99, then after 138, so counterA is
        // back to 10.
        int current = counterB = next % 128;
        int parity = next % 2;
        this.key = key;
        int after = current + 39;
        counterA = after % 128;
        int afterParity = after % 2;
    }

    public String getBrandPrefix() {
        int next = counterA + 67;
        int current = next % 128;
        counterB = current;
        String value;
        if ((next % 2 == 0 ? 0 : 1) != 0) {
            value = this.brandPrefix;
        } else {
            value = this.brandPrefix;
            try {
                int trap = 18 / 0;
            } catch (Throwable e) {
                throw e;
            }
        }
        // current still holds the value just stored in counterB, so counterA becomes (counterB +
        // 83) modulo 128.
        current += 83;
        counterA = current % 128;
        int parity = current % 2;
        return value;
    }

    public void setBrandPrefix(String brandPrefix) {
        int base = counterA;
        int next = base + 9;
        counterB = next % 128;
        int parity = next % 2;
        this.brandPrefix = brandPrefix;
        // This step starts again from the counterA read on entry, not from the new counterB, so
        // counterB is overwritten; with base 5, counterB is first 14 and then 126.
        int after = base + 121;
        counterB = after % 128;
        if ((after % 2 == 0 ? 76 : 98) != 98) {
            try {
                ((mrjLicSeUserCertificatesRowData) null).superHashCode();
                return;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    public String getProductPrefix() {
        int next = counterA + 21;
        int current = counterB = next % 128;
        int parity = next % 2;
        String value = this.productPrefix;
        // The value is read before the counters move, so the counter arithmetic cannot change what
        // is returned.
        int after = current + 73;
        counterA = after % 128;
        if ((after % 2 != 0 ? 7 : 68) != 7) {
            return value;
        }
        try {
            int length = ((Object[]) null).length;
            return value;
        } catch (Throwable e) {
            throw e;
        }
    }

    public void setProductPrefix(String productPrefix) {
        int next = counterB + 101;
        counterA = next % 128;
        int trap = next % 2 != 0 ? 1 : 0;
        this.productPrefix = productPrefix;
        if (trap != 0) {
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    public String getInfo() {
        int next = counterB + 61;
        counterA = next % 128;
        String value;
        if ((next % 2 != 0 ? 0 : 1) != 1) {
            value = this.info;
            try {
                int trap = 18 / 0;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            value = this.info;
        }
        return value;
    }

    public void setInfo(String info) {
        int next = counterA + 37;
        int current = counterB = next % 128;
        int parity = next % 2;
        this.info = info;
        // As in setKey, the second step adds to the counterB value stored a few lines up rather
        // than re-reading counterA.
        int after = current + 5;
        counterA = after % 128;
        if ((after % 2 != 0 ? 42 : 18) != 42) {
            return;
        }
        try {
            ((mrjLicSeUserCertificatesRowData) null).superHashCode();
            return;
        } catch (Throwable e) {
            throw e;
        }
    }

    public String getCertificate() {
        int next = counterA + 75;
        counterB = next % 128;
        String value;
        if ((next % 2 == 0 ? 1 : 0) != 0) {
            value = this.certificate;
            try {
                int trap = 51 / 0;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            value = this.certificate;
        }
        return value;
    }

    public void setCertificate(String certificate) {
        int next = counterB + 5;
        int current = counterA = next % 128;
        int parity = next % 2;
        this.certificate = certificate;
        // Here the counters run the other way: counterA comes from counterB, then counterB from
        // the new counterA plus 99.
        int after = current + 99;
        counterB = after % 128;
        if ((after % 2 == 0 ? 0 : 1) != 0) {
            return;
        }
        try {
            int trap = 70 / 0;
            return;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Returns null when WSHelper.isNull reports the node as null; otherwise it builds a new row
     * and fills it through load, so callers get either null or a fully loaded row.
     */
    public static mrjLicSeUserCertificatesRowData loadFrom(Element node) throws Exception {
        int next = counterB + 89;
        counterA = next % 128;
        int parity = next % 2;
        boolean isNull = WSHelper.isNull(node);
        int zero = 0;
        // The expression equals 1 for a non-null node, so this branch is taken only when isNull is
        // true.
        if ((isNull ? 0 : 1) != 1) {
            int after = counterA + 19;
            counterB = after % 128;
            if ((after % 2 != 0 ? 1 : zero) != 1) {
                try {
                    ((mrjLicSeUserCertificatesRowData) null).superHashCode();
                    return null;
                } catch (Throwable e) {
                    throw e;
                }
            }
            return null;
        }
        // A new instance per call means rows loaded from different elements never share field
        // values.
        mrjLicSeUserCertificatesRowData ret = new mrjLicSeUserCertificatesRowData();
        ret.load(node);
        return ret;
    }

    @Override
    protected void load(Element node) throws Exception {
        int next = counterA + 99;
        counterB = next % 128;
        int parity = next % 2;
        // Base fields are loaded first so that this row's own fields are set on an object whose
        // inherited state is already read.
        super.load(node);
        // Values go through the setters rather than direct field writes, so the counters advance
        // as they do for any caller; each lookup passes false as the third WSHelper.getString
        // argument.
        this.setKey(WSHelper.getString(node, decodeString('\ud92c', 3, 0).intern(), false));
        this.setBrandPrefix(WSHelper.getString(node, decodeString('\u798b', 11, 3).intern(), false));
        this.setProductPrefix(WSHelper.getString(node, decodeString('\u92df', 13, 14).intern(), false));
        this.setInfo(WSHelper.getString(node, decodeString('\u1d7c', 4, 27).intern(), false));
        this.setCertificate(WSHelper.getString(node, decodeString('\u10ed', 11, 31).intern(), false));
        int after = counterA + 61;
        counterB = after % 128;
        if ((after % 2 == 0 ? 87 : 70) != 70) {
            try {
                int length = ((Object[]) null).length;
                return;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    @Override
    public Element toXMLElement(WSHelper helper, Element xmlParent) {
        int next = counterA + 95;
        counterB = next % 128;
        int parity = next % 2;
        // A new element is created from the helper and filled by fillXML.
        Element e = helper.createElement(decodeString('\0', 35, 42).intern());
        this.fillXML(helper, e);
        int after = counterB + 23;
        counterA = after % 128;
        if ((after % 2 == 0 ? 1 : 0) != 0) {
            return e;
        }
        try {
            int length = ((Object[]) null).length;
            return e;
        } catch (Throwable thrown) {
            throw thrown;
        }
    }

    @Override
    public void fillXML(WSHelper helper, Element xmlParent) {
        int next = counterA + 119;
        counterB = next % 128;
        int parity = next % 2;
        // The base class adds its children first, so these five children follow the inherited ones
        // under xmlParent.
        super.fillXML(helper, xmlParent);
        // String.valueOf turns a null field into the text "null" instead of failing, so an unset
        // field is written as that literal string.
        helper.addChild(xmlParent, decodeString('\0', 7, 77).intern(), String.valueOf(this.key), false);
        helper.addChild(xmlParent, decodeString('\u3a43', 15, 84).intern(), String.valueOf(this.brandPrefix), false);
        helper.addChild(xmlParent, decodeString('\0', 17, 99).intern(), String.valueOf(this.productPrefix), false);
        helper.addChild(xmlParent, decodeString('\0', 8, 116).intern(), String.valueOf(this.info), false);
        helper.addChild(xmlParent, decodeString('\u20df', 15, 124).intern(), String.valueOf(this.certificate), false);
        int after = counterA + 93;
        counterB = after % 128;
        if ((after % 2 == 0 ? 1 : 0) != 0) {
            try {
                int trap = 43 / 0;
                return;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    @Override
    public int describeContents() {
        // Returning 0 declares that the parcel holds no special objects such as file descriptors.
        int next = counterB + 43;
        counterA = next % 128;
        int parity = next % 2;
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        int next = counterA + 119;
        counterB = next % 128;
        int parity = next % 2;
        // Values must be written in exactly the order readFromParcel reads them, with the base
        // class first; reordering either method would shift every field.
        super.writeToParcel(out, flags);
        // writeValue records a type tag with each value, so a null field is written as null and
        // read back as null rather than as an empty string.
        out.writeValue(this.key);
        out.writeValue(this.brandPrefix);
        out.writeValue(this.productPrefix);
        out.writeValue(this.info);
        out.writeValue(this.certificate);
        int after = counterA + 67;
        counterB = after % 128;
        if ((after % 2 == 0 ? 68 : 54) != 68) {
            return;
        }
        try {
            ((mrjLicSeUserCertificatesRowData) null).superHashCode();
            return;
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public void readFromParcel(Parcel in) {
        int next = counterB + 49;
        counterA = next % 128;
        int parity = next % 2;
        // Base data is read first to match the order used in writeToParcel.
        super.readFromParcel(in);
        // A null class loader is passed to readValue; the result is cast to String because
        // writeToParcel wrote these fields as strings.
        this.key = (String)in.readValue((ClassLoader)null);
        this.brandPrefix = (String)in.readValue((ClassLoader)null);
        this.productPrefix = (String)in.readValue((ClassLoader)null);
        this.info = (String)in.readValue((ClassLoader)null);
        this.certificate = (String)in.readValue((ClassLoader)null);
        int after = counterB + 9;
        counterA = after % 128;
        if ((after % 2 != 0 ? 63 : 40) != 63) {
            return;
        }
        try {
            int trap = 56 / 0;
            return;
        } catch (Throwable e) {
            throw e;
        }
    }

    // XOR-decodes a slice of the decode table into a string.
    private static String decodeString(char enc, int len, int offset) {
        // Output char i is the table char at offset + i, XORed with i times decodeKey and with
        // enc, then narrowed to 16 bits; at i 0 the key term is zero, so only enc applies, and the
        // table must hold at least offset + len entries.
        int next = counterB + 69;
        counterA = next % 128;
        int parity = next % 2;
        char[] out = new char[len];
        int zero = 0;
        int i = 0;
        while (true) {
            if ((i < len ? 0 : 1) != 0) {
                String s = new String(out);
                int after = counterA + 3;
                counterB = after % 128;
                if ((after % 2 != 0 ? 1 : zero) != 0) {
                    return s;
                }
                try {
                    ((mrjLicSeUserCertificatesRowData) null).superHashCode();
                    return s;
                } catch (Throwable e) {
                    throw e;
                }
            }
            // The long product i * decodeKey is XORed in and then cut to its low 16 bits by the
            // char cast.
            out[i] = (char) (int) (decodeTable[offset + i] ^ i * decodeKey ^ enc);
            i++;
        }
    }

    /**
     * Called from the static initializer before CREATOR is built, so the table and key are set
     * before the first decodeString call.
     */
    static void initDecodeTables() {
        decodeTable = new char[]{};
        decodeKey = -2304599387479711249L;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Gives the hash code of the superclass, bypassing any override in this class.
     */
    private int superHashCode() {
        return super.hashCode();
    }

    /**
     * Assigned once in the static initializer from a reflectively created instance; Android uses
     * this field to rebuild rows from a Parcel.
     */
    public static final Parcelable.Creator<mrjLicSeUserCertificatesRowData> CREATOR;
    private static long decodeKey;
    private static char[] decodeTable;
    private static int counterA;
    private static int counterB;

    static {
        try {
            // counterB is seeded to 1 before any other static work; counterA keeps the default of
            // 0.
            counterB = 1;
            initDecodeTables();
            Parcelable.Creator creator;
            try {
                // The creator is made through the no-argument constructor of the class that
                // ClassResolver.resolve returns, then cast to Parcelable.Creator.
                creator = (Parcelable.Creator) ((Class) ClassResolver.resolve('\u4495', 91, 263)).getDeclaredConstructor(null)
                        .newInstance(null);
            } catch (Throwable e) {
                // When construction fails inside the constructor, the wrapped cause is rethrown in
                // place of the reflection wrapper, so the real error surfaces.
                Throwable initCause = e.getCause();
                if (initCause != null) {
                    throw initCause;
                }
                throw e;
            }
            CREATOR = creator;
            int next = counterA + 87;
            counterB = next % 128;
            if ((next % 2 == 0 ? 0 : 1) == 0) {
                try {
                    int length = ((Object[]) null).length;
                } catch (Throwable e) {
                    throw e;
                }
            }
        } catch (Throwable thrown) {
            // rethrow throws the caught throwable unchanged, including checked ones, out of the
            // static initializer; its RuntimeException return type only lets this be written as a
            // throw statement.
            throw rethrow(thrown);
        }
    }
}
