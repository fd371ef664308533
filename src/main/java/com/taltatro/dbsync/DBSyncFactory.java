/*
 * Picks the DBSync implementation for a database type; only "oracle", in any letter case, yields
 * one.
 */
package com.taltatro.dbsync;

import com.taltatro.dbsync.dbimpl.OracleSync;

public class DBSyncFactory {
	/**
	 * 按目标库类型取同步实现，不支持的类型返回 null
	 */
	public static DBSync create(String dbtype) {
		if ("oracle".equalsIgnoreCase(dbtype))
			return new OracleSync();
		return null;
	}
}
