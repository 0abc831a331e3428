/*
 * Text page whose title and text come from getCompanyLink1Title and getCompanyLink1.
 */
package app.ui;

import app.data.SchoolDb;

public class ContactInfoFragment extends TextPageFragment {

    @Override
    public String[] readPage(SchoolDb db) {
        return new String[]{db.getCompanyLink1Title(), db.getCompanyLink1()};
    }
}
