/*
 * Base record for a scanned BLE beacon. It holds the device, the last RSSI, a type code, an
 * uppercased UUID, service UUIDs, a status code and the last-access time. The copy constructor
 * re-applies RSSI through the overridable setRssi, which lets IBeacon rebuild its distance.
 * matches compares a UUID string against uuid and serviceUuids. getProximity turns IBeacon
 * distance, or RSSI for other types, into a level from 0 to 5, and toString shows that level by
 * its BeaconFormat name. The distance thresholds are public mutable statics, so changing one
 * affects every beacon.
 */
package app.beacon;

import android.bluetooth.BluetoothDevice;

import app.common.BeaconFormat;
import app.util.Strings;

import java.util.ArrayList;

/**
 * 基础Beacon对象,iBeacon等都继承自该对象
 * 用于获取信号等级等内容
 *
 */
public class Beacon {

    //用于计算proximity等级的距离阈值
    static public double immediateDistance              = 0.20;
    /**
     * Upper bounds are exclusive and checked in ascending order in getProximity, so they must stay
     * increasing.
     */
    static public double nearDistance                   = 1.00;
    static public double mediumDistance                 = 2.00;
    static public double farDistance                    = 7.00;

    //蓝牙设备
    protected  BluetoothDevice  device      = null;
    //信号强度
    protected int rssi                      = 0;

    //beacon类型
    protected int     beaconType            = 0;

    /**
     * Starts empty rather than null; matches calls size() on it with no null check, so it must not
     * be set to null.
     */
    protected ArrayList<String> serviceUuids    = new ArrayList<String>();
    //beacon UUID
    protected String  uuid                      = null;

    /**
     * beacon状态
     */

    private int beaconStatus = 0;
    /**
     * Status codes; the default 0 matches none of them, which toString prints as UNKOWN and
     * getProximity turns into level 0.
     */
    public static final int BEACON_STATUS_AUTH = 1;
    public static final int BEACON_STATUS_IN_AREA = 2;
    public static final int BEACON_STATUS_OUT_AREA = 3;

    /**
     * beacon种类
     *
     */
    public static final int BLE                         = 1;
    /**
     * Type codes returned by getBeaconType; 0 is used for an unknown type.
     */
    public static final int IBEACON                     = 2;
    public static final int EDDYSTONE                   = 3;

    /**
     * 更新时间戳
     *
     */
    protected long                lastAccessTime          = 0;

    /**
     * Returns null when no device has been set.
     */
    public String getDeviceAddress(){
        if(this.device != null) {
            return device.getAddress();
        }

        return null;
    }

    /**
     * For an IBeacon the setRssi override runs before IBeacon's own fields are set, so txPower is
     * 0 and the distance is -1.0 until the IBeacon constructor copies them.
     */
    public Beacon(Beacon iBeaconPdu) {
        this.beaconType     = iBeaconPdu.getBeaconType();
        this.device                 = iBeaconPdu.device;
        this.rssi                   = iBeaconPdu.rssi;
        this.setRssi(this.rssi);

        // The list is shared, not copied, so later changes through either beacon are seen by both.
        serviceUuids                = iBeaconPdu.serviceUuids;
        lastAccessTime              = iBeaconPdu.lastAccessTime;
        // Goes through setUuid, so the copied UUID is uppercased again.
        this.setUuid(iBeaconPdu.uuid);
        this.beaconStatus           = iBeaconPdu.beaconStatus;
    }

    public Beacon() {
    }

    /**
     * 返回BeaconType
     * 0-UNKOWN
     * 1-BLE
     * 2-IBeacon
     * 3-EddyStone
     */
    public int getBeaconType()
    {
        return this.beaconType;
    }

    /**
     * 返回设备
     */
    public BluetoothDevice getDevice() {
        return device;
    }
    /**
     *  最后访问时间戳
     */
    public long getLastAccessTime() {
        return lastAccessTime;
    }
    /**
     * 接收时的功率
     */
    public int getRssi() {
        return rssi;
    }

    public ArrayList<String> getServiceUuids() {
        return serviceUuids;
    }

    public int getBeaconStatus() {
        return beaconStatus;
    }

