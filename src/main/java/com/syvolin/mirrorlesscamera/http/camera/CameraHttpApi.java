package com.syvolin.mirrorlesscamera.http.camera;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;
import com.syvolin.mirrorlesscamera.common.AppConfig;
import com.syvolin.mirrorlesscamera.common.CameraFileDownloadHelper;
import com.syvolin.mirrorlesscamera.common.CameraSettingParams;
import com.syvolin.util.Logger;
import com.zhy.http.okhttp.builder.PostFormBuilder;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.PriorityBlockingQueue;

/**
 *　与相机通讯的 http类
 *
 */
public class CameraHttpApi implements DelegatingResponseCallback.CompletionListener{
    /**
     * Tells the main-looper handler to try sending the next queued request. postDispatch posts it,
     * and scheduleRequest removes pending copies when it cancels an in-flight request.
     */
    private static final int MSG_DISPATCH_REQUESTS = 0x01;
    /**
     * Handling this message only resumes file downloads. It is posted 300 ms after the dispatcher
     * finds nothing to send, and dispatchRequest removes any pending copy before pausing downloads
     * again.
     */
    private static final int MSG_CAMERA_TIMEOUT = 0x02;
    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares one queue, one handler and one busy flag.
     */
    private static CameraHttpApi instance = new CameraHttpApi();
    /**
     * With no comparator, PriorityBlockingQueue orders by CameraRequest's natural ordering, so
     * CameraRequest must be Comparable and poll yields the head of that ordering rather than the
     * oldest entry. The queue is unbounded. Its iterator walks a snapshot, but iterator.remove
     * still takes the element out of the live queue.
     */
    private Queue<CameraRequest> requestQueue = new PriorityBlockingQueue<>();
    /**
     * Bound to the main looper, so handleMessage, dispatchRequest and every execute* call reached
     * from it run on the UI thread, one message at a time.
     */
    private Handler handler = new RequestHandler(Looper.getMainLooper());
    /**
     * Set by dispatchRequest and cleared by onComplete, clearAll or the default branch of the
     * dispatch switch. While it is true, dispatch messages leave the queue untouched, so at most
     * one queued command is being sent at a time.
     */
    private static boolean busy = false;
    /**
     * Holds the request most recently handed to an execute* method. scheduleRequest compares
     * incoming ids against it to supersede an in-flight call, and clearAll uses its lock to cancel
     * the network call.
     */
    private CameraRequest currentRequest;

    public static CameraHttpApi getInstance(){
        return instance;
    }

    /**
     * Private, so the static field holds the only instance.
     */
    private CameraHttpApi(){

    }

    /**
     * Reached as the CompletionListener given to every DelegatingResponseCallback built in this
     * class. Clearing busy before postDispatch lets the next handler message poll the queue. Calls
     * sent by cancelShooting pass the raw callback and never come through here.
     */
    @Override
    public void onComplete() {
        busy = false;
        postDispatch();
    }

    /**
     * Counts queued work as well as work in flight, so it returns false only when nothing is being
     * sent and the queue is empty.
     */
    public boolean isBusy() {
        return busy || !requestQueue.isEmpty();
    }

    /**
     *取消指定标记的请求
     * @param tag
     */
    public void cancelTag(Object tag) {
        // A null tag is ignored. This only stops OkHttp calls carrying the tag; a request still
        // waiting in requestQueue stays there and is sent later, so queued work needs
        // removeRequests or clearAll.
        if(tag != null){
               com.zhy.http.okhttp.OkHttpUtils.getInstance().cancelTag(tag);
        }
    }

    /**
     *　清空请求队列
     */
    public void clearAll() {
        // Only the in-flight call has reached OkHttp and needs cancelling by its lock. Queued
        // requests are dropped simply by clearing the queue.
        if(busy&&currentRequest!=null) {
            com.zhy.http.okhttp.OkHttpUtils.getInstance().cancelTag(currentRequest.lock);
        }
        requestQueue.clear();
        // Resetting busy lets the next scheduled request dispatch at once instead of waiting for
        // the cancelled call to complete.
        busy = false;
        currentRequest = null;
    }

    /**
     * 移除指令
     * @param id
     */
    public void removeRequests(CameraRequestID id) {
        // Compares ids with ==, which matches enum constants. Duplicates are all removed. The
        // request currently being sent is not in the queue and is left alone.
        Iterator<CameraRequest> iterator =  requestQueue.iterator();
        while (iterator.hasNext()){
            if(iterator.next().requestId == id){
                iterator.remove();
            }
        }
    }

    /**
     * Every GET is built here. The lock becomes the OkHttp tag, which is what cancelTag and
     * clearAll match on. The "Connection: close" header asks the camera to close the connection
     * after each reply instead of keeping it alive.
     */
    private com.zhy.http.okhttp.builder.GetBuilder newGetBuilder(Object tag){
        com.zhy.http.okhttp.builder.GetBuilder builder =  com.zhy.http.okhttp.OkHttpUtils.get();
        if(tag != null){
            builder.tag(tag);
        }
        return builder.addHeader("Connection","close");
    }

    /**
     * POST counterpart of newGetBuilder with the same tag and header handling. Used by the
     * firmware and MasterLearn uploads, which send a file as a multipart form part.
     */
    private PostFormBuilder newPostBuilder(Object tag){
        PostFormBuilder builder = com.zhy.http.okhttp.OkHttpUtils.post();
        if(tag != null){
            builder.tag(tag);
        }
        return builder.addHeader("Connection","close");
    }

    /**
     *   请求相机文件列表
     * @param rangeStart  范围起点
     * @param rangeEnd   范围终点
     * @param callback
     */
    public Object requestFileList(int rangeStart, int rangeEnd, final com.zhy.http.okhttp.callback.Callback callback) {
        // Every request* method has this shape: the callback is wrapped so completion reaches
        // onComplete, the request is queued, and the returned lock is the handle to pass to
        // cancelTag.
        CameraRequest request = CameraRequest.createFileList(rangeStart,rangeEnd,new DelegatingResponseCallback(callback,this));
        scheduleRequest(request);
        return request.lock;
    }

