/*
 * Holds a user's profile: identity, a description, a photo string and password, agent and group
 * codes, a superuser flag, three timestamps, send-all and data-available flags, and the client app
 * version and download URL. The single constructor sets all fields, and getters read them.
 * getExtraInfo treats the description text as JSON for the nested ExtraInfo address record, so
 * descrizione also carries structured data. toString prints every field but masks the password.
 */
package com.belsaro.mdc.android.sync.model;

import com.belsaro.android.lib.model.JSONModel;

public class UserProfile extends JSONModel {
	private String userName;
	private String descrizione;
	private String b64profilePhoto;
	private String displayUsername;
	private String verifiedEmail;
	private String pwd;
	private String codagente;
	private String codgruppo;
	private String codgruppo1;
	private String codgruppo2;
	private boolean superuser;
	private long lastSendTs;
	private long lastUpdatedTs;
	private long lastSyncDataConnectionTs;
	private boolean sendAllDatanNext;
	private boolean sendAllDataExecuted;
	private boolean dataAvailable;
	private String clientAppVersion;
	private String appDownloadUrl;


	/**
	 * Arguments are positional and many share a type. The order must match the field order
	 * exactly, because two swapped strings or longs still compile.
	 */
	public UserProfile(String userName, String descrizione, String b64profilePhoto, String displayUsername, String verifiedEmail, String pwd,
					   String codagente, String codgruppo, String codgruppo1, String codgruppo2, boolean superuser, long lastSendTs, long lastUpdatedTs,
					   long lastSyncDataConnectionTs, boolean sendAllDatanNext, boolean sendAllDataExecuted, boolean dataAvailable, String clientAppVersion, String appDownloadUrl) {
		this.userName = userName;
		this.descrizione = descrizione;
		this.b64profilePhoto = b64profilePhoto;
		this.displayUsername = displayUsername;
		this.verifiedEmail = verifiedEmail;
		this.pwd = pwd;
		this.codagente = codagente;
		this.codgruppo = codgruppo;
		this.codgruppo1 = codgruppo1;
		this.codgruppo2 = codgruppo2;
		this.superuser = superuser;
		this.lastSendTs = lastSendTs;
		this.lastUpdatedTs = lastUpdatedTs;
		this.lastSyncDataConnectionTs = lastSyncDataConnectionTs;
		this.sendAllDatanNext = sendAllDatanNext;
		this.sendAllDataExecuted = sendAllDataExecuted;
		this.dataAvailable = dataAvailable;
		this.clientAppVersion = clientAppVersion;
		this.appDownloadUrl = appDownloadUrl;
	}


	public String getUserName() {
		return userName;
	}

	public String getDescrizione() {
		return descrizione;
	}

	/**
	 * Parses descrizione into an ExtraInfo on every call, with no caching. Anything thrown by
	 * fromJson is swallowed and null is returned, so callers must check the result for null.
	 */
	public ExtraInfo getExtraInfo() {
		ExtraInfo extraInfo = null;
		try {
			extraInfo = ExtraInfo.fromJson(getDescrizione(), ExtraInfo.class);
		} catch (Exception e) {}
		return extraInfo;
	}

	public String getB64profilePhoto() {
		return b64profilePhoto;
	}

	public String getDisplayUsername() {
		return displayUsername;
	}

	public String getVerifiedEmail() {
		return verifiedEmail;
	}

	/**
	 * Returns the password exactly as given to the constructor; only toString masks it.
	 */
	public String getPwd() {
		return pwd;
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

	public boolean isSuperuser() {
		return superuser;
	}

	/**
	 * Returns the single stored value; there is no per-device variant like the one SyncUser
	 * offers.
	 */
	public long getLastSendTs() {
		return lastSendTs;
	}

	public long getLastUpdatedTs() {
		return lastUpdatedTs;
	}

	public long getLastSyncDataConnectionTs() {
		return lastSyncDataConnectionTs;
	}

	/**
	 * Returns only the stored flag. isDataAvailable here does not combine it with dataAvailable,
	 * unlike SyncUser.isDataAvailable.
	 */
	public boolean isSendAllDatanNext() {
		return sendAllDatanNext;
	}

	public boolean isSendAllDataExecuted() {
		return sendAllDataExecuted;
	}

	/**
	 * Plain stored flag, independent of isSendAllDatanNext.
	 */
	public boolean isDataAvailable() {
		return dataAvailable;
	}

	public String getClientAppVersion() {
		return clientAppVersion;
	}

	public String getAppDownloadUrl() {
		return appDownloadUrl;
	}


	/**
	 * Quoted string fields print a null as 'null', while booleans and longs print bare.
	 */
	@Override
	public String toString() {
		// A null or empty pwd is shown as empty; any other value is masked.
		return "UserProfile{" +
				"userName='" + userName + '\'' +
				", descrizione='" + descrizione + '\'' +
				", b64profilePhoto='" + b64profilePhoto + '\'' +
				", displayUsername='" + displayUsername + '\'' +
				", verifiedEmail='" + verifiedEmail + '\'' +
				", pwd='" + (pwd == null || pwd.isEmpty() ? "" : "******") + '\'' +
				", codagente='" + codagente + '\'' +
				", codgruppo='" + codgruppo + '\'' +
				", codgruppo1='" + codgruppo1 + '\'' +
				", codgruppo2='" + codgruppo2 + '\'' +
				", superuser=" + superuser +
				", lastSendTs=" + lastSendTs +
				", lastUpdatedTs=" + lastUpdatedTs +
				", lastSyncDataConnectionTs=" + lastSyncDataConnectionTs +
				", sendAllDatanNext=" + sendAllDatanNext +
				", sendAllDataExecuted=" + sendAllDataExecuted +
				", dataAvailable=" + dataAvailable +
				", clientAppVersion='" + clientAppVersion + '\'' +
				", appDownloadUrl='" + appDownloadUrl + '\'' +
				'}';
	}


	/**
	 * Address-style record built from the profile's description by getExtraInfo. The constructor
	 * sets its eight string fields and toString prints them all.
	 */
	public final static class ExtraInfo extends JSONModel {
		private String name;
		private String surname;
		private String country;
		private String district;
		private String city;
		private String address1;
		private String address2;
		private String zipCode;


		public ExtraInfo(String name, String surname, String country, String district, String city, String address1, String address2, String zipCode) {
			this.name = name;
			this.surname = surname;
			this.country = country;
			this.district = district;
			this.city = city;
			this.address1 = address1;
			this.address2 = address2;
			this.zipCode = zipCode;
		}

		public String getName() {
			return name;
		}

		public String getSurname() {
			return surname;
		}

		public String getCountry() {
			return country;
		}

		public String getDistrict() {
			return district;
		}

		public String getCity() {
			return city;
		}

		public String getAddress1() {
			return address1;
		}

		public String getAddress2() {
			return address2;
		}

		public String getZipCode() {
			return zipCode;
		}

		@Override
		public String toString() {
			return "ExtraInfo{"
					+ "name='" + name + '\''
					+ ", surname='" + surname + '\''
					+ ", country='" + country + '\''
					+ ", district='" + district + '\''
					+ ", city='" + city + '\''
					+ ", address1='" + address1 + '\''
					+ ", address2='" + address2 + '\''
					+ ", zipCode='" + zipCode + '\''
					+ '}';
		}
	}
}
