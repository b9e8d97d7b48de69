/*
 * Shared constants: config file names, snap size, and cache sizes; the memory cache gets a tenth
 * of max heap.
 */
package com.talbetec.android.core;

public interface SnappyConsts {
	String CONFIG_FILE_PATH_PRD = "prd.config.properties";
	String CONFIG_FILE_PATH_STG = "stg.config.properties";
	long MARK_IN_OUT_RADIUS = 10 * 1000;
	int SNAP_WIDTH = 320;
	int SNAP_HEIGHT = 180;
	int MEM_CACHE_SIZE = (int) (Runtime.getRuntime().maxMemory()/10);
	int DISK_CACHE_SIZE = 15*1024*1024;
}
