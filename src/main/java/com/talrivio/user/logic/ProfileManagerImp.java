/*
 * Keeps the signed-in user's profile and sends each account request (auth code, login, logout,
 * token refresh, profile refresh, feedback, device upload, voucher list) to the shared HTTP
 * scheduler as an asynchronous task. Each request creates a fresh inner callback object and maps
 * it to the caller's ManagerCallback in that request's own map. When the task reports, the inner
 * object removes its entry and forwards SUCCESS to onSucc and EXCEPTION to onFail. Login state is
 * the "uid" entry in key-value storage plus a profile object saved to the "profile_info" file:
 * logout clears both, and a profile refresh rewrites both and rebuilds the cached MySelfInfo. A
 * static instance and a reference count let repeated constructions share one object until release
 * resets them.
 */
package com.talrivio.user.logic;

import android.content.Context;
import android.text.TextUtils;

import com.talrivio.user.com.ComInterface;
import com.talrivio.user.exception.ServerException;
import com.talrivio.user.kvstorage.KvFactory;
import com.talrivio.user.kvstorage.KvStorage;
import com.talrivio.user.model.MySelfInfo;
import com.talrivio.user.model.ProfileInfo;
import com.talrivio.user.net.HttpDecor;
import com.talrivio.user.net.HttpScheduler;
import com.talrivio.user.task.FeedBackTask;
import com.talrivio.user.task.GetVouchersListTask;
import com.talrivio.user.task.ITask;
import com.talrivio.user.task.ITaskCallback;
import com.talrivio.user.task.LoginTask;
import com.talrivio.user.task.LogoutTask;
import com.talrivio.user.task.RefreshProfileInfoTask;
import com.talrivio.user.task.RefreshTokenTask;
import com.talrivio.user.task.RequestAuthcodeTask;
import com.talrivio.user.task.UploadDeviceInfoTask;
import com.talrivio.user.util.LogUtil;
import com.talrivio.user.util.Utils;

import java.util.concurrent.ConcurrentHashMap;

public class ProfileManagerImp implements ProfileManager {
    
    private static final String TAG = ProfileManagerImp.class.getSimpleName();
    
    /**
     * Context used for key-value storage, the profile file and every scheduler lookup.
     */
    private Context mContext = null;
    
    /**
     * Shared object that getInstance returns: the first one constructed while this is null, and
     * again after release sets it back to null.
     */
    private static ProfileManagerImp mInstance = null;
    
    private KvStorage mKvStorage;

    private MySelfInfo mMyselfInfo;
    
    /**
     * Counts constructions since the last release; only a construction that sees 0 runs init.
     */
    private static volatile int mRef = 0;
    
    /**
     * Each of these maps links the inner task callback made for one request to the caller's
     * callback. An entry is added before scheduling and removed either when scheduling fails or
     * when the task reports back.
     */
    private ConcurrentHashMap<ITaskCallback, ManagerCallback> mRequestAuthcodeCallbackMap = new ConcurrentHashMap<ITaskCallback, ManagerCallback>();
    
    private ConcurrentHashMap<ITaskCallback, ManagerCallback> mLoginCallbackMap = new ConcurrentHashMap<ITaskCallback, ManagerCallback>();
    
    private ConcurrentHashMap<ITaskCallback, ManagerCallback> mLogoutCallbackMap = new ConcurrentHashMap<ITaskCallback, ManagerCallback>();
    
    private ConcurrentHashMap<ITaskCallback, ManagerCallback> mRefreshTokenCallbackMap = new ConcurrentHashMap<ITaskCallback, ManagerCallback>();
    
    private ConcurrentHashMap<ITaskCallback, ManagerCallback> mRefreshProFileInfoCallbackMap = new ConcurrentHashMap<ITaskCallback, ManagerCallback>();
   
    private ConcurrentHashMap<ITaskCallback, ManagerCallback> mRequestVoiceAuthcodeCallbackMap = new ConcurrentHashMap<ITaskCallback, ManagerCallback>();
    
    private ConcurrentHashMap<ITaskCallback, ManagerCallback> mUploadDeviceInfoCallbackMap = new ConcurrentHashMap<ITaskCallback, ManagerCallback>();
    
