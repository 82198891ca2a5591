/*
 * Shop reply bean with sixteen properties that BaseServerBean.setJson fills from same-named JSON
 * keys. shopSid is read with getInt, and every other property, coordinates included, with
 * getString. There is no toString override, so logs show only the inherited cstNo, uuid and
 * devTkn, not the shop data.
 */
package jp.co.taldefen.bean;

/**
 * サーバIF用.店舗情報
 *
 */
public class ShopBean extends UserBaseBean {

	/** 店舗SID */
	private int shopSid;
	/** 店舗名 */
	private String shopName;
	/** 店舗名カナ(ひらがな) */
	private String shopNameKanaH;
	/** 店舗名カナ(カタカナ) */
	private String shopNameKanaK;

	/** 緯度 */
	private String lat;
	/** 経度 */
	private String lon;

	/** 郵便番号 */
	private String post;

	/** 県名 */
	private String prefName;

	/** 市区町村以下1 */
	private String addr1;
	/** 市区町村以下2 */
	private String addr2;

	/** 電話番号 */
	private String tel;
	/** メールアドレス */
	private String email;

	/** 営業時間 */
	private String businessHours;
	/** 定休日 */
	private String closeDay;
	/** 駐車場 */
	private String parking;
	/** 備考 */
	private String note;


	/**
	 * Fields start as null and shopSid as 0 until setJson or the setters fill them.
	 */
	public ShopBean() { }


	public String getAddr1() {
		return addr1;
	}

	public String getAddr2() {
		return addr2;
	}

	public String getBusinessHours() {
		return businessHours;
	}

	public String getCloseDay() {
		return closeDay;
	}

	public String getEmail() {
		return email;
	}

	/**
	 * Latitude and longitude are kept as received strings; no numeric check or conversion happens
	 * in this bean.
	 */
	public String getLat() {
		return lat;
	}

	public String getLon() {
		return lon;
	}

	public String getNote() {
		return note;
	}

	public String getParking() {
		return parking;
	}

	public String getPost() {
		return post;
	}

	public String getPrefName() {
		return prefName;
	}

	public String getShopName() {
		return shopName;
	}

	public String getShopNameKanaH() {
		return shopNameKanaH;
	}

	public String getShopNameKanaK() {
		return shopNameKanaK;
	}

	/**
	 * shopSid is an int here, while UserProfileBean keeps its selected shop SID as a String, so
	 * comparing the two needs a conversion.
	 */
	public int getShopSid() {
		return shopSid;
	}

	public String getTel() {
		return tel;
	}

	public void setAddr1(String addr1) {
		this.addr1 = addr1;
	}

	public void setAddr2(String addr2) {
		this.addr2 = addr2;
	}

	public void setBusinessHours(String businessHours) {
		this.businessHours = businessHours;
	}

	public void setCloseDay(String closeDay) {
		this.closeDay = closeDay;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setParking(String parking) {
		this.parking = parking;
	}

	public void setPost(String post) {
		this.post = post;
	}

	public void setPrefName(String prefName) {
		this.prefName = prefName;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public void setShopNameKanaH(String shopNameKanaH) {
		this.shopNameKanaH = shopNameKanaH;
	}

	public void setShopNameKanaK(String shopNameKanaK) {
		this.shopNameKanaK = shopNameKanaK;
	}

	public void setShopSid(int shopSid) {
		this.shopSid = shopSid;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}
}
