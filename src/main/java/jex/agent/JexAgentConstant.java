/*
 * Key names for agent settings. Most settings pair a key looked up in the agent section of the
 * system config with a dotted system-property name. JexAgentUtil.getProperty checks the property
 * name first and falls back to the config key.
 */
package jex.agent;

public class JexAgentConstant{

	/*
		property/config Key
	*/
	public static final String	KEY_JEX_AGENT_ROOT					= "agent";
	public static final String	KEY_JEX_AGENT_SERVER_NAME			= "serverName";

	public static final String	KEY_JEX_AGENT_SERVER_HOST_INFO		= "host";
	/**
	 * Built from the root and host keys, so it resolves to agent.host.
	 */
	public static final String	KEY_JEX_AGENT_SERVER_HOST_INFO_PROP	= KEY_JEX_AGENT_ROOT + "." + KEY_JEX_AGENT_SERVER_HOST_INFO;

	public static final String	KEY_JEX_AGENT_INFO_PATH				= "agent_info";
	public static final String	KEY_JEX_AGENT_INFO_PATH_PROP		= "agent.info.path";

	public static final String	KEY_JEX_AGENT_NAME					= "agentName";
	public static final String	KEY_JEX_AGENT_NAME_PROP				= "agent.name";

	public static final String	KEY_JEX_PROJECT_ID					= "projectId";
	public static final String	KEY_JEX_PROJECT_ID_PROP				= "agent.project.id";

	public static final String	KEY_JEX_AGENT_BOX					= "agentBox";
	public static final String	KEY_JEX_AGENT_BOX_PROP				= "agent.box";

	/**
	 * Holds a value rather than the name of a key.
	 */
	public static final String	KEY_JEX_AGENT_TYPE_DEFAULT			= "manager";

	public static final String	KEY_JEX_AGENT_SERVICE_PATH			= "servicePath";
	public static final String	KEY_JEX_AGENT_SERVICE_PATH_PROP		= "agent.service.path";

}
