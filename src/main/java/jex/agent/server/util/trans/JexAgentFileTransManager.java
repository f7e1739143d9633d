/*
 * Creates and tracks file-transfer records and cleans up the upload directory. createInfo gives
 * each record a UUID and registers it in two Hashtables keyed by that UUID: _pool, from which
 * removeFileUploadInfo drops records, and _pool_UUId, which lookups read under _lock because the
 * daily cleanup swaps it for a new table. checkEndList runs its cleanup at most once per calendar
 * day, on the first register or remove call of that day. The cleanup deletes .zip files older than
 * three days and keeps only records created that day.
 */
package jex.agent.server.util.trans;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantLock;

import jex.sys.JexSystem;
import jex.sys.JexSystemConfig;
import jex.util.DateTime;
import jex.util.FileUtil;
import jex.util.StringUtil;
import jex.util.seq.impl.JexMemorySeq;

/** 
 * agent之间文件传输管理器
 */
public class JexAgentFileTransManager {
    /** 锁 */
    private static final ReentrantLock _lock = new ReentrantLock();

    /** 定时删除时间 */
    private static final long TIME_DELETE_FILE = 3 * 24 * 60 * 60 * 1000L;

    /** agent之间传输信息 */
    private static Hashtable<String, JexAgentFileTransInfo> _pool = new Hashtable<String, JexAgentFileTransInfo>();

    /** agent之间UUID 传输信息 */
    private static Hashtable<String, JexAgentFileTransInfo> _pool_UUId = new Hashtable<String, JexAgentFileTransInfo>();

    /** 序列号 */
    private static JexMemorySeq _seq = new JexMemorySeq("uuid", "", 6, 0, 0, null);

    /** 保存文件路径 */
    private static File _fileSavePath = null;

    /** 文件最后检查的日期 */
    private static String _strCheckDay = "";

    /**
     * agent之间文件传输信息的创建
     * @return agent之间文件传输信息
     */
    public static JexAgentFileTransInfo createInfo() {
        // The UUID is FILE, the current time as YYYYMMDDHHMISS, an underscore and the next
        // sequence value; the record is registered before return, so lookups by that UUID find it
        // at once.
        JexAgentFileTransInfo result = new JexAgentFileTransInfo();
        result._strUUId = new StringBuilder("FILE")
                .append(DateTime.getInstance().getDate("YYYYMMDDHHMISS")).append("_")
                .append(_seq.getSeqFormat()).toString();
        setFileUploadInfo(result);

        return result;
    }

    /**
     * 保存文件的根目录
     * @return 保存文件的根目录
     */
    public static synchronized File getSaveRootPath() {
        // Resolved once and cached: the agent/upload path setting when not blank, otherwise an
        // upload directory under JEX home, created when missing.
        if (_fileSavePath == null) {
            if (StringUtil.isBlank(JexSystemConfig.get("agent/upload", "path"))) {
                _fileSavePath = new File(JexSystem.getJexHome(), "upload");
            } else {
                _fileSavePath = new File(JexSystemConfig.get("agent/upload", "path"));
            }

            if (!_fileSavePath.exists()) {
                _fileSavePath.mkdirs();
            }
        }

        return _fileSavePath;
    }

    /**
     * 取得文件保存路径
     * @return 文件保存路径
     */
    public static File getSavePath() {
        return getSaveRootPath();
    }

    /**
     * 取得文件传输信息是否存在
     * @param uuid UUID序号
     * @return true：传输信息已存在，false：传输信息不存在
     */
    public static boolean hasFileUpload(String uuid) {
        try {
            _lock.lock();

            JexAgentFileTransInfo info = _pool_UUId.get(uuid);
            return (info != null);
        } finally {
            _lock.unlock();
        }
    }

    /**
     * 现存文件列表的取得
     * @return 现存文件列表
     */
    public static File[] getUploadFiles() {
        File path = JexAgentFileTransManager.getSavePath();
        if (path == null) {
            return null;
        }

        return path.listFiles();
    }

