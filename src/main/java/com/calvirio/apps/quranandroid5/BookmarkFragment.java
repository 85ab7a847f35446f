/*
 * Lists the bookmarks saved in the "MQ_BOOKMARKS" preferences, opens the portrait reader at a
 * tapped bookmark, and deletes a bookmark from its row's button. The stored value is one string of
 * "surah,ayat" pairs joined by "A". onResume parses it into bookmarkArr, and saveAllBookmarks
 * rewrites it in full after each delete. bookmarkArr is shared by the adapter, the item-click
 * handler and the delete listener, so a change shows once the adapter is notified.
 */
package com.calvirio.apps.quranandroid5;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvirio.apps.quranandroid5.entity.BookmarkEntity;
import com.calvirio.apps.quranandroid5.entity.QuranVariable;
import com.calvirio.apps.quranandroid5.portrait.BacaQuranSurahActivityPotrait;
import com.calvirio.apps.quranandroid5.utils.Log;

import java.util.ArrayList;

public class BookmarkFragment extends Fragment implements AdapterView.OnItemClickListener {
	/**
	 * The single backing list; list positions index straight into it.
	 */
	ArrayList<BookmarkEntity> bookmarkArr = new ArrayList<BookmarkEntity>();
	/**
	 * Built at field initialisation, but its getView uses inflater, which is only set in
	 * onCreateView.
	 */
	BookmarkAdapter adapter = new BookmarkAdapter();
	ListView bookmarkList;
	LayoutInflater inflater;
	private static final String tag = "BookmarkFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		View viewFragment = inflater.inflate(R.layout.bookmark_fragment, container, false);
		bookmarkList = (ListView) viewFragment.findViewById(R.id.listViewBookmark);
		bookmarkList.setOnItemClickListener(this);
		bookmarkList.setAdapter(adapter);
		return viewFragment;
	}

	@Override
	public void onResume() {
		// Reloading on every resume picks up bookmarks saved while another screen was showing.
		loadBookMarks();
		super.onResume();
	}

	public void loadBookMarks() {
		SharedPreferences sp = getActivity().getSharedPreferences("MQ_BOOKMARKS", Context.MODE_PRIVATE);
		if (sp.contains("bookmarks")) {
			String bookmarks = sp.getString("bookmarks", "");
			// An empty stored string leaves bookmarkArr as it is instead of clearing it.
			if (bookmarks.length() > 0) {
				bookmarkArr.clear();
				// Example: "2,255A36,1" splits into "2,255" and "36,1", giving two entries; pieces
				// with fewer than two comma parts are skipped, and a non-numeric part makes
				// parseInt throw NumberFormatException.
				String[] split = bookmarks.split("A");
				System.out.println("split.length : " + split.length);
				for (int i = 0; i < split.length; i++) {
					String[] surahAyat = split[i].split(",");
					if (surahAyat.length >= 2) {
						BookmarkEntity e = new BookmarkEntity(Integer.parseInt(surahAyat[0]), Integer
								.parseInt(surahAyat[1]));
						bookmarkArr.add(e);
					}
				}
				adapter.notifyDataSetChanged();
			}
		}
	}

	public void saveAllBookmarks() {
		// Builds the format loadBookMarks reads, with "A" only between entries: one bookmark saves
		// as "2,255", and no bookmarks save as "".
		String bks = "";
		for (int i = 0; i < bookmarkArr.size(); i++) {
			if (i > 0) {
				bks += "A";
			}
			BookmarkEntity e = bookmarkArr.get(i);
			bks += e.surah + "," + e.ayat;
		}
		SharedPreferences sp = getActivity().getSharedPreferences("MQ_BOOKMARKS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("bookmarks", bks);
		// commit writes synchronously before returning.
		editor.commit();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Adapter rows are in bookmarkArr order, so the clicked position is the list index.
		BookmarkEntity b = bookmarkArr.get(position);
		Log.w(tag, "Clicked on Pos " + position + " Surah : " + b.surah + ":" + b.ayat);
		// Stored surahs are one-based, like QuranVariable.surah, so they are used as they are.
		QuranVariable.getInstance().surah = b.surah;
		QuranVariable.getInstance().ayyah = b.ayat;
		// The reader takes its surah and ayah from the shared QuranVariable singleton, so both
		// must be set before it starts.
		startActivity(new Intent(getActivity(), BacaQuranSurahActivityPotrait.class));

	}

	class BookmarkAdapter extends BaseAdapter {

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			BookmarkEntity b = getItem(position);
			TextView textBookmark;
			TextView bookmarkNum;
			if (convertView == null) {

				// The delete listener is attached only when a row is first inflated, so it can't
				// capture the position.
				convertView = inflater.inflate(R.layout.bookmarksview, null);
				textBookmark = (TextView) convertView.findViewById(R.id.TextBookmark);
				bookmarkNum = (TextView) convertView.findViewById(R.id.bookmark_num);
				ImageView deleteBtn = (ImageView) convertView.findViewById(R.id.delete);
				deleteBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Rows are recycled, so look up the row's current position
						int current = bookmarkList.getPositionForView(v);
						// After a removal the list can be shorter than a stale row's position, so
						// out-of-range positions are ignored.
						if (current == ListView.INVALID_POSITION || current >= bookmarkArr.size()) {
							return;
						}
						bookmarkArr.remove(current);
						saveAllBookmarks();
						notifyDataSetChanged();
					}
				});
			} else {
				textBookmark = (TextView) convertView.findViewById(R.id.TextBookmark);
				bookmarkNum = (TextView) convertView.findViewById(R.id.bookmark_num);
			}
			// Shows the one-based row position, not the surah number.
			bookmarkNum.setText("" + (position + 1));
			textBookmark.setText(b.toString());
			return convertView;
		}

		@Override
		public int getCount() {
			return bookmarkArr.size();
		}

		@Override
		public BookmarkEntity getItem(int position) {
			return bookmarkArr.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

	}
}
