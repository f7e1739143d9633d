/*
 * Runs one process-wide agent server. A static instance reads the agent-info directory and the
 * listen host from properties, builds the service manager, binds a plain NIO server socket with
 * the socket adapter as its event handler, and registers a context listener so that context
 * shutdown calls destroy. Connected agents are kept in a three-level map keyed by project id, then
 * box id, then agent id, holding each agent's channel. addClientChannel and removeClientChannel
 * maintain this map, the lookup methods read it, and getAgentChannel throws when no channel is
 * stored for the requested ids.
 */
package jex.agent.server;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jex.IJexContextListener;
import jex.JexContextManager;
import jex.agent.JexAgentUtil;
import jex.agent.annotation.JexAgentService;
import jex.agent.server.data.JexAgentServerServiceList;
import jex.agent.service.JexAgentServiceManager;
import jex.agent.service.JexAgentServicePool;
import jex.exception.JexException;
import jex.json.JSONObject;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.resource.net.socket.JexHostInfo;
import jex.resource.net.socket.nio.server.JexServerSocket;
import jex.resource.net.socket.nio.server.ext.JexNIOChannel;
import jex.sys.JexSystem;

public class JexAgentServer {
	
	private static final JexLogger LOG = JexLogFactory.getLogger(JexAgentServer.class);
	
	/**
	 * 기본 JexAgentServer
	 */
	private static JexAgentServer _instance = new JexAgentServer();
	static { _instance.initiation();}
	/**
	 * The instance is built and initiated when the class loads. Because initiation catches every
	 * Throwable and only logs it, a failed bind still leaves a usable instance whose socket and
	 * service manager may be null.
	 */
	public static JexAgentServer getInstance(){return _instance;}
	
	private File _fileAgentInfoRoot = null;
	
	private JexServerSocket _ssocket = null;
	
	private JexAgentServiceManager _serviceManager = null;
	
	private JexAgentServerSocketAdapter _socketAdapter = null;
	
	/**
	 * Maps project id to box id to agent id to channel, with a Hashtable at every level. Single
	 * get and put calls are synchronized, and addClientChannel adds a method-level lock around its
	 * check-then-create steps.
	 */
	private Map<String,Map<String,Map<String,JexNIOChannel>>> _pool =new Hashtable<String,Map<String,Map<String,JexNIOChannel>>>(); 
	
	private JexAgentServer(){
		// The adapter is created here, before initiation runs, so listener registration works even
		// if initiation fails.
		_socketAdapter = new JexAgentServerSocketAdapter(this);
	}
	
	private void initiation(){
		try{
			
			// The default directory is agent_info under the Jex home. mkdirs creates any missing
			// parents and does nothing when the directory already exists.
			String strTmp = JexAgentUtil.getProperty("agent_info","agent.info.path", JexSystem.getJexHome()+File.separator+"agent_info");
			_fileAgentInfoRoot = new File(strTmp);
			
			_fileAgentInfoRoot.mkdirs();
			
			_serviceManager = new JexAgentServiceManager(JexAgentServiceManager.ALL_SERVICE,getAgentPaths());
			
			// The default is "localhost:9100". Only the first entry returned by toJexHostInfo is
			// used.
			strTmp = JexAgentUtil.getProperty("host","agent.host", "localhost:9100");

            JexHostInfo hostInfo = JexHostInfo.toJexHostInfo(strTmp)[0];    
            
            _ssocket = JexServerSocket.createPlainServerSocket(hostInfo.getHostIP(), hostInfo.getHostPort(), Integer.MAX_VALUE);       
            // The adapter is attached before bind, so events from the first accepted connection
            // already reach it.
            _ssocket.setEventAdapter(_socketAdapter); 
            
            _ssocket.bind();
            if(LOG.isInfo()){
            	LOG.info(new StringBuilder("JexAgent ServerSocket :: ").append(_ssocket).toString());
            }
            
            // Ties server shutdown to the Jex context: contextDestroyed calls destroy, and
            // contextInitialized does nothing.
            JexContextManager.addJexContextListener(new IJexContextListener(){
				@Override
				public void contextInitialized() {					
				}

				@Override
				public void contextDestroyed() {
					destroy();
				}
            });
		}catch(Throwable t){
			// Any failure during setup is only logged and is not rethrown.
			if(LOG.isError()){
				LOG.error(t);
			}
		}
	}
	
	public void addAgentStateListener(IJexAgentStateListener listener){
		// Null listeners are ignored. The others are kept by the socket adapter.
		if(listener ==null) return;
		getJexAgentServerSocketAdapter().addStateListener(listener);
	}
	
	public void removeAgentStateListener(IJexAgentStateListener listener){
		if(listener == null) return;
		getJexAgentServerSocketAdapter().removeStateListener(listener);
	}
	
