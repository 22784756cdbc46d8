// Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelbase.BaseReq (the WeChat pay SDK is not
// served). The app only uses it as the parameter type of IWXAPI.sendReq.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
