package org.seltanex.proxy.engine.conf;

import java.io.Serializable;
import java.net.InetAddress;

import org.seltanex.util.NetMask;

/**
 * 拒否されるIPアドレスの管理情報.
 *
 */
public class RefusalAddressManager implements Serializable {

	private static final long serialVersionUID = 5389336480673506064L;

	/** 拒否アドレス. **/
	private NetMask[] masks = null;

	/**
	 * コンストラクタ.
	 */
	public RefusalAddressManager() {
	}

	/**
	 * 拒否アドレスの追加.
	 * 
	 * @param address
	 *            拒否アドレスを設定します.
	 * @param mask
	 *            ネットマスクを設定します.
	 * @throws Exception
	 *             例外.
	 */
	public synchronized void add(final String address, final String mask) throws Exception {
		NetMask msk = new NetMask(address + "/" + mask);
		if (masks == null) {
			masks = new NetMask[1];
			masks[0] = msk;
		} else {
			NetMask[] tmp = masks;
			masks = new NetMask[tmp.length + 1];
			System.arraycopy(tmp, 0, masks, 0, tmp.length);
			masks[tmp.length] = msk;
		}
	}

	/**
	 * 拒否アドレスの削除.
	 * 
	 * @param no
	 *            削除したい設定項番を設定します.
	 */
	public synchronized void remove(final int no) {
		if (masks == null || no < 0 || no >= masks.length) {
			throw new IllegalArgumentException("指定項番[" + no + "]の禁止アクセスアドレスは存在しません");
		} else if (masks.length == 1) {
			masks = null;
			return;
		}
		int len = masks.length;
		NetMask[] tmp = new NetMask[len - 1];
		int cnt = 0;
		for (int i = 0; i < len; i++) {
			if (i != no) {
				tmp[cnt] = masks[i];
				cnt++;
			}
		}
		masks = tmp;
	}

	/**
	 * 拒否アドレスの取得.
	 * 
	 * @param no
	 *            取得したい設定項番を設定します.
	 * @return NetMask 拒否アドレスが返されます.
	 */
	public synchronized NetMask get(final int no) {
		if (masks == null || no < 0 || no >= masks.length) {
			throw new IllegalArgumentException("指定項番[" + no + "]の禁止アクセスアドレスは存在しません");
		}
		return masks[no];
	}

	/**
	 * 拒否アドレスのサイズを取得.
	 * 
	 * @return int サイズが返されます.
	 */
	public synchronized int size() {
		if (masks == null) {
			return 0;
		}
		return masks.length;
	}

	/**
	 * 拒否接続かチェック.
	 * 
	 * @param address
	 *            アドレスを設定します.
	 * @return boolean
	 *         [true]の場合は、拒否されるアドレスです.
	 */
	public synchronized boolean isRefusal(final InetAddress address) {
		if (address == null) {
			return false;
		}
		return isRefusal(address.getHostAddress());
	}

	/**
	 * 拒否接続かチェック.
	 * 
	 * @param host
	 *            アドレスを設定します.
	 * @return boolean
	 *         [true]の場合は、拒否されるアドレスです.
	 */
	public synchronized boolean isRefusal(String host) {
		if (host == null || (host = host.trim()).length() <= 0) {
			return false;
		} else if (masks == null) {
			return false;
		}
		int len = masks.length;
		for (int i = 0; i < len; i++) {
			if (masks[i].isRange(host)) {
				return true;
			}
		}
		return false;
	}

}
