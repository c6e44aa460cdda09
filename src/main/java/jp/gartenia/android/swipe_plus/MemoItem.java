/*
 * One memo: its text plus current and locked flags, with locked taken from haita.
 */
package jp.gartenia.android.swipe_plus;

public class MemoItem {
    public String text = null;
    public boolean current = false;
    public boolean locked = false;

    public MemoItem(String str, boolean isCurrent, boolean haita) {
        text = str;
        current = isCurrent;
        locked = haita;
    }
}
