/*
 * Holds the registered proxies in a synchronized list, in insertion order, and routes requests to
 * them. Each proxy is started when added, after checks that it is usable and that no other entry
 * has the same URL or, ignoring case, the same name. A request is matched by its first Host header
 * against each proxy's URL. The list can be built from ProxyOptions at construction and exported
 * back with convertProxyOptions, keeping positions.
 */
package org.seltanex.proxy.engine.net.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.seltanex.proxy.engine.conf.ProxyOption;
import org.seltanex.proxy.engine.conf.ProxyOptions;
import org.seltanex.proxy.engine.net.RequestInfo;

/**
 * プロキシマネージャ.
 */
public class ProxyManager {
    // proxy登録管理.
    private List<ProxyInfo> man = null;

    /**
     * コンストラクタ.
     */
    public ProxyManager() {
        man = Collections.synchronizedList(new ArrayList<ProxyInfo>());
    }

    /**
     * コンストラクタ.
     *
     * @param options
     */
    public ProxyManager(ProxyOptions options)
            throws Exception {
        this();
        try {
            if (options != null && options.size() > 0) {
                int len = options.size();
                ProxyOption opt;
                for (int i = 0; i < len; i++) {
                    opt = options.get(i);
                    add(opt);
                }
            }
        } catch (Exception e) {
            // On any failure the list is dropped, so isUse reports false for this half-built
            // manager.
            man = null;
            throw e;
        }
    }

    // ファイナライザ.
    protected void finalize()
            throws Exception {
        clear();
        man = null;
    }

    /////////////////////////////////////////////////////////////////////
    // 制御系.
    /////////////////////////////////////////////////////////////////////

    /**
     * 全クリア.
     */
    public void clear() {
        if (man != null) {
            int len = man.size();
            for (int i = 0; i < len; i++) {
                // Each proxy is shut down with destroy before the list is emptied; remove, by
                // contrast, hands proxies back without destroying them.
                man.get(i).destroy();
            }
            man.clear();
        }
    }

    /**
     * オプション情報を追加.
     *
     * @param option
     * @throws Exception
     */
    public void add(ProxyOption option)
            throws Exception {
        // The option is wrapped in a new ProxyInfo and goes through the same checks and startup.
        add(new ProxyInfo(option));
    }

    /**
     * プロキシ情報を追加.
     *
     * @param proxy
     * @throws Exception
     */
    public void add(ProxyInfo proxy)
            throws Exception {
        // Startup runs only after every check passes, and if startup throws, the proxy is not
        // added.
        if (proxy == null || !proxy.isUse()) {
            throw new IllegalArgumentException("引数は不正です");
        }
        // 同じプロキシURLが存在する場合.
        if (isURL(proxy.getUrl())) {
            throw new IllegalArgumentException("既に同じURL(" + proxy.getName() + "が存在します");
        }
        // 同じ名前のプロキシが存在する場合.
        if (isName(proxy.getName())) {
            // Names clash ignoring case, e.g. a new 'Alpha' is refused when 'alpha' exists, while
            // the URL check above needs an exact match.
            throw new IllegalArgumentException("既に同じ名前(" + proxy.getName() + "が存在します");
        }
        // プロキシ起動.
        proxy.startup();
        // プロキシ情報を追加.
        man.add(proxy);
    }

    /**
     * プロキシ情報を削除.
     *
     * @param no
     * @return
     */
    public ProxyInfo remove(int no) {
        if (no < 0 || no >= man.size()) {
            return null;
        }
        // The removed proxy is returned without destroy, leaving its shutdown to the caller.
        return man.remove(no);
    }

    /**
     * プロキシ情報を削除.
     *
     * @param name
     * @return
     */
    public ProxyInfo remove(String name) {
        if (name == null || (name = name.trim()).length() <= 0) {
            return null;
        }
        // Locking the list keeps the index from searchName valid until the removal.
        synchronized (man) {
            int no = searchName(name);
            if (no >= 0) {
                return man.remove(no);
            }
        }
        return null;
    }

    /**
     * プロキシ情報を取得.
     *
     * @param no
     * @return
     */
    public ProxyInfo get(int no) {
        if (no < 0 || no >= man.size()) {
            return null;
        }
        return man.get(no);
    }

    /**
     * リクエストに該当するプロキシ情報を取得.
     *
     * @param request
     * @return
     */
    public ProxyInfo get(RequestInfo request) {
        if (request == null) {
            return null;
        }
        synchronized (man) {
            // Only the first Host value is used, and it must equal getUrl exactly, port text
            // included; no match or a missing Host gives null.
            int no = searchURL(request.getHeader("Host", 0));
            if (no >= 0) {
                return man.get(no);
            }
        }
        return null;
    }

    /**
     * プロキシ情報サイズを取得.
     *
     * @return
     */
    public int size() {
        return man.size();
    }

    /**
     * プロキシ情報が使用可能かチェック.
     *
     * @return
     */
    public boolean isUse() {
        // False only once the list was nulled by a failed construction or by finalization.
        if (man == null) {
            return false;
        }
        return true;
    }

    /**
     * プロキシマネージャ情報から、プロキシオプション情報に変換.
     *
     * @return
     */
    public ProxyOptions convertProxyOptions() {
        if (man != null && man.size() > 0) {
            int len = man.size();
            // Each proxy's option is written at its list position, so the export keeps
            // registration order; an empty manager yields a default ProxyOptions.
            ProxyOptions ret = new ProxyOptions(len);
            for (int i = 0; i < len; i++) {
                ret.set(man.get(i).getOption(), i);
            }
            return ret;
        }
        return new ProxyOptions();
    }

    //////////////////////////////////////////////////////////////
    // 内部管理関連.
    //////////////////////////////////////////////////////////////

    /**
     * 同じ名前が存在するかチェック.
     *
     * @param name
     * @return
     */
    public boolean isName(String name) {
        if (searchName(name) != -1) {
            return true;
        }
        return false;
    }

    /**
     * 同じURLが存在するかチェック.
     *
     * @param url
     * @return
     */
    public boolean isURL(String url) {
        if (searchURL(url) != -1) {
            return true;
        }
        return false;
    }

    /**
     * 名前検索.
     * 
     * @param name
     * @return
     */
    private int searchName(String name) {
        // Null or blank names never match and give -1.
        if (name == null || (name = name.trim()).length() <= 0) {
            return -1;
        }
        name = name.trim().toLowerCase();
        ProxyInfo px;
        int len = man.size();
        for (int i = 0; i < len; i++) {
            px = man.get(i);
            // Comparison ignores case, so 'Alpha' finds an entry named 'alpha'; the first matching
            // index is returned, or -1.
            if (name.equalsIgnoreCase(px.getName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * URL検索.
     * 
     * @param url
     * @return
     */
    private int searchURL(String url) {
        // Only the searched URL is trimmed; stored URLs are compared as getUrl returns them, with
        // case significant.
        if (url == null || (url = url.trim()).length() <= 0) {
            return -1;
        }
        ProxyInfo px;
        int len = man.size();
        for (int i = 0; i < len; i++) {
            px = man.get(i);
            if (url.equals(px.getUrl())) {
                return i;
            }
        }
        return -1;
    }

}
