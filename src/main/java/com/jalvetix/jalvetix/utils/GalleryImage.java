/*
 * An activity that shows a deal's images in a Gallery. It reads the Deal passed in the intent
 * extra "plan" and gives the adapter the deal's media-gallery URLs. If the deal has no gallery, it
 * falls back to the deal's single main image.
 */
package com.jalvetix.jalvetix.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Gallery;

import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.ui.adapters.GalleryAdapter;
import com.jalvetix.jalvetix.util.model.Deal;

import java.util.ArrayList;

public class GalleryImage extends Activity {
	Deal plan;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallerylayout);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		// The intent must carry extras with a Deal under "plan"; a missing bundle or deal throws
		// below.
		plan = (Deal) extras.get("plan");

		GalleryAdapter imgAdapter = new GalleryAdapter(this);
		Gallery gal = (Gallery) findViewById(R.id.detallegallery);

		ArrayList<String> imgUrlArray = new ArrayList<String>();

		// A null gallery falls back to one image, while an empty gallery leaves the list empty.
		if (plan.getMediaGallery() != null) {
			for (int i = 0; i < plan.getMediaGallery().size(); i++) {
				imgUrlArray.add(plan.getMediaGallery().get(i));
			}
		} else  {
			imgUrlArray.add(plan.getImage());
		}
		
		imgAdapter.setImages(imgUrlArray);
		gal.setAdapter(imgAdapter);
	}

	@Override
	public void onBackPressed() {
		// Back simply closes this screen.
		finish();
	}
}
