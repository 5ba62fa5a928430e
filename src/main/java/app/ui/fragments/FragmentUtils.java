/*
 * Adds fragments to an activity's container and removes them by tag, each with fixed animations.
 */
package app.ui.fragments;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import sdk.R;

public class FragmentUtils {

	public static void addFragment(AppCompatActivity parentActivity, Fragment fragment, int containerId, String tag) {
		FragmentTransaction transaction = parentActivity.getSupportFragmentManager().beginTransaction();
		// The enter animation fills both the enter and the exit slot of this transaction.
		transaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_enter).add(containerId, fragment, tag);
		transaction.commit();
	}

	public static boolean removeFragmentByTag(AppCompatActivity parentActivity, String fragmentTag) {
		Fragment fragment = parentActivity.getSupportFragmentManager().findFragmentByTag(fragmentTag);
		if (fragment != null) {
			FragmentTransaction transaction = parentActivity.getSupportFragmentManager().beginTransaction();

			// Allows state loss, so removal still commits after the activity has saved its state.
			// Returns true only when a fragment with the tag was found.
			transaction.setCustomAnimations(R.anim.fragment_exit, R.anim.fragment_exit).remove(fragment).commitAllowingStateLoss();
			return true;
		}

		return false;
	}
}
