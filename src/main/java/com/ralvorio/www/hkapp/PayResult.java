/*
 * Turns a string map returned by a payment call into a result object: five known keys are copied
 * into fields and any other key is ignored. The getters return those fields unchanged, and each
 * call writes a numbered tag to the error log.
 */
package com.ralvorio.www.hkapp;

import android.text.TextUtils;
import android.util.Log;

import java.util.Map;

/**
 * 同步返回结果
 *
 */
public class PayResult {
    private String resultStatus;
    private String result;
    private String memo;
    private String out_trade_no;
    private String trade_no;
    public PayResult(Map<String, String> rawResult) {
        Log.e("支付宝缴费中途测试","301");
        // A null map leaves every field null, so each getter then returns null.
        if (rawResult == null) {
            return;
        }

        for (String key : rawResult.keySet()) {
            Log.e("支付宝缴费中途测试","302");
            // TextUtils.equals compares the keys by content, so only the exact lowercase or
            // camel-case key names shown are matched.
            if (TextUtils.equals(key, "resultStatus")) {
                Log.e("支付宝缴费中途测试","302.1");
                resultStatus = rawResult.get(key);
            } else if (TextUtils.equals(key, "result")) {
                Log.e("支付宝缴费中途测试","302.2");
                result = rawResult.get(key);
            } else if (TextUtils.equals(key, "memo")) {
                Log.e("支付宝缴费中途测试","302.3");
                memo = rawResult.get(key);
            } else if (TextUtils.equals(key, "out_trade_no")) {
                Log.e("支付宝缴费中途测试","302.4，订单号");
                out_trade_no = rawResult.get(key);
            } else if (TextUtils.equals(key, "trade_no")) {
                Log.e("支付宝缴费中途测试","302.5，交易号");
                trade_no = rawResult.get(key);
            }
        }
    }

    @Override
    public String toString() {
        Log.e("支付宝缴费中途测试","303");
        // Only status, memo and result are printed. The two order numbers are left out of this
        // text.
        return "resultStatus={" + resultStatus + "};memo={" + memo
                + "};result={" + result + "}";
    }

    public String getResultStatus() {
        Log.e("支付宝缴费中途测试","304");
        return resultStatus;
    }

    public String getMemo() {
        Log.e("支付宝缴费中途测试","305");
        return memo;
    }
    public String getout_trade_no() {
        Log.e("支付宝缴费中途测试","306");
        return out_trade_no;
    }
    public String gettrade_no() {
        Log.e("支付宝缴费中途测试","307");
        return trade_no;
    }

    public String getResult() {
        Log.e("支付宝缴费中途测试","306");
        return result;
    }}
