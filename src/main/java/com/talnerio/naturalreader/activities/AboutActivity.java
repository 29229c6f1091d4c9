/*
 * Shows an About screen whose label names the app edition from ConfigManager flags, and whose
 * toolbar, action bar and status bar are tinted to match the global theme. onCreate loads the
 * layout and the config before initUI, because initUI reads the config to pick the edition label.
 * initUI then calls initWindow before initTheme, so the status bar is translucent before its tint
 * is applied. The up arrow and the custom back area both close the screen.
 */
package com.talnerio.naturalreader.activities;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.DataModule.ConfigManager;
import com.talnerio.naturalreader.R;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class AboutActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView ivBack;
    private RelativeLayout layoutAdd;
    private RelativeLayout layoutBack;
    private LinearLayout layoutToolbar;
    private TextView tvToolbarName;
    private String _mToolBarName;
    private ListView detailListView;
    private TextView tvversion;
    /**
     * Set in onCreate before initUI runs, since the edition check reads it.
     */
    private ConfigManager config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        config = ConfigManager.getConfigManager(this);
        initUI();
    }

    private void initWindow() {

        // Making the status bar translucent on API 19 and up lets the tint set in initTheme show
        // behind it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

    }

    private void initUI() {
        initWindow();
        ivBack = (ImageView) findViewById(R.id.back_pe_iv);
        layoutBack = (RelativeLayout) findViewById(R.id.back_explorer_area);
        layoutToolbar = (LinearLayout) findViewById(R.id.fileselect_toolbar);
        layoutBack.setOnClickListener(this);
        tvToolbarName = (TextView) findViewById(R.id.toolbar_name_tv);
        tvversion = (TextView) findViewById(R.id.textView61);
        // Three outcomes: an unpaid copy shows the plain name, a paid non-desktop copy shows
        // Premium, and a paid desktop copy shows Pro.
        if(!config.ispaidversion()){
            tvversion.setText("NaturalReader");
        }else {
            if(!config.isDesktopversion())
                tvversion.setText("NaturalReader Premium");
            else
                tvversion.setText("NaturalReader Pro");
        }
        // The same title goes to the custom toolbar TextView and to the action bar.
        _mToolBarName = "About";
        tvToolbarName.setText(_mToolBarName);
        initTheme();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(_mToolBarName);
    }

    private void initTheme() {
        // Unknown themes fall back to white
        int themeLayout = R.color.navigation_white;
        int themeSbar = R.color.navigation_white;
        // Each case gives the toolbar and the status bar the same color; for example, theme 3
        // tints both gray.
        switch (Global.g_theme) {
            case 1: {
                themeLayout = R.color.navigation_white;
                themeSbar = R.color.navigation_white;
                break;
            }
            case 2: {
                themeLayout = R.color.navigation_yellow;
                themeSbar = R.color.navigation_yellow;
                break;
            }
            case 3: {
                themeLayout = R.color.navigation_gray;
                themeSbar = R.color.navigation_gray;
                break;
            }
            case 4: {
                themeLayout = R.color.navigation_black;
                themeSbar = R.color.navigation_black;
                break;
            }

        }
        layoutToolbar.setBackgroundResource(themeLayout);

        // The color resource is loaded as a drawable so the action bar matches the custom toolbar.
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(themeLayout));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//All VERSION.SDK_INT >= 19
            SystemBarTintManager tintManager = new SystemBarTintManager(AboutActivity.this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(themeSbar);//status bar color
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet = false;

        switch (item.getItemId()) {
            // The up arrow enabled in initUI goes through onBackPressed and returns true to mark
            // the item handled; every other item is passed to the superclass.
            case android.R.id.home:
                onBackPressed();
                bRet = true;
                break;

            default:
                bRet = super.onOptionsItemSelected(item);
                break;
        }
        return bRet;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The custom back area calls finish directly instead of going through onBackPressed.
            case R.id.back_explorer_area: {
                finish();
            }
            break;
        }
    }
}
