/*
 * Collects HTTP status codes as named int constants and maps a code to its reason phrase. It also
 * has a helper that picks a MIME type from the text after the last dot of a URL. The HTTP11
 * constants reuse the HTTP10 ones wherever the code is the same, and the descriptive aliases near
 * the end point into both sets, so several names share one value. convertErrorMessage turns an int
 * status into the text used on error pages, and getMimeType falls back to text/plain for anything
 * it does not recognise.
 */
package org.seltanex.proxy.engine.error;

/**
 * エラー情報.
 */
public class ErrorDef {
	/** エラーURLのヘッダ. **/
	public static final String ERROR_URL_HEADER = "/@error";
	
	/** エラーコード. **/
	public static final int HTTP10_200 = 200;
	/**
	 * HTTP/1.0 status codes; the HTTP11 block below aliases these rather than redefining the same
	 * numbers.
	 */
	public static final int HTTP10_201 = 201;
	public static final int HTTP10_202 = 202;
	public static final int HTTP10_204 = 204;
	public static final int HTTP10_301 = 301;
	public static final int HTTP10_302 = 302;
	public static final int HTTP10_304 = 304;
	public static final int HTTP10_400 = 400;
	public static final int HTTP10_401 = 401;
	public static final int HTTP10_403 = 403;
	public static final int HTTP10_404 = 404;
	public static final int HTTP10_500 = 500;
	public static final int HTTP10_501 = 501;
	public static final int HTTP10_502 = 502;
	public static final int HTTP10_503 = 503;
	
	/**
	 * Codes shared with HTTP/1.0 are defined as references to the HTTP10 constants, so each pair
	 * holds the same int.
	 */
	public static final int HTTP11_100 = 100;
	public static final int HTTP11_101 = 101;
	public static final int HTTP11_200 = HTTP10_200;
	public static final int HTTP11_201 = HTTP10_201;
	public static final int HTTP11_202 = HTTP10_202;
	public static final int HTTP11_203 = 203;
	public static final int HTTP11_204 = HTTP10_204;
	public static final int HTTP11_205 = 205;
	public static final int HTTP11_206 = 206;
	public static final int HTTP11_300 = 300;
	public static final int HTTP11_301 = HTTP10_301;
	public static final int HTTP11_302 = HTTP10_302;
	public static final int HTTP11_303 = 303;
	public static final int HTTP11_304 = HTTP10_304;
	public static final int HTTP11_305 = 305;
	public static final int HTTP11_307 = 307;
	public static final int HTTP11_400 = HTTP10_400;
	public static final int HTTP11_401 = HTTP10_401;
	public static final int HTTP11_402 = 402;
	public static final int HTTP11_403 = HTTP10_403;
	public static final int HTTP11_404 = HTTP10_404;
	public static final int HTTP11_405 = 405;
	public static final int HTTP11_406 = 406;
	public static final int HTTP11_407 = 407;
	public static final int HTTP11_408 = 408;
	public static final int HTTP11_409 = 409;
	public static final int HTTP11_410 = 410;
	public static final int HTTP11_411 = 411;
	public static final int HTTP11_412 = 412;
	public static final int HTTP11_413 = 413;
	public static final int HTTP11_414 = 414;
	public static final int HTTP11_415 = 415;
	public static final int HTTP11_416 = 416;
	public static final int HTTP11_417 = 417;
	public static final int HTTP11_500 = HTTP10_500;
	public static final int HTTP11_501 = HTTP10_501;
	public static final int HTTP11_502 = HTTP10_502;
	public static final int HTTP11_503 = HTTP10_503;
	public static final int HTTP11_504 = 504;
	public static final int HTTP11_505 = 505;

	/**
	 * Aliases used by meaning. INTERNAL_SERVER_ERROR and ERROR_EXECUTION are both 500, and
	 * BAD_REQUEST (400) is the threshold ErrorPageManager uses to decide whether a response is an
	 * error.
	 */
	public static final int SUCESS = HTTP10_200;
	public static final int RANGE_GET_OK = HTTP11_206;
	public static final int NOT_MEDIFIED = HTTP10_304;
	public static final int BAD_REQUEST = HTTP10_400;
	public static final int NOT_ATTESTATION = HTTP10_401;
	public static final int FORBIDDEN = HTTP10_403;
	public static final int NOT_FOUND = HTTP10_404;
	public static final int NOT_METHOD = HTTP11_405;
	public static final int PRECONDITION_FAILED = HTTP11_412;
	public static final int NOT_RANGE = HTTP11_416;
	public static final int INTERNAL_SERVER_ERROR = HTTP10_500;
	public static final int ERROR_EXECUTION = HTTP10_500;
	public static final int SV_UNAVAILABLE = HTTP10_503;
	
