// Stand-in for the JEX framework class JexRecordDataList.
package jex.data;

import java.util.ArrayList;

/**
 * A list of records.
 */
public class JexRecordDataList<T extends JexData> extends ArrayList<T> {

	private static final long serialVersionUID = 1L;
}
