/*
 * Exposes two independent checks to Weex JavaScript, both run off the UI thread: one reads the
 * JVM's HTTP proxy system properties, the other looks for an active tunnel interface. Neither
 * keeps state, so destroy has nothing to release.
 */
package com.evdevo.plugin;

import android.text.TextUtils;
import android.util.Log;

import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IsProxyModule extends WXSDKEngine.DestroyableModule {

    /**
     * 检查是否设置了wifi代理
     * @return true:有代理；false:无代理
     */
    @JSMethod(uiThread = false)
    public boolean checkWifiProxy(){
        String proxyAddress = System.getProperty("http.proxyHost");
        String proxyPortStr = System.getProperty("http.proxyPort");
        // A missing port property becomes -1, so "no port" and the explicit value -1 are treated
        // alike.
        Integer proxyPort = Integer.parseInt(proxyPortStr != null ? proxyPortStr : "-1");
        // True only when both a non-empty host and a port other than -1 are set; for example, a
        // host with no port gives false.
        return !(TextUtils.isEmpty(proxyAddress) || proxyPort == -1);
    }

    @JSMethod(uiThread = false)
    public boolean checkVPN() {
        List<String> networkList = new ArrayList<>();
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for(NetworkInterface networkInterface : interfaces) {
                // Only interfaces that are currently up are collected, so an idle tunnel interface
                // is ignored.
                if (networkInterface.isUp())
                    networkList.add(networkInterface.getName());
            }
        } catch (Exception ex) {
            // If enumeration fails, the list keeps whatever was gathered before the failure.
            Log.i("checkVPN", "isVpnUsing Network List didn't received");
        }

        // This is an exact name match, so a tunnel interface with any other name, such as tun1,
        // returns false.
        return networkList.contains("tun0");
    }

    @Override
    public void destroy() {
    }
}
