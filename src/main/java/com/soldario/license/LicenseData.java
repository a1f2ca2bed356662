package com.soldario.license;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Date;

/** User license representation. */
public final class LicenseData {
	/** Encoding used for all byte to String conversions. */
	private static final String ASCII = "US-ASCII";
	
	private final long m_creationDate, m_expirationDate;
    private final String m_userName;
    private final String m_licenceType;
    private final String m_reserved;
    
    /**
     * The field read order must match the payload layout: a 2-byte skip, then the user name,
     * creation time, expiration time, license type and reserved string.
     */
    private LicenseData(final byte[] data) {
        BytesWrapper buffer = new BytesWrapper(data);
        buffer.skip(2); // unknown/skipped
        
        // parse the key bytes and initialize all fields
        m_userName = buffer.readString();
        m_creationDate = buffer.readLong();
        m_expirationDate = buffer.readLong();
        m_licenceType = buffer.readString();        
        m_reserved = buffer.readString();
    }
    
    /** Gets reserved data from license payload. */
    public String getReserved() {
        return m_reserved;
    }
    
    /** Generic check for validity license. */
    public boolean isValid() {
    	// A license is valid only if its dates are ordered, the current time lies within them, and
    	// both the user name and license type were read.
    	if (m_creationDate > m_expirationDate) {
    		return false; // creation is later then expiration?
    	} // if
    	
    	if (isExpired()) {
    		return false; // expired
    	} // if
    	
    	if (m_userName == null) {
    		return false; // no customer
    	} // if
    	
    	if (m_licenceType == null) {
    		return false; // no license
    	} // if
    	
        return true;
    }
    
    /** Returns true if license key is expired at
     *  <code>System.currentTimeMillis</code> time. */
    public boolean isExpired() { 
        final long now = System.currentTimeMillis();
        // Also counts as expired while the clock is before the creation time, so the license is
        // usable only inside [creation, expiration].
        return m_expirationDate < now || now < m_creationDate;
    }
    
    /** Returns true if any of the dates is zero or user name or license type is missing. */
    public boolean isEmpty() {
    	// A zero timestamp is treated as unset.
    	return m_creationDate == 0 || m_expirationDate == 0 
    			|| m_userName == null || m_licenceType == null;
    }

    /** Gets user binding for payload. */
    public String getUserName() {
        return m_userName;
    }

    /** Gets expiration date for payload. */
    public Date getExpirationDate() {
        return new Date(m_expirationDate);
    }

    /** Gets creation date for payload. */
    public Date getCreationDate() {
        return new Date(m_creationDate);
    }
    
    /** Gets license type identifier for payload. */
    public String getLicenceType() {
    	return m_licenceType;
    }
    
    /** Implement Android license parsing from package resources. 
     * @param clazz Any non <code>null</code> class, for resource fetching.
     * @param lname Name of the new license to load.
     * @param oname Name of the old license to load (in case of new one missing).
     * @param exponent The license exponent.
     * @param modulus The license modulus. */
	public static LicenseData fromPackage(final Class<?> clazz, final String lname, final String oname, final byte[] exponent, final byte[] modulus) {
	    byte[] licenseBytes = null;
	    
	    // The binary resource takes precedence, and the decimal-string resource is consulted only
	    // when the binary one is absent.
	    licenseBytes = readNewLicense(clazz, lname);
	    if (licenseBytes == null) {
		    licenseBytes = readOldLicense(clazz, oname);	    	
	    } // if
	    
	    if (licenseBytes != null) {
		    // The stored bytes are read as an unsigned big-endian number and raised to the
		    // exponent modulo the modulus. The resulting bytes are then parsed as the payload.
		    BigInteger number = new BigInteger(1, licenseBytes);
		    BigInteger value = number.modPow(new BigInteger(1, exponent), new BigInteger(1, modulus));
		    return new LicenseData(value.toByteArray());
	    } // if

	    // Returns null when neither resource could be read.
	    return null;
	}

