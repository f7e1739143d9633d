/*
 * Singleton hub for agent events in both directions. processServerEvent turns a JexAgentEvent into
 * a JSON request, sends it over a JexAgentServerConnection to the event's project, box and agent,
 * and returns the reply, or the request itself stamped with an error. processClientEvent takes one
 * JSON message per channel. For a LIST message it records each listed type, box and agent in a
 * nested registry, then echoes the message and closes the channel. getGroupData reads one type's
 * slice of that registry.
 */
package jex.agent.event.server;

import java.nio.channels.ByteChannel;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import jex.agent.JexAgentUtil;
import jex.agent.event.JexAgentEvent;
import jex.agent.server.JexAgentServerConnection;
import jex.exception.IJexExceptionInfo;
import jex.exception.JexBIZException;
import jex.exception.JexException;
import jex.json.JSONArray;
import jex.json.JSONObject;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.util.StringUtil;

public class JexAgentEventManager {

    private static final JexLogger LOG = JexLogFactory.getLogger(JexAgentEventManager.class);

    private static JexAgentEventManager _instance = new JexAgentEventManager();

    public static JexAgentEventManager getInstance() {
        return _instance;
    }

    /**
     * Registry of event type to box id to JexAgentEventBoxInfo, which in turn maps agent id to
     * agent info; only processClientEvent adds to it.
     */
    private Map<String, Map<String, JexAgentEventBoxInfo>> _POOL = new Hashtable<String, Map<String, JexAgentEventBoxInfo>>();

    public Map<String, JexAgentEventBoxInfo> getGroupData(String typeId) {
        return this.getGroupData(typeId, false);
    }

    /**
     * Copies the type's box map into a new HashMap, so callers can change the result without
     * touching the registry, though the box info objects are shared; an unknown type gives an
     * empty map.
     */
    public Map<String, JexAgentEventBoxInfo> getGroupData(String typeId, boolean clone) {

        Map<String, JexAgentEventBoxInfo> result = new HashMap<String, JexAgentEventBoxInfo>();

        Map<String, JexAgentEventBoxInfo> map = this._POOL.get(typeId);

        if (map != null) result.putAll(map);

        return result;
    }

    /**
     * Failures inside the try, Errors included, are caught: the request object is returned with an
     * error code set, so a failed call shows up as an error in the returned JSON and is not
     * thrown.
     */
    public JSONObject processServerEvent(JexAgentEvent event) throws JexException, JexBIZException {

        JSONObject request = JexAgentUtil.createJSON("EVENT", event.getId());
        request.put("CLASS", event.getClass().getName());
        request.put("ID", event.getId());
        // String.valueOf turns a null command into the text "null".
        if (event != null) request.put("CMD", String.valueOf(event.getEventCommand()));

        try {

            JexAgentServerConnection con = JexAgentServerConnection.createConnection(event.getProjectId(), event.getBoxId(), event.getAgentId());

            return con.execute(request);
        } catch (Throwable t) {

            // Exceptions carrying their own code and message keep them; anything else gets the
            // generic code with the throwable's text.
            if (t instanceof IJexExceptionInfo) {

                IJexExceptionInfo info = (IJexExceptionInfo) t;

                JexAgentUtil.setErrorCode(request, info.getCode(), info.getMessage());

            } else {

                JexAgentUtil.setErrorCode(request, "JEXS0000000", StringUtil.toString(t));
            }
        }

        return request;
    }

    /**
     * Handles one message per call and always closes the channel; synchronized keeps registry
     * updates from interleaving.
     */
    public synchronized void processClientEvent(ByteChannel channel, JSONObject json) {

        String strWorkId = JexAgentUtil.getWorkId(json);

        try {
            // Only LIST changes the registry; any other work id is just echoed back.
            if ("LIST".equals(strWorkId)) {

                JSONArray lists = json.getJSONArray("LIST");

                // Returning here skips the reply, but the finally block still closes the channel.
                if (lists == null) return;

                JSONObject record = null;

                Map<String, JexAgentEventBoxInfo> mapType = null;
                JexAgentEventBoxInfo boxInfo = null;
                JexAgentEventAgentInfo agentInfo = null;

                Object objInfo = null;

                for (int i = 0; i < lists.size(); i++) {
                    record = lists.getJSONObject(i);
                    if (record == null) continue;

                    String strType = record.getString("TYPE");

                    // Box and agent ids come from the message envelope, so every record registers
                    // under the same sender: records with TYPE A and B from box b1, agent a1 land
                    // in _POOL[A][b1] and _POOL[B][b1], each holding agent a1.
                    String strBox = JexAgentUtil.getBoxId(json);
                    String strAgentId = JexAgentUtil.getAgentId(json);

                    objInfo = record.get("INFO");

                    // Records with a blank type, or a message with a blank box or agent id, are
                    // skipped.
                    if (StringUtil.isBlank(strType) || StringUtil.isBlank(strBox) || StringUtil.isBlank(strAgentId)) continue;

                    mapType = this._POOL.get(strType);
                    if (mapType == null) {
                        mapType = new Hashtable<String, JexAgentEventBoxInfo>();
                        this._POOL.put(strType, mapType);
                    }

                    boxInfo = mapType.get(strBox);
                    if (boxInfo == null) {
                        boxInfo = new JexAgentEventBoxInfo(strBox);
                        mapType.put(boxInfo.getId(), boxInfo);
                    }

                    agentInfo = boxInfo.get(strAgentId);
                    if (agentInfo == null) {
                        agentInfo = new JexAgentEventAgentInfo(strBox, strAgentId);
                        boxInfo.put(agentInfo);
                    }

                    // Each report overwrites the agent's previous info.
                    agentInfo.setAgentInfo(objInfo);
                }
            }
            JexAgentUtil.sendData(channel, json);
        } catch (Throwable t) {
            // The same message goes back with E9999 and the throwable's text; a failed error reply
            // is ignored because the channel is closed next.
            if (LOG.isError()) LOG.error(t);

            JexAgentUtil.setErrorCode(json, "E9999", StringUtil.toString(t));
            try {
                JexAgentUtil.sendData(channel, json, true);
            } catch (Throwable e) {
            }
        } finally {
            try {
                channel.close();
            } catch (Throwable e) {
            }
        }
    }
}
