package com.talnerio.naturalreader.library;

import android.os.Environment;

import com.talnerio.naturalreader.DataModule.Book;
import com.talnerio.naturalreader.DataModule.BookList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The book rows the library rests on: one row per file, its size in KB, updates written back, deletes. */
@RunWith(RobolectricTestRunner.class)
public class BookListTest {

    @Before
    @After
    public void reset() throws Exception {
        Lib.reset();
    }

    private static Book byId(int id) {
        for (Book b : BookList.sharedInstance().findAll()) if (b._id == id) return b;
        return null;
    }

    @Test
    public void addKeepsOneRowPerFileUpdateWritesBackDeleteRemoves() throws Exception {
        BookList list = BookList.sharedInstance();
        Book a = Lib.book("Kept.txt", "SD", "2020-01-01 10:00:00", 3);
        int rows = list.findAll().size();
        assertEquals(3, a.filesize);
        assertEquals(asList("0", "-1"), asList(byId(a._id).speed, byId(a._id).speaker));

        Book again = new Book();
        again.localPath = new File(Environment.getExternalStorageDirectory(), "Kept.txt").getPath();
        assertEquals((int) a._id, list.addABook(again));
        assertEquals(rows, list.findAll().size());
        assertEquals(rows, list.getBooks().size());

        a.readper = 40;
        a.synStatus = "downloaded";
        a.htmlpath = "/x/Kept.html";
        a.speaker = "-201";
        list.updateABook(a);
        Book row = byId(a._id);
        assertEquals(asList(40, "downloaded", "/x/Kept.html", "-201", "2020-01-01 10:00:00"),
                asList(row.readper, row.synStatus, row.htmlpath, row.speaker, row.cTime));

        list.deleteABook(a);
        assertNull(byId(a._id));
        assertNull(list.findABook(a._id));
        assertEquals(rows - 1, list.getBooks().size());
    }
}
