/*
 * Callback for task outcomes; the tasks shown pass EXCEPTION with the thrown exception as obj.
 */
package com.talrivio.user.task;

public interface ITaskCallback {
	public static final int SUCCESS = 1;
	public static final int EXCEPTION = 2;
	
	public void onCallBack(ITask task, int status, Object obj);
}
