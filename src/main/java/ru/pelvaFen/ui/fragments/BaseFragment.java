/*
 * Empty common base for the app's fragments; it adds nothing to Fragment.
 */
package ru.pelvaFen.ui.fragments;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {
}
