/*
 * Converts katakana between full-width and half-width forms one character at a time, in the
 * direction the caller picks. convert walks the input and passes each position to zenToHan or
 * hanToZen. Each returns a replacement string, or null, in which case convert copies the original
 * character unchanged. Full-width voiced kana expand to a base character plus a separate mark,
 * while a half-width base followed by a mark is folded back into one character. To fold, hanToZen
 * reports through a one-element boolean array that it used the following mark, and convert then
 * skips that next position.
 */
package org.seltanex.util;

/**
 * カナ変換.
 *
 */
public class KanaZenToHan {

    /**
	 * 全角カタカナと半角カタカナを相互に変換.
	 *
	 * zenToHan=true: 全角カタカナを半角カタカナに変換します.<br>
	 * 濁音・半濁音は半角の濁点(ﾞ)・半濁点(ﾟ)付きの2文字に変換されます.<br>
	 * 例) ガ → ｶﾞ<br>
	 * パ → ﾊﾟ
	 *
	 * zenToHan=false: 半角カタカナを全角カタカナに変換します.<br>
	 * 後ろに半角の濁点・半濁点が続く場合は、1文字の濁音・半濁音に変換されます.<br>
	 * 例) ｶﾞ → ガ<br>
	 * ﾊﾟ → パ
	 *
	 * 変換対象外の文字はそのまま残ります.
	 *
	 * @param zenToHan
	 *            trueの場合, 全角カナを半角カナに変換します falseの場合, 半角カナを全角カナに変換します
	 * @param str
	 *            変換対象の文字列を設定します.
	 * @return String 変換された文字列が返されます.
	 */
	public static final String convert(boolean zenToHan, String str) {
		// Java passes a boolean by value, so this one-element array lets hanToZen set a flag that
		// the loop can still read after the call returns.
		boolean[] flg = null;
		String conv = null;
		StringBuffer buf = null;
		int len;
		// Null input returns null and an empty string returns an empty string; both skip the loop
		// below.
		if (str != null && (len = str.length()) > 0) {
			flg = new boolean[1];
			flg[0] = false;
			buf = new StringBuffer();
			// The output can be longer than the input, since one full-width voiced kana becomes
			// two half-width characters, or shorter, when a base and its mark fold into one.
			for (int i = 0; i < len; i++) {
				// 前の文字で濁点・半濁点を取り込んだ場合は読み飛ばす.
				if (flg[0] == true) {
					// Clearing the flag here means only the one character right after a folded
					// mark is skipped. Example: "ｶﾞｷ" with zenToHan=false: at i=0 hanToZen sees ﾞ
					// next, returns ガ and sets the flag; i=1 is skipped here; i=2 is the last
					// character and becomes キ, giving "ガキ".
					flg[0] = false;
				} else if (zenToHan) {
					// The flag is never set on this path, so every position is converted on its
					// own.
					conv = zenToHan(str, i);
					if (conv == null) {
						buf.append(str.charAt(i));
					} else {
						buf.append(conv);
					}
				} else {
					// May set flg[0], which the next iteration checks before it converts anything.
					conv = hanToZen(flg, str, i);
					if (conv == null) {
						buf.append(str.charAt(i));
					} else {
						buf.append(conv);
					}
				}
			}
			return buf.toString();
		} else {
			if (str != null) {
				return "";
			}
			return null;
		}
	}

