/*
 * Forwards process lifecycle events to AppController, calling its onStart for ON_START and
 * ignoring every other event and any onAny pass.
 */
package app;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class AppController_LifecycleAdapter implements GeneratedAdapter {
    final AppController controller;

    AppController_LifecycleAdapter(AppController controller) {
        this.controller = controller;
    }

    @Override
    public void callMethods(LifecycleOwner source, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean isLoggerNull = logger == null;

        if(onAny) {
            return;
        }

        if (event == Lifecycle.Event.ON_START) {
            // With no logger, the call always happens. With a logger, it happens only when
            // approveCall returns true for this method name.
            if (isLoggerNull || logger.approveCall("onStart", 1)) {
                controller.onStart();
                return;
            }
        }
    }
}
