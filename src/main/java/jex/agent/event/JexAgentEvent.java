/*
 * Read-only event: a command plus its id, project, box and agent ids.
 */
package jex.agent.event;

public interface JexAgentEvent {

    Object getEventCommand();

    String getId();

    String getProjectId();

    String getBoxId();

    String getAgentId();
}
