/*
 * Asks for a port-setup profile name and hands it to an OnSaveProfileListener. The public
 * constructor builds the view, title and both buttons through the themed constructor, then stores
 * the listener, and both buttons call this dialog's onClick. Cancel cancels the dialog. Save reads
 * the name field and, when it is blank, uses the profile label followed by a timestamp string
 * instead.
 */
package com.rennebex.netbox.portsetup.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.rennebex.netbox.R;
import com.rennebex.netbox.utils.DateUtils;
import com.rennebex.netbox.utils.StringUtil;

public class SavePortSetupProfileDialog extends AlertDialog implements DialogInterface.OnClickListener {

    private OnSaveProfileListener listener;

    private EditText profileNameEt;

    public SavePortSetupProfileDialog(Context context, OnSaveProfileListener listener) {
        this(context, R.style.BDAlertDialog);

        this.listener = listener;
    }

    protected SavePortSetupProfileDialog(Context context, int themeResId) {
        super(context, themeResId);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_port_setup_save, null);
        setView(view);

        setTitle(getContext().getString(R.string.save_as));
        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.save), this);
        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.cancel), this);

        initComponents(view);
    }

    private void initComponents(View view) {
        // The field's id ends in tv, but the view is used as an EditText.
        profileNameEt = view.findViewById(R.id.profile_name_tv);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE: {
                cancel();
                break;
            }
            case DialogInterface.BUTTON_POSITIVE: {
                // With no listener set, Save reads nothing and reports nothing.
                if (listener != null) {
                    clearFocus();

                    String profileName = profileNameEt.getText().toString();
                    // A blank entry is replaced by the localized profile label, a space, and the
                    // DateUtils.getDateFormat result for the pattern yyyy/MM/dd,h:mm:ss aa. A
                    // non-blank entry is passed on exactly as typed.
                    if (StringUtil.isBlank(profileName)) {
                        profileName = String.format("%s %s",
                                getContext().getString(R.string.profile),
                                DateUtils.getDateFormat("yyyy/MM/dd,h:mm:ss aa"));
                    }

                    listener.onSaveProfile(profileName);
                }
                break;
            }
        }
    }

    private void clearFocus() {
        profileNameEt.clearFocus();
    }

    public interface OnSaveProfileListener {
        void onSaveProfile(String profileName);
    }
}
