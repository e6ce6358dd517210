package com.dratetro.workgroup.framework.concurrent;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.Test;

class AsyncCallTest
{
	@Test
	void serialExecutorRunsCallsInOrderAndReportsFailuresAndTimeouts() throws Exception
	{
		// Calls append from the executor's thread while this thread reads the list, so it must be
		// safe to read concurrently.
		final List<Integer> order = new CopyOnWriteArrayList<Integer>();
		// A serial executor runs one call at a time, in the order they were begun.
		IAsyncExecutor executor = new AsyncSerialExecutor("test");

		// The 100 ms sleep means that if calls overlapped, 2 would be recorded before 1. The
		// expected order [1, 2] therefore proves they ran one after another.
		IAsyncCall first = executor.begin(new ICallable() {
			public Object call() throws Throwable { Thread.sleep(100); order.add(1); return "one"; }
		}, null);
		IAsyncCall failing = executor.begin(new ICallable() {
			public Object call() throws Throwable { order.add(2); throw new IOException("broken"); }
		}, null);
		// The 200 ms interrupting timeout ends this call long before its 10 s sleep would.
		IAsyncCall slow = executor.begin(new ICallable() {
			public Object call() throws Throwable { Thread.sleep(10000); return "late"; }
		}, AsyncCallOptions.makeInterruptingTimeout(200));

		assertEquals("one", first.end());
		// The IOException arrives wrapped; only its cause carries the original message.
		AsyncExecutionException thrown = assertThrows(AsyncExecutionException.class, failing::end);
		assertEquals("broken", thrown.getCause().getMessage());
		// getException returns the very object that end threw.
		assertSame(thrown, failing.getException());
		assertThrows(AsyncTimeoutException.class, slow::end);
		assertEquals(List.of(1, 2), order);

		// a listener set after the end is told at once
		final List<String> told = new CopyOnWriteArrayList<String>();
		failing.setListener(new IAsyncListener() {
			public void returned(IAsyncCall call) { told.add("returned"); }
			public void threw(IAsyncCall call) { told.add("threw"); }
		});
		assertEquals(List.of("threw"), told);

		// A call made already failed also wraps its throwable when asked for the result.
		assertThrows(AsyncExecutionException.class, () -> ThrowingAsyncCall.make(new IllegalStateException()).getResult());
	}

	@Test
	void pendingCallIsNotTerminated() throws Exception
	{
		FutureTask<String> task = new FutureTask<String>(() -> "done");
		AsyncCallAdapter<String> adapter = new AsyncCallAdapter<String>(task);
		// The task has not run yet, so getResult refuses at once instead of waiting.
		assertThrows(AsyncNotTerminatedException.class, adapter::getResult);
		task.run();
		assertEquals("done", adapter.end());
		assertNull(adapter.getException());
	}

	@Test
	void simpleSerialExecutorContinuesAfterAFailingJob() throws Exception
	{
		SimpleSerialExecutor executor = new SimpleSerialExecutor("test");
		final List<Integer> ran = new CopyOnWriteArrayList<Integer>();
		executor.begin(() -> ran.add(1));
		executor.begin(() -> { throw new IllegalStateException("job fails"); });
		executor.begin(() -> ran.add(3));
		// Polls up to 100 × 20 ms = 2 s. The failing job is begun but not counted as done, so done
		// stops at 2 of 3.
		for (int i = 0; i < 100 && executor.getNumCallsDone() < 2; i++)
			Thread.sleep(20);
		assertEquals(List.of(1, 3), ran);
		assertEquals(3, executor.getNumCallsBegun());
		assertEquals(2, executor.getNumCallsDone());
		executor.dispose();
	}
}
