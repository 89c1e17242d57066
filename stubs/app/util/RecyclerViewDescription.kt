// Stand-in for RecyclerView.u(), a member of a shrunk RecyclerView build that
// app/util/CommonHelpers.kt appends; the served RecyclerView lacks it. It gives the view's description.
package app.util

import androidx.recyclerview.widget.RecyclerView

fun RecyclerView.u(): CharSequence? = contentDescription
