package help;

import android.app.AlertDialog;
import android.content.Context;

import com.ro.factorytest.R;

/**
 * Tells the worker how to calibrate stick 0 (left) or 1 (right).
 */
public class HelpDialog {
    private final Context context;
    private final int stick;

    public HelpDialog(Context context, int stick) {
        this.context = context;
        this.stick = stick;
    }

    public void showHelp() {
        new AlertDialog.Builder(context)
                .setMessage(stick == 0 ? R.string.help_left : R.string.help_right)
                .setPositiveButton(R.string.i_understand, null)
                .show();
    }
}
