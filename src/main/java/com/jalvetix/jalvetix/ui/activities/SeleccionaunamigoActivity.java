package com.jalvetix.jalvetix.ui.activities;

import android.Manifest;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.facebook.widget.FacebookDialog;
import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.ui.adapters.ContactosAdapter;
import com.jalvetix.jalvetix.util.exceptions.GrpApiException;
import com.jalvetix.jalvetix.util.model.Contact;
import com.jalvetix.jalvetix.utils.MyFragmentActivityExtended;
import com.jalvetix.jalvetix.utils.MyProgressDialog;
import com.jalvetix.jalvetix.utils.RobotoButton;
import com.jalvetix.jalvetix.utils.RobotoEditText;
import com.jalvetix.jalvetix.webservice.AppConfig;
import com.jalvetix.jalvetix.webservice.WSManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Invite friends with the user's sponsor link (getSponsorLink). Extra "index": 0 lists the phone
 * contacts that have an e-mail, to pick some and mail them the link; 1 shares the link on Facebook
 * (the Facebook app's share dialog) or, without it, through any app that shares text; 2 sends it
 * to WhatsApp. Login is required; the callers check it.
 */
public class SeleccionaunamigoActivity extends MyFragmentActivityExtended {

	private static final int INDEX_FACEBOOK = 1;
	private static final int INDEX_WHATSAPP = 2;
	private static final int MY_PERMISSIONS_REQUEST_CONTACTS = 1;

	private int index;
	private ListView lista;
	private ContactosAdapter adapter;
	/**
	 * The e-mail of each listed contact, by its identificador (the contact id).
	 */
	private HashMap<Long, String> correos = new HashMap<Long, String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.seleccionaunamigo);
		setSupportActionBar((Toolbar) findViewById(R.id.homeNavbarLayout));

		index = getIntent().getIntExtra("index", 0);

		lista = (ListView) findViewById(R.id.llista);
		RobotoEditText buscador = (RobotoEditText) findViewById(R.id.homeSearchEdit);
		RobotoButton invitar = (RobotoButton) findViewById(R.id.invitar);

		if (index == INDEX_FACEBOOK || index == INDEX_WHATSAPP) {
			configureActionBar(getResources().getString(R.string.menu_labelInvite), true, null, null);
			// Nothing to pick: the link is shared as soon as it arrives.
			buscador.setVisibility(View.GONE);
			lista.setVisibility(View.GONE);
			invitar.setVisibility(View.GONE);
			new getLinkAsynk().execute();
			return;
		}

		configureActionBar(getResources().getString(R.string.menu_labelContacts), true, null, null);

		// A new invitation starts with nobody selected. AppConfig's Contactos is the selection
		// that ContactosAdapter ticks.
		AppConfig.getInstance().getContactos().clear();
		// Empty until the contacts are read, so a search before that (or without the permission)
		// finds nothing rather than the list of an earlier visit.
		AppConfig.getInstance().setTemporal(new ArrayList<Contact>());
		busca("");

		lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				seleccionaContacto(adapter.contacts.get(position));
			}
		});

		buscador.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				busca(s.toString());
			}
		});

		invitar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new getLinkAsynk().execute();
			}
		});

		// The contacts are read once the permission is there; otherwise after the user grants it.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
			cargaContactos();
		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, MY_PERMISSIONS_REQUEST_CONTACTS);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case MY_PERMISSIONS_REQUEST_CONTACTS:
			// Denied: the list stays empty, and the invitation can still be sent to addresses
			// typed in the mail app.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				cargaContactos();
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}

	/**
	 * Reads every contact with an e-mail from the contacts provider, one entry per contact (its
	 * first e-mail), sorted by name. They become AppConfig's temporal list and are all shown.
	 */
	private void cargaContactos() {
		ArrayList<Contact> contactos = new ArrayList<Contact>();

		Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID,
						ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Email.ADDRESS},
				null, null, ContactsContract.CommonDataKinds.Email.DISPLAY_NAME + " ASC");

		if (cursor != null) {
			while (cursor.moveToNext()) {
				long contactId = cursor.getLong(0);
				String mail = cursor.getString(2);
				if (mail == null || correos.containsKey(contactId)) {
					continue;
				}
				correos.put(contactId, mail);

				Contact contacto = new Contact();
				contacto.setIdentificador(contactId);
				String name = cursor.getString(1);
				// ContactosAdapter indexes by the first letter, so a contact without a name shows
				// its e-mail instead.
				contacto.setName(name != null && !name.equals("") ? name : mail);
				contacto.setdFoto(leeFoto(contactId));
				contactos.add(contacto);
			}
			cursor.close();
		}

		AppConfig.getInstance().setTemporal(contactos);
		busca("");
	}

	/**
	 * The contact's thumbnail photo, or null when it has none.
	 */
	private Drawable leeFoto(long contactId) {
		InputStream foto = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(),
				ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
		if (foto == null) {
			return null;
		}
		return Drawable.createFromStream(foto, null);
	}

	/**
	 * Shows the contacts whose name contains the text, ignoring case (all of them for ""). The
	 * result is AppConfig's Buscador list. A new adapter is made each time because ContactosAdapter
	 * builds its fast-scroll index from the list it is given.
	 */
	private void busca(String texto) {
		ArrayList<Contact> encontrados = new ArrayList<Contact>();
		String buscado = texto.toLowerCase();
		for (Contact contacto : AppConfig.getInstance().getTemporal()) {
			if (contacto.getName().toLowerCase().contains(buscado)) {
				encontrados.add(contacto);
			}
		}
		AppConfig.getInstance().setBuscador(encontrados);

		adapter = new ContactosAdapter(this, AppConfig.getInstance().getBuscador());
		// Any tipo other than "" shows the contact's own photo instead of loading a URL.
		adapter.tipo = "agenda";
		lista.setAdapter(adapter);
	}

	/**
	 * Adds the contact to the selection, or takes it out when it is already there (matched by
	 * identificador, as ContactosAdapter does for the tick).
	 */
	private void seleccionaContacto(Contact contacto) {
		Contact seleccionado = null;
		for (Contact contact : AppConfig.getInstance().getContactos()) {
			if (contact.getIdentificador() == contacto.getIdentificador()) {
				seleccionado = contact;
				break;
			}
		}
		if (seleccionado != null) {
			AppConfig.getInstance().getContactos().remove(seleccionado);
		} else {
			AppConfig.getInstance().getContactos().add(contacto);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Mails the link to the selected contacts through the user's mail app, which the user can
	 * still edit before sending.
	 */
	private void enviaCorreos(String link) {
		AppConfig.getInstance().setContactosseleccionados(new ArrayList<Contact>(AppConfig.getInstance().getContactos()));

		ArrayList<String> destinatarios = new ArrayList<String>();
		for (Contact contacto : AppConfig.getInstance().getContactosseleccionados()) {
			destinatarios.add(correos.get(contacto.getIdentificador()));
		}

		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL, destinatarios.toArray(new String[destinatarios.size()]));
		i.putExtra(Intent.EXTRA_SUBJECT, "Te invito a " + getResources().getString(R.string.app_name));
		i.putExtra(Intent.EXTRA_TEXT, textoInvitacion(link));
		startActivity(Intent.createChooser(i, getResources().getString(R.string.menu_labelInvite)));
	}

	/**
	 * Shares the link with Facebook's share dialog when the Facebook app can show it; otherwise
	 * with any app that shares text. The screen has nothing else to do, so it closes.
	 */
	private void comparteFacebook(String link) {
		if (FacebookDialog.canPresentShareDialog(this, FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
			FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this)
					.setLink(link)
					.build();
			shareDialog.present();
		} else {
			startActivity(Intent.createChooser(intentTexto(link), getResources().getString(R.string.menu_labelInvite)));
		}
		goBack();
	}

	/**
	 * Sends the invitation to the text-share target whose activity name contains "whatsapp", the
	 * one that the drawer's WhatsApp row is shown for.
	 */
	private void comparteWhatsapp(String link) {
		Intent i = intentTexto(link);
		for (ResolveInfo info : getPackageManager().queryIntentActivities(i, 0)) {
			if (info.activityInfo.name.contains("whatsapp")) {
				i.setClassName(info.activityInfo.packageName, info.activityInfo.name);
			}
		}
		startActivity(i);
		goBack();
	}

	private Intent intentTexto(String link) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_TEXT, textoInvitacion(link));
		return i;
	}

	private String textoInvitacion(String link) {
		return "Te invito a " + getResources().getString(R.string.app_name) + ": " + link;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				goBack();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	private void goBack() {
		finish();
		overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
	}

	/**
	 * Asks the backend for the user's sponsor link, then mails or shares it by index.
	 */
	private class getLinkAsynk extends AsyncTask<String, Void, String> {
		MyProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new MyProgressDialog(SeleccionaunamigoActivity.this);
			dialog.mostra();
		}

		@Override
		protected String doInBackground(String... params) {
			// null when the call failed, "" when the backend refused it.
			try {
				return WSManager.getInstance().getLinkMGM(SeleccionaunamigoActivity.this);
			} catch (JSONException | GrpApiException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String link) {
			super.onPostExecute(link);
			dialog.amaga();

			if (link == null || link.equals("")) {
				AppConfig.getInstance().showError(SeleccionaunamigoActivity.this, getResources().getString(R.string.error_errorgenerico));
			} else if (index == INDEX_FACEBOOK) {
				comparteFacebook(link);
			} else if (index == INDEX_WHATSAPP) {
				comparteWhatsapp(link);
			} else {
				enviaCorreos(link);
			}
		}
	}
}
