/*
 * An event bus built on a serialized PublishRelay. send and postDelayed push any object, while
 * observe exposes only RxBusEvent items as a buffered Flowable. Subscribers see only events sent
 * after they subscribe. The companion returns one shared instance, created on first use.
 */
package com.galsaza.harmanbar.utils.rxbus

import android.os.Handler
import android.os.Looper
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate

class RxBus {
    /**
     * toSerialized lets send be called from several threads while the relay still delivers events
     * one at a time.
     */
    private val relay = PublishRelay.create<Any>().toSerialized()

    fun send(event: Any) {
        relay.accept(event)
    }

    fun hasObservers(): Boolean {
        return relay.hasObservers()
    }

    fun postDelayed(event: Any, delayMillis: Int) {
        // A new main-looper Handler is created on each call, so the event is emitted on the main
        // thread after the delay.
        Handler(Looper.getMainLooper()).postDelayed({
            relay.accept(event)
        }, delayMillis.toLong())
    }

    fun observe(): Flowable<RxBusEvent> {
        return relay
            // Filter here will remove non RxBusEvent event
            .toFlowable(BackpressureStrategy.BUFFER)
            .filter(RxBusEventFilter)
            .map(RxBusEventMapper)
    }

    private object RxBusEventFilter : Predicate<Any> {
        override fun test(t: Any): Boolean {
            return t is RxBusEvent
        }
    }

    private object RxBusEventMapper : Function<Any, RxBusEvent> {
        override fun apply(t: Any): RxBusEvent {
            return t as RxBusEvent
        }
    }

    companion object {
        private var bus: RxBus? = null

        val instance: RxBus
            get() = get()

        fun get(): RxBus {
            if (bus == null) {
                bus = RxBus()
            }
            return bus as RxBus
        }
    }
}