    /**
     * Returns without sending anything unless the request carries the file-list id;
     * dispatchRequest only calls it for that id.
     */
    public  void executeGetFileList(CameraRequest request){
        if(request.requestId != CameraRequestID.CAMERA_REQUEST_ID_FILE_LIST){
            return;
        }
        // LinkedHashMap keeps insertion order, so Gson writes "command" first. With payload 0 and
        // secondary 19, the URL ends in
        // ?data={"command":"GetFileList","range_start":0,"range_end":19,"filetype":"all"}.
        Map<String,Object> dataMap = new LinkedHashMap<>();
        dataMap.put("command","GetFileList");
        dataMap.put("range_start",request.payload);
        dataMap.put("range_end",request.secondary);
        dataMap.put("filetype","all");
        String data = "http://" + CameraSettingParams.cameraIp + "/?data=" + new Gson().toJson(dataMap);
        Logger.debug("CameraHttpApi","请求地址为---" + data);
        // Connect, read and write timeouts are all raised to 30 seconds for the listing.
        newGetBuilder(request.lock)
                    .url(data)
                    .build()
                    .connTimeOut(30000L)
                    .readTimeOut(30000L)
                    .writeTimeOut(30000L)
                    .execute(request.callback);
    }


    /**
     * Queued like the other requests; executeDeleteFile later expects this request's payload to be
     * a String[].
     */
    public Object requestDeleteFiles(String[] deleteList, com.zhy.http.okhttp.callback.Callback callback){
        CameraRequest request = CameraRequest.createDeleteFile(deleteList,new DelegatingResponseCallback(callback,this));
        scheduleRequest(request);
        return request.lock;
    }

