/*
 * Handles the agent server's NIO socket events: a new connection is kept only if its first message
 * is an ACCEPT request, whose project, box and agent ids are recorded and wrapped in a
 * JexAgentClientInfo attached to the channel. Later reads are sent by IO type and service id to
 * reply delivery, the INIT handshake, library sync, file transfer, event handling or a registered
 * agent service. The expected order is ACCEPT at connect time, then INIT, which adds the channel
 * to the server's client list; close removes it again. Registered state listeners are told of each
 * accept, init and close.
 */
package jex.agent.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import jex.agent.JexAgentUtil;
import jex.agent.event.server.JexAgentEventManager;
import jex.agent.server.data.JexAgentServerServiceList;
import jex.agent.server.util.trans.JexAgentFileTransServer;
import jex.json.JSONArray;
import jex.json.JSONObject;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.resource.net.socket.nio.server.ext.JexNIOChannel;
import jex.resource.net.socket.nio.server.listener.JexServerNIOSocketAdapter;
import jex.util.FileUtil;
import jex.util.JexUtil;
import jex.util.StringUtil;

public class JexAgentServerSocketAdapter extends JexServerNIOSocketAdapter {
	private final static JexLogger LOG = JexLogFactory.getLogger(JexAgentServerSocketAdapter.class);
	/**
	 * processAgentEvent copies this list into an array before notifying, so listeners added or
	 * removed during a notification do not change the loop in progress.
	 */
	private Vector<IJexAgentStateListener> _listeners = new Vector<IJexAgentStateListener> ();
	/**
	 * Maps project id to box id to agent ids. It is filled on every ACCEPT, including agents that
	 * are then rejected, and nothing in this class removes entries.
	 */
	private Map<String, Map<String,List<String>>> _acceptList = new Hashtable<String, Map<String,List<String>>>();
	private JexAgentServer _server = null;
	/**
	 * Event codes for processAgentEvent; each one picks which listener method is called.
	 */
	private final static int EVENT_ACCEPT = 0;
	private final static int EVENT_INIT = 1;
	private final static int EVENT_CLOSE = 2;

	JexAgentServerSocketAdapter(JexAgentServer server) {
		_server = server;
	}

	/**
	 * 상위 Agent Server를 리턴한다.
	 * @return
	 */
	JexAgentServer getAgentServer() {
		return _server;
	}

	public void addStateListener(IJexAgentStateListener listener) {
		if(listener == null) {
			return;
		}
		_listeners.add(listener);
	}

	public void removeStateListener(IJexAgentStateListener listener) {
		if(listener == null) {
			return;
		}
		_listeners.remove(listener);
	}

	@Override
	public void close(ByteChannel channel) {
		// The channel leaves the server's client list before listeners get the client info that
		// was attached at accept time.
		getAgentServer().removeClientChannel((JexNIOChannel) channel);
		if(channel instanceof JexNIOChannel) {
			JexNIOChannel jexChannel = (JexNIOChannel)channel;
			JexAgentClientInfo info = (JexAgentClientInfo)jexChannel.getObject();
			processAgentEvent(EVENT_CLOSE, jexChannel, info);
		}
	}

	@Override
	public void accept(ByteChannel channel) throws IOException {
		SocketChannel socketChannel = getSocketChannel(channel);
		if(socketChannel == null) {
			channel.close();
			return;
		}
		// The first message is read in blocking mode with a 3000 ms socket timeout.
		socketChannel.configureBlocking(true);
		socketChannel.socket().setSoTimeout(3000);
		JSONObject json = JexAgentUtil.toJSON(socketChannel);
		String strServiceId = JexAgentUtil.getServiceId(json);

		// Only ACCEPT is allowed as the first message; any other service id closes the connection
		// at once.
		if("ACCEPT".equals(strServiceId)) {
			processSocketAccept(channel, json);
			// processSocketAccept closes the channel for an undefined agent, so the accept event
			// fires only for channels that stay open.
			if(channel instanceof JexNIOChannel && channel.isOpen()) {
				JexNIOChannel jexChannel = (JexNIOChannel)channel;
				JexAgentClientInfo info = (JexAgentClientInfo)jexChannel.getObject();
				processAgentEvent(EVENT_ACCEPT, jexChannel, info);
			}
			if (channel.isOpen()) {
				socketChannel.configureBlocking(false);
			}
		} else {
			channel.close();
		}
	}

