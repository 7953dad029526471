/* Stand-in for RxHttp (rxhttp.wrapper, not served): only the members this project calls. */
package rxhttp.wrapper.param;

import okhttp3.Request;

/** One request's method and url, as the assembly function sees it before the request is built. */
public class Param<P> {
    private final String method;
    private final String url;

    Param(String method, String url) {
        this.method = method;
        this.url = url;
    }

    Request buildRequest() {
        // Null body: OkHttp throws for POST or PUT, where RxHttp's Param would supply one.
        return new Request.Builder().url(url).method(method, null).build();
    }
}
