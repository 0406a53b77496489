package org.quamevia.tool;

import org.quamevia.limited.MainActivity;

/**
 * The default uncaught-exception handler: the activity saves the throwable, so the next launch
 * shows it, then the handler it replaced takes over.
 */
public class CustomUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final MainActivity context;

    private final Thread.UncaughtExceptionHandler defaultHandler;

    public CustomUncaughtExceptionHandler(MainActivity context) {
        this.context = context;
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        context.setUncaughtException(e);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, e);
        }
    }
}
