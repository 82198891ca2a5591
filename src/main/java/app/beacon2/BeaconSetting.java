package app.beacon2;

import app.util.Strings;

/**
 * Holds the beacon service settings as given. Nothing is validated, so unset numbers stay 0 and
 * unset times stay null.
 */
public class BeaconSetting {

	/** Beaconの生存更新頻度 */
	private long refreshFreq;

	/** Beaconサービス開始時間 */
	private String startTime;

	/** Beaconサービス終了時間 */
	private String endTime;

	/** Beaconサービスを停止するユーザーのバッテリー値 */
	private int stopBattery;

	/** Beaconモニタリング頻度 */
	private long monitoringFreq;

	/**
	 * @return the endTime
	 */
	public String getEndTime() {
		return endTime;
	}

	/**
	 * @return the monitoringFreq
	 */
	public long getMonitoringFreq() {
		return monitoringFreq;
	}

	/**
	 * @return the refreshFreq
	 */
	public long getRefreshFreq() {
		return refreshFreq;
	}

	/**
	 * @return the startTime
	 */
	public String getStartTime() {
		return startTime;
	}

	/**
	 * @return the stopBattery
	 */
	public int getStopBattery() {
		return stopBattery;
	}

	/**
	 * @param endTime
	 *            the endTime to set
	 */
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	/**
	 * @param monitoringFreq
	 *            the monitoringFreq to set
	 */
	public void setMonitoringFreq(long monitoringFreq) {
		this.monitoringFreq = monitoringFreq;
	}

	/**
	 * @param refreshFreq
	 *            the refreshFreq to set
	 */
	public void setRefreshFreq(long refreshFreq) {
		this.refreshFreq = refreshFreq;
	}

	/**
	 * @param startTime
	 *            the startTime to set
	 */
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	/**
	 * @param stopBattery
	 *            the stopBattery to set
	 */
	public void setStopBattery(int stopBattery) {
		this.stopBattery = stopBattery;
	}

	@Override
	public String toString() {
		// The labels here use beacon-prefixed names, not the field names. For example, startTime
		// prints as beaconStaTime.
		return Strings.newBuilder("BeaconSettingBean [beaconRefreshFreq=").append(refreshFreq).append(",beaconStaTime=").append(startTime)
				.append(",beaconEndTime=").append(endTime).append(",beaconStopBat=").append(stopBattery).append(",beaconMonitoringFreq=")
				.append(monitoringFreq).append("]").toString();
	}

}
