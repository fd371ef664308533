/*
 * Entry point: logs the start time, then loads the configuration and schedules every job; the
 * Quartz threads keep running after main returns.
 */
package com.taltatro.dbsync;

import com.taltatro.dbsync.log.SyncLog;
import com.taltatro.dbsync.utils.DateUtils;

import java.util.Date;

public class Main {
	public static void main(String[] args) {
		SyncLog.logger.info(new StringBuilder("同步数据开始===>>>")
        		.append(DateUtils.parseDateToString(new Date(), "yyyy-MM-dd HH:mm:ss")).toString());
		DBSyncBuilder.builder().init().start();
	}
}
