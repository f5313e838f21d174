package com.wm.wm_flutter_live.live.bean;

/**
 * liveData 直播信息
 */
public class LiveData {
}
