/*
 * Shows the final outcome screen: a title, message, status icon and action button chosen from the
 * arguments and the shared page state. onCreate stores the title, message and privacy flag and
 * makes the shared container visible. onCreateView logs a tracking event, then maps the title,
 * compared ignoring case, to an icon, title text, color and sometimes a replacement message. The
 * action button calls the registered ResultListener when one is set.
 */
package app.capture;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solvania.sdk.activities.ShuftiVerifyActivity;

import sdk.R;
import app.webview.SharedPageState;
import app.webview.WebPageState;
import verify.sdk.core.utils.AppUtils;

public class ResultFragment extends Fragment {


    private String title;
    private String message;
    private String privacy;
    TextView titleView;
    TextView messageView;
    TextView privacyView;
    Button actionButton;
    WebView statusIcon;
    ResultListener listener;

    public static ResultFragment newInstance(String title, String message, String privacy) {
        ResultFragment fragment = new ResultFragment();
        Bundle args = new Bundle();
        args.putString("title",title);
        args.putString("message",message);
        args.putString("privacy",privacy);
        fragment.setArguments(args);
        return fragment;
    }

    public ResultFragment() {
    // Required empty public constructor
}
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The shared container is made visible only when arguments exist, before any view of
            // this fragment is created.
            SharedPageState.state.getContainer().setVisibility(View.VISIBLE);
            title = getArguments().getString("title");
            message = getArguments().getString("message");
            privacy = getArguments().getString("privacy");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_result, container, false);
        AppUtils.applyInsets(view);
        // The tracked label is the message prefixed with Result:, or null when there is no
        // message.
        if (message!=null)
            AppUtils.trackEvent("SPMOB7","Result:"+message);
        else
            AppUtils.trackEvent("SPMOB7",null);
        final WebPageState sharedPageState = SharedPageState.state;
        sharedPageState.setCategory("ResultScreen");
        titleView = view.findViewById(R.id.title);
        messageView = view.findViewById(R.id.subtitle);
        privacyView = view.findViewById(R.id.privacy_text);
        actionButton = view.findViewById(R.id.result_button);
        privacyView.setMovementMethod(LinkMovementMethod.getInstance());
        statusIcon = view.findViewById(R.id.status_icon);
        // A privacy value of 0 hides the privacy text and any other value shows it; privacy must
        // be non-null here.
        privacyView.setVisibility(privacy.equalsIgnoreCase("0") ? View.GONE:View.VISIBLE);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener!=null)
                    listener.onAction();
            }
        });
        titleView.setText(title);
        messageView.setText(message);
        // Clears the WebView's cache, including disk files, before the status icon is loaded from
        // the app assets.
        statusIcon.clearCache(true);
        // Blue is the default title color; only Success and Verification Completed switch it to
        // green.
        titleView.setTextColor(getResources().getColor(R.color.colorTextBlue));
        // Success ignores the passed title and message: the title becomes the verified string, and
        // the message depends on whether the requested proofs are face, document or anything else.
        if (title.equalsIgnoreCase("Success")){
            titleView.setTextColor(getResources().getColor(R.color.colorActionGreen));
            titleView.setText(getString(R.string.verified_title));
            if (sharedPageState.getRequestedProofs().equalsIgnoreCase("face"))
                messageView.setText(R.string.verified_msg_face);
            else if (sharedPageState.getRequestedProofs().equalsIgnoreCase("document"))
                messageView.setText(R.string.verified_msg_doc);
            else
            messageView.setText(getString(R.string.verified_msg));
            statusIcon.loadUrl("file:///android_asset/tick.svg");
        }
        else if (title.equalsIgnoreCase("Failure")){
            titleView.setText(getString(R.string.declined_title));
            // On Failure, the passed message is replaced by the shared state's declined reason.
            messageView.setText(sharedPageState.getDeclinedReason());
            statusIcon.loadUrl("file:///android_asset/cross.svg");

        }
        else if (title.equalsIgnoreCase("Verification Completed")){
            titleView.setTextColor(getResources().getColor(R.color.colorActionGreen));
            // Icon tint mode "1" selects the dark icon here and the mint background below.
            if (sharedPageState.getIconTintMode().equals("1")){
                statusIcon.loadUrl("file:///android_asset/like_dark.svg");
            }
            else
                statusIcon.loadUrl("file:///android_asset/like.svg");
        }
        else if (title.equalsIgnoreCase("Invalid Request")){
            // Invalid Request keeps the passed title and message and only sets the warning icon.
            statusIcon.loadUrl("file:///android_asset/warning.svg");
        }
        else if (title.equalsIgnoreCase("Request Unauthorized")){
            // Unlike Invalid Request, this case replaces the title with the invalid credentials
            // string.
            titleView.setText(R.string.invalid_credentials);
            statusIcon.loadUrl("file:///android_asset/warning.svg");
        }
        else if (title.equalsIgnoreCase("Request Timeout")){
            statusIcon.loadUrl("file:///android_asset/timeout.svg");
        }
        else {
            // Any unlisted title keeps its text and gets the cross icon, the same icon as Failure.
            statusIcon.loadUrl("file:///android_asset/cross.svg");
        }

        // Tint mode 1 paints the icon background mint for every title, not only Verification
        // Completed.
        if (sharedPageState.getIconTintMode().equals("1")){
            int color = getContext().getResources().getColor(R.color.colorMint);
            statusIcon.setBackgroundColor(color);
        }
        return view;
    }

    /**
     * The argument is stored as a ResultListener, so the activity type accepted here must
     * implement that interface.
     */
    public void setListener(ShuftiVerifyActivity listener) {
        this.listener = listener;
    }

    /**
     * Single callback fired by the result button; the button ignores taps while no listener is
     * set.
     */
    public interface ResultListener{
        public void onAction();
    }
}
