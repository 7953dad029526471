/* Stand-in for RxHttp (rxhttp.wrapper, not served): only the members this project calls. */
package rxhttp.wrapper.param

import io.reactivex.Observable
import kotlinx.coroutines.rx2.awaitSingle

/** Suspends until the request's single result arrives; its error is thrown. */
suspend fun <T : Any> Observable<T>.await(): T = awaitSingle()
