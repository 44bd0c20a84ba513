/*
 * Shows a camera settings menu as a dialog and keeps each entry's status icon in step with the
 * device. The top-level list for the current mode ("video_mode", "photo_mode" or "settings_mode")
 * comes from ParseHelper; tapping an entry swaps the list for that entry's options, and tapping an
 * option sends it to the device through CommandHub. Known states come from CommandManager's cache,
 * and missing ones are requested from the device. Replies arrive as
 * "com.jieli.stream.player_generic_data" broadcasts, which handleGenericCommand routes into
 * syncDeviceStatus. The receiver is registered in onStart and removed in onStop, so updates are
 * handled only while the dialog is started.
 */
package com.renvebex.selfiedv.ui.dialog;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renvebex.selfiedv.R;
import com.renvebex.selfiedv.base.BaseDialogFragment;
import com.renvebex.selfiedv.beans.PtpConstant;
import com.renvebex.selfiedv.tool.CommandManager;
import com.renvebex.selfiedv.ui.activity.PersonalSettingActivity;
import com.renvebex.selfiedv.util.Dbug;
import com.renvebex.selfiedv.util.IAction;
import com.renvebex.selfiedv.util.IConstant;
import com.jieli.lib.stream.beans.MenuInfo;
import com.jieli.lib.stream.beans.StateInfo;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.tools.ParseHelper;
import com.jieli.lib.stream.util.ICommon;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings dialog
 */
@SuppressWarnings("unused")
public class SettingsDialog extends BaseDialogFragment implements ICommon, IAction, IConstant {
    private final String tag = getClass().getSimpleName();
    private CommandHub mCmdSocket;
    private ParseHelper mParseHelper;

    private OnDismissListener mOnDismissListener;

    /**
     * Mode key passed to every ParseHelper lookup; set from the arguments and later changed by the
     * video/photo buttons, so the dismiss listener gets the last mode chosen.
     */
    private String mCurrentMode;

    /**
     * Option list most recently opened from a top-level entry; its items are deselected after the
     * user picks one.
     */
    private List<MenuInfo> mCurrentContent = null;

    private TextView mReturn;
    private TextView tvPhotoSetting;
    private TextView tvVideoSetting;

    private TextView tvCommonSetting;
    private LinearLayout llVideoPhotoBtn;

    private MenuAdapter mAdapter;
    private ListView mListView;

    /**
     * Number of local entries put ahead of the device menu; 1 in settings mode and 0 otherwise, so
     * list positions below this value mean local entries.
     */
    private int mExtraLength = 0;
    /**
     * Local entries that are not device commands, built only in settings mode; null in the other
     * modes, which is safe because every use is guarded by mExtraLength > 0.
     */
    private List<MenuInfo> mExtraList;

    /**
     * Menu command numbers, compared with MenuInfo.getCmdNumber() to pick localized titles and
     * option labels.
     */
    public static final String MENU_WHITE_BALANCE = "1003";
    private static final String MENU_CONTINUOUS_SHOOTING = "1004";
    private static final String MENU_SELFIE = "1005";
    private static final String MENU_SOUND_RECORDING = "3101";
    private static final String MENU_P_DATE_LABEL = "2007";
    private static final String MENU_V_DATE_LABEL = "2005"; // Video date label
    private static final String MENU_LOOP_RECORDING = "2002";
    private static final String MENU_V_RESOLUTION = "2000";
    private static final String MENU_P_RESOLUTION = "1000";
    private static final String MENU_OPTICAL_FREQUENCY = "3008";
    private static final String MENU_MOTION_DETECTION = "3010";
    private static final String MENU_EXPOSURE_COMPENSATION = "3000";
    private static final String MENU_ENHANCED_NIGHT_VISION = "3013";
    private static final String MENU_OVERTURN = "3102";

    /**
     * Callback fired from onDismiss with the mode in effect when the dialog closed.
     */
    public interface OnDismissListener {
        void onDismiss(String category);
    }

