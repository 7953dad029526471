/*
 * Holds two boolean constants, LOG_ENABLED and SEND_ENABLED, both true.
 */
package com.zentalia.easylink;

/**
 * 
 * easylink 配置参数
 * 
 * 
 */
public class EasylinkConfig {

	public static final boolean LOG_ENABLED = true;
	public static final boolean SEND_ENABLED = true;
	
}