	/**
	 * エラーコードに対するメッセージを返す.
	 * 
	 * @param err
	 * @return
	 */
	public static final String convertErrorMessage(int err) {
		// Java switch labels must be distinct constants, so only the HTTP11 name of each shared
		// pair can appear below; the HTTP10 value is matched through it, e.g. HTTP10_404 hits the
		// HTTP11_404 case.
		String ret = null;
		switch(err) {
			case HTTP11_100:
				ret = "Continue";
				break;
			case HTTP11_101:
				ret = "Switching Protocols";
				break;
			case HTTP11_200:
				ret = "OK";
				break;
			case HTTP11_201:
				ret = "Created";
				break;
			case HTTP11_202:
				ret = "Accepted";
				break;
			case HTTP11_203:
				ret = "Non-Authoritative Information";
				break;
			case HTTP11_204:
				ret = "No Content";
				break;
			case HTTP11_205:
				ret = "Reset Content";
				break;
			case HTTP11_206:
				ret = "Partial Content";
				break;
			case HTTP11_300:
				ret = "Multiple Choices";
				break;
			case HTTP11_301:
				ret = "Moved Permanently";
				break;
			case HTTP11_302:
				// 302 keeps the HTTP/1.0 wording 'Moved Temporarily'.
				ret = "Moved Temporarily";
				break;
			case HTTP11_303:
				ret = "See Other";
				break;
			case HTTP11_304:
				ret = "Not Modified";
				break;
			case HTTP11_305:
				ret = "Use Proxy";
				break;
			case HTTP11_307:
				ret = "Temporary Redirect";
				break;
			case HTTP11_400:
				ret = "Bad Request";
				break;
			case HTTP11_401:
				// 401 is rendered as 'Authorization Required', which is the text inserted into
				// error pages for that code.
				ret = "Authorization Required";
				break;
			case HTTP11_402:
				ret = "Payment Required";
				break;
			case HTTP11_403:
				ret = "Forbidden";
				break;
			case HTTP11_404:
				ret = "Not Found";
				break;
			case HTTP11_405:
				ret = "Method Not Allowed";
				break;
			case HTTP11_406:
				ret = "Not Acceptable";
				break;
			case HTTP11_407:
				ret = "Proxy Authentication Required";
				break;
			case HTTP11_408:
				ret = "Request Time-out";
				break;
			case HTTP11_409:
				ret = "Conflict";
				break;
			case HTTP11_410:
				ret = "Gone";
				break;
			case HTTP11_411:
				ret = "Length Required";
				break;
			case HTTP11_412:
				ret = "Precondition Failed";
				break;
			case HTTP11_413:
				ret = "Request Entity Too Large";
				break;
			case HTTP11_414:
				ret = "Request-URI Too Large";
				break;
			case HTTP11_415:
				ret = "Unsupported Media Type";
				break;
			case HTTP11_416:
				ret = "Requested range not satisfiable";
				break;
			case HTTP11_417:
				ret = "Expectation Failed";
				break;
			case HTTP11_500:
				ret = "Internal Server Error";
				break;
			case HTTP11_501:
				ret = "Not Implemented";
				break;
			case HTTP11_502:
				ret = "Bad Gateway";
				break;
			case HTTP11_503:
				ret = "Service Unavailable";
				break;
			case HTTP11_504:
				ret = "Gateway Time-out";
				break;
			case HTTP11_505:
				ret = "HTTP Version not supported";
				break;
			// Any code not listed, including 0, negatives or 418, gives 'Unknown Error', so the
			// result is never null.
			default:
				ret = "Unknown Error";
				break;
		}
		return ret;
	}
	

	/**
	 * URLからMIMEを取得する.
	 * 
	 * @param url
	 * @return
	 */
	public static final String getMimeType(String url){
		// Only the last dot counts, so 'a/b.min.js' yields 'js'; with no dot at all the result is
		// text/plain.
		int x = url.lastIndexOf(".");
		if (x <= -1) {
			return "text/plain";
		}
		// The suffix is compared exactly and case-sensitively, so 'JPG' or 'html?x=1' are not
		// matched and end at the text/plain fallback below.
		final String p = url.substring(x + 1);
		if("txt".equals(p)) {
			return "text/plain";
		}else if("htm".equals(p) || "html".equals(p)) {
			return "text/html";
		}else if("bmp".equals(p)) {
			return "image/x-bmp";
		}else if("gif".equals(p)) {
			return "image/gif";
		}else if("jpg".equals(p) || "jpeg".equals(p) ||
				 "jpe".equals(p) || "jfif".equals(p) ||
				 "jfi".equals(p)) {
			// Five suffixes share image/jpeg: jpg, jpeg, jpe, jfif and jfi.
			return "image/jpeg";
		}else if("png".equals(p)) {
			return "image/x-png";
		}else if("js".equals(p)) {
			return "text/javascript";
		}else if("css".equals(p)) {
			return "text/css";
		}
		// Reached for any unmatched suffix, including the empty one from a URL ending in a dot.
		return "text/plain";
	}
}
