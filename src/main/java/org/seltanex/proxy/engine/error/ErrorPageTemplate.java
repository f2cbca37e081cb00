package org.seltanex.proxy.engine.error;

import org.seltanex.proxy.engine.VersionDef;
import org.seltanex.util.StringUtil;

/**
 * エラーページ用テンプレート.
 */
public class ErrorPageTemplate {
	/** [%ERROR_CODE%] **/
	public static final String ERROR_CODE = "[%ERROR_CODE%]";
	
	/** [%ERROR_MESSAGE%] **/
	public static final String ERROR_MESSAGE = "[%ERROR_MESSAGE%]";
	
	/** [%ERROR_DETAIL%] **/
	public static final String ERROR_DETAIL = "[%ERROR_DETAIL%]";
	
	/** [%ERROR_URL%] **/
	public static final String ERROR_URL = "[%ERROR_URL%]";
	
	/** [%SERVER%] **/
	public static final String SERVER = "[%SERVER%]";
	
	/** [%COPYRIGHT%] **/
	public static final String COPYRIGHT = "[%COPYRIGHT%]";
	
	/**
	 * エラーページを作成.
	 * 
	 * @param template
	 * @param errorCode
	 * @param message
	 * @param errorDetails
	 * @param errorUrl
	 * @return
	 * @throws Exception
	 */
	public static final String createErrorPage(String template, String errorCode, String message,
		String errorDetails, String errorUrl) throws Exception {
		// Template, code, message and URL must be non-empty, and the message is trimmed first, so
		// a whitespace-only message also throws; only the detail may be null.
		if(template == null || template.length() <= 0 || errorCode == null || 
			errorCode.length() <= 0 || message == null || (message = message.trim()).length() <= 0 ||
			errorUrl == null || errorUrl.length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// A null detail turns the [%ERROR_DETAIL%] placeholder into nothing.
		if(errorDetails == null) {
			errorDetails = "";
		}
		template = StringUtil.changeString(template, ERROR_CODE, errorCode);
		template = StringUtil.changeString(template, ERROR_MESSAGE, message);
		template = StringUtil.changeString(template, ERROR_DETAIL, errorDetails);
		template = StringUtil.changeString(template, ERROR_URL, escapeHtml(errorUrl));
		template = StringUtil.changeString(template, SERVER, VersionDef.getPrintServerName());
		return StringUtil.changeString(template, COPYRIGHT, VersionDef.getCopyright());
	}
	
	/**
	 * HTML用に特殊文字をエスケープ.
	 * 
	 * @param value
	 * @return
	 */
	private static final String escapeHtml(String value) {
		// Replaces the five characters that are special in HTML text and attributes, e.g. <a
		// href='x'> becomes &lt;a href=&#39;x&#39;&gt;; every other character is copied unchanged.
		StringBuilder buf = new StringBuilder(value.length());
		int len = value.length();
		for(int i = 0; i < len; i++) {
			char c = value.charAt(i);
			switch(c) {
				case '&': buf.append("&amp;"); break;
				case '<': buf.append("&lt;"); break;
				case '>': buf.append("&gt;"); break;
				case '"': buf.append("&quot;"); break;
				case '\'': buf.append("&#39;"); break;
				default: buf.append(c); break;
			}
		}
		return buf.toString();
	}
	
}
