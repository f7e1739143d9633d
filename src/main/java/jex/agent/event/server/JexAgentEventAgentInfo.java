/*
 * Holds one agent's id and the latest info object reported for it. The constructor is
 * package-private, so instances are made in this package, as JexAgentEventManager does.
 */
package jex.agent.event.server;

public class JexAgentEventAgentInfo {

    private String _strAgentId = null;

    private Object _objAgentInfo = null;

    JexAgentEventAgentInfo(String boxId, String agentId) {
        this._strAgentId = agentId;
    }

    public String getId() {
        return this._strAgentId;
    }

    public Object getAgentInfo() {
        return this._objAgentInfo;
    }

    public void setAgentInfo(Object obj) {
        this._objAgentInfo = obj;
    }
}
