/*
 * Loads per-carrier emoji settings from the INI-style file at CONF and uses them in two
 * directions. read parses each section, named after a carrier, into six maps keyed by section
 * name: forward byte encodings per key, reverse headers, a reverse footer, a reverse chunk length,
 * a map from percent-encoded byte sequences to three-digit codes, and an EmojiType. getEmoji turns
 * a numeric code into the bytes a carrier expects, falling back to an HTML image tag.
 * convertRequestBody rewrites percent-encoded emoji in a request body and query string into
 * %5Bemoji%3ANNN%5D markers. All maps are filled once in the constructor and only read afterwards.
 */
package org.seltanex.proxy.engine.mobile.emoji;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.seltanex.proxy.engine.mobile.carrier.MobileData;
import org.seltanex.proxy.engine.net.RequestInfo;
import org.seltanex.util.AnalysisUtil;
import org.seltanex.util.URLEncode;
import org.seltanex.util.conf.Config;
import org.seltanex.util.conf.ReadIni;

/**
 * 携帯メールの絵文字コンフィグ.
 */
public class EmojiConfig {

	/** 逆変換絵文字ヘッダー. **/
	private static final String REV_EMOJI_HEAD = "%5Bemoji%3A";

	/** 逆変換絵文字フーター. **/
	private static final String REV_EMOJI_FOODER = "%5D";

	// 絵文字なし.
	private static final String NOT_EMOJI = "〓";

	/** configファイルパス. **/
	private static final String CONF = "./conf/carrier/emoji.conf";

	// 絵文字マネージャ.
	private HashMap<String, HashMap<String, byte[]>> manager = null;
	// 携帯絵文字逆変換情報.
	private HashMap<String, ArrayList<String>> reverseHeader = null;
	// 携帯絵文字逆変換フーターデータ.
	private HashMap<String, String> reverseFooder = null;
	// 携帯絵文字逆変換詳細.
	private HashMap<String, Integer> reverseHeaderDetail = null;
	// 携帯絵文字タイプ情報.
	private HashMap<String, EmojiType> emojiType = null;
	// 携帯絵文字逆変換マップ.
	private HashMap<String, HashMap<String, String>> reverse = null;

	/**
	 * コンストラクタ.
	 * 
	 * @throws Exception
	 */
	public EmojiConfig() throws Exception {
		// Everything is loaded here, and any parse or read failure propagates out of the
		// constructor, so no instance is returned without its maps.
		this.read();
	}

