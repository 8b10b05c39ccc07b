// Stand-in for DCloud's repackaged okhttp (dc.squareup.okhttp3), a thin layer over the real okhttp3, written from the callers.
package dc.squareup.okhttp3;

import java.io.InputStream;

public class ResponseBody {
    private final okhttp3.ResponseBody delegate;

    ResponseBody(okhttp3.ResponseBody delegate) {
        this.delegate = delegate;
    }

    public InputStream byteStream() {
        return delegate.byteStream();
    }

    public long contentLength() {
        return delegate.contentLength();
    }
}
