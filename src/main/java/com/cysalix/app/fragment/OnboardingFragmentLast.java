/*
 * Shows the last onboarding page, whose sign-up button opens StartRegisterActivity with the same
 * left slide as the earlier page and then finishes the hosting activity. getInstance reuses one
 * fragment object held in a static field.
 */
package com.cysalix.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.cysalix.app.R;
import com.cysalix.app.activity.StartRegisterActivity;

public class OnboardingFragmentLast extends Fragment {

	private static OnboardingFragmentLast fragment;
	ImageButton btnRegister;
	public String UnauthUsername;

	/**
	 * Creates the fragment on the first call and returns that same object on every later call
	 * while the class stays loaded.
	 */
	public static OnboardingFragmentLast getInstance() {
		if (fragment == null) {
			fragment = new OnboardingFragmentLast();
		}
		return fragment;
	}

	public OnboardingFragmentLast() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.onboard_fragment4, container,
				false);

		btnRegister = (ImageButton) view.findViewById(R.id.signup);
		// Set to "register" each time the view is created.
		UnauthUsername = "register";
		btnRegister.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				startActivity(new Intent(getActivity(),
				StartRegisterActivity.class));
				// Follows startActivity so the slide animations apply to this transition.
				getActivity().overridePendingTransition(R.anim.slide_in_left,
				R.anim.slide_out_left);
				// Removes the hosting activity from the back stack once registration has started.
				getActivity().finish();
			}
		});
		return view;

	}
}
