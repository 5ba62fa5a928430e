/*
 * Offers capture, record and upload choices for one proof type and reports the choice to an
 * ActionListener. onCreate reads state, type and mode from the arguments. onCreateView shows the
 * choices allowed by mode and registers this fragment with the shared page state as its
 * PageAdapter. A tap disables all three choices before notifying the listener, and enableOptions
 * turns them back on.
 */
package app.capture;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import sdk.R;
import app.webview.WebPageState;
import app.webview.SharedPageState;
import verify.sdk.core.listeners.ActionListener;
import verify.sdk.core.listeners.PageAdapter;
import verify.sdk.core.utils.AppUtils;

public class ProofSelectorFragment extends Fragment implements PageAdapter {

    private ActionListener listener;
    RelativeLayout captureLayout;
    RelativeLayout recordLayout;
    RelativeLayout uploadLayout;
    private String type;
    private String mode;
    private int state;

    public static ProofSelectorFragment newInstance(int state, String type, String mode) {
        ProofSelectorFragment fragment = new ProofSelectorFragment();
        Bundle args = new Bundle();
        args.putInt("state",state);
        args.putString("type",type);
        args.putString("mode",mode);
        fragment.setArguments(args);
        return fragment;
    }

    public ProofSelectorFragment() {
    // Required empty public constructor
}
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String pageName = "ProofSelectorScreen";
        if (getArguments() != null) {
            state = getArguments().getInt("state");
            type = getArguments().getString("type");
            mode = getArguments().getString("mode");
            pageName = AppUtils.getScreenPrefix(state)+pageName;
        }
        SharedPageState.state.setCategory(pageName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_proof_selector, container, false);
        AppUtils.applyInsets(view);
        final WebPageState sharedState = SharedPageState.state;
        sharedState.getHeaderView().setVisibility(View.VISIBLE);
        // Hands this fragment to the shared state as its PageAdapter, the interface that declares
        // enableOptions.
        sharedState.setAdapter(this);
        captureLayout = view.findViewById(R.id.capture_container);
        uploadLayout = view.findViewById(R.id.upload_container);
        recordLayout = view.findViewById(R.id.record_container);
        // Only two mode values are handled: image_only hides record, video_only hides capture, and
        // upload stays visible in both; any other value leaves the layout's own visibility.
        if (mode.equalsIgnoreCase("image_only")) {
            recordLayout.setVisibility(View.GONE);
            captureLayout.setVisibility(View.VISIBLE);
            uploadLayout.setVisibility(View.VISIBLE);
        }
        else if (mode.equalsIgnoreCase("video_only")){
            recordLayout.setVisibility(View.VISIBLE);
            captureLayout.setVisibility(View.GONE);
            uploadLayout.setVisibility(View.VISIBLE);
        }

        captureLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling first means a disabled container no longer performs clicks, so a quick
                // second tap cannot report a second choice.
                disableOptions();
                // The third argument names the chosen path, capture, record or upload, and the
                // last is always empty here.
                listener.onCountrySelected(state,type,"capture", "");
            }
        });
        recordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableOptions();
                listener.onCountrySelected(state,type,"record", "");
            }
        });
        uploadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableOptions();
                listener.onCountrySelected(state,type,"upload", "");
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Disables all three containers whatever their visibility; enableOptions is its exact reverse.
     */
    void disableOptions(){
        captureLayout.setEnabled(false);
        recordLayout.setEnabled(false);
        uploadLayout.setEnabled(false);
    }

    /**
     * The click handlers read listener at tap time, so it may be set after the view is created but
     * must be set before any tap.
     */
    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void enableOptions() {
        captureLayout.setEnabled(true);
        recordLayout.setEnabled(true);
        uploadLayout.setEnabled(true);
    }
}
