package com.yy.mobile.perf.collect.controllers;

import com.yy.mobile.perf.collect.ConfigDef;
import com.yy.mobile.perf.collect.Utils;

/**
 * Creates the controller for a metric key of {@link ConfigDef.PerfDef}.
 */
public class Factory {

	/**
	 * Returns null for a key that names no metric.
	 */
	public static AbstractPerfController createController(String perfKey, AbstractPerfController.ICollectListener listener) {
		// Each PerfDef constant is tried in turn. Any other key, "none" included, falls through to
		// null.
		if (Utils.equal(perfKey, ConfigDef.PerfDef.MEMORY)) {
			return new MemoryController(listener);
		} else if (Utils.equal(perfKey, ConfigDef.PerfDef.THREADS)) {
			return new ThreadsController(listener);
		} else if (Utils.equal(perfKey, ConfigDef.PerfDef.CPU)) {
			return new CpuController(listener);
		} else if (Utils.equal(perfKey, ConfigDef.PerfDef.FLOW)) {
			return new FlowController(listener);
		}
		return null;
	}
}
