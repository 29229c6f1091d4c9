package com.talnerio.naturalreader.library;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.DataModule.Book;
import com.talnerio.naturalreader.DataModule.BookList;
import com.talnerio.naturalreader.Host;
import com.talnerio.naturalreader.R;
import com.talnerio.naturalreader.activities.MainActivity;
import com.talnerio.naturalreader.activities.ReaderActivity;
import com.talnerio.naturalreader.fragment.MyLibraryFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The older library (MyLibraryFragment) when it is shown: its list and count, long-press delete, and opening a book. */
@RunWith(RobolectricTestRunner.class)
public class MyLibraryTest {

    @Before
    @After
    public void reset() throws Exception {
        Lib.reset();
    }

    @Test
    public void listsDeletesAndOpensBooks() throws Exception {
        Book mine = Lib.book("Mine.txt", "SD", "2020-01-01 10:00:00", 1);
        Lib.book("Other.txt", "SD", "2020-01-01 10:00:00", 1);
        MainActivity main = Lib.launch();
        main.getFragmentManager().beginTransaction().replace(R.id.frame_container, new MyLibraryFragment()).commit();
        Host.run(500);
        ListView list = (ListView) main.findViewById(R.id.listView);
        TextView number = (TextView) main.findViewById(R.id.number);
        assertEquals("5 documents", number.getText().toString());
        assertEquals(asList("Other.txt", "Mine.txt"), Lib.titles(list, "Mine.txt", "Other.txt"));

        Lib.longPressDelete(list, 1 + Lib.titles(list).indexOf("Mine.txt"));
        assertEquals("4 documents", number.getText().toString());
        assertEquals(asList("Other.txt"), Lib.titles(list, "Mine.txt", "Other.txt"));
        assertNull(BookList.sharedInstance().findABook(mine._id));

        int pos = 1 + Lib.titles(list).indexOf("Other.txt");
        list.performItemClick(null, pos, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.run(200);
        list.performItemClick(null, pos, 0);
        assertEquals(ReaderActivity.class.getName(), Lib.next(main).getComponent().getClassName());
        assertEquals("Other.txt", Global.g_book.localPath.substring(Global.g_book.localPath.lastIndexOf('/') + 1));
    }
}
