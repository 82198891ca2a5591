/*
 * Holds one registered beacon and merges live scan readings into it. While the state is 1, offer
 * accepts a reading if its device address is already known, or if it matches this entry's type and
 * UUID (and, for type 2, also its major and minor). addBeacon keeps the latest reading per
 * address, picks the nearest recent one, and copies its status, time, RSSI and, for type 2,
 * transmit power into this object's inherited fields. copyFrom lets a new instance with the same
 * beaconSid take over an older one's readings and signal data.
 */
package app.beacon2;

import app.beacon.Beacon;
import app.beacon.IBeacon;
import app.util.Strings;

import java.util.HashMap;
import java.util.Map;

/**
 * アプリに登録されているBeaconを表すエンティティです。
 *
 */
public class BeaconInfo extends IBeacon {

	/** BeaconのSID */
	private int beaconSid;

	/** 店舗SID */
	private int shopSid;

	/** 緯度 */
	private double latitude;

	/** 経度 */
	private double longitude;

	/** Beaconの調査間隔(hour) */
	private int intervalHour;

	/** Beaconの調査間隔(Day) */
	private int intervalDay;

	/** 採用中の最も近いBeacon */
	private Beacon nearestBeacon;

	/** 状態(1のときのみBeaconを受け付ける) */
	private int state = 1;

	/**
	 * Latest reading per device address; a later reading from the same address replaces the
	 * earlier one.
	 */
	private Map<String, Beacon> beacons = new HashMap<String, Beacon>();

	public BeaconInfo() {
		super();
	}

