/*
 * Lists stored web-page history in two modes: a plain list for picking a URL, and an edit list
 * with selectable rows for deletion. resetAdapter reloads the history from the shared
 * HistoryManage into Global.g_history and rebuilds both list adapters from it; it runs at startup
 * and after each deletion. Tapping a plain row returns its URL to the caller under the key "url"
 * through setResult, then finishes. The Delete button is enabled by the edit adapter's selection
 * callback and set back to disabled after each delete.
 */
package com.talnerio.naturalreader.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.DataModule.HistoryManage;
import com.talnerio.naturalreader.R;
import com.talnerio.naturalreader.adapter.SelectHistoryAdapter;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.ArrayList;
import java.util.List;

public class WebpageHistoryActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private LinearLayout layoutNormal, layoutEdit, layoutToolbar;
    private RelativeLayout layoutBack, layoutMenu;
    private ListView lvNormal, lvEdit;
    private Button btnDelete;
    private TextView tvMenu;

    /**
     * resetAdapter overwrites this with the history entries. onItemClick indexes it by list
     * position, so it must stay in step with lvNormal's adapter.
     */
    private String[] values = {"1", "2", "3", "4", "5"};
    private List<String> selectUrl;

    private SelectHistoryAdapter adapterEdit;
    private ColorStateList blackColor, grayColor;

    /**
     * The edit adapter reports a selection flag through onSuccess: true enables the Delete button
     * with black text, and false disables it with gray text.
     */
    SelectHistoryAdapter.AdapterClickTaskListener lis = new SelectHistoryAdapter.AdapterClickTaskListener() {
        @Override
        public void onError(String err) {

        }

        @Override
        public void onSuccess(Boolean isSelect) {
            if (isSelect) {
                btnDelete.setEnabled(true);
                btnDelete.setTextColor(blackColor);
            } else {
                btnDelete.setEnabled(false);
                btnDelete.setTextColor(grayColor);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webpage_history);

        // Both colors are loaded before initUI and initData, because initData and the selection
        // listener use them to style the Delete button.
        blackColor = getResources().getColorStateList(R.color.black);
        grayColor = getResources().getColorStateList(R.color.gray);

        initUI();
        initData();
    }

    /**
     * On KitKat and later, makes the status bar translucent; initTheme then tints it on the same
     * API levels.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void initWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    private void initUI() {
        initWindow();

        lvNormal = (ListView) findViewById(R.id.history_listView);
        lvEdit = (ListView) findViewById(R.id.edit_history_lv);

        layoutNormal = (LinearLayout) findViewById(R.id.normal_history_layout);
        layoutEdit = (LinearLayout) findViewById(R.id.edit_history_layout);
        layoutToolbar = (LinearLayout) findViewById(R.id.history_toolbar);

        btnDelete = (Button) findViewById(R.id.delete_history_btn);
        btnDelete.setOnClickListener(this);

        layoutBack = (RelativeLayout) findViewById(R.id.back_history_area);
        layoutMenu = (RelativeLayout) findViewById(R.id.menu_history_area);
        tvMenu = (TextView) findViewById(R.id.menu_history_tv);
        // Only the plain list gets an item listener here; lvEdit has none in this class.
        lvNormal.setOnItemClickListener(this);

        layoutBack.setOnClickListener(this);
        layoutMenu.setOnClickListener(this);

        // The screen starts in normal mode, with the edit layout hidden.
        switchEditMode(false);

        initTheme();
    }

    /**
     * Global.g_theme values 1 to 4 map to white, yellow, gray and black; any other value uses
     * white. The toolbar and the status bar tint use the same color resource.
     */
    private void initTheme() {
        int cTheme = 0;

        switch (Global.g_theme) {
            case 1:     // white
                layoutToolbar.setBackgroundResource(R.color.navigation_white);
                cTheme = R.color.navigation_white;
                break;

            case 2:     // yellow
                layoutToolbar.setBackgroundResource(R.color.navigation_yellow);
                cTheme = R.color.navigation_yellow;
                break;

            case 3:     // gray
                layoutToolbar.setBackgroundResource(R.color.navigation_gray);
                cTheme = R.color.navigation_gray;
                break;

            case 4:     // black
                layoutToolbar.setBackgroundResource(R.color.navigation_black);
                cTheme = R.color.navigation_black;
                break;

            default:    // white
                layoutToolbar.setBackgroundResource(R.color.navigation_white);
                cTheme = R.color.navigation_white;
                break;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(cTheme);
        }
    }

    /**
     * onClick decides which mode is active by checking whether layoutEdit is GONE, so that
     * visibility is the only mode state.
     */
    private void switchEditMode(boolean isEdit) {
        if (isEdit) {
            tvMenu.setText("Cancel");
            layoutNormal.setVisibility(View.GONE);
            layoutEdit.setVisibility(View.VISIBLE);
        } else {
            tvMenu.setText("Edit");
            layoutNormal.setVisibility(View.VISIBLE);
            layoutEdit.setVisibility(View.GONE);
        }
    }

    private void initData() {
        resetAdapter();

        // selectUrl is created empty just before the check, so the first branch always runs and
        // the Delete button starts disabled and gray.
        selectUrl = new ArrayList<>();

        if (selectUrl.size() == 0) {
            btnDelete.setEnabled(false);
            btnDelete.setTextColor(grayColor);
        } else {
            btnDelete.setEnabled(true);
            btnDelete.setTextColor(blackColor);
        }
    }

    private void resetAdapter() {
        Global.g_history = HistoryManage.sharedInstance().getHistoryList();
        // Copies the list into an array for the ArrayAdapter. The edit adapter receives the list
        // itself.
        values = Global.g_history.toArray(new String[Global.g_history.size()]);

        // normal_mode ListView
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, values);
        adapter.notifyDataSetChanged();
        lvNormal.setAdapter(adapter);

        // edit_mode ListView
        adapterEdit = new SelectHistoryAdapter(lis, this, Global.g_history);
        adapterEdit.notifyDataSetChanged();
        lvEdit.setAdapter(adapterEdit);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_history_area:
                finish();
                break;

            case R.id.menu_history_area:
                if (layoutEdit.getVisibility() == View.GONE) {
                    switchEditMode(true);
                } else {
                    switchEditMode(false);
                }
                break;

            case R.id.delete_history_btn:
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WebpageHistoryActivity.this);
                alertDialogBuilder.setTitle("Delete");

                // The confirmation dialog cannot be dismissed by tapping outside it or pressing
                // back; only OK or CANCEL closes it.
                alertDialogBuilder.setMessage("Are you sure you want to delete this URL?").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK takes the selected URLs from the edit adapter and deletes each one
                        // from HistoryManage.
                        selectUrl = adapterEdit.getselecturl();

                        for (int i = 0; i < selectUrl.size(); i++) {
                            HistoryManage.sharedInstance().delete(selectUrl.get(i));
                        }
                        dialog.cancel();

                        // Rebuilds both lists from the updated history and replaces the edit
                        // adapter with a new instance. The Delete button is then disabled
                        // explicitly, because the new adapter has not reported any selection yet.
                        resetAdapter();

                        btnDelete.setEnabled(false);
                        btnDelete.setTextColor(grayColor);
                    }
                }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The intent only carries the chosen URL back as result data; finish returns it to the
        // activity that started this one for a result.
        Intent intent = new Intent(this, WebpageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("url", values[position]);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The toolbar home button goes back as if the back key were pressed; other items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
