/*
 * Loads agent service plugins from one or more root directories and dispatches JSON requests to
 * them. Setting the roots scans each root for .zip and .jar files right away. Each service info
 * read by a JexAgentServiceLoader is filed into a JexAgentServicePool keyed by service id, inside
 * the lazily created _pool map. A request is routed by its service id and work id to a
 * JexAgentServiceWorkInfo, invoked, and the reply is written back through a JexSocketReader.
 */
package jex.agent.service;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.ByteChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jex.agent.JexAgentUtil;
import jex.exception.IJexExceptionInfo;
import jex.exception.JexRuntimeException;
import jex.json.JSONObject;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.resource.net.socket.JexSocketReader;
import jex.sys.excepiton.JexExceptionManager;
import jex.util.FileUtil;
import jex.util.StringUtil;

public class JexAgentServiceManager {
	final private static JexLogger LOG = JexLogFactory.getLogger("plugins", JexAgentServiceManager.class);
	
	/**
	 * Marker list: passing this exact object as the user service list makes hasService accept
	 * every id, because the check compares references, not contents.
	 */
	final public static List<String>	ALL_SERVICE	= new ArrayList<String>(1);
	
	/**
	 * Maps service id to pool; created on the first getPool call and set back to null by destroy,
	 * after which lookups return null.
	 */
	private Map<String, JexAgentServicePool> _pool = null;

	private List<String> _listUsrSvcList = null;
	
	/**
	 * 서비스가 저장된 실제 root디렉토리 이다.
	 */
	private File[] _fileRootPaths = null;
	
	
	/**
	 * Roots come as one string separated by ';', so "a;b" yields the two roots a and b. A blank
	 * string returns before setRootPath, so no roots are set and nothing is loaded.
	 */
	public JexAgentServiceManager(List<String> userServiceList, String rootPath){
		_listUsrSvcList = userServiceList;
		if (StringUtil.isBlank(rootPath)) {
			return;
		}
		
		String[] roots = rootPath.split(";");
		File[] files = new File[roots.length];
		for(int i=0; i < files.length; i++){
			files[i] = new File(roots[i]);
		}
		
		setRootPath(files);
	}
	
	/**
	 * A single File argument resolves to this overload rather than the varargs one; both load
	 * plugins at once.
	 */
	public JexAgentServiceManager(List<String> userServiceList, File rootPath){
		_listUsrSvcList = userServiceList;
		setRootPath(rootPath);
	}
	
	public JexAgentServiceManager(List<String> userServiceList, File... rootPath){
		_listUsrSvcList = userServiceList;
		setRootPath(rootPath);
	}

	/**
	 * A null list or null id gives false; otherwise this is a plain membership test, e.g. list [A,
	 * B] accepts B and rejects C.
	 */
	public boolean hasService(String id){
		if(_listUsrSvcList == null){
			return false;
		}else if(id == null){
			return false;
		}else if(_listUsrSvcList == ALL_SERVICE){
			return true;
		}else{
			return _listUsrSvcList.indexOf(id) != -1;
		}
	}

	/**
	 * Stores the roots and then loads plugins from them immediately; the debug block only logs.
	 */
	protected void setRootPath(File... file) {
		_fileRootPaths = file;

		if (LOG.isDebug()) {
			if (_fileRootPaths == null) {
				if(LOG.isDebug()){
				    LOG.debug("================================================================================");
				    LOG.debug(" JexAgentService root path null");
				    LOG.debug("================================================================================");
				}
			} else {
				if(LOG.isDebug()){
				    LOG.debug("================================================================================");
					for(File rootFile:file){
						if(rootFile != null){
							LOG.debug(new StringBuilder(" JexAgentService root path ::").append(rootFile.getAbsolutePath()).toString());
						}
					}
					LOG.debug("================================================================================");
				}
			}
		}
		
		loadPlugin(getRootPath());
	}

	public File[] getRootPath() {
		return _fileRootPaths;
	}

