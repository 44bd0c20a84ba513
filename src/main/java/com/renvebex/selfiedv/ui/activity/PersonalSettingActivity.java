/*
 * Builds a single-choice list of the camera's language options, checks the one the camera reports,
 * and sends a language command when a row is tapped.
 */
package com.renvebex.selfiedv.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jieli.lib.stream.beans.MenuInfo;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.tools.ParseHelper;
import com.renvebex.selfiedv.R;
import com.renvebex.selfiedv.base.BaseActivity;
import com.renvebex.selfiedv.beans.PtpConstant;
import com.renvebex.selfiedv.tool.CommandManager;

import java.util.ArrayList;
import java.util.List;

/**
 * General settings: the camera's language (setting 3006, which the settings dialog leaves out),
 * with its options from the camera's menu description. The camera answers a change with its
 * language (0037), which the live view relabels on.
 */
public class PersonalSettingActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_setting);
		// Names are added in the same order as the menu entries, so one list position indexes both
		// the row and its MenuInfo.
		final List<MenuInfo> languages = ParseHelper.getInstance().getMenuData("settings_mode", PtpConstant.CMD_SETTING_LANGUAGE);
		List<String> names = new ArrayList<>();
		for (MenuInfo language : languages) {
			names.add(language.getText());
		}
		ListView listView = (ListView) findViewById(R.id.lv_personal_setting);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names));
		// option ids are list positions
		String current = CommandManager.getInstance().getDeviceStatus(PtpConstant.CMD_SETTING_LANGUAGE);
		// With no known status yet, no row is checked.
		if (current != null) {
			// For example, a status of "2" checks the third row.
			listView.setItemChecked(Integer.parseInt(current), true);
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Sends the tapped option's id as text, not its position; the check mark only
				// follows the camera's answer when the screen is built again.
				CommandHub.getInstance().sendCommand("1", PtpConstant.CMD_SETTING_LANGUAGE, languages.get(position).getId() + "");
			}
		});
		findViewById(R.id.imgbtn_personal_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
