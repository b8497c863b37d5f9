/*
 * Shows a dialog with five text fields for naming and annotating a saved V-Test result, then hands
 * the entered values to a caller-supplied listener. The public constructor chains to the protected
 * one. That one inflates the layout, wires both buttons to this same click handler and looks up
 * the fields, so the file name field exists by the time it is prefilled. On Save the text is
 * cleaned with StringUtil.trimIllegal, packed into a SaveResult and passed to
 * OnSaveResultListener; Cancel only cancels.
 */
package com.rennebex.netbox.VTest.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.rennebex.netbox.R;
import com.rennebex.netbox.utils.StringUtil;

public class SaveResultDialog extends AlertDialog implements
    DialogInterface.OnClickListener {

    /**
     * Fallback file name, used to prefill the name field and again when the user's cleaned name is
     * blank.
     */
    private String defaultName;
    private EditText fileNameTEditText;
    private EditText currentJobEditText;
    private EditText currentAccountEditText;
    private EditText currentLocationEditText;
    private EditText commentsEditText;
    /**
     * May be null; then Save builds no result and notifies nobody.
     */
    private OnSaveResultListener listener;

    public SaveResultDialog(Context context, String defaultName,
        OnSaveResultListener listener) {
        this(context, R.style.BDAlertDialog);
        this.defaultName = defaultName;
        this.listener = listener;
        // Works because the delegated constructor has already looked up this field; the user sees
        // the default name and may overwrite it.
        fileNameTEditText.setText(defaultName);
    }

    /**
     * Callable by subclasses with another theme; used alone it leaves defaultName and listener
     * null, so Save does nothing and the name field starts empty.
     */
    protected SaveResultDialog(Context context, int themeResId) {
        super(context, themeResId);
        View contentView = LayoutInflater.from(getContext()).inflate(
            R.layout.dialog_vtest_save_result, null);
        setView(contentView);
        // Both buttons report to onClick below, which tells them apart by the which value.
        setButton(BUTTON_POSITIVE, getContext().getString(R.string.save), this);
        setButton(BUTTON_NEGATIVE, getContext().getString(R.string.cancel),
            this);
        initComponents(contentView);
    }

    private void initComponents(View contentView) {
        fileNameTEditText = (EditText) contentView.findViewById(R.id.file_name_text_view);
        currentJobEditText = (EditText) contentView.findViewById(R.id.current_job_text_view);
        currentAccountEditText = (EditText) contentView.findViewById(R.id.current_account_text_view);
        currentLocationEditText = (EditText) contentView.findViewById(R.id.current_location_text_view);
        commentsEditText = (EditText) contentView.findViewById(R.id.comments_text_view);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case BUTTON_POSITIVE:
            if (listener != null) {
                // Focus is dropped from every field before any text is read.
                clearFocus();
                SaveResult result = new SaveResult();
                String fileName = fileNameTEditText.getText().toString();
                String currentJob = currentJobEditText.getText().toString();
                String currentAccount = currentAccountEditText.getText().toString();
                String currentLocation = currentLocationEditText.getText().toString();
                String comments = commentsEditText.getText().toString();

                // Each optional field is stored after trimIllegal as is, even when empty; only the
                // file name gets a fallback.
                result.setCuurrentJobId(StringUtil.trimIllegal(currentJob));
                result.setCuurrentAccount(StringUtil.trimIllegal(currentAccount));
                result.setCuurrentLocation(StringUtil.trimIllegal(currentLocation));
                result.setCuurrentComments(StringUtil.trimIllegal(comments));

                fileName = StringUtil.trimIllegal(fileName);
                // Example: if the user empties the name field, the result carries defaultName
                // instead of a blank name.
                if (StringUtil.isBlank(fileName)) {
                    result.setFileName(defaultName);
                } else {
                    result.setFileName(fileName);
                }
                listener.onSaveResult(result);
            }
            break;
        case BUTTON_NEGATIVE:
            // Uses cancel rather than dismiss, so any cancel listener set on this dialog runs
            // before it closes.
            cancel();
            break;
        }
    }

    private void clearFocus() {
        fileNameTEditText.clearFocus();
        currentJobEditText.clearFocus();
        currentAccountEditText.clearFocus();
        currentLocationEditText.clearFocus();
        commentsEditText.clearFocus();
    }

    /**
     * Receives one filled SaveResult per Save click.
     */
    public static interface OnSaveResultListener {
        void onSaveResult(SaveResult result);
    }

    /**
     * Holder for the cleaned field values; each field is null until a setter is called.
     */
    public static class SaveResult {
        private String cuurrentJobId;
        private String cuurrentAccount;
        private String cuurrentLocation;
        private String cuurrentComments;
        private String fileName;

        public String getCuurrentJobId() {
            return cuurrentJobId;
        }

        public void setCuurrentJobId(String cuurrentJobId) {
            this.cuurrentJobId = cuurrentJobId;
        }

        public String getCuurrentAccount() {
            return cuurrentAccount;
        }

        public void setCuurrentAccount(String cuurrentAccount) {
            this.cuurrentAccount = cuurrentAccount;
        }

        public String getCuurrentLocation() {
            return cuurrentLocation;
        }

        public void setCuurrentLocation(String cuurrentLocation) {
            this.cuurrentLocation = cuurrentLocation;
        }

        public String getCuurrentComments() {
            return cuurrentComments;
        }

        public void setCuurrentComments(String cuurrentComments) {
            this.cuurrentComments = cuurrentComments;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

    }
}
