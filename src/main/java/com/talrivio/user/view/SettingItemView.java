/*
 * Builds a settings row from view_setting_item and exposes its icon and two texts for callers to
 * fill.
 */
package com.talrivio.user.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrivio.user.R;

/**
 * A row of the profile and address pages: an icon, a text and a sub text (hidden until shown).
 */
public class SettingItemView extends LinearLayout {

	public TextView tvText;
	public TextView tvSubText;
	public ImageView imageIcon;

	public SettingItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// attachToRoot true puts the row's views under this layout, so the lookups below find
		// them. An id missing from the layout leaves its field null.
		LayoutInflater.from(context).inflate(R.layout.view_setting_item, this, true);
		tvText = (TextView) findViewById(R.id.tvText);
		tvSubText = (TextView) findViewById(R.id.tvSubText);
		imageIcon = (ImageView) findViewById(R.id.imageIcon);
	}
}
