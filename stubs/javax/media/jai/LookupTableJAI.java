// JAI (Java Advanced Imaging) の代替: このプロジェクト用に書いたもの.
package javax.media.jai;

/**
 * ルックアップテーブル(パレット).
 */
public class LookupTableJAI {
	// r, g, bごとのテーブル.
	private final byte[][] data;

	/**
	 * コンストラクタ.
	 * 
	 * @param data
	 *          r, g, bごとのテーブルが設定されます.
	 */
	public LookupTableJAI(final byte[][] data) {
		this.data = data;
	}

	/**
	 * テーブルを取得.
	 * 
	 * @return byte[][] r, g, bごとのテーブルが返されます.
	 */
	public byte[][] getByteData() {
		return data;
	}

	/**
	 * エントリ数を取得.
	 * 
	 * @return int エントリ数が返されます.
	 */
	public int getNumEntries() {
		return data[0].length;
	}
}
