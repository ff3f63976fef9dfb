package com.talrivio.user.logic;

/**
 * Receives the outcome of one manager request: success data or failure.
 */
public interface ManagerCallback {
	
	
	// Call if succ!
	void onSucc(Object obj);
	
	void onFail(Exception e);
}