    private ConcurrentHashMap<ITaskCallback, ManagerCallback> mFeedbackCallbackMap = new ConcurrentHashMap<ITaskCallback, ManagerCallback>();

    private ConcurrentHashMap<ITaskCallback, ManagerCallback> mVoucharsListCallbackMap = new ConcurrentHashMap<ITaskCallback, ManagerCallback>();
    
    /**
     * Worked case: the first construction sees mRef 0, runs init, sets mRef to 1 and becomes
     * mInstance. A second construction keeps the existing mInstance, skips init and sets mRef to
     * 2, so getInstance on it still returns the first object.
     */
    ProfileManagerImp(Context context) {
        this.mContext = context;
        synchronized (this) {
            if (null == mInstance) {
                mInstance = this;
            }
        }
        if (0 == mRef) {
            init();
        }
        mRef++;
    }

    private void init() {
        // Storage must exist before initMySelfInfo, which reads the stored uid.
        mKvStorage = (KvStorage) KvFactory.createInterface(mContext);
        initMySelfInfo();
    } 
    
    /**
     * Rebuilds the cached MySelfInfo from the saved profile file. With no saved profile, the
     * MySelfInfo holds a null mProfileInfo.
     */
    private void initMySelfInfo(){
        ProfileInfo profileInfo = null;
        Object objProfileInfo = Utils.getOjbFromFile(mContext, "profile_info");
        if(objProfileInfo != null){
            profileInfo = (ProfileInfo)objProfileInfo;
            // The uid in key-value storage replaces the one in the saved object so the two agree;
            // it is the empty string when none is stored.
            profileInfo.uid = mKvStorage.getString("uid", "");
        }
        // A new MySelfInfo is made on every call, so after init getMyselfInfo returns a non-null
        // object until logout sets it to null.
        mMyselfInfo = new MySelfInfo();
        mMyselfInfo.mProfileInfo = profileInfo;
    }

    @Override
    public void release() {
        // Clearing both static fields makes the next construction become the shared instance and
        // run init again; the callback maps are left as they are.
        mInstance = null;
        mRef = 0;
    }

    @Override
    public ComInterface getInstance() {
        // Returns the shared static instance, which may be a different object from the one this is
        // called on.
        return mInstance;
    }

    @Override
    public boolean requestAuthcode(ManagerCallback callback, String phoneNum) {
        // A new wrapper per call is the map key, so two requests in flight at once keep separate
        // entries.
        RequestAuthcodeCallback requestAuthcodeCallback = new RequestAuthcodeCallback();
        RequestAuthcodeTask task = new RequestAuthcodeTask(requestAuthcodeCallback, mContext, phoneNum, 0);
        HttpScheduler httpScheduler = HttpDecor.getHttpScheduler(mContext);
        mRequestAuthcodeCallbackMap.put(requestAuthcodeCallback, callback);
        boolean success = httpScheduler.asyncConnect(task);
        // The caller's callback is stored before the task runs, so a fast reply still finds it. On
        // false it is taken out again and the caller gets no later callback.
        if (!success) {
            mRequestAuthcodeCallbackMap.remove(requestAuthcodeCallback);
        }
        return success;
    }
    
    @Override
    public boolean requestVoiceAuthcode(ManagerCallback callback, String phoneNum) {
        RequestVoiceAuthcodeCallback requestVoiceAuthcodeCallback = new RequestVoiceAuthcodeCallback();
        // Same task type as requestAuthcode; it differs only in passing 1 instead of 0 as the last
        // argument and in using its own callback map.
        RequestAuthcodeTask task = new RequestAuthcodeTask(requestVoiceAuthcodeCallback, mContext, phoneNum, 1);
        HttpScheduler httpScheduler = HttpDecor.getHttpScheduler(mContext);
        mRequestVoiceAuthcodeCallbackMap.put(requestVoiceAuthcodeCallback, callback);
        boolean success = httpScheduler.asyncConnect(task);
        if (!success) {
            mRequestVoiceAuthcodeCallbackMap.remove(requestVoiceAuthcodeCallback);
        }
        return success;
    }

