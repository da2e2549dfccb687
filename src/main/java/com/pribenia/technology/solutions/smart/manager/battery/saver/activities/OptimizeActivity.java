/*
 * Shows the apps handed over in the "apps" extra as a list, where each row has an icon, a label, a
 * CPU figure and an optimize button. onCreate and onNewIntent share one loading path, so the first
 * launch and any later intent both rebuild the adapter around the received list. Tapping optimize
 * stops an app in one of two ways: through the app's system details page while the accessibility
 * service is on, or with CleanUtil before KitKat. When either succeeds, the row is removed from
 * that shared list. Pressing back sends whatever is left to BatteryActivity and closes this
 * screen.
 */
package com.pribenia.technology.solutions.smart.manager.battery.saver.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pribenia.technology.solutions.smart.manager.battery.saver.R;
import com.pribenia.technology.solutions.smart.manager.battery.saver.modelobject.AppOptimizeModel;
import com.pribenia.technology.solutions.smart.manager.battery.saver.services.AccessibilityGuideService;
import com.pribenia.technology.solutions.smart.manager.battery.saver.services.AccessibilityService;
import com.pribenia.technology.solutions.smart.manager.battery.saver.util.CleanUtil;
import com.pribenia.technology.solutions.smart.manager.battery.saver.util.ContextUtil;

import java.util.ArrayList;

