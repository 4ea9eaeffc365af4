/*
 * Dialog showing a loading layout with a changeable title line. It stretches the window to full
 * width and wraps its height to the content.
 */
package app.dialog;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import free.vpnunblock.proxy.pro.R;

public class ProcessingDialog extends AppCompatDialog {

    private TextView titleView;

    public ProcessingDialog(Context context) {
        this(context, R.style.ACDialogTheme);
    }

    public ProcessingDialog(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.layout_processing);
        titleView = findViewById(R.id.loading_title);
        // The window is sized only when it exists: full width, height wrapped to the layout.
        if (getWindow() != null) {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
