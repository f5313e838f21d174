/*
 * Keeps the room, video and course identifiers for one playback and turns them into a JSON string
 * for a player. It adds caller-supplied device, app and user fields plus the sign held by
 * GloabalConfig. The identifiers are fixed at construction, while GetLiveConf reads the shared
 * sign on each call, so it embeds whatever GloabalConfig holds at that moment.
 */
package com.zalsadex.aliyun;

import android.util.Log;

import com.zalsadex.common.GloabalConfig;

import org.json.JSONObject;

//播放信息的数据
public class PlayerConfigure {
    private final String TAG = "playerConfigure";
    private boolean mlive;
    private String videoId;
    private String mid;
    private String roomid;
    private String code;
    private String btype;

    public PlayerConfigure(boolean live, String mid, String roomid,
                           String code, String videoId, String btype) {
        mlive = live;
        this.videoId = videoId;
        this.mid = mid;
        this.roomid = roomid;
        this.code = code;
        this.btype = btype;
    }

    public String GetLiveConf(String dev, String appId,
                              String classfy, String userrole, String classId, String mthid,
                              String childid, String grpid, String appversion) {
        // Stays empty if building the JSON throws, so callers receive "" instead of partial text,
        // and only a log line marks the failure.
        String playerConf = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("dev", dev);
            jsonObject.put("appId", appId);
            jsonObject.put("classfy", classfy);
            jsonObject.put("mid", mid);
            // A live config has 16 keys; otherwise videoId is added for 17. Note that btype is
            // written as classtype and userrole as role.
            jsonObject.put("live", mlive);
            // 录播时额外传递录播id
            if (mlive) {
                jsonObject.put("roomId", roomid);
            } else {
                jsonObject.put("roomId", roomid);
                jsonObject.put("videoId", videoId);
            }
            jsonObject.put("code", code);
            jsonObject.put("classtype", btype);
            jsonObject.put("role", userrole);
            jsonObject.put("classId", classId);
            jsonObject.put("mthid", mthid);
            jsonObject.put("childid", childid);
            jsonObject.put("grpid", grpid);
            jsonObject.put("appversion", appversion);
            jsonObject.put("sign", GloabalConfig.getInstance().getmSign());
            jsonObject.put("startTime", " ");
            playerConf = jsonObject.toString();
        } catch (Exception e) {
            Log.e(TAG, "onCreate:" + e.toString());
        }
        return playerConf;
    }

}
