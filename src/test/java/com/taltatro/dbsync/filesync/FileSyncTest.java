/*
 * Starts two VolumeServer instances in daemon threads, one for a temporary source folder and one
 * for a destination folder. It then runs JobTask on the PLATFORMBTM_FILEOBJECT table to check that
 * a row's file is copied when it is new, is skipped when its row is unchanged or its file is
 * absent, and is copied back when direction is false. The servers and folders are set up once and
 * shared by all tests, so each test uses its own file name, from F1 to F4.
 */
package com.taltatro.dbsync.filesync;

import static com.taltatro.dbsync.SyncTestSupport.db;
import static com.taltatro.dbsync.SyncTestSupport.item;
import static com.taltatro.dbsync.SyncTestSupport.newDb;
import static com.taltatro.dbsync.SyncTestSupport.runJob;
import static com.taltatro.dbsync.SyncTestSupport.vm;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.VolumeServer;

public class FileSyncTest {
	private static final String TABLE = "CREATE TABLE PLATFORMBTM_FILEOBJECT (OID VARCHAR2(32) PRIMARY KEY, TS TIMESTAMP, FILEPATH VARCHAR2(255))";
	/**
	 * Every row has the same TS and the FILEPATH vol:/files. vol is the volume name each server
	 * maps to its folder, and writeFile puts each file at folder/files/OID.
	 */
	private static final String ROW = "INSERT INTO PLATFORMBTM_FILEOBJECT VALUES ('%s', TIMESTAMP '2026-01-01 10:00:00.5', 'vol:/files')";

	@TempDir
	static Path srcVol;
	@TempDir
	static Path destVol;
	private static String srcVM;
	private static String destVM;

	@BeforeAll
	public static void startVolumeServers() throws Exception {
		srcVM = startServer("SRC", srcVol);
		destVM = startServer("DEST", destVol);
	}

	private static String startServer(String identity, Path folder) throws Exception {
		int port;
		// Port 0 lets the system choose a free port, and the socket is closed again so the server
		// can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The arguments follow VolumeServer's PORT IDENTITY SERVICE NAME=FOLDER order and map
		// volume vol to this folder.
		String[] args = { String.valueOf(port), identity, "VolumnFactoryService", "vol=" + folder };
		Thread server = new Thread(() -> {
			try {
				VolumeServer.main(args);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// The server blocks in the ORB, so it runs as a daemon thread and does not keep the JVM
		// alive after the tests.
		server.setDaemon(true);
		server.start();
		// Polls up to 100 times, 100 ms apart (about 10 seconds), until the volume service can be
		// looked up. If the loop runs out, it returns without error and the tests fail later.
		for (int i = 0; i < 100; i++) {
			ORBHelper helper = new ORBHelper(false);
			helper.InitORB("127.0.0.1:" + port, identity);
			try {
				helper.getVolumnService("VolumnFactoryService");
				break;
			} catch (Exception e) {
				Thread.sleep(100);
			} finally {
				// Each attempt closes its helper, whether or not the lookup worked.
				helper.close();
			}
		}
		return vm(port, identity);
	}

	private static byte[] writeFile(Path vol, String oid, int size) throws Exception {
		byte[] content = new byte[size];
		// Seeding Random with size makes the content the same for a given size.
		new Random(size).nextBytes(content);
		Files.createDirectories(vol.resolve("files"));
		Files.write(vol.resolve("files").resolve(oid), content);
		return content;
	}

	private static String fileItem(String operate, boolean direction) {
		return item("PLATFORMBTM_FILEOBJECT", "SELECT OID, TS, FILEPATH FROM PLATFORMBTM_FILEOBJECT", "OID", "OID,TS,FILEPATH", "TS,FILEPATH", operate, direction);
	}

	@Test
	public void newFileIsCopiedBlockByBlock() throws Exception {
		// VolumeServer sends at most 32768 bytes per call, so 70000 bytes take three calls: 32768,
		// 32768 and 4464.
		byte[] content = writeFile(srcVol, "F1", 70000);
		// The destination table is empty, so row F1 is new.
		String log = runJob(db("oracle", newDb(TABLE, String.format(ROW, "F1"))), db("oracle", newDb(TABLE)), srcVM, destVM, fileItem("both", true));
		assertArrayEquals(content, Files.readAllBytes(destVol.resolve("files/F1")));
		assertTrue(log.contains("同步【PLATFORMBTM_FILEOBJECT】文件数： 1"), log);
	}

	@Test
	public void unchangedOrMissingFilesAreNotCopied() throws Exception {
		writeFile(srcVol, "F2", 100);
		// Both databases hold the same F2 row, so F2 is not copied even though the source file
		// exists.
		String log = runJob(db("oracle", newDb(TABLE, String.format(ROW, "F2"))), db("oracle", newDb(TABLE, String.format(ROW, "F2"))),
				srcVM, destVM, fileItem("update", true));
		assertFalse(Files.exists(destVol.resolve("files/F2")));
		assertTrue(log.contains("文件数： 0"), log);

		// F3's row is new, but the source volume has no F3 file, so the count stays 0.
		log = runJob(db("oracle", newDb(TABLE, String.format(ROW, "F3"))), db("oracle", newDb(TABLE)), srcVM, destVM, fileItem("both", true));
		assertTrue(log.contains("文件数： 0"), log);
	}

	@Test
	public void directionFalseCopiesFromDestinationVolume() throws Exception {
		// The file and its row are only on the destination side, so with direction false the file
		// has to appear in the source folder.
		byte[] content = writeFile(destVol, "F4", 40000);
		runJob(db("oracle", newDb(TABLE)), db("oracle", newDb(TABLE, String.format(ROW, "F4"))), srcVM, destVM, fileItem("both", false));
		assertArrayEquals(content, Files.readAllBytes(srcVol.resolve("files/F4")));
	}
}
