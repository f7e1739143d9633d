/*
 * Event types; EVENT_RELOADABLE is the only constant.
 */
package jex.agent.event;

public enum JexAgentEventType {
    EVENT_RELOADABLE
}