    @Override
    public boolean login(ManagerCallback callback, String phoneNum, String authCode, String clientid) {
        // The login result is passed through unchanged; nothing here stores a uid or token, so
        // isLogIn stays false until a profile refresh writes the uid.
        LoginCallback loginCallback = new LoginCallback();
        LoginTask task = new LoginTask(loginCallback, mContext, phoneNum, authCode, clientid);
        HttpScheduler httpScheduler = HttpDecor.getHttpScheduler(mContext);
        mLoginCallbackMap.put(loginCallback, callback);
        boolean success = httpScheduler.asyncConnect(task);
        if (!success) {
            mLoginCallbackMap.remove(loginCallback);
        }
        return success;
    }
    
    @Override
    public boolean isLogIn(){
        // Login state is only whether a non-empty uid is stored; logout empties it and a
        // successful profile refresh sets it.
        return !TextUtils.isEmpty(mKvStorage.getString("uid", ""));
    }

    @Override
    public boolean logout(ManagerCallback callback, String token) {
        // Local state is cleared before the request is scheduled, so the user is logged out
        // locally even if asyncConnect returns false or the server call later fails.
        mKvStorage.putString("token", "");
        mKvStorage.putString("uid", "");
        mKvStorage.commit();
        Utils.saveOjbToFile(mContext, "profile_info", null);
        // getMyselfInfo returns null from here until a successful profile refresh rebuilds it.
        mMyselfInfo = null;
        LogoutCallback logoutCallback = new LogoutCallback();
        LogoutTask task = new LogoutTask(logoutCallback, mContext, token);
        HttpScheduler httpScheduler = HttpDecor.getHttpScheduler(mContext);
        mLogoutCallbackMap.put(logoutCallback, callback);
        boolean success = httpScheduler.asyncConnect(task);
        if (!success) {
            mLogoutCallbackMap.remove(logoutCallback);
        }
        return success;
    }

    @Override
    public boolean refreshToken(ManagerCallback callback, String token) {
        // The refreshed result goes to the caller as is; no token is written to storage here.
        RefreshTokenCallback refreshTokenCallback = new RefreshTokenCallback();
        RefreshTokenTask task = new RefreshTokenTask(refreshTokenCallback, mContext, token);
        HttpScheduler httpScheduler = HttpDecor.getHttpScheduler(mContext);
        mRefreshTokenCallbackMap.put(refreshTokenCallback, callback);
        boolean success = httpScheduler.asyncConnect(task);
        if (!success) {
            mRefreshTokenCallbackMap.remove(refreshTokenCallback);
        }
        return success;
    }

    @Override
    public MySelfInfo getMyselfInfo() {
        return mMyselfInfo;
    }

    @Override
    public boolean refreshProfileInfo(ManagerCallback callback, String token) {
        RefreshProfileCallback profileCallback = new RefreshProfileCallback();
        // Unlike the other tasks, this one gets no context.
        RefreshProfileInfoTask task = new RefreshProfileInfoTask(profileCallback, token);
        HttpScheduler httpScheduler = HttpDecor.getHttpScheduler(mContext);
        mRefreshProFileInfoCallbackMap.put(profileCallback, callback);
        boolean success = httpScheduler.asyncConnect(task);
        if (!success) {
            mRefreshProFileInfoCallbackMap.remove(profileCallback);
        }
        return success;
    }

    @Override
    public boolean feedback(ManagerCallback callback, String feedback) {
        FeedBackCallback taskCallBack = new FeedBackCallback();
        // Failures reach the caller as a ServerException rather than the raw task exception; see
        // FeedBackCallback.
        FeedBackTask task = new FeedBackTask(taskCallBack, mContext, feedback);
        HttpScheduler httpScheduler = HttpDecor.getHttpScheduler(mContext);
        mFeedbackCallbackMap.put(taskCallBack, callback);
        boolean  success = httpScheduler.asyncConnect(task);
        if(!success){
            mFeedbackCallbackMap.remove(taskCallBack);
        }
        return success;
    }

