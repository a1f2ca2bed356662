/*
 * Checks BeaconParser.parse on a full advertising record. It covers the three identifiers,
 * manufacturer, transmit power, distance, timestamp and an extra data field read at a fixed
 * offset. It then covers a record where the extra field lies outside the data and one whose
 * manufacturer data is too short to parse.
 */
package belsaro.com.gulliverbeaconlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BeaconParserTest {

	@Test
	public void readsIBeaconFramesAndExtraFields() {
		// Flags AD, then the iBeacon manufacturer AD (Apple 0x004C), then a service data AD
		byte[] record = {
				0x02, 0x01, 0x06,
				0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15,
				(byte) 0xE2, (byte) 0xC5, 0x6D, (byte) 0xB5, (byte) 0xDF, (byte) 0xFB, 0x48, (byte) 0xD2,
				(byte) 0xB0, 0x60, (byte) 0xD0, (byte) 0xF5, (byte) 0xA7, 0x10, (byte) 0x96, (byte) 0xE0,
				0x00, 0x07, 0x01, 0x2C, (byte) 0xC5,
				0x04, 0x16, 0x0F, 0x18, 0x5A };
		// The battery field is one byte at offset 34, the last byte of this 35-byte record, and
		// the test expects it to read as 90.
		BeaconParser parser = new BeaconParser().addExtraDataField(new ExtraDataField("battery", 34, 1));
		Beacon beacon = parser.parse(record, -59, 1234L);

		assertEquals("e2c56db5-dffb-48d2-b060-d0f5a71096e0", beacon.getId1().toString());
		assertEquals("7", beacon.getId2().toString());
		assertEquals(300, beacon.getId3().toInt());
		assertEquals(0x004C, beacon.getManufacturer());
		assertEquals(-59, beacon.getTxPower());
		// The value -59 passed to parse matches the transmit power read back, and in that case the
		// distance is expected to come out as exactly 1.0.
		assertEquals(1.0, beacon.getDistance(), 1e-9);
		assertEquals(1234L, beacon.getTimeStamp());
		assertTrue(beacon.isExtraDataFields());
		assertEquals(90, beacon.getExtraDataFieldInt("battery"));

		// Offset 60 lies past the end of the record, so the parse still succeeds but reports no
		// extra data fields.
		assertFalse(new BeaconParser().addExtraDataField(new ExtraDataField("battery", 60, 1)).parse(record, -70, 0).isExtraDataFields());
		// A manufacturer structure too short to hold the frame makes parse return null rather than
		// throw.
		assertNull(parser.parse(new byte[] { 0x02, 0x01, 0x06, 0x03, (byte) 0xFF, 0x4C, 0x00 }, -70, 0));
	}
}
