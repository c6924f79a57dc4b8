/*
 * Stand-in for the maker's message-loop task (b.b.f.l), run on a thread of the caller's: takes
 * posted requests one by one and hands them to d() on that thread.
 * Hooks, in the order the thread calls them: b(arg1, arg2, obj) with the values given to
 * a(int, int, Object), e() when the loop starts, d() per request, f() when the loop ends, g() last.
 */
package b.b.f;

import java.util.concurrent.LinkedBlockingQueue;

public abstract class l implements Runnable {
	private static final class Request {
		final int what, arg1, arg2;
		final Object obj;

		Request(final int what, final int arg1, final int arg2, final Object obj) {
			this.what = what;
			this.arg1 = arg1;
			this.arg2 = arg2;
			this.obj = obj;
		}
	}

	private static final Request QUIT = new Request(0, 0, 0, null);

	private final LinkedBlockingQueue<Request> queue = new LinkedBlockingQueue<>();
	private final Object sync = new Object();
	private int initArg1, initArg2;
	private Object initObj;
	private boolean running, finished;

	protected abstract void b(int arg1, int arg2, Object obj);
	protected abstract void e();
	protected abstract Object d(int what, int arg1, int arg2, Object obj);
	protected abstract void f();
	protected abstract void g();

	/** Sets the values passed to b() when the thread starts. */
	public void a(final int arg1, final int arg2, final Object obj) {
		initArg1 = arg1;
		initArg2 = arg2;
		initObj = obj;
	}

	/** Waits until the thread has started its loop (or has ended). */
	public void k() {
		synchronized (sync) {
			while (!running && !finished) {
				try {
					sync.wait();
				} catch (final InterruptedException e) {
					break;
				}
			}
		}
	}

	/** Posts a request; false once released. */
	public boolean a(final int what) {
		return post(new Request(what, 0, 0, null));
	}

	public boolean a(final int what, final Object obj) {
		return post(new Request(what, 0, 0, obj));
	}

	public boolean a(final int what, final int arg1, final int arg2) {
		return post(new Request(what, arg1, arg2, null));
	}

	private boolean post(final Request request) {
		synchronized (sync) {
			if (finished) {
				return false;
			}
			queue.offer(request);
			return true;
		}
	}

	/**
	 * Drops the pending requests and ends the loop.
	 * @param waitForEnd true to wait until the thread has left the loop
	 */
	public void a(final boolean waitForEnd) {
		synchronized (sync) {
			queue.clear();
			queue.offer(QUIT);
			if (waitForEnd) {
				while (running) {
					try {
						sync.wait();
					} catch (final InterruptedException e) {
						break;
					}
				}
			}
		}
	}

	@Override
	public void run() {
		b(initArg1, initArg2, initObj);
		synchronized (sync) {
			running = true;
			sync.notifyAll();
		}
		e();
		try {
			for (Request r = queue.take(); r != QUIT; r = queue.take()) {
				d(r.what, r.arg1, r.arg2, r.obj);
			}
		} catch (final InterruptedException e) {
			// ends the loop
		}
		f();
		g();
		synchronized (sync) {
			running = false;
			finished = true;
			sync.notifyAll();
		}
	}
}