	/**
	 * 해당 프로젝트의 등록된 Agent 정보를 모두 리턴한다.
	 * @param prjId
	 * @return
	 */
	protected Map<String, List<String>> getAllAgentInfo(String prjId) {
		// Builds a new map with a new list for each box, so callers can change the result without
		// touching _acceptList; an unknown project gives an empty map.
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		Map<String, List<String>> prjPool = _acceptList.get(prjId);
		if(prjPool != null) {
			Iterator<String> ite = prjPool.keySet().iterator();
			if(ite != null) {
				while(ite.hasNext()) {
					String strKey = ite.next();
					List<String> list = prjPool.get(strKey);
					List<String> list2 = new LinkedList<String>();
					list2.addAll(list);
					result.put(strKey, list2);
				}
				return result;
			}
		}
		return result;
	}

	/**
	 * 등록된 Agent 정보를 저장한다.
	 * @param prjId
	 * @param boxId
	 * @param agentId
	 */
	protected void addAllAgentInfo(String prjId, String boxId, String agentId) {
		// Blank ids are ignored, and indexOf skips duplicates: adding (P1, B1, A1) twice leaves P1
		// -> {B1: [A1]}.
		if(StringUtil.isBlank(prjId) || StringUtil.isBlank(boxId) || StringUtil.isBlank(agentId)) return;
		Map<String, List<String>> prjPool = _acceptList.get(prjId);
		if(prjPool == null) {
			prjPool = new Hashtable<String, List<String>>();
			_acceptList.put(prjId, prjPool);
		}
		List<String> agentList = prjPool.get(boxId);
		if(agentList == null) {
			agentList = new Vector<String>();
			prjPool.put(boxId, agentList);
		}
		if(agentList.indexOf(agentId) == -1) {
			agentList.add(agentId);
		}
	}

	/**
	 * 접속한 Agent 종류를 Event 화 시킨다.
	 * @param type
	 * @param channel
	 * @param info
	 */
	protected void processAgentEvent(int type, JexNIOChannel channel, JexAgentClientInfo info) {
		// An exception from one listener is swallowed so the others are still notified; an unknown
		// type notifies none.
		IJexAgentStateListener[] listeners = new IJexAgentStateListener[_listeners.size()];
		_listeners.toArray(listeners);
		for (IJexAgentStateListener listener : listeners) {
			if(listener == null) continue;
			switch(type) {
			case EVENT_INIT :
				try{
					listener.initAgent(channel, info);
				}catch(Exception e) {}
				break;
			case EVENT_ACCEPT :
				try{
					listener.acceptAgent(channel, info);
				}catch(Exception e) {}
				break;
			case EVENT_CLOSE :
				try{
					listener.closeAgent(channel, info);
				}catch(Exception e) {}
				break;
			}
		}
	}

	/**
	 * Socket Channel을 리턴한다.
	 * @param channel
	 * @return
	 */
	protected SocketChannel getSocketChannel(ByteChannel channel) {
		// A null result here makes accept() close the channel.
		if(channel instanceof SocketChannel) {
			return (SocketChannel)channel;
		} else if(channel instanceof JexNIOChannel) {
			return ((JexNIOChannel)channel).getSocketChannel();
		}
		return null;
	}

