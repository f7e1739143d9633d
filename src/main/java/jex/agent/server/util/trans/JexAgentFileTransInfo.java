package jex.agent.server.util.trans;

import java.io.File;

/** 
 * 文件传输信息
 */
public class JexAgentFileTransInfo {
    /** 信息（步骤）的创建时间 */
    long _lCreateDate = System.currentTimeMillis();

    /** true：开始传输，false：未开始传输 */
    boolean _bStartUpload = false;

    /** true：传输结束，false：传输未结束 */
    boolean _bComplete = false;

    /** true：当前任务取消 */
    boolean _bCancel = false;

    /** 传输的总文件大小 */
    long _lTotalSize = 0;

    /** 已传输的大小 */
    long _lTransSize = 0;

    /** 保存上传文件的文件 */
    File _file = null;

    /** 传输信息的UUID */
    String _strUUId = null;

    /** 当前传输步骤 */
    JexAgentFileTransStep _step = JexAgentFileTransStep.INIT;

    /**
     * 构造器
     */
    JexAgentFileTransInfo() {
    }

    /**
     * 信息（步骤）的创建时间的取得
     * @return 信息（步骤）的创建时间
     */
    public long getCreateDate() {
        // Epoch milliseconds at construction. The manager's daily sweep keeps only infos whose
        // creation day, as YYYYMMDD, is today.
        return _lCreateDate;
    }

    /**
     * 传输信息的UUID的取得
     * @return 传输信息的UUID
     */
    public String getUUId() {
        return _strUUId;
    }

    /**
     * 取得保存上传文件的文件
     * @return 保存上传文件的文件
     */
    public File getFile() {
        return _file;
    }

    /**
     * 取得传输的总文件大小
     * @return 传输的总文件大小
     */
    public long getTotalSize() {
        return _lTotalSize;
    }

    /**
     * 取得已传输的大小
     * @return 已传输的大小
     */
    @Deprecated
    public long getSaveSize() {
        // Returns the same value as getTransSize.
        return getTransSize();
    }

    /**
     * 取得当前传输大小
     * @return 当前传输大小
     */
    public long getTransSize() {
        return _lTransSize;
    }

    /**
     * 取得是否传输结束
     * true：传输结束，false：传输未结束
     * @return 是否传输结束
     */
    public boolean isComplete() {
        return _bComplete;
    }

    /**
     * 取得是否传输开始
     * true：传输开始，false：传输未开始
     * @return 是否传输开始
     */
    public boolean isStartUpload() {
        return _bStartUpload;
    }

    /**
     * 当前传输步骤的取得
     * @return 当前传输步骤
     */
    public JexAgentFileTransStep getTransStep() {
        return _step;
    }

    /**
     * 设定当前任务取消
     */
    public void cancle() {
        // Only sets the flag. The manager calls this on an info displaced by a new one under the
        // same UUID.
        _bCancel = true;
    }
}
