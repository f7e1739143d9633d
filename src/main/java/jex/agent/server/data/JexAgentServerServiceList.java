/*
 * Keeps the catalogue of services that the agent archives in the deploy root declare, and reads
 * and writes which of those services each agent in a project and box offers. The singleton scans
 * the .zip and .jar files found in the deploy root once, at construction, collects the annotated
 * service infos through JexAgentServiceInfoLoader and sorts them by id. Per-agent lists live in
 * files under JEX home at agent_info/<project>/<box>/<agent>.prop. setServiceList writes one of
 * these files and closes the agent's channel. Each getServiceList call rereads the whole project
 * directory and appends the catalogue's default services to every agent's list.
 */
package jex.agent.server.data;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import jex.agent.JexAgentUtil;
import jex.agent.server.JexAgentServer;
import jex.sys.JexSystem;
import jex.util.FileUtil;
import jex.util.JexProperties;
import jex.util.StringUtil;

/** 
 * AGENT提供的功能设定
 */
public class JexAgentServerServiceList {
    /** 单例对象 */
    public static JexAgentServerServiceList _instance = new JexAgentServerServiceList();

    /** agent提供的所有服务列表 */
    private List<JexAgentServiceInfo> _listServiceList = new LinkedList<>();

    /**
     * 单例对象的取得
     * @return 单例对象
     */
    public static JexAgentServerServiceList getInstance() {
        return _instance;
    }

    /**
     * 构造器
     */
    private JexAgentServerServiceList() {
        super();
        // init runs only here, during the eager static creation of the singleton, so the catalogue
        // reflects the archives present when the class was first loaded.
        init();
    }

    /**
     * 初始化
     */
    private void init() {
        loadLocalServiceInfo();
    }

    /**
     * 获取该agent是否设定了服务列表
     * @param projectId 项目id
     * @param boxId boxId
     * @param agentId agentId
     * @return true：设定了服务列表，false：未设定服务列表
     */
    public static boolean isServiceAgent(String projectId, String boxId, String agentId) {
        // Non-null means a .prop file for this agent was read under agent_info/<project>/<box>; an
        // empty SVC_LIST still counts as configured.
        if (JexAgentServerServiceList.getServiceList(projectId, boxId, agentId) != null) {
            return true;
        }
        return false;
    }

    /**
     * 取得agent提供的服务列表
     * @param projectId 项目id
     * @param boxId boxId
     * @param agentId agentId
     * @return agent提供的服务列表
     */
    public static List<String> getServiceList(String projectId, String boxId, String agentId) {
        return JexAgentServerServiceList.getInstance().getServiceListImpl(projectId, boxId, agentId);
    }

    /**
     * 取得agent提供的所有服务信息列表
     * @return agent提供的所有服务信息列表
     */
    public static JexAgentServiceInfo[] getJexAgentServiceInfo() {
        return JexAgentServerServiceList.getInstance().getJexAgentServiceInfoImpl();
    }

    /**
     * 将已加载的服务信息列表转换成数组
     * @return agent提供的所有服务信息
     */
    private JexAgentServiceInfo[] getJexAgentServiceInfoImpl() {
        return _listServiceList.toArray(new JexAgentServiceInfo[_listServiceList.size()]);
    }

    /**
     * 设定agent提供的服务列表，保存后会断开该agent的连接
     * @param projectId 项目id
     * @param boxId boxId
     * @param agentId agentId
     * @param list 提供的服务列表
     * @throws IOException 保存文件异常的话，抛出该异常
     */
    public static void setServiceList(String projectId, String boxId, String agentId, List<String> list) throws IOException {
        // Creates the box directory on demand so the first write for a new project or box
        // succeeds.
        File fileRoot = new File(JexSystem.getJexHome(), "agent_info" + File.separator + projectId);
        File fileBox = new File(fileRoot, boxId);
        if (!fileBox.exists()) {
            fileBox.mkdirs();
        }

        if (agentId != null) {
            // The agent id is trimmed for the file name, so readers find the agent under the
            // trimmed id.
            File file = new File(fileBox, agentId.trim() + ".prop");
            JexProperties prop = new JexProperties();
            StringBuilder sb = new StringBuilder();
            // Items are trimmed and comma-joined: a list holding "A " and " B" is stored as "A,B";
            // a null or empty list stores an empty SVC_LIST.
            if (list != null) {
                for (String item : list) {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(item.trim());
                }
            }

            prop.setProperty(null, "SVC_LIST", sb.toString().trim());
            prop.store(file);
        }

        // The channel is closed on every call, including when agentId is null and no file was
        // written.
        JexAgentServer.getInstance().closeAgentChannel(projectId, boxId, agentId);
    }

    /**
     * 取得agent提供的服务列表
     * @param projectId 项目id
     * @param boxId boxId
     * @param agentId agentId
     * @return agent提供的服务列表
     */
    private List<String> getServiceListImpl(String projectId, String boxId, String agentId) {
        // Each lookup rebuilds the project map from disk, so a list saved by setServiceList is
        // seen at once; a missing box or agent yields null.
        Map<String, Map<String, List<String>>> boxPool = getAgentServiceInfo(projectId);
        if (boxPool == null) {
            return null;
        }
        Map<String, List<String>> agentPool = boxPool.get(boxId);
        if (agentPool == null) {
            return null;
        }
        return agentPool.get(agentId);
    }

