/*
 * Hosts one screen chosen by the integer "tag" extra: 1 shows AboutAppFragment, 2
 * UniversityFragment, 3 ThirdFragment and 4 ContactInfoFragment. The chosen fragment replaces the
 * contents of fl_fragcontainer.
 */
package dev.NewTouch.NTYC;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import dev.NewTouch.NTYC.AlMohetSchool.R;

import app.ui.AboutAppFragment;
import app.ui.ContactInfoFragment;
import app.ui.ThirdFragment;
import app.ui.UniversityFragment;

public class Container extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.container);
        Intent i = getIntent();
        // A missing tag reads as 0, which closes the activity while the empty transaction is still
        // committed. Values outside 0 to 4 add nothing and leave the container as laid out.
        int tag = i.getIntExtra("tag", 0);
        UniversityFragment uni = new UniversityFragment();
        AboutAppFragment aboutApp = new AboutAppFragment();
        ThirdFragment third = new ThirdFragment();
        ContactInfoFragment contactInfo = new ContactInfoFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction tx = fragmentManager.beginTransaction();
        switch (tag) {
            case 0:
                finish();
                break;
            case 1:
                tx.replace(R.id.fl_fragcontainer, aboutApp);
                break;
            case 2:
                tx.replace(R.id.fl_fragcontainer, uni);
                break;
            case 3:
                tx.replace(R.id.fl_fragcontainer, third);
                break;
            case 4:
                tx.replace(R.id.fl_fragcontainer, contactInfo);
                break;
        }
        tx.commit();
    }

}
