/*
 * Keeps a user's account data together with a list of per-device records, and answers sync-state
 * questions either for the user as a whole or for one device. Each device-aware getter trims the
 * id it is given. An empty result reads the user-level field; otherwise the device list is
 * searched for an equal id. When no device matches, a neutral value is returned: 0, false or an
 * empty string. getUserDevices creates the list on first access, and the copy constructor reads
 * its source through these getters. The class is Serializable, so its non-transient fields, the
 * device list included, are written when an instance is serialized.
 */
package com.belsaro.mdc.android.sync.model.oldtoremove;

import com.belsaro.android.lib.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public final class SyncUser implements Serializable {

    /**
     * Fields start as empty strings, 0 or false, so the no-argument constructor yields an empty
     * user rather than null fields. Only userDevices starts null.
     */
    private String userName = "";
    private String pwd = "";
    private String descrizione = "";
    private String codagente = "";
    private String codgruppo = "";
    private String codgruppo1 = "";
    private String codgruppo2 = "";
    private boolean superuser = false;

    private long lastSendTs = 0;
    private long lastUpdatedTs = 0;
    private long lastSyncDataConnectionTs = 0;

    private boolean sendAllDatanNext = false;
    private boolean sendAllDataExecuted = false;
	private String clientAppVersion = "";
	private String appDownloadUrl = "";
	private boolean dataAvailable = false;

	private String b64profilePhoto = "";
    private ArrayList<SyncUserDevice> userDevices = null;

    public SyncUser() {
    }

    /**
     * Copies through the getters, passing null as the device id to each device-aware getter.
     */
    public SyncUser(SyncUser syncUserModelInput) {
        userName = syncUserModelInput.getUserName();
        pwd = syncUserModelInput.getPwd();
        descrizione = syncUserModelInput.getDescrizione();
        codagente = syncUserModelInput.getCodagente();
        codgruppo = syncUserModelInput.getCodgruppo();
        codgruppo1 = syncUserModelInput.getCodgruppo1();
        codgruppo2 = syncUserModelInput.getCodgruppo2();
        superuser = syncUserModelInput.isSuperuser();
        lastSendTs = syncUserModelInput.getLastSendTs(null);
        lastUpdatedTs = syncUserModelInput.getLastUpdatedTs(null);
        lastSyncDataConnectionTs = syncUserModelInput.getLastSyncDataConnectionTs(null);
        sendAllDatanNext = syncUserModelInput.isSendAllDataNext(null);
        clientAppVersion = syncUserModelInput.getApplicationVersion(null);
		appDownloadUrl = syncUserModelInput.getAppDownloadUrl();
		dataAvailable = syncUserModelInput.isDataAvailable(null);
        b64profilePhoto = syncUserModelInput.getB64profilePhoto();
        // Calling getUserDevices on the source creates an empty list there if it had none.
        // ArrayList.clone is shallow, so the copy gets its own list but shares the same
        // SyncUserDevice objects.
        userDevices = (ArrayList<SyncUserDevice>) syncUserModelInput.getUserDevices().clone();
    }


    /**
     * Sets the account fields and timestamps and keeps the given device list by reference. The
     * send-all, data-available, version, download URL and photo fields keep their initial values.
     */
    public SyncUser(String userName,
                    String pwd,
                    String descrizione,
                    String codagente,
                    String codgruppo,
                    String codgruppo1,
                    String codgruppo2,
                    boolean superuser,
                    long lastSendTs,
                    long lastUpdatedTs,
                    long lastSyncDataConnectionTs,
                    ArrayList<SyncUserDevice> deviceList



            )
    {
        this.userName = userName;
        this.pwd = pwd;
        this.descrizione = descrizione;
        this.codagente = codagente;
        this.codgruppo = codgruppo;
        this.codgruppo1 = codgruppo1;
        this.codgruppo2 = codgruppo2;
        this.superuser = superuser;
        this.lastSendTs = lastSendTs;
        this.lastUpdatedTs = lastUpdatedTs;
        this.lastSyncDataConnectionTs = lastSyncDataConnectionTs;
        this.userDevices = deviceList;
    }

    public String getCodagente() {
        return codagente;
    }

    public String getCodgruppo() {
        return codgruppo;
    }

    public String getCodgruppo1() {
        return codgruppo1;
    }

    public String getCodgruppo2() {
        return codgruppo2;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public String getUserName() {
        return userName;
    }

    public String getPwd() {
        return pwd;
    }

    public boolean isSuperuser() {
        return superuser;
    }

    /**
     * The search id is trimmed, but stored ids are compared with equals unchanged. The first
     * device with an equal id wins, and later duplicates are never reached. Example: with
     * lastSendTs 500 and no device "dev9", getLastSendTs("dev9") returns 0, while
     * getLastSendTs("") returns 500.
     */
    public long getLastSendTs(String deviceId) {
        String searchDeviceId = StringUtils.trim(deviceId);

        if(!searchDeviceId.isEmpty()) {
            if(userDevices != null) {
                for (SyncUserDevice currentDevice : userDevices) {
                    // getDeviceId is called on every device scanned, so each listed device needs a
                    // non-null id for the lookup to get past it.
                    if (currentDevice.getDeviceId().equals(searchDeviceId)) {
                        return currentDevice.getLastSendTs();
                    }
                }
            }
            // A non-empty id with no match, or with no device list at all, yields 0 and does not
            // fall back to the user-level timestamp.
            return 0;
        } else {
            return lastSendTs;
        }

    }

    /**
     * Same lookup rules as getLastSendTs, reading each device's last-updated timestamp.
     */
    public long getLastUpdatedTs(String deviceId) {
        String searchDeviceId = StringUtils.trim(deviceId);

        if(!searchDeviceId.isEmpty()) {
            if(userDevices != null) {
                for (SyncUserDevice currentDevice : userDevices) {
                    if (currentDevice.getDeviceId().equals(searchDeviceId)) {
                        return currentDevice.getLastUpdatedTs();
                    }
                }
            }
            return 0;
        } else {
            return lastUpdatedTs;
        }
    }

    /**
     * Same lookup rules, reading each device's last sync-data connection timestamp; an unknown
     * device gives 0.
     */
    public long getLastSyncDataConnectionTs(String deviceId) {
        String searchDeviceId = StringUtils.trim(deviceId);

        if(!searchDeviceId.isEmpty()) {
            if(userDevices != null) {
                for (SyncUserDevice currentDevice : userDevices) {
                    if (currentDevice.getDeviceId().equals(searchDeviceId)) {
                        return currentDevice.getLastSyncDataConnectionTs();
                    }
                }
            }
            return 0;
        } else {
            return lastSyncDataConnectionTs;
        }
    }

    /**
     * Same lookup rules. An unknown device reads as false, so callers cannot tell it apart from a
     * device whose flag is false.
     */
    public boolean isSendAllDataNext(String deviceId) {
        String searchDeviceId = StringUtils.trim(deviceId);

        if(!searchDeviceId.isEmpty()) {
            if(userDevices != null) {
                for (SyncUserDevice currentDevice : userDevices) {
                    if (currentDevice.getDeviceId().equals(searchDeviceId)) {
                        return currentDevice.isSendAllDataNext();
                    }
                }
            }
            return false;
        } else {
            return sendAllDatanNext;
        }
    }

    /**
     * Same lookup rules, reading each device's executed flag; an unknown device reads as false.
     */
    public boolean isSendAllDataExecuted(String deviceId) {
        String searchDeviceId = StringUtils.trim(deviceId);

        if(!searchDeviceId.isEmpty()) {
            if(userDevices != null) {
                for (SyncUserDevice currentDevice : userDevices) {
                    if (currentDevice.getDeviceId().equals(searchDeviceId)) {
                        return currentDevice.isSendAllDataExecuted();
                    }
                }
            }
            return false;
        } else {
            return sendAllDataExecuted;
        }
    }


    /**
     * Reads clientAppVersion for an empty id and each device's application version otherwise; an
     * unknown device gives an empty string.
     */
    public String getApplicationVersion(String deviceId) {
        String searchDeviceId = StringUtils.trim(deviceId);

        if(!searchDeviceId.isEmpty()) {
            if(userDevices != null) {
                for (SyncUserDevice currentDevice : userDevices) {
                    if (currentDevice.getDeviceId().equals(searchDeviceId)) {
                        return currentDevice.getApplicationVersion();
                    }
                }
            }
            return "";
        } else {
            return clientAppVersion;
        }
    }


	public String getAppDownloadUrl() {
		return appDownloadUrl;
	}


	/**
	 * @param deviceId the device id to check
	 * @return true if data is available or all data is to be sent next
	 */
	public boolean isDataAvailable(String deviceId) {
		// For a device, the result is its send-all-next flag ORed with its own data flag. At user
		// level, it is dataAvailable ORed with isSendAllDataNext(""), which takes the empty-id
		// branch and returns sendAllDatanNext. Example: dataAvailable false and sendAllDatanNext
		// true give true.
		String searchDeviceId = StringUtils.trim(deviceId);

		if(!searchDeviceId.isEmpty()) {
			if(userDevices != null) {
				for (SyncUserDevice currentDevice : userDevices) {
					if (currentDevice.getDeviceId().equals(searchDeviceId)) {
						return currentDevice.isSendAllDataNext() || currentDevice.isDataAvailable();
					}
				}
			}
			return false;

		} else {
			return dataAvailable || isSendAllDataNext("");
		}
	}


    public String getB64profilePhoto() {
        return b64profilePhoto;
    }

    /**
     * The first call without a list creates and stores an empty one, so the result is never null
     * and changes to it change this user's devices directly.
     */
    public ArrayList<SyncUserDevice> getUserDevices() {
        if(userDevices == null) {
            userDevices = new ArrayList<>();
        }
        return userDevices;
    }

    @Override
    public String toString() {

        // The password is masked in the same way as in UserProfile, while the photo string is
        // printed in full.
        String s2 = "SyncUser{"
                + "userName='" + userName + '\''
                + ", pwd='" + (pwd == null || pwd.isEmpty() ? "" : "******") + '\''
                + ", descrizione='" + descrizione + '\''
                + ", codagente='" + codagente + '\''
                + ", codgruppo='" + codgruppo + '\''
                + ", codgruppo1='" + codgruppo1 + '\''
                + ", codgruppo2='" + codgruppo2 + '\''
                + ", superuser=" + superuser
                + ", lastSendTs=" + lastSendTs
                + ", lastUpdatedTs=" + lastUpdatedTs
                + ", lastSyncDataConnectionTs=" + lastSyncDataConnectionTs
                + ", sendAllDatanNext=" + sendAllDatanNext
                + ", sendAllDataExecuted=" + sendAllDataExecuted
                + ", clientAppVersion='" + clientAppVersion + '\''
				+ ", appDownloadUrl='" + appDownloadUrl + '\''
                + ", dataAvailable=" + dataAvailable
                + ", b64profilePhoto='" + b64profilePhoto + '\''
                + '}';

        // Reads the field directly, so unlike getUserDevices it never creates the list. Each
        // device's toString follows on its own line after the closing brace, and a missing or
        // empty list adds nothing.
        if (userDevices != null) {
            for (SyncUserDevice currentDevice : userDevices) {
                s2 += "\n" + currentDevice.toString();
            }
        }

        return s2;
    }

}
