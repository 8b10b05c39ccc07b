package io.fenbetor.englishbear.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

/**
 * DCloud 微信支付回调 Activity。
 */
public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
