// JAI (Java Advanced Imaging) の代替: このプロジェクト用に書いたもの.
package javax.media.jai;

import java.awt.image.renderable.ParameterBlock;
import java.util.HashMap;
import java.util.Map;

/**
 * 名前付きパラメータを持つパラメータブロック.
 */
public class ParameterBlockJAI extends ParameterBlock {
	// シリアライズ用.
	private static final long serialVersionUID = 1L;

	// パラメータ.
	private final Map<String, Object> params = new HashMap<String, Object>();

	/**
	 * コンストラクタ.
	 * 
	 * @param name
	 *          演算名が設定されます(演算はJAI.createの名前で決まります).
	 */
	public ParameterBlockJAI(final String name) {
	}

	/**
	 * パラメータを設定.
	 * 
	 * @param name
	 *          パラメータ名が設定されます.
	 * @param value
	 *          値が設定されます.
	 */
	public void setParameter(final String name, final Object value) {
		params.put(name, value);
	}

	/**
	 * パラメータを取得.
	 * 
	 * @param name
	 *          パラメータ名が設定されます.
	 * @return Object 値が返されます.
	 */
	Object getObjectParameter(final String name) {
		return params.get(name);
	}
}
