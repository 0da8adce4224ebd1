package com.syvolin.mirrorlesscamera.fragment;

/**
 * Host callbacks for live view fragments; data and result are untyped, so receivers must cast.
 */
public interface LiveViewListener {

    /**
     * 接口回调事件
     * @param type type
     * @param data object
     */
    void onItemEvent(int type, Object data);

    /**
     * 绑定UI组件
     * @param fragment fragment
     */
    void onLiveViewAttached(LiveViewBaseFragment fragment);

    void onResult(Object result);
}
