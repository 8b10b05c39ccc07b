// Stand-in for DCloud's repackaged okhttp (dc.squareup.okhttp3), a thin layer over the real okhttp3, written from the callers.
package dc.squareup.okhttp3;

import java.io.IOException;

public interface Callback {
    void onFailure(Call call, IOException e);

    void onResponse(Call call, Response response) throws IOException;
}
