package com.belsaro.mdc.android.advancedfeatures.barcode.mlkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MLKitBarcodeScanningProcessorTest {

	@Test
	public void overlayRulesMatchLiteralOrRegexAndAreReplacedOrRemoved() {
		MLKitBarcodeScanningProcessor processor = new MLKitBarcodeScanningProcessor(null,
				Collections.singletonList(new MLKitBarcodeOverlay("800[0-9]+", true, "ours", "#FFFFFF", "#0000FF")));
		processor.addBarcodeOverlay("ABC", false, "first", "#000000", "#00FF00");
		processor.addBarcodeOverlay("ABC", false, "second", "#000000", "#FF0000");

		assertEquals("second", processor.findBarcodeOverlay("ABC").getText());
		assertEquals(Color.RED, processor.findBarcodeOverlay("ABC").getOverlayColor());
		assertEquals("ours", processor.findBarcodeOverlay("8001234").getText());
		assertNull(processor.findBarcodeOverlay("x8001234"));
		assertNull(processor.findBarcodeOverlay("abc"));

		processor.removeBarcodeOverlay("ABC", false);
		assertNull(processor.findBarcodeOverlay("ABC"));
	}
}
