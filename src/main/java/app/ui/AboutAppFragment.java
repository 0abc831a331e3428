/*
 * Text page whose title and text are the stored about title and about text.
 */
package app.ui;

import app.data.SchoolDb;

public class AboutAppFragment extends TextPageFragment {

    @Override
    public String[] readPage(SchoolDb db) {
        return new String[]{db.getCompanyAboutTitle(), db.getCompanyAbout()};
    }
}
