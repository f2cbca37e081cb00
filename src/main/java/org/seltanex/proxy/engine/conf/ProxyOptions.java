package org.seltanex.proxy.engine.conf;

import java.io.Serializable;

/**
 * ProxyOption情報のリスト.
 *
 */
public class ProxyOptions implements Serializable {

	private static final long serialVersionUID = 8590836669411287011L;
	private ProxyOption[] options = null;

	/**
	 * コンストラクタ.
	 */
	public ProxyOptions() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param size
	 *            サイズ.
	 */
	public ProxyOptions(final int size) {
		if (size <= 0) {
			return;
		}
		options = new ProxyOption[size];
	}

	/**
	 * プロキシ情報を設定.
	 * 
	 * @param option
	 *            ProxyOption情報を設定します.
	 * @param no
	 *            設定項番を設定します.
	 */
	public void set(final ProxyOption option, final int no) {
		if (options == null || no <= -1 || no >= options.length) {
			return;
		}
		options[no] = option;
	}

	/**
	 * プロキシ情報を取得.
	 * 
	 * @param no
	 *            設定項番を設定します.
	 * @return ProxyOption ProxyOption情報が返されます.
	 */
	public ProxyOption get(final int no) {
		if (options != null && no > -1 && no < options.length) {
			return options[no];
		}
		return null;
	}

	/**
	 * プロキシ情報のサイズを取得.
	 * @return int サイズが返されます.
	 */
	public int size() {
		if (options == null) {
			return 0;
		}
		return options.length;
	}
}
