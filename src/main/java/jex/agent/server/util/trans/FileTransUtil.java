package jex.agent.server.util.trans;

import java.io.File;
import java.io.IOException;

import jex.agent.JexAgentUtil;
import jex.agent.server.util.JexAbstractAdminUtil;
import jex.agent.util.trans.file.JexAgentFileTransConst;
import jex.exception.JexBIZException;
import jex.exception.JexException;
import jex.json.JSONObject;

/** 
 * 文件传输的共通功能类
 */
public class FileTransUtil extends JexAbstractAdminUtil {
    /** agent提供的服务id */
    private static final String VALUE_SVC_ID = "FILE_TRANS";

    /**
     * Each call builds a new instance bound to the given target agent.
     */
    public static FileTransUtil createFileTransUtil(String prjId, String boxId, String agentId) {
        return new FileTransUtil(prjId, boxId, agentId);
    }

    /**
     * 构造器
     * @param prjId 项目id
     * @param boxId boxId
     * @param agentId agentId
     */
    protected FileTransUtil(String prjId, String boxId, String agentId) {
        super(prjId, boxId, agentId);
    }

    /**
     * 文件传输请求的发送（文件是本机的文件，从本机发送到对端的机器）
     * @param file 文件
     * @throws JexException 传输过程抛出异常，则抛出该异常
     * @throws JexBIZException 对端返回错误，则抛出该异常
     * @throws IOException 文件读取异常，则抛出该异常
     */
    public void sendFile(String file) throws JexException, JexBIZException, IOException {
        sendFile(new File(file));
    }

    /**
     * 文件传输请求的发送（文件是本机的文件，从本机发送到对端的机器）
     * @param file 文件
     * @throws JexException 传输过程抛出异常，则抛出该异常
     * @throws JexBIZException 对端返回错误，则抛出该异常
     * @throws IOException 文件读取异常，则抛出该异常
     */
    public void sendFile(File file) throws JexException, JexBIZException, IOException {
        // createInfo registers the info under a new UUID in the manager pools before the request
        // goes out. The request carries that UUID.
        JexAgentFileTransInfo info = JexAgentFileTransManager.createInfo();
        info._file = file;
        // File.length() returns 0 for a missing file, so such a file is announced with size 0
        // instead of failing here.
        info._lTotalSize = file.length();
        // "FC001" is sent for local-to-remote transfer, and "FC002" for remote-to-local.
        JSONObject json = JexAgentUtil.createJSON(FileTransUtil.VALUE_SVC_ID, "FC001");
        json.put(JexAgentFileTransConst.KEY_FILE_UUID, info.getUUId());
        json.put(JexAgentFileTransConst.KEY_FILE_NAME, file.getName());
        json.put(JexAgentFileTransConst.KEY_FILE_SIZE, info.getTotalSize());
        send(json);
    }

    /**
     * 文件传输请求的发送（文件是远端机器上的文件，从本机发送请求，并接收对端机器上传输到本机的指定文件中）
     * @param file 文件
     * @throws JexException 传输过程抛出异常，则抛出该异常
     * @throws JexBIZException 对端返回错误，则抛出该异常
     * @throws IOException 文件读取异常，则抛出该异常
     */
    public void reciveFile(String file) throws JexException, JexBIZException, IOException {
        reciveFile(new File(file));
    }

    /**
     * 文件传输请求的发送（文件是远端机器上的文件，从本机发送请求，并接收对端机器上传输到本机的指定文件中）
     * @param file 文件
     * @throws JexException 传输过程抛出异常，则抛出该异常
     * @throws JexBIZException 对端返回错误，则抛出该异常
     * @throws IOException 文件读取异常，则抛出该异常
     */
    public void reciveFile(File file) throws JexException, JexBIZException, IOException {
        JexAgentFileTransInfo info = JexAgentFileTransManager.createInfo();
        JSONObject json = JexAgentUtil.createJSON(FileTransUtil.VALUE_SVC_ID, "FC002");
        json.put(JexAgentFileTransConst.KEY_FILE_UUID, info.getUUId());
        // The whole path is sent, where sendFile sends only the name. This info keeps _file null
        // and _lTotalSize 0.
        json.put(JexAgentFileTransConst.KEY_FILE_NAME, file.getPath());
        send(json);
    }
}
