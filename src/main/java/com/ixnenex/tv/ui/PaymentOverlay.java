/*
 * Shows a dialog that cannot be cancelled, with bank transfer details and a payment status read
 * from a JSON string. display stores the JSON in the arguments and shows the dialog under a fixed
 * tag, and hide dismisses it by that tag. onViewCreated binds the views before parsing, since
 * parseAndDisplay writes into them. An approved or rejected status posts autoDismiss on the view
 * after three seconds, and onDestroyView removes that timer. updateStatus later changes only the
 * status text and schedules no dismiss.
 */
package com.ixnenex.tv.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.ixnenex.tv.R;
import com.ixnenex.tv.util.I18nManager;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONObject;

public class PaymentOverlay extends DialogFragment {
    private static final String TAG = "PaymentOverlay";
    private static final String ARG_DATA = "data";

    private TextView tvBankName, tvAccountNumber, tvAccountHolder, tvAmount, tvTransferNote, tvStatus;

    /**
     * The timed dismiss of a final status. It may run after the app went to the background, so it
     * allows state loss, and onDestroyView removes it.
     */
    private final Runnable autoDismiss = new Runnable() {
        @Override
        public void run() {
            dismissAllowingStateLoss();
        }
    };

    public static void display(FragmentManager fm, String jsonData) {
        PaymentOverlay fragment = new PaymentOverlay();
        Bundle args = new Bundle();
        args.putString(ARG_DATA, jsonData);
        fragment.setArguments(args);
        // With cancelling off, back and outside touches do nothing, so the dialog closes through
        // hide, the timer of a final status, or the fragment's own dismiss.
        fragment.setCancelable(false);
        fragment.show(fm, TAG);
    }

    public static void hide(FragmentManager fm) {
        // findFragmentByTag returns null when nothing is shown under the tag. show commits its
        // transaction asynchronously, so a hide called straight after display may find nothing.
        DialogFragment existing = (DialogFragment) fm.findFragmentByTag(TAG);
        if (existing != null) {
            existing.dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog window exists by onStart. Full width with content height, and a transparent
        // background so only the layout's own background shows.
        if (getDialog() != null && getDialog().getWindow() != null) {
            Window window = getDialog().getWindow();
            window.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.overlay_payment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvBankName = view.findViewById(R.id.tv_bank_name);
        tvAccountNumber = view.findViewById(R.id.tv_account_number);
        tvAccountHolder = view.findViewById(R.id.tv_account_holder);
        tvAmount = view.findViewById(R.id.tv_amount);
        tvTransferNote = view.findViewById(R.id.tv_transfer_note);
        tvStatus = view.findViewById(R.id.tv_payment_status);

        // Arguments are null only when the fragment was made without display.
        if (getArguments() != null) {
            parseAndDisplay(getArguments().getString(ARG_DATA));
        }
    }

    private void parseAndDisplay(String jsonData) {
        // A null string leaves every view with its layout defaults.
        if (jsonData == null) return;

        I18nManager i18n = I18nManager.getInstance();

        try {
            // A malformed string throws here, before any view is set, so the catch only logs it.
            JSONObject data = new JSONObject(jsonData);

            // Missing keys show as empty text, not as the text "null".
            tvBankName.setText(data.optString("bank_name", ""));
            tvAccountNumber.setText(data.optString("account_number", ""));
            tvAccountHolder.setText(data.optString("account_holder", ""));
            tvTransferNote.setText(data.optString("transfer_note", ""));

            // A missing amount shows 0. For example, 1500000 formats as "1,500,000", followed by a
            // space and the translated currency text.
            long amount = data.optLong("amount", 0);
            NumberFormat krwFormat = NumberFormat.getNumberInstance(Locale.KOREA);
            tvAmount.setText(krwFormat.format(amount) + " " + i18n.t("currency.krw"));

            // A missing status counts as pending. Any status outside the three known ones is shown
            // raw.
            String status = data.optString("status", "pending");
            switch (status) {
                case "pending":
                    tvStatus.setText(i18n.t("payment.waiting"));
                    break;
                case "approved":
                    tvStatus.setText(i18n.t("payment.approved"));
                    break;
                case "rejected":
                    tvStatus.setText(i18n.t("payment.rejected"));
                    break;
                default:
                    tvStatus.setText(status);
                    break;
            }

            // The timer is posted on the view so that onDestroyView can remove it from the same
            // view.
            if (("approved".equals(status) || "rejected".equals(status)) && getView() != null) {
                getView().postDelayed(autoDismiss, 3000);
            }

        } catch (Exception e) {
            Log.e(TAG, "Parse error", e);
        }
    }

    /**
     * tvStatus is null until onViewCreated has run, so an earlier call does nothing. Any status
     * other than approved or rejected shows the waiting text.
     */
    public void updateStatus(String status) {
        I18nManager i18n = I18nManager.getInstance();
        if (tvStatus != null) {
            switch (status) {
                case "approved":
                    tvStatus.setText(i18n.t("payment.approved"));
                    break;
                case "rejected":
                    tvStatus.setText(i18n.t("payment.rejected"));
                    break;
                default:
                    tvStatus.setText(i18n.t("payment.waiting"));
                    break;
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Removed while the dialog still shows the view, before super dismisses it.
        if (getView() != null) getView().removeCallbacks(autoDismiss);
        super.onDestroyView();
    }
}
