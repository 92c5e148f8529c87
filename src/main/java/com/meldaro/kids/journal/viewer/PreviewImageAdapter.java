/*
 * Supplies one numbered thumbnail per journal page to a list-style widget. The constructor builds
 * a name for each page index, and getView loads the bitmap for that name from the archive of
 * JournalActivity.projectId into an inflated preview_item. A reused row has its previous bitmap
 * recycled before the new one is set. Pages past the journal's progress are drawn faint.
 */
package com.meldaro.kids.journal.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.meldaro.kids.journal.JournalApplication;
import com.meldaro.kids.journal.R;
import com.meldaro.kids.journal.entity.Journal;
import com.meldaro.kids.journal.utils.EntityUtils;
import com.meldaro.kids.journal.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class PreviewImageAdapter extends BaseAdapter {

    private Context myContext;
    private List<String> images = new ArrayList<>();
    private Journal journal;
    private ViewPager pager;

    public PreviewImageAdapter(Context context, Journal journal, ViewPager pager) {
        myContext = context;
        this.journal = journal;
        this.pager = pager;
        for (int i = 0; i < journal.getNumberOfPages(); i++) {
            // One entry per page, so getCount equals journal.getNumberOfPages() and each index
            // maps to its archive entry name.
            images.add(EntityUtils.getPreviewTitle(i));
        }
    }


    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            convertView = LayoutInflater.from(myContext).inflate(R.layout.preview_item, null);
            imageView = (ImageView) convertView.findViewById(R.id.preview_image);
            // New rows get a fixed size from EntityUtils.getPreviewSize for the current device, so
            // every thumbnail box is the same size whatever the bitmap's dimensions.
            EntityUtils.Size previewSize = EntityUtils.getPreviewSize(JournalApplication.DEVICE);
            imageView.setLayoutParams(new RelativeLayout.LayoutParams(previewSize.width, previewSize.height));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            imageView = (ImageView) convertView.findViewById(R.id.preview_image);
            // A reused row must already hold a BitmapDrawable set by an earlier call; its bitmap
            // is recycled because the row is about to show another page.
            Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            bitmap.recycle();
        }
        imageView.setImageBitmap(FileUtils.getBitmapFromZip(images.get(position), JournalActivity.projectId));
        TextView counter = (TextView) convertView.findViewById(R.id.preview_counter);
        // The shown number is 1-based: position 0 reads 1.
        counter.setText(String.valueOf(position + 1));
        // Alpha is on a 0 to 255 scale: pages after the current progress index get 50, the rest
        // get full 255.
        if (position > journal.getProgress()) {
            imageView.setAlpha(50);
        } else {
            imageView.setAlpha(255);
        }
        return convertView;
    }
}
