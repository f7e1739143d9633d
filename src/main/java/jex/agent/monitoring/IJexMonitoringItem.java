/*
 * One monitoring record: its id, its data, a compression flag and a BOX or CON target.
 */
package jex.agent.monitoring;

public interface IJexMonitoringItem {

    String TARGET_BOX = "BOX";
    String TARGET_CONTAINER = "CON";

    String getId();

    Object getData();

    boolean isCompressedRecord();

    String getTarget();
}
