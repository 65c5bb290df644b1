package ru.pelvaFen.net;

import java.util.Map;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.net.entities.User;

public class RequestHelper {

    /** Adds the device identifier and, when a user is logged in, the user's token. */
    public static void putAuthData(Map<String, String> map) {
        FonApplication app = FonApplication.getInstance();
        map.put("id", app.getIdentificator());
        User user = app.getSavedUser();
        // Logged out, only id is sent and the auch key is absent.
        if (user != null) map.put("auch", user.getAuch());
    }
}
