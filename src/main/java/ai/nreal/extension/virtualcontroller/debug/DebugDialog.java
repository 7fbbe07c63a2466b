/*
 * Shows a dialog that displays a version string from an IDebugInfoProvider and offers two buttons:
 * one fetches and shows extra info, the other calls the provider's open action. The provider is
 * stored at construction and first used when the dialog is shown and onCreate runs.
 */
package ai.nreal.extension.virtualcontroller.debug;

import ai.nreal.extension.virtualcontroller.R;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class DebugDialog extends AlertDialog {
    private final String TAG = "DebugDialog";
    private TextView mVersionText;
    private TextView mExtraInfoText;
    private IDebugInfoProvider debugInfoProvider;

    public DebugDialog(Context context,IDebugInfoProvider infoProvider) {
        super(context);
        this.debugInfoProvider = infoProvider;
    }

    /**
     * Builds and shows the dialog in one step; show() runs onCreate if it has not run yet, which
     * is when the provider is first queried.
     */
    public static Dialog create(Context context,IDebugInfoProvider debugInfoProvider) {
        Dialog dialog = new DebugDialog(context,debugInfoProvider);
        dialog.show();
        return dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.customise_debug_dialog_view);

        mVersionText = findViewById(R.id.versionLable);
        mExtraInfoText = findViewById(R.id.extraInfoText);

        mVersionText.setText(debugInfoProvider.getVersion());

        findViewById(R.id.getInfoButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Extra info is fetched anew on each click, whereas the version is read only once
                // in onCreate.
                mExtraInfoText.setText(debugInfoProvider.getExtraInfo());
            }
        });
        findViewById(R.id.openLogButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                debugInfoProvider.open();
            }
        });
    }

}
