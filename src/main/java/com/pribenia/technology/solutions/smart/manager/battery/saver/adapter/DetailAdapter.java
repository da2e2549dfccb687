/*
 * Backs a list view in one of two modes chosen by the constructor: a plain File list that shows
 * only names, or a UserDataModel list whose rows add a checkbox, a size line and an icon chosen by
 * the key string. getView reuses rows through ViewHolder. The checkbox listener is attached once
 * per row and finds its item through the position tag set on each bind, writing the checked state
 * back into the public static modelList.
 */
package com.pribenia.technology.solutions.smart.manager.battery.saver.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pribenia.technology.solutions.smart.manager.battery.saver.R;
import com.pribenia.technology.solutions.smart.manager.battery.saver.modelobject.UserDataModel;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DetailAdapter extends BaseAdapter {
    private final Context context;
    List<File> list;
    /**
     * Public and static. The model-mode constructor replaces it, so the last model adapter built
     * owns the list whose checked flags the rows update.
     */
    public static ArrayList<UserDataModel> modelList = new ArrayList<UserDataModel>();
    /**
     * True in File mode and false in model mode; getCount, getView and the checkbox listener all
     * branch on it.
     */
    boolean check;
    /**
     * Kind of entry in model mode ("app", "vid", "audio", "doc" or another value); it is null in
     * File mode, where it is never read.
     */
    String key;


    public DetailAdapter(Context context, List<File> list) {
        this.list = list;
        this.context = context;
        check = true;
    }

    public DetailAdapter(Context context, ArrayList<UserDataModel> list, String key) {
        modelList = list;
        this.context = context;
        check = false;
        this.key = key;
    }

    @Override
    public int getCount() {
        if (check) {
            return  list.size();
        } else {
            return modelList.size();
        }
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the entry, so callers index list or modelList
        // themselves.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.detail_row_layout, parent,
                    false);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.size = (TextView) convertView.findViewById(R.id.size);
            holder.icon = (ImageView) convertView.findViewById(R.id.img);
            holder.checkBox = (CheckBox) convertView
                    .findViewById(R.id.checkbox);
            // Attached once when the row is created. On every bind the tag is set to the current
            // position before setChecked, so the callback that setChecked fires writes the item's
            // own state back, and a user tap lands on whichever item the recycled row now shows.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!check) {
                        int taggedPosition = (Integer) buttonView.getTag();
                        modelList.get(taggedPosition).setChecked(buttonView.isChecked());

                    }
                }
            });


            convertView.setTag(holder);
            convertView.setTag(R.id.checkbox, holder.checkBox);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // File mode sets only the name; size, icon and checkbox keep whatever the inflated or
        // recycled row already had.
        if (check) {
            holder.name.setText(list.get(position).getName());
        } else {
            holder.name.setText(modelList.get(position).getName());
            holder.checkBox.setTag(position);
            holder.checkBox.setChecked(modelList.get(position).isChecked());

            // For every key except "app", the size line begins with the modified time, read as
            // epoch milliseconds and printed as MM/dd/yyyy. A non-numeric time throws
            // NumberFormatException at the Long.parseLong call.
            if(!key.equals("app")) {

                SimpleDateFormat curFormater = new SimpleDateFormat("yyyyMMddkkmmss");
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
                Date dateObj = new Date();
                try {
                    dateObj = curFormater.parse(modelList.get(position).getModifiedtime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                String date_value = sdf.format(Long.parseLong(modelList.get(position).getModifiedtime()));

                holder.size.setText(date_value + "  " + modelList.get(position).getSize());
            }

            // Keys other than these four leave the icon from the inflated or recycled row.
            if (key.equals("vid")) {
                    // Video rows decode a bitmap frame from the file, loading a thumbnail at 10
                    // percent of full size first and center-cropping it into the icon.
                    Glide.with(context).load(Uri.fromFile(new File(modelList.get(position).getPath()))).asBitmap().thumbnail(0.1f).centerCrop().into(holder.icon);

            } else if (key.equals("audio")) {
                holder.icon.setImageResource(R.drawable.audio);
            } else if (key.equals("doc")) {
                holder.icon.setImageResource(R.drawable.doc);
            } else if (key.equals("app")) {
                // App rows read the APK archive at the stored path; their size line carries no
                // date.
                String apkFilePath = modelList.get(position).getPath();
                PackageManager pm = context.getPackageManager();
                PackageInfo pi = pm.getPackageArchiveInfo(apkFilePath, 0);
                // Unreadable archives give no package info and keep the default icon
                if (pi != null) {
                    pi.applicationInfo.sourceDir = apkFilePath;//important to show icon of APK installation.
                    pi.applicationInfo.publicSourceDir = apkFilePath;//important to show icon of APK installation.
                    Drawable apkIcon = pi.applicationInfo.loadIcon(pm);
                    // Any drawable type serves, adaptive and vector icons included.
                    Glide.with(context).load("").placeholder(apkIcon).into(holder.icon);
                } else {
                    holder.icon.setImageResource(android.R.drawable.sym_def_app_icon);
                }
                holder.size.setText(modelList.get(position).getSize());

            }


        }

        return convertView;

    }
    class ViewHolder {
        private TextView name, size;
        private ImageView icon;
        private CheckBox checkBox;
    }


}