    @Override
    public boolean uploadDeviceInfo(ManagerCallback callback) {
        UploadDeviceInfoCallback uploadDeviceInfoCallback = new UploadDeviceInfoCallback();
        UploadDeviceInfoTask task = new UploadDeviceInfoTask(uploadDeviceInfoCallback, mContext);
        HttpScheduler httpScheduler = HttpDecor.getHttpScheduler(mContext);
        mUploadDeviceInfoCallbackMap.put(uploadDeviceInfoCallback, callback);
        boolean success = httpScheduler.asyncConnect(task);
        if (!success) {
            mUploadDeviceInfoCallbackMap.remove(uploadDeviceInfoCallback);
        }
        return success;
    }

    @Override
    public boolean getVouchersList(ManagerCallback callback, int page) {
        VouchersListCallback vouchersListCallback = new VouchersListCallback();
        // This task takes the context first and the callback second, the reverse of most tasks
        // here.
        GetVouchersListTask getVouchersListTask = new GetVouchersListTask(mContext, vouchersListCallback, page);
        HttpScheduler httpScheduler = HttpDecor.getHttpScheduler(mContext);
        mVoucharsListCallbackMap.put(vouchersListCallback, callback);
        boolean success = httpScheduler.asyncConnect(getVouchersListTask);
        if (!success) {
            mVoucharsListCallbackMap.remove(vouchersListCallback);
        }
        return success;
    }
    
    /**
     * SUCCESS forwards data to onSucc; EXCEPTION treats data as an Exception for onFail. Any other
     * code is ignored, but the map entry is still removed.
     */
    private class RequestAuthcodeCallback implements ITaskCallback {

        @Override
        public void onCallBack(ITask task, int result, Object data) {
            ManagerCallback callback = mRequestAuthcodeCallbackMap.remove(this);
            switch (result) {
            case SUCCESS:
                if (callback != null) {
                    callback.onSucc(data);
                }
                break;

            case EXCEPTION:
                // With EXCEPTION, data must be an Exception or this cast throws.
                LogUtil.d("exception = " + ((Exception) data).toString());
                if (callback != null) {
                    callback.onFail((Exception) data);
                }
                break;

            default:
                break;
            }
        }
    }
    
    /**
     * Same flow as RequestAuthcodeCallback, using the voice auth-code map.
     */
    private class RequestVoiceAuthcodeCallback implements ITaskCallback {

        @Override
        public void onCallBack(ITask task, int result, Object data) {
            ManagerCallback callback = mRequestVoiceAuthcodeCallbackMap.remove(this);
            switch (result) {
            case SUCCESS:
                if (callback != null) {
                    callback.onSucc(data);
                }
                break;

            case EXCEPTION:
                LogUtil.d("exception = " + ((Exception) data).toString());
                if (callback != null) {
                    callback.onFail((Exception) data);
                }
                break;

            default:
                break;
            }
        }
    }
    
    /**
     * Same flow as RequestAuthcodeCallback; the login data is forwarded without being stored.
     */
    private class LoginCallback implements ITaskCallback {

        @Override
        public void onCallBack(ITask task, int result, Object data) {
            ManagerCallback callback = mLoginCallbackMap.remove(this);
            switch (result) {
            case SUCCESS:
                if (callback != null) {
                    callback.onSucc(data);
                }
                break;

            case EXCEPTION:
                LogUtil.d("exception = " + ((Exception) data).toString());
                if (callback != null) {
                    callback.onFail((Exception) data);
                }
                break;

            default:
                break;
            }
        }
    }
    
    /**
     * Runs after logout has already cleared local state, so onFail here does not restore the
     * login.
     */
    private class LogoutCallback implements ITaskCallback {

        @Override
        public void onCallBack(ITask task, int result, Object data) {
            ManagerCallback callback = mLogoutCallbackMap.remove(this);
            switch (result) {
            case SUCCESS:
                if (callback != null) {
                    callback.onSucc(data);
                }
                break;

            case EXCEPTION:
                LogUtil.d("exception = " + ((Exception) data).toString());
                if (callback != null) {
                    callback.onFail((Exception) data);
                }
                break;

            default:
                break;
            }
        }
    }
    
