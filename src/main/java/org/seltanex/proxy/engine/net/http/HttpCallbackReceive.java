package org.seltanex.proxy.engine.net.http;

import org.seltanex.proxy.engine.net.RequestInfo;

/**
 * HTTP受信時にコールされる箇所.
 * 
 */
public interface HttpCallbackReceive {
	/**
	 * 実行.
	 * 
	 * @param conn
	 * @param seqId
	 * @param req
	 * @throws Exception
	 */
	public void execution(ConnectionInfo conn, int seqId, RequestInfo req) throws Exception;
}
