/*
 * Records one loaded agent service: its id, instance and source file, plus its work methods keyed
 * by work id. initiation and destroy call the service hooks only on a change of the init flag, so
 * repeated calls are no-ops.
 */
package jex.agent.service;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class JexAgentServiceInfo {

	private File _file = null;
	private String _strId = null;
	private IJexAgentService _service = null;
	private boolean _bServiceClassInit = false;
	private Map<String, JexAgentServiceWorkInfo> _pool = new HashMap<String, JexAgentServiceWorkInfo>();
	
	JexAgentServiceInfo(String id, IJexAgentService service, File file) {
		_strId = id;
		_service = service;
		_file = file;
	}
	
	public String getId() {
		return _strId;
	}
	
	File getFile() {
		return _file;
	}
	
	IJexAgentService getJexAgentService() {
		return _service;
	}
	
	boolean isInitiation() {
		return _bServiceClassInit;
	}
	void initiation() {
		
		if (!isInitiation()) {
			// The flag is set before the hook runs, so if initiation throws it is not retried, and
			// destroy will still call the service's destroy.
			_bServiceClassInit = true;
			_service.initiation();
		}
	}
	
	void addAgentWerviceWorkInfo(JexAgentServiceWorkInfo work) {
		if (work != null) {
			// A second work with the same id replaces the first.
			_pool.put(work.getWorkId(), work);
		}
	}
	
	public JexAgentServiceWorkInfo getAgentWerviceWorkInfo(String workId) {
		return _pool.get(workId);
	}
	
	public Set<String> getWorkIds(){
		// This is the map's live key view, not a copy.
		return _pool.keySet();
	}
	
	public int getWorkSize() {
		return _pool.size();
	}

	void destroy() {
		if (isInitiation()) {
			_bServiceClassInit = false;
			_service.destroy();
		}
	}
}
