package com.yy.mobile.perf.collect.controllers;

/**
 * 结果定义
 */ 
public class ResultDef {

	/**
	 * Result keys for thread counts; totals, dalvik and native counts at the end of a task, plus
	 * the change since start.
	 */
	public static class ThreadInfoDef {
		/**
		 * the key for the total number of the threads
		 */
		public static final String NUM = "num";
		/**
		 * the key for the thread number for the java layer (android
		 * space,dalvik)
		 */
		public static final String DALVIK_NUM = "dnum";

		/**
		 * the key for the thread number for the native layer
		 */
		public static final String NATIVE_NUM = "nnum";

		/**
		 * Keys for end minus start values, which can be negative when threads exit.
		 */
		public static final String NUM_ADD = "numa";
		public static final String DALVIK_NUM_ADD = "dnuma";
		public static final String NATIVE_NUM_ADD = "nnuma";

		public static final String OVERFLOW_THREAD_DETAIL_INFO = "otdi";
	}

	/**
	 * These share the strings "num", "dnum" and "nnum" with ThreadInfoDef, so a result map must be
	 * read knowing which controller made it.
	 */
	public static class MemoryInfoDef {
		public static final String TOTAL_PSS = "num";// total pss
		public static final String DALVIK_PSS = "dnum";// dalvik pss
		public static final String NATIVE_PSS = "nnum";// native pss
	}

	/**
	 * Extends MemoryInfoDef so overflow reports use the same PSS keys plus the extra detail keys.
	 */
	public static class MemoryOverFlowInfoDef extends MemoryInfoDef {
		/**
		 * hprof file path
		 */
		public final static String HPROF_FULL_PATH = "hprofpath";
		/**
		 * all memory info string
		 */
		public final static String MEMORY_ALL_INFO = "allinfo";
	}

	public static class CpuInfoDef {
		/**
		 * the key for the cpu usage (percent)
		 */
		public static final String USE_RATE_PERCENT = "usp";
	}

	public static class FlowInfoDef {
		public static final String TOTAL_BYTES_ADD = "tlbytes";// total bytes
		public static final String RX_BYTES_ADD = "rxbytes";// 下载多少，下行流量
		public static final String TX_BYTES_ADD = "txbytes";// 上报多少，上行流量
	}

}
