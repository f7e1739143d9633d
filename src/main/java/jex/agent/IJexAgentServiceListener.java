/*
 * Deprecated callback contract for receiving a changed action list as JexData.
 */
package jex.agent;

import jex.data.JexData;

@Deprecated
public interface IJexAgentServiceListener{

	@Deprecated
    public void changeActionList(JexData data);

}
