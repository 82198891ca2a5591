/*
 * Reply bean whose result string comes from the JSON "result" key through setJson.
 */
package jp.co.taldefen.bean;

import jp.co.taldefen.common.ResultCode;

/**
 * サーバIF用.ResultBean
 *
 */
public class ResultBean
	extends BaseServerBean {

	private String result = null;

	public boolean isResultSuccess() {
		// Calling equals on the constant makes a null or missing result count as failure instead
		// of throwing.
		return ResultCode.SUCCESS.valueText().equals(result);
	}
	public String getResult() {
		return result;
	}
	public void setResult(String result) {
		this.result = result;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("ResultBean [result=")
				.append(result);
		builder.append("]");
		return builder.toString();
	}
}
