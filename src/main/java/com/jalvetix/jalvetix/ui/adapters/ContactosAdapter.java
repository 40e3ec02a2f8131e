/*
 * Shows contacts in celdacontacto rows with a name, a photo and a green tick, and gives
 * fast-scroll section indexing by first character. The constructor builds alphaIndexer, which maps
 * each first character to the lowest position starting with it, and a sorted sections array. Both
 * are built once and describe the list as it was at construction. On every bind the tick is shown
 * if the contact's identifier appears in AppConfig's contact list. tipo selects where the photo
 * comes from.
 */
package com.jalvetix.jalvetix.ui.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;

import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.util.model.Contact;
import com.jalvetix.jalvetix.utils.GrpImageLoader;
import com.jalvetix.jalvetix.utils.ImageLoaderDeluxe;
import com.jalvetix.jalvetix.utils.RobotoTextView;
import com.jalvetix.jalvetix.webservice.AppConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public class ContactosAdapter extends BaseAdapter implements SectionIndexer {

	public ArrayList<Contact> contacts;
	public ImageLoaderDeluxe imageLoader;
	/**
	 * The empty string makes getView load the photo from the contact's URL; any other value uses
	 * the drawable held by the contact.
	 */
	public String tipo = "";
	Activity contexto;
	int pintartick = -1;
	int despintartick = -1;
	boolean contains = false;
	private ArrayList<Integer> seleccionados = new ArrayList<Integer>();
	private LayoutInflater mInflater;
	HashMap<String, Integer> alphaIndexer;
	String[] sections;

	public ContactosAdapter(Activity context, ArrayList<Contact> con) {
		contacts = con;
		mInflater = LayoutInflater.from(context);
		imageLoader = new ImageLoaderDeluxe(context);
		contexto = context;

		// Each contact name must be non-empty, or substring(0, 1) throws. The loop runs from last
		// to first so each put overwrites with a smaller index. With Ana, Bea, Alba at 0, 1, 2,
		// the key A ends at 0 and B at 1.
		alphaIndexer = new HashMap<String, Integer>();
		int size = contacts.size();
		for (int i = size - 1; i >= 0; i--) {
			Contact contacto = contacts.get(i);
			alphaIndexer.put(contacto.getName().substring(0, 1), i);
		}
		Set<String> sectionLetters = alphaIndexer.keySet();

		ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);

		// Natural String order is case-sensitive: "A" and "a" become separate sections, and
		// uppercase sorts before lowercase.
		Collections.sort(sectionList);

		sections = new String[sectionList.size()];

		sectionList.toArray(sections);

	}

	public void close() {

	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int position) {
		// Both getItem and getItemId return the position itself, not a contact.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.celdacontacto, null);
			viewHolder = new ViewHolder();
			viewHolder.nombre = (RobotoTextView) convertView.findViewById(R.id.nombrecontacto);
			viewHolder.foto = (ImageView) convertView.findViewById(R.id.fotocontacto);

			viewHolder.tickverde = (Button) convertView.findViewById(R.id.tickverde);
			viewHolder.celda = (RelativeLayout) convertView.findViewById(R.id.celda);

			viewHolder.tickverde.setFocusable(false);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Contact contacto = contacts.get(position);
		viewHolder.nombre.setText(contacto.getName());
		if (tipo.equalsIgnoreCase("")) {
			GrpImageLoader.loadUrlOnImageView(viewHolder.foto, contacto.getUrlFoto(), R.drawable.nophoto, contexto);
		} else {
			// Any exception while setting the contact's drawable makes the photo invisible instead
			// of failing the bind.
			try {
				viewHolder.foto.setImageDrawable(contacto.getdFoto());

			} catch (Exception e) {
				viewHolder.foto.setVisibility(View.INVISIBLE);
			}

		}

		// contains is a field shared across calls, so it is reset on every bind. The scan walks
		// all of AppConfig's contacts for each row and compares identifiers with ==.
		contains = false;
		for (Contact contact : AppConfig.getInstance().getContactos()) {
			if (contact.getIdentificador() == contacto.getIdentificador()) {
				contains = true;
				break;
			}
		}
		// Both branches set the visibility, so a recycled row never keeps the tick of the contact
		// it showed earlier.
		if (contains) {
			viewHolder.tickverde.setVisibility(View.VISIBLE);
		} else {
			viewHolder.tickverde.setVisibility(View.GONE);
		}

		return convertView;
	}

	static class ViewHolder {
		public RobotoTextView nombre;
		public ImageView foto;
		public Button tickverde;
		public RelativeLayout celda;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	@Override
	public int getPositionForSection(int section) {
		// section indexes into the sorted array, and alphaIndexer returns the first position for
		// that character; an index outside the array throws.
		String letter = sections[section];

		return alphaIndexer.get(letter);
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

}
