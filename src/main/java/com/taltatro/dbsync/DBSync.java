/*
 * Contract for a database-specific sync engine: assembleSQL copies one job item's rows from the
 * source connection into the destination, and executeSQL runs a list of statements as one batch.
 */
package com.taltatro.dbsync;

import com.taltatro.corba.common.VCIError;
import com.taltatro.dbsync.entity.JobItem;
import com.taltatro.dbsync.filesync.FileSync;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public interface DBSync {
    long assembleSQL(JobItem item, Connection srcConn,Connection destConn, FileSync fileSync) throws SQLException, VCIError;

    void executeSQL(List<String> sqls, Connection conn) throws SQLException;
}
