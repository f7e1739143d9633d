package jex.agent.server.util;

import jex.agent.JexAgentUtil;
import jex.agent.server.JexAgentServerConnection;
import jex.exception.JexBIZException;
import jex.exception.JexException;
import jex.json.JSONObject;
import jex.log.JexLogFactory;
import jex.log.JexLogger;

/** 
 * Jex管理服务所提供的功能类基类
 */
public class JexAbstractAdminUtil {
    /** LOG */
    protected static final JexLogger LOG = JexLogFactory.getLogger(JexAbstractAdminUtil.class);

    /** 目标项目id */
    private String _strProjectId = null;

    /** 目标box的id */
    private String _strBoxId = null;

    /** 目标box中的目标Agent的id */
    private String _strAgentId = null;

    /**
     * 构造器
     * @param prjId 项目id
     * @param boxId box的id
     * @param agentId agent的id
     */
    protected JexAbstractAdminUtil(String prjId, String boxId, String agentId) {
        // Holds the target agent. Subclasses call send(json), which addresses the request from
        // these fields.
        super();
        this.setProjectId(prjId);
        this.setBoxId(boxId);
        this.setAgentId(agentId);
    }

    /**
     * 项目id的设定
     * @param prjId 项目id
     */
    public void setProjectId(String prjId) {
        _strProjectId = prjId;
    }

    /**
     * 取得项目id
     * @return 项目id
     */
    public String getProjectId() {
        return _strProjectId;
    }

    /**
     * 项目boxId的设定
     * @param boxId 项目下的boxId
     */
    public void setBoxId(String boxId) {
        _strBoxId = boxId;
    }

    /**
     * 取得boxId
     * @return boxId
     */
    public String getBoxId() {
        return _strBoxId;
    }

    /**
     * agentId的设定
     * @param agentId 项目下的BOX下的agentId
     */
    public void setAgentId(String agentId) {
        _strAgentId = agentId;
    }

    /**
     * 取得agentId
     * @return agentId
     */
    public String getAgentId() {
        return _strAgentId;
    }

    /**
     * 发送请求，并取得后返回结果
     * @param json 请求发送数据
     * @return 返回结果
     * @throws JexBIZException 请求失败，抛出该exception
     * @throws JexException 请求失败，抛出该exception
     */
    protected JSONObject send(JSONObject json) throws JexBIZException, JexException {
        // Reads the fields at call time, so setters may retarget the same object between requests.
        return this.send(getProjectId(), getBoxId(), getAgentId(), json);
    }

    /**
     * 发送请求，并取得后返回结果
     * @param prjId 项目id
     * @param boxId box的id
     * @param agentId agent的id
     * @param json 请求发送数据
     * @return 返回结果
     * @throws JexBIZException 请求失败，抛出该exception
     * @throws JexException 请求失败，抛出该exception
     */
    protected JSONObject send(String prjId, String boxId, String agentId, JSONObject json) throws JexBIZException,
            JexException {
        try {
            // A new connection is created for every request.
            JexAgentServerConnection con = JexAgentServerConnection.createConnection(prjId, boxId, agentId);
            JSONObject result = con.execute(json);
            // An error reply becomes a JexBIZException with the agent's error code and its message
            // as the only argument.
            if (JexAgentUtil.isError(result)) {
                throw new JexBIZException(JexAgentUtil.getErrorCode(result),
                        new String[] { JexAgentUtil.getErrorMessage(result) });
            }

            return result;
        } catch (JexBIZException je) {
            // Rethrown as is, so the Throwable branch below does not wrap it.
            throw je;
        } catch (Throwable t) {
            // Everything else, including connection failures and runtime errors, reaches the
            // caller as JexException.
            throw new JexException(t);
        }
    }
}
