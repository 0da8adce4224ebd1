/*
 * Collects a Wi-Fi password in a dimmed panel dialog whose title comes from the "title" argument,
 * with a checkbox that switches the field between visible and masked input. The right button
 * passes the typed text, or a fixed fallback when the field is empty, to a WifiPasswordListener,
 * and the left button reports cancellation; both then dismiss the dialog. The listener is the
 * target fragment if it implements the interface, otherwise the activity if that does.
 */
package com.syvolin.mirrorlesscamera.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.R;

public class InputWifiPasswordFragment extends DimPanelFragment implements CompoundButton.OnCheckedChangeListener {

    private EditText passwordInput;

    private CheckBox eyeCheckBox;

    private WifiPasswordListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DimPanel);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The target fragment takes precedence over the activity; if neither implements
        // WifiPasswordListener, the buttons only dismiss the dialog.
        if (getTargetFragment() instanceof WifiPasswordListener) {
            listener = (WifiPasswordListener) getTargetFragment();
        } else if (getActivity() instanceof WifiPasswordListener) {
            listener = (WifiPasswordListener) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = super.onCreateView(inflater, container, savedInstanceState);

        final TextView title = (TextView) rootView.findViewById(R.id.tvTitle);
        // getArguments() returns null when no arguments were set, so callers must supply a Bundle
        // with the title before showing this dialog.
        final Bundle args = getArguments();
        title.setText(args.getString("title"));

        passwordInput = (EditText) rootView.findViewById(R.id.edtPassword);
        // The default typeface is reapplied because password input types can switch the field to
        // monospace; onCheckedChanged repeats this after each type change.
        passwordInput.setTypeface(Typeface.DEFAULT);

        eyeCheckBox = (CheckBox) rootView.findViewById(R.id.cbPasswordEye);
        eyeCheckBox.setOnCheckedChangeListener(this);

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_input_wifi_password;
    }

    @Override
    protected void notifyRightButtonClick() {

        // An empty field is replaced by a fixed fallback string, so the listener never receives an
        // empty password.
        String password = passwordInput.getText().toString();
        if (TextUtils.isEmpty(password)) {
            password = "1234567890";
        }

        if (null != listener) {
            // The listener is called before dismiss(), while the fragment is still attached.
            listener.onPasswordConfirmed(this, password);
        }

        dismiss();
    }

    @Override
    protected void notifyLeftButtonClick() {

        if (null != listener) {
            listener.onCancelled(this);
        }

        dismiss();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // When checked, the text is shown plainly; when unchecked, the password variation masks
        // it.
        if (isChecked) {
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        }

        passwordInput.setTypeface(Typeface.DEFAULT);

        final String text = passwordInput.getText().toString();
        // Puts the cursor back at the end of the text after the input type change.
        passwordInput.setSelection(text.length());
    }

    public interface WifiPasswordListener {

        void onPasswordConfirmed(DialogFragment dialogFragment, String password);

        void onCancelled(DialogFragment dialogFragment);

    }

}
