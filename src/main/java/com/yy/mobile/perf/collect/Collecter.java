/*
 * Collects CPU, memory, thread and traffic metrics for named businesses and reports the ended
 * results through HiidoSDK. The constructor stores the app id, version and Application in
 * EnvSettings's static fields, so Utils helpers that read them depend on a Collecter having been
 * built first. Each public call goes to one NormalCollecter. It keeps an Item per business name
 * and hands each entry of a perfConfigs map to a controller shared per metric type. Controllers
 * call back through ICollectListener: end and watch results are turned into one long value and
 * reported, and overflow results go to the single registered IOverFlowListener.
 */
package com.yy.mobile.perf.collect;

import android.app.Application;

import com.yy.hiidostatis.api.HiidoSDK;
import com.yy.mobile.perf.collect.controllers.AbstractPerfController;
import com.yy.mobile.perf.collect.controllers.Factory;
import com.yy.mobile.perf.collect.controllers.ResultDef;
import com.yy.mobile.perf.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * 性能统计信息采集，每个性能指标以map形式输出，方便业务上使用和输出字段可能会有添加，也防止解析出错
 * 支持多个场景的采集
 */
public class Collecter {

	/**
	 * Each public method delegates to this single instance, so all businesses share its
	 * controllers and maps.
	 */
	private NormalCollecter mNormalCollecter;
	
	/**
	 * @param appId
	 * @param appVersion
	 */
	public Collecter(Application application, String appId, String appVersion){
		// These are static, so building a second Collecter overwrites the values seen by every
		// user of EnvSettings.
		EnvSettings.sAppId = appId;
		EnvSettings.sVersion = appVersion;
		EnvSettings.sApplication = application;
		
		mNormalCollecter = new NormalCollecter();
	}
	
	/**
	 * 开始统计，统计结果值定期通知给业务
	 * perf map结构如下：
	 * key   性能指标项   value  每个指标项的配置项map
	 * key 参数名 value 参数配置值
	 * @param bussiness 业务名字，方便多个业务同时进行进行结果区分
	 */
	public void startMonitor(int scode, final String bussiness, final HashMap<String, HashMap<String, String>> perfConfigs, final HashMap<String, String> statMap){
		this.mNormalCollecter.startMonitor(scode, bussiness, perfConfigs, statMap);
	}
	
	/**
	 * 结束统计，统计结果通知给业务
	 * @param bussiness 业务名字，方便多个业务同时进行进行结果区分
	 */
	public void endMonitor(final String bussiness){
		this.mNormalCollecter.endMonitor(bussiness);
	}
	
	/**
	 * 取消统计
	 * @param bussiness 业务名字
	 */
	public void cancleMonitor(final String bussiness){
		this.mNormalCollecter.cancleMonitor(bussiness);
	}
	
	
	/**
	 * 某个时间点的统计值回调回来，不需要手动取消
	 * @param bussiness 业务名字
	 * @param perfMonitorConfig 性能统计配置，key对应一定的值，具体参考ConfigDef
	 */
	public void watch(int scode, final String bussiness, final HashMap<String, HashMap<String, String>> perfMonitorConfig, final HashMap<String, String> statMap){
		this.mNormalCollecter.watch(scode, bussiness, perfMonitorConfig, statMap);
	}
	
	/**
	 * Callbacks come from NormalCollecter.onOverFlowCatched for overflows reported by any
	 * controller set up through catchOverFlow.
	 */
	public static interface IOverFlowListener{
		/**
		 * 上报OverFlow结果
		 * @param type overFlow类型
		 * @param statConfigs 性能配置项
		 * @param overFlowResults 具体overFlow上报数据 perfType有不同的key，具体值的含义，和每个具体性能项统计项一样
		 */
		public void onOverFlowCatched(String type, HashMap<String, String> statConfigs, HashMap<String, String> overFlowResults);
	}
	/**
	 * 方便第三方快速catch一些重大overFlow
	 * 注册监听，和结果处理监听
	 * @param listener
	 * @param perfConfigs
	 */
	public void catchOverFlow(final IOverFlowListener listener, final HashMap<String, HashMap<String, String>> perfConfigs){
		this.mNormalCollecter.monitorOverFlow(listener, perfConfigs);
	}
	/**
	 * Tells every controller created so far, whether or not it was set up by catchOverFlow, to
	 * stop overflow monitoring.
	 */
	public void cancleCatchOverFlow(){
		this.mNormalCollecter.cancleMonitorOverFlow();
	}
	
