/*
 * Notice reply bean filled by BaseServerBean.setJson: mailContentsSid and mailClass are read with
 * getInt, and the view dates, title and contents with getString. The view period stays as unparsed
 * strings. There is no toString override, so logged output lists only the UserBaseBean fields.
 */
package jp.co.taldefen.bean;

/**
 * サーバIF用.お知らせ情報
 *
 */
public class MailBean extends UserBaseBean {

	/**
	 * お知らせID
	 */
	private int mailContentsSid;

	/**
	 * 表示期間開始
	 */
	private String viewStartDate;
	/**
	 * 表示期間終了
	 */
	private String viewEndDate;
	/**
	 * お知ら種別ID
	 */
	private int mailClass;
	/**
	 * タイトル
	 */
	private String title;
	/**
	 * 本文
	 */
	private String contents;

	public MailBean() {}


	public String getContents() {
		return contents;
	}
	public int getMailClass() {
		return mailClass;
	}

	public int getMailContentsSid() {
		return mailContentsSid;
	}

	public String getTitle() {
		return title;
	}
	public String getViewEndDate() {
		return viewEndDate;
	}
	public String getViewStartDate() {
		return viewStartDate;
	}

	public void setContents(String contents) {
		this.contents = contents;
	}

	public void setMailClass(int mailClass) {
		this.mailClass = mailClass;
	}


	public void setMailContentsSid(int mailContentsSid) {
		this.mailContentsSid = mailContentsSid;
	}


	public void setTitle(String title) {
		this.title = title;
	}

	public void setViewEndDate(String viewEndDate) {
		this.viewEndDate = viewEndDate;
	}

	public void setViewStartDate(String viewStartDate) {
		this.viewStartDate = viewStartDate;
	}

}
