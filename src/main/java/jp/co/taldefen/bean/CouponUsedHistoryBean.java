/*
 * Usage-history reply bean filled by BaseServerBean.setJson: messSid and shopSid are read with
 * getInt, and usedTime is kept as the server's string without parsing.
 */
package jp.co.taldefen.bean;

/**
 * サーバIF用.利用履歴
 *
 */
public class CouponUsedHistoryBean
	extends BaseServerBean {

	/** クーポンID */
	private int messSid;
	/** 使用日時 */
	private String usedTime;
	/** 店舗SID */
	private int shopSid;


	public CouponUsedHistoryBean() {
	}


	public int getMessSid() {
		return messSid;
	}

	public int getShopSid() {
		return shopSid;
	}

	public String getUsedTime() {
		return usedTime;
	}

	public void setMessSid(int messSid) {
		this.messSid = messSid;
	}

	public void setShopSid(int shopSid) {
		this.shopSid = shopSid;
	}

	public void setUsedTime(String usedTime) {
		this.usedTime = usedTime;
	}


	@Override
	public String toString() {
		// Leaves out the inherited error value, e.g. "CouponUsedHistoryBean [messSid=3,
		// usedTime=null, shopSid=0]" for a bean with only messSid set.
		StringBuilder builder = new StringBuilder()
		.append("CouponUsedHistoryBean [")
			.append("messSid=")
			.append(messSid)
			.append(", usedTime=")
			.append(usedTime)
			.append(", shopSid=")
			.append(shopSid)
		.append("]");

		return builder.toString();
	}
}
