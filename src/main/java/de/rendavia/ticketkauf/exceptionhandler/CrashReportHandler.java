package de.rendavia.ticketkauf.exceptionhandler;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.exception.AuthRequiredException;
import de.rendavia.mticket.model.log.GelfLogMessage;
import de.rendavia.mticket.model.log.LogMessage;
import de.rendavia.mticket.peer.LogMessagePeer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Objects;

/**
 * Saves uncaught exceptions as log messages, unless they are authentication errors.
 *
 */
public class CrashReportHandler implements Thread.UncaughtExceptionHandler
{

	private Context context;

	/**
	 * Creates a new crash report handler for the given context
	 *
	 * @param context The context to handle
	 */
	public CrashReportHandler(Context context)
	{
		this.context = context;
	}

	@Override
	public void uncaughtException(Thread thread, final Throwable throwable)
	{
		// Whether crashes are recorded is decided only by the active backend. Otherwise this
		// handler records nothing.
		if (BackendManager.getActiveBackend().shouldReportCrash())
		{
			try
			{
				/*
				 * Save the exception in a separate thread and wait up to
				 * 10 seconds for it to finish.
				 */
				Thread t = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						CrashReportHandler.logException(CrashReportHandler.this, throwable);
					}
				});
				t.start();
				// Waits at most 10000 ms, so a slow save cannot hold the crashing thread for
				// longer than that.
				t.join(10000);
			}
			catch (Exception exception)
			{
				// Failures while starting or waiting are only printed, so they never replace the
				// original crash.
				exception.printStackTrace();
			}
		}
	}

	/**
	 * Skips authentication errors. The title is the simple class name plus the message. A
	 * message-less exception gives e.g. "IllegalStateException: null".
	 */
	static void logException(CrashReportHandler handler, Throwable throwable)
	{
		Objects.requireNonNull(handler);
		if (!(throwable instanceof AuthRequiredException))
		{
			StringWriter stringWriter = new StringWriter();
			throwable.printStackTrace(new PrintWriter(stringWriter));
			String messagePrefix = "";
			String message = messagePrefix + "Exception: " + stringWriter.toString();
			String title = throwable.getClass().getSimpleName() + ": " + throwable.getMessage();
			LogMessage logMessage = new GelfLogMessage(GelfLogMessage.LogLevel.LEVEL_ERROR, title,
					handler.context);
			logMessage.setDate(new Date());
			logMessage.setMessage(message);
			LogMessagePeer logMessagePeer = new LogMessagePeer(
					DatabaseProvider.getInstance(handler.context));
			logMessagePeer.save(logMessage);
		}
	}

}