    /**
     * Registering here and unregistering in onStop keeps the two calls paired; each pair needs a
     * non-null activity, or unregistering a receiver that was never registered would throw.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() != null) {
            IntentFilter intentFilter = new IntentFilter("com.jieli.stream.player_generic_data");
            getActivity().registerReceiver(mReceiver, intentFilter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getActivity() != null) {
            getActivity().unregisterReceiver(mReceiver);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The translucent theme has no title bar, so the inflated layout fills the window and the
        // size set below controls what is visible.
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        View mRoot = getActivity().getLayoutInflater().inflate(R.layout.video_setting_twomode_dialog, null);
        tvVideoSetting = mRoot.findViewById(R.id.tv_video_setting);
        tvPhotoSetting = mRoot.findViewById(R.id.tv_photo_setting);
        llVideoPhotoBtn = mRoot.findViewById(R.id.ll_video_photo_btn);
        tvCommonSetting = mRoot.findViewById(R.id.tv_common_setting);
        tvVideoSetting.setOnClickListener(onTvClickListener);
        tvPhotoSetting.setOnClickListener(onTvClickListener);
        dialog.getWindow().setContentView(mRoot);
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();

        // Fallback size in pixels, used only when the orientation is neither landscape nor
        // portrait.
        layoutParams.width = 280;
        layoutParams.height = 540;
        if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape gives a square based on the short side, e.g. heightPixels 1080 gives a 980
            // x 980 window.
            layoutParams.width = metrics.heightPixels - 100;
            layoutParams.height = metrics.heightPixels - 100;
        } else if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait gives a window slightly taller than wide, e.g. widthPixels 1080 gives 1030
            // wide by 1060 high.
            layoutParams.width = metrics.widthPixels - 50;
            layoutParams.height = metrics.widthPixels - 20;
        }
        layoutParams.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(layoutParams);
        setCancelable(true);
        mReturn = mRoot.findViewById(R.id.cancel_action);
        mReturn.setOnClickListener(mOnClickListener);

        // The adapter is created here but attached to the list only in onActivityCreated, after
        // the first data has been added.
        mAdapter = new MenuAdapter(getActivity());
        mListView = mRoot.findViewById(android.R.id.list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // An item whose command number is "-404" and whose id is not negative is an option
                // inside an opened sub-list, so tapping it selects that value on the device.
                if ("-404".equals(mAdapter.getItem(position).getCmdNumber())
                        && mAdapter.getItem(position).getId() >= 0) {
                    // Sends the option's id as a string under its parent's command number; the
                    // list stays as it is until a status broadcast updates the view.
                    mCmdSocket.sendCommand("1", mAdapter.getItem(position).getParentNum(), mAdapter.getItem(position).getId() + "");
                    Dbug.e(tag, "mCmdSocket.sendCommand: " + mAdapter.getItem(position).getParentNum() + " --  " + mAdapter.getItem(position).getId() + ",text=" + mAdapter.getItem(position).getText());
                    // Clears the highlight on every option in the open sub-list so no old choice
                    // stays marked; MenuAdapter paints the pressed background only for selected
                    // items.
                    if (mCurrentContent != null) {
                        for (MenuInfo mMenuInfo : mCurrentContent) {
                            mMenuInfo.setSelected(false);
                        }
                    }
                } else if (mExtraLength > 0 && position <= mExtraLength - 1) {
                    // Only position 0 has an action; any other local entry falls through and does
                    // nothing.
                    switch (position) {
                        case 0:
                            if (getActivity() != null) {
                                Intent intent = new Intent(getActivity(), PersonalSettingActivity.class);
                                startActivity(intent);
                                SettingsDialog.this.dismiss();
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // A top-level entry was tapped: load its options for the current mode, then
                    // replace the device text of known menus with localized labels keyed by option
                    // id.
                    mCurrentContent = mParseHelper.getMenuData(mCurrentMode, mAdapter.getItem(position).getCmdNumber());
                    // Ids with no case keep the text ParseHelper supplied.
                    if (MENU_WHITE_BALANCE.equals(mAdapter.getItem(position).getCmdNumber())) {
                        for (int i = 0; i < mCurrentContent.size(); i++) {
                            MenuInfo mMenuInfo = mCurrentContent.get(i);
                            switch (mMenuInfo.getId()) {
                                case 0:
                                    mMenuInfo.setText(getString(R.string.white_balance_auto));
                                    break;
                                case 1:
                                    mMenuInfo.setText(getString(R.string.white_balance_sunlight));
                                    break;
                                case 2:
                                    mMenuInfo.setText(getString(R.string.white_balance_cloudy));
                                    break;
                                case 3:
                                    mMenuInfo.setText(getString(R.string.white_balance_tungsten));
                                    break;
                                case 4:
                                    mMenuInfo.setText(getString(R.string.white_balance_fluorescent));
                                    break;
                            }
                        }
                    } else if (MENU_OVERTURN.equals(mAdapter.getItem(position).getCmdNumber())) {
                        for (int i = 0; i < mCurrentContent.size(); i++) {
                            MenuInfo mMenuInfo = mCurrentContent.get(i);
                            switch (mMenuInfo.getId()) {
                                case 0:
                                    mMenuInfo.setText(getString(R.string.switch_off));
                                    break;
                                case 1:
                                    mMenuInfo.setText(getString(R.string.switch_on));
                                    break;
                            }
                        }
                    } else if (MENU_LOOP_RECORDING.equals(mAdapter.getItem(position).getCmdNumber())) {
                        // Both the singular and plural format strings take the minute count as
                        // their argument, e.g. id 4 becomes the "mins" format applied to "5"; id 0
                        // means off.
                        String minStr = getString(R.string.min);
                        String minsStr = getString(R.string.mins);
                        for (int i = 0; i < mCurrentContent.size(); i++) {
                            MenuInfo mMenuInfo = mCurrentContent.get(i);
                            switch (mMenuInfo.getId()) {
                                case 0:
                                    mMenuInfo.setText(getString(R.string.switch_off));
                                    break;
                                case 1:
                                    mMenuInfo.setText(String.format(minStr, "1"));
                                    break;
                                case 2:
                                    mMenuInfo.setText(String.format(minsStr, "2"));
                                    break;
                                case 3:
                                    mMenuInfo.setText(String.format(minsStr, "3"));
                                    break;
                                case 4:
                                    mMenuInfo.setText(String.format(minsStr, "5"));
                                    break;
                                case 5:
                                    mMenuInfo.setText(String.format(minsStr, "10"));
                                    break;
                            }
                        }
                    } else if (MENU_ENHANCED_NIGHT_VISION.equals(mAdapter.getItem(position).getCmdNumber())
                            || MENU_MOTION_DETECTION.equals(mAdapter.getItem(position).getCmdNumber())
                            || MENU_V_DATE_LABEL.equals(mAdapter.getItem(position).getCmdNumber())
                            || MENU_SOUND_RECORDING.equals(mAdapter.getItem(position).getCmdNumber())
                            || MENU_P_DATE_LABEL.equals(mAdapter.getItem(position).getCmdNumber())) {
                        // These menus are plain switches: id 0 is off and id 1 is on.
                        for (int i = 0; i < mCurrentContent.size(); i++) {
                            MenuInfo mMenuInfo = mCurrentContent.get(i);
                            switch (mMenuInfo.getId()) {
                                case 0:
                                    mMenuInfo.setText(getString(R.string.switch_off));
                                    break;
                                case 1:
                                    mMenuInfo.setText(getString(R.string.switch_on));
                                    break;
                            }
                        }
                    } else if (MENU_CONTINUOUS_SHOOTING.equals(mAdapter.getItem(position).getCmdNumber())) {
                        // Id 0 is off, and ids 1 to 3 become the "pcs" format with counts 3, 5 and
                        // 10.
                        String formatPcs = getString(R.string.format_pcs);
                        for (int i = 0; i < mCurrentContent.size(); i++) {
                            MenuInfo mMenuInfo = mCurrentContent.get(i);
                            switch (mMenuInfo.getId()) {
                                case 0:
                                    mMenuInfo.setText(getString(R.string.switch_off));
                                    break;
                                case 1:
                                    mMenuInfo.setText(String.format(formatPcs, "3"));
                                    break;
                                case 2:
                                    mMenuInfo.setText(String.format(formatPcs, "5"));
                                    break;
                                case 3:
                                    mMenuInfo.setText(String.format(formatPcs, "10"));
                                    break;
                            }
                        }
                    } else if (MENU_SELFIE.equals(mAdapter.getItem(position).getCmdNumber())) {
                        // Id 0 is off, and ids 1 and 2 become the seconds format with 2 and 10.
                        String formatS = getString(R.string.format_s);
                        for (int i = 0; i < mCurrentContent.size(); i++) {
                            MenuInfo mMenuInfo = mCurrentContent.get(i);
                            switch (mMenuInfo.getId()) {
                                case 0:
                                    mMenuInfo.setText(getString(R.string.switch_off));
                                    break;
                                case 1:
                                    mMenuInfo.setText(String.format(formatS, "2"));
                                    break;
                                case 2:
                                    mMenuInfo.setText(String.format(formatS, "10"));
                                    break;
                            }
                        }
                    }
                    // Replaces the whole list with the option list, so the Return button has to
                    // call initData to get back to the top level.
                    mAdapter.clear();
                    mAdapter.addAll(mCurrentContent);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
        return dialog;
    }

    /**
     * Switches between the video and photo menus and reloads the list for the chosen mode; the
     * highlighted label shows which one is active.
     */
    private View.OnClickListener onTvClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_video_setting:
                    mCurrentMode = "video_mode";
                    tvVideoSetting.setTextColor(getResources().getColor(R.color.color_light_green));
                    tvPhotoSetting.setTextColor(getResources().getColor(R.color.text_gray));
                    initData();
                    break;
                case R.id.tv_photo_setting:
                    mCurrentMode = "photo_mode";
                    tvVideoSetting.setTextColor(getResources().getColor(R.color.text_gray));
                    tvPhotoSetting.setTextColor(getResources().getColor(R.color.color_light_green));
                    initData();
                    break;

            }
        }
    };

    /**
     * Runs after onCreateDialog, so the views and adapter used here already exist; getArguments()
     * must not be null.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mCmdSocket = CommandHub.getInstance();
        mParseHelper = ParseHelper.getInstance();
        // Without a "mode_category" argument the dialog opens in settings mode.
        mCurrentMode = getArguments().getString("mode_category", "settings_mode");
        switch (mCurrentMode) {
            case "video_mode":
                llVideoPhotoBtn.setVisibility(View.VISIBLE);
                tvCommonSetting.setVisibility(View.GONE);
                break;
            case "photo_mode":
                llVideoPhotoBtn.setVisibility(View.VISIBLE);
                tvCommonSetting.setVisibility(View.GONE);
                break;
            // Builds the local entries that are put ahead of the device menu, each showing an
            // arrow icon from mipmap.
            case "settings_mode":
                mExtraList = new ArrayList<>();
                String[] extraTitles = new String[]{getResources().getString(R.string.general_settings)};
                for (String value : extraTitles) {
                    MenuInfo menuInfo = new MenuInfo();
                    menuInfo.setText(value);
                    menuInfo.setImage("ic_arrow_right");
                    mExtraList.add(menuInfo);
                }
                // Set before the list is filled so that the click handler and initData put the
                // same number of local entries in front.
                mExtraLength = mExtraList.size();
                llVideoPhotoBtn.setVisibility(View.GONE);
                tvCommonSetting.setVisibility(View.VISIBLE);
                break;
        }

        // Loads the top-level menu for the mode; this repeats initData's work, with the extra step
        // of attaching the adapter to the list.
        List<MenuInfo> data = ParseHelper.getInstance().getMenuData(mCurrentMode);
        // Must run before the local entries are inserted, so the search sees only device entries.
        removeLanguageSetting(data);
        // data.addAll(0, ...) changes the list returned by ParseHelper in place.
        if (mExtraLength > 0 && data != null) {
            data.addAll(0, mExtraList);
        }
        if (data != null) {
            Log.i(tag, "data is =" + data.size());
            mAdapter.addAll(data);
            mListView.setAdapter(mAdapter);
            for (int i = 0; i < data.size(); i++) {
                String cmdNumber = data.get(i).getCmdNumber();
                // Only items with a real command number get a title and a status; local entries
                // and options are skipped.
                if (!"-404".equals(cmdNumber)) {
                    setLabel(data.get(i), cmdNumber);

                    // A cached status is shown at once; an empty one leads to a device request,
                    // whose reply comes back through mReceiver.
                    String state = CommandManager.getInstance().getDeviceStatus(cmdNumber);
                    Dbug.i(tag, "cmdNumber=" + cmdNumber + ",state=" + state + ",text=" + data.get(i).getText() + ",menutype=" + data.get(i).getMenuType() + ",id=" + data.get(i).getId() + ",mode=" + data.get(i).getMode());
                    if (!TextUtils.isEmpty(state)) {
                        syncDeviceStatus(cmdNumber, state);
                    } else {
                        mCmdSocket.requestStatus("1", cmdNumber);
                    }
                }
            }
        } else {
            Log.e(tag, "onActivityCreated:data is null");
        }
    }

    /**
     * Calls the listener after the base class finishes its own dismiss handling.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(mCurrentMode);
        }
    }

    /**
     * The Return button goes back one level: from a sub-list it reloads the top-level menu, and
     * from the top level it closes the dialog.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == mReturn) {
                // The first item's id decides the level: a non-negative id leads to initData,
                // while any other id or an empty list closes the dialog.
                if (mAdapter.getCount() > 0 && mAdapter.getItem(0).getId() >= 0) {
                    initData();
                } else {
                    SettingsDialog.this.dismiss();
                }
            }
        }
    };

    /**
     * Only one listener is kept, and a later call replaces the earlier one.
     */
    public void setOnDismissListener(OnDismissListener listener) {
        this.mOnDismissListener = listener;
    }

    /**
     * Rebuilds the top-level list for mCurrentMode: it removes the language entry in settings
     * mode, puts the local entries first, localizes titles, and fills status icons from the cache
     * or asks the device for them.
     */
    private void initData() {
        List<MenuInfo> data = mParseHelper.getMenuData(mCurrentMode);
        removeLanguageSetting(data);
        if (data != null) {
            mAdapter.clear();
            // The local entries are inserted again on every reload because ParseHelper returns the
            // menu without them.
            if (mExtraLength > 0) {
                data.addAll(0, mExtraList);
            }
            mAdapter.addAll(data);
            for (int i = 0; i < data.size(); i++) {
                String cmdNumber = data.get(i).getCmdNumber();
                // Local entries and options have no device status to look up.
                if ("-404".equals(cmdNumber)) {
                    continue;
                }
                setLabel(data.get(i), cmdNumber);
                String state = CommandManager.getInstance().getDeviceStatus(cmdNumber);
                Dbug.i(tag, "cmdNumber=" + cmdNumber + ",state=" + state + ",text=" + data.get(i).getText() + ",menutype=" + data.get(i).getMenuType() +
                        ",id=" + data.get(i).getId() + ",mode=" + data.get(i).getMode());
                if (!TextUtils.isEmpty(state)) {
                    syncDeviceStatus(cmdNumber, state);
                } else {
                    mCmdSocket.requestStatus("1", cmdNumber);
                }
            }
            // syncDeviceStatus already refreshes the view for each cached status, so this call
            // covers the case where every status had to be requested.
            mAdapter.notifyDataSetChanged();
        } else {
            Dbug.e(tag, "Data is null");
        }
    }

    /**
     * Replaces the device title with a localized string for each known command number; unknown
     * numbers keep their text, and the video and photo resolution entries share one label.
     */
    private void setLabel(MenuInfo menuInfo, String cmdNumber) {
        if (MENU_V_RESOLUTION.equals(cmdNumber)) {
            menuInfo.setText(getString(R.string.resolution));
        } else if (MENU_LOOP_RECORDING.equals(cmdNumber)) {
            menuInfo.setText(getString(R.string.loop_recording));
        } else if (MENU_ENHANCED_NIGHT_VISION.equals(cmdNumber)) {
            menuInfo.setText(getString(R.string.enhanced_night_vision));
        } else if (MENU_EXPOSURE_COMPENSATION.equals(cmdNumber)) {
            menuInfo.setText(getString(R.string.exposure_compensation));
        } else if (MENU_MOTION_DETECTION.equals(cmdNumber)) {
            menuInfo.setText(getString(R.string.motion_detection));
        } else if (MENU_V_DATE_LABEL.equals(cmdNumber)) {
            menuInfo.setText(getString(R.string.date_label));
        } else if (MENU_SOUND_RECORDING.equals(cmdNumber)) {
            menuInfo.setText(getString(R.string.sound_recording));
        } else if (MENU_P_RESOLUTION.equals(cmdNumber)) {
            menuInfo.setText(getString(R.string.resolution));
        } else if (MENU_CONTINUOUS_SHOOTING.equals(cmdNumber)) {
            menuInfo.setText(getString(R.string.continuous_shooting));
        } else if (MENU_SELFIE.equals(cmdNumber)) {
            menuInfo.setText(getString(R.string.selfie));
        } else if (MENU_P_DATE_LABEL.equals(cmdNumber)) {
            menuInfo.setText(getString(R.string.date_label));
        } else if (MENU_WHITE_BALANCE.equals(cmdNumber)) {
            menuInfo.setText(getString(R.string.white_balance));
        } else if (MENU_OPTICAL_FREQUENCY.equals(cmdNumber)) {
            menuInfo.setText(getString(R.string.optical_frequency));
        } else if (MENU_OVERTURN.equals(cmdNumber)) {
            menuInfo.setText(getString(R.string.overturn));
        }
    }

    /**
     * Removes the language setting in the setting mode
     */
    private void removeLanguageSetting(List<MenuInfo> data) {
        // Works only in settings mode and removes just the first matching entry.
        if (data != null && this.mCurrentMode.equals("settings_mode")) {
            for (MenuInfo menuInfo : data) {
                if (menuInfo.getCmdNumber().equals(PtpConstant.CMD_SETTING_LANGUAGE)) {
                    // The loop stops right after the removal because changing the list during a
                    // for-each would make the next iteration throw
                    // ConcurrentModificationException.
                    data.remove(menuInfo);
                    break;
                }
            }
        }
    }

    /**
     * Draws each MenuInfo as an icon and a text line, and highlights the selected item.
     */
    private class MenuAdapter extends ArrayAdapter<MenuInfo> {
        private final LayoutInflater mLayoutInflater;

        public MenuAdapter(Context context) {
            // Passes 0 as the layout resource because getView inflates the row layout itself.
            super(context, 0);
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Turns a mipmap name into a resource id; an empty name gives 0, and getIdentifier also
         * gives 0 when no resource matches, so the image is cleared.
         */
        private int getResource(String imageName) {
            return !TextUtils.isEmpty(imageName) ? getResources().getIdentifier(imageName, "mipmap", getActivity().getPackageName())
                    : 0;
        }

        /**
         * A single holder reused on every call; it always points to the row currently being bound.
         */
        private ViewHolder holder;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mLayoutInflater.inflate(R.layout.text_image_item, parent, false);
                holder.imageView = convertView.findViewById(R.id.image);
                holder.textView = convertView.findViewById(R.id.text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            MenuInfo item = getItem(position);
            // Image order: the item's own image first, then the state image name, then the state
            // bitmap, and otherwise the image is cleared so a recycled row drops its old icon.
            if (TextUtils.isEmpty(item.getImage())) {
                if (TextUtils.isEmpty(item.getStateImage())) {
                    if (item.getStateBitmap() != null) {
                        holder.imageView.setImageBitmap(item.getStateBitmap());
                    } else {
                        holder.imageView.setImageResource(0);
                    }
                } else {
                    holder.imageView.setImageResource(getResource(item.getStateImage()));
                }
            } else {
                holder.imageView.setImageResource(getResource(item.getImage()));
            }
            holder.textView.setText(item.getText());
            // Both branches set the background because rows are recycled; without the else a
            // reused row would keep the pressed color.
            if (item.isSelected()) {
                Dbug.e(tag, "button_bg_press CmdNumber " + item.getCmdNumber());
                convertView.setBackgroundColor(getResources().getColor(R.color.button_bg_press));
            } else {
                Dbug.e(tag, "transparent CmdNumber " + item.getCmdNumber());
                convertView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            }
            return convertView;
        }

        /**
         * Keeps the row's child views so they are found once per inflated row.
         */
        private class ViewHolder {
            private ImageView imageView;
            private TextView textView;
        }
    }

    /**
     * Finds the first row with the given command number and copies the icon of the option with
     * that content id onto the row's status image or bitmap.
     */
    private void syncDeviceStatus(String strCmdNumber, String contentId) {
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (mAdapter.getItem(i).getCmdNumber().equals(strCmdNumber)) {
                // Looks up the option that matches the reported value, e.g. command "2002" with
                // content id "3".
                MenuInfo menuInfo = mParseHelper.getMenuInfo(mCurrentMode, strCmdNumber, contentId);
                // If the option is not found the method returns before notifyDataSetChanged, so
                // the list is not redrawn.
                if (menuInfo == null) {
                    Dbug.e(tag, "menuInfo is null: ");
                    return;
                }
                // An image name takes precedence; a bitmap is copied only when the option has no
                // image name.
                if (TextUtils.isEmpty(menuInfo.getImage())) {
                    if (menuInfo.getStateBitmap() != null) {
                        mAdapter.getItem(i).setStateBitmap(menuInfo.getStateBitmap());
                    }
                } else {
                    mAdapter.getItem(i).setStateImage(menuInfo.getImage());
                }

                break;
            }
        }
        // Runs even when no row matched, which just redraws the list unchanged.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Updates the view from a device status broadcast; param[0] holds the new content id, so the
     * param array must have at least one element.
     */
    private void handleGenericCommand(StateInfo stateInfo) {
        Dbug.e(tag, "getContentID: " + stateInfo.getParam()[0] + ", getCmdNumber=" + (mAdapter.getCount() > 0 ? mAdapter.getItem(0).getCmdNumber() : null));
        // Integer.parseInt throws NumberFormatException if param[0] is not a decimal integer.
        int id = Integer.parseInt(stateInfo.getParam()[0]);
        // A first item whose command number is not "-404" means the top-level list is showing, so
        // the row icon is updated; otherwise an option list is showing and is just redrawn.
        if (mAdapter.getCount() > 0 && !"-404".equals(mAdapter.getItem(0).getCmdNumber())) {
            syncDeviceStatus(stateInfo.getCmdNumber(), stateInfo.getParam()[0]);
        } else {
            // Negative ids are only logged and leave the list as it is.
            if (id >= 0) {
                mAdapter.notifyDataSetChanged();
            } else {
                Dbug.e(tag, "Unknown error.");
            }
        }
    }

    /**
     * Receives status broadcasts while the dialog is started and passes each StateInfo on to
     * handleGenericCommand.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.jieli.stream.player_generic_data")) {
                // Broadcasts that arrive once the fragment has no activity are ignored, because
                // later steps use activity resources.
                if (SettingsDialog.this.getActivity() == null) {
                    Dbug.e(tag, "activity is null: ");
                    return;
                }
                // The StateInfo is sent as a Serializable extra under "generic_state"; a missing
                // extra is only logged.
                StateInfo stateInfo = (StateInfo) intent.getSerializableExtra("generic_state");
                if (stateInfo == null) {
                    Dbug.e(tag, "error:stateInfo is null");
                } else {
                    handleGenericCommand(stateInfo);
                }
            }
        }
    };
}