	@Override
	public void read(ByteChannel channel) throws IOException {
		JexNIOChannel jexChannel = (JexNIOChannel)channel;
		JSONObject json = JexAgentUtil.toJSON(jexChannel);
		String strServiceId = JexAgentUtil.getServiceId(json);
		String strWorkId = JexAgentUtil.getWorkId(json);
		String strIOType = JexAgentUtil.getIOType(json);
		
		// IO type "O" marks a reply: the waiting connection is removed from the pool by UUID, so
		// each reply is delivered once, and a reply with an unknown UUID is dropped.
		if("O".equals(strIOType)) {
			JexAgentServerConnection con = JexAgentSocketDataPool.getInstance().unregister(JexAgentUtil.getUUId(json));
			if(con != null) {
				con.setReceiveData(json);
			}
		} else if("INIT".equals(strServiceId)) {
			processSocketInit(jexChannel, json);
		} else if("SYNC_SVC".equals(strServiceId)) { /* Lib 파일 동기화 */
			processSyncSVCFile(jexChannel, json);
		} else if("_FILE_SEND_".equals(strServiceId)) {
			processFileTrans(jexChannel, json);
		} else if("EVENT".equals(strServiceId)) {
			processEvent(jexChannel, json);
		} else if(getAgentServer().getJexAgentServiceManager().hasJexAgentService(strServiceId, strWorkId) == false) {
			if(LOG.isError()) LOG.error( "심각한 오류 !! 정의되지 않은 서비스 호출입니다. ["+strServiceId+"]["+strWorkId+"]");
			jexChannel.close();
		} else {
			try{
				// The service runs on a blocking channel and non-blocking mode is restored
				// afterwards; if it throws, the channel is closed instead.
				jexChannel.getSocketChannel().configureBlocking(true);
				getAgentServer().getJexAgentServiceManager().perfromJexAgentService(json, jexChannel);
				jexChannel.getSocketChannel().configureBlocking(false);
			} catch(Throwable t) {
				try{jexChannel.close();}catch(Throwable ig){}
			}
		}
	}
	
	private void processEvent(JexNIOChannel jexChannel, JSONObject json) throws IOException {
		JexAgentEventManager.getInstance().processClientEvent(jexChannel, json);
		return;
	}

	private void processFileTrans(JexNIOChannel jexChannel, JSONObject json) throws IOException {
		try {
			// The finally block closes the channel whether the transfer succeeds or fails, so each
			// file transfer uses its own connection.
			JexAgentFileTransServer server = new JexAgentFileTransServer(jexChannel, json);
			server.process();
		} catch(Throwable t) {
			if(LOG.isError()) LOG.error( t);
			return;
		} finally {
			jexChannel.close();
		}
		return;
	}

	private void processSyncSVCFile(JexNIOChannel jexChannel, JSONObject json) throws IOException {
		String strId = json.getString("ID");
		File fileSvc = null;
		// only a plain file name inside the deploy root is allowed
		fileSvc = new File(JexAgentUtil.getAgentDeployRoot(), new File(strId).getName());
		// The reply copies the request header, so the client can match it to its request.
		JSONObject header = JexAgentUtil.getHeader(json);
		JSONObject result = new JSONObject();
		JexAgentUtil.setHeader(result, header);
		// A missing file gets error 9998 and the channel stays open.
		if(fileSvc.exists() == false) {
			JexAgentUtil.setErrorCode(result, "9998", "해당 서비스를 찾을수 없습니다.");
			JexAgentUtil.sendData(jexChannel, result);
			return;
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			// Blocking mode lets stream writes finish: the header with SIZE and HASH goes first,
			// then the raw file bytes on the same stream.
			jexChannel.getSocketChannel().configureBlocking(true);
			out = jexChannel.getSocketChannel().socket().getOutputStream();
			in = new FileInputStream(fileSvc);
			result.put("SIZE", in.available());
			result.put("HASH", getSVCHash(fileSvc));
			JexAgentUtil.sendData(out, result);
			JexUtil.copyStream(in, out, in.available());
		} catch(Throwable t) {
			if(LOG.isError()) LOG.error( t);
			JexAgentUtil.setErrorCode(result, "9997", "파일 전송중 오류 ");
			JexAgentUtil.sendData(jexChannel, result);
			jexChannel.close();
		} finally {
			if(in != null) {
				try{in.close();}catch(Throwable g){}
			}
			jexChannel.getSocketChannel().configureBlocking(false);
		}
		return;
	}

