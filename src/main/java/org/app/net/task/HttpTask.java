/*
 * Sends the form parameters of a RequestObject as a UTF-8 POST to its API URL on a background
 * thread, parses a 200 reply into a JSONObject, and hands it to the request's activity through
 * IHttpResponse. start copies the request's fields into the task and picks the timeout. It can
 * also register the parameter map in a static set shared by all tasks, so that an equal guarded
 * request is refused while one is running. After the background work, onPostExecute or onCancelled
 * frees that set entry, dismisses the optional progress dialog and calls back with the request id.
 * Request id 9002 skips the network and runs the game file download instead.
 */
package org.app.net.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.javgame.simplehall.R;
import com.javgame.simplehall.model.GameParser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.app.net.IHttpResponse;
import org.app.net.object.RequestObject;
import org.app.util.LogUtil;
import org.app.util.NetUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开启线程访问网络，并返回JSONObject
 * 
 */
public class HttpTask extends AsyncTask<HashMap, Integer, JSONObject> {

    private static final String TAG = HttpTask.class.getSimpleName();

    /** 当前所属activity */
    private Activity mActivity = null;

    /** API */
    private String uriAPI = null;

    /** request parames for add it to http body */
    private HashMap<String, String> mRequestHashMap = null;

    /** RequestObject */
    private RequestObject mRequestObject = null;

    /**
     * Created in onPreExecute only when the request asks for progress and has an activity.
     * Cancelling the dialog cancels the whole task.
     */
    private ProgressDialog mDialog = null;

    /**
     * Stays -1 until start sets it. It is returned in both callbacks so the activity can tell its
     * requests apart. The value 9002 selects the game-file branch in doInBackground.
     */
    private int mRequestID = -1;

    /**
     * httpUrlconnection config
     */
    private int timeoutConnection = 30 * 1000;

    /**
     * This is the timeout actually given to the HTTP client. start replaces it only with a
     * positive value from the request.
     */
    private int timeoutSocket = 30 * 1000;

    /** http 回调 */
    private IHttpResponse mIHttpResponse = null;

    /** http请求方法 */
    private HttpPost httpPost = null;

    /** request map for for duplicate */
    private static Set<HashMap> duplicateRequestSet = new HashSet<HashMap>();

    /** 是否禁止重复请求 */
    private boolean mForbidDuplicate;

    /** if this request is duplicate */
    private boolean mIsDuplicate;

    /** is use gzip */
    private static final boolean USE_GZIP = false;

    /**
     * Every failure path is logged and leaves the result null: a transport error, a non-200
     * status, an unread or empty body, or unparseable JSON. That null still reaches
     * doHttpResponse.
     */
    @Override
    protected JSONObject doInBackground(HashMap... params) {
        JSONObject result = null;

        // The game-file request returns an empty JSONObject rather than null, so the callback can
        // tell it finished without any POST being made.
        if (mRequestID == 9002) {
            GameParser.downloadAndParserGameFile(mActivity);
            result = new JSONObject();
            return result;
        }

        // 创建一个POST请求
        if (uriAPI != null) {
            this.httpPost = new HttpPost(uriAPI);
        }

        // 组织请求参数
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        Set<String> set = null;

        if (this.mRequestHashMap != null) {
            set = this.mRequestHashMap.keySet();
        }
        if (set != null) {
            // Keys are sent in HashMap iteration order, not in the order they were put into the
            // map.
            Iterator<String> it = set.iterator();
            while (it.hasNext()) {
                String key = it.next();
                nvps.add(new BasicNameValuePair(key, this.mRequestHashMap.get(key)));
            }
        }
        
        // Each phone is followed by the name at the same index. For example, phones [a, b] and
        // names [x, y] send phone_list[]=a, name_list[]=x, phone_list[]=b, name_list[]=y.
        List<String> phoneList = mRequestObject.getPhoneList();
        List<String> nameList = mRequestObject.getNameList();
        if(phoneList != null && phoneList.size() > 0){
            for(int i=0;i<phoneList.size();i++){
                nvps.add(new BasicNameValuePair("phone_list[]", phoneList.get(i)));
                nvps.add(new BasicNameValuePair("name_list[]", nameList.get(i)));
            }
        }

        LogUtil.d(TAG, ">>>>>>net input : " + this.mRequestHashMap);

        HttpClient httpClient;
        HttpResponse response;
        try {
            // 添加请求参数到请求对象
            this.httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));

            // 数据请求及获取数据
            httpClient = NetUtils.getHttpClient(timeoutSocket);
            response = httpClient.execute(this.httpPost);

