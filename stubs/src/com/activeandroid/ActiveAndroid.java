// Stand-in for the ActiveAndroid ORM (not served by any registry here): a small working
// replacement over android.database.sqlite with only the members this app calls.
package com.activeandroid;

import android.content.Context;

public final class ActiveAndroid {
    private ActiveAndroid() {
    }

    /** Opens (creating when missing) the app's database; tables are made on first use of a model. */
    public static void initialize(Context context) {
        Cache.initialize(context);
    }
}
