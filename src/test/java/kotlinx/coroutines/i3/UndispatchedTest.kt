/*
 * Exercises the kotlinx.coroutines internal start helpers, which the file-level suppressions make
 * callable from this package. Completion records the result a coroutine resumes with. block casts
 * a suspend lambda with receiver to the raw (receiver, continuation) function the helpers take.
 * The tests check that a block runs on the calling thread and resumes the completion with its
 * value or exception, and that a suspending block leaves the completion untouched. They also check
 * that startUndispatchedOrReturn returns the value, rethrows or returns COROUTINE_SUSPENDED, and
 * that its timeout variant swallows only a timeout raised for its own coroutine.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package kotlinx.coroutines.i3

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.internal.ScopeCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The start helpers run the block at once, on the calling thread. */
class UndispatchedTest {

    /**
     * Stores whatever result it is resumed with, and result stays null while the coroutine is
     * suspended. The empty context gives the started coroutine no dispatcher or job.
     */
    private class Completion<T> : Continuation<T> {
        var result: Result<T>? = null
        var thread: Thread? = null
        override val context: CoroutineContext = EmptyCoroutineContext
        override fun resumeWith(result: Result<T>) {
            this.result = result
        }
    }

    /**
     * A suspend lambda with receiver compiles to a function that also takes the receiver and a
     * continuation, which is what makes this unchecked cast work.
     */
    private fun <R, T> block(body: suspend R.() -> T) = body as (R, Continuation<T>) -> Any?

    @Test
    fun startHelpersRunTheBlockAndResumeCompletion() {
        val completion = Completion<Int>()
        var thread: Thread? = null
        // The block returns "four".length, so the completion already holds 4 when the call
        // returns.
        startCoroutineUndispatched(block<String, Int> { thread = Thread.currentThread(); length }, "four", completion)
        assertSame(Thread.currentThread(), thread)
        assertEquals(4, completion.result!!.getOrThrow())

        val failed = Completion<Int>()
        // The exception is delivered to the completion as a failed Result; it does not escape the
        // call.
        startCoroutineUnintercepted({ _: Continuation<Int> -> throw IllegalStateException("boom") }, failed)
        assertEquals("boom", failed.result!!.exceptionOrNull()!!.message)

        val suspended = Completion<Int>()
        // Returning COROUTINE_SUSPENDED without ever resuming leaves the coroutine suspended, so
        // resumeWith is never called.
        startCoroutineUnintercepted(block<String, Int> { suspendCoroutineUninterceptedOrReturn { COROUTINE_SUSPENDED } }, "x", suspended)
        assertEquals(null, suspended.result)
    }

    @Test
    fun startUndispatchedOrReturnGivesTheValueOrRethrows() {
        // The value comes back directly as the return value; the wrapped Completion is a
        // throwaway.
        assertEquals(4, startUndispatchedOrReturn(ScopeCoroutine(EmptyCoroutineContext, Completion<Int>()), "four", block<String, Int> { length }))
        val thrown = runCatching {
            startUndispatchedOrReturn(ScopeCoroutine(EmptyCoroutineContext, Completion<Int>()), "x", block<String, Int> { throw IllegalArgumentException("bad") })
        }.exceptionOrNull()
        assertTrue(thrown is IllegalArgumentException)
        val suspending = startUndispatchedOrReturn(ScopeCoroutine(EmptyCoroutineContext, Completion<Int>()), "x",
            block<String, Int> { suspendCoroutineUninterceptedOrReturn { COROUTINE_SUSPENDED } })
        assertSame(COROUTINE_SUSPENDED, suspending)
    }

    @Test
    fun onlyTheCoroutinesOwnTimeoutIsIgnored() {
        val coroutine = ScopeCoroutine(EmptyCoroutineContext, Completion<Int>())
        // The timeout names this same ScopeCoroutine as its coroutine, so it is ignored and the
        // block's 42 is returned.
        val own = startUndispatchedOrReturnIgnoreTimeout(coroutine, "x", block<String, Int> {
            coroutine.cancel(TimeoutCancellationException("timed out", coroutine)); 42
        })
        assertEquals(42, own)

        val other = ScopeCoroutine(EmptyCoroutineContext, Completion<Int>())
        val thrown = runCatching {
            startUndispatchedOrReturnIgnoreTimeout(other, "x", block<String, Int> {
                // Here the timeout names an unrelated Job, so it is not treated as this
                // coroutine's own and is thrown out of the helper.
                other.cancel(TimeoutCancellationException("timed out", Job())); 42
            })
        }.exceptionOrNull()
        assertTrue(thrown is TimeoutCancellationException)
    }
}
