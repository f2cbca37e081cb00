/*
 * Converts an image response for a mobile client by scaling it to a share of the handset's screen
 * and re-encoding it as JPEG, PNG or GIF, with results kept as files under ./cache/. convert runs
 * only for image content types, a request query holding a "mobile" key, and a non-empty body, and
 * it names the cache file from the URL, an optional id, a fingerprint of the body, the screen
 * size, rate and percent. A one-byte file marks a conversion in progress, so concurrent requests
 * wait on it, and all file access goes through one static lock. isCache decides from the cache
 * query value whether a stored file has expired.
 */
package org.seltanex.proxy.engine.mobile.image;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;

import org.seltanex.proxy.engine.mobile.carrier.MobileData;
import org.seltanex.proxy.engine.mobile.image.lib.ImageConvertor;
import org.seltanex.proxy.engine.mobile.image.lib.ImageInfo;
import org.seltanex.proxy.engine.net.RequestInfo;
import org.seltanex.proxy.engine.net.ResponseInfo;
import org.seltanex.proxy.engine.net.http.HttpParams;
import org.seltanex.util.AnalysisUtil;
import org.seltanex.util.FileUtil;
import org.seltanex.util.StringUtil;
import org.seltanex.util.conf.ConvIniParam;

/**
 * モバイル画像コンバート処理.
 */
public class ConvertImage {
	/** キャッシュディレクトリ. **/
	private static final String CACHE_DIR = "./cache/";

	/** モバイル用パラメータベース. **/
	private static final String PARAM_BASE = "mobile";

	/** persent用パラメータキー. **/
	private static final String PERSENT = "persent";

	/** rate用パラメータキー. **/
	private static final String RATE = "rate";

	/** cache用パラメータキー. **/
	private static final String CACHE_MODE = "cache";

	/** キャッシュ使用時の待機時間. **/
	private static final int WAIT = 100;

	/** 変換待ちの最大時間(ミリ秒). **/
	private static final long MAX_WAIT = 5000L;

	/** 同期用. **/
	private static final Object sync = new Object();

