/*
 * Inflates a bottom sheet whose share row sends the url argument to the system share chooser as
 * plain text and then closes the sheet.
 */
package app.reels.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.lanlarel.reels_app.R;

/**
 * The detail screen's "more" sheet. Arguments "id", "url" and "status_type"; its share row sends
 * "url" as text through the chooser.
 */
public class ShareBottomSheetFragment extends BottomSheetDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.share_bottom_sheet, container, false);
        // Read once when the view is built and captured by the click handler, so every tap shares
        // this same value.
        final String url = getArguments().getString("url");
        LinearLayout shareRow = view.findViewById(R.id.linearLayout_share_bottom_sheet);
        shareRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, url);
                // The chooser asks for the receiving app on each tap, under the share_to title;
                // dismiss follows, so the sheet is gone when the user comes back.
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_to)));
                dismiss();
            }
        });
        return view;
    }
}
