/*
 * Defines plugin agent services with start and stop hooks and a shared "agent" logger.
 */
package jex.agent.service;

import jex.log.JexLogFactory;
import jex.log.JexLogger;

public interface IJexAgentService {

	public static final JexLogger LOG = JexLogFactory.getLogger("agent", IJexAgentService.class);
	
	void initiation();
	void destroy();
}
