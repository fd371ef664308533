package com.taltatro.dbsync.entity;

/**
 * 同步方式：insert 只插入新记录，update 只更新已有记录，both 两者都做
 */
public enum Operate {
	/**
	 * The names are the lowercase operate values written in dbjobs.xml.
	 */
	insert, update, both
}
