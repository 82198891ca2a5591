/*
 * Movie reply bean filled by BaseServerBean.setJson: movieSid, isPlay and serverSync are read with
 * getInt, and the movie and thumbnail URLs and the start and end timestamps with getString. It
 * extends BaseServerBean directly, so it has no user fields and its toString prints only the error
 * value. The timestamps are kept as received, with no date parsing.
 */
package jp.co.taldefen.bean;

/**
 * サーバIF用.クリエイティブムービー情報
 *
 */
public class MovieBean extends BaseServerBean {

	/**
	 * ムービーID
	 */
	private int movieSid;
	/**
	 * ムービーファイルURL
	 */
	private String movieFileUrl;

	/**
	 * サムネイルURL
	 */
	private String thumFileUrl;

	/**
	 * 配信期間(開始)
	 */
	private String staTs;
	/**
	 * 配信期間(終了)
	 */
	private String endTs;
	/**
	 * PUSHメッセージ連携フラグ
	 * */
	private int isPlay;
	/**
	 * 【1:サーバデータ /0:端末内データ】
	 * */
	private int serverSync;

	public MovieBean() {}


	public String getEndTs() {
		return endTs;
	}
	public int getIsPlay() {
		return isPlay;
	}
	public String getMovieFileUrl() {
		return movieFileUrl;
	}
	public int getMovieSid() {
		return movieSid;
	}
	public int getServerSync() {
		return serverSync;
	}
	public String getStaTs() {
		return staTs;
	}
	public String getThumFileUrl() {
		return thumFileUrl;
	}

	public void setEndTs(String endTs) {
		this.endTs = endTs;
	}
	public void setIsPlay(int isPlay) {
		this.isPlay = isPlay;
	}
	public void setMovieFileUrl(String movieFileUrl) {
		this.movieFileUrl = movieFileUrl;
	}
	public void setMovieSid(int movieSid) {
		this.movieSid = movieSid;
	}
	public void setServerSync(int serverSync) {
		this.serverSync = serverSync;
	}

	public void setStaTs(String staTs) {
		this.staTs = staTs;
	}

	public void setThumFileUrl(String thumFileUrl) {
		this.thumFileUrl = thumFileUrl;
	}
}
