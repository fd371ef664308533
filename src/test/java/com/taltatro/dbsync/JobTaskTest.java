/*
 * Runs JobTask on pairs of H2 in-memory databases in Oracle mode and checks the destination rows
 * afterwards. It covers the insert, update and both operations, composite keys, the reversed
 * direction, logged failures with rollback, and OracleSync.executeSQL. Each call to newDb makes a
 * fresh database, so tests share no rows. NO_VM gives empty volume server settings.
 */
package com.taltatro.dbsync;

import static com.taltatro.dbsync.SyncTestSupport.db;
import static com.taltatro.dbsync.SyncTestSupport.item;
import static com.taltatro.dbsync.SyncTestSupport.newDb;
import static com.taltatro.dbsync.SyncTestSupport.rows;
import static com.taltatro.dbsync.SyncTestSupport.runJob;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltatro.dbsync.dbimpl.OracleSync;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class JobTaskTest {
	private static final String TABLE = "CREATE TABLE DEMO (ID VARCHAR2(10) PRIMARY KEY, NAME VARCHAR2(20), TS TIMESTAMP)";
	private static final String NO_VM = "<url></url><identity></identity><service></service>";

	private static String demoSource() throws Exception {
		// The doubled quote stores O'Hara. The .5 and .25 fractions show whether timestamps keep
		// their fractional seconds through the copy.
		return newDb(TABLE, "INSERT INTO DEMO VALUES ('1', 'new', TIMESTAMP '2026-01-01 10:00:00.5')",
				"INSERT INTO DEMO VALUES ('2', 'O''Hara', TIMESTAMP '2026-01-02 10:00:00.25')");
	}

	private static String demoDest() throws Exception {
		// Row 1 is in both databases with a different NAME and TS, which makes it the update case.
		// Row 2 is only in the source, which makes it the insert case.
		return newDb(TABLE, "INSERT INTO DEMO VALUES ('1', 'old', TIMESTAMP '2020-01-01 10:00:00.5')");
	}

	private static String demoItem(String operate, boolean direction) {
		// Matches on ID, inserts ID, NAME and TS, and updates NAME and TS.
		return item("DEMO", "SELECT ID, NAME, TS FROM DEMO", "ID", "ID, NAME, TS", "NAME, TS", operate, direction);
	}

	/**
	 * Syncs fresh demo databases with the given operation and returns the destination rows as
	 * "ID|NAME|TS" joined by commas.
	 */
	private static String syncDemo(String operate) throws Exception {
		String dest = demoDest();
		runJob(db("oracle", demoSource()), db("oracle", dest), NO_VM, NO_VM, demoItem(operate, true));
		return String.join(",", rows(dest, "SELECT ID, NAME, TS FROM DEMO ORDER BY ID"));
	}

	@Test
	public void jobMergesSourceRowsIntoDestination() throws Exception {
		String dest = demoDest();
		// With both, row 1 is overwritten and row 2 is added.
		String log = runJob(db("oracle", demoSource()), db("oracle", dest), NO_VM, NO_VM, demoItem("both", true));
		assertEquals(Arrays.asList("1|new|2026-01-01 10:00:00.5", "2|O'Hara|2026-01-02 10:00:00.25"),
				rows(dest, "SELECT ID, NAME, TS FROM DEMO ORDER BY ID"));
		// The log has to report the 2 source rows that were read.
		assertTrue(log.contains("同步【DEMO】查询到 2 条记录"), log);
	}

	@Test
	public void operateInsertOnlyAddsAndUpdateOnlyChanges() throws Exception {
		// With insert, row 2 is added and row 1 stays old. With update, row 1 changes and row 2 is
		// not added.
		assertEquals("1|old|2020-01-01 10:00:00.5,2|O'Hara|2026-01-02 10:00:00.25", syncDemo("insert"));
		assertEquals("1|new|2026-01-01 10:00:00.5", syncDemo("update"));
	}

	@Test
	public void compositeKeyMatchesOnEveryColumn() throws Exception {
		String table = "CREATE TABLE PAIR (K1 VARCHAR2(5), K2 VARCHAR2(5), V VARCHAR2(5), PRIMARY KEY (K1, K2))";
		String src = newDb(table, "INSERT INTO PAIR VALUES ('a', 'x', '1')", "INSERT INTO PAIR VALUES ('a', 'y', '2')");
		String dest = newDb(table, "INSERT INTO PAIR VALUES ('a', 'x', '0')", "INSERT INTO PAIR VALUES ('b', 'x', '9')");
		runJob(db("oracle", src), db("oracle", dest), NO_VM, NO_VM, item("PAIR", "SELECT K1, K2, V FROM PAIR", "K1,K2", "K1,K2,V", "V", "both", true));
		// a|x is updated to 1 only because K1 and K2 both match. a|y is inserted even though its
		// K1 matches. b|x is missing from the source and stays as it is.
		assertEquals(Arrays.asList("a|x|1", "a|y|2", "b|x|9"), rows(dest, "SELECT K1, K2, V FROM PAIR ORDER BY K1, K2"));
	}

	@Test
	public void directionFalseCopiesFromDestinationToSource() throws Exception {
		// The roles are swapped: the configured source holds the old data, so with direction false
		// it must end up equal to the configured destination.
		String src = demoDest();
		String dest = demoSource();
		runJob(db("oracle", src), db("oracle", dest), NO_VM, NO_VM, demoItem("both", false));
		assertEquals(rows(dest, "SELECT * FROM DEMO ORDER BY ID"), rows(src, "SELECT * FROM DEMO ORDER BY ID"));
	}

	@Test
	public void failuresAreLoggedAndLeaveDestinationUnchanged() throws Exception {
		String src = demoSource();
		String dest = demoDest();
		List<String> before = rows(dest, "SELECT * FROM DEMO");
		// mysql is an unrecognized destination type. jdbc:nosuch:db has no driver, so each
		// connection failure, on either side, is logged.
		assertTrue(runJob(db("oracle", src), db("mysql", dest), NO_VM, NO_VM, demoItem("both", true)).contains("不支持的数据库类型!"));
		assertTrue(runJob(db("oracle", "jdbc:nosuch:db"), db("oracle", dest), NO_VM, NO_VM, demoItem("both", true)).contains("请检查源数据连接!"));
		assertTrue(runJob(db("oracle", src), db("oracle", "jdbc:nosuch:db"), NO_VM, NO_VM, demoItem("both", true)).contains("请检查目标数据连接!"));
		// 第二行的 NAME 超出目标列长度：整批回滚，第一行也不更新
		String narrow = newDb("CREATE TABLE DEMO (ID VARCHAR2(10) PRIMARY KEY, NAME VARCHAR2(3), TS TIMESTAMP)",
				"INSERT INTO DEMO VALUES ('1', 'old', TIMESTAMP '2020-01-01 10:00:00.5')");
		String log = runJob(db("oracle", src), db("oracle", narrow), NO_VM, NO_VM, demoItem("both", true));
		assertTrue(log.contains("SQL执行出错"), log);
		// before was read from dest, and its single row equals narrow's starting row, so one list
		// checks both databases.
		assertEquals(before, rows(narrow, "SELECT * FROM DEMO"));
		assertEquals(before, rows(dest, "SELECT * FROM DEMO"));
	}

	@Test
	public void executeSQLRunsAllStatementsAndCommits() throws Exception {
		String url = newDb(TABLE);
		try (Connection conn = DriverManager.getConnection(url, "sa", "")) {
			// Autocommit is off, so a new connection sees the rows only if executeSQL commits.
			conn.setAutoCommit(false);
			new OracleSync().executeSQL(Arrays.asList("INSERT INTO DEMO (ID) VALUES ('a')", "INSERT INTO DEMO (ID) VALUES ('b')"), conn);
		}
		assertEquals(Arrays.asList("a", "b"), rows(url, "SELECT ID FROM DEMO ORDER BY ID"));
	}
}
