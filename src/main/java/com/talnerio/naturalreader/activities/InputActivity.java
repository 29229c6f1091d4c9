/*
 * Lets the user type text, writes it to the input folder through FileManager, registers that file
 * as a new library book and closes with RESULT_OK. Its static savebook is the shared step the
 * other import screens call to turn a local file into a stored Book row.
 */
package com.talnerio.naturalreader.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.talnerio.naturalreader.DataModule.Book;
import com.talnerio.naturalreader.DataModule.BookList;
import com.talnerio.naturalreader.R;
import com.talnerio.naturalreader.Utils.FileManager;
import com.talnerio.naturalreader.Utils.Fileutils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Saves typed text as an "Input" book.
 */
public class InputActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText etInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input);
        setTitle("Input");
        etInput = (EditText) findViewById(R.id.input_et);
        findViewById(R.id.save_input_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String text = etInput.getText().toString();
        // Text made only of whitespace counts as empty, and nothing is saved.
        if (text.trim().equals("")) {
            Toast.makeText(this, "Please input the text!", Toast.LENGTH_SHORT).show();
        } else {
            FileManager.getInstance().saveInputFile(text);
            // The saved file's path is rebuilt from FileManager's input folder and current file
            // name, read right after saveInputFile.
            String path = FileManager.getInstance().getmInputDir() + "/" + FileManager.getInstance().getFilename();
            savebook(this, path, "Input", Fileutils.getExtensionName(path));
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Adds a new book for a local file, with the defaults every importer uses.
     */
    static Book savebook(Context context, String path, String source, String type) {
        Book book = new Book();
        book.localPath = path;
        // A local file is its own source, so both paths hold the same value.
        book.sourcePath = path;
        book.type = type;
        book.source = source;
        // A new book opens at its first spine item and first sentence.
        book.currentSentence = 0;
        book.currentSpine = 0;
        book.cTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        book.openTime = new Date();
        book.synStatus = "newadd";
        book.speaker = "-1";
        book.speed = "0";
        // The database helper is set up before the insert, and the row id that addABook returns
        // becomes the book's _id.
        BookList.sharedInstance().createDBHelper(context);
        book._id = BookList.sharedInstance().addABook(book);
        return book;
    }
}
