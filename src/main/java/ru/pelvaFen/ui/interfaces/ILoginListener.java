/*
 * Callback through which a host is told that a login has succeeded.
 */
package ru.pelvaFen.ui.interfaces;

public interface ILoginListener {
    void onLoginSuccess();
}
