// 替身：文件卷服务器所属平台的公共配置类（无任何仓库提供），只含 ORBHelper 用到的 InstanceIdentity()。
package com.taltatro.base.common.resource;

public class CommonProperties {
	/**
	 * 实例标识，取自系统属性 InstanceIdentity，未设置时为空
	 */
	public static String InstanceIdentity() {
		return System.getProperty("InstanceIdentity", "");
	}
}