	/**
	 * Adds to the existing pools without clearing them. Each plugin file is handled inside its own
	 * try, so a failing or throwing file is logged and the remaining files still load.
	 */
	protected void loadPlugin(File... paths) {
		if (paths == null) {
			return;
		}
		if(LOG.isInfo()){
			LOG.info("================================================================================");
			LOG.info(" JexAgentService loading... start");
		}
		
		File[] files = null;
		JexAgentServicePool servicePool = null;
		List<JexAgentServiceInfo> listClassInfos = null;
		for(File path:paths){
			if (LOG.isInfo()) {
				LOG.info("================================================================================");
				LOG.info(new StringBuilder(" load path : ").append(path.getAbsolutePath()).toString());
				LOG.info("================================================================================");
			}
			files = FileUtil.getFiles(path, false, new String[]{".zip", ".jar"});
			if(files == null || files.length < 1){
				if(LOG.isInfo()){
					LOG.info(" 설치된 JexAgentService 가  없습니다.");
				}
				continue;
			}

			JexAgentServiceLoader loader = null;
			
			for(File pluginFile : files){
				try{
					loader = new JexAgentServiceLoader(pluginFile);
		    		// False means the file could not be read as a plugin; true with zero infos is
		    		// skipped silently.
		    		if(!loader.loadPluginServiceInfo()){
		    			if (LOG.isError()) {
		    				LOG.error(new StringBuilder("JexAgentService File [")
				    			.append(pluginFile.getAbsolutePath())
				    			.append("] 을 로드 하던중 아래와 같은 오류가 발생 하였습니다. \n")
		    				    .append(loader.getErrorMessage())
		    				    .append("\n해당 JexAgentService 은 로드 되지 않았습니다.")
		    				    .toString()
		    				);
		    			}
		    		}else if(loader.getJexAgentServiceInfoSize() >= 1){
		    			listClassInfos = loader.getJexAgentServiceInfos();
		    			for(JexAgentServiceInfo classInfo : listClassInfos){
		    				servicePool = getPool().get(classInfo.getId());
					    	if(servicePool == null){
					    		servicePool = new JexAgentServicePool(classInfo.getId());
					    		getPool().put(classInfo.getId(), servicePool);
					    	}
	
							// Only listed services are initiated; the others are still pooled, and
							// their enable flag is logged as false.
							if (hasService(classInfo.getId())) {
								classInfo.initiation();
							}
							
					    	servicePool.addJexAgentServiceInfo(classInfo);
		    			}
		    		}

				}catch(Throwable t){
					if(LOG.isError()){
						LOG.error((pluginFile != null ? pluginFile.getAbsolutePath() : ""), t);
					}
				}
			}
		}
	}

	public boolean hasJexAgentService(String serviceId, String workId){
		JexAgentServiceWorkInfo info = getJexAgentService(serviceId, workId);
		if(info != null){
			return true;
		}else{
			return false;
		}
	}
	
    /**
     * Two-step lookup: the service id selects the pool and the work id selects the entry; a
     * missing map, pool or entry yields null.
     */
    public JexAgentServiceWorkInfo getJexAgentService(String serviceId, String workId){
    	if(_pool == null){
            return null;
    	}
    	JexAgentServicePool loader = _pool.get(serviceId);
    	if(loader == null){
    		return null;
    	}else{
    		return loader.get(workId);
    	}
    }

	public void perfromJexAgentService(JSONObject json, ByteChannel channel) {
		perfromJexAgentService(json, new JexSocketReader(channel));
	}
	
	public void perfromJexAgentService(JSONObject json, InputStream in, OutputStream out) {
		perfromJexAgentService(json, new JexSocketReader(in, out));
	}

	/**
	 * The reader is registered with JexAgentUtil for this call and removed in finally, even when
	 * processing throws. A null result sends nothing, and throwables are only logged, so the
	 * caller sees no failure.
	 */
	public void perfromJexAgentService(JSONObject json, JexSocketReader reader) {
		try {
			JexAgentUtil.setJexSocketReader(reader);
			JSONObject result = performAgent(json);

			if (result != null) {
				JexAgentUtil.sendData(reader, result, true);
			}
			
		}catch(Throwable t){
			if (LOG.isError()) {
				LOG.error(t);
			}
		} finally {
			JexAgentUtil.removeJexSocketReader();
		}
	}
	
