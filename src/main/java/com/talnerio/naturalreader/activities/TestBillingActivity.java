package com.talnerio.naturalreader.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.talnerio.naturalreader.R;

/**
 * Purchase screen stand-in: the store is not available here, so nothing is bought and the edition
 * stays unpaid.
 */
public class TestBillingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the layout is shown; no purchase flow starts and no result is set.
        setContentView(R.layout.activity_test_billing);
    }
}