	// 全角->半角置き換え.
	private static final String zenToHan(String str, int pos) {
		// A pos outside the string makes charAt throw; the exception is swallowed and null is
		// returned, so convert copies the character unchanged.
		try {
			// Only characters listed in the switch have a replacement; anything else, including
			// characters that are already half-width, falls through to null.
			char c = str.charAt(pos);
			switch (c) {
			case 12449: // ァ
				return "ｧ";
			case 12450: // ア
				return "ｱ";
			case 12451: // ィ
				return "ｨ";
			case 12452: // イ
				return "ｲ";
			case 12453: // ゥ
				return "ｩ";
			case 12454: // ウ
				return "ｳ";
			case 12455: // ェ
				return "ｪ";
			case 12456: // エ
				return "ｴ";
			case 12457: // ォ
				return "ｫ";
			case 12458: // オ
				return "ｵ";
			case 12459: // カ
				return "ｶ";
			case 12460: // ガ
				// Voiced kana return two characters, the base plus the separate half-width voiced
				// mark, so one input character becomes two output characters.
				return "ｶﾞ";
			case 12461: // キ
				return "ｷ";
			case 12462: // ギ
				return "ｷﾞ";
			case 12463: // ク
				return "ｸ";
			case 12464: // グ
				return "ｸﾞ";
			case 12465: // ケ
				return "ｹ";
			case 12466: // ゲ
				return "ｹﾞ";
			case 12467: // コ
				return "ｺ";
			case 12468: // ゴ
				return "ｺﾞ";
			case 12469: // サ
				return "ｻ";
			case 12470: // ザ
				return "ｻﾞ";
			case 12471: // シ
				return "ｼ";
			case 12472: // ジ
				return "ｼﾞ";
			case 12473: // ス
				return "ｽ";
			case 12474: // ズ
				return "ｽﾞ";
			case 12475: // セ
				return "ｾ";
			case 12476: // ゼ
				return "ｾﾞ";
			case 12477: // ソ
				return "ｿ";
			case 12478: // ゾ
				return "ｿﾞ";
			case 12479: // タ
				return "ﾀ";
			case 12480: // ダ
				return "ﾀﾞ";
			case 12481: // チ
				return "ﾁ";
			case 12482: // ヂ
				return "ﾁﾞ";
			case 12483: // ッ
				return "ｯ";
			case 12484: // ツ
				return "ﾂ";
			case 12485: // ヅ
				return "ﾂﾞ";
			case 12486: // テ
				return "ﾃ";
			case 12487: // デ
				return "ﾃﾞ";
			case 12488: // ト
				return "ﾄ";
			case 12489: // ド
				return "ﾄﾞ";
			case 12490: // ナ
				return "ﾅ";
			case 12491: // ニ
				return "ﾆ";
			case 12492: // ヌ
				return "ﾇ";
			case 12493: // ネ
				return "ﾈ";
			case 12494: // ノ
				return "ﾉ";
			case 12495: // ハ
				return "ﾊ";
			case 12496: // バ
				return "ﾊﾞ";
			case 12497: // パ
				// Semi-voiced kana likewise become the base plus the separate half-width
				// semi-voiced mark.
				return "ﾊﾟ";
			case 12498: // ヒ
				return "ﾋ";
			case 12499: // ビ
				return "ﾋﾞ";
			case 12500: // ピ
				return "ﾋﾟ";
			case 12501: // フ
				return "ﾌ";
			case 12502: // ブ
				return "ﾌﾞ";
			case 12503: // プ
				return "ﾌﾟ";
			case 12504: // ヘ
				return "ﾍ";
			case 12505: // ベ
				return "ﾍﾞ";
			case 12506: // ペ
				return "ﾍﾟ";
			case 12507: // ホ
				return "ﾎ";
			case 12508: // ボ
				return "ﾎﾞ";
			case 12509: // ポ
				return "ﾎﾟ";
			case 12510: // マ
				return "ﾏ";
			case 12511: // ミ
				return "ﾐ";
			case 12512: // ム
				return "ﾑ";
			case 12513: // メ
				return "ﾒ";
			case 12514: // モ
				return "ﾓ";
			case 12515: // ャ
				return "ｬ";
			case 12516: // ヤ
				return "ﾔ";
			case 12517: // ュ
				return "ｭ";
			case 12518: // ユ
				return "ﾕ";
			case 12519: // ョ
				return "ｮ";
			case 12520: // ヨ
				return "ﾖ";
			case 12521: // ラ
				return "ﾗ";
			case 12522: // リ
				return "ﾘ";
			case 12523: // ル
				return "ﾙ";
			case 12524: // レ
				return "ﾚ";
			case 12525: // ロ
				return "ﾛ";
			case 12527: // ワ
				return "ﾜ";
			case 12530: // ヲ
				return "ｦ";
			case 12531: // ン
				return "ﾝ";
			case 12532: // ヴ
				// ヴ also has no single half-width form and is split into ｳ plus the voiced mark;
				// hanToZen folds that pair back when it reads it.
				return "ｳﾞ";
			case 12540: // ー
				return "ｰ";
			}
		} catch (Exception e) {
		}
		return null;
	}