	/**
	 * configの読み込み.
	 * 
	 * @throws Exception
	 */
	private void read() throws Exception {
		// On failure manager is reset to null and the exception is rethrown unchanged.
		try {
			BufferedReader br = null;
			Config conf = null;
			try {
				br = new BufferedReader(new InputStreamReader(new FileInputStream(CONF),
						"UTF8"));
				conf = new Config();
				// conf読み込み.
				ReadIni.analisys(conf, br);
				// Setting br to null after a successful close tells the finally block that no
				// second close is needed; if reading throws, the finally block closes the reader
				// and swallows any close error.
				br.close();
				br = null;
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (Exception e) {
					}
				}
			}
			// セクション単位で設定を解析.
			this.manager = new HashMap<String, HashMap<String, byte[]>>();
			this.reverseHeader = new HashMap<String, ArrayList<String>>();
			this.reverseFooder = new HashMap<String, String>();
			this.reverseHeaderDetail = new HashMap<String, Integer>();
			this.reverse = new HashMap<String, HashMap<String, String>>();
			this.emojiType = new HashMap<String, EmojiType>();
			// The maps must exist before analysisConf runs, because every set method writes into
			// them per section.
			this.analysisConf(conf);
		} catch (Exception e) {
			// 失敗時.
			this.manager = null;
			throw e;
		}
	}

	/**
	 * コンフィグの解析.
	 * 
	 * @param conf
	 * @throws Exception
	 */
	private void analysisConf(Config conf) throws Exception {
		String name;
		Object[] sections;
		// セクション情報を取得.
		sections = conf.getSections();
		name = null;
		// A config without sections leaves every map empty, so getEmoji returns the image-tag
		// fallback for any carrier and convertRequestBody changes nothing.
		if (sections != null) {
			int len = sections.length;
			for (int i = 0; i < len; i++) {
				name = (String) sections[i];
				// Each section gets a manager entry (null when it has no keys), a
				// reverseHeaderDetail entry and an emojiType entry. reverseHeader, reverseFooder
				// and reverse get entries only when the section sets post-header, post-fooder or a
				// post-emoji index that getInt reads as zero or more.
				this.manager.put(name, analysisSection(conf, name));
				this.setReverseHeader(name, conf);
				this.setReverseFooder(name, conf);
				this.setReverse(name, conf);
				this.setEmojiType(name, conf);
			}
		}
	}

	/**
	 * １セクション単位で解析.
	 * 
	 * @param conf
	 * @param section
	 * @return
	 * @throws Exception
	 */
	private HashMap<String, byte[]> analysisSection(Config conf, String section)
			throws Exception {
		HashMap<String, byte[]> ret = null;
		String header = conf.get(section, "header", 0);
		String fooder = conf.get(section, "fooder", 0);
		// ヘッダ・フーダー情報.
		if (header == null || (header = header.trim()).length() <= 0) {
			header = "";
		}
		if (fooder == null || (fooder = fooder.trim()).length() <= 0) {
			fooder = "";
		}
		byte[] headerBin;
		byte[] fooderBin;
		String charset = conf.get(section, "charset", 0);
		String paramMode = conf.get(section, "param-mode", 0);
		String[] keys;
		String key;
		String value;
		byte[] valueBin;
		// キー一覧を取得.
		keys = conf.getKeys(section);
		// キーが存在する場合.
		if (keys != null && keys.length > 0) {
			ret = new HashMap<String, byte[]>();
			int i;
			int p;
			int len = keys.length;
			for (i = 0; i < len; i++) {
				key = keys[i];
				// Every other key, including setting names such as charset, is encoded and stored,
				// but getEmoji only asks for e-NNN keys.
				if (key != null && (key = key.trim()).length() > 0 && !"header".equals(key)
						&& !"fooder".equals(key)) {
					// キーが存在する場合.
					valueBin = null;
					// キーに対しての設定文字情報を取得.
					value = conf.get(section, key, 0);
					// The value's form picks the encoding. A 0x-prefixed hex string becomes raw
					// bytes wrapped in the header and fooder bytes. A value isNumber accepts under
					// param-mode is wrapped as text, e.g. header "&#", value "63647", fooder ";"
					// with param-mode 10 gives the charset bytes of "&#63647;". Anything else is
					// encoded alone.
					if (value.startsWith("0x")) {
						// バイナリ変換の場合.
						byte[] cb = this.convertBinary(value);
						if (header.length() <= 0 && fooder.length() <= 0) {
							valueBin = cb;
						} else {
							headerBin = null;
							fooderBin = null;
							int binLen = 0;
							if (header.length() > 0) {
								headerBin = header.getBytes(charset);
								binLen += headerBin.length;
							}
							if (fooder.length() > 0) {
								fooderBin = fooder.getBytes(charset);
								binLen += fooderBin.length;
							}
							binLen += cb.length;
							valueBin = new byte[binLen];
							// p is the write position, so the output is header bytes, then the
							// decoded value, then fooder bytes, with binLen sized to exactly their
							// sum.
							p = 0;
							if (headerBin != null) {
								System.arraycopy(headerBin, 0, valueBin, p, headerBin.length);
								p += headerBin.length;
							}
							System.arraycopy(cb, 0, valueBin, p, cb.length);
							p += cb.length;
							if (fooderBin != null) {
								System.arraycopy(fooderBin, 0, valueBin, p, fooderBin.length);
								p += fooderBin.length;
							}
						}
					} else if (isNumber(value, paramMode)) {
						valueBin = (header + value + fooder).getBytes(charset);
					} else {
						valueBin = value.getBytes(charset);
					}
					ret.put(key, valueBin);
				}
			}
		}
		return ret;
	}

	/**
	 * 数値かチェック.
	 * 
	 * @param code
	 * @param paramMode
	 * @return
	 */
	private boolean isNumber(final String code, String paramMode) {
		// Empty input is never a number, and a param-mode other than 10 or 16 makes every value
		// non-numeric, so such sections never wrap plain values.
		if (code == null || code.length() <= 0) {
			return false;
		}
		int i;
		int len = code.length();
		char c;
		if ("10".equals(paramMode)) {
			for (i = 0; i < len; i++) {
				c = code.charAt(i);
				if (c < '0' || c > '9') {
					return false;
				}
			}
			return true;
		} else if ("16".equals(paramMode)) {
			for (i = 0; i < len; i++) {
				c = code.charAt(i);
				// No sign, prefix or whitespace is accepted; for mode 16 both letter cases pass.
				if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'))) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * バイナリを解析.
	 * 
	 * @param value
	 * @return
	 */
	private byte[] convertBinary(String value) {
		// Strips the 0x prefix and reads two hex digits per byte, e.g. "0xF8A3" gives {0xF8,
		// 0xA3}. An odd trailing digit is dropped because len rounds down, and a non-hex pair
		// makes Integer.parseInt throw NumberFormatException.
		value = value.substring(2);
		int i, len;
		int c;
		len = value.length() / 2;
		byte[] ret = new byte[len];
		c = 0;
		for (i = 0; i < len; i++) {
			ret[i] = (byte) (Integer.parseInt(value.substring(c, c + 2), 16) & 0xff);
			c += 2;
		}
		return ret;
	}

	/**
	 * PC用の絵文字文字列を取得.
	 * 
	 * @param code
	 * @return
	 * @throws Exception
	 */
	private byte[] getPcEmoji(final String code) throws Exception {
		// code arrives already padded to three digits, so the tag points at a path such as
		// /@emoji/007.
		return ("<img src=\"/@emoji/" + code + "\">").getBytes("UTF8");
	}

	/**
	 * 逆変換ヘッダーの設定.
	 * 
	 * @param section
	 * @param conf
	 * @throws Exception
	 */
	private void setReverseHeader(String section, Config conf) throws Exception {
		// ヘッダー情報.
		int len = conf.size(section, "post-header");
		// post-header values are kept in order; a section without any gets no reverseHeader entry,
		// which makes convertRequestBody skip that carrier.
		if (len > 0) {
			int i;
			ArrayList<String> lst = new ArrayList<String>();
			for (i = 0; i < len; i++) {
				lst.add(conf.get(section, "post-header", i));
			}
			this.reverseHeader.put(section, lst);
		}
		if (conf.size(section, "post-fooder") > 0) {
			int pos = conf.getInt(section, "reverse-header-length", 0);
			int fooder = conf.getInt(section, "reverse-fooder-length", 0);
			// With a footer the stored width is the data between header and footer: reverse-length
			// minus both lengths plus 2, e.g. 10 - (2 + 2) + 2 = 8. Without a footer the full
			// reverse-length is stored, because chunks then start at the header itself.
			int dataLen = (conf.getInt(section, "reverse-length", 0) - (pos + fooder)) + 2;
			this.reverseHeaderDetail.put(section, new Integer(dataLen));
		} else {
			this.reverseHeaderDetail.put(section, new Integer(conf.getInt(section, "reverse-length",
					0)));
		}
	}

	/**
	 * 逆変換フーターの設定.
	 * 
	 * @param section
	 * @param conf
	 * @throws Exception
	 */
	private void setReverseFooder(String section, Config conf) throws Exception {
		// フーター情報.
		if (conf.size(section, "post-fooder") > 0) {
			this.reverseFooder.put(section, conf.get(section, "post-fooder", 0));
		}
	}

	/**
	 * 逆変換マップの設定.
	 * 
	 * @param section
	 * @param conf
	 * @throws Exception
	 */
	private void setReverse(String section, Config conf) throws Exception {
		String key;
		String val;
		int i;
		int pos;
		int fooder;
		int dataLen;
		int n = conf.getInt(section, "post-emoji", 0);
		// A negative post-emoji index disables the reverse map for this section.
		if (n <= -1) {
			return;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		// n selects which value of each e-NNN key holds the reverse encoding. In array mode only
		// the slice after reverse-header-length, dataLen characters long, is used; otherwise the
		// value is read from offset 2, just past 0x, to its end.
		if (conf.getBoolean(section, "array", 0)) {
			pos = conf.getInt(section, "reverse-header-length", 0);
			fooder = conf.getInt(section, "reverse-fooder-length", 0);
			dataLen = conf.getInt(section, "reverse-length", 0) - (pos + fooder);
			// Only codes 1 to 176 and 201 to 276 are scanned. Each encoding found maps to the code
			// without its e- prefix, e.g. e-007 to 007, and a later code with the same encoding
			// overwrites the earlier one.
			for (i = 1; i <= 176; i++) {
				key = this.convertReverseKey(i);
				if (key != null) {
					val = this.convertReverseData(key, n, pos, dataLen, section, conf);
					if (val != null) {
						map.put(val, key.substring(2));
					}
				}
			}
			for (i = 201; i <= 276; i++) {
				key = this.convertReverseKey(i);
				if (key != null) {
					val = this.convertReverseData(key, n, pos, dataLen, section, conf);
					if (val != null) {
						map.put(val, key.substring(2));
					}
				}
			}
		} else {
			for (i = 1; i <= 176; i++) {
				key = this.convertReverseKey(i);
				if (key != null) {
					val = this.convertReverseData(key, n, 2, -1, section, conf);
					if (val != null) {
						map.put(val, key.substring(2));
					}
				}
			}
			for (i = 201; i <= 276; i++) {
				key = this.convertReverseKey(i);
				if (key != null) {
					val = this.convertReverseData(key, n, 2, -1, section, conf);
					if (val != null) {
						map.put(val, key.substring(2));
					}
				}
			}
		}
		this.reverse.put(section, map);
	}

	/**
	 * 絵文字タイプの設定.
	 * 
	 * @param section
	 * @param conf
	 */
	private void setEmojiType(String section, Config conf) {
		// Stored for every section, so getCharset and the reverse conversion find an entry for any
		// configured carrier name.
		this.emojiType.put(section, new EmojiType(conf.get(section, "charset", 0), conf.get(
				section, "type", 0)));
	}

	/**
	 * 逆変換マップのキーを変換.
	 * 
	 * @param no
	 * @return
	 */
	private String convertReverseKey(int no) {
		String key = String.valueOf(no);
		// Pads to three digits by dropping one zero per digit of the number, e.g. 7 gives e-007
		// and 201 gives e-201; callers pass at most 276, which keeps substring in range.
		return "e-" + ("000".substring(key.length())) + key;
	}

	/**
	 * 逆変換マップのデータを変換.
	 * 
	 * @param key
	 * @param no
	 * @param off
	 * @param len
	 * @param section
	 * @param conf
	 * @return
	 * @throws Exception
	 */
	private String convertReverseData(String key, int no, int off, int len, String section,
			Config conf) throws Exception {
		// Blank or non-0x values give no entry. Hex digits are lowercased and each pair gets a %
		// prefix to match percent-encoded request text, e.g. "0xF8A3" with off 2 and len -1 reads
		// to the end and gives "%f8%a3"; a positive len stops the loop at off + len.
		String val = conf.get(section, key, no);
		if (val != null && (val = val.trim()).length() > 0) {
			if (!val.startsWith("0x")) {
				return null;
			}
			val = val.toLowerCase();
			StringBuilder buf = new StringBuilder();
			int i;
			if (len <= 0) {
				len = val.length();
			} else {
				len += off;
			}
			for (i = off; i < len; i += 2) {
				buf.append("%").append(val.substring(i, i + 2));
			}
			return buf.toString();
		} else {
			return null;
		}
	}

	/**
	 * キャリア情報からキャラセットを取得.
	 * 
	 * configに設定されていないキャリア情報の場合は、UTF8が使用されます.
	 * 
	 * @param carrier
	 * @return
	 */
	public String getCharset(String carrier) {
		// Unknown carriers fall back to UTF8; known ones return what EmojiType resolved from the
		// section's charset.
		EmojiType type = this.emojiType.get(carrier);
		if (type == null) {
			return "UTF8";
		}
		return type.getCharset();
	}

	/**
	 * 絵文字のcarrier情報を取得.
	 * 
	 * @param data
	 * @return
	 */
	public String getCarrierName(final MobileData data) {
		if (data == null) {
			return null;
		}
		String ret = data.getCarrier();
		// When the section lists device types and the device's type is not among them, the carrier
		// name with -next appended is returned, e.g. a listed type foma and a device type mova
		// turn docomo into docomo-next. Sections without a type list use the plain name.
		if (this.isUseType(ret)) {
			// タイプが一致しない場合は"-next"付きのキャリア名を使用.
			if (this.isType(ret, data.getType()) == false) {
				ret += "-next";
			}
		}
		return ret;
	}

	/**
	 * 絵文字タイプを使用しているかチェック.
	 * 
	 * @param carrier
	 * @return
	 */
	public boolean isUseType(String carrier) {
		EmojiType t = this.emojiType.get(carrier);
		if (t == null) {
			return false;
		}
		// A section's type list is null when its type setting is missing or empty.
		return (t.getTypes() != null);
	}

	/**
	 * 絵文字タイプが一致しているかチェック.
	 * 
	 * @param carrier
	 * @param type
	 * @return
	 */
	public boolean isType(String carrier, String type) {
		if (type == null || (type = type.trim()).length() <= 0) {
			return false;
		}
		EmojiType t = this.emojiType.get(carrier);
		if (t == null) {
			return false;
		}
		// Matching ignores case and surrounding whitespace.
		return t.isType(type.toLowerCase());
	}

	/**
	 * 絵文字データを取得.
	 * 
	 * @param carrier
	 * @param code
	 * @return
	 * @throws Exception
	 */
	public byte[] getEmoji(String carrier, String code) throws Exception {
		// Only one to three decimal digits are accepted, then padded to three, e.g. "7" becomes
		// "007", to match the e-NNN keys.
		if (code == null || (code = code.trim()).length() <= 0) {
			return null;
		} else if (!isNumber(code, "10") || code.length() >= 4) {
			return null;
		}
		code = ("000".substring(code.length()) + code);
		if (carrier == null || (carrier = carrier.trim()).length() <= 0) {
			return this.getPcEmoji(code);
		}
		// Sections are looked up by the lowercased carrier name, so only sections named in
		// lowercase are found here. A blank or unconfigured carrier yields the image tag; a
		// configured carrier without that code yields null.
		HashMap<String, byte[]> ch = manager.get(carrier.toLowerCase());
		if (ch == null) {
			return this.getPcEmoji(code);
		}
		return ch.get("e-" + code);
	}

	/**
	 * リクエストボディ に絵文字情報を変換.
	 * 
	 * @param request
	 * @param mobileData
	 * @param carrier
	 * @throws Exception
	 */
	public void convertRequestBody(RequestInfo request, MobileData mobileData, String carrier)
			throws Exception {
		// Carriers without post-header values are returned from untouched. reverseHeaderDetail
		// holds a value for every section, so the unboxing below finds one for any carrier that
		// passes this check.
		ArrayList<String> header = this.reverseHeader.get(carrier);
		String fooder = this.reverseFooder.get(carrier);
		String body;
		// 変換対象が無い場合.
		if (header == null) {
			return;
		}
		HashMap<String, String> revs = this.reverse.get(carrier);
		int reverseLength = this.reverseHeaderDetail.get(carrier);

		// リクエストボディの変換.
		if (request.getBody() != null && request.getBody().length > 0) {
			// ISO-8859-1 maps each byte to one char and back, so percent-encoded text can be
			// searched as a string and bytes that are not rewritten are written back unchanged.
			body = new String(request.getBody(), "ISO-8859-1");
			body = this.convertReverseData(mobileData, carrier, body, header, fooder, revs,
					reverseLength);
			request.setBody(body.getBytes("ISO-8859-1"));
		}

		// get変換.
		body = this.getGetBody(request.getUrl());
		if (body != null && body.length() > 0) {
			body = this.convertReverseData(mobileData, carrier, body, header, fooder, revs,
					reverseLength);
			// Only the query after the first ? is rewritten; the URL is rebuilt from
			// AnalysisUtil.cutGetParam's result plus the converted query.
			request.setUrl(AnalysisUtil.cutGetParam(request.getUrl()) + "?" + body);
		}
	}

	/**
	 * 逆変換を行う.
	 * 
	 * @param mobileData
	 * @param carrier
	 * @param body
	 * @param header
	 * @param fooder
	 * @param revs
	 * @param reverseLength
	 * @return
	 * @throws Exception
	 */
	private String convertReverseData(MobileData mobileData, String carrier, String body,
			ArrayList<String> header, String fooder, HashMap<String, String> revs,
			int reverseLength) throws Exception {
		// The body is first passed through EmojiEncode.convertBodyByCharset with the carrier's
		// charset before any searching.
		body = EmojiEncode.convertBodyByCharset(body, emojiType.get(carrier).getCharset());
		int p;
		int x;
		int b;
		int i;
		int len;
		int dataLen;
		String head;
		String s;
		String key;
		String val;

		// With a footer, each header-to-footer span is decoded as fixed-width chunks. This mode
		// requires exactly one header; otherwise the body is returned without reverse conversion.
		if (fooder != null) {
			if (header.size() != 1) {
				return body;
			}
			head = header.get(0);
			// 変換区間に対して逆変換処理.
			b = 0;
			while (true) {
				p = body.indexOf(head, b);
				if (p <= -1) {
					break;
				}
				x = body.indexOf(fooder, p + head.length());
				if (x <= -1) {
					break;
				}
				dataLen = (x - (p + head.length()));
				// A span whose length is not a multiple of reverseLength is left as is and the
				// search resumes after its header, e.g. 18 chars with width 6 give 3 chunks but 17
				// chars are skipped.
				if ((dataLen % reverseLength) != 0) {
					b = p + head.length();
					continue;
				}
				len = dataLen / reverseLength;
				int ps = p + head.length();
				StringBuilder buf = new StringBuilder();
				for (i = 0; i < len; i++) {
					s = body.substring(ps, ps + reverseLength);
					val = revs.get(s);
					if (val != null) {
						// Each chunk becomes %5Bemoji%3ANNN%5D when known, or the URL-encoded
						// substitute mark in the carrier's charset when not; header and footer are
						// dropped from the output.
						buf.append(REV_EMOJI_HEAD).append(val).append(REV_EMOJI_FOODER);
					} else {
						buf.append(URLEncode.convert(NOT_EMOJI, emojiType.get(carrier).getCharset()));
					}
					ps += reverseLength;
				}
				s = buf.toString();
				buf = null;
				body = body.substring(0, p) + s + body.substring(x + fooder.length());
			}
		} else {
			// ヘッダーに対して逆変換処理.
			len = header.size();
			for (i = 0; i < len; i++) {
				head = header.get(i);
				b = 0;
				while (true) {
					p = body.indexOf(head, b);
					if (p <= -1) {
						break;
					}
					// 逆変換対象の長さが残っていない場合は終了.
					if ((p + reverseLength) > body.length()) {
						break;
					}
					// 変換文字列が存在する場合.
					key = body.substring(p, p + reverseLength);
					val = revs.get(key);
					if (val != null) {
						val = REV_EMOJI_HEAD + val + REV_EMOJI_FOODER;
						// The next search starts after the inserted text, so a replacement is not
						// scanned again.
						b = p + val.length();
					} else {
						val = URLEncode.convert(NOT_EMOJI, emojiType.get(carrier).getCharset());
						b = p + val.length();
					}
					body = body.substring(0, p) + val + body.substring(p + reverseLength);
				}
			}
		}
		return body;
	}

	/**
	 * get系のパラメータを取得.
	 * 
	 * @param url
	 * @return
	 */
	private String getGetBody(String url) {
		// Returns everything after the first ?, or null when the URL has no query.
		int p = url.indexOf("?");
		if (p >= 0) {
			return url.substring(p + 1);
		}
		return null;
	}

	/**
	 * 逆変換の動作確認.
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static final void main(String[] args) throws Exception {
		// テスト.
		String body = "%f8a3abc%f8a4";
		// Demo: runs a reverse conversion against the config file on a sample POST body for a
		// docomo mova device and prints the result.
		String carrier = "docomo";
		String type = "mova";

		EmojiConfig emj = new EmojiConfig();

		RequestInfo req = new RequestInfo();
		req.setUrl("/");
		req.setMethod("POST");
		req.setBody(body.getBytes("ISO-8859-1"));

		MobileData m = new MobileData();
		m.setCarrier(carrier);
		m.setType(type);

		// getCarrierName picks the section, possibly a -next one, before conversion.
		emj.convertRequestBody(req, m, emj.getCarrierName(m));

		System.out.println(new String(req.getBody(), "ISO-8859-1"));
	}

}
