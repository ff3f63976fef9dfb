/*
 * Passes the screen's profile actions (login, logout, token refresh, text and voice auth-code
 * requests, profile refresh and feedback) to a ProfileManager and reports each outcome to the UI
 * as a Handler message whose what is one of the MSG_ constants. Each action has its own callback.
 * On success it posts the result object as msg.obj, and on failure it posts only the code. The
 * login, refresh and logout callbacks first write "token" and "uid" into the key-value store, and
 * logout, refreshToken and refreshProfileInfo read the token back from that store. The same store
 * also keeps the last chosen shop id per region and class.
 */
package com.talrivio.user.view;

import android.content.Context;
import android.os.Handler;
import android.util.Pair;

import com.talrivio.user.kvstorage.IKvStorage;
import com.talrivio.user.kvstorage.KvFactory;
import com.talrivio.user.logic.ManagerCallback;
import com.talrivio.user.logic.ProfileManager;
import com.talrivio.user.logic.ProfileManagerFactory;
import com.talrivio.user.model.MySelfInfo;
import com.talrivio.user.model.ProfileInfo;

public class ProfileController extends LogicController {

    /**
     * Codes come in pairs: the odd value is the success message carrying the manager's result in
     * obj, and the next even value is the failure message, which carries no obj.
     */
    public static final int MSG_LOGIN_SUCC = 1;

    public static final int MSG_LOGIN_FAIL = 2;

    public static final int MSG_LOGOUT_SUCC = 3;

    public static final int MSG_LOGOUT_FAIL = 4;

    public static final int MSG_REQUEST_AUTHCODE_SUCC = 5;

    public static final int MSG_REQUEST_AUTHCODE_FAIL = 6;

    public static final int MSG_REFRESH_TOKEN_SUCC = 7;

    public static final int MSG_REFRESH_TOKEN_FAIL = 8;

    public static final int MSG_REQUEST_VOICEAUTHCODE_SUCC = 9;

    public static final int MSG_REQUEST_VOICEAUTHCODE_FAIL = 10;

    public static final int MSG_REFRESH_INFO_SUCC = 11;

    public static final int MSG_REFRESH_INFO_FAIL = 12;

    public static final int MSG_FEEDBACK_SUCC = 13;

    public static final int MSG_FEEDBACK_FAIL = 14;

