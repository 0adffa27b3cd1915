package com.nordanix.plugins.gluanalytics;

/**
 * Where analytics records go: saveRecord keeps one record, flush sends the kept ones on.
 */
public interface IRecordStream {

	/**
	 * One record per call; the record's format is left to the caller.
	 */
	void saveRecord(String record);

	void flush();

}
