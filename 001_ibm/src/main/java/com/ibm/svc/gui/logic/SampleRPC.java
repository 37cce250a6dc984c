/*
 * Serves static RPC calls that return sample data: echoes, a delayed fixed list, randomly
 * generated disk beans and counts, a demo task, and an in-memory pool and volume tree. Each change
 * to the tree is published as a ResourceEvent through PollingManager, so polling clients see pools
 * and volumes being created and deleted. The tree lives in the shared static rootNode, which only
 * getPoolTree creates, so getPoolTree must run before addPool, addVolume, removePool or
 * removeVolume.
 */
package com.ibm.svc.gui.logic;

import com.ibm.evo.events.PollingManager;
import com.ibm.evo.events.ResourceEvent;
import com.ibm.evo.grid.GridSnapshotManager;
import com.ibm.evo.json.annotations.DetailedProperty;
import com.ibm.evo.json.annotations.JSONSerializable;
import com.ibm.evo.json.helpers.BeanUtils;
import com.ibm.evo.tasks.BaseTask;
import com.ibm.evo.tasks.TaskManager;
import com.ibm.evo.tree.INode;
import com.ibm.sample.MDiskBean;
import com.ibm.sample.vdiskpooltree.PoolNode;
import com.ibm.sample.vdiskpooltree.RootNode;
import com.ibm.sample.vdiskpooltree.VolumeNode;
import com.ibm.svc.gui.logic.tasks.DemoTask;
import com.ibm.svc.util.log.LogLevel;
import com.ibm.svc.util.log.LogWriter;
import com.ibm.svc.util.log.LogWriterFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SampleRPC extends BaseRPC
{
	
	private static LogWriter logwriter = LogWriterFactory.getDefaultLogger();
	
	/**
	 * Drops whatever GridSnapshotManager holds under purgeKey.
	 */
	public static void purgeMemorySnapshot(String purgeKey) 
	{
		GridSnapshotManager.remove(purgeKey);		
	}
	
	public static String echoTest(String value)
	{
		return value;
	}
	
	/**
	 * Blocks the calling thread for delay milliseconds before echoing; an interrupt during the
	 * sleep surfaces as InterruptedException.
	 */
	public static String echoTest(String value, long delay) throws InterruptedException
	{
		Thread.sleep(delay);
		return value;
	}
	
	/**
	 * Blocks for about three seconds, then returns a fresh four-element array built by splitting
	 * the literal on commas.
	 */
	public static String[] getFishies() throws InterruptedException
	{
		Thread.sleep(3000);
		return "salmon,tuna,cod,fishsticks".split(",");
	}
	
	/**
	 * Annotated to ignore DetailedProperty, while getMDisksExtended carries no ignore, so the two
	 * calls return the same kind of list under different serialization settings.
	 */
	@JSONSerializable(ignore=DetailedProperty.class)
	public static List<MDiskBean> getMDisks()
	{
		MDiskBean.Status[] statuses = MDiskBean.Status.values();
		MDiskBean.Mode[] modes = MDiskBean.Mode.values();
		ArrayList<MDiskBean> ret = new ArrayList<MDiskBean>();
		// Builds 50 beans with ids 0 to 49; size, flag, status, mode and description are drawn
		// anew on every call, and about half the descriptions are empty.
		for (int i=0; i < 50; i++)
		{
    		MDiskBean bean = new MDiskBean(i,
    			i == 20 ? "<input type='text' />mdisk"+ i : "mdisk" + i,
    			(long) randomInt(1000000),
    			Math.random() > 0.5,
    			statuses[randomInt(statuses.length)],
    			modes[randomInt(modes.length)],
    			Math.random() > 0.5 ? "" : "Description"+randomInt(500) + "," + randomInt(1),
    			"detailedValue");
    		ret.add(bean);
		}
		return ret;
	}
	
	@JSONSerializable
	public static List<MDiskBean> getMDisksExtended()
	{
		return SampleRPC.getMDisks();
	}
	
	/**
	 * Returns 13 entries: eight resource keys with a random count, and five keys set to 1 or 0
	 * with even odds.
	 */
	public static Object getCounts()
	{
		logwriter.logEntry(LogLevel.DEBUG_MAX);
    	HashMap<String, Integer> out = new HashMap<String, Integer>();
    	String[] values =
    		new String[]{"internal", "external",  
    					 "pool", 	 "mdisk",	 
    					 "volume",   "fchost",     
    					 "iscsihost","host"};
    	for (String s : values)
    		out.put(s,  randomInt(40));
    	
    	String[] valuesRA =
    		new String[]{"createVolumes","configISCSI",
    					 "email",		 "migrate",
    					 "auth"};
    	for (String s : valuesRA)
    		out.put(s,  (Math.random() > 0.5) ? 1 : 0);
    	
    	logwriter.logExit(LogLevel.DEBUG_MAX);
    	return out;
	}
	
	/**
	 * Hands the new task to TaskManager.addTask and returns that same instance, so the caller can
	 * track its progress and result.
	 */
	public static BaseTask demoAction(boolean shouldSucceed)
	{
		logwriter.logEntry(LogLevel.DEBUG_MAX);
		
		DemoTask task = new DemoTask(shouldSucceed);
		TaskManager.addTask(task);
		
		logwriter.logExit(LogLevel.DEBUG_MAX);
		return task;
	}
	
	/**
	 * Shared by every call and null until getPoolTree first runs.
	 */
	private static RootNode rootNode = null;
	
	public static INode getPoolTree()
	{
		if ( rootNode == null ) rootNode = new RootNode();
		return rootNode;
	}
	
	/**
	 * addPool can return null, in which case no event is queued; otherwise the event's resource
	 * type is the bean class's simple name.
	 */
	public static void addPool() throws BeanUtils.BeanException
	{
		PoolNode pool = rootNode.addPool();
		if (pool != null)
		{
			ResourceEvent event = new ResourceEvent(ResourceEvent.EventType.CREATED, pool.getBeanBag());
			event.setResourceType(pool.getBeanBag().getBeanClass().getSimpleName());
			PollingManager.addEvent(event);
		}
	}
	
	public static void addVolume(Integer poolId) throws BeanUtils.BeanException
	{
		// Pools are looked up by the string form of the id, so poolId 3 finds child "3"; an
		// unknown id does nothing.
		PoolNode pool = rootNode.findChild(poolId.toString());
		if (pool != null) {
			VolumeNode volume = pool.addVolume();
			if (volume != null) {
				ResourceEvent event = new ResourceEvent(ResourceEvent.EventType.CREATED, volume.getBeanBag());
				event.setResourceType(volume.getBeanBag().getBeanClass().getSimpleName());
				PollingManager.addEvent(event);
			}
		}
	}
	
	public static void removePool(Integer id) throws BeanUtils.BeanException
	{
		String idStr = id.toString();
		PoolNode pool = rootNode.findChild(idStr);
		// The delete event is sent only when the lookup succeeds and removePool reports that it
		// removed the pool.
		if (pool != null && rootNode.removePool(pool)) {
			ResourceEvent event = new ResourceEvent(ResourceEvent.EventType.DELETED, pool.getBeanBag());
			event.setResourceType(pool.getBeanBag().getBeanClass().getSimpleName());
			PollingManager.addEvent(event);
		}			
	}
	
	/**
	 * Checks every pool, and each pool whose child matches the id and removes it queues its own
	 * delete event.
	 */
	public static void removeVolume(Integer id) throws BeanUtils.BeanException
	{
		String idStr = id.toString();
		for (PoolNode pool : rootNode.getChildren()) {
			VolumeNode volume = pool.findChild(idStr);
			if (volume != null && pool.removeVolume(volume)) {
				ResourceEvent event = new ResourceEvent(ResourceEvent.EventType.DELETED, volume.getBeanBag());
				event.setResourceType(volume.getBeanBag().getBeanClass().getSimpleName());
				PollingManager.addEvent(event);
			}				
		}
	}
	
}
