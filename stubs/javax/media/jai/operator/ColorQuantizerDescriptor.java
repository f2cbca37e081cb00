// JAI (Java Advanced Imaging) の代替: このプロジェクト用に書いたもの.
package javax.media.jai.operator;

/**
 * 減色演算の定義.
 */
public class ColorQuantizerDescriptor {
	/** NeuQuant (この代替ではどの指定もメディアンカットで減色します). **/
	public static final String NEUQUANT = "NEUQUANT";

	/**
	 * プライベートコンストラクタ.
	 */
	private ColorQuantizerDescriptor() {
	}
}
