/*
 * Small Deferred helpers for main-thread work. runOnMainThread and delayed share one lazy
 * main-looper handler. map, flatMap and recover each build a new Deferred from an outcome through
 * then. onSuccess and onFailure only add a side effect and return the same Deferred.
 */
package com.sellerex.id.util

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.completeWith

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

internal fun runOnMainThread(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
}

internal fun delayed(ms: Long): Deferred<Unit> =
    CompletableDeferred<Unit>().also { result -> mainHandler.postDelayed({ result.complete(Unit) }, ms) }

/** Calls [block] with the outcome once this settles; at once where it already has. */
@OptIn(ExperimentalCoroutinesApi::class)
private fun <T> Deferred<T>.whenSettled(block: (Result<T>) -> Unit) {
    // A null cause means normal completion, so getCompleted returns the value rather than
    // throwing.
    invokeOnCompletion { error -> block(if (error == null) Result.success(getCompleted()) else Result.failure(error)) }
}

/** The Deferred that [next] gives for this one's outcome; an exception in [next] fails it. */
private fun <T, R> Deferred<T>.then(next: (Result<T>) -> Deferred<R>): Deferred<R> =
    CompletableDeferred<R>().also { result ->
        whenSettled { outcome ->
            runCatching { next(outcome) }
                .fold({ it.whenSettled(result::completeWith) }, { result.completeExceptionally(it) })
        }
    }

/**
 * A failure rethrown by getOrThrow is caught inside then and fails the result with the same error.
 */
internal fun <T, R> Deferred<T>.flatMap(transform: (T) -> Deferred<R>) = then { transform(it.getOrThrow()) }

/**
 * Example: CompletableDeferred(3).map { it * 2 } settles at once with 6, because the source has
 * already settled.
 */
internal fun <T, R> Deferred<T>.map(transform: (T) -> R) = then { CompletableDeferred(transform(it.getOrThrow())) }

/**
 * A success passes through; a failure becomes transform's value, and an error thrown by transform
 * fails the result.
 */
internal fun <T> Deferred<T>.recover(transform: (Throwable) -> T) = then { CompletableDeferred(it.getOrElse(transform)) }

internal fun <T> Deferred<T>.onSuccess(action: (T) -> Unit) = also { whenSettled { it.onSuccess(action) } }

internal fun <T> Deferred<T>.onFailure(action: (Throwable) -> Unit) = also { whenSettled { it.onFailure(action) } }
