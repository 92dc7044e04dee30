/*
 * Pins down small utility rules: server URL and password validation, round trips of stored string
 * forms, database escaping, byte-progress formatting and the SdsStates counters.
 */
package eu.symevia.sds.client.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.symevia.sds.client.SdsStates;
import eu.symevia.sds.client.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Test
    public void serverUrlsAreBaseUrlsWithoutPathOrTrailingSlash() {
        // A scheme with host and port passes; a trailing slash, a path or an ftp scheme is
        // rejected.
        assertTrue(ValidationUtils.checkIsValidServerUrl("https://sds.example.test:8443"));
        assertFalse(ValidationUtils.checkIsValidServerUrl("https://sds.example.test/"));
        assertFalse(ValidationUtils.checkIsValidServerUrl("https://sds.example.test/api"));
        assertFalse(ValidationUtils.checkIsValidServerUrl("ftp://sds.example.test"));
        // All-lowercase fails even with a digit and symbol; mixed case passes.
        assertFalse(ValidationUtils.checkIsPasswordSecure("alllower1!", true));
        assertTrue(ValidationUtils.checkIsPasswordSecure("Mixed-Case-1", true));
    }

    @Test
    public void storedFormsRoundTrip() {
        // An empty array comes back empty after join and split, not as one empty string.
        assertArrayEquals(new String[0], StringUtils.split(StringUtils.join(new String[0])));
        assertArrayEquals(new String[]{"sql", "radius"}, StringUtils.split(StringUtils.join(new String[]{"sql", "radius"})));
        // %, _ and the backslash each get a backslash in front; * is left as it is.
        assertEquals("50\\%\\_a\\\\b*", DbUtils.escapeString("50%_a\\b*"));
        // a transfer of 5,100 bytes counts in KB (0..5), and its label says so
        assertEquals(5, FormatUtils.calculateTotalBytesProgress(5100));
        // The format has two integer placeholders and the KB unit for this size.
        assertEquals("%1d/%2d KB", FormatUtils.createReadableByteIntervalFormat(5100));

        SdsStates states = TestSupport.app().getStates();
        // Before any camera upload the last ID is -1.
        assertEquals(-1, states.getLastCameraUploadId());
        // Batch IDs start at 1 or more, and every call uses one up: the next call returns one
        // higher.
        int first = states.getUploadBatchId();
        assertTrue(first >= 1);
        assertEquals(first + 1, states.getUploadBatchId());
    }
}
