/*
 * Gson fills it from a payload; param holds nested JSON text.
 */
package com.talrivio.user.push;

public class PushMsg {

	public String title;
	public int action;	// 1: go to detail of order; 2: show html; 3: open main page
	public String param;
	public String msg;

}
