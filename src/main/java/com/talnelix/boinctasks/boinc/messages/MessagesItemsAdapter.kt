/*
 * Displays message rows as five text columns and toggles the selection of a row when it is tapped.
 * onCreateViewHolder sizes the columns from percentages of the screen width and reads the shared
 * sort columns and text and row scaling. onBindViewHolder then fills the text, picks alternating
 * or selected colours through gMessagesSelected, and applies the scaling. clickRow flips the
 * selection of a row and recolours it in place.
 */
package com.talnelix.boinctasks.boinc.messages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talnelix.boinctasks.R
import com.talnelix.boinctasks.gDisplayPixelDensity
import com.talnelix.boinctasks.gDisplayWidth
import com.talnelix.boinctasks.boinc.common.gColorAll
import com.talnelix.boinctasks.boinc.common.gSetup
import com.talnelix.boinctasks.boinc.header.gMessagesSelected
import com.talnelix.boinctasks.boinc.header.gOrder
import com.talnelix.boinctasks.boinc.header.gTableState
import com.talnelix.boinctasks.helper.xLog

class MessagesItemsAdapter(private val items: ArrayList<Array<String>>) : RecyclerView.Adapter<MessagesItemsAdapter.ViewHolder>() {

    inner class ViewHolder(listItemView: View) : RecyclerView.ViewHolder(listItemView) {
        var mTextView1: TextView = itemView.findViewById<TextView>(R.id.messages_item1)
        val mTextView2: TextView = itemView.findViewById<TextView>(R.id.messages_item2)
        val mTextView3: TextView = itemView.findViewById<TextView>(R.id.messages_item3)
        val mTextView4: TextView = itemView.findViewById<TextView>(R.id.messages_item4)
        val mTextView5: TextView = itemView.findViewById<TextView>(R.id.messages_item5)
    } // ViewHolder

    /**
     * These fields are set in onCreateViewHolder and read for every bind, so all rows use the
     * values from the most recently created holder; before any creation they default to column 0.
     */
    private var mOrderNr = 0
    var mOrderComputer = 0
    private var mEnlargeItems = 1f
    private var mTableHeight = 1f

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        val contactView = inflater.inflate(R.layout.messages_table_item, parent, false) //messages_table_item
        val viewHolder = ViewHolder(contactView)
        try {
            val order = gOrder!!.mOrderMessages
            val sort = order.order
            mOrderNr = sort[0]
            mOrderComputer = sort[4]
            val width = gDisplayWidth                                            // current width of the screen
            // For example, a width of 1080 px gives a unit of 10.8, and a column set to 20 percent
            // becomes 216 px.
            val widthUnit = width /100f                                          // we do calculations in percentage
            viewHolder.mTextView1.layoutParams.width = (gTableState.mCurrentWidth[0] * widthUnit).toInt()
            viewHolder.mTextView2.layoutParams.width = (gTableState.mCurrentWidth[1] * widthUnit).toInt()
            viewHolder.mTextView3.layoutParams.width = (gTableState.mCurrentWidth[2] * widthUnit).toInt()
            viewHolder.mTextView4.layoutParams.width = (gTableState.mCurrentWidth[3] * widthUnit).toInt()
            viewHolder.mTextView5.layoutParams.width = (gTableState.mCurrentWidth[4] * widthUnit).toInt()

            // textSize is read in pixels, but the setter in enlarge treats its value as sp. For
            // example, 42 px plus a setting of 2 at density 3 gives 44 / 3, about 14.7 sp.
            mEnlargeItems = (viewHolder.mTextView1.textSize + gSetup.mTableText) / gDisplayPixelDensity
            mTableHeight = gSetup.mTableHeight
            // The setup height is converted to pixels, so 40 at density 3 becomes 120 px.
            mTableHeight *= gDisplayPixelDensity
        } catch (e: Exception) {
            xLog.e("MessagesItemsAdapter:onCreateViewHolder:" + e)
        }
        // This new holder wraps the same inflated view, so the widths set above stay on its text
        // views.
        return ViewHolder(contactView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val item: Array<String> = items.get(position)
        viewHolder.mTextView1.setText(item[0])
        viewHolder.mTextView2.setText(item[1])
        viewHolder.mTextView3.setText(item[2])
        viewHolder.mTextView4.setText(item[3])
        viewHolder.mTextView5.setText(item[4])
        var colorUsed = gColorAll.allDefaultE
        // Even positions get allDefaultO and odd positions get allDefaultE. colorUsed is kept so
        // that deselecting a row can restore its stripe.
        if (position % 2 != 1) colorUsed = gColorAll.allDefaultO
        var colorBackground = colorUsed
        if(gMessagesSelected.isSelected(item[mOrderNr],"",item[mOrderComputer])) {
            colorBackground = gColorAll.allSelected
            // The text colour is set in both branches because recycled views may still carry the
            // colour of another row.
            setTextColor(viewHolder, gColorAll.allSelectedText)
        } else {
            setTextColor(viewHolder, gColorAll.allText)
        }
        // Height and text size are changed only when the settings differ from their defaults, so
        // default rows keep the layout values.
        if(gSetup.mTableHeight >1) setHeight(viewHolder, mTableHeight)      // extra height
        if(gSetup.mTableText != 1) enlarge(viewHolder, mEnlargeItems)       // enlarge the text
        viewHolder.itemView.setBackgroundColor(colorBackground)
        // The closure captures the row's number and computer at bind time, so a tap toggles the
        // row that was bound here even if the list changes later.
        viewHolder.itemView.setOnClickListener() {
            clickRow(item[mOrderNr],item[mOrderComputer], viewHolder, colorUsed)
        }
    }

    private fun enlarge (viewHolder: ViewHolder, enlarge: Float) {
        viewHolder.mTextView1.textSize = enlarge
        viewHolder.mTextView2.textSize = enlarge
        viewHolder.mTextView3.textSize = enlarge
        viewHolder.mTextView4.textSize = enlarge
        viewHolder.mTextView5.textSize = enlarge
    }

    private fun setHeight (viewHolder: ViewHolder, heigth: Float) {
        viewHolder.mTextView1.layoutParams.height = (heigth).toInt()
        viewHolder.mTextView2.layoutParams.height = (heigth).toInt()
        viewHolder.mTextView3.layoutParams.height = (heigth).toInt()
        viewHolder.mTextView4.layoutParams.height = (heigth).toInt()
        viewHolder.mTextView5.layoutParams.height = (heigth).toInt()

    }

    /**
     * This updates the colours directly without notifying the adapter. The next bind recomputes
     * them from gMessagesSelected.
     */
    private fun clickRow(nr: String, computer: String, viewHolder: ViewHolder, color: Int) {
        if(gMessagesSelected.isSelected(nr,"",computer)) {
            gMessagesSelected.remove(nr,"",computer)
            viewHolder.itemView.setBackgroundColor(color)
            setTextColor(viewHolder, gColorAll.allText)
        } else {
            gMessagesSelected.add(nr,"",computer)
            setTextColor(viewHolder, gColorAll.allSelectedText)
            viewHolder.itemView.setBackgroundColor(gColorAll.allSelected)
        }
    }

    private fun setTextColor(viewHolder: ViewHolder, color: Int) {
        viewHolder.mTextView1.setTextColor(color)
        viewHolder.mTextView2.setTextColor(color)
        viewHolder.mTextView3.setTextColor(color)
        viewHolder.mTextView4.setTextColor(color)
        viewHolder.mTextView5.setTextColor(color)
    }

    override fun getItemCount(): Int = items.size

}
