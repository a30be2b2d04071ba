@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE", "UNCHECKED_CAST")

package kotlinx.coroutines.i3

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.RECOVER_STACK_TRACES
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.recoverStackTrace
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState
import kotlin.coroutines.jvm.internal.CoroutineStackFrame

/**
 * Runs [block] on [coroutine] without dispatching and returns its result, or the suspension
 * marker when the block suspended or the coroutine still waits for its children.
 */
fun <T, R> startUndispatchedOrReturn(
    coroutine: ScopeCoroutine<in T>,
    receiver: R,
    block: (R, Continuation<T>) -> Any?
): Any? {
    coroutine.initParentJob()
    val result: Any? = try {
        block.invoke(receiver, coroutine)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) {
        return COROUTINE_SUSPENDED
    }
    val state = coroutine.makeCompletingOnce(result)
    if (state === COMPLETING_WAITING_CHILDREN) {
        return COROUTINE_SUSPENDED
    }
    if (state is CompletedExceptionally) {
        val cause = state.cause
        val uCont = coroutine.uCont
        // When RECOVER_STACK_TRACES holds and the continuation is a stack frame, recoverStackTrace receives the cause together
        // with that frame before the throw.
        throw if (RECOVER_STACK_TRACES && uCont is CoroutineStackFrame) recoverStackTrace(cause, uCont) else cause
    }
    return state.unboxState()
}

/**
 * Like [startUndispatchedOrReturn], but a timeout raised for this very coroutine is not rethrown:
 * the block's own result is returned instead, unless that result is itself an exception.
 */
fun <T, R> startUndispatchedOrReturnIgnoreTimeout(
    coroutine: ScopeCoroutine<in T>,
    receiver: R,
    block: (R, Continuation<T>) -> Any?
): Any? {
    coroutine.initParentJob()
    val result: Any? = try {
        block.invoke(receiver, coroutine)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) {
        return COROUTINE_SUSPENDED
    }
    val state = coroutine.makeCompletingOnce(result)
    if (state === COMPLETING_WAITING_CHILDREN) {
        return COROUTINE_SUSPENDED
    }
    if (state is CompletedExceptionally) {
        val cause = state.cause
        // Only a timeout raised for this same coroutine is swallowed. Any other failure, including
        // another coroutine's timeout, is rethrown.
        if (cause !is TimeoutCancellationException || cause.coroutine !== coroutine) {
            val uCont = coroutine.uCont
            throw if (RECOVER_STACK_TRACES && uCont is CoroutineStackFrame) recoverStackTrace(state.cause, uCont) else state.cause
        }
        // Even for a swallowed timeout, a block that itself ended in failure still has its own
        // exception thrown.
        if (result is CompletedExceptionally) {
            val uCont = coroutine.uCont
            throw if (RECOVER_STACK_TRACES && uCont is CoroutineStackFrame) recoverStackTrace(result.cause, uCont) else result.cause
        }
        return result
    }
    return state.unboxState()
}

fun <T> startCoroutineUnintercepted(block: (Continuation<T>) -> Any?, completion: Continuation<T>) {
    probeCoroutineCreated(completion)
    val value: Any? = try {
        block.invoke(completion)
    } catch (e: Throwable) {
        completion.resumeWith(Result.failure(e))
        return
    }
    // A block that returned the marker has suspended. Only a direct result resumes completion
    // here.
    if (value !== COROUTINE_SUSPENDED) {
        completion.resumeWith(Result.success(value as T))
    }
}

fun <R, T> startCoroutineUnintercepted(block: (R, Continuation<T>) -> Any?, receiver: R, completion: Continuation<T>) {
    probeCoroutineCreated(completion)
    val value: Any? = try {
        block.invoke(receiver, completion)
    } catch (e: Throwable) {
        completion.resumeWith(Result.failure(e))
        return
    }
    if (value !== COROUTINE_SUSPENDED) {
        completion.resumeWith(Result.success(value as T))
    }
}

/**
 * Starts [block] on the current thread with the thread context of [completion] installed
 * until the first suspension or return.
 */
fun <R, T> startCoroutineUndispatched(block: (R, Continuation<T>) -> Any?, receiver: R, completion: Continuation<T>) {
    probeCoroutineCreated(completion)
    val value: Any? = try {
        val context = completion.context
        val oldValue = updateThreadContext(context, null)
        try {
            block.invoke(receiver, completion)
        } finally {
            // The previous thread context is restored even if the block throws, before the failure
            // is passed to completion.
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        completion.resumeWith(Result.failure(e))
        return
    }
    if (value !== COROUTINE_SUSPENDED) {
        completion.resumeWith(Result.success(value as T))
    }
}
