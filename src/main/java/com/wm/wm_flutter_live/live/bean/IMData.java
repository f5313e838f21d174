/*
 * Wraps the Tencent Cloud instant-messaging settings that LiveRootData carries as imData. The
 * outer class holds one TencentIMData, whose three strings are set by its constructor and can be
 * replaced through setters. Nothing is validated, so a null txIMData leaves callers with nothing
 * to read.
 */
package com.wm.wm_flutter_live.live.bean;

/**
 * IMData
 */
public class IMData {
    private TencentIMData txIMData; // 腾讯云服务提供的信息

    public IMData(TencentIMData txIMData) {
        this.txIMData = txIMData;
    }

    public TencentIMData getTxIMData() {
        return txIMData;
    }

    public void setTxIMData(TencentIMData txIMData) {
        this.txIMData = txIMData;
    }

    /**
     * imData - txIMData
     */
    public static class TencentIMData {
        private String imAppId; // 腾讯云即时通信应用ID
        private String userSign; // 签名
        private String groupId; // 群聊分组id

        /**
         * All three parameters are String, so keep the order imAppId, userSign, groupId; the
         * compiler cannot catch a swap.
         */
        public TencentIMData(String imAppId, String userSign, String groupId) {
            this.imAppId = imAppId;
            this.userSign = userSign;
            this.groupId = groupId;
        }

        public String getImAppId() {
            return imAppId;
        }

        public void setImAppId(String imAppId) {
            this.imAppId = imAppId;
        }

        public String getUserSign() {
            return userSign;
        }

        public void setUserSign(String userSign) {
            this.userSign = userSign;
        }

        public String getGroupId() {
            return groupId;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }
    }
}
