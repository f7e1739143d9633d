/*
 * Sends one JSON request over an agent's NIO channel and blocks until a reply is set or the wait
 * times out. execute reads the message UUID, registers this connection under it in
 * JexAgentSocketDataPool, sends the data and then waits on a JexLock. setReceiveData stores the
 * reply and destroys that lock. The registration is removed in finally whatever the outcome.
 */
package jex.agent.server;

import java.io.IOException;

import jex.agent.JexAgentUtil;
import jex.exception.JexException;
import jex.json.JSONObject;
import jex.resource.net.socket.nio.server.ext.JexNIOChannel;
import jex.util.JexLock;

public class JexAgentServerConnection {

	public static JexAgentServerConnection createConnection(String prjId,String boxId,String agentId) throws JexException{
		// getAgentChannel throws AGNT001 for an unknown agent before the null check here can run.
		JexNIOChannel channel = JexAgentServer.getInstance().getAgentChannel(prjId,boxId,agentId);
		if(channel ==null){
			throw new JexException("JEXR0000002",new String[]{prjId,boxId,agentId});
		}		
		return new JexAgentServerConnection(channel);
	}
	
	public static JexAgentServerConnection createConnection(JexNIOChannel channel) throws JexException{
		return new JexAgentServerConnection(channel);
	}

	private JexNIOChannel _channel = null;
	
	private JexLock _lock = new JexLock();
	private JSONObject _result;
	
	
	/**
	 * -1 means no timeout was set, and getReceiveData then uses its 120000 ms default.
	 */
	private int _nTimeOut = -1;
	
	private JexAgentServerConnection(JexNIOChannel channel){
		_channel = channel;
	}

	public JSONObject execute(JSONObject json) throws IOException,JexException{
		String strId = null;
		try{
		
			strId = JexAgentUtil.getUUId(json);	
			// Clears any earlier reply, so a timed-out wait returns null instead of a previous
			// result.
			_result = null;
			
			// The lock is initialised and the connection registered before sending, so even a very
			// fast reply can be matched to this object.
			_lock.initLock();				
			JexAgentSocketDataPool.getInstance().register(strId,this);
				
			JexAgentUtil.sendData(_channel,json);				
			

			return getReceiveData();
		}catch(IOException ie){
			// On IOException the channel is closed with errors ignored, and the exception is
			// rethrown.
			try{
				_channel.close();
			}catch(Throwable t){}
			
			throw ie;
		}finally{
			if(strId!=null){
				JexAgentSocketDataPool.getInstance().unregister(strId);	
			}
		}
	}
	
	private JSONObject getReceiveData(){		
		// For example, setSoTimeout(10000) waits up to 10000 ms, while -1 waits 120 * 1000 =
		// 120000 ms. The result stays null if no reply was set in time.
		if(getSoTimeout() !=-1){
			_lock.getLock(getSoTimeout());
		}else{
			_lock.getLock(120 * 1000L);	
		}		
		return _result;
	}
	
	protected void setReceiveData(JSONObject json){
		_result = json;
		
		_lock.destroy();		
	}
	
	public int getSoTimeout(){return _nTimeOut;}		
	public void setSoTimeout(int n){_nTimeOut = n;}
}
