/*
 * Loads the "path" extra through Glide into the single image view, with a placeholder shown until
 * the image arrives.
 */
package com.lanlarel.reels_app.Activity;

import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.lanlarel.reels_app.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Shows one image full size: the "path" extra, a file path or a URL.
 */
public class ViewImage extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image);

        ImageView imageView = findViewById(R.id.imageView_view_image);
        String path = getIntent().getStringExtra("path");
        // Glide.with(this) ties the load to this activity's lifecycle, so it is cancelled when the
        // activity is destroyed.
        Glide.with(this).load(path).placeholder(R.drawable.placeholder_portable).into(imageView);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
