/*
 * Shows a consent screen whose accept button is unlocked only after the user ticks consent.
 * onCreateView inflates the layout and records the screen in the shared page state. It then turns
 * part of the consent text into a link that opens a privacy page in an external viewer, and routes
 * every tappable view to onClick. onClick toggles the tick and the accept button's look and
 * enablement, and forwards accept or decline to the ConsentCallback, so setListener must be called
 * before either button is tapped.
 */
package app.capture;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import sdk.R;
import app.webview.SharedPageState;
import verify.sdk.core.listeners.ConsentCallback;
import verify.sdk.core.utils.AppUtils;

public class ConsentFragment extends Fragment implements View.OnClickListener{

    /**
     * Consent state; it starts false and is flipped by each tap on the tick, the surrounding
     * layout or the privacy text.
     */
    boolean checked=false;
    private ConsentCallback listener;
    ImageView tickImage;
    Button acceptButton;
    Button declineButton;
    ConstraintLayout consentLayout;
    TextView privacyText;
    public static ConsentFragment newInstance(String param1, String param2) {
        ConsentFragment fragment = new ConsentFragment();
        return fragment;
    }

    public ConsentFragment() {
    // Required empty public constructor
}
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_consent, container, false);
        AppUtils.applyInsets(view);
        // Records this screen's category in the shared page state each time the view is created.
        SharedPageState.state.setCategory("ConsentScreen");
        acceptButton = view.findViewById(R.id.next_button);
        declineButton = view.findViewById(R.id.exit_button);

        tickImage = view.findViewById(R.id.tick);
        SpannableString ss = new SpannableString(getString(R.string.privacy_consent_text));
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("https://company.example/privacy-policy");
                Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
            }
        };
        // Only characters 52 to 65 of the string resource become the link, so this range must
        // follow any change to that text's wording or translation.
        ss.setSpan(clickableSpan,52,66,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        privacyText = view.findViewById(R.id.privacy_text);
        privacyText.setText(ss);
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight stops the tapped link from showing a colored selection
        // background.
        privacyText.setHighlightColor(Color.TRANSPARENT);
        // The text view, the tick image and the whole layout share this one handler, so tapping
        // any of them toggles consent.
        privacyText.setOnClickListener(this);
        tickImage.setOnClickListener(this);
        acceptButton.setOnClickListener(this);
        consentLayout = view.findViewById(R.id.consent_layout);
        consentLayout.setOnClickListener(this);
        declineButton.setOnClickListener(this);
        return view;
    }



    public void setListener(ConsentCallback listener){
        this.listener=listener;
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public void onClick(View view) {
        // Each tap inverts checked: from true it shows the outline tick in grey and greys out and
        // disables accept; from false it shows the filled tick and enables accept with the blue
        // shape.
        if (view==tickImage || view==consentLayout || view==privacyText) {
            if (checked) {
                tickImage.setImageResource(R.drawable.check_circle_outline);
                tickImage.setImageTintList(getContext().getResources().getColorStateList(R.color.colorMediumGray));
                acceptButton.setBackgroundResource(R.drawable.grey_shape);
                acceptButton.setEnabled(false);
                checked=false;
            }
            else
            {
                tickImage.setImageResource(R.drawable.check_circle);
                tickImage.setImageTintList(getContext().getResources().getColorStateList(R.color.roundTickColor));
                tickImage.setDrawingCacheBackgroundColor(getContext().getResources().getColor(R.color.colorWhiteTransparent));
                acceptButton.setBackgroundResource(R.drawable.blue_button_shape);
                acceptButton.setEnabled(true);
                checked=true;
            }
        }
        else if(view==acceptButton)
            listener.onRetryRequested();
        else if(view==declineButton)
        {
            listener.onClose();
        }
    }
}
