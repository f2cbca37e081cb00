/*
 * Normalises a URL-encoded body so that each multibyte character in UTF-8, Shift_JIS or
 * Windows-31J appears as lowercase %xx bytes. This includes trailing bytes that were sent raw. At
 * each position it reads a %xx lead byte and works out how many trailing bytes it needs. The
 * character is rewritten only when all of them are found; other text passes through one character
 * at a time.
 */
package org.seltanex.proxy.engine.mobile.emoji;

/**
 * 絵文字逆変換用のURLエンコード.
 * 
 * 逆変換マップは携帯のバイトを小文字の[%xx]で持つため、送信データをその形に揃えます.
 */
public class EmojiEncode {

	/**
	 * コンストラクタ.
	 */
	private EmojiEncode() {
	}

	/**
	 * マルチバイト文字を小文字の[%xx]に変換.
	 * 
	 * エンコードされていない後続バイトもエンコードします. それ以外はそのままです.
	 * 
	 * @param body
	 *            URLエンコードされたデータを設定します.
	 * @param charset
	 *            キャラセット(Shift_JIS, Windows-31J, UTF-8)を設定します.
	 * @return String 変換されたデータが返されます.
	 */
	public static final String convertBodyByCharset(String body, String charset) {
		boolean utf8 = "UTF-8".equals(charset);
		if (!utf8 && !"Shift_JIS".equals(charset) && !"Windows-31J".equals(charset)) {
			return body;
		}
		StringBuilder buf = new StringBuilder(body.length());
		int len = body.length();
		int i = 0;
		while (i < len) {
			int c = getByte(body, i);
			// 後続バイト数.
			int n = 0;
			if (utf8) {
				// A lead of 0xF0 or more needs 3 more bytes, 0xE0 or more needs 2, and 0xC0 or
				// more needs 1.
				n = (c >= 0xf0) ? 3 : (c >= 0xe0) ? 2 : (c >= 0xc0) ? 1 : 0;
			} else if ((c >= 0x81 && c <= 0x9f) || (c >= 0xe0 && c <= 0xfc)) {
				n = 1;
			}
			boolean multi = (n > 0);
			StringBuilder one = new StringBuilder();
			int p = i + 3;
			if (multi) {
				append(one, c);
			}
			for (; n > 0 && p < len; n--) {
				int t = getByte(body, p);
				if (t >= 0) {
					// Raw trailing characters count from 0x80 in UTF-8 and from 0x40 in Shift_JIS,
					// so "%82A" becomes "%82%41".
					p += 3;
				} else if ((t = body.charAt(p)) >= (utf8 ? 0x80 : 0x40)) {
					// エンコードされていない後続バイト.
					p++;
				} else {
					break;
				}
				append(one, t);
			}
			// A short trailing sequence leaves the lead untouched and moves on one character, so
			// "%e3%81" in UTF-8 comes out unchanged.
			if (multi && n <= 0) {
				buf.append(one);
				i = p;
			} else {
				buf.append(body.charAt(i));
				i++;
			}
		}
		return buf.toString();
	}

	/**
	 * 指定位置の[%xx]の値を取得.
	 * 
	 * @param body
	 *            対象の文字列を設定します.
	 * @param p
	 *            位置を設定します.
	 * @return int 値が返されます. [%xx]でない場合は-1が返されます.
	 */
	private static final int getByte(String body, int p) {
		// Returns a value only when a full %xx sits inside the string.
		if (p + 2 >= body.length() || body.charAt(p) != '%') {
			return -1;
		}
		int h = Character.digit(body.charAt(p + 1), 16);
		int l = Character.digit(body.charAt(p + 2), 16);
		if (h <= -1 || l <= -1) {
			return -1;
		}
		return (h << 4) | l;
	}

	/**
	 * 1バイトを小文字の[%xx]で追加.
	 * 
	 * @param buf
	 *            追加先を設定します.
	 * @param b
	 *            バイトを設定します.
	 */
	private static final void append(StringBuilder buf, int b) {
		buf.append('%').append(Character.forDigit(b >> 4, 16)).append(Character.forDigit(b & 0x0f, 16));
	}
}
