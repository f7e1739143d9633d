/*
 * Groups the agent infos of one box in a Hashtable keyed by agent id. put ignores null and
 * replaces any entry with the same id. keys enumerates the stored agent ids.
 */
package jex.agent.event.server;

import java.util.Enumeration;
import java.util.Hashtable;

public class JexAgentEventBoxInfo {

    private String _strBoxId = null;

    private Hashtable<String, JexAgentEventAgentInfo> _pool = new Hashtable<String, JexAgentEventAgentInfo>();

    JexAgentEventBoxInfo(String boxId) {
        this._strBoxId = boxId;
    }

    public String getId() {
        return this._strBoxId;
    }

    public JexAgentEventAgentInfo get(String id) {
        return this._pool.get(id);
    }

    public void put(JexAgentEventAgentInfo info) {
        if (info == null) return;
        this._pool.put(info.getId(), info);
    }

    public Enumeration<String> keys() {
        return this._pool.keys();
    }
}
