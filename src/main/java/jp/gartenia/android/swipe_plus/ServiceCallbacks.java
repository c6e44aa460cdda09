/*
 * Declares four no-argument callbacks for show, hide, close and dismiss events.
 */
package jp.gartenia.android.swipe_plus;

public interface ServiceCallbacks {
    void onShow();
    void onHide();
    void onClose();
    void onDismiss();


}