    /**
     * Same flow as RequestAuthcodeCallback, using the token-refresh map.
     */
    private class RefreshTokenCallback implements ITaskCallback {

        @Override
        public void onCallBack(ITask task, int result, Object data) {
            ManagerCallback callback = mRefreshTokenCallbackMap.remove(this);
            switch (result) {
            case SUCCESS:
                if (callback != null) {
                    callback.onSucc(data);
                }
                break;

            case EXCEPTION:
                LogUtil.d("exception = " + ((Exception) data).toString());
                if (callback != null) {
                    callback.onFail((Exception) data);
                }
                break;

            default:
                break;
            }
        }
    }
    
    /**
     * The only callback here that changes local state before it notifies the caller.
     */
    private class RefreshProfileCallback implements ITaskCallback {

        @Override
        public void onCallBack(ITask task, int result, Object data) {
            ManagerCallback callback = mRefreshProFileInfoCallbackMap.remove(this);
            switch (result) {
            case SUCCESS:
                // With SUCCESS, data must be a non-null ProfileInfo; the uid read below would
                // fail otherwise.
                ProfileInfo profileInfo = (ProfileInfo)data;
                // An empty uid leaves the stored one untouched, so a profile without a uid does
                // not log the user out.
                if(!TextUtils.isEmpty(profileInfo.uid)){
                    mKvStorage.putString("uid", profileInfo.uid);
                    mKvStorage.commit();
                }
                // The file is written before initMySelfInfo, which reads it back and overlays the
                // stored uid.
                Utils.saveOjbToFile(mContext, "profile_info", profileInfo);
                // Rebuilding here also replaces a null left by logout, so getMyselfInfo works
                // again after a refresh.
                initMySelfInfo();
                // The caller is told only after storage, the file and the cache are updated, so it
                // can read getMyselfInfo at once.
                if (callback != null) {
                    callback.onSucc(data);
                }
                break;

            case EXCEPTION:
                LogUtil.d("exception = " + ((Exception) data).toString());
                if (callback != null) {
                    callback.onFail((Exception) data);
                }
                break;

            default:
                break;
            }
        }
    }
    
    /**
     * Same flow as RequestAuthcodeCallback, using the device-info map.
     */
    private class UploadDeviceInfoCallback implements ITaskCallback {

        @Override
        public void onCallBack(ITask task, int result, Object data) {
            ManagerCallback callback = mUploadDeviceInfoCallbackMap.remove(this);
            switch (result) {
            case SUCCESS:
                if (callback != null) {
                    callback.onSucc(data);
                }
                break;

            case EXCEPTION:
                LogUtil.d("exception = " + ((Exception) data).toString());
                if (callback != null) {
                    callback.onFail((Exception) data);
                }
                break;

            default:
                break;
            }
        }
    }
    
    private class FeedBackCallback implements ITaskCallback {

        @Override
        public void onCallBack(ITask task, int result, Object data) {
            ManagerCallback callback = mFeedbackCallbackMap.remove(this);
            switch (result) {
            case SUCCESS:
                if (callback != null) {
                    callback.onSucc(data);
                }
                break;

            case EXCEPTION:
                LogUtil.d("exception = " + ((Exception) data).toString());
                if (callback != null) {
                    // Only the message of the original exception is kept; its type and cause are
                    // dropped.
                    callback.onFail(new ServerException(((Exception) data).getMessage()));
                }
                break;

            default:
                break;
            }
        }
    }
    
    /**
     * Same flow as RequestAuthcodeCallback, using the voucher-list map.
     */
    private class VouchersListCallback implements ITaskCallback {

        @Override
        public void onCallBack(ITask task, int result, Object data) {
            ManagerCallback callback = mVoucharsListCallbackMap.remove(this);
            switch (result) {
            case SUCCESS:
                if (callback != null) {
                    callback.onSucc(data);
                }
                break;

            case EXCEPTION:
                LogUtil.d("exception = " + ((Exception) data).toString());
                if (callback != null) {
                    callback.onFail((Exception)data);
                }
                break;

            default:
                break;
            }
        }
    } 
}
