/*
 * Profile reply bean adding sex, birthday and selected shop SID, all read by setJson with
 * getString; shopSid is a String here, unlike ShopBean's int, and toString comes from
 * UserBaseBean.
 */
package jp.co.taldefen.bean;

/**
 * サーバIF用.ユーザプロフィール情報
 *
 */
public class UserProfileBean extends UserBaseBean {

	/**
	 * 性別
	 */
    private String sex;
    /**
     * 誕生日
     */
    private String birthday;
    /**
     * 選択店SID
     */
    private String shopSid;


    public UserProfileBean() {}


	public String getBirthday() {
		return birthday;
	}
	public String getSex() {
		return sex;
	}
	public String getShopSid() {
		return shopSid;
	}
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	public void setSex(String sex) {
		this.sex = sex;
	}
	public void setShopSid(String shopSid) {
		this.shopSid = shopSid;
	}
}
