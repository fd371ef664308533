/*
 * Loads the sync configuration from an XML file and turns each configured job into a Quartz cron
 * job. init must run before start. It fills the source and destination database and VM settings,
 * the job list, and the code that serves as the Quartz group name. start then puts those shared
 * settings, plus each job's own JobInfo and log prefix, into that job's data map. JobTask reads
 * them back by the same keys when the trigger fires.
 */
package com.taltatro.dbsync;

import com.taltatro.dbsync.entity.DBInfo;
import com.taltatro.dbsync.entity.JobInfo;
import com.taltatro.dbsync.entity.VMInfo;
import com.taltatro.dbsync.log.SyncLog;
import com.taltatro.dbsync.utils.Tool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerFactory;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

public class DBSyncBuilder {
	private DBInfo srcDb;
	private DBInfo destDb;
	private VMInfo srcVM;
	private VMInfo destVM;
	private List<JobInfo> jobList;
	private String code;
	
	private DBSyncBuilder(){
		
	}
	
	/**
	 * This is the only way to get an instance, since the constructor is private; call init next.
	 */
	public static DBSyncBuilder builder(){
		return new DBSyncBuilder();
	}
	
	public DBSyncBuilder init(){
		srcDb = new DBInfo();
		destDb = new DBInfo();
		srcVM = new VMInfo();
		destVM = new VMInfo();
		jobList = new ArrayList<JobInfo>();
		SAXReader reader = new SAXReader();
		try {
			Element root = reader.read("properties/dbjobs.xml").getRootElement();
			//读取数据库配置
			Element src = root.element("source");
			Element dest = root.element("dest");
			Element srcVMNode = root.element("srcVM");
			Element destVMNode = root.element("destVM");
			Element jobs = root.element("jobs");
			Iterator<Element> it = jobs.elementIterator("job");
	        while (it.hasNext()) {
	        	Element e = it.next();
	        	JobInfo job = new JobInfo();
	        	job.setName(e.elementTextTrim("name"));
	        	job.setCron(e.elementTextTrim("cron"));
	        	job.initJobItems(e);
	        	jobList.add(job);
	        }
	        
	        Tool.elementInObject(src, srcDb);
	        Tool.elementInObject(dest, destDb);
	        Tool.elementInObject(srcVMNode, srcVM);
	        Tool.elementInObject(destVMNode, destVM);
	        
	        //读取编码，用作任务分组名
	        code = root.element("code").getTextTrim();
		} catch (Exception e) {
			e.printStackTrace();
			//配置不完整时不运行任何任务
			jobList.clear();
			SyncLog.logger.error("读取配置出错: " + e.getMessage());
		}
		return this;
	}
	
	public void start(){
		// Every job is scheduled in the group named by code, with keys job-<name> and
		// trigger-<name>. A failure while scheduling one job is logged, and the loop moves on to
		// the next; the "[code]name " prefix is what JobTask uses for its error logs.
		for(int index=0; index < jobList.size(); index++){
			JobInfo jobInfo = jobList.get(index);
			String logTitle = new StringBuilder("[").append(code).append("]").append(jobInfo.getName())
					.append(" ").toString();
			try {
				//创建Scheduler  
	        	SchedulerFactory sf = new StdSchedulerFactory(); 
				 Scheduler sched = sf.getScheduler();
				 
				 JobDetail job = JobBuilder.newJob(JobTask.class)
				     .withIdentity("job-" + jobInfo.getName(),code).build();
				 job.getJobDataMap().put("srcDb", srcDb);
				 job.getJobDataMap().put("destDb", destDb);
				 job.getJobDataMap().put("srcVM", srcVM);
				 job.getJobDataMap().put("destVM", destVM);
				 job.getJobDataMap().put("jobInfo", jobInfo);
				 job.getJobDataMap().put("logTitle", logTitle);
				 
				 SyncLog.logger.info(jobInfo.getCron());
				 // An invalid cron expression throws here, which lands in the catch below and
				 // skips only this job.
				 CronTrigger trigger = TriggerBuilder.newTrigger()
					    .withIdentity("trigger-" + jobInfo.getName(),code)
					    .withSchedule(CronScheduleBuilder.cronSchedule(jobInfo.getCron()))
					    .build();
				 
				 sched.scheduleJob(job,trigger);
				 sched.start();
			} catch (Exception e) {
				SyncLog.logger.info(logTitle + e.getMessage());
				SyncLog.logger.info(logTitle + " run failed");
			}
		}
	}
	
}
