/*
 * Binds a list of OrderTableItem rows into order_table_item views, showing each row's name, an
 * editable size and a "%" label. A tap on a row's icon is forwarded to theAppOrderSize as reorder,
 * and an edit of the size as editChanged, both keyed by row position. The adapter itself neither
 * changes items nor refreshes rows.
 */
package com.talnelix.boinctasks.orderAndSize

import android.annotation.SuppressLint
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talnelix.boinctasks.R

class OrderItemsAdapter(orderTable:OrderTable, private val items: List<OrderTableItem>) : RecyclerView.Adapter<OrderItemsAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.order_table_item, parent, false)
        return ViewHolder(view)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val item = items[position]

        viewHolder.mTextView1.text = item.name
        // item.size is already text, so setText shows it exactly as given.
        viewHolder.mEditText2.setText(item.size)
        viewHolder.mTextView3.text = "%"
        viewHolder.mIcon.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                // Uses the position captured when this row was bound.
                clickOrder(position)
            }
        })
        // afterTextChanged fires both for the setText above and for typing; clickEdit uses focus
        // to tell the two apart.
        viewHolder.mEditText2.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
            override fun afterTextChanged(s: Editable?) {
                // bindingAdapterPosition gives the row this holder currently shows.
                clickEdit(viewHolder.bindingAdapterPosition, viewHolder.mEditText2)
            }

        })
    }

    /**
     * The top row cannot move up; any other position is swapped with the row above it through
     * reorder.
     */
    private fun clickOrder(position:Int) {
        if (position == 0)
            return
        theAppOrderSize.reorder(position)
    }
    /**
     * Only text changed while the field has focus is forwarded, so the text set during binding is
     * not reported as an edit.
     */
    private fun clickEdit(position:Int, editText: EditText) {
        if (editText.hasFocus()) {
            val strVal = editText.text.toString()
            theAppOrderSize.editChanged(position, strVal)
        }
    }

    // stores and recycles views as they are scrolled off screen
    inner class ViewHolder(listItemView: View) : RecyclerView.ViewHolder(listItemView) {
        var mIcon = itemView.findViewById<ImageView>(R.id.order_icon)
        var mTextView1 = itemView.findViewById<TextView>(R.id.order_view_item1)
        val mEditText2 = itemView.findViewById<EditText>(R.id.order_edit_item2)
        val mTextView3 = itemView.findViewById<TextView>(R.id.order_view_item3)
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