	protected JexAgentServerSocketAdapter getJexAgentServerSocketAdapter() {
		return _socketAdapter;
	}

	protected String getAgentPaths(){
		// Builds a semicolon-joined path that always contains the home lib directory followed by
		// ";". If home/../lib exists, another ";" and that path are appended, e.g.
		// "/opt/jex/lib;;/opt/jex/../lib".
		StringBuffer sbPath = new StringBuffer();
		
		sbPath.append(new File(JexSystem.getJexHome(),"lib").getAbsolutePath()).append(";");
		
		File fileLib = new File(JexSystem.getJexHome(),"../lib");
		if(fileLib.exists()){
			sbPath.append(";").append(fileLib.getAbsolutePath());
		}
		return sbPath.toString();
	}
	
	JexAgentServiceManager getJexAgentServiceManager(){
		return _serviceManager;
	}
	
	public JexAgentService[] getJexAgentService(){
		// Takes the first key of each service pool, reads the JexAgentService annotation on that
		// entry's service class, and leaves out classes that have no annotation.
		List<JexAgentService> result = new ArrayList<JexAgentService>();
		for(JexAgentServicePool pool : getJexAgentServiceManager().getPool().values()){
			JexAgentService service = pool.get(pool.keySet().iterator().next()).getAgentService().getClass().getAnnotation(JexAgentService.class);
			if(service != null) result.add(service);
		}
		return result.toArray(new JexAgentService[result.size()]);
	}
	
	public boolean hasService(String prjId,String boxId,String agentId,String serviceId){
		// Any Throwable, a null list included, yields false. Callers cannot tell a missing service
		// from a failed lookup.
		try{
			List<String> list = JexAgentServerServiceList.getServiceList(prjId, boxId, agentId);
			
			if(list.indexOf(serviceId)!=-1) return true;
			return false;	
		}catch(Throwable e){
			return false;
		}
	}

	protected synchronized void addClientChannel(JexNIOChannel channel){
		// Channels with no JexAgentClientInfo attached are ignored. Project and box maps are
		// created when missing, and synchronized stops two concurrent registrations from each
		// creating its own map for a new project.
		JexAgentClientInfo info = (JexAgentClientInfo)channel.getObject();
		
		if(info==null) return ;
		Map<String,Map<String,JexNIOChannel>> mapPrj = getPool().get(info.getProjectId());
		
		if(mapPrj == null) {
			mapPrj = new Hashtable<String,Map<String,JexNIOChannel>>();
			getPool().put(info.getProjectId(), mapPrj);
		}
		
		Map<String,JexNIOChannel> mapBox = mapPrj.get(info.getBoxId());
		
		if(mapBox == null ) {
			mapBox = new Hashtable<String,JexNIOChannel>();
			mapPrj.put(info.getBoxId(), mapBox);
		}
		
		// An existing channel for the same agent id is replaced. It is logged, then closed with
		// its errors swallowed, and only after that is the new channel stored.
		JexNIOChannel oldChannel = mapBox.remove(info.getAgentId());
		
		if(oldChannel != null) {
			if(LOG.isError()){
				LOG.error(new StringBuilder("중복된 Agent 접속 입니다. :: ").append(info.getAgentId())
																	   .append(":: old [")
																	   .append(oldChannel.getSocketChannel())
																	   .append("]:: new ["+channel.getSocketChannel())
																	   .append("]").toString());
			}
			try{oldChannel.close();}catch(Throwable e){}
		}
		
		// Marks the info as registered, so removeClientChannel will act on this channel later.
		info.setRegister(true);
	
		mapBox.put(info.getAgentId(), channel);
	}
	
	protected void removeClientChannel(JexNIOChannel channel){
		JexAgentClientInfo info = (JexAgentClientInfo)channel.getObject();
		// Only registered channels are removed, and a missing project or box level ends quietly.
		// Removal is keyed by agent id alone, and emptied box and project maps stay in place.
		if(info==null || !info.isRegister()) return ;
		
		Map<String,Map<String,JexNIOChannel>> mapPrj = getPool().get(info.getProjectId());
		
		if(mapPrj == null) return ;
		Map<String,JexNIOChannel> mapBox = mapPrj.get(info.getBoxId());
		
		if(mapBox == null ) return ;			
		
		mapBox.remove(info.getAgentId());	
	}
	
	private Map<String,Map<String,Map<String,JexNIOChannel>>> getPool(){
		return _pool;
	}
	
	public File getAgentInfoFileRoot(){
		return _fileAgentInfoRoot;
	}
	

	public List<String> getProjectIds(){
		// Copies the project keys into a new list, which is empty when no agent is connected.
		List<String> result = new ArrayList<String>(_pool.size());
		
		if(_pool.size()>0){
			Iterator<String> ite = _pool.keySet().iterator();			
			
			while(ite.hasNext()){
				result.add(ite.next());	
			}				
			return result;
		}
		return result;
	}
	
