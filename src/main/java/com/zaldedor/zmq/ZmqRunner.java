/*
 * Base Runnable for worker code tied to a controller and a context through weak references, so a
 * live worker keeps neither reachable. Subclasses put their work in doWork, and run logs any
 * exception it throws instead of letting it escape. stop and the finalizer only set the volatile
 * stopped flag, which both isFinished and shouldContinue read.
 */
package com.zaldedor.zmq;

import android.util.Log;

import com.zaldedor.sensor.IController;

import java.lang.ref.WeakReference;

public abstract class ZmqRunner<T extends IController> implements Runnable {

	private static final String TAG = ZmqRunner.class.getSimpleName();
	
	protected volatile boolean stopped;
	private final WeakReference<IController> controllerRef;
	private final WeakReference<ZmqContext> contextRef;

	public ZmqRunner (final IController controller, final ZmqContext context) {
		super();
		this.controllerRef = new WeakReference<IController>(controller);
		this.contextRef = new WeakReference<ZmqContext>(context);
	}

	protected abstract void doWork();
	
	public IController getController() {
		return controllerRef.get();
	}
	
	public ZmqContext getContext() {
		return contextRef.get();
	}
	
	/**
	 * returns true if this runner was stopped or its controller or context was released
	 */
	public boolean isFinished() {
		final IController controller = controllerRef.get();
		// isFinished ignores controller.isRunning and thread interruption. A runner can therefore
		// be unfinished yet not continuing, for example when its controller has stopped running
		// but is still referenced.
		return (stopped
			|| (controller == null)
			|| (getContext() == null));
	}

	public boolean shouldContinue() {
		final IController controller = controllerRef.get();
		return (!stopped)
			&& (controller != null)
			&& (controller.isRunning()
    		&& (getContext() != null)
    		&& (!Thread.currentThread().isInterrupted()));
	}

    /**
     * Wakes threads waiting on the controller's lock; does nothing once the controller has been
     * collected.
     */
    protected void notifyController() {
        final IController controller = getController();
        if (controller != null) {
            controller.wakeWaiters();
        }
    }

	@Override
	protected void finalize() throws Throwable {
        try {
            stop();
        } finally {
            super.finalize();
        }
    }
    
    public void stop() {
        stopped = true;
    }

    /**
     * Unlike getContext, throws instead of returning null once the context has been collected.
     */
    public ZmqContext requireContext() {
    	 final ZmqContext ctx = contextRef.get();
    	 if (ctx == null)
    		 throw new IllegalStateException("already released");
    	 return ctx;
    }
    
	@Override
	public final void run() {
		try {
			doWork();
		} catch (final Exception e) {
			Log.w(TAG, e);
		}
	}
		
}
