/*
 * Holds a shop beacon record for the logged-in user, with registration and next-scan times parsed
 * from text. The two string setters parse "yyyy-MM-dd kk:mm:ss" text into Date values.
 * isRegisteredToday compares the registration's calendar day with today's, and toString prints
 * both dates back with a 0–23 hour pattern.
 */
package app.beacon2;

import app.util.Strings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * ログイン中のユーザーのBeaconの状態を表すエンティティです。
 *
 */
public class BeaconState {

	/** 店舗SID */
	private int shopSid;

	/** 登録日時 */
	private Date regist;

	/** 店舗名 */
	private String shopName;

	/** 店舗分類 */
	private int classId;

	/** Beaconの調査間隔(hour) */
	private int intervalHour;

	/** Beaconの調査間隔(Day) */
	private int intervalDay;

	/** 次回Beaconスキャン日時 */
	private Date nextScan;

	/**
	 * Only ParseException is caught, so unparsable text stores null instead of throwing; kk is the
	 * 1–24 hour field.
	 */
	public void setNextScan(String nextScanString) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.JAPAN);

		Date nextScan = null;

		try {
			nextScan = sdf.parse(nextScanString);
		} catch (ParseException e) {
		}

		this.nextScan = nextScan;
	}

	/**
	 * Same parsing rules as setNextScan: text that fails to parse stores null.
	 */
	public void setRegist(String registString) {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.JAPAN);

		Date regist = null;

		try {
			regist = sdf.parse(registString);
		} catch (ParseException e) {
		}

		this.regist = regist;
	}

	/**
	 * @return the classId
	 */
	public int getClassId() {
		return classId;
	}

	/**
	 * @return the nextScan
	 */
	public Date getNextScan() {
		return nextScan;
	}

	/**
	 * @return the shopName
	 */
	public String getShopName() {
		return shopName;
	}

	/**
	 * @return the shopSid
	 */
	public int getShopSid() {
		return shopSid;
	}

	/**
	 * 登録日が今日かどうかを返します。
	 */
	public boolean isRegisteredToday() {
		Calendar.getInstance();

		// Comparing yyyyMMdd strings matches on the calendar day in the default time zone, so a
		// registration at 00:05 still counts as today at 23:59 of that day.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.JAPAN);
		String now = sdf.format(new Date(System.currentTimeMillis()));
		// A null registration gives null here, and equals then returns false.
		String registDate = (this.regist == null) ? null : sdf.format(this.regist);

		return now.equals(registDate);
	}

	/**
	 * @param classId
	 *            the classId to set
	 */
	public void setClassId(int classId) {
		this.classId = classId;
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
	 * @param shopName
	 *            the shopName to set
	 */
	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	/**
	 * @param shopSid
	 *            the shopSid to set
	 */
	public void setShopSid(int shopSid) {
		this.shopSid = shopSid;
	}

	@Override
	public String toString() {

		// Missing dates print as empty strings rather than "null".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);

		String regist = "";
		if (this.regist != null) {
			regist = sdf.format(this.regist);
		}

		String nextScan = "";
		if (this.nextScan != null) {
			nextScan = sdf.format(this.nextScan);
		}

		return Strings.newBuilder("BeaconStateBean [shopSid=").append(shopSid).append(",regist=").append(regist).append(",shopName=").append(shopName)
				.append(",classId=").append(classId).append(",intervalHour=").append(intervalHour).append(",intervalDay=").append(intervalDay)
				.append(",nextScan=").append(nextScan).append("]").toString();
	}

}
