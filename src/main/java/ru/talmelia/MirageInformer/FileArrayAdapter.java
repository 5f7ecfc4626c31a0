/*
 * Binds a list of Item objects to rows of a given layout, filling a name, a data text, a date and
 * an icon in each row. The adapter keeps its own reference to the passed list, and both getItem
 * and getView read positions from that same list.
 */
package ru.talmelia.MirageInformer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class FileArrayAdapter extends ArrayAdapter<Item>{
	
	private Context c;
	private int id;
	private List<Item>items;
	
	public FileArrayAdapter(Context a, int textViewResourceId,
			List<Item> objects) {
		super(a, textViewResourceId, objects);
		c = a;
		id = textViewResourceId;
		items = objects;
	}
	public Item getItem(int i)
	{
		return items.get(i);
	}
	@SuppressLint({ "DefaultLocale", "ViewHolder" }) @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(id, null);
		}
		final Item o = items.get(position);

		if (o != null) {
			TextView t1 = (TextView) v.findViewById(R.id.TextView01);
            TextView t2 = (TextView) v.findViewById(R.id.TextView02);
            TextView t3 = (TextView) v.findViewById(R.id.TextViewDate);
            ImageView t4 = (ImageView) v.findViewById(R.id.fd_Icon1);

            String uri = "drawable/" + o.getImage();
            int imageResource = c.getResources().getIdentifier(uri, null, c.getPackageName());
                        t4.setImageDrawable(c.getResources().getDrawable(imageResource));
            if(t1!=null)
                t1.setText(o.getName());
            if(t2!=null)
                t2.setText(o.getData());
            if(t3!=null)
                t3.setText(o.getDate());
		}
		return v;
	}

}