public class OptimizeActivity extends AppCompatActivity {
    /**
     * Starts empty and is replaced by the list from the intent extras. If no extras ever arrive,
     * pressing back sends this empty list.
     */
    ArrayList<AppOptimizeModel> apps=new ArrayList<>();
    /**
     * Set only inside the optimize click handler, so both fields are null until a button is
     * tapped.
     */
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.optimize_layout);
        // The static application context is set before the list loads, so anything reading
        // ContextUtil during row binding or clicks finds it already set.
        ContextUtil.sApplicationContext = getApplicationContext();
        // The launch intent is routed through onNewIntent so first delivery and redelivery load
        // the list the same way.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {

        Log.d("notificationintent", String.valueOf(intent.getAction()));
        Bundle extras= intent.getExtras();
        // With no extras, the current list and adapter are left as they are. On a first launch
        // this means the ListView gets no adapter at all.
        if(extras!=null){
            // This empties the previous list object, which an earlier adapter may still hold,
            // before the field is pointed at the new one.
            apps.clear();
           // The adapter keeps this same list object, so rows removed by tapping optimize are also
           // gone from apps when it is sent back in onBackPressed.
           apps=(ArrayList<AppOptimizeModel>)extras.getSerializable("apps");
            ListView appslist=(ListView)findViewById(R.id.mOptimize);
            OptimizeAppAdapter adapter=new OptimizeAppAdapter(getApplicationContext(),apps);
            appslist.setAdapter(adapter);
            for(int i=0;i<apps.size();i++){
                Log.d("notificationapp",apps.get(i).getPackageName());
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The list goes back under the same "apps" key it was read from. finish() drops this
        // screen so BatteryActivity is not stacked on top of it.
        Bundle b=new Bundle();
        b.putSerializable("apps",apps);
        Intent intent=new Intent(getBaseContext(),BatteryActivity.class);
        intent.putExtras(b);
        startActivity(intent);
        finish();
    }
    public class OptimizeAppAdapter extends BaseAdapter {
        public ArrayList<AppOptimizeModel> list = new ArrayList<>();
        private final Context context;
        public OptimizeAppAdapter(Context context, ArrayList<AppOptimizeModel> list)
        {
            this.list = list;
            this.context = context;
        }
        @Override
        public int getCount(){
            return list.size();
        }

        @Override
        public Object getItem(int i){
            return i;
        }

        @Override
        public long getItemId(int i){
            return i;
        }

        @Override
        public View getView(final int position,View convertView, ViewGroup parent){
            LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final ViewHolder viewHolder;
            // A new row is inflated and its child views are cached in a ViewHolder tag. Recycled
            // rows reuse the cached views and skip the findViewById lookups.
            if(convertView==null){
                viewHolder = new ViewHolder();
                convertView =layoutInflater.inflate(R.layout.optimize_row_layout, parent, false);
                viewHolder.appname=(TextView)convertView.findViewById(R.id.appname);
                viewHolder.appicon=(ImageView)convertView.findViewById(R.id.appicon);
                viewHolder.cpuusage=(TextView)convertView.findViewById(R.id.cpuusage);
                viewHolder.btnoptimize=(Button)convertView.findViewById(R.id.btnoptimize);
                convertView.setTag(viewHolder);

            }
            else{
                viewHolder = (ViewHolder)convertView.getTag();

            }
            boolean installed = false;
            Drawable icon=null;
            String appLabel=null;
            // icon and appLabel stay null when the package is missing or its lookup fails. Setting
            // null below still clears whatever a recycled row showed before.
            installed=isAppInstalled(context,list.get(position).getPackageName());
            if(installed) {
                PackageManager pm = getApplicationContext().getPackageManager();
                PackageManager manager = context.getPackageManager();
                try {
                    ApplicationInfo ai = manager.getApplicationInfo(list.get(position).getPackageName(), 0);
                    icon = pm.getApplicationIcon(ai);
                    appLabel = (String) pm.getApplicationLabel(ai);
                }catch (PackageManager.NameNotFoundException e){
                    e.printStackTrace();
                }
            }


            viewHolder.appicon.setImageDrawable(icon);
            viewHolder.appname.setText(appLabel);
            // A CPU value of 12, for example, is shown as "CPU:12.0%", because the ".0%" suffix is
            // always appended after the value.
            viewHolder.cpuusage.setText("CPU:"+ list.get(position).getAppcpu()+".0%");
            // The listener is replaced on every bind and captures the position from that bind.
            // After a removal, notifyDataSetChanged rebinds the rows, so the remaining rows get
            // their shifted positions.
            viewHolder.btnoptimize.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The "SmartManager" preferences are opened with mode 0, which is private to
                    // this app.
                    sharedPreferences = getSharedPreferences("SmartManager", 0);
                    editor = sharedPreferences.edit();
                    try {
                        Log.d("pakage",list.get(position).getPackageName());
                        // From KitKat on, stopping an app needs the accessibility service. Older
                        // versions take the direct kill path in the else branch.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            if (AccessibilityService.isAccessibilitySettingsOn(getBaseContext())) {
                                startService(new Intent(getBaseContext(), AccessibilityService.class));
                                // Open the app's details page so the accessibility service can force-stop it
                                Intent kill = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                kill.setData(Uri.parse("package:" + list.get(position).getPackageName()));
                                kill.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                // ServiceRunning is written as 1 before the settings page opens.
                                editor.putInt("ServiceRunning",1).apply();
                                startActivity(kill);
                                list.remove(position);
                                notifyDataSetChanged();
                            } else {
                                // When the service is off, the row stays in the list. The user is
                                // sent to accessibility settings and the guide service is started
                                // alongside.
                                startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                                startService(new Intent(getBaseContext(), AccessibilityGuideService.class));
                            }
                        }
                        else {
                            // Here the process is killed directly by package name, with no
                            // settings page, and the row is then dropped.
                            CleanUtil.killAppProcesses(list.get(position).getPackageName());
                            list.remove(position);
                            notifyDataSetChanged();
                        }
                    } catch (ActivityNotFoundException e)
                    {
                        // If the details or accessibility settings screen cannot be opened, the
                        // general app management list is shown instead. The flag is still set, but
                        // the row is not removed.
                        Intent kill = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                        editor.putInt("ServiceRunning",1).apply();
                        startActivity(kill);
                    }
                }
            });
            return convertView;
        }

        /**
         * getApplicationInfo with flags 0 throws NameNotFoundException for an unknown package, and
         * that exception is turned into false.
         */
        public boolean isAppInstalled(Context context, String packageName) {
            try {
                context.getPackageManager().getApplicationInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }
    /**
     * Holds one row's child views, kept on the row through setTag so recycled rows skip the
     * lookups.
     */
    class ViewHolder {
        private TextView appname;
        private ImageView appicon;
        private TextView cpuusage;
        private Button btnoptimize;
    }
}
