/*
 * Callback through which a host is told that a registration has succeeded.
 */
package ru.pelvaFen.ui.interfaces;

public interface IRegisterListener {
    void onRegisterSuccess();
}
