/*
 * Shows an onboarding page whose get-started button opens StartRegisterActivity with a left slide
 * and then finishes the hosting activity. getInstance reuses one fragment object held in a static
 * field.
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

public class OnboardingFragment3 extends Fragment {

	private static OnboardingFragment3 fragment;

	/**
	 * Creates the fragment on the first call and returns that same object on every later call
	 * while the class stays loaded.
	 */
	public static OnboardingFragment3 getInstance() {
		if (fragment == null) {
			fragment = new OnboardingFragment3();
		}
		return fragment;
	}

	public OnboardingFragment3() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.onboard_fragment3, container,
				false);


		ImageButton btnRegister = (ImageButton) view
				.findViewById(R.id.get_started);
		btnRegister.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				startActivity(new Intent(getActivity(),
						StartRegisterActivity.class));
				// Called right after startActivity so the slide animations apply to this
				// transition.
				getActivity().overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_left);
				// Finishing removes the hosting activity from the back stack, so Back from
				// registration does not return here.
				getActivity().finish();

			}

		});

		return view;

	}

}