	/**
	 * Agent 최초 접속시 검증용 서버에 Service를 등록한다.
	 * @param channel
	 * @param json
	 * @throws IOException
	 */
	private synchronized void processSocketAccept(ByteChannel channel, JSONObject json) throws IOException {
		String strProjectId = JexAgentUtil.getProjectId(json);
		String strAgentBox = JexAgentUtil.getBoxId(json);
		String strAgentId = JexAgentUtil.getAgentId(json);
		// The ids are stored before the check, so getAllAgentInfo also lists agents that were
		// refused.
		addAllAgentInfo(strProjectId, strAgentBox, strAgentId);
		// An undefined agent still gets its client info attached before the 9999 error reply is
		// sent and the channel is closed.
		if(JexAgentServerServiceList.isServiceAgent(strProjectId, strAgentBox, strAgentId) == false) {
			if(LOG.isError()) LOG.error( "심각한 오류 !! 정의되지 않은 Agent 접속 입니다. :: "+strProjectId +" :: " + strAgentBox +":: " + strAgentId + " :: ["+channel+"]");
			JSONObject header = JexAgentUtil.getHeader(json);
			JSONObject jsonResult = new JSONObject();
			JexAgentUtil.setHeader(jsonResult, header);
			JexAgentUtil.setErrorCode(jsonResult, "9999", "정의되지 않은 Agent 접속 입니다. :: " +strProjectId +" ::"+ strAgentBox +":: " + strAgentId + " :: ["+channel+"]");
			JexAgentUtil.sendData(channel, jsonResult);
			if(channel instanceof JexNIOChannel) {
				JexNIOChannel jexChannel = (JexNIOChannel)channel;
				JexAgentClientInfo clientInfo = new JexAgentClientInfo(strProjectId, strAgentBox, strAgentId);
				jexChannel.setObject(clientInfo);
				json.put("SVC_LIST", clientInfo.getServiceList());
			}
			channel.close();
			return;
		}
		if(channel instanceof JexNIOChannel) {
			JexNIOChannel jexChannel = (JexNIOChannel)channel;
			JexAgentClientInfo clientInfo = new JexAgentClientInfo(strProjectId, strAgentBox, strAgentId);
			jexChannel.setObject(clientInfo);
			json.put("SVC_LIST", clientInfo.getServiceList());
		}
		// An accepted agent gets its own request back with SVC_LIST added.
		JexAgentUtil.sendData(channel, json, true);
	}

	/**
	 * Synchronized on the adapter together with processSocketAccept, so handshakes run one at a
	 * time.
	 */
	private synchronized void processSocketInit(JexNIOChannel jexChannel, JSONObject json) throws IOException {
		JSONObject jsonResult = new JSONObject();
		JexAgentUtil.setHeader(jsonResult, JexAgentUtil.getHeader(json));
		String strSVCHash = null;
		JSONObject jsonSvc = null;
		JSONArray array = new JSONArray();
		// Lists each deploy-root jar with its hash so the agent can compare them and then ask for
		// changed files through SYNC_SVC; files without a hash are skipped, and a null file list
		// gives an empty array.
		File[] files = getSVCFiles();
		if(files != null) {
			for(File f : files) {
				strSVCHash = getSVCHash(f);
				if(StringUtil.isBlank(strSVCHash)) continue;
				jsonSvc = new JSONObject();
				jsonSvc.put("ID", f.getName());
				jsonSvc.put("HASH", strSVCHash);
				array.add(jsonSvc);
			}
		}
		jsonResult.put("AGENT_LIB_LIST", array);
		// The channel joins the server's client list only here, before the reply and the INIT
		// event.
		getAgentServer().addClientChannel(jexChannel);
		JexAgentUtil.sendData(jexChannel, jsonResult, true);
		processAgentEvent(EVENT_INIT, jexChannel, (JexAgentClientInfo)jexChannel.getObject());
	}

	protected File[] getSVCFiles() {
		// Same directory that processSyncSVCFile serves files from.
		return FileUtil.getFiles(JexAgentUtil.getAgentDeployRoot(), false, new String[]{".jar"});
	}

	protected String getSVCHash(File f) throws IOException {
		// Returns null for a missing file, which processSocketInit treats as blank and skips.
		if(f.exists() == false) return null;
		return JexAgentUtil.getFileHash(f);
	}
}