	/**
	 * 変換処理.
	 * 
	 * @param req
	 *            リクエスト情報.
	 * @param res
	 *            レスポンス情報.
	 * @param data
	 *            モバイルデータ.
	 * @return boolean [true]の場合、変換されました. [false]の場合、何もしていません.
	 * @exception Exception
	 *                例外.
	 */
	@SuppressWarnings("resource")
	public static final boolean convert(final RequestInfo req, final ResponseInfo res,
			final MobileData data) throws Exception {
		// モバイルデータが存在しない場合.
		if (data == null) {
			// Without handset data there is no screen size to scale to, so the response is left as
			// it is.
			return false;
		}
		// 画像では無い場合、実行できない.
		String type = res.getHeader("Content-Type", 0);
		if (!isExecution(type)) {
			return false;
		}

		// パラメータ解析.
		final HttpParams params = new HttpParams();
		// The request's query string is parsed into params; the "mobile" key is the switch that
		// enables conversion.
		AnalysisUtil.convertAnalysisQuery(params, req);

		// 基本パラメータ無い場合は実行しない.
		if (!params.isKey(PARAM_BASE)) {
			return false;
		}

		// 画像情報を取得.
		byte[] body = res.getBody();
		if (body == null || body.length <= 0) {
			return false;
		}

		// モバイル用変換パラメータ取得.
		int persent = ConvIniParam.getInt((String) params.get(PERSENT, 0));
		int rate = ConvIniParam.getInt((String) params.get(RATE, 0));
		String cacheMode = (String) params.get(CACHE_MODE, 0);

		// 出力イメージフォーマットを生成.
		String imageType = ImageConvertor.JPEG_TYPE;
		// JPEG is the default; otherwise the first handset flag set, checked as JPEG, PNG, GIF,
		// picks the format.
		if (data.isJpegFlag()) {
			imageType = ImageConvertor.JPEG_TYPE;
		} else if (data.isPngFlag()) {
			imageType = ImageConvertor.PNG_TYPE;
		} else if (data.isGifFlag()) {
			imageType = ImageConvertor.GIF_TYPE;
		}

		// キャッシュファイル名を作成.
		final String name = createCacheName(params, data, imageType, AnalysisUtil.cutGetParam(req.getUrl()), body,
				persent, rate);
		final String file = CACHE_DIR + name;

		// キャッシュが存在しているかチェック.
		boolean useCache = false;
		// Every cache file read or write holds sync, so one thread never reads a file another
		// thread in this process is writing.
		synchronized (sync) {
			useCache = FileUtil.isFileExists(file);
		}

		// キャッシュが存在する場合.
		if (useCache) {
			// ファイルの変換処理が終了するのを待機.
			// 変換が失敗してファイルが削除された場合や、待機時間を超えた場合は自ら変換する.
			final long limit = System.currentTimeMillis() + MAX_WAIT;
			// File length gives the state: over one byte is a finished image, one byte is the
			// placeholder of a running conversion, zero means it was removed after a failure. The
			// loop polls every WAIT ms until the placeholder state ends or MAX_WAIT (5 seconds)
			// passes, after which this request converts by itself.
			while (true) {
				int len = 0;
				synchronized (sync) {
					len = (int) FileUtil.getLength(file);
				}
				if (len > 1 || len <= 0 || System.currentTimeMillis() >= limit) {
					break;
				}
				Thread.sleep(WAIT);
			}

			// 変換済みのキャッシュが存在するか確認.
			synchronized (sync) {
				useCache = FileUtil.getLength(file) > 1;
			}
			if (useCache) {
				// isCache returning false means the file is still valid for this cache mode, so
				// its bytes become the response.
				if (!isCache(file, cacheMode)) {
					// キャッシュがヒットしたので、処理終了.
					synchronized (sync) {
						body = FileUtil.getFile(file);
					}
					setContentType(res, imageType);
					res.setBody(body);
					return true;
				}
			}
		}

		final int x = data.getX();
		final int y = data.getY();

		// RATEが３５以下の場合は標準のレートを変更.
		if (rate <= 35) {
			rate = 75;
		}
		// persentが２５以下の場合は標準のサイズを変更.
		if (persent <= 25) {
			persent = 100;
		}
		try {
			// キャッシュファイルが存在しない場合はファイル作成.
			// オプションでキャッシュを利用しない場合は作成されません.
			if (cacheMode != null && !cacheMode.startsWith("x") && !cacheMode.startsWith("X")) {
				synchronized (sync) {
					FileUtil.setFile(file, new byte[1]);
				}
			}

			// The source bytes are released once decoded, so only the image object is held while
			// scaling.
			ImageInfo img = ImageConvertor.loadImage(new ByteArrayInputStream(body));
			body = null;
			// レイアウトを加味して、画像を計算.
			int w = img.getWidth();
			int h = img.getHeight();
			// 画面比を計算.
			final int cx = x * persent / 100;
			final int cy = y * persent / 100;
			// The longer side fills the scaled screen and the other keeps the aspect ratio,
			// rounded to nearest. Example: screen 240x320 at persent 100 turns 640x480 into
			// 240x180, and 480x640 into 240x320.
			if (w >= h) {
				final double r = ((double) h / (double) w);
				w = cx;
				h = (int) (((double) cx * r) + 0.5);
			} else {
				final double r = ((double) w / (double) h);
				w = (int) (((double) cy * r) + 0.5);
				h = cy;
			}
			ImageConvertor.convert(img, w, h, -1);

			// 画像出力ストリームを生成.
			final ByteArrayOutputStream bo = new ByteArrayOutputStream();
			// 出力.
			ImageConvertor.saveImage(img, bo, imageType, rate);
			// 結果を取得.
			body = bo.toByteArray();

			// キャッシュ情報を登録.
			// オプションでキャッシュを利用しない場合はキャッシュ作成しない.
			if (cacheMode != null && !cacheMode.startsWith("x") && !cacheMode.startsWith("X")) {
				synchronized (sync) {
					FileUtil.setFile(file, body);
				}
			}
			setContentType(res, imageType);
			res.setBody(body);
			return true;
		} catch (Exception e) {
			// 例外が発生した場合、登録されたファイル情報を削除.
			try {
				// Removing the file, placeholder included, lets waiting requests see length zero
				// and convert at once instead of waiting out MAX_WAIT; the original exception is
				// then rethrown.
				FileUtil.removeFile(file);
			} catch (Exception ee) {
			}
			// 例外を再発行.
			throw e;
		}
	}