            // 处理返回的响应,获取json
            StatusLine status = response.getStatusLine();
            // Only a 200 status is read. Any other status is logged and the result stays null.
            if (status.getStatusCode() == HttpStatus.SC_OK) {
                String jsonString = getJsonString(response);

                // 返回的内容是内容是空的，判断是否为空
                if (jsonString != null) {
                    try {
                        // An empty body gives null, the same as a failed read. A JSONException
                        // also leaves the result null.
                        if (jsonString.equals("")) {
                            result = null;
                        } else {
                            // 转化成JSONObject对象
                            result = new JSONObject(jsonString);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                LogUtil.e(TAG, "Error Response: " + status.toString());
            }

        } catch (ClientProtocolException e) {
            LogUtil.i(TAG, e.toString());
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            LogUtil.i(TAG, e.toString());
            e.printStackTrace();
        } catch (IOException e) {
            LogUtil.i(TAG, e.toString());
            e.printStackTrace();
        } finally {
            // Runs after both success and failure, so the connection is released either way. On
            // success the body has already been fully read into a string by this point.
            this.httpPost.abort();
        }
        return result;
    }

    /**
     * Runs on the UI thread before doInBackground. If the activity is hosted inside a parent
     * activity, the dialog is attached to that parent. Any exception here is only printed, so a
     * dialog that fails to show does not stop the request.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mRequestObject.isShowProgress() && mActivity != null) {
            try {
                if (mActivity.getParent() != null) {
                    mDialog = new ProgressDialog(mActivity.getParent());
                } else {
                    mDialog = new ProgressDialog(mActivity);
                }

                String message = mActivity.getResources().getString(R.string.box_load_string);
                mDialog.setMessage(message);
                mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling with interruption makes AsyncTask call onCancelled instead of
                        // onPostExecute, which dismisses the dialog and reports doHttpCanceled.
                        HttpTask.this.cancel(true);
                    }
                });
                mDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // The duplicate entry is freed before the callback runs, so the callback can start an
        // equal guarded request again. The arguments passed are the result, the id, the request's
        // obj and the request itself.
        removeFromDuplicateRequestMap();
        // 处理返回的json,更新ui
        if (this.mIHttpResponse != null) {
            this.mIHttpResponse.doHttpResponse(result, this.mRequestID, mRequestObject.getObj(), mRequestObject);
        }
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }

        // Clears the activity, map and request references so the finished task does not keep them.
        // mRequestObject is null from here on.
        this.reset();
        // 尚未取消时主动取消任务
        if (!this.isCancelled()) {
            this.cancel(true);
        }

        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled() {
        // Frees the duplicate entry and the dialog just as onPostExecute does. The activity then
        // receives only the request id through doHttpCanceled.
        removeFromDuplicateRequestMap();
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        if (this.mIHttpResponse != null) {
            this.mIHttpResponse.doHttpCanceled(mRequestID);
        }
        super.onCancelled();
    }

    /**
     * 开始
     * 
     * @param requestObject
     * @param requestID
     */
    public HttpTask start(RequestObject requestObject, int requestID) {
        // No duplicate guard: the task always executes, and it neither checks nor adds to the
        // shared set.
        return start(requestObject, requestID, false);
    }

    /**
     * Returns null for a null request. Otherwise it returns this, even when the request was
     * refused as a duplicate, so callers should check isDuplicate. A null activity gives a null
     * callback, and both callbacks are then skipped.
     */
    public HttpTask start(RequestObject requestObject, int requestID, boolean forbidDuplicate) {
        if (requestObject == null) {
            return null;
        }
        mActivity = requestObject.activity;
        uriAPI = requestObject.uriAPI;
        mRequestHashMap = requestObject.requestHashMap;
        mRequestObject = requestObject;
        mIHttpResponse = (IHttpResponse) mActivity;
        mRequestID = requestID;

        // A timeout the request sets replaces the 30 second default; an unset one (0) keeps it.
        if (requestObject.getTimeoutConnection() > 0) {
            timeoutConnection = requestObject.getTimeoutConnection();
        }
        if (requestObject.getTimeoutSocket() > 0) {
            timeoutSocket = requestObject.getTimeoutSocket();
        }

        // Duplicates are detected by HashMap equality, meaning equal keys and values. Only running
        // guarded tasks are in the set, so an unguarded task with the same parameters never blocks
        // a guarded one.
        if (forbidDuplicate) {
            mForbidDuplicate = forbidDuplicate;
            mIsDuplicate = addtoDuplicateRequestMap();
            if (!mIsDuplicate) {
                // An AsyncTask instance can be executed only once, so each request needs a new
                // HttpTask.
                this.execute(mRequestHashMap);
            } else {
                LogUtil.w(TAG, " request is duplicate and not excute  , data map :" + mRequestHashMap);
            }
        } else {
            this.execute(mRequestHashMap);
        }

        return this;
    }

    /**
     * 
     * @return true : is duplicate request, except
     */
    private boolean addtoDuplicateRequestMap() {
        // The set is static and shared by every task. Two guarded requests with null maps also
        // count as duplicates, since the set accepts null.
        if (duplicateRequestSet.contains(mRequestHashMap)) {
            return true;
        }
        duplicateRequestSet.add(mRequestHashMap);
        return false;
    }

    private void removeFromDuplicateRequestMap() {
        // Only the task that added the parameters frees them; an unguarded or duplicate task with
        // equal parameters leaves the running guarded one in place.
        if (mForbidDuplicate && !mIsDuplicate) {
            duplicateRequestSet.remove(mRequestHashMap);
        }
    }

    /**
     * True only when start refused to execute this task because an equal guarded request was
     * already running.
     */
    public boolean isDuplicate() {
        return mIsDuplicate;
    }

    /**
     * Peeks at the first two bytes using mark and reset. If they match the GZIP header, the stream
     * is wrapped in GZIPInputStream; otherwise it is read as it is. The text is decoded as UTF-8
     * in chunks of 100 chars. Any exception is logged and null is returned.
     */
    private String getJsonStringFromGZIP(HttpResponse response) {
        String jsonString = null;
        InputStream is = null;
        try {
            is = response.getEntity().getContent();
            BufferedInputStream bis = new BufferedInputStream(is);
            bis.mark(2);
            // 取前两个字节
            byte[] header = new byte[2];
            // With a one-byte body, header[1] stays 0, so the GZIP test fails and the stream is
            // read as plain text.
            int bytesRead = bis.read(header);
            // reset输入流到开始位置
            bis.reset();
            // 判断是否是GZIP格式
            int headerData = getShort(header);

            InputStream bodyStream;
            if (bytesRead != -1 && headerData == 0x1f8b) {
                LogUtil.d(TAG, " use GZIPInputStream  ");
                bodyStream = new GZIPInputStream(bis);
            } else {
                LogUtil.d(TAG, " not use GZIPInputStream");
                bodyStream = bis;
            }

            InputStreamReader reader = new InputStreamReader(bodyStream, "utf-8");
            char[] data = new char[100];
            int readSize;
            StringBuffer sb = new StringBuffer();
            while ((readSize = reader.read(data)) > 0) {
                sb.append(data, 0, readSize);
            }
            jsonString = sb.toString();
            bis.close();
            reader.close();
        } catch (Exception e) {
            LogUtil.e(TAG, e.toString(), e);
        }

        LogUtil.d(TAG, "getJsonStringFromGZIP net output : " + jsonString);
        return jsonString;
    }

    /**
     * Combines two bytes big-endian. For example, 0x1f and 0x8b give 0x1f00 | 0x8b = 0x1f8b. The
     * first byte keeps its sign, so a high first byte yields a negative value that can never
     * match.
     */
    private int getShort(byte[] data) {
        return data[0] << 8 | data[1] & 0xFF;
    }

    /**
     * With no encoding set, the body is read as UTF-8 with no size limit. With an encoding, the
     * entity is buffered first, so its length is known before maxSize is checked. An oversized
     * body returns null. Exceptions are printed and also give null.
     */
    private String getJsonString(HttpResponse response) {
        String jsonString = null;
        try {

            // 获取自动编码
            if (this.mRequestObject.getEncoding() == null) {
                // 不限制，自动编码为UTF-8
                jsonString = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
            } else {
                // 使用自定义编码
                HttpEntity entity = response.getEntity();
                BufferedHttpEntity bufhttpEntity = new BufferedHttpEntity(entity);
                if(mRequestObject.getMaxSize() == 0){
                    // 自定义编码时使用的方式
                    jsonString = byteToString(EntityUtils.toByteArray(bufhttpEntity));
                }else if(bufhttpEntity.getContentLength() < mRequestObject.getMaxSize()){
                    // 未超过大小限制时才读取
                    jsonString = byteToString(EntityUtils.toByteArray(bufhttpEntity));
                }
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }

        LogUtil.d(TAG, ">>>>>>net output : " + jsonString);

        return jsonString;
    }

    /**
     * An unsupported charset name is logged and yields null, which doInBackground treats as no
     * content.
     */
    private String byteToString(byte[] bytes) {
        String s = null;
        try {
            s = new String(bytes, this.mRequestObject.getEncoding());
        } catch (UnsupportedEncodingException e) {
            LogUtil.e(TAG, e.toString());
        }
        return s;
    }

    /**
     * Called by onPostExecute after the callback has run. After this call, the task holds no
     * references to the activity, map or request.
     */
    public void reset() {
        mActivity = null;
        mRequestHashMap = null;
        mRequestObject = null;
    }

}
