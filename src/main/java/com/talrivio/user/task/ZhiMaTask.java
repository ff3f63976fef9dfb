/*
 * Base for the app's HTTP tasks whose replies are JSON objects with code, msg and data fields.
 * Subclasses pass the parsed reply to preProcess before reading data. It returns true only when
 * the object is non-null, code reads as 0 and msg is present. Otherwise it reports EXCEPTION to
 * the callback and returns false.
 */
package com.talrivio.user.task;

import com.talrivio.user.exception.ServerException;
import com.talrivio.user.net.HttpTask;
import com.talrivio.user.util.LogUtil;

import org.json.JSONObject;

public abstract class ZhiMaTask extends HttpTask {

    protected static final String HTTP_RESULT_FIELD_MSG = "msg";
    protected static final String HTTP_RESULT_FIELD_CODE = "code";
    protected static final String HTTP_RESULT_FIELD_DATA = "data";

    /**
     * 对返回结果进行预处理
     * @param dataObj 预处理的JSON Object数据
     * @return boolean  预处理结果，处理成功返回true, 失败返回false
     */
    public boolean preProcess(JSONObject dataObj) {
        boolean result = false;
        // do/while(false) lets each failure break straight to the return with result still false.
        do {
            if (null == dataObj) {
                getCallBack().onCallBack(this, ITaskCallback.EXCEPTION, null);
                break;
            }

            try {
                int code = dataObj.getInt(HTTP_RESULT_FIELD_CODE);
                String msg = dataObj.getString(HTTP_RESULT_FIELD_MSG);

                LogUtil.d(msg);
                if (code != 0) {
                    // A nonzero code, e.g. 5 with msg "busy", is reported as ServerException(5,
                    // "busy").
                    getCallBack().onCallBack(this, ITaskCallback.EXCEPTION, new ServerException(code, msg));
                    break;
                }
            } catch (Exception e) {
                LogUtil.d("exception = " + e.toString());

                getCallBack().onCallBack(this, ITaskCallback.EXCEPTION, e);
                break;
            }

            result = true;
        } while (false);

        return result;
    }
}
