/*
 * Gives the text page two strings from SchoolDb: getCompanyStudmanTitle's value, then
 * getCompanyMan's.
 */
package app.ui;

import app.data.SchoolDb;

public class UniversityFragment extends TextPageFragment {

    @Override
    public String[] readPage(SchoolDb db) {
        return new String[]{db.getCompanyStudmanTitle(), db.getCompanyMan()};
    }
}
