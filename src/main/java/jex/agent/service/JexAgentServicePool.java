/*
 * Collects the service infos that share one service id and indexes their work ids for lookup. Each
 * added info adds its work ids to _poolWork and is itself kept in _listServiceInfos so that
 * destroy can reach it.
 */
package jex.agent.service;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jex.log.JexLogFactory;
import jex.log.JexLogger;

public class JexAgentServicePool {
	final private static JexLogger LOG = JexLogFactory.getLogger(JexAgentServicePool.class);
	
	private String															_strId				= null;
	private List<JexAgentServiceInfo>										_listServiceInfos	= new LinkedList<JexAgentServiceInfo>();
	private Map<String, JexAgentServiceWorkInfo>							_poolWork			= new HashMap<String, JexAgentServiceWorkInfo>();

	public JexAgentServicePool(String id){
		_strId = id;
	}
	
	public String getId(){
		return _strId;
	}
	
	/**
	 * A work id already present is replaced by the new info's entry, so the last added wins. The
	 * older info stays in the list and is still destroyed.
	 */
	protected void addJexAgentServiceInfo(JexAgentServiceInfo info){
		JexAgentServiceWorkInfo oldInfo = null;
		Iterator<String> ite = info.getWorkIds().iterator();
		String strWorkId = null;
		while(ite != null && ite.hasNext()){
			strWorkId = ite.next();
			oldInfo = _poolWork.get(strWorkId);
			if(oldInfo != null && LOG.isWarn()){
				LOG.info(new StringBuilder().append("JexAgentService 가 중복 선언되었습니다.")
				.append("\nOLD [").append(getId()).append("]:").append(oldInfo.toString()).append("\nNEW[").append(oldInfo.getWorkId()).append("]:").append(info.toString()).toString());
			}
			
			if (LOG.isInfo()) {
				if (info.isInitiation()) {
					LOG.info(new StringBuilder(" load JexAgentService. ")
							.append(" SVC[").append(getId())
							.append("]WRK[").append(strWorkId)
							.append("]ENABLE[true]File[")
							.append(info.getFile())
							.append("]")
							.toString());
				} else {
					LOG.info(new StringBuilder(" load JexAgentService. ")
							.append(" SVC[").append(getId())
							.append("]WRK[").append(strWorkId)
							.append("]ENABLE[false]File[")
							.append(info.getFile())
							.append("]")
							.toString());
				}
			}

			_poolWork.put(strWorkId, info.getAgentWerviceWorkInfo(strWorkId));
		}
		_listServiceInfos.add(info);
	}
	
	public JexAgentServiceWorkInfo get(String id){
		if(_poolWork == null){
			return null;
		}else{
			return _poolWork.get(id);
		}
	}
	
	public Set<String> keySet(){
		if(_poolWork == null){
			return null;
		}else{
			return _poolWork.keySet();
		}
	}
	
	/**
	 * Counts infos, not work ids: two infos with three work ids each give 2.
	 */
	public int size(){
		return _listServiceInfos.size();
	}
	
	/**
	 * Each info is destroyed inside its own try so that one failure does not stop the rest; the
	 * work map is left untouched.
	 */
	final public void destroy() {
		if(_listServiceInfos.size() > 0){
			for(JexAgentServiceInfo infos : _listServiceInfos){
				try{
					infos.destroy();
				}catch(Throwable e){
				}
			}
			_listServiceInfos.clear();
		}
		
	}
}
