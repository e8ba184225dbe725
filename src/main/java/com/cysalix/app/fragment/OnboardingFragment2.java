/*
 * Inflates one fixed onboarding page and hands out a single shared instance of it.
 */
package com.cysalix.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysalix.app.R;

/**
 * First onboarding page: says what the app is; the next pages lead to registration.
 */
public class OnboardingFragment2 extends Fragment {

	private static OnboardingFragment2 fragment;

	/**
	 * The first call creates the fragment and keeps it in the static field; every later call
	 * returns that same object.
	 */
	public static OnboardingFragment2 getInstance() {
		if (fragment == null) {
			fragment = new OnboardingFragment2();
		}
		return fragment;
	}

	/**
	 * The platform needs a public no-argument constructor to recreate the fragment.
	 */
	public OnboardingFragment2() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Passing false leaves attaching the view to the fragment manager.
		return inflater.inflate(R.layout.onboard_fragment2, container, false);
	}

}
