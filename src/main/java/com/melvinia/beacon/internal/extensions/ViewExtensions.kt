/*
 * Small view helpers: visibility toggles with Java-callable forms, app bar expansion, keyboard
 * hiding and an edit listener.
 */
package com.melvinia.beacon.internal.extensions

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.google.android.material.appbar.AppBarLayout

fun View.show() {
    visibility = View.VISIBLE
}

/**
 * GONE also frees the view's layout space.
 */
fun View.hide() {
    visibility = View.GONE
}

/**
 * These compile to the same JVM signature as View.show and View.hide in this file, so they need
 * other JVM names.
 */
@JvmName("showView")
fun show(view: View) = view.show()

@JvmName("hideView")
fun hide(view: View) = view.hide()

/**
 * The second argument animates the change.
 */
fun AppBarLayout.expand() = setExpanded(true, true)

fun AppBarLayout.collapse() = setExpanded(false, true)

fun View.hideKeyboard() {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(windowToken, 0)
}

/**
 * Calls onChange with the new text after every edit; returns the watcher so the caller can detach
 * and re-add it.
 */
fun EditText.afterTextChanged(onChange: (Editable) -> Unit): TextWatcher {
    val watcher = object : TextWatcher {
        // Only the after-edit callback is forwarded.
        override fun afterTextChanged(s: Editable) = onChange(s)
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    }
    addTextChangedListener(watcher)
    return watcher
}
