package com.syvolin.mirrorlesscamera.bean;

/**
 *  资源更新状态
 */
public enum UpdateType {

    UPDATE_NONE,//无需更新
    UPDATE_INFO,//更新大师课说明信息
    UPDATE_MASTERlEARN_FILE,//更新大师课素材，没有说明信息
    UPDATE_OTHER_FILE,//下载其他资源
    UPDATE_ALL,//更新大师课说明和其他资源
    /**
     * This marks a purchase state, not an update kind.
     */
    PAY_STATUS_UNBUY,//未购买
}
