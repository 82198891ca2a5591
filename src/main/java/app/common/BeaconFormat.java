package app.common;

/**
 * Text of a proximity rank (Beacon.getProximity(): 0 not in area, 1 immediate .. 4 far, 5 out of
 * range or unknown distance) for logs and notifications.
 */
public final class BeaconFormat {

    private static final String[] NAMES = {"UNKNOWN", "IMMEDIATE", "NEAR", "MEDIUM", "FAR", "OUT"};

    private BeaconFormat() {
    }

    public static String getProximityName(int proximity) {
        return proximity >= 0 && proximity < NAMES.length ? NAMES[proximity] : NAMES[0];
    }

    /** For example 3 gives "3(MEDIUM)". */
    public static String formatProximity(int proximity) {
        return proximity + "(" + getProximityName(proximity) + ")";
    }
}
