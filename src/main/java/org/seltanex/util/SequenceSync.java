/*
 * Sequence whose public methods are also synchronized on the instance, so each call holds the
 * object's own monitor as well as the inherited lock on sync, and code locking a SequenceSync
 * object excludes every id operation.
 */
package org.seltanex.util;

/**
 * [同期]インスタンス用のシーケンス.
 *
 */
public class SequenceSync extends Sequence {
    /**
     * 作成.
     */
    public SequenceSync() {
        // The parent constructors call create through dynamic dispatch, so the synchronized
        // override runs during construction as well.
        super();
    }

    /**
     * コンストラクタ.
     *
     * @param start
     * @param max
     */
    public SequenceSync(int start, int max) {
        super(start, max);
    }

    /**
     * Finalize.
     *
     * @exception Exception
     */
    @Override
    protected void finalize() throws Exception {
        // Unlike the parent's finalize, an exception from clear is not caught here.
        clear();
    }

    @Override
    public synchronized void create() {
        super.create();
    }

    @Override
    public synchronized void create(int start, int max) throws Exception {
        super.create(start, max);
    }

    @Override
    public synchronized void clear() {
        super.clear();
    }
    @Override
    public synchronized int getId() {
        return super.getId();
    }

    @Override
    public synchronized void setNextId(int id) {
        super.setNextId(id);
    }

    @Override
    public synchronized int getStartId() {
        return super.getStartId();
    }

    @Override
    public synchronized int getMaxID() {
        return super.getMaxID();
    }

    @Override
    public synchronized long getReturnIDByTime() {
        return super.getReturnIDByTime();
    }
}
