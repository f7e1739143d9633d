package jex.agent.server.util.trans;

import java.io.File;
import java.io.IOException;

import jex.agent.JexAgentUtil;
import jex.agent.server.util.JexAbstractAdminUtil;
import jex.exception.JexException;

/** 
 * 文件传输的共通功能类
 */
public class FileTransUtil extends JexAbstractAdminUtil {
    /** agent提供的服务id */
    private static final String VALUE_SVC_ID = "FILE_TRANS";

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
     * @throws IOException 文件读取异常，则抛出该异常
     */
    public void sendFile(String file) throws JexException, IOException {

    }

    /**
     * 文件传输请求的发送（文件是本机的文件，从本机发送到对端的机器）
     * @param file 文件
     * @throws JexException 传输过程抛出异常，则抛出该异常
     * @throws IOException 文件读取异常，则抛出该异常
     */
    public void sendFile(File file) throws JexException, IOException {
        JexAgentFileTransInfo info = JexAgentFileTransManager.createInfo();
        info._file = file;
        info._lTotalSize = file.length();
        JexAgentUtil.createJSON(FileTransUtil.VALUE_SVC_ID, "FC001");
    }

    /**
     * 文件传输请求的发送（文件是远端机器上的文件，从本机发送请求，并接收对端机器上传输到本机的指定文件中）
     * @param file 文件
     * @throws JexException 传输过程抛出异常，则抛出该异常
     * @throws IOException 文件读取异常，则抛出该异常
     */
    public void reciveFile(String file) throws JexException, IOException {

    }

    /**
     * 文件传输请求的发送（文件是远端机器上的文件，从本机发送请求，并接收对端机器上传输到本机的指定文件中）
     * @param file 文件
     * @throws JexException 传输过程抛出异常，则抛出该异常
     * @throws IOException 文件读取异常，则抛出该异常
     */
    public void reciveFile(File file) throws JexException, IOException {

    }
}
