package de.rendavia.ticketkauf.exceptionhandler;

import java.util.ArrayList;
import java.util.List;

public class DelegatingExceptionHandler implements Thread.UncaughtExceptionHandler
{

	protected List<Thread.UncaughtExceptionHandler> handlers;

	protected Thread.UncaughtExceptionHandler defaultHandler;

	/**
	 * Creates a new delegating exception handler with the default uncaught
	 * exception handler.
	 */
	public DelegatingExceptionHandler()
	{
		this.handlers = new ArrayList<Thread.UncaughtExceptionHandler>();
		// Read once at construction, before this instance can become the default, so the previous
		// default is the one kept.
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	/**
	 * Add a new exception handler.
	 *
	 * @param handler The uncaught exception handler to add
	 */
	public void addHandler(Thread.UncaughtExceptionHandler handler)
	{
		this.handlers.add(handler);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable)
	{
		// Added handlers run in insertion order and the kept default runs last. If one of them
		// throws, the rest are skipped.
		for (Thread.UncaughtExceptionHandler handler : this.handlers)
		{
			handler.uncaughtException(thread, throwable);
		}

		this.defaultHandler.uncaughtException(thread, throwable);
	}

}
