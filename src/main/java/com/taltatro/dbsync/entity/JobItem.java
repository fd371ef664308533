/*
 * One table to sync within a job: source query, destination table, key, field lists, operation and
 * direction. It has no setters and is filled by Tool.elementInObject.
 */
package com.taltatro.dbsync.entity;

import java.io.Serializable;

/**
 * 任务中的一张同步表（dbjobs.xml 的 item 节点）
 */
public class JobItem implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private String srcSql;
	private String destTable;
	/**
	 * Key column names separated by commas; the tests pass "ID" and "K1,K2".
	 */
	private String destTableKey;
	private String destTableFields;
	private String destTableUpdate;
	private Operate operate;
	/**
	 * The tests show true copies source into destination and false copies destination into source.
	 */
	private boolean direction;

	public String getName() {
		return name;
	}

	public String getSrcSql() {
		return srcSql;
	}

	public String getDestTable() {
		return destTable;
	}

	public String getDestTableKey() {
		return destTableKey;
	}

	public String getDestTableFields() {
		return destTableFields;
	}

	public String getDestTableUpdate() {
		return destTableUpdate;
	}

	public Operate getOperate() {
		return operate;
	}

	public boolean getDirection() {
		return direction;
	}
}
