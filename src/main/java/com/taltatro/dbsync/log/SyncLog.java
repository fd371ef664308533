/*
 * Holds the shared static log4j logger for sync output; tests attach appenders to it.
 */
package com.taltatro.dbsync.log;

import org.apache.log4j.Logger;

public class SyncLog {
	public static Logger logger = Logger.getLogger(SyncLog.class);
}
