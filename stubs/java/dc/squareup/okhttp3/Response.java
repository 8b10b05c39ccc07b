// Stand-in for DCloud's repackaged okhttp (dc.squareup.okhttp3), a thin layer over the real okhttp3, written from the callers.
package dc.squareup.okhttp3;

public class Response {
    private final okhttp3.Response delegate;

    Response(okhttp3.Response delegate) {
        this.delegate = delegate;
    }

    public ResponseBody body() {
        okhttp3.ResponseBody body = delegate.body();
        return body == null ? null : new ResponseBody(body);
    }
}
