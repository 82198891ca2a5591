/*
 * An immutable three-part version number whose ordering, equality and hash all come from one
 * packed int; CURRENT is fixed at 1.6.21 by the static initializer.
 */
package semver;

import semver.checks.NullChecks;

public final class Version implements Comparable<Version> {
    public static final Version CURRENT;
    private final int major;
    private final int minor;
    private final int patch;
    // major, minor and patch packed into one int, one byte each
    private final int packed;

    /**
     * Each part must be between 0 and 255, or IllegalArgumentException is thrown naming all three
     * values; for example, 1.6.21 packs to 65536 + 1536 + 21 = 67093.
     */
    public Version(int major, int minor, int patch) {
        super();
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        boolean inRange;
        if (major >= 0 && major < 256) {
            inRange = true;
        } else {
            inRange = false;
        }

        if (inRange) {
            if (minor >= 0 && minor < 256) {
                inRange = true;
            } else {
                inRange = false;
            }

            if (inRange) {
                if (patch >= 0 && patch < 256) {
                    inRange = true;
                } else {
                    inRange = false;
                }

                if (inRange) {
                    int majorBits = major << 16;
                    int minorBits = minor << 8;
                    this.packed = majorBits + minorBits + patch;
                    return;
                }
            }
        }

        String message = "Version components are out of range: " + major + "." + minor + "." + patch;
        throw new IllegalArgumentException(message.toString());
    }

    /**
     * Plain subtraction cannot overflow because packed values lie between 0 and 16777215; 1.6.21
     * minus 1.5.0 gives 67093 - 66816 = 277, which is positive.
     */
    public int compareTo(Version other) {
        NullChecks.checkNotNullParameter(other, "other");
        return this.packed - other.packed;
    }

    /**
     * Two versions are equal exactly when their packed values match, which agrees with compareTo
     * and hashCode.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else {
            boolean result;
            check: {
                if (other instanceof Version) {
                    Version otherVersion = (Version)other;
                    if (this.packed == otherVersion.packed) {
                        result = true;
                        break check;
                    }
                }

                result = false;
            }

            return result;
        }
    }

    public int hashCode() {
        return this.packed;
    }

    /**
     * Built from the separate fields, so the parts print without padding, for example 1.6.21.
     */
    public String toString() {
        return "" + this.major + '.' + this.minor + '.' + this.patch;
    }

    static {
        CURRENT = new Version(1, 6, 21);
    }
}
