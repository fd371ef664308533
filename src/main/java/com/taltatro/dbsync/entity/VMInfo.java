/*
 * Address, identity and service name of a file volume server, with no setters and filled by
 * Tool.elementInObject.
 */
package com.taltatro.dbsync.entity;

import java.io.Serializable;

/**
 * 文件卷服务器配置（dbjobs.xml 的 srcVM / destVM 节点）
 */
public class VMInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String url;
	private String identity;
	private String service;

	public String getUrl() {
		return url;
	}

	public String getIdentity() {
		return identity;
	}

	public String getService() {
		return service;
	}
}
