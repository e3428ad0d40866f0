/*
 * Shows a feedback screen whose single button opens an email chooser, pre-filled with a support
 * address and a subject that carries the app's version name. If the version cannot be read, it
 * falls back to a plain subject. If no app can handle the email, it shows a short toast.
 */
package com.rendavex.quoteunquote2;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

public class FragmentFeedback extends Fragment {

    public static FragmentFeedback newInstance() {
        return new FragmentFeedback();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewRoot = inflater.inflate(R.layout.fragment_feedback, container, false);

        viewRoot.findViewById(R.id.feedbackButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //show email menu
                Intent i = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type narrows the chooser to apps that handle email messages.
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@feedback.example"});
                try {
                    i.putExtra(Intent.EXTRA_SUBJECT, "Quote Unquote Feedback " + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    i.putExtra(Intent.EXTRA_SUBJECT, "Quote Unquote Feedback");
                }

                try {
                    // An ActivityNotFoundException from startActivity is turned into a toast
                    // instead of ending the click handler with an uncaught exception.
                    startActivity(Intent.createChooser(i, "Send email to the developer..."));//show email chooser menu
                } catch (ActivityNotFoundException ex) {//if no email clients
                    Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }

            }
        });

        return viewRoot;
    }
}
