package jex.agent.server;

import jex.resource.net.socket.nio.server.ext.JexNIOChannel;

/**
 * JexAgent State 이벤트
 * 
 *
 */
public interface IJexAgentStateListener {

	/**
	 * Agent 접속허용 이벤트
	 * @param channel
	 * @param clientinfo
	 */
	public void acceptAgent(JexNIOChannel channel,JexAgentClientInfo clientinfo);
	
	/**
	 * Agent 최초 접속 초기화이벤트 
	 * @param channel
	 * @param clientinfo
	 */
	public void initAgent(JexNIOChannel channel,JexAgentClientInfo clientinfo);
	
	/**
	 * Agent 종료 이벤트
	 * @param channel
	 * @param clientinfo
	 */
	public void closeAgent(JexNIOChannel channel,JexAgentClientInfo clientinfo);	
}
