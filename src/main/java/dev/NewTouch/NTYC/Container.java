package dev.NewTouch.NTYC;

import android.content.Intent;
import android.os.Bundle;

import c.b.k.l;
import c.l.d.c0;
import c.l.d.l0;

import dev.NewTouch.NTYC.AlMohetSchool.R;

import app.ui.AboutAppFragment;
import app.ui.ContactInfoFragment;
import app.ui.ThirdFragment;
import app.ui.UniversityFragment;

public class Container extends l {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.container);
        Intent i = getIntent();
        int tag = i.getIntExtra("tag", 0);
        UniversityFragment uni = new UniversityFragment();
        AboutAppFragment aboutApp = new AboutAppFragment();
        ThirdFragment third = new ThirdFragment();
        ContactInfoFragment contactInfo = new ContactInfoFragment();
        c0 ft = q();
        l0 tx = new c.l.d.a(ft);
        switch (tag) {
            case 0:
                finish();
                break;
            case 1:
                tx.e(R.id.fl_fragcontainer, aboutApp);
                break;
            case 2:
                tx.e(R.id.fl_fragcontainer, uni);
                break;
            case 3:
                tx.e(R.id.fl_fragcontainer, third);
                break;
            case 4:
                tx.e(R.id.fl_fragcontainer, contactInfo);
                break;
        }
        tx.c();
    }

}
