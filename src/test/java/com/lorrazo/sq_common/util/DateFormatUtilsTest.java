/*
 * Checks that a date-time string parses to milliseconds that format back to the same text, both to
 * the second and cut to the minute, and that text in another layout parses to null.
 */
package com.lorrazo.sq_common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateFormatUtilsTest {

	@Test
	public void dateTextRoundTripsThroughMillis() {
		String millis = DateFormatUtils.parseDateToMillis("2026-03-01 08:15:42");
		assertEquals("2026-03-01 08:15:42", DateFormatUtils.formatMillisToDateTime(millis));
		assertEquals("2026-03-01 08:15", DateFormatUtils.formatMillisToMinute(millis));
		// A date written out in words does not match the expected layout, so the parse returns
		// null instead of a value.
		assertNull(DateFormatUtils.parseDateToMillis("1 March 2026"));
	}
}
