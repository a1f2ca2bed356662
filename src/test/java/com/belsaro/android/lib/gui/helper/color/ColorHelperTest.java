/*
 * Checks ColorHelper's hex parsing with a fallback value, its hex formatting and its darkening.
 */
package com.belsaro.android.lib.gui.helper.color;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorHelperTest {

	@Test
	public void hexColoursParseFormatAndDarken() {
		// Six hex digits get full alpha and eight keep their own alpha, while blank, null, non-hex
		// or three-digit text return the fallback 7.
		assertEquals(0xFFCC0000, ColorHelper.getFromHex("#CC0000", 7));
		assertEquals(0xFF669900, ColorHelper.getFromHex(" 669900 ", 7));
		assertEquals(0x800099CC, ColorHelper.getFromHex("#800099CC", 7));
		assertEquals(7, ColorHelper.getFromHex("", 7));
		assertEquals(7, ColorHelper.getFromHex(null, 7));
		assertEquals(7, ColorHelper.getFromHex("#GG0000", 7));
		assertEquals(7, ColorHelper.getFromHex("#FFF", 7));

		assertEquals("#0099CC", ColorHelper.getHexColor(0xFF0099CC));

		// With 50, each channel of (200, 100, 0) is expected to halve to (100, 50, 0).
		int darker = ColorHelper.getDarkerColor(Color.rgb(200, 100, 0), 50);
		assertEquals(Color.rgb(100, 50, 0), darker);
	}
}
