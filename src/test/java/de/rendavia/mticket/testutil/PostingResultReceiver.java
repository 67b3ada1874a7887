/*
 * Robolectric shadow that swaps in its own ResultReceiver.send, so onReceiveResult runs on the
 * receiver's handler instead of on the sending thread. The handler is read from the real object by
 * reflection. A receiver built without a handler still gets its result at once on the sending
 * thread.
 */
package de.rendavia.mticket.testutil;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Test-only shadow: ResultReceiver.send as Android has it, posting the result to the receiver's handler
 * (Robolectric's own shadow calls onReceiveResult on the sending thread, e.g. a download worker).
 */
@Implements(ResultReceiver.class)
public class PostingResultReceiver {

    @RealObject
    private ResultReceiver mReal;

    @Implementation
    protected void send(int resultCode, Bundle resultData) {
        Handler handler = ReflectionHelpers.getField(mReal, "mHandler");
        Runnable deliver = () -> ReflectionHelpers.callInstanceMethod(mReal, "onReceiveResult",
                ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData));
        // A posted result arrives only when that handler's looper is run, so a test has to idle
        // the main looper to see it.
        if (handler != null) {
            handler.post(deliver);
        } else {
            deliver.run();
        }
    }
}
