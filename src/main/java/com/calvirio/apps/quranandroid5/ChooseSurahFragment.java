/*
 * Lets the user pick a surah from a list or by typing its name into an autocomplete search, then
 * pick an ayah, and opens the portrait reader at that ayah. Each pick is written to the shared
 * QuranVariable singleton, which both list adapters read to highlight the selected row. Ayah and
 * surah rows send their clicks to this fragment's onClick, which tells them apart by view tag: the
 * string "Ayat" or the Surah object. generateData runs once from onCreateView to fill the search
 * names, the surah list and the ayah numbers of the current surah.
 */
package com.calvirio.apps.quranandroid5;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calvirio.apps.quranandroid5.entity.QuranVariable;
import com.calvirio.apps.quranandroid5.entity.Surah;
import com.calvirio.apps.quranandroid5.portrait.BacaQuranSurahActivityPotrait;
import com.calvirio.apps.quranandroid5.utils.Log;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class ChooseSurahFragment extends Fragment implements View.OnClickListener {
	private ListView surahList;
	private SurahAdapter surahAdapter;
	private ListView ayyahList;
	private AyyahAdapter ayyahAdapter;
	private LinearLayout sideMenuButton;
	private LinearLayout sideMenuLayout;
	/**
	 * 0 fills the ayah list with every ayah of the surah; any other value limits it to that juzz's
	 * range within the surah.
	 */
	private int selectedJuzz = 0;
	private boolean sideMenuShowed = false;
	private AutoCompleteTextView editText;
	/**
	 * Surah names in listSurahs order, so an index into this list is also an index into
	 * listSurahs, which the search handler relies on.
	 */
	private ArrayList<String> surahArr = new ArrayList<String>();
	private LayoutInflater inflater;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		View viewFragment = inflater.inflate(R.layout.choosesurah_fragment, container, false);
		ayyahList = (ListView) viewFragment.findViewById(R.id.listAyyah);
		surahList = (ListView) viewFragment.findViewById(R.id.listSurah);
		ayyahAdapter = new AyyahAdapter(getActivity(), R.id.checkPoint);
		surahAdapter = new SurahAdapter(getActivity(), R.id.checkPoint);
		ayyahList.setAdapter(ayyahAdapter);
		surahList.setAdapter(surahAdapter);
		sideMenuButton = (LinearLayout) viewFragment.findViewById(R.id.sideMenu);
		sideMenuButton.setOnClickListener(this);

		sideMenuLayout = (LinearLayout) viewFragment.findViewById(R.id.SideMenuLayout);
		// Starts hidden to match sideMenuShowed being false.
		sideMenuLayout.setVisibility(View.INVISIBLE);
		editText = (AutoCompleteTextView) viewFragment.findViewById(R.id.autoCompleteTextView1);
		editText.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				String text = (String) adapter.getItemAtPosition(position);
				int positionOK = -1;
				// Maps the chosen suggestion back to its listSurahs index by the first exact name
				// match.
				for (int i = 0; i < surahArr.size() && positionOK == -1; i++) {
					if (surahArr.get(i).equals(text))
						positionOK = i;
				}
				// Text that matches no name leaves the selection unchanged.
				if (positionOK >= 0) {
					// Hide keyboard
					InputMethodManager in = (InputMethodManager) getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					in.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					// Update ayyah #
					Surah surah = QuranVariable.getInstance().listSurahs.get(positionOK);
					Log.w("onItemClick " + text, positionOK + ". " + surah.surahName);

					// generateData reads this value back as a one-based position (surah - 1 into
					// listSurahs).
					QuranVariable.getInstance().surah = surah.index;
					surahList.setSelection(positionOK);
					if (selectedJuzz == 0) {
						ayyahAdapter.clear();
						for (int j = 1; j <= surah.totalAyat; j++) {
							ayyahAdapter.add(String.valueOf(j));
						}
					} else {
						ayyahAdapter.clear();
						// If juzzIndex returns i, the range runs from ayat[i] to ayat[i + 1]
						// inclusive, or to totalAyat when i is the last entry; with ayat = {1,
						// 142}, i = 0 gives 1..142 and i = 1 gives 142..totalAyat.
						int index = surah.juzzIndex(selectedJuzz);
						int from = surah.ayat[index];
						int end = index < surah.ayat.length - 1 ? surah.ayat[index + 1] : surah.totalAyat;
						for (int j = from; j <= end; j++) {
							ayyahAdapter.add(String.valueOf(j));
						}
					}
				}
			}

		});
		generateData();

		return viewFragment;

	}

	@Override
	public void onClick(View v) {
		// The side menu button is checked first; other clicks come from adapter rows, which are
		// told apart by tag.
		if (v.equals(sideMenuButton))
			toggleSideMenu();
		else if (v.getTag() != null) {
			Object o = v.getTag();
			if (o instanceof String) {
				if (((String) o).equals("Ayat")) {
					TextView ayatText = (TextView) v.findViewById(R.id.ayyah_no);
					// Parses the same number text that AyyahAdapter put into the row.
					QuranVariable.getInstance().ayyah = Integer.parseInt(ayatText.getText().toString());
					// Redraws the rows so the highlight moves to the new ayah.
					ayyahList.invalidateViews();
					QuranVariable.getInstance().page = -1;
					// With PAGE_STYLE equal to 1, tapping an ayah only updates the selection and
					// doesn't open the reader.
					if (QuranVariable.getInstance().PAGE_STYLE != 1) {
						startActivity(new Intent(getActivity(), BacaQuranSurahActivityPotrait.class));
					}

				}
			} else if (o instanceof Surah) {
				Surah s = (Surah) o;
				QuranVariable.getInstance().surah = s.index;
				// Choosing a surah only redraws the highlight and refills the ayah numbers; the
				// reader opens from an ayah tap.
				surahList.invalidateViews();
				// Update ayyah #
				if (selectedJuzz == 0) {
					ayyahAdapter.clear();
					for (int j = 1; j <= s.totalAyat; j++) {
						ayyahAdapter.add(String.valueOf(j));
					}
				} else {
					ayyahAdapter.clear();
					int index = s.juzzIndex(selectedJuzz);
					int from = s.ayat[index];
					int end = index < s.ayat.length - 1 ? s.ayat[index + 1] : s.totalAyat;
					for (int j = from; j <= end; j++) {
						ayyahAdapter.add(String.valueOf(j));
					}
				}

			}

		}

	}

	public void toggleSideMenu() {

		if (sideMenuShowed) {
			// Hide sideMenu
			sideMenuLayout.setVisibility(View.INVISIBLE);
			sideMenuShowed = false;
		} else {
			// Show sideMenu
			sideMenuLayout.setVisibility(View.VISIBLE);
			sideMenuShowed = true;
		}

	}

	/*
	 * Fills the search, surah and ayyah lists from the loaded surahs.
	 */
	private void generateData() {
		for (int i = 0; i < QuranVariable.getInstance().listSurahs.size(); i++) {
			surahArr.add(QuranVariable.getInstance().listSurahs.get(i).surahName);
		}
		@SuppressWarnings("unchecked")
		ArrayAdapter<String> adapter = new AutoCompleteAdapter(getActivity(), android.R.layout.simple_list_item_1,
				(ArrayList<String>) surahArr.clone());
		editText.setAdapter(adapter);
		ArrayList<Surah> listSurah = QuranVariable.getInstance().listSurahs;
		for (int i = 0; i < listSurah.size(); i++) {
			surahAdapter.add(listSurah.get(i));
		}
		surahAdapter.notifyDataSetChanged();
		// surah is one-based and rows are zero-based, so surah 1 selects row 0; listSurahs must
		// already be loaded and surah at least 1, or the get below throws.
		surahList.setSelection(QuranVariable.getInstance().surah - 1);

		Surah selectedSurah = QuranVariable.getInstance().listSurahs.get(QuranVariable.getInstance().surah - 1);
		ayyahAdapter.clear();
		for (int i = 1; i <= selectedSurah.totalAyat; i++) {
			ayyahAdapter.add(String.valueOf(i));
		}

		ayyahAdapter.notifyDataSetChanged();

	}

	/*
	 * Views adapters.
	 */
	class AyyahAdapter extends ArrayAdapter<String> {
		public AyyahAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		public AyyahAdapter(Context context, int resource, int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			String ayyah = getItem(position);
			TextView ayyah_no;
			if (convertView == null) {

				convertView = inflater.inflate(R.layout.ayyah_box, null);
				ayyah_no = (TextView) convertView.findViewById(R.id.ayyah_no);
				ayyah_no.setGravity(Gravity.CENTER);
				convertView.setClickable(true);
				convertView.setFocusable(true);
				convertView.setOnClickListener(ChooseSurahFragment.this);

			} else {
				ayyah_no = (TextView) convertView.findViewById(R.id.ayyah_no);
			}
			// Items are held as text, so the selected ayah number is compared as a string.
			if (ayyah.equals(String.valueOf(QuranVariable.getInstance().ayyah))) {
				ayyah_no.setSelected(true);
				convertView.setBackgroundResource(R.color.selectedayyah_color);
			} else {
				ayyah_no.setSelected(false);
				convertView.setBackgroundResource(R.color.unselectedayyah_color);

			}
			ayyah_no.setText(ayyah);
			// The tag is set on every bind so recycled rows keep routing clicks as ayah taps.
			convertView.setTag("Ayat");

			return convertView;

		}
	}

	/*
	 * Views adapters.
	 */
	class SurahAdapter extends ArrayAdapter<Surah> {
		public SurahAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		public SurahAdapter(Context context, int resource, int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Surah surah = getItem(position);

			TextView mSurahName;
			TextView mSurahNumber;
			TextView mSurahCount;

			if (convertView == null) {

				convertView = inflater.inflate(R.layout.surah_box, null);
				mSurahName = (TextView) convertView.findViewById(R.id.surahtitle);
				mSurahNumber = (TextView) convertView.findViewById(R.id.bookmark_num);
				mSurahName.setTextColor(getResources().getColorStateList(R.color.font_color));
				mSurahNumber.setTextColor(getResources().getColorStateList(R.color.font_color));
				mSurahCount = (TextView) convertView.findViewById(R.id.surahCount);

				mSurahCount.setTextColor(getResources().getColorStateList(R.color.font_color));
				convertView.setClickable(true);
				convertView.setFocusable(true);
				convertView.setOnClickListener(ChooseSurahFragment.this);

			} else {
				mSurahName = (TextView) convertView.findViewById(R.id.surahtitle);
				mSurahNumber = (TextView) convertView.findViewById(R.id.bookmark_num);
				mSurahCount = (TextView) convertView.findViewById(R.id.surahCount);

			}
			// A row is highlighted when its surah index equals the shared selection.
			if (surah.index == QuranVariable.getInstance().surah) {
				convertView.findViewById(R.id.linearLayout1).setBackgroundResource(R.color.selectedsurah_color);
				mSurahName.setSelected(true);
				mSurahCount.setSelected(true);
			} else {
				convertView.findViewById(R.id.linearLayout1).setBackgroundResource(R.color.unselectedsurah_color);
				mSurahName.setSelected(false);
				mSurahCount.setSelected(false);
			}
			mSurahCount.setText(surah.totalAyat + " ayyah");
			mSurahName.setText("" + surah.surahName);
			mSurahNumber.setText("" + surah.index);

			// onClick reads this tag to learn which surah was tapped.
			convertView.setTag(surah);

			return convertView;

		}
	}

	class PageAdapter extends ArrayAdapter<String> {
		public PageAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		public PageAdapter(Context context, int resource, int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}

		/**
		 * Draws page numbers in the same box layout as ayah numbers, tagged "Page".
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			String page = getItem(position);
			TextView ayyah_no;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.ayyah_box, null);
				ayyah_no = (TextView) convertView.findViewById(R.id.ayyah_no);
				ayyah_no.setGravity(Gravity.CENTER);
				ayyah_no.setTextColor(getResources().getColorStateList(R.color.list_surah_color));
				convertView.setClickable(true);
				convertView.setFocusable(true);
				convertView.setOnClickListener(ChooseSurahFragment.this);

			} else {
				ayyah_no = (TextView) convertView.findViewById(R.id.ayyah_no);
			}
			ayyah_no.setText(page);
			convertView.setTag("Page");
			return convertView;

		}
	}

	class AutoCompleteAdapter extends ArrayAdapter<String> {

		/**
		 * Created on the first getFilter call and reused afterwards.
		 */
		private ArrayFilter mFilter = null;
		ArrayList<String> items;

		public AutoCompleteAdapter(Context context, int textViewResourceId) {

			super(context, textViewResourceId);
		}

		public AutoCompleteAdapter(Context context, int textViewResourceId, List<String> objects) {
			super(context, textViewResourceId, objects);
			items = new ArrayList<String>(objects);
		}

		@Override
		public Filter getFilter() {
			if (mFilter == null) {
				mFilter = new ArrayFilter();
			}
			return mFilter;
		}

		private class ArrayFilter extends Filter {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();

				// An empty or null query offers every surah name.
				if (constraint == null || constraint.length() == 0) {

					ArrayList<String> list = new ArrayList<String>(surahArr);
					synchronized (this) {
						results.values = list;
						results.count = list.size();
					}
				} else {
					// Names match if they contain the query anywhere, ignoring case.
					String query = constraint.toString().toLowerCase();
					ArrayList<String> newValues = new ArrayList<String>(surahArr.size());
					for (int i = 0; i < surahArr.size(); i++) {
						String value = surahArr.get(i);
						if (value.toLowerCase().contains(query)) {
							newValues.add(value);
						}
					}
					results.values = newValues;
					results.count = newValues.size();
				}

				return results;

			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// With no matches the adapter's items stay as they were, and the view is only told
				// its data is invalid.
				if (results.count == 0) {
					notifyDataSetInvalidated();
				} else {
					// Remove all duplicate !
					@SuppressWarnings("unchecked")
					LinkedHashSet<String> h = new LinkedHashSet<String>((ArrayList<String>) results.values);
					ArrayList<String> filteredList = new ArrayList<String>(h);
					clear();
					for (String c : filteredList) {
						add(c);
					}
					notifyDataSetChanged();
				}
			}
		}
	}
}
