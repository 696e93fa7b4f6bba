/*
 * An ArrayAdapter of strings that only passes the context, item layout resource and list on to its
 * superclass.
 */
package by.rendanor.piano.widget;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Plain string adapter for the choosers.
 */
public class ListAdapter extends ArrayAdapter<String> {

	public ListAdapter(Context context, int resource, List<String> values) {
		super(context, resource, values);
	}
	
}
