package com.alrefen.shared.toolbar

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import java.util.NoSuchElementException

/**
 * Returns the toolbar's title view: the direct child [TextView] without an id
 * whose non-empty text equals the current title.
 */
fun Toolbar.findTitleView(activity: AppCompatActivity): TextView {
    // Prefers the action bar's title, falling back to the toolbar's own.
    val titleText = activity.supportActionBar?.title ?: title
    if (titleText.isNullOrEmpty()) {
        throw NoSuchElementException("Can't find if title not set")
    }
    // Throws NoSuchElementException when no child matches; the cast holds because the predicate
    // already checks for TextView.
    return children.first {
        it is TextView && it.id == View.NO_ID && it.text.isNotEmpty() && titleText == it.text
    } as TextView
}
