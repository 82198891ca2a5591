/*
 * Holds two flags, agree and push, as ints on top of the inherited user fields; the boolean
 * overloads of the setters store true as 1 and false as 0, while the int overloads keep any value
 * unchecked.
 */
package jp.co.taldefen.bean;

public class UserConfirmBean extends UserBaseBean {
    
    private int agree;
    private int push;
    
    public int getAgree() {
        return agree;
    }
    public int getPush() {
        return push;
    }
    public void setAgree(int agree) {
        this.agree = agree;
    }
    public void setAgree(boolean agree) {
        this.agree = agree ? 1: 0;
    }
    public void setPush(int push) {
        this.push = push;
    }
    public void setPush(boolean push) {
        this.push = push ? 1: 0;
    }
    /*
     * (非 Javadoc)
     * @see jp.co.taldefen.bean.UserBaseBean#toString()
     */
    @Override
    public String toString() {
        // Prints push before agree and then the parent's text, e.g. "UserConfirmBean [push=1,
        // agree=0, toString()=...]".
        StringBuilder builder = new StringBuilder("UserConfirmBean [");
        builder.append("push=").append(this.push).append(", ");
        builder.append("agree=").append(this.agree).append(", ");
        builder.append("toString()=").append(super.toString()).append("]");
        return builder.toString();
    }
    
}
