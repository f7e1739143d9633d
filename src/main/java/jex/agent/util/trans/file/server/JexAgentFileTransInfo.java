/*
 * Progress record for one upload, shared between the transfer manager and the transfer server
 * through package-private fields. The server writes step, sizes and flags as it receives data, and
 * other code reads them through the getters.
 */
package jex.agent.util.trans.file.server;

import java.io.File;

public class JexAgentFileTransInfo {

	long			_lCreateDate	= System.currentTimeMillis();

	boolean			_bStartUpload	= false;
	boolean			_bComplete		= false;
	/**
	 * Set from another thread by cancle; saveFile checks it after each chunk it writes.
	 */
	boolean			_bCancel		= false;

	long			_lTotalSize		= 0;
	/**
	 * Bytes written so far; compared with _lTotalSize to detect completion or a truncated stream.
	 */
	long			_lSaveSize		= 0;

	File			_file			= null;
	String			_strUUId		= null;

	TransStep _step = TransStep.INIT;

	JexAgentFileTransInfo() {
	}


	/**
	 * @return the _lCreateDate
	 */
	public long getCreateDate() {
		return _lCreateDate;
	}


	/**
	 * @return the _strUUId
	 */
	public String getUUId() {
		return _strUUId;
	}


	/**
	 * @return the _file
	 */
	public File getFile() {
		return _file;
	}


	/**
	 * @return the _lTotalSize
	 */
	public long getTotalSize() {
		return _lTotalSize;
	}


	/**
	 * @return the _lSaveSize
	 */
	public long getSaveSize() {
		return _lSaveSize;
	}


	/**
	 * @return the _bComplete
	 */
	public boolean isComplete() {
		return _bComplete;
	}


	/**
	 * @return the _bStartUpload
	 */
	public boolean isStartUpload() {
		return _bStartUpload;
	}
	
	public TransStep getTransStep() {
		return _step;
	}
	
	
	
	/**
	 * Only raises the flag; the transfer stops at the next chunk saveFile receives.
	 */
	public void cancle() {
		this._bCancel = true;
	}
}
