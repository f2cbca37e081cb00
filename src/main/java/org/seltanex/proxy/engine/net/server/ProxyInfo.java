package org.seltanex.proxy.engine.net.server;

import org.seltanex.proxy.engine.conf.ProxyOption;

/**
 * プロキシ情報.
 */
public class ProxyInfo {
    // プロキシオプション.
    private ProxyOption option = null;

    // プーリング接続.
    private HttpPoolingConnector pool = null;

    // 使用可能フラグ.
    private boolean use = false;

    /**
     * コンストラクタ.
     *
     * @param option プロキシオプション.
     */
    public ProxyInfo(ProxyOption option) {
        if (option == null) {
            throw new IllegalArgumentException("引数は不正です");
        }
        this.option = option;
        this.use = true;
    }

    /**
     * 起動処理.
     *
     * @throws Exception
     */
    public void startup()
            throws Exception {
        new HttpPoolingConnector(this);
    }

    /**
     * 破棄処理.
     */
    public void destroy() {
        if (pool != null) {
            pool.destroy();
        }
        pool = null;
        use = false;
    }

    /**
     * このオブジェクトが使用可能かチェック.
     *
     * @return boolean [true]の場合、使用できます.
     */
    public boolean isUse() {
        return use;
    }

    /**
     * プーリング接続を設定.
     *
     * @param pool プーリング接続.
     */
    public void setHttpPoolingConnector(HttpPoolingConnector pool) {
        this.pool = pool;
    }

    /**
     * プーリング接続を取得.
     *
     * @return HttpPoolingConnector
     */
    public HttpPoolingConnector getHttpPoolingConnector() {
        return pool;
    }

    /**
     * プロキシオプションを取得.
     *
     * @return ProxyOption
     */
    public ProxyOption getOption() {
        return option;
    }

    /**
     * 名前を取得.
     *
     * @return String
     */
    public String getName() {
        return option.getName();
    }

    /**
     * 対象Host名を取得.
     *
     * @return String
     */
    public String getUrl() {
        return option.getUrl();
    }

    /**
     * 接続先URLを取得.
     *
     * @return String
     */
    public String getDestUrl() {
        return option.getDestUrl();
    }

    /**
     * 接続先ポートを取得.
     *
     * @return int
     */
    public int getPort() {
        return option.getPort();
    }

    /**
     * 文字セットを取得.
     *
     * @return String
     */
    public String getCharset() {
        return option.getCharset();
    }

    /**
     * PC接続チェック.
     *
     * @return boolean [true]の場合、PC接続可能です.
     */
    public boolean isAccessPcFlag() {
        return option.isAccessPcFlag();
    }

    /**
     * モバイル接続チェック.
     *
     * @return boolean [true]の場合、モバイル接続可能です.
     */
    public boolean isAccessMobileFlag() {
        return option.isAccessMobileFlag();
    }

    /**
     * セッション名を取得.
     *
     * @return String
     */
    public String getSessionName() {
        return option.getSessionName();
    }
}
