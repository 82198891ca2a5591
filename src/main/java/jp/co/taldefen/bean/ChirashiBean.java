/*
 * Flyer reply bean filled by BaseServerBean.setJson from same-named JSON keys: chirashiSid and
 * isNew are read with getInt, and title and the three file fields with getString. The directory,
 * name and extension are stored as separate strings. There is no toString override, so logging
 * shows only the UserBaseBean fields cstNo, uuid and devTkn.
 */
package jp.co.taldefen.bean;

/**
 * サーバIF用.チラシ情報
 *
 */
public class ChirashiBean extends UserBaseBean {

	/**
	 * チラシID
	 */
	private int chirashiSid;
	/**
	 * チラシ名「トップ、本文」【トップ/ウラ面】
	 */
	private String title;
	/**
	 * ImageFileDir
	 */
	private String chirashiFileDir;
	/**
	 * ImageFileName
	 */
	private String chirashiFileName;
	/**
	 * ImageFileExte
	 */
	private String chirashiFileExte;
	/**
	 * 最新有無[0:なし、1：あり]
	 */
	private int isNew;

	public ChirashiBean() {}


	public String getChirashiFileDir() {
		return chirashiFileDir;
	}
	public String getChirashiFileExte() {
		return chirashiFileExte;
	}
	public String getChirashiFileName() {
		return chirashiFileName;
	}
	public int getChirashiSid() {
		return chirashiSid;
	}
	public int getIsNew() {
		return isNew;
	}

	public String getTitle() {
		return title;
	}

	public void setChirashiFileDir(String chirashiFileDir) {
		this.chirashiFileDir = chirashiFileDir;
	}

	public void setChirashiFileExte(String chirashiFileExte) {
		this.chirashiFileExte = chirashiFileExte;
	}

	public void setChirashiFileName(String chirashiFileName) {
		this.chirashiFileName = chirashiFileName;
	}

	public void setChirashiSid(int chirashiSid) {
		this.chirashiSid =	 chirashiSid;
	}

	public void setIsNew(int isNew) {
		this.isNew = isNew;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
