// Stand-in for the JEX framework class JexMemorySeq.
package jex.util.seq.impl;

/**
 * A sequence kept in memory, handed out zero-padded.
 */
public class JexMemorySeq {

	private final String _strName;
	private final String _strPrefix;
	private final int _nLength;
	private final long _lMax;
	private long _lValue = 0;

	public JexMemorySeq(String name, int max) {
		this(name, "", String.valueOf(max).length(), max);
	}

	public JexMemorySeq(String name, String prefix, int length, int start, int cache, Object store) {
		this(name, prefix, length, (long) Math.pow(10, length) - 1);
		_lValue = start;
	}

	private JexMemorySeq(String name, String prefix, int length, long max) {
		_strName = name;
		_strPrefix = prefix == null ? "" : prefix;
		_nLength = length;
		_lMax = max;
	}

	/**
	 * the next number, zero-padded; after the largest it starts again at 1
	 */
	public synchronized String getSeqFormat() {
		_lValue = _lValue >= _lMax ? 1 : _lValue + 1;
		String strValue = String.valueOf(_lValue);
		StringBuilder sb = new StringBuilder(_strPrefix);
		for (int i = strValue.length(); i < _nLength; i++) {
			sb.append('0');
		}
		return sb.append(strValue).toString();
	}

	@Override
	public String toString() {
		return _strName + "[" + _lValue + "]";
	}
}
