/*
 * Contract for a task that can be started with begin and given a callback for its outcome.
 */
package com.talrivio.user.task;

public interface ITask {
	public void begin();
	
	public void setCallback(ITaskCallback callback);
}