	/**
	 * コンテンツタイプを元に実行可能かチェック.
	 * 
	 * @param cnt
	 *            コンテンツタイプの内容が格納されます.
	 * @return boolean [true]の場合は実行可能です.
	 */
	public static final boolean isExecution(final String cnt) {
		// The check is a case-sensitive prefix match, so parameters after the type are allowed;
		// null gives false.
		if (cnt != null && (cnt.startsWith("image/x-bmp") || cnt.startsWith("image/gif")
				|| cnt.startsWith("image/jpeg") || cnt.startsWith("image/x-png") || cnt.startsWith("image/png")
				|| cnt.startsWith("image/tiff"))) {
			return true;
		}
		return false;
	}

	/**
	 * キャッシュ名を生成.
	 * 
	 * @param params
	 *            パラメータ情報が設定されます.
	 * @param data
	 *            モバイル情報が設定されます.
	 * @param imageType
	 *            イメージタイプが設定されます.
	 * @param url
	 *            URLが設定されます.
	 * @param body
	 *            画像の内容が設定されます.
	 * @param persent
	 *            persentが設定されます.
	 * @param rate
	 *            rateが設定されます.
	 * @return String name
	 *            生成された名前が返されます.
	 */
	private static final String createCacheName(final HttpParams params, final MobileData data, final String imageType,
			final String url, final byte[] body, final int persent, final int rate) {
		final StringBuilder buf = new StringBuilder();

		// URLを生成. (1)
		ArrayList<String> lst = StringUtil.cutString(url, ":/.-");
		// The URL without GET parameters is split at ':', '/', '.' and '-' and joined with '_',
		// then the format's first letter is added.
		for (int i = 0, len = lst.size(); i < len; i++) {
			if (i != 0) {
				buf.append("_");
			}
			buf.append(lst.get(i));
		}
		buf.append("_").append(imageType.substring(0, 1));
		lst = null;

		// ID (2)
		if (params.isKey("id")) {
			// toNamePart turns separators and colons in the id into underscores, so the id stays
			// inside one file name.
			buf.append("_").append("id-").append(toNamePart(String.valueOf(params.get("id", 0))));
		}

		// 画像コード (3)
		buf.append("_").append(Integer.toHexString(body.length)).append("_")
				.append(Integer.toHexString(getImageCode(body)));

		// 条件をコンテンツ名に含める (4), (5)
		buf.append("_").append(data.getX()).append("_").append(data.getY());
		// After the screen size come "@rate" and "persent@", with negative values written as 0;
		// example: 240x320, rate 80, persent 50 end the name with "_240_320_@80_50@".
		buf.append("_");
		if (rate <= -1) {
			buf.append("@0");
		} else {
			buf.append("@");
			buf.append(rate);
		}
		buf.append("_");
		if (persent <= -1) {
			buf.append("0@");
		} else {
			buf.append(persent);
			buf.append("@");
		}
		return buf.toString();
	}

