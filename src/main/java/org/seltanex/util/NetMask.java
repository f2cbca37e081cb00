/*
 * Holds an IPv4 address and a subnet mask as two packed 32-bit ints and answers questions about
 * that subnet. Each constructor parses its input into network and netmask, either through
 * convertAddrByInt or, for the slash form, through getAddrToMaskLength, getAddr and getSubnet. A
 * result of 0 is rejected with IOException. The query methods mask network with netmask to find
 * the subnet base, count the usable hosts, pick one by index or test whether another address falls
 * inside, and getIntToAddr turns the ints back into dotted text.
 */
package org.seltanex.util;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.ArrayList;

/**
 * ネットマスク計算ユーティリティ.
 *
 *
 */
public class NetMask implements Serializable {

	/** シリアルバージョンID. */
	private static final long serialVersionUID = -7686107137171859532L;

	/** ネットワークアドレスを設定. */
	private int network = 0;

	/** ネットマスクを設定. */
	private int netmask = 0;

	/**
	 * コンストラクタ.
	 */
	private NetMask() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param addr
	 *            アドレスを設定します.
	 * @param mask
	 *            マスクを設定します.
	 * @exception Exception
	 *                例外.
	 */
	public NetMask(InetAddress addr, String mask) throws Exception {
		// Null or empty inputs fail with IllegalArgumentException before any parsing; later
		// failures come out as IOException.
		if (addr == null || mask == null || mask.length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		try {
			// The host address text is parsed like a dotted string; if cutString does not yield
			// four parts, convertAddrByInt returns 0 and the check below rejects it.
			this.network = convertAddrByInt(addr.getHostAddress());
			this.netmask = convertAddrByInt(mask);
			// 0 is also the failure value of convertAddrByInt, so an all-zero address or mask is
			// rejected as well.
			if (network == 0 || netmask == 0) {
				throw new IOException("指定したアドレス[" + addr + "]は不正です");
			}
		} catch (IOException ae) {
			throw ae;
		} catch (Exception e) {
			// Other exceptions, such as NumberFormatException from a non-numeric part, are wrapped
			// so that callers only see IOException.
			throw new IOException(e);
		}
	}

	/**
	 * コンストラクタ.
	 *
	 * @param addr
	 *            アドレスを設定します.
	 * @param mask
	 *            マスクを設定します.
	 * @exception Exception
	 *                例外.
	 */
	public NetMask(String addr, String mask) throws Exception {
		if (addr == null || addr.length() <= 0 || mask == null || mask.length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		try {
			// Same rules as the InetAddress form: both strings must be dotted quads and neither
			// may convert to 0.
			this.network = convertAddrByInt(addr);
			this.netmask = convertAddrByInt(mask);
			if (this.network == 0 || this.netmask == 0) {
				throw new IOException("指定したアドレス[" + addr + "]は不正です");
			}
		} catch (IOException ae) {
			throw ae;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/**
	 * コンストラクタ.
	 *
	 * @param addr
	 *            アドレスをマスク付きで設定します. マスクの指定の場合、 xxx.xxx.xxx.xxx/cc の形式になります.
	 *            cc = 1 - 32で指定されます.
	 * @exception Exception
	 *                例外.
	 */
	public NetMask(String addr) throws Exception {
		String saddr = null;
		if (addr == null || addr.length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		try {
			int msk = getAddrToMaskLength(addr);
			saddr = getAddr(addr);
			if (msk == 0 || addr == null || addr.length() <= 0) {
				throw new IOException("指定したアドレス[" + addr + "]は不正です");
			}
			this.network = convertAddrByInt(saddr);
			// getSubnet throws for lengths outside 0 to 32, such as 33, and the catch below passes
			// that IOException through.
			this.netmask = getSubnet(msk);
			if (this.network == 0 || this.netmask == 0) {
				throw new IOException("指定したアドレス[" + addr + "]は不正です");
			}
		} catch (IOException ae) {
			throw ae;
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			saddr = null;
		}
	}

	/**
	 * ネットワークアドレス取得.
	 *
	 * @return String ネットワークアドレスが返されます.
	 */
	public String getNetworkAddress() {
		return NetMask.getIntToAddr(this.network);
	}

	/**
	 * ネットマスク数を取得.
	 *
	 * @return String ネットマスク数が返されます.
	 */
	public String getNetMaskNumber() {
		return String.valueOf(this.netmask);
	}

	/**
	 * ネットマスクを取得.
	 *
	 * @return String ネットマスクが返されます.
	 */
	public String getNetMask() {
		return NetMask.getIntToAddr(this.netmask);
	}

	/**
	 * 指定した場所のレンジを取得.
	 *
	 * @param no
	 *            場所を設定します. 0でネットワークアドレスの次のアドレスを取得します.
	 *            範囲外の場合は nullが返されます.
	 * @return String 位置のアドレス情報が返されます.
	 */
	public String getRangeAddress(int no) {
		// ~netmask is the largest host offset, and subtracting 1 drops the network and broadcast
		// addresses. Example: /24 gives 255 - 1 = 254, so valid indexes run from 0 to 253.
		int len = (~this.netmask) - 1;
		if (no < 0 || no >= len) {
			return null;
		}
		return NetMask.getIntToAddr((this.network & this.netmask) + no + 1);
	}

	/**
	 * 範囲サイズを取得.
	 *
	 * @return int 取得できるアドレス数が返されます. 但しこの範囲はネットワークアドレスとブロードキャストアドレスを除いた範囲になります.
	 */
	public int getRangeSize() {
		// Same count as the bound in getRangeAddress; for a /32 mask ~netmask is 0, so this gives
		// -1.
		return (~this.netmask) - 1;
	}

	/**
	 * 情報を表示.
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder buf = null;
		buf = new StringBuilder();
		buf.append("netaddress:");
		buf.append(NetMask.getIntToAddr(this.network));
		buf.append(" NetMask:");
		buf.append(NetMask.getIntToAddr(this.netmask));
		return buf.toString();
	}

	/**
	 * アドレス範囲内かチェック.
	 *
	 * @param addr
	 *            対象のアドレスをInetAddressで設定します.
	 * @return boolean [true]の場合、設定したレンジ内です.
	 */
	public boolean isRange(InetAddress addr) {
		if (addr == null) {
			return false;
		}
		// Delegates to the String form, using the textual host address.
		return isRange(addr.getHostAddress());
	}

	/**
	 * アドレス範囲内かチェック.
	 *
	 * @param addr
	 *            対象のアドレスをStringで設定します.
	 * @return boolean [true]の場合、設定したレンジ内です.
	 */
	public boolean isRange(String addr) {
		boolean ret = false;
		if (addr == null || addr.length() <= 0) {
			return false;
		}
		try {
			// A malformed address either converts to 0 or throws; a throw is caught below and
			// reported as out of range.
			int iaddr = convertAddrByInt(addr);
			// The given address must have the same prefix under the mask as the stored network.
			if ((this.network & this.netmask) == (iaddr & this.netmask)) {
				// ブロードキャストアドレス・ネットワークアドレスを無視.
				if (this.netmask != 0xffffffff) {
					iaddr = iaddr & (~this.netmask);
					if (iaddr != 0 && iaddr != (~this.netmask)) {
						ret = true;
					}
				} else {
					// A /32 mask has no host bits, so the single matching address counts as in
					// range.
					ret = true;
				}
			}
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}

	/**
	 * [int] - [string]変換.
	 *
	 *
	 * @param addr
	 *            int型のアドレス.
	 * @return String xxx.xxx.xxx.xxx形式のアドレスが返されます.
	 */
	private static final String getIntToAddr(int addr) {
		StringBuilder buf = null;
		buf = new StringBuilder();
		// The >> shift keeps the sign bit, so the trailing & 0xff is needed when the first octet
		// is 128 or more. Example: 0xC0A80101 gives 192.168.1.1.
		buf.append((((addr & 0xff000000) >> 24) & 0xff));
		buf.append(".");
		buf.append((((addr & 0x00ff0000) >> 16) & 0xff));
		buf.append(".");
		buf.append((((addr & 0x0000ff00) >> 8) & 0xff));
		buf.append(".");
		buf.append(addr & 0xff);
		return buf.toString();
	}

	/**
	 * アドレスを取得.
	 *
	 * @param addr
	 *            マスク付きのアドレス.
	 * @return String マスク部分を除いたアドレスが返されます.
	 * @exception Exception
	 *                例外.
	 */
	private static final String getAddr(String addr) throws Exception {
		String ret = null;
		int pnt = 0;
		// With no slash the input is returned unchanged; otherwise the part before the slash is
		// trimmed and returned.
		if ((pnt = addr.indexOf("/")) == -1) {
			return addr;
		}
		try {
			ret = addr.substring(0, pnt).trim();
		} catch (Exception e) {
			throw new IOException(e);
		}
		return ret;
	}

	/**
	 * マスク長を取得.
	 *
	 * @param addr
	 *            マスク付きのアドレス.
	 * @return int マスク長が返されます. マスク指定が無い場合は0が返されます.
	 * @exception Exception
	 *                例外.
	 */
	private static final int getAddrToMaskLength(String addr) throws Exception {
		int pnt = 0;
		if ((pnt = addr.indexOf("/")) == -1) {
			return 0;
		}
		int ret = 0;
		try {
			// The text after the slash is trimmed and parsed; a non-number becomes IOException.
			ret = Integer.parseInt(addr.substring(pnt + 1).trim());
		} catch (Exception e) {
			throw new IOException(e);
		}
		return ret;
	}

	/**
	 * アドレスをInt型に変換.
	 *
	 * @param addr
	 *            xxx.xxx.xxx.xxx形式のアドレス.
	 * @return int 変換されたアドレスが返されます. 形式が不正な場合は0が返されます.
	 * @exception Exception
	 *                例外.
	 */
	private static final int convertAddrByInt(String addr) throws Exception {
		int ret = 0;
		ArrayList<String> lst = null;
		try {
			// Any result other than four parts from cutString gives 0 rather than an exception.
			lst = StringUtil.cutString(addr, ".");
			if (lst == null || lst.size() != 4) {
				ret = 0;
			} else {
				// Parts are packed with the first one in the most significant byte. Each part is
				// masked to 8 bits, so a part such as 256 contributes 0 instead of failing, while
				// a non-numeric part throws NumberFormatException.
				ret = ((Integer.parseInt(lst.get(3)) & 0xff)) | (((Integer.parseInt(lst.get(2)) & 0xff) << 8)) | (((Integer
						.parseInt(lst.get(1)) & 0xff) << 16)) | (((Integer.parseInt(lst.get(0)) & 0xff) << 24));
			}
		} finally {
			if (lst != null) {
				lst.clear();
			}
			lst = null;
		}
		return ret;
	}

	/**
	 * マスク長からサブネットマスクを取得.
	 *
	 * @param length
	 *            マスク長.
	 * @return int サブネットマスクを返します。
	 * @exception Exception
	 *                例外.
	 */
	private static final int getSubnet(int length) throws Exception {
		int ret = 0;
		// Maps a prefix length to a mask with that many leading one bits; for example 24 gives
		// 0xffffff00, the int form of 255.255.255.0.
		switch (length) {
		case 0:
			ret = 0x00000000;
			break;
		case 1:
			ret = 0x80000000;
			break;
		case 2:
			ret = 0xc0000000;
			break;
		case 3:
			ret = 0xe0000000;
			break;
		case 4:
			ret = 0xf0000000;
			break;
		case 5:
			ret = 0xf8000000;
			break;
		case 6:
			ret = 0xfc000000;
			break;
		case 7:
			ret = 0xfe000000;
			break;
		case 8:
			ret = 0xff000000;
			break;
		case 9:
			ret = 0xff800000;
			break;
		case 10:
			ret = 0xffc00000;
			break;
		case 11:
			ret = 0xffe00000;
			break;
		case 12:
			ret = 0xfff00000;
			break;
		case 13:
			ret = 0xfff80000;
			break;
		case 14:
			ret = 0xfffc0000;
			break;
		case 15:
			ret = 0xfffe0000;
			break;
		case 16:
			ret = 0xffff0000;
			break;
		case 17:
			ret = 0xffff8000;
			break;
		case 18:
			ret = 0xffffc000;
			break;
		case 19:
			ret = 0xffffe000;
			break;
		case 20:
			ret = 0xfffff000;
			break;
		case 21:
			ret = 0xfffff800;
			break;
		case 22:
			ret = 0xfffffc00;
			break;
		case 23:
			ret = 0xfffffe00;
			break;
		case 24:
			ret = 0xffffff00;
			break;
		case 25:
			ret = 0xffffff80;
			break;
		case 26:
			ret = 0xffffffc0;
			break;
		case 27:
			ret = 0xffffffe0;
			break;
		case 28:
			ret = 0xfffffff0;
			break;
		case 29:
			ret = 0xfffffff8;
			break;
		case 30:
			ret = 0xfffffffc;
			break;
		case 31:
			ret = 0xfffffffe;
			break;
		case 32:
			ret = 0xffffffff;
			break;
		default:
			// Lengths below 0 or above 32 end up here and are rejected.
			throw new IOException("対象マスク長が範囲外です(length:" + length + ")");
		}
		return ret;
	}
}
