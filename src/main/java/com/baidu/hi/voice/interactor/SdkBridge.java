/*
 * Commands the voice layer sends to the SDK, each returning an int: getSdkStatus reads state, call
 * actions address a party by entity id and name, and conference actions use a cid or an app id.
 */
package com.baidu.hi.voice.interactor;

import com.baidu.speech.spil.sdk.comm.CalleeStrategyInfo;
import com.baidu.speech.spil.sdk.comm.UserInfo;

public interface SdkBridge {

    int getSdkStatus();

    int sdkHangupCall(int entityId, String entityName);

    int sdkAcceptCall(int entityId, String entityName, int callType);

    int sdkCancelCall(int entityId, String entityName);

    int sdkRejectCall(int entityId, String entityName);

    int sdkAddParty(int appId, String entryName, UserInfo[] users, CalleeStrategyInfo[] strategies, int scenario);

    int sdkJoinConf(long cid, String appInfo);

    int sdkKickParty(int entryID, String deviceInfo, UserInfo[] user);

    int sdkReleaseConf(int appId, String appInfo);
}