	private static class NormalCollecter implements AbstractPerfController.ICollectListener {
		private final static String TAG = "NormalCollecter";
		/**
		 * Holds at most one controller per metric type, as getController guarantees. Entries are
		 * never removed, so end, cancel and overflow-cancel calls reach every type ever requested.
		 */
		private final ArrayList<AbstractPerfController> mControllers = new ArrayList<AbstractPerfController>();
		
		/**
		 * All three maps are keyed by business name and each is guarded by locking on the map
		 * itself.
		 */
		private HashMap<String, Item> mWatchBussinessStats = new HashMap<String, Item>();
		private HashMap<String, Item> mMonitorBussinessStats = new HashMap<String, Item>();
		/**
		 * endMonitor moves items here, and onMonitorEnded reads them from here.
		 */
		private HashMap<String, Item> mMonitorEndedBussinessStats = new HashMap<String, Item>();
		/**
		 * Only one listener is kept, and a later monitorOverFlow call replaces it. It is volatile
		 * so onOverFlowCatched sees the latest value.
		 */
		private volatile IOverFlowListener mOverFlowListener;
		/**
		 * 开始统计，统计结果值定期通知给业务
		 * perf map结构如下：
		 * key   性能指标项   value  每个指标项的配置项map
		 * key 参数名 value 参数配置值
		 * @param bussiness 业务名字，方便多个业务同时进行进行结果区分
		 * @param scode 在hiido上统计，需要的参数
		 * @param statMap 做统计分析，需要的参数
		 */
		public void startMonitor(int scode, final String bussiness, final HashMap<String, HashMap<String, String>> perfConfigs, final HashMap<String, String> statMap){
			// An empty name or an empty config map makes the call a no-op: no Item is stored and
			// no controller is touched.
			if(bussiness == null || bussiness.length() == 0 || perfConfigs == null || perfConfigs.size() == 0 ){
				return ;
			}
			
			//防止两个相同业务同时监控
			final Item item = new Item(scode, bussiness, perfConfigs, statMap);
			// Cancel runs before the put. Running it afterwards would remove the new Item and
			// leave any earlier run of the same business still active in the controllers.
			this.cancleMonitor(bussiness);
			synchronized(this.mMonitorBussinessStats){
				this.mMonitorBussinessStats.put(bussiness, item);
			}
			
			// Each key names a metric type. Keys for which getController yields null are skipped
			// silently.
			Set<String> perfKeys = perfConfigs.keySet();
			AbstractPerfController controller = null;
			for(String key : perfKeys){
				controller = this.getController(key);
				if(controller != null){
					controller.startMonitor(bussiness, perfConfigs.get(key));
				}
			}
		}
		/**
		 * Returns the single shared controller for a metric type, creating and caching it on first
		 * use. The method's lock spans the lookup and the add, so two threads asking for a new type
		 * at once get the same one.
		 */
		private synchronized AbstractPerfController getController(String perfKey) {
			if(perfKey == null){
				return null;
			}
			
			AbstractPerfController result = null;
			
			synchronized(this.mControllers){
				// The do/while(false) lets break leave the search early when the list is empty.
				do{
					if(this.mControllers.size() <= 0){
						break;
					}
					
					for(AbstractPerfController controller : this.mControllers){
						if(Utils.equal(controller.getType(), perfKey)){
							result = controller;
							break;
						}
					}
				}while(false);
			}
			
			// Factory is called outside the inner lock but inside the method lock, so no second
			// controller of the same type can be added meanwhile.
			if(result == null){
				result = Factory.createController(perfKey, this);
				if(result != null){
					synchronized(this.mControllers){
						this.mControllers.add(result);
					}
				}
			}
			
			return result;
		}
		
		/**
		 * 结束统计，统计结果通知给业务
		 * @param bussiness 业务名字，方便多个业务同时进行进行结果区分
		 */
		public void endMonitor( final String bussiness){
			// The item is moved to the ended map so onMonitorEnded can still find its scode and
			// statMap after the monitor is gone.
			Item item;
			synchronized(this.mMonitorBussinessStats){
				item = this.mMonitorBussinessStats.remove(bussiness);
			}
			if(item != null){
				synchronized(this.mMonitorEndedBussinessStats){
					this.mMonitorEndedBussinessStats.put(bussiness, item);
				}
			}
			
			// Every controller is told to end this business, including types it never started, and
			// each controller decides what that means. A null name skips this step.
			synchronized(this.mControllers){
				if(bussiness != null && this.mControllers.size() > 0){
					for(AbstractPerfController controller : this.mControllers){
						controller.endMonitor(bussiness);
					}
				}
			}
		}
		
