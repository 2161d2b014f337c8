/*
 * Supplies the six dashboard tiles for a grid: each position pairs an icon from one array with a
 * name from a parallel array. getView fills either a recycled tile or a newly inflated one through
 * a ViewHolder stored as the view's tag. Tiles 1, 4 and 5 also show an on/off badge. That badge is
 * decided on every bind by asking the ActivityManager whether the VPN, protect-mode or
 * blackout-mode service is running, and the other tiles hide it.
 */
package trackoff.privacy.application.screens.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.blinkt.openvpn.core.OpenVPNService;

import trackoff.privacy.application.R;
import trackoff.privacy.application.blackoutMode.services.BlackoutModeService;
import trackoff.privacy.application.totalcontrol.services.ProtectModeService;

public class GridAdapter extends BaseAdapter {

    /**
     * Indexed by grid position, so it must keep the same length and order as mThumbNames: getCount
     * uses this array's length and getView indexes both arrays with the same position.
     */
    private Integer[] mThumbIds = {
            R.drawable.ic_browser,
            R.drawable.ic_vpn,
            R.drawable.ic_app_checkup,
            R.drawable.ic_id_theft_protection,
            R.drawable.ic_protect_mode,
            R.drawable.ic_blackout_mode
    };

    private Integer[] mThumbNames = {
            R.string.browser_name,
            R.string.vpn_name,
            R.string.app_checkup_name,
            R.string.id_theft_name,
            R.string.protect_mode_name,
            R.string.blackout_mode_name
    };

    private Context context;

    public GridAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return mThumbIds.length;
    }

    /**
     * No item objects or distinct ids are exposed; the grid's users work from the position alone.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;

        // Only a fresh inflation looks up the child views; a recycled view reuses the holder set
        // as its tag, so every tag set here must be a ViewHolder.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.dashboard_grid_list_item, null);
            ImageView imageView = view.findViewById(R.id.imageview_module_cover);
            TextView textView = view.findViewById(R.id.textview_module_name);
            TextView stateView = view.findViewById(R.id.textView_module_state);
            holder = new ViewHolder(imageView, textView, stateView);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        holder.imageView.setImageResource(mThumbIds[position]);
        holder.textView.setText(mThumbNames[position]);
        // Tiles 0, 2 and 3 have no backing service, so their badge is made INVISIBLE rather than
        // GONE and the tile keeps its layout space.
        if (position == 0 || position == 2 || position == 3) {
            holder.statusView.setVisibility(View.INVISIBLE);
        } else if (position == 1) {
            // Both background and text are set in each branch because a recycled tile may still
            // show the other state.
            if (isServiceRunning(OpenVPNService.class)) {
                holder.statusView.setBackground(context.getResources().getDrawable(R.drawable.module_state_on_holder));
                holder.statusView.setText(context.getResources().getString(R.string.dashboard_module_state_on));
            } else {
                holder.statusView.setBackground(context.getResources().getDrawable(R.drawable.module_state_off_holder));
                holder.statusView.setText(context.getResources().getString(R.string.dashboard_module_state_off));
            }
        } else if (position == 4) {
            if (isServiceRunning(ProtectModeService.class)) {
                holder.statusView.setBackground(context.getResources().getDrawable(R.drawable.module_state_on_holder));
                holder.statusView.setText(context.getResources().getString(R.string.dashboard_module_state_on));
            } else {
                holder.statusView.setBackground(context.getResources().getDrawable(R.drawable.module_state_off_holder));
                holder.statusView.setText(context.getResources().getString(R.string.dashboard_module_state_off));
            }
        } else {
            if (isServiceRunning(BlackoutModeService.class)) {
                holder.statusView.setBackground(context.getResources().getDrawable(R.drawable.module_state_on_holder));
                holder.statusView.setText(context.getResources().getString(R.string.dashboard_module_state_on));
            } else {
                holder.statusView.setBackground(context.getResources().getDrawable(R.drawable.module_state_off_holder));
                holder.statusView.setText(context.getResources().getString(R.string.dashboard_module_state_off));
            }
        }

        return view;
    }

    /**
     * Compares fully qualified class names against each running service the ActivityManager
     * reports; Integer.MAX_VALUE asks for all of them. Returns true at the first match and false
     * when the list is empty or has no match.
     */
    private boolean isServiceRunning(Class<?> serviceClass)
    {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }

        return false;
    }

    /**
     * Caches the three child views of one tile so a rebind does not search the view tree again.
     */
    private class ViewHolder {
        private final ImageView imageView;
        private final TextView textView;
        private final TextView statusView;

        public ViewHolder(ImageView imageView, TextView textView, TextView statusView) {
            this.imageView = imageView;
            this.textView = textView;
            this.statusView = statusView;
        }
    }
}
