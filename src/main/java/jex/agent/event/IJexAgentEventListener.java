/*
 * Listener contract: names its event type, handles an event, returns its infos.
 */
package jex.agent.event;

public interface IJexAgentEventListener {

    JexAgentEventType getType();

    Object agentPerformed(JexAgentEvent event);

    Object getInfos();
}