	/**
	 * ファイル名の一部として利用できるように区切り文字を置き換える.
	 * 
	 * @param value
	 *            対象の文字列が設定されます.
	 * @return String 変換された文字列が返されます.
	 */
	private static final String toNamePart(final String value) {
		// Replaces '/', '\', ':' and NUL with '_' and keeps every other character.
		final StringBuilder buf = new StringBuilder(value.length());
		for (int i = 0, len = value.length(); i < len; i++) {
			final char c = value.charAt(i);
			if (c == '/' || c == '\\' || c == ':' || c == '\0') {
				buf.append('_');
			} else {
				buf.append(c);
			}
		}
		return buf.toString();
	}

	/**
	 * 画像データから簡易的なコードを取得.
	 * 
	 * @param body
	 *            画像の内容が設定されます.
	 * @return int 画像コードが返されます.
	 */
	private static final int getImageCode(final byte[] body) {
		// Packs four sampled bytes into one int: the last byte in bits 0-7, the middle in 8-15,
		// the quarter point in 16-23, the three-quarter point in 24-31. Example: length 8 samples
		// indexes 7, 4, 2 and 6.
		int len = body.length;
		return ((int) body[len - 1] & 0x000000ff) | (((int) body[len / 2] & 0x000000ff) << 8)
				| (((int) body[(len / 2) - (len / 4)] & 0x000000ff) << 16)
				| (((int) body[(len / 2) + (len / 4)] & 0x000000ff) << 24);
	}

	/**
	 * キャッシュが前回と同じバージョンかチェック.
	 * 
	 * @param file
	 *            ファイル名が設定されます.
	 * @param cacheMode
	 *            キャッシュモードが設定されます.
	 * @return boolean [false]の場合、キャッシュが利用可能です.
	 */
	private static final boolean isCache(final String file, String cacheMode) {
		// A null or blank mode means a stored file never expires.
		if (cacheMode == null || (cacheMode = cacheMode.trim()).length() <= 0) {
			return false;
		}
		// Expiry is the file's last-modified time plus a period chosen by the first character: "M"
		// one calendar month, "d" a day, "h" an hour, "m" a minute.
		long lastTime = 0;
		synchronized (sync) {
			lastTime = FileUtil.getLastTime(file);
		}
		if (cacheMode.startsWith("M")) {
			synchronized (sync) {
				final Calendar cl = Calendar.getInstance();
				cl.setTimeInMillis(lastTime);
				cl.add(Calendar.MONTH, 1);
				lastTime = cl.getTime().getTime();
			}
		} else if (cacheMode.startsWith("d")) {
			lastTime += (24L * 60L * 60L * 1000L);
		} else if (cacheMode.startsWith("h")) {
			lastTime += (60L * 60L * 1000L);
		} else if (cacheMode.startsWith("m")) {
			lastTime += (60L * 1000L);
		} else if (cacheMode.startsWith("x") || cacheMode.startsWith("X")) {
			// x or X always forces a new conversion; any other leading character keeps the file
			// indefinitely.
			return true;
		} else {
			return false;
		}

		// Example: with "h", a file written 30 minutes ago is reused, one written 60 minutes ago
		// is rebuilt.
		if (lastTime <= System.currentTimeMillis()) {
			return true;
		}
		return false;
	}

	/**
	 * コンテンツタイプを設定.
	 * 
	 * @param res
	 *            レスポンス情報が設定されます.
	 * @param imageType
	 *            イメージタイプが設定されます.
	 */
	private static final void setContentType(final ResponseInfo res, final String imageType) {
		// Any other type leaves the existing Content-Type header untouched.
		if (ImageConvertor.JPEG_TYPE.equals(imageType)) {
			res.putHeader("Content-Type", "image/jpeg");
		} else if (ImageConvertor.GIF_TYPE.equals(imageType)) {
			res.putHeader("Content-Type", "image/gif");
		} else if (ImageConvertor.PNG_TYPE.equals(imageType)) {
			res.putHeader("Content-Type", "image/x-png");
		}
	}
}
