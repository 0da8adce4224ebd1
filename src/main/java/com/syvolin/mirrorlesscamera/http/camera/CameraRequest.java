/*
 * Represents one command queued for the camera's HTTP interface: an operation id, a priority for
 * ordering, a kind value, up to three untyped argument slots, the callback for the result and a
 * per-request lock object. Each static factory fixes the priority and kind for its operation and
 * fills the argument slots in a fixed layout, which the consumer must unpack with matching casts.
 * Requests are ordered by priority alone, so camera-control commands (priority 1) sort before
 * file, status and upload work (priority 2).
 */
package com.syvolin.mirrorlesscamera.http.camera;

import static com.syvolin.mirrorlesscamera.http.camera.CameraRequestID.*;

import com.zhy.http.okhttp.callback.Callback;

import java.io.File;

public class CameraRequest implements Comparable<CameraRequest> {
    public CameraRequestID requestId;
    /**
     * The factories set 1 for uploads and deletions, 2 for remote-control, setting and shooting
     * commands, and 3 for listing and status queries.
     */
    public int kind;
    public int priority;
    /**
     * The slots are untyped and their meaning depends on the factory that built the request:
     * payload holds an Integer offset for a file list but a String[] of URLs for a delete, so
     * readers must branch on requestId before casting.
     */
    public Object payload;
    public Object secondary;
    public Object tertiary;
    public Callback callback;
    /**
     * A new object is created in each constructor call and the field is final, so every request
     * has its own distinct monitor.
     */
    public final Object lock;

    /**
     * Because the natural ordering is comparePriority, a smaller priority number sorts first; two
     * requests with equal priority compare as 0, so whatever container holds them decides their
     * relative order.
     */
    @Override
    public int compareTo(CameraRequest other) {
        return comparePriority(other);
    }

    /**
     * The payload, secondary and tertiary slots stay null here; the factories fill them
     * afterwards.
     */
    public CameraRequest(CameraRequestID requestID, int priority, int kind, Callback callback) {
        this.requestId = requestID;
        this.priority = priority;
        this.kind = kind;
        this.callback = callback;
        this.lock = new Object();
    }

    /**
     * Compares with explicit tests rather than by subtracting, so extreme values cannot overflow
     * into the wrong sign; 1 against 2 gives -1, and 2 against 1 gives 1.
     */
    public int comparePriority(CameraRequest other) {
        if (this.priority > other.priority) {
            return 1;
        }
        if (this.priority < other.priority) {
            return -1;
        }
        return 0;
    }

    /**
     * The offset and count are autoboxed into Integers in payload and secondary. Unlike the other
     * factories, this one accepts any Callback.
     */
    public static CameraRequest createFileList(int offset, int count, Callback callback) {
        CameraRequest request = new CameraRequest(CAMERA_REQUEST_ID_FILE_LIST, 2, 3, callback);
        request.payload = offset;
        request.secondary = count;
        return request;
    }

    /**
     * The whole URL array is stored as one object in payload; deletion uses kind 1, as the uploads
     * do.
     */
    public static CameraRequest createDeleteFile(String[] fileUrls, DelegatingResponseCallback callback) {
        CameraRequest request = new CameraRequest(CAMERA_REQUEST_ID_DELETE_FILE, 2, 1, callback);
        request.payload = fileUrls;
        return request;
    }

    public static CameraRequest createCheckStatus(DelegatingResponseCallback callback) {
        CameraRequest request = new CameraRequest(CAMERA_REQUEST_ID_CHECK_STATUS, 2, 3, callback);
        return request;
    }

    public static CameraRequest createGetStatus(DelegatingResponseCallback callback) {
        CameraRequest request = new CameraRequest(CAMERA_REQUEST_ID_GET_STATUS, 2, 3, callback);
        return request;
    }

    /**
     * The reboot flag is boxed into a Boolean in secondary, so the consumer must cast it back to
     * Boolean.
     */
    public static CameraRequest createUploadFirmware(File file, boolean shouldReboot, DelegatingResponseCallback callback) {
        CameraRequest request = new CameraRequest(CAMERA_REQUEST_ID_UPLOAD_FIRMWARE, 2, 1, callback);
        request.payload = file;
        request.secondary = shouldReboot;
        return request;
    }

    public static CameraRequest createGetPhotoInfo(String fileUrl, DelegatingResponseCallback callback) {
        CameraRequest request = new CameraRequest(CAMERA_REQUEST_ID_GET_PHOTO_INFO, 2, 3, callback);
        request.payload = fileUrl;
        return request;
    }

    /**
     * Uses the same slot layout as createUploadFirmware, with the file in payload, but puts a
     * String name in secondary instead of a Boolean.
     */
    public static CameraRequest createUploadMasterlearn(File file, String name, DelegatingResponseCallback callback) {
        CameraRequest request = new CameraRequest(CAMERA_REQUEST_ID_UPLOAD_MASTERLEARN, 2, 1, callback);
        request.payload = file;
        request.secondary = name;
        return request;
    }

    public static CameraRequest createGetMasterlearns(DelegatingResponseCallback callback) {
        CameraRequest request = new CameraRequest(CAMERA_REQUEST_ID_GET_MASTERLEARNS, 2, 3, callback);
        return request;
    }

    public static CameraRequest createGetMasterlearnDetail(String uuid, DelegatingResponseCallback callback) {
        CameraRequest request = new CameraRequest(CAMERA_REQUEST_ID_GET_MASTERLEARN_DETAL, 2, 3, callback);
        request.payload = uuid;
        return request;
    }

