// Stand-in for the RecyclerAdapter library (not served by a registry): an adapter over a list that
// inflates one row layout and makes its holder through the holder's (View) constructor.
package es.alesagal.recycleradapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class RecyclerAdapter<VH : RecyclerView.ViewHolder>(
    private var list: List<*>,
    private val layout: Int,
    private val holderClass: Class<VH>
) : RecyclerView.Adapter<VH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return holderClass.getConstructor(android.view.View::class.java).newInstance(view)
    }

    override fun getItemCount() = list.size

    fun setData(list: List<*>) {
        this.list = list
        notifyDataSetChanged()
    }
}
