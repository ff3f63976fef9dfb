/*
 * Declares the profile and session operations: login, logout, profile and token refresh, text or
 * voice auth codes, device upload, feedback and a paged voucher list. getMyselfInfo and isLogIn
 * answer directly.
 */
package com.talrivio.user.logic;

import com.talrivio.user.com.ComInterface;
import com.talrivio.user.model.MySelfInfo;

public interface ProfileManager extends ComInterface {
	
	boolean login(ManagerCallback callback, String mobile, String authCode, String deviceId); 
	
	boolean logout(ManagerCallback callback, String token);
	
	boolean refreshProfileInfo(ManagerCallback callback, String token);
	
	MySelfInfo getMyselfInfo();
	
	boolean isLogIn();
	
	boolean requestAuthcode(ManagerCallback callback, String mobile);
	
	boolean requestVoiceAuthcode(ManagerCallback callback, String mobile);
	
	boolean refreshToken(ManagerCallback callback, String token);
	
	boolean uploadDeviceInfo(ManagerCallback callback);
	
	boolean feedback(ManagerCallback callback, String content);
	
	boolean getVouchersList(ManagerCallback callback,int page);

}
