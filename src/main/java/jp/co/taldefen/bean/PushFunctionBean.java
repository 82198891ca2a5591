/*
 * Push destination holder with three string properties. It does not extend BaseServerBean, so it
 * has no setJson or error code and is filled only through its setters.
 */
package jp.co.taldefen.bean;

/**
 * サーバIF用.PUSH機能情報
 *
 */
public class PushFunctionBean {

	/** 遷移先ページ */
	private String page;
	/** 遷移先ID */
	private String classId;
	/** 管理番号 */
	private String id;
	

	public PushFunctionBean() {
	}

	public String getClassId() {
		return classId;
	}

	public String getId() {
		return id;
	}

	public String getPage() {
		return page;
	}

	public void setClassId(String classId) {
		this.classId = classId;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setPage(String page) {
		this.page = page;
	}
	
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		// Here super.toString() is Object's, so the text ends with the class name and hash code,
		// e.g. "..., id=7, toString()=jp.co.taldefen.bean.PushFunctionBean@1a2b]".
		return builder.append("PushFunctionBean [page=")
					.append(page)
					.append(", classId=")
					.append(classId)
					.append(", id=")
					.append(id)
					.append(", toString()=")
					.append(super.toString())
		.append("]")
		.toString();
	}
}