    /**
     * 文件传输信息的取得
     * @param uuid UUID序号
     * @return 文件传输信息
     */
    public static JexAgentFileTransInfo getFileUploadInfo(String uuid) {
        try {
            _lock.lock();

            return _pool_UUId.get(uuid);
        } finally {
            _lock.unlock();
        }
    }

    /**
     * 删除JexAgentFileTransInfo对象
     * @param info 文件传输信息
     */
    public static void removeFileUploadInfo(JexAgentFileTransInfo info) {
        // Only _pool is updated; the record stays visible to hasFileUpload and getFileUploadInfo
        // until a later day's cleanup drops it.
        _pool.remove(info.getUUId());

        checkEndList();
    }

    /**
     * 每天一次删除过期文件，并只保留当天创建的传输信息
     */
    private synchronized static void checkEndList() {
        // Matching the stored day makes every call after the first of a day return at once; the
        // method is synchronized, so only one caller runs the cleanup.
        String strToday = DateTime.getInstance().getDate("YYYYMMDD");
        if (strToday.equals(_strCheckDay)) {
            return;
        }

        // 修改当前值
        _strCheckDay = strToday;

        try {
            // 删除有效期过期的文件
            deleteOldFile();

            // The rebuild and swap happen under _lock so lookups never read the table while it is
            // being replaced.
            _lock.lock();

            Enumeration<String> keys = _pool_UUId.keys();
            Hashtable<String, JexAgentFileTransInfo> newPool = new Hashtable<String, JexAgentFileTransInfo>();

            String uuidKey = null;
            JexAgentFileTransInfo info = null;
            while (keys != null && keys.hasMoreElements()) {
                uuidKey = keys.nextElement();
                info = _pool_UUId.get(uuidKey);
                // A record is kept only if its creation time falls on today's date; one created
                // just before midnight is dropped by the first cleanup after midnight.
                if (strToday.equals(DateTime.getInstance().getDate(info.getCreateDate(), "YYYYMMDD"))) {
                    // 只保留当天创建的信息
                    newPool.put(uuidKey, info);
                }
            }

            // The old table is cleared after the swap, so any caller still holding a reference to
            // it sees it empty.
            Hashtable<String, JexAgentFileTransInfo> oldPool = _pool_UUId;
            _pool_UUId = newPool;

            oldPool.clear();
        } finally {
            _lock.unlock();
        }
    }

    /**
     * 删除超过保存期限的zip文件
     */
    private static void deleteOldFile() {
        if (JexAgentFileTransManager.getSaveRootPath() == null) {
            return;
        }

        File[] files = FileUtil.getFiles(JexAgentFileTransManager.getSaveRootPath(), true, new String[] {
                ".zip"
        });

        if (files == null) {
            return;
        }

        long nowMillis = System.currentTimeMillis();
        for (File file : files) {
            // TIME_DELETE_FILE is 3*24*60*60*1000 = 259,200,000 ms; a .zip last modified more than
            // that before now is deleted.
            if (file.isFile() && nowMillis - file.lastModified() > TIME_DELETE_FILE) {
                file.delete();
            }
        }

        return;
    }

    /**
     * 文件信息的设定
     * @param info 设定的信息
     */
    private static void setFileUploadInfo(JexAgentFileTransInfo info) {
        // Cleanup runs first, so the record added next is not removed until a later day's cleanup.
        checkEndList();

        // A record already stored under the same UUID is marked cancelled before it is replaced.
        JexAgentFileTransInfo oldInfo = _pool.put(info.getUUId(), info);
        if (oldInfo != null) {
            // 如果上次的步骤信息还存在，则将老的信息对象的传输任务取消
            oldInfo.cancle();
        }

        try {
            _lock.lock();

            _pool_UUId.put(info.getUUId(), info);
        } finally {
            _lock.unlock();
        }

        return;
    }
}
