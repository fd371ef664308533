// 替身：平台文件卷服务器的最小可用替代品（平台无法在此获得）。
// 在 127.0.0.1:PORT 上提供命名服务 corbaloc::127.0.0.1:PORT/NameService，
// 以 IDENTITY+SERVICE 绑定 VolumnFactory，以 IDENTITY+LogonFactoryService 绑定 LogonFactory，
// 每个卷名对应一个本地目录，文件读写都在本地磁盘上真实进行。
// 用法：java -cp target/dbsync.jar stub.VolumeServer PORT IDENTITY SERVICE NAME=FOLDER [NAME=FOLDER...]
package stub;

import com.taltatro.corba.common.VCIError;
import com.taltatro.corba.framework.data.PvolumeInfo;
import com.taltatro.corba.framework.method.FrameworkService;
import com.taltatro.corba.framework.method.FrameworkServiceHelper;
import com.taltatro.corba.framework.method.FrameworkServicePOA;
import com.taltatro.corba.logon.method.LogonFactoryPOA;
import com.taltatro.corba.volumn.method.VolumnFactoryPOA;
import com.taltatro.corba.volumn.method.VolumnManagement;
import com.taltatro.corba.volumn.method.VolumnManagementHelper;
import com.taltatro.corba.volumn.method.VolumnManagementPOA;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.jacorb.naming.NamingContextImpl;
import org.omg.CORBA.ORB;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

public class VolumeServer {
	private static final int BLOCK = 32 * 1024; //FileSync 的区块大小

	public static void main(String[] args) throws Exception {
		List<PvolumeInfo> volumes = new ArrayList<PvolumeInfo>();
		for (int i = 3; i < args.length; i++) {
			int pos = args[i].indexOf('=');
			volumes.add(new PvolumeInfo(args[i].substring(0, pos), args[i].substring(pos + 1)));
		}
		Properties props = new Properties();
		props.put("org.omg.CORBA.ORBClass", "org.jacorb.orb.ORB");
		props.put("org.omg.CORBA.ORBSingletonClass", "org.jacorb.orb.ORBSingleton");
		props.put("OAIAddr", "127.0.0.1");
		props.put("OAPort", args[0]);
		ORB orb = ORB.init(new String[0], props);
		POA poa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
		poa.the_POAManager().activate();

		NamingContextImpl naming = new NamingContextImpl();
		naming.configure(((org.jacorb.orb.ORB) orb).getConfiguration());
		org.omg.CORBA.Object namingRef = poa.servant_to_reference(naming);
		((org.jacorb.orb.ORB) orb).addObjectKey("NameService", namingRef);
		NamingContextExt context = NamingContextExtHelper.narrow(namingRef);

		VolumnManagement management = VolumnManagementHelper.narrow(poa.servant_to_reference(new Management()));
		FrameworkService framework = FrameworkServiceHelper.narrow(poa.servant_to_reference(new FrameworkServicePOA() {
			public PvolumeInfo[] getAllPvolumes() {
				return volumes.toArray(new PvolumeInfo[0]);
			}
		}));
		context.rebind(context.to_name(args[1] + args[2]), poa.servant_to_reference(new VolumnFactoryPOA() {
			public VolumnManagement getVolumnService() {
				return management;
			}
		}));
		context.rebind(context.to_name(args[1] + "LogonFactoryService"), poa.servant_to_reference(new LogonFactoryPOA() {
			public FrameworkService getFrameworkService() {
				return framework;
			}
		}));
		System.out.println("VolumeServer 已启动：corbaloc::127.0.0.1:" + args[0] + "/NameService");
		orb.run();
	}

	static class Management extends VolumnManagementPOA {
		public boolean isFileExist(String path) {
			return new File(path).isFile();
		}

		public long getFileSize(String path) {
			return new File(path).length();
		}

		public long getCurrrentTimeMillions() {
			return System.currentTimeMillis();
		}

		public byte[] sendFile(String path, long start) throws VCIError {
			try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
				byte[] content = new byte[(int) Math.max(0, Math.min(BLOCK, file.length() - start))];
				file.seek(start);
				file.readFully(content);
				return content;
			} catch (IOException e) {
				throw new VCIError(e.getMessage(), new String[] { path });
			}
		}

		public void receiveFile(String path, byte[] content, long start, long time, long size) throws VCIError {
			File target = new File(path);
			if (target.getParentFile() != null)
				target.getParentFile().mkdirs();
			try (RandomAccessFile file = new RandomAccessFile(target, "rw")) {
				if (start == 0)
					file.setLength(0);
				file.seek(start);
				file.write(content);
			} catch (IOException e) {
				throw new VCIError(e.getMessage(), new String[] { path });
			}
		}
	}
}
