/*
 * Tells whether an input method's process is serving more than one client. The constructor gathers
 * the process names of all installed input methods into a set, leaving out any name containing
 * "googlequicksearchbox"; isImeServiceRunning then checks running services against that set.
 */
package jp.gartenia.android.swipe_plus;

import android.app.ActivityManager;
import android.content.Context;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImeProcessFilter {
    private InputMethodManager inputMethodManager;
    private ActivityManager activityManager;
    private Set<String> imeProcesses = new HashSet<>();

    public ImeProcessFilter(Context context) {
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        loadInputMethods();
    }

    /**
     * Clearing first lets a later call rebuild the set from the current input method list;
     * repeated process names collapse into one entry.
     */
    public void loadInputMethods() {
        imeProcesses.clear();
        List<InputMethodInfo> inputMethods = inputMethodManager.getInputMethodList();
        for (InputMethodInfo inputMethod : inputMethods) {
            if(!inputMethod.getServiceInfo().processName.contains("googlequicksearchbox")){
                imeProcesses.add(inputMethod.getServiceInfo().processName);
            }
        }
    }

    public boolean isImeServiceRunning() {
        // Integer.MAX_VALUE asks for every running service the system reports; a null list counts
        // as no match.
        List<ActivityManager.RunningServiceInfo> list = activityManager.getRunningServices(Integer.MAX_VALUE);
        if (list != null) {
            for (ActivityManager.RunningServiceInfo serviceInfo : list) {
                if (imeProcesses.contains(serviceInfo.process)) {
                    // A matching service needs clientCount above 1; a single bound client does not
                    // count.
                    if (serviceInfo.clientCount > 1) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