	// 半角->全角置き換え.
	private static final String hanToZen(boolean[] skipFlg, String str, int pos) {
		// Reset first so the flag is true only when this call uses up the mark at pos + 1.
		skipFlg[0] = false;
		try {
			char c = str.charAt(pos);
			// With no following character there is nothing to fold, so each half-width kana maps
			// to its plain full-width form.
			if (pos + 1 >= str.length()) {
				// 最終文字の場合.
				switch (c) {
				case 65382: // ｦ
					return "ヲ";
				case 65383: // ｧ
					return "ァ";
				case 65384: // ｨ
					return "ィ";
				case 65385: // ｩ
					return "ゥ";
				case 65386: // ｪ
					return "ェ";
				case 65387: // ｫ
					return "ォ";
				case 65388: // ｬ
					return "ャ";
				case 65389: // ｭ
					return "ュ";
				case 65390: // ｮ
					return "ョ";
				case 65391: // ｯ
					return "ッ";
				case 65392: // ｰ
					return "ー";
				case 65393: // ｱ
					return "ア";
				case 65394: // ｲ
					return "イ";
				case 65395: // ｳ
					return "ウ";
				case 65396: // ｴ
					return "エ";
				case 65397: // ｵ
					return "オ";
				case 65398: // ｶ
					return "カ";
				case 65399: // ｷ
					return "キ";
				case 65400: // ｸ
					return "ク";
				case 65401: // ｹ
					return "ケ";
				case 65402: // ｺ
					return "コ";
				case 65403: // ｻ
					return "サ";
				case 65404: // ｼ
					return "シ";
				case 65405: // ｽ
					return "ス";
				case 65406: // ｾ
					return "セ";
				case 65407: // ｿ
					return "ソ";
				case 65408: // ﾀ
					return "タ";
				case 65409: // ﾁ
					return "チ";
				case 65410: // ﾂ
					return "ツ";
				case 65411: // ﾃ
					return "テ";
				case 65412: // ﾄ
					return "ト";
				case 65413: // ﾅ
					return "ナ";
				case 65414: // ﾆ
					return "ニ";
				case 65415: // ﾇ
					return "ヌ";
				case 65416: // ﾈ
					return "ネ";
				case 65417: // ﾉ
					return "ノ";
				case 65418: // ﾊ
					return "ハ";
				case 65419: // ﾋ
					return "ヒ";
				case 65420: // ﾌ
					return "フ";
				case 65421: // ﾍ
					return "ヘ";
				case 65422: // ﾎ
					return "ホ";
				case 65423: // ﾏ
					return "マ";
				case 65424: // ﾐ
					return "ミ";
				case 65425: // ﾑ
					return "ム";
				case 65426: // ﾒ
					return "メ";
				case 65427: // ﾓ
					return "モ";
				case 65428: // ﾔ
					return "ヤ";
				case 65429: // ﾕ
					return "ユ";
				case 65430: // ﾖ
					return "ヨ";
				case 65431: // ﾗ
					return "ラ";
				case 65432: // ﾘ
					return "リ";
				case 65433: // ﾙ
					return "ル";
				case 65434: // ﾚ
					return "レ";
				case 65435: // ﾛ
					return "ロ";
				case 65436: // ﾜ
					return "ワ";
				case 65437: // ﾝ
					return "ン";
				default:
					// The voiced and semi-voiced marks have no case of their own, so a mark with
					// no base before it returns null and is copied unchanged.
					break;
				}
			} else {
				// 次の文字が濁点(1)・半濁点(2)かどうか.
				int mode = 0;
				// Look ahead one character; mode stays 0 when the next character is neither mark,
				// and then nothing is folded.
				char n = str.charAt(pos + 1);
				if (n == 65438) {
					mode = 1;
				} else if (n == 65439) {
					mode = 2;
				}
				switch (c) {
				// Kana that take no mark ignore mode and leave skipFlg false, so a mark that
				// follows them is handled on its own at the next position.
				case 65382: // ｦ
					return "ヲ";
				case 65383: // ｧ
					return "ァ";
				case 65384: // ｨ
					return "ィ";
				case 65385: // ｩ
					return "ゥ";
				case 65386: // ｪ
					return "ェ";
				case 65387: // ｫ
					return "ォ";
				case 65388: // ｬ
					return "ャ";
				case 65389: // ｭ
					return "ュ";
				case 65390: // ｮ
					return "ョ";
				case 65391: // ｯ
					return "ッ";
				case 65392: // ｰ
					return "ー";
				case 65393: // ｱ
					return "ア";
				case 65394: // ｲ
					return "イ";
				case 65395: // ｳ
					// A following voiced mark folds in only here and in the ka, sa, ta and ha
					// rows; setting the flag tells convert to skip that mark.
					if (mode == 1) {
						skipFlg[0] = true;
						return "ヴ";
					}
					return "ウ";
				case 65396: // ｴ
					return "エ";
				case 65397: // ｵ
					return "オ";
				case 65398: // ｶ
					// Mode 2 is not handled in this row, so "ｶﾟ" becomes カ, and the ﾟ at the next
					// position finds no case and stays as it is.
					if (mode == 1) {
						skipFlg[0] = true;
						return "ガ";
					}
					return "カ";
				case 65399: // ｷ
					if (mode == 1) {
						skipFlg[0] = true;
						return "ギ";
					}
					return "キ";
				case 65400: // ｸ
					if (mode == 1) {
						skipFlg[0] = true;
						return "グ";
					}
					return "ク";
				case 65401: // ｹ
					if (mode == 1) {
						skipFlg[0] = true;
						return "ゲ";
					}
					return "ケ";
				case 65402: // ｺ
					if (mode == 1) {
						skipFlg[0] = true;
						return "ゴ";
					}
					return "コ";
				case 65403: // ｻ
					if (mode == 1) {
						skipFlg[0] = true;
						return "ザ";
					}
					return "サ";
				case 65404: // ｼ
					if (mode == 1) {
						skipFlg[0] = true;
						return "ジ";
					}
					return "シ";
				case 65405: // ｽ
					if (mode == 1) {
						skipFlg[0] = true;
						return "ズ";
					}
					return "ス";
				case 65406: // ｾ
					if (mode == 1) {
						skipFlg[0] = true;
						return "ゼ";
					}
					return "セ";
				case 65407: // ｿ
					if (mode == 1) {
						skipFlg[0] = true;
						return "ゾ";
					}
					return "ソ";
				case 65408: // ﾀ
					if (mode == 1) {
						skipFlg[0] = true;
						return "ダ";
					}
					return "タ";
				case 65409: // ﾁ
					if (mode == 1) {
						skipFlg[0] = true;
						return "ヂ";
					}
					return "チ";
				case 65410: // ﾂ
					if (mode == 1) {
						skipFlg[0] = true;
						return "ヅ";
					}
					return "ツ";
				case 65411: // ﾃ
					if (mode == 1) {
						skipFlg[0] = true;
						return "デ";
					}
					return "テ";
				case 65412: // ﾄ
					if (mode == 1) {
						skipFlg[0] = true;
						return "ド";
					}
					return "ト";
				case 65413: // ﾅ
					return "ナ";
				case 65414: // ﾆ
					return "ニ";
				case 65415: // ﾇ
					return "ヌ";
				case 65416: // ﾈ
					return "ネ";
				case 65417: // ﾉ
					return "ノ";
				case 65418: // ﾊ
					if (mode == 1) {
						skipFlg[0] = true;
						return "バ";
					}
					// Only the ha row also accepts the semi-voiced mark: "ﾊﾟ" gives mode 2,
					// returns パ and sets the skip flag.
					if (mode == 2) {
						skipFlg[0] = true;
						return "パ";
					}
					return "ハ";
				case 65419: // ﾋ
					if (mode == 1) {
						skipFlg[0] = true;
						return "ビ";
					}
					if (mode == 2) {
						skipFlg[0] = true;
						return "ピ";
					}
					return "ヒ";
				case 65420: // ﾌ
					if (mode == 1) {
						skipFlg[0] = true;
						return "ブ";
					}
					if (mode == 2) {
						skipFlg[0] = true;
						return "プ";
					}
					return "フ";
				case 65421: // ﾍ
					if (mode == 1) {
						skipFlg[0] = true;
						return "ベ";
					}
					if (mode == 2) {
						skipFlg[0] = true;
						return "ペ";
					}
					return "ヘ";
				case 65422: // ﾎ
					if (mode == 1) {
						skipFlg[0] = true;
						return "ボ";
					}
					if (mode == 2) {
						skipFlg[0] = true;
						return "ポ";
					}
					return "ホ";
				case 65423: // ﾏ
					return "マ";
				case 65424: // ﾐ
					return "ミ";
				case 65425: // ﾑ
					return "ム";
				case 65426: // ﾒ
					return "メ";
				case 65427: // ﾓ
					return "モ";
				case 65428: // ﾔ
					return "ヤ";
				case 65429: // ﾕ
					return "ユ";
				case 65430: // ﾖ
					return "ヨ";
				case 65431: // ﾗ
					return "ラ";
				case 65432: // ﾘ
					return "リ";
				case 65433: // ﾙ
					return "ル";
				case 65434: // ﾚ
					return "レ";
				case 65435: // ﾛ
					return "ロ";
				case 65436: // ﾜ
					return "ワ";
				case 65437: // ﾝ
					return "ン";
				// Unmatched characters, the marks themselves among them, fall through to the null
				// return below.
				default:
					break;
				}
			}
		} catch (Exception e) {
		}
		return null;
	}
}
