/*
 * TXLivePlayer subclass that adds only a Context constructor.
 */
package com.zalsadex;

import android.content.Context;

import com.tencent.rtmp.TXLivePlayer;

public class WmLivePlayer extends TXLivePlayer {

    public WmLivePlayer(Context context) {
        super(context);
    }
}
