package com.lorrazo.img;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtWebImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows pictures one page at a time, starting at extra "pos" (1-based). Extras: "images" (paths or
 * urls), "images2" (urls of the larger pictures), "type" local | net | netAndlocal and, for
 * netAndlocal, "sign" (1: the entry is a local path). Web pictures are fetched into the image cache
 * and shown once they are there. A tap closes the viewer.
 */
public class ImageActivity extends Activity {
    public Gallery gallery;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_image);
        Bundle extras = getIntent().getExtras();
        // "images" must be present; every other list is matched to it by index.
        List<String> images = extras.getStringArrayList("images");
        gallery = (Gallery) findViewById(R.id.mygallery);
        if ("local".equals(extras.getString("type"))) {
            adapter = new ImagePathGalleryAdapter(this, images);
        } else {
            List<String> images2 = extras.getStringArrayList("images2");
            // Without larger pictures, the same entries are used for both sizes.
            if (images2 == null)
                images2 = images;
            List<Integer> sign = extras.getIntegerArrayList("sign");
            // Without "sign", every entry is treated as a web picture.
            if (sign == null) {
                sign = new ArrayList<Integer>();
                for (int i = 0; i < images.size(); i++)
                    sign.add(0);
            }
            adapter = new MixedImageGalleryAdapter(this, images, images2, sign);
            for (int i = 0; i < images.size(); i++) {
                // Entries marked 1 are local and not fetched. Others fetch the larger url, or the
                // small one when the larger is empty.
                if (sign.get(i) != 1)
                    fetchImage(images2.get(i).length() > 0 ? images2.get(i) : images.get(i));
            }
        }
        gallery.setAdapter(adapter);
        // "pos" is 1-based: pos 3 selects index 2, and the default selects the first picture.
        gallery.setSelection(extras.getInt("pos", 1) - 1);
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                finish();
            }
        });
    }

    private void fetchImage(String url) {
        CtWebImageLoader loader = new CtWebImageLoader();
        loader.loadingMessage = null;
        loader.dataEvt = new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader ldr) {
                // Each finished download redraws the gallery, so pictures that just arrived are
                // shown.
                adapter.notifyDataSetChanged();
            }
            @Override
            public void onDataError(String errMsg) {
            }
            @Override
            public void onDataCanceled() {
            }
            @Override
            public void afterFetchData() {
            }
        };
        // The ImageView only serves as the loader's target; the gallery shows pictures through its
        // adapter.
        loader.init(this, new ImageView(this), NetUtil.resolveUrl(url, this));
    }
}
