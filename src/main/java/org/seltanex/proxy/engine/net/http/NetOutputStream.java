package org.seltanex.proxy.engine.net.http;

import java.io.IOException;
import java.io.OutputStream;

/**
 * ソケット出力ストリーム.
 * <pre>
 * ソケットの出力ストリームにそのまま書き込みます.
 * 破棄してもソケットはクローズしません.
 * </pre>
 */
public class NetOutputStream extends OutputStream {
	
	/** ソケット出力ストリーム. **/
	private OutputStream out = null;
	
	/**
	 * コンストラクタ.
	 * 
	 * @param out
	 */
	public NetOutputStream(OutputStream out) {
		if(out == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		this.out = out;
	}
	
	/**
	 * 破棄.
	 * <pre>
	 * フラッシュして、ソケット出力ストリームを手放します.
	 * </pre>
	 * 
	 * @throws Exception
	 */
	public synchronized void destroy() throws Exception {
		if(out != null) {
			try {
				out.flush();
			} finally {
				out = null;
			}
		}
	}
	
	/**
	 * 1バイト出力.
	 * 
	 * @param b
	 * @throws IOException
	 */
	@Override
	public synchronized void write(int b) throws IOException {
		stream().write(b);
	}
	
	/**
	 * バイナリ出力.
	 * 
	 * @param b
	 * @param off
	 * @param len
	 * @throws IOException
	 */
	@Override
	public synchronized void write(byte[] b, int off, int len) throws IOException {
		stream().write(b, off, len);
	}
	
	/**
	 * フラッシュ.
	 * 
	 * @throws IOException
	 */
	@Override
	public synchronized void flush() throws IOException {
		stream().flush();
	}
	
	/**
	 * ソケット出力ストリームを取得.
	 * 
	 * @return
	 * @throws IOException
	 */
	private OutputStream stream() throws IOException {
		if(out == null) {
			throw new IOException("出力ストリームは破棄されています");
		}
		return out;
	}
}
