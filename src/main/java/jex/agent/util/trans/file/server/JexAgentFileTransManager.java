/*
 * Static registry of upload records and owner of the upload directory. createInfo builds a record
 * with a timestamp-plus-sequence UUID and stores it in two maps. _pool is used to cancel a record
 * replaced under the same UUID. _pool_UUId, guarded by _lock, is what the server looks records up
 * in. At most once per calendar day, the first add or remove deletes zip files older than three
 * days and keeps only records created today in the lookup map. The save root comes from the
 * "agent/upload" path setting, or else an "upload" folder under the JEX home, and is created on
 * first use.
 */
package jex.agent.util.trans.file.server;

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

public class JexAgentFileTransManager {

	private static final      ReentrantLock _lock				= new ReentrantLock();

	/**
	 * 1000*60*60*24*3 = 259,200,000 ms, which still fits in an int before it is widened to long.
	 */
	private static final long		TIME_DELETE_FILE	= 1000 * 60 * 60 * 24 * 3;			// 3일
	private static Hashtable<String, JexAgentFileTransInfo>	_pool				= new Hashtable<String, JexAgentFileTransInfo>();
	private static Hashtable<String, JexAgentFileTransInfo>	_pool_UUId			= new Hashtable<String, JexAgentFileTransInfo>();

	private static JexMemorySeq _seq = new JexMemorySeq("uuid", "", 6, 0, 0,null); 
	
	private static File				_fileSavePath		= null;

	private static String	_strCheckDay		= "";
	
	public static JexAgentFileTransInfo createInfo() {
		JexAgentFileTransInfo result = new JexAgentFileTransInfo();
		// Gives "FILE", a 14-digit timestamp, "_" and a six-position sequence value, so two
		// records made in the same second still differ.
		result._strUUId = "FILE"+DateTime.getInstance().getDate("YYYYMMDDHHMISS")+"_"+_seq.getSeqFormat();
		setFileUploadInfo(result);
		return result;
	}

	/**
	 * Synchronized so that concurrent first calls resolve and create the directory only once; the
	 * result is then cached for the process lifetime.
	 */
	public synchronized static File getSaveRootPath() {
		if (_fileSavePath == null) {
			if(StringUtil.isBlank(JexSystemConfig.get("agent/upload","path"))){
				_fileSavePath = new File(JexSystem.getJexHome(), "upload");
			}else{
				_fileSavePath = new File(JexSystemConfig.get("agent/upload","path"));
			}
			
			if (!_fileSavePath.exists()) {
				_fileSavePath.mkdirs();
			}
		}
		return _fileSavePath;
	}
	public static File getSavePath() {
		return getSaveRootPath();
	}

	public static boolean hasFileUpload(String uuid){
		try {
			_lock.lock();
			JexAgentFileTransInfo info = _pool_UUId.get(uuid);
			return (info != null);
		}finally{
			_lock.unlock();
		}
	}
	
	public static File[] getUploadFiles() {
		File path = getSavePath();
		if (path == null) return null;

		return path.listFiles();
	}

	public static JexAgentFileTransInfo getFileUploadInfo(String uuid) {
		try {
			_lock.lock();
			return _pool_UUId.get(uuid);
		}finally {
			_lock.unlock();
		}
		
	}

	/**
	 * Removes the record from _pool only. It stays findable through getFileUploadInfo until the
	 * daily cleanup drops it.
	 */
	public static void removeFileUploadInfo(JexAgentFileTransInfo info) {
		_pool.remove(info.getUUId());
		
		checkEndList();
		
	}

	private synchronized static void checkEndList() {
		String strToday = DateTime.getInstance().getDate("YYYYMMDD");

		// The date string makes the cleanup run at most once per day, on the first call that sees
		// a new date.
		if (strToday.equals(_strCheckDay)) return;

		_strCheckDay = strToday;

		try {
			deleteOldFile();
			// 오늘 생성된 정보만 남긴다.
			_lock.lock();
			Enumeration<String> enu = _pool_UUId.keys();
			Hashtable<String, JexAgentFileTransInfo> hashTmp = new Hashtable<String, JexAgentFileTransInfo>();
			JexAgentFileTransInfo info = null;
			String strTmp = null;

			while (enu != null && enu.hasMoreElements()) {
				strTmp = enu.nextElement();
				info = _pool_UUId.get(strTmp);
				// Records whose creation date is not today are dropped. An upload begun just
				// before midnight therefore becomes unknown to the server after the next cleanup.
				if (strToday.equals(DateTime.getInstance().getDate(info.getCreateDate(), "YYYYMMDD"))) hashTmp.put(strTmp, info);
			}
			// Builds a new map and swaps it in under the lock, so lookups never see a
			// half-filtered map.
			Hashtable<String, JexAgentFileTransInfo> oldPool = _pool_UUId;
			_pool_UUId = hashTmp;
			oldPool.clear();
		}finally {
			_lock.unlock();
		}
	}

	private static void deleteOldFile() {
		if (getSaveRootPath() == null) return;
		File[] files = FileUtil.getFiles(getSaveRootPath(), true, ".zip");
		if (files == null) return;

		long lTime = System.currentTimeMillis();

		for (File file : files) {
			if (file.isFile()) {
				// Age is judged by last-modified time, so a file touched within three days is
				// kept.
				if (lTime - file.lastModified() > TIME_DELETE_FILE) file.delete();
			}
		}
	}

	private static void setFileUploadInfo(JexAgentFileTransInfo info) {
		checkEndList();

		// Replacing a record that has the same UUID cancels the old one, which stops any transfer
		// still writing for it.
		JexAgentFileTransInfo oldInfo = _pool.put(info.getUUId(), info);
		if (oldInfo != null) {
			oldInfo.cancle();
		}
		try {
			_lock.lock();
			_pool_UUId.put(info.getUUId(), info);
		}finally {
			_lock.unlock();
		}
		
	}
}