    /**
     * agent提供的全部服务列表的取得
     * @param prjId 项目id
     * @return agent提供的全部服务列表
     */
    private Map<String, Map<String, List<String>>> getAgentServiceInfo(String prjId) {
        // The result is never null; a missing project directory leaves it empty because listFiles
        // then returns null.
        Map<String, Map<String, List<String>>> result = new HashMap<String, Map<String, List<String>>>();
        File filePrj = new File(JexSystem.getJexHome(), "agent_info" + File.separator + prjId);
        if (filePrj != null) {
            this.loadAgentServiceInfoBox(filePrj, result);
        }

        return result;
    }

    /**
     * 读取项目目录下各box的服务列表
     * @param filePrj 项目文件
     * @param mapPrj 属性容器
     */
    private void loadAgentServiceInfoBox(File filePrj, Map<String, Map<String, List<String>>> mapPrj) {
        File[] boxDirs = filePrj.listFiles();
        if (boxDirs != null) {
            Map<String, List<String>> mapBox = null;
            for (File file : boxDirs) {
                // Every directory entry becomes a box key, including plain files, whose listFiles
                // yields null and so leaves their agent map empty.
                mapBox = mapPrj.get(file.getName());
                if (mapBox == null) {
                    mapBox = new Hashtable<String, List<String>>();
                    mapPrj.put(file.getName(), mapBox);
                }
                this.loadAgentServiceInfoAgent(file, mapBox);
            }
        }
    }

    /**
     * 读取box目录下各agent的服务列表
     * @param fileBox boxId目录文件
     * @param mapBox 属性容器
     */
    private void loadAgentServiceInfoAgent(File fileBox, Map<String, List<String>> mapBox) {
        File[] fileAgent = fileBox.listFiles();
        if (fileAgent != null) {
            List<String> listAgent = null;
            String strName = null;
            JexProperties prop = new JexProperties();
            for (File file : fileAgent) {
                if (file.isFile() && file.getName().endsWith(".prop")) {
                    // Strips the 5-character ".prop" suffix: agent01.prop becomes key agent01.
                    strName = file.getName().substring(0, file.getName().length() - 5);
                    listAgent = mapBox.get(strName);
                    if (listAgent == null) {
                        listAgent = new Vector<String>();
                        mapBox.put(strName, listAgent);
                    }
                    // One properties object is reused across files, so it is cleared first to keep
                    // one agent's SVC_LIST from carrying into the next.
                    prop.clear();
                    try {
                        prop.load(file);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // An unreadable file removes its entry entirely, so that agent reports no
                        // list at all rather than an empty one.
                        mapBox.remove(strName);
                        continue;
                    }

                    String strServiceList = StringUtil.null2void(prop.getProperty("SVC_LIST"));
                    // The tokenizer treats consecutive commas as one delimiter, so "A,,B" yields A
                    // and B.
                    StringTokenizer st = new StringTokenizer(strServiceList, ",");
                    while (st.hasMoreTokens()) {
                        listAgent.add(st.nextToken().trim());
                    }

                    // Default services are appended after the configured ones, in the catalogue's
                    // id order, unless already listed: with SVC_LIST "B" and defaults A and B the
                    // result is B, A.
                    for (JexAgentServiceInfo info : _listServiceList) {
                        if (info.isDefaultService() && (listAgent.indexOf(info.getId()) == -1)) {
                            listAgent.add(info.getId());
                        }
                    }
                }
            }
        }
    }

    /**
     * 加载本地agent提供的全部服务信息，并按id排序
     */
    private void loadLocalServiceInfo() {
        _listServiceList.clear();
        loadJarFile(JexAgentUtil.getAgentDeployRoot());

        Collections.sort(_listServiceList, new Comparator<JexAgentServiceInfo>() {
            public int compare(JexAgentServiceInfo o1, JexAgentServiceInfo o2) {
                // Null entries sort last; otherwise ids compare as strings, so "S10" orders before
                // "S2".
                if (o1 == null) {
                    return 1;
                }
                if (o2 == null) {
                    return -1;
                }
                return o1.getId().compareTo(o2.getId());
            }
        });
    }

    /**
     * 从根路径下的jar/zip文件加载服务信息
     * @param path 根路径
     */
    private void loadJarFile(File path) {
        // Each archive is handled on its own and any failure, even an Error, is only printed, so
        // one broken archive does not stop the others.
        File[] files = FileUtil.getFiles(path, false, new String[] { ".zip", ".jar" });
        if (files != null) {
            for (File file : files) {
                try {
                    JexAgentServiceInfoLoader loader = new JexAgentServiceInfoLoader(file);
                    List<JexAgentServiceInfo> result = loader.getServoceInfos();
                    if (result != null) {
                        _listServiceList.addAll(result);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }
}
