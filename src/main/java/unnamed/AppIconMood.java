package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class AppIconMood {
    public static final AppIconMood INSTANCE = new AppIconMood();
    // Set while MainActivity is started; the icon is not switched under the user's eyes.
    public static boolean inForeground;

    private static final long MISS_AFTER_MS = 3 * 24 * 3600000L;

    public void update(Context context) {
        if (inForeground) return;
        long lastOpen = context.getSharedPreferences("syfo_app_icon", Context.MODE_PRIVATE)
                .getLong("last_open", 0L);
        // No record counts as recent.
        boolean missed = lastOpen != 0L && System.currentTimeMillis() - lastOpen > MISS_AFTER_MS;
        // The manifest enables IconDefault and disables IconMissYou.
        apply(context, "ai.fendavex.syfo_next.IconDefault", true, !missed);
        apply(context, "ai.fendavex.syfo_next.IconMissYou", false, missed);
    }

    // Changes the component only when its state differs from the wanted one.
    private static void apply(Context context, String alias, boolean enabledByDefault, boolean enabled) {
        PackageManager pm = context.getPackageManager();
        ComponentName component = new ComponentName(context, alias);
        int now = pm.getComponentEnabledSetting(component);
        int wanted = enabled
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        if (now == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT ? enabled != enabledByDefault : now != wanted) {
            pm.setComponentEnabledSetting(component, wanted, PackageManager.DONT_KILL_APP);
        }
    }
}
