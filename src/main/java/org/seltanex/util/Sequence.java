/*
 * Hands out ids counting from startId up to maxId inclusive, then wraps back to startId and
 * records the time of each wrap. The id, the bounds and the reset time are fields guarded by the
 * lock on sync. create sets the range, clear rewinds to startId, and getId returns the current id
 * before advancing it.
 */
package org.seltanex.util;

/**
 * シーケンス.
 *
 */
public class Sequence {
    /** ID取得の失敗値. **/
    public static final int NOT_ID = Integer.MIN_VALUE;

    /**
     * maxId is the last id returned before a wrap, id the next one getId returns, and
     * returnTime the millisecond time of the last wrap, clear or create.
     */
    protected int maxId = 0;
    protected int startId = 0;
    protected int id = 0;
    protected long returnTime = 0;

    protected final Object sync = new Object();

    /**
     * コンストラクタ.
     */
    public Sequence() {
        this.create();
    }

    /**
     * コンストラクタ.
     *
     * @param start
     * @param max
     */
    public Sequence(int start, int max) {
        // An invalid range is refused with IllegalArgumentException.
        try {
            create(start, max);
        } catch (Exception e) {
            throw new IllegalArgumentException("引数は不正です", e);
        }
    }

    /**
     * ファイナライズ.
     *
     */
    @Override
    protected void finalize() throws Exception {
        try {
            clear();
        } catch (Exception e1) {
        }
    }

    /**
     * IDの作成.
     *
     */
    public void create() {
        try {
            // Covers ids 0 through Integer.MAX_VALUE; getId wraps on reaching maxId, so the
            // increment never overflows.
            create(0, Integer.MAX_VALUE);
        } catch (Exception e) {
        }
    }

    /**
     * IDの作成.
     *
     * @param start 開始ID
     * @param max 最大ID
     * @exception Exception
     */
    public void create(int start, int max) throws Exception {
        // Requires start >= 0 and at least two ids beyond start: start 0 with max 2 passes (ids 0,
        // 1, 2), while start 1 with max 2 fails.
        if(start < 0 || max <= 1 || (start >= max -1) || max > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("引数は不正です");
        }
        // 解放処理.
        clear();

        // clear has already run with the old startId, mostly stamping returnTime; the new range
        // is set here under the lock.
        try {
            synchronized(sync) {
                this.maxId = max;
                this.startId = start;
                this.id = start;
            }
        } catch (NullPointerException nul) {
        }
    }

    /**
     * 解放.
     * ・マルチスレッド、同期対応.
     */
    public void clear() {
        try {
            synchronized(sync) {
                this.id = this.startId;
                this.returnTime = System.currentTimeMillis();
            }
        } catch (NullPointerException nul) {
            this.id = this.startId;
            this.returnTime = System.currentTimeMillis();
        }
    }

    /**
     * 次のIDを取得.
     * ・マルチスレッド、同期対応.
     *
     * @return int 新しいIDが返却されます. この値がNOT_IDの場合は、予定のIDが生成されてません.
     */
    public int getId() {
        int ret;
        try {
            synchronized(sync) {
                // 割り振りした値を返却.
                ret = this.id;
                // Example with start 0 and max 3: calls return 0, 1, 2, 3, then 0 again, and the
                // call returning 3 stamps returnTime.
                if(ret >= this.maxId) {
                    // maxの場合は先頭に戻す.
                    this.returnTime = System.currentTimeMillis();
                    this.id = this.startId;
                } else {
                    // 次の値に進める.
                    this.id = ret + 1;
                }
            }
        } catch (NullPointerException nul) {
            ret = Sequence.NOT_ID;
        }

        return ret;
    }

    /**
     * 次に取得するID番号を設定.
     *
     * @param id
     */
    public void setNextId(int id) {
        try {
            synchronized (sync) {
                // Clamps into the range: with start 0 and max 10, -5 becomes 0, 12 becomes 10 and
                // 7 stays; setting maxId makes the next getId return it and wrap.
                this.id = id > this.startId && id < maxId ? id :
                    id <= this.startId ? this.startId : this.maxId;
            }
        } catch (NullPointerException nul) {
        }
    }

    /**
     * 開始IDを取得.
     * ・マルチスレッド、同期対応.
     * @return
     */
    public int getStartId() {
        int ret;
        try {
            synchronized(sync) {
                ret = this.startId;
            }
        } catch (NullPointerException nul) {
            ret = Sequence.NOT_ID;
        }
        return ret;
    }

    /**
     * 終了IDを取得.
     * ・マルチスレッド、同期対応.
     *
     * @return
     */
    public int getMaxID() {
        int ret;
        try {
            synchronized(sync) {
                ret = this.maxId;
            }
        } catch (NullPointerException nul) {
            ret = Sequence.NOT_ID;
        }
        return ret;
    }

    /**
     * IDが開始IDに戻された時間を取得.
     * ・マルチスレッド、同期対応.
     *
     * @return long 最後に開始IDに戻された時間.
     */
    public long getReturnIDByTime() {
        long ret;
        try {
            synchronized(sync) {
                ret = this.returnTime;
            }
        } catch (NullPointerException nul) {
            ret = 0;
        }
        return ret;
    }
}
