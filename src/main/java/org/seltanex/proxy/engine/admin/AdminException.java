/*
 * Checked exception for admin page failures; it carries only a message string.
 */
package org.seltanex.proxy.engine.admin;

/**
 * Admin例外.
 */
public class AdminException extends Exception {
	private static final long serialVersionUID = 3342235962925916045L;
	
	/**
	 * コンストラクタ.
	 */
	public AdminException() {
		super();
	}
	
	/**
	 * コンストラクタ.
	 *
	 * @param message
	 */
	public AdminException(String message) {
		super(message);	}
}
