/*
 * Feeds a list view with one row per folder path string, showing the folder's last name segment as
 * title and its path as subtitle. Rows are recycled through a DetailViewHolder kept in each view's
 * tag. The holder also stores the absolute path, so code reading the tag can recover which folder
 * a row shows.
 */
package renvania.musicplayer;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import renvania.poweraudio.musicplayer.R;

public class FolderAdapter extends BaseAdapter {

    ArrayList<String> folders;
    Context context;
    LayoutInflater inflater;
    Typeface typeface;

    public FolderAdapter(Context ctx, ArrayList<String> folders) {
        this.folders = folders;
        context = ctx;
        inflater = LayoutInflater.from(context);

        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/ubuntu.ttf");
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    @Override
    public long getItemId(int index) {
        // Row ids are the positions themselves, with -1 for an index outside the list.
        if (index >= 0 && index < folders.size())
            return index;
        return -1;
    }

    @Override
    public Object getItem(int item) {
        return null;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {

        DetailViewHolder view;
        if (convertView == null) {

            // Inflated with no parent, so the root's layout_ attributes are not applied.
            convertView = inflater.inflate(R.layout.ignorefolders_layout, null);

            view = new DetailViewHolder();

            view.titleView = convertView.findViewById(R.id.txt1);
            view.subtitleView = convertView.findViewById(R.id.txt2);

            convertView.setTag(view);
        } else {
            view = (DetailViewHolder) convertView.getTag();
        }
        String folderPath = folders.get(index);

        try{
            File folder = new File(folderPath);
            view.titleView.setText(folder.getName());
            view.subtitleView.setText(folder.getPath());
            // Absolute path stored for tag readers; for a relative entry it differs from the
            // subtitle text.
            view.path=folder.getAbsolutePath();
            view.titleView.setTypeface(typeface);
            view.subtitleView.setTypeface(typeface);
        }
        catch (Exception e){

        }

        return convertView;
    }
}
