/*
 * Supplies the intro pages from four parallel resource tables with one entry per page. It creates
 * an IntroFragment for each position and names each page by its title.
 */
package com.dalrovia.droidcontrol.activity;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dalrovia.aycontrol.R;

class IntroPagerAdapter extends FragmentPagerAdapter {
	
	private static final int[] iconResIds = {
		R.drawable.intro_welcome,
		R.drawable.intro_aycontrol,
		R.drawable.intro_ecopilot_logo,
		R.drawable.intro_demo,
		R.drawable.intro_reseller,
	};
	private static final int[] titleResIds = {
		R.string.intro_welcome_title,
		R.string.intro_aycontrol_title,
		R.string.intro_ecopilot_title,
		R.string.intro_demoprofile_title,
		R.string.intro_reseller_title
	};
	private static final int[] textResIds = {
		R.string.intro_welcome_text,
		R.string.intro_aycontrol_text,
		R.string.intro_ecopilot_text,
		R.string.intro_demoprofile_text,
		R.string.intro_reseller_text
	};
	/**
	 * A 0 entry means the page has no link, and IntroFragment hides its link view for that page.
	 */
	private static final int[] urlResIds = {
		0,
		R.string.intro_url_aycontrol,
		R.string.intro_url_ecopilot,
		0,
		0
	};
	
	private final Context context;
	private final int pageCount;
	
	public IntroPagerAdapter(Context context, FragmentManager fm) {
		super(fm);
		this.context = context;
		// The page count comes from the icon table, so the other three tables need at least as
		// many entries or getItem throws ArrayIndexOutOfBoundsException.
		pageCount = iconResIds.length;
	}
	
	@Override
	public Fragment getItem(int position) {
		// The modulo keeps any position inside the tables. Only the page at index pageCount - 1,
		// here index 4, gets the close button.
		int id = position % pageCount;
		return IntroFragment.newInstance(titleResIds[id], textResIds[id], iconResIds[id], urlResIds[id], id == pageCount - 1);
	}

	@Override
	public int getCount() {
		return pageCount;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		int id = position % pageCount;
		return context.getString(titleResIds[id]);
	}
}
