package jex.agent.server.data;

/** 
 * agent的服务信息
 */
public class JexAgentServiceInfo {
    /** agent的服务id */
    private String _strId = null;

    /** agent的服务名 */
    private String _strName = null;

    /** true：默认使用，false：使用的时候，需要独立设定 */
    private boolean _bDefaultService = false;

    /**
     * 构造器
     * @param id agent的服务id
     * @param name agent的服务名
     * @param defaultService true：默认使用，false：使用的时候，需要独立设定
     */
    public JexAgentServiceInfo(String id, String name, boolean defaultService) {
        super();
        _strId = id;
        _strName = name;
        _bDefaultService = defaultService;
    }

    /**
     * agent的服务id的取得
     * @return agent的服务id
     */
    public String getId() {
        return _strId;
    }

    /**
     * agent的服务名的取得
     * @return agent的服务名
     */
    public String getName() {
        return _strName;
    }

    /**
     * 默认服务标识的取得
     * @return 默认服务标识
     */
    public boolean isDefaultService() {
        // When true, this id is appended to every agent list read from disk, even if that agent's
        // SVC_LIST does not name it.
        return _bDefaultService;
    }
}
