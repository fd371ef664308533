/*
 * A named sync job with a cron string and its own growing list of JobItem tables, which
 * initJobItems builds from the item children of an XML job element.
 */
package com.taltatro.dbsync.entity;

import com.taltatro.dbsync.utils.Tool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * 同步任务（dbjobs.xml 的 job 节点）
 */
public class JobInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private String cron;
	private List<JobItem> items = new ArrayList<JobItem>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCron() {
		return cron;
	}

	public void setCron(String cron) {
		this.cron = cron;
	}

	/**
	 * 读取 job 节点下的每个 item
	 */
	public void initJobItems(Element job) throws IllegalArgumentException, IllegalAccessException {
		// Each item child gives a new JobItem, filled by Tool.elementInObject and appended in
		// document order. A job element without items leaves the list empty. A second call appends
		// again.
		Iterator<Element> it = job.elementIterator("item");
		while (it.hasNext()) {
			JobItem item = new JobItem();
			Tool.elementInObject(it.next(), item);
			items.add(item);
		}
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<JobItem> Items() {
		return items;
	}
}
