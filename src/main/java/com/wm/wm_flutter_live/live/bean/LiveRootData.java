/*
 * Root object for the data a live viewing page starts with, bundling a provider name with the
 * IMData, LiveData and ExtraData parts. It only stores references: getters hand back the same
 * objects that were passed in, so a change made through one is seen by every holder. Any part may
 * be null.
 */
package com.wm.wm_flutter_live.live.bean;

/**
 * 接收直播观看页面的初始化数据根目录
 * */
public class LiveRootData {
    private String provider; // 直播服务提供商
    private IMData imData; // imData 服务信息
    private LiveData liveData; // liveData 直播信息
    private ExtraData extraData; // extraData 其他的用户信息

    /**
     *
     * @param provider 直播服务提供商
     * @param imData  imData服务信息
     * @param liveData liveData直播信息
     * @param extraData extraData其他的用户信息
     */
    public LiveRootData(String provider, IMData imData, LiveData liveData, ExtraData extraData) {
        this.provider = provider;
        this.imData = imData;
        this.liveData = liveData;
        this.extraData = extraData;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public IMData getImData() {
        return imData;
    }

    public void setImData(IMData imData) {
        this.imData = imData;
    }

    public LiveData getLiveData() {
        return liveData;
    }

    public void setLiveData(LiveData liveData) {
        this.liveData = liveData;
    }

    public ExtraData getExtraData() {
        return extraData;
    }

    public void setExtraData(ExtraData extraData) {
        this.extraData = extraData;
    }
}
