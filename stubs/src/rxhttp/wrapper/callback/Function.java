/* Stand-in for RxHttp (rxhttp.wrapper, not served): only the members this project calls. */
package rxhttp.wrapper.callback;

/** Turns one value into another; RxHttp applies it to every request's Param before sending. */
public interface Function<T, R> {
    R apply(T t) throws Exception;
}