    /**
     * Runs in two steps. Each path is first dropped from the download helper's queue, then the
     * DeleteFile command is sent for the whole list.
     */
    public void executeDeleteFile(CameraRequest request){
        //cancel download firstly
        try {
            for(String path :(String[])request.payload){
                CameraFileDownloadHelper.getInstance().removeFileFromQueue(path);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        Map<String,Object> dataMap = new LinkedHashMap<>();
        dataMap.put("command","DeleteFile");
        // Gson writes a String[] as a JSON array, e.g. "file_list":["a.jpg","b.jpg"].
        dataMap.put("file_list",request.payload);
        String data = "http://" + CameraSettingParams.cameraIp + "/?data=" + new Gson().toJson(dataMap);
        Logger.debug("CameraHttpApi","请求地址为---" + data);
        // No timeouts are set here, so the OkHttpUtils defaults apply.
        newGetBuilder(request.lock)
                    .url(data)
                    .build()
                    .execute(request.callback);
    }

    /**
     * 检查更新固件
     * @param callback
     */
    public Object requestCheckPreUpdate(com.zhy.http.okhttp.callback.Callback callback){
        CameraRequest request = CameraRequest.createCheckStatus(new DelegatingResponseCallback(callback,this));
        scheduleRequest(request);
        return request.lock;
    }


    /**
     * Only the connect timeout is raised to 30 seconds; read and write keep the library defaults.
     */
    public void executeCheckPreUpdate(CameraRequest request){
        Map<String,String> dataMap = new LinkedHashMap<>();
        dataMap.put("command","CheckPreUpdate");
        String data = "http://" + CameraSettingParams.cameraIp + "/?data=" + new Gson().toJson(dataMap);
        Logger.debug("CameraHttpApi","Request:" + data);
        newGetBuilder(request.lock)
                    .url(data)
                    .build()
                    .connTimeOut(30000L)
                    .execute(request.callback);
    }

    /**
     *  请求相机状态
     * @param callback
     */
    public Object requestCameraStatus(com.zhy.http.okhttp.callback.Callback callback){
        CameraRequest request =CameraRequest.createGetStatus(new DelegatingResponseCallback(callback,this));
        scheduleRequest(request);
        return request.lock;
    }


    /**
     * Lens version and type come in the GetCameraStatus reply (lenVer, lenType), so this queues
     * the same request.
     */
    public Object getLensInfo(com.zhy.http.okhttp.callback.Callback callback){
        return requestCameraStatus(callback);
    }

    /**
     * Uses default timeouts and the shared request.lock tag, like the other execute* methods.
     */
    public  void executeGetCameraStatus(CameraRequest request){
        Map<String,String> dataMap = new LinkedHashMap<>();
        dataMap.put("command","GetCameraStatus");
        String data = "http://" + CameraSettingParams.cameraIp + "/?data=" + new Gson().toJson(dataMap);
        Logger.debug("CameraHttpApi","Request:" + data);
        newGetBuilder(request.lock)
                    .url(data)
                    .build()
                    .execute(request.callback);
    }

    /**
     *　更新固件
     * @param file 　固件文件对象
     * @param lenFirmware
     * @param callback
     */
    public Object requestUpdateFirmware(File file,boolean lenFirmware,final com.zhy.http.okhttp.callback.Callback callback){
        CameraRequest request = CameraRequest.createUploadFirmware(file,lenFirmware,
                        new DelegatingResponseCallback(callback,this));
        scheduleRequest(request);
        return request.lock;
    }

    /**
     * secondary must be a non-null Boolean because the cast unboxes it. true sends UpdateLenFW and
     * false sends UpdateFW; null throws NullPointerException before anything is sent.
     */
    public void executeUpdateFirmware(CameraRequest request){
        Map<String,String> dataMap = new LinkedHashMap<>();
        dataMap.put("command",(boolean)request.secondary?"UpdateLenFW":"UpdateFW");
        String data = "http://" + CameraSettingParams.cameraIp + "/?data=" + new Gson().toJson(dataMap);
        Logger.debug("CameraHttpApi","Request:" + data);
        // Multipart POST. The JSON command rides in the query string, while the payload File goes
        // as form part "file" under the fixed name "firmware.bin", whatever the local file is
        // called. All three timeouts are 30 seconds.
        newPostBuilder(request.lock)
                    .url(data)
                    .addFile("file","firmware.bin",(File)request.payload)
                    .build()
                    .connTimeOut(30000L)
                    .readTimeOut(30000L)
                    .writeTimeOut(30000L)
                    .execute(request.callback);
    }

    /**
     * 获取图片信息
     * @param photoPath　图片路径
     * @param callback
     */
    public Object requestFileInfo(String photoPath, final com.zhy.http.okhttp.callback.Callback callback){
        CameraRequest request = CameraRequest.createGetPhotoInfo(photoPath,new DelegatingResponseCallback(callback,this));
        scheduleRequest(request);
        return request.lock;
    }

    /**
     * payload is cast to String and sent as "path"; no timeouts are set, so the defaults apply.
     */
    public  void executeGetFileInfo(CameraRequest request){
        Map<String,String> dataMap = new LinkedHashMap<>();
        dataMap.put("command","GetFileInfo");
        dataMap.put("path",(String) request.payload);
        String data = "http://" + CameraSettingParams.cameraIp + "/?data=" + new Gson().toJson(dataMap);
        Logger.debug("CameraHttpApi","Request:" + data);
        newGetBuilder(request.lock)
                    .url(data)
                    .build()
                    .execute(request.callback);
    }

    /**
     * 上传 MasterLearn 文件
     * @param file　  上传文件
     * @param fileName
     * @param callback
     */
    public Object requestUploadMasterLearn(File file,String fileName,final com.zhy.http.okhttp.callback.Callback callback){
        CameraRequest request = CameraRequest.createUploadMasterlearn(file,fileName,new DelegatingResponseCallback(callback,this));
        scheduleRequest(request);
        return request.lock;
    }

    /**
     * The JSON name is upper-cased, but the multipart part keeps secondary as given. For example,
     * "ml01.bin" goes out as name "ML01.BIN" with part file name "ml01.bin". A null secondary
     * throws before anything is sent.
     */
    public  void executeUploadMasterLearn(CameraRequest request){
        Map<String,String> dataMap = new LinkedHashMap<>();
        dataMap.put("command","UploadML");
        dataMap.put("name",((String)request.secondary).toUpperCase());
        String data = "http://" + CameraSettingParams.cameraIp + "/?data="+new Gson().toJson(dataMap);
        Logger.debug("CameraHttpApi","Request:"+data);
        newPostBuilder(request.lock)
                    .url(data)
                    .addFile("file",(String)request.secondary,(File)request.payload)
                    .build()
                    .connTimeOut(30000L)
                    .readTimeOut(30000L)
                    .writeTimeOut(30000L)
                    .execute(request.callback);
    }

    /**
     * 请求 MasterLearn 文件列表
     * @param callback
     */
    public Object requestMasterLearns(final com.zhy.http.okhttp.callback.Callback callback){
        CameraRequest request = CameraRequest.createGetMasterlearns(new DelegatingResponseCallback(callback,this));
        scheduleRequest(request);
        return request.lock;
    }

    /**
     * The listing uses 30-second connect, read and write timeouts, the same as the file list.
     */
    public  void executeGetMasterLearns(CameraRequest request){
        Map<String,Object> dataMap = new LinkedHashMap<>();
        dataMap.put("command","GetMLFileList");
        String data = "http://" + CameraSettingParams.cameraIp + "/?data=" + new Gson().toJson(dataMap);
        Logger.debug("CameraHttpApi","请求地址为---" + data);
        newGetBuilder(request.lock)
                    .url(data)
                    .build()
                    .connTimeOut(30000L)
                    .readTimeOut(30000L)
                    .writeTimeOut(30000L)
                    .execute(request.callback);
    }

    /**
     * 请求 MasterLearn 文件详情
     * @param path
     * @param callback
     */
    public Object requestMasterLearnDetail(String path,final com.zhy.http.okhttp.callback.Callback callback){
        CameraRequest request = CameraRequest.createGetMasterlearnDetail(path,new DelegatingResponseCallback(callback,this));
        scheduleRequest(request);
        return request.lock;
    }

    /**
     * Serialises with the shared AppConfig.gson rather than a new Gson, as
     * executeDeleteMasterLearn does.
     */
    public  void executeGetMasterLearnDetail(CameraRequest request){
        Map<String,Object> dataMap = new LinkedHashMap<>();
        dataMap.put("command","GetMLFileInfo");
        dataMap.put("path",request.payload);
        String data = "http://" + CameraSettingParams.cameraIp + "/?data=" + AppConfig.gson.toJson(dataMap);
        Logger.debug("CameraHttpApi","请求地址为---" + data);
        newGetBuilder(request.lock)
                    .url(data)
                    .build()
                    .execute(request.callback);
    }

    /**
     * 删除 MasterLearn 文件
     * @param path  文件路径
     * @param callback
     */
    public Object requestDeleteMasterLearn(String path,final com.zhy.http.okhttp.callback.Callback callback){
        CameraRequest request = CameraRequest.createDeleteMasterlearn(path,new DelegatingResponseCallback(callback,this));
        scheduleRequest(request);
        return request.lock;
    }

    /**
     * The single path is wrapped in a one-element array so "file_list" is a JSON array, the same
     * form executeDeleteFile sends for several paths.
     */
    public  void executeDeleteMasterLearn(CameraRequest request){
        Map<String,Object> dataMap = new LinkedHashMap<>();
        dataMap.put("command","DeleteMLFile");
        dataMap.put("file_list",new String[]{(String) request.payload});
        String data = "http://" + CameraSettingParams.cameraIp + "/?data=" + AppConfig.gson.toJson(dataMap);
        Logger.debug("CameraHttpApi","请求地址为---" + data);
        newGetBuilder(request.lock)
                    .url(data)
                    .build()
                    .execute(request.callback);
    }

    /**
     *  推流预览
     * @param request
     */
    public void executeStartLiveview(CameraRequest request){
        Map<String,String> dataMap = new LinkedHashMap<>();
        dataMap.put("command","StartLiveview");
        String data = "http://" + CameraSettingParams.cameraIp + "/?data=" + new Gson().toJson(dataMap);
        Logger.debug("CameraHttpApi","Request:" + data);
        newGetBuilder(request.lock)
                    .url(data)
                    .build()
                    .connTimeOut(10000L)
                    .execute(request.callback);
    }

    /**
     *　获取相机配置进行同步
     * @param request
     */
    public void executeGetCameraConfigs(CameraRequest request){
        // Reached for CAMERA_REQUEST_ID_GET_CAMERA_CONFIGS. scheduleRequest keeps an already
        // queued request of this id and drops the newer one rather than replacing it. All three
        // timeouts are 10 seconds.
        Map<String,String> dataMap = new LinkedHashMap<>();
        dataMap.put("command","RCGetCameraCfg");
        String data = "http://" + CameraSettingParams.cameraIp + "/?data=" + new Gson().toJson(dataMap);
        Logger.debug("CameraHttpApi","请求地址为---" + data);
        newGetBuilder(request.lock)
                    .url(data)
                    .build()
                    .connTimeOut(10000L)
                    .readTimeOut(10000L)
                    .writeTimeOut(10000L)
                    .execute(request.callback);
    }

    /**
     * 启动远程控制
     * @param callback
     */
    public Object requestStartRemoteCtl(final com.zhy.http.okhttp.callback.Callback callback){
        CameraRequest request = CameraRequest.createStartRemoteControl(new DelegatingResponseCallback(callback,this));
        scheduleRequest(request);
        return request.lock;
    }

    /**
     * The RC remote-control and setting commands from here down use 10-second connect, read and
     * write timeouts.
     */
    public  void executeStartRemoteCtl(CameraRequest request){
        Map<String,Object> dataMap = new LinkedHashMap<>();
        dataMap.put("command","RCStartRemoteCtl");
        String data = "http://" + CameraSettingParams.cameraIp + "/?data=" + new Gson().toJson(dataMap);
        Logger.debug("CameraHttpApi","请求地址为---" + data);
        newGetBuilder(request.lock)
                    .url(data)
                    .build()
                    .connTimeOut(10000L)
                    .readTimeOut(10000L)
                    .writeTimeOut(10000L)
                    .execute(request.callback);
    }

    /**
     *　停止遥控
     * @param callback
     */
    public Object requestStopRemoteCtl(final com.zhy.http.okhttp.callback.Callback callback){
        CameraRequest request =CameraRequest.createStopRemoteControl(new DelegatingResponseCallback(callback,this));
        scheduleRequest(request);
        return request.lock;
    }

    public  void executeStopRemoteCtl(CameraRequest request){
        Map<String,Object> dataMap = new LinkedHashMap<>();
        dataMap.put("command","RCStopRemoteCtl");
        String data = "http://" + CameraSettingParams.cameraIp + "/?data=" + new Gson().toJson(dataMap);
        Logger.debug("CameraHttpApi","请求地址为---" + data);
        newGetBuilder(request.lock)
                .url(data)
                    .build()
                    .connTimeOut(10000L)
                    .readTimeOut(10000L)
                    .writeTimeOut(10000L)
                    .execute(request.callback);
    }

    /**
     * 设置曝光模式
     * @param mode  曝光模式
     * @param callback
     */
    public Object requestSetDialMode(String mode,final com.zhy.http.okhttp.callback.Callback callback){
        // Queued through createSetExposureMode; dispatchRequest routes
        // CAMERA_REQUEST_ID_SET_EXPOSURE_MODE to executeSetDialMode, which sends RCSwitchDialMode.
        CameraRequest request = CameraRequest.createSetExposureMode(mode,new DelegatingResponseCallback(callback,this));
        scheduleRequest(request);
        return request.lock;
    }

    /**
     * The setting commands from here to executeSetColorMode share one shape: a command name plus
     * one value from payload, written by Gson as whatever type payload holds, tagged with the
     * lock.
     */
    public void executeSetDialMode(CameraRequest request){
        Map<String,Object> dataMap = new LinkedHashMap<>();
        dataMap.put("command","RCSwitchDialMode");
        dataMap.put("DialMode",request.payload);
        String data = "http://" + CameraSettingParams.cameraIp + "/?data=" + new Gson().toJson(dataMap);
        Logger.debug("CameraHttpApi","请求地址为---" + data);
        newGetBuilder(request.lock)
                    .url(data)
                    .build()
                    .connTimeOut(10000L)
                    .readTimeOut(10000L)
                    .writeTimeOut(10000L)
                    .execute(request.callback);
    }

    /**
     * 设置测光模式
     * @param mode 测光模式
     * @param callback
     */
    public Object requestSetMeteringMode(String mode, final com.zhy.http.okhttp.callback.Callback callback){
        CameraRequest request = CameraRequest.createSetMeteringMode(mode,new DelegatingResponseCallback(callback,this));
        scheduleRequest(request);
        return request.lock;
    }

    public void executeSetMeteringMode(CameraRequest request){
        Map<String,Object> dataMap = new LinkedHashMap<>();
        dataMap.put("command","RCMeteringModeSet");
        dataMap.put("MeteringMode",request.payload);
        String data = "http://" + CameraSettingParams.cameraIp + "/?data=" + new Gson().toJson(dataMap);
        Logger.debug("CameraHttpApi","请求地址为---" +data);
        newGetBuilder(request.lock)
                    .url(data)
                    .build()
                    .connTimeOut(10000L)
                    .readTimeOut(10000L)
                    .writeTimeOut(10000L)
                    .execute(request.callback);
    }

    /**
     * 设置对焦模式
     * @param callback
     */
    public Object requestSetFocusMode(String mode, final com.zhy.http.okhttp.callback.Callback callback){
        CameraRequest request =  CameraRequest.createSetFocusMode(mode,new DelegatingResponseCallback(callback,this));
        scheduleRequest(request);
        return request.lock;
    }

    public void executeSetFocusMode(CameraRequest request){
        Map<String,Object> dataMap = new LinkedHashMap<>();
        dataMap.put("command","RCFocusModeSet");
        dataMap.put("FocusMode",request.payload);
        String data = "http://" + CameraSettingParams.cameraIp + "/?data=" + new Gson().toJson(dataMap);
        Logger.debug("CameraHttpApi","请求地址为---" +data);
        newGetBuilder(request.lock)
                    .url(data)
                    .build()
                    .connTimeOut(10000L)
                    .readTimeOut(10000L)
                    .writeTimeOut(10000L)
                    .execute(request.callback);
    }

    /**
     *  拍摄照片
     * @param callback
     */
    public Object requestDoShooting(final com.zhy.http.okhttp.callback.Callback callback){
        // Shooting is not among the ids scheduleRequest supersedes, and executeDoShooting scales
        // its timeout with lastUpdateTime.
        CameraRequest request = CameraRequest.createDoShooting(new DelegatingResponseCallback(callback,this));
        scheduleRequest(request);
        return request.lock;
    }

    /**
     *　设置图片质量
     * @param mode  图片质量
     * @param callback
     */
    public Object requestSetImageQuality(String mode, final com.zhy.http.okhttp.callback.Callback callback){
        CameraRequest request = CameraRequest.createSetImageQuality(mode,new DelegatingResponseCallback(callback,this));
        scheduleRequest(request);
        return request.lock;
    }

    public void executeSetImageQuality(CameraRequest request){
        Map<String,Object> dataMap = new LinkedHashMap<>();
        dataMap.put("command","RCImageQualitySet");
        dataMap.put("ImageQuality",request.payload);
        String data = "http://" + CameraSettingParams.cameraIp + "/?data=" + new Gson().toJson(dataMap);
        Logger.debug("CameraHttpApi","请求地址为---" +data);
        newGetBuilder(request.lock)
                    .url(data)
                    .build()
                    .connTimeOut(10000L)
                    .readTimeOut(10000L)
                    .writeTimeOut(10000L)
                    .execute(request.callback);
    }

    /**
     * 取消拍摄
     * @param callback
     */
    public void cancelShooting(final com.zhy.http.okhttp.callback.Callback callback){
        // Bypasses the queue, so it is sent at once even while another request is in flight. The
        // fresh Object tag is held by nothing else, so no handle can cancel it. The callback is
        // used unwrapped, so finishing this call neither clears busy nor dispatches anything.
        Map<String, String> dataMap = new LinkedHashMap<>();
        dataMap.put("command", "RCCancelShooting");
        String data = "http://" + CameraSettingParams.cameraIp + "/?data="+new Gson().toJson(dataMap);
        Logger.debug("CameraHttpApi", "请求地址为---" + data);
         newGetBuilder(new Object())
                    .url(data)
                    .build()
                    .connTimeOut(10000L)
                    .readTimeOut(10000L)
                    .writeTimeOut(10000L)
                    .execute(callback);
    }

    /**
     * 取消拍摄（超时时间较长）
     * @param callback
     */
    public void cancelShootingSlow(final com.zhy.http.okhttp.callback.Callback callback){
        // Works like cancelShooting but sends RCCancelShooting1 and allows 60 seconds each for
        // connect, read and write.
        Map<String, String> dataMap = new LinkedHashMap<>();
        dataMap.put("command", "RCCancelShooting1");
        String data = "http://" + CameraSettingParams.cameraIp + "/?data="+new Gson().toJson(dataMap);
        Logger.debug("CameraHttpApi", "请求地址为---" + data);
        newGetBuilder(new Object())
                .url(data)
                .build()
                .connTimeOut(60000L)
                .readTimeOut(60000L)
                .writeTimeOut(60000L)
                .execute(callback);
    }

    /**
     *　手动调节焦距
     * @param op  调节操作
     * @param callback
     */
    public Object requestAdjustMf(String op,final com.zhy.http.okhttp.callback.Callback callback){
        CameraRequest request =  CameraRequest.createAdjustMf(op,new DelegatingResponseCallback(callback,this));
        scheduleRequest(request);
        return request.lock;
    }

    public void executeAdjustMf(CameraRequest request){
        Map<String, Object> dataMap = new LinkedHashMap<>();
        dataMap.put("command", "RCMFAdjust");
        dataMap.put("Operation", request.payload);
        String data = "http://" + CameraSettingParams.cameraIp + "/?data="+new Gson().toJson(dataMap);
        Logger.debug("CameraHttpApi", "请求地址为---" + data);
        // The tag is request.lock, so the lock returned by requestAdjustMf cancels this request
        // through cancelTag, and clearAll reaches it too. onComplete still runs through
        // request.callback.
        newGetBuilder(request.lock)
                    .url(data)
                    .build()
                    .connTimeOut(10000L)
                    .readTimeOut(10000L)
                    .writeTimeOut(10000L)
                    .execute(request.callback);
    }

    /**
     * Reached from dispatchRequest for CAMERA_REQUEST_DELAY_SHOOT_COUNT. The value goes under a
     * key that repeats the command name.
     */
    public void executeSetDelayShootCount(CameraRequest request){
        Map<String, Object> dataMap = new LinkedHashMap<>();
        dataMap.put("command", "RCDShootCntSet");
        dataMap.put("RCDShootCntSet", request.payload);
        String data = "http://" + CameraSettingParams.cameraIp + "/?data="+new Gson().toJson(dataMap);
        Logger.debug("CameraHttpApi", "请求地址为---" + data);
        // The tag is request.lock, so cancelTag and clearAll reach this request.
        newGetBuilder(request.lock)
                .url(data)
                .build()
                .connTimeOut(10000L)
                .readTimeOut(10000L)
                .writeTimeOut(10000L)
                .execute(request.callback);
    }

    /**
     * 设置画幅比例
     * @param aspect 画幅比例
     */
    public Object requestSetImageAspect(String aspect, final com.zhy.http.okhttp.callback.Callback callback){
        CameraRequest request = CameraRequest.createSetImageAspect(aspect,new DelegatingResponseCallback(callback,this));
        scheduleRequest(request);
        return request.lock;
    }
    public void executeSetImageAspect(CameraRequest request){
        Map<String,Object> dataMap = new LinkedHashMap<>();
        dataMap.put("command","RCImageAspect");
        dataMap.put("ImageAspect",request.payload);
        String data = "http://" + CameraSettingParams.cameraIp + "/?data=" + new Gson().toJson(dataMap);
        Logger.debug("CameraHttpApi","请求地址为---" +data);
        newGetBuilder(request.lock)
                .url(data)
                .build()
                .connTimeOut(10000L)
                .readTimeOut(10000L)
                .writeTimeOut(10000L)
                .execute(request.callback);
    }

    /**
     * 设置文件格式
     * @param format  文件格式
     */
    public Object requestSetFileFormat(String format, final com.zhy.http.okhttp.callback.Callback callback){
        CameraRequest request = CameraRequest.createSetFileFormat(format,new DelegatingResponseCallback(callback,this));
        scheduleRequest(request);
        return request.lock;
    }
    public void executeSetFileFormat(CameraRequest request){
        Map<String,Object> dataMap = new LinkedHashMap<>();
        dataMap.put("command","RCFileFormatSet");
        dataMap.put("FileFormat",request.payload);
        String data = "http://" + CameraSettingParams.cameraIp + "/?data=" + new Gson().toJson(dataMap);
        Logger.debug("CameraHttpApi","请求地址为---" +data);
        newGetBuilder(request.lock)
                .url(data)
                .build()
                .connTimeOut(10000L)
                .readTimeOut(10000L)
                .writeTimeOut(10000L)
                .execute(request.callback);
    }

    /**
     * 设置驱动模式
     * @param mode  驱动模式
     */
    public Object requestSetDriveMode(String mode, final com.zhy.http.okhttp.callback.Callback callback){
        CameraRequest request = CameraRequest.createSetDriveMode(mode,new DelegatingResponseCallback(callback,this));
        scheduleRequest(request);
        return request.lock;
    }

    public void executeSetDriveMode(CameraRequest request){
        Map<String,Object> dataMap = new LinkedHashMap<>();
        dataMap.put("command","RCDriveModeSet");
        dataMap.put("DriveMode",request.payload);
        String data = "http://" + CameraSettingParams.cameraIp + "/?data=" + new Gson().toJson(dataMap);
        Logger.debug("CameraHttpApi","请求地址为---" +data);
        newGetBuilder(request.lock)
                .url(data)
                .build()
                .connTimeOut(10000L)
                .readTimeOut(10000L)
                .writeTimeOut(10000L)
                .execute(request.callback);
    }

    /**
     *　光圈设置
     * @param fNumber  光圈值
     * @param callback
     */
    public Object requestSetFNumber(String fNumber, final com.zhy.http.okhttp.callback.Callback callback){
        // SET_FNUMBER is one of the five ids scheduleRequest supersedes. A new f-number request
        // arriving while another is being sent cancels that call.
        CameraRequest request = CameraRequest.createSetFNumber(fNumber,new DelegatingResponseCallback(callback,this));
        scheduleRequest(request);
        return request.lock;
    }

    public void executeSetFNumber(CameraRequest request){
        Map<String,Object> dataMap = new LinkedHashMap<>();
        dataMap.put("command","RCFNSet");
        dataMap.put("Fnumber",request.payload);
        String data = "http://" + CameraSettingParams.cameraIp + "/?data=" + new Gson().toJson(dataMap);
        Logger.debug("CameraHttpApi","请求地址为---" +data);
        newGetBuilder(request.lock)
                .url(data)
                .build()
                .connTimeOut(10000L)
                .readTimeOut(10000L)
                .writeTimeOut(10000L)
                .execute(request.callback);
    }

    /**
     * 快门速度设置
     * @param Speed 值
     * @param callback
     */
    public Object requestSetShutterSpeed(String Speed, final com.zhy.http.okhttp.callback.Callback callback){
        // Superseding like requestSetFNumber: a newer shutter-speed request cancels one that is
        // still being sent.
        CameraRequest request = CameraRequest.createSetShutterSpeed(Speed,new DelegatingResponseCallback(callback,this));
        scheduleRequest(request);
        return request.lock;
    }

    public void executeSetShutterSpeed(CameraRequest request){
        Map<String,Object> dataMap = new LinkedHashMap<>();
        dataMap.put("command","RCShutterSpeedSet");
        dataMap.put("ShutterSpeed",request.payload);
        String data = "http://" + CameraSettingParams.cameraIp + "/?data=" + new Gson().toJson(dataMap);
        Logger.debug("CameraHttpApi","请求地址为---" +data);
        newGetBuilder(request.lock)
                .url(data)
                .build()
                .connTimeOut(10000L)
                .readTimeOut(10000L)
                .writeTimeOut(10000L)
                .execute(request.callback);
    }

    /**
     * 曝光设置
     * @param ev
     * @param callback
     */
    public Object requestSetEv(String ev, final com.zhy.http.okhttp.callback.Callback callback){
        // Superseding like requestSetFNumber: a newer EV request cancels one that is still being
        // sent.
        CameraRequest request = CameraRequest.createSetEv(ev,new DelegatingResponseCallback(callback,this));
        scheduleRequest(request);
        return request.lock;
    }

    public void executeSetEv(CameraRequest request){
        Map<String,Object> dataMap = new LinkedHashMap<>();
        dataMap.put("command","RCEVSet");
        dataMap.put("EV",request.payload);
        String data = "http://" + CameraSettingParams.cameraIp + "/?data=" + new Gson().toJson(dataMap);
        Logger.debug("CameraHttpApi","请求地址为---" +data);
        newGetBuilder(request.lock)
                .url(data)
                .build()
                .connTimeOut(10000L)
                .readTimeOut(10000L)
                .writeTimeOut(10000L)
                .execute(request.callback);
    }

    /**
     * iso设置
     * @param iso
     * @param callback
     */
    public Object requestSetIso(String iso,final com.zhy.http.okhttp.callback.Callback callback){
        // Superseding like requestSetFNumber: a newer ISO request cancels one that is still being
        // sent.
        CameraRequest request =  CameraRequest.createSetIso(iso,new DelegatingResponseCallback(callback,this));
        scheduleRequest(request);
        return request.lock;
    }

    public void executeSetIso(CameraRequest request){
        Map<String,Object> dataMap = new LinkedHashMap<>();
        dataMap.put("command","RCISOSet");
        dataMap.put("ISO",request.payload);
        String data = "http://" + CameraSettingParams.cameraIp + "/?data=" + new Gson().toJson(dataMap);
        Logger.debug("CameraHttpApi","请求地址为---" +data);
        newGetBuilder(request.lock)
                    .url(data)
                    .build()
                    .connTimeOut(10000L)
                    .readTimeOut(10000L)
                    .writeTimeOut(10000L)
                    .execute(request.callback);
    }

    /**
     * 白平衡设置
     * @param wb
     * @param callback
     */
    public Object requestSetWb(String wb, final com.zhy.http.okhttp.callback.Callback callback){
        CameraRequest request = CameraRequest.createSetWb(wb,new DelegatingResponseCallback(callback,this));
        scheduleRequest(request);
        return request.lock;
    }

    public void executeSetWb(CameraRequest request){
        Map<String,Object> dataMap = new LinkedHashMap<>();
        dataMap.put("command", "RCWBSet");
        dataMap.put("WB", request.payload);
        String data = "http://" + CameraSettingParams.cameraIp + "/?data=" + new Gson().toJson(dataMap);
        Logger.debug("CameraHttpApi", "请求地址为---" + data);
        newGetBuilder(request.lock)
                    .url(data)
                    .build()
                    .connTimeOut(10000L)
                    .readTimeOut(10000L)
                    .writeTimeOut(10000L)
                    .execute(request.callback);
    }

    /**
     * 设置Color模式
     * @param colorMode 色彩模式
     */
    public Object requestSetColorMode(String colorMode,final com.zhy.http.okhttp.callback.Callback callback){
        CameraRequest request = CameraRequest.createSetColorMode(colorMode,new DelegatingResponseCallback(callback,this));
        scheduleRequest(request);
        return request.lock;
    }

    public void executeSetColorMode(CameraRequest request){
        Map<String,Object> dataMap = new LinkedHashMap<>();
        dataMap.put("command", "RCChooseColorMode");
        dataMap.put("ColorMode", request.payload);
        String data = "http://" + CameraSettingParams.cameraIp + "/?data=" + new Gson().toJson(dataMap);
        Logger.debug("CameraHttpApi", "请求地址为---" + data);
        newGetBuilder(request.lock)
                    .url(data)
                    .build()
                    .connTimeOut(10000L)
                    .readTimeOut(10000L)
                    .writeTimeOut(10000L)
                    .execute(request.callback);
    }

    /**
     * 对焦
     * @param mode
     * @param x
     * @param y
     * @param callback
     */
    public Object requestDoFocus(String mode, String x, String y, final com.zhy.http.okhttp.callback.Callback callback){
        // DO_FOCUS is also superseded in flight, so a fresh focus point cancels a focus call still
        // on the wire.
        CameraRequest request = CameraRequest.createDoFocus(mode,x,y,new DelegatingResponseCallback(callback,this));
        scheduleRequest(request);
        return request.lock;
    }

    /**
     * Three values travel together: payload as Mode, secondary as Posx and tertiary as Posy,
     * written by Gson in that order.
     */
    public void executeDoFocus(CameraRequest request){
        Map<String, Object> dataMap = new LinkedHashMap<>();
        dataMap.put("command", "RCDoFocus");
        dataMap.put("Mode", request.payload);
        dataMap.put("Posx", request.secondary);
        dataMap.put("Posy", request.tertiary);
        String data = "http://" + CameraSettingParams.cameraIp + "/?data=" + new Gson().toJson(dataMap);
        Logger.debug("CameraHttpApi", "请求地址为---" + data);
        newGetBuilder(request.lock)
                    .url(data)
                    .build()
                    .connTimeOut(10000L)
                    .readTimeOut(10000L)
                    .writeTimeOut(10000L)
                    .execute(request.callback);
    }

    public void executeDoShooting(CameraRequest request){
        long timeout = 20 * 1000;
        // When lastUpdateTime t is 1 or more, the 20 000 ms base is multiplied by t+1; for
        // example, t=4 gives 20 000 × 5 = 100 000 ms. Below 1 it stays 20 000 ms.
        if(CameraSettingParams.lastUpdateTime>=1){
            timeout = timeout * (CameraSettingParams.lastUpdateTime+1);
        }
        // From 10 upward the product is cut to a tenth. For example, t=10 gives 220 000 / 10 = 22
        // 000 ms, far below t=9's 200 000 ms, and t=30 gives 62 000 ms.
        if(CameraSettingParams.lastUpdateTime>=10){
            timeout = timeout / 10;
        }
        Logger.debug("CameraHttpApi","拍摄中-----超时时间为" + timeout);
        Map<String, String> dataMap = new LinkedHashMap<>();
        dataMap.put("command", "RCDoShooting");
        String data = "http://" + CameraSettingParams.cameraIp + "/?data="+new Gson().toJson(dataMap);
        Logger.debug("CameraHttpApi", "请求地址为---" + data);
        // The same computed value is used for the connect, read and write timeouts.
        newGetBuilder(request.lock)
                    .url(data)
                    .build()
                    .connTimeOut(timeout)
                    .readTimeOut(timeout)
                    .writeTimeOut(timeout)
                    .execute(request.callback);
    }

    /**
     *　发送调度指令
     * @param request
     */
    private synchronized void scheduleRequest(CameraRequest request){
        // synchronized, so concurrent schedulers cannot interleave their scan of the queue and
        // their check of currentRequest; callers may come from any thread, while dispatch itself
        // stays on the main looper.
        Logger.debug("CameraHttpApi","Schedule camera request:" + request.requestId.toString());

        // Five ids are superseded in flight. When the request being sent has the same id, its call
        // is cancelled through its lock and currentRequest is dropped, so a burst of, say, ISO
        // changes does not wait on each stale value. The pending dispatch message is removed;
        // postDispatch at the end posts a fresh one.
        if((request.requestId == CameraRequestID.CAMERA_REQUEST_ID_DO_FOCUS || request.requestId == CameraRequestID.CAMERA_REQUEST_ID_SET_FNUMBER
                                   || request.requestId == CameraRequestID.CAMERA_REQUEST_ID_SET_SHUTTER_SPEED
                                   || request.requestId == CameraRequestID.CAMERA_REQUEST_ID_SET_EV
                                   || request.requestId == CameraRequestID.CAMERA_REQUEST_ID_SET_ISO
                ) && currentRequest != null && currentRequest.requestId == request.requestId){
            cancelTag(currentRequest.lock);
            currentRequest = null;
            handler.removeMessages(MSG_DISPATCH_REQUESTS);
        }

        // The scan looks at queued entries whose kind equals 2 and whose id matches the new
        // request. For most ids the queued entry is removed, so only the newest waits. For
        // GET_CAMERA_CONFIGS the queued one is kept and the new request is dropped.
        Iterator<CameraRequest> iterator = requestQueue.iterator();
        while (iterator.hasNext()){
            CameraRequest item = iterator.next();
            if(item.kind == 2
                    && item.requestId == request.requestId){
                //do not add multi same camera config requests
                if(request.requestId != CameraRequestID.CAMERA_REQUEST_ID_GET_CAMERA_CONFIGS) {
                    Logger.debug("CameraHttpApi", "Delete old LiveView Request:" + request.requestId.toString());
                    iterator.remove();
                }else{
                    // Returning here skips offer and postDispatch, so this request is never sent
                    // and this class never invokes its callback.
                    Logger.debug("CameraHttpApi","reduplicative GET EXPOSURE request，Ignore！");
                    return;
                }
            }
        }

        // The queue is unbounded, so offer neither blocks nor fails on capacity; where the request
        // lands depends on CameraRequest's ordering.
        requestQueue.offer(request);
        postDispatch();
    }

    /**
     *　发送轮询指令
     */
    private void postDispatch(){
        // Only posts a message; the handler polls later on the main thread, so no caller
        // dispatches synchronously. Extra posts while busy are consumed without effect.
        handler.sendEmptyMessage(MSG_DISPATCH_REQUESTS);
    }

    /**
     *  分发指令
     * @param cmd   相机指令
     */
    private void dispatchRequest(CameraRequest cmd){
        // A null cmd does nothing, which covers a poll that found the queue already emptied.
        if(cmd != null){
            // busy and currentRequest are set before the execute* call, so any scheduleRequest
            // made meanwhile already sees this request as current.
            busy = true;
            currentRequest = cmd;
            Logger.debug("CameraHttpApi","Handler camera request:" + cmd.requestId.toString());
            // Drops any pending resume so that downloads, paused on the next step, stay paused
            // while this command runs.
            handler.removeMessages(MSG_CAMERA_TIMEOUT);

            CameraFileDownloadHelper.getInstance().pauseSilently();

            // Each id maps to one execute* method. An id with no case falls to default.
            switch (cmd.requestId){
                case CAMERA_REQUEST_ID_FILE_LIST:
                    executeGetFileList(cmd);
                    break;
                case CAMERA_REQUEST_ID_DELETE_FILE:
                    executeDeleteFile(cmd);
                    break;
                case CAMERA_REQUEST_ID_CHECK_STATUS:
                    executeCheckPreUpdate(cmd);
                    break;
                case CAMERA_REQUEST_ID_GET_STATUS:
                    executeGetCameraStatus(cmd);
                    break;
                case CAMERA_REQUEST_ID_UPLOAD_FIRMWARE:
                    executeUpdateFirmware(cmd);
                    break;
                case CAMERA_REQUEST_ID_GET_PHOTO_INFO:
                    executeGetFileInfo(cmd);
                    break;
                case CAMERA_REQUEST_ID_UPLOAD_MASTERLEARN:
                    executeUploadMasterLearn(cmd);
                    break;
                case CAMERA_REQUEST_ID_GET_MASTERLEARNS:
                    executeGetMasterLearns(cmd);
                    break;
                case CAMERA_REQUEST_ID_GET_MASTERLEARN_DETAL:
                    executeGetMasterLearnDetail(cmd);
                    break;
                case CAMERA_REQUEST_ID_DELETE_MASTERLEARN:
                    executeDeleteMasterLearn(cmd);
                    break;
                case CAMERA_REQUEST_ID_OPEN_LIVE_VIEW:
                    executeStartLiveview(cmd);
                    break;
                case CAMERA_REQUEST_ID_GET_CAMERA_CONFIGS:
                    executeGetCameraConfigs(cmd);
                    break;
                case CAMERA_REQUEST_ID_START_REMOTE_CONTROL:
                    executeStartRemoteCtl(cmd);
                    break;
                case CAMERA_REQUEST_ID_STOP_REMOTE_CONTROL:
                    executeStopRemoteCtl(cmd);
                    break;
                case CAMERA_REQUEST_ID_SET_EXPOSURE_MODE:
                    executeSetDialMode(cmd);
                    break;
                case CAMERA_REQUEST_ID_SET_METERING_MODE:
                    executeSetMeteringMode(cmd);
                    break;
                case CAMERA_REQUEST_ID_SET_FOCUS_MODE:
                    executeSetFocusMode(cmd);
                    break;
                case CAMERA_REQUEST_ID_SET_IMAGE_QUALITY:
                    executeSetImageQuality(cmd);
                    break;
                case CAMERA_REQUEST_ID_SET_IMAGE_ASPECT:
                    executeSetImageAspect(cmd);
                    break;
                case CAMERA_REQUEST_ID_SET_FILE_FORMAT:
                    executeSetFileFormat(cmd);
                    break;
                case CAMERA_REQUEST_ID_SET_DRIVE_MODE:
                    executeSetDriveMode(cmd);
                    break;
                case CAMERA_REQUEST_ID_SET_FNUMBER:
                    executeSetFNumber(cmd);
                    break;
                case CAMERA_REQUEST_ID_SET_SHUTTER_SPEED:
                    executeSetShutterSpeed(cmd);
                    break;
                case CAMERA_REQUEST_ID_SET_EV:
                    executeSetEv(cmd);
                    break;
                case CAMERA_REQUEST_ID_SET_ISO:
                    executeSetIso(cmd);
                    break;
                case CAMERA_REQUEST_ID_SET_WB:
                    executeSetWb(cmd);
                    break;
                case CAMERA_REQUEST_ID_DO_FOCUS:
                    executeDoFocus(cmd);
                    break;
                case CAMERA_REQUEST_ID_DO_SHOOTING:
                    executeDoShooting(cmd);
                    break;
                case CAMERA_REQUEST_ID_SET_COLOR_MODE:
                    executeSetColorMode(cmd);
                    break;
                case CAMERA_REQUEST_ADJUST_MF:
                    executeAdjustMf(cmd);
                    break;
                case CAMERA_REQUEST_DELAY_SHOOT_COUNT:
                    executeSetDelayShootCount(cmd);
                    break;
                default:
                    // No call was made, so no onComplete will follow; busy is cleared here
                    // instead. No dispatch is posted, so the queue waits for the next
                    // postDispatch.
                    busy = false;
                    break;
            }
        }
    }

    /**
     * Runs on the main looper and drives the queue one request at a time. It also owns the delayed
     * resume of downloads once the queue has drained.
     */
    private class RequestHandler extends  Handler{
        public RequestHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_DISPATCH_REQUESTS:
                    // While busy, a dispatch message is just consumed; the onComplete that clears
                    // busy posts a new one, so queued requests are not stranded.
                    if(!busy){
                        if(!requestQueue.isEmpty()){
                            // If another thread empties the queue between isEmpty and poll, poll
                            // returns null and dispatchRequest ignores it.
                            dispatchRequest(requestQueue.poll());
                        }else if(!CameraSettingParams.settingsReady) {
                           // queue is empty: resume paused downloads after a short delay
                            sendEmptyMessageDelayed(MSG_CAMERA_TIMEOUT,300);
                        }
                    }
                    break;
                // Downloads resume only through this message, and the only place that posts it is
                // the empty-queue branch when settingsReady is false.
                case MSG_CAMERA_TIMEOUT:
                    CameraFileDownloadHelper.getInstance().resumeSilently();
                    break;
            }
        }
    }
}