	/** Reads "new" (binary payload) license. */
	private static byte[] readNewLicense(final Class<?> cls, final String name) {
	    byte[] licenseBytes = null;
		try {
			final InputStream is = cls.getResourceAsStream(name);
	    	if (is != null) {
				final byte[] buff = new byte[256];
	    		// A single read of at most 256 bytes is taken, so the payload is expected to fit
	    		// in one read of that size.
	    		int len = is.read(buff);
	    		licenseBytes = new byte[len];
	    		System.arraycopy(buff, 0, licenseBytes, 0, len);
	    		is.close();
	    	} // if
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return licenseBytes;
	}
	
	/** Reads "old" (decimal number string payload) license. */
	private static byte[] readOldLicense(final Class<?> cls, final String name) {
		// try to load the old license format
	    String licenseStr = null;
		try {
			final InputStream is = cls.getResourceAsStream(name);
			if (is != null) {
				final byte[] buff = new byte[512];
				
	    		// A single read of at most 512 ASCII characters, holding a base-10 number.
	    		int len = is.read(buff);
	    		if (len > 0) {
	    			licenseStr = new String(buff, 0, len, ASCII);
	    		} // if
	    		is.close();
	    	} // if
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	    // still nothing ? Nothing can be done
	    if (!TextUtils.isEmpty(licenseStr)) {
			// Parsing is in base 10. toByteArray gives the two's-complement big-endian form, which
			// is then reinterpreted as unsigned in fromPackage.
			final BigInteger number = new BigInteger(licenseStr, 10);
			return number.toByteArray();
	    } // if
		
		return null;
	}
	
    /** Byte-stream reader. */
    static class BytesWrapper {
        /**
         * The wrapper reads m_data directly and never copies it.
         */
        private final byte[] m_data;
        /**
         * The position starts at 0 and only moves forward, by reads and skip.
         */
        private int m_position;

        /** Initializes a new instance of the LicenseData.BytesWrapper class. */
        public BytesWrapper(final byte[] data) {
            m_data = data;
        }

        /** Reads a string from the current stream. The string is prefixed with the length, encoded as an integer. */
        public String readString() {
        	String result = null;
        	// A 4-byte big-endian length comes first, then that many ASCII bytes. The position
        	// advances only if decoding succeeds.
        	final int length = readInt();        	
        	
        	try {
				result = new String(m_data, m_position, length, ASCII);
	        	m_position += length;	
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
        	
            return result;
        }

        /** Reads a 4-byte signed integer from the current stream and advances the current position of the stream by four bytes. */
        public int readInt() {
            // Big-endian, with each byte masked to 0xFF so that sign extension does not corrupt
            // the higher bits.
            return (0
                | (m_data[m_position++] & 0xFF) << 24 
                | (m_data[m_position++] & 0xFF) << 16
                | (m_data[m_position++] & 0xFF) << 8
                | (m_data[m_position++] & 0xFF)
            );
        }

        /** Reads an 8-byte signed integer from the current stream and advances the current position of the stream by eight bytes. */
        public long readLong() {
            // Big-endian, like readInt. The 0xFFL masks keep the shifts in long arithmetic, which
            // is needed for the shifts of 32 and above.
            return (0L 
                    | (m_data[m_position++] & 0xFFL) << 56 
                    | (m_data[m_position++] & 0xFFL) << 48
                    | (m_data[m_position++] & 0xFFL) << 40
                    | (m_data[m_position++] & 0xFFL) << 32
                    | (m_data[m_position++] & 0xFFL) << 24
                    | (m_data[m_position++] & 0xFFL) << 16
                    | (m_data[m_position++] & 0xFFL) << 8
                    | (m_data[m_position++] & 0xFFL)
                );
        }

        /** Advances the current position of the stream by the specified number of bytes. */
        public void skip(final int count) {
            // No bounds check is made here. A skip past the end only shows up on the next read.
            m_position += count;
        }
    }
}
