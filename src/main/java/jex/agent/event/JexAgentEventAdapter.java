/*
 * Mutable JexAgentEvent whose fields are all null until set. The four-argument constructor fills
 * the id, project, box and agent ids, while the command is set only through setEventCommand.
 * JexAgentEventManager sends the command as text, so a null command goes out as "null".
 */
package jex.agent.event;

public class JexAgentEventAdapter implements JexAgentEvent {

    private Object _eventCommand = null;

    private String _strId = null;

    private String _strProjectId = null;

    private String _strBoxId = null;

    private String _strAgentId = null;

    public JexAgentEventAdapter() {
    }

    /**
     * Goes through the setters, so a subclass that overrides them also changes how construction
     * stores the ids.
     */
    public JexAgentEventAdapter(String id, String projectId, String boxId, String agentId) {
        this.setId(id);
        this.setProjectId(projectId);
        this.setBoxId(boxId);
        this.setAgentId(agentId);
    }

    public void setEventCommand(Object command) {
        this._eventCommand = command;
    }

    @Override
    public Object getEventCommand() {
        return this._eventCommand;
    }

    @Override
    public String getId() {
        return this._strId;
    }

    public void setId(String id) {
        this._strId = id;
    }

    @Override
    public String getBoxId() {
        return this._strBoxId;
    }

    public void setBoxId(String boxId) {
        this._strBoxId = boxId;
    }

    @Override
    public String getAgentId() {
        return this._strAgentId;
    }

    public void setAgentId(String agentId) {
        this._strAgentId = agentId;
    }

    public void setProjectId(String prjId) {
        this._strProjectId = prjId;
    }

    @Override
    public String getProjectId() {
        return this._strProjectId;
    }
}
