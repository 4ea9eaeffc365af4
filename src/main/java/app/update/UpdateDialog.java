/*
 * Wraps an AlertDialog built from the update layout, with the config's title and description. The
 * update button opens the store, logs an "update_click" event and dismisses, while the close icon
 * only dismisses. show reports whether the dialog actually appeared, which UpdateChecker uses to
 * record the show. openStore first targets the Play Store app with a market URI for this package
 * and falls back to gpUrl when that app cannot handle it.
 */
package app.update;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.stat.StatAgent;

import com.crashlytics.android.Crashlytics;

import free.vpnunblock.proxy.pro.R;

public class UpdateDialog {
    private AlertDialog dialog;

    public UpdateDialog(final Context context, final UpdateConfig config) {
        final View view = LayoutInflater.from(context).inflate(R.layout.update_dialog_layout, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);

        TextView title = view.findViewById(R.id.update_title);
        TextView desc = view.findViewById(R.id.update_description);
        Button btn = view.findViewById(R.id.update_btn);
        ImageView closeBtn = view.findViewById(R.id.update_close_btn);
        title.setText(config.title);
        desc.setText(config.description);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openStore(context, config);
                // Logged even when no store opened, since openStore catches and logs its own
                // failures.
                StatAgent.onEvent(context.getApplicationContext(), "update_click");
                dismiss();
            }
        });
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        dialog = builder.create();
        // Stops only outside touches; setCancelable is not called, so the back key can still
        // cancel the dialog.
        dialog.setCanceledOnTouchOutside(false);
    }

    public boolean show() {
        // Returns false instead of showing twice when the dialog is already visible.
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
            return true;
        }
        return false;
    }

    /**
     * open app store for app update, falling back to the configured url
     */
    private void openStore(Context context, UpdateConfig config) {
        String marketUrl = "market://details?id=" + context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
        // Pinning the package makes startActivity throw ActivityNotFoundException when the Play
        // Store app is absent, which triggers the gpUrl fallback.
        intent.setPackage("com.android.vending");
        // NEW_TASK lets startActivity succeed even when the context is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Uri uri = Uri.parse(config.gpUrl);
            if (uri != null) {
                Intent gpIntent = new Intent(Intent.ACTION_VIEW, uri);
                gpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(gpIntent);
                } catch (ActivityNotFoundException notFoundException) {
                    // A second failure is only logged; no further fallback is tried.
                    Crashlytics.logException(notFoundException);
                }
            }
        } catch (Exception exception) {
            // Any other failure of the first launch is logged without trying the gpUrl fallback.
            Crashlytics.logException(exception);
        }
    }

    public void dismiss() {
        // No-op when not showing, so both click handlers can call dismiss without checking.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
