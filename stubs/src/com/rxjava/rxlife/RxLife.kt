/*
 * Stand-in for RxLife (com.rxjava.rxlife, not served): only the members this project calls. A subscription made
 * through life(owner) / lifeOnMain(owner) is disposed when the owner is destroyed; lifeOnMain delivers on the main thread.
 */
package com.rxjava.rxlife

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.internal.functions.Functions
import io.reactivex.schedulers.Schedulers

fun <T> Observable<T>.life(owner: LifecycleOwner): ObservableLife<T> = ObservableLife(this, owner)

fun <T> Observable<T>.lifeOnMain(owner: LifecycleOwner): ObservableLife<T> = ObservableLife(observeOn(mainThread), owner)

fun <T> Flowable<T>.life(owner: LifecycleOwner): FlowableLife<T> = FlowableLife(this, owner)

private val mainThread = Schedulers.from { Handler(Looper.getMainLooper()).post(it) }

class ObservableLife<T> internal constructor(private val upstream: Observable<T>, private val owner: LifecycleOwner) {
    fun subscribe(onNext: Consumer<in T>): Disposable = subscribe(onNext, Functions.ON_ERROR_MISSING)

    fun subscribe(onNext: Consumer<in T>, onError: Consumer<in Throwable>): Disposable =
        bind(owner) { onEnd -> upstream.doFinally(onEnd).subscribe(onNext, onError) }
}

class FlowableLife<T> internal constructor(private val upstream: Flowable<T>, private val owner: LifecycleOwner) {
    fun subscribe(onNext: Consumer<in T>): Disposable = subscribe(onNext, Functions.ON_ERROR_MISSING)

    fun subscribe(onNext: Consumer<in T>, onError: Consumer<in Throwable>): Disposable =
        bind(owner) { onEnd -> upstream.doFinally(onEnd).subscribe(onNext, onError) }
}

/** Subscribes, and disposes the subscription when the owner is destroyed; the observer leaves with the subscription. */
private fun bind(owner: LifecycleOwner, subscribe: (Action) -> Disposable): Disposable {
    val lifecycle = owner.lifecycle
    lateinit var disposable: Disposable
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_DESTROY) disposable.dispose()
    }
    val onEnd = Action { onMain { lifecycle.removeObserver(observer) } }
    disposable = subscribe(onEnd)
    onMain {
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
            disposable.dispose()
        } else if (!disposable.isDisposed) {
            lifecycle.addObserver(observer)
        }
    }
    return disposable
}

private fun onMain(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
}
