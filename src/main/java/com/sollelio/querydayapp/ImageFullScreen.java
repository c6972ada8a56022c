/*
 * Shows one local image full screen with pinch zoom. onCreate reads a file path from the "URI"
 * extra, decodes it through the shared ImageLoader at REQUIRED_SIZE and wraps the view in a
 * PhotoViewAttacher. A close button finishes the activity, a Piwik page view is sent on each
 * creation, and onDestroy releases the attacher.
 */
package com.sollelio.querydayapp;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.sollelio.querydayapp.helpers.ImageLoader;

import java.io.File;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageFullScreen extends BaseActivity {

	public ImageLoader imageLoader;
	private ImageView img;
	private PhotoViewAttacher mAttacher;
	private MyApplication MyApp;
	private APIConnectionPiwik Piwik;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.img_full_screen);
	    
	    MyApp = (MyApplication) getApplicationContext();
	    
		imageLoader = MyApplication.getImageLoader();
		img = (ImageView) findViewById(R.id.img_full_screen);
	    
	    
	    Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Returning here skips the attacher, the close listener and the tracking call.
			if (img == null) return;
			if (extras.getString("URI") != null) {
				File file = new File(extras.getString("URI").replace("file://", ""));
				img.setImageBitmap(imageLoader.decodeFile(file, ImageLoader.REQUIRED_SIZE));
			}
        }
		
        // Attach a PhotoViewAttacher, which takes care of all of the zooming functionality.
	    mAttacher = new PhotoViewAttacher(img);
		
		findViewById(R.id.img_full_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageFullScreen.this.finish();
			}
		});
		
		// The view is reported to Piwik under the path "/window/image_popup/".
		Piwik = new APIConnectionPiwik(APIConnection.APIConnectionMethod.GET, null, MyApp.setPiwikUrl("/window/image_popup/"), ImageFullScreen.this);
		Piwik.execute();
		
	}
	
	@Override
	public void onDestroy() {
		try {
			// An IllegalStateException from cleanup is ignored so super.onDestroy still runs.
			mAttacher.cleanup();
			img = null;
		} catch(IllegalStateException E) {
		}
		
		super.onDestroy();
	}
	
	@Override
    public void onStop() {
        super.onStop();
    }
	
}
