/*
 * Holds one database connection's settings, readable only through getters. There are no setters,
 * so SyncTestSupport fills it from an XML element with Tool.elementInObject.
 */
package com.taltatro.dbsync.entity;

import java.io.Serializable;

/**
 * 数据库连接配置（dbjobs.xml 的 source / dest 节点）
 */
public class DBInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String dbtype;
	private String driver;
	private String url;
	private String username;
	private String password;

	public String getDbtype() {
		return dbtype;
	}

	public String getDriver() {
		return driver;
	}

	public String getUrl() {
		return url;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
