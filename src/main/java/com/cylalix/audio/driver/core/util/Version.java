package com.cylalix.audio.driver.core.util;

/**
 * VERSION_NAME is a compile-time constant, so code that reads it gets its value built in.
 */
public class Version {
	// 版本命名方式:
	// [主版本号].[子版本号].[修正版本号].[编译版本号]
	
	// 为app提供获取版本号功能，方便app提供用户版本号

	// 版本号
	public static final String VERSION_NAME = "V3.00.00.R3430";
}
