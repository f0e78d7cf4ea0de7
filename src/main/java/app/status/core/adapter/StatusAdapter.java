package app.status.core.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.lanlarel.reels_app.R;

import app.listener.AppSettings;

import java.io.File;
import java.util.List;

/**
 * Pages over the saved files of one type ("image" or "video"). An image page shows the file; a
 * video page shows its first frame and a play button that calls the listener's onItemClick with
 * the page position. Every page is rebuilt on notifyDataSetChanged(), so deleted files drop out.
 */
public class StatusAdapter extends PagerAdapter {

    private Activity activity;
    private List<File> files;
    private AppSettings listener;
    private String type;

    public StatusAdapter(Activity activity, List<File> files, AppSettings listener, String type) {
        this.activity = activity;
        this.files = files;
        this.listener = listener;
        this.type = type;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View view = LayoutInflater.from(activity).inflate(R.layout.saved_status_page, container, false);
        ImageView image = view.findViewById(R.id.imageView_saved_status_page);
        ImageView play = view.findViewById(R.id.imageView_play_saved_status_page);
        final File file = files.get(position);
        Glide.with(activity).load(file).placeholder(R.drawable.placeholder_portable).into(image);
        if (type.equals("video")) {
            play.setVisibility(View.VISIBLE);
            play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(position, file.getName(), file.getPath(), "", type, "");
                }
            });
        } else {
            play.setVisibility(View.GONE);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
