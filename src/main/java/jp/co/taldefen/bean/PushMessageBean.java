/*
 * Push message holder with five string properties; it does not extend BaseServerBean, so it is
 * filled only through its setters, and start and end stay raw strings.
 */
package jp.co.taldefen.bean;

/**
 * サーバIF用.PUSHメッセージ情報
 *
 */
public class PushMessageBean {

	/** アプリメッセージ */
	private String alert;
	/** 配信データ */
	private String start;
	/** 有効期限 */
	private String end;
	/** バッジ */
	private String badge;
	/** サウンド */
	private String sound;
	

	public PushMessageBean() {
	}


	public String getAlert() {
		return alert;
	}

	public String getBadge() {
		return badge;
	}

	public String getEnd() {
		return end;
	}

	public String getSound() {
		return sound;
	}

	public String getStart() {
		return start;
	}

	public void setAlert(String alert) {
		this.alert = alert;
	}

	public void setBadge(String badge) {
		this.badge = badge;
	}

	public void setEnd(String end) {
		this.end = end;
	}

	public void setSound(String sound) {
		this.sound = sound;
	}

	public void setStart(String start) {
		this.start = start;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		// Badge and sound are left out, e.g. "PushMessageBean [alert=Hi, start=s, end=e]" even
		// when both are set.
		return	 builder.append("PushMessageBean [alert=")
					.append(alert)
					.append(", start=")
					.append(start)
					.append(", end=")
		 .append(end)
		.append("]")
		.toString();
	}
}
