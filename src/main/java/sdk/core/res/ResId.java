package sdk.core.res;

// The app's id resources that this package's callers name, as constants of the aapt-generated sdk.R.
public final class ResId {

    private ResId() {
    }

    public static final int description_text = sdk.R.id.description_text;
    public static final int gallery_button = sdk.R.id.gallery_button;
    public static final int hint_text = sdk.R.id.hint_text;
    public static final int icon_image = sdk.R.id.icon_image;
    public static final int loading_animation = sdk.R.id.loading_animation;
    public static final int note_text = sdk.R.id.note_text;
    public static final int overlay_view = sdk.R.id.overlay_view;
    public static final int picker_layout = sdk.R.id.picker_layout;
    public static final int play_button = sdk.R.id.play_button;
    public static final int preview_container = sdk.R.id.preview_container;
    public static final int preview_image = sdk.R.id.preview_image;
    public static final int preview_layout = sdk.R.id.preview_layout;
    public static final int result_layout = sdk.R.id.result_layout;
    public static final int submit_button = sdk.R.id.submit_button;
    public static final int subtitle_text = sdk.R.id.subtitle_text;
    public static final int title_text = sdk.R.id.title_text;
    public static final int video_view = sdk.R.id.video_view;
    public static final int web_view = sdk.R.id.web_view;
}
