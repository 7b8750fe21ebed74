// Stand-in for the WeChat SDK (billing, not served): WeChat's answer; errCode 0 paid, -2 cancelled.
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
    public int errCode;
}
