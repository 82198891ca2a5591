/*
 * Reply bean with three string properties that BaseServerBean.setJson fills from the JSON keys
 * "title", "classId" and "messSid", each read with getString.
 */
package jp.co.taldefen.bean;

/**
 * サーバIF用.目抜きチケットからのチェックインデータ用ビーン
 *
 */
public class CheckinMessBean
	extends BaseServerBean {

	/** 券面名 */
	private String title;
	/** 目抜きチケットID */
	private String classId;
	/** 目抜きチケット管理番号 */
	private String messSid;

	

	public CheckinMessBean() {
	}


	public String getClassId() {
		return classId;
	}

	public String getMessSid() {
		return messSid;
	}

	public String getTitle() {
		return title;
	}

	public void setClassId(String classId) {
		this.classId = classId;
	}

	public void setMessSid(String messSid) {
		this.messSid = messSid;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		// Includes the base text, e.g. "CheckinMessBean [title=A, classId=B, messSid=C,
		// toString()=BaseServerIfBeen[error=0]]".
		return builder.append("CheckinMessBean [title=")
					.append(title)
					.append(", classId=")
					.append(classId)
					.append(", messSid=")
					.append(messSid)
					.append(", toString()=")
					.append(super.toString())
		.append("]")
		.toString();
	}
}
