package com.jalvetix.jalvetix.util.model;

import android.graphics.drawable.Drawable;

/**
 * A friend to invite: a contact of the phone or of Facebook, with the name shown, the photo (as a
 * URL or as a drawable) and the id that tells two contacts apart.
 */
public class Contact {

	private long identificador;
	private String name;
	private String urlFoto;
	private Drawable dFoto;

	public long getIdentificador() {
		return identificador;
	}

	public void setIdentificador(long identificador) {
		this.identificador = identificador;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrlFoto() {
		return urlFoto;
	}

	public void setUrlFoto(String urlFoto) {
		this.urlFoto = urlFoto;
	}

	public Drawable getdFoto() {
		return dFoto;
	}

	public void setdFoto(Drawable dFoto) {
		this.dFoto = dFoto;
	}
}
