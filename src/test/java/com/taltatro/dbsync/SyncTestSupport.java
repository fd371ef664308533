/*
 * Helpers build XML fragments with db, vm and item, and runJob wraps them in one dbsync document.
 * runJob fills DBInfo, VMInfo and JobInfo and puts them in a JobDataMap under srcDb, destDb,
 * srcVM, destVM, jobInfo and logTitle. It runs the job once on its own one-thread scheduler, waits
 * for it to finish, and returns what SyncLog printed meanwhile. Values are joined into the XML
 * unescaped, so they must not contain < or &. newDb and rows connect as sa with an empty password,
 * the same login that db writes into the config.
 */
package com.taltatro.dbsync;

import com.taltatro.dbsync.entity.DBInfo;
import com.taltatro.dbsync.entity.JobInfo;
import com.taltatro.dbsync.entity.VMInfo;
import com.taltatro.dbsync.log.SyncLog;
import com.taltatro.dbsync.utils.Tool;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.listeners.JobListenerSupport;

/**
 * 测试辅助：按 dbjobs.xml 的格式组装配置，像 DBSyncBuilder 一样读入，再由 Quartz 运行一次 JobTask。
 */
public class SyncTestSupport {
	/**
	 * Gives each newDb call a distinct database name, even across threads.
	 */
	private static final AtomicInteger dbCount = new AtomicInteger();

	/** 新建一个 Oracle 模式的 H2 内存库，执行建表等语句，返回其 url */
	public static String newDb(String... statements) throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection closes, so
		// later connections by url still see its tables. MODE=Oracle accepts the VARCHAR2 columns
		// the tests use.
		String url = "jdbc:h2:mem:db" + dbCount.incrementAndGet() + ";MODE=Oracle;DB_CLOSE_DELAY=-1";
		try (Connection conn = DriverManager.getConnection(url, "sa", ""); Statement stat = conn.createStatement()) {
			for (String sql : statements)
				stat.execute(sql);
		}
		return url;
	}

	/** 查询结果，每行各列以 | 连接 */
	public static List<String> rows(String url, String query) throws Exception {
		List<String> rows = new ArrayList<String>();
		// The Statement is not closed explicitly; under JDBC, closing the connection closes it.
		try (Connection conn = DriverManager.getConnection(url, "sa", ""); ResultSet rs = conn.createStatement().executeQuery(query)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					row.append(i > 1 ? "|" : "").append(rs.getString(i));
				rows.add(row.toString());
			}
		}
		return rows;
	}

	public static String db(String dbtype, String url) {
		// The driver is always H2, whatever dbtype names.
		return "<dbtype>" + dbtype + "</dbtype><driver>org.h2.Driver</driver><url>" + url
				+ "</url><username>sa</username><password></password>";
	}

	public static String vm(int port, String identity) {
		// The service name matches the one FileSyncTest binds on its VolumeServer.
		return "<url>127.0.0.1:" + port + "</url><identity>" + identity + "</identity><service>VolumnFactoryService</service>";
	}

	/** 一个 item，destTable 与 name 相同 */
	public static String item(String name, String srcSql, String key, String fields, String update, String operate, boolean direction) {
		return "<item><name>" + name + "</name><srcSql>" + srcSql + "</srcSql><destTable>" + name + "</destTable><destTableKey>"
				+ key + "</destTableKey><destTableFields>" + fields + "</destTableFields><destTableUpdate>" + update
				+ "</destTableUpdate><operate>" + operate + "</operate><direction>" + direction + "</direction></item>";
	}

	/** 运行一次任务，返回期间 SyncLog 输出的日志 */
	public static String runJob(String source, String dest, String srcVM, String destVM, String... items) throws Exception {
		Element root = DocumentHelper.parseText("<dbsync><source>" + source + "</source><dest>" + dest + "</dest><srcVM>" + srcVM
				+ "</srcVM><destVM>" + destVM + "</destVM><job>" + String.join("", items) + "</job></dbsync>").getRootElement();
		JobInfo jobInfo = new JobInfo();
		jobInfo.setName("test");
		// Only the items come from XML. The name is set directly and the cron is left null,
		// because a one-shot trigger runs the job.
		jobInfo.initJobItems(root.element("job"));
		JobDetail job = JobBuilder.newJob(JobTask.class).withIdentity("job-test", "TEST").build();
		job.getJobDataMap().put("srcDb", Tool.elementInObject(root.element("source"), new DBInfo()));
		job.getJobDataMap().put("destDb", Tool.elementInObject(root.element("dest"), new DBInfo()));
		job.getJobDataMap().put("srcVM", Tool.elementInObject(root.element("srcVM"), new VMInfo()));
		job.getJobDataMap().put("destVM", Tool.elementInObject(root.element("destVM"), new VMInfo()));
		job.getJobDataMap().put("jobInfo", jobInfo);
		job.getJobDataMap().put("logTitle", "[TEST]test ");

		Properties props = new Properties();
		// The scheduler gets its own name and one worker thread, so the single job runs on one
		// thread. shutdown removes it from Quartz's repository, so the next call builds a new one
		// under the same name.
		props.put("org.quartz.scheduler.instanceName", "SyncTest");
		props.put("org.quartz.threadPool.threadCount", "1");
		Scheduler sched = new StdSchedulerFactory(props).getScheduler();
		CountDownLatch done = new CountDownLatch(1);
		// jobWasExecuted is called after the run even if the job threw, so the latch always opens
		// once the single run ends.
		sched.getListenerManager().addJobListener(new JobListenerSupport() {
			public String getName() {
				return "done";
			}

			public void jobWasExecuted(JobExecutionContext context, JobExecutionException e) {
				done.countDown();
			}
		});
		StringWriter log = new StringWriter();
		// %m%n keeps only the message text, which the tests search with contains. The appender is
		// attached before scheduling so it catches every line of the run.
		WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
		SyncLog.logger.addAppender(appender);
		try {
			// A trigger with no schedule fires once, immediately, but only after start.
			sched.scheduleJob(job, TriggerBuilder.newTrigger().startNow().build());
			sched.start();
			// Waits at most 60 seconds, so a stuck job fails the test instead of hanging it.
			if (!done.await(60, TimeUnit.SECONDS))
				throw new AssertionError("job did not finish");
		} finally {
			// shutdown(true) waits for the job to finish before the appender is removed.
			// SyncLog.logger is static, so the removal keeps later runs out of this writer.
			sched.shutdown(true);
			SyncLog.logger.removeAppender(appender);
		}
		return log.toString();
	}
}
