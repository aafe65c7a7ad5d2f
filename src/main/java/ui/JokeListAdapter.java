/*
 * Binds a list of string-keyed maps to list rows, all built from the list_item layout.
 * getItemViewType sorts each row by its "1" value: "werbung" gives type 0, anything else type 1.
 * getView inflates a new layout only when no recycled view is passed in, then fills the six text
 * fields and applies the dark colours only for type 1 rows.
 */
package ui;

import air.com.nwg.deutscheWitze.R;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class JokeListAdapter extends SimpleAdapter {
	private Context context;
	private boolean darkTheme;
	
	public JokeListAdapter(Context context, List data, int resource, String[] from, int[] to, boolean darkTheme) {
		super(context, data, resource, from, to);
		
		this.context = context;
		this.darkTheme = darkTheme;
	}
	
	@Override
	public int getViewTypeCount() {
		// Must match the two values getItemViewType returns (0 and 1), so a recycled view is only
		// handed back for a row of the same type.
		return 2;
	}
	@Override
	public int getItemViewType(int position) {
		// Each row must hold a "1" entry; a missing one makes equals run on null and throw.
		return ((String)((HashMap<String, String>)getItem(position)).get("1")).equals("werbung") ? 0 : 1;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);
		View retView = null;
		
		// create view if it is empty (first call)
		if(convertView == null) {
			LayoutInflater li = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// inflate XML-layout with the parent for its layout params, without attaching it
			switch(viewType) {
				// Both types share the one layout here, so a type 0 row gets an inflated but
				// unfilled view.
				case 0:
				case 1:
					retView = li.inflate(R.layout.list_item, parent, false);
					break;
			}
		}
		else {
			retView = convertView;
		}
		switch(viewType) {
			case 1:
				HashMap<String, String> row = (HashMap<String, String>) getItem(position);
				TextView number = (TextView) retView.findViewById(R.id.zaehler);
				TextView id = (TextView) retView.findViewById(R.id.spruch_id);
				TextView joke = (TextView) retView.findViewById(R.id.spruch);
				TextView category = (TextView) retView.findViewById(R.id.kategorie);
				TextView author = (TextView) retView.findViewById(R.id.autor);
				TextView url = (TextView) retView.findViewById(R.id.url);
				
				number.setText(row.get("1"));
				id.setText(row.get("id"));
				joke.setText(row.get("spruch"));
				category.setText(row.get("kategorie"));
				author.setText(row.get("autor"));
				url.setText(row.get("url"));
				
				// darkTheme is fixed when the adapter is built, so recycled views never need their
				// colours reset to the light values.
				if(darkTheme) {
					retView.setBackgroundColor(Color.parseColor("#000000"));
	 				number.setTextColor(Color.parseColor("#FFFFFF"));
	 				joke.setTextColor(Color.parseColor("#FFFFFF"));
				}
				break;
		}
		return retView;
	}
}
