/*
 * Process-wide store of monitoring data shared by agent threads. It maps item id to project id,
 * and project id to a box or box_agent key holding the stored data object. Writers wrap each batch
 * in getLock and unLock on one ReentrantLock. getPool returns the inner map itself, not a copy.
 */
package jex.agent.monitoring.agent;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import jex.log.JexLogFactory;
import jex.log.JexLogger;

public class JexMonitringData {

    private static final JexLogger LOG = JexLogFactory.getLogger(JexMonitringData.class);

    public static final String TARGET_BOX = "BOX";
    public static final String TARGET_CONTAINER = "CON";

    private static JexMonitringData _instance = new JexMonitringData();

    public static JexMonitringData getInstance() {
        return _instance;
    }

    Map<String, Map<String, Map<String, Object>>> _POOL = new Hashtable<String, Map<String, Map<String, Object>>>();

    ReentrantLock _LOCK = new ReentrantLock();

    private JexMonitringData() {
    }

    public Map<String, Map<String, Object>> getPool(String id) {
        return this._POOL.get(id);
    }

    void setPool(String id, Map<String, Map<String, Object>> pool) {
        this._POOL.put(id, pool);
    }

    public void getLock() {
        this._LOCK.lock();
    }

    public void unLock() {
        this._LOCK.unlock();
    }
}
