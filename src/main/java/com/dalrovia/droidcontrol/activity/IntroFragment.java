/*
 * Displays one page of the intro: a title, an HTML message, an icon, an optional
 * further-information link and, only on the last page, a close button that finishes the host
 * activity. The page content is held as resource ids, which are set by newInstance or restored
 * from the saved state and turned into views in onCreateView.
 */
package com.dalrovia.droidcontrol.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrovia.aycontrol.R;

public class IntroFragment extends Fragment {

	/**
	 * These defaults show the welcome page when the fragment is created without newInstance and
	 * has no saved state.
	 */
	private int titleResId = R.string.intro_welcome_title;
	private int messageResId = R.string.intro_welcome_text;
	private int iconResId = R.drawable.intro_welcome;
	private int urlResId = 0;
	private boolean lastPage;
	
	/**
	 * Values are stored in fields rather than arguments, so they survive recreation only through
	 * onSaveInstanceState and the restore in onCreate. The keys used in those two methods must
	 * match.
	 */
	public static IntroFragment newInstance(int titleResId, int messageResId, int iconResId, int urlResId, boolean lastPage) {
		IntroFragment instance = new IntroFragment();
		instance.titleResId = titleResId;
		instance.messageResId = messageResId;
		instance.iconResId = iconResId;
		instance.urlResId = urlResId;
		instance.lastPage = lastPage;
		return instance;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("titleResId", titleResId);
		outState.putInt("messageResId", messageResId);
		outState.putInt("iconResId", iconResId);
		outState.putInt("urlResId", urlResId);
		outState.putBoolean("isLastPage", lastPage);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(savedInstanceState != null) {
			titleResId = savedInstanceState.getInt("titleResId");
			messageResId = savedInstanceState.getInt("messageResId");
			iconResId = savedInstanceState.getInt("iconResId");
			urlResId = savedInstanceState.getInt("urlResId");
			lastPage = savedInstanceState.getBoolean("isLastPage");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.intro_fragment, container, false);
		
		TextView titleTextView = (TextView) view.findViewById(R.id.title_text_view);
		titleTextView.setText(getString(titleResId));
		
		TextView messageTextView = (TextView) view.findViewById(R.id.message_text_view);
		messageTextView.setText(Html.fromHtml(getString(messageResId)));
		
		ImageView iconView = (ImageView) view.findViewById(R.id.icon_image_view);
		iconView.setImageResource(iconResId);
		
		// The movement method makes the link produced by Html.fromHtml clickable. A urlResId of 0
		// means the page has no link, and the view is then removed from the layout.
		TextView urlTextView = (TextView) view.findViewById(R.id.url_text_view);
		urlTextView.setMovementMethod(LinkMovementMethod.getInstance());
		if(urlResId != 0) {
			String url = getString(urlResId);
			String link = HtmlLinks.buildLink(getString(R.string.intro_further_information), url);
			urlTextView.setText(Html.fromHtml(link));
			urlTextView.setVisibility(View.VISIBLE);
		} else {
			urlTextView.setVisibility(View.GONE);
		}
		
		Button closeButton = (Button) view.findViewById(R.id.close_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().finish();
			}
		});
		// Only the last page shows the button, and clicking it finishes the whole hosting
		// activity, not just this page.
		closeButton.setVisibility(lastPage ? View.VISIBLE : View.GONE);
		
		return view;
	}
}
