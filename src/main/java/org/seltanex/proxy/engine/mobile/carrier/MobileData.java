package org.seltanex.proxy.engine.mobile.carrier;

/**
 * 携帯端末情報.
 */
public class MobileData {

	/** キャリア名(小文字). **/
	private String carrier = null;

	/** 機種名. **/
	private String code = null;

	/** 端末タイプ. **/
	private String type = null;

	/** 画面の横サイズ. **/
	private int x = -1;

	/** 画面の縦サイズ. **/
	private int y = -1;

	/** JPEG対応. **/
	private boolean jpegFlag = false;

	/** GIF対応. **/
	private boolean gifFlag = false;

	/** PNG対応. **/
	private boolean pngFlag = false;

	/** Flash対応. **/
	private boolean flashFlag = false;

	/**
	 * コンストラクタ.
	 */
	public MobileData() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param carrier
	 *            キャリア名を設定します.
	 * @param code
	 *            機種名を設定します.
	 * @param type
	 *            端末タイプを設定します.
	 * @param x
	 *            画面の横サイズを設定します.
	 * @param y
	 *            画面の縦サイズを設定します.
	 * @param jpegFlag
	 *            JPEG対応を設定します.
	 * @param gifFlag
	 *            GIF対応を設定します.
	 * @param pngFlag
	 *            PNG対応を設定します.
	 * @param flashFlag
	 *            Flash対応を設定します.
	 */
	MobileData(String carrier, String code, String type, int x, int y, boolean jpegFlag,
			boolean gifFlag, boolean pngFlag, boolean flashFlag) {
		this.carrier = carrier;
		this.code = code;
		this.type = type;
		this.x = x;
		this.y = y;
		this.jpegFlag = jpegFlag;
		this.gifFlag = gifFlag;
		this.pngFlag = pngFlag;
		this.flashFlag = flashFlag;
	}

	/**
	 * キャリア名を取得.
	 * 
	 * @return String キャリア名が返されます.
	 */
	public String getCarrier() {
		return carrier;
	}

	/**
	 * キャリア名を設定.
	 * 
	 * @param carrier
	 *            キャリア名を設定します.
	 */
	public void setCarrier(String carrier) {
		this.carrier = carrier;
	}

	/**
	 * 機種名を取得.
	 * 
	 * @return String 機種名が返されます.
	 */
	public String getCode() {
		return code;
	}

	/**
	 * 端末タイプを取得.
	 * 
	 * @return String 端末タイプが返されます.
	 */
	public String getType() {
		return type;
	}

	/**
	 * 端末タイプを設定.
	 * 
	 * @param type
	 *            端末タイプを設定します.
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * 画面の横サイズを取得.
	 * 
	 * @return int 画面の横サイズが返されます.
	 */
	public int getX() {
		return x;
	}

	/**
	 * 画面の縦サイズを取得.
	 * 
	 * @return int 画面の縦サイズが返されます.
	 */
	public int getY() {
		return y;
	}

	/**
	 * JPEG対応かチェック.
	 * 
	 * @return boolean [true]の場合、JPEGに対応しています.
	 */
	public boolean isJpegFlag() {
		return jpegFlag;
	}

	/**
	 * GIF対応かチェック.
	 * 
	 * @return boolean [true]の場合、GIFに対応しています.
	 */
	public boolean isGifFlag() {
		return gifFlag;
	}

	/**
	 * PNG対応かチェック.
	 * 
	 * @return boolean [true]の場合、PNGに対応しています.
	 */
	public boolean isPngFlag() {
		return pngFlag;
	}

	/**
	 * Flash対応かチェック.
	 * 
	 * @return boolean [true]の場合、Flashに対応しています.
	 */
	public boolean isFlashFlag() {
		return flashFlag;
	}

	/**
	 * 文字列に変換.
	 * 
	 * @return String ログ用の文字列が返されます.
	 */
	public String toString() {
		return "carrier:" + carrier + " code:" + code + " type:" + type + " x:" + x + " y:" + y
				+ " jpeg:" + jpegFlag + " gif:" + gifFlag + " png:" + pngFlag + " flash:" + flashFlag;
	}
}
