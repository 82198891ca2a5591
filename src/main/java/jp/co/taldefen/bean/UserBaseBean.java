/*
 * Adds the customer number, app-specific id and device token shared by user-scoped reply beans;
 * setJson fills them from the JSON keys "cstNo", "uuid" and "devTkn".
 */
package jp.co.taldefen.bean;

/**
 * サーバIF用.基底
 *
 */
public class UserBaseBean
	extends BaseServerBean {

	/**
	 * お客様番号
	 */
	private String cstNo;
	/**
	 * アプリ固有値
	 */
	private String uuid;
	/**
	 * デバイストークン
	 */
	private String devTkn;
	

	public String getCstNo() {
		return cstNo;
	}

	public String getDevTkn() {
		return devTkn;
	}

	public String getUuid() {
		return uuid;
	}

	public void setCstNo(String cstNo) {
		this.cstNo = cstNo;
	}

	public void setDevTkn(String devTkn) {
		this.devTkn = devTkn;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// The inherited error value is not included, and subclasses without their own toString
		// print this text as is.
		return builder.append("UserBaseBean [cstNo=")
					.append(cstNo)
					.append(", uuid=")
					.append(uuid)
					.append(", devTkn=")
		.append(devTkn)
		.append("]")
		.toString();
	}
}
