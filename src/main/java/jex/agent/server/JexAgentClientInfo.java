/*
 * Holds the project, box and agent ids that identify one connected agent, plus a flag marking that
 * the server has stored its channel. Service checks look up the id triple in the shared service
 * list on every call instead of caching it.
 */
package jex.agent.server;

import java.io.Closeable;
import java.util.List;

import jex.agent.server.data.JexAgentServerServiceList;

public class JexAgentClientInfo implements Closeable {
	private String _strProjectId = null;
	private String _strBoxId = null;
	private String _strAgentId = null;
	
	private boolean _bRegister = false;
	
	public JexAgentClientInfo(String projectId,String boxId,String agentId){
		_strProjectId = projectId;
		_strBoxId = boxId;
		_strAgentId = agentId;	
	}
	
	public String getProjectId(){
		return _strProjectId;
	}
	
	public String getBoxId() {
		return _strBoxId;
	}

	public String getAgentId() {
		return _strAgentId;
	}

	public void setRegister(boolean b){
		_bRegister = b;
	}
	
	public boolean isRegister(){
		return _bRegister;
	}
	
	/**
	 * Returns false when the lookup gives a null list; otherwise it matches the name by equals
	 * against the listed entries.
	 */
	public boolean hasService(String svc){
		List<String> listSVC = getServiceList();
		return listSVC!=null? listSVC.indexOf(svc)!=-1:false;
	}
	
	public List<String> getServiceList(){
		return JexAgentServerServiceList.getServiceList(getProjectId(), getBoxId(), getAgentId());
	}
	@Override
	public void close() {
		
	}
}
