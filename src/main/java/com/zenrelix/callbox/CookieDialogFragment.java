/*
 * Shows the consent dialog. The policy text is rendered from HTML with its details link, and
 * tapping the message opens the full terms in a browser through CookiePolicy.showTosDetails. The
 * only button stores acceptance through CookiePolicy.setTermsAccepted.
 */
package com.zenrelix.callbox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class CookieDialogFragment extends DialogFragment {

    public static final String TAG = "CookieDialogFragment";

    public static CookieDialogFragment newInstance() {
        CookieDialogFragment fragment = new CookieDialogFragment();
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        FragmentActivity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View dlg = inflater.inflate(R.layout.eu_cookie_dialog, null);
        TextView message = (TextView) dlg.findViewById(R.id.eu_message);

        message.setText(Html.fromHtml(CookiePolicy.getPolicyText(activity), null, null));
        message.setOnClickListener(seeMoreLink);
        // Linkify runs after the HTML is set, so plain web, email, phone and map text in the
        // message also becomes tappable.
        Linkify.addLinks(message, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);

        builder.setView(dlg);
        builder.setTitle(R.string.eu_consent_title);

        builder.setPositiveButton(R.string.consent_ok_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CookiePolicy.setTermsAccepted(getActivity());
            }
        });


        // Both the dialog and the fragment are made non-cancelable, so back presses and outside
        // taps cannot dismiss it; only the accept button closes it, and that button records
        // consent.
        Dialog dialog = builder.create();

        dialog.setCancelable(false);
        setCancelable(false);
        return dialog;
    }




    private View.OnClickListener seeMoreLink = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            CookiePolicy.showTosDetails(getActivity());
        }
    };

}