	/**
	 * Returns an error reply instead of throwing, including for the AGNT0000 errors raised on an
	 * unknown service or work id. It returns null only when the invoked method does.
	 */
	private JSONObject performAgent(JSONObject json) {
		JSONObject result = null;
		String strThreadName = null;
		Thread thread = null;
		try {
			String strServiceId = JexAgentUtil.getServiceId(json);
			String strWorkId = JexAgentUtil.getWorkId(json);

			JexAgentServicePool svcPool = _pool.get(strServiceId);
			if (svcPool == null) {
				throw new JexRuntimeException("AGNT0000", new String[]{new StringBuilder("등록되지 않은서비스 [").append(strServiceId).append("]").toString()});
			}
			
			JexAgentServiceWorkInfo info = svcPool.get(strWorkId);
			if (info == null) {
				throw new JexRuntimeException("AGNT0000", new String[]{new StringBuilder("등록되지 않은서비스 [").append(strServiceId).append("][").append(strWorkId).append("]").toString()});
			}

			// The thread is captured only after both lookups succeed, so on an unknown id it stays
			// null and finally leaves the name alone.
			thread = Thread.currentThread();
			strThreadName = thread.getName();
			
			// While the method runs, the thread is named service::work, e.g. ACCT::LIST; finally
			// restores the saved name, including after the return in the catch.
			thread.setName(new StringBuilder().append(strServiceId).append("::").append(strWorkId).toString());
			
			result = info.invoke(json);

			if (result == null) {
				return null;
			}
			
			// The request header is reused on the reply with its IO type switched to "O"; a
			// request without a header gets a reply without one.
			JSONObject header = JexAgentUtil.getHeader(json);
			if (header != null) {
				JexAgentUtil.setIOType(header, "O");
	
				JexAgentUtil.setHeader(result, header);
			}
		} catch (Throwable t) {
			if (LOG.isError()) {
				LOG.error(t);
			}

			// Uses the code and message of the unwrapped exception when it carries them; otherwise
			// it uses a generic code with the text of the caught throwable.
			Throwable orgT = JexExceptionManager.getOriginalException(t);
			result = new JSONObject();
			JSONObject header = JexAgentUtil.getHeader(json);
			if (header != null) {
				JexAgentUtil.setIOType(header, "O");
				if (orgT instanceof IJexExceptionInfo) {
					IJexExceptionInfo je = (IJexExceptionInfo) orgT;
					JexAgentUtil.setErrorCode(header, je.getCode(), je.getMessage());
				} else {
					JexAgentUtil.setErrorCode(header, "JEXS0000000",
							StringUtil.toString(t));
				}
				JexAgentUtil.setHeader(result, header);
			}
			
			return result;
		} finally {
			if (thread != null && strThreadName != null) {
				thread.setName(strThreadName);
			}
		}

		return result;
	}

    /**
     * Rescans the current roots without removing anything first, so entries from plugin files that
     * were deleted remain.
     */
    public void reload(){
		loadPlugin(getRootPath());
    }
    
	public Map<String, JexAgentServicePool> getPool(){
		if(_pool == null){
			_pool = new HashMap<String, JexAgentServicePool>();
		}
		return _pool;
	}
    
    /**
     * Detaches _pool before destroying the pools so that later lookups see null at once.
     * Exceptions from one pool's destroy are swallowed, so the remaining pools are still
     * destroyed.
     */
    public void destroy(){
		if(_pool != null){
			Map<String, JexAgentServicePool> tempPool = _pool;
			_pool = null;
			Iterator<String> ite = tempPool.keySet().iterator();
			JexAgentServicePool loader = null;
			while(ite != null && ite.hasNext()){
				String strName = ite.next();
				try{
					loader = tempPool.get(strName);
					loader.destroy();
				}catch(Exception e){
				}
			}
			tempPool.clear();
			tempPool = null;
		}
    }
	
}
