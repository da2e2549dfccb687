/*
 * Binds a list of Group rows, each holding Child rows, to an AnimatedExpandableListView, showing a
 * name, description and icon, plus a banner for groups. Images come from drawable resource ids and
 * are handed to Glide as placeholders. Tapping any group or child row calls startOtherApp with
 * that row's package, which opens the installed app or, failing that, its store page. The context
 * passed in must be an Activity, because both row builders cast it to one for Glide.
 */
package com.pribenia.technology.solutions.smart.manager.battery.saver.discover;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pribenia.technology.solutions.smart.manager.battery.saver.R;

import java.util.List;

public class ExpandableInAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
    /**
     * Prefix for the store app's details URI; startOtherApp appends the package name.
     */
    String marketLink="market://details?id=";
    /**
     * Web fallback prefix, used when no app handles the market URI.
     */
    String browserLink="https://play.google.com/store/apps/details?id=";
    private LayoutInflater inflater;
    private List<Group> items;
    Context mContext;
    private int state;

    public ExpandableInAdapter(Context context, List<Group> items) {
        // If asking the context for the inflater service throws, LayoutInflater.from is used
        // instead.
        try{
            this.inflater  = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }catch (Exception e){
            this.inflater = LayoutInflater.from(context);
        }
        this.mContext=context;
        this.items = items;
    }

    public ExpandableInAdapter(FragmentActivity context, List<Group> items, int gone) {
        try{
            this.inflater  = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }catch (Exception e){
            this.inflater = LayoutInflater.from(context);
        }
        this.mContext=context;
        this.state=gone;
        this.items = items;
    }

    /**
     * Only swaps the backing list; the view shows the new data once the caller calls
     * notifyDataSetChanged.
     */
    public void setData(List<Group> items) {
        this.items = items;
    }

    @Override
    public Child getChild(int groupPosition, int childPosition) {
        // Reads the group's public items list directly, so both positions must be in range for
        // that group.
        return items.get(groupPosition).items.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
        final ChildHolder holder ;
        final Child item = getChild(groupPosition, childPosition);
        // New rows inflate child_view and cache their views in a ChildHolder tag; recycled rows
        // reuse that holder.
        if (convertView == null) {
            holder = new ChildHolder();

            convertView = inflater.inflate(R.layout.child_view, parent, false);
            holder.appname = (TextView)convertView.findViewById(R.id.appname);
            holder.appdesc = (TextView)convertView.findViewById(R.id.appdesc);
            holder.appicon = (ImageView) convertView.findViewById(R.id.appicon);


            convertView.setTag(holder);
        } else {
            holder = (ChildHolder)convertView.getTag();
        }

        holder.appname.setText(item.getAppname());
        holder.appdesc.setText(item.getDecr());

        // The Child icon is a resource id resolved here. The cast below requires a bitmap
        // drawable, and Glide.with requires mContext to be an Activity.
        Drawable icon = mContext.getResources().getDrawable(item.getIcon());
        Glide.with((Activity) mContext)
                .load("")
                .placeholder((BitmapDrawable) icon)
                .into(holder.appicon);


        // Set on every bind, so a recycled row launches the package of the item it now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startOtherApp(mContext,item.getPkg());
            }
        });
        return convertView;
    }

    @Override
    public int getRealChildrenCount(int groupPosition) {
        // Counts the group's items list; a Group built with the five-argument constructor has no
        // children until items are added.
        return items.get(groupPosition).items.size();
    }

    @Override
    public Group getGroup(int groupPosition) {
        return items.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final GroupHolder holder ;
        final Group item = getGroup(groupPosition);
        // Same holder pattern as child rows, using parent_view and also caching the banner view.
        if (convertView == null) {
            holder = new GroupHolder();
            convertView = inflater.inflate(R.layout.parent_view, parent, false);
            holder.appname = (TextView)convertView.findViewById(R.id.appname);
            holder.appdesc = (TextView)convertView.findViewById(R.id.appdesc);
            holder.appicon = (ImageView) convertView.findViewById(R.id.appicon);
            holder.banner = (ImageView) convertView.findViewById(R.id.banner);


            convertView.setTag(holder);
        } else {
            holder = (GroupHolder)convertView.getTag();
        }

        holder.appname.setText(item.getAppname());
        holder.appdesc.setText(item.getDecr());

        // Both the banner and the icon must resolve to bitmap drawables for the BitmapDrawable
        // casts below.
        Drawable icon = mContext.getResources().getDrawable(item.getIcon());
        Drawable banner = mContext.getResources().getDrawable(item.getBanner());

        Glide.with((Activity) mContext)
                .load("")
                .placeholder((BitmapDrawable) banner)
                .into(holder.banner);
        Glide.with((Activity) mContext)
                .load("")
                .placeholder((BitmapDrawable) icon)
                .into(holder.appicon);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startOtherApp(mContext,item.getPkg());
            }
        });
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * View cache for group rows, stored in the row's tag.
     */
    static class GroupHolder {
        private ImageView appicon;
        private TextView appname;
        private TextView appdesc;
        private ImageView banner;
    }

    /**
     * View cache for child rows, filled when a child_view row is first inflated.
     */
    static class ChildHolder {
        private ImageView appicon;
        private TextView appname;
        private TextView appdesc;
        private ImageView banner;
    }



    /**
     * If the package has a launch intent, that intent is started with FLAG_ACTIVITY_NEW_TASK,
     * which Android requires when starting from a non-Activity context. Otherwise the market URI
     * (marketLink + package) is tried, and if no app can handle it, the caught
     * ActivityNotFoundException leads to the browserLink page.
     */
    public void startOtherApp( Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            try {
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketLink+ packageName)));
            } catch (ActivityNotFoundException e) {
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(browserLink + packageName)));
            }
        }
    }

}
