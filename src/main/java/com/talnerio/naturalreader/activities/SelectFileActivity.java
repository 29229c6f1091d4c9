/*
 * Shows the reader's library as a selectable list so the user can delete documents. getData turns
 * each Book in the BookList singleton into a DocListBean row, and the rows are then sorted in
 * place by the mode in Global.g_sort before a SelectFileAdapter is built over them. The adapter
 * reports selection changes through lis, which switches the delete button on or off. Confirming a
 * deletion removes the selected ids from BookList, then repeats the same build, sort and adapter
 * steps so that the list and its document count match what is left.
 */
package com.talnerio.naturalreader.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnerio.naturalreader.Bean.DocListBean;
import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.DataModule.Book;
import com.talnerio.naturalreader.DataModule.BookList;
import com.talnerio.naturalreader.R;
import com.talnerio.naturalreader.Utils.Fileutils;
import com.talnerio.naturalreader.adapter.SelectFileAdapter;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class SelectFileActivity extends AppCompatActivity implements View.OnClickListener, android.widget.AdapterView.OnItemClickListener {
    private ImageView ivBack;
    private RelativeLayout layoutBack;
    private LinearLayout layoutToolbar;
    private ImageView ivSelectAll;
    private ListView lvFileSelect;
    private LinearLayout llFileCount;
    public Button btnDelete;
    private TextView tvNumber;
    private SelectFileAdapter adapter;
    private ColorStateList blackColor, grayColor;
    /**
     * Ids of the selected books. It is empty when initUI runs, so the delete button starts
     * disabled, and it is replaced by the adapter's own list when a deletion is confirmed.
     */
    private List<Integer> selectid;
    private List<Map<String, String>> mData;

    /**
     * Sample values only: getData replaces all three arrays with ones sized to the library before
     * the adapter is first built.
     */
    private int[] icon = {R.mipmap.text, R.mipmap.word, R.mipmap.pdf, R.mipmap.ebook};
    private String[] title = {"Emma.txt", "Emma.doocx", "Emma.pdf", "Union Atlantic-Adam Hassett.pub"};
    private String[] percent = {"Unread", "23%", "45%", "45%"};
    /**
     * Rows shown by the list, rebuilt by getData and then reordered in place by one of the sortby
     * methods.
     */
    private List<DocListBean> mdata;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_file);
        // These three must run before initUI, which reads selectid.size() and grayColor to set the
        // delete button's first state; a null selectid there would throw.
        selectid = new ArrayList<Integer>();
        blackColor = getResources().getColorStateList(R.color.black);
        grayColor = getResources().getColorStateList(R.color.gray);
        initUI();
        Global.g_refresh=true;
        mdata=getData();
        // Mode 0 puts the newest first, 1 sorts by title and 2 puts the largest file first; any
        // other value falls back to newest first. The delete handler repeats this switch.
        switch (Global.g_sort)
        {
            case 0:
                sortbyCreateTime();
                break;
            case 1:
                sortbyTitle();
                break;
            case 2:
                sortbyFileSize();
                break;
            default:
                sortbyCreateTime();
                break;
        }

        // The adapter takes every column of a row from the sorted mdata, not from the arrays.
        adapter=new SelectFileAdapter(lis,this,icon,title,percent,mdata);

        lvFileSelect.setAdapter(adapter);
        // Only counts above one take the plural, so both 0 and 1 read as "document".
        if (mdata.size() > 1)
            tvNumber.setText(String.valueOf(mdata.size()) + " documents");
        else
            tvNumber.setText(String.valueOf(mdata.size()) + " document");


    }
    /**
     * The arguments are reversed against natural order, so the list is descending and the entry
     * with the greatest date comes first.
     */
    private void sortbyCreateTime()
    {
        Collections.sort(mdata, new Comparator<DocListBean>() {
            @Override
            public int compare(DocListBean entry1,DocListBean entry2) {
                return entry2.getdate().compareTo(entry1.getdate());
            }
        });
    }
    private void sortbyTitle()
    {
        Collections.sort(mdata, new Comparator<DocListBean>() {
            @Override
            public int compare(DocListBean entry1,DocListBean entry2) {
                // Ascending String order is case-sensitive by character value, so "Zeta.txt" sorts
                // before "apple.txt".
                return entry1.gettitle().compareTo(entry2.gettitle());
            }
        });

    }
    private void sortbyFileSize()
    {
        Collections.sort(mdata, new Comparator<DocListBean>() {
            @Override
            public int compare(DocListBean entry1,DocListBean entry2) {

                // Second minus first gives descending size: for sizes 100 and 300, compare(100,
                // 300) returns 200, which is positive, so the 300 entry is placed first.
                return entry2.getfilesize()-entry1.getfilesize();
            }
        });

    }
    /**
     * Builds one row per book in BookList order; the rows differ only in how the title and type
     * are chosen from the book's source.
     */
    private List<DocListBean> getData() {
        List<Book> books = BookList.sharedInstance().getBooks();
        List<DocListBean> newlist = new ArrayList<>();
        DocListBean doc;
        for(int i = 0; i < books.size(); i++){
            // "Input" is matched case-sensitively, while "sync" and "cloud" ignore case; a null
            // source would throw here. Cloud rows use sourcePath itself as the title and pass type
            // through getExtensionName. Other books whose sourcePath extension is rtf, in any
            // case, take their title from sourcePath and the fixed type "rtf". All remaining books
            // are named from localPath.
            if (books.get(i).source.equals("Input"))
                doc=new DocListBean(Fileutils.getInputFile(books.get(i).localPath),books.get(i).localPath,String.valueOf(books.get(i)._id),books.get(i).type,String.valueOf(books.get(i).cTime),books.get(i).filesize,books.get(i).coverpath);
            else if (books.get(i).source.toLowerCase().equals("sync"))
                doc=new DocListBean(Fileutils.getsyncName(books.get(i).localPath),books.get(i).localPath,String.valueOf(books.get(i)._id),books.get(i).type,String.valueOf(books.get(i).cTime),books.get(i).filesize,books.get(i).coverpath);
            else if (books.get(i).source.toLowerCase().equals("cloud"))
                doc=new DocListBean(books.get(i).sourcePath,books.get(i).localPath,String.valueOf(books.get(i)._id),Fileutils.getExtensionName(books.get(i).type),String.valueOf(books.get(i).cTime),books.get(i).filesize,books.get(i).coverpath);
            else if (Fileutils.getExtensionName(books.get(i).sourcePath).toLowerCase().equals("rtf"))
                doc=new DocListBean(Fileutils.getFileName(books.get(i).sourcePath),books.get(i).localPath,String.valueOf(books.get(i)._id),"rtf",String.valueOf(books.get(i).cTime),books.get(i).filesize,books.get(i).coverpath);
            else
                doc=new DocListBean(Fileutils.getFileName(books.get(i).localPath),books.get(i).localPath,String.valueOf(books.get(i)._id),books.get(i).type,String.valueOf(books.get(i).cTime),books.get(i).filesize,books.get(i).coverpath);
            newlist.add(doc);
        }
        // Overwrites the icon, title and percent fields as a side effect. They are filled in this
        // list's order, before the caller sorts mdata.
        icon=new int[newlist.size()];
        title = new String[newlist.size()];
        percent= new String[newlist.size()];
        for(int i=0;i<newlist.size();i++)
        {
            icon[i]=newlist.get(i).geticon();
            title[i]=newlist.get(i).gettitle();
            percent[i]=newlist.get(i).getinfo();
        }
        return newlist;
    }
    private void adddata()
    {

    }
    private void initWindow() {
        // The translucent status bar lets the tint that initTheme applies, under the same
        // KitKat-and-later condition, show behind it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    private void initUI() {
        this.initWindow();
        ivBack = (ImageView) findViewById(R.id.back_edit_iv);
        layoutBack = (RelativeLayout) findViewById(R.id.back_edit_area);
        layoutToolbar = (LinearLayout) findViewById(R.id.edit_toolbar);
        layoutBack.setOnClickListener(this);
        ivSelectAll = (ImageView) findViewById(R.id.selectall_iv);
        ivSelectAll.setOnClickListener(this);
        lvFileSelect = (ListView) findViewById(R.id.file_select_listView);
        lvFileSelect.setOnItemClickListener(this);

        llFileCount = (LinearLayout) findViewById(R.id.file_select_count);
        // Left padding is 4.44% of MainActivity.width, truncated: a width of 1080 gives 47.952, so
        // 47 pixels.
        llFileCount.setPadding((int) (MainActivity.width * 0.0444),0,0,0);
        tvNumber = (TextView) findViewById(R.id.number_edit);
        btnDelete = (Button) findViewById(R.id.delete_button);
        // selectid is always empty here when called from onCreate, so the delete button starts
        // disabled and grey.
        if (selectid.size() == 0) {
            btnDelete.setEnabled(false);
            btnDelete.setTextColor(grayColor);
        } else {
            btnDelete.setEnabled(true);
            btnDelete.setTextColor(blackColor);
        }

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        SelectFileActivity.this);
                alertDialogBuilder.setTitle("Delete");
                alertDialogBuilder
                        .setMessage("Are you sure you want to delete this article?")
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        List<Book> oldbooks = new ArrayList<Book>(BookList.sharedInstance().getBooks());
                                        // The adapter owns the selection, so the ids are taken
                                        // from it at the moment of confirmation.
                                        selectid=adapter.getselectid();
                                        for(int i=0;i<selectid.size();i++) {
                                            // An id with no matching book is skipped instead of
                                            // failing.
                                            Book book = BookList.sharedInstance().findABook(selectid.get(i));
                                            if (book != null)
                                                BookList.sharedInstance().deleteABook(book);
                                        }

                                        dialog.cancel();
                                        // Rebuilds the rows from what BookList holds after the
                                        // deletions, then sorts them with the same mode as
                                        // onCreate.
                                        mdata = getData();
                                        switch (Global.g_sort) {
                                            case 0:
                                                sortbyCreateTime();
                                                break;
                                            case 1:
                                                sortbyTitle();
                                                break;
                                            case 2:
                                                sortbyFileSize();
                                                break;
                                            default:
                                                sortbyCreateTime();
                                                break;
                                        }
                                        // A fresh adapter over the new rows replaces the old one
                                        // in the list view.
                                        adapter = new SelectFileAdapter(lis, SelectFileActivity.this, icon, title, percent, mdata);
                                        adapter.notifyDataSetChanged();
                                        lvFileSelect.setAdapter(adapter);
                                        if (mdata.size() > 1)
                                            tvNumber.setText(String.valueOf(mdata.size()) + " documents");
                                        else
                                            tvNumber.setText(String.valueOf(mdata.size()) + " document");
                                        // Delete stays disabled until the new adapter reports a
                                        // selection through lis.
                                        btnDelete.setEnabled(false);
                                        btnDelete.setTextColor(grayColor);

                                    }
                                })
                        .setNegativeButton("CANCEL",new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // if this button is clicked, just close
                                                // the dialog box and do nothing
                                                dialog.cancel();
                                            }
                                        }
                        );

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
        initTheme();
    }

    private void initTheme() {
        int tem_color;
        // Themes 1 to 4 pick the toolbar colour and any other value uses white; tem_color carries
        // the same colour to the status bar tint below.
        switch (Global.g_theme) {
            case 1:
                layoutToolbar.setBackgroundResource(R.color.navigation_white);
                tem_color = R.color.navigation_white;

                break;
            case 2:
                layoutToolbar.setBackgroundResource(R.color.navigation_yellow);
                tem_color = R.color.navigation_yellow;
                break;
            case 3:
                layoutToolbar.setBackgroundResource(R.color.navigation_gray);
                tem_color = R.color.navigation_gray;
                break;
            case 4:
                layoutToolbar.setBackgroundResource(R.color.navigation_black);
                tem_color = R.color.navigation_black;
                break;
            default:
                layoutToolbar.setBackgroundResource(R.color.navigation_white);
                tem_color = R.color.navigation_white;
                break;

        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(tem_color);
        }
    }

    @Override
    public void onClick(View v) {
        // The back area closes this screen.
        switch (v.getId()) {
            case R.id.back_edit_area:
                finish();
                break;

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.select_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Home (up) is consumed by running the back behaviour; other items go to the
            // superclass, and its result is returned.
            case android.R.id.home:
                this.onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }
    /**
     * The adapter calls onSuccess with true to enable the delete button in black, and with false
     * to disable it in grey; a null Boolean would throw on unboxing.
     */
    SelectFileAdapter.AdapterclickTaskListener lis = new SelectFileAdapter.AdapterclickTaskListener() {
        @Override
        public void onSuccess(Boolean click) {
            if (click) {
                btnDelete.setEnabled(true);
                btnDelete.setTextColor(blackColor);
            } else {
                btnDelete.setEnabled(false);
                btnDelete.setTextColor(grayColor);
            }
        }

        @Override
        public void onError(String errorMsg) {
        }
    };
    /**
     * Removes every occurrence of id. After a removal, j steps back so that the element shifted
     * into that slot is checked too: for [3, 5, 5] and id 5, index 1 is removed twice, leaving
     * [3].
     */
    private void removeid(int id)
    {
        for(int j=0;j<selectid.size();j++) {
            // Comparing an Integer with an int unboxes it, so this compares values.
            if (selectid.get(j) == id) {
                selectid.remove(j);
                j--;
            }
        }

    }
}
