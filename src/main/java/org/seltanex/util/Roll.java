/*
 * Fixed-capacity ring buffer of non-null objects, guarded by the instance lock. add appends after
 * the tail, addHead inserts before the head, get removes from the head and reference reads by
 * offset from the head. now is one past the tail slot and may equal max until the next tail add
 * wraps it to 0; the head slot is now-nowLen, plus max when negative.
 */
package org.seltanex.util;

import java.io.Serializable;

/**
 * ローリングリスト.
 */
public class Roll implements Serializable {
	/** シリアルバージョンID. **/
	private static final long serialVersionUID = 8691857712645177084L;

	/** ローリングリスト. **/
	private Object[] roll = null;

	/** 最大数. **/
	private int max = 0;

	/** 現在の位置. **/
	private int now = 0;

	/** 追加されている数. **/
	private int nowLen = 0;

	/**
	 * コンストラクタ.
	 */
	private Roll() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param max
	 * @throws Exception
	 */
	public Roll(int max) throws Exception {
		Object[] roll = null;

		// Capacity must be at least 1 and never grows; adds fail once nowLen reaches max.
		if(max <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}

		// ローリングリストを作成.
		roll = new Object[max];
		for(int i = 0; i < max; i ++) {
			roll[i] = null;
		}
		this.roll = roll;
		this.max = max;
		this.now = 0;
		this.nowLen = 0;
	}

	@Override
	protected void finalize() throws Exception {
		destroy();
	}

	/**
	 * 破棄.
	 */
	public void destroy() {
		Object[] roll = null;
		// Sets max to 0, so afterwards add returns false while get and reference return null.
		int len = this.max;
		if(len > 0) {
			roll = this.roll;
			for(int i = 0; i < len; i ++) {
				roll[i] = null;
			}
		}
		this.roll = null;
		this.max = 0;
		this.now = 0;
		this.nowLen = 0;

		return;
	}

	/**
	 * 追加.
	 *
	 * @param value
	 * @return
	 * @throws Exception
	 */
	public final boolean add(Object value)
		throws Exception {
		return addTo(false, value);
	}

	/**
	 * 追加(先頭に追加).
	 *
	 * @param value
	 * @return
	 * @throws Exception
	 */
	public final boolean addHead(Object value)
		throws Exception {
		return addTo(true, value);
	}

	/**
	 * 取得.
	 *
	 * @return
	 */
	public final Object get() {
		Object ret = null;
		synchronized(this) {
			if(nowLen <= 0) {
				ret = null;
			} else {
				int pnt;
				// Example: max 4, now 1 and nowLen 3 give 1-3 = -2, so the head is slot 2.
				if((pnt = now-nowLen) < 0) {
					pnt = max+pnt;
				}
				ret = roll[pnt];
				roll[pnt] = null;
				nowLen --;
			}
		}
		return ret;
	}

	/**
	 * 参照(インデックス).
	 *
	 * @param no
	 * @return
	 */
	public final Object reference(int no) {
		Object ret = null;
		synchronized(this) {
			if(nowLen <= 0) {
				ret = null;
			} else {
				// no counts from the head, so 0 reads what get would return; for no from 0 to
				// getSize()-1, now+no-nowLen stays below max and one wrap suffices.
				int pnt = now+no-nowLen;
				if(pnt < 0) {
					pnt = max+pnt;
				}
				ret = roll[pnt];
			}
		}
		return ret;
	}

	/**
	 * ローリングリストの最大サイズを取得.
	 *
	 * @return
	 */
	public final int getMax() {
		synchronized(this) {
			return max;
		}
	}

	/**
	 * 現在追加されている情報の件数を取得.
	 *
	 * @return
	 */
	public final int getSize() {
		synchronized(this) {
			return nowLen;
		}
	}

	/**
	 * 追加できるかチェック.
	 *
	 * @return
	 */
	public final boolean isAdd() {
		synchronized(this) {
			return (nowLen >= max) ? false : true;
		}
	}

	/**
	 * 追加.
	 *
	 * @param hlMode
	 * @param value
	 * @return
	 * @throws Exception
	 */
	private final boolean addTo(boolean hlMode, Object value)
		throws Exception {
		boolean ret = false;
		// Nulls are refused, which lets get and reference use null to mean empty.
		if(value == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		synchronized(this) {
			if(nowLen >= max) {
				ret = false;
			} else {
				int next = getAddPoint(hlMode);
				roll[next] = null;
				roll[next] = value;
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * 追加ポイントを取得.
	 *
	 * @param hlMode
	 * @return
	 */
	private final int getAddPoint(boolean hlMode) {
		// Trace with max 3: add A takes slot 0 and sets now to 1; addHead B finds head 0, steps
		// back to slot 2 and leaves now at 1; the head is then 1-2 = -1, that is 2, so get returns
		// B.
		int ret = now;
		if(hlMode) {
			if(nowLen > 0) {
				if((ret = now-nowLen) < 0) {
					ret = max+ret;
				}
				if(--ret < 0) {
					ret = max-1;
				}
			} else {
				if(ret >= max) {
					ret = 0;
				}
				now = ret+1;
			}
			nowLen++;
		} else {
			if(ret >= max) {
				ret = 0;
			}
			nowLen++;
			now = ret+1;
		}
		return ret;
	}
}
