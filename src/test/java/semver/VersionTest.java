/*
 * Pins down how Version checks its component range, orders, compares, prints and hashes, and what
 * message and top stack frame the null-parameter exceptions carry.
 */
package semver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import semver.checks.NullChecks;

/** semver.Version and its null checks, as their code describes them. */
public class VersionTest {

    @Test
    public void versionsAreBuiltInRangeOrderedAndPrinted() {
        assertEquals("1.6.21", Version.CURRENT.toString());
        // The hash is pinned to an exact number, so any change in how Version hashes fails here.
        assertEquals(67093, Version.CURRENT.hashCode());
        assertTrue(new Version(1, 7, 0).compareTo(Version.CURRENT) > 0);
        assertTrue(new Version(1, 6, 20).compareTo(Version.CURRENT) < 0);
        assertEquals(new Version(1, 6, 21), Version.CURRENT);
        assertNotEquals(new Version(1, 6, 22), Version.CURRENT);
        try {
            // A minor component of 256 is rejected, and the message repeats all three components
            // in dotted form.
            new Version(1, 256, 0);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Version components are out of range: 1.256.0", e.getMessage());
        }
    }

    @Test
    public void aNullParameterNamesTheCallingMethodAndTheTraceStartsThere() {
        try {
            Version.CURRENT.compareTo(null);
            fail();
        } catch (NullPointerException e) {
            assertEquals("Parameter specified as non-null is null: method semver.Version.compareTo, parameter other", e.getMessage());
            // The top frame is compareTo itself, the method whose parameter was null.
            assertEquals("compareTo", e.getStackTrace()[0].getMethodName());
        }
        try {
            NullChecks.checkNotNull(null, "name");
            fail();
        } catch (NullPointerException e) {
            assertEquals("name must not be null", e.getMessage());
            // Unlike compareTo, the top frame here is this test method rather than checkNotNull,
            // so the trace starts at the caller of the check.
            assertEquals("aNullParameterNamesTheCallingMethodAndTheTraceStartsThere", e.getStackTrace()[0].getMethodName());
        }
    }
}
