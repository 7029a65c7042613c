/*
 * Checks compareVersion: versions compare by numeric dot segments, so 1.10 is newer than 1.9, the
 * shorter one is padded with zeros, and a non-numeric or empty segment gives null.
 */
package com.veldetec.autodev.net

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AppUpdateCheckerTest {
    @Test fun versionsCompareByNumericSegmentsPaddedWithZeros() {
        assertEquals(1, AppUpdateChecker.compareVersion("1.10", "1.9"))
        assertEquals(-1, AppUpdateChecker.compareVersion("2", "2.0.1"))
        assertEquals(0, AppUpdateChecker.compareVersion("2.0.0", "2"))
        assertNull(AppUpdateChecker.compareVersion("1.2a", "1.2"))
        assertNull(AppUpdateChecker.compareVersion("1.2", "1..2"))
    }
}
