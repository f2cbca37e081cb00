/*
 * An exception that carries a host, an HTTP-style status and a message, which sendErrorMessage
 * turns into an error page. The no-argument constructor leaves the state at -1, and a host-only
 * exception defaults to INTERNAL_SERVER_ERROR.
 */
package org.seltanex.proxy.engine;

import org.seltanex.proxy.engine.error.ErrorDef;

/**
 * 無効例外.
 *
 */
public class StateException extends Exception {
	private static final long serialVersionUID = 7811112240652062571L;
	
	/**
	 * ホスト名.
	 */
	protected String host = null;
	
	/**
	 * ステータス.
	 */
	protected int state = -1;
	
	/**
	 * エラーメッセージ.
	 */
	protected String errorMessage = null;
	
	public StateException() {}
	
	public StateException(String host) {
		this.host = host;
		this.state = ErrorDef.INTERNAL_SERVER_ERROR;
		this.errorMessage = null;
	}
	
	public StateException(String host, int state) {
		this.host = host;
		this.state = state;
		this.errorMessage = null;
	}
	
	/**
	 * The message is kept in its own field and not passed to Exception, so getMessage() returns
	 * null; callers read getErrorMessage().
	 */
	public StateException(String host, int state, String errorMessage) {
		this.host = host;
		this.state = state;
		this.errorMessage = errorMessage;
	}
	
	/**
	 * ステータス.
	 * 
	 * @return
	 */
	public int getState() { return state; }
	
	/**
	 * エラーメッセージ.
	 * 
	 * @return
	 */
	public String getErrorMessage() { return errorMessage; }
	
	/**
	 * ホスト名を取得.
	 * 
	 * @return
	 */
	public String getHost() { return host; }
}