    public static CameraRequest createDeleteMasterlearn(String uuid, DelegatingResponseCallback callback) {
        CameraRequest request = new CameraRequest(CAMERA_REQUEST_ID_DELETE_MASTERLEARN, 2, 1, callback);
        request.payload = uuid;
        return request;
    }

    /**
     * Takes no arguments; like every setting command below, it uses priority 1 and kind 2, so it
     * orders before the priority 2 requests.
     */
    public static CameraRequest createStartRemoteControl(DelegatingResponseCallback callback) {
        CameraRequest request = new CameraRequest(CAMERA_REQUEST_ID_START_REMOTE_CONTROL, 1, 2, callback);
        return request;
    }

    public static CameraRequest createStopRemoteControl(DelegatingResponseCallback callback) {
        CameraRequest request = new CameraRequest(CAMERA_REQUEST_ID_STOP_REMOTE_CONTROL, 1, 2, callback);
        return request;
    }

    /**
     * Each setting factory from here on stores its single String value in payload and differs only
     * in its request id.
     */
    public static CameraRequest createSetExposureMode(String mode, DelegatingResponseCallback callback) {
        CameraRequest request = new CameraRequest(CAMERA_REQUEST_ID_SET_EXPOSURE_MODE, 1, 2, callback);
        request.payload = mode;
        return request;
    }

    public static CameraRequest createSetMeteringMode(String mode, DelegatingResponseCallback callback) {
        CameraRequest request = new CameraRequest(CAMERA_REQUEST_ID_SET_METERING_MODE, 1, 2, callback);
        request.payload = mode;
        return request;
    }

    public static CameraRequest createSetFocusMode(String mode, DelegatingResponseCallback callback) {
        CameraRequest request = new CameraRequest(CAMERA_REQUEST_ID_SET_FOCUS_MODE, 1, 2, callback);
        request.payload = mode;
        return request;
    }

    public static CameraRequest createSetImageQuality(String mode, DelegatingResponseCallback callback) {
        CameraRequest request = new CameraRequest(CAMERA_REQUEST_ID_SET_IMAGE_QUALITY, 1, 2, callback);
        request.payload = mode;
        return request;
    }

    public static CameraRequest createSetImageAspect(String mode, DelegatingResponseCallback callback) {
        CameraRequest request = new CameraRequest(CAMERA_REQUEST_ID_SET_IMAGE_ASPECT, 1, 2, callback);
        request.payload = mode;
        return request;
    }

    public static CameraRequest createSetFileFormat(String mode, DelegatingResponseCallback callback) {
        CameraRequest request = new CameraRequest(CAMERA_REQUEST_ID_SET_FILE_FORMAT, 1, 2, callback);
        request.payload = mode;
        return request;
    }

    public static CameraRequest createSetDriveMode(String mode, DelegatingResponseCallback callback) {
        CameraRequest request = new CameraRequest(CAMERA_REQUEST_ID_SET_DRIVE_MODE, 1, 2, callback);
        request.payload = mode;
        return request;
    }

    public static CameraRequest createSetFNumber(String mode, DelegatingResponseCallback callback) {
        CameraRequest request = new CameraRequest(CAMERA_REQUEST_ID_SET_FNUMBER, 1, 2, callback);
        request.payload = mode;
        return request;
    }

    public static CameraRequest createSetShutterSpeed(String mode, DelegatingResponseCallback callback) {
        CameraRequest request = new CameraRequest(CAMERA_REQUEST_ID_SET_SHUTTER_SPEED, 1, 2, callback);
        request.payload = mode;
        return request;
    }

    public static CameraRequest createSetEv(String mode, DelegatingResponseCallback callback) {
        CameraRequest request = new CameraRequest(CAMERA_REQUEST_ID_SET_EV, 1, 2, callback);
        request.payload = mode;
        return request;
    }

    public static CameraRequest createSetIso(String mode, DelegatingResponseCallback callback) {
        CameraRequest request = new CameraRequest(CAMERA_REQUEST_ID_SET_ISO, 1, 2, callback);
        request.payload = mode;
        return request;
    }

    public static CameraRequest createSetWb(String mode, DelegatingResponseCallback callback) {
        CameraRequest request = new CameraRequest(CAMERA_REQUEST_ID_SET_WB, 1, 2, callback);
        request.payload = mode;
        return request;
    }

    /**
     * The only factory that fills all three slots: mode goes in payload, action in secondary and
     * optional in tertiary.
     */
    public static CameraRequest createDoFocus(String mode, String action, String optional, DelegatingResponseCallback callback) {
        CameraRequest request = new CameraRequest(CAMERA_REQUEST_ID_DO_FOCUS, 1, 2, callback);
        request.payload = mode;
        request.secondary = action;
        request.tertiary = optional;
        return request;
    }

    public static CameraRequest createDoShooting(DelegatingResponseCallback callback) {
        CameraRequest request = new CameraRequest(CAMERA_REQUEST_ID_DO_SHOOTING, 1, 2, callback);
        return request;
    }

    public static CameraRequest createSetColorMode(String mode, DelegatingResponseCallback callback) {
        CameraRequest request = new CameraRequest(CAMERA_REQUEST_ID_SET_COLOR_MODE, 1, 2, callback);
        request.payload = mode;
        return request;
    }

    public static CameraRequest createAdjustMf(String distance, DelegatingResponseCallback callback) {
        CameraRequest request = new CameraRequest(CAMERA_REQUEST_ADJUST_MF, 1, 2, callback);
        request.payload = distance;
        return request;
    }
}
