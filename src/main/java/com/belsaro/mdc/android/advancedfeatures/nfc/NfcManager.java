/*
 * Reads NFC tags in reader mode for a FrmModel activity and hands each tag's data to an
 * NfcCallback. startRead and stopRead set whether reading is wanted. pauseRead and resumeRead
 * toggle reader mode without changing that flag, so resumeRead restarts only between a start and a
 * stop. For each discovered tag, the tag id and tech names are recorded, the first NDEF tech is
 * read, and each NDEF record is decoded by parse into URI text, text-record text, or raw UTF-8.
 */
package com.belsaro.mdc.android.advancedfeatures.nfc;

import android.content.Context;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;

import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.gui.frmmodel.FrmModel;
import com.belsaro.mdc.android.log.Logger;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class NfcManager {

    /**
     * Polling covers NFC-A, B, F, V and barcode tags, and the same flags are used by both
     * startRead and resumeRead.
     */
    public static int READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_NFC_BARCODE;

    private final NfcCallback mNfcCallback;
    private final NfcAdapter mNfcAdapter;
    private final FrmModel mFrmModel;
    /**
     * Set by startRead and cleared by stopRead. pauseRead leaves it untouched so resumeRead knows
     * whether to re-enable reader mode.
     */
    private final AtomicBoolean mIsActive = new AtomicBoolean(false);


    public NfcManager(FrmModel frmModel, NfcCallback nfcCallback) {
        mFrmModel = frmModel;
        // The FrmModel supplies the NFC system service here and also serves as the activity passed
        // to enableReaderMode and disableReaderMode.
        mNfcAdapter = ((android.nfc.NfcManager) frmModel.getSystemService(Context.NFC_SERVICE)).getDefaultAdapter();
        mNfcCallback = nfcCallback;
    }

    private final NfcAdapter.ReaderCallback mReaderCallback = new NfcAdapter.ReaderCallback() {
        @Override
        public void onTagDiscovered(Tag tag) {
            // With no callback registered, tags are ignored without being read.
            if(mNfcCallback != null) {
                NfcData nfcData = getNfcData(tag);
                if (nfcData != null) {
                    mNfcCallback.onNfcData(nfcData);
                }
            }
        }
    };

    private NfcData getNfcData(Tag nfcTag){

        NfcData nfcData = new NfcData();
        nfcData.setId(StringUtils.getHexString(nfcTag.getId()));

        boolean isNdef = false;
        List<String> techList = Arrays.asList(nfcTag.getTechList());
        // Every tech name is recorded, but NDEF records are read only until one NDEF read
        // succeeds.
        for(String techElement : techList) {
            nfcData.addTechList(techElement);

            if (!isNdef) {
                try {
                    if (Ndef.class.getName().equals(techElement)) {
                        Ndef ndef = null;
                        try {
                            ndef = Ndef.get(nfcTag);
                            ndef.connect();
                            NdefRecord[] ndefRecords2 = ndef.getNdefMessage().getRecords();
                            for (NdefRecord ndefRecordElement : ndefRecords2) {
                                nfcData.addData(parse(ndefRecordElement));
                            }
                        } catch (Throwable err) {
                            if (ndef != null) {
                                try {
                                    ndef.close();
                                } catch (Throwable suppressedErr) {
                                    err.addSuppressed(suppressedErr);
                                }
                            }
                            throw err;
                        }
                        // Only the first NDEF tech that was read successfully is used
                        isNdef = true;
                        // isNdef is already true, so an exception thrown by close is only logged
                        // by the outer catch and no second NDEF read is tried.
                        ndef.close();
                    }
                } catch (Throwable ex) {
                    Logger.e(ex);
                }
            }
        }

        return nfcData;
    }

    public void startRead () {
        mIsActive.set(true);
        mNfcAdapter.enableReaderMode(mFrmModel, mReaderCallback, READER_FLAGS,null);
    }

    public void pauseRead () {
        // Turns reader mode off but keeps mIsActive, so a later resumeRead turns it back on.
        mNfcAdapter.disableReaderMode(mFrmModel);
    }

    public void resumeRead () {
        if(mIsActive.get()) {
            mNfcAdapter.enableReaderMode(mFrmModel, mReaderCallback, READER_FLAGS,null);
        }
    }

    public void stopRead () {
        mIsActive.set(false);
        mNfcAdapter.disableReaderMode(mFrmModel);
    }

    private final static HashMap<Byte, String> hsUriPrefixMap = new HashMap<>();
    static {
        hsUriPrefixMap.put((byte)0x00, "");
        hsUriPrefixMap.put((byte)0x01, "http://www.");
        hsUriPrefixMap.put((byte)0x02, "https://www.");
        hsUriPrefixMap.put((byte)0X03, "http://");
        hsUriPrefixMap.put((byte)0X04, "https://");
        hsUriPrefixMap.put((byte)0X05, "tel:");
        hsUriPrefixMap.put((byte)0X06, "mailto:");
        hsUriPrefixMap.put((byte)0X07, "ftp://anonymous:anonymous@");
        hsUriPrefixMap.put((byte)0X08, "ftp://ftp.");
        hsUriPrefixMap.put((byte)0X09, "ftps://");
        hsUriPrefixMap.put((byte)0X0A, "sftp://");
        hsUriPrefixMap.put((byte)0X0B, "smb://");
        hsUriPrefixMap.put((byte)0X0C, "nfs://");
        hsUriPrefixMap.put((byte)0X0D, "ftp://");
        hsUriPrefixMap.put((byte)0X0E, "dav://");
        hsUriPrefixMap.put((byte)0X0F, "news:");
        hsUriPrefixMap.put((byte)0X10, "telnet://");
        hsUriPrefixMap.put((byte)0X11, "imap:");
        hsUriPrefixMap.put((byte)0X12, "rtsp://");
        hsUriPrefixMap.put((byte)0X13, "urn:");
        hsUriPrefixMap.put((byte)0X14, "pop:");
        hsUriPrefixMap.put((byte)0X15, "sip:");
        hsUriPrefixMap.put((byte)0X16, "sips:");
        hsUriPrefixMap.put((byte)0X17, "tftp:");
        hsUriPrefixMap.put((byte)0X18, "btspp://");
        hsUriPrefixMap.put((byte)0X19, "btl2cap://");
        hsUriPrefixMap.put((byte)0X1A, "btgoep://");
        hsUriPrefixMap.put((byte)0X1B, "tcpobex://");
        hsUriPrefixMap.put((byte)0X1C, "irdaobex://");
        hsUriPrefixMap.put((byte)0X1D, "file://");
        hsUriPrefixMap.put((byte)0X1E, "urn:epc:id:");
        hsUriPrefixMap.put((byte)0X1F, "urn:epc:tag:");
        hsUriPrefixMap.put((byte)0X20, "urn:epc:pat:");
        hsUriPrefixMap.put((byte)0X21, "urn:epc:raw:");
        hsUriPrefixMap.put((byte)0X22, "urn:epc:");
        hsUriPrefixMap.put((byte)0X23, "urn:nfc:");
    }

    /**
     * @param nRecord NdefRecord
     * @return NfcDataRecord
     */
    private NfcDataRecord parse(NdefRecord nRecord){

        NfcDataRecord nfcDRecord = new NfcDataRecord();

        // Get the data format
        nfcDRecord.setFormat(nRecord.getTnf());

        //Get the id
        String id = null;
        try{
            // Any conversion failure is ignored. The id is set only when the hex string is
            // non-empty.
            id = StringUtils.getHexString(nRecord.getId());
        } catch (Exception ignore){}
        if(id!=null && !id.isEmpty()) {
            nfcDRecord.setId(id);
        }

        //Get the record type
        nfcDRecord.setType(new String(nRecord.getType(), StandardCharsets.UTF_8));

        //Get the data
        if (Arrays.equals(nRecord.getType(), NdefRecord.RTD_URI)) {
            try {
                byte[] payload = nRecord.getPayload();
                // An empty payload throws here, and the exception is logged, leaving the data
                // unset.
                String prefix = hsUriPrefixMap.get(payload[0]);
                prefix = StringUtils.trim(prefix);
                @SuppressWarnings("UnnecessaryLocalVariable") String fullUri = prefix + new String(Arrays.copyOfRange(payload, 1, payload.length), StandardCharsets.UTF_8);
                nfcDRecord.setData(fullUri);
            } catch (Exception e) {
                Logger.e(e);
            }
        } else if (Arrays.equals(nRecord.getType() , NdefRecord.RTD_TEXT)) {
            String textEncoding;
            try {
                byte[] payload = nRecord.getPayload();
                // 0200 is octal for 0x80, bit 7 of the status byte. When it is clear the text is
                // UTF-8, and when set UTF-16.
                if ((payload[0] & 0200) == 0){
                    textEncoding = "UTF-8";
                }else{
                    textEncoding = "UTF-16";
                }
                // Low 6 bits of the status byte hold the language code length
                @SuppressWarnings("UnnecessaryLocalVariable") String fullString = new String(payload, (payload[0] & 0x3F) + 1, payload.length - (payload[0] & 0x3F) - 1, textEncoding);
                nfcDRecord.setData(fullString);
            } catch (Exception e) {
                Logger.e(e);
            }
        }else {
            try{
                // Any other record type gets its whole payload decoded as UTF-8 text, whatever its
                // actual content.
                byte[] payload = nRecord.getPayload();
                @SuppressWarnings("UnnecessaryLocalVariable") String fullString = new String(payload, StandardCharsets.UTF_8);
                nfcDRecord.setData(fullString);
            }catch (Exception e){
                Logger.e(e);
            }
        }

        return nfcDRecord;
    }

}
