package jp.gartenia.android.swipe_plus;

/**
 * One row of the booster exclusion grid; enabled means the app is excluded from the booster.
 */
public class AppItem {
    public String label = null;
    public boolean enabled = false;
    public String packageName = null;

    /**
     * jyogai is stored as enabled. True keeps the app out of the booster.
     */
    public AppItem(String appLabel, boolean jyogai, String pkg) {
        label = appLabel;
        enabled = jyogai;
        packageName = pkg;
    }
}
