/*
 * Checks JSUtils escaping: quoteParameter escapes quotes, backslashes, control characters and
 * U+2028 and maps null to empty; escapeJsonParameter also wraps its result in single quotes.
 */
package com.belsaro.mdc.android.script.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JSUtilsTest {

	@Test
	public void parametersBecomeSafeJavaScriptStringLiterals() {
		assertEquals("it\\'s \\\"a\\\"\\nC:\\\\x\\t\\u2028", JSUtils.quoteParameter("it's \"a\"\nC:\\x\t\u2028"));
		assertEquals("", JSUtils.quoteParameter(null));
		assertEquals("'{\\\"k\\\":\\\"l\\'x\\\"}'", JSUtils.escapeJsonParameter("{\"k\":\"l'x\"}"));
		assertEquals("''", JSUtils.escapeJsonParameter(""));
	}
}
