/*
 * Task manager whose four lifecycle hooks (start, finish, cancel, exception) have empty bodies, so
 * it adds no handling of its own at those points.
 */
package com.ibm.svc.gui.rpc;

import com.ibm.evo.tasks.BaseTask;
import com.ibm.evo.tasks.TaskManager;
import com.ibm.svc.util.log.LogWriter;
import com.ibm.svc.util.log.LogWriterFactory;

public class SandboxTaskManager extends TaskManager
{
	private static LogWriter logwriter = LogWriterFactory.getDefaultLogger();

	@Override
	public void onTaskStart(BaseTask task) throws Exception {}

	@Override
	public void onTaskFinished(BaseTask task) throws Exception {}

	@Override
	public void onTaskCancelled(BaseTask task) {}

	@Override
	public void onTaskException(BaseTask task) {}

}
