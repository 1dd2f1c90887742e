/*
 * Shows a password prompt that closes itself after about thirty seconds and hands the entered text
 * to a listener. onCreate reads the hint flag from the arguments. If no listener was set, onCreate
 * takes the host activity as the listener. onCreateDialog builds the dialog, wires the button
 * states and starts a countdown once the dialog is shown. onResume schedules a broadcast that
 * closes system dialogs 700 ms later, and onDestroy removes that pending post. The OK button
 * passes the field text, untrimmed, to onDialogPositiveClick.
 */
package com.velsarel.kioskbrowsersec.ui.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velsarel.kioskbrowsersec.R;

import timber.log.Timber;

public class EnterPasswordDialog extends DialogFragment {

    public interface EnterPasswordDialogListener {
        public void onDialogPositiveClick(String password);
    }

    /**
     * Public so a caller can set it before the dialog is shown; if it is still null in onCreate,
     * it is filled from the activity.
     */
    public EnterPasswordDialogListener mListener;

    /**
     * Kept as a field because the TextWatcher in onCreateDialog enables or disables it on every
     * edit.
     */
    private View positiveAction;

    /**
     * The default is always overwritten in onCreate from the arguments, where a missing key reads
     * as false.
     */
    private Boolean showPasswordHint = true;

    private Handler handler = new Handler();

    /**
     * Asks the system to close its own dialogs and panels by broadcasting
     * ACTION_CLOSE_SYSTEM_DIALOGS; it is posted from onResume and removed in onDestroy.
     */
    private Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            getActivity().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set before the fragment is created, because getArguments() is
        // dereferenced directly.
        showPasswordHint = getArguments().getBoolean("showPasswordHint");
        // The cast below throws ClassCastException if the host activity does not implement
        // EnterPasswordDialogListener.
        if (mListener == null) {
            // Recreated by the system, after a rotation for instance: the listener is the activity.
            mListener = (EnterPasswordDialogListener) getActivity();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume posts the runnable once, 700 ms later; the post is removed only in
        // onDestroy, not on pause.
        handler.postDelayed(dismissRunnable, 700);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(dismissRunnable);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Requests that the soft keyboard be visible when the dialog window appears.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final String closingIn = getString(R.string.dialog_enter_password_closing_in);
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.dialog_enter_password)
                .customView(R.layout.fragment_enter_password, true)
                .positiveText(android.R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Reads the same field that the TextWatcher in onCreateDialog observes,
                        // from the dialog that fired the callback.
                        EditText txt_password = (EditText) dialog.findViewById(R.id.txt_password);
                        String password = txt_password.getText().toString();
                        mListener.onDialogPositiveClick(password);
                    }
                })
                .showListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {

                        final MaterialDialog dialog = (MaterialDialog) dialogInterface;
                        // Thirty-second countdown with one-second ticks; it is created in onShow,
                        // so it starts only when the dialog is displayed, and nothing here cancels
                        // it.
                        CountDownTimer countDownTimer = new CountDownTimer(30 * 1000, 1000) {
                            public void onTick(long millisUntilFinished) {
                                // Rounds to whole seconds and subtracts one. For example, 29980 ms
                                // left gives round(29.98) = 30, minus 1, so the neutral button
                                // shows the closing text followed by 29.
                                int secondsUntilFinished = (int) Math.round( millisUntilFinished / 1000.0) -1;
                                String message = closingIn + ' ' + secondsUntilFinished;
                                dialog.setActionButton(DialogAction.NEUTRAL, message);
                            }

                            public void onFinish() {
                                // When the countdown finishes, any exception from dismiss() is
                                // logged at debug level and dropped.
                                try {
                                    dismiss();
                                } catch (Exception e) {
                                    Timber.d(e, e.getMessage());
                                }
                            }
                        };

                        countDownTimer.start();
                    }
                })
                .build();

        dialog.setActionButton(DialogAction.NEGATIVE, android.R.string.cancel);
        // The neutral label is set on the builder after build(); each tick then overwrites the
        // button text through setActionButton.
        dialog.getBuilder().neutralText(R.string.closing_in_default);

        positiveAction = dialog.getActionButton(DialogAction.POSITIVE);
        View neutralAction = dialog.getActionButton(DialogAction.NEUTRAL);
        EditText password = dialog.getCustomView().findViewById(R.id.txt_password);
        TextView password_hint = dialog.getCustomView().findViewById(R.id.txt_password_hint);

        password.addTextChangedListener(new TextWatcher() {
                                            @Override
                                            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                                                // Enables OK only for non-blank input: "   " trims
                                                // to length 0 and keeps the button disabled, while "
                                                // a " enables it.
                                                positiveAction.setEnabled(sequence.toString().trim().length() > 0);
                                            }

                                            @Override
                                            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
                                            }

                                            @Override
                                            public void afterTextChanged(Editable editable) {
                                            }
                                        }
        );

        // OK starts disabled because the field is empty before any edit. The neutral button stays
        // disabled throughout and serves only as the countdown label.
        positiveAction.setEnabled(false);
        neutralAction.setEnabled(false);

        // When no hint is wanted, the hint view shows the plain password label instead.
        if (!showPasswordHint) {
            password_hint.setText(getResources().getString(R.string.password));
        }

        return dialog;
    }
}
