/*
 * Quartz job body that runs one configured sync job. It opens both database connections, picks the
 * engine for the destination database type, and runs each job item in order through assembleSQL.
 * Items whose direction flag is false swap the connections, so rows flow from the destination back
 * to the source. The file-object table also gets a FileSync that copies matching files between the
 * two VMs. A thrown exception rolls back both connections, and the finally block closes them on
 * every path.
 */
package com.taltatro.dbsync;

import com.taltatro.corba.common.VCIError;
import com.taltatro.dbsync.entity.DBInfo;
import com.taltatro.dbsync.entity.JobInfo;
import com.taltatro.dbsync.entity.JobItem;
import com.taltatro.dbsync.entity.VMInfo;
import com.taltatro.dbsync.filesync.FileSync;
import com.taltatro.dbsync.log.SyncLog;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Date;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class JobTask implements Job {

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		JobDataMap data = context.getJobDetail().getJobDataMap();
		JobInfo jobInfo =(JobInfo) data.get("jobInfo");
		SyncLog.logger.info(new StringBuilder("开始任务【").append(jobInfo.getName())
				.append("】 调度: ").append(new Date()).toString());
		Connection inConn = null;
        Connection outConn = null;
        FileSync fileSync = null;
		DBInfo srcDb = (DBInfo) data.get("srcDb");
		DBInfo destDb = (DBInfo) data.get("destDb");
		VMInfo srcVM = (VMInfo) data.get("srcVM");
		VMInfo destVM = (VMInfo) data.get("destVM");
		String logTitle = (String) data.get("logTitle");
		try {
			//创建连接
			inConn = createConnection(srcDb);
            // Both connections are opened before either is checked, so a failed source still
            // leaves the destination to be closed in the finally block.
            outConn = createConnection(destDb);
	        if(inConn == null){
	        	SyncLog.logger.info("请检查源数据连接!");
	            return;
	        } 
	        if(outConn == null) {
	        	SyncLog.logger.info("请检查目标数据连接!");
	            return;
	        } 
	        // The engine is chosen by the destination's database type alone, even for items that
	        // sync in the reverse direction.
	        DBSync dbHelper = DBSyncFactory.create(destDb.getDbtype());
	        if(dbHelper == null){
	        	SyncLog.logger.info("不支持的数据库类型!");
	        	return;
	        }
	        // Items run in sequence on the same two connections; an exception in one item stops
	        // the rest of the job.
	        for(JobItem item : jobInfo.Items()){
	        	SyncLog.logger.info(new StringBuilder("开始同步： ").append(item.getName()).toString());
	        	long start = new Date().getTime();
	        	//文件对象表需要同时同步文件
	        	fileSync = null;
	        	if(item.getName().equalsIgnoreCase("PLATFORMBTM_FILEOBJECT")){
	        		fileSync = new FileSync(srcVM,destVM);
		        	if(item.getDirection()) 
		        		fileSync.Init(true);
		        	else
		        		fileSync.Init(false);
	        	}
	        	long count = 0L;
	        	if(item.getDirection()){
	        		count = dbHelper.assembleSQL(item, inConn, outConn, fileSync);
	        	}else{
	        		count = dbHelper.assembleSQL(item, outConn, inConn, fileSync);
	        	}
	        	SyncLog.logger.info(new StringBuilder("同步【").append(item.getName())
	        			.append("】查询到 ").append(count).append(" 条记录，同步耗时： ")
	        			.append(new Date().getTime() - start).append("ms").toString());
	        	if(fileSync != null){
	        		SyncLog.logger.info(new StringBuilder("同步【").append(item.getName())
	        				.append("】文件数： ").append(fileSync.getCount()).toString());
	        		fileSync.close();
	        	}
	        	
	        }
		} catch (SQLException e) {
			// Rolling back both sides undoes only the failing item's uncommitted batches, since
			// with OracleSync each finished item has already been committed.
			rollbackConnection(inConn);
			rollbackConnection(outConn);
			e.printStackTrace();
			SyncLog.logger.error(logTitle + e.getMessage());
			SyncLog.logger.error(logTitle + " SQL执行出错，请检查是否存在语法错误");
		} catch (VCIError e) {
			e.printStackTrace();
			rollbackConnection(inConn);
			rollbackConnection(outConn);
			SyncLog.logger.error(logTitle + e.code);
		}catch (Exception e) {
			e.printStackTrace();
			rollbackConnection(inConn);
			rollbackConnection(outConn);
			SyncLog.logger.error(logTitle + e.getMessage());
		}finally{
			if(fileSync != null)
				fileSync.close();
			SyncLog.logger.info("关闭源数据库连接");
			destroyConnection(inConn);
			SyncLog.logger.info("关闭目标数据库连接");
			destroyConnection(outConn);
		}
	}
	/**
     * 创建连接
     */
    private Connection createConnection(DBInfo db) {
        try {
			Class.forName(db.getDriver());
			Connection conn =  DriverManager.getConnection(db.getUrl(), db.getUsername(), db.getPassword());
			// Auto-commit is turned off so the engine's own commit decides when batched rows
			// become visible, and the rollbacks in execute have something to undo.
			conn.setAutoCommit(false);
			return conn;
		} catch (Exception e) {
			// Any failure, including a missing driver class, is logged and reported as null, which
			// execute checks before syncing.
			SyncLog.logger.error(e.getMessage());
		}
        return null;
    }
 
    /**
     * 回滚数据库连接上未提交的修改
     */
    private void rollbackConnection(Connection conn) {
        try {
            if (conn != null) {
                conn.rollback();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭数据库连接
     */
    private void destroyConnection(Connection conn) {
        try {
            if (conn != null) {
                conn.close();
                conn = null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
