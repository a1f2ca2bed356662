/*
 * Serializes a list of LocationData into a line-based text payload. It starts with "VERSION=2",
 * then a gpstracker table header, then an RO/V/VK line triple for each record, with fields
 * separated by "|?|". The work runs synchronously on the caller's thread. The callback gets
 * onProcess with a 1-based count for each record, then onFinish with the full text.
 */
package com.belsaro.mdc.android.advancedfeatures.location.sync;

import com.belsaro.mdc.android.advancedfeatures.location.model.LocationData;

import java.util.ArrayList;

class OutputWriter {

	private OutputWriterCallback mCallback = null;

	void unloadData(final ArrayList<LocationData> data, OutputWriterCallback callback) {

		// Stored before unloadGpsTracker runs, because that method reports progress through the
		// field.
		this.mCallback = callback;

		StringBuilder sb = new StringBuilder();
		sb.setLength(0);
		sb.append("VERSION=2\n");
		// The header count comes from data.size(), so an empty list gives just the header lines.
		sb.append(unloadGpsTracker(data).toString());

		// Notify callback that task is finished
		callback.onFinish(sb.toString());
	}

    /**
     * Field order in each V line matches the TF column list. TFT gives a type code for each
     * column, and TKF/TKT name millis as the key.
     */
    private StringBuilder unloadGpsTracker(final ArrayList<LocationData> data) {

        // Inizio le fasi di unload del dato
        StringBuilder sb = new StringBuilder();
        int numRec = 0;

        // Preparo le variabili per inserire i dati nel record
        LocationData locationData = null;

        // Preparo l'header
        sb.append("TH=gpstracker|?|" + data.size() + "\n");
        sb.append("T=gpstracker\n");                                            // Tabella MDC
        sb.append("TF=millis|?|timezone|?|latitude|?|longitude|?|altitude|?|speed|?|direction|?|distance|?|loctype\n");  // Tracciato record
        sb.append("TFT=3|?|3|?|2|?|2|?|2|?|2|?|2|?|2|?|1\n");
        sb.append("TKF=millis\n");
        sb.append("TKT=3\n");

        final int dataSize = data.size();
        for (int i=0; i<dataSize; i++){
            // Aggiorno il record number
            locationData = data.get(i);
            numRec++;

            // Altitude, accuracy and distance are truncated by the int cast. For example, an
            // accuracy of 12.9 is written as 12 in the seventh column. The last column is
            // getLocationType, which is 1 or 2.
            String record   = "V=" + locationData.getTime() + "|?|" +
                    locationData.getTimeZone() + "|?|" +
                    locationData.getLatitude() + "|?|" +
                    locationData.getLongitude() + "|?|" +
                    (int)locationData.getAltitude() + "|?|" +
                    locationData.getSpeed() + "|?|" +
                    (int)locationData.getAccurancy() + "|?|" +
                    (int)locationData.getDistance() + "|?|" +
                    locationData.getLocationType() + "\n";

            String rawRec= "VK=" + locationData.getTime() + "\n";

            sb.append("RO=0\n");
            sb.append(record);
            sb.append(rawRec);

            // numRec counts from 1, so the last call reports data.size().
            mCallback.onProcess(numRec);
        }

        return sb;
    }

}
