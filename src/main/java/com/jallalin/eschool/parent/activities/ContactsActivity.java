/*
 * Fills the contacts screen's three text views with the contact person, phone and email from the
 * cached session; with no session cached the views keep whatever the layout gives them.
 */
package com.jallalin.eschool.parent.activities;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jallalin.eschool.R;
import com.jallalin.eschool.data.SchoolCache;

public class ContactsActivity extends AppCompatActivity {

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);

        context = this;

        SchoolCache cache = SchoolCache.getInstance(context);

        if (cache.session != null) {
            ((TextView) findViewById(R.id.contact_person)).setText(cache.session.contactPerson);
            ((TextView) findViewById(R.id.contact_phone)).setText(cache.session.contactPhone);
            ((TextView) findViewById(R.id.contact_email)).setText(cache.session.contactEmail);
        }
    }
}
