/*
 * Single-property reply bean; setJson reads a JSON "messSid" with getInt, and toString shows only
 * that value, without the inherited error code.
 */
package jp.co.taldefen.bean;

/**
 * サーバIF用.お気に入りクーポン履歴
 *
 */
public class FavoriteCouponBean
	extends BaseServerBean {

	/** クーポン管理番号 */
	private int messSid;

	public FavoriteCouponBean() {
	}


	public int getMessSid() {
		return messSid;
	}


	public void setMessSid(int messSid) {
		this.messSid = messSid;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder()
			.append("FavoriteCouponBean [")
			.append("messSid=")
			.append(messSid)
		.append("]");

		return builder.toString();
	}
}
