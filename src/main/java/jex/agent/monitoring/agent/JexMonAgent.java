/*
 * Agent service that receives streamed monitoring records and stores them in the shared
 * JexMonitringData pool. regServiceInfo handles the first JSON batch, then reads further batches
 * from the same socket until it closes, answering each batch with the single byte 'O'.
 * setMonitringData files each record under its item id, the project id, and either the box id or a
 * box-and-agent key, and it holds the pool lock for the whole batch.
 */
package jex.agent.monitoring.agent;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

import jex.agent.JexAgentUtil;
import jex.agent.annotation.JexAgentService;
import jex.agent.annotation.JexAgentWork;
import jex.agent.service.IJexAgentService;
import jex.exception.JexBIZException;
import jex.exception.JexException;
import jex.json.JSONArray;
import jex.json.JSONObject;
import jex.resource.net.socket.JexSocketReader;

@JexAgentService(id = "JEXMON", name = "시스템 모니터링")
public class JexMonAgent implements IJexAgentService {

    public void initiation() {
    }

    public void destroy() {
    }

    /**
     * Always returns null. The acknowledgement is sent in finally, so a batch that fails to store
     * is still acknowledged and only logged. A failure while reading or acknowledging ends the
     * loop and is logged, and the reader is then closed.
     */
    @JexAgentWork(id = "SMS001", name = "서비스 실행정보 등록")
    public JSONObject regServiceInfo(JSONObject json) throws JexException, JexBIZException {

        JexSocketReader reader = null;

        try {
            reader = JexAgentUtil.getJexSocketReader();

            JSONObject request = json;

            // These ids are read once from the first message and are used for every later batch on
            // this socket.
            String strPrjId = JexAgentUtil.getProjectId(json);
            String strBoxId = JexAgentUtil.getBoxId(json);
            String strAgentId = JexAgentUtil.getAgentId(json);

            do {

                if (request != null) {
                    try {
                        setMonitringData(strPrjId, strBoxId, strAgentId, request.getJSONArray("REC"));
                    } catch (Throwable te) {
                        if (LOG.isError()) LOG.error(new StringBuilder("JSON :: ").append(request).toString(), te);
                    } finally {
                        sendOK(reader);
                    }
                }

                // A null read skips the store step; the loop ends only when the reader reports
                // that it is closed.
                request = JexAgentUtil.toJSON(reader);

            } while (reader.isClose() == false);

        } catch (Throwable t) {
            if (LOG.isError()) LOG.error(new StringBuilder("INPUT :: ").append(json).toString(), t);
            return null;
        } finally {
            if (reader != null) reader.close();
        }
        return null;
    }

    void sendOK(JexSocketReader reader) throws IOException {
        reader.getOutputStream().write('O');
        reader.getOutputStream().flush();
    }

    /**
     * Null or empty batches return before the lock is taken.
     */
    void setMonitringData(String prjId, String boxId, String agentId, JSONArray array) {
        if (array == null || array.size() < 1) return;
        try {

            JexMonitringData.getInstance().getLock();

            JSONObject json = null;

            boolean bComp = false;

            for (int i = 0; i < array.size(); i++) {

                json = array.getJSONObject(i);

                String strId = json.getString("ID");
                Object obj = json.get("DATA");
                bComp = json.getBoolean("CMP");
                String strTarget = json.getString("TG");

                Map<String, Map<String, Object>> groupPool = JexMonitringData.getInstance().getPool(strId);
                if (groupPool == null) {
                    groupPool = new Hashtable<String, Map<String, Object>>();
                    JexMonitringData.getInstance().setPool(strId, groupPool);
                }

                Map<String, Object> boxPool = groupPool.get(prjId);
                if (boxPool == null) {
                    boxPool = new Hashtable<String, Object>();
                    groupPool.put(prjId, boxPool);
                }

                String strPutId = null;

                // TG of BOX keys the record by the box alone; any other value, CON included, keys
                // it by box and agent, so box b1 with agent a1 gives b1_a1.
                if (JexMonitringData.TARGET_BOX.equals(strTarget)) {
                    strPutId = boxId;
                } else {
                    strPutId = toPutId(boxId, agentId);
                }

                if (obj != null) {
                    // Compressed data must be a JSONArray and goes through toNormalArray together
                    // with the sender's AGNT_BX and AGNT_ID values.
                    if (bComp) {
                        obj = JexAgentUtil.toNormalArray((JSONArray) obj, "AGNT_BX", boxId, "AGNT_ID", agentId);
                    }

                    boxPool.put(strPutId, obj);
                } else {
                    // A record with null DATA removes the entry stored under that key.
                    boxPool.remove(strPutId);
                }
            }
        } finally {
            JexMonitringData.getInstance().unLock();
        }
    }

    /**
     * String.valueOf and append turn null ids into "null", so a null box with agent a1 gives
     * null_a1.
     */
    private String toPutId(String boxId, String agentId) {
        return new StringBuilder(String.valueOf(boxId)).append("_").append(agentId).toString();
    }
}