    /**
     * 返回UUID
     */
    public String getUuid() {
        return uuid;
    }
    /**
     * UUID是否匹配
     */
    public boolean matches(String uuid )
    {
        // A null UUID never matches anything.
        if(uuid == null) {
            return false;
        }

        if( this.beaconType == Beacon.IBEACON ) {
            if( uuid.equals(this.uuid) ){
                return true;
            }
        }

        // The comparison is case-sensitive against the uppercased uuid, so "abcd" does not match a
        // stored "ABCD". Service UUIDs are compared exactly as stored.
        if( this.uuid != null ) {
            if( uuid.equals(this.uuid) ) {
                return true;
            }
        }

        if( serviceUuids.size() > 0 ){
            for(String serviceUuid: serviceUuids){
                if( uuid.equals(serviceUuid) ){
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 设置BeaconType
     */
    public void setBeaconType(int beaconType) {
        this.beaconType = beaconType;
    }
    /**
     * 设置硬件设备
     */
    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    /**
     * 设置最后访问时间
     */
    public void setLastAccessTime(long lastAccessTime) {
        this.lastAccessTime = lastAccessTime;
    }
    /**
     * 设置rssi
     */
    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
    /**
     * 设置服务UUID列表
     */
    public void setServiceUuids(ArrayList<String> serviceUuids) {
        this.serviceUuids = serviceUuids;
    }
    /**
     *  设置beacon状态
     */
    public void setBeaconStatus(int beaconStatus) {
        this.beaconStatus = beaconStatus;
    }
    /**
     *设置UUID(转为大写)
     */
    public void setUuid(String aUuid) {
        uuid = aUuid != null ? aUuid.toUpperCase() : null;
    }

    @Override
    public String toString() {
        String mac = device != null ? device.getAddress() : "null";
        // Stays "null" only when the list is null or empty.
        String strServiceUuids = "null";
        if( this.serviceUuids != null  && this.serviceUuids.size() > 0 )
        {
            strServiceUuids = "";
            for( String serviceUuid : this.serviceUuids)
            {
                // Each entry is joined with a leading comma, so ["A","B"] becomes ",A,B".
                strServiceUuids = Strings.concat3(strServiceUuids, ",", serviceUuid);
            }
        }

        String strBeaconType = "UNKOWN";
        if(this.beaconType == BLE)
        {
            strBeaconType = "BLE";
        }
        else  if(this.beaconType == IBEACON)
        {
            strBeaconType = "IBEACON";
        }
        else  if(this.beaconType == EDDYSTONE)
        {
            strBeaconType = "EDDYSTONE";
        }

        // Builds the prefix up to "beaconStatus=", and the status word is appended next.
        strBeaconType = Strings.newBuilder("Beacon [device=").append(mac).append(",beaconType=").append(strBeaconType).append(",beaconStatus=").toString();
        if(this.beaconStatus == BEACON_STATUS_AUTH)
        {
            strBeaconType = Strings.concat(strBeaconType, "CONNECT");
        }
        else if(this.beaconStatus == Beacon.BEACON_STATUS_IN_AREA)
        {
            strBeaconType = Strings.concat(strBeaconType, "ENTER");
        }
        else if(this.beaconStatus == Beacon.BEACON_STATUS_OUT_AREA)
        {
            strBeaconType = Strings.concat(strBeaconType, "EXIT");
        }else
        {
            strBeaconType = Strings.concat(strBeaconType, "UNKOWN");
        }


        return strBeaconType + ",rssi=" + rssi + ",proximity="  + BeaconFormat.getProximityName(this.getProximity()) +",uuid="+ uuid + ",serviceUuid=("+
                strServiceUuids + "),lastAccessTime=" + lastAccessTime + "]";
    }

    /**
     * 根据距离或信号强度返回接近程度等级
     */
    public int getProximity(){
        // Only IN_AREA beacons get a level from 1 to 5; every other status yields 0.
        if(this.beaconStatus == BEACON_STATUS_IN_AREA) {
            if( this.beaconType == IBEACON ) {
                // The cast needs the object to really be an IBeacon whenever beaconType is
                // IBEACON; a plain Beacon given that type would throw ClassCastException.
                double d = ((IBeacon)this).getDistance();
                // Example: a distance of 1.5 fails the 0.20 and 1.00 tests, passes the 2.00 test,
                // and returns 3. The value -1.0 means the distance is unknown and maps to 5.
                if( d == -1.0 ){
                    return 5;
                }
                else if ( d < Beacon.immediateDistance ) {
                    return 1;
                }
                else if ( d < Beacon.nearDistance ) {
                    return 2;
                }
                else if ( d < Beacon.mediumDistance ) {
                    return 3;
                }
                else if ( d < Beacon.farDistance ) {
                    return 4;
                }

                return 5;
            }else{
                // Beacons other than iBeacons get only two levels: for example, an RSSI of -40
                // gives 3, while -50 or below gives 5.
                if( this.rssi > -50 ) {
                    return 3;
                }
                return 5;
            }
        }
        else{
            return 0;
        }
    }
}