		/**
		 * 取消统计
		 * @param bussiness 业务名字
		 */
		public void cancleMonitor( final String bussiness){
			// Only the active item is dropped. An earlier ended item for this name stays in
			// mMonitorEndedBussinessStats, and watch items are untouched.
			synchronized(this.mMonitorBussinessStats){
				this.mMonitorBussinessStats.remove(bussiness);
			}
			
			synchronized(this.mControllers){
				if(bussiness != null && this.mControllers.size() > 0){
					for(AbstractPerfController controller : this.mControllers){
						controller.cancleMonitor(bussiness);
					}
				}
			}
		}
		/**
		 * 某个时间点的统计值回调回来，不需要手动取消
		 * @param bussiness 业务名字
		 * @param perfConfigs 性能统计配置，key对应一定的值，具体参考ConfigDef
		 */
		public void watch(int scode, final String bussiness, final HashMap<String, HashMap<String, String>> perfConfigs, final HashMap<String, String> statMap){
			if(bussiness == null || bussiness.length() == 0 || perfConfigs == null || perfConfigs.size() == 0 ){
				return ;
			}
			
			Item item = new Item(scode, bussiness, perfConfigs, statMap);
			// A second watch with the same name replaces the Item without cancelling the first
			// one, so results for either are reported with the newer scode and statMap.
			synchronized(this.mWatchBussinessStats){
				this.mWatchBussinessStats.put(bussiness, item);
			}
			
			Set<String> perfKeys = perfConfigs.keySet();
			AbstractPerfController controller = null;
			for(String key : perfKeys){
				controller = this.getController(key);
				if(controller != null){
					controller.watch(bussiness, perfConfigs.get(key));
				}
			}
		}
		
		public void monitorOverFlow(IOverFlowListener listener, HashMap<String, HashMap<String, String>> perfConfigs){
			if(perfConfigs == null || perfConfigs.size() == 0 || listener == null){
				return ;
			}
			
			// The listener is stored before the controllers are set up, so overflows they report
			// right away are not lost.
			this.mOverFlowListener = listener;
			Set<String> perfKeys = perfConfigs.keySet();
			AbstractPerfController controller = null;
			for(String key : perfKeys){
				controller = this.getController(key);
				if(controller != null){
					controller.monitorOverFlow(perfConfigs.get(key));
				}
			}
		}
		
		public void cancleMonitorOverFlow(){
			synchronized(this.mControllers){
				if(this.mControllers.size() > 0){
					for(AbstractPerfController controller : this.mControllers){
						controller.cancleMonitorOverFlow();
					}
				}
			}
		}
		
		/**
		 * The start and cancel callbacks only log, and only in debuggable builds.
		 */
		@Override
		public void onMonitorStarted(String perfType, String bussiness, HashMap<String, String> perfMonitorConfig) {
			if(Utils.isApkDebugable()){
				Log.d(TAG, "onMonitorStarted perfType:" + perfType + " bussiness:" + bussiness + " perfMonitorConfig:" + (perfMonitorConfig != null ? perfMonitorConfig.toString() : "null") );
			}
		}
		@Override
		public void onMonitorCancled(String perfType, String bussiness, HashMap<String, String> perfMonitorConfig) {
			if(Utils.isApkDebugable()){
				Log.d(TAG, "onMonitorCancled perfType:" + perfType + " bussiness:" + bussiness + " perfMonitorConfig:" + (perfMonitorConfig != null ? perfMonitorConfig.toString() : "null") );
			}
		}
		@Override
		public void onMonitorEnded(String perfType, String bussiness, HashMap<String, String> perfMonitorConfig, HashMap<String, String> results) {
			if(Utils.isApkDebugable()){
				Log.d(TAG, "onMonitorEnded perfType:" + perfType + " bussiness:" + bussiness + " results:" + (results != null ? results.toString() : "null") + " perfMonitorConfig:" + (perfMonitorConfig != null ? perfMonitorConfig.toString() : "null"));
			}
			
			Item item;
			// The lookup uses the ended map, not the active one. endMonitor moves the Item before
			// it calls the controllers, so a result reported during that call still finds it.
			synchronized(this.mMonitorEndedBussinessStats){
				item = this.mMonitorEndedBussinessStats.get(bussiness);
			}
			if(item != null){
				MetricsStatHelper.addMonitorStat(item.scode, perfType, bussiness, perfMonitorConfig, results, item.statMap);
			}
		}
		@Override
		public void onOverFlowCatched(String perfType, HashMap<String, String> perfMonitorConfig, HashMap<String, String> results) {
			if(this.mOverFlowListener != null){
				this.mOverFlowListener.onOverFlowCatched(perfType, perfMonitorConfig, results);
			}
		}
		@Override
		public void onWatchEnded(String perfType, String bussiness, HashMap<String, String> perfMonitorConfig, HashMap<String, String> results) {
			if(Utils.isApkDebugable()){
				Log.d(TAG, "onWatchEnded perfType:" + perfType + " bussiness:" + bussiness + " results:" + (results != null ? results.toString() : "null") + " perfMonitorConfig:" + (perfMonitorConfig != null ? perfMonitorConfig.toString() : "null"));
			}
			
			Item item;
			// The watch Item stays in the map after reporting, so later watch results for the same
			// name reuse its scode and statMap.
			synchronized(this.mWatchBussinessStats){
				item = this.mWatchBussinessStats.get(bussiness);
			}
			if(item != null){
				MetricsStatHelper.addWatchStat(item.scode, perfType, bussiness, perfMonitorConfig, results, item.statMap);
			}
		}
		
