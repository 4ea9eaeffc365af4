/*
 * Dialog with a description, two text buttons and a close icon, whose texts are set through the
 * setters after construction. The close icon dismisses the dialog. The left and right buttons only
 * forward the click to the registered listener, and they do nothing when no listener is set. The
 * dialog never closes itself after a button click, so the listener must call dismiss() if the
 * dialog should go away.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import free.vpnunblock.proxy.pro.R;

public class EmergencyDialog extends AppCompatDialog implements View.OnClickListener {

    private TextView descView;
    private TextView leftButton;
    private TextView rightButton;
    private EmergencyListener listener;

    /**
     * Uses the app's standard dialog theme.
     */
    public EmergencyDialog(Context context) {
        this(context, R.style.ACDialogTheme);
    }

    public EmergencyDialog(Context context, int themeResId) {
        super(context, themeResId);
        // The views are looked up right after inflation, so the setters can be called any time
        // after construction.
        setContentView(R.layout.layout_emergency);
        descView = findViewById(R.id.emergen_desc_tv);
        leftButton = findViewById(R.id.emergen_left_tv);
        rightButton = findViewById(R.id.emergen_right_tv);
        ImageView closeButton = findViewById(R.id.emergen_close_iv);
        closeButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
    }

    public void setListener(EmergencyListener listener) {
        this.listener = listener;
    }

    public void setDesc(String message) {
        descView.setText(message);
    }

    public void setLeftText(String text) {
        leftButton.setText(text);
    }

    public void setRightText(String text) {
        rightButton.setText(text);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.emergen_close_iv) {
            dismiss();
        } else if (view.getId() == R.id.emergen_left_tv) {
            // Left and right clicks do not dismiss; closing after the action is up to the
            // listener.
            if (listener != null) {
                listener.onLeftClick();
            }
        } else if (view.getId() == R.id.emergen_right_tv) {
            if (listener != null) {
                listener.onRightClick();
            }
        }
    }

    public interface EmergencyListener {
        void onRightClick();

        void onLeftClick();
    }
}
