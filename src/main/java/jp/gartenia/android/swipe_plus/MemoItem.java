package jp.gartenia.android.swipe_plus;

/**
 * One memo entry; unlike ClipItem it has no timestamp.
 */
public class MemoItem {
    public String text = null;
    public boolean pinned = false;
    public boolean locked = false;

    public MemoItem(String str, boolean pin, boolean haita) {
        text = str;
        pinned = pin;
        locked = haita;
    }
}
