// Stand-in for weex (WXSDKEngine), as DCloud's uni-app runtime ships it, written from the callers.
package com.taobao.weex;

public class WXSDKEngine {
    public abstract static class DestroyableModule {
        public abstract void destroy();
    }
}
