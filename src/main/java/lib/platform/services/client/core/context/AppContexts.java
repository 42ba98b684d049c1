package lib.platform.services.client.core.context;

import android.content.Context;

/**
 * Context helpers.
 */
public final class AppContexts {
    /**
     * Returns the application context of the given context when it has one, and otherwise the
     * given context itself.
     */
    public static Context resolve(Context context) {
        Context applicationContext = context.getApplicationContext();
        return applicationContext != null ? applicationContext : context;
    }

    private AppContexts() {
    }
}
