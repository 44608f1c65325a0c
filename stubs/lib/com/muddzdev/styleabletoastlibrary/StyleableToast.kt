// Stand-in for the StyleableToast library (not served by a registry): the builder calls the app makes,
// showing a real toast with the given text and colours.
package com.muddzdev.styleabletoastlibrary

import android.content.Context
import android.widget.TextView
import android.widget.Toast

class StyleableToast {
    class Builder(private val context: Context) {
        private var text = ""
        private var textColor = 0
        private var backgroundColor = 0

        fun text(text: String) = apply { this.text = text }

        fun textColor(color: Int) = apply { textColor = color }

        fun backgroundColor(color: Int) = apply { backgroundColor = color }

        fun show() {
            val toast = Toast.makeText(context, text, Toast.LENGTH_SHORT)
            val label = TextView(context)
            label.text = text
            label.setTextColor(textColor)
            label.setBackgroundColor(backgroundColor)
            label.setPadding(32, 16, 32, 16)
            toast.view = label
            toast.show()
        }
    }
}
