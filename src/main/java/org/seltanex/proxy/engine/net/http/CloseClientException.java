/*
 * Checked exception that carries only an optional message. It adds no fields or behavior of its
 * own.
 */
package org.seltanex.proxy.engine.net.http;

/**
 * クローズクライアント.
 *
 */
public class CloseClientException extends Exception {
	private static final long serialVersionUID = -5079389788552369755L;
	
	/** コンストラクタ. **/
	public CloseClientException() {
		
	}
	
	/** コンストラクタ. **/
	public CloseClientException(String message) {
		super(message);
	}
}
