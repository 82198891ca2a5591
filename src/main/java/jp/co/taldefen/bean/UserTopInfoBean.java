/*
 * Gathers the data for a user's top screen: a movie, the user's shop, a chirashi and six counts of
 * new items. Each of the three beans has three setters: one takes the bean itself, and two build a
 * fresh bean and fill it from a JSON string or a JSONObject through its setJson. When that fill
 * throws, the exception is logged as a warning and the field is set to null, so a failed parse
 * drops any value held before. toString prints the counts, then the shop and the chirashi.
 */
package jp.co.taldefen.bean;

import app.util2.FileLogger;
import org.json.JSONObject;

public class UserTopInfoBean extends BaseServerBean {
    
    /**
     * Null until set, or after one of its JSON setters has failed.
     */
    private MovieBean   movieInfo;
    private ShopBean    myShop;

    /**
     * Its count is kept separately in newChirashiCnt and is not derived from this bean.
     */
    private ChirashiBean newChirashi;   // チラシ

    /**
     * The counts default to 0 and are stored as given; none is tied to the beans above or checked
     * for sign.
     */
    private int newCpnCnt;      // クーポンカウント
    private int newDealsCnt;
    private int newMessCnt;     // メッセージカウント
    private int newRecipeCnt;   // 作り方
    private int newSimpleChirashiCnt; //簡易チラシ
    private int newChirashiCnt; //チラシ

    /**
     * The bean is created inside the try, so a throw from either the constructor or setJson ends
     * in the catch; resetting movie to null there keeps a half-filled bean from being stored.
     */
    public void setMovieInfo(String json) {
        MovieBean movie = null;
        try{
            movie = new MovieBean();
            movie.setJson(json);
        } catch(Exception ex){
            movie = null;
            FileLogger.warn(null, ex);
        }
        this.movieInfo = movie;
    }
    public void setMyShop(String json) {
        ShopBean shop = null;
        try{
            shop = new ShopBean();
            shop.setJson(json);
        } catch(Exception ex){
            shop = null;
            FileLogger.warn(null,ex);
        }
        this.myShop = shop;
    }
    public void setNewChirashi(String json) {
        ChirashiBean chirashi = null;
        try{
            chirashi = new ChirashiBean();
            chirashi.setJson(json);
        } catch(Exception ex){
            chirashi = null;
            FileLogger.warn(null, ex );
        }
        this.newChirashi = chirashi;
    }
    /**
     * Same flow as the String overload, but starting from an already parsed JSONObject.
     */
    public void setMovieInfo(JSONObject json) {
        MovieBean movie = null;
        try{
            movie = new MovieBean();
            movie.setJson(json);
        } catch(Exception ex){
            movie = null;
            FileLogger.warn(null, ex );
        }
        this.movieInfo = movie;
    }
    public void setMyShop(JSONObject json) {
        ShopBean shop = null;
        try{
            shop = new ShopBean();
            shop.setJson(json);
        } catch(Exception ex){
            shop = null;
            FileLogger.warn(null, ex );
        }
        this.myShop = shop;
    }
    public void setNewChirashi(JSONObject json) {
        ChirashiBean chirashi = null;
        try{
            chirashi = new ChirashiBean();
            chirashi.setJson(json);
        } catch(Exception ex){
            chirashi = null;
            FileLogger.warn(null, ex );
        }
        this.newChirashi = chirashi;
    }
    public MovieBean getMovieInfo() {
        return movieInfo;
    }
    public ShopBean getMyShop() {
        return myShop;
    }
    public ChirashiBean getNewChirashi() {
        return newChirashi;
    }
    public int getNewChirashiCnt() {
        return newChirashiCnt;
    }
    public int getNewCpnCnt() {
        return newCpnCnt;
    }
    public int getNewDealsCnt() {
        return newDealsCnt;
    }
    public int getNewMessCnt() {
        return newMessCnt;
    }
    public int getNewRecipeCnt() {
        return newRecipeCnt;
    }
    public int getNewSimpleChirashiCnt() {
        return newSimpleChirashiCnt;
    }
    /**
     * Stores the bean as passed, null included, with no parsing or logging.
     */
    public void setMovieInfo(MovieBean movieInfo) {
        this.movieInfo = movieInfo;
    }
    public void setMyShop(ShopBean myShop) {
        this.myShop = myShop;
    }
    
    public void setNewChirashi(ChirashiBean newChirashi) {
        this.newChirashi = newChirashi;
    }
    public void setNewChirashiCnt(int newChirashiCnt) {
        this.newChirashiCnt = newChirashiCnt;
    }
    public void setNewCpnCnt(int newCpnCnt) {
        this.newCpnCnt = newCpnCnt;
    }
    public void setNewDealsCnt(int newDealsCnt) {
        this.newDealsCnt = newDealsCnt;
    }
    public void setNewMessCnt(int newMessCnt) {
        this.newMessCnt = newMessCnt;
    }
    public void setNewRecipeCnt(int newRecipeCnt) {
        this.newRecipeCnt = newRecipeCnt;
    }
    public void setNewSimpleChirashiCnt(int newSimpleChirashiCnt) {
        this.newSimpleChirashiCnt = newSimpleChirashiCnt;
    }
    /*
     * (非 Javadoc)
     * @see jp.co.taldefen.bean.BaseServerBean#toString()
     */
    @Override
    public String toString() {
        // Holding the beans as UserBaseBean compiles because ShopBean and ChirashiBean are
        // assignable to it; a null bean prints as the literal "null" instead of throwing.
        UserBaseBean shopBean = myShop;
        String shopStr = shopBean != null ? shopBean.toString() : "null";
        UserBaseBean chirashiBean = newChirashi;
        String chirashiStr = chirashiBean != null ? chirashiBean.toString() : "null";
        // With all counts at 0 and no beans this gives
        // "UserTopInfoBean[newChirashiCnt=0,newCpnCnt=0,...,myShop=null,newChirashi=null]"; unlike
        // the user beans, it uses no space after commas and adds no parent text.
        StringBuilder builder = new StringBuilder("UserTopInfoBean[");
        builder.append("newChirashiCnt=").append(this.newChirashiCnt).append(",");
        builder.append("newCpnCnt=").append(this.newCpnCnt).append(",");
        builder.append("newDealsCnt=").append(this.newDealsCnt).append(",");
        builder.append("newMessCnt=").append(this.newMessCnt).append(",");
        builder.append("newRecipeCnt=").append(this.newRecipeCnt).append(",");
        builder.append("newSimpleChirashiCnt=").append(this.newSimpleChirashiCnt).append(",");
        builder.append("myShop=").append(shopStr).append(",");
        builder.append("newChirashi=").append(chirashiStr).append("]");
        return builder.toString();
    }
    
}
