/*
 * An empty fragment class: a Fragment with no members of its own.
 */
package com.galridex.reader.fragments;

import androidx.fragment.app.Fragment;

public class BookstorePackageDetailPageVideoListFragment extends Fragment {
}
