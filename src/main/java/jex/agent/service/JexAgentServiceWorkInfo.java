/*
 * Binds one work id of a service to the reflective Method that handles it, so invoke can call that
 * method with the request JSON on the service's agent instance.
 */
package jex.agent.service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import jex.json.JSONObject;

public class JexAgentServiceWorkInfo {

	private String			_strServiceId	= null;
	private String			_strWorkId		= null;
	private String			_strName		= null;
	private JexAgentServiceInfo	_service		= null;
	private Method			_method			= null;

	protected JexAgentServiceWorkInfo(JexAgentServiceInfo service, String workId, String workName, Method method) {
		_service = service;
		_strServiceId = service.getId();
		_strWorkId = workId;
		_strName = workName;
		_method = method;
	}

	public String getServiceId() {
		return _strServiceId;
	}

	public String getWorkId() {
		return _strWorkId;
	}

	public String getName() {
		return _strName;
	}

	public JexAgentServiceInfo getJexAgentServiceInfo() {
		return _service;
	}

	public IJexAgentService getAgentService() {
		return _service.getJexAgentService();
	}

	public Method getAgentMethod() {
		return _method;
	}

	public JSONObject invoke(JSONObject json) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException{
		// The agent instance is fetched from the service info on every call rather than held here.
		// An exception thrown inside the method arrives wrapped in InvocationTargetException, and
		// a return value that is not a JSONObject fails the cast.
		return (JSONObject)_method.invoke(getAgentService(), json);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("File : ").append(getJexAgentServiceInfo().getFile() != null ? getJexAgentServiceInfo().getFile().getAbsolutePath() : "null");
		
		sb.append(", Class : ").append(_service != null ? _service.toString() : "null");
		sb.append(", Method : ").append(_method != null ? _method.toString() : "null");

		return sb.toString();
	}
}
