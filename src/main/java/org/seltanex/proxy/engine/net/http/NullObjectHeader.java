package org.seltanex.proxy.engine.net.http;

/**
 * パラメータ値がnullであることを示すオブジェクト.
 */
class NullObjectHeader {
	/**
	 * コンストラクタ.
	 */
	public NullObjectHeader() {
	}
}