	/**
	 * 条件に合うBeaconであれば取り込みます。
	 */
	public boolean offer(Beacon beacon) {

		if (state == 1) {
			String deviceAddress = beacon.getDeviceAddress();
			// A known address is accepted without re-checking type, UUID, major or minor.
			if (beacons.containsKey(deviceAddress)) {
				addBeacon(beacon);
				return true;
			}

			// A type 2 reading that passes type and UUID but fails the major/minor check falls
			// through to the final return false.
			if (beacon.getBeaconType() == beaconType && beacon.matches(getUuid())) {
				if (beacon.getBeaconType() == 2) {
					IBeacon iBeacon = (IBeacon) beacon;
					if (iBeacon.matchesMajorMinor(this.uuid, major, minor)) {
						addBeacon(beacon);
						return true;
					}
				} else {
					addBeacon(beacon);
					return true;
				}
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * beaconSidが同じ場合のみ状態をコピーします。
	 *
	 * @param beaconInfo
	 */
	public void copyFrom(BeaconInfo beaconInfo) {
		// A different beaconSid leaves this object unchanged.
		if (beaconSid != beaconInfo.beaconSid) {
			return;
		}

		// The map is shared, not copied, so readings added later through either object appear in
		// both.
		beacons = beaconInfo.beacons;

		state = beaconInfo.state;
		setBeaconType(beaconInfo.beaconType);
		setDevice(beaconInfo.getDevice());
		setLastAccessTime(beaconInfo.getLastAccessTime());
		setTxPower(beaconInfo.getTxPower());
		setRssi(beaconInfo.getRssi());
		setServiceUuids(beaconInfo.getServiceUuids());
		setBeaconStatus(beaconInfo.getBeaconStatus());
	}

	/**
	 * @return the beaconSid
	 */
	public int getBeaconSid() {
		return beaconSid;
	}

	/**
	 * @return the latitude
	 */
	public double getLatitude() {
		return latitude;
	}

	/**
	 * @return the longitude
	 */
	public double getLongitude() {
		return longitude;
	}

	/**
	 * @return the state
	 */
	public int getState() {
		return state;
	}

	/**
	 * @return the shopSid
	 */
	public int getShopSid() {
		return shopSid;
	}

	public void addBeacon(Beacon aBeacon) {
		String aDeviceAddress = aBeacon.getDeviceAddress();
		beacons.put(aDeviceAddress, aBeacon);

		// With a single entry no comparison is made and the earlier choice is kept; the null check
		// below fills it on first use.
		if (beacons.size() <= 1) {
			// 発見したBeaconが一つしかない場合は比較しない
		} else {
			// Freshness is measured against the new reading's own access time, not the clock, so
			// the new reading always qualifies.
			long now = aBeacon.getLastAccessTime();
			this.nearestBeacon = null;
			for (Map.Entry<String, Beacon> ent : beacons.entrySet()) {
				Beacon beacon = ent.getValue();
				// Example: with now at 50000 ms, a reading from 39000 is skipped (below 40000),
				// while one from 41000 competes.
				if (beacon.getLastAccessTime() < now - 1000 * 10) {
					// 10秒以上前に取得されたBeaconは除外
					continue;
				}

				// nearestBeacon was reset above, so only fresh readings compete.
				if (nearestBeacon == null) {
					// まだ未選択の場合は無条件で採用する
					this.nearestBeacon = beacon;
					continue;
				}

				// Type 2 readings are ranked by smaller distance, other types by larger RSSI; on a
				// tie, the reading met first in hash order is kept.
				if (this.beaconType == 2) {

					IBeacon nearestBeaconAsIBeacon = (IBeacon) nearestBeacon;
					IBeacon beaconAsIBeacon = (IBeacon) beacon;
					if (nearestBeaconAsIBeacon.getDistance() > beaconAsIBeacon.getDistance()) {
						// より距離が短いBeaconを発見した場合はnearestBeaconを書き換える
						this.nearestBeacon = beacon;
					}
				} else {
					if (nearestBeacon.getRssi() < beacon.getRssi()) {
						// より信号が良好なものを発見した場合はnearestBeaconを書き換える
						this.nearestBeacon = beacon;
					}
				}
			}
		}
		// Reached when only one reading exists and none was chosen before.
		if (nearestBeacon == null) {
			this.nearestBeacon = aBeacon;
		}

		setBeaconStatus(nearestBeacon.getBeaconStatus());

		long lastAccessTime = nearestBeacon.getLastAccessTime();
		setLastAccessTime(lastAccessTime);

		// Transmit power is copied only for type 2, so other types keep their previous value.
		if (this.beaconType == 2) {
			IBeacon nearestBeaconInIBeacon = (IBeacon) nearestBeacon;

			int txPower = nearestBeaconInIBeacon.getTxPower();
			setTxPower(txPower);
		}

		int rssi = nearestBeacon.getRssi();
		setRssi(rssi);
	}

	/**
	 * @param beaconSid
	 *            the beaconSid to set
	 */
	public void setBeaconSid(int beaconSid) {
		this.beaconSid = beaconSid;
	}

	/**
	 * @param intervalDay
	 *            the intervalDay to set
	 */
	public void setIntervalDay(int intervalDay) {
		this.intervalDay = intervalDay;
	}

	/**
	 * @param intervalHour
	 *            the intervalHour to set
	 */
	public void setIntervalHour(int intervalHour) {
		this.intervalHour = intervalHour;
	}

	/**
	 * @param latitude
	 *            the latitude to set
	 */
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	/**
	 * @param longitude
	 *            the longitude to set
	 */
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * @param state
	 *            the state to set
	 */
	public void setState(int state) {
		this.state = state;
	}

	/**
	 * @param shopSid
	 *            the shopSid to set
	 */
	public void setShopSid(int shopSid) {
		this.shopSid = shopSid;
	}

	@Override
	public int getBeaconType() {
		return beaconType;
	}

	@Override
	public String toString() {
		return Strings.newBuilder("BeaconInfoBean [beaconSid=").append(beaconSid).append(",beacon=").append(super.toString()).append(",shopSid=")
				.append(shopSid).append(",intervalDay=").append(intervalDay).append(",intervalHour=").append(intervalHour).append(",latitude=")
				.append(latitude).append(",longitude=").append(longitude).append("]").toString();
	}

}
