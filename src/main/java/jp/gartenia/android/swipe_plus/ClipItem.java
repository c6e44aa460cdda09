/*
 * One clipboard history entry: text, a millisecond timestamp for the age label, and current and
 * locked (from haita) flags.
 */
package jp.gartenia.android.swipe_plus;

public class ClipItem {
    public String text = null;
    public long timestamp = 0;
    public boolean current = false;
    public boolean locked = false;

    public ClipItem(String str, long time, boolean isCurrent, boolean haita) {
        text = str;
        timestamp = time;
        current = isCurrent;
        locked = haita;
    }
}