		/**
		 * 统计信息类
		 */
		private static class Item{
			public int scode;
			public String bussiness;
			public HashMap<String, HashMap<String, String>> perfConfigs;
			public HashMap<String, String> statMap;
			public Item(int theScode, String theBussiness, HashMap<String, HashMap<String, String>> thePerfConfigs, HashMap<String, String> theStatMap){
				this.scode = theScode;
				this.bussiness = theBussiness;
				this.perfConfigs = thePerfConfigs;
				this.statMap = theStatMap;
			}
		}
		/**
		 * 给指标做运行中统计
		 */
		private static class MetricsStatHelper{
			public static void addMonitorStat(int scode, String perfType, String bussiness, HashMap<String, String> perfMonitorConfig, HashMap<String, String> results, HashMap<String, String> statMap){
				MetricsStatHelper.addStat(scode, perfType, bussiness, perfMonitorConfig, results, statMap);
			}
			public static void addWatchStat(int scode, String perfType, String bussiness, HashMap<String, String> perfMonitorConfig, HashMap<String, String> results, HashMap<String, String> statMap){
				MetricsStatHelper.addStat(scode, perfType, bussiness, perfMonitorConfig, results, statMap);
			}
			/**
			 * Reads one field of the result map for each metric type, parses it as a long and
			 * reports it. For example, memory results with TOTAL_PSS "52340" report 52340. "12.5"
			 * throws, is logged and reports nothing. A parsed value of -1 is treated the same as a
			 * missing one.
			 */
			private static void addStat(int scode, String perfType, String bussiness, HashMap<String, String> perfMonitorConfig, HashMap<String, String> results, HashMap<String, String> statMap){
				if(results != null && results.size() > 0){
					do{
						String resultStr = null;
						long value = -1;
						
						// Types other than these four leave resultStr null, so nothing is reported
						// for them.
						if(Utils.equal(perfType, ConfigDef.PerfDef.CPU)){
							resultStr = results.get(ResultDef.CpuInfoDef.USE_RATE_PERCENT);
						}else if(Utils.equal(perfType, ConfigDef.PerfDef.FLOW)){
							resultStr = results.get(ResultDef.FlowInfoDef.TOTAL_BYTES_ADD);
						}else if(Utils.equal(perfType, ConfigDef.PerfDef.MEMORY)){
							resultStr = results.get(ResultDef.MemoryInfoDef.TOTAL_PSS);
						}else if(Utils.equal(perfType, ConfigDef.PerfDef.THREADS)){
							resultStr = results.get(ResultDef.ThreadInfoDef.NUM);
						}
						
						if(resultStr != null && resultStr.length() > 0){
							try {
								value = Long.valueOf(resultStr);
							} catch (Exception e) {
								Log.e("MetricsStatHelper", e, "data error!");
							}
						}
						
						if(value == -1){
							break;
						}
						
						Log.d("MetricsStatHelper", "scode:"+ scode + " addStat business:" + bussiness + " perfType:" + perfType + " value:" + value);
						// Reports with scode, the business name and perfType as keys, plus the
						// value. statMap and the config are not passed on.
						HiidoSDK.instance().reportSrcData(scode, bussiness, perfType, value, null);
					}while(false);
				}
			}
		}
	}
}
