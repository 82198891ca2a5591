/*
 * Extends Beacon with major, minor, txPower and an estimated distance. Each setRssi call
 * recomputes distance from the current txPower. setTxPower does not recompute it, so it must run
 * before setRssi or updateDistance for the estimate to use it. The matchesMajor and
 * matchesMajorMinor methods add major and minor filters on top of the UUID match, with -1 meaning
 * any value.
 */
package app.beacon;

import app.util.Strings;

/**
 * iBeacon类定义,基于Beacon类基础上
 *
 */
public class IBeacon extends Beacon{

    protected int           major                   = 0;
    protected int           minor                   = 0;
    /**
     * 0.0 until updateDistance or setDistance runs; -1.0 means it could not be computed.
     */
    protected double        distance;

    /**
     * 信号功率
     */
    protected int           txPower                 = 0;

    @Override
    public void setRssi(int rssi) {
        super.setRssi(rssi);
        updateDistance(this.rssi);
    }

    /**
     * 根据rssi与txPower估算距离,无法计算时为-1.0
     */
    public void updateDistance(int cs) {
        // A zero txPower or zero RSSI leaves the result at -1.0.
        double distance = -1.0;

        if(this.txPower != 0 && cs != 0){
            // RSSI and txPower are usually both negative, so the ratio is positive and is near 1
            // when the signal matches the calibrated power.
            double ratio = cs * 1.0/ this.txPower;
            if (ratio < 1.0) {
                // Example: RSSI -50 with txPower -59 gives a ratio of about 0.847, and 0.847 to
                // the power 10 is about 0.19.
                distance = Math.pow(ratio, 10);
            }else {
                // Example: RSSI -59 with txPower -59 gives a ratio of 1.0, so 0.89976 + 0.111 =
                // 1.01076.
                double accuracy =  (0.89976) * Math.pow(ratio, 7.7095) + 0.111;
                distance = accuracy;
            }
        }
        this.distance = distance;
    }

    public IBeacon() {
    }

    //从已有Beacon复制创建
    public IBeacon(Beacon beacon){
        super(beacon);
        if (beacon instanceof IBeacon) {
            this.major = ((IBeacon) beacon).major;
            this.minor = ((IBeacon) beacon).minor;
            this.txPower = ((IBeacon) beacon).txPower;
            // The super call computed distance while txPower was still 0, so it is recomputed now
            // that txPower is copied. If the source was not an IBeacon, distance stays -1.0.
            updateDistance(this.rssi);
        }
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }
    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    @Override
    public int getBeaconType()
    {
        // Ignores the beaconType field, so getProximity always uses the distance path for an
        // IBeacon.
        return IBEACON;
    }
    /**
     * 重载父方法,判断UUID是否匹配
     */
    @Override
    public boolean matches(String uuid )
    {
        // Checks only the stored uuid and not the service UUIDs; the comparison is case-sensitive
        // against the uppercased value.
        if(uuid != null && uuid.equals(this.uuid)) {
            return true;
        }

        return false;
    }
    /**
     * 返回计算距离
     */
    public double getDistance() {
        return distance;
    }
    /**
     * 返回Major
     */
    public int getMajor() {
        return major;
    }
    /**
     * 返回Minor
     */

    public int getMinor() {
        return minor;
    }

    @Override
    public String toString() {
        return Strings.newBuilder("iBeacon [Beacon=").append(super.toString()).append(",major=").append(major).append(",minor=").append(minor).append(",txPower=").append(txPower).append(",distance=").append(distance).append("]").toString();
    }

    public int getTxPower() {
        return txPower;
    }

    /**
     * A major of -1 means any major; otherwise both the UUID and the major must match.
     */
    public boolean matchesMajor( String uuid, int major ) {
        boolean b = this.matches(uuid);
        if( major == -1 ) {
            return b;
        }
        else{
            return b && major == this.major;
        }
    }

    /**
     * When major is -1, minor is ignored even if it is set. For example, (u, 3, -1) checks only
     * the UUID and major 3.
     */
    public boolean matchesMajorMinor( String uuid, int major, int minor ) {
        if( major == -1 ) {
            return this.matches(uuid);
        }
        else if( minor == -1 ) {
            return this.matchesMajor(uuid, major);
        }
        else{
            return this.matchesMajor(uuid, major) && minor == this.minor;
        }
    }
    /**
     * 设置距离
     */
    public void setDistance(double distance) {
        this.distance = distance;
    }
    /**
     * 设置major
     */
    public void setMajor(int major) {
        this.major = major;
    }
}
