/*
 * Produces numeric ids by combining today's date with a per-name counter stored in the uuid table.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.Uuid;

import java.util.Calendar;

public class AExtDAOUuid extends DAOUuid {

    AExtDAOUuid(AppDb appDB) {
        super(appDB);
    }

    /**
     * Reads and increments the stored counter for uidName, then returns an int made of the last
     * year digit, a two-digit month, a two-digit day and a three-digit counter.
     */
    public int getNext(String uidName) {

        int uuidValue = 0;
        try {
            Uuid currentUUID = getRecord(uidName);
            if (currentUUID != null) {
                // A stored 41 gives 42, and 42 is written back.
                uuidValue = currentUUID.getUid() + 1;
                currentUUID.setUid(uuidValue);
                // When the count reaches 999, 0 is stored but 999 is still returned, so the next
                // call yields 1.
                if (uuidValue == 999) {
                    currentUUID.setUid(0);
                }
                updateRecord(currentUUID, false);
            }

            // With no stored record, a new one starting at 1 is inserted; if getRecord throws,
            // this step is skipped and the counter part becomes 000.
            if (uuidValue == 0) {
                uuidValue = 1;
                Uuid insertUUID = new Uuid(uidName, uuidValue);
                insertRecord(insertUUID, false);
            }

        } catch (Exception e) {
            Logger.e(e, true);
        }

        // get date
        Calendar calendar;
        String uuidAutoValue;

        calendar = Calendar.getInstance();
        int anno = calendar.get(Calendar.YEAR);
        int mese = calendar.get(Calendar.MONTH) + 1;
        int giorno = calendar.get(Calendar.DAY_OF_MONTH);

        // substring(3) keeps only the last digit of a four-digit year, and month and day are
        // padded to two digits.
        String AnnoMeseGiorno = String.valueOf(anno).substring(3) + ((mese < 10) ? ("0" + mese) : String.valueOf(mese)) + ((giorno < 10) ? ("0" + giorno) : String.valueOf(giorno));

        String stringUUIDValue = String.valueOf(uuidValue);
        // Padding to three digits keeps the date prefix in place; the wrap at 999 keeps the
        // counter from going past three digits.
        if (uuidValue < 10) {
            stringUUIDValue = "00" + uuidValue;
        } else if (uuidValue < 100) {
            stringUUIDValue = "0" + uuidValue;
        }

        uuidAutoValue = AnnoMeseGiorno + stringUUIDValue;

        // For month 3, day 9 and counter 42 the digits are the year digit, then 0309, then 042. A
        // year digit of 0 is dropped by parseInt, leaving seven digits.
        return Integer.parseInt(uuidAutoValue);
    }
}
