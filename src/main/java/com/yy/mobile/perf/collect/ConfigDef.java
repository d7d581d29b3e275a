/*
 * String keys for Collecter's config maps. PerfDef names the metric types that are compared
 * against perfConfigs keys, and the nested classes hold each type's option keys.
 */
package com.yy.mobile.perf.collect;

/**
 * 用于配置监控项的配置集合，供Collect使用
 */
public class ConfigDef {
	/**
	 * These values are also what controllers return from getType.
	 */
	public static class PerfDef{
		public static final String CPU 		= "cpu";
		public static final String MEMORY 	= "memory";
		public static final String THREADS 	= "threads";
		public static final String FLOW 	= "flow";
	}
	
	public static class CpuPerfConfigDef{
	}
	public static class MemoryPerfConfigDef{
		//当前内存溢出数
		public static final String OVER_FLOW_NUM 		= "overflownum";
		//当前dalvik内存溢出数
		public static final String DALVIK_OVER_FLOW_NUM = "doverflownum";

	}
	public static class ThreadsPerfConfigDef{
		//当前线程溢出数
		public static final String OVER_FLOW_NUM 		= "overflownum";
	}
	public static class FlowPerfConfigDef{
	}
}
