package kotlinx.coroutines.i3

import kotlin.coroutines.c_2
import kotlin.coroutines.intrinsics.a
import kotlin.coroutines.jvm.internal.f_2
import kotlin.j
import kotlin.jvm.b.l
import kotlin.jvm.b.p
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.e2
import kotlinx.coroutines.internal.ThreadContextKt
import kotlinx.coroutines.internal.u
import kotlinx.coroutines.internal.v
import kotlinx.coroutines.m0
import kotlinx.coroutines.y
import kotlin.coroutines.jvm.internal.c_2 as CoroutineStackFrame

/**
 * Runs [block] on [coroutine] without dispatching and returns its result, or the suspension
 * marker when the block suspended or the coroutine still waits for its children.
 */
fun <T, R> startUndispatchedOrReturn(
    coroutine: u<in T>,
    receiver: R,
    block: p<in R, in c_2<in T>, out Any?>
): Any? {
    coroutine.v()
    val result: Any? = try {
        block.invoke(receiver, coroutine)
    } catch (e: Throwable) {
        y(e, false, 2, null)
    }
    if (result === a.a()) {
        return a.a()
    }
    val state = coroutine.d(result)
    if (state === e2.b) {
        return a.a()
    }
    if (state is y) {
        val cause = state.a
        val uCont = coroutine.i
        // When m0.d() holds and the continuation is a stack frame, v.a receives the cause together
        // with that frame before the throw.
        throw if (m0.d() && uCont is CoroutineStackFrame) v.a(cause, uCont) else cause
    }
    return e2.b(state)
}

/**
 * Like [startUndispatchedOrReturn], but a timeout raised for this very coroutine is not rethrown:
 * the block's own result is returned instead, unless that result is itself an exception.
 */
fun <T, R> startUndispatchedOrReturnIgnoreTimeout(
    coroutine: u<in T>,
    receiver: R,
    block: p<in R, in c_2<in T>, out Any?>
): Any? {
    coroutine.v()
    val result: Any? = try {
        block.invoke(receiver, coroutine)
    } catch (e: Throwable) {
        y(e, false, 2, null)
    }
    if (result === a.a()) {
        return a.a()
    }
    val state = coroutine.d(result)
    if (state === e2.b) {
        return a.a()
    }
    if (state is y) {
        val cause = state.a
        // Only a timeout raised for this same coroutine is swallowed. Any other failure, including
        // another coroutine's timeout, is rethrown.
        if (cause !is TimeoutCancellationException || cause.coroutine !== coroutine) {
            val uCont = coroutine.i
            throw if (m0.d() && uCont is CoroutineStackFrame) v.a(state.a, uCont) else state.a
        }
        // Even for a swallowed timeout, a block that itself ended in failure still has its own
        // exception thrown.
        if (result is y) {
            val uCont = coroutine.i
            throw if (m0.d() && uCont is CoroutineStackFrame) v.a(result.a, uCont) else result.a
        }
        return result
    }
    return e2.b(state)
}

fun <T> startCoroutineUnintercepted(block: l<in c_2<in T>, out Any?>, completion: c_2<in T>) {
    f_2.a(completion)
    val value: Any? = try {
        block.invoke(completion)
    } catch (e: Throwable) {
        completion.resumeWith(j.a(e))
        return
    }
    // A block that returned the marker has suspended. Only a direct result resumes completion
    // here.
    if (value !== a.a()) {
        completion.resumeWith(value)
    }
}

fun <R, T> startCoroutineUnintercepted(block: p<in R, in c_2<in T>, out Any?>, receiver: R, completion: c_2<in T>) {
    f_2.a(completion)
    val value: Any? = try {
        block.invoke(receiver, completion)
    } catch (e: Throwable) {
        completion.resumeWith(j.a(e))
        return
    }
    if (value !== a.a()) {
        completion.resumeWith(value)
    }
}

/**
 * Starts [block] on the current thread with the thread context of [completion] installed
 * until the first suspension or return.
 */
fun <R, T> startCoroutineUndispatched(block: p<in R, in c_2<in T>, out Any?>, receiver: R, completion: c_2<in T>) {
    f_2.a(completion)
    val value: Any? = try {
        val context = completion.context
        val oldValue = ThreadContextKt.b(context, null)
        try {
            block.invoke(receiver, completion)
        } finally {
            // The previous thread context is restored even if the block throws, before the failure
            // is passed to completion.
            ThreadContextKt.a(context, oldValue)
        }
    } catch (e: Throwable) {
        completion.resumeWith(j.a(e))
        return
    }
    if (value !== a.a()) {
        completion.resumeWith(value)
    }
}
