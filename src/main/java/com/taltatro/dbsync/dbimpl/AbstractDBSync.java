/*
 * Base for DBSync implementations that gives them a helper returning a new array of trimmed
 * strings; a null item throws NullPointerException.
 */
package com.taltatro.dbsync.dbimpl;

import com.taltatro.dbsync.DBSync;

public abstract class AbstractDBSync implements DBSync {
	/**
	 * 去掉每一项两端的空白
	 */
	protected String[] trimArrayItem(String[] items) {
		String[] result = new String[items.length];
		for (int i = 0; i < items.length; i++)
			result[i] = items[i].trim();
		return result;
	}
}
