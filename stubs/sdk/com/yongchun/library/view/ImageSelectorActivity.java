/*
 * Stand-in for the yongchun image selector library (no registry serves it). It lists the pictures
 * (type 2: and mp4 videos) in the public DCIM and Pictures folders; mode 1 lets up to maxSelectNum
 * be checked, mode 2 one; "done" returns the checked paths under "outputList". With takePhoto it
 * is a camera instead, a device this host lacks: its shutter writes a plain JPEG picture to the
 * cache folder and returns that path. Preview, crop and the in-list camera entry are not stood in.
 */
package com.yongchun.library.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Unlike the library's picker, which shows pictures as a thumbnail grid, this screen lists bare
 * file paths in a ListView under a single button, and both its shutter and its done button end in
 * finishWith.
 */
public class ImageSelectorActivity extends Activity {
    public static final int MODE_MULTIPLE = 1;
    public static final int MODE_SINGLE = 2;

    /**
     * isShow, enablePreview and enableCrop never reach the intent, so they are ignored here,
     * whereas the library passes them on to its screen to switch its camera entry, preview and
     * crop.
     */
    public static Intent getInitIntent(Activity activity, int maxSelectNum, int mode, boolean isShow,
                                       boolean enablePreview, boolean enableCrop, int type, boolean takePhoto) {
        return new Intent(activity, ImageSelectorActivity.class).putExtra("maxSelectNum", maxSelectNum)
                .putExtra("mode", mode).putExtra("type", type).putExtra("takePhoto", takePhoto);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button done = new Button(this);
        layout.addView(done);
        if (getIntent().getBooleanExtra("takePhoto", false)) {
            done.setText("shutter");
            done.setOnClickListener(v -> takePhoto());
        } else {
            ListView list = new ListView(this);
            boolean multiple = getIntent().getIntExtra("mode", MODE_SINGLE) == MODE_MULTIPLE;
            list.setChoiceMode(multiple ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
            list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, media()));
            int max = multiple ? getIntent().getIntExtra("maxSelectNum", 1) : 1;
            list.setOnItemClickListener((parent, view, position, id) -> {
                if (list.getCheckedItemCount() > max) {
                    list.setItemChecked(position, false);
                }
            });
            layout.addView(list);
            done.setText("done");
            done.setOnClickListener(v -> {
                ArrayList<String> picked = new ArrayList<>();
                for (int i = 0; i < list.getCount(); i++) {
                    if (list.isItemChecked(i)) {
                        picked.add((String) list.getItemAtPosition(i));
                    }
                }
                finishWith(picked);
            });
        }
        setContentView(layout);
    }

    private ArrayList<String> media() {
        boolean withVideo = getIntent().getIntExtra("type", 1) == 2;
        ArrayList<String> paths = new ArrayList<>();
        for (String folder : new String[]{Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES}) {
            File[] files = Environment.getExternalStoragePublicDirectory(folder).listFiles();
            for (File file : files == null ? new File[0] : files) {
                String name = file.getName().toLowerCase();
                if (name.matches(".*\\.(jpe?g|png|webp)") || withVideo && name.endsWith(".mp4")) {
                    paths.add(file.getPath());
                }
            }
        }
        return paths;
    }

    private void takePhoto() {
        File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
        File photo = new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ArrayList<String> picked = new ArrayList<>();
        picked.add(photo.getPath());
        finishWith(picked);
    }

    private void finishWith(ArrayList<String> picked) {
        setResult(RESULT_OK, new Intent().putExtra("outputList", picked));
        finish();
    }
}
