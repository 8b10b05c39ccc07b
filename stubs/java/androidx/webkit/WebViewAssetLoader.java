// Stand-in for androidx.webkit.WebViewAssetLoader (androidx.webkit:webkit is not served by Maven Central), written from its callers.
package androidx.webkit;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public final class WebViewAssetLoader {
    public interface PathHandler {
        WebResourceResponse handle(String path);
    }

    /** Serves the app's assets: the path after the handler's prefix is the asset name. */
    public static final class AssetsPathHandler implements PathHandler {
        private final Context context;

        public AssetsPathHandler(Context context) {
            this.context = context;
        }

        @Override
        public WebResourceResponse handle(String path) {
            try {
                InputStream in = context.getAssets().open(path);
                String mime = URLConnection.guessContentTypeFromName(path);
                if (mime == null && path.endsWith(".js")) mime = "text/javascript";
                if (mime == null && path.endsWith(".css")) mime = "text/css";
                return new WebResourceResponse(mime == null ? "application/octet-stream" : mime, null, in);
            } catch (IOException e) {
                // 未找到：返回无数据的响应
                return new WebResourceResponse(null, null, null);
            }
        }
    }

    public static final class Builder {
        private String domain = "appassets.androidplatform.net";
        private final List<String> prefixes = new ArrayList<>();
        private final List<PathHandler> handlers = new ArrayList<>();

        public Builder setDomain(String domain) {
            this.domain = domain;
            return this;
        }

        public Builder addPathHandler(String path, PathHandler handler) {
            prefixes.add(path);
            handlers.add(handler);
            return this;
        }

        public WebViewAssetLoader build() {
            return new WebViewAssetLoader(this);
        }
    }

    private final Builder builder;

    private WebViewAssetLoader(Builder builder) {
        this.builder = builder;
    }

    /** A response for https://<domain><prefix>... , else null (the request goes on as usual). */
    public WebResourceResponse shouldInterceptRequest(Uri url) {
        if (!"https".equals(url.getScheme()) || !builder.domain.equals(url.getAuthority())) return null;
        String path = url.getPath() == null ? "" : url.getPath();
        for (int i = 0; i < builder.handlers.size(); i++) {
            String prefix = builder.prefixes.get(i);
            if (path.startsWith(prefix)) {
                WebResourceResponse r = builder.handlers.get(i).handle(path.substring(prefix.length()));
                if (r != null) return r;
            }
        }
        return null;
    }
}
