package io.fenbetor.englishbear.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

/**
 * DCloud 微信登录回调 Activity。
 */
public class WXEntryActivity extends AbsWXCallbackActivity {

}
