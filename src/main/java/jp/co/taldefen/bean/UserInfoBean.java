/*
 * Carries a user's shop, shop name, birthday and sex as plain strings alongside the inherited user
 * fields, with getters and setters that store each value exactly as given, with no validation or
 * format check.
 */
package jp.co.taldefen.bean;

public class UserInfoBean extends UserBaseBean {
    
    /**
     * Kept apart from shopName below; the two have independent setters, so nothing keeps them in
     * step when one changes.
     */
    private String shop;    // 店舗
    private String birth;   // 誕生日
    private String sex;     // 性別
    private String shopName; //店舗名
    
    public String getBirth() {
        return birth;
    }
    public String getSex() {
        return sex;
    }
    public String getShop() {
        return shop;
    }
    
    public String getShopName() {
        return shopName;
    }
    public void setBirth(String birth) {
        this.birth = birth;
    }
    public void setSex(String sex) {
        this.sex = sex;
    }
    public void setShop(String shop) {
        this.shop = shop;
    }
    
    public void setShopName(String shopName) {
        this.shopName = shopName;
    }
    /*
     * (非 Javadoc)
     * @see jp.co.taldefen.bean.UserBaseBean#toString()
     */
    @Override
    public String toString() {
        final String CLASS_NAME = "UserInfoBean";
        // Unset fields are appended as the text "null", so a fresh bean prints "UserInfoBean
        // [shop=null, birth=null, sex=null, shopName=null, toString()=...]".
        StringBuilder builder = new StringBuilder(CLASS_NAME).append( " [");
        builder.append("shop=").append(this.shop).append(", ");
        builder.append("birth=").append(this.birth).append(", ");
        builder.append("sex=").append(this.sex).append(", ");
        builder.append("shopName=").append(this.shopName).append(", ");
        builder.append("toString()=").append(super.toString()).append("]");
        return builder.toString();
    }
    
}
