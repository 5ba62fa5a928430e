package verify.sdk.core.listeners;

import android.os.Parcelable;

// A CountryListener that can travel in a fragment's arguments (CountrySelectionFragment keeps it
// with putParcelable), so the implementer also writes describeContents and writeToParcel.
public interface ActionListener extends CountryListener, Parcelable {
}