	public List<String> getBoxIds(String projectId){
		
		Map<String,Map<String,JexNIOChannel>> boxMap = _pool.get(projectId);
		// Returns null for an unknown project but an empty list for a known project that has no
		// boxes.
		if(boxMap ==null) return null;
		
		List<String> result = new ArrayList<String>(boxMap.size());
		
		if(boxMap.size()>0){
			Iterator<String> ite = boxMap.keySet().iterator();			
			
			while(ite.hasNext()){
				result.add(ite.next());	
			}				
			return result;
		}
		return result;
	}
	
	public List<String> getAgentIds(String projectId,String boxId){
		
		Map<String,Map<String,JexNIOChannel>> boxMap = _pool.get(projectId);
		// Returns null when either the project or the box is unknown.
		if(boxMap ==null) return null;
		
		Map<String,JexNIOChannel> agentMap = boxMap.get(boxId);
		if(agentMap ==null) return null;
		
		List<String> result = new ArrayList<String>(agentMap.size());
		
		if(agentMap.size()>0){
			Iterator<String> ite = agentMap.keySet().iterator();			
			
			while(ite.hasNext()){
				result.add(ite.next());	
			}				
			return result;
		}
		return result;
	}
	
	public boolean isConnected(String projectId,String boxId,String agentId){
		
		// The debug line prints the whole pool.
		if(LOG.isDebug()){
			LOG.debug(new StringBuilder("isConnected:: ").append(projectId).append("::").append(boxId)
														.append("::").append(agentId)
														.append("::").append(_pool).toString());
		}
		
		Map<String,JexNIOChannel> mapBox = getAgentPool(projectId,boxId);
		
		if(mapBox == null) return false;
		
        // True only when a channel is stored under all three ids.
        if(mapBox.get(agentId)!=null) return true;
        
		return false;
	}
	
	public Map<String,List<String>> getAllAgentInfo(String prjId){
		// Delegates to the socket adapter and returns null when no adapter is present.
		if(this.getJexAgentServerSocketAdapter()==null) return null;
		
		return this.getJexAgentServerSocketAdapter().getAllAgentInfo(prjId);
	}
	
	public boolean checkPolling(String prjId,String boxId,String agentId){
		try{
			// createConnection throws when the agent is not connected, which the catch turns into
			// false. A POLLING request then waits at most 10000 ms, and a reply that
			// JexAgentUtil.isError flags also gives false.
			JexAgentServerConnection con = JexAgentServerConnection.createConnection(prjId, boxId, agentId);
			if(con==null) return false;
			
			JSONObject json = JexAgentUtil.createJSON("POLLING", "");
			
			con.setSoTimeout(10000);
			JSONObject result = con.execute(json);
	
			return !JexAgentUtil.isError(result);
		}catch(Throwable t){	
			return false;
		}
	}
	
	public void destroy(){
		// Closes the server socket with its errors ignored and nulls it, so a repeated call skips
		// that step. It then clears the pool maps.
		if(_ssocket!=null){
			try{
				_ssocket.close();
			}catch(Throwable e){}
			_ssocket = null;
		}
		if(_pool !=null){
			_pool.clear();
		}
	}
	
	public void closeAgentChannel(String projectId,String boxId,String agentId){
		// Closes the agent's channel with every error swallowed, including the not-connected
		// exception from getAgentChannel.
		try{
			JexNIOChannel channel = getAgentChannel(projectId,boxId,agentId);
			if(channel!=null){
				channel.close();
			}
		}catch(Throwable e){}
	}
	
	protected JexNIOChannel getAgentChannel(String projectId,String boxId,String agentId) throws JexException{
			// Throws the same AGNT001 code for an unknown project or box and for an unknown agent
			// id, so it never returns null.
			Map<String,JexNIOChannel> map = getAgentPool(projectId,boxId);
			if(map==null){
				throw new JexException("AGNT001",new String[]{
						new StringBuilder("해당 Agent가접속되지 않았습니다.[").append(projectId)
																 .append("][").append(boxId)
																 .append("][").append(agentId)
																 .append("]").toString()
				});	
			}
			
			JexNIOChannel channel = map.get(agentId);
			if(channel == null){
				throw new JexException("AGNT001",new String[]{
						new StringBuilder("해당 Agent가접속되지 않았습니다.[").append(projectId)
																 .append("][").append(boxId)
																 .append("][").append(agentId)
																 .append("]").toString()
				});	
			}
			return channel;	
	}
	
	protected Map<String,JexNIOChannel> getAgentPool(String projectId,String boxId){
		// Returns null when either the project or the box is unknown.
		Map<String,Map<String,JexNIOChannel>> pool = _pool.get(projectId);
		
		if(pool == null) return null;
		
		return pool.get(boxId);
	}
}
