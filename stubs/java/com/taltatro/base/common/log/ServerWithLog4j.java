// 替身：文件卷服务器所属平台的日志类（无任何仓库提供），只含 ORBHelper 用到的 logger。
package com.taltatro.base.common.log;

import org.apache.log4j.Logger;

public class ServerWithLog4j {
	public static Logger logger = Logger.getLogger(ServerWithLog4j.class);
}
