package com.tencent.rtmp;

import android.content.Context;

/**
 * Stand-in for the Tencent player SDK's TXLivePlayer, which no registry here serves: only the
 * constructor that WmLivePlayer calls.
 */
public class TXLivePlayer {
    public TXLivePlayer(Context context) {
    }
}
