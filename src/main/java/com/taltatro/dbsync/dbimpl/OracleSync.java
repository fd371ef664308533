/*
 * Copies one job item's rows from a source query into an Oracle destination table by generating
 * one MERGE statement per source row. The item's operate setting decides whether the MERGE updates
 * matched rows, inserts unmatched ones, or both. For the file-object table, a first pass over the
 * same query compares each row with the destination and hands new or changed files to FileSync.
 * The query then runs again for the row copy. Statements are sent in batches of 200 and committed
 * once at the end.
 */
package com.taltatro.dbsync.dbimpl;

import com.taltatro.corba.common.VCIError;
import com.taltatro.dbsync.DBSync;
import com.taltatro.dbsync.entity.JobItem;
import com.taltatro.dbsync.entity.Operate;
import com.taltatro.dbsync.filesync.FileSync;
import com.taltatro.dbsync.log.SyncLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class OracleSync extends AbstractDBSync implements DBSync {

    @Override
    public long assembleSQL(JobItem jobItem, Connection srcConn, Connection destConn, FileSync fileSync) throws SQLException, VCIError {
        String srcSql = jobItem.getSrcSql();
        String fieldStr = jobItem.getDestTableFields();
        String[] fields = jobItem.getDestTableFields().split(",");
        fields = trimArrayItem(fields);
        String[] updateFields = jobItem.getDestTableUpdate().split(",");
        updateFields = trimArrayItem(updateFields);
        String destTableKey = jobItem.getDestTableKey();
        String destTable = jobItem.getDestTable();

        Statement stat = srcConn.createStatement();
        ResultSet rs = stat.executeQuery(srcSql);
        ResultSetMetaData metaData = rs.getMetaData();
        Statement destStat = destConn.createStatement();

        // Operate becomes a bit mask: 1 adds the update clause, 2 the insert clause, and 3 both.
        // Any other value leaves 0, so neither clause is added.
        int operate = 0;
        if (jobItem.getOperate() == Operate.update)
            operate = 1;
        else if (jobItem.getOperate() == Operate.insert)
            operate = 2;
        else if (jobItem.getOperate() == Operate.both)
            operate = 3;
        // Column types are keyed by upper-case name and used both to skip configured fields the
        // query does not return and to pick the date or timestamp conversion.
        HashMap<String, Integer> mapFieldType = new HashMap<String, Integer>();
        for(int i=1;i<=metaData.getColumnCount();i++) {
            int type = metaData.getColumnType(i);
            String name = metaData.getColumnName(i);
            name = name.toUpperCase();
            mapFieldType.put(name, type);
        }

        // For each source row, the file is copied when its OID is missing from the destination and
        // inserts are enabled, or when it exists, updates are enabled and its TS differs. For
        // example, with operate 1 a new OID copies nothing.
        if(fileSync != null && jobItem.getName().equalsIgnoreCase("PLATFORMBTM_FILEOBJECT")){
        	String sql = "SELECT OID, TS FROM PLATFORMBTM_FILEOBJECT f WHERE f.oid=?";
        	PreparedStatement pst = destConn.prepareStatement(sql);
	        while(rs.next()){
	        	String oid = rs.getString("OID");
	        	Timestamp ts = rs.getTimestamp("TS");
	            String volPath = rs.getString("FILEPATH");
	            // The file is addressed as the row's FILEPATH folder plus the OID as the file
	            // name.
	            String volFile = volPath + "/" + oid;
	        	pst.setString(1, oid);
	        	ResultSet rsFile = pst.executeQuery();
	        	boolean exists = rsFile.next();
	        	//加入目标服务器
	        	if(!exists && (operate & 2) != 0){
	        		fileSync.syncFile(volFile);
	        	}
	        	else if(exists && (operate & 1) != 0){
	        		Timestamp ts1 = rsFile.getTimestamp("TS");
	        		if(!Objects.equals(ts, ts1)){
	        			fileSync.syncFile(volFile);
	        		}
	        	}
	        	rsFile.close();
	        }
	        pst.close();
        }

        rs.close();

        StringBuffer sql = new StringBuffer();
        long count = 0L;
        String sField = "";

        // The file pass consumed the result set, so the same query runs again for the row copy.
        rs = stat.executeQuery(srcSql);
        while (rs.next()) {
            sql.setLength(0);
            String[] keys = destTableKey.split(",");
            // A single key gives a literal subquery aliased id. For example, key OID with value
            // a'b yields using (select 'a''b' as id from dual) b on (t.OID = b.id).
            if(keys.length == 1){
                String sKeyValue = rs.getString(destTableKey);
                SyncLog.logger.debug("查询到:" + destTableKey + "=" + sKeyValue);
                if (sKeyValue != null)
                    sKeyValue = sKeyValue.replace("'", "''");
                sql.append(String.format("MERGE INTO %s t using (select '%s' as id from dual) b on (t.%s = b.id)", destTable, sKeyValue, destTableKey));
            }
            else if(keys.length > 1) {
                StringBuffer sbField = new StringBuffer();
                StringBuffer sbCond = new StringBuffer();
                for (String key : keys) {
                    if (sbField.length() > 0) {
                        sbField.append(", ");
                    }
                    String sKeyValue = rs.getString(key);
                    if (sKeyValue != null)
                        sKeyValue = sKeyValue.replace("'", "''");
                    sbField.append(String.format("'%s' as %s", sKeyValue, key));

                    if (sbCond.length() > 0) {
                        sbCond.append(" AND ");
                    }
                    sbCond.append(String.format("t.%s=b.%s", key, key));
                }
                sql.append(String.format("MERGE INTO %s t using (select %s from dual) b on (%s)", destTable, sbField.toString(), sbCond.toString()));
            }

            if ((operate & 1) != 0) {
                sql.append(" when matched then update set ");
                for(int index = 0; index < updateFields.length; index++) {
                    sField =  updateFields[index].toUpperCase();
                    // Fields absent from the query result are left out of the SET list rather than
                    // set to null.
                    if(mapFieldType.containsKey(sField)) {
                        String sValue= rs.getString(sField);
                        if (sValue == null)
                            sql.append(String.format("%s=null", sField));
                        else {
                            if (sValue.indexOf('\'') > -1)
                                sValue = sValue.replaceAll("'", "''");
                            switch (mapFieldType.get(sField)) {
                                case Types.DATE:
                                    sql.append(String.format("%s=to_date('%s', 'yyyy-mm-dd hh24:mi:ss')", sField, sValue));
                                    break;
                                case Types.TIME:
                                    sql.append(String.format("%s=to_time('%s', 'hh24:mi:ss')", sField, sValue));
                                    break;
                                case Types.TIMESTAMP:
                                    sql.append(String.format("%s=to_timestamp('%s', 'yyyy-mm-dd hh24:mi:ss.ff')", sField, sValue));
                                    break;
                                default:
                                    sql.append(String.format("%s='%s'", sField, sValue));
                                    break;
                            }
                        }
                        // The comma is added by position in the configured list, so a missing last
                        // field leaves a trailing comma, which is trimmed below.
                        if (index != updateFields.length-1)
                            sql.append(",");
                    }
                }
                //最后的字段不在查询结果中时，去掉多余的逗号
                if (sql.charAt(sql.length() - 1) == ',')
                    sql.setLength(sql.length() - 1);
            }
            if((operate & 2)  != 0) {
                sql.append(" when not matched then insert ( ");
                sql.append(fieldStr);
                sql.append(") values(");
                for(int index = 0; index < fields.length; index++) {
                    sField =  fields[index].toUpperCase();
                    // Unlike the update clause, a missing field still gets a null value, so the
                    // value count matches the column list in fieldStr.
                    if(mapFieldType.containsKey(sField)) {
                        String sValue= rs.getString(sField);
                        if (sValue == null)
                            sql.append("null");
                        else {
                            if (sValue.indexOf('\'') > -1)
                                sValue = sValue.replaceAll("'", "''");
                            switch (mapFieldType.get(sField)) {
                                case Types.DATE:
                                    sql.append(String.format("to_date('%s', 'yyyy-mm-dd hh24:mi:ss')", sValue));
                                    break;
                                case Types.TIME:
                                    sql.append(String.format("to_time('%s', 'hh24:mi:ss')", sValue));
                                    break;
                                case Types.TIMESTAMP:
                                    sql.append(String.format("to_timestamp('%s', 'yyyy-mm-dd hh24:mi:ss.ff')", sValue));
                                    break;
                                default:
                                    sql.append(String.format("'%s'", sValue));
                                    break;
                            }
                        }
                    }
                    else
                        sql.append("null");
                    // The closing parenthesis follows the last configured field whether or not
                    // that field was found.
                    if (index != fields.length-1)
                        sql.append(",");
                    else
                        sql.append(")");
                }
            }

            SyncLog.logger.debug(sql.toString());
            destStat.addBatch(sql.toString());
            count++;

            // Flushing every 200 rows bounds the batch size. With 450 rows, batches run at 200 and
            // 400, and the final 50 run below.
            if(count % 200 ==0){
                destStat.executeBatch();
            }

        }

        // When count is zero or an exact multiple of 200, everything has already been sent, so no
        // empty batch runs.
        if(count %200 !=0){
            destStat.executeBatch();
        }
        // There is one commit per item. JobTask opens the connection with auto-commit off, so
        // earlier batches stay uncommitted until here.
        destConn.commit();
        if(rs != null)
            rs.close();
        if(stat != null)
            stat.close();
        if(destStat != null)
            destStat.close();

        return count;
    }

    @Override
    public void executeSQL(List<String> sqls, Connection conn) throws SQLException {
        Statement state = conn.createStatement();
        for(int i=0; i<sqls.size(); i++){
            state.addBatch(sqls.get(i));
        }
        state.executeBatch();
        conn.commit();
        state.close(); 
    }
}