    /**
     * The success result must be a Pair of token then uid, or the cast throws ClassCastException.
     * Both are committed before the message is posted, so a handler that reads the store sees the
     * new values.
     */
    private ManagerCallback mLoginCallback = new ManagerCallback() {
        @Override
        public void onSucc(Object result) {
            @SuppressWarnings("unchecked")
            Pair<String, String> info = (Pair<String, String>) result;
            mKvStorage.putString("token", info.first);
            mKvStorage.putString("uid", info.second);
            mKvStorage.commit();
            // mUiHandler is inherited from LogicController; when it is null the store is still
            // updated but nobody is told.
            if (mUiHandler != null) {
                mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_LOGIN_SUCC, result));
            }
        }

        @Override
        public void onFail(Exception exception) {
            // The exception is dropped, so the UI learns only that login failed, not why.
            if (mUiHandler != null) {
                mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_LOGIN_FAIL));
            }
        }
    };

    /**
     * Logout clears credentials by overwriting them with empty strings instead of removing the
     * keys, which matches the "" default that the token readers use.
     */
    private ManagerCallback mLogoutCallback = new ManagerCallback() {
        @Override
        public void onSucc(Object result) {
            mKvStorage.putString("token", "");
            mKvStorage.putString("uid", "");
            mKvStorage.commit();
            if (mUiHandler != null) {
                mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_LOGOUT_SUCC, result));
            }
        }

        @Override
        public void onFail(Exception exception) {
            if (mUiHandler != null) {
                mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_LOGOUT_FAIL));
            }
        }
    };

    /**
     * Same storage contract as login: a successful refresh overwrites both token and uid with the
     * Pair's values.
     */
    private ManagerCallback mRefreshTokenCallback = new ManagerCallback() {
        @Override
        public void onSucc(Object result) {
            @SuppressWarnings("unchecked")
            Pair<String, String> info = (Pair<String, String>) result;
            mKvStorage.putString("token", info.first);
            mKvStorage.putString("uid", info.second);
            mKvStorage.commit();
            if (mUiHandler != null) {
                mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_REFRESH_TOKEN_SUCC, result));
            }
        }

        @Override
        public void onFail(Exception exception) {
            if (mUiHandler != null) {
                mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_REFRESH_TOKEN_FAIL));
            }
        }
    };

    private ManagerCallback mRequestAuthcodeCallback = new ManagerCallback() {
        @Override
        public void onSucc(Object result) {
            if (mUiHandler != null) {
                mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_REQUEST_AUTHCODE_SUCC,
                        result));
            }
        }

        @Override
        public void onFail(Exception exception) {
            if (mUiHandler != null) {
                mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_REQUEST_AUTHCODE_FAIL));
            }
        }
    };

    private ManagerCallback mRequestVoiceAuthcodeCallback = new ManagerCallback() {
        @Override
        public void onSucc(Object result) {
            if (mUiHandler != null) {
                mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_REQUEST_VOICEAUTHCODE_SUCC,
                        result));
            }
        }

        @Override
        public void onFail(Exception exception) {
            if (mUiHandler != null) {
                mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_REQUEST_VOICEAUTHCODE_FAIL));
            }
        }
    };

    private ManagerCallback mRefreshInfoCallback = new ManagerCallback() {
        @Override
        public void onSucc(Object result) {
            if (mUiHandler != null) {
                mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_REFRESH_INFO_SUCC, result));
            }
        }

        @Override
        public void onFail(Exception exception) {
            if (mUiHandler != null) {
                mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_REFRESH_INFO_FAIL));
            }
        }
    };

    private ManagerCallback mFeedbackCallback = new ManagerCallback() {
        @Override
        public void onSucc(Object result) {
            if (mUiHandler != null) {
                mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_FEEDBACK_SUCC, result));
            }
        }

        @Override
        public void onFail(Exception exception) {
            if (mUiHandler != null) {
                mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_FEEDBACK_FAIL));
            }
        }
    };

    /**
     * Outcomes of the device-info upload are deliberately ignored; callers see only the boolean
     * returned by uploadDeviceInfo.
     */
    private ManagerCallback mUploadDeviceInfoCallback = new ManagerCallback() {
        @Override
        public void onSucc(Object result) {
            // DO Nothing
        }

        @Override
        public void onFail(Exception exception) {
            // DO Nothing
        }
    };

    private ProfileManager mProfileManager;

    private IKvStorage mKvStorage;

    public ProfileController(Context context, Handler uiHandler) {
        super(context, uiHandler);
        // Both collaborators are built from the inherited mContext and cast to the concrete types
        // this class calls.
        mProfileManager = (ProfileManager) ProfileManagerFactory.createInterface(mContext);
        mKvStorage = (IKvStorage) KvFactory.createInterface(mContext);
    }

    public void login(String phoneNum, String code) {
        // The client id comes from the "clientid" key and is sent as "" when nothing was stored.
        mProfileManager.login(mLoginCallback, phoneNum, code, getClientId());
    }

    public void logout() {

        // With no stored token this still calls the manager, passing "".
        String token = mKvStorage.getString("token", "");
        mProfileManager.logout(mLogoutCallback, token);
    }

    public void refreshToken() {

        String token = mKvStorage.getString("token", "");
        mProfileManager.refreshToken(mRefreshTokenCallback, token);

    }

    public void requestAuthcode(String phoneNum) {
        mProfileManager.requestAuthcode(mRequestAuthcodeCallback, phoneNum);
    }

    public void requestVoiceAuthcode(String phoneNum) {
        mProfileManager.requestVoiceAuthcode(mRequestVoiceAuthcodeCallback, phoneNum);
    }

    public void refreshProfileInfo() {
        String tokenString = mKvStorage.getString("token", "");
        mProfileManager.refreshProfileInfo(mRefreshInfoCallback, tokenString);
    }

    public void feedback(String content) {
        mProfileManager.feedback(mFeedbackCallback, content);
    }

    /**
     * Login state is decided by the manager, not by whether a token is present in the store.
     */
    public boolean isLogin() {
        return mProfileManager.isLogIn();
    }

    public ProfileInfo getProfileInfo() {
        MySelfInfo myselfinfo = mProfileManager.getMyselfInfo();
        // Returns null when the manager holds no MySelfInfo, so callers must handle a missing
        // profile.
        if (myselfinfo == null) {
            return null;
        }
        return myselfinfo.mProfileInfo;
    }

    public String getClientId() {
        return mKvStorage.getString("clientid", "");
    }

    public boolean uploadDeviceInfo() {
        return mProfileManager.uploadDeviceInfo(mUploadDeviceInfoCallback);
    }

    /**
     * The key joins region and class with an underscore, e.g. region "r1" and class "c2" store
     * under "r1_c2". The write is committed at once, and the method returns true unconditionally.
     */
    public boolean saveLastChooseShopIdForClass(final String regionid, final String classid,
            final String shopid) {
        mKvStorage.putString(regionid + "_" + classid, shopid);
        mKvStorage.commit();
        return true;
    }

    /**
     * Reads the key built the same way as in saveLastChooseShopIdForClass and returns "" when no
     * shop was saved.
     */
    public String getLastChooseShopIdByClassId(final String regionid, final String classid) {
        return mKvStorage.getString(regionid + "_" + classid, "");
    }
}
