/*
 * Rewrites a response for the requesting device. The image converter gets the response first; if
 * it changes nothing, text bodies have [emoji:NNN] tags replaced with carrier emoji bytes. For
 * phones, the text is also re-encoded into the carrier's charset. Content-Length is rewritten only
 * when one of the two steps changed the body.
 */
package org.seltanex.proxy.engine.mobile;

import java.io.ByteArrayOutputStream;

import org.seltanex.proxy.engine.mobile.carrier.MobileData;
import org.seltanex.proxy.engine.mobile.emoji.EmojiConfig;
import org.seltanex.proxy.engine.mobile.image.ConvertImage;
import org.seltanex.proxy.engine.net.ResponseInfo;
import org.seltanex.util.CharsetMask;

/**
 * モバイル用レスポンス変換.
 */
public class ConvertMobile {

	/** 絵文字タグヘッダー. **/
	private static final String EMOJI_HEAD = "[emoji:";

	/** 絵文字タグフーター. **/
	private static final String EMOJI_FOODER = "]";

	/** 文字コード指定. **/
	private static final String CHARSET = "charset=";

	/**
	 * コンストラクタ.
	 */
	private ConvertMobile() {
	}

	/**
	 * レスポンスを変換.
	 * 
	 * 携帯の場合、画像は端末のサイズと形式に変換されます.
	 * HTML・テキストは絵文字を変換し、携帯の場合はキャリアの文字コードに変換されます.
	 * 
	 * @param response
	 *            レスポンス情報を設定します.
	 * @param info
	 *            モバイル情報を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public static final void convert(ResponseInfo response, MobileInfo info) throws Exception {
		MobileData data = info.getMobileData();
		// When the image converter handles the response, text conversion is not attempted.
		if (!ConvertImage.convert(info.getRequest(), response, data)
				&& !convertText(response, info.getEmojiConfig(), data)) {
			return;
		}
		response.putHeader("Content-Length", String.valueOf(response.getBody().length));
	}

	/**
	 * HTML・テキストを変換.
	 * 
	 * @param response
	 *            レスポンス情報を設定します.
	 * @param emojiConfig
	 *            絵文字定義を設定します.
	 * @param data
	 *            モバイルデータを設定します. PCの場合はnullです.
	 * @return boolean [true]の場合、変換されました.
	 * @exception Exception
	 *                例外.
	 */
	private static final boolean convertText(ResponseInfo response, EmojiConfig emojiConfig,
			MobileData data) throws Exception {
		String type = response.getHeader("Content-Type", 0);
		// 圧縮されたものとHTML・テキスト以外は変換しない.
		if (type == null || !type.toLowerCase().startsWith("text/")
				|| response.getHeader("Content-Encoding", 0) != null) {
			return false;
		}
		String src = getCharset(type);
		String body = new String(response.getBody(), src);
		// PCで絵文字が無い場合はそのまま.
		if (data == null && body.indexOf(EMOJI_HEAD) <= -1) {
			// PC bodies without any tag keep their original bytes, but phone bodies are always
			// re-encoded, even with no tags.
			return false;
		}
		String carrier = emojiConfig.getCarrierName(data);
		// PC output keeps the source charset, while phones use the charset the emoji config gives
		// for the carrier.
		String dest = (data == null) ? src : emojiConfig.getCharset(carrier);

		// [emoji:NNN]を絵文字に変換.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int b = 0;
		int p;
		int x;
		// Example: for "a[emoji:12]b", p=1 and x=10, so the code is "12". "a" is written, then the
		// emoji bytes, and b moves to 11 so "b" follows. If "12" has no emoji, the text through
		// "]" is written literally. A head with no later "]" ends the loop and is copied as text.
		while ((p = body.indexOf(EMOJI_HEAD, b)) >= 0 && (x = body.indexOf(EMOJI_FOODER, p)) >= 0) {
			byte[] emoji = emojiConfig.getEmoji(carrier, body.substring(p + EMOJI_HEAD.length(), x));
			// 絵文字で無い場合はそのまま.
			out.write(body.substring(b, (emoji == null) ? x + 1 : p).getBytes(dest));
			if (emoji != null) {
				out.write(emoji);
			}
			b = x + 1;
		}
		out.write(body.substring(b).getBytes(dest));
		response.setBody(out.toByteArray());

		// 携帯の場合は文字コードを通知(Windows-31JはShift_JIS).
		if (data != null) {
			p = type.indexOf(";");
			// Only the media type before the first ';' is kept, and any other parameters are
			// replaced by the single charset.
			response.putHeader("Content-Type", ((p >= 0) ? type.substring(0, p) : type) + "; "
					+ CHARSET + ("Windows-31J".equals(dest) ? "Shift_JIS" : dest));
		}
		return true;
	}

	/**
	 * コンテンツタイプから文字コードを取得.
	 * 
	 * @param type
	 *            コンテンツタイプを設定します.
	 * @return String 文字コードが返されます. 指定が無い場合はUTF-8が返されます.
	 */
	private static final String getCharset(String type) {
		String ret = null;
		// The search is case-insensitive but cuts the original string, so "text/html;
		// Charset=EUC-JP; x" yields "EUC-JP" for CharsetMask.
		int p = type.toLowerCase().indexOf(CHARSET);
		if (p >= 0) {
			ret = type.substring(p + CHARSET.length());
			p = ret.indexOf(";");
			ret = CharsetMask.getCharset((p >= 0) ? ret.substring(0, p) : ret);
		}
		// A missing charset, or one CharsetMask maps to null, falls back to UTF-8.
		return (ret == null) ? "UTF-8" : ret;
	}
}
