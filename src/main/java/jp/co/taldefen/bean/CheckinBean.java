/*
 * Check-in reply bean; setJson reads a "checkIn" number with getLong, alongside the inherited user
 * fields.
 */
package jp.co.taldefen.bean;

/**
 * サーバIF用.チェックインデータ用ビーン
 *
 */
public class CheckinBean
	extends UserBaseBean {

	/** チェックイン時刻 */
	private long checkIn = 0L;

	
	public CheckinBean() {
	}


	public long getCheckIn() {
		return checkIn;
	}

	public void setCheckIn(long checkIn) {
		this.checkIn = checkIn;
	}


	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		// The inherited UserBaseBean text follows the number directly, with no separator.
		return builder.append("CheckinBean [checkIn=")
					.append(checkIn)
					.append(super.toString())
		.append("]")
		.toString();
	}
}
